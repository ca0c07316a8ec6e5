package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// Input stream over a loaded record buffer. A record holds a header block and
// a payload block; the header entries can be looked up by key, and when the
// payload is used up the loader brings in the record at the next offset.
public final class ResourceStream extends InputStream implements Palette {
    /**
     * Always the shared CacheStore instance; the constructor's loader argument only sets the
     * buffer size.
     */
    private CacheStore loader = null;

    // The source entry handed back to the loader
    private ResourceEntry source;

    // Buffer for the record's data
    private byte[] data = null;

    // Following fields are for describing the current record
    private int readPos;

    private int dataStart;

    private int payloadStart;

    private int payloadLength;

    private int headerLength;

    private int nextOffset;

    private Hashtable entries;

    // Constructor. Create a buffer with the loader's buffer size and get
    // the shared loader instance
    public ResourceStream(CacheStore loader, ResourceEntry source) {
        this.entries = new Hashtable();
        this.source = source;
        this.data = new byte[loader.bufferSize];
        this.loader = CacheStore.getInstance();
    }

    /**
     * All record state is reset first, so a rejected buffer reads as empty, with nextOffset at -1
     * ending the stream.
     */
    public final void load(byte[] data) {
        // Initialize data information
        this.readPos = 0;
        this.dataStart = 0;
        this.payloadStart = 0;
        this.payloadLength = 0;
        this.headerLength = 0;
        this.nextOffset = -1;
        this.data = data;

        // Remove all records at first
        this.entries.clear();

        // Locate the header block and the payload block
        if (this.data == null || !this.fits(12, 8)) {
            return;
        }
        // The int at 12 is the next record offset and the int at 16 the header offset. Each block
        // is a marker word, a length, then that many bytes.
        int offset = RecordHeader.readInt(this.data, 16);
        int blockStart = offset + 16 + 4;
        if (this.fits(blockStart, 8)
                && RecordHeader.readInt(this.data,blockStart) == -554828051) {
            blockStart += 4;
            int length = RecordHeader.readInt(this.data,blockStart);
            blockStart += 4;
            if (!this.fits(blockStart, length)) {
                return;
            }
            this.headerLength = length;
            this.dataStart = blockStart;
            blockStart += this.headerLength;
        }
        if (this.fits(blockStart, 8)
                && RecordHeader.readInt(this.data,blockStart) == -17965331) {
            blockStart += 4;
            int length = RecordHeader.readInt(this.data,blockStart);
            blockStart += 4;
            if (!this.fits(blockStart, length)) {
                // A truncated payload drops the header as well, so the record yields nothing.
                this.headerLength = 0;
                this.dataStart = 0;
                return;
            }
            this.payloadLength = length;
            this.payloadStart = blockStart;
            this.readPos = this.payloadStart;
        }

        // Initialize the offset to the next record
        nextOffset = RecordHeader.readInt(this.data, 12);

        // Read the header
        this.readPos = dataStart;
        try {
            UrlHelper.readHeaders(this, entries);
        } catch (IOException e) {
            // Header reading stops at the first error
        }
    }

    // Read bytes with given length from the payload to fill in the specified
    // array if the needed data is in the buffer, if not, fill in the buffer
    // with the following record's data.
    public final int read(byte[] buf, int offset, int length) {
        // A single call never spans two records; it returns -1 only when no next record exists.
        while (true) {
            // Finding available bytes in the current buffer.
            if (this.payloadLength > 0 && this.hasUnread()) {
                int availByteNum = this.payloadStart + this.payloadLength - this.readPos;
                if (availByteNum > length) {
                    availByteNum = length;
                }
                System.arraycopy(this.data, this.readPos, buf, offset,
                        availByteNum);
                this.readPos += availByteNum;
                // Test if the payload has finished. If it is, load the next
                // record
                if (!this.hasUnread() && this.nextOffset != -1) {
                    CacheStore.loadRecord(loader, nextOffset, this);
                }
                return availByteNum;
            } else if (this.nextOffset == -1) {
                return -1;
            }

            // Otherwise, load the record containing the needed bytes of data
            CacheStore.loadRecord(loader, nextOffset, this);
        }
    }

    // Read one byte from data buffer. Again the next record will be
    // loaded if necessary.
    public final int read() {
        // When nothing is loaded yet but a next record is known, it is fetched first.
        if (this.headerLength == 0 && this.payloadLength == 0
                && this.nextOffset != -1) {
            CacheStore.loadRecord(loader, nextOffset, this);
        }
        if ((this.payloadLength + this.headerLength) <= 0) {
            return -1;
        }
        byte[] tempBuf = new byte[1];
        if (this.hasUnread()) {
            tempBuf = RecordHeader.copyBytes(this.data, this.readPos, 1);
            this.readPos++;
        } else if (this.nextOffset == -1) {
            return -1;
        } else {
            CacheStore.loadRecord(loader, nextOffset, this);
            return read();
        }
        // Load the next record when necessary.
        if (!this.hasUnread() && this.nextOffset != -1) {
            CacheStore.loadRecord(loader, nextOffset, this);
        }
        return (int) (tempBuf[0] & 0xFF);
    }

    // Return true if the given range lies within the data buffer.
    private boolean fits(int start, int length) {
        // This is written as start <= data.length - length so that start + length cannot overflow.
        return start >= 0 && length >= 0
                && start <= this.data.length - length;
    }

    // Return true if there are unread payload bytes in the data buffer.
    // Otherwise return false.
    private boolean hasUnread() {
        if (this.readPos >= this.payloadStart + this.payloadLength) {
            return false;
        }
        return true;
    }

    public final String getString(String value) {
        return (String) this.entries.get(value);
    }

    // This method judges whether to rewind the read position to the payload
    // start. This judgement is based on the current read position and the end
    // offset of the header block.
    public final boolean rewindIfDone() {
        // Once reading has passed the end of the header block, readPos jumps to the payload; on
        // false it stays unchanged.
        if (this.readPos >= this.dataStart + headerLength) {
            this.readPos = payloadStart;
            return true;
        }
        return false;
    }

    public final void notifyRecord(long expiry, String etag) {
        this.loader.handleRecord(source, expiry, etag);
    }

    public final void close() throws IOException {
        super.close();
    }

    public final int available() {
        return (this.payloadStart + this.payloadLength - this.readPos);
    }
}
