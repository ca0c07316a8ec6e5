package unnamed;

/**
 * What a page load knows about its request. BrowserCanvas fills it in,
 * the parser and the renderer read it, and the new page takes it over
 * (Component.applyConfig).
 */
public final class ParseContext {
    // request id; the renderer drops the events of a load that is no longer current
    public int id = 0;
    // ResourceEntry kind of the request (23: an image shown alone)
    public int kind = 0;
    // ResourceEntry.pageId of the request
    public int pageId = -1;

    /**
     * Empty until BrowserCanvas fills them in for a load.
     */
    public String url = null;
    public String displayUrl = null;
    public String requestUrl = null;
    public String referrer = null;
    public String title = null;

    /**
     * Flags all start false; each load sets the ones that apply.
     */
    public boolean refresh = false;
    public boolean cacheable = false;
    public boolean storable = false;
    // loaded from the JAR or a file, not from the network
    public boolean local = false;
}
