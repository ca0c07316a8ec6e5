package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something that draws itself at the origin of the given graphics.
 */
public interface Paintable {
    public void paint(Graphics graphics);
}
