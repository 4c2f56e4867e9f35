import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
import static javax.microedition.lcdui.game.Sprite.TRANS_NONE;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT90;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (bitmaps in palette colours), frames (modules placed at offsets),
 * animations (frames with times and offsets) and palettes. It is also the bitmap font class: a
 * font is a sheet whose frames are glyphs, with a char to frame map given by setCharMap.
 *
 * Binary layout read by load (all numbers little-endian; sN signed, uN unsigned):
 * u16 M modules, M x (u8 attrs, u16 width, u16 height); u16 K frame modules, K x (u8 module,
 * s16 x, s16 y, u8 flags); u16 F frames, F x u16 module count (records taken in order);
 * u16 R animation frames, R x (u16 frame, u8 time, s16 x, s16 y, u8 flags); u16 A animations,
 * A x u16 frame count (records taken in order); u16 encoding; u8 P palettes; u16 C colours;
 * P x C x u32 0xAARRGGBB; then M x (u32 length, length bytes of pixel data).
 *
 * Module attrs bit 0 marks a module without transparent pixels. Flags bits: 0 mirror left-right,
 * 1 mirror top-bottom, 2 turn 90 degrees clockwise after the mirrors. A colour whose RGB is
 * 0xFF00FF is transparent whatever its alpha byte.
 */
class SpriteSheet
{
  /** Graphics.drawRegion transforms for flags 0 to 7 (bit 0 mirror, bit 1 flip, bit 2 turn). */
  static final int[] transforms = { TRANS_NONE, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180, TRANS_ROT90,
    TRANS_MIRROR_ROT90, TRANS_MIRROR_ROT270, TRANS_ROT270 };

  /** Encodings of module pixel data. */
  static final int ENCODING_RLE = 0x64F0;
  static final int ENCODING_RUNS = 0x27F1;
  static final int ENCODING_SPANS = 0x56F2;
  static final int ENCODING_4BPP = 0x1600;
  static final int ENCODING_2BPP = 0x0400;
  static final int ENCODING_1BPP = 0x0200;
  static final int ENCODING_8BPP = 0x5602;

  /** Decode buffer shared by every sheet; grown when a module needs more. */
  static int[] tempPixels;
  /** Holder for a pixel copy that a caller keeps between frames. */
  static int[] pixels;
  /** Character range of the next text call; -1 means the start or the end of the string. */
  static int textStart = -1;
  static int textEnd = -1;
  /** The array returned by the last wrapText: [0] lines, then end offset and width per line. */
  static short[] lineBreaks;
  /** Width of the widest line of the last measure or wrapText. */
  static int lastWidth;
  /** Line step (font height plus line spacing) of the font last measured or wrapped. */
  static int lineHeight;

  int moduleCount;
  short[] moduleWidths;
  short[] moduleHeights;
  byte[] moduleAttrs;

  short[] frameModuleStart;
  byte[] frameModuleIds;
  short[] frameModuleX;
  short[] frameModuleY;
  byte[] frameModuleFlags;
  private int frameCount;
  private short[] frameLeft;
  private short[] frameTop;
  private short[] frameRight;
  private short[] frameBottom;

  private short[] animStart;
  private short[] animFrame;
  private byte[] animTime;
  private short[] animX;
  private short[] animY;
  private byte[] animFlags;

  /** The loaded bytes; offsets index module data in it. Null once freeSource ran. */
  byte[] pixelData;
  int[] offsets;
  int encoding;
  int maskBits;
  int shiftBits;
  int[][] palettes;
  int paletteCount;
  /** Built module images per palette slot: frameImages[palette][module]. */
  Image[][] frameImages;
  /** Built images that already carry an alpha below 255; they are drawn as built. */
  private final Hashtable translucent = new Hashtable();

  private int palette;
  private int alpha = 255;
  private int lineSpacing;
  private short[] charMap;
  private int fontHeight = -1;
  private int ascent;

