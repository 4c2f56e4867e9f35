/**
 * Flips and turns ARGB pixel buffers by the game's transform flags, and lends the two shared work
 * buffers that the effect drawing in GameCanvas uses.
 *
 * The flags are the sprite flags of the game: bit 0 mirrors left to right and bit 1 top to bottom
 * (as the module offsets are mirrored in ScaledImageSet.drawFrame), and bit 2 is a quarter turn,
 * the one that swaps width and height (GameCanvas.drawRgbTransformed). The mirrors come first and
 * the turn is clockwise, so flags 0 to 7 match the drawRegion transforms 0, TRANS_MIRROR,
 * TRANS_MIRROR_ROT180, TRANS_ROT180, TRANS_ROT90, TRANS_MIRROR_ROT90, TRANS_MIRROR_ROT270 and
 * TRANS_ROT270.
 */
final class RgbTransform
{
  /**
   * Returns the pixels of src under the flags in mode. width and height are the size of the
   * result, as every caller swaps them before the call: with bit 2 the source is height pixels wide
   * and width pixels high, rows packed with no gap. Mode 0 returns src itself; any other mode writes
   * into a shared buffer that is not src, which the next call here may overwrite. Example: the 3 by
   * 2 source {1, 2, 3, 4, 5, 6} gives {3, 2, 1, 6, 5, 4} with mode 1, and with mode 4 the 2 by 3
   * result {4, 1, 5, 2, 6, 3}.
   */
  static int[] transform(int[] src, int width, int height, int mode)
  {
    mode &= 7;
    if (mode == 0) {
      return src;
    }
    int[] dst = getBuffer(src, width, height);
    int srcWidth = width;
    int srcHeight = height;
    if ((mode & 4) != 0)
    {
      srcWidth = height;
      srcHeight = width;
    }
    int i = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++)
      {
        int sx = x;
        int sy = y;
        // a clockwise quarter turn takes result pixel (x, y) from source pixel (y, srcHeight - 1 - x)
        if ((mode & 4) != 0)
        {
          sx = y;
          sy = srcHeight - 1 - x;
        }
        if ((mode & 1) != 0) {
          sx = srcWidth - 1 - sx;
        }
        if ((mode & 2) != 0) {
          sy = srcHeight - 1 - sy;
        }
        dst[i++] = src[sy * srcWidth + sx];
      }
    }
    return dst;
  }
  
  /**
   * A shared buffer of at least DEFAULT_SIZE ints that is not inUse; null means any.
   */
  static int[] getBuffer(int[] inUse)
  {
    return getBuffer(inUse, DEFAULT_SIZE, 1);
  }
  
  /**
   * A shared buffer of at least width * height ints (and never under DEFAULT_SIZE) that is not
   * inUse, grown when too small. Of the two buffers, the first is given unless inUse is that one,
   * so a buffer got here can be passed in again to get the other one.
   */
  static int[] getBuffer(int[] inUse, int width, int height)
  {
    int slot = ((inUse != null) && (inUse == buffers[0])) ? 1 : 0;
    int size = width * height;
    if ((buffers[slot] == null) || (buffers[slot].length < size)) {
      buffers[slot] = new int[size > DEFAULT_SIZE ? size : DEFAULT_SIZE];
    }
    return buffers[slot];
  }
  
  private static int[][] buffers = new int[2][];
  
  /**
   * As large as the decode buffer of the sprite sheets (40960 ints), so any module image fits in
   * the buffer GameCanvas.renderImageEffect asks for with no size.
   */
  private static final int DEFAULT_SIZE = 40960;
}
