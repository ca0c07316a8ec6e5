/*
 * Timer task that draws the settings form's splash progress, flushes repaints, and moves the
 * progress position by 2, wrapping to splashProgressStart at splashProgressEnd; any Throwable is
 * swallowed.
 */
package unnamed;

import java.util.TimerTask;


public final class RepaintTask extends TimerTask {
    private final SettingsForm owner;

    public RepaintTask(SettingsForm owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            this.owner.drawSplashProgress();
            ScreenCanvas.getInstance().serviceRepaints();
            owner.splashProgressX += 2;
            if (owner.splashProgressX >= owner.splashProgressEnd) {
                owner.splashProgressX = owner.splashProgressStart;
            }
        } catch (Throwable t) {}
    }
}
