import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] levelTypes;

    private static int entryCount;
    private static int frame;
    private static int level;
    private static boolean quitRequested;
    private static SpriteSheet playerSprite;
    private static SpriteSheet battleLayer;
    private static SpriteSheet bodyFont;
    private static SpriteSheet labelFont;

    private static int tickCounter;
    private static int animPhase;
    private static int[] sequence;
    private static int phase4;
    private static long startTime;
    private static boolean inResults;
    private static boolean firePressed;
    private static boolean downPressed;
    private static boolean cupVisible;
    private static boolean downHeld;
    private static boolean fireHeld;
    private static boolean paused5;
    private static boolean aimUp;
    private static long startTime2;
    private static int difficulty;
    private static int gameMode;
    private static int levelIndex;
    private static int cursorPos;
    private static int[][] pathPoints;
    private static int bobOffset;
    private static int colCount;
    private static int[] startPos;
    private static int[] targetPos2;
    private static int[][] enemyData;

    private static int activeCount;
    private static boolean bossDefeated;
    private static byte[] flagBytes;
    private static byte[] buildFlags;
    private static byte[] channelD;
    private static byte[] channelE;
    private static short[] cellStyles;
    private static int[][] pathNodes;
    private static int pathIndex;
    private static int historyIndex;
    private static int gearState;
    private static int aimMode;
    private static int costValue;
    private static int bannerOffset;
    private static SpriteSheet carRenderer;
    private static Sprite cursorSprite;
    private static boolean optionEnabled;
    private static SpriteSheet aboutPanel;
    private static int[][] cityStats;
    private static int[] buildingUnlocks;
    private static int menuRow;
    private static String[] labels;
    private static int depth;
    private static int[][][] animFrames;
    private static int[][][] bonusData;
    private static int[] chosenTargets;
    private static int checksum;
    private static int[] packedRows;
    private static byte[] mapRoute;
    private static int[] layerRow;
    private static byte phase2;
    private static int[] timeLimits;
    private static boolean bonusPending;
    private static boolean confirmLock;
    private static int[] cityLevels;
    private static short baseChecksum;
    private static byte campaignLevel;
    private static int bonusTotal;
    private static int bestScore3;
    private static int[][] cellTimes;
    private static int[] statCounters;
    private static int barX;

    private static int barY;
    private static Sprite background;

    private static int barX2;
    private static int barY2;
    private static int barStep;
    private static int barCount;
    private static int[] barColors;
    private static int[] palette;
    private static int offsetStatus;
    private static int offsetChecksum;
    private static int offsetScores;
    private static int offsetTimes;
    private static int offsetLives;
    private static int offsetRecords;
    private static int offsetTiles;
    private static int offsetFlags;
    private static int offsetRows;
    private static int offsetMatrix;
    private static int offsetMusic;
    private static int saveSize;
    private static byte[] saveData;
    private static boolean unlocked;
    private static String hintText;
    private static boolean hasBonus;
    private static boolean cheatMode;
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer4 = null;
    private static int runState;
    private static long now;
    private static int canvasWidth = 320;
    private static int canvasHeight = 240;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    private static int frameDelay = 41;
    private long lastFrameTime;
    static int frameDelta;
    private static long lastPaintTime;
    private static int totalMillis;
    private static int frameCount;
    private static byte[] keyStates;
    private static byte[] keyPending;
    private static int done;
    private static Hashtable keyMapFixed;
    private static Hashtable keyMapDynamic;
    private static int keyCount = 24;
    private static Random random2;
    private static short headerFlags;
    private static int[] pixelData;
    private static short dataCount;
    private static short[] offsets;
    private static int currentSection;
    private static byte[][] resourceCache;

private static void drawTitleScreen(Graphics mobile) {
        setClipRect(mobile, 0, 0, 320, 240);
        aboutPanel.drawFrame(mobile, 3, 0, 0, 0, 0, 0);
        if (levelTypes[levelIndex] == 2) {
            carRenderer.drawFrame(mobile, 0, barX + bannerOffset, barY, 1, 0, 0);
        } else {
            carRenderer.drawFrame(mobile, 0, barX, barY, 0, 0, 0);
        }
        background.update();
        // Centres the image: a width of 200 gives (320 - 200) / 2 = 60.
        int n = (320 - battleLayer.frameWidth(1 + levelTypes[levelIndex])) / 2;
        battleLayer.drawFrame(mobile, 1 + levelTypes[levelIndex], n, 45, 0, 0, 0);
        for (int i = 0; i <= barCount; i++) {
            drawMenuItem(mobile, i, barX2, barY2 - barStep * i);
        }
        // The header appears only once barX reaches 60.
        if (barX >= 60) {
            drawHeader(mobile, depth, 5, 5, 310, 34);
        }
        // blink the prompt at the bottom of the screen
        if (tickCounter % 12 < 6) {
            labelFont.setStyle(0);
            final String pressFire = getText(172);
            labelFont.wrapText(pressFire, 310, 0);
            labelFont.drawText(mobile, pressFire, SpriteSheet.lastLines, 160, 235, 0, -1, 33);
        }
    }
