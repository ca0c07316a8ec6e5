/*
 * Scrolling viewport that lays out its children within a width reduced by the vertical scrollbar
 * and keeps a scroll offset in scrollX and scrollY. It paints the children translated by that
 * offset, then draws the two scrollbars and, for a cached host, a padlock image. layoutContent
 * sizes the bars, reruns layout and clamps the offset. scrollBy clamps movement and updates the
 * edge flags 131072 (top), 262144 (bottom), 0x400000 (left) and 0x800000 (right), and scrollTo and
 * the page and focus helpers all move through it. During a full repaint, translateX records the
 * widest right edge and the topmost child as an anchor, and markFocusDirty lets the next
 * layoutContent scroll so that anchor keeps its screen position.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageView extends Container implements Palette {

    /**
     * Default font height; it is the step for one arrow-key scroll and the overlap kept between
     * pages in pageUp and pageDown.
     */
    public static final int lineHeight;

    static {
        lineHeight = Font.getDefaultFont().getHeight();
    }

    /**
     * Both bars are created in the constructor with this view as parent; layoutContent sizes and
     * places them, and paint draws them outside the translated content.
     */
    private ScrollBar horizontalBar;
    private ScrollBar verticalBar;
    /**
     * Shared by all views and loaded once; either image may stay null if loading fails, and paint
     * then skips the padlock.
     */
    private static Image securePadlock, insecurePadlock;
    /**
     * Set by layoutContent to 12 pixels left of the outer width it is given; the padlock is drawn
     * there at the top edge.
     */
    private int padlockX;
    private int padlockY;

    /**
     * Current scroll offset in content pixels; scrollBy keeps it between 0 and the amount by which
     * the content overflows the view.
     */
    public int scrollY;
    public int scrollX = 0;

    public int pointerX = 0;
    public int pointerY = 0;

    public final int getWidthValue() {

        return this.contentWidth;
    }

    public final int getHeightValue() {

        return this.contentHeight;
    }

    /**
     * Sets the scrollable content size directly; scrollBy and layoutContent clamp the offset
     * against it.
     */
    public final void onSizeChanged(int i, int j) {

        this.contentWidth = i;
        this.contentHeight = j;
    }

    /**
     * Adds i to the vertical scrollbar's offset; nothing else is updated or repainted.
     */
    public final void findFocusTarget(int i) {

        this.verticalBar.offset += i;
    }

    /**
     * Owner of this view; its isCached, canHandleInput and reset drive the bar placement, the
     * image mode and the padlock.
     */
    private Component host;
    private int contentWidth;
    public int contentHeight;
    /**
     * Widest value seen from translateX during the last full repaint, or the image's right edge in
     * image mode; it is the horizontal bar's maximum and a further bound on scrollX.
     */
    private int extentWidth;
    /**
     * Topmost child met by translateX during a full repaint, with its top kept in focusedTop;
     * layoutContent keeps this anchor at the same screen position after a relayout.
     */
    private BaseComponent focusedItem;
    private int focusedTop;
    /**
     * Set by navigate when a VideoItem has focus and the view cannot scroll that way; the next
     * updateBounds then calls updatePoster instead of repainting the viewport.
     */
    private boolean cursorPending;

    public PageView(int i, Component component) {

        super(16777215, 25);
        this.scrollY = 0;
        this.padlockX = 0;
        this.padlockY = 0;
        this.contentWidth = 0;
        this.contentHeight = 0;
        // Starts at Integer.MAX_VALUE so the first child that translateX sees always becomes the
        // anchor.
        this.focusedTop = 0x7fffffff;
        this.cursorPending = false;
        this.host = component;
        // Clears the bars-laid-out flag 65536 and the four edge flags; layoutContent and scrollBy
        // set them later.
        this.setFlag(65536, false);
        this.setFlag(131072, false);
        this.setFlag(262144, false);
        this.setFlag(0x400000, false);
        this.setFlag(0x800000, false);
        this.horizontalBar = new ScrollBar(0);
        this.horizontalBar.parent = this;
        this.verticalBar = new ScrollBar(1);
        this.verticalBar.parent = this;
        // On IOException the constructor returns with the failing image still null; a padlock
        // loaded earlier is kept and one after the failure is not attempted.
        try {
            if (PageView.securePadlock == null) PageView.securePadlock = Image.createImage("/padlockSecure.png");
            if (PageView.insecurePadlock == null)
                PageView.insecurePadlock = Image.createImage("/padlockNotSecure.png");
        } catch (IOException ioexception) {
            return;
        }
    }

    /**
     * Lays the view out for an outer width i (content width plus the vertical bar plus one pixel)
     * and a height j. flag asks for a child relayout when no anchor relayout is pending. The
     * scrollbars are sized before the content, and the offset is clamped at the end, after
     * relayout and image centering.
     */
    public final void layoutContent(int i, int j, boolean flag) {

        boolean flag1 = true;
        // Content no taller than the screen area cannot scroll, so the vertical offset is dropped
        // first.
        if (this.contentHeight <= ScreenCanvas.getInstance().getContentHeight()) this.scrollY = 0;
        // Children get i minus the bar and a one-pixel gap; for example, i 240 with a 6-pixel bar
        // gives width 233. Any change of that width or of the height marks the bars for re-layout.
        if (i - this.verticalBar.width - 1 != this.width || j != this.height) this.setFlag(65536, false);
        if (i - this.verticalBar.width - 1 != this.width) this.onInit();
        if (!this.hasFlag(65536)) {
            // For a cached host the vertical bar is 14 pixels shorter and starts at y 14, leaving
            // the top band where paint draws the padlock.
            if (this.host.isCached) this.verticalBar.onResize(TitleBar.rightInset, j - 13 - 1);
            else this.verticalBar.onResize(TitleBar.rightInset, j);
            this.horizontalBar.onResize(i - this.verticalBar.width, TitleBar.rightInset);
            this.horizontalBar.setPosition(0, j - this.horizontalBar.height);
            if (this.host.isCached) this.verticalBar.setPosition(i - this.verticalBar.width, 14);
            else this.verticalBar.setPosition(i - this.verticalBar.width, 0);
            this.verticalBar.updateBounds();
            // The horizontal bar is refreshed only when the content is wider than the view.
            if (this.extentWidth > this.width) this.horizontalBar.updateBounds();
            this.setFlag(65536, true);
        }
        this.padlockX = i - 13 + 1;
        this.padlockY = 0;
        // Anchor path: markFocusDirty flagged an element at or above the anchor, so after relayout
        // the view scrolls by how far the anchor moved. An anchor top of 300 before and 340 after
        // gives scrollBy(0, 40), which keeps it still on screen; flag1 then skips the clamp below,
        // which scrollBy has already done.
        if (this.hasFlag(0x200000) && this.focusedItem != null) {
            synchronized (this) {
                BaseComponent imageelement = this.focusedItem;
                int i1 = this.focusedTop;
                super.onResize(i - this.verticalBar.width - 1, j);
                this.setFlag(0x200000, false);
                int k;
                if ((k = imageelement.offsetY(0) - i1) != 0) {
                    flag1 = false;
                    this.verticalBar.setMaximum(this.contentHeight);
                    this.scrollBy(0, k);
                } else this.updateBounds();
            }
        } else {
            // With no anchor the pending mark is dropped, and children are relaid out only when
            // flag asks for it.
            this.setFlag(0x200000, false);
            if (flag) super.onResize(i - this.verticalBar.width - 1, j);
        }
        this.height = j;
        PageView scrollpane = this;
        // Image mode: the first child must be an ImageElement; its size becomes the content size,
        // with TitleBar.rightInset added to the height.
        if (scrollpane.host.canHandleInput()) {
            ImageElement imageelement1 = (ImageElement) scrollpane.getChild(0);
            int j1 = imageelement1.getWidthValue();
            int l1 = imageelement1.getHeightValue();
            scrollpane.contentWidth = j1;
            scrollpane.contentHeight = l1 + TitleBar.rightInset;
            int k1 = 0;
            int i2 = 0;
            int j2 = 0;
            int k2 = 0;
            // With flag 128 the viewport centers on the cell numbered by state.count (-1 meaning
            // cell 0). A cell at x 300 and 40 wide in a 240-wide view gives scroll x 300 - 120 +
            // 20 = 200; an image smaller than the view is also centered in it.
            if (imageelement1.hasFlag(128)) {
                int l2 = imageelement1.state.count;
                if (l2 == -1) l2 = 0;
                Rect rect = (Rect) imageelement1.state.cells.elementAt(l2);
                j2 = scrollpane.offsetX(rect.left) - scrollpane.width / 2 + rect.width / 2;
                k2 = scrollpane.offsetY(rect.top) - scrollpane.height / 2 + rect.height / 2;
                if (l1 <= scrollpane.height) i2 = scrollpane.height / 2 - l1 / 2;
                if (j1 <= scrollpane.width) k1 = scrollpane.width / 2 - j1 / 2;
            } else {
                // Otherwise a smaller image is centered and a larger one is scrolled to its
                // middle: a 100-wide image in a 240-wide view sits at x 70, and a 400-wide one
                // scrolls to x 80.
                if (j1 < scrollpane.width) k1 = (scrollpane.width - j1) / 2;
                else j2 = (j1 - scrollpane.width) / 2;
                if (l1 < scrollpane.height) i2 = (scrollpane.height - l1) / 2;
                else k2 = (l1 - scrollpane.height) / 2;
            }
            imageelement1.setPosition(k1, i2);
            // The image's right edge in view coordinates bounds horizontal scrolling.
            scrollpane.extentWidth = imageelement1.offsetX(j1);
            scrollpane.scrollTo(j2, k2);
            scrollpane.requestFocus(imageelement1);
        }
        // Clamps the vertical offset to contentHeight - height: with content 900 and height 300, a
        // scrollY of 700 becomes 600, and content shorter than the view resets it to 0.
        if (flag1) {
            this.verticalBar.setMaximum(this.contentHeight);
            int j3;
            if ((j3 = this.contentHeight - this.height) < 0) this.scrollY = 0;
            else if (this.scrollY > j3) this.scrollY = j3;
            this.verticalBar.setValue(this.scrollY);
        }
        // The horizontal bar is repainted only if its maximum or its value actually changed.
        int l = this.horizontalBar.maximum;
        this.horizontalBar.setMaximum(this.extentWidth);
        int i3 = this.scrollX;
        int k3;
        if ((k3 = this.extentWidth - this.width) > 0 && this.scrollX > k3) this.scrollX = k3;
        this.horizontalBar.setValue(this.scrollX);
        if (l != this.extentWidth || i3 != this.scrollX) this.horizontalBar.updateBounds();
        this.host.reset();
    }

    /**
     * Returns to the origin and sets the edge flags to match: the top and left flags (131072,
     * 0x400000) on, the bottom and right flags (262144, 0x800000) off.
     */
    public final void clear() {

        super.clear();
        this.scrollX = 0;
        this.scrollY = 0;
        this.setFlag(262144, false);
        this.setFlag(131072, true);
        this.setFlag(0x800000, false);
        this.setFlag(0x400000, true);
    }

    /**
     * A clip covering the whole view counts as a full repaint, and flag 0x80000 then makes
     * translateX rebuild extentWidth and the anchor while the children paint. If that changes
     * extentWidth, scrollX is clamped to the new width and the content is painted a second time at
     * the new offset. The bars and the padlock come last, untranslated, in a clip widened to the
     * page's right edge and body height.
     */
    public final synchronized void paint(Graphics g) {

        PageView scrollpane = this;
        g.clipRect(0, 0, scrollpane.width, scrollpane.height);
        int i;
        int j;
        if ((i = g.getClipHeight()) > 0 && (j = g.getClipWidth()) > 0) {
            int k = scrollpane.extentWidth;
            // Full repaint: extentWidth and the anchor start from empty so translateX collects
            // them fresh.
            if (j >= scrollpane.width && i >= scrollpane.height) {
                scrollpane.setFlag(0x80000, true);
                scrollpane.extentWidth = 0;
                scrollpane.focusedItem = null;
                scrollpane.focusedTop = 0x7fffffff;
            }
            int l;
            int j2 = (l = scrollpane.scrollY);
            int i2 = (l = scrollpane.scrollX);
            // Children paint in content coordinates, so the context moves by minus the offset and
            // back afterwards.
            g.translate(-l, -j2);
            super.paint(g);
            g.translate(i2, j2);
            scrollpane.setFlag(0x80000, false);
            if (scrollpane.extentWidth != k) {
                scrollpane.horizontalBar.setMaximum(scrollpane.extentWidth);
                boolean flag = false;
                // If the content now fits, the view snaps to the left; if the content shrank under
                // the right edge, scrollX is pulled back so the view ends at extentWidth.
                if (scrollpane.extentWidth <= scrollpane.width && scrollpane.scrollX > 0) {
                    scrollpane.scrollX = 0;
                    flag = true;
                } else if (scrollpane.extentWidth > scrollpane.width && scrollpane.scrollX + scrollpane.width > scrollpane.extentWidth) {
                    scrollpane.scrollX = scrollpane.extentWidth - scrollpane.width;
                    flag = true;
                }
                if (flag) {
                    scrollpane.horizontalBar.setValue(scrollpane.scrollX);
                    g.setClip(0, 0, scrollpane.width, scrollpane.height);
                    int l1;
                    int k2 = (l1 = scrollpane.scrollY);
                    int j1 = (l1 = scrollpane.scrollX);
                    g.translate(-l1, -k2);
                    // A background of -2 is swapped for a concrete one while paintWithin fills the
                    // area before the children are repainted, then restored.
                    if (scrollpane.background == -2) {
                        scrollpane.background = 16777215;
                        scrollpane.paintWithin(g);
                        scrollpane.background = -2;
                    }
                    super.paint(g);
                    g.translate(j1, k2);
                }
                // Marks the horizontal bar for painting below, since its maximum changed.
                scrollpane.setFlag(0x100000, true);
            }
        }
        // The clip reaches the vertical bar column and the horizontal bar row beyond the content
        // box.
        int l2 = Math.max(scrollpane.width, ScreenCanvas.getInstance().findPageByOwner(scrollpane.host).getRightEdge()) + scrollpane.verticalBar.width + 1;
        int i3 = Math.max(scrollpane.height, ScreenCanvas.getInstance().findPageByOwner(scrollpane.host).getBodyHeight()) + scrollpane.horizontalBar.height;
        g.setClip(0, 0, l2, i3);
        // Bars are drawn only while the screen itself is not scrolled sideways; the vertical bar
        // also needs content taller than the view and bars already laid out.
        if ((scrollpane.hasFlag(0x100000) || scrollpane.extentWidth > scrollpane.width) && ScreenCanvas.getInstance().scrollX == 0)
            Container.paintChild(g, scrollpane.horizontalBar);
        if (scrollpane.contentHeight > scrollpane.height && scrollpane.hasFlag(65536) && ScreenCanvas.getInstance().scrollX == 0)
            Container.paintChild(g, scrollpane.verticalBar);
        scrollpane.setFlag(0x100000, false);
        Image image;
        // The padlock image is chosen by BrowserCanvas.secure; anchor 20 is TOP|LEFT.
        if (scrollpane.host.isCached && (image = BrowserCanvas.secure ? PageView.securePadlock : PageView.insecurePadlock) != null) {
            g.translate(scrollpane.padlockX, 0);
            g.setColor(0);
            g.drawImage(image, 0, 0, 20);
            g.translate(-scrollpane.padlockX, 0);
        }
    }

    public final Component getHost() {

        return this.host;
    }

    /**
     * Passes the base translation through unchanged. During a full repaint it also widens
     * extentWidth to the largest value returned and takes the child with the smallest offsetY as
     * the anchor.
     */
    public final int translateX(int i, BaseComponent imageelement) {

        int j = super.translateX(i, imageelement);
        if (this.hasFlag(0x80000)) {
            this.extentWidth = Math.max(this.extentWidth, j);
            int k;
            if ((k = imageelement.offsetY(0)) < this.focusedTop) {
                this.focusedItem = imageelement;
                this.focusedTop = k;
            }
        }
        return j;
    }

    /**
     * Requests an anchor-preserving relayout when the given element lies at or above the anchor's
     * top; nothing happens without an anchor or when a relayout is already requested.
     */
    public final void markFocusDirty(BaseComponent imageelement) {

        if (!this.hasFlag(0x200000) && this.focusedItem != null && imageelement.offsetY(0) <= this.focusedTop)
            this.setFlag(0x200000, true);
    }

    /**
     * With the vertical bar visible (the same test as in paint), only the content box is filled;
     * otherwise the fill also covers the bar column and its gap. A clip touching the right edge is
     * widened to width + bar + 1 - x, so x 200 with width 233 and a 6-pixel bar gives 40; the
     * original clip is restored afterwards.
     */
    public final void paintWithin(Graphics g) {

        if (this.contentHeight > this.height && this.hasFlag(65536) && ScreenCanvas.getInstance().scrollX == 0) {
            this.paintArea(g, 0, 0, this.width, this.height);
        } else {
            int i = g.getClipX();
            int j = g.getClipY();
            int k = g.getClipWidth();
            int l = g.getClipHeight();
            int i1 = k;
            if (i + k >= this.width) i1 = this.width + this.verticalBar.width + 1 - i;
            g.setClip(i, j, i1, l);
            this.paintArea(g, 0, 0, this.width + this.verticalBar.width + 1, this.height);
            g.setClip(i, j, k, l);
        }
    }


    /**
     * Lets the base move focus first; a non-zero result (negative taken as its magnitude) makes
     * the view scroll one lineHeight in direction i (-2 up, 2 down, -1 left, 1 right) and ask the
     * base again. An axis whose content fits does not scroll and returns 0, marking cursorPending
     * for a focused VideoItem. A focus target scrolled out of view is blurred.
     */
    public final int navigate(int i, int j) {

        int k = 0;
        if ((k = super.navigate(i, j)) < 0) k = -k;
        BaseComponent imageelement = this.getFocusTarget();
        if (k > 0) {
            if ((i == -2 || i == 2) && this.contentHeight <= this.height) {
                if (imageelement instanceof VideoItem) this.cursorPending = true;
                return 0;
            }
            if ((i == -1 || i == 1) && this.contentWidth <= this.width) {
                if (imageelement instanceof VideoItem) this.cursorPending = true;
                return 0;
            }
            switch (i) {
                case -2:
                    this.scrollBy(0, -lineHeight);
                    break;

                case -1:
                    this.scrollBy(-lineHeight, 0);
                    break;

                case 1:
                    this.scrollBy(lineHeight, 0);
                    break;

                case 2:
                    this.scrollBy(0, lineHeight);
                    break;
            }
            k = super.navigate(i, j);
            if (imageelement != null && !this.isChildVisible(imageelement, 0, 0)) imageelement.blur();
        }
        return k;
    }

    /**
     * Repaints the visible content area, one pixel wider than the view, unless a VideoItem update
     * is pending, which takes its place once.
     */
    public final void updateBounds() {

        if (this.cursorPending) {
            BaseComponent imageelement;
            if ((imageelement = this.getFocusTarget()) instanceof VideoItem)
                ((VideoItem)imageelement).updatePoster();
            this.cursorPending = false;
        } else this.repaintRect(this.scrollX, this.scrollY, this.width + 1, this.height);
    }

    /**
     * Converts content coordinates to view coordinates: with scrollY 420, content y 500 becomes
     * 80.
     */
    public final void repaintRect(int i, int j, int k, int l) {

        super.repaintRect(i - this.scrollX, j - this.scrollY, k, l);
    }

    /**
     * Moves by a delta and clamps the result to 0 first. The vertical offset is then held to
     * contentHeight - height, plus TitleBar.rightInset when the horizontal bar has flag 128, and
     * the horizontal offset likewise against contentWidth and the vertical bar, then against
     * extentWidth. For example, contentHeight 900, height 300, scrollY 580 and delta 40 give 620,
     * which clamps to 600 and sets the bottom flag 262144.
     */
    public final synchronized void scrollBy(int i, int j) {

        int l = this.scrollX;
        int i1 = this.scrollY;
        this.scrollX += i;
        this.scrollY += j;
        if (this.scrollX < 0) this.scrollX = 0;
        if (this.scrollY < 0) this.scrollY = 0;
        int l1 = this.contentHeight - this.height;
        if (this.horizontalBar.hasFlag(128) && l1 > 0) l1 += TitleBar.rightInset;
        if (l1 <= 0) {
            this.scrollY = 0;
            this.setFlag(262144, true);
        } else if (this.scrollY > l1) {
            this.scrollY = l1;
            this.setFlag(262144, true);
        } else if (this.scrollY == l1) this.setFlag(262144, true);
        else this.setFlag(262144, false);
        int i2 = this.contentWidth - this.width;
        if (this.verticalBar.hasFlag(128) && i2 > 0) i2 += TitleBar.rightInset;
        if (i2 <= 0) {
            this.scrollX = 0;
            this.setFlag(0x800000, true);
        } else if (this.scrollX > i2) {
            this.scrollX = i2;
            this.setFlag(0x800000, true);
        } else if (this.scrollX == i2) this.setFlag(0x800000, true);
        else this.setFlag(0x800000, false);
        int k1;
        // extentWidth bounds scrollX again, and content no wider than the view pins it at 0.
        if ((k1 = this.extentWidth - this.width) > 0 && this.scrollX > k1) this.scrollX = k1;
        else if (k1 <= 0) this.scrollX = 0;
        // Flag 0x100000 asks paint to redraw the horizontal bar.
        if (this.scrollX != l) this.setFlag(0x100000, true);
        this.verticalBar.setValue(this.scrollY);
        this.horizontalBar.setValue(this.scrollX);
        // The repaint happens after both bars have their new values.
        this.updateBounds();
        if (this.hasFlag(0x100000)) this.horizontalBar.updateBounds();
        if (i1 != this.scrollY) this.verticalBar.updateBounds();
        // The top flag 131072 and the left flag 0x400000 follow the final offset.
        if (this.scrollY == 0) this.setFlag(131072, true);
        else this.setFlag(131072, false);
        if (this.scrollX == 0) this.setFlag(0x400000, true);
        else this.setFlag(0x400000, false);
    }

    /**
     * An absolute scroll expressed as a delta, so all of scrollBy's clamping applies.
     */
    public final void scrollTo(int i, int j) {

        this.scrollBy(i - this.scrollX, j - this.scrollY);
    }

    // True once the laid-out content reaches the given content point
    public final boolean canScrollTo(int x, int y) {

        return x <= this.contentWidth && y <= this.contentHeight;
    }

    /**
     * Blurs the current focus chain and scrolls so the element's bounds start at the viewport's
     * top-left, taking negative positions as 0. It then focuses the element and repaints.
     */
    public final void scrollToElement(BaseComponent imageelement) {

        this.blurFocusedChain();
        Rect rect = new Rect();
        imageelement.fillBounds(rect);
        int i = imageelement.offsetX(rect.left);
        int j = imageelement.offsetY(rect.top);
        this.scrollBy((i < 0 ? 0 : i) - this.scrollX, (j < 0 ? 0 : j) - this.scrollY);
        imageelement.focus();
        this.updateBounds();
    }

    /**
     * Returns the visible area in content coordinates; its height excludes a shown horizontal bar.
     */
    public final Rect createViewport() {

        Rect rect;
        (rect = new Rect()).left = this.scrollX;
        rect.top = this.scrollY;
        rect.width = this.getVisibleWidth();
        rect.height = this.getVisibleHeight();
        return rect;
    }

    /**
     * True when the element's vertical span overlaps the visible band at all: top 380 and height
     * 50 with scrollY 400 and visible height 300 gives 380 < 700 and 430 >= 400, so true. Null
     * gives false, and the horizontal position is not checked.
     */
    public final boolean isFullyVisible(BaseComponent imageelement) {

        if (imageelement == null) return false;
        int i;
        int j = (i = imageelement.offsetY(0)) + imageelement.height;
        int k;
        if (i < (k = this.scrollY) + this.getVisibleHeight() && j >= k) return true;
        else return false;
    }

    public final boolean isActiveInView(BaseComponent component) {

        return this.isFullyVisible(component) && component.isEnabled();
    }

    /**
     * The same overlap test with 200 pixels of margin above and below, so an element ending at y
     * 210 still counts when scrollY is 400.
     */
    public final boolean isNearViewport(BaseComponent imageelement) {

        if (imageelement == null) return false;
        int i;
        int j = (i = imageelement.offsetY(0)) + imageelement.height;
        int k;
        if (i < (k = this.scrollY) + this.getVisibleHeight() + 200 && j >= k - 200) return true;
        else return false;
    }

    /**
     * Already at the top (flag 131072), a second request jumps to the top and restarts focus;
     * otherwise the view scrolls up one height minus a line, optionally moving focus into the new
     * view.
     */
    public final void pageUp(boolean flag) {

        if (this.hasFlag(0x20000)) {
            this.scrollToTop();
            this.setFlag(0x20000, false);
        } else {
            this.scrollBy(0, -(this.getOwnHeight() - PageView.lineHeight));
            if (flag) this.moveFocusInView(-1, false);
        }
    }

    /**
     * Mirror of pageUp, using the bottom flag 262144 and scrollToBottom.
     */
    public final void pageDown(boolean flag) {

        if (this.hasFlag(262144)) {
            this.scrollToBottom();
            this.setFlag(262144, false);
        } else {
            this.scrollBy(0, this.getOwnHeight() - PageView.lineHeight);
            if (flag) this.moveFocusInView(1, false);
        }
    }

    /**
     * A visible focus target that is an ImageElement with state moves among its own cells in
     * direction i. Without a visible target the container moves focus, and if that fails, a target
     * that still has focus is blurred.
     */
    public final void moveFocusInView(int i, boolean flag) {

        BaseComponent imageelement;
        if ((imageelement = this.getFocusTarget()) != null && (imageelement == null || this.isChildVisible(imageelement, 0, 0))) {
            if (imageelement instanceof ImageElement && ((ImageElement) imageelement).state != null) ((ImageElement) imageelement).moveFocus(i);
        } else if (!this.moveFocus(i, flag)) if (imageelement != null && imageelement.hasFocus())
            imageelement.blur();
    }

    /**
     * Blurs a different focused child, scrolls the element's origin to the top-left, then moves
     * focus forward within the new view.
     */
    public final void focusElement(BaseComponent imageelement) {

        int i = imageelement.offsetX(0);
        int j = imageelement.offsetY(0);
        BaseComponent imageelement1;
        if ((imageelement1 = this.getFocusedChild()) != imageelement && imageelement1 != null)
           imageelement1.blur();
        this.scrollTo(i, j);
        this.moveFocusInView(1, true);
    }

    /**
     * Only scrolls to the component's origin; focus is left as it is.
     */
    public final void focusAndScroll(BaseComponent component, boolean fwd) {

        this.scrollTo(component.offsetX(0), component.offsetY(0));
    }

    /**
     * scrollTo clamps to the origin; with children present, focus restarts from the first in
     * direction 1. The bottom flag is cleared afterwards.
     */
    public final void scrollToTop() {

        this.scrollTo(0, 0);
        if (this.getChildCount() > 0) {
            this.blurFocusedChain();
            this.moveFocus(1, false);
        }
        this.setFlag(262144, false);
    }

    /**
     * Scrolling to contentHeight is clamped by scrollBy to the last possible offset; focus
     * restarts from the end, and the top flag 131072 is cleared.
     */
    public final void scrollToBottom() {

        this.scrollTo(0, this.contentHeight);
        if (this.getChildCount() > 0) {
            this.blurFocusedChain();
            this.moveFocus(-1, false);
        }
        this.setFlag(131072, false);
    }

    /**
     * Converts content coordinates to view coordinates, matching the offset applied in paint.
     */
    public final int absoluteX(int i) {

        return i - this.scrollX;
    }

    public final int absoluteY(int i) {

        return i - this.scrollY;
    }

    // Viewport extent without the horizontal scrollbar, when it is shown.
    public final int getVisibleHeight() {

        return super.getVisibleHeight() - (this.horizontalBar.hasFlag(128) ? this.horizontalBar.getBoxHeight() : 0);
    }

    /**
     * Only the vertical offset counts.
     */
    public final boolean isScrolled() {
        return this.scrollY == 0 ? false : true;
    }
}
