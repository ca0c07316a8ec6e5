// Stand-in for the Velvavio proxy server (not the real one), written from what the nWeb client
// sends and reads (PageFetcher.setRequestHeaders/processResponse/readResponse, UrlHelper.readHeaders,
// BrowserCanvas.handleResponse, StringUtil.encodeHost/toBase64/cleanValue). This part: the HTTP
// server, the client's requests and events, and the text/velvavio answers.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Html.Node;

/**
 * A small working stand-in for the Velvavio transcoding proxy the nWeb client talks to. It listens on
 * 127.0.0.1, fetches the pages the client asks for and answers in the client's formats: the page
 * markup (Full/SnapShot view) or the binary dv page (dv view), followed by the page's images.
 */
public final class ProxyServer {

    /** What the proxy keeps per client (Velvavio-Device-Id). */
    private static final class Device {
        final Map<String, String> credentials = new ConcurrentHashMap<String, String>();
        final Map<String, Page.Form> forms = lru(100);
    }

    /** What the proxy keeps per served page (Velvavio-Page-Id). */
    private static final class PageState {
        final int id;
        Site.Action action;             // how the page was asked for
        Site.Result fetched;            // what the site answered
        final List<String> answers = new ArrayList<String>();  // the client's replies to the page's dialogs
        Page page;                      // what the client was sent
        Site.Action pending;            // a request waiting for a secure connection
        String loginUrl;                // the address that asked for credentials (HTTP 401)

        PageState(int id) {
            this.id = id;
        }
    }

    /** One request of the client. */
    private static final class Request {
        final HttpExchange ex;
        final String method;
        final byte[] body;
        final String deviceId;
        final boolean newDevice;
        final Device device;
        final Site.Jar jar;
        String viewMode = "Full";
        int fitW = 240;
        int fitH = 320;
        boolean scripts;
        boolean autoJump;
        final boolean gzip;
        final boolean fontTable;
        String fontHash;
        final boolean secure;
        final Map<String, String> headers = new LinkedHashMap<String, String>();  // HTTP-level, for the answer
        int hops;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            body = Site.readAll(ex.getRequestBody(), Site.MAX_BODY);
            String id = header("Velvavio-Device-Id");
            newDevice = id == null || id.trim().length() == 0;
            deviceId = newDevice ? "stub-" + Long.toHexString(System.nanoTime()) + "-" + nextDevice.incrementAndGet()
                    : id.trim();
            Device d = devices.get(deviceId);
            if (d == null) {
                d = new Device();
                Device before = devices.putIfAbsent(deviceId, d);
                d = before != null ? before : d;
            }
            device = d;
            jar = new Site.Jar(header("Cookie"));
            String prefs = header("Velvavio-User-Prefs");
            if (prefs != null) {
                for (String p : prefs.split(",")) {
                    p = p.trim();
                    if (p.startsWith("View-Mode=")) {
                        viewMode = p.substring(10);
                    } else if (p.startsWith("Image-Fit-Size=")) {
                        String[] wh = p.substring(15).split("x");
                        fitW = number(wh[0], fitW);
                        fitH = wh.length > 1 ? number(wh[1], fitH) : fitH;
                    } else if (p.equals("Javascript")) {
                        scripts = true;
                    } else if (p.equals("AutoJump")) {
                        autoJump = true;
                    }
                }
            }
            if (fitW < 16 || fitH < 16) {
                fitW = 240;
                fitH = 320;
            }
            String enc = header("X-Velvavio-Accept-Encoding");
            gzip = enc != null && enc.toLowerCase().contains("gzip");
            String attrs = header("Velvavio-Client-Attributes");
            fontTable = attrs != null && attrs.contains("FontTable=1");
            fontHash = header("Velvavio-DV-Font-Hash");
            secure = "https".equalsIgnoreCase(header("Velvavio-Protocol"));
            if (newDevice) {
                headers.put("Velvavio-Device-Id", deviceId);
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        boolean dv() {
            return viewMode.equalsIgnoreCase("dv");
        }
    }

