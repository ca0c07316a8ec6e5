package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.io.HttpConnection;

// Started by the MIDlet's first startApp(): brings up its user interface.
// Also turns request URLs into connection strings and keeps the connection
// of the request in progress.
public final class AppStarter {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    // The connection PageFetcher opened last; null when the page came from the cache
    private static HttpConnection connection = null;

    public AppStarter(HandlerUIIFace handler) {
        handler.initUi();
    }

    // Connection string for Connector.open: characters a connection string
    // cannot carry (controls, spaces, non-ASCII) are percent-encoded as UTF-8
    public static final String toConnectionUrl(String url) {
        StringBuffer out = null;
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c > ' ' && c < 0x7f) {
                if (out != null) {
                    out.append(c);
                }
                continue;
            }
            if (out == null) {
                out = new StringBuffer(url.length() + 16);
                out.append(url.substring(0, i));
            }
            int end = i + 1;
            // a surrogate pair is one character
            if (c >= 0xd800 && c <= 0xdbff && end < url.length()) {
                end++;
            }
            byte[] bytes;
            try {
                bytes = url.substring(i, end).getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                bytes = new byte[] { (byte) '?' };
            }
            for (int k = 0; k < bytes.length; k++) {
                out.append('%').append(HEX[bytes[k] >> 4 & 15]).append(HEX[bytes[k] & 15]);
            }
            i = end - 1;
        }
        return out == null ? url : out.toString();
    }

    public static final void registerConnection(HttpConnection c) {
        connection = c;
    }
}
