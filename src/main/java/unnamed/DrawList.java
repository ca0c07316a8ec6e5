/*
 * Indexes encoded drawing commands held in the host ActiveScreen's pageReader. addElement records
 * each command's byte offset and, for commands that carry a box, a bounding Rect. It also
 * registers image regions and named images with the host's ImageCache and batches visible areas
 * into host.setViewRect calls. drawElements walks the commands in order, skips boxed ones outside
 * the Graphics clip and dispatches the rest by their first byte. Commands 0, 4 and 5 set colour,
 * style and size lazily for the next drawn command, so elements must be added in stream order.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Recorded draw-command list that renders elements from a StreamBuffer
public final class DrawList implements Palette {

  /**
   * Approximate memory use: 20 for the object, 4 per offset slot of the full capacity rather than
   * count, and 16 per recorded Rect. With capacity 100 and 30 rects that is 20 + 400 + 480 = 900.
   */
  public final int estimateSize() {
      int size = 20;
      if (this.offsets != null) {
       size += this.offsets.length << 2;
      }

      if (this.rects != null) {
       int i = this.rects.length;
       for (int j = 0; j < i; j++) {
        if (this.rects[j] != null) {
         size += 16;
        }
       }
      }
      return size;
  }

  private int nestCount = 0;

  private ActiveScreen host;

  /** Running count of recorded draw elements */
  private int count;

  /** Byte offsets of each element in the stream */
  private int[] offsets;

  /** Bounding rectangles for each element */
  private Rect[] rects;

  /**
   * Shared by every DrawList for text decoding; it starts at 256 chars on first use and only ever
   * grows.
   */
  private static char[] charBuffer = null;

  /** Scratch rectangle for clipping computations */
  private Rect bounds = new Rect();

  /**
   * The capacity fixes how many elements can ever be added; addElement returns -1 once it is
   * reached.
   */
  public DrawList(int capacity, ActiveScreen host) {
   this.offsets = new int[capacity];
   this.rects = new Rect[capacity];

   this.host = host;
  }

 /**
  * Union of visible boxed elements added since the last flush, created on first need.
  */
 private Rect dirtyRect;
 /**
  * Reset the dirty rectangle.
  */
 public final void clearDirtyRect() {
     // The next visible element starts a new rect; dirtyCount is not reset, so the next flush
     // still comes when the carried-over count reaches 50.
     this.dirtyRect = null;
 }
 /**
  * Visible boxed elements added since the last flush; set back to 0 whenever it reaches 50.
  */
 private int dirtyCount = 0;
 /**
  * Append an element at the given offset and record its bounding rect.
  */
 public final int addElement(int type, int offset) {
  // A full list rejects the element before the stream is touched.
  if (this.count >= this.offsets.length) {
   return -1;
  }
  // The element's encoded size comes from UrlParams, and the reader is asked to ensure those bytes
  // before any field below is read.
  int len = UrlParams.encodedLength(type, offset, this.host.pageReader);
  this.host.pageReader.ensure(offset, len);

  this.offsets[this.count] = offset;

  this.count += 1;

  // These types carry a box as four shorts at offsets 1, 3, 5 and 7, after the type byte; every
  // other type gets no Rect and is never clipped away when drawing.
  if ((type == 1) || (type == 2) || (type == 3) || (type == 6) || (type == 7) || (type == 8) || (type == 13) || (type == 14)
    || (type == 16) || (type == 17) || (type == 18) || (type == 19)) {
      
   if(type == 13) {
       nestCount++;
   }
   StreamBuffer reader = this.host.pageReader;
   short x = reader.readShort(offset + 1);
   short y = reader.readShort(offset + 3);
   short w = reader.readShort(offset + 5);
   short h = reader.readShort(offset + 7);

   this.rects[(this.count - 1)] = new Rect(x, y, w, h);
   short imgId;
   // Image commands register their box with the image cache under the image id, read from offset
   // 9, 10 or 14 depending on type, and stay out of the dirty area.
   if ((type == 6) || (type == 7) || (type == 8)) {
    imgId = 0;
    if (type == 6) {
     imgId = reader.readShort(offset + 9);
    } else if (type == 7) {
     imgId = reader.readShort(offset + 10);
    } else if (type == 8) {
     imgId = reader.readShort(offset + 14);
    }
    this.host.images.addRegion(imgId, this.rects[(this.count - 1)]);
   } else if (this.host.isVisibleRect(this.rects[(this.count - 1)])) {
       this.dirtyCount++;
       if(this.dirtyRect == null) this.dirtyRect = new Rect();
       
       // A fresh or cleared rect has zero size, so the first box seeds it and later ones widen it.
       if(this.dirtyRect.width == 0 || this.dirtyRect.height == 0) {
           this.dirtyRect.left = x;
           this.dirtyRect.top = y;
           this.dirtyRect.width = w;
           this.dirtyRect.height = h;
       } else {
           this.dirtyRect.expandTo(x, y, w, h);
       }
       
       // flush the accumulated dirty area every 50 visible elements
       if((this.dirtyCount % 50) == 0) { 
         // Hands the combined area to the host, then clears both rect and counter; boxes from
         // fewer than 50 trailing elements remain in dirtyRect.
         this.host.setViewRect(this.dirtyRect.left, this.dirtyRect.top, this.dirtyRect.width, this.dirtyRect.height);
         this.dirtyRect.clear();
         this.dirtyCount = 0;
       }
   }

  }

  // Named-image commands hold a name length as a short at offset 9 and the UTF name from offset
  // 11; the name is registered with the image cache as soon as the element is added.
  if ((type == 18) || (type == 19)) {
   short length2 = this.host.pageReader.readShort(offset + 9);
   String key = this.host.pageReader.readUtf(offset + 11, length2);
   this.host.images.putNamed(key);
  }

  // Returns the encoded length; -1 only for a full list.
  return len;
 }

 /**
  * A scale of 10000 means drawing at stored size.
  */
 public final void draw(Graphics gc) {
  drawElements(gc, 10000, false);
 }

 /**
  * Scale is in units of 1/10000, so 10000 draws at stored size and 5000 at half size.
  */
 public final void drawElements(Graphics gc, int scale, boolean paletteMode) {



     StreamBuffer reader = this.host.pageReader;
     ResourceTable resTable = this.host.resourceTable;
     ImageCache imgCache = this.host.images;

     boolean trackPageState = false;

     // Scaled drawing needs the font cache, so nothing is drawn until FontCache is initialized;
     // unscaled drawing skips the check.
     if (scale == 10000) {
     }
     else if (!FontCache.isInitialized()) {
         return;
     }

     // Image areas are reported to pageState only when the layer type is not 2, a pageState exists
     // and its revealedMask is -1.
     if ((this.host.getLayerType() != 2) && (this.host.pageState != null) && (this.host.pageState.revealedMask == -1L)) {
         trackPageState = true;
     }

     // Colour and stroke are put back in the finally block; branches that change the clip restore
     // it themselves.
     int savedColor = gc.getColor();
     int savedStroke = gc.getStrokeStyle();

     int fontStyle = 0;
     int fontSize = 16;

     // The element count is read once, so elements added during this pass are not drawn in it.
     int clipLimit = this.count;
     Rect clipRect = new Rect(gc.getClipX(), gc.getClipY(), gc.getClipWidth(), gc.getClipHeight());

     // Until a colour command is seen, drawing uses white, style 0 and size 16.
     int colorR = 255;
     int colorG = 255;
     int colorB = 255;

     try {
         int fillIdx = -1;
         int colorIdx = -1;
         int fontIdx = -1;

   gc.setColor(this.host.bgColor);

   for (int pass = 0; pass < clipLimit; pass++) {
    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;
    int cmdType = 0;
    // Elements without a Rect, such as state commands, are never skipped by clipping.
    if (this.rects[pass] != null) {
     x = this.rects[pass].left;
     y = this.rects[pass].top;
     width = this.rects[pass].width;
     height = this.rects[pass].height;
     // Scaled boxes keep at least 1 pixel in each dimension so that rounding cannot shrink them to
     // nothing.
     if (scale != 10000) {
      x = scale(x, scale);
      y = scale(y, scale);
      width = Math.max(1, scale(width, scale));
      height = Math.max(1, scale(height, scale));
     }
     // clipTo stores the visible part in bounds. A box fully outside is skipped here, before
     // pending state is applied, so that state waits for the next element that is drawn.
     if (!clipRect.clipTo(x, y, width, height, this.bounds)) {
      continue;
     }

    }

    // The first byte of every encoded element is its type.
    cmdType = reader.peekByte(this.offsets[pass]);

    // State commands only remember their position; a later one of the same type replaces an
    // earlier one before it is applied.
    if (cmdType == 0) {
     fillIdx = pass;
    } else if (cmdType == 4) {
     colorIdx = pass;
    } else if (cmdType == 5) {
     fontIdx = pass;
    } else {
     int tmp;
     if (fillIdx != -1) {
      // RGB channels are bytes 2, 3 and 4; the & 0xFF at setColor keeps each in 0 to 255 whatever
      // sign peekByte gives.
      colorR = reader.peekByte(this.offsets[fillIdx] + 2);
      colorG = reader.peekByte(this.offsets[fillIdx] + 3);
      colorB = reader.peekByte(this.offsets[fillIdx] + 4);
      fillIdx = -1;
     }

     if (colorIdx != -1) {
      // Byte 1 picks the style: 0 and 1 map to themselves, and 2 and 3 add 2 only when unscaled,
      // so 3 gives 3 unscaled but 1 scaled; other values keep the current style.
      tmp = reader.peekByte(this.offsets[colorIdx] + 1);
      int scaleFlag;
      switch (tmp) {
      case 0:
       fontStyle = 0;
       break;
      case 1:
       fontStyle = 1;
       break;
      case 2:
       scaleFlag = 0;
       if (scale == 10000) {
        scaleFlag = 2;
       }
       fontStyle = 0 | scaleFlag;
       break;
      case 3:
       scaleFlag = 0;
       if (scale == 10000) {
        scaleFlag = 2;
       }
       fontStyle = 1 | scaleFlag;
      }
      colorIdx = -1;
     }

     if (fontIdx != -1) {
      // Byte 1 picks the size: 0 gives 16, 1 gives 10, 2 gives 20, and any other value keeps the
      // current size.
      tmp = reader.peekByte(this.offsets[fontIdx] + 1);
      switch (tmp) {
      case 0:
       fontSize = 16;
       break;
      case 1:
       fontSize = 10;
       break;
      case 2:
       fontSize = 20;
      }
      fontIdx = -1;
     }

     // The colour is set before every drawn element, so one colour command lasts until the next.
     gc.setColor(colorR & 0xFF, colorG & 0xFF, colorB & 0xFF);
                     switch (cmdType) {
            case 1:
                    // Only filled rectangles use the clipped bounds; outlines, lines and arcs draw
                    // from the full box and rely on the Graphics clip.
                    gc.fillRect(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
                    break;
            case 2:
                    gc.drawRect(x, y, width, height);
                    break;
            case 3:
                    // For lines the third and fourth fields are passed as the end point, not as a
                    // size.
                    gc.drawLine(x, y, width, height);
                    break;
            case 9:
                    if (gc != null) {
                     // Stroke commands have no box. Byte 1 of zero selects Graphics.SOLID and any
                     // other value DOTTED; it lasts until the finally block restores the saved
                     // stroke.
                     tmp = reader.peekByte(this.offsets[pass] + 1);
                     if (tmp == 0) {
                      gc.setStrokeStyle(0);
                     } else {
                      gc.setStrokeStyle(1);
                     }
                    }
                    break;
            case 16:
                    gc.drawArc(x, y, width, height, 0, 360);
                    break;
            case 17:
                    gc.fillArc(x, y, width, height, 0, 360);
                    break;
            case 13:
                    // Text length is a short at offset 9 and the characters start at 11.
                    short textLen = reader.peekShort(this.offsets[pass] + 9);
                    if (DrawList.charBuffer == null) {
                            DrawList.charBuffer = new char[256];
                    }
                    boolean kk = false;
                    int cnt = 0;
                    // grow the buffer until the whole text fits
                    while (!kk) {
                            cnt = reader.readChars(this.offsets[pass] + 11, textLen,
                                            charBuffer);
                            // A read that fills the buffer may be cut short, so the buffer doubles
                            // and the text is read again; a 300-char text reads 256, grows to 512
                            // and then fits.
                            if (cnt >= charBuffer.length) {
                                    charBuffer = new char[charBuffer.length << 1];
                            } else {
                                    kk = true;
                            }
                    }

                    drawText(gc, scale, charBuffer, cnt, x, y, width, height,
                                    fontSize, fontStyle);
                    break;
            case 6:
            case 7:
            case 8:
            case 18:
            case 19:
                    if (gc != null) {
                            short imageRef;
                            // The short read here is an image id for types 6, 7 and 8, at the same
                            // offsets addElement uses, but for 18 and 19 it is the length of the
                            // image name that starts at 11.
                            if (cmdType == 7)
                                    imageRef = reader.peekShort(this.offsets[pass] + 10);
                            else if (cmdType == 8)
                                    imageRef = reader.peekShort(this.offsets[pass] + 14);
                            else {
                                    imageRef = reader.peekShort(this.offsets[pass] + 9);
                            }

                            // While tracking, each image drawn marks its area visible on
                            // pageState, provided its index is not negative.
                            if ((trackPageState) && (this.host.pageState != null)
                                            && (this.host.pageState.index >= 0)) {
                                    this.host.pageState.markVisible(x, y, width, height);
                            }

                            Image[] frames2;
                            if ((cmdType == 18) || (cmdType == 19)) {
                                    String imgName = reader.readUtf(
                                                    this.offsets[pass] + 11, imageRef);
                                    // Scaled drawing takes the cache's scaled or alternate frames;
                                    // unscaled drawing takes the stored ones.
                                    if (scale != 10000) {
                                            frames2 = imgCache.getScaled(imgName, scale);
                                    } else {
                                            frames2 = imgCache.getNamed(imgName);
                                    }
                            } else {
                                    if (scale != 10000) {
                                            frames2 = imgCache.getAltImages(imageRef);
                                    } else {
                                            frames2 = imgCache.getImages(imageRef);
                                    }

                            }

                            if ((frames2 != null) && (frames2.length != 0)) {
                                    int frameCount;
                                    // Types 7, 8 and 19 are tiled over their box. Type 8 first
                                    // shifts the origin by shorts at 9 and 11, and the tiling
                                    // flags come from byte 9 for type 7, byte 13 for type 8, or
                                    // default to 3.
                                    if ((cmdType == 7) || (cmdType == 8) || (cmdType == 19)) {
                                            if (cmdType == 8) {
                                                    x += reader.peekShort(this.offsets[pass] + 9);
                                                    y += reader.peekShort(this.offsets[pass] + 11);
                                            }
                                            int flags = 3;
                                            if (cmdType == 7)
                                                    flags = reader
                                                                    .peekByte(this.offsets[pass] + 9);
                                            else if (cmdType == 8)
                                                    flags = reader.peekByte(this.offsets[pass] + 13);
                                            tileImages(gc, clipRect, frames2, x, y, width, height,
                                                            flags);
                                    } else {
                                            // Other image types draw their frames once, stacked
                                            // downward from the top-left corner (anchor 20 is TOP
                                            // | LEFT), skipping null frames.
                                            frameCount = frames2.length;
                                            for (int k = 0; k < frameCount; k++) {
                                                    if (frames2[k] != null) {
                                                    gc.drawImage(frames2[k], x, y, 20);
                                                    y += frames2[k].getHeight();
                                                    }
                                            }
                                    }
                            }
                    }
                    break;
            case 14:
                    // The resource id at offset 9 selects an entry in the host's ResourceTable,
                    // whose type chooses the branch.
                    short resId = reader.peekShort(this.offsets[pass] + 9);
                    switch (resTable.getType(resId)) {
                    case 153:
                            if (gc != null) {
                                    gc.setColor(CacheStore.mapColor(0));
                            }
                            // An entry without a value string is skipped by continuing the element
                            // loop.
                            String txt = resTable.getValue(resId, 18);
                            if (txt == null) {
                                    continue;
                            }
                            int fieldType = resTable.findByte(resId, 10);
                            // When byte 10 is 1 the value is drawn as one '*' per character.
                            if (fieldType == 1) {
                                    int transformed = txt.length();
                                    StringBuffer stars = new StringBuffer();
                                    for (int k2 = 0; k2 < transformed; k2++) {
                                            stars.append('*');
                                    }

                                    txt = stars.toString();
                            }

                            // The text is clipped to the element's visible bounds and drawn inset
                            // by 3 scaled pixels at size 10, style 0, then the caller's clip is
                            // put back.
                            gc.setClip(this.bounds.left, this.bounds.top, this.bounds.width,
                                            this.bounds.height);

                            int padding = 3;
                            if (scale != 10000) {
                                    padding = scale(padding, scale);
                            }
                            drawText(gc, scale, txt.toCharArray(), txt.length(),
                                            x + padding, y + padding, width - padding,
                                            height - padding, 10, 0);

                            gc.setClip(clipRect.left, clipRect.top, clipRect.width,
                                            clipRect.height);
                            break;

                    case 154:
                            if (gc != null) {
                                    gc.setColor(CacheStore.mapColor(0));
                                    // Drawn as a circle using the box width in both directions;
                                    // short 19 equal to 1 adds a fill inset by one pixel.
                                    gc.drawArc(x, y, width, width, 0, 360);
                                    if (resTable.getShort(resId, 19) == 1) {
                                            gc.fillArc(x + 1, y + 1, width - 2, width - 2, 0, 360);
                                    }

                            }
                            break;
                    case 155:
                            if (gc != null) {
                                    // A width-by-width square: filled, outlined by four lines,
                                    // then an inner square inset by 3, coloured by whether short
                                    // 19 is 1.
                                    gc.setColor(CacheStore.mapColor(15263976));
                                    gc.fillRect(x + 1, y + 1, width - 2, width - 2);
                                    gc.setColor(CacheStore.mapColor(8158332));
                                    gc.drawLine(x, y, x + width - 1, y);
                                    gc.drawLine(x, y, x, y + width - 1);
                                    gc.drawLine(x + width - 1, y, x + width - 1, y + width - 1);
                                    gc.drawLine(x, y + width - 1, x + width - 1, y + width - 1);
                                    if (resTable.getShort(resId, 19) == 1) {
                                            gc.setColor(CacheStore.mapColor(0));
                                    } else {
                                            gc.setColor(CacheStore.mapColor(16777215));
                                    }
                                    gc.fillRect(x + 3, y + 3, width - 6, width - 6);
                            }
                            break;
                    case 157:
                            // Entries of this type are not drawn at all on layer type 2.
                            if (this.host.getLayerType() == 2) {
                                    continue;
                            }
                            boolean checked = false;

                            String lbl = resTable.getValue(resId, 18);
                            String selectedOption;

                            // The value's first character is a flag, '1' when raised; any
                            // remaining text is the option to show.
                            if ((lbl != null) && (lbl.length() > 0)) {
                                    checked = lbl.charAt(0) == '1';

                                    if (lbl.length() > 1) {
                                            selectedOption = lbl.substring(1, lbl.length());
                                    } else {
                                            // With only the flag stored, the option comes from the
                                            // entries after resId: resId + 1 by default, or else
                                            // the first of the next optionCount entries whose byte
                                            // 19 is 1.
                                            int optionCount = resTable.findShort(resId, 21);

                                            selectedOption = resTable.findString(resId + 1, 20);

                                            if (resTable.findByte(resId + 1, 19) != 1) {
                                                    for (int k3 = 1; k3 <= optionCount; k3++) {
                                                            if (resTable.findByte(resId + k3, 19) == 1) {
                                                                    selectedOption = resTable.findString(resId + k3,
                                                                                    20);
                                                                    break;
                                                            }
                                                    }
                                            }
                                    }
                            } else {
                                    selectedOption = "";
                            }

                            if (selectedOption != null) {
                                    selectedOption = selectedOption.trim();
                            }

                            if ((selectedOption != null) && (selectedOption.length() > 0)) {
                                    gc.setColor(0);
                                    // Uses the small font when it is a Font; otherwise TextFont
                                    // draws the string.
                                    if ((BrowserCanvas.smallFontSet instanceof Font)) {
                                            gc.setFont((Font) BrowserCanvas.smallFontSet);
                                            gc.drawString(selectedOption, x + 3, y + 3, 20);
                                    } else {
                                            TextFont.drawString(gc, selectedOption, x + 3, y + 3, 20);
                                    }
                            }

                            // A raised flag is lowered by storing "0" plus the option, then a
                            // ChoiceItem placed at the element's on-screen position is shown in a
                            // SettingsForm. A stored "1Red" draws "Red", becomes "0Red" and opens
                            // the dialog once.
                            if (checked) {
                                    resTable.putString(resId, new StringBuffer().append("0")
                                                    .append(selectedOption).toString());
                                    ChoiceItem choice = new ChoiceItem(resId, resTable);
                                    choice.setPosition(x - this.host.getScrollX(), y + 1
                                                    - this.host.getScrollY());
                                    choice.setSize(width, height);

                                    SettingsForm dialog = new SettingsForm(260, choice);
                                    dialog.show();
                            }
                            break;
                    default:
                    }

                    break;
            }
          }
        }
      }
     finally
     {
      if (gc != null) {
       gc.setColor(savedColor);
       gc.setStrokeStyle(savedStroke);
      }
     }
 }

 /**
  * Scaled text goes through FontCache in untranslated coordinates: the translation is removed,
  * added to x and y by hand and restored in finally, and nothing is drawn if no cached font
  * matches. Unscaled text uses the canvas font object when it is a Font. Otherwise it uses
  * TextFont with the fallback or default font set. Width and height matter only on the scaled
  * path.
  */
 private static void drawText(Graphics gc, int scale, char[] chars, int count,
   int x, int y, int width, int height, int fontSize, int fontStyle)
 {
  FontCache fontCache = null;
  Object fontObj = null;

  if (scale != 10000) {
   int translateX = gc.getTranslateX();
   int translateY = gc.getTranslateY();

   gc.translate(-translateX, -translateY);
   try {
    if ((fontCache = FontCache.getCached(fontSize, fontStyle,
      FontCache.scale)) != null)
     fontCache.drawChars(gc, chars, 0, count, x + translateX, y + translateY,
       width, height);
   }
   finally
   {
    gc.translate(translateX, translateY);
   }
  } else {
   fontObj = BrowserCanvas.getFontObject(fontSize, fontStyle);
   if ((fontObj instanceof Font)) {
    gc.setFont((Font) fontObj);
    gc.drawChars(chars, 0, count, x, y, 20);
   } else {
    if ((BrowserCanvas.fallbackFont instanceof Font))
     gc.setFont((Font) BrowserCanvas.fallbackFont);
    else {
     gc.setFont(Font.getDefaultFont());
    }
    TextFont.drawChars(gc, chars, 0, count, x, y, 20);
   }
  }
 }

 public static final int scale(int value, int scale) {
  // Rounds value × scale / 10000 to the nearest integer, halves up: scale(37, 5000) is (370000 +
  // 10000) / 20000 = 19 for an exact 18.5.
  return ((value * scale << 1) + 10000) / 20000;
 }

 /**
  * The frames form one tile: the first frame's width is the horizontal step and the summed heights
  * of all non-null frames are the vertical step. Flags 0 and 1 limit the area to one tile high,
  * and 0 and 2 to one tile wide. So 0 draws a single tile, 1 repeats across, 2 repeats down and 3
  * repeats both ways.
  */
 private static void tileImages(Graphics gc, Rect clipRect,
   Image[] frames, int x, int y, int width, int height, int flags)
 {
  Rect tileRect = new Rect();
  if ((frames == null) || (frames.length == 0)) {
   return; }
  if (!clipRect.clipTo(x, y, width, height, tileRect)) {
   return; }
  int frameCount = frames.length;
        if(frames[0]==null)
            return;
  int tileSpacing = frames[0].getWidth();
  int vertSpacing = 0;

  for (int k = 0; k < frameCount; k++) {
   if (frames[k] != null) {
    vertSpacing += frames[k].getHeight();
   }
  }

  // Tiles no bigger than 2 by 2 pixels are not drawn.
  if ((tileSpacing <= 2) && (vertSpacing <= 2)) {
   return; }
  if (((flags == 0) || (flags == 1)) && (height > vertSpacing)) {
   height = vertSpacing;
  }
  if (((flags == 0) || (flags == 2)) && (width > tileSpacing)) {
   width = tileSpacing;
  }
  // A limited area is clipped again; flag 3 keeps the first result.
  if ((flags != 3) && (!clipRect.clipTo(x, y, width, height, tileRect))) {
   return; }
  // Starts at the tile edge at or before the clip so the pattern stays aligned with x and y: x 10,
  // tile width 16 and clip left 40 give 40 - (40 - 10) % 16 = 26.
  int startX = tileRect.left - (tileRect.left - x) % tileSpacing;
  int startY = tileRect.top - (tileRect.top - y) % vertSpacing;
  try {
   gc.setClip(tileRect.left, tileRect.top, tileRect.width, tileRect.height);

   for (int px = startX; px < tileRect.left + tileRect.width; px += tileSpacing)
    for (int py = startY; py < tileRect.top + tileRect.height; py += vertSpacing)
    {
     int frameY = py;
     for (int k2 = 0; k2 < frameCount; k2++)
      if (frames[k2] != null)
      {
       gc.drawImage(frames[k2], px, frameY, 20);
       frameY += frames[k2].getHeight();
      }
    }
  }
  finally {
   // The caller's clip is restored even if drawing throws.
   gc.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
  }
 }

 /**
  * Returns a copy of the first recorded box, in list order, that contains the point and belongs to
  * a type 13 text element or a type 6 or 7 image. Images wider than the canvas right edge are
  * passed over. Returns null when nothing matches or any exception is raised.
  */
 public final Rect findHit(int x, int y) {
  Rect result = null;
  StreamBuffer reader = this.host.pageReader;


  try {
   for (int i = 0; i < this.count; i++) {
    byte cmdType;
    if ((this.rects[i] != null) && ((this.rects[i] == null) || (this.rects[i].contains(x, y)))
      && (((cmdType = reader.peekByte(this.offsets[i])) == 13) || (cmdType == 6) || (cmdType == 7))
      && (((cmdType != 7) && (cmdType != 6)) || (this.rects[i].width <= BrowserCanvas.getInstance().getRightEdge())))
    {
     return new Rect(this.rects[i]);
    }
   }
   return result;
  }
  catch (Exception ee) {
  }
  return result;
 }
}
