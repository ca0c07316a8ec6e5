/*
 * Full-screen singleton canvas that keeps a stack of Element pages and draws them bottom to top,
 * with a soft-key bar along the bottom edge; the top of the stack is the current page. Callers
 * mark areas dirty through repaintRegion, which grows one shared rectangle under paintLock. paint
 * takes that rectangle, resets it, and clips all drawing to it. Soft-key labels come from the two
 * command ids in a page's bounds array, and pressing a soft key lazily builds a PopupMenu for that
 * side. A clock label sits in the bar, and startScroll slides all pages sideways by changing
 * scrollX while a RepaintThread runs.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.util.Date;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class ScreenCanvas extends Canvas
        implements Palette
{
    /**
     * Created on the first getInstance call; the private constructor means all code shares this
     * one canvas.
     */
    private static ScreenCanvas instance = null;
    public static final ScreenCanvas getInstance() {
        if (instance == null) {
            instance = new ScreenCanvas();
        }

        return instance;
    }

    private ScreenCanvas()
    {

        // Full-screen mode is set before getWidth and getHeight are read, so the stored sizes are
        // those of the full-screen canvas, soft-key area included.
        setFullScreenMode(true);
        m_Width = getWidth();
        m_Height = getHeight();
        pageStack = new Stack();
        // Drawn by the first paint that finds no page on the stack, then dropped.
        splashImage = BrowserCanvas.loadImageResource("splash.png");
        zoomHintEnabled = false;
        zoomOutIcon = BrowserCanvas.loadImageResource("zoom-out.png");
        BrowserCanvas.loadImageResource("zoom-in.png");
        KeyMapper.markReady();
        // If the icon cannot be loaded, the exception is ignored and iconImage stays null.
        try
        {
            iconImage = Image.createImage("/icon.png");
        }
        catch (IOException ioex)
        {
        }
    }

    public final void init()
    {
        // Bar height is the body font height plus 2 pixels of padding above and below, so a
        // 14-pixel font gives an 18-pixel bar.
        softkeyBarHeight = (short)(BrowserCanvas.getBodyFont().getHeight() + 2 + 2);
        String s;
        // Only the exact string "true" for option 54 turns on compact layout, where
        // getContentHeight returns the whole screen height.
        if ((s = Options.getValue(54)).length() > 0 && s.equals("true")) {
            compactLayout = true;
        }

        // Type 0 makes paintSoftKeys draw the content as text; it is element 0 of
        // overlayComponents, which is the only element paintSoftKeys reads.
        clockReading = new LabelPainter(this, formatTime(new Date()), (byte) 0);
        overlayComponents.addElement(clockReading);
        // First run is immediate, then the UpdateTask runs every 60000 ms on the Timer's own
        // thread.
        new Timer().schedule(new UpdateTask(this), 0L, 60000L);
    }

    /**
     * Returns null when the stack is empty, so callers that dereference the result need a page on
     * the stack.
     */
    public final Element getCurrentPage() {
        if (pageStack.size() > 0)
            return (Element)pageStack.peek();
        return null;
    }

    /**
     * Walks from the top of the stack down and returns the first TitleBar whose page is owner; a
     * null owner matches the topmost TitleBar.
     */
    public final TitleBar findPageByOwner(Component owner)
    {
    	int i;
        BrowserCanvas browser = BrowserCanvas.getInstance();
        for (i = pageStack.size() - 1; i >= 0; i--)
        {
            if (!(pageStack.elementAt(i) instanceof TitleBar))
                continue;
            if (owner == null || owner == ((TitleBar)pageStack.elementAt(i)).page)
                return (TitleBar)pageStack.elementAt(i);
        }

        // no matching page on the stack: fall back to the main browser page
        return browser;
    }

    /**
     * Returns the page directly beneath the top of the stack, or null when fewer than two pages
     * are stacked.
     */
    public final Element getPreviousPage(int i)
    {
        int j;
        if ((j = pageStack.size() - 1 - 1) >= 0)
            return (Element)pageStack.elementAt(j);
        else
            return null;
    }

    /**
     * Removes any earlier entry for page so it is stacked only once; a TitleBar also gets its
     * scroll thread started before it is inserted.
     */
    public final void bringPageToFront(Element page)
    {
    	int i;
        if (page != null)
        {
            if ((i = pageStack.indexOf(page)) >= 0)
            {
                pageStack.removeElementAt(i);
            }

            if (page instanceof TitleBar)
            {
                ((TitleBar)page).startScrollThread();
            }
            // below the top; alone when the splash above it has gone already (a page from the cache is there at once)
            pageStack.insertElementAt(page, pageStack.size() > 0 ? pageStack.size() - 1 : 0);
        }
    }

    public final Element findDialogPage(int i)
    {
        Element found = null;
        // The loop stops at the first match, so the topmost page of type 283 wins; 283 is also the
        // type of the SettingsForm that handleKey opens for a root menu.
        for (int j = pageStack.size() - 1; j >= 0 && found == null; j--)
        {
        	Element candidate;
        	if ((candidate = (Element)pageStack.elementAt(j)).type == 283)
            {
                found = candidate;
            }
        }

        return found;
    }

    /**
     * Does nothing when page is already on top at the same coordinates; otherwise the page that
     * was on top gets tick() before it is covered.
     */
    public final void switchToPage(Element page, int x, int y)
    {
        Element current;
        if ((current = getCurrentPage()) == page && current != null && x == current.x && y == current.y)
        {
            return;
        }
        if (current != null)
        {
            current.tick();
        }
        page.setPosition(x, y);
        int k;
        if (page != null)
        {
            // An existing entry is removed first so the push leaves page on the stack once, at the
            // top.
            if ((k = pageStack.indexOf(page)) >= 0)
                pageStack.removeElementAt(k);
            pageStack.push(page);
            // Soft-key ids change only when the page has a bounds array; otherwise the previous
            // labels stay.
            if (page.bounds != null)
                setSoftKeyCommands(page.bounds);
            repaintAll();
        }
        // update() runs after the page is on top, so getCurrentPage inside it already returns this
        // page.
        page.update();
    }

    public final void removePage(Element page, boolean resume)
    {
        if (pageStack.size() > 0)
        {
        	Element top;
            int i = pageStack.indexOf(page);
            // Whether page was on top is read before anything is removed, since the pop below
            // changes the top.
            boolean wasTop = page.equals(pageStack.peek());
            if (i >= 0)
            {
                // Only the page that was visible on top gets tick(); a page buried lower is
                // removed silently.
                if (wasTop)
                {
                    page.tick();
                }
                page.parent = null;
                if (page instanceof TitleBar)
                {
                    ((TitleBar)page).page = null;
                }
                // A top page is popped; a lower one is cut out by index, leaving the order of the
                // others unchanged.
                if (wasTop)
                {
                    pageStack.pop();
                }
                else
                {
                    pageStack.removeElementAt(i);
                }
                if ((top = getCurrentPage()) != null)
                {
                    // currentPageId follows the type of the page now on top.
                    getInstance().currentPageId = top.type;
                }
                // Popup menus built for another page are dropped, so the next soft-key press
                // rebuilds them for the new top page.
                if (softKeyHandlers[0] != null && softKeyHandlers[0].parentPage != top)
                {
                    softKeyHandlers[0] = null;
                }
                if (softKeyHandlers[1] != null && softKeyHandlers[1].parentPage != top)
                {
                    softKeyHandlers[1] = null;
                }
                if (top != null)
                {
                    if (top.bounds != null)
                    {
                        setSoftKeyCommands(top.bounds);
                    }
                    // The uncovered page is resumed only when the removed page was on top and the
                    // caller asked for it.
                    if (wasTop && resume)
                    {
                        resumeCurrentPage();
                    }
                }
            }
        }
        // The full screen is repainted even when page was not on the stack.
        repaintRegion(0, 0, m_Width, m_Height);
    }

    public final void resumeCurrentPage()
    {
        Element page;
        // The page is updated only while this canvas is the displayable the display shows.
        if ((page = getCurrentPage()) != null && ((Object) nWeb.display.getCurrent()).equals(this))
        {
            page.update();
        }
    }

    public final void setDisplay(Displayable displayable)
    {
        try
        {
            // Passing any ScreenCanvas shows this singleton again; any other displayable replaces
            // the canvas and the current page gets tick() through pauseCurrentPage(false).
            if (displayable instanceof ScreenCanvas)
            {
                restoreDisplay();
                return;
            }
            Display.getDisplay(nWeb.instance).setCurrent(displayable);
            pauseCurrentPage(false);
        }
        catch (Throwable t)
        {
        }
    }

    public final void restoreDisplay()
    {
        try
        {
            nWeb.display.setCurrent(this);
        }
        catch (Throwable t)
        {
        }
    }

    public final void updatePageDisplay(Element page)
    {
        if (page == getCurrentPage())
        {
            setSoftKeyCommands(page.bounds);
            // The zoom hint beside the right soft key follows the page's dirty flag only for the
            // current page; any other page turns it off.
            zoomHintEnabled = page.dirty;
            repaintAll();
            return;
        } else
        {
            zoomHintEnabled = false;
            repaintAll();
            return;
        }
    }

    /**
     * Height left for page content; with a 320-pixel screen and an 18-pixel bar this is 302, or
     * 320 in compact layout.
     */
    public final int getContentHeight() {
        if (compactLayout)
            return m_Height;

        return (m_Height - softkeyBarHeight);
    }

    public final int getPageHeight(Element page)
    {
        // By operator precedence any page of type 282 gets the full height, whatever its class, as
        // does a SettingsForm of type 280.
        if (page instanceof SettingsForm && page.type == 280 || page.type == 282)
            return m_Height;
        // Other SettingsForms always stop above the soft-key bar, even in compact layout.
        if (page instanceof SettingsForm)
            return m_Height - softkeyBarHeight;
        else
            return getContentHeight();
    }

    public static int getScreenWidth()
    {

        return m_Width;
    }

    public final void paint(Graphics g)
    {
        Element page;
        try
        {
            // Anchor 3 centres the splash both ways on a light grey fill; clearing splashImage
            // makes later paints with an empty stack draw nothing.
            if (pageStack.isEmpty() && splashImage != null)
            {
                g.setColor(0xefefef);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(splashImage, m_Width / 2, m_Height / 2, 3);
                splashImage = null;
                return;
            }
            if (pageStack.isEmpty() && splashImage == null)
            {
                return;
            }
            synchronized (paintLock)
            {
                // The system clip is merged into the pending dirty rectangle, and painting stops
                // when the result has no area.
                dirtyRegion.expandTo(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                if (dirtyRegion.width == 0 || dirtyRegion.height == 0)
                {
                    return;
                }
                dirtyRegion.width = Math.min(dirtyRegion.width, 0x1fffffff);
                g.setClip(dirtyRegion.left, dirtyRegion.top, dirtyRegion.width, dirtyRegion.height);
                // The clip is kept in static fields so paintSoftKeys can test whether the bar
                // overlaps it.
                clipLeft = dirtyRegion.left;
                clipTop = dirtyRegion.top;
                clipHeight = dirtyRegion.height;
                clipWidth = dirtyRegion.width;
                // Resetting the rectangle under the lock lets the next repaintRegion start a new
                // one instead of growing this one.
                dirtyRegion.left = 0;
                dirtyRegion.top = 0;
                dirtyRegion.width = 0;
                dirtyRegion.height = 0;
            }
            // Page drawing stops at the current page's height; with clipTop 300, clipHeight 20 and
            // page height 302, pages get a 2-pixel-high clip.
            int i = clipHeight;
            if (clipTop + clipHeight >= getPageHeight(getCurrentPage()))
                i = getPageHeight(getCurrentPage()) - clipTop;
            g.setClip(clipLeft, clipTop, clipWidth, i);
            g.setClip(clipLeft, clipTop, clipWidth, i);
            // White background under the pages, narrowed and shifted by the scroll offset while a
            // slide is running.
            fillClipRegion(g, -1, getScrollOffset(), scrollDirection);
            if (getScrollOffset() != 0)
            {
                // During a slide the clip width shrinks to the right edge of the browser page's
                // TitleBar plus 3.
                clipWidth = findPageByOwner(((TitleBar)BrowserCanvas.getInstance()).page).getRightEdge() + 2 + 1;
                g.setClip(clipLeft, clipTop, clipWidth, i);
            }
            // Translating by scrollX shifts every page together; the translation is undone after
            // the loop.
            g.translate(scrollX, 0);
            for (int j = 0; j < pageStack.size(); j++)
            {
                // Popup menus refresh their layout just before they are drawn.
                if ((page = (Element)pageStack.elementAt(j)) instanceof PopupMenu)
                {
                    ((PopupMenu)page).updateLayout();
                }
                page.paint(g);
                // The clip is restored after each page because a page may change it while
                // painting.
                g.setClip(clipLeft, clipTop, clipWidth, i);
            }

            g.translate(-scrollX, 0);
            // The full clip height is restored so the soft-key bar below the page height can be
            // drawn.
            g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
            // By precedence this branch runs when compact layout has a selected page or when the
            // page is not visible; only then with overlayActive and a visible page is the bar
            // drawn, clipped to its own strip.
            if (compactLayout && getCurrentPage().selected || !getCurrentPage().visible)
            {
                if (overlayActive && getCurrentPage().visible)
                {
                    g.setClip(0, m_Height - softkeyBarHeight, m_Width, softkeyBarHeight);
                    paintSoftKeys(g);
                }
                return;
            }
            paintSoftKeys(g);
        }
        catch (Throwable t)
        {
            // Only an exception during a slide has an effect: the animation is stopped, scrollX
            // returns to 0 and a full repaint is forced at once.
            if (scrollAnimator != null)
            {
                scrollAnimator.requestStop();
                scrollAnimator = null;
                scrollX = 0;
                repaintAll();
                serviceRepaints();
            }
        }
    }

    public final void startScroll(int direction)
    {
        // A running animation is stopped before the new one starts, so only one RepaintThread
        // drives scrollX.
        if (scrollAnimator != null)
        {
            scrollAnimator.requestStop();
            scrollAnimator = null;
        }
        scrollDirection = direction;
        // scrollSteps is the usable width divided by 5; a 240-pixel screen with rightInset 40
        // gives 40.
        scrollSteps = Math.abs((m_Width - TitleBar.rightInset) / scrollSpeedDivisor);
        // With those numbers direction -1 starts scrollX at -240+40+2+40 = -158 and direction 1 at
        // 158; any other direction leaves scrollX unchanged.
        if (direction == -1)
        {
            scrollX = -m_Width + TitleBar.rightInset + 2 + scrollSteps;
        }
        else if (direction == 1)
        {
            scrollX = m_Width - TitleBar.rightInset - 2 - scrollSteps;
        }
        scrollAnimator = new RepaintThread(this);
        scrollAnimator.start();
    }

    private int getScrollOffset()
    {
        // Directions -1, 0 and 1 use scrollX as it is; any other value negates it.
        if (scrollDirection == -1 || scrollDirection == 1 || scrollDirection == 0)
        {
            return scrollX;
        }
        else
        {
            return 0 - scrollX;
        }
    }

    /**
     * While set, the clock label is not drawn, and a compact-layout selected page still gets its
     * soft-key bar.
     */
    public static final boolean isOverlayVisible()
    {
        return overlayActive;
    }

    public static final void setOverlayVisible(boolean flag)
    {
        overlayActive = flag;
    }

    private void paintSoftKeys(Graphics g)
    {
        int j = m_Height - softkeyBarHeight;
        int k = m_Width;
        int l = softkeyBarHeight;
        // Nothing is drawn when the bar lies outside the clip of the paint in progress.
        if (!Rect.overlaps(0, j, k, l, clipLeft, clipTop, clipWidth, clipHeight))
        {
            return;
        }
        g.setColor(0xffffff);
        g.fillRect(0, m_Height - softkeyBarHeight, m_Width, softkeyBarHeight);
        int extraCount = 0;
        int spare;
        int extraLimit;
        // spare is the bar height left after one row per gradient colour; extraLimit is half of
        // it, rounded up when odd, so an 18-pixel bar with 10 colours gives spare 8 and extraLimit
        // 4.
        extraLimit = (spare = softkeyBarHeight - GRADIENT_COLORS.length) / 2;
        if (spare > 1 && (spare & 1) == 1)
            extraLimit++;
        else if (spare == 0)
            extraLimit = 0;
        int row = softkeyBarHeight;
        int lineIndex = 0;
        int rightLabelWidth = 0;
        g.setColor(0x7cc471);
        g.drawLine(0, m_Height - row, m_Width - 1, m_Height - row);
        // One line per row from the top of the bar down; the colour index advances each row, but
        // colour 2 repeats for up to extraLimit extra rows, and the last colour fills whatever
        // rows remain.
        while (row > 0)
        {
            g.setColor(GRADIENT_COLORS[lineIndex]);
            g.drawLine(0, m_Height - row, m_Width - 1, m_Height - row);

            if (lineIndex < GRADIENT_COLORS.length - 1)
            {
                if (spare > 0 && lineIndex == 2 && extraCount++ < extraLimit)
                {
                    row--;
                    continue;
                }
                lineIndex++;
            }
            row--;
        }
        g.setFont(BrowserCanvas.getBodyFont());
        int fontHeight = BrowserCanvas.getBodyFont().getHeight();
        int textY;
        // Centres the font vertically in the bar: a 320-pixel screen, 18-pixel bar and 14-pixel
        // font give 320 - 9 - 7 = 304.
        textY = getHeight() - softkeyBarHeight / 2 - fontHeight / 2;
        if (BrowserCanvas.deviceMaker == 2 && BrowserCanvas.deviceModel == 4)
        {
            textY += 2;
        }
        String leftLabel;
        leftLabel = null;
        if (leftCommandId != -1)
        {
            leftLabel = CommandText.getLabel(leftCommandId);
        }
        String rightLabel;
        rightLabel = null;
        if (rightCommandId != -1)
        {
            rightLabel = CommandText.getLabel(rightCommandId);
        }
        // menuWidth becomes the wider of the two labels, widened to fit the zoom icon and a
        // 4-pixel gap when the hint shows on right command 7, then padded by 3 on each side.
        menuWidth = 0;
        if (leftLabel != null)
        {
            menuWidth = BrowserCanvas.getBodyFont().stringWidth(leftLabel);
        }
        if (rightLabel != null)
        {
            rightLabelWidth = BrowserCanvas.getBodyFont().stringWidth(rightLabel);
            menuWidth = Math.max(menuWidth, rightLabelWidth);
            if (zoomHintEnabled && rightCommandId == 7)
            {
                menuWidth = Math.max(menuWidth, rightLabelWidth + zoomOutIcon.getWidth() + 4);
            }
        }
        if (menuWidth > 0)
        {
            menuWidth = menuWidth + 3 + 3;
        }
        g.setColor(0xffffff);
        if (leftLabel != null)
        {
            // Anchor 20 is top-left, so the left label starts 3 pixels from the left edge.
            g.drawString(leftLabel, 3, textY, 20);
        }
        middleGapWidth = 0;
        if (menuWidth > 0)
        {
            if (rightLabel != null)
            {
                if (rightLabelWidth < menuWidth)
                {
                    // Anchor 24 is top-right, putting the right label 3 pixels from the right
                    // edge.
                    g.drawString(rightLabel, getWidth() - 3, textY, 24);
                }
                else
                {
                    g.drawString(rightLabel, getWidth() - menuWidth, textY, 20);
                }
            }
            // Two-pixel separators in the accent colours sit at menuWidth+2 and at
            // width-menuWidth-4; middleGapWidth is the distance between them, 196-42 = 154 for a
            // 240-pixel screen and menuWidth 40.
            int barHeight = softkeyBarHeight;
            int lineX = menuWidth + 2;
            int lineY = m_Height - softkeyBarHeight + 1;
            g.setColor(ACCENT_COLORS[0]);
            g.fillRect(lineX, lineY, 1, barHeight);
            g.setColor(ACCENT_COLORS[1]);
            g.fillRect(lineX + 1, lineY, 1, barHeight);
            middleGapWidth = lineX;
            lineX = m_Width - menuWidth - 4;
            lineY = m_Height - softkeyBarHeight + 1;
            g.setColor(ACCENT_COLORS[0]);
            g.fillRect(lineX, lineY, 1, barHeight);
            g.setColor(ACCENT_COLORS[1]);
            g.fillRect(lineX + 1, lineY, 1, barHeight);
            middleGapWidth = lineX - middleGapWidth;
        }
        if (zoomHintEnabled && rightCommandId == 7)
        {
            // The zoom icon sits 4 pixels left of the right label, centred vertically in the bar.
            g.drawImage(zoomOutIcon, getWidth() - rightLabelWidth - 4 - zoomOutIcon.getWidth(), getHeight() - (softkeyBarHeight + zoomOutIcon.getHeight()) / 2, 20);
        }
        if (!overlayActive && overlayComponents != null)
        {
            LabelPainter label;
            // The clock label is drawn only when no overlay is active; text uses the soft-key
            // baseline, while an image content is centred vertically in the bar.
            if ((label = (LabelPainter)overlayComponents.elementAt(0)).type == 0)
            {
                label.paint(g, textY);
                return;
            }
            if (label.type == 1)
            {
                label.paint(g, getHeight() - (softkeyBarHeight + ((Image)label.content).getHeight()) / 2);
            }
            return;
        }

    }

    /**
     * Index 0 holds the left command id and index 1 the right; when both are -1 the previous
     * labels stay.
     */
    private void setSoftKeyCommands(int commands[])
    {
        if (commands[0] == -1 && commands[1] == -1)
        {
            return;
        }
        // Menus belonging to a page other than the current one are dropped so a press rebuilds
        // them.
        if (softKeyHandlers[0] != null && softKeyHandlers[0].parentPage != getCurrentPage())
        {
            softKeyHandlers[0] = null;
        }
        if (softKeyHandlers[1] != null && softKeyHandlers[1].parentPage != getCurrentPage())
        {
            softKeyHandlers[1] = null;
        }
        leftCommandId = commands[0];
        rightCommandId = commands[1];
    }

    public final void repaintSoftKeys(Element page)
    {
        // Only the current page's soft keys are on screen, so requests from other pages are
        // ignored.
        if (getCurrentPage() != page)
        {
            return;
        }
        else
        {
            repaintRegion(0, m_Height - softkeyBarHeight, m_Width, softkeyBarHeight);
            return;
        }
    }

    public final void keyPressed(int i)
    {
        try
        {
            // The raw key code is mapped first and both are passed on; any exception is swallowed
            // so input never ends the MIDlet.
            handleKey(keyMapper.mapKeyCode(i), i);
        }
        catch (Throwable t)
        {
        }
    }

    public final void handleKey(int key, int keyCode)
    {
        try
        {
            Element page;
            // Key 1099 drives the left soft key and 1100 the right; any other key goes straight to
            // the current page's onPointer.
            if (key == 1099 || key == 1100)
            {
                // A current page with a positive type is cast to TitleBar and gets onStart before
                // the soft key is handled.
                if ((page = getCurrentPage()).type > 0)
                {
                    ((TitleBar)page).onStart();
                }
                Element current = getCurrentPage();
                if (key == 1099)
                {
                    BrowserCanvas.userInteracted = true;
                    if (leftCommandId != -1)
                    {

                        // Pages of type 232 and 356 get onKey(4) before the left soft-key command
                        // is handled.
                        if (current.type == 232)
                        {
                            current.onKey(4);
                        }
                        if (current.type == 356)
                        {
                            current.onKey(4);
                        }
                        // The menu is rebuilt when missing, when its group no longer matches the
                        // command, or when it belongs to another page; it stays null if the page
                        // has no command on that side.
                        if (softKeyHandlers[0] == null || softKeyHandlers[0].groupId != leftCommandId || softKeyHandlers[0].parentPage != current)
                        {
                            initSoftKeyHandler(0);
                        }
                        if (softKeyHandlers[0] != null)
                        {
                            // A menu command sets the menu's focus from the page's selected flag;
                            // the root-menu state is read before repaintAt, and a root menu opens
                            // a SettingsForm of type 283.
                            if (CommandText.opensMenu(softKeyHandlers[0].groupId))
                            {
                                if (getCurrentPage().selected)
                                {
                                    softKeyHandlers[0].setFocused(true);
                                }
                                if (!getCurrentPage().selected)
                                {
                                	softKeyHandlers[0].setFocused(false);
                                }
                                boolean rootMenu = softKeyHandlers[0].isRootMenu();
                                softKeyHandlers[0].repaintAt();
                                if (rootMenu)
                                {
                                    (new SettingsForm(283)).show();
                                }
                            } else
                            {
                                // Any other command is turned into a key code and sent to the
                                // current page.
                                current.onKey(CommandText.toKeyCode(softKeyHandlers[0].groupId));
                            }
                        }
                    }
                }
                else
                {
                    if (key == 1100)
                    {
                        BrowserCanvas.userInteracted = true;
                        if (rightCommandId != -1)
                        {
                            if (softKeyHandlers[1] == null || softKeyHandlers[1].groupId != rightCommandId || softKeyHandlers[1].parentPage != current)
                            {
                                initSoftKeyHandler(1);
                            }
                            if (softKeyHandlers[1] != null)
                            {
                                if (CommandText.opensMenu(softKeyHandlers[1].groupId))
                                {
                                    if (getCurrentPage().selected)
                                    {
                                        softKeyHandlers[1].setFocused(true);
                                    }
                                    if (!getCurrentPage().selected)
                                    {
                                        softKeyHandlers[1].setFocused(false);
                                    }
                                    softKeyHandlers[1].repaintAt();
                                } else
                                {
                                    current.onKey(CommandText.toKeyCode(softKeyHandlers[1].groupId));
                                }
                            }
                        }
                    }
                }
                // Pages of type 260 and 261 also receive the soft-key press through onPointer.
                if ((page = getCurrentPage()).type == 260 || page.type == 261)
                {
                    page.onPointer(key, keyCode);
                }

                return;
            }
            if ((page = getCurrentPage()) != null)
            {
                page.onPointer(key, keyCode);
            }
        }
        catch (Throwable t)
        {
        }
    }

    public final void keyReleased(int i)
    {
        try
        {
        	Element page;
            if ((page = getCurrentPage()) != null)
            {
                // The raw, unmapped key code is passed to onLoad.
                page.onLoad(i);
            }
        }
        catch (Throwable t)
        {
        }
    }

    public final void keyRepeated(int i)
    {
        try
        {
        	Element page;
            if ((page = getCurrentPage()) != null)
            {
                // Repeats are mapped like presses but go to onPointerDown.
                page.onPointerDown(keyMapper.mapKeyCode(i), i);
            }
        }
        catch (Throwable t)
        {
        }
    }

    public final synchronized void repaintAll()
    {
        repaintRegion(0, 0, m_Width, m_Height);
    }

    public final void repaintSoftKeyBar()
    {
        // serviceRepaints makes the bar repaint before this call returns.
        repaintRegion(0, m_Height - softkeyBarHeight, m_Width, softkeyBarHeight);
        serviceRepaints();
    }

    public final void repaintRegion(int x, int y, int width, int height)
    {
        // Regions starting right of or below the screen are ignored; regions starting at negative
        // coordinates are still accepted.
        if (x > getInstance().getWidth() || y > getInstance().getHeight())
            return;
        synchronized (paintLock)
        {
            // A zero-area dirty rectangle means nothing is pending, so the new region replaces it;
            // otherwise expandTo grows it.
            if (dirtyRegion.width == 0 || dirtyRegion.height == 0)
            {
                dirtyRegion.left = x;
                dirtyRegion.top = y;
                dirtyRegion.width = width;
                dirtyRegion.height = height;
            } else
            {
                dirtyRegion.expandTo(x, y, width, height);
            }
        }
        // The repaint request covers the whole accumulated rectangle, not just the new region.
        repaint(dirtyRegion.left, dirtyRegion.top, dirtyRegion.width, dirtyRegion.height);
    }

    private void initSoftKeyHandler(int i)
    {
        // The menu is anchored at the bottom-left for index 0 and at the right edge for index 1,
        // SETTINGS_MIDPOINT_OFFSET above the bottom.
        int j = m_Height - SettingsForm.SETTINGS_MIDPOINT_OFFSET;
        int k = 0;
        if (i == 1)
        {
            k = m_Width;
        }
        Element page;
        // A side whose command is -1 gets no new menu, so the existing entry is left as it was.
        if ((page = getCurrentPage()).bounds[i] != -1)
        {
            softKeyHandlers[i] = new PopupMenu();
            softKeyHandlers[i].x = k;
            softKeyHandlers[i].y = j;
            softKeyHandlers[i].setGroup(page.bounds[i]);
            softKeyHandlers[i].parentPage = page;
            softKeyHandlers[i].owner = page;
        }
    }

    /**
     * Each group of four is x, y, width, height, in the same order Rect.overlaps takes them.
     */
    public static final boolean isRegionVisible(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        return Rect.overlaps(i, j, k, l, i1, j1, k1, l1);
    }

    public final void paintBackground(Graphics g, int color)
    {
        // Fills the current clip with the given colour, with no scroll offset.
        fillClipRegion(g, color, 0, 0);
    }

    private static void fillClipRegion(Graphics g, int color, int offset, int direction)
    {
        int x = g.getClipX();
        int y = g.getClipY();
        int h = g.getClipHeight();
        int w = g.getClipWidth();
        // A colour of -1 means white; with direction 1 and a positive offset the fill starts at x
        // = offset, and any nonzero offset narrows it by rightInset + 2 + |offset|.
        if (direction == 1 && offset > 0)
        {
            x = offset;
        }
        if (offset != 0)
        {
            w = w - TitleBar.rightInset - 2 - Math.abs(offset);
        }
        int translateY;
        // A clip starting above the top of the translated screen is trimmed to start there, and
        // nothing is filled when it lies wholly above; with translateY 0, y -10 and h 30 the fill
        // becomes y 0, h 20.
        if ((translateY = g.getTranslateY()) >= 0 && y < -translateY)
        {
            if (h < -y - translateY)
            {
                return;
            }
            h = y + translateY + h;
            y = -translateY;
            g.setClip(x, -y, w, h);
        }
        // The caller's colour is restored after the fill.
        int previousColor = g.getColor();
        if (color != -1)
        {
            g.setColor(color);
        }
        else
        {
            g.setColor(0xffffff);
        }
        g.fillRect(x, y, w, h);
        g.setColor(previousColor);
    }

    private void pauseCurrentPage(boolean flag)
    {
    	Element page;
        // Only false gives the current page tick(); true does nothing.
        if (!flag && (page = getCurrentPage()) != null)
        {
            page.tick();
        }
    }

    public final void hideNotify()
    {
        pauseCurrentPage(true);
    }

    public final void showNotify()
    {
    	Element page;
        // Resumes the current page each time the canvas becomes visible again.
        if ((page = getCurrentPage()) != null)
        {
            page.update();
        }
    }

    public final void showItem(Item item)
    {
    	// Shows the screen holding item, then gives the page that was on top tick().
    	Display.getDisplay(nWeb.instance).setCurrentItem(item);
        pauseCurrentPage(false);
    }

    public final void showAlert(Alert alert, Displayable displayable)
    {
    	Display.getDisplay(nWeb.instance).setCurrent(alert, displayable);
        pauseCurrentPage(false);
    }

    public final StringBuffer getCurrentTime()
    {
        return formatTime((Date)null);
    }

    /**
     * Hour and minute are the two digits on each side of the first colon in Date.toString(), which
     * uses the default time zone.
     */
    private static StringBuffer formatTime(Date date)
    {
        if (date == null)
        {
            date = new Date();
        }
        boolean pm = false;
        int hourPos = date.toString().indexOf(':') - 2;
        int minutePos = date.toString().indexOf(':') + 1;
        byte hour = Byte.parseByte(date.toString().substring(hourPos, hourPos + 2));
        byte minute = Byte.parseByte(date.toString().substring(minutePos, minutePos + 2));
        // With TIME option "0", 14:05 becomes "2:05pm", 12 becomes 12pm and 0 becomes 12am; any
        // other value gives "14:05"; hours are never zero-padded.
        if (Options.getValue(Options.TIME).equals("0"))
        {
            if (hour > 12)
            {
                hour -= 12;
                pm = true;
            }
            else if (hour == 12)
            {
                pm = true;
            }
            else if (hour == 0)
            {
                hour = 12;
            }
        }
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(hour);
        stringbuffer.append(':');
        // Minutes under 10 get a leading zero, so 9:05 is not shown as 9:5.
        if (minute < 10)
        {
            stringbuffer.append('0');
        }
        stringbuffer.append(minute);
        if (Options.getValue(Options.TIME).equals("0"))
        {
            if (pm)
            {
                stringbuffer.append("pm");
            }
            else
            {
                stringbuffer.append("am");
            }
        }
        return stringbuffer;
    }

    public final void updateClock()
    {
        setClockText(formatTime((Date)null));
    }

    public final void setClockText(StringBuffer stringbuffer)
    {
        // Only the label content changes; no repaint is requested here.
        clockReading.content = stringbuffer;
    }

    /**
     * Static accessors over one canvas's scroll fields; resetScrollX sets scrollX to 0 whatever i
     * is.
     */
    public static final int getScrollX(ScreenCanvas canvasRef) {
        return canvasRef.scrollX;
    }

    public static final int resetScrollX(ScreenCanvas canvasRef, int i) {
        return canvasRef.scrollX = 0;
    }

    public static final int addScrollX(ScreenCanvas canvasRef, int i) {
        return canvasRef.scrollX += i;
    }

    public static final int getScrollDirection(ScreenCanvas canvasRef) {
        return canvasRef.scrollDirection;
    }

    public static final int subtractScrollX(ScreenCanvas canvasRef, int i) {
        return canvasRef.scrollX -= i;
    }

    public static final int getScrollSteps(ScreenCanvas canvasRef) {
        return canvasRef.scrollSteps;
    }

    public boolean compactLayout = false;
    /**
     * Guards dirtyRegion between repaintRegion and paint, which may run on different threads.
     */
    private Object paintLock = new Object();
    /**
     * Clip of the paint in progress, set in paint and read by paintSoftKeys.
     */
    public static int clipLeft;
    public static int clipTop;
    public static int clipHeight;
    public static int clipWidth;
    /**
     * Pending repaint area; zero width or height means nothing is pending.
     */
    private Rect dirtyRegion = new Rect(0, 0, 0, 0);
    public int softkeyBarHeight;
    public int middleGapWidth = 0;
    public static int m_Width;
    public static int m_Height;
    /**
     * Horizontal translation applied to all pages during paint; 0 when no slide is running.
     */
    public int scrollX = 0;
    private int scrollSteps = 0;
    /**
     * -1, 0 or 1 as set by startScroll; getScrollOffset negates scrollX for any other value.
     */
    private int scrollDirection = 0;
    private static int scrollSpeedDivisor = 5;
    /**
     * Lazily built menus for the left (0) and right (1) soft keys.
     */
    private PopupMenu softKeyHandlers[] = new PopupMenu[2];
    public KeyMapper keyMapper = new KeyMapper();
    private Image zoomOutIcon;
    private boolean zoomHintEnabled;
    private Stack pageStack;
    private static boolean overlayActive = false;
    public Image iconImage;
    /**
     * Width of each soft-key label area including padding, set on every bar paint.
     */
    public static int menuWidth;
    private Image splashImage;
    public static int BACKGROUND_COLOR = 0xe1e2e2;
    /**
     * -1 means no command on that side, so no label is drawn and presses are ignored.
     */
    private int rightCommandId = -1;
    public int leftCommandId = -1;
    public int currentPageId = 0;
    public String titlebarText = null;
    private int bufferedCount = 0;
    private RepaintThread scrollAnimator = null;
    private int lastTickCount = 0;
    public boolean busyFlag = false;
    private LabelPainter clockReading;
    private int pendingEvent = 0;
    /**
     * Element 0 is the clock label added by init and painted in the soft-key bar.
     */
    private Vector overlayComponents = new Vector(1);
    public Object displayLock = new Object();
    private int idleCounter = 0;
}
