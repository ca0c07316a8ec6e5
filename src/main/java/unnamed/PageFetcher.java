/*
 * Fetches one ResourceEntry on its own thread through a proxy whose host and ports come from
 * Options, either over the network or by replaying a copy held in the CacheStore. run builds the
 * proxy URL, chooses between cache and network, opens the connection and has setRequestHeaders
 * write headers and any POST body. processResponse then reads the response headers, updates
 * cookies, cache entries, device id and settings, wraps the body in progress and gzip-decoding
 * streams and hands the request to BrowserCanvas. readResponse walks any further entries that
 * follow in the same body. The connection and stream fields are opened and closed under
 * synchronized(this), so cancel, which runs on another thread, can close them through
 * closeConnection while run is working.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.pki.CertificateException;

/**
 * Loads pages asynchronously.
 */
final public class PageFetcher extends Thread implements Palette {

  /** The request. */
  private ResourceEntry request;

  /** Cancellation flag. */
  private boolean cancelled = false;

  /** Response headers. */
  private Hashtable headers = new Hashtable();

  /** Retry flag. */
  private boolean retry = false;

  /** Whether the response has fully arrived. */
  private boolean finished = false;

  /** The response input stream. */
  private ProgressInputStream stream = null;
  
  /** The raw response input stream. */
  private ProgressInputStream lastStream = null;
  
  /** The HTTP connection. */
  private HttpConnection connection = null;
  
  /** Timer responsible for expiring connections */
  private Timer timeoutTimer = null;
  
  /** Poll timer. */
  private Timer pollTimer = null;

  
  /** Protocol of current request. */
  private boolean secure = false;

  /** Reading headers flag. */
  private boolean headersRead = false;

  /** Pending request. */
  private ResourceEntry pendingRequest = null;

  /** Owner. */
  private BrowserSession browser;

  /** Default Accept types. */
  private static String acceptTypes = "image/npg,text/xml,image/pngbanded,image/png,text/velvavio";

  /** Whether response is from cache flag. */
  private boolean fromCache = false;

  /** Whether response should be cached flag. */
  private boolean cacheable = true;

  /** Content length. */
  private String contentLength = null;

  /** Current settings version. */
  private String settingsVersion = null;

  /** Current settings URL. */
  private String settingsUrl = null;

  /** Image scale header. */
  private String imageScale = null;

  /** Cookies. */
  public static Hashtable cookies = null;

  /** Text/velvavio flag. */
  private boolean velvavioText = false;

  /** Font hash. */
  private String fontHash = null;

  static {
    acceptTypes += ",image/mng";
    acceptTypes += ",video/3gpp-nat";
  }

  /**
   * Creates a new page fetcher.
   * 
   * @param browser
   *          the owner
   * @param request
   *          the request
   */
  public PageFetcher(BrowserSession browser, ResourceEntry request) {
    // The cache lives on the shared BrowserSession; it is created lazily by the first fetcher and
    // reused by every later one.
    this.request = request;
    this.browser = browser;
    if (this.browser.cache == null)
      this.browser.cache = CacheStore.getInstance();
  }

  /**
   * Closes the connections in a helper thread.
   */
  public final void closeAsync() {
    // A new thread is started on each call, so the caller returns without waiting for teardown.
    new Thread(new CacheCleaner(this)).start();
  }

  /**
   * Cancels this page fetcher.
   */
  public final void cancel() {
    // Nothing here interrupts a blocking read. run, processResponse and readResponse test
    // cancelled between steps, so cancellation takes effect at their next check.
    request.aborted = true;
    cancelled = true;
    closeAsync();
  }

  /**
   * Closes connections.
   */
  public final synchronized void closeConnection() {
    // Every Throwable is swallowed and the fields are nulled, so repeated calls are harmless; run
    // calls this after each attempt and again at the end.
    try {
      // The timer is stopped first so it cannot fire against a connection that is being torn down.
      cancelTimeout();

      // Release the response stream
      try {
        if (lastStream != null) {
          // The condition reduces to !revalidate || !fromCache. Bytes are counted only when they
          // came over the network, not when a cached copy was replayed.
          if ((!request.revalidate || (request.revalidate && !fromCache))) {
            BrowserCanvas.getInstance().addTimestamp(lastStream.bytesRead);
            BrowserCanvas.getInstance().addTransferred(lastStream.bytesRead);
          }
          try {
            if (!request.hasFlag(16))
              lastStream.reporting = true;
            lastStream.close();
          } catch (Throwable t) {
          }
        }
      } finally {

        // Close connection
        try {
          // This sits in a finally block so the connection is closed and the fields are reset even
          // when releasing the stream throws.
          if (connection != null)
            connection.close();
        } catch (Throwable t) {
        }

        // Reset
        this.connection = null;
        this.stream = null;
        this.lastStream = null;
      }

      // Close streams
      if (cancelled) {
        // The entry streams are closed only for a cancel; a normal finish leaves them to whoever
        // consumes the request.
        request.closeStream();
        if (pendingRequest != null)
          pendingRequest.closeStream();
      }
    } catch (Throwable t) {
    }
  }
  
