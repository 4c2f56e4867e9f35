import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] sideModes;
    private static int gameState;
    private static int gameSubState;
    private static int viewX;
    private static int viewY;
    private static SpriteSheet hudSheet;
    private static SpriteSheet fontSheet;
    private static SpriteSheet iconSheet;
    private static SpriteSheet effectSheet;
    private static SpriteSheet[] sheets;
    private static boolean paused;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int menuIndex;
    private static int[] scores;
    private static GameObject[] objects;
    private static int cursorX;
    private static int cursorY;
    private static int turnCount;
    private static int levelIndex;
    private static int levelStage;
    private static int[][] pathNodes;
    private static int currentSide;
    private static int[] savedPosition;
    private static int[] ballPosition;
    private static byte hitCount;
    private static int[] startPosition;
    private static int[] targetPosition;
    private static int scrollX;
    private static int scrollY;
    private static boolean inputLocked;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int mapColumns;
    private static int mapRows;
    private static byte[] layerTiles;
    private static byte[] layerFlips;
    private static SpriteSheet layerSheet;
    private static byte[] layerTileAttrs;
    private static short[] groundTiles;
    private static byte[] groundTileSource;
    private static byte[] groundFlips;
    private static short[] shadeMap;
    private static byte[] shadeFlips;
    private static byte[] slopeDirections;
    private static short[] shadeMasks;
    private static int messageId;
    private static int[] sideFlags;
    private static SpriteSheet shadeSheet;
    private static short[] pendingTiles;
    private static int groundTileCount;
    private static Hashtable groundVariants;
    private static short[] groundBaseTiles;
    private static short[] shadeFrameIds;
    private static int[][] shotHistory;
    private static int shotCount;
    private static int replayIndex;
    private static int undoCount;
    private static int shotResult;
    private static int ruleMode;
    private static int maxDistance;
    private static byte[] sideScores;
    private static int nextState;
    private static GameObject activeObject;
    private static GameObject targetObject;
    private static int[] transX;
    private static int[] transY;
    private static int[] transVelX;
    private static int[] transVelY;
    private static int[] transDirX;
    private static int[] transDirY;
    private static int[] transFrames;
    private static int[] transTargetX;
    private static int[] transTargetY;
    private static int[] transBounces;
    private static int transCount;
    private static int transState;
    private static int transDamping;
    private static int transDelay;
    private static int transSpring;
    private static SpriteSheet transSheet;
    private static SpriteSheet transAltSheet;
    private static int[] transPalettes;
    private static int transAltPalette;
    private static int transAltStart;
    private static int transPaletteIndex;
    private static boolean transFlag;
    private static int targetCount;
    private static int[][] targets;
    private static int[][] aimSettings;
    private static int targetIndex;
    private static int aimPower;
    private static int aimLevel;
    private static int aiPhase;
    private static int[] aiTarget;
    private static boolean aimReady;
    private static int aimDistance;
    private static int aimStrength;
    private static int aimAngle;
    private static int aimStep;
    private static int aimDeltaX;
    private static int aimDeltaY;
    private static int aiStyle;
    private static int[] aiConfig;
    private static boolean aiBusy;
    private static boolean aiDone;
    private static boolean aiDisabled;
    private static int roundTimer;
    private static int roundTicks;
    private static boolean roundOver;
    private static Hashtable shadeVariants;
    private static int shadeVariantCount;
    private static int[] tilePixels;
    private static int[] markers;
    private static int comboCount;

    private static void initTransition(int type) {
        transDamping = 36000;
        transDelay = 0;
        transSpring = 34000;
        for (int i = 0; i < transCount; i++) {
            switch (type) {
                case 0:
                    {
                        // Angles use 4096 steps per turn and sin and cos are scaled by 4096, so
                        // the start points lie around the screen centre (160, 120).
                        int angle = randomRange(0, 4095);
                        int radius = randomRange(320, 240);
                        transX[i] = 160 + (radius * cos(angle) >> 12);
                        transY[i] = 120 + (radius * sin(angle) >> 12);
                        // Each element settles once its acceleration has changed sign twice, and
                        // then it snaps onto its target.
                        transBounces[i] = 2;
                        break;
                    }
                case 3:
                    transX[i] = transTargetX[i];
                    if (i < transCount >> 1) {
                        transY[i] = -randomRange(1, 240);
                    } else {
                        transY[i] = 240 + randomRange(0, 240);
                    }
                    transBounces[i] = 2;
                    break;
                case 4:
                    transX[i] = -randomRange(1, 320);
                    transY[i] = transTargetY[i];
                    transBounces[i] = 2;
                    break;
                case 6:
                    if (i < transCount >> 1) {
                        transX[i] = -randomRange(1, 320);
                    } else {
                        transX[i] = 320 + randomRange(0, 320);
                    }
                    transY[i] = transTargetY[i];
                    transBounces[i] = 2;
                    break;
                case 7:
                    transX[i] = transTargetX[i] - 320;
                    transY[i] = transTargetY[i];
                    transBounces[i] = 2;
                    break;
                // Types from 102 onward keep the current position as the start and only choose an
                // off-screen target.
                case 102:
                    transTargetX[i] = transX[i];
                    transTargetY[i] = 240 + randomRange(0, 240);
                    transBounces[i] = 2;
                    break;
                case 104:
                    transTargetX[i] = -randomRange(1, 320);
                    transTargetY[i] = transY[i];
                    transBounces[i] = 2;
                    break;
                case 105:
                    transTargetX[i] = 320 + randomRange(0, 320);
                    transTargetY[i] = transY[i];
                    transBounces[i] = 2;
                    break;
                case 106:
                    if (i < transCount >> 1) {
                        transTargetX[i] = -randomRange(1, 320);
                        transTargetY[i] = transY[i];
                        transBounces[i] = 2;
                        break;
                    }
                    transTargetX[i] = 320 + randomRange(0, 320);
                    transTargetY[i] = transY[i];
                    transBounces[i] = 2;
                    break;
                default:
                    break;
            }
            // positions are kept in 16.16 fixed point
            transX[i] <<= 16;
            transY[i] <<= 16;
            transTargetX[i] <<= 16;
            transTargetY[i] <<= 16;
            // Every element starts at rest and with no recorded direction, so the first step
            // cannot use up a bounce.
            transVelX[i] = 0;
            transVelY[i] = 0;
            transDirX[i] = 0;
            transDirY[i] = 0;
        }
    }

    private static boolean updateTransition() {
        boolean done = true;
        for (int i = 0; i < transCount; i++) {
            // Frame 255 is a palette marker, and the entry after it holds a palette rather than a
            // frame, so it is skipped here as well.
            if (transFrames[i] == 255) {
                // palette marker: the next entry holds the palette, not a frame
                i++;
            } else if (transBounces[i] > 0) {
                // Spring and damping are 16.16 factors, about 0.52 and 0.55. The product is done
                // in long because a 16.16 distance times 34000 overflows int.
                int pullX = (int) ((long) (transTargetX[i] - transX[i]) * transSpring >> 16);
                int pullY = (int) ((long) (transTargetY[i] - transY[i]) * transSpring >> 16);
                int accelX = pullX - (int) ((long) transVelX[i] * transDamping >> 16);
                int accelY = pullY - (int) ((long) transVelY[i] * transDamping >> 16);
                // A sign change of acceleration on either axis counts as one bounce.
                if (transDirX[i] * accelX < 0 || transDirY[i] * accelY < 0) {
                    transBounces[i]--;
                }
                transDirX[i] = accelX > 0 ? 1 : -1;
                transDirY[i] = accelY > 0 ? 1 : -1;
                transVelX[i] += accelX;
                transVelY[i] += accelY;
                transX[i] += transVelX[i];
                transY[i] += transVelY[i];
                done = false;
            } else {
                transX[i] = transTargetX[i];
                transY[i] = transTargetY[i];
            }
        }
        // This returns true only when no element still has bounces left.
        return done;
    }

    private static void drawTransition(Graphics graphics) {
        // Drawing happens only while transState is 1 to 3.
        if (transSheet != null && transState < 4 && transState > 0) {
            setClip(graphics, 0, 0, 320, 240);
            int savedPalette = transSheet.getPalette();
            int palette = transPalettes[transPaletteIndex];
            transSheet.setPalette(palette);
            if (transAltStart >= 0 && transAltSheet != null) {
                transAltSheet.setPalette(transAltPalette);
            }
            for (int i = 0; i < transCount; i++) {
                if (transFrames[i] == 255) {
                    i++;
                    // A marker value of 32 switches back to the base palette.
                    int nextPalette = transFrames[i] == 32 ? palette : transFrames[i];
                    transSheet.setPalette(nextPalette);
                } else if (transAltStart >= 0 && i >= transAltStart) {
                    transAltSheet.drawFrame(graphics, transFrames[i], transX[i] >> 16, transY[i] >> 16, 0, 0, 0);
                } else {
                    transSheet.drawFrame(graphics, transFrames[i], transX[i] >> 16, transY[i] >> 16, 0, 0, 0);
                }
            }
            // The sheet's own palette is restored so that other users of the sheet are not
            // affected.
            transSheet.setPalette(savedPalette);
            setClip(graphics, 0, 0, 320, 240);
        }
    }

    private static boolean isTransitionDone() {
        if (transState == 4) {
            return true;
        }
        return false;
    }

    private static void finishTransition() {
        transState = 4;
    }

    private static void startAiTurn(int level) {
        // aiConfig keeps the style in the low byte and the target index in bits 8 to 15. The index
        // is written back after selection, so the next turn resumes from it.
        aiStyle = aiConfig[currentSide] & 0xff;
        targetIndex = aiConfig[currentSide] >> 8 & 0xff;
        aimLevel = level;
        aiPhase = 0;
        selectTarget(0);
        copyVector(aiTarget, targets[targetIndex]);
        aiConfig[currentSide] = (targetIndex << 8) + (aiConfig[currentSide] & 0xff);
        inputLocked = false;
        aiBusy = !aiDisabled;
        aiDone = false;
    }

    /**
     * This takes the first target from start onward that is within the limit. If none is within
     * it, targetIndex is left as it was.
     */
    private static void selectTarget(int start) {
        int limit = pickLimit(0, scaled(100));
        for (int i = start; i < targetCount; i++) {
            if (distance(targets[i], ballPosition) < limit) {
                targetIndex = i;
                return;
            }
        }
    }

    private static void prepareShot() {
        aimPower = 10000;
        aimDeltaY = 0;
        aimDeltaX = 0;
        aimDistance = distance(ballPosition, targets[targetIndex]);
        // Target 0 takes column 1 as it stands, while other targets take column 0 shifted into
        // 16.16.
        aimStrength = aimSettings[aimLevel][0] << 16;
        if (targetIndex == 0) {
            aimStrength = aimSettings[aimLevel][1];
        }
        aimAngle = 0;
        aimStep = 8;
        aiPhase = 1;
        aimReady = false;
    }

    private static void endTurn() {
        aiBusy = true;
        aiDone = true;
        resetActions();
        transState = 4;
        comboCount = 0;
        if (isSideActive(currentSide)) {
            if (shotResult != 0 && shotResult != 3) {
                copyVector(ballPosition, savedPosition);
            } else {
                // Results 0 and 3 read the last history entry, so at least one shot must have been
                // recorded.
                copyVector(ballPosition, shotHistory[shotCount - 1]);
                copyVector(savedPosition, ballPosition);
                if (shotResult == 3) {
                    // The top four flag bits mark the side as finished, and the score is stored as
                    // hits above the level base.
                    sideFlags[currentSide] |= 0xf0000000;
                    sideScores[currentSide] = (byte) (hitCount - levelBase(levelIndex, levelStage));
                }
            }
            boolean finished = true;
            if (!isSideFinished(currentSide) && ruleMode == 1) {
                long dist;
                // Under rule mode 1, a ball within 52000/65536 of a unit of the target counts as
                // holed. Beyond maxDistance, which is measured in whole units, the turn stays open
                // and shows message 14.
                if ((dist = distanceFixed(ballPosition, targetPosition)) <= 52000L) {
                    copyVector(ballPosition, targetPosition);
                    hitCount++;
                    sideFlags[currentSide] |= 0xf0000000;
                    sideScores[currentSide] = (byte) (hitCount - levelBase(levelIndex, levelStage));
                } else if (dist >> 16 > maxDistance) {
                    messageId = 14;
                    finished = false;
                }
            }
            if (finished) {
                nextState = 5;
                messageId = -1;
                return;
            }
        } else {
            messageId = 5;
            nextState = 2;
            // The replay starts from the last shot that has not been undone.
            replayIndex = shotCount - undoCount - 1;
            clearMarkers();
            int focusX = shotHistory[replayIndex][0];
            // The camera focus is raised by the shot's third component.
            int focusY = shotHistory[replayIndex][1] - shotHistory[replayIndex][2];
            if (!isOutOfBounds(savedPosition)) {
                setFollowMode(true);
                focusCamera(focusX, focusY);
            }
        }
    }

    private static void startSecondSide() {
        currentSide = 1;
        copyVector(ballPosition, startPosition);
        // The round timer restarts for the second side.
        roundTimer = 0;
        roundTicks = 0;
        roundOver = false;
        if (isSideActive(currentSide)) {
            beginPlay();
        }
    }

    private static void remapLayerTiles(short[] baseFrames) {
        Hashtable variants = new Hashtable<>();
        int added = 0;
        int baseCount = baseFrames.length;
        int cellCount = mapColumns * mapRows;
        for (int cell = 0; cell < cellCount; cell++) {
            int shade;
            int tile;
            if ((shade = shadeMap[cell] & 0xffff) != 65535 && (tile = layerTiles[cell] & 0xff) != 255) {
                // Flip codes are packed four cells per byte, two bits each, with the first cell in
                // the top bits; for example cell 5 reads byte 1 shifted right by 4.
                int flip = layerFlips[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                int shadeFlip = shadeFlips[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                // key: shade flip | tile flip | shade id | tile id
                Integer key = new Integer(shadeFlip << 30 | flip << 28 | (shade & 0xffff) << 14 | tile & 0xffff);
                if (!variants.containsKey(key)) {
                    // New variants are numbered after the base frames, so base frame indices keep
                    // their meaning.
                    int index = baseCount + added;
                    variants.put(key, new Integer(index & 0xffff));
                    layerTiles[cell] = (byte) index;
                    added++;
                } else {
                    Integer index = (Integer) variants.get(key);
                    layerTiles[cell] = (byte) (index.intValue() & 0xffff);
                }
                Integer shadeKey = new Integer(shadeFlip << 30 | shade & 0xffff);
                if (!shadeVariants.containsKey(shadeKey)) {
                    shadeVariants.put(shadeKey, new Integer(shadeVariantCount & 0xffff));
                    shadeVariantCount++;
                }
            }
        }
        // Frames for the new variants must exist before buildShadedTile writes into them below.
        allocateFrames(baseFrames, added + baseCount);
        byte[] attrs = new byte[baseCount + added];
        System.arraycopy(layerTileAttrs, 0, attrs, 0, layerTileAttrs.length);
        Enumeration keys = variants.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer index = (Integer) variants.get(key);
            int shadeFlip = key.intValue() >> 30 & 3;
            int flip = key.intValue() >> 28 & 3;
            int shade = key.intValue() >> 14 & 0x3fff;
            int tile = key.intValue() & 0x3fff;
            int frame = index.intValue() & 0xffff;
            buildShadedTile(layerSheet, (short) tile, shadeFrameIds[shade], frame, flip, shadeFlip);
            // Each variant inherits the attributes of the tile it was built from.
            attrs[frame] = layerTileAttrs[tile];
        }
        layerTileAttrs = attrs;
        layerSheet.rebuild();
        System.gc();
    }

    private static void buildGroundTiles(int step) {
        if (step == 0) {
            groundVariants = new Hashtable<>();
            int added = 0;
            int baseCount = groundBaseTiles.length;
            int cellCount = mapColumns * mapRows;
            groundTiles = new short[groundTileSource.length];
            for (int i = 0; i < groundTiles.length; i++) {
                // Cells left at -1 have no ground tile, including cells whose source byte is 255.
                groundTiles[i] = -1;
            }
            for (int cell = 0; cell < cellCount; cell++) {
                int shade;
                if ((shade = shadeMap[cell] & 0xffff) == 65535) {
                    if (groundTileSource[cell] != -1) {
                        groundTiles[cell] = (short) (groundTileSource[cell] & 0xff);
                    }
                } else {
                    int tile;
                    if ((tile = groundTileSource[cell] & 0xff) != 255) {
                        int flip = groundFlips[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                        int shadeFlip = shadeFlips[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                        // The key is packed the same way as in remapLayerTiles, and the shade-only
                        // key below feeds the same shadeVariants table, so both passes share one
                        // set of shade variant numbers.
                        Integer key = new Integer(shadeFlip << 30 | flip << 28 | (shade & 0xffff) << 14 | tile & 0xffff);
                        if (!groundVariants.containsKey(key)) {
                            int index = baseCount + added;
                            groundVariants.put(key, new Integer(index & 0xffff));
                            groundTiles[cell] = (short) index;
                            added++;
                        } else {
                            Integer index = (Integer) groundVariants.get(key);
                            groundTiles[cell] = (short) index.intValue();
                        }
                        Integer shadeKey = new Integer(shadeFlip << 30 | shade & 0xffff);
                        if (!shadeVariants.containsKey(shadeKey)) {
                            shadeVariants.put(shadeKey, new Integer(shadeVariantCount & 0xffff));
                            shadeVariantCount++;
                        }
                    }
                }
            }
            // The source is dropped after step 0, so step 0 must run exactly once and before every
            // later step.
            groundTileSource = null;
            groundTileCount = added + baseCount;
            pendingTiles = new short[added];
        }
        // Later steps load one base tile each; steps run up to and including
        // groundBaseTiles.length.
        if (groundBaseTiles != null && step <= groundBaseTiles.length) {
            loadGroundStep(step);
        }
    }

    private static void finalizeShadeMap() {
        // This must run after every tile remap pass, because it rewrites shadeMap to variant
        // numbers and then drops shadeVariants.
        int cellCount = mapColumns * mapRows;
        for (int cell = 0; cell < cellCount; cell++) {
            int shade;
            if ((shade = shadeMap[cell] & 0xffff) != 65535) {
                int shadeFlip = shadeFlips[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                Integer key = new Integer(shadeFlip << 30 | shade & 0xffff);
                if (shadeVariants.containsKey(key)) {
                    Integer index = (Integer) shadeVariants.get(key);
                    shadeMap[cell] = (short) index.intValue();
                }
            }
        }
        byte[] slopes = new byte[shadeVariantCount];
        System.arraycopy(slopeDirections, 0, slopes, 0, slopeDirections.length);
        short[] masks = new short[16 * shadeVariantCount];
        System.arraycopy(shadeMasks, 0, masks, 0, shadeMasks.length);
        Enumeration keys = shadeVariants.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer index = (Integer) shadeVariants.get(key);
            int shade = key.intValue() & 0xffff;
            int flip = key.intValue() >> 30 & 3;
            int variant = index.intValue() & 0xffff;
            byte slope = slopeDirections[shade];
            int direction = slope;
            byte newSlope;
            // Slopes use 16 directions and any value outside 0..15 becomes 16. A horizontal mirror
            // maps d to (24 - d) % 16, so 2 becomes 6; a vertical mirror maps d to 16 - d, so 4
            // becomes 12.
            if (slope < 16 && direction >= 0) {
                if ((flip & 1) != 0) {
                    direction = (24 - direction) % 16;
                }
                if ((flip & 2) != 0) {
                    direction = 16 - direction;
                }
                newSlope = (byte) direction;
            } else {
                newSlope = 16;
            }
            slopes[variant] = newSlope;
            // Each mask is 16 rows of 16 bits, so a variant's mask starts at variant * 16.
            copyMask(masks, variant << 4, shadeMasks, shade << 4, flip);
        }
        slopeDirections = slopes;
        shadeMasks = masks;
        shadeSheet = null;
        shadeFrameIds = null;
        shadeVariants = null;
        // The count is set to -1 and the table to null, so no further variant can be registered
        // after this point.
        shadeVariantCount = -1;
        System.gc();
    }

    /**
     * Flip 1 mirrors each row's bits, flip 2 reverses the row order, and flip 3 does both.
     */
    private static void copyMask(short[] dst, int dstOffset, short[] src, int srcOffset, int flip) {
        switch (flip) {
            case 1:
                // mirror the bits of each row
                for (int row = 0; row < 16; row++) {
                    short mirrored = 0;
                    short bits = src[srcOffset + row];
                    // This reverses all 16 bits of the row, so 0x0001 becomes 0x8000.
                    for (int bit = 16; bit > 0; bit--) {
                        mirrored = (short) ((short) (mirrored << 1) | bits & 1);
                        bits >>= 1;
                    }
                    dst[dstOffset + row] = mirrored;
                }
                break;
            case 2:
                for (int row = 0; row < 16; row++) {
                    dst[dstOffset + row] = src[srcOffset + 16 - row - 1];
                }
                break;
            case 3:
                for (int row = 0; row < 16; row++) {
                    short mirrored = 0;
                    short bits = src[srcOffset + 16 - row - 1];
                    for (int bit = 16; bit > 0; bit--) {
                        mirrored = (short) ((short) (mirrored << 1) | bits & 1);
                        bits >>= 1;
                    }
                    dst[dstOffset + row] = mirrored;
                }
                break;
            default:
                for (int row = 0; row < 16; row++) {
                    dst[dstOffset + row] = src[srcOffset + row];
                }
                break;
        }
    }

    /**
     * Pixels form a 16x16 tile laid out row by row, with index row * 16 + column, and are flipped
     * in place.
     */
    private static void flipTile(int[] pixels, int flip) {
        switch (flip) {
            case 1:
                for (int row = 0; row < 16; row++) {
                    int left;
                    int right = (left = row << 4) + 16 - 1;
                    int remaining = 8;
                    while (remaining > 0) {
                        int swap = pixels[left];
                        pixels[left] = pixels[right];
                        pixels[right] = swap;
                        remaining--;
                        left++;
                        right--;
                    }
                }
                break;
            case 2:
                for (int column = 0; column < 16; column++) {
                    int top = column;
                    // 240 is the first pixel of row 15.
                    int bottom = column + 240;
                    int remaining = 8;
                    while (remaining > 0) {
                        int swap = pixels[top];
                        pixels[top] = pixels[bottom];
                        pixels[bottom] = swap;
                        remaining--;
                        top += 16;
                        bottom -= 16;
                    }
                }
                break;
            case 3:
                // Swapping the first 8 rows with the last 8, each walked backwards, reverses the
                // whole array, which turns the tile by 180 degrees.
                for (int row = 0; row < 8; row++) {
                    int front = row << 4;
                    int back = (15 - row << 4) + 16 - 1;
                    int remaining = 16;
                    if (row == 8) {
                        remaining = 8;
                    }
                    while (remaining > 0) {
                        int swap = pixels[front];
                        pixels[front] = pixels[back];
                        pixels[back] = swap;
                        remaining--;
                        front++;
                        back--;
                    }
                }
                break;
            default:
                return;
        }
    }

    private static void buildShadedTile(SpriteSheet sheet, short frame, short shadeFrame, int index, int flip, int shadeFlip) {
        boolean hasAlpha = false;
        if (tilePixels == null) {
            tilePixels = new int[256];
        }
        System.arraycopy((int[]) sheet.getFrameData(frame), 0, tilePixels, 0, 256);
        int[] pixels = tilePixels;
        int[] shades = (int[]) shadeSheet.getFrameData(shadeFrame);
        // For side mode 2 the layer tiles get the opposite horizontal flip from the one stored.
        if (layerSheet == sheet && sideModes[levelIndex] == 2) {
            flipTile(pixels, flip & 3 ^ 1);
            flipTile(shades, shadeFlip & 3 ^ 1);
        } else {
            flipTile(pixels, flip & 3);
            flipTile(shades, shadeFlip & 3);
        }
        for (int i = 0; i < 256; i++) {
            int shadeValue = shades[i];
            // Pixels with zero alpha are left untouched and mark the image as needing alpha.
            if ((pixels[i] & ~0xffffff) == 0) {
                hasAlpha = true;
            } else {
                int color = pixels[i];
                int level = shadeValue & 0xff;
                int result;
                // Level 128 is neutral. Below it, level 64 halves each channel, so red 200 becomes
                // 100. Above it, level 192 blends red 100 to (64*255 + 100*64) >> 7 = 177, while
                // blue blends towards 136 instead of 255.
                if (level == 128) {
                    result = color;
                } else {
                    int red = color >> 16 & 0xff;
                    int green = color >> 8 & 0xff;
                    int blue = color & 0xff;
                    int newRed;
                    int newGreen;
                    int newBlue;
                    if (level < 128) {
                        // darken towards black
                        newRed = 0 * (128 - level) + red * level >> 7;
                        newGreen = 0 * (128 - level) + green * level >> 7;
                        newBlue = 0 * (128 - level) + blue * level >> 7;
                    } else {
                        // lighten towards a warm highlight
                        level -= 128;
                        newRed = level * 255 + red * (128 - level) >> 7;
                        newGreen = level * 255 + green * (128 - level) >> 7;
                        newBlue = level * 136 + blue * (128 - level) >> 7;
                    }
                    // The original alpha byte is kept.
                    result = color & ~0xffffff | (newRed & 0xff) << 16 | (newGreen & 0xff) << 8 | newBlue & 0xff;
                }
                pixels[i] = result;
            }
        }
        // Only the frame for the sheet's current palette receives the shaded image.
        sheet.frames[sheet.getPalette()][index] = Image.createRGBImage(pixels, 16, 16, hasAlpha);
    }

    private static void clearMarkers() {
        // There are 32 marker records of 8 ints each. Slots 1 and 2 are cleared, and slot 3 holds
        // an object index whose object is removed only if it is drawn from sheets[19].
        for (int i = 0; i < 32; i++) {
            markers[(i << 3) + 1] = 0;
            markers[(i << 3) + 2] = 0;
            GameObject object;
            if ((object = objects[markers[(i << 3) + 3]]) != null && object.sheet == sheets[19]) {
                removeObject(markers[(i << 3) + 3]);
            }
        }
    }
}