private static void drawMenuItem(Graphics g, int n, int n2, int n3) {
        final int n4 = barColors[n];
        g.setColor(n4);
        g.fillRect(n2, n3, 10, 1);
        g.fillRect(n2 + 10 + 1, n3, 20, 1);
        g.fillRect(n2 + 10 + 20 + 2, n3, 30, 1);
        g.fillRect(n2 + 10 + 20 + 3, n3, 26, 1);
        g.fillRect(n2 + 10 + 20 + 3 + 26, n3 - 1, 3, 3);
        labelFont.setStyle(0);
        // With bars closer than 10 pixels only bar 0 gets a label, drawn above its line; the top
        // bar, n equal to barCount, still takes the full path below.
        if (barStep < 10 && n != barCount) {
            if (n == 0) {
                labelFont.drawString(g, formatCountLabel(n * 100), n2 + 26 + 50 - 2 + 29, n3 - 5, 24);
            }
            return;
        }
        if (n == 0) {
            labelFont.drawString(g, formatCountLabel(n * 100), n2 + 26 + 50 - 2 + 29, n3 + 5, 40);
            return;
        }
        // Labels count in hundreds, e.g. bar 3 shows formatCountLabel(300).
        labelFont.drawString(g, formatCountLabel(n * 100), n2 + 10 + 20 + 3 + 26 + 50, n3 + 5, 40);
    }
private static void drawHeader(Graphics mobile, int n, int n2, int n3, int n4, int n5) {
        // In mode 0 the header shows the chosen target for entry n, otherwise the current level.
        final int n6 = (gameMode == 0) ? chosenTargets[n] : levelIndex;
        final int pieceTypeAt = pieceTypeAt(n);
        drawClipped(mobile, 5, 5, 310, 34);
        labelFont.setStyle(0);
        labelFont.drawString(mobile, getText(25 + levelTypes[n6]), 160, 9, 17);
        labelFont.setStyle(3);
        String s = getText(pieceTypeAt + 28);
        if (inResults) {
            s = new StringBuffer().append(s).append("  ").append(formatCountLabel(distanceBetween(targetPos2, startPos))).toString();
            s = new StringBuffer().append(s).append("  ").append(getText(156)).append(" ").append(getUnitData(n6, pieceTypeAt)).toString();
        }
        labelFont.drawString(mobile, s, 160, 24, 17);
    }
private static void fillPalette(int init) {
        if (palette == null) {
            // 256 ints form one 16x16 tile for drawTiledBackground.
            palette = new int[256];
        }
        // Only the first entry is checked, which relies on the array holding one value throughout.
        if (palette[0] != init) {
            for (int i = 0; i < palette.length; ++i) {
                palette[i] = init;
            }
        }
    }
private static void drawTiledBackground(Graphics mobile, int n, int n2, int n3, int n4) {
        final int clipX = mobile.getClipX();
        final int clipY = mobile.getClipY();
        final int clipWidth = mobile.getClipWidth();
        final int clipHeight = mobile.getClipHeight();
        // The clip is narrowed to the current clip within the 320 pixel wide band from y n2 of
        // height n4, and restored after drawing.
        mobile.setClip((clipX < 0) ? 0 : clipX, (n2 > clipY) ? n2 : clipY, ((320 < clipX + clipWidth) ? 320 : (clipX + clipWidth)) - ((clipX < 0) ? 0 : clipX), ((n2 + n4 < clipY + clipHeight) ? (n2 + n4) : (clipY + clipHeight)) - ((n2 > clipY) ? n2 : clipY));
        for (int i = 0; i < 320; i += 16) {
            // Tiles step by 16 pixels; a last row overhanging the band is cut off by the clip.
            for (int j = n2; j < n4 + n2; j += 16) {
                mobile.drawRGB(palette, 0, 16, i, j, 16, 16, true);
            }
        }
        mobile.setClip(clipX, clipY, clipWidth, clipHeight);
    }
