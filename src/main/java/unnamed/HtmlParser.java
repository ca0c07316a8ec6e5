/*
 * Parses a UTF-8 markup stream one character at a time with a hand-written state machine and
 * reports what it finds to an HtmlRenderer. The renderer gets handleSignal before the first
 * character, onCharacters for each run of text, processTag when a start tag's attributes are
 * complete, endTag for each element closed, and onClose at the end. All parse state lives in a
 * fresh HtmlCharReader: column is the outer state, line the sub-state, lineBuffer the token being
 * read, settings.text the decoded characters, and openTags the stack of open element ids. A
 * renderer callback that throws closes the input and ends the loop, and abort() ends it from
 * outside.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

public final class HtmlParser implements Palette {
    /**
     * 终止分析标志。<br>
     */
    private static boolean aborted = false;

    /**
     * 压栈。<br>
     */
    private static int pushTag(HtmlCharReader charReader) {
        // Resolves the name gathered in lineBuffer to a tag id, makes it the current tag in mark
        // and pushes it on openTags. Returns 0 on success and 1 for an unknown name, in which case
        // nothing is marked or pushed. Returns 2 when openTop is already 511, so the stack holds
        // at most 512 entries; the caller turns 2 into an exception.
        int tagName;
        if ((tagName = readTagName(charReader)) == -1) {
            return 1;
        }
        charReader.markOffset = -1;
        charReader.mark = tagName;
        if (charReader.openTop > 510) {
            return 2;
        }
        charReader.openTags[++charReader.openTop] = tagName;
        return 0;
    }

    /**
     * 关闭标签。<br>
     */
    private static void closeCurrentTag(HtmlCharReader charReader) throws Exception {
        // Used for closing tags. The name in lineBuffer is looked up, and an unknown name (-1)
        // makes closeTag return without doing anything.
        int tagName = readTagName(charReader);
        closeTag(charReader, tagName);
    }

    /**
     * 关闭最上一层标签。<br>
     */
    private static void closeTag(HtmlCharReader charReader, int tagName) throws Exception {
        // Closes the nearest open element with this id, searching openTags from the top down.
        // Elements opened after it are closed first by recursion, so endTag calls arrive innermost
        // first.
        if (tagName == -1) {
            return;
        }
        // the elements left open inside it (a void element written without '/') close first
        int open = charReader.openTop;
        while (open >= 0 && charReader.openTags[open] != tagName) {
            open--;
        }
        // With stack [A, B, C] and a close of A, open is 0. C and then B are closed, each
        // recursive call popping its own entry, before A's endTag runs.
        while (open >= 0 && charReader.openTop > open) {
            closeTag(charReader, charReader.openTags[charReader.openTop]);
        }
        // endTag only fires for an element that was found on the stack. Clearing textLength
        // afterwards makes the next text run start from an empty buffer.
        if (charReader.tag != null && open >= 0) {
            try {
                charReader.tag.endTag(charReader.context, tagName);
                charReader.settings.textLength = 0;
            } catch (Exception ex) {
                closeInput(charReader);
            }
        }
        // Clearing mark means a later '/' in BOX_CLOSER calls closeTag with -1, which returns at
        // once instead of closing an element again.
        charReader.markOffset = -1;
        charReader.mark = -1;
        // a closing tag of no open element is skipped, as one of an unknown tag
        if (open < 0) {
            return;
        }
        // After the loop above, openTop equals open, so the entry popped here is the one the
        // search found.
        if (charReader.openTop < 0) {
            throw new Exception("under");
        }
        if (charReader.openTags[charReader.openTop--] != tagName) {
            throw new Exception("closing none-existing tag: " + tagName);
        }
    }

    /**
     * 终止文档分析，立即返回。<br>
     */
    public final static void abort() {
        // Only sets the shared flag. The running parse sees it before its next character, stops,
        // and still calls onClose in its finally block.
        aborted = true;
    }

    /**
     * 分析/解释文档。<br>
     */
    public final synchronized static void parse(InputStream inputStream, int length, HtmlRenderer tag, ParseContext context) {
        // The method is synchronized on the class, so only one parse runs at a time over the
        // shared aborted flag. The stream must be a ProgressInputStream; any other stream fails
        // the cast, and that exception is rethrown like every other failure.
        HtmlCharReader charReader = new HtmlCharReader();
        try {
            ((ProgressInputStream) inputStream).setLimit(length);
            // Bytes are decoded as UTF-8, and the loop below runs until readChar returns -1.
            charReader.reader = new InputStreamReader(inputStream, "UTF-8");
            charReader.offset = 0;

            // reconsume makes the next pass handle the same character again under the state just
            // entered, instead of reading a new one. append decides whether the character is
            // copied into settings.text at the end of the step. Both are reset after every step.
            boolean reconsume,
                    append = true;
            int i;

            try {
                aborted = false;
                reconsume = false;
                charReader.context = context;
                // handleSignal gets the context before any character is read. If it throws, the
                // input is closed and stopped is set.
                if (tag != null) {
                    try {
                        charReader.tag = tag;
                        charReader.tag.handleSignal(context);
                    } catch (Exception ex) {
                        closeInput(charReader);
                    }
                }
                // value accumulates the code of a numeric character reference and radix holds its
                // base, 10 or 16. Both keep their values across loop steps while an entity is
                // being read.
                int value = 0, radix = -1;
                i = charReader.readChar();

                while (i != -1) {

                    // closeInput (after a renderer error) and abort() both end the loop here,
                    // before another character is handled.
                    if (charReader.stopped || aborted) {
                        break;
                    }

                    switch (charReader.column) {

                        case BOX_TEXT: // text between tags
                            switch (charReader.line) {

                                case S0:
                                    // Leading characters up to 0x20 are not kept as text; they set
                                    // spaceBefore, which goes to onCharacters with the next run.
                                    // The first visible character resets the buffer, dropping the
                                    // spaces appended so far, and moves to S1.
                                    if (i > 0x20) {
                                        if (i == '<') {
                                            charReader.column = BOX_NAME;
                                            charReader.line = 0;
                                            charReader.length = 0;
                                            charReader.closingTag = false;
                                        } else if (i == '&') {
                                            // The '&' is held in lineBuffer rather than the text
                                            // buffer (append is false) until the entity is decoded
                                            // or given up.
                                            enterEntity(charReader);
                                            charReader.length = 0;
                                            append = false;
                                            charReader.lineBuffer[charReader.length++] = (char) i;
                                        } else {
                                            // 0x95 is shown as middle dot
                                            if (i == 149) {
                                                i = 183;
                                            }
                                            charReader.line = S1;
                                            charReader.settings.textLength = 0;
                                        }
                                    } else {
                                        charReader.spaceBefore = true;
                                    }
                                    break;

                                case S1:
                                    // A '<' ends the run. The gathered text goes to onCharacters
                                    // with spaceBefore, the buffer is emptied and the tag name
                                    // state begins. spaceBefore is only cleared when a renderer
                                    // exists.
                                    if (i == '<') {
                                        if (charReader.tag != null) {
                                            try {
                                                charReader.tag.onCharacters(charReader.context.id,
                                                        charReader.settings.text, 0, charReader.settings.textLength, charReader.spaceBefore);
                                            } catch (Exception ex) {
                                                closeInput(charReader);
                                            }
                                            charReader.spaceBefore = false;
                                        }
                                        charReader.settings.textLength = 0;
                                        charReader.markOffset = -1;
                                        charReader.mark = -1;
                                        charReader.column = BOX_NAME;
                                        charReader.line = 0;
                                        charReader.length = 0;
                                        charReader.closingTag = false;
                                    } else if (i == '&') {
                                        enterEntity(charReader);
                                        charReader.length = 0;
                                        append = false;
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                    } else if (charReader.settings.textLength >= 2047) {
                                        // flush full text buffer
                                        try {
                                            // The character that triggers the flush is not lost:
                                            // once textLength is cleared, it is appended at the
                                            // end of the step as the first character of the next
                                            // run. With 2047 characters buffered, the 2048th sends
                                            // those 2047 and starts a new buffer holding itself.
                                            if (charReader.tag != null) {
                                                charReader.tag.onCharacters(charReader.context.id,
                                                        charReader.settings.text, 0, charReader.settings.textLength, charReader.spaceBefore);
                                            }
                                        } catch (Exception ex) {
                                            closeInput(charReader);
                                        }
                                        charReader.spaceBefore = false;
                                        charReader.settings.textLength = 0;
                                    } else if (i == 149) {
                                        // As in S0, the substitution happens before the append at
                                        // the end of the step, so 183 is what gets stored.
                                        i = 183;
                                    }
                                    break;
                            }
                            break;

                        case BOX_NAME: // tag name
                            switch (charReader.line) {

                                case S0:
                                    // Whitespace before the name is skipped, and a '/' marks the
                                    // tag as a closing one whose name follows.
                                    if (i > 0x20) {
                                        if (i == '/') {
                                            charReader.closingTag = true;
                                        } else {
                                            charReader.lineBuffer[charReader.length++] = (char) i;
                                            charReader.line = S1;
                                        }
                                    }
                                    break;

                                case S1:
                                    // The name ends at a character up to 0x20, at '>' or '/', or
                                    // once 0xff (255) characters have been gathered.
                                    if (i >= 0x21 && i != '>' && i != '/' && charReader.length != 0xff) {
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                    } else {
                                        // A closing tag's tail up to '>' is skipped in BOX_CLOSER.
                                        // A start tag goes on to its attributes if its name is
                                        // known, or to BOX_CLOSER sub-state 2 if not, where a '/'
                                        // closes nothing.
                                        if (charReader.closingTag) {
                                            closeCurrentTag(charReader);
                                            charReader.column = BOX_CLOSER;
                                            charReader.line = 0;
                                        } else {
                                            switch (pushTag(charReader)) {

                                                case 0: // OK
                                                    charReader.column = BOX_ATTR_NAME;
                                                    charReader.line = 0;
                                                    charReader.length = 0;
                                                    charReader.settings.reset();
                                                    break;

                                                case 1: // invalid tag name
                                                    charReader.column = BOX_CLOSER;
                                                    charReader.line = 2;
                                                    break;

                                                case 2: // overflow
                                                    // A full open-tag stack is fatal. The exception
                                                    // leaves the loop, onClose still runs in finally,
                                                    // and parse rethrows the checked exception
                                                    // unchecked.
                                                    throw new Exception("NewTag");
                                            }
                                        }

                                        // '>' or '/' is reconsumed so that the next state sees the
                                        // end of the tag itself. Whitespace that ended the name is
                                        // consumed here.
                                        if (i == '>' || i == '/') {
                                            reconsume = true;
                                        }
                                    }
                                    break;
                            }
                            break;

                        case BOX_CLOSER: // skip to end of tag
                            // Sub-state 0 follows a known start tag or a closing tag. There a '/'
                            // means the tag closes itself, so the element in mark is closed at
                            // once, and sub-state 1 keeps a second '/' from acting. Sub-state 2
                            // follows an unknown tag name, where a '/' closes nothing.
                            if (i == '/') {
                                if (charReader.line == 0) {
                                    closeTag(charReader, charReader.mark);
                                    charReader.line = 1;
                                } else if (charReader.line == 2) {
                                    charReader.line = 1;
                                }
                            }
                            // Everything before '>' is skipped, and nothing in this state is
                            // appended to the text buffer.
                            if (i == '>') {
                                charReader.column = BOX_TEXT;
                                charReader.line = 0;
                            }
                            append = false;
                            break;

                        case BOX_ATTR_NAME: // attributes
                            switch (charReader.line) {

                                case S0:
                                    // Whitespace before an attribute name is skipped. '>' or '/'
                                    // ends the attribute list: processTag receives the tag id from
                                    // mark and the gathered attributes, which are then reset. The
                                    // ending character is reconsumed by BOX_CLOSER, which handles
                                    // a self-closing '/' and the final '>'.
                                    if (i > 0x20) {
                                        if (i != '>' && i != '/') {
                                            charReader.lineBuffer[charReader.length++] = (char) i;
                                            charReader.line = S1;
                                        } else {
                                            if (charReader.tag != null) {
                                                try {
                                                    charReader.tag.processTag(charReader.context, charReader.mark, charReader.settings);
                                                } catch (Exception ex) {
                                                    closeInput(charReader);
                                                }
                                                charReader.settings.reset();
                                                charReader.length = 0;
                                            }
                                            charReader.column = BOX_CLOSER;
                                            charReader.line = 0;
                                            reconsume = true;
                                        }
                                    }
                                    break;

                                case S1:
                                    // An attribute name ends at whitespace, '>', '/', '=' or 255
                                    // characters. The ending character is reconsumed in
                                    // BOX_ATTR_VALUE.
                                    if (i >= 0x21 && i != '>' && i != '/' && i != '=' && charReader.length != 0xff) {
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                    } else {
                                        // A space is written just past the name before the lookup,
                                        // in the same way as readTagName.
                                        charReader.lineBuffer[charReader.length] = ' ';
                                        int attr = Encodings.lookupAttribute(charReader.lineBuffer,
                                                0, charReader.length);
                                        // A known attribute (id above 0) is stored only while all
                                        // three per-attribute arrays have room. markOffset then
                                        // holds its id, otherwise -1, and the value states use
                                        // markOffset > 0 to decide whether to record a start and
                                        // length. Unknown or excess attributes are still read,
                                        // just not stored.
                                        if (attr > 0 && charReader.settings.count < charReader.settings.names.length
                                                && charReader.settings.count < charReader.settings.valueStarts.length
                                                && charReader.settings.count < charReader.settings.valueLengths.length) {
                                            charReader.settings.names[charReader.settings.count] = attr;
                                            charReader.settings.count++;
                                            charReader.markOffset = attr;
                                        } else {
                                            charReader.markOffset = -1;
                                        }
                                        charReader.column = BOX_ATTR_VALUE;
                                        charReader.line = 0;
                                        reconsume = true;
                                    }
                                    break;
                            }
                            break;

                        case BOX_ATTR_VALUE: // value
                            switch (charReader.line) {
                                case 0: // waiting for '='
                                    if (i > 0x20) {
                                        if (i == '=') {
                                            charReader.line = 1;
                                        } else {
                                            // Without '=' the attribute has no value, and the
                                            // character is reconsumed as the start of the next
                                            // name or the end of the tag.
                                            reconsume = true;
                                            charReader.column = BOX_ATTR_NAME;
                                            charReader.line = 0;
                                        }
                                    }
                                    break;

                                case 1: // waiting for opening quote
                                    // Only a double-quoted value is captured. Any other visible
                                    // character except '>' is passed over while waiting for the
                                    // quote.
                                    if (i > 0x20) {
                                        if (i == 0x22) {
                                            // A3, double quoted
                                            charReader.line = A3;
                                            // fix start pos.
                                            if (charReader.markOffset > 0) {
                                                // The opening quote itself is appended at index
                                                // textLength at the end of this step, so the value
                                                // starts one past it. With 5 characters already
                                                // buffered, the quote lands at 5 and the start is 6.
                                                charReader.settings.valueStarts[charReader.settings.count - 1] = (short) (1 + charReader.settings.textLength);
                                            }
                                        } else if (i == '>') {
                                            reconsume = true;
                                            charReader.column = BOX_ATTR_NAME;
                                            charReader.line = 0;
                                        }
                                    }
                                    break;

                                case A3:
                                    if (charReader.settings.textLength == 1 && charReader.settings.text[0] == 0x22) {
                                        // drop the opening quote
                                        charReader.settings.textLength = 0;
                                    }
                                    // The closing quote ends the value. finishAttribute turns the
                                    // current text length into the value length and returns to the
                                    // attribute name state.
                                    if (i == 0x22) {
                                        finishAttribute(charReader);
                                        charReader.length = 0;
                                    } else if (i == '&' && Encodings.allowsEntities(charReader.markOffset)) {
                                        // Entities are decoded inside a value only when
                                        // Encodings.allowsEntities accepts the current attribute
                                        // id; otherwise '&' stays a plain character.
                                        enterEntity(charReader);
                                        charReader.length = 0;
                                        append = false;
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                    }
                                    break;
                            }
                            break;

                        case BOX_ENTITY: // decode entity
                            switch (charReader.line) {

                                case S0:
                                    // The character after '&' decides what happens. Whitespace,
                                    // '<', or a '"' that ends an attribute value leave '&' as a
                                    // literal character and reconsume the current one. '#' starts
                                    // a numeric reference, and anything else starts a named one.
                                    if (i <= 0x20) {
                                        append = false;
                                        reconsume = true;
                                        appendChar(charReader, charReader.lineBuffer[0]);
                                        exitEntity(charReader);
                                    } else if (i == '#') {
                                        append = false;
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                        charReader.line = S3;
                                    } else if (i == '<') {
                                        appendChars(charReader, charReader.lineBuffer,
                                                charReader.length);
                                        charReader.length = 0;
                                        append = false;
                                        reconsume = true;
                                        exitEntity(charReader);
                                    } else if (i == '"' && charReader.returnState == BOX_ATTR_VALUE) {
                                        // &#x....92&?..." is wrong
                                        append = false;
                                        reconsume = true;
                                        appendChar(charReader, charReader.lineBuffer[0]);
                                        exitEntity(charReader);
                                    } else {
                                        append = false;
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                        charReader.line = S1;
                                    }
                                    break;

                                case S1:
                                    // A named reference ends at a character that is not a name
                                    // character, ';' or '"', at 256 buffered characters, or at
                                    // '<'. Because && binds before ||, the length limit and '<'
                                    // end it regardless of the other tests. The ending character
                                    // is reconsumed in the state the entity returns to.
                                    if (!StringUtil.isNameChar((char) i) && i != ';' && i != '"' || charReader.length >= 256 || i == '<') {
                                        // maybe last is not ";", but next char is "<" now....
                                        char c = decodeEntity(charReader, charReader.lineBuffer,
                                                0, charReader.length);

                                        // decodeEntity reports an unknown name as '?'. In that
                                        // case the raw characters, starting with '&', are copied
                                        // into the text instead, so "&foo " keeps "&foo" and the
                                        // space is then handled as usual.
                                        if (c == '?') {
                                            if (charReader.returnState == BOX_ATTR_VALUE) {
                                            }
                                            // return to string
                                            appendChars(charReader, charReader.lineBuffer,
                                                    charReader.length);
                                        } else {
                                            appendChar(charReader, c);
                                        }
                                        append = false;
                                        // do not skip this char
                                        reconsume = true;
                                        exitEntity(charReader);
                                    } else if (i == ';' || (i == '"' && charReader.returnState == BOX_ATTR_VALUE)) {
                                        // get entity
                                        char c = decodeEntity(charReader, charReader.lineBuffer,
                                                0, charReader.length);
                                        append = false;
                                        // A ';' is kept in lineBuffer, so an unknown name is
                                        // copied back together with its ';', as in "&foo;". A '"'
                                        // is not kept but reconsumed, so the attribute value still
                                        // ends at it.
                                        if (i == '"') {
                                            reconsume = true;
                                        } else {
                                            charReader.lineBuffer[charReader.length++] = (char) i;
                                        }
                                        if (c == '?') {
                                            // return to string
                                            appendChars(charReader, charReader.lineBuffer,
                                                    charReader.length);
                                        } else {
                                            appendChar(charReader, c);
                                        }
                                        exitEntity(charReader);
                                    } else {
                                        append = false;
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                    }
                                    break;

                                case S3:
                                    // After "&#", 'x' or 'X' selects hexadecimal, and a decimal
                                    // digit starts a decimal value at once. Anything else gives
                                    // up: "&#" is copied back as text and the character is
                                    // reconsumed.
                                    value = 0;
                                    if (i == 'x' || i == 'X') {
                                        radix = 16;
                                        charReader.line = A0;
                                        append = false;
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                    } else if (isDigitInRadix(i, 10)) {
                                        // decimal number
                                        radix = 10;
                                        value = Character.digit((char) i, radix);
                                        charReader.line = S2;
                                        append = false;

                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                    } else {
                                        appendChars(charReader, charReader.lineBuffer,
                                                charReader.length);
                                        append = false;
                                        reconsume = true;
                                        exitEntity(charReader);
                                    }
                                    break;

                                // first hex digit after "#x"
                                case A0:
                                    // At least one hex digit must follow "#x" to continue.
                                    // Otherwise the reference ends here; a ';' is consumed and any
                                    // other character is reconsumed.
                                    if (i != ';' && i > ' ' && isDigitInRadix(i, radix)) {
                                        charReader.line = S2;
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                        value = value * radix + Character.digit((char) i, radix);
                                        append = false;
                                    } else {
                                        append = false;
                                        if (i != ';') {
                                            reconsume = true;
                                        }
                                        exitEntity(charReader);
                                        // Code 0x95 is stored as the middle dot here, as for raw
                                        // text, and codes of 65535 and above become '?'.
                                        if (value == 0x95) {
                                            value = '\u00b7';
                                        }
                                        appendChar(charReader, value < 65535 ? (char) value : '?');
                                    }
                                    break;

                                case S2:
                                    // A ';' completes the reference while fewer than 256
                                    // characters are buffered.
                                    if (i == ';' && charReader.length < 256) {
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                        append = false;
                                        exitEntity(charReader);
                                        if (value == 0x95) {
                                            value = '\u00b7';
                                        }
                                        appendChar(charReader, value < 65535 ? (char) value : '?');
                                    } else if (i > ' ' && isDigitInRadix(i, radix) && charReader.length < 256) {
                                        append = false;
                                        charReader.lineBuffer[charReader.length++] = (char) i;
                                        // Each digit updates the value as value * radix + digit.
                                        // "&#x41;" gives 4, then 4*16+1 = 65, and "&#65;" gives 6,
                                        // then 65; both append 'A' when the ';' arrives.
                                        value = value * radix + Character.digit((char) i, radix);
                                    } else { // numeric reference ended without ';'
                                        // A reference without ';' ends at the first non-digit,
                                        // which is reconsumed. Once 256 characters are buffered,
                                        // the character is instead consumed and, with append still
                                        // true, added to the text after the decoded one.
                                        if (charReader.length < 256) {
                                            append = false;
                                            reconsume = true;
                                        }
                                        exitEntity(charReader);
                                        if (value == 0x95) {
                                            value = '\u00b7';
                                        }
                                        appendChar(charReader, value < 65535 ? (char) value : '?');
                                    }
                                    break;
                            }
                            break;
                    }

                    // Characters reach settings.text here unless the state cleared append or asked
                    // to reconsume. Nothing is appended once 0x800 (2048) characters are buffered.
                    if (!reconsume && (append && charReader.settings.textLength < 0x800)) {
                        charReader.settings.text[charReader.settings.textLength++] = (char) i;
                    }

                    append = true;
                    // A reconsumed character is handled again on the next pass, under the new
                    // state, without reading input.
                    if (!reconsume) {
                        i = charReader.readChar();
                    } else {
                        reconsume = false;
                    }
                }
            } finally {

                if (charReader.tag != null) {

                    // Text still buffered at end of input is reported only in the text state, only
                    // when the parse was neither stopped nor aborted, and only when it holds a
                    // character other than ' '. onClose then runs whenever a renderer is set, also
                    // after an exception.
                    if (!(charReader.stopped) && !aborted && charReader.column == BOX_TEXT && charReader.settings.textLength != 0) {
                        try {
                            boolean isspace = true;
                            for (int j = 0; j < charReader.settings.textLength; j++) {
                                if (charReader.settings.text[j] != ' ') {
                                    isspace = false;
                                    break;
                                }
                            }
                            if (!isspace) {
                                charReader.tag.onCharacters(charReader.context.id,
                                        charReader.settings.text, 0, charReader.settings.textLength, charReader.spaceBefore);
                            }
                        } catch (Exception ex) {
                            closeInput(charReader);
                        }
                    }
                    charReader.tag.onClose(charReader.context);
                }
            }
        } catch (Throwable ex) {
            // Every failure, checked or not, leaves parse as it is through rethrow, so checked
            // exceptions pass without a throws clause.
            throw rethrow(ex);
        }
    }

    /**
     * Finish an attribute context.
     */
    private static void finishAttribute(HtmlCharReader charReader) {
        // Only a stored attribute (markOffset > 0) gets a length: the text length at the closing
        // quote minus the start recorded at the opening one. With start 6 and length 8 at the
        // closing quote, the value spans 2 characters.
        if (charReader.markOffset > 0) {
            int idx = charReader.settings.count - 1;
            charReader.settings.valueLengths[idx] = (short) (charReader.settings.textLength - charReader.settings.valueStarts[idx]);
        }
        charReader.column = BOX_ATTR_NAME;
        charReader.line = 0;
    }

    /**
     * read id of tag.
     */
    private static int readTagName(HtmlCharReader charReader) {
        // A space is written at lineBuffer[length], just past the name, before the lookup. A
        // result of -1 means an unknown name, which pushTag and closeTag both skip.
        charReader.lineBuffer[charReader.length] = ' ';
        int tagName = Encodings.lookupTag(charReader.lineBuffer, 0, charReader.length);
        return tagName;
    }

    private static void appendChar(HtmlCharReader charReader, char c) {
        // Characters beyond the capacity of settings.text are dropped without error.
        if (charReader.settings.textLength >= 0 && charReader.settings.textLength < charReader.settings.text.length) {
            charReader.settings.text[charReader.settings.textLength++] = c;
        }
    }

    private static final void appendChars(HtmlCharReader charReader, char[] log, int len) {
        try {
            // Copies the first len raw characters of an entity back into the text; it is used when
            // a reference cannot be decoded.
            for (int j = 0; j < len; j++) {
                appendChar(charReader, log[j]);
            }
        } catch (Exception e) {
        }
    }

    private static boolean isDigitInRadix(int i, int radix) {
        // Only radix 10 and 16 are recognised, and letters are lower-cased first, so 'A' to 'F'
        // count as hex digits. Any other radix gives false.
        char c = (char) i;
        c = Character.toLowerCase(c);
        if ((radix == 10 || radix == 16) && (c >= '0' && c <= '9')) {
            return true;
        }
        if ((radix == 16) && (c >= 'a' && c <= 'f')) {
            return true;
        }
        return false;
    }

    /**
     * 解析实体名对应的字符，无效时返回 '?'.
     */
    private static char decodeEntity(HtmlCharReader charReader, char[] log, int start, int len) {
        // Strips the leading '&', a trailing ';', and, inside an attribute value, a trailing '"'
        // before the lookup, so "&amp;" is looked up as "amp". Empty or null input gives '?', and
        // the lookup result is cast to char.
        if (len <= 0 || log == null) {
            return '?';
        } else {
            // remove & and ;
            if (log[0] == '&') {
                start++;
                len--;
            }
            if (log[start + len - 1] == ';') {
                len--;
            }
            if (charReader.returnState == BOX_ATTR_VALUE && log[start + len - 1] == '"') {
                // &#x....92&?..." is wrong
                len--;
            }
        }
        int rv = Encodings.lookupEntity(log, start, len);
        return (char) rv;
    }

    /**
     * 进入实体分析.
     */
    private static void enterEntity(HtmlCharReader charReader) {
        // returnState records where to go back to. exitEntity restores text sub-state S1 or
        // attribute sub-state A3, the only two states that call enterEntity.
        charReader.returnState = charReader.column;
        charReader.column = BOX_ENTITY;
        charReader.line = 0; // state 0
    }

    private static void exitEntity(HtmlCharReader charReader) {
        // Text resumes in S1 rather than S0, so the decoded character continues the current text
        // run.
        if (charReader.returnState == BOX_TEXT) {
            charReader.column = BOX_TEXT;
            charReader.line = S1;
        } else if (charReader.returnState == BOX_ATTR_VALUE) {
            charReader.column = BOX_ATTR_VALUE;
            charReader.line = A3;
        }

        charReader.returnState = -1;
    }

    private static void closeInput(HtmlCharReader charReader) {
        // Errors while closing are ignored, and stopped is set in finally so the parse loop ends
        // even if close fails.
        try {
            charReader.reader.close();
        } catch (Exception ex) {
        } finally {
            charReader.stopped = true; // exit parsing
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the Throwable is thrown unchanged. The RuntimeException
        // return type only lets callers write throw rethrow(ex) as a statement that ends the
        // method.
        throw (T) thrown;
    }

    /**
     * Outer states, stored in column.
     */
    private static final int BOX_TEXT = 0;
    private static final int BOX_NAME = 1;
    private static final int BOX_CLOSER = 2;
    private static final int BOX_ATTR_NAME = 4;
    private static final int BOX_ATTR_VALUE = 5;
    private static final int BOX_ENTITY = 6; // entity
    /**
     * Sub-states, stored in line. Numbers repeat between outer states (S3 and A3 are both 3), and
     * each is read only inside the switch of its own column.
     */
    private static final int S0 = 0; // first character
    private static final int S1 = 1; // state 1
    private static final int S2 = 4; // digits of numeric reference
    private static final int S3 = 3; // state 3, led by '#'
    private static final int A0 = 5; // led by "#x"
    private static final int A3 = 3; // double quoted


}
