import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int STATE_SHOWING_PAR = 18;
    private static final int STATE_COUNTDOWN = 9;
    private static final int STATE_ANIMATE = 11;
    private static final int STATE_MENU = 48;
    private static final int STATE_DIALOG = 56;
    private static final int STATE_ABOUT = 16;
    private static int[] pixelBuffer;
    private static int stateValue;
    private static int stateArgument;
    private static int[][] valueTable;
    private static boolean initialized;
    private static boolean loaded;
    private static SpriteSheet titleSheet;
    private static SpriteSheet bodyFont;
    private static SpriteSheet labelFont;
    private static SpriteSheet aiCar;
    private static SpriteSheet iconSheet;
    private static SpriteSheet panelSheet;
    private static int tickCounter;
    private static int pendingState;
    private static int transitionTarget;
    private static int cooldown;
    private static int rowCount;
    private static boolean paused4;
    private static int offsetX;
    private static int offsetY;
    private static SpriteSheet[] sprites2;
    private static boolean inputBlocked;
    private static boolean gameStarted;
    private static boolean actionA;
    private static boolean pauseRequested;
    private static boolean exitRequested;
    private static long lastFrameTime;
    private static int frameTime;
    private static boolean running;
    private static byte[] resourceData;
    private static AnimatedSprite[] sprites;
    private static byte[] levelData;
    private static int levelIndex;
    private static int levelIndex2;
    private static int lives;
    private static int[][] holeTable;
    private static int selectedIndex;
    private static int[] playerPos2;
    private static int[] targetPos;
    private static byte difficulty2;
    private static int colCount;
    private static int countdown;
    private static int[] startPos;
    private static int dragX;
    private static int dragY;
    private static boolean dirty;
    private static int[][] eventData;
    private static int controlMode;
    private static boolean hasSavedGame;
    private static int animTimer;
    private static int maxEnergy;
    private static int panelHeight;
    private static int boostTimer;
    private static int armor;
    private static int ballScreenY;
    private static int activeCount;
    private static short[] tileHeights;
    private static int menuState;
    private static int[] velocity2;
    private static int[] ballFlags;
    private static int[] ballPosX;
    private static int[] ballPosY;
    private static byte[] ballMoved;
    private static byte doorMask;
    private static SpriteSheet buttonLayer;
    private static SpriteSheet alternateLook;
    private static int[] aimVector;
    private static int[] accelX;
    private static int[] angularVelocity;
    private static int animWidth;
    private static int[][] pathNodes;
    private static int pathIndex;
    private static int historyIndex;
    private static int gearState;
    private static int aimMode;
    private static int closeDepth;
    private static int cacheDepth;
    private static int eventA;
    private static int eventB;
    private static int eventArg;
    private static int baseHeight;
    private static int baseSpeed;
    private static int aimOffset;
    private static byte[] cellValues;
    private static int elapsedFrames;
    private static boolean scrolling;
    private static int[] ballPath;
    private static AnimatedSprite ballSprite;
    private static int[] playerPos;
    private static int cueTimer;
    private static boolean allowInput;
    private static int[][] curvePoints;
    private static boolean canShoot;
    private static int activeEvent;
    private static boolean moved;
    private static int resetIndex;
    private static boolean rankAscending;
    private static boolean autoMode;
    private static int holeCount;
    private static int[][] cellStates;
    private static int[] cellFlags;
    private static int tempCounter;
    private static int[] beaconLog;
    private static int[] ballState;
    private static int itemHeight;
    private static int dialogState;
    private static boolean pausedOnce;
    private static AnimatedSprite dialogSprite;
    private static int dialogX;
    private static boolean bonusSpawned;
    private static int dialogPosX;
    private static int dialogPosY;
    private static SpriteSheet aboutPanel;
    private static int frameCount;

    private static void drawScene(Graphics g) {
        // The about screen returns early, so no scene, sprites or fade are drawn under it.
        if (menuState == STATE_ABOUT) {
            aboutPanel.setRange(0, 255);
            drawFrame(g);
            String aboutText = getText(70) + "...";
            bodyFont.setStyle(0x01);
            bodyFont.drawText(g, aboutText, 160, 221, 0x21);
            return;
        }
        switch (controlMode) { case 0: renderScene2(g); break; case 1: renderScene(g); break; case 2: renderFrame2(g); break; }
        if (menuState != STATE_MENU) {
            renderScreen(g);
            if (bonusSpawned) {
                dialogX += 20;
                // The multiply comes before /100 to keep precision. With a frame height of 50, the
                // offset runs 20, 15, 10, 5, 0 as dialogX goes 20..100, so the sprite slides in
                // diagonally.
                int off = (100 - dialogX) * (sprites2[25].getFrameHeight(0) / 2) / 100;
                dialogSprite.play(dialogPosX + off, dialogPosY + off);
                if (dialogX >= 100) {
                    dialogX = 100;
                    dialogSprite.play(dialogPosX, dialogPosY);
                    dialogSprite.advance();
                    if (dialogSprite.getSequence() >= 7 && dialogSprite.isPlaying())
                        bonusSpawned = false;
                }
                dialogSprite.animation.setSoundId(dialogX);
                dialogSprite.render();
            }
        }
        // The text blinks, shown for the first 10 ticks of every 20.
        if (menuState == STATE_DIALOG && dialogState == 0x2 && (tickCounter % 20) < 10) {
            bodyFont.setStyle(0x01);
            bodyFont.drawText(g, getText(172), 160, itemHeight + 94 - 5, 0x21);
        }
        paintSprites(g);
        if (isModeActive()) {
            switch (rowCount) {
                case 0x01:
                    // cooldown is expected in 0..3, which keeps alpha in 0..255. Here 3, 2, 1, 0
                    // give alpha 0, 85, 170, 255. Case 2 runs the same scale the other way.
                    fillTranslucentRect(g, 0x00, 0x00, 320, 240, 0x101010, 255 - cooldown * 255 / 3);
                    break;
                case 0x02:
                    fillTranslucentRect(g, 0x00, 0x00, 320, 240, 0x101010, cooldown * 255 / 3);
                    break;
            }
        }
        // Debug score picker: a number key sets the result of the current hole
        if (paused4) {
            g.setColor(0xFFFFFF);
            g.drawString("1 - Hole In One", 0x0A, 0x3C, 0x00);
            g.drawString("2 - Eagle", 0x0A, 0x4B, 0x00);
            g.drawString("3 - Birdie", 0x0A, 0x5A, 0x00);
            g.drawString("4 - Par", 0x0A, 0x69, 0x00);
            g.drawString("5 - Bogey", 0x0A, 0x78, 0x00);
            g.drawString("6 - Double bogey", 0x0A, 0x87, 0x00);
            g.drawString("7 - Thiple bogey", 0x0A, 0x96, 0x00);
            // -4 marks "no key pressed". The checks run in the order the menu lists, giving -3 up
            // to +3.
            int score = -4;
            if (isKeyJustPressed(0x07)) score = -0x03;
            else {
                if (isKeyJustPressed(0x01)) score = -0x02;
                else {
                    if (isKeyJustPressed(0x09)) score = -0x01;
                    else {
                        if (isKeyJustPressed(0x03)) score = 0x00;
                        else {
                            if (isKeyJustPressed(0x05)) score = 0x01;
                            else {
                                if (isKeyJustPressed(0x04)) score = 0x02;
                                else {
                                    if (isKeyJustPressed(0x0D)) score = 0x03;
                                }
                            }
                        }
                    }
                }
            }
            if (score > -4) {
                elapsedFrames = 0x04;
                pathIndex = 0x00;
                for (int player = 0x00; player < 0x02; player++) {
                    // Sets the top four flag bits for both players. initBallFlags clears the same
                    // bits with 0xFFFFFFF.
                    ballFlags[player] |= 0xF0000000;
                    if (player == 0x00) {
                        // Only player 0 gets the picked result; player 1 is always given +1.
                        cellValues[player] = (byte) score;
                        if (score == -3) difficulty2 = 0x01;
                    } else
                        cellValues[player] = 0x01;
                }
                allowInput = false;
                paused4 = false;
            }
        }
    }

    private static void updateStateMachine() {
        // The thresholds 2, 6 and 8 match setHole. For holes 7 and 8 the choice depends on the
        // surface under playerPos2. Change both places together.
        if (colCount <= 0x02) applyTierSettings(0x00, 0x01);
        else {
            if (colCount <= 0x06) applyTierSettings(0x03, 0x01);
            else {
                if (colCount <= 0x08) {
                    int tileType = tileTypeAt(playerPos2);
                    if (lowNibble(tileType) == 0x01) applyTierSettings(0x05, 0x01);
                    else applyTierSettings(0x06, 0x01);
                    if (!hasSavedGame) hasSavedGame = true;
                } else applyTierSettings(0x08, 0x01);
            }
        }
    }

    /**
     * True only on the final frame of sprite 0's current sequence.
     */
    private static boolean atLastCell() {
        int sequence = sprites[0x00].getSequence();
        boolean last = false;
        int frame = sprites[0x00].getFrame();
        if (frame == sprites[0x00].animation.getSheet().getFrameCount(sequence) - 0x01) last = true;
        return last;
    }

    private static void setHole(int holeIndex) {
        // Setting the same hole again does nothing, including no countdown step.
        if (holeIndex != colCount) {
            colCount = holeIndex;
            int tier;
            if (holeIndex <= 0x02) tier = 0x00;
            else {
                if (holeIndex <= 0x06) tier = 0x01;
                else {
                    if (holeIndex <= 0x08) {
                        if (lowNibble(tileTypeAt(playerPos2)) == 0x01) tier = 0x02;
                        else tier = 0x03;
                    } else tier = 0x04;
                }
            }
            animTimer = tier;
            // In controlMode 2 the tier settings wait until sprite 0 is playing.
            if (controlMode != 0x02 || sprites[0x00].isPlaying()) applyTierState();
            stepCountdown();
        }
    }

    private static void applyTierState() {
        if (animTimer == 0x04) applyTierSettings(0x07, -0x01);
        else {
            // Tiers 3 and 2 share settings 4.
            if (animTimer == 0x03) applyTierSettings(0x04, -0x01);
            else {
                if (animTimer == 0x02) applyTierSettings(0x04, -0x01);
                else {
                    if (animTimer == 0x01) applyTierSettings(0x02, -0x01);
                    else applyTierSettings(0x01, -0x01);
                }
            }
        }
    }

    private static void setFinalState() { applyTierSettings(0x07, -0x01); }

    private static void checkHoleComplete() {
        resumeIfIdle();
        // This is true only during the last four frames of the sequence, and only on every other
        // frame.
        if (sprites[0x00].getFrame() > sprites[0x00].sheet.getFrameCount(sprites[0x00].getSequence()) - 0x05 && frameCount % 0x02 == 0x00) {
            if (isUnset(selectedIndex)) {
                // The aim must be within ±4 inclusive. The same bound gates the sound below.
                if (!isWaterAt(playerPos2) && actionA && aimOffset >= -0x04 && aimOffset <= 0x04) activeCount = 0x04;
            }
        }
        if (atLastCell()) {
            if (getSizeClass(colCount) == 0x01) {
                if (aimOffset >= -0x04 && aimOffset <= 0x04) playSoundIfEnabled(0x0E);
            } else {
                if (colCount >= 0x00 && colCount <= 0x02) playSoundIfEnabled(0x0B);
                else {
                    if (colCount >= 0x07 && colCount <= 0x08) playSoundIfEnabled(0x0C);
                    else playSoundIfEnabled(0x0D);
                }
            }
            menuState = STATE_SHOWING_PAR;
            if (controlMode == 0x02) autoMode = true;
            armor = 0xA0;
            ballScreenY = 0xCB;
            int distance = 0x00;
            // With equal speeds the plain distance to playerPos is used. Otherwise the lead is
            // added to the distance to playerPos2.
            if (baseSpeed == baseHeight) distance = distanceBetween(ballPath, playerPos);
            else {
                // The product is scaled by baseSpeed as a percentage, then the low 16 fraction
                // bits are dropped. For example, 10 << 16 at baseSpeed 50 gives 327680 >> 16 = 5.
                // Large operands can overflow int before the division.
                int lead = getGridValueB(colCount) * baseSpeed / 0x64 >> 0x10;
                distance = lead + distanceBetween(ballPath, playerPos2);
            }
            moved = true;
            buildCurve(distance);
            // Reverse the curve points
            for (int i = 0x00; i < 0x40; i++) {
                int[] point = curvePoints[i];
                curvePoints[i] = curvePoints[0x80 - i];
                curvePoints[0x80 - i] = point;
            }
            // panelHeight becomes the first index whose y is above the previous point's y. If y
            // never rises, panelHeight keeps its earlier value.
            for (int i = 0x01; i < 0x80; i++) {
                int y = curvePoints[i][0x01];
                int previousY = curvePoints[i - 0x01][0x01];
                if (previousY < y) {
                    panelHeight = i;
                    break;
                }
            }
            if (canShoot) {
                panelHeight = 0x7F;
                int direction = randomRange(0x00, 0x01);
                if (direction == 0x00) direction = 0x01;
                else direction = -0x01;
                rankAscending = direction > 0x00;
                // Above 1000 the bend grows by 1 per point instead of 2, so it is gentler.
                int step = resetIndex >= 0x03E8 ? 0x01 : 0x02;
                int index = activeEvent;
                // Bend the rest of the curve sideways, more with each point
                for (int offset = 0x01; index <= 0x80; offset += step) {
                    curvePoints[index][0x00] += direction * offset;
                    index++;
                }
            }
            maxEnergy = 0x00;
            if (getSizeClass(colCount) == 0x01) maxEnergy = 0x81;
            boostTimer = 0x14;
        }
    }

    private static void updateShot() {
        if (scrolling) return;
        historyIndex += gearState;
        // historyIndex has just grown by gearState, and the window [animWidth, animWidth +
        // gearState) is exactly that wide, so this sound plays on the one call that crosses
        // animWidth, whatever the step.
        if (historyIndex - animWidth < gearState && historyIndex - animWidth >= 0x00) playSoundIfEnabled(0x06);
        if (eventA == historyIndex) startTransition(0x07 + pixelBuffer[levelIndex], 0xA0, 0x78);
        if (eventB == historyIndex) startTransition(0x0A, 0xA0, 0x78);
        if (cacheDepth == historyIndex && eventArg != -0x02) queueKeyPress(eventArg);
        // Step per call is 1, then 3 once past closeDepth. controlMode 2 always forces 2. The new
        // step sets the ball-state window below.
        gearState = 0x01;
        if (historyIndex > closeDepth) gearState = 0x03;
        if (controlMode == 0x02) gearState = 0x02;
        if (historyIndex < pathIndex) {
            // beaconLog holds tempCounter pairs of [position, kind]. Only the first pair inside
            // the window is acted on.
            for (int i = 0x00; i < tempCounter; i++) {
                int position = beaconLog[i << 0x01];
                if (position >= historyIndex - gearState && position < historyIndex + 0x01) {
                    int kind = beaconLog[(i << 0x01) + 0x01];
                    if (kind == 0x03) {
                        dragY = 0x00;
                        dragX = 0x00;
                    }
                    break;
                }
            }
            // ballState holds 32 records of 8 ints: 0 is the path node, 1 the active flag, 2 is
            // set to 1, and 4 and 5 receive that node's x and y.
            for (int i = 0x00; i < 0x20; i++) {
                int node = ballState[(i << 0x03) + 0x00];
                int active = ballState[(i << 0x03) + 0x01];
                if (active == 0x01) {
                    if (node >= historyIndex && node < historyIndex + gearState) {
                        ballState[(i << 0x03) + 0x02] = 0x01;
                        ballState[(i << 0x03) + 0x04] = pathNodes[node][0x00];
                        ballState[(i << 0x03) + 0x05] = pathNodes[node][0x01];
                    }
                }
            }
            // Reached only while historyIndex < pathIndex, so the pathNodes index stays inside the
            // recorded path.
            copyVec3(targetPos, pathNodes[historyIndex]);
            return;
        }
        // A pending drag is applied once and then cleared. Surface 0 halves it and surface 3
        // cancels it.
        if (dirty && aimMode == 0x00) {
            switch (lowNibble(tileTypeAt(accelX))) {
                case 0x00: dragY >>= 0x01; dragX >>= 0x01; break;
                case 0x03: dragY = 0x00; dragX = 0x00; break;
            }
            rotate2D(aimVector, dragY);
            rotate2D(angularVelocity, dragY);
            copyVec3(velocity2, aimVector);
            normalizeVec3(velocity2);
            // dragX is shifted into 16.16 fixed point to match the vector components.
            scaleVec3(velocity2, dragX << 0x10);
            addVec3(aimVector, velocity2);
            aimMode = scorePath(getSizeClass(colCount), colCount, 0x00, targetPos, playerPos, true, false, false, true, true, true, 0x1999);
            dirty = false;
            return;
        }
        if (isFinished()) {
            switch (aimMode) {
                case 0x00: {
                    countdown = 0x3C;
                    menuState = STATE_ANIMATE;
                    // pathIndex - 1 is the last recorded node, so pathIndex must be at least 1
                    // here.
                    copyVec3(targetPos, pathNodes[pathIndex - 0x01]);
                    int tileType = tileTypeAt(targetPos);
                    int surface = lowNibble(tileType);
                    if (isWaterAt(playerPos2) && tileType == 0x02) pausedOnce = true;
                    else {
                        setupMenuItem(null, null, tileType, (120 - sprites2[0x19].getFrameHeight(0x00) * 0x03 / 0x04), 0x00, true, 0x1E);
                        startTransition(tileType, 0xA0, 0x78);
                    }
                    if (surface == 0x03 || surface == 0x06 || surface == 0x00) {
                        queueKeyPress(0x05);
                        cueTimer = 0x02;
                    }
                    break;
                }
                case 0x01: {
                    countdown = 0x34;
                    int textOffset = sprites2[0x19].getFrameHeight(0x00);
                    startTransition(0x04, 0xA0, 0x78);
                    menuState = STATE_COUNTDOWN;
                    String message = getText(0x99) + "\n" + getText(0x9A);
                    setPrimaryFont(aiCar, 0x00);
                    setSecondaryFont(labelFont, 0x00);
                    drawWrappedText(message, 0xA0, 0x78 - textOffset, 0x03, 0x07, 0x69, 0x14);
                    copyVec3(targetPos, pathNodes[0x00]);
                    queueKeyPress(0x05);
                    cueTimer = 0x02;
                    break;
                }
                case 0x02: {
                    int tileType = tileTypeAt(targetPos);
                    int textOffset = 0x00;
                    if (lowNibble(tileType) == 0x04) {
                        startTransition(0x04, 0xA0, 0x78);
                        textOffset = sprites2[0x19].getFrameHeight(0x00);
                    }
                    countdown = 0x1A;
                    menuState = STATE_COUNTDOWN;
                    String message = getText(0x98) + "\n" + getText(0x9A);
                    setPrimaryFont(aiCar, 0x01);
                    setSecondaryFont(labelFont, 0x00);
                    drawWrappedText(message, 0xA0, 0x78 - textOffset, 0x03, 0x07, 0x69, 0x14);
                    copyVec3(targetPos, pathNodes[0x00]);
                    queueKeyPress(0x05);
                    cueTimer = 0x02;
                    break;
                }
                case 0x03: {
                    byte difficulty = difficulty2;
                    int subLevel = levelIndex2;
                    // The result is stored as a byte, so it must fit in -128..127.
                    int result = difficulty - getUnitData(levelIndex, subLevel);
                    if (!isFlagged(selectedIndex) && slotValue(selectedIndex) != 0x04) cellValues[selectedIndex] = (byte) result;
                    ballFlags[selectedIndex] |= 0xF0000000;
                    countdown = -0x01;
                    menuState = STATE_ANIMATE;
                    copyVec3(targetPos, pathNodes[pathIndex - 0x01]);
                    break;
                }
            }
        }
    }

    private static SpriteSheet pickOverlay(int entryIndex) {
        SpriteSheet val = buttonLayer;
        // The alternate look applies only on level type 0, or type 2 on even sub-levels, and only
        // for entries whose column 9 equals 13.
        if (pixelBuffer[levelIndex] == 0x00 || (pixelBuffer[levelIndex] == 0x02 && levelIndex2 % 0x02 == 0x00)) {
            if (eventData[entryIndex][9] == 0x0D) val = alternateLook;
        }
        return val;
    }

    private static void resetHoles() {
        for (int idx = 0x00; idx < 0x02; idx++) {
            ballPosX[idx] = startPos[0x00];
            ballPosY[idx] = startPos[0x01];
            initBallFlags(idx);
            // Each slot starts at holeCount - 1.
            cellFlags[idx] = holeCount - 0x01;
            for (int i = 0x00; i < 0x03; i++) cellStates[idx][i] = 0x00;
        }
        selectedIndex = 0x00;
        saveSelection();
        restoreState(0x00);
    }

    private static void initBallFlags(int idx) {
        int size = unitSize(lives);
        // Ball 0 always has its top four flag bits cleared. Other balls are cleared for size 2,
        // set for size 4, and left as they are for any other size.
        if (idx == 0x00) ballFlags[idx] &= 0xFFFFFFF;
        else {
            if (size == 0x02 && idx < 0x02) ballFlags[idx] &= 0xFFFFFFF;
            else {
                if (size == 0x04) ballFlags[idx] |= 0xF0000000;
            }
        }
        doorMask = 0x00;
        ballMoved[idx] = 0x00;
    }
}
