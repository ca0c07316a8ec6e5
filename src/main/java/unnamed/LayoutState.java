/*
 * Plain holder for one layout's parallel lists and selection state; selectedIndex and focusIndex
 * start at -1, meaning nothing is selected or focused.
 */
package unnamed;

import java.util.Vector;

public final class LayoutState {
  public Vector hrefs;
  public Vector texts;
  public Vector cells;
  public Vector spans;
  public Vector attributes;
  public int count;
  public int selectedIndex;
  public int focusIndex;
  public boolean dirty;

  public LayoutState() {
    hrefs = null;
    texts = null;
    cells = null;
    spans = null;
    attributes = null;
    count = 0;
    selectedIndex = -1;
    focusIndex = -1;
    dirty = false;
  }
}
