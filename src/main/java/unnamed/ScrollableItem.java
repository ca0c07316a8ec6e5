package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps a cursor (posX, posY) and a scroll origin (scrollX, scrollY) over an area of areaWidth by
 * areaHeight. Only a view of contentWidth by contentHeight is shown. Flag bits 131072 and 262144
 * are set when the view touches the top and bottom edges, and 4194304 and 8388608 when it touches
 * the left and right edges.
 */
public class ScrollableItem {

	/** The current Flags. */
  private int flags;

	/** This is to remember the last key of manual scrolling */
  private int lastKey;

	/** The owning screen. */
  private final ActiveScreen owner;

	/** CURRENT X */
  public int posX;

	/** CURRENT Y */
  public int posY;

	/** Revised Y */
  public int scrollY;

	/** Revised X */
  public int scrollX;

	/** The handler of the content under the cursor. */
  public FogOverlay handler;

	/** The Drawing Area width. */
  public int areaWidth;

	/** The Drawing Area height. */
  public int areaHeight;

	/** Used for Visible Region of View */
  public int contentWidth;

	/** Used for Visible Region of View */
  public int contentHeight;

	/** Used for Manual Scrolling. */
  private Rect cachedRegion;

	/** Is The Region Valid. */
  private boolean cacheValid;

	/** Zoom level. */
  public int zoom;

  public ScrollableItem(ActiveScreen owner)
  {
    this.owner = owner;
    flags = 0;
    cachedRegion = null;
    cacheValid = false;
    zoom = 1;
  }

  public void onPrepare()
  {
  }

	/**
	 * Convenience to call moveTo with target. 
	 */
  public final void moveToTarget()
  {
    moveTo(posX, posY, true);
  }

	/**
	 * Convenience to call setCurrent with target and handle onAfterDraw. 
	 * @param tx - the X coordinates
	 * @param ty - the Y coordinates
	 * @param notify - the notify flag 
	 */
  public final void moveTo(int tx, int ty, boolean notify)
  {
    ActiveScreen.setCurrentLayer(owner, this);

    // Bounds come first so setPosition centres against the view size left after the scroll bars.
    // setPosition does nothing when the target equals the current cursor, so the scroll origin
    // then stays where it is.
    updateBounds();
    setPosition(tx, ty);

    // Any failure in the handler, a null handler included, is swallowed so onAfterDraw still runs.
    try {
            handler.onTouch(tx, ty, notify);
    } catch (Exception ex) {}

    owner.onAfterDraw();
  }

	/**
	 * Updates bounds of canvas. 
	 */
  public void updateBounds()
  {
    // Start from the full view size; layoutChildren then narrows it by any scroll bar it places.
    contentWidth = owner.viewWidth;
    contentHeight = owner.viewHeight;

    layoutChildren();

    // The top and bottom edge bits are cleared; the next scrollBy sets them again from the new
    // sizes.
    setFlag(131072, false);
    setFlag(262144, false);
  }

	/**
	 * Getter for the X position. 
	 * @return - the X position
	 */
  public int getPosX() {
    return posX;
  }

	/**
	 * Getter for the Y position. 
	 * @return - the Y position
	 */
  public int getPosY() {
    return posY;
  }

	/**
	 * Getter for the current X scroll position. 
	 * @return - the X scroll position
	 */
  public int getScrollX() {
    return scrollX;
  }

	/**
	 * Getter for the current Y scroll position. 
	 * @return - the Y scroll position
	 */
  public int getScrollY()
  {
    return scrollY;
  }

