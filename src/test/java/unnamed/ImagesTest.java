package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 17: the page's images (option 25: after the page, off, or one by one), an image alone at full size,
 * animated images and the page icon; job 19: the slide show of the page's images.
 */
public class ImagesTest {

    /**
     * Plain 24-bit colours. count() masks off the alpha byte of each screen pixel so it can
     * compare with these.
     */
    private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00;

    @BeforeClass
    public static void start() throws Exception {
        // Every resource is served once for the whole class, and the pages load their images from
        // these paths.
        Browser.start();
        Browser.serve("/images/red.png", png(40, 20, RED));
        Browser.serve("/images/blue.png", png(30, 30, BLUE));
        Browser.serve("/images/wide.png", png(400, 100, GREEN));
        // Two full frames, red then blue, each held 20/100 s = 0.2 s, so a wait sees both within a
        // few cycles.
        Browser.serve("/images/blink.gif", gif(30, 30, new int[] {RED, BLUE}, 20));
        Browser.serve("/images/one.html", page("One", "<p>Before</p><img src=\"red.png\" alt=\"Red box\"><p>After</p>"));
        Browser.serve("/images/two.html", page("Two", "<p>Pictures</p><img src=\"red.png\"><img src=\"blue.png\">"));
        Browser.serve("/images/wide.html", page("Wide", "<img src=\"wide.png\" alt=\"Green field\"><p>Below</p>"));
        Browser.serve("/images/blink.html", page("Blink", "<img src=\"blink.gif\">"));
        Browser.serve("/images/icon.html", "<html><head><title>Icon</title><link rel=\"icon\" href=\"blue.png\"></head>"
                + "<body><p>A page with an icon</p></body></html>");
        // Four areas over the 400 x 100 image: the left half (0..200), one with no coords, a
        // polygon with five values, and the right half with an empty shape.
        Browser.serve("/i24/map.html", page("Map", "<p>Top</p><img src=\"/images/wide.png\" usemap=\"#m\"><map name=\"m\">"
                + "<area shape=\"rect\" coords=\"0,0,200,100\" href=\"a.html\"><area href=\"b.html\">"
                + "<area shape=\"poly\" coords=\"0,0,400,0,400\" href=\"c.html\">"
                + "<area shape=\"\" coords=\"200,0,400,100\" href=\"d.html\"></map><p><a href=\"e.html\">Bottom</a></p>"));
        // The first area covers all 40 x 20 of red.png, the second only its left 20 x 20.
        Browser.serve("/i24/whole.html", page("Whole", "<img src=\"/images/red.png\" usemap=\"#w\"><map name=\"w\">"
                + "<area coords=\"0,0,40,20\" href=\"/images/one.html\"><area coords=\"0,0,20,20\" href=\"/images/two.html\"></map>"));
        Browser.serve("/i24/fog.html", page("Fog", "<p>Top</p><p><a href=\"e.html\">Go<img src=\"/images/blue.png\"></a></p>"));
        // 300 x 5800 = 1,740,000 pixels, at two bytes a pixel about 3.5 MB, well over the 800 KB
        // the test below names.
        Browser.serve("/i24/tall.png", png(300, 5800, GREEN));
        Browser.serve("/i24/blink.html", page("Blink", "<p>Top</p><img src=\"/images/blink.gif\"><br><img src=\"tall.png\">"));
    }

    @After
    public void defaults() {
        // Images back after the page and desktop view off, so each test starts from the same
        // options whatever the last one set.
        Options.setValue(25, "2");
        Options.setValue(100, "Disabled");
        Browser.reset();
    }

