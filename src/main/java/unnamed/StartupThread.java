/*
 * Fills the font cache in the background, then redraws one kind of page if it is showing. It
 * registers six font sets, at sizes 0–2 in plain and bold, for each character range the current
 * localization gives. When that list has fewer than two values, it uses the range from space to
 * U+00FF instead. Failures in either stage are swallowed.
 */
package unnamed;

public final class StartupThread extends Thread {

    public final void run() {
        try {
            FontCache.setCache(new FontCache[3][4][2]);
            int[] range;
            if ((range = Localization.currentRanges()).length > 1) {
                // The array holds start/end pairs, e.g. {0x20, 0x7E, 0x400, 0x4FF} gives two
                // ranges. An odd trailing value is ignored.
                int n = range.length / 2;
                for (int i = 0; i < n; ++i) {
                    char start = (char) range[i * 2];
                    char end = (char) range[i * 2 + 1];
                    FontCache.addMapping(FontCache.obtain(BrowserCanvas.smallFontSet, 0, 0, FontCache.scale), start, end);
                    FontCache.addMapping(FontCache.obtain(BrowserCanvas.mediumFontSet, 1, 0, FontCache.scale), start, end);
                    FontCache.addMapping(FontCache.obtain(BrowserCanvas.largeFontSet, 2, 0, FontCache.scale), start, end);
                    FontCache.addMapping(FontCache.obtain(BrowserCanvas.smallBoldSet, 0, 1, FontCache.scale), start, end);
                    FontCache.addMapping(FontCache.obtain(BrowserCanvas.mediumBoldSet, 1, 1, FontCache.scale), start, end);
                    FontCache.addMapping(FontCache.obtain(BrowserCanvas.largeBoldSet, 2, 1, FontCache.scale), start, end);
                }
            } else {
                FontCache.addMapping(FontCache.obtain(BrowserCanvas.smallFontSet, 0, 0, FontCache.scale), ' ', '\u00ff');
                FontCache.addMapping(FontCache.obtain(BrowserCanvas.mediumFontSet, 1, 0, FontCache.scale), ' ', '\u00ff');
                FontCache.addMapping(FontCache.obtain(BrowserCanvas.largeFontSet, 2, 0, FontCache.scale), ' ', '\u00ff');
                FontCache.addMapping(FontCache.obtain(BrowserCanvas.smallBoldSet, 0, 1, FontCache.scale), ' ', '\u00ff');
                FontCache.addMapping(FontCache.obtain(BrowserCanvas.mediumBoldSet, 1, 1, FontCache.scale), ' ', '\u00ff');
                FontCache.addMapping(FontCache.obtain(BrowserCanvas.largeBoldSet, 2, 1, FontCache.scale), ' ', '\u00ff');
            }
        } catch (Throwable e) {
        }

        // Runs even when the mapping stage threw, so the buffer is reset and the cache is flagged
        // as initialized in every case.
        FontCache.resetBuffer(null);

        FontCache.markInitialized(true);

        try {
            TitleBar titleBar = null;
            // Only a page in view mode 2 with layer type 2 gets onAfterDraw, once the fonts are
            // ready.
            if ((titleBar = ScreenCanvas.getInstance().findPageByOwner(null)) != null && titleBar.page != null && titleBar.page.viewMode == 2 && ((ActiveScreen) titleBar.page).getLayerType() == 2) {
                titleBar.page.onAfterDraw();
            }
        } catch (Throwable e) {
        }
    }
}
