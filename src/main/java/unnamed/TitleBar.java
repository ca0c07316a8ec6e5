/*
 * A screen that draws a gradient title strip above a page Component and routes key codes to it.
 * Key presses record a code and a time. paint times each frame and, once the key has been held
 * past keyRepeatDelay, hands the code to the KeyRepeatThread made by startScrollThread.
 * showAndWait blocks its caller on a fresh lock until onKey stores a result or markDirty releases
 * it. markDirty also stops the repeat thread and worker that repaintAt starts. The add helpers
 * build text, button, input, choice and image items, often wrapped in optional SplitLayout
 * markers.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleBar extends Element implements Palette {

    public Component page;
    /**
     * When positive, the add helpers place a SplitLayout of type 2 with trailingMarker after each
     * item, and one of type 1 with leadingMarker before it.
     */
    public int trailingMarker;
    public int leadingMarker;
    public String title = "";
    /**
     * 0 for types 260, 261, 281 and 284; otherwise the softkey bar height, raised to at least 20.
     */
    public int barHeight;
    /**
     * Holds the selected item's type bits. It is 32 while event 0 holds the state, which keeps
     * updateState from changing it.
     */
    public int stateFlags = 0;
    public Image icon = null;
    /**
     * Milliseconds a key must be held before paint starts repeat scrolling; defaults to 1000.
     */
    public static int keyRepeatDelay = StringUtil.parseInt(nWeb.getInstance().getAppProperty("Velvavio-Key_Repeat_Detect_Delay"), 1000);
    public static int vScrollDelay;
    public static int hScrollDelay;
    private Image defaultIcon =  null;
    public long lastKeyTime;
    /**
     * False while a repeatable key is down; paint then keeps scheduling frames so it can time the
     * hold.
     */
    public boolean idle = true;
    public boolean scrolling = false;
    public int lastKeyCode;
    public int keyHoldCount = 0;
    public KeyRepeatThread scrollTask;
    public static byte rightInset;
    /**
     * Set at the start of each paint; while a key is held it becomes that frame's duration.
     */
    public long frameStartTime;
    private boolean useWorker = false;
    /**
     * waiting and lock are volatile because onKey and markDirty read them on other threads than
     * the one blocked in showAndWait.
     */
    private volatile boolean waiting = false;
    private TaskWorker worker;
    private volatile Object lock;
    /**
     * Last input passed to onKey; showAndWait returns it.
     */
    private int result;
    /**
     * Set by key 1019 so the next key is tested as a chord.
     */
    public boolean pendingPrefix = false;
    private Object stateLock = new Object();
    public boolean pendingScroll = false;
    // digit keys skip the focused item and go straight to the page's access keys
    public boolean numericInput = false;
    /**
     * Static, so it is shared by all instances: the pixel budget for the title most recently
     * computed.
     */
    private static int cachedWidth;

    static {
        // The page scroll pause delay is read but not kept.
        StringUtil.parseInt(nWeb.getInstance().getAppProperty("Velvavio-Page_Scroll_Pause_Delay"), 500);
        // Both scroll delays default to 100 ms.
        vScrollDelay = StringUtil.parseInt(nWeb.getInstance().getAppProperty("Velvavio-VScroll_Delay"), 100);
        hScrollDelay = StringUtil.parseInt(nWeb.getInstance().getAppProperty("Velvavio-HScroll_Delay"), 100);
    }

    /**
     * Sizes the body to the screen width and page height, less a 2-pixel margin on each side and
     * the title strip. Types 120 and 121 hand key handling to a TaskWorker.
     */
    public TitleBar(int eventType) {
        type = eventType;
        barHeight = (type != 260 && type != 261 && type != 281 && type != 284) ? ScreenCanvas.getInstance().softkeyBarHeight : 0;
        if (barHeight != 0 && barHeight < 20) {
            barHeight = 20;
        }
        cachedWidth = ScreenCanvas.getInstance().getWidth() - 48;
        int rectWidth = ScreenCanvas.getInstance().getWidth();
        int pageHeight = ScreenCanvas.getInstance().getPageHeight(this);
        width = rectWidth - 4;
        height = pageHeight - 4 - barHeight;
        switch (type) {
            case 120:
            case 121:
                useWorker = true;
                break;
            default:
                break;
        }
    }

    /**
     * Trims the title, clips it with "..." to fit width less 67, the ellipsis width and 2, and
     * repaints only the title strip. For example width 236 leaves 167 less the ellipsis width.
     * null counts as empty, and an unchanged title does nothing.
     */
    public final void setTitle(String value) {
        if (value == null) value = "";
        value = value.trim();
        if (title.equals(value)) return;
        Font font = BrowserCanvas.getTitleFont();
        cachedWidth = width - (67 + font.stringWidth("...") + 2);
        if (font.stringWidth(value) <= cachedWidth) title = value; else {
            title = StringUtil.clipText(cachedWidth, value, font);
            title = new StringBuffer().append(title).append("...").toString();
        }
        invalidateRect(0, 0, width, barHeight);
    }

    public void update() {
        if (page != null) page.onRestore();
    }

    public final void onShow() {
        if (page != null) page.onClear();
    }

    public void onStart() {
    }

    /**
     * Pauses the page and marks no key as held.
     */
    public void tick() {
        if (page != null) page.onPause();
        idle = true;
    }

    /**
     * Receives a key code and pNum. Codes 1032, 1033, 1001 and 1007 start hold timing, and so do
     * 1030 and 1031 except on maker 4 models other than 3. The selected item gets the key first,
     * and unconsumed codes 1030 to 1033 move the page selection.
     */
    public void onPointer(int key, int pNum) {
        if ((key == 1032|| key == 1033) || (key == 1030 && (BrowserCanvas.deviceMaker != 4 || (BrowserCanvas.deviceMaker == 4 && BrowserCanvas.deviceModel == 3))) || (key == 1031 && (BrowserCanvas.deviceMaker != 4 || (BrowserCanvas.deviceMaker == 4 && BrowserCanvas.deviceModel == 3))) || (key == 1001) || (key == 1007)) {
            lastKeyCode = key;
            lastKeyTime = System.currentTimeMillis();
            idle = false;
        }
        boolean handled = false;
        if (page != null) {
            BaseComponent component;
            // With no selection the key goes to page.containsPoint, and handled stays false.
            if ((component = page.getSelected()) != null) handled = component.handleKey(key, pNum); else page.containsPoint(key, pNum);
        }
        if (!handled && page != null && (key == 1032|| key == 1033|| (key == 1030) || key == (1031))) handleNavigation(key);
    }

    private static int directionFor(int command) {
        if (command == 1032) return -1;
        return 1;
    }

    /**
     * On key release, stops hold timing and any repeat. It sets ResultsPanel's mode from the last
     * code, -1 for 1032 and 1 otherwise, and after a repeat resets lastKeyCode to 999. Any
     * exception is swallowed.
     */
    public void onLoad(int key) {
        try {
            idle = true;
            keyHoldCount = 0;
            if (scrolling) {
                scrolling = false;
                ResultsPanel.getInstance().mode = directionFor(lastKeyCode);
                lastKeyCode = 999;
            } else if (!scrolling) ResultsPanel.getInstance().mode = directionFor(lastKeyCode);
        } catch (Throwable ex) {
        }
    }

    /**
     * Key 1019 arms the chord and returns false. The next key disarms it and returns true only for
     * a navigation code.
     */
    public final boolean handleKeyChord(int key) {
        if (!pendingPrefix) {
            if (key == 1019) pendingPrefix = true;
            return false;
        }
        pendingPrefix = false;
        return isNavigationKey(key);
    }

    /**
     * True exactly for the codes 1000 through 1008.
     */
    public static boolean isNavigationKey(int key) {
        if (key != 1001 && key != 1003 && key != 1005 && key != 1007
            && key != 1008 && key != 1000 && key != 1002 && key != 1004 && key != 1006) return false;
        return true;
    }

    /**
     * Runs under stateLock. Event 0 stores 6 in bounds[1], repaints, and sets flag 32 to block
     * updateState. Events 1 and 2 clear flag 32 and recompute from the selection. Other codes do
     * nothing.
     */
    public void handleEvent(int eventCode) {
        synchronized (stateLock) {
            switch (eventCode) {
                case 0:
                    bounds[1] = 6;
                    ScreenCanvas.getInstance().updatePageDisplay(this);
                    stateFlags = 32;
                    break;

                case 1:
                case 2:
                    stateFlags &= (-1 ^ 32);
                    if (page == null) {
                        updateState(null);
                        break;
                    } else {
                        updateState(page.getSelected());
                        break;
                    }
            }
        }
    }

    /**
     * Picks the value for bounds[1] and repaints the page display only when it changes. Type bit
     * 256 with visibleFlag false gives 12, type bit 8 gives 13, a back entry in PageHistory gives
     * 7, and anything else gives -1. It returns at once during a request with flag 8192, on the
     * start page, or while flag 32 is set.
     */
    public final void updateState(BaseComponent item) {
        if (BrowserCanvas.getInstance().currentRequest != null && BrowserCanvas.getInstance().currentRequest.hasFlag(8192)) return;
        if (BrowserCanvas.getInstance().isStartPage()) return;
        if ((stateFlags & 32) > 0) return;
        if (item != null) stateFlags = item.getType(); else stateFlags = 0;
        int checkYpos = -1;
        if ((stateFlags & 256) > 0 && !((ImageElement) item).visibleFlag) checkYpos = 12; else if ((stateFlags & 8) > 0) checkYpos = 13; else if (PageHistory.instance.hasBack()) checkYpos = 7;
        if (bounds[1] != checkYpos) {
            bounds[1] = checkYpos;
            ScreenCanvas.getInstance().updatePageDisplay(this);
        }
    }

    /**
     * Draws the background, then the title strip if it meets the clip, then the page shifted by
     * the 2-pixel margin plus the bar height. The bar offset is left out when selected, and type
     * 283 has no margin. The translation is undone right after so later drawing uses the original
     * origin.
     */
    public void paint(Graphics g) {
        frameStartTime = System.currentTimeMillis();
        if (page != null) ScreenCanvas.getInstance().paintBackground(g, page.getBackground()); else ScreenCanvas.getInstance().paintBackground(g, -1);
        if (ScreenCanvas.isRegionVisible(0, 0, ScreenCanvas.getInstance().getWidth(), barHeight, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight())) paintTitleBar(g);
        if (page != null) {
            if (selected) if (type == 283) g.translate(0, 0); else g.translate(2, 2); else if (type == 283) g.translate(0, barHeight); else g.translate(2, 2 + barHeight);
            page.paint(g);
            if (selected) if (type == 283) g.translate(0, 0); else g.translate(-2, -2); else if (type == 283) g.translate(0, -barHeight); else g.translate(-2, -2 - barHeight);
        }
        // The hold time less this frame's draw time must reach keyRepeatDelay. For example, a key
        // pressed 1100 ms ago with a 60 ms frame gives 1040, which is at least 1000, so repeat
        // starts. Otherwise a 1-pixel invalidate schedules another frame to test again.
        if (!idle) {
            frameStartTime = System.currentTimeMillis() - frameStartTime;
            if (System.currentTimeMillis() - lastKeyTime - frameStartTime >= keyRepeatDelay) {
                frameStartTime = 0L;
                scrolling = true;
                scrollTask.setCommand(lastKeyCode);
                return;
            }
            invalidateRect(0, 0, 1, 1);
        }
    }

    public final void paintTitleBar(Graphics g) {
        if (type == 260 || type == 261) return;
        int rectWidth = 0;
        // Types 341 and above use the component width; the others use the full screen width.
        if (type >= 341) rectWidth = width;
        else rectWidth = ScreenCanvas.getInstance().getScreenWidth();
        g.setColor(5592405);
        g.fillRect(0, 0, rectWidth, barHeight);
        int gradientIndex = 0;
        int colorIndex = 0;
        int s_counter = 0;
        // extraRows is the number of rows beyond the gradient table. spread is half of them,
        // rounded up when the count is odd and above 1: 5 gives 3, and 1 gives 0.
        int extraRows = barHeight - Palette.GRADIENT_COLORS.length;
        int spread = extraRows / 2;
        if (extraRows > 1 && (extraRows & 1) == 1) spread++; else if (extraRows == 0) spread = 0;
        // Each row uses the current color and the index stops at the last color, so short bars end
        // early in the table. The bottom row is drawn after the loop in the last color.
        while (gradientIndex < (barHeight - 1)) {
            g.setColor(Palette.GRADIENT_COLORS[colorIndex]);
            g.drawLine(0, gradientIndex, rectWidth - 1, gradientIndex);
            if (colorIndex < (Palette.GRADIENT_COLORS.length - 1)) {
                // The third color is stretched over the rows the bar has beyond the gradient length.
                if (extraRows > 0 && colorIndex == 2 && s_counter++ < spread) {
                    gradientIndex++;
                    continue;
                }
                colorIndex++;
            }
            gradientIndex++;
        }
        g.setColor(Palette.GRADIENT_COLORS[Palette.GRADIENT_COLORS.length - 1]);
        g.drawLine(0, gradientIndex, (rectWidth - 1), gradientIndex);
        int startX;
        // These types draw an icon at the left, loaded once and kept. After a 1-pixel gap come two
        // separator lines in the two accent colors, then an 8-pixel gap. Other types start text at
        // x 5.
        switch (type) {
            case 120:
            case 121:
            case 199:
            case 217:
            case 230:
            case 233:
            case 234:
            case 240:
            case 283:
                if (defaultIcon == null) defaultIcon = BrowserCanvas.loadImageResource("oviIcon.png");
                g.drawImage(defaultIcon, 0, (barHeight - defaultIcon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                startX = 1 + defaultIcon.getWidth();
                g.setColor(Palette.ACCENT_COLORS[0]);
                g.drawLine(startX, 0, startX, barHeight - 1);
                startX += 1;
                g.setColor(Palette.ACCENT_COLORS[1]);
                g.drawLine(startX, 0, startX, barHeight - 1);
                startX += 8;
                break;
            default:
                startX = 5;
                break;
        }
        Image icon;
        if ((icon = this.icon) != null) g.drawImage(icon, startX, (barHeight - icon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(16777215);
        int textX = 0;
        g.setFont(BrowserCanvas.getTitleFont());
        int textY = barHeight / 2 - BrowserCanvas.getTitleFont().getHeight() / 2;
        if (icon != null) startX += icon.getWidth();
        if (title.length() > 0) {
            // With an icon, the title is clipped again against a budget 19 pixels smaller than
            // setTitle's, and the result is stored back into title.
            if (icon != null) {
                String text = title;
                TitleBar bar = this;
                int charCount;
                if (bar.icon == null) charCount = 67; else charCount = 67 + 19;
                Font font = BrowserCanvas.getTitleFont();
                cachedWidth = bar.width - (charCount + font.stringWidth("...") + 2);
                if (font.stringWidth(text) <= cachedWidth) bar.title = text; else {
                    bar.title = StringUtil.clipText(cachedWidth, text, font);
                    bar.title = new StringBuffer().append(bar.title).append("...").toString();
                }
            }
            // Text starts 3 pixels after the page icon, or at startX when there is none.
            if (startX >= 0) if (icon == null) textX = startX; else textX = startX + 3;
            g.drawString(title, textX, textY, Graphics.LEFT | Graphics.TOP);
            return;
        } else {
            // An empty title shows the MIDlet-Name property instead.
            String label = nWeb.instance.getAppProperty("MIDlet-Name");
            if (startX >= 0) if (icon == null) textX = startX; else textX = startX + 3;
            g.drawString(label, textX, textY, Graphics.LEFT | Graphics.TOP);
            return;
        }
    }

    /**
     * Sleeps for ms milliseconds; if interrupted it returns early without reporting it.
     */
    public static final void pauseBriefly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Bottom of the body: height plus the 4-pixel margin, plus the bar height unless compactLayout
     * is set.
     */
    public int getContentY() {
        if (ScreenCanvas.getInstance().compactLayout) return height + 4;
        return height + 4 + barHeight;
    }

    /**
     * Last usable x, leaving rightInset pixels; width 236 and inset 6 give 229.
     */
    public final int getRightEdge() {
        return width - rightInset - 1;
    }

    public int getBodyHeight() {
        return height;
    }

    /**
     * Sets the option to "Enabled" when activating a "Disabled" value, or to "Disabled" when
     * deactivating an "Enabled" one. Any other value is left unchanged.
     */
    public final void toggleOption(int index, boolean activate) {
        // Switching option 30 also swaps option 5 with its saved copy in option 37.
        while (index == 30) {
            // The loop then repeats as index 5 with activate false, so an "Enabled" option 5
            // becomes "Disabled".
            if (activate && Options.getValue(index).equals("Disabled")) {
                Options.setValue(index, "Enabled");
                Options.setValue(37, Options.getValue(5));
                activate = false;
                index = 5;
                continue;
            }
            // Disabling 30 restores option 5 from 37 and returns without the general step.
            if (!activate && Options.getValue(index).equals("Enabled")) {
                Options.setValue(index, "Disabled");
                Options.setValue(5, Options.getValue(37));
                return;
            }
            break;
        }
        if (activate && Options.getValue(index).equals("Disabled")) Options.setValue(index, "Enabled"); else if (!activate && Options.getValue(index).equals("Enabled")) Options.setValue(index, "Disabled");
    }

    public static String getOption(int index) {
        return Options.getValue(index);
    }

    /**
     * Writes only when the option exists and differs, so an equal value causes no write.
     */
    public static void setOption(String value, int index) {
        String currentValue;
        if ((currentValue = getOption(index)) != null && !currentValue.equals(value)) Options.setValue(index, value);
    }

    /**
     * Makes a TextItem in the screen background color and calls select() when equalize is true.
     * When isPage is true it sets flag 524288 and makes the item focusable. It is appended to
     * container between the optional markers.
     */
    public final TextItem addItemTo(Container container, String text, Font font, boolean equalize, boolean isPage) {
        TextItem block;
        (block = new TextItem()).setText(text);
        block.setStyle(new TextStyle(font, ScreenCanvas.BACKGROUND_COLOR, 0, 0));
        if (equalize) block.select();
        if (isPage) {
            block.setFlag(524288, true);
            block.setFocusable(true);
        }
        if (leadingMarker > 0) container.appendChild(new SplitLayout((byte) 1, leadingMarker));
        container.appendChild(block);
        if (trailingMarker > 0) container.appendChild(new SplitLayout((byte) 2, trailingMarker));
        return block;
    }

    /**
     * Always selects the item and uses color 0 with the background color.
     */
    public final TextItem addTextItem(String text, Font font, boolean on, boolean check) {
        return addStyledTextItem(text, font, true, check, 0, ScreenCanvas.BACKGROUND_COLOR);
    }

    /**
     * Like addItemTo but adds to page through addEntry. A c1 of -1 becomes 0 and a c2 of -1
     * becomes the screen background color.
     */
    public final TextItem addStyledTextItem(String text, Font font, boolean in, boolean checked, int c1, int c2) {
        TextItem block;
        (block = new TextItem()).setText(text);
        if (c2 == -1) c2 = ScreenCanvas.BACKGROUND_COLOR;
        if (c1 == -1) c1 = 0;
        block.setStyle(new TextStyle(font, c2, c1, 0));
        if (in) block.select();
        if (checked) {
            block.setFlag(524288, true);
            block.setFocusable(true);
        }
        if (leadingMarker > 0) page.addEntry(new SplitLayout((byte) 1, leadingMarker));
        page.addEntry(block);
        if (trailingMarker > 0) page.addEntry(new SplitLayout((byte) 2, trailingMarker));
        return block;
    }

    public final Button addLabelItem(String value, String text, boolean in) {
        Button button = new Button(BrowserCanvas.getFormFont(), value, text);
        if (in) button.select();
        if (leadingMarker > 0) page.addEntry(new SplitLayout((byte) 1, leadingMarker));
        page.addEntry(button);
        if (trailingMarker > 0) page.addEntry(new SplitLayout((byte) 2, trailingMarker));
        return button;
    }

    public final CheckBox addListItem(Vector items, boolean newPage, boolean post) {
        CheckBox list;
        // The size argument is the form font size when post is true, otherwise 10; no markers are
        // added.
        if (post) list = new CheckBox(newPage, BrowserCanvas.getFormFont().getSize(), null); else list = new CheckBox(newPage, 10, null);
        page.addEntry(list);
        return list;
    }

    public final ChoiceItem addChoiceItem(String[] arr, int offset) {
        ChoiceItem item;
        (item = new ChoiceItem(arr, offset)).select();
        page.addEntry(item);
        if (trailingMarker > 0) page.addEntry(new SplitLayout((byte) 2, trailingMarker));
        return item;
    }

    /**
     * LinkItem in the default font passed through applyFontStyle with 4, color 16777215, selected
     * and wrapped in markers.
     */
    public final LinkItem addInputItem(String text, String min, boolean last) {
        LinkItem item = new LinkItem(text, min);
        item.setStyle(new TextStyle(BrowserCanvas.applyFontStyle(BrowserCanvas.getDefaultFont(), 4), 16777215, 0, 0));
        item.select();
        if (leadingMarker > 0) page.addEntry(new SplitLayout((byte) 1, leadingMarker));
        page.addEntry(item);
        if (trailingMarker > 0) page.addEntry(new SplitLayout((byte) 2, trailingMarker));
        return item;
    }

    /**
     * Same as addInputItem but passes newPage to the LinkItem constructor.
     */
    public final LinkItem addLimitedInputItem(String text, String min, boolean max, int newPage) {
        LinkItem item = new LinkItem(text, min, newPage);
        item.setStyle(new TextStyle(BrowserCanvas.applyFontStyle(BrowserCanvas.getDefaultFont(), 4), 16777215, 0, 0));
        item.select();
        if (leadingMarker > 0) page.addEntry(new SplitLayout((byte) 1, leadingMarker));
        page.addEntry(item);
        if (trailingMarker > 0) page.addEntry(new SplitLayout((byte) 2, trailingMarker));
        return item;
    }

    /**
     * The element is sized from images[0], so the array needs at least one image; no markers are
     * added.
     */
    public static ImageElement addImageItem(Container container, Image[] images, boolean loaded) {
        ImageElement element = new ImageElement(images[0].getWidth(), images[0].getHeight());
        if (loaded) element.select();
        element.setFrames(images);
        container.appendChild(element);
        return element;
    }

    public final ButtonItem addButtonItem(String text, String min, boolean max) {
        ButtonItem item;
        (item = new ButtonItem(min, text)).select();
        page.addEntry(item);
        return item;
    }

    /**
     * Keys 1030 and 1031 pass -1 and 1 to indexAt, and keys 1032 and 1033 pass -2 and 2.
     * Afterwards paintBounds repaints, unless the new selection is a VideoItem and the key was one
     * of these four.
     */
    public final void handleNavigation(int keyCode) {
        pendingScroll = false;
        switch (keyCode) {
            case 1030:
                page.indexAt(-1, 1);
                break;

            case 1031:
                page.indexAt(1, 1);
                break;

            case 1032:
                page.indexAt(-2, 1);
                break;

            case 1033:
                page.indexAt(2, 1);
                break;

            default:
                break;
        }
        if (page.getSelected() instanceof VideoItem) {
            if (keyCode == 1031|| keyCode == 1030|| keyCode == 1032) return;
            if (keyCode == 1033) return;
        }
        paintBounds();
    }

    /**
     * Wakes any showAndWait caller, detaches and stops the repeat thread, cancels the worker and
     * pauses the page. The fields are nulled so the next repaintAt starts fresh threads.
     */
    public void markDirty() {
        // lock is read once into a local because showAndWait can null it at any time.
        Object waiter = lock;
        if (waiting && waiter != null) synchronized (waiter) {
            waiting = false;
            waiter.notify();
        }
        if (scrollTask != null) {
            scrollTask.browser = null;
            scrollTask.requestStop();
            scrollTask = null;
        }
        if (worker != null) {
            worker.task = null;
            worker.cancel();
            worker = null;
        }
        if (page != null) tick();
        super.markDirty();
    }

    /**
     * Starts a repeat thread and, for types 120 and 121, a TaskWorker, then calls the superclass;
     * markDirty stops both.
     */
    public final void repaintAt() {
        startScrollThread();
        if (useWorker) {
            worker = new TaskWorker();
            worker.start();
        }
        super.repaintAt();
    }

    public final void startScrollThread() {
        scrollTask = new KeyRepeatThread(this);
        scrollTask.start();
    }

    /**
     * Returns the value onKey stored. If markDirty released the wait, it returns whatever result
     * held before. Any exception while waiting ends the wait without reporting it.
     */
    public final int showAndWait() {
        // the lock is there before the screen shows, and a key that comes before the wait ends it at once
        lock = new Object();
        waiting = true;
        repaintAt();
        try {
            synchronized (lock) {
                while (waiting) lock.wait();
            }
        } catch (Throwable ex) {
        }
        lock = null;
        return result;
    }

    /**
     * Stores input as the result and wakes any waiter. It then handles the key on the worker for
     * types 120 and 121, which needs repaintAt to have run first, or directly through onSize.
     */
    public void onKey(int input) {
        result = input;
        Object waiter = lock;
        if (waiting && waiter != null) synchronized (waiter) {
            waiting = false;
            waiter.notify();
        }
        if (useWorker) {
            worker.submit(this, input);
            return;
        } else {
            onSize(input);
            return;
        }
    }

    /**
     * Destroys the page only while it reports busy; page must be set.
     */
    public final void flushPage() {
        if (page.isBusy()) page.onDestroy();
    }

    /**
     * Always returns false in this class.
     */
    public boolean checkValue(String text, String filename, boolean key) {
        return false;
    }
}