    /** An answer: status, HTTP headers and body. */
    private static final class Reply {
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        /** One header block of a text/velvavio body, then its content. */
        void part(Map<String, String> block, byte[] content) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> h : block.entrySet()) {
                sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            byte[] head = sb.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII);
            body.write(head, 0, head.length);
            body.write(content, 0, content.length);
        }

        /** The block that ends the parts. */
        void done() {
            Map<String, String> end = new LinkedHashMap<String, String>();
            end.put("Content-Type", "Done");
            part(end, new byte[0]);
        }
    }

    private static final int MAX_IMAGES = 40;
    private static final AtomicInteger nextPage = new AtomicInteger(1);
    private static final AtomicInteger nextDevice = new AtomicInteger();
    private static final Map<String, Device> devices = lru(1000);
    private static final Map<Integer, PageState> pages = lru(200);
    private static final Map<String, DvPage.Fonts> fontTables = new ConcurrentHashMap<String, DvPage.Fonts>();
    private static HttpServer server;
    private static ExecutorService pool;

    private ProxyServer() {
    }

    /** Starts the proxy on 127.0.0.1:port (args[0], default 8800). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        start(port);
        System.out.println("Velvavio proxy stand-in listening on http://127.0.0.1:" + port() + "/");
    }

    /** Starts the proxy on 127.0.0.1:port (0: any free port, see port()), with no pages or devices known. */
    public static synchronized void start(int port) throws IOException {
        stop();
        devices.clear();
        pages.clear();
        fontTables.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.createContext("/", ProxyServer::handle);
        server.start();
    }

    /** The port the proxy listens on, -1 when it is stopped. */
    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
            pool = null;
        }
    }

    private static <K, V> Map<K, V> lru(final int size) {
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > size;
            }
        });
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Request rq = new Request(ex);
            Reply r;
            try {
                r = serve(rq);
            } catch (RuntimeException | StackOverflowError e) {
                r = error(rq, 500, "Proxy error", String.valueOf(e), null);
            }
            for (Map.Entry<String, String> h : rq.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            for (Map.Entry<String, String> h : r.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            byte[] body = r.body.toByteArray();
            // The client shows the body of a status >= 400 as a page (PageFetcher.run, status 400); the
            // HttpConnection of MicroEmulator throws on such a status instead, so the page goes out as 200.
            // 401 stays: the client's login dialog has no other way in.
            int status = r.status >= 400 && r.status != 401 ? 200 : r.status;
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        } finally {
            ex.close();
        }
    }

    private static Reply serve(Request rq) {
        if (rq.method.equals("GET") && rq.ex.getRequestURI().getRawPath().startsWith("/acadownload/")) {
            return download(rq);
        }
        if (rq.method.equals("GET")) {
            String host = rq.header("Velvavio-J2ME-Host");
            if (host == null || host.trim().length() == 0) {
                return error(rq, 400, "Bad request", "The request names no page (Velvavio-J2ME-Host).", null);
            }
            return load(rq, formRequest(rq.device, percentDecode(host.trim())));
        }
        String event = rq.header("Velvavio-Event-Type");
        if (event == null) {
            return error(rq, 400, "Bad request", "A POST without Velvavio-Event-Type.", null);
        }
        String name = event.trim();
        int id = -1;
        int semi = name.indexOf(';');
        if (semi >= 0) {
            id = number(name.substring(semi + 1), -1);
            name = name.substring(0, semi);
        }
        name = name.toLowerCase();
        PageState st = pages.get(number(rq.header("Velvavio-Page-Id"), -1));
        if (name.equals("dvfontupdate")) {
            return fontUpdate(rq, st);
        }
        if (st == null) {
            return error(rq, 410, "Page expired", "The proxy no longer knows this page; please load it again.", null);
        }
        synchronized (st) {
            if (name.equals("submit") || name.equals("click") || name.equals("changed")) {
                return event(rq, st, name, id);
            }
            if (name.equals("authenticate")) {
                return authenticate(rq, st);
            }
            if (name.equals("jsalert") || name.equals("jsconfirm") || name.equals("jsprompt")) {
                st.answers.add(new String(rq.body, StandardCharsets.UTF_8));
                return st.fetched == null ? error(rq, 410, "Page expired", "No page waits for this answer.", null)
                        : render(rq, st);
            }
            if (name.equals("secureclientconnection")) {
                Site.Action pending = st.pending;
                st.pending = null;
                if (pending != null) {
                    return load(rq, pending);
                }
                return st.fetched != null ? render(rq, st) : error(rq, 410, "Page expired", "Nothing to repeat.", null);
            }
        }
        return error(rq, 400, "Bad request", "Unknown event " + event + ".", null);
    }

    // --- loading and answering pages

    private static Reply load(Request rq, Site.Action action) {
        if (++rq.hops > 8) {
            return error(rq, 502, "Cannot load the page", "The page keeps sending the browser elsewhere.", action.url);
        }
        Site.Result res = Site.fetch(action, rq.jar, rq.device.credentials, rq.header("User-Agent"),
                rq.header("Accept-Language"));
        if (res.status < 0) {
            return error(rq, res.errorStatus, "Cannot load the page", res.error, action.url);
        }
        if (res.status == 401) {
            // The client's login dialog comes from HTTP status 401 (PageFetcher.processResponse); its
            // Authenticate answer carries the Velvavio-Page-Id of this block.
            PageState st = newState(action);
            st.loginUrl = res.url;
            Reply r = new Reply();
            r.status = 401;
            r.headers.put("Content-Type", "text/velvavio");
            Map<String, String> block = inner(rq, st, res.url, "text/xml");
            block.put("Content-Length", "0");
            r.part(block, new byte[0]);
            return r;
        }
        if (res.isImage()) {
            Site.Img img = Site.image(res.body, rq.fitW, rq.fitH);
            if (img == null) {
                return error(rq, 415, "Cannot show the image", "The image (" + res.type + ") could not be read.", res.url);
            }
            Reply r = new Reply();
            r.headers.put("Content-Type", img.type());
            if (img.scaleHeader() != null) {
                r.headers.put("Velvavio-Image-Scale", img.scaleHeader());
            }
            r.headers.put("Velvavio-URI", ascii(res.url));
            r.headers.put("Content-Location", ascii(res.url));
            if (!rq.jar.forClient.isEmpty()) {
                r.headers.put("Set-Cookie", join(rq.jar.forClient));
            }
            r.body.write(img.data(), 0, img.data().length);
            return r;
        }
        if (res.type.equals("text/nwebsettings")) {
            // an operator's settings file (the Velvavio-Settings-Url of a page): passed on as it is
            Reply r = new Reply();
            r.headers.put("Content-Type", res.type);
            r.body.write(res.body, 0, res.body.length);
            return r;
        }
        if (!res.isHtml()) {
            return error(rq, 415, "Cannot show the page", "The site sent " + res.type + ", which the browser cannot show.",
                    res.url);
        }
        PageState st = newState(action);
        st.fetched = res;
        return render(rq, st);
    }

    /**
     * /acadownload/<session>/<host/path>: a link the client handed to the phone for its downloader or player
     * (BrowserCanvas.openExternal); the site's answer is passed on as it is.
     */
    private static Reply download(Request rq) {
        String rest = rq.ex.getRequestURI().getRawPath().substring("/acadownload/".length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            return error(rq, 400, "Bad request", "The download names no address.", null);
        }
        String query = rq.ex.getRequestURI().getRawQuery();
        String url = percentDecode("http://" + rest.substring(slash + 1) + (query != null ? "?" + query : ""));
        Site.Result res = Site.fetch(Site.Action.get(url), rq.jar, rq.device.credentials, rq.header("User-Agent"),
                rq.header("Accept-Language"));
        if (res.status < 0) {
            return error(rq, res.errorStatus, "Cannot download", res.error, url);
        }
        Reply r = new Reply();
        r.status = res.status;
        r.headers.put("Content-Type", res.type.length() > 0 ? res.type : "application/octet-stream");
        r.body.write(res.body, 0, res.body.length);
        return r;
    }

    private static PageState newState(Site.Action action) {
        PageState st = new PageState(nextPage.getAndIncrement());
        st.action = action;
        pages.put(st.id, st);
        return st;
    }

    /** Runs the page's scripts (again, with the answers so far) and sends the page or the next dialog. */
    private static Reply render(Request rq, PageState st) {
        Site.Result res = st.fetched;
        Node root;
        if (res.type.equals("text/plain")) {
            root = new Node("#root");
            Node pre = new Node("pre");
            Node text = new Node("#text");
            text.text = res.text();
            pre.add(text);
            root.add(pre);
        } else {
            root = Html.parse(res.text());
        }
        boolean scripts = rq.scripts && !res.type.equals("text/plain");
        if (scripts) {
            Scripts.Outcome o = Scripts.run(root, res.url, st.answers, rq.jar, rq.header("User-Agent"));
            if (o.dialog != null) {
                return textEvent(rq, st, "text/xml", o.dialog.event, o.dialog.message.getBytes(StandardCharsets.UTF_8));
            }
            if (o.location != null) {
                return load(rq, Site.Action.get(o.location));
            }
        }
        String refresh = refresh(root, res.url);
        if (refresh != null) {
            return load(rq, Site.Action.get(refresh));
        }
        Page page = new Page(res.url, root, scripts);
        st.page = page;
        for (Page.Form f : page.forms) {
            rq.device.forms.put(f.action, f);
        }
        if (rq.dv() && rq.fontTable && (rq.fontHash == null || !fontTables.containsKey(rq.fontHash))) {
            return textEvent(rq, st, "text/plain", "DVFontUpdate", fontRanges(page));
        }
        fetchImages(rq, page, rq.dv() ? DvPage.imageWidth(rq.fitW) : Math.max(16, rq.fitW - 8));

        byte[] content = rq.dv() ? DvPage.write(page, fontTables.get(rq.fontHash == null ? "" : rq.fontHash), rq.fitW)
                : Markup.write(page);
        Reply r = new Reply();
        r.status = res.status >= 400 ? res.status : 200;
        if (res.settingsVersion != null && res.settingsUrl != null) {
            r.headers.put("Velvavio-Settings-Version", res.settingsVersion);
            r.headers.put("Velvavio-Settings-Url", res.settingsUrl);
        }
        if (res.maxAge > 0 && rq.method.equals("GET")) {
            // a page the site lets be kept: the client saves it for max-age seconds, then asks again with
            // its ETag (if-none-match) and keeps its copy on 304
            String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(content)) + "\"";
            r.headers.put("Velvavio-Cache-Control", "max-age=" + res.maxAge);
            r.headers.put("Velvavio-Etag", etag);
            if (etag.equals(rq.header("if-none-match"))) {
                r.status = 304;
                return r;
            }
            r.headers.put("Velvavio-Passthrough", "savedpage");
        }
        r.headers.put("Content-Type", "text/velvavio");
        // the client takes the #part of the page's address from the reply's own header (PageFetcher)
        String address = autoJump(rq, root, res.url);
        if (address != null && !address.equals(res.url)) {
            r.headers.put("Velvavio-URI", ascii(address));
        }
        Map<String, String> block = inner(rq, st, address, rq.dv() ? "dv" : "text/xml");
        if (rq.gzip) {
            byte[] zipped = gzip(content);
            block.put("Content-Encoding", "gzip");
            block.put("Content-Length", Integer.toString(zipped.length));
            block.put("Velvavio-Content-Length", Integer.toString(content.length));
            r.part(block, zipped);
        } else {
            block.put("Content-Length", Integer.toString(content.length));
            r.part(block, content);
        }
        double overview = (double) rq.fitW / DvPage.pageWidth(rq.fitW);
        for (Map.Entry<Integer, Site.Img> e : page.images.entrySet()) {
            imagePart(r, page.imageUrls.get(e.getKey()), "Velvavio-Image-Index", e.getKey(), e.getValue());
            if (rq.dv() && overview < 1.0) {
                try {
                    imagePart(r, page.imageUrls.get(e.getKey()), "Velvavio-Image-Index-Scaled", e.getKey(),
                            e.getValue().scaled(overview));
                } catch (IOException x) {
                    // the overview goes without this image
                }
            }
        }
        r.done();
        return r;
    }

    /**
     * AutoJump: for a page asked without a #part, the address the client gets names the page's
     * search box, login form or main content when an anchor (name or id) says it is one; the
     * client scrolls there.
     */
    private static String autoJump(Request rq, Node root, String url) {
        if (!rq.autoJump || rq.dv() || url == null || url.indexOf('#') >= 0) {
            return url;
        }
        for (Node n : root.all()) {
            String label = n.name.equals("a") ? (n.attr("id") != null ? n.attr("id") : n.attr("name")) : null;
            String l = label == null ? "" : label.toLowerCase();
            if (l.contains("search") || l.contains("login") || l.contains("main")) {
                return url + "#" + label;
            }
        }
        return url;
    }

    private static void imagePart(Reply r, String url, String indexHeader, int index, Site.Img img) {
        Map<String, String> block = new LinkedHashMap<String, String>();
        block.put("Content-Type", img.type());
        block.put("Content-Length", Integer.toString(img.data().length));
        block.put("Velvavio-URI", ascii(url));
        block.put(indexHeader, Integer.toString(index));
        if (img.scaleHeader() != null) {
            // shrunk to fit: the client offers the image alone at full size (request kind 23)
            block.put("Velvavio-Image-Scale", img.scaleHeader());
        }
        r.part(block, img.data());
    }

    // The first header block of a text/velvavio body
    private static Map<String, String> inner(Request rq, PageState st, String url, String type) {
        Map<String, String> block = new LinkedHashMap<String, String>();
        block.put("Content-Type", type);
        if (url != null) {
            block.put("Velvavio-URI", ascii(url));
            block.put("Content-Location", ascii(url));
        }
        if (st != null) {
            block.put("Velvavio-Page-Id", Integer.toString(st.id));
        }
        if (!rq.jar.forClient.isEmpty()) {
            block.put("Set-Cookie", join(rq.jar.forClient));
        }
        return block;
    }

    /**
     * An event for the client (JSAlert/JSConfirm/JSPrompt with the message, SecureClientConnection, or
     * DVFontUpdate with the character ranges): one block and its body, nothing after it, since the
     * client reads the DVFontUpdate body up to the end of the stream.
     */
    private static Reply textEvent(Request rq, PageState st, String type, String event, byte[] body) {
        Reply r = new Reply();
        r.headers.put("Content-Type", "text/velvavio");
        Map<String, String> block = inner(rq, st, st.fetched != null ? st.fetched.url : st.action.url, type);
        block.put("Velvavio-Event-Type", event);
        block.put("Content-Length", Integer.toString(body.length));
        r.part(block, body);
        return r;
    }

    /** What the client shows when it cannot have the page: a small page of the proxy's, with the status. */
    private static Reply error(Request rq, int status, String title, String message, String url) {
        Reply r = new Reply();
        r.status = status;
        r.headers.put("Content-Type", "text/velvavio");
        byte[] page = Markup.message(url, title, message);
        Map<String, String> block = inner(rq, null, url, "text/xml");
        block.put("Content-Length", Integer.toString(page.length));
        r.part(block, page);
        r.done();
        return r;
    }

    private static void fetchImages(Request rq, Page page, int maxWidth) {
        int count = 0;
        for (Map.Entry<Integer, String> e : page.imageUrls.entrySet()) {
            if (++count > MAX_IMAGES) {
                break;
            }
            String url = e.getValue();
            byte[] data = null;
            if (url.startsWith("data:")) {
                int comma = url.indexOf(',');
                if (comma > 0 && url.substring(0, comma).endsWith(";base64")) {
                    try {
                        data = Base64.getMimeDecoder().decode(url.substring(comma + 1));
                    } catch (IllegalArgumentException x) {
                        data = null;
                    }
                }
            } else {
                Site.Result res = Site.fetch(Site.Action.get(url), rq.jar, rq.device.credentials,
                        rq.header("User-Agent"), rq.header("Accept-Language"));
                if (res.status == 200 && res.isImage()) {
                    data = res.body;
                }
            }
            // image 0, the page icon, in the size of the title bar's icon
            Site.Img img = data == null ? null : e.getKey() == 0 ? Site.image(data, 16, 16) : Site.image(data, maxWidth, 0);
            if (img != null) {
                page.images.put(e.getKey(), img);
            }
        }
    }

    // <meta http-equiv="refresh" content="0; url=..."> sends the browser on at once
    private static String refresh(Node root, String url) {
        for (Node n : root.all()) {
            if (n.name.equals("meta") && "refresh".equalsIgnoreCase(n.attr("http-equiv")) && n.attr("content") != null) {
                String c = n.attr("content").trim();
                int semi = c.indexOf(';');
                int delay = number(semi < 0 ? c : c.substring(0, semi), 1);
                int at = c.toLowerCase().indexOf("url=");
                if (delay == 0 && at >= 0) {
                    String target = c.substring(at + 4).trim().replace("'", "").replace("\"", "");
                    return Page.resolve(url, target);
                }
            }
        }
        return null;
    }

    // --- events

    /** Submit/Click/Changed;<id>: a link is followed, a form is carried to the site. */
    private static Reply event(Request rq, PageState st, String name, int id) {
        Page p = st.page;
        if (p == null) {
            return st.fetched != null ? render(rq, st) : error(rq, 410, "Page expired", "Nothing to act on.", null);
        }
        Map<Integer, String> posted = formBody(rq.body);
        Node n = id > 0 ? p.byId.get(id) : null;
        if (n == null) {
            // no control named: the form whose values came
            for (Integer k : posted.keySet()) {
                Node c = p.byId.get(k);
                if (c != null && c.form != null) {
                    n = c;
                    break;
                }
            }
        }
        if (n != null && n.name.equals("option")) {
            // an option picked on the page: it becomes the select's choice, and the select acts
            Node select = Page.selectOf(n);
            if (select != null) {
                for (Node o : Page.options(select)) {
                    if (o == n) {
                        posted.put(o.eid, "1");
                    } else if (!select.has("multiple")) {
                        posted.put(o.eid, "0");
                    }
                }
            }
            n = select;
        }
        if (n == null) {
            return render(rq, st);
        }
        Site.Action target;
        if (n.name.equals("a") || n.name.equals("area")) {
            target = Site.Action.get(p.abs(n.attr("href")));
        } else if (n.form != null) {
            String type = Page.inputType(n);
            Node trigger = null;
            boolean field = n.name.equals("select") || n.name.equals("textarea") || type.equals("checkbox")
                    || type.equals("radio");
            if (!field && (type.equals("reset") || type.equals("button"))) {
                // these do nothing on the site's side
                return render(rq, st);
            }
            if (!field && (type.equals("submit") || type.equals("image"))) {
                trigger = n;
            } else if (!field && name.equals("submit")) {
                trigger = Page.defaultButton(n.form);
            }
            target = p.submit(n.form, trigger, posted);
        } else {
            return render(rq, st);
        }
        if (target.url.toLowerCase().startsWith("https:") && !rq.secure) {
            // the client repeats the request over a secure connection (kind 26), which then carries it out
            st.pending = target;
            return textEvent(rq, st, "text/xml", "SecureClientConnection", new byte[0]);
        }
        return load(rq, target);
    }

    // A dv form body: <control id>=<form-encoded value>&... (ResourceTable.serialize); "empty" when none
    private static Map<Integer, String> formBody(byte[] body) {
        Map<Integer, String> values = new LinkedHashMap<Integer, String>();
        String s = new String(body, StandardCharsets.UTF_8);
        if (s.equals("empty")) {
            return values;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            int key = number(pair.substring(0, eq), -1);
            if (key > 0) {
                try {
                    values.put(key, URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    values.put(key, pair.substring(eq + 1));
                }
            }
        }
        return values;
    }

    /** Authenticate: the body is Base64 of "user:password" (StringUtil.toBase64); the page is asked again. */
    private static Reply authenticate(Request rq, PageState st) {
        String creds = new String(rq.body, StandardCharsets.US_ASCII).trim();
        try {
            String plain = new String(Base64.getDecoder().decode(creds), StandardCharsets.UTF_8);
            if (plain.indexOf(':') < 0) {
                throw new IllegalArgumentException(plain);
            }
        } catch (IllegalArgumentException e) {
            // not Base64: taken as "user:password" itself
            creds = Base64.getEncoder().encodeToString(rq.body);
        }
        try {
            String url = st.loginUrl != null ? st.loginUrl : st.action.url;
            rq.device.credentials.put(new URL(url).getHost().toLowerCase(), creds);
        } catch (IOException e) {
            return error(rq, 400, "Bad request", "No page to log in to.", null);
        }
        return load(rq, st.action);
    }

    /** DVFontUpdate: the client's font table; its hash goes back as Velvavio-DV-Font-Hash, with the page. */
    private static Reply fontUpdate(Request rq, PageState st) {
        String hash;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(rq.body);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i] & 0xFF));
            }
            hash = sb.toString();
            fontTables.put(hash, DvPage.Fonts.parse(rq.body));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            return error(rq, 400, "Bad request", "The font table could not be read.", null);
        }
        rq.headers.put("Velvavio-DV-Font-Hash", hash);
        rq.fontHash = hash;
        if (st == null || st.fetched == null) {
            Reply r = new Reply();
            r.status = 204;
            return r;
        }
        synchronized (st) {
            return render(rq, st);
        }
    }

    // The character ranges the client is asked to describe: Latin-1, punctuation and currency, and the
    // 256-character blocks of the other characters on the page
    private static byte[] fontRanges(Page page) {
        TreeSet<Integer> blocks = new TreeSet<Integer>();
        String text = page.root.textContent() + page.title;
        for (int i = 0; i < text.length() && blocks.size() < 8; i++) {
            char c = text.charAt(i);
            if (c >= 0x100 && !Character.isSurrogate(c) && (c & 0xFF00) != 0x2000) {
                blocks.add(c & 0xFF00);
            }
        }
        StringBuilder sb = new StringBuilder("0x0020:0x007E\n0x00A0:0x00FF\n0x2000:0x20FF\n");
        for (int b : blocks) {
            sb.append(String.format("0x%04X:0x%04X\n", b, b + 0xFF));
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * A page GET that is the client's own submission of an HTML form (BrowserCanvas builds
     * action + "?" + query): done as the form says, a POST for method="post".
     */
    private static Site.Action formRequest(Device device, String url) {
        Page.Form best = null;
        synchronized (device.forms) {
            for (Page.Form f : device.forms.values()) {
                if (url.startsWith(f.action + "?") && (best == null || f.action.length() > best.action.length())) {
                    best = f;
                }
            }
        }
        if (best == null) {
            return Site.Action.get(url);
        }
        return Page.request(best, url.substring(best.action.length() + 1));
    }

    // --- small helpers

    // Undoes StringUtil.encodeHost: %XX escapes of UTF-8 bytes
    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // Header values are read byte by byte as characters: non-ASCII becomes %XX
    private static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (c > 0x20 && c < 0x7F) {
                sb.append((char) c);
            } else {
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * A gzip member of data. The client's GzipInflater reads its input in 1024-byte chunks counted from
     * the start of the member and stops once the last byte is decoded; the next part is read from where
     * it stopped. So the last chunk must hold the end of the deflate data together with the 8-byte
     * trailer: when it would be shorter than 24 bytes, a comment (FCOMMENT) moves the data along.
     */
    private static byte[] gzip(byte[] data) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            deflated.write(buf, 0, n);
        }
        deflater.end();
        CRC32 crc = new CRC32();
        crc.update(data);
        int total = 10 + deflated.size() + 8;
        int last = total - 1024 * ((total - 1) / 1024);
        int comment = last < 24 ? 24 - last : 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream(total + comment);
        out.write(new byte[] { 0x1f, (byte) 0x8b, 8, (byte) (comment > 0 ? 0x10 : 0), 0, 0, 0, 0, 0, (byte) 0xff }, 0, 10);
        for (int i = 1; i < comment; i++) {
            out.write(' ');
        }
        if (comment > 0) {
            out.write(0);
        }
        byte[] d = deflated.toByteArray();
        out.write(d, 0, d.length);
        long c = crc.getValue();
        int size = data.length;
        out.write(new byte[] { (byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24),
            (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) }, 0, 8);
        return out.toByteArray();
    }

    private static int number(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }
}
