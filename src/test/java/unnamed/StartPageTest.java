package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start page (file://start.html): its bookmarks panel is filled as it opens, and Down reaches every link. */
public class StartPageTest {

    /**
     * The path is only bookmarked, never registered with ServerTest; the tests read its link and
     * never open it.
     */
    private static final String KEPT = "/startpage/kept.html";

    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
    }

    @Before
    public void bookmark() {
        // Each test starts with this bookmark, so "Kept page" sits between "History" and "Add
        // bookmark". back() removes it again.
        BrowserCanvas.getInstance().getFavoritesStore().putEntry("Kept page", Browser.url(KEPT), true, null, -1, false);
    }

    @After
    public void back() {
        Browser.reset();
        AddressBook favorites = BrowserCanvas.getInstance().getFavoritesStore();
        // Looked up by its address, so the store is left as it was before the test.
        favorites.removeEntry(favorites.indexOf(3, Browser.url(KEPT)));
    }

    private static String focused() {
        BaseComponent c = Browser.page().getSelected();
        // null when the focus is not on a link; seen then records "null".
        return c instanceof LinkItem ? ((LinkItem) c).getPlainText() : null;
    }

    // the link of the page model with that text
    private static LinkItem link(BaseComponent c, String text) {
        // Depth first: the first match among the children wins, and the node itself is checked
        // last.
        if (c instanceof Container && ((Container) c).children != null) {
            for (int i = 0; i < ((Container) c).getChildCount(); i++) {
                LinkItem l = link(((Container) c).getChild(i), text);
                if (l != null) {
                    return l;
                }
            }
        }
        return c instanceof LinkItem && text.equals(((LinkItem) c).getPlainText()) ? (LinkItem) c : null;
    }

    // Job 7 on the start page: Down goes through the bookmarks panel and past "Traffic data" to "About",
    // scrolling the page; FIRE on it opens the About screen
    @Test
    public void downReachesTheLastLinkAndOpensIt() throws Exception {
        Browser.open("file://start.html");
        StringBuffer seen = new StringBuffer();
        // At most 20 presses, so a focus that never reaches "About" ends the loop and the
        // assertions show the path it took.
        for (int i = 0; i < 20 && !"About".equals(focused()); i++) {
            seen.append(focused()).append('\n');
            Browser.press(Browser.DOWN);
        }
        assertTrue(seen.toString(), seen.toString().indexOf("History\nKept page\nAdd bookmark\n") >= 0);
        assertTrue(seen.toString(), seen.toString().indexOf("Traffic data\nClear typed addresses\n") >= 0);
        assertEquals("About", focused());
        // "About" lies below the first screen, so reaching it must have scrolled the page.
        assertTrue(Browser.page().getScrollY() > 0);
        Browser.press(Browser.FIRE);
        assertEquals(234, Browser.top().type);
    }

    // Job 24 on the start page: the bookmarks panel shown first lists the bookmarks as soon as the page
    // opens, laid out between the tab links and "Add bookmark"
    @Test
    public void theBookmarksPanelListsTheBookmarksAsThePageOpens() throws Exception {
        Browser.open("file://start.html");
        assertTrue(Browser.text(), Browser.text().indexOf("History\nKept page\nAdd bookmark\n") >= 0);
        PageView view = Browser.page().getCursor();
        // offsetY(0) gives each link's vertical place, so these comparisons check the bookmark is
        // laid out between the two links.
        int kept = link(view, "Kept page").offsetY(0);
        assertTrue(kept > link(view, "History").offsetY(0));
        assertTrue(kept < link(view, "Add bookmark").offsetY(0));
    }
}