	/**
	 * Layout children (ScrollBar). 
	 */
  public final void layoutChildren()
  {
    // A bar exists only while the area exceeds the view on that axis. An existing bar is kept
    // rather than replaced, and it is dropped once the area fits.
    if (owner.viewWidth < areaWidth) {
      if (ActiveScreen.getHorizontalScrollBar(owner) == null) {
        ActiveScreen.setHorizontalScrollBar(owner, new ScrollBar(0));
      }
    }
    else {
      ActiveScreen.setHorizontalScrollBar(owner, null);
    }

    if (owner.viewHeight < areaHeight) {
      if (ActiveScreen.getVerticalScrollBar(owner) == null) {
        ActiveScreen.setVerticalScrollBar(owner, new ScrollBar(1));
      }
    }
    else {
      ActiveScreen.setVerticalScrollBar(owner, null);
    }

    // The vertical bar is laid out first because the horizontal bar's length subtracts its width.
    if (ActiveScreen.getVerticalScrollBar(owner) != null) {
      // With isCached the bar starts at y 14 and is 14 shorter, so it still ends at the bottom.
      // For example, viewHeight 200 gives a bar from 14 to 200.
      if (owner.isCached) {
        ActiveScreen.getVerticalScrollBar(owner).onResize(TitleBar.rightInset, owner.viewHeight - 13 - 1);
        ActiveScreen.getVerticalScrollBar(owner).setPosition(owner.viewWidth - ActiveScreen.getVerticalScrollBar(owner).width, 14);
      }
      else
      {
        ActiveScreen.getVerticalScrollBar(owner).onResize(TitleBar.rightInset, owner.viewHeight);
        ActiveScreen.getVerticalScrollBar(owner).setPosition(owner.viewWidth - ActiveScreen.getVerticalScrollBar(owner).width, 0);
      }
      // The content ends where the bar begins, so the visible width excludes the bar.
      contentWidth = ActiveScreen.getVerticalScrollBar(owner).x;
      ActiveScreen.getVerticalScrollBar(owner).setMaximum(areaHeight);
      ActiveScreen.getVerticalScrollBar(owner).setValue(scrollY);
      ActiveScreen.getVerticalScrollBar(owner).updateBounds();
    }

    if (ActiveScreen.getHorizontalScrollBar(owner) != null) {
      ActiveScreen.getHorizontalScrollBar(owner).onResize(owner.viewWidth - (
              ActiveScreen.getVerticalScrollBar(owner) == null ? 0 : ActiveScreen.getVerticalScrollBar(owner).width), TitleBar.rightInset);

      ActiveScreen.getHorizontalScrollBar(owner).setPosition(0, owner.viewHeight - ActiveScreen.getHorizontalScrollBar(owner).height);
      // Likewise the content height stops at the top of the horizontal bar.
      contentHeight = ActiveScreen.getHorizontalScrollBar(owner).y;
      ActiveScreen.getHorizontalScrollBar(owner).setMaximum(areaWidth);
      ActiveScreen.getHorizontalScrollBar(owner).setValue(scrollX);
      ActiveScreen.getHorizontalScrollBar(owner).updateBounds();
    }
  }

