/*
 * Keeps a static table of font caches indexed by size, style and one of two slots, where each slot
 * index is bound to a caller key in slotKeys. obtain creates or returns the entry for a key and
 * claims a free slot on first use. getCached looks an entry up and falls back to the first filled
 * cell when the key or the cell is empty. Each instance holds ordered character-range glyph sets,
 * and drawChars renders text through them into one shared pixel buffer. setCache must supply the
 * table before any lookup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* Cache for font record. */
public final class FontCache implements Palette
{
	/**
	 * Example: width 250 gives (2*240*10000 + 1024)/2048 = 2344.
	 */
	public static int scale = (2 * (ScreenCanvas.getInstance().getWidth() - 10) * 10000 + 1024) / 2048;
	private static FontCache[][][] cache;
	/**
	 * Keys bound to the two slot indexes; 0 marks a free entry, so findSlot(0) matches a free
	 * slot.
	 */
	private static int[] slotKeys = new int[2];
	
	private Vector glyphs;
	private int slot;
	private Object font;

	public static final boolean isInitialized()
	{
		return initialized;
	}

	public static final void startWorker() {
		new StartupThread().start();
	}

	public static final FontCache getCached(
		int size,
		int style,
		int slot) {
		FontCache[][][] table = cache;
		int sizeIndex;

		// Sizes 10, 16 and 20 map to indexes 0, 1 and 2, and any other size maps to 0; any style
		// outside 0 to 3 also maps to 0.
		switch (size) {
			case 10 :
				sizeIndex = 0;
				break;
			case 20 :
				sizeIndex = 2;
				break;
			case 16 :
				sizeIndex = 1;
				break;
			default :
				sizeIndex = 0;
		}

		FontCache[][] byStyle = table[sizeIndex];
		int styleIndex;

		switch (style) {
			case 0 :
				styleIndex = 0;
				break;
			case 1 :
				styleIndex = 1;
				break;
			case 2 :
				styleIndex = 2;
				break;
			case 3 :
				styleIndex = 3;
				break;
			default :
				styleIndex = 0;
				break;
		}

		int slotIndex = findSlot(slot);
		FontCache found = slotIndex < 0 ? null : byStyle[styleIndex][slotIndex];

		// Fall back to the first cached font of any size, style and slot
		if (found == null) {
			int sizes = cache.length;

			for (int i = 0;
				i < sizes;
				i++) {
				int styles = cache[i].length;

				for (int j = 0;
					j < styles;
					j++) {
					int slots =
						cache[i][j].length;

					// Returns null only when every cell of the table is empty.
					for (int k = 0;
						k < slots;
						k++)
						if (cache[i][j][k] != null)
							return cache[i][j][k];
				}
			}
		}

		return found;
	}

	private static int findSlot(int slot) {
		int index = 0;

		while (index < slotKeys.length) {
			if (slotKeys[index] == slot)
				return index;

			index++;
		}

		return -1;
	}

	private static int[] glyphBuffer = null;

	public final void drawChars(
		Graphics g,
		char[] chars,
		int offset,
		int length,
		int x,
		int y,
		int width,
		int height) {
		if (
			length == 0
				|| offset > chars.length - 1) {
			return;
		}

		GlyphCache glyphcache = null;

		// With no glyph set added, nothing is drawn.
		if (glyphs.size() > 0)
			glyphcache =
				(GlyphCache) glyphs.elementAt(
					0);

		if (glyphcache == null)
			return;

		// The first glyph set draws characters that no set contains
		GlyphCache gl = glyphcache;

		if (glyphBuffer == null)
			glyphBuffer = new int[512];

		int index = 0;

		// Each glyph narrows the remaining width. Example: width 30 with 8-pixel glyphs leaves 22,
		// 14, 6 and then -2, so four characters are drawn.
		while (index < length && width > 0) {
			char character =
				chars[offset + index];
			GlyphCache match = null;

			int glyphIndex = 0;
			while (glyphIndex
				< glyphs.size()) {
				GlyphCache candidate =
					(GlyphCache)
						glyphs.elementAt(
							glyphIndex);

				if (candidate.containsChar(character)) {
					match = candidate;
					break;
				}

				glyphIndex++;
			}

			int glyphWidth;
			if (match != null) {
				int needed;
				// The static buffer only grows and is shared by every instance; it must hold
				// width*height ints for the remaining area.
				if ((needed = width * height) > glyphBuffer.length)
					glyphBuffer = new int[needed];

				glyphWidth =
					GlyphCache.drawChar(
						match,
						glyphBuffer,
						width,
						height,
						chars[offset + index],
						g.getColor(),
						false);
			} else {
				int needed = width * height;
				if (needed > glyphBuffer.length)
					glyphBuffer = new int[needed];

				// The first set is used with the flag set to true for characters that no set
				// contains.
				glyphWidth =
					GlyphCache.drawChar(
						gl,
						glyphBuffer,
						width,
						height,
						chars[offset + index],
						g.getColor(),
						true);
			}

			// Scan length equals glyphWidth, so the buffer's rows are packed at the drawn glyph's
			// width.
			g.drawRGB(
				glyphBuffer,
				0,
				glyphWidth,
				x,
				y,
				glyphWidth,
				height,
				true);
			x += glyphWidth;
			width -= glyphWidth;
			index++;
		}
	}

