/*
 * Renders and drives a form button whose label, frame and size come from a scaled font. Its kind
 * decides what activation does and what it adds to a form query. Constructors set the label and
 * base font first. onResize then rescales the font and recomputes the box, and paint draws the
 * frame before the label using the same focus test. The font height is static, so every button
 * shares the value set by the last initFont or onResize.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ButtonItem extends BaseComponent implements Linkable, Palette {
   private String tag = null;
   private String value = null;
   /**
    * Kind values used here: 1 resets the form, 0 submits it, 2 adds its data to the query, and 4
    * is set by the label/value constructor. Any kind other than 0 or 1 goes to the parent's
    * activate on key press.
    */
   public int kind = 0;
   private String label = null;
   /**
    * Stays -1 unless the attribute reader carries the attribute the constructor checks for;
    * getCount returns it.
    */
   private int index = -1;
   private Font labelFont;
   /**
    * Unscaled base font, kept so each resize scales from it and never rescales an already scaled
    * font.
    */
   private Font font;
   private static int fontHeight;
   private byte[] data = null;

   public final int getCount() {
      return this.index;
   }

   public final String getHref() {
      return this.value;
   }

   public final void onResize(int availableWidth, int availableHeight) {
      this.labelFont = BrowserCanvas.scaleFont(this.font);
      fontHeight = this.labelFont.getHeight();
      // Height is the font height plus 6 for top and bottom padding plus 2 for the shadow rows; a
      // 14-pixel font gives 22.
      this.height = fontHeight + 6 + 2;
      int buttonWidth;
      // Width is the label width plus 4 padding plus 2 shadow, clamped to the canvas right edge so
      // a long label cannot push the button past it.
      if((buttonWidth = this.labelFont.stringWidth(this.label) + 4 + 2) != 0) {
         if(buttonWidth > BrowserCanvas.getInstance().getRightEdge()) {
            buttonWidth = BrowserCanvas.getInstance().getRightEdge();
         }

         this.width = buttonWidth;
      } else {
         this.width = BrowserCanvas.getInstance().getRightEdge();
      }
   }

   public final int getBottom() {
      // paint draws the label at top 3, so this is the label baseline measured from y.
      return this.y + 3 + this.labelFont.getBaselinePosition();
   }

   public final void scrollBy(int amount) {
      if(this.parent != null) {
         this.getBottom();
      }

   }

   public final void paint(Graphics g) {
      // The frame's bottom is height - 3, which leaves the rows beneath it for the shadow lines
      // drawn outside the frame.
      this.drawFrame(g, this.width - 1, this.height - 1 - 2);
      if(this.hasParentFocus()) {
         g.setColor(16777215);
      } else {
         g.setColor(0);
      }

      g.setFont(this.labelFont);
      // Anchor 20 is TOP|LEFT, so the text's top-left corner sits 3 pixels inside the frame.
      g.drawString(this.label, 3, 3, 20);
   }

   private boolean hasParentFocus() {
      return this.parent != null && this.parent.isFocused(this);
   }

   /**
    * Fills the inside with a colour that depends on focus. The top and left edges are drawn in one
    * colour and the bottom and right edges in a second. A third colour goes one pixel further out
    * as a shadow, and the corners are cut with short two-pixel strokes.
    */
   private void drawFrame(Graphics g, int right, int bottom) {
      if(this.hasParentFocus()) {
         g.setColor(6338129);
      } else {
         g.setColor(16777215);
      }

      g.fillRect(1, 1, right - 1, bottom - 1);
      g.setColor(12829635);
      g.drawLine(3, 0, right - 3, 0);
      g.drawLine(0, 3, 0, bottom - 3);
      g.drawLine(1, 1, 2, 1);
      g.drawLine(1, 1, 1, 2);
      g.drawLine(right - 1, 1, right - 2, 1);
      g.drawLine(right - 1, 1, right - 1, 2);
      g.drawLine(1, bottom - 1, 2, bottom - 1);
      g.drawLine(1, bottom - 1, 1, bottom - 2);
      g.setColor(8158332);
      g.drawLine(3, bottom, right - 3, bottom);
      g.drawLine(right, 3, right, bottom - 3);
      g.drawLine(right - 1, bottom - 1, right - 2, bottom - 1);
      g.drawLine(right - 1, bottom - 1, right - 1, bottom - 2);
      g.setColor(13684944);
      g.drawLine(4, bottom + 1, right - 3 + 1, bottom + 1);
      g.drawLine(right + 1, 4, right + 1, bottom - 3 + 1);
      g.drawLine(right - 3 + 1, bottom, right, bottom);
      g.drawLine(right, bottom - 3 + 1, right, bottom);
   }

   private void initFont() {
      // Face 0 at size 8 is the small system font, bold unless bold is switched off globally.
      this.labelFont = Font.getFont(0, BrowserCanvas.forceNoBold?0:1, 8);
      this.font = this.labelFont;
      this.labelFont = BrowserCanvas.scaleFont(this.labelFont);
      fontHeight = this.labelFont.getHeight();
   }

   private ButtonItem(int kind) {
      this.initFont();
      this.kind = kind;
      this.setVisible();
   }

   public ButtonItem(RecordReader attributes, HtmlRenderer renderer, int kind) {
      this(kind);
      int labelIndex = attributes.indexOf(12850);
      String text;
      if(labelIndex != -1) {
         text = attributes.valueAt(labelIndex);
      } else if(kind == 1) {
         text = Strings.get(145);
      } else {
         text = Strings.get(170);
      }

      this.label = text;
      this.data = attributes.getBytes(12026);
      if(attributes.indexOf(3617) != -1) {
         this.index = BaseComponent.readIntAttr(attributes);
      }

      this.setVisible();
   }

   public ButtonItem(String label, String value) {
      this.label = label;
      this.value = value;
      this.kind = 4;
      // Unlike the attribute constructor, this one marks the item visible before the font is set
      // up.
      this.setVisible();
      this.initFont();
   }

   public final String getText() {
      return this.value;
   }

   public final void appendQuery(StringBuffer buffer) {
      // Only kind 2 buttons add a name/value pair; submit and reset buttons add nothing.
      if(this.kind == 2) {
         StringUtil.appendPair(buffer, this.data, this.label);
      }

   }

   public final int getType() {
      int type;
      // Kinds 2 and 4 map to 64, kind 1 maps to 128, and every other kind maps to 4.
      if(this.kind != 2 && this.kind != 4) {
         if(this.kind == 1) {
            type = 128;
         } else {
            type = 4;
         }
      } else {
         type = 64;
      }

      return type;
   }

   public final boolean handleKey(int key, int param) {
      if(key == 1029) {
         if(this.kind == 1) {
            this.parent.resetForm(this);
         } else if(this.kind == 0) {
            this.parent.submitForm(this);
         } else {
            this.parent.activate(this);
         }

         return true;
      } else {
         return super.handleKey(key, param);
      }
   }

   public final int getBoxHeight() {
      return fontHeight + 6 + 2;
   }

   public final int getBoxWidth() {
      return this.labelFont.stringWidth(this.label) + 4 + 2;
   }

   public final String getBaseUrl() {
      return null;
   }
}
