/*
 * Lays out a container's children in steps, keeping progress in its ContainerState. layoutChildren
 * chooses flow layout (layoutItems, flag 1<<9) or a vertical stack of Container children (flag
 * 1<<10). Each pass places only the children after state.lastIndex, so earlier children keep their
 * positions. resetLayoutState and truncateToIndex lower lastIndex and set flag 1<<7, which makes
 * the next flow pass rebuild its line state from the children already placed. In flow layout,
 * measureRowHeight aligns a finished line vertically and alignLine shifts it sideways. Every
 * result is written into one static Point.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ContainerLayout implements Palette {

    /**
     * Extra top offset for text items with flag 8192, taken once from the default font's height.
     */
    private static final int halfFontHeight = Font.getDefaultFont().getHeight() / 2;

    /**
     * Shared by every layout call on every container and returned directly, so callers must read
     * it before the next layout.
     */
    private static Point sharedSize = new Point();


    /**
     * Forgets all placement: lastIndex -1 makes the next pass start at child 0, and flag 1<<7
     * makes layoutItems also reset the navigation history and rebuild its line state.
     */
    public static final void resetLayoutState(Container container) {
        ContainerState state = container.getState();

        state.lastIndex = -1;
        state.rowHeight = 0;
        state.lineStart = 0;
        state.lineEnd = -1;
        state.contentWidth = 0;
        state.contentHeight = 0;
        resetLineRange(container);
        container.setFlag(1 << 7, true);
        state.cursorY = 0;
        state.contentBottom = 0;
    }

    /**
     * Schedules re-layout from child onwards, reading its type field as its child index. E.g.
     * lastIndex 9 and type 4 give lastIndex 3, so children 4 to 9 are placed again. A negative
     * type, or a child not yet placed, leaves lastIndex alone. The line start, line end and row
     * height are cleared either way.
     */
    public static final void truncateToIndex(Container container, BaseComponent child) {
        try {
            ContainerState state = container.getState();
            state.lineStart = 0;
            state.lineEnd = -1;
            state.rowHeight = 0;
            int index = child.type;
            if (index >= 0 && state.lastIndex > index - 1) {
                container.setFlag(1 << 7, true);
                state.lastIndex = index - 1;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns sharedSize holding content width and height. It returns null when there are no
     * children, when neither layout flag is set or when any exception occurs. The container's
     * monitor is held for the whole pass.
     */
    public static final Point layoutChildren(Container container, int originX, int originY, int availWidth, int availHeight) {
        Point result = null;

        try {
            synchronized (container) {
                if (container.getChildCount() > 0) {
                    if (container.hasFlag(1 << 9)) {
                        result = layoutItems(container, originX, originY, availWidth, availHeight);
                    } else if (container.hasFlag(1 << 10)) {
                        int lastChildIndex = container.getChildCount() - 1;
                        int maxRight = 0;
                        Container childCopy = null;
                        ContainerState state = container.getState();
                        BaseComponent previous = null;
                        if (state.lastIndex < 0) {
                            state.rowHeight = 0;
                        }
                        // Children already placed still count towards the widest right edge. Every
                        // child is cast to Container here, so any other child type ends the pass
                        // in the catch with a null result.
                        for (int i = 0; i < state.lastIndex + 1; ++i) {
                            childCopy = (Container) container.getChild(i);
                            maxRight = Math.max(maxRight, childCopy.x + childCopy.width);
                        }
                        for (int i = state.lastIndex + 1; i <= lastChildIndex; ++i) {
                            Container child = childCopy = (Container) container.getChild(i);
                            int originalX = child.x;
                            int originalY = child.y;
                            int originalWidth = child.width;
                            int originalHeight = child.height;
                            child.onResize(availWidth, availHeight);
                            int childY = 0;
                            // The first child keeps the carried row height; each later child uses
                            // its own preferred height.
                            if (i != 0) {
                                previous = (Container) container.getChild(i - 1);
                                state.rowHeight = child.getPreferredHeight();
                            }
                            if (child.getBoxHeight() == 0) {
                                child.setSize(0, state.rowHeight);
                            }
                            // Children stack downward: the first at y 0, and each later one at the
                            // previous child's bottom, e.g. y 40 and height 25 give 65.
                            if (i > 0) {
                                childY = previous.y + previous.height;
                            }
                            child.setPosition(originX, childY);
                            state.rowHeight = Math.max(state.rowHeight, child.getPreferredHeight());
                            maxRight = Math.max(maxRight, child.x + child.width);
                            // Bounds are updated only when the rectangle changed, and never while
                            // the screen's cursor has flag 1<<21.
                            if (!container.getScreen().getCursor().hasFlag(1 << 21) && (child.x != originalX || child.y != originalY || child.width != originalWidth || child.height != originalHeight)) {
                                child.updateBounds();
                            }
                        }
                        state.lastIndex = lastChildIndex;
                        if (childCopy == null) {
                            childCopy = (Container) container.getChild(lastChildIndex);
                            maxRight = availWidth;
                        }
                        int bottomEdge = childCopy.y + childCopy.height;
                        sharedSize.x = maxRight;
                        sharedSize.y = bottomEdge;
                        result = sharedSize;
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Grows the open line's index range: the first mark after a reset sets both ends, and later
     * marks move only rangeLast.
     */
    private static void markLineRange(Container container, int index) {
        ContainerState state = container.getState();
        if (state.rangeFirst == -1) {
            state.rangeFirst = index;
        }
        state.rangeLast = index;
    }

    private static void resetLineRange(Container container) {
        ContainerState state = container.getState();
        state.rangeFirst = -1;
        state.rangeLast = -1;
    }

    /**
     * Flow layout. Each unplaced child goes to the right of the previous one, and a new line
     * starts when it doesn't fit or the previous child is selected. State carries the line across
     * calls: cursorY is the line top, contentBottom the lowest bottom, rowHeight the line height.
     * rangeFirst..rangeLast are the children for vertical alignment and lineStart..lineEnd those
     * for sideways alignment.
     */
    private static Point layoutItems(Container container, int originX, int originY, int availWidth, int availHeight) {
        ContainerState state = container.getState();
        int lastChildIndex = container.getChildCount() - 1;
        // Nothing new to place, so the size saved by the last full pass is returned.
        if (state.lastIndex + 1 > lastChildIndex) {
            sharedSize.x = state.contentWidth;
            sharedSize.y = state.contentHeight;
            return sharedSize;
        }
        BaseComponent child = null;
        BaseComponent prev = null;
        state.contentHeight = 0;
        int laneWidth = availWidth;
        if (state.lastIndex < 0) {
            state.rowHeight = 0;
        }
        if (state.history == null && container.spans != null) {
            state.history = new NavigationHistory(container.spans);
        }
        int wrapped = 0;
        // After a reset, the line state is rebuilt from the placed children, so new children
        // continue on the right line.
        if (container.hasFlag(1 << 7)) {
            container.setFlag(1 << 7, false);
            if (state.history != null && container.spans != null) {
                state.history.reset(container.spans);
            }
            state.cursorY = originY;
            state.contentBottom = originY;
            resetLineRange(container);
            // rebuild the line state from the children already laid out
            for (int lineStartIndex = 0; lineStartIndex < state.lastIndex + 1; lineStartIndex++) {
                int childY;
                // A child at or below the lowest bottom opens a new line whose top is its y.
                if ((childY = (child = container.getChild(lineStartIndex)).y) >= state.contentBottom) {
                    resetLineRange(container);
                    state.cursorY = childY;
                } else if (child instanceof TextItem) {
                    TextItem formItem = (TextItem) child;
                    // A multi-line text item restarts the line range at itself. The line top
                    // becomes its bottom minus its preferred height, e.g. y 40, height 60 and
                    // preferred 20 give 80.
                    if (formItem.getLineCount() > 1) {
                        resetLineRange(container);
                        formItem.setLocked(true);
                        state.cursorY = formItem.y + formItem.height - formItem.getPreferredHeight();
                    } else {
                        state.cursorY = Math.min(state.cursorY, childY);
                    }
                } else {
                    state.cursorY = Math.min(state.cursorY, childY);
                }
                state.contentBottom = Math.max(state.contentBottom, child.y + child.height);
                markLineRange(container, child.type);
            }
        }
        HistoryEntry entry = null;
        HistoryEntry currentEntry = null;
        // The walk starts at the history's top, or at the rewound start when top is empty. entry
        // persists across children, so each lookup resumes where the last one stopped.
        if (state.history != null && (entry = state.history.top) == null) {
            entry = state.history.rewind();
        }
        int savedOriginX = state.originX;
        int x = originX;
        int index = state.lastIndex + 1;
        while (index <= lastChildIndex) {
            if (state.history != null) {
                // find the history entry that covers the current child
                boolean descend;
                // Finds the entry that covers child index. An entry starting after index means the
                // child precedes it, so peek supplies the enclosing entry. A covering entry with
                // no child is used directly; one with a child is advanced with true. An ended
                // entry is advanced with false when a next entry exists, searched in top and then
                // in the stack from its last element; otherwise peek is used.
                for (; entry != null; entry = state.history.advance(descend)) {
                    if (entry.startChild != null && (entry.endChild == null || entry.endChild.type >= index)) {
                        if (entry.startChild.type > index) {
                            currentEntry = state.history.peek();
                            break;
                        }
                        if (entry.child == null) {
                            currentEntry = entry;
                            break;
                        }
                        descend = true;
                    } else {
                        NavigationHistory navigationHistory = state.history;
                        HistoryEntry next = null;
                        if (navigationHistory.top != null && (next = navigationHistory.top.next) == null) {
                            Vector stack = navigationHistory.stack;
                            for (int i = stack.size() - 1; next == null && i >= 0; i--) {
                                next = ((HistoryEntry) stack.elementAt(i)).next;
                            }
                        }
                        if (next == null) {
                            currentEntry = state.history.peek();
                            break;
                        }
                        descend = false;
                    }
                }

                int inlineIndent = 0;
                // A FlaggedRect entry indents the lane by the low 16 bits of its flags, e.g. flags
                // 0x30018 indent by 24. state.originX holds this start while the child is placed,
                // and alignLine reads it during a wrap.
                if (currentEntry != null && currentEntry instanceof FlaggedRect) {
                    inlineIndent = ((FlaggedRect) currentEntry).flags & 0xffff;
                }
                x = originX + inlineIndent;
                state.originX = x;
                laneWidth = availWidth - inlineIndent;
            }
            int childX = x;
            int childY = originY;
            int originalX = (child = container.getChild(index)).x;
            int originalY = child.y;
            int originalWidth = child.width;
            int originalHeight = child.height;
            if (index != 0) {
                prev = container.getChild(index - 1);
            }
            int boxWidth;
            // Non-text children are resized to the lane and measured by box width. Text items are
            // measured by their first line's width.
            if (!(child instanceof TextItem)) {
                child.onResize(laneWidth, availHeight);
                boxWidth = child.getBoxWidth();
                // Outside compact layout, a tall button is flagged 1<<21 and selected together
                // with its predecessor. This happens when it sits next to a text item with width,
                // or between selected children, containers or list ends. A child stays on a line
                // only when its predecessor is unselected, so the button and the child after it
                // each start a new line.
                if (!ScreenCanvas.getInstance().compactLayout && child instanceof ButtonItem && child.getBoxHeight() > Palette.DOUBLE_LINE_HEIGHT) {
                    BaseComponent next = null;
                    if (index < lastChildIndex) {
                        next = container.getChild(index + 1);
                    }
                    boolean leftExpand = prev != null && prev instanceof TextItem && prev.getBoxWidth() > 0 && !prev.isSelected();
                    boolean rightExpand = next != null && next instanceof TextItem && next.getBoxWidth() > 0 && !child.isSelected();
                    boolean bothEdges = (prev != null && (prev.isSelected() || prev instanceof Container) || prev == null) && (child.isSelected() || next == null || next instanceof Container);
                    if (leftExpand || rightExpand || bothEdges) {
                        ((ButtonItem) child).setFlag(1 << 21, true);
                        child.select();
                        if (index != 0) {
                            container.getChild(index - 1).select();
                        }
                    }
                }
            } else {
                TextItem inlineForm = (TextItem) child;
                boxWidth = inlineForm.getFirstLineWidth();
            }
            // The candidate x continues from the previous child's getAbsoluteX. A gap of 2 is
            // added when that value is past the lane start and the previous child is visible.
            if (index != 0) {
                if ((childX = prev.getAbsoluteX()) > x && prev.isVisible()) {
                    childX += 2;
                }
                // The child stays on the line when the previous child is unselected, the start is
                // inside the lane, and the child fits, e.g. 100 plus width 50 within lane 160. An
                // unmarked child stays even if it overflows.
                if (!prev.isSelected() && childX < laneWidth && (boxWidth + childX <= laneWidth || !child.isMarked())) {
                    // When staying beside a multi-line text item, the line so far is aligned
                    // vertically. The line then restarts at that item's last line.
                    if (prev instanceof TextItem && ((TextItem) prev).getLineCount() > 1) {
                        state.contentBottom = Math.max(state.contentBottom, measureRowHeight(container));
                        resetLineRange(container);
                        ((TextItem) prev).setLocked(true);
                        markLineRange(container, prev.type);
                        state.rowHeight = prev.getPreferredHeight();
                        state.cursorY = prev.y + prev.height - prev.getPreferredHeight();
                    }
                } else {
                    // Wrap: the finished line is aligned vertically, then sideways up to the
                    // previous child. This child starts at the lane start, and its preferred
                    // height becomes the row height.
                    state.contentBottom = Math.max(state.contentBottom, measureRowHeight(container));
                    resetLineRange(container);
                    wrapped = 1;
                    try {
                        state.lineEnd = index - 1;
                        alignLine(container);
                    }
                    catch (Exception e) {
                    }
                    childX = x;
                    state.rowHeight = child.getPreferredHeight();
                }
            }
            // A text item receives the requested start in caretX and is always placed at the lane
            // start. If resizing leaves caretX left of the request, the line before it is closed
            // as in a wrap.
            if (child instanceof TextItem) {
                TextItem inlineForm = (TextItem) child;
                inlineForm.caretX = childX;
                int requestedX = childX;
                childX = x;
                child.onResize(laneWidth, availHeight);
                if (inlineForm.caretX < requestedX) {
                    state.contentBottom = Math.max(state.contentBottom, measureRowHeight(container));
                    resetLineRange(container);
                    wrapped = 1;
                    try {
                        state.lineEnd = index - 1;
                        alignLine(container);
                    }
                    catch (Exception e) {
                    }
                }
            }
            // A child with no box height gets width 0 and the row height.
            if (child.getBoxHeight() == 0) {
                child.setSize(0, state.rowHeight);
            }
            // After a wrap, the child goes below both the lowest bottom and the previous child,
            // e.g. 60 and 55 give 60. That y becomes the new line top.
            if (index > 0) {
                if (wrapped != 0) {
                    childY = Math.max(state.contentBottom, prev.y + prev.height);
                    state.cursorY = childY;
                } else {
                    childY = state.cursorY;
                }
            }
            if (child instanceof TextItem && ((TextItem) child).hasFlag(8192)) {
                childY += halfFontHeight;
            }
            if (child instanceof Container) {
                Container inlineContainer = (Container) child;
                child.setPosition(childX, childY);
                inlineContainer.computeSpanPositions(-1);
            } else {
                child.setPosition(childX, childY);
            }
            child.getBottom();
            state.contentBottom = Math.max(state.contentBottom, child.y + child.height);
            state.rowHeight = Math.max(state.rowHeight, child.getBoxHeight());
            state.contentWidth = Math.max(state.contentWidth, child.x + child.width);
            container.updateSpanStart(child);
            // Only children whose rectangle changed are repainted, and none while the cursor has
            // flag 1<<21.
            if (!container.getScreen().getCursor().hasFlag(1 << 21) && (child.x != originalX || child.y != originalY || child.width != originalWidth || child.height != originalHeight)) {
                child.repaintRect(0, 0, child.width, child.height);
            }
            // Records the child on the open line, restores the lane origin and counts the child as
            // placed. wrapped applies to one child only.
            markLineRange(container, child.type);
            state.originX = savedOriginX;
            state.lastIndex++;
            index++;
            wrapped = 0;
        }
        // Closes the last line vertically. The content width is at least the available width.
        state.contentBottom = Math.max(state.contentBottom, measureRowHeight(container));
        state.contentWidth = Math.max(availWidth, state.contentWidth);
        if (state.lastIndex > state.lineEnd) {
            alignLine(container);
        }
        // Each flagged button is centred by setting x to half of lastWidth minus its width, e.g.
        // 240 and 100 give 70. A button at least as wide as lastWidth keeps its x.
        if (!ScreenCanvas.getInstance().compactLayout) {
            for (int i = 0; i <= lastChildIndex; ++i) {
                BaseComponent component;
                int freeSpace;
                if (!((component = container.getChild(i)) instanceof ButtonItem) || !((ButtonItem) component).hasFlag(1 << 21) || (freeSpace = state.lastWidth - component.width) <= 0) continue;
                component.x = freeSpace / 2;
            }
        }
        // The loop ran at least once, so child is the last child placed.
        state.contentHeight = child.y + child.height;
        state.contentHeight = Math.max(state.contentBottom, state.contentHeight);
        sharedSize.x = state.contentWidth;
        sharedSize.y = state.contentHeight;
        return sharedSize;
    }

    /**
     * Aligns the open line vertically and returns its new bottom. It returns -1 when the range is
     * empty, holds one child or needs no change; callers take the maximum, so -1 changes nothing.
     * Range ends are type fields used as child indices.
     */
    private static int measureRowHeight(Container container) {
        // Flag 1<<14 centres children on the tallest height, e.g. heights 30 and 20 move the
        // shorter one by 5. Nothing moves when all heights match or every child is a Container.
        if (container.hasFlag(1 << 14)) {
            int result = -1;
            ContainerState state = container.getState();
            if (state.rangeFirst != -1) {
                int i;
                if (state.rangeFirst == state.rangeLast) {
                    return -1;
                }
                boolean differs = false;
                boolean allBranches = true;
                int maxHeight = -1;
                for (i = state.rangeFirst; i <= state.rangeLast; ++i) {
                    BaseComponent child = container.getChild(i);
                    int heightValue = child.height;
                    if (allBranches && !(child instanceof Container)) {
                        allBranches = false;
                    }
                    if (!differs && maxHeight != -1 && heightValue != maxHeight) {
                        differs = true;
                    }
                    maxHeight = Math.max(maxHeight, heightValue);
                }
                if (!differs || allBranches) {
                    return -1;
                }
                for (i = state.rangeFirst; i <= state.rangeLast; ++i) {
                    BaseComponent child = container.getChild(i);
                    // Widgets, text blocks and hidden text items stay put and don't count towards
                    // the bottom, except the range's last child.
                    if (i == state.rangeLast || !(child instanceof Widget) && !(child instanceof TextBlock) && (!(child instanceof TextItem) || !((TextItem) child).isHidden())) {
                        int delta;
                        if ((delta = maxHeight - child.height >> 1) != 0) {
                            child.scrollBy(delta);
                        }
                        result = Math.max(result, child.y + child.height);
                    }
                }
            }
            return result;
        }
        // Otherwise children are bottom-aligned, e.g. bottoms 50 and 42 move the second child by
        // 8. Nothing moves when the bottoms match, or when at most one child is not a Container,
        // Widget or TextBlock.
        int result = -1;
        ContainerState state = container.getState();
        if (state.rangeFirst != -1) {
            int i;
            if (state.rangeFirst == state.rangeLast) {
                return -1;
            }
            boolean differs = false;
            int valid = 0;
            int maxBottom = -1;
            for (i = state.rangeFirst; i <= state.rangeLast; ++i) {
                BaseComponent child = container.getChild(i);
                int bottomValue = child.getBottom();
                if (!(child instanceof Container) && !(child instanceof Widget) && !(child instanceof TextBlock)) {
                    ++valid;
                }
                if (!differs && maxBottom != -1 && bottomValue != maxBottom) {
                    differs = true;
                }
                maxBottom = Math.max(maxBottom, bottomValue);
            }
            if (!differs || valid <= 1) {
                return -1;
            }
            for (i = state.rangeFirst; i <= state.rangeLast; ++i) {
                BaseComponent child = container.getChild(i);
                if (i == state.rangeLast || !(child instanceof Widget) && !(child instanceof TextBlock) && (!(child instanceof TextItem) || !((TextItem) child).isHidden())) {
                    int delta;
                    if ((delta = maxBottom - child.getBottom()) != 0) {
                        child.scrollBy(delta);
                    }
                    // A multi-line text item ending the line has its second and later line offsets
                    // (the BitPacker field at 45, 19) pushed down. This makes its second line
                    // start at the earlier children's bottom, and the item grows to match. E.g.
                    // bottom 100, y 60 and offset 30 give 10.
                    if (i == state.rangeLast && child instanceof TextItem) {
                        TextItem formItem = (TextItem) child;
                        int maxFormHeight = result;
                        int formLineCount;
                        if ((formLineCount = formItem.getLineCount()) > 1) {
                            BitPacker secondLine = (BitPacker) formItem.lines.elementAt(1);
                            int lineOffset = BitPacker.extractBits(secondLine.bits, 45, 19);
                            if (maxFormHeight > formItem.y + lineOffset + 1) {
                                int extraHeight = maxFormHeight - (formItem.y + lineOffset);
                                for (int k = 1; k < formLineCount; ++k) {
                                    BitPacker line = (BitPacker) formItem.lines.elementAt(k);
                                    int adjustedOffset = BitPacker.extractBits(line.bits, 45, 19);
                                    line.bits = BitPacker.insertBits(line.bits, adjustedOffset + extraHeight, 45, 19);
                                }
                                formItem.height += extraHeight;
                            }
                        }
                    }
                    result = Math.max(result, child.y + child.height);
                }
            }
        }
        return result;
    }

    /**
     * Shifts children lineStart..lineEnd right by all of the free space in lastWidth for align 3,
     * and by half of it for align 2. Unless an early return is taken, lineStart then moves past
     * lineEnd, even after a swallowed exception.
     */
    private static void alignLine(Container container) {
        ContainerState state = container.getState();
        try {
            int firstOffset;
            int align = container.getAlign();
            if (align == 2 || align == 3) {
                // An inverted range is repaired: lineEnd -1 means up to the last placed child;
                // otherwise the line is just lineStart.
                if (state.lineEnd < state.lineStart) {
                    if (state.lineEnd == -1) {
                        state.lineEnd = state.lastIndex;
                    } else {
                        state.lineEnd = state.lineStart;
                    }
                }
                if (state.lineStart == -1 || state.lineEnd == -1) {
                    return;
                }
                BaseComponent last = container.getChild(state.lineEnd);
                while (last instanceof TextBlock && state.lineEnd > state.lineStart) {
                    --state.lineEnd;
                    last = container.getChild(state.lineEnd);
                }
                BaseComponent component = container.getChild(state.lineStart);
                while (component instanceof TextBlock && state.lineEnd > state.lineStart) {
                    ++state.lineStart;
                    component = container.getChild(state.lineStart);
                }
                if (state.lineStart == state.lineEnd && component instanceof TextBlock) {
                    return;
                }
                // Children whose getOriginX is not past the lane start are dropped from the end of
                // the line. lastOrigin then gives the line's extent, and -1 stops the alignment.
                int lastOrigin = last.getOriginX();
                while (lastOrigin <= state.originX && state.lineEnd >= state.lineStart) {
                    --state.lineEnd;
                    lastOrigin = container.getChild(state.lineEnd).getOriginX();
                }
                if (lastOrigin == -1) {
                    return;
                }
                // E.g. lastWidth 240 and lastOrigin 180 give 60 for align 3 and 30 for align 2. An
                // overflowing line gets 0.
                firstOffset = 0;
                if (align == 3) {
                    firstOffset = state.lastWidth - lastOrigin;
                } else if (align == 2) {
                    firstOffset = (state.lastWidth - lastOrigin) / 2;
                }
                if (firstOffset < 0) {
                    firstOffset = 0;
                }
                // If the first child's shifted start lands inside the previous child, away from
                // its corner, that child joins the range.
                Point startPos = container.getChild(state.lineStart).getBounds();
                startPos.x += firstOffset;
                BaseComponent prev = null;
                if (state.lineStart - 1 >= 0 && state.lineStart != state.lineEnd) {
                    prev = container.getChild(state.lineStart - 1);
                    if (prev.containsPoint(startPos.x, startPos.y) && !prev.isAtCorner(startPos.x, startPos.y)) {
                        --state.lineStart;
                    }
                }
                // Shifting stops at a button with positive x or at a fixed-width table.
                int k = state.lineStart;
                while (k <= state.lineEnd) {
                    BaseComponent item = container.getChild(k);
                    if (item instanceof ButtonItem && item.x > 0) {
                        break;
                    }
                    if (item instanceof TableLayout && ((TableLayout) item).isFixedWidth()) {
                        break;
                    }
                    int offset = 0;
                    // Items before the last two take their offset from the largest origin among
                    // lastOrigin and the children after them up to lineEnd-1. The last two reuse
                    // firstOffset.
                    if (k < state.lineEnd - 1) {
                        int startOrigin2 = lastOrigin;
                        for (int j = k + 1; j < state.lineEnd; ++j) {
                            startOrigin2 = Math.max(startOrigin2, container.getChild(j).getOriginX());
                        }
                        if (align == 3) {
                            offset = state.lastWidth - startOrigin2;
                        } else if (align == 2) {
                            offset = (state.lastWidth - startOrigin2) / 2;
                        }
                        if (offset < 0) {
                            offset = 0;
                        }
                    } else {
                        offset = firstOffset;
                    }
                    item.moveBy(align, offset, k == state.lineEnd);
                    ++k;
                }
            }
        } catch (Exception e) {
        }
        state.lineStart = state.lineEnd + 1;
    }
}