private static void persistData(boolean save) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        if (save) {
            // byte 0 is the save format version
            (GameCanvas.saveData = new byte[saveSize])[0] = 3;
            GameCanvas.saveData[1] = (byte) (optionEnabled ? 1 : 0);
            GameCanvas.saveData[2] = (byte) difficulty;
            // Only a level of exactly 1 is kept as 1; any other value is saved as 0.
            GameCanvas.saveData[3] = (byte) ((cityLevels[0] == 1) ? 1 : 0);
            GameCanvas.saveData[4] = (byte) ((cityLevels[1] == 1) ? 1 : 0);
            GameCanvas.saveData[5] = (byte) (bossDefeated ? 1 : 0);
            GameCanvas.saveData[6] = campaignLevel;
            GameCanvas.saveData[7] = (byte) (confirmLock ? 1 : 0);
            final byte[] saveData = GameCanvas.saveData;
            final int n = 8;
            final short baseChecksum = GameCanvas.baseChecksum;
            // Low byte goes to 8 and high byte to 9, matching the read on load.
            saveData[n] = (byte) baseChecksum;
            final byte[] saveData2 = GameCanvas.saveData;
            final short baseChecksum2 = GameCanvas.baseChecksum;
            saveData2[9] = (byte) (baseChecksum2 >>> 8);
            writeIntLE(GameCanvas.saveData, 10, bonusTotal);
            writeIntLE(GameCanvas.saveData, 14, bestScore3);
            for (int i = 0; i < 27; ++i) {
                GameCanvas.saveData[i + 18] = flagBytes[i];
            }
            for (int j = 0; j < 48; ++j) {
                GameCanvas.saveData[j + 45] = mapRoute[j];
            }
            for (int k = 0; k < 4; ++k) {
                GameCanvas.saveData[k + 93] = buildFlags[k];
            }
            for (int l = 0; l < 4; ++l) {
                GameCanvas.saveData[l + 97] = channelD[l];
            }
            // channelE holds 3 bytes per entry starting at byte 101, so this block ends at 101 + 3
            // * entryCount; every offset field used below must lie past that.
            for (int n2 = 0; n2 < entryCount; ++n2) {
                for (int n3 = 0; n3 < 3; ++n3) {
                    GameCanvas.saveData[101 + n2 * 3 + n3] = channelE[n2 * 3 + n3];
                }
            }
            GameCanvas.saveData[offsetStatus] = phase2;
            writeIntLE(GameCanvas.saveData, offsetChecksum, checksum);
            for (int n4 = 0; n4 < entryCount; ++n4) {
                writeIntLE(GameCanvas.saveData, offsetScores + (n4 << 2), packedRows[n4]);
            }
            for (int n5 = 0; n5 < entryCount; ++n5) {
                writeIntLE(GameCanvas.saveData, offsetTimes + (n5 << 2), timeLimits[n5]);
            }
            for (int n6 = 0; n6 < entryCount; ++n6) {
                writeIntLE(GameCanvas.saveData, offsetLives + (n6 << 2), layerRow[n6]);
            }
            for (int n7 = 0; n7 < entryCount; ++n7) {
                for (int n8 = 0; n8 < 3; ++n8) {
                    writeIntLE(GameCanvas.saveData, offsetRecords + 4 * (n7 * 3 + n8), cellTimes[n7][n8]);
                }
            }
            for (int n9 = 0; n9 < 9; ++n9) {
                writeIntLE(GameCanvas.saveData, offsetTiles + n9 * 4, statCounters[n9]);
            }
            GameCanvas.saveData[offsetFlags] = (byte) ((buildingUnlocks[0] == 1) ? 1 : 0);
            GameCanvas.saveData[offsetFlags + 1] = (byte) ((buildingUnlocks[1] == 1) ? 1 : 0);
            for (int n10 = 0; n10 < 182; ++n10) {
                // Stats take one byte each, so only values from -128 to 127 survive. On load the
                // byte is sign-extended, e.g. 200 is saved as 0xC8 and reads back as -56.
                GameCanvas.saveData[offsetRows + n10] = (byte) cityStats[0][n10];
                GameCanvas.saveData[offsetRows + n10 + 182] = (byte) cityStats[1][n10];
            }
            final int n11 = 18 * entryCount;
            for (int n12 = 0; n12 < 4; ++n12) {
                for (int n13 = 0; n13 < n11; ++n13) {
                    // Each of the 4 path rows takes 18 * entryCount bytes, so row 2 starts at
                    // offsetMatrix + 36 * entryCount. Values are cut to one byte like the city
                    // stats.
                    GameCanvas.saveData[offsetMatrix + n12 * n11 + n13] = (byte) pathPoints[n12][n13];
                }
            }
            GameCanvas.saveData[offsetMusic] = (byte) (unlocked ? 1 : 0);
            try {
                recordStore = RecordStore.openRecordStore("PG09", true);
                recordEnumeration = recordStore.enumerateRecords(null, null, false);
                // Only the first record is ever read or rewritten, so the store keeps a single
                // save record.
                if (recordEnumeration.hasNextElement()) {
                    recordStore.setRecord(recordEnumeration.nextRecordId(), GameCanvas.saveData, 0, GameCanvas.saveData.length);
                } else {
                    recordStore.addRecord(GameCanvas.saveData, 0, GameCanvas.saveData.length);
                }
            } catch (Exception ex) {
            }
        } else {
            // Reset first, so a missing, short or unreadable record still leaves a fresh state.
            resetLevel2(false);
            try {
                recordStore = RecordStore.openRecordStore("PG09", true);
                recordEnumeration = recordStore.enumerateRecords(null, null, false);
                if (recordEnumeration.hasNextElement()) {
                    GameCanvas.saveData = recordStore.getRecord(recordEnumeration.nextRecordId());
                    final byte b = GameCanvas.saveData[0];
                    // Only a record with version 3 and exactly saveSize bytes is applied. Any
                    // other record leaves every field as resetLevel2(false) left it, so a layout
                    // change must move the version byte and saveSize together.
                    if (b == 3 && GameCanvas.saveData.length == saveSize) {
                        optionEnabled = (GameCanvas.saveData[1] == 1);
                        difficulty = GameCanvas.saveData[2];
                        cityLevels[0] = GameCanvas.saveData[3];
                        cityLevels[1] = GameCanvas.saveData[4];
                        bossDefeated = (GameCanvas.saveData[5] == 1);
                        campaignLevel = GameCanvas.saveData[6];
                        confirmLock = (GameCanvas.saveData[7] == 1);
                        final byte[] saveData3 = GameCanvas.saveData;
                        final int n14 = 8;
                        // The two bytes are joined low byte first and cast back to short, so the
                        // value written at bytes 8 and 9 reads back unchanged, sign included.
                        baseChecksum = (short) ((saveData3[8] & 0xFF) | (saveData3[9] & 0xFF) << 8);
                        bonusTotal = readIntLE(GameCanvas.saveData, 10);
                        bestScore3 = readIntLE(GameCanvas.saveData, 14);
                        for (int n15 = 0; n15 < 27; ++n15) {
                            flagBytes[n15] = GameCanvas.saveData[n15 + 18];
                        }
                        for (int n16 = 0; n16 < 48; ++n16) {
                            mapRoute[n16] = GameCanvas.saveData[n16 + 45];
                        }
                        for (int n17 = 0; n17 < 4; ++n17) {
                            buildFlags[n17] = GameCanvas.saveData[n17 + 93];
                        }
                        for (int n18 = 0; n18 < 4; ++n18) {
                            channelD[n18] = GameCanvas.saveData[n18 + 97];
                        }
                        for (int n19 = 0; n19 < entryCount; ++n19) {
                            for (int n20 = 0; n20 < 3; ++n20) {
                                channelE[n19 * 3 + n20] = GameCanvas.saveData[101 + n19 * 3 + n20];
                            }
                        }
                        phase2 = GameCanvas.saveData[offsetStatus];
                        checksum = readIntLE(GameCanvas.saveData, offsetChecksum);
                        for (int n21 = 0; n21 < entryCount; ++n21) {
                            packedRows[n21] = readIntLE(GameCanvas.saveData, offsetScores + (n21 << 2));
                        }
                        for (int n22 = 0; n22 < entryCount; ++n22) {
                            timeLimits[n22] = readIntLE(GameCanvas.saveData, offsetTimes + (n22 << 2));
                        }
                        for (int n23 = 0; n23 < entryCount; ++n23) {
                            layerRow[n23] = readIntLE(GameCanvas.saveData, offsetLives + (n23 << 2));
                        }
                        for (int n24 = 0; n24 < entryCount; ++n24) {
                            for (int n25 = 0; n25 < 3; ++n25) {
                                cellTimes[n24][n25] = readIntLE(GameCanvas.saveData, offsetRecords + 4 * (n24 * 3 + n25));
                            }
                        }
                        for (int n26 = 0; n26 < 9; ++n26) {
                            statCounters[n26] = readIntLE(GameCanvas.saveData, offsetTiles + n26 * 4);
                        }
                        buildingUnlocks[0] = GameCanvas.saveData[offsetFlags];
                        buildingUnlocks[1] = GameCanvas.saveData[offsetFlags + 1];
                        for (int n27 = 0; n27 < 182; ++n27) {
                            cityStats[0][n27] = GameCanvas.saveData[offsetRows + n27];
                            cityStats[1][n27] = GameCanvas.saveData[offsetRows + 182 + n27];
                        }
                        final int n28 = 18 * entryCount;
                        for (int n29 = 0; n29 < 4; ++n29) {
                            for (int n30 = 0; n30 < n28; ++n30) {
                                pathPoints[n29][n30] = GameCanvas.saveData[offsetMatrix + n29 * n28 + n30];
                            }
                        }
                        unlocked = (GameCanvas.saveData[offsetMusic] == 1);
                    }
                }
            } catch (Exception ex2) {
            }
        }
        try {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex3) {
        }
        // The buffer is dropped after every save or load; the next save allocates a new saveSize
        // array.
        GameCanvas.saveData = null;
        System.gc();
    }
