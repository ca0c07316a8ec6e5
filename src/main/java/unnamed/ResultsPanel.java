/*
 * Shows image elements gathered from a browser page one at a time, with a bottom bar that reads
 * the position and the total, and can advance through them on a timer. A single shared instance
 * takes its image vector from a Component through loadFrom or addPage, and refreshLayout then
 * picks the starting image, sizes the panel to the screen and starts the timer. The byte state
 * decides whether the timer runs: entering state 1 starts it and leaving state 1 stops it. paint
 * drops unusable images before drawing, so the vector and cursor can shrink or move during a
 * repaint.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ResultsPanel extends TitleBar implements Palette {

    /**
     * 0 until refreshLayout runs; then 1 (timer running), 2 (stopped from a key) or 3 (stopped
     * through tick); directionFor holds the only transitions between 1, 2 and 3.
     */
    private byte state;
    private Vector pages;
    /**
     * Index into pages of the image on show, or -1 when none is selected.
     */
    private volatile int cursor;
    private static ResultsPanel instance;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private Rect paintState;
    private Font font;
    private int fontHeight;
    private int padding;
    private Timer refreshTimer;
    private int refreshPeriod;

    public int mode;

    public ResultsPanel() {
        super(211);
        this.font = BrowserCanvas.getItalicFont();
        this.selected = ScreenCanvas.getInstance().compactLayout;
        this.pages = null;
        this.cursor = -1;
        this.fontHeight = font.getHeight();
        this.padding = 2;
        // The option is multiplied by 1000 because java.util.Timer periods are in milliseconds, so
        // an option of 5 gives one scheduled run every 5000 ms.
        this.refreshPeriod = Options.getIntValue(Options.SSBC) * 1000;

        this.mode = 0;
        this.bounds[1] = 31;
    }

    public final static ResultsPanel getInstance() {
        if (instance == null) {
            instance = new ResultsPanel();
        }
        return instance;
    }

    // resets the selection and the layout, then starts the rotation timer
    public final static void refreshLayout() {
        // Every call goes through the shared instance, so the layout and the timer belong to that
        // one panel.
        final ResultsPanel p = ResultsPanel.getInstance();

        if (p.pages == null || p.pages.size() <= 0) {
            p.cursor = -1;
        } else {
            // in "mode" direction, select the page that corresponds to the focused element in the current document;
            // otherwise select the first page.
            int selected = 0;
            if (p.mode != 0) {
                Component page = BrowserCanvas.getInstance().page;
                BaseComponent item = p.findFirstPage(page.getCursor(), p.mode);
                if (item != null) {
                    for (int i = 0; i < p.pages.size(); ++i) {
                        // Matched by identity, so only the very element returned by findFirstPage
                        // selects its index; with no match the first page stays selected.
                        if (p.pages.elementAt(i) == item) {
                            selected = i;
                            break;
                        }
                    }
                }
            }
            p.cursor = selected;
        }
        // Outside the compact layout the title bar's height is subtracted, e.g. a 320-pixel screen
        // with a 20-pixel bar leaves 300.
        if (!ScreenCanvas.getInstance().compactLayout) {
            p.height = ScreenCanvas.getInstance().getHeight() - p.barHeight;
        } else {
            p.height = ScreenCanvas.getInstance().getHeight();
        }

        p.selected = ScreenCanvas.getInstance().compactLayout;
        p.width = ScreenCanvas.getInstance().getScreenWidth();

        p.state = 1;
        p.bounds[0] = 30;
        p.repaintAt();
        p.setTimerRunning(true);
    }

    public final void resume() {
        directionFor(5);
    }

    public final void tick() {
        directionFor(4);
    }

    /**
     * Direction 4 (tick) stops a running timer into state 3, and only direction 5 (resume)
     * restarts it from there; direction 6 (keys 78 and 79) toggles between 1 and 2. Any other
     * pairing, and state 0, changes nothing.
     */
    private void directionFor(final int direction) {
        if (state == 1) {
            if (direction == 4) {
                setTimerRunning(false);
                state = 3;
            } else if (direction == 6) {
                setTimerRunning(false);
                state = 2;
            }
        } else if (state == 2) {
            if (direction == 6) {
                setTimerRunning(true);
                state = 1;
            }
        } else if (state == 3) {
            if (direction == 5) {
                setTimerRunning(true);
                state = 1;
            }
        }
    }

    private ImageElement currentPage() {
        // Only the lower bound is checked here; hasCurrent also checks that cursor is below
        // pages.size().
        return (cursor >= 0) ? (ImageElement)pages.elementAt(cursor) : null;
    }

    public final boolean hasPages() {
        return pages != null && pages.size() > 0;
    }

    public final void paint(Graphics g) {

        final int bgcolor = 0xffffff;
        final int fgcolor = 0x000000;
        g.setColor(bgcolor);
        final int width = this.width,
                  height = this.height;
        g.fillRect(0, 0, width, height);

        paintTitleBar(g);

        // Starting at the cursor, select the first page whose image is loaded, dropping invalid pages.
        if (pages != null) {
            // i %= size wraps a cursor left past the end after removals, e.g. a cursor of 5 with 3
            // pages left starts at 2. An entry that is null, empty, lacks flag 1048576 or whose
            // image fails to load is removed and the same index is tried again. If every entry
            // goes, cursor stays -1.
            int i = cursor < 0 ? 0 : cursor;
            cursor = -1;
            while (pages.size() > 0) {
                i %= pages.size();
                final ImageElement page = (ImageElement) pages.elementAt(i);
                if (page == null || page.isEmpty() || !page.hasFlag(1048576)) {
                    pages.removeElement(page);
                    continue;
                }
                if (page.frames == null) {
                    page.loadImage();
                }
                if (page.frames == null) {
                    pages.removeElement(page);
                    continue;
                }
                cursor = i;
                break;
            }
        }

        // load the current image (if needed)
        ImageElement page = currentPage();
        if (page != null && page.frames == null) {
            page.loadImage();
        }

        // display the current image, centered above the indicator bar
        final ImageElement shown = currentPage();
        if (hasCurrent() && (page = currentPage()) != null && page.frames != null) {
            // The image is centred in the area above the bar: with width 240, height 300, font
            // height 16 and padding 2, a 200×182 image gets left 20 and top (282-182)/2 = 50, plus
            // scrollY.
            final int areaHeight = height - fontHeight - padding;
            final int left = width > shown.width ? (width - shown.width) / 2 : 0;
            final int top = areaHeight > shown.height ? (areaHeight - shown.height) / 2 : 0;
            g.translate(left + 0, scrollY + top);
            shown.paint(g);
            if (shown.hasFlag(128) && shown.state != null && shown.state.hrefs != null) {
                if (paintState == null) {
                    paintState = new Rect();
                } else {
                    paintState.clear();
                }
                shown.fillBounds(paintState);
                g.setColor(fgcolor);
                shown.paintFocus(g, true);
            }
            // Undoes the earlier translate so the bar below is drawn in panel coordinates.
            g.translate(0 - left, -scrollY - top);
        }

        // Show a message/overlay at the bottom of the screen indicating the cursor index and the size of the
        // image collection.
        final String text = Strings.get(80) + " " + (this.cursor + 1) + " " + Strings.get(118) + " " + (this.pages == null ? 0 : this.pages.size());
        final int textWidth = this.font.stringWidth(text);
        final int textX = (this.width - textWidth) / 2;
        final int barTop = this.height - this.fontHeight - this.padding;
        final int textY = this.height - this.fontHeight;
        g.setColor(fgcolor);
        // The black fill followed by a white fill starting 2 pixels lower leaves a 2-pixel black
        // rule above the text; anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.fillRect(0, barTop, this.width, this.height - barTop);
        g.setColor(bgcolor);
        g.fillRect(0, barTop + 2, this.width, this.height - (barTop + 2));
        g.setColor(fgcolor);
        g.setFont(this.font);
        g.drawString(text, textX, textY, 20);
    }

    public final void loadFrom(final Component page) {
        // Pages from a file URL leave the current images, scroll and cursor untouched.
        if (!page.isFileUrl) {
            scrollX = 0;

            if (!ScreenCanvas.getInstance().compactLayout) {
                // scrollY is added to every image's vertical offset in paint, so outside the
                // compact layout images start below the softkey bar.
                scrollY = ScreenCanvas.getInstance().softkeyBarHeight;
            } else {
                scrollY = 0;
            }

            pages = page.getItems();
            cursor = -1;
            stateFlags = 0; 
        }
    }

    public final void onPointer(final int eventType, final int xValue) {
        switch (eventType) {
            case 1030:
            case 1032: {
                // restartTimer replaces a running timer, so a manual step waits a full period
                // before the next automatic one; in other states no timer is created.
                restartTimer();
                if (pages != null) {
                    // Steps back with wrap-around: cursor 0 of 4 pages becomes 3; an empty vector
                    // leaves cursor at -1.
                    cursor = (cursor > 0) ? (cursor - 1) : (pages.size() - 1);
                }
                ScreenCanvas.getInstance().repaintSoftKeyBar();
                break;
            }
            case 1031:
            case 1033: {
                restartTimer();
                if (pages != null && pages.size() > 0) {
                    // Steps forward with wrap-around: cursor 3 of 4 pages becomes 0.
                    cursor = (cursor < pages.size() - 1) ? (cursor + 1) : 0;
                }
                ScreenCanvas.getInstance().repaintSoftKeyBar();
                break;
            }
            case 1029: {
                onKey(80);
                break;
            }
            default:
                break;
        }
    }

    public final void onKey(final int direction) {
        switch (direction) {
            case 79:
            case 78: {
                directionFor(6);
                break;
            }
            case 80: {
                // The first frame of the current image is handed to the browser only when
                // hasCurrent confirms the cursor is in range and the image has loaded frames.
                markDirty();
                if (hasCurrent() && currentPage().frames != null) {
                    BrowserCanvas.getInstance().setPageImage(currentPage().frames[0]);
                }
                break;
            }
            default: break;
        }
    }

    public final void addPage(final Component pageResult, final ImageElement page) {
        // The panel's vector is replaced by the page's items before the new image is added, so
        // only images already in that vector are kept besides it.
        this.pages = pageResult.getItems();
        if (isValidPage(page) && !pages.contains(page)) {
            pages.addElement(page);
        }
        if (!hasCurrent() && pages.size() > 0) {
            cursor = 0;
        }
    }

    public static boolean isValidPage(final ImageElement page) {
        // Both preferred dimensions must be at least 20, so a 19×100 image is rejected.
        return page != null && page.prefWidth >= 20 && page.prefHeight >= 20;
    }

    private boolean hasCurrent() {
        return cursor >= 0 && pages != null && cursor < pages.size();
    }

    public final void handleEvent(final int eventType) {}

    // direction: node scan direction
    private BaseComponent findFirstPage(final Container node, final int direction) {
        BaseComponent result = null;
        try {
            final int count;
            if ((count = node.getCount()) == 0) {
                return null;
            }
            // check if there is a focus
            final BaseComponent cursor = node.getFocusedChild();
            int first = 0,
                last = count - 1;
            // if there is a focused node, scan only from it onwards in 'direction'.
            if (cursor != null) {
                if (direction > 0) {
                    first = cursor.type;
                } else {
                    last = cursor.type;
                }
            }
            result = searchPages(node, direction, first, last);
        }  catch (Exception e) {}
        return result;
    }

    private BaseComponent searchPages(final Container node, final int direction, int first, int last) {
        BaseComponent result = null;
        try {
            final int count;
            if ((count = node.getCount()) == 0) return null;
            final int dir = direction > 0 ? 1 : -1;
            // Both ends are clamped into 0..count-1, e.g. first -3 becomes 0 and last 50 with 10
            // children becomes 9.
            if (first < 0) {
                first = 0;
            } else if (first >= count) {
                first = count - 1;
            }
            if (last < 0) {
                last = 0;
            } else if (last >= count) {
                last = count - 1;
            }
            int start = first;
            int end = last;
            if (dir < 0) {
                start = last;
                end = first;
            }
            // A negative direction swaps the ends and counts down; the loop stops at the first
            // hit. Child containers are searched through findFirstPage, which again narrows to
            // their focused child.
            for (int i = start; result == null && (dir <= 0 || i <= end) && (dir >= 0 || i >= end); i += dir) {
                BaseComponent child = node.getChild(i);
                if (child == null || !child.isFocusable()) continue;
                if (child instanceof Container) {
                    result = findFirstPage((Container)child, dir);
                } else if (child instanceof ImageElement) {
                    if (isValidPage((ImageElement) child)) {
                        result = child;
                    }
                }
            }
        }  catch (Exception e) {}
        return result;
    }


    private void restartTimer() {
        // Only a running panel gets a fresh timer; the old one is cancelled first so two tasks
        // never advance the cursor together.
        if (state == 1) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            RotationTask rotationTask = new RotationTask(this);
            this.refreshTimer = new Timer();
            refreshTimer.schedule(rotationTask, refreshPeriod, refreshPeriod);
        }
    }

    private void setTimerRunning(boolean run) {
        if (run == false) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            // bounds[0] takes 29 while stopped and 30 while running, and the screen is told to
            // redraw the panel either way.
            bounds[0] = 29;
        } else {
            // A timer that already exists is left alone, so repeated starts do not reset its
            // schedule.
            if (refreshTimer == null) {
                RotationTask rotationTask = new RotationTask(this);
                this.refreshTimer = new Timer();
                refreshTimer.schedule(rotationTask, refreshPeriod, refreshPeriod);
            }
            bounds[0] = 30;
        }
        ScreenCanvas.getInstance().updatePageDisplay(this);
    }

    // accessors

    public final static Vector getPages(final ResultsPanel p) {
        return p.pages;
    }

    public final static int setCursor(final ResultsPanel p, final int c) {
        return p.cursor = c;
    }

    public final static int getCursor(final ResultsPanel p) {
        return p.cursor;
    }
}
