package unnamed;

import java.util.Stack;

/**
 * The layout state of one Container (Container.getState()). It is dropped
 * with the layout and built again with these starting values.
 */
public final class ContainerState {
    // spans opened while the page is parsed (Container.pushSpan/popSpan)
    public Stack spanStack = null;
    public HistoryEntry currentSpan = null;

    // sizes of the last layout, MIN_VALUE while there is none
    public int startWidth = Integer.MIN_VALUE;
    public int startHeight = Integer.MIN_VALUE;
    public int lastWidth = Integer.MIN_VALUE;
    public int lastHeight = Integer.MIN_VALUE;

    // index of the last child laid out, -1 for none
    public int lastIndex = -1;

    // the line being filled: first and last child, height and top
    public int lineStart = 0;
    public int lineEnd = -1;
    public int rowHeight = 0;
    public int cursorY = 0;

    // children whose bottoms are lined up together, -1 for none
    public int rangeFirst = -1;
    public int rangeLast = -1;

    public int contentWidth = 0;
    public int contentHeight = 0;
    public int contentBottom = 0;

    // walks Container.spans along with the children
    public NavigationHistory history = null;

    // left edge of the list lane of the child being laid out, MIN_VALUE outside a layout
    public int originX = Integer.MIN_VALUE;
}
