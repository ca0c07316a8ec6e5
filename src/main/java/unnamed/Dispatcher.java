package unnamed;

/**
 * Opens the menus asked for by the special links of a page.
 */
public final class Dispatcher {

    // a link to "HandlerMenu" opens the page's menu, as the left soft key does
    public static final void showHandlerMenu() {
        // Goes through ScreenCanvas.handleKey, so it takes the same path as a key press.
        ScreenCanvas.getInstance().handleKey(1099, 0);
    }
}
