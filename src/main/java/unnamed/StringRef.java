/*
 * Holds one form value as a slice of a single growing char buffer shared by all instances, plus an
 * optional alternate slice, and writes it out either as index=value or as raw text. allocate only
 * reserves space; the caller then fills it directly in charPool.
 */
package unnamed;

public final class StringRef {

    public static char[] charPool;
    /**
     * Next free position in charPool; slices are only appended, never freed.
     */
    private static int poolSize = 0;
    public int index;
    public BaseComponent child = null;
    public int start = -1;
    public int length = -1;
    private int end = -1;
    public int altStart = -1;
    public int altLength = -1;
    public boolean raw = false;

    static {
        charPool = new char[256];
    }

    public StringRef(int idx) {
        index = idx;
    }

    public final int allocate(int len, boolean alt) {
        if (len < 0) {
            return -1;
        }
        // A main slice is reused in place when its reserved span still fits len, while alternate
        // slices always get fresh space.
        if (!alt && start >= 0 && end - start >= len) {
            length = len;
            return start;
        }
        int size;
        if (poolSize + len > charPool.length) {
            // When the overflow exceeds the current size, the new size is the overflow plus double
            // the size. With size 256 and poolSize 250, len 400 gives 394 + 512 = 906, while len
            // 20 simply doubles the size to 512.
            if (poolSize + len - charPool.length > charPool.length) {
                size = poolSize + len - charPool.length + (charPool.length << 1);
            } else {
                size = charPool.length << 1;
            }
            char alloc[] = new char[size];
            System.arraycopy(charPool, 0, alloc, 0, poolSize);
            charPool = alloc;
        }
        if (alt) {
            altStart = poolSize;
            altLength = len;
        } else {
            start = poolSize;
            length = len;
            end = start + len;
        }
        poolSize += len;
        if (alt) {
            return altStart;
        }
        return start;
    }

    public final boolean appendTo(StringBuffer out) {
        if (child != null) {
            return child.appendText(out);
        }
        // A ref with no main slice writes nothing and returns false, even when it has an alternate
        // slice.
        if (start < 0) {
            return false;
        }
        if (!raw) {
            int digits = ValueAccessor.digitCount(index);
            int base = 1;
            int pow;
            // base becomes 10^(digits-1); for index 305 the loop emits '3', '0', '5', each as
            // ASCII 48 plus the digit.
            for (pow = digits - 1; pow > 0; pow--) {
                base *= 10;
            }
            int num = index;
            int i = digits;
            while (i > 0) {
                out.append((char) ((num / base) + 48));
                num %= base;
                base /= 10;
                i--;
            }
            out.append('=');
            String value;
            // A negative length selects the alternate slice.
            if (length < 0) {
                value = StringUtil.formEncode(String.valueOf(charPool, altStart, altLength));
            } else {
                value = StringUtil.formEncode(String.valueOf(charPool, start, length));
            }
            if (value != null) {
                int len = value.length();
                for (i = 0; i < len; i++) {
                    out.append(value.charAt(i));
                }
            }
        } else {
            int stop;
            int i;
            if (length < 0) {
                i = altStart;
                stop = altStart + altLength;
            } else {
                i = start;
                stop = start + length;
            }
            while (i < stop) {
                out.append(charPool[i]);
                i++;
            }
        }
        return true;
    }

}
