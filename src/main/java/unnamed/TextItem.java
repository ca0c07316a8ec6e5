/*
 * Holds one styled run of text, built up chunk by chunk through setContent, and lays it out as
 * wrapped lines. onResize walks the characters, breaking at spaces, newlines, soft hyphens or
 * inside overlong words, and records each line through addLine as a packed offset, length and
 * position in the shared lines vector. paint, containsPoint, collectBounds, getBottom and moveBy
 * then read those packed records rather than re-wrapping. caretX, the x where the first line's
 * text starts, and lastLineWidth, the right end of the last line, are the other shared layout
 * state. computeWidths fills three cached width measures on first use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends BaseComponent implements Palette {
   /**
    * Used only when flag 0x80000 asks for a full-width highlight in paintLine.
    */
   private int highlightColor = 0x44AA33;
   private char[] text;
   private Font   font;
   /**
    * Supplies the foreground, background and backdrop colours and the base font that onResize
    * scales.
    */
   public TextStyle style = null;
   // one BitPacker per wrapped line: text offset (bits 0-21), length (22-31), x (32-44), y (45-63)
   public Vector lines;
   /**
    * Start x of the first line; onResize may move it to the left inset or one space width right,
    * and single-line bounds begin here.
    */
   public int caretX;
   /**
    * -1 means not computed yet; lastLineWidth is set by onResize, the other three by
    * computeWidths.
    */
   private int lastLineWidth = -1, maxLineWidth = -1, totalWidth = -1, firstLineWidth = -1;

   public TextItem()
   {
      super();
      // Items start unfocusable, and select forwards to the base class only when there is text.
      this.setFocusable(false);
   }

   public final boolean isEmpty()
   {
      return this.text == null || this.text.length == 0;
   }

   public final void select()
   {
      if (!isEmpty()) super.select();
      return;
   }

   public final void fillBounds(Rect rect)
   {
      // One line starts at caretX and keeps the same right edge: x=10, width=50, caretX=30 gives
      // left 30, width 30, right edge 60. Several lines span from 0 to that same edge.
      if (getLineCount() == 1)
      {
         rect.left = this.caretX;
         rect.top = 0;
         rect.width = this.width - this.caretX + this.x;
      }else{
         rect.left = 0;
         rect.width = this.x + this.width;
      }
      rect.height = this.height;

      return;
   }

   public final void collectBounds(Vector out, boolean ignored)
   {
      int lineCount = this.getLineCount();
      // At most three rectangles are produced: first line, one merged block for all middle lines,
      // and last line. With five lines the middle block is three line heights tall; with two lines
      // there is no middle block.
      if (lineCount > 3) lineCount = 3;
      int lineHeight = this.font.getHeight();
      for (int i = 0; i < lineCount; i++)
      {
         Rect bounds = new Rect();
         // A middle index only occurs with three or more lines, which means lines holds entries,
         // so the middle branch can read lines.size().
         if (i == 0 || i == lineCount - 1)
         {
            if (this.lines != null && this.lines.size() > 0)
            {
               // Index 0 is used for the first rectangle and the final record for the last one;
               // with a single line both refer to the same record.
               BitPacker line = (BitPacker)this.lines.elementAt((i != lineCount - 1) ? 0 : this.lines.size() - 1);
               bounds.set(
                  this.offsetX(BitPacker.extractBits(line.bits, 32, 13)),
                  this.offsetY(BitPacker.extractBits(line.bits, 45, 19)),
                  this.measureSpan(
                    BitPacker.extractBits(line.bits, 0, 22),
                    BitPacker.extractBits(line.bits, 22, 10)),
                     lineHeight);
            }else{
               // Without wrapped lines the whole item box is reported.
               bounds.set(
                  this.offsetX(0),
                  this.offsetY(0),
                  this.width,
                  this.height);

            }
         }else{
            // all middle lines are merged into a single full-width block
            bounds.set(
               this.offsetX(0),
               this.offsetY(lineHeight),
               this.width,
               lineHeight * (this.lines.size() - 2));
         }
         out.addElement(bounds);
      }
      return;
   }

   public final int getOriginX()
   {
      // Defaults to -1, which is what is returned when the first line does not sit on the item's
      // top row (its y offset is non-zero).
      int result = -1;
      if (this.lines != null && this.lines.size() > 0)
      {
         BitPacker first;
         // Right end of the first line: packed x 20 with a span 40 wide gives 60.
         if (BitPacker.extractBits((first = (BitPacker)this.lines.elementAt(0)).bits, 45, 19) == 0) result = this.measureSpan(BitPacker.extractBits(first.bits, 0, 22), BitPacker.extractBits(first.bits, 22, 10)) + BitPacker.extractBits(first.bits, 32, 13);
      }else{
         // Unwrapped text uses the right end that onResize stored.
         result = this.lastLineWidth;
      }
      return result;
   }

   public final int getAbsoluteX()
   {
      // -1 until onResize has run.
      return this.lastLineWidth;
   }

   public final int getBoxWidth()
   {
      // Width of the whole text on one line, ignoring wrapping; text must be non-null.
      return this.measureChars(this.font, 0, this.text.length);
   }

   private final int measureChars(Font font, int offset, int length)
   {
      return font.charsWidth(this.text, offset, length);
   }

   public final int getBoxHeight()
   {
      // The extra pixel matches the lineHeight + 1 heights that onResize gives single-row items.
      return 1 + this.font.getHeight();
   }

   public final int getPreferredHeight()
   {
      int r = 0;
      // Reports 0 while the item has no height, otherwise one row.
      if (height != 0) r = 1 + this.font.getHeight();
      return r;
   }
   
   public final Point getBounds()
   {
      // A point, not a rectangle: the first line's start x and the item's y.
      return new Point(this.caretX, this.y);
   }

   public final void setLocked(boolean locked)
   {
      // Flag 0x800 lets getBottom and scrollBy treat the last line as movable; onResize clears it
      // on every non-empty layout.
      this.setFlag(0x800, locked);
   }

   public final int getBottom()
   {
      // Starts from the font baseline. One specific device maker and model pair measures it from
      // the bottom of the font instead.
      int bottom = this.font.getBaselinePosition();
      if (BrowserCanvas.deviceMaker == 2 && BrowserCanvas.deviceModel == 6)
         bottom = this.font.getHeight() - bottom;
      bottom += this.y;
      if (this.lines != null && this.lines.size() > 1)
      {
         // When locked with several lines, the last line's packed y offset is added so the result
         // refers to that line.
         if (this.hasFlag(0x800)) bottom += BitPacker.extractBits(((BitPacker)this.lines.elementAt(this.lines.size() - 1)).bits, 45, 19);
         return bottom;
      }else return bottom;
   }

   public final void scrollBy(int by)
   {
      // Only a locked item with two or more lines handles the scroll itself; all other cases go to
      // the base class.
      if (this.hasFlag(0x800)) {
         if (lines != null && lines.size() > 1) {
            // only the last line is shifted
            BitPacker p;
            p = (BitPacker)this.lines.elementAt(this.lines.size() - 1);
            int lineY = BitPacker.extractBits(p.bits, 45, 19);
            // The packed y has 19 bits, and the item height grows by the same amount so the moved
            // line stays inside the item.
            p.bits = BitPacker.insertBits(p.bits, lineY + by, 45, 19);
            this.height += by;
            if (this.parent != null)
            {
               this.getBottom();
            }
         }else
            super.scrollBy(by);
      }else super.scrollBy(by);
   }

   /**
    * align 3 right-aligns each line and align 2 centres it, both offset by amount. Any other align
    * leaves the aligned lines where they are. When last is false, the final line is only shifted
    * by amount and is left out of the alignment loop.
    */
   public final void moveBy(int align, int amount, boolean last)
   {
      if (this.lines != null && this.lines.size() > 0)
      {
         int lastIndex = this.lines.size() - 1;
         if (!last)
         {
            BitPacker tail;
            if ((tail = (BitPacker)this.lines.elementAt(lastIndex)) != null)
            {
               int tailX = BitPacker.extractBits(tail.bits, 32, 13);
               tail.bits = BitPacker.insertBits(tail.bits, tailX + amount, 32, 13);
            }
            --lastIndex;
         }

         for (int i = 0; i <= lastIndex; ++i)
         {
            BitPacker line;
            if ((line = (BitPacker)this.lines.elementAt(i)) != null)
            {
               int spanWidth = this.measureSpan(BitPacker.extractBits(line.bits, 0, 22), BitPacker.extractBits(line.bits, 22, 10));
               int shift = 0;
               int lineX = BitPacker.extractBits(line.bits, 32, 13);
               if (align == 3)
               {
                  // width 100, span 60, lineX 10, amount 0 gives shift 31, so the line moves to x
                  // 41.
                  shift = this.width - spanWidth - lineX + 1 + amount;
               }else if (align == 2)
               {
                  // Same numbers centred: (100 - 60 - 10 + 1) / 2 = 15, so x becomes 25.
                  shift = (this.width - spanWidth - lineX + 1) / 2 + amount;
               }

               line.bits = BitPacker.insertBits(line.bits, lineX + shift, 32, 13);
            }
         }

      }else{
         // Unwrapped text widens and moves only if its new right edge stays within the canvas
         // right edge.
         if (this.caretX + this.width + amount <= BrowserCanvas.getInstance().getRightEdge())
         {
            this.width += amount;
            this.caretX += amount;
         }
      }
      return;
   }

   // wraps the text into lines that fit between the left inset and the available width
   public final void onResize(int availableWidth, int availableHeight)
   {
      // Style value 2 is Font.STYLE_ITALIC. Italic text is re-measured from the line start at each
      // break instead of adding up word widths.
      boolean isItalic = (this.font = BrowserCanvas.scaleFont(this.style.font)).getStyle() == 2;
      int spaceWidth = this.font != null ? this.font.charWidth(' ') : 3;
      int lineHeight = this.font.getHeight();
      // Empty text keeps no lines, takes zero width and one row of height, and ends where it
      // starts.
      if (this.isEmpty())
      {
         this.lastLineWidth = this.caretX;
         this.setSize(0, lineHeight + 1);
      }else{
         // Each non-empty layout unlocks the item, forgets the old end position and clears the
         // whitespace-hidden flag 256 before measuring.
         this.setLocked(false);
         this.lastLineWidth = -1;
         int totalHeight = 0;
         int lineCount = 0;
         int startX = this.caretX;
         this.setFlag(256, false);
         int rightLimit = availableWidth;
         ContainerState state;

         // An origin other than Integer.MIN_VALUE shifts the limit: availableWidth 200 with
         // originX 8 gives 208.
         if ((state = this.parent.getState()).originX != Integer.MIN_VALUE) {
            rightLimit = availableWidth + state.originX;
         }
         
         int leftInset = this.getLeftInset();

         boolean startsPastLimit = false;
         // If the text would already start at or past the limit, it begins a fresh row at the
         // inset and one box height is counted.
         if (this.caretX >= rightLimit)
         {
            totalHeight += this.getBoxHeight();
            startX = leftInset;
            this.caretX = startX;
         }

         // Flag 128, set by setContent for a chunk that needed a leading space, pushes the start
         // one space right unless the text is at the inset. If that pushes it past the limit,
         // maxRight is seeded with the limit.
         if (this.hasFlag(128) && startX > leftInset)
         {
            startX += spaceWidth;
            this.caretX = startX;
            if (this.caretX > rightLimit)
            {
                startsPastLimit = true;
            }
         }else if (startX <= leftInset && !this.hasFlag(512) && !ValueAccessor.containsNonWhitespace(
             this.text, 0, this.text.length)) {
            // Whitespace-only text at the line start, without flag 512, is marked hidden and given
            // zero width; it returns before any line records are written or trimmed.
            this.setFlag(256, true);
            this.lastLineWidth = this.caretX;
            this.setSize(0, lineHeight + 1);
            return;
         }
         
         // wordStart is the index after the last break on this line, or -1 if there is none yet.
         // lineStart is the first index of the current line, lineX is its x, and curX is the
         // running right edge.
         int wordStart = -1, lineStart = 0, curX;
         int lineX = curX = startX;
         int lastLineRight = startX, maxRight = startX;
         if (startsPastLimit) maxRight = rightLimit;
         boolean forceBreak = false;
         char ch;

         if (!this.isMarked()){
             String s;
             // Unless marked, the text is replaced by StringUtil.clipText's result for the width
             // left after startX, so text.length is read only afterwards.
             s = StringUtil.clipText(availableWidth - startX, this.getPlainText(), this.font);
             this.setText(s);
         }

         int len = this.text.length;
         
         for (int idx = 0; idx < len; ++idx)
         {
            ch = this.text[idx];
            int prevX = curX;
            // Widths are measured only at break points. Each segment runs from wordStart, or from
            // lineStart for the line's first word, through idx inclusive, so the break character's
            // own width is counted.
            if (ch == ' ' || ch == '\n' || idx == len - 1 || ch == '\u00ad')
            {
               if (ch == '\u00ad' && !this.hasFlag(4096))
               {
                  // Flag 4096 makes paintLine filter soft hyphens out of the middle of lines.
                  this.setFlag(4096, true);
               }

               if (isItalic)
               {
                  curX = lineX + this.measureChars(this.font, lineStart, idx - lineStart + 1);
               }else if (wordStart == -1)
               {
                  curX += this.measureChars(this.font, lineStart, idx - lineStart + 1);
               }else{
                  curX += this.measureChars(this.font, wordStart, idx - wordStart + 1);
               }

               if (curX <= rightLimit)
               {
                  if (ch == '\n')
                  {
                     // A newline as the very last character with no lines yet only adds a row of
                     // height, and the text stays an unwrapped single line.
                     if (idx == len - 1 && lineCount <= 0)
                     {
                        totalHeight += lineHeight + 1;
                     }else{
                        // The recorded line includes the newline itself; paintLine leaves a
                        // trailing newline undrawn.
                        this.addLine(lineCount, lineStart, idx, lineX, totalHeight, 2);
                        maxRight = maxRight > curX ? maxRight : curX;
                        totalHeight += lineHeight;
                        ++lineCount;
                        lastLineRight = curX;
                        if (idx == len - 1)
                        {
                           ++totalHeight;
                        }else{
                           lineX = curX = leftInset;
                           wordStart = -1;
                           lineStart = idx + 1;
                        }
                     }
                  }else if (lineCount > 0 && (ch == ' ' || ch == '\u00ad') && lineStart == idx)
                  {
                     // A blank at the very start of a continuation line is dropped by restarting
                     // the line just after it.
                     if (idx == len - 1)
                     {
                        ++totalHeight;
                     }else{
                        lineX = curX = leftInset;
                        wordStart = -1;
                        lineStart = idx + 1;
                     }
                  }else{
                     // The word fits. At the end of the text a closing line is recorded only if
                     // earlier lines exist; one fitting line leaves no records, so it is painted
                     // from caretX.
                     wordStart = idx + 1;
                     if (idx == len - 1)
                     {
                        if (lineCount > 0)
                        {
                           this.addLine(lineCount, lineStart, idx, lineX, totalHeight, 2);
                           maxRight = maxRight > curX ? maxRight : curX;
                           ++lineCount;
                           lastLineRight = curX;
                        }

                        totalHeight += lineHeight + 1;
                     }
                  }
               }else{
                  // Overflow. If the break character is a blank and the text before it fits, the
                  // line ends just before it. The non-italic path subtracts one space width, even
                  // for a soft hyphen.
                  boolean wrapped = false;
                  if (ch == ' ' || ch == '\u00ad')
                  {
                     int trimmedX;
                     if (!isItalic) trimmedX = curX - spaceWidth;
                     else trimmedX = lineX + this.measureChars(this.font, lineStart, idx - lineStart);

                     if (trimmedX <= rightLimit && idx - 1 >= lineStart)
                     {
                        maxRight = maxRight > trimmedX ? maxRight : trimmedX;
                        lastLineRight = trimmedX;
                        this.addLine(lineCount, lineStart, idx - 1, lineX, totalHeight, 2);
                        totalHeight += lineHeight;
                        ++lineCount;
                        lineX = curX = leftInset;
                        wordStart = -1;

                        // skip the blanks following the break
                        char next;
                        // The run of blanks after the break is skipped so the next line does not
                        // begin with them.
                        while (idx + 1 < len && ((next = this.text[idx + 1]) == ' ' || next == '\u00ad'))
                        {
                           ++idx;
                        }

                        lineStart = idx + 1;
                        wrapped = true;
                     }
                  }

                  if (!wrapped)
                  {
                     // An earlier word on this line means the line ends before the current word,
                     // at prevX, and the word moves to a new line at the inset.
                     if (wordStart != -1)
                     {
                        this.addLine(lineCount, lineStart, wordStart - 1, lineX, totalHeight, 2);
                        maxRight = maxRight > prevX ? maxRight : prevX;
                        totalHeight += lineHeight;
                        ++lineCount;
                        lastLineRight = prevX;
                        lineX = leftInset;
                        lineStart = wordStart;
                        wordStart = -1;
                        if (isItalic)
                        {
                           curX = lineX + this.measureChars(this.font, lineStart, idx - lineStart + 1);
                        }else
                           curX += lineX - prevX;

                        if (curX <= rightLimit)
                        {
                           if (ch == '\n' || idx == len - 1)
                           {
                              this.addLine(lineCount, lineStart, idx, lineX, totalHeight, 2);
                              maxRight = maxRight > curX ? maxRight : curX;
                              totalHeight += lineHeight;
                              ++lineCount;
                              lastLineRight = curX;
                              if (idx == len - 1)
                              {
                                 ++totalHeight;
                              }else
                              {
                                 curX = leftInset;
                                 lineStart = idx + 1;
                              }
                           }else
                              wordStart = idx + 1;
                        }else
                           forceBreak = true;
                     }else{
                        // The line's first word alone overflows. If the line started right of the
                        // inset, the word is retried at the inset and caretX moves there;
                        // otherwise it is split.
                        forceBreak = true;
                        if (lineX != leftInset)
                        {
                           curX -= lineX - leftInset;
                           if (curX <= rightLimit)
                           {
                              lineX = leftInset;
                              this.caretX = leftInset;
                              forceBreak = false;
                              if (ch == '\n' || idx == len - 1)
                              {
                                 this.addLine(lineCount, lineStart, idx, lineX, totalHeight, 2);
                                 maxRight = maxRight > curX ? maxRight : curX;
                                 totalHeight += lineHeight;
                                 ++lineCount;
                                 lastLineRight = curX;
                                 if (idx == len - 1)
                                 {
                                    ++totalHeight;
                                 }else
                                 {
                                    curX = leftInset;
                                    lineStart = idx + 1;
                                 }
                              }else
                                 wordStart = idx + 1;
                           }
                        }
                     }
                  }
               }
            }

            // the word does not fit on a line of its own: break it character by character
            if (forceBreak)
            {
               // The word is re-measured one character at a time from lineX. Whenever the edge
               // passes the limit, the characters before pos become a line and pos starts a new
               // one at the inset, carrying its own width.
               forceBreak = false;
               curX = lineX;
               int charWidth = 0;

               for (int pos = lineStart; pos <= idx; ++pos)
               {
                  if (isItalic)
                  {
                     curX = lineX + this.measureChars(this.font, lineStart, pos - lineStart + 1);
                  }else
                     curX += charWidth = this.font.charWidth(this.text[pos]);

                  if (curX > rightLimit)
                  {
                     this.addLine(lineCount, lineStart, pos - 1, lineX, totalHeight, 2);
                     if (isItalic)
                     {
                        lastLineRight = lineX + this.measureChars(this.font, lineStart, pos - lineStart);
                     }else lastLineRight = curX - charWidth;

                     maxRight = maxRight > lastLineRight ? maxRight : lastLineRight;
                     totalHeight += lineHeight;
                     ++lineCount;
                     lineX = leftInset;
                     if (!isItalic)
                     {
                        curX = leftInset + charWidth;
                     }

                     lineStart = pos;
                  }
               }

               // The remainder closes a line only at a newline or the end of text; otherwise it
               // stays open and the next word begins after idx.
               if (ch == '\n' || idx == len - 1)
               {
                  this.addLine(lineCount, lineStart, idx, lineX, totalHeight, 2);
                  maxRight = maxRight > curX ? maxRight : curX;
                  totalHeight += lineHeight;
                  ++lineCount;
                  lastLineRight = curX;
                  if (idx == len - 1)
                  {
                     ++totalHeight;
                  }else
                  {
                     lineX = curX = leftInset;
                     wordStart = -1;
                     lineStart = idx + 1;
                  }
               }else{
                  lineX = leftInset;
                  wordStart = idx + 1;
               }
            }
         }

         if (lineCount > 0)
         {
            // One line is sized from caretX to its end, for example caretX 30 and end 120 give
            // width 90. Several lines span from the inset to the widest right edge.
            this.lastLineWidth = lastLineRight;
            if (lineCount == 1)
            {
               this.setSize(this.lastLineWidth - this.caretX, totalHeight);
            }else{
               this.setSize(maxRight - leftInset, totalHeight);
            }
         }else{
            // No line was recorded, so the running edge is the end of the single unwrapped line.
            this.lastLineWidth = curX;
            this.setSize(this.lastLineWidth - this.caretX, totalHeight);
         }

         if (this.lines != null)
         {
            int size;
            // addLine overwrote records below lineCount in place, so only surplus records from an
            // earlier, longer layout are removed.
            if ((size = this.lines.size()) > lineCount)
            {
               for (int i = size - 1; i >= lineCount; --i)
               {
                  this.lines.removeElementAt(i);
               }
            }
         }

      }
      return;
   }

   public final boolean containsPoint(int px, int py)
   {
      if (this.lines != null && this.lines.size() != 0)
      {
         for (int i = 0; i < this.lines.size(); ++i)
         {
            BitPacker line = (BitPacker)this.lines.elementAt(i);
            // The packed x is used as is and the packed y is offset by the item's y, forming one
            // hit rectangle per line.
            Rect bounds = new Rect(
               BitPacker.extractBits(line.bits, 32, 13),
               this.y + BitPacker.extractBits(line.bits, 45, 19),
               this.measureChars(this.font,
                  BitPacker.extractBits(line.bits, 0, 22),
                  BitPacker.extractBits(line.bits, 22, 10)),
               this.font.getHeight());
            if (bounds.contains(px, py))
            {
               return true;
            }
         }
         return false;
      }else
         return Rect.containsPoint(px, py, this.x, this.y, this.width, this.height);
   }

   public final boolean isHidden()
   {
      // Hidden when whitespace-only (flag 256) or empty, unless flag 512 forces it visible; text
      // must be non-null.
      return (this.hasFlag(256) || this.text.length == 0) && !this.hasFlag(512);
   }

   public final void updateBounds()
   {
      int repaintWidth;
      // With the full-width flag 0x80000 the repaint spans the screen width rather than the item.
      if (!this.hasFlag(0x80000))
      {
          repaintWidth = this.width;
      }else
      {
          ScreenCanvas.getInstance();
          repaintWidth = ScreenCanvas.m_Width;
      }
      this.repaintRect(0, 0, repaintWidth, this.height);
      return;
   }

   public final void paint(Graphics g)
   {
      if (this.isHidden()) return;

      // Flag 1024 is set just for this paint when the parent focuses this item or both flags 16384
      // and 32768 are set, and it is cleared before returning.
      if (this.parent.isFocused(this) || this.hasFlag(16384) && this.hasFlag(32768))
      {
         this.setFlag(1024, true);
      }

      g.setFont(this.font);
      if (this.lines == null || this.lines.size() == 0)
      {
         // Unwrapped text is drawn from caretX, converted to item-relative x.
         this.paintLine(g, 0, this.text.length - 1, this.caretX - this.x, 0);
         this.setFlag(1024, false);
         return;
      }

      for (int i = 0; i < this.lines.size(); ++i)
      {
         BitPacker line;
         // Packed x values are absolute, so the item's x is subtracted; packed y is already
         // relative to the item.
         int lineX = BitPacker.extractBits((line = (BitPacker)this.lines.elementAt(i)).bits, 32, 13) - this.x;
         int lineY = BitPacker.extractBits(line.bits, 45, 19);
         int length  = BitPacker.extractBits(line.bits, 22, 10);
         int offset  = BitPacker.extractBits(line.bits, 0, 22);
         this.paintLine(g, offset, offset + length - 1, lineX, lineY);
      }
      this.setFlag(1024, false);

      return;
   }

   private void paintLine(Graphics g, int startPos, int endPos, int x, int y)
   {
      int foreground = this.style.foreground;
      int background = this.style.background;
      // A background of -2 is replaced by the style backdrop while highlighted.
      if (this.hasFlag(1024) && background == -2)
      {
          background = this.style.backdrop;
      }

      // flag 1024 marks a highlighted block: foreground and background swap
      int textColor = foreground;
      int fillColor = background;
      if (this.hasFlag(1024))
      {
         textColor = background;
         fillColor = foreground;
      }

      if (this.hasFlag(1048576))
      {
         // Flag 1048576 gives the text the fill colour.
         textColor = fillColor;
      }

      if (this.hasFlag(1024))
      {
         // Outside scrolling, the fill widens one space to the left under a leading space (flag
         // 128) when x leaves room for it.
         if (!this.parent.isScrolled())
         {
            g.setColor(fillColor);
            int fillX = x;
            int spanWidth = this.measureChars(this.font, startPos, endPos - startPos + 1);
            int spaceWidth = this.font.charWidth(' ');
            if (this.hasFlag(128) && x >= spaceWidth)
            {
               fillX = x - spaceWidth;
               spanWidth += spaceWidth;
            }

            if (this.hasFlag(0x80000)) {
               g.setColor(this.highlightColor);
               // Full-width highlight: one line fills its whole height, several lines leave out
               // one row's height, and the text follows the highlight colour if flag 1048576 is
               // set.
               if (this.getLineCount() == 1)
               {
                  g.fillRect(fillX, y, ScreenCanvas.getInstance().getScreenWidth(), this.height);
               }else
               {
                  g.fillRect(fillX, y, ScreenCanvas.getInstance().getScreenWidth(),
                  this.height - this.getPreferredHeight());
               }
               if (this.hasFlag(1048576)) {
                  textColor = this.highlightColor;
               }
            }else
            {
               g.fillRect(fillX, y, spanWidth, this.font.getHeight());
            }
         }else
         {
            g.setColor(fillColor);
            // While scrolled, only the text span is filled.
            g.fillRect(x, y, this.measureChars(this.font, startPos, endPos - startPos + 1), this.font.getHeight());
         }
      }
      g.setColor(textColor);

      if (this.hasFlag(4096)) {
         // soft hyphens are only drawn at the end of a line
         char[] visible = new char[endPos - startPos + 1];

         int count;
         count = 0;
         for (int i = startPos; i <= endPos; ++i)
         {
            char c;
            // Soft hyphens are kept only when they are the line's final character.
            if ((c = this.text[i]) != "\u00ad".charAt(0))
            {
               visible[count++] = c;
            } else if (i == endPos)
            {
               visible[count++] = c;
            }
         }
         // Anchor 20 is Graphics.TOP | Graphics.LEFT.
         g.drawChars(visible, 0, count, x, y, 20);
      }else {
         char last;
         // A trailing newline or carriage return is left undrawn.
         if ((last = this.text[endPos]) == '\n' || last == '\r') {
            g.drawChars(this.text, startPos, endPos - startPos, x, y, 20);
         }else {
            g.drawChars(this.text, startPos, endPos - startPos + 1, x, y, 20);
         }
      }


      if (this.font.isUnderlined() && BrowserCanvas.underlineAnchors)
      {
         // The underline sits one pixel below the baseline and spans the drawn characters.
         int underlineY = y + this.font.getBaselinePosition() + 1;
         g.drawLine(x, underlineY, x + this.measureChars(this.font, startPos, endPos - startPos + 1), underlineY);
      }
      return;
   }

   public final void setText(String value)
   {
       // Replaces the text outright; value must be non-null.
       text = value.toCharArray();
   }

   public final String getPlainText() {
       return new String(text);
   }

   public void setContent(char[] src, int start, int length, HtmlRenderer builder,
      TextStyle newStyle, boolean isRenewal)
   {
      // Every chunk replaces the style and font, so the last chunk's style applies to all the
      // text.
      this.style = newStyle;
      this.font = newStyle.font;
      boolean isFirstChunk = true;

      try {
          if (this.text == null) {
              this.text = new char[length];
              System.arraycopy(src, start, this.text, 0, length);
          }else{
              // Later chunks are appended. "foo" plus "bar" with spaceBefore gives total 7, a
              // space at index 3 and "bar" copied from index 4.
              isFirstChunk = false;

              char[] arr;
              int total = (arr = this.text).length + length;
              boolean addSpace = false;

              if (builder.spaceBefore)
              {
                  if (!StringUtil.isWhitespace(this.text[arr.length - 1]))
                  {
                      addSpace = true;
                      ++total;
                  }
              }

              this.text = new char[total];
              System.arraycopy(arr, 0, this.text, 0, arr.length);

              if (addSpace)
              {
                  this.text[arr.length] = ' ';
              }
              System.arraycopy(src, start, this.text, total - length, length);
          }
          
          if (isFirstChunk && builder.spaceBefore)
          {
            // Only the first chunk's spaceBefore sets flag 128; for later chunks the space is
            // inserted into the text itself.
            this.setFlag(0x80, true);
          }
      }catch (Exception e) {
          // invalid source ranges are ignored
      }

   }

   /**
    * index is always the next line number, so records are either overwritten in order or appended
    * at the end.
    */
   private void addLine(int index, int start, int end, int lineX, int lineY, int mode) {
      if (this.lines == null) {
          this.lines = new Vector(2, 1);
      }

      if (index < this.lines.size()) {
          ((BitPacker)this.lines.elementAt(index)).pack(start, end, lineX, lineY);
      } else {
          this.lines.addElement(new BitPacker(start, end, lineX, lineY));
      }
   }
   
   public final int getFirstLineWidth() {
       // The three width getters compute lazily on first call and reuse the cache afterwards.
       if (this.firstLineWidth == -1) {
           this.computeWidths();
       }
       
       return this.firstLineWidth;
   }

   public final int getMaxContentWidth() {
      if (this.totalWidth == -1) {
          this.computeWidths();
      }
      return this.totalWidth;
   }

   public final int getMinContentWidth() {
      if (this.maxLineWidth == -1) {
          // computeWidths returns maxLineWidth, so this call caches the value and returns it at
          // once.
          return this.computeWidths();
      }
      return this.maxLineWidth;
   }
   
   private int measureSpan(int offset, int length) {
       return this.measureChars(this.font, offset, length);
   }
   
   // spaces, newlines and CJK ideographs are treated as break opportunities
   private int computeWidths() {
      // maxLineWidth is the widest word, totalWidth the whole text, and firstLineWidth the widest
      // run seen by the first break. The first two get 2 added at the end. For "ab cd" at 5 pixels
      // per character: first 10, max 12, total 27.
      int length = this.text.length;
      boolean first = true;
      char ch;
      int wordWidth;
      wordWidth = this.totalWidth = this.maxLineWidth = this.firstLineWidth = 0;
      for (int i = 0; i < length; i++) {
          int charWidth = this.font.charWidth(ch = this.text[i]);
          // 19968 to 40895 is the CJK Unified Ideographs block; each ideograph ends the previous
          // word and starts a new one of its own width.
          if (ch == ' ' || ch == '\n' || ch >= 19968 && ch <= 40895) {
              // A break at index 0 seeds the widest word with that character's width.
              if (i == 0) {
                  this.maxLineWidth = charWidth;
              }
              this.maxLineWidth = wordWidth > this.maxLineWidth ? wordWidth : this.maxLineWidth;
              if (first) {
                  first = false;
                  this.firstLineWidth = this.maxLineWidth;
              }
              wordWidth = 0;
              if (ch >= 19968 && ch <= 40895) {
                  wordWidth = charWidth;
              }
          } else wordWidth += charWidth;
          this.totalWidth += charWidth;
      }
      this.maxLineWidth = (wordWidth > this.maxLineWidth ? wordWidth : this.maxLineWidth)
              + 2;
      this.totalWidth += 2;
      // With no break at all, the first-line width equals the whole-word width including the 2
      // extra.
      if (first) {
          this.firstLineWidth = this.maxLineWidth;
      }
      return this.maxLineWidth;
  }

   public final void setStyle(TextStyle newStyle)
   {
      this.style = newStyle;
      this.font = newStyle.font;
      return;
   }

   public final int getLineCount()
   {
      // Unwrapped text counts as one line.
      return this.lines != null && this.lines.size() > 0 ? this.lines.size() : 1;
   }

    public final void setPosition(int newX, int newY)
    {
        super.setPosition(newX, newY);
        if (this.getLineCount() == 1)
        {
            // Sets x to caretX; the added difference is caretX minus itself, so width stays the
            // same.
            this.width += this.caretX - (this.x = this.caretX);
            return;
        }
        // Several lines: width grows by the left inset minus the new x.
        this.width = this.width + this.getLeftInset() - newX;
    }
    
    private int getLeftInset() {
        ContainerState state;
        // Integer.MIN_VALUE marks an unset origin, which gives an inset of 0; parent must be
        // non-null.
        if ((state = this.parent.getState()).originX != Integer.MIN_VALUE) {
            return state.originX;
        }
        return 0;
    }
    
}
