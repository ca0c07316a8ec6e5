/*
 * Decompresses a gzip stream step by step into a 32768-byte RingBuffer window. Callers run
 * readHeader once, set outputLimit, then call inflate repeatedly until done is set. Each call
 * decodes one DEFLATE block, or stops early once the bytes pending in the window reach
 * outputLimit. blockType 3 means a new block header must be read; a block paused by the limit
 * keeps its blockType and Huffman trees, so the next inflate call carries on decoding where it
 * stopped. Input arrives through a 1024-byte buffer and a least-significant-bit-first bit reader
 * shared by every decoding step, capped by an optional byte limit.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GzipInflater {
    /**
     * Order in which the code-length code lengths appear in a dynamic block header.
     */
    private static byte[] codeLengthOrder;
    /**
     * Base match length for length symbols from 257 onwards; lengthExtraBits[code] more bits are
     * read and added to it.
     */
    private static short[] lengthBase;
    private static byte[] lengthExtraBits;
    /**
     * Base copy distance for each distance code; distanceExtraBits[code] more bits are read and
     * added to it.
     */
    private static short[] distanceBase;
    private static byte[] distanceExtraBits;
    public InputStream input;
    private RingBuffer window;
    private byte[] inputBuffer;
    /**
     * BFINAL bit of the current block; when it is nonzero and the block completes, inflate sets
     * done.
     */
    private int finalBlock;
    /**
     * 0 is stored, 1 is fixed Huffman, 2 is dynamic Huffman, and 3 means the next inflate call
     * must read a new block header.
     */
    private int blockType;
    /**
     * Input byte currently being consumed bit by bit. bitCount is the index of its next unread
     * bit, and 0 means a fresh byte must be fetched before the next bit.
     */
    private int bitBuffer;
    /**
     * bufferStart and bufferEnd are absolute stream offsets of the buffered bytes, so a byte's
     * index in inputBuffer is inputPos - bufferStart.
     */
    private int bufferStart;
    private int bitCount;
    private int inputPos;
    private int bufferEnd;
    public boolean headerRead;
    private int[] literalTree;
    private int[] distanceTree;
    /**
     * Set when inflateCodes stops because of outputLimit; inflate clears it again and keeps the
     * block open.
     */
    private boolean limitReached;
    public int outputLimit;
    public boolean done;
    /**
     * Bytes that may still be read from input; a negative constructor length removes the cap.
     */
    private int inputLimit;

    public GzipInflater(InputStream is, RingBuffer rb, int length) {
        this.inputBuffer = new byte[1024];
        this.finalBlock = 0;
        this.blockType = 3;
        this.inputPos = 0;
        this.bufferStart = 0;
        this.bufferEnd = 0;
        this.headerRead = false;
        this.literalTree = null;
        this.distanceTree = null;
        this.limitReached = false;
        this.done = false;
        this.input = is;
        this.window = rb;
        this.inputLimit = length;
        if (this.inputLimit < 0) {
            this.inputLimit = Integer.MAX_VALUE;
        }
    }

    /**
     * Decodes count code lengths with the code-length tree. Symbols 0 to 15 are lengths
     * themselves, 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18
     * writes 11 to 138 zeros. A run that would go past count is rejected.
     */
    private byte[] readCodeLengths(int[] tree, int count) throws IOException {
        int previous = 0;
        final byte[] lengths = new byte[count];
        int i = 0;
        while (i < count) {
            int symbol;
            if ((symbol = this.decodeSymbol(tree)) >= 16) {
                int repeat;
                if (symbol == 16) {
                    repeat = 3 + this.readBits(2);
                    symbol = previous;
                } else {
                    if (symbol == 17) {
                        repeat = 3 + this.readBits(3);
                    }
                    else {
                        repeat = 11 + this.readBits(7);
                    }
                    symbol = 0;
                }
                if (repeat > count - i) {
                    throw new IOException("Invalid GZIP format");
                }
                while (repeat-- > 0) {
                    lengths[i++] = (byte)symbol;
                }
            } else if (symbol != 0) {
                lengths[i++] = (byte)symbol;
            } else {
                // A zero length only advances the index, since the new array already holds zeros.
                ++i;
            }
            // After a 17 or 18, previous becomes 0; after a 16, it stays the repeated length.
            previous = symbol;
        }
        return lengths;
    }

    /**
     * Fixed Huffman codes: literal/length symbols 0-143 get 8 bits, 144-255 get 9, 256-279 get 7
     * and 280-287 get 8, and all 32 distance codes get 5 bits. The trees are built only when
     * distanceTree is null, so a resumed block reuses them.
     */
    private void inflateFixed() throws IOException {
        byte[] array;
        if (this.distanceTree == null) {
            array = new byte[288];
            for (int i = 0; i < 144; ++i) {
                array[i] = 8;
            }
            for (int j = 144; j < 256; ++j) {
                array[j] = 9;
            }
            for (int k = 256; k < 280; ++k) {
                array[k] = 7;
            }
            for (int l = 280; l < 288; ++l) {
                array[l] = 8;
            }
            this.literalTree = buildTree(array, 287);
            array = new byte[32];
            for (int n = 0; n < array.length; ++n) {
                array[n] = 5;
            }
            this.distanceTree = buildTree(array, 31);
        }
        this.inflateCodes();
    }

    // Each inner node keeps its 0-branch child in the high 16 bits and its 1-branch child
    // in the low 16 bits; leaves carry the symbol with the sign bit set.
    private static int[] buildTree(byte[] lengths, int maxSymbol) {
        // Counts how many symbols use each length; length 0 marks unused symbols and its count is
        // zeroed so it does not shift the codes.
        final int[] lengthCounts = new int[17];
        for (int i = 0; i < lengths.length; ++i) {
            ++lengthCounts[lengths[i]];
        }
        lengthCounts[0] = 0;
        final int[] nextCode = new int[17];
        int code = 0;
        // Canonical code assignment: the first code of each length is the previous first code plus
        // that length's count, shifted left. For lengths {2,1,3,3} on symbols 0 to 3, nextCode is
        // 0, 2, 6 for lengths 1, 2, 3, giving symbol 1 = 0, symbol 0 = 10, symbol 2 = 110 and
        // symbol 3 = 111.
        for (int j = 1; j <= 16; ++j) {
            nextCode[j] = (code = (code + lengthCounts[j - 1] << 1));
        }
        // Node 0 is the root and new inner nodes are numbered from 1, so a child index of 0 means
        // that branch is still empty.
        final int[] intTree = new int[(maxSymbol << 1) + 16];
        int nextNode = 1;
        for (int k = 0; k <= maxSymbol; ++k) {
            final int length;
            if ((length = lengths[k]) != 0) {
                final int symbolCode = nextCode[length]++;
                int node = 0;
                // Walks the code from its most significant bit, creating inner nodes where needed,
                // and stores the leaf at the node reached last.
                for (int bit = length - 1; bit >= 0; --bit) {
                    if ((symbolCode & 1 << bit) == 0x0) {
                        int child;
                        if ((child = intTree[node] >> 16) == 0) {
                            intTree[node] |= nextNode << 16;
                            node = nextNode++;
                        }
                        else {
                            node = child;
                        }
                    }
                    else {
                        int child;
                        if ((child = (intTree[node] & 0xFFFF)) == 0) {
                            intTree[node] |= nextNode;
                            node = nextNode++;
                        }
                        else {
                            node = child;
                        }
                    }
                }
                intTree[node] = (k | Integer.MIN_VALUE);
            }
        }
        return intTree;
    }

    /**
     * Refills inputBuffer, reading until it holds 1024 bytes, the input limit is used up or the
     * stream ends. Callers only call it once inputPos has reached bufferEnd, so moving bufferStart
     * to inputPos lines the new bytes up with the next readByte. Returns the count read, or -1
     * when the stream ended before any byte was read.
     */
    private int fillBuffer() throws IOException {
        this.bufferStart = this.inputPos;
        int count = 0;
        do {
            final int min = Math.min(this.inputLimit, 1024 - count);
            final int read;
            if ((read = this.input.read(this.inputBuffer, count, min)) < 0) {
                if (count == 0) {
                    count = -1;
                }
                break;
            }
            count += read;
            this.inputLimit -= read;
        } while (count < 1024 && this.inputLimit > 0);
        this.bufferEnd += count;
        return count;
    }

    private byte readByte() throws IOException {
        if (this.inputPos == this.bufferEnd && this.fillBuffer() == -1) {
            throw new IOException("Unexpected end of stream");
        }
        return this.inputBuffer[this.inputPos++ - this.bufferStart];
    }

    /**
     * Returns the next n bits, least significant first. With bitCount 5 and n 6, the top 3 bits of
     * the current byte come first, a new byte is shifted in at bit 3, bitCount becomes 3, and the
     * result is masked to 6 bits.
     */
    private int readBits(int n) throws IOException {
        int first;
        if (this.bitCount == 0) {
            final int value = 255 & this.readByte();
            this.bitBuffer = value;
            first = value;
        }
        else {
            first = this.bitBuffer >> this.bitCount;
        }
        int result = first;
        for (int shift = 8 - this.bitCount; shift < n; shift += 8) {
            final int value = 255 & this.readByte();
            this.bitBuffer = value;
            result |= value << shift;
        }
        this.bitCount = (this.bitCount + n & 0x7);
        return result & (1 << n) - 1;
    }

    public final void readHeader() throws IOException {
        // gzip magic 0x1f 0x8b read as a little-endian 16-bit value, then method 8 (deflate)
        if (this.readBits(16) != 35615 || this.readBits(8) != 8) {
            throw new IOException("Invalid GZIP format");
        }
        // The flag bits follow the gzip header layout: 0x4 marks an extra field with a 16-bit
        // length, 0x8 and 0x10 mark zero-terminated name and comment strings, and 0x2 marks a
        // two-byte header CRC; each present part is skipped.
        final int flags = this.readBits(8);
        // Skips the 4-byte modification time and the extra-flags and OS bytes.
        for (int i = 0; i < 6; ++i) {
            this.readByte();
        }
        if ((flags & 0x4) != 0x0) {
            for (int extraLength = this.readBits(16), j = 0; j < extraLength; ++j) {
                this.readByte();
            }
        }
        if ((flags & 0x8) != 0x0) {
            while (this.readByte() != 0) {}
        }
        if ((flags & 0x10) != 0x0) {
            while (this.readByte() != 0) {}
        }
        if ((flags & 0x2) != 0x0) {
            this.readByte();
            this.readByte();
        }
        this.headerRead = true;
    }

    /**
     * Walks the tree one input bit at a time, starting from tree[0]. A 0 bit follows the high half
     * and a 1 bit the low half, until a negative leaf word is reached; the low 16 bits of that
     * word are the symbol.
     */
    private int decodeSymbol(int[] tree) throws IOException {
        int i = tree[0];
        while (i >= 0) {
            if (this.bitCount == 0) {
                this.bitBuffer = (255 & this.readByte());
            }
            if ((this.bitBuffer & 1 << this.bitCount) == 0x0) {
                i = tree[i >> 16];
            }
            else {
                i = tree[i & 0xFFFF];
            }
            this.bitCount = (this.bitCount + 1 & 0x7);
        }
        return i & 0xFFFF;
    }

    // Number of bytes written to the window that have not been consumed yet.
    private int pendingOutput() {
        if (this.window.writePos >= this.window.readPos) {
            return this.window.writePos - this.window.readPos;
        }
        // When the write position has wrapped, for example writePos 100 and readPos 32700, the
        // count is 100 + 32768 - 32700 = 168.
        return this.window.writePos + 32768 - this.window.readPos;
    }

    /**
     * Decodes literal/length symbols until symbol 256 ends the block. Symbols below 256 are
     * written as bytes; symbols above it read a length and a distance and copy earlier window
     * bytes. After each write it checks outputLimit and pauses the block once pending output
     * reaches it.
     */
    private void inflateCodes() throws IOException {
        int symbol = 0;
        while ((symbol = this.decodeSymbol(this.literalTree)) != 256) {
            if (symbol > 256) {
                int lengthCode = symbol - 257;
                if (lengthCode >= 29) {
                    throw new IOException("Invalid GZIP format");
                }
                int length = lengthBase[lengthCode];
                if (lengthExtraBits[lengthCode] > 0) {
                    length += this.readBits(lengthExtraBits[lengthCode]);
                }
                final int distanceCode = this.decodeSymbol(this.distanceTree);
                if (distanceCode >= distanceBase.length) {
                    throw new IOException("Invalid GZIP format");
                }
                int distance = distanceBase[distanceCode];
                if (distanceExtraBits[distanceCode] > 0) {
                    distance += this.readBits(distanceExtraBits[distanceCode]);
                }
                // pending is measured before the copy, so the check below counts the copied length
                // exactly once.
                int pending = this.pendingOutput();
                int copyFrom;
                // A distance reaching back before the start of the ring wraps around: writePos 10
                // with distance 20 copies from 32758.
                if ((copyFrom = this.window.writePos - distance) < 0) {
                    copyFrom = 32768 + this.window.writePos - distance;
                }
                this.window.copyFromHistory(copyFrom, length);
                if (pending + length >= this.outputLimit) {
                    this.limitReached = true;
                    break;
                }
            }
            else {
                this.window.writeByte((byte)symbol);
                if (this.pendingOutput() >= this.outputLimit) {
                    this.limitReached = true;
                    break;
                }
            }
        }
        // Only a block that reached symbol 256 drops its trees and asks for a new header; a paused
        // block keeps both for the next call.
        if (!this.limitReached) {
            this.blockType = 3;
            this.literalTree = null;
            this.distanceTree = null;
        }
    }

    /**
     * Reads the dynamic block header (HLIT + 257 literal/length lengths, HDIST + 1 distance
     * lengths, HCLEN + 4 code-length lengths in codeLengthOrder). It builds the code-length tree
     * and uses it to decode both real trees. All of this is skipped when a paused block resumes.
     */
    private void inflateDynamic() throws IOException {
        if (this.distanceTree == null) {
            final int literalCount = this.readBits(5) + 257;
            final int distanceCount = this.readBits(5) + 1;
            final int codeLengthCount = this.readBits(4) + 4;
            final byte[] array = new byte[19];
            for (int i = 0; i < codeLengthCount; ++i) {
                array[GzipInflater.codeLengthOrder[i]] = (byte)this.readBits(3);
            }
            final int[] codeLengthTree = buildTree(array, 18);
            this.literalTree = buildTree(this.readCodeLengths(codeLengthTree, literalCount), literalCount - 1);
            this.distanceTree = buildTree(this.readCodeLengths(codeLengthTree, distanceCount), distanceCount - 1);
        }
        this.inflateCodes();
    }

    /**
     * Decodes at most one block per call, reading BFINAL and BTYPE first when blockType is 3.
     */
    public final void inflate() throws IOException {
        if (this.blockType == 3) {
            this.finalBlock = this.readBits(1);
            this.blockType = this.readBits(2);
        }
        if (this.blockType == 0) {
            // Stored blocks start on a byte boundary, so dropping the rest of the current byte
            // makes the next readBits start on a fresh byte.
            this.bitCount = 0;
            int length = this.readBits(16);
            // The second 16-bit field is read only to move past it.
            this.readBits(16);
            int remaining = length;
            while (remaining > 0) {
                if (this.inputPos == this.bufferEnd && this.fillBuffer() == -1) {
                    throw new IOException("Unexpected end of stream");
                }
                int min = Math.min(remaining, this.bufferEnd - this.inputPos);
                // Stored bytes are copied straight from the input buffer in runs as large as it
                // holds, refilling it whenever it runs out.
                this.window.write(this.inputBuffer, this.inputPos - this.bufferStart, min);
                remaining -= min;
                this.inputPos += min;
            }
            this.blockType = 3;
        }
        else if (this.blockType == 1) {
            this.inflateFixed();
        }
        else if (this.blockType == 2) {
            this.inflateDynamic();
        }
        // A paused block sets headerRead and clears the pause, so the next call continues the same
        // block without reading a new header.
        if (this.limitReached) {
            this.headerRead = true;
            this.limitReached = false;
        }
        else {
            this.blockType = 3;
            if (this.finalBlock != 0) {
                this.done = true;
            }
        }
    }

    static {
        GzipInflater.codeLengthOrder = new byte[] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
        // inflateCodes rejects length codes 29 and above before reading these tables, so only
        // their first 29 entries are used.
        GzipInflater.lengthBase = new short[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0 };
        GzipInflater.lengthExtraBits = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };
        GzipInflater.distanceBase = new short[] { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
        GzipInflater.distanceExtraBits = new byte[] { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    }
}
