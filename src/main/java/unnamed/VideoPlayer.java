package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The phone's player of a video object (VideoItem), for an object whose
 * protocol and type the phone has named (TextStyle): made for the object's
 * address and type when the user presses FIRE on the item, and started.
 */
public final class VideoPlayer extends ContentSource {
    private String url;
    private String type;
    private Player player = null;

    public VideoPlayer(String url, String type) {
        this.url = url;
        this.type = type;
    }

    /**
     * Opens the address, then makes, realizes and starts a player on that stream. On success the
     * stream stays open, because the player reads from it. On any failure the player and the
     * stream are closed and the error is rethrown, so isDone stays false.
     */
    public final void start() throws Exception {
        InputStream in = Connector.openInputStream(this.url);
        try {
            this.player = Manager.createPlayer(in, this.type);
            this.player.realize();
            this.player.start();
        } catch (Exception e) {
            // The player is still null when createPlayer itself threw.
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
            in.close();
            throw e;
        }
    }

    // while it plays, the item keeps the keys
    public final boolean isEnabled() {
        return this.isActive();
    }

    public final boolean isActive() {
        // True only while the player is STARTED. Once it stops or reaches the end of the media,
        // the keys go back to the item.
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    // once made, the player stands in the box instead of the poster
    public final boolean isDone() {
        return this.player != null;
    }

    // the height of the strip under the box: VideoItem.paint draws no controls there
    public final int getControlsHeight() {
        return 0;
    }
}
