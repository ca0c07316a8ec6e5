/*
 * Draws and manages a boxed option list that shows visibleRows rows beside a strip of up and down
 * arrows, with each option held as a ContentSpec in items. Options come from a ResourceTable
 * record, from a plain label array, or from tag attributes read through RecordReader, and flag
 * 2048 switches between single and multiple selection. The selection lives in each entry's checked
 * field; updateSelectionState derives topIndex and the arrow flags from it and caches the result
 * under flag 1024 until setItemSelected, onInit or handleKey clears that flag. The selection
 * leaves as query pairs, as characters in StringRef's shared pool, or through change notifications
 * on commit and blur, and onEventEnd reads pooled pairs back.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Drop-down select list component
public final class ChoiceItem extends BaseComponent implements
        Palette {
    // Shared font and its metrics
    private static Font font;

    /**
     * Width of 'W' in the shared font, the unit for the starting column width in updateWidths;
     * static, so initFont and onResize overwrite it for every instance.
     */
    private static int charWidth;

    /**
     * Pixel height of one row, used as the row pitch in paint and in the height from
     * updateRowCount.
     */
    private static int lineHeight;

    /**
     * Unscaled default font kept so onResize can scale it again for the new size.
     */
    private Font ownFont;

    /**
     * Option name last reported by notifyItemChanged; a repeat of the same name is not reported,
     * and refreshFromCache reloads it from the meta store.
     */
    private String lastLabel = null;

    // Attributes of the SelectList
    private ResourceTable store;
    /**
     * Option record start in store, passed to setMultiple; stays -1 unless the resource table
     * constructor ran.
     */
    private int handle = -1;

    // Index of the first visible row
    private int topIndex = 0;

    // Option items
    public Vector items = new Vector();

    /**
     * Bytes of a tag attribute read in the tag constructor, used as the key in appendQuery and as
     * the suffix of the meta key in notifyItemChanged and refreshFromCache.
     */
    public byte[] hint = null;

    // Number of rows shown at once
    private int visibleRows = 1;

    // Value submitted for the selected action item
    private int focusIndex = -1;

    // Fixed width from the markup; 0 means the width follows the items
    private int mode = 0;

    // Indicate the width of inner part
    private int columnWidth = 0;

    /**
     * Index preselected by the label-array constructor; isIndexChanged compares it with the
     * selected option's title, which that constructor sets to the decimal index.
     */
    private int initialIndex;

    // Used to judge the selection has changed
    private boolean[] lastSelection;

    // Loads the shared font and its metrics
    private void initFont() {
        this.ownFont = BrowserCanvas.getDefaultFont();
        // The scaled font and its metrics go into static fields, so creating any instance changes
        // what every other instance measures and paints with.
        ChoiceItem.font = BrowserCanvas.scaleFont(this.ownFont);
        charWidth = font.charWidth('W');
        lineHeight = font.getHeight();
    }

    // Constructor reading the options from the resource table
    public ChoiceItem(int optionStart, ResourceTable wmlcParser) {
        this.initFont();

        this.store = wmlcParser;
        this.handle = optionStart;
        this.items = new Vector();

        try {
            // Keeps the IOException handler valid for the table reads
            if (false) {
                throw (IOException) null;
            }
            // Get highest level information of the element
            short numOptions = wmlcParser.findShort(optionStart,
                    ResourceTable.idForName("NUM_OPTIONS"));

            // Read in each "option" item
            for (int i = 1; i <= numOptions; i++) {
                boolean checked;
                // An option counts as selected when SELECTED reads 1 as a short or, failing that,
                // as a byte.
                if (this.store.getShort(optionStart + i, ResourceTable
                        .idForName("SELECTED")) == 1) {
                    checked = true;
                } else if (this.store.findByte(optionStart + i,
                        ResourceTable.idForName("SELECTED")) == 1) {
                    checked = true;
                } else {
                    checked = false;
                }
                String name;
                name = this.store.findString(optionStart + i, ResourceTable
                        .idForName("NAME"));
                if (name == null) {
                    name = "";
                }
                // Names are trimmed and then get one leading space, so a missing name becomes a
                // single space.
                name = " " + name.trim();
                // An option is hidden when its ON_CHANGE byte is 1, or else when its ON_CLICK byte
                // is 1; commit and notifySelectionChange act on hidden options.
                boolean hidden = this.store.findByte(optionStart + i,
                        ResourceTable.idForName("ON_CHANGE")) == 1 ? true
                        : this.store.findByte(optionStart + i, ResourceTable
                                .idForName("ON_CLICK")) == 1;
                ContentSpec option = new ContentSpec(name, 1, "1", checked,
                        null, hidden);
                this.items.addElement(option);
            }

            boolean multiple = this.store.findByte(optionStart, ResourceTable
                    .idForName("MULTIPLE_SELECTION")) == 1;
            // Flag 2048 marks multiple selection and decides the branch taken in selection,
            // encoding, row count and notification code.
            setFlag(2048, multiple);

            boolean postchange = this.store.findByte(optionStart, ResourceTable
                    .idForName("ON_CHANGE")) == 1;
            // Flag 128 lets notifySelectionChange report changes; without it that method does
            // nothing.
            setFlag(128, postchange);
        } catch (IOException e) {
            // On a read error the list keeps the options read so far and the two flags stay as
            // they were.
            e.printStackTrace();
            return;
        }
    }

    /**
     * With a null array the name is passed as null and getSelectedItem is not consulted; otherwise
     * the selected option's name goes with the array.
     */
    public final void setSelection(boolean[] is) {
        if (is == null) {
            this.store.setMultiple(this.handle, null, is);
            return;
        }
        this.store.setMultiple(this.handle, this.getSelectedItem().name, is);
    }

    /**
     * A list built from a resource table reports that table's document as its screen; the others
     * defer to the base class.
     */
    public final Component getScreen() {
        if (this.store != null) {
            return this.store.document;
        }
        return super.getScreen();
    }

    // Constructor for a plain list of labels with one preselected index
    public ChoiceItem(String[] items, int selectedIndex) {
        this.initFont();
        setFlag(128, false);
        setFlag(256, false);
        setFlag(512, false);
        setFlag(1024, false);
        setFlag(2048, false);

        this.initialIndex = selectedIndex;
        // Calculate the size of the item
        this.updateWidths();

        for (int i = 0; i < items.length; i++) {
            if (i == selectedIndex) {
                // Each option's value is its decimal index, e.g. "2" for the third label, which
                // isIndexChanged parses back.
                this.addItem(items[i], 1, "" + i, true, null, false);
            } else {
                this.addItem(items[i], 1, "" + i, false, null, false);
            }
        }

        this.setVisible();
    }

    /**
     * Needs a selected option with a numeric title; e.g. built with selectedIndex 1 and the third
     * label now selected, the title "2" differs from 1 and the result is true.
     */
    public final boolean isIndexChanged() {
        if (Integer.parseInt(getSelectedItem().title) == initialIndex) {
            return false;
        } else {
            return true;
        }

    }

    // Constructor for open tag
    public ChoiceItem(RecordReader parser, HtmlRenderer handler) {
        // The private constructor loads the font and clears flags 128 through 2048 before the
        // attributes are applied.
        this(handler);
        if (-1 != parser.indexOf(11177)) {
            // Now set the focusable to false
            this.setFocusable(false);
        }
        int nIndex;
        if ((nIndex = parser.indexOf(14066)) != -1) {
            // A visible-row count from the tag replaces the default of one row.
            this.visibleRows = parser.intAt(nIndex);
        }
        // Multiple selection must be set before updateWidths, because updateRowCount forces three
        // rows when flag 2048 is set and the height is computed from that count.
        boolean multiple = -1 != parser.indexOf(11885);
        this.setFlag(2048, multiple);
        this.updateWidths();
        if ((nIndex = parser.indexOf(3617)) != -1) {
            // This value becomes focusIndex, the number passed to onTickAt and returned by
            // getCount.
            this.focusIndex = parser.intAt(nIndex);
        }

        if (parser.indexOf(11094) != -1) {
            // Flag 128 turns on change reporting; flag 256 is added only when the current page
            // defers changes, and it makes commit submit the form instead of reporting.
            this.setFlag(128, true);
            TitleBar destination = BrowserCanvas
                    .getInstance();
            if (destination.page.deferChanges) {
                this.setFlag(256, true);
            }
        }

        this.hint = parser.getBytes(12026);
        if ((nIndex = parser.indexOf(12009)) != -1) {
            // A non-zero mode fixes the width from the tag; addItem then no longer widens the list
            // for long labels.
            this.mode = parser.intAt(nIndex);
            this.adjustWidth(this.mode);
        }
        if (parser.hasAttr(13606)) {
            // Flag 512 makes commit and appendQuery store the selected label through
            // notifyItemChanged.
            this.setFlag(512, true);
        }
        this.setVisible();
    }

    // Appends the selection as key=value pairs
    public final boolean appendText(StringBuffer buffer) {
        int i;
        ContentSpec option;

        // Multiple selection
        if (this.hasFlag(2048)) {
            // Multiple selection writes one pair per option with value one or zero, each followed
            // by '&', so the buffer ends with '&'; it returns true even with no options.
            int count = this.items.size();
            for (i = 0; i < count; ++i) {
                byte[] value = (option = (ContentSpec) this.items
                        .elementAt(i)).checked ? BaseComponent.oneBytes
                        : BaseComponent.zeroBytes;
                BaseComponent.appendKeyValue(option.index, value, buffer);
                buffer.append('&');
            }
            return true;
        } else {
            // Single selection writes only the selected option and returns false when nothing is
            // selected.
            option = this.getSelectedItem();
            if (option == null) {
                return false;
            } else {
                return BaseComponent.appendKeyValue(option.index,
                        BaseComponent.oneBytes, buffer);
            }
        }
    }

    // Method called when selection item has changed
    private void notifySelectionChange() {
        if (this.hasFlag(128)) {
            // The selection counts as changed when there is no earlier snapshot, when the option
            // count differs from the snapshot, or when any flag differs.
            boolean changed = true;
            boolean[] current = this.getSelectionFlags();
            int count = current.length;
            if (this.lastSelection != null && count == this.lastSelection.length) {
                changed = false;
                int i = 0;
                while (i < count) {
                    if (this.lastSelection[i] != current[i]) {
                        changed = true;
                        break;
                    }
                    ++i;
                }
            }
            if (changed) {
                // In single selection a checked hidden option sets focusIndex to its index; if
                // none is found focusIndex keeps its previous value.
                if (!this.hasFlag(2048)) {
                    ContentSpec option;
                    int total = this.items.size();
                    int i = 0;
                    while (i < total) {
                        if ((option = (ContentSpec) this.items
                                .elementAt(i)).checked && option.hidden) {
                            this.focusIndex = option.index;
                            break;
                        }
                        ++i;
                    }
                }
                ContentSpec option;
                // onTickAt fires only when some option is selected, with the current page id and
                // focusIndex.
                if ((option = this.getSelectedItem()) != null) {
                    BrowserCanvas destination = BrowserCanvas.instance;
                    int nPageId = BrowserCanvas.instance.getCurrentPageId();
                    destination.onTickAt(nPageId, this.focusIndex);
                }
            }
        }
    }

    /**
     * Returns focusIndex, not the number of options.
     */
    public final int getCount() {
        return this.focusIndex;
    }

    /**
     * Resets the scroll position, restores every option's checked state from its selected state,
     * and clears flag 1024 so the next paint or focus recomputes topIndex and the arrows.
     */
    public final void onInit() {
        this.topIndex = 0;
        this.setFlag(1024, false);
        int i = this.items.size();
        int index = 0;
        while (index < i) {
            ContentSpec option;
            (option = (ContentSpec) this.items.elementAt(index)).checked = option.selected;
            ++index;
        }
        // Update the client bounds
        this.updateBounds();
    }

    public final void commit() {
        // With flag 512 the selected label is stored before any submit or change report.
        if (this.hasFlag(512) && this.getSelectedItem() != null) {
            this.notifyItemChanged(this.getSelectedItem());
        }
        if (this.hasFlag(256)) {
            // With deferred changes the snapshot is taken and the form is submitted instead of
            // reporting the change.
            this.lastSelection = this.getSelectionFlags();
            this.parent.submitForm(this);
        } else {
            // The change check runs before the snapshot is retaken, so it compares against the
            // state saved on focus or the previous commit.
            this.notifySelectionChange();
            this.lastSelection = this.getSelectionFlags();
            ContentSpec option;
            // A selected hidden option with a positive index opens the link menu; any exception
            // from that call is dropped.
            if ((option = this.getSelectedItem()) != null && option.index > 0
                    && option.hidden) {
                try {
                    BrowserCanvas.getInstance().openLinkMenu(
                            option.index, 2);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    public final boolean focus() {
        // Recomputes the scroll state and snapshots the selection so later commit or blur calls
        // report only changes made while focused.
        this.updateSelectionState();
        this.lastSelection = this.getSelectionFlags();
        return super.focus();
    }

    public final void blur() {
        // In single selection the first checked option is scrolled to the top; e.g. five options,
        // two visible rows and option 3 checked give topIndex 3, the up flag 4096 set and, since 3
        // + 2 >= 5, the down flag 8192 cleared.
        if (!this.hasFlag(2048)) {
            int i = 0;
            int count = this.items.size();
            while (i < count) {
                if (((ContentSpec) this.items.elementAt(i))
                        .checked) {
                    this.topIndex = i;
                    if (this.topIndex == 0) {
                        this.setFlag(4096, false);
                    } else {
                        this.setFlag(4096, true);
                    }
                    // Is it at the end
                    if (this.topIndex + this.visibleRows >= count) {
                        this.setFlag(8192, false);
                        break;
                    }
                    this.setFlag(8192, true);
                    break;
                }
                ++i;
            }
        }
        super.blur();
        this.notifySelectionChange();
    }

    public final int getBottom() {
        // Offset 3 matches where paint starts the first row, so this is the baseline of the first
        // row's text.
        return this.y + 2 + 1 + font.getBaselinePosition();
    }

    public final void paint(Graphics g) {
        // Brings topIndex and the arrow flags up to date before drawing.
        this.updateSelectionState();
        // Save current drawing style of the graphics
        int color = g.getColor();
        Font font = g.getFont();
        // One pixel on the right and two at the bottom are held back for the shadow drawn at
        // nWidth + 1 and nHeight + 1.
        int nWidth = this.width - 1;
        int nHeight = this.height - 1 - 2;
        if (this.parent != null && this.parent.isFocused(this)) {
            g.setColor(6338129);
            g.fillRect(1, 1, nWidth - 1, nHeight - 1);
        } else {
            g.setColor(15263976);
            g.fillRect(1, 1, nWidth - 1, nHeight - 1);
        }
        // First is the two lines
        g.setColor(12829635);
        // The outer border stops three pixels short of each corner, and short two-pixel strokes
        // round the corners off.
        g.drawLine(3, 0, nWidth - 3, 0);
        g.drawLine(0, 3, 0, nHeight - 3);
        g.drawLine(1, 1, 2, 1);
        g.drawLine(1, 1, 1, 2);
        g.drawLine(nWidth - 1, 1, nWidth - 2, 1);
        g.drawLine(nWidth - 1, 1, nWidth - 1, 2);
        g.drawLine(1, nHeight - 1, 2, nHeight - 1);
        g.drawLine(1, nHeight - 1, 1, nHeight - 2);
        // Then the darker edge lines
        g.setColor(8158332);
        g.drawLine(3, nHeight, nWidth - 3, nHeight);
        g.drawLine(nWidth, 3, nWidth, nHeight - 3);
        g.drawLine(nWidth - 1, nHeight - 1, nWidth - 2, nHeight - 1);
        g.drawLine(nWidth - 1, nHeight - 1, nWidth - 1, nHeight - 2);
        // The final shadow line
        g.setColor(13684944);
        g.drawLine(4, nHeight + 1, nWidth - 3 + 1, nHeight + 1);
        g.drawLine(nWidth + 1, 4, nWidth + 1, nHeight - 3 + 1);
        g.drawLine(nWidth - 3 + 1, nHeight, nWidth, nHeight);
        g.drawLine(nWidth, nHeight - 3 + 1, nWidth, nHeight);
        int nShiftX;
        int nShiftY = nShiftX = 3;
        // Draw the visible rows
        g.setFont(ChoiceItem.font);
        int total = this.items.size();

        int visibleRows = this.visibleRows;
        int nStart = this.topIndex;
        // The start row is pulled back so the window stays full; e.g. five options, three visible
        // rows and topIndex 4 start at row 2.
        if (this.topIndex + this.visibleRows > total) {
            nStart = total - this.visibleRows;
        }
        // With fewer options than visible rows the start goes negative and the row count shrinks;
        // e.g. two options and three rows give start -1, so two rows from 0 are drawn.
        if (nStart < 0) {
            visibleRows += nStart;
            nStart = 0;
        }
        for (int i = 0; i < visibleRows; i++) {
            ContentSpec option;
            int nBk = 0xFFFFFF;
            int nFg = 0x000000;
            option = (ContentSpec) this.items.elementAt(nStart + i);
            // A checked row is highlighted only while the list has focus.
            if (option.checked) {
                if (this.parent.isFocused(this)) {
                    nBk = 6338129;
                    nFg = 0xFFFFFF;
                }
            }
            g.setColor(nBk);
            g.fillRect(1, nShiftY, this.columnWidth - 4, ChoiceItem.lineHeight);
            // Draw the text
            g.setColor(nFg);
            // Text is clipped one pixel narrower than the row fill so it stays inside the row.
            g.drawString(StringUtil.clipText(this.columnWidth - 5, option.name,
                    ChoiceItem.font), nShiftX, nShiftY, Graphics.TOP
                    | Graphics.LEFT);
            nShiftY = nShiftY + ChoiceItem.lineHeight;
        }
        // Draw the arrows
        int nX = this.columnWidth - 3 - 1 + ((nWidth - (this.columnWidth - 3)) / 2);
        // Both arrows are drawn from the vertical middle: the up triangle in the four rows above
        // it, the down triangle in the four rows below.
        int yBase = (nHeight) / 2;
        // The up arrow is drawn darker only when flag 4096 is set, and the down arrow only when
        // flag 8192 is set.
        if (this.hasFlag(4096)) {
            g.setColor(0);
        } else {
            g.setColor(12829635);
        }
        g.drawLine(nX, yBase - 4, nX, yBase - 4);
        g.drawLine(nX - 1, yBase - 3, nX + 1, yBase - 3);
        g.drawLine(nX - 2, yBase - 2, nX + 2, yBase - 2);
        g.drawLine(nX - 3, yBase - 1, nX + 3, yBase - 1);
        if (this.hasFlag(8192)) {
            g.setColor(0);
        } else {
            g.setColor(12829635);
        }
        g.drawLine(nX - 3, yBase + 1, nX + 3, yBase + 1);
        g.drawLine(nX - 2, yBase + 2, nX + 2, yBase + 2);
        g.drawLine(nX - 1, yBase + 3, nX + 1, yBase + 3);
        g.drawLine(nX, yBase + 4, nX, yBase + 4);
        // Boundary split
        g.setColor(12829635);
        g.drawLine(this.columnWidth - 3 - 1, 1, this.columnWidth - 3 - 1,
                nHeight - 1);
        // Restore the context of graphics
        g.setColor(color);
        g.setFont(font);
    }

    private ChoiceItem(HtmlRenderer engine) {
        this.initFont();

        this.setFlag(128, false);
        this.setFlag(256, false);
        this.setFlag(512, false);
        this.setFlag(1024, false);
        this.setFlag(2048, false);

        engine.getCurrentBytes();

        this.setVisible();
    }

    private void updateRowCount() {
        // Multiple selection forces three visible rows, replacing any count read from the tag.
        if (this.hasFlag(2048)) {
            this.visibleRows = 3;
        }
        // Height is the rows plus eight pixels of border; e.g. a line height of 14 and one row
        // give 22.
        this.height = ChoiceItem.lineHeight * this.visibleRows + 3 * 2 + 2;
    }

    private void updateWidths() {
        this.updateRowCount();
        // The column starts three 'W' wide plus ten pixels, and the whole width adds ten more;
        // e.g. charWidth 8 gives columnWidth 34 and width 44.
        this.columnWidth = ChoiceItem.charWidth * 3 + 5 * 2;
        this.width = this.columnWidth + 5 * 2;
    }

    public final void addItem(String itemStr, int key, String var,
            boolean select, String optionGroup, boolean showClick) {
        ContentSpec option = new ContentSpec(itemStr, key, var, select,
                optionGroup, showClick);
        this.items.addElement(option);
        // Only lists without a fixed width from the tag widen to fit each new label.
        if (this.mode == 0) {
            this.adjustWidth(ChoiceItem.font.stringWidth(option.name));
        }
    }

    private void adjustWidth(int nWidth) {
        TitleBar destination = BrowserCanvas
                .getInstance();
        int nRMargin = destination.getRightEdge();
        int nOldWidth = this.width;
        int nNeededWidth;
        // The column widens only when the text plus six exceeds columnWidth - 10, so the width
        // never shrinks here; e.g. columnWidth 34 and text width 40 give need 46 > 24, so
        // columnWidth 56 and width 66.
        if ((nNeededWidth = nWidth + 4 + 2) > this.columnWidth - 10) {
            this.columnWidth = nNeededWidth + 10;
            this.width = this.columnWidth + 10;
        }
        // Wider than the right edge, the list is cut to that edge with a ten pixel smaller column;
        // labels are clipped in paint.
        if (this.width > nRMargin) {
            // The truncation will occur
            this.columnWidth = nRMargin - 10;
            this.width = nRMargin;
        }
        // Ask the parent to relayout once placed and when the width changed
        if (this.y >= 0) {
            // Once placed (y >= 0) a changed width asks the parent to relayout; a missing parent's
            // NullPointerException is ignored.
            if (this.y >= 0 && this.width != nOldWidth) {
                try {
                    this.parent.onChildRemoved(this);
                } catch (NullPointerException e) {
                    // Ignore
                }
            }
        }
    }

    // Defines the item type
    public final int getType() {
        int nType = 0;
        // Every assignment to topIndex in this class leaves it at zero or above, so this returns
        // 16.
        if (this.topIndex >= 0) {
            nType |= 16;
        }
        return nType;
    }

    public final boolean handleKey(int keyCode, int shiftState) {
        switch (keyCode) {
        // Key 1029 clears the scroll cache and opens a SettingsForm for this list; other keys go
        // to the base class.
        case 1029:
            this.setFlag(1024, false);
            SettingsForm select;
            (select = new SettingsForm(260, this))
                    .show();
            return true;
        }
        return super.handleKey(keyCode, shiftState);
    }

    public final String getText() {
        return null;
    }

    /**
     * Labels keep the leading space added to names read from the resource table.
     */
    public final String[] getItemLabels() {
        int i = this.items.size();
        String[] list = new String[i];
        int index = 0;
        while (index < i) {
            list[index] = ((ContentSpec) this.items
                    .elementAt(index)).name;
            ++index;
        }
        return list;
    }

    /**
     * Returns the first checked option, or null when none is checked; in multiple selection later
     * checked options are not seen.
     */
    public final ContentSpec getSelectedItem() {
        int i = this.items.size();
        int index = 0;
        while (index < i) {
            ContentSpec option;
            if ((option = (ContentSpec) this.items.elementAt(index)).checked) {
                return option;
            }
            ++index;
        }
        return null;
    }

    public final int getFirstSelectedIndex() {
        int i = this.items.size();
        int index = 0;
        while (index < i) {
            if (this.isItemSelected(index)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    public final boolean[] getSelectionFlags() {
        int count = this.items.size();
        boolean[] flags = new boolean[count];
        int i = 0;
        while (i < count) {
            flags[i] = this.isItemSelected(i);
            ++i;
        }
        return flags;
    }

    private boolean isItemSelected(int id) {
        return ((ContentSpec) this.items.elementAt(id)).checked;
    }

    public final void setItemSelected(int index, boolean value) {
        // Selecting in single-selection mode first unchecks all options, so at most one stays
        // checked; unchecking changes only the given option.
        if (!this.hasFlag(2048) && value) {
            int count = this.items.size();
            int i = 0;
            while (i < count) {
                ((ContentSpec) this.items.elementAt(i)).checked = false;
                ++i;
            }
        }
        ((ContentSpec) this.items.elementAt(index)).checked = value;
        // Clearing flag 1024 makes the next paint or focus recompute topIndex and the arrows.
        this.setFlag(1024, false);
    }

    // Make the scroller flags in correct position indicating the scrollability
    private void updateSelectionState() {
        // Do nothing if the flag has been set
        if (this.hasFlag(1024)) {
            return;
        }
        // Both arrow flags start set and are cleared below when the window reaches the top or the
        // end.
        this.setFlag(4096, true);
        this.setFlag(8192, true);
        this.topIndex = 0;
        int count = this.items.size();
        boolean found = false;
        int index = 0;
        while (index < count) {
            if (((ContentSpec) this.items.elementAt(index))
                    .checked) {
                found = true;
                // The first checked option becomes the top row, pulled back so the window stays
                // full; e.g. six options, three rows and option 5 checked give topIndex 3.
                this.topIndex = index;
                if (this.topIndex + this.visibleRows > count) {
                    this.topIndex = count - this.visibleRows;
                }
                if (this.topIndex < 0) {
                    this.topIndex = 0;
                }
                break;
            }
            ++index;
        }
        if (this.topIndex == 0) {
            this.setFlag(4096, false);
        }
        if (this.topIndex + this.visibleRows
                >= count) {
            this.setFlag(8192, false);
        }
        // In single selection with nothing checked the top row gets selected; setItemSelected
        // clears flag 1024, so it must be set again after this call.
        if (!this.hasFlag(2048) && !found && count > 0) {
            this.setItemSelected(this.topIndex, true);
        }
        this.setFlag(1024, true);
    }

    public final String getSelectedValue() {
        ContentSpec selection = this.getSelectedItem();
        if (selection == null) {
            return "";
        }
        // Returns the selected option's title passed through StringUtil.toChars, or an empty
        // string when nothing is selected.
        return new String(StringUtil.toChars(selection.title));
    }

    public final void appendQuery(StringBuffer buffer) {
        ContentSpec selected = this.getSelectedItem();
        if (selected == null) {
            return;
        }
        // The first selected option is always written; later checked options follow, each after
        // '&', only with multiple selection and a non-null hint.
        StringUtil.appendPair(buffer, this.hint, selected.title);
        // a multiple selection sends every chosen option
        int i = this.items.indexOf(selected) + 1;
        while (this.hasFlag(2048) && this.hint != null && i < this.items.size()) {
            ContentSpec option = (ContentSpec) this.items.elementAt(i);
            if (option.checked) {
                buffer.append('&');
                StringUtil.appendPair(buffer, this.hint, option.title);
            }
            ++i;
        }
        if (this.hasFlag(512)) {
            this.notifyItemChanged(selected);
        }
    }

    // Method called when text item has changed
    private void notifyItemChanged(ContentSpec selectedItem) {
        // A report is made only when the name differs from the last one; the meta key is the page
        // item name, a colon and the hint.
        if (this.lastLabel == null
                || !selectedItem.name.equals(this.lastLabel)) {
            // Get the selection name
            this.lastLabel = selectedItem.name;
            UrlParams nameValue;
            if ((nameValue = BrowserCanvas
                    .getInstance().page.createItem(this)) != null) {
                String sKey;
                if (this.hint != null) {
                    sKey = new String(nameValue.name + ":"
                            + new String(this.hint));
                } else {
                    sKey = new String(nameValue.name + ":" + this.hint);
                }
                BrowserCanvas.getInstance().setMetaValue(sKey,
                        this.lastLabel);
            }
        }
    }

    public final void onEvent(StringRef pairs) {
        this.encode(pairs, false);
    }

    public final void onEventAfter(StringRef pairs) {
        // Encodes the initial selected states rather than the current checked states, then marks
        // the pairs as raw.
        this.encode(pairs, true);
        pairs.raw = true;
    }

    // Writes the selection as key=value pairs into the shared char pool
    private void encode(StringRef pairs, boolean submitSelected) {
        int n;
        // The exact character count is computed first, then the pool space is allocated and filled
        // in a second pass.
        int l = this.items.size();
        int ref = 0;
        ContentSpec current = null;
        ContentSpec defaultItem = null;

        if (this.hasFlag(2048)) {
            int i = 0;
            while (i < l) {
                defaultItem = (ContentSpec) this.items.elementAt(i);
                n = ValueAccessor.digitCount(defaultItem.index);
                // Each option takes its index digits plus '=' and one digit, with '&' between
                // options; e.g. indexes 7, 12 and 3 need 3 + 4 + 3 + 2 = 12 characters for
                // "7=0&12=1&3=0".
                ref += n + 2;
                if (i < l - 1) {
                    ++ref;
                }
                ++i;
            }
        } else {
            if (submitSelected) {
                int i = 0;
                while (i < l) {
                    defaultItem = (ContentSpec) this.items.elementAt(i);
                    if (defaultItem.selected) {
                        current = defaultItem;
                        break;
                    }
                    ++i;
                }
                // If none is selected the first item is used
                if (i == l && l > 0) {
                    current = (ContentSpec) this.items.elementAt(0);
                }
            } else {
                current = this.getSelectedItem();
                if (current == null && l > 0) {
                    current = (ContentSpec) this.items.elementAt(0);
                }
            }
            if (current != null) {
                ref += 2 + ValueAccessor.digitCount(current.index);
            }
        }

        // allocate returns the pool offset where writing starts.
        n = pairs.allocate(ref, submitSelected);

        if (this.hasFlag(2048)) {
            int i = 0;
            while (i < l) {
                ContentSpec option;

                option = (ContentSpec) this.items.elementAt(i);
                n += ValueAccessor.formatInt(option.index, StringRef.charPool,
                        n);
                StringRef.charPool[n++] = '=';
                boolean isOn = submitSelected ? option.selected
                        : option.checked;
                StringRef.charPool[n++] = isOn ? '1' : '0';
                if (i < l - 1) {
                    StringRef.charPool[n++] = '&';
                }
                ++i;
            }
        } else if (current != null) {
            n += ValueAccessor.formatInt(current.index, StringRef.charPool, n);
            StringRef.charPool[n++] = '=';
            // The last character needs no advance because nothing follows it.
            StringRef.charPool[n] = '1';
        }
    }

    /**
     * Reads pairs of the form key=digit joined by '&' and sets checked from them; a negative
     * length means there is nothing to read.
     */
    public final void onEventEnd(StringRef pairs) {
        int end;
        if (pairs.length < 0) {
            return;
        }
        int start = pairs.start;
        end = pairs.start + pairs.length;
        int l = this.items.size();
        ContentSpec current;

        while (start < end) {
            char[] pool = StringRef.charPool;
            // Find the '=' that ends the key
            int eq = -1;
            if (pool != null) {
                for (int pos = start; pos < end; pos++) {
                    if (pool[pos] == '=') {
                        eq = pos;
                        break;
                    }
                }
            }
            if (eq < 0) { // ending with no '=' is invalid
                return;
            }
            // An empty key before '=' throws NumberFormatException.
            if (pool == null || start >= eq) {
                throw new NumberFormatException(
                        "CharArrayUtils.parseInt: invalid parameter");
            }

            int index = Integer.parseInt(new String(pool, start, eq - start));
            // In single selection the matching option is checked from the digit and every other
            // option is unchecked; in multiple selection only the matching option changes.
            for (int i = 0; i < l; i++) {
                current = (ContentSpec) this.items.elementAt(i);
                if (current.index == index) {
                    current.checked = (StringRef.charPool[eq + 1] == '1');
                    // In a multiple selection each key names one item
                    if (hasFlag(2048)) {
                        break;
                    }
                } else if (!hasFlag(2048)) {
                    // Reset the selection if only one is selected
                    current.checked = false;
                }
            }
            // Skip the value and the '&' separator
            start = eq + 3;
        }
    }

    public final void refreshFromCache() {
        UrlParams nameValue;
        if (this.hasFlag(512)
                && (nameValue = BrowserCanvas
                        .getInstance().page.createItem(this)) != null) {
            String sKey;
            if (this.hint != null) {
                sKey = new String(nameValue.name + ":"
                        + new String(this.hint));
            } else {
                sKey = new String(nameValue.name + ":"
                        + this.hint);
            }
            String sValue = BrowserCanvas.getInstance()
                    .getMetaValue(sKey);
            // lastLabel is set even when no value is stored, so the next notifyItemChanged
            // compares against what the store held.
            this.lastLabel = sValue;
            if (sValue != null) {
                int i = this.items.size();
                int index = 0;
                while (index < i) {
                    if (((ContentSpec) this.items
                            .elementAt(index)).name
                            .equals(this.lastLabel)) {
                        // The first option whose name matches the stored label gets selected.
                        this.setItemSelected(index, true);
                        return;
                    }
                    ++index;
                }
            }
        }
    }

    public final void onResize(int i, int j) {
        // Rescale the stored font and recompute the metrics
        font = BrowserCanvas.scaleFont(this.ownFont);
        charWidth = font.charWidth('W');
        lineHeight = font.getHeight();
        this.updateRowCount();
    }
}
