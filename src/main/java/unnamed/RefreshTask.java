/*
 * Timer task that, on each run on the timer's thread, asks BrowserCanvas to refresh progress for
 * the given canvas.
 */
package unnamed;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
   private final BrowserCanvas display;

   public RefreshTask(BrowserCanvas display) {
      this.display = display;
   }

   public final void run() {
      BrowserCanvas.refreshProgress(this.display);
   }
}