	/**
	 * Paints the ScrollableItem.
	 * 
	 * @param g - the Graphics
	 */
  public final void paint(Graphics g)
  {
    // The incoming clip is saved so it can be restored at the end; the early return below leaves
    // it untouched.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    // These rectangles live on the owner and are created once, then reused on every paint.
    if (ActiveScreen.getScratchRect(owner) == null) {
      ActiveScreen.setScratchRect(owner, new Rect());
    }

    if (ActiveScreen.getViewClip(owner) == null) {
      ActiveScreen.setViewClip(owner, new Rect());
    }

    ActiveScreen.getScratchRect(owner).left = 0;

    ActiveScreen.getScratchRect(owner).top = 0;

    ActiveScreen.getScratchRect(owner).width = contentWidth;

    ActiveScreen.getScratchRect(owner).height = this.contentHeight;

    // Nothing is drawn when the view does not overlap the clip.
    if (!ActiveScreen.getScratchRect(owner).clipTo(clipX, clipY, clipW, clipH, ActiveScreen.getViewClip(owner))) {
      return;
    }

    g.setClip(ActiveScreen.getViewClip(owner).left, ActiveScreen.getViewClip(owner).top, ActiveScreen.getViewClip(owner).width, ActiveScreen.getViewClip(owner).height);

    int tx = this.scrollX;
    int ty = this.scrollY;
    // Children and the cursor are painted in area coordinates. The finally block undoes the shift
    // even when painting throws.
    g.translate(-tx, -ty);
    try {
      paintChildren(g);

      if (owner.visible)
      {
        g.setStrokeStyle(0);

        g.setColor(6338129);

        if ((owner.resourceTable != null) && 
          (this.handler != null)) {
          try {
            int type = this.handler.getType();

            // Anchor 20 is TOP | LEFT, so the image's corner sits at the cursor.
            if (owner.resourceTable.getType(type) == 151)
              g.drawImage(ActiveScreen.handImage, this.posX, this.posY, 20);
            else if (owner.resourceTable.getType(type) == 153)
              g.drawImage(ActiveScreen.editImage, this.posX, this.posY, 20);
            else {
              g.drawImage(ActiveScreen.pointerImage, this.posX, this.posY, 20);
            }
          }
          catch (Exception ie)
          {
            // When the type lookup or the image fails, a 16 pixel disc stands in for the cursor.
            g.fillRoundRect(this.posX, this.posY, 16, 16, 16, 16);
          }

        }
        else if (owner.getLayerType() == 2)
        {
          // Layer type 2 draws a frame the size of the zoomed view at the cursor instead of a
          // pointer. Colour and stroke are put back afterwards.
          int oco = g.getColor();

          int strokeStyle = g.getStrokeStyle();

          int zoomX = owner.toZoomX(contentWidth);

          int zoomY = owner.toZoomX(this.contentHeight);

          g.setColor(Palette.BUTTON_COLORS[0]);

          g.drawRect(this.posX, this.posY, zoomX, zoomY);
          g.drawRect(this.posX + 1, this.posY + 1, zoomX - 2, zoomY - 2);

          g.setColor(Palette.BUTTON_COLORS[1]);

          g.drawRect(this.posX - 1, this.posY - 1, zoomX + 2, zoomY + 2);

          int cx = g.getClipX();
          int cy = g.getClipY();
          int cw = g.getClipWidth();
          int ch = g.getClipHeight();
          // Clip to the inside of the frame so the last tiles do not cover the border. For
          // example, zoomX 35 puts tiles at offsets 2, 12, 22 and 32, and the last is cut at 34.
          g.setClip(this.posX + 2, this.posY + 2, zoomX - 3, zoomY - 3);

          int x1 = this.posX + 2; for (int x2 = this.posX + 2 + zoomX - 2; x1 < x2; x1 += 10) {
            int y1 = this.posY + 2; for (int y2 = this.posY + 2 + zoomY - 2; y1 < y2; y1 += 10)
              g.drawRGB(ActiveScreen.colorBuffer, 0, 10, x1, y1, 10, 10, true);
          }
          g.setClip(cx, cy, cw, ch);

          g.setColor(oco);
          g.setStrokeStyle(strokeStyle);
        }
        else {
          g.drawImage(ActiveScreen.pointerImage, this.posX, this.posY, 20);
        }
      }
    }
        finally {
      g.translate(tx, ty);
    }

    g.setClip(clipX, clipY, clipW, clipH);
  }

	/**
	 * Paints the root component.
	 * @param g - the Graphics
	 */
  public void paintChildren(Graphics g) {
    // A failure in the painting commands is only logged, so the handler still paints on top.
    if (ActiveScreen.getPaintingCommands(owner) != null) try {
        ActiveScreen.getPaintingCommands(owner).draw(g);
      }
      catch (Throwable t)
      {
        System.out.println("paintingCommands " + t.toString());
      }
    if (this.handler != null)
      this.handler.paint(g);
  }

	/**
	 * To update location (posX, posY) depending on the Scroll Key.
	 * Comparing key value to Four Arrow Value.
	 * 
	 * @param key - the key value
	 * @param interval - the moving interval
	 */
  private void moveCursor(int key, int interval)
  {
    // Keys -2 and 2 move up and down, -1 and 1 move left and right. Any other key only applies the
    // clamps below.
    switch (key) {

    case -2:
      posY -= interval;

      break;
    case -1:
      posX -= interval;

      break;
    case 2:
      posY += interval;

      break;
    case 1:
      posX += interval;
    }

  /* Handling RegionX >= Current Width in Scrolling */
    if (posX > areaWidth) {
      posX = (areaWidth - TitleBar.rightInset - 1);
    }
    // In layer type 2 the whole zoomed frame must stay inside the area, so the cursor is pulled
    // back by the frame size.
    if ((owner.getLayerType() == 2) && (posX + owner.toZoomX(contentWidth) > areaWidth))
      posX = (areaWidth - TitleBar.rightInset - owner.toZoomX(contentWidth) - 1);
    if (posX < 0) {
      posX = 0;
    }
    if (posY > areaHeight) {
      posY = (areaHeight - TitleBar.rightInset - 1);
    }
    if ((owner.getLayerType() == 2) && (posY + owner.toZoomX(this.contentHeight) > areaHeight))
      posY = (areaHeight - owner.toZoomX(this.contentHeight) - 1);
    if (posY <= 0)
      posY = 0;
  }

