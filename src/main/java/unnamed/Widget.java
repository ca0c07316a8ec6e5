/*
 * A component that never takes focus and draws nothing when painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Widget extends BaseComponent implements Palette {

    public final boolean isFocusable() {
        return false;
    }

    public final void paint(Graphics g) {
    }
}