  /** Reads a sheet from data starting at offset (layout in the class comment). */
  void load(byte[] data, int offset)
  {
    in = data;
    at = offset;
    moduleCount = u16();
    moduleWidths = new short[moduleCount];
    moduleHeights = new short[moduleCount];
    moduleAttrs = new byte[moduleCount];
    for (int m = 0; m < moduleCount; m++)
    {
      moduleAttrs[m] = (byte) u8();
      moduleWidths[m] = (short) u16();
      moduleHeights[m] = (short) u16();
    }
    int records = u16();
    frameModuleIds = new byte[records];
    frameModuleX = new short[records];
    frameModuleY = new short[records];
    frameModuleFlags = new byte[records];
    for (int k = 0; k < records; k++)
    {
      frameModuleIds[k] = (byte) u8();
      frameModuleX[k] = (short) u16();
      frameModuleY[k] = (short) u16();
      frameModuleFlags[k] = (byte) u8();
    }
    frameCount = u16();
    frameModuleStart = starts(frameCount);
    records = u16();
    animFrame = new short[records];
    animTime = new byte[records];
    animX = new short[records];
    animY = new short[records];
    animFlags = new byte[records];
    for (int r = 0; r < records; r++)
    {
      animFrame[r] = (short) u16();
      animTime[r] = (byte) u8();
      animX[r] = (short) u16();
      animY[r] = (short) u16();
      animFlags[r] = (byte) u8();
    }
    animStart = starts(u16());
    encoding = u16();
    paletteCount = u8();
    int colours = u16();
    for (shiftBits = 1; (1 << shiftBits) < colours; shiftBits++) {}
    maskBits = (1 << shiftBits) - 1;
    // Palettes are padded with transparent entries up to the largest index the encoding can hold.
    int size = encoding == ENCODING_4BPP ? 16 : encoding == ENCODING_2BPP ? 4
      : encoding == ENCODING_1BPP ? 2 : encoding == ENCODING_RLE ? maskBits + 1 : 256;
    palettes = new int[paletteCount][size > colours ? size : colours];
    for (int i = 0; i < paletteCount; i++) {
      for (int c = 0; c < colours; c++) {
        palettes[i][c] = colour(u32());
      }
    }
    offsets = new int[moduleCount];
    for (int m = 0; m < moduleCount; m++)
    {
      int length = u32();
      offsets[m] = at;
      at += length;
    }
    pixelData = data;
    in = null;
    frameImages = new Image[paletteCount > 0 ? paletteCount : 1][];
    computeFrameBounds();
  }

  private static byte[] in;
  private static int at;

  private static int u8()
  {
    return in[at++] & 0xFF;
  }

  private static int u16()
  {
    return u8() | u8() << 8;
  }

  private static int u32()
  {
    return u16() | u16() << 16;
  }

  /** Reads count u16 lengths into running starts: result[i] to result[i + 1]. */
  private static short[] starts(int count)
  {
    short[] result = new short[count + 1];
    for (int i = 0; i < count; i++) {
      result[i + 1] = (short) (result[i] + u16());
    }
    return result;
  }

  private static int colour(int argb)
  {
    return (argb & 0xFFFFFF) == 0xFF00FF ? 0x00FF00FF : argb;
  }

  private void computeFrameBounds()
  {
    frameLeft = new short[frameCount];
    frameTop = new short[frameCount];
    frameRight = new short[frameCount];
    frameBottom = new short[frameCount];
    for (int f = 0; f < frameCount; f++) {
      for (int k = frameModuleStart[f]; k < frameModuleStart[f + 1]; k++)
      {
        int x = frameModuleX[k], y = frameModuleY[k], first = frameModuleStart[f];
        frameLeft[f] = (short) (k == first || x < frameLeft[f] ? x : frameLeft[f]);
        frameTop[f] = (short) (k == first || y < frameTop[f] ? y : frameTop[f]);
        x += placedWidth(k);
        y += placedHeight(k);
        frameRight[f] = (short) (k == first || x > frameRight[f] ? x : frameRight[f]);
        frameBottom[f] = (short) (k == first || y > frameBottom[f] ? y : frameBottom[f]);
      }
    }
  }