	/**
	 * Moves the cursor by the key direction and scrolls the view after it.
	 * 
	 * @param key the key value
	 * @param interval the moving interval
	 * @param notify the event notification flag
	 * @param forcePaint the force flag
	 * @return int
	 * */
  public final int handleKey(int key, int interval, boolean notify, boolean forcePaint)
  {
    moveCursor(key, interval);

    // step totals the distance moved, so the view scrolls by the same amount.
    int step = 0;
    step += interval;

    try
    {
      if ((notify) && (handler != null))
      {
        // A non-numeric option throws here; the catch below then lets the view scroll by the
        // single interval already moved.
        int max = Integer.parseInt(Options.getValue(Options.PAGEVIEWPERC));

        // While the key repeats the previous one, the cursor keeps moving past points where
        // onTouch returns true or the handler index is negative, up to a total of PAGEVIEWPERC.
        // For example, interval 10 and max 50 allow at most five moves.
        while (((this.handler.onTouch(this.posX, this.posY, forcePaint)) 
          || (this.handler.index < 0)) && 
          (step + interval <= max) && 
          (key == this.lastKey)) {
          moveCursor(key, interval);
          step += interval;
        }

        ActiveScreen.setScrolled(owner, true);

        // Recorded only when notifying, so the first press in a new direction never repeats.
        this.lastKey = key;
      }
    } catch (Exception ie) {
      ie.printStackTrace();
    }

    // scrollBy moves the view only once the cursor has reached the outer quarter of the view.
    scrollBy(key, step);

    owner.clipAndRepaint(0, 0, owner.viewWidth, owner.viewHeight);

    return 1;
  }

	/**
	 * Keeps the region under the cursor in view for the given key. 
	 * @param keyCode - the keyCode of the key pressed
	 */
  private void updateFlags(int keyCode)
  {
    // 1032 maps to up (-2), 1033 to down (2), 1030 to left (-1), and every other code to right
    // (1).
    int direction = keyCode == 1032 ? -2 : (keyCode == 1033) ? 2 : keyCode == 1030 ? -1 : 1;
    Rect r = null;
    // ScaledViewport skips the region tracking but still calls onAfterDraw.
    if (!(this instanceof ScaledViewport))
    {
      // Lookup order is the cached region if it still holds the cursor, then the resource table,
      // then the painting commands. r stays null when none applies.
      if ((this.cachedRegion != null) && (this.cachedRegion.contains(this.posX, this.posY))) {
        r = this.cachedRegion;
      }
      else if ((owner.resourceTable == null || (r = owner.resourceTable.locateRegion(this.posX, this.posY)) == null)
              && ActiveScreen.getPaintingCommands(owner) != null) {
        r = ActiveScreen.getPaintingCommands(owner).findHit(this.posX, this.posY);
      }

      // A new or missing region only replaces the cache; the horizontal adjustment waits until the
      // same bounds are found again.
      if ((this.cachedRegion == null) || (r == null) || 
              (this.cachedRegion.left != r.left) || (
              (this.cachedRegion.top != r.top) || (
              (this.cachedRegion.width != r.width) || (this.cachedRegion.height != r.height)))) {
        this.cachedRegion = r;
        this.cacheValid = false;
      } else if (!this.cacheValid) {
        /* Same region hit a second time: scroll it horizontally into view once */
        this.cacheValid = true;
        if (this.cachedRegion.width < this.contentWidth)
        {
          // Example: contentWidth 240, scrollX 0 and a region at left 300 with width 100 give
          // scrollX 160, so the region's right edge meets the view's right edge at 400.
          if ((direction == 1) && (this.cachedRegion.left - this.scrollX + this.cachedRegion.width > this.contentWidth)) {
            this.scrollX += this.cachedRegion.left - this.scrollX - (this.contentWidth - this.cachedRegion.width);

            // scrollBy with 0 only clamps the new origin and refreshes the edge bits and bars.
            scrollBy(1, 0);
          }
          if ((direction == -1) && (this.cachedRegion.left - this.scrollX < 2)) {
            // Example: a region at left 50 with scrollX 60 gives scrollX 48, leaving the region 2
            // pixels inside the left edge.
            this.scrollX -= -(this.cachedRegion.left - this.scrollX) + 2;

            scrollBy(-1, 0);
          }

          // For vertical keys both edges are checked, since the region may lie off either side.
          if (((direction == 2) || (direction == -2)) && (this.cachedRegion.left - this.scrollX < 2)) {
            this.scrollX -= -(this.cachedRegion.left - this.scrollX) + 2;

            scrollBy(-1, 0);
          }

          if (((direction == 2) || (direction == -2)) && (this.cachedRegion.left - this.scrollX + this.cachedRegion.width > this.contentWidth)) {
            this.scrollX += this.cachedRegion.left - this.scrollX - (this.contentWidth - this.cachedRegion.width);

            scrollBy(1, 0);
          }
        }
      }
    }
    owner.onAfterDraw();
  }

