/*
 * Supplies HTML text one character at a time from an InputStreamReader through a 256-char buffer,
 * counts the characters it delivers, and ends input at a fixed cap. Each character is then
 * normalized: code 160 becomes a space, and some other code points are replaced by ASCII or
 * middle-dot substitutes depending on the static device values in BrowserCanvas. The constructor
 * leaves reader null, so it must be assigned before readChar is first called; the other public
 * fields are only initialized here.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A charreader for HTML docs
 *
 */
public final class HtmlCharReader {
    public int mark;
    public int markOffset;
    private char[] readBuffer;
    private int readPos;
    private int readLimit;
    public InputStreamReader reader;
    public boolean spaceBefore;
    public Encodings encoding;
    public int offset;
    public HtmlRenderer tag;
    public RecordReader settings;
    public int[] openTags;
    public int openTop;
    public boolean stopped;
    public boolean closingTag;
    public int column;
    public int line;
    public char[] lineBuffer;
    public int length;
    public int returnState;
    public ParseContext context;

    public HtmlCharReader() {
        this.mark = -1;
        this.markOffset = -1;
        this.readBuffer = new char[256];
        // Starting readPos at the buffer length with readLimit 0 makes the first readChar call
        // refill the buffer.
        this.readPos = 256;
        this.readLimit = 0;
        this.reader = null;
        this.spaceBefore = false;
        this.encoding = Encodings.getDefault();
        this.tag = null;
        this.settings = RecordReader.create();
        this.openTags = new int[512];
        this.openTop = -1;
        this.stopped = false;
        this.closingTag = false;
        this.column = 0;
        this.line = 0;
        this.offset = 0;
        this.lineBuffer = new char[256];
        this.length = 0;
        this.returnState = -1;
    }

    public final int readChar() throws IOException {
        if (this.readPos >= this.readLimit) {
            // Both indices are zeroed before reading, so after end of stream (-1) the next call
            // asks the reader again instead of returning old buffer contents.
            this.readPos = (this.readLimit = 0);
            int read;
            if ((read = this.reader.read(this.readBuffer, 0, this.readBuffer.length)) == -1) {
                return read;
            }
            // The clamp keeps readLimit within the buffer, so the index below stays in range.
            if (read > this.readBuffer.length) {
                read = this.readBuffer.length;
            }
            this.readLimit = read;
        }
        char ch = this.readBuffer[this.readPos++];
        // offset counts every delivered character across refills; once it passes 262144, -1 is
        // returned as if at end. The 262145th character is consumed but not returned, and each
        // later call also returns -1 because offset keeps rising.
        this.offset++;
        if (this.offset > 262144) {
            return -1;
        }
        if (ch == 160) {
            ch = ' ';
        }
        // Which substitution blocks apply depends on the BrowserCanvas deviceMaker and deviceModel
        // values at call time; each block tests the character as left by the blocks before it.
        if ((BrowserCanvas.deviceMaker == 1) || (BrowserCanvas.deviceMaker == 3)) {
            if ((((ch >= 8208) && (ch <= 8213)) || (ch == 8259) || (ch == 8231))
                || (ch == 173)) {
                ch = '-';
            } else if ((ch == 8221) || (ch == 8220) || (ch == 8222)) {
                ch = '"';
            }
        }
        // Code 194 becomes a space for maker 4, or for any maker other than 1, 2 or 3 when the
        // other BrowserCanvas flag tested here is false.
        if ((BrowserCanvas.deviceMaker == 4)
            || ((BrowserCanvas.deviceMaker != 2) && (BrowserCanvas.deviceMaker != 3)
                && (!BrowserCanvas.motorolaLnf) && (BrowserCanvas.deviceMaker != 1)))
            if (ch == 194) {
                ch = ' ';
            }
        if ((BrowserCanvas.deviceMaker == 3) || (BrowserCanvas.deviceMaker == 1))
            if ((ch == 155) || (ch == 8250)) {
                ch = '>';
            }
        if ((BrowserCanvas.deviceMaker == 5)
            || ((BrowserCanvas.deviceMaker == 3) && (BrowserCanvas.deviceModel == 3)))
            if (ch == 8226) {
                ch = '\u00b7';
            }
        return ch;
    }
}
