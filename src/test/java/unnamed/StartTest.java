/*
 * Checks which screen the browser shows at launch for each value of option 24, and that a pause
 * and resume leave that screen in place. Browser.start runs once for the class, so the tests share
 * one browser, and the @After step restores the options each test changes. Value "0" opens the
 * home page held in option 0, and value "1" opens screen type 215. Value "0" with an empty option
 * 0 opens screen type 350, titled with string 57.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velvavio.j2me.browser.nWeb;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: the browser starts on the start-up screen that option 24 selects, and comes back after a pause. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
    }

    /**
     * Two tests change options 24 and 0, so resetting them to "3" and the local home page keeps
     * the next test from inheriting those values.
     */
    @After
    public void defaults() {
        Options.setValue(24, "3");
        Options.setValue(0, Browser.url("/home.html"));
    }

    @Test
    public void startsOnTheStartPageAndComesBackAfterAPause() throws Exception {
        // option 24 defaults to 3: the start page of Velvavio-Start-PageUrl, file://start.html
        Browser.open("file://start.html");
        // Held so assertSame can check by identity that resuming shows this same page object, not
        // a fresh load.
        Component page = Browser.page();
        assertEquals("nWeb", Browser.browser().title);
        assertTrue(Browser.text(), Browser.text().indexOf("Bookmarks") >= 0);
        assertTrue(Browser.text().indexOf("Settings") >= 0);

        // pauseApp, startApp and then showNotify replay the platform's suspend and resume sequence
        // before the screens are compared.
        nWeb.instance.pauseApp();
        nWeb.instance.startApp();
        ScreenCanvas.getInstance().showNotify();
        assertSame(page, Browser.page());
        assertSame(Browser.browser(), Browser.top());
    }

    @Test
    public void startsOnTheHomePageThroughTheProxy() throws Exception {
        Options.setValue(24, "0");
        nWeb.instance.dispatchLaunchMode();
        // The home page comes through the proxy, so the test waits on this condition instead of
        // asserting at once; both the text and the top screen must match.
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return Browser.text().indexOf("Welcome home.") >= 0 && Browser.top() == Browser.browser();
            }
        });
        assertEquals("Home page", Browser.browser().title);
    }

    @Test
    public void startsOnTheFavouritesOrSaysThereIsNoHomePage() throws Exception {
        Options.setValue(24, "1");
        nWeb.instance.dispatchLaunchMode();
        assertEquals(215, Browser.top().type);
        Browser.press(Browser.RIGHT_SOFT);

        Options.setValue(24, "0");
        // With option 24 at "0" and option 0 emptied there is no home page address, so the launch
        // shows screen 350; the left soft key then has to bring back the browser screen.
        Options.setValue(0, "");
        nWeb.instance.dispatchLaunchMode();
        assertEquals(350, Browser.top().type);
        assertEquals(Strings.get(57), ((TitleBar) Browser.top()).title);
        Browser.press(Browser.LEFT_SOFT);
        assertSame(Browser.browser(), Browser.top());
    }
}
