/*
 * Drives the browser MIDlet inside MicroEmulator through the Browser helper: it opens served
 * pages, presses keys, chooses menu entries, then checks the shown screen, the page's components,
 * the page history and the log of requests that reached the site. The small helpers read the
 * current Displayable, count request lines, wait for a title, a focused link or a screen, read a
 * message screen's rows by reflection, and find components and their pixels on screen. The request
 * log keeps growing across tests, so tests compare counts taken before and after an action rather
 * than absolute values. After each test the browser is reset and the ScreenCanvas is made current
 * again, so a Form or Alert left open by one test does not reach the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvavio.j2me.browser.nWeb;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Jobs 4-12: typed addresses, links, access keys, scrolling, tel:/mailto:, back/forward, reload, stop, start/home page. */
public class NavigationTest {

    /**
     * Runs once for the class; the keys page gives one link the access key "*" and another the key
     * "1", for the access key test.
     */
    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        Browser.serve("/nav/keys.html", "<html><head><title>Keys</title></head><body><a href=\"/nav/c.html\" accesskey=\"*\">"
                + "Star</a><br/><a href=\"/nav/b.html\" accesskey=\"1\">One</a></body></html>");
    }

    /**
     * Reset comes first and the display is restored after it, so the next test always starts on
     * the ScreenCanvas even if this one ended on a Form or an Alert.
     */
    @After
    public void backToTheBrowser() {
        Browser.reset();
        ScreenCanvas.getInstance().restoreDisplay();
    }

    /**
     * The MIDlet's current screen; tests poll it to see the address Form, an Alert, or the return
     * to the ScreenCanvas.
     */
    private static Displayable display() {
        return Display.getDisplay(nWeb.instance).getCurrent();
    }

    /**
     * Counts exact matches of a line such as "GET /nav/b.html" in the request log; e.g. 2 before
     * an action and 3 after means that action made exactly one fetch.
     */
    private static int requests(String line) {
        int n = 0;
        for (int i = 0; i < Browser.requests.size(); i++) {
            if (line.equals(Browser.requests.elementAt(i))) {
                n++;
            }
        }
        return n;
    }

    private static void waitForTitle(final String title) throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // The title alone is not enough: it can already match while a load is still
                // running or while a dialog is on top, so the wait also requires the canvas to be
                // idle and the browser on top.
                return title.equals(Browser.browser().title) && !BrowserCanvas.getInstance().isBusy()
                        && Browser.top() == Browser.browser();
            }
        });
    }

    // waits until the page has given the focus to the link with that text
    private static void focusOn(final String text) throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                BaseComponent c = Browser.page().getSelected();
                // Polls because the focus settles after the page is laid out; a selected component
                // that is not a LinkItem never matches.
                return c instanceof LinkItem && text.equals(((LinkItem) c).getPlainText());
            }
        });
    }

    // the rows of a message screen, as it shows them
    private static String rows(Element screen) throws Exception {
        // The field is declared on SettingsForm, so the screen passed in must be one, or Field.get
        // throws IllegalArgumentException.
        java.lang.reflect.Field f = SettingsForm.class.getDeclaredField("rows");
        f.setAccessible(true);
        String[] rows = (String[]) f.get(screen);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            // Every row ends with a newline, so a single row "x" gives "x\n", the form the build
            // screen assertion expects.
            sb.append(rows[i]).append('\n');
        }
        return sb.toString();
    }

    // left soft key, then FIRE on the address bar above the root menu: the address form
    private static TextField addressForm() throws Exception {
        Browser.press(Browser.LEFT_SOFT);
        // Asserting the dialog page here makes a failure point at the soft key menu rather than at
        // the Form wait below.
        assertEquals(283, ScreenCanvas.getInstance().findDialogPage(283).type);
        Browser.press(Browser.FIRE);
        // The Form is shown asynchronously after FIRE, so the helper waits for it before reading
        // its title.
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return display() instanceof Form;
            }
        });
        Form form = (Form) display();
        assertEquals(Strings.get(123), form.getTitle());
        // Item 0 is the address field; the suggestion loop below starts at item 1 for that reason.
        return (TextField) form.get(0);
    }

    @Test
    public void opensATypedAddressAndSuggestsTheOnesTypedBefore() throws Exception {
        Browser.open(Browser.url("/nav/a.html"));
        final String b = Browser.url("/nav/b.html");
        // The count before the action is kept so the later asserts check only the increase.
        int before = requests("GET /nav/b.html");

        TextField field = addressForm();
        assertEquals(Browser.url("/nav/a.html"), field.getString());
        // Removes the trailing "a.html" (6 characters), leaving the address that ends in "/nav/",
        // so typing "b.html" makes the address of page B.
        field.delete(field.size() - "a.html".length(), "a.html".length());
        Browser.type("b.html");
        Browser.press(Browser.FIRE);
        waitForTitle("Page B");
        assertEquals(before + 1, requests("GET /nav/b.html"));
        // Option 52 now holds the address that was just opened.
        assertEquals(b, Options.getValue(52));
        assertTrue(((BrowserCanvas) Browser.browser()).getPreviousAddresses().indexOf(3, b) >= 0);

        // typing the start of it again offers it under the field; FIRE on the suggestion goes there
        field = addressForm();
        field.delete(field.size() - "b.html".length(), "b.html".length());
        Browser.type("b");
        final Form form = (Form) display();
        final StringItem[] offered = new StringItem[1];
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // A suggestion is a StringItem whose text is the address followed by a newline.
                for (int i = 1; i < form.size(); i++) {
                    if (form.get(i) instanceof StringItem && ((StringItem) form.get(i)).getText().equals(b + "\n")) {
                        offered[0] = (StringItem) form.get(i);
                    }
                }
                return offered[0] != null;
            }
        });
        // what FIRE does on the focused suggestion (headless MicroEmulator does not move a form's focus)
        Method select = Item.class.getDeclaredMethod("select");
        select.setAccessible(true);
        select.invoke(offered[0]);
        waitForTitle("Page B");
        // The suggestion made a second fetch of page B, so the count is two above the start.
        assertEquals(before + 2, requests("GET /nav/b.html"));

        // the form's other command leaves it without loading
        addressForm();
        // The secondary command closes the Form; the count stays at before + 2, proving nothing
        // was loaded.
        Browser.command(CommandSet.secondaryCommand);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return display() == ScreenCanvas.getInstance();
            }
        });
        assertEquals(before + 2, requests("GET /nav/b.html"));

        // The entry this test added is removed so it does not stay in the list of typed addresses
        // for the other tests.
        AddressBook typed = ((BrowserCanvas) Browser.browser()).getPreviousAddresses();
        typed.removeEntry(typed.indexOf(3, b));
    }

    @Test
    public void theAddressBoxKnowsAboutBuildAndAboutCreators() throws Exception {
        Browser.open(Browser.url("/nav/a.html"));
        TextField field = addressForm();
        // The field is cleared outright here, instead of cutting a suffix, because an about:
        // address replaces the whole text.
        field.setString("");
        Browser.type("about://build");
        Browser.press(Browser.FIRE);
        // Both about: addresses open the message screen checked with waitForScreen(350); leaving
        // the first returns to screen 199.
        Browser.waitForScreen(350);
        assertEquals("Proxy only midp 2.0 small\n", rows(Browser.top()));
        Browser.press(Browser.LEFT_SOFT);
        Browser.waitForScreen(199);

        field = addressForm();
        field.setString("");
        Browser.type("about://creators");
        Browser.press(Browser.FIRE);
        Browser.waitForScreen(350);
        String credits = rows(Browser.top());
        // The credits must be long and made only of letters, digits, space, dot, slash and
        // newline; any other character fails the test and prints the whole text.
        assertTrue(credits, credits.length() > 1000);
        for (int i = 0; i < credits.length(); i++) {
            char c = credits.charAt(i);
            assertTrue(credits, c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || " ./\n".indexOf(c) >= 0);
        }
        Browser.press(Browser.LEFT_SOFT);
        // Leaving the second message screen returns to the page that was open before, Page A.
        waitForTitle("Page A");
    }

    @Test
    public void followsTheFocusedLink() throws Exception {
        Browser.open(Browser.url("/nav/a.html"));
        focusOn("To B");
        Browser.press(Browser.FIRE);
        waitForTitle("Page B");
        // Browser.text ends each shown text with a newline, so this is the whole text of page B.
        assertEquals("This is page B.\nTo A\n", Browser.text());
        assertEquals(Browser.url("/nav/b.html"), Browser.page().url);
        // Following a link adds a history entry, so Back becomes available.
        assertTrue(PageHistory.instance.hasBack());
    }

    @Test
    public void aProtocolRelativeLinkKeepsTheSchemeOfItsPage() {
        // The protocol-relative link takes "https" from its base page and keeps its own host and
        // path.
        assertEquals("https://cdn.example/a.html", UrlHelper.resolveUrl("//cdn.example/a.html", "https://www.example/page.html"));
    }

    @Test
    public void aLinkToAnAnchorOfThePageScrollsThereWithoutLoading() throws Exception {
        Browser.open(Browser.url("/nav/anchor.html"));
        Component page = Browser.page();
        // The request count is kept to prove the jump makes no fetch.
        int loads = Browser.requests.size();
        focusOn("Jump to the end");
        Browser.press(Browser.FIRE);
        // A final copy is needed because the anonymous Condition can only capture final locals.
        final Component view = page;
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return view.getScrollY() > 0;
            }
        });
        assertSame(page, Browser.page());
        // The same component and the same request count show the view only scrolled.
        assertEquals(loads, Browser.requests.size());
    }

    @Test
    public void anAccessKeyOpensItsLink() throws Exception {
        Browser.open(Browser.url("/nav/a.html"));
        // On page A the key 3 opens page C without moving the focus first.
        Browser.press('3');
        waitForTitle("Page C");
        assertEquals("This is page C.\n", Browser.text());

        // * as an access key arms no shortcut: 1 afterwards follows its own link
        Browser.open(Browser.url("/nav/keys.html"));
        Browser.press('*');
        waitForTitle("Page C");
        // The right soft key is Back, returning to the keys page before the key 1 is tried.
        Browser.press(Browser.RIGHT_SOFT);
        waitForTitle("Keys");
        Browser.press('1');
        waitForTitle("Page B");
    }

    @Test
    public void arrowsMoveTheFocusAndTheKeypadScrollsThePage() throws Exception {
        Browser.open(Browser.url("/nav/a.html"));
        focusOn("To B");
        Browser.press(Browser.DOWN);
        focusOn("To C");
        Browser.press(Browser.UP);
        focusOn("To B");

        // a long page without links in view scrolls; 8 and 2 page down and up (no access keys 0 and 8 here)
        Browser.open(Browser.url("/nav/long.html"));
        Component page = Browser.page();
        assertEquals(0, page.getScrollY());
        Browser.press(Browser.DOWN);
        // The distance scrolled by one Down press is kept as the unit for the held-key check
        // below.
        int step = page.getScrollY();
        assertTrue(step > 0);
        // 8 pages down further than one arrow step; 2 then pages back up.
        Browser.press('8');
        int paged = page.getScrollY();
        assertTrue(paged > step);
        Browser.press('2');
        assertTrue(page.getScrollY() < paged);

        // a held arrow keeps scrolling until it is let go
        final int held = page.getScrollY();
        // Only the press is sent, not the release, so the key counts as held until keyReleased
        // below.
        MIDletBridge.getMIDletAccess(nWeb.instance).getDisplayAccess().keyPressed(Browser.DOWN);
        final Component view = page;
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // Waits for at least five more arrow steps; e.g. with step 20 and held 100 it
                // waits for a scroll of 200 or more.
                return view.getScrollY() >= held + 5 * step;
            }
        });
        MIDletBridge.getMIDletAccess(nWeb.instance).getDisplayAccess().keyReleased(Browser.DOWN);
        // Two readings 300 ms apart after the release must be equal, showing the scrolling stopped
        // once the key was let go.
        Thread.sleep(300);
        int released = page.getScrollY();
        Thread.sleep(300);
        assertEquals(released, page.getScrollY());

        // Down on the last screen of the page gives the focus to the link there
        for (int i = 0; i < 40 && page.getSelected() == null; i++) {
            Browser.press(page.getScrollY() < 1550 ? '8' : Browser.DOWN);
        }
        focusOn("Bottom link");
    }

    @Test
    public void telLinksGoToThePhoneAndMailtoLinksSayTheyCannot() throws Exception {
        final Vector messages = new Vector();
        // The listener records every message text, including the one the emulator shows for
        // platformRequest.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
        Browser.open(Browser.url("/nav/phone.html"));
        focusOn("Call us");
        Browser.press(Browser.FIRE);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return messages.size() > 0;
            }
        });
        // The tel: link is handed to the device as this exact message, with the number taken from
        // the link.
        assertEquals("MIDlet requests that the device handle the following URL: tel:5551234", messages.elementAt(0));
        // The page stays where it was after handing the link over.
        assertEquals("Contact", Browser.browser().title);

        // Down moves the focus to the next link, the mailto: one.
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return display() instanceof Alert;
            }
        });
        // The mailto: link shows an Alert with string 131 instead of leaving the page.
        assertEquals(Strings.get(131), ((Alert) display()).getString());
        Browser.command(Alert.DISMISS_COMMAND);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return display() == ScreenCanvas.getInstance();
            }
        });
        // After the Alert is dismissed the browser is back on the same page.
        assertEquals("Contact", Browser.browser().title);
    }

    @Test
    public void backAndForwardShowTheVisitedPagesAgain() throws Exception {
        Browser.open(Browser.url("/nav/a.html"));
        Component a = Browser.page();
        Browser.open(Browser.url("/nav/b.html"));
        Component b = Browser.page();
        int loads = Browser.requests.size();

        // right soft key: Back; from the menu: Forward; both from the views kept in memory
        assertEquals(7, Browser.browser().bounds[1]);
        Browser.press(Browser.RIGHT_SOFT);
        waitForTitle("Page A");
        // The very same component objects come back, and the unchanged request count shows neither
        // step fetched anything.
        assertSame(a, Browser.page());
        Browser.choose(57);
        waitForTitle("Page B");
        assertSame(b, Browser.page());
        assertEquals(loads, Browser.requests.size());

        // Back to the start page moves the history one step, and the next Back goes on at once
        Browser.open("file://start.html");
        Browser.open(Browser.url("/nav/b.html"));
        Browser.press(Browser.RIGHT_SOFT);
        waitForTitle("nWeb");
        assertEquals(Browser.url("/nav/b.html"), PageHistory.instance.getForwardUrl());
        Browser.press(Browser.RIGHT_SOFT);
        waitForTitle("Page B");
        assertSame(b, Browser.page());
    }

    @Test
    public void backLoadsThePageAgainOnceItsViewWasDropped() throws Exception {
        Browser.open(Browser.url("/nav/a.html"));
        Browser.open(Browser.url("/nav/b.html"));
        int before = requests("GET /nav/a.html");
        // Dropping the kept views makes Back fetch page A again, one request more, while the
        // forward entry to B stays.
        PageHistory.instance.evictCache(true);
        Browser.press(Browser.RIGHT_SOFT);
        waitForTitle("Page A");
        assertEquals(before + 1, requests("GET /nav/a.html"));
        assertTrue(PageHistory.instance.hasForward());
        assertEquals(Browser.url("/nav/b.html"), PageHistory.instance.getForwardUrl());
    }

    @Test
    public void reloadFetchesTheSamePageWithoutANewHistoryEntry() throws Exception {
        Browser.open(Browser.url("/nav/a.html"));
        Browser.open(Browser.url("/nav/b.html"));
        Component old = Browser.page();
        int before = requests("GET /nav/b.html");
        // Menu entry 56 reloads; the wait first sees a new component, then the title and an idle
        // canvas.
        Browser.choose(56);
        final Component reloaded = old;
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return Browser.page() != reloaded;
            }
        });
        waitForTitle("Page B");
        assertEquals(before + 1, requests("GET /nav/b.html"));
        // One Back reaches page A, showing the reload added no history entry.
        Browser.press(Browser.RIGHT_SOFT);
        waitForTitle("Page A");
    }

    @Test
    public void aPageMadeToStayWhereAnotherWasOpensAtItsScrollPosition() throws Exception {
        StringBuffer sb = new StringBuffer("<html><head><title>Stay</title></head><body>");
        // Sixty paragraphs make the page long enough for 8 to scroll it.
        for (int i = 0; i < 60; i++) {
            sb.append("<p>Line ").append(i).append(" of a long page.</p>");
        }
        Browser.serve("/i22/stay.html", sb.append("</body></html>").toString());
        Browser.open(Browser.url("/i22/stay.html"));
        Component old = Browser.page();
        Browser.press('8');
        assertTrue(old.getScrollY() > 0);

        // what a reload that stays there does with the page it replaces
        Browser.open(Browser.url("/i22/stay.html"));
        Component page = Browser.page();
        // attach then onRestore is what hands the old view's scroll position to the new one, so
        // both must be equal afterwards.
        page.attach(old);
        page.onRestore();
        assertEquals(old.getScrollY(), page.getScrollY());
    }

    @Test
    public void stopEndsALoadAndKeepsThePage() throws Exception {
        final Object gate = new Object();
        final boolean[] open = new boolean[1];
        // Port 0 lets the system pick a free port, read back below with getAddress().getPort().
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                synchronized (gate) {
                    // Each request waits, in 100 ms steps for at most 10 s, until the test opens
                    // the gate, so the load stays running meanwhile.
                    long end = System.currentTimeMillis() + 10000;
                    while (!open[0] && System.currentTimeMillis() < end) {
                        try {
                            gate.wait(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                byte[] body = "<html><head><title>Late</title></head><body>Too late.</body></html>".getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        slow.start();
        try {
            Browser.open(Browser.url("/nav/a.html"));
            Component a = Browser.page();
            // The slow page is loaded with flags 0 while page A is shown.
            BrowserCanvas.getInstance().loadUrlWithFlags("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.html", 0);
            Browser.waitFor(new Browser.Condition() {
                public boolean holds() {
                    // bounds[1] turning 6 is the sign awaited that the load has begun; after the
                    // stop it is back to 7.
                    return Browser.browser().bounds[1] == 6;
                }
            });
            assertTrue(BrowserCanvas.getInstance().isBusy());
            // The right soft key during a load stops it instead of going Back.
            Browser.press(Browser.RIGHT_SOFT);
            Browser.waitFor(new Browser.Condition() {
                public boolean holds() {
                    return !BrowserCanvas.getInstance().isBusy();
                }
            });
            assertSame(a, Browser.page());
            assertEquals("Page A", Browser.browser().title);
            assertEquals(7, Browser.browser().bounds[1]);

            // the answer that comes after all is not shown
            synchronized (gate) {
                open[0] = true;
                gate.notifyAll();
            }
            Thread.sleep(500);
            assertSame(a, Browser.page());
        } finally {
            // The gate is opened again in finally so the handler never waits its full 10 s, even
            // when an assertion fails, and stop(0) closes the server without delay.
            synchronized (gate) {
                open[0] = true;
                gate.notifyAll();
            }
            slow.stop(0);
        }
    }

    @Test
    public void theMenuOpensTheStartPageAndStar8TheHomePage() throws Exception {
        Browser.open(Browser.url("/nav/a.html"));
        // Menu entry 53 opens the start page, whose text lists Bookmarks.
        Browser.choose(53);
        waitForTitle("nWeb");
        assertEquals("file://start.html", Browser.page().url);
        assertTrue(Browser.text().indexOf("Bookmarks") >= 0);

        // * then 8 opens the home page.
        Browser.press('*');
        Browser.press('8');
        waitForTitle("Home page");
        assertTrue(Browser.text().indexOf("Welcome home.") >= 0);
    }

    // the component of the page that shows text, found in document order
    private static BaseComponent shown(BaseComponent c, String text) {
        // Depth-first, in document order, returning the first TextItem whose plain text matches,
        // or null when none does.
        if (c instanceof TextItem && text.equals(((TextItem) c).getPlainText())) {
            return c;
        }
        // A Container whose children are null is passed over without calling getChildCount.
        for (int i = 0; c instanceof Container && ((Container) c).children != null && i < ((Container) c).getChildCount(); i++) {
            BaseComponent found = shown(((Container) c).getChild(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // the row of the screen at the top of the component: the page view's top plus its offsets in the page
    private static int screenY(BaseComponent c) {
        int y = Browser.page().getCursor().y;
        // Adds each component's y up to the page view; the component must lie inside the page
        // view, otherwise the walk reaches a null parent.
        for (; c != Browser.page().getCursor(); c = c.parent) {
            y += c.y;
        }
        return y;
    }

    // how many pixels of rows [top, top + height) of the screen are not the page's white
    private static int inked(int[] px, int top, int height) {
        int w = ScreenCanvas.getInstance().getWidth(), n = 0;
        // Screen pixels are stored row by row, so rows [top, top + height) are indices top * w to
        // (top + height) * w; e.g. w 176, top 10, height 2 gives indices 1760 to 2111.
        for (int i = top * w; i < (top + height) * w; i++) {
            // The alpha byte is masked off so only the colour is compared with white.
            n += (px[i] & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aPageOfLooseMarkupIsShownWholeWithItsAlignmentsAndCaption() throws Exception {
        // a page of the JAR (src/test/resources/i25/loose.html), for the stand-in proxy closes every element itself:
        // a <br> left open, a </p> that closes nothing, a <span>, a background's position, a caption, soft hyphens
        Browser.open("file://i25/loose.html");
        assertEquals("Loose", Browser.browser().title);
        assertTrue(Browser.text(), Browser.text().startsWith("One\nTwo\nMid\nLeft\nCentre\nTiled\nCell\nSoft\u00adly\nSoftly\n"));
        // the centred div with a span in it leaves the next paragraph at the left; the next centred div, its stray </p>
        // passed over, is centred
        assertEquals(0, shown(Browser.page().getCursor(), "Left").getBounds().x);
        assertTrue(shown(Browser.page().getCursor(), "Centre").getBounds().x > 0);

        int[] px = Browser.pixels();
        // the caption is drawn in the room left for it above the cells
        BaseComponent cell = shown(Browser.page().getCursor(), "Cell").parent;
        // The rows from the top of the cell's parent down to the cell's own top are the room above
        // the cells; some of them must be inked.
        assertTrue(inked(px, screenY(cell.parent), cell.y) > 0);
        // a soft hyphen inside a line is not drawn
        BaseComponent soft = shown(Browser.page().getCursor(), "Soft\u00adly");
        BaseComponent plain = shown(Browser.page().getCursor(), "Softly");
        int w = ScreenCanvas.getInstance().getWidth();
        // For the height of the soft hyphen line, each full screen row starting at its top must
        // match the one starting at the plain line's top, so both lines are drawn alike.
        for (int i = 0; i < soft.height * w; i++) {
            assertEquals(px[screenY(plain) * w + i], px[screenY(soft) * w + i]);
        }
    }

    @Test
    public void rulesAndTablesLeaveThePageAfterThemAndCellsKeepTheirRowsAlignment() throws Exception {
        Browser.serve("/i25/rules.html", "<html><head><title>Rules</title></head><body><p>Above</p><hr width=\"\">"
                + "<table width=\"100%\"><tr><td width=\"60%\">Supercalifragilisticexpialidocious</td>"
                + "<td width=\"60%\">Antidisestablishmentarianism</td></tr></table>"
                + "<table><tr valign=\"bottom\"><td><table><tr valign=\"top\"><td>a<br>b<br>c</td><td>d</td></tr></table>"
                + "</td></tr></table><p>Below</p></body></html>");
        Browser.open(Browser.url("/i25/rules.html"));
        // the page goes on after the rule of an empty width
        assertTrue(Browser.text(), Browser.text().endsWith("\nd\nBelow\n"));
        // the table of 100% whose cells all ask for more than the screen is laid out, its cells side by side
        BaseComponent wide = shown(Browser.page().getCursor(), "Antidisestablishmentarianism");
        assertTrue(wide.width > 0);
        // The cell holding the second long word begins right of x 0, beside the first cell rather
        // than below it.
        assertTrue(wide.parent.x > 0);
        // the inner row is aligned to the top: its short cell too, though the outer row is aligned to the bottom
        assertEquals(0, shown(Browser.page().getCursor(), "d").y);
    }
}
