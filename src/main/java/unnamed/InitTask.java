/*
 * Runs startup in a fixed order: fonts, language index, screen setup, then the browser canvas and
 * its start page, and finally launch-mode dispatch.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

/**
 * An initialization task.
 *
 */
public final class InitTask implements Palette, Runnable {
    public final void run() {
        TextFont.loadFonts();
        Options.refreshLanguageIndex();
        nWeb.screen.init();
        nWeb.browser = BrowserCanvas.getInstance();
        nWeb.browser.loadStartPage();
        nWeb.instance.dispatchLaunchMode();
    }
}
