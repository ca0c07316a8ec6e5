package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Splits an MNG stream into frames, rebuilding each embedded image as a standalone PNG. offset is
 * the read cursor that every helper shares and advances.
 */
public final class MngDecoder {
    // MNG constants
    private byte[] mngSignature = new byte[]{
            -118, 77, 78, 71, 13, 10, 26, 10
    };

    private byte[] headerMarker = new byte[]{
            77, 72, 68, 82 /* MHDR */
    };
    private byte[] termMarker = new byte[]{
            84, 69, 82, 77 /* TERM */
    };
    private byte[] backMarker = new byte[]{
            66, 65, 67, 75 /* BACK */
    };
    private byte[] frameMarker = new byte[]{
            70, 82, 65, 77 /* FRAM */
    };
    private byte[] endMarker = new byte[]{
            77, 69, 78, 68 /* MEND */
    };
    private byte[] iHDRMarker = new byte[]{
            73, 72, 68, 82 /* IHDR */
    };

    // PNG constants
    private byte[] pngSignature = new byte[]{
            -119, 80, 78, 71, 13, 10, 26, 10
    };

    private byte[] data;
    private int offset;


    // Vector holding the parsed MNG frames
    public Vector frames;
    public int frameCount;
    private int frameDelay;


    public MngDecoder(byte[] data) {
        this.data = data;
        this.reset();
    }

    public MngDecoder() {
        this.reset();
    }

    private void reset() {
        this.frames = new Vector();
        this.offset = 0;
    }

    // Parse image syntax; put frames in frames array
    public final int parseFrames() {
        byte[] mhdr, back, backdata;
        int len;
        byte[] b = null;
        int b_pos;
        byte[][] chunks = new byte[4][];
        int i, m, n;

        frameDelay = 0;

        // Skip over MNG signature
        if (!matchAt(this.data, this.offset, this.mngSignature)) {
            return -1;
        }

        this.offset += this.mngSignature.length;

        // Read MHDR chunk
        if ((mhdr = readChunk(this.data, this.offset, this.headerMarker))
                == null || mhdr.length < 20) {
            return -2;
        }

        // The frame count is read at byte 16 of the MHDR data, hence the 20-byte minimum.
        frameCount = RecordHeader.readInt(mhdr, 16);

        if ((mhdr = readChunk(this.data, this.offset, this.termMarker))
                == null) {
            return -3;
        }

        if ((back = readChunk(this.data, this.offset, this.backMarker))
                == null) {
            return -4;
        }

        for (i = 0; i < frameCount; i++) {
            b_pos = 8;

            // read FRAM chunk
            if (this.matchAt(this.data, this.offset + 4, this.frameMarker)) {
                // FRAM chunk exists
                if ((backdata = readChunk(this.data, this.offset,
                        this.frameMarker))
                        == null || backdata.length < 10) {
                    return -5;
                } else {
                    // Delay is read at bytes 6 to 9 of the FRAM data, so 10 bytes are needed.
                    this.frameDelay = RecordHeader.readInt(backdata, 6);
                }
            }

            // Each frame is taken to be exactly four chunks, copied whole with length, type and
            // CRC.
            for (m = 0; m < 4; m++) {
                // Copy the next four chunks of the embedded PNG
                if (this.offset < 0 || this.offset > this.data.length - 4) {
                    return -5;
                }
                len = RecordHeader.readInt(this.data, this.offset);
                // Leaves room for the 12 bytes of length, type and CRC around the data.
                if (len < 0 || len > this.data.length - this.offset - 12) {
                    return -5;
                }
                len += 12; // Length, type and CRC
                        /*Read and copy into chunk array*/
                chunks[m] = new byte[len];

                for (n = 0; n < len; n++) {
                    chunks[m][n] = this.data[this.offset++];
                }
            }

            // calculate PNG length with 4 chunks
            b = new byte[this.pngSignature.length + chunks[0].length +
                    chunks[1].length + chunks[2].length + chunks[3].length];

            // Write PNG signature
            for (m = 0; m < this.pngSignature.length; m++) {
                b[m] = pngSignature[m];
            }

            // Write the four chunks
            for (m = 0; m < 4; m++) {
                for (n = 0; n < chunks[m].length; n++) {
                    b[b_pos++] = chunks[m][n];
                }
            }

            this.frames.insertElementAt(new AnimationFrame(Image.createImage(b, 0,
                    b.length), this.frameDelay), i);

        } // for each frame

        // look for MEND chunk
        if ((backdata = readChunk(this.data, this.offset, this.endMarker))
                == null) {
            return -6;
        }

        return 0;
    }

    // Return byte at position pos of data.  If pos beyond end of data return
    // -1 (eof marker)
    private static byte byteAt(byte[] data, int pos) {
        // Reading past the end yields -1 instead of throwing.
        return (pos < data.length) ? data[pos] : -1;
    }

    // Read chunk type chunkName in data starting at offset pos
    // Advance pos by the length of the chunk read
    private byte[] readChunk(byte[] data, int pos, byte[] chunkMarker) {
        byte[] chunk;
        int len;

        if (pos < 0 || pos > data.length - 4) {
            return null;
        }

        len = RecordHeader.readInt(data, pos);
        pos += 4; // Bypass chunk length

        if (!matchAt(data, pos, chunkMarker)) {
            return null;
        }

        pos += 4; // Bypass chunk sig

        if (len < 0 || len > data.length - pos) {
            return null;
        }

        chunk = new byte[len];

        for (int i = 0; i < len; i++) {
            chunk[i] = byteAt(data, pos++);
        }

        pos += 4; // Bypass chunk crc

        // Set data position to current value
        this.offset = pos;

        return chunk;
    }

    // Return true if the byte sequence in data starting at offset position is
    // the same as that in match
    private static boolean matchAt(byte[] data, int pos, byte[] match) {
        for (int i = 0; i < match.length; i++) {
            if (byteAt(data, pos++) != match[i]) {
                return false;
            }
        }
        // Else complete match
        return true;
    }
}
