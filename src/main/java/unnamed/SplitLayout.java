/*
 * Provides a divider component, 2 pixels thick, laid out horizontally or vertically at a given
 * length, that takes no focus and draws nothing. One constructor takes the values directly; the
 * other reads the length from attribute 14066 and the orientation text from attribute 13028 of a
 * RecordReader. Vertical dividers also call select().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplitLayout extends BaseComponent implements Palette {

	// 1 = horizontal, 2 = vertical
	private byte orientation;

	/**
	 * An orientation other than 1 or 2 leaves the size unset.
	 */
	public SplitLayout(byte b, int i) {
		orientation = b;
		if (orientation == 1) {
			setSize(i, 2);
		}
		else if (orientation == 2) {
			setSize(2, i);
			select();
		}
	}

	public final boolean isFocusable() {
		return false;
	}

	public final boolean isVertical() {
		if (orientation == 2) return true;
		return false;
	}

	public SplitLayout(RecordReader cmds) {
		int u;
		u = cmds.getInt(14066);
		// If attribute 13028 matches neither text, orientation stays 0 and no size is set.
		if (cmds.attrEquals(13028, "horizontal", false)) {
			orientation = 1;
			setSize(u, 2);
		} else if (cmds.attrEquals(13028, "vertical", false)) {
			orientation = 2;
			setSize(2, u);
			select();
		}
	}

	public final void paint(Graphics g) {
	}
}
