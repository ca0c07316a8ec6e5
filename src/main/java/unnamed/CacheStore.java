package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

// The page cache. CachingInputStream writes a page as a chain of records into
// the record store "CacheData" (first record: descriptor, header lines, body;
// the next ones: descriptor and body), ResourceStream reads the chain back.
// "CacheIndex" keeps one FileRecord per page: its URL, locale, expiry, last use,
// first record, ETag and body length. Option 96 is the size of the whole cache,
// option 97 the size of one record.
public final class CacheStore {
    private static final String DATA_STORE = "CacheData";
    private static final String INDEX_STORE = "CacheIndex";

    // Delay between a change of the index and its write to the record store
    private static final long FLUSH_DELAY = 5000L;

    /**
     * Parallel to COLOR_VALUES: the name at index i has the value at index i.
     */
    private static final String[] COLOR_NAMES = {
        "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
        "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua"
    };
    private static final int[] COLOR_VALUES = {
        0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff,
        0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff
    };

    private static CacheStore instance = null;

    // Size of the record buffers of the readers and writers (option 97)
    public int bufferSize;

    /**
     * Both stores are open only between openStores and closeStores; flush always closes them.
     */
    private RecordStore data = null;
    private RecordStore index = null;

    // URL -> FileRecord, and URL -> {bytes, record ids in chain order}
    private Hashtable entries = new Hashtable();
    private Hashtable chains = new Hashtable();

    // Bytes held by the pages of the index
    private int used = 0;

    private boolean dirty = false;
    private Timer flushTimer = null;
    private TimerCallbackTask flushTask = null;

    private CacheStore() {
        // Read before loadIndex, which runs in this constructor.
        bufferSize = Options.getIntValue(Options.CACHE_REC_SIZE);
        if (bufferSize <= 0) {
            bufferSize = 32768;
        }
        loadIndex();
    }

    public static final synchronized CacheStore getInstance() {
        if (instance == null) {
            instance = new CacheStore();
        }
        return instance;
    }

    // The store with its record stores open
    public static final CacheStore open() {
        CacheStore store = getInstance();
        synchronized (store) {
            store.openStores();
        }
        return store;
    }

    public static final long currentTime() {
        return System.currentTimeMillis();
    }

    // Write the ETag into the 256-byte slot of a record descriptor: length, then the characters
    public static final void writeEtag(CacheStore store, String s, byte[] buf, int off) {
        if (s == null) {
            s = "";
        }
        // Longer ETags are cut to 252 characters so the length and the characters fit the slot.
        if (s.length() > 252) {
            s = s.substring(0, 252);
        }
        RecordHeader.writeString(s, buf, RecordHeader.writeInt(s.length(), buf, off));
    }

    // Hand record id to the reader; null ends its stream
    public static final void loadRecord(CacheStore store, int id, ResourceStream s) {
        byte[] record = null;
        if (store != null && id >= 0) {
            record = store.readRecord(id);
        }
        s.load(record);
    }

    public static final String readHeader(String name, InputStream in) {
        if (in instanceof ResourceStream) {
            return ((ResourceStream) in).getString(name);
        }
        return null;
    }

    public static final void storeHeader(String name, String value, InputStream in) {
        if (in instanceof CachingInputStream) {
            ((CachingInputStream) in).addHeader(name, value);
        }
    }

    public static final void storeWithTtl(long expiry, InputStream in) {
        if (in instanceof CachingInputStream) {
            ((CachingInputStream) in).setExpiry(expiry);
        }
    }

    public static final void storeEtag(String etag, InputStream in) {
        if (in instanceof CachingInputStream) {
            ((CachingInputStream) in).setEtag(etag);
        }
    }

    // 304 Not Modified: the cached copy gets the new expiry and ETag
    public static final void storeWithEtag(long expiry, String etag, InputStream in) {
        if (in instanceof ResourceStream) {
            ((ResourceStream) in).notifyRecord(expiry, etag);
        }
    }

    public final synchronized boolean hasCached(ResourceEntry e) {
        return lookup(e.trimmedUrl) != null;
    }

    public final synchronized boolean isCached(String url) {
        return lookup(url) != null;
    }

    public final synchronized boolean isExpired(ResourceEntry e) {
        return isExpired(lookup(e.trimmedUrl));
    }

    public final synchronized boolean isExpired(String url) {
        return isExpired(lookup(url));
    }

    // The ETag for if-none-match; empty when the server sent none
    public final synchronized String getEtag(ResourceEntry e) {
        FileRecord f = lookup(e.trimmedUrl);
        if (f == null || f.etag == null) {
            return "";
        }
        return f.etag;
    }

