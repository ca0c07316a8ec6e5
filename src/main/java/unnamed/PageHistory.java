package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Vector;


/**
 * Maintains textual history of pages visited
 */
public final class PageHistory implements Palette {
    /**
     * List for navigation back and forth, allows duplicates in history
     */
    private Vector pages = new Vector();
    
    /**
     * Current index into pages vector
     */
    private int index = -1;
    
    /**
     * Last index reachable by going forward
     */
    private int top = -1;
    
    /**
     * Indicates "blank" page, i.e. supports back navigation 
     * onto the initial page
     */ 
    private boolean blank = false;
    
    /**
     * Number of cached views kept when evicting in scroll view mode
     */
    private int fastbackViews;

    /**
     * Singleton instance
     */
    public static PageHistory instance = new PageHistory();
    
    /**
     * Private constructor
     */
    private PageHistory() {
        // get number of views to preserve on fast back from 
        // JAD property, defaults to 2
        fastbackViews = StringUtil.parseInt(nWeb.getInstance().getAppProperty("Velvavio-Fastback"), 2);
    }

    /**
     * Removes forward entries if any
     */
    public final void trimForward() {
        // Nothing to trim when the current entry is already the last one.
        if (pages.size() <= index + 1) return;
        
        // With index -1 the list is left as it is.
        if (index >= 0) {
            pages.setSize(index + 1);
            top = index;
        }
    }

    /**
     * @return <code>true</code> if back navigation allowed
     */
    public final boolean hasBack() {
        // A blank page sits on top of the current entry, so even index 0 can step back onto it.
        return index > 0 || (index == 0 && blank);
    }

    /**
     * @return <code>true</code> if forward navigation allowed
     */
    public final boolean hasForward() {
        return index < top;
    }

    /**
     * Provides the entry that goBack would step to
     * @return tag at current index -1 (current index on a blank page)
     * or <code>null</code> if none
     */
    private Tag peekBack() {
        Tag tag = null;
        
        if (hasBack()) {
            // A blank page has no slot of its own, so back leads to the entry at index itself.
            tag = entryAt(!blank? index-1 : index);
        }
        return tag;
    }

    /**
     * @return tag at current index +1 or <code>null</code> if none
     */
    private Tag peekForward() {
        Tag tag = null;
        
        if (hasForward()) tag = entryAt(index + 1);

        return tag;
    }

    /**
     * @return tag group of previous entry or <code>null</code> if none
     */
    public final String getBackUrl() {
        Tag tag;
        
        if ((tag = this.peekBack()) == null) {
            return null;
        }
        
        return tag.group;
    }
    
    /**
     * @return tag group of next entry or <code>null</code> if none
     */
    public final String getForwardUrl() {
        Tag tag;
        
        if ((tag = this.peekForward()) == null) {
            return null;
        }
        
        return tag.group;
    }
    
    /** 
     * Navigates to a new page
     * @param viewTitle title of the page gotten to
     * @param viewTag tag representing page
     * @param view view that goes with the page
     */
    public final void navigateTo(String viewTitle, String viewTag, Component view) {

        // A null title marks a blank page. The entries and the index stay unchanged.
        if (viewTitle == null) {
            blank = true;
            return;
        }
        
        blank = false;
            
        // The same title as the current entry is a reload. The view is replaced in place and no
        // entry is added.
        if (isCurrent(viewTitle)) {
            Tag tag = current();
            // The replaced view gets onLoad, the same call evict and releaseView make before they
            // drop a view.
            if (tag != null && tag.writer != null && tag.writer != view) {
                tag.writer.onLoad();
            }           
            
            setCurrentView(view);
            
            return;
        } 
        
        Tag tag = current();
        
        // The outgoing view gets onResume before the new entry is pushed.
        if (tag != null && tag.writer != null && tag.writer != view) {
            tag.writer.onResume();
        }
        
        // Advance to next entry
        ++index;
        // A new page drops every forward entry.
        top = index;
        int skip = -1;
        // For a view with index 23, the previous entry is kept out of this eviction pass.
        if (view.index == 23) skip = index - 1;
        // Runs before the new slot exists, so no stored entry matches index and any entry may be
        // released.
        evict(false, skip); // false = only evict if necessary
        
        // Grows the list by one empty slot, or cuts it back when forward entries were present.
        pages.setSize(index + 1);
        Tag newPage = new Tag(viewTitle, viewTag);
        newPage.writer = view;
        
        pages.setElementAt(newPage, index);
    }
    
