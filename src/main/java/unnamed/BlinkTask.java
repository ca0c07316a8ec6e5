/*
 * Timer task that flips the button's flag 4096 on each run and repaints the button. When the page
 * one step back has type 281, only the area below that title bar's height is repainted.
 */
package unnamed;

import java.util.TimerTask;

public final class BlinkTask extends TimerTask {
   private Button target;

   public BlinkTask(Button target) {
      this.target = target;
   }

   public final void run() {
      if(this.target.hasFlag(4096)) {
         this.target.setFlag(4096, false);
      } else {
         this.target.setFlag(4096, true);
      }

      Element page;
      if((page = ScreenCanvas.getInstance().getPreviousPage(1)) != null && page.type == 281) {
         this.target.repaintRect(0, ((TitleBar)page).barHeight + 1, this.target.width, this.target.height);
         return;
      }

      this.target.updateBounds();
   }
}
