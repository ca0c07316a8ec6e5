package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Widget extends Component implements EventSink {

    public final boolean isFocusable() {
        return false;
    }

    public final void paint(Graphics g) {
    }
}
