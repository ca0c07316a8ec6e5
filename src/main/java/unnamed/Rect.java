/*
 * A mutable axis-aligned rectangle with public left, top, width and height fields, used as a value
 * that is changed in place. Its tests differ at the boundary: the point tests include the right
 * and bottom edges, while overlaps, clipTo and intersection require overlap of positive area.
 */
package unnamed;

public final class Rect {
	public int height;
	public int width;
	public int left;
	public int top;

	/**
	 * Two rects are equal when all four fields match, which is consistent with hashCode.
	 */
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Rect))
			return false;
		final Rect other = (Rect) obj;
		if (left == other.left && top == other.top && width == other.width
				&& height == other.height)
			return true;
		return false;
	}

	/**
	 * Seeds with 7 and folds in each field times 31, so equal rects hash alike.
	 */
	public final int hashCode() {
		final int prime = 31;
		int result = 7;
		result = prime * result + left;
		result = prime * result + top;
		result = prime * result + height;
		result = prime * result + width;
		return result;
	}

	public final void copyFrom(Rect rect) {
		height = rect.height;
		width = rect.width;
		left = rect.left;
		top = rect.top;
	}

	public final void set(int left, int top, int width, int height) {
		this.height = height;
		this.width = width;
		this.left = left;
		this.top = top;
	}

	public static final boolean containsPoint(int x, int y, int left, int top,
			int width, int height) {
		// Inclusive on every side, so the point (left + width, top + height) counts as inside.
		if (x >= left && x <= left + width && y >= top && y <= top + height)
			return true;
		return false;
	}

	public final boolean contains(int x, int y) {
		if (x >= left && x <= left + width && y >= top && y <= top + height)
			return true;
		return false;
	}

	/**
	 * The comparisons are strict, so rects that only share an edge do not overlap.
	 */
	public static final boolean overlaps(int left, int top, int width,
			int height, int r2l, int r2t, int r2width, int r2height) {
		if (!(r2l < left + width && left < r2l + r2width && r2t < top + height && top < r2t
				+ r2height)) {
			return false;
		}

		return true;
	}

	/**
	 * Writes this rect cut to the box (l,t,w,h) into r and returns whether any area is left. For a
	 * miss, r gets zero width and height and its left and top are left unchanged.
	 */
	public final boolean clipTo(int l, int t, int w, int h, Rect r) {
		if (!(l < left + width && left < l + w && t < top + height && top < t
				+ h)) {
			r.width = 0;
			r.height = 0;
			return false;
		}
		if (left > l)
			r.left = left;
		else
			r.left = l;
		if (left + width > l + w)
			r.width = l + w - r.left;
		else
			r.width = left + width - r.left;
		if (top > t)
			r.top = top;
		else
			r.top = t;
		if (top + height > t + h)
			r.height = t + h - r.top;
		else
			r.height = top + height - r.top;

		if (r.height == 0 || r.width == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Same as clipTo, but takes the other box as a Rect. For example, (0,0,10,10) and (5,5,10,10)
	 * give (5,5,5,5).
	 */
	public final boolean intersection(Rect rect, Rect result) {
		if (!(rect.left < left + width && left < rect.left + rect.width
				&& rect.top < top + height && top < rect.top + rect.height)) {
			result.width = 0;
			result.height = 0;
			return false;
		}
		if (left > rect.left)
			result.left = left;
		else
			result.left = rect.left;
		if (left + width > rect.left + rect.width)
			result.width = rect.left + rect.width - result.left;
		else
			result.width = left + width - result.left;
		if (top > rect.top)
			result.top = top;
		else
			result.top = rect.top;
		if (top + height > rect.top + rect.height)
			result.height = rect.top + rect.height - result.top;
		else
			result.height = top + height - result.top;

		if (result.height == 0 || result.width == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Returns a new bounding box that covers both rects, including any gap between them.
	 */
	public final Rect union(Rect rect) {
		final Rect result = new Rect();
		result.left = Math.min(rect.left, left);
		result.top = Math.min(rect.top, top);
		result.width = Math.max(left + width, rect.left + rect.width)
				- result.left;
		result.height = Math.max(top + height, rect.top + rect.height)
				- result.top;
		return result;
	}

	/**
	 * Grows this rect in place to cover the given box as well. For example, (10,10,5,5) expanded
	 * by (0,0,3,3) becomes (0,0,15,15).
	 */
	public final void expandTo(int x, int y, int width, int height) {
		final int newLeft = Math.min(left, x);
		final int newTop = Math.min(top, y);
		// The new sizes are computed from the old left and top, so those fields are only updated
		// afterwards.
		this.width = Math.max(left + this.width, x + width) - newLeft;
		this.height = Math.max(top + this.height, y + height) - newTop;
		left = newLeft;
		top = newTop;
	}

	public final void clear() {
		left = 0;
		top = 0;
		width = 0;
		height = 0;
	}

	public Rect() {
	}

	public Rect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public Rect(Rect rect) {
		left = rect.left;
		top = rect.top;
		width = rect.width;
		height = rect.height;
	}
}
