import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] pixelBuffer;
    private static int gameState;
    private static int subState;
    private static int frameCount;
    private static int menuSelection;
    private static int menuScroll;
    private static SpriteSheet titleSheet;
    private static SpriteSheet fontSheet;
    private static SpriteSheet iconSheet;
    private static SpriteSheet panelSheet;
    private static SpriteSheet arrowSheet;
    private static SpriteSheet cursorSheet;
    private static SpriteSheet backgroundSheet;
    private static int keyState;
    private static int keyPressed;
    private static int tickCount;
    private static int loadProgress;
    private static int[] keyBuffer;
    private static SpriteSheet[] sprites2;
    public static boolean paused;
    private static int[] palette;
    private static Random random;
    private static short[] sineTable;
    private static byte[] angleTable;
    private static Sprite[] sprites;
    private static int[] flags;
    private static int firstDirty;
    private static int currentLevel;
    private static int[] currentPos;
    private static int[] flags2;
    private static boolean[] active;
    private static int[] bestScores;
    private static int[] bounds;
    private static int[] cellCounts;
    private static byte[] cityData;
    private static int levelIndex;
    private static int lives;
    private static int activeSlot;
    private static byte[][] tileData;
    private static int[] deltaValues;
    private static int[] bestScores2;
    private static int[][] pathPoints;
    private static byte[] buttonStates;
    private static int[] playerPos2;
    private static int[] targetPos;
    private static int bobOffset;
    private static byte difficulty2;
    private static boolean hasTarget;
    private static int[][] unitStats;
    private static int[] startPos;
    private static int[] targetPos2;
    private static int[] hitRects;
    private static int cursorRow;
    private static int cursorCol;
    private static int[][] eventData;
    private static Sprite[] ballSprites;
    private static int[][] enemyPos;
    private static int[][] enemyData;
    private static int[] menuTimers;
    private static int[] menuOffsets;
    private static int[] menuWidths;
    private static int controlMode;
    private static byte[] cellIds;
    private static byte[] cellRotation;
    private static SpriteSheet activeTiles;
    private static byte[] blockData;
    private static short[] tileHeights;
    private static byte[] collision;
    private static SpriteSheet frontLayer;
    private static short[] collisionMap;
    private static byte[] chunkData;
    private static byte[] lookupFlags;
    private static short[] altTiles;
    private static SpriteSheet currentSprite;
    private static int ammoCount;
    private static short[] cellStyles;
    private static int[] ballPosX;
    private static int[] ballPosY;
    private static byte[] ballMoved;
    private static int[][] cacheA;
    private static int[][] cacheB;
    private static int actionCount;
    private static short[] layoutData;
    private static SpriteSheet bgSprite;
    private static SpriteSheet ballSprite;
    private static SpriteSheet cannonSprite;
    private static SpriteSheet buttonLayer;
    private static SpriteSheet alternateLook;
    private static SpriteSheet overlayLayer;
    private static short[] baseIndices;
    private static short[] biases;
    private static int[][] pathNodes;
    private static byte[] cellValues;
    private static int[] rowScratch;
    private static SpriteSheet carRenderer;
    private static int[] shadeBuffer;
    private static short[] heights;
    private static int[] lineStartX;
    private static int[] lineStartY;
    private static int[] lineEndX;
    private static int[] lineEndY;
    private static Sprite cursorSprite;
    private static int[] playerPos;
    private static int[] aimBase;
    private static Sprite anim1;
    private static Sprite anim2;
    private static Sprite anim3;
    private static boolean autoMode;
    private static int[][] cellsA;
    private static int[][] gridC;
    private static int[] blendBuffer;
    private static short[] tileA;
    private static short[] tileB;
    private static String titleText;
    private static String statusText3;
    private static String[] textLines;
    private static int depth;
    private static boolean cheatMode;
    private static short savedOptions;
    private static int[] order;
    private static int bestScore3;
    private static boolean loadingResource;
    public static Graphics screenGraphics = null;

    // Angle of (dx, dy) in 4096 steps per turn, looked up in the arctangent table.
    private static int angleOf(int dx, int dy) {
        // Works in whole units of 256, so an offset under 256 on both axes reads as zero and
        // returns 1024.
        int x = dx >> 8;
        int z = -(dy >> 8);
        // Straight up (z >= 0, including a zero vector) is 1024 and straight down is 3072; z is dy
        // negated, so up means negative dy.
        if (x == 0) return z >= 0 ? 1024 : 3072;
        if (x > 0) {
            if (z >= 0) {
                // Dividing the smaller axis by the larger keeps the index in 0..512, with 512 at
                // 45 degrees, so angleTable needs 513 entries; each entry counts two steps.
                if (x >= z) { int i = (z << 9) / x; return ((angleTable[i] & 0xFF) << 1) + 1; }
                int i = (x << 9) / z; return 1023 - ((angleTable[i] & 0xFF) << 1);
            }
            int az = -z;
            if (x >= az) { int i = (az << 9) / x; return 4095 - ((angleTable[i] & 0xFF) << 1); }
            int i = (x << 9) / az; return 3073 + ((angleTable[i] & 0xFF) << 1);
        }
        int ax = -x;
        if (z >= 0) {
            if (ax >= z) { int i = (z << 9) / ax; return 2047 - ((angleTable[i] & 0xFF) << 1); }
            int i = (ax << 9) / z; return 1025 + ((angleTable[i] & 0xFF) << 1);
        }
        int az = -z;
        if (ax >= az) { int i = (az << 9) / ax; return 2049 + ((angleTable[i] & 0xFF) << 1); }
        int i = (ax << 9) / az; return 3071 - ((angleTable[i] & 0xFF) << 1);
    }

    private static int randomRange(int min, int maxInclusive) {
        // Both ends are inclusive: (-2, 3) gives a range of 6 values.
        int range = maxInclusive - min + 1;
        return min + absValue(random.nextInt()) % range;
    }

    /**
     * Keeps firstDirty at the lowest slot, from windowSize up, that lacks the 0x20000 in-use flag;
     * it is 0x2c (44) when every slot from there is in use.
     */
    private static void markDirty(int windowSize) {
        if (windowSize < firstDirty) {
            firstDirty = windowSize;
        }
        for (; firstDirty < 0x2c; firstDirty++) {
            if ((flags[firstDirty] & 0x20000) != 0) continue;
            break;
        }
    }

    /**
     * Layer 0 also swaps the shared level sheet when maxPixelCount differs from currentLevel;
     * other layers use maxPixelCount directly as an index into sprites2.
     */
    private static void setLayer(int layerId, int maxPixelCount, int priority, int mode) {
        if (layerId == 0) {
            if (currentLevel == maxPixelCount) {
                return;
            }
            currentLevel = maxPixelCount;
            boolean useHQ = maxPixelCount - 9 > 1;
            // Folds the level to sheet slot 9 or 10 by parity: 11 gives 9 and 12 gives 10; values
            // above 10 also replace the sheet's data.
            maxPixelCount = 9 + (maxPixelCount - 9) % 2;
            openResource2("/12");
            // Only one of slots 9 to 12 holds a sheet at a time.
            sprites2[9] = null;
            sprites2[10] = null;
            sprites2[11] = null;
            sprites2[12] = null;
            sprites2[maxPixelCount] = loadSprite(maxPixelCount, 0, false, false);
            if (useHQ) {
                closeResource();
                openResource2("/1");
                loadingResource = true;
                // After folding, this is section 34 or 35.
                byte[] data = readSectionBytes(maxPixelCount + 34 - 9);
                sprites2[maxPixelCount].setData(0, data);
                sprites2[maxPixelCount].setMode(0);
            }
            currentSprite = sprites2[maxPixelCount];
            closeResource();
            loadingResource = false;
        }
        if (sprites[layerId] == null) {
            sprites[layerId] = new Sprite();
        }
        sprites[layerId].attach(sprites2[maxPixelCount], priority);
        sprites[layerId].setFlags(0);
        // The low byte of mode is dropped; 0x20000 marks the slot in use.
        mode &= 0xffffff00;
        flags[layerId] = 0x20000 | mode;
        // Filling the first free slot moves firstDirty on to the next free one.
        if (layerId == firstDirty) {
            markDirty(layerId);
        }
    }

    private static void clearLayer(int layerId) {
        sprites[layerId] = null;
        flags[layerId] = 0;
        // Emptying a slot may lower firstDirty back to it.
        markDirty(layerId);
    }

    private static void drawLayer(int layerId, Graphics g, int x, int y) {
        boolean active = (flags[layerId] & 0x20000) != 0;
        if (!active) return;

        paintLayer(layerId, g, x, y);
        // Advancing after painting shows the current frame first.
        updateLayer(layerId);
    }

    private static void updateLayer(int layerId) {
        if (cheatMode) return;
        if (sprites[layerId] == null) {
            return;
        }
        // When isPlaying() is true, 0x80000 removes the layer and 0x40000 keeps it advancing;
        // without either flag the layer holds its frame. cheatMode holds every layer.
        if (sprites[layerId].isPlaying()) {
            if ((flags[layerId] & 0x80000) != 0) {
                clearLayer(layerId);
                return;
            }
            if ((flags[layerId] & 0x40000) == 0) {
                return;
            }
        }
        sprites[layerId].advance();
    }

    private static void paintLayer(int layerId, Graphics g, int x, int y) {
        if (sprites[layerId] == null) {
            return;
        }
        if (layerId == 0) {
            // Only layer 0 is shifted by bobOffset.
            x += bobOffset;
        }
        sprites[layerId].play(x, y);
        sprites[layerId].render();
    }

    private static boolean isLayerDone(int layerId) {
        if (sprites[layerId] == null) {
            // An empty slot counts as done.
            return true;
        }
        return sprites[layerId].isPlaying();
    }

    /**
     * Positions have 10 fraction bits. Flag 4 freezes the entry; flag 1 steps by cellCounts on
     * each call and snaps onto bounds when less than one step is left, so it never overshoots.
     * Returns whether the entry is still moving.
     */
    private static boolean advancePosition(int entityIndex) {
        if ((flags2[entityIndex] & 4) != 0) {
            return false;
        }
        if ((flags2[entityIndex] & 1) != 0
                && active[entityIndex]) {
            if (absValue(currentPos[entityIndex] - bounds[entityIndex]) < absValue(cellCounts[entityIndex])) {
                currentPos[entityIndex] = bounds[entityIndex];
            } else {
                currentPos[entityIndex] += cellCounts[entityIndex];
            }
            if (currentPos[entityIndex] == bounds[entityIndex]) {
                active[entityIndex] = false;
            }
        }
        return active[entityIndex];
    }

    /**
     * Flag 4 places the entry on its target at once. With flag 1, velocity 64 (also used for 0)
     * gives 1024 / 64 = 16 calls, so moving from 0 to type 5 (5120) steps 320 each time.
     */
    private static void initPos(int entityIndex, int type, int targetValue, int velocity) {
        active[entityIndex] = (targetValue & 0x4) == 0;
        if (!active[entityIndex]) {
            currentPos[entityIndex] = type << 10;
        }
        bestScores[entityIndex] = currentPos[entityIndex];
        bounds[entityIndex] = type << 10;
        flags2[entityIndex] = targetValue;
        if ((targetValue & 1) != 0) {
            if (velocity == 0) {
                velocity = 64;
            }
            int totalTime = 1024 / velocity;
            cellCounts[entityIndex] = (bounds[entityIndex] - bestScores[entityIndex]) / totalTime;
        }
    }

    private static int getPos(int entityIndex) {
        return currentPos[entityIndex] >> 10;
    }

    /**
     * Stops sound and drops level data so System.gc can reclaim it; sprites2[9..12] and
     * currentSprite are kept.
     */
    private static void releaseResources() {
        SoundPlayer.enqueueStop();
        hasTarget = false;
        cellIds = null;
        blockData = null;
        cellRotation = null;
        activeTiles = null;
        frontLayer = null;
        tileHeights = null;
        collision = null;
        overlayLayer = null;
        baseIndices = null;
        biases = null;
        collision = null;
        collisionMap = null;
        chunkData = null;
        lookupFlags = null;
        altTiles = null;
        bgSprite = null;
        shadeBuffer = null;
        heights = null;
        lineEndY = null;
        lineEndX = null;
        lineStartX = null;
        lineStartY = null;
        eventData = null;
        enemyPos = null;
        ballSprites = null;
        anim1 = null;
        anim2 = null;
        anim3 = null;
        cellsA = null;
        startPos = null;
        targetPos2 = null;
        for (int i = 0; i < pathNodes.length; i++)
            pathNodes[i] = null;
        for (int i = 0; i < 2; i++) {
            cacheB[i] = null;
            cacheA[i] = null;
        }
        playerPos = null;
        aimBase = null;
        for (int i = 0; i < gridC.length; i++)
            gridC[i] = null;
        titleText = null;
        statusText3 = null;
        tileA = null;
        tileB = null;
        carRenderer = null;
        rowScratch = null;
        blendBuffer = null;
        buttonLayer = null;
        alternateLook = null;
        carRenderer = null;
        sprites2[2] = null;
        sprites2[0] = null;
        sprites2[1] = null;
        ballSprite = null;
        cannonSprite = null;
        System.gc();
    }

    private static byte getCurrentUnitData(int unitIdx) {
        return getUnitData(levelIndex, unitIdx);
    }

    /**
     * cityData holds rows of 18 cells selected by pixelBuffer; a type-2 entry takes even cells
     * from row 0 and odd cells from row 1, so cell 3 reads cityData[21].
     */
    private static byte getUnitData(int layerIdx, int cellIdx) {
        if (pixelBuffer[layerIdx] == 2 && cellIdx % 2 == 0)
            return cityData[cellIdx + 0];
        if (pixelBuffer[layerIdx] == 2 && cellIdx % 2 == 1)
            return cityData[cellIdx + 18];
        return cityData[pixelBuffer[layerIdx] * 18 + cellIdx];
    }

    // Stores the value in the low 6 bits and its trend (2 = rose, 1 = fell) in the top 2 bits.
    private static void setSlotValue(int slotIdx, int value) {
        int trend = 0;
        // There is no trend on the first round (depth 0); values keep 6 bits, 0..63.
        if (depth > 0) {
            int current = getSlotValue(slotIdx);
            if (current < value)
                trend = 2;
            else if (current > value)
                trend = 1;
        }
        buttonStates[slotIdx] = (byte) ((value & 0x3F) | (trend << 6));
    }

    private static int getSlotValue(int slotIdx) {
        return buttonStates[slotIdx] & 0x3F;
    }

    private static void saveState(int index) {
        ballPosX[index] = playerPos2[0];
        ballPosY[index] = playerPos2[1];
        ballMoved[index] = difficulty2;
    }

    private static void restoreState(int index) {
        int posX = ballPosX[index];
        int posY = ballPosY[index];
        // Height is looked up again rather than stored; setting both playerPos2 and targetPos
        // leaves no move pending.
        int posZ = boundedTileIndex(posX, posY);
        setVec3(playerPos2, posX, posY, posZ);
        setVec3(targetPos, posX, posY, posZ);
        difficulty2 = ballMoved[index];
    }

    private static int unitSize(int playerNum) {
        switch (playerNum) {
            case 1:
                return 2;
            case 0:
            case 2:
                return 4;
            case 3:
            case 4:
                return 1;
        }
        // Unknown counts give -1, which skips the ranking below.
        return -1;
    }

    private static void computeScores(int playerNum) {
        int currentDepth = depth;
        int size = unitSize(playerNum);
        if (size == 2) {
            for (int i = 0; i < size; i++) {
                tileData[i][currentDepth] = cellValues[i];
                deltaValues[i] += tileData[i][currentDepth];
                // Scores 1000 when the value plus the level's unit data is 1; otherwise a positive
                // value v costs 100 v and a value v of 0 or less earns (|v| + 1) * 200, so -2
                // gives 600.
                if (tileData[i][currentDepth] + getUnitData(levelIndex, currentDepth) == 1)
                    bestScores2[i] += 1000;
                else {
                    bestScores2[i] += cellValues[i] > 0 ? -cellValues[i] * 100 : (Math.abs(cellValues[i]) + 1) * 200;
                }
            }
        } else if (size == 4) {
            tileData[0][currentDepth] = cellValues[0];
            deltaValues[0] += tileData[0][currentDepth];
            bestScores2[0] += actionCount;
            // pathPoints keeps the lowest value seen for this cell.
            if (pathPoints[ammoCount][currentCellIndex()] > cellValues[0])
                pathPoints[ammoCount][currentCellIndex()] = cellValues[0];
            for (int i = 1; i < size; i++) {
                // Sum of the four 4-bit fields, 0..60; it selects the first unitStats row whose
                // threshold is at least this sum, clamped to the last row.
                int nibbleSum = (cellStyles[i] & 0xF) + ((cellStyles[i] >> 4) & 0xF) + ((cellStyles[i] >> 8) & 0xF)
                        + ((cellStyles[i] >> 12) & 0xF);
                int j = 0;
                for (j = 0; j < unitStats.length && nibbleSum > unitStats[j][0]; j++)
                    ;
                if (j >= unitStats.length)
                    j = unitStats.length - 1;
                // unitStats rows come in blocks of 5 per activeSlot; columns 1 and 2 are the
                // inclusive bounds of the random value.
                int d = randomRange(unitStats[j + activeSlot * 5][1], unitStats[j + activeSlot * 5][2]);
                tileData[i][currentDepth] = (byte) d;
                deltaValues[i] += tileData[i][currentDepth];
                bestScores2[i] += tileData[i][currentDepth] > 0 ? -tileData[i][currentDepth] * 100
                        : (Math.abs(tileData[i][currentDepth]) + 1) * 200;
            }
        } else {
            tileData[0][currentDepth] = cellValues[0];
            deltaValues[0] += tileData[0][currentDepth];
            bestScores2[0] += actionCount;
        }
        bestScore3 = bestScores2[0];
        size = unitSize(lives);
        if (size > 1) {
            // Rank the units: lowest total first, ties broken by the higher score; tied units share a rank.
            int[] done = new int[size];
            for (int i = 0; i < done.length; i++)
                done[i] = -1;
            boolean completed = false;
            int k = 0;
            int lastDone = -1;
            while (!completed) {
                if (lastDone >= 0) {
                    int slotValue = getSlotValue(lastDone);
                    int total = deltaValues[lastDone];
                    for (int i = 0; i < size; i++) {
                        if (done[i] < 0 && deltaValues[i] == total
                                && bestScores2[i] > bestScores2[lastDone]) {
                            done[i] = slotValue;
                            setSlotValue(i, slotValue);
                            order[k++] = i;
                        }
                    }
                    lastDone = -1;
                } else {
                    int i;
                    for (i = 0; i <= done.length - 1 && done[i] >= 0; i++)
                        ;
                    if (i > done.length - 1) {
                        completed = true;
                    } else {
                        int j = i;
                        for (i = 0; i < size; i++)
                            if (done[i] < 0 && i != j) {
                                if (deltaValues[j] > deltaValues[i])
                                    j = i;
                                else if (deltaValues[j] == deltaValues[i] && bestScores2[j] < bestScores2[i])
                                    j = i;
                            }
                        // The rank is stored as the slot value, so its trend compares against the
                        // previous round; order[k] lists units by rank.
                        done[j] = k;
                        setSlotValue(j, k);
                        order[k++] = j;
                        lastDone = j;
                    }
                }
            }
        }
    }

    /**
     * Bubble sort of the first cursorCol rows by column 1, swapping all 11 columns of each row;
     * findRow depends on this order.
     */
    private static void sortRows() {
        for (int j = cursorCol - 1; j >= 0; --j)
            for (int k = 1; k <= j; ++k) {
                if (eventData[k - 1][1] > eventData[k][1])
                    for (int m = 0; m < 11; m++) {
                        int temp = eventData[k - 1][m];
                        eventData[k - 1][m] = eventData[k][m];
                        eventData[k][m] = temp;
                    }
            }
    }

    /**
     * Returns the first row whose column 1 is greater than targetRow, or cursorCol if none; rows
     * must be sorted by sortRows and at least one must exist. Keys 10, 20, 30 with target 20 give
     * 2; target 35 gives 3.
     */
    private static int findRow(int targetRow) {
        int lo = 0;
        int hi = cursorCol - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (targetRow >= eventData[mid][1])
                lo = mid;
            else
                hi = mid;
        }
        if (eventData[lo][1] > targetRow)
            return lo;
        if (eventData[hi][1] > targetRow)
            return hi;
        return hi + 1;
    }

    /**
     * hitRects holds cursorRow rectangles as x, y, width, height with inclusive edges; water never
     * counts as inside.
     */
    private static boolean isInRect(int[] pos) {
        if (isWaterAt(pos)) {
            return false;
        }
        for (int i = 0; i < cursorRow; i++) {
            int bbA = hitRects[(i << 2) + 0];
            int bbB = hitRects[(i << 2) + 2];
            if (pos[0] >= bbA && pos[0] <= bbA + bbB) {
                bbA = hitRects[(i << 2) + 1];
                bbB = hitRects[(i << 2) + 3];
                if (pos[1] >= bbA && pos[1] <= bbA + bbB)
                    return true;
            }
        }
        return false;
    }

    private static void sweepCollision(int[] out, int[] pos, int[] vel) {
        // Widens the search by 0x480000 (72 in 16.16) on each side so rows whose shapes reach into
        // the path are included.
        int startJ = findRow(pos[1] - 0x480000);
        int endJ = findRow(vel[1] + 0x480000);
        // Scans rows from the start side toward the end side and stops at the first hit; out[0]
        // stays 0 when nothing is hit.
        if (startJ < endJ) {
            for (int j = startJ; j < endJ; ++j) {
                if (testSweep(out, pos, vel, j))
                    return;
            }
        } else {
            for (int j = startJ - 1; j >= endJ; --j) {
                if (testSweep(out, pos, vel, j))
                    return;
            }
        }
        out[0] = 0;
    }

    private static boolean testSweep(int[] out, int[] pos, int[] vel, int rowIndex) {
        out[0] = 0;
        setVec3(menuTimers, eventData[rowIndex][0], eventData[rowIndex][1], 0);
        // Box shape 3 is the broad test; menuTimers holds the row's position as the shape centre.
        sweepRule(out, 3, pos, vel, menuTimers);
        if (out[0] == 0)
            return false;
        switch (eventData[rowIndex][3]) {
            case 0:
            case 0x1f:
                // No precise test when the player is within enemyData[1][1] of the object or
                // column 9 is 0xd.
                if (distanceBetween(playerPos2, menuTimers) < enemyData[1][1] || eventData[rowIndex][9] == 0xd)
                    break;
                sweepRule(out, 1, pos, vel, menuTimers);
                if (out[0] == 1) {
                    out[1] = rowIndex;
                    return true;
                }
                break;
            case 1:
                if (isWaterAt(playerPos2))
                    break;
                sweepRule(out, 2, pos, vel, menuTimers);
                if (out[0] == 1) {
                    out[1] = rowIndex;
                    // Shape 2 hits set out[6] to 0x10000 instead of the circle's 0x4000.
                    out[6] = 0x10000;
                    return true;
                }
                break;
        }
        out[1] = -1;
        return false;
    }

    // Tests the segment vel -> msg against shape 'pos' centred at offset: type 1 is a circle, type 3 a box.
    private static void sweepRule(int[] out, int pos, int[] vel, int[] msg, int[] offset) {
        switch (enemyData[pos][0]) {
            case 1: {
                int lo = enemyData[pos][2] << 16;
                int hi = enemyData[pos][3] << 16;
                // Both ends below the bottom, or both above the top, of the circle's height range
                // means no hit.
                if (vel[2] < lo && msg[2] < lo) {
                    out[0] = 0;
                    return;
                }
                if (vel[2] > hi && msg[2] > hi) {
                    out[0] = 0;
                    return;
                }
                long diffVelX = vel[0] - offset[0];
                long diffVelY = vel[1] - offset[1];
                long diffMsgX = msg[0] - offset[0];
                long diffMsgY = msg[1] - offset[1];
                long r = enemyData[pos][1] << 16;
                // Cheap box reject before the quadratic.
                if ((diffVelX < -r && diffMsgX < -r) || (diffVelX > r && diffMsgX > r)
                        || (diffVelY < -r && diffMsgY < -r) || (diffVelY > r && diffMsgY > r)) {
                    out[0] = 0;
                    return;
                }
                diffVelX >>= 8;
                diffVelY >>= 8;
                diffMsgX >>= 8;
                diffMsgY >>= 8;
                r >>= 8;
                // Solves |start + t*d - centre| = r for t; a and b are the quadratic's terms and c
                // its discriminant, and the shift by 8 above keeps b*b inside a long.
                long a = (diffMsgX - diffVelX) * (diffMsgX - diffVelX)
                        + (diffMsgY - diffVelY) * (diffMsgY - diffVelY);
                long b = ((diffMsgX - diffVelX) * diffVelX + (diffMsgY - diffVelY) * diffVelY) << 1;
                long c = b * b - ((diffVelX * diffVelX + diffVelY * diffVelY - r * r) * a << 2);
                if (c < 0L) {
                    out[0] = 0;
                    return;
                }
                // A zero-length segment does not travel, so there is no contact.
                if (a == 0L) {
                    out[0] = 0;
                    return;
                }
                long sqrtC = sqrtLong(c);
                // Roots are scaled so the segment runs from t = 0 to t = 1024: (-b ± sqrt c) *
                // 1024 / (2a) is what the shift by 9 and the division give.
                long minT = ((-b + sqrtC) << 9) / a;
                long maxT = ((-b - sqrtC) << 9) / a;
                if (minT > maxT) {
                    long temp = minT;
                    minT = maxT;
                    maxT = temp;
                }
                // Both roots outside 0..1024 means the circle is missed within this segment.
                if (minT > 1024L || maxT < 0L) {
                    out[0] = 0;
                    return;
                }
                // The start already lies inside the circle, so contact is at the start point.
                if (minT < 0L)
                    minT = 0L;
                // Overwrites the caller's end point with the contact point, converted back from 8
                // to 16 fraction bits; z is left as it was.
                msg[0] = (int) (vel[0] + (((diffMsgX - diffVelX) * minT / 1024L) << 8));
                msg[1] = (int) (vel[1] + (((diffMsgY - diffVelY) * minT / 1024L) << 8));
                menuWidths[0] = msg[0] - offset[0];
                menuWidths[1] = msg[1] - offset[1];
                menuWidths[2] = 0;
                // The normal is the unit vector from the centre to the contact minus the unit
                // travel direction, renormalised, so it leans back against the motion.
                normalizeVec3(menuWidths);
                menuOffsets[0] = msg[0] - vel[0];
                menuOffsets[1] = msg[1] - vel[1];
                menuOffsets[2] = 0;
                normalizeVec3(menuOffsets);
                menuWidths[0] -= menuOffsets[0];
                menuWidths[1] -= menuOffsets[1];
                normalizeVec3(menuWidths);
                out[0] = 1;
                out[1] = 0;
                out[2] = msg[0];
                out[3] = msg[1];
                out[4] = msg[2];
                out[7] = menuWidths[0];
                out[8] = menuWidths[1];
                out[9] = menuWidths[2];
                out[6] = 0x4000;
                break;
            }
            case 3: {
                // 0x8000 is one half in 16.16, so these are the box edges around the centre.
                int x = offset[0] - mulFixed(enemyData[pos][1] << 16, 0x8000);
                int z = offset[0] + mulFixed(enemyData[pos][1] << 16, 0x8000);
                int y = offset[1] - mulFixed(enemyData[pos][2] << 16, 0x8000);
                int y2 = offset[1] + mulFixed(enemyData[pos][2] << 16, 0x8000);
                int temp = vel[0];
                int x2 = msg[0];
                int z2 = vel[1];
                int y3 = msg[1];
                // Rejects only when both ends lie beyond the same edge, so a segment passing near
                // a corner can still report a hit; no contact point is filled in.
                if ((temp < x && x2 < x) || (temp > z && x2 > z)
                        || (z2 < y && y3 < y) || (z2 > y2 && y3 > y2)) {
                    out[0] = 0;
                    return;
                }
                out[0] = 1;
                break;
            }
        }
    }

    private static void setPendingIndex(int value) {
        controlMode = value;
        autoMode = true;
    }
}