    /**
     * Remembers the last view of the current page
     * @param viewTitle
     * @param x -- the focused item's centre
     * @param y -- the focused item's centre
     * @param scrollX -- horizontal scroll
     * @param scrollY -- vertical scroll
     */
    public final void setViewport(String viewTitle, int x, int y, int scrollX, int scrollY) {
        
        // Blank pages store no viewport.
        if (viewTitle == null || blank) {
            return;
        }
        
        if (isCurrent(viewTitle)) {
            Tag tag = entryAt(this.index);
            // left and top hold the focus centre, and right and bottom hold the scroll. The
            // getters read back the same mapping.
            tag.left = x;
            tag.top = y;
            tag.right = scrollX;
            tag.bottom = scrollY;
        }
    }
    
    /**
     * Checks if the current entry has same title
     * @param viewTitle title of the current page
     * @return <code>true</code> if entry title is the same as 
     * at given index
     */
    public final boolean isCurrent(String viewTitle) {
        boolean current = false;
        String title;
        
        if (viewTitle != null && (title = getCurrentTitle()) != null) {
            // An exact, case-sensitive match.
            current = title.compareTo(viewTitle) == 0;
        }

        return current;
    }
    
    /**
     * Provides title of previous page for caption
     * @return title at current index -1 or <code>null</code> if none
     */
    public final String getBackTitle() {
        Tag tag;
        
        if ((tag = this.peekBack()) == null) {
            return null;
        }
        
        return tag.name;
    }
    
    /**
     * Provides title of next page for caption
     * @return title at current index +1 or <code>null</code> if none
     */
    public final String getForwardTitle() {
        Tag tag;
        
        if ((tag = this.peekForward()) == null) {
            return null;
        }
        
        return tag.name;
    }
    
    /**
     * Steps back one entry if possible
     */
    public final void goBack() {
        if (hasBack()) {
            // From a blank page, back only clears the blank state and keeps the index.
            if (!blank) --index;
            blank = false;
        }
    }
    
    /**
     * Steps forward one entry if possible
     */
    public final void goForward() {
        if (hasForward()) {
            ++index;
            blank = false;
        }
    }
    
    /**
     * Fetch current title
     * @return current title or null if no tags in history
     */
    public final String getCurrentTitle() {
        Tag tag;
        if ((tag = this.current()) == null) {
            return null;
        }
        
        return tag.name;
    }
    
    /** Returns the last focus X position for current page
     * 
     * @return x
     */
    public final int getFocusX() {
        Tag tag;
        if ((tag = this.current()) == null) {
            // Focus reads -1 and scroll reads 0 when there is no current entry.
            return -1;
        }
        
        return tag.left;
    }
    /** Returns the last focus Y position for current page
     * 
     * @return y
     */
    public final int getFocusY() {
        Tag tag;
        if ((tag = this.current()) == null) {
            return -1;
        }
        
        return tag.top;
    }
    /** Returns the last stored vertical scroll for current page
     * 
     * @return bottom
     */
    public final int getScrollY() {
        Tag tag;
        if ((tag = this.current()) == null) {
            return 0;
        }
        
        return tag.bottom;
    }
    /** Returns the last stored horizontal scroll for current page
     * 
     * @return right
     */
    public final int getScrollX() {
        Tag tag;
        if ((tag = this.current()) == null) {
            return 0;
        }
        
        return tag.right;
    }
    
    /**
     * @param i
     * @return tag at given index or null if outside list range 
     */
    private Tag entryAt(int i) {
        if (i < 0 || i >= pages.size()) {
            return null;
        }
        return (Tag) pages.elementAt(i);
    }
    
    /**
     * Marks every cached view in the history dirty
     * @param top not used
     */
    public static final void suspendAll(boolean top) {
        // Assumes every slot holds a Tag; navigateTo fills each slot it adds.
        int size = instance.pages.size();
        
        for (int i = 0; i < size; ++i) {
            Tag tag = (Tag)instance.pages.elementAt(i);
            
            if (tag.writer != null) {
                tag.writer.setDirty(true);
            }
        }
    }
    
    /**
     * @return view of the current entry or null if none
     */
    public final Component getCurrentView() {
        Tag tag;
        
        if ((tag = this.current()) != null) {
            return tag.writer;
        }
        
        return null;
    }
    
    /**
     * @return tag at current index or null if one doesn't exist 
     */
    private Tag current() {
        // index is -1 until the first navigateTo.
        if (index >= 0) {
            return entryAt(index);
        }
        return null;
    }
    
