/*
 * Exercises CacheStore through the calls a page fetch makes: store() writes a body through the
 * CachingInputStream that wrapStream returns, together with headers, expiry and ETag, and the
 * tests then query, reopen, revalidate, invalidate and evict entries. Before each test the
 * "CacheData" and "CacheIndex" record stores are deleted and the limits are set to 2048 bytes per
 * record and 8192 in all. After each test the limits go back to 32768 and 524288 and the session
 * gets CacheStore.open(). restart() flushes the singleton it finds by reflection and clears it, so
 * the next getInstance() cannot hand back the old object.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page cache: a page written through wrapStream is found and read back, expires, is revalidated by a 304,
 * invalidated, evicted least recently used first when option 96 is exceeded, and survives a restart.
 * It runs in the browser of the test start, on its record stores.
 */
public class CacheStoreTest {

    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
    }

    @After
    public void defaults() throws Exception {
        // The test's small-limit instance is flushed and dropped before the suite's usual limits
        // are set again.
        restart();
        Options.setValue(Options.CACHE_REC_SIZE, "32768");
        Options.setValue(Options.CACHE_SIZE, "524288");
        BrowserSession.getInstance().cache = CacheStore.open();
    }

    @Before
    public void emptyCache() throws Exception {
        // The running instance is flushed and forgotten first, so no later getInstance() returns
        // an object that still refers to the stores deleted below.
        restart();
        String[] stores = {"CacheData", "CacheIndex"};
        for (int i = 0; i < stores.length; i++) {
            // A store that does not exist yet makes deleteRecordStore throw; that and any other
            // failure is ignored, since all that matters is that neither store is left.
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception none) {
            }
        }
        // With 2048 bytes a record, the 3000- and 2500-byte pages each span two records, and an
        // 8192-byte total holds two 3000-byte pages but not three.
        Options.setValue(Options.CACHE_REC_SIZE, "2048");
        Options.setValue(Options.CACHE_SIZE, "8192");
    }

    // flush the running cache and forget it, as an exit does
    private static void restart() throws Exception {
        // The private field is read directly so that no cache is created just to be flushed, and
        // it is set to null so the next getInstance() cannot return the old object.
        Field field = CacheStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        CacheStore old = (CacheStore) field.get(null);
        if (old != null) {
            old.flush();
        }
        field.set(null, null);
    }

    private static ResourceEntry entry(String url) {
        // An entry that carries only the address; store() fills in streamLength itself.
        return new ResourceEntry(1, 1, 0, url, (byte[]) null, null, 0, 0, 0, 0, 0);
    }

    private static byte[] body(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // A repeatable pattern that depends on the seed, so pages stored under different
            // addresses hold different bytes and a mix-up fails assertArrayEquals; seed 1 gives 1,
            // 8, 15, 22 and so on.
            b[i] = (byte) (i * 7 + seed);
        }
        return b;
    }

    // what PageFetcher.processResponse does for a 200 it may cache
    private static void store(String url, byte[] body, long expiry, String etag) throws IOException {
        ResourceEntry e = entry(url);
        e.streamLength = body.length;
        // The assertion fails if wrapStream hands back the plain stream instead of a caching one;
        // the headers are then added in the order the test later reads them back.
        InputStream in = CacheStore.getInstance().wrapStream(e, new ByteArrayInputStream(body));
        assertTrue(in instanceof CachingInputStream);
        CacheStore.storeHeader("Content-Encoding", "", in);
        CacheStore.storeHeader("Content-Type", "text/html", in);
        CacheStore.storeWithTtl(expiry, in);
        CacheStore.storeEtag(etag, in);
        // The tests rely on the whole body being read to -1 and the stream closed before they
        // check the page; 700-byte reads do not line up with the 2048-byte records.
        byte[] buf = new byte[700];
        while (in.read(buf, 0, buf.length) != -1) {
        }
        in.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[500];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void storedPageIsFoundReadBackAndExpires() throws IOException {
        long now = System.currentTimeMillis();
        byte[] page = body(3000, 1); // more than one 2048-byte record
        // The page is stored with one fragment and looked up with another and with none, so the
        // assertions below show the fragment plays no part in the lookup.
        store("http://a.example/page#top", page, now + 60000, "e1");
        CacheStore cache = CacheStore.getInstance();
        ResourceEntry e = entry("http://a.example/page#other");

        assertTrue(cache.isCached("http://a.example/page"));
        assertTrue(cache.hasCached(e));
        assertFalse(cache.isExpired(e));
        assertEquals("e1", cache.getEtag(e));
        assertEquals(3000, cache.getCachedLength(e));
        InputStream in = cache.openCached(e);
        // Headers come back in the order they were stored, before the body bytes.
        assertEquals("", CacheStore.readHeader("Content-Encoding", in));
        assertEquals("text/html", CacheStore.readHeader("Content-Type", in));
        assertArrayEquals(page, readAll(in));
        assertFalse(cache.isCached("http://b.example/"));
        assertTrue(cache.isExpired("http://b.example/"));

        // stale copy, then a 304 with a new max-age and ETag
        store("http://a.example/page", page, now - 1000, "e1");
        // Storing under the same address replaced the fresh copy with one whose expiry has already
        // passed.
        assertTrue(cache.isExpired(e));
        // The stream of the cached copy is passed, as for a 304; expiry and ETag change without
        // the body being written again.
        CacheStore.storeWithEtag(now + 60000, "e2", cache.openCached(e));
        assertFalse(cache.isExpired("http://a.example/page"));
        assertEquals("e2", cache.getEtag(e));

        cache.invalidate(e);
        assertFalse(cache.isCached("http://a.example/page"));
        // After invalidate, openCached still returns a stream, but one that is empty at once.
        assertEquals(-1, cache.openCached(e).read());
    }

    @Test
    public void sizeLimitEvictsLeastRecentlyUsed() throws Exception {
        long expiry = System.currentTimeMillis() + 60000;
        store("http://a.example/", body(3000, 1), expiry, "a"); // about 3.7 KB each
        // The sleeps give each store and the touch a later clock reading, so the order of last use
        // is well defined.
        Thread.sleep(5);
        store("http://b.example/", body(3000, 2), expiry, "b");
        Thread.sleep(5);
        // After this touch the order of last use is b, a; so when c pushes the total over 8192, b
        // is evicted and a is not.
        CacheStore.getInstance().touch(entry("http://a.example/"));
        Thread.sleep(5);
        store("http://c.example/", body(3000, 3), expiry, "c"); // over 8192: b goes

        CacheStore cache = CacheStore.getInstance();
        assertTrue(cache.isCached("http://a.example/"));
        assertFalse(cache.isCached("http://b.example/"));
        assertTrue(cache.isCached("http://c.example/"));
        // The page that forced the eviction reads back intact.
        assertArrayEquals(body(3000, 3), readAll(cache.openCached(entry("http://c.example/"))));
    }

    @Test
    public void indexPersistsAndOrphanRecordsAreDropped() throws Exception {
        byte[] page = body(2500, 4);
        // 2500 bytes span two 2048-byte records.
        store("http://a.example/", page, System.currentTimeMillis() + 60000, "a");
        // The instance is flushed and forgotten as at an exit, so the next getInstance() has to
        // build its state from the record stores.
        restart();
        RecordStore data = RecordStore.openRecordStore("CacheData", true);
        int orphan = data.addRecord(new byte[] { 1, 2, 3 }, 0, 3); // a page an exit cut short
        data.closeRecordStore();

        // The reopened cache still has the page and its ETag, and the data record that no index
        // entry refers to is gone, which the failing getRecord below checks.
        CacheStore cache = CacheStore.getInstance();
        assertTrue(cache.isCached("http://a.example/"));
        assertEquals("a", cache.getEtag(entry("http://a.example/")));
        assertArrayEquals(page, readAll(cache.openCached(entry("http://a.example/"))));
        data = RecordStore.openRecordStore("CacheData", true);
        try {
            data.getRecord(orphan);
            fail("orphan record kept");
        } catch (InvalidRecordIDException expected) {
        }
    }
}
