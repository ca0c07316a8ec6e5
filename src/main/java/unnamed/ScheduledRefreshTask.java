/*
 * TimerTask that, when run, sends event 1 to its browser canvas, sets its pageState to 4, finishes
 * loading, then clears the load timer and its active flag.
 */
package unnamed;

import java.util.TimerTask;

public final class ScheduledRefreshTask extends TimerTask {
    private final BrowserCanvas engine;

    public ScheduledRefreshTask(BrowserCanvas engine) {
        this.engine = engine;
    }

    public final void run() {
        engine.handleEvent(1);
        engine.pageState = 4;
        BrowserCanvas.finishLoading(engine);
        BrowserCanvas.clearLoadTimer(engine, null);
        BrowserCanvas.clearLoadTimerActive(engine, false);
    }
}
