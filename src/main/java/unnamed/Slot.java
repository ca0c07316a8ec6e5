/*
 * A target component with a priority; an empty slot has no target and priority Integer.MAX_VALUE,
 * which reset restores.
 */
package unnamed;

public final class Slot {
    public BaseComponent target;
    public int priority;

    public Slot() {
        this.target = null;
        this.priority = Integer.MAX_VALUE;
    }

    public final void reset() {
        this.target = null;
        this.priority = Integer.MAX_VALUE;
    }
}