	public static final FontCache[][][] setCache(
		FontCache[][][] table) {
		cache = table;
		return table;
	}

	private static boolean initialized = false;

	public static final FontCache obtain(
		Object obj,
		int sizeIndex,
		int style,
		int slot) {
		int mappedStyle;

		if (obj instanceof Font) {
			int mapped;

			switch (style) {
				case 0 :
					mapped = 0;
					break;
				case 2 :
					mapped = 2;
					break;
				case 1 :
					mapped = 1;
					break;
				case 3 :
					mapped = 3;
					break;
				default :
					mapped = 0;
			}

			mappedStyle = mapped;
		} else {
			int mapped;

			switch (style) {
				case 0 :
					mapped = 0;
					break;
				case 2 :
					mapped = 2;
					break;
				case 1 :
					mapped = 1;
					break;
				case 3 :
					mapped = 3;
					break;
				default :
					mapped = 0;
			}

			mappedStyle = mapped;
		}

		int styleIndex = mappedStyle;
		// Unlike getCached, sizeIndex is used directly as the table index.
		int l = findSlot(slot);

		// Take a free slot when the key has none yet
		if (l < 0) {
			for (int k = 0;
				k < slotKeys.length;
				k++) {
				if (slotKeys[k] == 0) {
					l = k;
					break;
				}
			}
		}

		// Both slots are already bound to other keys.
		if (l < 0) {
			System.out.println("ERROR: mScaledFactors is occupied.");
			return null;
		}

		FontCache font = cache[sizeIndex][styleIndex][l];

		if (font == null) {
			font = new FontCache(l, obj);
			cache[sizeIndex][styleIndex][l] = font;
			// The key is recorded only when a new entry is created.
			slotKeys[l] = slot;
		}

		return font;
	}

	public static final void addMapping(
		FontCache fontcache,
		char first,
		char last) {
		int i = fontcache.glyphs.size();

		int k = 0;
		while (k < i) {
			GlyphCache gl =
				(GlyphCache)
					fontcache.glyphs.elementAt(k);

			// A range with the same first and last char is not added twice; order matters, since
			// drawChars uses the first set that contains a char and falls back to the very first
			// set.
			if (GlyphCache.getFirstChar(gl) == first
				&& GlyphCache.getLastChar(gl) == last)
				return;

			k++;
		}

		GlyphCache mapping =
			new GlyphCache(
				fontcache,
				first,
				last);

		fontcache.glyphs.addElement(mapping);
	}

	public static final int[] resetBuffer(
		int[] buffer) {
		// The next drawChars call allocates a fresh 512-int buffer.
		return glyphBuffer = null;
	}

	public static final boolean markInitialized(
		boolean value) {
		return initialized = true;
	}

	public static final int getSlotSize(
		FontCache instance) {
		// Returns the key that obtain stored for this instance's slot index.
		return slotKeys[instance.slot];
	}

	public static final Object getFont(
		FontCache instance) {
		return instance.font;
	}

	private FontCache(int slot, Object font) {
		this.slot = slot;
		this.font = font;
		this.glyphs = new Vector();
	}
}
