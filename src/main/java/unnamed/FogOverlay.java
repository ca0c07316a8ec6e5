/*
 * Draws a highlight over one focusable area of the active screen, chosen by index. For areas of
 * type 101, setIndex reads the area's rectangles from the page reader and pads each by 2 pixels.
 * It then folds them into a list of rects, cutting, merging or splitting any that overlap. For
 * each rect, paint tiles a fill pattern unless markVisible has marked it, then draws a double-line
 * border with the stretches that meet another rect erased. Other types go to drawCell, which
 * double-strokes a polygon (102) or an ellipse (103). setIndex must run before markVisible and
 * paint, because it rebuilds the list and resets the visibility mask.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FogOverlay {
	/**
	 * Looked up by the area's subtype in isSolid and dispatchKey.
	 */
	public ResourceTable tiles;
	private ActiveScreen screen;
	private boolean dirty = false;
	public int index;
	/**
	 * Bit i set means regions[i] was marked by markVisible. The value -1 means there has been no
	 * call since the last setIndex, so paint fills every rect.
	 */
	public long revealedMask = -1;
	/**
	 * The four edge arrays hold per-pixel colours for the current rect's borders, indexed from its
	 * top-left corner. paint refills them for each rect, zeroes the stretches shared with
	 * neighbours, and replaces them with larger arrays when a side exceeds 600.
	 */
	private int[] topEdges;
	private int[] bottomEdges;
	private int[] leftEdges;
	private int[] rightEdges;
	private int[] fillPattern;
	/**
	 * Rects built by setIndex. Bit i of revealedMask refers to element i of this list.
	 */
	private Vector regions = new Vector();

	/**
	 * Rough byte count: 33 fixed, plus 4 per int in each allocated array, plus 16 per rect. For
	 * example, before the first paint, with two rects, the result is 33 + 2 * 16 = 65.
	 */
	public final int estimateSize() {
		int result = 33;
		if (topEdges != null)
			result += topEdges.length << 2;

		if (bottomEdges != null)
			result += bottomEdges.length << 2;

		if (leftEdges != null)
			result += leftEdges.length << 2;

		if (rightEdges != null)
			result += rightEdges.length << 2;

		if (fillPattern != null)
			result += fillPattern.length << 2;

		for (int i = 0, size = regions.size(); i < size; i++) {
			final Rect region = (Rect) regions.elementAt(i);
			if (region != null)
				result += 16;
		}

		return result;
	}

	/**
	 * index starts at -1, so getType returns -1 and paint draws nothing until setIndex is called.
	 */
	public FogOverlay(ActiveScreen screen) {
		this.screen = screen;
		index = -1;
	}

	public final boolean onTouch(int x, int y, boolean flag) {
		// Delegates the hit test to the screen's area table and passes this overlay along with the
		// coordinates.
		return screen.focusableAreas.hitTest(x, y, this, flag);
	}

	/**
	 * Selects an area and, for type 101, rebuilds regions from its record. An exception stops the
	 * rebuild silently and leaves whatever rects were added so far.
	 */
	public final void setIndex(int i) {
		index = i;
		revealedMask = -1;

		if (index < 0)
			return;

		final int type = screen.focusableAreas.getType(index);
		if (type != 101)
			return;

		try {
			regions.removeAllElements();
			final StreamBuffer sb = screen.pageReader;
			// The record holds one count byte, then four shorts (left, top, width, height) per
			// rect.
			int offset = screen.focusableAreas.getOffset(index) + 3;
			final byte numRegions = sb.readByte(offset++);
			for (int k = 0; k < numRegions; k++) {
				// Each rect is padded by 2 pixels on every side, so left 10 and width 20 become
				// left 8 and width 24.
				final int left = sb.readShort(offset) - 2;
				offset += 2;
				final int top = sb.readShort(offset) - 2;
				offset += 2;
				final int width = sb.readShort(offset) + 4;
				offset += 2;
				final int height = sb.readShort(offset) + 4;
				offset += 2;
				final Rect r = new Rect(left, top, width, height);

				// with this rect, we need to deal with any overlap, combining /
				// sub rects
				// and split where necessary, etc.
				final Vector toBeAdded = new Vector();
				// New rects are queued because trimming, merging or splitting can produce rects
				// that must be checked against the whole list again.
				toBeAdded.addElement(r);
				final Rect tempRect = new Rect();

				while (toBeAdded.size() != 0) {
					Rect near = (Rect) toBeAdded.elementAt(0);
					toBeAdded.removeElementAt(0);

					for (int i2 = 0; i2 < regions.size(); i2++) {
						final Rect current = (Rect) regions.elementAt(i2);

						// intersection only reports overlaps of positive area, so rects that
						// merely touch are stored side by side.
						if (near.intersection(current, tempRect)) {
							// near lies fully inside current, drop near
							if (near.left == tempRect.left
									&& near.top == tempRect.top
									&& near.width == tempRect.width
									&& near.height == tempRect.height) {
								near = null;
								break;
							}

							// current lies fully inside near, drop current
							if (current.left == tempRect.left
									&& current.top == tempRect.top
									&& current.width == tempRect.width
									&& current.height == tempRect.height) {
								regions.removeElementAt(i2);
								// Steps back so the element that shifted into slot i2 is not
								// skipped.
								i2--;
								continue;
							}

							// both span the overlap's full width or height:
							// merge them into their union
							if ((near.width == current.width && near.width == tempRect.width)
									|| (near.height == current.height && near.height == tempRect.height)) {
								// For example, near (0,0,10,10) and current (0,5,10,10) overlap in
								// (0,5,10,5). All three widths are 10, so the union (0,0,10,15) is
								// queued and current is removed.
								near = near.union(current);
								regions.removeElementAt(i2);
								toBeAdded.addElement(near);
								near = null;
								break;
							}

							if (tempRect.width == current.width
									|| tempRect.height == current.height) {
								// the overlap spans current in one direction:
								// cut it off current and queue current again
								if (tempRect.width == current.width) {
									// fix current for cutting off of top /
									// bottom
									if (tempRect.top == current.top)
										current.top = tempRect.top
												+ tempRect.height;
									// For example, current (0,0,10,10) with overlap (0,6,10,4)
									// does not share its top, so only its height drops, to 6,
									// giving (0,0,10,6).
									current.height -= tempRect.height;
								}
								if (tempRect.height == current.height) {
									// fix current for left / right cut
									if (tempRect.left == current.left)
										current.left = tempRect.left
												+ tempRect.width;
									current.width -= tempRect.width;
								}
								// The trimmed current is taken out of the list and queued again,
								// while near keeps being compared with the remaining rects.
								regions.removeElementAt(i2);
								i2--;
								toBeAdded.addElement(current);
							} else if (tempRect.width != current.width
									&& tempRect.height != current.height) {
								// The same trim is applied to near when the overlap spans near in
								// one direction but not current.
								if (tempRect.width == near.width
										|| tempRect.height == near.height) {
									// the overlap spans near in one direction:
									// cut it off near and queue near again
									if (tempRect.width == near.width) {
										if (tempRect.top == near.top)
											near.top = tempRect.top
													+ tempRect.height;
										near.height -= tempRect.height;
									}
									if (tempRect.height == near.height) {
										if (tempRect.left == near.left)
											near.left = tempRect.left
													+ tempRect.width;
										near.width -= tempRect.width;
									}
									toBeAdded.addElement(near);
									break;
								}
								if (tempRect.width < near.width
										&& tempRect.height < near.height) {
									if (tempRect.width < current.width
											&& tempRect.height < current.height) {
										// split into the upper rect, the lower
										// rect and a rect spanning both over
										// the overlapping rows
										tempRect.left = Math.min(near.left,
												current.left);
										tempRect.width = Math.max(near.left
												+ near.width, current.left
												+ current.width)
												- tempRect.left;

										// For example, near (0,0,10,10) and current (5,5,10,10)
										// overlap in (5,5,5,5). The widened band is (0,5,15,5),
										// the upper rect becomes (0,0,10,5) and the lower rect
										// becomes (5,10,10,5), and all three are queued.
										Rect topRect = (near.top < current.top ? near
												: current), bottomRect = (topRect == near ? current
												: near);

										// the upper rect loses the overlap at
										// its bottom, the lower one at its top
										topRect.height -= tempRect.height;
										bottomRect.top = tempRect.top
												+ tempRect.height;
										bottomRect.height -= tempRect.height;

										toBeAdded.addElement(near);
										toBeAdded.addElement(current);
										toBeAdded.addElement(new Rect(
												tempRect.left, tempRect.top,
												tempRect.width, tempRect.height));

										near = null;
										regions.removeElementAt(i2);
										break;
									}
								}
							}
						}
					}

					// near is stored only if no rule dropped or merged it. Overlap cases that
					// match no rule keep both rects as they are.
					if (near != null)
						regions.addElement(near);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * True when the tiles table maps this area's subtype to 153. Any exception, such as tiles
	 * being unset, yields false.
	 */
	public final boolean isSolid() {
		try {
			return tiles.getType(getType()) == 153;
		} catch (Exception e) {
			return false;
		}
	}

	public final int getType() {
		// The area's subtype, or -1 when no area is selected.
		if (index >= 0)
			return screen.focusableAreas.getSubtype(index);
		else
			return -1;

	}

	/**
	 * Passes the key to the tiles table, keyed by the area's subtype.
	 */
	public final boolean dispatchKey(int keyCode, int value) {
		final int type = getType();
		return tiles.dispatch(type, keyCode, value);
	}

	/**
	 * Sets the mask bit of every rect that fully contains the given box, edges included. Bits that
	 * are already set stay set.
	 */
	public final void markVisible(int x, int y, int width, int height) {

		try {
			// The first call after setIndex turns the -1 sentinel into an empty mask, so paint
			// starts honouring the bits.
			if (revealedMask == -1)
				revealedMask = 0l;
			// bit i stands for regions[i], the merged rects that paint fogs
			for (int i = 0, size = regions.size(); i < size; i++) {
				final Rect region = (Rect) regions.elementAt(i);
				final int l = region.left;
				final int t = region.top;
				final int w = region.width;
				final int h = region.height;

				// For example, rect (8,8,24,24) contains box (10,10,5,5), because 8 <= 10, 32 >=
				// 15, 8 <= 10 and 32 >= 15.
				if (l <= x && l + w >= x + width && t <= y
						&& t + h >= y + height) {
					revealedMask |= (1L << i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// like Rect.clipTo, but rects that only touch count as well, even
	// without any overlapping area
	private static boolean clipTouching(Rect rect, int l, int t, int w, int h,
			Rect r) {
		// For example, (0,0,10,10) against (10,0,5,10) passes because 10 <= 10, and it yields the
		// zero-width strip (10,0,0,10) along the shared edge. paint needs this so that borders
		// between adjacent rects are erased.
		if (!(l <= rect.left + rect.width && rect.left <= l + w
				&& t <= rect.top + rect.height && rect.top <= t + h)) {
			r.width = 0;
			r.height = 0;
			return false;
		}
		if (rect.left > l)
			r.left = rect.left;
		else
			r.left = l;
		if (rect.left + rect.width > l + w)
			r.width = l + w - r.left;
		else
			r.width = rect.left + rect.width - r.left;
		if (rect.top > t)
			r.top = rect.top;
		else
			r.top = t;
		if (rect.top + rect.height > t + h)
			r.height = t + h - r.top;
		else
			r.height = rect.top + rect.height - r.top;
		return true;
	}

	/**
	 * Draws nothing without a selection. Types other than 101 go to drawCell. Otherwise it fills
	 * and borders each rect, and afterwards always restores the caller's translation and clip.
	 */
	public final void paint(final Graphics g) {

		if (index < 0)
			return;

		final int type = screen.focusableAreas.getType(index);
		if (type != 101) {
			// cell
			drawCell(g, type);
			return;
		}

		// These clip values are in the caller's translated space, which matches the rect
		// coordinates. They are used for culling and for the final restore.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		final int translateX = g.getTranslateX();
		final int translateY = g.getTranslateY();

		// translate to origin
		g.translate(-translateX, -translateY);

		// With the translation removed, every draw and setClip call adds translateX and translateY
		// itself.
		try {
			if (index < 0)
				return;

			// we used fixed size of 10 pixels wide/height for rendering line
			// pattern
			final int PATTERN_SIZE = 10;

			// Allocated once, on the first paint. The fill pattern is one 10 by 10 block of a
			// single ARGB value, and the edge arrays start at 600 entries.
			if (fillPattern == null) {
				// fill pattern
				final int color = 0x80C8EDC1;
				fillPattern = new int[PATTERN_SIZE * PATTERN_SIZE];
				for (int i = 0; i < fillPattern.length; i++)
					fillPattern[i] = color;

				topEdges = new int[600];
				bottomEdges = new int[600];
				rightEdges = new int[600];
				leftEdges = new int[600];
			}

			final int size = regions.size();
			final Rect tempRect = new Rect();

			// paint top / left / right / bottom edges first
			for (int i = 0; i < size; i++) {
				// consider rect + each edge

				// full sized rect
				final Rect rect = (Rect) regions.elementAt(i);
				// Wider or taller rects get exact-size arrays, and later, smaller rects reuse
				// them.
				if (rect.width > 600) {
					topEdges = new int[rect.width];
					bottomEdges = new int[rect.width];
				}
				if (rect.height > 600) {
					leftEdges = new int[rect.height];
					rightEdges = new int[rect.height];
				}
				// initialize edges
				for (int iverticalEdge = 0; iverticalEdge < rect.width
						&& iverticalEdge < topEdges.length; iverticalEdge++) {
					// Every border pixel starts opaque. Overlaps found below clear parts of the
					// borders.
					topEdges[iverticalEdge] = 0xFF45A447;
					bottomEdges[iverticalEdge] = 0xFF45A447;
				}
				for (int ihorizontalEdge = 0; ihorizontalEdge < rect.height
						&& ihorizontalEdge < leftEdges.length; ihorizontalEdge++) {
					leftEdges[ihorizontalEdge] = 0xFF45A447;
					rightEdges[ihorizontalEdge] = 0xFF45A447;
				}

				// find collison rects
				for (int k = 0; k < size; k++) {
					final Rect r = (Rect) regions.elementAt(k);

					if (i == k)
						continue;

					// For each other rect that touches or overlaps this one, the part of each
					// border lying inside the shared area is cleared. This leaves one pixel at the
					// start and two at the end.
					if (clipTouching(rect, r.left, r.top, r.width, r.height, tempRect)) {
						// on collision, erase affected part of edges (left,
						// right, top, border)
						if (rect.top >= tempRect.top
								&& rect.top <= tempRect.top + tempRect.height) {
							// For example, rect left 0 with shared area left 10 and width 20
							// clears topEdges[11] through topEdges[27].
							for (int l = tempRect.left - rect.left + 1; l < tempRect.left
									+ tempRect.width - rect.left - 2; l++) {
								topEdges[l] = 0x0;
							}

						}
						if (rect.top + rect.height >= tempRect.top
								&& rect.top + rect.height <= tempRect.top
										+ tempRect.height) {
							for (int m = tempRect.left - rect.left + 1; m < tempRect.left
									+ tempRect.width - rect.left - 2; m++) {
								bottomEdges[m] = 0x0;
							}
						}

						// erase leftEdges for that region, _but_ lines
						// overlapping are shown
						if (rect.left >= tempRect.left
								&& rect.left <= tempRect.left + tempRect.width
								&& rect.left != r.left) {
							for (int n = tempRect.top - rect.top + 1; n < tempRect.top
									+ tempRect.height - rect.top - 2; n++) {
								leftEdges[n] = 0x0;
							}
						}
						// erase rightEdges for that region, _but_ lines
						// overlapping are shown
						if (rect.left + rect.width >= tempRect.left
								&& rect.left + rect.width <= tempRect.left
										+ tempRect.width
								&& rect.left + rect.width != r.left + r.width) {
							for (int n = tempRect.top - rect.top + 1; n < tempRect.top
									+ tempRect.height - rect.top - 2; n++) {
								rightEdges[n] = 0x0;
							}
						}
					}
				}

				// Until markVisible has run, every rect is filled. After that, only rects whose
				// bit is clear are filled.
				boolean visible = revealedMask != -1
						&& (revealedMask & (1L << i)) > 0;
				// render pattern
				if (!visible && rect.clipTo(clipX, clipY, clipWidth, clipHeight, tempRect)) {
					// The clip is the rect cut to the caller's clip, converted back to device
					// space. This stops the 10-pixel tiles from spilling past the rect's right and
					// bottom sides.
					g.setClip(tempRect.left + translateX, tempRect.top
							+ translateY, tempRect.width, tempRect.height);

					// render pattern clipped to region bounds
					for (int x = rect.left; x < rect.left + rect.width; x += PATTERN_SIZE) {
						// Tiles start at the rect's corner and step 10 pixels, so a 25-pixel-wide
						// rect takes three columns of tiles, with the last one clipped.
						for (int y = rect.top; y < rect.top + rect.height; y += PATTERN_SIZE) {
							g.drawRGB(fillPattern, 0, PATTERN_SIZE, x
									+ translateX, y + translateY, PATTERN_SIZE,
									PATTERN_SIZE, true);
						}
					}
				}

				// Each border is drawn as two 1-pixel lines, the second one pixel inside the
				// first. Cleared array entries have zero alpha, so those pixels are not drawn.
				if (rect.clipTo(clipX, clipY, clipWidth, clipHeight, tempRect)) {
					g.setClip(tempRect.left + translateX, tempRect.top
							+ translateY, tempRect.width, tempRect.height);
					// render double line for top edge
					g.drawRGB(topEdges, 0, rect.width, rect.left + translateX,
							rect.top + translateY, rect.width, 1, true);
					g.drawRGB(topEdges, 0, rect.width, rect.left + translateX,
							rect.top + 1 + translateY, rect.width, 1, true);

					// render double line for bottom edge
					g.drawRGB(bottomEdges, 0, rect.width, rect.left
							+ translateX, rect.top + rect.height + translateY
							- 1, rect.width, 1, true);
					g.drawRGB(bottomEdges, 0, rect.width, rect.left
							+ translateX, rect.top + rect.height - 2
							+ translateY, rect.width, 1, true);

					// render double line for left edge
					g.drawRGB(leftEdges, 0, 1, rect.left + translateX, rect.top
							+ translateY, 1, rect.height, true);
					// The vertical edges use a scan length of 1, so each successive array entry is
					// painted one row lower.
					g.drawRGB(leftEdges, 0, 1, rect.left + 1 + translateX,
							rect.top + translateY, 1, rect.height, true);

					// render double line for right edge
					g.drawRGB(rightEdges, 0, 1, rect.left + rect.width
							+ translateX - 1, rect.top + translateY, 1,
							rect.height, true);
					g.drawRGB(rightEdges, 0, 1, rect.left + rect.width - 2
							+ translateX, rect.top + translateY, 1,
							rect.height, true);
				}
			}
		} catch (Throwable e) {
			// Failures are only printed, and the finally block still restores the state.
			e.printStackTrace();
		} finally {
			// translate back from origin
			g.translate(translateX, translateY);
			// The translation is restored first because setClip interprets the saved clip in the
			// caller's translated space.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Draws the outline of a non-101 area from its record, starting at the area's offset + 3, and
	 * restores the translation even on an early return.
	 */
	private void drawCell(final Graphics g, final int type) {
		final int translateX = g.getTranslateX();
		final int translateY = g.getTranslateY();
		// translate to origin
		g.translate(-translateX, -translateY);
		try {
			if (index < 0)
				return;
			// render cell
			final StreamBuffer sb = screen.pageReader;
			if (type == 102) { // polygon
				int offset = screen.focusableAreas.getOffset(index) + 3;
				// A polygon record is one vertex-count byte followed by x and y shorts per vertex.
				// Fewer than three vertices draws nothing and leaves the colour untouched.
				final byte vertices = sb.readByte(offset++);
				if (vertices < 3)
					return;

				final int color = g.getColor();
				g.setColor(0xFF45A447);

				short firstX = -1;
				short firstY = -1;
				short lastX = -1;
				short lastY = -1;

				// Each vertex after the first is joined to the one before it.
				for (int i = 0; i < vertices; i++) {
					final short x = sb.readShort(offset);
					offset += 2;
					final short y = sb.readShort(offset);
					offset += 2;

					if (i == 0) {
						firstX = x;
						firstY = y;
					} else if (i < vertices) {
						// The second stroke is shifted by 1 pixel in y for mostly horizontal edges
						// and in x otherwise. This thickens the line without running along it.
						g.drawLine(lastX + translateX, lastY + translateY, x
								+ translateX, y + translateY);

						// double the line across its main direction
						if (Math.abs(lastX - x) > Math.abs(lastY - y))
							g.drawLine(lastX + translateX, lastY + 1
									+ translateY, x + translateX, y + 1
									+ translateY);
						else
							g.drawLine(lastX + 1 + translateX, lastY
									+ translateY, x + 1 + translateX, y
									+ translateY);
					}

					lastX = x;
					lastY = y;
				}
				// close the polygon
				g.drawLine(firstX + translateX, firstY + translateY, lastX
						+ translateX, lastY + translateY);

				// The closing edge from the last vertex back to the first is doubled by the same
				// rule.
				if (Math.abs(lastX - firstX) > Math.abs(lastY - firstY))
					g.drawLine(firstX + translateX, firstY + 1 + translateY,
							lastX + translateX, lastY + 1 + translateY);
				else
					g.drawLine(firstX + 1 + translateX, firstY + translateY,
							lastX + 1 + translateX, lastY + translateY);

				// Puts back the colour the caller had set.
				g.setColor(color);
			} else if (type == 103) { // ellipse
				int offset = screen.focusableAreas.getOffset(index) + 3;

				final short left = sb.readShort(offset);
				offset += 2;
				final short top = sb.readShort(offset);
				offset += 2;
				final short width = sb.readShort(offset);
				offset += 2;
				final short height = sb.readShort(offset);

				final int color = g.getColor();
				g.setColor(0xFF45A447);
				// The ellipse record is four shorts giving its bounding box. The inner arc is
				// inset by 1 pixel on each side, so its size shrinks by 2.
				g.drawArc(left + translateX + 1, top + translateY + 1,
						width - 2, height - 2, 0, 360);
				g.drawArc(left + translateX, top + translateY, width, height,
						0, 360);
				g.setColor(color);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// translate back from origin
			g.translate(translateX, translateY);
		}
	}
}
