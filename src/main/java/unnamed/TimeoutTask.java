/*
 * Timer task that sets the owner's exited flag and wakes one thread waiting on this task's
 * monitor.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.TimerTask;

public final class TimeoutTask extends TimerTask {

    private final nWeb owner;

    public TimeoutTask(final nWeb owner) {
        this.owner = owner;
    }

    public final void run() {
        synchronized (this) {
            owner.exited = true;
            notify();
        }
    }

}
