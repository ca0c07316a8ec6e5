package unnamed;

import java.util.TimerTask;

public final class FrameTask extends TimerTask {
   private final ImageElement item;

   public FrameTask(ImageElement item) {
      this.item = item;
   }

   public final void run() {
      ImageElement.processFrame(this.item);
   }
}