private static void verifyPurchase() {
        // The first set flag in this order picks the request code; none set gives 0.
        int k = 0;
        if (firePressed) {
            k = 21;
        } else if (downPressed) {
            k = 32;
        } else if (cupVisible) {
            k = 23;
        } else if (downHeld) {
            k = 24;
        } else if (isKeyJustPressed(19)) {
            k = 26;
        } else if (fireHeld) {
            k = 25;
        }
        try {
            boolean charging;
            // If the request does not start, no state changes.
            if (!(charging = Connection.startRequest(k))) {
                return;
            }
            bonusPending = true;
            showScreen(16, true);
            if (!Connection.isSuccess()) {
                // menuRow becomes 3 on failure and 4 on success.
                menuRow = 3;
                return;
            }
            menuRow = 4;
        } catch (Exception value) {
            value.printStackTrace();
        }
    }
private static void onStartPressed() {
        if (fireHeld) {
            if (hasBonus) {
                SoundPlayer.enqueueStop();
                initCursors();
                setState(13);
                // The unlock is saved at once so it survives a restart.
                unlocked = true;
                persistData(true);
                Connection.showMessage(getText(70), 0);
            } else {
                bonusPending = true;
                showScreen(16, true);
                menuRow = 3;
            }
        }
    }
private static void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        final int e = bodyFont.getStyle();
        hintText = getText(229);
        final short[] a = bodyFont.wrapText(hintText, 310, 0);
        bodyFont.setStyle(1);
        bodyFont.drawText(graphics, hintText, a, 160, 120, 0, -1, 3);
        // The previous style is restored so callers keep their own.
        bodyFont.setStyle(e);
    }
