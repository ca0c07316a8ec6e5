/*
 * Gives offset-based random access to a stream of known size by reading it lazily into one buffer
 * of that size. Each read or ensure call checks the range against the size. When the bytes are not
 * loaded yet, it reads forward from the stream until they are. Peek calls and readChars use only
 * bytes already loaded. I/O errors are rethrown unchecked, so no method declares an exception.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamBuffer {
   private InputStream source;
   private byte[] buffer;
   private int filled;
   /**
    * Total length expected from the stream; the buffer is allocated at exactly this size up front.
    */
   private int size;

   public StreamBuffer(InputStream source, int size) {
      this.source = source;
      this.size = size;
      if(source instanceof ProgressInputStream) {
         ((ProgressInputStream)source).setLimit(size);
      }

      this.buffer = new byte[size];
      this.filled = 0;
   }

   public final int memoryUsage() {
      return this.buffer == null?16:16 + this.buffer.length;
   }

   private boolean hasBytes(int offset, int length) {
      // True when the last byte needed, offset + length - 1, is already loaded; offset 10 with
      // length 4 needs filled to be at least 14.
      return offset + length - 1 < this.filled;
   }

   private void checkRange(int offset, int length) {
      if(offset < 0 || offset + length > this.size) {
         throw sneakyThrow(new IOException("dv position request out of range"));
      }

   }

   /**
    * Reads chunks of at most 4096 bytes, never past size, until at least required bytes are
    * loaded. Reaching end of stream first throws. The method is synchronized, so concurrent
    * readers cannot load into the same region twice.
    */
   private synchronized void fill(int required) {
      int read = 0;

      try {
         while(this.filled < required && read != -1) {
            if((read = this.source.read(this.buffer, this.filled, Math.min(this.size - this.filled, 4096))) > 0) {
               this.filled += read;
            }
         }

         if(read == -1 && this.filled != this.size) {
            throw new IOException("premature end of dv stream");
         }
      } catch (IOException e) {
         throw sneakyThrow(e);
      }
   }

   public final byte readByte(int offset) {
      this.checkRange(offset, 1);
      if(!this.hasBytes(offset, 1)) {
         // Loads through offset + 1, so later reads at earlier offsets need no stream access.
         this.fill(offset + 1);
      }

      return this.buffer[offset];
   }

   public final byte peekByte(int offset) {
      // No range check and no loading: the caller must have loaded this offset first, for example
      // with ensure.
      return this.buffer[offset];
   }

   public final short readShort(int offset) {
      this.checkRange(offset, 2);
      if(!this.hasBytes(offset, 2)) {
         this.fill(offset + 2);
      }

      return (short)RecordHeader.readShort(this.buffer, offset);
   }

   public final short peekShort(int offset) {
      return (short)RecordHeader.readShort(this.buffer, offset);
   }

   public final int readInt(int offset) {
      this.checkRange(offset, 4);
      if(!this.hasBytes(offset, 4)) {
         this.fill(offset + 4);
      }

      return RecordHeader.readInt(this.buffer, offset);
   }

   public final String readUtf(int offset, int length) {
      try {
         this.checkRange(offset, length);
         if(!this.hasBytes(offset, length)) {
            this.fill(offset + length);
         }

         return new String(this.buffer, offset, length, "UTF-8");
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Preloads a region so that peek calls and readChars can then read it without checks.
    */
   public final void ensure(int offset, int length) {
      this.checkRange(offset, length);
      if(!this.hasBytes(offset, length)) {
         this.fill(offset + length);
      }

   }

   // Decodes one-, two- and three-byte UTF-8 sequences; a 0xFF byte ends the text.
   public final int readChars(int offset, int length, char[] out) {
      try {
         int count = 0;
         int end = length + offset;
         int pos = offset;

         while(pos < end) {
            byte first = this.buffer[pos];
            ++pos;
            // A 0xFF byte inside a multi-byte sequence also ends decoding, returning the count
            // decoded so far.
            if(first == -1) {
               break;
            }

            int lead;
            int ch;
            if((lead = first & 0xff) <= 127) {
               ch = lead;
            } else {
               byte second = this.buffer[pos];
               ++pos;
               if(second == -1) {
                  return count;
               }

               int secondBits = second & 0xff;
               if((lead & 0xf0) == 224) {
                  byte third = this.buffer[pos];
                  ++pos;
                  if(third == -1) {
                     return count;
                  }

                  int thirdBits;
                  if((thirdBits = third & 0xff) > 255) {
                     throw new IOException("Bad data on stream " + thirdBits);
                  }

                  // Three-byte form: 4 bits come from the lead byte, 6 from the second (its two
                  // masked parts together) and 6 from the third. E2 82 AC gives 0x20AC.
                  ch = (char)((lead & 0xf) << 12 | (secondBits & 0x3c) << 6 | (secondBits & 3) << 6 | thirdBits & 0x3f);
               } else {
                  // Two-byte form: 5 bits come from the lead byte and 6 from the second, so C3 A9
                  // gives 0xE9. Any lead above 127 that is not 1110xxxx takes this path.
                  ch = (char)((lead & 0x1c) >> 2 << 8 | (lead & 3) << 6 | secondBits & 0x3f);
               }
            }

            // Once out is full, decoding stops and the character just decoded is not stored.
            if(count >= out.length) {
               return count;
            }

            out[count] = (char)ch;
            ++count;
         }

         return count;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
