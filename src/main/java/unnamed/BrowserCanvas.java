/*
 * Runs the browser's page screen. At class load it picks fonts and device quirks; after that it
 * turns typed addresses, links, menu commands and keys into ResourceEntry requests and turns their
 * replies into shown pages. A load passes through dispatchRequest, BrowserSession.startConnection,
 * handleResponse and finishResponse. Along the way setPageState moves pageState through 0 (sent),
 * 1 or 2 (document or image data), 3 (done, then -1), 6 (background) and 100 (error), and paint
 * draws a progress bar from counters kept by setChunkSizes, setTotalChunks and addProgress.
 * Follow-up requests wait in pendingResponse until finishResponse sends them. History, favorites
 * and typed addresses live in lazily opened AddressBook stores.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Only getInstance builds one, since the constructor is private, and keeps it in the static
 * instance field. The page type 199 given to TitleBar is the value paint tests super.type against
 * and maybeShowHint tests the current page's type against.
 */
public final class BrowserCanvas extends TitleBar implements Palette, CommandListener
{
    public static boolean debugConsole = false;
    public static boolean fullscreenDisabled = false;
    /**
     * Address last loaded from the address entry, after lookup in the previous-addresses store.
     * setPageState(3) stores the finished page's raw data under this key.
     */
    private String previousUrl = null;
    // size codes of the small, medium and large font sets, one nibble each
    private static int fontSizeCodes = 0x421;
    /**
     * Follow-up request built while a reply is handled: a login retry, a dialog answer, a resent
     * post, a font table or an out-of-memory retry. finishResponse dispatches it and clears it
     * once the current load ends.
     */
    private ResourceEntry pendingResponse = null;
    /**
     * Set once an out-of-memory retry has been queued. While it is set, setPageState(100) shows no
     * alert. finishResponse clears it when a load ends without an out-of-memory error.
     */
    private boolean outOfMemoryShown = false;
    private static String startPageUrl = "file://start.html";
    /**
     * Key/value pairs persisted in option 49 as key=value items joined by the 0x1E character.
     * loadStartPage parses them, and getMetaValue and setMetaValue read and rewrite them.
     */
    private Hashtable metaTable = null;
    private Alert errorAlert = new Alert(null);
    /**
     * Set by checkValue when a page panel loads a URL into the current page. loadUrl copies it
     * into entry.internalNav, canRepaint stays false while it is set, and finishLoadUi clears it
     * instead of repainting the progress strip.
     */
    private boolean pendingNavigation = false;
    /**
     * Request flags of the last local file page. showComponent reads them for file pages in place
     * of currentRequest.requestFlags; the -1 that goHistory stores makes showComponent leave the
     * history alone.
     */
    private int pendingFlags;
    public static boolean noChunking = false;
    public static boolean underlineAnchors = false;
    public static boolean forceNoBold = nWeb.getConfig("disableBold", "").equals("true");
    private static boolean disableItalic = nWeb.getConfig("disableItalic", "").equals("true");
    private static boolean disableSmallFont = nWeb.getConfig("disableSmallFont", "").equals("true");
    private static boolean useDefaultFonts = true;
    public static int deviceMaker = 0;
    public static int deviceModel = 0;
    public static boolean motorolaLnf = false;
    public static boolean forceFullCanvas = false;
    /**
     * Id stamped on each new ResourceEntry and local ParseContext. It is bumped before every
     * request except a loadUrl call whose flags are exactly 8192.
     */
    public volatile int requestCounter = 0;
    private KeyMapper keyMapper = new KeyMapper();
    public String lastKey = null;
    /**
     * Set only by getInstance. beginPrompt checks it for null before touching the canvas.
     */
    public static BrowserCanvas instance;
    public static boolean disableTimers = false;
    public static boolean disableHints = false;
    public ResourceEntry currentRequest;
    /**
     * A quarter of the bar width, from layoutStatusBar. paint scales the creeping fill by
     * progressScale / 32 once it reaches 32.
     */
    private int progressScale = 0;
    /**
     * Climbs by one per paint in states 0 and 1, up to the smaller of 32 and progressScale. This
     * gives the bar a creeping fill before any size is known.
     */
    private byte progressStep = 0;
    private Timer progressTimer = null;
    /**
     * Load phase: -1 idle, 0 request sent, 1 document data, 2 image data, 3 done (set back to -1
     * at once), 4 visible part loaded, 5 navigation locked, 6 background reply, 100 error. Only
     * setPageState, setTotalChunks and the constructor's initial value set it.
     */
    public byte pageState = -1;
    /**
     * Pages viewed in this run; setPageState(3) counts only network pages, and buildAboutText
     * reports the count.
     */
    private int pageViews = 0;
    private long transferredBytes = 0L;
    public String pendingUrl;
    public static boolean showErrorPage = true;
    /**
     * Time after which the per-period hint budget hintsLeft may be refilled; -1 means no deadline
     * is armed.
     */
    private long hintDeadline = -1L;
    /**
     * Remaining hints overall, persisted in the AUTOJUMP_ALERTS option; -1 means it has not been
     * read yet.
     */
    public static byte hintCount = -1;
    private static byte hintsLeft = 0;
    /**
     * One-shot timer armed by setPageState(4) to run ScheduledRefreshTask after 300 ms. State 3,
     * closePage and onStart cancel it.
     */
    private Timer loadTimer = null;
    /**
     * While true, addProgress stops adding bytes, so the jump that state 4 made is not counted
     * twice.
     */
    private boolean loadTimerActive = false;
    public static String deviceIdentity;
    public static String versionString;
    private static Font defaultFont;
    private static Font smallFont;
    private static Font largeFont;
    public static Font bodyFont;
    private static Font linkFont;
    private static Font italicFont;
    private static Font menuFontBase;
    public static Object smallFontSet;
    public static Object smallBoldSet;
    private static Object smallItalicSet;
    private static Object smallBoldItalicSet;
    public static Object mediumFontSet;
    public static Object mediumBoldSet;
    private static Object mediumItalicSet;
    private static Object mediumBoldItalicSet;
    public static Object largeFontSet;
    public static Object largeBoldSet;
    private static Object largeItalicSet;
    private static Object largeBoldItalicSet;
    private boolean scrollToggle = true;
    private AddressBook favoritesStore;
    private AddressBook historyStore;
    private AddressBook previousAddressesStore;
    private Form inputForm;
    private TextEntryForm inputDialog;
    private short softKeyBarHeight = 16;
    public ImageElement currentImage;
    private Font menuFont = null;
    private int menuFontHeight = 0;
    /**
     * Kilobyte count drawn beside the progress strip in states 1 to 4. An empty string draws
     * nothing.
     */
    private String statusText = null;
    private int statusY = 0;
    /**
     * Current pixel fill of the document part of the bar. In state 2 the image progress is added
     * on top of it.
     */
    private int barFill = 0;
    /**
     * Fill used in state 2: barFill plus chunkStep pixels for each loaded image.
     */
    private int nextBarFill = 0;
    /**
     * Number of images expected in state 2, from setTotalChunks. The state 4 jump uses bytesTotal
     * - bytesLoaded.
     */
    private int bytesTotal = 0;
    /**
     * Images or units counted so far by addProgress.
     */
    private int bytesLoaded = 0;
    /**
     * Makes the next state-1 paint draw maxBarFill once; the paint then clears it.
     */
    private boolean progressFinished = false;
    /**
     * Bytes per pixel in state 1, set by setChunkSizes, or pixels per image in state 2, set by
     * setTotalChunks. Both keep it at least 1 except for the small-total division in
     * setTotalChunks.
     */
    private int chunkStep = 0;
    /**
     * Pixel limit of the document part: the full width, or half of it when images load afterwards.
     */
    private int maxBarFill = 0;
    /**
     * Byte count last given to setProgress; paint uses it to size the state-1 fill.
     */
    private int progressTotal = 0;
    /**
     * Lets canRepaint draw the strip in states other than 1 and 2. resetLoadState sets it and
     * finishLoadUi clears it.
     */
    private boolean progressVisible = false;
    private int progressHeight = 0;
    private int progressWidth = 0;
    private int progressY = 0;
    private int progressX = 0;
    private int rightEdge = 0;
    private Timer blinkTimer = null;
    /**
     * Empty array used only as a monitor, so the overlay check and its reset in releaseCanvasLock
     * happen as one step.
     */
    private int[] lock = new int[0];
    /**
     * Set by setPageState(5). While it is true, resetLoadState and setProgress return early and
     * canRepaint is false. setPageState -1 or 0 clears it.
     */
    private boolean navigationLocked = false;
    /**
     * Set by detachPage; the next setPageState(3) consumes it to record the finished page in
     * history, previous addresses and favorites.
     */
    private boolean pendingSave = false;
    // the page on screen came over https: padlock, and requests without a URL of their own stay secure
    public static boolean secure = false;
    // https straight to the proxy (its SecurePort); blocked once the user goes on without it; ready after the first good reply
    public static boolean secureEnabled = false;
    public static boolean secureBlocked = false;
    public static boolean secureReady = false;
    // BrowserPage animation worker bookkeeping across pause and resume
    public static boolean loadActive = false;
    public static boolean loadQueued = false;
    // password boxes without the PASSWORD constraint
    public static boolean plainPasswords = false;
    // measure free memory by probing the heap (Max-Heap-Size-KB) instead of Runtime.freeMemory()
    public static boolean useProbedHeap = false;
    // a soft key was pressed since start
    public static boolean userInteracted = false;
    // system font for the characters a bitmap font set lacks
    public static Object fallbackFont = null;

    /**
     * Runs once when the class loads, before any instance exists. It reads the app properties for
     * chunking, underlining, device ids and font sizes, then guesses the device when no maker id
     * is given, then builds every Font and font set the getters return. Any exception in the first
     * block ends that block, so later reads in it, such as the font sizes, keep their defaults.
     */
    static
    {
        deviceMaker = 0;
        deviceModel = 0;
        try
        {
            String chunking;
            noChunking = (chunking = nWeb.instance.getAppProperty("Velvavio-Force-No-Chunking")) != null
                    && chunking.equals("true");
            String underline;
            underlineAnchors = (underline = nWeb.instance.getAppProperty("Velvavio-Force-Underline-Anchor")) != null
                    && underline.equals("true");
            forceNoBold = nWeb.getConfig("disableBold", "").equals("true");
            String makerId;
            // The maker property holds a number, optionally followed by a space and free text. For
            // "3 abc", deviceMaker is 3 and deviceIdentity is "abc". With no space, sep is -1, so
            // the whole trimmed value serves as both the number text and the identity.
            if ((makerId = nWeb.instance.getAppProperty("Velvavio-Device-Maker-ID")) != null)
            {
                String value;
                int sep = (value = makerId.trim()).indexOf(' ');
                deviceIdentity = value.substring(sep + 1);
                if (sep >= 0)
                {
                    value = value.substring(0, sep);
                }
                deviceMaker = Integer.parseInt(value);

                String model;
                // The model property has the same layout and is read only when a maker id is
                // given. Its text part is appended to deviceIdentity after a semicolon, so "3 abc"
                // and "7 xyz" give the identity "abc;xyz" and deviceModel 7.
                int modelSep = (model = nWeb.instance.getAppProperty("Velvavio-Device-Model-ID").trim()).indexOf(' ');
                deviceIdentity = deviceIdentity + ";" + model.substring(modelSep + 1);
                // buildVersionString runs here because deviceIdentity is complete at this point
                // and versionString may append it.
                buildVersionString();
                if (modelSep >= 0)
                {
                    model = model.substring(0, modelSep);
                }
                if (model != null)
                {
                    deviceModel = Integer.parseInt(model);
                }
            }
            // Each font property may replace one nibble of fontSizeCodes: 0 for the small set, 1
            // for medium and 2 for large (see parseFontSize).
            parseFontSize(0, nWeb.getInstance().getAppProperty("DV-Font-Small"));
            parseFontSize(1, nWeb.getInstance().getAppProperty("DV-Font-Medium"));
            parseFontSize(2, nWeb.getInstance().getAppProperty("DV-Font-Large"));
        }
        catch (Throwable t)
        {
        }

        // Without a maker property, the device is guessed from the platform property and from
        // which vendor classes load. Each successful class probe overwrites deviceMaker, so a
        // later match wins, and a matching platform prefix then sets maker 3 with a model code
        // taken from the prefix list.
        String os = System.getProperty("microedition.platform");
        if (deviceMaker == 0)
        {
            // The class probes are skipped for one exact platform string.
            if (os == null || !os.equals("SonyEricssonP900/JAVASDK"))
            {
                try
                {
                    Class.forName("com.motorola.graphics.j3d.Graphics3D");
                    deviceMaker = 1;
                }
                catch (Exception e)
                {
                }

                try
                {
                    if (os.startsWith("Nokia6280"))
                    {
                        deviceModel = 1;
                    }
                    Class.forName("com.nokia.mid.ui.FullCanvas");
                    deviceMaker = 2;
                    forceFullCanvas = true;
                }
                catch (Exception e)
                {
                }

                try
                {
                    Class.forName("com.samsung.util.LCDLight");
                    deviceMaker = 4;
                }
                catch (Exception e)
                {
                }
            }

            if (os != null && os.startsWith("SonyEricsson"))
            {
                deviceMaker = 3;
                if (os.startsWith("SonyEricssonK700i"))
                {
                    deviceModel = 1;
                }
                else if (os.startsWith("SonyEricssonK750i"))
                {
                    deviceModel = 2;
                }
                else if (os.startsWith("SonyEricssonW810i"))
                {
                    deviceModel = 4;
                }
                else if (os.startsWith("SonyEricssonW900i"))
                {
                    deviceModel = 5;
                }
                else if (os.startsWith("SonyEricssonV600i"))
                {
                    deviceModel = 6;
                }
                else if (os.startsWith("SonyEricssonM600i"))
                {
                    deviceModel = 7;
                }
                else if (os.startsWith("SonyEricssonK608i"))
                {
                    deviceModel = 9;
                }
                else if (os.startsWith("SonyEricssonK800"))
                {
                    deviceModel = 8;
                }
                else if (os.startsWith("SonyEricssonK850"))
                {
                    deviceModel = 10;
                }
                else if (os.startsWith("SonyEricssonW950"))
                {
                    deviceModel = 11;
                }
                else if (os.startsWith("SonyEricssonW850i"))
                {
                    deviceModel = 13;
                }
                else if (os.startsWith("SonyEricssonK610"))
                {
                    deviceModel = 12;
                }
            }
        }
        // Full-canvas mode is also forced for maker 2, for platform strings whose lower-case form
        // contains the OS name tested here, and for model codes 7 and 11.
        if (deviceMaker == 2 ||
            (os != null && os.toLowerCase().indexOf("symbian") != -1) ||
            deviceModel == 7 ||
            deviceModel == 11)
        {
            forceFullCanvas = true;
        }

        int menuStyle;

        // The menu font keeps whichever of bold and italic is not disabled. With both allowed it
        // is bold and italic; with both disabled it is plain.
        if (forceNoBold && !disableItalic)
        {
            menuStyle = Font.STYLE_ITALIC;
        }
        else if (!forceNoBold && disableItalic)
        {
            menuStyle = Font.STYLE_BOLD;
        }
        else if (forceNoBold && disableItalic)
        {
            menuStyle = Font.STYLE_PLAIN;
        }
        else
        {
            menuStyle = Font.STYLE_BOLD | Font.STYLE_ITALIC;
        }

        // The default, body, italic and menu fonts use the small size unless small fonts are
        // disabled, in which case they use medium. smallFont is created at SIZE_MEDIUM, so it is
        // the middle size despite its name.
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, disableSmallFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        bodyFont = Font.getFont(Font.FACE_SYSTEM, forceNoBold ? Font.STYLE_PLAIN : Font.STYLE_BOLD, disableSmallFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        italicFont = Font.getFont(Font.FACE_SYSTEM, disableItalic ? Font.STYLE_PLAIN : Font.STYLE_ITALIC, disableSmallFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        linkFont = Font.getFont(Font.FACE_SYSTEM, forceNoBold ? Font.STYLE_PLAIN : Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, forceNoBold ? Font.STYLE_PLAIN : Font.STYLE_BOLD, Font.SIZE_LARGE);
        menuFontBase = Font.getFont(Font.FACE_SYSTEM, menuStyle, disableSmallFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);

        // Built from whichever of bold and italic is allowed, so with both disabled the
        // bold-italic sets come out plain.
        int boldItalicStyle = 0;

        if (!forceNoBold)
        {
            boldItalicStyle = Font.STYLE_BOLD;
        }

        if (!disableItalic)
        {
            boldItalicStyle |= Font.STYLE_ITALIC;
        }

        // Size code 2 or 4 moves the small set to medium or large, and 8 makes all four variants
        // share TextFont.getDefault(). Any other code, including the default 1, keeps SIZE_SMALL.
        // The medium and large sets below follow the same scheme with their own nibble.
        int smallCode = getFontSizeCode(0);
        int smallSize = Font.SIZE_SMALL;
        switch (smallCode)
        {
            case 2:
                smallSize = Font.SIZE_MEDIUM;
                break;
            case 4:
                smallSize = Font.SIZE_LARGE;
                break;
            case 8:
                smallBoldSet = smallFontSet = TextFont.getDefault();
                smallItalicSet = smallFontSet;
                smallBoldItalicSet = smallFontSet;
                break;
            default:
                break;
        }
        // The system-font variants are built only when no TextFont was chosen; otherwise the
        // custom set assigned in the switch would be overwritten.
        if (smallCode != 8)
        {
            smallFontSet = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, smallSize);
            smallBoldSet = Font.getFont(Font.FACE_SYSTEM, forceNoBold ? Font.STYLE_PLAIN : Font.STYLE_BOLD, smallSize);
            smallItalicSet = Font.getFont(Font.FACE_SYSTEM, disableItalic ? Font.STYLE_PLAIN : Font.STYLE_ITALIC, smallSize);
            smallBoldItalicSet = Font.getFont(Font.FACE_SYSTEM, boldItalicStyle, smallSize);
        }

        int mediumCode = getFontSizeCode(1);
        int mediumSize = Font.SIZE_MEDIUM;
        switch (mediumCode)
        {
            case 1:
                mediumSize = Font.SIZE_SMALL;
                break;
            case 4:
                mediumSize = Font.SIZE_LARGE;
                break;
            case 8:
                mediumBoldSet = mediumFontSet = TextFont.getDefault();
                mediumItalicSet = mediumFontSet;
                mediumBoldItalicSet = mediumFontSet;
                break;
            default:
                break;
        }
        if (mediumCode != 8)
        {
            mediumFontSet = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, mediumSize);
            mediumBoldSet = Font.getFont(Font.FACE_SYSTEM, forceNoBold ? Font.STYLE_PLAIN : Font.STYLE_BOLD, mediumSize);
            mediumItalicSet = Font.getFont(Font.FACE_SYSTEM, disableItalic ? Font.STYLE_PLAIN : Font.STYLE_ITALIC, mediumSize);
            mediumBoldItalicSet = Font.getFont(Font.FACE_SYSTEM, boldItalicStyle, mediumSize);
        }

        int largeCode = getFontSizeCode(2);
        int largeSize = Font.SIZE_LARGE;
        switch (largeCode)
        {
            case 1:
                largeSize = Font.SIZE_SMALL;
                break;
            case 2:
                largeSize = Font.SIZE_MEDIUM;
                break;
            case 8:
                largeBoldSet = largeFontSet = TextFont.getDefault();
                largeItalicSet = largeFontSet;
                largeBoldItalicSet = largeFontSet;
                break;
            default:
                break;
        }
        if (largeCode != 8)
        {
            largeFontSet = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, largeSize);
            largeBoldSet = Font.getFont(Font.FACE_SYSTEM, forceNoBold ? Font.STYLE_PLAIN : Font.STYLE_BOLD, largeSize);
            largeItalicSet = Font.getFont(Font.FACE_SYSTEM, disableItalic ? Font.STYLE_PLAIN : Font.STYLE_ITALIC, largeSize);
            largeBoldItalicSet = Font.getFont(Font.FACE_SYSTEM, boldItalicStyle, largeSize);
        }

