/*
 * Rasterizes a contiguous range of characters once into a single pixel strip, so text can later be
 * copied glyph by glyph into int ARGB buffers with an optional tint. The constructor measures each
 * character with the LCDUI Font or with TextFont, whichever FontCache holds. It draws them side by
 * side in cells of the widest advance, turns white into transparent zero, and passes the pixels to
 * HistoryEntry.buildPixels at the size DrawList.scale gives for the slot size. It then tries to
 * load a 32-cell bitmap of extra characters. drawChar reads from the normal strip or, on request,
 * from that bitmap.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphCache {

	private char firstChar;
	private char lastChar;
	/**
	 * Scaled advance of each character, indexed by ch - firstChar.
	 */
	private byte[] charWidths;
	/**
	 * Scaled x of each glyph in the strip; cells sit maxWidth apart before scaling, so glyph i
	 * starts at scale(i * maxWidth).
	 */
	private int[] charOffsets;
	private int[] pixels;
	/**
	 * Row stride of pixels, equal to the scaled strip width.
	 */
	private int columns;
	private int cellHeight;
	private int maxCharWidth;
	private int lineStride;
	private int[] fallbackPixels;
	private int fallbackCellWidth;
	private int fallbackCellHeight;

	private GlyphCache(FontCache fontCache, char first, char last, byte unused) {
		firstChar = first;
		lastChar = last;
		int slotSize = FontCache.getSlotSize(fontCache);
		charWidths = new byte[last - first + 1];
		charOffsets = new int[last - first + 1];
		int maxWidth = 0;
		// A character whose measurement throws is skipped, so it does not widen the cells.
		for (char ch = firstChar; ch <= last; ch++) {
			try {
				int width;
				if (FontCache.getFont(fontCache) instanceof Font)
					width = ((Font) FontCache.getFont(fontCache)).charWidth(ch);
				else
					width = TextFont.getCharAdvance(ch);
				if (width > maxWidth)
					maxWidth = width;
			} catch (Exception exception) {
			}
		}

		maxCharWidth = DrawList.scale(maxWidth, slotSize);
		int height = 0;
		if (FontCache.getFont(fontCache) instanceof Font)
			height = ((Font) FontCache.getFont(fontCache)).getHeight();
		else
			height = TextFont.getBaseline();
		// One pixel taller than the scaled font height; this is also cellHeight, the pixel row
		// count, and is halved for the fallback bitmap.
		lineStride = DrawList.scale(height, slotSize) + 1;
		// Every cell has the unscaled widest advance; for example, 95 characters with a widest
		// advance of 7 give a strip 665 pixels wide.
		int imageWidth = (last - first + 1) * maxWidth;
		int imageHeight = height;
		Image image = Image.createImage(imageWidth, imageHeight);
		Graphics g = image.getGraphics();
		int rgb[] = new int[imageWidth * imageHeight];
		int scaledWidth = DrawList.scale(imageWidth, slotSize);
		int scaledHeight = lineStride;
		columns = scaledWidth;
		cellHeight = scaledHeight;
		g.setColor(0xffffff);
		g.fillRect(0, 0, imageWidth, imageHeight);
		// Graphics.setColor ignores the top byte, so glyphs are drawn in black on the white fill.
		g.setColor(0xff000000);
		if (FontCache.getFont(fontCache) instanceof Font)
			g.setFont((Font) FontCache.getFont(fontCache));
		int index = 0;
		int x = 0;
		for (char ch = firstChar; ch <= last; ch++) {
			try {
				if (FontCache.getFont(fontCache) instanceof Font)
					charWidths[index] = (byte) DrawList.scale(
							((Font) FontCache.getFont(fontCache))
									.charWidth(ch), slotSize);
				else
					charWidths[index] = (byte) DrawList.scale(
							TextFont.getCharAdvance(ch), slotSize);
				charOffsets[index] = DrawList.scale(x, slotSize);
				// Anchor 20 is Graphics.TOP | LEFT, so each glyph's top-left corner sits at its
				// cell origin.
				if (FontCache.getFont(fontCache) instanceof Font)
					g.drawChar(ch, x, 0, 20);
				else
					TextFont.drawChar(g, ch, x, 0, 20);
			} catch (Exception exception1) {
			}
			// x moves by a full cell even when a character failed, keeping charOffsets aligned
			// with index.
			x += maxWidth;
			index++;
		}

		image.getRGB(rgb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		int count = imageWidth * imageHeight;
		// white background becomes transparent
		for (int p = 0; p < count; p++)
			if ((rgb[p] & 0xffffff) == 0xffffff)
				rgb[p] = 0;

		// The scaled width and height passed here are what columns and cellHeight record, and
		// drawChar uses them as row stride and row count.
		pixels = HistoryEntry.buildPixels(rgb, imageWidth, imageWidth, imageHeight, scaledWidth, scaledHeight);
		// Must run after lineStride and maxCharWidth are set, because the fallback sizes derive
		// from them.
		loadForeignChars(0);
	}

	private void loadForeignChars(int i) {
		try {
			// If the resource cannot be read, the IOException is swallowed and fallbackPixels
			// stays null, leaving fallback drawing with no pixels.
			Image image = Image.createImage("/foreign-chars.png");
			int width = image.getWidth();
			int height = image.getHeight();
			int rgb[] = new int[image.getWidth() * image.getHeight()];
			image.getRGB(rgb, 0, width, 0, 0, width, height);
			for (int p = 0; p < rgb.length; p++)
				if ((rgb[p] & 0xffffff) == 0xffffff)
					rgb[p] = 0;

			// The bitmap is first built at half height and half width; maxCharWidth << 5 spans 32
			// cells, so a maxCharWidth of 8 gives 256 full and 128 half.
			fallbackCellHeight = lineStride / 2;
			fallbackCellWidth = (maxCharWidth << 5) / 2;
			fallbackPixels = HistoryEntry.buildPixels(rgb, image.getWidth(),
					image.getWidth(), image.getHeight(), fallbackCellWidth,
					fallbackCellHeight);
			// each half-width row is copied twice side by side
			int doubled[] = new int[lineStride * maxCharWidth << 5];
			// Only the first lineStride / 2 rows are filled; the lower rows of doubled stay zero,
			// which is transparent.
			for (int row = 0; row < fallbackCellHeight; row++) {
				for (int col = 0; col < (maxCharWidth << 5) / 2; col++) {
					// Precedence makes (row * maxCharWidth) << 5 the start of a full row, and
					// halving it gives the half-width source row. With maxCharWidth 8, row 3 reads
					// 384..511 and writes 768..895 and 896..1023.
					doubled[(row * maxCharWidth << 5) + col] = fallbackPixels[(row * maxCharWidth << 5)
							/ 2 + col];
					doubled[(row * maxCharWidth << 5) + col + (maxCharWidth << 5) / 2] = fallbackPixels[(row * maxCharWidth << 5)
							/ 2 + col];
				}

			}

			// After this swap the fallback sizes describe the full grid, which drawChar uses as
			// its row stride.
			fallbackPixels = doubled;
			fallbackCellHeight = lineStride;
			fallbackCellWidth = maxCharWidth << 5;
		} catch (IOException ioexception) {
		}
	}

	public GlyphCache(FontCache fontCache, char first, char last) {
		this(fontCache, first, last, (byte) 0);
	}

	public final boolean containsChar(char c) {
		if (c < firstChar || c > lastChar)
			return false;
		else
			return true;
	}

	public static final char getFirstChar(GlyphCache glyphCache) {
		return glyphCache.firstChar;
	}

	public static final char getLastChar(GlyphCache glyphCache) {
		return glyphCache.lastChar;
	}

	/**
	 * Copies one glyph into dest with a row stride equal to the returned width, clipped to
	 * maxWidth columns and maxHeight rows; dest must hold rows times width ints.
	 */
	public static final int drawChar(GlyphCache glyphCache, int dest[], int maxWidth,
			int maxHeight, char c, int color, boolean fallback) {
		boolean useFallback = fallback;
		int tint = color;
		char ch = c;
		int heightLimit = maxHeight;
		int widthLimit = maxWidth;
		int out[] = dest;
		GlyphCache cache = glyphCache;
		int rows = glyphCache.cellHeight;
		if (rows > heightLimit)
			rows = heightLimit;
		int width;
		int offset;
		if (useFallback) {
			// Fallback glyphs sit in 32 fixed cells chosen by ch % 32; 'A' (65) with maxCharWidth
			// 8 gives cell 1 at offset 8.
			offset = ch % 32 * cache.maxCharWidth;
			width = cache.maxCharWidth;
		} else {
			// Callers must check containsChar first, because a character outside the range gives
			// an index outside the arrays.
			int index = ch - cache.firstChar;
			offset = cache.charOffsets[index];
			width = cache.charWidths[index];
		}
		if (width > widthLimit)
			width = widthLimit;
		// A tint with zero RGB copies pixels unchanged; any other tint ORs its RGB into each
		// non-zero pixel, so 0xff000000 with tint 0x3366cc becomes 0xff3366cc.
		if ((tint & 0xffffff) != 0) {
			int rgb = tint & 0xffffff;
			for (int row = 0; row < rows; row++) {
				int destRow = row * width;
				int srcRow;
				if (useFallback)
					srcRow = row * cache.fallbackCellWidth;
				else
					srcRow = row * cache.columns;
				for (int col = 0; col < width; col++) {
					int pixel;
					if (useFallback) {
						int src;
						// An index past the fallback array wraps around by modulo.
						if ((src = offset + col + srcRow) > cache.fallbackPixels.length)
							src %= cache.fallbackPixels.length;
						pixel = cache.fallbackPixels[src];
					} else {
						pixel = cache.pixels[offset + col + srcRow];
					}
					if (pixel != 0)
						pixel |= rgb;
					out[col + destRow] = pixel;
				}

			}

		} else {
			for (int row = 0; row < rows; row++) {
				int destRow = row * width;
				int srcRow;
				if (useFallback)
					srcRow = row * cache.fallbackCellWidth;
				else
					srcRow = row * cache.columns;
				for (int col = 0; col < width; col++)
					if (useFallback) {
						int src;
						if ((src = offset + col + srcRow) > cache.fallbackPixels.length)
							src %= cache.fallbackPixels.length;
						out[col + destRow] = cache.fallbackPixels[src];
					} else {
						out[col + destRow] = cache.pixels[offset + col + srcRow];
					}

			}

		}
		// The clipped width is both the dest row stride and the return value.
		return width;
	}
}