  /** Width on screen of frame module record k (a turned module swaps width and height). */
  private int placedWidth(int k)
  {
    int m = frameModuleIds[k] & 0xFF;
    return (frameModuleFlags[k] & 0x4) != 0 ? moduleHeights[m] : moduleWidths[m];
  }

  private int placedHeight(int k)
  {
    int m = frameModuleIds[k] & 0xFF;
    return (frameModuleFlags[k] & 0x4) != 0 ? moduleWidths[m] : moduleHeights[m];
  }

  // ---- modules and frames ----

  /** Number of modules placed in a frame. */
  int getModuleCount(int frame)
  {
    return frameModuleStart[frame + 1] - frameModuleStart[frame];
  }

  /** X offset of frame module record k (frameModuleStart[frame] + index). */
  int getModuleX(int k)
  {
    return frameModuleX[k];
  }

  int getModuleY(int k)
  {
    return frameModuleY[k];
  }

  /** X offset of the index-th module of a frame. */
  int getModuleX(int frame, int index)
  {
    return frameModuleX[frameModuleStart[frame] + index];
  }

  int getModuleY(int frame, int index)
  {
    return frameModuleY[frameModuleStart[frame] + index];
  }

  int getModuleWidth(int module)
  {
    return moduleWidths[module];
  }

  int getModuleHeight(int module)
  {
    return moduleHeights[module];
  }

  int moduleFlags(int module)
  {
    return moduleAttrs[module];
  }

  /** Module id of the index-th module of a frame. */
  int frameModule(int frame, int index)
  {
    return frameModuleIds[frameModuleStart[frame] + index] & 0xFF;
  }

  /** Number of frames in the sheet. */
  int getFrameCount()
  {
    return frameCount;
  }

  int getFrameWidth(int frame)
  {
    return frameRight[frame] - frameLeft[frame];
  }

  int getFrameHeight(int frame)
  {
    return frameBottom[frame] - frameTop[frame];
  }

  /** Left edge of a frame relative to its origin. */
  int getFrameLeft(int frame)
  {
    return frameLeft[frame];
  }

  /** Bottom edge of a frame relative to its origin. */
  int getFrameBottom(int frame)
  {
    return frameBottom[frame];
  }

  // ---- animations ----

  /** Number of frames in an animation. */
  int getFrameCount(int anim)
  {
    if (anim < 0 || anim >= animStart.length - 1) {
      return 0;
    }
    return animStart[anim + 1] - animStart[anim];
  }

  /** Time of an animation frame in ticks (Animation counts 66 ms a tick). */
  int getFrameTime(int anim, int frame)
  {
    int count = getFrameCount(anim);
    return count > 0 ? animTime[animStart[anim] + frame % count] & 0xFF : 0;
  }

  // ---- palettes, alpha and built images ----

  void setPalette(int palette)
  {
    this.palette = palette;
  }

  int getPalette()
  {
    return palette;
  }

  /**
   * Alpha 0 to 255 for the images built next and for drawing; the first argument is reserved
   * (callers pass 0). Images built at 255 are drawn with this alpha, images built translucent are
   * drawn as built.
   */
  void setAlpha(int reserved, int alpha)
  {
    this.alpha = alpha < 0 ? 0 : alpha > 255 ? 255 : alpha;
  }

  /**
   * Builds the images of modules first to last (last -1: all) in the colours of palette into
   * slot (-1: the same palette). Into its own slot only missing images are built; into another
   * slot the palette colours are copied there first and the images are rebuilt.
   */
  void buildModuleImages(int palette, int first, int last, int slot)
  {
    if (slot < 0) {
      slot = palette;
    }
    if (slot != palette)
    {
      int[] colours = palettes[palette < palettes.length && palettes[palette] != null ? palette : 0];
      growPalettes(slot);
      palettes[slot] = colours;
    }
    if (last < 0 || last >= moduleCount) {
      last = moduleCount - 1;
    }
    for (int m = first < 0 ? 0 : first; m <= last; m++) {
      if ((slot != palette || cachedImage(slot, m) == null) && hasSource(m)) {
        storeImage(slot, m, buildImage(m, slot), alpha);
      }
    }
  }

