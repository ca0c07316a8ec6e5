package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velvavio.j2me.browser.nWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 22, 23, 36, 37, 38 and 40: what the proxy (the stand-in) asks of the browser and keeps for it:
 * dialogs of the page's scripts, the secure re-post, the device id, the page cache, cookies, settings
 * over the air, and the error screens. The sites are this class's own (plain and https) on loopback.
 */
public class ServerTest {

    /**
     * Maps a path to {Integer status, String[] header name and value pairs, String body}. page()
     * fills it and the handler reads it; a path with no entry gets a 404.
     */
    private static final Hashtable answers = new Hashtable();
    /** What the sites received: "METHOD path", and " body" for a body. */
    static final Vector hits = new Vector();
    /**
     * port stays 0 until the sites are made; start() uses that to make them only once.
     */
    private static int port;
    private static int securePort;

    @BeforeClass
    public static void start() throws Exception {
        // Runs on every call, before the check, so each test class gets Browser.start even when
        // the sites already exist.
        Browser.start();
        if (port != 0) {
            return;
        }
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                // The body is read before answering, so a POST's form data goes into hits after a
                // space ("POST /path size=l").
                byte[] in = Browser.readAll(ex.getRequestBody());
                hits.addElement(ex.getRequestMethod() + " " + path + (in.length > 0 ? " " + new String(in, "UTF-8") : ""));
                Object[] a = (Object[]) answers.get(path);
                if (a == null) {
                    a = new Object[] {new Integer(404), new String[0], "<html><body><p>Not here</p></body></html>"};
                }
                String[] headers = (String[]) a[1];
                // Any path under /server/private without these credentials gets 401 and a realm,
                // whatever page() registered for it. A login test therefore sees two GETs, the
                // refused one and the one with credentials.
                if (path.startsWith("/server/private") && !"Basic YW5uOnNlY3JldA==".equals(
                        ex.getRequestHeaders().getFirst("Authorization"))) {   // ann:secret
                    a = new Object[] {new Integer(401), new String[] {"WWW-Authenticate", "Basic realm=\"club\""}, ""};
                    headers = (String[]) a[1];
                }
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                for (int i = 0; i < headers.length; i += 2) {
                    ex.getResponseHeaders().add(headers[i], headers[i + 1]);
                }
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                String text = (String) a[2];
                // "{cookie}" is 8 characters long. With no Cookie header, the string concatenation
                // writes "null".
                int at = text.indexOf("{cookie}");
                if (at >= 0) {
                    text = text.substring(0, at) + cookie + text.substring(at + 8);
                }
                byte[] body = text.getBytes("UTF-8");
                // A length of 0 makes HttpServer send a chunked answer with no data. The empty 302
                // and 401 answers end that way.
                ex.sendResponseHeaders(((Integer) a[0]).intValue(), body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        };
        // Port 0 lets the system pick a free port, bound to loopback only.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", handler);
        site.start();
        port = site.getAddress().getPort();

        // the https site: a key made for 127.0.0.1, which the proxy stand-in (in this JVM) trusts
        File keys = File.createTempFile("server", ".p12");
        // createTempFile leaves an empty file. keytool would try to read it as a keystore, so it
        // is removed and keytool creates it.
        keys.delete();
        keys.deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "site",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-keypass", "secret").redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so keytool cannot block on a full pipe;
        // its errors are merged into it.
        Browser.readAll(p.getInputStream());
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store is the same keystore, so the site's own self-signed key is what
        // connections made with this context trust.
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Applies to every HttpsURLConnection made in this JVM from here on, which is how the
        // proxy in this JVM reaches the https site.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer secureSite = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureSite.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The same handler serves both sites, so page() answers and hits cover http and https
        // alike.
        secureSite.createContext("/", handler);
        secureSite.start();
        securePort = secureSite.getAddress().getPort();
    }

    @Before
    public void clean() {
        Browser.reset();
        hits.removeAllElements();
    }

