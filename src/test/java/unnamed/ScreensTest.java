/*
 * Drives the running browser through its screens by simulated key presses and menu choices, then
 * checks the options, the requests sent and the texts painted. Browser holds the shared state: the
 * top screen, the page, the request log and key presses. The tests share one started browser and
 * the same Options values. Each test runs after Browser.reset(), and defaults() afterwards
 * restores and saves the options the tests change, so the order of tests does not matter. screen()
 * paints the canvas through Recorder and returns every drawn string, one per line, and most checks
 * look for text in that.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import com.velvavio.j2me.browser.nWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 27-35: the settings screen (options saved and read again at the next start, language, font size,
 * reload of the page), the about, traffic data and page info screens, the tips, feedback and issue
 * pages, the clock in the soft-key bar, and the AutoJump hints.
 */
public class ScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the browser once for the whole class.
        Browser.start();
    }

    @Before
    public void browserOnTop() {
        Browser.reset();
    }

    @After
    public void defaults() {
        // Sets option 21 to "Enabled" before putting option 20 back to "en", then to "Disabled".
        // These are the same pair the language row changes together.
        Browser.reset();
        if (!"en".equals(Options.getValue(20))) {
            Options.setValue(21, "Enabled");
            Options.setValue(20, "en");
        }
        Options.setValue(21, "Disabled");
        Options.setValue(0, Browser.url("/home.html"));
        Options.setValue(24, "3");
        Options.setValue(25, "2");
        Options.setValue(50, "Enabled");
        Options.setValue(75, "3");
        Options.setValue(85, "0");
        Options.setValue(90, "1");
        // Saves the restored defaults, so a restart() in a later test reads them and not a test's
        // changes.
        Options.saveChangedOptions();
        ((BrowserCanvas) Browser.browser()).resetOtaState();
        // Repaints the clock so it matches option 90 set back to "1".
        ScreenCanvas.getInstance().updateClock();
    }

    @Test
    public void settingsAreChangedOnTheSettingsScreenAndReadAgainAtTheNextStart() throws Exception {
        Browser.open(Browser.url("/home.html"));
        menu("Tools", "Settings");
        // 120 is the type of the settings screen.
        assertEquals(120, Browser.top().type);
        assertEquals("Settings", ((TitleBar) Browser.top()).title);
        assertTrue(screen(), screen().indexOf("Start-up screen\nStart page\n") >= 0);

        // Right steps the start-up screen to the home page
        Browser.press(Browser.DOWN);
        // Row 1 is the start-up screen, and option 24 reads "0" once Right has made it "Home
        // page".
        Browser.press(Browser.RIGHT);
        assertEquals("0", Options.getValue(24));
        assertTrue(screen(), screen().indexOf("Start-up screen\nHome page\n") >= 0);

        // FIRE on the home page edits it in a text box; OK takes it
        Browser.press(Browser.UP);
        // Up returns to row 0, the home page address.
        Browser.press(Browser.FIRE);
        TextBox box = (TextBox) nWeb.display.getCurrent();
        box.setString(Browser.url("/second.html"));
        // Delivers OK to the TextBox through the emulator's display access, as a real press would.
        MIDletBridge.getMIDletAccess(nWeb.instance).getDisplayAccess().commandAction(CommandSet.okCommand, box);
        assertEquals(Browser.url("/second.html"), Options.getValue(0));

        // Back leaves and saves: a new start reads both from the ChangedOptions record store
        Browser.press(Browser.RIGHT_SOFT);
        waitForBrowser();
        // Overwrites both values in memory, so after restart they can only come back from the
        // saved store.
        Options.setValue(24, "1");
        Options.setValue(0, "");
        restart();
        assertEquals("0", Options.getValue(24));
        assertEquals(Browser.url("/second.html"), Options.getValue(0));
    }

    @Test
    public void afterAResetNoOptionCountsAsTheUsersOwn() throws Exception {
        // Copies options 0..109 and writes them all back in finally, so the reset leaks into no
        // other test.
        String[] kept = new String[110];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = Options.getValue(i);
        }
        try {
            // the clock the user set goes back to its default; settings over the air may set it again
            Options.setValue(90, "0");
            // After the reset, option 90 no longer counts as set by the user, so merging may
            // replace it.
            Options.resetChangedOptions();
            // Merged settings come in groups of four strings: the id, the value, "noforce" and an
            // empty string.
            java.util.Vector settings = new java.util.Vector();
            settings.addElement("90");
            settings.addElement("0");
            settings.addElement("noforce");
            settings.addElement("");
            Options.mergeOptions(settings);
            assertEquals("0", Options.getValue(90));
        } finally {
            for (int i = 0; i < kept.length; i++) {
                Options.setValue(i, kept[i]);
            }
        }
    }

    @Test
    public void anOptionThePageIsMadeWithReloadsItOnLeavingTheSettings() throws Exception {
        Browser.open(Browser.url("/home.html"));
        Component page = Browser.page();
        // Counts the GET /home.html lines already in the request log, so later counts compare
        // against it.
        int asked = asked("GET /home.html");

        // the clock is no such option: the page stays
        menu("Tools", "Settings");
        // Row 7 is the clock; Right sets option 90 to "0".
        row(7);
        Browser.press(Browser.RIGHT);
        assertEquals("0", Options.getValue(90));
        Browser.press(Browser.RIGHT_SOFT);
        waitForBrowser();
        // The pause gives a reload time to start before the checks show that none did.
        Thread.sleep(300);
        assertFalse(BrowserCanvas.getInstance().isBusy());
        assertSame(page, Browser.page());
        assertEquals(asked, asked("GET /home.html"));

        // images are: leaving asks for the page again
        menu("Tools", "Settings");
        // Row 2 is option 25, which the page is made with.
        row(2);
        Browser.press(Browser.RIGHT);
        assertEquals("0", Options.getValue(25));
        Browser.press(Browser.RIGHT_SOFT);
        waitForNewPage(page);
        assertEquals(asked + 1, asked("GET /home.html"));
        assertEquals("Home page", Browser.browser().title);
        // with the page there, so is the clock
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return screen().matches("(?s).*\nBack\n\\d+:\\d\\d(am|pm)?\n.*");
            }
        });
    }

    @Test
    public void theLanguageSettingShowsTheBrowserInGerman() throws Exception {
        Browser.open(Browser.url("/home.html"));
        menu("Tools", "Settings");
        // Row 4 is the language; one Right sets option 21 and switches option 20 to "de".
        row(4);
        Browser.press(Browser.RIGHT);
        assertEquals("Enabled", Options.getValue(21));
        assertEquals("de", Options.getValue(20));
        assertEquals("Einstellungen", ((TitleBar) Browser.top()).title);
        assertTrue(screen(), screen().indexOf("Sprache\nde\n") >= 0);

        Browser.press(Browser.RIGHT_SOFT);
        waitForBrowser();
        // The soft keys of the browser are now labelled in German as well.
        assertTrue(screen(), screen().indexOf("Optionen\nZurück\n") >= 0);
    }

    @Test
    public void theFontSizeSettingChangesTheFontOfThePageText() throws Exception {
        Browser.open(Browser.url("/home.html"));
        Component page = Browser.page();
        // The height of the text block is the measure used to compare font sizes.
        int before = block(page, "Welcome home.").height;

        menu("Tools", "Settings");
        row(3);
        Browser.press(Browser.RIGHT);
        Browser.press(Browser.RIGHT);
        // Three steps take option 85 from the default "0" to "3", shown as Large.
        Browser.press(Browser.RIGHT);
        assertEquals("3", Options.getValue(85));
        assertTrue(screen(), screen().indexOf("Font size\nLarge\n") >= 0);
        Browser.press(Browser.RIGHT_SOFT);
        waitForNewPage(page);

        int after = block(Browser.page(), "Welcome home.").height;
        assertTrue(before + " -> " + after, after > before);
        // The new block is one pixel taller than the large system font.
        assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1, after);
    }

    @Test
    public void theAboutScreenNamesTheBrowserAndItsVersion() throws Exception {
        Browser.open(Browser.url("/home.html"));
        menu("Help", "About");
        assertEquals(234, Browser.top().type);
        assertEquals("About", ((TitleBar) Browser.top()).title);
        // The about screen draws its lines as separate strings, in this order.
        assertTrue(screen(), screen().indexOf("About\nnWeb 1.0.0\nVersion: 1.0.0\nVelvavio\n") >= 0);
        Browser.press(Browser.RIGHT_SOFT);
        assertSame(Browser.browser(), Browser.top());
    }

    @Test
    public void theTrafficDataCountThePagesAndBytesOfThisSessionAndInAll() throws Exception {
        Browser.open(Browser.url("/home.html"));
        menu("Tools", "Traffic data");
        assertEquals(233, Browser.top().type);
        assertEquals("Traffic data", ((TitleBar) Browser.top()).title);
        // Holds the session pages, session KB and total pages.
        int[] first = traffic(screen());
        assertTrue(first[0] > 0 && first[1] > 0);
        Browser.press(Browser.RIGHT_SOFT);

        Browser.open(Browser.url("/second.html"));
        menu("Tools", "Traffic data");
        int[] second = traffic(screen());
        // One more page adds one to both the session and the total count, KB never go down, and
        // the total is kept in option 56.
        assertEquals(first[0] + 1, second[0]);
        assertTrue(second[1] >= first[1]);
        assertEquals(first[2] + 1, second[2]);
        assertEquals(Integer.toString(second[2]), Options.getValue(56));
    }

    @Test
    public void theTipsFeedbackAndIssuePagesOpenFromTheStartPageAndTheHelpMenu() throws Exception {
        Browser.open("file://start.html");
        // Presses Down at most 12 times, until the selected link's text is the tips address.
        for (int i = 0; i < 12 && !"http://GoToTips/".equals(Browser.page().getSelected().getText()); i++) {
            Browser.press(Browser.DOWN);
        }
        Browser.press(Browser.FIRE);
        waitForTitle("Tips");
        assertEquals("Press * and a digit for a keypad shortcut.\n", Browser.text());
        // The tips page was fetched from the server.
        assertTrue(Browser.requests.contains("GET /screens/tips.html"));

        menu("Help", "Feedback");
        waitForTitle("Feedback");
        assertEquals("Tell us what you think.\n", Browser.text());

        menu("Help", "Report issue");
        waitForTitle("Report an issue");
        assertEquals("Describe the issue.\n", Browser.text());
    }

    @Test
    public void pageInfoShowsTheTitleAndAddressOfThePage() throws Exception {
        Browser.open(Browser.url("/home.html"));
        menu("View", "Page info");
        assertEquals(230, Browser.top().type);
        assertEquals("Page info", ((TitleBar) Browser.top()).title);
        // Newlines are removed because each label and value is drawn as its own string.
        String shown = screen().replaceAll("\n", "");
        assertTrue(shown, shown.indexOf("Title:Home pageAddress:" + Browser.url("/home.html")) >= 0);
        Browser.press(Browser.RIGHT_SOFT);
        assertSame(Browser.browser(), Browser.top());
    }

    @Test
    public void theSoftKeyBarShowsTheClockIn24Or12Hours() throws Exception {
        Browser.open(Browser.url("/home.html"));
        String shown = screen();
        // Either the current minute or the one before is accepted, in case the minute turned
        // between painting and building the expected text.
        assertTrue(shown, shown.indexOf("Options\nBack\n" + clock(-1, false) + "\n") >= 0
                || shown.indexOf("Options\nBack\n" + clock(0, false) + "\n") >= 0);

        // the minute task shows the 12-hour clock of option 90
        Options.setValue(90, "0");
        // Runs the minute task once now instead of waiting for its timer.
        new UpdateTask(ScreenCanvas.getInstance()).run();
        shown = screen();
        assertTrue(shown, shown.indexOf("Back\n" + clock(-1, true) + "\n") >= 0 || shown.indexOf("Back\n" + clock(0, true) + "\n") >= 0);
    }

    @Test
    public void aJumpToTheSearchBoxOfAPageExplainsItselfInAHint() throws Exception {
        Browser.open(Browser.url("/screens/jump.html"));
        // 356 is the type of the hint screen.
        Browser.waitForScreen(356);
        assertEquals("Hint", ((TitleBar) Browser.top()).title);
        assertTrue(screen(), screen().replaceAll("\n", " ").indexOf(
                "Tip: The page was scrolled to its search box. To switch this off, turn off the setting \"AutoJump\".") >= 0);
        assertTrue(Browser.page().getScrollY() > 0);
        // Showing the hint counts option 75 down from "3" to "2".
        assertEquals("2", Options.getValue(75));

        Browser.press(Browser.LEFT_SOFT);
        assertSame(Browser.browser(), Browser.top());
    }

    @Test
    public void hintsComeOncePerIntervalWhileAnyAreLeftAndOnlyWithAutoJump() throws Exception {
        // one hint per interval (option 103 in option 102 ms)
        Browser.open(Browser.url("/screens/jump.html"));
        Browser.waitForScreen(356);
        Browser.press(Browser.LEFT_SOFT);
        Browser.open(Browser.url("/screens/jump.html"));
        assertTrue(Browser.page().getScrollY() > 0);
        assertSame(Browser.browser(), Browser.top());

        // none once option 75 has counted them down
        ((BrowserCanvas) Browser.browser()).resetOtaState();
        Options.setValue(75, "0");
        Browser.open(Browser.url("/screens/jump.html"));
        assertTrue(Browser.page().getScrollY() > 0);
        assertSame(Browser.browser(), Browser.top());

        // without AutoJump (option 50) the server does not move the page
        ((BrowserCanvas) Browser.browser()).resetOtaState();
        Options.setValue(75, "3");
        // With AutoJump off there is no scroll and no hint, and option 75 keeps its "3".
        Options.setValue(50, "Disabled");
        Browser.open(Browser.url("/screens/jump.html"));
        Thread.sleep(300);
        assertEquals(0, Browser.page().getScrollY());
        assertSame(Browser.browser(), Browser.top());
        assertEquals("3", Options.getValue(75));
    }

    @Test
    public void aScreenThatWaitsForAKeyTakesOneThatComesAsItShows() throws Exception {
        // update() delivers key 7 while the screen is showing, so showAndWait must return a key
        // that arrived before it began waiting.
        final TitleBar screen = new TitleBar(230) {
            public void update() {
                onKey(7);
            }
        };
        // An array, so the waiting thread can hand its result back; -1 stays if no key is
        // returned.
        final int[] key = {-1};
        Thread waiter = new Thread() {
            public void run() {
                key[0] = screen.showAndWait();
            }
        };
        waiter.start();
        try {
            // The join is bounded, so a screen that never returns fails the test instead of
            // hanging it.
            waiter.join(5000);
            assertEquals(7, key[0]);
        } finally {
            screen.markDirty();
        }
    }

    // what a new start of the MIDlet does first: Options' defaults, then the ChangedOptions record store
    private static void restart() throws Exception {
        // Calls the private no-argument constructor of Options through reflection, which loads the
        // defaults and then the saved store.
        Constructor<Options> start = Options.class.getDeclaredConstructor();
        start.setAccessible(true);
        start.newInstance();
    }

    // "This session: pages / KB" and "Total: pages / KB" of the traffic data
    private static int[] traffic(String shown) {
        // Only the first three numbers are returned; the total KB is matched but not used.
        Matcher m = Pattern.compile("This session: (\\d+) / (\\d+) KB\nTotal: (\\d+) / (\\d+) KB").matcher(shown);
        assertTrue(shown, m.find());
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }

    // the clock as the soft-key bar writes it, minutes from now
    private static String clock(int minutes, boolean twelve) {
        // In 12-hour form, hour 0 shows as 12am, 12 as 12pm and 13 as 1pm; minutes below 10 get a
        // leading zero, so 13:07 becomes "1:07pm" and 0:30 becomes "12:30am".
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        String suffix = "";
        if (twelve) {
            suffix = hour >= 12 ? "pm" : "am";
            hour = hour > 12 ? hour - 12 : hour == 0 ? 12 : hour;
        }
        int minute = c.get(Calendar.MINUTE);
        return hour + ":" + (minute < 10 ? "0" : "") + minute + suffix;
    }

    private static int asked(String request) {
        // Counts only exact matches of the whole request line.
        int n = 0;
        for (int i = 0; i < Browser.requests.size(); i++) {
            if (request.equals(Browser.requests.elementAt(i))) {
                n++;
            }
        }
        return n;
    }

    private static TextItem block(Component page, String text) {
        // The search starts at the page's cursor component and fails the test if no block has this
        // text.
        TextItem found = find(page.getCursor(), text);
        assertTrue(text, found != null);
        return found;
    }

    private static TextItem find(BaseComponent c, String text) {
        // Depth-first search: a container's children are searched before the container itself, and
        // a container with null children is skipped.
        if (c instanceof Container && ((Container) c).children != null) {
            for (int i = 0; i < ((Container) c).getChildCount(); i++) {
                TextItem found = find(((Container) c).getChild(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Matches only a TextItem whose plain text equals the given text exactly.
        return c instanceof TextItem && text.equals(((TextItem) c).getPlainText()) ? (TextItem) c : null;
    }

    /** Opens the left soft-key menu and chooses the items with these labels, one per (sub)menu. */
    private static void menu(String... labels) throws Exception {
        // Waits until the browser is on top and a left soft-key command is set, so the press opens
        // the menu.
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return Browser.top() == Browser.browser() && ScreenCanvas.getInstance().leftCommandId != -1;
            }
        });
        Browser.press(Browser.LEFT_SOFT);
        // Down takes the focus from the address bar to the menu
        Browser.press(Browser.DOWN);
        // selectedIndex is private, so it is read through reflection to learn which item has the
        // focus.
        Field selected = PopupMenu.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        for (int k = 0; k < labels.length; k++) {
            PopupMenu m = (PopupMenu) Browser.top();
            // Presses Down at most 12 times per menu; if the label is not found, the assertEquals
            // after the loop fails and shows the label.
            for (int i = 0; i < 12 && !labels[k].equals(CommandText.getLabel(CommandText.getItem(m.groupId, selected.getInt(m)))); i++) {
                Browser.press(Browser.DOWN);
            }
            assertEquals(labels[k], CommandText.getLabel(CommandText.getItem(m.groupId, selected.getInt(m))));
            // FIRE chooses the item; a submenu it opens becomes the top screen for the next label.
            Browser.press(Browser.FIRE);
        }
    }

    // Down to the row of the settings screen
    private static void row(int n) throws InterruptedException {
        // Each Down moves one row, starting from the first row of the settings screen.
        for (int i = 0; i < n; i++) {
            Browser.press(Browser.DOWN);
        }
    }

    private static void waitForBrowser() throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return Browser.top() == Browser.browser();
            }
        });
    }

    private static void waitForNewPage(final Component old) throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // The page must be a new object, loading must be over and the browser must be back
                // on top.
                return Browser.page() != old && !BrowserCanvas.getInstance().isBusy() && Browser.top() == Browser.browser();
            }
        });
    }

    private static void waitForTitle(final String title) throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // Waits for the browser's title, not the top screen's, and for loading to finish.
                return title.equals(Browser.browser().title) && !BrowserCanvas.getInstance().isBusy();
            }
        });
    }

    /** The texts on the screen, in the order they are painted. */
    private static String screen() {
        ScreenCanvas c = ScreenCanvas.getInstance();
        // Paints into an image the size of the canvas, so nothing on the display changes.
        Recorder r = new Recorder(Image.createImage(c.getWidth(), c.getHeight()).getGraphics());
        // Holds displayLock while painting, so the screen's own painting does not run at the same
        // time.
        synchronized (c.displayLock) {
            c.paint(r);
        }
        return r.texts.toString();
    }

    /** Paints on an image and writes down each text drawn, one a line. */
    private static final class Recorder extends Graphics {
        final Graphics g;
        final StringBuffer texts = new StringBuffer();

        Recorder(Graphics g) {
            this.g = g;
        }

        public void drawString(String s, int x, int y, int a) {
            texts.append(s).append('\n');
            g.drawString(s, x, y, a);
        }

        public void drawSubstring(String s, int o, int l, int x, int y, int a) {
            // Only the part actually drawn is written down, not the whole string.
            texts.append(s.substring(o, o + l)).append('\n');
            g.drawSubstring(s, o, l, x, y, a);
        }

        public void drawChars(char[] c, int o, int l, int x, int y, int a) {
            texts.append(new String(c, o, l)).append('\n');
            g.drawChars(c, o, l, x, y, a);
        }

        public void drawChar(char c, int x, int y, int a) {
            texts.append(c).append('\n');
            g.drawChar(c, x, y, a);
        }

        /**
         * The remaining methods only forward to g.
         */
        public void clipRect(int a, int b, int c, int d) { g.clipRect(a, b, c, d); }
        public void setClip(int a, int b, int c, int d) { g.setClip(a, b, c, d); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void translate(int x, int y) { g.translate(x, y); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void setFont(Font f) { g.setFont(f); }
        public Font getFont() { return g.getFont(); }
        public void setColor(int c) { g.setColor(c); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getColor() { return g.getColor(); }
        public int getRedComponent() { return g.getRedComponent(); }
        public int getGreenComponent() { return g.getGreenComponent(); }
        public int getBlueComponent() { return g.getBlueComponent(); }
        public void setGrayScale(int v) { g.setGrayScale(v); }
        public int getGrayScale() { return g.getGrayScale(); }
        public int getDisplayColor(int c) { return g.getDisplayColor(c); }
        public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
        public int getStrokeStyle() { return g.getStrokeStyle(); }
        public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
        public void drawRect(int a, int b, int c, int d) { g.drawRect(a, b, c, d); }
        public void fillRect(int a, int b, int c, int d) { g.fillRect(a, b, c, d); }
        public void drawRoundRect(int a, int b, int c, int d, int e, int f) { g.drawRoundRect(a, b, c, d, e, f); }
        public void fillRoundRect(int a, int b, int c, int d, int e, int f) { g.fillRoundRect(a, b, c, d, e, f); }
        public void drawArc(int a, int b, int c, int d, int e, int f) { g.drawArc(a, b, c, d, e, f); }
        public void fillArc(int a, int b, int c, int d, int e, int f) { g.fillArc(a, b, c, d, e, f); }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int h, int k) { g.drawRegion(i, a, b, c, d, e, f, h, k); }
        public void drawRGB(int[] r, int a, int b, int c, int d, int e, int f, boolean t) { g.drawRGB(r, a, b, c, d, e, f, t); }
        public void copyArea(int a, int b, int c, int d, int e, int f, int h) { g.copyArea(a, b, c, d, e, f, h); }
    }
}
