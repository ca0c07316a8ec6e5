/*
 * Bundles a font with background, foreground and backdrop colours. It also checks against the
 * media Manager whether a record's protocol, or a content type, is supported.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;

public class TextStyle {

    public int background = 0;
    public int foreground = 0;
    public int backdrop = 0;
    public Font font = null;


    public TextStyle(Font f, int w, int h, int mw) {
        font = f;
        background = w;
        backdrop = mw;
        // A background of -2 makes the foreground blend against the backdrop instead.
        foreground = CacheStore.blend(h, w == -2 ? mw : w);
    }

    public TextStyle() {
    }

    public static boolean supportsProtocol(RecordReader o) {
        boolean b = false;
        String extractProtocol;
        if ((extractProtocol = extractProtocol(o)) != null) {
            String[] array = Manager.getSupportedProtocols(null);
            int i = 0;
            b = false;
            while (i < array.length) {
                // ORs every comparison instead of stopping at the first match.
                b |= extractProtocol.equals(array[i]);
                ++i;
            }
        }
        return b;
    }

    public static String extractProtocol(RecordReader o) {
        String t = o.getString(11420);
        String s = null;
        if (t != null) {
            // Keeps the text before the first colon, e.g. "rtsp:x" gives "rtsp".
            s = t.substring(0, t.indexOf(58));
        }
        return s;
    }

    public static boolean supportsContentType(String t, String s) {
        String[] supportedContentTypes = Manager.getSupportedContentTypes(t);
        for (int i = 0; i < supportedContentTypes.length; i++) {
            if (s.equals(supportedContentTypes[i])) {
                return true;
            }
        }
        // "video/3gpp" is also accepted when the platform lists it as "video/3gp".
        if (s.equals("video/3gpp")) {
            for (int i = 0; i < supportedContentTypes.length; i++) {
                if (supportedContentTypes[i].equals("video/3gp")) {
                    return true;
                }
            }
        }
        return false;
    }
}
