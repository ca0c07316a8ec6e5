// Stand-in for the Velvavio proxy server (not the real one), written from what the nWeb client
// sends and reads. This part: fetching from the web sites (cookies, redirects, Basic credentials)
// and turning their images into PNG.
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

import javax.imageio.ImageIO;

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

    /** A decoded image, as the PNG the client is sent. */
    static final class Img {
        final BufferedImage image;
        final byte[] png;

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
            if (f < 1.0 || src.getType() != BufferedImage.TYPE_INT_ARGB) {
                int w = Math.max(1, (int) Math.round(src.getWidth() * f));
                int h = Math.max(1, (int) Math.round(src.getHeight() * f));
                src = resize(src, w, h);
            }
            return new Img(src);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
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
