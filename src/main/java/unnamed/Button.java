package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text field: <input> of type text or password, <textarea>, and the text
 * fields of the browser's own forms. The text is shown in a box, with a
 * blinking caret while the field has the focus. FIRE opens the phone's
 * editor: a TextEntryForm offering the values typed before in fields of the
 * same name, or a TextBox for passwords and long texts.
 */
public class Button extends BaseComponent implements CommandListener {
    // longest text an editor takes
    public static int maxLength = 1024;

    // the field whose caret blinks, its task, and the timer of the fields
    private static Button caretField = null;
    private static BlinkTask blinkTask = null;
    private static Timer timer = null;
    // values typed before, under the names of their fields
    private static AddressBook entries = null;

    // the editor's field while a TextEntryForm is open
    public TextField textField = null;
    public StringBuffer value = new StringBuffer();
    // the text a form reset returns to
    private String initialValue = null;
    /**
     * Kept as raw bytes for the query string; getName decodes them as UTF-8, or in the platform
     * encoding when UTF-8 is unsupported.
     */
    private byte[] nameBytes = null;
    private String title;
    private int index = -1;
    private boolean password = false;
    private boolean readOnly = false;
    private int columns = 20;
    private int rows = 1;
    private Font font;
    private Font shownFont;

    public Button(RecordReader attrs, HtmlRenderer renderer) {
        this.nameBytes = attrs.getBytes(12026);
        this.setValue(attrs.getString(12850));
        this.index = BaseComponent.readIntAttr(attrs);
        this.password = attrs.attrEquals(13028, "password", false);
        int n;
        // Only positive sizes count; otherwise the box keeps 1 row and 20 columns. The second size
        // attribute is read only when the first is not positive.
        if ((n = attrs.getInt(13602)) > 0) {
            this.rows = n;
        }
        if ((n = attrs.getInt(10728)) > 0 || (n = attrs.getInt(14066)) > 0) {
            this.columns = n;
        }
        if (renderer.isDisabled) {
            this.setFocusable(false);
        }
        // Read-only fields still take the focus, but the select key opens no editor.
        this.readOnly = renderer.isReadOnly || attrs.hasAttr(11177);
        this.title = Strings.get(54);
        this.initFont(BrowserCanvas.getFormFont());
    }

    /**
     * Fields of the browser's own forms have no name, so no values typed before are offered and
     * none are saved.
     */
    public Button(Font font, String value, String text) {
        this.setValue(value);
        this.title = text;
        this.initFont(font);
    }

    private void initFont(Font font) {
        // The unscaled font is kept so that onResize can scale it again.
        this.font = font;
        this.shownFont = BrowserCanvas.scaleFont(font);
    }

    // whether the canvas shows soft keys of its own (it has mapped them once built)
    public static final boolean isSoftKeyAvailable() {
        return KeyMapper.isReady() != 0;
    }

    // whether the key opens the editor of a text field
    public static final boolean isSelectKey(int keyCode) {
        return keyCode == 1029;
    }

    private static AddressBook getEntries() {
        if (entries == null) {
            entries = new AddressBook("formEntries", 100, 0);
        }
        return entries;
    }

    // the values typed before in fields of that name, newest first; null for none
    public static final String[] loadEntries(String name) {
        int[] found;
        if (name == null || (found = getEntries().indexesOf(2, name)) == null) {
            return null;
        }
        String[] values = new String[found.length];
        for (int i = 0; i < found.length; i++) {
            // Uses the field directly, since getEntries above has created it.
            values[i] = entries.getAddress(found[i]);
        }
        return values;
    }

    public static final void saveEntry(String name, String value) {
        // Null names and empty values are never saved.
        if (name != null && value != null && value.length() > 0) {
            getEntries().putEntry(name, value, false, null, -1, false);
        }
    }

    // a new page is being built: no field keeps its caret
    public static final void resetState() {
        stopCaret();
    }

    // hands the caret of owner to item (null: to no field)
    public static final void link(Button owner, Button item) {
        // The caret is stopped only if owner holds it, so another field's caret keeps blinking.
        if (caretField == owner) {
            stopCaret();
        }
        if (item != null && item.hasFocus()) {
            item.startCaret();
        }
    }