    public final synchronized int getCachedLength(ResourceEntry e) {
        FileRecord f = lookup(e.trimmedUrl);
        return f == null ? -1 : f.size;
    }

    public final synchronized void touch(ResourceEntry e) {
        FileRecord f = lookup(e.trimmedUrl);
        if (f != null) {
            f.lastUsed = currentTime();
            // Only the in-memory index changes here; the write to the record store waits for the
            // delayed flush.
            scheduleFlush();
        }
    }

    public final synchronized void invalidate(ResourceEntry e) {
        // Keys are stored without the fragment, so the URL is stripped the same way lookup strips
        // it.
        if (remove(UrlHelper.stripFragment(e.trimmedUrl))) {
            scheduleFlush();
        }
    }

    // Reader positioned on the first record of the page (headers readable at once)
    public final synchronized InputStream openCached(ResourceEntry e) {
        FileRecord f = lookup(e.trimmedUrl);
        ResourceStream s = new ResourceStream(this, e);
        loadRecord(this, f == null ? -1 : f.firstRecord, s);
        return s;
    }

    // Copy the response into the cache while it is read
    public final InputStream wrapStream(ResourceEntry e, InputStream in) {
        String name = UrlHelper.stripFragment(e.trimmedUrl);
        // the first record must hold the descriptor and the header lines, which repeat the URL
        if (name == null || Options.getIntValue(Options.CACHE_SIZE) <= 0
                || 4 * name.length() + 1024 > bufferSize) {
            return in;
        }
        return new CachingInputStream(this, in, e);
    }

    public final synchronized void handleRecord(ResourceEntry e, long expiry, String etag) {
        FileRecord f = lookup(e.trimmedUrl);
        if (f != null) {
            f.expires = expiry;
            if (etag != null) {
                f.etag = etag;
            }
            f.lastUsed = currentTime();
            scheduleFlush();
        }
    }

    // Store one record of a page being written; -1 when it does not fit (the page is dropped)
    public final synchronized int addRecord(byte[] record, CachingInputStream src) {
        Vector ids = CachingInputStream.getRecordIds(src);
        int limit = Options.getIntValue(Options.CACHE_SIZE);
        if (openStores()) {
            // The page's size so far: this record plus the ones already written for it. A page
            // larger than the whole cache is dropped without evicting anything.
            int pending = record.length;
            for (int i = 0; i < ids.size(); i++) {
                pending += recordSize(((Integer) ids.elementAt(i)).intValue());
            }
            if (pending <= limit) {
                // make room: drop the least recently used pages
                boolean room = true;
                while (used + pending > limit && room) {
                    room = evictOldest();
                }
                // When the record store is full, one more page is evicted and the add retried. The
                // loop ends when the page no longer fits within the limit or nothing is left to
                // evict.
                while (used + pending <= limit) {
                    try {
                        return data.addRecord(record, 0, record.length);
                    } catch (RecordStoreFullException ex) {
                        if (!evictOldest()) {
                            break;
                        }
                    } catch (RecordStoreException ex) {
                        break;
                    }
                }
            }
        }
        // On any failure the page's earlier records are deleted too, so no partial page stays in
        // the store.
        for (int i = 0; i < ids.size(); i++) {
            deleteRecord(((Integer) ids.elementAt(i)).intValue());
        }
        return -1;
    }

    // A page is complete: link its records and add it to the index
    public final synchronized void release(CachingInputStream src) {
        FileRecord meta = src.meta;
        Vector ids = CachingInputStream.getRecordIds(src);
        int[] chain = new int[ids.size() + 1];
        // A page with no name or no records is not indexed; its records are deleted below.
        boolean linked = meta.name != null && ids.size() > 0 && openStores();
        try {
            for (int i = 0; linked && i < ids.size(); i++) {
                chain[i + 1] = ((Integer) ids.elementAt(i)).intValue();
                chain[0] += data.getRecordSize(chain[i + 1]);
            }
            for (int i = 1; linked && i < chain.length - 1; i++) {
                // Each record gets the id of the next one at offset 12. The last record of the
                // chain is left as written.
                byte[] record = data.getRecord(chain[i]);
                RecordHeader.writeInt(chain[i + 1], record, 12);
                data.setRecord(chain[i], record, 0, record.length);
            }
        } catch (RecordStoreException ex) {
            linked = false;
        }
        if (!linked) {
            for (int i = 0; i < ids.size(); i++) {
                deleteRecord(((Integer) ids.elementAt(i)).intValue());
            }
            return;
        }
        // An older copy of the same page is removed first, so its records are deleted and its
        // bytes leave used.
        remove(meta.name);
        meta.firstRecord = chain[1];
        entries.put(meta.name, meta);
        chains.put(meta.name, chain);
        used += chain[0];
        scheduleFlush();
    }

