import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] pixelBuffer;

    private static int level;

    /**
     * Fills a rectangle with a linear gradient by walking 16.16 fixed-point RGB steps across the rectangle.
     *
     * @param x the rectangle top-left X
     * @param y the rectangle top-left Y
     * @param width the rectangle width
     * @param height the rectangle height
     * @param startColor the starting RGB color
     * @param endColor the ending RGB color
     * @param mode gradient direction: 4 from the right edge leftwards, 8 from the left edge rightwards,
     *             16 from the bottom edge upwards, 32 from the top edge downwards
     */
    public static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int mode) {
        // Each channel is masked to 0..255, so any alpha byte in either color is ignored.
        int r1 = startColor >> 16 & 0xff;
        int g1 = startColor >> 8 & 0xff;
        int b1 = startColor & 0xff;
        int r2 = endColor >> 16 & 0xff;
        int g2 = endColor >> 8 & 0xff;
        int b2 = endColor & 0xff;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        // right and bottom are inclusive, so width columns are drawn but only width - 1 color
        // steps are taken.
        int right = x + width - 1;
        int bottom = y + height - 1;

        int accR = r1 << 16;
        int accG = g1 << 16;
        int accB = b1 << 16;
        // Any mode other than 4, 8, 16 or 32 draws nothing.
        if (mode == 4) {
            int steps = right - x;
            // Width must be at least 2 (height for modes 16 and 32): zero steps throws
            // ArithmeticException. Example: red 0 to 255 over width 256 gives stepR 65536, one
            // level per column.
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;
            // Steps truncate toward zero, so the last line never overshoots endColor but may fall
            // one level short.
            for (int i = right; i >= x; i--) {
                setColorRgb(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnCurrent(i, y, i, bottom);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 8) {
            int steps = right - x;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;
            for (int i = x; i <= right; i++) {
                setColorRgb(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnCurrent(i, y, i, bottom);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 16) {
            int steps = bottom - y;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;
            for (int i = bottom; i >= y; i--) {
                setColorRgb(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnCurrent(x, i, right, i);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 32) {
            int steps = bottom - y;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;
            for (int i = y; i <= bottom; i++) {
                setColorRgb(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnCurrent(x, i, right, i);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        }
    }

}
