package com.velvavio.j2me.browser;

import javax.microedition.lcdui.Display;

import unnamed.BrowserCanvas2;
import unnamed.InitTask;

/**
 * Test start: the MIDlet as nWeb.initUi leaves it after its licence check (display, BrowserCanvas2,
 * InitTask). Tests begin behind that check; this class is never part of the product.
 */
public class TestStart extends nWeb {

    public void startApp() {
        if (screen != null) {
            return;
        }
        display = Display.getDisplay(this);
        screen = BrowserCanvas2.getInstance2();
        display.setCurrent(screen);
        new Thread(new InitTask()).start();
    }
}
