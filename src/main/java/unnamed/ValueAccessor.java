/*
 * Reads the text and count of one entry in a ResourceTable, optionally prefixing the text with a
 * page string from the table's document. Static helpers check a char range for non-whitespace and
 * write ints as decimal digits into char arrays.
 */
package unnamed;

import java.io.IOException;

public class ValueAccessor implements TextSource {
  private int index;
  private ResourceTable source;

  public ValueAccessor(ResourceTable resourceTable, int index) {
    source = resourceTable;
    this.index = index;
  }

  /**
   * When int field 13 holds a document index, the result is that page string followed by string
   * field 14, or null if either is missing; otherwise field 14 alone is returned. Any exception
   * gives null.
   */
  public final String getText() {
    try {
      ResourceTable resourceTable = source;
      int entryIndex = index;

      String text = null;
      String value = resourceTable.findString(entryIndex, 14);
      int documentIndex;
      if ((documentIndex =
                  resourceTable.findInt(
                      entryIndex,
                      13))
              != -1) {
        String prefix = resourceTable.document.readPageString(documentIndex);
        if (value != null && prefix != null) {
          text =
              StringUtil.concat(prefix, value);
        }
        return text;
      }
      return value;
    } catch (Exception iOException) {
      return null;
    }
  }

  public final String getTextAt(int position) {
    return null;
  }

  public final int getCount() {
    return source.findInt(index, 22);
  }

  public ValueAccessor() {}

  public static boolean containsNonWhitespace(
      char[] array, int offset, int length) {
    for (int i = 0; i < length; ++i) {
      if (!StringUtil.isWhitespace(array[offset + i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the number of chars written, or -1 for a null array or too little room. Example: -42
   * at offset 0 needs 3 chars; digits go to positions 2 and 1, then '-' to 0.
   */
  public static int formatInt(int value, char[] output, int offset) {
    if (output == null) {
      return -1;
    }
    boolean negative = false;
    int length = digitCount(value);
    if (value < 0) {
      length++;
      value = -value;
      negative = true;
    }
    int position;
    if ((position = offset + length) > output.length) {
      return -1;
    }
    // Digits are written right to left, ending just before offset + length.
    do {
      int digit = value % 10;
      output[--position] = (char) (48 + digit);
      value /= 10;
    } while (value > 0);
    if (negative) {
      output[offset] = '-';
    }
    return length;
  }

  /**
   * Counts at least one digit, so 0 gives 1; the sign is not counted.
   */
  public static int digitCount(int value) {
    int count = 0;
    int remaining = Math.abs(value);
    do {
      count++;
      remaining /= 10;
    } while (remaining > 0);
    return count;
  }
}