private static SpriteSheet loadSprite(final int n, final int n2, final boolean b, final boolean b2) {
        final int n3 = 0;
        final boolean b3 = b2;
        boolean b4 = b;
        final int n4 = 0;
        final int n5 = 0;
        int n6 = n2;
        final int n7 = n;
        // With cheatMode set, sections 10, 11, 12 and 15 always get their palettes built.
        if ((n == 10 && GameCanvas.cheatMode) || (n7 == 11 && GameCanvas.cheatMode) || (n7 == 12 && GameCanvas.cheatMode) || (n7 == 15 && GameCanvas.cheatMode)) {
            b4 = true;
        }
        // every palette bit is set when palettes are built
        if (b4) {
            n6 = 255;
        }
        final byte[] readSectionBytes = readSectionBytes(n7);
        // An empty section yields null, which callers must handle.
        if (readSectionBytes.length == 0) {
            return null;
        }
        final SpriteSheet sprite;
        (sprite = new SpriteSheet()).load(readSectionBytes, 0);
        // n6 is a bit mask of palette indices. The loop stops once no higher bits remain or
        // paletteCount is reached, e.g. mask 5 builds palettes 0 and 2.
        for (int i = n5; n6 >> i != 0 && i < sprite.paletteCount; ++i) {
            if ((n6 >> i & 0x1) != 0x0 && b4) {
                sprite.createPalette(i, 0, -1, -1);
            }
        }
        // Source data is freed only after the palettes are built from it.
        if (b4 && b3) {
            sprite.freeSource();
        }
        return sprite;
    }
