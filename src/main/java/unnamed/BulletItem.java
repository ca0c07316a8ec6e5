/*
 * Builds a list bullet from a style string: null, "disc", "circle" and "square" give kinds 1, 1, 2
 * and 3, and any other string gives kind 4, a text prefix.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class BulletItem extends FlaggedRect {

    public int kind = 0;
    public String prefix = null;
    public Font bulletFont = null;

    public BulletItem(int x, int y, int width, String str, Font font) {
        super(x, y, width);
        if (str == null) this.kind = 1;
        else if (str.equals("disc")) this.kind = 1;
        else if (str.equals("circle")) this.kind = 2;
        else if (str.equals("square")) this.kind = 3;
        else {
            // For example "iv" becomes the prefix "iv.", drawn in the font that stripUnderline
            // derives from the given font.
            this.kind = 4;
            this.prefix = new StringBuffer().append(str).append(".").toString();
            bulletFont = BrowserCanvas.stripUnderline(font, 4);
        }
    }

}
