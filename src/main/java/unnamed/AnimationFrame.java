/*
 * Holds one animation frame: the image to show and how long it stays.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AnimationFrame {

    public Image image = null;
    public int frameDelay = 0;


    public AnimationFrame() {
    }

    public AnimationFrame(Image i, int f) {
        image = i;
        frameDelay = f;
    }
}
