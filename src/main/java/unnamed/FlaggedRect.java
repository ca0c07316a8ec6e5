package unnamed;

public class FlaggedRect
extends HistoryEntry {

  /**
   * Starts as -1 so that the bits above the low 16 always read as set.
   */
  public int flags = -1;

  public FlaggedRect(int x1, int x2, int flags) {
    super(x1, x2);
    // keep the upper bits set, store the low 16 bits of flags
    this.flags &= ~0xFFFF;
    this.flags |= 0xFFFF & flags;
  }
}
