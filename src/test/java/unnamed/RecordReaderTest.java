/*
 * Fills a RecordReader by hand, as the parser would: each quoted attribute's value goes into one
 * shared text buffer, with its id, start and length kept at the same slot. The tests then check
 * the typed lookups on it. The first test covers numbers and colours, including the two different
 * results for a value that is there but not a number and for an id that is absent. The second
 * covers string comparison, presence, copying out and reset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Attribute values as HtmlParser leaves them, read as strings, numbers and colours. */
public class RecordReaderTest {

    // what HtmlParser does for one attribute with a quoted value
    private static void add(RecordReader attrs, int id, String value) {
        // The slot is count, so names, valueStarts and valueLengths stay parallel; count moves on
        // only at the end.
        attrs.names[attrs.count] = id;
        // The start points one past the opening quote: with textLength 0 the quote lands at 0 and
        // the value starts at 1.
        attrs.valueStarts[attrs.count] = (short) (attrs.textLength + 1);
        attrs.text[attrs.textLength++] = '"';
        // The value follows the quote with no closing quote, so " 20 " fills slots 1..4 and the
        // next quote goes at 5.
        value.getChars(0, value.length(), attrs.text, attrs.textLength);
        attrs.textLength += value.length();
        attrs.valueLengths[attrs.count] = (short) value.length();
        attrs.count++;
    }

    @Test
    public void numbersAndColours() {
        RecordReader attrs = RecordReader.create();
        add(attrs, 14066, " 20 ");
        add(attrs, 9817, "#1a2B3c");
        add(attrs, 10811, "#fa0");
        add(attrs, 12009, "50%");
        add(attrs, 13230, "-3");
        // The spaces around " 20 " don't stop it reading as 20.
        assertEquals(20, attrs.getInt(14066));
        // Hex digits are read in either case, and the three-digit "#fa0" doubles each digit to ff,
        // aa and 00.
        assertEquals(0x1a2b3c, attrs.getIntAttr(9817));
        assertEquals(0xffaa00, attrs.getInt(10811));
        assertEquals(-3, attrs.intAt(attrs.indexOf(13230)));
        // there but no number: -666 from getInt, -1 from getIntAttr
        assertEquals(-666, attrs.getInt(12009));
        assertEquals(-1, attrs.getIntAttr(12009));
        // not there
        assertEquals(-1, attrs.getInt(3617));
        assertEquals(-1, attrs.getIntAttr(3617));
    }

    @Test
    public void stringsFlagsAndReset() {
        RecordReader attrs = RecordReader.create();
        add(attrs, 13028, "PassWord");
        add(attrs, 10113, "");
        add(attrs, 10540, "www.x.org/a");
        // A third argument of false compares ignoring case and true compares exactly; a prefix
        // such as "pass" or an absent id never matches.
        assertTrue(attrs.attrEquals(13028, "password", false));
        assertFalse(attrs.attrEquals(13028, "password", true));
        assertFalse(attrs.attrEquals(13028, "pass", false));
        assertFalse(attrs.attrEquals(12026, "pass", false));
        // An empty value still counts as present and reads as "", while an absent id gives null.
        assertTrue(attrs.hasAttr(10113));
        assertEquals("", attrs.getString(10113));
        assertNull(attrs.getString(12026));
        assertNull(attrs.getBytes(12026));
        assertNull(attrs.valueAt(-1));

        // <base href> made absolute the way HtmlRenderer does it
        int k = attrs.indexOf(10540);
        assertFalse(attrs.hasPrefixAt(k, "http", false));
        // Seven bytes are left free in front, and copyTo writes the value starting at offset 7 of
        // merged.
        byte[] merged = new byte[7 + attrs.lengthAt(k)];
        attrs.copyTo(k, 7, merged);
        assertEquals("www.x.org/a", new String(merged, 7, merged.length - 7));

        // reset clears count and textLength, and also the stored length of slot 0.
        attrs.reset();
        assertEquals(0, attrs.count);
        assertEquals(0, attrs.textLength);
        assertFalse(attrs.hasAttr(13028));
        assertEquals(0, attrs.valueLengths[0]);
    }
}
