/*
 * Keeps, per image ID, encoded bytes and lazily decoded Image arrays in two parallel sets: a
 * primary set and an alternate set used for the zoomed view. Decoded images are charged against a
 * byte budget read from configuration at class load. getImages and getAltImages decode on demand
 * through decodeImages, and every store or eviction goes through storeImages, which keeps
 * totalBytes at two bytes per pixel and asks the owner to trim when it rises over memLimit.
 * Multi-frame primary images are stepped by elapsed time, with a DeadlineTimer scheduled for the
 * next frame. setClip drops decoded images whose regions miss the clip. IDs index arrays sized in
 * the constructor.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An image cache.
 *
 */
public final class ImageCache implements Palette {
    private Rect clip=null;
    private static Rect scratchClip;
    private ActiveScreen owner;
    private ImageLoader loaderThread;
    private int[] formats;
    private byte[][] rawData;
    /**
     * Decoded primary images per ID; for an animated ID, decodeImages leaves only the current
     * frame here.
     */
    private Image[][] images;
    private int[] generations;
    /**
     * Decoded alternate images, chosen by setClip when zoomed is true; only the first frame of
     * multi-frame data is kept.
     */
    private volatile Image[][] altImages;
    /**
     * Set by pin; isReady treats a pinned primary slot as ready even without encoded data.
     */
    private boolean[] pinned;
    /**
     * Rectangles where each ID's image is placed; isReady checks them for visibility and setClip
     * for overlap with the clip.
     */
    private Vector[] regions;
    private Hashtable namedImages;
    private Hashtable scaledImages;
    /**
     * Estimated bytes of decoded images in both sets, at two per pixel, changed only inside
     * storeImages.
     */
    private int totalBytes;
    /**
     * Byte budget set by the static initializer; trimTarget is half of it and is passed to the
     * owner when the budget is exceeded.
     */
    private static final int memLimit;
    private static final int trimTarget;
    private DeadlineTimer animator;
    /**
     * Per-ID frame lists of animated primary images, with the current frame's index and the time
     * it was shown (0 or less means not yet timed).
     */
    private Vector[] frames;
    private int[] frameIndex;
    private long[] frameTime;
    /**
     * Guards the joint update of totalBytes and a store slot in storeImages.
     */
    private Object lock = new Object();
    private boolean[] pinnedAlt;
    private byte[][] altData;
    private int[] altFormats;

    /**
     * Estimates the footprint: per slot, 22 bytes of fixed overhead plus 16 per non-null region,
     * the encoded primary and alternate bytes, and two bytes per pixel of decoded images in both
     * sets, then 8 for the cache itself. One slot with 100 bytes of primary data and one 10x10
     * decoded image gives 10+4+8+100+200 = 322, returned as 330. Frame lists and the named and
     * scaled tables are not counted.
     */
    public final int getMemoryUsage() {
        ImageCache cache=this;
        int dataSize =0;
        if(cache.formats!=null){
            int count = cache.formats.length;
            int dataSize1 = 0;
            int dataSize2 = 0;
            int dataSize4 = 0;
            int dataSize3 =0;
            for (int i = 0; i < count; i++) {
                dataSize3+=10; // object headers
                if (cache.rawData[i] != null) {
                    dataSize1 += cache.rawData[i].length;
                }
                if (cache.images[i] != null) {
                    for (int i2 = 0; i2 < cache.images[i].length; i2++) {
                        Image img;
                        if ((img=cache.images[i][i2]) != null) {
                            dataSize2 += (img.getWidth() * img.getHeight()) << 1;
                        }
                    }
                }
                if (cache.altImages[i] != null){
                    for (int i11 = 0; i11 < cache.altImages[i].length; i11++){
                        Image thisI;
                        if ((thisI=cache.altImages[i][i11]) != null) {
                            dataSize4 += (thisI.getWidth() * thisI.getHeight()) << 1;
                        }       
                    }
                }
                if(cache.altData[i]!=null){
                    dataSize3+=cache.altData[i].length;
                }
                dataSize3+=4; // ints
                if(cache.regions[i]!=null){
                    int dataSize33=cache.regions[i].size();
                    for (int i21 = 0; i21 < dataSize33; i21++) {
                        if (((Rect)cache.regions[i].elementAt(i21)) != null) {
                            dataSize3+=16;
                        }
                    }
                }
                dataSize3+=8;
            }
            dataSize3+=dataSize1+dataSize2+dataSize4;
            dataSize=dataSize3;
        }
        return 8+dataSize;
    }

