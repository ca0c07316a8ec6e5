/*
 * Represents one image on a rendered page. It keeps the link, text and source taken from tag
 * attributes, decodes image bytes into one or more Image blocks drawn stacked top to bottom, and
 * paints focus borders, tooltips, a placeholder box or a faded copy. When flag 128 is on, a
 * LayoutState holds parallel lists of clickable regions (cells, spans, hrefs, texts, attributes),
 * and a cursor position inside the image picks the current region by hit-testing. Sizing runs from
 * attributes or the decoded header through layoutFrame into the parent. A timer-driven label
 * animation moves through AnimationState: paintFocus schedules FrameTask timers and processFrame
 * advances or resets the state.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageElement extends BaseComponent implements Linkable, Palette {

    /**
     * Shared by every instance and loaded lazily on the first region-mode focus paint; while it
     * stays null, paintFocus draws a 16x16 filled round rect as the cursor instead.
     */
    private static Image pointerImage = null;

    /**
     * Set only when the class attribute is "focus_disabled"; it suppresses the focus border and
     * the animated frame drawing in paintFocus.
     */
    private boolean focusDisabled = false;
    /**
     * Stays -1 unless attribute 13098 is present when readAttributes runs.
     */
    public int tabIndex = -1;
    
    /**
     * Becomes true only for the exact strings "true" or "TRUE" in attribute 13110; any other
     * spelling, such as "True", leaves it false.
     */
    public boolean visibleFlag = false;

    /**
     * Measured once at class load. paintPlaceholder skips drawing when the element is narrower
     * than this, and draws the marker box only when the element is at least 3 px wider.
     */
    private static final int defaultCharWidth = Font.getDefaultFont().charWidth('X');

    /* Image components: */
    public Image[] frames = null;

    /* Numeric data. */
    private int value = -1;

    /**
     * Normalised so that an empty attribute value is stored as null rather than a zero-length
     * array.
     */
    private byte[] imageData = null;

    /**
     * textBytes is written through StringUtil.toBytes and read back as UTF-8 by getTextUtf8.
     * sourceBytes and contentBytes use the platform default encoding.
     */
    public byte[] textBytes = null;
    private byte[] sourceBytes = null;
    public byte[] contentBytes = null;

    /**
     * Holds the renderer's current bytes at attribute time; getBaseUrl decodes it to resolve
     * relative hrefs and sources.
     */
    private byte[] baseBytes = null;
    /**
     * Cache for getResolvedSource; setSourceUrl can overwrite it directly.
     */
    private String resolvedSource = null;
    /**
     * Size reported to layout through getBoxWidth and getBoxHeight. layoutFrame compares the
     * decoded size against it to decide whether the parent must relayout.
     */
    public int prefWidth = -1;
    public int prefHeight = -1;
    /**
     * Non-null only while flag 128 is on, or after it has been on; readAttributes nulls it again
     * for the "inactive_focus" class.
     */
    public LayoutState state = null;
    /**
     * The size from attributes or constructor arguments; copy() uses it as the copy's preferred
     * size.
     */
    private int initWidth = -1;
    private int initHeight = -1;
    /**
     * Percentage with 100 meaning unscaled. Values above 100 make region coordinates get divided
     * down, for example 200 halves them.
     */
    private int scalePercent = 100;
    /**
     * Reused rect filled by fillBounds through resetBounds, so repaint and tooltip placement share
     * one object.
     */
    private Rect bounds;
    /**
     * Undecoded image bytes. isEmpty treats null here as empty, even when frames are already set.
     */
    public byte[] rawData;
    private int dataLength;
    /**
     * In readImage a positive format also acts as the maximum length allowed for one image block.
     */
    private int dataFormat;
    public Vector frameList;
    /**
     * Guarded by this object's lock. It keeps paint from calling resumeWorker again until
     * clearRepaintPending resets it.
     */
    private boolean repaintPending;
    private int frameIndex;
    /**
     * Starts at -1, so the first advanceFrame call with any real time passes the delay check.
     */
    private long lastFrameTime = -1;
    private AnimationState animState = null;

    /**
     * Turning flag 128 on also creates a LayoutState if none exists. Turning the flag off leaves
     * any existing state in place.
     */
    public final void setFlag(int flag, boolean value) {
        super.setFlag(flag, value);
        if (value) {
            if (hasFlag(128)) {
                if (this.state == null) {
                    this.state = new LayoutState();
                }
            }
        }
    }

    /**
     * True only when a state exists and was marked dirty, which the constructor does for sources
     * containing "snapshotimg". Such images get a 2x2 cursor box and no border.
     */
    public final boolean isSnapshotLoaded() {
        if (state != null && state.dirty) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * paint checks flag 32768 together with a collapsed screen before waking the screen worker.
     */
    public final void setHovered(boolean hovered) {
        setFlag(32768, hovered);
    }

    /**
     * Unless flag 524288 is on (copy() sets it), flag 262144 follows whether the scale exceeds
     * 100. For example 150 sets it and 100 clears it; getType turns the flag into bit 256.
     */
    public final void setScale(int scalePercent) {
        this.scalePercent = scalePercent;
        if (!hasFlag(524288)) {
            setFlag(262144, scalePercent > 100);
        }
    }
    /**
     * Matched as prefixes of the source in lookupLabel, with each index lining up with labels.
     * Entry 0 is never prefix-matched; its label is used by getAltLabel instead.
     */
    private static final String[] lookupKeys = {
        "Segment", "Search", "Rss", "Quit", "Prev", "Next", "Navigate", "Main", "Login", "Ellipsis"
    };
    /**
     * Filled by initLabels in reverse id order: labels[0] comes from Strings id 114 and labels[9]
     * from id 105.
     */
    private static String[] labels = new String[10];

    /**
     * Besides loading labels, it ends any animations the current page has queued. Each queued
     * element is set to looping and reset to the paused-start state, and the queue is then
     * emptied.
     */
    private static synchronized void initLabels() {
        for (int idx = 114, i = 0; idx >= 105; idx--, i++) {
            labels[i] = Strings.get(idx);
        }
        if (BrowserCanvas.getInstance().page != null) {
            if (BrowserCanvas.getInstance().page.getEntries() == null) {
                return;
            }
            Enumeration enumeration = BrowserCanvas.getInstance().page.getEntries().elements();
            while (enumeration.hasMoreElements()) {
                ImageElement image = (ImageElement) enumeration.nextElement();
                image.animState.looping = true;
                image.clearAnimState();
            }
            BrowserCanvas.getInstance().page.getEntries().removeAllElements();
        }
    }

    static {
        initLabels();
    }

    /**
     * Static and shared. paintFocus rewrites it per element from its preferred size, and
     * fillBounds reads it, so bounds depend on the last element painted.
     */
    private static short borderWidth = 2;

    /**
     * Type 10688 only enables region mode, types 11551 and 11667 read attributes, and copy()
     * passes type 0 with null arguments, which skips every attribute branch.
     */
    public ImageElement(int type, RecordReader attr, HtmlRenderer style) {
        // Both flags start on. readAttributes clears 8192 when width or height is missing, and
        // paint draws frames only while 1048576 is on.
        setFlag(8192, true);
        setFlag(1048576, true);

        if (type == 10688) {
            setFlag(128, true);
        } else {
            if (type == 11551) {
                readAttributes(attr, style);
            }
        }
        String source;
        // The prefix test is case-insensitive because of toLowerCase. A match sets flag 8388608,
        // the same flag used for locally loaded resource images.
        if (attr != null && ((source = attr.getString(11420)) != null) && source.toLowerCase().startsWith("bookmarkfav")) {
            setFlag(8388608, true);
        }

        // A "button" value makes handleKey submit the form; an "image" value also does, and
        // additionally keeps the bytes of attribute 12026.
        if (type == 11667) {
            RecordReader tag = (RecordReader) attr;
            int index = tag.indexOf(13028);
            if (tag.attrEquals(13028, "button", false)) {
                setFlag(512, true);
            } else if (tag.attrEquals(13028, "image", false)) {
                setFlag(256, true);
                imageData = tag.getBytes(12026);
                if (imageData != null && imageData.length == 0) {
                    imageData = null;
                }
            }
            readAttributes(tag, style);
        }
        if (attr != null && attr.hasAttr(13110)) {
            visibleFlag = attr.getString(13110).equals("true") || attr.getString(13110).equals("TRUE");
        }
        if (style != null) {

            // Builds a record of key/value fields, where the character 30 separates fields and 31
            // separates key from value. Example: a tab link with href "a" plus a window link to
            // "t" gives 'c',31,"a",30,'f',31,"t".
            if (style.hasTabLink || style.hasWindowLink || style.hasFrameTab) {

                StringBuffer result = new StringBuffer();
                if (style.hasTabLink) {
                    setFlag(4096, true);
                    result.append('c');
                    result.append((char) 31);
                }
                if (style.linkHref != null) {

                    result.append(style.linkHref);
                }
                if (style.hasWindowLink) {
                    setFlag(67108864, true);
                    result.append((char) 30);
                    result.append('f');
                    result.append((char) 31);
                    result.append(style.tabHref);
                }
                if (style.hasFrameTab) {
                    setFlag(1073741824, true);
                    result.append((char) 30);
                    result.append('b');
                    result.append((char) 31);
                    result.append(style.frameHref);
                }
                if (result.length() > 0) {
                    contentBytes = result.toString().getBytes();
                }
            } else if (style.linkHref != null) {
                contentBytes = style.linkHref.getBytes();
            }

        }
        // state exists here only if flag 128 was set, so this marking applies to region-mode
        // snapshot images.
        if (state != null && hasSource() && getSource().indexOf("snapshotimg") != -1) {
            state.dirty = true;
        }

    }

    /**
     * Fixed-size element with no attributes; the given size becomes both the initial and the
     * preferred size.
     */
    public ImageElement(int width, int height) {
        setFlag(8192, true);
        setFlag(1048576, true);

        initWidth = width;
        initHeight = height;
        prefWidth = initWidth;
        prefHeight = initHeight;
    }

    public final void setHidden(boolean hide) {
        setFlag(4194304, hide);
    }

    /**
     * Steps run in order because later ones depend on earlier flags. contentBytes is replaced only
     * when it is already non-null and the element is not a button. A renderer group id wins over
     * attribute 3617 and also sets flag 1024, which getType and handleKey treat as activatable.
     */
    private void readAttributes(RecordReader attr, HtmlRenderer style) {

        baseBytes = style.getCurrentBytes();
        if (!hasFlag(512)) {
            if (style.linkHref != null && contentBytes != null) {
                contentBytes = style.linkHref.getBytes();
            }
        }
        if (style.isRequired) {
            setFlag(16777216, true);
        }
        if (style.isDisabled) {
            setFlag(33554432, true);
        }

        if (style.isReadOnly) {
            setFlag(131072, true);
        }
        RecordReader tag = (RecordReader) attr;
        if (style.lastGroupId != -1) {
            value = style.lastGroupId;
            setFlag(1024, true);
        } else {
            int index = tag.indexOf(3617);
            if (index != -1) {
                value = tag.intAt(index);
            }
        }

        int index;
        if ((index = tag.indexOf(13098)) != -1) {
            this.tabIndex = tag.intAt(index);
        }

        // Explicitly sets or clears flag 128 from the presence of attribute 11920; setting it
        // creates the state through the override.
        setFlag(128, (tag.indexOf(11920) >= 0));

        String text = tag.valueAt(tag.indexOf(11287));
        try {
            if (text != null) {
                textBytes = StringUtil.toBytes(text);
            }
        } catch (UnsupportedEncodingException e) {
            textBytes = text.getBytes();
        }
        if (tag.indexOf(11420) != -1) {
            sourceBytes = tag.getBytes(11420);
        }

        int width = 10;
        int height = 10;

        // Attribute 10809 replaces the source and loads it as a local resource. A ".mng" source is
        // parsed first, and its frames go to the renderer only when there is more than one.
        if (tag.indexOf(10809) != -1) {
            sourceBytes = tag.getBytes(10809);
           
            setFlag(8388608, true);
            frames = new Image[1];
            
            if (getSource().endsWith(".mng")) {
                byte data[];
                if ((data = BrowserCanvas.getInstance().readResourceBytes(getSource())) != null) {
                    final MngDecoder decoder = new MngDecoder(data);
                    decoder.parseFrames();
                    if (decoder.frameCount > 1) {
                        HtmlRenderer.getInstance().setItemData(this, decoder.frames);
                    }
                }
            }
            if (this.animState == null) {
                this.animState = new AnimationState();
            }
            // The character five from the end is the one before ".png". For "abi.png" it is 'i',
            // so the source is rewritten to "abo.png". Otherwise the extra frame is loaded from
            // the name with "i.png" replacing ".png", so "abo.png" loads "aboi.png". Both paths
            // require the source to have at least five characters.
            this.animState.cancelled = (this.getSource().charAt(this.getSource().length() - 5) == 'i');
            if (this.animState.cancelled) {
                String string = this.getSource().substring(0, this.getSource().length() - 5) + "o.png";
                if (string != null) {
                    this.sourceBytes = string.getBytes();
                }
            } else {
                this.animState.frame = BrowserCanvas.loadImageResource(this.getSource().substring(0, this.getSource().length() - 4) + "i.png");
            }
            // Loads from the source as it stands after the possible rewrite above.
            frames[0] = BrowserCanvas.loadImageResource(this.getSource());
        }
        if (hasSource() && getSource().startsWith("file://")) {
            frames = new Image[1];
            frames[0] = BrowserCanvas.loadImageResource(getSource().substring(7));
            setFlag(8388608, true);
            if (this.animState == null) {
                this.animState = new AnimationState();
            }
        }
        // Non-resource images take their size from attributes 12009 and 11030. A missing value
        // (index -1) or the value -666 falls back to 10 and clears flag 8192, which later decides
        // whether region coordinates are rescaled.
        if (!hasFlag(8388608)) {
            width = 10;
            height = 10;
            int attrWidth = tag.indexOf(12009);
            int attrHeight = tag.indexOf(11030);

            if (attrWidth != -1) {
                attrWidth = tag.intAt(attrWidth);
            }
            if (attrWidth == -1 || attrWidth == -666) {
                width = 10;
                setFlag(8192, false);
            } else {
                width = attrWidth;
            }
            if (attrHeight != -1) {
                attrHeight = tag.intAt(attrHeight);
            }
            if (attrHeight == -1 || attrHeight == -666) {
                height = 10;
                setFlag(8192, false);
            } else {
                height = attrHeight;
            }
        } else {
            // Resource images are sized by the loaded image instead of by attributes.
            if (frames != null && frames[0] != null) {
                width = frames[0].getWidth();
                height = frames[0].getHeight();
                onResize(width, height);
            }
        }

        // Attribute 11101 makes the element activatable only when a value was found above.
        if (tag.indexOf(11101) != -1) {
            if (value != -1) {
                setFlag(1024, true);
            }
        }
        String newclass;
        if ((newclass = tag.getString(9723)) != null) {
            // Sets the sign-bit flag, drops region mode and discards the state. paint then shows a
            // faded copy whenever the element is not focused.
            if (newclass.equals("inactive_focus")) {
                setFlag(Integer.MIN_VALUE, true);
                setFlag(128, false);
                state = null;
            }
            if (newclass.equals("focus_disabled")) {
                focusDisabled = true;
            }
        }

        initWidth = width;
        initHeight = height;

        prefWidth = width;
        prefHeight = height;
    }

    public final boolean isAnimated() {
        return hasFlag(8388608);
    }

    /**
     * In region mode with a selected region, it returns that region's Integer when one was stored.
     * Otherwise it returns the element's own value, which is -1 when none was read.
     */
    public final int getCount() {

        if (hasFlag(128) && state.count != -1) {
            Integer e = (Integer) state.attributes.elementAt(state.count);
            if (e != null) {
                return e.intValue();
            }
        }
        return value;
    }

    public final String getText() {
        return getTextAt(0);
    }

    /**
     * In region mode, a region holding an Integer value has no URL. Otherwise the region's href is
     * resolved against the base. Any exception, such as an elementAt call with count -1, yields
     * null. Outside region mode, empty content is returned unresolved, and non-empty content is
     * resolved.
     */
    public final String getTextAt(int querySize) {
        String url = null;
        if (hasFlag(128)) {
            try {
                boolean result = false;
                if (state != null && state.attributes != null && !state.attributes.isEmpty()) {
                    Object e = state.attributes.elementAt(state.count);
                    if (e != null) {
                        result = true;
                    }
                }
                if (!result) {
                    String content = selectText((String) state.hrefs.elementAt(state.count), querySize);
                    url = StringUtil.resolveUrl(getBaseUrl(), content);
                } else {
                    url = null;
                }
            } catch (Exception ex) {
                url = null;
            }
        } else {
            if (!hasData()) {
                url = null;
            } else if (getContent().equals("")) {
                url = selectText(getContent(), querySize);
            } else {
                String content = selectText(getContent(), querySize);
                url = StringUtil.resolveUrl(getBaseUrl(), content);
            }
        }
        return url;
    }

    private final String getContent() {
        return contentBytes != null ? new String(contentBytes) : null;
    }

    /**
     * The copy shares the byte arrays and the hrefs, texts and attributes vectors, but gets new
     * cells and spans vectors. Setting flag 128 on it creates its state, which the region copy
     * below needs. As a side effect, a canvas titled "Image" is retitled with the copy's text, or
     * with Strings id 80 when there is none.
     */
    public final ImageElement copy() {
        ImageElement b = new ImageElement(0, null, null);
        b.setFlag(524288, true);
        b.setFlag(128, hasFlag(128));
        b.setFlag(512, hasFlag(512));
        b.setFlag(1024, hasFlag(1024));
        b.frames = null;
        b.setFlag(2048, hasFlag(2048));
        b.value = value;

        b.textBytes = textBytes;
        b.sourceBytes = sourceBytes;

        b.contentBytes = contentBytes;

        String str = b.getTextUtf8();
        if (BrowserCanvas.getInstance().title.equals("Image")) {
            if (str != null) {
                BrowserCanvas.getInstance().setTitle(str);
            } else {
                BrowserCanvas.getInstance().setTitle(Strings.get(80));
            }
        }
        b.baseBytes = baseBytes;
        b.resolvedSource = resolvedSource;

        b.prefWidth = initWidth;
        b.prefHeight = initHeight;
        if (state != null && b.state != null) {
            b.state.hrefs = state.hrefs;
            b.state.texts = state.texts;
            if (state.spans != null) {
                b.state.cells = new Vector(state.cells.size());
                b.state.spans = new Vector(state.spans.size());

                for (int i = 0; i < state.cells.size(); i++) {
                    Rect hotspot = (Rect) state.cells.elementAt(i);
                    if (hotspot != null) {
                        Rect copy;
                        // Cells are scaled up by the original scale while spans keep raw
                        // coordinates. Example: scale 200 and hotspot (10,10,20,20) give cell
                        // (20,20,40,40) and span (10,10,20,20). The copy itself is reset to scale
                        // 100.
                        if (hasFlag(8192)) {
                            copy = new Rect(hotspot.left * scalePercent / 100, hotspot.top * scalePercent / 100, hotspot.width * scalePercent / 100, hotspot.height * scalePercent / 100);
                        } else {
                            copy = new Rect(hotspot.left, hotspot.top, hotspot.width, hotspot.height);
                        }
                        b.state.cells.addElement(copy);
                        Rect span = new Rect(hotspot.left, hotspot.top, hotspot.width, hotspot.height);
                        b.state.spans.addElement(span);
                    } else {
                        b.state.cells.addElement(null);
                        b.state.spans.addElement(null);
                    }
                }
            } else {
                b.state.cells = null;
                b.state.spans = null;
            }
            b.state.attributes = state.attributes;
            b.state.count = state.count;
        }
        b.scalePercent = 100;
        return b;
    }

    /**
     * Checks raw data only, so an element whose frames came from resources still counts as empty.
     */
    public final boolean isEmpty() {
        return rawData == null;
    }

    /**
     * The start point is the centre of the given box, since ">>" binds looser than "-": x=0 and
     * right=100 give 50. Horizontal moves (1 or -1) snap x to pixelX or pixelY and clamp y into
     * nextItemY..previousItemY. Vertical moves snap y and clamp x into pixelX..pixelY. The result
     * is converted to element-local coordinates and hit-tested.
     */
    public final void positionCursor(int x, int right, int top, int fontHeight, int pixelX, int pixelY, int nextItemY, int previousItemY, int direction) {

        int nextX = x + (right - x >> 1);
        int nextY = top + (fontHeight - top >> 1);
        if (direction == 1 || direction == -1) {
            if (direction == 1) {
                nextX = pixelX;
            } else {
                nextX = pixelY;
            }
            if (nextY < nextItemY) {
                nextY = nextItemY;
            } else if (nextY > previousItemY) {
                nextY = previousItemY;
            }

        } else {
            if (direction == -2) {
                nextY = previousItemY;
            } else {
                nextY = nextItemY;
            }
            if (nextX < pixelX) {
                nextX = pixelX;
            } else if (nextX > pixelY) {
                nextX = pixelY;
            }
        }
        state.selectedIndex = nextX - offsetX(0);
        state.focusIndex = nextY - offsetY(0);
        state.count = findItemIndex(state.selectedIndex, state.focusIndex);
    }

    /**
     * Linear scan where the first region containing the point wins, so overlaps resolve to the
     * earliest entry; layoutFrame moves a full-image area last for this reason. Returns -1 when
     * nothing contains the point.
     */
    private int findItemIndex(int selectedIndex, int focusIndex) {
        int length = state.cells.size();
        for (int i = 0; i < length; i++) {
            Rect itemState = (Rect) state.cells.elementAt(i);
            if (itemState != null && itemState.contains(selectedIndex, focusIndex)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When parent.isClipped returns true for the current cursor, nothing changes. Otherwise the
     * cursor jumps to a quarter point of the child bounds on the axis of movement. Example: width
     * 80 gives a quarter of 20, so direction -1 lands at left+60 and direction 1 at left+20.
     */
    public final void moveFocus(int direction) {
        if (parent.isClipped(this, state.selectedIndex, state.focusIndex, PageView.lineHeight, PageView.lineHeight, Container.fontHeight, Container.spaceWidth)) {

            return;
        }
        Rect bounds = parent.getChildBounds(this);
        switch (direction) {
            case -1:
                state.selectedIndex = bounds.left + 3 * (bounds.width >> 2);
                break;
            case 1:
                state.selectedIndex = bounds.left + (bounds.width >> 2);
                break;
            case 2:
                state.focusIndex = bounds.top + (bounds.height >> 2);
                break;
            case -2:
                state.focusIndex = bounds.top + 3 * (bounds.height >> 2);
                break;
        }

        int oldIndex = state.count;
        state.count = findItemIndex(state.selectedIndex, state.focusIndex);

        // Only a real change of region triggers blur and focus.
        if (oldIndex != state.count) {
            notifyFocusChange(oldIndex);
        }
        repaintRect(x, y, width, height);
    }

    /**
     * Moves the cursor one third of a line height, so a line height of 18 gives 6 px. Inside
     * 0..width and 0..height the region is re-picked. If parent.isClipped then returns true, one
     * step is consumed. Otherwise position and region are restored and the remaining steps are
     * returned negated. Outside the box only the position is restored and steps come back
     * unchanged.
     */
    public final int navigate(int direction, int steps) {
        if (hasFlag(128) && state != null && state.cells != null) {
            int index = state.count;
            int tmpX = state.selectedIndex;
            int tmpY = state.focusIndex;
            if (direction == -1) {
                state.selectedIndex -= PageView.lineHeight / 3;
            } else if (direction == 1) {
                state.selectedIndex += PageView.lineHeight / 3;
            } else if (direction == -2) {
                state.focusIndex -= PageView.lineHeight / 3;
            } else if (direction == 2) {
                state.focusIndex += PageView.lineHeight / 3;
            }
            /*
             * Check boundaries so off-screen snapshot points don't have an
             * effect.
             */
            if (state.selectedIndex >= 0
                    && state.focusIndex >= 0
                    && state.selectedIndex <= width
                    && state.focusIndex <= height) {

                state.count = findItemIndex(state.selectedIndex, state.focusIndex);
                if (parent.isClipped(this, state.selectedIndex, state.focusIndex, PageView.lineHeight, PageView.lineHeight, Container.fontHeight, Container.spaceWidth)) {
                    steps--;
                    if (index != state.count) {
                        notifyFocusChange(index);

                    }
                } else {
                    state.count = index;
                    state.selectedIndex = tmpX;
                    state.focusIndex = tmpY;
                    return -steps;
                }
            } else {
                state.selectedIndex = tmpX;
                state.focusIndex = tmpY;
            }
        }
        return steps;
    }

    /**
     * blur ends by setting count to -1, so the new index is saved before blur runs on the old
     * region and put back before focus().
     */
    public final void notifyFocusChange(int index) {
        if (state != null) {
            int temp = state.count;
            state.count = index;
            blur();
            state.count = temp;
            focus();
        }
    }

    /**
     * With visibleOnly it adds one rect: a 2x2 box at the cursor for snapshots, or the last fill
     * bounds otherwise. Without it, each non-null region is shifted by the scroll offsets, so null
     * regions leave no entry and result positions can differ from region indices.
     */
    public final void collectBounds(Vector result, boolean visibleOnly) {
        if (hasFlag(128) && state != null && state.cells != null) {
            if (visibleOnly) {
                Rect bounds;
                if (isSnapshotLoaded()) {
                    bounds = new Rect(offsetX(state.selectedIndex), offsetY(state.focusIndex), 2, 2);
                } else {
                    bounds = new Rect(offsetX(this.bounds.left), offsetY(this.bounds.top), this.bounds.width, this.bounds.height);
                }
                result.addElement(bounds);
                return;
            }
            int size = state.cells.size();
            for (int i = 0; i < size; i++) {
                Rect current = new Rect();
                Rect mapping = (Rect) state.cells.elementAt(i);
                if (mapping == null) {
                    continue;
                }
                /*
                 * Translate the map area coords to account for potential
                 * scrolling.
                 */
                current.set(offsetX(mapping.left), offsetY(mapping.top), mapping.width, mapping.height);
                result.addElement(current);
            }
        } else {
            super.collectBounds(result, false);
        }
    }

    /**
     * Every focus restarts the label animation through clearAnimState. Elements with flag 67108864
     * notify the parent themselves instead of calling super.focus and return false when not
     * focusable.
     */
    public final boolean focus() {
        if (hasFlag(134217728)) {
            setChildrenFocus(true);
        }
        clearAnimState();
        if (hasFlag(67108864)) {
            if (!isFocusable()) {
                return false;
            }
            if (parent != null) {
                parent.requestFocus(this);
                parent.fireOnFocus(this);
            }
            return true;
        }
        return super.focus();
    }

    /**
     * Both timers are cancelled first. looping is reset only when a repeat timer existed. The
     * region selection is cleared last, after super.blur.
     */
    public final void blur() {
        if (this.animState != null) {
            if (animState.repaintTimer != null) {
                animState.repaintTimer.cancel();
                this.animState.repaintTimer = null;
                this.animState.looping = false;
            }
            if (this.animState.timer != null) {
                this.animState.timer.cancel();
                this.animState.timer = null;
            }
        }
        if (hasFlag(134217728)) {
            setChildrenFocus(false);
        }
        if (hasFlag(1073741824)) {
            parent.fireOnBlur(this);
        }
        super.blur();
        if (state != null) {
            state.count = -1;
        }
    }

    /**
     * Clears the tooltip flag before refilling, because fillBounds sets it only on some paths and
     * a stale value would otherwise survive.
     */
    private void resetBounds() {
        setFlag(16384, false);
        if (bounds == null) {
            bounds = new Rect();
        } else {
            bounds.clear();
        }
        fillBounds(bounds);
    }

    /**
     * When fillBounds set the tooltip flag, the whole tree from the root is updated, because the
     * tooltip may reach past this element. An animated label repaints the union of its last drawn
     * area and the bounds, so the old label is erased.
     */
    public final void updateBounds() {
        resetBounds();
        if (hasFlag(16384) && this.parent != null) {
            BaseComponent parent = this.parent;
            while (parent.parent != null) {
                parent = parent.parent;
            }
            parent.updateBounds();
        } else if (this.animState != null && this.animState.clip != null && this.hasFlag(8388608) && !this.animState.cancelled) {
            final Rect union = this.animState.clip.union(this.bounds);
            this.repaintRect(union.left, union.top, union.width, union.height);
        } else {
            repaintRect(bounds.left, bounds.top, bounds.width, bounds.height);
        }
    }

    /**
     * Runs in three phases: the region cursor, then a border around the selected region or the
     * whole element, then the animated label. The same border colour constant is used throughout.
     */
    public final void paintFocus(Graphics g, boolean focused) {
        if (hasFlag(128)) {
            g.setStrokeStyle(Graphics.SOLID);

            int cursorColor = 6338129;
            g.setColor(cursorColor);

            // A negative coordinate, as after a reset, puts the cursor one line height inside the
            // bounds corner. It is then clamped to width-1 and height-1.
            if (state.selectedIndex < 0 || state.focusIndex < 0) {
                state.selectedIndex = bounds.left + PageView.lineHeight;
                state.focusIndex = bounds.top + PageView.lineHeight;
            }

            if (state.selectedIndex >= width) {
                state.selectedIndex = width - 1;
            }

            if (state.focusIndex >= height) {
                state.focusIndex = height - 1;
            }
            if (pointerImage == null){
                pointerImage = BrowserCanvas.loadImageResource("mouse_pointer.png");
            }
            if (pointerImage == null) {
               g.fillRoundRect(state.selectedIndex, state.focusIndex, 16, 16, 16, 16);
            } else {
                // Limits x so the pointer stays near the right edge. Example: width 100 with a 12
                // px pointer gives a maximum x of 93.
                g.drawImage(pointerImage, Math.min(state.selectedIndex,(width-pointerImage.getWidth()+5)), state.focusIndex, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (hasFlag(128) && state.count != -1) {
            if (!isSnapshotLoaded()) {
                if (!focusDisabled) {
                    /*
                     * Outer border.
                     */
                    g.setStrokeStyle(Graphics.SOLID);
                    int cursorColor = 6338129;
                    g.setColor(cursorColor);

                    short formWidth = 0;

                    short i = 0;
                    // Draws borderWidth+1 nested rects, each inset one more pixel and two pixels
                    // smaller. With a border of 2 the sizes are w-1, w-3 and w-5, offset from
                    // bounds.
                    for (; i <= borderWidth; i++, formWidth += 2) {
                        g.drawRect(bounds.left + i, bounds.top + i, bounds.width - 1 - formWidth, bounds.height - 1 - formWidth);
                    }
                }
            }
            if (hasFlag(16384)) {
                String text = null;
                try {
                    // A texts list shorter than count throws, and the tooltip is then skipped.
                    if ((text = (String) state.texts.elementAt(state.count)) != null) {
                        if (text.length() > 0) {
                            drawTooltip(g, text, bounds, ScreenCanvas.getInstance().findPageByOwner(parent.getScreen()));
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                }
            }
        } else {
            // A blank element with failed decoding (flag 2048) gets the dotted placeholder;
            // otherwise it is painted white.
            if (isBlank()) {
                if (hasFlag(2048)) {
                    paintPlaceholder(g, Graphics.DOTTED);
                } else {
                    g.getColor();
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, width, height);
                }
            }
            if (!isSnapshotLoaded() && !focusDisabled) {

                if (hasFlag(8388608) && animState != null && !animState.cancelled) {
                    if (animState.frame != null) {
                        g.drawImage(animState.frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Writes the shared static value: either preferred dimension under 20 gives 1,
                // otherwise 2.
                if (prefWidth < 20 || prefHeight < 20) {
                    borderWidth = 1;
                } else {
                    borderWidth = 2;
                }

                g.setStrokeStyle(Graphics.SOLID);
                if (animState != null && (!hasFlag(8388608) || animState.cancelled)) {
                    g.setColor(6338129);
                } else {
                    g.setColor(6338129);
                }

                // A width of 1 draws outward. Offsets -1 and -2 give rects of w+1 and w+3, and a
                // white rect then covers the element's own edge.
                if (borderWidth == 1) {
                    short formWidth = 2;
                    short offset = -1;
                    short i = 0;
                    for (; i <= borderWidth; i++, formWidth += 2, offset--) {
                        g.drawRect(offset, offset, width - 1 + formWidth, height - 1 + formWidth);
                    }

                    g.setColor(0xffffff);
                    g.drawRect(0, 0, width - 1, height - 1);
                }
                if (borderWidth == 2) {
                    short formWidth = 0;
                    // side borders.
                    short i = 0;

                    // For a width of 2, the third inward rect (i=2) is drawn white.
                    for (; i <= borderWidth; i++, formWidth += 2) {
                        if (i > 1) {
                            g.setColor(0xffffff);
                        }
                        g.drawRect(i, i, width - 1 - formWidth, height - 1 - formWidth);
                    }

                }
            }
            if (hasFlag(16384) && hasText()) {
                drawTooltip(g, getTextUtf8(), bounds, ScreenCanvas.getInstance().findPageByOwner(parent.getScreen()));
            }
        }
        // While canRepaint is false, the alt label is drawn and its area is kept as clip for later
        // updateBounds. The first paint after clearAnimState (paused) schedules timers: a 100 ms
        // repeat one when looping, with the element queued on the page, and always a 3000 ms one.
        // Once canRepaint is true, the count is reset and done is set, so processFrame resets the
        // state.
        if (animState != null && animState.running && this.hasFlag(8388608) && !this.animState.cancelled) {
            if (!BrowserCanvas.getInstance().canRepaint()) {
                this.animState.clip = drawTooltip(g, this.getAltLabel(), this.bounds, ScreenCanvas.getInstance().findPageByOwner(this.parent.getScreen()));
                if (this.animState.paused) {
                    this.animState.paused = false;
                    if (this.animState.looping) {
                        if (BrowserCanvas.getInstance().page != null) {
                            BrowserCanvas.getInstance().page.getEntries().addElement(this);
                        }
                        if (this.animState.repaintTimer != null) {
                            this.animState.repaintTimer.cancel();
                        }
                        this.animState.repaintTimer = this.scheduleTimer(100);
                    }
                    if (this.animState.timer != null) {
                        this.animState.timer.cancel();
                    }
                    this.animState.timer = this.scheduleTimer(3000);
                }
                ++this.animState.frameCount;
                return;
            }
            
            this.animState.frameCount = 0;
            this.animState.done = true;
        }
    }

    /**
     * True only for non-null text that decodes to a non-empty string.
     */
    private final boolean hasText() {
        if (textBytes != null && getTextUtf8().length() > 0) {
            return true;
        }
        return false;
    }

    private final String getTextUtf8() {
        try {
            return textBytes != null ? new String(textBytes, "UTF-8") : null;
        } catch (UnsupportedEncodingException uee) {
            // An unsupported encoding yields an empty string, not null.
            return "";
        }
    }

    /**
     * Puts the animation into the running-and-paused state, which paintFocus takes as the cue to
     * schedule timers.
     */
    private void clearAnimState() {
        if (this.animState != null) {
            this.animState.done = false;
            this.animState.running = true;
            this.animState.paused = true;
            this.animState.frameCount = 0;
        }
    }

    /**
     * Returns the label for the first key from index 1 that starts the source, so "Next_o.png"
     * gives labels[5]. A null text or source returns the text unchanged.
     */
    public static final String lookupLabel(final String text, final String source) {
        if (text == null || source == null) {
            return text;
        }
        for (int i = 1; i < ImageElement.labels.length; ++i) {
            if (source.indexOf(ImageElement.lookupKeys[i]) == 0) {
                return ImageElement.labels[i];
            }
        }
        return text;
    }

    /**
     * Numeric text gets labels[0] as a prefix, so "3" becomes labels[0]+" 3". Non-numeric or null
     * text makes parseInt throw, and the lookup is used instead.
     */
    private String getAltLabel() {
        try {
            Integer.parseInt(this.getTextUtf8());
            return ImageElement.labels[0] + " " + this.getTextUtf8();
        } catch (Exception ex) {
            return lookupLabel(this.getTextUtf8(), this.getSource());
        }
    }

    /**
     * Each call starts a new Timer running one FrameTask once after n ms. The caller keeps the
     * Timer so blur can cancel it.
     */
    private Timer scheduleTimer(int n) {
        FrameTask frameTask = new FrameTask(this);
        final Timer timer = new Timer();
        timer.schedule(frameTask, n);
        return timer;
    }

    /**
     * In region mode the selected region grows by borderWidth on each side, clamped at 0. Example:
     * border 2 and region (1,5,30,10) give (0,3,34,14). A missing region leaves the rect as the
     * caller cleared it. Otherwise the whole element is used, and the tooltip flag is judged only
     * when there is text and the element is blank, the page has frames, or flag 8388608 is on and
     * the page has images.
     */
    public final void fillBounds(Rect recordStore) {
        Rect depth;
        if (hasFlag(128) && state != null && state.hrefs != null) {
            if (state.count >= 0 && state.cells.size() != 0) {
                depth = null;
                if (state.count < state.cells.size()) {
                    depth = (Rect) state.cells.elementAt(state.count);
                }
                if (depth == null) {
                    return;
                }
                short n;
                n = (short) (borderWidth << 1);
                recordStore.left = Math.max(depth.left - borderWidth, 0);
                recordStore.top = Math.max(depth.top - borderWidth, 0);
                recordStore.width = depth.width + n;
                recordStore.height = depth.height + n;
                setFlag(16384, isNonImageUrl((String) state.texts.elementAt(state.count)));
            } else {
                recordStore.left = 0;
                recordStore.top = 0;
                recordStore.width = width;
                recordStore.height = height;
            }
            return;
        }
        recordStore.left = 0;
        recordStore.top = 0;
        recordStore.width = width;
        recordStore.height = height;
        if (!hasText() || (!isBlank() && (!hasFlag(8388608) || !BrowserCanvas.getInstance().page.hasImages) && !BrowserCanvas.getInstance().page.hasFrames)) {
            return;
        }
        setFlag(16384, isNonImageUrl(getTextUtf8()));
    }

    /**
     * Case-sensitive suffix test: "a.PNG" counts as a non-image URL, and null counts as an image.
     */
    private static boolean isNonImageUrl(String url) {
        return url != null && !url.endsWith(".gif") && !url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".bmp") && !url.endsWith(".png");
    }

    /**
     * Ignores its arguments and applies the preferred size. It also sets flag 1048576 so paint
     * draws the frames again.
     */
    public final void onResize(int maxWidth, int maxHeight) {
        width = prefWidth;
        height = prefHeight;
        if (!hasFlag(1048576)) {
            setFlag(1048576, true);
        }
    }

    /**
     * Decoding is lazy: it happens on the first paint unless flag 2048 marks a failure. Blocks are
     * stacked, so heights of 40 and 40 put the second at y=40. A hovered element on a collapsed
     * screen resumes the worker once until clearRepaintPending.
     */
    public final void paint(Graphics g) {
        if (frames == null && !hasFlag(2048)) {
            loadImage();
            if (!isEmpty() && frames != null) {
                BrowserCanvas.getInstance().page.setLayout(this);
            }
        }
        if (frames != null && hasFlag(1048576)) {
            int yPosition = 0;
            int count = frames.length;
            for (int n2 = 0; n2 < count; ++n2) {
                Image image;
                if ((image = frames[n2]) == null) {
                    continue;
                }
                g.drawImage(image, 0, yPosition, Graphics.TOP | Graphics.LEFT);

                yPosition += image.getHeight();
            }
        } else if (hasFlag(2048)) {
            paintPlaceholder(g, Graphics.SOLID);
        } else {
            g.drawRect(0, 0, width - 1, height - 1);
        }
        if (parent != null) {
            Component canvas = parent.getScreen();
            if (hasFlag(32768) && !hasFlag(2048) && hasFlag(1048576) && canvas.isCollapsed && !repaintPending) {
                canvas.resumeWorker();
                synchronized (this) {
                    repaintPending = true;
                }
            }
        }
        if (hasFlag(Integer.MIN_VALUE)) {
            if (!parent.isFocused(this)) {
                if (frames != null) {
                    Image image = frames[0];
                    // Built once from frames[0] and reused on later paints. Each channel c becomes
                    // 127+(c>>1), so 0 gives 127 and 200 gives 227. Alpha is forced opaque, while
                    // pure white pixels keep their original value.
                    if (fadedImage == null) {
                        /* Fade every non-white pixel halfway towards white. */
                        int width = image.getWidth();
                        int height = image.getHeight();
                        int[] rgbData = new int[width * height];
                        image.getRGB(rgbData, 0, width, 0, 0, width, height);
                        for (int i = 0; i < height; i++) {
                            for (int j = 0; j < width; j++) {
                                int pixel = rgbData[i * width + j];

                                int cleanRgb = (pixel & (0xffffff));
                                if (cleanRgb == 0xffffff) {
                                    rgbData[i * width + j] = pixel;
                                } else {
                                    int red = ((cleanRgb >> 16) & 0xff) >> 1;
                                    int green = ((cleanRgb >> 8) & 0xff) >> 1;
                                    int blue = (cleanRgb & 0xff) >> 1;
                                    red = 127 + red;
                                    green = 127 + green;
                                    blue = 127 + blue;
                                    rgbData[i * width + j] = (0xff << 24) | (red << 16) | (green << 8) | blue;
                                }
                            }
                        }
                        fadedImage = Image.createRGBImage(rgbData, width, height, true);
                    }

                    g.drawImage(fadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (((parent != null) && (parent.isFocused(this) || (hasFlag(268435456) && hasFlag(536870912))))
                && parent.isFullyVisible(this)) {
            if (!hasFlag(Integer.MIN_VALUE)) {
                paintFocus(g, true);
            }
        }
    }
    private Image fadedImage = null;

    /**
     * The white fill and colour reset happen first, so a box too small for the marker still ends
     * up white.
     */
    private void paintPlaceholder(Graphics g, int style) {

        int oldColor = g.getColor();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(oldColor);

        Font oldFont = g.getFont();
        Font font = BrowserCanvas.getDefaultFont();
        g.setFont(font);
        int fontHeight = font.getHeight();

        // Below the font height or char width nothing more is drawn. Within 3 px over those sizes,
        // only the fill remains.
        if (width < defaultCharWidth || height < fontHeight) {
            return;
        }

        if (!((width < defaultCharWidth + 3) || (height < fontHeight + 3))) {
            int oldStyle = g.getStrokeStyle();
            g.setStrokeStyle(style);

            g.drawRect(0, 0, width - 1, height - 1);

            g.setStrokeStyle(oldStyle);

            g.drawRect(3, 3, defaultCharWidth + 3, fontHeight + 3);

            g.setColor(0xff0000);
            g.drawChar('X', 5, 5, Graphics.TOP | Graphics.LEFT);
            g.setColor(oldColor);
            g.setFont(oldFont);
        }
    }

    /**
     * Rejects a null or empty array, or a null first frame, before anything changes; a later null
     * frame also aborts. Width comes from the first frame and height is the sum: 100x30 plus
     * 100x20 lays out as 100x50.
     */
    public final void setFrames(Image[] frames) {
        if (frames == null || frames.length == 0 || (frames[0]) == null) {
            return;
        }
        int width = frames[0].getWidth();
        int height = 0;
        int length = frames.length;
        for (int l = 0; l < length; l++) {
            Image frame = frames[l];
            if (frame == null) {
                return;
            }
            height += frame.getHeight();
        }

        this.frames = frames;
        setFocusable(true);
        layoutFrame(width, height);
    }

    /**
     * Add raw image data from an InputStream.
     */
    public final void readImage(InputStream stream, int format) {
        this.dataFormat = format;
        try {
            int width = 0;
            int height = 0;
            int w1 = stream.read();
            int w2 = stream.read();
            int h1 = stream.read();
            int h2 = stream.read();
            if (w1 != -1 && w2 != -1 && h1 != -1 && h2 != -1) {
                width = HostSuggester.readUnsignedShort((byte) w2, (byte) w1);
                height = HostSuggester.readUnsignedShort((byte) h2, (byte) h1);
            }
            /* One image block per started 8192 pixels. */
            int count = 1;
            int size;
            // Example: 100x100 is 10000 pixels, which is one full 8192 block plus a remainder, so
            // two blocks. A missing header leaves 0x0 and one block.
            if ((size = width * height) > 8192) {
                count = size / 8192;
                if (size % 8192 != 0) {
                    count++;
                }
            }
            frames = new Image[count];
            setFocusable(true);
            layoutFrame(width, height);
            for (int idx = 0; idx < count; idx++) {
                /* skip two header bytes */
                stream.read();
                stream.read();

                /* Read in the length one byte at a time: */
                int length = 0;
                int k2 = 0;
                while (k2 < 4) {
                    int ii;
                    if ((ii = stream.read()) == -1) {
                        throw new IOException("Malformed image");
                    }
                    // The four length bytes are big-endian: 00 00 01 00 gives 256. A length with
                    // the top bit set turns negative and is rejected below.
                    length = (length << 8) | (0x000000FF & ((byte) ii));
                    k2++;
                }
                if (length < 0 || (format > 0 && length > format)) {
                    throw new IOException("Malformed image");
                }
                byte[] imgBytes = new byte[length];
                if (RecordHeader.readFully(stream, imgBytes, 0, length) != length) {
                    throw new IOException("Malformed image");
                }
                frames[idx] = Image.createImage(imgBytes, 0, length);

                // Repaints after each block, so the image appears piece by piece.
                updateBounds();
            }

        } catch (Throwable e) {
            frames = null;
            rawData = null;
            dataLength = 0;
            if (e instanceof OutOfMemoryError) {
                nWeb.flushStorage();
            }
            setFlag(2048, true);
        }
    }

    /**
     * Set the image data array with data from a stream.
     */
    public final void setImageData(byte[] data, int length, int format) {
        this.rawData = data;
        this.dataLength = length;
        this.dataFormat = format;
        ImageFrame frame = HostSuggester.parseImageHeader(data, length, format);
        setFocusable(true);
        layoutFrame(frame.width, frame.height);
    }

    /**
     * Resource images just re-run setFrames on their existing frames for layout. Raw data gets up
     * to two decode attempts: an out-of-memory on the first releases page caches and runs the
     * garbage collector before retrying. A non-memory failure, or any failure on the second
     * attempt, sets flag 2048, and the raw bytes are dropped only when no frames exist.
     */
    public final void loadImage() {
        if (hasFlag(8388608)) {
            setFrames(frames);
        } else if (!isEmpty()) {
            for (int idx = 0; idx < 2; idx++) {
                try {
                    frames = HostSuggester.decodeImage(0, dataLength, dataFormat, -1, rawData, this).images;
                    // Refreshes focusability now that frames exist, since getType checks them.
                    getType();
                    break;
                } catch (Throwable anyE) {
                    if (idx == 0 && anyE instanceof OutOfMemoryError) {
                        if (BrowserCanvas.getInstance().page != null) {
                            BrowserCanvas.getInstance().page.releaseCaches();
                            Runtime.getRuntime().gc();
                        }
                    } else {
                        if (anyE instanceof OutOfMemoryError) {
                            nWeb.flushStorage();
                        }
                        if (frames == null) {
                            rawData = null;
                        }
                        setFlag(2048, true);
                    }
                }
            }
        }
    }

    public final synchronized void clearRepaintPending() {
        if (repaintPending) {
            repaintPending = false;
        }
    }

    /**
     * Update the current frame, if necessary. Returns true if the frame was
     * updated and repaint necessary. If not repaint is necessary, returns
     * false.
     *
     * @param currentTime The current time, in milliseconds since January 1,
     * 1970.
     */
    public final boolean advanceFrame(long currentTime) {
        // Requires a non-empty frameList. Example: delay 100, last change at 1000 and current time
        // 1050 give false. The new timestamp comes from the system clock rather than from the
        // argument.
        AnimationFrame frame = (AnimationFrame) frameList.elementAt(frameIndex);
        int frameDelay = frame.frameDelay;

        if (currentTime - lastFrameTime < frameDelay) {
            /*
             * Not yet time...
             */
            return false;
        }

        /*
         * Time for the next frame of the animation:
         */
        frameIndex = frameIndex + 1;
        if (frameIndex >= frameList.size()) {
            /*
             * Loop back to the beginning:
             */
            frameIndex = 0;
        }

        /*
         * Update the live image:
         */
        frame = (AnimationFrame) frameList.elementAt(frameIndex);
        frames = new Image[]{frame.image};
        lastFrameTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Frames are dropped only when raw bytes remain to decode them again.
     */
    public final void releaseImage() {
        if (!isEmpty()) {
            frames = null;
        }
    }

    /**
     * Swap two vector elements.
     */
    private static void swapElements(Vector ary, int b, int idx2) {
        Object obj1 = ary.elementAt(b);
        Object obj2 = ary.elementAt(idx2);

        /*
         * Cross them:
         */
        ary.removeElementAt(b);
        ary.insertElementAt(obj2, b);
        ary.removeElementAt(idx2);
        ary.insertElementAt(obj1, idx2);
    }

    /**
     * The full-size test compares against the element's current width and height, not the new
     * arguments. The match is swapped to the end of the cells, hrefs, texts and attributes lists.
     */
    private void layoutFrame(int width, int height) {
        if (hasFlag(128) && state != null && state.hrefs != null) {
            /* Move the area covering the whole image to the end of the lists. */
            int index = -1;
            for (int idx = 0; idx < state.cells.size(); idx++) {
                Rect depth = (Rect) state.cells.elementAt(idx);
                if (depth != null && depth.width == this.width && depth.height == this.height) {
                    index = idx;
                    break;
                }
            }
            if (index >= 0 && (index != state.cells.size() - 1)) {
                swapElements(state.cells, index, state.cells.size() - 1);
                swapElements(state.hrefs, index, state.hrefs.size() - 1);
                swapElements(state.texts, index, state.texts.size() - 1);
                swapElements(state.attributes, index, state.attributes.size() - 1);
            }

            for (int i = 0; i < state.cells.size(); i++) {
                Rect depth = (Rect) state.cells.elementAt(i);
                if (depth == null) {
                    continue;
                }
                // The condition reads as (not a copy and flag 8192) or scale at most 100. The else
                // branch therefore divides by the scale, so 200 turns 40 into 20.
                if (!hasFlag(524288) && hasFlag(8192) || scalePercent <= 100) {
                    if (hasFlag(8192)) {
                        Rect hotspot = depth;
                        int right = 0;
                        int bottom = 0;
                        for (int h1 = 0; h1 < state.cells.size(); h1++) {
                            Rect depth2 = (Rect) state.cells.elementAt(h1);
                            if (depth2 == null) {
                                continue;
                            }
                            right = Math.max(right, depth2.left + depth2.width);
                            bottom = Math.max(bottom, depth2.top + depth2.height);
                        }
                        // If the regions' combined extent exceeds the element, all coordinates are
                        // shrunk by the larger overflow ratio. Example: width 100 and rightmost
                        // edge 150 give 150%, so left 60 becomes 40. The width is then clamped so
                        // the region fits before the canvas right edge.
                        if (!hasFlag(524288)) {
                            int aspectRatio = 100;
                            int heightRatio = 100;
                            if (right > this.width) {
                                aspectRatio = right * 100 / this.width;
                            }

                            if (bottom > this.height) {
                                heightRatio = bottom * 100 / this.height;
                            }

                            int resizePercent;
                            if ((resizePercent = Math.max(aspectRatio, heightRatio)) > 100) {
                                hotspot.left = hotspot.left * 100 / resizePercent;
                                hotspot.top = hotspot.top * 100 / resizePercent;
                                hotspot.width = hotspot.width * 100 / resizePercent;
                                hotspot.height = hotspot.height * 100 / resizePercent;
                            }

                            if (hotspot.left + hotspot.width >= BrowserCanvas.getInstance().getRightEdge()) {
                                hotspot.width = BrowserCanvas.getInstance().getRightEdge() - 3;
                            }
                        }
                    }
                } else {
                    depth.left = depth.left * 100 / scalePercent;
                    depth.top = depth.top * 100 / scalePercent;
                    depth.width = depth.width * 100 / scalePercent;
                    depth.height = depth.height * 100 / scalePercent;
                }
            }
        }
        updateViewport();
        // When the size changes, flag 1048576 is cleared, so paint draws only an outline until
        // onResize restores it. The parent is then told to relayout. If this element is the
        // parent's frame, the parent updates its own bounds instead.
        if (parent == null || parent.frame != this) {
            if (width != prefWidth || height != prefHeight) {
                prefHeight = height;
                prefWidth = width;
                if (parent != null) {
                    setFlag(1048576, false);
                    parent.getScreen().getCursor().markFocusDirty(this);
                    parent.setFrame(this);
                }
                resetBounds();
            } else {
                /*
                 * Same size as before: only this image needs repainting.
                 */
                repaintRect(x, y, this.width, this.height);
            }
        } else {
            parent.updateBounds();
        }
    }

    /**
     * Flag 2048 makes paint show the placeholder instead of trying to decode.
     */
    public final void requestRedraw() {
        this.setFlag(2048, true);
        this.updateBounds();
    }

    /**
     * Tag 11163 is ignored unless region mode created a state. The five parallel vectors are
     * created together, and addRegion adds exactly one cell and one span per accepted entry, so
     * all lists stay index-aligned.
     */
    public final void handleTag(int tag, RecordReader attr, HtmlRenderer style) {
        if (tag == 11551) {
            readAttributes(attr, style);
            return;
        }
        if (tag == 11163) {
            if (state == null) {
                return;
            }
            if (state.hrefs == null) {
                state.hrefs = new Vector(4, 4);
                state.texts = new Vector(4, 4);
                state.attributes = new Vector(4, 4);
                state.cells = new Vector(4, 4);
                state.spans = new Vector(4, 4);
            }
            String coords = null;
            int node;
            if ((node = attr.indexOf(11095)) >= 0) {
                coords = attr.valueAt(node);
            }
            String shape = null;
            if ((node = attr.indexOf(11261)) >= 0) {
                shape = attr.valueAt(node);
            }
            node = attr.indexOf(3617);
            Integer value = null;
            int intValue;
            // Only positive values are kept; zero or negative means no value.
            if (node >= 0 && (intValue = attr.intAt(node)) > 0) {
                value = new Integer(intValue);
            }
            node = attr.indexOf(10540);
            String href = null;
            if (node >= 0) {
                href = attr.valueAt(node);
            }
            node = attr.indexOf(11287);
            String contents = href;
            String alt;
            // Non-empty text from attribute 11287 replaces the href as the tooltip text. Snapshot
            // sources store null text.
            if (node >= 0 && (alt = attr.valueAt(node)).length() > 0) {
                contents = alt;
            }
            if (hasSource() && getSource().indexOf("snapshotimg") != -1) {
                contents = null;
            }
            // Reads as (non-empty href) or value present. Entries with neither add nothing, to
            // keep the lists aligned.
            if (href != null && !href.equals("") || value != null) {
                this.addRegion(shape, coords);
                this.state.attributes.addElement(value);
                this.state.hrefs.addElement(href);
                this.state.texts.addElement(contents);
            }
        }
    }

    /**
     * Only the first letter of the lowercased shape matters, and it defaults to "rect". 'd' covers
     * the whole element, while 'p', 'c' and 'r' use the coordinates. Unparsable numbers become 0.
     * An unknown shape or too few coordinates store null placeholders.
     */
    private void addRegion(String shape, String coordsText) {
        Rect bounds = new Rect();
        boolean bool = false;
        String string = (shape == null || shape.length() == 0) ? "rect" : shape.toLowerCase();
        if (string.charAt(0) == 'd') {
            bounds.left = 0;
            bounds.top = 0;
            bounds.width = prefWidth;
            bounds.height = prefHeight;
            bool = true;
        } else if (coordsText != null) {

            String[] coords = StringUtil.split(coordsText, ',');
            int n2 = coords.length;
            int[] n = new int[n2];

            for (int j = 0; j < n2; j++) {
                try {
                    n[j] = Integer.parseInt(coords[j].trim());
                } catch (Exception ex) {
                    n[j] = 0;
                }
            }

            int xMin, xMax, yMin, yMax, x, y, r;
            if (string.charAt(0) == 'p') {
                xMin = Integer.MAX_VALUE;
                yMin = Integer.MAX_VALUE;

                xMax = 0;
                yMax = 0;

                /* Coordinates come as x,y pairs. */
                for (int i = 0; i + 1 < n2; i++) {
                    if ((x = n[i++]) < xMin) {
                        xMin = x;
                    }
                    if (x > xMax) {
                        xMax = x;
                    }
                    if ((y = n[i]) < yMin) {
                        yMin = y;
                    }
                    if (y > yMax) {
                        yMax = y;
                    }
                }

                bounds.left = xMin;
                bounds.top = yMin;
                bounds.width = xMax - xMin;
                bounds.height = yMax - yMin;
                bool = true;
            } else if (string.charAt(0) == 'c') {
                // Circle "50,50,10" gives the box (40,40,20,20).
                if (n2 >= 3) {
                    r = n[2];
                    bounds.left = n[0] - r;
                    bounds.top = n[1] - r;
                    bounds.width = r << 1;
                    bounds.height = bounds.width;
                    bool = true;
                }
            } else if (string.charAt(0) == 'r') {
                // The last two values are corner coordinates, not sizes: "5,5,25,15" gives
                // (5,5,20,10).
                if (n2 >= 4) {
                    bounds.left = n[0];
                    bounds.top = n[1];
                    bounds.width = n[2] - bounds.left;
                    bounds.height = n[3] - bounds.top;
                    bool = true;
                }
            }

        }
        if (bool) {
            // Spans keep the unscaled rect, while cells are divided by any scale above 100.
            state.spans.addElement(new Rect(bounds.left, bounds.top, bounds.width, bounds.height));
        } else {
            state.spans.addElement(null);
        }
        if (scalePercent > 100) {
            bounds.left = bounds.left * 100 / scalePercent;
            bounds.top = bounds.top * 100 / scalePercent;
            bounds.width = bounds.width * 100 / scalePercent;
            bounds.height = bounds.height * 100 / scalePercent;
        }
        if (bool) {
            state.cells.addElement(bounds);
        } else {
            state.cells.addElement(null);
        }
    }

    private final boolean hasData() {
        return contentBytes != null;
    }

    private final boolean hasSource() {
        return sourceBytes != null;
    }

    private String getSource() {
        return sourceBytes != null ? new String(sourceBytes) : null;
    }

    /**
     * Returns a bit mask. 64 marks a button and 4 an image input; 2 marks a link, value or region
     * mode. For other kinds, 8 marks a source not yet decoded and 256 a scaled-down image.
     * Example: a link whose source has no data gives 2|8 = 10. Any non-zero result makes the
     * element focusable.
     */
    public final int getType() {
        int j = 0;
        if (hasFlag(512)) {
            j = 64;
        } else if (hasFlag(256)) {
            j = 4;
        }
        if ((hasData()
                || hasFlag(1024))
                && !hasFlag(268435456)) {
            j |= 2;
        }
        if (hasFlag(128)) {
            j |= 2;
        }
        // a picture of the page: not shown yet, it can be loaded by itself (8); shown smaller than
        // it is (Velvavio-Image-Scale), it can be viewed alone (256)
        if (j < 4 && hasSource() && !hasFlag(8388608)) {
            if (frames == null && rawData == null) {
                j |= 8;
            } else if (hasFlag(262144)) {
                j |= 256;
            }
        }
        setFocusable(j > 0);
        return j;
    }

    /**
     * Key 1029 activates the element or submits its form, and returns true even when no branch
     * acted. Region mode activates only with a selected region.
     */
    public final boolean handleKey(int keyCode, int keyState) {
        if (keyCode == 1029) {
            if (!hasFlag(256) && !hasFlag(512)) {
                if (hasFlag(4096)) {
                    parent.activate(ImageElement.this);
                } else if (hasFlag(128)) {
                    if (state.count >= 0) {
                        parent.activate(ImageElement.this);
                    }
                } else if ((hasData() || hasFlag(1024)) && !hasFlag(Integer.MIN_VALUE)) {
                    parent.activate(ImageElement.this);
                }
            } else {
                parent.submitForm(ImageElement.this);
            }
            return true;
        } else {
            return super.handleKey(keyCode, keyState);
        }
    }

    /**
     * Computed once and cached; a leading "./" is dropped first, so "./a.png" resolves as "a.png".
     */
    public final String getResolvedSource() {
        if (resolvedSource == null && hasSource()) {
            final String source = getSource();
            resolvedSource = StringUtil.resolveUrl(getBaseUrl(), source.startsWith("./") ? source.substring(2) : source);
        }
        return resolvedSource;
    }

    public final int getBoxHeight() {
        return prefHeight;
    }

    public final int getBoxWidth() {
        return prefWidth;
    }

    private boolean isBlank() {
        if (frames == null && isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * getType runs first so the focusable flag is up to date. On canvas type 211 the results panel
     * can make the element focusable as well.
     */
    public final boolean isFocusable() {
        this.getType();
        boolean b = super.isFocusable();
        if (BrowserCanvas.getInstance().type == 211) {
            b |= ResultsPanel.getInstance().isValidPage(this);
        }
        return b;
    }

    /**
     * In region mode with a selection, it returns that region's href, which may be null; otherwise
     * the raw content string.
     */
    public final String getHref() {

        if (hasFlag(128) && state.count != -1) {
            return (String) state.hrefs.elementAt(state.count);
        }
        return getContent();
    }

    public final String getBaseUrl() {
        return baseBytes != null ? new String(baseBytes) : null;
    }

    public final void setSourceUrl(String sourceUrl) {
        this.resolvedSource = sourceUrl;
        if (resolvedSource != null && resolvedSource.startsWith("file://")) {
            frames = new Image[1];
            frames[0] = BrowserCanvas.loadImageResource(this.resolvedSource.substring(7));
            this.setFlag(8388608, true);
        }
    }

    /**
     * A null value keeps both repeats on, and an unrecognised value turns both off. The parent's
     * TiledBackground is created lazily here and in the other background setters.
     */
    public final void setBackgroundRepeat(final String s) {
        boolean repeatX = true;
        boolean repeatY = true;
        if (s != null) {
            if (s.equals("repeat")) {
                repeatX = true;
                repeatY = true;
            } else if (s.equals("repeat-x")) {
                repeatX = true;
                repeatY = false;
            } else if (s.equals("repeat-y")) {
                repeatX = false;
                repeatY = true;
            } else {
                repeatX = false;
                repeatY = false;
            }
        }
        TiledBackground tiledBackground;
        if ((tiledBackground = this.parent.renderer) == null) {
            tiledBackground = new TiledBackground();
            this.parent.renderer = tiledBackground;
            tiledBackground.context = this.parent;
        }
        tiledBackground.repeatX = repeatX;
        tiledBackground.repeatY = repeatY;
    }

    public final void ensureStyle() {
        if (this.parent.renderer == null) {
            final TiledBackground tiledBackground = new TiledBackground();
            this.parent.renderer = tiledBackground;
            tiledBackground.context = this.parent;
        }
    }

    /**
     * Only the exact string "fixed" sets fixed attachment; a null argument throws at the equals
     * call.
     */
    public final void setBackgroundAttachment(final String s) {
        TiledBackground tiledBackground;
        if ((tiledBackground = this.parent.renderer) == null) {
            tiledBackground = new TiledBackground();
            this.parent.renderer = tiledBackground;
            tiledBackground.context = this.parent;
        }
        if (s.equals("fixed")) {
            tiledBackground.fixed = true;
            return;
        }
        tiledBackground.fixed = false;
    }

    public final void setBackgroundPosition(final String s) {
        TiledBackground tiledBackground;
        if ((tiledBackground = this.parent.renderer) == null) {
            tiledBackground = new TiledBackground();
            this.parent.renderer = tiledBackground;
            tiledBackground.context = this.parent;
        }
        tiledBackground.parsePosition(s);
    }

    /**
     * Requires a non-null animState. Running stops when the animation is not looping or has
     * painted more than once. A done state is reset to start again, and a recorded label clip
     * triggers updateBounds so the label area is redrawn.
     */
    public static final void processFrame(ImageElement item) {
        if (!item.animState.looping || item.animState.frameCount > 1) {
            item.animState.running = false;
        }
        if (item.animState.done) {
            item.clearAnimState();
        }
        if (item.animState.clip != null) {
            item.updateBounds();
        }
    }
}