	/**
	 * Scrolls the view in the given direction and updates the edge flags. 
	 * 
	 * @param button - the scroll direction
	 * @param change - the scrolling interval
	 */
  public final void scrollBy(int button, int change)
  {
    switch (button)
    {
      case -2:
        // Scrolling starts only once the cursor enters the outer quarter. For example,
        // contentHeight 200 and scrollY 100 scroll up when posY < 150 and down when posY > 250.
        if ((this.scrollY > 0) && (this.posY < this.scrollY + this.contentHeight / 4)) {
          this.scrollY -= change;
        }
        break;
      case -1:
        if ((this.scrollX > 0) && (this.posX < this.scrollX + this.contentWidth / 4)) {
          this.scrollX -= change;
        }
        break;
      case 1:
        if ((this.scrollX + this.contentWidth < this.areaWidth) && (this.posX > this.scrollX + this.contentWidth * 3 / 4)) {
          this.scrollX += change;
        }
        break;
      case 2:
        if ((this.scrollY + this.contentHeight < this.areaHeight) && (this.posY > this.scrollY + this.contentHeight * 3 / 4)) {
          this.scrollY += change;
        }
        break;
    }

    // After any move the origin is clamped to the area, and the four edge bits are derived from
    // the result.
    if (this.scrollY <= 0) {
      this.scrollY = 0;
      setFlag(262144, false);

      setFlag(131072, true);
    }
    else if (this.scrollY + this.contentHeight >= this.areaHeight) {
      this.scrollY = (this.areaHeight - this.contentHeight);

      if (this.scrollY < 0) {
        this.scrollY = 0;
        setFlag(131072, true);
      } else {
        setFlag(131072, false);
      }
      setFlag(262144, true);
    } else {
      setFlag(131072, false);
      setFlag(262144, false);
    }

    // When the area is exactly as wide as the view, both horizontal bits are set, so neither
    // scrollLeft nor scrollRight moves.
    if ((this.scrollX == 0) && (this.scrollX + this.contentWidth == this.areaWidth)) {
      this.scrollX = 0;
      setFlag(4194304, true);

      setFlag(8388608, true);
    }
    else if (this.scrollX <= 0) {
      this.scrollX = 0;
      setFlag(4194304, true);
      setFlag(8388608, false);
    }
    else if (this.scrollX + this.contentWidth >= this.areaWidth) {
      this.scrollX = (this.areaWidth - this.contentWidth);
      setFlag(4194304, false);
      setFlag(8388608, true);
    }
    else {
      setFlag(4194304, false);
      setFlag(8388608, false);
    }

    // The bars are synced after clamping, so they show the clamped origin.
    if (ActiveScreen.getHorizontalScrollBar(owner) != null) {
      ActiveScreen.getHorizontalScrollBar(owner).setValue(this.scrollX);
    }

    if (ActiveScreen.getVerticalScrollBar(owner) != null)
      ActiveScreen.getVerticalScrollBar(owner).setValue(this.scrollY);
  }

