/*
 * Shows an embedded media item as a fixed box holding a poster or a status message, and starts a
 * player when activated. The constructor takes the MIME type from the type attribute or, failing
 * that, from the source URL's extension. It creates a VideoPlayer only when both the protocol and
 * the type are supported; otherwise message records why. On activation the item is scrolled into
 * view and centred before the player starts. paint centres the box the same way and copies the
 * size fields under the lock that updatePoster also holds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class VideoItem extends BaseComponent {
   private Object lock = new Object();
   private ContentSource player;
   /**
    * Default box size; width and height add 6 for a 3-pixel border on each side.
    */
   private int defaultHeight = 144;
   private int defaultWidth = 176;
   public ImageElement poster;
   /**
    * Drawn in place of the video when no player exists; replaced by a reason when the protocol or
    * type is unsupported or creation fails.
    */
   private String message = "Click to play video";
   private boolean started = false;
   /**
    * Left offset that centres the box within the canvas right edge; updateViewport and paint both
    * recompute it.
    */
   private int offsetX = 0;

   public VideoItem(RecordReader attributes) {
      // A null reader leaves width and height unset and creates no player.
      if(attributes != null) {
         this.width = this.defaultWidth + 6;
         this.height = this.defaultHeight + 6;
         if(!TextStyle.supportsProtocol(attributes)) {
            this.message = "Protocol not supported";
         } else {
            String mimeType = null;
            if(attributes.hasAttr(13028)) {
               mimeType = attributes.getString(13028);
            } else {
               String url;
               if((url = attributes.getString(11420)) != null) {
                  // guess the content type from the file extension
                  String extension = "";
                  String guessed = "";
                  int dot;
                  if((dot = url.lastIndexOf('.')) >= 0) {
                     extension = url.substring(dot + 1).toLowerCase();
                  }

                  if(extension.equals("mpg") || extension.equals("avi")) {
                     guessed = "video/mpeg";
                  } else if(!extension.equals("mid") && !extension.equals("kar")) {
                     if(extension.equals("wav")) {
                        guessed = "audio/x-wav";
                     } else if(extension.equals("jts")) {
                        guessed = "audio/x-tone-seq";
                     } else if(extension.equals("txt")) {
                        guessed = "audio/x-txt";
                     } else if(extension.equals("amr")) {
                        guessed = "audio/amr";
                     } else if(extension.equals("awb")) {
                        guessed = "audio/amr-wb";
                     } else if(extension.equals("gif")) {
                        guessed = "image/gif";
                     } else if(extension.equals("3gp")) {
                        guessed = "video/3gpp";
                     }
                  } else {
                     guessed = "audio/midi";
                  }

                  mimeType = guessed;
               }
            }

            // With no type attribute and no source URL, mimeType stays null: no player is made and
            // the default message stays.
            if(mimeType != null) {
               if(TextStyle.supportsContentType(TextStyle.extractProtocol(attributes), mimeType)) {
                  this.player = new VideoPlayer(attributes.getString(11420), mimeType);
               } else {
                  this.message = mimeType + " not supported";
               }
            }
         }
      }
   }

   public final void updateViewport() {
      PageView view = BrowserCanvas.getInstance().page.getCursor();
      int top = view.scrollY;
      int bottom = top + view.getVisibleHeight();
      int itemTop = this.offsetY(0);
      int itemBottom = itemTop + this.height;
      // An item that starts above the viewport is brought into view by focusing it. One that ends
      // below is scrolled by the overflow: item bottom 400 with viewport bottom 320 scrolls by 80.
      if(itemTop < top) {
         BrowserCanvas.getInstance().page.getCursor().focusElement(this);
      } else if(itemBottom > bottom) {
         BrowserCanvas.getInstance().page.getCursor().scrollBy(0, itemBottom - bottom);
      }

      this.offsetX = (BrowserCanvas.getInstance().getRightEdge() - this.width) / 2;
   }

   public final boolean handleKey(int key, int param) {
      if(this.player != null) {
         // The activation key on an idle player starts playback and consumes the key. Other keys
         // are consumed only when the player reports itself enabled.
         if(key == 1029 && !this.player.isActive()) {
            try {
               BrowserCanvas.getInstance().preparePlayer();
               this.updateViewport();
               ((VideoPlayer)this.player).start();
               this.started = true;
            } catch (Exception e) {
               // Any failure while preparing or starting records a failure message, and the key is
               // still consumed.
               this.message = "Could not create player.";
            }

            return true;
         } else {
            return this.player.isEnabled();
         }
      } else {
         return false;
      }
   }

   public final void updatePoster() {
      synchronized(this.lock) {
         // Repaints the strip below the video box, starting at 6 + defaultHeight + 2 (152 with the
         // defaults), as tall as the player's controls.
         this.repaintRect(3, 6 + this.defaultHeight + 2, this.width - 6, this.player.getControlsHeight());
      }
   }

   public final void paint(Graphics g) {
      try {
         int width;
         int height;
         int boxWidth;
         int boxHeight;
         // Sizes are copied under the lock so one paint uses a consistent set.
         synchronized(this.lock) {
            width = this.width;
            height = this.height;
            boxWidth = this.defaultWidth;
            boxHeight = this.defaultHeight;
         }

         g.setColor(0);
         this.offsetX = (BrowserCanvas.getInstance().getRightEdge() - width) / 2;
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         // Drawing is shifted by offsetX and clipped to the box; both are undone at the end so
         // later painting is not affected.
         g.translate(this.offsetX, 0);
         g.setClip(0, 0, width, height);
         g.fillRect(0, 0, width, height);
         if(this.player != null) {
            // The poster is drawn only while playback is not done and only when it fits the
            // default box. It is centred inside the 3-pixel border, so a 100x80 poster sits at
            // (41, 35).
            if(!this.player.isDone() && this.poster != null && !this.poster.isEmpty() && this.poster.width <= boxWidth && this.poster.height <= boxHeight) {
               int posterX = (boxWidth - this.poster.width) / 2 + 3;
               int posterY = (boxHeight - this.poster.height) / 2 + 3;
               g.translate(posterX, posterY);
               this.poster.paint(g);
               g.translate(-posterX, -posterY);
            }

            int controlsY = boxHeight + 3 + 2;
            g.translate(3, controlsY);
            g.translate(-3, -controlsY);
         } else {
            g.setColor(16777215);
            g.drawString(this.message, 2, height / 2, 20);
         }

         g.translate(-this.offsetX, 0);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      } catch (Exception e) {
         ;
      }
   }

   public final boolean focus() {
      return super.focus();
   }

   public final void blur() {
      super.blur();
   }

   /**
    * Pauses the calling thread for 300 ms unless skip is true.
    */
   public final void delay(boolean skip) {
      if(!skip) {
         try {
            Thread.sleep(300L);
         } catch (Exception e) {
            ;
         }
      }

   }

   public final void onResize(int availableWidth, int availableHeight) {
   }

   /**
    * Pauses for 300 ms only when a player exists; otherwise it returns at once.
    */
   public final void waitForPlayer() {
      if(this.player != null) {
         try {
            Thread.sleep(300L);
         } catch (Exception e) {
            ;
         }
      }

   }
}
