/*
 * Paints a background made of one or more images stacked into a single tile, either repeated
 * across a rectangular area or placed once, at a position parsed from a CSS-style string.
 * parsePosition stores either percentages or pixel offsets, and paint turns them into a first-tile
 * offset and a tile count for each axis, then draws every tile with clipping at the area edges.
 * For fixed backgrounds the translation seen on an unscrolled paint is saved and reused while the
 * context is scrolled, so the tiles stay put.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground implements Palette {
  public boolean repeatX;
  public boolean repeatY;
  public boolean fixed;
  /**
   * Graphics translation recorded at the last paint of a fixed background while its context was
   * not scrolled.
   */
  private int savedX;
  private int savedY;
  private Image[] images;
  private int areaWidth;
  private int areaHeight;
  /**
   * Tile size is the width of the first image and the height of all images added together, since
   * the images are drawn stacked in each cell.
   */
  private int tileWidth;
  private int tileHeight;
  private int countX;
  private int countY;
  /**
   * Position of the first tile, zero or negative when tiling so the area's left and top edges are
   * covered.
   */
  private int offsetX;
  private int offsetY;
  /**
   * -1 means unset; parsePosition fills either the percentage or the pixel pair, and paint prefers
   * percentages.
   */
  private int percentX;
  private int percentY;
  private int pixelX;
  private int pixelY;
  public Container context;

  public TiledBackground() {
    repeatX = true;
    repeatY = true;
    fixed = false;
    savedX = 0;
    savedY = 0;
    images = null;
    areaWidth = 0;
    areaHeight = 0;
    tileWidth = 0;
    tileHeight = 0;
    countX = 0;
    countY = 0;
    offsetX = 0;
    offsetY = 0;
    percentX = -1;
    percentY = -1;
    pixelX = -1;
    pixelY = -1;
    context = null;
  }

  /**
   * An empty area paints nothing. With no position set both axes use 0%, the top-left corner;
   * otherwise an axis with no value of its own is centred at 50%.
   */
  public final void paint(
      Image[] images,
      Graphics graphics,
      int areaWidth,
      int areaHeight) {
    if (areaWidth != 0 && areaHeight != 0) {
      this.images = images;
      this.areaWidth = areaWidth;
      this.areaHeight = areaHeight;
      if (percentX == -1
          && pixelX == -1
          && percentY == -1
          && pixelY == -1) {
        layoutHorizontal(0);
        layoutVertical(0);
      } else {
        if (percentX != -1) {
          layoutHorizontal(percentX);
        } else if (pixelX != -1) {
          // A pixel position places the first tile there; when repeating, it steps back one tile
          // so the repeat also covers the space before it. Example: pixelX 30, tile width 20, area
          // 100 gives remainder 10 and offsetX -10, and 100/20+1+1 = 7 columns cover -10 to 130.
          int pixelX = this.pixelX;
          TiledBackground tiledBackground = this;
          tiledBackground.tileWidth =
              (tiledBackground.images[0]).getWidth();
          tiledBackground.offsetX = pixelX;
          tiledBackground.countX = 1;
          if (tiledBackground.repeatX) {
            int remainder = pixelX % tiledBackground.tileWidth;
            int extent = Math.max(tiledBackground.areaWidth, pixelX);
            if (pixelX != 0) {
              tiledBackground.offsetX = remainder - tiledBackground.tileWidth;
            }
            tiledBackground.countX =
                tiledBackground.tileCountX(tiledBackground.tileWidth, extent) + 1;
          }
        } else {
          layoutHorizontal(50);
        }
        if (percentY != -1) {
          layoutVertical(percentY);
        } else if (pixelY != -1) {
          int pixelY = this.pixelY;
          TiledBackground tiledBackground = this;
          tiledBackground.tileHeight = 0;
          // Tile height is the sum of all image heights, as in layoutVertical.
          int count = tiledBackground.images.length;
          for (int i = 0; i < count; i++) {
            tiledBackground.tileHeight +=
                (tiledBackground.images[i]).getHeight();
          }
          tiledBackground.offsetY = pixelY;
          tiledBackground.countY = 1;
          if (tiledBackground.repeatY) {
            int remainder = pixelY % tiledBackground.tileHeight;
            int extent = Math.max(tiledBackground.areaHeight, pixelY);
            if (pixelY != 0) {
              tiledBackground.offsetY =
                  remainder - tiledBackground.tileHeight;
            }
            tiledBackground.countY =
                tiledBackground.tileCountY(tiledBackground.tileHeight, extent)
                    + 1;
          }
        } else {
          layoutVertical(50);
        }
      }
      int translateX = graphics.getTranslateX();
      int translateY = graphics.getTranslateY();
      try {
        // While a fixed background's context is scrolled, the current translation is undone and
        // the saved one applied; an unscrolled paint refreshes the saved values instead.
        if (fixed && context.isScrolled()) {
          graphics.translate(-translateX, -translateY);
          graphics.translate(savedX, savedY);
        } else if (fixed) {
          savedX = translateX;
          savedY = translateY;
        }
        // Loops over rows, then columns, then the stacked images of one cell, each image placed
        // below the previous by stackOffset.
        int imageCount = images.length;
        int rowY = offsetY;
        for (int row = 0; row < countY; row++) {
          int columnX = offsetX;
          for (int column = 0; column < countX; column++) {
            int stackOffset = 0;
            for (int index = 0; index < imageCount; index++) {
              Image image = images[index];
              int tileY = rowY + stackOffset;
              int tileX = columnX;
              TiledBackground tiledBackground = this;
              int width = image.getWidth();
              int height = image.getHeight();
              int srcX = 0;
              int srcY = 0;
              // Starts as the whole image limited to the area; the checks below narrow it for
              // tiles crossing an edge.
              int regionWidth = Math.min(width, tiledBackground.areaWidth);
              int regionHeight =
                  Math.min(height, tiledBackground.areaHeight);
              int destX = tileX;
              int destY = tileY;
              boolean clipped = false;
              // Tiles wholly outside the area are skipped; partly visible ones are clipped.
loop:
              {
                // Skips a tile ending at or left of 0; a tile straddling 0 is drawn from srcX =
                // -tileX at x 0.
                if (tileX >= 0 || -tileX < width) {
                  if (tileX < 0 && -tileX < width) {
                    srcX = -tileX;
                    regionWidth = width + tileX;
                    destX = 0;
                    clipped = true;
                    if (regionWidth > tiledBackground.areaWidth) {
                      regionWidth = tiledBackground.areaWidth;
                    }
                  } else if (tileX < 0
                      || tileX + width > tiledBackground.areaWidth) {
                    // Example: with areaWidth 100, a 40-wide tile at x 80 keeps only its first 20
                    // columns, and a tile starting at or past 100 is skipped.
                    if (tileX >= 0
                        && tileX + width > tiledBackground.areaWidth
                        && tileX < tiledBackground.areaWidth) {
                      regionWidth = tiledBackground.areaWidth - tileX;
                      clipped = true;
                    } else if (tileX > 0 && tileX >= tiledBackground.areaWidth) {
                      break loop;
                    }
                  }
                  // The vertical checks repeat the horizontal ones with tileY, height and
                  // areaHeight.
                  if (tileY >= 0 || -tileY < height) {
                    if (tileY < 0 && -tileY < height) {
                      srcY = -tileY;
                      regionHeight = height + tileY;
                      destY = 0;
                      clipped = true;
                      if (regionHeight > tiledBackground.areaHeight) {
                        regionHeight = tiledBackground.areaHeight;
                      }
                    } else if (tileY < 0
                        || tileY + height > tiledBackground.areaHeight) {
                      if (tileY >= 0
                          && tileY + height > tiledBackground.areaHeight
                          && tileY < tiledBackground.areaHeight) {
                        regionHeight = tiledBackground.areaHeight - tileY;
                        clipped = true;
                      } else if (tileY > 0 && tileY >= tiledBackground.areaHeight) {
                        break loop;
                      }
                    }
                    // Anchor 20 is TOP|LEFT and transform 0 is no transform, so a clipped region
                    // lands with its corner at destX, destY.
                    if (clipped) {
                      graphics.drawRegion(
                          image,
                          srcX,
                          srcY,
                          regionWidth,
                          regionHeight,
                          0,
                          destX,
                          destY,
                          20);
                    } else {
                      graphics.drawImage(
                          image,
                          tileX,
                          tileY,
                          20);
                    }
                  }
                }
              }
              // Advances even when the image was skipped, so later images in the stack keep their
              // places.
              stackOffset += (images[index]).getHeight();
            }
            columnX += tileWidth;
          }
          rowY += tileHeight;
        }
        // Puts the caller's translation back after a fixed, scrolled paint.
        if (fixed && context.isScrolled()) {
          graphics.translate(-savedX, -savedY);
          graphics.translate(translateX, translateY);
        }
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Lines up the point percent across the tile with the point percent across the area. Example:
   * area 100, tile 30, 50% gives imageOffset 15 and areaOffset 50 % 30 = 20, so offsetX = 20-15-30
   * = -25; tiles at -25, 5 and 35 put one tile's centre at 50, and 100/30+1+1 = 5 columns cover
   * the area.
   */
  private void layoutHorizontal(int percent) {
    tileWidth = (images[0]).getWidth();
    if (percent > 100) {
      percent = 100;
    }
    offsetX = 0;
    countX = 1;
    if (repeatX) {
      int imageOffset = percent * tileWidth / 100;
      // Reducing modulo the tile width keeps the first tile within one tile of the left edge.
      int areaOffset = percent * areaWidth / 100 % tileWidth;
      if (imageOffset > areaOffset) {
        offsetX = areaOffset - imageOffset;
      } else if (imageOffset < areaOffset) {
        offsetX = areaOffset - imageOffset - tileWidth;
      } else if (imageOffset == areaOffset) {
        offsetX = 0;
      }
      countX = tileCountX(tileWidth, areaWidth) + 1;
    } else {
      // Without repeat the single tile is placed directly, e.g. 50% of 100-30 gives 35.
      offsetX = percent * (areaWidth - tileWidth) / 100;
    }
  }

  private void layoutVertical(int percent) {
    // Height sums the stacked images so each tile cell holds all of them.
    tileHeight = 0;
    int count = images.length;
    for (int i = 0; i < count; i++) {
      tileHeight += (images[i]).getHeight();
    }
    if (percent > 100) {
      percent = 100;
    }
    offsetY = 0;
    countY = 1;
    if (repeatY) {
      int imageOffset = percent * tileHeight / 100;
      int areaOffset = percent * areaHeight / 100 % tileHeight;
      if (imageOffset > areaOffset) {
        offsetY = areaOffset - imageOffset;
      } else if (imageOffset < areaOffset) {
        offsetY = areaOffset - imageOffset - tileHeight;
      } else if (imageOffset == areaOffset) {
        offsetY = 0;
      }
      countY = tileCountY(tileHeight, areaHeight) + 1;
    } else {
      offsetY = percent * (areaHeight - tileHeight) / 100;
    }
  }

  private int tileCountX(int tileSize, int extent) {
    if (repeatX) {
      return tileCount(tileSize, extent);
    }
    return 1;
  }

  private int tileCountY(int tileSize, int extent) {
    if (repeatY) {
      return tileCount(tileSize, extent);
    }
    return 1;
  }

  /**
   * A zero tile size gives 1 rather than dividing by zero; otherwise the result is one more than
   * the whole tiles that fit, to cover a partial tile.
   */
  private static int tileCount(int tileSize, int extent) {
    int count = 1;
    if (tileSize != 0) {
      count = extent / tileSize + 1;
    }
    return count;
  }

  /**
   * Accepts percentages, two space-separated pixel numbers or position keywords; unrecognised
   * input leaves all four values unset.
   */
  public final void parsePosition(String position) {
    // 37 is '%'. For "25% 75%" percentX is 25, and the second value is the text after the first
    // '%' without its last character, " 75", trimmed to 75.
    if (position.indexOf(37) != -1) {
      percentX =
          Integer.parseInt(position.substring(0, position.indexOf(37)));
      // a single percentage leaves the vertical one to paint, which centres it
      if (position.indexOf(37) < position.length() - 1) {
        percentY =
            Integer.parseInt(
                position.substring(position.indexOf(37) + 1, position.length() - 1).trim());
      }
      return;
    }
    // 32 is a space. Numbers are tried first, so "10 20" sets pixelX 10 and pixelY 20; a
    // non-numeric first word is ignored here, but a non-numeric second word falls to the keyword
    // checks.
    if (position.indexOf(32) != -1) {
      String first = position.substring(0, position.indexOf(32));
      String second =
          position.substring(position.indexOf(32) + 1, position.length());
      try {
        try {
          pixelX = Integer.parseInt(first);
        } catch (NumberFormatException numberFormatException) {
        }
        if (second != null && second.length() != 0) {
          pixelY = Integer.parseInt(second);
        }
      } catch (NumberFormatException numberFormatException) {
        // Keyword pairs are matched in either order, and both pixel values are cleared so a
        // half-parsed number such as the 10 in "10 top" is dropped.
        pixelX = -1;
        pixelY = -1;
        if (first.equals("top") && second.equals("left")
            || first.equals("left") && second.equals("top")) {
          percentX = 0;
          percentY = 0;
          return;
        }
        if (first.equals("top") && second.equals("center")
            || first.equals("center") && second.equals("top")) {
          percentX = 50;
          percentY = 0;
          return;
        }
        if (first.equals("right") && second.equals("top")
            || first.equals("top") && second.equals("right")) {
          percentX = 100;
          percentY = 0;
          return;
        }
        if (first.equals("left") && second.equals("center")
            || first.equals("center") && second.equals("left")) {
          percentX = 0;
          percentY = 50;
          return;
        }
        if (first.equals("center") && second.equals("center")) {
          percentX = 50;
          percentY = 50;
          return;
        }
        if (first.equals("right") && second.equals("center")
            || first.equals("center") && second.equals("right")) {
          percentX = 100;
          percentY = 50;
          return;
        }
        if (first.equals("bottom") && second.equals("left")
            || first.equals("left") && second.equals("bottom")) {
          percentX = 0;
          percentY = 100;
          return;
        }
        if (first.equals("bottom") && second.equals("center")
            || first.equals("center") && second.equals("bottom")) {
          percentX = 50;
          percentY = 100;
          return;
        }
        if (first.equals("bottom") && second.equals("right")
            || first.equals("right") && second.equals("bottom")) {
          percentX = 100;
          percentY = 100;
          return;
        }
      }
    } else {
      // A single keyword centres the other axis; any other word leaves the position unset.
      if (position.equals("top")) {
        percentX = 50;
        percentY = 0;
        return;
      }
      if (position.equals("left")) {
        percentX = 0;
        percentY = 50;
        return;
      }
      if (position.equals("center")) {
        percentX = 50;
        percentY = 50;
        return;
      }
      if (position.equals("right")) {
        percentX = 100;
        percentY = 50;
        return;
      }
      if (position.equals("bottom")) {
        percentX = 50;
        percentY = 100;
      }
    }
  }
}
