// Stand-in for the Velvavio proxy server (not the real one), written from what the nWeb client
// sends and reads. This part: fetching from the web sites (cookies, redirects, Basic credentials)
// and turning their images into PNG (animated GIFs into MNG).
package stubs;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

final class Site {

    static final int MAX_BODY = 4 << 20;

    /** What a site answered; status -1 with an error when it could not be reached. */
    static final class Result {
        int status = -1;
        int errorStatus;        // 502 or 504 (or 400 for a URL the proxy cannot fetch)
        String error;
        String url;             // after redirects
        String type = "";       // media type, lower case, no parameters
        String charset;
        byte[] body = new byte[0];
        int maxAge;             // Cache-Control: max-age of the site, 0 when none
        String settingsVersion; // Velvavio-Settings-Version/-Url of an operator's site
        String settingsUrl;

        boolean isHtml() {
            if (type.length() == 0) {
                // no type given: markup if it looks like markup
                String start = new String(body, 0, Math.min(body.length, 64), StandardCharsets.ISO_8859_1).trim();
                return start.startsWith("<");
            }
            return type.equals("text/html") || type.equals("application/xhtml+xml") || type.equals("text/plain");
        }

        boolean isImage() {
            return type.startsWith("image/");
        }

        /** The body as text: charset from the header, else from a meta tag, else UTF-8. */
        String text() {
            String cs = charset;
            if (cs == null) {
                String head = new String(body, 0, Math.min(body.length, 2048), Charset.forName("ISO-8859-1"));
                Matcher m = Pattern.compile("(?i)charset=[\"']?([-\\w:.]+)").matcher(head);
                cs = m.find() ? m.group(1) : "UTF-8";
            }
            try {
                return new String(body, Charset.forName(cs));
            } catch (RuntimeException e) {
                return new String(body, Charset.forName("UTF-8"));
            }
        }
    }

    /** The cookies of one exchange: those the client sent, updated by what the sites set. */
    static final class Jar {
        final Map<String, String> cookies = new LinkedHashMap<String, String>();
        /** Set-Cookie items for the client, in its "name=value[; max-age=N]" form. */
        final List<String> forClient = new ArrayList<String>();

        /** The client's Cookie header: "n1=v1,n2=v2". */
        Jar(String header) {
            if (header == null) {
                return;
            }
            for (String item : header.split(",")) {
                int eq = item.indexOf('=');
                if (eq > 0) {
                    cookies.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
                }
            }
        }

        String header() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }

        /** One Set-Cookie header of a site (or a document.cookie assignment). */
        void set(String line) {
            String[] parts = line.split(";");
            int eq = parts[0].indexOf('=');
            if (eq <= 0) {
                return;
            }
            String name = parts[0].substring(0, eq).trim();
            String value = parts[0].substring(eq + 1).trim();
            long maxAge = Long.MIN_VALUE;
            for (int i = 1; i < parts.length; i++) {
                String attr = parts[i].trim();
                String lower = attr.toLowerCase();
                try {
                    if (lower.startsWith("max-age=")) {
                        maxAge = Long.parseLong(attr.substring(8).trim());
                    } else if (lower.startsWith("expires=") && maxAge == Long.MIN_VALUE) {
                        ZonedDateTime when = ZonedDateTime.parse(attr.substring(8).trim().replace('-', ' '),
                                DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US));
                        maxAge = (when.toInstant().toEpochMilli() - System.currentTimeMillis()) / 1000;
                    }
                } catch (RuntimeException e) {
                    // an attribute the proxy cannot read is left out
                }
            }
            if (maxAge != Long.MIN_VALUE && maxAge <= 0) {
                cookies.remove(name);
            } else {
                cookies.put(name, value);
            }
            // the client splits the header at commas and ends the value at ';'
            if (value.indexOf(',') >= 0) {
                return;
            }
            if (maxAge == Long.MIN_VALUE) {
                forClient.add(name + "=" + value);
            } else {
                forClient.add(name + "=" + value + "; max-age=" + Math.max(0, maxAge));
            }
        }
    }

    /** A request to a site. */
    static final class Action {
        final String url;
        final String method;
        final byte[] body;

        Action(String url, String method, byte[] body) {
            this.url = url;
            this.method = method;
            this.body = body;
        }

        static Action get(String url) {
            return new Action(url, "GET", null);
        }
    }

    private Site() {
    }

    /**
     * Fetches from a site, following redirects. credentials maps a host to the Base64 "user:password"
     * the client gave for it.
     */
    static Result fetch(Action action, Jar jar, Map<String, String> credentials, String userAgent, String language) {
        Result r = new Result();
        String url = action.url;
        String method = action.method;
        byte[] body = action.body;
        for (int hop = 0; hop < 10; hop++) {
            r.url = url;
            HttpURLConnection c = null;
            try {
                URL u = new URL(escape(url));
                if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https")) {
                    return fail(r, 400, "The proxy fetches only http and https addresses: " + url);
                }
                c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                c.setRequestMethod(method);
                c.setRequestProperty("User-Agent", userAgent != null ? userAgent : "nWeb stand-in proxy");
                c.setRequestProperty("Accept", "text/html,application/xhtml+xml,image/*;q=0.8,*/*;q=0.5");
                if (language != null) {
                    c.setRequestProperty("Accept-Language", language);
                }
                if (!jar.cookies.isEmpty()) {
                    c.setRequestProperty("Cookie", jar.header());
                }
                String basic = credentials == null ? null : credentials.get(u.getHost().toLowerCase());
                if (basic != null) {
                    c.setRequestProperty("Authorization", "Basic " + basic);
                }
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = c.getOutputStream();
                    out.write(body);
                    out.close();
                }
                r.status = c.getResponseCode();
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if (h.getKey() != null && h.getKey().equalsIgnoreCase("Set-Cookie")) {
                        for (String line : h.getValue()) {
                            jar.set(line);
                        }
                    }
                }
                String location = c.getHeaderField("Location");
                if (r.status >= 300 && r.status < 400 && location != null) {
                    url = new URL(u, location).toString();
                    if (r.status != 307 && r.status != 308) {
                        method = "GET";
                        body = null;
                    }
                    continue;
                }
                Matcher age = Pattern.compile("max-age=(\\d+)").matcher(String.valueOf(c.getHeaderField("Cache-Control")));
                r.maxAge = age.find() ? Integer.parseInt(age.group(1)) : 0;
                r.settingsVersion = c.getHeaderField("Velvavio-Settings-Version");
                r.settingsUrl = c.getHeaderField("Velvavio-Settings-Url");
                String type = c.getContentType();
                if (type != null) {
                    String[] parts = type.split(";");
                    r.type = parts[0].trim().toLowerCase();
                    for (int i = 1; i < parts.length; i++) {
                        String p = parts[i].trim();
                        if (p.toLowerCase().startsWith("charset=")) {
                            r.charset = p.substring(8).replace("\"", "").trim();
                        }
                    }
                }
                InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
                r.body = in == null ? new byte[0] : readAll(in, MAX_BODY);
                return r;
            } catch (UnknownHostException e) {
                return fail(r, 502, "Unknown host: " + e.getMessage());
            } catch (ConnectException e) {
                return fail(r, 502, "The site does not answer: " + e.getMessage());
            } catch (SocketTimeoutException e) {
                return fail(r, 504, "The site took too long to answer.");
            } catch (IOException e) {
                return fail(r, 502, "The site could not be read: " + e);
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
        }
        return fail(r, 502, "Too many redirects.");
    }

    // What may not stand in a request line (space, quotes, non-ASCII...) as UTF-8 %XX; the rest as it is
    static String escape(String url) {
        StringBuilder sb = new StringBuilder(url.length());
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (c > 0x20 && c < 0x7F && "\"<>\\^`{|}".indexOf(c) < 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return sb.toString();
    }

    private static Result fail(Result r, int status, String message) {
        r.status = -1;
        r.errorStatus = status;
        r.error = message;
        return r;
    }

    static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0 && out.size() < limit) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** A decoded image, as the PNG the client is sent (an animated GIF as the client's MNG). */
    static final class Img {
        final BufferedImage image;
        final byte[] png;
        byte[] mng;             // the frames of an animated GIF, or null
        double scale = 1.0;     // how many times smaller than on the site the image is sent

        String type() {
            return mng != null ? "image/x-mng" : "image/png";
        }

        byte[] data() {
            return mng != null ? mng : png;
        }

        /** Velvavio-Image-Scale: the shrink factor as the client reads it ("2.50": 250 %), null when not shrunk. */
        String scaleHeader() {
            return scale > 1.005 && scale < 10 ? String.format(java.util.Locale.ROOT, "%.2f", scale) : null;
        }

        Img(BufferedImage image) throws IOException {
            this.image = image;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            this.png = out.toByteArray();
        }

        int width() {
            return image.getWidth();
        }

        int height() {
            return image.getHeight();
        }

        /** The image made smaller by factor (0 < factor <= 1), at least 1 x 1. */
        Img scaled(double factor) throws IOException {
            int w = Math.max(1, (int) Math.round(image.getWidth() * factor));
            int h = Math.max(1, (int) Math.round(image.getHeight() * factor));
            return new Img(resize(image, w, h));
        }
    }

    /** Decodes an image (any format ImageIO reads) and shrinks it into maxW x maxH (0: no limit). */
    static Img image(byte[] data, int maxW, int maxH) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) {
                return null;
            }
            double f = 1.0;
            if (maxW > 0 && src.getWidth() > maxW) {
                f = (double) maxW / src.getWidth();
            }
            if (maxH > 0 && src.getHeight() * f > maxH) {
                f = (double) maxH / src.getHeight();
            }
            int w = Math.max(1, (int) Math.round(src.getWidth() * f));
            int h = Math.max(1, (int) Math.round(src.getHeight() * f));
            List<Integer> delays = new ArrayList<Integer>();
            List<BufferedImage> frames = animation(data, delays);
            if (f < 1.0 || src.getType() != BufferedImage.TYPE_INT_ARGB) {
                src = resize(frames != null ? frames.get(0) : src, w, h);
            }
            Img img = new Img(src);
            img.scale = 1.0 / f;
            if (frames != null) {
                for (int i = 0; i < frames.size(); i++) {
                    frames.set(i, resize(frames.get(i), w, h));
                }
                img.mng = mng(frames, delays);
            }
            return img;
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The frames of an animated GIF, each drawn over the ones before as the GIF says, and their delays
    // (ms); null for any other image
    private static List<BufferedImage> animation(byte[] data, List<Integer> delays) throws IOException {
        if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return null;
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try {
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
            int count = reader.getNumImages(true);
            if (count < 2) {
                return null;
            }
            IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                    "LogicalScreenDescriptor");
            BufferedImage first = reader.read(0);
            int w = screen != null ? Integer.parseInt(screen.getAttribute("logicalScreenWidth")) : first.getWidth();
            int h = screen != null ? Integer.parseInt(screen.getAttribute("logicalScreenHeight")) : first.getHeight();
            BufferedImage canvas = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
            List<BufferedImage> frames = new ArrayList<BufferedImage>();
            for (int i = 0; i < count; i++) {
                Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode at = child(tree, "ImageDescriptor");
                IIOMetadataNode control = child(tree, "GraphicControlExtension");
                int x = at != null ? Integer.parseInt(at.getAttribute("imageLeftPosition")) : 0;
                int y = at != null ? Integer.parseInt(at.getAttribute("imageTopPosition")) : 0;
                BufferedImage part = i == 0 ? first : reader.read(i);
                Graphics2D g = canvas.createGraphics();
                g.drawImage(part, x, y, null);
                g.dispose();
                BufferedImage frame = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
                g = frame.createGraphics();
                g.drawImage(canvas, 0, 0, null);
                g.dispose();
                frames.add(frame);
                int delay = control != null ? Integer.parseInt(control.getAttribute("delayTime")) * 10 : 0;
                delays.add(delay > 0 ? delay : 100);
                if (control != null && "restoreToBackgroundColor".equals(control.getAttribute("disposalMethod"))) {
                    g = canvas.createGraphics();
                    g.setComposite(java.awt.AlphaComposite.Clear);
                    g.fillRect(x, y, part.getWidth(), part.getHeight());
                    g.dispose();
                }
            }
            return frames;
        } finally {
            reader.dispose();
        }
    }

    private static IIOMetadataNode child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) {
                return (IIOMetadataNode) n;
            }
        }
        return null;
    }

    /**
     * Frames as the client's MNG (MngDecoder.parseFrames): signature, MHDR (frame count at byte 16), TERM,
     * BACK, then per frame a FRAM chunk with its delay in ms at byte 6 and a palette PNG of exactly four
     * chunks (IHDR, PLTE, IDAT, IEND), then MEND.
     */
    private static byte[] mng(List<BufferedImage> frames, List<Integer> delays) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x8A, 'M', 'N', 'G', 13, 10, 26, 10 });
        int w = frames.get(0).getWidth();
        int h = frames.get(0).getHeight();
        chunk(out, "MHDR", java.nio.ByteBuffer.allocate(28).putInt(w).putInt(h).putInt(1000).putInt(0)
                .putInt(frames.size()).putInt(0).putInt(0).array());
        chunk(out, "TERM", new byte[] { 3, 0, 0, 0, 0, 0, 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
        chunk(out, "BACK", new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
        for (int i = 0; i < frames.size(); i++) {
            chunk(out, "FRAM", java.nio.ByteBuffer.allocate(10).put((byte) 1).put((byte) 0).put((byte) 2).put((byte) 0)
                    .put((byte) 0).put((byte) 0).putInt(delays.get(i)).array());
            BufferedImage indexed = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
            Graphics2D g = indexed.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(frames.get(i), 0, 0, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(indexed, "png", png);
            byte[] b = png.toByteArray();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] ihdr = null;
            byte[] plte = null;
            for (int at = 8; at + 12 <= b.length; ) {
                int len = java.nio.ByteBuffer.wrap(b, at, 4).getInt();
                String type = new String(b, at + 4, 4, StandardCharsets.US_ASCII);
                byte[] body = java.util.Arrays.copyOfRange(b, at + 8, at + 8 + len);
                if (type.equals("IHDR")) {
                    ihdr = body;
                } else if (type.equals("PLTE")) {
                    plte = body;
                } else if (type.equals("IDAT")) {
                    idat.write(body);
                }
                at += 12 + len;
            }
            chunk(out, "IHDR", ihdr);
            chunk(out, "PLTE", plte);
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
        }
        chunk(out, "MEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }
}
