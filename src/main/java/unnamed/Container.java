/*
 * Holds an ordered tree of child components, lays them out, paints them and moves keyboard focus
 * among them, and each child's type field stores its index here. Focus is a chain of focusIndex
 * values from the root down to a leaf. requestFocus writes that chain upward, while navigate,
 * moveFocus and findFocusTarget scan children in index order against a viewport and recurse into
 * nested containers with the viewport shifted into their coordinates. Coloured spans form a
 * HistoryEntry tree built by pushSpan, onChildAdded and popSpan as children are appended, placed
 * by computeSpanPositions, and drawn by paintArea beneath the children.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Container
    extends BaseComponent
    implements Palette {
  /**
   * Created lazily by getState. clear, removeChildAt and onToggle set it back to null, which drops
   * the layout cache, span stack and lineStart it holds.
   */
  public ContainerState state = null;
  /**
   * Root of the span tree built by pushSpan. It stays null until the first push;
   * computeSpanPositions, paintArea and getAlign all walk it.
   */
  public HistoryEntry spans = null;
  /**
   * Set only through setFrame. It is painted through renderer only when both are non-null, and it
   * is resized to this container's size at the end of onResize.
   */
  public ImageElement frame = null;
  public TiledBackground renderer = null;
  /**
   * Returned by getCount; it stays -1 unless the four-argument constructor is given another value.
   */
  private int kind = -1;
  /**
   * Shared by every Container, so the span walks in computeSpanPositions and getAlign reuse one
   * cursor. Each walk resets the cursor first and clears it in a finally block; paintArea uses its
   * own separate cursor.
   */
  private static NavigationHistory positionHistory = new NavigationHistory();
  private static NavigationHistory paintHistory = new NavigationHistory();

  /**
   *
   * @return Returns the kind.
   */
  public final int getCount() {
    return kind;
  }

  /**
   * Default font metrics that intersects uses as margins: a child must overlap a viewport by one
   * line height vertically and one space width horizontally.
   */
  public static int fontHeight = Font.getDefaultFont().getHeight();
  public static int spaceWidth = Font.getDefaultFont().charWidth(' ');

  public Vector children = null;
  /**
   * -1 means nothing is focused. Otherwise it equals the focused child's type, which requestFocus
   * copies in.
   */
  public int focusIndex = -1; // целиком видимая фокусная компонента
  /**
   * -1 marks a width as stale. onChildRemoved resets both widths to -1, and the calc methods
   * refill them.
   */
  private int cachedMaxWidth = -1;
  private int cachedWidth = -1;
  /**
   * -2 means transparent: paintArea then skips the background fill and all span drawing.
   */
  public int background = 0xFFFFFF;

  public Container(int backgroundColor, int capacity) {
    this(backgroundColor, 1, capacity);
  }

  public Container(int backgroundColor, int defaultAlign, int capacity) {
    this(backgroundColor, -1, defaultAlign, capacity);
  }

  /**
   * Flag 256 marks that some child can take focus. It starts cleared, and onChildAdded sets it
   * again when a focusable child arrives.
   */
  public Container(int backgroundColor, int kind, int defaultAlign,
                   int capacity) {
    setAlign(defaultAlign);
    this.kind = kind;
    if (this.children == null) {
      this.children = new Vector(capacity, capacity);
    }
    setFlag(128, true);
    setFlag(256, false);
    background = backgroundColor;
  }

  public final int getClampedY() {
    return y > 0 ? y : 0;
  }

  /**
   * These handlers pass child events on to the owning screen. submitForm, onUpdate and resetForm
   * drop their component argument.
   */
  public final void fireOnBlur(BaseComponent component) {
    getScreen().fireOnBlur(component);
  }

  public final void fireOnFocus(BaseComponent component) {
    getScreen().fireOnFocus(component);
  }

  public final void activate(BaseComponent component) {
    getScreen().activate(component);
  }

  public final void submitForm(BaseComponent component) {
    getScreen().submitForm();
  }

  public final void onUpdate(BaseComponent component) {
    getScreen().onUpdate();
  }

  public final void resetForm(BaseComponent component) {
    getScreen().resetForm();
  }

  /**
   * Runs under the same lock as paint and onResize, so neither sees the list half-cleared.
   * Dropping state also discards any open span stack, but spans itself is kept.
   */
  public void clear() {
    synchronized (this) {
      children.removeAllElements();
      focusIndex = -1;
      if (hasFlag(1024) || hasFlag(512)) {
        ContainerLayout.resetLayoutState(this);
      }
      setSize(0, 0);
      state = null;
    }
  }

  /**
   * Appends without locking; appendChild is the locked entry point. Every span opened by pushSpan
   * that has no first child yet takes this one. The walk goes down the stack from the top and
   * stops at the first span that already has a start. For example, spans A, B and C pushed with
   * nothing started all get this child as startChild.
   */
  public void onChildAdded(BaseComponent child) {
    child.parent = this;
    children.addElement(child);
    // type always equals the child's index in children; the removal methods renumber the tail to
    // keep it so.
    child.type = children.size() - 1;
    ContainerState state = getState();
    if (state.spanStack != null && !state.spanStack.empty()) {
      int i = state.spanStack.size() - 1;
      HistoryEntry span = (HistoryEntry) state.spanStack.elementAt(i);
      while (span.startChild == null) {
        span.startChild = child;
        i--;
        if (i >= 0) {
          span = (HistoryEntry) state.spanStack.elementAt(i);
        } else {
          break;
        }
      }
    }

    if (child.isFocusable()) {
      setFlag(256, true);
    }
  }

  public final void appendChild(BaseComponent child) {
    synchronized (this) {
      onChildAdded(child);
    }
  }

  /**
   * Shifts later children down and renumbers their type: removing index 1 of four gives the old
   * children 2 and 3 the types 1 and 2. Dropping state forgets layout and span data. Unlike
   * detachChildAt, it leaves the removed child's parent link set.
   */
  public final void removeChildAt(int index) {
    children.removeElementAt(index);
    for (int i = index; i < children.size(); i++) {
      ( (BaseComponent) children.elementAt(i)).type = i;
    }
    state = null;
  }

  /**
   * Accepts only an ImageElement; any other component is ignored and frame keeps its old value.
   */
  public final void setFrame(BaseComponent component) {
    if (component instanceof ImageElement) {
      frame = (ImageElement) component;
      component.parent = this;
    }
  }

  public final boolean hasFrame() {
    return frame != null;
  }

  public final BaseComponent getChild(int i) {
    return (BaseComponent) children.elementAt(i);
  }

  public final int getChildCount() {
    return children.size();
  }

  /**
   * Like removeChildAt, but it also unlinks the child from this parent and keeps state.
   */
  public final void detachChildAt(int index) {
    BaseComponent child = (BaseComponent) children.elementAt(index);
    child.parent = null;
    children.removeElementAt(index);
    for (int i = index; i < children.size(); i++) {
      if (children.elementAt(i) != null) {
        ( (BaseComponent) children.elementAt(i)).type = i;
      }
    }
  }

  /**
   * Searches depth-first. A child that is itself a Container is only descended into and is never
   * matched as component.
   */
  public final boolean containsChild(BaseComponent component) {
    int i = 0;
    int count = children.size();
    for (; i < count; i++) {
      BaseComponent child = getChild(i);
      if (child instanceof Container) {
        Container container = (Container) child;
        if (container.containsChild(component)) {
          return true;
        }
      } else if (child == component) {
        return true;
      }
    }
    return false;
  }

  /**
   * Climbs to the root container, then hands component to the canvas singleton if one exists.
   */
  public final void notifyRoot(BaseComponent component) {
    Container container = this;
    for (; container.parent != null; container = container.parent) {
    }
    if (BrowserCanvas.instance != null) {
      BrowserCanvas.instance.updateState(component);
    }
  }

  /**
   * Applies only to a root container that has a focusable child but no focus; it then focuses the
   * first visible candidate, searching forward.
   */
  public final void focusNextIfUnfocused() {
    if (parent == null && hasFlag(256) && !hasFocus()) {
      moveFocus(1, true);
    }
  }

  public final ContainerState getState() {
    if (state == null) {
      state = new ContainerState();
    }
    return state;
  }

  /**
   * Every toggle drops the cached state, but only a true toggle reaches the children, so turning
   * off leaves their state alone.
   */
  public void onToggle(boolean b) {
    state = null;
    if (b) {
      for (int i = 0; i < children.size(); i++) {
        ( (BaseComponent) getChild(i)).onToggle(b);
      }
    }
  }

  public final boolean hasFocus() {
    return focusIndex >= 0;
  }

  public final boolean isFocusable() {
    return hasFlag(256);
  }

  /**
   * Starts here and climbs through ancestors until one has a focused leaf, then blurs that leaf.
   * Nothing happens if no container up to the root has focus.
   */
  public final void blurFocusedChain() {
    Container container = this;
    BaseComponent focused;
    while ( (focused = container.getFocusTarget()) == null) {
      if (container.parent == null) {
        break;
      }
      container = container.parent;
    }
    if (focused != null) {
      focused.blur();
    }
  }

  /**
   * Refocuses the current child and never picks a new one. It returns false when nothing here is
   * focusable or no child is focused yet.
   */
  public final boolean focus() {
    if (!hasFlag(256) || children.isEmpty()) {
      return false;
    }
    if (focusIndex >= 0) {
      BaseComponent focused = getChild(focusIndex);
      focused.focus();
      return true;
    } else {
      return false;
    }
  }

  public final void blur() {
    if (focusIndex >= 0) {
      ( (BaseComponent) getChild(focusIndex)).blur();
    }
  }

  /**
   * Compares by index, so any component whose type equals focusIndex counts, even one that belongs
   * to another container.
   */
  public final boolean isFocused(BaseComponent component) {
    return component != null && hasFlag(256) && focusIndex >= 0 &&
        focusIndex == component.type;
  }

  public final BaseComponent getFocusedChild() {
    return hasFocus() ? getChild(focusIndex) : null;
  }

  /**
   * Follows focusIndex down through nested containers to the leaf. It returns null if any
   * container on that chain has no focused child.
   */
  public final BaseComponent getFocusTarget() {
    BaseComponent focused = getFocusedChild();
    if (focused != null && focused instanceof Container) {
      return focused.getFocusTarget();
    }
    return focused;
  }

  /**
   * Viewport in this container's own coordinates, with the container's size; left and top keep
   * Rect's defaults.
   */
  public Rect createViewport() {
    Rect viewport = new Rect();
    viewport.width = width;
    viewport.height = height;
    return viewport;
  }

  /**
   * remaining counts the steps still to use, and the unused count goes back to the caller. With no
   * focused leaf, one successful moveFocus uses them all and 0 is returned. Otherwise the leaf
   * navigates first. If steps remain, the nearest candidate from findFocusTarget costs one step
   * and takes focus after resolveFocusTarget maps it. Any exception returns the count as it stood.
   */
  public int navigate(int dir, int remaining) {
    BaseComponent target = getFocusTarget();
    if (target == null) {
      try {
        return moveFocus(dir > 0 ? 1 : -1, true) ? 0 : remaining;
      } catch (Exception e) {
        return remaining;
      }
    }
    try {
      remaining = target.navigate(dir, remaining);
      if (remaining > 0) {
        BaseComponent next = null;
        if ((next = findFocusTarget(dir)) != null) {
          remaining--;
        }
        if (next != null) {
          BaseComponent resolved = resolveFocusTarget(target, next);
          if (target != resolved) {
            target.blur();
            resolved.focus();
          }
        }
      }
      return remaining;
    } catch (Exception e1) {
      return remaining;
    }
  }

  /**
   * Searches the whole container area. When allowBoundaryExit is false, a Button that the search
   * finds is left blurred instead of focused.
   */
  public final boolean moveFocus(int dir, boolean allowBoundaryExit) {
    return moveFocusFrom(dir, createViewport(), allowBoundaryExit);
  }

  /**
   * Picks the scan range from the current focus. A focused container is rescanned from its own
   * index so its next inner child is tried first. A focused leaf that still overlaps cp keeps
   * focus and returns true at once. Otherwise the leaf is blurred and the scan starts just past
   * it: a leaf at index 4 moving up scans 3 down to 0.
   */
  private boolean moveFocusFrom(int dir, Rect cp, boolean allowBoundaryExit) {
    boolean result = false;
    try {
      int count = children.size();
      if (count == 0) {
        return false;
      }
      BaseComponent focused = getFocusedChild();
      int from = 0;
      int to = count - 1;
      if (focused != null) {
        if (focused instanceof Container) {
          if (dir > 0) {
            from = focused.type;
          } else {
            to = focused.type;
          }
        } else {
          if (intersects(focused, cp, true)) {
            return true;
          }
          focused.blur();
          if (dir > 0) {
            from = focused.type + 1;
          } else {
            to = focused.type - 1;
          }
        }
      }
      result = searchFocus(dir, from, to, cp, allowBoundaryExit);
    } catch (Exception ex) {
    }
    return result;
  }

  /**
   * Scans children from from to to, or in reverse when dir is negative, and focuses the first
   * focusable leaf that overlaps cp. A nested container is searched recursively instead. Bounds
   * are clamped, so to = -1 from a leaf at index 0 becomes 0 and that child is rescanned.
   */
  private boolean searchFocus(int dir, int from, int to, Rect cp,
                              boolean allowBoundaryExit) {
    boolean found = false;
    try {
      final int count = children.size();
      if (count == 0) {
        return false;
      }

      BaseComponent oldFocus = getFocusedChild();
      final int step = (dir > 0) ? 1 : -1;

      if (from < 0) {
        from = 0;
      } else if (from >= count) {
        from = count - 1;
      }

      if (to < 0) {
        to = 0;
      } else if (to >= count) {
        to = count - 1;
      }

      int scanFrom = (step < 0) ? to : from;
      int scanTo = (step < 0) ? from : to;
      int cpBottom = cp.top + cp.height;
      int boundaryY = -1;
      Rect childCp = new Rect();
      BaseComponent child = null;

      // The loop bound follows the step: with +1 it stops past scanTo, with -1 below it.
      for (int i = scanFrom; !found && (step <= 0 || i <= scanTo) && (step >= 0 || i >= scanTo); i += step) {
        child = getChild(i);
        if (child == null) {
          continue;
        }
        final int childTop = child.y;
        final int childBottom = childTop + child.getBoxHeight();

        // Moving up, a child wholly above cp ends the search, because earlier children are not
        // expected higher up. Children below cp are skipped.
        if (step < 0) {
          if (childBottom < cp.top) {
            return false;
          }
          if (childTop > cpBottom) {
            continue;
          }
        } else {
          // Moving down, the first child below cp stores its bottom in boundaryY, and later
          // children are still examined because index order need not follow y. For example, a
          // first child below at y 120 with height 20 sets 140. A later child at y 90 can still be
          // focused, and one starting at 140 ends the search.
          if (childTop > cpBottom) {
            if (boundaryY >= 0) {
              if (childTop >= boundaryY) {
                return false;
              }
            } else {
              boundaryY = childBottom;
            }
            continue;
          }
          if (childBottom < cp.top) {
            continue;
          }
        }

        if (!child.isFocusable()) {
          continue;
        }
        if (child instanceof Container) {
          Container container = (Container) child;
          childCp.clear();
          // Only containers that overlap cp are entered. The clipped rect is shifted by the
          // container's position so the nested search works in its coordinates.
          if (cp.clipTo(container.x, container.y, container.width, container.height, childCp)) {
            childCp.left -= container.x;
            childCp.top -= container.y;
            if (container.moveFocusFrom(step, childCp, allowBoundaryExit)) {
              found = true;
            }
          }
        } else if (intersects(child, cp, true)) {
          found = true;
          if (child != oldFocus) {
            // If the target lies in a different container from the screen's selection, it may be
            // replaced by the item the screen maps to that container. The old focus chain is
            // blurred before the new focus is applied.
            BaseComponent target = resolveFocusTarget(getScreen().getSelected(), child);
            blurFocusedChain();
            // With allowBoundaryExit false, a Button stays blurred, yet found is already true, so
            // the search ends without focusing anything.
            if (allowBoundaryExit || ! (target instanceof Button)) {
              target.focus();
            } else {
              target.blur();
            }
          }
        }
      }
    } catch (Exception ex) {
    }
    return found;
  }

  /**
   * When origin and target sit in different containers, the screen may substitute an item for the
   * target's container, and a null lookup keeps target. If both are in the same container, target
   * is returned unchanged.
   */
  private static BaseComponent resolveFocusTarget(BaseComponent origin,
                                                  BaseComponent target) {
    Container originContainer = origin == null ? null : origin.findContainer();
    Container targetContainer = target.findContainer();
    if (originContainer != targetContainer) {
      BaseComponent resolved = null;
      if (targetContainer != null) {
        resolved = targetContainer.getScreen().findItem(targetContainer);
      }
      if (resolved != null) {
        target = resolved;
      }
    }
    return target;
  }

  /**
   * Measures from the focused leaf's bounds and returns the child with the smallest findNearest
   * distance, descending into visible nested containers through findBestTarget. It returns null
   * when nothing qualifies. Directions 2 and -2 scan forward or backward from the focused child;
   * any other value scans every child from index 0.
   */
  private BaseComponent findFocusTarget(int dir) {
    BaseComponent focused = getFocusedChild();
    if (focused == null) {
      return null;
    }
    BaseComponent current = focused instanceof Container ? focused.getFocusTarget() :
        focused;
    if (current == null) {
      return null;
    }
    BaseComponent best = null;
    Vector bounds = new Vector(3);
    current.collectBounds(bounds, true);
    int last = bounds.size() - 1;
    // For dir 2 only the last collected bound is kept, and for -2 only the first. With three
    // bounds, dir 2 removes index 0 twice and leaves the old third bound, while -2 removes indices
    // 2 then 1 and leaves the first.
    if (last > 0) {
      if (dir == 2) {
        for (int k = 0; k < last; k++) {
          bounds.removeElementAt(0);
        }
      } else if (dir == -2) {
        for (int k = 0; k < last; k++) {
          bounds.removeElementAt(last - k);
        }
      }
    }
    try {
      int bestDistance = Integer.MAX_VALUE;
      int start = 0;
      int count = children.size();
      int step = 1;
      // A focused container is rescanned from its own index, since another of its children may be
      // best. A focused leaf is skipped by starting one past it.
      if (dir == -2) {
        start = focused.type;
        if (! (focused instanceof Container)) {
          start--;
        }
        step = -1;
      } else if (dir == 2) {
        start = focused.type;
        if (! (focused instanceof Container)) {
          start++;
        }
      }
      Slot slot = new Slot();
      Rect viewport = createViewport();
      Rect childCp = new Rect();
      int viewBottom = viewport.top + viewport.height;
      int boundaryY = -1;
      // Uses the same vertical culling as searchFocus. Going back, the scan stops above the
      // viewport. Going forward, it stops at the first child that starts at or below the bottom of
      // the first child found under the viewport.
      for (int index = start; index < count && index >= 0; index += step) {
        BaseComponent child = getChild(index);
        if (child == null) {
          continue;
        }
        int boxBottom = child.y + child.getBoxHeight();
        if (step < 0) {
          if (boxBottom < viewport.top) {
            break;
          }
          if (child.y > viewBottom) {
            continue;
          }
        } else {
          if (child.y > viewBottom) {
            if (boundaryY >= 0) {
              if (child.y >= boundaryY) {
                break;
              }
            } else {
              boundaryY = boxBottom;
            }
            continue;
          }
          if (boxBottom < viewport.top) {
            continue;
          }
        }
        if (!child.isFocusable()) {
          continue;
        }
        if (child instanceof Container) {
          Container container = (Container) child;
          slot.reset();
          childCp.clear();
          if (viewport.clipTo(container.x, container.y, container.width, container.height,
                        childCp)) {
            childCp.left -= container.x;
            childCp.top -= container.y;
            if (container.findBestTarget(current, bounds, dir, childCp, slot) &&
                slot.priority < bestDistance) {
              bestDistance = slot.priority;
              best = slot.target;
            }
          }
        } else if (child != current && intersects(child, viewport, true)) {
          int distance = child.findNearest(bounds, dir);
          if (distance < bestDistance) {
            bestDistance = distance;
            best = child;
          }
        }
      }
    } catch (Exception exception) {
    }
    return best;
  }

  /**
   * Recursive helper for findFocusTarget, with cp in this container's coordinates. It checks every
   * focusable child that overlaps cp vertically, writes the best distance and its component into
   * slot, and returns true. It returns false when none qualifies or on any exception.
   */
  private boolean findBestTarget(BaseComponent current, Vector vector, int direction,
                                 Rect cp, Slot slot) {
    if (current == null) {
      return false;
    }
    try {
      Rect childCp = new Rect();
      Slot childSlot = new Slot();
      int boundaryY = -1;
      int bestDistance = Integer.MAX_VALUE;
      BaseComponent best = null;
      int count = children.size();
      for (int index = 0; index < count; index++) {
        BaseComponent child = getChild(index);
        if (child == null) {
          continue;
        }
        int boxBottom = child.y + child.getBoxHeight();
        // Uses the same forward early stop as searchFocus, keyed on the first child that starts
        // below cp.
        if (child.y > cp.top + cp.height) {
          if (boundaryY >= 0) {
            if (child.y >= boundaryY) {
              break;
            }
          } else {
            boundaryY = boxBottom;
          }
        } else if (boxBottom >= cp.top && child.isFocusable()) {
          if (child instanceof Container) {
            Container container = (Container) child;
            childSlot.reset();
            childCp.clear();
            if (cp.clipTo(container.x, container.y, container.width, container.height, childCp)) {
              childCp.left -= container.x;
              childCp.top -= container.y;
              if (container.findBestTarget(current, vector, direction, childCp, childSlot) &&
                  childSlot.priority < bestDistance) {
                best = childSlot.target;
                bestDistance = childSlot.priority;
              }
            }
          } else if (child != current) {
            boolean flag = true;
            // images are checked without margins when moving vertically
            if ( ( (direction == -1) || (direction == 1)) &&
                (child instanceof ImageElement)) {
              flag = false;
            }
            int distance;
            if (intersects(child, cp, flag) &&
                (distance = child.findNearest(vector, direction)) < bestDistance) {
              best = child;
              bestDistance = distance;
            }
          }
        }
      }
      if (best != null) {
        slot.priority = bestDistance;
        slot.target = best;
        return true;
      }
      return false;
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * Records the child's index in focusIndex, then asks the parent to focus this container, so one
   * call sets the whole chain up to the root. A null child clears focusIndex at every level
   * upward. Without flag 256 it returns false and leaves the ancestors untouched. With flag 32768,
   * the screen is also told this container and its new leaf.
   */
  public final boolean requestFocus(BaseComponent child) {
    try {
      if (!hasFlag(256)) {
        return false;
      }
      if (child != null) {
        synchronized (this) {
          focusIndex = child.type;
        }
        if (this.hasFlag(32768)) {
          BaseComponent target = this.getFocusTarget();
          getScreen().setPair(this, target);
        }
        return parent != null ? parent.requestFocus(this) : true;
      } else {
        synchronized (this) {
          focusIndex = -1;
        }
        if (parent == null) {
          return true;
        }
        return parent.requestFocus(null);
      }
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Once onResize has set up the layout cache (startWidth is no longer Integer.MIN_VALUE), this
   * keeps the cached last size equal to any direct resize.
   */
  public final void setSize(int width, int height) {
    super.setSize(width, height);
    if (state != null && state.startWidth != Integer.MIN_VALUE) {
      state.lastWidth = width;
      state.lastHeight = height;
    }
  }

  /**
   * A collapsed container shrinks to zero and skips layout. When the screen canClose, spans are
   * recomputed only from the child after state.lastIndex. With flag 1024 or 512, ContainerLayout
   * runs from the cached start and last sizes; the first pass seeds the cache with w and h.
   */
  public void onResize(int w, int h) {
    if (isCollapsed()) {
      setSize(0, 0);
      return;
    }
    synchronized (this) {
      ContainerState state = getState();
      Component screen = getScreen();
      int start = 0;
      if (screen.canClose()) {
        start = state.lastIndex + 1;
      }
      boolean layoutWeight = hasFlag(1024) || hasFlag(512);
      if (layoutWeight) {
        // cache base size + optimal size
        if (state.startWidth == Integer.MIN_VALUE) {
          state.startWidth = 0;
          state.startHeight = 0;
          state.lastWidth = w;
          state.lastHeight = h;
        }
        Point optimalSize = ContainerLayout.layoutChildren(this, state.startWidth, state.startHeight,
            state.lastWidth, state.lastHeight);
        if (optimalSize != null) {
          // A PageView keeps the given width and is capped at h. Other containers grow to the
          // optimal width: w 200 with an optimal size of 260 by 90 gives 260 by 90.
          if (this instanceof PageView) {
            setSize(w, Math.min(optimalSize.y, h));
          } else {
            setSize(Math.max(w, optimalSize.x), optimalSize.y);
          }
          onSizeChanged(Math.max(getWidthValue(), Math.max(w, optimalSize.x)),
                        optimalSize.y);
        } else if (children.size() <= 0) {
          onSizeChanged(0, 0);
          if (this instanceof PageView) {
            setSize(w, h);
          } else {
            setSize(0, 0);
          }
        }
      }
      if (screen.canClose()) {
        if (start < children.size()) {
          computeSpanPositions(start); // recompute spans
        }
      }
      if (frame != null) {
        frame.onResize(width, height); // update frame size
      }
    }
  }

  private void resetLayoutCache() {
    if (state != null) {
      state.startWidth = Integer.MIN_VALUE;
      state.startHeight = Integer.MIN_VALUE;
      state.lastWidth = Integer.MIN_VALUE;
      state.lastHeight = Integer.MIN_VALUE;
    }
  }

  /**
   * При изменении элемента все сбрасываем и заного пересоздаем
   * @param child BaseComponent
   */
  public void onChildRemoved(BaseComponent child) {
    // truncate layout list + update optimal size
    if (hasFlag(1024) || hasFlag(512)) {
      // Called for any change to a child, not only removal. The layout list is cut back to that
      // child, flag 256 is recomputed, and the call climbs the parent chain so every ancestor
      // drops its width caches.
      if (child != null) {
        ContainerLayout.truncateToIndex(this, child);
        // adjust focusable flag if the changed child was the last focusable
        boolean wasFocusable = hasFlag(256);
        if (child.isFocusable()) {
          setFlag(256, true);
        } else if (hasFlag(256)) {
          // если удаляется активный фокус-дочерний, удаляем цепочку фокуса и ничего не подхватываем
          if (getFocusedChild() == child) {
            child.blur();
            wasFocusable = false;
          } else {
            setFlag(256, false);
            for (int i = 0, count = children.size(); i < count && !hasFlag(256); i++) {
              BaseComponent brother = getChild(i);
              if (brother.isFocusable()) {
                setFlag(256, true);
              }
            }
          }
        }
        // If focus capability was gained, or the focused child just lost it (wasFocusable forced
        // to false), focus moves forward. If capability was lost, whatever leaf held focus is
        // blurred.
        if (hasFlag(256) && !wasFocusable) {
          moveFocus(1, true);
        } else if (!hasFlag(256) && wasFocusable) {
          // blur chain when capability is lost
          BaseComponent blurTarget = getFocusTarget();
          if (blurTarget != null) {
            blurTarget.blur();
          }
        }
      }
    }
    // -1 makes calcMinContentWidth and calcMaxContentWidth recompute on their next call.
    cachedWidth = -1;
    cachedMaxWidth = -1;
    // clear caches after changing container structure
    resetLayoutCache();
    // notify parent or page-level screen that layout changed
    if (parent != null) {
      // A root PageView restarts its screen through onBegin instead.
      parent.onChildRemoved(this);
    } else if (this instanceof PageView) {
      getScreen().onBegin();
    }
  }

  /**
   * Clears this container's layout cache, its lineStart and, with flag 1024 or 512, its layout
   * state. It then repeats this for every nested container, but not for leaf children.
   */
  public final void resetTree() {
    resetLayoutCache();
    getState().lineStart = 0;
    if (hasFlag(1024) || hasFlag(512)) {
      ContainerLayout.resetLayoutState(this);
    }
    for (int i = 0, size = children.size(); i < size; i++) {
      BaseComponent child = getChild(i);
      if (child instanceof Container) {
        ( (Container) child).resetTree();
      }
    }
  }

  public final void onInit() {
    ContainerLayout.resetLayoutState(this);
  }

  public void paintWithin(Graphics g) {
    paintArea(g, 0, 0, width, height);
  }

  /**
   * Paints the background, span colours and list bullets, then the frame image. left and top are
   * not used: the fill always starts at 0,0 in the already translated graphics.
   */
  public final void paintArea(Graphics g, int left, int top, int w, int h) {
    if (background != -2) {
      int blockColor = g.getColor();
      g.setColor(background);
      g.fillRect(0, 0, w, h);

      if (spans != null) {
        try {
          paintHistory.reset(spans);
          HistoryEntry span = paintHistory.rewind();
          int viewHeight = getVisibleHeight();
          int y;

          // Spans are walked in tree order until one starts at or below the visible height in
          // absolute coordinates.
          while (span != null && (y = absoluteY(span.top)) < viewHeight) {
            // A span is drawn only when its height is positive and its bottom is not above the top
            // of the view. The flag passed to advance is true for these spans and for spans with
            // negative height.
            boolean visible = span.height > 0 && y + span.height >= 0;
            if (visible) {
              if (span.color != -2) {
                g.setColor(span.color);
                g.fillRect(0, span.top, w, span.height);
              }

              if (span instanceof BulletItem) {
                BulletItem bulletItem = (BulletItem) span;
                Font font;
                int spanTop = span.top;
                int indentBase = 0;
                // The low 16 bits of the bullet's flags give its indent. Each marker is placed 10
                // pixels left of it, except a text prefix, which ends 3 pixels before it.
                int bulletX = indentBase + (bulletItem.flags & 65535);
                font = g.getFont();
                if (bulletItem.bulletFont == null) {
                  bulletItem.bulletFont = BrowserCanvas.getDefaultFont();
                }
                g.setFont(BrowserCanvas.scaleFont(bulletItem.bulletFont));
                int blockColor1 = g.getColor();
                g.setColor(0x000000);

                switch (bulletItem.kind) {
                  case 1: // bullet symbol
                    // 0x14 is Graphics.TOP | Graphics.LEFT.
                    g.drawString("•", bulletX - 10, spanTop - 1, 0x00000014);
                    break;
                  case 2: // circle
                    g.drawArc(bulletX - 10, spanTop + 4, 3, 3, 0, 0x00000168); // 360
                    break;
                  case 3: // square
                    g.fillRect(bulletX - 10, spanTop + 4, 4, 4);
                    break;
                  case 4: // text prefix
                    int prefixWidth = bulletItem.bulletFont.stringWidth(bulletItem.prefix) + 3;
                    g.drawString(bulletItem.prefix, bulletX - prefixWidth, spanTop, 0x00000014);
                    break;
                }

                // Restores the caller's font and colour so the later span fills and the children
                // are unaffected.
                g.setFont(font);
                g.setColor(blockColor1);
              }
            }
            span = paintHistory.advance(visible || span.height < 0);
          }
        } finally {
          // Clearing in finally leaves the shared cursor empty even if painting throws.
          paintHistory.clear();
        }
      }
      g.setColor(blockColor);
    }

    // only a background image has a renderer; an image whose size changed is the frame until the next layout
    if (frame != null && renderer != null) {
      Image[] currentFrames = frame.frames;
      // Frames are loaded on the first paint if absent; a null or empty result skips drawing.
      if (currentFrames == null) {
        frame.loadImage();
        currentFrames = frame.frames;
      }
      if (currentFrames != null && currentFrames.length != 0) {
        int frameW = width, frameH = height;
        renderer.paint(currentFrames, g, frameW, frameH);
      }
    }
  }

  /**
   * A PageView and a root container answer false; any other container reports what its parent
   * says.
   */
  public boolean isScrolled() {
    return ! (this instanceof PageView) && parent != null ?
        parent.isScrolled() : false;
  }

  /**
   * Disabled containers paint nothing. Otherwise the background is painted, then the children that
   * touch the clip. Any exception or OutOfMemoryError ends this container's painting silently.
   */
  public void paint(Graphics g) {
    try {
      synchronized (this) {
        if (!isEnabled()) {
          return;
        }
        paintWithin(g);
        // allows to stop drawing on event handling
        Component screen = getScreen();
        // While the screen is dirty but not marked, only the background is painted.
        if (screen != null && screen.isDirty) {
          if (!screen.isMarked) {
            return;
          }
        }
        int childCount = children.size();
        // Clip edges are inclusive: a clip at x 0 with width 240 gives clipR 239.
        int clipL = g.getClipX();
        int clipT = g.getClipY();
        int clipR = clipL + g.getClipWidth() - 1;
        int clipB = clipT + g.getClipHeight() - 1;

        // Children after the focused one are painted forward, those before it backward, and the
        // focused child last so it overlaps its neighbours.
        if (hasFocus()) {
          paintRange(g, focusIndex + 1, childCount - 1, clipL, clipT, clipR, clipB);
          for (int idx = focusIndex - 1; idx >= 0; idx--) {
            BaseComponent child = getChild(idx);
            if (child.y > clipB) {
              continue;
            }
            int bottom = Math.max(0, child.y + child.height - 1);
            if (bottom < clipT) {
              // Going backward, the first child whose bottom is above the clip ends the loop, and
              // earlier children are not checked.
              break;
            }
            if (child.x <= clipR && child.x + child.width - 1 >= clipL) {
              paintChild(g, child);
            } else {
              // Children outside the clip horizontally still get propagateWidth(true), as in
              // paintRange.
              child.propagateWidth(true);
            }
          }

          // paint focused child "on top most"
          paintChild(g, getChild(focusIndex));
        } else {
          paintRange(g, 0, childCount - 1, clipL, clipT, clipR, clipB);
        }
      }
    } catch (OutOfMemoryError e) {
    } catch (Exception ex) {
    }
  }

  /**
   * Paints the children from start to end that touch the clip. When a child starts below the clip,
   * its bottom becomes the cut-off, and a later child starting past that cut-off ends the loop.
   * For example, with clipB 100, a child at y 110 with height 20 sets min to 129, and a later
   * child at y 130 stops painting.
   */
  private void paintRange(Graphics g, int start, int end,
                          int clipL, int clipT, int clipR, int clipB) {
    int min = Integer.MAX_VALUE;
    for (int i = start; i <= end; i++) {
      BaseComponent child = getChild(i);
      if (child.y > min) {
        return;
      }
      if (child.y + child.height < clipT) {
        continue;
      }
      if (child.y > clipB) {
        min = child.y + child.height - 1;
        continue;
      }
      if (child.x > clipR || child.x + child.width - 1 < clipL) {
        child.propagateWidth(true);
        continue;
      }
      paintChild(g, child);
    }
  }

  /**
   * Passes a dirty flag to every descendant; with false nothing is forwarded.
   */
  public final void propagateWidth(boolean parentDirty) {
    if (parentDirty) {
      for (int i = 0, size = children.size(); i < size; i++) {
        ( (BaseComponent) getChild(i)).propagateWidth(true);
      }
    }
  }

  /**
   * Translates into the child's coordinates and resets the colour to black before painting, then
   * undoes the translation and calls propagateWidth(false) on the child.
   */
  public static void paintChild(Graphics g, BaseComponent child) {
    if (child.isEnabled()) {
      g.translate(child.x, child.y);
      g.setColor(0x000000);
      child.paint(g);
      g.translate( -child.x, -child.y);
      child.propagateWidth(false);
    }
  }

  public boolean isFullyVisible(BaseComponent component) {
    return isChildVisible(component, 0, 0);
  }

  /**
   * The x and y arguments are not used. The whole component is tested from its origin with no
   * margins.
   */
  public final boolean isChildVisible(BaseComponent component, int x, int y) {
    if (component == null) {
      return false;
    }
    if (component instanceof TextBlock) {
      return false;
    }
    return isClipped(component, 0, 0, component.width, component.height, 0, 0);
  }

  /**
   * Returns true when the w by h box at x,y, taken in absolute coordinates, overlaps the visible
   * page by more than clipX vertically and clipY horizontally. clipX is capped at h and clipY at
   * w. A null component or a TextBlock gives false.
   */
  public final boolean isClipped(BaseComponent component, int x, int y, int w, int h,
                                 int clipX, int clipY) {
    if (component == null) {
      return false;
    }
    if (component instanceof TextBlock) {
      return false;
    }
    clipX = Math.min(clipX, h);
    clipY = Math.min(clipY, w);
    int pageHeight = getVisibleHeight();
    int pageWidth = getVisibleWidth();
    int top = component.absoluteY(y);
    if (top + h - clipX < 0) {
      return false;
    }
    if (top + clipX > pageHeight) {
      return false;
    }
    int left = component.absoluteX(x);
    if (left + w - clipY < 0) {
      return false;
    }
    if (left + clipY >= pageWidth) {
      return false;
    }
    return true;
  }

  /**
   * The part of child that lies inside this container's own viewport, as clipTo computes it.
   */
  public final Rect getChildBounds(BaseComponent child) {
    Rect viewport = createViewport();
    Rect bounds = new Rect();
    viewport.clipTo(child.x, child.y, child.width, child.height, bounds);
    return bounds;
  }

  /**
   * @param component BaseComponent
   * @param viewport Rect
   * @param withMargins boolean require at least a line height / space width to be inside
   * @return boolean
   */
  private static boolean intersects(BaseComponent component, Rect viewport, boolean withMargins) {
    if (component == null) {
      return false;
    }
    if (component instanceof TextBlock) {
      return false;
    }
    // With margins, a child must overlap by a full font height and space width, or by its whole
    // size if it is smaller. For example, with fontHeight 14, a child at y 95 fails against a
    // viewport ending at 100, because 95 + 14 > 100.
    int linesY = withMargins ? Math.min(fontHeight, component.height) : 0;
    if (component.y + linesY > viewport.top + viewport.height) {
      return false;
    }
    if (component.y + component.height - linesY < viewport.top) {
      return false;
    }
    int linesX = withMargins ? Math.min(spaceWidth, component.width) : 0;
    if (component.x + component.width - linesX < viewport.left) {
      return false;
    }
    if (component.x + linesX >= viewport.left + viewport.width) {
      return false;
    }
    return true;
  }

  public void repaintRect(int i, int j, int w, int h) {
    // Coordinates of -1 mean the container has not been placed yet, so nothing is repainted.
    if (x == -1 || y == -1) {
      return;
    }
    if (isCollapsed()) {
      return;
    }
    if (parent == null) {
      try {
        // The root converts its local rectangle to canvas coordinates using its own x and y.
        ScreenCanvas.getInstance().repaintRegion(i + x, j + y, w, h);
      } catch (Exception ex) {
      }
      return;
    }
    super.repaintRect(i, j, w, h);
  }

  public final int getOwnHeight() {
    return height;
  }

  /**
   * Only the root asks the page for its body height; nested containers inherit that value.
   */
  public int getVisibleHeight() {
    if (parent == null) {
      return ScreenCanvas.getInstance().findPageByOwner(getScreen()).
          getBodyHeight();
    }
    return parent.getVisibleHeight();
  }

  public final int getVisibleWidth() {
    return ScreenCanvas.getInstance().findPageByOwner(getScreen()).
        getRightEdge();
  }

  public int getMinContentWidth() {
    return calcMinContentWidth();
  }

  public int getMaxContentWidth() {
    return calcMaxContentWidth();
  }

  /**
   * Sum of the children's maximum widths, as if they all sat on one line; children of 50, 80 and
   * 30 give 160. The sum stays cached until onChildRemoved resets it to -1.
   */
  public int calcMaxContentWidth() {
    if (cachedMaxWidth >= 0) {
      return cachedMaxWidth;
    }
    cachedMaxWidth = 0;
    int size = children.size();
    if (size == 0) {
      return 0;
    }
    int total = 0;
    for (int i = 0; i < size; i++) {
      BaseComponent child = getChild(i);
      int width = child.getMaxContentWidth();
      total += width;
    }
    cachedMaxWidth = Math.max(cachedMaxWidth, total);

    return cachedMaxWidth;
  }

  /**
   * Measures rows by walking the children. A child opens a new row when the previous child
   * isSelected and its y differs from the row's; otherwise its width is added to the current row.
   * The widest row is cached.
   */
  public int calcMinContentWidth() {
    if (cachedWidth >= 0) {
      return cachedWidth;
    }
    cachedWidth = 0;
    int maxWidth = 0;
    int size = children.size();
    if (size == 0) {
      return 0;
    }
    int curRel = 0;
    int lineWidth = 0;
    int space = 0;
    boolean prevSelected = true;
    for (int i = 0; i < size; i++) {
      BaseComponent child = getChild(i);
      int itemWidth = child.getMinContentWidth();
      if (prevSelected && (curRel == -1 || curRel != child.y)) {
        curRel = child.y;
        lineWidth = itemWidth;
      } else {
        lineWidth += itemWidth;
      }
      prevSelected = child.isSelected();
      cachedWidth = Math.max(lineWidth, cachedWidth);
      maxWidth = Math.max(itemWidth, maxWidth);
    }
    // prevent infinite growth
    // page width not less max element width
    int pw = ScreenCanvas.getInstance().findPageByOwner(this.getScreen()).
        getRightEdge();
    // Capped at the page's right edge unless a single child is wider. With a right edge of 240 and
    // a widest row of 300, the result is 240, or 260 if one child is 260 wide.
    if (cachedWidth > pw) {
      if (maxWidth < pw) {
        cachedWidth = pw;
      } else {
        cachedWidth = maxWidth;
      }
    }
    return cachedWidth;
  }

  /**
   * Descends into each nested container that contains the absolute point and returns the first
   * leaf hit. The search never backtracks: once a container is entered, a miss among its children
   * returns null.
   */
  public final BaseComponent findChildAt(int x, int y) {
    Container container = this;
    search:
    for (; ; ) {
      for (int i = 0, size = container.children.size(); i < size; i++) {
        BaseComponent child = container.getChild(i);
        if (child.containsPointAbs(x, y)) {
          if (child instanceof Container) {
            container = (Container) child;
            continue search;
          }
          return child;
        }
      }
      return null;
    }
  }

  /**
   * Builds the span tree. The first span becomes spans. A span pushed while the current one is
   * still on top of the stack becomes its child. A span pushed after the current one was popped
   * becomes its next sibling.
   */
  public final void pushSpan(HistoryEntry span) {
    ContainerState state = getState();
    if (state.spanStack == null) {
      state.spanStack = new Stack();
    }

    if (spans == null) {
      spans = span;
    } else if (! (state.spanStack.empty()) &&
               (state.currentSpan == (HistoryEntry) state.spanStack.peek())) {
      state.currentSpan.child = span;
    } else if (state.currentSpan != null) {
      state.currentSpan.next = span;
    }

    state.spanStack.push(span);
    state.currentSpan = span;
  }

  /**
   * Needs at least one pushed span. Returns true when no child has been added since the top span
   * was pushed, and makes that span current.
   */
  public final boolean isOpenSpan() {
    ContainerState state = getState();
    state.currentSpan = (HistoryEntry) state.spanStack.peek();
    return state.currentSpan.startChild == null;
  }

  /**
   * Closes the top span and makes it current, so the next pushSpan links as its sibling. If
   * children exist and the span has a start, the last child becomes its end, and if top is already
   * known, the height runs to that child's bottom.
   */
  public final void popSpan() {
    ContainerState state = getState();
    state.currentSpan = (HistoryEntry) state.spanStack.pop();

    if (!children.isEmpty()) {
      if (state.currentSpan.startChild != null) {
        state.currentSpan.endChild = (BaseComponent) children.lastElement();
        if (state.currentSpan.top >= 0) {
          state.currentSpan.height = (state.currentSpan.endChild.y +
                                      state.currentSpan.endChild.height) -
              state.currentSpan.top;

        }
      }
    }
  }

  /**
   * Рассчитываем начала и концы цветных пятен
   * @param startIndex int
   */
  public final void computeSpanPositions(int startIndex) {

    if (spans == null) {
      return;
    }

    try {
      positionHistory.reset(spans);
      HistoryEntry span = positionHistory.rewind();

      // A negative startIndex means all spans. If the first span already has a top, the positions
      // count as computed and nothing is done.
      if (startIndex < 0 && span.top >= 0) {
        return;
      }

      while (span != null) {
        // Only closed spans are placed; with a start index, only those ending at or after it.
        boolean isValid = span.startChild != null && span.endChild != null &&
            (startIndex < 0 || span.endChild.type >= startIndex);

        if (isValid) {
          BaseComponent child = span.startChild;
          int index = child.type;
          int lastIndex = span.endChild.type;
          int top = child.y;
          int minTop = Integer.MAX_VALUE;

          // the span starts at the smallest top among the overlapping children of its first line
          for (int prevBottom = Integer.MAX_VALUE; top < prevBottom;
               prevBottom = top + child.height,
               top = (child = (BaseComponent) children.elementAt(index)).y) {
            if (top < minTop) {
              minTop = top;
            }
            // && binds before ||, so a multi-line TextItem stops the scan without advancing the
            // index. The loop continues while each next child starts above the previous child's
            // bottom. For example, tops 10, 5 and 40, each with height 20, give minTop 5 and stop
            // at 40.
            if (child instanceof TextItem &&
                ( (TextItem) child).getLineCount() > 1 || ++index > lastIndex) {
              break;
            }
          }

          span.top = minTop;
          span.height = span.endChild.y + span.endChild.height - span.top;
        }
        span = positionHistory.advance(isValid);
      }
    } finally {
      positionHistory.clear();
    }
  }

  /**
   * For every open span on the stack that starts with child, sets the top to the child's current
   * y. It works from the innermost span outward and stops at the first span with a different
   * start.
   */
  public final void updateSpanStart(BaseComponent child) {
    ContainerState state = getState();
    if (state.spanStack != null && ! (state.spanStack.empty())) {
      int i = state.spanStack.size() - 1;
      HistoryEntry span = (HistoryEntry) state.spanStack.elementAt(i);
      while (span.startChild == child) {
        span.top = child.y;
        i--;
        if (i < 0) {
          break;
        }
        span = (HistoryEntry) state.spanStack.elementAt(i);
      }
    }
  }

  /**
   * Alignment is stored in bits 11 to 13 of flags, and only the low three bits of align are kept;
   * align 2 stores 0x1000.
   */
  public final void setAlign(int align) {
    flags &= ~0x3800;
    flags |= (align << 11) & 0x3800;
  }

  /**
   * Prefers the style of a span that covers child index state.lineStart; among several matches,
   * the last one the walk reaches wins. Otherwise it falls back to the container's own alignment
   * bits.
   */
  public final int getAlign() {
    if (spans != null) {
      try {
        ContainerState state = getState();
        HistoryEntry found = null;
        positionHistory.reset(spans);
        HistoryEntry span = positionHistory.rewind();

        while (span != null) {
          boolean isValid;

          if (span.startChild == null) {
            isValid = false;
          } else if (state.lineStart < span.startChild.type ||
                     (span.endChild != null &&
                      state.lineStart > span.endChild.type)) {
            // A span that starts after lineStart ends the walk, while one that ends before it is
            // passed over.
            if (span.endChild == null ||
                state.lineStart <= span.endChild.type) {
              break;
            }
            isValid = false;
          } else {
            found = span;
            isValid = true;
          }

          span = positionHistory.advance(isValid);
        }

        if (found != null) {
          return found.getStyle();
        }
      } finally {
        positionHistory.clear();
      }
    }
    return (flags & 0x3800) >> 11;
  }

  /**
   * Counts focusable children at indices below focusIndex: focusIndex 3 checks 2, 1 and 0. With no
   * focus the loop never runs and 0 is returned.
   */
  public final int countFocusableBefore() {
    int res = 0;
    for (int i1 = focusIndex - 1, i2 = i1 + 1; --i2 >= 0; ) {
      BaseComponent child = (BaseComponent) children.elementAt(i2);
      if (child.isFocusable()) {
        res++;
      }
    }
    return res;
  }

}
