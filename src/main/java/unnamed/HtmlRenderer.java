/*
 * Builds a page's widget tree from HTML parse events: open tags, close tags, character data and
 * the end of input. Every event carries a session id and is dropped unless it matches the canvas's
 * current request counter, so output from a superseded load never reaches the new page. Several
 * stacks move in step: tagStack records what each open tag pushed so closeTag can undo it,
 * blockStack holds the containers being filled, nodeStack holds the named node tree, and four
 * IntStacks hold block id, colour, horizontal and vertical alignment. Text collects in one
 * buffered TextItem until a structural tag commits it to the top block or to the page.
 * openDocument, which calls setPage, must run before events arrive, and onData later sends loaded
 * resource bytes to the image elements waiting for them.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Drives the HTML-to-component build process: consumes tag and text events
 * from the grammar and attaches freshly created widgets to the live
 * component tree.
 */
public final class HtmlRenderer implements Palette {

    /** Value captured from attribute 3617 of tag 10981. */
    private static String currentUrl;

    /** Handler created by tag 11440; widgets built while it is set are registered with it. */
    private UrlParams currentHandler;
    /**
     * Maps each container made by createPicoControl to its node name; cleared by setPage.
     */
    private Hashtable controlNames = null;

    /** Open node stack; the top is the node currently being built. */
    private Stack nodeStack = new Stack();

    /**
     * Set back to null when tag 12554 closes.
     */
    private String currentText = null;

    /** Target of the current open link. */
    public String linkHref = null;
    public String tabHref = null;
    /**
     * Set the same way as tabHref, but from attribute 11001 of tag 3137.
     */
    public String frameHref = null;

    /**
     * These three flags are set by tag 3137 when attributes 12016, 13089 and 13090 equal 1, and
     * resetTagState clears them when the link closes.
     */
    public boolean isRequired = false;
    public boolean isDisabled = false;
    public boolean isReadOnly = false;

    /** Anchor name of the current link. */
    private String targetName = null;

    /**
     * Set by tag 3137 when attributes 11001, 11428 and 11101 are present; resetTagState clears all
     * three.
     */
    public boolean hasFrameTab = false;
    public boolean hasWindowLink = false;
    public boolean hasTabLink = false;

    /**
     * Takes the value of linkId each time openLink runs; -1 means no link is open.
     */
    public int lastGroupId = -1;

    /** Nesting depth of tag 12872. */
    private int nestLevel = 0;
    /**
     * True between the open and close of tag 9722 when a table is the top block; while it is set
     * addChild lets TextItems into the TableLayout.
     */
    private boolean inCaption;
    /**
     * True from openLink until resetTagState. While set, addChild passes every component to
     * markFocus and nextColor alternates between prevTextColor and textColor.
     */
    private boolean hasLinkScope = false;
    /**
     * First text or image component attached inside the current link; markFocus compares later
     * pieces with it.
     */
    private BaseComponent lastFocused;
    /**
     * Number of distinct pieces markFocus has counted for the current link; 0 outside a link.
     */
    private int focusCount;
    /**
     * Link item made by openLink; getTextRun may use it as the text buffer itself.
     */
    private LinkItem currentAnchor;
    /**
     * Copy of the flag passed to the latest onCharacters call.
     */
    public boolean spaceBefore = false;
    /**
     * Nesting count of tags 12022 and 12670; openTag multiplies the bullet width by it.
     */
    private int depth = 0;
    /**
     * Integer attribute 3617 of the open link or option, or -1 when none.
     */
    public int linkId = -1;
    /**
     * Attribute 12850 of the latest tag 12554, passed to the choice item with each option.
     */
    private String titleText;

    /**
     * Both flags come from tag 12554 and go to ChoiceItem.addItem with each option.
     */
    private boolean isInteractive = false;
    private boolean isCommented = false;

    /** True once option text has been added to {@link #currentSelect}. */
    private boolean textPending = false;

    /** The choice widget currently being populated (tag 11729). */
    private Object currentSelect = null;

    /** The named image element currently receiving tag 11163 entries (tag 10688). */
    private Object pendingForm = null;

    /** The text input currently being built (tag 11844). */
    private BaseComponent currentInput = null;

    /** Font style flags: bold / italic / underline. */
    private boolean boldStyle = false;
    private boolean italicStyle = false;
    public boolean underlineStyle = false;

    /** Buffered inline text run that has not yet been attached to the output. */
    private TextItem currentTextBuffer = null;

    /** Stack of the blocks currently being built; the top is the current block. */
    private Stack blockStack = null;

    private Hashtable anchorMap = null;

    /** Per-block id stack; pushed on open-tag, popped on close-tag. */
    private IntStack idStack = null;
    /** Per-block colour stack; pushed on open-tag, popped on close-tag. */
    private IntStack colorStack = null;
    /**
     * Text colour pushed for tag 3137; tag 10982 sets it from attribute 11916 or blends it with
     * the block id.
     */
    private int textColor;
    /**
     * nextColor returns this value inside a link and then replaces it with textColor.
     */
    private int prevTextColor;
    /**
     * Colour applyAttrs pushes for tag 11890 when no colour attribute is given.
     */
    private int borderColor;
    /**
     * Component that receives the output; setPage replaces it.
     */
    private Component page;
    /**
     * Replaced with a fresh factory by each openDocument call.
     */
    private WidgetFactory elementFactory;

    /** Text styles already created for the current document. */
    private Vector fontCache = null;

    /** Image elements of the current page that wait for data. */
    private Vector formItems;
    /** Maps an image element to the video item it belongs to. */
    private Hashtable itemFormMap;
    /** Radio-group name -> Vector of its members. */
    private Hashtable radioGroups;
    /** Named image elements. */
    private Hashtable namedForms;
    /** Stack of base-URL byte arrays. */
    private Stack dataStack = null;

    /**
     * Tag of the most recent open tag; endTag sets it back to -1. onCharacters picks its branch by
     * this value, so text right after an input, title or option open tag goes to that element.
     */
    public int lastTag = -1;

    /**
     * Cleared by initState and setPage.
     */
    private boolean wasReset = false;
    /**
     * Counts onData calls that delivered data to at least one element; a relayout runs when the
     * count modulo 20 is 1.
     */
    private int updateCount;
    private boolean pageDirty = false;

    /** Markers recording what each open tag pushed, consumed by {@link #closeTag}. */
    private Stack tagStack = new Stack();
    /**
     * Markers are compared with ==, so each constant must stay a distinct Integer object; an equal
     * value built elsewhere would not match.
     */
    private static final Integer MARK_NONE = new Integer(0);
    private static final Integer MARK_NODE = new Integer(1);
    private static final Integer MARK_TEXT = new Integer(2);
    private static final Integer MARK_GROUP = new Integer(3);
    private static final Integer MARK_FOCUS = new Integer(4);
    // same value as MARK_FOCUS but compared by identity
    private static final Integer MARK_SCOPE = new Integer(4);

    /** Most recently attached component. */
    private BaseComponent lastBlock = null;

    /**
     * Height passed to BrowserCanvas.getFontByHeight: 10 by default, 16 or 20 while tag 11436 is
     * open.
     */
    private byte fontSize;
    /**
     * Set by getCurrentFont when the font or colour now in effect differs from the buffered run's
     * style; onCharacters then starts a new run.
     */
    private boolean fontChanged = false;
    /**
     * Set to 0 when tag 3617 opens and to -1 when it closes; getTextRun sets flag 8192 on a new
     * run only when it equals 1.
     */
    public int listIndex = -1;

    /**
     * Single shared renderer returned by getInstance.
     */
    private static HtmlRenderer instance = null;
    /**
     * Horizontal alignment ids, 0 to 3 as parseAlign produces them; getCurrentIndent also reads
     * the top as the indent value.
     */
    private IntStack alignStack = null;
    /**
     * Vertical alignment ids 1 to 3 for table rows and cells, pushed by the cell tags and popped
     * when they close.
     */
    private IntStack valignStack = null;
    /**
     * Guards initState so the collections are made once.
     */
    private boolean initialized = false;
    /**
     * Table opened by tag 11355, cleared when it closes; cell tags make a LayoutBox only while it
     * is set.
     */
    private TableLayout currentTable;

    /** Video item between the open and close of tag 10990. */
    private VideoItem currentVideo;

    /**
     * Makes the instance on first use; the check is not synchronized, so the first call must come
     * from a single thread.
     */
    public static final HtmlRenderer getInstance() {
        if (instance == null) {
            instance = new HtmlRenderer();
        }
        return instance;
    }

    /**
     * No collections are made here; initState must run before setPage, which reads alignStack,
     * dataStack and the other stacks without null checks. queueBytes calls initState on first use.
     */
    private HtmlRenderer() {
        fontSize = 10;
    }

    /** Allocates the document state; only the first call has an effect. */
    public final void initState() {
        if (initialized) {
            return;
        }
        wasReset = false;
        dataStack = new Stack();
        formItems = new Vector();
        itemFormMap = new Hashtable();
        radioGroups = new Hashtable();
        namedForms = new Hashtable();
        blockStack = new Stack();
        anchorMap = new Hashtable();
        controlNames = new Hashtable();
        idStack = new IntStack();
        colorStack = new IntStack();
        alignStack = new IntStack();
        valignStack = new IntStack();
        fontCache = new Vector();
        pageDirty = false;
        initialized = true;
        currentInput = null;
    }

    /**
     * Renders a plain string as one text run for the given session: its bytes are pushed onto
     * dataStack by queueBytes, so getCurrentBytes returns them afterwards, then the characters are
     * buffered and flushed to the page. Each of the three steps checks codePage against the
     * request counter, so a stale id has no effect.
     */
    public final void feedText(int codePage, String text) {
        queueBytes(codePage, text);
        char[] data = text.toCharArray();
        onCharacters(codePage, data, 0, data.length, false);
        flushPending(codePage);
    }

