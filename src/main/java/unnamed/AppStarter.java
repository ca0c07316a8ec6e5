package unnamed;

import javax.microedition.io.HttpConnection;

// Started by the MIDlet's first startApp(): brings up its user interface.
// Also turns request URLs into connection strings and keeps the connection
// of the request in progress.
public final class AppStarter {
    // The connection PageFetcher opened last; null when the page came from the cache
    private static HttpConnection connection = null;

    public AppStarter(HandlerUIIFace handler) {
        handler.initUi();
    }

    // Connection string for Connector.open: what a connection string cannot carry is percent-encoded
    public static final String toConnectionUrl(String url) {
        return StringUtil.encodeUrl(url);
    }

    public static final void registerConnection(HttpConnection c) {
        connection = c;
    }
}
