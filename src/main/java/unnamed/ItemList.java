/*
 * Holds a Vector of items and a count, both empty and zero at first.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {

    public Vector items;
    public int count;

    public ItemList() {

        this.items = null;
        this.count = 0;
    }
}
