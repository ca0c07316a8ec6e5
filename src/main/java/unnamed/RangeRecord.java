package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RangeRecord {
   public int kind;
   public int version;
   public int height;
   public int flags;
   public int minValue;
   public int maxValue;

   public RangeRecord(DataInputStream stream) throws IOException {
      this.kind = stream.readInt();
      this.version = stream.readInt();
      this.height = stream.readInt();
      this.flags = stream.readInt();
      this.minValue = stream.readInt();
      this.maxValue = stream.readInt();
   }

   public final boolean covers(int low, int high) {
      return low >= this.minValue && high <= this.maxValue;
   }
}
