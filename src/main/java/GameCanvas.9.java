import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  private static int[] paletteByLevel;
  private static int numTiles;
  private static boolean wasActionPressed;
  private static Sprite[] activeTypes;
  private static boolean[] isBoss;
  private static int levelIndex;
  private static byte[][] overlayTypes;
  private static SpriteSheet activeTiles;
  private static byte[] blockData;
  private static SpriteSheet frontLayer;
  private static byte[] lookupFlags;
  private static short[] altTiles;
  private static byte doorMask;
  private static short[] levelBgTiles;
  private static SpriteSheet bgSprite;
  private static int[] scaleFactors;
  private static SpriteSheet overlayLayer;
  private static short[] baseIndices;
  private static short[] biases;
  private static int animPhase;
  private static Hashtable cache;
  private static short[] pendingTiles;
  private static short[] animMap;
  private static String[] textLines;
  private static short keyFlags;
  public static Graphics screenGraphics = null;

  /**
   * Reads a sprite from a resource section and builds an Image of every module at each of the
   * scale factors.
   */
  private static SpriteSheet loadLayer(int layerIndex) {
    byte[] reloadImage = readSectionBytes(layerIndex);
    // An empty section gives null rather than a sheet.
    if (reloadImage.length == 0) {
      return null;
    }
    ScaledImageSet layer = new ScaledImageSet();

    layer.load(reloadImage, 0);

    // Rescale frames...
    final int[] scales = scaleFactors;
    final ScaledImageSet lc = layer;

    // This shares the scaleFactors array itself, not a copy.
    lc.boundaries = scales;
    lc.images = new Image[scales.length][];

    // For each new scale...
    for (int scaleIdx = 0; scaleIdx < scales.length; scaleIdx++) {
      // Allocate the image array for this scale...
      lc.images[scaleIdx] = new Image[lc.cellCount];

      // For each module...
      for (int cellIdx = 0; cellIdx < lc.cellCount; cellIdx++) {
        {
          // Find the scaled size this module needs across all frames that use it
          final int scale = scales[scaleIdx];
          final int cellIdx2 = cellIdx;
          final SpriteSheet lc2 = lc;

          // Scales are 8.8 fixed point, where 256 is 1:1. A 16-pixel module at scale 384 starts as
          // 24 wide, then grows to the widest placement found below.
          ScaledImageSet.tileWidth = lc2.cellWidth(cellIdx2) * scale >> 8;
          ScaledImageSet.tileHeight = lc2.cellHeight(cellIdx2) * scale >> 8;
          for (int row = 0; row < lc2.rowCount(); row++) {
            for (int col = 0; col < lc2.cellsInRow(row); col++) {
              final int i2 = lc2.rowStart[row] + col;
              final int flags = lc2.cellFlags[i2] & 0xFF;
              final int cell;
              if ((cell = lc2.cellIndex[i2] & 0xFF) == cellIdx2) {
                int cx = lc2.cellX(i2);
                int cy = lc2.cellY(i2);
                int cw = lc2.cellWidth(cell);
                int ch = lc2.cellHeight(cell);
                if ((flags & 0x01) != 0) {
                  // A horizontal flip mirrors the placement about x=0. cx 2 with width 10 becomes
                  // -12, so the module spans -12..-2.
                  cx = -(cx + cw);
                }
                if ((flags & 0x02) != 0) {
                  cy = -(cy + ch);
                }
                // From here cw and ch hold the right and bottom edges, not sizes.
                cw += cx;
                ch += cy;
                // Each edge is scaled on its own, so the span can round one pixel wider than the
                // scaled size. With scale 384, cx 1 and width 3, the edges are 1 and 6, a span of
                // 5, while 3*384>>8 is 4. The tile size keeps the largest span.
                int x1 = cx * scale >> 8, y1 = cy * scale >> 8, x2 = cw * scale >> 8, y2 = ch * scale >> 8;
                ScaledImageSet.tileWidth = (ScaledImageSet.tileWidth < x2 - x1) ? x2 - x1 : ScaledImageSet.tileWidth;
                ScaledImageSet.tileHeight = (ScaledImageSet.tileHeight < y2 - y1) ? y2 - y1 : ScaledImageSet.tileHeight;
              }
            }
          }
        }
        // Decompress the bitmap data into the temporary array...
        final int cellIdx2 = cellIdx,
                w = lc.cellWidth(cellIdx2),
                h = lc.cellHeight(cellIdx2);
        byte[] input = lc.pixelData;
        int inOfs = lc.offsets[cellIdx2];
        int pixels = w * h;

        // One buffer is shared by every module and every call, allocated on first use.
        if (SpriteSheet.tempPixels == null) {
          SpriteSheet.tempPixels = new int[40960];
        }
        // Warning text for a module larger than the temporary buffer (built but never shown)
        if (pixels > SpriteSheet.tempPixels.length) {
          new StringBuffer().append("DecodeImage_Algorithm: Module WxH > temp_int.length (").append(w).append(" x ").append(h).append(" = ").append(pixels).append(" > ").append(SpriteSheet.tempPixels.length).append(")! Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
        }

        final byte[] buff = input;
        int i1 = inOfs;
        final SpriteSheet lc1 = lc;

        if (lc1.palettes != null) {
          final int[] p = lc1.palettes[lc1.currentPalette()];
          if (p != null) {
            int color, count, i2 = 0;

            // ... Determine how to extract the pixels
            if (lc1.encoding == 25840) {
              // ... For an RLE decoding ...
              while (i2 < pixels) {
                // ... Get the next group's color and run length; the color fills (length + 1) pixels
                color = p[(count = buff[i1++] & 0xFF) & lc1.maskBits];
                // The masked low bits select the palette color and the shifted high bits give the
                // count. The loop below writes count + 1 pixels, so a count of 0 still writes one
                // pixel.
                count >>= lc1.shiftBits;
                while (count-- >= 0) {
                  SpriteSheet.tempPixels[i2++] = color;
                }
              }
            } else if (lc1.encoding == 10225) {
              // ... For a hybrid decoding ...
              while (i2 < pixels) {
                // A byte above 127 is a run header for count-128 copies of the next byte's color.
                // Otherwise the byte itself is the palette index, which limits single pixels to
                // entries 0..127.
                if ((count = buff[i1++] & 0xFF) > 127) {
                  // Repeated color, run length in the low seven bits
                  color = p[buff[i1++] & 0xFF];
                  count -= 128;
                  while (count-- > 0) {
                    SpriteSheet.tempPixels[i2++] = color;
                  }
                } else {
                  // Single pixel given by its palette index
                  SpriteSheet.tempPixels[i2++] = p[count];
                }
              }
            } else if (lc1.encoding == 22258) {
              // ... For an RLE overlap decoding ...
              int alpha;

              // All indices are moved back one so the pre-increments below land on the first
              // element. The do-while loops write at least one pixel per group.
              i1--;
              i2--;
              pixels--;
              while (i2 < pixels) {
                if ((alpha = buff[++i1] & 0xFF) > 127) {
                  count = alpha - 128;
                  do {
                    SpriteSheet.tempPixels[++i2] = p[buff[++i1] & 0xFF];
                  } while (--count > 0);
                } else {
                  color = p[buff[++i1] & 0xFF];
                  do {
                    SpriteSheet.tempPixels[++i2] = color;
                  } while (--alpha > 0);
                }
              }
            } else if (lc1.encoding == 5632) {
              // ... For a two pixel decoding ...
              int _2n = pixels + ((pixels & 0x01) == 0 ? 0 : 2); // Round up the number of pixels...
              byte b;

              count = _2n >> 1;
              while (--count >= 0) {
                b = buff[i1++];
                SpriteSheet.tempPixels[i2++] = p[b >> 4 & 0x0F];
                SpriteSheet.tempPixels[i2++] = p[b & 0x0F];
              }
            } else if (lc1.encoding == 1024) {
              // ... For a four pixel decoding ...
              int _4n = pixels + ((pixels & 0x03) == 0 ? 0 : 4); // Round up the number of pixels...
              byte b;

              count = _4n >> 2;
              while (--count >= 0) {
                b = buff[i1++];
                // The leftmost pixel is in the top two bits. The masks remove sign extension from
                // the signed byte.
                SpriteSheet.tempPixels[i2++] = p[b >> 6 & 0x03];
                SpriteSheet.tempPixels[i2++] = p[b >> 4 & 0x03];
                SpriteSheet.tempPixels[i2++] = p[b >> 2 & 0x03];
                SpriteSheet.tempPixels[i2++] = p[b & 0x03];
              }
            } else if (lc1.encoding == 512) {
              // ... For an eight pixel decoding ...
              int _8n = pixels + ((pixels & 0x07) == 0 ? 0 : 8); // Round up the number of pixels...
              byte b;

              count = _8n >> 3;
              while (--count >= 0) {
                b = buff[i1++];
                SpriteSheet.tempPixels[i2++] = p[b >> 7 & 0x01];
                SpriteSheet.tempPixels[i2++] = p[b >> 6 & 0x01];
                SpriteSheet.tempPixels[i2++] = p[b >> 5 & 0x01];
                SpriteSheet.tempPixels[i2++] = p[b >> 4 & 0x01];
                SpriteSheet.tempPixels[i2++] = p[b >> 3 & 0x01];
                SpriteSheet.tempPixels[i2++] = p[b >> 2 & 0x01];
                SpriteSheet.tempPixels[i2++] = p[b >> 1 & 0x01];
                SpriteSheet.tempPixels[i2++] = p[b & 0x01];
              }
            } else if (lc1.encoding == 22018) {
              // ... and finally for no compression decoding...
              while (--pixels >= 0) {
                SpriteSheet.tempPixels[i2++] = p[buff[i1++] & 0xFF];
              }
            } else {
              new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(Integer.toHexString(lc1.encoding));
            }
          }
        }

        // Rescale the temp array to the specified scale...
        ScaledImageSet.rescale(SpriteSheet.tempPixels, lc.cellWidth(cellIdx), lc.cellHeight(cellIdx), scales[scaleIdx]);

        // Create the module image...
        lc.images[scaleIdx][cellIdx] = Image.createRGBImage(SpriteSheet.tempPixels, ScaledImageSet.tileWidth, ScaledImageSet.tileHeight, true);
      }
    }
    layer.finish();
    return layer;
  }

  /**
   * Set the new set of tile images and their associated anchor points and flags, and the number of
   * images.
   */
  private static void resizeLayer(SpriteSheet sprBank, int numImages, short[] indices) {
    final int numIndices = indices.length;

    // Every new entry takes the values of the first module.
    final short[] offsetX = new short[numImages],
            offsetY = new short[numImages];
    byte[] cellFlags;
    cellFlags = new byte[numImages];
    for (int i = 0; i < numImages; i++) {
      offsetX[i] = ((short) sprBank.cellWidth(0));
      offsetY[i] = ((short) sprBank.cellHeight(0));
      cellFlags[i] = (byte) sprBank.moduleFlags(0);
    }
    sprBank.cellOffsetX = offsetX;
    sprBank.cellOffsetY = offsetY;
    sprBank.cellFlagsAll = cellFlags;

    // Drop all unused image frames and sort the rest in the new order...
    final Image[] imageFrames = new Image[numImages];
    // indices must not be longer than numImages. A negative index leaves a null image and a zero
    // offset.
    for (int i = 0; i < numIndices; i++) {
      if (indices[i] >= 0) {
        imageFrames[i] = sprBank.frameImages[sprBank.currentPalette()][indices[i]];
      }
    }
    // Only the current palette's frame array is replaced.
    sprBank.frameImages[sprBank.currentPalette()] = imageFrames;

    // Resort offsets into the image data the same way...
    final int[] offsets = new int[numImages];
    for (int i = 0; i < numIndices; i++) {
      if (indices[i] >= 0) {
        offsets[i] = sprBank.offsets[indices[i]];
      }
    }
    sprBank.offsets = offsets;

    // Resize the image frames...
    sprBank.cellCount = numImages;
  }

  private static void fillLayer(short[] frames, int newSize) {
    // The palette is set first because addTile is given currentPalette().
    activeTiles.setPalette(paletteByLevel[levelIndex]);
    // Add each frame from the image resource...
    for (int i = 0; i < frames.length; i++) {
      if (frames[i] >= 0) {
        activeTiles.addTile(activeTiles.currentPalette(), frames[i], frames[i], -1);
      }
    }
    // And resort the offsets...
    resizeLayer(activeTiles, newSize, frames);
  }

  // Adds one pending tile per call; the call just past the last tile finishes the layer
  // and frees the load data.
  private static void advanceLoad(int loadSize) {
    // pendingTiles is null once loading has finished, so later calls do nothing.
    if (pendingTiles == null) {
      return;
    }
    if (loadSize <= pendingTiles.length) {
      frontLayer.setPalette(paletteByLevel[levelIndex]);
      if (loadSize < pendingTiles.length) {
        if (pendingTiles[loadSize] >= 0) {
          frontLayer.addTile(frontLayer.currentPalette(), pendingTiles[loadSize], pendingTiles[loadSize], -1);
        }
      } else {
        if (pendingTiles.length != loadSize) {
          return;
        }
        // The layer grows to animPhase entries. Entries past pendingTiles come from the cache loop
        // below.
        resizeLayer(frontLayer, animPhase, pendingTiles);
        int skipColor = pendingTiles.length;

        // Each key packs two 2-bit values and two 14-bit indices; the value holds the target frame.
        for (Enumeration e = cache.keys(); e.hasMoreElements();) {
          final Integer tilesKey = (Integer) e.nextElement();
          final Integer pair = (Integer) cache.get(tilesKey);
          // Key layout, high to low: 2 bits transp, 2 bits effects, 14 bits index1, 14 bits
          // index2. For example, 0x40004003 gives transp 1, effects 0, index1 1, index2 3. The
          // masks also strip sign extension from the top bits.
          final int transp = (tilesKey.intValue() >> 30) & 0x03,
                  effects = (tilesKey.intValue() >> 28) & 0x03,
                  index1 = (tilesKey.intValue() >> 14) & 0x3FFF,
                  index2 = (tilesKey.intValue()) & 0x3FFF,
                  frame = (pair.intValue()) & 0xFFFF;
          buildSpriteImage(frontLayer, (short) index2, animMap[index1], frame, effects, transp);
          // Cached frames are numbered from pendingTiles.length upward, so the frame value minus
          // that count is the slot in biases.
          biases[frame - skipColor] = baseIndices[index2];
        }
        frontLayer.finish();

        // Now it is safe to unlink some objects...
        animMap = null;
        bgSprite = null;
        pendingTiles = null;
        System.gc();
      }
    }
  }

  // Opens resource "/8", picks the per-tile bytes of sections 6 and 4 and loads sprites 0 and 2.
  private static short[] loadTables(short[] frames, short[] infos) {
    byte[] gc_import;

    try {
      // Every exception is swallowed, so lookupFlags or blockData may be left unset or partly
      // filled. Entries with a negative index stay 0.
      openResource("/8");
      gc_import = readSectionBytes(6);
      // One byte of section 6 per entry of infos...
      lookupFlags = new byte[infos.length];
      for (int i = 0; i < infos.length; i++) {
        if (infos[i] >= 0) {
          lookupFlags[i] = gc_import[infos[i]];
        }
      }

      activeTiles = loadSprite(0, 1, false, true);
      bgSprite = loadSprite(2, 1, false, true);

      gc_import = readSectionBytes(4);

      // One byte of section 4 per entry of frames...
      blockData = new byte[frames.length];
      for (int i = 0; i < frames.length; i++) {
        if (frames[i] >= 0) {
          blockData[i] = gc_import[frames[i]];
        }
      }

    } catch (Exception e) {
    }

    return frames;
  }

  private static short[] initLayers(short[] infos) {
    // This reads from the resource opened by loadTables, so that call must come first. The
    // resource is closed only after sprite 1 is loaded.
    overlayLayer = loadSprite(3, 1, false, true);

    // Set the initial base tile numbers...
    baseIndices = new short[infos.length];
    // baseIndices is a copy, so later edits to infos do not reach it.
    System.arraycopy(infos, 0, baseIndices, 0, infos.length);
    try {
      frontLayer = loadSprite(1, 1, false, true);
      closeResource();

      System.gc();

    } catch (Exception e) {
    }
    return infos;
  }

  // Reads little-endian shorts starting after a 5-byte header.
  private static short[] bytesToShorts(byte[] bytes) {
    int count;
    // A trailing odd byte is ignored: 10 bytes give 2 shorts, taken from bytes 5..8.
    short[] oops = new short[count = (bytes.length - 5) / 2];
    int bitLength = 5;
    for (int i = 0; i < count; i++) {
      // Low byte first: 0x34 then 0x12 gives 0x1234.
      oops[i] = (short) ((bytes[bitLength++] & 0xFF) + ((bytes[bitLength++] & 0xFF) << 8));
    }
    return oops;
  }

  private static void clearInvalid(short[] frames, byte[] aliases) {
    for (int i = 0; i < aliases.length; i++) {
      // The alias is read unsigned, so frames needs more entries than the largest alias. An alias
      // already at -1 is read as 255.
      if (frames[aliases[i] & 0xFF] < 0) {
        aliases[i] = -1;
      }
    }
  }

  // Reverses the order of the bytes within each row.
  private static byte[] transposeBytes(byte[] oops, int width, int height) {
    final byte[] boum = new byte[oops.length];
    int out = 0;
    for (int row = 0; row < height; row++) {
      // src starts one past the row's end, so row [a,b,c] comes out as [c,b,a].
      int src = (row + 1) * width;
      for (int col = 0; col < width; col++) {
        src--;
        boum[out++] = oops[src];
      }
    }
    return boum;
  }

  // Unpacks 2-bit pixels, mirrors each row, flips the low bit and packs them again.
  private static byte[] xorTwoBitPixels(byte[] oops, int width, int height) {
    int count;
    final byte[] oops2 = new byte[count = width * height];
    for (int i = 0; i < count; i++) {
      // Pixel i sits in byte i>>2, with the leftmost pixel in the top two bits.
      oops2[i] = (byte) ((oops[i >> 2] >> 6 - ((i & 0x03) << 1)) & 0x03);
    }
    final byte[] mirrored = transposeBytes(oops2, width, height);
    final byte[] oops3 = new byte[oops.length];
    for (int i = 0; i < mirrored.length; i++) {
      // += works because oops3 starts zeroed and each 2-bit slot is written once. ^1 swaps values
      // 0 with 1 and 2 with 3.
      oops3[i / 4] += ((mirrored[i] & 0x03) ^ 1) << 6 - ((i & 0x03) << 1);
    }
    return oops3;
  }

  // Reverses the order of the shorts within each row.
  private static short[] transposeShorts(short[] oops, int width, int height) {
    final short[] boum = new short[oops.length];
    int out = 0;
    for (int row = 0; row < height; row++) {
      int src = (row + 1) * width;
      for (int col = 0; col < width; col++) {
        src--;
        boum[out++] = oops[src];
      }
    }
    return boum;
  }

  // Packs each 16x16 module of the background sprite into 16 row masks,
  // one bit set per pixel whose value is 128.
  private static void buildTileBits(short[] frames) {
    // Sixteen row masks per frame. Frames with a negative entry keep all-zero rows.
    altTiles = new short[16 * frames.length];
    for (int i = 0; i < frames.length; i++) {
      final short s;
      if ((s = frames[i]) >= 0) {
        final int rowBase = i << 4;
        final int[] palette = (int[]) bgSprite.getPalette(s);
        for (int y = 0; y < 16; y++) {
          short data = 0;
          for (int x = 0; x < 16; x++) {
            // The index works out to y*16+x. The first pixel of a row ends up in bit 15, and only
            // the low byte of each value is compared with 128.
            data = ((short) (((short) (data << 1)) | ((palette[((y << 4) / 16 << 4) + (x << 4) / 16] & 0xFF) == 128 ? 1 : 0)));
          }
          altTiles[rowBase + y] = data;
        }
      }
    }
  }

}
