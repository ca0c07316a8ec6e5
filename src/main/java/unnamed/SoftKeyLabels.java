/*
 * Singleton that holds update URLs with their versions in two slots, a queue of page URLs with a
 * flag word per entry, and a mode byte. setUpdate stores a version and URL when the version
 * differs from the stored or configured one, queueUrl adds URLs not already queued, and flushQueue
 * later hands either a stored update URL or one queued page to BrowserCanvas.
 */
package unnamed;

import java.util.Vector;

// Keeps a settings update (its version and URL) and a queue of pages to load in the background
public final class SoftKeyLabels implements Palette {
    private String[] versions;

    private String[] urls;

    /**
     * Parallel to pendingFlags: entry i of each belongs together and both are removed together.
     */
    private Vector pendingUrls;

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
        this.versions = new String[2];
        this.urls = new String[2];
        this.pendingUrls = new Vector(0);
        this.pendingFlags = new Vector(0);
    }

    public final void queueUrl(String url, int value) {
        // A URL already queued is ignored; each new entry gets flag word 32784, which includes the
        // 32768 bit that flushQueue checks.
        if (!this.pendingUrls.contains(url)) {
            this.pendingUrls.addElement(url);
            this.pendingFlags.addElement(new Integer(32784));
        }
    }

    /**
     * Slot -1 gives null; other slots index the versions array directly.
     */
    public final String getVersion(int i) {
        if (i != -1) {
            return this.versions[i];
        }
        return null;
    }

    public final void setUpdate(int i, String version, String url) {
        // The version is always compared with and stored in slot 1
        int slot = 1;
        String string = this.getVersion(slot);
        if (string == null) {
            if (slot == 0) {
                string = Options.getValue(78);
            } else if (slot == 1) {
                string = Options.getValue(Options.OTA_VERSION);
            } else {
                return;
            }
        }
        boolean bl;
        // With a dash in the stored version only a version with the same prefix that differs is
        // accepted; e.g. stored "2-5" takes "2-6" but not "3-1" or "7", while stored "5" takes any
        // version other than "5".
        int dashIndex = string.indexOf('-');
        if (dashIndex != -1) {
            String prefix = string.substring(0, dashIndex);
            int versionDash = version.indexOf('-');
            bl = versionDash != -1 && prefix.equals(version.substring(0, versionDash))
                    ? !string.equals(version) : false;
        } else {
            bl = !string.equals(version);
        }
        if (bl && slot >= 0) {
            this.versions[slot] = version;
            this.urls[slot] = url;
        }
    }

    // Loads a pending settings update, or else the first queued page that may
    // be loaded now
    public final void flushQueue() {
        BrowserSession adapter = BrowserSession.getInstance();
        boolean bl = adapter.connected;
        int pendingCmd = -1;
        for (int i = 0; i < 2; ++i) {
            if (this.urls[i] == null) {
                continue;
            }
            pendingCmd = i;
            break;
        }
        if (pendingCmd == -1) {
            this.pendingUrls.isEmpty();
        }
        // A stored update URL wins and is loaded only while connected; when one exists but there
        // is no connection, the queue loop below does not run either, since pendingCmd is already
        // set.
        if (pendingCmd != -1 && bl) {
            String totalValues = pendingCmd != -1 ? this.urls[pendingCmd] : null;
            BrowserCanvas.getInstance().loadUrlWithFlags(totalValues,
                    8192);
            this.urls[pendingCmd] = null;
        } else if (!this.pendingUrls.isEmpty()) {
            for (int i = 0; pendingCmd == -1 && i < this.pendingUrls.size();
                    ++i) {
                String string = (String) this.pendingUrls.elementAt(i);
                int totalDelay = ((Integer) this.pendingFlags.elementAt(i)).intValue();
                // Without a connection, entries carrying bit 32768 stay queued; the first loadable
                // entry is removed, loaded with 8192 added, and ends the loop by setting
                // pendingCmd.
                if (!bl && (totalDelay & 32768) != 0) {
                    continue;
                }
                this.pendingUrls.removeElementAt(i);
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
        // -1 and 0 are stored as given, 3 resets the mode to -1, and any other value is ignored.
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
