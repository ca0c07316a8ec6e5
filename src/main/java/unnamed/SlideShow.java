package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Stacks its items vertically and moves the whole stack horizontally by offset, one step per
 * frameDelay milliseconds. It stops after repeatCount passes, or runs forever when that is -1.
 */
public final class SlideShow
  extends BaseComponent
  implements Palette
{
  private Vector items = new Vector();

  private boolean hasLink = false;

	/**
	 * The current mode.
	 * mode of operation: 0=default, 1=slide, 2=alternate
	 */
  private byte mode;

	/** The current direction. */
  private boolean forward = true;

	/** The repeat count. */
  private int repeatCount = -1;

	/** The step size. */
  private int speed = 6;

	/** The frame delay. */
  private int frameDelay = 200;

	/** The offset. */
  private int offset;

	/** The step. */
  private int step;

	/** The start offset. */
  private int startOffset;

	/** The end offset. */
  private int endOffset;

	/** The current item offsets. */
  private int[] itemOffsets;

	/** The current cycle count. */
  private int cycles;

	/** The current reversing. */
  private boolean reversing;

	/** The current focusItem. */
  private BaseComponent focusItem;

	/** The current finished. */
  private boolean finished;

	/** The current started. */
  public boolean started;

	/** The current pause status. */
  private boolean paused;

  private Rect clipRegion;

  private long lastTick = -1L;

  /**
   * A null store keeps the defaults: mode 0, moving left, speed 6, delay 200. getInt returning
   * -666 is treated as an absent attribute.
   */
  public SlideShow(RecordReader store)
  {
    this.width = BrowserCanvas.getInstance().getRightEdge();
    if (store == null) {
      return;
    }
    String attr = null;
    int p;
    if ((attr = store.getString(10318)) != null) {
      attr = attr.toUpperCase();
      if (attr.equals("SLIDE"))
        this.mode = 1;
      else if (attr.equals("ALTERNATE"))
        this.mode = 2;
    }
    if ((attr = store.getString(11508)) != null) {
      attr = attr.toUpperCase();
      if (attr.equals("RIGHT")) {
        this.forward = false;
      }
    }
    // Only a positive repeat count is kept; otherwise the show repeats without end.
    p = store.getInt(12024);
    if ((p != -666) && 
      (p > 0)) {
      this.repeatCount = p;
    }

    p = store.getInt(13230);
    if (p != -666) {
      this.speed = p;
    }

    // The delay can only be raised; values at or below 200 are ignored.
    p = store.getInt(13229);
    if ((p != -666) && 
      (p > this.frameDelay)) {
      this.frameDelay = p;
    }

  }

	/**
	 * Resumes.
	 */
  public final synchronized void resume()
  {
    if (this.paused) {
      this.paused = false;
    }
  }

	/**
	 * Paints the items.
	 * @param g the Graphics
	 */
  private void paintItems(Graphics g)
  {
    // itemOffsets must hold an entry per item, so layoutItems has to run after the last child is
    // added.
    int sz = this.items.size();

    for (int i = 0; i < sz; i++) {
      BaseComponent item = (BaseComponent)this.items.elementAt(i);

      g.translate(this.offset, this.itemOffsets[i]);
      item.paint(g);
      g.translate(-this.offset, -this.itemOffsets[i]);
    }

    // The focus ring is drawn as four nested rectangles, and clipRegion is reused between paints.
    if (this.parent.isFocused(this)) {
      if (this.clipRegion == null)
        this.clipRegion = new Rect();
      else {
        this.clipRegion.clear();
      }

      fillBounds(this.clipRegion);

      g.setStrokeStyle(Graphics.SOLID);
      g.setColor(4500019);
      g.drawRect(this.clipRegion.left, this.clipRegion.top, this.clipRegion.width - 1, this.clipRegion.height - 1);

      g.drawRect(this.clipRegion.left - 1, this.clipRegion.top - 1, this.clipRegion.width + 1, this.clipRegion.height + 1);

      g.drawRect(this.clipRegion.left - 1, this.clipRegion.top - 1, this.clipRegion.width + 2, this.clipRegion.height + 2);

      g.drawRect(this.clipRegion.left - 2, this.clipRegion.top - 2, this.clipRegion.width + 3, this.clipRegion.height + 3);
    }
  }

	/**
	 * Paints the SlideShow.
	 * @param g The Graphics
	 */
  public final void paint(Graphics g)
  {
    // An empty show draws nothing and never starts its clock.
    if (this.items.size() <= 0) {
      return;
    }
    Component owner = this.parent.getScreen();
    // The first paint after finishing sets started and unpauses the owner once. Mode 0 then draws
    // nothing, since the stack ends off screen; the other modes keep showing the final position.
    if (this.finished) {
      if (!this.started) {
        synchronized (this) {
          this.started = true;
        }
        owner.setPaused(false);
      }
      if (this.mode != 0) {
        paintItems(g);
      }
      return;
    }
    else {
      paintItems(g);
    }

    // The first frame's delay is measured from the first paint.
    if (this.lastTick == -1L) {
      this.lastTick = System.currentTimeMillis();
    }

    // A collapsed owner pauses the show once and hands over to its worker; resume clears the
    // pause.
    if ((owner.isCollapsed) && (!this.paused)) {
      owner.resumeWorker();
      synchronized (this) {
        this.paused = true;
      }
      return;
    }
  }

	/**
	 * Adds the child if it is a text block, an image or a table.
	 * @param child The added child
	 */
  public final void onChildAdded(BaseComponent child)
  {
    // Other child types are ignored. Height grows by each kept child, matching the stacking in
    // layoutItems, and the last link added becomes the focus target.
    if (((child instanceof TextItem)) || ((child instanceof ImageElement)) || 
      ((child instanceof TableLayout))) {
      this.items.addElement(child);
      if ((child instanceof TableLayout)) {
        BrowserCanvas owner = BrowserCanvas.getInstance();
        child.onResize(owner.getRightEdge(), owner.getBodyHeight());
      }

      if ((child instanceof LinkItem)) {
        this.hasLink = true;
        this.focusItem = child;
      }

      this.height += child.getBoxHeight();
    }
  }

	/**
	 * Determines if the Item is focusable.
	 * @return boolean
	 */
  public final boolean isFocusable()
  {
    return this.hasLink;
  }

	/**
	 * Loads the link's URL on key code 1029.
	 * @param keyCode - the key code
	 * @param keyMask - the key mask 
	 * @return boolean 
	 */
  public final boolean handleKey(int keyCode, int keyMask)
  {
    // Key 1029 opens the focus item's text with flag 32; other keys go to the base class.
    if ((this.hasLink) && (keyCode == 1029)) {
      BrowserCanvas.instance.loadUrlWithFlags(this.focusItem.getText(), 32);

      return true;
    }

    return super.handleKey(keyCode, keyMask);
  }

	/**
	 * Fills bounds of rect.
	 * @param out The output rectangle
	 */
  public final void fillBounds(Rect out)
  {
    out.left = 0;
    out.top = 0;

    out.width = this.width;
    out.height = this.height;
  }

	/**
	 * Advances the animation by one frame.
	 * @param currentTime The current time
	 * @return boolean
	 */
  public final boolean animate(long currentTime)
  {
    if (currentTime - this.lastTick < this.frameDelay) {
      return false;
    }
    this.offset += this.step;

    // Passing endOffset first snaps to it and counts a cycle. The next frame jumps back to
    // startOffset, so the end position is held for one frame. For example, in mode 0 forward with
    // width 240, widest item 100 and speed 6, offset falls from 240 by 6, snaps to -100 and then
    // restarts at 240.
    if (((this.forward) && (this.offset < this.endOffset)) || ((!this.forward) && (this.offset > this.endOffset))) {

      if (!this.reversing) {
        this.reversing = true;
        this.offset = this.endOffset;

        if (this.repeatCount != -1) {
          this.cycles += 1;

          if (this.cycles >= this.repeatCount) {
            this.finished = true;
          }
        }
      }
      else {
        // Mode 2 swaps the ends and the direction, so the stack bounces between them.
        if (this.mode == 2) {
          this.step = (-this.step);

          int tmp = this.startOffset;
          this.startOffset = this.endOffset;
          this.endOffset = tmp;

          this.forward = (!this.forward);
        }

        this.offset = this.startOffset;
        this.reversing = false;
      }
    }

    // The next delay is measured from the clock when this frame ends, not from currentTime.
    this.lastTick = System.currentTimeMillis();

    return true;
  }

	/**
	 * Does the grunt work in laying out the items.
	 */
  public final void layoutItems()
  {
    int sz = this.items.size();
    int maxW = 0;
    int maxH = 0;

    this.itemOffsets = new int[sz];

    for (int i = 0; i < sz; i++) {
      BaseComponent item = (BaseComponent)this.items.elementAt(i);
      item.parent = this.parent;

      int w = item.getBoxWidth();
      this.itemOffsets[i] = maxH;
      if (w > maxW) {
        maxW = w;
      }
      maxH += item.getBoxHeight();
    }

    // forward moves toward smaller offsets, that is, to the left.
    this.step = (this.forward ? -this.speed : this.speed);

    // Mode 0 runs the stack fully across from one edge until it leaves the view. Mode 1 slides it
    // in and stops at the near edge.
    if (this.mode == 0) {
      if (this.forward) {
        this.startOffset = this.width;
        this.endOffset = (-maxW);
      } else {
        this.startOffset = (-maxW);
        this.endOffset = this.width;
      }
    }
    else if (this.mode == 1) {
      if (this.forward) {
        this.startOffset = this.width;
        this.endOffset = 0;
      } else {
        this.startOffset = (-maxW);
        this.endOffset = (this.width - maxW);
      }

    }
    else
    {
      // Mode 2 bounces between 0 and width - maxW. For example, width 240 and widest item 100 give
      // 140, and forward runs from 140 to 0. The other end keeps its default of 0.
      int diff = this.width - maxW;

      if (diff > 0) {
        if (!this.forward) {
          this.endOffset = diff;
        }
        else
          this.startOffset = diff;
      }
      else if (this.forward) {
        this.endOffset = diff;
      }
      else
      {
        this.startOffset = diff;
      }
    }
    this.offset = this.startOffset;
  }
}
