/*
 * Holds the single browser session: it starts page fetches on foreground or background fetcher
 * threads, builds the configuration string sent with requests from stored options, and keeps the
 * shared cookie table in PageFetcher in step with the saved options. The private constructor runs
 * once through getInstance; it copies a device id from app properties, restores saved cookies and
 * opens the cache. saveSessions writes cookies back in the same separator-joined form that
 * restoreSessions reads.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Enumeration;
import java.util.Hashtable;


public final class BrowserSession implements Palette {
  public PageFetcher connection;
  public PageFetcher backgroundConnection;
  public CacheStore cache;
  private boolean smallImageRequest;
  /**
   * Created lazily on the first getInstance call.
   */
  private static BrowserSession instance = null;
  public boolean connected;

  public static final BrowserSession getInstance() {
    if (instance == null) {
      instance = new BrowserSession();
    }
    return instance;
  }

  /**
   * Entries carrying flag 8192 go to backgroundConnection, so they never replace the foreground
   * fetcher that cancelConnection stops.
   */
  public final void startConnection(ResourceEntry resourceEntry) {
    if (resourceEntry.hasFlag(8192)) {
      backgroundConnection = new PageFetcher(this, resourceEntry);
      backgroundConnection.start();
    } else {
      connection = new PageFetcher(this, resourceEntry);
      connection.start();
    }
  }

  /**
   * Only the foreground connection is cancelled; anything thrown, including when no instance
   * exists yet, is swallowed.
   */
  public static final synchronized void cancelConnection() {
    try {
      if (instance.connection != null) {
        instance.connection.cancel();
      }
    } catch (Throwable throwable) {
    }
  }

  private BrowserSession() {
    smallImageRequest = false;
    connected = false;
    smallImageRequest =
        nWeb.getInstance().getAppProperty("Velvavio-Small-Image-Request") != null
            && nWeb.getInstance()
                .getAppProperty("Velvavio-Small-Image-Request")
                .equals("true");
    String deviceId;
    // The app property only seeds the device id when none is stored, and the change is saved at
    // once.
    if ((deviceId = nWeb.getInstance().getAppProperty("Velvavio-Device-ID")) != null
        && Options.getValue(Options.DEVICE_ID).length() == 0) {
      Options.setValue(Options.DEVICE_ID, deviceId);
      Options.saveChangedOptions();
    }
    String value;
    // An empty saved string leaves the cookie table as it was.
    if (!(value = Options.getValue(Options.SAVED_COOKIES)).equals("")) {
      restoreSessions(value);
    }
    if (cache == null) {
      cache = CacheStore.open();
    }
  }

  /**
   * Any code not listed, such as 0, falls back to "SecureClientConnection".
   */
  public static final String getEventName(int eventType) {

    switch (eventType) {
      case 2:
        return "Submit";

      case 5:
        return "Authenticate";

      case 6:
        return "JSAlert";

      case 7:
        return "JSConfirm";

      case 8:
        return "JSPrompt";

      case 13:
        return "Changed";

      case 14:
        return "Click";
    }
    return "SecureClientConnection";
  }

  /**
   * Builds a comma-separated list; the dv option is checked after snapshot, so it wins when both
   * are enabled, and small scaling is added only when the app property asked for it and
   * requestType is not 23. With width 176, height 208 and all options off this gives
   * View-Mode=Full,Javascript,Cookies,Image-Fit-Size=176x208,Aca-Download,PicoloV2.0,DeferredImages,dvscaleimages,Batch-Data-Size=0.
   */
  public final String buildConfig(
      int width, int height, int requestType, boolean skipChunked) {
    boolean chunked = false;
    // Chunked is requested only when the canvas allows it, the caller did not opt out and the
    // option is enabled.
    if (!BrowserCanvas.noChunking && !skipChunked) {
      chunked = "Enabled".equals(Options.getValue(Options.CHUNKED_ENCODING));
    }
    boolean snapshot = "Enabled".equals(Options.getValue(Options.SNAPSHOT_VIEW));
    String viewMode = "Full";
    if (snapshot) {
      viewMode = "SnapShot";
    }
    if ("Enabled".equals(Options.getValue(Options.DV_DEFAULT_VIEW_MODE))) {
      viewMode = "dv";
    }
    return new StringBuffer()
        .append("View-Mode=")
        .append(viewMode)
        .append(",Javascript")
        .append(",Cookies")
        .append(chunked ? ",Chunked" : "")
        .append("Enabled".equals(Options.getValue(Options.AUTOJUMP)) ? ",AutoJump" : "")
        .append("")
        .append(",Image-Fit-Size=")
        .append(width)
        .append("x")
        .append(height)
        .append(requestType != 23 && smallImageRequest ? ",Scale-Method=Small" : "")
        .append(",Aca-Download")
        .append(",PicoloV2.0")
        .append(",DeferredImages")
        .append(",dvscaleimages")
        .append(",Batch-Data-Size=")
        .append(0)
        .toString();
  }

  /**
   * Returns null when no SESSIONID cookie exists but an empty string when the lookup throws, so
   * callers can tell the two apart.
   */
  public static String getSessionId() {
    try {
      Cookie cookie = (Cookie) PageFetcher.cookies.get("SESSIONID");
      if (cookie == null) {
        return null;
      }
      return cookie.value;
    } catch (Throwable throwable) {
      return "";
    }
  }

  /**
   * Only changes an existing SESSIONID cookie; with none, the exception is swallowed and nothing
   * is added.
   */
  public static void setSessionId(String sessionId) {
    try {
      ((Cookie) PageFetcher.cookies.get("SESSIONID"))
          .value = sessionId;
    } catch (Throwable throwable) {
    }
  }

  /**
   * Each cookie takes three fields in the order expiry, value, name, so the field count after the
   * leading empty one must be a multiple of three.
   */
  private static void restoreSessions(String data) {
    String parts[];
    Cookie cookie;
    parts = StringUtil.split(data, '\u001e');
    // The saved string begins with a separator, so the first field is empty.
    int index = 1;
    // Sized from the field count, e.g. seven fields give a capacity of 7*75/100+1 = 6.
    PageFetcher.cookies = new Hashtable(parts.length * 75 / 100 + 1);
    while (index < parts.length) {
      cookie = new Cookie();
      cookie.expiresAt = Long.parseLong(parts[index++]);
      cookie.value = parts[index++];
      cookie.name = parts[index++];
      PageFetcher.cookies.put(
          cookie.name,
          cookie);
    }
  }

  /**
   * Does nothing while cookies are disabled; cookies whose expiresAt is zero or less are left out,
   * and each kept one is preceded by the separator restoreSessions splits on.
   */
  public static final void saveSessions() {
    if (Cookie.enabled) {
      String data = "";
      Enumeration enumeration = PageFetcher.cookies.elements();
      while (enumeration.hasMoreElements()) {
        Cookie cookie;
        if ((cookie =
                    ((Cookie) enumeration.nextElement()))
                .expiresAt
            > 0) {
          data =
              data
                  + ('\u001e'
                      + cookie.serialize());
        }
      }
      // Only sets the option; unlike the constructor, nothing here calls saveChangedOptions.
      Options.setValue(Options.SAVED_COOKIES, data);
    }
  }
}
