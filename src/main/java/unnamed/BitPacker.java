/*
 * Packs four values into one long at fixed shifts (left from bit 0, top minus left plus one from
 * bit 22, right from bit 32, bottom from bit 45), and reads or replaces a bit field of any long.
 */
package unnamed;

public final class BitPacker {
  public long bits;

  public BitPacker(
    int left, int top, int right, int bottom
  ) {
    this.pack(
      left, top,
      right, bottom
    );
  }

  public final void pack(long left, long top, long right, long bottom) {
    bits = left |
      ((top - left + 1) << 22) |
      (right << 32) |
      (bottom << 45) ;
  }

  public static final long insertBits(long src, long val, int shift, int length) {
    // length ones, moved up to the field
    long mask = (-1L >>> (64-length)) << shift;
    // Setting the mask bits and then XOR-ing them with the mask clears exactly the field, leaving
    // every other bit as it was.
    long cleared = (src | mask) ^ mask;

    return cleared | (val << shift);
  }

  public static final int extractBits(long src, int shift, int length) {
    // Shifting left drops the bits above the field and the unsigned shift right drops those below;
    // shift 4, length 8 gives (src << 52) >>> 56, which is bits 4..11.
    return (int) ((src << (64 - length - shift)) >>> (64 - length));
  }
}
