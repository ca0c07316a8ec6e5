/*
 * Abstract screen element with a position, a size, a parent, and a two-slot bounds array that
 * starts at -1. Subclasses supply paint, update and tick. Redraw requests go through the
 * ScreenCanvas singleton: repaint and markDirty ask it to remove this page, and repaintAt switches
 * to this page at its own position. invalidateRect repaints a region offset by the element's x and
 * y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Element {
   public Element parent;
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;
   public int[] bounds;
   public boolean dirty = false;
   public int type;
   public boolean selected;
   public boolean visible = true;

   public Element() {
      this.bounds = new int[2];
      this.bounds[0] = -1;
      this.bounds[1] = -1;
   }

   public Element(Element parent) {
      this();
      this.parent = parent;
   }

   public abstract void paint(Graphics graphics);

   public abstract void update();

   public abstract void tick();

   public void onShow() {
   }

   public void repaintAt() {
      if(ScreenCanvas.getInstance() != null) {
         ScreenCanvas.getInstance().switchToPage(this, this.x, this.y);
      }
   }

   public void markDirty() {
      this.repaint(true);
   }

   public void repaint(boolean flag) {
      if(ScreenCanvas.getInstance() != null) {
         ScreenCanvas.getInstance().removePage(this, flag);
      }
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public void onKey(int key) {
   }

   public void onPointer(int px, int py) {
   }

   public void onLoad(int value) {
   }

   public void onPointerDown(int px, int py) {
   }

   public void onTick(int value) {
   }

   public void paintBounds() {
      this.invalidateRect(0, 0, this.width, this.height);
   }

   /**
    * Unlike repaintAt and repaint, this does not check that the canvas instance exists.
    */
   public final void invalidateRect(int dx, int dy, int rectWidth, int rectHeight) {
      ScreenCanvas.getInstance().repaintRegion(this.x + dx, this.y + dy, rectWidth, rectHeight);
   }

   public void onSize(int value) {
   }
}
