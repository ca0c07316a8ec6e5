/*
 * Reads one record of six big-endian ints from a stream, in the declared field order. It can then
 * test whether a low/high span lies inside its min/max bounds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RangeRecord {
   public int kind;
   public int lineHeight;
   public int height;
   public int cellWidth;
   public int minValue;
   public int maxValue;

   public RangeRecord(DataInputStream stream) throws IOException {
      this.kind = stream.readInt();
      this.lineHeight = stream.readInt();
      this.height = stream.readInt();
      this.cellWidth = stream.readInt();
      this.minValue = stream.readInt();
      this.maxValue = stream.readInt();
   }

   public final boolean covers(int low, int high) {
      // Both bounds are inclusive: with 32..126, covers(32, 126) is true and covers(20, 50) is
      // false.
      return low >= this.minValue && high <= this.maxValue;
   }
}
