package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the proxy jobs rest on: redirects, cache expiry, cookie expiry, gzip and the size of a
 * page. The sites are ServerTest's.
 */
public class ServerRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // ServerTest.start returns early once its port is set, so the sites are made only once per
        // JVM.
        ServerTest.start();
    }

    @Before
    public void clean() {
        Browser.reset();
        ServerTest.hits.removeAllElements();
    }

    static String page(String path, String title, String body, String... headers) {
        // Registers a status-200 page whose title and body sit in a minimal HTML frame, and
        // returns its full loopback URL.
        return ServerTest.page(path, 200, "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>",
                headers);
    }

    @Test
    public void aRedirectEndsOnTheTargetPageAndItsAddress() throws Exception {
        String target = page("/rules/new.html", "New place", "<p>Moved here</p><a href=\"next.html\">Next</a>");
        page("/rules/next.html", "Next", "<p>Next page</p>");
        // The old page is only a 302 whose Location is a path, so the address after the redirect
        // must be resolved against the site.
        Browser.open(ServerTest.page("/rules/old.html", 302, "", "Location", "/rules/new.html"));
        assertTrue(Browser.text(), Browser.text().indexOf("Moved here") >= 0);
        assertEquals(target, BrowserCanvas.getInstance().getCurrentPageUrl());
        // relative links go from the page's new address
        Browser.press(Browser.FIRE);
        ServerTest.waitText("Next page");
        // Exactly one hit on /rules/next.html shows the relative link "next.html" was resolved
        // from /rules/new.html, not from the old address.
        assertEquals(1, ServerTest.hits("GET /rules/next.html"));
    }

    @Test
    public void aKeptPageIsShownWhileFreshReloadedOnRequestAndAskedForWithItsEtagOnceExpired() throws Exception {
        final String url = page("/rules/kept.html", "Kept", "<p>Kept text</p>", "Cache-Control", "max-age=1");
        String images = Options.getValue(25);
        // The old value is restored in the finally block, so later tests see the setting
        // unchanged.
        Options.setValue(25, "2");   // pages are kept only then (Velvavio-Passthrough: savedpage)
        try {
            kept(url);
        } finally {
            Options.setValue(25, images);
        }
    }

    private static void kept(final String url) throws Exception {
        Browser.open(url);
        Browser.open(page("/rules/other.html", "Other", "<p>Other</p>"));
        Browser.open(url);
        assertTrue(Browser.text().indexOf("Kept text") >= 0);
        // One hit after two opens: the second open came from the cache.
        assertEquals(1, ServerTest.hits("GET /rules/kept.html"));

        // reload (menu action 56) goes past the cache
        Browser.choose(56);
        // Waiting until loading is done as well keeps the reload from overlapping the expiry check
        // below.
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return ServerTest.hits("GET /rules/kept.html") == 2 && !BrowserCanvas.getInstance().isBusy();
            }
        });

        // expired: asked again with if-none-match; unchanged, the proxy answers 304 and the kept copy is shown
        Thread.sleep(1100);
        // 1100 ms is past max-age=1, that is 1000 ms.
        assertTrue(CacheStore.getInstance().isExpired(url));
        Browser.open(page("/rules/other.html", "Other", "<p>Other</p>"));
        Browser.open(url);
        assertTrue(Browser.text().indexOf("Kept text") >= 0);
        // Three hits: the first fetch, the reload, and the conditional request after expiry.
        assertEquals(3, ServerTest.hits("GET /rules/kept.html"));
        // The proxy's 304 renews the kept copy's expiry.
        assertFalse(CacheStore.getInstance().isExpired(url));
    }

    @Test
    public void cookiesEndWithTheirMaxAge() throws Exception {
        String echo = page("/rules/echo.html", "Echo", "<p>Sent: {cookie}</p>");
        Browser.open(page("/rules/set.html", "Set", "<p>Set</p>", "Set-Cookie", "brief=1; Max-Age=1",
                "Set-Cookie", "lasting=2; Max-Age=3600", "Set-Cookie", "dropped=3; Max-Age=3600"));
        Browser.open(page("/rules/drop.html", "Drop", "<p>Drop</p>", "Set-Cookie", "dropped=; Max-Age=0"));
        Browser.open(echo);
        // The brief cookie is still inside its one second here.
        assertTrue(Browser.text(), Browser.text().indexOf("brief=1") >= 0);
        assertTrue(Browser.text(), Browser.text().indexOf("dropped") < 0);
        // 1100 ms outlasts Max-Age=1, so only lasting is sent next.
        Thread.sleep(1100);
        Browser.open(page("/rules/other.html", "Other", "<p>Other</p>"));
        Browser.open(echo);
        assertTrue(Browser.text(), Browser.text().indexOf("lasting=2") >= 0);
        assertTrue(Browser.text(), Browser.text().indexOf("brief") < 0);
        // Max-Age=0 ends lasting, so the cookie does not stay set once this test ends.
        Browser.open(page("/rules/drop.html", "Drop", "<p>Drop</p>", "Set-Cookie", "lasting=; Max-Age=0"));
    }

    @Test
    public void gzipPagesAreInflatedWholeAndAPageOverTheReadersLimitIsCut() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= 1500; i++) {
            // For i = 1, 7919 % 1000 = 919; for i = 1500, 11878500 % 1000 = 500, so both ends of
            // the page are checked.
            sb.append("<p>Line ").append(i).append(" of ").append(i * 7919 % 1000).append("</p>");
        }
        Browser.open(page("/rules/long.html", "Long", sb.toString()));
        String text = Browser.text();
        assertTrue(text.indexOf("Line 1 of 919") >= 0);
        assertTrue(text.indexOf("Line 1500 of 500") >= 0);

        // HtmlCharReader stops after 262144 characters: the page shows its beginning
        sb.setLength(0);
        for (int i = 1; i <= 60; i++) {
            sb.append("<p>Part ").append(i).append(' ');
            for (int k = 0; k < 1000; k++) {
                sb.append("word ");
            }
            sb.append("</p>");
        }
        Browser.open(page("/rules/huge.html", "Huge", sb.toString()));
        text = Browser.text();
        assertTrue(text.indexOf("Part 1 ") >= 0);
        // Each part is about 5000 characters, so 60 parts come to about 300000, past the 262144
        // limit.
        assertTrue(text.indexOf("Part 60 ") < 0);
        // A further page still loads after a cut page.
        Browser.open(page("/rules/after.html", "After", "<p>Still working</p>"));
        assertTrue(Browser.text().indexOf("Still working") >= 0);
    }
}
