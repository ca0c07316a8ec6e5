package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * The attributes of the tag being parsed. HtmlParser writes them straight
 * into the arrays: attribute k has the id names[k] and the value
 * text[valueStarts[k] .. valueStarts[k] + valueLengths[k]], entities already
 * decoded; an attribute without a value has an empty one. The text buffer is
 * shared with the text runs between tags. Readers ask by attribute id, or by
 * the index indexOf returned.
 */
public final class RecordReader {
    // what the number readers give for a value that is there but is no number
    private static final int NOT_A_NUMBER = -666;

    public int[] names = new int[32];
    public short[] valueStarts = new short[32];
    public short[] valueLengths = new short[32];
    public int count = 0;
    public char[] text = new char[2048];
    public int textLength = 0;

    private RecordReader() {
    }

    public static final RecordReader create() {
        return new RecordReader();
    }

    // forgets the attributes (and the text) of the last tag
    public final void reset() {
        for (int k = 0; k < this.count; k++) {
            this.valueStarts[k] = 0;
            this.valueLengths[k] = 0;
        }
        this.count = 0;
        this.textLength = 0;
    }

    // index of the attribute, -1 when the tag does not have it
    public final int indexOf(int id) {
        for (int k = 0; k < this.count; k++) {
            if (this.names[k] == id) {
                return k;
            }
        }
        return -1;
    }

    public final boolean hasAttr(int id) {
        return this.indexOf(id) >= 0;
    }

    public final int lengthAt(int index) {
        return index >= 0 && index < this.count ? this.valueLengths[index] : 0;
    }

    // value of attribute index, null for -1
    public final String valueAt(int index) {
        if (index < 0 || index >= this.count) {
            return null;
        }
        return new String(this.text, this.valueStarts[index], this.valueLengths[index]);
    }

    public final String getString(int id) {
        return this.valueAt(this.indexOf(id));
    }

    // the value as UTF-8, null when the tag does not have the attribute
    public final byte[] getBytes(int id) {
        String value;
        if ((value = this.getString(id)) == null) {
            return null;
        }
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    // copies the value of attribute index into dst at offset, one byte per char
    public final void copyTo(int index, int offset, byte[] dst) {
        int start = this.valueStarts[index];
        for (int i = 0, length = this.valueLengths[index]; i < length; i++) {
            dst[offset + i] = (byte) this.text[start + i];
        }
    }

    /**
     * The number in attribute index: decimal with an optional sign, or a
     * colour #rrggbb (#rgb) as 0xrrggbb. -1 for index -1, -666 when the
     * value is no number.
     */
    public final int intAt(int index) {
        if (index < 0 || index >= this.count) {
            return -1;
        }
        int start = this.valueStarts[index];
        int end = start + this.valueLengths[index];
        while (start < end && this.text[start] <= ' ') {
            start++;
        }
        while (end > start && this.text[end - 1] <= ' ') {
            end--;
        }
        if (start == end) {
            return NOT_A_NUMBER;
        }
        if (this.text[start] == '#') {
            int digits = end - start - 1;
            if (digits != 6 && digits != 3) {
                return NOT_A_NUMBER;
            }
            int rgb = 0;
            while (++start < end) {
                int digit;
                if ((digit = Character.digit(this.text[start], 16)) < 0) {
                    return NOT_A_NUMBER;
                }
                rgb = rgb << 4 | digit;
                if (digits == 3) {
                    rgb = rgb << 4 | digit;
                }
            }
            return rgb;
        }
        boolean negative = this.text[start] == '-';
        if ((negative || this.text[start] == '+') && ++start == end) {
            return NOT_A_NUMBER;
        }
        int value = 0;
        for (; start < end; start++) {
            int digit;
            if ((digit = Character.digit(this.text[start], 10)) < 0 || value > (Integer.MAX_VALUE - digit) / 10) {
                return NOT_A_NUMBER;
            }
            value = value * 10 + digit;
        }
        return negative ? -value : value;
    }

    // the number of the attribute: -1 when absent, -666 when no number
    public final int getInt(int id) {
        return this.intAt(this.indexOf(id));
    }

    // the number or colour of the attribute, -1 when absent or no number
    public final int getIntAttr(int id) {
        int value;
        return (value = this.getInt(id)) == NOT_A_NUMBER ? -1 : value;
    }

    // whether the value of the attribute is s (ignoring case unless caseSensitive)
    public final boolean attrEquals(int id, String s, boolean caseSensitive) {
        int index;
        return (index = this.indexOf(id)) >= 0 && this.valueLengths[index] == s.length()
            && this.hasPrefixAt(index, s, caseSensitive);
    }

    // whether the value of attribute index starts with prefix (ignoring case unless caseSensitive)
    public final boolean hasPrefixAt(int index, String prefix, boolean caseSensitive) {
        if (index < 0 || index >= this.count || this.valueLengths[index] < prefix.length()) {
            return false;
        }
        for (int i = 0, start = this.valueStarts[index]; i < prefix.length(); i++) {
            char c = this.text[start + i];
            char p = prefix.charAt(i);
            if (c != p && (caseSensitive || Character.toLowerCase(c) != Character.toLowerCase(p))) {
                return false;
            }
        }
        return true;
    }
}
