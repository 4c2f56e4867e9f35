import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main game canvas: resource loading, the loading screen, sound requests and
// the 16.16 fixed-point math helpers.
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * The projections clip any point whose view-space z is below 1.0 (65536 in 16.16).
     */
    private static final int FAR_CLIP
        = -65536;

    private static int[] typeOf;
    private static int timer;
    private static int stepCount;
    private static int cursorX;
    private static int cursorY;
    private static int[][] grid;
    private static boolean paused;
    private static boolean redraw;
    private static int keyCode;
    private static int currentMusic;
    private static boolean running;
    private static SpriteSheet titleSheet;
    private static SpriteSheet iconSheet;
    private static SpriteSheet nameSheet;
    private static SpriteSheet bodyFont;
    private static SpriteSheet smallFont;
    private static SpriteSheet menuFont;
    private static SpriteSheet titleFont;
    private static String message;
    private static int frameCounter;
    private static int loadProgress;
    private static int gameState;
    private static int[] scores;
    private static SpriteSheet[] sheets;
    private static long lastFrameTime;
    private static int tipTextId;
    private static boolean previewMode;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean fireHeld;
    private static boolean softLeftHeld;
    private static boolean softRightHeld;
    private static boolean starHeld;
    private static boolean poundHeld;
    private static boolean key1Held;
    private static boolean key3Held;
    private static boolean key7Held;
    private static boolean key9Held;
    private static boolean key0Held;
    private static boolean clearHeld;
    private static boolean backHeld;
    public static boolean soundEnabled;
    private static long startTime;
    private static int[] soundQueue;
    private static int soundQueueStart;
    private static int soundQueueLength;
    private static boolean soundPending;
    private static int[] sqrtTable;
    private static Random random;
    private static short[] sinTable;
    private static int listMode;
    private static int selectedCar;
    private static int screenMode;
    private static int levelNumber;
    private static byte[] saveData;
    private static short[] animFrames;
    private static short[] textOffsets;
    private static int inputMask;
    private static Sprite cursorSprite;
    private static Sprite[] lightSprites;
    private static int previewOffset;
    private static SpriteSheet previewSheet;
    private static SpriteSheet hudSheet;
    private static Sprite leftArrow;
    private static Sprite rightArrow;
    private static Sprite selectorSprite;
    private static Sprite highlightSprite;
    private static Graphics screenGraphics;
    private static Sprite flagSprite;
    private static int pendingAction;
    private static SpriteSheet backgroundSheet;
    private static String[] textLines;
    private static int selectedRow;
    private static int rowCount;
    private static int[] rowCars;
    private static int pendingEvent;
    private static short checksum;
    private static int previewX;
    private static int previewY;
    private static Sprite previewSprite;
    private static int markerX;
    private static int markerY;
    private static int markerSpacing;
    private static int markerCount;
    private static boolean lowDetail;
    private static Random levelRandom;

    // Reads 11 little-endian unsigned shorts from the start of the array.
    private static int[] readUShortArray(byte[] input, int offset) {
        // Each value is low byte first, so the bytes 0x34, 0x12 give 0x1234. The input must be at
        // least 22 bytes long.
        int shortCount = 11;
        int result[] = new int[shortCount];
        for (int i = 0; i < shortCount; i++) {
            result[i] = ((input[i << 1] & 0xFF)
                         + ((input[(i << 1) + 1] & 0xFF) << 8));
        }
        return result;
    }

    private static int[] readIntArray(byte[] input) {
        int offset = 0;
        // Trailing bytes that do not make a full int are ignored: 10 bytes give 2 ints. A high
        // byte of 0x80 or more makes the value negative.
        int length = (input.length - offset) >> 2;
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = ((input[offset + (i << 2)] & 0xFF)
                         + ((input[offset + (i << 2) + 1] & 0xFF) << 8)
                         + ((input[offset + (i << 2) + 2] & 0xFF) << 16)
                         + ((input[offset + (i << 2) + 3] & 0xFF) << 24));
        }
        return result;
    }

    /**
     * Returns the index just past the four bytes, so writes can be chained.
     */
    private static int writeIntLE(byte[] buf, int index, int value) {
        buf[index++] = (byte) value;
        buf[index++] = (byte) (value >>> 8);
        buf[index++] = (byte) (value >>> 16);
        buf[index++] = (byte) (value >>> 24);
        return index;
    }

    private static int readIntLE(byte[] buf, int index) {
        // Java evaluates these operands left to right, so index++ reads the bytes in order. The
        // caller's index is not advanced.
        return ((buf[index++] & 0xFF))
            + ((buf[index++] & 0xFF) << 8)
            + ((buf[index++] & 0xFF) << 16)
            + ((buf[index++] & 0xFF) << 24);
    }

    // Performs one step of the resource loading sequence.
    private static void loadStep(int step) {
        // Any failure is printed and the step ends. Loading goes on, and a sheet that failed stays
        // null in sheets.
        try {
            switch (step) {
                case 1:
                    menuFont.setBounds(0, 0, -1, -1);
                    smallFont.setBounds(0, 0, -1, -1);
                    bodyFont.setBounds(0, 0, -1, -1);
                    return;
                case 2:
                    try {
                        loadStringTable("/0");
                        SoundPlayer.init(25);
                        SoundPlayer.load("/11");
                    } catch (Exception e) {
                        // loading continues without text or sound
                    }
                    // sheets is created in step 2 even if text or sound failed, and steps 3 to 28
                    // store into it.
                    sheets = new SpriteSheet[26];
                    loadSpritePack("/12");
                    return;
                // Step 29 reads sheets 14, 15, 20, 23 and 25, so it must run after all sheet
                // steps.
                case 29:
                    prepareSprites();
                    hudSheet = sheets[14];
                    (leftArrow = new Sprite()).init(sheets[15], 4);
                    (rightArrow = new Sprite()).init(sheets[15], 4);
                    (selectorSprite = new Sprite()).init(sheets[20], 0);
                    (highlightSprite = new Sprite()).init(sheets[15], 15);
                    (flagSprite = new Sprite()).init(sheets[25], 0, 1);
                    (cursorSprite = new Sprite()).init(sheets[15], 7);
                    for (int i = 0; i < 3; i++) {
                        lightSprites[i] = new Sprite();
                        lightSprites[i].init(sheets[23], i, 1);
                        lightSprites[i].setPosition(160, 120);
                    }
                    setLayer(0, 9, 0, 262144);
                    setLayer(11, 17, 0, 262144);
                    setLayer(2, 17, 1, 262144);
                    setLayer(1, 17, 2, 262144);
                    setLayer(4, 17, 3, 262144);
                    setLayer(5, 17, 4, 262144);
                    setLayer(6, 17, 5, 262144);
                    setLayer(7, 17, 6, 262144);
                    setLayer(8, 17, 7, 262144);
                    setLayer(9, 17, 8, 262144);
                    setLayer(10, 17, 9, 262144);
                    pendingEvent = -1;
                    System.gc();
                    return;
                case 30:
                    if (soundEnabled) {
                        playMusic(21, true);
                    }
                    break;
                default: {
                    // steps 3..28 load sprite sheets 0..25
                    int sheet;
                    // Sheets 9 to 12 are not loaded by this step.
                    if ((sheet = step - 3) >= 9 && sheet <= 12) {
                        break;
                    }
                    // Sheets 0, 1 and 2 are skipped here. Sheets other than 15, 16 and 20 load
                    // with mode 0, and so does sheet 24 in low detail.
                    if (sheet != 15 && sheet != 20 && sheet != 16 && (sheet != 24 || lowDetail)) {
                        if (sheet != 2 && sheet != 1 && sheet != 0) {
                            sheets[sheet] = loadSprite(sheet, 0, false, false);
                            return;
                        }
                        break;
                    }
                    // In full detail, sheet 24 copies palette 0 into slots 0 to 2.
                    if (sheet == 24 && !lowDetail) {
                        sheets[sheet] = loadSprite(sheet, 1, false, false);
                        sheets[sheet].copyPalette(0, 0);
                        sheets[sheet].copyPalette(0, 1);
                        sheets[sheet].copyPalette(0, 2);
                        return;
                    }
                    if (sheet == 16) {
                        sheets[sheet] = loadSprite(sheet, 1, true, false);
                        sheets[sheet].copyPalette(1, 2);
                        sheets[sheet].copyPalette(2, 3);
                        sheets[sheet].build();
                        return;
                    }
                    if (sheet == 20) {
                        sheets[sheet] = loadSprite(sheet, 1, true, false);
                        return;
                    }
                    sheets[sheet] = loadSprite(sheet, 1, true, true);
                    return;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void drawLoadingScreen(Graphics graphics) {
        if (loadProgress < 0) {
            return;
        }
        backgroundSheet.setColorRange(0, 255);
        backgroundSheet.drawFrame(screenGraphics, 3, 0, 0, 0, 0, 0);
        if (!previewMode) {
            String title = "";
            if (listMode == 0) {
                title = getText(10);
            }
            titleFont.setPalette(0);
            titleFont.drawString(graphics, title, 160, 18, 3);
            if (screenMode == 2) {
                // results table
                int rows = rowCount;
                // The table is 13 pixels per row plus two rows for the header. With 5 rows that is
                // 91 pixels high, starting at y = (240 - 91) / 2 = 74.
                int tableHeight = 13 * (rows + 2);
                int tableTop = (240 - tableHeight) / 2;
                drawPanel(graphics, 1, tableTop, 318, tableHeight);
                int y = tableTop - 2 - 4;
                y += 13;
                smallFont.setPalette(0);
                smallFont.drawString(graphics, getText(18), 79, y, 3);
                smallFont.drawString(graphics, getText(17), 230, y, 3);
                smallFont.drawString(graphics, getText(156), 295, y, 3);
                y += 2;
                // 0xCCCCCC is used for the header underline and the two column dividers, placed
                // between the text columns centred at 79, 230 and 295.
                graphics.setColor(13421772);
                graphics.fillRect(1, y + 6, 318, 1);
                graphics.fillRect(189, tableTop, 1, tableHeight);
                graphics.fillRect(271, tableTop, 1, tableHeight);
                y += 6;
                for (int row = 0; row < rows; row++) {
                    y += 13;
                    int car = listMode == 0 ? rowCars[row] : selectedCar;
                    int level = entryLevel(row);
                    if (row == selectedRow) {
                        smallFont.setPalette(3);
                    } else {
                        smallFont.setPalette(0);
                    }
                    smallFont.drawString(graphics, getText(25 + typeOf[car]), 79, y, 3);
                    smallFont.drawString(graphics, new StringBuffer().append("").append(level + 1).toString(), 230, y, 3);
                    smallFont.drawString(graphics, new StringBuffer().append("").append(entryScore(car, level)).toString(), 295, y, 3);
                }
            } else {
                // loading tip
                drawPanel(graphics, 0, 60, 320, 120);
                bodyFont.setPalette(1);
                bodyFont.drawString(graphics, getText(72), 160, 70, 17);
                // The tip is picked only on the first loading frame so it stays the same while
                // loading runs.
                if (loadProgress == 0) {
                    tipTextId = randomRange(73, 84);
                }
                String tip;
                if ((tip = getText(tipTextId)) == null) {
                    tip = getText(73);
                }
                short[] lines = bodyFont.wrapText(tip, 310, 0);
                bodyFont.setPalette(1);
                bodyFont.drawWrappedString(graphics, tip, lines, 160, 127, 0, -1, 3);
            }
        } else {
            int x = (320 - nameSheet.frameWidth(1 + typeOf[selectedCar])) / 2;
            nameSheet.drawFrame(graphics, 1 + typeOf[selectedCar], x, 45, 0, 0, 0);
            drawSelection(graphics, selectedRow, 5, 5, 310, 34);
            if (previewSheet != null) {
                if (typeOf[selectedCar] == 2) {
                    previewSheet.drawFrame(graphics, 0, 60 + previewOffset, 127, 1, 0, 0);
                } else {
                    previewSheet.drawFrame(graphics, 0, 60, 127, 0, 0, 0);
                }
            }
            if (previewSprite != null) {
                if (typeOf[selectedCar] == 2) {
                    // mirrored: shift right by the current frame's width
                    previewSprite.setFlipped();
                    previewSprite.setPosition(previewX + previewSprite.animation.getSheet().frameWidth(
                            previewSprite.animation.getSheet().frameAt(previewSprite.animation.getFrame(), 0)), previewY);
                } else {
                    previewSprite.clearFlipped();
                    previewSprite.setPosition(previewX, previewY);
                }
                previewSprite.update();
                previewSprite.draw();
            }
            // Draws markerCount + 1 markers, each markerSpacing higher than the one before.
            for (int i = 0; i <= markerCount; i++) {
                drawMarker(graphics, i, markerX, markerY - markerSpacing * i);
            }
        }
        // From 73 on, the bar is replaced by the prompt. It shows when frameCounter % 20 is 11 to
        // 19, which is 9 of every 20 frames.
        if (loadProgress >= 73) {
            // loading finished: blink the prompt
            if (frameCounter % 20 > 10) {
                String prompt = getText(172);
                bodyFont.setPalette(1);
                bodyFont.drawString(graphics, prompt, 160, 235, 33);
            }
            pendingAction = -1;
            return;
        }
        // progress bar, filled part drawn through a clip
        sheets[22].drawFrame(graphics, 0, 160, 225, 0, 0, 0);
        int barWidth = sheets[22].frameWidth(1);
        int barHeight = sheets[22].frameHeight(0);
        // Multiplying before dividing keeps precision; the bar is full at a progress of 71. For
        // example, a 100-pixel bar at progress 35 shows 49 pixels.
        setClip(graphics, 160 - barWidth / 2, 225, barWidth * loadProgress / 71, barHeight);
        sheets[22].drawFrame(graphics, 1, 160, 225, 0, 0, 0);
        setClip(graphics, 0, 0, 320, 240);
        String text = new StringBuffer().append(getText(70)).append("...").toString();
        // Measuring the full text with all three dots keeps the x position fixed while the dots
        // cycle.
        bodyFont.measureString(text);
        // Keeps 0 to 3 of the trailing dots, following the low two bits of loadProgress.
        String dots = text.substring(0, text.length() - 3 + (loadProgress & 3));
        bodyFont.setPalette(1);
        // The shift binds after the subtraction, giving (320 - width) / 2.
        bodyFont.drawString(graphics, dots, 320 - SpriteSheet.measuredWidth >> 1, 222, 36);
    }

    private static void clearKeys() {
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        softLeftHeld = false;
        softRightHeld = false;
        starHeld = false;
        poundHeld = false;
        key1Held = false;
        key3Held = false;
        key7Held = false;
        key9Held = false;
        key0Held = false;
        clearHeld = false;
        backHeld = false;
        // Clears the held flags above as well as calling resetKeyState.
        resetKeyState();
    }

    private static String getText(int id) {
        // Negative ids give null, and callers check for that.
        if (id < 0) {
            return null;
        }
        return lookupText(id);
    }

    private static String encodeCharMarker(int v) {
        // v is cut to 16 bits by the char cast.
        return "" + (char) 1 + ((char) v);
    }

    private static void playSound(int id) {
        // No effects play in game states 13 and 14, nor while sound is off.
        if (gameState != 13 && gameState != 14) {
            if (soundEnabled && id >= 0) {
                startSound(0, id, false);
            }
        }
    }

    private static void playMusic(int music, boolean loop) {
        startSound(0, music, true);
        // currentMusic is recorded even when sound is off and nothing starts.
        currentMusic = music;
    }

    private static void startSound(int channel, int id, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        if (gameState != 13 && gameState != 14) {
            // Looping sounds are asked to repeat 100 times; the channel argument is not used.
            SoundPlayer.play(id, loop ? 100 : 1);
        }
    }

    private static void queueSound(int id) {
        int current;
        // these sounds are not interrupted
        if ((current = SoundPlayer.getCurrent()) == 21 || current == 20 || current == 17 || current == 18 || current == 19) {
            id = -1;
        }
        if (soundEnabled && id >= 0) {
            // Holds at most 5 entries, counted from soundQueueStart. When it is full the id is
            // dropped, but soundPending is still set.
            if (soundQueueStart + soundQueueLength < 5) {
                soundQueueLength++;
                soundQueue[soundQueueStart + soundQueueLength - 1] = id;
            }
            soundPending = true;
        }
    }

    private static void stopSound() {
        SoundPlayer.stop();
    }

    private static int signum(int value) {
        if (value == 0) {
            return 0;
        }

        if (value < 0) {
            return -1;
        }

        return 1;
    }

    // Integer square root.
    private static long sqrtLong(long i) {
        if (i == 0) {
            return 0;
        }

        long quarter = i >> 2;
        long hi;
        if (quarter >= (1L << 32)) {
            hi = sqrtLong(quarter);
        } else {
            hi = approxSqrt(quarter);
        }

        long lo = (hi << 1) + 1;
        if (i < lo * lo) {
            return lo - 1;
        }

        return lo;
    }

    // Table-based integer square root.
    private static long approxSqrt(long i) {

        boolean big = false;
        // Values of Integer.MAX_VALUE or more are shifted down 16 bits and the root back up 8 bits
        // (sqrt(2^16) = 2^8), so their low bits are lost.
        if (i >= Integer.MAX_VALUE) {
            big = true;
            i = i >> 16;
        }

        int n = (int) i;
        if (i < 0) {
            n = -n;
        }

        // The shifts below treat sqrtTable[k] as 16 * sqrt(k), so the table needs at least 256
        // entries.
        if (n < (1 << 8)) {
            int res = (sqrtTable[n]) >> 4;
            if (big) {
                res <<= 8;
            }
            return res;
        }

        int res;
        if (n >= (1 << 16)) {
            int s;
            if (n >= (1 << 24)) {
                if (n >= (1 << 28)) {
                    if (n >= (1 << 30)) {
                        s = sqrtTable[n >> 24] << 8;
                    } else {
                        s = sqrtTable[n >> 22] << 7;
                    }
                } else {
                    if (n >= (1 << 26)) {
                        s = sqrtTable[n >> 20] << 6;
                    } else {
                        s = sqrtTable[n >> 18] << 5;
                    }
                }
            } else {
                if (n >= (1 << 20)) {
                    if (n >= (1 << 22)) {
                        s = sqrtTable[n >> 16] << 4;
                    } else {
                        s = sqrtTable[n >> 14] << 3;
                    }
                } else {
                    if (n >= (1 << 18)) {
                        s = sqrtTable[n >> 12] << 2;
                    } else {
                        s = sqrtTable[n >> 10] << 1;
                    }
                }
            }

            // One Newton step refines the table estimate for n of 2^16 or more.
            res = (s + 1 + n / s) / 2;
        } else {
            if (n >= (1 << 12)) {
                if (n >= (1 << 14)) {
                    res = sqrtTable[n >> 8] + 1;
                } else {
                    res = (sqrtTable[n >> 6] >> 1) + 1;
                }
            } else {
                if (n >= (1 << 10)) {
                    res = (sqrtTable[n >> 4] >> 2) + 1;
                } else {
                    res = (sqrtTable[n >> 2] >> 3) + 1;
                }
            }
        }

        // Corrects an estimate that is one too high, so the result is floor(sqrt(n)).
        if (res * res > n) {
            res -= 1;
        }

        if (big) {
            res <<= 8;
        }

        return res;
    }

    /**
     * 16.16 product, widened to long so the intermediate does not overflow. 1.5 * 2.0 = 98304 *
     * 131072 >> 16 = 196608, which is 3.0.
     */
    private static int mulFixed(int a, int b) {
        return (int) (((long) a * (long) b) >> 16);
    }

    /**
     * Returns b / a, with the divisor as the first argument. For example, divFixed(131072, 65536)
     * = 32768, which is 0.5. A zero divisor is treated as 1 to avoid ArithmeticException.
     */
    private static int divFixed(int a, int b) {
        if (a == 0) {
            a = 1;
        }
        return (int) ((((long) b) << 16) / (long) a);
    }

    // Fixed-point square root by Newton iteration.
    private static long refineSqrt(long m) {
        // Newton's method on a 16.16 value, starting from (m + 1.0) / 2. For 4.0 (262144) the
        // guesses go 163840, then 134348, and on toward 131072, which is 2.0. For m = 0 each pass
        // halves the guess, so the result is 128, not 0.
        long a0 = m;
        long a1 = (a0 + 65536) >> 1;
        for (int j = 0; j < 8; j++) {
            a1 = (a1 + ((a0 << 16) / a1)) >> 1;
        }
        return a1;
    }

    private static int randomInt(int bound) {
        // bound must be positive; 0 throws ArithmeticException.
        return abs(random.nextInt()) % bound;
    }

    private static void setVec3(int[] O, int q, int first, int w) {
        {
            O[0] = q;
            O[1] = first;
            O[2] = w;
        }
    }

    private static void copyVec3(int[] T2, int[] T1) {
        {
            T2[0] = T1[0];
            T2[1] = T1[1];
            T2[2] = T1[2];
        }
    }

    private static void copyVec3ToLong(long[] T2, int[] T1) {
        {
            T2[0] = T1[0];
            T2[1] = T1[1];
            T2[2] = T1[2];
        }
    }

    private static int vecLength(int[] O2) {
        return (int) refineSqrt((((long) O2[0] * O2[0]) >> 16) + (((long) O2[1] * O2[1]) >> 16) + (((long) O2[2] * O2[2]) >> 16));
    }

    private static void addVec3(int[] T2, int[] Tres) {
        {
            T2[0] += Tres[0];
            T2[1] += Tres[1];
            T2[2] += Tres[2];
        }
    }

    private static void addVec3Long(long[] T2, int[] Tres) {
        {
            T2[0] += Tres[0];
            T2[1] += Tres[1];
            T2[2] += Tres[2];
        }
    }

    private static void subVec3(int[] T2, int[] Tres) {
        {
            T2[0] -= Tres[0];
            T2[1] -= Tres[1];
            T2[2] -= Tres[2];
        }
    }

    private static void scaleVec3(int[] T1, int qd) {
        {
            T1[0] = (int) (((long) T1[0] * (long) qd) >> 16);
            T1[1] = (int) (((long) T1[1] * (long) qd) >> 16);
            T1[2] = (int) (((long) T1[2] * (long) qd) >> 16);
        }
    }

    private static void scaleVec3Long(long[] T1, long qd) {
        {
            T1[0] = (T1[0] * qd) >> 16;
            T1[1] = (T1[1] * qd) >> 16;
            T1[2] = (T1[2] * qd) >> 16;
        }
    }

    private static void crossVec3(int[] T3, int[] T1, int[] T2) {
        {
            long x = T1[0];
            long y = T1[1];
            long z = T1[2];
            long q = T2[0];
            long w = T2[1];
            long e = T2[2];

            T3[0] = (int) (y * e - z * w >> 16);
            T3[1] = (int) (z * q - x * e >> 16);
            T3[2] = (int) (x * w - y * q >> 16);
        }
    }

    private static int dotVec3(int[] T1, int[] T2) {
        // Each component is shifted 8 bits before multiplying so the 16.16 product fits in int, at
        // the cost of the low 8 bits. Three components of 128.0 already exceed the int range.
        return (T1[0] >> 8) * (T2[0] >> 8) + (T1[1] >> 8) * (T2[1] >> 8) + (T1[2] >> 8) * (T2[2] >> 8);
    }

    /**
     * refineSqrt never returns 0 for a zero vector (it gives 128), so a zero vector stays zero
     * instead of dividing by zero.
     */
    private static void normalizeVec3(int[] O1) {
        long x = O1[0];
        long y = O1[1];
        long z = O1[2];

        long n = x * x + y * y + z * z >> 16;

        n = refineSqrt(n);
        if (n == 0) {
            n = 1;
        }
        O1[0] = (int) ((x << 16) / n);
        O1[1] = (int) ((y << 16) / n);
        O1[2] = (int) ((z << 16) / n);
    }

    // Rotates the x/y part of a vector by an angle in degrees.
    private static void rotate2D(int[] O1, int a) {
        // Only x and y change; z is left as it is.
        int x = O1[0];
        int y = O1[1];

        int c = cosDegrees(a);
        int s = sinDegrees(a);

        O1[0] = mulFixed(x, c) - mulFixed(y, s);
        O1[1] = mulFixed(y, c) + mulFixed(x, s);
    }

    // Rotates the x/y part of a vector by cosine and sine given in 4.12 fixed point.
    private static void rotate2DByCosSin(int[] res, int c, int s) {
        long x = res[0];
        long y = res[1];

        // 4096 stands for 1.0 in c and s. z is left unchanged.
        res[0] = (int) ((x * c - y * s) >> 12);
        res[1] = (int) ((y * c + x * s) >> 12);
    }

    private static long distance2D(int[] ld, int[] p1) {
        // The result is in the same units as the inputs, not a 16.16 root.
        long x = ld[0] - p1[0];
        long y = ld[1] - p1[1];
        long v = x * x + y * y;
        return sqrtLong(v);
    }

    // Applies a 3x3 rotation plus translation (elements 9..11) to a point.
    private static void transformPoint(int[] r1, int[] p1, int[] q) {
        long x = p1[0];
        long y = p1[1];
        long z = p1[2];

        // Output x takes the right axis (q[0], q[3], q[6]), y takes up and z takes forward,
        // matching the layout buildLookAt writes.
        r1[0] = (int) ((x * q[0] + y * q[3] + z * q[6] >> 16) + q[9]);
        r1[1] = (int) ((x * q[1] + y * q[4] + z * q[7] >> 16) + q[10]);
        r1[2] = (int) ((x * q[2] + y * q[5] + z * q[8] >> 16) + q[11]);
    }

    // Perspective projection onto the screen with the horizon low on the screen;
    // points not in front of the camera project to (0, 0).
    private static void projectPoint(int[] r, int[] r1) {
        // The camera looks along +z in view space, so only points at a forward depth of 1.0 or
        // more are drawn. For example, x = 1.0 at depth 2.0 gives zfx = -2^22 and lands 64 pixels
        // right of centre, at 224; positive y moves up the screen.
        long z = -r1[2];
        if (z > FAR_CLIP) {
            r[0] = r[1] = 0;
        } else {
            long zfx = (1L << 45) / z >> 6;

            r[0] = 160 - (int) ((zfx * r1[0]) >> 32);
            r[1] = 210 + (int) ((zfx * r1[1]) >> 32);
        }
    }

    // Perspective projection onto the screen centre.
    private static void projectPointAlt(int[] r, int[] r1) {
        long z = -r1[2];
        if (z > FAR_CLIP) {
            r[0] = r[1] = 0;
        } else {
            long zfx = (1L << 45) / z >> 6;

            r[0] = 160 - (int) ((zfx * r1[0]) >> 32);
            r[1] = 120 + (int) ((zfx * r1[1]) >> 32);
        }
    }

    // Builds a camera matrix at p looking towards t_targ.
    private static void buildLookAt(int[] q, int[] p, int[] t_targ) {
        long fx = (t_targ[0] - p[0]);
        long fy = (t_targ[1] - p[1]);
        long fz = (t_targ[2] - p[2]);

        // If t_targ equals p, flen comes out as refineSqrt(0) = 128 rather than 0, so the
        // divisions below never divide by zero.
        long flen = refineSqrt((fx * fx) + (fy * fy) + (fz * fz) >> 16);
        fx = ((fx << 16) / flen);
        fy = ((fy << 16) / flen);
        fz = ((fz << 16) / flen);

        long rx, ry, rz, ux, uy, uz, rlen;

        // The right axis is (-fy, fx, 0), kept flat in the x/y plane. When the target is straight
        // above or below p, fx and fy are 0 and this axis is zero.
        rx = -fy;
        ry = fx;

        rlen = refineSqrt((fy * fy + fx * fx) >> 16);

        rx = (rx << 16) / rlen;
        ry = (ry << 16) / rlen;
        rz = 0;

        // Up is forward cross right. The terms with rz drop out because rz is 0.
        ux = -fz * ry >> 16;
        uy = fz * rx >> 16;
        uz = fx * ry - fy * rx >> 16;

        q[0] = (int) rx;
        q[1] = (int) ux;
        q[2] = (int) fx;

        q[3] = (int) ry;
        q[4] = (int) uy;
        q[5] = (int) fy;

        q[6] = (int) rz;
        q[7] = (int) uz;
        q[8] = (int) fz;

        // Each translation term is minus the axis dotted with p, so the eye point maps to the
        // origin. Right has no z part, so p[2] is left out of q[9].
        q[9] = (int) -(rx * p[0] + ry * p[1] >> 16);
        q[10] = (int) -((ux * p[0] + uy * p[1] + uz * p[2]) >> 16);
        q[11] = (int) -((fx * p[0] + fy * p[1] + fz * p[2]) >> 16);
    }

    // Sine from a quarter-wave table; the angle has 4096 steps per turn.
    private static int sinFixed(int Z) {
        // 4096 steps make a full turn. The table covers only the first quarter, 0..1024, so
        // sinTable needs at least 1025 entries. Angles above 2048 reuse the first half with the
        // sign flipped, and negative angles wrap through the mask.
        int j = (Z) & 0xFFF;
        boolean sgn = true;
        if (j > 2048) {
            sgn = false;
            j -= 2048;
        }

        if (j > 1024) {
            if (sgn) {
                return sinTable[2048 - j];
            } else {
                return -sinTable[2048 - j];
            }
        }

        if (sgn) {
            return sinTable[j];
        } else {
            return -sinTable[j];
        }
    }

    private static int cosFixed(int Z) {
        return sinFixed(Z + 1024);
    }

    private static int sinDegrees(int w) {
        // Degrees become 4096ths of a turn (30 degrees gives 341). The << 4 turns the 4.12 table
        // value into 16.16.
        return (sinFixed((w << 12) / 360) << 4);
    }

    private static int cosDegrees(int w) {
        return (cosFixed((w << 12) / 360) << 4);
    }

    private static int atan2Degrees(int i, int i1) {
        // Converts 4096 steps per turn to degrees, so 1024 gives 90.
        return (atan2Fixed(i, i1) * 360) >> 12;
    }
}