        // The start page property falls back to the bundled start page when it is absent.
        // isStartPage and pickTarget compare against this value.
        if ((startPageUrl = nWeb.getInstance().getAppProperty("Velvavio-Start-PageUrl")) == null)
        {
            startPageUrl = "file://start.html";
        }
    }

    /**
     * Maps a size name (any case) to 1, 2, 4 or 8 and writes it into the nibble for the given set.
     * A null or unknown name leaves fontSizeCodes unchanged. Example: "large" for set 0 masks
     * 0x421 to 0x420 and ORs in 4, giving 0x424, so getFontSizeCode(0) returns 4 and the small set
     * uses SIZE_LARGE.
     */
    private static void parseFontSize(int set, String sizeName)
    {
        if (sizeName != null)
        {
            int sizeCode = 0;
            if (sizeName.equalsIgnoreCase("small"))
            {
                sizeCode = 1;
            }
            else if (sizeName.equalsIgnoreCase("medium"))
            {
                sizeCode = 2;
            }
            else if (sizeName.equalsIgnoreCase("large"))
            {
                sizeCode = 4;
            }
            else if (sizeName.equalsIgnoreCase("custom"))
            {
                sizeCode = 8;
            }

            if (sizeCode != 0)
            {
                switch (set)
                {
                    case 0:
                        fontSizeCodes &= 0xFF0;
                        break;
                    case 1:
                        fontSizeCodes &= 0xF0F;
                        sizeCode <<= 4;
                        break;
                    case 2:
                        fontSizeCodes &= 0x0FF;
                        sizeCode <<= 8;
                        break;
                    default:
                        break;
                }
                fontSizeCodes |= sizeCode;
            }
        }
    }

    /**
     * Reads one nibble back: set 1 gives bits 4–7, set 2 gives bits 8–11, and any other value
     * gives bits 0–3. With the default 0x421 the three sets give 1, 2 and 4.
     */
    private static int getFontSizeCode(int set)
    {
        switch (set)
        {
            case 1:
                return (fontSizeCodes & 0xF0) >> 4;
            case 2:
                return (fontSizeCodes & 0xF00) >> 8;
            default:
                return fontSizeCodes & 0xF;
        }
    }

    /**
     * Cancels a pending visible-part timer, so a ScheduledRefreshTask from an earlier load never
     * fires after a start.
     */
    public final void onStart()
    {
        if (loadTimer != null)
        {
            loadTimer.cancel();
            loadTimer = null;
            loadTimerActive = false;
        }
    }

    /**
     * Creates the instance on the first call and sets ScreenCanvas.currentPageId to 199 at the
     * same time; scaleFont requires that id before it applies the user's font size.
     */
    public static final BrowserCanvas getInstance()
    {
        if (instance == null)
        {
            instance = new BrowserCanvas();
            ScreenCanvas.getInstance().currentPageId = 199;
        }
        return instance;
    }

    /**
     * Version text from the app property, with deviceIdentity appended after a space unless the
     * user-agent mode option is 1.
     */
    public static final void buildVersionString()
    {
        versionString = nWeb.instance.getAppProperty("Velvavio-Version");
        if (Options.getIntValue(Options.USER_AGENT_MODE) != 1)
        {
            versionString = versionString + " " + deviceIdentity;
        }
    }

    /**
     * Returns font unchanged unless ScreenCanvas.currentPageId is 199. Otherwise FONT_SIZE option
     * 0 keeps the font and 1, 2 and 3 force small, medium and large, with face and style kept. A
     * new Font is requested only when the size changes, so option 2 applied to a medium font
     * returns the same object.
     */
    public static final Font scaleFont(Font font)
    {
        if (ScreenCanvas.getInstance().currentPageId != 199)
        {
            return font;
        }

        int setting = Integer.parseInt(Options.getValue(Options.FONT_SIZE));
        Font newFont = font;
        int size;
        int newSize = size = font.getSize();

        switch (setting)
        {
            case 0:
                return font;
            case 1:
                newSize = Font.SIZE_SMALL;
                break;
            case 2:
                newSize = Font.SIZE_MEDIUM;
                break;
            case 3:
                newSize = Font.SIZE_LARGE;
                break;
            default:
                break;
        }

        if (size != newSize)
        {
            newFont = Font.getFont(font.getFace(), font.getStyle(), newSize);
        }

        return newFont;
    }

    /**
     * Picks a font set by pixel height: up to 10 gives the small set, 11 to 16 medium, and above
     * 16 large. For example, height 12 with STYLE_BOLD gives applyStyle(mediumFontSet, bold). The
     * result is a Font or a TextFont, depending on the size codes.
     */
    public static final Object getFontObject(int height, int style)
    {
        if (height <= 10)
        {
            if (style != Font.STYLE_PLAIN)
            {
                return applyStyle(smallFontSet, style);
            }
            return smallFontSet;
        }
        if (height <= 16)
        {
            if (style != Font.STYLE_PLAIN)
            {
                return applyStyle(mediumFontSet, style);
            }
            return mediumFontSet;
        }
        if (style != Font.STYLE_PLAIN)
        {
            return applyStyle(largeFontSet, style);
        }
        return largeFontSet;
    }

    /**
     * Same height bands as getFontObject, but over system fonts only: up to 10 gives defaultFont,
     * 11 to 16 smallFont (created at medium size), and above 16 largeFont.
     */
    public static final Font getFontByHeight(int height, int style)
    {
        if (height <= 10)
        {
            if (style != Font.STYLE_PLAIN)
            {
                return applyFontStyle(defaultFont, style);
            }
            return defaultFont;
        }
        if (height <= 16)
        {
            if (style != Font.STYLE_PLAIN)
            {
                return applyFontStyle(smallFont, style);
            }
            return smallFont;
        }
        if (style != Font.STYLE_PLAIN)
        {
            return applyFontStyle(largeFont, style);
        }
        return largeFont;
    }

    /**
     * Returns a font of the same face and size, with the underline bit cleared from the style.
     */
    public static final Font stripUnderline(Font font, int size)
    {
        return Font.getFont(font.getFace(), font.getStyle() & ~Font.STYLE_UNDERLINED, font.getSize());
    }

    /**
     * Adds style to a set that may be a system Font or a TextFont, keeping the font's own style
     * bits. A style equal to just bold or just italic turns plain when that style is disabled; a
     * combined value is ORed in as given. When small fonts are off, a small size (SIZE_SMALL, or
     * TextFont.smallHeight in pixels) becomes medium.
     */
    private static Object applyStyle(Object font, int style)
    {
        if (font instanceof Font)
        {
            if (style == Font.STYLE_BOLD && forceNoBold)
            {
                style = Font.STYLE_PLAIN;
            }
            if (style == Font.STYLE_ITALIC && disableItalic)
            {
                style = Font.STYLE_PLAIN;
            }

            int size = ((Font) font).getSize();
            if (((Font) font).getSize() == Font.SIZE_SMALL && disableSmallFont)
            {
                size = Font.SIZE_MEDIUM;
            }

            return Font.getFont(((Font) font).getFace(), ((Font) font).getStyle() | style, size);
        }

        if (style == Font.STYLE_BOLD && forceNoBold)
        {
            style = Font.STYLE_PLAIN;
        }
        if (style == Font.STYLE_ITALIC && disableItalic)
        {
            style = Font.STYLE_PLAIN;
        }

        int size = ((TextFont) font).size;
        if (((TextFont) font).size == TextFont.smallHeight && disableSmallFont)
        {
            size = TextFont.mediumHeight;
        }

        return TextFont.create(((TextFont) font).face, ((TextFont) font).style | style, size);
    }

    /**
     * System-font form of applyStyle: disabled bold or italic requests become plain, and
     * SIZE_SMALL becomes SIZE_MEDIUM when small fonts are disabled. openHistory uses it to
     * underline the default font.
     */
    public static final Font applyFontStyle(Font font, int style)
    {
        if (style == Font.STYLE_BOLD && forceNoBold)
        {
            style = Font.STYLE_PLAIN;
        }

        if (style == Font.STYLE_ITALIC && disableItalic)
        {
            style = Font.STYLE_PLAIN;
        }

        int size = font.getSize();
        if (font.getSize() == Font.SIZE_SMALL && disableSmallFont)
        {
            size = Font.SIZE_MEDIUM;
        }

        return Font.getFont(font.getFace(), font.getStyle() | style, size);
    }

    public static final Font getBodyFont()
    {
        return bodyFont;
    }

    /**
     * Titles and form text share the body font, which is bold unless bold is disabled.
     */
    public static final Font getTitleFont()
    {
        return bodyFont;
    }

    public static final Font getSmallFont()
    {
        return smallFont;
    }

    public static final Font getLargeFont()
    {
        return largeFont;
    }

    public static final Font getDefaultFont()
    {
        return defaultFont;
    }

    public static final Font getFormFont()
    {
        return bodyFont;
    }

    public static final Font getItalicFont()
    {
        return italicFont;
    }

    public static final Font getMenuFont()
    {
        return menuFontBase;
    }

    public static final Font getLinkFont()
    {
        return linkFont;
    }

    /**
     * Height of the page area. The constructor sets it to the screen's page height less the title
     * bar, and loadStartPage adjusts it for compact layout and vendor look-and-feel classes.
     */
    public final int getBodyHeight()
    {
        return super.height;
    }

    /**
     * Handles the two commands of the address entry: the dialog (inputDialog) and its form
     * (inputForm). A primary command on the dialog hands its form over to inputForm, and the same
     * call then continues into the form branch below, which saves the typed text, restores the
     * display and loads it. A secondary command on the dialog drops both and returns to the page;
     * on a bare form it reopens the entry with the typed text.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (inputDialog != null)
        {
            if (command == CommandSet.secondaryCommand)
            {
                inputForm = null;
                inputDialog = null;
                ScreenCanvas.getInstance().restoreDisplay();
            }
            else if (command == CommandSet.primaryCommand)
            {
                // The form is adopted here so that the same primary command is then processed by
                // the inputForm branch within this call.
                if (inputForm == null)
                {
                    inputForm = inputDialog.form;
                }
                inputDialog = null;
            }
        }

        if (inputForm != null)
        {
            if (command == CommandSet.secondaryCommand)
            {
                showUrlEntry(((TextField) inputForm.get(0)).getString(), !Button.isSoftKeyAvailable());
                return;
            }
            if (command == CommandSet.primaryCommand)
            {
                // The text is taken from field 0 of the form that raised the command and saved as
                // LAST_TYPED_URL before inputForm is cleared.
                Options.setValue(Options.LAST_TYPED_URL, ((TextField) ((Form) displayable).get(0)).getString());
                inputForm = null;

                try
                {
                    ScreenCanvas.getInstance().restoreDisplay();
                    String url;
                    // Two about: addresses open message forms instead of loading; the second one
                    // decodes its embedded text first.
                    if ((url = Options.getValue(Options.LAST_TYPED_URL).trim()).equals("about://build"))
                    {
                        new SettingsForm(350, 35, "Proxy only midp 2.0 small", null).show();
                        return;
                    }
                    if (url.equals("about://creators"))
                    {
                        final String obfuscated = "Hm}vp!3g(}/((8*{2Fum}r(1],'\"J^/7-pq~'Mp{*&BV'4|=l$7tkfsu:N#!$5]$)!**RCdil{+N%r(*\"H](-/COrrhq+Qt&\"v+z&2Nc4c#Qljs(>S'z'/;a\")+pus6K}$rv3h\"(-201RDdwl$+Zx}!v+H^$$,1f#RjQ\"tw@V}xz*e0Af{h4Jql!{v(5d~!'658u2Ih!p-fz(+\"H_~7,)!Nwvwqr{uBYx4|*\"5CQufiqlxp%BZ%z&-&Azfejy8Rn}x3a\"Hb1&*CKrmu|z{>X*07n*!3,,iw4Oj}v$y3k\".4~/$9ids6Rr|#1_z~z)^-,*o#Rh}wv}@]vz&;n6,3mls6Sl\"~!3`\"(Jg\"64o#R||~r#@]v0z%~3Apvwm|t}v$y#v'He~:$3ukn'[l{vr'v#z+Li(+g#Rhry%x}!zFc\"%'Avfu{p|~<Yv')29k(0&-0Mjz|p-Twy)()Jg*0CXhw~j!u>[$%x/%~/Ap/#Psnt{>\\x#x$+$?i&nlq{xy<Zv)v'9k~5(10Nj}ry-fr!#x|\"Lj,2!Vylysr}&$%Fe|,?q.oj%[x:Zp%~5X|%+&5RNdw{ry-Q}t*3|78,Ppbu~'Nwyt!3X()4~:Ppbwyon$-Sv%~|.Jj*&-bhq'clo#r\"*$$Jj*&-bhq'Vncpu.Dd$~'\"(1!Vjyml!>^|x!z\"+?t.myjz}}v>^|x!z\"+?SWy:%arxzt%\"v'Hh($+*moj'Y}nsr3Wx-}(&5.0Pnomt-er{z{$Jj*.*!Pn{lsr{}Bb($0'&Ajpujsrv<]r\"~-z;h65.bq4Unxn}{t5j/\"%\"14wlh6Wt!p}3h!&2+\"Prm|f'Pp!ry|\"(1Jm\"6-b#Rlutx$v)0x)Jm\":*m#Ght:]wz!5_~02*230Ufum&-Rr+v\"z+(Ns.dkfym+Qp~|*z#Jo0%.o#\\puwvp~Bg(\"\"1?e*dnjy8](p!3e|-/8Nt&nxjs)Nut(#|Fl|1\"+CGdypvl<bt$+-9^.57*s2Xjx!#/]x*x&Jp&$3!Sf{}p!$\"#Dj#|(--&!Gmy~#n>d|$();e6190Vyl!p-fy|+'~6Lr8*!Sfsvp!>et*!z;p&,9{2Yoxxn$1[v2*0'Nu-ppfz)Ynryuv+Ho(/$CCxxo8_||1e~-|%(&Pxed~'\\l{vr'Dm$+~:Agppf6`ty{zt$7]6$3P{jqklwr-\\rBm.~;p61";
                        final StringBuffer sb = new StringBuffer(obfuscated.length());
                        // rotating-shift decode of the embedded text
                        int shift = 7;
                        for (int i = 0, size = obfuscated.length(); i < size; i++)
                        {
                            int ch;
                            // A character that falls below 32 after the shift is moved up by 94,
                            // so it wraps back into the printable range.
                            if ((ch = obfuscated.charAt(i) - shift) < 32)
                            {
                                ch = ch + 126 - 32;
                            }
                            sb.append((char) ch);

                            // The shift advances by two and wraps: 7, 9, … 35, then (36 % 36) + 1
                            // = 1, 3, … So it is always odd and cycles through 18 values.
                            shift = (shift + 1) % 36 + 1;
                        }
                        new SettingsForm(350, 35, sb.toString(), null).show();
                        return;
                    }
                    if (!url.equals("http://") && url.length() > 0)
                    {
                        int index;
                        if ((index = getPreviousAddresses().indexOf(3, url)) != -1)
                        {
                            url = getPreviousAddresses().getAddress(index);
                            getPreviousAddresses().touchEntry(index);
                        }
                        else
                        {
                            getPreviousAddresses().putEntry(url, url, true, null, -1, false);
                        }
                        // Kept so that setPageState(3) can attach the page's raw data to this
                        // previous-address entry once the load finishes.
                        previousUrl = url;
                        loadUrlInternal(url, 32, 0, null, null, false);
                    }
                    return;
                }
                catch (Exception e)
                {
                    return;
                }
            }
        }
    }

    /**
     * Page type 199 goes to TitleBar, and width and height come from ScreenCanvas, with the height
     * less the title bar. rightInset is read from an app property through StringUtil.parseInt with
     * 5 as its second argument and is forced to be odd: 6 becomes 5, while 5 or 7 stay as they
     * are.
     */
    private BrowserCanvas()
    {
        super(199);
        ScreenCanvas.getInstance().getWidth();
        ScreenCanvas.getInstance();
        super.width = ScreenCanvas.getInstance().getWidth();
        super.height = ScreenCanvas.getInstance().getPageHeight(this) - super.barHeight;
        if (((TitleBar.rightInset = (byte) StringUtil.parseInt(nWeb.instance.getAppProperty("Velvavio-SB-Width"), 5)) & 1) == 0)
        {
            TitleBar.rightInset--;
        }
    }

    /**
     * One-time setup after construction. On a version change, the previous-address store is opened
     * before SAVED_VERSION is updated, so openStore still sees the mismatch and reseeds it; the
     * host and font hash options are reset too. Then commands, the meta table, the soft-key height
     * and the font metrics are set up, the height is corrected, and an empty placeholder Component
     * is installed if no page exists yet.
     */
    public final void loadStartPage()
    {
        String versionNumber;
        if ((versionNumber = nWeb.instance.getAppProperty("Velvavio-Version")) != null
            && !TitleBar.getOption(Options.SAVED_VERSION).equals(versionNumber))
        {
            previousAddressesStore = getPreviousAddresses();
            Options.setValue(Options.SAVED_VERSION, versionNumber);
            Options.setValue(Options.HOST, nWeb.getConfig("Host", "demo1.example"));
            Options.setValue(Options.DVFONTHASH, nWeb.getConfig("DVFontHash", ""));
        }

        CommandSet.initCommands();
        super.selected = ScreenCanvas.getInstance().compactLayout;
        metaTable = StringUtil.parseMap(Options.getValue(49), '\u001e', '=');
        softKeyBarHeight = (short) ScreenCanvas.getInstance().softkeyBarHeight;
        // In compact layout no title bar is drawn for this page type (see paint), so its height
        // goes back to the page area.
        if (ScreenCanvas.getInstance().compactLayout)
        {
            super.height += super.barHeight;
        }

        // The presence of a vendor look-and-feel class takes 13 px from the page height; failing
        // that, a vendor call class takes 10 px.
        try
        {
            Class.forName("com.motorola.iden.lnf.LookAndFeel");
            motorolaLnf = true;
            super.height -= 13;
        }
        catch (Exception e)
        {
        }

        if (!motorolaLnf)
        {
            try
            {
                Class.forName("com.motorola.iden.call.GenericCall");
                super.height -= 10;
            }
            catch (Exception e)
            {
            }
        }

        // When italic is disabled, italicFont was built plain at construction, so the menu font is
        // plain in both cases.
        if (nWeb.getConfig("disableItalic", "").equals("true"))
        {
            menuFont = italicFont;
        }
        else
        {
            menuFont = defaultFont;
        }

        // The strip is 4 px shorter than the bar; layoutStatusBar places it at y = 2, leaving 2 px
        // above and below.
        progressHeight = super.barHeight - 4;
        menuFontHeight = menuFont.getHeight();

        if (ScreenCanvas.getInstance().compactLayout)
        {
            int w = ScreenCanvas.getInstance().getWidth();
            ScreenCanvas.getInstance().getHeight();
            layoutStatusBar(w);
        }
        else
        {
            int w = ScreenCanvas.getInstance().getWidth();
            ScreenCanvas.getInstance().getHeight();
            layoutStatusBar(w);
        }

        // Touches the session singleton so it exists before the first request.
        BrowserSession.getInstance();
        if (super.page == null)
        {
            super.page = new Component();
            super.page.onResize(super.width, super.height);
            super.page.setBackground(ScreenCanvas.BACKGROUND_COLOR);
        }

        super.bounds[0] = -1;
    }

    /**
     * Makes component the shown page and records it in PageHistory. The old page's viewport is
     * saved first, so back navigation can restore it, and the old page gets onLoad only if history
     * no longer holds it as the current view. The history direction comes from the request flags
     * (0x400 forward, 0x200 back, matching goHistory's 1024 and 512), or from pendingFlags for
     * local file pages. With neither a request nor pendingFlags of 0 or more, history is not
     * touched.
     */
    private void showComponent(Component component)
    {
        component.parent = this;
        if (currentRequest != null)
        {
            component.isCached = currentRequest.revalidate;
        }
        // The old page is kept before the viewport save and the results panel load, because the
        // onLoad check below compares against it after super.page has moved on.
        Component oldPage = super.page;
        saveCurrentPage();
        ResultsPanel.getInstance().loadFrom(component);
        Component currentView = PageHistory.instance.getCurrentView();

        if (oldPage != null && oldPage != component && oldPage != currentView)
        {
            oldPage.onLoad();
        }

        if (super.page != null)
        {
            super.page.onFocus();
        }

        super.page = component;
        // the padlock follows the page: secure when its reply came over https (HtmlRenderer marks ssl markup too)
        if (currentRequest != null && currentRequest.secure)
        {
            component.isSelected = true;
        }
        secure = component.isSelected;
        component.onResize(super.width, super.height);
        component.setRange(0, super.barHeight);

        if (component != null)
        {
            setPageImage(component.image);

            // Local file pages have no currentRequest, so their direction comes from pendingFlags,
            // which openLocalPage sets.
            if (currentRequest != null || component.isFileUrl && pendingFlags >= 0)
            {
                int flags;
                if (component.isFileUrl)
                {
                    flags = pendingFlags;
                }
                else
                {
                    flags = currentRequest.requestFlags;
                }

                if ((flags & 0x400) != 0)
                {
                    PageHistory.instance.goForward();
                    PageHistory.instance.setCurrentView(component);
                }
                else if ((flags & 0x200) != 0)
                {
                    PageHistory.instance.goBack();
                    PageHistory.instance.setCurrentView(component);
                }
                else
                {
                    // An ordinary load pushes a new history entry keyed by pickTarget's choice,
                    // together with the page URL and the component itself, so a later back or
                    // forward can show it without a network load.
                    PageHistory.instance.navigateTo(pickTarget(component.name, component.sourceName, component.index), super.page.url, component);
                }
            }
        }

        // a page from the network counts in the traffic data (setPageState 3)
        component.countVisit = !component.isFileUrl;
        // A refresh request marks the page, and hasPendingPage then reports it.
        if (currentRequest != null && currentRequest.refresh)
        {
            component.refreshed = true;
        }
    }

    public final boolean hasPendingPage()
    {
        if (super.page != null && super.page.refreshed)
        {
            return true;
        }
        return false;
    }

    /**
     * Chooses the history key for a page. It returns baseUrl when the shown page is local (a
     * source name but no URL), for link kinds 5 to 8, or when baseUrl is the start page; otherwise
     * it returns url. showComponent calls it with (name, sourceName, index) and handleResponse
     * with (requestUrl, displayUrl, kind).
     */
    private String pickTarget(String url, String baseUrl, int linkKind)
    {
        if (StringUtil.isUsable(super.page.sourceName) && !StringUtil.isUsable(super.page.url))
        {
            return baseUrl;
        }

        switch (linkKind)
        {
            case 5:
            case 6:
            case 7:
            case 8:
                return baseUrl;
            default:
                if (startPageUrl.equals(baseUrl))
                {
                    return baseUrl;
                }
                return url;
        }
    }

    /**
     * Marks pendingSave for the coming setPageState(3). For file pages and back or forward loads
     * (flag 0x400 or 0x200), it puts back the focus and scroll that saveCurrentPage stored in
     * PageHistory. A 200 reply with a URL, other than kind 23, is remembered as option 9.
     * currentRequest is cleared last, so the flag checks above still see it.
     */
    public final void detachPage()
    {
        pendingSave = true;
        if (super.page != null && (currentRequest != null || super.page.isFileUrl))
        {
            boolean restoreViewport = false;
            int flags;

            // When the page is a file page, the || stops before currentRequest is read, so a null
            // request does no harm here.
            if (super.page.isFileUrl || ((flags = currentRequest.requestFlags) & 0x400) != 0 || (flags & 0x200) != 0)
            {
                restoreViewport = true;
            }

            if (restoreViewport)
            {
                int x = PageHistory.instance.getFocusX();
                int y = PageHistory.instance.getFocusY();
                int scrollX = PageHistory.instance.getScrollX();
                int scrollY = PageHistory.instance.getScrollY();
                super.page.setBounds(x, y, scrollX, scrollY);
            }
        }

        if (currentRequest != null && currentRequest.responseCode == 200 && currentRequest.kind != 23 && currentRequest.url != null)
        {
            Options.setValue(9, currentRequest.url);
        }
        currentRequest = null;
    }

    /**
     * Passes the current page URL as referrer, except when the current page or the page before it
     * has type 281; then the load goes out with no referrer.
     */
    public final void loadUrlFromMenu(String url)
    {
        Element currentPage = ScreenCanvas.getInstance().getCurrentPage();
        Element callingPage = ScreenCanvas.getInstance().getPreviousPage(1);

        if (currentPage.type != 281 && (callingPage == null || callingPage.type != 281))
        {
            loadUrlWithReferrer(url, 0, currentPageBaseUrl());
            return;
        }

        loadUrlWithFlags(url, 0);
    }

    /**
     * Hides the loading overlay and clears the title text under lock, so two threads cannot both
     * see the overlay visible and reset it.
     */
    private void releaseCanvasLock()
    {
        synchronized (lock)
        {
            if (ScreenCanvas.isOverlayVisible())
            {
                ScreenCanvas.getInstance().titlebarText = null;
                ScreenCanvas.setOverlayVisible(false);
            }
        }
    }

    /**
     * State machine for the load UI. dispatchRequest sets 0; handleResponse sets 1, 2, 6 and 100;
     * finishResponse sets 3. The first switch updates pageState and the progress strip. The second
     * switch saves sessions and changed options after 3 and 100; after 3 it also puts pageState
     * back to -1, so isBusy reports idle.
     */
    public final void setPageState(byte state, String url, String message)
    {
        switch (state)
        {
            // -1: idle. It hides the overlay and unlocks navigation.
            case -1:
                releaseCanvasLock();
                pageState = state;
                navigationLocked = false;
                break;

            // 0: a new request. resetLoadState runs before the unlock, so a load that starts while
            // navigation is locked keeps the old counters.
            case 0:
                resetLoadState();
                navigationLocked = false;
                pageState = state;
                break;

            case 1:
                pageState = state;
                break;

            // 2: if the strip cannot be drawn and neither state 4 nor the lock is in force, the
            // page is relaid out and the state falls back to 1 with fresh counters. Otherwise
            // pageState becomes 2, unless 4 is already set, which 2 does not overwrite.
            case 2:
                if (!canRepaint() && pageState != 4 && !navigationLocked)
                {
                    super.page.onResize(super.width, super.height);
                    pageState = 1;
                    resetLoadState();
                    return;
                }
                if (pageState != 4)
                {
                    pageState = state;
                }
                break;

            case 3:
                releaseCanvasLock();
                // the page is complete: the pending "visible part loaded" (state 4, ScheduledRefreshTask) is moot
                if (loadTimer != null)
                {
                    loadTimer.cancel();
                    loadTimer = null;
                    loadTimerActive = false;
                }
                handleEvent(1);
                refreshCommands();
                updateMenuState();
                // onReset and the renderer flush run only after a normal load, not when the load
                // ended in error state 100.
                if (pageState != 100)
                {
                    HtmlRenderer.getInstance().flushIfDue();
                    super.page.onReset();
                }
                pageState = state;
                finishLoadUi();
                super.page.relayout();
                secure = super.page.isSelected;
                if (pendingSave)
                {
                    pendingSave = false;
                    if (super.page != null && super.page.storable)
                    {
                        String location = super.page.getUrl();
                        // A local page has only a source name, so that name serves as its history
                        // location.
                        if (StringUtil.isUsable(super.page.sourceName) && !StringUtil.isUsable(location))
                        {
                            location = super.page.sourceName;
                        }
                        getHistoryStore().putEntry(super.page.title, location, false, super.page.rawData, super.page.scale, false);
                        getPreviousAddresses().setEntryData(previousUrl, super.page.rawData);
                        getFavoritesStore().setEntryData(super.page.getUrl(), super.page.rawData);
                        // Only network pages count, both in the session counter and in the
                        // persisted PAGE_VIEWS option.
                        if (super.page.countVisit)
                        {
                            pageViews++;
                            Options.setValue(Options.PAGE_VIEWS, Integer.toString(Options.getIntValue(Options.PAGE_VIEWS) + 1));
                        }
                    }
                }
                break;

            // 4: arms the visible-part timer only once. The bar first jumps by the images not yet
            // loaded (bytesTotal - bytesLoaded, never negative); for example, 5 of 8 loaded adds
            // 3. loadTimerActive then stops addProgress from counting further.
            case 4:
                if (loadTimer == null)
                {
                    int remaining = 0;
                    if (bytesTotal > bytesLoaded)
                    {
                        remaining = bytesTotal - bytesLoaded;
                    }
                    addProgress(true, 0, remaining);
                    loadTimerActive = true;
                    loadTimer = new Timer();
                    loadTimer.schedule(new ScheduledRefreshTask(this), 300L);
                }
                break;

            // 5: acts only on entry into the state. It locks navigation, shows a full bar and ends
            // the loading UI; repeated calls while locked do nothing.
            case 5:
                if (pageState != state && !navigationLocked)
                {
                    navigationLocked = true;
                    releaseCanvasLock();
                    handleEvent(1);
                    pageState = state;
                    setProgress(true, 0);
                    if (super.page != null)
                    {
                        super.page.onResize(super.width, super.height);
                    }
                    finishLoadUi();
                }
                break;

            case 6:
                releaseCanvasLock();
                pageState = state;
                break;

            // 100: acts once per error. A null message uses the generic error text. A message
            // equal to Strings.get(24) opens form 240 and remembers pendingUrl when showErrorPage
            // is on; otherwise a warning alert is shown, unless an out-of-memory retry is pending.
            case 100:
                releaseCanvasLock();
                if (pageState != 100)
                {
                    if (message == null)
                    {
                        message = Strings.get(67);
                    }
                    pageState = state;
                    finishLoadUi();

                    if (message.equals(Strings.get(24)) && showErrorPage)
                    {
                        pendingUrl = url;
                        new SettingsForm(240).show();
                        break;
                    }
                    errorAlert.setTitle(Strings.get(82));
                    errorAlert.setString(message);
                    if (!outOfMemoryShown)
                    {
                        errorAlert.setTimeout(Alert.FOREVER);
                        errorAlert.setType(AlertType.WARNING);
                        ScreenCanvas.getInstance().setDisplay(errorAlert);
                    }
                }
                break;

            default:
                break;
        }

        switch (state)
        {
            // State 3 has no break and also runs the session and option saving that follows case
            // 100.
            case 3:
                pageState = -1;
                super.page.finishLoading();
            case 100:
                BrowserSession.saveSessions();
                if (Options.isDirty())
                {
                    Options.saveChangedOptions();
                }
                break;
            default:
                break;
        }
    }

    /**
     * True when the rectangle from (0,0) with size w by h meets the current clip, so paint can
     * skip areas that are not being redrawn.
     */
    private static boolean clipVisible(Graphics graphics, int x, int y, int w, int h)
    {
        return Rect.overlaps(0, 0, w, h, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    /**
     * Paints the title bar, the progress strip and the page, in that order, and drives key repeat.
     * The strip is drawn only while canRepaint is true, the type is 199, a load is active and
     * navigation is not locked. Its fill creeps in state 0 (and in state 1 before sizes are
     * known), follows bytes per chunkStep in state 1, grows per image in state 2, and is full in
     * states 3 and 4.
     */
    public final void paint(Graphics graphics)
    {
        super.frameStartTime = System.currentTimeMillis();
        try
        {
            boolean drawTitle = true;

            // In compact layout, page types 199 and 211 draw no title bar.
            if (ScreenCanvas.getInstance().compactLayout && (super.type == 199 || super.type == 211))
            {
                drawTitle = false;
            }
            if (drawTitle && clipVisible(graphics, 0, 0, ScreenCanvas.getInstance().getWidth(), super.barHeight))
            {
                paintTitleBar(graphics);
            }

            boolean progressInClip = false;

            if (canRepaint())
            {
                progressInClip = clipVisible(graphics, 0, 0, ScreenCanvas.getInstance().getWidth(), progressHeight);
            }

            if (canRepaint() && progressInClip && super.type == 199)
            {
                if (canRepaint() && pageState != -1 && !navigationLocked)
                {
                    graphics.setColor(0x276A1D);
                    graphics.setStrokeStyle(Graphics.SOLID);
                    graphics.fillRect(progressX, progressY, progressWidth, progressHeight);

                    try
                    {
                        graphics.setFont(menuFont);
                        int barY = progressY;

                        if (pageState != 3 && pageState != 4)
                        {
                            if (pageState == 0)
                            {
                                // The first paint in state 0 starts RefreshTask after 1 s,
                                // repeating every 250 ms; later paints advance the creep.
                                if (progressTimer == null)
                                {
                                    RefreshTask task = new RefreshTask(this);
                                    progressTimer = new Timer();
                                    progressTimer.schedule(task, 1000L, 250L);
                                }
                                else
                                {
                                    if (progressStep < 32 && progressStep < progressScale)
                                    {
                                        progressStep++;
                                    }
                                    if (progressScale < 32)
                                    {
                                        barFill = progressStep;
                                    }
                                    else
                                    {
                                        // Example: a 240 px screen gives progressWidth 177 and
                                        // progressScale 44; 44 / 32 is 1, so the fill is
                                        // progressStep pixels, at most 32. A 320 px screen gives a
                                        // scale of 64 and a fill of 2 × step, up to 64 pixels.
                                        barFill = progressStep * (progressScale / 32);
                                    }
                                    paintProgressBar(graphics, barFill, barY);
                                }
                            }
                            else if (pageState == 1)
                            {
                                if (progressTotal > 0)
                                {
                                    if (!progressFinished)
                                    {
                                        if (progressTimer != null)
                                        {
                                            progressTimer.cancel();
                                            progressTimer = null;
                                        }
                                        // Once setProgress has given a byte count, the creep timer
                                        // stops and the fill becomes progressScale plus bytes /
                                        // chunkStep, capped at maxBarFill. With scale 44,
                                        // chunkStep 226 and 5000 bytes, that is 44 + 22 = 66
                                        // pixels.
                                        barFill = progressScale + progressTotal / chunkStep;
                                        if (barFill > maxBarFill)
                                        {
                                            barFill = maxBarFill;
                                        }
                                    }
                                    else
                                    {
                                        // A finished flag from setProgress shows maxBarFill once
                                        // and is then cleared.
                                        barFill = maxBarFill;
                                        progressFinished = false;
                                    }
                                    paintProgressBar(graphics, barFill, barY);
                                }
                                else
                                {
                                    if (progressStep < 32 && progressStep < progressScale)
                                    {
                                        progressStep++;
                                    }
                                    if (progressScale < 32)
                                    {
                                        barFill = progressStep;
                                    }
                                    else
                                    {
                                        barFill = progressStep * (progressScale / 32);
                                    }
                                    paintProgressBar(graphics, barFill, barY);
                                }
                            }
                            else if (pageState == 2)
                            {
                                if (bytesTotal > 0 && bytesLoaded < bytesTotal)
                                {
                                    // Each loaded image adds chunkStep pixels to the document
                                    // fill.
                                    nextBarFill = barFill + chunkStep * bytesLoaded;
                                    paintProgressBar(graphics, nextBarFill, barY);
                                }
                                else if (bytesLoaded == bytesTotal)
                                {
                                    paintProgressBar(graphics, progressWidth, barY);
                                }
                            }
                        }
                        else
                        {
                            // Once done, the whole strip is filled and the document fill is reset
                            // for the next load.
                            barFill = 0;
                            paintProgressBar(graphics, progressWidth, barY);
                        }

                        graphics.setColor(0xFFFFFF);
                        // The kilobyte count is drawn right-aligned just left of the unit text,
                        // only in states 1 to 4.
                        if (statusText != null && !statusText.equals("")
                            && (pageState == 1 || pageState == 2 || pageState == 3 || pageState == 4))
                        {
                            graphics.drawString(statusText, rightEdge - menuFont.stringWidth("kb  "), statusY, Graphics.TOP | Graphics.RIGHT);
                            graphics.drawString("kb  ", rightEdge, statusY, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                // The clip goes back to ScreenCanvas's page clip, so the page below can paint its
                // full area.
                graphics.setClip(ScreenCanvas.clipLeft, ScreenCanvas.clipTop, ScreenCanvas.clipWidth, ScreenCanvas.clipHeight);
            }

            // The page is painted while holding ScreenCanvas.displayLock and is shifted below the
            // title bar. The translate is undone afterwards, so later drawing uses screen
            // coordinates again.
            synchronized (ScreenCanvas.getInstance().displayLock)
            {
                if (super.page != null)
                {
                    graphics.translate(0, super.barHeight);
                    super.page.paint(graphics);
                    graphics.translate(0, -super.barHeight);
                }
            }
        }
        catch (Throwable ex)
        {
            if (ex instanceof OutOfMemoryError)
            {
                nWeb.flushStorage();
            }
        }
        finally
        {
            // Key repeat: while a key is held (idle is false), frameStartTime is turned into this
            // frame's paint time. If the time since the last key press, less that paint time,
            // reaches keyRepeatDelay, scrollTask starts repeating the last key. Otherwise a 1×1
            // repaint is requested, so paint runs again and checks again, except while a video
            // item is focused.
            if (!super.idle)
            {
                super.frameStartTime = System.currentTimeMillis() - super.frameStartTime;
                if (System.currentTimeMillis() - super.lastKeyTime - super.frameStartTime >= TitleBar.keyRepeatDelay)
                {
                    super.frameStartTime = 0L;
                    super.scrolling = true;
                    super.scrollTask.setCommand(super.lastKeyCode);
                }
                else if (super.page == null || !(super.page.getSelected() instanceof VideoItem))
                {
                    invalidateRect(0, 0, 1, 1);
                }
            }
        }
    }

    /**
     * Lets TitleBar handle the key first, then passes the page both the mapped key code and the
     * raw one. Any error is swallowed inside this handler.
     */
    public final void onLoad(int keyCode)
    {
        try
        {
            super.onLoad(keyCode);
            if (super.page != null)
            {
                super.page.isHit(keyMapper.mapKeyCode(keyCode), keyCode);
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Opens the address entry dialog prefilled with the last typed address, rather than loading
     * anything directly.
     */
    public final void reloadCurrentPage()
    {
        showUrlEntry(Options.getValue(Options.LAST_TYPED_URL), true);
    }

    public final void loadUrlAsync(String url)
    {
        showUrlEntry(url, true);
    }

    /**
     * Opens the address entry. With useDialog, a TextEntryForm offers the previous addresses as
     * suggestions; entries not hidden get a 0x1E marker appended. The field is prefilled with
     * address, uses URL, non-predictive input in lower-case Latin mode, and this class listens for
     * its commands. Without the dialog, SettingsForm 283 is shown instead. commandAction handles
     * the result.
     */
    private void showUrlEntry(String address, boolean useDialog)
    {
        if (address == null)
        {
            address = "";
        }

        Command[] loadUrlCommands = new Command[2];
        loadUrlCommands[0] = CommandSet.primaryCommand;
        loadUrlCommands[1] = CommandSet.secondaryCommand;

        if (useDialog)
        {
            inputDialog = new TextEntryForm();
            inputDialog.wrapText = true;
        }

        String[] addrs = getPreviousAddresses().getAddresses();
        for (int i = 0; i < addrs.length; i++)
        {
            if (!getPreviousAddresses().isHidden(i))
            {
                addrs[i] = addrs[i] + "\u001e";
            }
        }

        if (!useDialog)
        {
            new SettingsForm(283).show();
            return;
        }

        TextEntryForm dialog = inputDialog;
        getPreviousAddresses().getImages();
        dialog.show(addrs, TextField.NON_PREDICTIVE | TextField.URL, Button.maxLength, null, address, this, loadUrlCommands, null, Strings.get(123), null);
        inputDialog.textField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }

    /**
     * Handles a key code and game action in this order: a * chord shortcut (handleKeyChord, then
     * handleKeyAction), repeat bookkeeping, the back key 1101, ignored game actions ±21 to ±23,
     * the page's own handling, and finally keypad access keys. Errors are swallowed.
     */
    public final void onPointer(int keyCode, int gameAction)
    {
        try
        {
            // * then a digit: a keypad shortcut
            if (handleKeyChord(keyCode) && handleKeyAction(keyCode))
            {
                return;
            }
            // These keys are remembered for paint's repeat logic. Codes 1030 and 1031 count only
            // when the maker is not 4, or is 4 with model 3.
            if (keyCode == 1032 || keyCode == 1033
                || keyCode == 1030 && (deviceMaker != 4 || deviceMaker == 4 && deviceModel == 3)
                || keyCode == 1031 && (deviceMaker != 4 || deviceMaker == 4 && deviceModel == 3)
                || keyCode == 1001 || keyCode == 1007 || keyCode == 1003 || keyCode == 1005)
            {
                super.lastKeyCode = keyCode;
                super.lastKeyTime = System.currentTimeMillis();
                super.idle = false;
            }

            if (keyCode == 1101)
            {
                goHistory(true);
                return;
            }
            if (gameAction == 21 || gameAction == 22 || gameAction == 23 || gameAction == -21 || gameAction == -22 || gameAction == -23)
            {
                return;
            }

            boolean handled = false;

            // In numeric input, digit actions 48 to 57 skip the page so that they reach the
            // access-key mapping below.
            if ((!super.numericInput || gameAction < 48 || gameAction > 57) && super.page != null)
            {
                handled = super.page.containsPoint(keyCode, gameAction);
            }

            if (!handled && super.page != null)
            {
                int keyIndex = -1;
                // Codes 1000 to 1008 map to access-key indexes 1 to 9 and 1009 to 0; 1019 and 1020
                // map to 10 and 11; printable ASCII maps to itself. Codes 1030 to 1033 go to
                // handleNavigation and set no index.
                switch (keyCode)
                {
                    case 1000:
                        keyIndex = 1;
                        break;
                    case 1001:
                        keyIndex = 2;
                        break;
                    case 1002:
                        keyIndex = 3;
                        break;
                    case 1003:
                        keyIndex = 4;
                        break;
                    case 1004:
                        keyIndex = 5;
                        break;
                    case 1005:
                        keyIndex = 6;
                        break;
                    case 1006:
                        keyIndex = 7;
                        break;
                    case 1007:
                        keyIndex = 8;
                        break;
                    case 1008:
                        keyIndex = 9;
                        break;
                    case 1009:
                        keyIndex = 0;
                        break;
                    case 1019:
                        keyIndex = 10;
                        break;
                    case 1020:
                        keyIndex = 11;
                        break;
                    case 1030:
                    case 1031:
                    case 1032:
                    case 1033:
                        handleNavigation(keyCode);
                        break;
                    default:
                        if (keyCode >= 32 && keyCode < 127)
                        {
                            keyIndex = keyCode;
                        }
                        break;
                }

                if (keyIndex >= 0)
                {
                    // When the page has no entries at indexes 0 and 8, the codes 1007, 1001, 1003
                    // and 1005 page down, up, left and right instead.
                    if (super.page != null && super.page.getEntryAt(0) == null && super.page.getEntryAt(8) == null)
                    {
                        if (keyCode == 1007)
                        {
                            super.page.pageDown(useDefaultFonts);
                        }
                        if (keyCode == 1001)
                        {
                            super.page.pageUp(useDefaultFonts);
                        }
                        if (keyCode == 1003)
                        {
                            super.page.pageLeft(useDefaultFonts);
                        }
                        if (keyCode == 1005)
                        {
                            super.page.pageRight(useDefaultFonts);
                        }
                    }

                    if (super.page != null && super.page.getEntryAt(keyIndex) != null)
                    {
                        // * taken by an access key starts no shortcut
                        super.pendingPrefix = false;
                        // The access-key entry's text is loaded like a menu link, with the usual
                        // referrer rule from loadUrlFromMenu.
                        loadUrlFromMenu(super.page.getEntryAt(keyIndex).getText());
                    }
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * In compact layout only the page area is repainted; otherwise the title bar and soft-key bar
     * are included. Both add a 4 px margin.
     */
    public final void invalidateBounds()
    {
        if (ScreenCanvas.getInstance().compactLayout)
        {
            invalidateRect(0, 0, super.width + 4, super.height + 4);
            return;
        }
        invalidateRect(0, 0, super.width + 4, super.height + 4 + super.barHeight + softKeyBarHeight);
    }

    public static void showDisplayable(Displayable nextPage)
    {
        ScreenCanvas.getInstance().setDisplay(nextPage);
    }

    public static void restoreScreen()
    {
        ScreenCanvas.getInstance().restoreDisplay();
    }

    public static void beginPrompt()
    {
        // a modal prompt takes the display, maybe over another page: leave no key held and no loading overlay on the canvas
        if (instance != null)
        {
            instance.idle = true;
            instance.releaseCanvasLock();
        }
    }

    public final void handleCommand(int command)
    {
        dispatchCommand(command, null);
    }

    /**
     * Runs command id on the focused item (getModel) of a target page. The target is the given
     * page, else the page of the page found by findPageByOwner(null) unless its type is 356, else
     * this screen's page. Ids 4, 5 and 11, and 3 with no text, submit a form or open a link menu.
     * Id 3 with text follows special addresses or links. Ids 10, 6, 9, 1, 2, 8 and 7 load, refresh
     * or open externally. An out-of-memory error flushes storage.
     */
    public final void dispatchCommand(int id, Component page)
    {
        Component targetPage = super.page;
        TitleBar previousPage;
        if ((previousPage = ScreenCanvas.getInstance().findPageByOwner(null)) != null && previousPage.type != 356)
        {
            targetPage = previousPage.page;
        }
        if (page != null)
        {
            targetPage = page;
        }

        try
        {
            TextSource item;
            // position is the item's count, or -1 without an item; openLinkMenu sends it to the
            // server.
            int position = (item = targetPage.getModel()) == null ? -1 : item.getCount();

            if (id != 4 && (id != 3 || item.getText() != null) && id != 5 && id != 11)
            {
                if (id == 3)
                {
                    if (item.getText().equals("HandlerMenu"))
                    {
                        Dispatcher.showHandlerMenu();
                    }
                    else
                    {
                        String address;
                        if ((address = item.getText()) == null)
                        {
                            openLinkMenu(position, 3);
                        }
                        else
                        {
                            // Pseudo addresses: the add-bookmark one falls through to the bookmark
                            // form after this block, the switch-view one returns doing nothing,
                            // and the named ones open menus, forms or the tips page.
                            if (!address.toLowerCase().equals("http://gotoaddbookmark/"))
                            {
                                if (!address.toLowerCase().equals("http://gotoswitchview/"))
                                {
                                    if (address.equals("http://GoToFav/"))
                                    {
                                        onSize(77);
                                        return;
                                    }
                                    if (address.equals("http://GoToHist/"))
                                    {
                                        onSize(64);
                                        return;
                                    }
                                    if (address.equals("http://GoToSettings/"))
                                    {
                                        onSize(20);
                                        return;
                                    }
                                    if (address.equals("ClrAutocomplete"))
                                    {
                                        new SettingsForm(368, 185, Strings.get(28), this).show();
                                        return;
                                    }
                                    if (address.equals("ClrHistroy"))
                                    {
                                        new SettingsForm(369, 185, Strings.get(31), this).show();
                                        return;
                                    }
                                    if (address.equals("http://GoToTips/"))
                                    {
                                        loadUrlWithFlags(nWeb.getInstance().getAppProperty("Velvavio-Tips-PageUrl"), 16384);
                                        return;
                                    }
                                    if (address.equals("http://GoToShortcuts/"))
                                    {
                                        SettingsForm settingsForm = new SettingsForm(232);
                                        settingsForm.owner = this;
                                        settingsForm.show();
                                        return;
                                    }
                                    if (address.equals("http://GoToTrafficData/"))
                                    {
                                        new SettingsForm(233).show();
                                        return;
                                    }
                                    if (address.equals("http://GoToAbout/"))
                                    {
                                        new SettingsForm(234).show();
                                        return;
                                    }
                                    // tel: links go to the platform; a failure shows a message.
                                    if (address.toLowerCase().startsWith("tel:"))
                                    {
                                        try
                                        {
                                            nWeb.getInstance().platformRequest(item.getText());
                                            return;
                                        }
                                        catch (Exception e)
                                        {
                                            InputDialog.showMessage(Strings.get(132));
                                            return;
                                        }
                                    }
                                    // mailto: links are not opened; an error alert is shown over
                                    // the current screen instead.
                                    if (address.toLowerCase().startsWith("mailto:"))
                                    {
                                        Displayable current = nWeb.display.getCurrent();
                                        Alert alert = new Alert("Device Feature", "", null, AlertType.ERROR);
                                        alert.setString(Strings.get(131));
                                        alert.setTimeout(Alert.FOREVER);
                                        ScreenCanvas.getInstance().showAlert(alert, current);
                                        return;
                                    }
                                    // A link whose resolved address has text after '#' and points
                                    // at the shown page, or whose href starts with '#', only
                                    // scrolls to the anchor through setNamedFlag. For example,
                                    // href "#top" scrolls without a load. Other fragment links
                                    // load normally.
                                    if (address.indexOf('#') != -1)
                                    {
                                        if (item instanceof Linkable)
                                        {
                                            Linkable link = (Linkable) item;
                                            String localUrl = link.getHref();
                                            String resolved;
                                            int length = (resolved = StringUtil.resolveUrl(link.getBaseUrl(), localUrl)).length();
                                            int index;
                                            if ((index = resolved.indexOf('#')) < length - 1)
                                            {
                                                String anchor = resolved.substring(index + 1);
                                                if (resolved.substring(0, index).equals(super.page != null ? super.page.url : null)
                                                    || localUrl.startsWith("#"))
                                                {
                                                    if (super.page != null)
                                                    {
                                                        super.page.setNamedFlag(anchor, false);
                                                    }
                                                    return;
                                                }
                                            }
                                        }
                                        openLink(item);
                                        return;
                                    }
                                    openLink(item);
                                }
                                return;
                            }
                            new SettingsForm(super.page.title, currentPageBaseUrl()).show();
                        }
                    }
                }
                else
                {
                    if (id == 10 || id == 6 || id == 9)
                    {
                        String url = item.getTextAt(id);
                        loadUrl(url, 0, 0, currentPageBaseUrl(), null, page, true);
                        return;
                    }
                    if (id == 1)
                    {
                        HtmlRenderer.getInstance().refreshAll();
                        return;
                    }
                    // Id 2 loads one image on its own: it takes a new request id, clears flag 2048
                    // on the element, and sends a kind-10 entry carrying the element and its tab
                    // index. Nothing happens when the image has no resolved source.
                    if (id == 2)
                    {
                        requestCounter++;
                        ((ImageElement) item).setFlag(2048, false);
                        ImageElement imgEntry = (ImageElement) item;
                        String url = imgEntry.getResolvedSource();
                        int index = imgEntry.tabIndex;
                        if (url != null)
                        {
                            ResourceEntry entry = new ResourceEntry(requestCounter, 10, 0, url, null, currentPageBaseUrl(), 8, getRightEdge(), super.height, getCurrentPageId(), -1, imgEntry);
                            entry.imageIndex = index;
                            dispatchRequest(entry);
                        }
                        return;
                    }
                    // Id 8 opens the href outside the browser. For images, flags 33554432 and
                    // 131072 choose exitAfter and direct; for links, flags 131072 and 16777216 do.
                    if (id == 8)
                    {
                        if (item instanceof ImageElement)
                        {
                            openExternal(((ImageElement) item).getHref(), ((ImageElement) item).hasFlag(33554432), ((ImageElement) item).hasFlag(131072));
                            return;
                        }
                        openExternal(((LinkItem) item).getHref(), ((LinkItem) item).hasFlag(131072), ((LinkItem) item).hasFlag(16777216));
                        return;
                    }
                    if (id == 7)
                    {
                        ResultsPanel.getInstance();
                        ResultsPanel.refreshLayout();
                    }
                }
            }
            else
            {
                // A screen item that yields UrlParams is submitted as action + '?' + query, with
                // the current page as referrer; otherwise the item position goes to openLinkMenu.
                UrlParams query = null;
                if (item instanceof BaseComponent)
                {
                    query = ((BaseComponent) item).getScreen().createItem((BaseComponent) item);
                }
                if (query != null)
                {
                    StringBuffer sb = new StringBuffer(query.action);
                    sb.append('?');
                    sb.append(query.buildQuery());
                    loadUrlWithReferrer(sb.toString(), 0, currentPageBaseUrl());
                    return;
                }
                openLinkMenu(position, id);
            }
        }
        catch (Throwable ex)
        {
            if (ex instanceof OutOfMemoryError)
            {
                nWeb.flushStorage();
            }
        }
    }

    /**
     * Stops any load (closePage with refresh), drops forward history and sends a positional
     * request to the server. Commands 3 and 5 use kind 14, command 11 kind 13, and others kind 2;
     * the request carries the item position and the current page.
     */
    public final void openLinkMenu(int position, int command)
    {
        closePage(true);
        requestCounter++;
        PageHistory.instance.trimForward();

        int type;
        if (command != 3 && command != 5)
        {
            if (command == 11)
            {
                type = 13;
            }
            else
            {
                type = 2;
            }
        }
        else
        {
            type = 14;
        }

        dispatchRequest(new ResourceEntry(requestCounter, type, 1, null, currentPageBaseUrl(), 0, getRightEdge(), super.height, getCurrentPageId(), position, super.page));
    }

    private void openLink(TextSource item)
    {
        String url;
        if ((url = item.getText()) == null || !url.startsWith("tab://"))
        {
            PageHistory.instance.trimForward();
        }

        loadUrlWithReferrer(url, 0, currentPageBaseUrl());
    }

    public final void resetPage()
    {
        closePage(false);
    }

    /**
     * Cancels the connection and the parser, flushes the page and ends the load through
     * finishResponse. With a null entry only pageState decides there, so when pageState is -1 it
     * does nothing. It then resets event state and menus and cancels the visible-part timer.
     */
    private void closePage(boolean refresh)
    {
        BrowserSession.getInstance();
        BrowserSession.cancelConnection();
        HtmlParser.abort();

        if (super.page != null)
        {
            super.page.onFlush();
        }
        finishResponse((ResourceEntry) null, refresh);
        handleEvent(1);
        updateMenuState();

        if (loadTimer != null)
        {
            loadTimer.cancel();
            loadTimer = null;
            loadTimerActive = false;
        }
    }

    /**
     * Reloads the history's current title as the address, with flags 12 and the current page as
     * referrer, after restoring the page display.
     */
    private void reopenCurrent()
    {
        String url;
        if ((url = PageHistory.instance.getCurrentTitle()) != null)
        {
            ScreenCanvas.getInstance().restoreDisplay();
            loadUrlInternal(url, 12, 0, getCurrentPageUrl(), null, false);
        }
    }

    /**
     * Back (true) or forward. The page gets the first chance to use the move itself
     * (requestFocus). If history holds the target view, it is shown directly; otherwise its
     * address is reloaded with flag 8 plus 512 (back) or 1024 (forward), which showComponent later
     * reads as 0x200 or 0x400 to move the history.
     */
    private void goHistory(boolean back)
    {
        if (super.page != null && super.page.requestFocus(back))
        {
            refreshCommands();
            return;
        }

        if (PageHistory.instance.hasBack() || PageHistory.instance.hasForward())
        {
            PageHistory history = PageHistory.instance;
            Component targetView;

            if (back)
            {
                targetView = history.getBackView();
            }
            else
            {
                targetView = history.getForwardView();
            }

            if (targetView != null)
            {
                closePage(false);

                // A view restored from the cache is marked, so it knows not to reload.
                if (targetView.isCached)
                {
                    targetView.restored = true;
                }

                // With no request and pendingFlags at -1, showComponent leaves history alone, so
                // goBack or goForward below moves it exactly once.
                currentRequest = null;
                // a local page shown again is no new load: the history moves below
                pendingFlags = -1;
                saveCurrentPage();
                super.page.onSave();
                showComponent(targetView);

                if (back)
                {
                    history.goBack();
                    ScreenCanvas.getInstance().startScroll(-1);
                }
                else
                {
                    history.goForward();
                    ScreenCanvas.getInstance().startScroll(1);
                }
                setTitle(targetView.title);
                targetView.onRestore();
                targetView.onRefresh();
                flushPage();
                handleEvent(1);
                refreshCommands();
                return;
            }

            int direction;
            String url;
            String referrer;
            if (back)
            {
                direction = 512;
                url = history.getBackUrl();
                referrer = history.getBackTitle();
            }
            else
            {
                direction = 1024;
                url = history.getForwardUrl();
                referrer = history.getForwardTitle();
            }

            // The referrer passed here is the history entry's title, taken from the same position
            // as the address.
            loadUrl(url, 8 | direction, 0, referrer, null, null, true);
        }
    }

    /**
     * Sets the enabled state and order of menu commands for the menu with this id.
     */
    public final void onTick(int id)
    {
        switch (id)
        {
            // Command 18 is enabled only away from the start page and file pages. Commands 19 and
            // 23 are ordered by the default view mode option; without a page, or when neither
            // setting applies, 23 is disabled.
            case 17:
                if (!isStartPage() && (super.page == null || !super.page.isFileUrl))
                {
                    CommandText.setEnabled(18, true);
                }
                else
                {
                    CommandText.setEnabled(18, false);
                }

                if (super.page != null)
                {
                    if (super.page.viewMode == 2 && Options.getValue(Options.DV_DEFAULT_VIEW_MODE).equals("Enabled"))
                    {
                        CommandText.setCommands(17, 23, 19);
                        return;
                    }
                    if (Options.getValue(Options.DV_DEFAULT_VIEW_MODE).equals("Disabled"))
                    {
                        CommandText.setCommands(17, 19, 23);
                        return;
                    }
                    CommandText.setEnabled(23, false);
                    return;
                }
                CommandText.setEnabled(23, false);
                return;

            case 21:
            {
                TextSource model;
                // Command 38 needs a focused link with a linkIndex of 10000 or more, which is the
                // numbering openHistory gives to store entries.
                if ((model = super.page.getModel()) instanceof LinkItem && ((LinkItem) model).linkIndex >= 10000)
                {
                    CommandText.setEnabled(38, true);
                    return;
                }
                CommandText.setEnabled(38, false);
                return;
            }

            case 23:
                if (getHistoryStore().size() == 0)
                {
                    CommandText.setEnabled(49, false);
                    return;
                }
                CommandText.setEnabled(49, true);
                break;

            // Command 55 needs a network page with an address, 57 a forward entry or a finished
            // page, and 56 a current history title.
            case 24:
                if (super.page != null && super.page.url != null && !super.page.isFileUrl)
                {
                    CommandText.setEnabled(55, true);
                }
                else
                {
                    CommandText.setEnabled(55, false);
                }

                if (!PageHistory.instance.hasForward() && (super.page == null || !super.page.isDone()))
                {
                    CommandText.setEnabled(57, false);
                }
                else
                {
                    CommandText.setEnabled(57, true);
                }

                if (PageHistory.instance.getCurrentTitle() != null)
                {
                    CommandText.setEnabled(56, true);
                    return;
                }
                CommandText.setEnabled(56, false);
                return;

            default:
                break;
        }
    }

    public final void update()
    {
        // A load still in its request phase brings back the overlay that pauseRendering or tick
        // hid.
        if (pageState == 0)
        {
            ScreenCanvas.setOverlayVisible(true);
        }

        refreshCommands();
        super.update();
        // Resumes page animations that preparePlayer paused.
        super.page.setPaused(false);
    }

    public final void tick()
    {
        if (ScreenCanvas.isOverlayVisible())
        {
            ScreenCanvas.setOverlayVisible(false);
        }
        super.tick();
    }

    public final void pauseRendering()
    {
        // the MIDlet is paused: stop the chrome's own repaints; paint() and update() bring them back
        if (progressTimer != null)
        {
            progressTimer.cancel();
            progressTimer = null;
        }
        super.idle = true;
        releaseCanvasLock();
    }

    public final void preparePlayer()
    {
        // a media player starts on the page: its animations stop for the playback, update() resumes them
        if (super.page != null)
        {
            super.page.setPaused(true);
        }
    }

    /**
     * Runs only while this screen is current. It sets the soft-key codes in bounds[0] and
     * bounds[1] and the dirty flag, then asks ScreenCanvas to redraw. The bounds[1] codes match
     * onSize's actions: 6 stops the load, 7 goes back, 12 opens the focused image and 13 loads it.
     * While the strip can be drawn, the codes are forced to -1 and 6.
     */
    public final void refreshCommands()
    {
        if (ScreenCanvas.getInstance().getCurrentPage() != this)
        {
            return;
        }

        // The checks run in priority order: state flag 0x20, then a focused image not yet loaded
        // (type bit 0x100 without flag 2048), then an image with type bit 8, then whether there is
        // anything to go back to.
        if ((super.stateFlags & 0x20) > 0)
        {
            super.bounds[1] = 6;
        }
        else if (super.page != null && super.page.getSelected() instanceof ImageElement
            && (super.page.getSelected().getType() & 0x100) > 0
            && !((ImageElement) super.page.getSelected()).hasFlag(2048))
        {
            super.bounds[1] = 12;
        }
        else if (super.page != null && super.page.getSelected() instanceof ImageElement
            && (super.page.getSelected().getType() & 8) > 0)
        {
            super.bounds[1] = 13;
        }
        else if (!PageHistory.instance.hasBack() && (super.page == null || !super.page.isReady()))
        {
            super.dirty = false;
        }
        else
        {
            super.dirty = false;
            if (super.page.viewMode == 2 && ((ActiveScreen) super.page).getLayerType() == 1)
            {
                super.dirty = true;
            }
            super.bounds[1] = 7;
        }

        if (canRepaint())
        {
            super.bounds[0] = -1;
            super.bounds[1] = 6;
        }
        else if (isStartPage())
        {
            Node view = null;
            String value = null;
            SelectorPanel dynamicPanel;

            // On the start page, the left code follows the active choice of the dynamic panel:
            // history 23, favorites 21, anything else 22.
            if ((dynamicPanel = (SelectorPanel) ((BrowserPage) super.page).namedFrames.get("dynamic_content")) != null)
            {
                // The loop stops at the first active choice. If none is active, view is left at
                // the last choice, and that label is used.
                for (int i = 0; i < dynamicPanel.choices.size() && !(view = (Node) dynamicPanel.choices.elementAt(i)).active; i++)
                {
                }
                if (view != null)
                {
                    value = view.label;
                }
            }

            if (value != null && value.equals("history_panel"))
            {
                super.bounds[0] = 23;
            }
            else if (value != null && value.equals("favorites_panel"))
            {
                super.bounds[0] = 21;
            }
            else
            {
                super.bounds[0] = 22;
            }

            // With nothing to go back to, the right key gets code 14, which onSize turns into
            // action 34.
            if (!PageHistory.instance.hasBack())
            {
                super.bounds[1] = 14;
            }
            else
            {
                super.bounds[1] = 7;
            }
        }
        else
        {
            // On other pages, while not loading, the left code is 24.
            super.bounds[0] = 24;
        }

        ScreenCanvas.getInstance().updatePageDisplay(this);
    }

    /**
     * True only when the shown page's source name equals the configured start page.
     */
    public final boolean isStartPage()
    {
        boolean isStart = false;
        if (super.page != null && super.page.sourceName != null && super.page.sourceName.equals(startPageUrl))
        {
            isStart = true;
        }
        return isStart;
    }

    public final boolean isSecure()
    {
        return secure;
    }

    public final String getCurrentPageUrl()
    {
        if (super.page != null)
        {
            return super.page.url;
        }
        return null;
    }

    private String currentPageBaseUrl()
    {
        String baseUrl = null;
        if (super.page != null)
        {
            baseUrl = super.page.url;
        }
        return baseUrl;
    }

    public final int getCurrentPageId()
    {
        if (super.page != null)
        {
            return super.page.pageId;
        }
        return -1;
    }

    /**
     * Serializes font metrics and character widths for the character ranges the server asked for.
     * The header holds short 1, short 0 and byte 3, then ascent and descent bytes for the small,
     * medium and large sets, then the range count. Each range gets its start, its length and a
     * mode short, followed by width blocks when its mode has bit 1. handleResponse sends the
     * result back as a method-27 request.
     */
    private byte[] buildFontTable(int[] startChars, int[] endChars) throws IOException
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteOut);

        int records = startChars.length;

        stream.writeShort(1);
        stream.writeShort(0);
        stream.writeByte(3);

        writeFontMetrics(stream, smallFontSet);
        writeFontMetrics(stream, mediumFontSet);
        writeFontMetrics(stream, largeFontSet);
        // The range count is written as one byte, so the number of lines in the request is
        // expected to fit in 0 to 255.
        stream.writeByte(records);

        for (int i = 0; i < records; i++)
        {
            stream.writeShort(startChars[i]);
            // The length is inclusive: a range 0x20 to 0x7E writes 95.
            stream.writeShort(endChars[i] - startChars[i] + 1);

            boolean inFontSet = false;
            boolean allTextFonts = smallFontSet instanceof TextFont && mediumFontSet instanceof TextFont && largeFontSet instanceof TextFont;

            if (0 <= TextFont.findSet(startChars[i], endChars[i]))
            {
                inFontSet = true;
            }

            // Mode 0, with no widths, is written when all three sets are bitmap TextFonts that do
            // not cover the range.
            if (allTextFonts && !inFontSet)
            {
                stream.writeShort(0);
            }
            else
            {
                // Mode bits: 1 is always set here; 2 marks a range lying within 0x2600 to 0xFFEF;
                // 4 means some set has bold; 8 means some set has italic; 0x10 means both bold and
                // italic are present. For example, 0x20 to 0x7E with bold and italic available
                // gives 1 | 4 | 8 | 0x10 = 0x1D.
                int mode = 1;
                if (startChars[i] >= 0x2600 && endChars[i] <= 0xFFEF)
                {
                    mode = 3;
                }

                boolean smallBold = smallBoldSet instanceof TextFont ? ((TextFont) smallBoldSet).isBold() : ((Font) smallBoldSet).isBold();
                boolean mediumBold = mediumBoldSet instanceof TextFont ? ((TextFont) mediumBoldSet).isBold() : ((Font) mediumBoldSet).isBold();
                boolean largeBold = largeBoldSet instanceof TextFont ? ((TextFont) largeBoldSet).isBold() : ((Font) largeBoldSet).isBold();
                boolean smallItalic = smallItalicSet instanceof TextFont ? ((TextFont) smallItalicSet).isItalic() : ((Font) smallItalicSet).isItalic();
                boolean mediumItalic = mediumItalicSet instanceof TextFont ? ((TextFont) mediumItalicSet).isItalic() : ((Font) mediumItalicSet).isItalic();
                boolean largeItalic = largeItalicSet instanceof TextFont ? ((TextFont) largeItalicSet).isItalic() : ((Font) largeItalicSet).isItalic();

                if (!(smallBoldItalicSet instanceof TextFont))
                {
                    ((Font) smallBoldItalicSet).isBold();
                }
                if (!(mediumBoldItalicSet instanceof TextFont))
                {
                    ((Font) mediumBoldItalicSet).isBold();
                }
                if (!(largeBoldItalicSet instanceof TextFont))
                {
                    ((Font) largeBoldItalicSet).isBold();
                }
                if (!(smallBoldItalicSet instanceof TextFont))
                {
                    ((Font) smallBoldItalicSet).isItalic();
                }
                if (!(mediumBoldItalicSet instanceof TextFont))
                {
                    ((Font) mediumBoldItalicSet).isItalic();
                }
                if (!(largeBoldItalicSet instanceof TextFont))
                {
                    ((Font) largeBoldItalicSet).isItalic();
                }

                boolean anyBold = smallBold || mediumBold || largeBold;
                boolean anyItalic = smallItalic || mediumItalic || largeItalic;

                if (anyBold)
                {
                    mode |= 4;
                }
                if (anyItalic)
                {
                    mode |= 8;
                }
                if (anyBold && anyItalic)
                {
                    mode |= 0x10;
                }

                stream.writeShort(mode);

                // Bit 1 is always set here. Bit 2 makes writeFontStyles send widths for the first
                // character only, which for TextFont sets writes just a zero type.
                if ((mode & 1) == 1)
                {
                    if ((mode & 2) == 0)
                    {
                        writeFontStyles(stream, startChars[i], endChars[i], mode);
                    }
                    else
                    {
                        writeFontStyles(stream, startChars[i], startChars[i], mode);
                    }
                }
            }
        }

        stream.flush();
        return byteOut.toByteArray();
    }

    /**
     * One signed byte per character from start to end inclusive. A TextFont uses the shared
     * TextFont.getCharAdvance, and a width above 127 keeps only its low 8 bits.
     */
    private static byte[] charWidths(Object font, char start, char end)
    {
        byte[] array = new byte[end - start + 1];
        int k = 0;

        for (char ch = start; ch <= end; ch++)
        {
            int width;
            if (font instanceof Font)
            {
                width = ((Font) font).charWidth(ch);
            }
            else
            {
                width = TextFont.getCharAdvance(ch);
            }
            array[k++] = (byte) width;
        }

        return array;
    }

    /**
     * Writes two bytes per set: the ascent (baseline) and the descent (height minus baseline).
     */
    private void writeFontMetrics(DataOutputStream stream, Object font) throws IOException
    {
        int[] metrics = new int[2];

        if (font instanceof TextFont)
        {
            metrics[0] = TextFont.getBaseline();
            metrics[1] = TextFont.getLineHeight() - TextFont.getBaseline();
        }
        else
        {
            metrics[0] = ((Font) font).getBaselinePosition();
            metrics[1] = ((Font) font).getHeight() - ((Font) font).getBaselinePosition();
        }

        stream.writeByte(metrics[0]);
        stream.writeByte(metrics[1]);
    }

    /**
     * Writes the small, medium and large groups in the same order as the header metrics.
     */
    private void writeFontStyles(DataOutputStream stream, int start, int end, int mode) throws IOException
    {
        writeFontSet(stream, start, end, mode, smallFontSet, smallBoldSet, smallItalicSet, smallBoldItalicSet);
        writeFontSet(stream, start, end, mode, mediumFontSet, mediumBoldSet, mediumItalicSet, mediumBoldItalicSet);
        writeFontSet(stream, start, end, mode, largeFontSet, largeBoldSet, largeItalicSet, largeBoldItalicSet);
    }

    /**
     * Writes a type short followed by four width blocks: plain, bold, italic and bold-italic. A
     * variant whose mode bit is off, or whose font lacks that style, repeats the plain widths, so
     * the reader always gets four blocks of end - start + 1 bytes. A single character on a
     * TextFont set writes only a zero type. Type 3 is a bitmap set covering the range, 0 a bitmap
     * set without it, and 1 a system font.
     */
    private void writeFontSet(DataOutputStream stream, int start, int end, int mode, Object font, Object boldFont, Object italicFont, Object boldItalicFont) throws IOException
    {
        if (start - end == 0 && font instanceof TextFont)
        {
            stream.writeShort(0);
            return;
        }

        int fontType;
        if (font instanceof TextFont)
        {
            if (0 <= TextFont.findSet(start, end))
            {
                fontType = 3;
            }
            else
            {
                fontType = 0;
            }
        }
        else
        {
            fontType = 1;
        }
        stream.writeShort(fontType);

        stream.write(charWidths(font, (char) start, (char) end));

        if ((mode & 4) != 0 && (boldFont instanceof TextFont ? ((TextFont) boldFont).isBold() : ((Font) boldFont).isBold()))
        {
            stream.write(charWidths(boldFont, (char) start, (char) end));
        }
        else
        {
            stream.write(charWidths(font, (char) start, (char) end));
        }

        if ((mode & 8) != 0 && (italicFont instanceof TextFont ? ((TextFont) italicFont).isItalic() : ((Font) italicFont).isItalic()))
        {
            stream.write(charWidths(italicFont, (char) start, (char) end));
        }
        else
        {
            stream.write(charWidths(font, (char) start, (char) end));
        }

        if ((mode & 0x10) != 0 && (boldItalicFont instanceof TextFont ? ((TextFont) boldItalicFont).isBold() : ((Font) boldItalicFont).isBold()))
        {
            stream.write(charWidths(boldItalicFont, (char) start, (char) end));
            return;
        }
        stream.write(charWidths(font, (char) start, (char) end));
    }

    /**
     * Turns a reply into screen content or a follow-up request. Replies are dropped when the
     * relevant state is idle (-1) or the entry was aborted; flag-8192 replies are checked against
     * the SoftKeyLabels queue state instead of pageState. Errors rethrow into the catch, 401 asks
     * for a login, 200 or 304 with flag 16 only drains the body, flag-8192 replies merge settings,
     * images go to showImageResponse, documents go into a new or the current Component, and 2001
     * to 2004 and 2006 build pendingResponse.
     */
    public final void handleResponse(ResourceEntry entry)
    {
        byte mode;
        if (entry.hasFlag(8192))
        {
            mode = SoftKeyLabels.getInstance().mode;
        }
        else
        {
            mode = pageState;
        }
        if (mode == -1)
        {
            return;
        }
        if (entry.aborted)
        {
            return;
        }

        int kind;
        // kind 10 is an inline image, and 23 a standalone image view (see onSize action 12).
        // imagesOnly also steers the error handling in the catch.
        boolean imagesOnly = (kind = entry.kind) == 10 || kind == 23 || entry.isImageType();

        try
        {
            if (entry.error != null)
            {
                // A failed revalidation of a flag-256 entry without flag 16 is retried with flag 2
                // added before the error is reported.
                if (entry.revalidate && entry.hasFlag(256) && !entry.hasFlag(16))
                {
                    loadUrlWithFlags(entry.url, entry.requestFlags | 2);
                }
                throw entry.error;
            }

            int code;
            // The login retry copies the entry with method 5 and the credentials as its body. A
            // cancelled prompt ends here without an error state.
            if ((code = entry.responseCode) == 401)
            {
                String creds;
                if ((creds = InputDialog.promptLogin(Strings.get(139))) == null)
                {
                    return;
                }
                pendingResponse = entry.copyWithMethod(5, creds.getBytes());
                return;
            }

            // Flag 16 is a cache refresh: the body is read and dropped so the connection finishes.
            // A read of 0 bytes just loops again, and -1 ends the loop.
            if ((code == 200 || code == 304) && entry.hasFlag(16))
            {
                // drain the response body
                InputStream in = entry.inputStream;
                int remaining = entry.streamLength;
                byte[] chunk = new byte[1024];
                int read = 0;
                while (read != -1 && remaining > 0)
                {
                    if ((read = in.read(chunk, 0, 1024 < remaining ? 1024 : remaining)) > 0)
                    {
                        remaining -= read;
                    }
                }
                return;
            }

            // A background reply without flag 16 must be a 200 with content kind 4113. Its whole
            // body is read, and a short read is an error. At least four non-comment lines are
            // merged into the options, except while the current page type is 120.
            if (entry.hasFlag(8192) && !entry.hasFlag(16))
            {
                if (code == 200 && entry.contentKind == 4113)
                {
                    InputStream in = entry.inputStream;
                    int length = entry.streamLength;
                    byte[] buf = readBody(in, length);
                    if (buf.length != length)
                    {
                        throw new IOException();
                    }
                    Vector entries;
                    if (super.type != 120 && (entries = splitLines(buf)).size() >= 4)
                    {
                        Options.mergeOptions(entries);
                    }
                    return;
                }
                throw new IOException("Invalid OTA response");
            }

            if (imagesOnly)
            {
                if (!entry.isImageType())
                {
                    throw new Exception("Not an image");
                }
                if (pageState == 0)
                {
                    setChunkSizes(entry, entry.getLength());
                }
                // A kind-10 inline image with content kind 4097 that arrives in state 0 or 2 is
                // marked with an error; it still goes to showImageResponse, which shows the error
                // form.
                if (kind == 10 && entry.contentKind == 4097 && (pageState == 0 || pageState == 2))
                {
                    entry.setError(new Exception("Invalid State"));
                }
                if (entry != null && entry.hasFlag(8192))
                {
                    setPageState((byte) 6, entry.url, null);
                }
                else
                {
                    setPageState((byte) 2, entry.url, null);
                }
                showImageResponse(entry);
                return;
            }

            // Documents take 200, 304 when revalidating, and 400 to 2000 except 401, so server
            // error pages are shown as pages.
            if ((code == 200 || entry.revalidate && code == 304 || code >= 400 && code < 2001) && code != 401)
            {
                if (entry != null && entry.hasFlag(8192))
                {
                    setPageState((byte) 6, entry.url, null);
                }
                else
                {
                    setPageState((byte) 1, entry.url, null);
                }

                setChunkSizes(entry, entry.getLength());

                ParseContext context = new ParseContext();
                context.pageId = entry.pageId;
                context.id = entry.id;
                context.url = entry.getUrl();
                context.displayUrl = entry.displayUrl;
                // A revalidated page is not cached again, and flag 256 makes the page unstorable,
                // so setPageState(3) will not record it.
                if (entry.revalidate)
                {
                    context.cacheable = false;
                }
                else
                {
                    context.cacheable = true;
                }
                context.storable = true;
                if (entry.hasFlag(256))
                {
                    context.storable = false;
                }
                context.requestUrl = entry.trimmedUrl;
                context.referrer = entry.referrer;
                context.title = entry.url;
                context.refresh = entry.refresh;
                context.kind = entry.kind;
                // The request becomes current before the component is shown, because showComponent
                // and detachPage read its flags, revalidate and secure fields.
                currentRequest = entry;
                if (entry.aborted)
                {
                    return;
                }

                // Without a frame target or an in-page navigation, a new component is made.
                // Content kind 4352 gives a type-2 component, which attaches to the shown page
                // when it is the same history entry in view mode 2. Other documents come from the
                // HTML renderer and attach only in view mode 1 when lastKey holds the fragment
                // tested here.
                if (entry.target == null && !entry.internalNav)
                {
                    String target = pickTarget(context.requestUrl, context.displayUrl, context.kind);
                    boolean isCurrent = PageHistory.instance.isCurrent(target);
                    Component component;

                    if (entry.isTextType() && entry.contentKind == 4352)
                    {
                        component = Component.create(2);
                        component.applyConfig(context);
                        if (isCurrent && super.page.viewMode == 2)
                        {
                            component.attach(super.page);
                        }
                    }
                    else
                    {
                        component = HtmlRenderer.getInstance().openDocument(context);
                        if (isCurrent && super.page.viewMode == 1 && "nweb_staythere".equals(lastKey))
                        {
                            component.attach(super.page);
                        }
                    }

                    // The condition equals "not revalidating, or no flag 16". A revalidation with
                    // flag 16 builds the component but keeps the old page on screen.
                    if (!entry.revalidate || entry.revalidate && !entry.hasFlag(16))
                    {
                        showComponent(component);
                        setTitle(super.page.title);
                    }
                }
                else
                {
                    // Targeted or in-page loads reuse the shown page. An in-page panel load keeps
                    // the current entry, while a frame target resets it.
                    if (!entry.internalNav)
                    {
                        super.page.resetCurrentEntry();
                    }
                    HtmlRenderer.getInstance().setPage(super.page, false);
                    super.page.onResize(super.width, super.height);
                }

                if (entry.isTextType())
                {
                    if (entry.contentKind == 4352)
                    {
                        super.page.readFrom(entry.inputStream, entry.streamLength);
                    }
                    else
                    {
                        HtmlRenderer.getInstance().loadStream(entry.inputStream, entry.streamLength, context);
                    }
                }

                // For a frame target, status 400 to 500 shows the page's error view, and anything
                // else finishes it.
                if (entry.target != null)
                {
                    if (code >= 400 && code <= 500)
                    {
                        super.page.showError();
                        return;
                    }
                    super.page.onFinish();
                }
                return;
            }

            // Server dialogs: the body is a UTF-8 message. 2001 shows it and answers "Cancel" with
            // method 6; 2002 asks for confirmation and answers "OK" or "Cancel" with method 7;
            // 2003 prompts and answers "OK=" plus the text, or "Cancel", with method 8.
            if (code >= 2001 && code <= 2003)
            {
                byte[] buf = readBody(entry.inputStream, entry.streamLength);
                String message = new String(buf, 0, buf.length, "UTF-8");
                String reply = null;
                int replyKind = 6;
                switch (code)
                {
                    case 2001:
                        InputDialog.showMessage(message);
                        reply = "Cancel";
                        replyKind = 6;
                        break;
                    case 2002:
                        if (InputDialog.confirm(message))
                        {
                            reply = "OK";
                        }
                        else
                        {
                            reply = "Cancel";
                        }
                        replyKind = 7;
                        break;
                    case 2003:
                    {
                        String input;
                        reply = (input = InputDialog.prompt(message, "")) == null ? "Cancel" : "OK=" + input;
                        replyKind = 8;
                        break;
                    }
                    default:
                        break;
                }
                pendingResponse = entry.copyWithMethod(replyKind, reply.getBytes());
                return;
            }

            // 2004 resends the entry's post data as method 26.
            if (code == 2004)
            {
                pendingResponse = entry.copyWithMethod(26, entry.postData);
                return;
            }

            // 2006 asks for a font table. Each line gives a range as start and end hex numbers:
            // for "0x0020:0x007E" the start is read between the first 'x' and ':', and the end
            // after the last 'x'. Carriage returns are skipped, and text after the final newline
            // is not used.
            if (code == 2006)
            {
                entry.displayUrl = entry.referrer;

                Vector vLines = new Vector();
                int lines = 0;
                InputStream in = entry.inputStream;
                StringBuffer sb = new StringBuffer();
                byte[] b = new byte[1];

                while (in.read(b) >= 0)
                {
                    char c;
                    if ((c = (char) b[0]) != '\r')
                    {
                        if (c == '\n')
                        {
                            lines++;
                            vLines.addElement(sb.toString());
                            sb = new StringBuffer();
                            continue;
                        }
                        sb.append(c);
                    }
                }

                int[] fontStartChar = new int[lines];
                int[] fontEndChar = new int[lines];

                for (int idx = 0; idx < lines; idx++)
                {
                    String line = (String) vLines.elementAt(idx);
                    fontStartChar[idx] = Integer.valueOf(line.substring(line.indexOf('x') + 1, line.indexOf(':')), 16).intValue();
                    fontEndChar[idx] = Integer.valueOf(line.substring(line.lastIndexOf('x') + 1), 16).intValue();
                }

                try
                {
                    // The table goes back as method 27. dispatchRequest shows form 282 for it, and
                    // finishResponse dismisses that form.
                    pendingResponse = entry.copyWithMethod(27, buildFontTable(fontStartChar, fontEndChar));
                    return;
                }
                catch (IOException e)
                {
                    return;
                }
            }
            return;
        }
        catch (Throwable t)
        {
            // A failed frame load shows the page's error view before the rest of the handling.
            if (entry.target != null)
            {
                super.page.showError();
            }

            if (entry.aborted)
            {
                return;
            }

            // Keeps an error set earlier (for example the revalidation error rethrown above)
            // instead of replacing it with the thrown object.
            if (entry.error == null)
            {
                entry.setError(t);
            }

            if (imagesOnly)
            {
                // The first out-of-memory error on kind 1, on kind 10 during state 0, or on kind
                // 23 queues one retry of the same address and enters the error state with the
                // alert suppressed. A second one in a row clears the flag instead of retrying
                // again.
                if (t instanceof OutOfMemoryError && (kind == 1 || kind == 10 && pageState == 0 || kind == 23) && !outOfMemoryShown)
                {
                    pendingResponse = entry.copyForRedirect();
                    pendingResponse.url = entry.url;
                    outOfMemoryShown = true;
                    setPageState((byte) 100, entry.url, entry.errorMessage);
                    return;
                }
                if (t instanceof OutOfMemoryError)
                {
                    outOfMemoryShown = false;
                }

                try
                {
                    showImageResponse(entry);
                    return;
                }
                catch (Exception ignore)
                {
                    return;
                }
            }

            if (t instanceof OutOfMemoryError)
            {
                // A document's first out-of-memory error during state 0 or 1 queues one retry for
                // kind 1 and sets outOfMemoryShown, so the error state below shows no alert.
                if (!outOfMemoryShown && (pageState == 0 || pageState == 1))
                {
                    if (entry.kind == 1)
                    {
                        pendingResponse = entry.copyForRedirect();
                        pendingResponse.url = entry.url;
                        outOfMemoryShown = true;
                    }
                }
                else
                {
                    outOfMemoryShown = false;
                }
            }

            // An IOException with no message gets the generic network error text with its code
            // suffix.
            if (entry.errorMessage == null && t instanceof IOException)
            {
                entry.errorMessage = Strings.get(34) + " (005)";
            }

            // The state is read before setPageState(100) changes it; the item repaint below
            // depends on whether a load had started.
            byte originalState = pageState;

            // Background requests never put the page screen into the error state.
            if (!entry.hasFlag(8192))
            {
                setPageState((byte) 100, entry.url, entry.errorMessage);
            }

            if (originalState > 0 && "2".equals(Options.getValue(Options.IMAGES)) && (super.page == null || super.page.viewMode != 2))
            {
                HtmlRenderer.getInstance().repaintItems(entry.id);
            }
        }
    }

    /**
     * Reads up to length bytes in 1 KB chunks. A negative length throws. An early end of stream
     * returns fewer bytes, which the settings branch treats as an error.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException
    {
        if (length < 0)
        {
            throw new IOException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(length < 1024 ? length : 1024);
        byte[] chunk = new byte[1024];
        int remaining = length;
        while (remaining > 0)
        {
            int read = in.read(chunk, 0, remaining < 1024 ? remaining : 1024);
            if (read < 0)
            {
                break;
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * True while any load phase other than idle (-1) or done (3) is active.
     */
    public final boolean isBusy()
    {
        if (pageState != -1 && pageState != 3)
        {
            return true;
        }
        return false;
    }

    public final void showResponse(ResourceEntry entry)
    {
        finishResponse(entry, false);
    }

    /**
     * Ends a load and sends any queued follow-up. The state is taken from SoftKeyLabels for
     * flag-8192 entries and from pageState otherwise, so nothing happens when it is -1 or the
     * entry was aborted. Forms 280 (only when nothing follows) and 282 are dismissed. A pending
     * request is dispatched; otherwise a non-refresh end flushes the background queue, and a
     * refresh end refreshes the page for foreground entries without flag 32768.
     */
    private void finishResponse(ResourceEntry entry, boolean refresh)
    {
        byte mode;
        if (entry != null && entry.hasFlag(8192))
        {
            mode = SoftKeyLabels.getInstance().mode;
        }
        else
        {
            mode = pageState;
        }

        if (mode != -1 && (entry == null || !entry.aborted))
        {
            if (entry != null && entry.hasFlag(8192))
            {
                SoftKeyLabels.getInstance().setMode((byte) 3);
            }
            else
            {
                setPageState((byte) 3, null, null);
            }

            if (ScreenCanvas.getInstance().getCurrentPage().type == 280 && pendingResponse == null)
            {
                ((SettingsForm) ScreenCanvas.getInstance().getCurrentPage()).dismiss();
            }
            else if (ScreenCanvas.getInstance().getCurrentPage().type == 282)
            {
                ((SettingsForm) ScreenCanvas.getInstance().getCurrentPage()).dismiss();
            }

            if (pendingResponse != null)
            {
                dispatchRequest(pendingResponse);
                pendingResponse = null;
            }
            else if (!refresh)
            {
                SoftKeyLabels.getInstance().flushQueue();
            }
            else if (entry != null && !entry.hasFlag(8192) && !entry.hasFlag(32768))
            {
                super.page.onRefresh();
            }

            // outOfMemoryShown lasts only until a load ends without an out-of-memory error, so the
            // next failure can queue a retry again.
            if (outOfMemoryShown && (entry == null || !(entry.error instanceof OutOfMemoryError)))
            {
                outOfMemoryShown = false;
            }
        }
    }

    /**
     * Kinds 10 and 5 are images inside a page: they go to the page in view mode 2, or otherwise to
     * the renderer with the error state. Kinds 1, 2 and 23 are an image opened by itself: it is
     * wrapped in a small markup page whose base, image source and alt text are the entry's
     * address, then shown like a document. An error instead sets state 100. Other kinds do
     * nothing.
     */
    private void showImageResponse(ResourceEntry entry) throws IOException
    {
        int kind = entry.kind;
        boolean error = entry.error != null;

        if (kind != 10 && kind != 5)
        {
            if (kind == 1 || kind == 2 || kind == 23)
            {
                if (error)
                {
                    setPageState((byte) 100, entry.url, entry.errorMessage);
                    return;
                }

                StringBuffer html = new StringBuffer(1024);
                html.append("<obbml basehref=\"");
                html.append(entry.getUrl());
                html.append("\"><head><title>Image</title></head><body><img src=\"");
                html.append(entry.getUrl());
                html.append("\" alt=\"");
                html.append(entry.getUrl());
                html.append("\"/></body></obbml>");
                String source = html.toString();
                ProgressInputStream in = new ProgressInputStream(new ByteArrayInputStream(source.getBytes()));

                ParseContext context = new ParseContext();
                context.pageId = entry.pageId;
                context.id = entry.id;
                context.url = entry.getUrl();
                context.displayUrl = entry.displayUrl;
                context.cacheable = true;
                context.requestUrl = entry.trimmedUrl;
                context.referrer = entry.referrer;
                context.title = entry.url;
                context.refresh = entry.refresh;
                context.kind = entry.kind;
                currentRequest = entry;

                Component component = HtmlRenderer.getInstance().openDocument(context);
                showComponent(component);
                HtmlRenderer.getInstance().loadStream(in, source.length(), context);

                // A standalone image view (kind 23) is highlighted.
                if (kind == 23)
                {
                    component.setHighlighted(true);
                }
                HtmlRenderer.getInstance().onData(entry, false);
                currentImage = null;
            }
            return;
        }

        if (super.page.viewMode == 2)
        {
            super.page.load(entry, error);
            return;
        }
        HtmlRenderer.getInstance().onData(entry, error);
    }

    /**
     * Clears the hint pacing, so the next maybeShowHint reads the counts and arms a fresh
     * deadline.
     */
    public final void resetOtaState()
    {
        hintDeadline = -1L;
        hintCount = -1;
        hintsLeft = 0;
    }

    /**
     * Shows a hint form on the page screen while hints remain overall (hintCount) and within the
     * period budget (hintsLeft). On first use the total comes from AUTOJUMP_ALERTS, the budget
     * from option 103, and the deadline is now plus option 102 milliseconds. When the deadline
     * passes, an empty budget is refilled once. A new deadline is armed only while hintCount is
     * still unread, so that happens again only after resetOtaState.
     */
    public final void maybeShowHint(int keyCode, StringBuffer buf)
    {
        if (hintDeadline > 0L && hintDeadline <= System.currentTimeMillis())
        {
            hintDeadline = -1L;
            if (hintsLeft <= 0)
            {
                hintsLeft = (byte) Integer.parseInt(Options.getValue(103));
            }
        }
        if (hintCount == -1)
        {
            hintCount = (byte) Integer.parseInt(Options.getValue(Options.AUTOJUMP_ALERTS));
            hintsLeft = (byte) Integer.parseInt(Options.getValue(103));
            if (hintDeadline == -1L)
            {
                hintDeadline = System.currentTimeMillis() + Integer.parseInt(Options.getValue(102));
            }
        }
        if (hintCount != 0 && ScreenCanvas.getInstance().getCurrentPage().type == 199 && hintsLeft > 0)
        {
            new SettingsForm(356, 16, buf.toString(), this).show();
            hintCount--;
            hintsLeft--;
            // The remaining total is persisted after each hint, so the limit holds across
            // restarts.
            Options.setValue(Options.AUTOJUMP_ALERTS, String.valueOf(hintCount));
        }
    }

    /**
     * Shows msg in a message form with no owner.
     */
    public static void showMessage(StringBuffer msg)
    {
        new SettingsForm(350, 35, msg.toString(), null).show();
    }

    /**
     * Splits on CRLF pairs. Empty lines are kept as "", lines starting with "//" are skipped, and
     * text after the last CRLF is dropped. Example: "a\r\n//c\r\n\r\nb" gives ["a", ""].
     */
    private static Vector splitLines(byte[] buf)
    {
        Vector lines = new Vector(4);
        int start = 0;
        for (int i = 0; i < buf.length; i++)
        {
            if (i != buf.length - 1 && buf[i] == '\r' && buf[i + 1] == '\n')
            {
                if (start == i)
                {
                    lines.addElement("");
                }
                else
                {
                    String line;
                    if (!(line = new String(buf, start, i - start)).startsWith("//"))
                    {
                        lines.addElement(line);
                    }
                }
                // i skips the LF, so the next line starts after the pair.
                i++;
                start = i + 1;
            }
        }

        return lines;
    }

    /**
     * Loads into the named frame target with the given flags and no referrer.
     */
    private void loadWithLabel(String target, String url, int requestFlags)
    {
        loadUrl(url, requestFlags, 0, null, target, null, true);
    }

    public final void loadUrlWithFlags(String url, int requestFlags)
    {
        loadUrl(url, requestFlags, 0, null, null, null, true);
    }

    public final void loadUrlWithReferrer(String url, int requestFlags, String referrer)
    {
        loadUrl(url, 0, 0, referrer, null, super.page, true);
    }

    /**
     * Loads with no target or sibling and leaves the snapshot-view option as it is (changeState
     * false).
     */
    private void loadUrlInternal(String url, int requestFlags, int startOffset, String referrer, String target, boolean changeState)
    {
        loadUrl(url, requestFlags, 0, referrer, null, null, false);
    }

    public final void loadUrl(String url, int requestFlags, int startOffset, String referrer, String target, Component siblingPage, boolean changeState)
    {
        if (url != null && !url.equals(""))
        {
            // A user-started load turns off the snapshot view.
            if (changeState)
            {
                Options.setValue(Options.SNAPSHOT_VIEW, "Disabled");
            }

            boolean isTab;
            if (url.startsWith("tab://"))
            {
                if (currentRequest != null && currentRequest.hasFlag(32768) && pageState != -1)
                {
                    closePage(false);
                }
                siblingPage.runCommands(url.substring(url.indexOf("://") + 3));
                isTab = true;
            }
            else
            {
                isTab = false;
            }

            if (isTab)
            {
                return;
            }

            if (openLocalPage(url, requestFlags))
            {
                super.page.relayout();
                super.page.onRefresh();
                return;
            }

            try
            {
                // A call whose flags are exactly 8192 reuses the current request id.
                if (requestFlags != 8192)
                {
                    requestCounter++;
                }

                String address = StringUtil.normalizeUrl(url);
                int kind = 1;
                int responseType = 0;
                int pageId = -1;
                int sourceId = -1;
                String[] tokens;

                // A script callback sends no address. Its source id is the sixth '/' token, it
                // targets the shown page's id, and its flags are cleared.
                if ((tokens = StringUtil.splitOn(address, "/"))[2].equalsIgnoreCase("jscallback"))
                {
                    kind = 28;
                    responseType = 1;
                    address = null;
                    sourceId = Integer.parseInt(tokens[5]);
                    pageId = getCurrentPageId();
                    requestFlags = 0;
                }

                ResourceEntry entry = new ResourceEntry(requestCounter, kind, responseType, address, referrer, requestFlags, getRightEdge(), super.height, pageId, sourceId, super.page);

                // A frame target loads into that frame; otherwise the in-page flag from checkValue
                // rides along as internalNav.
                if (target != null)
                {
                    entry.target = target;
                }
                else
                {
                    entry.internalNav = pendingNavigation;
                }
                // Flag 0x1000 carries a start offset, letting the request resume part way.
                if ((requestFlags & 0x1000) != 0)
                {
                    entry.startOffset = startOffset;
                }
                // Flag 0x2000 (the same bit as 8192) leaves a running load alone; any other
                // request stops the current load first.
                if ((requestFlags & 0x2000) == 0 && pageState != -1)
                {
                    closePage(true);
                }
                dispatchRequest(entry);
            }
            catch (Throwable t)
            {
                if (t instanceof OutOfMemoryError)
                {
                    nWeb.flushStorage();
                }
                // Errors are shown in the renderer as text under the current request id, and a
                // frame or in-page load also blurs the page.
                HtmlRenderer.getInstance().feedText(requestCounter, "loadPage: " + t);

                if ((target != null || pendingNavigation) && super.page != null)
                {
                    super.page.onBlur();
                }
            }
        }
    }

    /**
     * Sends a request. It unmounts the page, clears the page icon, marks chunked image loading
     * when the IMAGES option is "2", and enters state 0, or the SoftKeyLabels mode 0 for
     * background entries. The request then starts on BrowserSession. On the first foreground
     * request that is not a cache refresh (flags 2 and 16 clear), the font cache worker starts.
     */
    private void dispatchRequest(ResourceEntry entry)
    {
        if (super.page != null)
        {
            super.page.onUnmount();
        }

        setPageImage(null);

        entry.chunked = "2".equals(Options.getValue(Options.IMAGES));

        switch (entry.kind)
        {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 13:
            case 14:
            case 23:
            case 26:
            case 28:
                if (entry != null && entry.hasFlag(8192))
                {
                    SoftKeyLabels.getInstance().setMode((byte) 0);
                    break;
                }
                setPageState((byte) 0, entry.url, null);
                break;

            // Kind 27, the font table reply, replaces form 280 with form 282 while it is sent;
            // finishResponse dismisses form 282 when the reply ends.
            case 27:
                setPageState((byte) 0, entry.url, null);
                if (ScreenCanvas.getInstance().getCurrentPage().type == 280)
                {
                    ((SettingsForm) ScreenCanvas.getInstance().getCurrentPage()).dismiss();
                }
                new SettingsForm(282).show();
                break;

            default:
                break;
        }

        // Only foreground requests raise event 0; the load-ending paths raise event 1.
        if (!entry.hasFlag(8192))
        {
            handleEvent(0);
        }

        BrowserSession.getInstance().startConnection(entry);

        boolean saveResources;
        if ((saveResources = !FontCache.isInitialized()) && entry.hasFlag(8192))
        {
            saveResources = false;
        }
        if (saveResources && (entry.hasFlag(2) || entry.hasFlag(16)))
        {
            saveResources = false;
        }
        if (saveResources)
        {
            FontCache.startWorker();
        }
    }

    public final boolean checkValue(String target, String url, boolean allowLoad)
    {
        boolean started = false;
        CacheStore cache = CacheStore.getInstance();

        if (url.startsWith("application://history"))
        {
            if (getHistoryStore().lastModified > super.page.getTime())
            {
                openHistory(getHistoryStore(), url);
                super.page.setTime(getHistoryStore().lastModified);
            }
        }
        else if (url.startsWith("application://favorites"))
        {
            if (getFavoritesStore().lastModified > super.page.getTime())
            {
                openHistory(getFavoritesStore(), url);
                super.page.setTime(getFavoritesStore().lastModified);
            }
        }
        else if (url.startsWith("file://"))
        {
            String resourceName;
            int index;
            if ((index = (resourceName = url.substring(6)).indexOf('#')) >= 0 && index < resourceName.length() - 1)
            {
                resourceName = resourceName.substring(0, index);
            }

            InputStream in;
            // A missing resource returns false and leaves the page untouched.
            if ((in = getClass().getResourceAsStream(resourceName)) == null)
            {
                return false;
            }

            try
            {
                super.page.resetCurrentEntry();
                HtmlRenderer.getInstance().setPage(super.page, false);
                super.page.onResize(super.width, super.height);

                ParseContext context = new ParseContext();
                context.id = getInstance().requestCounter;
                context.local = true;
                context.url = url;
                context.displayUrl = url;
                context.requestUrl = url;

                HtmlRenderer.getInstance().loadStream(new ProgressInputStream(in), in.available(), context);
                super.page.setTime(1L);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if ((url.startsWith("http://") || url.startsWith("https://")) && allowLoad)
        {
            // Offline with a cached copy, the cache is used (flag 2). An expired copy is also
            // queued with 32784, which is 32768 plus the drain-only flag 16, so the refresh
            // updates the cache without replacing the page.
            int flags = 32768;

            if (!BrowserSession.getInstance().connected && cache.isCached(url))
            {
                flags = 2;
                if (cache.isExpired(url))
                {
                    SoftKeyLabels.getInstance().queueUrl(url, 32784);
                }
            }
            // Time 0 is raised to 1 so the panel counts as filled, and the store checks above
            // compare against a nonzero value.
            if (super.page.getTime() == 0L)
            {
                super.page.setTime(1L);
            }

            started = true;
            // pendingNavigation makes loadUrl mark the entry as in-page and keeps the strip from
            // drawing until finishLoadUi clears it.
            pendingNavigation = true;
            loadWithLabel(target, url, flags);
        }
        return started;
    }

    /**
     * Lists a store's entries into the shown page. Options come from the query string,
     * lower-cased: method (all or fav), maxitems, maxinrow, fgcolor and bgcolor. For example,
     * "?method=fav&maxinrow=4" gives an icon grid with a break after every fourth entry. A
     * non-number for maxitems or maxinrow shows the page's error view and keeps the default.
     */
    private void openHistory(AddressBook store, String url)
    {
        String[] addrs = store.getNames();
        Image[] images = store.getImages();
        super.page.resetCurrentEntry();

        Hashtable options = null;
        int index;
        if ((index = url.indexOf('?') + 1) > 0)
        {
            options = StringUtil.parseMap(url.substring(index).toLowerCase(), '&', '=');
        }

        String method = options != null && (String) options.get("method") != null ? (String) options.get("method") : "all";
        String maxItems = options != null && (String) options.get("maxitems") != null ? (String) options.get("maxitems") : "all";
        String maxColumns = options != null && (String) options.get("maxinrow") != null ? (String) options.get("maxinrow") : "3";
        String fgColor = options != null && (String) options.get("fgcolor") != null ? (String) options.get("fgcolor") : null;
        String bgColor = options != null && (String) options.get("bgcolor") != null ? (String) options.get("bgcolor") : null;

        int n = addrs.length;
        if (!maxItems.equals("all"))
        {
            try
            {
                n = Math.min(n, Integer.parseInt(maxItems));
            }
            catch (NumberFormatException e)
            {
                super.page.showError();
            }
        }

        int columns = 3;
        if (!maxColumns.equals("3"))
        {
            try
            {
                columns = Integer.parseInt(maxColumns);
            }
            catch (NumberFormatException e)
            {
                super.page.showError();
            }
        }

        int fgColorCode = CacheStore.parseColor(fgColor);
        int bgColorCode = CacheStore.parseColor(bgColor);

        // Each entry starts with two SplitLayout spacers and an icon: the store's image, or the
        // screen's default icon.
        for (int i = 0; addrs != null && i < n; i++)
        {
            super.page.addEntry(new SplitLayout((byte) 2, 7));
            super.page.addEntry(new SplitLayout((byte) 1, 12));

            ImageElement ie;
            if (images[i] != null)
            {
                ie = new ImageElement(images[i].getWidth(), images[i].getHeight());
                ie.setFrames(new Image[] { images[i] });
            }
            else
            {
                ie = new ImageElement(ScreenCanvas.getInstance().iconImage.getWidth(), ScreenCanvas.getInstance().iconImage.getHeight());
                ie.setFrames(new Image[] { ScreenCanvas.getInstance().iconImage });
            }

            // In the fav layout the address travels as the icon's content bytes with flags 1024
            // and 134217728, and the name as its text bytes.
            if (method.equals("fav"))
            {
                ie.setFlag(1024, true);
                ie.contentBytes = store.getAddress(i).getBytes();
                ie.setFlag(134217728, true);
            }

            ie.setFlag(8388608, true);

            if (!method.equals("fav"))
            {
                super.page.addEntry(ie);
                super.page.addEntry(new SplitLayout((byte) 1, 7));
                // In the list layout the text link gets linkIndex i + 10000. onTick(21) and
                // openBookmarkEntry recognize store entries by that offset.
                TextItem item = addLimitedInputItem(store.getAddress(i), addrs[i], true, i + 10000);
                item.setFlag(8, false);
                item.setStyle(new TextStyle(applyFontStyle(defaultFont, Font.STYLE_UNDERLINED), bgColorCode, fgColorCode, 0x555555));
                item.select();
            }
            else
            {
                ie.textBytes = addrs[i].toString().getBytes();
                super.page.addEntry(ie);
                // With 3 columns, a line break item follows the entries at indexes 2, 5, 8 and so
                // on.
                if (i % columns == columns - 1)
                {
                    addTextItem(" ", defaultFont, true, false);
                }
            }
        }
        super.page.onFinish();
    }

    private boolean openLocalPage(String url, int flags)
    {
        if (url != null && url.startsWith("file://"))
        {
            // Any load still running is stopped without refresh before the local page replaces it.
            if (pageState != -1)
            {
                closePage(false);
            }
            String resourceName;
            int index;
            if ((index = (resourceName = url.substring(6)).indexOf('#')) >= 0 && index < resourceName.length() - 1)
            {
                lastKey = resourceName.substring(index + 1);
                resourceName = resourceName.substring(0, index);
            }

            InputStream in;
            if ((in = getClass().getResourceAsStream(resourceName)) != null)
            {
                in = new ProgressInputStream(in);
            }

            pendingFlags = flags;
            try
            {
                HtmlRenderer.getInstance().initState();

                ParseContext context = new ParseContext();
                context.id = requestCounter;
                context.local = true;
                context.url = url;
                context.displayUrl = url;
                context.requestUrl = url;
                showComponent(HtmlRenderer.getInstance().openDocument(context));
                setTitle(super.page.title);
                if (in != null)
                {
                    HtmlRenderer.getInstance().loadStream(in, in.available(), context);
                }

                refreshCommands();
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads "/" + name from the application's resources through a 1 KB buffer and returns the
     * collected bytes.
     */
    public final byte[] readResourceBytes(String name)
    {
        byte[] data = null;

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            data = new byte[1024];
            InputStream in = getClass().getResourceAsStream("/" + name);
            try
            {
                for (int read = in.read(data); read > 0; read = in.read(data))
                {
                    out.write(data, 0, read);
                }
                data = out.toByteArray();
            }
            finally
            {
                in.close();
                out.close();
            }
        }
        catch (Exception ignore)
        {
        }

        return data;
    }

    private void openExternal(String url, boolean exitAfter, boolean direct)
    {
        if (url == null)
        {
            BaseComponent item = null;
            if (super.page != null)
            {
                item = super.page.getSelected();
            }

            if (item instanceof ImageElement)
            {
                url = ((ImageElement) item).getResolvedSource();
            }
        }

        try
        {
            if (!direct)
            {
                String plain = url;
                boolean isSecure = false;

                if (!plain.startsWith("http://") && plain.startsWith("https://"))
                {
                    isSecure = true;
                }

                String server;
                if (isSecure)
                {
                    server = "https://" + Options.getValue(Options.HOST) + ":" + Options.getValue(Options.SECURE_PORT);
                }
                else
                {
                    server = "http://" + Options.getValue(Options.HOST) + ":" + Options.getValue(Options.PORT);
                }
                String downloadBase = server + "/acadownload";
                BrowserSession.getInstance();
                String sessionId;
                if ((sessionId = BrowserSession.getSessionId()) == null || sessionId.equals(""))
                {
                    sessionId = "fff";
                }
                url = downloadBase + "/" + sessionId + "/" + plain.substring(isSecure ? 8 : 7);
            }

            String request = StringUtil.toPlatformUrl(StringUtil.encodeUrl(url));
            if (super.page != null)
            {
                super.page.onUnmount();
            }
            // The MIDlet exits when platformRequest returns true, which in MIDP means it must
            // close before the request can run, or when exitAfter is set.
            if (nWeb.getInstance().platformRequest(request) || exitAfter)
            {
                nWeb.instance.exit();
            }
        }
        catch (Exception ex)
        {
            new SettingsForm(350, 185, Strings.get(67), null).show();
        }
    }

    /**
     * Clears the dirty flag, setting it again only for a back key (code 7) on a view-mode-2 page
     * whose layer type is 1, then redraws the page display.
     */
    private void updateMenuState()
    {
        super.dirty = false;

        if (super.bounds[1] == 7 && super.page.viewMode == 2 && ((ActiveScreen) super.page).getLayerType() == 1)
        {
            super.dirty = true;
        }

        ScreenCanvas.getInstance().updatePageDisplay(this);
    }

    /**
     * Sends a kind-13 request for a timed page action on the given page and source ids, with the
     * current address as referrer.
     */
    public final void onTickAt(int pageId, int sourceId)
    {
        requestCounter++;
        dispatchRequest(new ResourceEntry(requestCounter, 13, 0, null, getCurrentPageUrl(), 0, getRightEdge(), super.height, pageId, sourceId, super.page));
    }

    /**
     * Adds the shown page as a favorite with its raw data and scale. A confirmation appears only
     * when putEntry does not return -1. A null value returns false; otherwise the result is true
     * whether or not the entry was added.
     */
    public final boolean addFavorite(String name, String value)
    {
        if (value == null)
        {
            return false;
        }
        if (getFavoritesStore().putEntry(name, value, true, super.page.rawData, super.page.scale, false) != -1)
        {
            new SettingsForm(350, 35, Strings.get(51), null).show();
        }

        return true;
    }

    /**
     * Keypad shortcuts after the * chord: 1 reopens the current page, 2 toggles the page between
     * onEnter and onExit, 3 opens the bookmark form, 4 the history, 5 the results panel on network
     * pages, 7 goes forward, 8 loads the home address with flag 32, and 9 opens the settings form.
     * 6 is accepted but does nothing. Returns false for other codes, and onPointer then continues.
     */
    public final boolean handleKeyAction(int keyCode)
    {
        // refreshCommands runs first, even for codes that are not shortcuts.
        refreshCommands();
        switch (keyCode)
        {
            case 1000:
                reopenCurrent();
                break;

            case 1001:
                if (scrollToggle)
                {
                    super.page.onEnter();
                }
                else
                {
                    super.page.onExit();
                }
                scrollToggle = !scrollToggle;
                break;

            case 1002:
                new SettingsForm(super.page.title, currentPageBaseUrl()).show();
                break;

            case 1003:
                new SettingsForm(210, getHistoryStore()).show();
                break;

            case 1004:
                if (!super.page.isFileUrl && ResultsPanel.getInstance().hasPages())
                {
                    ResultsPanel.getInstance();
                    ResultsPanel.refreshLayout();
                }
                break;

            case 1005:
                break;

            case 1006:
                goHistory(false);
                break;

            case 1007:
                loadUrlWithFlags(Options.getValue(Options.HOME_URL), 32);
                break;

            case 1008:
                new SettingsForm(120).show();
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Zeroes the counters, puts the strip back at x = 61, makes it visible and sets the loading
     * soft-key codes (-1 and 6). While navigation is locked it changes nothing.
     */
    private void resetLoadState()
    {
        if (navigationLocked)
        {
            return;
        }
        statusText = "";
        barFill = 0;
        progressFinished = false;
        bytesTotal = 0;
        progressTotal = 0;
        bytesLoaded = 0;
        progressX = 61;
        progressVisible = true;
        progressStep = 0;
        super.bounds[0] = -1;
        super.bounds[1] = 6;
        ScreenCanvas.getInstance().updatePageDisplay(this);
    }

    /**
     * Ends the loading UI. It repaints the strip unless an in-page load (pendingNavigation) is
     * ending, in which case it clears that flag instead. It then relays out the page, stops the
     * creep timer, hides the strip and refreshes the commands.
     */
    private void finishLoadUi()
    {
        if (!pendingNavigation)
        {
            repaintChrome();
        }
        else
        {
            pendingNavigation = false;
        }

        if (super.page != null)
        {
            super.page.onResize(super.width, super.height);
        }

        if (progressTimer != null)
        {
            progressTimer.cancel();
            progressTimer = null;
        }

        progressVisible = false;
        refreshCommands();
        ScreenCanvas.getInstance().updatePageDisplay(this);
    }

    /**
     * Records the finished flag and, for a positive byte count, the kilobyte label and
     * progressTotal, for example 5000 bytes gives "4". Then it repaints the strip at once. Ignored
     * while navigation is locked.
     */
    public final void setProgress(boolean finished, int bytes)
    {
        if (navigationLocked)
        {
            return;
        }

        progressFinished = finished;

        // A zero byte count keeps the last label and total, so the finish calls from setPageState
        // and setTotalChunks do not erase them.
        if (bytes > 0)
        {
            statusText = Integer.toString(bytes / 1024);
            progressTotal = bytes;
        }

        repaintChrome();
    }

    /**
     * Adds delta loaded units, unless the visible-part timer is active. It repaints when finished
     * or when the count lands on a multiple of 10: deltas of 5 repaint at 10, 20 and so on.
     */
    public final void addProgress(boolean finished, int totalBytes, int delta)
    {
        if (!loadTimerActive)
        {
            bytesLoaded += delta;

            if ((finished || bytesLoaded % 10 == 0) && canRepaint())
            {
                setProgress(finished, totalBytes);
            }
        }
    }

    /**
     * Invalidates only the strip and serves the repaint right away, so progress shows during long
     * loads.
     */
    private void repaintChrome()
    {
        invalidateRect(progressX, progressY, progressWidth, progressHeight);
        ScreenCanvas.getInstance().serviceRepaints();
    }

    /**
     * The strip starts at x = 61 and is w - 63 wide; a 176 px screen gives a width of 113 and a
     * scale of 28. statusY centers the menu font in the strip, with 3 px more on maker 2, model 4.
     */
    private void layoutStatusBar(int w)
    {
        progressWidth = w - 63;
        progressScale = progressWidth / 4;
        progressY = 2;
        progressX = 61;
        statusY = (progressHeight - menuFontHeight) / 2 + progressY + 1;

        if (deviceMaker == 2 && deviceModel == 4)
        {
            statusY += 3;
        }
        rightEdge = w;
    }

    /**
     * Splits the bar between the document and its images: with the IMAGES option at "2", a
     * document gets half the width and the images the rest. chunkStep is twice the bytes per
     * pixel, at least 1. Example: a width of 177 gives maxBarFill 88, and 10000 bytes give 2 × 113
     * = 226.
     */
    private void setChunkSizes(ResourceEntry entry, int responseSize)
    {
        int totalChunks = 1;
        if (entry.kind != 23 && !entry.isImageType() && "2".equals(Options.getValue(Options.IMAGES)))
        {
            totalChunks = 2;
        }

        maxBarFill = progressWidth / totalChunks;

        chunkStep = 2 * (responseSize / maxBarFill);
        if (chunkStep == 0)
        {
            chunkStep = 1;
        }
    }

    /**
     * Starts the image phase with total images: the document part is finished and pageState
     * becomes 2. Images share the space as width / (2 × total) pixels each, so a width of 177 with
     * 4 images gives 22. When total exceeds maxBarFill, each image gets 1 px and the excess is
     * returned. Returns 0 when the strip cannot be drawn.
     */
    public final int setTotalChunks(int total)
    {
        if (canRepaint())
        {
            bytesTotal = total;
            int overflow = 0;

            // With no images, the document part may take the whole width.
            if (total == 0)
            {
                maxBarFill = progressWidth;
            }

            setProgress(true, 0);
            pageState = 2;

            if (total > maxBarFill)
            {
                overflow = total - maxBarFill;
                chunkStep = 1;
            }
            else if (total != 0)
            {
                chunkStep = progressWidth / (total * 2);
            }
            else
            {
                chunkStep = 1;
            }

            return overflow;
        }
        return 0;
    }

    /**
     * Draws the darker fill over the strip background, from progressX, for width pixels.
     */
    private void paintProgressBar(Graphics graphics, int width, int y)
    {
        graphics.setColor(0x1C4D15);
        graphics.fillRect(progressX, y, width, progressHeight);
    }

    /**
     * False while progress form 280 is current, during an in-page load, while navigation is
     * locked, or when the state is neither 1 nor 2 and the strip is not marked visible.
     */
    public final boolean canRepaint()
    {
        if (ScreenCanvas.getInstance().getCurrentPage() != null && ScreenCanvas.getInstance().getCurrentPage().type == 280)
        {
            return false;
        }

        if (pageState != 2 && pageState != 1 && !progressVisible || navigationLocked || pendingNavigation)
        {
            return false;
        }

        return true;
    }

    /**
     * Removes the favorite behind the focused store link; its index is linkIndex - 10000, as set
     * by openHistory. Focused items below 10000 give a negative index and remove nothing.
     */
    public final void openBookmarkEntry()
    {
        int entryId = -1;
        TextSource item;

        if ((item = super.page.getModel()) != null)
        {
            entryId = ((LinkItem) item).linkIndex - 10000;
        }

        if (entryId >= 0)
        {
            getFavoritesStore().removeEntry(entryId);
            // the panel shows the bookmarks as they now are
            super.page.onRefresh();
        }
    }

    /**
     * Maps menu and soft-key codes to actions. Groups of codes share actions 34, 31, 32 and 33,
     * and any other code is its own action. Action 34 closes the page, shows the about statistics
     * and exits. Action 31 loads the start page. The view-mode actions 19 and 23 reopen the page
     * when its current mode differs.
     */
    public final void onSize(int key)
    {
        int action;
        switch (key)
        {
            case 14:
            case 40:
            case 45:
            case 51:
            case 59:
                action = 34;
                break;

            case 36:
            case 42:
            case 47:
            case 53:
                action = 31;
                break;

            case 37:
            case 43:
            case 48:
            case 54:
                action = 32;
                break;

            case 39:
            case 44:
            case 50:
            case 58:
                action = 33;
                break;

            default:
                action = key;
                break;
        }

        switch (action)
        {
            // Action 4 clears the second soft-key code.
            case 4:
                super.bounds[1] = -1;
                ScreenCanvas.getInstance().updatePageDisplay(this);
                break;

            case 6:
                closePage(false);
                return;

            case 7:
                goHistory(true);
                return;

            // Action 12 opens the focused image as its own kind-23 page with the current address
            // as base, after dropping forward history; compact layout re-lays the strip first.
            case 12:
            {
                currentImage = (ImageElement) super.page.getSelected();
                ImageElement image = currentImage;
                if (ScreenCanvas.getInstance().compactLayout)
                {
                    layoutStatusBar(ScreenCanvas.m_Width);
                }
                handleEvent(0);
                String baseUrl = currentPageBaseUrl();
                PageHistory.instance.trimForward();
                dispatchRequest(new ResourceEntry(requestCounter, 23, 0, image.getResolvedSource(), null, baseUrl, 0, 600, 800, -1, -1));
                return;
            }

            case 13:
                // the focused image that is not shown yet: load it by itself
                handleCommand(2);
                return;

            case 18:
                new SettingsForm(230).show();
                return;

            // Actions 19 and 23 store the default view mode and reopen the page only when it is
            // shown in the other mode.
            case 19:
                Options.setValue(Options.DV_DEFAULT_VIEW_MODE, "Disabled");
                if (super.page.viewMode == 2)
                {
                    reopenCurrent();
                    return;
                }
                break;

            case 20:
                super.page.suspendLayout();
                new SettingsForm(120).show();
                return;

            case 21:
                new SettingsForm(233).show();
                return;

            case 22:
                new SettingsForm(234).show();
                return;

            case 23:
                Options.setValue(Options.DV_DEFAULT_VIEW_MODE, "Enabled");
                if (super.page.viewMode == 1)
                {
                    reopenCurrent();
                    return;
                }
                break;

            // Actions 28 and 29 load the address from an app property, or a built-in address when
            // that property is empty.
            case 28:
            {
                String reportUrl;
                if ((reportUrl = nWeb.getInstance().getAppProperty("Velvavio-Beta-ReportIssueUrl")) == null || reportUrl.equals(""))
                {
                    reportUrl = "http://www.browser.example/Feedback/index.asp";
                }
                loadUrlWithReferrer(reportUrl, 0, currentPageBaseUrl());
                return;
            }

            case 29:
            {
                String feedbackUrl;
                if ((feedbackUrl = nWeb.getInstance().getAppProperty("Velvavio-Beta-FeedbackUrl")) == null || feedbackUrl.equals(""))
                {
                    feedbackUrl = "http://www.browser.example/Feedback/index.asp";
                }
                loadUrlWithReferrer(feedbackUrl, 0, currentPageBaseUrl());
                return;
            }

            case 31:
                loadUrlWithFlags(startPageUrl, 0);
                return;

            // The about form is shown and the MIDlet exits right after.
            case 34:
                closePage(false);
                new SettingsForm(355, 181, buildAboutText(), null).show();
                nWeb.instance.exit();
                return;

            case 38:
                new SettingsForm(341, 185, Strings.get(42), this).show();
                return;

            case 49:
                new SettingsForm(369, 185, Strings.get(31), this).show();
                return;

            case 55:
                new SettingsForm(super.page.title, currentPageBaseUrl()).show();
                return;

            case 56:
                reopenCurrent();
                return;

            case 57:
                goHistory(false);
                return;

            case 64:
                new SettingsForm(210, getHistoryStore()).show();
                return;

            case 77:
                new SettingsForm(215, getFavoritesStore()).show();
                return;

            default:
                break;
        }
    }

    /**
     * Stores the shown page's viewport in PageHistory: the center of the focused item (0,0 without
     * one) and the scroll offsets. It is keyed by the page address, or by its source name for
     * local pages, matching pickTarget. detachPage reads it back.
     */
    private void saveCurrentPage()
    {
        if (super.page != null)
        {
            BaseComponent item = super.page.getSelected();
            int offsetX = 0;
            int offsetY = 0;

            if (item != null)
            {
                offsetX = item.offsetX(item.width / 2);
                offsetY = item.offsetY(item.height / 2);
            }

            int scrollY = super.page.getScrollY();
            int scrollX = super.page.getScrollX();
            if (StringUtil.isUsable(super.page.sourceName) && !StringUtil.isUsable(super.page.url))
            {
                PageHistory.instance.setViewport(super.page.sourceName, offsetX, offsetY, scrollX, scrollY);
                return;
            }
            PageHistory.instance.setViewport(super.page.url, offsetX, offsetY, scrollX, scrollY);
        }
    }

    /**
     * Opened on first use; later calls reuse the same book.
     */
    public final AddressBook getHistoryStore()
    {
        if (historyStore == null)
        {
            historyStore = new AddressBook("history", 24, 0);
        }

        return historyStore;
    }

    /**
     * Opened on first use through openStore, which may seed it from an app property.
     */
    public final AddressBook getPreviousAddresses()
    {
        if (previousAddressesStore == null)
        {
            previousAddressesStore = openStore("previousAddresses", "Velvavio-Previous-Addresses", 0);
        }

        return previousAddressesStore;
    }

    public final AddressBook getFavoritesStore()
    {
        if (favoritesStore == null)
        {
            favoritesStore = openStore("favorites", "Velvavio-Favorites", 1);
        }

        return favoritesStore;
    }

    /**
     * Opens an AddressBook and seeds it from an app property of comma-separated "name=address"
     * pairs. A pair without '=' uses the same text for both, so "A=B" gives name A and address B,
     * and "X" gives X for both. Favorites are seeded only when their record store did not exist
     * yet. Other stores are seeded on every version change, after hidden entries are removed, up
     * to 100 entries.
     */
    private AddressBook openStore(String name, String prop, int storeType)
    {
        boolean openError = false;
        boolean favorites = prop.equals("Velvavio-Favorites");
        // Opening without create only probes: an exception means the store did not exist yet.
        try
        {
            RecordStore.openRecordStore(name, false).closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            openError = true;
        }

        AddressBook book;

        if (!favorites)
        {
            book = new AddressBook(name, 24, 100, storeType);
        }
        else
        {
            book = new AddressBook(name, 24, storeType);
        }

        String versionNumber;
        if ((versionNumber = nWeb.instance.getAppProperty("Velvavio-Version")) != null
            && !TitleBar.getOption(Options.SAVED_VERSION).equals(versionNumber)
            || favorites)
        {
            if (!openError && !favorites)
            {
                book.removeHidden();
            }
            String value;
            if ((favorites && openError || !favorites)
                && (value = nWeb.getInstance().getAppProperty(prop)) != null && value.length() > 0)
            {
                String[] entries;
                int n = (entries = StringUtil.split(value, ',')).length;
                if (!favorites && n > 100)
                {
                    n = 100;
                }
                for (int i = 0; i < n; i++)
                {
                    String[] pair = StringUtil.split(entries[i], '=');
                    book.putEntry(pair[0], pair[pair.length - 1], !favorites, null, -1, !favorites);
                }
            }
        }

        return book;
    }

    /**
     * Returns the stored value, or null for a null key or before loadStartPage has parsed the
     * table.
     */
    public final String getMetaValue(String key)
    {
        if (key != null && metaTable != null)
        {
            return (String) metaTable.get(key);
        }
        return null;
    }

    /**
     * Stores value and, only when it differs from the old one, rewrites option 49 with every pair
     * as key=value joined by 0x1E. That is the format loadStartPage parses.
     */
    public final void setMetaValue(String key, String value)
    {
        String oldValue;
        if (key != null && value != null && metaTable != null
            && ((oldValue = (String) metaTable.put(key, value)) == null || !oldValue.equals(value)))
        {
            StringBuffer settings = new StringBuffer();
            Enumeration keys = metaTable.keys();
            int count = 0;
            while (keys.hasMoreElements())
            {
                Object aKey = keys.nextElement();
                Object aValue = metaTable.get(aKey);
                if (count != 0)
                {
                    settings.append('\u001e');
                }
                settings.append(aKey);
                settings.append("=");
                settings.append(aValue);
                count++;
            }
            Options.setValue(49, settings.toString());
        }
    }

    /**
     * Loads "/" + name as an image, returning null when it cannot be read.
     */
    public static final Image loadImageResource(String name)
    {
        Image image = null;

        try
        {
            image = Image.createImage("/" + name);
        }
        catch (IOException ex)
        {
        }

        return image;
    }

    public final void updateCurrentEntry(BaseComponent element)
    {
        super.page.updateEntry(element);
    }

    /**
     * Adds to the shown page's timestamp; ignored without a page.
     */
    public final void addTimestamp(int timestamp)
    {
        if (super.page != null)
        {
            super.page.timestamp += (long) timestamp;
        }
    }

    /**
     * Counts transferred bytes for this run and adds them to the persisted total.
     */
    public final void addTransferred(int bytes)
    {
        transferredBytes += (long) bytes;
        Options.setValue(Options.BYTES_TRANSFERRED, Long.toString(Options.getIntValue(Options.BYTES_TRANSFERRED) + bytes));
    }

    /**
     * Two lines of statistics: pages and bytes for this run, then the persisted lifetime totals.
     */
    public final String buildAboutText()
    {
        return new StringBuffer().append(StringUtil.formatStat(Strings.get(154), pageViews, transferredBytes)).append('\n')
                .append(StringUtil.formatStat(Strings.get(180), Options.getIntValue(Options.PAGE_VIEWS), Options.getIntValue(Options.BYTES_TRANSFERRED))).toString();
    }

    /**
     * Sets the title bar icon and repaints the soft keys. dispatchRequest clears it, and
     * showComponent sets it to the page's image.
     */
    public final void setPageImage(Image image)
    {
        super.icon = image;
        ScreenCanvas.getInstance().repaintSoftKeys(this);
    }

    /**
     * The following static helpers give outside tasks access to this canvas's private load UI
     * state.
     */
    public static final void finishLoading(BrowserCanvas canvas)
    {
        canvas.finishLoadUi();
    }

    /**
     * Clears the visible-part timer field and returns null.
     */
    public static final Timer clearLoadTimer(BrowserCanvas canvas, Timer timer)
    {
        canvas.loadTimer = null;
        return null;
    }

    /**
     * Clears loadTimerActive, so addProgress counts again, and returns false.
     */
    public static final boolean clearLoadTimerActive(BrowserCanvas canvas, boolean active)
    {
        canvas.loadTimerActive = false;
        return false;
    }

    public static final void refreshProgress(BrowserCanvas canvas)
    {
        canvas.repaintChrome();
    }
}