    /**
     * Starts the image loader thread at once and sizes every per-ID array to numImages; the
     * animator is created later by startAnimator.
     */
    public ImageCache(ActiveScreen owner, int numImages) {
        this.owner = owner;
        this.loaderThread = new ImageLoader(this);
        this.loaderThread.start();
        this.formats = new int[numImages];
        this.rawData = new byte[numImages][];
        this.images = new Image[numImages][];
        this.generations = new int[numImages];
        this.altImages = new Image[numImages][];
        this.pinned = new boolean[numImages];
        this.altData = new byte[numImages][];
        this.altFormats = new int[numImages];
        this.pinnedAlt = new boolean[numImages];
        for (int i = 0; i < numImages; i++) {
            this.pinnedAlt[i] = false;
        }
        for (int i2 = 0; i2 < numImages; i2++) {
            this.pinned[i2] = false;
        }
        this.regions = new Vector[numImages];
        this.animator = null;
        this.frames = new Vector[numImages];
        this.frameIndex = new int[numImages];
        this.frameTime = new long[numImages];
        this.namedImages = new Hashtable();
        this.scaledImages = new Hashtable();
        this.totalBytes = 0;
    }

    /**
     * Installs new encoded bytes for a primary slot and clears its decoded images and animation
     * state, so the next getImages decodes them afresh. Negative IDs are ignored, and existing
     * regions are kept.
     */
    public final void setData(int imageID, int format, byte[] data) {
        if (imageID >= 0) {
            this.formats[imageID] = format;
            this.rawData[imageID] = data;
            this.images[imageID] = null;
            this.generations[imageID] = 0;
            if (this.regions[imageID] == null) {
                this.regions[imageID] = new Vector();
            }
            this.frames[imageID] = null;
            this.frameIndex[imageID] = 0;
            this.frameTime[imageID] = -1;
        }
    }

    /**
     * Synchronized on the cache, so concurrent getImages calls decode one at a time; the format is
     * the one given by the last setData for this ID.
     */
    public final synchronized Image[] getImages(int imageID) {
        return decodeImages(this.rawData,this.images,imageID,this.formats[imageID]);
    }