	/**
	 * Moves the cursor to the given point and scrolls the view after it. 
	 * 
	 * @param tx - the X coordinates
	 * @param ty - the Y coordinates
	 * @param paint - the force paint flag
	 */
  public final void scrollToPoint(int tx, int ty, boolean paint)
  {
    // ScaledViewport targets pass through toZoomX on both axes before the move.
    if ((this instanceof ScaledViewport)) {
      tx = owner.toZoomX(tx);
      ty = owner.toZoomX(ty);
    }

    // Passing the difference makes moveCursorBy land the cursor on (tx, ty) before clamping.
    moveCursorBy(this.posX - tx, this.posY - ty, true);

    // 1033 makes updateFlags treat this as a downward move.
    updateFlags(1033);
    // The hint appears only when painting and the target lies beyond the right or bottom of the
    // current layer's view.
    if ((paint) && ((tx > ActiveScreen.getCurrentLayer(owner).scrollX + ActiveScreen.getCurrentLayer(owner).contentWidth) || (ty > ActiveScreen.getCurrentLayer(owner).scrollY + ActiveScreen.getCurrentLayer(owner).contentHeight)))
    {
      Component.showHint("main", paint);
    }
  }

	/**
	 * Moves the cursor by the given displacement and scrolls the view after it.
	 * 
	 * @param dx the displacement in x
	 * @param dy the displacement in y
	 * @param notify the event notification flag
	 * @return int
	 */
  private int moveCursorBy(int dx, int dy, boolean notify)
  {
    if (dx > 0)
      this.posX -= dx;
    else if (dx < 0) {
      this.posX -= dx;
    }
    if (dy > 0)
      this.posY -= dy;
    else if (dy < 0) {
      this.posY -= dy;
    }
  /* Handling RegionX >= Current Width in Scrolling */
    if (this.posX > this.areaWidth) {
      this.posX = (this.areaWidth - TitleBar.rightInset - 1);
    }
    if ((owner.getLayerType() == 2) && (this.posY + owner.toZoomX(this.contentHeight) > this.areaHeight))
      this.posY = (this.areaHeight - owner.toZoomX(this.contentHeight) - 1);
    if (this.posX < 0) {
      this.posX = 0;
    }
    if (this.posY > this.areaHeight) {
      this.posY = (this.areaHeight - TitleBar.rightInset - 1);
    }
    if (this.posY <= 0) {
      this.posY = 0;
    }

    int x = this.posX;
    int y = this.posY;

    // The steps are the scroll that puts the cursor at mid width and a quarter down. For example,
    // contentWidth 240, scrollX 0 and posX 300 give stepX -180, so scrollBy(1, 180) sets scrollX
    // to 180 and the cursor sits 120 into the view.
    int distX = x - this.scrollX;
    int distY = y - this.scrollY;

    int stepX = 0;
    int stepY = 0;
    if (distX != 0) {
      stepX = this.contentWidth / 2 - distX;
    }
    if (distY != 0) {
      stepY = this.contentHeight / 4 - distY;
    }
    // A zero step still goes through scrollBy, which clamps the origin and refreshes the edge
    // bits.
    if (stepX > 0) {
      scrollBy(-1, stepX);
    } else {
      scrollBy(1, -stepX);
    }
    if (stepY > 0) {
      scrollBy(-2, stepY);
    } else {
      scrollBy(2, -stepY);
    }
    try
    {
      if (this.handler != null) {
        this.handler.onTouch(this.posX, this.posY, true);
        ActiveScreen.setScrolled(owner, true);
      }
    }
    catch (Exception ie)
    {
      ie.printStackTrace();
    }

    owner.clipAndRepaint(0, 0, owner.viewWidth, owner.viewHeight);

    return 1;
  }

	/**
	 * Sets the cursor position and centers the view on it.
	 * @param px the X coordinates
	 * @param py the Y coordinates
	 */
  private void setPosition(int px, int py)
  {
    // Same point: nothing changes, scroll origin included.
    if ((px == this.posX) && (py == this.posY)) {
      return;
    }
    
    this.posX = px;
    this.posY = py;

    // Centre the view on the cursor, clamping at 0 only. For example, contentWidth 240 and px 100
    // give -20, which is stored as 0. The far edge is not clamped here.
    this.scrollX = (this.posX - this.contentWidth / 2);

    if (this.scrollX < 0) {
      this.scrollX = 0;
    }
    
    this.scrollY = (this.posY - this.contentHeight / 2);
    
    if (this.scrollY < 0) {
    	this.scrollY = 0;
    }
      if (ActiveScreen.getHorizontalScrollBar(owner) != null) 
      {
    	  ActiveScreen.getHorizontalScrollBar(owner).setValue(this.scrollX);
      }
      if (ActiveScreen.getVerticalScrollBar(owner) != null) {
    	  ActiveScreen.getVerticalScrollBar(owner).setValue(this.scrollY);
      }
    
  }