    // Write the index to its record store and close the stores
    public final synchronized void flush() {
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        if (flushTimer != null) {
            flushTimer.cancel();
            flushTimer = null;
        }
        if (dirty && openStores()) {
            try {
                // The index is rewritten whole: every record is cleared, then one record per page
                // is added.
                AddressBook.clearRecords(index);
                Enumeration keys = entries.keys();
                while (keys.hasMoreElements()) {
                    String name = (String) keys.nextElement();
                    byte[] record = writeEntry((FileRecord) entries.get(name), (int[]) chains.get(name));
                    index.addRecord(record, 0, record.length);
                }
                dirty = false;
            } catch (Exception ex) {
                // The index stays dirty and is written by the next flush
            }
        }
        closeStores();
    }

    // Map a colour to the display: grey levels on a display without colour
    public static final int mapColor(int rgb) {
        Display display = nWeb.display;
        if (display == null || display.isColor()) {
            return rgb;
        }
        int grey = brightness(rgb);
        int levels = display.numColors();
        if (levels > 1 && levels < 256) {
            // Rounds to the nearest of the display's levels. Example: 4 levels and brightness 200
            // give (600 + 127) / 255 = 2, then 2 * 255 / 3 = 170.
            grey = (grey * (levels - 1) + 127) / 255 * 255 / (levels - 1);
        }
        return grey << 16 | grey << 8 | grey;
    }

    // Text colour readable on the background: unspecified text is black, and
    // text too close to the background becomes black or white
    public static final int blend(int fg, int bg) {
        if (fg < 0) {
            fg = 0;
        }
        if (bg < 0) {
            return fg;
        }
        int back = brightness(bg);
        int diff = brightness(fg) - back;
        // Example on white (brightness 255): grey 0x808080 (128) differs by 127 and is kept, while
        // 0xc0c0c0 (192) differs by 63 and becomes black.
        if (diff >= 64 || diff <= -64) {
            return fg;
        }
        // Light backgrounds get black text and dark ones get white.
        return back >= 128 ? 0x000000 : 0xffffff;
    }

