package unnamed;

public final class StartupThread extends Thread {

    public final void run() {
        try {
            FontCache.setCache(new FontCache[3][4][2]);
            int[] range;
            if ((range = Localization.currentRanges()).length > 1) {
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
        } catch (Throwable localThrowable) {
        }

        FontCache.resetBuffer(null);

        FontCache.markInitialized(true);

        try {
            TitleBar pageConfig = null;
            if ((pageConfig = ScreenCanvas.getInstance().findPageByOwner(null)) != null && pageConfig.page != null && pageConfig.page.viewMode == 2 && ((ActiveScreen) pageConfig.page).getLayerType() == 2) {
                pageConfig.page.onAfterDraw();
            }
        } catch (Throwable localThrowable1) {
        }
    }
}
