/*
 * Paints one horizontally centred item for the screen canvas: text when type is 0, an image when
 * type is 1, nothing otherwise. The text comes from the content StringBuffer, or from a localized
 * busy string while the canvas is busy. An item as wide as the host's middle gap, or wider, is
 * skipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelPainter {
   private ScreenCanvas host;
   public byte type;
   public Object content;

   public LabelPainter(ScreenCanvas host, Object content, byte kind) {
      this.host = host;
      this.content = content;
      this.type = kind;
   }

   public final void paint(Graphics g, int y) {
      String text;
      if(this.type == 0) {
         if(ScreenCanvas.getInstance().busyFlag) {
            text = Strings.get(120);
         } else {
            text = ((StringBuffer)this.content).toString();
         }

         int textWidth = g.getFont().stringWidth(text);
         g.setColor(16777215);
         if(textWidth >= this.host.middleGapWidth) {
            return;
         }

         // The centring uses the body font's measure of the text, not the width measured above.
         g.drawString(text, (this.host.getWidth() - BrowserCanvas.getBodyFont().stringWidth(text)) / 2, y, 20);
      } else if(this.type == 1) {
         if(((Image)this.content).getWidth() >= this.host.middleGapWidth) {
            return;
         }

         g.drawImage((Image)this.content, (this.host.getWidth() - ((Image)this.content).getWidth()) / 2, y, 20);
      }

   }
}
