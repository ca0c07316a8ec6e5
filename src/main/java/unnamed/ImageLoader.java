/*
 * Background worker that takes image jobs from a bounded queue, rescales each set of frames by a
 * zoom factor, and stores the results back into the ImageCache it was built with. Callers add jobs
 * with enqueue, which wakes the thread. run takes jobs from the head of the queue under the
 * queue's own lock, and sleeps on that lock while the queue is empty. After each job it merges the
 * visible regions of the updated image into one rectangle and passes it, in batches, to the cache
 * owner's setViewRect. shutdown sets a volatile flag and wakes the thread so the loop can end.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader extends Thread {
    /**
     * Upper bound on waiting jobs; enqueue drops a request when this many are already queued.
     */
    private static final int MAX_QUEUED = 32;

    private final ImageCache cache;
    /**
     * Volatile so the loop in run sees a shutdown call made from another thread without taking a
     * lock.
     */
    private volatile boolean stopRequested;
    /**
     * Job queue shared by enqueue and run; each change to it, and the wait/notify pairing,
     * synchronizes on this Vector itself.
     */
    private Vector requests;
    /**
     * Union of visible regions waiting to be redrawn; it is created on first use and reset with
     * clear after each flush.
     */
    private Rect batch;

    public ImageLoader(ImageCache owner) {
        this.cache = owner;
        this.stopRequested = false;
        this.requests = new Vector(MAX_QUEUED);
        this.batch = null;
    }

    public final void enqueue(int index, int scale, int alt, int deferDecode) {
        synchronized (requests) {
            // Job layout is {cache index, zoom, kind, defer flag}; jobs built here always have
            // kind 1 and defer 0.
            int[] job = new int[] { index, scale, 1, 0 };
            if (!requests.contains(job) && requests.size() < MAX_QUEUED) {
                requests.addElement(job);
            }
            // Notifies even when the job was dropped, so a sleeping worker still rechecks the
            // queue.
            requests.notifyAll();
        }
    }

    public final void run() {
        // Count of visible regions merged since the worker last went idle; it drives the every-50
        // flush below.
        int processed = 0;
        while (!stopRequested) {
            try {
                int[] job = null;
                synchronized (requests) {
                    if (requests.size() > 0) {
                        job = (int[]) requests.elementAt(0);
                        requests.removeElementAt(0);
                    }
                }

                if (job == null) {
                    processed = 0;
                    synchronized (requests) {
                        try {
                            // Rechecking emptiness and the stop flag under the lock keeps the
                            // thread from sleeping after a notify that already happened, such as a
                            // shutdown between the dequeue and here.
                            if (requests.isEmpty() && !stopRequested) {
                                requests.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }

                // Jobs of any kind other than 1 are dropped when their cache slot is pinned.
                if (job[2] != 1 && ImageCache.getPinned(cache)[job[0]]) {
                    continue;
                }

                int cacheIndex = job[0];
                boolean decoded = false;
                // On OutOfMemoryError, free memory and try again; the third time, give the image up
                for (int attempt = 0; attempt < 3 && !decoded; attempt++) {
                    try {
                        int i = job[0];
                        ImageLoader loader = this;
                        int kind = job[2];
                        int zoom = job[1];
                        int defer = job[3];
                        // Kind 0 is finished if the alternate image array already holds this slot;
                        // setting decoded ends the retry loop through its condition.
                        if (kind == 0 && ImageCache.getAltImageArray(loader.cache)[i] != null) {
                            decoded = true;
                            continue;
                        } else if (kind != 1
                                || ImageCache.getScaledTable(loader.cache).get(new Integer(i)) == null) {
                            // Source frames come from the named table for kind 1, are decoded from
                            // the alternate data when the defer flag is 1, and otherwise come from
                            // getImages.
                            Image[] original;
                            if (kind == 1) {
                                original = (Image[]) ImageCache.getNamedTable(loader.cache).get(new Integer(i));
                            } else if (defer == 1) {
                                original = ImageCache.decodeImagesFor(loader.cache,
                                        ImageCache.getAltData(loader.cache),
                                        ImageCache.getAltImageArray(loader.cache),
                                        i, ImageCache.getAltFormats(loader.cache)[i]);
                            } else {
                                original = loader.cache.getImages(i);
                            }

                            if (original != null) {
                                Image[] scaled = new Image[original.length];
                                int targetWidth = 0;
                                if (original[0] != null) {
                                    // Rounds width times zoom over 10000 to the nearest integer:
                                    // width 7 at zoom 5000 gives (70000 + 10000) / 20000 = 4, and
                                    // a result of 0 is raised to 1. The width of frame 0 is used
                                    // for every frame.
                                    targetWidth = (2 * original[0].getWidth() * zoom + 10000) / 20000;
                                    if (targetWidth == 0) {
                                        targetWidth = 1;
                                    }
                                }

                                for (int frame = 0; frame < original.length; frame++) {
                                    if (original[frame] != null) {
                                        // Height is rounded the same way for each frame; if frame
                                        // 0 was null the width stays 0 and no frame is scaled.
                                        int targetHeight = (2 * original[frame].getHeight() * zoom + 10000) / 20000;
                                        if (targetHeight == 0) {
                                            targetHeight = 1;
                                        }
                                        if (targetHeight > 0 && targetWidth > 0) {
                                            scaled[frame] = HistoryEntry.scaleImage(original[frame], targetWidth, targetHeight);
                                        }
                                    }
                                }

                                // Kind 1 results go into the scaled table keyed by index; other
                                // kinds are stored in the alternate image array.
                                if (kind == 1) {
                                    ImageCache.getScaledTable(loader.cache).put(new Integer(i), scaled);
                                } else {
                                    ImageCache.storeImagesFor(loader.cache, ImageCache.getAltImageArray(loader.cache), i, scaled);
                                }
                            } else {
                                // A slot with no source frames is marked in the pinned-alternate
                                // array.
                                ImageCache.getPinnedAlt(loader.cache)[i] = true;
                            }
                            decoded = true;
                            continue;
                        } else {
                            decoded = true;
                            continue;
                        }
                    } catch (OutOfMemoryError oom) {
                        // Each failed attempt frees memory in a different way before the next try:
                        // first setPageStatus(0), then flushStorage, and on the last one the slot
                        // is evicted and pinned in both arrays so later jobs skip it.
                        if (attempt == 0) {
                            ImageCache.getOwner(cache).setPageStatus(0);
                        } else if (attempt == 1) {
                            nWeb.flushStorage();
                        } else {
                            ImageCache.evict(cache, cacheIndex);
                            ImageCache.getPinned(cache)[cacheIndex] = true;
                            ImageCache.getPinnedAlt(cache)[cacheIndex] = true;
                        }
                    }
                }

                Vector dirty;
                // Only jobs other than kind 1 whose alternate images now exist add their regions
                // to the redraw batch.
                if (job[2] != 1 && ImageCache.getAltImageArray(cache)[job[0]] != null && (dirty = cache.getRegions(job[0])) != null) {
                    if (batch == null) {
                        batch = new Rect();
                    }
                    for (int regionIndex = 0; regionIndex < dirty.size(); regionIndex++) {
                        Rect region = (Rect) dirty.elementAt(regionIndex);
                        if (ImageCache.getOwner(cache).isVisibleRect(region)) {
                            processed++;
                            // An empty batch takes the first visible region as it is; later
                            // regions grow it through expandTo.
                            if (batch.width == 0 || batch.height == 0) {
                                batch.copyFrom(region);
                            } else {
                                batch.expandTo(region.left, region.top, region.width, region.height);
                            }
                        }
                    }
                }

                // Flushes when the count is a multiple of 50, which includes zero, or when no job
                // is waiting, then yields the processor.
                if (batch != null && (processed % 50 == 0 || requests.isEmpty())) {
                    ImageCache.getOwner(cache).setViewRect(batch.left, batch.top, batch.width, batch.height);
                    batch.clear();
                    Thread.yield();
                }
            } catch (Throwable err) {
                // Any error is printed and the loop goes on with the next job, so one bad image
                // does not stop the worker.
                err.printStackTrace();
            }
        }
    }

    public final void shutdown() {
        stopRequested = true;
        synchronized (requests) {
            // Wakes a worker blocked in wait so it rereads stopRequested and leaves the loop.
            requests.notifyAll();
        }
    }
}
