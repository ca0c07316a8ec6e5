/*
 * Decoded image frames with a width and height that default to -1.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageFrame {

    public int width = -1;

    public int height = -1;
    
    public Image[] images = null;
}
