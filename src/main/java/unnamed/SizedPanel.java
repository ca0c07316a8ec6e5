/*
 * Non-focusable filled bar. Its thickness, color, width and alignment come from numbered
 * attributes of a RecordReader. The width is either pixels or a percent of the canvas right edge,
 * and the alignment is right or center. Half a font line of padding is added to its height and
 * split evenly above and below the bar when painted.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SizedPanel extends BaseComponent implements Palette {

    private int color = 0;
    private int offsetX = 0;
    private static int halfFontHeight = Font.getDefaultFont().getHeight() >> 1;

    public final boolean isFocusable() {
        return false;
    }

    public final void paint(Graphics g) {
        g.setColor(color);
        // The bar is drawn at exactly the requested thickness. The quarter-line offset centres it
        // in the half-line of padding that the constructor adds.
        int rectHeight = height - halfFontHeight;
        int rectY = halfFontHeight >> 1;
        g.fillRect(offsetX, rectY, width - 1, rectHeight);
    }

    public SizedPanel(RecordReader reader, HtmlRenderer renderer) {
        int rectHeight = 1;
        int rectX = BrowserCanvas.getInstance().getRightEdge();
        int rectWidth = rectX;
        offsetX = 0;
        String s;
        if ((s = reader.getString(14066)) != null) {
            int i = StringUtil.parseInt(s, 0);
            if (i > 0) rectHeight = i;
        }
        int color = reader.getInt(10811);
        if (color != -1) this.color = color;
        if ((s = reader.getString(12009)) != null) {
            if (s.endsWith("%")) {
                int i = StringUtil.parseInt(s.substring(0, s.length() - 1), 0);
                // For example a right edge of 200 and "50%" give 100; a percent of 0 or less keeps
                // the full width.
                if (i > 0) rectWidth = (rectX * i) / 100;
            } else {
                int i = StringUtil.parseInt(s, 0);
                // Pixel widths above the right edge are capped at it.
                if (i > 0) if (i < rectX) rectWidth = i; else rectWidth = rectX;
            }
        }
        if ((s = reader.getString(10300)) != null) {
            if (s.equals("right")) offsetX = rectX - rectWidth;
            else if (s.equals("center")) {
                int i;
                // Centering applies only when more than 1 pixel is left over; 200 - 150 gives
                // offset 25.
                if ((i = rectX - rectWidth) > 1) offsetX = i / 2;
            }
        }

        width = rectWidth;
        height = (rectHeight + halfFontHeight);
        select();
        this.color = renderer.nextColor();
    }
}