    @Test
    public void imagesFollowThePageOrStayOffOrComeOneByOne() throws Exception {
        // option 25 "2" (default): the images come after the page, in the same answer
        Browser.open(Browser.url("/images/one.html"));
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // The element alone is not enough: frames stays null until the image data have
                // come.
                return image() != null && image().frames != null;
            }
        });
        // 40 x 20 = 800 red pixels: the whole image, shown at its own size.
        assertEquals(40 * 20, count(RED));

        // "0": no images, their alt text instead
        Options.setValue(25, "0");
        Browser.open(Browser.url("/images/one.html"));
        assertEquals("Before\nRed box\nAfter\n", Browser.text());
        assertNull(image());
        // Nothing red anywhere on the screen, so no part of the image is drawn.
        assertEquals(0, count(RED));
        // an image map with no area to follow gives no links, and the page goes on
        Browser.serve("/i25/map.html", page("Map", "<p>Before</p><map name=\"m\"><area shape=\"rect\" coords=\"0,0,9,9\" nohref>"
                + "</map><img src=\"/images/red.png\" usemap=\"#m\"><p>After</p>"));
        Browser.open(Browser.url("/i25/map.html"));
        assertEquals("Before\nAfter\n", Browser.text());

        // "1": the page without its images; on the focused image the right soft key (13) loads it alone
        Options.setValue(25, "1");
        Browser.open(Browser.url("/images/one.html"));
        final ImageElement image = image();
        // Under "1" the element is laid out but holds no data yet.
        assertNull(image.frames);
        assertSame(image, Browser.page().getSelected());
        softKey(13);
        // The request count before the key, so the check reads the request the key made and no
        // earlier one.
        int asked = Browser.requests.size();
        Browser.press(Browser.RIGHT_SOFT);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return image.frames != null;
            }
        });
        assertEquals("GET /images/red.png", Browser.requests.elementAt(asked));
        assertEquals(40 * 20, count(RED));
    }

    @Test
    public void viewAnImageAloneAtItsFullSize() throws Exception {
        // the proxy shrinks the 400 px image to the page (Velvavio-Image-Scale): the right soft key (12) views it
        Browser.open(Browser.url("/images/wide.html"));
        ImageElement shrunk = image();
        // Under half of its 400 px width.
        assertTrue(shrunk.width < 200);
        // Still more than 3000 green pixels, so the shrunk image is shown and not left out.
        assertTrue(count(GREEN) > 100 * 30);
        assertSame(shrunk, Browser.page().getSelected());
        softKey(12);
        // Kept to tell the new page from this one, and to check that Back returns to this very
        // object.
        final Component before = Browser.page();
        Browser.press(Browser.RIGHT_SOFT);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return Browser.page() != before && image() != null && image().frames != null;
            }
        });
        // a page of its own (request kind 23, full size), titled with the image's alt text; Back returns
        assertEquals("Green field", Browser.browser().title);
        assertEquals(400, image().width);
        assertEquals(100, image().height);
        assertTrue(count(GREEN) > 150 * 100);
        softKey(7);
        Browser.press(Browser.RIGHT_SOFT);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return Browser.page() == before;
            }
        });
        assertEquals("Wide", Browser.browser().title);
        // The same element object, not a reloaded one.
        assertSame(shrunk, image());
    }

    @Test
    public void animatedGifPlaysFrameByFrame() throws Exception {
        // the proxy sends the GIF's frames as MNG; the page's animation thread shows them in turn
        Browser.open(Browser.url("/images/blink.html"));
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // 30 x 30 = 900, the whole frame red. The three waits (red, then blue with no red,
                // then red) show that it cycles and does not stop on the second frame.
                return count(RED) == 900;
            }
        });
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return count(BLUE) == 900 && count(RED) == 0;
            }
        });
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return count(RED) == 900;
            }
        });
    }

    @Test
    public void pageIconShowsInTheTitleBarAndGoesToHistory() throws Exception {
        // image 0 of the answer is the page icon: the title bar shows it, the history keeps it
        Browser.open(Browser.url("/images/icon.html"));
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // Loading must be over too, so the counts below don't race the rest of the load.
                return Browser.browser().icon != null && !BrowserCanvas.getInstance().isBusy();
            }
        });
        // The 30 px blue.png is scaled to 16 px for the title bar.
        assertEquals(16, Browser.browser().icon.getWidth());
        // 16 x 16 = 256, so the icon is the only blue on the screen. The page body has no image.
        assertEquals(16 * 16, count(BLUE));
        final AddressBook history = BrowserCanvas.getInstance().getHistoryStore();
        // The history entry may be written after the page shows, so it is waited for.
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return "Icon".equals(history.getName(0));
            }
        });
        // The images array runs parallel to the names, so index 0 is the entry just checked.
        assertNotNull(history.getImages()[0]);
    }

    @Test
    public void slideShowOfThePageImages() throws Exception {
        Browser.open(Browser.url("/images/two.html"));
        // shortcut * 5 opens the slide show (screen 211) on the first image
        Browser.press('*');
        Browser.press('5');
        assertEquals(211, Browser.top().type);
        // The slide show starts on red.png at its own 40 x 20.
        assertEquals(40 * 20, count(RED));
        // Right shows the next image, the timer (option 72: 2 s) the one after it
        Browser.press(Browser.RIGHT);
        assertEquals(30 * 30, count(BLUE));
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // With two images, the one after blue is red again.
                return count(RED) == 40 * 20;
            }
        });
        // the left soft key pauses (then offers Play, 29) and resumes (Pause, 30)
        Browser.press(Browser.LEFT_SOFT);
        assertEquals(29, Browser.top().bounds[0]);
        // This is longer than the 2 s timer, so red still showing proves the pause held.
        Thread.sleep(2500);
        assertEquals(40 * 20, count(RED));
        Browser.press(Browser.LEFT_SOFT);
        assertEquals(30, Browser.top().bounds[0]);
        // the right soft key closes it; the image shown becomes the title-bar icon
        Browser.press(Browser.RIGHT_SOFT);
        assertSame(Browser.browser(), Browser.top());
        // 40 px, the width of red.png, not the 16 px of a page icon.
        assertEquals(40, Browser.browser().icon.getWidth());
    }

    @Test
    public void anImageIsDecodedFromWhereItBeginsInALargerBuffer() throws Exception {
        byte[] png = png(40, 20, RED);
        // Eight leading bytes put the PNG signature at offset 8, so the image decodes only if that
        // offset is used.
        byte[] data = new byte[png.length + 8];
        System.arraycopy(png, 0, data, 8, png.length);
        assertEquals(40, HostSuggester.decodeImageAt(data, 8, png.length, 65537).images[0].getWidth());
    }

    @Test
    public void imageMapWithAreasWithoutCoordsOrWithOddOrEmptyValues() throws Exception {
        // areas of the 400 px image, shown smaller: the left half, one without coords, a polygon with an odd
        // count of values, the right half with an empty shape (a rect)
        Browser.open(Browser.url("/i24/map.html"));
        assertEquals("Top\nBottom\n", Browser.text());
        final ImageElement map = image();
        // All four areas are kept, including the one without coords and the odd polygon.
        assertEquals(4, map.state.hrefs.size());
        // its data come, the areas are scaled with it: the pointer goes right into the right half
        String last = Browser.url("/i24/d.html");
        // At most 30 presses, so a pointer that never reaches the right half fails at the
        // assertion below instead of looping.
        for (int i = 0; i < 30 && !last.equals(map.getHref()); i++) {
            Browser.press(Browser.RIGHT);
        }
        assertEquals(last, map.getHref());
        // down on to the link, and up into the map again
        for (int i = 0; i < 8 && Browser.page().getSelected() == map; i++) {
            Browser.press(Browser.DOWN);
        }
        assertTrue(Browser.page().getSelected() instanceof LinkItem);
        Browser.press(Browser.UP);
        assertSame(map, Browser.page().getSelected());
    }

    @Test
    public void imageMapAreaOverTheWholeImageGoesLast() throws Exception {
        // so the pointer finds the smaller area over it first, and FIRE follows that one
        Browser.open(Browser.url("/i24/whole.html"));
        // The whole-image area goes last, so the pointer starts on the smaller area's link.
        assertEquals(Browser.url("/images/two.html"), image().getHref());
        Browser.press(Browser.FIRE);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // The title must change and loading must end before the title is checked.
                return !"Whole".equals(Browser.browser().title) && !BrowserCanvas.getInstance().isBusy();
            }
        });
        assertEquals("Two", Browser.browser().title);
    }

    @Test
    public void imageOfADesktopViewLinkStaysClearOfItsFog() throws Exception {
        // the link's text and image make rects that overlap once widened, so their merge puts the image first
        Options.setValue(100, "Enabled");
        Browser.open(Browser.url("/i24/fog.html"));
        ActiveScreen page = (ActiveScreen) Browser.page();
        assertEquals(30 * 30, count(BLUE));
        Browser.press(Browser.RIGHT);
        // Down until the page state has a link index, that is, until the pointer is on a link. At
        // most 20 presses.
        for (int i = 0; i < 20 && page.pageState.index < 0; i++) {
            Browser.press(Browser.DOWN);
        }
        // the pointer is on the link: its text is fogged, its image not (the fog may spill a tile's width here)
        assertTrue(count(0xC8EDC1) > 0);
        // At least 810 of the 900 blue pixels. Up to a tenth may be lost to the fog spilling over.
        assertTrue(count(BLUE) > 30 * 30 * 9 / 10);
    }

    @Test
    public void animatedAndOversizedImagesOfADesktopViewPageAndItsOverview() throws Exception {
        // images 1, animated, and 2, too big to decode (over 800 KB) here and even in the overview
        Options.setValue(100, "Enabled");
        Browser.open(Browser.url("/i24/blink.html"));
        final ActiveScreen page = (ActiveScreen) Browser.page();
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // Whichever frame happens to be shown.
                return count(RED) == 900 || count(BLUE) == 900;
            }
        });
        // the decoded bytes counted are those of the frame shown, two a pixel
        assertEquals(30 * 30 * 2, field(page.images, "totalBytes"));
        // zoomed out, the overview has the half-size image the proxy sent for the first, not a frame of the
        // page's; the second's overview data, refused, goes (so it is not decoded again at each paint)
        Browser.press(Browser.RIGHT_SOFT);
        // Layer type 2 after the right soft key is the zoomed-out overview.
        assertEquals(2, page.getLayerType());
        // A paint of the overview, which fills the fields read below.
        Browser.pixels();
        javax.microedition.lcdui.Image[][] overview = (javax.microedition.lcdui.Image[][]) field(page.images, "altImages");
        // 15 px, half the GIF's 30 px.
        assertEquals(15, overview[1][0].getWidth());
        // Slot 2, the tall image, has its overview data dropped.
        assertNull(((byte[][]) field(page.images, "altData"))[2]);
        // zoomed in again, it plays on
        Browser.press(Browser.FIRE);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return count(RED) == 900;
            }
        });
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return count(BLUE) == 900;
            }
        });
    }

    @Test
    public void slideShowWhileAPageComesInDesktopView() throws Exception {
        // a site that answers after 1.5 s: its page comes while the slide show is open
        HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        late.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    // An interrupt only makes the answer go sooner.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                byte[] body = page("Late", "<p>Late</p>").getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        late.start();
        try {
            Browser.open(Browser.url("/images/two.html"));
            final Component before = Browser.page();
            // Set after two.html is open, so only the late page comes in desktop view.
            Options.setValue(100, "Enabled");
            // Loaded without waiting for it, so the slide show opens while the answer is on its
            // way.
            BrowserCanvas.getInstance().loadUrlWithFlags("http://127.0.0.1:" + late.getAddress().getPort() + "/late.html", 0);
            Browser.press('*');
            Browser.press('5');
            assertEquals(211, Browser.top().type);
            Browser.waitFor(new Browser.Condition() {
                public boolean holds() {
                    return Browser.page() != before && !BrowserCanvas.getInstance().isBusy();
                }
            });
            // a desktop-view page has no images for it: its bar still shows, ruled across the screen
            assertEquals(211, Browser.top().type);
            int width = ScreenCanvas.getInstance().getWidth(), rows = 0;
            int[] px = Browser.pixels();
            // One step per screen row. A row counts when its whole width is black in the low 24
            // bits.
            for (int i = 0; i < px.length; i += width) {
                int n = 0;
                while (n < width && (px[i + n] & 0xFFFFFF) == 0) {
                    n++;
                }
                rows += n == width ? 1 : 0;
            }
            assertTrue(rows > 0);
        } finally {
            // Stopped even when an assertion fails, so the port and its thread are freed.
            late.stop(0);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only the object's own class, not the fields it inherits.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // Waits for the right soft key of the browser to be this group
    private static void softKey(final int group) throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return Browser.browser().bounds[1] == group;
            }
        });
    }

    // The first image of the page model, or null
    static ImageElement image() {
        // Depth first from the page's cursor, so the first image in document order.
        return Browser.page() == null ? null : find(Browser.page().getCursor());
    }

    private static ImageElement find(BaseComponent c) {
        if (c instanceof ImageElement) {
            return (ImageElement) c;
        }
        // A container may have a null children array, and then it holds no image.
        if (c instanceof Container && ((Container) c).children != null) {
            for (int i = 0; i < ((Container) c).getChildCount(); i++) {
                ImageElement found = find(((Container) c).getChild(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Pixels of the screen in exactly this colour
    static int count(int rgb) {
        int n = 0;
        int[] px = Browser.pixels();
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(filled(w, h, rgb), "png", out);
        return out.toByteArray();
    }

    // An animated GIF, one frame per colour, delay in 1/100 s
    private static byte[] gif(int w, int h, int[] colours, int delay) throws Exception {
        // The first GIF writer Image I/O has. A write sequence is what lets it hold several
        // frames.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < colours.length; i++) {
            BufferedImage img = filled(w, h, colours[i]);
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            // The GIF graphic control extension carries each frame's delay.
            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            // Frames are opaque and of one size, so each covers the last whatever the disposal.
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            control.setAttribute("delayTime", Integer.toString(delay));
            control.setAttribute("transparentColorIndex", "0");
            root.appendChild(control);
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(img, null, meta), null);
        }
        writer.endWriteSequence();
        // Closing flushes the image stream into out before its bytes are read.
        ios.close();
        return out.toByteArray();
    }

    private static BufferedImage filled(int w, int h, int rgb) {
        // TYPE_INT_RGB has no alpha, so every pixel is exactly rgb.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        return img;
    }
}
