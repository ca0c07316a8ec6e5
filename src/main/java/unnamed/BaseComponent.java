/*
 * Base for laid-out page components. It holds a position, a size, a link to a parent container and
 * a bit-set of flags. Coordinates, repaints, focus and key handling are resolved by walking up the
 * parent chain. Focus navigation gathers rectangles in page coordinates and scores candidate
 * targets by a distance weighted for the direction of travel. Static helpers parse attribute
 * records, split packed field text and draw a tooltip box.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseComponent implements TextSource, Paintable {
   /**
    * The two arrays hold the ASCII digits '1' and '0' as single bytes.
    */
   public static final byte[] oneBytes = new byte[]{49};
   public static final byte[] zeroBytes = new byte[]{48};
   public Container parent = null;
   public int type = -1;
   /**
    * 71 is 64|4|2|1, so a new component starts self-enabled (bit 1), focusable (bit 4) and marked
    * (bit 64), but not visible (bit 8) or selected (bit 16).
    */
   public int flags = 71;
   public int x = -1;
   public int y = -1;
   public int width = 0;
   public int height = 0;
   /**
    * Static and shared by every component, so one navigation can change how another scores.
    * computeNearest only ever stores -1 (meaning none) or 0 here.
    */
   private static int layoutCache = -1;
   private static Font defaultFont;

   /**
    * Each new component bumps the shared renderer's listIndex, but only while that index is
    * non-negative.
    */
   public BaseComponent() {
      HtmlRenderer renderer;
      if((renderer = HtmlRenderer.getInstance()).listIndex >= 0) {
         ++renderer.listIndex;
      }

   }

   public final boolean isVisible() {
      return this.hasFlag(8);
   }

   public final void setVisible() {
      this.setFlag(8, true);
   }

   public final boolean isSelected() {
      return this.hasFlag(16);
   }

   public void select() {
      this.setFlag(16, true);
   }

   /**
    * Despite the name, this returns the right edge in the parent's coordinates: x plus the box
    * width, which subclasses may redefine.
    */
   public int getAbsoluteX() {
      return this.x + this.getBoxWidth();
   }

   public int getOriginX() {
      return this.getAbsoluteX();
   }

   /**
    * Only the second argument moves the component.
    */
   public void moveBy(int unused, int delta, boolean flag) {
      this.x += delta;
   }

   public void scrollBy(int delta) {
      this.y += delta;
      if(this.parent != null) {
         this.getBottom();
      }

   }

   /**
    * Walks up from this component itself, so a qualifying Container returns itself. It stops at
    * the first Container with flag 32768 and returns null once the root is reached without a
    * match.
    */
   public final Container findContainer() {
      BaseComponent component;
      for(component = this; !(component instanceof Container) || !component.hasFlag(32768); component = component.parent) {
         if(component.parent == null) {
            return null;
         }
      }

      return (Container)component;
   }

   public int getBottom() {
      return this.y + this.height;
   }

   public void fillBounds(Rect rect) {
      rect.width = this.width;
      rect.height = this.height;
   }

   /**
    * Adds one rectangle in page coordinates; overrides may add several, which computeNearest
    * scores one by one.
    */
   public void collectBounds(Vector bounds, boolean flag) {
      bounds.addElement(new Rect(this.offsetX(0), this.offsetY(0), this.width, this.height));
   }

   public BaseComponent getFocusTarget() {
      return this;
   }

   /**
    * Lower results are closer, and Integer.MAX_VALUE means no target qualified. Direction -2 keeps
    * targets whose top is below this component's top, 2 those whose bottom is above its bottom, -1
    * those to the right and 1 those to the left.
    */
   public final int findNearest(Vector targets, int direction) {
      Vector ownBounds = new Vector(3);
      this.collectBounds(ownBounds, false);
      return this.computeNearest(ownBounds, targets, direction);
   }

   // Returns the smallest weighted distance from this component's rectangles to the targets in the given direction.
   private int computeNearest(Vector ownBounds, Vector targets, int direction) {
      int best = Integer.MAX_VALUE;
      int ownCount = ownBounds.size();
      int targetCount = targets.size();

      for(int ownIndex = 0; ownIndex < ownCount; ++ownIndex) {
         Rect own;
         int top;
         int bottom = (top = (own = (Rect)ownBounds.elementAt(ownIndex)).top) + own.height;
         int left;
         int right = (left = own.left) + own.width;

         for(int targetIndex = 0; targetIndex < targetCount; ++targetIndex) {
            Rect target;
            int targetTop;
            int targetBottom = (targetTop = (target = (Rect)targets.elementAt(targetIndex)).top) + target.height;
            int targetLeft;
            int targetRight = (targetLeft = target.left) + target.width;
            // A target on the wrong side for the direction is skipped without scoring.
            if((direction != -2 || top < targetTop) && (direction != 2 || bottom > targetBottom) && (direction != -1 || left < targetLeft) && (direction != 1 || right > targetRight)) {
               // Horizontal moves clear the shared cached center. After that, a vertical move
               // recomputes the center from the target, unless an upward move meets a target at
               // left 0, which pins the center to 0 until the next horizontal move.
               if(direction == 1 || direction == -1) {
                  layoutCache = -1;
               }

               int targetCenter;
               if(layoutCache == -1) {
                  if(direction == 2 && targetLeft == 0) {
                     targetCenter = 0;
                     layoutCache = 0;
                  } else {
                     // The midpoint of the target's span: left 10 and right 50 give 10 + (40 >> 1)
                     // = 30.
                     targetCenter = targetLeft + (targetRight - targetLeft >> 1);
                  }
               } else {
                  targetCenter = layoutCache;
               }

               int center = left + (right - left >> 1);
               int distance = Integer.MAX_VALUE;
               switch(direction) {
               case -2:
                  // This needs a 3-pixel margin beyond the filter. Vertical gaps weigh eight times
                  // the center offset: centers 30 and 40 with bottom 100 and target top 110 give
                  // 10 + 80 = 90.
                  if(top + 3 < targetTop) {
                     distance = Math.abs(center - targetCenter) + (targetTop - bottom << 3);
                  }
                  break;
               case -1:
                  // This needs the vertical spans to overlap by more than one pixel. The
                  // horizontal gap counts four times: right 50 and target left 60 give 40 plus the
                  // difference between the two bottoms.
                  if(left < targetLeft && bottom > targetTop + 1 && top + 1 < targetBottom) {
                     distance = (targetLeft - right << 2) + Math.abs(targetBottom - bottom);
                  }
                  break;
               case 1:
                  if(right > targetRight && bottom > targetTop + 1 && top + 1 < targetBottom) {
                     distance = (left - targetRight << 2) + Math.abs(bottom - targetBottom);
                  }
                  break;
               case 2:
                  if(bottom > targetBottom) {
                     distance = Math.abs(center - targetCenter) + (top - targetBottom << 3);
                  }
                  break;
               default:
                  break;
               }

               // The strict comparison keeps the first of several equal scores. An ImageElement
               // with state also moves its internal cursor each time a better target is found.
               if(distance < best) {
                  best = distance;
                  if(this instanceof ImageElement && ((ImageElement)this).state != null) {
                     ((ImageElement)this).positionCursor(targetLeft, targetRight, targetTop, targetBottom, left, right, top, bottom, direction);
                  }
               }
            }
         }
      }

      return best;
   }

   /**
    * The root's own x is never added, because the loop stops at the component without a parent.
    * Child x 5 inside parent x 10 under a root at 3 gives 0 + 5 + 10 = 15.
    */
   public final int offsetX(int value) {
      for(BaseComponent component = this; component.parent != null; component = component.parent) {
         value += component.x;
      }

      return value;
   }

   /**
    * Recursive form of offsetX. Each level adds its x and passes origin up unchanged, so a
    * Container override can change the result.
    */
   public int translateX(int value, BaseComponent origin) {
      return this.parent != null?this.parent.translateX(value + this.x, origin):value;
   }

   public final int offsetY(int value) {
      for(BaseComponent component = this; component.parent != null; component = component.parent) {
         value += component.y;
      }

      return value;
   }

   /**
    * A component without a parent falls back to the canvas's current page.
    */
   public Component getScreen() {
      return this.parent != null?this.parent.getScreen():BrowserCanvas.instance.page;
   }

   public int absoluteX(int value) {
      return this.parent != null?this.parent.absoluteX(value + this.x):value;
   }

   public int absoluteY(int value) {
      return this.parent != null?this.parent.absoluteY(value + this.y):value;
   }

   public void propagateWidth(boolean flag) {
      this.translateX(this.width, this);
   }

   /**
    * Marks this component's whole area for repaint. The request climbs the chain, gaining each
    * level's offset, and is dropped at a component without a parent.
    */
   public void updateBounds() {
      this.repaintRect(0, 0, this.width, this.height);
   }

   /**
    * dx and dy are relative to this component; each parent call shifts them by the child's x and
    * y.
    */
   public void repaintRect(int dx, int dy, int rectWidth, int rectHeight) {
      if(this.parent != null) {
         this.parent.repaintRect(this.x + dx, this.y + dy, rectWidth, rectHeight);
      }

   }

   public final void notifyRootIfFocused() {
      if(this.parent != null && this.parent.isFocused(this)) {
         this.parent.notifyRoot(this);
      }

   }

   public boolean isFocusable() {
      return this.hasFlag(4);
   }

   public final void setFocusable(boolean focusable) {
      this.setFlag(4, focusable);
   }

   public int navigate(int first, int second) {
      return second;
   }

   /**
    * A non-focusable component returns false and repaints nothing. Otherwise the root is notified
    * before the parent records the focus, and the repaint follows both.
    */
   public boolean focus() {
      if(!this.isFocusable()) {
         return false;
      } else {
         if(this.parent != null) {
            this.parent.notifyRoot(this);
            this.parent.requestFocus(this);
         }

         this.updateBounds();
         return true;
      }
   }

   // Applies the focus state to the following siblings that belong to this item.
   public final void setChildrenFocus(boolean focused) {
      // Requires a parent. The walk starts just after this component's position, taken from type,
      // and runs through the parent's children in order.
      int count = this.parent.getCount();

      for(int index = this.type + 1; index < count; ++index) {
         BaseComponent child;
         // Flagged text items get flag 32768 and flagged images get flag 536870912. The first
         // child of any other kind ends the walk without being repainted.
         if((child = this.parent.getChild(index)) instanceof TextItem && child.hasFlag(16384)) {
            child.setFlag(32768, focused);
         } else {
            if(!(child instanceof ImageElement) || !child.hasFlag(268435456)) {
               return;
            }

            child.setFlag(536870912, focused);
         }

         child.updateBounds();
      }

   }

   public boolean hasFocus() {
      return this.parent != null?this.parent.isFocused(this):false;
   }

   /**
    * This repaints even when the component was not focused.
    */
   public void blur() {
      if(this.hasFocus() && this.parent != null) {
         this.parent.notifyRoot(null);
         this.parent.requestFocus(null);
      }

      this.updateBounds();
   }

   public boolean containsPoint(int px, int py) {
      return Rect.containsPoint(px, py, this.x, this.y, this.width, this.height);
   }

   public final boolean isAtCorner(int px, int py) {
      // This checks for exact matches on the edges; the far edges are x + width and y + height,
      // one past the last covered pixel.
      if(px == this.x || px == this.x + this.width) {
         if(py == this.y || py == this.y + this.height) {
            return true;
         }
      }

      return false;
   }

   public final boolean containsPointAbs(int px, int py) {
      return Rect.containsPoint(px, py, this.offsetX(0), this.offsetY(0), this.width, this.height);
   }

   public void onResize(int first, int second) {
   }

   public abstract void paint(Graphics graphics);

   public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public final void setSizeFinal(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public void onSizeChanged(int first, int second) {
   }

   public int getWidthValue() {
      return this.width;
   }

   public int getHeightValue() {
      return this.height;
   }

   public void onFocusLost() {
   }

   // Brings the component's own view up to date after its content changed
   public void updateViewport() {
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public Point getBounds() {
      return new Point(this.x, this.y);
   }

   /**
    * Unhandled keys bubble to the parent; a component without a parent reports the key as not
    * handled.
    */
   public boolean handleKey(int key, int value) {
      return this.parent != null?this.parent.handleKey(key, value):false;
   }

   public int getType() {
      return 0;
   }

   public void onChildAdded(BaseComponent child) {
   }

   public String getText() {
      return this.getTextAt(0);
   }

   public String getTextAt(int mode) {
      return null;
   }

   // The text holds fields separated by \u001e, each keyed by a name before \u001f.
   public static String selectText(String text, int mode) {
      Hashtable fields = StringUtil.parseMap(text, (char)30, (char)31);
      String result;
      int end;
      if(mode == 10) {
         result = (String)fields.get("c");
      } else if(mode == 6) {
         result = (String)fields.get("f");
      } else if(mode == 9) {
         result = (String)fields.get("b");
      } else if((end = text.indexOf('\u001e')) != -1) {
         result = text.substring(0, end);
      } else {
         result = text;
      }

      return result;
   }

   public boolean appendText(StringBuffer buffer) {
      return false;
   }

   public static final int readIntAttr(RecordReader reader) {
      return reader.getInt(3617);
   }

   public int getCount() {
      return -1;
   }

   // A form field with an index is bound to the page's pending entries
   public final boolean isLinked() {
      return this.getCount() >= 0;
   }

   /**
    * Writes the key, '=', then the value decoded as UTF-8 and form-encoded; a null encoding leaves
    * just the key and '='. Any exception, checked ones included, passes out unchecked through
    * rethrow.
    */
   public static final boolean appendKeyValue(int key, byte[] value, StringBuffer buffer) {
      try {
         buffer.append(Integer.toString(key));
         buffer.append('=');
         String cleaned;
         if((cleaned = StringUtil.formEncode(new String(value, "UTF-8"))) != null) {
            buffer.append(cleaned);
         }

         return true;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static final Rect drawTooltip(Graphics graphics, String text, Rect anchor, TitleBar titleBar) {
      // Returns null for null text and for text ending in one of the listed image extensions.
      if(text != null && !text.endsWith(".gif") && !text.endsWith(".jpg") && !text.endsWith(".jpeg") && !text.endsWith(".bmp") && !text.endsWith(".png")) {
         int maxY = titleBar.getContentY();
         int maxX = titleBar.getRightEdge();
         int boxHeight = defaultFont.getHeight() + 4;
         int length = text.length();
         int upper = 0;

         // Searches for the longest prefix of the text that fits the width.
         int boxWidth;
         do {
            // Halves the length while the padded width passes maxX, then bisects back up toward
            // the last too-long length. For 40 characters that are too wide, upper becomes 40 and
            // length 20. If 20 then fits, length moves to 30, and the search stops once length
            // reaches upper - 1. Text that fits at once stops immediately, because upper is still
            // 0.
            if((boxWidth = defaultFont.substringWidth(text, 0, length) + 4) > maxX) {
               upper = length;
               length >>= 1;
            } else {
               if(length >= upper - 1) {
                  break;
               }

               length = upper + length >> 1;
            }
         } while(true);

         int halfWidth = boxWidth >> 1;
         int centerX;
         int anchorCenter;
         // Centers the box on the anchor's screen center, keeping 2 pixels clear on the left and
         // ending no further right than maxX. An anchor at left 0 with width 9, translation 0 and
         // half-width 20 gives center 5; since 5 - 20 < 2, centerX becomes 22.
         if((anchorCenter = anchor.left + graphics.getTranslateX() + (anchor.width + 1) / 2) - halfWidth < 2) {
            centerX = halfWidth + 2;
         } else {
            centerX = Math.min(anchorCenter, maxX - halfWidth);
         }

         int localX = centerX - graphics.getTranslateX();
         int screenY;
         // The box sits 2 pixels below the anchor. If that would pass the content bottom, it moves
         // to 2 pixels above the anchor's top.
         if((screenY = graphics.getTranslateY() + anchor.top + anchor.height + 2) + boxHeight > maxY) {
            screenY -= anchor.height + boxHeight + 4;
         }

         // If the flipped box would start above the screen, it is pinned to the bottom of the
         // content area instead.
         if(screenY < 0) {
            screenY = maxY - boxHeight;
         }

         int localY = screenY - graphics.getTranslateY();
         Font oldFont = graphics.getFont();
         graphics.setFont(defaultFont);
         int oldColor = graphics.getColor();
         graphics.setColor(16777164);
         Rect box = new Rect(localX - halfWidth, localY, (halfWidth << 1) + 1, boxHeight);
         graphics.fillRect(box.left + 1, box.top + 1, box.width - 2, box.height - 2);
         graphics.setColor(11184810);

         // The loop runs once, drawing a single border one pixel inside the box.
         for(int inset = 1; inset < 2; ++inset) {
            graphics.drawRect(box.left + inset, box.top + inset, box.width - inset * 2, box.height - inset * 2);
         }

         graphics.setColor(0);
         // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text is centered on localX + 1.
         graphics.drawSubstring(text, 0, length, localX + 1, localY + 2, 17);
         graphics.setColor(oldColor);
         graphics.setFont(oldFont);
         return box;
      } else {
         return null;
      }
   }

   public int getBoxWidth() {
      return this.width;
   }

   public int getBoxHeight() {
      return this.height;
   }

   public int getPreferredHeight() {
      return this.getBoxHeight();
   }

   public void onInit() {
   }

   public final boolean hasFlag(int flag) {
      return (this.flags & flag) != 0;
   }

   public void setFlag(int flag, boolean set) {
      if(set) {
         this.flags |= flag;
      } else {
         this.flags &= ~flag;
      }

   }

   public int getMaxContentWidth() {
      return this.getBoxWidth();
   }

   public int getMinContentWidth() {
      return this.getBoxWidth();
   }

   public final boolean isSelfEnabled() {
      return this.hasFlag(1) && !this.hasFlag(32);
   }

   public final void enable(boolean enabled) {
      this.setFlag(1, enabled);
   }

   public final boolean isCollapsed() {
      return this.hasFlag(32);
   }

   public final void setCollapsed(boolean collapsed) {
      this.setFlag(32, collapsed);
   }

   public final boolean isEnabled() {
      boolean enabled = this.isSelfEnabled();
      BaseComponent component = this;

      while(enabled && (component = component.parent) != null) {
         enabled = component.isSelfEnabled();
      }

      return enabled;
   }

   public final void clearMarked(boolean flag) {
      this.setFlag(64, false);
   }

   public final boolean isMarked() {
      return this.hasFlag(64);
   }

   public void appendQuery(StringBuffer buffer) {
   }

   public void onEvent(StringRef ref) {
   }

   public void onEventAfter(StringRef ref) {
   }

   public void onEventEnd(StringRef ref) {
   }

   public void onToggle(boolean flag) {
   }

   /**
    * Reads attribute 12009. A '%' after the first character is cut off and percentFlag is set
    * before parsing, so "50%" gives 50 with the flag set. "abc%" sets the flag but returns -1, and
    * an unparsable value or a missing attribute also gives -1.
    */
   public static final int parseIntAttr(BaseComponent component, RecordReader reader, int percentFlag) {
      int result = -1;
      if(reader.hasAttr(12009)) {
         try {
            String value;
            if((value = reader.getString(12009)) != null) {
               int percent;
               if((percent = value.indexOf(37)) > 0) {
                  value = value.substring(0, percent);
                  component.setFlag(percentFlag, true);
               }

               result = Integer.parseInt(value);
            }
         } catch (Exception e) {
         }
      }

      return result;
   }

   /**
    * The unchecked generic cast lets any Throwable, checked ones included, leave a method that
    * does not declare it. The declared return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      // Proportional face, plain style and small size in the MIDP Font constants. drawTooltip
      // measures and draws its text with this font.
      defaultFont = Font.getFont(64, 0, 8);
   }
}
