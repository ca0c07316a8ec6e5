/*
 * Models a check box form control that can be built from parsed record attributes or built
 * directly, toggles on one key code, paints itself and serialises its state. The checked state
 * lives in flag 512. Flag 128 keeps the state read from the record, which onInit copies back and
 * onEventAfter reports, and initialState supports isChanged. When an options vector is supplied,
 * flag 256 is set and the box acts as a radio member: pressing it clears every box in the vector
 * and then checks this one. appendQuery and appendText emit form data from the label, value and
 * index fields, and onEvent and onEventEnd pass the state through a one-character StringRef slot.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CheckBox extends BaseComponent implements Palette {
    /**
     * Name bytes used as the key of the pair written by appendQuery.
     */
    private byte[] labelBytes;
    /**
     * Optional value bytes that getValue turns into a String; when this is null, a box without a
     * group submits "on" instead.
     */
    private byte[] valueBytes;
    /**
     * Checked state captured at construction; isChanged compares the live flag 512 against it.
     */
    private boolean initialState;
    /**
     * Side length used for painting and sizing; the box is size + 2 pixels each way, so the
     * default 8 gives 10 by 10.
     */
    private int size;
    /**
     * Boxes that share a group with this one; a non-null vector turns on flag 256 and the
     * clear-all step in handleKey.
     */
    private Vector options;
    /**
     * Key used by appendText and returned by getCount; it stays -1 unless readIntAttr supplies
     * one.
     */
    private int index;

    /**
     * Reads the checked state, the 1024 flag, label, value and index from the record; flag 128 and
     * initialState both copy the checked state so later calls can restore it or compare against
     * it.
     */
    public CheckBox(RecordReader reader, Vector options, int size) {
        this.labelBytes = null;
        this.valueBytes = null;
        this.initialState = false;
        this.size = 8;
        this.options = null;
        this.index = -1;
        // The four flags are cleared first so the record's values are applied to a known starting
        // state.
        this.setFlag(128, false);
        this.setFlag(512, false);
        this.setFlag(1024, false);
        this.setFlag(256, false);
        this.size = size;
        this.options = options;
        final boolean editable = options != null;
        this.setFlag(256, editable);
        this.setChecked(reader.hasAttr(10113));
        this.initialState = this.hasFlag(512);
        this.setFlag(1024, reader.hasAttr(11101));
        this.width = this.size + 2;
        this.height = this.size + 2;
        this.labelBytes = reader.getBytes(12026);
        this.valueBytes = reader.getBytes(12850);
        this.setFlag(128, this.hasFlag(512));
        this.index = BaseComponent.readIntAttr(reader);
    }

    /**
     * Builds a box without a record: label, value and index stay unset, and flag 128 is left false
     * while the checked state comes from the argument.
     */
    public CheckBox(final boolean checked, final int width, final Vector options) {
        this.labelBytes = null;
        this.valueBytes = null;
        this.initialState = false;
        this.size = 8;
        this.options = null;
        this.index = -1;
        this.setFlag(128, false);
        this.setFlag(512, false);
        this.setFlag(1024, false);
        this.setFlag(256, false);
        this.initialState = checked;
        this.size = width;
        this.options = options;
        final boolean editable = options != null;
        this.setFlag(256, editable);
        this.setChecked(checked);
        this.width = this.size + 2;
        this.height = this.size + 2;
    }

    /**
     * True only when the current checked flag differs from initialState, for example a box created
     * unchecked and then toggled once.
     */
    public final boolean isChanged() {
        final boolean initialState = this.initialState;
        final boolean checked = this.hasFlag(512);
        boolean b = false;
        if (initialState != checked) {
            b = true;
        }
        return b;
    }

    /**
     * Copies the saved flag 128 back into the checked flag and refreshes bounds, but only when the
     * two differ.
     */
    public final void onInit() {
        final boolean checked = this.hasFlag(512);
        final boolean saved = this.hasFlag(128);
        final CheckBox checkBox = this;
        if (checked != saved) {
            checkBox.setFlag(512, checkBox.hasFlag(128));
            this.updateBounds();
        }
    }

    /**
     * With a group (flag 256), only a checked box adds label=value, passing a possibly null value
     * unchanged; without a group, a checked box adds its value, or "on" when none was read. An
     * unchecked box adds nothing in either case.
     */
    public final void appendQuery(final StringBuffer sb) {
        if (this.hasFlag(256)) {
            if (this.hasFlag(512)) {
                StringUtil.appendPair(sb, this.labelBytes, this.getValue());
            }
        }
        else if (this.hasFlag(512)) {
            String emptyString;
            if ((emptyString = this.getValue()) == null) {
                emptyString = "on";
            }
            StringUtil.appendPair(sb, this.labelBytes, emptyString);
        }
    }

    private String getValue() {
        return this.valueBytes == null ? null : new String(this.valueBytes);
    }

    public final int getCount() {
        return this.index;
    }

    /**
     * Writes the index key paired with oneBytes when checked and zeroBytes otherwise, and returns
     * whatever appendKeyValue reports.
     */
    public final boolean appendText(final StringBuffer sb) {
        byte[] array;
        if (this.hasFlag(512)) {
            array = BaseComponent.oneBytes;
        }
        else {
            array = BaseComponent.zeroBytes;
        }
        return BaseComponent.appendKeyValue(this.index, array, sb);
    }

    /**
     * Only key code 1029 activates the box; every other code goes to BaseComponent.
     */
    public final boolean handleKey(final int n, final int n2) {
        if (n == 1029) {
            final CheckBox checkBox = this;
            // Without a group only this box needs its bounds refreshed; with one, every member is
            // unchecked and refreshed first.
            if (checkBox.options == null) {
                checkBox.updateBounds();
            }
            else {
                final Enumeration elements = checkBox.options.elements();
                while (elements.hasMoreElements()) {
                    final CheckBox member = (CheckBox)elements.nextElement();
                    member.setChecked(false);
                    member.updateBounds();
                }
            }
            final CheckBox target = this;
            // In a group, flag 256 is set, so the result is always checked; a box on its own flips
            // its state.
            target.setFlag(512, target.hasFlag(256) || !target.hasFlag(512));
            // With flag 1024 set, every activation also forwards command 3 to the canvas.
            if (target.hasFlag(1024)) {
                BrowserCanvas.getInstance().handleCommand(3);
            }
            this.updateBounds();
            return true;
        }
        return super.handleKey(n, n2);
    }

    /**
     * Draws in local coordinates from 0,0 and restores the caller's colour at the end. Grouped
     * boxes use a fixed 10 by 10 shape with clipped corners and a cross-shaped mark; other boxes
     * draw a square scaled from size with a square mark.
     */
    public final void paint(final Graphics graphics) {
        final int color = graphics.getColor();
        graphics.setColor(0);
        final CheckBox checkBox = this;
        if (checkBox.hasFlag(256)) {
            // The fill colour depends on whether the parent reports this box as focused; a box
            // without a parent is drawn unfocused.
            if (checkBox.parent != null && checkBox.parent.isFocused(this)) {
                graphics.setColor(6338129);
                graphics.fillRect(1, 1, 8, 8);
            }
            else {
                graphics.setColor(15263976);
                graphics.fillRect(1, 1, 8, 8);
            }
            // The top and left edges use one colour and the bottom and right edges another, with
            // the corner pixels left out to round the outline.
            graphics.setColor(12829635);
            graphics.drawLine(3, 0, 6, 0);
            graphics.drawLine(0, 3, 0, 6);
            graphics.drawLine(1, 1, 2, 1);
            graphics.drawLine(1, 1, 1, 2);
            graphics.drawLine(8, 1, 7, 1);
            graphics.drawLine(8, 1, 8, 2);
            graphics.drawLine(1, 8, 2, 8);
            graphics.drawLine(1, 8, 1, 7);
            graphics.setColor(8158332);
            graphics.drawLine(3, 9, 6, 9);
            graphics.drawLine(9, 3, 9, 6);
            graphics.drawLine(8, 8, 7, 8);
            graphics.drawLine(8, 8, 8, 7);
            final CheckBox box = this;
            if (box.hasFlag(512)) {
                if (box.parent != null && box.parent.isFocused(this)) {
                    // The mark is white on a focused box and black otherwise, so it contrasts with
                    // the fill.
                    graphics.setColor(16777215);
                }
                else {
                    graphics.setColor(0);
                }
                graphics.fillRect(3, 3, 4, 4);
                graphics.drawLine(4, 2, 4, 7);
                graphics.drawLine(5, 2, 5, 7);
                graphics.drawLine(2, 5, 7, 5);
                graphics.drawLine(2, 4, 7, 4);
            }
        }
        else {
            final int savedColor = graphics.getColor();
            // For the default size 8, right and bottom are 7: the fill covers pixels 1 to 6, the
            // edges sit on rows and columns 0 and 7, and the mark is a 2 by 2 square at 3,3.
            final int right = checkBox.size - 1;
            final int bottom = checkBox.size - 1;
            if (checkBox.parent != null && checkBox.parent.isFocused(this)) {
                graphics.setColor(6338129);
                graphics.fillRect(1, 1, right - 1, bottom - 1);
            }
            else {
                graphics.setColor(15263976);
                graphics.fillRect(1, 1, right - 1, bottom - 1);
            }
            graphics.setColor(12829635);
            graphics.drawLine(1, 0, right - 1, 0);
            graphics.drawLine(0, 1, 0, bottom - 1);
            graphics.setColor(8158332);
            graphics.drawLine(1, bottom, right - 1, bottom);
            graphics.drawLine(right, 1, right, bottom - 1);
            final CheckBox box = this;
            if (box.hasFlag(512)) {
                if (box.parent != null && box.parent.isFocused(this)) {
                    graphics.setColor(16777215);
                }
                else {
                    graphics.setColor(0);
                }
                graphics.fillRect(3, 3, box.size - 6, box.size - 6);
            }
            graphics.setColor(savedColor);
        }
        graphics.setColor(color);
    }

    /**
     * Whether the box can take focus is decided by flag 4 alone.
     */
    public final boolean isFocusable() {
        return this.hasFlag(4);
    }

    /**
     * Unlike the other constructors, this one leaves all flags untouched.
     */
    public CheckBox() {
        this.labelBytes = null;
        this.valueBytes = null;
        this.initialState = false;
        this.size = 8;
        this.options = null;
        this.index = -1;
    }

    @Override
    public final int getType() {
        return 0;
    }

    public final int getBoxHeight() {
        return this.size + 2;
    }

    public final int getBoxWidth() {
        return this.size + 2;
    }

    public final boolean isChecked() {
        return this.hasFlag(512);
    }

    public final void setChecked(final boolean b) {
        this.setFlag(512, b);
    }

    private void setEditable(final boolean b) {
        this.setFlag(256, b);
    }

    /**
     * Stores the live checked state as a single '1' or '0' character in a newly allocated
     * StringRef slot.
     */
    public final void onEvent(final StringRef stringRef) {
        final int offset = stringRef.allocate(1, false);
        StringRef.charPool[offset] = (this.hasFlag(512) ? '1' : '0');
    }

    /**
     * Same as onEvent, but reports the saved flag 128 and passes true to allocate.
     */
    public final void onEventAfter(final StringRef stringRef) {
        final int offset = stringRef.allocate(1, true);
        StringRef.charPool[offset] = (this.hasFlag(128) ? '1' : '0');
    }

    /**
     * Sets the checked flag from the first character: '1' checks the box, anything else unchecks
     * it, and an empty reference leaves the state unchanged.
     */
    public final void onEventEnd(final StringRef stringRef) {
        if (stringRef.length > 0) {
            if (StringRef.charPool[stringRef.start] == '1') {
                this.setFlag(512, true);
            }
            else {
                this.setFlag(512, false);
            }
        }
    }
}
