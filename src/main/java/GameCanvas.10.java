import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] pixelBuffer;
    private static int frame;
    private static int level;
    private static int tick;
    private static int scrollX;
    private static int cameraY;
    private static SpriteSheet enemySheet;
    private static SpriteSheet carSprite2;
    private static SpriteSheet bulletSheet;
    private static SpriteSheet aiCar;
    private static int lastKey;
    private static int pendingState;
    private static boolean paused3;
    private static boolean dirty2;
    private static int[] angleTable2;
    private static int animPhase;
    private static int[] sequence;
    private static SpriteSheet[] sprites2;
    private static boolean inResults;
    private static int animValue;
    private static boolean cupVisible;
    private static boolean fireHeld;
    private static boolean confirmHeld;
    private static boolean aimRight;
    public static boolean soundEnabled;
    private static boolean running;
    private static Sprite[] sprites;
    private static boolean[] active;
    private static int difficulty;
    private static int levelIndex;
    private static int levelIndex2;
    private static byte[][] tileData;
    private static int[][] pathPoints;
    private static int[] playerPos2;
    private static int colCount;
    private static int countdown;
    private static int stage;
    private static int mapHeight;
    private static int[] startPos;
    private static int[] targetPos2;
    private static int[] hitRects;
    private static int cursorRow;
    private static int cursorCol;
    private static int[][] eventData;
    private static int enemyCount;
    private static Sprite[] ballSprites;
    private static int[][] enemyPos;
    private static int mapWidth;
    private static int mapHeight2;
    private static int startCol;
    private static int alertTimer;
    private static byte[] cellIds;
    private static byte[] cellRotation;
    private static byte[] descBytes;
    private static byte[] collision;
    private static short[] collisionMap;
    private static byte[] journalBytes;
    private static byte[] chunkData;
    private static byte[] lookupFlags;
    private static int[][] cacheA;
    private static int[][] cacheB;
    private static byte[][] levelData;
    private static byte[][] levelMasks;
    private static byte doorMask;
    private static short[] animFrames2;
    private static SpriteSheet buttonLayer;
    private static SpriteSheet alternateLook;
    private static SpriteSheet infoLayer;
    private static byte[] headerBytes;
    private static short[] keyTable;
    private static byte[] metaBytes;
    private static short[] pendingTiles;
    private static byte[] extraBytes;
    private static short[] animMap;
    private static byte[] eventBytes;
    private static int animCounter;
    private static SpriteSheet mapImage;
    private static int[] cellTable;
    private static int animY2;
    private static boolean aimLocked;
    private static Sprite[] bullets;
    private static int bannerOffset;
    private static int hitHeight;
    private static int focusX;
    private static int focusY;
    private static int speedFixed;
    private static SpriteSheet carRenderer;
    private static int stepX;
    private static int stepY;
    private static int dirX2;
    private static int dirY3;
    private static int anchorX;
    private static int anchorY;
    private static int gridCols;
    private static int gridRows;
    private static short[] heights;
    private static int listLength;
    private static int[][] cellsA;
    private static Hashtable cache2;
    private static int objectCount;
    private static int dirtyFlags2;
    private static String[] labels;
    private static int depth;
    private static short checksumA;
    private static int barWidth;
    private static int barHeight;
    private static SpriteSheet gameLayer;
    private static Sprite background;
    private static boolean cheatMode;
    public static Graphics screenGraphics = null;

    /**
     * Runs one numbered step of level loading. Steps 0, 3 and 70 to 73 act directly, 1, 2 and 69
     * do nothing, and 4 to 68 are the staged course load. Any exception only prints its stack
     * trace and ends the step early, and the caller is not told.
     */
    private static void runLoadStep(int step) {
        try {
            switch (step) {
                case 0: {
                    depth = growSlot();
                    dirty2 = false;
                    SoundPlayer.enqueueStop();
                    releaseResources();
                    // Each openResource2 is paired with a closeResource before the next open. The
                    // one exception is the "/N" course file opened in load step 1, which stays
                    // open until load step 3.
                    openResource2("/9");
                    carRenderer = loadSprite(1 + currentCellIndex(), 1, false, false);
                    carRenderer.setRegion(0, 0, -1, -1);
                    carRenderer.render();
                    closeResource();
                    openResource2("/9");
                    gameLayer = loadSprite(0, 1, false, false);
                    background = new Sprite(gameLayer, 0, 0, null);
                    // The same cell index picks the gameLayer cell and the background sequence, so
                    // the two always show the same cell.
                    int cellIndex = currentCellIndex();
                    gameLayer.setCell(0, cellIndex);
                    gameLayer.render();
                    background.setSequence(cellIndex);
                    background.play(barWidth, barHeight);
                    closeResource();
                    openResource2("/12");
                    sprites2[2] = loadSprite(2, 0, false, false);
                    sprites2[1] = loadSprite(1, 0, false, false);
                    sprites2[0] = loadSprite(0, 0, false, false);
                    closeResource();
                    // Hints the VM to collect after the large sprite loads, before the course data
                    // is read.
                    System.gc();
                    return;
                }
                case 1:
                case 2:
                case 69:
                    return;
                case 3:
                    setPendingIndex(-1);
                    return;
                case 70:
                    buildShading();
                    return;
                case 71:
                    // Both balls get their flags, then 11 unsigned shorts from the level table
                    // chosen by their low nibble.
                    for (int i = 0; i < 2; i++) {
                        initBallFlags(i);
                        int nibble = getLowNibble(i);
                        cacheB[i] = readUShortArray(levelData[nibble], 11);
                        cacheA[i] = readUShortArray(levelMasks[nibble], 11);
                    }
                    initLevel(false);
                    return;
                case 72:
                    dirtyFlags2 = -1;
                    return;
                case 73:
                    // With sound off, cameraY still receives the value that would have been passed
                    // for playback.
                    setLevelAndPlay(17 + pixelBuffer[levelIndex], true);
                    if (!soundEnabled) {
                        cameraY = 17 + pixelBuffer[levelIndex];
                    }
                    initRound();
                    setState(15);
                    break;
                default:
                    // Steps 4..68 map to load steps 0..64 (loadStep = step - 4). Load steps 6,
                    // 11..61 and any others without a case only do the tile preparation below, if
                    // in range.
                    if (step >= 4 && step <= 68) {
                        int cellIndex = currentCellIndex();
                        int loadStep = step - 1 - 3;
                        try {
                            switch (loadStep) {
                                case 0:
                                    enemySheet.render();
                                    enemySheet = null;
                                    carSprite2.render();
                                    carSprite2 = null;
                                    if (bulletSheet != null) {
                                        bulletSheet.setAt(0, 0);
                                    }
                                    openResource2("/7");
                                    mapImage = loadSprite(0, 1, false, false);
                                    break;
                                case 1: {
                                    int type = pixelBuffer[levelIndex];
                                    // Types 3 and 4 share the type 1 layer, so loadLayer receives
                                    // 1, 2 or 3. The frame lists below test the raw value, so
                                    // types 3 and 4 append no frames to sprites2[0].
                                    if (type == 3 || type == 4) {
                                        type = 1;
                                    }
                                    buttonLayer = loadLayer(type + 1);
                                    System.gc();
                                    // && binds tighter than ||, so type 0 always loads layer 4,
                                    // and type 2 loads it only when levelIndex2 is even.
                                    if (type == 0 || type == 2 && levelIndex2 % 2 == 0) {
                                        alternateLook = loadLayer(4);
                                    }
                                    if (pixelBuffer[levelIndex] == 2) {
                                        sprites2[0].setColor(0, 255);
                                        sprites2[0].appendFrame(0, 10);
                                        sprites2[0].appendFrame(1, 10);
                                        sprites2[0].appendFrame(0, 13);
                                        sprites2[0].appendFrame(1, 13);
                                        sprites2[0].setColor(0, 102);
                                        sprites2[0].appendFrame(0, 24);
                                        sprites2[0].appendFrame(0, 27);
                                    } else if (pixelBuffer[levelIndex] == 0) {
                                        sprites2[0].setColor(0, 255);
                                        for (int i = 0; i < 5; i++) {
                                            sprites2[0].appendFrame(0, i + 4);
                                            sprites2[0].appendFrame(1, i + 4);
                                        }
                                        sprites2[0].appendFrame(0, 13);
                                        sprites2[0].appendFrame(1, 13);
                                        sprites2[0].setColor(0, 102);
                                        for (int i = 0; i < 5; i++) {
                                            sprites2[0].appendFrame(0, i + 18);
                                        }
                                        sprites2[0].appendFrame(0, 27);
                                    } else if (pixelBuffer[levelIndex] == 1) {
                                        sprites2[0].setColor(0, 255);
                                        for (int i = 0; i < 3; i++) {
                                            sprites2[0].appendFrame(0, i + 0);
                                            sprites2[0].appendFrame(1, i + 0);
                                        }
                                        sprites2[0].appendFrame(0, 13);
                                        sprites2[0].appendFrame(1, 13);
                                        sprites2[0].setColor(0, 102);
                                        for (int i = 0; i < 3; i++) {
                                            sprites2[0].appendFrame(0, i + 14);
                                        }
                                        sprites2[0].appendFrame(0, 27);
                                    }
                                    sprites2[0].render();
                                    sprites2[1].setColor(0, 178);
                                    sprites2[1].setRegion(0, 0, -1, -1);
                                    sprites2[1].render();
                                    sprites2[2].setColor(0, 102);
                                    sprites2[2].appendFrame(0, 9);
                                    sprites2[2].appendFrame(0, 10);
                                    sprites2[2].appendFrame(0, 11);
                                    sprites2[2].setColor(0, 255);
                                    for (int i = 0; i < sprites2[2].size(); i++) {
                                        sprites2[2].appendFrame(0, i);
                                    }
                                    sprites2[2].render();
                                    closeResource();
                                    openResource2("/1");
                                    // cheatMode is true only while infoLayer loads. An exception
                                    // here leaves it set, because the catch below does not reset
                                    // it.
                                    cheatMode = true;
                                    // One bit per type: type 2 passes 4.
                                    infoLayer = loadSprite(1, 1 << pixelBuffer[levelIndex], true, true);
                                    closeResource();
                                    cheatMode = false;
                                    // Each course file holds 9 cells with 10 sections each. For
                                    // example, cell 10 opens "/4" and sets animCounter to 10, so
                                    // sections 10..19 are read in load step 3. The file stays open
                                    // until that step closes it.
                                    openResource2("/" + (3 + cellIndex / 9));
                                    animCounter = cellIndex % 9 * 10;
                                    break;
                                }
                                case 2: {
                                    int layer = currentCellIndex() + 1;
                                    heights = new short[mapImage.width(layer) * mapImage.height(layer)];
                                    // Only the low byte of each pixel (the blue channel) is kept
                                    // as the height, giving 0..255.
                                    int[] rgb = (int[]) mapImage.getRgb(layer);
                                    for (int i = 0; i < heights.length; i++) {
                                        heights[i] = (short) (rgb[i] & 0xff);
                                    }
                                    // Type 2 courses are mirrored, so the height map is transposed
                                    // with the image's original width and height.
                                    if (pixelBuffer[levelIndex] == 2) {
                                        heights = transposeShorts(heights, mapImage.width(layer), mapImage.height(layer));
                                    }
                                    gridCols = mapImage.width(layer) + 1;
                                    gridRows = mapImage.height(layer) + 1;
                                    // grid is one cell larger than the image; the last row and column repeat
                                    short[] grid = new short[gridCols * gridRows];
                                    int imageWidth = mapImage.width(layer);
                                    int imageHeight = mapImage.height(layer);
                                    for (int row = 0; row < gridRows; row++) {
                                        int srcRow = row < imageHeight ? row : imageHeight - 1;
                                        for (int col = 0; col < gridCols; col++) {
                                            int srcCol = col < imageWidth ? col : imageWidth - 1;
                                            grid[row * gridCols + col] = heights[srcRow * imageWidth + srcCol];
                                        }
                                    }
                                    heights = grid;
                                    // The image is dropped once its heights are copied. mapImage
                                    // is not valid after this step.
                                    mapImage = null;
                                    System.gc();
                                    break;
                                }
                                case 3:
                                    headerBytes = readSectionBytes(0 + animCounter);
                                    cellIds = readSectionBytes(1 + animCounter);
                                    cellRotation = readSectionBytes(2 + animCounter);
                                    metaBytes = readSectionBytes(3 + animCounter);
                                    descBytes = readSectionBytes(4 + animCounter);
                                    collision = readSectionBytes(5 + animCounter);
                                    extraBytes = readSectionBytes(6 + animCounter);
                                    journalBytes = readSectionBytes(7 + animCounter);
                                    chunkData = readSectionBytes(8 + animCounter);
                                    eventBytes = readSectionBytes(9 + animCounter);
                                    // Width and height are unsigned bytes, so each is 0..255
                                    // cells. The mirrored versions below use the same pair.
                                    startCol = mapWidth = headerBytes[0] & 255;
                                    alertTimer = mapHeight2 = headerBytes[1] & 255;
                                    // For mirrored courses, the one-byte-per-cell layers are
                                    // transposed and the 2-bit-per-cell layers go through
                                    // xorTwoBitPixels. The two kinds must not be swapped.
                                    if (pixelBuffer[levelIndex] == 2) {
                                        cellIds = transposeBytes(cellIds, startCol, alertTimer);
                                        cellRotation = xorTwoBitPixels(cellRotation, startCol, alertTimer);
                                        descBytes = transposeBytes(descBytes, startCol, alertTimer);
                                        collision = xorTwoBitPixels(collision, startCol, alertTimer);
                                        journalBytes = transposeBytes(journalBytes, startCol, alertTimer);
                                        chunkData = xorTwoBitPixels(chunkData, startCol, alertTimer);
                                    }
                                    // Closes the course file opened in load step 1.
                                    closeResource();
                                    break;
                                case 4: {
                                    Vector points = new Vector();
                                    cursorRow = 0;
                                    cursorCol = 0;
                                    eventData = new int[800][];
                                    enemyCount = 0;
                                    ballSprites = new Sprite[100];
                                    enemyPos = new int[100][2];
                                    int[] fields = new int[16];
                                    int pos = 0;
                                    // Each record is a count byte followed by that many
                                    // little-endian 16-bit values, sign-extended through the short
                                    // cast. fields holds 16 values, so a longer record throws and
                                    // abandons this step. Slots past count keep the previous
                                    // record's values.
                                    while (pos < eventBytes.length) {
                                        int count = eventBytes[pos++] & 0xff;
                                        for (int i = 0; i < count; i++) {
                                            fields[i] = (short) ((eventBytes[pos++] & 0xff) + ((eventBytes[pos++] & 0xff) << 8));
                                        }
                                        if (pixelBuffer[levelIndex] == 2) {
                                            // Mirrors x about the course width. For example, with
                                            // mapWidth 20 (320 pixels), x 50 becomes 270.
                                            fields[1] = 16 * mapWidth - fields[1];
                                        }
                                        // positions are converted to 16.16 fixed point
                                        switch (fields[0]) {
                                            case 1:
                                                // Only the start matching the current difficulty is
                                                // kept. When levelIndex is 4, every start record is
                                                // taken and the last one wins.
                                                if (fields[3] != difficulty && levelIndex != 4) {
                                                    continue;
                                                }
                                                startPos = new int[3];
                                                // (v << 16 << 4) / 16 equals v << 16 while v stays
                                                // within -2048..2047; outside that range the shift
                                                // overflows. For example, 3 becomes 196608.
                                                startPos[0] = (fields[1] << 16 << 4) / 16;
                                                startPos[1] = (fields[2] << 16 << 4) / 16;
                                                continue;
                                            case 2:
                                                eventData[cursorCol] = new int[11];
                                                eventData[cursorCol][0] = (fields[1] << 16 << 4) / 16;
                                                eventData[cursorCol][1] = (fields[2] << 16 << 4) / 16;
                                                eventData[cursorCol][3] = fields[3];
                                                eventData[cursorCol][9] = fields[4];
                                                eventData[cursorCol][4] = fields[5];
                                                eventData[cursorCol][10] = fields[6];
                                                if (pixelBuffer[levelIndex] == 2) {
                                                    // Mirroring flips bit 0 of the flags. Kinds 0 and 1
                                                    // then have that bit cleared whatever its value.
                                                    eventData[cursorCol][10] ^= 1;
                                                }
                                                if (eventData[cursorCol][3] == 0 || eventData[cursorCol][3] == 1) {
                                                    eventData[cursorCol][10] &= 0xfe;
                                                }
                                                if (pixelBuffer[levelIndex] == 2 && eventData[cursorCol][3] == 0 && eventData[cursorCol][9] != 13) {
                                                    eventData[cursorCol][9] = 10;
                                                }
                                                if (eventData[cursorCol][3] == 1) {
                                                    // The last kind 1 record sets targetPos2, which is
                                                    // later copied into cellsA[0].
                                                    targetPos2 = new int[3];
                                                    targetPos2[0] = eventData[cursorCol][0];
                                                    targetPos2[1] = eventData[cursorCol][1];
                                                }
                                                cursorCol++;
                                                continue;
                                            case 3:
                                                // Unlike the other positions, the anchor is not
                                                // shifted to fixed point: (v << 4) / 16 is just v.
                                                anchorX = (fields[1] << 4) / 16;
                                                anchorY = (fields[2] << 4) / 16;
                                                // The grid is only confirmed when it matches the
                                                // height image plus one. On a mismatch, a message is
                                                // printed and the image-derived size stays.
                                                if (fields[3] + 1 == gridCols && fields[4] + 1 == gridRows) {
                                                    gridCols = fields[3] + 1;
                                                    gridRows = fields[4] + 1;
                                                    continue;
                                                }
                                                System.out.println("***\n!!!The grid width or height is not same between green.sprite and course.game!!!!\n***");
                                                continue;
                                            case 5: {
                                                int[] point = new int[3];
                                                point[0] = (fields[1] << 16 << 4) / 16;
                                                point[1] = (fields[2] << 16 << 4) / 16;
                                                point[2] = 0;
                                                points.addElement(point);
                                                continue;
                                            }
                                            case 8:
                                                // At most 10 rectangles are kept, four values each,
                                                // so hitRects needs 40 entries. Later rectangles are
                                                // dropped.
                                                if (cursorRow < 10) {
                                                    hitRects[cursorRow << 2] = (fields[1] << 16 << 4) / 16;
                                                    hitRects[(cursorRow << 2) + 1] = (fields[2] << 16 << 4) / 16;
                                                    hitRects[(cursorRow << 2) + 2] = (fields[3] << 16 << 4) / 16;
                                                    hitRects[(cursorRow << 2) + 3] = (fields[4] << 16 << 4) / 16;
                                                    cursorRow++;
                                                }
                                                continue;
                                            case 9:
                                                // At most ballSprites.length (100) balls are kept.
                                                // The sprite sheet is sprites2[fields[3] + 8].
                                                if (enemyCount < ballSprites.length) {
                                                    Sprite ball = new Sprite(sprites2[fields[3] + 8], 0, 0, null);
                                                    ball.flags = fields[5];
                                                    ball.setSequence(fields[4]);
                                                    ballSprites[enemyCount] = ball;
                                                    enemyPos[enemyCount][0] = (fields[1] << 16 << 4) / 16;
                                                    enemyPos[enemyCount][1] = (fields[2] << 16 << 4) / 16;
                                                    enemyCount++;
                                                }
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                    // Slot 0 is reserved for the target point, and the collected
                                    // points fill slots 1 and up in file order.
                                    cellsA = new int[listLength = points.size() + 1][];
                                    for (int i = 1; i < cellsA.length; i++) {
                                        cellsA[i] = (int[]) points.elementAt(i - 1);
                                    }
                                    // order the points by their y coordinate
                                    for (int i = listLength - 1; i >= 1; i--) {
                                        // After each pass, cellsA[i] holds the largest y among
                                        // slots 1..i, giving ascending y. Slot 0 is left out.
                                        for (int j = i - 1; j >= 1; j--) {
                                            if (cellsA[i][1] < cellsA[j][1]) {
                                                for (int k = 0; k < 3; k++) {
                                                    int swap = cellsA[i][k];
                                                    cellsA[i][k] = cellsA[j][k];
                                                    cellsA[j][k] = swap;
                                                }
                                            }
                                        }
                                    }
                                    cellsA[0] = new int[3];
                                    // Relies on a kind 1 record having set targetPos2. startPos,
                                    // used just below, likewise needs a kind 1 start record.
                                    copyPoint(cellsA[0], targetPos2);
                                    eventBytes = null;
                                    sortRows();
                                    bannerOffset = carRenderer.pointX(0);
                                    hitHeight = carRenderer.pointY(0);
                                    stepX = absValue(startPos[1] - targetPos2[1]);
                                    stepY = absValue(carRenderer.frameY(0, 0 + difficulty) - carRenderer.frameY(0, 3));
                                    speedFixed = divFixed(stepY << 16, stepX);
                                    dirX2 = absValue(carRenderer.frameX(0, 0 + difficulty)) - (divFixed(speedFixed, startPos[0]) >> 16);
                                    dirY3 = absValue(carRenderer.frameY(0, 0 + difficulty)) - (divFixed(speedFixed, startPos[1]) >> 16);
                                    if (pixelBuffer[levelIndex] == 2) {
                                        dirX2 = -absValue(carRenderer.frameX(0, 0 + difficulty)) - (divFixed(speedFixed, startPos[0]) >> 16);
                                    }
                                    // half of 160 and of 120, in fixed point
                                    focusX = ((divFixed(speedFixed, (160 << 4) / 16 << 16 >> 1) << 4) / 16) >> 16;
                                    focusY = ((divFixed(speedFixed, (120 << 4) / 16 << 16 >> 1) << 4) / 16) >> 16;
                                    setupView();
                                    break;
                                }
                                case 5:
                                    // Each byte layer is converted to shorts and its source
                                    // dropped before the next conversion, to keep peak memory to
                                    // one pair of arrays at a time.
                                    keyTable = bytesToShorts(headerBytes);
                                    headerBytes = null;
                                    System.gc();
                                    pendingTiles = bytesToShorts(metaBytes);
                                    metaBytes = null;
                                    System.gc();
                                    animMap = bytesToShorts(extraBytes);
                                    extraBytes = null;
                                    System.gc();
                                    System.gc();
                                    break;
                                case 7:
                                    // Runs in load step 7, after keyTable and animMap were built
                                    // in step 5.
                                    keyTable = mergeLayers(keyTable, animMap);
                                    System.gc();
                                    break;
                                case 8:
                                    loadTables(keyTable, cellIds);
                                    loadTables(animMap, journalBytes);
                                    // A byte of -1 stays -1 as a marker. Any other byte is read
                                    // unsigned, so -56 becomes 200.
                                    collisionMap = new short[journalBytes.length];
                                    for (int i = 0; i < journalBytes.length; i++) {
                                        if (journalBytes[i] != -1) {
                                            collisionMap[i] = (short) (journalBytes[i] & 255);
                                        } else {
                                            collisionMap[i] = -1;
                                        }
                                    }
                                    journalBytes = null;
                                    buildTileBits(animMap);
                                    break;
                                case 9:
                                    // A fresh cache is made for every load, so no entries carry
                                    // over from an earlier course.
                                    cache2 = new Hashtable();
                                    objectCount = lookupFlags.length;
                                    compressTiles(keyTable);
                                    // keyTable is rebuilt from pendingTiles in load step 10, so it
                                    // must not be used in between.
                                    keyTable = null;
                                    System.gc();
                                    break;
                                case 10:
                                    keyTable = initLayers(pendingTiles);
                                    loadTables(keyTable, descBytes);
                                    break;
                                case 62:
                                    compactTiles();
                                    break;
                                case 63:
                                    // Course size in 16.16 pixels, at 16 pixels per cell. For
                                    // example, a width of 20 cells gives 320 << 16.
                                    stage = mapWidth << 4 << 16;
                                    mapHeight = mapHeight2 << 4 << 16;
                                    headerBytes = null;
                                    keyTable = null;
                                    metaBytes = null;
                                    pendingTiles = null;
                                    extraBytes = null;
                                    animMap = null;
                                    chunkData = null;
                                    eventBytes = null;
                                    System.gc();
                                    // Set before initRound, which runs with the course data now in
                                    // place.
                                    inResults = true;
                                    initRound();
                                    break;
                                case 64:
                                    loadResources2();
                                    break;
                                default:
                                    break;
                            }
                            // steps 11 to 60 each prepare five tiles
                            if (loadStep >= 11 && loadStep < 61) {
                                loadStep -= 11;
                                int first = loadStep * 5;
                                prepareTiles(first);
                                prepareTiles(first + 1);
                                prepareTiles(first + 2);
                                prepareTiles(first + 3);
                                prepareTiles(first + 4);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    break;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static int cellValue(int col, int row) {
        // The table is laid out in rows of 7 columns. For example, (2, 1) reads entry 9.
        return cellTable[row * 7 + col];
    }

    /**
     * An index is usable only within getMinIndex()..getMaxIndex() and within the 11 entries 0..10.
     */
    private static boolean isBlocked(int index) {
        if (index >= getMinIndex() && index <= getMaxIndex() && index >= 0 && index < 11) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts at the lowest usable index, then moves up through usable indices while their adjusted
     * value is at least minValue. It stops at the first one below minValue. If no index is usable,
     * selected ends at 11.
     */
    private static void selectNearestCell(int minValue) {
        int selected;
        // With the ranges below (9..10 in water, otherwise 0..8 or 3..8), this loop stops at once
        // on getMinIndex() as long as both water tests agree.
        for (selected = getMinIndex(); selected < 11 && isBlocked(selected); selected++) {
        }

        for (int next = selected + 1; next < 11; next++) {
            if (!isBlocked(next)) {
                if (adjustedValue(next) < minValue) {
                    break;
                }
                selected = next;
            }
        }

        setHole(selected);
        computeZoom();
    }

    private static int getMinIndex() {
        // In water only indices 9 and 10 are usable.
        if (isWaterAt(playerPos2)) {
            return 9;
        }
        // Uses the whole-cell part of the 16.16 position. Ground nibbles 3, 0 and 6 start the
        // range at 3, and any other nibble allows the full 0..8.
        if (lowNibbleAtCell(playerPos2[0] >> 16, playerPos2[1] >> 16) != 3
                && lowNibbleAtCell(playerPos2[0] >> 16, playerPos2[1] >> 16) != 0
                && lowNibbleAtCell(playerPos2[0] >> 16, playerPos2[1] >> 16) != 6) {
            return 0;
        }
        return 3;
    }

    private static int getMaxIndex() {
        if (isWaterAt(playerPos2)) {
            return 10;
        } else {
            return 8;
        }
    }

    private static int scorePath(int arg0, int arg1, int arg2, int[] from, int[] to, boolean flag0, boolean flag1,
            boolean flag2, boolean flag3, boolean flag4, boolean flag5, int unused) {
        int angle = angleOf(to[0] - from[0], to[1] - from[1]);
        // aimLocked is true only for the duration of stepCar and is cleared on a normal return. An
        // exception from stepCar would leave it set.
        aimLocked = isWaterAt(from);
        int result = stepCar(arg0, arg1, arg2, from, angle, flag0, flag1, flag2, flag3, flag4, flag5, 6553);
        aimLocked = false;
        return result;
    }
}
