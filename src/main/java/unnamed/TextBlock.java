/*
 * Text component that neither paints nor takes focus. Its constructor reads attributes 12026 and
 * 12850 and a type id from a RecordReader. appendText writes the escaped text under typeId as key,
 * appendQuery writes the attribute 12026 value with the text as a pair, and onEvent copies the
 * text into the shared StringRef character pool.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plain text block component
 */
public final class TextBlock
extends BaseComponent {
  private int typeId = -1;
  private String encodedText = null;
  public String text = "";

  /**
   * Returns -1 when the no-argument constructor was used.
   */
  public final int getCount() {
    return this.typeId;
  }

  public final boolean isFocusable() {
    return false;
  }

  public final void paint(Graphics g) {
  }

  public TextBlock() {
  }


  /**
   * Text block constructor
   *
   * @param in records
   */
  public TextBlock(RecordReader in) {
    this.encodedText = in.getString(12026);
    this.text = in.getString(12850);

    this.typeId = readIntAttr(in);
  }

  public final boolean appendText(StringBuffer sb) {
    return BaseComponent.appendKeyValue(
      this.typeId,
      StringUtil.escape(this.text).getBytes(),
      sb
    );
  }

  /**
   * Copies the text into the shared character pool
   * of the given reference
   */
  public final void onEvent(StringRef in) {
    if (this.text != null) {
      int len = this.text.length();
      int offset = in.allocate(len, false);

      this.text.getChars(0, len, StringRef.charPool, offset);

      // Copies the start and length that in holds after allocate into its alternate range.
      in.altStart = in.start;
      in.altLength = in.length;
    }
  }

  public final void appendQuery(StringBuffer out) {
    // A missing attribute 12026 value is passed on as null bytes.
    StringUtil.appendPair(out, this.encodedText == null ? null : this.encodedText.getBytes(), this.text);
  }
}
