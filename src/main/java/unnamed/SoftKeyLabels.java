package unnamed;

import java.util.Vector;

// Keeps the two soft-key labels with their values and a queue of pending keys
public final class SoftKeyLabels implements Palette {
    private String[] labels;

    private String[] values;

    private Vector pendingKeys;

    private Vector pendingFlags;

    private Object lastOwner;

    public byte mode;

    private static SoftKeyLabels instance = null;

    public static final SoftKeyLabels getInstance() {
        if (instance == null) {
            instance = new SoftKeyLabels();
        }
        return instance;
    }

    private SoftKeyLabels() {
        this.lastOwner = null;
        this.mode = -1;
        this.labels = new String[2];
        this.values = new String[2];
        this.pendingKeys = new Vector(0);
        this.pendingFlags = new Vector(0);
    }

    public final void queueKey(String title, int value) {
        if (!this.pendingKeys.contains(title)) {
            this.pendingKeys.addElement(title);
            this.pendingFlags.addElement(new Integer(32784));
        }
    }

    public final String getLabel(int i) {
        if (i != -1) {
            return this.labels[i];
        }
        return null;
    }

    public final void setLabel(int i, String lbl, String value) {
        // The label is always compared with and stored in slot 1
        int slot = 1;
        String string = this.getLabel(slot);
        if (string == null) {
            if (slot == 0) {
                string = Options.getValue(78);
            } else if (slot == 1) {
                string = Options.getValue(70);
            } else {
                return;
            }
        }
        boolean bl;
        int dashIndex = string.indexOf('-');
        if (dashIndex != -1) {
            String prefix = string.substring(0, dashIndex);
            int lblDash = lbl.indexOf('-');
            bl = lblDash != -1 && prefix.equals(lbl.substring(0, lblDash))
                    ? !string.equals(lbl) : false;
        } else {
            bl = !string.equals(lbl);
        }
        if (bl && slot >= 0) {
            this.labels[slot] = lbl;
            this.values[slot] = value;
        }
    }

    // Loads a pending soft-key value, or else the first queued key that may
    // be loaded now
    public final void flushQueue() {
        BrowserSession adapter = BrowserSession.getInstance();
        boolean bl = adapter.enabled;
        int pendingCmd = -1;
        for (int i = 0; i < 2; ++i) {
            if (this.values[i] == null) {
                continue;
            }
            pendingCmd = i;
            break;
        }
        if (pendingCmd == -1) {
            this.pendingKeys.isEmpty();
        }
        if (pendingCmd != -1 && bl) {
            String totalValues = pendingCmd != -1 ? this.values[pendingCmd] : null;
            BrowserCanvas.getInstance().loadUrlWithFlags(totalValues,
                    8192);
            this.values[pendingCmd] = null;
        } else if (!this.pendingKeys.isEmpty()) {
            for (int i = 0; pendingCmd == -1 && i < this.pendingKeys.size();
                    ++i) {
                String string = (String) this.pendingKeys.elementAt(i);
                int totalDelay = ((Integer) this.pendingFlags.elementAt(i)).intValue();
                if (!bl && (totalDelay & 32768) != 0) {
                    continue;
                }
                this.pendingKeys.removeElementAt(i);
                this.pendingFlags.removeElementAt(i);
                BrowserCanvas.getInstance().loadUrlWithFlags(string,
                        totalDelay | 8192);
                BrowserCanvas.getInstance().setPageState((byte) 6,
                        string, null);
                pendingCmd = i;
            }
        }
    }

    public final void setMode(byte value) {
        switch (value) {
        case -1:
        case 0: {
            this.mode = value;
            return;
        }
        case 3: {
            this.mode = -1;
            return;
        }
        default: {
            return;
        }
        }
    }
}
