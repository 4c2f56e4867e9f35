import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] pixelBuffer;
    private static int frame;
    private static int level;
    private static int tick;
    private static int[][] colorTable;
    private static int cameraY;
    private static boolean quitRequested;
    private static SpriteSheet backdropSprite;
    private static SpriteSheet continueSprite;
    private static SpriteSheet enemySheet;
    private static SpriteSheet carSprite2;
    private static SpriteSheet bulletSheet;
    private static SpriteSheet headerBox;
    private static SpriteSheet battleLayer;
    private static SpriteSheet avatarSprite;
    private static SpriteSheet bodyFont;
    private static SpriteSheet labelFont;
    private static SpriteSheet titleFont;
    private static int tickCounter;
    private static int lastKey;
    private static int pendingState;
    private static int[] angleTable2;
    private static int animPhase;
    private static int[] sequence;
    private static int phase4;
    private static SpriteSheet[] sprites2;
    private static int randomTextId;
    private static boolean inResults;
    private static int animValue;
    private static boolean actionA;
    private static boolean soundOn;
    public static boolean soundEnabled;
    private static long startTime2;
    private static Actor[] sprites;
    private static int difficulty;
    private static int gameMode;
    private static int levelIndex;
    private static int levelIndex2;
    private static int lives;
    private static int col;
    private static int cursorPos;
    private static int activeSlot;
    private static byte[][] tileData;
    private static int[] deltaValues;
    private static int[] bestScores2;
    private static byte[] buttonStates;
    private static int selectedIndex;
    private static int bobOffset;
    private static int maxItems;
    private static int bestStreak;
    private static int drawStreak;
    private static int baseX;
    private static int baseY;
    private static int baseZ;
    private static int[] startPos;
    private static int[] targetPos2;
    private static boolean bossDefeated;
    private static byte[] blockData;
    private static int menuState;
    private static byte[] flagBytes;
    private static int[] battleFlags;
    private static byte[] pickFlags;
    private static byte[] activeFlags;
    private static byte[] buildFlags;
    private static short[] cellStyles;
    private static int[] ballFlags;
    private static int[][] cacheB;
    private static short[] animFrames2;
    private static int pendingChoice;
    private static short[] baseIndices;
    private static short[] biases;
    private static int animCounter;
    private static int animY;
    private static int animWidth;
    private static int animHeight;
    private static int animX2;
    private static int animY2;
    private static int animZ;
    private static int[] backdropPixels;
    private static long deadlineMillis;
    private static int bannerOffset;
    private static SpriteSheet carRenderer;
    private static int stepY;
    private static int cueTimer;
    private static Image backgroundImage;
    private static Graphics backBuffer3;
    private static int difficulty3;
    private static int screenId;
    private static int dirtyFlags2;
    private static int[][] cityStats;
    private static int[] buildingUnlocks;
    private static int menuRow;
    private static int cursorRowPos;
    private static int cursorLimit;
    private static String[] labels;
    private static String titleText2;
    private static int animStep;
    private static int detailIndex;
    private static int depth;
    private static int columnDivisor;
    private static int[][][] bonusData;
    private static int cancelled;
    private static boolean actionLock;
    private static boolean bonusPending;
    private static boolean confirmLock;
    private static short checksumA, checksumB;
    private static int scrollOffset;
    private static int lastHelpId;
    private static int[] order;
    private static int cycleTick;
    private static int[] cityLevels;
    private static int bonusTotal;
    private static int[][] cellTimes;
    private static int[] statCounters;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static SpriteSheet gameLayer;
    private static Actor bar;
    private static int barX2;
    private static int barY2;
    private static int barStep;
    private static int barCount;
    private static int barMaxWidth;
    private static boolean cheatMode;
    private static int done;

    private static void initRound() {
        barX = 0;
        barY = 127;
        barWidth = 320;
        barHeight = 142;
        barMaxWidth = 60 + bannerOffset;
        barX2 = 0;
        barX = 60;
        barWidth = 227;
        barX2 = barMaxWidth;
        barY2 = 127 + absValue(carRenderer.frameValue(0, 0 + difficulty));
        // Positions are 16.16 fixed point: the shift drops the fraction and the extra shift halves
        // the gap. A raw gap of 600 << 16 gives a distance of 300.
        int distance = (startPos[1] - targetPos2[1] >> 16) >> 1;
        // Rounds to the nearest hundred, with exactly 50 rounding down. A distance of 250 gives 2
        // and 251 gives 3. The result is then capped at 7.
        barCount = distance / 100;
        if (distance % 100 > 50) {
            barCount++;
        }
        // A zero distance throws here. The start and target positions must be at least 2 << 16
        // apart.
        barStep = (stepY * 100) / distance;
        if (barCount > 7) {
            barCount = 7;
        }
        done = 1;
    }

    private static void updateRound() {
        // Each call slides the bars by 5, 5 and 10 pixels. The clamps below stop them at 60, 227
        // and barMaxWidth.
        barX += 5;
        barWidth -= 5;
        barX2 += 10;
        if (barX > 60) {
            barX = 60;
        }
        if (barWidth < 227) {
            barWidth = 227;
        }
        if (barX2 > barMaxWidth) {
            barX2 = barMaxWidth;
        }
        // Mode 2 draws the sprite mirrored. Its anchor then moves right by the width of the first
        // module of the current frame.
        if (pixelBuffer[levelIndex] == 2) {
            bar.setMirrored();
            bar.setPosition(barWidth + (bar.animation.sheet().moduleWidth(bar.animation.sheet().frameModule(bar.animation.frameIndex(), 0))), barHeight);
        }
        else {
            bar.setUnmirrored();
            bar.setPosition(barWidth, barHeight);
        }
        bar.update();
        // Clears bar and the layers so they can be reclaimed. After this, updateRound must not run
        // again until bar is reassigned, because the code above dereferences it.
        if (actionA) {
            menuState = 0;
            setState(5);
            inResults = false;
            bar = null;
            gameLayer = null;
            battleLayer = null;
            avatarSprite = null;
            // Restores the base values from maxItems, bestStreak and drawStreak before leaving for
            // state 5.
            baseX = maxItems;
            baseY = bestStreak;
            baseZ = drawStreak;
            cueTimer = 0;
        }
        if ((barX > 60) || (barWidth < 227) || (barX2 > barMaxWidth)) {
            done = 1;
        }
    }

    private static void processState() {
        if (menuRow == 0) {
            switch (difficulty3) {
                case 0:
                    quitRequested = true;
                    break;
                // Pops two screens before reloading the level. Cases 1 to 4 return early and skip
                // the persistData call after the switch.
                case 1:
                    goBack();
                    goBack();
                    initLevel(true);
                    return;
                case 2:
                    cameraY = -1;
                    releaseResources();
                    loadResources();
                    menuRow = 0;
                    labelFont.setStyle(4);
                    restartLevel(true);
                    return;
                case 3:// 重置游戏
                    cityLevels[0] = 1;
                    cityLevels[1] = 1;
                    for (int i = 0; i < cellTimes.length; i++) {
                        for (int j = 0; j < cellTimes[i].length; j++) {
                            // Integer.MAX_VALUE marks an empty cell, so any recorded time compares
                            // as lower.
                            cellTimes[i][j] = 0x7fffffff;
                        }
                    }
                    // The last counter survives the reset.
                    for (int i = 0; i < statCounters.length - 1; i++) {
                        statCounters[i] = 0;
                    }
                    // The first two build flags survive the reset.
                    for (int i = 2; i < buildFlags.length; i++) {
                        buildFlags[i] = 0;
                    }
                    for (int i = 0; i < flagBytes.length; i++) {
                        flagBytes[i] = 0;
                    }
                    confirmLock = true;
                    bossDefeated = true;
                    for (int i = 0; i < 2; i++) {
                        buildingUnlocks[i] = 0;
                        for (int j = 0; j < cityStats[i].length; j++) {
                            cityStats[i][j] = 0;
                        }
                    }
                    bonusTotal = 0;
                    levelIndex2 = 0;
                    difficulty = 0;
                    levelIndex = 0;
                    resetLevel2(true);
                    goBack();
                    return;
                case 4:
                    loadStage(-1, -1, true);
                    setState(3);
                    return;
                // Spends the chosen amount and marks the picked cell. It then makes cursorRowPos
                // the only active entry in its row of six.
                case 5:
                    goBack();
                    bonusTotal -= pendingChoice;
                    statCounters[6] = bonusTotal;
                    pickFlags[(menuRow * 6) + cursorRowPos] = 1;
                    for (int i = 0; i < 6; i++) {
                        if (i == cursorRowPos) {
                            activeFlags[(menuRow * 6) + i] = 1;
                        }
                        else {
                            activeFlags[(menuRow * 6) + i] = 0;
                        }
                    }
                    updateChecksum();
                    cellStyles[selectedIndex] = checksumB;
                    dirtyFlags2 = -1;
                    // Copies 18 entries into cityStats[1] at offsets 42..59 and 60..77.
                    // cityStats[1] needs at least 78 slots, and pickFlags and activeFlags need at
                    // least 18. Pick flags are copied only in mode 2, but active flags always are.
                    for (int i = 0; i < 18; i++) {
                        if (gameMode == 2) {
                            cityStats[1][i + 42] = pickFlags[i];
                        }
                        cityStats[1][i + 60] = activeFlags[i];
                    }
                    persistData(true);
                    if (confirmLock) {
                        // Text id is 369 + menuRow*12 + cursorRowPos*2. With menuRow 0 and
                        // cursorRowPos 2 this gives 373. When confirmLock is set, text 340 is
                        // appended and Integer.MAX_VALUE replaces 40 in the last argument.
                        setupMenuItem(getText(369 + (menuRow * 12) + (cursorRowPos << 1)) + "\n" + getText(340),
                                null, 0, 120, 3, false, 0x7fffffff);
                        return;
                    }
                    setupMenuItem(getText(369 + (menuRow * 12) + (cursorRowPos << 1)), null, 0, 120, 3, true, 40);
                    return;
                // Unlike case 5, this copies active flags only in mode 2. It breaks instead of
                // returning, so the persistData call after the switch runs.
                case 6:
                    goBack();
                    for (int i = 0; i < 6; i++) {
                        if (i == cursorRowPos) {
                            activeFlags[(menuRow * 6) + i] = 1;
                        } else {
                            activeFlags[(menuRow * 6) + i] = 0;
                        }
                    }
                    updateChecksum();
                    cellStyles[selectedIndex] = checksumB;
                    dirtyFlags2 = -1;
                    for (int i = 0; i < 18; i++) {
                        if (gameMode == 2) {
                            cityStats[1][i + 60] = activeFlags[i];
                        }
                    }
                    break;
                default:
                    return;
            }
            persistData(true);
            return;
        }
        switch (difficulty3) {
            // Opens screen 52 and returns without goBack.
            case 4:
                showScreen(52, true);
                return;
            case 5:
                detailIndex = 1;
                break;
        }
        // actionLock is held only for the duration of this goBack call.
        actionLock = true;
        goBack();
        actionLock = false;
    }

    private static void restartLevel(boolean showFullImage) {
        releaseResources();
        if (soundEnabled) {
            bonusPending = true;
        }
        persistData(true);
        cancelled = 1;
        goBack();
        actionLock = false;
        // Keeps menuRow inside the menu after a restart.
        if (menuRow >= cursorLimit) {
            menuRow = 0;
        }
    }

    private static void drawIntro(Graphics graphics) {
        if (lastKey == -1) {
            backdropSprite.setPalette(0);
            backdropSprite.drawFrame(backBuffer3, 1, 0, 120, 0, 0, 0);
            labelFont.setPalette(0);
        }
        setClipRect(graphics, 0, 0, 320, 240);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        fillPalette(0xb0002048);
        drawTiledBackground(graphics, 0, 200, 320, 14);
        bodyFont.setPalette(1);
        if (lastKey >= 1 && lastKey < 30) {
            // 根据按键计时追加 0~3 个点
            int dotCount = lastKey / 6 % 4;
            String str = getText(70);
            // Appends dotCount dots, then draws the text once the count runs out.
            while (true) {
                int remaining = dotCount;
                dotCount = remaining - 1;
                if (remaining > 0) {
                    str = str + ".";
                } else {
                    bodyFont.drawString(graphics, str, 160, 206, 3);
                    break;
                }
            }
        } else if (tickCounter % 20 < 10) {
            bodyFont.drawString(graphics, getText(172), 160, 206, 3);
        }
        // Bottom-anchored, with a 3 px gap above the screen edge.
        continueSprite.drawFrame(graphics, 0, 160, 240 - continueSprite.frameHeight(0) - 3, 0, 0, 0);
    }

    private static void loadResources() {
        boolean loadRank = true;
        System.gc();
        if (backdropPixels != null) {
            backdropPixels = null;
        }
        // Loading happens only while battleLayer is null. Sprites that already exist are kept.
        if (battleLayer == null) {
            // The resource must be open before the loads and is closed after them. cheatMode is
            // true only between those two points.
            openResource2("/1");
            cheatMode = loadRank;
            if (backdropSprite == null) {
                backdropSprite = loadSprite(2, 1, false, false);
            }
            if (carSprite2 == null) {
                carSprite2 = loadSprite(4, 1, false, false);
            }
            bulletSheet.release(0, 1);
            bulletSheet.release(0, 2);

            bulletSheet = null;
            if (null == null) {
                bulletSheet = loadSprite(5, 1, loadRank, loadRank);
            }
            if (enemySheet == null) {
                enemySheet = loadSprite(3, 1, false, false);
            }
            if (avatarSprite == null) {
                avatarSprite = loadSprite(17, 1, false, loadRank);
            }
            if (battleLayer == null) {
                battleLayer = loadSprite(16, 1, false, loadRank);
            }
            closeResource();
            cheatMode = false;
        }
    }

    private static void computeScrollStart() {
        // The four detail screens start their text at x = 4. All other screens start at the
        // centre, x = 160.
        scrollOffset = ((screenId == 56) || (screenId == 64) || (screenId == 67) || (screenId == 66)) ? 4 : 160;
    }

    private static void drawStatusBar(Graphics graphics, int nBarWidth) {
        int id2 = 0;
        if ((screenId == 56) || (screenId == 64)) {
            // Each menuRow owns a block of 13 text ids starting at 249. For example, menuRow 1,
            // detailIndex 1, cursorRowPos 2 and battleFlags[4] = 0 give 249+1+13+4+0 = 267.
            id2 = detailIndex == 0 ? 249 + (menuRow * 13) : 249 + detailIndex + (menuRow * 13) + (cursorRowPos << 1) + ((cursorRowPos > 0)
                    ? battleFlags[menuRow + (((cursorRowPos - 1) * 3))] : 1);
        } else if (screenId == 66) {
            id2 = 288 + menuRow;
        } else if (screenId == 67) {
            id2 = 292 + ((animStep * 3) + menuRow);
        } else {
            // Maps getLowBits(menuRow) to a help text id, with 188 as the fallback.
            switch (getLowBits(menuRow)) {
                case 56:
                    id2 = 243;
                    break;
                case 57:
                    id2 = 244;
                    break;
                case 58:
                    id2 = 245;
                    break;
                case 59:
                    id2 = 246;
                    break;
                case 15:
                    id2 = 184;
                    break;
                case 11:
                    id2 = 181;
                    break;
                case 10:
                    id2 = 180;
                    break;
                case 61:
                    id2 = 248;
                    break;
                case 62:
                    id2 = 247;
                    break;
                case 12:
                    id2 = 182;
                    break;
                case 13:
                    id2 = 183;
                    break;
                case 60:
                    id2 = 185;
                    break;
                case 16:
                    id2 = 186;
                    break;
                default:
                    id2 = 188;
                    break;
            }
        }
        // Resets the scroll position only when the help text changes, so the same text keeps
        // scrolling across frames.
        if (lastHelpId != id2) {
            lastHelpId = id2;
            computeScrollStart();
        }
        if ((screenId == 18) || (screenId == 67)) {
        }
        graphics.setColor(8266);
        graphics.fillRect(0, nBarWidth - 10, 320, 15);
        if (lastHelpId < 0) {
            return;
        } else {
            String helpText = getText(lastHelpId);
            bodyFont.setPalette(1);
            bodyFont.measure(helpText);
            // Text sits 3 px below the bar origin: nBarWidth + 7 - 10.
            nBarWidth += 7;
            // 文字放得下时居中显示，否则滚动显示
            if (SpriteSheet.lastWidth < 315) {
                bodyFont.drawString(graphics, helpText, 160 + (screenId == 67 || screenId == 66 ? 0 : (screenId != 18 ? 0 : 6)),
                        nBarWidth - 10, 3);
            } else {
                bodyFont.drawString(graphics, helpText, 0 + scrollOffset, nBarWidth - 10, 6);
            }
            // Scrolling advances on every screen except the detail screens. On the detail screens
            // it advances only when pendingState is above 5.
            if (((screenId != 56) && (screenId != 64) && (screenId != 67) && (screenId != 67) && (screenId != 66)) ||
                    (pendingState > 5)) {
                scrollText(SpriteSheet.lastWidth);
            }
        }
    }

    /**
     * Moves 2 px left per call. Once the whole text has passed the left edge it restarts at 320.
     * With a width of 400, the reset happens when the offset drops below -400.
     */
    private static void scrollText(int i) {
        scrollOffset -= 2;
        if (scrollOffset < -i) {
            scrollOffset = 320;
        }
    }

    private static String getLabel2(int unitIndex) {
        String labelText = getLabel(unitIndex);
        // The measured width is that of the text before stripPrefix, and it is left in
        // SpriteSheet.lastWidth.
        bodyFont.measure(labelText);
        return stripPrefix(labelText);
    }

    private static String getValueText(int unitIndex) {
        return formatSignedNumber(deltaValues[unitIndex]);
    }

    private static void drawSummary(Graphics graphics) {
        titleFont.setPalette(0);
        titleFont.drawString(graphics, getText(358), 160, 23, 3);
        headerBox.drawPart(graphics, 23, 14, 0, 0);
        labelFont.setPalette(0);
        labelFont.drawString(graphics, getText(350) + " " + getText(17) + " " + (levelIndex2 + 1), 80, 78, 3);
        labelFont.setPalette(0);
        labelFont.drawString(graphics, getText(25 + pixelBuffer[levelIndex]), 80, 60, 3);
        int levelCount = 0;
        // Sums depth + 1 entries starting one before the slot's start value. With a start of 3 and
        // depth 2, k runs over 2, 3 and 4.
        int k = bonusData[activeSlot][col][1] - 1;
        while (k <= (bonusData[activeSlot][col][1] + depth) - 1) {
            levelCount += getUnitData(levelIndex, k);
            k++;
        }
        labelFont.drawString(graphics, getText(428) + " " + levelCount, 260, 75, 3);
        for (int unitIndex = 0; unitIndex < 4; unitIndex++) {
            // Rows are listed in rank order. The row number is the position, while the data comes
            // from order[unitIndex].
            int rankOrder = order[unitIndex];
            labelFont.setPalette(0);
            labelFont.drawString(graphics, "" + (unitIndex + 1), 60, 110 + (unitIndex * 23), 3);
            // Entries with ballFlags 0 are drawn in palette 2.
            if (ballFlags[rankOrder] == 0) {
                labelFont.setPalette(2);
            } else {
                labelFont.setPalette(0);
            }
            labelFont.drawString(graphics, getLabel2(rankOrder), 120, 110 + (unitIndex * 23), 3);
            if (deltaValues[rankOrder] < 0) {
                labelFont.setPalette(2);
            } else if (deltaValues[rankOrder] > 0) {
                labelFont.setPalette(3);
            } else {
                labelFont.setPalette(0);
            }
            labelFont.drawString(graphics, getValueText(rankOrder), 200, 110 + (unitIndex * 23), 10);
            labelFont.setPalette(0);
            labelFont.drawString(graphics, formatThousands(bestScores2[rankOrder]), 270, 110 + (unitIndex * 23), 10);
        }
    }

    private static void drawRoster(Graphics graphics) {
        int rowLength = 10;
        titleFont.setPalette(0);
        titleFont.drawString(graphics, getText(358), 160, 22, 3);
        headerBox.drawPart(graphics, 8, 15, -4, 0);
        labelFont.setPalette(0);
        labelFont.drawString(graphics, getText(17), 52, 60, 3);
        labelFont.drawString(graphics, getLabel2(0), 54, 78, 3);
        for (int i = 0; i < 6; i++) {
            labelFont.drawString(graphics, "" + (i + 1), (i * 24) + 152, 60, 3);
        }
        for (int i = 0; i < rowLength; i++) {
            labelFont.drawString(graphics, "" + (i + 6 + 1), (i * 24) + 56, 108, 3);
        }
        for (int i = 0; i < 2; i++) {
            labelFont.drawString(graphics, "" + (i + 16 + 1), (i * 24) + 56, 155, 3);
        }
        // Entries 1..18 are laid out as 6 cells in the first row, 10 in the second and 2 in the
        // third. displayColumn picks the cell.
        for (int m = 0; m <= depth; m++) {
            int column = displayColumn(m);
            if (tileData[0][m] < 0) {
                labelFont.setPalette(2);
            } else if (tileData[0][m] > 0) {
                labelFont.setPalette(3);
            } else {
                labelFont.setPalette(0);
            }
            if (column < 6) {
                labelFont.drawString(graphics, formatSignedNumber(tileData[0][m]), (column * 24) + 152, 78, 3);
            } else if (column < rowLength + 6) {
                labelFont.drawString(graphics, formatSignedNumber(tileData[0][m]), (((column - 6) * 24) + 56), 126, 3);
            } else {
                labelFont.drawString(graphics, formatSignedNumber(tileData[0][m]), (((column - (rowLength + 6)) * 24) + 56), 173, 3);
            }
        }
        labelFont.setPalette(0);
        labelFont.drawString(graphics, getText(92), 213, 155, 3);
        // bestScores2 uses the opposite palettes to deltaValues: negative values get 3 and
        // positive values get 2.
        if (bestScores2[0] < 0) {
            labelFont.setPalette(3);
        } else if (bestScores2[0] > 0) {
            labelFont.setPalette(2);
        }
        labelFont.drawString(graphics, formatThousands(bestScores2[0]), 213, 173, 3);
        labelFont.setPalette(0);
        labelFont.drawString(graphics, getText(93), 133, 155, 3);
        if (deltaValues[0] < 0) {
            labelFont.setPalette(2);
        } else if (deltaValues[0] > 0) {
            labelFont.setPalette(3);
        }
        labelFont.drawString(graphics, getValueText(0), 133, 173, 3);
    }

    private static void drawTable(Graphics graphics) {
        titleFont.setPalette(0);
        titleFont.drawString(graphics, getText(358), 160, 22, 3);
        headerBox.drawPart(graphics, 9, 6, -3, 0);
        // columnDivisor must be non-zero. A value of 4 gives 39 px cells with 8 px gaps.
        int nGridItemSize = 156 / columnDivisor;
        int y0 = 55;
        bodyFont.setPalette(1);
        bodyFont.drawString(graphics, getText(90), 52, y0, 17);
        labelFont.setPalette(1);
        int j = 0;
        while (j < 5) {
            // Column labels read 1..9 on level 3 and 10..18 otherwise.
            labelFont.drawString(graphics, "" + ((j + 1) + (levelIndex == 3 ? 0 : 9)), (j * 27) + 143, y0 + 5, 3);
            j++;
        }
        int i = 0;
        while (i < 4) {
            labelFont.drawString(graphics, "" + ((i + 5 + 1) + (levelIndex == 3 ? 0 : 9)), (i * 27) + 53, 128, 3);
            i++;
        }
        labelFont.drawString(graphics, getText(93), 195, 128, 3);
        labelFont.drawString(graphics, getText(92), 261, 128, 3);
        y0 += 20;
        bodyFont.setPalette(1);
        int k = 0;
        while (k < 2) {
            labelFont.setPalette(0);
            labelFont.drawString(graphics, k == 0 ? getLabel2(k) : getText(429), 55, y0, 17);
            int m = 0;
            while (m <= depth) {
                if (tileData[k][m] < 0) {
                    labelFont.setPalette(2);
                } else if (tileData[k][m] > 0) {
                    labelFont.setPalette(3);
                } else {
                    labelFont.setPalette(0);
                }
                // The first 5 entries share the name row. Later entries go 70 px lower (5 * 14),
                // starting back at x 46.
                if (m < 5) {
                    labelFont.drawString(graphics, formatSignedNumber(tileData[k][m]), 136 + (m * (nGridItemSize + 8)) + (nGridItemSize / 2), y0, 17);
                } else {
                    labelFont.drawString(graphics, formatSignedNumber(tileData[k][m]), 46 + ((m - 5) * (nGridItemSize + 8)) + (nGridItemSize / 2), y0 + (5 * 14), 17);
                }
                m++;
            }
            labelFont.setPalette(0);
            labelFont.drawString(graphics, formatSignedNumber(deltaValues[k]), 195, y0 + (5 * 14), 17);
            if (bestScores2[k] < 0) {
                labelFont.setPalette(3);
            } else if (bestScores2[k] > 0) {
                labelFont.setPalette(2);
            }
            labelFont.drawString(graphics, formatThousands(bestScores2[k]), 261, y0 + (5 * 14), 17);
            y0 += 14;
            k++;
        }
        graphics.setColor(0xcccccc);
    }

    private static void drawHelpPage(Graphics graphics) {
        // A value of 0 skips drawing. Every completed draw sets it back to -1.
        if (dirtyFlags2 == 0) {
            return;
        }
        labelFont.setPalette(0);
        labelFont.drawString(graphics, titleText2, 160, 18, 3);
        bodyFont.setPalette(1);
        // There are 26 pages, with cycleTick counting from 0.
        bodyFont.drawString(graphics, "" + (cycleTick + 1) + "/" + 26, 160, 40, 3);
        sprites2[15].drawFrame(graphics, 58, 130, 40, 0, 0, 0);
        sprites2[15].drawFrame(graphics, 59, 190, 40, 0, 0, 0);
        drawClipped(graphics, 1, 52, 318, 160);
        String helpText = "";
        int textX;
        int textY;
        int textAnchor;
        if (cycleTick >= 14 && cycleTick < 20) {
            // 每页显示两段文字
            int msgId = 74 + ((cycleTick - 14) << 1);
            for (int j = 0; j < 2 && msgId + j < 85; j++) {
                helpText += getText(msgId + j);
                // The blank-line separator goes only between the two texts of a page.
                if (msgId + j < 85 && j != 2 - 1) {
                    helpText += "\n\n";
                }
            }
            textX = 160;
            textY = 132;
            textAnchor = 3;
        } else if (cycleTick >= 20) {
            if (cycleTick == 20) {
                helpText = getText(226);
            } else {
                // Page 20 uses text 226. Later pages map to 334 onward, so page 25 gives 338.
                helpText = getText(cycleTick - 20 - 1 + 334);
            }
            textX = 160;
            textY = 132;
            textAnchor = 3;
        } else {
            helpText = getText(212 + cycleTick);
            int idx;
            // Pages past 6 reuse layout row 6 of colorTable, which holds x, y and anchor.
            if (cycleTick > 6) {
                idx = 6;
            } else {
                idx = cycleTick;
            }
            textX = colorTable[idx][0];
            textY = colorTable[idx][1];
            textAnchor = colorTable[idx][2];
        }
        // Wraps to 308 px, which leaves a 6 px margin on each side.
        short[] trimPos = bodyFont.wrapText(helpText, 320 - 12, 0);
        bodyFont.setPalette(1);
        bodyFont.drawWrapped(graphics, helpText, trimPos, textX, textY, 0, -1, textAnchor);
        switch (cycleTick) {
            case 0:
                drawMarker(graphics, 24, 170, 166);
                sprites[0].animation.sheet().drawPart(graphics, 1, 125, 166, 0);
                drawSpeedDial(25, 90);
                sprites2[15].drawFrame(graphics, 23, 265, 168, 0, 0, 0);
                break;
            case 1:
                drawMarker(graphics, 24, 170, 151);
                sprites[0].animation.sheet().drawPart(graphics, 1, 125, 151, 0);
                sprites2[15].drawFrame(graphics, 73, 31, 120, 0, 0, 0);
                sprites2[15].drawFrame(graphics, 74, 289, 120, 0, 0, 0);
                break;
            case 2:
                drawMarker(graphics, 24, 236, 166);
                sprites[0].animation.sheet().drawPart(graphics, 1, 191, 166, 0);
                drawSpeedDial(91, 90);
                sprites2[15].drawFrame(graphics, 74, 58, 95, 0, 0, 0);
                break;
            case 3:
                drawMarker(graphics, 24, 236, 151);
                sprites[0].animation.sheet().drawPart(graphics, 1, 191, 151, 0);
                drawSpeedDial(91, 90);
                break;
            case 4:
                drawMarker(graphics, 24, 170, 151);
                sprites[0].animation.sheet().drawPart(graphics, 1, 125, 151, 0);
                drawProgressBar(graphics, 0, -37);
                sprites2[15].drawFrame(graphics, 76, 180, 155, 0, 0, 0);
                break;
            case 5:
                drawMarker(graphics, 6, 160, 105);
                sprites2[15].drawFrame(graphics, 73, 130, 105, 0, 0, 0);
                sprites2[15].drawFrame(graphics, 74, 190, 105, 0, 0, 0);
                sprites2[15].drawFrame(graphics, 75, 160, 75, 0, 0, 0);
                sprites2[15].drawFrame(graphics, 76, 160, 135, 0, 0, 0);
                break;
            default:
                break;
        }
        // Restores the full-screen clip set by drawClipped above, so later drawing is not cut off.
        graphics.setClip(0, 0, 320, 240);
        dirtyFlags2 = -1;
    }
}
