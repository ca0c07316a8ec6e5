package unnamed;

import java.util.TimerTask;

public final class BlinkTask extends TimerTask {
   private Button target;

   public BlinkTask(Button target) {
      this.target = target;
   }

   public final void run() {
      if(((BaseComponent)this.target).hasFlag(4096)) {
         ((BaseComponent)this.target).setFlag(4096, false);
      } else {
         ((BaseComponent)this.target).setFlag(4096, true);
      }

      Element page;
      if((page = ScreenCanvas.getInstance().getPreviousPage(1)) != null && page.type == 281) {
         ((BaseComponent)this.target).repaintRect(0, ((TitleBar)page).barHeight + 1, ((BaseComponent)this.target).width, ((BaseComponent)this.target).height);
         return;
      }

      ((BaseComponent)this.target).updateBounds();
   }
}
