/*
 * Tests the StringUtil text helpers against fixed strings and against java.net's URLEncoder and
 * URLDecoder. The helpers cover splitting, number parsing with defaults and key/value map parsing.
 * They also cover form and URL percent-encoding, base64, character-reference escaping and relative
 * URL resolution. A local percentDecode reverses one layer of %XX escapes, so the tests can check
 * that one decode restores the original text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.junit.Test;

public class StringUtilTest {

    // What the proxy does with an encoded value: %XX to bytes, the bytes read as UTF-8
    private static String percentDecode(String s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                // The two hex digits after '%' become one byte and are then skipped; a '%' near
                // the end with fewer than two characters after it throws, which fails the calling
                // test.
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // write(int) keeps only the low 8 bits, so this is exact only for ASCII input,
                // which encodeHost's output is checked to be.
                out.write(c);
            }
        }
        // Multi-byte escapes are joined before decoding, so %C3%BC comes back as one character, ü.
        return new String(out.toByteArray(), "UTF-8");
    }

    @Test
    public void splitKeepsEveryField() {
        // Empty fields are kept, trailing ones too: "a,,b," gives four fields, the second and
        // fourth empty.
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a,,b,", ','));
        // BrowserSession's saved cookies begin with a separator
        assertArrayEquals(new String[] {"", "0", "v", "n"}, StringUtil.split("\u001e0\u001ev\u001en", '\u001e'));
        // An empty string gives one empty field, not an empty array.
        assertArrayEquals(new String[] {""}, StringUtil.split("", ','));
        assertArrayEquals(new String[] {"0020-007E", "00A0-00FF"}, StringUtil.splitOn("0020-007E][00A0-00FF", "]["));
        assertArrayEquals(new String[] {"no delimiter"}, StringUtil.splitOn("no delimiter", "').value+'"));
        // Splitting on "/" gives "http:", "", "jscallback", "a", "b", "7", so index 2 is the host
        // and index 5 the last segment.
        String[] tokens = StringUtil.splitOn("http://jscallback/a/b/7", "/");
        assertEquals("jscallback", tokens[2]);
        assertEquals("7", tokens[5]);
        // Set-Cookie lists: items trimmed, empty ones dropped
        assertArrayEquals(new String[] {"a=1", "b=2; max-age=60"}, StringUtil.splitList(" a=1, ,b=2; max-age=60 ", ','));
    }

    @Test
    public void numbersFallBackToTheDefault() {
        // A null or empty string gives the default, and surrounding spaces and a leading minus are
        // accepted.
        assertEquals(10240, StringUtil.parseInt(null, 10240));
        assertEquals(42, StringUtil.parseInt(" 42 ", 0));
        assertEquals(-3, StringUtil.parseInt("-3", 0));
        assertEquals(5, StringUtil.parseInt("5px", 5));
        assertEquals(-1, StringUtil.parseInt("", -1));
    }

    @Test
    public void parseMapReadsTheConfiguration() {
        // Velvavio-Configuration as nWeb.getConfig reads it
        Hashtable config = StringUtil.parseMap("Host=demo1.example Port=80  Customer-Header=a=b junk", ' ', '=');
        assertEquals("demo1.example", config.get("Host"));
        assertEquals("80", config.get("Port"));
        assertEquals("a=b", config.get("Customer-Header"));
        assertEquals(3, config.size());
        // option 49 is unset at first: the meta table must still exist
        assertEquals(0, StringUtil.parseMap(null, '\u001e', '=').size());
        // LinkItem's fields: the first one has no key
        Hashtable fields = StringUtil.parseMap("http://x/\u001ef\u001ftab://w", (char) 30, (char) 31);
        assertEquals("tab://w", fields.get("f"));
        assertEquals(1, fields.size());
    }

    @Test
    public void formValuesAreUrlEncodedUtf8() throws Exception {
        // The value mixes space, the form delimiters &, = and +, a literal %, a slash and
        // non-ASCII letters; it must match URLEncoder's UTF-8 output, with space as '+', and
        // decode back unchanged.
        String value = "a b&c=d+e%/\u00e4\u20ac";
        assertEquals(URLEncoder.encode(value, "UTF-8"), StringUtil.formEncode(value));
        assertEquals(value, URLDecoder.decode(StringUtil.formEncode(value), "UTF-8"));
        assertNull(StringUtil.formEncode(null));

        StringBuffer query = new StringBuffer();
        // Key bytes and value are encoded the same way: "q name" becomes q+name and ü becomes
        // %C3%BC. A null key appends nothing, so the buffer is unchanged after the second call.
        StringUtil.appendPair(query, "q name".getBytes("UTF-8"), "\u00fc");
        assertEquals("q+name=%C3%BC", query.toString());
        StringUtil.appendPair(query, null, "dropped");
        assertEquals("q+name=%C3%BC", query.toString());
    }

    @Test
    public void urlEncodingKeepsEscapesAndRoundTrips() throws Exception {
        String url = "http://h:80/d\u00e4 r/x?q=%25&w=\u20ac";
        // Encoding turns ä into %C3%A4, € into %E2%82%AC and the space into %20, and leaves the
        // existing %25 alone. One percentDecode then gives the original with that %25 read as '%'.
        String sent = StringUtil.decodeUrl(StringUtil.encodeUrl(url));
        assertEquals("http://h:80/d%C3%A4%20r/x?q=%25&w=%E2%82%AC", sent);
        assertEquals(url.replace("%25", "%"), percentDecode(sent));
        // escapes of plain characters are undone, the others kept
        assertEquals("A~%2F%2525", StringUtil.decodeUrl("%41%7e%2F%2525"));
        assertEquals("%25%32%35", StringUtil.replaceAll("%2525", "%2525", "%25" + "%32" + "%35"));
    }

    @Test
    public void encodeHostIsUndoneByOnePercentDecode() throws Exception {
        // The third address has non-Latin letters and a character outside the BMP, written as a
        // surrogate pair.
        String[] urls = {
            "http://example.com/a/b.html?x=1&y=2",
            "http://example.com/s\u00fc\u00df e/?q=a+b&r=%2F#top",
            "https://\u4f8b\u3048.jp/\ud83d\ude00",
        };
        for (int i = 0; i < urls.length; i++) {
            String header = StringUtil.encodeHost(urls[i]);
            for (int k = 0; k < header.length(); k++) {
                // Every header character must lie strictly between space and DEL, which is
                // printable ASCII only.
                assertTrue(header, header.charAt(k) > ' ' && header.charAt(k) < 0x7f);
            }
            assertEquals(urls[i], percentDecode(header));
            // URLDecoder also reads '+' as space, so matching it on "q=a+b" means encodeHost must
            // escape the '+'; likewise the source's "%2F" must be escaped so it survives one
            // decode.
            assertEquals(urls[i], URLDecoder.decode(header, "UTF-8"));
        }
        // An address with nothing to escape comes back unchanged.
        assertEquals("http://example.com/a/b.html?x=1&y=2", StringUtil.encodeHost(urls[0]));
    }

    @Test
    public void credentialsAndHiddenValuesBecomeAscii() {
        // RFC 7617's example
        assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", StringUtil.toBase64("Aladdin:open sesame"));
        // A two-byte input gets one '=' of padding.
        assertEquals("dTo=", StringUtil.toBase64("u:"));
        // Non-ASCII characters become decimal references, and a surrogate pair becomes one
        // reference to its code point, 128512.
        assertEquals("a&#233;&#8364;&#128512;", StringUtil.escape("a\u00e9\u20ac\ud83d\ude00"));
    }

    @Test
    public void relativeUrlsResolveAgainstThePage() {
        String base = "http://h/dir/page.html?q=1#f";
        assertEquals("http://h/dir/img.png", StringUtil.resolveUrl(base, "img.png"));
        // From /dir/page.html, "../x" climbs out of dir to the root.
        assertEquals("http://h/x", StringUtil.resolveUrl(base, "../x"));
        assertEquals("http://h/root?a", StringUtil.resolveUrl(base, "/root?a"));
        // A fragment-only link keeps the base's path and query and swaps only the fragment.
        assertEquals("http://h/dir/page.html?q=1#top", StringUtil.resolveUrl(base, "#top"));
        // A scheme-relative link takes the base's scheme, here http.
        assertEquals("http://o/p", StringUtil.resolveUrl(base, "//o/p"));
        assertEquals("http://h/a.png", StringUtil.resolveUrl("http://h", "a.png"));
        // links with their own scheme stay as they are
        assertEquals("tab://go()", StringUtil.resolveUrl(base, "tab://go()"));
        // A null base returns the link as given, and a null link gives null.
        assertEquals("x.png", StringUtil.resolveUrl(null, "x.png"));
        assertNull(StringUtil.resolveUrl(base, null));
        assertEquals("http://example.com", StringUtil.normalizeUrl(" example.com "));
        // A WTAI make-call link becomes a tel: address with the same number.
        assertEquals("tel:+123", StringUtil.toPlatformUrl("wtai://wp/mc;+123"));
    }
}