  /** Builds the missing images of the modules of a frame in a palette. */
  void buildFrameImages(int palette, int frame)
  {
    for (int k = frameModuleStart[frame]; k < frameModuleStart[frame + 1]; k++) {
      buildModuleImages(palette, frameModuleIds[k] & 0xFF, frameModuleIds[k] & 0xFF, -1);
    }
  }

  /** Drops the images of the modules of a frame in a palette. */
  void release(int palette, int frame)
  {
    for (int k = frameModuleStart[frame]; k < frameModuleStart[frame + 1]; k++) {
      storeImage(palette, frameModuleIds[k] & 0xFF, null, 255);
    }
  }

  /** Ends building: drops the pixel data (built images stay) and sets alpha back to 255. */
  void freeSource()
  {
    pixelData = null;
    alpha = 255;
  }

  /** Replaces the colours of a palette with data (u32 0xAARRGGBB each, little-endian). */
  void setPaletteColours(int palette, byte[] data)
  {
    growPalettes(palette);
    int size = palettes.length > 0 && palettes[0] != null && palettes[0].length > data.length / 4
      ? palettes[0].length : data.length / 4;
    int[] colours = new int[size];
    for (int c = 0; c < data.length / 4; c++) {
      colours[c] = colour((data[4 * c] & 0xFF) | (data[4 * c + 1] & 0xFF) << 8 | (data[4 * c + 2] & 0xFF) << 16
        | data[4 * c + 3] << 24);
    }
    palettes[palette] = colours;
    // Images in the old colours are dropped while they can still be rebuilt.
    if (pixelData != null && frameImages != null && palette < frameImages.length) {
      frameImages[palette] = null;
    }
  }

  private void growPalettes(int slot)
  {
    if (slot >= palettes.length)
    {
      int[][] grown = new int[slot + 1][];
      System.arraycopy(palettes, 0, grown, 0, palettes.length);
      palettes = grown;
    }
    paletteCount = paletteCount > slot ? paletteCount : slot + 1;
  }

  /** The image of a module in a palette, built (and kept) when missing and possible. */
  Image getImage(int module, int palette)
  {
    buildModuleImages(palette, module, module, -1);
    return cachedImage(palette, module);
  }

  /** A new array with the ARGB pixels of a module in the current palette (no alpha applied). */
  int[] getModulePixels(int module)
  {
    int w = getModuleWidth(module), h = getModuleHeight(module);
    int[] rgb = new int[w * h];
    if (hasSource(module))
    {
      decodeModule(module, slot(palette));
      System.arraycopy(tempPixels, 0, rgb, 0, rgb.length);
      return rgb;
    }
    Image image = cachedImage(slot(palette), module);
    for (int p = 0; image == null && frameImages != null && p < frameImages.length; p++) {
      image = cachedImage(p, module);
    }
    if (image != null) {
      image.getRGB(rgb, 0, w, 0, 0, w, h);
    }
    return rgb;
  }

  private static int slot(int palette)
  {
    return palette < 0 ? 0 : palette;
  }

  private boolean hasSource(int module)
  {
    // Pixel data always follows the header, so a real offset is never 0.
    return pixelData != null && offsets != null && module >= 0 && module < offsets.length && offsets[module] > 0
      && module < moduleWidths.length;
  }

  private Image cachedImage(int slot, int module)
  {
    if (frameImages == null || slot < 0 || slot >= frameImages.length) {
      return null;
    }
    Image[] row = frameImages[slot];
    return row != null && module >= 0 && module < row.length ? row[module] : null;
  }

