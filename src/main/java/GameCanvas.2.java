import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All game state lives in static fields, so every instance shares it, and the constructor records
 * the newest one in instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] slotIds;
    private static int slotCount;
    private static int activeSlots;
    private static int slotBound;
    private static int lastSlot;
    private static int tierCount;
    private static int teamCount;
    private static int[][] anchorTable;
    private static boolean paused;
    private static boolean soundMuted;
    private static int phaseTimer;
    private static int gamePhase;
    private static boolean introShown;
    private static boolean loadingDone;
    private static boolean skipIntro;
    private static int[] rowHeights;
    private static int[] rowHeightsAlt;
    private static boolean menuOpen;
    private static int selectedItem;
    private static boolean exitRequested;
    private static long pauseTime;
    private static int[] upgradeBase;
    private static int scrollOffset;
    private static int scrollTarget;
    private static boolean debugMode;
    private static Random rand;
    private static int[] speedTable;
    private static Sprite[] enemySprites;
    private static int[] spriteStates;
    private static int[] laneX;
    private static int[] laneY;
    private static boolean[] laneActive;
    private static int[] laneSpeed;
    private static int[] laneTimer;
    private static int[] laneScore;
    private static int activeLaneCount;
    private static int turnCounter;
    private static int roundNumber;
    private static byte[][] holeScores;
    private static int[] totalScores;
    private static int[] parScores;
    private static byte[] keyBuffer;
    private static int[][] shotHistory;
    private static byte[] playerTypes;
    private static int[] windSpeed;
    private static int[] windAngle;
    private static int windIndex;
    private static boolean windEnabled;
    private static int[][] clubTable;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraTargetZ;
    private static int[] trailPoints;
    private static int[][] menuLayouts;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballZ;
    private static boolean ballMoving;
    private static boolean ballLanded;
    private static int lastHitIndex;
    private static boolean showHud;
    private static int pendingSound;
    private static byte[] terrainData;
    private static SpriteSheet terrainSheet;
    private static byte[] heightData;
    private static short[] heightIndex;
    private static byte[] objectData;
    private static SpriteSheet objectSheet;
    private static short[] objectIndex;
    private static byte[] pathData;
    private static byte[] zoneData;
    private static byte[] zoneFlags;
    private static short[] zoneIndex;
    private static int unitScale;
    private static int[] aimX;
    private static int[] aimY;
    private static int[] aimZ;
    private static int[] aimPower;
    private static byte[] clubAvailability;
    private static int[] clubDistances;
    private static byte[] holeCompleted;
    private static byte[] holeUnlocked;
    private static byte[] courseUnlocked;
    private static byte[] courseVisible;
    private static byte[] modeUnlocked;
    private static boolean swingStarted;
    private static boolean swingFinished;
    private static boolean puttMode;
    private static boolean replayMode;
    private static boolean tutorialMode;
    private static int[] playerColors;
    private static short[] playerAvatars;
    private static int[] ballFlags;
    private static int[] meterValue;
    private static int[] meterSpeed;
    private static byte[] meterState;
    private static int[][] meterFrames;
    private static int[][] meterColors;
    private static byte[][] textureData;
    private static byte[][] textureMasks;
    private static short[] terrainPattern;
    private static short[] tilePattern;
    private static int[] directionOrder;
    private static int[] directionOrderAlt;
    private static short[] skyChunkIds;
    private static int[] launchSpeeds;
    private static int[] launchSpeedsIron;
    private static int[] launchSpeedsWedge;
    private static int[] colorShifts;
    private static int[] scalePct;
    private static SpriteSheet uiSheet;
    private static int loadStep;
    private static int[] accuracyRates;
    private static int[] statDrive;
    private static int[] statAccuracy;
    private static int[] statPower;
    private static int[] statSpin;
    private static int[] statControl;
    private static int[] statPutt;
    private static int[] statLuck;
    private static int[] statStamina;
    private static int[][] drawQueue;
    private static int drawQueueSize;
    private static int[] rapidFrames;
    private static Sprite[] playerSprites;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuVisibleRows;
    private static int menuCursor;
    private static int menuAnimTimer;
    private static int menuTarget;
    private static int menuOffset;
    private static boolean menuDirty;
    private static byte[] softKeyLabels;
    private static int messageTimer;
    private static boolean showMessage;
    private static boolean messageBlocking;
    private static int[] tempResult;
    private static int[] pixelBuffer;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int[] ballSpin;
    private static int[] trajectoryX;
    private static int[] trajectoryY;
    private static int[] trajectoryZ;
    private static int[] velX;
    private static int[] velY;
    private static int[] velZ;
    private static int[] accX;
    private static int[] accY;
    private static int[] accZ;
    private static int[] bounceCount;
    private static int[] rollTimer;
    private static int[] shotLog;
    private static int[] lieType;
    private static int[] lieDistance;
    private static int[] shotResults;
    private static boolean replayAvailable;
    private static boolean replayPlaying;
    private static int replayFrame;
    private static int replayLength;
    private static int[] lineBuffer;
    private static int[] sineTable;
    private static Image backBufferImage;
    private static Graphics backGraphics;
    private static int[] animSequence;
    private static boolean mapLoaded;
    private static boolean mapVisible;
    private static byte[][] tileCache;
    private static byte[] tileCacheFlags;
    private static byte[] mapBuffer;
    private static short[] objectX;
    private static short[] objectY;
    private static short[] objectZ;
    private static byte[] objectTypes;
    private static int[][] edgeTable;
    private static int[] colorPalette;
    private static int[] highlightPalette;
    private static int[] polygonBuffer;
    private static int[] clubSelection;
    private static int[] cursorPosition;
    private static int[] cursorTarget;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;

    static {
        // Runs once when the class loads. Every per-slot size below follows from the length of
        // slotIds, so changing that array resizes the per-slot arrays and moves every save-record
        // offset.
        firstRun = true;
        saveLoaded = false;
        loadProgress = 0;
        pendingResource = null;
        cachedResource = null;
        cachedData = null;
        loadIndex = 0;
        loadTotal = 0;
        // With three ids, slotCount and activeSlots are 3, slotBound is 4 and lastSlot is 3.
        int length = (slotIds = new int[]{0, 1, 2}).length;
        slotCount = length;
        activeSlots = length;
        lastSlot = (slotBound = length + 1) - 1;
        // absValue(-21) is 21, so tierCount is 7.
        tierCount = absValue(-21) / 3;
        teamCount = slotCount;
        anchorTable = new int[][]{{160, 58, 17}, {160, 206, 33}, {160, 58, 17}, {160, 58, 17}, {160, 58, 17}, {160, 206, 33},
                {160, 132, 3}};
        paused = false;
        soundMuted = false;
        // Both start at -1 so that no phase matches until setPhase(0) runs in the constructor.
        phaseTimer = -1;
        gamePhase = -1;
        introShown = false;
        loadingDone = false;
        skipIntro = false;
        rowHeights = new int[]{16, 17, 7, 9, 13, 15, 17};
        rowHeightsAlt = new int[]{16, 17, 7, 9, 7, 9, 17};
        menuOpen = false;
        selectedItem = -1;
        exitRequested = false;
        pauseTime = 0L;
        upgradeBase = new int[5];
        scrollOffset = 0;
        scrollTarget = 0;
        debugMode = false;
        rand = new Random();
        speedTable = new int[]{0, 0, 73728};
        enemySprites = new Sprite[44];
        spriteStates = new int[44];
        laneX = new int[4];
        laneY = new int[4];
        laneActive = new boolean[4];
        laneSpeed = new int[4];
        laneTimer = new int[4];
        laneScore = new int[4];
        activeLaneCount = 0;
        turnCounter = 0;
        roundNumber = 0;
        // Each player row has 18 entries, the same count as holeCompleted and holeUnlocked.
        holeScores = new byte[4][18];
        totalScores = new int[4];
        parScores = new int[4];
        keyBuffer = new byte[16];
        // Each player gets 18 * slotCount entries, which is 54 with three slots.
        shotHistory = new int[4][18 * slotCount];
        playerTypes = new byte[4];
        windSpeed = new int[3];
        windAngle = new int[3];
        windIndex = 0;
        windEnabled = false;
        clubTable = new int[][]{{0, -1, 2}, {10, -1, 0}, {11, -1, 0}, {20, -3, 0}, {25, -3, 1}, {0, -1, 2}, {10, -1, 0},
                {11, -2, 0}, {20, -3, 0}, {25, -3, 1}, {0, -1, 2}, {10, -1, 0}, {11, -2, 0}, {20, -3, 0}, {25, -3, 1}};
        cameraX = 0;
        cameraY = 0;
        cameraZ = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        cameraTargetZ = 0;
        trailPoints = new int[40];
        menuLayouts = new int[][]{{0, 2, 6, 0, 0}, {1, 3, 0, 40}, {1, 1, 0, 2, 0}, {3, 16, 16, 16, 0}};
        ballX = new int[3];
        ballY = new int[3];
        ballZ = new int[3];
        ballMoving = false;
        ballLanded = false;
        lastHitIndex = -1;
        showHud = true;
        pendingSound = -1;
        terrainData = null;
        terrainSheet = null;
        heightData = null;
        heightIndex = null;
        objectData = null;
        objectSheet = null;
        objectIndex = null;
        pathData = null;
        zoneData = null;
        zoneFlags = null;
        zoneIndex = null;
        int[] laneWidths = {20, 22, 22, 22};
        unitScale = fixedDiv(655360, 65536);
        aimX = new int[3];
        aimY = new int[3];
        aimZ = new int[3];
        aimPower = new int[3];
        clubAvailability = new byte[27];
        clubDistances = new int[15];
        holeCompleted = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        holeUnlocked = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Only the first two entries start at 1; the other two start at 0.
        courseUnlocked = new byte[]{1, 1, 0, 0};
        courseVisible = new byte[]{1, 1, 0, 0};
        // Entries 0, 3, 6 and 9 start at 1 and all others start at 0.
        modeUnlocked = new byte[]{1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0};
        swingStarted = false;
        swingFinished = false;
        puttMode = false;
        replayMode = false;
        tutorialMode = false;
        playerColors = new int[4];
        playerAvatars = new short[4];
        ballFlags = new int[4];
        meterValue = new int[2];
        meterSpeed = new int[2];
        meterState = new byte[2];
        // Only the outer arrays are allocated here, and each row stays null until something
        // assigns it.
        meterFrames = new int[2][];
        meterColors = new int[2][];
        textureData = new byte[7][];
        textureMasks = new byte[7][];
        terrainPattern = new short[]{12836, 13362, 8771, 17187, 13107, 12836, 13362, 8771, 17187, 13107, 12836, 13362, 8771, 17187,
                21845};
        tilePattern = new short[]{4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 8707, 8497, 8722, 8467, 4402, 8483,
                13073, 4896, 13345, 13075, 12609, 13090, 12836, 8771, 12852, 17426, 5169};
        directionOrder = new int[]{0, 1, 4, 2};
        directionOrderAlt = new int[]{1, 4, 2, 3};
        skyChunkIds = new short[]{232, 256, 234, 256, 236, 256, 240, 256, 244, 256, 250, 256, 256, 256};
        launchSpeeds = new int[]{170393, 157286, 144179, 131072, 117964, 104857, 91750};
        launchSpeedsIron = new int[]{131072, 124518, 117964, 111411, 104857, 98304, 91750};
        launchSpeedsWedge = new int[]{170393, 157286, 137625, 124518, 117964, 104857, 91750};
        int[] driverDistances = {30000, 27000, 24000, 21000, 18000, 15000, 12000};
        int[] ironDistances = {26400, 24000, 21600, 19200, 16800, 14400, 12000};
        int[] wedgeDistances = {33600, 30000, 26400, 22800, 19200, 15600, 12000};
        colorShifts = new int[]{0, -4095, -240, 240, 4095, 4369, 0, -255, 15, -3840, 4080, 4369, 0, 1, 16, 256, 4096, 4369};
        int[] prizeMoney = {10000, 20000, 35000, 55000, 80000, 100000, 100000, 100000, 100000, 100000};
        scalePct = new int[]{51, 102, 153, 204, 256, 307, 358};
        uiSheet = null;
        loadStep = 0;
        accuracyRates = new int[]{87, 100, 100, 71, 0, 100, 80};
        int[] angleRange = {45, 0};
        statDrive = new int[3];
        statAccuracy = new int[3];
        statPower = new int[3];
        statSpin = new int[3];
        statControl = new int[3];
        statPutt = new int[3];
        statLuck = new int[3];
        statStamina = new int[3];
        // The 1000 rows start null, so each row must be assigned before it is read.
        drawQueue = new int[1000][];
        drawQueueSize = 0;
        rapidFrames = new int[]{13, 14, 7, 8, 9, 10, 11, 12};
        playerSprites = new Sprite[3];
        menuIndex = 0;
        menuScroll = 0;
        menuVisibleRows = 3;
        menuCursor = 0;
        menuAnimTimer = 0;
        menuTarget = 0;
        menuOffset = 0;
        menuDirty = false;
        softKeyLabels = new byte[2];
        messageTimer = 0;
        showMessage = false;
        messageBlocking = false;
        tempResult = new int[1];
        pixelBuffer = new int[12800];
        bufferWidth = 0;
        bufferHeight = 0;
        ballSpin = new int[3];
        trajectoryX = new int[24];
        trajectoryY = new int[24];
        trajectoryZ = new int[32];
        velX = new int[3];
        velY = new int[3];
        velZ = new int[3];
        accX = new int[3];
        accY = new int[3];
        accZ = new int[3];
        bounceCount = new int[3];
        rollTimer = new int[3];
        shotLog = new int[12];
        lieType = new int[3];
        lieDistance = new int[3];
        shotResults = new int[12];
        replayAvailable = false;
        replayPlaying = false;
        replayFrame = 0;
        replayLength = 0;
        lineBuffer = new int[36];
        sineTable = new int[65];
        // The last entry repeats the final value so lookups at index 64 stay in range
        int value = 0;
        for (int index = 0; index < 64; index++) {
            value = sineAt(index);
            sineTable[index] = value;
        }
        sineTable[64] = value;
        // The back buffer is 304 by 128 pixels and is created at class load, before any canvas
        // exists.
        backGraphics = (backBufferImage = Image.createImage(304, 128)).getGraphics();
        animSequence = new int[]{0, 1, 2, 3, 4, 3, 5};
        mapLoaded = false;
        mapVisible = false;
        tileCache = new byte[64][];
        tileCacheFlags = new byte[64];
        mapBuffer = new byte[4160];
        objectX = new short[250];
        objectY = new short[250];
        objectZ = new short[250];
        objectTypes = new byte[250];
        edgeTable = new int[129][2];
        int[] grassColors = {16446464, 15639808, 15439616, 15297032};
        int[] flagColors = {16720418, 16720418, 16720418, 16720418};
        colorPalette = new int[]{8421504, 16615176, 4373916, 14946133, 16057867, 16577285};
        highlightPalette = new int[]{16777215, 16295493, 10485590, 16218274, 14446193, 16183932};
        polygonBuffer = new int[400];
        clubSelection = new int[15];
        cursorPosition = new int[2];
        cursorTarget = new int[2];
        viewX = 0;
        viewY = 0;
        viewWidth = 0;
        viewHeight = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        screenDirty = false;
        screenImage = null;
        screenGraphics = null;
        // The screen image is 336 by 272, and the active image and graphics start pointing at this
        // same image.
        screenGraphics = (screenImage = Image.createImage(336, 272)).getGraphics();
        activeImage = screenImage;
        activeGraphics = screenGraphics;
        particleX = new int[70];
        particleY = new int[70];
        particleVX = new int[70];
        particleVY = new int[70];
        particleLife = new int[70];
        particleType = new int[70];
        particleColor = new int[70];
        particleSize = new int[70];
        particleFrame = new int[70];
        particleDelay = new int[70];
        popupValues = new int[20];
        particleCount = 0;
        popupCount = 0;
        popupTimer = 0;
        reactionTable = new int[][]{{30, 7}, {25, 6}, {25, 6}, {25, 6}, {20, 5}, {15, 5}, {15, 5}, {10, 4}};
        scoreCard = new int[2][3];
        lastScores = new int[3];
        bestScores = new int[2];
        vibrationEnabled = true;
        fontTables = new int[32][];
        fontLoaded = true;
        new Hashtable<>();
        charWidths = new int[64];
        charMap = new int[256];
        textCursorStart = -1;
        textCursorEnd = -1;
        textWrapped = false;
        textAreaWidth = 178;
        textAreaHeight = 177;
        textLines = new int[2][182];
        scrollPositions = new int[]{0, 0};
        scrollActive = false;
        highlightedLine = -1;
        textChanged = false;
        stringIds = new int[17];
        stringCache = new String[17];
        // Entries of -1 pair with the {0, 0} rows of iconFrames at the same index.
        iconIds = new int[]{66, 53, 63, -1, -1, -1, -1};
        iconFrames = new int[][]{{66, 67}, {53, 54}, {63, 65}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        soundVolume = 2;
        currentTrack = 0;
        trackPosition = 0;
        trackLength = 0;
        queuedTrack = -1;
        queuedSound = -1;
        settingsData = new byte[18];
        settingsCursor = 0;
        settingsScroll = 0;
        tabLayouts = new int[][][]{{{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}}};
        // The third group here holds three layouts where the other groups hold four, matching the
        // three entries in the third row of tabIconsAlt.
        tabLayoutsAlt = new int[][][]{{{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 18, 18}, {2, 1, 18, 9}, {1, 10, 18, 9}}};
        tabCount = 4;
        tabOffsets = new int[3];
        activeTab = 0;
        // There are two ints per slot, so 6 with three slots.
        playerCoords = new int[slotCount << 1];
        recordBuffer = new byte[48];
        playerPaths = new int[][][]{new int[0][], new int[0][], new int[0][], new int[0][]};
        playerProgress = new int[slotCount];
        playerRecords = new byte[slotCount][];
        recordVersion = 2;
        playerRanks = new int[slotCount];
        winnerIndex = -1;
        rankingScores = new int[25];
        rankingIds = new int[25];
        int[] menuIconIds = {320, 321, 325, 326, 72, 176};
        rankingVisible = true;
        rankingScroll = 0;
        tabIcons = new int[][]{{328, 329, 327, 332}, {328, 329, 327, 332}, {328, 329, 327, 332}};
        tabIconsAlt = new int[][]{{328, 329, 327, 330}, {328, 329, 327, 330}, {327, 330, 331}};
        iconsVisible = true;
        iconBase = 111;
        trophyEarned = false;
        trophyShown = false;
        trophyPending = false;
        trophyIndex = 0;
        trophyTimer = 0;
        bonusPoints = 0;
        bonusType = -1;
        bonusValues = new int[4];
        bonusTimer = 0;
        bonusActive = false;
        statsTable = new int[8];
        statsVisible = new int[]{1, 1};
        statsPage = 0;
        statsCursor = 0;
        playerStats = new int[slotCount][3];
        achievementFlags = new int[9];
        fadeColors = new int[]{68, 2228278, 4456495, 6684706, 8912922, 11141142, 15073298, 16711686};
        recordId = -1;
        // Byte offsets and sizes of the sections in the saved record
        headerExtraSize = slotCount * 3;
        // With slotCount 3, headerExtraSize is 9, so versionOffset is 110, optionsOffset is 111
        // and scoresOffset is 115.
        scoresOffset = (optionsOffset = (versionOffset = 101 + headerExtraSize) + 1) + 4;
        scoresSize = 4 * slotCount;
        // Each section starts where the one before it ends: scores use bytes 115 to 126 and best
        // scores start at 127.
        bestOffset = scoresOffset + scoresSize;
        bestSize = 4 * slotCount;
        progressOffset = bestOffset + bestSize;
        progressSize = 4 * slotCount;
        // Progress starts at 139 and stats start at 151, taking 36 bytes for three values per
        // slot.
        statsOffset = progressOffset + progressSize;
        statsSize = 4 * slotCount * 3;
        // Trophies start at 187, settings at 223, history at 225 and cards at 589.
        cardsOffset = (historyOffset = (settingsOffset = (trophiesOffset = statsOffset + statsSize) + 36) + 2) + 364;
        cardsSize = 72 * slotCount;
        // With three slots the cards take 216 bytes, the checksum byte sits at 805 and recordSize
        // is 806.
        recordSize = (checksumOffset = cardsOffset + cardsSize) + 1;
        savedRecord = null;
        platformReady = false;
        platformPaused = false;
    }

    // The top four bits of a slot hold its flag
    private static boolean isFlagged(int index) {
        // A set bit anywhere in the top four bits counts, including the sign bit, so every
        // negative entry is flagged.
        if ((ballFlags[index] & 0xf0000000) != 0) {
            return true;
        }
        return false;
    }

    // The low 28 bits of a slot hold its value
    private static int slotValue(int index) {
        return ballFlags[index] & 0xfffffff;
    }

    /**
     * For Integer.MIN_VALUE the negation overflows and the result stays negative.
     */
    private static int absValue(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    private static int min(int a, int b) {
        if (a <= b) {
            return a;
        }
        return b;
    }

    private static int max(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }

    // Sign-extends the value from 28 bits
    private static int toFixed(int value) {
        // The shift drops the top four bits, and because the low four bits are then zero, the
        // division by 16 is exact. For example, 0x0FFFFFFF becomes -16 after the shift and -1
        // after the division.
        return (value << 4) / 16;
    }

    private static int toFixedAlt(int value) {
        // Computes the same result as toFixed.
        return (value << 4) / 16;
    }

    private static int toFixedB(int value) {
        // Computes the same result as toFixed.
        return (value << 4) / 16;
    }

    // Sign-extends the value from 28 bits and drops the 16 fraction bits
    private static int toInt(int value) {
        // The final shift rounds toward negative infinity. For example, 0x00030000 gives 3, and
        // -0x8000 gives -1 rather than 0.
        return (value << 4) / 16 >> 16;
    }

    private static int toIntAlt(int value) {
        // Computes the same result as toInt.
        return (value << 4) / 16 >> 16;
    }

    /**
     * Both arguments are cast without a check, so passing anything other than a MIDlet and a
     * Display throws ClassCastException.
     */
    GameCanvas(Object midletObj, Object displayObj) {
        super();
        instance = this;
        lastKeyCode = -1;
        firstPaint = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        initResources();
        gameKeyMap = new Hashtable<>();
        // Maps key codes of the keypad and soft keys to game keys
        (numericKeyMap = new Hashtable<>()).put(new Integer(48), new Integer(6));
        numericKeyMap.put(new Integer(49), new Integer(7));
        // Keypad keys 2, 8, 4, 6 and 5 map to game keys 1 to 5, the same values that the direction
        // and fire codes below produce.
        numericKeyMap.put(new Integer(50), new Integer(1));
        numericKeyMap.put(new Integer(51), new Integer(9));
        numericKeyMap.put(new Integer(52), new Integer(3));
        numericKeyMap.put(new Integer(53), new Integer(5));
        numericKeyMap.put(new Integer(54), new Integer(4));
        numericKeyMap.put(new Integer(55), new Integer(13));
        numericKeyMap.put(new Integer(56), new Integer(2));
        numericKeyMap.put(new Integer(57), new Integer(15));
        // Codes 35 and 42 are the pound and star keys of the standard Canvas key constants.
        numericKeyMap.put(new Integer(35), new Integer(17));
        numericKeyMap.put(new Integer(42), new Integer(16));
        numericKeyMap.put(new Integer(-6), new Integer(18));
        numericKeyMap.put(new Integer(-7), new Integer(19));
        // Maps the device's direction and fire key codes to game keys
        gameKeyMap.put(new Integer(-5), new Integer(5));
        gameKeyMap.put(new Integer(-1), new Integer(1));
        gameKeyMap.put(new Integer(-2), new Integer(2));
        gameKeyMap.put(new Integer(-3), new Integer(3));
        gameKeyMap.put(new Integer(-4), new Integer(4));
        startTime = System.currentTimeMillis();
        lastFrameTime = startTime;
        // getAppProperty returns null when the descriptor has no such attribute.
        appVersion = ((MIDlet) GloftLG09.instance).getAppProperty("MIDlet-Version");
        persistData(false);
        Platform.init(GloftLG09.instance, this, 320, 240);
        // Starts at phase 0, which also resets phaseTimer to -1.
        setPhase(0);
        platformReady = Platform.isSupported();
    }

    public final void show() {
        Display.getDisplay(GloftLG09.instance).setCurrent(this);
        resume();
    }

    /**
     * Does nothing unless pause() set the paused flag, so repeated calls are harmless.
     */
    public static void resume() {
        if (paused) {
            Thread.yield();
            paused = false;
            int keyCode = 0;
            // Zeroing the key state keeps key presses from before the pause from carrying into the
            // resumed game.
            pressedKeys = 0;
            clearKeyStates();
            switch (gamePhase) {
                // In phase 4 the pause menu opens only when isPlaying() holds, but resumePending
                // is set either way.
                case 4:
                    resumePending = true;
                    if (isPlaying()) {
                        openPauseMenu();
                    }
                    break;
                case 11:
                case 15:
                case 16:
                    menuRefresh = true;
                    break;
                case 12:
                    // In phase 12 the menu is redrawn only once phaseTimer has reached 31.
                    menuRefresh = phaseTimer >= 31;
                    break;
                default:
                    break;
            }
            // A value of -1 ends the white fade that pause() set.
            fadeColor = -1;
            repaintAll();
        }
    }

    /**
     * Sound stops on every call, even in phases that are never paused.
     */
    public static void pause() {
        SoundManager.stopAll();
        // Phases below 4 and phase 13 return without setting paused, so a later resume() does
        // nothing in them.
        if (gamePhase < 4) {
            return;
        }
        if (gamePhase == 13) {
            return;
        }
        if (!paused) {
            paused = true;
            SoundManager.stopAll();
            int keyCode = 0;
            pressedKeys = 0;
            clearKeyStates();
            fadeColor = -1;
            repaintCountdown = 10;
            switch (gamePhase) {
                // The screen checks run in order, so screen 7 with sub-index 4 ends with option 0
                // even though the first check set it to 1.
                case 11:
                    if (currentScreen == 7 || currentScreen == 8) {
                        screenOption = 1;
                    }
                    if (currentScreen == 7 && screenSubIndex == 4 || currentScreen == 57) {
                        screenOption = 0;
                    }
                    break;
                default:
                    break;
            }
            Thread.yield();
            // The fade colour is white, 0xFFFFFF.
            fadeColor = 16777215;
        }
    }

    /**
     * Sound stops before the data is persisted.
     */
    public static void stop() {
        SoundManager.stopAll();
        persistData(true);
    }

    private static void setPhase(int newPhase) {
        // Every phase change restarts phaseTimer at -1.
        gamePhase = newPhase;
        phaseTimer = resumeFromSave != 0 && newPhase == 3 ? -5 : -1;
        phaseTimer = -1;
    }

    private static void setSubState(int newSubState) {
        subState = newSubState;
        // Sub-states 1 and 2 get a timer of 3, and every other value, including 0, gets -1.
        switch (newSubState) {
            case 1:
            case 2:
                subStateTimer = 3;
                return;
            default:
                subStateTimer = -1;
                return;
        }
    }

    private static boolean hasSubState() {
        // Sub-state 0 means no sub-state is active.
        if (subState != 0) {
            return true;
        }
        return false;
    }
}
