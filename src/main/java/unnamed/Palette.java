/*
 * Holds fixed RGB colour tables and a text-height constant. The constant is derived from the
 * platform's default font when the interface is first initialised, and the helper methods build
 * some of the arrays.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface Palette
{

    public static final int HEADER_COLORS[] = initHeaderColors();
    /**
     * Twenty entries: the first ten are one shade and the last ten another.
     */
    public static final int ROW_COLORS[] = {
        0x45a447, 0x45a447, 0x45a447, 0x45a447, 0x45a447, 0x45a447, 0x45a447, 0x45a447, 0x45a447, 0x45a447, 
        0x379142, 0x379142, 0x379142, 0x379142, 0x379142, 0x379142, 0x379142, 0x379142, 0x379142, 0x379142
    };
    public static final int GRADIENT_COLORS[] = initGradientColors();
    public static final int BUTTON_COLORS[] = initButtonColors();
    /**
     * Two lines of the default font, computed once at interface initialisation.
     */
    public static final int DOUBLE_LINE_HEIGHT = 2 * Font.getDefaultFont().getHeight();
    /**
     * Two shades.
     */
    public static final int ACCENT_COLORS[] = {
        0x307e23, 0x63b156
    };

    static int[] initHeaderColors()
    {
        return new int[] {
            0xffffff, 0x44aa33, 0x44aa33, 0x44aa33, 0xffffff
        };
    }

    static int[] initGradientColors()
    {
        return new int[] {
            0x43a933, 0x43a832, 0x42a731, 0x41a631, 0x41a530, 0x40a32f, 0x3fa22e, 0x3ea02d, 0x3d9e2c, 0x3b9d2b,
            0x3a9b2a, 0x39992a, 0x389729, 0x379528, 0x369427, 0x359226, 0x349025, 0x338f24, 0x328d23, 0x318c22,
            0x308b22, 0x2f8a21, 0x2f8920, 0x59a14d
        };
    }

    static int[] initButtonColors()
    {
        return new int[] {
            0xffffff, 0xafafaf, 0x5544aa33
        };
    }

}
