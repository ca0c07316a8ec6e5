/*
 * Draws a drop-down command menu over the current page, with items taken from the CommandText
 * group held in groupId. repaintAt refreshes item flags, lets the owner adjust the group through
 * onTick, picks the focused item, measures labels with setGroup and sizes the popup with
 * positionPopup. Key and pointer codes move the selection, skipping disabled items and wrapping
 * around. They can also open a nested PopupMenu for a submenu item, or forward an action code to
 * parentPage through sendToParent. A menu owned by a BrowserCanvas spans the screen width below
 * SettingsForm.menuTop; any other menu is sized from its item count and widest label and kept on
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu extends Element {

	/**
	 * -1 means no group; every item lookup and all sizing are skipped then.
	 */
	public int groupId;
	private int backColor;
	private int selectedColor;
	private int highlightBack;
	private int textColor;
	/**
	 * -1 means nothing is selected; activation then does nothing.
	 */
	private int selectedIndex;
	/**
	 * Selection from before the last moveSelection; positionPopup resets it to -1.
	 */
	private int previousIndex;
	/**
	 * Widest label width in pixels, -1 until setGroup measures the items.
	 */
	private int maxWidth;
	/**
	 * popupX is where submenus open, set by positionPopup; popupY is the selected row's top, set
	 * by openSubmenu.
	 */
	private int popupX, popupY;
	/**
	 * Receives forwarded keys and onSize calls; null for a menu that forwards nothing.
	 */
	public Element parentPage;
	public Element owner;
	private static Font font;

	public PopupMenu()
	{
		this(null);
	}

	private PopupMenu(Element owner)
	{
		super(owner);

		backColor = 0xE1E2E2;
		selectedColor = 0x6F7070;
		highlightBack = 0x44AA33;
		textColor = 0xFFFFFF;
		selectedIndex = 0;
		maxWidth = -1;
		groupId = -1;
		// availableHeight reads this flag to choose between content height and full screen height.
		selected = ScreenCanvas.getInstance().compactLayout;
	}

	/**
	 * Returns unless the selected item is both enabled and a submenu. Rows are font height plus 5
	 * pixels tall, so with a 12-pixel font and index 3 the child opens at y+51. The child shares
	 * this menu's owner and selected flag.
	 */
	private void openSubmenu()
	{
		int index = 0;
		if((selectedIndex != -1) && (hasGroup()))
		{
			index = CommandText.getItem(groupId, selectedIndex);
			if(!CommandText.isEnabled(index) || !CommandText.isSubmenu(index)) {
				return;
			}
		}
		else {
			return;
		}
		popupY = y + (font.getHeight()+5) * selectedIndex;
		PopupMenu popupmenu = new PopupMenu(this);
		popupmenu.setPosition(popupX, popupY);
		int submenuId = CommandText.getGroupId(index);
		popupmenu.setGroup(submenuId);
		popupmenu.parentPage = this;
		popupmenu.owner = owner;
		popupmenu.selected = selected;
		popupmenu.repaintAt();
		// index is reused here for this group's item count. Unless the owner is a BrowserCanvas,
		// each item flag in this group is cleared once the child is open.
		if(!(owner instanceof BrowserCanvas) && (index=CommandText.getItemCount(groupId)) > 0)
		{
			for(int count = 0; count < index; count++) {
				CommandText.setItemFlag(CommandText.getItem(groupId, count), false);
			}
		}
	}

	public final void update() {
		int count;
		// Sets every item flag in the group back to true before the owner's onTick sees the group.
		if ((count=CommandText.getItemCount(groupId)) > 0) {
			for (int i = 0; i < count; i++) {
				CommandText.setItemFlag(CommandText.getItem(groupId, i), true);
			}
		}
		if (owner != null) {
			owner.onTick(groupId);
		}
	}

	private int availableHeight() {
		int h = 0;
		// Uses the screen height minus the softkey bar when an overlay is visible or the menu is
		// not selected; otherwise it uses the content height.
		if ((ScreenCanvas.isOverlayVisible()) || (!selected)) {
			h = ScreenCanvas.m_Height - ScreenCanvas.getInstance().softkeyBarHeight;
		} else {
			h = ScreenCanvas.getInstance().getContentHeight();
		}
		return h;
	}

	/**
	 * With nothing selected it returns true without acting. An enabled submenu opens a child; any
	 * other item sends its action code. The result is always true.
	 */
	private boolean activateSelected() {
		int t = 0;
		if ((selectedIndex == -1) || (!hasGroup())) return true;
		t = CommandText.getItem(groupId, selectedIndex);
		if (CommandText.isEnabled(t) && CommandText.isSubmenu(t)) {
			openSubmenu();
			return true;
		}
		return sendToParent(CommandText.getAction(t));
	}

	private boolean hasGroup() {
		if (groupId < 0) return false;
		return true;
	}

	public final boolean hasParentMenu() {
		if (parent == null) return false;
		if (parent instanceof PopupMenu) return true;
		return false;
	}

	/**
	 * Pointer codes: 1029 activates the selection, 1030 marks a nested menu dirty, 1031 opens a
	 * submenu, 1032 moves up and 1033 moves down. 1101 goes to the screen as 1100 and returns
	 * without repainting bounds.
	 */
	public final void onPointer(int i, int j) {
		switch (i) {
		case 1029:
			activateSelected();
			break;

		case 1030:
			if (hasParentMenu()) markDirty();
			break;

		case 1031:
			if ((selectedIndex != -1) && (hasGroup())) {
				i = CommandText.getItem(groupId, selectedIndex);
				if (CommandText.isEnabled(i) && CommandText.isSubmenu(i)) {
					openSubmenu();
				}
			}
			break;

		case 1032:
			// In a browser-owned menu, moving up from the group's default item hands focus to
			// dialog page 283 and leaves no selection.
			if ((owner instanceof BrowserCanvas) && (selectedIndex == CommandText.getDefaultIndex(groupId))) {
				Element addressBar = ScreenCanvas.getInstance().findDialogPage(283);
				if (addressBar != null) {
					addressBar.repaintAt();
					addressBar.onShow();
				}
				selectedIndex = -1;
			}
			else if(selectedIndex != -1) {
				// Direction 1 searches backward for an enabled item; any other value, such as 6,
				// searches forward.
				moveSelection(selectedIndex-1, 1);
			}
			break;

		case 1033:
			if(selectedIndex != -1) {
				// In a browser-owned menu, moving down from the last item does nothing; other
				// menus wrap to the top.
				if((selectedIndex != (CommandText.getItemCount(groupId)-1)) || (!(owner instanceof BrowserCanvas))) {
					moveSelection(selectedIndex+1, 6);
				}
			}
			break;

		case 1101:
			ScreenCanvas.getInstance().handleKey(1100, j);
			return;

		}
		paintBounds();
	}

	public final void onSize(int code) {
		if (parentPage != null) {
			parentPage.onSize(code);
		}
	}

	public final void onPointerDown(int i, int j) {}
	public final void tick() {}

	public final void onKey(int key) {
		// Keys 7 and 4 mark the menu dirty, 5 activates the selection, and any other key goes to
		// parentPage.
		if (7 == key || 4 == key) {
			markDirty();
		} else if (5 == key) {
			activateSelected();
		} else {
			sendToParent(key);
		}
	}

	public final void paint(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The clip is widened by 2 pixels so the shadow can be drawn in a two-pixel strip right of
		// the menu; the caller's clip is restored at the end.
		g.setClip(x, y, this.width+2, this.height+2);
		g.translate(x, y);

		// Draw shadow
		g.setColor(0x000000);
		g.fillRect(0, 0, this.width, this.height+1);

		g.setColor(0xEFEFEF);
		g.drawLine(this.width, 0, this.width, 0);
		g.setColor(0xEFFFFF);
		g.drawLine(this.width+1, 0, this.width+1, 0);

		g.setColor(0xBFBFBF);
		g.drawLine(this.width, 1, this.width, 1);
		g.setColor(0xDFDFDF);
		g.drawLine(this.width+1, 1, this.width+1, 1);

		g.setColor(0x9F9F9F);
		g.drawLine(this.width, 2, this.width, 2);
		g.setColor(0xCFCFCF);
		g.drawLine(this.width+1, 2, this.width+1, 2);

		g.setColor(0x7F7F7F);
		g.drawLine(this.width, 3, this.width, this.height);
		g.setColor(0xAFAFAF);
		g.drawLine(this.width+1, 3, this.width+1, this.height);

		g.translate(-x, -y);
		// Narrows the clip back to the menu itself before the body is painted.
		g.setClip(x, y, this.width, this.height);
		g.translate(x, y);

		g.setFont(font);

		// Fill the menu with the background color
		g.setColor(backColor);
		g.fillRect(1, 1, this.width-2, this.height-1);

		g.setColor(0xEFEFEF);
		g.fillRect(0, 0, this.width, this.height);

		g.setColor(0xB60000);
		g.drawRect(0, 0, this.width, this.height);

		int ty = 2;
		String s;

		if (hasGroup())
		{
			int m = CommandText.getItemCount(groupId);
			if (m > 0) {
				for (int j = 0; j < m; j++) {
					if (selectedIndex == j) {
						if (CommandText.isEnabled(CommandText.getItem(groupId, j))) {
							g.setColor(highlightBack);
							g.fillRect(0, ty-2, width, font.getHeight()+5);
							g.setColor(textColor);
						} else {
							// A disabled selected row uses the highlight with each channel halved
							// plus 0x7F: 0x44AA33 becomes 0xA1D498.
							int b = highlightBack;
							g.setColor(0xff000000
								| ((((b >> 16)&0xFF)>>1)+0x7F << 16)
								| ((((b >>  8)&0xFF)>>1)+0x7F <<  8)
								| ((((b >>  0)&0xFF)>>1)+0x7F <<  0));
							g.fillRect(0, ty-2, width, font.getHeight()+4);
							g.setColor(textColor);
						}
					} else {
						if (!CommandText.isEnabled(CommandText.getItem(groupId, j))) {
							g.setColor(0xC5C6C7);
						} else {
							if (CommandText.isEnabled(CommandText.getItem(groupId, j))) {
								g.setColor(0x555555);
							} else if (j == previousIndex) {
								g.setColor(highlightBack);
								g.fillRect(0, ty-2, width, font.getHeight()+4);
								g.setColor(selectedColor);
							}
						}
					}

					s = CommandText.getLabel(CommandText.getItem(groupId, j));
					g.drawString(s, 12, ty+1, Graphics.LEFT|Graphics.TOP);

					// Items with children get a two-pixel-thick chevron 10 pixels right of the
					// label. Its height is forced odd, e.g. a 13-pixel font gives sd2 7 and ad2 3.
					if(CommandText.getChildCount(CommandText.getItem(groupId, j)) > 0) {
						int z = 0;
						int sd2;	// shaft delta
						int ad2;	// arrowhead delta

						sd2 = font.getHeight()-6;
						if ((sd2 & 1) == 0) sd2--;
						ad2 = sd2 / 2;

						z = 12 + g.getFont().stringWidth(s) + 10;
						g.drawLine(z, ty+4, z+ad2, ty+ad2+4);
						g.drawLine(z, ty+1+4, z+ad2-1, ty+ad2+4);

						g.drawLine(z, ty+sd2+4-1, z+ad2, ty+ad2+4);
						g.drawLine(z, ty+sd2+4-2, z+ad2-1, ty+ad2+4);
					}

					g.setColor(0xBEBEBE);
					g.drawLine(0, ty-2, this.width, ty-2);
					ty += g.getFont().getHeight()+5;
				}

				g.setColor(0xBEBEBE);
				g.drawLine(0, ty-2, width, ty-2);
			}
		}

		g.translate(0-x, 0-y);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void setFocused(boolean f) {
		selected = f;
	}

	public final void repaint(boolean flag) {
		// Read before super.repaint, which may change the menu's state.
		boolean menu = hasParentMenu();
		PopupMenu component = (PopupMenu)parent;
		super.repaint(flag);
		Element top = ScreenCanvas.getInstance().getCurrentPage();
		boolean isDialog = false;
		if((top instanceof TitleBar) && (((TitleBar)top).type == 283)) {
			isDialog = true;
		}
		Element tempPage = ScreenCanvas.getInstance().getPreviousPage(1);
		if(menu)
		{
			if(tempPage instanceof BrowserCanvas) {
				top.markDirty();
			}
			else if( (selectedIndex >= 0) || (!isDialog) ){
				int savedIndex = component.selectedIndex;
				component.repaintAt();
				component.selectedIndex = savedIndex;
			}
			else {
				component.selectedIndex = -1;
			}
		}
		else
		{
			// A top-level menu marks the top page dirty only when that page is dialog 283.
			if(isDialog) {
				top.markDirty();
			}
		}
	}

	/**
	 * First closes this menu with repaint(false), then forwards the key. If the key left the same
	 * page current, that page is resumed. Does nothing without parentPage, but still returns true.
	 */
	private boolean sendToParent(int key) {
		if (parentPage != null)
		{
			repaint(false);
			Element temp = ScreenCanvas.getInstance().getCurrentPage();
			parentPage.onKey(key);
			if (temp == ScreenCanvas.getInstance().getCurrentPage()) {
				ScreenCanvas.getInstance().resumeCurrentPage();
			}
		}
		return true;
	}

	public final void updateLayout() {
		positionPopup(x, availableHeight());
	}

	public final boolean isRootMenu() {
		if(owner instanceof BrowserCanvas) {
			return true;
		}
		return false;
	}

	private void positionPopup(int i, int j)
	{
		int k = 0;
		int l = 0;
		int menuWidth = 0;
		int menuHeight = 0;
		int l2 = 0;
		if(!hasGroup()) {
			return;
		}
		int i2;
		if(owner instanceof BrowserCanvas)
	    {
			k = -1;
	        l = SettingsForm.menuTop;
	        menuWidth = ScreenCanvas.getInstance().getWidth() + 2;
	        menuHeight = ScreenCanvas.getInstance().getHeight() - l - ScreenCanvas.getInstance().softkeyBarHeight;
	    }
	    else
	    {
	    	i2 = CommandText.getItemCount(groupId);
	        // Height is (n-1) rows of font height plus 5, plus one font height plus 3; for
	        // example, 4 items with a 12-pixel font give 51 + 15 = 66. Width is maxWidth plus 23.
	        menuHeight = (font.getHeight()+5) * (i2-1) + font.getHeight() + 2 + 1;
	        menuWidth = maxWidth + 12 + 8 + 3;
	        k = i;
	        if(!hasParentMenu()) {
	        	l = j;
	        }
	        else {
	        	// A nested menu lines up with its parent's selected row.
	        	l = parent.y + (font.getHeight()+5) * ((PopupMenu)parent).selectedIndex;
	        }
	        i2 = availableHeight();
	        // Moved up to keep the bottom edge within availableHeight.
	        if((l+menuHeight+1) > i2) {
	        	l = i2 - menuHeight - 1;
	        }
	        l2 = ScreenCanvas.getInstance().getWidth();
	        // Keeps an 8-pixel right margin: on a 240-pixel screen, a 100-pixel menu at x 150
	        // moves to 132.
	        if((i + menuWidth) >= l2 - 8) {
	        	k = l2 - menuWidth - 8;
	        }
	        // Nine tenths of the label width plus the width of "8 " and 3, the x at which child
	        // menus open.
	        popupX = (maxWidth + font.stringWidth("8 ") + 3)*9/10;
	        previousIndex = -1;
	    }
		setPosition(k, l);
		// Negative sizes, e.g. from an empty group, are clamped to 0.
		if(menuWidth < 0) menuWidth = 0;
		width = menuWidth;
		if(menuHeight < 0) menuHeight = 0;
		height = menuHeight;
	}

	public final void setGroup(int groupId) {
		this.groupId = groupId;
		if(!hasGroup()) {
			return;
		}
		int m = CommandText.getItemCount(this.groupId);
		// maxWidth only grows, so calling this again keeps the widest label seen so far.
		for (int i = 0; i < m; i++) {
			String s = CommandText.getLabel(CommandText.getItem(this.groupId, i));
			int width = font.stringWidth(s);
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		bounds[0] = -1;
		bounds[1] = 7;
	}

	/**
	 * Records previousIndex even without a group. Wraps index into 0..l-1, e.g. l 5 and index 5
	 * gives 0, then steps in the chosen direction until an item is enabled. Returning to the start
	 * means every item is disabled, so the selection becomes -1.
	 */
	public final void moveSelection(int index, int previous) {
		int l = 0;
		previousIndex = selectedIndex;
		if(!hasGroup()) {
			return;
		}
		l = CommandText.getItemCount(groupId);
		if (index < 0) {
			index = l-1;
		} else if (index >= l) {
			index = 0;
		}
		selectedIndex = index;
		while (!CommandText.isEnabled(CommandText.getItem(groupId, index))) {
			if (previous == 1) {
				index--;
			} else {
				index++;
			}
			if (index < 0) {
				index = l-1;
			} else if (index >= l) {
				index = 0;
			}
			if (selectedIndex == index) {
				selectedIndex = -1;
				return;
			}
		}
		selectedIndex = index;
	}

	public final void repaintAt() {
		int count = 0;
		// Item flags are reset only for a top-level menu; a submenu keeps the flags its parent
		// set.
		if (!hasParentMenu()) {
			if ((count=CommandText.getItemCount(groupId)) > 0)
			{
				for (int i = 0; i < count; i++) {
					CommandText.setItemFlag(CommandText.getItem(groupId, i), true);
				}
			}
		}
		if (owner != null) {
			owner.onTick(groupId);
		}
		if(groupId != -1)
		{
			// A browser-owned menu whose group has no focus index starts with nothing selected.
			if(CommandText.getFocusIndex(groupId) < 0 && owner instanceof BrowserCanvas) {
				selectedIndex = -1;
			}
			else {
				moveSelection(CommandText.getFocusIndex(groupId), 0);
			}
		}
		// Labels are measured again and the menu is positioned before the base repaint uses its
		// bounds.
		setGroup(groupId);
		int y = availableHeight();
		positionPopup(x, y);
		super.repaintAt();
	}
	static
	{
		// Every menu shares the small browser font, so all row and width math uses its metrics.
		font = BrowserCanvas.getSmallFont();
	    font.getHeight();
	}
}
