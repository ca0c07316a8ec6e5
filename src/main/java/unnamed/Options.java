/*
 * Keeps the browser's options as 110 strings in a static array indexed by the constants below,
 * filled once by the static block at the end. Defaults come from nWeb.getConfig, with a fallback
 * literal passed for each key, and records in the ChangedOptions record store are then laid over
 * them. Each value changed through setValue is flagged in changedFlags and sets dirty.
 * saveChangedOptions rewrites the store with only the flagged values, each record holding the
 * option index, the text length and then the text. mergeOptions applies groups of four strings as
 * a batch of option updates and may show a message built from them.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Options implements Palette {
    /**
     * Private constructor used only by the static block; it fills the static arrays and reads the
     * stored changes so the class is ready on first use.
     */
    private Options() {
        dirty = false;
        values = new String[110];
        initDefaults();
        loadChangedOptions();
    }

    public static final boolean isDirty() {
        return dirty;
    }

    public static final void saveChangedOptions() {
        // With no flags array nothing is marked as changed, so the store is left as it is.
        if (changedFlags == null) {
            return;
        }

        try {
            RecordStore store = RecordStore.openRecordStore("ChangedOptions", true);
            // The store is emptied and then rewritten whole, so each option ends up with at most
            // one record.
            AddressBook.clearRecords(store);

            for (int i = 0; i < 110; i++) {
                if (changedFlags[i]) {
                    String value = values[i] == null ? "" : values[i];
                    // Record layout: a 4-byte option index, a 4-byte text length, then the text
                    // from offset 8; a null value is saved as an empty string.
                    byte[] record = new byte[8 + value.length()];
                    int offset = RecordHeader.writeInt(i, record, 0);
                    // The offset returned by each writeInt is used as the start of the next field.
                    RecordHeader.writeString(value, record, RecordHeader.writeInt(value.length(), record, offset));
                    store.addRecord(record, 0, record.length);
                }
            }

            store.closeRecordStore();
            // dirty is cleared only after every record was written; any exception leaves it set.
            dirty = false;
        } catch (Exception ignored) {
            // Options stay unsaved.
        }
    }

    private static void loadChangedOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("ChangedOptions", false);
            // Flags are allocated only when the store exists; without it changedFlags stays null
            // until the first setValue.
            changedFlags = new boolean[110];
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                byte[] record = store.getRecord(id);
                int optionId = RecordHeader.readInt(record, 0);
                int length = RecordHeader.readInt(record, 4);
                // Records with an index of 110 or more, or with a negative length, are skipped.
                if (optionId < 110 && length >= 0) {
                    // Overrides the default that initDefaults set, since the constructor ran it
                    // first.
                    values[optionId] = new String(record, 8, length);
                    changedFlags[optionId] = true;
                }
            }
            enumeration.destroy();
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException ignored) {
            // No changed options store: use defaults.
        } catch (Exception ignored) {
            // Keep defaults.
        }
    }

    public static final void resetChangedOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("ChangedOptions", false);
            AddressBook.clearRecords(store);
            store.closeRecordStore();
        } catch (RecordStoreException ignored) {
            // No store to reset: defaults are enough.
        }

        // Without flags a later save does nothing until an option is set again; slots that
        // initDefaults does not assign keep their current values.
        changedFlags = null;
        initDefaults();
    }

    private static void initDefaults() {
        values[HOME_URL] = nWeb.getConfig("Home", "http://portal.example/3gsm/p.htm");
        values[HOST] = nWeb.getConfig("Host", "demo1.portal.example");
        values[PORT] = nWeb.getConfig("Port", "80");
        values[SECURE_PORT] = nWeb.getConfig("SecurePort", "443");
        values[TABLES] = nWeb.getConfig("Tables", "Disabled");
        values[JAVASCRIPT] = nWeb.getConfig("JavaScript", "Enabled");
        values[JAVASCRIPT_CHANGED] = nWeb.getConfig("JavaScriptChanged", "Enabled");
        values[COOKIES] = nWeb.getConfig("Cookies", "Enabled");
        values[ENGINE] = "";
        values[APP_TITLE] = nWeb.getConfig("AppTitle", "Mobile Browser");
        values[LOADED_URL] = nWeb.getConfig("LastLoadedUrl", "");
        values[OPRG_HOST_KEYPAD] = nWeb.getConfig("LockHost", "Disabled");
        values[OPRG_HOME_KEYPAD] = nWeb.getConfig("LockHomePage", "");
        values[DEVICE_ID] = nWeb.getConfig("DeviceId", "");
        values[CONFIG_UPDATE_ID] = nWeb.getConfig("ConfigUpdateId", "");
        values[MAX_PDU_SIZE] = nWeb.getConfig("MaxPduSize", "0");

        // The UAoption text is mapped to a code: Vision gives 0, OviBrowser gives 1, and any other
        // text gives 2.
        String uaOption = nWeb.getConfig("UAoption", "Vision");
        if (uaOption.equals("Vision")) {
            values[USER_AGENT_MODE] = "0";
        } else if (uaOption.equals("OviBrowser")) {
            values[USER_AGENT_MODE] = "1";
        } else {
            values[USER_AGENT_MODE] = "2";
        }
        values[LAST_VISITED] = "";
        values[LOCATION] = nWeb.getConfig("Location", "Enabled");
        values[SCREEN_SPLIT] = "";
        values[CHUNKED_ENCODING] = nWeb.getConfig("TransferEncodingChunked", "Enabled");
        values[PROXY] = nWeb.getConfig("Proxy", "Enabled");
        values[MEDIA_LANGUAGE] = nWeb.getConfig("Language", "en");
        values[MEDIA_LANGUAGE_CHANGED] = nWeb.getConfig("LanguageChanged", "Disabled");
        values[PROXYLESS_URL] = nWeb.getConfig("ProxylessUrlList", "http://portal.example/3gsm/xhtml");
        values[STARTUP] = nWeb.getConfig("StartupScreen", Integer.toString(3));
        values[IMAGES] = nWeb.getConfig("ImageScreen", "2");
        values[BIT_DEPTH] = nWeb.getConfig("BitDepth", "1");
        values[SCROLL] = nWeb.getConfig("PageScroll", "1");
        values[POPUP_MENU] = nWeb.getConfig("PopUpMenu", "Enabled");
        values[NAV_FOLDER] = nWeb.getConfig("NavFolder", "Enabled");
        values[AUTOJUMP] = nWeb.getConfig("AutoJump", "Enabled");
        values[AUTOJUMP_ALERTS] = nWeb.getConfig("AutoJumpAlert", Integer.toString(3));
        values[SNAPSHOT_VIEW] = nWeb.getConfig("SnapshotView", "Disabled");
        values[SNAPSHOT_VIEW_HIDDEN] = nWeb.getConfig("SnapshotViewHidden", "Enabled");
        values[INLINE_TEXT] = nWeb.getConfig("InlineText", "Enabled");
        values[QUICKVIEW_OPTION] = nWeb.getConfig("QuickViewOption", "Disabled");
        values[DROPDOWN_BLK_SIZE] = nWeb.getConfig("DropDownBlockSize", "100");
        values[TIME] = nWeb.getConfig("Time", "1");
        values[INITIAL_LAYOUT_VIEW] = nWeb.getConfig("InitialViewLayout", "0");
        values[SAVED_COOKIES] = "";
        values[PROXY_HTTP] = "";
        values[LAST_TYPED_URL] = "";
        values[PAGE_VIEWS] = "0";
        values[BYTES_TRANSFERRED] = "0";
        values[OTA_VERSION] = nWeb.getConfig("OTASettingsVersionId", "1.0");
        values[SSBC] = "2";
        values[SAVED_VERSION] = "";
        values[FONT_SIZE] = nWeb.getConfig("FontSize", String.valueOf(0));
        values[VID_NATIVE_SUPPORT] = nWeb.getConfig("VidNativeSupport", "Disabled");
        values[CACHE_REC_SIZE] = nWeb.getConfig("CacheRecordSize", String.valueOf(32768));
        values[CACHE_SIZE] = nWeb.getConfig("CacheSize", String.valueOf(524288));
        // A config value of exactly 1 becomes Enabled; anything else becomes Disabled.
        values[DV_DEFAULT_VIEW_MODE] = nWeb.getConfig("DefViewModeIsDV", "1").equals("1") ? "Enabled" : "Disabled";
        values[DVFONTHASH] = nWeb.getConfig("DVFontHash", "");
        values[PAGEVIEWPERC] = "30";
        // The default is 12 * 60 * 1000 = 720000, stored as text.
        values[POPUP_ALERT_MSG_INTERVAL] = nWeb.getConfig("PopupMsgInterval", Integer.toString(12 * 60 * 1000));
        values[POPUP_ALERT_MSG_COUNTER] = nWeb.getConfig("PopupMsgCounter", Integer.toString(1));
        values[USE_REVERSE_PROXY] = nWeb.getConfig("UseReverseProxy", "Disabled");
    }

    public static final String getValue(int index) {
        // An index past the array gives an empty string; a slot that was never assigned gives
        // null, and a negative index throws.
        if (index >= values.length) {
            return "";
        }
        return values[index];
    }

    public static final int getBitDepth() {
        // Throws NumberFormatException if the stored text is not an integer; getIntValue returns
        // -1 instead.
        return Integer.parseInt(values[BIT_DEPTH]);
    }

    public static final int getLanguageIndex(boolean forceLoad) {
        // A negative cached value means the index has not been computed yet.
        if (languageIndex < 0) {
            refreshLanguageIndex();
        }
        return languageIndex;
    }

    public static final void refreshLanguageIndex() {
        try {
            // If the lookup throws NumberFormatException, the index falls back to 0; through
            // finally, loadStrings runs in every case.
            languageIndex = Localization.indexOfLocale(values[MEDIA_LANGUAGE]);
        } catch (NumberFormatException ex) {
            languageIndex = 0;
        } finally {
            Localization.loadStrings();
        }
    }

    public static final void setValue(int index, String newValue) {
        setValueAndNotify(index, newValue, false);
    }

    public static final void setValueAndNotify(int index, String newValue, boolean immediate) {
        if (index < values.length) {
            // An equal value returns early: no flag is set, dirty is not marked and the language
            // is not refreshed.
            if (values[index] != null && values[index].equals(newValue)) {
                return;
            }

            values[index] = newValue;
            if (changedFlags == null) {
                changedFlags = new boolean[110];
            }

            if (index == USER_AGENT_MODE) {
                // Runs after the new value is stored.
                BrowserCanvas.buildVersionString();
            }

            changedFlags[index] = true;
            dirty = true;
        }

        // A non-immediate language change also reloads the strings through refreshLanguageIndex;
        // the immediate path only recomputes the index.
        if (index == MEDIA_LANGUAGE && !immediate) {
            refreshLanguageIndex();
        } else if (index == MEDIA_LANGUAGE && immediate) {
            languageIndex = Localization.indexOfLocale(values[MEDIA_LANGUAGE]);
        }
    }

    public static final int getIntValue(int index) {
        String value = getValue(index);
        try {
            // Returns -1 when the text is not an integer, for example the default Enabled of
            // COOKIES, while the default of CACHE_SIZE parses to 524288.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Entries come in groups of four strings: option index, new value, force flag and message
     * line. For example, {"20", "fr", "noforce", ""} leaves the language alone if index 20 is
     * already flagged as changed, and otherwise sets it to fr.
     */
    public static final synchronized void mergeOptions(Vector entries) {
        boolean dirtyFlag = false;
        StringBuffer textBuffer = null;
        for (int i = 0; i < entries.size(); i += 4) {
            try {
                int id = Integer.parseInt((String) entries.elementAt(i));
                String value = (String) entries.elementAt(i + 1);
                String trailer = (String) entries.elementAt(i + 3);

                // Non-empty message lines are gathered one per line and shown together after the
                // loop.
                if (!trailer.equals("")) {
                    if (textBuffer == null) {
                        textBuffer = new StringBuffer();
                    }
                    textBuffer.append(trailer).append("\n");
                }

                String forceFlag = (String) entries.elementAt(i + 2);
                // noforce, in any letter case, keeps an option that is already flagged as changed.
                if (forceFlag != null && forceFlag.toLowerCase().equals("noforce")) {
                    if (changedFlags != null && changedFlags[id]) {
                        continue;
                    }
                }

                setValue(id, value);
                // Set even when setValue found the value unchanged, so any applied group triggers
                // the version update below.
                dirtyFlag = true;
            } catch (NumberFormatException ex) {
                // Skip the invalid entry and the one after it.
                i += 4;
            }
        }

        if (textBuffer != null) {
            BrowserCanvas.getInstance();
            BrowserCanvas.showMessage(textBuffer);
        }

        // OTA_VERSION is written through setValue, so it is flagged and marks dirty like any other
        // change.
        if (dirtyFlag) {
            String newActivation = SoftKeyLabels.getInstance().getVersion(1);
            setValue(OTA_VERSION, newActivation);
        }
    }

    // Index constants
    public static final int APP_TITLE = 8;
    public static final int AUTOJUMP = 50;
    public static final int AUTOJUMP_ALERTS = 75;
    public static final int CACHE_REC_SIZE = 97;
    public static final int CACHE_SIZE = 96;
    public static final int CHUNKED_ENCODING = 18;
    public static final int CONFIG_UPDATE_ID = 13;
    public static final int COOKIES = 6;
    public static final int PAGE_VIEWS = 56;
    public static final int DEVICE_ID = 12;
    public static final int DROPDOWN_BLK_SIZE = 91;
    public static final int DV_DEFAULT_VIEW_MODE = 100;
    public static final int DVFONTHASH = 101;
    public static final int ENGINE = 7;
    public static final int FONT_SIZE = 85;
    public static final int HOME_URL = 0;
    public static final int HOST = 1;
    public static final int IMAGES = 25;
    public static final int INITIAL_LAYOUT_VIEW = 38;
    public static final int INLINE_TEXT = 29;
    private static final int JAVASCRIPT = 5;
    private static final int JAVASCRIPT_CHANGED = 37;
    public static final int LAST_VISITED = 15;
    private static final int LOADED_URL = 9;
    private static final int LOCATION = 16;
    private static final int MAX_PDU_SIZE = 14;
    public static final int MEDIA_LANGUAGE = 20;
    public static final int MEDIA_LANGUAGE_CHANGED = 21;
    public static final int NAV_FOLDER = 39;
    public static final int OPRG_HOME_KEYPAD = 11;
    public static final int OPRG_HOST_KEYPAD = 10;
    public static final int OTA_VERSION = 70;
    public static final int LAST_TYPED_URL = 52;
    public static final int BIT_DEPTH = 26;
    public static final int PAGEVIEWPERC = 108;
    public static final int SAVED_VERSION = 80;
    private static final int POPUP_ALERT_MSG_COUNTER = 103;
    private static final int POPUP_ALERT_MSG_INTERVAL = 102;
    public static final int POPUP_MENU = 28;
    public static final int PORT = 2;
    public static final int BYTES_TRANSFERRED = 57;
    public static final int PROXY = 19;
    public static final int PROXYLESS_URL = 22;
    public static final int PROXY_HTTP = 54;
    public static final int SAVED_COOKIES = 51;
    public static final int QUICKVIEW_OPTION = 30;
    public static final int SCREEN_SPLIT = 17;
    public static final int SCROLL = 27;
    public static final int SECURE_PORT = 3;
    public static final int SNAPSHOT_VIEW_HIDDEN = 69;
    public static final int SNAPSHOT_VIEW = 53;
    public static final int SSBC = 72;
    public static final int STARTUP = 24;
    public static final int TABLES = 4;
    public static final int TIME = 90;
    /**
     * 109 is the highest index, which is why the arrays hold 110 slots.
     */
    public static final int USER_AGENT_MODE = 109;
    public static final int USE_REVERSE_PROXY = 106;
    public static final int VID_NATIVE_SUPPORT = 92;

    /**
     * Set by setValueAndNotify and cleared only by a successful save.
     */
    private static boolean dirty;
    /**
     * Stays -1 until refreshLanguageIndex or an immediate language change computes it.
     */
    private static int languageIndex = -1;
    /**
     * Declared before the static block so this null initializer runs first; placed after the
     * block, it would erase the array the constructor built.
     */
    private static String[] values = null;
    /**
     * Indexed like values; null until a stored changes record set is found or the first value is
     * set.
     */
    private static boolean[] changedFlags = null;

    // Runs after the fields above are initialised.
    static {
        new Options();
    }
}
