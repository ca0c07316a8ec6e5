package unnamed;

/**
 * Ring buffer made of lazily allocated blocks
 */
public final class RingBuffer
implements Palette {

  /**
   * Number of blocks
   */
  private static final int BLOCK_COUNT = 16;

  /**
   * Size of one block
   */
  private static final int BLOCK_SIZE = 2048;

  /**
   * Size of the whole ring
   */
  private static final int SIZE = 32768;

  /**
   * Memory allocated for output buffer
   */
  private byte[][] blocks;

  /**
   * Current block for output
   */
  private byte[] writeBlock;

  /**
   * Location inside current block
   */
  private int writeOffset;

  /**
   * Index of the block for writing
   */
  private int writeBlockIndex;

  /**
   * Current block for reading
   */
  private byte[] readBlock;

  /**
   * Offset to indicate current position for read
   */
  private int readOffset;

  /**
   * Index of the block for reading
   */
  private int readBlockIndex;

  /**
   * Current read position in the ring
   */
  public int readPos;

  /**
   * Write position in the ring
   */
  public int writePos;

  /**
   * 16 blocks of 2048 bytes make up SIZE, 32768. Only the first block is allocated up front.
   */
  public RingBuffer() {
    blocks = new byte[RingBuffer.BLOCK_COUNT][];

    // only the first block is allocated up front
    readBlock = writeBlock = blocks[0] = new byte[RingBuffer.BLOCK_SIZE];
  }

  /**
   * Reads buffered bytes into the given array
   *
   * @param in output array
   * @param offset to write into
   * @param length maximum number of bytes
   * @return number of bytes read
   */
  public final int read(byte[] in, int offset, int length) {
    // readPos always equals readBlockIndex * 2048 + readOffset, and the write fields keep the same
    // relation.
    int read = 0;

    // Equal positions mean empty, so unread data must stay below SIZE bytes. Nothing in write
    // checks this.
    if (readPos <= writePos) {
      read = Math.min(writePos - readPos, length);
    } else {
      // Wrapped case: readPos 32000 and writePos 100 give 768 + 100 = 868 readable bytes.
      read = Math.min((RingBuffer.SIZE - readPos + writePos), length);
    }

    int remaining = read;

    int consumed;
    while (remaining > 0) {
      // A single copy never crosses the end of a block.
      consumed = Math.min(remaining, BLOCK_SIZE - this.readOffset);

      System.arraycopy(this.readBlock, this.readOffset, in, offset, consumed);

      offset += consumed;

      this.readOffset += consumed;
      remaining -= consumed;

      this.readPos += consumed;
      this.readPos %= RingBuffer.SIZE;

      // using readOffset requires following range check
      if (this.readOffset == BLOCK_SIZE) {
        this.readOffset = 0;

        ++this.readBlockIndex;
        if (this.readBlockIndex >= this.blocks.length) {
          this.readBlockIndex = 0;
        }

        // create blocks on demand
        if (this.blocks[this.readBlockIndex] == null) {
          // A block that was never written is allocated here and reads as zeros.
          this.blocks[this.readBlockIndex] = new byte[RingBuffer.BLOCK_SIZE];
        }

        this.readBlock = this.blocks[this.readBlockIndex];
      }
    }

    return read;
  }

  /**
   * Writes into this buffer
   *
   * @param in bytes to write into
   * @param offset into input source bytes
   * @param read how many bytes from that offset
   */
  public final int write(byte[] in, int offset, int read) {
    int remaining = read;

    int toWrite;
    while (remaining > 0) {
      toWrite = Math.min(remaining, BLOCK_SIZE - this.writeOffset);

      System.arraycopy(in, offset, this.writeBlock, this.writeOffset, toWrite);

      offset += toWrite;

      this.writeOffset += toWrite;
      remaining -= toWrite;
      this.writePos += toWrite;
      this.writePos %= RingBuffer.SIZE;

      // using writeOffset requires following range check
      this.advanceWriteBlock();
    }

    // Always returns 0, whatever count was written.
    return 0;
  }

  /**
   * Appends bytes copied from the given ring position
   */
  public final void copyFromHistory(int distance, int length) {

    // distance is used as an absolute ring position, and the block holding it must already be
    // allocated. Bytes go one at a time, so a source range that overlaps the write position
    // repeats bytes written in this same call.
    for (int i = 0; i < length; ++i) {
      int index = (distance + i) % RingBuffer.SIZE;
      this.writeByte(this.blocks[index / RingBuffer.BLOCK_SIZE][index % RingBuffer.BLOCK_SIZE]);
    }
  }

  public final void writeByte(byte b) {
    this.writeBlock[this.writeOffset] = b;

    ++this.writeOffset;
    ++this.writePos;
    this.writePos %= RingBuffer.SIZE;

    // using writeOffset requires following range check
    this.advanceWriteBlock();
  }

  /**
   * When a block fills, writing moves to the next block, wraps after block 15, and allocates the
   * block on first use.
   */
  private void advanceWriteBlock() {
    if (this.writeOffset == BLOCK_SIZE) {
      this.writeOffset = 0;

      ++this.writeBlockIndex;
      if (this.writeBlockIndex >= this.blocks.length) {
        this.writeBlockIndex = 0;
      }

      // create blocks only when necessary
      if (this.blocks[this.writeBlockIndex] == null) {
        this.blocks[this.writeBlockIndex] = new byte[RingBuffer.BLOCK_SIZE];
      }

      this.writeBlock = this.blocks[this.writeBlockIndex];
    }
  }
}