    public static final void refresh(Button owner) {
        owner.updateBounds();
    }

    private static Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    private void startCaret() {
        // Stopped first so only one field and one task blink at a time. The first tick comes at
        // once, then one every 500 ms.
        stopCaret();
        caretField = this;
        blinkTask = new BlinkTask(this);
        getTimer().schedule(blinkTask, 0L, 500L);
    }

    private static void stopCaret() {
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
        if (caretField != null) {
            // Clearing the flag keeps paint from drawing a caret in a field that has lost it.
            caretField.setFlag(4096, false);
            caretField.updateBounds();
            caretField = null;
        }
    }

    // the page is left: the caret stops
    public final void refresh() {
        if (caretField == this) {
            stopCaret();
        }
    }

    public final boolean focus() {
        if (!super.focus()) {
            return false;
        }
        // The caret starts only when the base class accepted the focus.
        this.startCaret();
        return true;
    }

    public final void blur() {
        if (caretField == this) {
            stopCaret();
        }
        super.blur();
    }

    public final String getName() {
        return this.nameBytes != null ? utf8String(this.nameBytes) : null;
    }

    public final String getValue() {
        return this.value.toString();
    }

    // the text the page gives the field; a form reset returns to it
    public final void setValue(String s) {
        // Both the reset text and the current text; null leaves the field empty.
        this.initialValue = s;
        this.value.setLength(0);
        if (s != null) {
            this.value.append(s);
        }
    }

    public final void setDefaultValue(String s) {
        // Only the reset text changes; what is shown stays as it is.
        this.initialValue = s;
    }

    // text of a <textarea>; it replaces the text unless append
    public final void appendChars(char[] data, int offset, int length, boolean append) {
        if (!append) {
            this.value.setLength(0);
        }
        this.value.append(data, offset, length);
    }

    // form reset
    public final void onInit() {
        this.value.setLength(0);
        if (this.initialValue != null) {
            this.value.append(this.initialValue);
        }
        this.updateBounds();
    }

    public final int getCount() {
        return this.index;
    }

    public final boolean appendText(StringBuffer sb) {
        return BaseComponent.appendKeyValue(this.index, StringUtil.encode(this.getValue()), sb);
    }

    public final void appendQuery(StringBuffer sb) {
        StringUtil.appendPair(sb, this.nameBytes, this.getValue());
    }

    // keeps the typed text with the page
    public final void onEvent(StringRef ref) {
        int length = this.value.length();
        // The text is copied into the shared pool at the offset allocate returns; onEventEnd reads
        // it back from ref.start and ref.length.
        int offset = ref.allocate(length, false);
        this.value.getChars(0, length, StringRef.charPool, offset);
    }

    // keeps the text the page gave, sent while nothing is typed
    public final void onEventAfter(StringRef ref) {
        // A field with no text from the page keeps an empty text.
        String text = this.initialValue != null ? this.initialValue : "";
        int offset = ref.allocate(text.length(), true);
        text.getChars(0, text.length(), StringRef.charPool, offset);
    }

    // takes back the text typed before the page was left
    public final void onEventEnd(StringRef ref) {
        // A negative start or length means nothing was kept, and the current text stays.
        if (ref.start >= 0 && ref.length >= 0) {
            this.value.setLength(0);
            this.value.append(StringRef.charPool, ref.start, ref.length);
        }
    }

    public final boolean handleKey(int key, int param) {
        if (isSelectKey(key)) {
            // The select key is consumed even when read-only, so the base class never sees it.
            if (!this.readOnly) {
                this.openEditor();
            }
            return true;
        }
        return super.handleKey(key, param);
    }