protected final void startGameLoop() {
        // Only a negative runState starts a loop, so a call while running starts no second thread.
        if (runState >= 0) {
            return;
        }
        // The size is reset to 320x240 even if sizeChanged reported another; the drawing code uses
        // these fixed numbers.
        canvasWidth = 320;
        canvasHeight = 240;
        GameCanvas.keyStates = new byte[GameCanvas.keyCount];
        GameCanvas.keyPending = new byte[GameCanvas.keyCount];
        final long currentTimeMillis;
        if (GameCanvas.random2 == null) {
            GameCanvas.random2 = new Random(currentTimeMillis = System.currentTimeMillis());
        }
        else {
            GameCanvas.random2.setSeed(currentTimeMillis = System.currentTimeMillis());
        }
        runState = 0;
        new Thread(this).start();
    }
public final void hideNotify() {
        pause();
    }
public final void showNotify() {
        resume();
    }
public final void sizeChanged(int canvasWidth, final int canvasHeight) {
        // These values are overwritten with 320x240 when the loop starts.
        GameCanvas.canvasWidth = canvasWidth;
        GameCanvas.canvasHeight = canvasHeight;
    }
private void enterFullScreen() {
        ((Canvas) this).setFullScreenMode(true);
        if (GameCanvas.display != null && GameCanvas.display.getCurrent() != this) {
            GameCanvas.display.setCurrent(this);
        }
    }
public final void run() {
        try {
            enterFullScreen();
            GameCanvas.painting = false;
            while (runState >= 0) {
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                final long currentTimeMillis = System.currentTimeMillis();
                // Keeps the elapsed time from going negative if the clock moves back.
                lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                // Sleeps frameDelay minus the time the frame took, at least 1 ms. With 41 ms and
                // 15 ms of drawing it sleeps 26 ms, about 24 frames per second.
                Thread.sleep(Math.max(1L, GameCanvas.frameDelay - (currentTimeMillis - lastFrameTime)));
                lastFrameTime = System.currentTimeMillis();
            }
        }
        catch (Exception ex) {
            runState = -1;
        }
        // Reached when the loop ends by quit or exception. With keyPending null, later key events
        // return early.
        keyPending = (GameCanvas.keyStates = null);
        resourceCache = null;
        System.gc();
        GameCanvas.midlet.notifyDestroyed();
    }
