package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 18: a resource handed to the phone (platformRequest) through the proxy's download address;
 * job 20: video objects, as far as MicroEmulator's media API (javax.microedition.media) goes.
 */
public class MediaTest {

    /**
     * The proxy's download address must serve these exact bytes back (checked with
     * assertArrayEquals below).
     */
    private static final byte[] SONG = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 1, 0, 96};
    // what MicroEmulator's headless device did with platformRequest: it reports the URL as a message
    private static final Vector handed = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
        // Added once for the whole class and never removed, so handed keeps every reported URL of
        // every test, in the order they came.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                int at = text == null ? -1 : text.indexOf("following URL: ");
                if (at >= 0) {
                    // The URL is whatever follows the 15 characters of "following URL: "; messages
                    // without that text, or with no text at all, are passed over.
                    handed.addElement(text.substring(at + 15));
                }
            }
        });
        Browser.serve("/media/song.mid", SONG);
        Browser.serve("/media/get.html", ImagesTest.page("Downloads", "<p>Ring tones</p><a href=\"song.mid\" download>The song</a>"));
        Browser.serve("/media/video.html", ImagesTest.page("Video",
                "<object data=\"clip.3gp\" type=\"video/3gpp\">No video here</object>"
                + "<object data=\"clip.3gp\" type=\"video/nov-preview\"></object>"));
    }

    @After
    public void back() {
        Browser.reset();
    }

    @Test
    public void downloadLinkGoesToThePhoneThroughTheProxy() throws Exception {
        Browser.open(Browser.url("/media/get.html"));
        Component page = Browser.page();
        assertTrue(page.getSelected() instanceof LinkItem);
        int asked = Browser.requests.size();
        Browser.press(Browser.FIRE);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return handed.size() > 0;
            }
        });
        // the phone gets the proxy's download address of the link; the browser stays on its page
        String url = (String) handed.elementAt(0);
        assertTrue(url, url.startsWith("http://127.0.0.1:" + stubs.ProxyServer.port() + "/acadownload/"));
        assertTrue(url, url.endsWith("/127.0.0.1:" + Browser.sitePort + "/media/song.mid"));
        assertSame(page, Browser.page());
        assertSame(Browser.browser(), Browser.top());
        // No new request from the browser: the phone, not the browser, fetches the file.
        assertEquals(asked, Browser.requests.size());
        // which serves the site's file, as the phone's downloader would fetch it
        assertArrayEquals(SONG, Browser.readAll(new URL(url).openStream()));
        // The fetch of the line above, made through the proxy, is the last request the site
        // logged.
        assertEquals("GET /media/song.mid", Browser.requests.lastElement());
    }

    @Test
    public void videoObjectShowsItsBoxButNothingPlays() throws Exception {
        Browser.open(Browser.url("/media/video.html"));
        VideoItem video = null;
        Container view = Browser.page().getCursor();
        // The last VideoItem among the view's direct children is kept; with none, video stays null
        // and the reads below fail.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChild(i) instanceof VideoItem) {
                video = (VideoItem) view.getChild(i);
            }
        }
        // MicroEmulator's Manager names no protocol (getSupportedProtocols): the box says so, black, 176 x 144
        Field message = VideoItem.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("Protocol not supported", message.get(video));
        assertEquals(182, video.width);
        // At least 17,000 black pixels, about two thirds of a 176 x 144 box (25,344).
        assertTrue(ImagesTest.count(0x000000) > 170 * 100);
        // FIRE on it starts nothing (no player is made); the preview type is a "Get Video" link instead
        assertSame(video, Browser.page().getSelected());
        Component page = Browser.page();
        int asked = Browser.requests.size();
        Browser.press(Browser.FIRE);
        assertSame(page, Browser.page());
        assertEquals(asked, Browser.requests.size());
        assertEquals("Protocol not supported", message.get(video));
        // The page's whole text is that link; the first object's fallback text is not shown.
        assertEquals("Get Video\n", Browser.text());
    }
}
