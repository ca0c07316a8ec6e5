package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvavio.j2me.browser.nWeb;

import org.microemu.MIDletBridge;

/**
 * The browser as the tests drive it: a local web site (src/test/resources/site, plus pages a test
 * adds) and the proxy stand-in on loopback, and the test start (behind the licence check) in
 * MicroEmulator, headless. One browser serves every test class of the run.
 */
public final class Browser {

    // key codes of MicroEmulator's default device
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Every request the local site got, as "METHOD uri", in arrival order. The server thread
     * appends while tests read.
     */
    public static final Vector requests = new Vector();
    static int sitePort;
    private static final java.util.Hashtable pages = new java.util.Hashtable();
    private static boolean started;

    public interface Condition {
        boolean holds();
    }

    public static synchronized void start() throws Exception {
        // There is only one site, one proxy and one emulator per run. Later test classes get the
        // running ones.
        if (started) {
            return;
        }
        started = true;
        // Port 0 lets the system pick a free port. sitePort is only known after start, and the JAD
        // below needs it through url().
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                requests.addElement(ex.getRequestMethod() + " " + ex.getRequestURI());
                // A page a test serves wins over the resource with the same path.
                byte[] body = (byte[]) pages.get(path);
                InputStream in = body != null ? null : Browser.class.getResourceAsStream("/site" + path);
                if (in != null) {
                    body = readAll(in);
                }
                // The type is chosen by extension only. Anything other than .png and .gif goes out
                // as UTF-8 HTML.
                String type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif"
                        : "text/html; charset=utf-8";
                ex.getResponseHeaders().set("Content-Type", type);
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = ex.getResponseBody();
                if (body != null) {
                    out.write(body);
                }
                out.close();
            }
        });
        site.start();
        sitePort = site.getAddress().getPort();
        stubs.ProxyServer.start(0);
        int proxyPort = stubs.ProxyServer.port();

        File jad = File.createTempFile("nweb", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: nWeb\nMIDlet-Vendor: Velvavio\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: nWeb Mobile Browser, /icon.png, com.velvavio.j2me.browser.TestStart\n"
                + "Velvavio-Configuration: Host=127.0.0.1 Port=" + proxyPort + " SecurePort=" + proxyPort
                + " Home=" + url("/home.html") + " DefViewModeIsDV=0\n"
                + "Velvavio-Start-PageUrl: file://start.html\nVelvavio-Version: 1.0.0\n"
                + "Velvavio-Tips-PageUrl: " + url("/screens/tips.html") + "\n"
                + "Velvavio-Beta-FeedbackUrl: " + url("/screens/feedback.html") + "\n"
                + "Velvavio-Beta-ReportIssueUrl: " + url("/screens/issue.html") + "\n");
        w.close();
        // This must be registered before Main.main, so the MIDlet's http connections are
        // DeviceHttp from its first request.
        org.microemu.microedition.ImplFactory.registerGCF("http", new DeviceHttp());
        org.microemu.app.Main.main(new String[] {"--headless", "--usesystemclassloader", "--propertiesjad",
                jad.getAbsolutePath(), "com.velvavio.j2me.browser.TestStart"});
        // Startup is over once the browser screen titled nWeb has a page and is on top, within
        // waitFor's 8 seconds.
        waitFor(new Condition() {
            public boolean holds() {
                return page() != null && "nWeb".equals(browser().title) && top() == browser();
            }
        });
    }

    /**
     * HTTP as a device has it: the body of an answer with an error status is read like any other
     * (MicroEmulator's own connection throws there, before the browser reads the status).
     */
    static class DeviceHttp extends org.microemu.microedition.io.ConnectorAdapter {
        public javax.microedition.io.Connection open(String name, int mode, boolean timeouts) throws IOException {
            return new org.microemu.cldc.http.Connection() {
                public InputStream openInputStream() throws IOException {
                    try {
                        return super.openInputStream();
                    } catch (IOException e) {
                        InputStream body = ((java.net.HttpURLConnection) cn).getErrorStream();
                        // The original exception is thrown only when the error answer has no body.
                        if (body == null) {
                            throw e;
                        }
                        return body;
                    }
                }
            }.openConnection(name, mode, timeouts);
        }
    }

    /** A page of the local site, by path. */
    public static String url(String path) {
        return "http://127.0.0.1:" + sitePort + path;
    }

    /** Serves html at path on the local site (for the pages a test makes itself). */
    public static void serve(String path, String html) throws IOException {
        pages.put(path, html.getBytes("UTF-8"));
    }

    /** Serves body at path on the local site (images a test makes itself). */
    public static void serve(String path, byte[] body) {
        pages.put(path, body);
    }

    public static TitleBar browser() {
        return (TitleBar) BrowserCanvas.getInstance();
    }

    /** The document on the browser screen. */
    public static Component page() {
        return nWeb.browser == null ? null : browser().page;
    }

    /** The screen on top of the canvas's stack (the browser, a menu, a dialog...). */
    public static Element top() {
        return ScreenCanvas.getInstance().getCurrentPage();
    }

    /** Back to the browser screen with nothing above it, as a test begins. */
    public static void reset() {
        // Pops screens until the browser is on top or the stack is empty.
        while (top() != null && top() != browser()) {
            ScreenCanvas.getInstance().removePage(top(), true);
        }
    }

    /** Presses and releases a key as the device would, on the emulator's display. */
    public static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess(nWeb.instance).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(nWeb.instance).getDisplayAccess().keyReleased(keyCode);
        // Gives the MIDlet 150 ms to act on the key before the test goes on.
        Thread.sleep(150);
    }

    /** Types text at the caret of the focused text field of a native form, through the device's input method. */
    public static void type(String text) throws InterruptedException {
        ((org.microemu.device.j2se.J2SEInputMethod) org.microemu.device.DeviceFactory.getDevice().getInputMethod())
                .clipboardPaste(text);
        Thread.sleep(150);
    }

    /** Gives a command of the phone's current native screen (Form, TextBox, Alert), as its soft key would. */
    public static void command(javax.microedition.lcdui.Command c) throws InterruptedException {
        MIDletBridge.getMIDletAccess(nWeb.instance).getDisplayAccess().commandAction(c, nWeb.display.getCurrent());
        Thread.sleep(150);
    }

    /** Opens the left soft key's menu and moves down to the item of action code (CommandText), then presses FIRE. */
    public static void choose(int code) throws Exception {
        press(LEFT_SOFT);
        // selectedIndex is private, so it is read by reflection.
        java.lang.reflect.Field selected = PopupMenu.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        // Each step presses DOWN first and then checks the selection, for at most 13 steps. A
        // negative index means nothing is selected yet.
        for (int i = 0; i <= 12; i++) {
            press(DOWN);
            PopupMenu menu = (PopupMenu) top();
            int index = selected.getInt(menu);
            if (index >= 0 && CommandText.getAction(CommandText.getItem(menu.groupId, index)) == code) {
                press(FIRE);
                return;
            }
        }
        throw new AssertionError("the menu offers no enabled item " + code);
    }

    /** Loads a URL the way the address bar does, and waits until its page is shown. */
    public static void open(final String url) throws InterruptedException {
        final Component before = page();
        BrowserCanvas.getInstance().loadUrlWithFlags(url, 0);
        waitFor(new Condition() {
            public boolean holds() {
                // It waits for a new page object, so a load that leaves the old page in place
                // times out instead of passing.
                return page() != before && page() != null && !BrowserCanvas.getInstance().isBusy();
            }
        });
    }

    /** The texts of the page model that are not hidden, in document order, one line each. */
    public static String text() {
        StringBuffer sb = new StringBuffer();
        Component p = page();
        if (p != null && p.getCursor() != null) {
            collect(p.getCursor(), sb);
        }
        return sb.toString();
    }

    static void collect(BaseComponent c, StringBuffer sb) {
        // A component that is not enabled is skipped with everything under it.
        if (!c.isSelfEnabled()) {
            return;
        }
        // A container with no children list is read as a leaf, by its own text.
        if (c instanceof Container && ((Container) c).children != null) {
            Container k = (Container) c;
            for (int i = 0; i < k.getChildCount(); i++) {
                collect(k.getChild(i), sb);
            }
        } else {
            // For a TextItem the plain text is read rather than getText.
            String t = c instanceof TextItem ? ((TextItem) c).getPlainText() : c.getText();
            if (t != null && t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
    }

    /** The canvas as the user sees it, as RGB pixels. */
    public static int[] pixels() {
        ScreenCanvas c = ScreenCanvas.getInstance();
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        Graphics g = img.getGraphics();
        // Painting happens under displayLock, so the capture does not interleave with the canvas's
        // own painting.
        synchronized (c.displayLock) {
            c.paint(g);
        }
        int[] px = new int[c.getWidth() * c.getHeight()];
        img.getRGB(px, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        return px;
    }

    /** Waits until the screen of that id is on top. */
    public static void waitForScreen(final int type) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return top().type == type;
            }
        });
    }

    public static void waitFor(Condition c) throws InterruptedException {
        // Polls every 50 ms for up to 8 seconds. A timeout reports the top screen's type and the
        // page text.
        long end = System.currentTimeMillis() + 8000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + top().type + ", page text:\n" + text());
            }
            Thread.sleep(50);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Stops at end of stream (-1), and also at a read of 0.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