  private void storeImage(int slot, int module, Image image, int builtAlpha)
  {
    if (slot >= frameImages.length)
    {
      Image[][] grown = new Image[slot + 1][];
      System.arraycopy(frameImages, 0, grown, 0, frameImages.length);
      frameImages = grown;
    }
    Image[] row = frameImages[slot];
    if (row == null || row.length <= module)
    {
      Image[] grown = new Image[moduleCount > module ? moduleCount : module + 1];
      if (row != null) {
        System.arraycopy(row, 0, grown, 0, row.length);
      }
      frameImages[slot] = row = grown;
    }
    if (row[module] != null) {
      translucent.remove(row[module]);
    }
    row[module] = image;
    if (image != null && builtAlpha < 255) {
      translucent.put(image, image);
    }
  }

  /** Decodes a module at the current alpha into a new image. */
  private Image buildImage(int module, int slot)
  {
    int count = decodeModule(module, slot);
    applyAlpha(count, alpha);
    boolean opaque = alpha == 255 && moduleAttrs != null && module < moduleAttrs.length
      && (moduleAttrs[module] & 0x1) != 0;
    return Image.createRGBImage(tempPixels, getModuleWidth(module), getModuleHeight(module), !opaque);
  }

  private static void applyAlpha(int count, int alpha)
  {
    if (alpha >= 255) {
      return;
    }
    for (int i = 0; i < count; i++)
    {
      int c = tempPixels[i];
      tempPixels[i] = (((c >>> 24) * alpha / 255) << 24) | (c & 0xFFFFFF);
    }
  }

  private static void ensureTemp(int count)
  {
    if (tempPixels == null || tempPixels.length < count)
    {
      // 8 spare entries take the padding writes of the packed encodings.
      tempPixels = new int[count + 8 > 40960 ? count + 8 : 40960];
    }
  }

  /**
   * Decodes the pixels of a module into tempPixels as ARGB in the colours of a palette slot and
   * returns the pixel count.
   */
  int decodeModule(int module, int slot)
  {
    int count = getModuleWidth(module) * getModuleHeight(module);
    ensureTemp(count);
    int[] p = palettes[slot < palettes.length && palettes[slot] != null ? slot : 0];
    byte[] in = pixelData;
    int i = offsets[module], o = 0;
    int[] out = tempPixels;
    switch (encoding)
    {
    case ENCODING_RLE:
      // low bits: colour, high bits: run length minus one
      while (o < count)
      {
        int b = in[i++] & 0xFF;
        int c = p[b & maskBits];
        for (int n = b >> shiftBits; n >= 0 && o < count; n--) {
          out[o++] = c;
        }
      }
      break;
    case ENCODING_RUNS:
      // above 127: (b - 128) copies of the next index; else b is one index
      while (o < count)
      {
        int b = in[i++] & 0xFF;
        if (b > 127)
        {
          int c = p[in[i++] & 0xFF];
          for (int n = b - 128; n > 0 && o < count; n--) {
            out[o++] = c;
          }
        }
        else
        {
          out[o++] = p[b];
        }
      }
      break;
    case ENCODING_SPANS:
      // above 127: (b - 128) literal indices follow; else b copies of the next index (both at least 1)
      while (o < count)
      {
        int b = in[i++] & 0xFF;
        if (b > 127)
        {
          for (int n = b > 128 ? b - 128 : 1; n > 0 && o < count; n--) {
            out[o++] = p[in[i++] & 0xFF];
          }
        }
        else
        {
          int c = p[in[i++] & 0xFF];
          for (int n = b > 0 ? b : 1; n > 0 && o < count; n--) {
            out[o++] = c;
          }
        }
      }
      break;
    case ENCODING_4BPP:
    case ENCODING_2BPP:
    case ENCODING_1BPP:
    {
      // packed indices, leftmost pixel in the high bits; each module starts on a byte
      int bits = encoding == ENCODING_4BPP ? 4 : encoding == ENCODING_2BPP ? 2 : 1;
      int mask = (1 << bits) - 1;
      while (o < count)
      {
        int b = in[i++];
        for (int shift = 8 - bits; shift >= 0 && o < count; shift -= bits) {
          out[o++] = p[b >> shift & mask];
        }
      }
      break;
    }
    case ENCODING_8BPP:
      while (o < count) {
        out[o++] = p[in[i++] & 0xFF];
      }
      break;
    default:
      throw new IllegalStateException("sprite encoding " + Integer.toHexString(encoding));
    }
    return count;
  }