    private void openEditor() {
        stopCaret();
        String text = this.getValue();
        // With maxLength 1024, texts up to 904 characters get the form with values typed before.
        // Passwords and longer texts get a plain TextBox, so passwords are never listed.
        if (!this.password && text.length() <= maxLength - 120) {
            new TextEntryForm().show(loadEntries(this.getName()), TextField.ANY, maxLength, null, text, this,
                new Command[] {CommandSet.okCommand, CommandSet.cancelCommand}, null, this.title, null);
            return;
        }
        // The capacity is at least the text's length, because a TextBox cannot be created with
        // more text than its maximum size.
        TextBox box = new TextBox(this.title, text, Math.max(maxLength, text.length()),
            this.password ? TextField.PASSWORD : TextField.ANY);
        box.addCommand(CommandSet.okCommand);
        box.addCommand(CommandSet.cancelCommand);
        box.setCommandListener(this);
        BrowserCanvas.showDisplayable(box);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == CommandSet.okCommand) {
            // The text comes from the TextBox, or from the field the TextEntryForm set. Cancel, or
            // a missing field, leaves the value unchanged.
            String text = displayable instanceof TextBox ? ((TextBox) displayable).getString()
                : this.textField != null ? this.textField.getString() : null;
            if (text != null) {
                this.value.setLength(0);
                this.value.append(text);
                // Typed passwords are never saved as entries.
                if (!this.password) {
                    saveEntry(this.getName(), text);
                }
            }
        }
        this.textField = null;
        BrowserCanvas.restoreScreen();
        // once the canvas is back the caret returns and the box shows the text
        getTimer().schedule(new DeferredTask(this, this.hasFocus() ? this : null), 200L);
    }

    public final void onResize(int availableWidth, int availableHeight) {
        this.shownFont = BrowserCanvas.scaleFont(this.font);
        // Three pixels inside each edge: a 1-pixel border plus padding. Example: 20 columns of
        // 6-pixel 'x' give 126 pixels, capped at the canvas's right edge.
        this.width = Math.min(this.columns * this.shownFont.charWidth('x') + 6,
            BrowserCanvas.getInstance().getRightEdge());
        this.height = this.rows * this.shownFont.getHeight() + 6;
    }

    public final void paint(Graphics g) {
        int color = g.getColor();
        boolean focused = this.hasFocus();
        int right = this.width - 1;
        int bottom = this.height - 1;
        g.setColor(this.isFocusable() ? 16777215 : 15263976);
        g.fillRect(1, 1, right - 1, bottom - 1);
        g.setColor(focused ? 6338129 : 8158332);
        g.drawRect(0, 0, right, bottom);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int inner = this.width - 6;
        // clipRect only narrows the clip, so the caller's clip is saved above and restored at the
        // end.
        g.clipRect(3, 3, inner, this.height - 6);
        g.setFont(this.shownFont);
        g.setColor(0);
        Vector lines = this.wrap(this.shownText(), inner);
        int lineHeight = this.shownFont.getHeight();
        // a focused field shows its last lines, where the caret is
        int first = focused ? Math.max(0, lines.size() - this.rows) : 0;
        int x = 3;
        int y = 3;
        String line = "";
        for (int i = first; i < lines.size() && i < first + this.rows; i++, y += lineHeight) {
            line = (String) lines.elementAt(i);
            int lineWidth = this.shownFont.stringWidth(line);
            // the end of a long single line stays in view while typing
            x = focused && lineWidth > inner ? 3 + inner - lineWidth : 3;
            g.drawString(line, x, y, 20);
        }
        if (caretField == this && this.hasFlag(4096)) {
            // y has already moved past the last drawn line, hence y - lineHeight. The caret
            // follows that line's end but stays one pixel inside the box.
            int caretX = Math.min(x + this.shownFont.stringWidth(line), 3 + inner - 1);
            g.drawLine(caretX, y - lineHeight, caretX, y - 1);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(color);
    }

    // the text as shown: stars for a password
    private String shownText() {
        if (!this.password) {
            return this.getValue();
        }
        StringBuffer stars = new StringBuffer();
        // One star per character, so a password's length shows but its characters do not.
        for (int i = this.value.length(); i > 0; i--) {
            stars.append('*');
        }
        return stars.toString();
    }

    // breaks the text into lines at newlines, and (with more than one row) where it gets wider than width
    private Vector wrap(String text, int width) {
        // Always gives at least one line, possibly empty. A trailing newline adds an empty last
        // line. The i > start test keeps a character wider than the box on a line of its own
        // instead of producing empty lines.
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
            } else if (this.rows > 1 && (lineWidth += this.shownFont.charWidth(c)) > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = this.shownFont.charWidth(c);
            }
        }
        lines.addElement(text.substring(start));
        return lines;
    }

    private static String utf8String(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }
}
