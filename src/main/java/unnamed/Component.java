/*
 * Holds the state shared by every page kind plus default hooks that subclasses override. create
 * picks the concrete class, and applyConfig copies a ParseContext into the public fields and binds
 * the page to the BrowserCanvas singleton. Most other methods are empty or return null, false, 0
 * or -1. A page owns at most one TaskRunner at a time: addListener only marks it as wanted,
 * startWorker builds and starts it, setPaused, resumeWorker and runWorkerStep forward to it
 * depending on whether it is running, and stopWorker drops it. loadImage decodes a page image and
 * hands it, or null on failure, to the canvas.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Component implements Palette {
    
    public boolean isEnabled;
    public Hashtable properties = new Hashtable();
    public String title;
    public boolean isMarked = false;
    public boolean isLoaded = false;
    public boolean isCached = false;
    public boolean isSelected = false;
    public boolean isFileUrl = false;
    public boolean isFocused = false;
    public long timestamp;
    public String name;
    public boolean storable;
    public boolean refreshed;
    public TitleBar parent;
    public int viewWidth = 0;
    public Vector children;
    public int index = -1;
    public int viewHeight = 0;
    public boolean isDirty = false;
    public int pageId = -1;
    public boolean isHidden = false;

    
    public boolean isVisible = false;    
    public Vector listeners;
    public String label = null;
    public String text = null;
    public String caption = null;    
    public String sourceName;
    /**
     * Raised by addListener and lowered only when startWorker actually creates a runner; it stays
     * raised while a runner already exists.
     */
    public boolean workerPending = false;
    /**
     * Null until startWorker and again after stopWorker; every worker method checks for null
     * first, so they do nothing on a page that never had listeners.
     */
    private  TaskRunner worker;
    public String url;
    public BrowserCanvas context;
    
    public boolean isCollapsed = false;
    public Image image;
    public int scale;
    public byte[] rawData;
    
    public String hint=null;

    public int state;

    // page kind: 1 = BrowserPage (HTML), 2 = ActiveScreen
    public int viewMode = 1;
    /**
     * Read through getBackground and written only by setBackground.
     */
    private int background = -1;
    // count this page in the page-view statistics
    public boolean countVisit = false;
    // a changed select submits its form (Container.submitForm) instead of sending an event
    public boolean deferChanges = false;
    // text chosen in the text entry form
    public String pendingText = null;
    // shown again from the history cache
    public boolean restored = false;
    // which focused images show their link as a tooltip (ImageElement)
    public boolean hasImages = false;
    public boolean hasFrames = false;
    
    /**
     * Stores the scale before decoding, takes the first decoded frame from HostSuggester and keeps
     * the raw bytes beside it; any exception from decoding, such as a null array or no frames, is
     * caught and the canvas is told to show no page image.
     */
    public final void loadImage(byte[] data, int scale) {
        try {
            this.scale =scale;
            // If this line throws, image and rawData keep their previous values while scale
            // already holds the new one.
            image = HostSuggester.decodeImageAt(data, 0, data.length, scale).images[0];
            rawData=data;
            context.setPageImage(image);
        } catch (Exception e) {
            context.setPageImage(null);
        }
    }
    
   /**
    * Builds a hint only when freeResources is true and hintCount is not zero. The phrase after
    * Strings.get(11) depends on the lower-cased href: "search" is tested first, then "login", then
    * "main", so "/main/login" selects Strings.get(12). An href with none of the three shows
    * nothing. The message ends with a new line, Strings.get(14) and Strings.get(10) in quotes, and
    * goes to maybeShowHint under id 16.
    */
   public static final void showHint(String href, boolean freeResources)
   {
    if ((!freeResources) || (BrowserCanvas.hintCount == 0)) {
     return;
    }
    StringBuffer sb = new StringBuffer(Strings.get(11));
    sb.append(" ");
    if (href.toLowerCase().indexOf("search") != -1)
     sb.append(Strings.get(15));
    else if (href.toLowerCase().indexOf("login") != -1)
     sb.append(Strings.get(12));
    else {
     // No recognised keyword means no hint; nothing has reached the canvas yet at this point.
     if (href.toLowerCase().indexOf("main") == -1) {
      return; }
     sb.append(Strings.get(13));
    }
    sb.append("\n");
    sb.append(Strings.get(14));
    sb.append(" \"");
    sb.append(Strings.get(10));
    sb.append("\".");

    BrowserCanvas.getInstance().maybeShowHint(16, sb);
   }    
    
    /**
     * Copies the parse result field by field; isCached has the inverted sense, true when the
     * context is not cacheable. context, which loadImage relies on, is set here.
     */
    public final void applyConfig(ParseContext ss) {
        this.isCached=!ss.cacheable;        
        this.name = ss.requestUrl;
        this.sourceName= ss.displayUrl;
        this.pageId = ss.pageId;
        this.index = ss.kind;        
        this.text = ss.referrer;       
        this.caption=ss.title;
        this.storable = ss.storable;
        this.refreshed = ss.refresh;      
        this.context=BrowserCanvas.getInstance();
        
        // ss.url wins when present, otherwise displayUrl; if both are null setUrl leaves url
        // unchanged and getUrl falls back to name.
        if (ss.url == null) {
            this.setUrl(ss.displayUrl);
        } else {
            this.setUrl(ss.url);
        }
        this.isFileUrl = ss.local;
    }
    
    private void setUrl(String url) {
        if (url != null) {
            this.url = url;
            if (url.startsWith("file://")) {
                this.isFileUrl = true;
            }
        }
    }
    
    /**
     * Returns the explicit url, or the request url stored in name when none was set.
     */
    public final String getUrl() {
        if (this.url == null) {
            return this.name;
        }
        return this.url;
    }

    /**
     * Forwards the title to the parent TitleBar when one is attached.
     */
    public final void setTitle(String title) {
        this.title = title;
        if (this.parent != null) {
            this.parent.setTitle(title);
        }
    }
    
    public void reset() {
    }
    
    /**
     * Type 2 yields an ActiveScreen; every other value, including unknown ones, yields a
     * BrowserPage.
     */
    public final static Component create(int type) {
        if (2 == type) {
            return new ActiveScreen();
        }
        return new BrowserPage();
    }
    
    /**
     * The list is not checked, so the same listener can be added twice. The worker is only marked
     * as pending here; nothing runs until startWorker is called.
     */
    public final void addListener(SlideShow listener) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }
        this.listeners.addElement(listener);
        this.workerPending = true;
    }
    
    /**
     * Does nothing unless a listener was added since the last start and no runner currently
     * exists.
     */
    public final void startWorker() {
        if (this.workerPending && this.worker == null) {
            this.worker = new TaskRunner(this);            
            this.worker.start();
            this.workerPending = false;
        }
    }
    
    /**
     * Pause and resume requests are forwarded only while the runner reports running; otherwise
     * they are dropped.
     */
    public final void setPaused(boolean paused) {
        if ((this.worker != null) && (this.worker.running)) {
            this.worker.pause(paused);
        }
    }
    
    public final void resumeWorker() {
        if ((this.worker != null) && (this.worker.running)) {
            this.worker.requestResume();
        }
    }
    
    /**
     * Calls run directly on the caller's own thread, and only when the runner exists but is not
     * running.
     */
    public final void runWorkerStep() {
        if ((this.worker != null) && (!this.worker.running)) {
            this.worker.run();
        }
    }
    
    /**
     * Asks the runner to stop and forgets it at once without waiting. The other worker methods
     * then do nothing, and startWorker can build a new runner only after addListener marks one as
     * pending again.
     */
    public final void stopWorker() {
        if (this.worker != null) {
            this.worker.requestStop();
            this.worker = null;
        }
    }

    
    /**
     * The base page reads nothing; readFrom and load are empty here.
     */
    public void readFrom(InputStream in, int version) throws IOException {
    }
    
    public void load(ResourceEntry entry, boolean isa) throws IOException {
    }
    
    /**
     * Lookup hooks like this one return null in the base class, so callers get no item unless a
     * subclass supplies one.
     */
    public BaseComponent findItem(Object id) {
        return null;
    }

    public void setPair(Object key, Object value) {
    }
    
    public void removeItem(Object id) {
    }

    public void onActivate() {
    }

    public void setItems(Vector newChildren) {
    }
    
    public void onSelect(String url) {
    }

    public void setHandler(Node handler) {
    }

    /**
     * The base class keeps no time: getTime returns 0 and setTime ignores its argument.
     */
    public long getTime() {
        return 0L;
    }

    public void setTime(long newTime) {
    }

    public void onTick() {
    }

    public void setActive(boolean active) {
    }
    
    public void onShow() {
    }

    public void onHide() {
    }

    public void setName(String newName) {
    }

    public Node getHandler() {
        return null;
    }

    public void bind(String methodName, SelectorPanel handler)
    {
    }

    public Node getAltHandler() {
        return null;
    }

    public void addEntry(BaseComponent item) {
    }

    public void onResize(int width, int height) {
    }

    public byte[] getData() {
        return null;
    }

    public void paint(Graphics g) {
    }
    
    public void setBounds(int x, int y, int width, int height) {
    }

    public void attach(Component child) {
    }

    public void pageUp(boolean moveFocus) {
    }

    public void pageDown(boolean moveFocus) {
    }

    public void pageLeft(boolean moveFocus) {
    }

    public void pageRight(boolean moveFocus) {
    }

    public void onPointer(int x, int y, int action) {
    }
    
    public void onDestroy() {
    }
    
    public boolean isBusy() {
        return false;
    }
    
    public void onCommand(int command) {
    }
    
    public void onPause() {
    }
    
    public void onResume() {
    }
    
    public void onLoad() {
    }
    
    /**
     * Hit tests default to no match: -1 here, false from containsPoint and isHit.
     */
    public int indexAt(int x, int y) {
        return -1;
    }

    public boolean containsPoint(int x, int y) {
        return false;
    }

    public boolean isHit(int x, int y) {
        return false;
    }
    
    public void resetForm() {
    }

    public void submitForm() {
    }
    
    public void activate(BaseComponent item) {
    }

    public void fireOnFocus(BaseComponent item) {
    }

    public void fireOnBlur(BaseComponent item) {
    }
    
    public void onUpdate() {
    }
    
    public void onRefresh() {
    }

    public void onClear() {
    }
    
    public BaseComponent getSelected() {
        return null;
    }
    
    public TextSource getModel() {
        return null;
    }
    
    // page background colour, -1 for the default
    public int getBackground() {
        return this.background;
    }
    
    /**
     * Final, so subclasses can override getBackground but not how the colour is stored.
     */
    public final void setBackground(int color) {
        this.background = color;
    }
    
    public PageView getCursor() {
        return null;
    }

    public void setRange(int min, int max) {
    }
    
    public void setIndex(int value) {
    }
    
    public void onFinish() {
    }
    
    public void finishLoading() {
    }
    
    public void relayout() {
    }
    
    public void clearContent() {
    }
    
    // empties the block that page commands are filling (BrowserPage)
    public void resetCurrentEntry() {
    }
    
    public void suspendLayout() {
    }
    
    public int getScrollX() {
        return 0;
    }
    
    public int getScrollY() {
        return 0;
    }
    
    public void runCommands(String commands) {
    }
    
    public void releaseCaches() {
    }
    
    // A part of the page could not be loaded or read
    public void showError() {
        // Shows localised strings 82 and 67 through nWeb.showError.
        nWeb.showError(Strings.get(82), Strings.get(67));
    }
    
    public void updateEntry(BaseComponent item) {
    }
    
    public void removeAt(int index) {
    }
    
    /**
     * Returns -1 regardless of the index field that applyConfig sets from ss.kind.
     */
    public int getIndex() {
        return -1;
    }
    
    public UrlParams createItem(BaseComponent item) {
        return null;
    }
    
    public Vector getChildren() {
        return null;
    }

    public Vector getEntries() {
        return null;
    }
    
    public void setLayout(ImageElement model) {
    }
    
    public void onPrepare() {
    }
    
    /**
     * Defaults to false, as do isReady, isDone, requestFocus and canHandleInput below.
     */
    public boolean canClose() {
        return false;
    }
    
    public void onBegin() {
    }
    
    public void setFlagAt(int pos, boolean value) {
    }

    public void onCommit() {
    }
    
    public Vector getPending() {
        return null;
    }

    public void setHistory(Vector history) {
    }
    
    public void insertEntry(int idx, BaseComponent item) {
    }
    
    public BaseComponent getEntryAt(int idx) {
        return null;
    }
    
    public void putEntry(String key, BaseComponent item) {
    }
    
    public void setListener(VideoItem tree) {
    }
    
    public void onSave() {
    }
    
    public void onRestore() {
    }
    
    public void onReset() {
    }
    
    public void onFlush() {
    }
    
    public void addStyle(ImageElement style) {
    }
    
    public void setLocked(boolean value) {
    }
    
    public void setNamedFlag(String name, boolean value) {
    }
    
    public boolean isReady() {
        return false;
    }
    
    public boolean isDone() {
        return false;
    }
    
    public boolean requestFocus(boolean forward) {
        return false;
    }
    
    public void setHighlighted(boolean value) {
    }

    public boolean canHandleInput() {
        return false;
    }
    
    public void onEnter() {
    }
    
    public void onExit() {
    }
    
    /**
     * Length and priority both default to -1.
     */
    public int getLength() {
        return -1;
    }

    public int getPriority() {
        return -1;
    }
    
    public BaseComponent findEntry(String key) {
        return null;
    }
    
    public void setDirty(boolean value) {
    }

    public Vector getItems() {
        return null;
    }
    
    public void onBeforeDraw() {
    }
    
    public void onAfterDraw() {
    }
    
    public void onMount() {
    }
    
    public void onUnmount() {
    }

    /**
     * Focus and blur, like the other lifecycle hooks, do nothing unless overridden.
     */
    public void onFocus() {
    }

    public void onBlur() {
    }
}
