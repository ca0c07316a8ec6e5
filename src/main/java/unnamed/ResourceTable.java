/*
 * Indexes the form elements of a page held in document.pageReader and keeps each element's current
 * user state. handleEvent records the stream offset of each element in order and seeds defaults;
 * the index then serves as the element id everywhere. Each element is a type byte, a 2-byte total
 * length, then fields of id byte, 2-byte length and data, which the find methods scan. Stored
 * strings in values override the stream defaults. dispatch and commandAction change that state in
 * response to keys and commands, and serialize turns it into an encoded key=value& string.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class ResourceTable
    implements CommandListener
{

    /**
     * Stream offset of each element, in registration order.
     */
    private int offsets[];
    /**
     * Number of registered elements; getType treats indices at or above it as invalid.
     */
    private int count;
    public ActiveScreen document;
    /**
     * Maps element index to its state string; boolean states are stored as "true" or "false".
     */
    private Hashtable values;
    /**
     * The text form opened by dispatch, read by commandAction and cleared after use.
     */
    private TextEntryForm dialog;

    /**
     * Estimates memory use: 12 bytes, plus 4 per offset slot, plus 8 per stored value. For
     * example, 10 slots and 3 values give 12 + 40 + 24 = 76.
     */
    public final int byteSize()
    {
        int size = 12;
        if(offsets != null)
            size += offsets.length << 2;
        if(values != null)
            size += values.size() << 3;
        return size;
    }

    /**
     * size caps the number of elements that handleEvent can record.
     */
    public ResourceTable(int size, ActiveScreen screen)
    {
        dialog = null;
        offsets = new int[size];
        document = screen;
        values = new Hashtable();
    }

    public final void closeDialog()
    {
        dialog = null;
    }

    /**
     * id is the element type and i its stream offset. The return value is the encoded length from
     * UrlParams, which the caller can use to advance. Text elements (153) are seeded from field
     * 18, types 154 and 155 from field 19 equal to 1, and type 157 with "0". count grows on every
     * call, whatever the type.
     */
    public final int handleEvent(int id, int i)
    {
        int j = UrlParams.encodedLength(id, i, document.pageReader);
        document.pageReader.ensure(i, j);
        offsets[count] = i;
        switch(id)
        {
        case 153:
            String s;
            if((s = findString(count, 18)) != null)
                putString(count, s);
            break;

        case 155:
        case 154:
            byte byte0 = findByte(count, 19);
            putBoolean(count, byte0 == 1);
            break;

        case 156:
        default:
            break;

        case 157:
            putString(count, "0");
            break;
        }
        count++;
        return j;
    }

    public final void putString(int type, String value)
    {
        values.put(new Integer(type), ((Object) (value)));
    }

    private void putBoolean(int id, boolean val)
    {
        if(val)
            values.put(new Integer(id), "true");
        else
            values.put(new Integer(id), "false");
    }

    /**
     * Scans fields from offset i across j bytes, stepping 3 plus the field length each time, and
     * returns the offset of the first header with id k, or -1. For example, a field with id 18 and
     * length 4 at i is followed by the next field at i + 7.
     */
    private static int findField(int i, int j, int k, StreamBuffer reader)
    {
        for(int l = 0; l < j;)
        {
            int i1;
            if((i1 = reader.readByte(i)) == k)
                return i;
            l += (short)reader.readShort(i + 1) + 3;
            i += (short)reader.readShort(i + 1) + 3;
        }

        return -1;
    }

    /**
     * A stored value wins; otherwise the UTF text of field 18 is read from the stream, or null is
     * returned when the field is absent.
     */
    public final String getValue(int i, int j)
    {
        if(values.get(new Integer(i)) != null)
            return (String)values.get(new Integer(i));
        int k;
        if((k = findField(offsets[i] + 3, UrlParams.encodedLength(getType(i), offsets[i], document.pageReader), 18, document.pageReader)) > 0)
            return document.pageReader.readUtf(k + 3, document.pageReader.readShort(k + 1));
        else
            return null;
    }

    public final short getShort(int i, int j)
    {
        if(j == 19 && values.get(new Integer(i)) != null)
        {
            String s;
            // The comparison is by reference and matches the "true" literal that putBoolean
            // stores.
            if((s = (String)values.get(new Integer(i))) == "true") return 1;
            else return 0;
        }
        int k;
        // Without a stored state, this returns the single data byte of field j, or -1 when the
        // field is absent.
        if((k = findField(offsets[i] + 3, UrlParams.encodedLength(getType(i), offsets[i], document.pageReader), j, document.pageReader)) > 0)
            return (short)document.pageReader.readByte(k + 3);
        else
            return -1;
    }

    /**
     * Reads the type as an unsigned byte; an out-of-range index gives -1, which matches no case in
     * the switches.
     */
    public final int getType(int i)
    {
        if(i >= 0 && i < count)
            return document.pageReader.readByte(offsets[i]) & 255;
        else
            return -1;
    }

    /**
     * Maps field names to field ids; unknown names give -1.
     */
    public static int idForName(String s)
    {
        if(s.equals("ON_CHANGE"))
            return 4;
        if(s.equals("ON_CLICK"))
            return 5;
        if(s.equals("MULTIPLE_SELECTION"))
            return 12;
        if(s.equals("SELECTED"))
            return 19;
        if(s.equals("NAME"))
            return 20;
        if(s.equals("NUM_OPTIONS"))
            return 21;
        else
            return -1;
    }

    /**
     * Handles a key or element event for element index by its type and returns true when it is
     * consumed. Any exception makes it return false.
     */
    public final boolean dispatch(int index, int elemId, int state)
    {
        try
        {
            switch(getType(index))
            {
            case 153:
                if(Button.isSelectKey(elemId))
                {
                    String s2 = findString(index, 20);
                    // Field 17 is the maximum length, field 10 equal to 1 marks a password, and
                    // field 20 names the stored history entries.
                    int l = findShort(index, 17);
                    String s5 = Strings.get(54);
                    String s6 = getValue(index, 18);
                    boolean password = findByte(index, 10) == 1;
                    if(l <= 0)
                        l = Button.maxLength;
                    // A non-password field uses the TextEntryForm when l fits Button.maxLength, or
                    // when the current value, clamped to l, is at most 120 below that limit.
                    // Otherwise it falls through to a native TextBox.
                    if(!password && (l <= Button.maxLength || s6 == null || Math.min(s6.length(), l) <= Button.maxLength - 120))
                    {
                        dialog = new TextEntryForm();
                        String[] entries = Button.loadEntries(s2);
                        dialog.show(entries, 0, l, null, "", this, new Command[] {
                            CommandSet.okCommand, CommandSet.cancelCommand
                        }, null, s5, null);
                        return true;
                    }
                    // For one maker and model combination, the TextBox gets no title.
                    if(BrowserCanvas.deviceMaker == 2 && BrowserCanvas.deviceModel % 5 == 1)
                        s5 = null;
                    // 0 is TextField.ANY and 0x10000 is TextField.PASSWORD; the password mask
                    // applies only when plainPasswords is false.
                    TextBox tb = new TextBox(s5, null, l, !password ? 0 : !BrowserCanvas.plainPasswords ? 0x10000 : 0);
                    tb.addCommand(CommandSet.okCommand);
                    tb.addCommand(CommandSet.cancelCommand);
                    tb.setCommandListener(this);
                    // A long existing value gets extra commands, and its size is limited to the
                    // room left, at most Button.maxLength.
                    if(l > Button.maxLength && s6 != null && Math.min(s6.length(), l) > Button.maxLength - 120)
                    {
                        tb.addCommand(CommandSet.menuCommand);
                        tb.addCommand(CommandSet.exitCommand);
                        tb.addCommand(CommandSet.helpCommand);
                        tb.addCommand(CommandSet.aboutCommand);
                        tb.setMaxSize(Math.min(l - s6.length(), Button.maxLength));
                    }
                    // Raised when needed, because TextBox.setString rejects text longer than the
                    // maximum size.
                    if(s6 != null && s6.length() > tb.getMaxSize())
                        tb.setMaxSize(s6.length());
                    tb.setString(s6);
                    BrowserCanvas.showDisplayable(tb);
                    return true;
                }
                break;

            case 154:
                if(elemId == 1029)
                {
                    selectRadio(index);
                    return true;
                }
                break;

            case 155:
                if(elemId == 1029)
                {
                    int j1 = index;
                    // Toggles the state: it becomes true unless it is currently 1. Field 5 equal
                    // to 1 then triggers command 5.
                    boolean flag3 = getShort(j1, 19) != 1;
                    putBoolean(j1, flag3);
                    document.onAfterDraw();
                    if(findByte(j1, 5) == 1)
                    {
                        BrowserCanvas.instance.handleCommand(5);
                    }
                    return true;
                }
                break;

            case 157:
                if(elemId == 1029)
                {
                    String s = getValue(index, 18);
                    String s3;
                    // The first character is a flag that becomes "1" while the rest is kept, so
                    // "0abc" becomes "1abc" and a null or one-character value becomes "1".
                    // setMultiple writes the "0" form back.
                    if(s != null && s.length() > 1)
                        s3 = s.substring(1, s.length());
                    else
                        s3 = "";
                    putString(index, (new StringBuffer()).append("1").append(s3).toString());
                    document.visible = false;
                    document.onAfterDraw();
                    return true;
                }
                break;

            case 156:
                if(elemId == 1029)
                {
                    // Field 11 equal to 1 restores all defaults; otherwise command 4 is issued.
                    if(findByte(index, 11) == 1)
                    {
                        resetValues();
                    } else
                    {
                        BrowserCanvas.instance.handleCommand(4);
                    }
                    return true;
                }
                break;

            case 151:
                if(elemId == 1029)
                {
                    if(findInt(index, 16) != -1)
                    {
                        int k1 = findInt(index, 16);
                        // Field 16 packs two 16-bit values: 0x00050010 gives 5 and 16. The high
                        // half keeps its sign and the low half is unsigned.
                        document.moveLayerBy(k1 >> 16, k1 & 0xffff, false);
                    } else
                    {
                        BrowserCanvas.instance.handleCommand(3);
                    }
                    return true;
                }
                break;
            }
        }
        catch(Exception ex)
        {
            return false;
        }
        return false;
    }

    /**
     * Rebuilds values from the stream defaults: types 154, 155 and 158 from field 19, type 153
     * from field 18. Other types get no entry. Indices at or above count give type -1 and are
     * skipped.
     */
    private void resetValues()
    {
        values = null;
        values = new Hashtable();
        for(int i = 0; i < offsets.length; i++)
            switch(getType(i))
            {
            case 158:
                putBoolean(i, findByte(i, 19) == 1);
                break;

            case 155:
                putBoolean(i, findByte(i, 19) == 1);
                break;

            case 154:
                putBoolean(i, findByte(i, 19) == 1);
                break;

            case 153:
                String s;
                if((s = findString(i, 18)) != null)
                    putString(i, s);
                break;
            }

        document.onAfterDraw();
    }

    /**
     * Only elements with a stored state are written, keyed by the int in field 22, and in
     * Hashtable order rather than index order. Type 158 falls back to its stream default when
     * getShort finds neither a state nor field 19. The whole string is encoded, and the method
     * returns null if encoding fails.
     */
    public final byte[] serialize()
    {
        StringBuffer keyValue = new StringBuffer();
        boolean stored = false;
        for(Enumeration keys = values.keys(); keys.hasMoreElements();)
        {
            int j;
            switch(getType(j = ((Integer)keys.nextElement()).intValue()))
            {
            case 153:
                String s;
                if((s = getValue(j, 18)) != null)
                    stored = BaseComponent.appendKeyValue(findInt(j, 22), StringUtil.encode(s), keyValue);
                break;

            case 154:
            case 155:
                byte bydata[] = getShort(j, 19) != 1 ? BaseComponent.zeroBytes : BaseComponent.oneBytes;
                stored = BaseComponent.appendKeyValue(findInt(j, 22), bydata, keyValue);
                break;

            case 158:
                boolean selected = getShort(j, 19) == -1 ? findByte(j, 19) == 1 : getShort(j, 19) == 1;
                BaseComponent.appendKeyValue(findInt(j, 22), selected ? BaseComponent.oneBytes : BaseComponent.zeroBytes, keyValue);
                keyValue.append('&');
                break;
            }
            // stored keeps the result of the last appendKeyValue call, so the separator depends on
            // it.
            if(stored && keys.hasMoreElements())
                keyValue.append('&');
        }

        try
        {
            return StringUtil.encode(keyValue.toString());
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Does nothing if the element is already selected. Otherwise it selects it and deselects every
     * other type-154 element whose field 20 equals this one's, on both sides of i.
     */
    private void selectRadio(int i)
    {
        if(getShort(i, 19) != 1)
        {
            putBoolean(i, true);
            String s;
            if((s = findString(i, 20)) != null)
            {
                String s1;
                for(int k = i - 1; k >= 0; k--)
                    if(getType(k) == 154 && (s1 = findString(k, 20)) != null && s.equals(s1))
                        putBoolean(k, false);

                for(int l = i + 1; l < count; l++)
                    if(getType(l) == 154 && (s1 = findString(l, 20)) != null && s.equals(s1))
                        putBoolean(l, false);

            }
            document.onAfterDraw();
            if(findByte(i, 5) == 1)
                BrowserCanvas.instance.handleCommand(5);
        }
    }

    /**
     * The options of list element i are the next flags.length elements. Only options whose state
     * differs are rewritten. Field 5 or 4 equal to 1 triggers command 11.
     */
    public final void setMultiple(int i, String s, boolean flags[])
    {
        document.visible = true;
        if(flags == null)
            return;
        try
        {
            putString(i, (new StringBuffer()).append("0").append(s).toString());
            for(int j = 0; j < flags.length; j++)
            {
                boolean flag = getShort(i + 1 + j, 19) == 1;
                if(flags[j] != flag)
                    putBoolean(i + 1 + j, flags[j]);
            }

            byte byte0 = findByte(i, 5);
            byte byte1 = findByte(i, 4);
            if(byte0 == 1 || byte1 == 1)
                BrowserCanvas.instance.handleCommand(11);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The element index comes from document.pageState.getType(). Field 8 equal to 1 suppresses the
     * update. On OK, form input is saved to history under the field-20 name, while TextBox input
     * takes precedence. An unchanged value stores nothing and triggers nothing. The screen is
     * restored on any command.
     */
    public final void commandAction(javax.microedition.lcdui.Command command, Displayable displayable)
    {
        try
        {
            int i = document.pageState.getType();
            boolean flag = false;
            if(findByte(i, 8) == 1)
                flag = true;
            String s1 = findString(i, 20);
            if(!flag && command == CommandSet.okCommand)
            {
                String s = getValue(i, 18);
                if(!(displayable instanceof TextBox) && dialog != null)
                {
                    s = dialog.textField.getString();
                    Button.saveEntry(s1, s);
                }
                if(displayable instanceof TextBox)
                    s = ((TextBox)displayable).getString();
                boolean flag2 = true;
                Integer integer = new Integer(i);
                if(values.containsKey(integer) && ((String)values.get(integer)).equals(s))
                    flag2 = false;
                if(flag2)
                {
                    putString(i, s);
                    boolean flag3 = findByte(i, 4) == 1;
                    // Field 4 triggers command 4 only for input that is not blank; field 27
                    // triggers command 5.
                    if(flag3 && s.trim().length() > 0)
                        BrowserCanvas.instance.handleCommand(4);
                    boolean flag4 = findByte(i, 27) == 1;
                    if(flag4 && s.trim().length() >= 0)
                        BrowserCanvas.instance.handleCommand(5);
                }
            }
            dialog = null;
            BrowserCanvas.restoreScreen();
        }
        catch(Exception ioexception) { }
    }

    /**
     * word0 counts the bytes left. For a total of 10 and a first field with id 17 and length 2,
     * word0 goes 10, 7, 5; then a field with id 18 is read at the next offset.
     */
    public final String findString(int i, int j)
    {
        // An element holds a total length followed by fields of type byte, 2-byte length and data.
        try
        {
            int k = offsets[i] + 1;
            int word0 = (short)document.pageReader.readShort(k);
            k += 2;
            while(word0 > 0)
            {
                byte byte0 = (byte)document.pageReader.readByte(k);
                k++;
                short word1 = (short)document.pageReader.readShort(k);
                word0 -= 3;
                k += 2;
                if(byte0 == j)
                    return document.pageReader.readUtf(k, word1);
                word0 -= word1;
                k += word1;
            }

        }
        catch(Exception ex) { }
        return null;
    }

    /**
     * Same scan as findString, reading 2 data bytes; an absent field or a read failure gives -1.
     */
    public final short findShort(int i, int j)
    {
        try
        {
            int k = offsets[i] + 1;
            int word0 = (short)document.pageReader.readShort(k);
            k += 2;
            while(word0 > 0)
            {
                byte byte0 = (byte)document.pageReader.readByte(k);
                k++;
                short word1 = (short)document.pageReader.readShort(k);
                word0 -= 3;
                k += 2;
                if(byte0 == j)
                    return (short)document.pageReader.readShort(k);
                word0 -= word1;
                k += word1;
            }

        }
        catch(Exception ex) { }
        return -1;
    }

    /**
     * Uses the peek variants of the reader. Field 25 holds four shorts that go to rect.set.
     */
    private boolean readRegion(int i, Rect rect)
    {
        StreamBuffer reader = document.pageReader;
        try
        {
            int j = offsets[i] + 1;
            int word0 = (short)reader.peekShort(j);
            j += 2;
            while(word0 > 0)
            {
                byte byte0 = (byte)reader.peekByte(j);
                j++;
                short word1 = (short)reader.peekShort(j);
                word0 -= 3;
                j += 2;
                if(byte0 == 25)
                {
                    rect.set((short)reader.peekShort(j), (short)reader.peekShort(j + 2), (short)reader.peekShort(j + 4), (short)reader.peekShort(j + 6));
                    return true;
                }
                word0 -= word1;
                j += word1;
            }
        }
        catch(Exception ex) { }
        return false;
    }

    /**
     * Same scan, returning a 4-byte int, or -1 when absent.
     */
    public final int findInt(int i, int j)
    {
        try
        {
            int k = offsets[i] + 1;
            int word0 = (short)document.pageReader.readShort(k);
            k += 2;
            while(word0 > 0)
            {
                byte byte0 = (byte)document.pageReader.readByte(k);
                k++;
                short word1 = (short)document.pageReader.readShort(k);
                word0 -= 3;
                k += 2;
                if(byte0 == j)
                    return document.pageReader.readInt(k);
                word0 -= word1;
                k += word1;
            }

        }
        catch(Exception ex) { }
        return -1;
    }

    /**
     * Same scan, returning one data byte, or -1 when absent.
     */
    public final byte findByte(int i, int j)
    {
        try
        {
            int k = offsets[i] + 1;
            int word0 = (short)document.pageReader.readShort(k);
            k += 2;
            while(word0 > 0)
            {
                byte byte0 = (byte)document.pageReader.readByte(k);
                k++;
                short word1 = (short)document.pageReader.readShort(k);
                word0 -= 3;
                k += 2;
                if(byte0 == j)
                    return (byte)document.pageReader.readByte(k);
                word0 -= word1;
                k += word1;
            }

        }
        catch(Exception ioexception)
        {
            ioexception.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the first type-170 element whose field-25 region contains (i, j). One Rect is
     * refilled for each candidate.
     */
    public final Rect locateRegion(int i, int j)
    {
        Rect rect = new Rect();
        int k = 0;
        for(; k < count; k++)
            try {
                if(getType(k) == 170 && readRegion(k, rect) && rect.contains(i, j))
                    return rect;
            }
            catch(Exception ex) { ex.printStackTrace(); }
        return null;
    }
}
