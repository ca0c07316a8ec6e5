package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A coloured span of a container: the children from startChild to endChild
 * on a background colour (-2 for none) and with an alignment. Spans nest
 * (child) and follow each other (next); Container.spans is the first one.
 * Also holds the pixel scaling used by the image and glyph code.
 */
public class HistoryEntry {
    public int color;
    private final int style;
    // position in the container, -1 until the children are laid out
    public int top = -1;
    public int height = -1;
    public BaseComponent startChild = null;
    public BaseComponent endChild = null;
    public HistoryEntry child = null;
    public HistoryEntry next = null;

    public HistoryEntry(int color, int style) {
        this.color = color;
        this.style = style;
    }

    // the alignment the span was opened with
    public final int getStyle() {
        return this.style;
    }

    /**
     * Scales w x h ARGB pixels (rows scan apart) to newWidth x newHeight.
     * Each new pixel is the mean of the source pixels it covers, so thin
     * strokes fade instead of vanishing when shrinking.
     */
    public static final int[] buildPixels(int[] argb, int scan, int w, int h, int newWidth, int newHeight) {
        int[] pixels = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int top = y * h / newHeight;
            int bottom = Math.max(top + 1, (y + 1) * h / newHeight);
            for (int x = 0; x < newWidth; x++) {
                int left = x * w / newWidth;
                int right = Math.max(left + 1, (x + 1) * w / newWidth);
                int a = 0, r = 0, g = 0, b = 0;
                for (int sy = top; sy < bottom; sy++) {
                    for (int sx = left, row = sy * scan; sx < right; sx++) {
                        int p = argb[row + sx];
                        a += p >>> 24;
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                    }
                }
                int n = (bottom - top) * (right - left);
                pixels[y * newWidth + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return pixels;
    }

    // a copy of the image scaled to width x height, transparency kept
    public static final Image scaleImage(Image image, int width, int height) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        return Image.createRGBImage(buildPixels(argb, w, w, h, width, height), width, height, true);
    }
}