    /**
     * @return view of the previous entry or null if none
     */
    public final Component getBackView() {
        Tag tag;
        
        if ((tag = this.peekBack()) == null) {
            return null;
        }
        
        return tag.writer;
    }
    
    /**
     * @return view of the next entry or null if none
     */
    public final Component getForwardView() {
        Tag tag;
        
        if ((tag = this.peekForward()) == null) {
            return null;
        }
        
        return tag.writer;
    }

    /** Remember current rendered view
     * 
     * @param view
     */
    public final void setCurrentView(Component view) {
        
        Tag tag = current();
        
        if (tag != null) tag.writer = view;
        
        // Storing a new view may push memory low, so eviction is checked at once.
        evict(false, -1);
    }
    
    /**
     * Evicts cache
     * @param focusRedraw releases every cached view except the current one
     */
    public final void evictCache(boolean focusRedraw) {
        evict(focusRedraw, -1);
    }
    
    /**
     * Trim view node cache according to rules
     */
    private void evict(boolean focusRedraw, int skipnode) {
        // Pass one sums the estimated size of views up to the first view with viewMode 1, and
        // counts cached views. While no such view is found, every view must be an ActiveScreen.
        int size = pages.size();
        
        int cached   = 0;
        int virtual  = 0;
        boolean none = true;
        long total   = 0L;
        
        // Find out total content size and number of cached views
        for (int i = 0; i < size; ++i) {
            boolean current = i == index;

            Tag tag = entryAt(i);
            if (tag != null && tag.writer != null) {
                // a view with a single child switches to scroll view mode
                if (none && tag.writer.viewMode == 1) {
                    none = false;
                } else if (none) {
                    total += ((ActiveScreen) tag.writer).estimateSize();
                }
                
                // With focusRedraw, every view except the current one is dropped and only the
                // current one is counted.
                if (focusRedraw & !current) {
                    tag.writer.onLoad();
                    tag.writer = null;
                } else {
                    ++cached;
                }
            }
        }
        
        if (focusRedraw) return;
        
        // add a 20% fudge and convert to KB
        long decodedKb = (total + (total/5)) >> 10; // approximate in KB
        
        // only evict if necessary
        if (none && nWeb.getInstance().freeMemoryKb-decodedKb >= 500) {
            // Outside scroll view mode, nothing is released while free memory exceeds the estimate
            // by at least 500 KB.
            return;
        }
        
        // The estimate adds 20% and converts to KB. For example, 100000 bytes gives 120000 >> 10 =
        // 117.
        int retainedKb = (int) decodedKb;
        
        for (int i = 0; i < size; ++i) {
            boolean retained = false;
            boolean current = i == index;
            
            // scroll view mode
            if (!none && !current && cached - virtual > this.fastbackViews && i != skipnode) {
                // Releases from the oldest entry forward until no more than fastbackViews cached
                // views remain. The current entry and skipnode are kept.
                retained = this.releaseView(i);
            } else if (none && !current && i != skipnode) {
                Tag tag = entryAt(i);
                if (tag != null && tag.writer != null) {
                    int viewSize = ((ActiveScreen)tag.writer).estimateSize();
                    // Calculate size, 20% fudge, and convert to KB
                    int sizeKb = (viewSize + (viewSize/5)) >> 10;
                    
                    // Takes the released view out of the estimate. Release stops once free memory
                    // minus the estimate is at least 500 KB.
                    retainedKb -= sizeKb;
                    retained = this.releaseView(i);
                    
                    if (nWeb.getInstance().freeMemoryKb-retainedKb >= 500) {
                        break;
                    }
                }
            }
            // Empty slots return false, so they do not count toward the retained limit.
            if (retained) ++virtual;
        }
    }
    
    /**
     * Sets node's view to null
     * @param node
     * @return <code>true</code> if a view was released
     */
    private boolean releaseView(int node) {
        Tag tag = entryAt(node);
        boolean retained = false;
        
        if (tag != null) {
            if (tag.writer != null) {
                // The view gets onBeforeDraw, stopWorker and onLoad, in that order, before it is
                // dropped.
                tag.writer.onBeforeDraw();
            }
            
            if (tag.writer != null) {
                tag.writer.stopWorker();
            }
            
            if (tag.writer != null) {
                tag.writer.onLoad();
            }
            
            // Reports whether a view was held at the time it was dropped.
            retained = tag.writer != null;
            tag.writer = null;
        }
        
        return retained;
    }
}