	/**
	 * Requests repainting of a region.
	 * @param x x of z paint area
	 * @param y y of z paint area
	 * @param width of z paint area
	 * @param height of z paint area
	 */
  public void repaintRegion(int x, int y, int width, int height) {
    repaintClipped(x, y, width, height);
  }

	/**
	 * Requests repainting the part of the region that lies in the view. 
	 * @param x x of z paint area
	 * @param y y of z paint area
	 * @param width of z paint area
	 * @param height of z paint area
	 */
  public void repaintClipped(int x, int y, int width, int height) {
    // Converts an area rectangle to view coordinates and drops the parts outside the view. For
    // example, scrollY 100 and y 150 repaint from view row 50.
    Rect regionViewport = new Rect(this.scrollX, this.scrollY, this.contentWidth, this.contentHeight);

    Rect regionParam = new Rect();

    if (regionViewport.clipTo(x, y, width, height, regionParam)) {
      owner.clipAndRepaint(regionParam.left - this.scrollX, regionParam.top - this.scrollY, regionParam.width, regionParam.height);
    }
  }

	/**
	 * Determines if the rectangle(the region) and the ScrollableItem intersects.
	 * @return boolean
	 */
  public boolean intersects(Rect region)
  {
    return 
      Rect.overlaps(this.scrollX, this.scrollY, this.contentWidth, this.contentHeight, region.left, region.top, region.width, region.height);
  }

	/**
	 * Scrolls down one page. 
	 */
  public void scrollDown(boolean paint)
  {
    // The edge bit stops paging at the bottom. A page is the view height less 10, so 200 gives
    // 190.
    if (hasFlag(262144)) {
      return;
    }
    handleKey(2, this.contentHeight - 10, paint, false);
  }

	/**
	 * Scrolls up one page. 
	 */
  public void scrollUp(boolean paint)
  {
    if (hasFlag(131072)) {
      return;
    }
    handleKey(-2, this.contentHeight - 10, paint, false);
  }

	/**
	 * Scrolls left one page. 
	 */
  public void scrollLeft(boolean paint)
  {
    if (hasFlag(4194304)) {
      return;
    }
    handleKey(-1, this.contentWidth - 10, paint, false);
  }

	/**
	 * Scrolls right one page. 
	 */
  public void scrollRight(boolean paint)
  {
    if (hasFlag(8388608)) {
      return;
    }
    handleKey(1, this.contentWidth - 10, paint, false);
  }

	/**
	 * Checks whether a flag is set. 
	 * @param flagV - the flag to check
	 * @return boolean
	 */
  public final boolean hasFlag(int flagV) {
    return (this.flags & flagV) != 0;
  }

	/**
	 * Sets or clears a flag.
	 * 
	 * @param position - the flag to update
	 * @param value - update the flag's value
	 */
  private void setFlag(int position, boolean value) {
    // XOR with 0xFFFFFFFF is the complement, so only this bit is cleared.
    if (value)
      this.flags |= position;
    else
      this.flags &= (position ^ 0xFFFFFFFF);
  }

	/**
	 * Sets position.
	 * 
	 * @param item the item to update
	 * @param targetScrollX the target scrollX
	 * @param targetScrollY the target scrollY
	 * @param moveX the target moveX
	 * @param moveY the target moveY
	 */
  public static final void placeAt(ScrollableItem item, int targetScrollX, int targetScrollY, int moveX, int moveY)
  {
    // setPosition runs first because it recentres the view, and the explicit origin then overrides
    // that. Neither value is clamped here.
    item.setPosition(moveX, moveY);

    item.scrollX = targetScrollX;
    item.scrollY = targetScrollY;

    if (ActiveScreen.getHorizontalScrollBar(item.owner) != null) {
      ActiveScreen.getHorizontalScrollBar(item.owner).setValue(item.scrollX);
    }

    if (ActiveScreen.getVerticalScrollBar(item.owner) != null)
      ActiveScreen.getVerticalScrollBar(item.owner).setValue(item.scrollY);
  }

	/**
	 * Calls updateFlags on the item.
	 * @param key the key pressed
	 */
  public static final void refresh(ScrollableItem item, int key)
  {
    // Gives static callers access to the private updateFlags.
    item.updateFlags(key);
  }
}
