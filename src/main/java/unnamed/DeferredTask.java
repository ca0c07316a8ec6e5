/*
 * Timer task that, when fired, passes owner and item to Button.link, then calls Button.refresh on
 * owner.
 */
package unnamed;

import java.util.TimerTask;

public final class DeferredTask extends TimerTask {
    private Button item;
    private final Button owner;

    public DeferredTask(final Button owner, Button item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        Button.link(owner, item);
        Button.refresh(owner);
    }

}