public final void paint(Graphics graphics) {
        // Keeps a nested paint call from running the frame logic twice.
        if (!painting) {
            painting = true;
            // copy pending key states; keys from index 18 on only count for one frame
            for (int i = 0; i < keyCount; i++) {
                keyStates[i] = keyPending[i];
                // A pending value of 0 means up, a positive value counts frames held, and a
                // negative value means released since the last frame. A released key shows in
                // keyStates as negative for one frame, which isKeyDown treats as up, and is then
                // cleared.
                if (keyPending[i] != 0) {
                    if (keyPending[i] < 0) {
                        keyPending[i] = 0;
                    } else if (keyPending[i] < 126) {
                        keyPending[i]++;
                        if (i >= 18) {
                            final byte[] pending = keyPending;
                            // The negated count is seen as a release on the next frame, so holding
                            // such a key gives one press only.
                            pending[i] = (byte) -pending[i];
                        }
                    }
                }
            }
            // While done is positive all input is dropped each frame. Integer.MAX_VALUE blocks
            // input until done is set again; any other value counts down by the elapsed
            // milliseconds.
            if (done > 0) {
                if (done != Integer.MAX_VALUE) {
                    // frameDelta still holds the previous frame's time here, as the new one is
                    // measured below.
                    done -= frameDelta;
                }
                clearKeys();
            }
            // Clamped to 0..1000 so a clock step backwards or a long stall, such as after a pause,
            // moves timers by at most one second.
            if ((frameDelta = (int) ((now = System.currentTimeMillis()) - lastPaintTime)) < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            lastPaintTime = now;
            totalMillis += frameDelta;
            frameCount++;
            try {
                backBuffer4 = graphics;
                screenGraphics = graphics;
                this.render(screenGraphics);
                if (quitRequested) {
                    runState = -1;
                }
            } catch (Exception ex) {
                runState = -1;
            }
            painting = false;
        }
    }
protected final void keyPressed(int keyCode) {
        final byte index = keyIndex(keyCode);
        if (keyPending == null) {
            return;
        }
        // Repeated press events while the key is held are ignored, so the held count is not
        // restarted.
        if (keyPending[index] > 0) {
            return;
        }
        // A key released and pressed again before the next frame starts over at 1 and registers as
        // a new press.
        if (keyPending[index] < 0) {
            keyPending[index] = 0;
        }
        if (keyPending[index] < 126) {
            keyPending[index]++;
        }
    }
protected final void keyReleased(int keyCode) {
        final byte index = keyIndex(keyCode);
        if (keyPending == null) {
            return;
        }
        // a negative value marks a key released since the last frame
        if (keyPending[index] > 0) {
            final byte[] pending = keyPending;
            pending[index] = (byte) -pending[index];
        }
    }
private static void registerKey(boolean flag, int keyCode, int index) {
        final Integer key = new Integer(keyCode);
        final Hashtable map;
        final Integer previous;
        if ((previous = (Integer) (map = keyMapDynamic).get(key)) != null) {
            map.remove(key);
        }
        map.put(key, new Integer(index));
    }
/**
 * Unknown codes, and all codes before the fixed map exists, map to index 0. The fixed map takes
 * priority over the dynamic one.
 */
private static byte keyIndex(int keyCode) {
        final Integer key = new Integer(keyCode);
        if (keyMapFixed == null) {
            return 0;
        }
        final Integer fixed;
        if ((fixed = (Integer) keyMapFixed.get(key)) != null) {
            return fixed.byteValue();
        }
        final Integer dynamic;
        if ((dynamic = (Integer) keyMapDynamic.get(key)) != null) {
            return dynamic.byteValue();
        }
        return 0;
    }
private static void clearKeys() {
        if (keyStates != null && keyPending != null) {
            for (int i = 0; i < keyCount; i++) {
                keyStates[i] = 0;
                keyPending[i] = 0;
            }
        }
    }
private static boolean isKeyDown(int index) {
        if (keyStates[index] > 0) {
            return true;
        }
        return false;
    }
private static boolean isKeyJustPressed(int index) {
        if (keyStates[index] == 1) {
            return true;
        }
        return false;
    }
private static void setDone(int done1) {
        done = done1;
    }
/**
 * For max above min the result normally falls from min to max - 1, e.g. randomRange(3, 7) gives 3
 * to 6. Equal bounds return max.
 */
private static int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            // Negated so the modulo below is not negative.
            if ((nextInt = random2.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            return min + nextInt % (max - min);
        }
        return max;
    }
    // rounded division in 8-bit fixed point
    private static int fixedDiv(final int n, final int n2) {
        // n is shifted by 9, one bit more than the fraction, so adding 1 and halving rounds to
        // nearest. fixedDiv(2, 3) is 1024 / 3 = 341, then (341 + 1) >> 1 = 171, against 512 / 3 =
        // 170.67. The long shift keeps large n from overflowing; n2 of 0 throws
        // ArithmeticException.
        return (int)(((long)n << 8 << 1) / n2 + 1L) >> 1;
    }
    private static void loadSectionData() {
        int length;
        // The last section has no following offset, so headerFlags serves as its end.
        if (GameCanvas.currentSection == GameCanvas.dataCount - 1) {
            length = GameCanvas.headerFlags - GameCanvas.offsets[GameCanvas.currentSection];
        }
        else {
            length = GameCanvas.offsets[GameCanvas.currentSection + 1] - GameCanvas.offsets[GameCanvas.currentSection];
        }
        // length + 1 words are read, one more than the offset difference.
        GameCanvas.pixelData = new int[length + 1];
        for (int i = 0; i < length + 1; ++i) {
            // Java evaluates operands left to right, so the first byte read is the lowest: bytes
            // 01 02 03 04 give 0x04030201.
            GameCanvas.pixelData[i] = ((readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
        }
    }
    public static InputStream openResource(final String str) {
        InputStream resourceAsStream;
        resourceAsStream = "".getClass().getResourceAsStream(str);
        return resourceAsStream;
    }
}