    /**
     * Shared decode path for both sets, chosen by which data and image arrays are passed. Returns
     * null when there is no encoded data. Otherwise it decodes only if the slot is empty, then,
     * for animated primary images, replaces the slot with the current frame.
     */
    private Image[] decodeImages(byte[][] dataStore, Image[][] imageStore, int imageID, int format){
        if (dataStore[imageID] == null) {
            return null;
        }
        int tries = 0;
        if (imageStore[imageID] == null) {
            // If already over budget before decoding, the owner is asked to trim to trimTarget,
            // and null is returned if totalBytes is still over memLimit.
            if (this.totalBytes > memLimit) {
                this.owner.setPageStatus(trimTarget);
                if (this.totalBytes > memLimit) {
                    return null;
                }
            }
            while (true) {
                try {
                    // multi-frame image format
                    if (format == 65793) {
                        // This format is parsed by MngDecoder into a frame sequence; the primary
                        // set keeps every frame, the alternate set keeps only the first.
                        MngDecoder dec;
                        (dec = new MngDecoder(dataStore[imageID])).parseFrames();
                        // the frame state below is the primary's: the overview shows an animation's first frame
                        Image[] imgs = new Image[imageStore == this.images ? dec.frames.size() : 1];
                        for (int j2 = 0; j2 < imgs.length; j2++) {
                            imgs[j2] = ((AnimationFrame) dec.frames.elementAt(j2)).image;
                        }
                        storeImages(imageStore,imageID,imgs);
                        // A frame list is kept only for primary images with more than one frame,
                        // and that list is what turns on the timed stepping below.
                        if (dec.frameCount > 1 && imageStore == this.images) {
                            this.frames[imageID] = dec.frames;
                        }
                    } else {
                        // Any other format is decoded by HostSuggester.decodeImage over the whole
                        // byte array.
                        Image[] imgs2 = HostSuggester.decodeImage(0, dataStore[imageID].length, format, imageID, dataStore[imageID], null).images;
                        storeImages(imageStore,imageID,imgs2);
                    }
                    break;
                } catch (OutOfMemoryError e) {
                    if (tries == 0) {
                        this.owner.setPageStatus(0);
                        tries++;
                    } else if (tries == 1) {
                        nWeb.flushStorage();
                        tries++;
                    } else {
                        storeImages(imageStore,imageID, null);
                        dataStore[imageID] = null;
                        break;
                    }
                } catch (Exception e2) {
                    return null;
                }
            }
        }
        // Frame delay is the current frame's frameDelay raised to at least 100 ms. If a frame was
        // shown at 1000 with delay 40, it stays until 1100: a call at 1050 keeps it and schedules
        // the animator for 1100, while a call at 1120 moves to the next frame (wrapping to 0 after
        // the last) and schedules 1220.
        if (imageStore == this.images && this.frames[imageID] != null) {
            int frameDelay;
            AnimationFrame frame;
            if ((frameDelay = (frame = (AnimationFrame) this.frames[imageID].elementAt(this.frameIndex[imageID])).frameDelay) < 100) {
                frameDelay = 100;
            }
            long minTime;
            // A frameTime of 0 or less means the frame has not been timed yet, so its clock starts
            // now.
            if (this.frameTime[imageID] > 0) {
                minTime = this.frameTime[imageID] + frameDelay;
            } else {
                minTime = System.currentTimeMillis() + frameDelay;
                this.frameTime[imageID] = System.currentTimeMillis();
            }
            Image[] frameImages;
            if (System.currentTimeMillis() < minTime) {
                if (this.animator != null) {
                    this.animator.scheduleAt(minTime);
                }
                frameImages = new Image[]{frame.image};
            } else {
                this.frameIndex[imageID]++;
                if (this.frameIndex[imageID] >= this.frames[imageID].size()) {
                    this.frameIndex[imageID] = 0;
                }
                this.frameTime[imageID] = System.currentTimeMillis();
                if (this.animator != null) {
                    this.animator.scheduleAt(this.frameTime[imageID] + frameDelay);
                }
                frameImages = new Image[]{((AnimationFrame) this.frames[imageID].elementAt(this.frameIndex[imageID])).image};
            }
            // The slot now holds a one-image array with the current frame, so later calls skip
            // decoding and only step frames; storeImages reprices totalBytes for the swap.
            storeImages(imageStore, imageID, frameImages);
        }
        return imageStore[imageID];
    }

    /**
     * Alternate-set counterpart of setData: it replaces the encoded bytes and clears decoded
     * alternate images, but leaves animation state unchanged.
     */
    public final void setAltData(int imageID, int format, byte[] data) {
        if (imageID >= 0) {
            this.altFormats[imageID] = format;
            this.altData[imageID] = data;
            this.altImages[imageID] = null;
            if (this.regions[imageID] == null) {
                this.regions[imageID] = new Vector();
            }
        }
    }

    public final void pin(int imageID) {
        this.pinned[imageID] = true;
    }

    /**
     * The only place where a slot's contents and totalBytes change. The old array's size is
     * subtracted, and the new array is kept only if it alone fits within memLimit. A too-large
     * array leaves the slot empty and drops the matching encoded data (alternate data for the
     * alternate store, primary data for any other store), so it is not decoded again.
     */
    private void storeImages(Image[][] imageStore, int imageID,Image[] images) {
        synchronized (this.lock) {
            if (imageStore[imageID] != null) {
                this.totalBytes -= sizeOf(imageStore[imageID]);
            }
            imageStore[imageID] = null;
            if (images != null) {
        
                if (sizeOf(images) <= memLimit) {
                    this.totalBytes += sizeOf(images);
                    imageStore[imageID] = images;
                }
                else {
                    (imageStore == this.altImages ? this.altData : this.rawData)[imageID] = null;
                }
            }
        }
        // The trim request is made outside the lock, and only when an array was offered, not when
        // a slot was just cleared.
        if ((images != null) && (this.totalBytes > memLimit)) {
            this.owner.setPageStatus(trimTarget);
        }
    }