  // ---- drawing ----

  void drawFrame(Graphics g, int frame, int x, int y, int flags)
  {
    drawFrame(g, frame, x, y, flags, 0, 0);
  }

  /**
   * Draws a frame with its origin at (x, y); flags bits 0 and 1 mirror it about the origin. The
   * last two arguments are not used (ScaledImageSet overrides this signature).
   */
  void drawFrame(Graphics g, int frame, int x, int y, int flags, int param1, int param2)
  {
    if (frame < 0 || frame >= frameCount) {
      return;
    }
    for (int k = frameModuleStart[frame]; k < frameModuleStart[frame + 1]; k++)
    {
      int dx = frameModuleX[k], dy = frameModuleY[k];
      if ((flags & 0x1) != 0) {
        dx = -(dx + placedWidth(k));
      }
      if ((flags & 0x2) != 0) {
        dy = -(dy + placedHeight(k));
      }
      drawModule(g, frameModuleIds[k] & 0xFF, (frameModuleFlags[k] ^ flags) & 0x7, x + dx, y + dy);
    }
  }

  /** Draws a frame of an animation, moved by its offset; the last two are passed to drawFrame. */
  void drawAnimationFrame(Graphics g, int anim, int frame, int x, int y, int flags, int param1, int param2)
  {
    int count = getFrameCount(anim);
    if (count <= 0) {
      return;
    }
    int r = animStart[anim] + (frame < 0 ? 0 : frame % count);
    int dx = animX[r], dy = animY[r];
    if ((flags & 0x1) != 0) {
      dx = -dx;
    }
    if ((flags & 0x2) != 0) {
      dy = -dy;
    }
    drawFrame(g, animFrame[r], x + dx, y + dy, flags ^ animFlags[r], param1, param2);
  }

  /** Draws one module with its top-left corner at (x, y), turned by flags 0 to 7. */
  void paintModule(Graphics g, int module, int x, int y, int flags)
  {
    drawModule(g, module, flags & 0x7, x, y);
  }

