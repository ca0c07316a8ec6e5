package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * String helpers: numbers and lists read from JAD properties and headers,
 * URL and form encoding, URL resolution and text fitting.
 */
public final class StringUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    // Besides ASCII letters and digits, a form field keeps these as they are
    // (application/x-www-form-urlencoded, space becomes '+')
    private static final String FORM_SAFE = "-_.*";

    // Besides ASCII letters and digits, the Velvavio-J2ME-Host header keeps
    // these: the unreserved and the delimiter characters of a URL, but not '%' or '+'
    private static final String HOST_SAFE = "-_.*~:/?#[]@!$&'(),;=";

    // Characters that may not appear in a URL even though they are printable ASCII
    private static final String URL_UNSAFE = "\"<>\\^`{|}";

    private StringUtil() {
    }

    // Numbers

    // The number in s, or dflt when s is absent or not a number
    public static final int parseInt(String s, int dflt) {
        if (s == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // Splitting

    // Every separator splits, so n separators give n + 1 fields, empty ones included
    public static final String[] split(String s, char sep) {
        if (s == null) {
            return new String[0];
        }
        // Separators are counted first so the array has its exact size. "a,,b" gives { "a", "",
        // "b" } and "" gives { "" }.
        int count = 1;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, i + 1)) {
            count++;
        }
        String[] fields = new String[count];
        int start = 0;
        for (int k = 0; k < count - 1; k++) {
            int end = s.indexOf(sep, start);
            fields[k] = s.substring(start, end);
            start = end + 1;
        }
        fields[count - 1] = s.substring(start);
        return fields;
    }

    // As split, with a separator of several characters; no match gives { s }
    public static final String[] splitOn(String s, String delim) {
        if (s == null) {
            return new String[0];
        }
        // An empty delimiter would match at every position and never advance, so it is refused.
        if (delim == null || delim.length() == 0) {
            return new String[] { s };
        }
        Vector fields = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(delim, start)) >= 0) {
            fields.addElement(s.substring(start, end));
            start = end + delim.length();
        }
        fields.addElement(s.substring(start));
        return toArray(fields);
    }

    // A header list: the items trimmed, empty ones dropped
    public static final String[] splitList(String s, char sep) {
        String[] fields = split(s, sep);
        Vector items = new Vector(fields.length);
        for (int i = 0; i < fields.length; i++) {
            String item = fields[i].trim();
            if (item.length() > 0) {
                items.addElement(item);
            }
        }
        return toArray(items);
    }

    private static String[] toArray(Vector v) {
        String[] array = new String[v.size()];
        v.copyInto(array);
        return array;
    }

    // "k=v k=v" into a table: the key is the text before the first kvSep, the value the rest.
    // Entries without a key are skipped; no text gives an empty table.
    public static final Hashtable parseMap(String s, char entrySep, char kvSep) {
        Hashtable map = new Hashtable();
        String[] entries = split(s, entrySep);
        for (int i = 0; i < entries.length; i++) {
            int k = entries[i].indexOf(kvSep);
            // k > 0 skips entries with no kvSep and entries with an empty key. "a=1=2" maps a to
            // "1=2", and a repeated key keeps the last value.
            if (k > 0) {
                map.put(entries[i].substring(0, k), entries[i].substring(k + 1));
            }
        }
        return map;
    }

    // Bytes

    public static final byte[] toBytes(String s) throws UnsupportedEncodingException {
        return s.getBytes("UTF-8");
    }

    // UTF-8 bytes, for callers that cannot handle the exception
    public static final byte[] encode(String s) {
        try {
            return toBytes(s);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            return s.getBytes();
        }
    }

    // Percent-encoding

    private static boolean isAsciiLetterOrDigit(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    // Bytes that are letters, digits or in safe stay as they are, the others become %XX
    private static void appendEncoded(StringBuffer sb, byte[] bytes, String safe, boolean plusForSpace) {
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed. The mask gives 0 to 255, so UTF-8 bytes of 0x80 and above are
            // always escaped.
            int b = bytes[i] & 0xff;
            if (b == ' ' && plusForSpace) {
                sb.append('+');
            } else if (b < 0x80 && (isAsciiLetterOrDigit(b) || safe.indexOf(b) >= 0)) {
                sb.append((char) b);
            } else {
                // The high and low nibbles: 0xC3 becomes "%C3".
                sb.append('%').append(HEX[b >> 4]).append(HEX[b & 15]);
            }
        }
    }

    // A form value as application/x-www-form-urlencoded UTF-8; null stays null
    public static final String formEncode(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length() + 16);
        appendEncoded(sb, encode(value), FORM_SAFE, true);
        return sb.toString();
    }

    // Appends the form field name=value of a GET query; a field without a name adds nothing
    public static final void appendPair(StringBuffer sb, byte[] name, String value) {
        if (name == null) {
            return;
        }
        appendEncoded(sb, name, FORM_SAFE, true);
        sb.append('=');
        if (value != null) {
            appendEncoded(sb, encode(value), FORM_SAFE, true);
        }
    }

    // The page URL sent in the Velvavio-J2ME-Host header. Scheme, for the proxy to undo:
    // the URL is taken as UTF-8 bytes; ASCII letters, digits and - _ . * ~ : / ? # [ ] @ ! $ & ' ( ) , ; =
    // stay as they are, every other byte (space, controls, non-ASCII, '%', '+', ...) becomes %XX
    // (upper-case hex). One plain percent-decode of the value, the bytes read as UTF-8, gives the
    // URL back exactly (no '+' is left, so a form decoder such as URLDecoder gives the same result).
    public static final String encodeHost(String url) {
        if (url == null) {
            // Unlike the other encoders, a null URL gives an empty value, not null.
            return "";
        }
        StringBuffer sb = new StringBuffer(url.length() + 16);
        appendEncoded(sb, encode(url), HOST_SAFE, false);
        return sb.toString();
    }

    // Escapes, as UTF-8 %XX, what may not appear in a URL: controls, space, non-ASCII and
    // " < > \ ^ ` { | }. Everything else, '%' included, stays, so existing escapes are kept.
    public static final String encodeUrl(String url) {
        if (url == null) {
            return null;
        }
        StringBuffer sb = null;
        int len = url.length();
        int i = 0;
        while (i < len) {
            if (!isUrlChar(url.charAt(i))) {
                // The buffer is only made at the first character to escape. A URL with none comes
                // back as the same instance.
                if (sb == null) {
                    sb = new StringBuffer(len + 16);
                    sb.append(url.substring(0, i));
                }
                // encode a run at once so that surrogate pairs stay together
                int end = i + 1;
                while (end < len && !isUrlChar(url.charAt(end))) {
                    end++;
                }
                appendEncoded(sb, encode(url.substring(i, end)), "", false);
                i = end;
            } else {
                if (sb != null) {
                    sb.append(url.charAt(i));
                }
                i++;
            }
        }
        return sb == null ? url : sb.toString();
    }

    private static boolean isUrlChar(char c) {
        return c > ' ' && c < 0x7f && URL_UNSAFE.indexOf(c) < 0;
    }

    // Decodes the %XX escapes of characters that need none (letters, digits, - . _ ~);
    // the other escapes stay, so the URL keeps its meaning
    public static final String decodeUrl(String url) {
        // Without '%' there is nothing to decode, and the same instance is returned.
        if (url == null || url.indexOf('%') < 0) {
            return url;
        }
        int len = url.length();
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c = url.charAt(i);
            int hi;
            int lo;
            // Needs two hex digits after '%'. "%7Euser" gives "~user", while "%2F" stays.
            if (c == '%' && i + 2 < len
                    && (hi = Character.digit(url.charAt(i + 1), 16)) >= 0
                    && (lo = Character.digit(url.charAt(i + 2), 16)) >= 0) {
                int d = (hi << 4) | lo;
                if (isAsciiLetterOrDigit(d) || d == '-' || d == '.' || d == '_' || d == '~') {
                    sb.append((char) d);
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // MIDP platforms dial "tel:" URLs; a WTAI make-call link is turned into one
    public static final String toPlatformUrl(String url) {
        if (url != null && url.toLowerCase().startsWith("wtai://wp/mc;")) {
            return "tel:" + url.substring(13);
        }
        return url;
    }

    public static final String replaceAll(String s, String from, String to) {
        // An empty pattern would match everywhere without advancing.
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        int i = s.indexOf(from);
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        int start = 0;
        while (i >= 0) {
            sb.append(s.substring(start, i)).append(to);
            // Matches do not overlap and are taken left to right: "aaa" with "aa" to "b" gives
            // "ba".
            start = i + from.length();
            i = s.indexOf(from, start);
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    // Text sent where only ASCII survives: characters above 0x7f become &#N;
    public static final String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = null;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                if (sb != null) {
                    sb.append(c);
                }
                continue;
            }
            if (sb == null) {
                sb = new StringBuffer(len + 16);
                sb.append(s.substring(0, i));
            }
            int code = c;
            // A surrogate pair becomes one code point. 0xD83D 0xDE00 gives 0x10000 + (0x3D << 10)
            // + 0x200 = 128512, so "&#128512;". A lone surrogate keeps its own value.
            if (c >= 0xd800 && c <= 0xdbff && i + 1 < len
                    && s.charAt(i + 1) >= 0xdc00 && s.charAt(i + 1) <= 0xdfff) {
                code = 0x10000 + ((c - 0xd800) << 10) + (s.charAt(++i) - 0xdc00);
            }
            sb.append("&#").append(code).append(';');
        }
        return sb == null ? s : sb.toString();
    }

    // "user:password" as the proxy's Authenticate body: Base64 of its UTF-8 bytes,
    // ready for an HTTP "Authorization: Basic" header
    public static final String toBase64(String credentials) {
        byte[] data = encode(credentials);
        // Every 3 bytes give 4 characters, padded with '=': 5 bytes give 8 characters.
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xff;
            }
            sb.append(BASE64.charAt(n >> 18));
            sb.append(BASE64.charAt((n >> 12) & 63));
            // A short last group still yields 4 characters; the missing ones are '='.
            sb.append(i + 1 < data.length ? BASE64.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    // URLs

    // A typed address without a scheme is taken as http
    public static final String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        if (url.indexOf("://") < 0) {
            return "http://" + url;
        }
        return url;
    }

    // True when s starts with a scheme ("http:", "tab:", "mailto:", ...)
    private static boolean hasScheme(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == ':') {
                return i > 0;
            }
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            // A scheme starts with a letter, then letters, digits, '+', '-' or '.', and ends at
            // ':'. "tab:3" has one, "a/b:c" and ":x" do not.
            if (!letter && (i == 0 || !(c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
                return false;
            }
        }
        return false;
    }

    private static int indexOfAny(String s, String chars, int from) {
        int len = s.length();
        for (int i = from; i < len; i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        // No match gives the length, so a substring up to it takes the rest.
        return len;
    }

    // Resolves href against the page URL base; an href with a scheme, or no base, gives href itself
    public static final String resolveUrl(String base, String href) {
        if (href == null) {
            return null;
        }
        if (base == null || base.length() == 0 || hasScheme(href) || !hasScheme(base)) {
            return href;
        }
        int schemeEnd = base.indexOf(':') + 1;
        if (href.startsWith("//")) {
            return base.substring(0, schemeEnd) + href;
        }
        // A base without "//" after the scheme has an empty authority.
        int authorityEnd = base.startsWith("//", schemeEnd) ? indexOfAny(base, "/?#", schemeEnd + 2) : schemeEnd;
        int pathEnd = indexOfAny(base, "?#", authorityEnd);
        if (href.length() == 0 || href.charAt(0) == '#') {
            return base.substring(0, indexOfAny(base, "#", pathEnd)) + href;
        }
        if (href.charAt(0) == '?') {
            // A query href replaces the base query and fragment.
            return base.substring(0, pathEnd) + href;
        }
        String path;
        if (href.charAt(0) == '/') {
            path = href;
        } else {
            String basePath = base.substring(authorityEnd, pathEnd);
            path = basePath.substring(0, basePath.lastIndexOf('/') + 1) + href;
            if (path.charAt(0) != '/') {
                path = "/" + path;
            }
        }
        return base.substring(0, authorityEnd) + removeDotSegments(path);
    }

    // "/a/b/../c/./d" gives "/a/c/d"; the query and fragment are left alone
    private static String removeDotSegments(String path) {
        int end = indexOfAny(path, "?#", 0);
        String[] segments = split(path.substring(0, end), '/');
        Vector kept = new Vector(segments.length);
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            if (segment.equals(".") || segment.equals("..")) {
                // the first, empty segment is the root and stays
                if (segment.equals("..") && kept.size() > 1) {
                    kept.removeElementAt(kept.size() - 1);
                }
                // A trailing "." or ".." keeps a closing slash: "/a/b/.." gives "/a/", and "/../x"
                // gives "/x".
                if (last) {
                    kept.addElement("");
                }
            } else {
                kept.addElement(segment);
            }
        }
        StringBuffer sb = new StringBuffer(path.length());
        for (int i = 0; i < kept.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append((String) kept.elementAt(i));
        }
        return sb.append(path.substring(end)).toString();
    }

    // Text

    // The longest start of s that is at most width pixels wide in font
    public static final String clipText(int width, String s, Font font) {
        // The binary search below relies on the whole text not fitting.
        if (s == null || font.stringWidth(s) <= width) {
            return s;
        }
        // fits(low) holds, fits(high) does not
        int low = 0;
        int high = s.length();
        while (high - low > 1) {
            // The unsigned shift keeps the midpoint correct even if the sum overflows.
            int mid = (low + high) >>> 1;
            if (font.substringWidth(s, 0, mid) <= width) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return s.substring(0, low);
    }

    public static final String concat(String prefix, String value) {
        return prefix + value;
    }

    public static final char[] toChars(String s) {
        return s == null ? new char[0] : s.toCharArray();
    }

    public static final boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    // A character of an entity name such as "amp" or "frac12"
    public static final boolean isNameChar(char c) {
        return isAsciiLetterOrDigit(c);
    }

    // Not null and not only blanks
    public static final boolean isUsable(String s) {
        return s != null && s.trim().length() > 0;
    }

    // whole: text equals query; otherwise text contains query
    public static final boolean matches(String query, String text, boolean whole) {
        if (query == null || text == null) {
            return false;
        }
        return whole ? text.equals(query) : text.indexOf(query) >= 0;
    }

    // One line of the traffic statistics: "<label> <pages> / <kilobytes> KB"
    public static final String formatStat(String label, int pages, long bytes) {
        // Rounded up to whole kilobytes: 1025 bytes give 2, and zero or negative counts give 0.
        long kilobytes = bytes > 0 ? (bytes + 1023) / 1024 : 0;
        return new StringBuffer().append(label).append(' ').append(pages > 0 ? pages : 0)
                .append(" / ").append(kilobytes).append(" KB").toString();
    }
}
