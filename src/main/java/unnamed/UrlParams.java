/*
 * Collects components whose query fragments are joined into one query string, plus a separate
 * fallback list that hasParam also searches. The static helpers sort a numeric tag into one of
 * four ranges and use that range to give a length for the tagged record at an offset in a
 * StreamBuffer, reading count or length fields from the stream where needed.
 */
package unnamed;

import java.util.Vector;

/**
 * URL parameter definitions.
 *
 */
public class UrlParams {
    public int kind;
    public String action;
    public String name;
    private Vector params;
    private Vector fallbacks;

    /**
     * Action and name are read from the attribute reader by numeric key; kind starts at 0.
     */
    public UrlParams(RecordReader attrs) {
        this.kind = 0;
        this.action = attrs.getString(11369);
        this.name = attrs.getString(12026);
        this.params = new Vector(4, 4);
        this.fallbacks = new Vector(2, 2);
    }

    /**
     * Joins each param's appendQuery output with '&', skipping empty outputs; '&' is written only
     * after something is already in the result. Outputs a=1, empty, b=2 give a=1&b=2.
     */
    public final String buildQuery() {
        StringBuffer sb2 = new StringBuffer(256);
        StringBuffer sb = new StringBuffer(128);
        if (this.params.size() > 0) {
            ((BaseComponent) this.params.elementAt(0)).appendQuery(sb);
            if (sb.length() > 0) {
                sb2.append(sb);
            }
            for (int j = 1; j < this.params.size(); j++) {
                sb.setLength(0);
                ((BaseComponent) this.params.elementAt(j)).appendQuery(sb);
                if (sb.length() > 0) {
                    if (sb2.length() > 0) {
                        sb2.append('&');
                    }
                    sb2.append(sb);
                }
            }
        }
        return sb2.toString();
    }

    /**
     * Null components are rejected with false.
     */
    public final boolean addParam(BaseComponent a) {
        if (a != null) {
            this.params.addElement(a);
            return true;
        }
        return false;
    }

    /**
     * Returns false only when fallbacks is null, as with the no-arg constructor, which leaves both
     * vectors unset.
     */
    public final boolean addFallback(BaseComponent a) {
        if (this.fallbacks != null) {
            this.fallbacks.addElement(a);
            return true;
        }
        return false;
    }

    public final boolean hasParam(BaseComponent a) {
        if ((this.params.contains(a)) || (this.fallbacks.contains(a))) {
            return true;
        }
        return false;
    }

    public UrlParams() {}

    /**
     * Tags 0-100 give 0, 101-150 give 1, and 151-200 give 2; anything else, including negative
     * tags, gives 3.
     */
    public static int classify(int tag) {
        if ((tag >= 0) && (tag <= 200)) {
            if (tag <= 100)
                return 0;
            if (tag <= 150)
                return 1;
            if (tag <= 200)
                return 2;

            return 3;
        }
        return 3;
    }

    /**
     * Class 0 tags have fixed lengths, except 13, 18 and 19, which add the short read at offset+9
     * to 11. In class 1, tag 101 is 4 plus 8 times the byte at offset+3, so a count of 5 gives 44;
     * tag 102 uses 4 per count, and 103 is 11. Any class 2 tag is the short at offset+1 plus 3.
     * Unlisted tags and class 3 give 0.
     */
    public static int encodedLength(int tag, int offset, StreamBuffer stream) {
        int fixed;
        if ((fixed = classify(tag)) == 0) {
            switch (tag) {
                case 4 :
                case 5 :
                case 9 :
                case 10 :
                case 11 :
                    return 2;

                case 12 :
                    return 1;

                case 14 :
                case 6 :
                    return 11;

                case 16 :
                case 17 :
                case 1 :
                case 2 :
                case 3 :
                    return 9;

                case 8 :
                    return 16;

                case 7 :
                    return 12;

                case 18 :
                case 19 :
                case 13 :
                    return 11 + stream.readShort(offset + 9);

                case 0 :
                    return 5;
            }
        } else if (fixed == 1) {
            switch (tag) {
                case 101 :
                    return 4 + (stream.readByte(offset + 3) << 3);

                case 102 :
                    return 4 + (stream.readByte(offset + 3) << 2);

                case 103 :
                    return 11;
            }
        } else if (fixed == 2) {
            return stream.readShort(offset + 1) + 3;
        }
        return 0;
    }
}