  /**
   * The field is nulled, so calling this again, or from closeConnection after processResponse,
   * does nothing.
   */
  private void cancelTimeout() {
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
      timeoutTimer = null;
    }
  }

  /**
   * Sets request headers.
   */
  private void setRequestHeaders() throws IOException {
        
    String version = request.optimized ? "(J2ME-OPT)" : "(J2ME)";

    // Client capabilities
    String imageSettings = null;
    // Kind 23 always asks for 8-bit images. Otherwise the BIT_DEPTH option maps "0" to 4 bits, "1"
    // to 6 bits, and any other value to 8 bits.
    if (request.kind == 23) {
      imageSettings = "Bit-Depth=8,Color-Model=PALETTE";
    } else {
      String quality = Options.getValue(Options.BIT_DEPTH);
      if ("0".equals(quality))
        imageSettings = "Bit-Depth=4,Color-Model=PALETTE";
      else if ("1".equals(quality))
        imageSettings = "Bit-Depth=6,Color-Model=PALETTE";
      else
        imageSettings = "Bit-Depth=8,Color-Model=PALETTE";
    }
    imageSettings += ",Multi-Anchor";
    imageSettings += ",Chunk-Size=" + nWeb.instance.chunkSize;
    imageSettings += ",favicon";
    imageSettings += ",imgindex";
    imageSettings += ",Nav-Icons=9";
    
    // DM profile version and CPID
    imageSettings += ",otaSettingsFormatVerld=1";
    // A non-empty OTA_VERSION is joined to the previous item with a semicolon, not a comma. A
    // value "X" gives "otaSettingsFormatVerld=1;X".
    String pid = Options.getValue(Options.OTA_VERSION);
    if (!pid.equals(""))
      imageSettings += ";" + pid;

    // RSS support enabled 
    imageSettings += ",RSS=V1";

    // Snapshot support
    imageSettings += ",snapshot";

    // Autocomplete capability
    imageSettings += ",autocompl";

    // Slide show capability
    imageSettings += ",slshow";
    
    // Downloadable fonts
    String dynaFonts = Options.getValue(Options.DV_DEFAULT_VIEW_MODE);
    // Both font items are added only when the option equals "Enabled" exactly; any other value
    // omits them.
    if ("Enabled".equals(dynaFonts)) {
      imageSettings += ",FontTable=1";
      imageSettings += ", Velvavio-DVI-Version=1.0";
    }
    
    // Chunked transfer capability
    imageSettings += ",HTTP204";

    // Browser
    String host = UrlHelper.stripFragment(request.trimmedUrl);
    // Expired cookies are pruned from the shared static table while the header is built. A cookie
    // whose expiresAt is zero or negative never expires here.
    String cs = "";
    if (cookies != null)
      for (Enumeration e = cookies.elements(); e.hasMoreElements();) {
        Cookie c = (Cookie) e.nextElement();
        if (c.expiresAt > 0 && c.expiresAt < System.currentTimeMillis()) {
          cookies.remove(c.name);
        } else {
          cs += c.name + "=" + c.value + ",";
        }
      }
    // The trailing comma is trimmed, so "a=1,b=2," becomes "a=1,b=2". With no live cookies the
    // result is null and no Cookie header is sent.
    String cookie = (cs.equals("") ? null : cs.substring(0, cs.length() - 1));
    int kind = request.kind;

    // J2ME customer id
    String customerHeader = nWeb.getConfig("Customer-Header", "Vendor");

    // Conditional request
    if (request.revalidate && !request.hasFlag(4)) {
      // The ETag is sent only for an expired cached copy. In run, a fresh copy without flag 4 is
      // served from cache, and setRequestHeaders is not called for it.
      if (browser.cache.hasCached(request)
          && browser.cache.isExpired(request))
        connection.setRequestProperty("if-none-match", browser.cache.getEtag(request));
    }

    // Connection
    connection.setRequestProperty("Connection", "Keep-Alive");
    connection.setRequestProperty("Accept", "application/octet-stream");
    String accept = acceptTypes;
    // For device maker 4 the first type is cut off. "image/npg,text/xml,..." becomes
    // "text/xml,...".
    if (BrowserCanvas.deviceMaker == 4)
      accept = accept.substring(accept.indexOf(',') + 1);
    connection.setRequestProperty("X-Velvavio-Accept", accept);
    connection.setRequestProperty("Accept-Language",
        Localization.currentLocale());
    connection.setRequestProperty("X-Velvavio-Customer",
        customerHeader);
    if (request.referrer != null)
      connection.setRequestProperty("Referer", request.referrer);
    connection.setRequestProperty("Accept-Charset", "utf-8");
    // Gzip is requested unless flag 8192 is set without flag 16. processResponse uses the same
    // test to choose which stream gets decoded.
    if (!request.hasFlag(8192)
        || request.hasFlag(16))
      connection.setRequestProperty("X-Velvavio-Accept-Encoding", "gzip");

    // User options
    String userAgent;
    // USER_AGENT_MODE selects one of three strings. Mode 1 ends with the microedition.platform
    // system property, and modes 0 and 2 end with the version suffix.
    int agent = Options.getIntValue(Options.USER_AGENT_MODE);
    if (agent == 0)
      userAgent = "Vision/" + BrowserCanvas.versionString + version;
    else if (agent == 1)
      userAgent = "S40OviBrowser/" + BrowserCanvas.versionString + " "
          + "Profile/MIDP-2.1 " + "Configuration/CLDC-1.1 "
          + "Series40/3.0FP1 " + System.getProperty("microedition.platform");
    else
      userAgent = "Vendor/" + BrowserCanvas.versionString + version;

    // The same agent string goes into both the standard header and the custom header.
    connection.setRequestProperty("User-Agent", userAgent);
    connection.setRequestProperty("Velvavio-User-Agent", userAgent);
    // buildConfig receives the fit size, the kind and flag 8192, so preferences can differ per
    // request.
    connection.setRequestProperty("Velvavio-User-Prefs", browser.buildConfig(
        request.fitWidth, request.fitHeight, request.kind, request
            .hasFlag(8192)));

    // Authentication
    boolean logged = (Options.getValue(Options.DEVICE_ID).length() != 0);
    if (logged)
      connection.setRequestProperty("Velvavio-Device-Id",
          Options.getValue(Options.DEVICE_ID));

    // Device characteristics 
    String deviceType = "J2ME";
    // These two values are fixed for every request made through this class.
    connection.setRequestProperty("Velvavio-Device-Type", deviceType);
    connection.setRequestProperty("Velvavio-Client-Attributes", imageSettings);

    // Cookies
    if (cookie != null)
      connection.setRequestProperty("Cookie", cookie);

    // SysInfo
    if (BrowserCanvas.deviceIdentity != null)
      connection.setRequestProperty("X-VELVAVIO-MAKE-MODEL",
          BrowserCanvas.deviceIdentity);

    // Font hash
    boolean useFonts = "Enabled".equals(Options
        .getValue(100));
    // The font hash is sent only when option 100 is "Enabled" and option 101 is non-empty.
    if (useFonts && !"".equals(Options
        .getValue(101)))
      connection.setRequestProperty("Velvavio-DV-Font-Hash", Options
          .getValue(101));

    // Secure
    if (secure && !BrowserCanvas.secureEnabled)
      connection.setRequestProperty("Velvavio-Protocol", "https");

    // Event
    if (kind == 10
        || kind == 1
        || kind == 23) {

      // Plain load
      connection.setRequestMethod("GET");
      // Kinds 10, 1 and 23 are plain GETs. The target host is sent in a header because the URL
      // itself points at the proxy.
      connection.setRequestProperty("Velvavio-J2ME-Host",
          StringUtil.encodeHost(host));
      connection.setRequestProperty("Cache-Control", "no-cache");
      connection.setRequestProperty("Pragma", "no-cache");
    } else {

      // Post form fields
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Cache-Control", "no-cache");
      connection.setRequestProperty("Pragma", "no-cache");
      // Kind 27 sends a fixed event type plus the referrer. Other kinds send the event name, with
      // ";sourceId" appended when sourceId is not -1; for example sourceId 5 gives "name;5".
      if (request.kind == 27) {        
        connection.setRequestProperty("Velvavio-Event-Type", "DVFontUpdate");
        connection.setRequestProperty("Referer", request.referrer);
      } else {
        int w = request.sourceId;
        String event = (w != -1 ? BrowserSession.getEventName(kind) + ";"
            + Integer.toString(w) : BrowserSession.getEventName(kind));
        connection.setRequestProperty("Velvavio-Event-Type", event);
      }

      // Page id
      if (kind != 10 && request.pageId != -1)
        connection.setRequestProperty("Velvavio-Page-Id", Integer
            .toString(request.pageId));

      // The body comes from postData, then from the page's data. If both are empty the literal
      // "empty" is sent, so the POST body is never zero-length.
      byte[] contents = request.postData;
      if (contents == null && request.page != null)
        contents = request.page.getData();
      if (contents == null || contents.length == 0)
        contents = "empty".getBytes();
      
      // Content-Length has to be set before openOutputStream, because HttpConnection accepts
      // request properties only before the connection leaves its setup state.
      int length = contents.length;
      connection.setRequestProperty("Content-Length", Integer
          .toString(length));

      // Write
      OutputStream out = connection
          .openOutputStream();
      out.write(contents);
      // An explicit flush is done only for device maker 1; the close that follows ends the body
      // for the others.
      if (BrowserCanvas.deviceMaker == 1)
        out.flush();
      out.close();

      // Uploaded bytes are counted here; downloaded bytes are counted in closeConnection.
      BrowserCanvas.getInstance().addTransferred(length);
    }

  }

  /**
   * Page fetcher main.
   */
  public final void run() {
    int timeout = 120000;
    int retries = 0;
    try {

      // Prepare and release the current page
      if (!request.hasFlag(8192) && BrowserCanvas.getInstance().page != null) {
        BrowserCanvas.getInstance().page.onPrepare();
        BrowserCanvas.getInstance().page.releaseCaches();
      }

      // Read entire response
      while (!finished && !cancelled && !headersRead) {
        ResourceEntry entry = request;

        // Check protocol
        secure = request.secure || request.kind == 26
        || UrlHelper.isHttps(request.trimmedUrl);

        // Compile URL
        String url = "";
        try {

          // A direct https connection to the secure port is used only when secure mode is enabled
          // and not blocked. Otherwise plain http is used, and setRequestHeaders marks the
          // original protocol in a header.
          if (secure
              && BrowserCanvas.secureEnabled
              && !BrowserCanvas.secureBlocked) {
            url = "https://"
                + Options.getValue(Options.HOST) 
                + ":"
                + Options.getValue(Options.SECURE_PORT);
            timeout = 150000;
          } else {
            url = "http://"
                + Options.getValue(Options.HOST) 
                + ":"
                + Options.getValue(Options.PORT);
          }
          url = url
              + pathOf(UrlHelper.stripFragment(request.trimmedUrl));
          url = StringUtil.encodeUrl(url);
          url = StringUtil.decodeUrl(url);
          if (BrowserCanvas.deviceMaker == 4)
            url = StringUtil.replaceAll(url, "%2525", "%25" + "%32" + "%35");

          // Check if cached
          if (browser.cache.hasCached(request)) {
            // Any cached copy turns on revalidate. The copy is used directly unless flag 4 is set,
            // and only when it is unexpired or flag 2 allows stale data. An expired copy goes to
            // the network with If-None-Match.
            boolean expired = browser.cache.isExpired(request);
            request.revalidate = true;

            // Use from cache
            if (!request.hasFlag(4) && (!expired || request.hasFlag(2))) {
              fromCache = true;
              request.markNoCache(256);
            }
          }

          // Connection timeout
          if (!fromCache) {
            // Only network attempts get a timeout task; a new Timer is made for each attempt and
            // cancelled by cancelTimeout.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new ErrorTimerTask(this), timeout);
          }

          // Opening happens under the same lock as closeConnection. A cancel that arrives before
          // the open is caught by the re-check, so no connection is opened after the fetch was
          // cancelled.
          synchronized (this) {
            if (cancelled)
              return;

            // Returned from cache
            if (!fromCache) {

              // Open connection
              this.connection = (HttpConnection) Connector.open(AppStarter
                  .toConnectionUrl(url), Connector.READ_WRITE, true);
            }

            // Register with client
            AppStarter.registerConnection(connection);
          }
      
          // Send request headers
          if (!fromCache)
            setRequestHeaders();
          
          // processResponse returns either an HTTP-like code or one of the 200x values, and the
          // switch below interprets it.
          int responseCode = processResponse();
          
          // Kind 27 assumes the current page of the ScreenCanvas is a SettingsForm and dismisses
          // its splash once the response is processed.
          if (request.kind == 27) {
            ScreenCanvas browser = ScreenCanvas.getInstance();
             ((SettingsForm) browser.getCurrentPage()).dismissSplash();
          }
          
          // Non-page
          if (request.hasFlag(8192)) {
            finished = true;
            continue;
          }

          // Check response
          switch (responseCode) {
          case 0:
          case 2005:
            finished = true;
            continue;
          case 200:
            if (secure && BrowserCanvas.secureEnabled
                && !BrowserCanvas.secureBlocked)
              BrowserCanvas.secureReady = true;
            break;
          case 304:
          case 401:
          case 2001:
          case 2002:
          case 2003:
          case 2004:
          case 2006:
            request.responseCode = responseCode;
            BrowserCanvas.getInstance().handleResponse(request);
            if (stream != null)
              stream.skipRemaining();
            finished = true;
            continue;
          case 400:
            break;
          default:
            retries = 0;
            continue;
          }
          // Only 200 and 400 reach this point through break.
          finished = true;
          if (responseCode == 400) {

            // Parse and handle response
            BrowserCanvas.getInstance().handleResponse(request);

            // For a cached text/velvavio response with the IMAGES option at "2", the nested
            // entries that follow are read from lastStream.
            if (request.revalidate && fromCache
                && "2".equals(Options.getValue(Options.IMAGES))
                && velvavioText) {
              readResponse(lastStream);
            }

            if (stream != null)
              stream.skipRemaining();
          }
        } catch (Throwable t) {
          // The connection is closed before any error handling, so a retry starts from a clean
          // state.
          closeConnection();

          // Don't report cancelled event
          if (cancelled)
            break;

          // Get error request
          if (pendingRequest != null)
            entry = pendingRequest;
          // An entry that already carries an error is not reported again.
          if (entry.error == null) {

            // Certificate failures get message 24 and end the fetch without a retry.
            if (t instanceof CertificateException) {
              entry.setError(t);
              entry.errorMessage = Strings.get(24);
              BrowserCanvas.getInstance().handleResponse(entry);
              finished = true;
              continue;
            }

            // Error
            if (t instanceof Error) {
              entry.setError(t);
              entry.errorMessage = (t instanceof OutOfMemoryError ? Strings
                  .get(95)
                  : Strings.get(34) + " (001)");
              BrowserCanvas.getInstance().handleResponse(entry);
              finished = true;
              continue;
            }

            // Connection errors
            if (t instanceof IOException) {
              if (!(t.toString().indexOf("size over") != -1)) {
                if (url != null) {
                  if (url.length() > 256) {
                    entry.setError(t);
                    entry.errorMessage = Strings.get(59);
                  } else if (UrlHelper.isHttps(url)) {
                    if (!BrowserCanvas.secureReady) {
                      entry.setError(t);
                      entry.errorMessage = Strings.get(86);
                      BrowserCanvas.getInstance().handleResponse(entry);
                      finished = true;
                      continue;
                    }
                  }
                }
              }
            }

            // Retry two times
            if (retries < 2 && (!retry || t instanceof IOException)
                && !headersRead) {
              retries++;
              finished = false;
            } else {

              // Check connection failure type
              String codeSuffix = (entry.streamLength > 0 ? " (002)" : " (006)");
              if (entry.error == null) {
                entry.setError(t);
              }
              if (entry.errorMessage == null)
                entry.errorMessage = Strings.get(34) + codeSuffix;

              BrowserCanvas.getInstance().handleResponse(entry);
              finished = true;
            }
            // The retry flag set through setRetry applies only to the failure handled just now.
            retry = false;
          }
        } finally {
          // Each pass closes its connection, so the next pass opens a new one.
          closeConnection();
        }
      } // Loop
    } catch (Throwable t) {
      // This catches failures outside the per-attempt handler, such as in the page preparation,
      // and charges them to the pending nested entry if there is one.
      ResourceEntry entry = request;
      if (pendingRequest != null)
        entry = pendingRequest;
      entry.setError(t);
      BrowserCanvas.getInstance().handleResponse(entry);
    } finally {
      // The response is always shown, even after a failure or a cancel.
      try {
        closeConnection();
        BrowserCanvas.getInstance().showResponse(request);
      } catch (Throwable t) {
      }
      // The session's references are cleared only if they still point at this fetcher, so a newer
      // fetcher stored there is left alone.
      if (this.equals(BrowserSession.getInstance().connection))
        BrowserSession.getInstance().connection = null;
      if (this.equals(BrowserSession.getInstance().backgroundConnection))
        BrowserSession.getInstance().backgroundConnection = null;
    }
  }

  /**
   * Strips the host from the URL.
   * 
   * @param url
   *          the URL
   * @return the path
   */
  private static String pathOf(String url) {
    if (url == null)
      return "/";
      try {
        int i = 0;
        if (url.toLowerCase().startsWith("http://"))
          i = 7;
        else if (url.toLowerCase().startsWith("https://"))
          i = 8;

        int j = url.indexOf('/', i);
        if (j == -1)
          return "/";
        else
          return url.substring(j);
      } catch (Exception e) {
        return "/";
      }
  }

  /**
   * Reads nested responses.
   * 
   * @param in
   *          the nested stream
   */
  private int readResponse(InputStream in) throws Throwable {
    // prefetchCount holds the value returned by setTotalChunks and is counted down once per entry.
    // With a count of 2, the first two entries add no progress and the third does.
    int prefetchCount = 0;

    // Parse response
    if (cancelled)
      return 200;
    int status;
    // A replayed cache copy is treated as status 200 without touching the connection, which is
    // null in that case.
    if (request.revalidate && fromCache) {
      status = 200;
    } else {
      status = connection.getResponseCode();
    }

    // Read
    cancelTimeout();
    // Callers normally pass lastStream. A null stream opens the connection's body under the lock
    // and makes it both stream and lastStream.
    if (in == null) {
      synchronized (this) {
        in = connection.openInputStream();
        this.stream = new ProgressInputStream(in);
        this.lastStream = stream;
      }
    }
    // headers is shared with processResponse, which filled it from the outer header block, so it
    // is cleared before each entry's block is read into it.
    headers.clear();

    // No page
    if (status == 200) {
      // Each pass reads one header block and its body. An empty block, a missing Content-Type, or
      // the types "Done" or "ImageLoadList" end the sequence with 2005 after consuming one more
      // byte.
      while (!cancelled) {

        // Parse headers
        UrlHelper.readHeaders(in, headers);
        headersRead = true;
        if (headers.size() == 0)
          return 2005;

        // Content type
        String contentType = (String) headers.get("Content-Type");
        if (contentType == null || contentType.equals("Done")
            || contentType.equals("ImageLoadList")) {

          // Consume the end of the response
          try {
            in.read();
          } catch (IOException ioe) {
          }
          return 2005;
        }

        // Get total number of images received
        String totalImages = (String) headers.get("Total-Images");
        if (totalImages != null) {
          try {
            int maxElements = Integer.parseInt(totalImages);
            prefetchCount = BrowserCanvas.getInstance().setTotalChunks(maxElements);
            stream.reporting = false;
          } catch (NumberFormatException ne2) {
          }
        }

        // Get content length
        String contentLength = (String) headers.get("Content-Length");
        // A missing or non-numeric length falls back to the 0 passed to parseInt.
        int len = StringUtil.parseInt(contentLength, 0);

        // Compile request
        String url = (String) headers.get("Velvavio-URI");
        // Each nested entry is a copy of the request with the URL from its own header block.
        ResourceEntry entry = request.copyWithUrl(url);
        entry.responseCode = status;
        entry.setContentType(contentType);

        // Inlined
        String inlined = (String) headers.get("Velvavio-Image-Index");
        // The image index comes from the plain header, or else from the scaled header, which also
        // marks the entry as scaled; a non-numeric value gives -1.
        if (inlined != null)
          entry.imageIndex = StringUtil.parseInt(inlined, -1);
        else {
          inlined = (String) headers.get("Velvavio-Image-Index-Scaled");
          if (inlined != null) {
            entry.imageIndex = StringUtil.parseInt(inlined, -1);
            entry.scaled = true;
          }
        }

        // Force deferred images
        String undeferredCount = (String) headers.get("Velvavio-Last-Undeferred");
        // Only the header's presence matters; its value is not read.
        if (undeferredCount != null) {
          BrowserCanvas.getInstance().setPageState((byte) 5, null, null);
        }

        // Scaling
        String scaleFactor = (String) headers.get("Velvavio-Image-Scale");
        if (scaleFactor != null) {
          int scale = parseScale(scaleFactor);
          // Scale factors of 100 or below leave the entry's scalePercent unchanged.
          if (scale > 100) {
            entry.scalePercent = scale;
          }
        }

        // Downloadable
        String downloadable = (String) headers.get("Velvavio-Downloadable");
        if (downloadable != null) {
          // Only the value 1 marks the entry downloadable; any other present value, or a
          // non-numeric one, clears the flag.
          if (StringUtil.parseInt(downloadable, -1) == 1)
            entry.downloadable = true;
          else
            entry.downloadable = false;
        }

        // The existing progress stream is pointed at the source and limited to this entry's
        // length, under the lock that closeConnection also takes.
        synchronized (this) {
          if (stream != null)
            stream.replaceSource(in);
          else
            stream = new ProgressInputStream(in);
          stream.setLimit(len);
          entry.setStream(stream, len);
        }

        // Entry read
        if (!cancelled) {
          // The entry is marked pending for the duration of handleResponse so that a failure is
          // charged to it in run.
          pendingRequest = entry;
          entry.optimized = true;
          BrowserCanvas.getInstance().handleResponse(entry);
          // Running out of memory while handling an entry is rethrown, which ends the whole read.
          if (entry.error instanceof OutOfMemoryError)
            throw entry.error;

          // Complete response
          stream.skipRemaining();
          if (prefetchCount-- <= 0) {
            BrowserCanvas.getInstance().addProgress(false, stream.bytesRead, 1);
          }
          pendingRequest = null;
        }
      } // Entries
    } // OK
    // 2005 is also returned when the status is not 200 or when the loop stops on a cancel.
    return 2005;
  }
  
  /**
   * Only the first four characters are scanned and non-digits are skipped, but place always ends
   * equal to the string's length. A string of exactly three characters is multiplied by ten, so
   * "125" gives 1250, "1.5" gives 150, and "1250" gives 1250.
   */
  private static int parseScale(String minor) {
    int result = 0;
    char[] chars = minor.toCharArray();
    int place = 0;
    for (place = 0; place < chars.length; place++) {
      if (place < 4) {
        char ch = chars[place];
        if (Character.isDigit(ch)) {
          result = (result * 10) + Character.digit(ch, 10);
        }
      }
    }
    if (place == 3) {
      result = (result * 10);
    }
    return result;
  }

  /**
   * Returns the content length.
   * 
   * @param contentLength
   *          the header value
   * @return the length
   */
  private static int parseContentLength(String contentLength) {
    // Missing or non-numeric values give 0 through the fallback argument.
    return StringUtil.parseInt(contentLength, 0);
  }

  /**
   * Parses the max age from the cache control header.
   * 
   * @param cacheControl
   *          the max age
   * @return the value
   */
  private static int parseMaxAge(String cacheControl) {
    // Every digit in the string is concatenated, whatever surrounds it. "max-age=60" gives 60, and
    // null or a digit-free string gives 0, which callers treat as no expiry.
    int age = 0;
    if (cacheControl != null)
      for (int i = 0; i < cacheControl.length(); i++) {
        char ch = cacheControl.charAt(i);
        if (ch >= '0' && ch <= '9')
          age = age * 10 + (ch - '0');
      }
    return age;
  }

  /**
   * Parses the headers from the first entry and returns the first entry.
   * @return the response status
   */
  private int processResponse() throws Throwable {
    // The method returns 0 on cancel, 400 or 401 for errors, 2001 to 2006 for special events, or
    // the outcome of delivering the body.
    InputStream in = null;
    long expiry = 0;
    int responseCode = 200;
    int pptStatus = 0;

    if (cancelled)
      return 0;
    
    // Reset response state
    fontHash = null;
    request.sourceId = -1;
    String indexId = null;
    String deviceId = null;
    String cookieHeader = null;
    String eventType = null;
    int length = 0;
    settingsVersion = null;
    settingsUrl = null;

    // Open response stream
    synchronized (this) {
      // The cached copy or the network body is opened under the lock, so a concurrent close sees a
      // consistent connection.
      if (request.revalidate && fromCache) {
        in = browser.cache.openCached(request);
      } else {
        in = connection.openInputStream();
        browser.connected = true;
      }
    }
    if (cancelled)
      return 0;
    if (request.revalidate && fromCache)
      responseCode = 200;
    else
      responseCode = connection.getResponseCode();
    if (!fromCache)
      eventType = connection.getHeaderField("Velvavio-Event-Type");
    // secureEvent is true when the event header equals the lowercase names of events 6, 7 or 8, or
    // "secureclientconnection". The first three comparisons are case-sensitive against the raw
    // header value.
    boolean secureEvent = (eventType != null && (eventType
        .compareTo(BrowserSession.getEventName(6).toLowerCase()) == 0
        || eventType.compareTo(BrowserSession.getEventName(7)
            .toLowerCase()) == 0
            || eventType.compareTo(BrowserSession.getEventName(8)
                .toLowerCase()) == 0 || eventType
                .toLowerCase()
                .compareTo("secureclientconnection") == 0));

    // Handle cache
    if (request.revalidate && responseCode == 304) {
      synchronized (this) {
        in.close();
        in = browser.cache.openCached(request);
        String cacheControl = connection.getHeaderField("Velvavio-Cache-Control");
        int age = parseMaxAge(cacheControl);
        if (age != 0L)
          expiry = age * 1000L + System.currentTimeMillis();
        CacheStore.storeWithEtag(expiry, connection.getHeaderField("Velvavio-Etag"), in);
        fromCache = true;
        request.markNoCache(256);
      }
    } else if (request.revalidate && responseCode == 404) {
      browser.cache.invalidate(request);
      cacheable = false;
    } else if (request.revalidate && responseCode >= 400) {
      cacheable = false;
      if (browser.cache.hasCached(request)) {
        in = browser.cache.openCached(request);
        fromCache = true;
        request.markNoCache(256);
      }
    }

    // Optimized response
    String optimized = null;
    // A "savedpage" passthrough with the IMAGES option at "2" on a non-secure event turns on
    // revalidate and caching, so this response is written to the cache below.
    if (!fromCache) {
      optimized = connection.getHeaderField("Velvavio-Passthrough");
      if (!request.revalidate && optimized != null
          && optimized.equals("savedpage")
          && "2".equals(Options.getValue(Options.IMAGES))
          && secureEvent == false) {
        request.revalidate = true;
        fromCache = false;
        cacheable = true;
      }
    }

    cancelTimeout(); // no longer need to stop the connection

    String contentType = null;
    String newUrl = null;
    String contentLocation = null;
    String contentEncoding = null;
    String contentLengthHeader = null;
    // The cached path reads back the same header names in the same sequence the network path
    // stores them: the custom type, Content-Type, URI, Content-Location, event, encoding, length
    // and scale.
    if (request.revalidate && fromCache) {
      length = browser.cache.getCachedLength(request);
      contentType = CacheStore.readHeader("X-Velvavio-Content-Type", in);
      String originalContentType = CacheStore.readHeader(
          "Content-Type", in);
      if (contentType == null)
        contentType = originalContentType;
      newUrl = CacheStore.readHeader("Velvavio-URI", in);
      contentLocation = CacheStore.readHeader("Content-Location", in);
      eventType = CacheStore.readHeader("Velvavio-Event-Type", in);
      contentEncoding = CacheStore.readHeader("Content-Encoding", in);
      contentLengthHeader = CacheStore.readHeader(
          "Velvavio-Content-Length", in);
      imageScale = CacheStore.readHeader("Velvavio-Image-Scale", in);

      // Touch
      browser.cache.touch(request);
      browser.cache.getEtag(request);
    } else {
      // A revalidated network response that is not a "savedpage" passthrough is not cached, and
      // the old copy is dropped.
      if (request.revalidate) {
        optimized = connection.getHeaderField("Velvavio-Passthrough");
        if (optimized == null || !optimized.equals("savedpage")) {
          cacheable = false;
          browser.cache.invalidate(request);
        }
      }
      // The storeHeader, storeWithTtl and storeEtag calls below all receive this wrapped stream.
      if (request.revalidate && cacheable) {
        in = browser.cache.wrapStream(request, in);
      }
      // HttpConnection.getLength returns -1 when the length is unknown.
      length = (int) connection
          .getLength();
      contentType = connection
          .getHeaderField("X-Velvavio-Content-Type");
      if (request.revalidate && contentType != null && cacheable)
        CacheStore.storeHeader("X-Velvavio-Content-Type",
            contentType, in);
      String originalContentType = connection
          .getHeaderField("Content-Type");
      if (request.revalidate && originalContentType != null && cacheable)
        CacheStore
            .storeHeader("Content-Type", originalContentType, in);
      if (contentType == null)
        contentType = originalContentType;
      deviceId = connection.getHeaderField("Velvavio-Device-Id");
      newUrl = connection.getHeaderField("Velvavio-URI");
      if (request.revalidate && newUrl != null && cacheable)
        CacheStore.storeHeader("Velvavio-URI", newUrl, in);
      contentLocation = connection.getHeaderField("Content-Location");
      if (request.revalidate && contentLocation != null && cacheable)
        CacheStore.storeHeader("Content-Location", contentLocation, in);

      // Set cookies
      cookieHeader = connection.getHeaderField("Set-Cookie");

      // New page id
      indexId = connection.getHeaderField("Velvavio-Page-Id");

      // Event type
      if (request.revalidate && eventType != null && cacheable)
        CacheStore.storeHeader("Velvavio-Event-Type", eventType, in);

      // Content encoding
      contentEncoding = connection.getHeaderField("Content-Encoding");
      contentLengthHeader = connection.getHeaderField("Velvavio-Content-Length");
      if (request.revalidate && cacheable) {
        if (contentEncoding != null)
          CacheStore.storeHeader("Content-Encoding", contentEncoding, in);
        if (contentLengthHeader != null && cacheable)
          CacheStore.storeHeader("Velvavio-Content-Length",
              contentLengthHeader, in);
      }

      // Image scale factor
      imageScale = connection
          .getHeaderField("Velvavio-Image-Scale");
      if (request.revalidate && imageScale != null && cacheable)
        CacheStore.storeHeader("Velvavio-Image-Scale", imageScale,
            in);

      // Settings parameter
      settingsVersion = connection
          .getHeaderField("Velvavio-Settings-Version");
      settingsUrl = connection.getHeaderField("Velvavio-Settings-Url");

      // Cache
      if (request.revalidate && cacheable) {
        String cacheControl = connection.getHeaderField("Velvavio-Cache-Control");
        if (cacheControl != null) {
          int age = parseMaxAge(cacheControl);
          if (age != 0L)
            expiry = age * 1000L + System.currentTimeMillis();
          if (request.revalidate && cacheable && !fromCache)
            CacheStore.storeWithTtl(expiry, in);
        }
        String etag = connection.getHeaderField("Velvavio-Etag");
        if (etag != null)
          CacheStore.storeEtag(etag, in);
      }
      
      // Font hash
      fontHash = connection.getHeaderField("Velvavio-DV-Font-Hash");
      // The font hash is persisted in DVFONTHASH, where the next request can read it.
      if (fontHash != null)
        Options.setValue(Options.DVFONTHASH, fontHash);
    }

    // Get last stream
    if (!request.hasFlag(8192)
        || request.hasFlag(16)) {
      lastStream = new ProgressInputStream(in);
      lastStream.reporting = false;
    }

    // Extract fragment
    String fragment = null;
    // The fragment is split off only when text follows '#'. "p#top" becomes "p" with fragment
    // "top", while a trailing '#' is left in place.
    if (newUrl != null) {
      int i = newUrl.indexOf('#');
      if (i >= 0 && i < newUrl.length() - 1) {
        fragment = newUrl.substring(i + 1);
        newUrl = newUrl.substring(0, i);
      }
    }
    // lastKey is always overwritten, with null when there is no fragment.
    BrowserCanvas.getInstance().lastKey = fragment;

    // Set scale factor
    if (imageScale != null) {
      int scale = parseScale(imageScale);
      if (scale > 100)
        request.scalePercent = scale;
    }

    // Authenticate
    if (deviceId != null) {
      Options.setValue(Options.DEVICE_ID, deviceId);
      Options.saveChangedOptions();
    }

    // Check response type
    if (contentType != null && contentType.trim().startsWith("text/velvavio")) {
      UrlHelper.readHeaders(lastStream, headers);
      velvavioText = true;
    } else {
      request.optimized = false;
    }

    // Remember a settings update
    if (settingsVersion != null && settingsUrl != null
        && !request.hasFlag(8192)) {
      SoftKeyLabels.getInstance().setUpdate(1,
          settingsVersion, settingsUrl);
    }

    // Restore url
    newUrl = (velvavioText ? (String) headers.get("Velvavio-URI")
        : newUrl);
    if (newUrl == null) {
      newUrl = (velvavioText ? (String) headers.get("Content-Location")
          : contentLocation);
    }
    request.trimmedUrl = newUrl;
    request.url = (velvavioText ? (String) headers.get("Content-Location")
        : contentLocation);
    request.redirectUrl = (velvavioText ? (String) headers.get("Content-Location")
        : contentLocation);

    // Set cookies
    cookieHeader = (velvavioText ? (String) headers.get("Set-Cookie")
        : cookieHeader);
    // The Set-Cookie value is split on commas and each piece is passed to the Cookie constructor.
    // The shared table is created on first use with an initial size of three quarters of the count
    // plus one, so 4 cookies give 4.
    if (cookieHeader != null) {
      String cookies[] = StringUtil.splitList(cookieHeader, ',');
      Cookie.enabled = true;
      if (PageFetcher.cookies == null)
        PageFetcher.cookies = new Hashtable(cookies.length * 75 / 100 + 1);
      for (int i = 0; i < cookies.length; i++)
        new Cookie(cookies[i]);
    }

    // New page id
    indexId = (velvavioText ? (String) headers.get("Velvavio-Page-Id")
        : indexId);
    // A non-numeric page id throws NumberFormatException, which run treats as a failed attempt.
    if (indexId != null)
      request.pageId = Integer.parseInt(indexId);

    // Event type
    eventType = (velvavioText ? (String) headers.get("Velvavio-Event-Type")
        : eventType);
    // A missing event defaults to "load", and the value is lowercased for the comparisons below.
    if (eventType == null)
      eventType = "load";
    eventType = eventType.toLowerCase();

    // New content type
    contentType = (velvavioText ? (String) headers.get("Content-Type")
        : contentType);
    contentLength = null;
    // The inner Content-Length overrides the length taken from the connection or the cache.
    if (velvavioText) {
      contentLength = (String) headers.get("Content-Length");
      if (contentLength != null)
        length = Integer.parseInt(contentLength);
    }

    // Content caching
    if (velvavioText) {
      String cacheControl = (String) headers.get("Velvavio-Cache-Control");
      int age = parseMaxAge(cacheControl);
      if (age != 0L)
        expiry = age * 1000L + System.currentTimeMillis();
    }

    // Handle response
    InputStream effectiveStream = null;
    // Requests with flag 8192 and without flag 16 read the raw stream; all others read through
    // lastStream.
    if (request.hasFlag(8192)
        && !request.hasFlag(16)) {
      effectiveStream = in;
    } else {
      effectiveStream = lastStream;
    }

    request.setContentType(contentType);

    // Content encoding type
    contentEncoding = (velvavioText ? (String) headers.get("Content-Encoding")
        : contentEncoding);
    // For gzip bodies the known length describes the compressed data. It is used for the decoder
    // and the progress total, and length becomes the decoded size from the length header, or -1
    // when that header is absent.
    if (contentEncoding != null && "gzip".equals(contentEncoding.toLowerCase())) {

      // Compile request
      int compressed = length;
      if (request.hasFlag(8192)
          && !request.hasFlag(16)) {
        effectiveStream = new DecodingInputStream(effectiveStream, compressed);
      } else {
        effectiveStream = new DecodingInputStream(lastStream, compressed);
      }

      // Compressed length
      lastStream.totalLength = compressed;
      request.contentLength = compressed;

      // Parse
      contentLengthHeader = (velvavioText ? (String) headers
          .get("Velvavio-Content-Length") : contentLengthHeader);
      if (contentLengthHeader != null) {
        length = parseContentLength(contentLengthHeader);
      } else {
        length = -1; // Unknown length
      }
    }

    // Set embedded or top-level request
    if (request.hasFlag(8192)
        && !request.hasFlag(16)) {
      // Requests with flag 8192 and without flag 16 get the stream directly. Pages get a new
      // ProgressInputStream held in stream, which run later skips to its end.
      synchronized (this) {
        request.setStream(effectiveStream, length);
      }
    } else {

      // Setup wrappers && Set content length
      stream = new ProgressInputStream(effectiveStream);
      // When an inner Content-Length exists for a gzip body, it replaces the compressed count as
      // the progress total.
      if (this.contentLength != null && contentEncoding != null
          && "gzip".equals(contentEncoding.toLowerCase())) {
        int total = Integer.parseInt(this.contentLength);
        stream.totalLength = total;
        request.contentLength = total;
      }

      synchronized (this) {
        request.setStream(stream, length);
      }
    }

    // After this point run's loop will not start another attempt, even if later handling fails.
    headersRead = true;
    request.responseCode = responseCode;

    // Codes other than 200 and 304 return before the body is handled: 401 stays 401, 400 and above
    // become 400, and anything else becomes 0.
    if (responseCode != 200
        && responseCode != 304) {
      if (responseCode == 401) {
        pptStatus = 401;
      } else if (responseCode >= 400) {
        pptStatus = 400;
      } else
        pptStatus = 0;
      return pptStatus;
    } else {
      request.secure = secure;
    }

    // Check response mode
    if (contentType != null && (contentType.startsWith("dv") 
        || contentType.startsWith("text/xml")
        || contentType.trim().startsWith("text/velvavio")) && !cancelled) {

      // Handle
      if (eventType.compareTo(BrowserSession.getEventName(6)
          .toLowerCase()) == 0)
        pptStatus = 2001;
      else if (eventType.compareTo(BrowserSession.getEventName(7)
          .toLowerCase()) == 0)
        pptStatus = 2002;
      else if (eventType.compareTo(BrowserSession.getEventName(8)
          .toLowerCase()) == 0)
        pptStatus = 2003;
      else if (eventType
          .compareTo("secureclientconnection") == 0)
        pptStatus = 2004;
      else {

        // No strict error
        if (cancelled)
          return 200;

        // Stores response
        BrowserCanvas.getInstance().handleResponse(request);
        // An error recorded during handling is rethrown so run's catch reports it.
        if (request.error != null)
          throw request.error;
        if (stream != null)
          stream.skipRemaining();

        // Read response
        if (cancelled)
          return 200;
        if (!"2".equals(Options.getValue(Options.IMAGES))) {
          pptStatus = 200;
        } else if (velvavioText && readResponse(lastStream) == 1000) {
          pptStatus = 1000;
        } else {
          pptStatus = 0;
        }
      }
    } else {

      // Check if font update
      if (eventType.equals("dvfontupdate")) {
        // A font update is not delivered here. The referrer is set to the displayed URL, and run
        // hands the request on when it sees 2006.
        if (request.displayUrl != null)
          request.referrer = request.displayUrl;
        pptStatus = 2006;
        return pptStatus;
      }

      // Stores response
      BrowserCanvas.getInstance().handleResponse(request);
      if (request.error != null)
        throw request.error;
      if (stream != null)
        stream.skipRemaining();
      pptStatus = 200;
    }
    return pptStatus;
  }

  /**
   * Sets the retry flag of the given fetcher.
   */
  public static final boolean setRetry(PageFetcher fetcher, boolean value) {
    // Setting the flag restricts the next retry decision in run to IOExceptions only.
    fetcher.retry = true;
    return true;
  }

  /**
   * Returns the request of the given fetcher.
   */
  public static final ResourceEntry requestOf(PageFetcher fetcher) {
    // The returned entry is the one this fetcher was constructed with; nested entries from
    // readResponse are separate copies.
    return fetcher.request;
  }
}