    /**
     * Counts two bytes per pixel over the non-null images, so a 20x30 image counts 1200; a null
     * array counts 0.
     */
    private int sizeOf(Image[] imgs) {
        int totalBytes = 0;
        if (imgs == null)
            return 0;
        for (int j = 0; j < imgs.length; j++) {
            Image i;
            if ((i=imgs[j]) != null) {
                int w = i.getWidth();
                int h = i.getHeight();
                totalBytes+=w*h<<1;
            }
        }
        return totalBytes;
    }

    /**
     * A new DeadlineTimer is created and started only if none is alive, and it is scheduled for
     * now so frames step at once.
     */
    public final void startAnimator() {
        if ((this.animator == null) || (!this.animator.isAlive())) {
            this.animator = new DeadlineTimer(this);
            this.animator.start();
            this.animator.scheduleAt(System.currentTimeMillis());
        }
    }

    public final void stopAnimator() {
        if ((this.animator != null) && (this.animator.isAlive())) {
            this.animator.terminate();
            this.animator = null;
        }
    }

    /**
     * Loads a bundled image resource and files it under the name's hashCode, so names with equal
     * hash codes share one entry and the later put replaces the earlier one.
     */
    public final void putNamed(String name) {
        Image[] imgs = new Image[]{BrowserCanvas.loadImageResource(name)};
        this.namedImages.put(new Integer(name.hashCode()), imgs);
    }

    public final Image[] getNamed(String name) {
        return (Image[]) this.namedImages.get(new Integer(name.hashCode()));
    }

    /**
     * Returns the cached scaled image if there is one. Otherwise it restarts the loader thread if
     * needed, queues a request keyed by the name's hashCode, and reads the table again; that read
     * is still null unless the loader filled the entry in between.
     */
    public final Image[] getScaled(String name, int code) {
        Image[] imgs0 = (Image[]) this.scaledImages.get(new Integer(name.hashCode()));
        if (imgs0 == null) {
        }
        else {
            return imgs0;
        }
        if ((this.loaderThread==null)||(!this.loaderThread.isAlive())) {
            this.loaderThread = new ImageLoader(this);
            this.loaderThread.start();
        }
        this.loaderThread.enqueue(name.hashCode(), code, 1, 0);
        return (Image[])this.scaledImages.get(new Integer(name.hashCode()));
    }

    public final Image[] getAltImages(int imageID) {
        return decodeImages(this.altData,this.altImages,imageID,this.altFormats[imageID]);
    }

    public final void pinAlt(int imageID) {
        this.pinnedAlt[imageID] = true;
    }

