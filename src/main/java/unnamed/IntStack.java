/*
 * Array-backed stack of ints that starts with room for 24 values and doubles its array whenever a
 * push finds it full. peek and pop return -1 on an empty stack, so a stored -1 reads the same as
 * no value.
 */
package unnamed;

public final class IntStack {
    private int capacity;
    public int size;
    private int[] items = new int[24];

    private IntStack(int initialCapacity) {
        this.capacity = 24;
        this.size = 0;
    }

    public IntStack() {
        this(24);
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    public final int peek() {
        return !this.isEmpty() ? this.items[this.size - 1] : -1;
    }

    public final int pop() {
        return !this.isEmpty() ? this.items[--this.size] : -1;
    }

    public final int push(int value) {
        int[] grown;
        // A full stack grows before the write: 24 becomes 48, then 96, with the old items copied
        // first.
        if (this.size == this.capacity) {
            grown = new int[this.capacity << 1];
            System.arraycopy(this.items, 0, grown, 0, this.capacity);
            this.capacity <<= 1;
            this.items = grown;
        }

        return this.items[this.size++] = value;
    }

    public final int get(int idx) {
        return this.items[idx];
    }
}
