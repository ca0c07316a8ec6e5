/*
 * Displays a page that arrives as a binary stream. readFrom parses a global header section, an
 * optional strings section and a command section, and hands each command to a drawing list, a
 * focusable-region table or a resource table according to its opcode class. The screen keeps a
 * main scrollable layer and a lazily created scaled layer, and currentLayer decides which one
 * painting, scrolling and key handling go to. Image bytes that arrive later through load are
 * stored in an ImageCache, and their repaints are batched into one growing rectangle. navDepth and
 * layerStates gate switching between the two layers through requestFocus and containsPoint.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActiveScreen extends Component
{
    /**
     * When true and the header's show-in-zoom-in byte is 0 or absent, readFrom opens the page in
     * the scaled layer; otherwise the page opens in whatever layer is current.
     */
    public static boolean useSectionFlag = true;
    
    public static Image pointerImage = BrowserCanvas.loadImageResource( "mouse_pointer.png");
    public static Image handImage;
    public static Image editImage;
    public boolean visible = true;
    
    static {
        ActiveScreen.handImage = BrowserCanvas.loadImageResource( "mouse_hand.png");
        ActiveScreen.editImage = BrowserCanvas.loadImageResource( "mouse_edit.png");
    }
    
    public ActiveScreen() {
        super();
    }
    
    private static Image padlockSecureImage = BrowserCanvas.loadImageResource( "padlockSecure.png");
    private static Image padlockNotSecureImage = BrowserCanvas.loadImageResource( "padlockNotSecure.png");
    
    /**
     * A shared 100-entry table that the static block below fills with the third button colour. It
     * is public, so other classes read it directly.
     */
    public static final int[] colorBuffer = new int[100];
    private DrawList paintingCommands;
    public RegionTable focusableAreas;
    public ResourceTable resourceTable;
    public ImageCache images;
    public StreamBuffer pageReader;
    /**
     * 16777215 is 0xFFFFFF. readFrom replaces it from header field 8, and attach copies it from a
     * previous screen.
     */
    public int bgColor = 16777215;
    /**
     * clipAndRepaint adds this offset and offsetY to every repaint request to turn view
     * coordinates into canvas coordinates; setRange sets both.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private ScrollableItem mainLayer;
    private ScrollableItem zoomLayer;
    /**
     * Points at mainLayer or zoomLayer. Within this class it is written only through
     * setCurrentLayer, and paint, load and readFrom use it without a null check, so it must be set
     * before they run.
     */
    private ScrollableItem currentLayer;
    public FogOverlay pageState;
    private ScrollBar overlayLeft = null;
    private ScrollBar overlayRight = null;
    /**
     * Byte offset of the strings section's id word, recorded by readFrom. readPageString reads
     * relative to this offset, so a string index counts from the id word, not from the first
     * string byte.
     */
    private int stringsOffset = 0;
    /**
     * Holds one slot per view mode. readFrom and requestFocus(true) set slot 0 to 2;
     * requestFocus(false) and containsPoint set slot 1 to 1; isReady and isDone read the slots.
     */
    private int[] layerStates;
    /**
     * Stays -1 until readFrom sets it to 0 (page opened scaled) or 1. requestFocus(true)
     * decrements it, while requestFocus(false) and a zoom-layer key 1029 in containsPoint
     * increment it.
     */
    private int navDepth;
    /**
     * Union of visible image regions waiting to be repainted. load creates it lazily, and onResume
     * discards it.
     */
    private Rect updateRect;
    /**
     * Counts regions merged into updateRect. load flushes the rectangle once the count exceeds 20,
     * and setting it to 21 forces a flush in the same call.
     */
    private int pendingUpdates = 0;
    private Rect scratchRect = null;
    private Rect viewClip = null;
    private boolean scrolled = false;
    
    static {
        for (int i = 0; i < ActiveScreen.colorBuffer.length; ++i) {
            ActiveScreen.colorBuffer[i] = Palette.BUTTON_COLORS[2];
        }
    }
    
    /**
     * Adds the sizes that each owned part reports to a fixed 41, plus 4 bytes per layerStates
     * entry and 32 per scroll bar. For example, with only the two-entry layerStates present the
     * result is 41 + 8 = 49.
     */
    public final int estimateSize() {
        int size = 41;
        if (this.paintingCommands != null) {
            size += this.paintingCommands.estimateSize();
        }
        if (this.focusableAreas != null) {
            size += this.focusableAreas.getByteSize();
        }
        if (this.resourceTable != null) {
            size += this.resourceTable.byteSize();
        }
        if (this.images != null) {
            size += this.images.getMemoryUsage();
        }
        if (this.pageReader != null) {
            size += this.pageReader.memoryUsage();
        }
        if (this.layerStates != null) {
            size += this.layerStates.length << 2;
        }
        if (this.overlayLeft != null) {
            size += 32;
        }
        if (this.overlayRight != null) {
            size += 32;
        }
        if (this.pageState != null) {
            size += this.pageState.estimateSize();
        }
        return size;
    }
    
    {
        (this.mainLayer = new ScrollableItem(this)).handler = (this.pageState = new FogOverlay(this));
        // This instance initializer runs after super() in the constructor. It builds the main
        // layer with the FogOverlay as its handler, and viewMode 2 gives layerStates one slot for
        // each layer mode.
        this.mainLayer.moveToTarget();
        this.viewMode = 2;
        this.layerStates = new int[this.viewMode];
        for (int i = 0; i < this.layerStates.length; ++i) {
            this.layerStates[i] = 0;
        }
        this.navDepth = -1;
    }
    
    @Override
    public final void onPause() {
    }
    
    @Override
    public final void onResume() {
        // Drops the parent and pending repaint area and resets cached images. It re-applies the
        // image clip with status 0 only when a cache exists, because setPageStatus would return
        // early without one.
        this.parent = null;
        if (this.images != null) {
            this.images.reset();
            this.setPageStatus(0);
        }
        if (this.paintingCommands != null) {
            this.paintingCommands.clearDirtyRect();
        }
        if (this.resourceTable != null) {
            this.resourceTable.closeDialog();
        }
        this.updateRect = null;
    }
    
    /**
     * Passes the active layer's scroll position and content size to the image cache and zeros for
     * the inactive one. The last argument tells which call is for the scaled layer. For example,
     * if the main layer is active at scroll (0,120) with size 240x300, the calls are
     * setClip(0,120,240,300,status,false) and setClip(0,0,0,0,status,true). It does nothing until
     * the zoom layer has been created.
     */
    public final void setPageStatus(final int status) {
        if (this.zoomLayer == null || this.mainLayer == null || this.images == null) {
            return;
        }
        int mainX = 0;
        int mainY = 0;
        int mainWidth = 0;
        int mainHeight = 0;
        int zoomX = 0;
        int zoomY = 0;
        int zoomWidth = 0;
        int zoomHeight = 0;
        if (this.currentLayer.zoom == 2) {
            zoomX = this.zoomLayer.scrollX;
            zoomY = this.zoomLayer.scrollY;
            zoomWidth = this.zoomLayer.contentWidth;
            zoomHeight = this.zoomLayer.contentHeight;
        }
        else {
            mainX = this.mainLayer.scrollX;
            mainY = this.mainLayer.scrollY;
            mainWidth = this.mainLayer.contentWidth;
            mainHeight = this.mainLayer.contentHeight;
        }
        this.images.setClip(mainX, mainY, mainWidth, mainHeight, status, false);
        this.images.setClip(zoomX, zoomY, zoomWidth, zoomHeight, status, true);
    }
    
    @Override
    public final void onLoad() {
        // Forgets the painting commands and releases the image cache, so estimateSize and load see
        // neither of them until readFrom builds new ones.
        this.parent = null;
        if (this.paintingCommands != null) {
            this.paintingCommands = null;
        }
        if (this.images != null) {
            this.images.release();
            this.images = null;
        }
    }
    
    @Override
    public final void onReset() {
        // Recomputes the active layer's bounds and restarts the image animator if a cache exists.
        if (this.currentLayer != null) {
            this.currentLayer.updateBounds();
        }
        if (this.images != null) {
            this.images.startAnimator();
        }
    }
    
    /**
     * Does nothing when the size is unchanged. A height-only change, such as 240x320 to 240x280,
     * calls refreshLayers(false) and leaves the scaled layer's layout alone; any width change lays
     * out both layers again.
     */
    public final void onResize(final int width, final int height) {
        if (this.viewHeight == height && this.viewWidth == width) {
            return;
        }
        if (this.viewWidth == width) {
            this.viewHeight = height;
            this.refreshLayers(false);
            return;
        }
        this.viewHeight = height;
        this.viewWidth = width;
        this.refreshLayers(true);
    }
    
    public final void setRange(final int x, final int y) {
        this.offsetX = x;
        this.offsetY = y;
    }
    
    /**
     * The main layer is prepared and, on request, the scaled layer is laid out again before the
     * active layer's bounds are updated; then the full view is queued for repaint. The cast holds
     * because zoomLayer is only ever created as a ScaledViewport here.
     */
    private void refreshLayers(final boolean relayoutZoom) {
        if (this.mainLayer != null) {
            this.mainLayer.onPrepare();
        }
        if (this.zoomLayer != null && relayoutZoom) {
            ((ScaledViewport)this.zoomLayer).layoutNormal();
        }
        if (this.currentLayer != null) {
            this.currentLayer.updateBounds();
        }
        this.clipAndRepaint(0, 0, this.viewWidth, this.viewHeight);
    }
    
    /**
     * The stream starts with a short section id that must be 1 and an int byte count for the
     * global fields. Each field is a short id, a short size and then size bytes, and remaining
     * counts down by 4 plus size per field. For example, a background field costs 2 + 2 + 4 = 8
     * bytes. Known ids must have the exact size or an IOException is thrown.
     */
    public final void readFrom(final InputStream stream, final int length) throws IOException {
        this.pageReader = new StreamBuffer(stream, length);
        short jumpX = 0;
        short jumpY = 0;
        byte showInZoomIn = 0;
        int pos = 0;
        if (this.pageReader.readShort(0) != 1) {
            throw new IOException("SectionIdPageGlobal expected");
        }
        pos += 2;
        int remaining = this.pageReader.readInt(2);
        pos += 4;
        while (remaining > 0) {
            final short id = this.pageReader.readShort(pos);
            pos += 2;
            remaining -= 2;
            final short size = this.pageReader.readShort(pos);
            pos += 2;
            remaining -= 2;
            if (size < 0) {
                throw new IOException("PageGlobal field length invalid");
            }
            switch (id) {
                case 1: {
                    if (size != 4) {
                        throw new IOException("PageGlobalPageDimentionsId length expected 4");
                    }
                    this.mainLayer.areaWidth = this.pageReader.readShort(pos);
                    pos += 2;
                    remaining -= 2;
                    this.mainLayer.areaHeight = this.pageReader.readShort(pos);
                    pos += 2;
                    remaining -= 2;
                    // New page dimensions relay out both layers at once, so later fields and
                    // commands see the new area.
                    this.refreshLayers(true);
                    continue;
                }
                case 2: {
                    if (size != 4) {
                        throw new IOException("PageGlobalJumpToPositionId length expected 4");
                    }
                    // The jump target is held until the command section and applied to the current
                    // layer just before commands are parsed.
                    jumpX = this.pageReader.readShort(pos);
                    pos += 2;
                    remaining -= 2;
                    jumpY = this.pageReader.readShort(pos);
                    pos += 2;
                    remaining -= 2;
                    continue;
                }
                case 3: {
                    if (size != 2) {
                        throw new IOException("PageGlobalNumPaintingCommandsId length expected 2");
                    }
                    final short count = this.pageReader.readShort(pos);
                    // Counts are rejected when negative because they size the new tables. For the
                    // same reason, fields 3 to 6 must come before any opcode of their class.
                    if (count < 0) {
                        throw new IOException("PageGlobalNumPaintingCommandsId count invalid");
                    }
                    pos += 2;
                    remaining -= 2;
                    this.paintingCommands = new DrawList(count, this);
                    continue;
                }
                case 4: {
                    if (size != 2) {
                        throw new IOException("PageGlobalNumFocusableAreasId length expected 2");
                    }
                    final short count = this.pageReader.readShort(pos);
                    if (count < 0) {
                        throw new IOException("PageGlobalNumFocusableAreasId count invalid");
                    }
                    pos += 2;
                    remaining -= 2;
                    this.focusableAreas = new RegionTable(count, this);
                    continue;
                }
                case 5: {
                    if (size != 2) {
                        throw new IOException("PageGlobalNumControlsId length expected 2");
                    }
                    final short count = this.pageReader.readShort(pos);
                    if (count < 0) {
                        throw new IOException("PageGlobalNumControlsId count invalid");
                    }
                    pos += 2;
                    remaining -= 2;
                    this.resourceTable = new ResourceTable(count, this);
                    // The FogOverlay shares this resource table as its tiles.
                    this.pageState.tiles = this.resourceTable;
                    continue;
                }
                case 6: {
                    if (size != 2) {
                        throw new IOException("PageGlobalNumImagesId length expected 2");
                    }
                    final short count = this.pageReader.readShort(pos);
                    if (count < 0) {
                        throw new IOException("PageGlobalNumImagesId count invalid");
                    }
                    pos += 2;
                    remaining -= 2;
                    this.images = new ImageCache(this, count);
                    continue;
                }
                case 7: {
                    // The title is read as size bytes of UTF data; a negative size was already
                    // rejected above.
                    final String title = this.pageReader.readUtf(pos, size);
                    this.setTitle(title);
                    pos += size;
                    remaining -= size;
                    continue;
                }
                case 8: {
                    if (size != 4) {
                        throw new IOException("PageGlobalBgColorId length expected 4");
                    }
                    this.bgColor = this.pageReader.readInt(pos);
                    pos += size;
                    remaining -= size;
                    continue;
                }
                case 13: {
                    if (size != 1) {
                        throw new IOException("PageGlobalShowInZoomInId length expected 1");
                    }
                    showInZoomIn = this.pageReader.readByte(pos);
                    pos += size;
                    remaining -= size;
                    continue;
                }
                // Unknown field ids are skipped by their declared size, so extra fields pass
                // without error.
                default: {
                    pos += size;
                    remaining -= size;
                    continue;
                }
            }
        }
        // section 2 holds the page strings, section 3 the commands
        int sectionId = this.pageReader.readShort(pos);
        // The whole strings section is skipped here: 2 bytes of id, 4 bytes of length, then the
        // data. For example, a length of 100 at pos 50 puts the next section id at 156. Its
        // strings are read on demand through readPageString.
        if (sectionId == 2) {
            this.stringsOffset = pos;
            pos += 2;
            final int stringsLength = this.pageReader.readInt(pos);
            if (stringsLength < 0) {
                throw new IOException("SectionIdPageStrings length invalid");
            }
            pos += 4 + stringsLength;
            sectionId = this.pageReader.readShort(pos);
        }
        if (sectionId == 3) {
            pos += 2;
            int commandsLength = this.pageReader.readInt(pos);
            pos += 4;
            // Opening scaled makes the zoom layer the target and steps it in directions -2 and -1
            // (vertical and horizontal, as onPointer maps them). The image animator is then
            // stopped, so the image cache must already exist from field 6. navDepth becomes 0 in
            // this branch and 1 in the other.
            if (ActiveScreen.useSectionFlag && showInZoomIn == 0) {
                if (this.currentLayer != this.zoomLayer) {
                    if (this.zoomLayer == null) {
                        this.zoomLayer = new ScaledViewport(this, this.mainLayer);
                    }
                    this.zoomLayer.moveToTarget();
                    this.zoomLayer.handleKey(-2, 0, false, true);
                    this.zoomLayer.handleKey(-1, 0, false, true);
                    this.images.stopAnimator();
                }
                this.navDepth = 0;
            }
            else {
                // A screen attached to a previous one (isFocused) and given 0xFFFF for both jump
                // coordinates keeps the position copied in attach, and no jump is made. Otherwise
                // the current layer is reset to the origin. The mask matters because the short -1
                // equals 0xFFFF only after masking.
                if (this.isFocused && (jumpX & 0xFFFF) == 0xFFFF && (jumpY & 0xFFFF) == 0xFFFF) {
                    jumpX = 0;
                    jumpY = 0;
                }
                else {
                    ScrollableItem.placeAt(this.currentLayer, 0, 0, 0, 0);
                }
                if (this.zoomLayer == null) {
                    this.zoomLayer = new ScaledViewport(this, this.mainLayer);
                }
                this.navDepth = 1;
            }
            this.layerStates[0] = 2;
            boolean done = false;
            if (jumpX != 0 || jumpY != 0) {
                this.currentLayer.scrollToPoint(jumpX, jumpY, true);
            }
            // The full view is queued for repaint before the command loop starts.
            this.onAfterDraw();
            do {
                // Opcode 12 ends the section, as does reaching the stream length or running out of
                // the commands byte count. classify picks the table that parses each command; that
                // table returns the bytes it consumed, and a value of 0 or less breaks out of the
                // loop. Thread.yield lets other threads run between commands on long pages.
                final int opcode = this.pageReader.readByte(pos) & 0xFF;
                if (opcode == 12 || pos >= length || commandsLength <= 0) {
                    done = true;
                }
                else {
                    int consumed = -1;
                    switch (UrlParams.classify(opcode)) {
                        case 0: {
                            consumed = this.paintingCommands.addElement(opcode, pos);
                            break;
                        }
                        case 1: {
                            consumed = this.focusableAreas.add(opcode, pos);
                            break;
                        }
                        case 2: {
                            consumed = this.resourceTable.handleEvent(opcode, pos);
                            break;
                        }
                        default: {
                            throw new IOException("Invalid opcode command");
                        }
                    }
                    if (consumed <= 0) {
                        break;
                    }
                    pos += consumed;
                    commandsLength -= consumed;
                    if (pos >= length || commandsLength <= 0) {
                        done = true;
                    }
                    Thread.yield();
                }
            } while (!done);
        }
        // After parsing, canvas commands are refreshed and the active layer is repainted in full.
        if (this.context != null) {
            this.context.refreshCommands();
        }
        this.currentLayer.repaintRegion(0, 0, this.viewWidth, this.viewHeight);
    }
    
    /**
     * Ignores entries whose id differs from the canvas's current requestCounter. A pin-only entry
     * just pins the image in its scaled or normal slot, and a zero-length stream stores nothing.
     */
    public final void load(final ResourceEntry entry, final boolean pinOnly) throws IOException {
        if (entry.id != BrowserCanvas.getInstance().requestCounter) {
            return;
        }
        if (pinOnly) {
            if (entry.scaled) {
                this.images.pinAlt(entry.imageIndex);
            }
            else {
                this.images.pin(entry.imageIndex);
            }
            return;
        }
        final int length;
        if ((length = entry.streamLength) == 0) {
            return;
        }
        final byte[] data = new byte[length];
        RecordHeader.readFully(entry.inputStream, data, 0, length);
        if (entry.scaled) {
            this.images.setAltData(entry.imageIndex, entry.contentKind, data);
        }
        else {
            // Data for normal image 1 forces the batched repaint to flush at the end of this call.
            if (entry.imageIndex == 1) {
                this.pendingUpdates = 21;
            }
            this.images.setData(entry.imageIndex, entry.contentKind, data);
        }
        if (entry.imageIndex == 0) {
            this.loadImage(data, entry.contentKind);
        }
        if (this.updateRect == null) {
            this.updateRect = new Rect();
        }
        // Regions are queued only when the entry's scaled flag matches the active layer; for
        // example, a scaled image loaded while the main layer is active triggers no repaint here.
        if (entry.scaled == (this.currentLayer.zoom == 2)) {
            final Vector regions = this.images.getRegions(entry.imageIndex);
            if (regions != null) {
                for (int i = 0; i < regions.size(); ++i) {
                    final Rect region = (Rect)regions.elementAt(i);
                    if (this.isVisibleRect(region)) {
                        // A rectangle with zero width or height counts as empty, so the first
                        // visible region is copied rather than merged.
                        if (this.updateRect.width == 0 || this.updateRect.height == 0) {
                            this.updateRect.copyFrom(region);
                        }
                        else {
                            this.updateRect.expandTo(region.left, region.top, region.width, region.height);
                        }
                        ++this.pendingUpdates;
                    }
                }
            }
        }
        // Once the canvas can repaint and all images for the active layer are ready, the page
        // state becomes 4 and the flush is forced.
        if (BrowserCanvas.instance.canRepaint() && this.images.isReady(this.currentLayer.zoom == 2)) {
            BrowserCanvas.instance.setPageState((byte)4, null, null);
            this.pendingUpdates = 21;
        }
        // Repaints the accumulated area in one call and then starts a new batch.
        if (this.pendingUpdates > 20) {
            this.currentLayer.repaintClipped(this.updateRect.left, this.updateRect.top, this.updateRect.width, this.updateRect.height);
            this.updateRect.clear();
            this.pendingUpdates = 0;
        }
    }
    
    @Override
    public final void onUnmount() {
        // Marks the screen and repaints the whole view through the active layer.
        this.isMarked = true;
        this.currentLayer.repaintRegion(0, 0, this.viewWidth, this.viewHeight);
    }
    
    public final boolean isVisibleRect(final Rect rect) {
        return this.currentLayer.intersects(rect);
    }
    
    /**
     * Does nothing when the main layer is already active. Otherwise it places the main layer at
     * (x,y), steps it in directions -2 and -1, refreshes canvas commands and restarts image
     * animation.
     */
    private void moveToLayer(final int x, final int y, final boolean smooth) {
        if (this.currentLayer == this.mainLayer) {
            return;
        }
        this.mainLayer.moveTo(x, y, false);
        this.mainLayer.scrollBy(-2, 0);
        this.mainLayer.scrollBy(-1, 0);
        BrowserCanvas.instance.refreshCommands();
        this.images.startAnimator();
    }
    
    /**
     * Scales a main-layer coordinate into the scaled layer. For example, with a main width of 960
     * and a scaled width of 240, 400 becomes 100. It needs the zoom layer to exist and the main
     * width to be nonzero.
     */
    public final int toZoomX(final int value) {
        return value * this.zoomLayer.areaWidth / this.mainLayer.areaWidth;
    }
    
    /**
     * Inverse of toZoomX, truncating: with the widths above, 100 becomes 400. It returns 0 while
     * the zoom layer is missing or has zero width.
     */
    public final int fromZoomX(final int value) {
        if (this.zoomLayer == null || this.zoomLayer.areaWidth == 0) {
            return 0;
        }
        return value * this.mainLayer.areaWidth / this.zoomLayer.areaWidth;
    }
    
    public final int getBackground() {
        return this.bgColor;
    }
    
    /**
     * With zoomOut it needs isReady, moves the scaled layer to the main scroll position converted
     * by toZoomX, stops animation and decrements navDepth. Without zoomOut it needs isDone,
     * returns to the main layer, restarts animation and increments navDepth. Either way it returns
     * false without changes when the check fails.
     */
    public final boolean requestFocus(final boolean zoomOut) {
        if (zoomOut) {
            if (!this.isReady()) {
                return false;
            }
            this.layerStates[0] = 2;
            final int zoomX = this.toZoomX(this.mainLayer.scrollX);
            final int zoomY = this.toZoomX(this.mainLayer.scrollY);
            if (this.currentLayer != this.zoomLayer) {
                if (this.zoomLayer == null) {
                    this.zoomLayer = new ScaledViewport(this, this.mainLayer);
                }
                this.zoomLayer.moveTo(zoomX, zoomY, true);
                this.zoomLayer.handleKey(-2, 0, false, true);
                this.zoomLayer.handleKey(-1, 0, false, true);
                BrowserCanvas.instance.refreshCommands();
                this.images.stopAnimator();
            }
            --this.navDepth;
        }
        else {
            if (!this.isDone()) {
                return false;
            }
            this.layerStates[1] = 1;
            if (this.currentLayer != this.mainLayer) {
                this.mainLayer.moveToTarget();
                this.mainLayer.scrollBy(-2, 0);
                this.mainLayer.scrollBy(-1, 0);
                this.images.startAnimator();
            }
            ++this.navDepth;
        }
        return true;
    }
    
    /**
     * True for navDepth 2 or more, and for navDepth 1 once slot 0 is set; for example, after
     * readFrom opens unscaled (navDepth 1, slot 0 = 2) it is true.
     */
    public final boolean isReady() {
        return this.navDepth > 0 && (this.navDepth != 1 || this.layerStates[0] != 0);
    }
    
    /**
     * True for navDepth -1 or below and for 2 or more; navDepth 0 needs slot 1 set, and navDepth 1
     * is always false.
     */
    public final boolean isDone() {
        return this.navDepth != 1 && (this.navDepth != 0 || this.layerStates[1] != 0);
    }
    
    /**
     * The padlock goes at x = viewWidth - 11 (229 for a 240-wide view), and anchor 20 is TOP|LEFT
     * in MIDP Graphics. The finally blocks undo each translate even if painting throws, so later
     * drawing keeps the original origin.
     */
    public final void paint(final Graphics g) {
        this.currentLayer.paint(g);
        if (this.isCached) {
            final int containerWidth = this.viewWidth - 13 + 2;
            final Image padlockImage = BrowserCanvas.secure ? ActiveScreen.padlockSecureImage : ActiveScreen.padlockNotSecureImage;
            if (padlockImage != null) {
                g.translate(containerWidth, 0);
                try {
                    g.setColor(0);
                    g.drawImage(padlockImage, 0, 0, 20);
                }
                finally {
                    g.translate(-containerWidth, 0);
                }
            }
        }
        if (this.overlayLeft != null) {
            g.translate(this.overlayLeft.x, this.overlayLeft.y);
            try {
                g.setColor(0);
                this.overlayLeft.paint(g);
            }
            finally {
                g.translate(-this.overlayLeft.x, -this.overlayLeft.y);
            }
        }
        if (this.overlayRight != null) {
            g.translate(this.overlayRight.x, this.overlayRight.y);
            try {
                g.setColor(0);
                this.overlayRight.paint(g);
            }
            finally {
                g.translate(-this.overlayRight.x, -this.overlayRight.y);
            }
        }
    }
    
    public final void setViewRect(final int x, final int y, final int width, final int height) {
        this.currentLayer.repaintClipped(x, y, width, height);
    }
    
    public final void onAfterDraw() {
        this.clipAndRepaint(0, 0, this.viewWidth, this.viewHeight);
    }
    
    /**
     * Any exception from the canvas is dropped, so a failed repaint request never reaches the
     * caller.
     */
    public final void clipAndRepaint(final int x, final int y, final int width, final int height) {
        try {
            ScreenCanvas.getInstance().repaintRegion(x + this.offsetX, y + this.offsetY, width, height);
        }
        catch (Exception ex) {}
    }
    
    /**
     * The four page methods forward the flag unchanged to the active layer's scroll methods.
     */
    public final void pageUp(final boolean enabled) {
        this.currentLayer.scrollUp(enabled);
    }
    
    public final void pageDown(final boolean enabled) {
        this.currentLayer.scrollDown(enabled);
    }
    
    public final void pageLeft(final boolean enabled) {
        this.currentLayer.scrollLeft(enabled);
    }
    
    public final void pageRight(final boolean enabled) {
        this.currentLayer.scrollRight(enabled);
    }
    
    /**
     * x and y go to scrollToPoint unchanged as a target point, with its third argument false.
     */
    public final void moveLayerBy(final int x, final int y, final boolean smooth) {
        this.currentLayer.scrollToPoint(x, y, false);
    }
    
    public final void setBounds(final int x, final int y, final int width, final int height) {
        System.out.println("updateDocument");
    }
    
    /**
     * Directions -2 and 2 use dy and directions -1 and 1 use dx, with the negative directions
     * negating the delta; for example, -2 with dy 15 sends handleKey(-2, -15, ...). If the layer
     * has one of two flags for that axis (bits 17 or 18 vertically, 22 or 23 horizontally), a
     * second step of 1 follows with the third argument true.
     */
    public final void onPointer(final int direction, final int dx, final int dy) {
        final ScrollableItem layer = this.currentLayer;
        if (direction == -2) {
            layer.handleKey(direction, -dy, false, true);
        }
        else if (direction == 2) {
            layer.handleKey(direction, dy, false, true);
        }
        else if (direction == -1) {
            layer.handleKey(direction, -dx, false, true);
        }
        else if (direction == 1) {
            layer.handleKey(direction, dx, false, true);
        }
        if ((layer.hasFlag(131072) && (direction == -2 || direction == 2)) || (layer.hasFlag(262144) && (direction == -2 || direction == 2)) || (layer.hasFlag(4194304) && (direction == -1 || direction == 1)) || (layer.hasFlag(8388608) && (direction == -1 || direction == 1))) {
            layer.handleKey(direction, 1, true, true);
        }
    }
    
    /**
     * Only another ActiveScreen is accepted. The area size, layer placement and background are
     * copied from it, and isFocused lets readFrom keep this placement when the page gives no jump
     * target.
     */
    public final void attach(final Component other) {
        if (!(other instanceof ActiveScreen)) {
            return;
        }
        this.isFocused = true;
        final ActiveScreen screen = (ActiveScreen)other;
        this.mainLayer.areaWidth = screen.mainLayer.areaWidth;
        this.mainLayer.areaHeight = screen.mainLayer.areaHeight;
        ScrollableItem.placeAt(this.currentLayer, screen.currentLayer.getScrollX(), screen.currentLayer.getScrollY(), screen.currentLayer.getPosX(), screen.currentLayer.getPosY());
        this.bgColor = screen.bgColor;
    }
    
    public final int indexAt(final int x, final int y) {
        return this.currentLayer.handleKey(x, 10, true, true);
    }
    
    public final void setFlagAt(final int index, final boolean value) {
    }
    
    public final void setNamedFlag(final String name, final boolean value) {
    }
    
    /**
     * Returns null until a page with a controls field has been read.
     */
    public final byte[] getData() {
        if (this.resourceTable != null) {
            return this.resourceTable.serialize();
        }
        return null;
    }
    
    /**
     * In the scaled layer only key 1029 is handled. Integer.MAX_VALUE places the main layer at the
     * scaled layer's position; any other value adds half the content size, so position (40,60)
     * with content 120x160 gives (100,140). In the main layer, a select key on a solid pageState
     * only arms isEnabled for the next isHit; other keys go to a non-solid pageState, and isLoaded
     * records that one was handled.
     */
    public final boolean containsPoint(final int keyCode, final int value) {
        if (this.currentLayer == this.zoomLayer) {
            if (keyCode == 1029) {
                if (value == Integer.MAX_VALUE) {
                    this.moveToLayer(((ScaledViewport)this.zoomLayer).getPosX(), ((ScaledViewport)this.zoomLayer).getPosY(), false);
                }
                else {
                    this.moveToLayer(((ScaledViewport)this.zoomLayer).getPosX() + ((ScaledViewport)this.zoomLayer).contentWidth / 2, ((ScaledViewport)this.zoomLayer).getPosY() + ((ScaledViewport)this.zoomLayer).contentHeight / 2, false);
                }
                this.layerStates[1] = 1;
                ++this.navDepth;
                return true;
            }
            return false;
        }
        else {
            if (this.pageState != null) {
                if (keyCode == 1029) {
                    this.pageState.onTouch(this.currentLayer.getPosX(), this.currentLayer.getPosY(), true);
                }
                if (this.pageState.isSolid() && Button.isSelectKey(keyCode)) {
                    this.isEnabled = true;
                    return true;
                }
                boolean handled = false;
                if (!this.pageState.isSolid()) {
                    handled = this.pageState.dispatchKey(keyCode, value);
                }
                if (handled) {
                    this.isLoaded = true;
                }
                return handled;
            }
            return false;
        }
    }
    
    @Override
    public final boolean isHit(final int keyCode, final int value) {
        // While the canvas is idle, keys 1030 to 1033 refresh the active layer. The isEnabled flag
        // armed by containsPoint is consumed here, so a solid pageState gets exactly one key.
        if (BrowserCanvas.getInstance().idle && (keyCode == 1032 || keyCode == 1033 || keyCode == 1030 || keyCode == 1031)) {
            ScrollableItem.refresh(this.currentLayer, keyCode);
        }
        if (this.isEnabled) {
            this.isEnabled = false;
            if (this.pageState != null && this.pageState.isSolid()) {
                return this.pageState.dispatchKey(keyCode, value);
            }
        }
        return false;
    }
    
    @Override
    public final TextSource getModel() {
        final ResourceTable table = this.resourceTable;
        final int type = this.pageState.getType();
        return new ValueAccessor(table, type);
    }
    
    /**
     * This and getScrollY report the main layer even while the scaled layer is active.
     */
    public final int getScrollX() {
        return this.mainLayer.scrollX;
    }
    
    public final int getScrollY() {
        return this.mainLayer.scrollY;
    }
    
    public final int getLayerType() {
        return this.currentLayer.zoom;
    }
    
    public final int getMainWidth() {
        return this.mainLayer.areaWidth;
    }
    
    /**
     * Requires the zoom layer to have been created.
     */
    public final int getZoomWidth() {
        return this.zoomLayer.areaWidth;
    }
    
    @Override
    public final void onEnter() {
        // Scrolls the active layer to y = main area height and keeps its x; a ScaledViewport
        // supplies x through getPosX instead of the posX field. onExit does the same with y = 0.
        if (this.currentLayer instanceof ScaledViewport) {
            this.currentLayer.scrollToPoint(((ScaledViewport)this.currentLayer).getPosX(), this.mainLayer.areaHeight, false);
        }
        else {
            this.currentLayer.scrollToPoint(this.currentLayer.posX, this.mainLayer.areaHeight, false);
        }
    }
    
    @Override
    public final void onExit() {
        if (this.currentLayer instanceof ScaledViewport) {
            this.currentLayer.scrollToPoint(((ScaledViewport)this.currentLayer).getPosX(), 0, false);
        }
        else {
            this.currentLayer.scrollToPoint(this.currentLayer.posX, 0, false);
        }
    }
    
    /**
     * Each string is a short byte length followed by UTF data at index + 2 from stringsOffset.
     */
    public final String readPageString(final int index) {
        final short length = this.pageReader.readShort(this.stringsOffset + index);
        return this.pageReader.readUtf(this.stringsOffset + index + 2, length);
    }
    
    // accessors for the layers (ScrollableItem, ScaledViewport)
    public static final ScrollBar getHorizontalScrollBar(final ActiveScreen screen) {
        return screen.overlayLeft;
    }
    
    public static final void setHorizontalScrollBar(final ActiveScreen screen, final ScrollBar bar) {
        screen.overlayLeft = bar;
    }
    
    public static final ScrollBar getVerticalScrollBar(final ActiveScreen screen) {
        return screen.overlayRight;
    }
    
    public static final void setVerticalScrollBar(final ActiveScreen screen, final ScrollBar bar) {
        screen.overlayRight = bar;
    }
    
    public static final ScrollableItem getCurrentLayer(final ActiveScreen screen) {
        return screen.currentLayer;
    }
    
    /**
     * Switching layers goes through this setter; methods that test currentLayer against mainLayer
     * or zoomLayer rely on it holding one of them.
     */
    public static final void setCurrentLayer(final ActiveScreen screen, final ScrollableItem layer) {
        screen.currentLayer = layer;
    }
    
    public static final Rect getScratchRect(final ActiveScreen screen) {
        return screen.scratchRect;
    }
    
    public static final void setScratchRect(final ActiveScreen screen, final Rect rect) {
        screen.scratchRect = rect;
    }
    
    public static final Rect getViewClip(final ActiveScreen screen) {
        return screen.viewClip;
    }
    
    public static final void setViewClip(final ActiveScreen screen, final Rect rect) {
        screen.viewClip = rect;
    }
    
    public static final DrawList getPaintingCommands(final ActiveScreen screen) {
        return screen.paintingCommands;
    }
    
    // the cursor was moved over the page
    public static final void setScrolled(final ActiveScreen screen, final boolean value) {
        screen.scrolled = value;
    }
}