    /** Installs a new page and resets all per-page state. */
    public final void setPage(Component newPage, boolean commit) {
        // The outgoing page gets onLoad only when it is actually replaced; installing the same
        // page again skips it.
        if (page != null && page != newPage) {
            page.onLoad();
        }
        page = newPage;

        // The alignment stack is seeded with one entry, 1, which parseAlign maps from "left", so
        // getCurrentIndent and parseAlign always find a base value after a reset.
        alignStack.size = 0;
        alignStack.push(1);
        valignStack.size = 0;
        // Base URLs of the previous page are dropped.
        dataStack.removeAllElements();

        if (page != null) {
            if (commit) {
                page.onCommit();
            }
            Component an2 = newPage;
            // Pages whose index is not 1 discard their pending entries. For index 1 with a name
            // that has the continuation prefix, each entry still linked to a component is first
            // handed to that component through onEvent and then unlinked, so bindElement can link
            // it to a new component.
            if (newPage.index != 1) {
                an2.getPending().removeAllElements();
            } else if (an2.name != null && an2.name.startsWith("http://more/")) {
                for (int i = 0; i < an2.getPending().size(); i++) {
                    StringRef dh1;
                    if ((dh1 = (StringRef) an2.getPending().elementAt(i)).child != null) {
                        dh1.child.onEvent(dh1);
                        dh1.child = null;
                    }
                }
            }
        }

        tagStack.removeAllElements();
        depth = 0;
        wasReset = false;
        currentTextBuffer = null;
        linkHref = null;
        linkId = -1;
        lastGroupId = -1;
        inCaption = false;
        hasLinkScope = false;
        lastFocused = null;
        focusCount = 0;
        currentAnchor = null;
        lastTag = -1;
        nestLevel = 0;
        pageDirty = false;
        formItems.removeAllElements();
        itemFormMap.clear();
        anchorMap.clear();
        controlNames.clear();
        nodeStack.removeAllElements();
        // The root of the node tree is the new page's alt handler; named controls and groups
        // become its descendants.
        nodeStack.push(newPage.getAltHandler());

        boldStyle = false;
        italicStyle = false;
        underlineStyle = false;
        blockStack.removeAllElements();
        radioGroups.clear();
        namedForms.clear();

        idStack.size = 0;
        colorStack.size = 0;
        fontCache.removeAllElements();

        // Seed values so getCurrentBlockId and the colour lookups have an entry before any tag is
        // applied.
        idStack.push(16777215);
        colorStack.push(0);
        fontSize = 10;
        fontChanged = false;
        lastBlock = null;

        // Link and border colours go back to their defaults for the new page.
        prevTextColor = 255;
        textColor = 255;
        borderColor = 11184810;

        currentHandler = null;
        updateCount = 0;
        currentInput = null;
    }

    /** Links a component to its pending entry of the page, creating the entry if needed. */
    private void bindElement(BaseComponent c1) {
        // While tag 11440 is open, every bound control is also registered with its handler.
        if (currentHandler != null) {
            currentHandler.addParam(c1);
        }
        StringRef dh1 = null;
        int size = page.getPending().size();
        int index;
        for (index = 0; index < size; index++) {
            dh1 = (StringRef) page.getPending().elementAt(index);
            // A pending entry matches when its index equals the component's count; the first match
            // is handed to the component through onEventEnd.
            if (c1.getCount() == dh1.index) {
                c1.onEventEnd(dh1);
                break;
            }
        }
        // index equals size only when the loop finds no match, including the case of an empty
        // list; a new entry is then made from the count, passed to onEventAfter and appended.
        if (index == size) {
            dh1 = new StringRef(c1.getCount());
            c1.onEventAfter(dh1);
            page.getPending().addElement(dh1);
        }
        // The entry always ends up pointing at the component, which lets refreshAll and setPage
        // reach it later.
        dh1.child = c1;
    }

    /**
     * Pushes the context's URL bytes as the current base URL when the context belongs to the
     * current request.
     */
    public final void handleSignal(ParseContext context) {
        queueBytes(context.id, context.url);
    }

    /**
     * Synchronized and guarded by the session id; it also makes the collections on first use, so
     * it may run before setPage.
     */
    private synchronized void queueBytes(int sessionId, String text) {
        if (sessionId != BrowserCanvas.getInstance().requestCounter) {
            return;
        }
        if (!initialized) {
            initState();
        }
        dataStack.push(text.getBytes());
    }

