/*
 * Draws sprite frames from sets of prescaled module images, one set per entry in scales.
 * selectScale picks the set and its factor from a requested size. drawFrame then places each
 * module of a frame at its offset times that factor, in 8.8 fixed point where 256 means unscaled,
 * and draws the matching prescaled image. rescale is a separate nearest-neighbour resize of a
 * pixel array to the static target size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledImageSet
  extends SpriteSheet
{
  /**
   * Picks the largest entry of scales not above size, clamped to the first and last; scales must
   * be ascending. Example: scales {128, 256, 384} with size 300 select index 1 (scale 256), size
   * 100 gives index 0 and size 500 gives index 2.
   */
  final void selectScale(int size)
  {
    if (size > scales[0])
    {
      if (size >= scales[scales.length - 1])
      {
        scaleIndex = scales.length - 1;
        scale = scales[scaleIndex];
      }
      else
      {
        for (int j = 0; j < scales.length - 1; j++) {
          if ((size >= scales[j]) && (size < scales[j + 1]))
          {
            scaleIndex = j;
            scale = scales[j];
            return;
          }
        }
        scaleIndex = 0;
        scale = scales[0];
      }
    }
    else
    {
      scaleIndex = 0;
      scale = scales[0];
    }
  }
  
  /**
   * Resizes a width by height pixel grid to targetWidth by targetHeight inside the same array,
   * which must hold the larger of the two; scaleFactor is only checked for 256, which leaves the
   * pixels untouched.
   */
  static void rescale(int[] pixels, int width, int height, int scaleFactor)
  {
    if (scaleFactor == 256) {
      return;
    }
    int newWidth = targetWidth;
    int newHeight = targetHeight;
    // shrink in place front to back, enlarge back to front
    if (width * height > newWidth * newHeight) {
      for (int row = 0; row < newHeight; row++) {
        for (int col = 0; col < newWidth; col++) {
          // Nearest-neighbour pick: shrinking 4x4 to 2x2, the pixel at row 1, column 1 reads
          // source row 2, column 2, index 10.
          pixels[row * newWidth + col] = pixels[row * height / newHeight * width + col * width / newWidth];
        }
      }
    } else {
      for (int row = newHeight - 1; row >= 0; row--) {
        for (int col = newWidth - 1; col >= 0; col--) {
          pixels[row * newWidth + col] = pixels[row * height / newHeight * width + col * width / newWidth];
        }
      }
    }
  }
  
  /**
   * Indexed by scale index, then module id.
   */
  Image[][] images = null;
  /**
   * Scale factors in 8.8 fixed point, ascending, one per row of images.
   */
  int[] scales = null;
  private int scale;
  private int scaleIndex;
  /**
   * Target size read by rescale, shared by all instances.
   */
  static int targetWidth = 0;
  static int targetHeight = 0;
  
  final void drawFrame(Graphics g, int frame, int x, int y, int transform, int arg5, int arg6)
  {
    int count = getModuleCount(frame);
    if (count <= 0) {
      return;
    }
    for (int i = 0; i < count; i++)
    {
      int record = frameModuleStart[frame] + i;
      // Flags and module id are stored as bytes and read unsigned (0..255).
      int flags = frameModuleFlags[record] & 0xFF;
      int module = frameModuleIds[record] & 0xFF;
      int dx = getModuleX(record);
      int dy = getModuleY(record);
      int w = getModuleWidth(module);
      int h = getModuleHeight(module);
      flags ^= transform;
      if ((transform & 0x1) != 0) {
        // Mirroring moves the module to the other side of the anchor: offset 5 with width 10
        // becomes -15, so its far edge lands at -5.
        dx = -(dx + w);
      }
      if ((transform & 0x2) != 0) {
        dy = -(dy + h);
      }
      // Offsets are scaled after flipping: -15 at scale 384 gives -23, as the arithmetic shift
      // rounds down.
      dx = x + (dx * scale >> 8);
      dy = y + (dy * scale >> 8);
      // The low three flag bits index the transforms table for the drawRegion transform.
      drawImage(g, images[scaleIndex][module], transforms[flags & 0x7], dx, dy);
    }
  }
  
  private static void drawImage(Graphics g, Image image, int transform, int x, int y)
  {
    // Anchor 0 puts the image's top-left corner at x, y.
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
  }
}