    @After
    public void back() throws Exception {
        // Closes any form (OK) or alert (dismiss) a test left open, so the next test's dialog()
        // does not find it. The sleep gives the display time to change.
        while (current() instanceof Form || current() instanceof Alert) {
            command(current() instanceof Form ? CommandSet.okCommand : Alert.DISMISS_COMMAND);
            Thread.sleep(100);
        }
        Browser.reset();
    }

    /** Serves a page on this class's sites: status, header names and values; {cookie} stands for the Cookie the site got. */
    static String page(String path, int status, String body, String... headers) {
        // Registering a path again replaces its answer. Tests use this to change a page between
        // loads.
        answers.put(path, new Object[] {new Integer(status), headers, body});
        return "http://127.0.0.1:" + port + path;
    }

    static String secure(String path) {
        return "https://127.0.0.1:" + securePort + path;
    }

    /**
     * Counts by prefix: "GET /a.html" matches a request with or without a body, and "POST /p
     * size=l" matches only that body.
     */
    static int hits(String request) {
        int n = 0;
        for (int i = 0; i < hits.size(); i++) {
            if (((String) hits.elementAt(i)).startsWith(request)) {
                n++;
            }
        }
        return n;
    }

    /** The screen the device shows: the canvas, or a form or alert of the browser's. */
    static Displayable current() {
        return MIDletBridge.getMIDletAccess(nWeb.instance).getDisplayAccess().getCurrent();
    }

    /** Chooses a command of the screen shown, as the device does for the user. */
    static void command(Command c) {
        MIDletBridge.getMIDletAccess(nWeb.instance).getDisplayAccess().commandAction(c, current());
    }

