/*
 * Walks a tree of HistoryEntry nodes depth first through their child and next links, keeping the
 * parents of the current node on a stack. Call rewind to start at the root entry, then advance
 * repeatedly until it returns null.
 */
package unnamed;

import java.util.Stack;

public final class NavigationHistory {
  private HistoryEntry current;
  public HistoryEntry top;
  public Stack stack;

  public NavigationHistory() {
    top = null;
    stack = new Stack();
    current = null;
  }

  public NavigationHistory(HistoryEntry current) {
    top = null;
    stack = new Stack();
    this.current = current;
  }

  public final void reset(HistoryEntry current) {
    this.current = current;
    top = null;
    stack.removeAllElements();
  }

  public final void clear() {
    current = null;
    top = null;
    stack.removeAllElements();
  }

  public final HistoryEntry rewind() {
    top = current;
    return top;
  }

  /**
   * Example: root A with child B whose next is C: advance(true) from A gives B with A stacked,
   * advance(false) gives C, and the next call pops A and moves on to A.next.
   */
  public final HistoryEntry advance(boolean descend) {
    if (top != null) {
      if (descend && top.child != null) {
        stack.push(top);
        top = top.child;
      } else {
        // Move to the next sibling, climbing back up to parents when a level runs out.
        do {
          top = top.next;
        } while (top == null && !stack.empty() && (top = (HistoryEntry) stack.pop()) != null);
      }
    }
    return top;
  }

  /**
   * Returns the parent of the current node, or null at the top level.
   */
  public final HistoryEntry peek() {
    if (!stack.empty()) {
      return (HistoryEntry) stack.peek();
    }
    return null;
  }
}
