/*
 * Shows another ScrollableItem shrunk to fit the host screen and draws the host's painting
 * commands at a fixed-point ratio of its zoom width to its main width. Layout sets the area to the
 * screen width while keeping the source's aspect ratio. Positions, scroll offsets and repaint
 * rectangles are converted through the host's zoom helpers and DrawList.scale.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScaledViewport extends ScrollableItem {

	private ScrollableItem source;
	private final ActiveScreen host;

	public ScaledViewport(ActiveScreen screen, ScrollableItem sourceItem) {
		super(screen);
		host = screen;
		zoom = 2;
		source = sourceItem;
	}

	public final void onPrepare() {
		areaWidth = 0;
		areaHeight = 0;
	}

	public final void layoutNormal() {
		contentWidth = host.viewWidth;
		contentHeight = host.viewHeight;
		int sourceWidth = source.areaWidth;
		int sourceHeight = source.areaHeight;
		int maxWidth = host.viewWidth;
		int maxHeight = host.viewHeight;
		int width = maxWidth;
		// The source's areaWidth must be non-zero. For example, a 480x960 source on a 240x320 view
		// gives a height of 480, which exceeds 320, so the width drops by TitleBar.rightInset and
		// the height is recomputed from it.
		int height = sourceHeight * maxWidth / sourceWidth;
		if (height > maxHeight) {
			width = maxWidth - TitleBar.rightInset;
			height = sourceHeight * width / sourceWidth;
		}
		areaWidth = width;
		areaHeight = height;
	}

	public final int getPosX() {
		return host.fromZoomX(posX);
	}

	public final int getPosY() {
		// Y values use the same fromZoomX conversion as X values.
		return host.fromZoomX(posY);
	}

	public final int getScrollX() {
		return host.fromZoomX(scrollX);
	}

	public final int getScrollY() {
		return host.fromZoomX(scrollY);
	}

	public final void updateBounds() {
		contentWidth = host.viewWidth;
		contentHeight = host.viewHeight;
		int sourceWidth = source.areaWidth;
		int sourceHeight = source.areaHeight;
		int maxWidth = host.viewWidth;
		int maxHeight = host.viewHeight;
		int width = maxWidth;
		int height = sourceHeight * maxWidth / sourceWidth;
		if (height > maxHeight) {
			width = maxWidth - TitleBar.rightInset;
			height = sourceHeight * width / sourceWidth;
		}
		areaWidth = width;
		areaHeight = height;
		// Repeats layoutNormal's sizing and then lays out the children.
		layoutChildren();
	}

	public final void repaintRegion(int x, int y, int w, int h) {
		// Calls the superclass directly, because this class's repaintClipped would scale the
		// rectangle again and call back here.
		super.repaintClipped(x, y, w, h);
	}

	public final void repaintClipped(int x, int y, int w, int h) {
		// Equals zoomWidth * 10000 / mainWidth rounded to nearest; 120 and 480 give (2400000 +
		// 480) / 960 = 2500.
		int scale = (2 * host.getZoomWidth() * 10000 + host.getMainWidth()) / (2 * host.getMainWidth());
		repaintRegion(DrawList.scale(x, scale), DrawList.scale(y, scale), DrawList.scale(w, scale), DrawList.scale(h, scale));
	}

	public final boolean intersects(Rect rect) {
		int scale = (2 * host.getZoomWidth() * 10000 + host.getMainWidth()) / (2 * host.getMainWidth());
		int left = DrawList.scale(rect.left, scale);
		int top = DrawList.scale(rect.top, scale);
		int width = DrawList.scale(rect.width, scale);
		int height = DrawList.scale(rect.height, scale);
		// The rectangle is scaled into this view's units and tested against the visible window at
		// scrollX and scrollY.
		return Rect.overlaps(scrollX, scrollY, contentWidth, contentHeight, left, top, width, height);
	}

	public final void paintChildren(Graphics g) {
		try {
			int scale = (2 * host.getZoomWidth() * 10000 + host.getMainWidth()) / (2 * host.getMainWidth());
			// Nothing is drawn when the host has no painting commands; exceptions are printed, not
			// rethrown.
			if (ActiveScreen.getPaintingCommands(host) != null)
				ActiveScreen.getPaintingCommands(host).drawElements(g, scale, false);
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void scrollDown(boolean flag) {
		// Each step is the zoomed visible extent minus 10, so consecutive pages overlap by 10
		// units; directions are 2 down, -2 up, -1 left and 1 right.
		handleKey(2, host.toZoomX(contentHeight) - 10, flag, false);
	}

	public final void scrollUp(boolean flag) {
		handleKey(-2, host.toZoomX(contentHeight) - 10, flag, false);
	}

	public final void scrollLeft(boolean flag) {
		handleKey(-1, host.toZoomX(contentWidth) - 10, flag, false);
	}

	public final void scrollRight(boolean flag) {
		handleKey(1, host.toZoomX(contentWidth) - 10, flag, false);
	}
}
