package unnamed;

// The soft-key commands and the on-canvas menus (PopupMenu): labels are ids into Strings,
// item codes are the actions BrowserCanvas.onSize handles.
public final class CommandText {

    // Menu items are handed out as ITEM + code, apart from the soft-key ids:
    // item 23 (desktop view) and soft key 23 (history panel menu) share their number.
    private static final int ITEM = 100;

    // Soft keys: id, label, key code sent to the page (-1: opens the menu group of the same id)
    private static final int[][] SOFT_KEYS = {
        {4, 120, 4},      // OK on a dialog or form
        {5, 92, 5},       // Delete the selected list entry
        {6, 17, 6},       // Stop loading
        {7, 117, 7},      // Back (also closes a menu)
        {12, 18, 12},     // View the focused image
        {13, 19, 13},     // Open the focused image
        {14, 150, 14},    // Exit, on the start page without history
        {21, 98, -1},     // Options: start page, favourites panel
        {22, 98, -1},     // Options: start page
        {23, 98, -1},     // Options: start page, history panel
        {24, 98, -1},     // Options: any other page
        {29, 20, 78},     // slide show paused: play
        {30, 21, 79},     // slide show running: pause
        {31, 48, 80}      // slide show: close on the shown image
    };

    // Menu items: code, label, sub-menu group (-1: the code is the action)
    private static final int[][] ITEMS = {
        {18, 47, -1},     // Page info (screen 230)
        {19, 45, -1},     // Mobile view
        {20, 36, -1},     // Settings
        {21, 37, -1},     // Traffic data
        {22, 38, -1},     // About
        {23, 46, -1},     // Desktop view
        {28, 40, -1},     // Report issue
        {29, 39, -1},     // Feedback
        {36, 22, -1}, {37, 44, 32}, {38, 41, -1}, {39, 134, 33}, {40, 150, -1},
        {41, 32, 17}, {42, 22, -1}, {43, 44, 32}, {44, 134, 33}, {45, 150, -1},
        {46, 32, 17}, {47, 22, -1}, {48, 44, 32}, {49, 30, -1}, {50, 134, 33}, {51, 150, -1},
        {52, 32, 17}, {53, 22, -1}, {54, 44, 32}, {55, 27, -1}, {56, 25, -1}, {57, 26, -1},
        {58, 134, 33}, {59, 150, -1}
    };

    // Menu groups: id, index at which Up leaves the menu for the address bar (-1: none),
    // index selected on opening (-1: none, the address bar keeps the focus), item codes
    private static final int[][] GROUPS = {
        {17, -1, 0, 18, 19},                          // View (19 and 23 take turns)
        {21, 0, -1, 36, 37, 38, 39, 40},              // favourites panel: delete bookmark
        {22, 0, -1, 41, 42, 43, 44, 45},              // start page
        {23, 0, -1, 46, 47, 48, 49, 50, 51},          // history panel: clear history
        {24, 0, -1, 52, 53, 54, 55, 56, 57, 58, 59},  // page: add bookmark, reload, forward
        {32, -1, 0, 20, 21},                          // Tools
        {33, -1, 0, 22, 29, 28}                       // Help
    };

    // Per item code: enabled by the owner page (onTick), active while no sub-menu covers it
    private static final boolean[] enabled = new boolean[ITEM];
    /**
     * Both flags are indexed by item code (0..99), not by item id; every code starts enabled and
     * active.
     */
    private static final boolean[] active = new boolean[ITEM];

    static {
        for (int i = 0; i < ITEM; i++) {
            enabled[i] = true;
            active[i] = true;
        }
    }

    /**
     * Linear search on the first column; the first matching row wins and null means the id is
     * absent.
     */
    private static int[] find(int[][] table, int id) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == id) {
                return table[i];
            }
        }
        return null;
    }

    private static int[] findItem(int item) {
        // Ids below ITEM are soft keys, so they never match a menu item row.
        return item >= ITEM ? find(ITEMS, item - ITEM) : null;
    }

    // Label of a soft key or of a menu item from getItem; null for an unknown id
    public static final String getLabel(int id) {
        // For example, 123 reads item code 23 (label 46) and 23 reads soft key 23 (label 98).
        int[] row = id >= ITEM ? find(ITEMS, id - ITEM) : find(SOFT_KEYS, id);
        return row != null ? Strings.get(row[1]) : null;
    }

    // A soft key that opens a menu
    public static final boolean opensMenu(int id) {
        return find(GROUPS, id) != null;
    }

    /**
     * An unknown id, or a soft key whose code is -1, is passed through unchanged; for example, 29
     * maps to 78 and 21 stays 21.
     */
    public static final int toKeyCode(int id) {
        int[] row = find(SOFT_KEYS, id);
        return row != null && row[2] >= 0 ? row[2] : id;
    }

    public static final int getItemCount(int group) {
        int[] row = find(GROUPS, group);
        // The first three columns are id, Up index and opening index, so group 17 has 2 items.
        return row != null ? row.length - 3 : 0;
    }

    /**
     * Returns an item id, not a code; for example, group 17 at index 1 gives 119. An unknown group
     * or an out-of-range index gives -1.
     */
    public static final int getItem(int group, int index) {
        int[] row = find(GROUPS, group);
        if (row == null || index < 0 || index >= row.length - 3) {
            return -1;
        }
        return ITEM + row[3 + index];
    }

    public static final boolean isEnabled(int item) {
        int code = item - ITEM;
        // Soft key ids (below ITEM) and ids past 199 always count as disabled.
        return code >= 0 && code < ITEM && enabled[code] && active[code];
    }

    /**
     * Takes a bare item code (0..99), unlike setItemFlag and isEnabled, which take ITEM + code.
     */
    public static final void setEnabled(int code, boolean value) {
        if (code >= 0 && code < ITEM) {
            enabled[code] = value;
        }
    }

    // In the group, item code show takes the place of hide
    public static final void setCommands(int group, int hide, int show) {
        // This rewrites the shared static GROUPS row in place, so the swap lasts until swapped
        // back. For example, setCommands(17, 19, 23) makes View list 18, 23.
        int[] row = find(GROUPS, group);
        if (row == null) {
            return;
        }
        for (int i = 3; i < row.length; i++) {
            if (row[i] == hide) {
                row[i] = show;
            }
        }
        // The shown code is enabled even when hide was not in the row, but not when the group is
        // unknown.
        setEnabled(show, true);
    }

    public static final boolean isSubmenu(int item) {
        return getGroupId(item) >= 0;
    }

    /**
     * Gives -1 for soft key ids and for items whose code is itself the action.
     */
    public static final int getGroupId(int item) {
        int[] row = findItem(item);
        return row != null ? row[2] : -1;
    }

    public static final int getChildCount(int item) {
        int group = getGroupId(item);
        return group >= 0 ? getItemCount(group) : 0;
    }

    /**
     * Takes an item id (ITEM + code), not a bare code.
     */
    public static final void setItemFlag(int item, boolean value) {
        int code = item - ITEM;
        if (code >= 0 && code < ITEM) {
            active[code] = value;
        }
    }

    public static final int getAction(int item) {
        // Does no range check, so a soft key id gives a negative result.
        return item - ITEM;
    }

    public static final int getDefaultIndex(int group) {
        int[] row = find(GROUPS, group);
        // Column 1 is the index at which Up leaves the menu; column 2 is read by getFocusIndex.
        return row != null ? row[1] : -1;
    }

    public static final int getFocusIndex(int group) {
        int[] row = find(GROUPS, group);
        return row != null ? row[2] : -1;
    }
}
