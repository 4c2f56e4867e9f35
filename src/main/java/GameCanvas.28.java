import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int[] pixelBuffer;
    private static int level;
    private static int countdown;
    private static int stageIndex;
    private static boolean bossDefeated;
    private static short[] animFrames2;
    private static short[] groupTable;
    private static short[] keyTable;
    private static int[][] pathNodes;
    private static int costValue;
    private static int closeDepth;
    private static int cacheDepth;
    private static int health;
    private static Sprite layerOne;
    private static Sprite cancelButton;
    private static Graphics backGraphics;
    private static int[][][] animFrames;
    private static short checksumA;
    private static short checksumB;
    public static Graphics screenGraphics = null;
    private static Display display;
    private static MIDlet midlet;
    static int frameDelta;
    static GameCanvas instance;
    private static Random random2;
    private static String resourceName;
    private static InputStream dataStream;
    private static int resourceSource;
    private static byte[] resourceBytes;
    private static int resourceOffset;
    /**
     * Bytes consumed since the current stream was opened, header bytes included. Entry positions
     * are compared against this count, so every read and skip must keep it in step.
     */
    private static int readOffset;
    private static short headerFlags;
    /**
     * Byte positions of the entries in the current section. Entry k spans pixelData[k] up to
     * pixelData[k + 1], so the array holds one more value than there are entries.
     */
    private static int[] pixelData;
    private static short dataCount;
    private static short[] offsets;
    private static int currentSection;
    static int lastByte;
    private static boolean sectionEnded;
    private static byte[] skipBuffer;
    private static byte[][] resourceCache;
    private static int bytesRead = 0;
    private static int stringCount;
    private static String encoding = "UTF-8";
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static int paletteKey;
    private static int[] paletteColors;
    private static int effectFlags;
    private static int[][] effectParams;
    static boolean lastProcessAlpha;
    static int cameraX;
    static int cameraY;
    private static int stickyEffectFlags;

    static final void openResource2(String string2) {
        String string22 = string2;
        // Source 1 opens a named resource. Source 3 reads resourceBytes from resourceOffset on,
        // and any other source gives a null stream.
        GameCanvas.resourceSource = 1;
        int n2 = 0;
        Object object = null;
        String string3 = string22;
        // The same name keeps the current stream and section. A null name on either side forces a
        // reopen, which seekEntry relies on.
        if (GameCanvas.resourceName == null || string3 == null || string3.compareTo(GameCanvas.resourceName) != 0) {
            GameCanvas.closeResource();
            GameCanvas.resourceName = string3;
            GameCanvas.resourceBytes = null;
            GameCanvas.resourceOffset = 0;
            GameCanvas.dataStream = openStreamFor(GameCanvas.resourceName);
            // Header: flags, section count, then the first entry number of each section, each
            // stored as a 16-bit little-endian value.
            GameCanvas.headerFlags = (short)GameCanvas.readShortLE();
            GameCanvas.offsets = new short[GameCanvas.dataCount = (short)GameCanvas.readShortLE()];
            for (int i2 = 0; i2 < GameCanvas.dataCount; ++i2) {
                GameCanvas.offsets[i2] = (short)GameCanvas.readShortLE();
            }
            GameCanvas.currentSection = 0;
            GameCanvas.readSectionHeader();
        }
    }

    private static InputStream openStreamFor(String string) {
        InputStream inputStream = null;
        if (GameCanvas.resourceSource == 3) {
            inputStream = new ByteArrayInputStream(GameCanvas.resourceBytes, GameCanvas.resourceOffset, GameCanvas.resourceBytes.length - GameCanvas.resourceOffset);
        } else if (GameCanvas.resourceSource != 2 && GameCanvas.resourceSource == 1) {
            inputStream = GameCanvas.openResource(string);
        }
        return inputStream;
    }

    static final void closeResource() {
        GameCanvas.closeStream();
        if (GameCanvas.resourceSource == 3) {
            GameCanvas.resourceBytes = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (GameCanvas.dataStream != null) {
            try {
                GameCanvas.dataStream.close();
            }
            catch (Exception exception) {
                // empty catch block
            }
            GameCanvas.dataStream = null;
        }
        GameCanvas.readOffset = 0;
    }

    // Opens the section file holding the given entry, moves the stream to its start
    // and returns the number of bytes left after the leading byte.
    private static int seekEntry(int n2) {
        int n22;
        // Walks back to the last section whose first entry number is not above the requested
        // entry.
        for (n22 = GameCanvas.dataCount - 1; n22 >= 0 && GameCanvas.offsets[n22] > n2; --n22) {
        }
        if (GameCanvas.currentSection != n22) {
            GameCanvas.currentSection = n22;
            GameCanvas.closeResource();
            // Section 0 goes back through openResource2 so its header is read again. Clearing
            // resourceName first makes that call reopen instead of returning early.
            if (GameCanvas.currentSection == 0) {
                String string = GameCanvas.resourceName;
                GameCanvas.resourceName = null;
                GameCanvas.openResource2(string);
            } else {
                // Later sections live in separate files named after the base name plus "." and the
                // section number, such as "name.2".
                GameCanvas.dataStream = GameCanvas.openStreamFor(GameCanvas.resourceName + "." + GameCanvas.currentSection);
                GameCanvas.readSectionHeader();
            }
        } else if (GameCanvas.dataStream == null) {
            // The section is unchanged but its stream was closed. closeStream left the read offset
            // at 0, so the skip below counts from the start of the file.
            if (GameCanvas.currentSection == 0) {
                String string = GameCanvas.resourceName;
                GameCanvas.resourceName = null;
                GameCanvas.openResource2(string);
            } else {
                GameCanvas.dataStream = GameCanvas.openStreamFor(GameCanvas.resourceName + "." + GameCanvas.currentSection);
            }
        }
        // Entry numbers are global across sections. The section's first entry number is subtracted
        // to get the local index. With offsets {0, 100, 250}, entry 120 is in section 1 at local
        // index 20.
        int n4 = n2 - GameCanvas.offsets[GameCanvas.currentSection];
        int n5 = GameCanvas.pixelData[n4];
        int n3 = GameCanvas.pixelData[n4 + 1] - GameCanvas.pixelData[n4];
        int n6 = n5;
        // The stream only moves forward. If the stream is behind the entry, only the gap is
        // skipped: read offset 40 and entry start 100 skips 60 bytes. If it is already past the
        // start, the file is reopened and all 100 bytes are skipped from the beginning.
        if (GameCanvas.readOffset != n6) {
            if (GameCanvas.readOffset > n6) {
                GameCanvas.closeStream();
                if (GameCanvas.currentSection == 0) {
                    GameCanvas.dataStream = GameCanvas.openStreamFor(GameCanvas.resourceName);
                } else {
                    GameCanvas.dataStream = GameCanvas.openStreamFor(GameCanvas.resourceName + "." + GameCanvas.currentSection);
                }
            } else {
                n6 -= GameCanvas.readOffset;
            }
            GameCanvas.skipBytes(n6);
        }
        GameCanvas.sectionEnded = false;
        // The entry's first byte is kept in lastByte and left out of the returned count. An empty
        // entry returns 0 and leaves lastByte unchanged.
        if (n3 > 0) {
            int n7;
            GameCanvas.lastByte = n7 = GameCanvas.readByte() & 0xFF;
            --n3;
        }
        return n3;
    }

    static final byte[] readSectionBytes(int n2) {
        int n22 = n2;
        int n3 = GameCanvas.seekEntry(n2);
        Object object = null;
        byte[] byArray;
        GameCanvas.readFully(byArray = new byte[n3], 0, byArray.length);
        return byArray;
    }

    private static void skipBytes(int n2) {
        int n22 = n2;
        if (n22 == 0) {
            return;
        }
        // Source 3 skips on the in-memory stream and adds the count up front. Other sources read
        // through a 256-byte scratch buffer, where readFully adds to the read offset: 600 bytes go
        // as 256, 256 and 88.
        if (GameCanvas.resourceSource == 3) {
            GameCanvas.readOffset += n22;
            try {
                while (n22 > 0) {
                    n22 -= GameCanvas.dataStream.skip(n22);
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
            return;
        }
        if (GameCanvas.skipBuffer == null) {
            GameCanvas.skipBuffer = new byte[256];
        }
        while (n22 > 256) {
            GameCanvas.readFully(GameCanvas.skipBuffer, 0, 256);
            n22 -= 256;
        }
        if (n22 > 0) {
            GameCanvas.readFully(GameCanvas.skipBuffer, 0, n22);
        }
    }

    private static int readByte() {
        int n2 = 0;
        try {
            n2 = GameCanvas.dataStream.read();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // The offset advances even when the read fails or hits end of stream. A failed read
        // returns 0, and end of stream returns -1.
        ++GameCanvas.readOffset;
        return n2;
    }

    private static int readShortLE() {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234. The result is 0 to 65535, so a cast to
        // short turns values over 32767 negative.
        return (GameCanvas.readByte() & 0xFF) + ((GameCanvas.readByte() & 0xFF) << 8);
    }

    // Always fills the buffer from index 0; the offset argument is not used.
    private static int readFully(byte[] object, int n2, int n3) {
        int n6 = 0;
        int n7 = n3;
        try {
            while (n7 > 0) {
                int n8 = GameCanvas.dataStream.read(object, n6, n7);
                n7 -= n8;
                n6 += n8;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Grows by the requested count, so the read offset assumes the whole range was read.
        GameCanvas.readOffset += n3;
        return n3;
    }

    private static void loadStringTable(String string) {
        // Loads only once. The current stream is saved and restored so an open entry keeps its
        // position. The count and each length are single bytes, so each is at most 255.
        if (GameCanvas.resourceCache == null) {
            InputStream inputStream = GameCanvas.dataStream;
            GameCanvas.dataStream = GameCanvas.openStreamFor(string);
            int n3;
            GameCanvas.resourceCache = new byte[n3 = GameCanvas.readByte()][];
            for (int i2 = 0; i2 < n3; ++i2) {
                int n2 = GameCanvas.readByte();
                GameCanvas.resourceCache[i2] = new byte[n2];
                GameCanvas.readFully(GameCanvas.resourceCache[i2], 0, n2);
            }
            try {
                GameCanvas.dataStream.close();
            }
            catch (Exception exception) {
                // empty catch block
            }
            GameCanvas.dataStream = inputStream;
        }
    }

    static String getString(int n2) {
        // loadStringTable must have run first. An index past the end, or text that cannot be
        // decoded, gives an empty string.
        if (n2 >= GameCanvas.resourceCache.length) {
            return "";
        }
        try {
            return new String(GameCanvas.resourceCache[n2], "UTF-8");
        }
        catch (Exception exception) {
            return "";
        }
    }

    private static void setColorRgb(int red, int green, int blue) {
        // Alpha is forced opaque. Components are not masked, so each must be 0 to 255 or it spills
        // into its neighbour.
        GameCanvas.screenGraphics.setColor(-16777216 | red << 16 | green << 8 | blue);
    }

    static final int clipLeftOf(Graphics gFX) {
        return gFX.getClipX();
    }

    static final int clipTopOf(Graphics gFX) {
        return gFX.getClipY();
    }

    static final int clipWidthOf(Graphics gFX) {
        return gFX.getClipWidth();
    }

    static final int clipHeightOf(Graphics gFX) {
        return gFX.getClipHeight();
    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final boolean hasGraphics(Graphics gFX) {
        if (gFX != null) {
            return true;
        }
        return false;
    }

    private static void drawLineOnCurrent(int x1, int y1, int x2, int y2) {
        GameCanvas.drawLine(GameCanvas.screenGraphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics gFX, int x1, int y1, int x2, int y2) {
        gFX.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics graphics, int n2, int y, int width, int height) {
        graphics.fillRect(n2, y, width, height);
    }

    static final void drawRectOutline(int x, int y, int width, int height) {
        GameCanvas.screenGraphics.drawRect(x, y, width, height);
    }

    private static void drawImageRegion(Image img, int srcX, int srcY, int w, int h, int dstW, int dstX, int dstY, int dstH) {
        int n2 = srcX;
        int n22 = srcY;
        int n5 = w;
        int n6 = h;
        Image image = img;
        // The source rectangle is clamped to the image: srcX -5 with width 20 becomes srcX 0 with
        // width 15. Anything left empty draws nothing.
        if (n2 < 0) {
            n5 += n2;
            n2 = 0;
        }
        if (n2 + n5 >= image.getWidth()) {
            n5 += image.getWidth() - (n2 + n5);
        }
        if (n22 < 0) {
            n6 += n22;
            n22 = 0;
        }
        if (n22 + n6 >= image.getHeight()) {
            n6 += image.getHeight() - (n22 + n6);
        }
        if (n6 <= 0 || n5 <= 0) {
            return;
        }
        try {
            // Anchor 0x10 | 4 is TOP | LEFT, so dstX and dstY are the top-left corner.
            GameCanvas.screenGraphics.drawRegion(image, n2, n22, n5, n6, 0, dstX, dstY, 0x10 | 4);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    static final Image createRgbImage(int[] rgbData, int width, int height, boolean hasAlpha) {
        Image image;
        return image = Image.createRGBImage(rgbData, width, height, hasAlpha);
    }

    static final void drawRgbPixels(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        GameCanvas.drawRgbPixelsFlip(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }

    static final void drawRgbPixelsFlip(Graphics graphics, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
                                        boolean processAlpha, boolean callerFlag, int flipMode) {
        GameCanvas.drawRgbTransformed(graphics, rgbData, offset, scanlength, x, y, width, height, processAlpha, callerFlag, flipMode, -1);
    }

    static final void drawRgbTransformed(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y,
                                          int width, int height, boolean skipAlpha, boolean isMenu, int transformMode,
                                          int hitboxSize) {
        if (transformMode != 0) {
            // bit 2 of the transform swaps width and height
            if ((transformMode & 4) != 0) {
                int temp = width;
                width = height;
                height = temp;
                scanlength = width;
            }
            rgbData = RgbTransform.transform(rgbData, width, height, transformMode);
        }
        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, skipAlpha);
    }

    public static final void copyImageRgb(Image img, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        img.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    // Reads a tagged array: the low three bits of the tag give the element type, bit 3 selects
    // a 16-bit length, and the high nibble gives the element width or the nesting depth.
    private static Object readTypedArray(InputStream inputStream) {
        int n2 = 0;
        Object object = null;
        try {
            int n3;
            int n4 = (n3 = GameCanvas.readByteCounted(inputStream)) >> 4;
            int n5 = n3 & 7;
            int n6 = (n3 & 8) != 0 ? GameCanvas.readShortLE(inputStream) : GameCanvas.readByteCounted(inputStream);
            switch (n5) {
                // Types 3 to 7 are nested arrays, and the low two bits pick the element type: 0
                // byte, 1 short, anything else int. A nibble of 2 makes each child
                // one-dimensional, otherwise two-dimensional. Every child is read with its own
                // tag.
                default: {
                    int n7 = n5 & 3;
                    Object[] objectArray = null;
                    switch (n7) {
                        case 0: {
                            objectArray = n4 == 2 ? new byte[n6][] : new byte[n6][][];
                            break;
                        }
                        case 1: {
                            objectArray = n4 == 2 ? new short[n6][] : new short[n6][][];
                            break;
                        }
                        default: {
                            objectArray = n4 == 2 ? new int[n6][] : new int[n6][][];
                        }
                    }
                    object = objectArray;
                    for (int i2 = 0; i2 < n6; ++i2) {
                        objectArray[i2] = GameCanvas.readTypedArray(inputStream);
                    }
                    break;
                }
                case 2: {
                    object = new int[n6];
                    // Int elements: nibble 0 reads signed bytes, nibble 1 reads signed 16-bit
                    // values, and any other nibble reads full 32-bit values. Each is sign-extended
                    // to int.
                    if (n4 == 0) {
                        for (n2 = 0; n2 < n6; ++n2) {
                            ((int[])object)[n2] = (byte)GameCanvas.readByteCounted(inputStream);
                        }
                        break;
                    }
                    if (n4 == 1) {
                        for (n2 = 0; n2 < n6; ++n2) {
                            ((int[])object)[n2] = (short)GameCanvas.readShortLE(inputStream);
                        }
                        break;
                    }
                    for (n2 = 0; n2 < n6; ++n2) {
                        ((int[])object)[n2] = GameCanvas.readIntLE(inputStream);
                    }
                    break;
                }
                case 1: {
                    short[] sArray = new short[n6];
                    if (n4 == 0) {
                        for (n2 = 0; n2 < n6; ++n2) {
                            sArray[n2] = (byte)GameCanvas.readByteCounted(inputStream);
                        }
                    } else {
                        for (n2 = 0; n2 < n6; ++n2) {
                            sArray[n2] = (short)GameCanvas.readShortLE(inputStream);
                        }
                    }
                    object = sArray;
                    break;
                }
                case 0: {
                    byte[] byArray = new byte[n6];
                    for (n2 = 0; n2 < n6; ++n2) {
                        byArray[n2] = (byte)GameCanvas.readByteCounted(inputStream);
                    }
                    object = byArray;
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        return object;
    }

    private static int readByteCounted(InputStream inputStream) throws IOException {
        int n2;
        if ((n2 = inputStream.read()) >= 0) {
            // Only bytes actually returned are counted; end of stream adds nothing.
            ++GameCanvas.bytesRead;
        }
        return n2;
    }

    private static int readShortLE(InputStream inputStream) throws IOException {
        return (GameCanvas.readByteCounted(inputStream) & 0xFF) + ((GameCanvas.readByteCounted(inputStream) & 0xFF) << 8);
    }

    private static int readIntLE(InputStream inputStream) throws IOException {
        // Example: bytes 78 56 34 12 give 0x12345678.
        return GameCanvas.readByteCounted(inputStream) & 0xFF | (GameCanvas.readByteCounted(inputStream) & 0xFF) << 8
                | ((GameCanvas.readByteCounted(inputStream) & 0xFF) << 16 | (GameCanvas.readByteCounted(inputStream) & 0xFF) << 24);
    }

    // Always fills the buffer from index 0; the offset argument is not used.
    private static int readBytesCounted(InputStream is, byte[] object, int n2, int n3) {
        int n8 = 0;
        int n9 = n3;
        try {
            while (n9 > 0) {
                int n10 = is.read(object, n8, n9);
                n9 -= n10;
                n8 += n10;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Grows by the requested count, the same as readFully.
        bytesRead += n3;
        return n3;
    }

    private static int readHeaderStrings(InputStream inputStream) {
        try {
            // Layout: a 32-bit count, then one end offset per string, then the string bytes. Slot
            // 0 stays 0, so string i spans stringOffsets[i] to stringOffsets[i + 1].
            GameCanvas.stringOffsets = new int[(GameCanvas.stringCount = GameCanvas.readIntLE(inputStream)) + 1];
            for (int i2 = 1; i2 < GameCanvas.stringCount + 1; ++i2) {
                GameCanvas.stringOffsets[i2] = GameCanvas.readIntLE(inputStream);
            }
            GameCanvas.stringBytes = new byte[GameCanvas.stringOffsets[GameCanvas.stringCount]];
            GameCanvas.readBytesCounted(inputStream, GameCanvas.stringBytes, 0, GameCanvas.stringBytes.length);
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Bytes consumed: the blob plus four bytes each for the count and the offsets. Three
        // strings ending at 5, 5 and 12 give 12 + 16 = 28.
        return (GameCanvas.stringBytes.length + (GameCanvas.stringCount + 1 << 2));
    }

    private static String readStringAt(int n) {
        if (GameCanvas.stringCache != null) {
            return GameCanvas.stringCache[n];
        }
        try {
            int n2;
            // A zero-length string and a decode failure both give null. In the example above,
            // string 1 is null.
            return (n2 = GameCanvas.stringOffsets[n + 1] - GameCanvas.stringOffsets[n]) == 0 ? null : new String(GameCanvas.stringBytes, GameCanvas.stringOffsets[n], n2, encoding);
        }
        catch (Exception exception) {
            return null;
        }
    }

    private static void cacheStrings() {
        String[] stringArray = new String[GameCanvas.stringCount];
        for (int i2 = 0; i2 < GameCanvas.stringCount; ++i2) {
            stringArray[i2] = GameCanvas.readStringAt(i2);
        }
        // The cache is assigned only after the loop, because readStringAt reads from the cache
        // once it exists. The blob and offsets are dropped afterwards, so from here on only the
        // cache answers.
        GameCanvas.stringCache = stringArray;
        GameCanvas.stringOffsets = null;
        GameCanvas.stringBytes = null;
        System.gc();
    }

    private static void releaseStrings() {
        int n2 = GameCanvas.stringCount;
        if (GameCanvas.stringCache != null) {
            for (int i2 = 0; i2 < n2; ++i2) {
                GameCanvas.stringCache[i2] = null;
            }
            GameCanvas.stringCache = null;
        }
        GameCanvas.stringOffsets = null;
        GameCanvas.stringBytes = null;
        GameCanvas.stringCount = 0;
    }

    /**
     * Fills all 256 entries with one colour value. The fill is skipped when the same value is
     * asked for again and the array already exists.
     */
    public static void fillPalette2(int n) {
        int for_limit = n;
        if (for_limit != GameCanvas.paletteKey || GameCanvas.paletteColors == null) {
            GameCanvas.paletteKey = for_limit;
            if (GameCanvas.paletteColors == null) {
                GameCanvas.paletteColors = new int[256];
            }
            int for_limit2 = 256;
            while (for_limit2 > 0) {
                GameCanvas.paletteColors[--for_limit2] = for_limit;
            }
        }
    }

    // Fills the rectangle, clipped to the current clip, with the 16x16 colour block.
    public static void tileClipRegion(Graphics g, int drawX, int drawY, int drawW, int drawH) {
        int currentClipX = GameCanvas.clipLeftOf(g);
        int currentClipY = GameCanvas.clipTopOf(g);
        int currentClipW = GameCanvas.clipWidthOf(g);
        int currentClipH = GameCanvas.clipHeightOf(g);
        int intersectX = drawX > currentClipX ? drawX : currentClipX;
        int intersectY = drawY > currentClipY ? drawY : currentClipY;
        int clipRight = currentClipX + currentClipW;
        int intersectR = drawX + drawW < clipRight ? drawX + drawW : clipRight;
        int clipBottom = currentClipY + currentClipH;
        int intersectB = drawY + drawH < clipBottom ? drawY + drawH : clipBottom;
        int intersectW = intersectR - intersectX;
        int intersectH = intersectB - intersectY;
        if (intersectW <= 0 || intersectH <= 0) {
            return;
        }
        GameCanvas.setClipRect(g, intersectX, intersectY, intersectW, intersectH);
        int totalPixels = intersectW * intersectH;
        // Under 256 pixels, the whole area fits in the 256-entry block and is drawn in one call.
        // Larger areas are covered with 16x16 tiles, and the temporary clip trims the tiles that
        // overrun the edge.
        if (totalPixels < 256) {
            GameCanvas.drawRgbPixels(g, paletteColors, 0, intersectW, intersectX, intersectY, intersectW, intersectH, true);
        } else {
            int rightBound = intersectX + intersectW;
            int bottomBound = intersectY + intersectH;
            for (int cellX = intersectX; cellX < rightBound; cellX += 16) {
                for (int cellY = intersectY; cellY < bottomBound; cellY += 16) {
                    GameCanvas.drawRgbPixels(g, paletteColors, 0, 16, cellX, cellY, 16, 16, true);
                }
            }
        }
        GameCanvas.setClipRect(g, currentClipX, currentClipY, currentClipW, currentClipH);
    }

    /**
     * Always draws from index 0; the offset argument is not used.
     */
    private static final void drawRgbPixelsSimple(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        GameCanvas.drawRgbPixels(g, rgbData, 0, scanlength, x, y, width, height, processAlpha);
    }

    // Always sets effect bit 11; the argument is not used.
    static final void setEffectBit(int n2) {
        int n4 = 0;
        int n5 = 11;
        GameCanvas.effectFlags |= 1 << n5;
        if ((1 << n5 & 0x27F) != 0) {
            GameCanvas.effectFlags &= ~0x27F;
        }
        if ((1 << n5 & 0x1F) != 0) {
            GameCanvas.stickyEffectFlags |= 1 << n5;
        }
    }

    /**
     * Tests bit 11 only; the argument is not used.
     */
    static final boolean isEffectActive(int effect) {
        if ((GameCanvas.effectFlags & 0x800) != 0) {
            return true;
        }
        return false;
    }

    static final int getEffectMask() {
        // The mask covers bits 5 to 8 and 10 to 12. It includes bit 11, so clearEffectMask also
        // turns isEffectActive off.
        return GameCanvas.effectFlags & 0x1DE0;
    }

    static final void clearEffectMask() {
        GameCanvas.effectFlags &= ~0x1DE0;
    }

    /**
     * Always writes slot [11][1], which applyEffectTransform reads as the scale percentage; effect
     * and param are not used.
     */
    static final void setEffectParam(int effect, int param, int value) {
        GameCanvas.effectParams[11][1] = value;
    }

    static final int getEffectParam(int effect, int param) {
        return GameCanvas.effectParams[11][1];
    }

    static final int[] renderImageEffect(Graphics g, Image sourceImage, int x, int y,
                                          int width, int height, int transformMode, boolean processAlpha, boolean blendAlpha) {
        int[] workBuffer = RgbTransform.getBuffer((int[])null);
        // The work buffer must hold at least width * height ints, since the rows are copied at a
        // stride of width.
        GameCanvas.copyImageRgb(sourceImage, workBuffer, 0, width, 0, 0, width, height);
        return GameCanvas.applyEffectTransform(g, workBuffer, x, y, width, height, transformMode, processAlpha, blendAlpha);
    }

    // Draws the pixels scaled by effect parameter [11][1] percent; parameter [11][2] is the alpha
    // to apply, or negative to draw the pixels unchanged.
    static final int[] applyEffectTransform(Graphics g, int[] pixels, int x, int y,
                                             int inputWidth, int inputHeight, int transformMode, boolean processAlpha, boolean blendAlpha) {
        lastProcessAlpha = processAlpha;
        // cameraX and cameraY receive the output size after any width and height swap.
        cameraX = inputWidth;
        cameraY = inputHeight;
        // The transform runs only when one of bits 7, 8, 10, 11 or 12 is set. Bit 11 is among
        // them, so the scaled path always sees transformed pixels.
        if ((effectFlags & 0x1D80) != 0) {
            if ((transformMode & 4) != 0) {
                cameraX = inputHeight;
                cameraY = inputWidth;
                inputWidth = cameraX;
                inputHeight = cameraY;
            }
            pixels = RgbTransform.transform(pixels, inputWidth, inputHeight, transformMode);
        }
        int[] outputBuffer = RgbTransform.getBuffer(pixels, inputWidth, inputHeight);
        if ((effectFlags & 0x800) != 0) {
            int blendSetting = effectParams[11][0];
            // Setting 1 forces plain alpha replacement and setting 2 forces alpha multiplication.
            // Any other value follows the caller's blendAlpha.
            boolean blend = blendSetting == 1 ? false : blendSetting == 2 ? true : blendAlpha;
            boolean hasFullSpecial = effectParams[11][1] == 100 && effectParams[11][2] == -1;
            if (hasFullSpecial) {
                return pixels;
            }
            int partSize = effectParams[11][1];
            int mask = effectParams[11][2];
            boolean addMode = blend;
            boolean altMode = processAlpha;
            int colorShift = mask;
            int partScale = partSize;
            int prevH = inputHeight;
            int prevW = inputWidth;
            int innerY = y;
            int innerX = x;
            int[] maskedPixels = outputBuffer;
            int[] shiftedPixels = pixels;
            Graphics g1 = g;
            int totalPixels = shiftedPixels.length;
            int blockIndex = 0;
            // The +1 keeps at least one output pixel. A width of 40 at 50 percent gives 21
            // columns.
            int partWidth = prevW * partScale / 100 + 1;
            int partHeight = prevH * partScale / 100 + 1;
            if (partWidth > 0) {
                int rowsLeft;
                // Rows are gathered in the shared buffer and drawn once it holds rowsPerBlock
                // rows. A 1000-int buffer with 21 columns gives blocks of 47 rows.
                int rowsPerBlock = rowsLeft = maskedPixels.length / partWidth;
                int currentY = innerY;
                int xStep = GameCanvas.scaleValue(prevW << 8, partWidth << 8);
                int yStep = GameCanvas.scaleValue(prevH << 8, partHeight << 8);
                if (colorShift < 0) {
                    int row = 0;
                    // Source positions advance in 1/256-pixel steps, and >> 8 takes the source
                    // pixel index. Positions past the end of the source produce transparent 0.
                    for (int row256 = 0; row < partHeight; row256 += yStep) {
                        int srcRowStart = (row256 >> 8) * prevW;
                        int col256 = 0;
                        for (int col = 0; col < partWidth; col256 += xStep) {
                            int srcIndex = srcRowStart + (col256 >> 8);
                            if (srcIndex < totalPixels) {
                                maskedPixels[blockIndex++] = shiftedPixels[srcIndex];
                            } else {
                                maskedPixels[blockIndex++] = 0;
                            }
                            ++col;
                        }
                        if (--rowsLeft == 0) {
                            GameCanvas.drawRgbPixelsSimple(g1, maskedPixels, 0, partWidth, innerX, currentY, partWidth, rowsPerBlock, altMode);
                            currentY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            blockIndex = 0;
                        }
                        ++row;
                    }
                } else if (!addMode && !altMode) {
                    altMode = true;
                    int alphaByte = colorShift << 24;
                    int row = 0;
                    for (int row256 = 0; row < partHeight; row256 += yStep) {
                        int srcRowStart = (row256 >> 8) * prevW;
                        int col256 = 0;
                        for (int col = 0; col < partWidth; col256 += xStep) {
                            int srcIndex = srcRowStart + (col256 >> 8);
                            if (srcIndex < totalPixels) {
                                maskedPixels[blockIndex++] = alphaByte | shiftedPixels[srcIndex] & 0xFFFFFF;
                            } else {
                                maskedPixels[blockIndex++] = 0;
                            }
                            ++col;
                        }
                        if (--rowsLeft == 0) {
                            GameCanvas.drawRgbPixelsSimple(g1, maskedPixels, 0, partWidth, innerX, currentY, partWidth, rowsPerBlock, true);
                            currentY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            blockIndex = 0;
                        }
                        ++row;
                    }
                } else if (!addMode && altMode) {
                    altMode = true;
                    int alphaByte = colorShift << 24;
                    int row = 0;
                    for (int row256 = 0; row < partHeight; row256 += yStep) {
                        int srcRowStart = (row256 >> 8) * prevW;
                        int col256 = 0;
                        for (int col = 0; col < partWidth; col256 += xStep) {
                            int srcIndex = srcRowStart + (col256 >> 8);
                            if (srcIndex < totalPixels) {
                                int rgbMasked;
                                // magenta marks transparent pixels
                                if ((rgbMasked = shiftedPixels[srcIndex] & 0xFFFFFF) != 0xFF00FF) {
                                    maskedPixels[blockIndex++] = alphaByte | rgbMasked;
                                } else {
                                    maskedPixels[blockIndex++] = 0;
                                }
                            } else {
                                maskedPixels[blockIndex++] = 0;
                            }
                            ++col;
                        }
                        if (--rowsLeft == 0) {
                            GameCanvas.drawRgbPixelsSimple(g1, maskedPixels, 0, partWidth, innerX, currentY, partWidth, rowsPerBlock, true);
                            currentY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            blockIndex = 0;
                        }
                        ++row;
                    }
                } else {
                    altMode = true;
                    int row = 0;
                    for (int row256 = 0; row < partHeight; row256 += yStep) {
                        int srcRowStart = (row256 >> 8) * prevW;
                        int col256 = 0;
                        for (int col = 0; col < partWidth; col256 += xStep) {
                            int srcIndex = srcRowStart + (col256 >> 8);
                            if (srcIndex < totalPixels) {
                                int srcAlpha = shiftedPixels[srcIndex] >>> 24;
                                // The parameter scales the existing alpha: 255 at 128 gives 127.
                                int newAlpha = ((srcAlpha * colorShift) >> 8 & 0xFF) << 24;
                                maskedPixels[blockIndex++] = newAlpha | shiftedPixels[srcIndex] & 0xFFFFFF;
                            } else {
                                maskedPixels[blockIndex++] = 0;
                            }
                            ++col;
                        }
                        if (--rowsLeft == 0) {
                            GameCanvas.drawRgbPixelsSimple(g1, maskedPixels, 0, partWidth, innerX, currentY, partWidth, rowsPerBlock, true);
                            currentY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            blockIndex = 0;
                        }
                        ++row;
                    }
                }
                // Flushes the rows left over when partHeight is not a multiple of rowsPerBlock.
                if (rowsLeft != rowsPerBlock) {
                    GameCanvas.drawRgbPixelsSimple(g1, maskedPixels, 0, partWidth, innerX, currentY, partWidth, rowsPerBlock - rowsLeft, altMode);
                }
            }
            return null;
        }
        return null;
    }
}