    /** Waits for one of the browser's dialogs (InputDialog) and returns its text. */
    static String dialog() throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return current() instanceof Form;
            }
        });
        // Item 0 of a dialog form is its message; the text fields follow from item 1.
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    /** Waits for the dialog after the one with this text and returns its text. */
    static String nextDialog(final String before) throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // Right after a command the previous form may still be current. Waiting for a
                // different text keeps its message from being returned again.
                return current() instanceof Form && !before.equals(((StringItem) ((Form) current()).get(0)).getText());
            }
        });
        return dialog();
    }

    /** Waits until the browser shows a page with this text and is done loading. */
    static void waitText(final String text) throws InterruptedException {
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // top() must be the browser itself, so a page with this text under a dialog or
                // other screen does not count.
                return Browser.text().indexOf(text) >= 0 && !BrowserCanvas.getInstance().isBusy()
                        && Browser.top() == Browser.browser();
            }
        });
    }

    @Test
    public void scriptDialogsAskTheUserAndTheAnswersReachThePage() throws Exception {
        String url = page("/server/dialogs.html", 200, "<html><head><title>Dialogs</title></head><body><script>"
                + "alert('Saved'); var ok = confirm('Delete it?'); var name = prompt('Your name?', '');"
                + "document.write('<p>confirm ' + ok + ', name ' + name + '</p>');</script></body></html>");
        BrowserCanvas.getInstance().loadUrlWithFlags(url, 0);
        assertEquals("Saved", dialog());
        command(CommandSet.okCommand);
        assertEquals("Delete it?", nextDialog("Saved"));
        // Cancel makes confirm return false, which the page writes as "confirm false".
        command(CommandSet.cancelCommand);
        assertEquals("Your name?", nextDialog("Delete it?"));
        ((TextField) ((Form) current()).get(1)).setString("Ann");
        command(CommandSet.okCommand);
        waitText("confirm false, name Ann");
        assertEquals("Dialogs", Browser.browser().title);
    }

    @Test
    public void aPageThatAsksForALoginIsShownOnceTheUserGivesIt() throws Exception {
        String url = page("/server/private.html", 200, "<html><head><title>Club</title></head><body><p>Members only</p></body></html>");
        BrowserCanvas.getInstance().loadUrlWithFlags(url, 0);
        assertEquals(Strings.get(139), dialog());
        ((TextField) ((Form) current()).get(1)).setString("ann");
        ((TextField) ((Form) current()).get(2)).setString("secret");
        command(CommandSet.okCommand);
        waitText("Members only");
        assertEquals("Club", Browser.browser().title);
        // Two GETs: the first answered 401, the second sent with the user's name and password.
        assertEquals(2, hits("GET /server/private.html"));
    }

    @Test
    public void aFormForAnHttpsAddressIsSentAgainOverASecureConnection() throws Exception {
        page("/server/secure.html", 200, "<html><head><title>Secure</title></head><body><p>Safe and sound</p></body></html>");
        Browser.open(page("/server/order.html", 200, "<html><head><title>Order</title></head><body>"
                + "<form action=\"" + secure("/server/secure.html") + "\" method=\"post\">"
                + "<select name=\"size\" onchange=\"this.form.submit()\"><option value=\"s\">Small</option>"
                + "<option value=\"l\">Large</option></select></form></body></html>"));
        assertFalse(BrowserCanvas.getInstance().isSecure());
        Browser.press(Browser.FIRE);
        Browser.waitForScreen(260);
        Browser.press(Browser.DOWN);
        Browser.press(Browser.FIRE);
        // Submit goes to the proxy in the clear; it answers SecureClientConnection, and the browser
        // sends the form again as secure (Velvavio-Protocol: https), which the proxy then carries out
        waitText("Safe and sound");
        assertEquals("Secure", Browser.browser().title);
        // Its body is size=l because DOWN moved the select from Small to Large before FIRE.
        assertEquals(1, hits("POST /server/secure.html size=l"));
        assertTrue(BrowserCanvas.getInstance().isSecure());
    }

    @Test
    public void theDeviceIdTheProxyGivesIsSavedAndSentBack() throws Exception {
        String before = Options.getValue(12);
        try {
            // An empty id makes the proxy hand out a new one on the next page.
            Options.setValue(12, "");
            Browser.open(page("/server/one.html", 200, "<html><head><title>One</title></head><body><p>First</p></body></html>"));
            String id = Options.getValue(12);
            assertTrue(id, id.startsWith("stub-"));
            // the proxy knows the device by it: sent back, no new id comes
            Browser.open(page("/server/two.html", 200, "<html><head><title>Two</title></head><body><p>Second</p></body></html>"));
            assertEquals(id, Options.getValue(12));
        } finally {
            Options.setValue(12, before);
        }
    }

    @Test
    public void theStartPageIsKeptAndShownFromTheCacheAndRefreshedWhenItExpires() throws Exception {
        String start = page("/server/portal.html", 200, "<html><head><title>Portal</title></head><body><p>News of monday</p>"
                + "</body></html>", "Cache-Control", "max-age=2");
        // jad returns the earlier value, restored in finally along with options 24 and 25.
        String before = jad("Velvavio-Start-PageUrl", start);
        String screen = Options.getValue(24);
        String images = Options.getValue(25);
        try {
            Options.setValue(24, "3");
            Options.setValue(25, "2");   // pages are kept only then (Velvavio-Passthrough: savedpage)
            // first start: the start page (start-up screen 3) comes from the network and is kept
            launch("News of monday");
            assertEquals(1, hits("GET /server/portal.html"));
            assertTrue(CacheStore.getInstance().isCached(start));
            // next start: from the cache, the network is not asked
            launch("News of monday");
            assertEquals(1, hits("GET /server/portal.html"));

            // once it expired: the kept page at once, then a refresh in the background (queueUrl, flushQueue)
            page("/server/portal.html", 200, "<html><head><title>Portal</title></head><body><p>News of tuesday</p>"
                    + "</body></html>", "Cache-Control", "max-age=2");
            // 2100 ms outlasts max-age=2.
            Thread.sleep(2100);
            assertTrue(CacheStore.getInstance().isExpired(start));
            launch("News of monday");
            Browser.waitFor(new Browser.Condition() {
                public boolean holds() {
                    // The refresh is done once the second GET has come in, the entry is fresh
                    // again and the soft keys are back in mode -1.
                    return hits("GET /server/portal.html") == 2 && !CacheStore.getInstance().isExpired(start)
                            && SoftKeyLabels.getInstance().mode == -1;
                }
            });
            assertTrue(Browser.text().indexOf("News of monday") >= 0);
            // The refreshed copy now comes from the cache, so the GET count stays at 2.
            launch("News of tuesday");
            assertEquals(2, hits("GET /server/portal.html"));
        } finally {
            jad("Velvavio-Start-PageUrl", before);
            Options.setValue(24, screen);
            Options.setValue(25, images);
        }
    }

    /** Starts as the MIDlet does after its start (nWeb.dispatchLaunchMode) and waits for the page with this text. */
    static void launch(String text) throws InterruptedException {
        // Comparing with the page shown before keeps a launch from ending at once when the old
        // page already has this text.
        final Component before = Browser.page();
        nWeb.instance.dispatchLaunchMode();
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                // not isBusy: a refresh in the background leaves the page state at 6 until the next page
                return Browser.page() != before && Browser.text().indexOf(text) >= 0 && Browser.top() == Browser.browser();
            }
        });
    }

    /** Sets a property of the JAD the browser was installed with (MicroEmulator's), as getAppProperty reads it. */
    static String jad(String name, String value) throws Exception {
        // MicroEmulator's Common instance and its jad Manifest are private, hence the reflection.
        // A change applies to the running instance.
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        Manifest m = (Manifest) jad.get(common.get(null));
        String before = m.getMainAttributes().getValue(name);
        m.getMainAttributes().putValue(name, value);
        return before;
    }

    @Test
    public void cookiesGoWithThePagesAndLastingOnesOutliveARestart() throws Exception {
        String echo = page("/server/echo.html", 200, "<html><head><title>Echo</title></head><body><p>Sent: {cookie}</p></body></html>");
        Browser.open(page("/server/welcome.html", 200, "<html><head><title>Welcome</title></head><body><p>Hello</p></body></html>",
                "Set-Cookie", "visit=1", "Set-Cookie", "user=ann; Max-Age=3600"));
        Browser.open(echo);
        assertTrue(Browser.text(), Browser.text().indexOf("visit=1") >= 0 && Browser.text().indexOf("user=ann") >= 0);

        restart();
        Browser.open(echo);
        assertTrue(Browser.text(), Browser.text().indexOf("user=ann") >= 0);
        // visit=1 had no Max-Age, so it does not outlive the restart; user=ann with its hour does.
        assertTrue(Browser.text(), Browser.text().indexOf("visit=1") < 0);
        // Removes user, so it is not kept in option 51 for later tests.
        Browser.open(page("/server/bye.html", 200, "<html><head><title>Bye</title></head><body><p>Bye</p></body></html>",
                "Set-Cookie", "user=; Max-Age=0"));
    }

    /**
     * A restart as far as cookies go: the options as saved (option 51 is saved after every page) are
     * read again, and BrowserSession, made anew at start (BrowserCanvas.loadStartPage), restores the
     * cookies from option 51.
     */
    static void restart() throws Exception {
        // A new Options instance reads the saved options again.
        Constructor options = Options.class.getDeclaredConstructor();
        options.setAccessible(true);
        options.newInstance();
        Field session = BrowserSession.class.getDeclaredField("instance");
        session.setAccessible(true);
        // With the instance null, getInstance below makes a new session, which restores cookies
        // from option 51.
        session.set(null, null);
        // The static cookie state is cleared as at a fresh start, so only what the new session
        // restores remains.
        PageFetcher.cookies = null;
        Cookie.enabled = false;
        BrowserSession.getInstance();
    }

    @Test
    public void settingsComeOverTheAirWhenTheProxyNamesANewVersion() throws Exception {
        String home = Options.getValue(0);
        String clock = Options.getValue(90);
        String version = Options.getValue(70);
        try {
            Options.setValue(90, "0");   // the user's own choice, which "noforce" keeps
            // After the header line come groups of four lines: option number, value, force or
            // noforce, and a message. Option 0 is forced with a message; option 90 has noforce and
            // no message.
            String settings = page("/server/settings.txt", 200, "// settings 2.0\r\n"
                    + "0\r\nhttp://portal.example/new\r\nforce\r\nThe home page changed.\r\n"
                    + "90\r\n1\r\nnoforce\r\n\r\n", "Content-Type", "text/nwebsettings");
            String news = page("/server/operator.html", 200, "<html><head><title>Operator</title></head><body><p>Operator news</p>"
                    + "</body></html>", "Velvavio-Settings-Version", "2.0", "Velvavio-Settings-Url", settings);
            Browser.open(news);
            Browser.waitFor(new Browser.Condition() {
                public boolean holds() {
                    // Option 70 holds the settings version. It reaches "2.0" once the file has
                    // been fetched and applied.
                    return "2.0".equals(Options.getValue(70));
                }
            });
            assertEquals(1, hits("GET /server/settings.txt"));
            assertEquals("http://portal.example/new", Options.getValue(0));
            assertEquals("0", Options.getValue(90));
            Browser.waitForScreen(350);
            // The forced setting's message shows on a screen with this title; RIGHT_SOFT closes
            // it.
            assertEquals(Strings.get(35), ((TitleBar) Browser.top()).title);
            Browser.press(Browser.RIGHT_SOFT);

            // the same version again: nothing to fetch
            Browser.open(news);
            // The proxy names the version already held, so the file is not fetched again.
            assertEquals(1, hits("GET /server/settings.txt"));
        } finally {
            Options.setValue(0, home);
            Options.setValue(90, clock);
            Options.setValue(70, version);
        }
    }

    @Test
    public void errorsShowThePagesOfTheProxyOrTheBrowsersAlertAndHttpsPagesAreSecure() throws Exception {
        // Binding and closing a socket gives a loopback port on which nothing listens.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int down = closed.getLocalPort();
        closed.close();
        // the site is down / there is no such host: the proxy says so in a page of its own
        Browser.open("http://127.0.0.1:" + down + "/server/down.html");
        assertTrue(Browser.text(), Browser.text().indexOf("The site does not answer") >= 0);
        // The .invalid top-level domain is reserved and never resolves.
        Browser.open("http://no-such-host.invalid/");
        assertTrue(Browser.text(), Browser.text().indexOf("Unknown host") >= 0);

        // https: asked for through the proxy as secure (Velvavio-Protocol), and shown as secure
        page("/server/bank.html", 200, "<html><head><title>Bank</title></head><body><p>Your account</p></body></html>");
        Browser.open(secure("/server/bank.html"));
        assertTrue(Browser.text().indexOf("Your account") >= 0);
        assertTrue(BrowserCanvas.getInstance().isSecure());
        Browser.open(page("/server/plain.html", 200, "<html><head><title>Plain</title></head><body><p>Plain</p></body></html>"));
        assertFalse(BrowserCanvas.getInstance().isSecure());

        // the proxy does not answer: after three tries, the browser's own alert
        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // An array so the anonymous thread can count into it.
        final int[] tries = new int[1];
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        java.net.Socket s = proxy.accept();
                        tries[0]++;
                        s.close();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }.start();
        String port = Options.getValue(2);
        try {
            // Option 2 is the proxy port; the browser now talks to the silent socket.
            Options.setValue(2, Integer.toString(proxy.getLocalPort()));
            BrowserCanvas.getInstance().loadUrlWithFlags(Browser.url("/home.html"), 0);
            Browser.waitFor(new Browser.Condition() {
                public boolean holds() {
                    return current() instanceof Alert;
                }
            });
            assertEquals(Strings.get(82), ((Alert) current()).getTitle());
            assertEquals(Strings.get(34) + " (006)", ((Alert) current()).getString());
            // three tries of the browser's, each sent twice by the JDK under MicroEmulator's HttpConnection
            // (HttpURLConnection repeats a GET once when the server closes without an answer)
            assertEquals(6, tries[0]);
        } finally {
            Options.setValue(2, port);
            // Closing the socket makes accept throw, which ends the counting thread.
            proxy.close();
        }
        command(Alert.DISMISS_COMMAND);
        Browser.waitFor(new Browser.Condition() {
            public boolean holds() {
                return current() instanceof ScreenCanvas;
            }
        });
        // With option 2 restored, pages load through the proxy again.
        Browser.open(Browser.url("/home.html"));
        assertTrue(Browser.text().indexOf("Welcome home.") >= 0);
    }
}
