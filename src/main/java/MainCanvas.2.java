/*
 * Reads a paged binary archive of numbered entries, a one-byte-indexed text table, a
 * self-describing tree of primitive arrays and an offset-indexed string table, and draws on MIDP
 * Graphics with clipped RGB blits, solid fills and gradient lines. The archive reader shares one
 * stream in resourceStream and counts consumed bytes in loadedBytes, so seekEntry can skip forward
 * from where it stands or reopen the file to go back. selectResource must run before readEntry,
 * because it reads the header and the first page's offset table that seekEntry relies on.
 * setFillColor must run before fillRectPattern, and gradients draw through screenGraphics, whose
 * clip drawRgbClipped also checks.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
    private static int frameTick;
    private static int scrollY2;
    private static Sprite mainSprite;
    private static boolean hasLoadedFlag;
    private static boolean aimReady;
    private static int cameraAngle;
    private static int groupIndex;
    private static boolean chunkAvailable;
    private static byte[] entryBytes;
    private static short[] fontData;
    private static short[] heightMap;
    private static int[][] chunkCache;
    private static int animTimer;
    private static int lastMoveResult;
    private static int lastCheck;
    private static int checkpointStep;
    private static int deadline;
    private static long startMs;
    private static Animation cameraB;
    private static int[][][] stages;
    private static short bgTile;
    public static Graphics screenGraphics = null;
    private static Graphics activeGraphics = null;
    /**
     * Right edge used by drawSprite when it draws to activeGraphics, with screenHeight as the
     * bottom edge.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static Display display;
    private static MIDlet midlet;
    static int elapsedMs;
    static MainCanvas instance;
    /**
     * Per-key counters: any positive value means held, exactly 1 means pressed this frame.
     */
    private static byte[] keyState;
    private static byte[] keyStatePrev;
    private static int bonusLevel;
    private static Hashtable keyMap;
    private static Hashtable extraKeyMap;
    /**
     * Number of slots clearKeyStates resets; both key arrays must be at least this long.
     */
    private static int keyStateSize = 24;
    private static Random random2;
    private static String currentResource;
    private static InputStream resourceStream;
    /**
     * 1 reads classpath resources by name, 3 wraps memoryData from memoryOffset; any other value
     * makes openStream return null.
     */
    private static int streamType;
    private static byte[] memoryData;
    private static int memoryOffset;
    /**
     * Bytes consumed from resourceStream since it was opened; seekEntry compares it with entry
     * offsets to decide between skipping and reopening.
     */
    private static int loadedBytes;
    private static short entryCount;
    /**
     * Byte offsets of the current page's entries plus one end offset, so entry i spans
     * offsetTable[i] to offsetTable[i + 1].
     */
    private static int[] offsetTable;
    private static short pageCount;
    /**
     * Global index of the first entry held in each page file.
     */
    private static short[] pageStarts;
    private static int currentPage;
    /**
     * First byte of the entry most recently found by seekEntry, kept apart from the returned
     * payload.
     */
    static int currentFlag;
    private static boolean pendingFlag;
    private static byte[] skipBuffer;
    private static byte[][] textTable;
    /**
     * Byte count for readByte and readBytesFrom, separate from loadedBytes, which tracks the
     * archive stream.
     */
    private static int readBytes = 0;
    private static int stringCount;
    private static String charsetName = "UTF-8";
    private static byte[] stringBytes;
    /**
     * stringOffsets[0] stays 0 and stringOffsets[i + 1] - stringOffsets[i] is the byte length of
     * string i.
     */
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static int fillColor;
    /**
     * 256 copies of fillColor, enough for one 16x16 block or any smaller rectangle.
     */
    private static int[] fillBuffer;

    /**
     * keyMap is checked before extraKeyMap, so it wins for a key in both; absent keys, or no
     * keyMap, give 0. Values keep only their low byte.
     */
    private static byte keyIndex(int keyCode) {
        // Boxed once so both tables are searched with the same key.
        Integer boxedKey = new Integer(keyCode);
        if (keyMap == null) return 0;
        Integer value;
        if ((value = (Integer) keyMap.get(boxedKey)) != null)
            return value.byteValue();
        if ((value = (Integer) extraKeyMap.get(boxedKey)) != null)
            return value.byteValue();
        return 0;
    }

    private static void clearKeyStates() {
        // Does nothing until both arrays have been allocated.
        if (keyState == null || keyStatePrev == null) return;
        for (int i = 0; i < keyStateSize; i++) {
            keyState[i] = 0;
            keyStatePrev[i] = 0;
        }
    }

    private static boolean isKeyDown(int index) {
        return keyState[index] > 0;
    }

    /**
     * True only for exactly 1, while isKeyDown accepts any positive value.
     */
    private static boolean isKeyJustPressed(int index) {
        return keyState[index] == 1;
    }

    private static void setSlot(int value) {
        bonusLevel = value;
    }

    private static void loadPageOffsets() {
        int length;
        // The last page runs to entryCount; others end where the next page starts. Example:
        // entryCount 50, pageStarts {0, 20, 40}: page 1 holds 20 entries, page 2 holds 10.
        if (currentPage == pageCount - 1)
            length = entryCount - pageStarts[currentPage];
        else
            length = pageStarts[currentPage + 1] - pageStarts[currentPage];
        // One extra offset gives the last entry of the page an end position.
        offsetTable = new int[length + 1];
        for (int i = 0; i < length + 1; i++) {
            // Each offset is a little-endian 32-bit value: bytes 0x10, 0x02, 0, 0 give 528.
            offsetTable[i] = (readUnsignedByte() & 255)
                    | ((readUnsignedByte() & 255) << 8)
                    | ((readUnsignedByte() & 255) << 16)
                    | ((readUnsignedByte() & 255) << 24);
        }
    }

    public static InputStream openResource(String name) {
        // A name without a leading slash is resolved relative to the package of String.
        return "".getClass().getResourceAsStream(name);
    }

    // Header: total entry count, page count, then the first entry index of each page.
    static final void selectResource(String name) {
        // Forces the classpath source, so any memory-backed stream selected before is replaced.
        streamType = 1;
        // The same name does not reopen anything, leaving the current stream position as it is; a
        // null name always reloads.
        if (currentResource == null || name == null || name.compareTo(currentResource) != 0) {
            releaseStreams();
            currentResource = name;
            memoryData = null;
            memoryOffset = 0;
            resourceStream = openStream(currentResource);
            // Both counts are little-endian 16-bit values stored in shorts, so values above 32767
            // turn negative.
            entryCount = (short) readUnsignedShort();
            pageStarts = new short[pageCount = (short) readUnsignedShort()];

            for (int i = 0; i < pageCount; i++)
                pageStarts[i] = (short) readUnsignedShort();

            // The named file itself is page 0, and its offset table follows the page list
            // directly.
            currentPage = 0;
            loadPageOffsets();
        }
    }

    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (streamType == 3)
            stream = new ByteArrayInputStream(memoryData, memoryOffset, memoryData.length - memoryOffset);
        else if (streamType != 2 && streamType == 1)
            stream = openResource(name);
        return stream;
    }

    static final void releaseStreams() {
        closeCurrentStream();
        // A memory-backed archive loses its buffer here and cannot be reopened until memoryData is
        // set again.
        if (streamType == 3)
            memoryData = null;
        System.gc();
    }

    private static final void closeCurrentStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = null;
        }
        // A reopened stream starts at byte 0, so the position count restarts with it.
        loadedBytes = 0;
    }

    // Moves the stream to the given entry and returns its payload length; the entry's first byte goes to currentFlag.
    private static int seekEntry(int position) {
        int pageIndex;
        // Scans back from the last page to the first one starting at or before position. Example:
        // pageStarts {0, 20, 40} and position 25 stop at page 1.
        for (pageIndex = pageCount - 1; pageIndex >= 0 && pageStarts[pageIndex] > position; pageIndex--)
            ;

        if (currentPage != pageIndex) {
            currentPage = pageIndex;
            releaseStreams();
            if (currentPage == 0) {
                // Clearing currentResource makes selectResource treat the name as new, so it
                // rereads the header and the page 0 offsets.
                String previousResource = currentResource;
                currentResource = null;
                selectResource(previousResource);
            } else {
                // Pages after the first live in their own files named with a dot and the page
                // number, each beginning with its offset table.
                resourceStream = openStream(currentResource + "." + currentPage);
                loadPageOffsets();
            }
        } else if (resourceStream == null) {
            if (currentPage == 0) {
                String previousResource = currentResource;
                currentResource = null;
                selectResource(previousResource);
            } else
                resourceStream = openStream(currentResource + "." + currentPage);
        }

        // Index within the current page, used to read its start and end offsets.
        int offsetIndex = position - pageStarts[currentPage];
        int length = offsetTable[offsetIndex + 1] - offsetTable[offsetIndex];
        int target = offsetTable[offsetIndex];
        // Offsets count from the start of the page file, as loadedBytes does, so equal values mean
        // the stream already sits on the entry.
        if (loadedBytes != target) {
            // Streams only move forward, so going back reopens the file and skips from byte 0 to
            // the full target.
            if (loadedBytes > target) {
                closeCurrentStream();
                if (currentPage == 0)
                    resourceStream = openStream(currentResource);
                else
                    resourceStream = openStream(currentResource + "." + currentPage);
            } else
                target -= loadedBytes;

            skipBytes(target);
        }

        pendingFlag = false;
        // An empty entry has no flag byte, so currentFlag keeps its earlier value and 0 is
        // returned.
        if (length > 0) {
            currentFlag = readUnsignedByte() & 255;
            length--;
        }

        return length;
    }

    static final byte[] readEntry(int index) {
        int length = seekEntry(index);
        // The stream is left at the end of this entry, so reading the next index afterwards needs
        // no skip.
        byte[] bytes = new byte[length];
        readFully(bytes, 0, length);
        return bytes;
    }

    private static void skipBytes(int count) {
        if (count == 0)
            return;

        // Memory streams use InputStream.skip, and loadedBytes is advanced up front because skip
        // does not go through the counted readers.
        if (streamType == 3) {
            loadedBytes += count;

            try {
                for (; count > 0; count -= resourceStream.skip(count))
                    ;
            } catch (Exception ex) {
            }
        } else {
            // Other streams are read into a reused 256-byte scratch buffer; a 600-byte skip reads
            // 256, 256, then 88, and readFully updates loadedBytes.
            if (skipBuffer == null)
                skipBuffer = new byte[256];

            for (; count > 256; count -= 256)
                readFully(skipBuffer, 0, 256);

            if (count > 0)
                readFully(skipBuffer, 0, count);
        }
    }

    private static int readUnsignedByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception ex) {
        }
        loadedBytes++;
        return value;
    }

    private static int readUnsignedShort() {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (readUnsignedByte() & 255)
                | ((readUnsignedByte() & 255) << 8);
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                // A single read may return fewer bytes than asked, so the loop continues until the
                // whole length is in.
                int read = resourceStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception ex) {
        }
        // Advanced by the requested length, matching the offsets seekEntry compares against.
        loadedBytes += length;
        return length;
    }

    private static void loadTableFile(String name) {
        // Loaded only once; later calls keep the table already read.
        if (textTable == null) {
            // The archive stream is put aside so the table file can be read through the same
            // helpers and then restored.
            InputStream previousStream = resourceStream;
            resourceStream = openStream(name);
            int count;
            // Count and each length are single bytes, so there are at most 255 strings of at most
            // 255 bytes each.
            textTable = new byte[count = readUnsignedByte()][];
            for (int i = 0; i < count; i++) {
                int size = readUnsignedByte();
                textTable[i] = new byte[size];
                readFully(textTable[i], 0, size);
            }
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = previousStream;
        }
    }

    static String getString(int index) {
        // An index past the end, or bytes that fail to decode as UTF-8, give an empty string.
        if (index >= textTable.length)
            return "";

        try {
            return new String(textTable[index], "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    private static void setRgbColor(int red, int green, int blue) {
        // setColor ignores the top byte; each channel must stay within 0 to 255 or it spills into
        // its neighbour. Red 200, green 100, blue 50 give 0xC86432.
        screenGraphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
    }

    static final int clipX(Graphics graphics) {
        return graphics.getClipX();
    }

    static final int clipY(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int clipWidthOf(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int clipHeightOf(Graphics graphics) {
        return graphics.getClipHeight();
    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final boolean isNotNull(Graphics graphics) {
        return graphics != null;
    }

    private static void drawLineOnScreen(int x1, int y1, int x2, int y2) {
        drawLine(screenGraphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    private static void drawImageRegion(Image image, int x, int y, int width, int height, int sourceX, int destX, int destY, int extra) {
        // Trims the source rectangle to the image bounds; the destination point is not moved to
        // match.
        if (x < 0) {
            width += x;
            x = 0;
        }

        // Example: x 10 and width 50 on an image 40 wide trim width to 30.
        if (x + width >= image.getWidth())
            width += image.getWidth() - (x + width);

        if (y < 0) {
            height += y;
            y = 0;
        }

        if (y + height >= image.getHeight())
            height += image.getHeight() - (y + height);

        if (height > 0 && width > 0) {
            try {
                // Anchor 20 is TOP | LEFT and transform 0 draws the region unrotated; drawing
                // errors are ignored.
                screenGraphics.drawRegion(image, x, y, width, height, 0, destX, destY, 20);
            } catch (Exception ex) {
            }
        }
    }

    static final Image createRgbImage(int[] pixels, int width, int height, boolean alpha) {
        return Image.createRGBImage(pixels, width, height, alpha);
    }

    static final void drawSprite(Graphics graphics, int[] pixels, int offset, int stride, int x, int y, int width, int height, boolean processAlpha) {
        // Draws unmirrored by default: mirror true with transform 0.
        drawSprite(graphics, pixels, offset, stride, x, y, width, height, processAlpha, true, 0);
    }

    /**
     * Draws a width x height block of pixels, starting at index offset with rows stride apart, at
     * x, y. Example: offset 35 with stride 16 starts at column 3, row 2.
     */
    static final void drawSprite(Graphics graphics, int[] pixels, int offset, int stride, int x, int y, int width, int height, boolean processAlpha, boolean mirror, int transform) {
        if (transform != 0) {
            // Transforms with bit 4 set swap the dimensions of the pixel block.
            if ((transform & 4) != 0) {
                // The stride becomes the new width, so the transformed pixels are read as rows of
                // that width.
                int swap = width;
                width = height;
                height = swap;
                stride = width;
            }

            pixels = Sprite.transformPixels(pixels, width, height, transform);
        }

        // activeGraphics is bounded by the fixed screen size; any other Graphics is bounded by the
        // right and bottom edges of its own clip.
        if (graphics == activeGraphics) {
            int column = offset % stride;
            int row = offset / stride;
            drawRgbClipped(graphics, screenWidth, screenHeight, pixels, stride, column, row, x, y, width, height, processAlpha);
        } else
            drawRgbClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), pixels, stride, offset % stride, offset / stride, x, y, width, height, processAlpha);
    }

    private static void drawRgbClipped(Graphics graphics, int clipRight, int clipBottom, int[] pixels, int stride, int srcX, int srcY, int x, int y, int width, int height, boolean processAlpha) {
        // Column and row are folded back into one start index so the trims below can move it.
        int offset = srcX + srcY * stride;
        // A block lying entirely outside 0 to clipRight or 0 to clipBottom draws nothing.
        if (x >= clipRight || x + width <= 0 || y >= clipBottom || y + height <= 0)
            return;

        // The screenGraphics clip, whatever Graphics is drawn to, must also overlap the same
        // bounds or nothing is drawn.
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        if (clipX >= clipRight || clipX + clipWidth <= 0 || clipY >= clipBottom || clipY + clipHeight <= 0) {
            return;
        }

        // Left trim: x -3 with width 10 starts 3 pixels further into the row and draws 7 columns.
        if (x <= 0) {
            offset -= x;
            width += x;
            x = 0;
        }

        // Right and bottom trims shorten the block to end exactly at the bound.
        if (x + width >= clipRight)
            width = clipRight - x;

        if (y + height >= clipBottom)
            height = clipBottom - y;

        // Top trim skips whole rows: y -2 with stride 16 moves the start by 32 and draws 2 rows
        // fewer.
        if (y <= 0) {
            offset -= y * stride;
            height += y;
            y = 0;
        }

        graphics.drawRGB(pixels, offset, stride, x, y, width, height, processAlpha);
    }

    // Header byte: low 3 bits give the type, bit 3 a 16-bit count, the high nibble the element width or nesting depth.
    private static Object readObjectTree(InputStream stream) {
        Object result = null;
        try {
            int header;
            // Example: header 0x2A gives sizeKind 2 and type 2 with bit 3 set, so a 16-bit count
            // follows and each int is read as 32 bits.
            int sizeKind = (header = readByte(stream)) >> 4;
            int typeCode = header & 7;
            int count;
            if ((header & 8) != 0)
                count = readShort(stream);
            else
                count = readByte(stream);

            switch (typeCode) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; i++)
                        bytes[i] = (byte) readByte(stream);
                    result = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];

                    // With sizeKind 0 each element is one sign-extended byte; otherwise a 16-bit
                    // little-endian value.
                    if (sizeKind == 0)
                        for (int i = 0; i < count; i++)
                            shorts[i] = (byte) readByte(stream);
                    else
                        for (int i = 0; i < count; i++)
                            shorts[i] = (short) readShort(stream);
                    result = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[count];

                    if (sizeKind == 0)
                        for (int i = 0; i < count; i++)
                            ints[i] = (byte) readByte(stream);
                    else if (sizeKind == 1)
                        for (int i = 0; i < count; i++)
                            ints[i] = (short) readShort(stream);
                    else
                        for (int i = 0; i < count; i++)
                            ints[i] = readInt(stream);
                    result = ints;
                    break;
                }
                // Types 3 to 7 hold child trees; typeCode & 3 picks byte, short or int elements,
                // and sizeKind 2 makes an array of 1-D arrays, any other value an array of 2-D
                // arrays.
                default: {
                    Object[] objects;
                    switch (typeCode & 3) {
                        case 0: {
                            if (sizeKind == 2) {
                                objects = new byte[count][];
                            } else {
                                objects = new byte[count][][];
                            }
                            break;
                        }
                        case 1: {
                            if (sizeKind == 2) {
                                objects = new short[count][];
                            } else {
                                objects = new short[count][][];
                            }
                            break;
                        }
                        default: {
                            if (sizeKind == 2) {
                                objects = new int[count][];
                            } else {
                                objects = new int[count][][];
                            }
                            break;
                        }
                    }

                    // Each child carries its own header; a child whose type does not fit the array
                    // throws, and the catch below turns the whole result to null.
                    for (int j = 0; j < count; j++)
                        objects[j] = readObjectTree(stream);

                    result = objects;
                    break;
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    private static int readByte(InputStream stream) throws IOException {
        int read;
        // End of stream returns -1 and is not counted.
        if ((read = stream.read()) >= 0)
            readBytes++;
        return read;
    }

    private static int readShort(InputStream stream) throws IOException {
        // Both multi-byte readers are little-endian, low byte first.
        return (readByte(stream) & 255)
                | ((readByte(stream) & 255) << 8);
    }

    private static int readInt(InputStream stream) throws IOException {
        return (readByte(stream) & 255)
                | ((readByte(stream) & 255) << 8)
                | ((readByte(stream) & 255) << 16)
                | ((readByte(stream) & 255) << 24);
    }

    private static int readBytesFrom(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception ex) {
        }
        readBytes += length;
        return length;
    }

    private static int readStringTable(InputStream stream) {
        try {
            // The string count comes first, then each string's end offset; stringOffsets[0] stays
            // 0 as the first start.
            stringOffsets = new int[(stringCount = readInt(stream)) + 1];
            for (int i = 1; i < stringCount + 1; i++)
                stringOffsets[i] = readInt(stream);

            // The last end offset is the total size of the string data.
            stringBytes = new byte[stringOffsets[stringCount]];
            readBytesFrom(stream, stringBytes, 0, stringBytes.length);
        } catch (Exception ex) {
        }
        // Returns bytes consumed: 3 strings with 20 bytes of data give 20 + 16 = 36, four bytes
        // per int read.
        return stringBytes.length + (stringCount + 1 << 2);
    }

    private static String getStringAt(int index) {
        // Once buildStringCache has run, the decoded strings replace the offset table.
        if (stringCache != null)
            return stringCache[index];
        try {
            int length;
            // An empty string is returned as null, not as an empty String.
            if ((length = stringOffsets[index + 1] - stringOffsets[index]) == 0)
                return null;
            return new String(stringBytes, stringOffsets[index], length, charsetName);
        } catch (Exception ex) {
            return null;
        }
    }

    private static void buildStringCache() {
        String[] strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++)
            strings[i] = getStringAt(i);

        // All strings are decoded first, then the raw bytes and offsets are dropped so only the
        // cache remains.
        stringCache = strings;
        stringOffsets = null;
        stringBytes = null;
        System.gc();
    }

    private static void clearStringCache() {
        if (stringCache != null) {
            for (int i = 0; i < stringCount; i++)
                stringCache[i] = null;
            stringCache = null;
        }
        // The raw table is cleared as well, so getStringAt has nothing to read until
        // readStringTable runs again.
        stringOffsets = null;
        stringBytes = null;
        stringCount = 0;
    }

    public static void setFillColor(int color) {
        // The buffer is refilled only on first use or when the color changes.
        if (color != fillColor || fillBuffer == null) {
            fillColor = color;
            if (fillBuffer == null)
                fillBuffer = new int[256];
            for (int i = 256; i > 0; )
                fillBuffer[--i] = color;
        }
    }

    // Fills the rectangle with the solid buffer from setFillColor, in 16x16 blocks when it is large.
    public static void fillRectPattern(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Intersects the requested rectangle with the current clip.
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int right = x + width < clipX + clipWidth ? x + width : clipX + clipWidth;
        int bottom = y + height < clipY + clipHeight ? y + height : clipY + clipHeight;
        int visibleWidth = right - left;
        int visibleHeight = bottom - top;
        if (visibleWidth <= 0 || visibleHeight <= 0)
            return;

        // Narrowing the clip lets the 16x16 blocks at the far edges overhang without painting
        // outside the rectangle.
        setClipRect(graphics, left, top, visibleWidth, visibleHeight);
        // Under 256 pixels the buffer holds enough for one pass, with rows as wide as the area: 10
        // x 20 uses 200 entries.
        if (visibleWidth * visibleHeight < 256)
            drawSprite(graphics, fillBuffer, 0, visibleWidth, left, top, visibleWidth, visibleHeight, true);
        else {
            int endX = visibleWidth + left;
            int endY = visibleHeight + top;
            // Larger areas are tiled by 16x16 blocks starting at the top-left corner.
            for (int px = left; px < endX; px += 16)
                for (int py = top; py < endY; py += 16)
                    drawSprite(graphics, fillBuffer, 0, 16, px, py, 16, 16, true);
        }

        // The caller's clip is restored after drawing.
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    // Modes: 4 from right to left, 8 from left to right, 16 from bottom to top, 32 from top to bottom.
    public static void drawGradientRect(int x, int y, int width, int height, int startColor, int endColor, int mode) {
        int startR = (startColor >> 16) & 255;
        int startG = (startColor >> 8) & 255;
        int startB = startColor & 255;
        int endR = (endColor >> 16) & 255;
        int endG = (endColor >> 8) & 255;
        int endB = endColor & 255;
        int diffR = endR - startR;
        int diffG = endG - startG;
        int diffB = endB - startB;
        int right = x + width - 1;
        int bottom = y + height - 1;
        // Channels are kept in 16.16 fixed point so fractional steps add up without drift.
        int accR = startR << 16;
        int accG = startG << 16;
        int accB = startB << 16;
        if (mode == 4) {
            int span = right - x;
            // The span is width - 1, so the last column reaches endColor: red 0 to 255 over 256
            // columns steps by 65536, one level per column.
            int stepR = (diffR << 16) / span;
            int stepG = (diffG << 16) / span;
            int stepB = (diffB << 16) / span;
            // Mode 4 puts startColor at the right column and walks left.
            for (int column = right; column >= x; column--) {
                setRgbColor(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnScreen(column, y, column, bottom);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 8) {
            int span = right - x;
            int stepR = (diffR << 16) / span;
            int stepG = (diffG << 16) / span;
            int stepB = (diffB << 16) / span;
            for (int column = x; column <= right; column++) {
                setRgbColor(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnScreen(column, y, column, bottom);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 16) {
            // Vertical modes step per row over height - 1 in the same way; any mode value other
            // than these four draws nothing.
            int span = bottom - y;
            int stepR = (diffR << 16) / span;
            int stepG = (diffG << 16) / span;
            int stepB = (diffB << 16) / span;
            for (int row = bottom; row >= y; row--) {
                setRgbColor(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnScreen(x, row, right, row);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 32) {
            int span = bottom - y;
            int stepR = (diffR << 16) / span;
            int stepG = (diffG << 16) / span;
            int stepB = (diffB << 16) / span;
            for (int row = y; row <= bottom; row++) {
                setRgbColor(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnScreen(x, row, right, row);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        }
    }
}