    /**
     * Returns false as soon as any visible region, as judged by the owner, belongs to a slot with
     * neither encoded data nor a pin in the chosen set (alternate when calcAlt is true). Slot 0 is
     * never checked, and slots without regions count as ready.
     */
    public final boolean isReady(boolean calcAlt) {
        if (this.regions != null ) {
            for (int i = 1; i < this.regions.length; i++) {
                if (this.regions[i] != null) {
                    for (int j = 0; j < this.regions[i].size(); j++) {
                        Rect r = (Rect) this.regions[i].elementAt(j);
                        if (this.owner.isVisibleRect(r)) {
                            if (calcAlt){
                                if ((!this.pinnedAlt[i]) && (this.altData[i] == null)) {
                                    return false;
                                }
                            }
                            else {
                                if ((!this.pinned[i]) && (this.rawData[i] == null)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Stops the animator and loader threads and drops the owner reference; reset stops the same
     * threads but keeps owner.
     */
    public final void release() {
        if ((this.animator != null) && (this.animator.isAlive())) {
            this.animator.terminate();
            this.animator = null;
        }
        if ((this.loaderThread != null) && (this.loaderThread.isAlive())) {
            this.loaderThread.shutdown();
            this.loaderThread = null;
        }
        this.owner = null;
    }

    /**
     * Stops both threads and clears every slot's frame list and timing, while encoded and decoded
     * data stay. After this, the loader is started again only when getScaled finds it gone.
     */
    public final void reset() {
        if ((this.animator != null) && (this.animator.isAlive())) {
            this.animator.terminate();
            this.animator = null;
        }
        if ((this.loaderThread != null) && (this.loaderThread.isAlive())) {
            this.loaderThread.shutdown();
            this.loaderThread = null;
        }
        stopAnimator();
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = null;
            this.frameIndex[i] = 0;
            this.frameTime[i] = -1L;
        }
    }

    /**
     * Creates the ID's region list on first use; a rectangle already in the list, by
     * Vector.contains and so by equals, is not added again.
     */
    public final void addRegion(int imageID, Rect r) {
        if (this.regions[imageID] == null) {
            this.regions[imageID] = new Vector();
        }
        if (!this.regions[imageID].contains(r)) {
            this.regions[imageID].addElement(r);
        }
    }

    public final Vector getRegions(int imageID) {
        return this.regions[imageID];
    }

    /**
     * Sets the clip (mapped through the owner's fromZoomX when zoomed), then evicts decoded images
     * from the matching set (alternate when zoomed) whose regions all miss the clip. Slots without
     * regions are evicted too, and pinned flags are not checked. Scanning stops once totalBytes is
     * at or below thresh, so a thresh of 0 clears every slot that misses the clip.
     */
    public final synchronized void setClip(int x, int y, int w, int h, int thresh, boolean zoomed) {
        if (this.clip == null) {
        this.clip = new Rect();
        }
        if (zoomed) {
            this.clip.left = owner.fromZoomX(x);
            this.clip.top = owner.fromZoomX(y);
            this.clip.width = owner.fromZoomX(w);
            this.clip.height = owner.fromZoomX(h);
        } else {
            this.clip.left = x;
            this.clip.top = y;
            this.clip.width = w;
            this.clip.height = h;
        }
        // scratchClip is static and only receives the intersection output, which is not read.
        if (scratchClip == null) {
            scratchClip = new Rect();
        }
        Image[][] ri = zoomed ? altImages : this.images;
        for (int i = 0; (i < this.regions.length) && (this.totalBytes > thresh); i++) {
            boolean isVisible = false;
            if (ri[i] != null) {
                if ((this.regions[i] != null) && (!this.regions[i].isEmpty())) {
                    for (int j = 0; j < this.regions[i].size(); j++) {
                        if (this.clip.intersection((Rect) this.regions[i].elementAt(j), scratchClip)) {
                            isVisible = true;
                            break;
                        }
                    }
                }
                if (!isVisible) {
                    storeImages(ri,i, null);
                }
            }
        }
    }

    /**
     * These static accessors return the internal arrays and tables themselves, so changes made
     * through them act on this cache directly.
     */
    public static final boolean[] getPinned(ImageCache imageCache2) {
        return imageCache2.pinned;
    }

    public static final ActiveScreen getOwner(ImageCache imageCache2) {
        return imageCache2.owner;
    }

    /**
     * Clears one ID's decoded alternate images and returns their bytes to totalBytes.
     */
    public static final void evict(ImageCache cache, int imageID) {
        cache.storeImages(cache.altImages,imageID,null);
    }

    public static final boolean[] getPinnedAlt(ImageCache j) {
        return j.pinnedAlt;
    }

    public static final Image[][] getAltImageArray(ImageCache j) {
        return j.altImages;
    }

    public static final Hashtable getScaledTable(ImageCache j) {
        return j.scaledImages;
    }

    public static final Hashtable getNamedTable(ImageCache j) {
        return j.namedImages;
    }

    public static final byte[][] getAltData(ImageCache j) {
        return j.altData;
    }

    public static final int[] getAltFormats(ImageCache j) {
        return j.altFormats;
    }

    /**
     * Lets other classes run the private decode and store routines on any pair of data and image
     * arrays.
     */
    public static final Image[] decodeImagesFor(ImageCache cache, byte[][] dataStore,Image[][] imageStore, int imageID, int format){
        return cache.decodeImages(dataStore,imageStore,imageID,format);
    }
    public static final void storeImagesFor(ImageCache cache, Image[][] imageStore, int imageID, Image[] images){
        cache.storeImages(imageStore,imageID,images);
    }

    static {
        // The budget is the DVDecodedImageMemLimit setting in kilobytes, default 800: 800 * 1024 =
        // 819200 bytes, with trimTarget 409600.
        int mem = Integer.parseInt(nWeb.getConfig("DVDecodedImageMemLimit", "800")) * 1024;
        memLimit = mem;
        trimTarget = mem / 2;
    }
}