    // "#rrggbb", "rrggbb", "#rgb" or a colour name; -2 when absent or invalid
    public static final int parseColor(String s) {
        if (s == null) {
            return -2;
        }
        // Names are matched after trimming and lower-casing, so " Red " finds red.
        s = s.trim().toLowerCase();
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(s)) {
                return COLOR_VALUES[i];
            }
        }
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        boolean shortForm = s.length() == 3;
        if (!shortForm && s.length() != 6) {
            return -2;
        }
        int color = 0;
        for (int i = 0; i < s.length(); i++) {
            int digit = Character.digit(s.charAt(i), 16);
            if (digit < 0) {
                return -2;
            }
            // In the short form each digit is doubled: "#abc" gives 0xaabbcc.
            color = shortForm ? color << 8 | digit << 4 | digit : color << 4 | digit;
        }
        return color;
    }

    private static int brightness(int rgb) {
        // A weighted brightness of 0 to 255. Example: pure red gives 299 * 255 / 1000 = 76.
        return (299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000;
    }

    private static boolean isExpired(FileRecord f) {
        // A page with no entry counts as expired.
        return f == null || f.expires < currentTime();
    }

    // The index entry of a URL, if it was stored for the current language
    private FileRecord lookup(String url) {
        String name = UrlHelper.stripFragment(url);
        FileRecord f = name == null ? null : (FileRecord) entries.get(name);
        // A page stored under another language is treated as absent. A page with no locale serves
        // every language.
        if (f != null && f.locale != null
                && !f.locale.equals(Localization.localeNames[Options.getLanguageIndex(false)])) {
            return null;
        }
        return f;
    }

    private boolean remove(String name) {
        if (name == null || entries.remove(name) == null) {
            return false;
        }
        int[] chain = (int[]) chains.remove(name);
        // Subtracts the page's bytes as they were counted when it was indexed.
        used -= chain[0];
        for (int i = 1; i < chain.length; i++) {
            deleteRecord(chain[i]);
        }
        dirty = true;
        return true;
    }

    // Drop the least recently used page
    private boolean evictOldest() {
        String oldest = null;
        // A linear scan over the index; on equal times the first page found is dropped.
        long oldestTime = 0L;
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            long time = ((FileRecord) entries.get(name)).lastUsed;
            if (oldest == null || time < oldestTime) {
                oldest = name;
                oldestTime = time;
            }
        }
        if (oldest == null) {
            return false;
        }
        remove(oldest);
        scheduleFlush();
        return true;
    }

    private synchronized byte[] readRecord(int id) {
        if (openStores()) {
            try {
                return data.getRecord(id);
            } catch (RecordStoreException ex) {
                // A record that is gone ends the stream
            }
        }
        return null;
    }

    private int recordSize(int id) {
        try {
            return data.getRecordSize(id);
        } catch (RecordStoreException ex) {
            return 0;
        }
    }

    private void deleteRecord(int id) {
        try {
            if (openStores()) {
                data.deleteRecord(id);
            }
        } catch (RecordStoreException ex) {
            // Already gone
        }
    }

    private void scheduleFlush() {
        dirty = true;
        // Only one flush is pending at a time; later changes within the delay are written by that
        // same flush.
        if (flushTask == null) {
            if (flushTimer == null) {
                flushTimer = new Timer();
            }
            flushTask = new TimerCallbackTask(this);
            flushTimer.schedule(flushTask, FLUSH_DELAY);
        }
    }

    private boolean openStores() {
        try {
            if (data == null) {
                data = RecordStore.openRecordStore(DATA_STORE, true);
            }
            if (index == null) {
                index = RecordStore.openRecordStore(INDEX_STORE, true);
            }
            return true;
        } catch (RecordStoreException ex) {
            // Closes both stores, so a half-opened pair is never kept.
            closeStores();
            return false;
        }
    }

    private void closeStores() {
        try {
            if (data != null) {
                data.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            // Closed already
        }
        try {
            if (index != null) {
                index.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            // Closed already
        }
        data = null;
        index = null;
    }

    // Read the index; pages whose records are gone are left out, and records
    // no page refers to (pages not finished or not indexed before an exit) are deleted
    private void loadIndex() {
        if (!openStores()) {
            return;
        }
        try {
            RecordEnumeration records = index.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                if (!readEntry(index.getRecord(records.nextRecordId()))) {
                    // A rejected entry marks the index dirty, so the next flush rewrites the index
                    // without it.
                    dirty = true;
                }
            }
            records.destroy();

            // The record ids used by any indexed page; every other record in the data store is
            // deleted below.
            Hashtable referenced = new Hashtable();
            Enumeration values = chains.elements();
            while (values.hasMoreElements()) {
                int[] chain = (int[]) values.nextElement();
                for (int i = 1; i < chain.length; i++) {
                    referenced.put(new Integer(chain[i]), chain);
                }
            }
            Vector orphans = new Vector();
            records = data.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                Integer id = new Integer(records.nextRecordId());
                if (!referenced.containsKey(id)) {
                    orphans.addElement(id);
                }
            }
            records.destroy();
            for (int i = 0; i < orphans.size(); i++) {
                deleteRecord(((Integer) orphans.elementAt(i)).intValue());
            }
        } catch (RecordStoreException ex) {
            // Pages read so far stay usable
        }
    }

    private boolean readEntry(byte[] record) {
        if (record == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            FileRecord f = new FileRecord();
            f.name = in.readUTF();
            f.locale = in.readBoolean() ? in.readUTF() : null;
            f.expires = in.readLong();
            f.lastUsed = in.readLong();
            f.firstRecord = in.readInt();
            f.etag = in.readBoolean() ? in.readUTF() : null;
            f.size = in.readInt();
            int count = in.readInt();
            // Each id takes four bytes, so a larger count cannot come from this record. A second
            // entry for the same URL is rejected and the first is kept.
            if (count <= 0 || count > record.length / 4 || entries.containsKey(f.name)) {
                return false;
            }
            int[] chain = new int[count + 1];
            for (int i = 1; i < chain.length; i++) {
                chain[i] = in.readInt();
                // getRecordSize throws for a record that is gone, which drops the page.
                chain[0] += data.getRecordSize(chain[i]);
            }
            // A chain that does not start at the page's first record is rejected.
            if (chain[1] != f.firstRecord) {
                return false;
            }
            entries.put(f.name, f);
            chains.put(f.name, chain);
            used += chain[0];
            return true;
        } catch (IOException ex) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    private static byte[] writeEntry(FileRecord f, int[] chain) throws IOException {
        // The field order must match readEntry exactly.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(f.name);
        out.writeBoolean(f.locale != null);
        if (f.locale != null) {
            out.writeUTF(f.locale);
        }
        out.writeLong(f.expires);
        out.writeLong(f.lastUsed);
        out.writeInt(f.firstRecord);
        out.writeBoolean(f.etag != null);
        if (f.etag != null) {
            out.writeUTF(f.etag);
        }
        out.writeInt(f.size);
        out.writeInt(chain.length - 1);
        for (int i = 1; i < chain.length; i++) {
            out.writeInt(chain[i]);
        }
        out.close();
        return bytes.toByteArray();
    }
}