  private void drawModule(Graphics g, int module, int transform, int x, int y)
  {
    int slot = slot(palette);
    Image image = cachedImage(slot, module);
    if (image == null)
    {
      if (!hasSource(module)) {
        return;
      }
      image = buildImage(module, slot);
      // Only opaque builds are kept, so a later draw at another alpha is not stuck with this one.
      if (alpha == 255) {
        storeImage(slot, module, image, 255);
      }
    }
    else if (alpha < 255 && !translucent.containsKey(image))
    {
      int w = image.getWidth(), h = image.getHeight();
      ensureTemp(w * h);
      image.getRGB(tempPixels, 0, w, 0, 0, w, h);
      applyAlpha(w * h, alpha);
      image = Image.createRGBImage(tempPixels, w, h, true);
    }
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transforms[transform], x, y, Graphics.TOP | Graphics.LEFT);
  }

  // ---- font ----

  /** Sets the char to frame map: map[c] is the glyph frame of char c, negative for none. */
  void setCharMap(short[] map)
  {
    charMap = map;
    fontHeight = -1;
  }

  int getCharFrame(int c)
  {
    return charMap != null && c >= 0 && c < charMap.length ? charMap[c] : -1;
  }

  /** Advance of a glyph frame: its right edge plus one pixel, plus extra. */
  int getCharWidth(int frame, int extra)
  {
    if (frame < 0 || frame >= frameCount) {
      return spaceWidth() + extra;
    }
    return (frameRight[frame] > 0 ? frameRight[frame] : 0) + 1 + extra;
  }

  private int spaceWidth()
  {
    int f = getCharFrame(' ');
    return f >= 0 && f < frameCount ? getCharWidth(f, 0) : getFontHeight() / 3 + 1;
  }

  private int advance(char c)
  {
    int f = getCharFrame(c);
    return f >= 0 && f < frameCount ? getCharWidth(f, 0) : spaceWidth();
  }

  private void computeMetrics()
  {
    if (fontHeight >= 0) {
      return;
    }
    int h = 0;
    for (int f = 0; f < frameCount; f++) {
      h = frameBottom[f] > h ? frameBottom[f] : h;
    }
    fontHeight = h;
    // The baseline is the bottom of the capital H, or the bottom of the line without one.
    int f = getCharFrame('H');
    ascent = f >= 0 && f < frameCount && frameBottom[f] > 0 ? frameBottom[f] : h;
  }

  /** Height of a line of glyphs (glyph frames have their origin at the top-left of the line). */
  int getFontHeight()
  {
    computeMetrics();
    return fontHeight;
  }

  int getAscent()
  {
    computeMetrics();
    return ascent;
  }

  int getDescent()
  {
    computeMetrics();
    return fontHeight - ascent;
  }

  int getLineSpacing()
  {
    return lineSpacing;
  }

  void setLineSpacing(int spacing)
  {
    lineSpacing = spacing;
  }

  /** End of the textStart/textEnd range in text. */
  private static int rangeEnd(String text)
  {
    return textEnd >= 0 && textEnd <= text.length() ? textEnd : text.length();
  }

  /** Width of the chars from start to end; char 1 and the char after it take no room. */
  private int lineWidth(String text, int start, int end)
  {
    int w = 0;
    for (int i = start; i < end; i++)
    {
      char c = text.charAt(i);
      if (c == 1) {
        i++;
      } else if (c >= ' ') {
        w += advance(c);
      }
    }
    return w;
  }

  /**
   * Measures text (within textStart/textEnd), sets lastWidth to its widest line and lineHeight to
   * the line step, and returns the width.
   */
  int measure(String text)
  {
    int end = rangeEnd(text);
    int widest = 0;
    for (int start = textStart >= 0 ? textStart : 0; start <= end;)
    {
      int nl = text.indexOf('\n', start);
      int stop = nl < 0 || nl > end ? end : nl;
      int w = lineWidth(text, start, stop);
      widest = w > widest ? w : widest;
      start = stop + 1;
    }
    lastWidth = widest;
    lineHeight = getFontHeight() + lineSpacing;
    return widest;
  }

  /**
   * Splits text at the separator from start to end: breaks[0] = start - 1, breaks[k] is the k-th
   * separator, breaks[lines] = end. Returns the line count; separators that do not fit in breaks
   * stay in the last line.
   */
  static int splitLines(String text, int start, int end, char separator, int[] breaks)
  {
    int lines = 1;
    breaks[0] = start - 1;
    for (int i = start; i < end; i++) {
      if (text.charAt(i) == separator && lines < breaks.length - 1) {
        breaks[lines++] = i;
      }
    }
    breaks[lines] = end;
    return lines;
  }

  /**
   * Breaks text from start into lines at most maxWidth wide, at spaces where it can and at '\n'
   * always. Returns (and keeps in lineBreaks) [0] line count, then per line its end offset and
   * width; a line starts where the previous one ends, and leading spaces are skipped when drawn.
   */
  short[] wrapText(String text, int maxWidth, int start)
  {
    int n = text.length();
    // every line but an empty last one takes at least one char
    short[] result = new short[2 * (n > start ? n - start : 0) + 3];
    int lines = 0, widest = 0;
    for (int pos = start; pos < n;)
    {
      int q = pos;
      // the '\n' that ended the previous line belongs to no line
      if (text.charAt(q) == '\n' && lines > 0) {
        q++;
      }
      while (q < n && text.charAt(q) == ' ') {
        q++;
      }
      if (q >= n && lines > 0) {
        break;
      }
      int i = q, w = 0, breakAt = -1, widthAtBreak = 0;
      while (i < n)
      {
        char c = text.charAt(i);
        if (c == '\n') {
          break;
        }
        if (c == 1)
        {
          i += 2;
          continue;
        }
        if (c == ' ')
        {
          breakAt = i;
          widthAtBreak = w;
        }
        int a = c < ' ' ? 0 : advance(c);
        if (w + a > maxWidth && i > q)
        {
          if (breakAt > q)
          {
            i = breakAt;
            w = widthAtBreak;
          }
          break;
        }
        w += a;
        i++;
      }
      i = i < n ? i : n;
      result[2 * lines + 1] = (short) i;
      result[2 * lines + 2] = (short) w;
      lines++;
      widest = w > widest ? w : widest;
      pos = i;
    }
    short[] breaks = new short[1 + 2 * lines];
    System.arraycopy(result, 1, breaks, 1, 2 * lines);
    breaks[0] = (short) lines;
    lineBreaks = breaks;
    lastWidth = widest;
    lineHeight = getFontHeight() + lineSpacing;
    return breaks;
  }

  /**
   * Draws text (within textStart/textEnd) at (x, y) with a Graphics anchor; '\n' starts a new
   * line, and char 1 switches to the palette given by the low 4 bits of the char after it. A null
   * text (a title the screen leaves out) draws nothing.
   */
  void drawString(Graphics g, String text, int x, int y, int anchor)
  {
    if (text == null) return;
    int start = textStart >= 0 ? textStart : 0, end = rangeEnd(text);
    y = alignBlock(y, splitLines(text, start, end, '\n', new int[end - start + 2]), anchor);
    int saved = palette;
    while (start <= end)
    {
      int nl = text.indexOf('\n', start);
      int stop = nl < 0 || nl > end ? end : nl;
      drawLine(g, text, start, stop, x, y, anchor);
      y += getFontHeight() + lineSpacing;
      start = stop + 1;
    }
    palette = saved;
  }

  /**
   * Draws lines first to last (last -1: to the end) of text as broken by wrapText, the block placed
   * at (x, y) by a Graphics anchor.
   */
  void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int last, int anchor)
  {
    int count = lines[0];
    if (last < 0 || last >= count) {
      last = count - 1;
    }
    if (first < 0) {
      first = 0;
    }
    if (first > last) {
      return;
    }
    y = alignBlock(y, last - first + 1, anchor);
    int saved = palette;
    for (int k = first; k <= last; k++)
    {
      int start = k == 0 ? 0 : lines[2 * k - 1];
      int end = lines[2 * k + 1];
      if (start < end && text.charAt(start) == '\n' && k > 0) {
        start++;
      }
      while (start < end && text.charAt(start) == ' ') {
        start++;
      }
      while (end > start && text.charAt(end - 1) == ' ') {
        end--;
      }
      drawLine(g, text, start, end, x, y, anchor);
      y += getFontHeight() + lineSpacing;
    }
    palette = saved;
  }

  private int alignBlock(int y, int lines, int anchor)
  {
    int height = lines * getFontHeight() + (lines - 1) * lineSpacing;
    if ((anchor & Graphics.BOTTOM) != 0) {
      return y - height;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      return y - (height >> 1);
    }
    if ((anchor & Graphics.BASELINE) != 0) {
      return y - getAscent();
    }
    return y;
  }

  private void drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor)
  {
    if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
    {
      int w = lineWidth(text, start, end);
      x -= (anchor & Graphics.RIGHT) != 0 ? w : w >> 1;
    }
    for (int i = start; i < end; i++)
    {
      char c = text.charAt(i);
      if (c == 1)
      {
        if (++i < end) {
          palette = text.charAt(i) & 0xF;
        }
        continue;
      }
      if (c < ' ') {
        continue;
      }
      int f = getCharFrame(c);
      if (f >= 0 && f < frameCount && c != ' ') {
        drawFrame(g, f, x, y, 0, 0, 0);
      }
      x += advance(c);
    }
  }
}
