/*
 * Moves owner.scrollX toward zero one step at a time and repaints after each step, until scrollX
 * is 0 or requestStop is called. Direction -1 adds the step and direction 1 subtracts it, and a
 * step that would cross zero sets it to 0. With scrollX -10, step 4 and direction -1 it goes -6,
 * -2, 0, and the loop ends. Any Throwable ends the thread quietly.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Thread for continuous scrolling
 */
public final class RepaintThread
extends Thread {
  private volatile boolean stopped;
  private long lastTick;
  private final ScreenCanvas owner;

  public RepaintThread(ScreenCanvas owner) {
    this.owner = owner;
    this.stopped = false;
    this.lastTick = 0L;
  }

  /**
   * notify wakes a pending wait, so the loop sees the volatile flag without waiting out its
   * timeout.
   */
  public final void requestStop() {
    synchronized (this) {
      this.stopped = true;
      this.notify();
    }
  }

  public final void run() {
    try {
      // With any direction other than -1 or 1, scrollX stays unchanged and the loop keeps
      // repainting until stopped.
      while (!this.stopped && owner.scrollX != 0) {
        if (ScreenCanvas.getScrollDirection(owner) == -1) {
          if (owner.scrollX + ScreenCanvas.getScrollSteps(owner) > 0) {
            owner.scrollX = 0;
          } else {
            owner.scrollX += ScreenCanvas.getScrollSteps(owner);
          }
        } else if (ScreenCanvas.getScrollDirection(owner) == 1) {
          if (owner.scrollX - ScreenCanvas.getScrollSteps(owner) < 0) {
            owner.scrollX = 0;
          } else {
            owner.scrollX -= ScreenCanvas.getScrollSteps(owner);
          }
        }

        long waitTime = 0L;
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - this.lastTick;

        // A wait happens only when the clock reads earlier than lastTick; otherwise the next step
        // follows at once.
        if (diff < 0L) {
          waitTime = 0L - diff;
        }

        if (waitTime > 0L) {
          synchronized (this) {
            this.wait(waitTime);
          }
        }

        this.lastTick = System.currentTimeMillis();

        owner.repaintAll();

        ((Canvas) owner).serviceRepaints();

      }
    } catch (Throwable t) {

    }
  }
}
