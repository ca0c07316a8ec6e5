/*
 * Draws and drives the browser's built-in screens, chosen by the type number a constructor
 * receives: row lists (settings, history, bookmarks, the bookmark form, a select's options),
 * wrapped text pages and centred dialogs, a splash screen and an address bar. Each constructor
 * lays out the body rectangle, fills the rows (setText for text, fillRows for lists) and sets the
 * two soft keys. After that, paint, onPointer, onSize, accept and cancel all branch on the type.
 * Layout, key handling and painting share rows, details, icons, selectable, index and first, and
 * rowHeight reads most of them, so they must be filled before sizes are computed.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// The browser's own screens and dialogs, shown on the ScreenCanvas page stack:
// 120 settings, 210 history, 215 bookmarks, 217 add bookmark, 230 page info, 232 keypad shortcuts,
// 233 traffic data, 234 about, 240 certificate warning, 260 option list of a select,
// 280/282 splash screens, 283 address bar above the root menu, 341-369 dialogs.
public final class SettingsForm extends TitleBar implements CommandListener {

    // y of the root menu, right below the address bar (PopupMenu)
    public static int menuTop = 0;
    // Soft-key menus start at the bottom edge; PopupMenu lifts them above the soft-key bar
    public static final int SETTINGS_MIDPOINT_OFFSET = 0;

    // Per byte position, the amount the encoded strings were shifted down by
    private static final byte[] SHIFTS = {24, 20, 11, 8, 11, 8};

    // Settings screen: option, label, values and their texts (null values: free text; option 20: the languages)
    private static final int[] SETTING_OPTIONS = {Options.HOME_URL, Options.STARTUP, Options.IMAGES, Options.FONT_SIZE, Options.MEDIA_LANGUAGE, Options.DV_DEFAULT_VIEW_MODE, Options.AUTOJUMP, Options.TIME};
    /**
     * Strings ids of the row labels, parallel to SETTING_OPTIONS: row i shows
     * Strings.get(SETTING_LABELS[i]), with the current value as its second line.
     */
    private static final int[] SETTING_LABELS = {57, 77, 74, 69, 68, 46, 10, 79};
    /**
     * changeSetting compares a row's values with this array by identity to choose toggleOption
     * over setOption, so on/off rows must share this very array.
     */
    private static final String[] ON_OFF = {"Enabled", "Disabled"};
    /**
     * Stored values per settings row. A null row is edited as free text on FIRE, except the
     * language row, whose values come from Localization.localeNames.
     */
    private static final String[][] SETTING_VALUES = {
        null, {"0", "1", "2", "3"}, {"0", "1", "2"}, {"0", "1", "2", "3"}, null, ON_OFF, ON_OFF, {"0", "1"}
    };
    /**
     * Strings ids shown for each value at the same position in SETTING_VALUES. settingText falls
     * back to the raw stored value when nothing matches or the row is null.
     */
    private static final int[][] SETTING_TEXTS = {
        null, {57, 43, 78, 22}, {76, 75, 175}, {174, 70, 71, 72}, null, {75, 76}, {75, 76}, {81, 83}
    };

    // Keypad shortcuts (BrowserCanvas.handleKeyAction codes, key 1 = 1000) and their texts
    private static final int[] SHORTCUT_KEYS = {1000, 1001, 1002, 1003, 1004, 1006, 1007, 1008};
    /**
     * Parallel to SHORTCUT_KEYS. The 232 screen prints each key as the digit '1' + code - 1000, so
     * 1006 is shown as 7.
     */
    private static final int[] SHORTCUT_TEXTS = {25, 90, 27, 49, 85, 26, 94, 36};

    /**
     * Size in pixels of the moving splash block; SPLASH_TRACK is also the height of the track it
     * runs in.
     */
    private static final int SPLASH_BLOCK = 12;
    private static final int SPLASH_TRACK = 6;

    // Receives the answer of a dialog (the browser)
    public Element owner;

    /**
     * Set only by layoutSplash here. The block runs from a quarter of the width to where its right
     * edge meets the last quarter; with width 240 that is 60 to 168.
     */
    public int splashProgressX;
    public int splashProgressStart;
    public int splashProgressEnd;
    /**
     * y of the splash track, below the image and above the caption.
     */
    private int splashTop;
    private Image splashImage;
    /**
     * Non-null while a RepaintTask repaints the splash. It is created and cancelled under the
     * instance lock, in update and the synchronized stopSplash, so a second update never starts a
     * second timer.
     */
    private Timer splashTimer;

    /**
     * Used for every row, the dialog text and the splash caption; rowHeight and wrap measure with
     * it.
     */
    private Font font = BrowserCanvas.getBodyFont();
    /**
     * Starts empty so that move, paintRows and the size helpers work before anything is filled in;
     * on text pages it holds the wrapped lines.
     */
    private String[] rows = new String[0];
    /**
     * Second line under each row, parallel to rows, or null. A non-null value adds a font line to
     * rowHeight.
     */
    private String[] details;
    /**
     * Per-row images of the history and bookmark lists; a null entry falls back to
     * ScreenCanvas.iconImage.
     */
    private Image[] icons;
    /**
     * True for lists with a highlighted row; false for text, where move scrolls first instead of
     * index.
     */
    private boolean selectable;
    /**
     * Highlighted row; fillRows clamps it to the last row.
     */
    private int index;
    /**
     * First row drawn; showIndex keeps index inside first .. first + visibleRows() - 1.
     */
    private int first;
    /**
     * Body rectangle the rows are painted in, relative to the screen's own origin; bodyHeight /
     * rowHeight() gives the number of rows shown.
     */
    private int bodyLeft;
    private int bodyTop;
    private int bodyWidth;
    private int bodyHeight;

    /**
     * Source of the rows of 210 and 215, and the list that deleteEntry removes from.
     */
    private AddressBook store;
    /**
     * The select shown by 260. While it is non-null, paintRows also draws a check mark per row.
     */
    private ChoiceItem choice;
    /**
     * Selection as it was when the list opened; cancel puts it back item by item.
     */
    private boolean[] savedFlags;
    private String bookmarkTitle;
    private String bookmarkUrl;
    private String address;
    /**
     * Row being edited in the TextBox, -1 while none is; commandAction applies the text only while
     * this is set, then resets it.
     */
    private int editing = -1;
    // an option the shown page was made with (images, font size, desktop view) has changed
    private boolean reload;

    /**
     * layoutBody runs before the switch because setText wraps to bodyWidth. Each case sets the
     * title, the text or rows, and setKeys(left, right), with -1 for a side that has no key.
     */
    public SettingsForm(int type) {
        super(type);
        layoutBody();
        BrowserCanvas browser = BrowserCanvas.getInstance();
        switch (type) {
            case 120:
                setTitle(Strings.get(36));
                fillRows();
                setKeys(4, 7);
                break;

            case 230: {
                setTitle(Strings.get(47));
                String url = browser.getCurrentPageUrl();
                // A null address shows as an empty line under its heading.
                setText(Strings.get(50) + ":\n" + browser.title + "\n" + Strings.get(53) + ":\n" + (url == null ? "" : url));
                setKeys(-1, 7);
                break;
            }

            case 232: {
                setTitle(Strings.get(84));
                StringBuffer text = new StringBuffer();
                for (int i = 0; i < SHORTCUT_KEYS.length; i++) {
                    text.append((char) ('1' + SHORTCUT_KEYS[i] - 1000)).append("  ").append(Strings.get(SHORTCUT_TEXTS[i]));
                    // Key 1001 gets a second text after a slash.
                    if (SHORTCUT_KEYS[i] == 1001) text.append(" / ").append(Strings.get(91));
                    text.append('\n');
                }
                setText(text.toString());
                setKeys(-1, 7);
                break;
            }

            case 233:
                setTitle(Strings.get(37));
                setText(browser.buildAboutText());
                setKeys(-1, 7);
                break;

            case 234:
                setTitle(Strings.get(38));
                // Name and version from the application descriptor, then a version line that
                // prefers BrowserCanvas.versionString and falls back to a descriptor property,
                // then the vendor.
                setText(nWeb.getInstance().getAppProperty("MIDlet-Name") + " " + nWeb.getInstance().getAppProperty("MIDlet-Version")
                        + "\n" + Strings.get(64) + ": " + (BrowserCanvas.versionString != null ? BrowserCanvas.versionString
                                : nWeb.getInstance().getAppProperty("Velvavio-Version"))
                        + "\n" + nWeb.getInstance().getAppProperty("MIDlet-Vendor"));
                setKeys(-1, 7);
                break;

            case 240:
                setTitle(Strings.get(140));
                // The pending address is shown with the question; OK (accept) loads it without the
                // secure connection.
                setText(Strings.get(24) + "\n" + (browser.pendingUrl == null ? "" : browser.pendingUrl) + "\n\n" + Strings.get(61) + "?");
                setKeys(4, 7);
                break;

            case 280:
            case 282:
                // The splash sets no soft keys: only key 1101 and dismissSplash or
                // drawSplashProgress close it.
                layoutSplash();
                break;

            case 283:
                layoutAddressBar();
                break;

            default:
                break;
        }
    }

    // Message (350), exit statistics (355), hint (356) and confirmations (341, 368, 369); titleId is the Strings id of the title
    public SettingsForm(int type, int titleId, String text, Element owner) {
        // A dialog box 16 px narrower than the screen, centred in the content area.
        super(type);
        this.owner = owner;
        int screenWidth = ScreenCanvas.getScreenWidth();
        int contentHeight = ScreenCanvas.getInstance().getContentHeight();
        width = screenWidth - 16;
        setTitle(Strings.get(titleId));
        bodyLeft = 4;
        bodyTop = barHeight + 4;
        bodyWidth = width - 8;
        // Must follow the bodyWidth line above: the text is wrapped to bodyWidth minus the scroll
        // bar and 6 px.
        setText(text);
        // Read after setText, which clears selectable and details, so a line is the font height +
        // 2.
        int line = rowHeight();
        int shown = Math.max(Math.min(rows.length, (contentHeight - barHeight - 24) / line), 1);
        bodyHeight = shown * line;
        height = bodyTop + bodyHeight + 4;
        x = (screenWidth - width) / 2;
        y = (contentHeight - height) / 2;
        // Confirmations get OK and Back. 355 gets only the right key 14 (handled in onSize), 356
        // only the left key 31, and a plain message only OK.
        switch (type) {
            case 341:
            case 368:
            case 369:
                setKeys(4, 7);
                break;

            case 355:
                setKeys(-1, 14);
                break;

            case 356:
                setKeys(31, -1);
                break;

            default:
                setKeys(4, -1);
                break;
        }
    }

    // History (210) or bookmarks (215)
    public SettingsForm(int type, AddressBook store) {
        super(type);
        this.store = store;
        layoutBody();
        setTitle(Strings.get(type == 210 ? 49 : 43));
        // fillRows also picks the soft keys here, depending on whether the store has entries.
        fillRows();
    }

    // Add-bookmark form, filled with the page's title and address
    public SettingsForm(String title, String url) {
        // The rows are the two fields; FIRE opens a text box for the highlighted one.
        super(217);
        bookmarkTitle = title;
        bookmarkUrl = url;
        layoutBody();
        setTitle(Strings.get(27));
        fillRows();
        setKeys(4, 7);
    }

    // Option list of a select (260), drawn as a box over the page
    public SettingsForm(int type, ChoiceItem choice) {
        super(type);
        this.choice = choice;
        // Taken before any change, so cancel can restore it.
        savedFlags = choice.getSelectionFlags();
        rows = choice.getItemLabels();
        int widest = 0;
        for (int i = 0; i < rows.length; i++) {
            // Null labels become empty, and labels are trimmed before they are measured, so the
            // widest trimmed label sets the box width.
            rows[i] = rows[i] == null ? "" : rows[i].trim();
            widest = Math.max(widest, font.stringWidth(rows[i]));
        }
        // Must be set before rowHeight is called, since selectable rows are 2 px taller.
        selectable = true;
        // getFirstSelectedIndex presumably gives -1 when nothing is selected; the max then starts
        // at row 0.
        index = Math.max(choice.getFirstSelectedIndex(), 0);
        int screenWidth = ScreenCanvas.getScreenWidth();
        int contentHeight = ScreenCanvas.getInstance().getContentHeight();
        int line = rowHeight();
        // As many rows as fit in the content height less 16 px, at least one.
        int shown = Math.max(Math.min(rows.length, (contentHeight - 16) / line), 1);
        // Widest label plus 24 px for the marker and margins plus the scroll bar, capped at screen
        // width - 16. For example, a label of 100 px with a 3 px bar gives 127.
        width = Math.min(screenWidth - 16, widest + 24 + scrollWidth());
        height = shown * line + 2;
        // The body sits 1 px inside the frame drawn by paint.
        bodyLeft = 1;
        bodyTop = 1;
        bodyWidth = width - 2;
        bodyHeight = shown * line;
        x = (screenWidth - width) / 2;
        y = (contentHeight - height) / 2;
        // Scrolls so that the preselected row is visible when the box opens.
        showIndex();
        setKeys(4, 7);
    }

    // Undoes the per-position shift the encoded strings were made with
    public static String decodeBytes(byte[] data) {
        // Each byte gets SHIFTS[i % 6] added, and the & 0xff keeps one char in 0..255; the mask
        // also handles negative bytes, e.g. -20 at position 0 gives 4.
        char[] text = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            text[i] = (char) ((data[i] + SHIFTS[i % SHIFTS.length]) & 0xff);
        }
        return new String(text);
    }

    public final void show() {
        // the address bar goes over the root menu with the focus: Down hands it to the menu
        repaintAt();
    }

    /**
     * Closes through markDirty, which here stops the splash timer first. When no page is left on
     * the ScreenCanvas, the browser canvas is repainted directly.
     */
    public final void dismiss() {
        markDirty();
        if (ScreenCanvas.getInstance().getCurrentPage() == null) BrowserCanvas.getInstance().repaintAt();
    }

    // The reply to the font update has come: the wait screen goes
    public final void dismissSplash() {
        // Other screens ignore this, so it cannot close a dialog opened in the meantime.
        if (type == 280 || type == 282) dismiss();
    }

    public final void drawSplashProgress() {
        // A page opened from the JAR or the cache is there at once (a refresh may go on behind it, state 6): the splash has nothing to wait for
        if (type == 280 && (!BrowserCanvas.getInstance().isBusy() || BrowserCanvas.getInstance().pageState == 6)) {
            dismiss();
            return;
        }
        // Invalidates the track with a 1 px margin, slightly larger than the outline paintSplash
        // draws, so the moving block is redrawn without a full repaint.
        invalidateRect(splashProgressStart - 1, splashTop - 1, splashProgressEnd - splashProgressStart + SPLASH_BLOCK + 3, SPLASH_TRACK + 3);
    }

    public final void update() {
        super.update();
        // These screens step through their rows themselves: no key-repeat thread
        stopScrollThread();
        // Shares the instance lock with stopSplash, so a timer is never started while another is
        // being cancelled.
        synchronized (this) {
            if ((type == 280 || type == 282) && splashTimer == null) {
                splashTimer = new Timer();
                // Repaints every 50 ms, starting 50 ms from now, until stopSplash cancels it.
                splashTimer.schedule(new RepaintTask(this), 50L, 50L);
            }
        }
    }

    // Covered by another page or the display: the splash stops moving
    public final void tick() {
        super.tick();
        stopSplash();
    }

    public final void markDirty() {
        // The timer is stopped before the page is marked, so no repaint task keeps running for a
        // closed splash.
        stopSplash();
        super.markDirty();
    }

    // Key released: nothing to stop here (TitleBar's version steers the slide show)
    public final void onLoad(int key) {
        idle = true;
    }

    /**
     * Splash and address bar draw themselves. Boxes (260 and dialogs from 341) are drawn at x, y
     * with a 2 px grey shadow, a light fill, a title bar only for dialogs and a red frame. Other
     * screens draw the TitleBar page and then the rows.
     */
    public final void paint(Graphics g) {
        if (type == 280 || type == 282) {
            paintSplash(g);
            return;
        }
        if (type == 283) {
            paintAddressBar(g);
            return;
        }
        if (type == 260 || type >= 341) {
            g.translate(x, y);
            g.setColor(0x7f7f7f);
            g.fillRect(2, 2, width, height);
            g.setColor(0xefefef);
            g.fillRect(0, 0, width, height);
            if (type >= 341) paintTitleBar(g);
            g.setColor(0xb60000);
            g.drawRect(0, 0, width - 1, height - 1);
            paintRows(g);
            // Undoes the translate, so whatever is painted after this page is not offset.
            g.translate(-x, -y);
            return;
        }
        super.paint(g);
        paintRows(g);
    }

    public final void onPointer(int key, int code) {
        // The splash reacts only to 1101, which closes it.
        if (type == 280 || type == 282) {
            if (key == 1101) dismiss();
            return;
        }
        // On the address bar, 1029 loads the address, 1033 hands the focus back to the menu and
        // 1101 closes the bar with the menu.
        if (type == 283) {
            if (key == 1029) accept();
            else if (key == 1033) returnToMenu();
            else if (key == 1101) cancel();
            return;
        }
        // 1032 and 1033 step one row, 1030 and 1031 a page; on 120 the latter change the setting
        // instead. Only the moves fall through to redraw, because every other branch redraws,
        // closes or changes the display itself.
        switch (key) {
            case 1032:
                move(-1, false);
                break;

            case 1033:
                move(1, false);
                break;

            case 1030:
                if (type == 120) {
                    changeSetting(-1);
                    return;
                }
                move(-1, true);
                break;

            case 1031:
                if (type == 120) {
                    changeSetting(1);
                    return;
                }
                move(1, true);
                break;

            case 1029:
                fire();
                return;

            case 1101:
                cancel();
                return;

            case 1021:
                deleteEntry();
                return;

            default:
                // Only 232 looks other keys up as shortcuts; other screens ignore them.
                if (type == 232) runShortcut(key);
                return;
        }
        redraw();
    }

    public final void onPointerDown(int key, int code) {
        // Only the single-row steps are also acted on here.
        if (key == 1032 || key == 1033) onPointer(key, code);
    }

    // Soft-key commands (CommandText.toKeyCode), for 120 on its TaskWorker
    public final void onSize(int action) {
        switch (action) {
            case 2:
                // the page of the select was reset
                if (type == 260) cancel();
                break;

            case 4:
                // ScreenCanvas sends 4 to 232 and 356 ahead of their left soft key: closing here
                // would let that key open the menu of the page below
                if (type != 232 && type != 356) accept();
                break;

            case 5:
                deleteEntry();
                break;

            case 7:
                cancel();
                break;

            case 14:
                // Only the exit-statistics dialog exits on 14.
                if (type == 355) nWeb.instance.exit();
                break;

            case 80:
                // 80 closes the screen (the slide-show close key sends it).
                dismiss();
                break;

            default:
                break;
        }
    }

    // The text box of the bookmark form and of the home page setting
    public final void commandAction(Command command, Displayable displayable) {
        // The new text is applied only for OK while a row is being edited; cancel only closes the
        // box.
        if (command == CommandSet.okCommand && editing >= 0) {
            String text = ((TextBox) displayable).getString();
            // On 120 the trimmed text becomes the option of the edited row. In the bookmark form,
            // row 0 (title) is kept as typed and row 1 (address) is trimmed.
            if (type == 120) setOption(text.trim(), SETTING_OPTIONS[editing]);
            else if (editing == 0) bookmarkTitle = text;
            else bookmarkUrl = text.trim();
            // Rebuilds the rows so the new value shows once the canvas is back.
            fillRows();
        }
        editing = -1;
        // The TextBox replaced the canvas in editRow; this puts it back.
        ScreenCanvas.getInstance().restoreDisplay();
        redraw();
    }

    private void setKeys(int left, int right) {
        // bounds[0] holds the left soft key command and bounds[1] the right one; these are
        // CommandText ids.
        bounds[0] = left;
        bounds[1] = right;
    }

    private void layoutBody() {
        // The body starts 2 px in and right below the title bar, and takes the screen's full width
        // and height.
        bodyLeft = 2;
        bodyTop = barHeight + 2;
        bodyWidth = width;
        bodyHeight = height;
    }

    private void setText(String text) {
        // Switches to text mode. Clearing details and icons matters because rowHeight and
        // paintRows read them, and the scroll goes back to the top.
        selectable = false;
        details = null;
        icons = null;
        rows = wrap(text == null ? "" : text, font, bodyWidth - scrollWidth() - 6);
        first = 0;
    }

    /**
     * Rebuilds the rows of the list screens, then clamps index and scrolls it into view. For
     * example, deleting entry 4 of 5 leaves 4 rows and index 3.
     */
    private void fillRows() {
        switch (type) {
            case 120:
                rows = new String[SETTING_OPTIONS.length];
                details = new String[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = Strings.get(SETTING_LABELS[i]);
                    details[i] = settingText(i);
                }
                selectable = true;
                break;

            case 210:
            case 215:
                rows = store.getNames();
                details = store.getAddresses();
                icons = store.getImages();
                // An empty store shows one message row that cannot be selected, and the left key
                // becomes -1, so there is nothing to open or delete.
                selectable = rows.length > 0;
                if (!selectable) {
                    rows = new String[] {Strings.get(type == 210 ? 165 : 164)};
                    details = null;
                    icons = null;
                }
                setKeys(selectable ? 5 : -1, 7);
                break;

            case 217:
                rows = new String[] {Strings.get(50), Strings.get(53)};
                // Null values show as empty through fit.
                details = new String[] {bookmarkTitle, bookmarkUrl};
                selectable = true;
                break;

            default:
                break;
        }
        // A shorter list moves index to its last row; an empty one moves it to 0.
        if (index >= rows.length) index = Math.max(rows.length - 1, 0);
        showIndex();
    }

    private String settingText(int row) {
        // Maps the stored value to its Strings text; for example the images row with "2" shows
        // Strings 175. The home address and language rows return the raw value.
        String value = Options.getValue(SETTING_OPTIONS[row]);
        String[] values = SETTING_VALUES[row];
        int[] texts = SETTING_TEXTS[row];
        for (int i = 0; texts != null && i < values.length; i++) {
            if (values[i].equals(value)) return Strings.get(texts[i]);
        }
        return value;
    }

    // Steps the value of the selected setting; saved with the other changed options on leaving
    private void changeSetting(int step) {
        int option = SETTING_OPTIONS[index];
        // The language row steps through Localization.localeNames instead of a fixed list.
        String[] values = option == Options.MEDIA_LANGUAGE ? Localization.localeNames : SETTING_VALUES[index];
        // The free-text home address row has no values, so the arrow keys leave it unchanged.
        if (values == null || values.length == 0) return;
        // Looks for the current value from the end. If it is not found, the start is the last
        // value for +1 and the first for -1, so +1 lands on the first value and -1 on the last.
        int i = values.length - 1;
        while (i >= 0 && !values[i].equals(Options.getValue(option))) i--;
        if (i < 0) i = step > 0 ? values.length - 1 : 0;
        // Adding values.length keeps the index non-negative for step -1, e.g. (0 - 1 + 4) % 4 = 3.
        String value = values[(i + step + values.length) % values.length];
        // A language change is also flagged in its own option.
        if (option == Options.MEDIA_LANGUAGE) Options.setValue(Options.MEDIA_LANGUAGE_CHANGED, "Enabled");
        // These options change how the page is built; cancel reloads it when reload is set.
        if (option == Options.IMAGES || option == Options.FONT_SIZE || option == Options.DV_DEFAULT_VIEW_MODE) reload = true;
        // Identity with ON_OFF picks toggleOption, passing true for "Enabled".
        if (values == ON_OFF) toggleOption(option, value.equals("Enabled"));
        else setOption(value, option);
        if (option == Options.MEDIA_LANGUAGE) {
            // the texts are those of the new language now
            setTitle(Strings.get(36));
            ScreenCanvas.getInstance().updatePageDisplay(this);
        }
        fillRows();
        redraw();
    }

    /**
     * Opens a system TextBox with the row label as title and the current value as text, and a
     * capacity of at least 256. The settings row and bookmark row 1 use the URL constraint.
     */
    private void editRow(int row) {
        String text = details[row] == null ? "" : details[row];
        int constraints = type == 120 || row == 1 ? TextField.URL : TextField.ANY;
        TextBox box = new TextBox(rows[row], text, Math.max(text.length(), 256), constraints);
        box.addCommand(CommandSet.okCommand);
        box.addCommand(CommandSet.cancelCommand);
        box.setCommandListener(this);
        // Remembered so commandAction knows where the text goes.
        editing = row;
        ScreenCanvas.getInstance().setDisplay(box);
    }

    private BrowserCanvas browser() {
        // Dialogs act on the browser that opened them when there is one, and otherwise on the
        // singleton.
        if (owner instanceof BrowserCanvas) return (BrowserCanvas) owner;
        return BrowserCanvas.getInstance();
    }

    // FIRE on the selected row
    private void fire() {
        // On 120, free-text rows are edited and the others step forward. 217 edits the row, 240
        // waits for its soft key, and a select with flag 2048 (drawn with boxes) toggles the row
        // and stays open. Everything else accepts.
        switch (type) {
            case 120:
                if (SETTING_VALUES[index] == null && SETTING_OPTIONS[index] != Options.MEDIA_LANGUAGE) editRow(index);
                else changeSetting(1);
                break;

            case 217:
                editRow(index);
                break;

            case 240:
                // going on without the secure connection takes the soft key
                break;

            case 260:
                if (rows.length > 0 && choice.hasFlag(2048)) {
                    choice.setItemSelected(index, !((ContentSpec) choice.items.elementAt(index)).checked);
                    redraw();
                    break;
                }
                accept();
                break;

            default:
                accept();
                break;
        }
    }

    // The left soft key ("OK")
    private void accept() {
        switch (type) {
            case 120:
                // OK on the settings screen acts like FIRE on the highlighted row.
                fire();
                break;

            case 210:
            case 215:
                if (selectable) {
                    // The address is read before the screen is closed, then loaded.
                    String url = store.getAddress(index);
                    dismiss();
                    BrowserCanvas.getInstance().loadUrlFromMenu(url);
                }
                break;

            case 217:
                dismiss();
                BrowserCanvas.getInstance().addFavorite(bookmarkTitle, bookmarkUrl);
                break;

            case 240: {
                String url = BrowserCanvas.getInstance().pendingUrl;
                dismiss();
                // go on without the secure connection to the proxy
                BrowserCanvas.secureBlocked = true;
                if (url != null) BrowserCanvas.getInstance().loadUrlWithFlags(url, 0);
                break;
            }

            case 260:
                // An empty option list is left as if cancelled.
                if (rows.length == 0) {
                    cancel();
                    break;
                }
                // For a single select, the highlighted item becomes the selection; a multiple one
                // was already toggled by fire.
                if (!choice.hasFlag(2048)) choice.setItemSelected(index, true);
                dismiss();
                // On an ActiveScreen the flags are handed on, or null when nothing is selected;
                // elsewhere the choice commits itself.
                if (choice.getScreen() instanceof ActiveScreen) {
                    if (choice.getSelectedItem() != null) choice.setSelection(choice.getSelectionFlags());
                    else choice.setSelection(null);
                } else {
                    choice.commit();
                }
                break;

            case 283: {
                // The address is kept before cancel closes the bar and the root menu, then loaded.
                String url = address;
                cancel();
                BrowserCanvas.getInstance().loadUrlAsync(url);
                break;
            }

            case 341:
                dismiss();
                // Each confirmation closes first and then acts on its owner browser.
                browser().openBookmarkEntry();
                break;

            case 368:
                dismiss();
                browser().getPreviousAddresses().clear();
                break;

            case 369:
                dismiss();
                browser().getHistoryStore().clear();
                break;

            default:
                dismiss();
                break;
        }
    }

    // Back: leaves without an answer
    private void cancel() {
        switch (type) {
            case 120:
                // Changed options are saved once, on leaving the screen.
                if (Options.isDirty()) Options.saveChangedOptions();
                dismiss();
                // the page is made again with the new setting
                if (reload) browser().onSize(56);
                break;

            case 260:
                // Restores each item's selection from before the list opened, undoing the toggles
                // made by fire.
                for (int i = 0; i < savedFlags.length; i++) {
                    choice.setItemSelected(i, savedFlags[i]);
                }
                dismiss();
                if (choice.getScreen() instanceof ActiveScreen) choice.setSelection(null);
                break;

            case 283: {
                // closes the bar together with the root menu
                Element menu = ScreenCanvas.getInstance().getPreviousPage(1);
                // Closes the bar, then the root menu under it if there is one.
                markDirty();
                if (menu instanceof PopupMenu) menu.markDirty();
                break;
            }

            default:
                dismiss();
                break;
        }
    }

    private void deleteEntry() {
        // Only history or bookmarks with entries can delete. fillRows then clamps index, and the
        // display is refreshed.
        if ((type != 210 && type != 215) || !selectable) return;
        store.removeEntry(index);
        fillRows();
        ScreenCanvas.getInstance().updatePageDisplay(this);
    }

    // A digit on the shortcuts page runs that shortcut in the browser
    private void runShortcut(int key) {
        // Digits that are not shortcuts are ignored. A shortcut closes the page first, then runs
        // in the owner, but only when the owner is a BrowserCanvas.
        for (int i = 0; i < SHORTCUT_KEYS.length; i++) {
            if (SHORTCUT_KEYS[i] == key) {
                dismiss();
                if (owner instanceof BrowserCanvas) ((BrowserCanvas) owner).handleKeyAction(key);
                return;
            }
        }
    }

    // Down on the address bar gives the focus back to the root menu
    private void returnToMenu() {
        ScreenCanvas canvas = ScreenCanvas.getInstance();
        Element menu = canvas.getPreviousPage(1);
        // Does nothing unless the page below the bar is a root menu.
        if (!(menu instanceof PopupMenu)) return;
        canvas.bringPageToFront(this);
        stopScrollThread();
        PopupMenu root = (PopupMenu) menu;
        // Selects the group's default index, the row from which Up returns to the address bar.
        root.moveSelection(CommandText.getDefaultIndex(root.groupId), 6);
        canvas.updatePageDisplay(root);
    }

    private void stopScrollThread() {
        // Asks the key-repeat task to stop and drops it, so a later call does nothing.
        if (scrollTask != null) {
            scrollTask.requestStop();
            scrollTask = null;
        }
    }

    private synchronized void stopSplash() {
        if (splashTimer != null) {
            splashTimer.cancel();
            splashTimer = null;
        }
    }

    private void move(int step, boolean page) {
        // With no rows, no key moves anything.
        int count = rows.length;
        if (count == 0) return;
        int shown = visibleRows();
        if (!selectable) {
            // Text pages scroll first by a row or a page, clamped to 0 .. count - shown; the max
            // keeps 0 when the text is shorter than the view.
            first = Math.max(0, Math.min(first + step * (page ? shown : 1), count - shown));
            return;
        }
        // Page steps clamp at the ends, while single steps wrap; with 5 rows, one step down from
        // index 4 goes to 0.
        if (page) index = Math.max(0, Math.min(index + step * shown, count - 1));
        else index = (index + step + count) % count;
        showIndex();
    }

    private void showIndex() {
        // Scrolls as little as needed; with 4 rows shown and first 0, index 6 makes first 3.
        int shown = visibleRows();
        if (index < first) first = index;
        else if (index >= first + shown) first = index - shown + 1;
    }

    private int rowHeight() {
        // A text line is the font height + 2; a selectable row adds 2, details add a font line,
        // and icons make it at least the icon height + 4. With a 12 px font that is 14, 16, or 28
        // with details.
        int h = font.getHeight() + 2;
        if (!selectable) return h;
        h += 2;
        if (details != null) h += font.getHeight();
        Image icon = ScreenCanvas.getInstance().iconImage;
        if (icons != null && icon != null) h = Math.max(h, icon.getHeight() + 4);
        return h;
    }

    private int visibleRows() {
        // At least one row, so paging never steps by zero and the box is never empty.
        return Math.max(bodyHeight / rowHeight(), 1);
    }

    private static int scrollWidth() {
        // The scroll bar takes the TitleBar's right inset, but never less than 3 px.
        return Math.max(rightInset, 3);
    }

    private void redraw() {
        // Boxes include their 2 px shadow, the address bar uses its own size, and full screens use
        // the whole screen width and page height.
        if (type == 260 || type >= 341) invalidateRect(0, 0, width + 2, height + 2);
        else if (type == 283) invalidateRect(0, 0, width, height);
        else invalidateRect(0, 0, ScreenCanvas.getScreenWidth(), ScreenCanvas.getInstance().getPageHeight(this));
    }

    private void paintRows(Graphics g) {
        g.setFont(font);
        int rowH = rowHeight();
        int shown = visibleRows();
        // The bar appears only when the rows do not fit, and it narrows the rows by its width + 1.
        boolean bar = rows.length > shown;
        int rowWidth = bodyWidth - (bar ? scrollWidth() + 1 : 0);
        for (int i = first; i < rows.length && i < first + shown; i++) {
            int top = bodyTop + (i - first) * rowH;
            // The highlighted row gets a green background and white text.
            boolean marked = selectable && i == index;
            if (marked) {
                g.setColor(0x44aa33);
                g.fillRect(bodyLeft, top, rowWidth, rowH);
            }
            int left = bodyLeft + 3;
            int mid = top + rowH / 2;
            if (icons != null) {
                Image icon = icons[i] != null ? icons[i] : ScreenCanvas.getInstance().iconImage;
                if (icon != null) {
                    g.drawImage(icon, left, mid - icon.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                    left += icon.getWidth() + 4;
                }
            }
            if (choice != null) {
                // a box for a multiple select, a circle for a single one
                int size = Math.min(font.getHeight() - 4, 9);
                boolean checked = ((ContentSpec) choice.items.elementAt(i)).checked;
                g.setColor(marked ? 0xffffff : 0x555555);
                if (choice.hasFlag(2048)) {
                    g.drawRect(left, mid - size / 2, size, size);
                    if (checked) g.fillRect(left + 2, mid - size / 2 + 2, size - 3, size - 3);
                } else {
                    g.drawArc(left, mid - size / 2, size, size, 0, 360);
                    if (checked) g.fillArc(left + 2, mid - size / 2 + 2, size - 3, size - 3, 0, 360);
                }
                left += size + 5;
            }
            int textWidth = bodyLeft + rowWidth - left - 2;
            int textTop = selectable ? top + 2 : top + 1;
            // With details, the two lines are centred together; a single selectable line is
            // centred; text lines sit 1 px below the row top.
            if (details != null) textTop = top + (rowH - 2 * font.getHeight()) / 2;
            else if (selectable) textTop = mid - font.getHeight() / 2;
            g.setColor(marked ? 0xffffff : 0x000000);
            g.drawString(fit(rows[i], textWidth), left, textTop, Graphics.LEFT | Graphics.TOP);
            if (details != null) {
                g.setColor(marked ? 0xffffff : 0x555555);
                g.drawString(fit(details[i], textWidth), left, textTop + font.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
            if (selectable) {
                g.setColor(0xbebebe);
                g.drawLine(bodyLeft, top + rowH - 1, bodyLeft + rowWidth - 1, top + rowH - 1);
            }
        }
        if (bar) {
            // the thumb has the columns of the page scroll bar
            int barX = bodyLeft + bodyWidth - scrollWidth();
            g.setColor(0xe1e2e2);
            g.fillRect(barX, bodyTop, scrollWidth(), bodyHeight);
            // The thumb is proportional to the share of rows shown, at least 4 px, and moves with
            // first over the scrollable range. For example, with 100 px, 20 rows and 5 shown it is
            // 25 px, and first 15 puts it at bodyTop + 75.
            int thumb = Math.max(bodyHeight * shown / rows.length, 4);
            int thumbTop = bodyTop + (bodyHeight - thumb) * first / Math.max(rows.length - shown, 1);
            for (int c = 0; c < scrollWidth(); c++) {
                // Each bar column takes the colour at its proportional position in HEADER_COLORS.
                g.setColor(HEADER_COLORS[c * HEADER_COLORS.length / scrollWidth()]);
                g.drawLine(barX + c, thumbTop, barX + c, thumbTop + thumb - 1);
            }
        }
    }

    private String fit(String text, int w) {
        // Null gives an empty string, and a text that fits is kept; otherwise it is clipped to
        // leave room for "...".
        if (text == null) return "";
        if (font.stringWidth(text) <= w) return text;
        return StringUtil.clipText(w - font.stringWidth("..."), text, font) + "...";
    }

    // Breaks a text into lines of at most w pixels, at spaces where it can, and at every '\n'
    private static String[] wrap(String text, Font f, int w) {
        Vector lines = new Vector();
        int start = 0;
        // Each '\n' ends a line. An empty text gives one empty line, and a trailing '\n' adds
        // none.
        do {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            // Cuts at the longest prefix that fits, or at the last space at or before it, and
            // drops the spaces that start the next line. At least one character is taken each
            // time, so the loop always ends, and a single character wider than w stays on its own
            // line.
            while (f.stringWidth(line) > w && line.length() > 1) {
                int cut = line.length() - 1;
                while (cut > 1 && f.substringWidth(line, 0, cut) > w) cut--;
                int space = line.lastIndexOf(' ', cut);
                if (space > 0) cut = space;
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut);
                while (line.startsWith(" ")) line = line.substring(1);
            }
            lines.addElement(line);
            start = end + 1;
        } while (start < text.length());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void layoutSplash() {
        // The image is loaded once here; paintSplash only draws it when it loaded.
        visible = false;
        splashImage = BrowserCanvas.loadImageResource("splash.png");
        width = ScreenCanvas.getScreenWidth();
        height = ScreenCanvas.getInstance().getPageHeight(this);
        // With no image, the image bottom is the centre of the screen.
        int imageBottom = height / 2 + (splashImage != null ? splashImage.getHeight() / 2 : 0);
        // The track sits 10 px below the image, but never so low that the caption (two font lines)
        // lacks room. For example, height 300 and image 100 give 210, against a limit of 266 with
        // a 14 px font.
        splashTop = Math.min(imageBottom + 10, height - 2 * font.getHeight() - SPLASH_TRACK);
        splashProgressStart = width / 4;
        splashProgressEnd = width - width / 4 - SPLASH_BLOCK;
        splashProgressX = splashProgressStart;
    }

    private void paintSplash(Graphics g) {
        g.setColor(0xefefef);
        g.fillRect(0, 0, width, height);
        if (splashImage != null) g.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xbebebe);
        g.drawRect(splashProgressStart - 1, splashTop - 1, splashProgressEnd - splashProgressStart + SPLASH_BLOCK + 1, SPLASH_TRACK + 1);
        g.setColor(0x44aa33);
        g.fillRect(splashProgressX, splashTop, SPLASH_BLOCK, SPLASH_TRACK);
        g.setColor(0x555555);
        g.setFont(font);
        // The caption differs between the two splash types.
        g.drawString(Strings.get(type == 280 ? 62 : 63), width / 2, splashTop + SPLASH_TRACK + 4, Graphics.HCENTER | Graphics.TOP);
    }

    private void layoutAddressBar() {
        BrowserCanvas browser = BrowserCanvas.getInstance();
        // Falls back to the last typed address when no page is shown.
        address = browser.getCurrentPageUrl();
        if (address == null) address = Options.getValue(Options.LAST_TYPED_URL);
        width = ScreenCanvas.getScreenWidth();
        setTitle(browser.title);
        height = barHeight + font.getHeight() + 8;
        // Lets PopupMenu place the root menu right under the bar.
        menuTop = height;
        setKeys(4, 7);
    }

    private void paintAddressBar(Graphics g) {
        paintTitleBar(g);
        int top = barHeight;
        int fieldHeight = height - barHeight;
        g.setColor(0xe1e2e2);
        g.fillRect(0, top, width, fieldHeight);
        g.setColor(0xffffff);
        g.fillRect(3, top + 2, width - 6, fieldHeight - 4);
        // A double green frame marks the bar while it is the current page; otherwise the frame is
        // a single grey line.
        boolean focused = ScreenCanvas.getInstance().getCurrentPage() == this;
        g.setColor(focused ? 0x44aa33 : 0xbebebe);
        g.drawRect(3, top + 2, width - 7, fieldHeight - 5);
        if (focused) g.drawRect(4, top + 3, width - 9, fieldHeight - 7);
        g.setFont(font);
        boolean empty = address == null || address.length() == 0;
        g.setColor(empty ? 0x848484 : 0x000000);
        // An empty address shows the grey placeholder, clipped to the field width - 14.
        g.drawString(fit(empty ? Strings.get(123) : address, width - 14), 7, top + 4, Graphics.LEFT | Graphics.TOP);
    }
}
