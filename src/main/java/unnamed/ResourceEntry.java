/*
 * Describes one fetch request and its response. The request side holds the trimmed URL with a
 * separate display form, the method kind, post data, referrer, request flags and target size; the
 * response side holds the stream, length, content kind and any error. Callers fill entries through
 * public fields and setters such as setStream, setContentType and setError. The copy methods
 * derive follow-up requests for a redirect, a new URL or a new method, each carrying over the
 * start time and clearing request flag 0x80.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.InputStream;

public final class ResourceEntry implements Palette {

    /**
     * Counts entries built; the delegating constructor counts once.
     */
    private static int instanceCount = 0;

    public int					id;
    public int					kind;
    /**
     * Read only by getUrl, where any non-zero value keeps post data out of the URL.
     */
    private int                 loadFlags;
    /**
     * Set at construction and copied into derived entries, so it marks the start of the whole
     * redirect chain.
     */
    private long			    startTime = 0L;
    public String			    url;
    public String			    trimmedUrl;
    public String			    displayUrl;
    public byte[]			    postData;
    public Component   page;
    public String         referrer;
    public int					requestFlags = 0;
    public int					fitWidth = -1;
    public int                  fitHeight = -1;
    public int                  pageId = -1;
    public int                  sourceId = -1;
    public boolean              noCache = false;
    public boolean				secure = false;
    public int					fetchMode = 0;
    public int					contentKind = 0;
    private String			    cachedName = null;
    public String			    redirectUrl = null;
    public InputStream			inputStream;
    public int					streamLength;
    public int					contentLength = 0;
    
    public int					scalePercent = 100;
    public boolean				done = false;
    public int					slot = -1;
    public ImageElement			element;
    public String                altUrl;
    public int                   redirectCount = 0;
    public Throwable          error = null;
    public String			    errorMessage = null;
    public boolean				reloaded = false;
    public boolean				ignoreErrors = false;
    public boolean				   fromCache = false;
    public boolean				replayed= false;
    // response status (HTTP code or 2001-2006)
    public int					responseCode = 0;
    // image slot of an inline image (0 = page icon, -1 = the image without index)
    public int					imageIndex = -1;
    public int					startOffset = 0;
    // image-map area handed to the element
    public int					focusChange = 0;
    // image belongs to the zoomed set
    public boolean				scaled = false;
    public boolean				aborted = false;
    // request takes part in the cache
    public boolean				revalidate = false;
    public boolean				optimized = false;
    public boolean				downloadable = false;
    public boolean				chunked = false;
    // load into the current page
    public boolean				internalNav = false;
    public boolean				refresh = false;
    // frame the response is rendered into
    public String			    target = null;

    /**
     * Trims the URL and displays it unchanged at first; a null URL takes its secure flag from the
     * browser canvas.
     */
    public ResourceEntry(int i, int j, int k, String s, byte[] abyte0, String s1, int l, int i1, int j1, int k1, int l1) {

        ++ResourceEntry.instanceCount;
        this.id = i;
        this.kind = j;
        this.loadFlags = k;
        if (s != null) this.trimmedUrl = s.trim();
        else this.trimmedUrl = s;
        this.displayUrl = this.trimmedUrl;
        this.postData = abyte0;
        this.referrer = s1;
        this.requestFlags = l;
        this.fitWidth = i1;
        this.fitHeight = j1;
        this.pageId = k1;
        this.sourceId = l1;
        this.startTime = System.currentTimeMillis();
        if (s == null) this.secure = BrowserCanvas.getInstance().isSecure();
    }

    /**
     * Same as the first constructor, but carries the owning page instead of post data.
     */
    public ResourceEntry(int i, int j, int k, String s, String s1, int l, int i1, int j1, int k1, int l1, Component component) {

        ++ResourceEntry.instanceCount;
        this.id = i;
        this.kind = j;
        this.loadFlags = k;
        if (s != null) this.trimmedUrl = s.trim();
        else this.trimmedUrl = s;
        this.displayUrl = this.trimmedUrl;
        this.page = component;
        this.referrer = s1;
        this.requestFlags = l;
        this.fitWidth = i1;
        this.fitHeight = j1;
        this.pageId = k1;
        this.sourceId = l1;
        this.startTime = System.currentTimeMillis();
        if (s == null) this.secure = BrowserCanvas.getInstance().isSecure();
    }

    /**
     * Always builds an entry of kind 10 with requestFlags 8, no post data and sourceId -1. Only i,
     * s, s1, i1, j1 and k1 come from the arguments, and the image element is attached afterwards.
     */
    public ResourceEntry(int i, int j, int k, String s, byte[] abyte0, String s1,int l, int i1, int j1, int k1, int l1, ImageElement imageElement) {

        this(i, 10, 0, s, null, s1, 8, i1, j1, k1, -1);
        this.element = imageElement;
    }

    /**
     * When loadFlags is 0 and post data is present, returns trimmedUrl followed by "?" and the
     * post data's string form; otherwise returns trimmedUrl alone.
     */
    public final String getUrl() {

        return this.loadFlags != 0 || this.postData == null ? this.trimmedUrl : new StringBuffer().append(this.trimmedUrl).append("?").append(this.postData.toString()).toString();
    }

    /**
     * Sets bit 0x100 in requestFlags; the mask argument does not affect the result.
     */
    public final void markNoCache(int mask) {

        this.requestFlags |= 0x100;
    }

    /**
     * True when any bit of mask is set in requestFlags.
     */
    public final boolean hasFlag(int mask) {

        return (this.requestFlags & mask) != 0 ? true : false;
    }

    public final void setStream(InputStream inputstream, int i) {

        this.inputStream = inputstream;
        this.streamLength = i;
    }

    /**
     * A declared contentLength wins when non-zero; otherwise the length passed to setStream is
     * used.
     */
    public final int getLength() {

        return this.contentLength != 0 ? this.contentLength : this.streamLength;
    }

    /**
     * Close errors are swallowed and the field is cleared, so repeated calls do nothing further.
     */
    public final void closeStream() {

        try {
            if (this.inputStream != null) this.inputStream.close();
        } catch (Exception _ex) {}
        this.inputStream = null;
    }

    /**
     * Prefix order matters: text/nwebsettings is tested before text, which would match it too.
     * Image subtypes go by suffix, and an unknown image subtype or other type leaves contentKind
     * unchanged. Every text code has bit 4096 (4352 for dv does too) and every image code has bit
     * 65536, which isTextType and isImageType test.
     */
    public final void setContentType(String s) {

        if (s == null) return;
        if (s.startsWith("text/nwebsettings")) this.contentKind = 4113;
        else if (s.startsWith("dv")) this.contentKind = 4352;
        else if (s.startsWith("text")) this.contentKind = 4097;
        else if (s.startsWith("image"))
            if (s.endsWith("png")) this.contentKind = 65537;
            else if (s.endsWith("banded")) this.contentKind = 65552;
            else if (s.endsWith("jpg") || s.endsWith("jpeg")) this.contentKind = 65553;
            else if (s.endsWith("mng")) this.contentKind = 65793;
    }

    public final boolean isImageType() {

        return (this.contentKind & 65536) != 0 ? true : false;
    }

    public final boolean isTextType() {

        return (this.contentKind & 4096) != 0 ? true : false;
    }

    public final void setError(Throwable throwable) {

        // Out of memory also sets a message from Strings entry 95 and asks nWeb to flush storage;
        // the error is stored in every case.
        if (throwable instanceof OutOfMemoryError) {
            this.errorMessage = Strings.get(95);
            nWeb.flushStorage();
        }
        this.error = throwable;
    }

    public final ResourceEntry copyForRedirect() {

        // An empty or missing redirect target falls back to the base of the current URL.
        String s = this.redirectUrl == null || this.redirectUrl.length() == 0 ? UrlHelper.resolveUrl(null, UrlHelper.baseUrl(this.trimmedUrl)) : UrlHelper.resolveUrl(null, this.redirectUrl);
        String s1 = this.referrer;
        byte abyte0[] = null;
        // Bit 0x80 is dropped from the flags, so 0x188 & -129 gives 0x108; loadFlags is 0 and no
        // post data is sent.
        ResourceEntry resourceentry = new ResourceEntry(this.id, this.kind, 0, s, abyte0, s1, this.requestFlags & -129, this.fitWidth, this.fitHeight, this.pageId, this.sourceId);
        // Keeps the displayed URL and the start time, and counts one more redirect.
        resourceentry.displayUrl = this.displayUrl;
        resourceentry.redirectCount = this.redirectCount + 1;
        resourceentry.startTime = this.startTime;
        return resourceentry;
    }

    public final ResourceEntry copyWithUrl(String s) {

        String s1 = this.referrer;
        byte abyte0[] = null;
        // The new URL is fetched as kind 10 with no page or source id; only noCache and the start
        // time carry over.
        ResourceEntry resourceentry = new ResourceEntry(this.id, 10, 0, s, abyte0, s1, this.requestFlags & -129, this.fitWidth, this.fitHeight, -1, -1);
        resourceentry.startTime = this.startTime;
        resourceentry.noCache = this.noCache;
        return resourceentry;
    }

    public final ResourceEntry copyWithMethod(int i, byte[] abyte0) {

        String s = this.referrer;
        // The same URL with method kind i and new post data.
        ResourceEntry resourceentry = new ResourceEntry(this.id, i, 0, this.trimmedUrl, abyte0, s, this.requestFlags & -129, this.fitWidth, this.fitHeight, this.pageId, this.sourceId);
        resourceentry.startTime = this.startTime;
        // The slot carries over only for kind 5, and displayUrl falls back to the referrer when
        // there is no URL.
        if (i == 5) resourceentry.slot = this.slot;
        resourceentry.altUrl = this.altUrl;
        if (this.trimmedUrl != null) resourceentry.displayUrl = this.trimmedUrl;
        else resourceentry.displayUrl = s;
        return resourceentry;
    }
}
