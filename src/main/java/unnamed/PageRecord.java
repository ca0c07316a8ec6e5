/*
 * Holds one saved page entry (URL, title, version, description, pinned and hidden flags, encoded
 * image) and converts it to and from a byte record. The byte constructor reads two layouts: a
 * space-separated "version url title" text, or a layout marked by a first byte of 30 followed by
 * fields, each made of a 2-byte id, a 2-byte length and the value bytes. toBytes writes only the
 * marked layout. The image is decoded through HostSuggester with imageFlags, either on load or
 * later in getImage; a failed decode drops both the image and its data.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public final class PageRecord {
    
    /**
     * Set only by the byte constructor; the other constructors leave it 0.
     */
    public int recordId = 0;
    public long version = 0;
    public String url = null;
    public String title = null;
    private Image image = null; // decoded from data when asked
    public byte[] data = null; // encoded image data
    /**
     * toBytes writes field 12 only when the flags differ from this default, 65537.
     */
    private int imageFlags = 1<<16 | 1;
    public String description;
    public boolean pinned = false;
    public boolean hidden = false;
    
    public final Image getImage() {
        if (data != null && image == null) {
            try {
                // Clearing data on failure stops later calls from decoding again and keeps the
                // image out of toBytes.
                image = HostSuggester.decodeImageAt(data, 0, data.length, imageFlags).images[0];
            } catch (Exception e) {
                image = null;
                data = null;
            }
        }
        return image;
    }
    
    public PageRecord(int recordId, byte[] storage) {
        this.recordId = recordId;
        // Any first byte other than 30 is read as the space-separated layout.
        if (storage[0] != 30) {
            // old format: "<version> <url> <title>"
            int i = 0;
            while (storage[i] != ' ') ++i;
            int j = i;
            ++i;
            while (storage[i] != ' ') ++i;
            
            try {
                // A non-numeric version makes Long.parseLong throw NumberFormatException out of
                // the constructor.
                version = Long.parseLong(new String(storage, 0, j, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                version = Long.parseLong(new String(storage, 0, j));
            }
            
            try {
                url = new String(storage, j+1, i-(j+1), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                url = new String(storage, j+1, i-(j+1));
            }
            
            try {
                title = new String(storage, i+1, storage.length-(i+1), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                title = new String(storage, i+1, storage.length-(i+1));
            }
        } else {
            // Starts after the two marker bytes; the loop runs only while more than 4 bytes remain
            // past i.
            int i=2;
            while (i+4 < storage.length) {
                int column = RecordHeader.readShort(storage, i); i += 2;
                int length = RecordHeader.readShort(storage, i); i += 2;
                
                // Ids: 1 version, 2 title, 3 URL, 7 image data, 10 description, 11 pinned, 12
                // image flags, 13 hidden.
                if (1 == column) {
                    try {
                        version = Long.parseLong(new String(storage, i, length, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        version = Long.parseLong(new String(storage, i, length));
                    }
                } else if (7 == column) {
                    try {
                        data = new byte[length];
                        System.arraycopy(storage, i, data, 0, length);
                        image = HostSuggester.decodeImageAt(data, 0, length, imageFlags).images[0];
                    } catch (Exception e) {
                        image = null;
                        data = null;
                    }
                } else if (12 == column) {
                    imageFlags = RecordHeader.readInt(storage, i);
                } else if (11 == column) {
                    // The field's presence alone sets the flag; its value byte is skipped.
                    pinned = true;
                } else if (13 == column) {
                    hidden = true;
                } else {
                    String val = null;
                    
                    try {
                        // On deviceMaker 1 the value is copied to its own array before decoding.
                        if (BrowserCanvas.deviceMaker == 1) {
                            byte[] subair = new byte[length];
                            System.arraycopy(storage, i, subair, 0, length);
                            val = new String(subair, 0, length, "UTF-8");
                        } else val = new String(storage, i, length, "UTF-8");
                        // Only values decoded as UTF-8 are trimmed.
                        val = val.trim();
                    } catch (UnsupportedEncodingException e) {
                        val = new String(storage, i, length);
                    }
                    
                    // Ids not matched here are decoded and then dropped.
                    if (2 == column) {
                        title = val;
                    } else if (3 == column) {
                        url = val;
                    } else if (10 == column) {
                        description = val;
                    }
                }
                
                // Moves past the value to the next field header, whatever the id was.
                i += length;
            }
        }
    }
    
    /**
     * Falls back to the platform default encoding if StringUtil.toBytes throws.
     */
    private static byte[] encode(String s) {
        try {
            return StringUtil.toBytes(s);
        } catch (UnsupportedEncodingException e) {
            
        }
        return s.getBytes();
    }
    
    public final byte[] toBytes() {
        
        // Decimal text, so version 42 becomes the two bytes "42".
        byte[] verBuf = ("" + version).getBytes();
        
        // Two marker bytes plus a 4-byte header and the version; version 42 with title "ab" and
        // nothing else totals 2 + 6 + 6 = 14.
        int length = 2 + 4 + verBuf.length;
        
        byte[] strVal;
        strVal = encode(title); length += 4+strVal.length;
        byte[] urlBuf = null;
        
        if (url != null) {
            urlBuf = encode(url);
            length += 4+urlBuf.length;
        }
        
        if (imageFlags != (1<<16 | 1)) {
            // Field 12 holds a 4-byte int, so 2 + 2 + 4 = 8.
            length += 8; // id, length and value
        }
        
        if (data != null) {
            length += 4+data.length;
        }
        
        byte[] descBuf = null;
        
        if (description != null) {
            descBuf = encode(description);
            length += 4+descBuf.length;
        }
        
        if (pinned) {
            // Header plus one value byte.
            length += 5;
        }
        
        if (hidden) {
            length += 5;
        }
        
        byte[] out = new byte[length];
        
        // format marker
        out[0] = (byte) 30;
        out[1] = (byte) 0;
        
        int i = 2;
        
        i = writeField(1, verBuf, out, i);
        i = writeField(2, strVal, out, i);
        
        if (urlBuf != null) {
            i = writeField(3, urlBuf, out, i);
        }
        
        // The flags are written before the image data so the byte constructor reads them before it
        // decodes field 7.
        if (imageFlags != (1<<16 | 1)) {
            RecordHeader.writeShort(12, out, i); i += 2; //id
            RecordHeader.writeShort(4, out, i); i += 2; //len
            
            RecordHeader.writeInt(imageFlags, out, i); i += 4;
        }
        
        if (data != null) {
            i = writeField(7, data, out, i);
        }
        
        if (descBuf != null) {
            i = writeField(10, descBuf, out, i);
        }
        
        if (pinned) {
            RecordHeader.writeShort(11, out, i); i += 2; // pinned id
            RecordHeader.writeShort(1, out, i); i += 2; // len
            out[i] = 1; i += 1; // value
        }
        
        if (hidden) {
            RecordHeader.writeShort(13, out, i); i += 2; //id
            RecordHeader.writeShort(1, out, i); i += 2; //len
            out[i] = 1; //value
        }
        
        return out;
    }
    
    /**
     * Writes the id, the length and the bytes, then returns the offset just past them for the next
     * field.
     */
    private static int writeField(int field, byte[] val, byte[] out, int i) {
        RecordHeader.writeShort(field, out, i); i += 2; //id
        RecordHeader.writeShort(val.length, out, i); i += 2; //len
        System.arraycopy(val, 0, out, i, val.length);
        i += val.length;
        
        return i;
    }
    
    /**
     * Decodes the image at once; on failure both image and data are left null. recordId stays 0.
     */
    public PageRecord(String title, String url, long version, byte[] data, int imageFlags, boolean hidden) {
        this.url = url;
        this.title = title;
        this.version = version;
        this.data = data;
        this.imageFlags = imageFlags;
        
        try {
            if (data != null) this.image = HostSuggester.decodeImageAt(data, 0, data.length, imageFlags).images[0];
        } catch (Exception e) {
            this.image = null;
            this.data = null;
        }
        
        this.hidden = hidden;
    }
    
    /**
     * Has no image, so the default flags are kept.
     */
    public PageRecord(String title, String url, long version, boolean pinned) {
        this.title = title;
        this.url = url;
        this.version = version;
        this.pinned = pinned;
    }
}
