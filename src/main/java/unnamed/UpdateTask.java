package unnamed;

import java.util.TimerTask;

public final class UpdateTask extends TimerTask
{

    private BrowserCanvas2 updater;

    public UpdateTask(BrowserCanvas2 canvas)
    {
        updater = canvas;
    }

    public final void run()
    {
        updater.setClockText(updater.getCurrentTime());
        updater.repaintSoftKeyBar();
    }
}