    /**
     * Matches by substring on attribute 14021, so the text must appear exactly as
     * "display:inline": "display: inline" or upper case does not match.
     */
    private static boolean hasInlineDisplay(RecordReader attrs) {
        String style;
        if ((style = attrs.getString(14021)) != null && style.indexOf("display:inline") >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether an open tag starts a new span and always pushes a marker so the close pairs
     * up: one marker, or MARK_NONE followed by MARK_SCOPE for an inline tag 3617. A span is made
     * only for tag 11374, or when the tag has attribute 9817 or 10300 and its block id or indent
     * differs from the enclosing one.
     */
    private void openTag(int tagId, RecordReader attrs) {
        BaseComponent parent = null;
        if (!blockStack.isEmpty()) {
            parent = (BaseComponent) blockStack.peek();
        }
        // tables have their own layout, skip intermediate wrapping
        if (parent != null && (parent instanceof TableLayout || parent instanceof SlideShow)) {
            tagStack.push(MARK_NONE);
            return;
        }
        if (tagId != 11374) {
            // Two markers are pushed: endTag pops MARK_SCOPE for tag 3617 and calls
            // activateCurrent, and the later closeTag(-1) pops the MARK_NONE below it.
            if (tagId == 3617 && hasInlineDisplay(attrs)) {
                tagStack.push(MARK_NONE);
                tagStack.push(MARK_SCOPE);
                return;
            }
            if (!attrs.hasAttr(9817) && !attrs.hasAttr(10300)) {
                tagStack.push(MARK_NONE);
                return;
            }
        }
        int blockId = getCurrentBlockId();
        int prevBlockId = -1;
        int stackSize;
        // applyAttrs has already pushed this tag's id when it had one, so the second entry from
        // the top belongs to the enclosing tag.
        if ((stackSize = idStack.size) > 1) {
            prevBlockId = idStack.get(stackSize - 2);
        }
        int indent = getCurrentIndent();
        int prevIndent = 0;
        int alignSize;
        if ((alignSize = alignStack.size) > 1) {
            prevIndent = alignStack.get(alignSize - 2);
        }
        // No span is needed when nothing changes: a tag with block id 5 and indent 1 inside a
        // parent with id 5 and indent 1 pushes MARK_NONE.
        if (tagId != 11374 && blockId == prevBlockId && indent == prevIndent) {
            tagStack.push(MARK_NONE);
            return;
        }

        HistoryEntry entry;
        if (tagId == 11374) {
            Font font = getCurrentFont();
            // Width leaves room for a two-digit number per level: at depth 2, with "99." 15 pixels
            // wide and '9' 5 pixels wide, it is 2 * (4 + 15 + 5 / 2) = 42, the half width rounding
            // down to 2.
            int bulletWidth = depth * (4 + font.stringWidth("99.") + font.charWidth('9') / 2);
            String s1 = attrs.getString(12850);
            entry = new BulletItem(blockId, indent, bulletWidth, s1, font);
        } else {
            entry = new HistoryEntry(blockId, indent);
        }

        // The span goes on the enclosing container, or on the page cursor when no block is open.
        if (parent != null) {
            ((Container) parent).pushSpan(entry);
        } else {
            page.getCursor().pushSpan(entry);
        }
        tagStack.push(MARK_TEXT);
    }

    /**
     * Pops one marker and undoes what the matching open pushed; an empty stack makes it a no-op,
     * and MARK_NONE needs no undo.
     */
    private void closeTag(int index) {
        if (tagStack.empty()) {
            return;
        }
        Object o;
        if ((o = tagStack.pop()) == MARK_NONE) {
            return;
        }
        // Closing a group takes the panel off nodeStack, adds it to its parent node and attaches
        // it. When the node that enclosed the group is not hidden, the first visible choice is
        // bound to the page as a setgroupvisible call with the panel title and that choice's
        // label, and the loop stops there.
        if (o == MARK_GROUP) {
            Object o1 = nodeStack.pop();
            ((Node) nodeStack.peek()).addChild(o1);
            SelectorPanel cy1 = (SelectorPanel) blockStack.pop();
            addChild(cy1);
            if (cy1.current != null && !cy1.current.hidden) {
                for (int i1 = 0; i1 < cy1.choices.size(); i1++) {
                    Node ch1;
                    if (!(ch1 = (Node) cy1.choices.elementAt(i1)).hidden) {
                        page.bind(new StringBuffer().append("setgroupvisible('")
                                .append(cy1.title).append("','").append(ch1.label).append("')")
                                .toString(), cy1);
                        return;
                    }
                }
            }
            return;
        }
        // Closing a node: when its parent is a plain Node it is added there and its container is
        // attached. When the parent is a SelectorPanel it becomes a choice, takes the panel's
        // parent as its widget's parent and records its label, and every visible choice overwrites
        // selected, so the last visible one in document order wins.
        if (o == MARK_NODE) {
            Node ch1 = (Node) nodeStack.pop();
            if (nodeStack.size() != 0) {
                Object o1;
                if (!((o1 = nodeStack.peek()) instanceof SelectorPanel)) {
                    if (o1 instanceof Node) {
                        ((Node) o1).addChild(ch1);
                        addChild((BaseComponent) blockStack.pop());
                    }
                    return;
                }
                SelectorPanel cy1 = (SelectorPanel) o1;
                ch1.widget.parent = cy1.parent;
                cy1.choices.addElement(ch1);
                cy1.choiceNames.addElement(ch1.label);
                addChild((BaseComponent) blockStack.pop());
                if (!ch1.hidden) {
                    cy1.selected = ch1.widget;
                }
            } else {
                // A node left with no parent on the stack only has its container attached.
                addChild((BaseComponent) blockStack.pop());
            }
            return;
        }
        // The focus container opened by the focus-control class is attached as one component.
        if (o == MARK_FOCUS) {
            addChild((BaseComponent) blockStack.pop());
            return;
        }

        // MARK_TEXT remains: the span pushed by openTag is closed on the enclosing container, or
        // on the page cursor when no block is open.
        Container bm1;
        if (!blockStack.isEmpty()) {
            bm1 = (Container) blockStack.peek();
        } else {
            bm1 = page.getCursor();
        }
        // Closing tag 11374 while the span is still open adds a one-space text run first;
        // getTextRun makes sure currentTextBuffer exists before setContent.
        if (index == 11374 && bm1.isOpenSpan()) {
            TextStyle n1 = getTextRun();
            currentTextBuffer.setContent(new char[]{' '}, 0, 1, this, n1, nestLevel > 0);
            addChild(currentTextBuffer);
            currentTextBuffer = null;
        }
        bm1.popSpan();
    }

    /**
     * Opens a group panel registered on the page under its id. MARK_GROUP, the panel on blockStack
     * and the panel on nodeStack are pushed together so closeTag can pop all three. current
     * records the node that was on top before the push.
     */
    private void openGroup(String s1, int i, RecordReader attrs) {
        String s2 = attrs.getString(9815);
        String s4 = attrs.getString(9817);
        SelectorPanel cy1 = new SelectorPanel(s1);
        page.setPair(s1, cy1);
        tagStack.push(MARK_GROUP);
        blockStack.push(cy1);
        cy1.current = (Node) nodeStack.peek();
        nodeStack.push(cy1);
        // A background image is added only when attribute 9815 is non-empty; for a panel under a
        // PageView with a non-empty attribute 9817, popAttrs first removes the id and colour
        // entries applyAttrs pushed for this tag.
        if (s2 != null && s2.length() > 0) {
            if (cy1.parent instanceof PageView && s4 != null && s4.length() > 0) {
                popAttrs(i);
            }
            addWidget(i, attrs, cy1.parent, cy1);
        }
    }

    /** Creates a text widget for a control element in the node tree. */
    private Container createControl(String name, int blockId, String opts, boolean mode) {
        return createPicoControl(null, name, blockId, opts, mode);
    }

    /**
     * The node type and name suffix follow the class value: content gives type 3 and "_c", loader
     * type 4 and "_l", any other class type 5 and "_e". A loader under node "menu" is named
     * "menu_l". These are added to the current top node at once; with no class a type 1 node keeps
     * the name unchanged.
     */
    private Container createPicoControl(String s, String nodeName, int runId, String opts, boolean mode) {
        Container bm1 = WidgetFactory.createContainer(getCurrentBlockId(), this, runId);
        bm1.setCollapsed(mode);
        Node ch1;
        if (s != null) {
            if (s.equalsIgnoreCase("PicoContent")) {
                ch1 = new Node((short) 3, new StringBuffer().append(nodeName).append("_c")
                        .toString(), bm1, nodeStack.peek(), mode);
                ((Node) nodeStack.peek()).addChild(ch1);
            } else if (s.equalsIgnoreCase("PicoLoader")) {
                ch1 = new Node((short) 4, new StringBuffer().append(nodeName).append("_l")
                        .toString(), bm1, nodeStack.peek(), mode);
                ((Node) nodeStack.peek()).addChild(ch1);
            } else {
                ch1 = new Node((short) 5, new StringBuffer().append(nodeName).append("_e")
                        .toString(), bm1, nodeStack.peek(), mode);
                ((Node) nodeStack.peek()).addChild(ch1);
            }
        } else {
            ch1 = new Node((short) 1, nodeName, bm1, nodeStack.peek(), mode);
        }

        // Options are separated by ';', so "a;b" adds two text entries to the node.
        if (opts != null) {
            String[] ss = StringUtil.split(opts, ';');
            for (int i1 = 0; i1 < ss.length; i1++) {
                ch1.addText(ss[i1]);
            }
        }
        // Node, marker and container are pushed together, and closeTag's MARK_NODE branch pops the
        // node and the container.
        nodeStack.push(ch1);
        controlNames.put(bm1, nodeName);
        tagStack.push(MARK_NODE);
        blockStack.push(bm1);
        return bm1;
    }

    /**
     * Plain container for a block that only carries a background image; it is pushed with
     * MARK_NODE like a control.
     */
    private Container createFrame(int blockId) {
        Container bm1 = WidgetFactory.createContainer(getCurrentBlockId(), this, blockId);
        tagStack.push(MARK_NODE);
        blockStack.push(bm1);
        return bm1;
    }

    /** Processes one open-tag event. */
    public final void processTag(ParseContext context, int tagId, RecordReader attrs) {
        // Events from a superseded request are ignored entirely, including their stack pushes.
        if (context.id != BrowserCanvas.getInstance().requestCounter) {
            return;
        }
        // Set first so the character data that follows is routed by onCharacters to the element
        // this tag opens.
        lastTag = tagId;
        // Block id and colour are pushed before any tag code runs, so getCurrentBlockId below
        // already sees this tag's values.
        applyAttrs(tagId, attrs);
        // Tags in the first group finish the current block, those in the second leave it open, and
        // both then commit the buffered text and push one alignment; any other tag skips this
        // block. endTag pops the alignment, except for tag 11355, whose close case pops it itself.
        alignBlock: {
            switch (tagId) {
                case 3617:
                case 9722:
                case 10621:
                case 10982:
                case 11355:
                case 11730:
                case 11890:
                case 12022:
                case 12670:
                case 12872:
                case 13258:
                    if (tagId != 3617) {
                        finishCurrent();
                        break;
                    }
                    // An inline tag 3617 keeps the previous block open so its content flows on the
                    // same line.
                    if (!hasInlineDisplay(attrs)) {
                        finishCurrent();
                    }
                    break;
                case 11100:
                case 11551:
                case 11635:
                case 11667:
                case 12098:
                case 12981:
                    break;
                default:
                    break alignBlock;
            }
            commitTextRun();
            String alignName;
            // Without attribute 10300, tags 11355, 11635, 11730 and 13258 default to "left" (1)
            // and tag 12098 to "center" (2); the rest pass null, so parseAlign inherits the
            // current top.
            if ((alignName = attrs.getString(10300)) == null) {
                switch (tagId) {
                    case 11355:
                    case 11635:
                    case 11730:
                    case 13258:
                        alignName = "left";
                        break;
                    case 12098:
                        alignName = "center";
                        break;
                    default:
                        break;
                }
            }
            alignStack.push(parseAlign(alignName));
        }

        switch (tagId) {
            case 11100:
            case 11635:
            case 12098:
            case 13258: {
                String s1;
                // Row and cell tags push a vertical alignment parsed from attribute 12853, which
                // endTag pops; with an empty stack and no attribute nothing is pushed.
                if ((s1 = attrs.getString(12853)) != null) {
                    valignStack.push(parseValign(s1));
                } else if (!valignStack.isEmpty()) {
                    // without a valign of its own it takes its row's, which its close pops
                    valignStack.push(valignStack.peek());
                }
                break;
            }
            default:
                break;
        }

        switch (tagId) {
            // Opens a link. The name comes from attribute 3394 in lower case, else attribute
            // 12026, and the href from attribute 10540; scripts in the event attributes may
            // replace that href.
            case 3137: {
                String name;
                String id;
                if ((id = attrs.getString(3394)) != null) {
                    name = id.toLowerCase();
                } else {
                    name = attrs.getString(12026);
                }
                String href = attrs.getString(10540);
                if (attrs.getInt(12016) == 1) {
                    isRequired = true;
                }
                if (attrs.getInt(13089) == 1) {
                    isDisabled = true;
                }
                if (attrs.getInt(13090) == 1) {
                    isReadOnly = true;
                }
                targetName = name;
                String windowScript;
                if ((windowScript = attrs.getString(11428)) != null) {
                    hasWindowLink = true;
                    String script;
                    if ((script = windowScript.trim()).startsWith("window.location=")) {
                        String target = script.substring(script.indexOf('=') + 1);
                        href = new StringBuffer().append("file://").append(target).toString();
                    } else {
                        tabHref = new StringBuffer().append("tab://").append(script).toString();
                    }
                }
                String frameScript;
                if ((frameScript = attrs.getString(11001)) != null) {
                    hasFrameTab = true;
                    String script;
                    if ((script = frameScript.trim()).startsWith("window.location=")) {
                        String target = script.substring(script.indexOf('=') + 1);
                        href = new StringBuffer().append("file://").append(target).toString();
                    } else {
                        frameHref = new StringBuffer().append("tab://").append(script).toString();
                    }
                }
                String tabScript;
                if ((tabScript = attrs.getString(11101)) != null) {
                    hasTabLink = true;
                    String script = tabScript.trim();
                    href = new StringBuffer().append("tab://").append(script).toString();
                }
                openLink(name, href, attrs);
                LinkItem anchor = currentAnchor;
                String accessKey;
                // Access key 9727 places the link in a numbered page slot: "*" uses 10, "#" uses
                // 11, digits use their value, and any text that does not parse is caught and
                // ignored.
                if ((accessKey = attrs.getString(9727)) != null) {
                    if (accessKey.equals("*")) {
                        page.insertEntry(10, anchor);
                        return;
                    }
                    if (accessKey.equals("#")) {
                        page.insertEntry(11, anchor);
                        return;
                    }
                    try {
                        page.insertEntry(Integer.parseInt(accessKey), anchor);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            }
            case 3169:
                // Text is committed only when bold actually turns on, so the text before the tag
                // keeps its own style.
                if (!boldStyle) {
                    commitTextRun();
                }
                boldStyle = true;
                return;
            case 3393:
                // Italic is turned off by the "disableItalic" config value "true"; the close tag
                // clears it either way.
                italicStyle = !nWeb.getConfig("disableItalic", "").equals("true");
                return;
            case 12872:
                // Nested text is flagged while nestLevel is above 0; the case then goes on to the
                // shared block handling below.
                nestLevel++;
                // fall through
            case 3617:
            case 10621: {
                String id = attrs.getString(3394);
                String cls = attrs.getString(9723);
                String style = attrs.getString(14021);
                boolean hidden = false;
                int displayPos;
                // Looks for "display" in any case and reads what follows the first ':' after it:
                // "color:red; display : none" trims to "none" and hides the block. With no ':' the
                // value starts at "display" itself, so the block stays visible.
                if (style != null && (displayPos = style.toLowerCase().indexOf("display")) >= 0) {
                    String rest;
                    int valueStart = (rest = style.substring(displayPos)).indexOf(":") + 1;
                    if (rest.substring(valueStart).toLowerCase().trim().startsWith("none")) {
                        hidden = true;
                    }
                }
                String bgUrl = attrs.getString(9815);
                // The focus-control class gets a plain container flagged 32768 under MARK_FOCUS,
                // which closeTag attaches as one unit.
                if (cls != null && cls.equalsIgnoreCase("VelvavioFocusControl")) {
                    BaseComponent focusBlock = WidgetFactory.createContainer(getCurrentBlockId(), this,
                            getCurrentIndent());
                    tagStack.push(MARK_FOCUS);
                    blockStack.push(focusBlock);
                    focusBlock.setFlag(32768, true);
                } else if (id != null) {
                    if (cls != null && cls.equalsIgnoreCase("PicoGroup")) {
                        openGroup(id, tagId, attrs);
                    } else if (cls != null && cls.equalsIgnoreCase("PicoContentUpdate")) {
                        Container bm1 = WidgetFactory.createContainer(getCurrentBlockId(), this,
                                getCurrentIndent());
                        addWidget(tagId, attrs, bm1, null);
                        bm1.setCollapsed(hidden);
                        Node ch1 = new Node((short) 2, id, bm1, nodeStack.peek(), hidden);
                        nodeStack.push(ch1);
                        tagStack.push(MARK_NODE);
                        page.setPair(id, ch1);
                        blockStack.push(bm1);
                    } else {
                        addWidget(tagId, attrs, createControl(id, getCurrentIndent(), attrs.getString(12882), hidden),
                                null);
                    }
                } else if (cls != null && (cls.equalsIgnoreCase("PicoContent") || cls.equalsIgnoreCase("PicoLoader")
                        || cls.equalsIgnoreCase("PicoError"))) {
                    createPicoControl(cls, ((Node) nodeStack.peek()).label, getCurrentIndent(), null, hidden);
                } else if (bgUrl != null) {
                    addWidget(tagId, attrs, createFrame(getCurrentIndent()), null);
                } else {
                    openTag(tagId, attrs);
                }
                // Tag 3617 also starts list numbering at 0.
                if (tagId == 3617) {
                    listIndex = 0;
                    return;
                }
                break;
            }
            case 3777:
                // Same rule as bold: commit only when underline turns on.
                if (!underlineStyle) {
                    commitTextRun();
                }
                underlineStyle = true;
                return;
            case 9625: {
                int start;
                if ((start = attrs.indexOf(10540)) >= 0) {
                    int valLen = attrs.lengthAt(start);
                    int prefixLen = 0;
                    if (!attrs.hasPrefixAt(start, "http", false)) {
                        prefixLen = 7;
                    }
                    byte[] merged = new byte[prefixLen + valLen];
                    RecordHeader.writeString("http://", merged, 0);
                    attrs.copyTo(start, prefixLen, merged);
                    dataStack.push(merged);
                    return;
                }
                break;
            }
            case 9722:
            case 13258: {
                commitTextRun();
                if (blockStack.size() == 0) {
                    return;
                }
                BaseComponent top;
                // Inside a table, tag 13258 opens a row with the vertical alignment on top of the
                // stack, and tag 9722 starts a caption aligned with the current horizontal value.
                if ((top = (BaseComponent) blockStack.peek()) instanceof TableLayout) {
                    if (tagId == 13258) {
                        ((TableLayout) top).openRow(1, parseValign(null));
                        return;
                    }
                    inCaption = true;
                    if (!alignStack.isEmpty()) {
                        ((TableLayout) top).setCaptionAlign(alignStack.peek());
                    }
                }
                return;
            }
            case 10688: {
                commitTextRun();
                String groupName;
                // A named map is stored under "#" plus its name and reused if it already exists;
                // later tag 11163 entries go to it until the tag closes.
                if ((groupName = attrs.getString(12026)) != null) {
                    String formKey = new StringBuffer().append("#").append(groupName).toString();
                    ImageElement df1;
                    if ((df1 = (ImageElement) namedForms.get(formKey)) == null) {
                        df1 = WidgetFactory.createImageElement(tagId, attrs, this);
                        namedForms.put(formKey, df1);
                    }
                    pendingForm = df1;
                    return;
                }
                break;
            }
            case 10694: {
                commitTextRun();
                // The slideshow listens to the page and becomes the top block, so openTag stops
                // making spans until its close tag attaches it and lays it out.
                SlideShow bu1 = WidgetFactory.createSlideShow(attrs);
                page.addListener(bu1);
                blockStack.push(bu1);
                return;
            }
            case 10979: {
                commitTextRun();
                // Pushed with no marker; only the close case of tag 10979 pops and attaches it.
                Container bm1 = WidgetFactory.createContainer(getCurrentBlockId(), this, getCurrentIndent());
                blockStack.push(bm1);
                return;
            }
            case 10981: {
                commitTextRun();
                // Stored in a static field, so the value outlives setPage and is shared by all
                // pages until this tag appears again.
                HtmlRenderer.currentUrl = attrs.getString(3617);
                byte[] bytes;
                if ((bytes = attrs.getBytes(11382)) != null) {
                    dataStack.push(bytes);
                }
                String typeName;
                // A type value of "ssl" marks the page as selected and ends the handling.
                if ((typeName = attrs.getString(12871)) != null && typeName.equals("ssl")) {
                    page.isSelected = true;
                    return;
                }
                break;
            }
            case 10982: {
                // Page label from attribute 12091, colour from attribute 13956 pushed onto
                // colorStack, and link colour from attribute 11916 or else blended from the
                // current link colour and the block id.
                page.label = attrs.getString(12091);
                int blockId = getCurrentBlockId();
                int color;
                if ((color = attrs.getIntAttr(13956)) != -1) {
                    colorStack.push(color);
                }
                int newColor;
                if ((newColor = attrs.getIntAttr(11916)) != -1) {
                    textColor = newColor;
                } else {
                    textColor = CacheStore.blend(textColor, blockId);
                }
                // When the current request has a target and the page handler's widget is a
                // container, the block id becomes that container's background; otherwise the page
                // gets removeAt with the block id. The background image is then added to the page
                // cursor.
                if (BrowserCanvas.getInstance().currentRequest != null
                        && BrowserCanvas.getInstance().currentRequest.target != null
                        && page.getHandler().widget instanceof Container) {
                    ((Container) page.getHandler().widget).background = blockId;
                } else {
                    page.removeAt(blockId);
                }
                addWidget(tagId, attrs, page.getCursor(), null);
                return;
            }
            case 10990:
                commitTextRun();
                // A preview entry with type "video/nov-preview" and a source in attribute 11420
                // renders only as a "Get Video" link and makes no video item.
                if (attrs.hasAttr(13028) && attrs.hasAttr(11420)
                        && attrs.getString(13028).equals("video/nov-preview")) {
                    TextItem previewLink = new LinkItem(attrs.getString(11420), "Get Video");
                    previewLink.setStyle(new TextStyle(BrowserCanvas.applyFontStyle(BrowserCanvas.getDefaultFont(), 4),
                            16777215, 0, 0));
                    addChild(previewLink);
                    return;
                }
                // The video item stays in currentVideo until the tag closes, so an image tag
                // inside it becomes its poster instead of a page child.
                currentVideo = new VideoItem(attrs);
                finishCurrent();
                addChild(currentVideo);
                BrowserCanvas.getInstance().page.setListener(currentVideo);
                break;
            case 11163:
                commitTextRun();
                // Map entries are handled only while tag 10688 is open; otherwise nothing happens.
                if (pendingForm != null) {
                    ((ImageElement) pendingForm).handleTag(tagId, attrs, this);
                    return;
                }
                break;
            case 11206:
                finishCurrent();
                return;
            case 11355: {
                commitTextRun();
                int blockId;
                if ((blockId = getCurrentBlockId()) == -2) {
                    blockId = -2;
                }
                // The table becomes the top block and currentTable, which lets tags 11635 and
                // 12098 make cells; addBlock attaches its background image.
                currentTable = WidgetFactory.createTableLayout(tagId, attrs, blockId, getCurrentIndent());
                blockStack.push(currentTable);
                addBlock(tagId, attrs, currentTable);
                return;
            }
            case 11374:
                // Tag 11374 always gets a span from openTag, which uses the current depth for its
                // bullet width.
                finishCurrent();
                openTag(tagId, attrs);
                return;
            case 11436:
                if (attrs.hasAttr(14066)) {
                    // Size 6 or more gives height 20, 3 to 5 gives 16, anything lower 10: size 4
                    // gives 16. The close tag resets to 10, so nested size tags do not restore the
                    // outer size.
                    int sizeNum = attrs.getInt(14066);
                    int newSize = 10;
                    if (sizeNum >= 6) {
                        newSize = 20;
                    } else if (sizeNum >= 3) {
                        newSize = 16;
                    }
                    fontSize = (byte) newSize;
                    return;
                }
                break;
            case 11440: {
                // Controls bound while this handler is current are registered with it until tag
                // 11440 closes; the handler is also kept in the page's children.
                UrlParams handler = new UrlParams(attrs);
                currentHandler = handler;
                page.getChildren().addElement(handler);
                return;
            }
            case 11551: {
                commitTextRun();
                // An image tag with none of the five source attributes is ignored.
                if (!attrs.hasAttr(11420) && !attrs.hasAttr(11287) && !attrs.hasAttr(10809)
                        && !attrs.hasAttr(12103) && !attrs.hasAttr(11279)) {
                    return;
                }
                String mapName;
                ImageElement df1;
                if ((mapName = attrs.getString(11920)) != null) {
                    if ((df1 = (ImageElement) namedForms.get(mapName)) != null) {
                        // images disabled: render the map's entries as text links
                        if ("0".equals(Options.getValue(Options.IMAGES)) && !page.isFileUrl) {
                            Vector names = df1.state.texts;
                            Vector values = df1.state.hrefs;
                            int size = names == null ? 0 : names.size();
                            int size1 = values == null ? 0 : values.size();
                            for (int i = 0; i < size; i++) {
                                String label = (String) names.elementAt(i);
                                String linkUrl = (String) values.elementAt(i);
                                char[] data = label.toCharArray();
                                if (i < size1) {
                                    linkHref = linkUrl;
                                }
                                if (linkHref != null || linkId >= 0) {
                                    currentAnchor = WidgetFactory.createLinkItem(attrs, this);
                                }
                                onCharacters(BrowserCanvas.getInstance().requestCounter, data, 0, data.length, false);
                                commitTextRun();
                                linkHref = null;
                                currentAnchor = null;
                            }
                            return;
                        }
                        df1.handleTag(tagId, attrs, this);
                        // A map whose type is -1 is attached as a component; in every case it is
                        // tracked for data delivery.
                        if (df1.type == -1) {
                            addChild(df1);
                        }
                        addItem(df1);
                    } else {
                        if ("0".equals(Options.getValue(Options.IMAGES)) && !page.isFileUrl) {
                            return;
                        }
                        df1 = WidgetFactory.createImageElement(tagId, attrs, this);
                        addChild(df1);
                        addItem(df1);
                        namedForms.put(mapName, df1);
                    }
                } else {
                    // With images off the alt text from attribute 11287 is shown instead, looked
                    // up with attribute 10809 when present, and committed at once; an image
                    // without alt text falls through to the end of the switch and adds nothing.
                    if ("0".equals(Options.getValue(Options.IMAGES)) && !page.isFileUrl) {
                        String altText;
                        if ((altText = attrs.getString(11287)) != null) {
                            if (attrs.hasAttr(10809)) {
                                altText = ImageElement.lookupLabel(altText, attrs.getString(10809));
                            }
                            char[] data = altText.toCharArray();
                            onCharacters(BrowserCanvas.getInstance().requestCounter, data, 0, data.length, false);
                            if (currentTextBuffer != null) {
                                addChild(currentTextBuffer);
                                currentTextBuffer = null;
                            }
                            return;
                        }
                        break;
                    }
                    // A context of kind 23 reuses a copy of the canvas's current image instead of
                    // building a new element.
                    if (context.kind == 23) {
                        df1 = BrowserCanvas.getInstance().currentImage.copy();
                    } else {
                        df1 = WidgetFactory.createImageElement(tagId, attrs, this);
                    }
                    // Inside a video the image becomes its poster and is mapped to it, and it is
                    // not attached to the page.
                    if (currentVideo != null) {
                        currentVideo.poster = df1;
                        itemFormMap.put(df1, currentVideo);
                    } else {
                        addChild(df1);
                    }
                    df1.loadImage();
                    addItem(df1);
                }
                // An image inside a named link is also registered on the page under the link's
                // name.
                if (targetName != null) {
                    page.putEntry(targetName, df1);
                    return;
                }
                break;
            }
            case 12098:
                boldStyle = true;
                // fall through
            case 11635:
                // Cells are made only inside an open table; they take the current horizontal and
                // vertical alignment and become the top block until closed. activateCurrent runs
                // even without a table.
                if (currentTable != null) {
                    LayoutBox bs1 = WidgetFactory.createLayoutBox(tagId, attrs,
                            getCurrentBlockId(), getCurrentIndent());
                    if (!alignStack.isEmpty()) {
                        bs1.setAlign(alignStack.peek());
                    }
                    if (!valignStack.isEmpty()) {
                        bs1.setValign(valignStack.peek());
                    }
                    blockStack.push(bs1);
                    addBlock(tagId, attrs, bs1);
                }
                activateCurrent();
                return;
            case 11667: {
                commitTextRun();
                BaseComponent bk1 = null;
                // The input type comes from attribute 13028: submit and plain buttons are also
                // handler fallbacks, a button with a source is an image element, and "reset",
                // "image" and "checkbox" have their own widgets.
                if (attrs.attrEquals(13028, "submit", false)) {
                    bk1 = WidgetFactory.createButtonItem(attrs, this, 0);
                    if (currentHandler != null) {
                        currentHandler.addFallback(bk1);
                    }
                } else if (attrs.attrEquals(13028, "button", false)) {
                    String imgUrl = attrs.getString(11420);
                    if (imgUrl != null) {
                        bk1 = WidgetFactory.createImageElement(11667, attrs, this);
                        addItem((ImageElement) bk1);
                    } else {
                        bk1 = WidgetFactory.createButtonItem(attrs, this, 2);
                        if (currentHandler != null) {
                            currentHandler.addFallback(bk1);
                        }
                    }
                } else if (attrs.attrEquals(13028, "reset", false)) {
                    bk1 = WidgetFactory.createButtonItem(attrs, this, 1);
                } else if (attrs.attrEquals(13028, "image", false)) {
                    bk1 = WidgetFactory.createImageElement(11667, attrs, this);
                    addItem((ImageElement) bk1);
                } else if (attrs.attrEquals(13028, "checkbox", false)) {
                    bk1 = WidgetFactory.createCheckBox(attrs, null, fontSize);
                } else if (attrs.attrEquals(13028, "radio", false)) {
                    String radioName;
                    // Radio buttons with the same name share one Vector, which grows as each
                    // member is created; a radio without a name creates no control.
                    if ((radioName = attrs.getString(12026)) != null) {
                        Vector radioGroup;
                        if ((radioGroup = (Vector) radioGroups.get(radioName)) == null) {
                            radioGroup = new Vector();
                        }
                        radioGroups.put(radioName, radioGroup);
                        bk1 = WidgetFactory.createCheckBox(attrs, radioGroup, fontSize);
                        radioGroup.addElement(bk1);
                    }
                } else if (attrs.attrEquals(13028, "hidden", false)) {
                    // A hidden field whose text is null is attached without binding; one with text
                    // is bound and attached like the other controls.
                    if (((TextBlock) (bk1 = WidgetFactory.createTextBlock(attrs, this))).text == null) {
                        addChild(bk1);
                        bk1 = null;
                    }
                } else {
                    // Any other type is a text input made after Button.resetState.
                    Button.resetState();
                    bk1 = WidgetFactory.createButton(attrs, this);
                }
                // Each created control gets a pending entry through bindElement before it is
                // attached.
                if (bk1 != null) {
                    bindElement(bk1);
                    addChild(bk1);
                    return;
                }
                break;
            }
            case 11729:
                commitTextRun();
                // Options from tag 12554 fill this choice item until tag 11729 closes and attaches
                // it.
                currentSelect = WidgetFactory.createChoiceItem(attrs, this);
                return;
            case 11730: {
                byte[] bytes;
                // A base URL is always pushed when there is one, even a copy of the current top,
                // so the close tag's single pop restores the previous base.
                if ((bytes = attrs.getBytes(11382)) != null) {
                    dataStack.push(bytes);
                } else if (!dataStack.empty()) {
                    dataStack.push(dataStack.peek());
                }
                String value = attrs.getString(11420);
                String text = attrs.getString(12026);
                // With attribute 11420 a link opens and shows the text of attribute 12026, or the
                // URL itself when that is missing.
                if (value != null) {
                    openLink(null, value, attrs);
                    char[] data;
                    if (text != null) {
                        data = text.toCharArray();
                    } else {
                        data = value.toCharArray();
                    }
                    onCharacters(BrowserCanvas.getInstance().requestCounter, data, 0, data.length, false);
                }
                return;
            }
            case 11844:
                commitTextRun();
                // Characters that follow go into this input through onCharacters; the close tag
                // makes them its value.
                currentInput = WidgetFactory.createButton(attrs, this);
                if (currentInput != null) {
                    ((Button) currentInput).setDefaultValue(null);
                    return;
                }
                break;
            case 11890:
                // The sized panel is attached and the block is then finished.
                addChild(WidgetFactory.createSizedPanel(tagId, attrs, this));
                finishCurrent();
                return;
            case 12022:
                openTag(tagId, attrs);
                // depth rises for nested lists and falls on the close tag.
                depth++;
                return;
            case 12554:
                // Option state: the two flags and the title go with the option text to the choice
                // item, and linkId holds attribute 3617.
                isInteractive = attrs.hasAttr(12527);
                isCommented = attrs.hasAttr(11101) || attrs.hasAttr(12871);
                linkId = attrs.getInt(3617);
                titleText = attrs.getString(12850);
                return;
            case 12670:
                openTag(tagId, attrs);
                depth++;
                return;
            case 12981:
                commitTextRun();
                return;
            case 12983: {
                commitTextRun();
                SplitLayout aa1;
                // A vertical split finishes the block both before and after it, so it stands on
                // its own line.
                if ((aa1 = WidgetFactory.createSplitLayout(attrs)).isVertical()) {
                    finishCurrent();
                }
                addChild(aa1);
                if (aa1.isVertical()) {
                    finishCurrent();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Last value set by tag 10981; it stays until that tag appears again, across pages.
     */
    public static String getCurrentUrl() {
        return currentUrl;
    }

    private void openLink(String s1, String s2, RecordReader attrs) {
        // Text already buffered is committed before hasLinkScope is set, so it is attached outside
        // the link and not counted by markFocus.
        this.linkHref = s2;
        commitTextRun();
        // A named anchor is an empty widget placed at the current position and registered on the
        // page under the name.
        if (s1 != null && StringUtil.isUsable(s1)) {
            Widget r1 = new Widget();
            addChild(r1);
            page.putEntry(s1, r1);
        }
        linkId = attrs.getInt(3617);
        lastGroupId = linkId;
        hasLinkScope = true;
        // A link item is made only when there is an href or a non-negative link id; otherwise
        // getTextRun uses plain text runs.
        if (this.linkHref != null || linkId >= 0) {
            currentAnchor = WidgetFactory.createLinkItem(attrs, this);
        }
    }

    /** Flushes the pending text of a link and clears the link state. */
    private void resetTagState() {
        if (currentTextBuffer != null) {
            // Buffered link text is registered under the link name before it is attached.
            if (targetName != null) {
                page.putEntry(targetName, currentTextBuffer);
            }
            addChild(currentTextBuffer);
        }
        currentTextBuffer = null;
        linkHref = null;
        isRequired = false;
        isDisabled = false;
        isReadOnly = false;
        targetName = null;
        hasWindowLink = false;
        hasFrameTab = false;
        hasTabLink = false;
        linkId = -1;
        lastGroupId = -1;
        hasLinkScope = false;
        lastFocused = null;
        focusCount = 0;
        currentAnchor = null;
        underlineStyle = false;
    }

    private void addBlock(int i, RecordReader attrs, Container bm1) {
        // Null containers are skipped, so addWidget never receives one.
        if (bm1 == null) {
            return;
        }
        addWidget(i, attrs, bm1, null);
    }

    /**
     * Adds a background image widget to a container.
     *
     * @param i     tag id
     * @param attrs attribute collection
     * @param g1    parent container
     * @param bk1   owning component, or null
     */
    private void addWidget(int i, RecordReader attrs, Container g1, BaseComponent bk1) {
        String cssUrl = attrs.getString(9815);
        String repeat = attrs.getString(9822);
        String attach = attrs.getString(9826);
        String pos = attrs.getString(9824);
        String cssTabIndex = attrs.getString(13098);

        // Nothing is added unless attribute 9815 is non-empty. A non-negative index from attribute
        // 13098 makes the element wait for data with that tabIndex through setGroupItems or
        // onData; otherwise the URL is resolved against the current base URL. A non-numeric
        // attribute 13098 makes Integer.parseInt throw.
        if (cssUrl != null && cssUrl.length() != 0) {
            int tabIndex = -1;
            if (cssTabIndex != null) {
                tabIndex = Integer.parseInt(cssTabIndex);
            }
            // resolve relative url
            if (tabIndex < 0) {
                cssUrl = StringUtil.resolveUrl(new String(getCurrentBytes()), cssUrl);
            }
            ImageElement df1;
            (df1 = WidgetFactory.createImageElement(i, attrs, this)).setFocusable(false);
            df1.parent = g1;
            df1.setBackgroundRepeat(repeat);
            if (tabIndex >= 0) {
                df1.tabIndex = tabIndex;
            } else {
                df1.setSourceUrl(cssUrl);
            }
            if (attach != null && attach.length() != 0) {
                df1.setBackgroundAttachment(attach);
            }
            // ensureStyle runs only when an owning component is passed, as openGroup does.
            if (bk1 != null) {
                df1.ensureStyle();
            }
            if (pos != null && pos.length() != 0) {
                df1.setBackgroundPosition(pos);
            }
            g1.setFrame(df1);
            addItem(df1);
        }
    }

    /** Processes one close-tag event. */
    public final void endTag(ParseContext context, int tagId) {
        // Close events from a superseded request are ignored, like open events.
        if (context.id != BrowserCanvas.getInstance().requestCounter) {
            return;
        }
        // Mirrors the alignment block of processTag: the same tags finish or keep the block,
        // commit text and pop one alignment.
        alignBlock: {
            switch (tagId) {
                case 3617:
                case 9722:
                case 10621:
                case 10982:
                case 11730:
                case 11890:
                case 12022:
                case 12670:
                case 12872:
                case 13258:
                    // Only MARK_SCOPE, which openTag pushes for an inline tag 3617, keeps the line
                    // open here; any other 3617 close finishes the block.
                    if (tagId == 3617 && !tagStack.isEmpty() && tagStack.peek() == MARK_SCOPE) {
                        tagStack.pop();
                        activateCurrent();
                        break;
                    }
                    finishCurrent();
                    break;
                case 11100:
                case 11551:
                case 11635:
                case 11667:
                case 12098:
                case 12981:
                    break;
                default:
                    break alignBlock;
            }
            commitTextRun();
            if (!alignStack.isEmpty()) {
                alignStack.pop();
            }
        }
        switch (tagId) {
            case 11100:
            case 11635:
            case 12098:
            case 13258:
                // Pops the vertical alignment the matching open pushed, when the stack is not
                // empty.
                if (!valignStack.isEmpty()) {
                    valignStack.pop();
                }
                break;
            default:
                break;
        }

        closing: {
            // Any exception thrown in a close case is caught and ignored, so popAttrs and the
            // reset of lastTag below still run.
            try {
                switch (tagId) {
                    case 3137:
                        resetTagState();
                        break closing;
                    case 3169:
                        commitTextRun();
                        boldStyle = false;
                        break closing;
                    case 3393:
                        commitTextRun();
                        italicStyle = false;
                        break closing;
                    case 3617:
                    case 10621:
                        // These cases and tag 12872 fall out of the switch to closeTag(-1), which
                        // pops the marker pushed when the tag opened.
                        break;
                    case 3777:
                        commitTextRun();
                        underlineStyle = false;
                        break closing;
                    case 9722:
                    case 13258: {
                        BaseComponent top;
                        // In a table, tag 13258 closes the row and tag 9722 ends the caption.
                        if (blockStack.size() != 0 && (top = (BaseComponent) blockStack.peek()) instanceof TableLayout) {
                            if (tagId == 13258) {
                                ((TableLayout) top).closeRow();
                            } else {
                                inCaption = false;
                            }
                        }
                        break closing;
                    }
                    case 10688:
                        // Map entries stop going to the named map.
                        pendingForm = null;
                        break closing;
                    case 10694:
                        commitTextRun();
                        // Closing a slideshow attaches it and then lays out its items.
                        if (!blockStack.empty()) {
                            SlideShow bu1 = (SlideShow) blockStack.pop();
                            addChild(bu1);
                            bu1.layoutItems();
                        }
                        break closing;
                    case 10979:
                        if (!blockStack.empty()) {
                            addChild((BaseComponent) blockStack.pop());
                        }
                        break closing;
                    case 10990:
                        currentVideo = null;
                        break closing;
                    case 11355:
                        if (blockStack.size() != 0) {
                            BaseComponent top;
                            // A table is popped, told it lost focus, cleared from currentTable and
                            // attached. A slideshow on top is popped and handed the current table
                            // instead.
                            if ((top = (BaseComponent) blockStack.peek()) instanceof TableLayout) {
                                blockStack.pop();
                                top.onFocusLost();
                                currentTable = null;
                                addChild(top);
                            } else if (top instanceof SlideShow) {
                                blockStack.pop();
                                top.onChildAdded(currentTable);
                            }
                            // The alignment pushed by the open tag is popped here, since the
                            // shared alignment block does not list tag 11355.
                            finishCurrent();
                            if (!alignStack.isEmpty()) {
                                alignStack.pop();
                            }
                        }
                        break closing;
                    case 11374:
                        finishCurrent();
                        // Passing 11374 lets closeTag add its one-space run before closing the
                        // span.
                        closeTag(tagId);
                        break closing;
                    case 11436:
                        fontSize = 10;
                        break closing;
                    case 11440:
                        currentHandler = null;
                        break closing;
                    case 12098:
                        boldStyle = false;
                        // fall through
                    case 11635: {
                        BaseComponent cell;
                        // A finished cell is popped, told it lost focus and added to the table
                        // below it; a top block that is not a LayoutBox is left alone.
                        if (blockStack.size() != 0 && (cell = (BaseComponent) blockStack.peek()) instanceof LayoutBox) {
                            blockStack.pop();
                            BaseComponent parent;
                            if (!blockStack.empty() && (parent = (BaseComponent) blockStack.peek()) instanceof TableLayout) {
                                TableLayout table = (TableLayout) parent;
                                cell.onFocusLost();
                                table.onChildAdded(cell);
                            }
                        }
                        break closing;
                    }
                    case 11729:
                        // A linked choice item gets a pending entry before it is refreshed and
                        // attached; currentSelect is then cleared for the next choice.
                        if (((BaseComponent) currentSelect).isLinked()) {
                            bindElement((BaseComponent) currentSelect);
                        }
                        ((ChoiceItem) currentSelect).refreshFromCache();
                        addChild((ChoiceItem) currentSelect);
                        currentSelect = null;
                        break closing;
                    case 11730:
                        // Pops the base URL pushed when the tag opened and closes the link.
                        if (!dataStack.empty()) {
                            dataStack.pop();
                        }
                        resetTagState();
                        break closing;
                    case 11844: {
                        commitTextRun();
                        Button textInput = (Button) currentInput;
                        // The text gathered while the input was open becomes its value before it
                        // is bound and attached.
                        textInput.setValue(textInput.value.toString());
                        currentInput.onInit();
                        bindElement(currentInput);
                        addChild(currentInput);
                        break closing;
                    }
                    case 12022:
                    case 12670:
                        // depth is lowered before closeTag pops the marker that openTag pushed.
                        depth--;
                        closeTag(-1);
                        commitTextRun();
                        break closing;
                    case 12554:
                        // An option with no text still gets an empty label, carrying its link id
                        // and flags.
                        if (!textPending && currentSelect != null) {
                            ((ChoiceItem) currentSelect).addItem("", linkId, titleText, isInteractive, null,
                                    isCommented);
                        }
                        linkId = -1;
                        textPending = false;
                        currentText = null;
                        break closing;
                    case 12872:
                        nestLevel--;
                        break;
                    case 12981:
                        commitTextRun();
                        // The top block is attached only when the page is dirty.
                        if (page.isDirty && blockStack.size() != 0) {
                            addChild((BaseComponent) blockStack.pop());
                        }
                        break closing;
                    default:
                        break closing;
                }
                // Reached only by the cases that leave the switch with a plain break: tags 3617,
                // 10621 and 12872.
                closeTag(-1);
                if (tagId == 3617) {
                    listIndex = -1;
                }
            } catch (Exception e) {
            }
        }
        // Runs for every close tag, including those with no case, so the id and colour stacks
        // follow applyAttrs.
        popAttrs(tagId);
        lastTag = -1;
    }

    /**
     * Text goes where lastTag points; since any close tag sets lastTag to -1, text after an inner
     * close falls to the default branch and is buffered as normal text.
     */
    public final void onCharacters(int sessionId, char[] data, int start, int length, boolean spaceBefore) {
        if (sessionId != BrowserCanvas.getInstance().requestCounter) {
            return;
        }
        this.spaceBefore = spaceBefore;
        switch (lastTag) {
            case 11844:
                ((Button) currentInput).appendChars(data, 0, length, true);
                return;
            case 12301:
                // The title goes to the page, and also to the canvas when the current request has
                // no target.
                page.setTitle(new String(data, 0, length));
                if (BrowserCanvas.getInstance().currentRequest != null
                        && BrowserCanvas.getInstance().currentRequest.target == null) {
                    BrowserCanvas.getInstance().setTitle(page.title);
                    return;
                }
                break;
            case 12554:
                if (currentSelect != null) {
                    ((ChoiceItem) currentSelect).addItem(new String(data, 0, length), linkId, titleText,
                            isInteractive, null, isCommented);
                }
                // Marks that the option got text, so the close tag does not add an empty item as
                // well.
                textPending = true;
                return;
            default: {
                // getTextRun runs getCurrentFont, which may set fontChanged; the run is then
                // sealed and a fresh one started with the new style.
                TextStyle r = getTextRun();
                // the font changed: seal the current run and start a new one
                if (fontChanged) {
                    commitTextRun();
                    fontChanged = false;
                    r = getTextRun();
                }
                currentTextBuffer.setContent(data, 0, length, this, r, nestLevel > 0);
                break;
            }
        }
    }

    /** Gets or lazily creates the in-progress text run and returns its style. */
    private TextStyle getTextRun() {
        if (currentTextBuffer == null) {
            // The link item itself becomes the buffer when it is empty or has flag 256, unless a
            // piece other than a LinkItem was already attached in this link; then a plain TextItem
            // is used.
            if (currentAnchor != null) {
                if (!currentAnchor.isEmpty() && !currentAnchor.hasFlag(256)
                        || lastFocused != null && !(lastFocused instanceof LinkItem)) {
                    currentTextBuffer = new TextItem();
                } else {
                    currentTextBuffer = currentAnchor;
                }
            } else {
                currentTextBuffer = new TextItem();
            }
            if (currentTextBuffer != null) {
                currentTextBuffer.setFlag(512, nestLevel > 0);
                currentTextBuffer.setFlag(8192, listIndex == 1);
            }
        }

        Font font = getCurrentFont();
        // Text outside a link gets -2 instead of a block id.
        int blockId = -2;
        if (currentAnchor != null) {
            blockId = getCurrentBlockId();
        }
        int color = nextColor();
        int background = page.getBackground();
        int stackSize;
        // Uses the nearest non-negative id from the top of idStack, or the page background when
        // none: a stack of 7, -2, -2 gives 7.
        if ((stackSize = idStack.size) > 0) {
            for (int i = stackSize - 1; i >= 0; i--) {
                int id;
                if ((id = idStack.get(i)) >= 0) {
                    background = id;
                    break;
                }
            }
        }

        TextStyle cw = null;
        int size = fontCache.size();
        // Styles are looked up by a linear search over six fields: block id, colour, background
        // and the font's style, size and face. A new style is added to the cache, which setPage
        // empties.
        for (int i = 0; i < size; i++) {
            if ((cw = (TextStyle) fontCache.elementAt(i)) != null) {
                if (cw.background == blockId && cw.foreground == color && cw.backdrop == background
                        && cw.font.getStyle() == font.getStyle()
                        && cw.font.getSize() == font.getSize()
                        && cw.font.getFace() == font.getFace()) {
                    break;
                }
                cw = null;
            }
        }
        TextStyle result = cw;
        if (cw == null) {
            result = new TextStyle(font, blockId, color, background);
            if (fontCache != null) {
                fontCache.addElement(result);
            }
        }
        return result;
    }

    /**
     * Flushes the last buffered run and finishes the page when the parse ends.
     */
    public final void onClose(ParseContext context) {
        flushPending(context.id);
    }

    /** Flushes a pending text run and finishes the page. */
    private void flushPending(int sessionId) {
        if (sessionId != BrowserCanvas.getInstance().requestCounter) {
            return;
        }
        // The pending run goes straight to the page, not to any block still open.
        if (currentTextBuffer != null) {
            page.addEntry(currentTextBuffer);
        }
        currentTextBuffer = null;
        page.onFlush();
    }

    /** Attaches a component to the current block, or to the page when no block is open. */
    private void addChild(BaseComponent ar) {
        // Empty text items are dropped.
        if (ar instanceof TextItem && ((TextItem) ar).isEmpty()) {
            return;
        }
        if (blockStack != null && blockStack.size() != 0) {
            BaseComponent bk1;
            if ((bk1 = (BaseComponent) blockStack.peek()) != null) {
                // A table accepts only LayoutBox cells, and TextItems while a caption is open;
                // anything else given to it is dropped.
                if (!(bk1 instanceof TableLayout)) {
                    if (hasLinkScope) {
                        markFocus(ar);
                    }
                    bk1.onChildAdded(ar);
                    lastBlock = ar;
                    return;
                }
                if (ar instanceof LayoutBox || inCaption && ar instanceof TextItem) {
                    bk1.onChildAdded(ar);
                    lastBlock = ar;
                    return;
                }
            }
        } else {
            // With no open block the component goes to the page; it is still passed to markFocus
            // when a link is open.
            if (hasLinkScope) {
                markFocus(ar);
            }
            page.addEntry(ar);
            lastBlock = ar;
        }
    }

    /** Flags the parts of a link that spans several components. */
    private void markFocus(BaseComponent y) {
        // Only text and image pieces count. The first is remembered, and every later distinct
        // piece gets a continuation flag (16384 for text, 268435456 for images) plus a second flag
        // when the first piece is focused. For text, image, text the count goes 1, 2, 3, and the
        // first piece gets its flag when the count reaches 2.
        if (y instanceof TextItem || y instanceof ImageElement) {
            if (focusCount == 0) {
                lastFocused = y;
                focusCount++;
                return;
            }
            if (y != lastFocused) {
                focusCount++;
                if (y instanceof TextItem) {
                    y.setFlag(16384, true);
                    if (lastFocused.parent.isFocused(lastFocused)) {
                        y.setFlag(32768, true);
                    }
                } else {
                    y.setFlag(268435456, true);
                    if (lastFocused.parent.isFocused(lastFocused)) {
                        y.setFlag(536870912, true);
                    }
                }
                if (focusCount == 2) {
                    if (lastFocused instanceof LinkItem) {
                        lastFocused.setFlag(262144, true);
                        return;
                    }
                    lastFocused.setFlag(134217728, true);
                }
            }
        }
    }

    /** Re-initializes every pending component of the page. */
    public final void refreshAll() {
        // Every pending entry gets length -1; entries still linked to a component also
        // re-initialize it.
        int size = page.getPending().size();
        for (int i = 0; i < size; i++) {
            StringRef dh1;
            if ((dh1 = (StringRef) page.getPending().elementAt(i)).child != null) {
                dh1.child.onInit();
            }
            dh1.length = -1;
        }
    }

    /**
     * Assigns a frame list to every image element with the given tab index.
     *
     * @param tabIndex image element index
     * @param items    the new frame list
     */
    public final void setGroupItems(int tabIndex, Vector items) {
        // All tracked image elements with the index get the same list, hover state and page style,
        // so one response can feed several elements.
        Vector vector;
        if ((vector = formItems) != null) {
            for (int i1 = 0; i1 < vector.size(); i1++) {
                ImageElement df1;
                if ((df1 = (ImageElement) vector.elementAt(i1)).tabIndex == tabIndex) {
                    df1.frameList = items;
                    df1.setHovered(true);
                    page.addStyle(df1);
                }
            }
        }
    }

    /**
     * Assigns a frame list to a single image element.
     *
     * @param df1   the image element
     * @param items the new frame list
     */
    public final void setItemData(ImageElement df1, Vector items) {
        // Same effect as setGroupItems for one element, without the index search.
        df1.frameList = items;
        df1.setHovered(true);
        page.addStyle(df1);
    }

    /** Delivers loaded resource data to the elements waiting for it. */
    public final void onData(ResourceEntry cv1, boolean dead) throws IOException {
        if (cv1.id != BrowserCanvas.getInstance().requestCounter) {
            return;
        }
        byte[] bytes = null;
        int streamLength = cv1.streamLength;
        // Entries aimed at one element are handled by onContentLoaded; index 0 is data for the
        // page itself, decoded and passed to the page, and dropped when dead.
        if (onContentLoaded(cv1)) {
            return;
        }
        if (cv1.imageIndex == 0) {
            if (dead) {
                return;
            }
            byte[] data = new byte[streamLength];
            RecordHeader.readFully(cv1.inputStream, data, 0, streamLength);
            try {
                HostSuggester.decodeImageAt(data, 0, streamLength, cv1.contentKind);
            } catch (Throwable e) {
            }
            page.loadImage(data, cv1.contentKind);
            return;
        }
        Vector vector;
        if ((vector = formItems) != null) {
            int size = vector.size();
            // The page stays unlocked while elements change and is locked again at the end.
            page.setLocked(false);
            boolean loaded = false;
            boolean immediate = false;
            for (int idx = 0; idx < size; idx++) {
                ImageElement df1;
                if ((df1 = (ImageElement) vector.elementAt(idx)).tabIndex == cv1.imageIndex) {
                    // The stream is read into bytes at most once, for the first matching element
                    // not loaded from a snapshot; later matches reuse that array.
                    if (!dead && !df1.isSnapshotLoaded() && bytes == null) {
                        bytes = new byte[streamLength];
                        RecordHeader.readFully(cv1.inputStream, bytes, 0, streamLength);
                    }
                    if (df1 != null) {
                        // On a dead response the element only asks for a redraw.
                        if (dead) {
                            df1.requestRedraw();
                        } else {
                            df1.setScale(cv1.scalePercent);
                            if (df1.isSnapshotLoaded()) {
                                df1.readImage(cv1.inputStream, cv1.contentKind);
                            } else {
                                df1.setImageData(bytes, streamLength, cv1.contentKind);
                            }
                            df1.notifyFocusChange(cv1.focusChange);
                            ResultsPanel.getInstance().addPage(page, df1);
                        }
                        // The call counts as loaded once any matching element lacks flag 1048576.
                        if (!loaded && !df1.hasFlag(1048576)) {
                            loaded = true;
                            if (cv1.element != null) {
                                immediate = true;
                            }
                        }
                    }
                }
            }
            // relayout only every 20th update
            if (loaded) {
                updateCount++;
                // Relayout happens on the 1st, 21st, 41st loaded call and so on, or at once when
                // immediate is set.
                if (updateCount % 20 == 1 || immediate) {
                    page.setLocked(true);
                    page.onBegin();
                }
            }
            page.setLocked(true);
            // A page that is not dirty checks whether all visible images now have data.
            if (!page.isDirty) {
                checkLoaded();
            }
        }
    }

    /**
     * Returns false when the entry names no element; otherwise it reads the whole stream into that
     * element and returns true.
     */
    private boolean onContentLoaded(ResourceEntry cv) throws IOException {
        ImageElement item;
        if ((item = cv.element) == null) {
            return false;
        }
        int length = cv.streamLength;
        byte[] data = new byte[length];
        RecordHeader.readFully(cv.inputStream, data, 0, length);
        item.setImageData(data, length, cv.contentKind);
        if (!page.isDirty) {
            checkLoaded();
        }
        return true;
    }

    /** Reports the page as loaded once no visible image is still waiting for data. */
    private void checkLoaded() {
        // Does nothing unless the canvas can repaint. An image that is not animated, fully
        // visible, has no raw data and lacks flag 2048 still waits, so state 4 is not set yet.
        if (BrowserCanvas.instance.canRepaint() && formItems != null) {
            for (int i1 = 0; i1 < formItems.size(); i1++) {
                ImageElement df1;
                if (!(df1 = (ImageElement) formItems.elementAt(i1)).isAnimated()
                        && ((BrowserPage) page).view.isFullyVisible(df1)
                        && df1.rawData == null && !df1.hasFlag(2048)) {
                    return;
                }
            }
            BrowserCanvas.instance.setPageState((byte) 4, null, null);
        }
    }

    public final void flushIfDue() {
        // Runs the relayout onData skipped: with count 5 it runs, with count 21 the last onData
        // call has already done it.
        if (page != null && updateCount % 20 != 1) {
            page.setLocked(true);
            page.onBegin();
        }
    }

    private void addItem(ImageElement df1) {
        // Animated images are not tracked, so onData, repaintItems and checkLoaded never see them.
        if (df1.isAnimated()) {
            return;
        }
        formItems.addElement(df1);
    }

    /** Requests a redraw of every image element of the current page. */
    public final void repaintItems(int sessionId) {
        // Requests from a superseded session are ignored.
        if (sessionId != BrowserCanvas.getInstance().requestCounter) {
            return;
        }
        if (formItems != null) {
            int size = formItems.size();
            for (int i1 = 0; i1 < size; i1++) {
                ImageElement df1;
                if ((df1 = (ImageElement) formItems.elementAt(i1)) != null) {
                    df1.requestRedraw();
                }
            }
        }
    }

    /** Returns the current base URL bytes, or an empty array. */
    public final byte[] getCurrentBytes() {
        // Returns the array on top of the stack without copying it.
        if (dataStack.isEmpty()) {
            return new byte[0];
        }
        return (byte[]) dataStack.peek();
    }

    /**
     * Commits text, then makes the last attached component visible without selecting it.
     */
    private void activateCurrent() {
        commitTextRun();
        if (lastBlock != null) {
            lastBlock.setVisible();
        }
    }

    /**
     * Commits text, then calls select on the last attached component to finish the block.
     */
    private void finishCurrent() {
        commitTextRun();
        if (lastBlock != null) {
            lastBlock.select();
        }
    }

    /** Commits the in-progress text run to the current block and resets the run. */
    private void commitTextRun() {
        // After this the next character event starts a new run through getTextRun.
        if (currentTextBuffer != null) {
            addChild(currentTextBuffer);
            currentTextBuffer = null;
        }
    }

    /** Parses an {@code align} attribute value into a numeric alignment id. */
    private int parseAlign(String rawvalue) {
        // Starts from the current top. "left", "center" and "right" give 1, 2 and 3; null or any
        // other value keeps the top; an empty stack gives 0. With top 3, "justify" returns 3.
        int value = -1;
        if (!alignStack.isEmpty()) {
            value = alignStack.peek();
        }
        if (rawvalue != null) {
            int parsed;
            if ((parsed = rawvalue.equals("left") ? 1 : rawvalue.equals("center") ? 2 : rawvalue.equals("right") ? 3 : 0) != 0) {
                value = parsed;
            }
        }
        if (value == -1) {
            value = 0;
        }
        return value;
    }

    /**
     * Alignment and indent share the stack, so indent is the current alignment id, 0 when empty.
     */
    private int getCurrentIndent() {
        int i = 0;
        if (!alignStack.isEmpty()) {
            i = alignStack.peek();
        }
        return i;
    }

    /** Parses a {@code valign} attribute value into a numeric alignment id. */
    private int parseValign(String s1) {
        // "top", "middle" and "bottom" give 1, 2 and 3. Null inherits the top, and unknown values
        // or an empty stack give 2.
        int i = 2;
        if (s1 != null) {
            int result;
            if ((result = s1.equals("top") ? 1 : s1.equals("middle") ? 2 : s1.equals("bottom") ? 3 : 0) != 0) {
                i = result;
            }
        } else if (!valignStack.isEmpty()) {
            i = valignStack.peek();
        }
        return i;
    }

    public final Font getCurrentFont() {
        // Style bits follow the MIDP Font constants: bold 1, italic 2 and underline 4, with bold
        // dropped when the canvas forbids it.
        int style = 0;
        if (boldStyle && !BrowserCanvas.forceNoBold) {
            style = 1;
        }
        if (italicStyle) {
            style |= 2;
        }
        if (underlineStyle) {
            style |= 4;
        }
        Font font = BrowserCanvas.getFontByHeight(fontSize, style);
        TextStyle current;
        // Sets fontChanged when the buffered run uses another font or colour. nextColor is called
        // here, so inside a link this check also advances the colour rotation.
        if (currentTextBuffer != null && !fontChanged && (current = currentTextBuffer.style) != null
                && (current.font.getSize() != font.getSize()
                || current.font.getStyle() != font.getStyle()
                || current.font.getFace() != font.getFace()
                || current.foreground != nextColor())) {
            fontChanged = true;
        }
        return font;
    }

    public final int nextColor() {
        int i = 0;
        // Inside a link the first call returns the colour applyAttrs stored for tag 3137 and later
        // calls return textColor, since prevTextColor takes that value after each call; outside a
        // link the top of colorStack is used, or 0.
        if (hasLinkScope) {
            i = prevTextColor;
            prevTextColor = textColor;
        } else if (!colorStack.isEmpty()) {
            i = colorStack.peek();
        }
        return i;
    }

    private int getCurrentBlockId() {
        // -2 when the stack is empty, the same value text outside a link uses.
        int i = -2;
        if (!idStack.isEmpty()) {
            i = idStack.peek();
        }
        return i;
    }

    /** True if the tag pushes a block id. */
    private static boolean isBlockTag(int tagId) {
        // Tags listed here push a block id in applyAttrs and pop it in popAttrs.
        boolean flag = false;
        switch (tagId) {
            case 3169:
            case 3617:
            case 10621:
            case 10694:
            case 10982:
            case 11100:
            case 11355:
            case 11374:
            case 11635:
            case 11667:
            case 11844:
            case 12022:
            case 12098:
            case 12670:
            case 12872:
            case 13258:
                flag = true;
                break;
            default:
                break;
        }
        return flag;
    }

    /** True if the tag pushes a colour. */
    private boolean isStyleTag(int tagId) {
        // Every block tag also pushes a colour, plus the tags listed here.
        boolean flag;
        switch (tagId) {
            case 3137:
            case 3393:
            case 11436:
            case 11890:
            case 12022:
            case 12670:
            case 12981:
                flag = true;
                break;
            default:
                flag = isBlockTag(tagId);
                break;
        }
        return flag;
    }

    /** Pushes the block id and colour of an opening tag. */
    private void applyAttrs(int tagId, RecordReader attrs) {
        // Attribute 9817 sets the id. Without it most tags push -2, while cell tags 12098 and
        // 11635 inherit the top; an inherited -1 from an empty stack is not pushed.
        if (isBlockTag(tagId)) {
            int blockId = -1;
            if (!idStack.isEmpty()) {
                blockId = idStack.peek();
            }
            int attrValue;
            if ((attrValue = attrs.getIntAttr(9817)) != -1) {
                blockId = attrValue;
            } else if (tagId != 12098 && tagId != 11635) {
                blockId = -2;
            }
            if (blockId != -1) {
                idStack.push(blockId);
            }
        }
        // Tag 3137 starts from textColor, tag 11890 from borderColor and the others from the top
        // colour, and attribute 10811 overrides all of them. A value of -1 is not pushed; a link
        // stores its colour for nextColor.
        if (isStyleTag(tagId)) {
            int color = -1;
            if (tagId == 3137) {
                color = textColor;
            } else if (tagId == 11890) {
                color = borderColor;
            } else if (!colorStack.isEmpty()) {
                color = colorStack.peek();
            }
            int attrColor;
            if ((attrColor = attrs.getIntAttr(10811)) != -1) {
                color = attrColor;
            }
            if (color != -1) {
                colorStack.push(color);
                if (tagId == 3137 || hasLinkScope) {
                    prevTextColor = color;
                }
            }
        }
    }

    /** Pops the entries pushed by {@link #applyAttrs} for this tag. */
    private void popAttrs(int tagId) {
        // Pops match the push rules by tag and skip empty stacks.
        if (isBlockTag(tagId) && !idStack.isEmpty()) {
            idStack.pop();
        }
        if (isStyleTag(tagId) && !colorStack.isEmpty()) {
            colorStack.pop();
        }
    }

    /** Returns a fresh {@link Component} for a new page load. */
    public final Component openDocument(ParseContext context) {
        // New pages are created with index 1. A URL with the continuation prefix takes over the
        // previous page's pending entries as history; otherwise they start empty.
        Component an1 = Component.create(1);
        Component an2;
        if ((an2 = page) != null && context.url != null && context.url.startsWith("http://more/")) {
            an1.setHistory(an2.getPending());
        } else {
            an1.getPending().removeAllElements();
        }
        an1.applyConfig(context);
        // Each document gets a new factory; setPage then resets all per-page state and commits the
        // page.
        elementFactory = new WidgetFactory();
        setPage(an1, true);
        return an1;
    }

    public final void loadStream(InputStream stream, int i, ParseContext context) {
        // HtmlParser reads the stream and reports its events through processTag, endTag,
        // onCharacters and onClose of this renderer.
        HtmlParser.parse(stream, i, this, context);
    }
}
