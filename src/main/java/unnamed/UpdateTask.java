/*
 * Timer job that, on each run, sets the canvas clock text to the current time and repaints its
 * soft-key bar.
 */
package unnamed;

import java.util.TimerTask;

public final class UpdateTask extends TimerTask
{

    private ScreenCanvas updater;

    public UpdateTask(ScreenCanvas canvas)
    {
        updater = canvas;
    }

    public final void run()
    {
        updater.setClockText(updater.getCurrentTime());
        updater.repaintSoftKeyBar();
    }
}
