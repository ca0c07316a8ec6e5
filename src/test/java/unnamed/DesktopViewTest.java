/*
 * Drives the browser through desktop-view pages with key presses, then checks control values,
 * logged requests, screens and options; option 100 is set to "Enabled" before each test and to
 * "Disabled" after it. pointAt() presses DOWN until the control under the pointer has the given
 * type and string, and control() turns the focused area into an index into the page's
 * ResourceTable, which most assertions read. menu() chooses items by action code from the left
 * soft key's menu, and Watcher records the screen on top from its own thread while a page loads.
 * The last tests call StreamBuffer, DeadlineTimer and the font caches directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import com.velvavio.j2me.browser.nWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 15 (form controls of a desktop-view page), 16 (switch between desktop and mobile view, zoom)
 * and 39 (the desktop-view font update). The stand-in proxy renders dv pages while option 100 is Enabled.
 */
public class DesktopViewTest {

    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        // The pages are served once for the whole class; each test opens them through Browser.url
        // and checks the requests in Browser.requests.
        Browser.serve("/dv/form.html", "<html><head><title>DvForm</title></head><body><p>Fill in</p>"
                + "<form action=\"/dv/result.html\" method=\"get\">"
                + "<input type=\"text\" name=\"q\" value=\"abc\"><br><input type=\"password\" name=\"pw\"><br>"
                + "<input type=\"checkbox\" name=\"c\" value=\"yes\"><br>"
                + "<input type=\"radio\" name=\"r\" value=\"a\" checked><br><input type=\"radio\" name=\"r\" value=\"b\"><br>"
                + "<select name=\"s\"><option value=\"1\" selected>One</option><option value=\"2\">Two</option></select><br>"
                + "<input type=\"submit\" value=\"Go\"></form></body></html>");
        // more.html holds a form with a reset, a plain link, a form of one text field with no
        // submit button, and a form whose select submits on change.
        Browser.serve("/dv/more.html", "<html><head><title>DvMore</title></head><body>"
                + "<form action=\"/dv/result.html\"><input type=\"text\" name=\"t\" value=\"abc\"><br>"
                + "<input type=\"reset\" value=\"Clear\"><br><input type=\"submit\" value=\"Go\"></form>"
                + "<p><a href=\"/dv/result.html\">Result page</a></p>"
                + "<form action=\"/dv/search.html\"><input type=\"text\" name=\"find\"></form>"
                + "<form action=\"/dv/search.html\"><select name=\"kind\" onchange=\"this.form.submit()\">"
                + "<option>dogs</option><option>cats</option></select></form></body></html>");
        Browser.serve("/dv/result.html", "<html><head><title>DvResult</title></head><body><p>Thanks</p></body></html>");
        Browser.serve("/dv/search.html", "<html><head><title>DvSearch</title></head><body><p>Found</p></body></html>");
    }

    @Before
    public void desktopView() {
        Browser.reset();
        Options.setValue(100, "Enabled");
    }

    @After
    public void mobileView() {
        // Set back after every test, so later tests and classes open pages in mobile view.
        Options.setValue(100, "Disabled");
    }

    @Test
    public void fillsInAndSubmitsADesktopViewForm() throws Exception {
        Browser.open(Browser.url("/dv/form.html"));
        ResourceTable controls = ((ActiveScreen) Browser.page()).resourceTable;
        Browser.press(Browser.RIGHT);

        // text: the phone's editor, what was typed becomes the field's value
        pointAt(153, "q");
        // FIRE on the text field opens a Form editor, and a second FIRE takes the typed text and
        // returns to the canvas.
        Browser.press(Browser.FIRE);
        assertTrue(nWeb.display.getCurrent() instanceof Form);
        Browser.type("hello");
        Browser.press(Browser.FIRE);
        assertSame(ScreenCanvas.getInstance(), nWeb.display.getCurrent());
        // The typed text replaces the page's abc here, whereas the mobile form in FormsTest
        // appends to it and gives abcdef.
        assertEquals("hello", controls.getValue(control(), 18));

        // password: a text box of its own
        pointAt(153, "pw");
        Browser.press(Browser.FIRE);
        assertTrue(nWeb.display.getCurrent() instanceof TextBox);
        Browser.type("secret");
        // The TextBox is closed with its OK command rather than with FIRE.
        Browser.command(CommandSet.okCommand);
        assertEquals("secret", controls.getValue(control(), 18));

        pointAt(155, "c");
        Browser.press(Browser.FIRE);
        // One FIRE on the box sets the short at 19 to 1.
        assertEquals(1, controls.getShort(control(), 19));

        pointAt(154, "r");
        // first is the radio a that the page checked; pointing at r again moves past it to b,
        // because pointAt never stops on the control it started from.
        int first = control();
        pointAt(154, "r");
        Browser.press(Browser.FIRE);
        assertEquals(1, controls.getShort(control(), 19));
        assertEquals(0, controls.getShort(first, 19));

        // select: the pop-up list; the second option takes the place of the first
        pointAt(157, "s");
        // The options follow the select in the table, at select + 1 and select + 2; after DOWN and
        // FIRE in the list, the first reads 0 and the second 1.
        int select = control();
        Browser.press(Browser.FIRE);
        Browser.waitForScreen(260);
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        // Choosing an option closes the list and puts the browser back on top.
        assertSame(Browser.browser(), Browser.top());
        assertEquals(0, controls.getShort(select + 1, 19));
        assertEquals(1, controls.getShort(select + 2, 19));

        pointAt(156, "Go");
        Browser.press(Browser.FIRE);
        waitForTitle("DvResult");
        assertTrue(Browser.page() instanceof ActiveScreen);
        // Fields go out in page order with their new values, r=b and s=2; on failure the message
        // is the whole request log.
        assertTrue(Browser.requests.toString(),
                Browser.requests.contains("GET /dv/result.html?q=hello&pw=secret&c=yes&r=b&s=2"));
    }

    @Test
    public void resetsFollowsLinksAndSendsFormsThatActOnChange() throws Exception {
        Browser.open(Browser.url("/dv/more.html"));
        ResourceTable controls = ((ActiveScreen) Browser.page()).resourceTable;
        Browser.press(Browser.RIGHT);
        pointAt(153, "t");
        int text = control();
        Browser.press(Browser.FIRE);
        Browser.type("xyz");
        Browser.press(Browser.FIRE);
        assertEquals("xyz", controls.getValue(text, 18));
        pointAt(156, "Clear");
        Browser.press(Browser.FIRE);
        // Clear brings t back to abc, the value the page gave, after xyz was typed.
        assertEquals("abc", controls.getValue(text, 18));

        // The link is found by its address, one of the three strings pointAt compares.
        pointAt(151, Browser.url("/dv/result.html"));
        Browser.press(Browser.FIRE);
        waitForTitle("DvResult");

        Browser.open(Browser.url("/dv/more.html"));
        Browser.press(Browser.RIGHT);
        // The find form has no submit button: FIRE in the editor sends it with the typed text.
        pointAt(153, "find");
        Browser.press(Browser.FIRE);
        Browser.type("cats");
        Browser.press(Browser.FIRE);
        waitForTitle("DvSearch");
        // lastElement is the request the form sent, with find=cats as its query.
        assertEquals("GET /dv/search.html?find=cats", Browser.requests.lastElement());

        // a select that acts on change sends its form when a choice is made
        Browser.open(Browser.url("/dv/more.html"));
        Browser.press(Browser.RIGHT);
        pointAt(157, "kind");
        Browser.press(Browser.FIRE);
        Browser.waitForScreen(260);
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        waitForTitle("DvSearch");
        assertEquals("GET /dv/search.html?kind=cats", Browser.requests.lastElement());
    }

    @Test
    public void switchesBetweenDesktopAndMobileViewAndZooms() throws Exception {
        // This test overrides @Before and starts in mobile view, so the page opens as a
        // BrowserPage.
        Options.setValue(100, "Disabled");
        Browser.open(Browser.url("/dv/result.html"));
        assertTrue(Browser.page() instanceof BrowserPage);
        // The request count shows that each change of view loads the page once more and that
        // zooming loads nothing.
        int before = Browser.requests.size();

        final Component mobile = Browser.page();
        // Items 52 then 23; the wait ends when the page object is different and the canvas is
        // idle, and option 100 then reads Enabled.
        menu(52, 23);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return Browser.page() != mobile && !BrowserCanvas.getInstance().isBusy();
            }
        });
        assertEquals("Enabled", Options.getValue(100));
        assertEquals(before + 1, Browser.requests.size());
        ActiveScreen desktop = (ActiveScreen) Browser.page();
        assertEquals("DvResult", Browser.browser().title);
        assertEquals(1, desktop.getLayerType());

        // Back zooms out to the overview of the page, FIRE zooms in again
        assertEquals(7, Browser.browser().bounds[1]);
        // RIGHT_SOFT changes the layer type from 1 to 2 on the same page object, and FIRE brings
        // it back to 1 without a request.
        Browser.press(Browser.RIGHT_SOFT);
        assertEquals(2, desktop.getLayerType());
        assertSame(desktop, Browser.page());
        Browser.press(Browser.FIRE);
        assertEquals(1, desktop.getLayerType());
        assertEquals(before + 1, Browser.requests.size());

        // Items 52 then 19 go back: option 100 reads Disabled, a BrowserPage is shown and one more
        // request has been logged.
        menu(52, 19);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return Browser.page() instanceof BrowserPage && !BrowserCanvas.getInstance().isBusy();
            }
        });
        assertEquals("Disabled", Options.getValue(100));
        assertEquals(before + 2, Browser.requests.size());
        assertTrue(Browser.text().indexOf("Thanks") >= 0);
    }

    @Test
    public void updatesTheFontsOnTheFirstDesktopPage() throws Exception {
        // With option 101 empty, screen 282 shows up during the first load and the option holds a
        // non-empty value afterwards.
        Options.setValue(101, "");
        Watcher watcher = new Watcher();
        watcher.start();
        Browser.open(Browser.url("/dv/result.html"));
        Vector screens = watcher.finish();
        // On failure the message is the sequence of screen types the watcher saw.
        assertTrue(screens.toString(), screens.contains(new Integer(282)));
        String hash = Options.getValue(101);
        assertTrue(hash.length() > 0);
        assertTrue(Browser.page() instanceof ActiveScreen);
        assertSame(Browser.browser(), Browser.top());

        // the proxy knows the fonts now
        watcher = new Watcher();
        watcher.start();
        Browser.open(Browser.url("/dv/form.html"));
        screens = watcher.finish();
        // The second load, with option 101 already set, shows no screen 282 and leaves the value
        // unchanged.
        assertFalse(screens.toString(), screens.contains(new Integer(282)));
        assertEquals(hash, Options.getValue(101));
    }

    @Test
    public void opensTheBoxOfAFieldWhoseTextIsLongerThanItsMaxlength() throws Exception {
        // maxlength is 4 but the value has six characters: the TextBox still opens with all six,
        // and cancel returns to the canvas.
        Browser.serve("/i21/dvpin.html", "<html><head><title>DvPin</title></head><body><form action=\"/dv/result.html\">"
                + "<input type=\"password\" name=\"pin\" maxlength=\"4\" value=\"secret\"></form></body></html>");
        Browser.open(Browser.url("/i21/dvpin.html"));
        Browser.press(Browser.RIGHT);
        pointAt(153, "pin");
        Browser.press(Browser.FIRE);
        assertTrue(nWeb.display.getCurrent() instanceof TextBox);
        assertEquals("secret", ((TextBox) nWeb.display.getCurrent()).getString());
        Browser.command(CommandSet.cancelCommand);
        assertSame(ScreenCanvas.getInstance(), nWeb.display.getCurrent());
    }

    @Test
    public void aDesktopPageCutShortIsAnErrorAndNotZeros() {
        // Six bytes are declared but only two given: readShort at 0 reads the bytes 0, 1 as 1,
        // high byte first, and readInt at 2 needs four bytes that are not there.
        StreamBuffer page = new StreamBuffer(new java.io.ByteArrayInputStream(new byte[] {0, 1}), 6);
        assertEquals(1, page.readShort(0));
        try {
            page.readInt(2);
            fail("read past the end of the page");
        } catch (Exception expected) {
            // Any Exception is caught, so a wrong type fails this assertion, whose message names
            // it, instead of escaping the test.
            assertTrue(expected.toString(), expected instanceof java.io.IOException);
        }
    }

    @Test
    public void theAnimatorWaitsForTheFrameTimeItIsGivenWhenIdle() throws Exception {
        // With null given and no deadline scheduled, the thread runs idle for the first 200 ms;
        // the private deadline field is then read by reflection.
        DeadlineTimer animator = new DeadlineTimer(null);
        Field deadline = DeadlineTimer.class.getDeclaredField("deadline");
        deadline.setAccessible(true);
        animator.start();
        Thread.sleep(200);   // no frame to wait for
        long next = System.currentTimeMillis() + 60000;
        // A minute ahead, so the deadline is still far off when it is read 200 ms later.
        animator.scheduleAt(next);
        Thread.sleep(200);
        assertEquals(next, deadline.getLong(animator));
        animator.terminate();
    }

    // the control under the mouse pointer of the dv page
    private static int control() {
        ActiveScreen page = (ActiveScreen) Browser.page();
        // pageState.index is the focused area and getSubtype maps it to the control's index;
        // pointAt treats a value below 0 as no control.
        return page.focusableAreas.getSubtype(page.pageState.index);
    }

    // moves the pointer down to the next control of the type whose name, value or address is text
    private static void pointAt(int type, String text) throws InterruptedException {
        ResourceTable controls = ((ActiveScreen) Browser.page()).resourceTable;
        // from is the control the search starts on, so a match needs the pointer to move off it;
        // pointing twice at the radio name r lands on the second radio.
        int from = control();
        // At most 30 DOWN presses; after that the test fails and names the type and text.
        for (int i = 0; i < 30; i++) {
            Browser.press(Browser.DOWN);
            int c = control();
            // A control matches if its type equals type and any of its strings at 20, 18 or 14
            // equals text.
            if (c >= 0 && c != from && controls.getType(c) == type && (text.equals(controls.findString(c, 20))
                    || text.equals(controls.findString(c, 18)) || text.equals(controls.findString(c, 14)))) {
                return;
            }
        }
        fail("no control " + type + " " + text);
    }

    private static void waitForTitle(final String title) throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // Waiting for an idle canvas as well as the title keeps the next step from acting
                // on a page that is still loading.
                return title.equals(Browser.browser().title) && !BrowserCanvas.getInstance().isBusy();
            }
        });
    }

    // opens the left soft key's menu and chooses the items of the action codes, into sub-menus
    private static void menu(int... codes) throws Exception {
        // The left soft key opens the root menu; each code then picks an item in the top-most
        // PopupMenu on the canvas's page stack.
        Browser.press(Browser.LEFT_SOFT);
        Field selected = PopupMenu.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        Field stack = ScreenCanvas.class.getDeclaredField("pageStack");
        stack.setAccessible(true);
        for (int code : codes) {
            // the address bar stands above the root menu
            Vector pages = (Vector) stack.get(ScreenCanvas.getInstance());
            PopupMenu menu = null;
            // The stack is searched from the end, so once FIRE has opened a sub-menu, the next
            // code is looked for in that sub-menu.
            for (int i = pages.size() - 1; menu == null && i >= 0; i--) {
                menu = pages.elementAt(i) instanceof PopupMenu ? (PopupMenu) pages.elementAt(i) : null;
            }
            int i = 0;
            // DOWN is pressed until the selected item's action equals code; more presses than the
            // group has items means the whole menu was passed without a match.
            while (CommandText.getAction(CommandText.getItem(menu.groupId, selected.getInt(menu))) != code) {
                if (++i > CommandText.getItemCount(menu.groupId)) {
                    fail("menu " + menu.groupId + " offers no item " + code);
                }
                Browser.press(Browser.DOWN);
            }
            Browser.press(Browser.FIRE);
        }
    }

    // records the screens on top of the canvas, in turn, while a page loads
    private static final class Watcher extends Thread {
        final Vector seen = new Vector();

        public void run() {
            // Samples until finish() interrupts it, adding a type only when it differs from the
            // last one, so seen holds each change in turn; -1 means nothing on top.
            while (!isInterrupted()) {
                Integer type = new Integer(Browser.top() == null ? -1 : Browser.top().type);
                if (seen.isEmpty() || !seen.lastElement().equals(type)) {
                    seen.addElement(type);
                }
                Thread.yield();
            }
        }

        /**
         * join() waits until run has stopped adding, so the Vector returned no longer changes.
         */
        Vector finish() throws InterruptedException {
            interrupt();
            join();
            return seen;
        }
    }

    // the pixels of chars[offset, offset + 2) as the overview's font (or, with none, the bitmap fonts) draws them
    private static int[] drawn(FontCache font, String chars, int offset) {
        // Two characters from offset are drawn into a 40 by 20 image and its pixels read back row
        // by row, so equal arrays mean identical drawings.
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(40, 20);
        if (font != null) {
            font.drawChars(img.getGraphics(), chars.toCharArray(), offset, 2, 0, 0, 40, 20);
        } else {
            TextFont.drawChars(img.getGraphics(), chars.toCharArray(), offset, 2, 0, 0, 20);
        }
        int[] px = new int[40 * 20];
        img.getRGB(px, 0, 40, 0, 0, 40, 20);
        return px;
    }

    @Test
    public void theFontsOfTheZoomedOutViewDrawTheCharactersAskedFor() throws Exception {
        // made on the first load from the proxy
        Browser.open(Browser.url("/dv/result.html"));
        // Fonts are asked for only after FontCache.isInitialized turns true.
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return FontCache.isInitialized();
            }
        });
        FontCache medium = FontCache.getCached(16, 0, FontCache.scale);
        // a scale no font was made for falls back to a font there is
        assertTrue(FontCache.getCached(16, 0, FontCache.scale + 1) != null);
        // the last character of a glyph set is drawn, as wide as it is
        assertTrue(GlyphCache.drawChar(new GlyphCache(medium, 'a', 'c'), new int[400], 20, 20, 'c', 0, false) > 0);
        // characters are drawn from the offset given
        assertTrue(java.util.Arrays.equals(drawn(medium, "ab", 0), drawn(medium, "xab", 1)));
        // The same check through TextFont, taken when font is null: "xab" from offset 1 must look
        // like "ab" from 0.
        assertTrue(java.util.Arrays.equals(drawn(null, "ab", 0), drawn(null, "xab", 1)));
    }
}
