package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageFrame {

    public int originX = -1;

    public int originY = -1;
    
    public Image[] images = null;
}
