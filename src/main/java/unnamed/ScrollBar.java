/*
 * Scroll bar whose thumb size and position are proportional to the visible span against maximum,
 * horizontal (orientation 0) or vertical (1). onResize, setValue and setMaximum recompute
 * thumbLength and thumbPos; value and maximum changes invalidate the bar's screen area through
 * updateBounds. paint draws the track and a shaded thumb, or hides the bar when the thumb would
 * fill the track.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends BaseComponent {
  private int thumbPos = 0;
  private int value = 0, thumbLength;
  private int orientation;	// 0 = horizontal, 1 = vertical
  public int offset = 0;	// moved by PageView.findFocusTarget(int)

	public ScrollBar(int orientation) {
		setFlag(128, false);
		this.orientation = orientation;
	}
	
  public final void onResize(int w, int h) {
  	height = h;
  	spanY = height;
  	// extent is height plus 14 and replaces height in the vertical thumb length when the parent's
  	// screen is cached.
  	extent = height + 13 + 1;

  	// A zero maximum skips this, avoiding division by zero. Example, vertical, uncached, height
  	// 100, maximum 400, value 200: thumbLength = 100*99/400+3 = 27, thumbPos = 200*100/400+1 = 51.
  	if (maximum != 0 && orientation == 1) {
  		if (parent != null && parent.getScreen().isCached) {
  			thumbLength = spanY * (extent - 1)/maximum + 3;
  		} else {
    		thumbLength = spanY * (height - 1)/maximum + 3;
  		}
    	thumbPos = value * spanY/maximum + 1;
  	}
  	width = w;
  	spanX = width;
  	if (maximum != 0 && orientation == 0) {
    	
    	thumbLength = spanX * (width - 1)/maximum + 1;
    	thumbPos = value * spanX/maximum + 1;
  	}
  }
  
  private int spanY;
  private int spanX;
  private int extent;

  public int maximum;

  /**
   * Repaints only when the integer thumb position actually changes.
   */
  public final void setValue(int v) {
    if (v == value) { return; } value = v;

    if (maximum != 0) {
    	int old = thumbPos;
    	if (orientation == 1) {
      	thumbPos = v * spanY/maximum + 1;
      } else {
      	thumbPos = v * spanX/maximum + 1;
      }
      if (thumbPos != old) {
        updateBounds();
      }
    }
  }

  public final void setMaximum(int m) {
  	if (m == maximum) { return; }
  	// Zero is rejected so later divisions by maximum stay valid.
  	if (m == 0) { return; }
	  maximum = m;
	  int oldLength = thumbLength;
	  int oldPos = thumbPos;
	  
	  if (orientation == 1) {
	  	if (parent != null && parent.getScreen().isCached) {
	  		thumbLength = spanY * (extent - 1)/maximum + 3;
  		} else {
    		thumbLength = spanY * (height - 1)/maximum + 3;
  		}
    	thumbPos = value * (spanY - 1)/maximum + 1;
  	} else {
    	thumbLength = spanX * (width - 1)/maximum + 1;
    	thumbPos = value * spanX/maximum + 1;
  	}
  	if (thumbLength != oldLength || thumbPos != oldPos) {
  		updateBounds();
  	}
  }
  
  /**
   * Adds the parent's offset to reach screen coordinates before invalidating.
   */
  public final void updateBounds() {
    int wx = x, wy = y;
    if (parent != null) {
      wx += parent.x;
      wy += parent.y;
    }
    BrowserCanvas.instance.invalidateRect(wx, wy, width, height);
  }

  public final void paint(Graphics g) {
  	int oldColor = g.getColor();
  	int oldStroke = g.getStrokeStyle();
  	// A thumb at least as long as the track clears flag 128 and draws nothing; otherwise the flag
  	// is set.
  	if ((orientation == 0 && thumbLength >= spanX)
    ||	(orientation == 1 && thumbLength >= spanY)) {
    	setFlag(128, false);
    	return;
  	}
  	setFlag(128, true);
  	g.setStrokeStyle(0);
  	if (orientation == 1) {
  		int pos = thumbPos - 1;
  		int length = height;
  		int thumb = thumbLength;
  		g.setColor(0xFFFFFF);
  		g.fillRect(0, 0, TitleBar.rightInset, length);
  		g.setColor(0xC5C6C7);
  		g.fillRect(2, 1, 1, length - 2);
  		g.setColor(0xEFEFEF);
  		// keep the thumb inside the track
  		if (pos < 0) {
  			pos = 0;
  		} else if (pos >= length) {
  			pos = length - thumb;
  		}
  		// Trims the thumb to the track: length 100, pos 90, thumb 27 gives an end of 117, so thumb
  		// shrinks by 17 to 10.
  		if (thumb + pos >= length) {
  			thumb -= thumb + pos - length;
  		}
  		// Each column takes its own HEADER_COLORS entry, repeating the last when the bar is wider
  		// than the table.
  		for (int col = 0; col < TitleBar.rightInset; col++) {
  			if (col < Palette.HEADER_COLORS.length) {
  				g.setColor(Palette.HEADER_COLORS[col]);
  			} else {
  				g.setColor(Palette.HEADER_COLORS[Palette.HEADER_COLORS.length - 1]);
  			}
  			g.drawLine(col, pos + 1, col, thumb + pos - 2);
  		}
   	} else {
  		int pos = thumbPos - 1;
  		int length = width;
  		int thumb = thumbLength;
  		g.setColor(0xFFFFFF);
  		g.fillRect(0, 0, length, TitleBar.rightInset);
  		g.setColor(0xC5C6C7);
  		g.fillRect(1, 2, length - 1, 1);
  		g.setColor(0xEFEFEF);
  		// keep the thumb inside the track
  		if (pos < 0) {
  			pos = 0;
  		} else if (pos >= length) {
  			pos = length - thumb;
  		}
  		if (thumb + pos >= length) {
  			thumb -= thumb + pos - length;
  		}
  		for (int row = 0; row < TitleBar.rightInset; row++) {
  			if (row < Palette.HEADER_COLORS.length) {
  				g.setColor(Palette.HEADER_COLORS[row]);
  			} else {
  				g.setColor(Palette.HEADER_COLORS[Palette.HEADER_COLORS.length - 1]);
  			}
  			g.drawLine(pos + 1, row, thumb + pos - 1, row);
  		}
   	}
  	g.setColor(oldColor);
  	g.setStrokeStyle(oldStroke);
  }
}
