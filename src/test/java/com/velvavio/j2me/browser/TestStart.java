package com.velvavio.j2me.browser;

import javax.microedition.lcdui.Display;

import unnamed.InitTask;
import unnamed.ScreenCanvas;

/**
 * Test start: the MIDlet as nWeb.initUi leaves it after its licence check (display, ScreenCanvas,
 * InitTask). Tests begin behind that check; this class is never part of the product.
 */
public class TestStart extends nWeb {

    /**
     * A later startApp call, after a pause, must not make a second display setup or a second
     * InitTask.
     */
    public void startApp() {
        if (screen != null) {
            return;
        }
        display = Display.getDisplay(this);
        screen = ScreenCanvas.getInstance();
        display.setCurrent(screen);
        new Thread(new InitTask()).start();
    }
}
