/*
 * Reads one fixed-size glyph record from a stream and supplies static big-endian helpers for
 * packing and unpacking shorts, ints, longs and byte strings in arrays. Each write helper returns
 * the offset just past what it wrote, so calls can be chained.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RecordHeader {
  public byte offsetX;
  public byte glyphWidth;
  public byte advance;
  public int imageX;

  /**
   * Reads 7 bytes, three signed bytes then a 4-byte int; advance is offsetX plus width plus
   * spacing cut to a byte, so 1+6+1 gives 8.
   */
  public RecordHeader(DataInputStream dataInputStream) throws IOException {
    offsetX = dataInputStream.readByte();
    glyphWidth = dataInputStream.readByte();
    byte spacing = dataInputStream.readByte();
    imageX = dataInputStream.readInt();
    advance = (byte) (offsetX + glyphWidth + spacing);
  }

  public RecordHeader() {}

  public static int readShort(byte array[], int offset) {
    // Unsigned big-endian: bytes 0x12 and 0x34 give 0x1234, and a leading 0xFF gives 65280 plus
    // the low byte rather than a negative value.
    return array[offset] << 8 & 65280 | array[offset + 1] & 255;
  }

  public static int readInt(byte array[], int offset) {
    int value = 0;
    for (int i = 0; i < 4; ++i) {
      // Masking with 255 stops sign extension of negative bytes from spoiling the higher bits.
      value = value << 8 | array[offset++] & 255;
    }

    return value;
  }

  public static long readLong(byte array[], int offset) {
    long value = 0L;
    for (int i = 0; i < 8; ++i) {
      value = value << 8 | (long) (array[offset++] & 255);
    }

    return value;
  }

  public static int writeShort(int value, byte array[], int offset) {
    short shortValue = (short) value;
    array[offset++] = (byte) ((shortValue & 65280) >>> 8);
    array[offset++] = (byte) (shortValue & 255);
    return offset;
  }

  public static int writeInt(int value, byte array[], int offset) {
    array[offset++] = (byte) ((value & 0xff000000) >> 24);
    array[offset++] = (byte) ((value & 16711680) >>> 16);
    array[offset++] = (byte) ((value & 65280) >>> 8);
    array[offset++] = (byte) (value & 255);
    return offset;
  }

  public static int writeLong(long value, byte array[], int offset) {
    int high = (int) (value >>> 32);
    array[offset++] = (byte) ((high & 0xff000000) >> 24);
    array[offset++] = (byte) ((high & 16711680) >>> 16);
    array[offset++] = (byte) ((high & 65280) >>> 8);
    array[offset++] = (byte) (high & 255);
    array[offset++] = (byte) (int) ((value & ~0xffffffL) >>> 24);
    array[offset++] = (byte) (int) ((value & 16711680L) >>> 16);
    array[offset++] = (byte) (int) ((value & 65280L) >>> 8);
    array[offset++] = (byte) (int) (value & 255L);
    return offset;
  }

  /**
   * Writes one byte per char, keeping only the low 8 bits of each, so the array needs
   * string.length() free bytes from offset.
   */
  public static int writeString(String string, byte array[], int offset) {
    for (int i = 0; i < string.length(); ++i) {
      array[offset++] = (byte) string.charAt(i);
    }

    return offset;
  }

  public static byte[] copyBytes(byte array[], int offset, int length) {
    byte copy[] = new byte[length];
    System.arraycopy(array, offset, copy, 0, length);
    return copy;
  }

  /**
   * Reads up to 768 bytes per call until length is filled; if the stream ends early it returns the
   * smaller count instead of throwing.
   */
  public static int readFully(InputStream inputStream, byte array[], int offset, int length) throws IOException {
    int total = 0;
    while (length > 0) {
      int read;
      if ((read = inputStream.read(array, offset, Math.min(length, 768)))
          <= 0) {
        return total;
      }
      total += read;
      length -= read;
      offset += read;
    }
    return total;
  }
}
