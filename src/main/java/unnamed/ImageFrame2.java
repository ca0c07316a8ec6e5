package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageFrame2 {

    public Image image = null;
    public int frameDelay = 0;


    public ImageFrame2() {
    }

    public ImageFrame2(Image i, int f) {
        image = i;
        frameDelay = f;
    }
}
