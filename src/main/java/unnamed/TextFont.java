/*
 * Draws text with bitmap fonts loaded from resources, falling back to the platform font for
 * characters that no loaded set covers. loadFonts must run first: it fills four parallel static
 * vectors, indexed by set number, with each set's glyph image, character range record,
 * per-character metrics and scratch pixel buffer. findSet picks the first set covering a
 * character, drawChar draws one glyph from it and returns its advance, and drawString and
 * drawChars move the pen by those advances. Set 0 also supplies the line height, the baseline and
 * the fallback advance; instances only carry face, style and size values.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFont implements Palette {
    /**
     * Each element is a one-slot Image array holding a set's glyph strip.
     */
    private static Vector images = new Vector();
    /**
     * One RangeRecord per set, giving its character range and cell sizes.
     */
    private static Vector ranges = new Vector();
    /**
     * One RecordHeader array per set, with an entry for each character from minValue to maxValue.
     */
    private static Vector glyphs = new Vector();
    /**
     * One scratch ARGB buffer per set, cellWidth * height ints long, reused by every recoloured
     * draw from that set.
     */
    private static Vector pixelBuffers = new Vector();
    /**
     * Pixel heights of the platform's medium and small system fonts, fixed when the class loads.
     */
    public static final int mediumHeight;
    public static final int smallHeight;
    private static final TextFont defaultInstance;
    public final int face;
    public final int style;
    public final int size;

    /**
     * Reads /fonts.txt as lines taken in pairs, an image resource followed by a metrics resource;
     * a trailing odd line is ignored. Each metrics stream starts with a RangeRecord followed by
     * maxValue - minValue + 1 RecordHeader entries, so a range of 32 to 126 reads 95 entries.
     */
    public static final void loadFonts() {
        InputStream imageStream = null;
        InputStream metricsStream = null;
        DataInputStream dataStream = null;
        try {
            final InputStreamReader inputStreamReader = new InputStreamReader(nWeb.getInstance().getClass().getResourceAsStream("/fonts.txt"));
            final StringBuffer sb = new StringBuffer();
            int read;
            final char[] chunk = new char[512];
            while ((read = inputStreamReader.read(chunk)) != -1) {
                sb.append(chunk, 0, read);
            }
            final String[] lines = StringUtil.split(sb.toString(), '\n');
            inputStreamReader.close();
            for (int i = 0; i + 1 < lines.length; i += 2) {
                final Image[] fontImage = new Image[1];
                imageStream = nWeb.getInstance().getClass().getResourceAsStream(lines[i]);
                metricsStream = nWeb.getInstance().getClass().getResourceAsStream(lines[i + 1]);
                fontImage[0] = Image.createImage(imageStream);
                images.addElement(fontImage);
                dataStream = new DataInputStream(metricsStream);
                final RangeRecord range = new RangeRecord(dataStream);
                final RecordHeader[] metrics = new RecordHeader[range.maxValue - range.minValue + 1];
                for (int j = 0; j < metrics.length; ++j) {
                    metrics[j] = new RecordHeader(dataStream);
                }
                final int[] pixels = new int[range.cellWidth * range.height];
                ranges.addElement(range);
                glyphs.addElement(metrics);
                pixelBuffers.addElement(pixels);
            }
        }
        catch (Throwable t) {}
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            if (imageStream != null) {
                imageStream.close();
            }
            if (metricsStream != null) {
                metricsStream.close();
            }
        }
        catch (Throwable t2) {}
    }

    /**
     * Instances are not cached; every call builds a new one.
     */
    public static final TextFont create(final int face, final int style, final int size) {
        return new TextFont(face, style, size);
    }

    private TextFont(final int face, final int style, final int size) {
        this.face = face;
        this.style = style;
        this.size = size;
    }

    public static final TextFont getDefault() {
        return TextFont.defaultInstance;
    }

    /**
     * Returns the advance stored for c in the set that covers it, or set 0's cellWidth when no set
     * does. Set 0 is read in both cases, so at least one set must be loaded.
     */
    public static final int getCharAdvance(final char c) {
        int charAdvance = 0;
        final int set = findSet(c, c);
        final RangeRecord rangeRecord = (RangeRecord)ranges.elementAt(0);
        if (-1 == set) {
            charAdvance = rangeRecord.cellWidth;
        }
        else {
            final RangeRecord setRange = (RangeRecord)ranges.elementAt(set);
            charAdvance = ((RecordHeader[])glyphs.elementAt(set))[c - setRange.minValue].advance;
        }
        return charAdvance;
    }

    /**
     * Returns the first set whose covers check accepts first and last, so when ranges overlap,
     * sets listed earlier in fonts.txt win; returns -1 when none does.
     */
    public static final int findSet(final int first, final int last) {
        for (int i = 0; i < ranges.size(); ++i) {
            if (((RangeRecord)ranges.elementAt(i)).covers(first, last)) {
                return i;
            }
        }
        return -1;
    }

    public static int getLineHeight() {
        return ((RangeRecord)ranges.elementAt(0)).lineHeight;
    }

    public static int getBaseline() {
        return ((RangeRecord)ranges.elementAt(0)).height;
    }

    /**
     * The bit values 1 and 2 match the MIDP Font.STYLE_BOLD and Font.STYLE_ITALIC constants.
     */
    public final boolean isBold() {
        return (this.style & 0x1) != 0x0;
    }

    public final boolean isItalic() {
        return (this.style & 0x2) != 0x0;
    }

    /**
     * The anchor argument is ignored: every glyph is drawn with anchor 20, Graphics.TOP |
     * Graphics.LEFT, and a character that returns -1 does not move the pen.
     */
    public static final void drawString(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        int penX = x;
        for (int i = 0; i < s.length(); ++i) {
            final int advance = drawChar(graphics, s.charAt(i), penX, y, 20);
            if (-1 != advance) {
                penX += advance;
            }
        }
    }

    /**
     * Works like drawString over array[offset] to array[offset + length - 1].
     */
    public static final void drawChars(final Graphics graphics, final char[] array, final int offset, final int length, final int x, final int y, final int anchor) {
        int penX = x;
        for (int i = 0; i < length; ++i) {
            final int advance = drawChar(graphics, array[offset + i], penX, y, 20);
            if (-1 != advance) {
                penX += advance;
            }
        }
    }

    /**
     * Returns the advance in pixels, or -1 when the character cannot be drawn from its set.
     * Characters outside every set are drawn with the Graphics object's own font and measured with
     * that font.
     */
    public static final int drawChar(final Graphics graphics, final char c, final int x, final int y, final int dest_anchor) {
        int advance;
        final int set = findSet(c, c);
        if (set == -1) {
            graphics.drawChar(c, x, y, dest_anchor);
            advance = graphics.getFont().charWidth(c);
        }
        else {
            byte width;
            if (set < 0 || set > ranges.size()) {
                width = -1;
            }
            else {
                final Image[] fontImage = (Image[])images.elementAt(set);
                final RangeRecord rangeRecord = (RangeRecord)ranges.elementAt(set);
                final RecordHeader[] metrics = (RecordHeader[])glyphs.elementAt(set);
                final int[] pixels = (int[])pixelBuffers.elementAt(set);
                final int index = c - rangeRecord.minValue;
                // A space only reports its advance; nothing is drawn.
                if (c == ' ') {
                    width = metrics[index].advance;
                }
                else if (!rangeRecord.covers(c, c)) {
                    width = -1;
                }
                else {
                    final int color = graphics.getColor();
                    // Colour 0 draws the glyph region from the strip as it is, keeping the image's
                    // own colours; any other colour goes through the recolouring path.
                    switch (color) {
                        case 0: {
                            graphics.drawRegion(fontImage[0], metrics[index].imageX, 0, metrics[index].glyphWidth, rangeRecord.height, 0, x + metrics[index].offsetX, y, 0);
                            width = metrics[index].advance;
                            break;
                        }
                        default: {
                            // Recolour the glyph's opaque pixels with the current colour.
                            final int argb = color | 0xFF000000;
                            // Copies the glyph's cell from the strip into the shared scratch
                            // buffer with scanlength equal to the glyph width, so pixels are
                            // packed row after row.
                            fontImage[0].getRGB(pixels, 0, metrics[index].glyphWidth, metrics[index].imageX, 0, metrics[index].glyphWidth, rangeRecord.height);
                            final int count = metrics[index].glyphWidth * rangeRecord.height;
                            for (int i = 0; i < count; ++i) {
                                // Only pixels that are entirely zero stay transparent; every other
                                // pixel becomes the opaque current colour.
                                if (pixels[i] != 0) {
                                    pixels[i] = argb;
                                }
                            }
                            // When the glyph would start left of the origin, the origin is shifted
                            // by offsetX and the glyph drawn at x, which puts it in the same
                            // place; the shift is then undone.
                            if (x + metrics[index].offsetX < 0) {
                                graphics.translate(metrics[index].offsetX, 0);
                                graphics.drawRGB(pixels, 0, metrics[index].glyphWidth, x, y, metrics[index].glyphWidth, rangeRecord.height, true);
                                graphics.translate(-metrics[index].offsetX, 0);
                            }
                            else {
                                graphics.drawRGB(pixels, 0, metrics[index].glyphWidth, x + metrics[index].offsetX, y, metrics[index].glyphWidth, rangeRecord.height, true);
                            }
                            width = metrics[index].advance;
                            break;
                        }
                    }
                }
            }
            advance = width;
        }
        return advance;
    }

    static {
        // The large font's height is computed and discarded; only the medium and small heights are
        // kept.
        Font.getFont(0, 0, 16).getHeight();
        // Font.getFont(0, 0, 0) is the system face in plain style at medium size; size 8 is small.
        mediumHeight = Font.getFont(0, 0, 0).getHeight();
        smallHeight = Font.getFont(0, 0, 8).getHeight();
        // The default instance stores the medium font's pixel height as its size.
        defaultInstance = create(0, 0, TextFont.mediumHeight);
    }
}
