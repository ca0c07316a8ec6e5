package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvavio.j2me.browser.nWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * Jobs 3 (exit), 13 (keypad shortcuts), 24 (bookmarks), 25 (history) and 26 (typed addresses), driven from
 * their keys, menus and start-page links. What a job keeps is checked in its record store opened again the
 * way the browser opens it at start.
 */
public class ListsTest {

    /**
     * 42 is the character code of '*', the key that starts a shortcut.
     */
    private static final int STAR = 42;

    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        Browser.serve("/lists/one.html", "<html><head><title>List one</title></head><body><p>Page one.</p></body></html>");
        Browser.serve("/lists/two.html", "<html><head><title>List two</title></head><body><p>Page two.</p></body></html>");
    }

    /**
     * Run before and after each test, so each starts from the plain browser even if the one before
     * failed midway.
     */
    @Before
    @After
    public void back() {
        Browser.reset();
    }

    private static BrowserCanvas browser() {
        return BrowserCanvas.getInstance();
    }

    private static DisplayAccess display() {
        // The display of the running MIDlet, through which commands are sent as if the user chose
        // them.
        return MIDletBridge.getMIDletAccess(nWeb.instance).getDisplayAccess();
    }

    /** The lines a SettingsForm shows (its list rows or its wrapped text). */
    private static List rows() throws Exception {
        Field f = SettingsForm.class.getDeclaredField("rows");
        f.setAccessible(true);
        // The top screen must be a SettingsForm, or the cast fails.
        return Arrays.asList((String[]) f.get(Browser.top()));
    }

    /** The text of a message box, its wrapped lines joined again. */
    private static String message() throws Exception {
        StringBuffer sb = new StringBuffer();
        List lines = rows();
        for (int i = 0; i < lines.size(); i++) {
            // One space between lines, none before the first.
            sb.append(i == 0 ? "" : " ").append(lines.get(i));
        }
        return sb.toString();
    }

    /** Up to the first link, then down until the link to href (or containing it) has the focus. */
    private static void focusLink(String href) throws Exception {
        // Up until the focus stops moving, which means the first link. At most 30 presses.
        for (int i = 0; i < 30; i++) {
            BaseComponent c = Browser.page().getSelected();
            Browser.press(Browser.UP);
            if (Browser.page().getSelected() == c) {
                break;
            }
        }
        for (int i = 0; i < 30; i++) {
            BaseComponent c = Browser.page().getSelected();
            // indexOf is used, so a link whose text only contains href matches too.
            if (c instanceof LinkItem && ((LinkItem) c).getText().indexOf(href) >= 0) {
                return;
            }
            Browser.press(Browser.DOWN);
        }
        // The page text in the message shows which links there were.
        throw new AssertionError("no link " + href + " in\n" + Browser.text());
    }

    /** Moves the selection of a list screen (210, 215) to row, from the first row. */
    private static void selectRow(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            Browser.press(Browser.DOWN);
        }
    }

    private static void waitForText(final String text) throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // Loading must also be over, so the next key goes to the finished page.
                return Browser.text().indexOf(text) >= 0 && !browser().isBusy();
            }
        });
    }

    /** The text box the bookmark form opened for a row: the user types text and chooses OK. */
    private static void typeInBox(String text) throws Exception {
        // The text box may show a moment after the key.
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return nWeb.display.getCurrent() instanceof TextBox;
            }
        });
        Displayable box = nWeb.display.getCurrent();
        ((TextBox) box).setString(text);
        // OK is sent through the display, the way the device sends it.
        display().commandAction(CommandSet.okCommand, box);
    }

    // Job 24: Add bookmark from the page menu, open it from the list that the start page's "All bookmarks"
    // link shows, delete it from the start page's bookmarks panel after the confirmation
    @Test
    public void bookmarkIsAddedOpenedAndDeleted() throws Exception {
        // Emptied first, so bookmarks left by earlier tests don't shift the rows.
        browser().getFavoritesStore().clear();
        String url = Browser.url("/lists/one.html");
        Browser.open(url);
        Browser.choose(55);
        assertEquals(217, Browser.top().type);
        assertEquals(Strings.get(27), ((TitleBar) Browser.top()).title);
        assertEquals(Arrays.asList(new String[] {Strings.get(50), Strings.get(53)}), rows());
        Browser.press(Browser.LEFT_SOFT);
        assertSame(Browser.browser(), Browser.top());
        // kept in the record store that the browser reads at start
        AddressBook kept = new AddressBook("favorites", 24, 1);
        int row = kept.indexOf(3, url);
        assertTrue(Arrays.asList(kept.getAddresses()).toString(), row >= 0);
        assertEquals("List one", kept.getName(row));

        Browser.open(Browser.url("/lists/two.html"));
        Browser.open("file://start.html");
        focusLink("http://GoToFav/");
        Browser.press(Browser.FIRE);
        assertEquals(215, Browser.top().type);
        assertEquals(Strings.get(43), ((TitleBar) Browser.top()).title);
        assertTrue(rows().contains("List one"));
        // The list shows the entries in store order, so the store index is the row.
        selectRow(browser().getFavoritesStore().indexOf(3, url));
        Browser.press(Browser.FIRE);
        waitForText("Page one.");
        assertEquals(url, Browser.page().url);

        // the start page's bookmarks panel (Bookmarks link after History) lists it as a link
        String two = Browser.url("/lists/two.html");
        // Two more bookmarks, so the panel still has links after the first delete, and the second
        // delete can be checked by what remains.
        browser().getFavoritesStore().putEntry("List two", two, false, null, -1, false);
        browser().getFavoritesStore().putEntry("List three", Browser.url("/lists/three.html"), false, null, -1, false);
        Browser.open("file://start.html");
        focusLink("'history_panel'");
        Browser.press(Browser.FIRE);
        Browser.press(Browser.UP);
        Browser.press(Browser.FIRE);
        assertTrue(Browser.text(), Browser.text().indexOf("List one") >= 0);
        LinkItem link = findLink(Browser.page().getCursor(), url, 10000);
        assertNotNull(link);
        // from the Bookmarks link, Down passes History and reaches the panel's link
        Browser.press(Browser.DOWN);
        Browser.press(Browser.DOWN);
        assertSame(link, Browser.page().getSelected());
        Browser.choose(38);
        assertEquals(341, Browser.top().type);
        assertEquals(Strings.get(185), ((TitleBar) Browser.top()).title);
        assertEquals(Strings.get(42), message());
        Browser.press(Browser.LEFT_SOFT);
        assertSame(Browser.browser(), Browser.top());
        // Gone from the store too, not only from the screen.
        assertEquals(-1, new AddressBook("favorites", 24, 1).indexOf(3, url));

        // the panel shows what is left: the next delete takes the bookmark chosen
        assertTrue(Browser.text(), Browser.text().indexOf("List one") < 0);
        focusLink(two);
        Browser.choose(38);
        Browser.press(Browser.LEFT_SOFT);
        // Only the third is left, so the delete took the focused link's bookmark and not the first
        // one listed.
        assertEquals(Arrays.asList(new String[] {"List three"}), Arrays.asList(new AddressBook("favorites", 24, 1).getNames()));
    }

    /** The link to href in the page model whose linkIndex is at least min. */
    private static LinkItem findLink(BaseComponent c, String href, int min) {
        if (c instanceof Container && ((Container) c).children != null) {
            Container k = (Container) c;
            for (int i = 0; i < k.getChildCount(); i++) {
                LinkItem l = findLink(k.getChild(i), href, min);
                if (l != null) {
                    return l;
                }
            }
        } else if (c instanceof LinkItem && href.equals(((LinkItem) c).getText()) && ((LinkItem) c).linkIndex >= min) {
            return (LinkItem) c;
        }
        return null;
    }

    // Job 24, the form's rules: an empty title takes the address, an empty address saves nothing, the same
    // bookmark again is not added twice (the message says so); deleting the last entry of the list leaves
    // "No bookmarks" without a Delete key
    @Test
    public void bookmarkFormRulesAndDeletingTheLastEntry() throws Exception {
        AddressBook favorites = browser().getFavoritesStore();
        favorites.clear();
        String url = Browser.url("/lists/two.html");
        Browser.open(url);

        Browser.press(STAR);
        Browser.press('3');
        assertEquals(217, Browser.top().type);
        Browser.press(Browser.FIRE);
        // An empty title. The entry is saved under its address, as checked below.
        typeInBox("");
        assertEquals(217, Browser.top().type);
        Browser.press(Browser.LEFT_SOFT);
        assertEquals(1, favorites.size());
        assertEquals(url, favorites.getName(0));

        Browser.press(STAR);
        Browser.press('3');
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        // The second row is given only spaces, and the store keeps its one entry.
        typeInBox("  ");
        Browser.press(Browser.LEFT_SOFT);
        assertEquals(1, new AddressBook("favorites", 24, 1).size());

        Browser.press(STAR);
        Browser.press('3');
        Browser.press(Browser.FIRE);
        // An empty title again, for the address already kept.
        typeInBox("");
        Browser.press(Browser.LEFT_SOFT);
        // Screen 350 answers instead of a second entry.
        assertEquals(350, Browser.top().type);
        assertEquals(Strings.get(35), ((TitleBar) Browser.top()).title);
        assertEquals(Strings.get(51), message());
        Browser.press(Browser.LEFT_SOFT);
        assertEquals(1, new AddressBook("favorites", 24, 1).size());

        Browser.open("file://start.html");
        focusLink("http://GoToFav/");
        Browser.press(Browser.FIRE);
        assertEquals(215, Browser.top().type);
        // While there is an entry, the left soft key has a group. After the last entry goes it is
        // -1, so no Delete key is left.
        assertEquals(5, Browser.top().bounds[0]);
        Browser.press(Browser.LEFT_SOFT);
        assertEquals(Strings.get(164), message());
        assertEquals(-1, Browser.top().bounds[0]);
        Browser.press(Browser.FIRE);
        assertEquals(215, Browser.top().type);
        assertEquals(0, new AddressBook("favorites", 24, 1).size());
    }

    // Job 25: pages enter the history as they load, the start page's "All history" link lists them (210),
    // one opens from there; Clear history in the history panel's menu empties it after the confirmation
    @Test
    public void historyIsRecordedListedAndCleared() throws Exception {
        String one = Browser.url("/lists/one.html");
        String two = Browser.url("/lists/two.html");
        Browser.open(one);
        Browser.open(two);
        // Newest first: two.html is row 0 and one.html is row 1.
        AddressBook kept = new AddressBook("history", 24, 0);
        assertEquals(two, kept.getAddress(0));
        assertEquals("List two", kept.getName(0));
        assertEquals(one, kept.getAddress(1));

        Browser.open("file://start.html");
        focusLink("'history_panel'");
        Browser.press(Browser.FIRE);
        focusLink("http://GoToHist/");
        Browser.press(Browser.FIRE);
        assertEquals(210, Browser.top().type);
        assertEquals(Strings.get(49), ((TitleBar) Browser.top()).title);
        assertEquals("List two", rows().get(0));
        // Row 1, the older page, one.html.
        selectRow(1);
        Browser.press(Browser.FIRE);
        waitForText("Page one.");

        Browser.open("file://start.html");
        focusLink("'history_panel'");
        Browser.press(Browser.FIRE);
        assertEquals(23, Browser.browser().bounds[0]);
        Browser.choose(49);
        assertEquals(369, Browser.top().type);
        assertEquals(Strings.get(31), message());
        // Back keeps the history
        Browser.press(Browser.RIGHT_SOFT);
        assertSame(Browser.browser(), Browser.top());
        assertTrue(new AddressBook("history", 24, 0).size() > 0);
        Browser.choose(49);
        Browser.press(Browser.LEFT_SOFT);
        assertSame(Browser.browser(), Browser.top());
        assertEquals(0, new AddressBook("history", 24, 0).size());
        // With nothing left, * 4 opens the empty list with its message.
        Browser.press(STAR);
        Browser.press('4');
        assertEquals(210, Browser.top().type);
        assertEquals(Strings.get(165), message());
    }

    // Job 25's book: an address updated with a new title stays one entry, and an entry it adds has the address
    @Test
    public void anEntryUpdatedByTitleAndAddressIsFoundByItsAddress() throws Exception {
        String one = Browser.url("/lists/one.html");
        String two = Browser.url("/lists/two.html");
        // A store of its own, cleared before and after, so the browser's history is not touched.
        AddressBook book = new AddressBook("i23history", 24, 0);
        book.clear();
        book.putEntry("List one", one, false, null, -1, false);
        // The address is already there, so the entry is renamed in place, not added.
        book.updateEntry("Page one", one, true);
        assertEquals(1, book.size());
        assertEquals("Page one", book.getName(0));
        book.updateEntry("List two", two, false);
        // The new address goes in front at 0 and pushes one.html to 1.
        assertEquals(1, book.indexOf(3, one));
        assertEquals(0, book.indexOf(3, two));
        book.clear();
    }

    // Job 26: an address typed in the address form is kept and offered again as the user types its start;
    // the start page's "Clear typed addresses" link empties the list after the confirmation
    @Test
    public void typedAddressesAreSuggestedAndCleared() throws Exception {
        final String url = Browser.url("/lists/two.html");
        Browser.open(Browser.url("/lists/one.html"));
        // The left soft key shows screen 283, and FIRE in it brings up the address form.
        Browser.press(Browser.LEFT_SOFT);
        assertEquals(283, Browser.top().type);
        Browser.press(Browser.FIRE);
        TextEntryForm entry = addressForm();
        entry.textField.setString(url);
        // Going to a typed address keeps it in the typed-address store checked below.
        entry.commandAction(CommandSet.primaryCommand, entry.textField);
        waitForText("Page two.");
        AddressBook kept = (AddressBook) openStore("previousAddresses", "Velvavio-Previous-Addresses", 0);
        assertTrue(kept.indexOf(3, url) >= 0);

        Browser.press(Browser.LEFT_SOFT);
        Browser.press(Browser.FIRE);
        final TextEntryForm again = addressForm();
        // The url minus its last 6 characters, so ".../lists/two.html" is typed as ".../lists/tw".
        again.textField.setString(url.substring(0, url.length() - 6));
        // MIDP does not call the item state listener when the application sets a value, so it is
        // called by hand.
        again.itemStateChanged(again.textField);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return suggestions(again.form).indexOf(url) >= 0;
            }
        });
        // The secondary command leaves the form and goes back to the browser's canvas.
        display().commandAction(CommandSet.secondaryCommand, again.form);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return nWeb.display.getCurrent() == ScreenCanvas.getInstance();
            }
        });

        Browser.open("file://start.html");
        focusLink("ClrAutocomplete");
        Browser.press(Browser.FIRE);
        assertEquals(368, Browser.top().type);
        assertEquals(Strings.get(28), message());
        Browser.press(Browser.LEFT_SOFT);
        // Gone both from the store opened anew and from the list in memory.
        assertEquals(-1, ((AddressBook) openStore("previousAddresses", "Velvavio-Previous-Addresses", 0)).indexOf(3, url));
        assertEquals(0, browser().getPreviousAddresses().size());
    }

    /** The address form the browser shows (BrowserCanvas.inputDialog). */
    private static TextEntryForm addressForm() throws Exception {
        Field f = BrowserCanvas.class.getDeclaredField("inputDialog");
        f.setAccessible(true);
        return (TextEntryForm) f.get(browser());
    }

    private static String suggestions(Form form) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                sb.append(((StringItem) form.get(i)).getText());
            }
        }
        return sb.toString();
    }

    /** BrowserCanvas.openStore, as the browser opens its lists at start. */
    private static Object openStore(String name, String property, int sort) throws Exception {
        // The private method is looked up with int.class, and the sort is boxed as an Integer for
        // invoke.
        Method m = BrowserCanvas.class.getDeclaredMethod("openStore", new Class[] {String.class, String.class, int.class});
        m.setAccessible(true);
        return m.invoke(browser(), new Object[] {name, property, new Integer(sort)});
    }

    // Job 13: * then a digit runs a shortcut; the start page's Shortcuts link shows them, and a digit there
    // runs it too; a digit alone is no shortcut
    @Test
    public void keypadShortcutsAndTheirHelp() throws Exception {
        Browser.open(Browser.url("/lists/one.html"));
        // A digit without * before it leaves the browser as it is.
        Browser.press('9');
        assertSame(Browser.browser(), Browser.top());
        Browser.press(STAR);
        Browser.press('9');
        assertEquals(120, Browser.top().type);
        // Back to the browser between shortcuts, so the next one starts from the page.
        Browser.reset();
        Browser.press(STAR);
        Browser.press('4');
        assertEquals(210, Browser.top().type);
        Browser.reset();

        Browser.open("file://start.html");
        focusLink("http://GoToShortcuts/");
        Browser.press(Browser.FIRE);
        assertEquals(232, Browser.top().type);
        assertEquals(Strings.get(84), ((TitleBar) Browser.top()).title);
        List help = rows();
        // Each help row is the digit, two spaces and the shortcut's name.
        assertTrue(help.toString(), help.contains("4  " + Strings.get(49)));
        assertTrue(help.toString(), help.contains("9  " + Strings.get(36)));
        // A digit on the help screen runs that shortcut, here the one whose page says "Welcome
        // home.".
        Browser.press('8');
        waitForText("Welcome home.");
        assertSame(Browser.browser(), Browser.top());
    }

    /** Stands for the AMS: takes notifyDestroyed without ending the MIDlet, so the browser goes on. */
    static final class Ams implements MicroEmulator {
        /**
         * Every call goes to the real emulator except notifyDestroyed and destroyMIDletContext,
         * which only record the context or do nothing, so the MIDlet is never ended.
         */
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        /**
         * Volatile because it is set by the browser's call and read by the test's waiting loop.
         */
        volatile MIDletContext destroyed;

        public RecordStoreManager getRecordStoreManager() {
            return real.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return real.getLauncher();
        }

        public String getAppProperty(String key) {
            return real.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name) {
            return real.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context) {
            destroyed = context;
        }

        /**
         * Left empty, so the context of the running MIDlet stays.
         */
        public void destroyMIDletContext(MIDletContext context) {
        }

        public int checkPermission(String permission) {
            return real.checkPermission(permission);
        }

        public boolean platformRequest(String url) {
            return real.platformRequest(url);
        }
    }

    // Job 3: Exit in the page menu shows the traffic summary (355), saves the options, the cookies, the page
    // cache and the last page, then tells the AMS it is done; at the next start they are all back
    @Test
    public void exitShowsTheSummaryAndSavesEverything() throws Exception {
        // a site page that may be kept (max-age) and sets a cookie
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = "<html><head><title>Kept</title></head><body><p>Kept page.</p></body></html>".getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.getResponseHeaders().set("Cache-Control", "max-age=3600");
                ex.getResponseHeaders().set("Set-Cookie", "exitcookie=kept; Max-Age=3600");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        site.start();
        String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/kept.html";
        // Kept so it can be flipped now and set back at the end.
        String clock = Options.getValue(90);
        Ams ams = new Ams();
        try {
            Browser.open(url);
            waitForText("Kept page.");
            // The value at exit differs from the one at start, so reading it back proves the
            // options were saved.
            Options.setValue(90, "0".equals(clock) ? "1" : "0");

            // Swapped in before Exit, so notifyDestroyed comes to this object.
            MIDletBridge.setMicroEmulator(ams);
            Browser.choose(59);
            final Ams a = ams;
            Browser.waitFor(new Browser.Condition() {
                public boolean holds() {
                    return a.destroyed != null;
                }
            });
            assertEquals(355, Browser.top().type);
            assertEquals(Strings.get(181), ((TitleBar) Browser.top()).title);
            List summary = rows();
            // The summary is exactly the about text, line by line.
            assertEquals(Arrays.asList(StringUtil.split(browser().buildAboutText(), '\n')), summary);
            assertTrue(((String) summary.get(0)).startsWith(Strings.get(154)));
            assertTrue(((String) summary.get(1)).startsWith(Strings.get(180)));
        } finally {
            // The real emulator, the MIDlet's context and exited are put back, so later tests find
            // a running browser.
            MIDletBridge.setMicroEmulator(ams.real);
            if (ams.destroyed != null) {
                MIDletBridge.registerMIDletContext(ams.destroyed);
            }
            nWeb.instance.exited = false;
            site.stop(0);
        }

        // the next start: options read from their record store, the cookies from option 51, the cache index
        Constructor options = Options.class.getDeclaredConstructor(new Class[0]);
        options.setAccessible(true);
        options.newInstance(new Object[0]);
        assertEquals(url, Options.getValue(9));
        assertFalse(clock.equals(Options.getValue(90)));
        // The live cookies are put aside, so the restore fills an empty table and only saved
        // cookies are seen.
        Hashtable cookies = PageFetcher.cookies;
        PageFetcher.cookies = new Hashtable();
        Method restore = BrowserSession.class.getDeclaredMethod("restoreSessions", new Class[] {String.class});
        restore.setAccessible(true);
        restore.invoke(null, new Object[] {Options.getValue(51)});
        Cookie cookie = (Cookie) PageFetcher.cookies.get("exitcookie");
        // The live table goes back before any assertion can fail.
        PageFetcher.cookies = cookies;
        assertNotNull(Options.getValue(51), cookie);
        assertEquals("kept", cookie.value);
        Constructor cache = CacheStore.class.getDeclaredConstructor(new Class[0]);
        cache.setAccessible(true);
        CacheStore reopened = (CacheStore) cache.newInstance(new Object[0]);
        assertTrue(reopened.isCached(url));
        reopened.flush();
        // Option 90 goes back to what it was before the test.
        Options.setValue(90, clock);

        // and the browser goes on
        Browser.reset();
        Browser.open(Browser.url("/lists/one.html"));
        assertTrue(Browser.text().indexOf("Page one.") >= 0);
    }
}
