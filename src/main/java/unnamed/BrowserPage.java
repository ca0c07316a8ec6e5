/*
 * Holds one laid-out page and hands painting, scrolling, focus and layout to its PageView, while
 * keeping the page's form fields, images, video items, named anchors and named groups. Form fields
 * are joined into request bytes by getData. Command strings queued through onSelect or runCommands
 * are drained in order by processCommands, which acts on a "pico." prefix to swap group contents,
 * move one group into another, show an alert, load a URL or switch a SelectorPanel. updateGroup
 * chooses the Node entries (currentEntry, pendingEntry, exitEntry) that onFinish and switchEntries
 * later render or flush. A named anchor taken from the URL fragment is tracked by putEntry and
 * scrolled to once, from addEntry or onReset, unless navigation has set isLoaded first.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Represents a rendered web page with layout and event handling support.
final public class BrowserPage extends Component {

	// Vector containing form fields for tracking form submissions
	private Vector formFields = new Vector();

	/**
	 * ImageElements registered by setLayout; their images are released on load or resume through
	 * updateState(true), or by releaseCaches once the view no longer contains them.
	 */
	private Vector loadedImages;
	
	/**
	 * VideoItems registered by setListener: navigation and onPause call delay(false) on each,
	 * activateListeners calls delay(true), and load or resume calls waitForPlayer.
	 */
	private Vector stateListeners;
	/**
	 * FIFO queue of command strings: onSelect appends, processCommands takes from the front and
	 * setItems removes given entries.
	 */
	private Vector pendingCommands;
	
	/**
	 * Emptied by resetPage; this class only hands it out through getItems.
	 */
	private Vector history = new Vector();
	
	/**
	 * UrlParams objects, filled through getChildren, that createItem searches for the handler
	 * owning a widget.
	 */
	private Vector tagHandlers = new Vector();
	
	/**
	 * Created only on first use by getEntries; clearPendingSelection empties it but keeps the same
	 * instance.
	 */
	private Vector pendingSelection;
	
	// Core page view for rendering and layout
	public PageView view;
	
	// Named groups and elements referenced by script commands
	public Hashtable namedFrames = new Hashtable();
	
	// Root handler entry point
	private Node rootEntry;
	
	// Current active group entry
	private Node currentEntry;
	
	/**
	 * Child of kind 4 of the group picked by the last updateGroup command; null when that group
	 * has none.
	 */
	private Node pendingEntry;
	
	/**
	 * Child of kind 5 of the group picked by the last updateGroup command; null when that group
	 * has none.
	 */
	private Node exitEntry;
	
	// Target and name for page anchors
	private String anchorName;
	/**
	 * Component registered under anchorName; set in putEntry and cleared once the page has
	 * scrolled to it.
	 */
	private BaseComponent anchorTarget;

	// Saved focus point and scroll position, restored by onRestore()
	private int pendingX;
	/**
	 * pendingX and pendingY are content coordinates of the centre of another page's focused
	 * element, recorded by attach.
	 */
	private int pendingY;
	private int pendingScrollX;
	/**
	 * Scroll offset of that other page, also recorded by attach.
	 */
	private int pendingScrollY;
	private boolean scrollPending;     // True until the saved position has been restored
	
	// State flags for page lifecycle
	private boolean inPaint;      // True while the page is being laid out
	/**
	 * Set by setHighlighted and read by canHandleInput; never cleared here.
	 */
	private boolean paused;
	/**
	 * Once suspendLayout sets it, onResize passes false as layoutContent's third argument.
	 */
	private boolean suspended;
	private boolean resumePending;     // True if the page needs another layout pass
	/**
	 * Cleared or set directly by setLocked; while false, relayout returns without laying out.
	 */
	private boolean repaintEnabled = true;

	// Creates a new empty BrowserPage with default settings
	// Sets white background color
	// Initializes empty vectors for tracking page elements
	public BrowserPage() {
		new Hashtable();
		pendingCommands = new Vector(5);
		suspended = false;
		paused = false;
		pendingSelection = null;
		loadedImages = new Vector(10, 10);
		stateListeners = new Vector(1);
		resumePending = false;
		// viewMode is inherited and set before the view is built.
		viewMode = 1;
		view = new PageView(0xffffff, this);
		// Flag 1024 is cleared only if set, and 512 is set, before any content is added.
		if (view.hasFlag(1024))
			view.setFlag(1024, false);
		view.setFlag(512, true);
		// The root entry is rendered at once, so insertEntry and getEntryAt have a frame before
		// any group is selected.
		rootEntry = new Node();
		rootEntry.render(this);
	}

	/**
	 * Enable/disable repaints
	 */
	public final void setLocked(boolean b) {
		// The value is stored as given: true enables relayout, false turns it into a no-op.
		repaintEnabled = b;
	}

	/**
	 * True if page is currently laying out controls
	 */
	public final boolean isInPaint() {
		return inPaint;
	}

	// Returns a Vector containing all form fields on this page.
	// Used for form submission and data collection.
	public final Vector getPending() {
		// Returns the live vector, so elements added here are the ones getData serializes and
		// setHandler removes.
		return formFields;
	}

	// Sets the form fields vector to a new value.
	// Parameters:
	//   input - new Vector of form fields
	public final void setHistory(Vector input) {
		// Replaces the reference that getData, getFieldValue and setHandler read afterwards.
		formFields = input;
	}

	// Returns the page's history vector.
	public final Vector getItems() {
		return history;
	}

	// Returns a Vector containing the tag handlers for this page.
	public final Vector getChildren() {
		return tagHandlers;
	}

	// Internal: return selection vector
	public final Vector getEntries() {
		// Created with room for two entries the first time it is asked for.
		if (pendingSelection == null)
			pendingSelection =
				new Vector(2);
		return pendingSelection;
	}

	public final void clearPendingSelection() {
		if (pendingSelection != null)
			pendingSelection.removeAllElements();
	}

	/**
	 * Registers the image so its resources can be released later by updateState or releaseCaches.
	 */
	public final void setLayout(ImageElement image) {
		loadedImages.addElement(image);
	}

	public final void setListener(VideoItem item) {
		stateListeners.addElement(item);
	}

	public final void finishLoading() {
		// label is cleared before running its commands, so they run only once; without a label the
		// queued commands are drained instead.
		if (label != null) {
			String name = label;
			label = null;
			runCommands(name);
		} else
			processCommands(true);
		for (int i = 0; i < stateListeners.size(); i++)
			stateListeners.elementAt(i);
		// isMarked and isDirty are inherited; bounds are recomputed only when isDirty is set.
		isMarked = true;
		if (isDirty)
			view.updateBounds();
	}

	public final void onPause() {
		// Passing false pauses video items rather than waiting for them, and keeps the loaded
		// images.
		updateState(false);
	}

	public final void onLoad() {
		// The inherited parent is cleared before the state update.
		parent = null;
		updateState(true);
	}

	public final void onResume() {
		parent = null;
		// Also stops the worker and empties the pending selection before updating state.
		stopWorker();
		clearPendingSelection();
		updateState(true);
	}

	/**
	 * updateOrigin is true on load or resume: it waits for video items and releases loaded images;
	 * false only pauses the video items.
	 */
	private void updateState(boolean updateOrigin) {
		if(updateOrigin)
			waitForListeners();
		else
			deactivateListeners();
		// With pending work (inherited children or listeners), a load already active or queued
		// runs one worker step and clears both flags; otherwise the page is paused and loadActive
		// set, so the next call runs the step.
		if (children != null || listeners != null) {
			if (BrowserCanvas.loadActive || BrowserCanvas.loadQueued) {
				runWorkerStep();
				BrowserCanvas.loadActive = false;
				BrowserCanvas.loadQueued = false;
			} else {
				setPaused(true);
				BrowserCanvas.loadActive = true;
				BrowserCanvas.loadQueued = false;
			}
		} else {
			// With nothing pending, both static flags are cleared and the worker stopped.
			BrowserCanvas.loadActive = false;
			BrowserCanvas.loadQueued = false;
			stopWorker();
		}
		if (updateOrigin) {
			int l = loadedImages.size();
			for (int i = 0; i < l; i++)
				((ImageElement)loadedImages.elementAt(i)).releaseImage();
			loadedImages.removeAllElements();
		}
		// Whatever the branch, a focused Button is refreshed so it reflects the new state.
		BaseComponent root = view.getFocusTarget();
		if(root==null)
			return;
		if (root instanceof Button)
			((Button)root).refresh();
	}

	// Notifies the current page of a size change when it is of kind 260,
	// or of kind 261 and the previous page is not of kind 281.
	public final void resizeCurrentPage() {
		Element page, previous;
		// A missing page gives kind -1, so a null current or previous page never matches. Example:
		// current kind 261 with previous kind 281 gets no onSize; current kind 260 always does.
		int kind = (page = (ScreenCanvas.getInstance()).getCurrentPage()) == null ? -1 : page.type;
		int prevKind = (previous = (ScreenCanvas.getInstance()).getPreviousPage(1)) == null ? -1 : previous.type;
		if (page != null && (kind == 260 || kind == 261 && prevKind != 281))
			page.onSize(2);
	}

	// Releases all page resources and returns to default state.
	public final void resetPage() {
		// Stops the worker and notifies the screen before clearing anchors, content, history and
		// the current group, so no worker step runs on cleared state.
		stopWorker();
		resizeCurrentPage();
		setName(null);
		clearContent();
		properties.clear();
		isLoaded = false;
		anchorTarget = null;
		anchorName = null;
		image = null;
		history.removeAllElements();
		currentEntry = null;
	}

	/**
	 * Looks up a named anchor on the page.
	 */
	public final BaseComponent findEntry(String name) {
		// properties is the inherited Hashtable shared with putEntry and setHandler; returns null
		// for an unknown name.
		return (BaseComponent)properties.get(name);
	}

	/**
	 * Registers a named anchor target on the page.
	 */
	public final void putEntry(String key, BaseComponent value) {
		// The anchor to seek is decided only when the first anchor is registered: the canvas's
		// lastKey is consumed, then a URL fragment in sourceName overrides it.
		if (properties.size() == 0) {
			if (BrowserCanvas.getInstance().lastKey != null) {
				anchorName = BrowserCanvas.getInstance().lastKey;
				BrowserCanvas.getInstance().lastKey = null;
			}
			if (sourceName != null) {
				int pos;
				String name = sourceName;
				int length = name.length();
				// Example: "page.html#top" gives pos 9 < 12, so anchorName is "top"; "page#" ends
				// in '#', so it is ignored.
				if ((pos = name.indexOf('#')) >= 0 && pos < length - 1)
					anchorName = name.substring(pos + 1);
			}
		}
		properties.put(key, value);
		// The target is remembered only when the key matches the sought anchor name.
		if (anchorName != null && anchorName.equals(key))
			anchorTarget = value;
	}

	/**
	 * Moves the view to a named anchor.
	 */
	public final void setNamedFlag(String name, boolean flag) {
		BaseComponent c;
		// showHint receives the flag; the view then focuses the component and scrolls to it.
		if ((c = findEntry(name)) != null) {
			showHint(name, flag);
			view.focusAndScroll(c, false);
		}
	}

	public final void setPointerY(int y) {
		view.pointerY = y;
	}

	public final int getPointerY() {
		return view.pointerY;
	}

	// Passes a pointer press to the focused element, or to the view if nothing has the focus.
	public final boolean containsPoint(int x, int y) {
		BaseComponent target;
		if ((target = view.getFocusTarget()) != null) {
			boolean handled;
			// A handled press sets isLoaded, which stops later automatic anchor scrolling and
			// position restore.
			if (handled = target.handleKey(x, y))
				isLoaded = true;
			return handled;
		}
		boolean handled;
		if (handled = view.handleKey(x, y))
			isLoaded = true;
		return handled;
	}

	public final boolean isHit(int x, int y) {
		return false;
	}

	public final void fireOnBlur(BaseComponent target) {
		// Only images and links dispatch command 9 with this page as argument.
		if (target instanceof ImageElement || target instanceof LinkItem)
			BrowserCanvas.instance.dispatchCommand(9, this);
	}

	public final void fireOnFocus(BaseComponent target) {
		// Also requires isLoaded, so focus moves made before any user input dispatch nothing.
		if ((target instanceof ImageElement || target instanceof LinkItem) && isLoaded == true)
			BrowserCanvas.instance.dispatchCommand(6, this);
	}

	public final void activate(BaseComponent target) {
		boolean canvasbtn = false;
		// A ButtonItem of kind 4 is handled like an image or link.
		if (target instanceof ButtonItem) {
			ButtonItem button = (ButtonItem)target;
			if (button.kind == 4)
				canvasbtn = true;
		}
		// Branches are tried in order, so the first match wins. Example: a LinkItem with both
		// 0x10000 and 0x800000 set gets command 8, not 10.
		if (!(target instanceof ImageElement) && !(target instanceof LinkItem) && !canvasbtn)
			BrowserCanvas.instance.handleCommand(5);
		else if ((target instanceof ImageElement && target.hasFlag(0x1000000)) || (target instanceof LinkItem && target.hasFlag(0x10000)))
			BrowserCanvas.instance.handleCommand(8);
		else if ((target instanceof LinkItem && target.hasFlag(0x800000)) || (target instanceof ImageElement && target.hasFlag(0x1000))) 
			BrowserCanvas.instance.dispatchCommand(10, this);
		else
			BrowserCanvas.instance.handleCommand(3);
	}

	/**
	 * Appends a new widget to the page layout
	 */
	public final void addEntry(BaseComponent widget) {
		// Widgets go into the current group's container while one is selected, otherwise into the
		// view, and the page is laid out again after each append.
		if (currentEntry != null) {
			((Container)currentEntry.widget).appendChild(widget);
			if (widget.isFocusable())
				view.setFlag(256, true);
		} else
			view.appendChild(widget);
		view.layoutContent(viewWidth, viewHeight, true);
		// The anchor is focused only when it is focusable and isDirty or isFileUrl holds, and this
		// is skipped once isHidden and isLoaded are both set.
		if (isHidden && isLoaded)
			; else if (anchorTarget == null || !anchorTarget.isFocusable() || !isDirty && !isFileUrl)
				; else {
					BaseComponent b = view.getFocusTarget();
					anchorTarget.parent.requestFocus(anchorTarget);
					BaseComponent p = view.getFocusTarget();
					// blur and focus are sent only when the focus actually changed; isHidden then
					// marks focus as placed, so the check below leaves it alone.
					if (b != p) {
						if (b != null)
							b.blur();
						if (p != null)
							p.focus();
					}
					isHidden = true;
					isLoaded = true;
				}
		// Until focus is placed, each focusable widget tries to take focus on the first focusable
		// element.
		if (!isHidden) {
			boolean focusable = widget.isFocusable();
			if (focusable)
				isHidden = view.moveFocus(1, true);
		}
		// Scrolling waits while the anchor lies in the last screenful. Example: content 1000 and
		// view 300 give a limit of 700, so an anchor at 500 scrolls now and one at 800 waits for
		// more content.
		if (anchorTarget == null || isLoaded || anchorTarget.offsetY(0) >= view.contentHeight - view.height) {
			;
		} else {
			boolean scroll = true;
			// A fragment in sourceName passes false as the showHint flag.
			if (sourceName != null && sourceName.indexOf('#') >= 0)
				scroll = false;
			setNamedFlag(anchorName, scroll);
			anchorName = null;
			anchorTarget = null;
		}
	}

	public final void scroll(int move) {
		view.scrollBy(move);
	}

	/**
	 * Lays out the components on the page
	 */
	public synchronized final void onResize(int width, int height) {
		// The stored size is reused by every later layout; synchronized with relayout and
		// applyPendingLayout so layouts do not overlap.
		viewHeight = height;
		viewWidth = width;
		view.layoutContent(viewWidth, viewHeight, !suspended);
		view.updateBounds();
	}

	public final int getScrollX() {
		return view.scrollX;
	}

	public final int getScrollY() {
		return view.scrollY;
	}

	/**
	 * Compute value of formValue of each input and form on the page. 
	 */
	public final byte[] getData() {
		StringBuffer result = new StringBuffer();
		Enumeration nav = formFields.elements();
		while (nav.hasMoreElements()) {
			// appendTo reports whether the field wrote something. '&' is added only after such a
			// field with more to come. Example: fields writing "x=1", nothing and "y=2" give
			// "x=1&y=2".
			boolean more = ((StringRef)nav.nextElement()).appendTo(result);
			if (!more || !nav.hasMoreElements())
				continue;
			result.append('&');
		}
		try {
			// If the conversion to bytes throws, the result is null.
			return StringUtil.toBytes(result.toString());
		} catch (Exception e) {
			return null;
		}
	}

	public final void paint(Graphics g) {
		view.paint(g);
	}

	public final void setRange(int contentX, int contentY) {
		view.setPosition(contentX, contentY);
	}

	public final int getPointerX() {
		return view.pointerX;
	}

	public final void setPointerX(int x) {
		view.pointerX = x;
	}

	public final void markFocusPending() {
		view.setFlag(256, true);
	}

	/**
	 * return the current selection in the page
	 */
	public final TextSource getModel() {
		return view.getFocusTarget();
	}

	/**
	 * return the element that currently has the focus
	 */
	public final BaseComponent getSelected() {
		return view.getFocusTarget();
	}

	/**
	 * Establish a new scroll offset for the page      
	 */
	public final void onRestore() {
		// Restores only before user interaction, and only when both the focus point and the scroll
		// offset are reachable; otherwise scrollPending stays set and a later call tries again.
		if (!isLoaded && scrollPending && view.canScrollTo(pendingX, pendingY))
			if (view.canScrollTo(pendingScrollX, pendingScrollY)) {
				setBounds(pendingX, pendingY, pendingScrollX, pendingScrollY);
				scrollPending = false;
			}

	}

	/**
	 * Scrolls to the given content position and focuses the item under
	 * the given point, or the next focusable item if there is none.
	 */
	public final void setBounds(int x, int y, int contentX, int contentY) {
		// Does nothing once the user has moved, so navigation is never overridden.
		if (!isLoaded) {
			view.scrollTo(contentX, contentY);
			BaseComponent selection;
			boolean selected = false;
			// The focus point must lie inside the visible rectangle: from contentX to contentX
			// plus the right edge of the screen page owning this page, and from contentY to
			// contentY plus its height.
			if (x >= contentX && x <= contentX + ScreenCanvas.getInstance().findPageByOwner(this).getRightEdge() && y >= contentY && y <= contentY + ScreenCanvas.getInstance().findPageByOwner(this).height) {
				selection = view.findChildAt(x, y);
				if (selection != null && selection.isFocusable()) {
					selected = true;
					view.blurFocusedChain();
					selection.focus();
				}
			}
			// Fallback: focus the next focusable element, else the previous, else blur the focus
			// target if it is not visible.
			if (!selected) {
				if (!view.moveFocus(1, true)) 
					if (!view.moveFocus(-1, true)) {
						if ((selection = view.getFocusTarget()) != null) {
							if (selection.hasFocus()) 
								if (!view.isChildVisible(selection, 0, 0))
									selection.blur();
						}
					}
			}
		}
	}

	/**
	 * Remembers the focus point and scroll position of another page
	 */
	public final void attach(Component an) {
		// scrollPending makes the next onRestore apply these values; with no focused element,
		// pendingX and pendingY keep their old values.
		scrollPending = true;
		BaseComponent b;
		if ((b = an.getSelected()) != null) {
			pendingX = b.offsetX(b.width / 2);
			pendingY = b.offsetY(b.height / 2);
		}
		pendingScrollY = an.getScrollY();
		pendingScrollX = an.getScrollX();
	}

	/**
	 * Translate an incoming keyboard/navigation event to pan or scroll the page, 
	 * or move to the next field.
	 */
	public final int indexAt(int keyCode, int action) {
		// Only the ±2 key codes pause video items; isLoaded is always set, and action is not
		// passed on (1 is used).
		if (keyCode == 2 || keyCode == -2)
			deactivateListeners();
		isLoaded = true;
		return view.navigate(keyCode, 1);
	}

	public final void pageDown(boolean forward) {
		deactivateListeners();
		view.pageDown(forward);
		// isLoaded follows the direction argument, unlike other navigation, which always sets it.
		isLoaded = forward;
	}

	public final void pageUp(boolean isUp) {
		deactivateListeners();
		view.pageUp(isUp);
		isLoaded = isUp;
	}

	/**
	 * Changes the size of the page given a new direction of scrolling
	 */
	public final void resize(int direction, int newWidth, int newHeight) {
		// After resizing, the view navigates in the given direction if it has flag 131072 or
		// 262144 and the direction is ±2, or flag 4194304 or 8388608 and the direction is ±1.
		view.setSize(newWidth, newHeight);
		if((view.hasFlag(131072)&&(direction==-2 || direction==2)) || 
				(view.hasFlag(262144)&&(direction==-2 || direction==2))
				|| (view.hasFlag(4194304)&&(direction==-1 || direction==1))
				|| (view.hasFlag(8388608)&&(direction==-1 || direction==1))){
			indexAt(direction,1);
		}
	}

	public final void setFlagAt(int absoluteIndex, boolean second) {
		// second is not used; focus moves within the view and user interaction is recorded.
		view.moveFocusInView(absoluteIndex,true);
		isLoaded = true;
	}

	public final void onExit() {
		view.scrollToTop();
		isLoaded = true;
	}

	public final void onEnter() {
		// Moving to the bottom also pauses video items, which moving to the top does not.
		deactivateListeners();
		view.scrollToBottom();
		isLoaded = true;
	}

	public final void submitForm() {
		BrowserCanvas.instance.dispatchCommand(4, this);
	}

	public final void resetCommands() {
		BrowserCanvas.instance.handleCommand(5);
	}

	public final void updateEntry(BaseComponent element) {
		view.scrollToElement(element);
		isLoaded = true;
	}

	public final UrlParams createItem(BaseComponent widget) {
		// Linear search; returns the first UrlParams whose hasParam accepts the widget, or null.
		int l = tagHandlers.size();
		for (int i = 0; i < l; i++) {
			UrlParams th = (UrlParams)tagHandlers.elementAt(i);
			if (th.hasParam(widget))
				return th;
		}
		return null;
	}

	public final void clearContent() {
		view.clear();
		// Clearing isHidden lets the next focusable widget added take focus again.
		isHidden = false;
		isLoaded = false;
	}

	public final void onReset() {
		// the page is complete: the browser keeps it for the history and as the last page
		if (context != null)
			context.detachPage();
		// Ensures some element has focus before the pending anchor is tried.
		view.focusNextIfUnfocused();
		// An anchor not reached during addEntry gets one final try here, unless the user has
		// already moved.
		if (!isLoaded && anchorName != null) {
			boolean scroll = true;
			if (sourceName != null && sourceName.indexOf('#') >= 0)
				scroll = false;
			setNamedFlag(anchorName, scroll);
			anchorName = null;
			anchorTarget = null;
		}
	}

	public final void suspendLayout() {
		view.onToggle(true);
		suspended = true;
	}

	public final void addStyle(ImageElement image) {
		// The inherited children vector is created on first use; it being non-null later makes
		// updateState run worker steps.
		if (children == null)
			children = new Vector();
		children.addElement(image);
		workerPending = true;
		startWorker();
	}

	public final void setHighlighted(boolean entering) {
		// entering is not used; the page is marked paused and storable.
		paused = true;
		storable = true;
	}

	public final boolean canHandleInput() {
		return paused;
	}

	public final void setResumePending(boolean b) {
		resumePending = b;
	}

	public synchronized final boolean applyPendingLayout() {
		// Returns whether a layout was run; inPaint is true only during that layout.
		boolean rtn = resumePending;
		if (resumePending) {
			inPaint = true;
			view.layoutContent(viewWidth, viewHeight, true);
			inPaint = false;
			resumePending = false;
		}
		return rtn;
	}

	public final void resetForm() {
		BrowserCanvas.instance.handleCommand(1);
	}

	private void deactivateListeners() {
		// Pauses every registered video item.
		for (int i = 0; i < stateListeners.size(); i++)
			((VideoItem)stateListeners.elementAt(i)).delay(false);
	}

	public final void activateListeners() {
		for (int i = 0; i < stateListeners.size(); i++)
			((VideoItem)stateListeners.elementAt(i)).delay(true);
	}

	public final void waitForListeners() {
		// Blocks on each video item's player in registration order.
		for (int i = 0; i < stateListeners.size(); i++)
			((VideoItem)stateListeners.elementAt(i)).waitForPlayer();
	}

	// a block changed its size (Container.onChildRemoved reached the view): lay the page out again
	public final void onBegin() {
		relayout();
	}

	/**
	 * Lays out the page again if repainting is enabled
	 */
	public synchronized final void relayout() {
		if(!repaintEnabled)
			return;
		inPaint = true;
		view.layoutContent(viewWidth, viewHeight, true);
		BaseComponent item;
		// After layout, a focused item that can no longer take focus has its chain blurred, and
		// focus moves to the next focusable item.
		if ((item = view.getFocusTarget()) != null && !item.isFocusable()) {
			item.parent.blurFocusedChain();
			view.moveFocus(1, true);
		}
		inPaint = false;
	}

	public final void updateBounds() {
		view.updateBounds();
	}

	public final PageView getCursor() {
		return view;
	}

	public final void releaseCaches() {
		// Iterates backwards so removeElementAt does not skip the element after a removed one.
		for (int i = loadedImages.size() - 1; i >= 0; i--) {
			ImageElement image = (ImageElement)loadedImages.elementAt(i);
			if (!view.containsChild(image)) {
				image.releaseImage();
				loadedImages.removeElementAt(i);
				continue;
			}
		}
	}

	// Sets a widget at the specified index in the current or root frame.
	// Parameters:
	//   type - slot index
	//   widget - BaseComponent to be stored
	public final void insertEntry(int type, BaseComponent widget) {
		// Writes to the current group when one is selected, otherwise to the root entry.
		if (currentEntry != null)
			currentEntry.setSlot(type, widget);
		else
			rootEntry.setSlot(type, widget);
	}

	// Retrieves a widget from the specified index.
	// Parameters:
	//   idx - index in the frame
	public final BaseComponent getEntryAt(int idx) {
		// Reads only the root entry, so slots written while a group is current are not returned
		// here.
		return rootEntry.getSlot(idx);
	}

	// Returns the current group entry.
	public final Node getHandler() {
		return currentEntry;
	}

	// the page is shown complete: runs the onshow commands of the panels shown (start page: the bookmarks)
	public final void onRefresh() {
		emitRootTexts(true);
	}

	public final void emitRootTexts(boolean flag) {
		// Root texts are emitted first, then the command queue is drained with the given flag.
		rootEntry.emitTexts(this);
		processCommands(flag);
	}

	// Renders the current entry into the page
	public final void onFinish() {
		// Requires currentEntry; order is flush pending, render current, tell the parent the
		// group's size changed, suspend layout, then recompute bounds.
		if (pendingEntry != null)
			pendingEntry.flush(this);
		currentEntry.render(this);
		currentEntry.widget.parent.onChildRemoved(currentEntry.widget);
		suspendLayout();
		view.updateBounds();
	}

	public final void switchEntries() {
		// The current group is rendered again only after a pending entry is flushed; an exit entry
		// replaces the current group.
		if (pendingEntry != null) {
			pendingEntry.flush(this);
			currentEntry.render(this);
		}
		if (exitEntry != null) {
			currentEntry.flush(this);
			exitEntry.render(this);
		}
		view.updateBounds();
	}

	// Internal: remove a list of commands from the queue.
	public final void setItems(Vector entries) {
		// Vector.removeElement removes only the first equal occurrence of each given command.
		for (int i = 0; i < entries.size(); i++)
			pendingCommands.removeElement(entries.elementAt(i));
	}

	public final long getTime() {
		// Returns 0 when no group is current; setTime does nothing in that case.
		long save = 0;
		if (currentEntry != null)
			save = currentEntry.time;
		return save;
	}

	public final void setTime(long save) {
		if (currentEntry != null)
			currentEntry.time = save;
	}

	public final void resetCurrentEntry() {
		// Requires currentEntry; its children are unregistered before the entry resets.
		setHandler(currentEntry);
		currentEntry.reset(this);
	}

	/**
	 * For each child of the group's container, under that container's lock, removes it from
	 * formFields and the inherited listeners, drops the anchor its href fragment names, and drops
	 * images that are the child or lie inside it.
	 */
	public final void setHandler(Node handler) {
		Container node = (Container)handler.widget;
		synchronized (node) {
			Vector children = node.children;
			for (int i = 0; i < children.size(); i++) {
				Object widget = children.elementAt(i);
				for (int pos = formFields.size() - 1; pos >= 0; pos--)
					if (formFields.elementAt(pos) == widget)
						formFields.removeElementAt(pos);
				if (listeners != null)
					for (int pos = listeners.size() - 1; pos >= 0; pos--)
						if (listeners.elementAt(pos) == widget)
							listeners.removeElementAt(pos);
				if (widget instanceof Linkable) {
					int pos;
					String name = ((Linkable)widget).getHref();
					// Example: href "a.html#sec" removes the anchor "sec"; an href ending in '#'
					// or without one removes nothing.
					if (name != null && (pos = name.indexOf('#')) < name.length() - 1 && pos >= 0) {
						name = name.substring(pos + 1);
						properties.remove(name);
					}
				}
				if (this.children != null)
					for (int pos = this.children.size() - 1; pos >= 0; pos--) {
						ImageElement original = (ImageElement)this.children.elementAt(pos);
						if (widget instanceof Container) {
							if (((Container)widget).containsChild(original))
								this.children.removeElementAt(pos);
						} else if (original == widget)
							this.children.removeElementAt(pos);
					}
			}
		}
	}

	public final void runCommands(String commands) {
		if (commands == null || commands.length() <= 0)
			return;
		// Each ';'-separated command is queued, then the queue is drained at once unless the
		// current screen is the BrowserCanvas and it is busy; then the commands stay queued for a
		// later drain.
		String cmds[] = StringUtil.split(commands, ';');
		for (int i = 0; i < cmds.length; i++)
			onSelect(cmds[i]);
		if (ScreenCanvas.getInstance().getCurrentPage()
				instanceof BrowserCanvas) {
			if (!BrowserCanvas.getInstance().isBusy())
				processCommands(true);
		} else
			processCommands(true);
	}

	public final void onSelect(String command) {
		pendingCommands.addElement(command);
	}

	public final void processAllCommands() {
		processCommands(true);
	}

	private void processCommands(boolean flag) {
		while (!pendingCommands.isEmpty()) {
			// Commands are taken from the front; prefixes match case-insensitively, so
			// "PICO.alert" counts as "pico.alert".
			String command = pendingCommands.firstElement().toString();
			pendingCommands.removeElementAt(0);
			if (command.regionMatches(true, 0, "pico.updateGroup", 0, "pico.updateGroup".length())){
				String oldcommand = command;
				String sDelim = null;
				// Field references are replaced by field values. Example:
				// "pico.updateGroup('g','x'+$('f').value+'y')" splits into
				// "pico.updateGroup('g','x" and "f').value+'y')"; the second splits into "f" and
				// "y')", so with f holding "1" the result is "pico.updateGroup('g','x1y')".
				if (oldcommand.indexOf("getElementById") >= 0)
					sDelim = "'+document.getElementById('";
				else if (oldcommand.indexOf("$(") >= 0)
					sDelim = "'+$('";
				if (sDelim != null) {
					String arResult[] = StringUtil.splitOn(oldcommand, sDelim);
					oldcommand = arResult[0];
					for (int j = 1; j < arResult.length; j++) {
						String parts[] = StringUtil.splitOn(arResult[j], "').value+'");
						// A reference at the end has no "').value+'": the name is cut at
						// "').value" and "')" closes the command.
						if (parts.length == 1)
							parts[0] = parts[0].substring(0, parts[0].indexOf("').value"));
						String name = getFieldValue(parts[0]);
						oldcommand += name;
						if (parts.length > 1)
							oldcommand += parts[1];
						else
							oldcommand += "')";
					}
				}
				String args[] = parseArgs(oldcommand);
				// Needs two parsed arguments and a group registered under the first one, or the
				// command is skipped.
				if (args == null || args.length < 2 || namedFrames.get(args[0]) == null)
					continue;
				currentEntry = (Node)namedFrames.get(args[0]);
				pendingEntry = currentEntry.findChild((short)4);
				exitEntry = currentEntry.findChild((short)5);
				// A kind 3 child replaces the group itself as current entry.
				if (currentEntry.findChild((short)3) != null)
					currentEntry = currentEntry.findChild((short)3);
				view.state = null;
				Element page;
				boolean done = false;
				// checkValue is asked only when the current screen is a TitleBar; type 280 asks
				// the BrowserCanvas instead. Otherwise done stays false and the command is
				// skipped, but the entries chosen above remain.
				if ((page = (ScreenCanvas.getInstance()).getCurrentPage()) instanceof TitleBar) 
					if (page.type == 280) {
						done = BrowserCanvas.getInstance().checkValue(args[0], args[1], flag);
					} else 
						done = ((TitleBar)page).checkValue(args[0], args[1], flag);
				if (!done)
					continue;
				if (pendingEntry != null || exitEntry != null) {
					if (pendingEntry != null) {
						currentEntry.flush(this);
						pendingEntry.render(this);
					}
					if (exitEntry != null)
						if (exitEntry.active)
							exitEntry.flush(this);
					view.updateBounds();
				}
				// A handled update ends the drain, leaving later commands queued.
				return;
			}else if (command.regionMatches(true, 0, "pico.callback", 0, "pico.callback".length())){
				String args[];
				// A callback the TitleBar accepts, or one with no parsable argument, ends the
				// drain; a refused one continues with the next command.
				if ((args = parseArgs(command)) != null && args.length > 0) {
					Element page;
					boolean tryNext = false;
					if ((page = (ScreenCanvas.getInstance()).getCurrentPage()) instanceof TitleBar && args[0] != null)
						tryNext = ((TitleBar)page).checkValue(null, args[0], flag);
					if (tryNext)
						return;
					else
						continue;
				} else
					return;
			}else if (command.regionMatches(true, 0, "pico.alert", 0, "pico.alert".length())) {
				// Takes the text after "pico.alert(" minus the last character. Example:
				// "pico.alert(hi)" shows "hi". The drain stops after the alert.
				String arg = command.substring("pico.alert".length() + 1);
				nWeb.showError("Picolo Alert", arg.substring(0, arg.length() - 1));
				return;
			}else if (command.regionMatches(true, 0, "pico.loadURL", 0, "pico.loadURL".length())) {
				String args[];
				// The URL is the first quoted argument; loading it does not end the drain.
				if ((args = parseArgs(command)) == null || args.length <= 0 || args[0] == null) {
					;
				} else {
					String url = args[0];
					if(this.context!=null)
						this.context.loadUrlFromMenu(url);
				}
			}else if (command.regionMatches(true, 0, "pico.moveHTML", 0, "pico.moveHTML".length())) {
				String args[];
				if ((args = parseArgs(command)) != null && args.length >= 2) {
					// args[0] names the group to move, args[1] the group whose content it
					// replaces.
					Node root = (Node)namedFrames.get(args[0]);
					Node src = (Node)namedFrames.get(args[1]);
					if (src == null || root == null) {
						;
					} else {
						Node moveTo = src;
						// Checked before the move, so focus can be restored if it was inside the
						// receiving group's parent.
						boolean hadFocus = moveTo.widget.parent.containsChild(view.getFocusTarget());
						// The receiving group's children are unregistered before its container is
						// cleared.
						setHandler(src);
						((Container)moveTo.widget).clear();
						// The moved group is detached from its old parent, appended to the
						// receiver and expanded.
						root.widget.parent.detachChildAt(root.widget.type);
						((Container)moveTo.widget).appendChild(root.widget);
						root.widget.setCollapsed(false);
						root.widget.enable(true);
						((Container)root.widget).setCollapsed(false);
						((Container)root.widget).enable(true);
						moveTo.widget.parent.onChildRemoved(moveTo.widget);
						view.updateBounds();
						if (hadFocus) {
							view.blurFocusedChain();
							view.moveFocus(1, true);
						}
						// The moved group's name is dropped, so a second move by the same name
						// does nothing.
						namedFrames.remove(args[0]);
					}
				}
			}else {
				// Any other command whose first quoted argument names an entry is handed to bind,
				// which needs that entry to be a SelectorPanel.
				String args[] = parseArgs(command);
				String name;
				name = args == null ? null : args[0];
				if (name != null) {
					SelectorPanel selector = (SelectorPanel)namedFrames.get(name);
					bind(command, selector);
					// the soft keys follow the panel shown (start page: bookmarks or history menu)
					BrowserCanvas.instance.refreshCommands();
				}
			}
		}
	}

	public final void clearFocus() {
		view.blurFocusedChain();
	}

	// Sets the focus to the first child that accepts the focus
	public final void focusFirst() {
		view.blurFocusedChain();
		view.moveFocus(1, true);
	}

	private String getFieldValue(String name) {
		// The first Button matched by name or ChoiceItem matched by hint wins; null if none
		// matches.
		Enumeration nav = formFields.elements();
		while (nav.hasMoreElements()) {
			StringRef field = (StringRef)nav.nextElement();
			if (field.child != null) {
				if (field.child instanceof Button) {
					Button button = (Button)field.child;
					if (name.equals(button.getName()))
						return button.getValue();
				}
				if (field.child instanceof ChoiceItem) {
					ChoiceItem item = (ChoiceItem)field.child;
					if (name.equals(new String(item.hint)))
						return item.getSelectedValue();
				}
			}
		}
		return null;
	}

	private static String getCommandName(String name) {
		try {
			// Text before the first '('. Example: "pico.setGroupNext('m')" gives
			// "pico.setGroupNext"; with no '(' substring throws and null is returned.
			return name.substring(0, name.indexOf('('));
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	private static String[] parseArgs(String name) {
		int pos;
		String values[], pair;
		Vector vals = new Vector();
		try {
			pos = name.indexOf('(');
			// Arguments lie between the first '(' and the next ')', split on commas.
			values = StringUtil.split(name.substring(pos + 1, name.indexOf(')', pos)), ',');
			for (int i = 0; i < values.length; i++)
				try {
					pair = values[i];
					// Each piece keeps the text of its first quoted pair. A piece without a
					// closing quote is joined to the next piece, so commas inside quotes survive.
					// Example: "f('a','b,c')" gives ["a","b,c"].
					pos = pair.indexOf('\'');
					if ((pos = pair.indexOf('\'', pos + 1)) != -1)
						vals.addElement(pair.substring(pair.indexOf('\'') + 1, pos));
					else
						values[i + 1] = values[i] + "," + values[i + 1];
				} catch (IndexOutOfBoundsException e) {
					return null;
				}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		values = new String[vals.size()];
		for (int i = 0; i < vals.size(); i++)
			values[i] = (String)vals.elementAt(i);
		return values;
	}

	final public void bind(String commands, SelectorPanel selector) {
		BaseComponent preset;
		int size = 0;
		String command;
		if (selector == null)
			return;
		// The name is lowercased and its "pico" prefix and separator removed before matching the
		// three operations.
		if ((command = getCommandName(commands).toLowerCase()) == null)
			return;
		String args[];
		if ((args = parseArgs(commands)) == null)
			return;
		size = args.length;
		preset = selector.selected;
		String target = "";
		if (command.regionMatches(true, 0, "pico", 0, "pico".length())) {
			command = command.substring("pico".length() + 1);
			if (command.equalsIgnoreCase("setGroupVisible")) {
				if (size < 2 || size > 4)
					return;
				// setGroupVisible accepts 2 to 4 arguments. The focus target is args[1] for two,
				// otherwise args[2], with four arguments keeping "" when args[2] is "null".
				// Example: ('m','p','x') targets "x".
				if (size == 2)
					target = args[1];
				else if (size == 3)
					target = args[2];
				else if (!args[2].equals("null"))
					target = args[2];
				selector.select(args[1], this);
			} else if (command.equalsIgnoreCase("setGroupNext")) {
				// setGroupNext and setGroupPrev accept one to three arguments and ignore their
				// values.
				if (size <= 0 || size > 3)
					return;
				selector.selectNext();
			} else if (command.equalsIgnoreCase("setGroupPrev")) {
				if (size <= 0 || size > 3)
					return;
				selector.selectPrevious();
			} else
				return;
			// If the selection was cleared, the old panel is collapsed and its parent told it
			// changed size.
			if (selector.selected == null && preset != null) {
				preset.setCollapsed(true);
				preset.parent.onChildRemoved(preset);
				return;
			}
			// Nothing changes when the selection stays the same or the new panel has no parent.
			if (preset == selector.selected || selector.selected.parent == null)
				;
			else {
				boolean newFocus = false;
				// Focus moves only if the old panel had it; it goes to the anchor named by target,
				// scrolling the browser page first for a Widget.
				if (preset != null && preset.hasFocus())
					newFocus = true;
				if (preset != null)
					preset.setCollapsed(true);
				selector.selected.setCollapsed(false);
				if (preset != null)
					preset.parent.onChildRemoved(preset);
				selector.selected.parent.onChildRemoved(selector.selected);
				selector.selected.parent.onToggle(true);
				if (newFocus) {
					selector.selected.parent.blurFocusedChain();
					BaseComponent child;
					if ((child = selector.selected.parent.getScreen().findEntry(target)) != null) {
						if (child instanceof Widget)
							BrowserCanvas.getInstance().page.
								setNamedFlag(target, false);
						child.focus();
					}
				}
				// The selector is laid out again to the canvas's right edge and body height.
				selector.onResize(
						BrowserCanvas.getInstance().getRightEdge(), BrowserCanvas.getInstance().getBodyHeight());
			}
		}
	}

	// Returns the root entry of this page.
	public final Node getAltHandler() {
		return rootEntry;
	}

	public final BaseComponent findItem(Object name) {
		return (BaseComponent) namedFrames.get(name);
	}
	
	/**
	 * namedFrames is shared: updateGroup, moveHTML and selector commands look their names up here,
	 * and moveHTML removes them.
	 */
	public final void setPair(Object name, Object value) {
		namedFrames.put(name, value);
	}
	
	public final void removeItem(Object name) {
		namedFrames.remove(name);
	}
}
