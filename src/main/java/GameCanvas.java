import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Final, so no subclass can override the Canvas or Runnable methods. Every field but
 * lastFrameTime is static, so all GameCanvas objects share one copy of the game state, and a
 * second canvas reads and overwrites the first one's values.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Static fields start at 0, false or null until something assigns them. Any array or Sprite
     * below throws NullPointerException if used before it is allocated.
     */
    private static int[] courseTypes;
    private static int courseCount;
    private static int activeSlots;
    private static int ballScaleSteps;
    private static int lastSlot;
    private static int unlockLimit;
    private static int teamCount;
    private static int[][] helpPageLayout;
    private static boolean paused;
    private static boolean pauseMenuPending;
    private static boolean musicPending;
    private static int musicDelay;
    private static int currentMusic;
    private static boolean quitRequested;
    private static SpriteSheet playerSprite;
    private static SpriteSheet menuItemIcons;
    private static SpriteSheet menuFrames;
    private static SpriteSheet overlaySheet;
    private static SpriteSheet loadingSheet;
    private static SpriteSheet titleSprites;
    private static SpriteSheet menuIcons;
    private static SpriteSheet loadoutIcons;
    private static SpriteSheet uiSheet;
    private static SpriteSheet characterSheet;
    private static SpriteSheet smallFont;
    private static SpriteSheet font;
    private static SpriteSheet bodyFont;
    private static SpriteSheet labelFont;
    private static SpriteSheet titleFontAlias;
    private static SpriteSheet titleFont;
    private static SpriteSheet cursorLayer;
    private static String appVersion;
    private static int tickCounter;
    private static int phaseTicks;
    private static int pendingState;
    private static int appState;
    private static int subStateTimer;
    private static int subState;
    private static boolean scorePickerOn;
    private static boolean dirty2;
    private static boolean levelFailed;
    private static int[] scorePickerKeys;
    private static int scorePickerKeyIndex;
    private static int[] sequence;
    private static int unlockAllKeyIndex;
    private static boolean allUnlocked;
    private static SpriteSheet[] spriteSheets;
    /**
     * Timestamps are kept as long. Narrowing one to int keeps only the low 32 bits, so a large
     * value can come back negative.
     */
    private static long startTime;
    private static int inputLockFrames;
    private static boolean holeIntroShown;
    private static int animValue2;
    private static boolean firePressed;
    private static boolean downPressed;
    private static boolean cupVisible;
    private static boolean downHeld;
    private static boolean actionPressed;
    private static boolean fireHeld;
    private static boolean fireKeyDown;
    private static boolean upHeld;
    private static boolean downKeyHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upLeftHeld;
    private static boolean upRightHeld;
    private static boolean downLeftHeld;
    private static boolean downRightHeld;
    static boolean soundEnabled;
    private static boolean clearHeld;
    /**
     * Public and static, so any class can set it, and the change applies to every canvas at once.
     */
    public static boolean backHeld;
    private static boolean soundEnabled2;
    private static long pauseTime;
    private static int[] soundQueue;
    private static int soundQueueHead;
    private static int soundQueueLength;
    private static boolean soundQueued;
    private static int[] sqrtTable;
    /**
     * A separate generator from random2. Seeding or drawing from one leaves the other's
     * sequence unchanged.
     */
    private static Random random;
    private static int[] flatSurfaceVector;
    /**
     * A short holds -32768 to 32767. An index of 40000 stored here reads back as -25536.
     */
    private static short[] sinTable;
    /**
     * Byte fields hold -128 to 127. A value of 200 stored in a byte reads back as -56, so a value
     * meant to be 0 to 255 has to be read with & 0xFF.
     */
    private static byte[] angleTable;
    private static Sprite[] sprites;
    private static int[] flags;
    private static int firstFreeLayer;
    private static int selectedVariant;
    private static int[] currentPos;
    private static int[] positionFlags;
    private static boolean[] active;
    private static int[] bestScores;
    private static int[] bounds;
    private static int[] cellCounts;
    private static byte[] parTable;
    private static int difficulty;
    private static int gameMode;
    private static int courseIndex;
    private static int levelIndex2;
    private static int roundFormat;
    private static int col;
    private static int cursorPos;
    private static int roundDifficulty;
    /**
     * Each inner array of a byte[][] is its own object. Rows can differ in length, and any row can
     * be null on its own.
     */
    private static byte[][] scoreCard;
    private static int[] totalToPar;
    private static int[] roundPoints;
    private static byte[] roundPointBytes;
    private static int[][] bestHoleToPar;
    private static byte[] sideRanks;
    private static int currentSide;
    private static int[] shotOrigin;
    private static int[] ballPosition;
    private static int bobOffset;
    private static byte strokeCount;
    private static int currentClub;
    private static int countdown;
    private static boolean hasTarget;
    private static int[][] unitStats;
    private static int parStreak;
    private static int birdieStreak;
    private static int eagleStreak;
    private static int baseX;
    private static int baseY;
    private static int baseZ;
    private static int mapWidthFixed;
    private static int mapHeightFixed;
    private static int[] teePos;
    private static int[] pinPos;
    private static int dragX;
    private static int dragY;
    private static boolean dirty;
    private static int[] hitRects;
    private static int hitRectCount;
    private static int objectRowCount;
    private static int[][] objectRows;
    private static int decorationCount;
    private static Sprite[] decorationSprites;
    private static int[][] decorationPos;
    private static int[][] collisionShapes;
    private static int[] shapeCenter;
    private static int[] travelDir;
    private static int[] contactNormal;
    private static int viewMode;
    private static boolean alertShown;
    private static boolean ballLanded;
    private static int animTimer;
    private static int mapWidth;
    // The 3D view's flight trail: how far along curvePoints it has been drawn (two points a
    // frame) and the apex index where it stops growing.
    private static int trailIndex;
    private static int trailApex;
    private static int mapHeight;
    private static int trailGap;
    private static int trailHeadX;
    private static int trailHeadY;
    private static int trailColorIndex;
    private static boolean bossDefeated;
    private static int mapRows;
    private static int startCol;
    private static int courseRows;
    private static int bossState;
    private static int bossTimer;
    private static byte[] cellIds;
    private static byte[] cellRotation;
    private static SpriteSheet activeTiles;
    private static byte[] blockData;
    private static short[] groundTiles;
    private static byte[] collision;
    private static byte[] groundFlips;
    private static SpriteSheet frontLayer;
    private static short[] collisionMap;
    private static byte[] collisionBytes;
    private static byte[] chunkData;
    private static byte[] lookupFlags;
    private static short[] altTiles;
    private static int[] flowVectors;
    private static int gameState;
    private static SpriteSheet currentSprite;
    private static int playState;
    private static int[] scratchVec;
    private static int[] normalY;
    private static int[] deltaVec;
    private static int[] scaledVec;
    private static byte[] awardEarned;
    private static int[] shopItemUnlocked;
    /**
     * These step values fit in a byte only while they stay within -128 to 127. A larger step wraps
     * to the opposite sign.
     */
    private static byte[] itemEquipped;
    private static byte[] itemOwned;
    private static byte[] golferUnlocked;
    private static byte[] courseUnlocked;
    private static byte[] modeUnlocked;
    private static boolean itemUnlockedAlert;
    private static boolean golferUnlockedAlert;
    private static boolean achievementDirty;
    private static boolean courseUnlockedAlert;
    private static boolean modeUnlockedAlert;
    private static int golferIndex;
    private static int[] sideNameIds;
    private static short[] sideStats;
    private static int[] ballFlags;
    // Each player's ball X and Y (16.16): stored when a turn ends, read back when it starts, and
    // set to the tee by resetPlayers.
    private static int[] playerBallX;
    private static int[] playerBallY;
    private static byte[] playerStrokes;
    private static int[][] trajectory;
    private static int[][] cacheB;
    private static byte[][] levelData;
    private static byte[][] levelMasks;
    private static byte doorMask;
    private static String statusText2;
    private static int resultPoints;
    private static short[] packedStats;
    private static short[] groupTable;
    // Each golfer's first and second trait, shown as text 315 + value on golfer select.
    private static int[] primaryTraits;
    private static int[] secondaryTraits;
    private static short[] skyChunkIds;
    private static int[] launchSpeeds;
    private static int[] launchSpeedsIron;
    private static int[] bonusTableC;
    private static int[] colorShifts;
    private static int trajectoryIndex;
    private static SpriteSheet bgSprite;
    private static SpriteSheet ballSprite;
    private static SpriteSheet cannonSprite;
    private static int[] scalePct;
    private static SpriteSheet buttonLayer;
    private static SpriteSheet alternateLook;
    private static SpriteSheet overlayLayer;
    // The 3D view's ground strips ("/1" entry 1) that drawTiledRegion draws.
    private static SpriteSheet infoLayer;
    private static Sprite barSprite;
    private static short[] baseIndices;
    private static short[] biases;
    private static int hardModeTimer;
    /**
     * java.util.Hashtable throws NullPointerException on a null key or value, so a missing entry
     * cannot be stored as null. Its methods are synchronized, so one table can be used from more
     * than one thread.
     */
    private static Hashtable groundVariants;
    private static byte[] headerBytes;
    private static short[] keyTable;
    private static byte[] metaBytes;
    private static short[] pendingTiles;
    private static byte[] extraBytes;
    private static short[] animMap;
    private static byte[] eventBytes;
    private static int animCounter;
    private static SpriteSheet mapImage;
    private static int[] aimVector;
    // Friction per terrain ("/1" entry 24), seven terrains for each unitType of
    // simulateBallMotion(); applied at a bounce.
    private static int[] reboundTable;
    // Percentages per terrain (7 values) that scaleByTerrain applies to a shot from the rough (0),
    // sand (3) or dark rough (6).
    private static int[] accuracyRates;
    private static int[] cellTable;
    // A course layer (section 4 + n): one tile byte per cell, 255 for none; copied into
    // groundTiles, then dropped.
    private static byte[] descBytes;
    private static int[] rollFrictionTable;
    private static int[] clubLofts;
    private static int[] clubLaunchSpeeds;
    private static int[] pitchTable;
    private static int[] simBallVelocity;
    private static int[] launchDir;
    private static int[] simBallPos;
    private static int[] surfaceNormal;
    private static int[] acceleration;
    private static int[] angularVelocity;
    private static int[] windForce;
    private static int[] gemY;
    private static int ballPhase;
    private static int launchLoft;
    private static int captureIndex;
    private static boolean wasCrashed;
    private static int contactCount;
    private static int holePassCount;
    private static byte noCaptureMode;
    private static int eventDone;
    private static boolean aimLocked;
    private static int[] lastSlide;
    // The number of trail points in the current visible run (addTrailPoint).
    private static int visibleTrailRun;
    private static int animZ;
    private static int[][] pathNodes;
    private static int pathIndex;
    private static int historyIndex;
    private static int playbackStep;
    private static int shotOutcome;
    private static int shotLength;
    private static int rollStartIndex;
    private static int landingIndex;
    private static int apexIndex;
    private static int holedIndex;
    private static int lastSeen;
    private static int eventA;
    private static int eventB;
    private static int landingSound;
    private static int windSpeed;
    private static int windAngle;
    private static int screenMode;
    private static int[] windSequences;
    private static Sprite[] lightSprites;
    private static boolean aimHdot;
    // Calls left before the light sprites restart (animateSprites).
    private static int lightDelay;
    private static int swingMeterState;
    private static int swingMeterValue;
    private static int mouseX;
    private static int markerPower;
    private static int shotPower;
    private static int aimOffset;
    private static int markerMax;
    private static int markerMin;
    private static int pauseTick;
    private static int bonusTimer;
    private static int bonusX;
    private static int bonusY;
    private static int[] backdropPixels;
    private static int bufferCount;
    private static int tier;
    private static int bonusCount;
    private static int fadeTarget;
    private static int fadeTimer;
    private static int fadeMode;
    private static boolean captureMode;
    private static byte[] holeToPar;
    private static boolean redrawPending;
    private static int elapsedFrames;
    private static int elapsedFrames2;
    private static long bestTime;
    private static long deadlineMillis;
    private static int bannerOffset;
    private static int holdTarget;
    private static boolean scrolling;
    private static boolean messageBlocking;
    private static boolean isServerLinked;
    private static int[] pixelProbe;
    private static int[] fillRow;
    private static int[] rowScratch;
    private static int hitHeight;
    private static int panelX;
    private static int focusY;
    private static int speedFixed;
    private static int hudX;
    private static int panelSlideState;
    // Bit 0 of drawMode: the pin was drawn in the 3D view this frame. Bit 0 of viewFlags:
    // recomputed each frame by the top-down view from viewOffsetX and viewOffsetY, the tee's
    // screen offset.
    private static int drawMode;
    private static int viewFlags;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int panelCheckDelay;
    private static int panelCheckFlags;
    private static int tutorialCount;
    private static SpriteSheet holePicture;
    private static int stepX;
    private static int stepY;
    private static int holePictureOffsetX;
    private static int holePictureOffsetY;
    private static int[] gridHeight;
    private static int anchorX;
    private static int anchorY;
    private static int gridCols;
    private static int gridRows;
    private static int[] shadeBuffer;
    private static boolean aiming;
    private static short[] heights;
    private static int[] lineStartX;
    private static int[] lineStartY;
    private static int[] lineEndX;
    private static int[] lineEndY;
    private static int hoverX;
    // The number of entries of courseWaypoints: the pin, then the course's waypoints (kind 5 records).
    private static int waypointCount;
    private static int hintLeft;
    private static int hoverY;
    // The green view's crosshair position, the two hint frames drawn on it, the projected trail,
    // and the phase of the sliding slope dots.
    private static int crosshairX, crosshairY, hintInner, hintRight, blendPhase;
    private static int[] trailX, trailY;
    private static int aimScreenX;
    private static int aimScreenY;
    private static int aimTargetX;
    private static int aimTargetY;
    private static int aimAngle;
    private static int targetAngle;
    private static int pullX;
    private static int speedDelta;
    private static int[] ballPath;
    private static int[] cameraAxis;
    private static int speed;
    private static int release0;
    private static int speedBoost;
    private static int dirty3;
    private static int optionSpacing;
    private static int optionTimer;
    private static int optionState;
    private static int[] activeIndices;
    private static int activeCount2;
    private static int activeTotal;
    private static int[] cameraTarget;
    private static int[] enemyHealth;
    private static int[] viewMatrix;
    private static int[] shotLog;
    private static int[] lieType;
    private static int[] lieDistance;
    private static int[] shotResults;
    private static int[] platformX;
    private static int[] platformY;
    private static int[] platformDx;
    private static int[] platformDy;
    private static int[] platformTypes;
    private static int aimDelay;
    private static int dropOffset;
    private static boolean replayAvailable;
    private static SpriteSheet iconSheet;
    private static Sprite cursorSprite;
    private static Sprite altitudeSlider;
    private static Sprite playerNode;
    private static int[] targetPos;
    private static int[] aimBase;
    private static int cueTimer;
    private static int gridCenterX;
    private static int gridCenterY;
    private static int[] gridCellScreenX;
    private static int[] gridScreenY;
    private static int[] gridColors;
    private static short[] gridHeights;
    private static int ballFrameCycle;
    private static boolean clicked;
    private static boolean isKeyLocked;
    private static int trailFade;
    private static int ballFrameBase;
    private static int weatherTimer;
    private static int[] gridFlow;
    private static Sprite aimAnimator;
    private static Sprite holedSprite;
    private static Sprite cursorSprite2;
    private static Sprite cancelButton;
    private static Sprite frameTexture;
    private static Sprite arrowTexture;
    private static int[] transFrames;
    private static Image backImage;
    private static Graphics backGraphics;
    private static int[] transTargetX;
    private static int pulseStep;
    private static boolean attackMode;
    private static boolean allowInput;
    private static int rotationStep;
    private static int lastSteer;
    private static int lastHeading;
    private static boolean collided;
    private static boolean loadingDone;
    private static byte[][] tileCache;
    private static byte[] gridFlags;
    private static byte[] mapBuffer;
    private static short[] textX;
    private static short[] textY;
    private static short[] textWidths;
    private static byte[] textFlags;
    private static int wallCount;
    private static int[][] curvePoints;
    private static int curveStart;
    private static int alertCount;
    private static int[] transTargetY;
    private static int[] transBounces;
    private static boolean aimBlocked;
    private static int blockingObject;
    private static boolean moved;
    private static boolean projectionDone;
    private static boolean pendingReset;
    private static int transState;
    private static boolean rankAscending;
    private static boolean gameSaved;
    private static int[] dirtyRects;
    // Per-entry steps derived from the cross wind, filled by initRound with the last two or four
    // entries 0; nothing reads them.
    private static int[] rectCounts;
    private static int commandCount;
    private static int sliderValue;
    private static boolean introDone;
    private static int[] clubSelection;
    private static Sprite anim1;
    private static int bulletX2;
    private static int bulletY2;
    private static int bulletVelocity;
    private static Sprite floatingSprite;
    private static int[] floatingPos;
    private static int[] floatingVelocity;
    private static Sprite anim3;
    private static int clipX;
    private static int clipY;
    private static int cacheTileX;
    private static int cacheTileY;
    private static int cacheWrapX;
    private static int cacheWrapY;
    private static int popupColor;
    private static boolean autoMode;
    private static Image backgroundImage;
    private static Graphics activeGraphics;
    private static Image overlayImage;
    private static Graphics targetGraphics;
    private static int[] particles;
    private static int[] accX;
    private static int[] accY;
    private static int[] trailColors;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkDx;
    private static int[] sparkDy;
    private static int[] sparkLife;
    private static int[] sparkColors;
    private static int spriteCount;
    private static int transAltStart;
    private static int transPaletteIndex;
    private static int startStep;
    private static int nextStep;
    private static int flashColor;
    private static int blinkTimer;
    private static int blinkState;
    private static SpriteSheet primaryFont;
    private static SpriteSheet altSpriteSheet;
    private static int[] cursorPos2;
    private static int beaconCount;
    private static int altIndex;
    private static int fontMode;
    private static int frameIndex;
    private static boolean cacheNoWrap;
    private static String currentAction;
    private static int targetCount;
    private static int animatedTextY;
    private static int textAlign;
    private static int captionWidth;
    private static int[][] courseWaypoints;
    private static int[][] aimSettings;
    private static byte[] mapTexts;
    private static int[][] cellStates;
    private static int bestCost;
    private static int bestKind;
    private static int bestAngle;
    private static int bestIndex;
    private static int minCost;
    private static int pathPhase;
    private static int ladderIndex;
    private static int[] bestPos;
    private static boolean improved;
    private static int pathDist;
    private static int aimStrength;
    private static int pathOffset;
    private static int pathDepth;
    private static int deltaA;
    private static int deltaB;
    private static int bestTrial;
    private static int headingA;
    private static int headingB;
    private static int bestScore;
    private static int trialIndex;
    private static int aimSimulationCount;
    private static int lastDx;
    private static int lastDy;
    private static int[] effectSlots;
    private static boolean aiBusy;
    private static boolean aiDone;
    private static boolean aiDisabled;
    private static int[][] shotHistory;
    private static int dialogWidth;
    private static int dialogY;
    private static boolean exitReached;
    private static Hashtable cache2;
    private static int dialogHeight;
    private static int[] beaconLog;
    private static int dialogPhase;
    private static int[] ballState;
    private static int[] stageStars;
    private static int dialogType;
    private static int stageState;
    private static int roundIndex;
    private static int roundTimer;
    private static int roundTicks;
    private static int roundState;
    private static boolean dialogAutoClose;
    private static int dialogTimer;
    private static short[] textLines;
    private static short[] captionLines;
    private static int dialogTextX;
    private static int savedDialogPhase;
    private static String dialogText;
    private static String dialogCaption;
    private static int dialogValue;
    private static boolean infoVisible;
    private static Sprite dialogSprite;
    private static int transitionFrame;
    private static boolean transitionActive;
    private static int transitionX;
    private static int dialogPosY;
    private static SpriteSheet aboutPanel;
    private static int screenId;
    private static int dirtyFlags;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int[][] modeProgress;
    private static int[] savedRound;
    private static boolean flagAV;
    private static int scrollPosB;
    private static int scrollPosA;
    private static int boxCenterY;
    private static int boxTop;
    private static int prevScrollPosB;
    private static int prevScrollPosA;
    private static int touchY;
    private static int touchStartX;
    private static boolean scrollReverse;
    private static int selectedOption;
    private static int highlightedSlot;
    private static int itemCount;
    private static int[] optionFlags;
    private static String[] itemLabels;
    private static String menuTitle;
    private static boolean showTitle;
    private static int titleHeight;
    private static String subtitleText;
    private static int[] optionValues;
    private static int[][] optionRanges;
    private static int scrollRow;
    private static int animStep;
    private static int detailIndex;
    private static int firstVisibleItem;
    private static int depth;
    private static int pendingScreen;
    private static int dialogActive;
    private static int lastCursor;
    private static byte[] roundHoles;
    private static int currentMap;
    private static int holesInRound;
    private static int currentSlot = -1;
    private static int currentTarget;
    /**
     * These three-level tables are jagged. Each second- and third-level array is allocated on its
     * own and may have its own length or be null.
     */
    private static int[][][] animFrames;
    private static int[][][] careerStages;
    private static int[][][] activeStageTable;
    private static int lastSelection;
    private static int[] chosenTargets;
    private static int checksum;
    private static int[] packedRows;
    private static byte[] mapRoute;
    private static int[][][] mapLayers;
    private static int[] mapHistory;
    private static byte[][] mapVisited;
    private static byte careerStatus;
    private static int[] timeLimits;
    private static int screenStackTop;
    private static int[] rowStack;
    private static int[] screenStack;
    private static boolean actionLock;
    // Set once the dialog's backdrop is drawn (pendingFade); when the dialog reaches full height
    // its band is baked into the back buffer and this is cleared.
    private static boolean bandBakePending;
    private static boolean bonusPending;
    private static boolean showPrompt;
    private static int slideOffset;
    private static int[][] quickRaceOptionTexts;
    private static int[][] raceOptionTexts;
    private static Sprite topBanner;
    private static Sprite bottomBanner;
    private static Sprite floorTexture;
    private static Sprite ceilingTexture;
    private static boolean confirmLock;
    private static Sprite selectionAnim;
    private static int selectionAnimOption;
    private static int marqueeX;
    private static int introTimer;
    private static int lastFocus;
    private static int areaState;
    private static boolean autoPlay;
    private static boolean pendingFade;
    private static boolean traitsDirty;
    private static short partsBonus;
    private static short cappedStats;
    private static int cursorScroll;
    private static int lastHelpId;
    private static int transitionY;
    private static String aboutMessage;
    private static short[] aboutLines;
    private static int[] order;
    private static int tutorialStep;
    private static boolean gameOverFlag;
    private static int[] savedState;
    private static int helpPage;
    private static int[] noGameStarted;
    private static short baseStats;
    private static byte golferNumber;
    private static int careerMoney;
    private static int golferRoundPoints;
    private static int[][] cellTimes;
    private static int[] statCounters;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static SpriteSheet gameLayer;
    private static Sprite bar;
    private static int distanceMarkerX;
    private static int distanceMarkerY;
    private static int barStep;
    private static int barCount;
    private static int[] barColors;
    private static int barMaxWidth;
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
    private static int totalCoins;
    private static int totalKills;
    private static int totalDeaths;
    private static byte[] saveData;
    private static boolean unlocked;
    private static boolean loadingResource;
    private static String hintText;
    private static boolean extendedMenu;
    private static boolean cheatMode;
    /**
     * Public and static, so code outside this class can read or replace this Graphics reference.
     * It starts as null.
     */
    public static Graphics screenGraphics              = null;
    private static Graphics paintGraphics              = null;
    private static int runState = -1;
    private static long now;
    /**
     * W and H start at 320 by 240 but are not final, so any code here can change them later.
     */
    private static int canvasWidth                 = 320;
    private static int canvasHeight               = 240;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    private static int frameDelay          = 41;
    /**
     * The only per-object field. Each canvas keeps its own lastFrameTime while sharing everything
     * else.
     */
    private long lastFrameTime;
    static int frameDelta        = -1;
    private static Image     buf            = null;
    private static Graphics  bufG           = null;
    private static boolean   m_soundLoaded        = true;
    /**
     * Package-private, so other classes in the package can read and write it. As an int it wraps
     * to negative once a sum passes 2147483647.
     */
    static int  totalDeltaTime;
    private static long lastPaintTime;
    private static int totalMillis;
    private static int frameCount;
    /**
     * Package-private and static, so it holds one canvas at a time. Assigning a new object
     * replaces the old reference.
     */
    static GameCanvas instance;
    private static byte[] keyStates;
    private static byte[] keyPending;
    /**
     * Starts at -9999 while cachedKey starts at 0, so the two begin with different values.
     */
    private static int done = -9999;
    private static int cachedKey;
    private static Hashtable shadeVariants;
    private static Hashtable keyMapFixed;
    private static Hashtable keyMapDynamic;
    private static int shadeVariantCount;
    private static int keyCount = 24;
    private static int bufferSize = 256;
    private static Random random2;
    private static int tableSize = 256;
    private static int tableLimit = 804;
    private static String resourceName;
    private static InputStream dataStream;
    private static int resourceSource;
    private static byte[] resourceBytes;
    private static int resourceOffset;
    private static int readOffset;
    /**
     * Stored as short, so the count and index cannot go above 32767.
     */
    private static short headerFlags;
    private static int[] pixelData;
    // A 256-int scratch tile for buildShadedTile, allocated on first use.
    private static int[] tilePixels;
    private static short dataCount;
    private static short[] offsets;
    private static int currentSection;
    static int lastByte;
    private static boolean sectionEnded;
    private static byte[] skipBuffer;
    private static byte[][] resourceCache;
    /**
     * Set explicitly to 0, the same value the field would get by default.
     */
    private static int bytesRead = 0;
    private static int stringCount;
    private static String encoding = "UTF-8";
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static int paletteKey;
    private static int[] paletteColors;
    private static boolean levelLoaded = false;
    static final boolean featureEnabled = false;
    private static boolean interrupted;
    private static int effectFlags;
    private static int[][] effectParams;
    /**
     * These repaint fields are package-private, so other classes in the package can set them
     * directly.
     */
    static boolean lastProcessAlpha;
    static int cameraX;
    static int cameraY;
    private static Image scratchImage;
    private static Graphics scratchGraphics;
    private static int stickyEffectFlags;
    private static int scratchHeight;
    private static Sprite activeObject;
    private static Sprite activeUnit;
    private static Sprite ballSprite6;
    private static int bonusCount27;
    private static SpriteSheet buttonSprite;
    private static Sprite cursorAnim;
    private static Sprite windArrow;
    private static int levelIndex3;
    private static Sprite markerNode;
    private static Sprite padVerticalAnim;
    private static Sprite targetObject;
    private static final int FAR_CLIP
        = -65536;
    private static final int STATE_LOADING = 16;
    private static final int STATE_BALL_STOPPED = 11;
    private static final int STATE_PENALTY_MESSAGE = 9;
    private static final int STATE_KEY_PROMPT = 56;
    private static final int STATE_FREE_LOOK = 48;
    private static final int STATE_BALL_IN_FLIGHT = 18;
    private static final int TYPE_NONE = 3;

    private static boolean firstRun;
    private static boolean saveLoaded;
    private static int loadProgress;
    private static Object pendingResource;
    private static Object cachedResource;
    private static Object cachedData;
    private static int loadIndex;
    private static int loadTotal;
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    private static boolean screenDirty;
    private static Image screenImage;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    private static int[] particleType;
    private static int[] particleColor;
    private static int[] particleSize;
    private static int[] particleFrame;
    private static int[] particleDelay;
    private static int[] popupValues;
    private static int particleCount;
    private static int popupCount;
    private static int popupTimer;
    private static boolean vibrationEnabled;
    private static boolean fontLoaded;
    private static int textCursorStart;
    private static int textCursorEnd;
    private static boolean textWrapped;
    private static int textAreaWidth;
    private static int textAreaHeight;
    private static boolean scrollActive;
    private static int highlightedLine;
    private static boolean textChanged;
    private static int soundVolume;
    private static int currentTrack;
    private static int trackPosition;
    private static int trackLength;
    private static int queuedTrack;
    private static int queuedSound;
    private static int settingsCursor;
    private static int settingsScroll;
    private static int tabCount;
    private static boolean rankingVisible;
    private static boolean iconsVisible;
    private static boolean trophyEarned;
    private static boolean trophyShown;
    private static boolean trophyPending;
    private static int trophyIndex;
    private static int trophyTimer;
    private static int bonusPoints;
    private static int bonusType;
    private static boolean bonusActive;
    private static int statsPage;
    private static int statsCursor;
    private static int recordId;
    private static int headerExtraSize;
    private static int scoresSize;
    private static int bestSize;
    private static int progressSize;
    private static int statsSize;
    private static int cardsSize;
    private static boolean platformPaused;
    private static int lastKeyCode;
    private static boolean firstPaint;
    private static int pressedKeys;
    private static boolean menuRefresh;
    private static int fadeColor;
    private static int resumeFromSave;
    private static int effectState;

    // ---- from GameCanvas.2.java ----

    static {
        // Runs once when the class loads. Every per-slot size below follows from the length of
        // courseTypes, so changing that array resizes the per-slot arrays and moves every
        // save-record offset.
        firstRun = true;
        saveLoaded = false;
        loadProgress = 0;
        pendingResource = null;
        cachedResource = null;
        cachedData = null;
        loadIndex = 0;
        loadTotal = 0;
        // With three ids, courseCount and activeSlots are 3, ballScaleSteps is 4 and lastSlot is 3.
        int length = (courseTypes = new int[]{0, 1, 2}).length;
        courseCount = length;
        activeSlots = length;
        lastSlot = (ballScaleSteps = length + 1) - 1;
        // Screen 52 cycles over this many courses, one fewer while the last one is locked.
        unlockLimit = courseCount;
        teamCount = courseCount;
        helpPageLayout = new int[][]{{160, 58, 17}, {160, 206, 33}, {160, 58, 17}, {160, 58, 17}, {160, 58, 17}, {160, 206, 33},
                {160, 132, 3}};
        paused = false;
        pauseMenuPending = false;
        // Both start at -1 so that no phase matches until setPhase(0) runs in the constructor.
        phaseTicks = -1;
        appState = -1;
        quitRequested = false;
        scorePickerOn = false;
        dirty2 = false;
        scorePickerKeys = new int[]{16, 17, 7, 9, 13, 15, 17};
        sequence = new int[]{16, 17, 7, 9, 7, 9, 17};
        allUnlocked = false;
        inputLockFrames = -1;
        fireKeyDown = false;
        pauseTime = 0L;
        soundQueue = new int[5];
        soundQueueHead = 0;
        soundQueueLength = 0;
        soundQueued = false;
        random = new Random();
        flatSurfaceVector = new int[]{0, 0, 73728};
        sprites = new Sprite[44];
        flags = new int[44];
        currentPos = new int[4];
        positionFlags = new int[4];
        active = new boolean[4];
        bestScores = new int[4];
        bounds = new int[4];
        cellCounts = new int[4];
        difficulty = 0;
        gameMode = 0;
        courseIndex = 0;
        // Each player row has 18 entries.
        scoreCard = new byte[4][18];
        totalToPar = new int[4];
        roundPoints = new int[4];
        roundPointBytes = new byte[16];
        // Each player gets 18 * courseCount entries, which is 54 with three slots.
        bestHoleToPar = new int[4][18 * courseCount];
        sideRanks = new byte[4];
        shotOrigin = new int[3];
        ballPosition = new int[3];
        bobOffset = 0;
        hasTarget = false;
        unitStats = new int[][]{{0, -1, 2}, {10, -1, 0}, {11, -1, 0}, {20, -3, 0}, {25, -3, 1}, {0, -1, 2}, {10, -1, 0},
                {11, -2, 0}, {20, -3, 0}, {25, -3, 1}, {0, -1, 2}, {10, -1, 0}, {11, -2, 0}, {20, -3, 0}, {25, -3, 1}};
        parStreak = 0;
        birdieStreak = 0;
        eagleStreak = 0;
        baseX = 0;
        baseY = 0;
        baseZ = 0;
        hitRects = new int[40];
        // The collision shapes, one row each: [type, r|w, lo|h, hi|d], read by sweepRule and testSweep.
        collisionShapes = new int[][]{{0, 2, 6, 0, 0}, {1, 3, 0, 40}, {1, 1, 0, 2, 0}, {3, 16, 16, 16, 0}};
        shapeCenter = new int[3];
        travelDir = new int[3];
        contactNormal = new int[3];
        alertShown = false;
        ballLanded = false;
        animTimer = -1;
        bossDefeated = true;
        mapRows = -1;
        cellIds = null;
        activeTiles = null;
        blockData = null;
        groundTiles = null;
        collision = null;
        frontLayer = null;
        collisionMap = null;
        collisionBytes = null;
        chunkData = null;
        lookupFlags = null;
        altTiles = null;
        int[] laneWidths = {20, 22, 22, 22};
        gameState = fixedDiv(655360, 65536);
        scratchVec = new int[3];
        normalY = new int[3];
        deltaVec = new int[3];
        scaledVec = new int[3];
        awardEarned = new byte[27];
        shopItemUnlocked = new int[15];
        itemEquipped = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        itemOwned = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Only the first two entries start at 1; the other two start at 0.
        golferUnlocked = new byte[]{1, 1, 0, 0};
        courseUnlocked = new byte[]{1, 1, 0, 0};
        // Entries 0, 3, 6 and 9 start at 1 and all others start at 0.
        modeUnlocked = new byte[]{1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0};
        itemUnlockedAlert = false;
        golferUnlockedAlert = false;
        achievementDirty = false;
        courseUnlockedAlert = false;
        modeUnlockedAlert = false;
        sideNameIds = new int[4];
        sideStats = new short[4];
        ballFlags = new int[4];
        playerBallX = new int[2];
        playerBallY = new int[2];
        playerStrokes = new byte[2];
        // Only the outer arrays are allocated here, and each row stays null until something
        // assigns it.
        trajectory = new int[2][];
        cacheB = new int[2][];
        levelData = new byte[7][];
        levelMasks = new byte[7][];
        packedStats = new short[]{12836, 13362, 8771, 17187, 13107, 12836, 13362, 8771, 17187, 13107, 12836, 13362, 8771, 17187,
                21845};
        groupTable = new short[]{4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 8707, 8497, 8722, 8467, 4402, 8483,
                13073, 4896, 13345, 13075, 12609, 13090, 12836, 8771, 12852, 17426, 5169};
        primaryTraits = new int[]{0, 1, 4, 2};
        secondaryTraits = new int[]{1, 4, 2, 3};
        skyChunkIds = new short[]{232, 256, 234, 256, 236, 256, 240, 256, 244, 256, 250, 256, 256, 256};
        launchSpeeds = new int[]{170393, 157286, 144179, 131072, 117964, 104857, 91750};
        launchSpeedsIron = new int[]{131072, 124518, 117964, 111411, 104857, 98304, 91750};
        bonusTableC = new int[]{170393, 157286, 137625, 124518, 117964, 104857, 91750};
        int[] driverDistances = {30000, 27000, 24000, 21000, 18000, 15000, 12000};
        int[] ironDistances = {26400, 24000, 21600, 19200, 16800, 14400, 12000};
        int[] wedgeDistances = {33600, 30000, 26400, 22800, 19200, 15600, 12000};
        colorShifts = new int[]{0, -4095, -240, 240, 4095, 4369, 0, -255, 15, -3840, 4080, 4369, 0, 1, 16, 256, 4096, 4369};
        int[] prizeMoney = {10000, 20000, 35000, 55000, 80000, 100000, 100000, 100000, 100000, 100000};
        scalePct = new int[]{51, 102, 153, 204, 256, 307, 358};
        buttonLayer = null;
        hardModeTimer = 0;
        // Percent of the shot speed kept on each terrain kind (the tile's low nibble); scaleByTerrain
        // reads entries 0, 3 and 6.
        accuracyRates = new int[]{87, 100, 100, 71, 0, 100, 80};
        int[] angleRange = {45, 0};
        // The aim and flight vectors, each a fresh int[3].
        aimVector = new int[3];
        surfaceNormal = new int[3];
        acceleration = new int[3];
        angularVelocity = new int[3];
        windForce = new int[3];
        simBallVelocity = new int[3];
        launchDir = new int[3];
        simBallPos = new int[3];
        // The roll's slide push (prepareSlidePush sets it, simulateBallMotion's roll applies it).
        lastSlide = new int[3];
        // The 1000 rows start null, so each row must be assigned before it is read.
        pathNodes = new int[1000][];
        pathIndex = 0;
        windSequences = new int[]{13, 14, 7, 8, 9, 10, 11, 12};
        lightSprites = new Sprite[3];
        swingMeterState = 0;
        swingMeterValue = 0;
        mouseX = 3;
        markerPower = 0;
        shotPower = 0;
        aimOffset = 0;
        markerMax = 0;
        captureMode = false;
        holeToPar = new byte[2];
        elapsedFrames = 0;
        scrolling = false;
        messageBlocking = false;
        pixelProbe = new int[1];
        fillRow = new int[12800];
        hitHeight = 0;
        panelX = 0;
        gridHeight = new int[3];
        trailX = new int[24];
        trailY = new int[24];
        lineStartY = new int[32];
        lineEndX = new int[3];
        lineEndY = new int[3];
        ballPath = new int[3];
        cameraAxis = new int[3];
        activeIndices = new int[3];
        cameraTarget = new int[3];
        enemyHealth = new int[3];
        // The green view's camera: 3x3 axes and a translation (buildLookAt fills 12 entries).
        viewMatrix = new int[12];
        shotLog = new int[12];
        lieType = new int[3];
        lieDistance = new int[3];
        shotResults = new int[12];
        replayAvailable = false;
        clicked = false;
        trailFade = 0;
        ballFrameBase = 0;
        gridFlow = new int[36];
        transFrames = new int[65];
        // The last entry repeats the final value so lookups at index 64 stay in range
        int value = 0;
        for (int index = 0; index < 64; index++) {
            value = sineAt(index);
            transFrames[index] = value;
        }
        transFrames[64] = value;
        // The back buffer is 304 by 128 pixels and is created at class load, before any canvas
        // exists.
        backGraphics = (backImage = Image.createImage(304, 128)).getGraphics();
        transTargetX = new int[]{0, 1, 2, 3, 4, 3, 5};
        attackMode = false;
        allowInput = false;
        tileCache = new byte[64][];
        gridFlags = new byte[64];
        mapBuffer = new byte[4160];
        textX = new short[250];
        textY = new short[250];
        textWidths = new short[250];
        textFlags = new byte[250];
        curvePoints = new int[129][2];
        int[] grassColors = {16446464, 15639808, 15439616, 15297032};
        int[] flagColors = {16720418, 16720418, 16720418, 16720418};
        transTargetY = new int[]{8421504, 16615176, 4373916, 14946133, 16057867, 16577285};
        transBounces = new int[]{16777215, 16295493, 10485590, 16218274, 14446193, 16183932};
        dirtyRects = new int[400];
        rectCounts = new int[400];
        clubSelection = new int[15];
        floatingPos = new int[2];
        floatingVelocity = new int[2];
        clipX = 0;
        clipY = 0;
        cacheTileX = 0;
        cacheTileY = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        screenDirty = false;
        screenImage = null;
        screenGraphics = null;
        // The screen image is 336 by 272, and the active image and graphics start pointing at this
        // same image.
        screenGraphics = (screenImage = Image.createImage(336, 272)).getGraphics();
        backgroundImage = screenImage;
        activeGraphics = screenGraphics;
        particles = new int[70];
        accX = new int[70];
        accY = new int[70];
        cursorPos2 = new int[70];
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
        aimSettings = new int[][]{{30, 7}, {25, 6}, {25, 6}, {25, 6}, {20, 5}, {15, 5}, {15, 5}, {10, 4}};
        cellStates = new int[2][3];
        bestPos = new int[3];
        effectSlots = new int[2];
        vibrationEnabled = true;
        shotHistory = new int[32][];
        fontLoaded = true;
        new Hashtable();
        beaconLog = new int[64];
        ballState = new int[256];
        textCursorStart = -1;
        textCursorEnd = -1;
        textWrapped = false;
        textAreaWidth = 178;
        textAreaHeight = 177;
        modeProgress = new int[2][182];
        savedRound = new int[]{0, 0};
        scrollActive = false;
        highlightedLine = -1;
        textChanged = false;
        optionFlags = new int[17];
        itemLabels = new String[17];
        // Entries of -1 pair with the {0, 0} rows of optionRanges at the same index.
        optionValues = new int[]{66, 53, 63, -1, -1, -1, -1};
        optionRanges = new int[][]{{66, 67}, {53, 54}, {63, 65}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        soundVolume = 2;
        currentTrack = 0;
        trackPosition = 0;
        trackLength = 0;
        queuedTrack = -1;
        queuedSound = -1;
        roundHoles = new byte[18];
        settingsCursor = 0;
        settingsScroll = 0;
        animFrames = new int[][][]{{{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}}};
        // The third group here holds three layouts where the other groups hold four.
        careerStages = new int[][][]{{{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 18, 18}, {2, 1, 18, 9}, {1, 10, 18, 9}}};
        tabCount = 4;
        chosenTargets = new int[3];
        checksum = 0;
        // There are two ints per slot, so 6 with three slots.
        packedRows = new int[courseCount << 1];
        mapRoute = new byte[48];
        mapLayers = new int[][][]{new int[0][], new int[0][], new int[0][], new int[0][]};
        mapHistory = new int[courseCount];
        mapVisited = new byte[courseCount][];
        careerStatus = 2;
        timeLimits = new int[courseCount];
        screenStackTop = -1;
        rowStack = new int[25];
        screenStack = new int[25];
        int[] menuIconIds = {320, 321, 325, 326, 72, 176};
        rankingVisible = true;
        slideOffset = 0;
        quickRaceOptionTexts = new int[][]{{328, 329, 327, 332}, {328, 329, 327, 332}, {328, 329, 327, 332}};
        raceOptionTexts = new int[][]{{328, 329, 327, 330}, {328, 329, 327, 330}, {327, 330, 331}};
        iconsVisible = true;
        selectionAnimOption = 111;
        trophyEarned = false;
        trophyShown = false;
        trophyPending = false;
        trophyIndex = 0;
        trophyTimer = 0;
        bonusPoints = 0;
        bonusType = -1;
        order = new int[4];
        bonusTimer = 0;
        bonusActive = false;
        savedState = new int[8];
        noGameStarted = new int[]{1, 1};
        statsPage = 0;
        statsCursor = 0;
        cellTimes = new int[courseCount][3];
        statCounters = new int[9];
        barColors = new int[]{68, 2228278, 4456495, 6684706, 8912922, 11141142, 15073298, 16711686};
        recordId = -1;
        // Byte offsets and sizes of the sections in the saved record
        headerExtraSize = courseCount * 3;
        // With courseCount 3, headerExtraSize is 9, so offsetStatus is 110, offsetChecksum is 111
        // and offsetScores is 115.
        offsetScores = (offsetChecksum = (offsetStatus = 101 + headerExtraSize) + 1) + 4;
        scoresSize = 4 * courseCount;
        // Each section starts where the one before it ends: scores use bytes 115 to 126 and best
        // scores start at 127.
        offsetTimes = offsetScores + scoresSize;
        bestSize = 4 * courseCount;
        offsetLives = offsetTimes + bestSize;
        progressSize = 4 * courseCount;
        // Progress starts at 139 and stats start at 151, taking 36 bytes for three values per
        // slot.
        offsetRecords = offsetLives + progressSize;
        statsSize = 4 * courseCount * 3;
        // Trophies start at 187, settings at 223, history at 225 and cards at 589.
        offsetMatrix = (offsetRows = (offsetFlags = (offsetTiles = offsetRecords + statsSize) + 36) + 2) + 364;
        cardsSize = 72 * courseCount;
        // With three slots the cards take 216 bytes, the checksum byte sits at 805 and saveSize
        // is 806.
        saveSize = (offsetMusic = offsetMatrix + cardsSize) + 1;
        saveData = null;
        extendedMenu = false;
        platformPaused = false;
    }

    // The top four bits of a slot hold its flag
    private static boolean hasFinishedHole(int index) {
        // A set bit anywhere in the top four bits counts, including the sign bit, so every
        // negative entry is flagged.
        if ((ballFlags[index] & 0xf0000000) != 0) {
            return true;
        }
        return false;
    }

    // The low 28 bits of a slot hold its player type as setPlayerType stored it (0 is a human)
    private static int getPlayerType(int index) {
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
        keyMapFixed = new Hashtable();
        // Maps key codes of the keypad and soft keys to game keys
        (keyMapDynamic = new Hashtable()).put(new Integer(48), new Integer(6));
        keyMapDynamic.put(new Integer(49), new Integer(7));
        // Keypad keys 2, 8, 4, 6 and 5 map to game keys 1 to 5, the same values that the direction
        // and fire codes below produce.
        keyMapDynamic.put(new Integer(50), new Integer(1));
        keyMapDynamic.put(new Integer(51), new Integer(9));
        keyMapDynamic.put(new Integer(52), new Integer(3));
        keyMapDynamic.put(new Integer(53), new Integer(5));
        keyMapDynamic.put(new Integer(54), new Integer(4));
        keyMapDynamic.put(new Integer(55), new Integer(13));
        keyMapDynamic.put(new Integer(56), new Integer(2));
        keyMapDynamic.put(new Integer(57), new Integer(15));
        // Codes 35 and 42 are the pound and star keys of the standard Canvas key constants.
        keyMapDynamic.put(new Integer(35), new Integer(17));
        keyMapDynamic.put(new Integer(42), new Integer(16));
        keyMapDynamic.put(new Integer(-6), new Integer(18));
        keyMapDynamic.put(new Integer(-7), new Integer(19));
        // Maps the device's direction and fire key codes to game keys
        keyMapFixed.put(new Integer(-5), new Integer(5));
        keyMapFixed.put(new Integer(-1), new Integer(1));
        keyMapFixed.put(new Integer(-2), new Integer(2));
        keyMapFixed.put(new Integer(-3), new Integer(3));
        keyMapFixed.put(new Integer(-4), new Integer(4));
        startTime = System.currentTimeMillis();
        lastFrameTime = startTime;
        // getAppProperty returns null when the descriptor has no such attribute.
        appVersion = ((MIDlet) GloftLG09.instance).getAppProperty("MIDlet-Version");
        persistData(false);
        Platform.init(GloftLG09.instance, this, 320, 240);
        // Starts at phase 0, which also resets phaseTicks to -1.
        setPhase(0);
        extendedMenu = Platform.isSupported();
    }

    /**
     * Allocates what the constructor's key maps and registerKey need before the first frame.
     */
    private static void initResources() {
        keyMapDynamic = new Hashtable();
    }

    final void init() {
        setFullScreenMode(true);
    }

    /**
     * Runs on every MIDlet construction: a new MIDlet may start the frame loop again.
     */
    static void onCreate() {
        runState = -1;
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
            clearKeys();
            switch (appState) {
                // In phase 4 the next frame opens the pause menu, only when isPlaying() holds.
                case 4:
                    pauseMenuPending = true;
                    break;
                case 11:
                case 15:
                case 16:
                    menuRefresh = true;
                    break;
                case 12:
                    // In phase 12 the menu is redrawn only once phaseTicks has reached 31.
                    menuRefresh = phaseTicks >= 31;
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
        SoundPlayer.stopAll();
        // Phases below 4 and phase 13 return without setting paused, so a later resume() does
        // nothing in them.
        if (appState < 4) {
            return;
        }
        if (appState == 13) {
            return;
        }
        if (!paused) {
            paused = true;
            SoundPlayer.stopAll();
            int keyCode = 0;
            pressedKeys = 0;
            clearKeys();
            fadeColor = -1;
            musicDelay = 10;
            switch (appState) {
                // The screen checks run in order, so screen 7 with sub-index 4 ends with option 0
                // even though the first check set it to 1.
                case 11:
                    if (screenId == 7 || screenId == 8) {
                        selectedOption = 1;
                    }
                    if (screenId == 7 && dialogType == 4 || screenId == 57) {
                        selectedOption = 0;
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
    public static void destroy() {
        runState = -1;
        SoundPlayer.stopAll();
        persistData(true);
    }

    private static void setPhase(int newPhase) {
        // Every phase change restarts phaseTicks at -1.
        appState = newPhase;
        phaseTicks = resumeFromSave != 0 && newPhase == 3 ? -5 : -1;
        phaseTicks = -1;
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

    // ---- from GameCanvas.3.java ----

    // Some key is down this frame (the frame loop's scan); the hole preview flag is holeIntroShown.
    private static boolean anyKeyPressed;

  /**
   * Runs one frame: the sound queue, then input, then the state update, then drawing. Each stage
   * has its own catch, so a failure in one still lets the others run.
   */
  private void renderFrame(Graphics graphics)
  {
    try
    {
      // Queued sounds play one at a time, each only after the previous one has stopped. At most
      // five entries are used, and soundQueueLength counts how many remain.
      if (soundQueued)
      {
        if (!SoundPlayer.isSoundPlaying())
        {
          if ((soundQueueHead < 5) && (soundQueueLength > 0))
          {
            playSound(soundQueue[soundQueueHead]);
          }

          soundQueueHead += 1;
          // The queue resets when the count runs out or the fifth entry is passed.
          if ((--soundQueueLength <= 0) || (soundQueueHead >= 5))
          {
            soundQueueHead = 0;
            soundQueueLength = 0;
            soundQueued = false;
          }
        }
      }
    }
    catch (Exception ignored)
    {
    }

    // The mappings are registered before input is read each frame, so the key checks below see
    // them.
    registerKey(true, 116, 1);
    registerKey(true, 98, 2);
    registerKey(true, 102, 3);
    registerKey(true, 104, 4);
    registerKey(true, 103, 5);
    registerKey(true, 117, 16);
    registerKey(true, 106, 17);
    registerKey(true, 109, 6);
    registerKey(true, 114, 7);
    registerKey(true, 121, 9);
    registerKey(true, 118, 13);
    registerKey(true, 110, 15);
    registerKey(true, 122, 58);
    // While inputLockFrames counts down, key states are cleared each frame and the flags below keep
    // their previous values.
    if (inputLockFrames <= 0)
    {
      // look for any key that is currently down
      int i = keyCount; int pressed = -1;

      // Scans from the highest key index down; only whether some key is down is kept.
      while (true)
      {
        if (--i < 0)
          break;
        if (keyStates[i] == 1)
        {
          pressed = i;
          break;
        }
      }

      anyKeyPressed = pressed != -1;
      firePressed = isKeyJustPressed(1);
      downPressed = isKeyJustPressed(2);
      cupVisible = isKeyJustPressed(3);
      downHeld = isKeyJustPressed(4);
      // Some actions accept either of two keys; fireKeyDown is also true while key 5 stays down.
      actionPressed = (isKeyJustPressed(5)) || (isKeyJustPressed(11));
      fireHeld = (isKeyJustPressed(5)) || (isKeyJustPressed(18));
      fireKeyDown = (isKeyJustPressed(5)) || (isKeyDown(5));
      upHeld = isKeyDown(1);
      downKeyHeld = isKeyDown(2);
      leftHeld = isKeyDown(3);
      rightHeld = isKeyDown(4);
      // A diagonal is read from its own key or from two direction keys held together.
      upLeftHeld = (isKeyDown(7)) || ((isKeyDown(3)) && (isKeyDown(1)));
      upRightHeld = (isKeyDown(9)) || ((isKeyDown(4)) && (isKeyDown(1)));
      downLeftHeld = (isKeyDown(13)) || ((isKeyDown(3)) && (isKeyDown(2)));
      downRightHeld = (isKeyDown(15)) || ((isKeyDown(4)) && (isKeyDown(2)));
    }
    else
    {
      inputLockFrames -= 1; clearKeys();
    }
    // A one-shot request. It is consumed whatever the phase and acts only in phase 4 while
    // playing.
    if (pauseMenuPending)
    {
      switch (appState)
      {
      case 4:
        if (isPlaying())
        {
          openPauseMenu();
          setDone(1);
        }
        break;
      }
      pauseMenuPending = false;
    }

    try
    {
      tickCounter += 1; phaseTicks += 1; pendingState += 1;

      if (!autoPlay)
      {
        if (3 == appState) musicPending = false;

        // The post-decrement lets this run while scrollX is positive, forcing full redraws. Music
        // resumes on the frame it reaches 0 if it was paused and sound is on.
        if (musicDelay-- > 0)
        {
          dirtyFlags = -1;

          if ((musicDelay == 0) && (musicPending) && (soundEnabled))
          {
            musicPending = false;
            playMusic(currentMusic, true);
          }
        }
      }

      // A one-shot music request, cleared once served.
      if (bonusPending) { playMusic(21, true); bonusPending = false; }

      switch (appState)
      {
      case 0:
      {
        int step;

        // phaseTicks rises by one each frame, so each loading step runs on its own frame. Values with
        // no case simply pass, spacing out the heavy steps.
        switch (step = phaseTicks)
        {
        case 0:
        {
          effectFlags = 0;
          (effectParams = new int[13][])[11] = new int[3];
          int slot = 11;

          // The switch is on a constant, so only slot 11 is ever filled: 100 in entry 1 and -1 in
          // entries 0 and 2.
          switch (slot)
          {
          case 11:
            effectParams[11][1] = 100;
            effectParams[11][2] = -1;
            effectParams[11][0] = -1;
            break;
          default:
            break;
          }

          effectState = 0;
          levelLoaded = true;
          // The resource opened here stays open until step 27 closes it. Steps 24 to 27 read their
          // sections from it, so they must keep this order.
          openPack("/1");
          cheatMode = true;
          playerSprite = loadSprite(0, 1, false, true);
          break;
        }
        case 1:
          startTime = System.currentTimeMillis();

          break;
        case 24:
          menuItemIcons = loadSprite(2, 1, false, true);
          menuFrames = loadSprite(14, 1, false, true);
          titleSprites = loadSprite(3, 1, false, true);
          menuIcons = loadSprite(4, 1, false, false);
          (loadoutIcons = loadSprite(5, 1, false, false)).buildFrameImages(0, 0);
          loadoutIcons.buildFrameImages(0, 1);
          loadoutIcons.buildFrameImages(0, 2);
          loadoutIcons.freeSource();
          uiSheet = loadSprite(6, 1, false, false);
          characterSheet = loadSprite(7, 1, false, false);

          break;
        case 25:
          smallFont = loadSprite(16, 1, false, true);
          font = loadSprite(17, 1, false, true);
          aboutPanel = loadSprite(15, 1, false, false);
          buttonSprite = loadSprite(19, 1, false, false);

          break;
        case 26:
        {
          int sectionId = 8; int sectionCopy = 8;
          seekEntry(8);
          // bytesRead is reset before the tree is read so that readOffset advances by exactly the
          // bytes this read consumed.
          bytesRead = 0;
          Object obj = readTypedArray(dataStream);
          readOffset += bytesRead;
          // Section 8 must decode to a short array, or the cast throws and the outer catch drops
          // the rest of this step.
          short[] data = (short[])obj;

          titleFont = loadSprite(10, 0, false, false);
          (bodyFont = loadSprite(12, 0, false, false)).setPalette(0);
          (labelFont = loadSprite(11, 0, false, false)).setPalette(0);
          // titleFontAlias refers to the same sheet as titleFont, so it receives that data twice and later
          // clears act on one object.
          titleFontAlias = titleFont;
          (cursorLayer = loadSprite(13, 0, false, false)).setPalette(0);
          titleFont.setCharMap(data);
          bodyFont.setCharMap(data);
          labelFont.setCharMap(data);
          titleFontAlias.setCharMap(data);
          cursorLayer.setCharMap(data);

          break;
        }
        case 27:
        {
          flowVectors = readIntArray(readSectionBytes(27));
          reboundTable = readIntArray(readSectionBytes(24)); // rebound per unit type and terrain kind
          cellTable = readIntArray(readSectionBytes(26));
          rollFrictionTable = readIntArray(readSectionBytes(25));
          clubLaunchSpeeds = readIntArray(readSectionBytes(28));
          pitchTable = readIntArray(readSectionBytes(29));
          clubLofts = readIntArray(readSectionBytes(30));

          byte[] scoreBytes = readSectionBytes(31);

          // Bytes are widened without sign, so each score lies in 0 to 255.
          sqrtTable = new int[scoreBytes.length];
          for (int i = scoreBytes.length - 1; i >= 0; i--)
            sqrtTable[i] = (scoreBytes[i] & 0xFF);
          mapTexts = readSectionBytes(32);
          parTable = readSectionBytes(33);

          byte[] tileBytes = readSectionBytes(20);

          // little-endian 16-bit values
          short[] tiles = new short[tileBytes.length >> 1];
          for (int i = 0; i < tiles.length; i++)
            tiles[i] = ((short)((tileBytes[(i << 1)] & 0xFF) + ((tileBytes[((i << 1) + 1)] & 0xFF) << 8)));
          sinTable = tiles;

          angleTable = readSectionBytes(23);

          closeResource();
          cheatMode = false;
          // Collection is requested once the bulk data is loaded and the resource closed.
          System.gc();

          break;
        }
        case 28:
        {
          int firstSection = 0; String firstPath = "/2"; int section = 0; String path = "/2";

          // The cached strings are released before section 0 of "/2" is read and cached again.
          releaseStrings();
          openPack(path);
          seekEntry(section);
          readHeaderStrings(dataStream);
          closeResource();
          cacheStrings();

          break;
        }
        case 29:
          // Step 29 holds until at least 3000 ms have passed since step 1 stored startTime.
          // Undoing the per-frame increment keeps phaseTicks on this step.
          if (System.currentTimeMillis() - startTime < 3000L)
          {
            phaseTicks -= 1;
          }
          else
          {
            labelFont.setLineSpacing(4);
            titleFontAlias.setLineSpacing(6);
            bodyFont.setLineSpacing(4);
            titleFont.setLineSpacing(4);
            openScreen(8, false);
            selectedOption = 1;
            getText(19 + golferNumber);
            System.gc();
          }

          break;
        default:
          break;
        }

        break;
      }
      case 3:
        backImage = null;
        backGraphics = null;
        backgroundImage = null;
        // This phase draws straight to the screen; the offscreen buffers are dropped.
        activeGraphics = screenGraphics;
        runLoadStep(phaseTicks);

        break;
      case 4:
        // Each second of play (the frame clock totalMillis passed one) counts into statistics 3,
        // in the career also 4.
        if (totalMillis % 1000 < frameDelta) {
          statCounters[3]++;
          if (gameMode == 2) statCounters[4]++;
        }
        if (isKeyJustPressed(18) && isPlaying())
        {
          openPauseMenu();
          break;
        }
        updatePlay();

        break;
      case 5:
        // The offscreen image is 336 by 272, larger than the 320 by 240 screen area drawn
        // elsewhere.
        backGraphics = (backImage = Image.createImage(336, 272)).getGraphics();
        backgroundImage = backImage;
        activeGraphics = backGraphics;
        autoMode = true;
        closeMessageBox();
        setFinished();
        setPlayState(0);
        initRound(true);
        setPhase(4);
        setDone(3);

        break;
      case 11:
        if ((screenId == 16) || (screenId == 6))
        {
          // hidden key sequences; the second one unlocks everything
          int flag = 0;

          // Each hidden sequence advances on its own when its next key is just pressed, and
          // restarts from the start once complete.
          if (isKeyJustPressed(scorePickerKeys[scorePickerKeyIndex]))
          {
            flag = 1;

            if (++scorePickerKeyIndex == scorePickerKeys.length)
            {
              scorePickerOn = true;
              scorePickerKeyIndex = 0;
              showMessageBox(getText(3), null, -1, 120, 3, true, 40);
            }
          }

          if (isKeyJustPressed(sequence[unlockAllKeyIndex]))
          {
            flag = 1;

            if (++unlockAllKeyIndex == sequence.length)
            {
              allUnlocked = true;
              careerMoney = 999999;

              for (int i = 0; i < golferUnlocked.length; i++)
                golferUnlocked[i] = 1;
              for (int i = 0; i < courseUnlocked.length; i++)
                courseUnlocked[i] = 1;
              for (int i = 0; i < shopItemUnlocked.length; i++)
                shopItemUnlocked[i] = 1;
              for (int i = 0; i < modeUnlocked.length; i++)
                modeUnlocked[i] = 1;
              for (int i = 0; i < mapRoute.length; i++)
                mapRoute[i] = 1;
              unlockAllKeyIndex = 0;

              for (int i = 0; i < 15; i++)
              {
                // shopItemUnlocked entries 0 to 14 are mirrored into columns 27 to 41 of both modeProgress
                // rows before saving, so shopItemUnlocked needs at least 15 entries.
                modeProgress[0][(i + 27)] = shopItemUnlocked[i];
                modeProgress[1][(i + 27)] = shopItemUnlocked[i];
              }

              persistData(true);
              showMessageBox(getText(4), null, -1, 120, 3, true, 40);
            }
          }

          // Any key down that matched neither sequence restarts both from their first key.
          if ((anyKeyPressed) && (flag == 0))
          {
            scorePickerKeyIndex = 0; unlockAllKeyIndex = 0;
          }
        }

        handleScreen:
        {
          switch (screenId)
          {
          case -1:
            // introTimer is set to 9999 when the sound choice on screen 8 is confirmed. That path
            // waits for scrollPosB to drop below 0 before the splash state; the normal path opens
            // introTimer's screen once scrollPosB is at most 0.
            if (introTimer == 9999)
            {
              if (scrollPosB < 0)
              {
                initCursors();
                setPhase(12);
                if (soundEnabled) playMusic(21, true);
              }
              break handleScreen;
            }
            if (scrollPosB <= 0)
            {
              initCursors();
              screenId = 0;
              openScreen(introTimer, false);
              if (lastFocus != -1) setSelectedOption(lastFocus);
            }
            break handleScreen;
          case 13:
            if ((isMessageBoxOpen()) && (fireHeld))
            {
              if ((!achievementDirty) && (!golferUnlockedAlert) && (!itemUnlockedAlert) && (!courseUnlockedAlert) && (!modeUnlockedAlert))
              {
                closeMessageBox();
              }
              playSound(11);

              if (tutorialStep == 1)
              {
                int allDone = 1;

                // An entry counts as done when every one of its layers has field value 3 or 4. An
                // entry with no layers counts as done.
                for (int slot = 0; slot < courseCount; slot++)
                {
                  int index = slot;
                  int layer = 0;
                  int entryDone;

                  while (true)
                  {
                    if (layer >= mapLayers[index].length)
                    {
                      entryDone = 1;
                      break;
                    }
                    if (((extractField(timeLimits[index], layer) == 3 ? 1 : 0) == 0)
                        && ((extractField(timeLimits[index], layer) == 4 ? 1 : 0) == 0))
                    {
                      entryDone = 0;
                      break;
                    }
                    layer++;
                  }

                  if (entryDone == 0) allDone = 0;
                }

                String message;
                if (allDone != 0)
                {
                  message = getText(242);
                }
                else
                {
                  message = getText(241);
                }

                showMessageBox(message, getText(176), 0, 120, 3, false, Integer.MAX_VALUE);
                tutorialStep = 2;
              }
              else if ((currentSlot < 0) && ((currentSlot >= 0) || (!gameOverFlag)))
              {
                endRound();
                labelFont.setLineSpacing(4);
                returnToMenu(true);
                if (gameMode != 0)
                {
                  if (careerStatus != 3)
                  {
                    levelIndex2 = col;
                    openScreen(gameMode == 2 ? 52 : 55, false);
                    if (tutorialStep == 2) tutorialStep = 0;
                    break handleScreen;
                  }
                  if (extendedMenu)
                  {
                    setSoftKeys(179, -1);
                    setPhase(16);
                    careerStatus = 4;
                    break handleScreen;
                  }
                  levelIndex2 = col;
                  openScreen(gameMode == 2 ? 52 : 55, false);
                }
              }
            }

            // This part runs only when fire is pressed or roundFormat is 4; it can follow the block
            // above on the same frame.
            if ((!fireHeld) && (roundFormat != 4)) break handleScreen;

            playSound(11);

            if ((!achievementDirty) && (!golferUnlockedAlert) && (!itemUnlockedAlert) && (!courseUnlockedAlert) && (!modeUnlockedAlert))
            {
              if (currentSlot >= 0)
              {
                if (gameMode == 2)
                {
                  openScreen(confirmLock ? 68 : 63, false);
                  cursorPos = 1;
                  selectedOption = 3;
                  break handleScreen;
                }
                if (gameMode == 0)
                {
                  levelIndex2 = currentSlot; courseIndex = currentTarget; elapsedFrames = 0;
                  setPhase(3);
                  break handleScreen;
                }
                openScreen(63, false);
                cursorPos = 1;
                selectedOption = 3;
                break handleScreen;
              }

              if ((gameMode != 0) && (gameOverFlag))
              {
                tutorialStep = 0;

                if (checkWinCondition())
                {
                  showMessageBox(getText(211), getText(209), 0, 120, 3, false, Integer.MAX_VALUE);
                  gameOverFlag = false;
                  if (isColumnFilled(roundDifficulty)) careerStatus = 3;
                }
                else
                {
                  showMessageBox(getText(210), getText(208), 0, 120, 3, false, Integer.MAX_VALUE);
                  gameOverFlag = false;
                }
                dirtyFlags = -1;

                break handleScreen;
              }

              endRound();
              labelFont.setLineSpacing(4);
              returnToMenu(true);
              if (gameMode != 0)
              {
                if (careerStatus == 3)
                {
                  if (extendedMenu)
                  {
                    setSoftKeys(179, -1);
                    setPhase(16);
                    careerStatus = 4;
                  }
                  else
                  {
                    levelIndex2 = col;
                    openScreen(gameMode == 2 ? 52 : 55, false);
                  }
                }
                else { levelIndex2 = col; openScreen(gameMode == 2 ? 52 : 55, false); }
              }
              break handleScreen;
            }

            // Pending alerts are shown one per press in fixed order: lost, killed, achievement,
            // retreat, victory. Each is cleared once shown.
            if (golferUnlockedAlert) { showMessageBox(getText(341), getText(176), 0, 120, 3, false, Integer.MAX_VALUE); golferUnlockedAlert = false; }
            else if (itemUnlockedAlert) { showMessageBox(getText(342), getText(176), 0, 120, 3, false, Integer.MAX_VALUE); itemUnlockedAlert = false; }
            else if (achievementDirty) { showMessageBox(getText(343), getText(176), 0, 120, 3, false, Integer.MAX_VALUE); achievementDirty = false; }
            else if (courseUnlockedAlert) { showMessageBox(getText(344), getText(176), 0, 120, 3, false, Integer.MAX_VALUE); courseUnlockedAlert = false; }
            else if (modeUnlockedAlert) { showMessageBox(getText(345), getText(176), 0, 120, 3, false, Integer.MAX_VALUE); modeUnlockedAlert = false; }

            dirtyFlags = -1;
            break handleScreen;
          case 16:
            if ((!firePressed) && (!downPressed)) break;

            dirtyFlags = -1;
            break;
          case 52:
          case 55:
          {
            if (firePressed)
            {
              if (--selectedOption < 0) selectedOption = 2;

              playSound(15);
            }
            else if (downPressed)
            {
              if (++selectedOption > 2) selectedOption = 0;

              playSound(15);
            }

            int delta = 0;

            if (downHeld)
            {
              delta = 1; playSound(15);
            }
            else if (cupVisible)
            {
              delta = -1; playSound(15);
            }

            if (delta != 0)
            {
              if (selectedOption == 2)
              {
                // The modulus is added before taking the remainder so that stepping back from 0
                // wraps instead of going negative (Java's % keeps the sign). With a range of 4, (0
                // - 1 + 4) % 4 = 3. The range is 3 only on screen 52 with difficulty 2.
                levelIndex2 = (levelIndex2 + delta + (screenId != 55 && difficulty == 2 ? 3 : 4))
                    % (screenId != 55 && difficulty == 2 ? 3 : 4);
              }
              else if (selectedOption == 1)
              {
                // Difficulty wraps over unlockedDifficultyCount(courseIndex) values. Reaching 2 on screen 52
                // shrinks the range above to 3, so a levelIndex2 of 3 is pulled back to 2 to stay
                // inside it.
                if ((difficulty = (difficulty + delta + unlockedDifficultyCount(courseIndex)) % unlockedDifficultyCount(courseIndex)) == 2
                    && (screenId == 52) && (levelIndex2 == 3)) levelIndex2 = 2;
              }
              else
              {
                courseIndex = ((courseIndex + delta) % scrollRow);

                // Java's % keeps the sign, so 0 plus a delta of -1 yields -1 and must be wrapped
                // to the last column by hand.
                if ((delta < 0) && (courseIndex < 0)) courseIndex = (scrollRow - 1);
                if ((delta > 0) && (courseIndex >= scrollRow)) courseIndex = 0;
              }
            }

            // modeUnlocked holds three entries per course, one per difficulty. If the chosen course and
            // difficulty pair is 0 there, difficulty falls back to 0.
            if (modeUnlocked[(courseIndex * 3 + difficulty)] == 0) difficulty = 0;

            if (fireHeld)
            {
              if ((screenId == 52) && (confirmLock))
              {
                setLayer(0, 9 + golferIndex, 0, 262144);
                captureMode = true;
                setGameMode(2);
                roundDifficulty = difficulty;
                loadStage(courseIndex, levelIndex2, false);
              }
              else
              {
                setGameMode(screenId == 52 ? 2 : 1);
                openScreen(63, false);
                cursorPos = 0; selectedOption = 3;
              }
              playSound(11);
              break handleScreen;
            }

            if (isKeyJustPressed(19))
            {
              popScreen();
              playSound(14);
            }

            break handleScreen;
          }
          case 56:
          {
            int label = -1;

            // Label 178 is shown when the upgrade is affordable and not yet taken in itemOwned. For
            // a column past the first, it also needs the matching shopItemUnlocked entry (three per
            // column) to be 1. detailIndex 0 always shows it.
            if ((scoreThreshold(highlightedSlot) <= careerMoney) && (((highlightedSlot > 0) && (shopItemUnlocked[(selectedOption + (highlightedSlot - 1) * 3)] == 1) && (itemOwned[selectedOption * 6 + highlightedSlot] == 0)) || ((highlightedSlot == 0) && (itemOwned[selectedOption * 6 + highlightedSlot] == 0))) || (detailIndex == 0))
            {
              label = 178;
            }

            // The label is only reset when it changes, so the full redraw is not forced on every
            // frame.
            if (leftSoftKey != label) { setSoftKeys(label, 177); dirtyFlags = -1; }

            updateMenuInput();

            break handleScreen;
          }
          case 60:
            if (isKeyJustPressed(19))
            {
              // These restore the values saved when screen 60 was entered from screen 18. Slot 2
              // goes back through selectClub, not by direct assignment.
              swingMeterState = savedState[0];
              selectClub(savedState[2]);
              aimOffset = savedState[1];
              applyGolferPalette();
              swingMeterValue = savedState[4];
              shotPower = savedState[5];
              viewMode = savedState[6];
              markerPower = savedState[7];
              popScreen();
              dirtyFlags = -1;
              playSound(14);
              break handleScreen;
            }

            if ((!cupVisible) && (!downHeld)) break handleScreen;

            // helpPage wraps over 26 values, 0 to 25. Value 3 and value 0 pick their own
            // settings; every other value uses half of markerPower, e.g. 6553600 >> 1 = 3276800.
            if (cupVisible && --helpPage < 0) helpPage = 25;
            if (downHeld && ++helpPage >= 26) helpPage = 0;
            dirtyFlags = -1;

            if (helpPage == 3)
            {
              swingMeterState = 6; swingMeterValue = 0; shotPower = markerPower;
            }
            else if (helpPage == 0)
            {
              swingMeterState = 2; swingMeterValue = 0;
            }
            else
            {
              swingMeterState = 2; swingMeterValue = markerPower >> 1;
            }

            playSound(15);
            break handleScreen;
          case 61:
            if (isKeyJustPressed(19))
            {
              popScreen();
              playSound(14);
              dirtyFlags = -1;
              break handleScreen;
            }

            if (downKeyHeld)
            {
              // With no key held the text drifts up one pixel per frame; up and down move it five
              // pixels. Nothing moves while paused.
              if (!paused) cursorScroll -= 5;
            }
            else if (upHeld)
            {
              if (!paused) cursorScroll += 5;
            }
            else if (!paused)
            {
              cursorScroll -= 1;
            }

            // The about text wraps in both directions. Once its bottom edge (cursorScroll +
            // lastHelpId) rises above 60, it restarts at 200. Scrolled past 200, it jumps so that
            // its bottom sits at 60. For a 300-pixel text the jump is to -240.
            if (cursorScroll + lastHelpId < 60)
            {
              cursorScroll = 200;
              break handleScreen;
            }
            if (cursorScroll > 200)
            {
              cursorScroll = 60 - lastHelpId;
            }

            break handleScreen;
          case 62:
            if (isKeyJustPressed(19))
            {
              popScreen();
              playSound(14);
              dirtyFlags = -1;
            }

            break handleScreen;
          case 63:
            if (cupVisible)
            {
              // Rows 0 and 1 can only be reached when gameMode is 2. Otherwise the cursor wraps
              // between 2 and 3.
              if (--selectedOption < (gameMode == 2 ? 0 : 2)) selectedOption = 3;

              playSound(15);
            }
            else if (downHeld)
            {
              if (++selectedOption > 3) selectedOption = (gameMode == 2 ? 0 : 2);

              playSound(15);
            }

            if (fireHeld)
            {
              // Key 18 starts from any row; key 5 starts only from row 3. A currentSlot of 0 or
              // more with cursorPos 1 resumes that slot instead of starting afresh.
              if ((isKeyJustPressed(18)) || ((selectedOption == 3) && (isKeyJustPressed(5))))
              {
                if ((currentSlot >= 0) && (cursorPos == 1))
                {
                  levelIndex2 = currentSlot; courseIndex = currentTarget; elapsedFrames = 0;
                  setPhase(3);
                }
                else
                {
                  setLayer(0, 9 + golferIndex, 0, 262144);
                  captureMode = true;
                  if (gameMode == 1) setGameMode(1); else setGameMode(2);
                  roundDifficulty = difficulty;
                  loadStage(courseIndex, levelIndex2, false);
                }
              }

              if (isKeyJustPressed(5))
              {
                switch (selectedOption)
                {
                case 0:
                  openScreen(56, false);
                  break;
                case 1:
                  openScreen(64, false);
                  break;
                case 2:
                  openScreen(65, false);
                  break;
                default:
                  break;
                }
              }

              playSound(11);
              break handleScreen;
            }

            if (isKeyJustPressed(19))
            {
              openDialog(2);
              playSound(14);
            }

            break handleScreen;
          case 64:
          {
            int label = -1;

            // itemOwned and itemEquipped hold six entries per row, indexed by selectedOption * 6 +
            // highlightedSlot.
            if (((itemOwned[selectedOption * 6 + highlightedSlot] == 1) && (itemEquipped[selectedOption * 6 + highlightedSlot] == 0)) || (detailIndex == 0))
            {
              label = 178;
            }

            if (leftSoftKey != label) { setSoftKeys(label, 177); dirtyFlags = -1; }

            updateMenuInput();

            break handleScreen;
          }
          case 65:
            if (cupVisible)
            {
              if (--selectedOption < 0) selectedOption = 1;

              playSound(15);
            }
            else if (downHeld)
            {
              if (++selectedOption > 1) selectedOption = 0;

              playSound(15);
            }

            if (fireHeld)
            {
              switch (selectedOption)
              {
              case 0:
                openScreen(66, false);
                break;
              case 1:
                openScreen(67, false);
                animStep = 0;
                break;
              default:
                break;
              }

              playSound(11);
              break handleScreen;
            }

            if (isKeyJustPressed(19))
            {
              popScreen();
              selectedOption = 3;
              playSound(14);
            }

            break handleScreen;
          case 66:
            if (cupVisible)
            {
              selectedOption -= 1; pendingState = 0;
              if (selectedOption < 0) selectedOption = 3;

              playSound(15);
            }
            else if (downHeld)
            {
              selectedOption += 1; pendingState = 0;
              if (selectedOption > 3) selectedOption = 0;

              playSound(15);
            }

            if ((!fireHeld) && (isKeyJustPressed(19)))
            {
              popScreen();
              playSound(14);
            }

            break handleScreen;
          case 67:
            if (firePressed)
            {
              animStep -= 1; pendingState = 0;
              if (animStep < 0) animStep = 0;

              playSound(15);
            }
            else if (downPressed)
            {
              animStep += 1; pendingState = 0;
              // animStep is clamped to 0 through 7, not wrapped. On step 7 only rows 0 and 1
              // exist, so a lower row is pulled up to 1.
              if (animStep > 7) animStep = 7;

              if ((animStep == 7) && (selectedOption > 1)) selectedOption = 1;

              playSound(15);
            }

            if (cupVisible)
            {
              selectedOption -= 1; pendingState = 0;
              if (selectedOption < 0) selectedOption = (animStep == 7 ? 1 : 2);

              playSound(15);
            }
            else if (downHeld)
            {
              selectedOption += 1; pendingState = 0;
              if (selectedOption > (animStep == 7 ? 1 : 2)) selectedOption = 0;

              playSound(15);
            }

            if ((!fireHeld) && (isKeyJustPressed(19)))
            {
              popScreen();
              playSound(14);
            }

            break handleScreen;
          case 68:
            if (isKeyJustPressed(5))
            {
              if (confirmLock)
              {
                openScreen(56, false);
              }
              else
              {
                openScreen(63, false);
                cursorPos = 1;
                selectedOption = 3;
              }
            }

            break handleScreen;
          default:
            break;
          }

          if (autoPlay)
          {
            currentMusic = (17 + courseTypes[courseIndex]);
            dirtyFlags = -1;
          }

          if (isKeyJustPressed(19))
          {
            // Because of the trailing !autoPlay, this reduces to: selectedOption at most 2, screen
            // neither 7 nor 18, and autoPlay off.
            if ((selectedOption <= 2) && ((screenId != 7) && (screenId != 18) || (autoPlay)) && (!autoPlay)) playMusic(21, true);

            switch (screenId)
            {
            case 6:
              handleCommand(47); playSound(14); break;
            case 7:
            case 57:
              // actionLock is held only for the duration of the pop.
              actionLock = true; popScreen(); actionLock = false; playSound(14);
              break;
            case 18:
              if (autoPlay) attackMode = false;
              actionLock = true;
              popScreen();
              actionLock = false;
              playSound(14);
              break;
            case 51:
            case 54:
              if (flagAV)
              {
                persistData(false);
                getText(20 + golferNumber);
                flagAV = false;
              }

              popScreen();
              playSound(14);
              break;
            case 52:
            case 55:
            case 56:
            case 63:
            case 64:
            case 65:
              popScreen();
              playSound(14);
              break;
            default:
              break;
            }
          }
          else
          {
            if ((screenId != 8) && (screenId != 7) && (screenId != 57))
            {
              if (firePressed)
              {
                if ((53 == screenId) && (selectedOption <= 0)) selectedOption = 0;
                else if ((51 != screenId) && (54 != screenId))
                {
                  // The shift binds after the addition and before the OR, so this is 1 << (4 +
                  // selectedOption); for selectedOption 2 that is bit 6 (0x40). The old row's bit is set before
                  // the move and the new row's bit, plus 0x1000, after it, so both rows get
                  // repainted.
                  dirtyFlags |= 1 << 4 + selectedOption;
                  selectPrevOption();
                  while (isItemHidden(selectedOption)) selectPrevOption();
                  dirtyFlags |= 1 << 4 + selectedOption | 0x1000;
                }
              }
              else if (downPressed)
              {
                if ((53 == screenId) && (selectedOption >= itemCount - 1)) selectedOption = (itemCount - 1);
                else if ((51 != screenId) && (54 != screenId))
                {
                  dirtyFlags |= 1 << 4 + selectedOption;
                  selectNextOption();
                  while (isItemHidden(selectedOption)) selectNextOption();
                  dirtyFlags |= 1 << 4 + selectedOption | 0x1000;
                }
              }
            }
            else if ((cupVisible) || (downHeld))
            {
              selectNextOption(); playSound(15);
            }

            if ((51 == screenId) || (54 == screenId) || (63 == screenId) || (52 == screenId))
            {
              if (cupVisible)
              {
                dirtyFlags |= 1 << 4 + selectedOption;
                selectPrevOption();
                // On screens 51 and 54, rows whose itemOwned entry is 0 are skipped as well as
                // flagged rows, so the cursor only rests on rows that can be built.
                while ((isItemHidden(selectedOption)) || (((51 == screenId) || (54 == screenId)) && (golferUnlocked[selectedOption] == 0)))
                {
                  selectPrevOption();
                }
                dirtyFlags |= 1 << 4 + selectedOption | 0x1000;
                playSound(15);
              }
              else if (downHeld)
              {
                dirtyFlags |= 1 << 4 + selectedOption;
                selectNextOption();
                while ((isItemHidden(selectedOption)) || (((51 == screenId) || (54 == screenId)) && (golferUnlocked[selectedOption] == 0)))
                {
                  selectNextOption();
                }
                dirtyFlags |= 1 << 4 + selectedOption | 0x1000;
                playSound(15);
              }

              if ((51 == screenId) || (54 == screenId))
              {
                int label = -1;

                if (golferUnlocked[selectedOption] == 1) label = 178;

                if (leftSoftKey != label) { setSoftKeys(label, 177); dirtyFlags = -1; }
              }
            }

            if (screenId == 18)
            {
              if (downHeld) changeOptionValue(1);
              else if (cupVisible) changeOptionValue(-1);
            }

            if (fireHeld)
            {
              if ((selectedOption <= 2) && ((screenId != 7) && (screenId != 18) || (autoPlay)))
                stopSound();

              if (!isItemDisabled(selectedOption))
              {
                switch (screenId)
                {
                case 6:
                  handleCommand(menuItemId(selectedOption));
                  playSound(11);
                  break;
                case 7:
                  playSound(11);
                  processState();
                  break;
                case 8:
                  // Row 0 of screen 8 turns sound on; any other row turns it off.
                  soundEnabled = (selectedOption == 0);
                  initDialog();
                  screenId = -1;
                  clearScreenStack();
                  introTimer = 9999;
                  optionValues[0] = (soundEnabled ? 66 : 67);
                  playSound(11);
                  break;
                case 16:
                  if ((!isItemHidden(selectedOption)) && (!isItemDisabled(selectedOption)))
                  {
                    switch (menuItemId(selectedOption))
                    {
                    case 10:
                      pushScreen();
                      openScreen(54, false);
                      playMusic(20, true);
                      break;
                    case 11:
                      if (noGameStarted[1] == 1)
                      {
                        openScreen(51, false);
                        playMusic(20, true);
                        break;
                      }
                      gameMode = 2;
                      openScreen(57, false);
                      break;
                    case 12:
                      if (noGameStarted[0] == 1)
                      {
                        openScreen(54, false);
                        playMusic(20, true);
                        selectedOption = 0;
                        break;
                      }
                      gameMode = 1;
                      openScreen(57, false);
                      break;
                    case 13:
                      stopSound();
                      initCursors();
                      unlocked = true;
                      persistData(true);
                      ExtraScreen.show(getText(70), 0);
                      setPhase(13);
                      break;
                    case 14:
                      stopSound();
                      initCursors();
                      setPhase(14);
                      ExtraScreen.start();
                      break;
                    case 15:
                      openScreen(18, false);
                      break;
                    case 16:
                      openDialog(0);
                      break;
                    default:
                      break;
                    }
                  }
                  break;
                case 18:
                  switch (menuItemId(selectedOption))
                  {
                  case 56:
                  case 57:
                  case 58:
                    changeOptionValue(1);
                    break;
                  case 59:
                    // Entering screen 60 saves these eight values and overwrites them with preview
                    // defaults. The back key on screen 60 restores them from the same slots.
                    savedState[0] = swingMeterState;
                    savedState[1] = aimOffset;
                    savedState[2] = currentClub;
                    savedState[3] = currentSide;
                    savedState[4] = swingMeterValue;
                    savedState[5] = shotPower;
                    savedState[6] = viewMode;
                    savedState[7] = markerPower;
                    swingMeterState = 2;
                    swingMeterValue = 0;
                    aimOffset = 1;
                    viewMode = 1;
                    markerPower = 6553600;
                    helpPage = 0;
                    openScreen(60, false);
                    break;
                  case 60:
                  {
                    // about text: "*" in the template is replaced by the status text
                    StringBuffer buffer = new StringBuffer();
                    String template = getText(227);
                    String replacement = appVersion;
                    String marker = "*";
                    String text = template;
                    int indexOf;
                    // Only the first "*" is replaced. A template without one is used unchanged.
                    if ((indexOf = template.indexOf(marker)) >= 0)
                      text = new StringBuffer().append(text.substring(0, indexOf)).append(replacement).append(text.substring(indexOf + 1)).toString();
                    aboutMessage = buffer.append(text).append("\n\n").append(getText(228)).toString();
                    cursorScroll = 200;
                    System.out.println(new StringBuffer().append("_sAboutString: ").append(aboutMessage).append(", ABOUT_TEXT_W: ").append(312).toString());
                    // The first element returned by wrapText is multiplied by the line height
                    // (ascent plus descent) to give the total text height used by the scroll
                    // limits.
                    lastHelpId = (aboutLines = bodyFont.wrapText(aboutMessage, 312, 0))[0] * (bodyFont.getAscent() + bodyFont.getDescent());
                    openScreen(61, false);
                    // The about panel, its title and the text band are drawn once into the current
                    // back buffer when the screen opens.
                    setClipRect(activeGraphics, 0, 0, 320, 240);
                    aboutPanel.drawFrame(activeGraphics, 3, 0, 0, 0, 0, 0);
                    aboutPanel.setAlpha(0, 179);
                    aboutPanel.drawFrame(activeGraphics, 4, 160, 18, 0, 0, 0);
                    fillBand(activeGraphics, 2, 60, 316, 140, 0, 127);
                    labelFont.setPalette(0);
                    labelFont.drawString(activeGraphics, menuTitle, 160, 18, 3);
                    break;
                  }
                  case 61:
                    openScreen(62, false);
                    break;
                  case 62:
                    openDialog(3);
                    break;
                  default:
                    break;
                  }

                  dirtyFlags |= 1 << 4 + selectedOption;
                  if (autoPlay) playSound(11);
                  break;
                case 51:
                  if (golferUnlocked[selectedOption] == 1)
                  {
                    golferIndex = selectedOption;
                    gameMode = 2;
                    // Level numbers passed to chooseGolfer start at 1, one above the row index.
                    chooseGolfer(selectedOption + 1);
                    openScreen(52, false);
                    dirtyFlags = -1;
                  }
                  break;
                case 54:
                  if (golferUnlocked[selectedOption] == 1)
                  {
                    golferIndex = selectedOption;

                    // When the selected city id is 10, level selection is skipped and the round
                    // starts at once. roundFormat is set to 2 just before, so step is always 1 and the
                    // limit 18.
                    if (rowStack[screenStackTop] == 10)
                    {
                      setLayer(0, 9 + golferIndex, 0, 262144);

                      captureMode = true;
                      setGameMode(0);
                      roundFormat = 2;
                      int step = -1;
                      int limit = -1;

                      if (2 == roundFormat) { step = 1; limit = 18; }
                      else if (roundFormat == 0) { step = -1; limit = 18; }

                      buildCandidateSlots(-1, roundFormat, 0, step, limit);
                      pickNextSlot();
                      levelIndex2 = currentSlot;
                      courseIndex = currentTarget;
                      setPlayerType(0, 0);
                      setPhase(3);
                    }
                    else
                    {
                      gameMode = 1;
                      chooseGolfer(selectedOption + 1);
                      openScreen(55, false);
                    }

                    dirtyFlags = -1;
                  }
                  break;
                case 57:
                  if (selectedOption == 0)
                  {
                    // gameMode is 1 or 2 here, set when screen 57 was opened from the main menu,
                    // so gameMode - 1 indexes the two modeProgress and savedRound rows. A
                    // career's saved round is offered after its progress is loaded (dialog 4).
                    if (savedRound[gameMode - 1] == 1 && gameMode == 1)
                    {
                      actionLock = true;
                      popScreen();
                      actionLock = false;
                      pushScreen();
                      loadStage(-1, -1, true);
                      setLayer(0, 9 + golferIndex, 0, 262144);
                      setPhase(3);
                    }
                    else
                    {
                      if (gameMode == 2)
                      {
                        loadItemFlags();
                        golferIndex = modeProgress[gameMode - 1][3];
                        baseStats = (short) lookupValue(1 + golferIndex, 0);
                        computeCappedStats();
                        sideStats[0] = cappedStats;
                        if (savedRound[1] == 1) openDialog(4);
                        else openScreen(52, true);
                      }
                      else
                      {
                        // The 18 itemOwned and itemEquipped entries are copied from modeProgress
                        // columns 42 to 59 and 60 to 77.
                        for (int i = 0; i < 18; i++)
                        {
                          itemOwned[i] = (byte) modeProgress[gameMode - 1][i + 42];
                          itemEquipped[i] = (byte) modeProgress[gameMode - 1][i + 60];
                        }
                        golferIndex = modeProgress[gameMode - 1][3];
                        baseStats = (short) lookupValue(1 + golferIndex, 0);
                        computeCappedStats();
                        openScreen(55, true);
                      }
                      playMusic(20, true);
                    }
                  }
                  else
                  {
                    if (noGameStarted[gameMode - 1] == 0)
                    {
                      flagAV = true;
                    }
                    currentSlot = -1;
                    resetProgress(true);
                    computeCappedStats();
                    if (gameMode == 2)
                    {
                      openScreen(51, true);
                    }
                    else
                    {
                      openScreen(54, true);
                    }
                    playMusic(20, true);
                  }
                  playSound(11);
                  System.out.println(" select 14");
                  break;
                default:
                  break;
                }
              }
            }

            // The list slides in 106 pixels per frame until it covers 106 times itemCount,
            // forcing a full redraw on each step.
            if ((screenId == 16) && (slideOffset < 106 * itemCount))
            {
              slideOffset += 106;
              dirtyFlags = -1;
            }

            if ((firePressed) || (downPressed) || (cupVisible) || (downHeld)) dirtyFlags = -1;
          }
        }

        if (isItemMenuScreen())
        {
          // Only screens 16 and 6 scroll their lists through a five-row window. Other screens use
          // an unbounded window.
          int visibleRows = Integer.MAX_VALUE;

          if (screenId == 16) visibleRows = 5;
          else if (screenId == 6) visibleRows = 5;

          // keep the selected row inside the visible window
          if (selectedOption != pendingScreen)
          {
            // The window is recomputed when the cursor leaves it, or when pendingScreen is
            // negative. With 8 rows and 5 visible, moving down to row 6 from firstVisibleItem 0
            // gives firstVisibleItem 6 - 5 + 1 = 2, showing rows 2 to 6. Moving up never lets
            // firstVisibleItem exceed 8 - 5 = 3.
            if ((pendingScreen < 0) || (selectedOption >= firstVisibleItem + visibleRows) || (selectedOption < firstVisibleItem))
            {
              if (selectedOption > pendingScreen)
              {
                if ((firstVisibleItem = selectedOption - visibleRows + 1) < 0) firstVisibleItem = 0;
              }
              else if ((firstVisibleItem = selectedOption) > itemCount - visibleRows)
              {
                firstVisibleItem = (itemCount - visibleRows);
              }
            }

            pendingScreen = selectedOption;
          }
        }

        markCursorChange();
        updateCursors();
        updateMessageBox();

        // While dialogPhase is 2, any key down ends the phase, except on screens 13 and 56, which
        // handle the key themselves.
        if ((dialogPhase == 2) && (anyKeyPressed) && (screenId != 13) && (screenId != 56)) closeMessageBox();

        break;
      case 12:
        // While phaseTicks runs from 1 to 30, one setup step is done per frame and input is ignored.
        // Since those frames break out first, the action key only opens the menu from phaseTicks 31
        // on.
        if ((phaseTicks >= 1) && (phaseTicks < 31))
        {
          loadStep(phaseTicks);
          break;
        }
        if ((phaseTicks > 10) && (actionPressed))
        {
          openScreen(16, false);
          if (soundEnabled) playMusic(21, true);
        }

        break;
      case 13:
      case 14:
        verifyPurchase();

        break;
      case 15:
        updateRound();

        break;
      case 16:
        onStartPressed();
        break;
      default:
        break;
      }
    }
    catch (Exception ignored)
    {
    }

    try
    {
      switch (appState)
      {
      case 0:
      {
        setClipRect(graphics, 0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        int frameTotal = playerSprite.getFrameCount(0);
        // The intro plays 8 frames per 27 ticks and then holds its last frame: tick 27 gives frame
        // 8, tick 40 gives 320 / 27 = 11.
        int introFrame = (tickCounter << 3) / 27;
        if (introFrame < frameTotal)
          playerSprite.drawAnimationFrame(graphics, 0, introFrame, 160, 120, 0, 0, 0);
        else
          playerSprite.drawAnimationFrame(graphics, 0, frameTotal - 1, 160, 120, 0, 0, 0);
        break;
      }
      case 1:
      {
        setClipRect(graphics, 0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        int frameTotal = playerSprite.getFrameCount(0);
        int introFrame = (tickCounter << 3) / 27;
        if (introFrame < frameTotal)
          playerSprite.drawAnimationFrame(graphics, 0, introFrame, 160, 120, 0, 0, 0);
        else
          playerSprite.drawAnimationFrame(graphics, 0, frameTotal - 1, 160, 120, 0, 0, 0);
        break;
      }
      case 3:
        drawLoadingProgress(graphics);

        break;
      case 4:
        drawScene(graphics);

        break;
      case 11:
        paintScreen(graphics); updateAnimatedText(graphics);

        break;
      case 12:
        drawIntro(graphics);

        break;
      case 13:
      case 14:
      {
        Graphics target = graphics;
        try
        {
          // On success the frame ends here; a failure falls through to the end of the draw stage.
          ExtraScreen.paint(target);
          return;
        }
        catch (Exception ignored)
        {
          break;
        }
      }
      case 15:
        drawHoleIntro(graphics);

        break;
      case 16:
        // After this state's draw, dirtyFlags is left at 4 for the next frame.
        drawLoadingScreen(graphics); drawDialog(graphics); dirtyFlags = 4;

        return;
      default:
        return;
      }
    }
    catch (Exception ignored)
    {
    }
  }

    // ---- from GameCanvas.4.java ----

    // The loading tip's text id, picked on the load's first frame.
    private static int tipTextId;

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
                    titleFontAlias.buildModuleImages(0, 0, -1, -1);
                    labelFont.buildModuleImages(0, 0, -1, -1);
                    bodyFont.buildModuleImages(0, 0, -1, -1);
                    return;
                case 2:
                    try {
                        loadStringTable("/0");
                        SoundPlayer.init(25);
                        SoundPlayer.loadBank("/11");
                    } catch (Exception e) {
                        // loading continues without text or sound
                    }
                    // sheets is created in step 2 even if text or sound failed, and steps 3 to 28
                    // store into it.
                    spriteSheets = new SpriteSheet[26];
                    openPack("/12");
                    return;
                // Step 29 reads sheets 14, 15, 20, 23 and 25, so it must run after all sheet
                // steps.
                case 29:
                    closeResource();
                    iconSheet = spriteSheets[14];
                    (cursorSprite = new Sprite()).attach(spriteSheets[15], 4);
                    (altitudeSlider = new Sprite()).attach(spriteSheets[15], 4);
                    (playerNode = new Sprite()).attach(spriteSheets[20], 0);
                    (aimAnimator = new Sprite()).attach(spriteSheets[15], 15);
                    (dialogSprite = new Sprite()).attach(spriteSheets[25], 0, 1);
                    (windArrow = new Sprite()).attach(spriteSheets[15], 7);
                    for (int i = 0; i < 3; i++) {
                        lightSprites[i] = new Sprite();
                        lightSprites[i].attach(spriteSheets[23], i, 1);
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
                    checksum = -1;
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
                    if (sheet != 15 && sheet != 20 && sheet != 16 && (sheet != 24 || unlocked)) {
                        if (sheet != 2 && sheet != 1 && sheet != 0) {
                            spriteSheets[sheet] = loadSprite(sheet, 0, false, false);
                            return;
                        }
                        break;
                    }
                    // In full detail, sheet 24 copies palette 0 into slots 0 to 2.
                    if (sheet == 24 && !unlocked) {
                        spriteSheets[sheet] = loadSprite(sheet, 1, false, false);
                        spriteSheets[sheet].buildModuleImages(0, 0, -1, 0);
                        spriteSheets[sheet].buildModuleImages(0, 0, -1, 1);
                        spriteSheets[sheet].buildModuleImages(0, 0, -1, 2);
                        return;
                    }
                    if (sheet == 16) {
                        spriteSheets[sheet] = loadSprite(sheet, 1, true, false);
                        spriteSheets[sheet].buildModuleImages(1, 0, -1, 2);
                        spriteSheets[sheet].buildModuleImages(2, 0, -1, 3);
                        spriteSheets[sheet].freeSource();
                        return;
                    }
                    if (sheet == 20) {
                        spriteSheets[sheet] = loadSprite(sheet, 1, true, false);
                        return;
                    }
                    spriteSheets[sheet] = loadSprite(sheet, 1, true, true);
                    return;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void drawLoadingProgress(Graphics graphics) {
        if (phaseTicks < 0) {
            return;
        }
        aboutPanel.setAlpha(0, 255);
        aboutPanel.drawFrame(screenGraphics, 3, 0, 0, 0, 0, 0);
        if (!holeIntroShown) {
            String title = "";
            if (gameMode == 0) {
                title = getText(10);
            }
            titleFont.setPalette(0);
            titleFont.drawString(graphics, title, 160, 18, 3);
            if (roundFormat == 2) {
                // results table
                int rows = holesInRound;
                // The table is 13 pixels per row plus two rows for the header. With 5 rows that is
                // 91 pixels high, starting at y = (240 - 91) / 2 = 74.
                int tableHeight = 13 * (rows + 2);
                int tableTop = (240 - tableHeight) / 2;
                drawClipped(graphics, 1, tableTop, 318, tableHeight);
                int y = tableTop - 2 - 4;
                y += 13;
                labelFont.setPalette(0);
                labelFont.drawString(graphics, getText(18), 79, y, 3);
                labelFont.drawString(graphics, getText(17), 230, y, 3);
                labelFont.drawString(graphics, getText(156), 295, y, 3);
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
                    int course = gameMode == 0 ? chosenTargets[row] : courseIndex;
                    int hole = roundHoleAt(row);
                    if (row == depth) {
                        labelFont.setPalette(3);
                    } else {
                        labelFont.setPalette(0);
                    }
                    labelFont.drawString(graphics, getText(25 + courseTypes[course]), 79, y, 3);
                    labelFont.drawString(graphics, new StringBuffer().append("").append(hole + 1).toString(), 230, y, 3);
                    labelFont.drawString(graphics, new StringBuffer().append("").append(getPar(course, hole)).toString(), 295, y, 3);
                }
            } else {
                // loading tip
                drawClipped(graphics, 0, 60, 320, 120);
                bodyFont.setPalette(1);
                bodyFont.drawString(graphics, getText(72), 160, 70, 17);
                // The tip is picked only on the first loading frame so it stays the same while
                // loading runs.
                if (phaseTicks == 0) {
                    tipTextId = randomRange(73, 84);
                }
                String tip;
                if ((tip = getText(tipTextId)) == null) {
                    tip = getText(73);
                }
                short[] lines = bodyFont.wrapText(tip, 310, 0);
                bodyFont.setPalette(1);
                bodyFont.drawWrappedText(graphics, tip, lines, 160, 127, 0, -1, 3);
            }
        } else {
            int x = (320 - smallFont.getFrameWidth(1 + courseTypes[courseIndex])) / 2;
            smallFont.drawFrame(graphics, 1 + courseTypes[courseIndex], x, 45, 0, 0, 0);
            drawHeader(graphics, depth, 5, 5, 310, 34);
            if (holePicture != null) {
                if (courseTypes[courseIndex] == 2) {
                    holePicture.drawFrame(graphics, 0, 60 + bannerOffset, 127, 1, 0, 0);
                } else {
                    holePicture.drawFrame(graphics, 0, 60, 127, 0, 0, 0);
                }
            }
            if (bar != null) {
                if (courseTypes[courseIndex] == 2) {
                    // mirrored: shift right by the current frame's width
                    bar.setMirrored();
                    bar.setPosition(GameCanvas.barWidth + bar.animation.getSheet().getModuleWidth(
                            bar.animation.getSheet().frameModule(bar.animation.getFrame(), 0)), GameCanvas.barHeight);
                } else {
                    bar.clearMirrored();
                    bar.setPosition(GameCanvas.barWidth, GameCanvas.barHeight);
                }
                bar.advance();
                bar.render();
            }
            // Draws barCount + 1 markers, each barStep higher than the one before.
            for (int i = 0; i <= barCount; i++) {
                drawDistanceMark(graphics, i, distanceMarkerX, distanceMarkerY - barStep * i);
            }
        }
        // From 73 on, the bar is replaced by the prompt. It shows when panelSlideState % 20 is 11 to
        // 19, which is 9 of every 20 frames.
        if (phaseTicks >= 73) {
            // loading finished: blink the prompt
            if (tickCounter % 20 > 10) {
                String prompt = getText(172);
                bodyFont.setPalette(1);
                bodyFont.drawString(graphics, prompt, 160, 235, 33);
            }
            bulletX2 = -1;
            return;
        }
        // progress bar, filled part drawn through a clip
        spriteSheets[22].drawFrame(graphics, 0, 160, 225, 0, 0, 0);
        int meterWidth = spriteSheets[22].getFrameWidth(1);
        int meterHeight = spriteSheets[22].getFrameHeight(0);
        // Multiplying before dividing keeps precision; the bar is full at a progress of 71. For
        // example, a 100-pixel bar at progress 35 shows 49 pixels.
        setClipRect(graphics, 160 - meterWidth / 2, 225, meterWidth * phaseTicks / 71, meterHeight);
        spriteSheets[22].drawFrame(graphics, 1, 160, 225, 0, 0, 0);
        setClipRect(graphics, 0, 0, 320, 240);
        String text = new StringBuffer().append(getText(70)).append("...").toString();
        // Measuring the full text with all three dots keeps the x position fixed while the dots
        // cycle.
        bodyFont.measure(text);
        // Keeps 0 to 3 of the trailing dots, following the low two bits of phaseTicks.
        String dots = text.substring(0, text.length() - 3 + (phaseTicks & 3));
        bodyFont.setPalette(1);
        // The shift binds after the subtraction, giving (320 - width) / 2.
        bodyFont.drawString(graphics, dots, 320 - SpriteSheet.lastWidth >> 1, 222, 36);
    }

    private static void clearInputFlags() {
        firePressed = false;
        downPressed = false;
        cupVisible = false;
        downHeld = false;
        fireHeld = false;
        fireKeyDown = false;
        upHeld = false;
        downKeyHeld = false;
        leftHeld = false;
        rightHeld = false;
        upLeftHeld = false;
        upRightHeld = false;
        downLeftHeld = false;
        downRightHeld = false;
        clearHeld = false;
        backHeld = false;
        // Clears the held flags above, then the key state through clearKeys.
        clearKeys();
    }

    private static String getText(int id) {
        // Negative ids give null, and callers check for that.
        if (id < 0) {
            return null;
        }
        return readStringAt(id);
    }

    private static String encodeCharMarker(int v) {
        // v is cut to 16 bits by the char cast.
        return "" + (char) 1 + ((char) v);
    }

    private static void playSound(int id) {
        // No effects play in game states 13 and 14, nor while sound is off.
        if (appState != 13 && appState != 14) {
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
        if (appState != 13 && appState != 14) {
            // Looping sounds are asked to repeat 100 times; the channel argument is not used.
            SoundPlayer.enqueuePlay(id, loop ? 100 : 1);
        }
    }

    private static void queueSound(int id) {
        int current;
        // these sounds are not interrupted
        if ((current = SoundPlayer.getCurrent()) == 21 || current == 20 || current == 17 || current == 18 || current == 19) {
            id = -1;
        }
        if (soundEnabled && id >= 0) {
            // Holds at most 5 entries, counted from soundQueueHead. When it is full the id is
            // dropped, but soundQueued is still set.
            if (soundQueueHead + soundQueueLength < 5) {
                soundQueueLength++;
                soundQueue[soundQueueHead + soundQueueLength - 1] = id;
            }
            soundQueued = true;
        }
    }

    private static void stopSound() {
        SoundPlayer.enqueueStop();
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
        // (sqrtLong(2^16) = 2^8), so their low bits are lost.
        if (i >= Integer.MAX_VALUE) {
            big = true;
            i = i >> 16;
        }

        int n = (int) i;
        if (i < 0) {
            n = -n;
        }

        // The shifts below treat sqrtTable[k] as 16 * sqrtLong(k), so the table needs at least 256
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

        // Corrects an estimate that is one too high, so the result is floor(sqrtLong(n)).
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
        return (int) (((long) a * b) >> 16);
    }

    /**
     * Returns b / a, with the divisor as the first argument. For example, divFixed(131072, 65536)
     * = 32768, which is 0.5. A zero divisor is treated as 1 to avoid ArithmeticException.
     */
    private static int divFixed(int a, int b) {
        if (a == 0) {
            a = 1;
        }
        return (int) ((((long) b) << 16) / a);
    }

    // Fixed-point square root by Newton iteration.
    private static long refineSqrt(long m) {
        // Newton's method on a 16.16 value, starting from (m + 1.0) / 2. For 4.0 (262144) the
        // guesses go 163840, then 134348, and on toward 131072, which is 2.0. For m = 0 each pass
        // halves the guess, so the result is 128, not 0.
        long guess = (m + 65536) >> 1;
        for (int j = 0; j < 8; j++) {
            guess = (guess + ((m << 16) / guess)) >> 1;
        }
        return guess;
    }

    private static int randomInt(int bound) {
        // bound must be positive; 0 throws ArithmeticException.
        return absValue(random.nextInt()) % bound;
    }

    private static void setVec3(int[] v, int x, int y, int z) {
        {
            v[0] = x;
            v[1] = y;
            v[2] = z;
        }
    }

    private static void copyVec3(int[] dst, int[] src) {
        {
            dst[0] = src[0];
            dst[1] = src[1];
            dst[2] = src[2];
        }
    }

    private static void copyVec3ToLong(long[] dst, int[] src) {
        {
            dst[0] = src[0];
            dst[1] = src[1];
            dst[2] = src[2];
        }
    }

    private static int vecLength(int[] v) {
        return (int) refineSqrt((((long) v[0] * v[0]) >> 16) + (((long) v[1] * v[1]) >> 16) + (((long) v[2] * v[2]) >> 16));
    }

    private static void addVec3(int[] dst, int[] v) {
        {
            dst[0] += v[0];
            dst[1] += v[1];
            dst[2] += v[2];
        }
    }

    private static void addVec3Long(long[] dst, int[] v) {
        {
            dst[0] += v[0];
            dst[1] += v[1];
            dst[2] += v[2];
        }
    }

    private static void subVec3(int[] dst, int[] v) {
        {
            dst[0] -= v[0];
            dst[1] -= v[1];
            dst[2] -= v[2];
        }
    }

    private static void scaleVec3(int[] v, int factor) {
        {
            v[0] = (int) (((long) v[0] * factor) >> 16);
            v[1] = (int) (((long) v[1] * factor) >> 16);
            v[2] = (int) (((long) v[2] * factor) >> 16);
        }
    }

    private static void scaleVec3Long(long[] v, long factor) {
        {
            v[0] = (v[0] * factor) >> 16;
            v[1] = (v[1] * factor) >> 16;
            v[2] = (v[2] * factor) >> 16;
        }
    }

    private static void crossVec3(int[] out, int[] a, int[] b) {
        {
            long ax = a[0];
            long ay = a[1];
            long az = a[2];
            long bx = b[0];
            long by = b[1];
            long bz = b[2];

            out[0] = (int) (ay * bz - az * by >> 16);
            out[1] = (int) (az * bx - ax * bz >> 16);
            out[2] = (int) (ax * by - ay * bx >> 16);
        }
    }

    private static int dotVec3(int[] a, int[] b) {
        // Each component is shifted 8 bits before multiplying so the 16.16 product fits in int, at
        // the cost of the low 8 bits. Three components of 128.0 already exceed the int range.
        return (a[0] >> 8) * (b[0] >> 8) + (a[1] >> 8) * (b[1] >> 8) + (a[2] >> 8) * (b[2] >> 8);
    }

    /**
     * refineSqrt never returns 0 for a zero vector (it gives 128), so a zero vector stays zero
     * instead of dividing by zero.
     */
    private static void normalizeVec3(int[] v) {
        long x = v[0];
        long y = v[1];
        long z = v[2];

        long n = x * x + y * y + z * z >> 16;

        n = refineSqrt(n);
        if (n == 0) {
            n = 1;
        }
        v[0] = (int) ((x << 16) / n);
        v[1] = (int) ((y << 16) / n);
        v[2] = (int) ((z << 16) / n);
    }

    // Rotates the x/y part of a vector by an angle in degrees.
    private static void rotate2D(int[] v, int degrees) {
        // Only x and y change; z is left as it is.
        int x = v[0];
        int y = v[1];

        int c = cosDegrees(degrees);
        int s = sinDegrees(degrees);

        v[0] = mulFixed(x, c) - mulFixed(y, s);
        v[1] = mulFixed(y, c) + mulFixed(x, s);
    }

    // Rotates the x/y part of a vector by cosine and sine given in 4.12 fixed point.
    private static void rotate2DByCosSin(int[] v, int c, int s) {
        long x = v[0];
        long y = v[1];

        // 4096 stands for 1.0 in c and s. z is left unchanged.
        v[0] = (int) ((x * c - y * s) >> 12);
        v[1] = (int) ((y * c + x * s) >> 12);
    }

    private static long distance2D(int[] a, int[] b) {
        // The result is in the same units as the inputs, not a 16.16 root.
        long x = a[0] - b[0];
        long y = a[1] - b[1];
        return sqrtLong(x * x + y * y);
    }

    // Applies a 3x3 rotation plus translation (elements 9..11) to a point.
    private static void transformPoint(int[] out, int[] point, int[] m) {
        long x = point[0];
        long y = point[1];
        long z = point[2];

        // Output x takes the right axis (m[0], m[3], m[6]), y takes up and z takes forward,
        // matching the layout buildLookAt writes.
        out[0] = (int) ((x * m[0] + y * m[3] + z * m[6] >> 16) + m[9]);
        out[1] = (int) ((x * m[1] + y * m[4] + z * m[7] >> 16) + m[10]);
        out[2] = (int) ((x * m[2] + y * m[5] + z * m[8] >> 16) + m[11]);
    }

    // Perspective projection onto the screen with the horizon low on the screen;
    // points not in front of the camera project to (0, 0).
    private static void projectPoint(int[] screen, int[] view) {
        // The camera looks along +z in view space, so only points at a forward depth of 1.0 or
        // more are drawn. For example, x = 1.0 at depth 2.0 gives scale = -2^22 and lands 64 pixels
        // right of centre, at 224; positive y moves up the screen.
        long z = -view[2];
        if (z > FAR_CLIP) {
            screen[0] = screen[1] = 0;
        } else {
            long scale = (1L << 45) / z >> 6;

            screen[0] = 160 - (int) ((scale * view[0]) >> 32);
            screen[1] = 210 + (int) ((scale * view[1]) >> 32);
        }
    }

    // Perspective projection onto the screen centre.
    private static void projectPointAlt(int[] screen, int[] view) {
        long z = -view[2];
        if (z > FAR_CLIP) {
            screen[0] = screen[1] = 0;
        } else {
            long scale = (1L << 45) / z >> 6;

            screen[0] = 160 - (int) ((scale * view[0]) >> 32);
            screen[1] = 120 + (int) ((scale * view[1]) >> 32);
        }
    }

    // Builds a camera matrix at eye looking towards target.
    private static void buildLookAt(int[] m, int[] eye, int[] target) {
        long fx = (target[0] - eye[0]);
        long fy = (target[1] - eye[1]);
        long fz = (target[2] - eye[2]);

        // If target equals eye, flen comes out as refineSqrt(0) = 128 rather than 0, so the
        // divisions below never divide by zero.
        long flen = refineSqrt((fx * fx) + (fy * fy) + (fz * fz) >> 16);
        fx = ((fx << 16) / flen);
        fy = ((fy << 16) / flen);
        fz = ((fz << 16) / flen);

        long rx, ry, rz, ux, uy, uz, rlen;

        // The right axis is (-fy, fx, 0), kept flat in the x/y plane. When the target is straight
        // above or below eye, fx and fy are 0 and this axis is zero.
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

        m[0] = (int) rx;
        m[1] = (int) ux;
        m[2] = (int) fx;

        m[3] = (int) ry;
        m[4] = (int) uy;
        m[5] = (int) fy;

        m[6] = (int) rz;
        m[7] = (int) uz;
        m[8] = (int) fz;

        // Each translation term is minus the axis dotted with eye, so the eye point maps to the
        // origin. Right has no z part, so eye[2] is left out of m[9].
        m[9] = (int) -(rx * eye[0] + ry * eye[1] >> 16);
        m[10] = (int) -((ux * eye[0] + uy * eye[1] + uz * eye[2]) >> 16);
        m[11] = (int) -((fx * eye[0] + fy * eye[1] + fz * eye[2]) >> 16);
    }

    // Sine from a quarter-wave table; the angle has 4096 steps per turn.
    private static int sinFixed(int angle) {
        // 4096 steps make a full turn. The table covers only the first quarter, 0..1024, so
        // sinTable needs at least 1025 entries. Angles above 2048 reuse the first half with the
        // sign flipped, and negative angles wrap through the mask.
        int j = angle & 0xFFF;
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

    private static int cosFixed(int angle) {
        return sinFixed(angle + 1024);
    }

    private static int sinDegrees(int degrees) {
        // Degrees become 4096ths of a turn (30 degrees gives 341). The << 4 turns the 4.12 table
        // value into 16.16.
        return (sinFixed((degrees << 12) / 360) << 4);
    }

    private static int cosDegrees(int degrees) {
        return (cosFixed((degrees << 12) / 360) << 4);
    }

    private static int atan2Degrees(int dx, int dy) {
        // Converts 4096 steps per turn to degrees, so 1024 gives 90.
        return (angleOf(dx, dy) * 360) >> 12;
    }

    // ---- from GameCanvas.5.java ----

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
     * Keeps firstFreeLayer at the lowest slot, from windowSize up, that lacks the 0x20000 in-use flag;
     * it is 0x2c (44) when every slot from there is in use.
     */
    private static void updateFirstFreeSlot(int windowSize) {
        if (windowSize < firstFreeLayer) {
            firstFreeLayer = windowSize;
        }
        for (; firstFreeLayer < 0x2c; firstFreeLayer++) {
            if ((flags[firstFreeLayer] & 0x20000) != 0) continue;
            break;
        }
    }

    /**
     * Layer 0 also swaps the shared level sheet when maxPixelCount differs from currentLevel;
     * other layers use maxPixelCount directly as an index into spriteSheets.
     */
    private static void setLayer(int layerId, int maxPixelCount, int priority, int mode) {
        if (layerId == 0) {
            if (selectedVariant == maxPixelCount) {
                return;
            }
            selectedVariant = maxPixelCount;
            boolean useHQ = maxPixelCount - 9 > 1;
            // Folds the level to sheet slot 9 or 10 by parity: 11 gives 9 and 12 gives 10; values
            // above 10 also replace the sheet's data.
            maxPixelCount = 9 + (maxPixelCount - 9) % 2;
            openPack("/12");
            // Only one of slots 9 to 12 holds a sheet at a time.
            spriteSheets[9] = null;
            spriteSheets[10] = null;
            spriteSheets[11] = null;
            spriteSheets[12] = null;
            spriteSheets[maxPixelCount] = loadSprite(maxPixelCount, 0, false, false);
            if (useHQ) {
                closeResource();
                openPack("/1");
                loadingResource = true;
                // After folding, this is section 34 or 35.
                byte[] data = readSectionBytes(maxPixelCount + 34 - 9);
                spriteSheets[maxPixelCount].setPaletteColours(0, data);
                spriteSheets[maxPixelCount].setPalette(0);
            }
            currentSprite = spriteSheets[maxPixelCount];
            closeResource();
            loadingResource = false;
        }
        if (sprites[layerId] == null) {
            sprites[layerId] = new Sprite();
        }
        sprites[layerId].attach(spriteSheets[maxPixelCount], priority);
        sprites[layerId].setFlags(0);
        // The low byte of mode is dropped; 0x20000 marks the slot in use.
        mode &= 0xffffff00;
        flags[layerId] = 0x20000 | mode;
        // Filling the first free slot moves firstFreeLayer on to the next free one.
        if (layerId == firstFreeLayer) {
            updateFirstFreeSlot(layerId);
        }
    }

    private static void clearLayer(int layerId) {
        sprites[layerId] = null;
        flags[layerId] = 0;
        // Emptying a slot may lower firstFreeLayer back to it.
        updateFirstFreeSlot(layerId);
    }

    private static void drawLayer(int layerId, Graphics g, int x, int y) {
        if ((flags[layerId] & 0x20000) == 0) return;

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
        if (sprites[layerId].isDone()) {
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
        sprites[layerId].setPosition(x, y);
        sprites[layerId].render();
    }

    private static boolean isLayerDone(int layerId) {
        if (sprites[layerId] == null) {
            // An empty slot counts as done.
            return true;
        }
        return sprites[layerId].isDone();
    }

    /**
     * Positions have 10 fraction bits. Flag 4 freezes the entry; flag 1 steps by cellCounts on
     * each call and snaps onto bounds when less than one step is left, so it never overshoots.
     * Returns whether the entry is still moving.
     */
    private static boolean advancePosition(int entityIndex) {
        if ((positionFlags[entityIndex] & 4) != 0) {
            return false;
        }
        if ((positionFlags[entityIndex] & 1) != 0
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
        positionFlags[entityIndex] = targetValue;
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
     * Stops sound and drops level data so System.gc can reclaim it; spriteSheets[9..12] and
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
        groundTiles = null;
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
        objectRows = null;
        decorationPos = null;
        decorationSprites = null;
        anim1 = null;
        floatingSprite = null;
        anim3 = null;
        courseWaypoints = null;
        teePos = null;
        pinPos = null;
        for (int i = 0; i < pathNodes.length; i++)
            pathNodes[i] = null;
        for (int i = 0; i < 2; i++) {
            cacheB[i] = null;
            trajectory[i] = null;
        }
        targetPos = null;
        aimBase = null;
        for (int i = 0; i < shotHistory.length; i++)
            shotHistory[i] = null;
        dialogText = null;
        dialogCaption = null;
        textLines = null;
        captionLines = null;
        holePicture = null;
        rowScratch = null;
        stageStars = null;
        buttonLayer = null;
        alternateLook = null;
        holePicture = null;
        spriteSheets[2] = null;
        spriteSheets[0] = null;
        spriteSheets[1] = null;
        ballSprite = null;
        cannonSprite = null;
        System.gc();
    }

    private static byte getCurrentCoursePar(int hole) {
        return getPar(courseIndex, hole);
    }

    /**
     * parTable holds rows of 18 cells selected by courseTypes; a type-2 entry takes even cells
     * from row 0 and odd cells from row 1, so cell 3 reads parTable[21].
     */
    private static byte getPar(int course, int hole) {
        if (courseTypes[course] == 2 && hole % 2 == 0)
            return parTable[hole + 0];
        if (courseTypes[course] == 2 && hole % 2 == 1)
            return parTable[hole + 18];
        return parTable[courseTypes[course] * 18 + hole];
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
        sideRanks[slotIdx] = (byte) ((value & 0x3F) | (trend << 6));
    }

    private static int getSlotValue(int slotIdx) {
        return sideRanks[slotIdx] & 0x3F;
    }

    private static void saveState(int index) {
        playerBallX[index] = shotOrigin[0];
        playerBallY[index] = shotOrigin[1];
        playerStrokes[index] = strokeCount;
    }

    private static void restoreState(int index) {
        int posX = playerBallX[index];
        int posY = playerBallY[index];
        // Height is looked up again rather than stored; setting both shotOrigin and targetPos
        // leaves no move pending.
        int posZ = heightAt(posX, posY);
        setVec3(shotOrigin, posX, posY, posZ);
        setVec3(ballPosition, posX, posY, posZ);
        strokeCount = playerStrokes[index];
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
                scoreCard[i][currentDepth] = holeToPar[i];
                totalToPar[i] += scoreCard[i][currentDepth];
                // Scores 1000 when the value plus the level's unit data is 1; otherwise a positive
                // value v costs 100 v and a value v of 0 or less earns (|v| + 1) * 200, so -2
                // gives 600.
                if (scoreCard[i][currentDepth] + getPar(courseIndex, currentDepth) == 1)
                    roundPoints[i] += 1000;
                else {
                    roundPoints[i] += holeToPar[i] > 0 ? -holeToPar[i] * 100 : (Math.abs(holeToPar[i]) + 1) * 200;
                }
            }
        } else if (size == 4) {
            scoreCard[0][currentDepth] = holeToPar[0];
            totalToPar[0] += scoreCard[0][currentDepth];
            roundPoints[0] += resultPoints;
            // bestHoleToPar keeps the lowest value seen for this cell.
            if (bestHoleToPar[golferIndex][getCurrentHoleId()] > holeToPar[0])
                bestHoleToPar[golferIndex][getCurrentHoleId()] = holeToPar[0];
            for (int i = 1; i < size; i++) {
                // Sum of the four 4-bit fields, 0..60; it selects the first row of roundDifficulty's
                // block whose threshold is at least this sum, clamped to the block's last row.
                int nibbleSum = (sideStats[i] & 0xF) + ((sideStats[i] >> 4) & 0xF) + ((sideStats[i] >> 8) & 0xF)
                        + ((sideStats[i] >> 12) & 0xF);
                int j = 0;
                for (j = 0; j < 5 && nibbleSum > unitStats[j + roundDifficulty * 5][0]; j++)
                    ;
                if (j >= 5)
                    j = 4;
                // unitStats rows come in blocks of 5 per roundDifficulty; columns 1 and 2 are the
                // inclusive bounds of the random value.
                int d = randomRange(unitStats[j + roundDifficulty * 5][1], unitStats[j + roundDifficulty * 5][2]);
                scoreCard[i][currentDepth] = (byte) d;
                totalToPar[i] += scoreCard[i][currentDepth];
                roundPoints[i] += scoreCard[i][currentDepth] > 0 ? -scoreCard[i][currentDepth] * 100
                        : (Math.abs(scoreCard[i][currentDepth]) + 1) * 200;
            }
        } else {
            scoreCard[0][currentDepth] = holeToPar[0];
            totalToPar[0] += scoreCard[0][currentDepth];
            roundPoints[0] += resultPoints;
        }
        golferRoundPoints = roundPoints[0];
        size = unitSize(roundFormat);
        if (size > 1) {
            // Rank the units: lowest total first, ties broken by the higher score; tied units share a rank.
            int[] ranks = new int[size];
            for (int i = 0; i < ranks.length; i++)
                ranks[i] = -1;
            boolean completed = false;
            int k = 0;
            int lastDone = -1;
            while (!completed) {
                if (lastDone >= 0) {
                    int rank = getSlotValue(lastDone);
                    int total = totalToPar[lastDone];
                    for (int i = 0; i < size; i++) {
                        if (ranks[i] < 0 && totalToPar[i] == total
                                && roundPoints[i] == roundPoints[lastDone]) {
                            ranks[i] = rank;
                            setSlotValue(i, rank);
                            order[k++] = i;
                        }
                    }
                    lastDone = -1;
                } else {
                    int i;
                    for (i = 0; i <= ranks.length - 1 && ranks[i] >= 0; i++)
                        ;
                    if (i > ranks.length - 1) {
                        completed = true;
                    } else {
                        int j = i;
                        for (i = 0; i < size; i++)
                            if (ranks[i] < 0 && i != j) {
                                if (totalToPar[j] > totalToPar[i])
                                    j = i;
                                else if (totalToPar[j] == totalToPar[i] && roundPoints[j] < roundPoints[i])
                                    j = i;
                            }
                        // The rank is stored as the slot value, so its trend compares against the
                        // previous round; order[k] lists units by rank.
                        ranks[j] = k;
                        setSlotValue(j, k);
                        order[k++] = j;
                        lastDone = j;
                    }
                }
            }
        }
    }

    /**
     * Bubble sort of the first objectRowCount rows by column 1, swapping all 11 columns of each row;
     * findRow depends on this order.
     */
    private static void sortRows() {
        for (int j = objectRowCount - 1; j >= 0; --j)
            for (int k = 1; k <= j; ++k) {
                if (objectRows[k - 1][1] > objectRows[k][1])
                    for (int m = 0; m < 11; m++) {
                        int temp = objectRows[k - 1][m];
                        objectRows[k - 1][m] = objectRows[k][m];
                        objectRows[k][m] = temp;
                    }
            }
    }

    /**
     * Returns the first row whose column 1 is greater than targetRow, or objectRowCount if none; rows
     * must be sorted by sortRows and at least one must exist. Keys 10, 20, 30 with target 20 give
     * 2; target 35 gives 3.
     */
    private static int findRow(int targetRow) {
        int lo = 0;
        int hi = objectRowCount - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (targetRow >= objectRows[mid][1])
                lo = mid;
            else
                hi = mid;
        }
        if (objectRows[lo][1] > targetRow)
            return lo;
        if (objectRows[hi][1] > targetRow)
            return hi;
        return hi + 1;
    }

    /**
     * hitRects holds hitRectCount rectangles as x, y, width, height with inclusive edges; a point on the
     * green never counts as inside.
     */
    private static boolean isInRect(int[] pos) {
        if (isOnGreen(pos)) {
            return false;
        }
        for (int i = 0; i < hitRectCount; i++) {
            int rectStart = hitRects[(i << 2) + 0];
            int rectSize = hitRects[(i << 2) + 2];
            if (pos[0] >= rectStart && pos[0] <= rectStart + rectSize) {
                rectStart = hitRects[(i << 2) + 1];
                rectSize = hitRects[(i << 2) + 3];
                if (pos[1] >= rectStart && pos[1] <= rectStart + rectSize)
                    return true;
            }
        }
        return false;
    }

    private static void sweepCollision(int[] out, int[] from, int[] to) {
        // Widens the search by 0x480000 (72 in 16.16) on each side so rows whose shapes reach into
        // the path are included.
        int startJ = findRow(from[1] - 0x480000);
        int endJ = findRow(to[1] + 0x480000);
        // Scans rows from the start side toward the end side and stops at the first hit; out[0]
        // stays 0 when nothing is hit.
        if (startJ < endJ) {
            for (int j = startJ; j < endJ; ++j) {
                if (testSweep(out, from, to, j))
                    return;
            }
        } else {
            for (int j = startJ - 1; j >= endJ; --j) {
                if (testSweep(out, from, to, j))
                    return;
            }
        }
        out[0] = 0;
    }

    private static boolean testSweep(int[] out, int[] from, int[] to, int rowIndex) {
        out[0] = 0;
        setVec3(shapeCenter, objectRows[rowIndex][0], objectRows[rowIndex][1], 0);
        // Box shape 3 is the broad test; shapeCenter holds the row's position as the shape centre.
        sweepRule(out, 3, from, to, shapeCenter);
        if (out[0] == 0)
            return false;
        switch (objectRows[rowIndex][3]) {
            case 0:
            case 0x1f:
                // No precise test when the player is within collisionShapes[1][1] of the object or
                // column 9 is 0xd.
                if (distanceBetween(shotOrigin, shapeCenter) < collisionShapes[1][1] || objectRows[rowIndex][9] == 0xd)
                    break;
                sweepRule(out, 1, from, to, shapeCenter);
                if (out[0] == 1) {
                    out[1] = rowIndex;
                    return true;
                }
                break;
            case 1:
                if (isOnGreen(shotOrigin))
                    break;
                sweepRule(out, 2, from, to, shapeCenter);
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

    // Tests the segment from -> to against the shape of that index centred at centre: type 1 is a
    // circle, type 3 a box.
    private static void sweepRule(int[] out, int shape, int[] from, int[] to, int[] centre) {
        switch (collisionShapes[shape][0]) {
            case 1: {
                int lo = collisionShapes[shape][2] << 16;
                int hi = collisionShapes[shape][3] << 16;
                // Both ends below the bottom, or both above the top, of the circle's height range
                // means no hit.
                if (from[2] < lo && to[2] < lo) {
                    out[0] = 0;
                    return;
                }
                if (from[2] > hi && to[2] > hi) {
                    out[0] = 0;
                    return;
                }
                long relFromX = from[0] - centre[0];
                long relFromY = from[1] - centre[1];
                long relToX = to[0] - centre[0];
                long relToY = to[1] - centre[1];
                long r = collisionShapes[shape][1] << 16;
                // Cheap box reject before the quadratic.
                if ((relFromX < -r && relToX < -r) || (relFromX > r && relToX > r)
                        || (relFromY < -r && relToY < -r) || (relFromY > r && relToY > r)) {
                    out[0] = 0;
                    return;
                }
                relFromX >>= 8;
                relFromY >>= 8;
                relToX >>= 8;
                relToY >>= 8;
                r >>= 8;
                // Solves |start + t*d - centre| = r for t; a and b are the quadratic's terms and c
                // its discriminant, and the shift by 8 above keeps b*b inside a long.
                long a = (relToX - relFromX) * (relToX - relFromX)
                        + (relToY - relFromY) * (relToY - relFromY);
                long b = ((relToX - relFromX) * relFromX + (relToY - relFromY) * relFromY) << 1;
                long c = b * b - ((relFromX * relFromX + relFromY * relFromY - r * r) * a << 2);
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
                to[0] = (int) (from[0] + (((relToX - relFromX) * minT / 1024L) << 8));
                to[1] = (int) (from[1] + (((relToY - relFromY) * minT / 1024L) << 8));
                contactNormal[0] = to[0] - centre[0];
                contactNormal[1] = to[1] - centre[1];
                contactNormal[2] = 0;
                // The normal is the unit vector from the centre to the contact minus the unit
                // travel direction, renormalised, so it leans back against the motion.
                normalizeVec3(contactNormal);
                travelDir[0] = to[0] - from[0];
                travelDir[1] = to[1] - from[1];
                travelDir[2] = 0;
                normalizeVec3(travelDir);
                contactNormal[0] -= travelDir[0];
                contactNormal[1] -= travelDir[1];
                normalizeVec3(contactNormal);
                out[0] = 1;
                out[1] = 0;
                out[2] = to[0];
                out[3] = to[1];
                out[4] = to[2];
                out[7] = contactNormal[0];
                out[8] = contactNormal[1];
                out[9] = contactNormal[2];
                out[6] = 0x4000;
                break;
            }
            case 3: {
                // 0x8000 is one half in 16.16, so these are the box edges around the centre.
                int minX = centre[0] - mulFixed(collisionShapes[shape][1] << 16, 0x8000);
                int maxX = centre[0] + mulFixed(collisionShapes[shape][1] << 16, 0x8000);
                int minY = centre[1] - mulFixed(collisionShapes[shape][2] << 16, 0x8000);
                int maxY = centre[1] + mulFixed(collisionShapes[shape][2] << 16, 0x8000);
                int fromX = from[0];
                int toX = to[0];
                int fromY = from[1];
                int toY = to[1];
                // Rejects only when both ends lie beyond the same edge, so a segment passing near
                // a corner can still report a hit; no contact point is filled in.
                if ((fromX < minX && toX < minX) || (fromX > maxX && toX > maxX)
                        || (fromY < minY && toY < minY) || (fromY > maxY && toY > maxY)) {
                    out[0] = 0;
                    return;
                }
                out[0] = 1;
                break;
            }
        }
    }

    private static void setViewMode(int value) {
        viewMode = value;
        autoMode = true;
    }

    // ---- from GameCanvas.6.java ----

    private static void drawScene(Graphics g) {
        // The loading state returns early, so no scene, sprites or fade are drawn under its text.
        if (playState == STATE_LOADING) {
            aboutPanel.setAlpha(0, 255);
            drawFrameBackground(g);
            String loadingText = getText(70) + "...";
            bodyFont.setPalette(0x01);
            bodyFont.drawString(g, loadingText, 160, 221, 0x21);
            return;
        }
        switch (viewMode) { case 0: drawCourseView(g); break; case 1: drawMapView(g); break; case 2: drawGreenView(g); break; }
        if (playState != STATE_FREE_LOOK) {
            updateAnimatedText(g);
            if (transitionActive) {
                transitionFrame += 20;
                // The multiply comes before /100 to keep precision. With a frame height of 50, the
                // offset runs 20, 15, 10, 5, 0 as transitionFrame goes 20..100, so the sprite slides
                // in diagonally.
                int off = (100 - transitionFrame) * (spriteSheets[25].getFrameHeight(0) / 2) / 100;
                dialogSprite.setPosition(transitionX + off, dialogPosY + off);
                if (transitionFrame >= 100) {
                    transitionFrame = 100;
                    dialogSprite.setPosition(transitionX, dialogPosY);
                    dialogSprite.advance();
                    if (dialogSprite.getSequence() >= 7 && dialogSprite.isDone())
                        transitionActive = false;
                }
                dialogSprite.animation.setScalePercent(transitionFrame);
                dialogSprite.render();
            }
        }
        // The text blinks, shown for the first 10 ticks of every 20.
        if (playState == STATE_KEY_PROMPT && dialogPhase == 0x2 && (tickCounter % 20) < 10) {
            bodyFont.setPalette(0x01);
            bodyFont.drawString(g, getText(172), 160, dialogType + 94 - 5, 0x21);
        }
        drawDialog(g);
        if (hasSubState()) {
            switch (subState) {
                case 0x01:
                    // subStateTimer is expected in 0..3, which keeps alpha in 0..255. Here 3, 2, 1, 0
                    // give alpha 0, 85, 170, 255. Case 2 runs the same scale the other way.
                    fillBand(g, 0x00, 0x00, 320, 240, 0x101010, 255 - subStateTimer * 255 / 3);
                    break;
                case 0x02:
                    fillBand(g, 0x00, 0x00, 320, 240, 0x101010, subStateTimer * 255 / 3);
                    break;
            }
        }
        // Debug score picker: a number key sets the result of the current hole
        if (scorePickerOn) {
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
                        holeToPar[player] = (byte) score;
                        if (score == -3) strokeCount = 0x01;
                    } else
                        holeToPar[player] = 0x01;
                }
                allowInput = false;
                scorePickerOn = false;
            }
        }
    }

    private static void playSwingAnimation() {
        // The thresholds 2, 6 and 8 match selectClub. For clubs 7 and 8 the choice depends on the
        // surface under shotOrigin. Change both places together.
        if (currentClub <= 0x02) setPlayerAnimation(0x00, 0x01);
        else {
            if (currentClub <= 0x06) setPlayerAnimation(0x03, 0x01);
            else {
                if (currentClub <= 0x08) {
                    int tileType = tileTypeAt(shotOrigin);
                    if (surfaceType(tileType) == 0x01) setPlayerAnimation(0x05, 0x01);
                    else setPlayerAnimation(0x06, 0x01);
                    if (!alertShown) alertShown = true;
                } else setPlayerAnimation(0x08, 0x01);
            }
        }
    }

    /**
     * True only on the final frame of sprite 0's current sequence.
     */
    private static boolean atLastFrame() {
        int sequenceId = sprites[0x00].getSequence();
        boolean last = false;
        int frameNo = sprites[0x00].getFrame();
        if (frameNo == sprites[0x00].animation.getSheet().getFrameCount(sequenceId) - 0x01) last = true;
        return last;
    }

    private static void selectClub(int club) {
        // Selecting the same club again does nothing, including no countdown step.
        if (club != currentClub) {
            currentClub = club;
            int clubTier;
            if (club <= 0x02) clubTier = 0x00;
            else {
                if (club <= 0x06) clubTier = 0x01;
                else {
                    if (club <= 0x08) {
                        if (surfaceType(tileTypeAt(shotOrigin)) == 0x01) clubTier = 0x02;
                        else clubTier = 0x03;
                    } else clubTier = 0x04;
                }
            }
            animTimer = clubTier;
            // In viewMode 2 the tier settings wait until sprite 0 is playing.
            if (viewMode != 0x02 || sprites[0x00].isDone()) playStanceAnimation();
            showClubPanel();
        }
    }

    private static void playStanceAnimation() {
        if (animTimer == 0x04) setPlayerAnimation(0x07, -0x01);
        else {
            // Tiers 3 and 2 share settings 4.
            if (animTimer == 0x03) setPlayerAnimation(0x04, -0x01);
            else {
                if (animTimer == 0x02) setPlayerAnimation(0x04, -0x01);
                else {
                    if (animTimer == 0x01) setPlayerAnimation(0x02, -0x01);
                    else setPlayerAnimation(0x01, -0x01);
                }
            }
        }
    }

    private static void playPutterStance() { setPlayerAnimation(0x07, -0x01); }

    private static void updateSwing() {
        resumeIfIdle();
        // This is true only during the last four frames of the sequence, and only on every other
        // frame.
        if (sprites[0x00].getFrame() > sprites[0x00].sheet.getFrameCount(sprites[0x00].getSequence()) - 0x05 && frameCount % 0x02 == 0x00) {
            if (isHumanPlayer(currentSide)) {
                // The aim must be within ±4 inclusive. The same bound gates the sound below.
                if (!isOnGreen(shotOrigin) && actionPressed && aimOffset >= -0x04 && aimOffset <= 0x04) trailColorIndex = 0x04;
            }
        }
        if (atLastFrame()) {
            if (clubClass(currentClub) == 0x01) {
                if (aimOffset >= -0x04 && aimOffset <= 0x04) playSound(0x0E);
            } else {
                if (currentClub >= 0x00 && currentClub <= 0x02) playSound(0x0B);
                else {
                    if (currentClub >= 0x07 && currentClub <= 0x08) playSound(0x0C);
                    else playSound(0x0D);
                }
            }
            playState = STATE_BALL_IN_FLIGHT;
            // The ball is struck: one more stroke on this hole.
            strokeCount++;
            if (viewMode == 0x02) autoMode = true;
            trailHeadX = 0xA0;
            trailHeadY = 0xCB;
            int distance = 0x00;
            // With equal speeds the plain distance to targetPos is used. Otherwise the lead is
            // added to the distance to shotOrigin.
            if (shotPower == markerPower) distance = distanceBetween(ballPath, targetPos);
            else {
                // The product is scaled by shotPower as a percentage, then the low 16 fraction
                // bits are dropped. For example, 10 << 16 at shotPower 50 gives 327680 >> 16 = 5.
                // Large operands can overflow int before the division.
                int lead = getGridValueB(currentClub) * shotPower / 0x64 >> 0x10;
                distance = lead + distanceBetween(ballPath, shotOrigin);
            }
            moved = true;
            buildCurve(distance);
            // Reverse the curve points
            for (int i = 0x00; i < 0x40; i++) {
                int[] point = curvePoints[i];
                curvePoints[i] = curvePoints[0x80 - i];
                curvePoints[0x80 - i] = point;
            }
            // trailApex becomes the first index whose y is above the previous point's y. If y
            // never rises, trailApex keeps its earlier value.
            for (int i = 0x01; i < 0x80; i++) {
                int y = curvePoints[i][0x01];
                int previousY = curvePoints[i - 0x01][0x01];
                if (previousY < y) {
                    trailApex = i;
                    break;
                }
            }
            if (aimBlocked) {
                trailApex = 0x7F;
                int direction = randomRange(0x00, 0x01);
                if (direction == 0x00) direction = 0x01;
                else direction = -0x01;
                rankAscending = direction > 0x00;
                // Above 1000 the bend grows by 1 per point instead of 2, so it is gentler.
                int step = transState >= 0x03E8 ? 0x01 : 0x02;
                int index = blockingObject;
                // Bend the rest of the curve sideways, more with each point
                for (int offset = 0x01; index <= 0x80; offset += step) {
                    curvePoints[index][0x00] += direction * offset;
                    index++;
                }
            }
            trailIndex = 0x00;
            if (clubClass(currentClub) == 0x01) trailIndex = 0x81;
            trailGap = 0x14;
        }
    }

    private static void updateShot() {
        if (scrolling) return;
        historyIndex += playbackStep;
        // historyIndex has just grown by playbackStep, and the window [captureIndex, captureIndex +
        // playbackStep) is exactly that wide, so this sound plays on the one call that crosses
        // captureIndex, whatever the step.
        if (historyIndex - captureIndex < playbackStep && historyIndex - captureIndex >= 0x00) playSound(0x06);
        if (eventA == historyIndex) startTransition(0x07 + courseTypes[courseIndex], 0xA0, 0x78);
        if (eventB == historyIndex) startTransition(0x0A, 0xA0, 0x78);
        if (landingIndex == historyIndex && landingSound != -0x02) queueSound(landingSound);
        // Step per call is 1, then 3 once past rollStartIndex. viewMode 2 always forces 2. The new
        // step sets the ball-state window below.
        playbackStep = 0x01;
        if (historyIndex > rollStartIndex) playbackStep = 0x03;
        if (viewMode == 0x02) playbackStep = 0x02;
        if (historyIndex < pathIndex) {
            // beaconLog holds beaconCount pairs of [position, kind]. Only the first pair inside
            // the window is acted on.
            for (int i = 0x00; i < beaconCount; i++) {
                int position = beaconLog[i << 0x01];
                if (position >= historyIndex - playbackStep && position < historyIndex + 0x01) {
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
                int nodeActive = ballState[(i << 0x03) + 0x01];
                if (nodeActive == 0x01) {
                    if (node >= historyIndex && node < historyIndex + playbackStep) {
                        ballState[(i << 0x03) + 0x02] = 0x01;
                        ballState[(i << 0x03) + 0x04] = pathNodes[node][0x00];
                        ballState[(i << 0x03) + 0x05] = pathNodes[node][0x01];
                    }
                }
            }
            // Reached only while historyIndex < pathIndex, so the pathNodes index stays inside the
            // recorded path.
            copyVec3(ballPosition, pathNodes[historyIndex]);
            return;
        }
        // A pending drag is applied once and then cleared. Surface 0 halves it and surface 3
        // cancels it.
        if (dirty && shotOutcome == 0x00) {
            switch (surfaceType(tileTypeAt(simBallPos))) {
                case 0x00: dragY >>= 0x01; dragX >>= 0x01; break;
                case 0x03: dragY = 0x00; dragX = 0x00; break;
            }
            rotate2D(aimVector, dragY);
            rotate2D(angularVelocity, dragY);
            copyVec3(scratchVec, aimVector);
            normalizeVec3(scratchVec);
            // dragX is shifted into 16.16 fixed point to match the vector components.
            scaleVec3(scratchVec, dragX << 0x10);
            addVec3(aimVector, scratchVec);
            shotOutcome = simulateShot(clubClass(currentClub), currentClub, 0x00, ballPosition, targetPos, true, false, false, true, true, true, 0x1999);
            dirty = false;
            return;
        }
        if (isFinished()) {
            switch (shotOutcome) {
                case 0x00: {
                    countdown = 0x3C;
                    playState = STATE_BALL_STOPPED;
                    // pathIndex - 1 is the last recorded node, so pathIndex must be at least 1
                    // here.
                    copyVec3(ballPosition, pathNodes[pathIndex - 0x01]);
                    int tileType = tileTypeAt(ballPosition);
                    int surface = surfaceType(tileType);
                    if (isOnGreen(shotOrigin) && tileType == 0x02) dialogAutoClose = true;
                    else {
                        showMessageBox(null, null, tileType, (120 - spriteSheets[0x19].getFrameHeight(0x00) * 0x03 / 0x04), 0x00, true, 0x1E);
                        startTransition(tileType, 0xA0, 0x78);
                    }
                    if (surface == 0x03 || surface == 0x06 || surface == 0x00) {
                        queueSound(0x05);
                        cueTimer = 0x02;
                    }
                    break;
                }
                case 0x01: {
                    countdown = 0x34;
                    int textOffset = spriteSheets[0x19].getFrameHeight(0x00);
                    startTransition(0x04, 0xA0, 0x78);
                    playState = STATE_PENALTY_MESSAGE;
                    String message = getText(0x99) + "\n" + getText(0x9A);
                    setPrimaryFont(titleFontAlias, 0x00);
                    setSecondaryFont(labelFont, 0x00);
                    showAnimatedText(message, 0xA0, 0x78 - textOffset, 0x03, 0x07, 0x69, 0x14);
                    copyVec3(ballPosition, pathNodes[0x00]);
                    // Penalty stroke; the ball plays again from where it was struck.
                    strokeCount++;
                    queueSound(0x05);
                    cueTimer = 0x02;
                    break;
                }
                case 0x02: {
                    int tileType = tileTypeAt(ballPosition);
                    int textOffset = 0x00;
                    if (surfaceType(tileType) == 0x04) {
                        startTransition(0x04, 0xA0, 0x78);
                        textOffset = spriteSheets[0x19].getFrameHeight(0x00);
                    }
                    countdown = 0x1A;
                    playState = STATE_PENALTY_MESSAGE;
                    String message = getText(0x98) + "\n" + getText(0x9A);
                    setPrimaryFont(titleFontAlias, 0x01);
                    setSecondaryFont(labelFont, 0x00);
                    showAnimatedText(message, 0xA0, 0x78 - textOffset, 0x03, 0x07, 0x69, 0x14);
                    copyVec3(ballPosition, pathNodes[0x00]);
                    // Penalty stroke; the ball plays again from where it was struck.
                    strokeCount++;
                    queueSound(0x05);
                    cueTimer = 0x02;
                    break;
                }
                case 0x03: {
                    // The result is stored as a byte, so it must fit in -128..127.
                    int result = strokeCount - getPar(courseIndex, levelIndex2);
                    if (!hasFinishedHole(currentSide) && getPlayerType(currentSide) != 0x04) holeToPar[currentSide] = (byte) result;
                    ballFlags[currentSide] |= 0xF0000000;
                    countdown = -0x01;
                    playState = STATE_BALL_STOPPED;
                    copyVec3(ballPosition, pathNodes[pathIndex - 0x01]);
                    break;
                }
            }
        }
    }

    private static SpriteSheet pickOverlay(int entryIndex) {
        SpriteSheet val = buttonLayer;
        // The alternate look applies only on level type 0, or type 2 on even sub-levels, and only
        // for entries whose column 9 equals 13.
        if (courseTypes[courseIndex] == 0x00 || (courseTypes[courseIndex] == 0x02 && levelIndex2 % 0x02 == 0x00)) {
            if (objectRows[entryIndex][9] == 0x0D) val = alternateLook;
        }
        return val;
    }

    private static void resetPlayers() {
        for (int idx = 0x00; idx < 0x02; idx++) {
            playerBallX[idx] = teePos[0x00];
            playerBallY[idx] = teePos[0x01];
            initBallFlags(idx);
            // Each slot starts at holeCount - 1.
            effectSlots[idx] = spriteCount - 0x01;
            for (int i = 0x00; i < 0x03; i++) cellStates[idx][i] = 0x00;
        }
        currentSide = 0x00;
        applyGolferPalette();
        restoreState(0x00);
    }

    private static void initBallFlags(int idx) {
        int size = unitSize(roundFormat);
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
        playerStrokes[idx] = 0x00;
    }

    // ---- from GameCanvas.7.java ----

    // ────────────────────────────────────────────────────────────────────────
    //  startHole – main level/round init
    // ────────────────────────────────────────────────────────────────────────
    private static void startHole(boolean newGame) {
        introDone           = true;
        attackMode    = false;
        autoPlay   = false;

        dialogY     = 0;
        ballPosition[1] = 0;
        ballPosition[0] = 0;

        resetPlayers();
        selectClub(0);

        targetPos         = new int[3];
        aimBase         = new int[3];

        computeAutoAim();
        playStanceAnimation();

        // Difficulty tier
        windSpeed   = 0;

        // Tiers other than 0 and 1 all use the widest range.
        switch (difficulty) {
            default: windSpeed = randomRange(3, 9);  break;
            case 0:  windSpeed = randomRange(0, 3);  break;
            case 1:  windSpeed = randomRange(0, 6);  break;
        }

        // Always a multiple of 45 degrees.
        windAngle         = 45 * randomInt(8);
        spriteCount           = 4;
        resetFlags();
        elapsedFrames           = 0;
        bestTime         = 0L;
        scrolling       = false;
        deadlineMillis   = 0L;
        holdTarget        = 0;
        blockingObject = -1;
        aimBlocked    = false;
        commandCount            = 0;
        dragX = 0;
        dragY = 0;
        clearEffects();
        hasTarget            = false;

        // Every round allocates new 200-byte buffers, so tileCache and gridFlags need at least 64
        // entries.
        for (int slot = 0; slot < 64; slot++)
            tileCache[slot] = new byte[200];

        for (int slot = 0; slot < 64; slot++)
            gridFlags[slot] = 0;

        cueTimer             = 0;

        if (newGame) {
            playState  = 0;
            initRound(true);
            closeMessageBox();
            playMusic(17 + courseTypes[courseIndex], true);
            setPhase(4);
            // Read after initRound, playMusic and setPhase, so these take baseX, baseY and baseZ as
            // they stand after those calls.
            parStreak      = baseX;
            birdieStreak            = baseY;
            eagleStreak       = baseZ;
            runState        = 0;
            autoMode    = true;
        }

        aimHdot              = false;
        dialogY     = 0;
        statusText2         = null;

        cursorSprite             = null;
        activeUnit             = null;

        anim1         = null;
        floatingSprite         = null;
        anim3         = null;

        restartGame();

        // Repeats shots until one ends with shotOutcome 3 or the selected cell is no longer active.
        boolean finished;
        roundLoop:
        do {
            if (isActiveCpuPlayer(currentSide)) {
                startAiTurn(ballFlags[currentSide] - 1);
                pathPhase = 0;
                boolean shotDone = false;

                while (!shotDone) {
                    // History full: start over
                    if (dialogWidth >= shotHistory.length - 1) {
                        restartGame();
                        exitReached  = false;
                        finished = false;
                        continue roundLoop;
                    }

                    switch (pathPhase) {

                        case 0: {                                     // init path
                            if (isOnGreen(ballPosition)) {
                                bestKind = 1;
                                bestIndex   = 0;
                                long dist  = distance2D(ballPosition, courseWaypoints[0]) >> 1;
                                bestCost = 10;
                                // Cost starts at 10 and drops to 9 when the halved distance
                                // exceeds the 16.16 value for 10.
                                if (dist > clubRange(bestCost) << 16) bestCost = 9;
                                long range = clubRange(bestCost);
                                // Adds 3% of the range to the distance; with range 200 that is 6.
                                long padded = dist + range * 3L / 100L;
                                // bestAngle is a 16.16 percentage of range; 6553600 is 100 << 16.
                                // With range 200 and padded 100 << 16 the result is 50 << 16,
                                // which becomes 50 after the shift.
                                if (padded >= range << 16)
                                    bestAngle = 6553600;
                                else
                                    bestAngle = (int) (padded * 100L / range);
                                // The percentage is clamped to 5..100 after dropping the fraction.
                                bestAngle = min(100, bestAngle >> 16);
                                bestAngle    = max(5, bestAngle);
                                shotOutcome = simulateShot(bestKind, bestCost, bestAngle,
                                        ballPosition, courseWaypoints[0],
                                        false, false, false, false, false, false, 6553);
                                if (shotOutcome == 3) { pathPhase = 3; break; }

                                copyVec3(scratchVec, pathNodes[pathIndex - 1]);
                                subVec3(scratchVec, ballPosition);
                                copyVec3(deltaVec, courseWaypoints[0]);
                                subVec3(deltaVec, ballPosition);

                                headingA = atan2Degrees(deltaVec[0], deltaVec[1]);
                                headingB = atan2Degrees(scratchVec[0], scratchVec[1]);
                                // The turn is wrapped into -180..180, e.g. headingB 350 and
                                // headingA 10 give 340 and then -20.
                                int turn = headingB - headingA;
                                if (turn >  180) turn -= 360;
                                if (turn < -180) turn += 360;
                                // deltaA takes the negative part and deltaB the positive part, so
                                // trials sweep from the turn up to 0 or from 0 up to the turn; for
                                // -20 that is -20..0.
                                deltaA = min(0, turn);
                                deltaB = max(0, turn);
                                bestTrial = deltaA;
                                trialIndex = deltaA;
                                copyVec3(bestPos, courseWaypoints[0]);
                                // Starts high so that the first heading miss measured in case 2
                                // normally replaces it.
                                bestScore  = 10000;
                                pathPhase       = 2;
                            } else {
                                prepareShot();
                            }
                            break;
                        }

                        case 1: {                                     // main path scoring
                            int     startIterations = aimSimulationCount;
                            boolean stopSearch = false;

                            clubLoop:
                            while (pathOffset <= pathDepth && !stopSearch) {
                                int     club = pathOffset;
                                int     targetIdx = bestIndex;
                                int     tolerance = aimStrength;
                                int     distFixed = pathDist << 16;
                                int[]   cellRow  = courseWaypoints[targetIdx];
                                int     lowerLimit      = 4;
                                int     upperLimit      = 100;
                                int     countInRange      = 0;
                                int     stepSize = 10;
                                int     direction = 0;
                                int     angle = bestAngle;

                                // Step the angle towards the wanted distance, halving on each reversal
                                while (true) {
                                    int triedAngle = angle;
                                    simulateShot(0, club, angle,
                                            ballPosition, cellRow,
                                            exitReached, false, false, false, false, false, 6553);
                                    aimSimulationCount++;

                                    refine: {
                                        // shotLength is shifted into 16.16 to compare with
                                        // distFixed; overshooting narrows the upper limit and
                                        // steps the angle down, and a change of direction halves
                                        // the step, e.g. 10, then 5, then 2.
                                        if ((shotLength << 16) > distFixed) {
                                            int landKind = surfaceType(tileTypeAt(pathNodes[pathIndex - 1]));
                                            // An overshoot that lands on kind 1 or 2 no farther
                                            // than the distance to pinPos is accepted as it
                                            // is, with no refinement.
                                            if ((landKind == 1 || landKind == 2)
                                                    && shotLength <= distanceBetween(ballPosition, pinPos)) {
                                                break refine;
                                            }
                                            upperLimit = angle;
                                            if (direction == 1) stepSize >>= 1;
                                            direction = -1;
                                            angle -= stepSize;
                                        } else {
                                            lowerLimit = angle;
                                            if (direction == -1) stepSize >>= 1;
                                            direction = 1;
                                            angle += stepSize;
                                        }
                                        if (angle >= lowerLimit && angle <= upperLimit) {
                                            countInRange++;
                                            if (absValue((shotLength << 16) - distFixed) > tolerance && countInRange < 5) {
                                                // This continue restarts the inner angle loop, not
                                                // clubLoop, so the same club is retried at the new
                                                // angle; after five in-range tries it stops
                                                // retrying.
                                                continue;
                                            }
                                        }
                                    }

                                    lastDx++;
                                    copyVec3(scratchVec, pathNodes[pathIndex - 1]);
                                    boolean goodLanding = false;
                                    // Results with shotOutcome 1 or 2, or a landing of kind 3, never
                                    // become the best choice.
                                    if (shotOutcome != 2 && shotOutcome != 1) {
                                        int landKind = surfaceType(tileTypeAt(scratchVec));
                                        if (landKind != 3) {
                                            int dist = distanceBetween(pinPos, scratchVec);
                                            if (minCost > dist) {
                                                minCost      = dist;
                                                bestCost   = club;
                                                bestKind     = 0;
                                                bestAngle    = triedAngle;
                                                improved = true;
                                                copyVec3(bestPos, cellRow);
                                                goodLanding = (landKind == 1 || landKind == 2);
                                            }
                                        }
                                    }
                                    stopSearch = goodLanding;
                                    pathOffset++;
                                    // Limit the work done per pass
                                    if (aimSimulationCount - startIterations > 1) break clubLoop;
                                    continue clubLoop;
                                }
                            }

                            // Still clubs left and no good landing: return to the shot loop and
                            // keep searching on the next pass.
                            if (pathOffset <= pathDepth && !stopSearch) break;

                            // With nothing found, the search moves to the next target index while
                            // one remains up to lastDy; past that it aims straight at the current
                            // cell with cost 8.
                            if (!improved) {
                                if (bestIndex < lastDy) {
                                    selectTarget(++bestIndex);
                                    prepareShot();
                                    pathDepth = 8;
                                    break;
                                }
                                copyVec3(bestPos, courseWaypoints[bestIndex]);
                                bestCost = 8;
                            }
                            pathPhase = 3;
                            break;
                        }

                        case 2: {                                     // angle trial scoring
                            // At most five trials per pass; trialIndex carries over between passes
                            // until it passes deltaB or a trial gives shotOutcome 3.
                            for (int trial = 0; trial < 5 && trialIndex <= deltaB; trial++) {
                                // Rotates bestPos about targetPos by trialIndex degrees: move to
                                // the origin, rotate, move back.
                                copyVec3(scaledVec, bestPos);
                                subVec3(scaledVec, ballPosition);
                                rotate2D(scaledVec, trialIndex);
                                addVec3(scaledVec, ballPosition);

                                shotOutcome = simulateShot(bestKind, bestCost, bestAngle,
                                        ballPosition, scaledVec,
                                        false, false, false, false, false, false, 6553);

                                if (shotOutcome == 3) {
                                    bestTrial = trialIndex;
                                    break;
                                }

                                copyVec3(scratchVec, pathNodes[pathIndex - 1]);
                                subVec3(scratchVec, ballPosition);
                                copyVec3(deltaVec, courseWaypoints[0]);
                                subVec3(deltaVec, ballPosition);

                                headingA = atan2Degrees(deltaVec[0], deltaVec[1]);
                                headingB = atan2Degrees(scratchVec[0], scratchVec[1]);
                                int miss = absValue(headingB - headingA);

                                if (miss < bestScore) {
                                    bestTrial = trialIndex;
                                    bestScore = miss;
                                }
                                trialIndex++;
                            }

                            if (shotOutcome == 3 || trialIndex >= deltaB) {
                                subVec3(bestPos, ballPosition);
                                rotate2D(bestPos, bestTrial);
                                addVec3(bestPos, ballPosition);
                                pathPhase = 3;
                            }
                            break;
                        }

                        case 3: {                                     // final path commit
                            selectClub(bestCost);
                            // Ground kind at the current target position
                            int groundKind = surfaceTypeAtPixel(ballPosition[0] >> 16, ballPosition[1] >> 16);
                            int column = 0;
                            int triedFlag   = 1;
                            int styleRow;

                            if (groundKind == 2) {
                                // Bits 12..15 of the cell style give the row for kind-2 ground.
                                styleRow = (sideStats[currentSide] >> 12) & 0xF;
                                column      = 4;
                                triedFlag     = 3;
                            } else if (groundKind != 0 && groundKind != 3 && groundKind != 6) {
                                styleRow = getMidNibble(currentSide);
                            } else {
                                styleRow  = getHighNibble(currentSide);
                                column     = 2;
                                triedFlag    = 2;
                                final int angleIn = bestAngle;
                                // probe 32 units (16.16 fixed point) up the map
                                setVec3(scratchVec, ballPosition[0], ballPosition[1] - 2097152, 0);

                                simulateShot(getPlayerType(currentClub), currentClub, angleIn,
                                        ballPosition, scratchVec,
                                        false, true, true, false, false, false, 6553);
                            }

                            // A previous kind-2 ground at this cell, or a positive count of failed
                            // shots, forces style row 6.
                            if ((groundKind == 2 && cellStates[currentSide][0] == 2)
                                    || cellStates[currentSide][2] > 0) {
                                styleRow = 6;
                            }

                            // mapTexts holds six bytes per style row as three min/max pairs at
                            // columns 0, 2 and 4; styleRow 6 needs at least 42 bytes.
                            byte lowByte = mapTexts[styleRow * 6 + column];
                            byte highByte = mapTexts[styleRow * 6 + column + 1];
                            int minSpread = (lowByte) / 2;
                            int     maxSpread  = (highByte) / 2;

                            // triedFlag is 1, 2 or 3; once a matching bit is set in
                            // cellStates[..][1], the spread may go down to zero.
                            if ((cellStates[currentSide][1] & triedFlag) != 0) minSpread = 0;

                            // Kind-2 ground gets no random spread, and the sign of the spread is
                            // chosen at random.
                            if (groundKind != 2) {
                                int spread = randomRange(minSpread, maxSpread);
                                if (randomInt(2) != 0) spread = -spread;
                                subVec3(bestPos, ballPosition);
                                rotate2D(bestPos, spread);
                                addVec3(bestPos, ballPosition);
                            }

                            shotOutcome = simulateShot(bestKind, bestCost, bestAngle,
                                    ballPosition, bestPos,
                                    exitReached, false, false, false, false, false, 6553);

                            cellStates[currentSide][0] = surfaceType(tileTypeAt(ballPosition));
                            cellStates[currentSide][1] |= triedFlag;

                            if (shotOutcome == 2 || shotOutcome == 1) {
                                cellStates[currentSide][2]++;
                            } else {
                                cellStates[currentSide][2] = 0;
                                // The high byte of cellFlags is kept and the low byte is replaced
                                // with bestIndex, so bestIndex must stay below 256.
                                effectSlots[currentSide] = bestIndex + (effectSlots[currentSide] & 0xff00);
                            }

                            int[] pathEnd = pathNodes[pathIndex - 1];
                            // Each history record holds nine ints: kind, cost, angle, start x/y/z
                            // and aim x/y/z.
                            shotHistory[dialogWidth++] = new int[]{
                                    bestKind, bestCost, bestAngle,
                                    ballPosition[0], ballPosition[1], ballPosition[2],
                                    bestPos[0], bestPos[1], bestPos[2]
                            };

                            // Only shotOutcome 0 or 3 moves ballPosition to the end of the path; other
                            // results leave the start in place.
                            if (shotOutcome == 0 || shotOutcome == 3) {
                                copyVec3(ballPosition, pathEnd);
                            }

                            shotDone = true;
                            break;
                        }
                    }
                }
                // Any result other than 3 plays another shot in the same round.
                if (shotOutcome != 3) {
                    finished = false;
                    continue;
                }
                resetPlayers();
                computeAutoAim();
                finished = true;
            } else {
                resetPlayers();
                finished = true;
            }
        } while (!finished);

        levelIndex3   = 3;
        bonusCount27 = 0;
        clearInputFlags();
        inputLockFrames   = 5;
    }

    // ── height at fixed-point position ───────────────────────────────────────
    private static int heightAt(int fx, int fy) {
        if (fx >= 0 && fy >= 0) {
            if (fx < mapWidthFixed && fy < mapHeightFixed) return 0;
        }
        return sampleHeight(fx, fy);
    }

    // ── tile type at VecXYZ ─────────────────────────────────────────────────
    private static int tileTypeAt(int[] pos) {
        if (!inMapBounds(pos)) return 0;
        return tileValueAt(pos[0] >> 16, pos[1] >> 16);
    }

    // ── tile value at pixel coords ──────────────────────────────────────────
    private static int tileValueAt(int px, int py) {
        // Cells are 16 pixels square, so px 37 falls in cell 2.
        int cellX  = px >> 4;
        int cellY  = py >> 4;

        // The sign is tested on px and py, because a small negative value shifted right by 4 gives
        // -1, which the upper-bound test alone would not reject.
        if (px < 0 || py < 0 || cellX >= mapWidth || cellY >= mapRows)
            return 0;

        int idx       = cellX + cellY * mapWidth;
        int rawHeight = groundTiles[idx] & 0xFFFF;
        int rawId = cellIds[idx] & 0xFF;

        // 0xFFFF sentinel → base block type
        if (rawHeight == 0xFFFF)
            return blockData[rawId] & 0xFF;

        int codeVal = tileCodeAt(px, py, idx);
        // A pixel whose color has no code falls back to the block type of the cell.
        if (codeVal < 0)
            return blockData[rawId] & 0xFF;

        return codeVal;
    }

    // ── tile code at pixel with flip handling ───────────────────────────────
    private static int tileCodeAt(int px, int py, int idx) {
        int base;
        short tileNo;

        // Values at or past the end of baseIndices continue into biases, so biases is indexed by
        // the excess over baseIndices.length.
        if ((base = groundTiles[idx] & 0xFFFF) >= baseIndices.length) {
            tileNo = biases[base - baseIndices.length];
        } else {
            tileNo = baseIndices[base];
        }

        int tileStart = overlayLayer.offsets[tileNo];
        int row    = (py << 4) / 16 % 16;
        int col    = (px << 4) / 16 % 16;

        // Two flip bits per cell, four cells per byte
        int flip  = collision[idx >> 2] >> (6 - ((idx & 3) << 1)) & 3;

        // Bit 0 of the flip mirrors the column and bit 1 mirrors the row, both within the 16x16
        // tile.
        if ((flip & 1) != 0) col = (16 - col - 1);
        if ((flip & 2) != 0) row = (16 - row - 1);

        // Read nibble from packed data (each byte holds two 4-bit values)
        int colorIdx = tileStart + ((row << 4) + col) / 2;
        int nibble;
        if (colorIdx % 2 == 1)
            nibble = overlayLayer.pixelData[colorIdx] & 0xF;
        else
            nibble = overlayLayer.pixelData[colorIdx] >> 4 & 0xF;

        int color = overlayLayer.palettes[0][nibble];

        // Map palette color → tile code
        int codeVal;
        // Only the exact RGB values listed have a code, and alpha is ignored; any other color
        // gives -1.
        switch (color & 0xFFFFFF) {
            case 4991:     codeVal = 20; break;
            case 4419094:  codeVal = 6;  break;
            case 6579300:  codeVal = 5;  break;
            case 6660902:  codeVal = 0;  break;
            case 8323072:  codeVal = 19; break;
            case 8695980:  codeVal = 4;  break;
            case 8831544:  codeVal = 1;  break;
            case 9600819:  codeVal = 22; break;
            case 11456598: codeVal = 2;  break;
            case 14214805: codeVal = 3;  break;
            case 16777200: codeVal = 16; break;
            case 16777201: codeVal = 17; break;
            case 16777202: codeVal = 18; break;
            case 16777203: codeVal = 21; break;
            default:       codeVal = -1; break;
        }

        return codeVal < 0 ? -1 : codeVal;
    }

    // ── bit 4 qualifier ─────────────────────────────────────────────────────
    private static boolean isOutOfBoundsTerrain(int value) {
        return (value & 0x10) != 0;
    }

    // ── extract low nibble (type index) ─────────────────────────────────────
    private static int surfaceType(int value) {
        // Negative input stays -1, so callers can tell off-map or unknown tiles apart from type 0.
        return value < 0 ? -1 : (value & 0xF);
    }

    // ── low nibble of tile at VecXYZ ────────────────────────────────────────
    private static int surfaceTypeAt(int[] pos) {
        return surfaceType(tileTypeAt(pos));
    }

    // ── low nibble of tile at pixel ─────────────────────────────────────────
    private static int surfaceTypeAtPixel(int px, int py) {
        return surfaceType(tileValueAt(px, py));
    }

    // ── fill VecXYZ with the surface vector of the tile under a position ────
    private static void fillSurfaceVector(int[] out, int x, int y) {
        // out receives the vector; x and y are 16.16 coordinates.
        int rawX  = x >> 16;
        int rawY  = y >> 16;
        int cellX  = rawX >> 4;
        int cellY  = rawY >> 4;
        int cell  = cellX + cellY * mapWidth;

        if (rawX < 0 || rawY < 0 || cellX >= mapWidth || cellY >= mapRows) {
            copyVec3(out, flatSurfaceVector);
            return;
        }

        int kind = surfaceTypeAtPixel(rawX, rawY);
        if (kind == 2) {
            // The shade grid uses 8-pixel steps from the anchor with three ints per entry, e.g.
            // offsets 20,9 with gridCols 10 give (2 + 10) * 3 = 36. Integer division rounds toward
            // zero, so up to 7 pixels left of or above the anchor still map to step 0.
            int slot = ((rawX - anchorX) / 8 + ((rawY - anchorY) / 8) * gridCols) * 3;
            if (slot >= 0 && slot < shadeBuffer.length) {
                // x and y are scaled by gameState, while z is used as stored.
                setVec3(out,
                        mulFixed(shadeBuffer[slot],     gameState),
                        mulFixed(shadeBuffer[slot + 1], gameState),
                        shadeBuffer[slot + 2]);
                normalizeVec3(out);
            } else {
                copyVec3(out, flatSurfaceVector);
            }
            return;
        }

        int maskRow = collisionMap[cell] & 0xFFFF;
        if (maskRow == 0xFFFF) {
            copyVec3(out, flatSurfaceVector);
            return;
        }

        // Check per-pixel bitmask
        boolean open = (altTiles[(maskRow << 4) + (rawY & 0xF)]
                & (32768 >> (rawX & 0xF))) == 0;

        if (open) {
            // lookupFlags is a signed byte, so the slot can be negative; the bounds check covers
            // that case.
            int slot = lookupFlags[maskRow] * 3;
            if (slot >= 0 && slot < flowVectors.length) {
                setVec3(out,
                        flowVectors[slot],
                        flowVectors[slot + 1],
                        flowVectors[slot + 2]);
                normalizeVec3(out);
            } else {
                copyVec3(out, flatSurfaceVector);
            }
        } else {
            copyVec3(out, flatSurfaceVector);
        }
    }

    // ── type==2 qualifier ───────────────────────────────────────────────────
    private static boolean isOnGreen(int[] pos) {
        return surfaceTypeAtPixel(pos[0] >> 16, pos[1] >> 16) == 2;
    }

    // ── refresh Z height ────────────────────────────────────────────────────
    private static void updateHeight(int[] pos) {
        pos[2] = heightAt(pos[0], pos[1]);
    }

    // ── off-map check ───────────────────────────────────────────────────────
    private static boolean inMapBounds(int[] pos) {
        // Compared against mapWidthFixed and mapHeightFixed with no shift, so those bounds are in the same
        // units as pos.
        return pos[0] >= 0 && pos[1] >= 0 && pos[0] < mapWidthFixed && pos[1] < mapHeightFixed;
    }

    // ── sync currentSprite frame with the selected slot ─────────────────────
    private static void applyGolferPalette() {
        // Frame numbers from lastSelection and frameForSlot start at 1, while setPalette takes an
        // index from 0; the frame is only set when it differs.
        int wanted = (currentSide == 0 ? lastSelection : frameForSlot(currentSide)) - 1;
        int shown  = currentSprite.getPalette();
        if (shown != wanted) currentSprite.setPalette(wanted);
    }

    // ── animTimer FSM — phase-based offset selector ─────────────────────────
    // Sets the global offset based on game phase, then triggers the first sprite.
    private static void setPlayerAnimation(int mode, int loops) {
        // animTimer 4 gives -36, 1 to 3 give -47, and anything else gives -55.
        if (animTimer == 4) {
            bobOffset = (mode == 7) ? (-36) : (-36);
        } else if (animTimer == 3) {
            bobOffset = (mode == 4) ? (-47) : (-47);
        } else if (animTimer == 2) {
            bobOffset = (mode == 4) ? (-47) : (-47);
        } else if (animTimer == 1) {
            bobOffset = (mode == 2) ? (-47) : (-47);
        } else {
            bobOffset = (-55);
        }
        sprites[0].setSequenceLoops(mode, loops);
    }

    // ── layer 0 done qualifier ──────────────────────────────────────────────
    private static boolean isPlayerAnimationDone() {
        return isLayerDone(0);
    }

    // ── guard: animation in progress ────────────────────────────────────────
    private static void resumeIfIdle() {
        // && binds before ||, so autoPlay alone skips the update.
        if (isLayerDone(0) && isActiveCpuPlayer(currentSide) && aiBusy
                || autoPlay) {
            return;
        }
        updateLayer(0);
    }

    // ── set player index ────────────────────────────────────────────────────
    private static void setPlayState(int idx) {
        playState = idx;
    }

    // ---- from GameCanvas.8.java ----

    /**
     * Every achievement and alert flag is set only while it is still 0, so each one fires once.
     * Setting a flag marks achievementDirty or raises one of the alert booleans.
     */
    private static void checkAchievements(boolean checkFlag) {
        if (statCounters[7] == 18 && awardEarned[0] == 0) {
            awardEarned[0] = 1;
            achievementDirty = true;
        }
        if (awardEarned[8] == 0 && statCounters[0] > 29) {
            awardEarned[8] = 1;
            achievementDirty = true;
        }
        if (awardEarned[16] == 0 && statCounters[0] > 59) {
            awardEarned[16] = 1;
            achievementDirty = true;
        }
        if (awardEarned[25] == 0 && statCounters[0] > 99) {
            awardEarned[25] = 1;
            achievementDirty = true;
        }
        if (awardEarned[1] == 0 && statCounters[8] > 17) {
            awardEarned[1] = 1;
            achievementDirty = true;
        }
        if (awardEarned[2] == 0 && statCounters[0] > 17) {
            awardEarned[2] = 1;
            achievementDirty = true;
        }
        if (awardEarned[3] == 0 && statCounters[1] > 17) {
            awardEarned[3] = 1;
            achievementDirty = true;
        }
        if (gameMode == 0 && checkFlag && awardEarned[5] == 0) {
            awardEarned[5] = 1;
            achievementDirty = true;
        }
        // shopItemUnlocked holds four entries per level. Index 3 of each group is set here, so
        // courseIndex 2 sets index 11.
        if (gameMode == 2 && awardEarned[20 + courseIndex] == 1 && shopItemUnlocked[(courseIndex << 2) + 3] == 0) {
            shopItemUnlocked[(courseIndex << 2) + 3] = 1;
            itemUnlockedAlert = true;
        }
        // The checks after this point run only in mode 2, and only when checkFlag is true.
        if (gameMode != 2 || !checkFlag) {
            return;
        }
        if (checkWinCondition()) {
            // roundDifficulty selects the group of four, and courseIndex selects the entry within it.
            if (shopItemUnlocked[(roundDifficulty << 2) + courseIndex] == 0) {
                shopItemUnlocked[(roundDifficulty << 2) + courseIndex] = 1;
                itemUnlockedAlert = true;
            }
            if ((isRowFilled(0, 0) || isRowFilled(1, 0)) && courseUnlocked[2] == 0) {
                courseUnlocked[2] = 1;
                courseUnlockedAlert = true;
            }
            if (isRowFilled(courseIndex, 0) && modeUnlocked[courseIndex * 3 + 1] == 0) {
                modeUnlocked[courseIndex * 3 + 1] = 1;
                modeUnlockedAlert = true;
            }
            if (isRowFilled(courseIndex, 1) && modeUnlocked[courseIndex * 3 + 2] == 0) {
                modeUnlocked[courseIndex * 3 + 2] = 1;
                modeUnlockedAlert = true;
            }
            for (int row = 0; row < 3; row++) {
                // shopItemUnlocked is walked with a stride of 3. For row 1 this checks indices 1, 4, 7
                // and 10, then sets index 13.
                if (shopItemUnlocked[row] == 1 && shopItemUnlocked[row + 3] == 1 && shopItemUnlocked[row + 6] == 1 && shopItemUnlocked[row + 9] == 1 && shopItemUnlocked[row + 12] == 0) {
                    shopItemUnlocked[row + 12] = 1;
                    itemUnlockedAlert = true;
                }
            }
            if (holesInRound == 9 && awardEarned[9] == 0 && totalToPar[0] <= 0) {
                awardEarned[9] = 1;
                achievementDirty = true;
            }
            if (isRowFilled(courseIndex, 0) && awardEarned[10 + courseIndex] == 0) {
                awardEarned[10 + courseIndex] = 1;
                achievementDirty = true;
            }
            if (roundDifficulty > 0 && isColumnFilled(roundDifficulty) && awardEarned[23 + roundDifficulty - 1] == 0) {
                awardEarned[23 + roundDifficulty - 1] = 1;
                achievementDirty = true;
            }
            boolean fullMask = true;
            int slot = courseIndex;
            int group = 0;
        // mapRoute is read with 16 entries per group and 4 per slot. For example, group 1, slot 2,
        // cell 3 reads index 16 + 8 + 3 = 27. In mode 2, group 2 checks only 3 cells. The first
        // zero stops the scan.
        groupLoop:
            while (group < 3) {
                int cell = 0;
                while (true) {
                    if (cell >= (group == 2 && gameMode == 2 ? 3 : 4)) {
                        group++;
                        continue groupLoop;
                    }
                    if (mapRoute[(group << 4) + (slot << 2) + cell] == 0) {
                        fullMask = false;
                        break groupLoop;
                    }
                    cell++;
                }
            }
            // golferIndex must be below 2, which limits the write to itemOwned[2] or itemOwned[3].
            // Flag 14 below needs both of them.
            if (fullMask && golferIndex < 2 && golferUnlocked[golferIndex + 2] == 0) {
                golferUnlocked[golferIndex + 2] = 1;
                golferUnlockedAlert = true;
            }
            if (golferUnlocked[2] == 1 && golferUnlocked[3] == 1 && awardEarned[14] == 0) {
                awardEarned[14] = 1;
                achievementDirty = true;
            }
            if (awardEarned[15] == 0) {
                boolean stageCleared = true;
                int column = 0;
                int bit = 1;
            // This checks bit 1 and then bit 0 across five cells, at indices cell * 3 + bit. For
            // bit 1 that is 1, 4, 7, 10 and 13. A single zero leaves the achievement unearned.
            bitLoop:
                while (bit >= 0) {
                    int cell = 0;
                    while (true) {
                        if (cell >= 5) {
                            bit--;
                            continue bitLoop;
                        }
                        if (shopItemUnlocked[cell * 3 + bit] == 0) {
                            stageCleared = false;
                            break bitLoop;
                        }
                        cell++;
                    }
                }
                if (stageCleared) {
                    awardEarned[15] = 1;
                    achievementDirty = true;
                }
            }
            // This copies shopItemUnlocked 0..14 into modeProgress[1][27..41] and saves. gameMode is
            // always 2 here, because of the early return above.
            if (itemUnlockedAlert) {
                for (int cell = 0; cell < 15; cell++) {
                    if (gameMode == 2) {
                        modeProgress[gameMode - 1][cell + 27] = shopItemUnlocked[cell];
                    }
                }
                persistData(true);
                return;
            }
            return;
        }
    }

    private static String getPlayerName(int index) {
        return getText(sideNameIds[index]);
    }

    /**
     * Drops everything up to and including the first space, so "a b c" becomes "b c". Text with no
     * space is returned unchanged.
     */
    private static String stripPrefix(String text) {
        int spaceIndex;
        if ((spaceIndex = text.indexOf(" ")) >= 0) {
            return text.substring(spaceIndex + 1, text.length());
        }
        return text;
    }

    /**
     * sideStats packs three 4-bit fields. For 0x0321 the low, mid and high nibbles are 1, 2 and
     * 3.
     */
    private static int getLowNibble(int cell) {
        return (sideStats[cell] & 15);
    }

    private static int getMidNibble(int cell) {
        return ((sideStats[cell] >> 4) & 15);
    }

    private static int getHighNibble(int cell) {
        return ((sideStats[cell] >> 8) & 15);
    }

    /**
     * Scales a count out of 5 to a percentage, truncating: 3 gives 60. Nothing clamps it, so 7
     * gives 140.
     */
    private static int toPercent(int value) {
        return (value * 100) / 5;
    }

    /**
     * Five entries per group, with a 1-based index. Group 2, index 1 reads entry 10.
     */
    private static int lookupValue(int index, int group) {
        return packedStats[(group * 5) + (index - 1)];
    }

    private static int getBonusValue() {
        int kind;
        // The player position is shifted right by 16 to get the cell coordinates. The low nibble
        // of that cell picks the table, indexed by the high nibble of the selected cell.
        if ((kind = surfaceTypeAtPixel(shotOrigin[0] >> 16, shotOrigin[1] >> 16)) == 6) {
            return launchSpeeds[getHighNibble(currentSide)];
        }
        if (kind == 0) {
            return launchSpeedsIron[getHighNibble(currentSide)];
        }
        if (kind == 3) {
            return bonusTableC[getHighNibble(currentSide)];
        }
        if (kind == 3) {
            return bonusTableC[getHighNibble(currentSide)];
        }
        if (kind == 2) {
            return 68812;
        }
        return 91750;
    }

    /**
     * Kind 6 is shaded like kind 0. A match in primaryTraits wins over secondaryTraits, so when both
     * match the result is negative.
     */
    private static int getShadeOffset(int index) {
        int kind;
        if ((kind = surfaceTypeAtPixel(shotOrigin[0] >> 16, shotOrigin[1] >> 16)) == 6) {
            kind = 0;
        }
        if ((kind == 1 && primaryTraits[index] == 0) || (kind == 0 && primaryTraits[index] == 2) || (kind == 3 && primaryTraits[index] == 1)) {
            return -26214;
        }
        if ((kind == 1 && secondaryTraits[index] == 0) || (kind == 0 && secondaryTraits[index] == 2) || (kind == 3 && secondaryTraits[index] == 1)) {
            return 26214;
        }
        return 0;
    }

    /**
     * ballFlags always records the new state. State 0 resets the style and label from golferIndex.
     * State 4 leaves them as they are. Other states take both from tables selected by levelIndex2.
     */
    private static void setPlayerType(int cell, int state) {
        ballFlags[cell] = state;
        switch (state) {
            case 0:
                if (gameMode == 2) {
                    sideStats[cell] = baseStats;
                    sideNameIds[cell] = 21 + golferIndex;
                    return;
                } else if (gameMode == 1) {
                    sideStats[cell] = packedStats[golferIndex];
                    sideNameIds[cell] = 21 + golferIndex;
                    return;
                } else {
                    sideStats[cell] = packedStats[golferIndex];
                    sideNameIds[cell] = 21 + golferIndex;
                    return;
                }
            case 4:
                return;
            default:
                int base = soundQueueHead;
                if (unitSize(roundFormat) == 4) {
                    // groupTable is read as three equal rows. With a length of 15 the row stride
                    // is 5, so base 1 and state 2 read index 6.
                    sideStats[cell] = groupTable[base * (groupTable.length / 3) + (state - 1)];
                    sideNameIds[cell] = state + 21;
                    // These states read the label of the cell before, so cell must be at least 1
                    // here. A label that repeats that neighbour or cell 0 is bumped to state + 22,
                    // wrapping back to 21 past 24.
                    if (sideNameIds[cell] == sideNameIds[0] || sideNameIds[cell] == sideNameIds[cell - 1]) {
                        sideNameIds[cell] = state + 21 + 1 > 24 ? 21 : state + 21 + 1;
                        return;
                    }
                    return;
                } else {
                    sideStats[cell] = packedStats[base * 5 + (state - 1)];
                    // This branch starts labels at state + 20, one lower than the branch above,
                    // but a clash is still bumped to state + 22.
                    sideNameIds[cell] = state + 20;
                    if (sideNameIds[cell] == sideNameIds[0] || sideNameIds[cell] == sideNameIds[cell - 1]) {
                        sideNameIds[cell] = state + 21 + 1 > 24 ? 21 : state + 21 + 1;
                        return;
                    }
                    return;
                }
        }
    }

    /**
     * Everything up to 8, including zero and negative values, is class 0.
     */
    private static int clubClass(int value) {
        if (value <= 8) {
            return 0;
        }
        return 1;
    }

    private static int getGridValueA(int index) {
        return trajectory[currentSide][index];
    }

    private static int getGridValueB(int index) {
        return cacheB[currentSide][index];
    }

    private static boolean isHumanPlayer(int index) {
        if (getPlayerType(index) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Only states 1 through 5 count as active, so 0 and anything above 5 do not.
     */
    private static boolean isActiveCpuPlayer(int cell) {
        if (ballFlags[cell] < 1 || ballFlags[cell] > 5) {
            return false;
        }
        return true;
    }

    /**
     * Runs once per frame. A negative countdown means a result is waiting to be scored. That block
     * sets countdown to 30, so it runs only once per result. After that the countdown ticks down,
     * and the phase only moves on once layer 0 has finished and the countdown has reached zero.
     */
    private static void updateGame() {
        if (countdown < 0) {
            if (isHumanPlayer(currentSide)) {
                resultPoints = 0;
            }
            // A negative diff means strokeCount came in under the target. For example, 2 against a
            // target of 4 gives -2, which scores 600 and adds to eagleStreak. A positive diff costs
            // 100 per step.
            int diff = strokeCount - getPar(courseIndex, levelIndex2);
            String message = "";
            int messageId = 0;
            int fontStyle = 7;
            int fontColor = 105;
            int scoreDelta = 0;
            statusText2 = null;
            // A value of exactly 1 is scored before diff is looked at, so it wins over every case
            // in the switch.
            if (strokeCount == 1) {
                messageId = 120;
                fontStyle = 3;
                fontColor = 104;
                playSound(16);
                setPlayerAnimation(17, 1);
                if (isHumanPlayer(currentSide)) {
                    statCounters[2]++;
                    scoreDelta = 1000;
                    parStreak = 0;
                    birdieStreak = 0;
                    eagleStreak = 0;
                    if (awardEarned[20 + courseIndex] == 0 && gameMode != 0) {
                        awardEarned[20 + courseIndex] = 1;
                        achievementDirty = true;
                    }
                }
            } else {
                switch (diff) {
                    case -3:
                        // While alertShown is set, results from -3 to 0 all show message 133 and
                        // score 700 instead of their own reward. The flag is cleared further down,
                        // once scoring has run.
                        if (alertShown) {
                            messageId = 133;
                            queueSound(1);
                            setPlayerAnimation(17, 1);
                            if (isHumanPlayer(currentSide)) {
                                scoreDelta = 700;
                                if (awardEarned[7] == 0 && gameMode != 0) {
                                    awardEarned[7] = 1;
                                    // A first-time achievement swaps in its own message id. The
                                    // score delta is kept.
                                    messageId = 367;
                                    achievementDirty = true;
                                    break;
                                }
                            }
                        } else {
                            fontStyle = 3;
                            fontColor = 104;
                            messageId = 121;
                            queueSound(1);
                            setPlayerAnimation(17, 1);
                            if (isHumanPlayer(currentSide)) {
                                scoreDelta = 800;
                                parStreak = 0;
                                birdieStreak = 0;
                                eagleStreak = 0;
                            }
                        }
                        break;
                    case -2:
                        if (alertShown) {
                            messageId = 133;
                            queueSound(1);
                            setPlayerAnimation(17, 1);
                            if (isHumanPlayer(currentSide)) {
                                scoreDelta = 700;
                                if (awardEarned[7] == 0 && gameMode != 0) {
                                    awardEarned[7] = 1;
                                    messageId = 367;
                                    achievementDirty = true;
                                    break;
                                }
                            }
                        } else {
                            fontStyle = 0;
                            fontColor = 106;
                            messageId = 122;
                            queueSound(1);
                            setPlayerAnimation(17, 1);
                            if (isHumanPlayer(currentSide)) {
                                scoreDelta = 600;
                                eagleStreak++;
                                parStreak = 0;
                                birdieStreak = 0;
                                if (awardEarned[17] == 0 && gameMode != 0) {
                                    awardEarned[17] = 1;
                                    messageId = 361;
                                    achievementDirty = true;
                                }
                            }
                        }
                        break;
                    case -1:
                        if (alertShown) {
                            messageId = 133;
                            queueSound(1);
                            setPlayerAnimation(17, 1);
                            if (isHumanPlayer(currentSide)) {
                                scoreDelta = 700;
                                if (awardEarned[7] == 0 && gameMode != 0) {
                                    awardEarned[7] = 1;
                                    messageId = 367;
                                    achievementDirty = true;
                                    break;
                                }
                            }
                        } else {
                            fontStyle = 0;
                            fontColor = 106;
                            messageId = 123;
                            queueSound(1);
                            setPlayerAnimation(16, 1);
                            if (isHumanPlayer(currentSide)) {
                                scoreDelta = 400;
                                birdieStreak++;
                                parStreak = 0;
                                eagleStreak = 0;
                                if (awardEarned[13] == 0 && gameMode != 0) {
                                    awardEarned[13] = 1;
                                    messageId = 362;
                                    achievementDirty = true;
                                }
                            }
                        }
                        break;
                    case 0:
                        if (alertShown) {
                            messageId = 133;
                            queueSound(1);
                            setPlayerAnimation(17, 1);
                            if (isHumanPlayer(currentSide)) {
                                scoreDelta = 700;
                                if (awardEarned[7] == 0 && gameMode != 0) {
                                    awardEarned[7] = 1;
                                    messageId = 367;
                                    achievementDirty = true;
                                    break;
                                }
                            }
                        } else {
                            messageId = 124;
                            queueSound(1);
                            setPlayerAnimation(10, 1);
                            if (isHumanPlayer(currentSide)) {
                                scoreDelta = 200;
                                parStreak++;
                                birdieStreak = 0;
                                eagleStreak = 0;
                                if (awardEarned[6] == 0 && gameMode != 0) {
                                    awardEarned[6] = 1;
                                    messageId = 363;
                                    achievementDirty = true;
                                }
                            }
                        }
                        break;
                    case 1:
                        messageId = 125;
                        queueSound(0);
                        setPlayerAnimation(11, 1);
                        if (isHumanPlayer(currentSide)) {
                            scoreDelta = -100;
                            parStreak = 0;
                            birdieStreak = 0;
                            eagleStreak = 0;
                            break;
                        }
                        break;
                    case 2:
                        messageId = 126;
                        queueSound(0);
                        setPlayerAnimation(11, 1);
                        if (isHumanPlayer(currentSide)) {
                            scoreDelta = -200;
                            parStreak = 0;
                            birdieStreak = 0;
                            eagleStreak = 0;
                            break;
                        }
                        break;
                    case 3:
                        messageId = 127;
                        queueSound(0);
                        setPlayerAnimation(11, 1);
                        if (isHumanPlayer(currentSide)) {
                            scoreDelta = -300;
                            parStreak = 0;
                            birdieStreak = 0;
                            eagleStreak = 0;
                            break;
                        }
                        break;
                    default:
                        // Results beyond plus or minus 3 build their text from the size of diff.
                        // For example, diff 5 gives "5" plus text 128 and scores -500. Every diff
                        // below -3 scores a flat 600.
                        if (diff > 0) {
                            message = new StringBuffer().append(diff).append(getText(128)).toString();
                            setPlayerAnimation(11, 1);
                            queueSound(0);
                            if (isHumanPlayer(currentSide)) {
                                scoreDelta = -(diff * 100);
                                parStreak = 0;
                                birdieStreak = 0;
                                eagleStreak = 0;
                                break;
                            }
                        } else {
                            message = new StringBuffer().append(0 - diff).append(getText(129)).toString();
                            setPlayerAnimation(10, 1);
                            queueSound(1);
                            if (isHumanPlayer(currentSide)) {
                                scoreDelta = 600;
                                parStreak = 0;
                                birdieStreak = 0;
                                eagleStreak = 0;
                                break;
                            }
                        }
                        break;
                }
            }
            if (isHumanPlayer(currentSide) && !isOnGreen(shotOrigin)) {
                initRound(true);
                eventDone = 11;
                // This replaces the tier settings chosen in the switch, based only on the sign of
                // diff.
                if (diff <= 0) {
                    setPlayerAnimation(10, 1);
                } else {
                    setPlayerAnimation(11, 1);
                }
            }
            // Streak bonuses are paid only when a streak is exactly 3, 5, 7, 9, 11 or 18, and only
            // when depth is above 1. A streak of 4 adds nothing.
            if (depth > 1 && (birdieStreak > 2 || parStreak > 2 || eagleStreak > 2)) {
                if (parStreak == 3) {
                    scoreDelta += 400;
                } else if (parStreak == 5) {
                    scoreDelta += 600;
                } else if (parStreak == 7) {
                    scoreDelta += 800;
                } else if (parStreak == 9) {
                    scoreDelta += 1100;
                } else if (parStreak == 11) {
                    scoreDelta += 1500;
                } else if (parStreak == 18) {
                    scoreDelta += 5000;
                }
                if (birdieStreak == 3) {
                    scoreDelta += 800;
                } else if (birdieStreak == 5) {
                    scoreDelta += 1200;
                } else if (birdieStreak == 7) {
                    scoreDelta += 1600;
                } else if (birdieStreak == 9) {
                    scoreDelta += 2000;
                } else if (birdieStreak == 11) {
                    scoreDelta += 2400;
                } else if (birdieStreak == 18) {
                    scoreDelta += 10000;
                }
                if (eagleStreak == 3) {
                    scoreDelta += 1000;
                } else if (eagleStreak == 5) {
                    scoreDelta += 1500;
                } else if (eagleStreak == 7) {
                    scoreDelta += 2000;
                } else if (eagleStreak == 9) {
                    scoreDelta += 2500;
                } else if (eagleStreak == 11) {
                    scoreDelta += 3000;
                } else if (eagleStreak == 18) {
                    scoreDelta += 12500;
                }
            }
            if (isHumanPlayer(currentSide)) {
                if (alertShown) {
                    alertShown = false;
                }
                if (awardEarned[4] == 0) {
                    awardEarned[4] = 1;
                    achievementDirty = true;
                }
                // resultPoints is cleared at the top of the result block. It holds the delta only
                // when the selected slot is unset.
                resultPoints = scoreDelta;
            }
            if (messageId != 0) {
                message = getText(messageId);
            }
            // diff + 4 maps the results -3..3 onto 1..7. Results outside that range pass values
            // outside 1..7.
            setPrimaryFont(cursorLayer, diff + 4);
            showAnimatedText(message, 160, 94, 3, fontStyle, fontColor, 20);
            countdown = 30;
            persistData(true);
        }
        if (countdown > 0) {
            countdown--;
        }
        // The first pass leaves countdown at 29, so this fires on the tenth update after a result
        // that met its target.
        if (isHumanPlayer(currentSide) && strokeCount - getPar(courseIndex, levelIndex2) <= 0 && countdown == 20) {
            queueSound(4);
        }
        if (!isLayerDone(0)) {
            resumeIfIdle();
            return;
        }
        // The phase changes only after layer 0 is done and the countdown has expired.
        if (countdown <= 0) {
            playState = 19;
            statusText2 = null;
        }
    }

    /**
     * levelData is filled from sections 4..10 and levelMasks from sections 11..17, seven of each.
     * The resource stays open until both sprites are loaded.
     */
    private static void loadClubTablesAndSky() {
        openPack("/10");
        for (int index = 0; index <= 6; index++) {
            levelData[index] = readSectionBytes(index + 4);
            levelMasks[index] = readSectionBytes(index + 11);
        }
        // The ball sprite frame comes from courseTypes at courseIndex.
        ballSprite = loadSprite(0 + courseTypes[courseIndex], 1, true, true);
        cannonSprite = loadSprite(3, 0, false, false);
        closeResource();
    }

    // ---- from GameCanvas.9.java ----

  /**
   * Reads a sprite from a resource section and builds an Image of every module at each of the
   * scale factors.
   */
  private static SpriteSheet loadLayer(int layerIndex) {
    byte[] reloadImage = readSectionBytes(layerIndex);
    // An empty section gives null rather than a sheet.
    if (reloadImage.length == 0) {
      return null;
    }
    ScaledImageSet layer = new ScaledImageSet();

    layer.load(reloadImage, 0);

    // Rescale frames...
    final int[] scales = scalePct;

    // This shares the scalePct array itself, not a copy.
    layer.scales = scales;
    layer.images = new Image[scales.length][];

    // For each new scale...
    for (int scaleIdx = 0; scaleIdx < scales.length; scaleIdx++) {
      // Allocate the image array for this scale...
      layer.images[scaleIdx] = new Image[layer.moduleCount];

      // For each module...
      for (int cellIdx = 0; cellIdx < layer.moduleCount; cellIdx++) {
        {
          // Find the scaled size this module needs across all frames that use it
          final int scale = scales[scaleIdx];

          // Scales are 8.8 fixed point, where 256 is 1:1. A 16-pixel module at scale 384 starts as
          // 24 wide, then grows to the widest placement found below.
          ScaledImageSet.targetWidth = layer.getModuleWidth(cellIdx) * scale >> 8;
          ScaledImageSet.targetHeight = layer.getModuleHeight(cellIdx) * scale >> 8;
          for (int row = 0; row < layer.getFrameCount(); row++) {
            for (int col = 0; col < layer.getModuleCount(row); col++) {
              final int placement = layer.frameModuleStart[row] + col;
              final int placeFlags = layer.frameModuleFlags[placement] & 0xFF;
              final int cell;
              if ((cell = layer.frameModuleIds[placement] & 0xFF) == cellIdx) {
                int cx = layer.getModuleX(placement);
                int cy = layer.getModuleY(placement);
                int cw = layer.getModuleWidth(cell);
                int ch = layer.getModuleHeight(cell);
                if ((placeFlags & 0x01) != 0) {
                  // A horizontal flip mirrors the placement about x=0. cx 2 with width 10 becomes
                  // -12, so the module spans -12..-2.
                  cx = -(cx + cw);
                }
                if ((placeFlags & 0x02) != 0) {
                  cy = -(cy + ch);
                }
                // From here cw and ch hold the right and bottom edges, not sizes.
                cw += cx;
                ch += cy;
                // Each edge is scaled on its own, so the span can round one pixel wider than the
                // scaled size. With scale 384, cx 1 and width 3, the edges are 1 and 6, a span of
                // 5, while 3*384>>8 is 4. The tile size keeps the largest span.
                int x1 = cx * scale >> 8, y1 = cy * scale >> 8, x2 = cw * scale >> 8, y2 = ch * scale >> 8;
                ScaledImageSet.targetWidth = (ScaledImageSet.targetWidth < x2 - x1) ? x2 - x1 : ScaledImageSet.targetWidth;
                ScaledImageSet.targetHeight = (ScaledImageSet.targetHeight < y2 - y1) ? y2 - y1 : ScaledImageSet.targetHeight;
              }
            }
          }
        }
        // Decompress the bitmap data into the temporary array...
        final int w = layer.getModuleWidth(cellIdx),
                h = layer.getModuleHeight(cellIdx);
        byte[] input = layer.pixelData;
        int readPos = layer.offsets[cellIdx];
        int pixels = w * h;

        // One buffer is shared by every module and every call, allocated on first use.
        if (SpriteSheet.tempPixels == null) {
          SpriteSheet.tempPixels = new int[40960];
        }
        // Warning text for a module larger than the temporary buffer (built but never shown)
        if (pixels > SpriteSheet.tempPixels.length) {
          new StringBuffer().append("DecodeImage_Algorithm: Module WxH > temp_int.length (").append(w).append(" x ").append(h).append(" = ").append(pixels).append(" > ").append(SpriteSheet.tempPixels.length).append(")! Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
        }


        if (layer.palettes != null) {
          final int[] p = layer.palettes[layer.getPalette()];
          if (p != null) {
            int color, count, writePos = 0;

            // ... Determine how to extract the pixels
            if (layer.encoding == 25840) {
              // ... For an RLE decoding ...
              while (writePos < pixels) {
                // ... Get the next group's color and run length; the color fills (length + 1) pixels
                color = p[(count = input[readPos++] & 0xFF) & layer.maskBits];
                // The masked low bits select the palette color and the shifted high bits give the
                // count. The loop below writes count + 1 pixels, so a count of 0 still writes one
                // pixel.
                count >>= layer.shiftBits;
                while (count-- >= 0) {
                  SpriteSheet.tempPixels[writePos++] = color;
                }
              }
            } else if (layer.encoding == 10225) {
              // ... For a hybrid decoding ...
              while (writePos < pixels) {
                // A byte above 127 is a run header for count-128 copies of the next byte's color.
                // Otherwise the byte itself is the palette index, which limits single pixels to
                // entries 0..127.
                if ((count = input[readPos++] & 0xFF) > 127) {
                  // Repeated color, run length in the low seven bits
                  color = p[input[readPos++] & 0xFF];
                  count -= 128;
                  while (count-- > 0) {
                    SpriteSheet.tempPixels[writePos++] = color;
                  }
                } else {
                  // Single pixel given by its palette index
                  SpriteSheet.tempPixels[writePos++] = p[count];
                }
              }
            } else if (layer.encoding == 22258) {
              // ... For an RLE overlap decoding ...
              int alpha;

              // All indices are moved back one so the pre-increments below land on the first
              // element. The do-while loops write at least one pixel per group.
              readPos--;
              writePos--;
              pixels--;
              while (writePos < pixels) {
                if ((alpha = input[++readPos] & 0xFF) > 127) {
                  count = alpha - 128;
                  do {
                    SpriteSheet.tempPixels[++writePos] = p[input[++readPos] & 0xFF];
                  } while (--count > 0);
                } else {
                  color = p[input[++readPos] & 0xFF];
                  do {
                    SpriteSheet.tempPixels[++writePos] = color;
                  } while (--alpha > 0);
                }
              }
            } else if (layer.encoding == 5632) {
              // ... For a two pixel decoding ...
              int paddedPixels = pixels + ((pixels & 0x01) == 0 ? 0 : 2); // Round up the number of pixels...
              byte b;

              count = paddedPixels >> 1;
              while (--count >= 0) {
                b = input[readPos++];
                SpriteSheet.tempPixels[writePos++] = p[b >> 4 & 0x0F];
                SpriteSheet.tempPixels[writePos++] = p[b & 0x0F];
              }
            } else if (layer.encoding == 1024) {
              // ... For a four pixel decoding ...
              int paddedPixels = pixels + ((pixels & 0x03) == 0 ? 0 : 4); // Round up the number of pixels...
              byte b;

              count = paddedPixels >> 2;
              while (--count >= 0) {
                b = input[readPos++];
                // The leftmost pixel is in the top two bits. The masks remove sign extension from
                // the signed byte.
                SpriteSheet.tempPixels[writePos++] = p[b >> 6 & 0x03];
                SpriteSheet.tempPixels[writePos++] = p[b >> 4 & 0x03];
                SpriteSheet.tempPixels[writePos++] = p[b >> 2 & 0x03];
                SpriteSheet.tempPixels[writePos++] = p[b & 0x03];
              }
            } else if (layer.encoding == 512) {
              // ... For an eight pixel decoding ...
              int paddedPixels = pixels + ((pixels & 0x07) == 0 ? 0 : 8); // Round up the number of pixels...
              byte b;

              count = paddedPixels >> 3;
              while (--count >= 0) {
                b = input[readPos++];
                SpriteSheet.tempPixels[writePos++] = p[b >> 7 & 0x01];
                SpriteSheet.tempPixels[writePos++] = p[b >> 6 & 0x01];
                SpriteSheet.tempPixels[writePos++] = p[b >> 5 & 0x01];
                SpriteSheet.tempPixels[writePos++] = p[b >> 4 & 0x01];
                SpriteSheet.tempPixels[writePos++] = p[b >> 3 & 0x01];
                SpriteSheet.tempPixels[writePos++] = p[b >> 2 & 0x01];
                SpriteSheet.tempPixels[writePos++] = p[b >> 1 & 0x01];
                SpriteSheet.tempPixels[writePos++] = p[b & 0x01];
              }
            } else if (layer.encoding == 22018) {
              // ... and finally for no compression decoding...
              while (--pixels >= 0) {
                SpriteSheet.tempPixels[writePos++] = p[input[readPos++] & 0xFF];
              }
            } else {
              new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(Integer.toHexString(layer.encoding));
            }
          }
        }

        // Rescale the temp array to the specified scale...
        ScaledImageSet.rescale(SpriteSheet.tempPixels, layer.getModuleWidth(cellIdx), layer.getModuleHeight(cellIdx), scales[scaleIdx]);

        // Create the module image...
        layer.images[scaleIdx][cellIdx] = Image.createRGBImage(SpriteSheet.tempPixels, ScaledImageSet.targetWidth, ScaledImageSet.targetHeight, true);
      }
    }
    layer.freeSource();
    return layer;
  }

  /**
   * Set the new set of tile images and their associated anchor points and flags, and the number of
   * images.
   */
  private static void resizeLayer(SpriteSheet sprBank, int numImages, short[] indices) {
    final int numIndices = indices.length;

    // Every new entry takes the values of the first module.
    final short[] offsetX = new short[numImages],
            offsetY = new short[numImages];
    byte[] cellFlags;
    cellFlags = new byte[numImages];
    for (int i = 0; i < numImages; i++) {
      offsetX[i] = ((short) sprBank.getModuleWidth(0));
      offsetY[i] = ((short) sprBank.getModuleHeight(0));
      cellFlags[i] = (byte) sprBank.moduleFlags(0);
    }
    sprBank.moduleWidths = offsetX;
    sprBank.moduleHeights = offsetY;
    sprBank.moduleAttrs = cellFlags;

    // Drop all unused image frames and sort the rest in the new order...
    final Image[] imageFrames = new Image[numImages];
    // indices must not be longer than numImages. A negative index leaves a null image and a zero
    // offset.
    for (int i = 0; i < numIndices; i++) {
      if (indices[i] >= 0) {
        imageFrames[i] = sprBank.frameImages[sprBank.getPalette()][indices[i]];
      }
    }
    // Only the current palette's frame array is replaced.
    sprBank.frameImages[sprBank.getPalette()] = imageFrames;

    // Resort offsets into the image data the same way...
    final int[] newOffsets = new int[numImages];
    for (int i = 0; i < numIndices; i++) {
      if (indices[i] >= 0) {
        newOffsets[i] = sprBank.offsets[indices[i]];
      }
    }
    sprBank.offsets = newOffsets;

    // Resize the image frames...
    sprBank.moduleCount = numImages;
  }

  private static void fillLayer(short[] frames, int newSize) {
    // The palette is set first because buildModuleImages is given getPalette().
    activeTiles.setPalette(courseTypes[courseIndex]);
    // Add each frame from the image resource...
    for (int i = 0; i < frames.length; i++) {
      if (frames[i] >= 0) {
        activeTiles.buildModuleImages(activeTiles.getPalette(), frames[i], frames[i], -1);
      }
    }
    // And resort the offsets...
    resizeLayer(activeTiles, newSize, frames);
  }

  // Adds one pending tile per call; the call just past the last tile finishes the layer
  // and frees the load data.
  private static void advanceLoad(int loadSize) {
    // pendingTiles is null once loading has finished, so later calls do nothing.
    if (pendingTiles == null) {
      return;
    }
    if (loadSize <= pendingTiles.length) {
      frontLayer.setPalette(courseTypes[courseIndex]);
      if (loadSize < pendingTiles.length) {
        if (pendingTiles[loadSize] >= 0) {
          frontLayer.buildModuleImages(frontLayer.getPalette(), pendingTiles[loadSize], pendingTiles[loadSize], -1);
        }
      } else {
        if (pendingTiles.length != loadSize) {
          return;
        }
        // The layer grows to hardModeTimer entries. Entries past pendingTiles come from the cache loop
        // below.
        resizeLayer(frontLayer, hardModeTimer, pendingTiles);
        int skipColor = pendingTiles.length;

        // Each key packs two 2-bit values and two 14-bit indices; the value holds the target frame.
        for (Enumeration e = groundVariants.keys(); e.hasMoreElements();) {
          final Integer tilesKey = (Integer) e.nextElement();
          final Integer pair = (Integer) groundVariants.get(tilesKey);
          // Key layout, high to low: 2 bits transp, 2 bits effects, 14 bits index1, 14 bits
          // index2. For example, 0x40004003 gives transp 1, effects 0, index1 1, index2 3. The
          // masks also strip sign extension from the top bits.
          final int transp = (tilesKey.intValue() >> 30) & 0x03,
                  effects = (tilesKey.intValue() >> 28) & 0x03,
                  index1 = (tilesKey.intValue() >> 14) & 0x3FFF,
                  index2 = (tilesKey.intValue()) & 0x3FFF,
                  frame = (pair.intValue()) & 0xFFFF;
          buildShadedTile(frontLayer, (short) index2, animMap[index1], frame, effects, transp);
          // Cached frames are numbered from pendingTiles.length upward, so the frame value minus
          // that count is the slot in biases.
          biases[frame - skipColor] = baseIndices[index2];
        }
        frontLayer.freeSource();

        // Now it is safe to unlink some objects...
        animMap = null;
        bgSprite = null;
        pendingTiles = null;
        System.gc();
      }
    }
  }

  // Opens resource "/8", picks the per-tile bytes of sections 6 and 4 and loads sprites 0 and 2.
  private static short[] loadTables(short[] frames, short[] infos) {
    byte[] sectionBytes;

    try {
      // Every exception is swallowed, so lookupFlags or blockData may be left unset or partly
      // filled. Entries with a negative index stay 0.
      openPack("/8");
      sectionBytes = readSectionBytes(6);
      // One byte of section 6 per entry of infos...
      lookupFlags = new byte[infos.length];
      for (int i = 0; i < infos.length; i++) {
        if (infos[i] >= 0) {
          lookupFlags[i] = sectionBytes[infos[i]];
        }
      }

      activeTiles = loadSprite(0, 1, false, true);
      bgSprite = loadSprite(2, 1, false, true);

      sectionBytes = readSectionBytes(4);

      // One byte of section 4 per entry of frames...
      blockData = new byte[frames.length];
      for (int i = 0; i < frames.length; i++) {
        if (frames[i] >= 0) {
          blockData[i] = sectionBytes[frames[i]];
        }
      }

    } catch (Exception e) {
    }

    return frames;
  }

  private static short[] initLayers(short[] infos) {
    // This reads from the resource opened by loadTables, so that call must come first. The
    // resource is closed only after sprite 1 is loaded.
    overlayLayer = loadSprite(3, 1, false, true);

    // Set the initial base tile numbers...
    baseIndices = new short[infos.length];
    // baseIndices is a copy, so later edits to infos do not reach it.
    System.arraycopy(infos, 0, baseIndices, 0, infos.length);
    try {
      frontLayer = loadSprite(1, 1, false, true);
      closeResource();

      System.gc();

    } catch (Exception e) {
    }
    return infos;
  }

  // Reads little-endian shorts starting after a 5-byte header.
  private static short[] bytesToShorts(byte[] bytes) {
    int count;
    // A trailing odd byte is ignored: 10 bytes give 2 shorts, taken from bytes 5..8.
    short[] shorts = new short[count = (bytes.length - 5) / 2];
    int readPos = 5;
    for (int i = 0; i < count; i++) {
      // Low byte first: 0x34 then 0x12 gives 0x1234.
      shorts[i] = (short) ((bytes[readPos++] & 0xFF) + ((bytes[readPos++] & 0xFF) << 8));
    }
    return shorts;
  }

  private static void clearInvalid(short[] frames, byte[] aliases) {
    for (int i = 0; i < aliases.length; i++) {
      // The alias is read unsigned, so frames needs more entries than the largest alias. An alias
      // already at -1 is read as 255.
      if (frames[aliases[i] & 0xFF] < 0) {
        aliases[i] = -1;
      }
    }
  }

  // Reverses the order of the bytes within each row.
  private static byte[] transposeBytes(byte[] rows, int width, int height) {
    final byte[] reversed = new byte[rows.length];
    int out = 0;
    for (int row = 0; row < height; row++) {
      // src starts one past the row's end, so row [a,b,c] comes out as [c,b,a].
      int src = (row + 1) * width;
      for (int col = 0; col < width; col++) {
        src--;
        reversed[out++] = rows[src];
      }
    }
    return reversed;
  }

  // Unpacks 2-bit pixels, mirrors each row, flips the low bit and packs them again.
  private static byte[] xorTwoBitPixels(byte[] packed, int width, int height) {
    int count;
    final byte[] pixels = new byte[count = width * height];
    for (int i = 0; i < count; i++) {
      // Pixel i sits in byte i>>2, with the leftmost pixel in the top two bits.
      pixels[i] = (byte) ((packed[i >> 2] >> 6 - ((i & 0x03) << 1)) & 0x03);
    }
    final byte[] mirrored = transposeBytes(pixels, width, height);
    final byte[] repacked = new byte[packed.length];
    for (int i = 0; i < mirrored.length; i++) {
      // += works because repacked starts zeroed and each 2-bit slot is written once. ^1 swaps values
      // 0 with 1 and 2 with 3.
      repacked[i / 4] += ((mirrored[i] & 0x03) ^ 1) << 6 - ((i & 0x03) << 1);
    }
    return repacked;
  }

  // Reverses the order of the shorts within each row.
  private static short[] transposeShorts(short[] rows, int width, int height) {
    final short[] reversed = new short[rows.length];
    int out = 0;
    for (int row = 0; row < height; row++) {
      int src = (row + 1) * width;
      for (int col = 0; col < width; col++) {
        src--;
        reversed[out++] = rows[src];
      }
    }
    return reversed;
  }

  // Packs each 16x16 module of the background sprite into 16 row masks,
  // one bit set per pixel whose value is 128.
  private static void buildTileBits(short[] frames) {
    // Sixteen row masks per frame. Frames with a negative entry keep all-zero rows.
    altTiles = new short[16 * frames.length];
    for (int i = 0; i < frames.length; i++) {
      final short s;
      if ((s = frames[i]) >= 0) {
        final int rowBase = i << 4;
        final int[] modulePixels = bgSprite.getModulePixels(s);
        for (int y = 0; y < 16; y++) {
          short data = 0;
          for (int x = 0; x < 16; x++) {
            // The index works out to y*16+x. The first pixel of a row ends up in bit 15, and only
            // the low byte of each value is compared with 128.
            data = ((short) (((short) (data << 1)) | ((modulePixels[((y << 4) / 16 << 4) + (x << 4) / 16] & 0xFF) == 128 ? 1 : 0)));
          }
          altTiles[rowBase + y] = data;
        }
      }
    }
  }

    // ---- from GameCanvas.10.java ----

    /**
     * Runs one numbered step of level loading. Steps 0, 3 and 70 to 73 act directly, 1, 2 and 69
     * do nothing, and 4 to 68 are the staged course load. Any exception only prints its stack
     * trace and ends the step early, and the caller is not told.
     */
    private static void runLoadStep(int step) {
        try {
            switch (step) {
                case 0: {
                    depth = findUnplayedHole();
                    dirty2 = false;
                    SoundPlayer.enqueueStop();
                    releaseResources();
                    // Each openPack is paired with a closeResource before the next open. The
                    // one exception is the "/N" course file opened in load step 1, which stays
                    // open until load step 3.
                    openPack("/9");
                    holePicture = loadSprite(1 + getCurrentHoleId(), 1, false, false);
                    holePicture.buildModuleImages(0, 0, -1, -1);
                    holePicture.freeSource();
                    closeResource();
                    openPack("/9");
                    gameLayer = loadSprite(0, 1, false, false);
                    bar = new Sprite(gameLayer, 0, 0, null);
                    // The same cell index picks the gameLayer cell and the background sequence, so
                    // the two always show the same cell.
                    int cellIndex = getCurrentHoleId();
                    gameLayer.buildFrameImages(0, cellIndex);
                    gameLayer.freeSource();
                    bar.setSequence(cellIndex);
                    bar.setPosition(barWidth, barHeight);
                    closeResource();
                    openPack("/12");
                    spriteSheets[2] = loadSprite(2, 0, false, false);
                    spriteSheets[1] = loadSprite(1, 0, false, false);
                    spriteSheets[0] = loadSprite(0, 0, false, false);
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
                    setViewMode(-1);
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
                        trajectory[i] = readUShortArray(levelMasks[nibble], 11);
                    }
                    startHole(false);
                    return;
                case 72:
                    dirtyFlags = -1;
                    return;
                case 73:
                    // With sound off, currentMusic still receives the id that would have been
                    // played.
                    playMusic(17 + courseTypes[courseIndex], true);
                    if (!soundEnabled) {
                        currentMusic = 17 + courseTypes[courseIndex];
                    }
                    initHoleIntro();
                    setPhase(15);
                    break;
                default:
                    // Steps 4..68 map to load steps 0..64 (courseStep = step - 4). Load steps 6,
                    // 11..61 and any others without a case only do the tile preparation below, if
                    // in range.
                    if (step >= 4 && step <= 68) {
                        int cellIndex = getCurrentHoleId();
                        int courseStep = step - 4;
                        try {
                            switch (courseStep) {
                                case 0:
                                    titleSprites.freeSource();
                                    titleSprites = null;
                                    menuIcons.freeSource();
                                    menuIcons = null;
                                    if (loadoutIcons != null) {
                                        loadoutIcons.release(0, 0);
                                    }
                                    openPack("/7");
                                    mapImage = loadSprite(0, 1, false, false);
                                    break;
                                case 1: {
                                    int type = courseTypes[courseIndex];
                                    // Types 3 and 4 share the type 1 layer, so loadLayer receives
                                    // 1, 2 or 3. The frame lists below test the raw value, so
                                    // types 3 and 4 append no frames to spriteSheets[0].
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
                                    if (courseTypes[courseIndex] == 2) {
                                        spriteSheets[0].setAlpha(0, 255);
                                        spriteSheets[0].buildFrameImages(0, 10);
                                        spriteSheets[0].buildFrameImages(1, 10);
                                        spriteSheets[0].buildFrameImages(0, 13);
                                        spriteSheets[0].buildFrameImages(1, 13);
                                        spriteSheets[0].setAlpha(0, 102);
                                        spriteSheets[0].buildFrameImages(0, 24);
                                        spriteSheets[0].buildFrameImages(0, 27);
                                    } else if (courseTypes[courseIndex] == 0) {
                                        spriteSheets[0].setAlpha(0, 255);
                                        for (int i = 0; i < 5; i++) {
                                            spriteSheets[0].buildFrameImages(0, i + 4);
                                            spriteSheets[0].buildFrameImages(1, i + 4);
                                        }
                                        spriteSheets[0].buildFrameImages(0, 13);
                                        spriteSheets[0].buildFrameImages(1, 13);
                                        spriteSheets[0].setAlpha(0, 102);
                                        for (int i = 0; i < 5; i++) {
                                            spriteSheets[0].buildFrameImages(0, i + 18);
                                        }
                                        spriteSheets[0].buildFrameImages(0, 27);
                                    } else if (courseTypes[courseIndex] == 1) {
                                        spriteSheets[0].setAlpha(0, 255);
                                        for (int i = 0; i < 3; i++) {
                                            spriteSheets[0].buildFrameImages(0, i + 0);
                                            spriteSheets[0].buildFrameImages(1, i + 0);
                                        }
                                        spriteSheets[0].buildFrameImages(0, 13);
                                        spriteSheets[0].buildFrameImages(1, 13);
                                        spriteSheets[0].setAlpha(0, 102);
                                        for (int i = 0; i < 3; i++) {
                                            spriteSheets[0].buildFrameImages(0, i + 14);
                                        }
                                        spriteSheets[0].buildFrameImages(0, 27);
                                    }
                                    spriteSheets[0].freeSource();
                                    spriteSheets[1].setAlpha(0, 178);
                                    spriteSheets[1].buildModuleImages(0, 0, -1, -1);
                                    spriteSheets[1].freeSource();
                                    spriteSheets[2].setAlpha(0, 102);
                                    spriteSheets[2].buildFrameImages(0, 9);
                                    spriteSheets[2].buildFrameImages(0, 10);
                                    spriteSheets[2].buildFrameImages(0, 11);
                                    spriteSheets[2].setAlpha(0, 255);
                                    for (int i = 0; i < spriteSheets[2].getFrameCount(); i++) {
                                        spriteSheets[2].buildFrameImages(0, i);
                                    }
                                    spriteSheets[2].freeSource();
                                    closeResource();
                                    openPack("/1");
                                    // cheatMode is true only while infoLayer loads. An exception
                                    // here leaves it set, because the catch below does not reset
                                    // it.
                                    cheatMode = true;
                                    // One bit per type: type 2 passes 4.
                                    infoLayer = loadSprite(1, 1 << courseTypes[courseIndex], true, true);
                                    closeResource();
                                    cheatMode = false;
                                    // Each course file holds 9 cells with 10 sections each. For
                                    // example, cell 10 opens "/4" and sets animCounter to 10, so
                                    // sections 10..19 are read in load step 3. The file stays open
                                    // until that step closes it.
                                    openPack("/" + (3 + cellIndex / 9));
                                    animCounter = cellIndex % 9 * 10;
                                    break;
                                }
                                case 2: {
                                    int layer = getCurrentHoleId() + 1;
                                    heights = new short[mapImage.getModuleWidth(layer) * mapImage.getModuleHeight(layer)];
                                    // Only the low byte of each pixel (the blue channel) is kept
                                    // as the height, giving 0..255.
                                    int[] rgb = (int[]) mapImage.getModulePixels(layer);
                                    for (int i = 0; i < heights.length; i++) {
                                        heights[i] = (short) (rgb[i] & 0xff);
                                    }
                                    // Type 2 courses are mirrored, so the height map is transposed
                                    // with the image's original width and height.
                                    if (courseTypes[courseIndex] == 2) {
                                        heights = transposeShorts(heights, mapImage.getModuleWidth(layer), mapImage.getModuleHeight(layer));
                                    }
                                    gridCols = mapImage.getModuleWidth(layer) + 1;
                                    gridRows = mapImage.getModuleHeight(layer) + 1;
                                    // grid is one cell larger than the image; the last row and column repeat
                                    short[] grid = new short[gridCols * gridRows];
                                    int imageWidth = mapImage.getModuleWidth(layer);
                                    int imageHeight = mapImage.getModuleHeight(layer);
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
                                    collisionBytes = readSectionBytes(7 + animCounter);
                                    chunkData = readSectionBytes(8 + animCounter);
                                    eventBytes = readSectionBytes(9 + animCounter);
                                    // Width and height are unsigned bytes, so each is 0..255
                                    // cells. The mirrored versions below use the same pair.
                                    startCol = mapWidth = headerBytes[0] & 255;
                                    courseRows = mapRows = headerBytes[1] & 255;
                                    // For mirrored courses, the one-byte-per-cell layers are
                                    // transposed and the 2-bit-per-cell layers go through
                                    // xorTwoBitPixels. The two kinds must not be swapped.
                                    if (courseTypes[courseIndex] == 2) {
                                        cellIds = transposeBytes(cellIds, startCol, courseRows);
                                        cellRotation = xorTwoBitPixels(cellRotation, startCol, courseRows);
                                        descBytes = transposeBytes(descBytes, startCol, courseRows);
                                        collision = xorTwoBitPixels(collision, startCol, courseRows);
                                        collisionBytes = transposeBytes(collisionBytes, startCol, courseRows);
                                        chunkData = xorTwoBitPixels(chunkData, startCol, courseRows);
                                    }
                                    // Closes the course file opened in load step 1.
                                    closeResource();
                                    break;
                                case 4: {
                                    Vector points = new Vector();
                                    hitRectCount = 0;
                                    objectRowCount = 0;
                                    objectRows = new int[800][];
                                    decorationCount = 0;
                                    decorationSprites = new Sprite[100];
                                    decorationPos = new int[100][2];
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
                                        if (courseTypes[courseIndex] == 2) {
                                            // Mirrors x about the course width. For example, with
                                            // mapWidth 20 (320 pixels), x 50 becomes 270.
                                            fields[1] = 16 * mapWidth - fields[1];
                                        }
                                        // positions are converted to 16.16 fixed point
                                        switch (fields[0]) {
                                            case 1:
                                                // Only the start matching the current difficulty is
                                                // kept. When courseIndex is 4, every start record is
                                                // taken and the last one wins.
                                                if (fields[3] != difficulty && courseIndex != 4) {
                                                    continue;
                                                }
                                                teePos = new int[3];
                                                // (v << 16 << 4) / 16 equals v << 16 while v stays
                                                // within -2048..2047; outside that range the shift
                                                // overflows. For example, 3 becomes 196608.
                                                teePos[0] = (fields[1] << 16 << 4) / 16;
                                                teePos[1] = (fields[2] << 16 << 4) / 16;
                                                continue;
                                            case 2:
                                                objectRows[objectRowCount] = new int[11];
                                                objectRows[objectRowCount][0] = (fields[1] << 16 << 4) / 16;
                                                objectRows[objectRowCount][1] = (fields[2] << 16 << 4) / 16;
                                                objectRows[objectRowCount][3] = fields[3];
                                                objectRows[objectRowCount][9] = fields[4];
                                                objectRows[objectRowCount][4] = fields[5];
                                                objectRows[objectRowCount][10] = fields[6];
                                                if (courseTypes[courseIndex] == 2) {
                                                    // Mirroring flips bit 0 of the flags. Kinds 0 and 1
                                                    // then have that bit cleared whatever its value.
                                                    objectRows[objectRowCount][10] ^= 1;
                                                }
                                                if (objectRows[objectRowCount][3] == 0 || objectRows[objectRowCount][3] == 1) {
                                                    objectRows[objectRowCount][10] &= 0xfe;
                                                }
                                                if (courseTypes[courseIndex] == 2 && objectRows[objectRowCount][3] == 0 && objectRows[objectRowCount][9] != 13) {
                                                    objectRows[objectRowCount][9] = 10;
                                                }
                                                if (objectRows[objectRowCount][3] == 1) {
                                                    // The last kind 1 record sets pinPos, which is
                                                    // later copied into courseWaypoints[0].
                                                    pinPos = new int[3];
                                                    pinPos[0] = objectRows[objectRowCount][0];
                                                    pinPos[1] = objectRows[objectRowCount][1];
                                                }
                                                objectRowCount++;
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
                                                if (hitRectCount < 10) {
                                                    hitRects[hitRectCount << 2] = (fields[1] << 16 << 4) / 16;
                                                    hitRects[(hitRectCount << 2) + 1] = (fields[2] << 16 << 4) / 16;
                                                    hitRects[(hitRectCount << 2) + 2] = (fields[3] << 16 << 4) / 16;
                                                    hitRects[(hitRectCount << 2) + 3] = (fields[4] << 16 << 4) / 16;
                                                    hitRectCount++;
                                                }
                                                continue;
                                            case 9:
                                                // At most decorationSprites.length (100) balls are kept.
                                                // The sprite sheet is spriteSheets[fields[3] + 8].
                                                if (decorationCount < decorationSprites.length) {
                                                    Sprite ball = new Sprite(spriteSheets[fields[3] + 8], 0, 0, null);
                                                    ball.flags = fields[5];
                                                    ball.setSequence(fields[4]);
                                                    decorationSprites[decorationCount] = ball;
                                                    decorationPos[decorationCount][0] = (fields[1] << 16 << 4) / 16;
                                                    decorationPos[decorationCount][1] = (fields[2] << 16 << 4) / 16;
                                                    decorationCount++;
                                                }
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                    // Slot 0 is reserved for the target point, and the collected
                                    // points fill slots 1 and up in file order.
                                    courseWaypoints = new int[waypointCount = points.size() + 1][];
                                    for (int i = 1; i < courseWaypoints.length; i++) {
                                        courseWaypoints[i] = (int[]) points.elementAt(i - 1);
                                    }
                                    // order the points by their y coordinate
                                    for (int i = waypointCount - 1; i >= 1; i--) {
                                        // After each pass, courseWaypoints[i] holds the largest y among
                                        // slots 1..i, giving ascending y. Slot 0 is left out.
                                        for (int j = i - 1; j >= 1; j--) {
                                            if (courseWaypoints[i][1] < courseWaypoints[j][1]) {
                                                for (int k = 0; k < 3; k++) {
                                                    int swap = courseWaypoints[i][k];
                                                    courseWaypoints[i][k] = courseWaypoints[j][k];
                                                    courseWaypoints[j][k] = swap;
                                                }
                                            }
                                        }
                                    }
                                    courseWaypoints[0] = new int[3];
                                    // Relies on a kind 1 record having set pinPos. teePos,
                                    // used just below, likewise needs a kind 1 start record.
                                    copyVec3(courseWaypoints[0], pinPos);
                                    eventBytes = null;
                                    sortRows();
                                    bannerOffset = holePicture.getModuleX(0);
                                    hitHeight = holePicture.getModuleY(0);
                                    stepX = absValue(teePos[1] - pinPos[1]);
                                    stepY = absValue(holePicture.getModuleY(0, 0 + difficulty) - holePicture.getModuleY(0, 3));
                                    speedFixed = divFixed(stepY << 16, stepX);
                                    holePictureOffsetX = absValue(holePicture.getModuleX(0, 0 + difficulty)) - (divFixed(speedFixed, teePos[0]) >> 16);
                                    holePictureOffsetY = absValue(holePicture.getModuleY(0, 0 + difficulty)) - (divFixed(speedFixed, teePos[1]) >> 16);
                                    if (courseTypes[courseIndex] == 2) {
                                        holePictureOffsetX = -absValue(holePicture.getModuleX(0, 0 + difficulty)) - (divFixed(speedFixed, teePos[0]) >> 16);
                                    }
                                    // half of 160 and of 120, in fixed point
                                    panelX = ((divFixed(speedFixed, (160 << 4) / 16 << 16 >> 1) << 4) / 16) >> 16;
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
                                    keyTable = loadTables(keyTable, animMap);
                                    System.gc();
                                    break;
                                case 8:
                                    clearInvalid(keyTable, cellIds);
                                    clearInvalid(animMap, collisionBytes);
                                    // A byte of -1 stays -1 as a marker. Any other byte is read
                                    // unsigned, so -56 becomes 200.
                                    collisionMap = new short[collisionBytes.length];
                                    for (int i = 0; i < collisionBytes.length; i++) {
                                        if (collisionBytes[i] != -1) {
                                            collisionMap[i] = (short) (collisionBytes[i] & 255);
                                        } else {
                                            collisionMap[i] = -1;
                                        }
                                    }
                                    collisionBytes = null;
                                    buildTileBits(animMap);
                                    break;
                                case 9:
                                    // A fresh cache is made for every load, so no entries carry
                                    // over from an earlier course.
                                    // The shade-variant table that remapLayerTiles and buildGroundTiles fill,
                                    // and the count they number new variants from.
                                    shadeVariants = new Hashtable();
                                    shadeVariantCount = lookupFlags.length;
                                    remapLayerTiles(keyTable);
                                    // keyTable is rebuilt from pendingTiles in load step 10, so it
                                    // must not be used in between.
                                    keyTable = null;
                                    System.gc();
                                    break;
                                case 10:
                                    keyTable = initLayers(pendingTiles);
                                    clearInvalid(keyTable, descBytes);
                                    break;
                                case 62:
                                    finalizeShadeMap();
                                    break;
                                case 63:
                                    // Course size in 16.16 pixels, at 16 pixels per cell. For
                                    // example, a width of 20 cells gives 320 << 16.
                                    mapWidthFixed = mapWidth << 4 << 16;
                                    mapHeightFixed = mapRows << 4 << 16;
                                    headerBytes = null;
                                    keyTable = null;
                                    metaBytes = null;
                                    pendingTiles = null;
                                    extraBytes = null;
                                    animMap = null;
                                    chunkData = null;
                                    eventBytes = null;
                                    System.gc();
                                    // Set before initHoleIntro, which runs with the course data now in
                                    // place.
                                    holeIntroShown = true;
                                    initHoleIntro();
                                    break;
                                case 64:
                                    loadClubTablesAndSky();
                                    break;
                                default:
                                    break;
                            }
                            // steps 11 to 60 each prepare five tiles
                            if (courseStep >= 11 && courseStep < 61) {
                                courseStep -= 11;
                                int first = courseStep * 5;
                                buildGroundTiles(first);
                                buildGroundTiles(first + 1);
                                buildGroundTiles(first + 2);
                                buildGroundTiles(first + 3);
                                buildGroundTiles(first + 4);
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

    private static int getBounceCoefficient(int terrain, int unitType) {
        // The table is laid out in rows of 7 terrains, one row per unit type. For example, (2, 1)
        // reads entry 9.
        return cellTable[unitType * 7 + terrain];
    }

    /**
     * An index is usable only within firstUsableClub()..lastUsableClub() and within the 11 entries 0..10.
     */
    private static boolean isClubUnavailable(int index) {
        if (index >= firstUsableClub() && index <= lastUsableClub() && index >= 0 && index < 11) {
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
    private static void selectClubForDistance(int minValue) {
        int selected;
        // With the ranges below (9..10 on the green, otherwise 0..8 or 3..8), this loop stops at once
        // on firstUsableClub() as long as both green tests agree.
        for (selected = firstUsableClub(); selected < 11 && isClubUnavailable(selected); selected++) {
        }

        for (int next = selected + 1; next < 11; next++) {
            if (!isClubUnavailable(next)) {
                if (clubRange(next) < minValue) {
                    break;
                }
                selected = next;
            }
        }

        selectClub(selected);
        refreshPowerMarker();
    }

    private static int firstUsableClub() {
        // On the green only indices 9 and 10 (the putters) are usable.
        if (isOnGreen(shotOrigin)) {
            return 9;
        }
        // Uses the whole-cell part of the 16.16 position. Ground nibbles 3, 0 and 6 start the
        // range at 3, and any other nibble allows the full 0..8.
        if (surfaceTypeAtPixel(shotOrigin[0] >> 16, shotOrigin[1] >> 16) != 3
                && surfaceTypeAtPixel(shotOrigin[0] >> 16, shotOrigin[1] >> 16) != 0
                && surfaceTypeAtPixel(shotOrigin[0] >> 16, shotOrigin[1] >> 16) != 6) {
            return 0;
        }
        return 3;
    }

    private static int lastUsableClub() {
        if (isOnGreen(shotOrigin)) {
            return 10;
        } else {
            return 8;
        }
    }

    private static int simulateShot(int unitType, int index, int shotSpeed, int[] from, int[] to, boolean mirrored,
            boolean holdState, boolean isAuto, boolean checkPath, boolean isVisible, boolean initOnly, int unused) {
        int angle = angleOf(to[0] - from[0], to[1] - from[1]);
        // aimLocked is true only for the duration of simulateBallMotion and is cleared on a normal
        // return. An exception from simulateBallMotion would leave it set.
        aimLocked = isOnGreen(from);
        int result = simulateBallMotion(unitType, index, shotSpeed, from, angle, mirrored, holdState, isAuto, checkPath,
                isVisible, initOnly, 6553);
        aimLocked = false;
        return result;
    }

    // ---- from GameCanvas.11.java ----

    // Steps the ball through flight and rolling until it stops, leaves the map or reaches the target,
    // and returns the outcome code.
    private static int simulateBallMotion(int unitType, int index, int shotSpeed, int[] pos, int heading, boolean mirrored,
            boolean holdState, boolean isAuto, boolean checkPath, boolean isVisible, boolean initOnly, int timeStep) {
        // The << 8 >> 8 keeps the low 24 bits with sign extension before scaling by 65536. For
        // example, 0xFFFFFF becomes -65536.
        int pitch = pitchTable[index] << 8 >> 8 << 16;
        int rowBase = clubLofts[index] << 16;
        // With initOnly the setup is skipped and the loop resumes from the state already held in
        // the static fields.
        if (!initOnly) {
            if (!isAuto && !aimLocked) {
                shotSpeed = scaleByTerrain(shotSpeed);
            }

            int theta = clubClass(index) + 2 * getLowNibble(currentSide);
            short s = skyChunkIds[theta];
            int scaledSpeed = shotSpeed * (clubLaunchSpeeds[index] * s >> 8 << 16) / 100;

            // shotOutcome is the return value. It is 1 on tile type 4, 2 off the map or on a tile with
            // isOutOfBoundsTerrain, 3 when the target is reached, and 0 otherwise.
            shotOutcome = 0;
            historyIndex = 0;
            playbackStep = 1;
            // 10000 and 1000 are "not yet" markers that are replaced by trail indices. captureIndex
            // below 10000 forces shotOutcome 3 at the end.
            captureIndex = 10000;
            pathIndex = 0;
            rollStartIndex = 1000;
            holedIndex = 1000;
            lastSeen = 0;
            spriteCount = 0;
            addTrailPoint(pos[0], pos[1], pos[2]);
            updateHeight(ballPosition);

            scratchVec[0] = cosFixed(heading) << 4;
            scratchVec[1] = -sinFixed(heading) << 4;

            launchLoft = rowBase;

            int mass = mulFixed(scaledSpeed, divFixed(3932160, 5570560));
            int z = divFixed(3932160, pitch);
            int surfaceImpulse = mulFixed(mulFixed(205887, 9175), z);

            setVec3(windForce, 0, 0, 0);
            if (mirrored) {
                // bonusCount sets the strength of the side push. It is halved when primaryTraits
                // marks the ammo as TYPE_NONE, otherwise it is made 1.5 times as strong when
                // secondaryTraits does.
                setVec3(windForce, 65536 * windSpeed, 0, 0);
                rotate2D(windForce, windAngle);
                windForce[1] = -windForce[1];
                if (sideNameIds[golferIndex] == TYPE_NONE) {
                    windForce[0] >>= 1;
                    windForce[1] >>= 1;
                } else if (ballFlags[golferIndex] == TYPE_NONE) {
                    windForce[0] = (windForce[0] * 3) / 2;
                    windForce[1] = (windForce[1] * 3) / 2;
                }
            }
            // The spin axis is up × heading, which is horizontal and perpendicular to the shot,
            // with its size set by surfaceImpulse.
            setVec3(angularVelocity, 0, 0, 65536);
            crossVec3(angularVelocity, angularVelocity, scratchVec);

            scaleVec3(angularVelocity, -surfaceImpulse);
            copyVec3(simBallPos, pos);
            copyVec3(simBallVelocity, scratchVec);

            launchLoft = divFixed(655360, launchLoft) >> 16;

            // The launch velocity is mass times (cosFixed(loft) * heading, sinFixed(loft)).
            simBallVelocity[2] = sinDegrees(launchLoft);
            simBallVelocity[0] = mulFixed(cosDegrees(launchLoft), simBallVelocity[0]);
            simBallVelocity[1] = mulFixed(cosDegrees(launchLoft), simBallVelocity[1]);
            scaleVec3(simBallVelocity, mass);
            setVec3(launchDir, scratchVec[0], scratchVec[1], 0);

            setVec3(acceleration, 0, 0, 0);

            if (launchLoft == 0) {
                // A shot without loft starts rolling on the ground.
                timeStep *= 10;
                prepareSlidePush();
                simBallPos[2] = sampleHeight(simBallPos[0], simBallPos[1]);
                rollStartIndex = 0;
            } else {
                ballPhase = 0;
            }
            wasCrashed = false;
            contactCount = 0;
            holePassCount = 0;
            landingIndex = -1;
            apexIndex = -1;
            eventA = -1;
            eventB = -1;
            landingSound = -2;
            beaconCount = 0;
            if (checkPath) {
                clearEffects();
            }
            eventDone = 0;
        }

        int[] prevPos = new int[3];
        copyVec3(prevPos, simBallPos);
        int[] path = new int[10];

        int loopCount = 0;
        int stopped = 0;
        int horizSpeed;
        do {

            switch (ballPhase) {
                case 0: {
                    // Flight: gravity, drag and spin lift.
                    int speedLen = vecLength(simBallVelocity);
                    int spinRatio = divFixed(speedLen, vecLength(angularVelocity));
                    int drag = divFixed(6635,
                            mulFixed(mulFixed(mulFixed(mulFixed(1018, 2407), speedLen), speedLen), 1008));
                    int liftBase = 4547 + mulFixed(spinRatio, 64744);
                    int dragCoef = mulFixed(spinRatio, 12384) + mulFixed(96012, mulFixed(spinRatio, spinRatio));
                    int dragScale = mulFixed(dragCoef, drag);
                    int liftScale = mulFixed(liftBase, drag);
                    setVec3(acceleration, 0, 0, -2108555);
                    int dragForce = -mulFixed(2108555, dragScale);
                    copyVec3(deltaVec, simBallVelocity);
                    normalizeVec3(deltaVec);
                    copyVec3(scaledVec, deltaVec);
                    scaleVec3(scaledVec, dragForce);
                    acceleration[0] += scaledVec[0];
                    acceleration[1] += scaledVec[1];
                    acceleration[2] += scaledVec[2];
                    int liftForce = mulFixed(2108555, liftScale);
                    copyVec3(scaledVec, deltaVec);
                    scaleVec3(scaledVec, liftForce);
                    // windForce is a side push set only when mirrored, and it is cleared at the
                    // first ground contact, so it only acts before the first bounce.
                    acceleration[0] += windForce[0];
                    acceleration[1] += windForce[1];
                    acceleration[2] += liftForce;

                    long oldX = simBallVelocity[0];
                    long oldY = simBallVelocity[1];
                    long oldZ = simBallVelocity[2];
                    simBallVelocity[0] += mulFixed(acceleration[0], timeStep);
                    simBallVelocity[1] += mulFixed(acceleration[1], timeStep);
                    simBallVelocity[2] += mulFixed(acceleration[2], timeStep);
                    // Position advances by the average of the old and new velocity. The sums are
                    // in long so two large ints cannot overflow.
                    int avgX = (int) ((simBallVelocity[0] + oldX) / 2L);
                    int avgY = (int) ((simBallVelocity[1] + oldY) / 2L);
                    int avgZ = (int) ((simBallVelocity[2] + oldZ) / 2L);
                    simBallPos[0] += mulFixed(avgX, timeStep);
                    simBallPos[1] += mulFixed(avgY, timeStep);
                    simBallPos[2] += mulFixed(avgZ, timeStep);

                    // This records the trail index of the first step that descends before any
                    // contact. -1 means not yet.
                    if (apexIndex < 0 && contactCount == 0 && avgZ < 0) {
                        apexIndex = pathIndex;
                    }

                    // On the first flight step after a contact, the ball goes to prepareSlidePush, at
                    // half its horizontal speed, after more than 4 contacts or when the rebound's
                    // vertical speed is within 0..999.
                    if (wasCrashed) {
                        if (contactCount > 4 || simBallVelocity[2] >= 0 && simBallVelocity[2] < 1000) {
                            simBallVelocity[0] = simBallVelocity[0] / 2;
                            simBallVelocity[1] = simBallVelocity[1] / 2;
                            prepareSlidePush();
                        }
                        wasCrashed = false;
                    }
                    break;
                }
                case 1:
                case 2: {
                    // Rolling on the surface.
                    int surface;

                    // Auto runs skip map lookups and use a fixed surface type: 1 with loft and 2
                    // without.
                    if (isAuto) {
                        if (launchLoft != 0) {
                            surface = 1;
                        } else {
                            surface = 2;
                        }
                    } else {
                        surface = tileTypeAt(simBallPos);
                        if (surface == 4) {
                            stopped = 1;
                            shotOutcome = 1;
                        }
                        if (isOutOfBoundsTerrain(surface)) {
                            stopped = 1;
                            shotOutcome = 2;
                        }
                    }

                    if (!isAuto && !aimLocked) {
                        fillSurfaceVector(surfaceNormal, simBallPos[0], simBallPos[1]);
                        if (surfaceNormal[0] != 0 || surfaceNormal[1] != 0) {
                            surfaceNormal[2] <<= 1;
                            normalizeVec3(surfaceNormal);
                        }
                    } else {
                        copyVec3(surfaceNormal, flatSurfaceVector);
                    }
                    // rollFrictionTable has 7 entries per unitType, so surfaceType of the tile must be
                    // below 7.
                    int friction = rollFrictionTable[unitType * 7 + surfaceType(surface)];

                    int[] normal = surfaceNormal;
                    int[] vel = simBallVelocity;
                    int[] position = simBallPos;
                    int[] newAcc = acceleration;

                    boolean isRealSurface = surfaceType(tileTypeAt(position)) == 3;
                    // With no loft and horizontal speed below 256 on both axes, slope pull is
                    // dropped so the ball does not creep.
                    if (launchLoft == 0 && absValue(vel[0]) < 256 && absValue(vel[1]) < 256) {
                        normal[0] = 0;
                        normal[1] = 0;
                    }
                    long h = dotVec3(vel, normal);

                    long hx = vel[0] + ((h * normal[0]) >> 16);
                    long hy = vel[1] + ((h * normal[1]) >> 16);
                    long hz = vel[2] + ((h * normal[2]) >> 16);

                    newAcc[0] = 0;
                    newAcc[1] = 0;
                    newAcc[2] = -2108555;

                    // Except on surface type 3, only the part of gravity along the slope is kept.
                    if (!isRealSurface) {
                        long p = dotVec3(newAcc, normal);
                        newAcc[0] -= (int) ((p * normal[0]) >> 16);
                        newAcc[1] -= (int) ((p * normal[1]) >> 16);
                        newAcc[2] -= (int) ((p * normal[2]) >> 16);
                    }
                    // animZ is decremented on every rolling step even when it is not positive.
                    // lastSlide decays by 9/10 each time it applies, so 1000 becomes 900, then
                    // 810.
                    if (animZ-- > 0 && !isNearHole(position[0], position[1]) && !isRealSurface) {
                        newAcc[0] += lastSlide[0];
                        newAcc[1] += lastSlide[1];
                        lastSlide[0] = (lastSlide[0] * 9) / 10;
                        lastSlide[1] = (lastSlide[1] * 9) / 10;
                    }

                    long k = friction;
                    // Friction is multiplied by 8 after the first target pass when noCaptureMode is
                    // 1.
                    if (noCaptureMode == 1 && holePassCount >= 1) {
                        k <<= 3;
                    }

                    newAcc[0] -= (int) ((k * hx) >> 16);
                    newAcc[1] -= (int) ((k * hy) >> 16);
                    newAcc[2] -= (int) ((k * hz) >> 16);

                    long oldX = vel[0];
                    long oldY = vel[1];

                    vel[0] += mulFixed(newAcc[0], timeStep);
                    vel[1] += mulFixed(newAcc[1], timeStep);
                    vel[2] += mulFixed(newAcc[2], timeStep);

                    // With no loft, a negative ratio means the velocity now points against the
                    // launch direction (their dot product is negative), so the ball is stopped
                    // there instead of rolling back.
                    if (noCaptureMode == 0 && ballPhase != 2 && !checkHoleCapture(simBallPos, simBallVelocity)) {
                        if (launchLoft == 0) {
                            int cosToLaunch = divFixed(mulFixed(vecLength(vel), vecLength(launchDir)),
                                    dotVec3(vel, launchDir)) >> 4;

                            if (cosToLaunch < 0) {
                                vel[0] = 0;
                                vel[1] = 0;
                                vel[2] = 0;
                                // This break leaves only the switch, so the position is not
                                // advanced on this step. The loop test still runs.
                                break;
                            }
                        }
                    }

                    // Only x and y are integrated while rolling, and z is left as is.
                    long newX = (vel[0] + oldX) / 2;
                    long newY = (vel[1] + oldY) / 2;

                    position[0] += mulFixed((int) newX, timeStep);
                    position[1] += mulFixed((int) newY, timeStep);
                    break;
                }
                default:
                    break;
            }

            if (!inMapBounds(simBallPos) && !isAuto) {
                shotOutcome = 2;

                // This break is outside the switch, so it leaves the whole do-while loop, as do
                // the breaks after a landing in water or out of bounds, after a contact with
                // holdState and after the target is reached. The breaks inside the switch only
                // end the current ballPhase's step.
                break;
            }

            if (checkPath && ballPhase == 0) {
                // This reads the last recorded trail node, so pathIndex must be at least 1 here.
                // The setup's addTrailPoint call comes first for that reason.
                int[] lastNode = pathNodes[pathIndex - 1];
                int[] nextNode = simBallPos;
                int[] output = path;

                if (lastNode[0] == nextNode[0] && lastNode[1] == nextNode[1]) {
                    output[0] = 0;
                } else {
                    sweepCollision(output, lastNode, nextNode);
                    if (output[0] == 1) {
                        int hitRow = output[1];
                        if (hitRow != -1) {
                            // The shift by 15 rather than 16 doubles the term, so the normal
                            // component held in output[7..9] is reflected rather than removed.
                            // output[6] then scales the outgoing speed.
                            long normalDot = ((long) simBallVelocity[0] * output[7] + (long) simBallVelocity[1] * output[8]
                                    + (long) simBallVelocity[2] * output[9]) >> 16;
                            simBallVelocity[0] -= (int) ((normalDot * output[7]) >> 15);
                            simBallVelocity[1] -= (int) ((normalDot * output[8]) >> 15);
                            simBallVelocity[2] -= (int) ((normalDot * output[9]) >> 15);
                            simBallVelocity[0] = (int) ((simBallVelocity[0] * (long) output[6]) >> 16);
                            simBallVelocity[1] = (int) ((simBallVelocity[1] * (long) output[6]) >> 16);

                            // Event 31 always sends the ball upward instead of scaling its
                            // vertical speed.
                            if (objectRows[hitRow][3] == 31) {
                                if (simBallVelocity[2] < 0) {
                                    simBallVelocity[2] = -simBallVelocity[2];
                                }
                            } else {
                                simBallVelocity[2] = (int) ((simBallVelocity[2] * (long) output[6]) >> 16);
                            }
                            int eventId = objectRows[hitRow][3];
                            // Java masks int shift counts to 5 bits, so event ids need to stay
                            // below 32 to get separate bits.
                            eventDone |= (1 << eventId);

                            // Log each change of hit event as an (index, event) pair.
                            if ((beaconCount != 0 && beaconLog[((beaconCount - 1) << 1) + 1] != eventId)
                                    || beaconCount == 0) {
                                beaconLog[beaconCount << 1] = pathIndex - 1;
                                beaconLog[(beaconCount << 1) + 1] = eventId;
                                beaconCount++;
                            }
                        }
                    }

                }
            }
            // eventA and eventB hold the first trail index after event bit 0 or 1 is set.
            if ((eventDone & 1) != 0 && eventA < 0) {
                eventA = pathIndex;
            }
            if ((eventDone & 2) != 0 && eventB < 0) {
                eventB = pathIndex;
            }
            if (simBallPos[2] < 0 && ballPhase == 0) {
                // Ground contact.
                if (isAuto) {
                    copyVec3(surfaceNormal, flatSurfaceVector);
                } else {
                    fillSurfaceVector(surfaceNormal, simBallPos[0], simBallPos[1]);
                }
                int surface;
                if (isAuto) {
                    surface = 1;
                } else {
                    surface = tileTypeAt(simBallPos);

                    if (isVisible) {
                        switch (surfaceType(surface)) {
                            case 0:
                                spawnEffect(pathIndex, 3);
                                landingSound = 9;
                                break;
                            case 1:
                                spawnEffect(pathIndex, 2);
                                landingSound = 8;
                                break;
                            case 2:
                                landingSound = 8;
                                break;
                            case 3:
                                spawnEffect(pathIndex, 0);
                                landingSound = 7;
                                break;
                            case 4:
                                spawnEffect(pathIndex, 1);
                                landingIndex = pathIndex;
                                landingSound = 10;
                                break;
                            case 6:
                                spawnEffect(pathIndex, 4);
                                landingSound = 9;
                                break;
                            default:
                                break;
                        }
                    }
                }

                if (surface == 4) {
                    shotOutcome = 1;

                    break;
                }
                if (isOutOfBoundsTerrain(surface)) {
                    shotOutcome = 2;

                    break;
                }
                if (surfaceType(surface) == 1 && (surfaceNormal[0] != 0 || surfaceNormal[1] != 0)) {
                    int[] dir = new int[3];

                    copyVec3(dir, simBallVelocity);
                    normalizeVec3(dir);

                    int incidence = dotVec3(dir, surfaceNormal);

                    // On a nearly tangential hit (|dot| below 50000 of 65536), the normal is
                    // pulled toward the reversed direction of travel and halved.
                    if (absValue(incidence) < 50000) {
                        surfaceNormal[0] = (surfaceNormal[0] - dir[0]) >> 1;
                        surfaceNormal[1] = (surfaceNormal[1] - dir[1]) >> 1;
                        surfaceNormal[2] = (surfaceNormal[2] - dir[2]) >> 1;
                    }
                }
                if (surface == 6) {
                    simBallVelocity[0] = 0;
                    simBallVelocity[1] = 0;
                }
                // normalSpeed is the speed along the surface normal. It is removed here and, scaled
                // by the terrain's reboundTable entry, taken off again below as the rebound.
                int normalSpeed = dotVec3(simBallVelocity, surfaceNormal);
                simBallVelocity[0] -= mulFixed(normalSpeed, surfaceNormal[0]);
                simBallVelocity[1] -= mulFixed(normalSpeed, surfaceNormal[1]);
                simBallVelocity[2] -= mulFixed(normalSpeed, surfaceNormal[2]);
                // Once event bit 0 or 1 is set, spin and slide carry-over are cleared on each
                // contact.
                if ((eventDone & 3) != 0) {
                    angularVelocity[0] = 0;
                    angularVelocity[1] = 0;
                    angularVelocity[2] = 0;
                    dragY = 0;
                    dragX = 0;
                    lastSlide[0] = 0;
                    lastSlide[1] = 0;
                }

                // normal x velocity feeds the spin, and normal x spin feeds the velocity.
                int spinFromVelX = mulFixed(surfaceNormal[1], simBallVelocity[2]) - mulFixed(surfaceNormal[2], simBallVelocity[1]);
                int spinFromVelY = mulFixed(surfaceNormal[2], simBallVelocity[0]) - mulFixed(surfaceNormal[0], simBallVelocity[2]);
                int spinFromVelZ = mulFixed(surfaceNormal[0], simBallVelocity[1]) - mulFixed(surfaceNormal[1], simBallVelocity[0]);

                int velFromSpinX = mulFixed(surfaceNormal[1], angularVelocity[2]) - mulFixed(surfaceNormal[2], angularVelocity[1]);
                int velFromSpinY = mulFixed(surfaceNormal[2], angularVelocity[0]) - mulFixed(surfaceNormal[0], angularVelocity[2]);
                int velFromSpinZ = mulFixed(surfaceNormal[0], angularVelocity[1]) - mulFixed(surfaceNormal[1], angularVelocity[0]);

                // sphereKick is (7b - 5) / 2 with b = getBounceCoefficient of the terrain and 65536 as
                // one. For example, b = 65536 gives 65536, and b = 45056 gives about 4506.
                int sphereKick = mulFixed(32768, mulFixed(458752, getBounceCoefficient(surfaceType(surface), unitType)) - 327680);

                simBallVelocity[0] = mulFixed(65536 - getBounceCoefficient(surfaceType(surface), unitType), velFromSpinX)
                        + mulFixed(sphereKick, simBallVelocity[0]);
                simBallVelocity[1] = mulFixed(65536 - getBounceCoefficient(surfaceType(surface), unitType), velFromSpinY)
                        + mulFixed(sphereKick, simBallVelocity[1]);
                simBallVelocity[2] = mulFixed(65536 - getBounceCoefficient(surfaceType(surface), unitType), velFromSpinZ)
                        + mulFixed(sphereKick, simBallVelocity[2]);

                int spinTransfer = mulFixed(165536, getBounceCoefficient(surfaceType(surface), unitType) - 65536);
                angularVelocity[0] += mulFixed(spinTransfer, spinFromVelX);
                angularVelocity[1] += mulFixed(spinTransfer, spinFromVelY);
                angularVelocity[2] += mulFixed(spinTransfer, spinFromVelZ);

                int rebound = mulFixed(normalSpeed, reboundTable[unitType * 7 + surfaceType(surface)]);
                simBallVelocity[0] -= mulFixed(rebound, surfaceNormal[0]);
                simBallVelocity[1] -= mulFixed(rebound, surfaceNormal[1]);
                simBallVelocity[2] -= mulFixed(rebound, surfaceNormal[2]);
                setVec3(windForce, 0, 0, 0);
                if (simBallVelocity[2] >= 0 && simBallVelocity[2] <= 2000 && !holdState) {
                    prepareSlidePush();
                }
                // The ball is clamped onto the ground plane after every contact.
                simBallPos[2] = 0;
                wasCrashed = true;
                // Only the first contact records landingIndex and clears spin. contactCount counts
                // contacts; the flight step reads it to stop bouncing after more than 4.
                if (contactCount++ == 0) {
                    landingIndex = pathIndex;
                    angularVelocity[0] = 0;
                    angularVelocity[1] = 0;
                    angularVelocity[2] = 0;
                }

                if (holdState) {

                    break;
                }
            }

            if (!isAuto && (wasCrashed || ballPhase != 0)) {
                // Check the last segment against the target.
                int vector[] = simBallVelocity;
                int nextPoint[] = simBallPos;
                int oldPoint[] = prevPos;

                int startX = nextPoint[0];
                int startY = nextPoint[1];

                int oldX = oldPoint[0];
                int oldY = oldPoint[1];
                int segAngle = angleOf(startX - oldX, startY - oldY);
                // The segment is shifted 28672 along the travel direction before testing against
                // the target.
                long segX = (28672 * cosFixed(segAngle)) >> 12;
                long segY = (-28672 * sinFixed(segAngle)) >> 12;

                long segStartX = oldX + segX - pinPos[0];
                long segStartY = oldY + segY - pinPos[1];

                long toTargetX = startX - pinPos[0];
                long toTargetY = startY - pinPos[1];

                long segEndX = toTargetX + segX;
                long segEndY = toTargetY + segY;

                targetCheck: {
                    // A cheap box test (49152 on each axis) runs before the exact circle test.
                    if (min(absValue((int) segStartY), absValue((int) segEndY)) <= 49152
                            && min(absValue((int) segStartX), absValue((int) segEndX)) <= 49152) {

                        // Coordinates are shifted down by 8 so the squared terms below stay within
                        // long. 6400 is a radius of 80 in these units, and 36864 is a radius of
                        // 192.
                        long segStartXC = segStartX >> 8;
                        long segStartYC = segStartY >> 8;
                        long segEndXC = segEndX >> 8;
                        long segEndYC = segEndY >> 8;

                        long quadA = (segEndXC - segStartXC) * (segEndXC - segStartXC)
                                + (segEndYC - segStartYC) * (segEndYC - segStartYC);

                        long quadB = (((segEndXC - segStartXC) * segStartXC + (segEndYC - segStartYC) * segStartYC)
                                << 1);

                        long startDistSq = segStartXC * segStartXC + segStartYC * segStartYC;
                        boolean pulled = false;

                        if (quadA != 0L) {
                            boolean hasImmediateImpact = ballPhase == 2;
                            boolean endInside = false;

                            if (!hasImmediateImpact) {
                                long endXC = toTargetX >> 8;
                                long endYC = toTargetY >> 8;
                                // An end point within the radius captures at once, and endInside
                                // skips the path correction after the pull.
                                if (endXC * endXC + endYC * endYC < 6400L) {
                                    hasImmediateImpact = true;
                                    endInside = true;
                                } else {
                                    // p is the parameter of the segment point closest to the
                                    // target, on a 0..256 scale: -(quadB / 2) / quadA * 256. Only a
                                    // closest point with p inside 0..256 counts as a pass within
                                    // the radius.
                                    long p = -(quadB << 7) / quadA;
                                    long q = 256L - p;
                                    long px = (q * segStartXC + p * segEndXC) >> 8;
                                    long py = (q * segStartYC + p * segEndYC) >> 8;
                                    hasImmediateImpact = px * px + py * py < 6400L && p >= 0L && p <= 256L;
                                }
                                // A nonzero noCaptureMode disables capture on a pass. noCaptureMode is
                                // reset to 0 after every call.
                                if (noCaptureMode > 0) {
                                    hasImmediateImpact = false;
                                    endInside = false;
                                }
                            }
                            long quadC;
                            int pushGain;
                            if (hasImmediateImpact) {
                                quadC = startDistSq - 6400L;
                                pushGain = 128;
                                ballPhase = 2;

                                if (captureIndex > pathIndex) {
                                    captureIndex = pathIndex;

                                    deflectIntoHole(nextPoint, vector);
                                    pulled = true;
                                }
                                if (endInside) {
                                    break targetCheck;
                                }
                            } else {
                                quadC = startDistSq - 36864L;
                                pushGain = 100;
                            }
                            // A negative discriminant means the segment misses the circle. Once
                            // captured (ballPhase 2), it is clamped to 0 so the ball stays held.
                            long discriminant = quadB * quadB - ((quadA * quadC) << 2);
                            if (discriminant < 0L) {
                                if (ballPhase != 2) {
                                    break targetCheck;
                                }
                                discriminant = 0L;
                            }
                            long rootDisc = approxSqrt(discriminant);
                            // These are the quadratic roots (-b ± sqrt) / 2a, scaled so 1024 is
                            // the end of the segment. The <<9 divided by quadA is the same as
                            // 1024 / (2 * quadA), because quadB already holds the doubled linear
                            // term.
                            int rootLow = (int) (((-quadB + rootDisc) << 9) / quadA);
                            int rootHigh = (int) (((-quadB - rootDisc) << 9) / quadA);
                            if (rootLow > rootHigh) {
                                int temp = rootLow;
                                rootLow = rootHigh;
                                rootHigh = temp;
                            }

                            if (rootLow > 1024) {
                                if (ballPhase != 2) {
                                    break targetCheck;
                                }
                                rootHigh = 1024;
                            }
                            if (rootHigh < 0) {
                                if (ballPhase != 2) {
                                    break targetCheck;
                                }
                                rootHigh = 0;
                            }
                            if (rootHigh <= 1024) {
                                if (noCaptureMode == 0 && ballPhase == 2 || holePassCount < 1) {
                                    // (end - start) in >>8 units times rootHigh, divided by 4,
                                    // undoes both the >>8 and the 1024 scale. For example,
                                    // rootHigh = 512 lands halfway between oldPoint and the new
                                    // position.
                                    nextPoint[0] = (int) (oldPoint[0]
                                            + (segEndXC - segStartXC) * rootHigh / 4L);
                                    nextPoint[1] = (int) (oldPoint[1]
                                            + (segEndYC - segStartYC) * rootHigh / 4L);

                                }
                                if (!pulled) {
                                    holePassCount++;

                                    if (noCaptureMode == 0 || holePassCount <= 1) {
                                        long centerX = pinPos[0] - nextPoint[0];
                                        long centerY = pinPos[1] - nextPoint[1];

                                        if (noCaptureMode != 0) {
                                            long centerDist = sqrtLong(centerX * centerX + centerY * centerY);

                                            if (centerDist == 0L) {
                                                centerDist = 1L;
                                            }
                                            centerX = (centerX << 16) / centerDist;
                                            centerY = (centerY << 16) / centerDist;
                                            copyVec3(normalY, vector);
                                            normalY[2] = 0;
                                            normalizeVec3(normalY);
                                            long facing = (normalY[0] * centerX + normalY[1] * centerY) >> 16;

                                            // facing below -65000 (of 65536) means the heading
                                            // points almost straight away from the center. The
                                            // direction is then turned by a random signed angle
                                            // in 341..682 so the push is not exactly head-on.
                                            if (facing < -65000L) {
                                                int turn = 1;
                                                turn *= (randomRange(0, 1) == 0 ? 1 : -1);
                                                turn *= randomRange(341, 682);
                                                int cosTurn = cosFixed(turn);
                                                int sinTurn = sinFixed(turn);

                                                rotate2DByCosSin(normalY, cosTurn, sinTurn);

                                                centerX = -normalY[0];
                                                centerY = -normalY[1];
                                            }
                                        }
                                        long dist = sqrtLong(centerX * centerX + centerY * centerY);

                                        if (dist == 0L) {
                                            dist = 1L;
                                        }
                                        centerX = ((centerX << 16) / dist);
                                        centerY = ((centerY << 16) / dist);

                                        long towardCenter = vector[0] * centerX + vector[1] * centerY;
                                        towardCenter >>= 16;

                                        if (noCaptureMode != 0) {
                                            pushGain = 256;
                                        }
                                        if (noCaptureMode == 1 || ballPhase == 2) {

                                            // This removes (1 + pushGain/256) times the velocity
                                            // component toward the center. For example, pushGain
                                            // = 256 gives a factor of 2 and mirrors that
                                            // component, pushGain = 128 gives 1.5, and pushGain =
                                            // 100 gives about 1.39.
                                            long removeX = (((centerX * towardCenter) >> 16) * (pushGain + 256)) / 256L;
                                            long removeY = (((centerY * towardCenter) >> 16) * (pushGain + 256)) / 256L;
                                            vector[0] -= (int) removeX;
                                            vector[1] -= (int) removeY;
                                        }
                                    }
                                }
                            }
                        } else if (ballPhase == 2 || startDistSq - 6400L <= 10L) {
                            ballPhase = 2;
                            shotOutcome = 3;
                            if (captureIndex > pathIndex) {
                                captureIndex = pathIndex;
                            }
                        }
                    }
                }

                transAltStart = 1;
                if (shotOutcome == 3) {

                    break;
                }
            }

            if (isVisible) {
                if (rollStartIndex == 1000 && ballPhase == 1) {
                    rollStartIndex = pathIndex;
                }
                if (holedIndex == 1000 && shotOutcome == 3) {
                    holedIndex = pathIndex;
                }
                // Each normal step adds 5 evenly spaced points between prevPos and the new
                // position. For example, x from 0 to 600 adds 100 through 500.
                if ((timeStep != 6553 && ballPhase != 2)) {
                    for (int b = 1; b < 6; b++) {
                        addTrailPoint(prevPos[0] + (simBallPos[0] - prevPos[0]) * b / 6, prevPos[1] + (simBallPos[1] - prevPos[1]) * b / 6,
                                prevPos[2] + (simBallPos[2] - prevPos[2]) * b / 6);
                    }

                } else {
                    addTrailPoint(simBallPos[0], simBallPos[1], simBallPos[2]);
                }
            }
            copyVec3(prevPos, simBallPos);
            setVec3(deltaVec, simBallVelocity[0], simBallVelocity[1], 0);
            horizSpeed = vecLength(deltaVec);

            if (horizSpeed < 16384) {
                if (lastSeen == 0) {
                    lastSeen = pathIndex;
                }
            }
        } while ((horizSpeed >= 16384 || (launchLoft == 0 || horizSpeed >= 6553)
                && (horizSpeed >= 16384 || ballPhase == 1 && checkHoleCapture(simBallPos, simBallVelocity))
                && (horizSpeed >= 6553 || !checkHoleCapture(simBallPos, simBallVelocity))) && ++loopCount < 1000 && stopped == 0);

        // Landing on a tile with isOutOfBoundsTerrain after any event still counts as result 2.
        if (eventDone != 0 && shotOutcome != 2 && isOutOfBoundsTerrain(tileTypeAt(simBallPos))) {
            shotOutcome = 2;
        }

        noCaptureMode = 0;
        if (captureIndex < 10000) {
            shotOutcome = 3;
            if (holedIndex == 1000) {
                holedIndex = pathIndex;
            }

        }

        addTrailPoint(simBallPos[0], simBallPos[1], simBallPos[2]);
        if (isVisible && !holdState) {
            int tailSteps = 20;
            if (shotOutcome == 1 || shotOutcome == 2) {
                tailSteps = 2;
            }
            int sinkX = simBallPos[0];
            int sinkY = simBallPos[1];
            int sinkZ = simBallPos[2];

            int sinkUnitX = 0;
            int sinkUnitY = 0;
            int sinkUnitZ = 0;

            int sinkStepX = 0;
            int sinkStepY = 0;
            int sinkStepZ = 0;

            // The sink animation moves 14, 13, ... 0 times sinkUnitX over 15 steps, covering 210/225
            // of the gap. The later iterations repeat the last point, padding the trail to 20
            // points.
            if (shotOutcome == 3) {

                sinkUnitX = ((pinPos[0] - sinkX) * 2) / 225;
                sinkUnitY = ((pinPos[1] - sinkY) * 2) / 225;
                sinkUnitZ = ((pinPos[2] - sinkZ) * 2) / 225;

                sinkStepX = sinkUnitX * 15;
                sinkStepY = sinkUnitY * 15;
                sinkStepZ = sinkUnitZ * 15;
            }
            for (int e = 0; e < tailSteps; e++) {
                addTrailPoint(sinkX, sinkY, sinkZ);
                if (e < 15) {
                    sinkStepX -= sinkUnitX;
                    sinkStepY -= sinkUnitY;
                    sinkStepZ -= sinkUnitZ;
                    sinkX += sinkStepX;
                    sinkY += sinkStepY;
                    sinkZ += sinkStepZ;
                }

            }
        }

        // shotLength is the distance from the first to the last trail node.
        shotLength = distanceBetween(pathNodes[0], pathNodes[pathIndex - 1]);

        return shotOutcome;
    }

    // ---- from GameCanvas.12.java ----

    private static void prepareSlidePush() {
        ballPhase = 1;
        animZ = 50;
        // A copy is normalized so that aimVector keeps its length.
        copyVec3(scratchVec, aimVector);
        normalizeVec3(scratchVec);

        // lastSlide is refreshed only while bit 1 of eventDone is clear. The drag is rotated by the
        // normalized direction as (x·c − y·s, x·s + y·c).
        if ((eventDone & 2) == 0) {
            lastSlide[0] = dragX * scratchVec[0] - dragY * scratchVec[1];
            lastSlide[1] = dragX * scratchVec[1] + dragY * scratchVec[0];
        }
    }

    // Returns true while the position is close to the hole; very close positions get pulled in.
    private static boolean checkHoleCapture(int[] pos, int[] vel) {
        // Shifting by 8 before squaring keeps dx*dx + dy*dy well inside long range and matches the
        // scale of the thresholds below.
        long dx = pinPos[0] - pos[0] >> 8;
        long dy = pinPos[1] - pos[1] >> 8;
        long distSq = dx * dx + dy * dy;
        // While noCaptureMode is positive nothing is captured, whatever the distance.
        if (noCaptureMode > 0) {
            return false;
        }
        // Distances are compared squared after the >> 8. Below 36864 (192 squared) the position is
        // pulled toward the hole. Below 294912 (8 × 36864, a radius of about 543) it only counts
        // as close.
        if (distSq < 294912L) {
            if (distSq < 36864L) {
                deflectIntoHole(pos, vel);
            }
            return true;
        }
        return false;
    }

    // Turns the velocity toward the hole, keeping its speed, and boosts it when slow.
    private static void deflectIntoHole(int[] pos, int[] vel) {
        long dx = pinPos[0] - pos[0] >> 8;
        long dy = pinPos[1] - pos[1] >> 8;
        long dist = approxSqrt(dx * dx + dy * dy);
        // At the hole's centre there is no direction to turn to, so the velocity is kept.
        if (dist == 0) {
            return;
        }
        long vx = vel[0] >> 8;
        long vy = vel[1] >> 8;
        long ballSpeed = approxSqrt(vx * vx + vy * vy);
        // The new velocity is the unit vector to the hole times the old speed, shifted back by 8.
        // For example dx 3, dy 4, dist 5 and speed 10 give (6, 8) << 8. approxSqrt makes the kept
        // speed approximate.
        vel[0] = (int) (dx * ballSpeed / dist) << 8;
        vel[1] = (int) (dy * ballSpeed / dist) << 8;
        setVec3(normalY, vel[0], vel[1], 0);
        // Below length 65536 both components get the same extra factor, so only the speed changes
        // and the direction is kept.
        if (vecLength(normalY) < 65536) {
            vel[0] += mulFixed(vel[0], 163840);
            vel[1] += mulFixed(vel[1], 163840);
        }
    }

    // Appends a point to the trail and counts how many visible points follow each other.
    private static void addTrailPoint(int x, int y, int z) {
        // Once the trail is full, further points are dropped.
        if (pathIndex >= pathNodes.length) {
            return;
        }
        pathNodes[pathIndex] = new int[3];
        pathNodes[pathIndex][0] = x;
        pathNodes[pathIndex][1] = y;
        pathNodes[pathIndex][2] = z;
        if (isPointVisible(x, y)) {
            // A visible point after an invisible one restarts the count, so visibleTrailRun is the
            // length of the latest run of visible points. Invisible points leave it unchanged.
            if (pathIndex > 0 && !isPointVisible(pathNodes[pathIndex - 1][0], pathNodes[pathIndex - 1][1])) {
                visibleTrailRun = 0;
            }
            visibleTrailRun++;
        }
        pathIndex++;
    }

    private static void placeTargetAtClubReach() {
        long offset = scaleByLevel(currentClub, scaleByTerrain(100));
        int reached = 0;

        // On the green the target is laid on the line to the hole. If the reach covers the hole
        // distance, targetPos stays on the hole itself.
        if (isOnGreen(shotOrigin)) {
            long dist = distanceBetween(shotOrigin, pinPos);
            copyVec3(targetPos, pinPos);
            if (offset >= dist) {
                reached = 1;
            }
        }

        if (reached == 0) {
            int angle = angleOf(targetPos[0] - shotOrigin[0], targetPos[1] - shotOrigin[1]);
            long dx = cosFixed(angle) * (offset << 16) >> 11;
            long dy = sinFixed(angle) * (offset << 16) >> 11;

            targetPos[0] = shotOrigin[0] + (int) dx;
            // Y takes the opposite sign of the sine term.
            targetPos[1] = shotOrigin[1] - (int) dy;

            long dist = halfDistance(shotOrigin, targetPos) >> 16;
            int signX = 0;
            int signY = 0;
            if (dx > 0L) {
                signX = 1;
            } else if (dx < 0L) {
                signX = -1;
            }
            if (dy > 0L) {
                signY = 1;
            } else if (dy < 0L) {
                signY = -1;
            }

            // Step the target along the direction until its distance matches the reach
            for (; dist != offset; dist = halfDistance(shotOrigin, targetPos) >> 16) {
                int nudgeX = dist < offset ? signX : -signX;
                int nudgeY = dist < offset ? signY : -signY;
                dx += nudgeX << 12;
                dy += nudgeY << 12;
                targetPos[0] = shotOrigin[0] + (int) dx;
                targetPos[1] = shotOrigin[1] - (int) dy;
            }
        }

        // The charge state is cleared and the marker is recomputed for the new target.
        aimAngle = 0;
        targetAngle = 0;
        placePowerMarker();
    }

    // Binary search for the level whose scaled value equals the target; -1 when out of range.
    private static int findLevelFor(int target) {
        int lo = 0;
        int hi = getGridValueB(currentClub) << 16;
        int loLevel = 0;
        int hiLevel = 100;

        while (loLevel < hiLevel) {
            // lo and hi hold the values at loLevel and hiLevel. A target outside them, either
            // negative or above the top level, gives -1.
            if (target < lo) return -1;
            if (target > hi) return -1;

            int mid = loLevel + hiLevel >> 1;
            // The linear case multiplies before dividing, so (getGridValueB(currentClub) << 16) * 100 must fit an
            // int, which holds for values up to 327. The quadratic case truncates to whole
            // units before the shift, so only multiples of 65536 match exactly.
            int value = clubClass(currentClub) == 1
                    ? (getGridValueB(currentClub) << 16) * mid / 100
                    : getGridValueB(currentClub) * mid * mid / 10000 << 16;

            // Once the levels are adjacent the search cannot narrow further, so it rounds up to
            // hiLevel.
            if (loLevel == mid || hiLevel == mid) return hiLevel;
            if (value == target) return mid;

            if (value < target) {
                lo = value;
                loLevel = mid;
            } else {
                hi = value;
                hiLevel = mid;
            }
        }
        return hiLevel;
    }

    /**
     * level is a percentage from 0 to 100. The linear curve scales by it directly, other curves by
     * its square. For example getGridValueB(index) 200 at level 50 gives 100 linear and 50 quadratic.
     */
    private static int scaleByLevel(int index, int level) {
        if (clubClass(index) == 1) {
            return getGridValueB(index) * level / 100;
        }
        return getGridValueB(index) * level * level / 10000;
    }

    /**
     * This uses the same curve as scaleByLevel, applied to getGridValueA.
     */
    private static int scaleByLevelAlt(int index, int level) {
        if (clubClass(index) == 1) {
            return getGridValueA(index) * level / 100;
        }
        return getGridValueA(index) * level * level / 10000;
    }

    private static void computeAutoAim() {
        captureMode = true;
        int level = 100;
        int aimDist = distanceBetween(shotOrigin, courseWaypoints[0]);
        int aimFound = 0;

        // With no selection the shot aims at waypoints[0]. When the goal lies beyond the lowest
        // index's reach, the aim is shortened to that reach.
        if (isHumanPlayer(currentSide)) {
            copyVec3(targetPos, courseWaypoints[0]);
            int goalDist = distanceBetween(shotOrigin, targetPos);
            if (!isGoodLie(shotOrigin)) {
                level = scaleByTerrain(100);
            }
            long reach = scaleByLevel(firstUsableClub(), level);
            if (goalDist >= reach) {
                // This is the per-unit step along the line to the goal, halved. The << 1 below
                // restores it, so the lowest bit is lost.
                long unitX = (targetPos[0] - shotOrigin[0]) / goalDist >> 1;
                long unitY = (targetPos[1] - shotOrigin[1]) / goalDist >> 1;
                targetPos[0] = (int) (shotOrigin[0] + (reach * unitX << 1));
                targetPos[1] = (int) (shotOrigin[1] + (reach * unitY << 1));
                int tile;
                // Tile type 2 is accepted at once. The first type 1 met becomes the fallback if no
                // rotation finds type 2.
                if ((tile = tileTypeAt(targetPos)) == 2) {
                    aimFound = 1;
                } else {
                    int[] fallback = null;
                    if (tile == 1) {
                        copyVec3(fallback = new int[3], targetPos);
                    }
                    int settled = 0;
                    int[] saved = new int[3];
                    // Try turning the target to either side in growing steps
                    for (int turn = 5; turn <= 45 && settled == 0; turn += 5) {
                        copyVec3(saved, targetPos);
                        int tries = 1;
                        while (tries >= 0) {
                            subVec3(targetPos, shotOrigin);
                            rotate2D(targetPos, turn);
                            addVec3(targetPos, shotOrigin);
                            int rotatedTile;
                            if ((rotatedTile = tileTypeAt(targetPos)) == 2) {
                                settled = 1;
                                aimFound = 1;
                                break;
                            }
                            if (fallback == null && rotatedTile == 1) {
                                copyVec3(fallback = new int[3], targetPos);
                            }
                            copyVec3(targetPos, saved);
                            tries--;
                            turn = -turn;
                        }
                    }
                    if (settled == 0 && fallback != null) {
                        copyVec3(targetPos, fallback);
                        aimFound = 1;
                    }
                }
                setShotDistance((int) reach);
            } else {
                copyVec3(targetPos, courseWaypoints[0]);
                aimFound = 1;
                setShotDistance(goalDist);
            }
        }

        if (aimFound == 0) {
            int power = 100;
            copyVec3(targetPos, courseWaypoints[0]);
            int index = 0;
            int retry = 0;
            // Waypoints are tried in order. After the last one, a second pass starts from 0 with
            // retry set, which lets landing tiles other than 1 and 2 go on to the rotation search.
            while (aimFound == 0) {
                aimFound = 1;
                if (index >= waypointCount) {
                    retry = 1;
                    index = 0;
                }
                while (index < waypointCount) {
                    int[] waypoint = courseWaypoints[index];
                    int waypointDist = distanceBetween(shotOrigin, waypoint);
                    int needed = waypointDist;
                    int club = lastUsableClub();
                    int clubFound;
                    // Pick the highest usable index whose range reaches the waypoint
                    while (true) {
                        if (club < firstUsableClub()) {
                            selectClub(firstUsableClub());
                            clubFound = 0;
                            break;
                        }
                        if (!isClubUnavailable(club) && getGridValueA(club) >= needed) {
                            selectClub(club);
                            clubFound = 1;
                            break;
                        }
                        club--;
                    }
                    if (clubFound == 0) {
                        index++;
                        continue;
                    }
                    copyVec3(targetPos, waypoint);

                    // Binary search for the power that covers the waypoint distance
                    int target = waypointDist;
                    int lo = 0;
                    int hi = getGridValueA(currentClub);
                    int loLevel = 0;
                    int hiLevel = 100;
                    int found;
                    // This is the same search as findLevelFor, on getGridValueA values without the
                    // 16-bit shift. It gives -1 when the waypoint lies beyond the top level.
                    while (true) {
                        if (loLevel >= hiLevel) {
                            found = hiLevel;
                            break;
                        }
                        if (target < lo || target > hi) {
                            found = -1;
                            break;
                        }
                        int mid = loLevel + hiLevel >> 1;
                        int value = scaleByLevelAlt(currentClub, mid);
                        if (loLevel == mid || hiLevel == mid) {
                            found = hiLevel;
                            break;
                        }
                        if (value == target) {
                            found = mid;
                            break;
                        }
                        if (value < target) {
                            lo = value;
                            loLevel = mid;
                            continue;
                        }
                        hi = value;
                        hiLevel = mid;
                    }
                    power = found;
                    aimDist = waypointDist;
                    // Only the first waypoint with a usable index is aimed at in this pass.
                    break;
                }
                if (!isGoodLie(shotOrigin)) {
                    power = scaleByTerrain(power);
                }
                curveStart = power;
                long reach = scaleByLevel(currentClub, power);
                // aimDist is kept at least 1 because it divides the offsets below.
                if (aimDist == 0) {
                    aimDist = 1;
                }
                long unitX = (targetPos[0] - shotOrigin[0]) / aimDist >> 1;
                long unitY = (targetPos[1] - shotOrigin[1]) / aimDist >> 1;
                // From the green, a waypoint closer than getGridValueB of the current club sends the aim
                // straight to the hole.
                if (isOnGreen(shotOrigin) && aimDist < getGridValueB(currentClub)) {
                    targetPos[0] = pinPos[0];
                    targetPos[1] = pinPos[1];
                } else {
                    targetPos[0] = (int) (shotOrigin[0] + (reach * unitX << 1));
                    targetPos[1] = (int) (shotOrigin[1] + (reach * unitY << 1));
                }
                // Tile type 4 rejects the waypoint, and the next one is tried.
                if (tileTypeAt(targetPos) == 4) {
                    index++;
                    aimFound = 0;
                } else {
                    if (isHumanPlayer(currentSide)) {
                        reach = min(clubRange(firstUsableClub()), aimDist);
                        targetPos[0] = (int) (shotOrigin[0] + (reach * unitX << 1));
                        targetPos[1] = (int) (shotOrigin[1] + (reach * unitY << 1));
                        int nearTile;
                        if ((nearTile = tileTypeAt(targetPos)) == 2) {
                            aimFound = 1;
                        } else {
                            if (nearTile != 1 && nearTile != 2 && retry == 0) {
                                index++;
                                aimFound = 0;
                                continue;
                            }
                            int[] fallback = null;
                            if (nearTile == 1) {
                                copyVec3(fallback = new int[3], targetPos);
                            }
                            int landingDist = distanceBetween(targetPos, courseWaypoints[0]);
                            // A later waypoint that lies closer to waypoints[0] than this landing
                            // point is tried instead.
                            if (index < waypointCount - 1 && distanceBetween(courseWaypoints[index + 1], courseWaypoints[0]) < landingDist) {
                                index++;
                                aimFound = 0;
                                continue;
                            }
                            int settled = 0;
                            int[] saved = new int[3];
                            // This is the same side-to-side search as the first pass, limited to
                            // ±30.
                            for (int turn = 5; turn <= 30 && settled == 0; turn += 5) {
                                copyVec3(saved, targetPos);
                                int tries = 1;
                                while (tries >= 0) {
                                    subVec3(targetPos, shotOrigin);
                                    rotate2D(targetPos, turn);
                                    addVec3(targetPos, shotOrigin);
                                    int rotatedTile;
                                    if ((rotatedTile = tileTypeAt(targetPos)) == 2) {
                                        settled = 1;
                                        aimFound = 1;
                                        break;
                                    }
                                    if (fallback == null && rotatedTile == 1) {
                                        copyVec3(fallback = new int[3], targetPos);
                                    }
                                    copyVec3(targetPos, saved);
                                    tries--;
                                    turn = -turn;
                                }
                            }
                            if (settled == 0 && fallback != null) {
                                copyVec3(targetPos, fallback);
                                aimFound = 1;
                            }
                        }
                    }
                    setShotDistance((int) reach);
                }
            }
        }

        aimAngle = 0;
        targetAngle = 0;
        aimTargetY = angleOf(targetPos[0] - shotOrigin[0], targetPos[1] - shotOrigin[1]);
        pullX = halfDistance(shotOrigin, targetPos);
        // attackMode stays true for the whole check and is cleared on every exit.
        isKeyLocked = true;
        attackMode = true;
        placePowerMarker();
        if (clicked) {
            // Turn the aim slightly to either side until the path is clear
            int[] original;
            copyVec3(original = new int[3], targetPos);
            // This tries ±1 up to ±5. The first rotation with a clear path and a landing tile that
            // is neither type 4 nor a hazard is kept, and the method returns. If none qualifies,
            // targetPos ends back at the original point.
            for (int turn = 1; turn <= 5; turn++) {
                int tries = 1;
                while (tries >= 0) {
                    subVec3(targetPos, shotOrigin);
                    rotate2D(targetPos, turn);
                    addVec3(targetPos, shotOrigin);
                    aimTargetY = angleOf(targetPos[0] - shotOrigin[0], targetPos[1] - shotOrigin[1]);
                    pullX = halfDistance(shotOrigin, targetPos);
                    // The path is marked dirty before each check because targetPos has just moved.
                    isKeyLocked = true;
                    placePowerMarker();
                    int tile;
                    if (!clicked && (tile = tileTypeAt(targetPos)) != 4 && !isOutOfBoundsTerrain(tile)) {
                        attackMode = false;
                        return;
                    }
                    copyVec3(targetPos, original);
                    tries--;
                    turn = -turn;
                }
            }
        }
        attackMode = false;
    }

    private static void updateAimAngle() {
        // Only one add or subtract is applied, so the result falls in 0 to 359 only when the raw
        // value lies in -360 to 719.
        if ((screenMode = 90 + windAngle - atan2Degrees(targetPos[0] - ballPosition[0], targetPos[1] - ballPosition[1])) < 0) {
            screenMode += 360;
        }
        if (screenMode >= 360) {
            screenMode -= 360;
        }
    }

    private static void drawWindIndicator(Graphics g, int frameIndex) {
        if (!isHumanPlayer(currentSide) || playState != 0) return;

        int y = 30 - (bodyFont.getFontHeight() + bodyFont.getDescent());
        // With no bonus, only text 166 is shown and the banner is skipped.
        if (windSpeed == 0) {
            String zeroStr = getText(166);
            labelFont.setPalette(0);
            labelFont.drawString(g, zeroStr, 292, 30 - labelFont.getFontHeight(), 17);
            return;
        }

        // The sequence is set only when it changes, so it is not set again every frame.
        if (windArrow.getSequence() != windSequences[frameIndex]) {
            windArrow.setSequence(windSequences[frameIndex]);
        }

        y -= 10;
        windArrow.setPosition(292, y);
        windArrow.render();

        String countStr = "" + windSpeed + " " + getText(165);
        labelFont.setPalette(0);
        labelFont.drawString(g, countStr, 292, 30 - labelFont.getFontHeight(), 17);
    }

    private static void animateSprites() {
        if (aimHdot) {
            boolean stopped = true;
            for (int i = 0; i < 3; i++) {
                if (!lightSprites[i].isDone()) {
                    lightSprites[i].advance();
                    lightSprites[i].render();
                    stopped = false;
                }
            }
            // Once all three have finished, a countdown of 40 to 80 calls runs before each
            // restarts from sequence i.
            if (stopped) {
                aimHdot = false;
                lightDelay = randomRange(40, 80);
                for (int i = 0; i < 3; i++) {
                    lightSprites[i].setSequenceLoops(i, 1);
                }
            }
        } else if (--lightDelay <= 0) {
            aimHdot = true;
        }
    }

    private static int getResultValue() {
        return aimOffset;
    }

    // Places the power marker for the current aim distance and the range shown around it.
    private static void placePowerMarker() {
        // needed is compared with maxDist << 16, so markerPower is a percentage shifted by 16,
        // capped at 100 << 16.
        long aimDist = distance2D(ballPosition, targetPos) >> 1;
        long maxDist = clubRange(currentClub);
        long needed;
        if (isOnGreen(shotOrigin)) {
            needed = aimDist + (maxDist << 16) * 3L / 100L;
        } else {
            needed = aimDist + 65536L;
        }
        if (needed >= maxDist << 16) {
            markerPower = 6553600;
        } else {
            markerPower = (int) (needed * 100L / maxDist);
        }
        int percent = markerPower >> 16;
        // The marker window runs 16 wide, from percent − 8 to percent + 8, and is slid to stay
        // within 0 to 100. For example, 96 gives 84 to 100 and 3 gives 0 to 16.
        markerMax = percent + 8;
        markerMin = markerMax - 16;
        if (markerMax > 100) {
            markerMin -= markerMax - 100;
            markerMax = 100;
        }
        if (markerMin < 0) {
            markerMax -= markerMin;
            markerMin = 0;
        }
    }

    /**
     * Both power values are reset and the marker is placed before the first phase.
     */
    private static void startSwing() {
        swingMeterValue = 0;
        shotPower = 0;
        placePowerMarker();
        swingMeterState = 1;
    }

    private static boolean isEarlyPhase() {
        // Phase 0 also counts as early.
        if (swingMeterState <= 2) {
            return true;
        }
        return false;
    }

    private static void drawPowerBar(Graphics g, int x, int y) {
        // The bar is drawn only when currentSide is 0 or on screen 60.
        if (currentSide != 0 && screenId != 60) return;

        int barLeft = -27;

        // Power bar frame
        g.setColor(0);
        // barLeft + 148 is 121, so this black outline sits one pixel outside the white frame.
        g.drawRect(120, y + 225 - 1, 98, 14);
        g.setColor(0xFFFFFF);
        g.drawRect(barLeft + 148, y + 225, 96, 12);
        g.setColor(0);
        g.drawRect(barLeft + 148 + 1, y + 225 + 1, 94, 10);
        g.setColor(0x353535);
        g.fillRect(barLeft + 150, y + 227, 93, 9);

        spriteSheets[21].drawFrame(g, 5, barLeft + 150, y + 221, 0, 0, 0);
        spriteSheets[21].drawFrame(g, 4, barLeft + 196, y + 221, 0, 0, 0);
        spriteSheets[21].drawFrame(g, 3, barLeft + 243, y + 221, 0, 0, 0);

        int markerX;
        if (swingMeterState != 0 && swingMeterState != 9) {
            int power;
            if (isEarlyPhase()) {
                power = swingMeterValue;
            } else {
                power = shotPower;
            }

            // power is a percentage shifted by 16, and the bar is 93 pixels wide. For example, 50
            // << 16 fills 46 pixels.
            int fillWidth = (power >> 16) * 93 / 100;
            // In phase 3 the fill, cursor and label are hidden on even pauseTick values.
            boolean blink = swingMeterState == 3 && pauseTick % 2 < 1;

            if (!blink) {
                g.setClip(barLeft + 150, y + 227, fillWidth, 9);
                // The two gradient halves, 46 and 47 pixels, cover the full 93. The clip cuts them
                // to fillWidth and is then reset to the 320 by 240 screen.
                drawGradientBar(g, barLeft + 150, y + 227, 46, 9, -1118720, -12541912);
                drawGradientBar(g, barLeft + 196, y + 227, 47, 9, -1171456, -1118720);
                g.setClip(0, 0, 320, 240);
            }

            // While the bar is active, the marker sits one pixel left of its idle position.
            markerX = 150 + (markerPower >> 16) * 93 / 100 - 1;
            g.setColor(0xFFFFFF);
            g.fillRect(markerX + barLeft, y + 227, 1, 9);

            if ((isEarlyPhase() || swingMeterState == 3 || swingMeterState == 8) && !blink) {
                spriteSheets[21].drawFrame(g, 1, fillWidth + 150 + barLeft, y + 227 - 1, 0, 0, 0);
            }

            // From phase 3 on, text 161 appears once power reaches 100 percent.
            if (swingMeterState >= 3 && power >= 6553600 && !blink) {
                labelFont.setPalette(0);
                labelFont.drawString(g, getText(161), fillWidth + 150 + barLeft + 5, y + 227 + 4, 6);
            }
        } else {
            markerX = 150 + (markerPower >> 16) * 93 / 100;
        }

        // Scale ticks, longer at every fifth and at the middle
        int tickX = (150 << 16) + (93 << 16) / 20;
        for (int i = 1; i < 20; i++) {
            int h;
            if (i == 10) {
                h = 4;
            } else if (i % 5 == 0) {
                h = 3;
            } else {
                h = 2;
            }
            g.setColor(0xFFFFFF);
            g.fillRect((tickX >> 16) + barLeft, y + 227, 1, h);
            tickX += (93 << 16) / 20;
        }

        spriteSheets[21].drawFrame(g, 0, markerX + barLeft, y + 227 + 9, 0, 0, 0);

        // Selection box
        int boxLeft = 25;

        g.setColor(0);
        g.drawRect(boxLeft + 67 - 1, y + 225 - 1, 29, 14);
        g.setColor(0xFFFFFF);
        g.drawRect(boxLeft + 67, y + 225, 27, 12);
        g.setColor(0);
        g.drawRect(boxLeft + 67 + 1, y + 225 + 1, 25, 10);
        g.setColor(0x353535);
        g.fillRect(boxLeft + 69, y + 227, 24, 9);

        bodyFont.setPalette(1);

        if (phaseTicks == 11) {
            bodyFont.drawString(g, getText(114), boxLeft + 81, y + 231, 3);
            return;
        }
        // Text ids from 105 follow currentClub, the club. phaseTicks 11 shows text 114 instead.
        bodyFont.drawString(g, getText(105 + currentClub), boxLeft + 81, y + 231, 3);
    }

    // ---- from GameCanvas.13.java ----

    /**
     * Draws the speedometer dial at the given position.
     */
    private static void drawPowerDial(int x, int y) {
        // A swingMeterState value of 0 hides the whole dial; 3 makes the needle fill and the label blink on
        // odd aimOffset values, and 4 to 8 add a marker arrow.
        if (swingMeterState == 0) {
            return;
        }

        int angleDeg;
        if (isEarlyPhase()) {
            angleDeg = swingMeterValue;
        } else {
            angleDeg = shotPower;
        }

        boolean blinkOff = (swingMeterState == 3 && aimOffset % 2 < 1);
        int dialFrame = 0;
        // The dial face frame depends on phase 4 and the sign of golferIndex; any
        // other phase always uses frame 0.
        if (pendingState == 4) {
            if (signum(golferIndex) < 0) {
                dialFrame = 1;
            } else if (signum(golferIndex) > 0) {
                dialFrame = 2;
            }
        }
        spriteSheets[24].drawFrame(screenGraphics, dialFrame, x, y, 0);
        // angleDeg is 16.16 fixed point; only the integer part is used, scaled to 99%, so 100 <<
        // 16 gives a needle of 99.
        final int needle = ((angleDeg >> 16) * 99) / 100;
        if (!blinkOff && needle != 0) {
            int frameIndex = spriteSheets[24].frameModule(3, 0);
            int width = spriteSheets[24].getModuleWidth(frameIndex);
            int height = spriteSheets[24].getModuleHeight(frameIndex);

            // Keep a clean copy of the dial face and restore it before filling
            if (backdropPixels == null) {
                backdropPixels = new int[width * height];
                SpriteSheet.pixels = (int[]) spriteSheets[24].getModulePixels(frameIndex);
                System.arraycopy(SpriteSheet.pixels, 0, backdropPixels, 0, width * height);
            } else {
                System.arraycopy(backdropPixels, 0, SpriteSheet.pixels, 0, width * height);
            }

            // The fill is bounded by a line from radius 40 to radius 57 around (56, 36) in frame
            // pixels.
            final int sinValue = sinDegrees(needle + 118);
            final int cosValue = cosDegrees(needle + 118);
            final int outerX = (sinValue * 57) >> 16;
            final int outerY = (cosValue * 57) >> 16;
            final int innerX = (sinValue * 40) >> 16;
            final int innerY = (cosValue * 40) >> 16;
            int[] cells;
            int startIndex;
            // lineCells is always called with its first y no larger than its second, so cells[i]
            // belongs to frame row (first y + i).
            if (outerY > innerY) {
                cells = lineCells(innerX + 56, innerY + 36, outerX + 56, outerY + 36);
                bufferCount = y + 36 + innerY;
                startIndex = (innerY + 36) * width;
                // If this clamp applies, drawRGB gets an in-range offset and a row count of 0.
                if (startIndex >= backdropPixels.length) {
                    startIndex = backdropPixels.length - 1;
                }
                for (int i = 0; i < cells.length; i++) {
                    int rowStart = innerY + 36 + i;
                    if (rowStart < height) {
                        rowStart *= width;
                        // With the outer point lower, each row is filled from column 0 up to the
                        // edge of the line.
                        for (int index = rowStart; index <= rowStart + cells[i]; index++) {
                            SpriteSheet.pixels[index] = 0xffff00;
                        }
                    }
                }
            } else {
                cells = lineCells(outerX + 56, outerY + 36, innerX + 56, innerY + 36);
                // The top row can be above the frame, so it is clamped to 0 for both the screen y
                // and the pixel offset.
                bufferCount = y + ((((outerY + 36) < 0) ? 0 : (outerY + 36)));
                startIndex = (((outerY + 36) < 0) ? 0 : (outerY + 36)) * (width);
                for (int i = 0; i < cells.length; i++) {
                    int rowStart = outerY + 36 + i;
                    if (rowStart >= 0) {
                        rowStart *= width;
                        // With the outer point higher, each row is filled from the edge of the
                        // line rightwards.
                        for (int index = rowStart + width - 1; index >= rowStart + cells[i]; index--) {
                            SpriteSheet.pixels[index] = 0xffff00;
                        }
                    }
                }
            }
            // Repaints from the first touched row down to the bottom of the frame, offset by (1,
            // 2) on screen.
            screenGraphics.drawRGB(SpriteSheet.pixels, startIndex, width, x + 1, bufferCount + 2, width, (backdropPixels.length - startIndex) / width, true);
        }
        // The dial centre is (x + 54, y + 34). Hands use radius 54, and the angle is the needle
        // plus 24 degrees.
        final int cx = x + 54;
        final int cy = y - 20 + 54;
        final int needleAngle = needle + 24;
        final int tipX = cx - ((54 * cosDegrees(needleAngle)) >> 16);
        final int tipY = cy + ((54 * sinDegrees(needleAngle)) >> 16);
        if (isEarlyPhase() || swingMeterState == 3) {
            drawArrow(tipX, tipY, needleAngle, 7, 555956, 0xffffff);
        }
        final int handAngle = ((markerPower >> 16) * 99) / 100 + 24;
        final int handCos = cosDegrees(handAngle);
        final int handSin = sinDegrees(handAngle);
        final int handX = cx - ((54 * handCos) >> 16);
        final int handY = cy + ((54 * handSin) >> 16);
        final int handInnerX = cx - ((42 * handCos) >> 16);
        final int handInnerY = cy + ((42 * handSin) >> 16);
        drawArrow(cx - ((48 * handCos) >> 16),
                cy + ((48 * handSin) >> 16), handAngle - 30, 8, 0xff0000, 0);
        // Four one-pixel offsets in black, then white on top, give the hand a one-pixel black
        // outline.
        screenGraphics.setColor(0);
        screenGraphics.drawLine(handX + 1, handY, handInnerX + 1, handInnerY);
        screenGraphics.drawLine(handX, handY + 1, handInnerX, handInnerY + 1);
        screenGraphics.drawLine(handX - 1, handY, handInnerX - 1, handInnerY);
        screenGraphics.drawLine(handX, handY - 1, handInnerX, handInnerY - 1);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawLine(handX, handY, handInnerX, handInnerY);
        if (swingMeterState >= 4 && swingMeterState <= 8) {
            int markerValue;
            // swingMeterState 4 and 7 use a marker value of 0. Only 5, 6 and 8 read swingMeterValue.
            if (swingMeterState != 6 && swingMeterState != 5 && swingMeterState != 8) {
                markerValue = 0;
            } else {
                markerValue = swingMeterValue >> 16;
            }
            if (swingMeterState == 6 || swingMeterState == 4 || swingMeterState == 8
                    || swingMeterState == 5 && aimOffset % 2 < 1) {
                int markerAngle;
                int markerX;
                int markerY;
                if (swingMeterState == 4) {
                    markerAngle = 24 +
                            (((swingMeterValue >> 16) * 99) / 100);
                    markerX = cx - ((54 * cosDegrees(markerAngle)) >> 16);
                    markerY = cy + ((54 * sinDegrees(markerAngle)) >> 16);
                } else {
                    // The marker angle is markerValue * 52 / 20, so a value of 20 points at 52
                    // degrees.
                    markerAngle = (markerValue * 52) / 20;
                    markerX = cx - ((54 * cosDegrees(markerAngle)) >> 16) + 4;
                    markerY = cy + ((54 * sinDegrees(markerAngle)) >> 16) + 1;
                }

                drawArrow(markerX, markerY, markerAngle, 7, 555956, 0xffffff);
            }
        }
        // 0x640000 is 100 in 16.16, so the label needs at least 100 on the gauge.
        if (swingMeterState >= 3 &&
                (angleDeg >= 0x640000 && !blinkOff)) {
            labelFont.setPalette(0);
            labelFont.drawString(screenGraphics, getText(161), x + 8, y - 2,
                    6);
        }
    }

    /**
     * Computes Bresenham line cell positions, one x value per row.
     */
    private static int[] lineCells(int x1, int y1, int x2, int y2) {
        int length = y2 > y1 ? y2 - y1 + 1 : y1 - y2 + 1;
        int[] line = new int[length];
        int dy = y2 - y1;
        int dx = x2 - x1;
        int row = 0;
        for (int i = 0; i < length; i++) {
            line[i] = 9999;
        }
        int incY;
        if (dy < 0) {
            dy = -dy;
            incY = -1;
        } else {
            incY = 1;
        }
        int incX;
        if (dx < 0) {
            dx = -dx;
            incX = -1;
        } else {
            incX = 1;
        }
        int dy2 = dy << 1;
        int dx2 = dx << 1;
        line[0] = x1;
        line[length - 1] = x2;
        // The line is mostly horizontal, so several x values fall on one row. The largest x is
        // kept for that row.
        if (dx2 > dy2) {
            int error = dy2 - (dx2 >> 1);
            while (x1 != x2) {
                if (line[row] < x1 || line[row] == 9999) {
                    line[row] = x1;
                }
                if (error >= 0) {
                    error -= dx2;
                    row++;
                }
                x1 += incX;
                error += dy2;
            }
        } else {
            // The line is mostly vertical. Each row is visited once and keeps the smallest x seen.
            int error = dx2 - (dy2 >> 1);
            while (y1 != y2) {
                if (line[row] > x1 || line[row] == 9999) {
                    line[row] = x1;
                }
                if (error >= 0) {
                    x1 += incX;
                    error -= dy2;
                }
                y1 += incY;
                row++;
                error += dx2;
            }
        }
        return line;
    }

    /**
     * Draws an arrow indicator on screen.
     */
    private static void drawArrow(final int tipX, final int tipY,
                                  final int angleDeg, final int arrowLength, final int fillColor,
                                  final int outlineColor) {
        // The two base corners lie arrowLength behind the tip at angle +30 and -30, giving a 60
        // degree head.
        final int cornerAX = tipX -
                ((arrowLength * cosDegrees(angleDeg + 30)) >> 16);
        final int cornerAY = tipY + ((arrowLength * sinDegrees(angleDeg + 30)) >> 16);
        final int cornerBX =
                tipX - ((arrowLength * cosDegrees(angleDeg - 30)) >> 16);
        final int cornerBY = tipY + ((arrowLength * sinDegrees(angleDeg - 30)) >> 16);
        screenGraphics.setColor(fillColor);
        screenGraphics.fillTriangle(tipX, tipY, cornerAX, cornerAY, cornerBX, cornerBY);
        // Passing -1 as outlineColor leaves the arrow fill-only. 0 still draws a black outline.
        if (outlineColor == -1) {
            return;
        }
        screenGraphics.setColor(outlineColor);
        screenGraphics.drawLine(tipX, tipY, cornerAX, cornerAY);
        screenGraphics.drawLine(tipX, tipY, cornerBX, cornerBY);
        screenGraphics.drawLine(cornerAX, cornerAY, cornerBX, cornerBY);
    }

    /**
     * Restarts the countdown timer with the appropriate duration.
     */
    private static void showClubPanel() {
        if (tier >= 2) {
            bonusCount = 6;
            tier = 0;
        } else if (tier == 1) {
            bonusCount = 45;
        }
    }

    /**
     * Draws the sliding HUD panel with the selected item's label and count.
     */
    private static void drawClubPanel(Graphics g) {
        if (tier == 3) {
            return;
        }
        final int slot = currentClub;
        int offset;
        // The panel slides 20 px per tick. Tier 0 moves in from 120 px to 0, and tier 2 moves back
        // out to 120 px.
        if (tier == 2) {
            offset = 0 + ((6 - bonusCount) * 20);
        } else if (tier == 0) {
            offset = 0 + bonusCount * 20;
        } else {
            offset = 0;
        }
        int frame;
        if (slot >= 0 && slot <= 2) {
            frame = 24;
        } else {
            frame = 23;
        }
        spriteSheets[15].drawFrame(g, frame, 320 + offset, 230, 0, 0, 0);
        final int arrowCorner = -1;
        final int height = 22;
        final int width = 50;
        final int y = 205;
        final int x = 250 + offset;
        final int border = 0xffffff;
        g.setColor(border);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.fillRect(x + 2, y, width - 4, 2);
        g.fillRect(x, y + 2, 2, height - 4);
        g.fillRect(x + width - 2, y + 2, 2, height - 4);
        g.fillRect(x + 2, y + height - 2, width - 4, 2);
        // Draw rounded border
        final int shadow = 0;
        g.setColor(shadow);
        g.fillRect(x + 2, y, width - 4, 1);
        g.fillRect(x, y + 2, 1, height - 4);
        g.fillRect(x + width - 1, y + 2, 1, height - 4);
        g.fillRect(x + 2, y + height - 1, width - 4, 1);
        buttonSprite.drawFrame(g, 1, x, y, 0, 0, 0);
        buttonSprite.drawFrame(g, 2, x + width, y, 0, 0, 0);
        buttonSprite.drawFrame(g, 4, x, y + height, 0, 0, 0);
        buttonSprite.drawFrame(g, 3, x + width, y + height, 0, 0, 0);
        if (arrowCorner == 0) {
            buttonSprite.drawFrame(g, 5, x, y + height, 0, 0, 0);
        } else if (arrowCorner == 1) {
            buttonSprite.drawFrame(g, 6, x + width, y + height, 0, 0, 0);
        } else if (arrowCorner == 2) {
            buttonSprite.drawFrame(g, 0, (x + width - 20), y, 3, 0, 0);
        } else if (arrowCorner == 3) {
            buttonSprite.drawFrame(g, 0, (x + width - 20), y + height, 1, 0, 0);
        }
        labelFont.drawString(g, getText(slot + 105), 275 + offset, y + 1, 17);
        bodyFont.setPalette(0);
        bodyFont.drawString(g, "" + formatCountLabel(clubRange(slot)), 275 + offset,
                224, 33);
    }

    /**
     * Advances the countdown tier timer.
     */
    private static void updateClubPanel() {
        if (tier == 3) {
            return;
        }
        bonusCount--;
        if (bonusCount < 0) {
            switch (tier) {
                case 0:
                    tier = 1;
                    bonusCount = 45;
                    break;
                case 1:
                    if (tier != 2) {
                        bonusCount = 6;
                        tier = 2;
                    }
                    break;
                case 2:
                    tier = 3;
                    // The maximum int keeps tier 3 from running out again in practice.
                    bonusCount = 0x7fffffff;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets pending state for switching.
     */
    private static void setGameMode(int state) {
        gameMode = state;
        elapsedFrames2 = 0;
        resetFlags();
        if (captureMode) {
            captureMode = false;
            clearScoreCards();
        }
    }

    /**
     * Try to place ball at selected position.
     */
    private static void tryPlace() {
        hasTarget = false;
        if (!hasFinishedHole(currentSide)) {
            final long dist = scaledDistance(
                    ballPosition, pinPos);
            if (dist <= 52000L) {
                if ((isActiveCpuPlayer(currentSide) && !cacheNoWrap)) {
                    copyVec3(ballPosition, pinPos);
                    ballFlags[currentSide] |= 0xf0000000;
                    strokeCount++;
                } else {
                    hasTarget = true;
                    elapsedFrames = 0;
                    countdown = 4;
                }
            }
        }
    }

    /**
     * Starts a timed hold that switches to the given page when it expires.
     */
    private static void startSequence(final int duration,
                                      final int paintPage) {
        runState = 3;
        deadlineMillis = tickCounter;
        bestTime = duration;
        holdTarget = paintPage;
        elapsedFrames2 = 254;
        scrolling = true;
    }

    /**
     * Starts a timed hold, or switches to the held page once it has expired.
     */
    private static void handleHold(final int duration,
                                   final int holdPage,
                                   final boolean dontRepaint) {
        // bestTime of 0 means no hold is pending, and only a dontRepaint call starts one.
        if (dontRepaint && bestTime == 0L) {
            bestTime = duration;
            deadlineMillis = tickCounter;
            // holdPage -1 means the page after the current one. It must be read before
            // elapsedFrames is overwritten with 255.
            holdTarget = (holdPage != -1 ? holdPage : elapsedFrames2 + 1);
            elapsedFrames2 = 255;
        } else if (tickCounter - deadlineMillis > bestTime) {
            if (isHumanPlayer(currentSide)) {
                runState = 0;
            }
            resetFlags();
            elapsedFrames2 = holdTarget;
            bestTime = 0L;
        }
    }

    /**
     * Reset selection flags.
     */
    private static void resetFlags() {
        messageBlocking = false;
        isServerLinked = false;
    }

    /**
     * Selects the next club that is not blocked, wrapping past 10 to firstUsableClub() (for keyboard
     * navigation).
     */
    private static void selectNextClub() {
        int next = currentClub;
        do {
            next++;
            if (next > 10) {
                next = firstUsableClub();
            }
        } while (isClubUnavailable(next));
        selectClub(next);
        placeTargetAtClubReach();
        showClubPanel();
    }

    /**
     * Selects the previous club that is not blocked, wrapping below firstUsableClub() to 10 (for
     * keyboard navigation).
     */
    private static void selectPrevClub() {
        int previous = currentClub;
        do {
            previous--;
            if (previous < firstUsableClub()) {
                previous = 10;
            }
        } while (isClubUnavailable(previous));
        selectClub(previous);
        placeTargetAtClubReach();
        showClubPanel();
    }

    /**
     * Draws a line whose colour and alpha blend from startColor to endColor,
     * mixed pixel by pixel with the background image.
     */
    private static void drawGradientLine(final Graphics g, final int x1,
                                         final int y1, final int x2, final int y2, final int startColor, final int endColor) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx == 0 && dy == 0) {
            return;
        }
        int incX = 1;
        int incY = 1;
        if (dx < 0) {
            incX = -1;
            dx = -dx;
        }
        if (dy < 0) {
            incY = -1;
            dy = -dy;
        }
        // Colour channels in 18.14 fixed point
        final int startA = startColor >>> 24 << 14;
        final int startR = (startColor >> 16 & 0xFF) << 14;
        final int startG = (startColor >> 8 & 0xFF) << 14;
        final int startB = (startColor & 0xFF) << 14;
        final int endA = endColor >>> 24 << 14;
        final int endR = (endColor >> 16 & 0xFF) << 14;
        final int endG = (endColor >> 8 & 0xFF) << 14;
        final int endB = (endColor & 0xFF) << 14;
        if (dy < dx) {
            int x = x1;
            int y = y1;
            int error = 0;
            int dx2 = dx << 1;
            int dy2 = dy << 1;
            int alphaAcc = startA;
            int redAcc = startR;
            int greenAcc = startG;
            int blueAcc = startB;
            // inverse is 1/dx in 16.16, so each step is the channel difference divided by the
            // length. The end point (x2, y2) is never drawn.
            int inverse = 65536 / dx;
            int alphaStep = (int) ((long) (endA - startA) * inverse >> 16);
            int redStep = (int) ((long) (endR - startR) * inverse >> 16);
            int greenStep = (int) ((long) (endG - startG) * inverse >> 16);
            int blueStep = (int) ((long) (endB - startB) * inverse >> 16);
            while (x != x2) {
                // Pixels outside 336 x 272 are skipped so getRGB stays inside backgroundImage.
                if (x >= 0 && y >= 0 && x < 336 && y < 272) {
                    // Blending is done by hand against backgroundImage, not against what is
                    // already on screen. The result is drawn opaque.
                    backgroundImage.getRGB(pixelProbe, 0, 1, x, y, 1, 1);
                    int red = pixelProbe[0] >> 16 & 0xFF;
                    int green = pixelProbe[0] >> 8 & 0xFF;
                    int blue = pixelProbe[0] & 0xFF;
                    int alpha = alphaAcc >> 14;
                    int inverseAlpha = 256 - alpha;
                    // Masking with 0xFF00 divides by 256. For example, background red 200 with
                    // line red 0 at alpha 128 gives 25600, and its high byte is 100.
                    int finalColor = ((red * inverseAlpha + (redAcc >> 14 & 0xFF) * alpha & 0xFF00) << 16
                            | (green * inverseAlpha + (greenAcc >> 14 & 0xFF) * alpha & 0xFF00) << 8
                            | blue * inverseAlpha + (blueAcc >> 14 & 0xFF) * alpha & 0xFF00) >> 8;
                    g.setColor(finalColor);
                    g.drawLine(x, y, x, y);
                }
                x += incX;
                if ((error += dy2) > dx) {
                    y += incY;
                    error -= dx2;
                }
                alphaAcc += alphaStep;
                redAcc += redStep;
                greenAcc += greenStep;
                blueAcc += blueStep;
            }
        } else {
            int x = x1;
            int y = y1;
            int error = 0;
            int dy2 = dy << 1;
            int dx2 = dx << 1;
            int alphaAcc = startA;
            int redAcc = startR;
            int greenAcc = startG;
            int blueAcc = startB;
            int inverse = 65536 / dy;
            int alphaStep = (int) ((long) (endA - startA) * inverse >> 16);
            int redStep = (int) ((long) (endR - startR) * inverse >> 16);
            int greenStep = (int) ((long) (endG - startG) * inverse >> 16);
            int blueStep = (int) ((long) (endB - startB) * inverse >> 16);
            while (y != y2) {
                if (x >= 0 && y >= 0 && x < 336 && y < 272) {
                    backgroundImage.getRGB(pixelProbe, 0, 1, x, y, 1, 1);
                    int red = pixelProbe[0] >> 16 & 0xFF;
                    int green = pixelProbe[0] >> 8 & 0xFF;
                    int blue = pixelProbe[0] & 0xFF;
                    int alpha = alphaAcc >> 14;
                    int inverseAlpha = 256 - alpha;
                    int finalColor = ((red * inverseAlpha + (redAcc >> 14 & 0xFF) * alpha & 0xFF00) << 16
                            | (green * inverseAlpha + (greenAcc >> 14 & 0xFF) * alpha & 0xFF00) << 8
                            | blue * inverseAlpha + (blueAcc >> 14 & 0xFF) * alpha & 0xFF00) >> 8;
                    g.setColor(finalColor);
                    g.drawLine(x, y, x, y);
                }
                y += incY;
                if ((error += dx2) > dy) {
                    x += incX;
                    error -= dy2;
                }
                alphaAcc += alphaStep;
                redAcc += redStep;
                greenAcc += greenStep;
                blueAcc += blueStep;
            }
        }
    }

    /**
     * Fills a rectangle with the given colour and alpha, drawn in strips of
     * 40 rows.
     */
    private static void fillBand(
            final Graphics g,
            final int x,
            final int y,
            final int width,
            final int h,
            final int color,
            final int alpha) {
        // fillRow must hold at least 12800 = 320 * 40 ints: one 40-row strip at scan length 320.
        // Because of that, width must not exceed 320.
        for (int j = 0; j < 12800; ++j) {
            fillRow[j] = alpha << 24 | color
                    & 0xFFFFFF;
        }
        for (int i = 0; i < h; i += 40) {
            // The last strip covers only the rows left over, so h does not need to be a multiple
            // of 40.
            if (i + 40 > h) {
                drawRgbPixels(g, fillRow, 0, 320,
                        x, y + i, width, h - i, true);
            } else {
                drawRgbPixels(g, fillRow, 0, 320,
                        x, y + i, width, 40, true);
            }
        }
    }

    /**
     * Fills a rectangle with the given colour at an alpha of 0x9F.
     */
    private static void fillShade(
            final Graphics g,
            final int x,
            final int y,
            final int width,
            final int h,
            final int col,
            final int alpha) {
        // rowScratch is shared with the bar and band fills and only ever grows.
        if (rowScratch != null) {
            if (rowScratch.length < width * h) {
                rowScratch = new int[width * h];
            }
        } else {
            rowScratch = new int[width * h];
        }

        for (int i = 0; i < width * h; i++) {
            // col is OR'ed under alpha 0x9F, so its top byte must be 0 or it changes the alpha.
            rowScratch[i] = 0x9f << 24 | col;
        }
        g.drawRGB(rowScratch, 0, width, x, y, width, h, true);
    }

    /**
     * Draws a 9-row bar blending horizontally from endColor to startColor.
     */
    private static void drawGradientBar(
            final Graphics g,
            final int x,
            final int y,
            final int width,
            final int h,
            final int startColor,
            final int endColor) {
        if (rowScratch != null) {
            if (rowScratch.length < width * 9) {
                rowScratch = new int[width * 9];
            }
        } else {
            rowScratch = new int[width * 9];
        }

        final int startA = startColor >>> 24;
        final int startR = startColor >> 16 & 0xFF;
        final int startG = startColor >> 8 & 0xFF;
        final int startB = startColor & 0xFF;

        final int endA = endColor >>> 24;
        final int endR = endColor >> 16 & 0xFF;
        final int endG = endColor >> 8 & 0xFF;
        final int endB = endColor & 0xFF;

        for (int column = 0; column < width; ++column) {
            // The weight runs from 0 to 255 across the bar, for example 128 at column 50 of 100.
            // Column 0 is endColor scaled by 255/256, and startColor is only approached at the
            // right edge.
            final int weight = ((column << 8)) / width;
            final int alpha = startA * weight + endA * (255 - weight) >> 8;
            final int red = startR * weight + endR * (255 - weight) >> 8;
            final int green = startG * weight + endG * (255 - weight) >> 8;
            final int blue = startB * weight + endB * (255 - weight) >> 8;
            final int color =
                    (alpha << 24) | (red << 16) |
                            (green << 8) | blue;
            for (int index = column; index < width * 9; index += width) {
                rowScratch[index] = color;
            }
        }
        g.drawRGB(rowScratch, 0, width, x, y, width, 9, true);
    }

    /**
     * Draws a 66-row white band at the left edge that fades from alpha 96 to
     * transparent.
     */
    private static void drawFadeBand(
            final Graphics g,
            final int x,
            final int y,
            final int width,
            final int h,
            final int startA,
            final int endA) {
        if (rowScratch != null) {
            if (rowScratch.length < width * 66) {
                rowScratch = new int[width * 66];
            }
        } else {
            rowScratch = new int[width * 66];
        }

        for (int j = 0; j < 66; j++) {
            // Row 0 gets alpha 96 * 255 >> 8 = 95, and row 65 (weight 252) gets alpha 1. The
            // colour stays near white (254).
            final int weight = ((j << 8)) / 66;
            final int blendedA = weight * 0
                    + 96 * (255 - weight) >> 8;
            final int blendedR = weight * 0
                    + 255 * (255 - weight) >> 8;
            final int blendedG = weight * 0
                    + 255 * (255 - weight) >> 8;
            final int blendedB = weight * 0
                    + 255 * (255 - weight) >> 8;
            final int color = blendedA << 24 |
                    blendedR << 16 | blendedG << 8 | blendedB;
            final int offset = j * width;
            for (int i = 0; i < width; ++i) {
                rowScratch[i + offset] = color;
            }
        }
        // Through an image: the phone's drawRGB into a back buffer overwrote its pixels with the
        // band's alpha instead of blending, which left the far ground grey.
        g.drawImage(Image.createRGBImage(rowScratch, width, 66, true), 0, y, 20);
    }

    /**
     * Returns half the distance between two positions.
     */
    private static int halfDistance(final int[] a, final int[] b) {
        // The longs keep the squared 16.16 differences from overflowing int.
        final long dx = a[0] - b[0];
        final long dy = a[1] - b[1];
        return (int) (sqrtLong(dx * dx + dy * dy) >> 1);
    }

    /**
     * Clamps the position to the map bounds; when clamped, stops the motion
     * and recomputes distance and angle.
     */
    private static boolean clampTarget() {
        boolean clamped = false;
        if (targetPos[0] < 0) {
            targetPos[0] = 0;
            clamped = true;
        }
        if (targetPos[1] < 0) {
            targetPos[1] = 0;
            clamped = true;
        }
        // Coordinates are 16.16, so the clamp keeps the position one whole unit inside mapWidthFixed and
        // mapHeightFixed, strictly below the limit.
        if (targetPos[0] >= mapWidthFixed) {
            targetPos[0] = mapWidthFixed - (1 << 0x10);
            clamped = true;
        }
        if (targetPos[1] >= mapHeightFixed) {
            targetPos[1] = mapHeightFixed - (1 << 0x10);
            clamped = true;
        }
        // After a clamp, the motion is stopped and speed and aimAngle are recomputed from the
        // clamped position.
        if (clamped) {
            pullX = 0;
            speedDelta = 0;
            speed = halfDistance(ballPosition, targetPos);
            aimAngle = angleOf(targetPos[0] -
                            shotOrigin[0],
                    targetPos[1] - shotOrigin[1]);
        }
        return clamped;
    }

    // ---- from GameCanvas.14.java ----

    /**
     * True when the box overlaps the strip from x=318-bannerOffset to 318 and y=71 to
     * 71+hitHeight. Touching edges do not count.
     */
    private static boolean inRect(int x, int y, int w, int h) {
        return (318 - bannerOffset) < (x + w) && 318 > x && 71 < (y + h) && (71 + hitHeight) > y;
    }

    private static void tickPrompt() {
        panelCheckDelay--;
        if ((panelCheckFlags & 2) != 0 && panelCheckDelay <= 0) {
            // slide the prompt out only while nothing overlaps its area
            boolean blocked = false;
            if (viewMode == 1) {
                // Shifting left by 4 and then dividing by 16 leaves the integer part: 5.0 in 16.16
                // gives 80/16 = 5.
                int scaledX = (aimBase[0] >> 16) << 4;
                int viewX = scaledX / 16;
                int scaledY = (aimBase[1] >> 16) << 4;
                int viewY = scaledY / 16;

                if (playState != STATE_FREE_LOOK && inRect(toInt(targetPos[0]) - viewX - 10, toIntAlt(targetPos[1]) - viewY - 6, 20, 12)) {
                    blocked = true;
                }
                if (!blocked) {
                    for (int i = 0; i < 2; i++) {
                        if (currentSide != i && getPlayerType(i) != 4 && !hasFinishedHole(i)
                                && inRect(toInt(playerBallX[i]) - viewX - 3, toIntAlt(playerBallY[i]) - viewY - 3, 6, 6)) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (!blocked && inRect(toInt(shotOrigin[0]) - viewX - 3, toIntAlt(shotOrigin[1]) - viewY - 3, 6, 6)) {
                    blocked = true;
                }
            }
            // An overlap sends the prompt to state 3, which slides it right until hidden;
            // otherwise state 1 slides it in. Both re-arm the 6-tick delay before the next check.
            if (blocked) {
                panelSlideState = 3;
                panelCheckDelay = 6;
            } else {
                panelSlideState = 1;
                panelCheckDelay = 6;
            }
            panelCheckFlags &= ~2;
        }

        // States are 0 hidden, 1 sliding in, 2 shown and 3 sliding out. Each tick moves hudX by a
        // quarter of bannerOffset: with 100, steps of 25 take 5 ticks from 420 to 318. Below 4 the
        // step is zero.
        switch (panelSlideState) {
            case 1: {
                if ((hudX -= bannerOffset >> 2) < 318) {
                    hudX = 318;
                    panelSlideState = 2;
                    panelCheckDelay = 6;
                }
                break;
            }
            case 3: {
                if ((hudX += bannerOffset >> 2) > 320 + bannerOffset) {
                    hudX = 320 + bannerOffset;
                    panelSlideState = 0;
                }
                break;
            }
        }
    }

    private static void resetPrompt() {
        panelSlideState = 0;
        hudX = 320 + bannerOffset;
        panelCheckFlags &= ~2;
    }

    private static void drawMarker(Graphics g, int cx, int cy) {
        if (courseTypes[courseIndex] == 2) {
            // In mode 2, cx carries an extra +bannerOffset, so the frame and overlays are drawn
            // that much further right. The shift is removed again before the distance label.
            if ((cx += bannerOffset) - (bannerOffset << 1) >= 320) {
                return;
            }
        } else if (cx - bannerOffset >= 320) {
            return;
        }
        if (courseTypes[courseIndex] == 2) {
            holePicture.drawFrame(g, 0, cx - bannerOffset, 71, 1, 0, 0);
        } else {
            holePicture.drawFrame(g, 0, cx - bannerOffset, 71, 0, 0, 0);
        }

        if (playState != STATE_FREE_LOOK) {

            int fromX = divFixed(speedFixed, shotOrigin[0]);
            int fromY = divFixed(speedFixed, shotOrigin[1]);
            int toX = divFixed(speedFixed, targetPos[0]);
            int toY = divFixed(speedFixed, targetPos[1]);

            int refX = (fromX >> 16) + cx + holePictureOffsetX - bannerOffset;
            int refY = (fromY >> 16) + 71 + holePictureOffsetY;
            int cursorX = (toX >> 16) + cx + holePictureOffsetX - bannerOffset;
            int cursorY = (toY >> 16) + 71 + holePictureOffsetY;

            int type = tileTypeAt(targetPos);
            // Tile type 4, a isOutOfBoundsTerrain type or aimBlocked gives a red cross and line. Anything else
            // gives a white square and a 0x0016EA line.
            boolean hit = type == 4 || isOutOfBoundsTerrain(type) || aimBlocked;
            if (hit) {
                g.setColor(16711680);
                g.drawLine(cursorX - 2, cursorY - 2, cursorX + 2, cursorY + 2);
                g.drawLine(cursorX - 2, cursorY + 2, cursorX + 2, cursorY - 2);
            } else {
                g.setColor(16777215);
                g.drawRect(cursorX - 2, cursorY - 2, 4, 4);
            }

            g.setColor(hit ? 16711680 : 5866);
            g.drawLine(refX, refY, cursorX, cursorY);

            if (hit) {
                labelFont.setPalette(1);
            } else {
                labelFont.setPalette(0);
            }
            // The count label appears only while the prompt is fully shown.
            if (panelSlideState == 2) {
                String label = formatCountLabel(speed >> 16);
                // measure must run first, since it sets SpriteSheet.lastWidth, which the next
                // line reads.
                labelFont.measure(label);
                // Centred text that would cross x=312 is right-aligned at 312 instead.
                if (cursorX < 312 - SpriteSheet.lastWidth / 2) {
                    labelFont.drawString(g, label, cursorX, cursorY + 6, 17);
                } else {
                    labelFont.drawString(g, label, 312, cursorY + 6, 24);
                }
            }
        } else {
            // In menu state 48, a box of half-size panelX by focusY is drawn around the
            // gridHeight point instead of the aim line.
            int fxRaw = divFixed(speedFixed, gridHeight[0]);
            int fyRaw = divFixed(speedFixed, gridHeight[1]);

            int cursorX = (fxRaw >> 16) + cx + holePictureOffsetX - bannerOffset;
            int cursorY = (fyRaw >> 16) + 71 + holePictureOffsetY;
            g.setColor(16777215);
            g.drawRect(cursorX - panelX, cursorY - focusY, 2 * panelX, 2 * focusY);
        }
        if (viewMode == 1) {
            if (courseTypes[courseIndex] == 2) {
                cx -= bannerOffset;
            }
            labelFont.setPalette(0);
            String label = formatCountLabel(distanceBetween(pinPos, ballPosition));
            if (cx > 320) {
                labelFont.drawString(g, label, cx - bannerOffset / 2 + 5, 65, 33);
            } else {
                labelFont.drawString(g, label, 315, 65, 40);
            }
        }
    }

    // inverts the height grid and stores a normalized surface normal per cell
    private static void buildShading() {
        int cells = gridCols * gridRows;
        for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
                int idx = x + y * gridCols;
                // This inverts in place and expects heights in 0..255. Running buildShading twice
                // restores the original heights.
                heights[idx] = (short) (255 - heights[idx]);
            }
        }
        shadeBuffer = new int[cells * 3];
        // These shared arrays are scratch space and are overwritten for every cell.
        int[] normal = scratchVec;
        int[] alongX = normalY;
        int[] alongY = deltaVec;
        for (int y = 1; y < gridRows; y++) {
            for (int x = 1; x < gridCols; x++) {
                int cur = x + y * gridCols;
                int leftCell = cur - 1;
                int aboveCell = cur - gridCols;
                int aboveLeftCell = aboveCell - 1;
                // Heights are cut to 16 levels before scaling, so 255 becomes 15<<11 = 30720 and
                // one level step is 2048.
                int hAboveLeft = (heights[aboveLeftCell] >> 4) << 11;
                int hAbove = (heights[aboveCell] >> 4) << 11;
                int hLeft = (heights[leftCell] >> 4) << 11;
                int slopeX = hAbove - hAboveLeft;
                int slopeY = hLeft - hAboveLeft;

                // Slopes are capped at two levels (4096) per cell.
                if (absValue(slopeX) > 4096) {
                    slopeX = signum(slopeX) << 12;
                }
                if (absValue(slopeY) > 4096) {
                    slopeY = signum(slopeY) << 12;
                }

                // 524288 is 8.0 in 16.16, matching the 8-pixel spacing that sampleHeight uses.
                setVec3(alongX, 524288, 0, slopeX);
                setVec3(alongY, 0, 524288, slopeY);
                crossVec3(normal, alongX, alongY);
                normalizeVec3(normal);

                // Each normal is stored at the upper-left cell (x-1, y-1), so the last row and
                // column of shadeBuffer stay zero.
                int idx = aboveLeftCell * 3;
                shadeBuffer[idx++] = normal[0];
                shadeBuffer[idx++] = normal[1];
                shadeBuffer[idx] = normal[2];
            }
        }
        // 400 entries match the 10 by 40 loop in updateColors.
        lineStartX = new int[400];
        lineStartY = new int[400];
        lineEndX = new int[400];
        lineEndY = new int[400];
        blendPhase = 0;
        int eventCount = 0;
        for (int event = 0; event < objectRowCount; event++) {
            if ((objectRows[event][4] & 4) != 0) {
                activeIndices[eventCount++] = event;
            }
        }
        // Both counts start at the number of events with bit 4 set. activeIndices must have room
        // for objectRowCount entries.
        activeTotal = activeCount2 = eventCount;
    }

    // semi-transparent colour by height difference to the reference point
    private static void updateColors() {
        int[] anchor = isOnGreen(shotOrigin) ? shotOrigin : pinPos;
        // Shifting by 11 undoes sampleHeight's scale and returns to the 0..255 range.
        int base = sampleHeight(anchor[0], anchor[1]) >> 11;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 10; x++) {
                int idx = x + y * 10;
                int h = lineEndY[idx] & 255;
                if (lineEndX[idx] != 0) {
                    // The difference is halved, so base 100 and h 60 give 20. Entries whose
                    // lineEndX is 0 are skipped.
                    int delta = (base - h) >> 1;
                    int magnitude = absValue(delta);
                    // A delta under 5 either way gets one fixed colour, beyond 40 a capped colour,
                    // and anything between a graded one. Every result has alpha byte 0x80.
                    lineEndX[idx] = magnitude < 5
                            ? -2137063527
                            : delta > 0
                                    ? delta > 40
                                            ? -2141473281
                                            : 0x80000000 | ((40 - delta) * 91 / 40) << 16 | ((40 - delta) * 23296 / 40) << 8 | 0xff
                                    : delta < -40
                                            ? -2130732199
                                            : 0x80ff0000 | ((delta + 40) * 155 / 40) << 8 | ((delta + 40) * 16711680 / 40);
                }
            }
        }
    }

    /**
     * A turn spans 4096 units. The result is false when pullX is 0 or the stepped angle stays
     * strictly within 512 of aimAngle. The wrap shifts keep the test valid when that window
     * crosses 0 or 4096.
     */
    private static boolean angleInSweep(int range) {
        if (pullX == 0) {
            return false;
        }
        int min = aimAngle + 512;
        int max = aimAngle - 512;
        int stepped = aimAngle + pullX;
        if (max < 0 && min > 0) {
            if (stepped > 2048) {
                stepped -= 4096;
            }
        } else if (max >= 0 || min <= 0) {
            if (max < 4096 && min > 4096 && stepped < 2048) {
                stepped += 4096;
            }
        }
        if (stepped < min && stepped > max) {
            return false;
        }
        return true;
    }

    private static void updateHeading() {
        aimAngle += pullX;
        // The allowed offset from targetAngle is 832*160/640 = 208 on the green and 1500*160/640 =
        // 375 elsewhere.
        int threshold = ((isOnGreen(shotOrigin) ? 832 : 1500) * 160) / 640;

        int diff = targetAngle - aimAngle;
        if (diff < -threshold) {
            diff = (diff + 4096) % 4096;
        } else if (diff > threshold) {
            diff = (diff - 4096) % 4096;
        }

        // A step ending outside that window is undone in either direction.
        if (diff < -threshold) {
            aimAngle -= pullX;
        } else if (diff > threshold) {
            aimAngle -= pullX;
        }

        // The result lies in 0..4096, and exactly 4096 is kept.
        if (aimAngle < 0) {
            aimAngle = (aimAngle + 4096) % 4096;
        } else if (aimAngle > 4096) {
            aimAngle %= 4096;
        }
    }

    private static void updateInput() {
        // Keys 16 and 17 cycle the selection and set aiming, so the next updateGreenAim snaps to it.
        if (swingMeterState == 2) {
            if (isKeyJustPressed(16)) {
                selectPrevClub();
                aiming = true;
                playSound(15);
            }
            if (isKeyJustPressed(17)) {
                selectNextClub();
                aiming = true;
                playSound(15);
            }
        }
        // From state 2 up, pullX and speedDelta keep their previous values.
        if (swingMeterState >= 2) {
            return;
        }
        clicked = false;
        int speedMax = 655360;
        int speedStep = 8192;
        int angleMax = 16;
        int angleStep = 2;

        // Reversing direction zeroes pullX first, then it ramps by 2 per tick up to 16.
        if (leftHeld) {
            if (pullX < 0) {
                pullX = 0;
            }
            if ((pullX += angleStep) > angleMax) {
                pullX = angleMax;
            }
        } else if (rightHeld) {
            if (pullX > 0) {
                pullX = 0;
            }
            if ((pullX -= angleStep) < -angleMax) {
                pullX = -angleMax;
            }
        } else {
            pullX = 0;
        }

        // speedDelta ramps by 0.125 (8192) per tick up to 10.0 (655360). Releasing the key zeroes
        // it at once.
        if (upHeld) {
            if ((speedDelta += speedStep) > speedMax) {
                speedDelta = speedMax;
            }
        } else if (downKeyHeld) {
            if ((speedDelta -= speedStep) < -speedMax) {
                speedDelta = -speedMax;
            }
        } else {
            speedDelta = 0;
        }
    }

    // bilinear interpolation on the 8-pixel height grid, clamped at its edges
    private static int sampleHeight(int wx, int wy) {
        int x = ((wx >> 16) - anchorX) / 8;
        int y = ((wy >> 16) - anchorY) / 8;
        boolean clamped = false;
        if (x < 0) {
            x = 0;
            clamped = true;
        }
        // Interpolation reads idx+1 and idx+gridCols, so only cells left of the last column and
        // above the last row interpolate. Edge cells return their raw height.
        if (x >= gridCols - 1) {
            x = gridCols - 1;
            clamped = true;
        }
        if (y < 0) {
            y = 0;
            clamped = true;
        }
        if (y >= gridRows - 1) {
            y = gridRows - 1;
            clamped = true;
        }
        int idx = x + y * gridCols;
        if (clamped) {
            return heights[idx] << 11;
        }
        short h00 = heights[idx];
        short h01 = heights[idx + 1];
        short h10 = heights[idx + gridCols];
        short h11 = heights[idx + gridCols + 1];
        long fx = wx - ((x << 3) + anchorX << 16);
        long fy = wy - ((y << 3) + anchorY << 16);
        // fx and fy are 16.16 offsets inside the cell (0..524288), so fx*fy alone reaches 2^38 and
        // needs long. 274877906944 is 524288 squared. Dividing by 64 and shifting by 21 gives the
        // same <<11 scale as the clamped branch: fx=fy=0 yields h00<<11, and fx=524288, fy=0
        // yields h01<<11.
        return (int) ((fx * fy * (h00 - h01 - h10 + h11) + 524288L * fy * (h10 - h00) + 524288L * fx * (h01 - h00) + 274877906944L * h00) / 64L >> 21);
    }

    private static void updateGreenAim() {
        blendPhase++;
        clicked = false;
        if (angleInSweep(512)) {
            pullX = 0;
        }
        if (aiming) {
            aimAngle = angleOf(targetPos[0] - ballPosition[0], targetPos[1] - ballPosition[1]);
            pullX = 0;
            speed = halfDistance(ballPosition, targetPos);
            speedDelta = 0;
        }
        updateHeading();
        // The floor of 1.0 applies first and the cap second, so a cap below 1.0 wins.
        if ((speed += speedDelta) < 65536) {
            speed = 65536;
        }
        int cap = clubRange(firstUsableClub()) << 16;
        if (speed > cap) {
            speed = cap;
        }
        boolean moving = pullX != 0 || speedDelta != 0;
        if (speedDelta != 0) {
            selectClubForDistance(speed >> 16);
        }
        // targetPos is placed at distance speed from ballPosition along aimAngle. dy is
        // subtracted, so a positive sine lowers y.
        if (moving) {
            int angle = aimAngle;
            long dx = (long) cosFixed(angle) * speed >> 11;
            long dy = (long) sinFixed(angle) * speed >> 11;
            targetPos[0] = ballPosition[0] + (int) dx;
            targetPos[1] = ballPosition[1] - (int) dy;
            clampTarget();
        }
        // Cleared so the snap happens only once per request.
        aiming = false;
    }

    // ---- from GameCanvas.15.java ----

    private static void drawGreenView(Graphics graphics) {
        if (!attackMode || autoMode) {
            Graphics g = activeGraphics;
            setClipRect(g, 0, 0, 320, 240);
            int levelType = courseTypes[courseIndex];
            int ticks = scaledTicks(transAltStart);
            int frame;
            // The static layer (background, overlay, terrain edges) is redrawn into activeGraphics
            // only when highlighted is false or autoMode is set; other frames just blit the stored
            // image.
            if (courseTypes[courseIndex] == 2) {
                frame = ticks / 2 % (ballSprite.getFrameCount() - 1);
                if (levelType == 0) {
                    frame = ticks / 2 % 2;
                }
            } else {
                frame = ticks % (ballSprite.getFrameCount() - 1);
                if (levelType == 0) {
                    frame = ticks % 2;
                }
            }
            // Frame 0 of ballSprite is never picked here; the animated frames are 1..count-1,
            // hence the modulus of count-1 and the +1.
            ballSprite.drawFrame(g, frame + 1, 160, 240, 0, 0, 0);
            cannonSprite.setPalette(courseTypes[courseIndex]);
            cannonSprite.drawFrame(g, 0, 160, 240, 0, 0, 0);
            attackMode = true;

            if (playState == 0) {
                projectGrid();
                // edges between horizontal neighbours, every third row
                for (int row = 0; row < 40; row += 3) {
                    for (int col = 0; col < 9; col++) {
                        int from = col + row * 10;
                        int to = from + 1;
                        int shadeFrom = lineEndX[from];
                        int shadeTo = lineEndX[to];
                        if (shadeFrom != 0 && shadeTo != 0) {
                            int x0 = lineStartX[from];
                            int y0 = lineStartY[from];
                            // A projected point at exactly (0,0) counts as not drawable, and an
                            // edge is skipped if either end is at (0,0) or has a zero shade.
                            if (x0 != 0 || y0 != 0) {
                                int x1 = lineStartX[to];
                                int y1 = lineStartY[to];
                                if (x1 != 0 || y1 != 0) {
                                    drawGradientLine(activeGraphics, x0, y0, x1, y1, shadeFrom, shadeTo);
                                }
                            }
                        }
                    }
                }
                // edges between vertical neighbours
                for (int col = 0; col < 10; col++) {
                    // row stops at 38 so that from + 10 stays inside the 400-entry grid.
                    for (int row = 0; row < 39; row++) {
                        int from = col + row * 10;
                        int to = from + 10;
                        int shadeFrom = lineEndX[from];
                        int shadeTo = lineEndX[to];
                        if (shadeFrom != 0 && shadeTo != 0) {
                            int x0 = lineStartX[from];
                            int y0 = lineStartY[from];
                            if (x0 != 0 || y0 != 0) {
                                int x1 = lineStartX[to];
                                int y1 = lineStartY[to];
                                if (x1 != 0 || y1 != 0) {
                                    drawGradientLine(activeGraphics, x0, y0, x1, y1, shadeFrom, shadeTo);
                                }
                            }
                        }
                    }
                }
            }
            autoMode = false;
        }
        // From here on, drawing goes to the screen Graphics on top of the buffered layer.
        setClipRect(graphics, 0, 0, 320, 240);
        graphics.drawImage(backgroundImage, 0, 0, 0);

        int levelType = courseTypes[courseIndex];
        int ticks = scaledTicks(transAltStart);
        if (levelType == 0) {
            // The idle animation is clipped to the top 120 rows.
            graphics.setClip(0, 0, 320, 120);
            int idleFrame;
            if (courseTypes[courseIndex] == 2 && ticks % 2 == 0) {
                idleFrame = ticks / 2 % 2 << 1;
            } else {
                idleFrame = ticks % 2 << 1;
            }
            // Created once and kept; after that it only switches between the even sequence and the
            // following odd one.
            if (anim1 == null) {
                anim1 = new Sprite();
                anim1.attach(ballSprite, idleFrame, 1);
                anim1.setPosition(160, 240);
                bulletX2 = randomRange(2000, 5000);
            }
            // On an even sequence, wait a random 2000 to 5000 in frameDelta units before switching
            // to the odd one. When the odd one reports playing, go back to even and draw a new
            // wait.
            if (anim1.getSequence() % 2 == 0) {
                if ((bulletX2 -= frameDelta) <= 0) {
                    anim1.setSequenceLoops(idleFrame + 1, 1);
                }
            } else if (anim1.isDone()) {
                anim1.setSequenceLoops(idleFrame, 1);
                bulletX2 = randomRange(2000, 5000);
            }
            anim1.advance();
            anim1.render();
            graphics.setClip(0, 0, 320, 240);
        }

        if ((hoverX >= 0 && hoverX < 320)) {
            spriteSheets[1].drawFrame(graphics, hintLeft, hoverX,
                    hoverY, 0, 0, 0);
        }
        if (playState == 0 || 2 == playState) {
            // blend of two colours, weighted 49:207
            int baseColor = -816329437;
            int blended = ((baseColor & 0xff0000) * 49 + (0xcfffffff & 0xff0000) * 207 & ~0xffffff
                    | (baseColor & 0xff00) * 49 + (0xcfffffff & 0xff00) * 207 & 0xff0000 | 1715 + 255 * 207 & 0xff00) >> 8;
            graphics.setColor(blended);
            for (int row = 0; row < 40; row += 3) {
                for (int col = 0; col < 9; col++) {
                    int from = col + row * 10;
                    int to = from + 1;
                    int diff;
                    if (lineEndX[from] != 0 && lineEndX[to] != 0 && (diff = lineEndY[to] - lineEndY[from]) != 0) {
                        int weightB;
                        int weightA;
                        if (diff < 0) {
                            // Weights are 16.16 fractions whose sum is always 65536, so each dot
                            // lies on the segment from -> to. The mask makes the position wrap as
                            // golferIndex grows, so dots slide along the edge. Example: diff 1,
                            // golferIndex 100 gives 20000, so the dot sits about 69% of the way
                            // toward to.
                            weightB = -diff * 200 * blendPhase & 0xffff;
                            weightA = 65536 - weightB;
                        } else {
                            weightA = diff * 200 * blendPhase & 0xffff;
                            weightB = 65536 - weightA;
                        }
                        int x0 = lineStartX[from];
                        int y0 = lineStartY[from];
                        if (x0 != 0 || y0 != 0) {
                            int x1 = lineStartX[to];
                            int y1 = lineStartY[to];
                            if (x1 != 0 || y1 != 0) {
                                graphics.fillRect(weightA * x0 + weightB * x1 >> 16, weightA * y0 + weightB * y1 >> 16, 1, 1);
                            }
                        }
                    }
                }
            }
            for (int col = 0; col < 10; col++) {
                // Rows step by 3 and to is three rows down. The last from row is 36, so to reaches
                // at most row 39.
                for (int row = 0; row < 39; row += 3) {
                    int from = col + row * 10;
                    int to = from + 30;
                    int diff;
                    if (lineEndX[from] != 0 && lineEndX[to] != 0 && (diff = lineEndY[to] - lineEndY[from]) != 0) {
                        int weightB;
                        int weightA;
                        if (diff < 0) {
                            weightB = -diff * 200 * blendPhase & 0xffff;
                            weightA = 65536 - weightB;
                        } else {
                            weightA = diff * 200 * blendPhase & 0xffff;
                            weightB = 65536 - weightA;
                        }
                        int x0 = lineStartX[from];
                        int y0 = lineStartY[from];
                        if (x0 != 0 || y0 != 0) {
                            int x1 = lineStartX[to];
                            int y1 = lineStartY[to];
                            if (x1 != 0 || y1 != 0) {
                                graphics.fillRect(weightA * x0 + weightB * x1 >> 16, weightA * y0 + weightB * y1 >> 16, 1, 1);
                            }
                        }
                    }
                }
            }
        }
        int[] projSrc = scratchVec;
        int[] projDst = normalY;

        int hint;
        // Distance bands of 5 pick one of four hint sprites, 30..33 and 34..37, clamped at band 3.
        if ((hint = distanceBetween(shotOrigin, ballPosition) / 5) > 3) {
            hint = 3;
        }
        hintInner = hint + 30;
        hintRight = hint + 34;
        ballPosition[2] = sampleHeight(ballPosition[0],
          ballPosition[1]);
        projDst[0] = ballPosition[0];
        projDst[1] = ballPosition[1];
        projDst[2] = ballPosition[2];
        transformPoint(projSrc, projDst, viewMatrix);
        projectPoint(projDst, projSrc);
        crosshairX = projDst[0];
        // Projected y is scaled by 240/320; e.g. 160 becomes 120.
        crosshairY = projDst[1] * 240 / 320;
        if (playState != 5) {
            int dx = shotOrigin[0] - targetPos[0];
            int dy = shotOrigin[1] - targetPos[1];
            int height = 0;
            // 24 samples from targetPos toward shotOrigin. step 23 is 23/24 of the way, so the
            // player point itself is never sampled. A zero height sample reuses the last non-zero
            // height, so holes do not pull the trail down to 0.
            for (int step = 23; step >= 0; step--) {
                projDst[0] = targetPos[0] + dx * step / 24;
                projDst[1] = targetPos[1] + dy * step / 24;
                int sampled;
                if ((sampled = sampleHeight(projDst[0], projDst[1])) != 0) {
                    height = sampled;
                }
                projDst[2] = height;
                transformPoint(projSrc, projDst, viewMatrix);
                projectPoint(projDst, projSrc);
                trailX[step] = projDst[0];
                trailY[step] = projDst[1] * 240 / 320;
            }
        }
        if ((playState == 0) && (isHumanPlayer(currentSide)) &&
                (!hasTarget)) {
            int prevX = crosshairX;
            int prevY = crosshairY;
            graphics.setColor(-222);
            // The dashed trail starts at the crosshair and runs back toward the origin.
            for (int step = 23; step >= 0; step--) {
                int x = trailX[step];
                int y = trailY[step];
                // dashed line whose dashes shift with the tick counter
                if (((pendingState & 3) < 2) == ((step & 1) == 0)) {
                    graphics.drawLine(prevX, prevY, x, y);
                }
                prevX = x;
                prevY = y;
            }
        }
        if ((courseTypes[courseIndex] != 0) &&
                ((courseTypes[courseIndex] != 2) || (levelIndex2 % 2 != 0))) {
            updatePassingSprite(graphics);
        }
        // States 2, 11, 18, 41, 52 and 56 never resume here; 5 resumes only on the green, and 19 and
        // 54 only when isLayerDone(0) is false.
        switch (playState) {
            default:
                resumeIfIdle();
                break;
            case 5:
                if (isOnGreen(shotOrigin)) {
                    resumeIfIdle();
                }
                break;
            case 2:
            case STATE_BALL_STOPPED:
            case STATE_BALL_IN_FLIGHT:
            case 41:
            case 52:
            case STATE_KEY_PROMPT:
                break;
            case 19:
            case 54:
                if (!isLayerDone(0)) {
                    resumeIfIdle();
                }
                break;
        }
        if (!hasFinishedHole(currentSide)) {
            // For mouseX 4..7 the sprite y is crosshairY + mouseX - 5, clipped to a band bandHeight
            // pixels high around the crosshair.
            if (hasTarget && mouseX > 3 && mouseX <= 7) {
                int bandHeight = iconSheet.getFrameHeight(24);
                int y = crosshairY + (mouseX - 7 - 4) + 6;
                setClipRect(graphics, 0, crosshairY - bandHeight / 2 - 3, 320, bandHeight);
                iconSheet.setAlpha(0, 255);
                drawSpriteCentered(graphics, 24, crosshairX, y);
                setClipRect(graphics, 0, 0, 320, 240);
            } else if (historyIndex <= captureIndex || playState != 5) {
                // The outer hint sprite is drawn at alpha 153 under the opaque inner one. Alpha is
                // put back to 255 before the second draw.
                iconSheet.setAlpha(0, 153);
                drawSpriteCentered(graphics, hintRight, crosshairX, crosshairY);
                iconSheet.setAlpha(0, 255);
                drawSpriteCentered(graphics, hintInner, crosshairX, crosshairY);
            }
        }
        // Alpha 47 for the offset copy, then back to 255 so later draws of currentSprite are
        // opaque.
        currentSprite.setAlpha(0, 47);
        // translucent copy, offset by bobOffset
        currentSprite.drawFrame(graphics, 0, 170 + bobOffset, 213, 0);
        currentSprite.setAlpha(0, 255);
        paintLayer(0, graphics, 170, 213);

        animateSprites();

        if ((playState == 5 || playState == 30 || playState == 41 || playState == STATE_BALL_STOPPED) && !hasTarget) {
            drawAimPanel(graphics, 246, 60);
        }
        setClipRect(graphics, 0, 0, 320, 240);
        drawStatusText(graphics, 305, 214, 40);
        drawTitleBar(graphics);

        if ((playState == 0) || (playState == 2)) {
            if (swingMeterState != 0) {
                int progress = 0;
                if (swingMeterState == 9) {
                    progress = swingMeterValue * 5;
                } else if (swingMeterState == 10) {
                    progress = (0 - swingMeterValue) * 5;
                }
                drawPowerBar(graphics, 0, progress);
            }
        }
        drawHoleInfo(graphics);
        drawStatusBar(graphics);
    }

    private static boolean isNearHole(int x, int y) {
        // Inclusive square centred on pinPos, half-side 128 * 2240 = 286720 units.
        int leftEdge = (pinPos[0] - 128 * 2240);
        int topEdge = (pinPos[1] - 2240 * 128);
        int rightEdge = (leftEdge + 256 * 2240);
        int bottomEdge = (topEdge + 256 * 2240);
        if ((x < leftEdge || x > rightEdge || y < topEdge || y > bottomEdge))
            return false;
        return true;
    }

    private static void drawAimPanel(Graphics graphics, int x, int y) {
        if (!isOnGreen(ballPosition)) {
            return;
        }
        // When isOnGreen(ballPosition) is false (the return above), nothing is drawn and
        // replayAvailable is left unchanged.
        if (shotLength <= historyIndex && aimDelay >= 15 || viewMode == 2) {
            int[] proj = scratchVec;
            int[] p = normalY;

            pinPos[2] = sampleHeight(pinPos[0],
                    pinPos[1]);
            p[0] = pinPos[0];
            p[1] = pinPos[1];
            p[2] = pinPos[2];
            transformPoint(proj, p, viewMatrix);
            projectPointAlt(p, proj);
            aimScreenX = p[0];
            aimScreenY = p[1] * 240 / 320;
            ballPosition[2] = sampleHeight(ballPosition[0],
                    ballPosition[1]);
            p[0] = ballPosition[0];
            p[1] = ballPosition[1];
            p[2] = ballPosition[2];
            transformPoint(proj, p, viewMatrix);
            projectPointAlt(p, proj);
            aimTargetX = p[0];
            aimTargetY = p[1] * 240 / 320;
            // Except in aim mode 3, the target's offset from the aim point is doubled to magnify
            // it inside the panel.
            if (shotOutcome != 3) {
                int dx = aimTargetX - aimScreenX;
                aimTargetX = aimScreenX + (dx << 1);
                int dy = aimTargetY - aimScreenY;
                aimTargetY = aimScreenY + (dy << 1);
            }
            // The panel is 68x126. The aim point is drawn at its centre (246 + 34, 60 + 63 - 3),
            // so the target is shown only if it lies within half the panel size on each axis.
            if (absValue(aimScreenY - aimTargetY) <= 63 && absValue(aimScreenX - aimTargetX) <= 34) {
                replayAvailable = true;
                int viewLeft = aimScreenX - 34;
                int viewTop = aimScreenY - 63;

                int panelTop = 60;
                int panelLeft = 246;

                graphics.setClip(panelLeft, panelTop, 68, 126);
                spriteSheets[20].drawFrame(graphics, 1, panelLeft, panelTop, 0, 0, 0);
                spriteSheets[20].drawFrame(graphics, viewMode != 2 ? 6 : 7,
                        aimScreenX - viewLeft + 246,
                        aimScreenY - viewTop + 60 - 3, 0, 0, 0);

                graphics.setClip(246, 60, 68, 126);

                if (historyIndex >= captureIndex &&
                        dropOffset < 15) {
                    // The hit animation is created once, the first time dropOffset reaches 15. Its
                    // sequence depends on the strokes (strokeCount) minus the hole's getPar value:
                    // 0 gives 2, -1 gives 3, lower gives 4, and a positive margin gives none.
                    if ((dropOffset += 2 * dropOffset) >= 15 && holedSprite == null) {
                        byte strokes = strokeCount;
                        int hole = levelIndex2;
                        int margin;
                        if ((margin = strokes - getPar(courseIndex, hole)) <= 0) {
                            int hitSequence;

                            if (margin == 0) {
                                hitSequence = 2;
                            } else if ((margin == -1)) {
                                hitSequence = 3;
                            } else {
                                hitSequence = 4;
                            }
                            holedSprite = new Sprite();
                            holedSprite.attach(spriteSheets[20], hitSequence, 1);
                        }
                    }
                    // This raises dropOffset to aimScreenY - aimTargetY, so the dropped target is
                    // never drawn above the aim point.
                    if (aimTargetY + dropOffset < aimScreenY) {
                        dropOffset += aimScreenY - aimTargetY - dropOffset;
                    }
                } else if (historyIndex < captureIndex) {
                    spriteSheets[20].drawFrame(graphics, 9, aimTargetX - viewLeft + 246,
                            aimTargetY - viewTop + 60 + dropOffset - 6, 0, 0, 0);
                }
                aimAnimator.setPosition(aimTargetX - viewLeft + 246,
                        aimTargetY - viewTop + 60 + dropOffset - 6);
                aimAnimator.render();
                if (rollStartIndex == 0 || historyIndex < rollStartIndex) {
                    aimAnimator.advance();
                }
                if ((historyIndex > captureIndex)) {
                    spriteSheets[20].drawFrame(graphics, 8, aimScreenX - viewLeft + 246,
                            aimScreenY - viewTop + 60 - 3, 0, 0, 0);
                }
                if (holedSprite != null) {
                    if (holedSprite.isDone()) {
                        holedSprite = null;
                    } else {
                        // Every hit sequence except 2 is drawn at alpha 175. Alpha is reset to 255
                        // afterwards because spriteSheets[20] is shared with the panel frames.
                        if (holedSprite.getSequence() != 2) {
                            spriteSheets[20].setAlpha(0, 175);
                        }
                        holedSprite.setPosition(aimScreenX - viewLeft + 246,
                                aimScreenY - viewTop + 60 - 3);
                        holedSprite.render();
                        holedSprite.advance();
                        spriteSheets[20].setAlpha(0, 255);
                    }
                }
                // The frame is drawn last, with the full clip, so it covers the panel contents.
                graphics.setClip(0, 0, 320, 240);
                spriteSheets[20].drawFrame(graphics, 0, 246, 60, 0, 0, 0);
            }
        }
    }

    private static void openMapView(boolean autoTrue) {
        resetSelection(false);

        blendPhase = 0;

        // Allocated once with 36 entries and reused across levels; values left from earlier levels
        // are not cleared here.
        if (gridColors == null)
            gridColors = new int[36];
        if (gridCellScreenX == null)
            gridCellScreenX = new int[36];
        if (gridScreenY == null)
            gridScreenY = new int[36];
        if (gridHeights == null)
            gridHeights = new short[36];
        if (autoTrue) {
            release0 = angleOf(targetPos[0] - ballPosition[0],
                    targetPos[1] - ballPosition[1]);
            speedBoost = 0;
            dirty3 = 0;
        }

        // Forces drawGreenView to rebuild the buffered static layer on the next frame.
        autoMode = true;

        if (viewMode == 0) {
            spriteCount = 4;
        }
        if (playState == 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(encodeCharMarker(0));
            buffer.append(formatCountLabel(distanceBetween(ballPosition,
                    pinPos)));
            buffer.append(encodeCharMarker(1));
            buffer.append(" ");
            buffer.append(getText(2));

            String s = buffer.toString();
            setPrimaryFont(labelFont, 0);
            showAnimatedText(s, 160, 3, 17, 7, 104, 40);

            centerViewOn(shotOrigin);
        }
        setViewMode(1);
        if (playState == 5) {
            resetPrompt();
        } else {
            panelCheckFlags |= 2;
        }
    }

    private static void centerViewOn(int[] point) {
        setViewOffset(point[0], point[1]);
    }

    private static void setViewOffset(int x, int y) {
        // 10485760 and 7864320 are 160 << 16 and 120 << 16, half of a 320x240 view in 16.16, so
        // the point ends up centred.
        aimBase[0] = x - 10485760;
        aimBase[1] = y - 7864320;

        if (aimBase[0] < 0) {
            aimBase[0] = 0;
        }

        // Tiles are 16 px, so the largest offset is the map width minus one screen. E.g. mapWidth
        // 40 allows 320 px. On a map narrower than the screen maxOffset is negative, and because
        // this clamp runs after the zero clamp, the offset ends up negative.
        int maxOffset = 16 * mapWidth - 320 << 16;
        if (aimBase[0] > maxOffset) {
            aimBase[0] = maxOffset;
        }
        if (aimBase[1] < 0) {
            aimBase[1] = 0;
        }
        maxOffset = 16 * mapRows - 240 << 16;
        if (aimBase[1] > maxOffset) {
            aimBase[1] = maxOffset;
        }
        initPos(0, aimBase[0] >> 16, 4, 0);
        initPos(1, aimBase[1] >> 16, 4, 0);
        cueTimer = 512;
    }

    private static int distanceBetween(int[] a, int[] b) {
        // The squares are taken in long so large 16.16 differences do not overflow. The result is
        // shifted out of 16.16 and then halved.
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return (int) (sqrtLong(dx * dx + dy * dy) >> 16) >> 1;
    }

    private static long scaledDistance(int[] a, int[] b) {
        return distance2D(a, b) >> 1;
    }


    private static void adjustSpin() {
        int threshold;

        // The drag limit depends on the tile under the cursor: 4, 2 or 3.
        if (sideNameIds[golferIndex] == 4) threshold = 4;
        else if (ballFlags[golferIndex] == 4) threshold = 2;
        else threshold = 3;

        // Each call ramps dragX by 1 toward ±threshold. Horizontal input clears dragY, and
        // vertical input, checked after, clears dragX, so vertical wins when both are held.
        if (firePressed) {
            if (dragX < threshold) dragX += 1;
            dragY = 0;
        } else if (downPressed) {
            if (dragX > -threshold) dragX -= 1;
            dragY = 0;
        }

        if (sideNameIds[golferIndex] == 4) threshold = 4;
        else if (ballFlags[golferIndex] == 4) threshold = 2;
        else threshold = 3;

        if (cupVisible) {
            if (dragY > -threshold) dragY -= 1;
            dragX = 0;
        } else if (downHeld) {
            if (dragY < threshold) dragY += 1;
            dragX = 0;
        }
    }

    private static int scaleByTerrain(int value) {
        if (isInRect(ballPosition))
            value += 10;

        int terrain = tileTypeAt(ballPosition);
        terrain = surfaceType(terrain);
        int percent = 100;

        // Only nibbles 0, 3 and 6 use accuracyRates as a percentage; any other nibble keeps
        // 100%. E.g. value 110 with percent 50 gives 55. Negative results clamp to 0.
        if (terrain == 0 || terrain == 3 || terrain == 6) {
            percent = accuracyRates[terrain];
        }
        if ((value = value * percent / 100) < 0) value = 0;

        return value;
    }

    private static int clubRange(int value) {
        // Starts from 100, so the terrain factor is a percentage, e.g. 110 inside the rect with a
        // neutral tile.
        return scaleByLevel(value, scaleByTerrain(100));
    }

    // ---- from GameCanvas.16.java ----

    private static void updateMapAim() {
        // Recompute the distance from the current positions.
        if (aiming) {
            speed = halfDistance(ballPosition, targetPos);
            speedDelta = 0;
        }

        if (angleInSweep(512)) {
            pullX = 0;
        }

        updateHeading();

        // A distance of at least 1.0 in fixed point
        if ((speed += speedDelta) < 65536) { // speedDelta is 16.16, as updateInput ramps it
            speed = 65536;
        }
        // Limit to the largest distance
        int maxSpeed = clubRange(firstUsableClub()) << 16;
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }

        // The lock holds only while there is sideways pull or a change in distance in this update.
        isKeyLocked = pullX != 0 || speedDelta != 0;

        if (isKeyLocked) {
            selectClubForDistance(speed >> 16);
            refreshPowerMarker();
        }

        if (!isKeyLocked && !aiming) {
            // Nothing changed; the position stays as it is.
        } else {
            // Place the target again; revert if the angle moved too far.
            int aim = aimAngle;
            int oldX = targetPos[0];
            int oldY = targetPos[1];
            // Adding 32767 (just under 0.5 in 16.16) before scaling rounds the distance rather
            // than truncating it.
            int dist16 = speed + 32767;
            long dx = (long) cosFixed(aim) * dist16 >> 11;
            long dy = (long) sinFixed(aim) * dist16 >> 11;
            targetPos[0] = ballPosition[0] + (int) dx;
            targetPos[1] = ballPosition[1] - (int) dy; // screen y grows downwards
            if (clampTarget()) {
                int threshold = isOnGreen(shotOrigin) ? 832 : 1500;
                // The threshold is a quarter of the base value: 208 on the green, 375 otherwise.
                threshold = threshold * 160 / 640;
                int diff;
                // Only a difference beyond the threshold is wrapped by 4096, which this code
                // treats as one full turn. This brings a difference that went the long way round
                // back towards zero.
                if ((diff = targetAngle - aimAngle) < -threshold) {
                    diff = (diff + 4096) % 4096;
                } else if (diff > threshold) {
                    diff = (diff - 4096) % 4096;
                }
                // Scales the difference by 640/1500, so the position reverts when the raw
                // difference is 375 or more either way. For example, 375 becomes 160 and reverts,
                // while 374 becomes 159 and stays.
                diff = diff * 640 / 1500;
                if (diff < 160 && diff > -160) {
                } else {
                    targetPos[0] = oldX;
                    targetPos[1] = oldY;
                    aimAngle = aim;
                    speed = halfDistance(shotOrigin, targetPos);
                }
            }
            moved = true;
            panelCheckFlags |= 2;
        }

        checkPathBlocked();
        // Cleared here so the distance is recomputed from the positions only once per aim request.
        aiming = false;

        if (playState == 0) {
            if (clicked) {
                // Move the camera in steps until the position is centred (160, 120 in fixed point).
                int baseX = aimBase[0] + 10485760;
                int baseY = aimBase[1] + 7864320;
                // The offset is reduced to whole pixels before squaring, so the length below is in
                // pixels.
                long offX = targetPos[0] - baseX >> 16;
                long offY = targetPos[1] - baseY >> 16;
                int len;
                // The camera moves 15 pixels per update until it is within 15 pixels of the
                // target. Within that range it stops stepping.
                if ((len = (int) approxSqrt(offX * offX + offY * offY)) > 15) {
                    // The full 16.16 offset times 15 must fit in an int. This holds only while the
                    // offset stays under about 2184 pixels.
                    int stepX = (targetPos[0] - baseX) * 15 / len;
                    int stepY = (targetPos[1] - baseY) * 15 / len;
                    // A vertical offset under 1.0 is taken whole as the step.
                    int drift;
                    if ((drift = targetPos[1] - aimBase[1] - 7864320) < 65536 && drift > -65536) {
                        stepY = drift;
                    }

                    aimBase[0] += stepX;
                    aimBase[1] += stepY;
                    int clampX = 0;
                    int clampY = 0;
                    // Clamp x
                    if (aimBase[0] < 0) {
                        aimBase[0] = 0;
                        clampX = 1;
                    }
                    // The shift binds after the subtraction. A 30-cell map gives (480 - 320) <<
                    // 16, a limit of 160 pixels.
                    int maxX = 16 * mapWidth - 320 << 16;
                    if (aimBase[0] > maxX) {
                        aimBase[0] = maxX;
                        clampX = 1;
                    }
                    // Clamp y
                    if (aimBase[1] < 0) {
                        aimBase[1] = 0;
                        clampY = 1;
                    }
                    int maxY = 16 * mapRows - 240 << 16;
                    if (aimBase[1] > maxY) {
                        aimBase[1] = maxY;
                        clampY = 1;
                    }

                    // Stop once the camera cannot move further in the step's direction.
                    if (clampX != 0 && clampY != 0 || clampX != 0 && stepY == 0 || clampY != 0 && stepX == 0) {
                        clicked = false;
                    }
                } else {
                    clicked = false;
                }
            } else {
                // Without a pending click, the view follows the position directly instead of
                // stepping towards it.
                centerViewOn(targetPos);
            }
            aimAnimator.advance();
        }
        updateClubPanel();
        blendPhase++;
    }

    private static void setCursorOffset(int value) {
        trailFade = value;
    }

    private static void drawHoleInfo(Graphics graphics) {
        if (playState == 0 && isHumanPlayer(currentSide) && !hasFinishedHole(currentSide) && !isMessageBoxOpen() && isFinished()) {
            spriteSheets[0x10].drawFrame(graphics, 0, 1, 1, 0, 0, 0);
            spriteSheets[0x10].drawFrame(graphics, 1 + trailFade + golferIndex * 3, 1, 1, 0, 0, 0);
            bodyFont.setPalette(1);
            // The level is shown counting from 1.
            bodyFont.drawString(graphics, new StringBuffer().append("").append(levelIndex2 + 1).toString(), 41, 9, 3);
            bodyFont.drawString(graphics, stripPrefix(getPlayerName(currentSide)), 75, 9, 3);
            bodyFont.drawString(graphics, getValueText(0), 108, 9, 3);
            bodyFont.setPalette(0);
            bodyFont.drawString(graphics, new StringBuffer().append(getText(155)).append(" ").append(strokeCount + 1).toString(), 33, 23, 6);
            bodyFont.drawString(graphics, new StringBuffer().append(getText(156)).append(" ").append(getPar(courseIndex, levelIndex2)).toString(), 115, 23, 10);
        }

    }

    // Interpolates each RGB channel t tenths of the way from "from" to "to".
    private static int blendColor(int unused, int from, int to, int t) {
        // The endpoints return the exact colours. In between, each channel's step is truncated to
        // a tenth. For example, 0 to 255 steps by 25, so t=5 gives 125.
        if (t == 10) {
            return to;
        } else if (t == 0) {
            return from;
        } else {
            int fromR = from >> 16 & 255;
            int fromG = from >> 8 & 255;
            int fromB = from & 255;
            int toR = to >> 16 & 255;
            int toG = to >> 8 & 255;
            int toB = to & 255;
            int rStep = (toR - fromR) / 10;
            int gStep = (toG - fromG) / 10;
            int bStep = (toB - fromB) / 10;
            return (fromR + rStep * t & 255) << 16 | (fromG + gStep * t & 255) << 8 | fromB + bStep * t & 255;
        }
    }

    // ---- from GameCanvas.17.java ----

    private static Sprite padHorizontalAnim;
    private static Sprite padCenterAnim;

    private static void drawMapView(Graphics graphics) {
        // State 48 recentres on gridHeight before any camera value below is read.
        if (playState == STATE_FREE_LOOK) {
            centerViewOn(gridHeight);
        }
        int cameraX = aimBase[0] >> 16;
        int cameraY = aimBase[1] >> 16;
        // Pixel scroll. The <<4 and /16 cancel, so 100 stays 100.
        int scrollX = (cameraX << 4) / 16;
        int scrollY = (cameraY << 4) / 16;
        viewOffsetX = 0 - toInt(aimBase[0] - teePos[0]);
        viewOffsetY = 0 - toIntAlt(aimBase[1] - teePos[1]);
        // Bit 0 of viewFlags is recomputed every frame from the view origin's screen offset.
        viewFlags &= ~1;
        if (viewOffsetX >= 0 && viewOffsetX >= 0 && viewOffsetY < 320 && viewOffsetY < 240) {
            viewFlags |= 1;
        }
        int originX = toInt(ballPosition[0]) - scrollX;
        int originY = toIntAlt(ballPosition[1]) - scrollY;
        int targetX = toInt(targetPos[0]) - scrollX;
        int targetY = toIntAlt(targetPos[1]) - scrollY;
        int surface = tileTypeAt(targetPos);
        int widthTiles = mapWidth;
        int heightTiles = mapRows;

        // Scroll the tile cache, redrawing only the newly exposed columns and rows.
        boolean rebuildCache = autoMode;
        if (!rebuildCache) {
            // Horizontal slack is 16 px (336 cache minus 320 screen). A negative delta needs
            // ceil(-delta/16) new columns on the left: delta -17 gives (17+15)>>4 = 2.
            int deltaX = cameraX - (cacheTileX << 4);
            if (deltaX < 0) {
                int tiles = -deltaX + 15 >> 4;
                // A jump of a full cache width or more has nothing reusable, so the whole cache is
                // rebuilt instead.
                if (tiles >= 21) {
                    rebuildCache = true;
                } else {
                    cacheTileX -= tiles;
                    cacheWrapX -= tiles;
                    if (cacheWrapX < 0) {
                        cacheWrapX += 21;
                    }
                    drawTileRegion(cacheTileX, cacheTileY, tiles, 17);
                }
            } else if (deltaX > 16) {
                // Moving right, only shift once the camera is more than 16 px into the cache.
                // Delta 17 gives 1 tile and delta 33 gives 2, which leaves the delta back within
                // 1..16.
                int tiles = deltaX - 1 >> 4;
                if (tiles >= 21) {
                    rebuildCache = true;
                } else {
                    // Never let the cache's right edge pass the map width. The shift shrinks so
                    // that cacheTileX + 21 stays at or below widthTiles.
                    if (cacheTileX + 21 + tiles > widthTiles) {
                        tiles = widthTiles - 21 - cacheTileX;
                    }
                    cacheTileX += tiles;
                    cacheWrapX += tiles;
                    if (cacheWrapX >= 21) {
                        cacheWrapX -= 21;
                    }
                    // Only the newly exposed strip is redrawn: the rightmost 'tiles' columns of
                    // the moved window, full 17 rows high.
                    drawTileRegion(cacheTileX + 21 - tiles, cacheTileY, tiles, 17);
                }
            }
        }
        if (!rebuildCache) {
            int deltaY = cameraY - (cacheTileY << 4);
            if (deltaY < 0) {
                int tiles = -deltaY + 15 >> 4;
                if (tiles >= 17) {
                    rebuildCache = true;
                } else {
                    cacheTileY -= tiles;
                    cacheWrapY -= tiles;
                    if (cacheWrapY < 0) {
                        cacheWrapY += 17;
                    }
                    drawTileRegion(cacheTileX, cacheTileY, 21, tiles);
                }
            } else if (deltaY > 32) {
                // Vertical slack is 32 px (272 minus 240). Delta 33 gives (33-17)>>4 = 1 row,
                // leaving the delta at 17.
                int tiles = deltaY - 17 >> 4;
                if (tiles >= 17) {
                    rebuildCache = true;
                } else {
                    if (cacheTileY + 17 + tiles > heightTiles) {
                        tiles = heightTiles - 17 - cacheTileY;
                    }
                    cacheTileY += tiles;
                    cacheWrapY += tiles;
                    if (cacheWrapY >= 17) {
                        cacheWrapY -= 17;
                    }
                    drawTileRegion(cacheTileX, cacheTileY + 17 - tiles, 21, tiles);
                }
            }
        }
        if (rebuildCache) {
            cacheTileX = cameraX >> 4;
            cacheTileY = cameraY >> 4;
            cacheWrapX = 0;
            cacheWrapY = 0;
            // Near the right or bottom map edge the window is clamped inside the map. The
            // overshoot becomes the starting ring offset.
            if (cacheTileX > widthTiles - 21) {
                cacheWrapX = cacheTileX - (widthTiles - 21);
                cacheTileX = widthTiles - 21;
            }
            if (cacheTileY > heightTiles - 17) {
                cacheWrapY = cacheTileY - (heightTiles - 17);
                cacheTileY = heightTiles - 17;
            }
            if (cacheNoWrap) {
                cacheWrapX = 0;
                cacheWrapY = 0;
            }
            // A negative cacheTileY comes from the clamp when the map is shorter than 17 tiles, or
            // from a camera above the map. Only the rows from 0 that exist are drawn then: 17 +
            // cacheTileY of them.
            if (cacheTileY < 0) {
                drawTileRegion(cacheTileX, 0, 21, 17 + cacheTileY);
            } else {
                drawTileRegion(cacheTileX, cacheTileY, 21, 17);
            }
        }
        autoMode = false;
        clipX = cameraX;
        clipY = cameraY;
        // targetGraphics holds this frame's Graphics only while the cache pieces are copied, and
        // is cleared right after.
        targetGraphics = graphics;

        // Copy the wrapped tile cache to the screen in up to four pieces.
        int wrapX = cacheWrapX << 4;
        int wrapY = cacheWrapY << 4;
        // Cache read position: the ring offset in pixels plus how far the camera sits past the
        // cache's first tile. Past 336 (21 tiles of 16 px) or 272 (17 tiles) it wraps back to the
        // start of the ring.
        int cacheX = wrapX + (clipX - (cacheTileX << 4) << 4) / 16;
        int cacheY = wrapY + (clipY - (cacheTileY << 4) << 4) / 16;
        if (cacheX > 336) {
            cacheX -= 336;
        }
        if (cacheY > 272) {
            cacheY -= 272;
        }
        // The screen is 320 px wide in a 336 px cache, so a 16 px lead fits without crossing the
        // seam. Past that, and unless the read point lies before the wrap offset, the copy is
        // split at the seam.
        boolean fitsX = !(cacheX >= wrapX && cacheX > 16);
        boolean fitsY = !(cacheY >= wrapY && cacheY > 32);
        if (fitsX) {
            if (fitsY) {
                blitBackBuffer(0, 0, 320, 240, -cacheX, -cacheY);
            } else {
                int splitY = 272 - cacheY;
                blitBackBuffer(0, 0, 320, splitY, -cacheX, -cacheY);
                blitBackBuffer(0, splitY, 320, 240 - splitY, -cacheX, splitY);
            }
        } else if (fitsY) {
            // Split example: cacheX 100 gives splitX 236. Screen columns 0..235 come from cache
            // 100..335, and columns 236..319 come from cache 0..83, with the image placed at
            // splitX.
            int splitX = 336 - cacheX;
            blitBackBuffer(0, 0, splitX, 240, -cacheX, -cacheY);
            blitBackBuffer(splitX, 0, 320 - splitX, 240, splitX, -cacheY);
        } else {
            int splitX = 336 - cacheX;
            int splitY = 272 - cacheY;
            blitBackBuffer(0, 0, splitX, splitY, -cacheX, -cacheY);
            blitBackBuffer(splitX, 0, 320 - splitX, splitY, splitX, -cacheY);
            blitBackBuffer(0, splitY, splitX, 240 - splitY, -cacheX, splitY);
            blitBackBuffer(splitX, splitY, 320 - splitX, 240 - splitY, splitX, splitY);
        }
        targetGraphics = null;
        setClipRect(graphics, 0, 0, 320, 240);
        drawObjects(false, 0);

        int offsetX = 0 - (cameraX << 4) / 16;
        int offsetY = 0 - (cameraY << 4) / 16;
        int effectIndex = 0;
        while (true) {
            // Once all decorationSprites are drawn, the highlighted actor is drawn with palette 1 and the
            // sheet is set back to palette 0.
            if (effectIndex >= decorationCount) {
                if (blockingObject >= 0) {
                    int actorX = objectRows[blockingObject][0] >> 16;
                    int actorY = objectRows[blockingObject][1] >> 16;
                    int spriteIndex = objectRows[blockingObject][3];
                    if (spriteSheets[spriteIndex] != null) {
                        spriteSheets[spriteIndex].setPalette(1);
                        SpriteSheet sheet = spriteSheets[spriteIndex];
                        int frame = objectRows[blockingObject][9];
                        sheet.drawFrame(graphics, frame, (actorX << 4) / 16 + offsetX, (actorY << 4) / 16 + offsetY,
                                objectRows[blockingObject][10], 0, 0);
                        spriteSheets[spriteIndex].setPalette(0);
                    }
                }
                break;
            }
            // A null slot ends the list early, and the highlighted actor is then not drawn this
            // frame.
            if (decorationSprites[effectIndex] == null) {
                break;
            }
            int effectX = ((decorationPos[effectIndex][0] << 4) / 16 >> 16) + offsetX;
            int effectY = ((decorationPos[effectIndex][1] << 4) / 16 >> 16) + offsetY;
            // Effects more than 120 px outside the 320x240 screen are neither updated nor drawn.
            if (effectX >= -120 && effectY >= -120 && effectX <= 440 && effectY <= 360) {
                decorationSprites[effectIndex].setPosition(effectX, effectY);
                decorationSprites[effectIndex].advance();
                // Visible decorationSprites are drawn on about half the frames, giving a flicker.
                if (randomInt(2) == 0) {
                    decorationSprites[effectIndex].render();
                }
            }
            effectIndex++;
        }

        // Slope grid around the aim point.
        if (playState == 0) {
            gridCenterX = targetPos[0] / 8 >> 16;
            gridCenterY = targetPos[1] / 8 >> 16;
            // Top-left of the grid: two 8 px cells plus half a cell (20 px) up and left of the aim
            // point on screen.
            gridCellScreenX[0] = toInt(targetPos[0]) - scrollX - (8 << 1) - 8 / 2;
            gridScreenY[0] = toIntAlt(targetPos[1]) - scrollY - (8 << 1) - 8 / 2;
            int cell = 0;
            int screenY = gridScreenY[0];
            for (int gridX = 0; gridX < 6; gridX++) {
                int screenX = gridCellScreenX[0];
                int gridY = 0;
                while (gridY < 6) {
                    // Grid points are 8 px apart, centred two cells before the aim point. '+'
                    // binds before '<<', so this is (centre + offset) * 8.
                    int pixelX = gridCenterX + (gridX - 2) << 3;
                    int pixelY = gridCenterY + (gridY - 2) << 3;
                    int tileX = pixelX >> 4;
                    int tileY = pixelY >> 4;
                    int tileIndex = tileX + tileY * mapWidth;
                    int flow;
                    if (pixelX >= 0 && pixelY >= 0 && tileX < mapWidth && tileY < mapRows) {
                        int tile = groundTiles[tileIndex] & 0xffff;
                        // Tile 65535 is an empty cell. collisionMap holds 16 row shorts per tile,
                        // with bit 15 the leftmost pixel. A set bit means no flow is read at that
                        // pixel.
                        if (tile != 65535
                                && (collisionMap[(tile << 4) + (pixelY & 0xf)] & 32768 >> (pixelX & 0xf)) == 0) {
                            // flowVectors holds three ints per entry, and only the first two (x,
                            // y) are read. Grid codes are bits: 1 is +y, 2 is -y, 4 is +x, 8 is
                            // -x, and diagonals combine them (5, 6, 9, 10).
                            int vectorIndex = collision[tile] * 3;
                            if (vectorIndex < 0 || vectorIndex > flowVectors.length) {
                                flow = 0;
                            } else {
                                int vectorX = flowVectors[vectorIndex];
                                int vectorY = flowVectors[vectorIndex + 1];
                                if (vectorX < 0) {
                                    flow = vectorY < 0 ? 10 : vectorY == 0 ? 8 : 9;
                                } else if (vectorX != 0) {
                                    flow = vectorY < 0 ? 6 : vectorY == 0 ? 4 : 5;
                                } else if (vectorY < 0) {
                                    flow = 2;
                                } else if (vectorY != 0) {
                                    flow = 1;
                                } else {
                                    flow = 0;
                                }
                            }
                        } else {
                            flow = 0;
                        }
                    } else {
                        flow = 0;
                    }
                    gridFlow[gridX + gridY * 6] = flow;
                    gridHeights[gridX + gridY * 6] = 1000;
                    // Screen coordinates are stored in loop order, cell = outer*6 + inner. Screen
                    // X advances with the inner loop and screen Y with the outer one.
                    gridCellScreenX[cell] = screenX;
                    screenX += 8;
                    gridScreenY[cell] = screenY;
                    gridY++;
                    cell++;
                }
                screenY += 8;
            }
            // Index 14 is cell (2,2), the one under the aim point. Every height is measured
            // relative to it, so it is 0. The 1000 set on the other cells is overwritten below.
            gridHeights[14] = 0;
            for (int gridX = 0; gridX < 6; gridX++) {
                for (int gridY = 0; gridY < 6; gridY++) {
                    int cellIndex = gridX + gridY * 6;
                    if (gridX == 2 && gridY == 2) {
                        gridColors[cellIndex] = colorForValue(gridHeights[gridX + gridY * 6]);
                    } else {
                        // The walk toward the centre is L-shaped. It steps along the cell's own
                        // row to column 2, then along column 2 to row 2. Each crossed cell with
                        // flow along the step changes the height by 5. For example, cell (4,2)
                        // with +x flow (bit 4) in cells 3 and 2... stops before 2, so only cells 3
                        // and 2's neighbour check count, giving -5 per flowing cell.
                        int walkY = gridY;
                        int walkX = gridX;
                        int stepX = signum(gridX - 2);
                        int stepY = signum(walkY - 2);
                        short height = 0;
                        for (; stepX != 0 && stepX * (walkX - 2) > 0; walkX -= stepX) {
                            if ((gridFlow[walkX - stepX + walkY * 6] & 4) > 0) {
                                if (stepX > 0) {
                                    height -= 5;
                                } else if (stepX < 0) {
                                    height += 5;
                                }
                            }
                            if ((gridFlow[walkX - stepX + walkY * 6] & 8) > 0) {
                                if (stepX > 0) {
                                    height += 5;
                                } else if (stepX < 0) {
                                    height -= 5;
                                }
                            }
                        }
                        for (; stepY != 0 && stepY * (walkY - 2) > 0; walkY -= stepY) {
                            if ((gridFlow[walkX + (walkY - stepY) * 6] & 1) > 0) {
                                if (stepY > 0) {
                                    height -= 5;
                                } else if (stepY < 0) {
                                    height += 5;
                                }
                            }
                            if ((gridFlow[walkX + (walkY - stepY) * 6] & 2) > 0) {
                                if (stepY > 0) {
                                    height += 5;
                                } else if (stepY < 0) {
                                    height -= 5;
                                }
                            }
                        }
                        gridHeights[cellIndex] = height;
                        gridColors[cellIndex] = colorForValue(gridHeights[gridX + gridY * 6]);
                    }
                }
            }
            if (playState == 0) {
                for (int row = 0; row < 6; row++) {
                    for (int column = 0; column < 5; column++) {
                        int from = row * 6 + column;
                        int to = from + 1;
                        graphics.setColor(gridColors[from]);
                        graphics.drawLine(gridCellScreenX[from], gridScreenY[from], gridCellScreenX[to], gridScreenY[to]);
                    }
                }
                for (int column = 0; column < 6; column++) {
                    for (int row = 0; row < 5; row++) {
                        int from = column + row * 6;
                        int to = from + 6;
                        graphics.setColor(gridColors[from]);
                        graphics.drawLine(gridCellScreenX[from], gridScreenY[from], gridCellScreenX[to], gridScreenY[to]);
                    }
                }
            }
            // Moving dots show the flow direction along the grid lines.
            if (playState == 0) {
                int current = 0;
                graphics.setColor(-1);
                int row = 0;
                while (row < 6) {
                    int column = 0;
                    while (column < 5) {
                        int next = current + 1;
                        if ((gridFlow[current] & 0xc) != 0) {
                            int weightNext;
                            int weightCurrent;
                            if ((gridFlow[current] & 4) != 0) {
                                // Dot position is a 16.16 blend between the two grid points. It
                                // advances 1000/65536 of a cell per unit of gridCols, about 66 per
                                // pass. Bit 4 runs it current-to-next and bit 8 the other way.
                                weightNext = 1000 * gridCols % 65536;
                                weightCurrent = 65536 - weightNext;
                            } else {
                                weightCurrent = 1000 * gridCols % 65536;
                                weightNext = 65536 - weightCurrent;
                            }
                            int dotX = weightCurrent * gridCellScreenX[current] + weightNext * gridCellScreenX[next] >> 16;
                            int dotY = weightCurrent * gridScreenY[current] + weightNext * gridScreenY[next] >> 16;
                            graphics.drawLine(dotX - 1, dotY, dotX, dotY);
                        }
                        column++;
                        current++;
                    }
                    row++;
                    // Skips the last point of each row: six points give only five horizontal
                    // segments.
                    current++;
                }
                for (int column = 0; column < 6; column++) {
                    for (int row2 = 0; row2 < 5; row2++) {
                        int from = column + row2 * 6;
                        int to = from + 6;
                        if ((gridFlow[from] & 3) != 0) {
                            int weightNext;
                            int weightCurrent;
                            if ((gridFlow[from] & 1) != 0) {
                                weightNext = 1000 * gridCols % 65536;
                                weightCurrent = 65536 - weightNext;
                            } else {
                                weightCurrent = 1000 * gridCols % 65536;
                                weightNext = 65536 - weightCurrent;
                            }
                            int dotX = weightCurrent * gridCellScreenX[from] + weightNext * gridCellScreenX[to] >> 16;
                            int dotY = weightCurrent * gridScreenY[from] + weightNext * gridScreenY[to] >> 16;
                            graphics.drawLine(dotX, dotY - 1, dotX, dotY);
                        }
                    }
                }
            }
        }

        // Aim preview: an arc for normal surfaces, a straight line otherwise.
        if (surface != 4 && !isOutOfBoundsTerrain(surface)) {
            if (playState == 0 || playState == 2) {
                int colorPhase = 3 - (tickCounter & 3);
                if (cacheNoWrap) {
                    colorPhase = 0;
                }
                int baseX = 0 - toInt(aimBase[0]);
                int baseY = 0 - toIntAlt(aimBase[1]);
                int lastX = baseX + toInt(ballPosition[0]);
                int lastY = baseY + toIntAlt(ballPosition[1]);
                int deltaX = targetPos[0] - ballPosition[0];
                int deltaY = targetPos[1] - ballPosition[1];
                // Angles are stored in tenths of a degree and converted to a 4096-step circle: 450
                // (45.0) becomes 512.
                int angle = (clubLofts[currentClub] << 12) / 3600;
                int arcHeight = (int) sqrtLong((long) deltaX * deltaX + (long) deltaY * deltaY >> 16) * sinFixed(angle)
                        / (cosFixed(angle) * 2) >> 8;
                for (int step = 0; step <= 32; step++) {
                    int pointX = baseX + toInt(ballPosition[0] + (deltaX * step >> 5));
                    // step*64 runs from 0 to 2048, half of that circle, so the arc lifts from the
                    // origin and comes back down at the target.
                    int pointY = baseY + toIntAlt(ballPosition[1] + (deltaY * step >> 5)) - (arcHeight * sinFixed(step << 11 >> 5) >> 12);
                    // Colors alternate every two of the 32 segments. Starting from tickCounter makes
                    // the stripes march each frame, and cacheNoWrap holds them still.
                    int color = (colorPhase & 2) != 0 ? 16776994 : 7842304;
                    graphics.setColor(color);
                    colorPhase++;
                    graphics.drawLine(lastX, lastY, pointX, pointY);
                    lastX = pointX;
                    lastY = pointY;
                }
            }
        } else if (playState == 0) {
            graphics.setColor(16711680);
            graphics.drawLine(originX, originY, targetX, targetY);
        }

        boolean showLabel = playState == 17 || playState == 19 || playState == STATE_FREE_LOOK;
        for (int player = 0; player < 2; player++) {
            // Other players are drawn with frame 1. The current player's frame 0 marker appears
            // only outside state 0.
            if (currentSide != player && getPlayerType(player) != 4 && !hasFinishedHole(player)) {
                int otherX = toInt(playerBallX[player]) - scrollX;
                int otherY = toIntAlt(playerBallY[player]) - scrollY;
                spriteSheets[18].drawFrame(graphics, 1, otherX, otherY, 0, 0, 0);
            }
        }
        int markerX = toInt(shotOrigin[0]) - scrollX;
        int markerY = toIntAlt(shotOrigin[1]) - scrollY;
        if (playState != 0) {
            spriteSheets[18].drawFrame(graphics, 0, markerX, markerY, 0, 0, 0);
        }
        if (showLabel) {
            if (playState == 17) {
                labelFont.setPalette(--contactCount % 2);
            }
            if (!isHidden(shotOrigin)) {
                String name = getPlayerName(currentSide);
                int anchor = 17;
                SpriteSheet font = labelFont;
                // measure stores its result in the shared SpriteSheet.lastWidth, so that width
                // must be read straight after the call.
                font.measure(name);
                int halfWidth = SpriteSheet.lastWidth / 2;
                int labelX = markerX;
                int labelY = markerY + 8;
                if (markerX + halfWidth > 312) {
                    labelX = 312;
                    anchor = 24;
                } else if (markerX - halfWidth < 4) {
                    labelX = 4;
                    anchor = 20;
                }
                if (markerY < 238 && labelY + font.getFontHeight() > 238) {
                    // Anchor bits as in Graphics: 17 is TOP|HCENTER, 24 is TOP|RIGHT, 20 is
                    // TOP|LEFT. Near the bottom edge TOP and VCENTER are cleared and BOTTOM set,
                    // so the label sits above the marker instead.
                    anchor = anchor & ~0x10 & ~2 | 0x20;
                    labelY = markerY - 8;
                }
                // -1 marks a marker outside the screen, and the label is then skipped.
                if (markerY > 240 || markerY < 0 || markerX > 320 || markerX < 0) {
                    labelY = -1;
                }
                if (labelY != -1) {
                    // Outline first, then the text on top.
                    font.setPalette(1);
                    font.drawString(graphics, name, labelX - 1, labelY, anchor);
                    font.drawString(graphics, name, labelX, labelY - 1, anchor);
                    font.drawString(graphics, name, labelX + 1, labelY, anchor);
                    font.drawString(graphics, name, labelX, labelY + 1, anchor);
                    font.setPalette(0);
                    font.drawString(graphics, name, labelX, labelY, anchor);
                }
            }
            // labelFont is left on palette 1 after the label pass.
            labelFont.setPalette(1);
        }

        if (playState == 0) {
            String surfaceName = isOutOfBoundsTerrain(surface) ? getText(152) : getText(95 + surfaceType(surface));
            boolean highlight = surface == 4 || isOutOfBoundsTerrain(surface) || aimBlocked;
            if (highlight) {
                drawLayer(2, graphics, targetX, targetY);
                if (aimBlocked) {
                    surfaceName = getText(163);
                }
            } else {
                int pixelX = targetPos[0] >> 16;
                int pixelY = targetPos[1] >> 16;
                int tileX = pixelX >> 4;
                int tileY = pixelY >> 4;
                int tileIndex = tileX + tileY * mapWidth;
                int icon;
                if (pixelX >= 0 && pixelY >= 0 && tileX < mapWidth && tileY < mapRows) {
                    int tile = groundTiles[tileIndex] & 0xffff;
                    if (tile != 65535
                            && (collisionMap[(tile << 4) + (pixelY & 0xf)] & 32768 >> (pixelX & 0xf)) == 0) {
                        int vectorIndex = collision[tile] * 3;
                        if (vectorIndex < 0 || vectorIndex > flowVectors.length) {
                            icon = 11;
                        } else {
                            int vectorX = flowVectors[vectorIndex];
                            int vectorY = flowVectors[vectorIndex + 1];
                            // These icon numbers are a separate table from the grid's bit codes.
                            // 11 stands for no flow.
                            if (vectorX < 0) {
                                icon = vectorY < 0 ? 10 : vectorY == 0 ? 8 : 6;
                            } else if (vectorX != 0) {
                                icon = vectorY < 0 ? 9 : vectorY == 0 ? 7 : 5;
                            } else if (vectorY < 0) {
                                icon = 4;
                            } else if (vectorY != 0) {
                                icon = 1;
                            } else {
                                icon = 11;
                            }
                        }
                    } else {
                        icon = 11;
                    }
                } else {
                    icon = 11;
                }
                if (icon >= 0) {
                    drawLayer(icon, graphics, targetX, targetY);
                }
            }
            String weaponName = getText(105 + currentClub);
            titleFontAlias.measure(surfaceName);
            int halfWidth = SpriteSheet.lastWidth / 2;
            int textX = targetX;
            int anchor = 17;
            if (textX + halfWidth > 312) {
                textX = 312;
                anchor = 24;
            } else if (textX - halfWidth < 4) {
                textX = 4;
                anchor = 20;
            }
            titleFontAlias.setPalette(0);
            // The weapon name goes one text line plus 6 px below the surface name.
            titleFontAlias.drawString(graphics, weaponName, textX, targetY + 37 + SpriteSheet.lineHeight + 6, anchor);
            if (highlight) {
                titleFontAlias.setPalette(1);
            }
            titleFontAlias.drawString(graphics, surfaceName, textX, targetY + 37, anchor);
        }

        // Side panel: tickPrompt slides it in (state 1) and, when the ball or aim is under it, out
        // (state 3), as the 3D view does.
        if (isHumanPlayer(currentSide)) {
            tickPrompt();
            drawMarker(graphics, hudX, 71);
        }

        if (playState == 5) {
            // Particles: 8 ints each.
            for (int particle = 0; particle < 32; particle++) {
                if (ballState[(particle << 3) + 1] == 1) {
                    if (ballState[(particle << 3) + 2] == 1) {
                        int particleX = ((ballState[(particle << 3) + 4] >> 16) << 4) / 16;
                        int particleY = ((ballState[(particle << 3) + 5] >> 16) << 4) / 16;
                        drawLayer(ballState[(particle << 3) + 3], graphics, particleX - scrollX, particleY - scrollY);
                        if (isLayerDone(ballState[(particle << 3) + 3])) {
                            ballState[(particle << 3) + 2] = 0;
                        }
                    }
                }
            }
            if (historyIndex < pathIndex) {
                int[] point = pathNodes[historyIndex];
                // Shadow is offset from the ball by half the height sideways and the full height
                // downward (16.16 units).
                int leanX = -(point[2] >> 1);
                int lift = point[2];
                int shadowX = toInt(point[0] - leanX) - scrollX;
                int shadowY = toIntAlt(point[1] + lift) - scrollY;
                int ballX = toInt(point[0]) - scrollX;
                int ballY = toIntAlt(point[1]) - scrollY;
                int height = point[2] >> 16 >> 1;
                int trailStart = historyIndex - 24;
                if (trailStart < 0) {
                    trailStart = 0;
                }
                int current = historyIndex;
                if (dragX == 0 && dragY == 0) {
                    if (trailFade > 0) {
                        trailFade--;
                    }
                } else if (trailFade < 10) {
                    trailFade++;
                }
                // trailFade rises to 10 while steering input is held and decays when it is
                // released, blending the trail toward palette entry 5.
                int tailColor = blendColor(10, transTargetY[trailColorIndex], transTargetY[5], trailFade);
                int headColor = blendColor(10, transBounces[trailColorIndex], transBounces[5], trailFade);
                int steps = current - trailStart <= 0 ? 1 : current - trailStart;
                int red = headColor & 0xff0000;
                // Channels are kept at the same 16-bit fixed scale: red is already at bits 16..23,
                // and green and blue are shifted up to match. Per-segment steps then keep their
                // fractions. steps is at least 1 to avoid dividing by zero.
                int redStep = (red - (tailColor & 0xff0000)) / steps;
                int green = (headColor & 0xff00) << 8;
                int greenStep = (green - ((tailColor & 0xff00) << 8)) / steps;
                int blue = (headColor & 0xff) << 16;
                int blueStep = (blue - ((tailColor & 0xff) << 16)) / steps;
                // Trail fades from the head color to the tail color.
                for (int segment = current - 2; segment > trailStart; segment--) {
                    graphics.setColor(red - (current - 1 - segment) * redStep >> 16 & 0xff,
                            green - (current - 1 - segment) * greenStep >> 16 & 0xff,
                            blue - (current - 1 - segment) * blueStep >> 16 & 0xff);
                    int fromY = toIntAlt(pathNodes[segment + 2][1]) - scrollY;
                    int toY = toIntAlt(pathNodes[segment][1]) - scrollY;
                    int fromX = toInt(pathNodes[segment + 2][0]) - scrollX;
                    int toX = toInt(pathNodes[segment][0]) - scrollX;
                    if (segment > trailStart) {
                        graphics.drawLine(fromX, fromY, toX, toY);
                        graphics.drawLine(fromX + 1, fromY + 1, toX, toY);
                        graphics.drawLine(fromX + 1, fromY - 1, toX, toY);
                        graphics.drawLine(fromX - 1, fromY + 1, toX, toY);
                        graphics.drawLine(fromX - 1, fromY - 1, toX, toY);
                    }
                }
                if (point[2] >> 16 > 0 && historyIndex < holedIndex) {
                    drawSpriteCentered(graphics, 38, shadowX, shadowY);
                } else if (historyIndex < holedIndex) {
                    drawSpriteCentered(graphics, 39, ballX + 1, ballY + 1);
                }
                if (historyIndex < holedIndex) {
                    // Apparent size grows with height: h=10 gives 125, h=25 gives 200; from h=50
                    // (the divisor's zero) on it is the largest size, the cap below.
                    int scale = height < 50 ? 100 + height * 100 / (50 - height) : 100 + ballScaleSteps * 10;
                    if (lastSeen == 0 || historyIndex < lastSeen) {
                        ballFrameCycle = (ballFrameCycle + 1) % 3;
                    }
                    if (scale > 100 + ballScaleSteps * 10) {
                        scale = 100 + ballScaleSteps * 10;
                    }
                    // Three spin frames per size, with each 10% step of scale moving three frames
                    // back from 27. Scale 120 gives base 21.
                    ballFrameBase = 27 - (scale - 100) / 10 * 3;
                    drawSpriteCentered(graphics, ballFrameBase + ballFrameCycle, ballX, ballY);
                }
                // The camera aims at the drawn ball, its ground position lifted by its height.
                int focusX = point[0];
                int focusY = point[1] - point[2];
                // Index 0 snaps the camera. Up to the apex (apexIndex) it trails three points behind
                // at speed 384, then tracks the ball at 256 until its first contact (landingIndex).
                // After that the camera is left where it is.
                if (historyIndex == 0) {
                    setViewOffset(focusX, focusY);
                } else if (historyIndex < apexIndex) {
                    int leadIndex = historyIndex - 3;
                    cueTimer = 384;
                    if (leadIndex < 0) {
                        leadIndex = 0;
                    }
                    centerCamera(pathNodes[leadIndex][0], pathNodes[leadIndex][1] - pathNodes[leadIndex][2]);
                } else if (historyIndex < landingIndex) {
                    cueTimer = 256;
                    centerCamera(focusX, focusY);
                }
                drawObjects(true, height);
            } else {
                drawObjects(true, 0);
            }
        }

        if (floatingSprite != null) {
            // Position and velocity are 16.16. The effect is dropped once it leaves the world
            // vertically.
            floatingPos[0] += floatingVelocity[0];
            floatingPos[1] += floatingVelocity[1];
            int effectX = floatingPos[0] - (aimBase[0] << 4) / 16 >> 16;
            int effectY = floatingPos[1] - (aimBase[1] << 4) / 16 >> 16;
            floatingSprite.setPosition(effectX, effectY);
            floatingSprite.render();
            floatingSprite.advance();
            if (floatingPos[1] < 0 || floatingPos[1] > (parStreak << 4) / 16) {
                floatingSprite = null;
            }
        }
        if (playState == 5 && historyIndex < pathIndex) {
            drawAimPanel(graphics, 246, 60);
        }
        setClipRect(graphics, 0, 0, 320, 240);
        drawStatusText(graphics, 15, 3, 20);
        if (playState == STATE_FREE_LOOK) {
            // Corner brackets.
            graphics.setColor(-56798);
            graphics.drawLine(15, 15, 30, 15);
            graphics.drawLine(15, 15, 15, 30);
            graphics.drawLine(305, 15, 290, 15);
            graphics.drawLine(305, 15, 305, 30);
            graphics.drawLine(305, 225, 290, 225);
            graphics.drawLine(305, 225, 305, 210);
            graphics.drawLine(15, 225, 30, 225);
            graphics.drawLine(15, 225, 15, 210);
        } else {
            drawStatusBar(graphics);
        }
        // The wind angle in degrees becomes tenths, then the nearest of eight 45° sectors: 100
        // gives 1225/450 = 2. The & 7 folds 360 back to 0.
        drawWindIndicator(graphics, (windAngle * 10 + 225) / 450 & 7);

        // On-screen direction pad.
        if (playState == 5 && dirty) {
            spriteSheets[15].drawFrame(graphics, 26, 280, 200, 0, 0, 0);
            if (dragX == 0 && dragY == 0) {
                spriteSheets[15].drawFrame(graphics, 27, 280, 200, 0, 0, 0);
                padVerticalAnim = null;
                padHorizontalAnim = null;
                padCenterAnim = null;
            } else {
                // Frames 0 up, 1 down, 2 right, 3 left. The centre overlay uses the same index
                // plus 16, and horizontal input takes precedence over vertical.
                int verticalFrame = -1;
                if (dragY > 0) {
                    verticalFrame = 1;
                }
                if (dragY < 0) {
                    verticalFrame = 0;
                }
                int horizontalFrame = -1;
                if (dragX > 0) {
                    horizontalFrame = 2;
                }
                if (dragX < 0) {
                    horizontalFrame = 3;
                }
                int centerFrame = -1;
                if (verticalFrame != -1) {
                    centerFrame = verticalFrame;
                }
                if (horizontalFrame != -1) {
                    centerFrame = horizontalFrame;
                }
                if (centerFrame != -1) {
                    centerFrame += 16;
                    if (padCenterAnim == null) {
                        padCenterAnim = new Sprite();
                        padCenterAnim.attach(spriteSheets[15], centerFrame);
                        padCenterAnim.setPosition(280, 200);
                    }
                    padCenterAnim.advance();
                    // An animation that finishes while the pad is still held is recreated next
                    // frame, so it replays. Releasing the pad clears all three.
                    if (padCenterAnim.isDone()) {
                        padCenterAnim = null;
                    } else {
                        padCenterAnim.render();
                    }
                }
                if (verticalFrame != -1) {
                    if (padVerticalAnim == null) {
                        padVerticalAnim = new Sprite();
                        padVerticalAnim.attach(spriteSheets[15], verticalFrame);
                        padVerticalAnim.setPosition(280, 200);
                    }
                    padVerticalAnim.advance();
                    if (padVerticalAnim.isDone()) {
                        padVerticalAnim = null;
                    } else {
                        padVerticalAnim.render();
                    }
                }
                if (horizontalFrame != -1) {
                    if (padHorizontalAnim == null) {
                        padHorizontalAnim = new Sprite();
                        padHorizontalAnim.attach(spriteSheets[15], horizontalFrame);
                        padHorizontalAnim.setPosition(280, 200);
                    }
                    padHorizontalAnim.advance();
                    if (padHorizontalAnim.isDone()) {
                        padHorizontalAnim = null;
                    } else {
                        padHorizontalAnim.render();
                    }
                }
            }
        }
        drawClubPanel(graphics);
        drawHoleInfo(graphics);
        if (isPanelReady() && isHumanPlayer(currentSide)) {
            drawLabel(graphics, hudX - bannerOffset / 2 + 2, 71 + hitHeight + 16);
        }
        drawStatusBar(graphics);
    }

    // ---- from GameCanvas.18.java ----


    private static void drawStatusText(Graphics graphics, int x, int y, int anchor)
    {
        String label = null;
        String altLabel = null;
        if (playState != 2 && (playState >= 52 || playState == 19 || viewMode != 2))
        {
            if (playState == STATE_FREE_LOOK)
            {
                label = getText(173);
                y -= 3;
            }
        }
        else
        {
            int distance = distanceBetween(ballPosition, pinPos);
            // 17 is TOP | HCENTER. With this anchor only the main label is drawn.
            if (17 == anchor)
            {
                label = formatCountLabel(distance);
            }
            else if (viewMode == 2)
            {
                altLabel = formatCountLabel(distance);
            }
            else
            {
                altLabel = formatCountLabel(distance);
            }
        }

        labelFont.setPalette(0);
        if (17 == anchor)
        {
            if (label != null)
            {
                labelFont.drawString(graphics, label, x, y, anchor);
            }
        }
        else
        {
            if (label != null)
            {
                labelFont.drawString(graphics, label, x, y, anchor);
            }

            if (altLabel != null)
            {
                labelFont.drawString(graphics, altLabel, x, y, anchor);
            }
        }
    }

    private static void centerCamera(int focusX, int focusY)
    {
        // 16.16 fixed point, offset by half the 320x240 screen
        int left = focusX - 10485760;
        int top = focusY - 7864320;
        if (left < 0)
        {
            left = 0;
        }

        // Shift binds looser than subtraction, so this is (16 * mapWidth - 320) << 16. For
        // example, a 40-tile map allows a left edge up to 320 px.
        int maxLeft = 16 * mapWidth - 320 << 16;
        if (left > maxLeft)
        {
            left = maxLeft;
        }

        if (top < 0)
        {
            top = 0;
        }

        int maxTop = 16 * mapRows - 240 << 16;
        if (top > maxTop)
        {
            top = maxTop;
        }

        initPos(0, left >> 16, 1, cueTimer);
        advancePosition(0);
        initPos(1, top >> 16, 1, cueTimer);
        advancePosition(1);
        // The position produced by the two calls is converted back to 16.16 fixed point.
        aimBase[0] = getPos(0) << 16;
        aimBase[1] = getPos(1) << 16;
    }

    private static void drawTitleBar(Graphics graphics)
    {
        if (!isHumanPlayer(currentSide) && !hasFinishedHole(currentSide))
        {
            // The clip is reset to the full screen so an earlier clip cannot cut off the bar.
            setClipRect(graphics, 0, 0, 320, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 34);
            graphics.setColor(0xFFFF);
            graphics.fillRect(0, 32, 320, 2);
            // The title alternates between two texts every 24 ticks, a 48-tick cycle.
            String title = tickCounter % 48 < 24 ? new StringBuffer().append(getText(429)).append(" ").append(getText(168)).toString() : getText(171);
            bodyFont.setPalette(1);
            bodyFont.drawString(graphics, title, 160, 17, 3);
        }
        else
        {
            return;
        }
    }

    private static void drawSpriteCentered(Graphics graphics, int frame, int x, int y)
    {
        // Frames below 38 are centred on (x, y). Higher frames use (x, y) as their top-left
        // corner.
        if (frame < 38)
        {
            int width = iconSheet.getFrameWidth(frame);
            int height = iconSheet.getFrameHeight(frame);
            iconSheet.drawFrame(graphics, frame, x - (width >> 1), y - (height >> 1), 0, 0, 0);
        }
        else
        {
            iconSheet.drawFrame(graphics, frame, x, y, 0, 0, 0);
        }
    }

    private static int colorForValue(short value)
    {
        if (value == 0)
        {
            return 10420121;
        }
        else
        {
            return value > 0 ? 16751449 : 6010367;
        }
    }

    private static void initRound(boolean resetAim)
    {
        transitionActive = false;
        spriteCount = 4;
        if (isOnGreen(shotOrigin))
        {
            resetSelection(true);
            collided = false;
            sqrtTable[0] &= ~1;
            holedSprite = null;
            // The aim panel's drop into the cup starts at 1 pixel and triples each frame.
            dropOffset = 1;
            pullX = 0;
            speedDelta = 0;
            attackMode = false;
            aimTargetX = 0;
            if (clubClass(currentClub) != 1)
            {
                selectClub(firstUsableClub());
            }

            int angle = angleOf(targetPos[0] - shotOrigin[0], targetPos[1] - shotOrigin[1]);
            aimTargetY = angle;
            aimAngle = angle;
            targetAngle = angle;
            aiming = true;
            int sin = sinFixed(aimTargetY);
            int cos = cosFixed(aimTargetY);
            int groundHeight = sampleHeight(shotOrigin[0], shotOrigin[1]);
            // Sin and cos are 12-bit fixed point (4096 means 1.0), so the 16.16 distance is
            // multiplied as a long: 131072000 * 4096 would overflow an int. The target sits 2000
            // units ahead of the player, and the eye sits 24 units behind it and 15 units above
            // the ground.
            cameraTarget[0] = shotOrigin[0] + (int) (131072000L * cos >> 12);
            cameraTarget[1] = shotOrigin[1] - (int) (131072000L * sin >> 12);
            cameraTarget[2] = groundHeight;
            enemyHealth[0] = shotOrigin[0] - (int) (1572864L * cos >> 12);
            enemyHealth[1] = shotOrigin[1] + (int) (1572864L * sin >> 12);
            enemyHealth[2] = groundHeight + 983040;
            buildLookAt(viewMatrix, enemyHealth, cameraTarget);

            int[] normal = normalY;
            int[] temp = deltaVec;
            projectGrid();
            pinPos[2] = sampleHeight(pinPos[0], pinPos[1]);
            temp[0] = pinPos[0];
            temp[1] = pinPos[1];
            temp[2] = pinPos[2];
            transformPoint(normal, temp, viewMatrix);
            projectPoint(temp, normal);
            hoverX = temp[0];
            hoverY = temp[1] * 240 / 320;
            hintLeft = 0;
            // A point projected above y 108 or below the screen is marked off-screen with -1 in
            // both coordinates.
            if (hoverY < 108 || hoverY > 240)
            {
                hoverY = hoverX = -1;
            }

            ballPosition[2] = sampleHeight(ballPosition[0], ballPosition[1]);
            temp[0] = ballPosition[0];
            temp[1] = ballPosition[1];
            temp[2] = ballPosition[2];
            transformPoint(normal, temp, viewMatrix);
            projectPoint(temp, normal);
            aimScreenX = temp[0];
            aimScreenY = temp[1] * 240 / 320;

            activeCount2 = activeTotal;
            for (int i = 0; i < activeCount2; ++i)
            {
                int item = activeIndices[i];
                temp[0] = objectRows[item][0];
                temp[1] = objectRows[item][1];
                temp[2] = 262144;
                int distance = distanceBetween(shotOrigin, temp);
                transformPoint(normal, temp, viewMatrix);
                projectPoint(temp, normal);
                objectRows[item][6] = temp[0];
                objectRows[item][7] = temp[1] * 240 / 320;
                int weight;
                // Type-1 events use their own distance ladder and also set hintLeft. When
                // several are active, the last one in the list decides it.
                if (objectRows[item][3] == 1)
                {
                    if (distance < 2)
                    {
                        weight = 12;
                    }
                    else if (distance < 4)
                    {
                        weight = 10;
                    }
                    else if (distance < 8)
                    {
                        weight = 8;
                    }
                    else if (distance < 16)
                    {
                        weight = 6;
                    }
                    else
                    {
                        weight = 4;
                    }
                    hintLeft = weight;
                }
                else if (distance < 2)
                {
                    weight = 12;
                }
                else if (distance < 3)
                {
                    weight = 10;
                }
                else if (distance < 4)
                {
                    weight = 8;
                }
                else if (distance < 6)
                {
                    weight = 6;
                }
                else if (distance < 10)
                {
                    weight = 4;
                }
                else if (distance < 16)
                {
                    weight = 2;
                }
                else
                {
                    weight = 0;
                }
                objectRows[item][8] = weight;
            }

            // sort active events by projected screen y
            boolean swapped;
            do
            {
                swapped = false;
                for (int i = 0; i < activeCount2 - 1; ++i)
                {
                    int first = activeIndices[i];
                    int second = activeIndices[i + 1];
                    if (objectRows[first][7] > objectRows[second][7])
                    {
                        activeIndices[i] = second;
                        activeIndices[i + 1] = first;
                        swapped = true;
                    }
                }
            }
            while (swapped);

            // drop events that fall below the visible area
            int item;
            // The list is sorted by ascending y, so every event at y 213 or below the screen is at
            // the tail. Trimming stops when the count reaches 0 and never reads past the front; a
            // hole with no such events (only the flag) has nothing to trim.
            if (activeCount2 > 0) do
            {
                item = activeIndices[activeCount2 - 1];
            }
            while (objectRows[item][7] >= 213 && --activeCount2 != 0);

            if (playState == 0)
            {
                setPlayerAnimation(7, -1);
            }

            setViewMode(2);
            swingMeterState = 0;
        }
        else
        {
            resetSelection(true);
            cancelButton = null;
            if (viewMode != 0)
            {
                attackMode = false;
            }

            allowInput = false;
            if (resetAim)
            {
                pullX = 0;
                speedDelta = 0;
                pulseStep = 0;
                // aimAngle is assigned inside this expression, before lastHeading reads it.
                lastSteer = cosFixed(aimAngle = angleOf(targetPos[0] - shotOrigin[0], targetPos[1] - shotOrigin[1]));
                lastHeading = sinFixed(aimAngle);
                targetAngle = aimAngle;
                updateAimAngle();
                rotationStep = 0;
                // Distant targets start with a rotation step of 2, which buildCurve turns into a 6
                // px sideways offset.
                if (distanceBetween(shotOrigin, pinPos) > 110)
                {
                    rotationStep = 2;
                }
            }

            if (playState == 0)
            {
                playStanceAnimation();
            }

            setViewMode(0);
            panelCheckFlags |= 2;

            int swing;
            // swing is a 16.16 value taken from the cosine of windAngle in degrees, converted to
            // 4096-per-turn units, times windSpeed / 19. direction always has the opposite sign
            // to swing, and a zero swing counts as positive.
            int direction = (swing = (int) (65536L * cosFixed((windAngle << 12) / 360) * windSpeed / 77824L)) >= 0 ? -1 : 1;
            int divisor;
            int step;
            // Each quarter unit of |swing| lowers the divisor by one. For example, swing 0.5
            // (32768) gives divisor 2 and step ±32768. swing 0 gives divisor 4 and step -16384. A
            // divisor of 0 would divide by zero, so it is replaced by one full unit.
            if ((divisor = 4 - (absValue(swing) >> 14)) == 0)
            {
                step = direction << 16;
            }
            else
            {
                step = direction * (65536 / divisor);
            }

            int last;
            // For example, with 10 entries, mode 1 zeroes indices 8 and 9, gives 7 and 6 half a
            // step, and gives 0 to 5 a full step. The other mode zeroes 6 to 9 and gives 0 to 5 a
            // full step.
            if (courseTypes[courseIndex] == 1)
            {
                last = rectCounts.length - 1 - 2;
            }
            else
            {
                last = rectCounts.length - 1 - 4;
            }

            for (int i = last + 1; i < rectCounts.length; ++i)
            {
                rectCounts[i] = 0;
            }

            if (courseTypes[courseIndex] == 1)
            {
                rectCounts[last--] = step >> 1;
                rectCounts[last--] = step >> 1;
            }

            while (last >= 0)
            {
                rectCounts[last--] = step;
            }

            copyVec3(scaledVec, targetPos);
            subVec3(scaledVec, shotOrigin);
            scaledVec[2] = 0;
            copyVec3(deltaVec, scaledVec);
            normalizeVec3(deltaVec);
            // The probe point lies 10 units from shotOrigin toward targetPos, turned a quarter
            // circle to one side.
            scaleVec3(deltaVec, 655360);
            rotate2DByCosSin(deltaVec, 0, -4096);
            addVec3(deltaVec, shotOrigin);
            int tile = tileTypeAt(deltaVec);
            if (isOutOfBoundsTerrain(tile) || tile == 4)
            {
                collided = false;
            }
            else
            {
                collided = false;
            }

            updateCourseAim();
            swingMeterState = 0;
            alertCount = 24;
        }
    }

    private static byte tileAt(int row, int column)
    {
        // The grid is stored row by row with 65 columns per row.
        return mapBuffer[row * 65 + column];
    }

    private static void drawTiledRegion(int row, int tileIndex, int x, int width)
    {
        try
        {
            // The source image is 14 lines tall and is copied in 2-line strips. Its x range is
            // split at 336. The left part goes to activeGraphics 104 rows lower, and the right part
            // goes to backGraphics shifted left by 336.
            int line = row % 14;
            Image image = infoLayer.getImage(tileIndex, courseTypes[courseIndex]);
            if (x + width < 336)
            {
                activeGraphics.drawRegion(image, 0, line, width, 2, 0, x, row + 104, 0);
            }
            else if (x >= 336)
            {
                backGraphics.drawRegion(image, 0, line, width, 2, 0, x - 336, row, 0);
            }
            else
            {
                int leftWidth = 336 - x;
                activeGraphics.drawRegion(image, 0, line, leftWidth, 2, 0, x, row + 104, 0);
                backGraphics.drawRegion(image, leftWidth, line, width - leftWidth, 2, 0, 0, row, 0);
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static int scaleOf(int value)
    {
        int scale;
        if (value < 56)
        {
            // Piecewise linear in 16.16. Below 56 the slope is 1.25, reaching 70 << 16 at 56,
            // where the second segment continues with slope 28.75. For example, 60 gives 185 <<
            // 16. Negative inputs give 0.
            scale = 0 + value * 81920;
        }
        else
        {
            scale = 4587520 + (value - 56) * 1884160;
        }

        if (scale < 0)
        {
            scale = 0;
        }

        return scale;
    }

    private static void buildCurve(int height)
    {
        int idx = 64;
        // transFrames needs at least 65 entries. The scan reads entry 0 before the index check ends
        // it, so idx stays in 0..64.
        while (height < transFrames[idx] >> 16 && idx >= 1)
        {
            --idx;
        }

        int offset = rotationStep * 3;
        // For example, idx 20 gives rise 15, so the curve starts at y 188.
        int rise = idx * 2 - 27 + 2;

        int startX = offset + 160;
        int startY = 203 - rise;
        curvePoints[0][0] = startX;
        curvePoints[0][1] = startY;

        int stepX = offset << 16;
        int stepY = rise << 16;

        int amplitude;
        // For example, height 100 gives amplitude 70. The result is kept within 33..105.
        if ((amplitude = (height >> 1) + 20) < 33)
        {
            amplitude = 33;
        }
        if (amplitude > 105)
        {
            amplitude = 105;
        }

        curveStart = -1;
        int previousY = -1;

        for (int t = 1; t <= 128; t++)
        {
            int x = (curvePoints[0][0] << 16) - (stepX * t / 128) >> 16;
            int yBase = (curvePoints[0][1] << 16) + (stepY * t / 128) >> 16;
            // t runs to 128, so the angle runs 0..2048, half a circle. The wave rises from 0 to
            // its peak at t 64 and returns to 0, on top of the straight line from the start point.
            int wave = amplitude * sinFixed((t << 11) / 128) >> 12;

            int y = yBase - wave;

            // The first sample after the apex, where the wave starts to fall. previousY starts at
            // -1, so t 1 can never match.
            if (previousY > wave && curveStart < 0)
            {
                curveStart = t;
            }

            previousY = wave;

            curvePoints[t][0] = x;
            curvePoints[t][1] = y;
        }
    }

    private static void drawMeter(Graphics g)
    {
        if (!isHumanPlayer(currentSide))
        {
            return;
        }
        // projectionDone suppresses exactly one frame of the meter, then clears itself.
        if (projectionDone)
        {
            projectionDone = false;
            return;
        }
        int tile;
        boolean warning;
        // A warning is shown on tile 4, on tiles with bit 4 set, or when a shot is available.
        if ((tile = tileTypeAt(targetPos)) != 4 && !isOutOfBoundsTerrain(tile) && !aimBlocked)
        {
            warning = false;
        }
        else
        {
            warning = true;
        }

        int curveX = curvePoints[0][0];
        int curveY = curvePoints[0][1];

        spriteSheets[17].drawFrame(g, 0, curveX, curveY + 6, 0, 0, 0);

        bodyFont.setPalette(warning ? 0 : 1);

        String label = null;
        if (warning)
        {
            if (aimBlocked)
            {
                label = getText(163);
            }
            else
            {
                label = isOutOfBoundsTerrain(tile) ? getText(152) : getText(95 + surfaceType(tile));
            }
        }
        else if (3 == tile)
        {
            label = getText(98);
        }

        if (label != null)
        {
            labelFont.setPalette(1);
            labelFont.wrapText(label, 93, 0);
            labelFont.drawWrappedText(g, label, SpriteSheet.lineBreaks, curveY > 190 ? curveX + 2 : curveX - 2, curveY,
                    0, -1, curveY > 190 ? 36 : 40);
        }

        // The dashes start at 4..7 depending on the tick, which makes them crawl along the curve
        // every frame.
        int step = 4 + (-tickCounter & 3);

        while (step < 47)
        {
            // step ranges over 0..47, mapped onto the 129 curve points by step * 128 / 48.
            int x0 = curvePoints[(step << 7) / 48][0];
            int y0 = curvePoints[(step << 7) / 48][1];

            int idxA = step == 47 ? 128 : ((step + 1) << 7) / 48;
            // Without the clamp, step 45 would index 130, past the last point at 128.
            int idxB = step > 44 ? 128 : ((step + 4) << 7) / 48;

            int y1 = curvePoints[idxA][1];
            int y2 = curvePoints[idxB][1];

            // Later dashes are wider: width 1, 2, 4, then 6 as step passes each multiple of 12.
            int segmentHeight = step / 12;
            int segmentWidth = (step / 12) << 1;
            if (segmentWidth == 0)
            {
                segmentWidth = 1;
            }

            int color0 = 16777068;
            int color1 = 2659567;
            if (warning)
            {
                color1 = 16198724;
            }

            // fillShade is given a positive height, so whichever end is higher becomes the top.
            if (y0 < y1)
            {
                fillShade(g, x0 - segmentHeight, y0, segmentWidth, y1 - y0, color0, 0x9F);
            }
            else
            {
                fillShade(g, x0 - segmentHeight, y1, segmentWidth, y0 - y1, color0, 0x9F);
            }

            if (y1 < y2)
            {
                fillShade(g, x0 - segmentHeight, y1, segmentWidth, y2 - y1, color1, 0x9F);
            }
            else
            {
                fillShade(g, x0 - segmentHeight, y2, segmentWidth, y1 - y2, color1, 0x9F);
            }

            step += 4;
        }
    }

    private static void resetSelection(boolean resetPending)
    {
        moved = true;
        // Either way, moved is set so the next checkPathBlocked recomputes the path.
        if (resetPending)
        {
            pendingReset = false;
            transState = -1;
        }
        else
        {
            aimBlocked = false;
            blockingObject = -1;
        }
    }

    private static void checkPathBlocked()
    {
        // Runs only in menu state 0 with nothing selected and after a move, unless rankAscending
        // overrides this.
        if (playState != 0 || !isHumanPlayer(currentSide) || !moved)
        {
            if (!rankAscending)
            {
                return;
            }
        }

        moved = false;
        int level = findLevelFor(speed);
        simulateShot(clubClass(currentClub), currentClub, level, ballPosition, targetPos, true, true, false, false, true, false, 6553);

        int[] resultBuffer = new int[10];

        blockingObject = -1;
        aimBlocked = false;

        int i = 0;
        // pathIndex nodes form pathIndex - 1 segments. The walk stops at the first hit.
        while (i < pathIndex - 1)
        {
            copyVec3(normalY, pathNodes[i + 1]);
            sweepCollision(resultBuffer, pathNodes[i], normalY);

            aimBlocked = resultBuffer[0] == 1;
            if (!aimBlocked)
            {
                i++;
                continue;
            }

            blockingObject = resultBuffer[1];

            // Hitting a type-1 event cancels the shot entirely instead of targeting it.
            if (objectRows[blockingObject][3] == 1)
            {
                aimBlocked = false;
                blockingObject = -1;
                return;
            }

            break;
        }
    }

    private static void drawLabel(Graphics g, int x, int y)
    {
        windArrow.setPosition(x - 5, y);
        windArrow.render();
        labelFont.setPalette(0);
        // The text is centred 2 px left of the cursor and 9 px below it.
        labelFont.drawString(g, getText(162), x - 5 - 2, y + 9, 17);
    }

    // ---- from GameCanvas.19.java ----

    private static void drawCourseView(Graphics g) {
        // The whole projection pass runs only while attackMode is false. Both ends of the pass set
        // attackMode, so later calls skip straight to compositing the cached buffers. If anything
        // inside throws, the empty catch leaves attackMode false and the pass runs again on the
        // next call.
        if (!attackMode) {
            try {
                setClipRect(activeGraphics, 0, 0, 336, 272);
                int angle = targetAngle;
                // Sin and cos are 12-bit fractions, as the >>12 in the ray loop below shows. The
                // <<4 turns the heading into a 16.16 vector.
                cameraAxis[0] = cosFixed(angle) << 4;
                cameraAxis[1] = -sinFixed(angle) << 4;
                cameraAxis[2] = 0;
                long s = sinFixed(750);
                long c = cosFixed(750);
                copyVec3(activeIndices, cameraAxis);
                // activeIndices and cameraTarget are the heading turned by -750 and +750, the two
                // edges of the view fan. A full turn is 4096 units.
                rotate2DByCosSin(activeIndices, (int) c, (int) -s);
                copyVec3(cameraTarget, cameraAxis);
                rotate2DByCosSin(cameraTarget, (int) c, (int) s);
                copyVec3(scratchVec, cameraAxis);
                // This is -25.0 in 16.16. It puts ballPath 25 units behind the player along the
                // heading, and ballPath is the eye point for everything below.
                scaleVec3(scratchVec, -25 << 16);
                setVec3(ballPath, shotOrigin[0] + scratchVec[0],
                        shotOrigin[1] + scratchVec[1], 0);

                // Sample the map cell under each step of a fan of rays.
                for (int row = 0; row < 64; row++) {
                    int scale = scaleOf(row);
                    copyVec3(enemyHealth, activeIndices);
                    scaleVec3(enemyHealth, scale);
                    int sweepAcc = 0;
                    // 1536000 / 65536 is about 23.44 angle units per column. The 64 steps cover
                    // 1500, which is 2 × 750, so the sweep starts on the activeIndices edge and
                    // crosses the whole fan.
                    int sweepStep = 1536000;
                    for (int col = 64; col >= 0; col--) {
                        long dirX = (long) enemyHealth[0] << 1;
                        long dirY = (long) enemyHealth[1] << 1;
                        int sweep = sweepAcc >> 16;
                        long cosSweep = cosFixed(sweep);
                        long sinSweep = sinFixed(sweep);
                        // Shift binds looser than +, so the eye position is added before the >>16.
                        // The >>12 treats sin and cos as 12-bit fractions. The result is a map
                        // coordinate, and >>4 of it gives the cell.
                        int worldX = ballPath[0] + (int) (dirX * cosSweep - dirY * sinSweep >> 12) >> 16;
                        int worldY = ballPath[1] + (int) (dirY * cosSweep + dirX * sinSweep >> 12) >> 16;
                        int subY = worldY;
                        int subX = worldX;
                        int cellX = worldX >> 4;
                        int cellY = subY >> 4;
                        // Samples off the map are clamped to the border cell, so the index at 157
                        // stays in range.
                        if (subX < 0) {
                            cellX = 0;
                            subX = 0;
                        }
                        if (cellX >= mapWidth) {
                            cellX = mapWidth - 1;
                            subX = 15;
                        }
                        if (subY < 0) {
                            cellY = 0;
                            subY = 0;
                        }
                        if (cellY >= mapRows) {
                            cellY = mapRows - 1;
                            subY = 15;
                        }
                        int cell = cellX + cellY * mapWidth;
                        int height = groundTiles[cell] & 0xffff;
                        int tile = cellIds[cell] & 0xff;
                        int code;
                        // A height of 65535, or a negative tile code, falls back to the tile's
                        // blockData entry. Only the low nibble is kept.
                        int terrain = surfaceType(height == 65535 ? blockData[tile] & 0xff
                                : (code = tileCodeAt(subX, subY, cell)) < 0 ? blockData[tile] & 0xff : code);
                        // mapBuffer holds 64 rows of 65 columns, row-major.
                        mapBuffer[row * 65 + col] = (byte) terrain;
                        sweepAcc += sweepStep;
                    }
                }

                // Record a wall strip wherever a run of 4-cells ends.
                wallCount = 0;
                int columnStep = 655360;
                for (int column = 0; column <= 64; column++) {
                    int index = column;
                    byte prev = mapBuffer[index];
                    index += 65;
                    for (int depth = 1; depth < 64; depth++) {
                        byte cur;
                        // A run of 4s ends where the next row is neither 4 nor 5, so a 5 does not
                        // end the run.
                        if ((cur = mapBuffer[index]) != 4 && cur != 5 && prev == 4) {
                            int scan = index;
                            int runStart;
                            // Walks back through the run, at most 14 rows and never past row 0.
                            // runStart ends on the first row that is not 4, and a 5 also stops the
                            // scan. For example, depth 10 with 4s in rows 7 to 9 and a non-4 row 6
                            // gives runStart 6 and height 8. The height never exceeds 30.
                            for (runStart = depth - 1; runStart > 0 && runStart > depth - 15; runStart--) {
                                scan -= 65;
                                if (mapBuffer[scan] != 4) {
                                    break;
                                }
                            }
                            // 655360 is 10.0 in 16.16, so column 0 lands at x 640 and column 64 at
                            // x 0.
                            int wallX = 640 - (column * columnStep >> 16);
                            // Each depth row is 2 pixels high, so depth 1 gives y 124.
                            int wallY = 128 - 2 * (depth + 1);
                            int wallHeight = depth - runStart << 1;
                            textX[wallCount] = (short) wallX;
                            textY[wallCount] = (short) wallY;
                            textWidths[wallCount] = (short) wallHeight;
                            textFlags[wallCount] = 0;
                            wallCount++;
                        }
                        prev = cur;
                        index += 65;
                    }
                }

                // Sort strips by (y, x), then mark the ends of each y group.
                boolean swapped;
                // textFlags is not swapped because every entry is still 0 from 192.
                do {
                    swapped = false;
                    for (int q = 0; q < wallCount - 1; q++) {
                        if (textY[q] > textY[q + 1]
                                || textY[q] == textY[q + 1] && textX[q] > textX[q + 1]) {
                            short tmp = textY[q];
                            textY[q] = textY[q + 1];
                            textY[q + 1] = tmp;
                            tmp = textX[q];
                            textX[q] = textX[q + 1];
                            textX[q + 1] = tmp;
                            tmp = textWidths[q];
                            textWidths[q] = textWidths[q + 1];
                            textWidths[q + 1] = tmp;
                            swapped = true;
                        }
                    }
                } while (swapped);
                // After sorting, each y group of two or more strips gets 2 on its first entry and
                // 3 on its last. Entries in between alternate 0 and 1 by index parity. Single
                // strips stay 0.
                short prevY = -1;
                int binStart = -1;
                for (int q = 0; q < wallCount; q++) {
                    if (textY[q] != prevY) {
                        int binEnd = q - 1;
                        if (binStart != -1 && binEnd != -1 && binEnd - binStart + 1 > 1) {
                            textFlags[binStart] = 2;
                            textFlags[binEnd] = 3;
                        }
                        binStart = q;
                        prevY = textY[q];
                    } else {
                        textFlags[q] = (byte) (q & 1);
                    }
                }
                // The last group has no following change of y, so it is closed here.
                int lastIndex = wallCount - 1;
                if (binStart != -1 && lastIndex != -1 && lastIndex - binStart + 1 > 1) {
                    textFlags[binStart] = 2;
                    textFlags[lastIndex] = 3;
                }

                commandCount = 0;
                long[] nearLeft = new long[3];
                long[] nearRight = new long[3];
                long[] farLeft = new long[3];
                long[] farRight = new long[3];
                copyVec3ToLong(nearLeft, activeIndices);
                copyVec3ToLong(nearRight, cameraTarget);
                // Scaling by zero puts both near corners on ballPath.
                scaleVec3Long(nearLeft, 0L);
                scaleVec3Long(nearRight, 0L);
                addVec3Long(nearLeft, ballPath);
                addVec3Long(nearRight, ballPath);
                copyVec3ToLong(farLeft, activeIndices);
                copyVec3ToLong(farRight, cameraTarget);
                scaleVec3Long(farLeft, 19660800L);
                scaleVec3Long(farRight, 19660800L);
                addVec3Long(farLeft, ballPath);
                addVec3Long(farRight, ballPath);

                // Edge lines of the view triangle.
                long leftNx = farLeft[1] - nearLeft[1];
                long leftNy = -farLeft[0] + nearLeft[0];
                long leftD = (nearLeft[0] * (-farLeft[1] + nearLeft[1]) >> 16)
                        + (nearLeft[1] * (farLeft[0] - nearLeft[0]) >> 16);
                long rightNx = farRight[1] - nearRight[1];
                long rightNy = -farRight[0] + nearRight[0];
                long rightD = (nearRight[0] * (-farRight[1] + nearRight[1]) >> 16)
                        + (nearRight[1] * (farRight[0] - nearRight[0]) >> 16);
                long nearNx = nearLeft[1] - nearRight[1];
                long nearNy = -nearLeft[0] + nearRight[0];
                long nearD = (nearRight[0] * (-nearLeft[1] + nearRight[1]) >> 16)
                        + (nearRight[1] * (nearLeft[0] - nearRight[0]) >> 16);

                // This is 2.0 × 300.0 = 600.0 in 16.16. The y span of the eye and the three tips
                // at 600 units bounds the rows passed to findRow.
                int reachScale = mulFixed(131072, 19660800);
                int leftY = ballPath[1] + mulFixed(activeIndices[1], reachScale);
                int rightY = ballPath[1] + mulFixed(cameraTarget[1], reachScale);
                int forwardY = ballPath[1] + mulFixed(cameraAxis[1], reachScale);
                int minY = leftY;
                int maxY = leftY;
                if (leftY > rightY) {
                    minY = rightY;
                }
                if (minY > forwardY) {
                    minY = forwardY;
                }
                if (minY > ballPath[1]) {
                    minY = ballPath[1];
                }
                if (leftY < rightY) {
                    maxY = rightY;
                }
                if (maxY < forwardY) {
                    maxY = forwardY;
                }
                if (maxY < ballPath[1]) {
                    maxY = ballPath[1];
                }
                int firstRow = findRow(minY);
                int lastRow = findRow(maxY);
                // Collect entities inside the view triangle and in range.
                for (int row = firstRow; row < lastRow; row++) {
                    // Only entries with bit 2 of field 4 set are candidates.
                    if ((objectRows[row][4] & 2) != 0) {
                        int px = objectRows[row][0];
                        int py = objectRows[row][1];
                        if (((long) px * nearNx >> 16) + ((long) py * nearNy >> 16) + nearD <= 0L) {
                            if (((long) px * leftNx >> 16) + ((long) py * leftNy >> 16) + leftD <= 0L) {
                                if (((long) px * rightNx >> 16) + ((long) py * rightNy >> 16) + rightD >= 0L) {
                                    // The >>17 halves whole units so the squares fit in an int.
                                    // 360000 is 600 squared.
                                    int dx = ballPath[0] - px >> 17;
                                    int dy = ballPath[1] - py >> 17;
                                    int distSq;
                                    if ((distSq = dx * dx + dy * dy) <= 360000) {
                                        dirtyRects[commandCount++] = row;
                                        objectRows[row][8] = 0;
                                        objectRows[row][5] = distSq;
                                    }
                                }
                            }
                        }
                    }
                }
                // Bubble sort of the collected indices by field 5, nearest first. The draw loops
                // walk the list backward, so far entities are painted first.
                for (int end = commandCount - 1; end >= 0; end--) {
                    for (int q = 1; q <= end; q++) {
                        if (objectRows[dirtyRects[q - 1]][5] > objectRows[dirtyRects[q]][5]) {
                            int tmp = dirtyRects[q - 1];
                            dirtyRects[q - 1] = dirtyRects[q];
                            dirtyRects[q] = tmp;
                        }
                    }
                }
                moved = true;
                projectionDone = true;

                // Project each collected entity onto the screen and pick its size frame.
                int prevScale = 0;
                int depthY = 128;
                for (int row = 0; row < 64; row++) {
                    // depthY runs from 126 at row 0 down to 0 at row 63. Smaller values pick
                    // smaller frame numbers, and 90 or more hides the entity with frame -1.
                    depthY -= 2;
                    copyVec3(enemyHealth, activeIndices);
                    scaleVec3(enemyHealth, prevScale);
                    copyVec3(viewMatrix, cameraTarget);
                    scaleVec3(viewMatrix, prevScale);
                    prevScale = scaleOf(row);
                    long span;
                    // Row 0 has prevScale 0, so span is always zero there. Replacing it with 1.0
                    // keeps the divide at 357 defined.
                    if ((span = distance2D(enemyHealth, viewMatrix)) == 0L) {
                        span = 65536L;
                    }
                    // This is the row's squared reach: 16.16 squared, then >>32, giving whole
                    // units. It is compared directly with the squared distance held in field 5.
                    long reach = (long) prevScale * prevScale >> 32;
                    for (int q = 0; q < commandCount; q++) {
                        int entry = dirtyRects[q];
                        // A zero in field 8 means the entity is not yet projected. An entity
                        // beyond this row's reach keeps field 8 at zero, with fields 6 and 7
                        // cleared, so it is retried on each later row. It is placed at the first
                        // row whose reach covers its distance.
                        if (objectRows[entry][8] == 0) {
                            if (objectRows[entry][5] > reach) {
                                objectRows[entry][6] = 0;
                                objectRows[entry][7] = 0;
                            } else {
                                long offsetX = objectRows[entry][0] - ballPath[0] - (enemyHealth[0] << 1);
                                long offsetY = objectRows[entry][1] - ballPath[1] - (enemyHealth[1] << 1);
                                long projected = offsetY * cameraAxis[0] - offsetX * cameraAxis[1] >> 1;
                                int screenX = absValue((int) (projected / span * 640L >> 16));
                                objectRows[entry][6] = screenX;
                                objectRows[entry][7] = depthY;
                                int frame;
                                if (depthY < 4) {
                                    frame = 0;
                                } else if (depthY < 8) {
                                    frame = 2;
                                } else if (depthY < 15) {
                                    frame = 4;
                                } else if (depthY < 25) {
                                    frame = 6;
                                } else if (depthY < 40) {
                                    frame = 8;
                                } else if (depthY < 60) {
                                    frame = 10;
                                } else if (depthY < 90) {
                                    frame = 12;
                                } else {
                                    frame = -1;
                                }
                                // Type 1 is never hidden by depth: a -1 frame becomes 12, and its
                                // frame is kept in markerFrame.
                                if (objectRows[entry][3] == 1) {
                                    if (frame < 0) {
                                        frame = 12;
                                    }
                                    hintLeft = frame;
                                }
                                objectRows[entry][8] = frame;
                            }
                        }
                    }
                }
                attackMode = true;

                int stripY = 128;
                int stripScale = 655360;
                try {
                    for (int slice = 0; slice < 64; slice++) {
                        stripY -= 2;
                        byte runTile = tileAt(slice, 0);
                        byte nextTile = -1;
                        int runLength = 1;
                        int edgeOffset = 0;
                        int edgeFrom = -1;
                        int edgeTo = -1;
                        int offset = 0;
                        for (int depth = 64; depth > 0; depth--) {
                            if ((nextTile = tileAt(slice, depth)) != runTile) {
                                int strip = transTargetX[runTile];
                                // Runs are 10 pixels per depth step and are drawn in 49-pixel
                                // tiles, rounded up. For example, a run of 5 is 50 pixels and
                                // takes 2 tiles.
                                int width = runLength * stripScale >> 16;
                                int x = offset;
                                int count = (width + 48) / 49;
                                for (int n = 0; n < count; n++) {
                                    drawTiledRegion(stripY, strip, x, 49);
                                    x += 49;
                                }
                                // The edge pieces for a boundary are drawn after the following
                                // run, so they sit on top of its tiles. The edge index is
                                // strip*2+7 for the tile being left and strip*2+6 for the tile
                                // being entered.
                                if (edgeTo != -1) {
                                    drawTiledRegion(stripY, edgeFrom, edgeOffset, 5);
                                    drawTiledRegion(stripY, edgeTo, edgeOffset, 5);
                                }
                                edgeFrom = (transTargetX[runTile] << 1) + 7;
                                edgeTo = (transTargetX[nextTile] << 1) + 6;
                                offset += width;
                                runTile = nextTile;
                                edgeOffset = offset;
                                runLength = 1;
                            } else {
                                runLength++;
                            }
                        }
                        // Flushes the last run. After the loop, nextTile equals runTile.
                        int strip = transTargetX[nextTile];
                        int width = runLength * stripScale >> 16;
                        int x = offset;
                        int count = (width + 48) / 49;
                        for (int n = 0; n < count; n++) {
                            drawTiledRegion(stripY, strip, x, 49);
                            x += 49;
                        }
                        if (edgeTo != -1) {
                            drawTiledRegion(stripY, edgeFrom, edgeOffset, 5);
                            drawTiledRegion(stripY, edgeTo, edgeOffset, 5);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // White at alpha 0x60.
                int fadeColor = 0x60FFFFFF;
                drawFadeBand(backGraphics, 0, 0, backImage.getWidth(), 66, 0, fadeColor);
                drawFadeBand(activeGraphics, 0, 104, backgroundImage.getWidth(), 66, 0, fadeColor);
                attackMode = true;
            } catch (Exception e) {
            }
        }
        if (!allowInput) {
            setClipRect(activeGraphics, 0, 0, 320, 240);
            allowInput = true;
        }
        setClipRect(g, 0, 0, 320, 240);
        setClipRect(g, 0, 0, 320, 240);
        int scroll;
        // Brings scroll into [0, 320) so the two paints cover the full width. For example,
        // pulseStep 50 gives 270, painted at 270 and at -50.
        for (scroll = -pulseStep; scroll < 0; scroll += 320) {
        }
        for (; scroll >= 320; scroll -= 320) {
        }
        ballSprite.drawFrame(g, 0, scroll, 0, 0);
        ballSprite.drawFrame(g, 0, scroll - 320, 0, 0);
        drawCoursePassingSprite(g);
        try {
            int shift = pulseStep << 16;
            // The left edge moves by 4/101 of the starting shift for each 4-pixel band, so each
            // band shifts by a different amount.
            int shiftStep = -(shift / 101);
            for (int y = 0; y < 128; y += 4) {
                int left;
                if ((left = 160 + (shift >> 16)) < 0) {
                    left = 0;
                }
                int stripH = 4;
                if (y + 4 > 128) {
                    stripH = 128 - y;
                }
                if (336 - left > 0) {
                    drawImageRegion(backgroundImage, left, y + 104, 336 - left, stripH, 0, 0, y + 112, 20);
                }
                drawImageRegion(backImage, 0, y, 304, stripH, 0, 336 - left, y + 112, 20);
                shift += shiftStep << 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int backParallax = (pulseStep << 16) / 101;
        hoverX = -1;
        drawMode &= ~1;
        // The first pass paints only type 0 overlays, using frame 1 of the set. The shadowed label
        // is drawn between the passes. The second pass then paints every visible entity over them.
        for (int n = commandCount - 1; n >= 0; n--) {
            int entry = dirtyRects[n];
            int screenX = objectRows[entry][6];
            int depth = objectRows[entry][7];
            // Parallax: an entity at depth d scrolls by pulseStep × (1 − d/101). For example,
            // pulseStep 101 and depth 50 shift it by 51 pixels.
            int drawX = screenX - ((pulseStep << 16) - backParallax * depth >> 16) - 160;
            int drawY = depth + 112;
            int frame;
            if ((frame = objectRows[entry][8]) >= 0) {
                int type;
                switch (type = objectRows[entry][3]) {
                    case 0: {
                        SpriteSheet sheet = pickOverlay(entry);
                        frame++;
                        if (sheet != null) {
                            if (type == 0) {
                                // Frames 0 to 12 in steps of 2 map to 0 to 120 percent, then to a
                                // 0-to-256 scale value. Frame 12 gives 120 percent and 307. The
                                // frame++ above is undone by the frame - 1 here.
                                int percent = (frame - 1) / 2 * 100 / 5;
                                ((ScaledImageSet) sheet).selectScale((percent << 8) / 100);
                                sheet.drawFrame(g, 1, drawX, drawY, 0, 0, 0);
                                break;
                            }
                            sheet.drawFrame(g, frame, drawX, drawY, 0, 0, 0);
                        }
                        break;
                    }
                    case 1:
                        break;
                    default:
                        if ((objectRows[entry][4] & 2) != 0) {
                        }
                        break;
                }
            }
        }
        if (introDone) {
            int labelX = 386 - ((pulseStep << 16) - backParallax * 75 >> 16) - 160;
            currentSprite.setAlpha(0, 47);
            currentSprite.drawFrame(g, 0, labelX, 179, 0);
            currentSprite.setAlpha(0, 255);
        }

        int frontParallax = (pulseStep << 16) / 101;
        hoverX = -1;
        drawMode &= ~1;
        for (int n = commandCount - 1; n >= 0; n--) {
            int entry = dirtyRects[n];
            int screenX = objectRows[entry][6];
            int depth = objectRows[entry][7];
            int drawX = screenX - ((pulseStep << 16) - frontParallax * depth >> 16) - 160;
            int drawY = depth + 112;
            int frame;
            if ((frame = objectRows[entry][8]) >= 0) {
                int type;
                SpriteSheet sheet;
                switch (type = objectRows[entry][3]) {
                    case 0:
                        sheet = pickOverlay(entry);
                        break;
                    case 1:
                        drawMode |= 1;
                        hoverX = drawX;
                        hoverY = drawY;
                        frame += 15;
                        sheet = spriteSheets[type];
                        break;
                    default:
                        if ((objectRows[entry][4] & 2) != 0) {
                            sheet = spriteSheets[type];
                            break;
                        }
                        continue;
                }
                if (sheet != null) {
                    if (type == 0) {
                        int percent = frame / 2 * 100 / 5;
                        ((ScaledImageSet) sheet).selectScale((percent << 8) / 100);
                        sheet.drawFrame(g, 0, drawX, drawY, 0, 0, 0);
                    } else {
                        sheet.drawFrame(g, frame, drawX, drawY, 0, 0, 0);
                    }
                }
            }
        }
        if (introDone) {
            int labelX = 386 - ((pulseStep << 16) - frontParallax * 75 >> 16) - 160;
            spriteSheets[2].drawFrame(g, 12, labelX, 187, 0);
            bodyFont.setPalette(0);
            bodyFont.drawString(g, getText(17) + " " + (levelIndex2 + 1), labelX, 149, 17);
            bodyFont.drawString(g, getText(428) + " " + getPar(courseIndex, levelIndex2), labelX, 158, 17);
        }
        if (isHumanPlayer(currentSide) && screenMode != 11) {
            int markerX;
            if (hoverX >= 0 && hoverX < 320) {
                markerX = hoverX;
            } else {
                int angle = aimAngle;
                long cos = cosFixed(angle);
                long sin = sinFixed(angle);
                long dx = pinPos[0] - shotOrigin[0];
                long dy = -(pinPos[1] - shotOrigin[1]);
                int relative;
                if ((relative = angleOf((int) (dx * cos + dy * sin >> 12),
                        -(int) (dy * cos - dx * sin >> 12)) & 0xfff) > 2048) {
                    relative -= 4096;
                }
                if (relative < -2048) {
                    relative += 4096;
                }
                // The multiply runs before the divides, left to right. ±375 units span the
                // 320-pixel screen: 375 lands at x 0 and -375 at x 320.
                markerX = 160 - relative * 640 / 2 / 750;
            }
            // Clamped to 37..283. Sequence 5 marks the right edge, 6 the left edge and 4 in range.
            // Only the edge sequences draw the slider, and on the right edge it is drawn 5 pixels
            // further right.
            if (markerX > 283) {
                if (altitudeSlider.getSequence() != 5) {
                    altitudeSlider.setSequence(5);
                }
                markerX = 283;
            } else if (markerX < 37) {
                if (altitudeSlider.getSequence() != 6) {
                    altitudeSlider.setSequence(6);
                }
                markerX = 37;
            } else if (altitudeSlider.getSequence() != 4) {
                altitudeSlider.setSequence(4);
            }
            sliderValue = markerX;
            if (altitudeSlider.getSequence() != 4) {
                altitudeSlider.setPosition(altitudeSlider.getSequence() != 5 ? sliderValue : sliderValue + 5, 58);
                altitudeSlider.render();
                altitudeSlider.advance();
            }
            playerNode.setPosition(sliderValue, 58);
            playerNode.render();
            playerNode.advance();
            labelFont.setPalette(0);
            labelFont.drawString(g, formatCountLabel(distanceBetween(shotOrigin, pinPos)), sliderValue, 33, 17);
        }

        // Trail with a colour fade and fading edges.
        if (playState == STATE_BALL_IN_FLIGHT) {
            int trailLength = trailIndex < trailApex ? trailIndex : trailApex;
            int trailEnd = max(0, trailLength - (trailGap << 1));
            int colorStart = transTargetY[trailColorIndex];
            int colorEnd = transBounces[trailColorIndex];
            // The side lines are drawn only above fadeStart, which is a quarter of the way from
            // trailEnd to the head.
            int fadeStart = trailEnd + (trailLength - 2 - trailEnd + 1 >> 2);
            int red;
            // Red, green and blue are all aligned to bits 16 to 23, so one >>16 & 0xff extracts
            // each. Each step is a twentieth of the gap from colorStart to colorEnd.
            int redStep = ((red = colorEnd & 0xff0000) - (colorStart & 0xff0000)) / 20;
            int green;
            int greenStep = ((green = (colorEnd & 0xff00) << 8) - ((colorStart & 0xff00) << 8)) / 20;
            int blue;
            int blueStep = ((blue = (colorEnd & 0xff) << 16) - ((colorStart & 0xff) << 16)) / 20;
            for (int i = trailLength - 2; i > trailEnd; i -= 2) {
                int lineRed = red - (trailLength - 1 - i) * redStep >> 16 & 0xff;
                int lineGreen = green - (trailLength - 1 - i) * greenStep >> 16 & 0xff;
                int lineBlue = blue - (trailLength - 1 - i) * blueStep >> 16 & 0xff;
                g.setColor(lineRed, lineGreen, lineBlue);
                int y1 = curvePoints[i][1];
                int y2 = curvePoints[i + 2][1];
                int x1 = curvePoints[i][0];
                int x2 = curvePoints[i + 2][0];
                if (i > fadeStart) {
                    int alpha = fadeStart > 0 ? 255 * (i - fadeStart) / fadeStart : 255;
                    if (alpha < 255 & alpha >= 0) {
                        // Packed with red in the low byte, blue in bits 16 to 23 and alpha on top.
                        // This differs from the 0xRRGGBB order of setColor.
                        int packedColor = lineRed & 0xff | (lineGreen & 0xff) << 8
                                | (lineBlue & 0xff) << 16 | ((alpha > 255 ? 255 : alpha) & 0xff) << 24;
                        drawGradientLine(g, x1 - 1, y1, x2 - 1, y2, packedColor, packedColor);
                        drawGradientLine(g, x1 + 1, y1, x2 + 1, y2, packedColor, packedColor);
                    } else {
                        g.drawLine(x1 - 1, y1, x2 - 1, y2);
                        g.drawLine(x1 + 1, y1, x2 + 1, y2);
                    }
                }
                // The centre line fades in from alpha 0 at trailEnd to full at fadeStart. At 255
                // or above it is drawn opaque with drawLine.
                int alpha = fadeStart - trailEnd > 0 ? 255 * (i - trailEnd) / (fadeStart - trailEnd) : 255;
                if (alpha < 255) {
                    int packedColor = 0xffffff | ((alpha > 255 ? 255 : alpha) & 0xff) << 24;
                    drawGradientLine(g, x1, y1, x2, y2, packedColor, packedColor);
                } else {
                    g.setColor(0xffffff);
                    g.drawLine(x1, y1, x2, y2);
                }
            }
            if (trailIndex <= trailApex) {
                g.setColor(0xffffff);
                drawSpriteCentered(g, 24, trailHeadX - 1, trailHeadY - 1);
            }
        }

        if (screenMode == 0 && playState == 0 && attackMode && alertCount > 0) {
            drawMeter(g);
        }

        if (playState == 0 || playState == 19 && shotOutcome != 3
                || playState == 13 || playState == 2) {
            iconSheet.setAlpha(0, 153);
            drawSpriteCentered(g, 40, 160, 205);
            iconSheet.setAlpha(0, 255);
            drawSpriteCentered(g, 24, 160, 203);
        }

        switch (playState) {
            // These states skip resumeIfIdle. States 19 and 54 call it only while layer 0 is not
            // done.
            case 2:
            case STATE_BALL_STOPPED:
            case STATE_BALL_IN_FLIGHT:
            case 41:
            case 52:
            case STATE_KEY_PROMPT:
                break;

            case 19:
            case 54:
                if (!isLayerDone(0)) {
                    resumeIfIdle();
                }
                break;

            default:
                resumeIfIdle();
                break;
        }

        flags[0] &= ~1;

        currentSprite.setAlpha(0, 47);
        currentSprite.drawFrame(g, 0, 160 + bobOffset + 15, 203, 0);
        currentSprite.setAlpha(0, 255);
        paintLayer(0, g, 175, 203);

        if (isHumanPlayer(currentSide) && screenMode != 11) {
            tickPrompt();
            drawMarker(g, hudX, 71);
        }

        setClipRect(g, 0, 0, 320, 240);

        drawTitleBar(g);
        if (screenMode != 11) {
            // Divides by 45 with rounding and wraps to 8 steps. For example, 100 gives
            // (1000+225)/450 = 2.
            drawWindIndicator(g, (windAngle * 10 + 225) / 450 & 7);
        }

        animateSprites();

        if (playState == 0 || playState == 2) {
            drawPowerDial(25, 125);
        }

        if (screenMode == 0) {
            drawClubPanel(g);
        }
        drawHoleInfo(g);
        if (screenMode == 0 && isHumanPlayer(currentSide)) {
            drawLabel(g, hudX - bannerOffset / 2 + 2, 71 + hitHeight + 16);
        }

        drawStatusBar(g);
    }

    // ---- from GameCanvas.20.java ----

    private static void updatePassingSprite(Graphics g) {
        if (anim1 == null) {
            anim1 = new Sprite();
            int variants = 2;
            if (courseTypes[courseIndex] == 1) {
                variants = 3;
            }

            int variant;
            // Fixed-point 16.16 speeds: 16384 is 0.25 px per tick, 65536 is 1, 131072 is 2; each
            // speed pairs with its own animation.
            if ((variant = randomRange(0, 100) % variants) == 0) {
                bulletVelocity = 16384;
                anim1.attach(spriteSheets[23], 8);
            } else if (variant == 1) {
                bulletVelocity = 65536;
                anim1.attach(spriteSheets[23], 3);
            } else {
                bulletVelocity = 131072;
                anim1.attach(spriteSheets[23], 5);
            }

            if (randomRange(0, 100) < 50) {
                // Shift binds looser than plus, so this is (pulseStep - 20) << 16: spawn 20 px
                // past the left edge moving right, otherwise 20 px past the right edge of the
                // 320-wide screen moving left.
                bulletX2 = pulseStep - 20 << 16;
                anim1.setMirrored();
            } else {
                bulletX2 = pulseStep + 320 + 20 << 16;
                bulletVelocity = -bulletVelocity;
            }

            // 50 << 16, a fixed height of 50 px.
            bulletY2 = 3276800;
        } else {
            bulletX2 += bulletVelocity;
            int x = bulletX2 >> 16;
            int y = bulletY2 >> 16;
            anim1.setPosition(x - pulseStep, y);
            anim1.advance();
            anim1.render();
            // Freed once well off either side; a new one is spawned on the next call.
            if (x >= 480 || x < -160) {
                anim1 = null;
            }

        }
    }

    private static void spawnRisingSprite(int x, int y) {
        // Only one rising sprite exists at a time; later requests are dropped until floatingSprite is cleared.
        if (floatingSprite != null) {
            return;
        }

        int animIndex;
        if (courseTypes[courseIndex] == 0) {
            animIndex = randomRange(10, 11);
        } else {
            animIndex = 9;
        }

        (floatingSprite = new Sprite()).attach(spriteSheets[23], animIndex);
        // x and y are 16.16; the random horizontal jitter is shifted to match.
        floatingPos[0] = x;
        floatingPos[1] = y;
        floatingPos[0] += randomRange(-160, 160) << 16;
        // 120 << 16, placed 120 px below the given point.
        floatingPos[1] += 7864320;
        // Moves up 1 px per tick (-1.0 in 16.16).
        floatingVelocity[1] = -65536;
    }

    private static void updateCourseAim() {
        if (aiming) {
            aimAngle = angleOf(targetPos[0] - shotOrigin[0], targetPos[1] - shotOrigin[1]);
            speed = halfDistance(shotOrigin, targetPos);
            pullX = 0;
            speedDelta = 0;
        }

        if (angleInSweep(512)) {
            pullX = 0;
        }

        int previousPull = pullX;
        int previousAngle = aimAngle;
        updateHeading();
        speed += speedDelta; // speedDelta is 16.16 (updateInput ramps 8192 = 0.125 per tick to 655360 = 10.0)
        // Speed stays within 1.0 and the limit from clubRange, both in 16.16.
        if (speed < 65536) {
            speed = 65536;
        }

        int maxSpeed = clubRange(firstUsableClub()) << 16;
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }

        boolean changed;
        if ((changed = previousPull != 0 || speedDelta != 0)) {
            selectClubForDistance(speed >> 16);
            panelCheckFlags |= 2;
        }

        if (changed || aiming) {
            int angle = aimAngle;
            // The products are done in long so cos/sin times a 16.16 speed cannot overflow int.
            long dx = (long) cosFixed(angle) * speed >> 11;
            long dy = (long) sinFixed(angle) * speed >> 11;
            int[] previousPos;
            (previousPos = new int[2])[0] = targetPos[0];
            previousPos[1] = targetPos[1];
            targetPos[0] = shotOrigin[0] + (int) dx;
            // Screen y grows downward, so the sine term is subtracted.
            targetPos[1] = shotOrigin[1] - (int) dy;
            // When clampTarget reports true, position and angle are put back and speed is
            // recomputed from the restored position so it matches.
            if (clampTarget()) {
                targetPos[0] = previousPos[0];
                targetPos[1] = previousPos[1];
                aimAngle = previousAngle;
                speed = halfDistance(shotOrigin, targetPos);
            }

            moved = true;
        }

        checkPathBlocked();
        if (pullX != 0) {
            // Max angle step per update, in 4096-per-turn units: 1500*160/640 = 375, or 208 on
            // the green.
            int rate = (isOnGreen(shotOrigin) ? 832 : 1500) * 160 / 640;
            int diff;
            // Takes the short way round the circle: target 4000, aim 100 gives 3900, which becomes
            // -196.
            if ((diff = targetAngle - aimAngle) < -rate) {
                diff = (diff + 4096) % 4096;
            } else if (diff > rate) {
                diff = (diff - 4096) % 4096;
            }

            // Maps the angle difference to a pixel offset of at most 160 either way; a difference
            // of 375 gives 160.
            pulseStep = diff * 640 / 1500;
            if (pulseStep < -160) {
                pulseStep = -160;
            }

            if (pulseStep > 160) {
                pulseStep = 160;
            }

            updateAimAngle();
            allowInput = false;
            panelCheckFlags |= 2;
        }

        int steps = distanceBetween(ballPath, targetPos);
        if (playState == 0 || playState == 53 || playState == 55) {
            buildCurve(steps);
        }

        updateClubPanel();
        aiming = false;
        aimAnimator.advance();
    }

    private static void drawStatusBar(Graphics g) {
        if (appState != 4 || isPlaying()) {
            SpriteSheet bar = spriteSheets[15];
            int x = bar.getFrameLeft(0);
            int y = 240 - bar.getFrameBottom(0) - 1;

            // Bobs the bar up 1 px for 8 ticks out of every 16.
            if (tickCounter % 16 < 8) {
                --y;
            }

            bar.drawFrame(g, 0, x, y, 0, 0, 0);
        }
    }

    private static void clearRegion(int x, int y, int w, int h) {
        setClipRect(activeGraphics, x, y, w, h);
    }

    private static void drawTile(Graphics g, int cellIndex, int x, int y) {
        if (viewMode == 1) {
            if (cellIndex >= 0 && cellIndex < cellIds.length) {
                int tile;
                // 255 marks a cell with no base tile.
                if ((tile = cellIds[cellIndex] & 255) != 255) {
                    // Rotations are packed four cells per byte, two bits each, first cell in the
                    // high bits. Shift binds looser than minus, so this is (byte >> (6 -
                    // 2*(cell%4))) & 3; cell 5 reads byte 1, shift 4, bits 5..4.
                    int rotation = cellRotation[cellIndex >> 2] >> 6 - ((cellIndex & 3) << 1) & 3;
                    activeTiles.paintModule(g, tile, x, y, rotation);
                }

                int frontTile;
                // 65535 marks a cell with no front tile.
                if ((frontTile = groundTiles[cellIndex] & '\uffff') != 65535) {
                    // Only front tiles below baseIndices.length carry a packed rotation; higher
                    // indices always draw unrotated.
                    int frontRotation = frontTile < baseIndices.length ? collision[cellIndex >> 2] >> 6 - ((cellIndex & 3) << 1) & 3 : 0;
                    frontLayer.paintModule(g, frontTile, x, y, frontRotation);
                }

            }
        }
    }

    // The back buffer is a ring of 21x17 tiles; redraws the given cells and the objects over them.
    private static void drawTileRegion(int xStart, int yStart, int w, int h) {
        int mapW = mapWidth;
        int xEnd = xStart + w;
        int yEnd = yStart + h;
        // Clamp the request to the tile window held in the back buffer, 21 columns by 17 rows
        // starting at cacheTileX/cacheTileY; anything outside draws nothing.
        if (xStart < cacheTileX) {
            xStart = cacheTileX;
        }

        if (xEnd > cacheTileX + 21) {
            xEnd = cacheTileX + 21;
        }

        if (yStart < cacheTileY) {
            yStart = cacheTileY;
        }

        if (yEnd > cacheTileY + 17) {
            yEnd = cacheTileY + 17;
        }

        if (xStart < xEnd && yStart < yEnd) {
            clearRegion(0, 0, 336, 272);
            int rowOffset = yStart * mapW;
            // Buffer pixel origin of the first cell, wrapped in the 21x17 ring and scaled by 16;
            // (xStart + cacheWrapX - cacheTileX) = 23 gives column 2, x = 32.
            int px = (xStart + (cacheWrapX - cacheTileX)) % 21 << 4;
            int py = (yStart + (cacheWrapY - cacheTileY)) % 17 << 4;
            if (w == 1) {
                int tmpPy = py;

                for (int y = yStart; y < yEnd; rowOffset += mapW) {
                    // Wrap back to the top of the 272-pixel-high ring (17 rows of 16).
                    if (tmpPy >= 272) {
                        tmpPy -= 272;
                    }

                    drawTile(activeGraphics, rowOffset + xStart, px, tmpPy);
                    ++y;
                    tmpPy += 16;
                }
            } else if (h == 1) {
                int tmpPx = px;

                for (int x = xStart; x < xEnd; tmpPx += 16) {
                    // Wrap back to the left of the 336-pixel-wide ring (21 columns of 16).
                    if (tmpPx >= 336) {
                        tmpPx -= 336;
                    }

                    drawTile(activeGraphics, rowOffset + x, tmpPx, py);
                    ++x;
                }
            } else {
                int tmpPx = px;

                for (int x = xStart; x < xEnd; tmpPx += 16) {
                    if (tmpPx >= 336) {
                        tmpPx -= 336;
                    }

                    int sy = rowOffset;
                    int tmpPy = py;

                    for (int y = yStart; y < yEnd; sy += mapW) {
                        if (tmpPy >= 272) {
                            tmpPy -= 272;
                        }

                        drawTile(activeGraphics, sy + x, tmpPx, tmpPy);
                        ++y;
                        tmpPy += 16;
                    }

                    ++x;
                }
            }

            // The same span in ring columns and rows; endCol/endRow are exclusive, so a span that
            // wraps has end <= start.
            int startCol = (xStart + cacheWrapX - cacheTileX) % 21;
            int endCol = (xEnd - 1 + cacheWrapX - cacheTileX) % 21 + 1;
            int startRow = (yStart + cacheWrapY - cacheTileY) % 17;
            int endRow = (yEnd - 1 + cacheWrapY - cacheTileY) % 17 + 1;
            if (startCol < endCol) {
                if (startRow < endRow) {
                    drawSpritesInArea(startCol, startRow, endCol - startCol, endRow - startRow);
                } else {
                    drawSpritesInArea(startCol, startRow, endCol - startCol, 17 - startRow);
                    drawSpritesInArea(startCol, 0, endCol - startCol, endRow);
                }
            } else if (startRow < endRow) {
                drawSpritesInArea(startCol, startRow, 21 - startCol, endRow - startRow);
                drawSpritesInArea(0, startRow, endCol, endRow - startRow);
            } else {
                drawSpritesInArea(startCol, startRow, 21 - startCol, 17 - startRow);
                drawSpritesInArea(startCol, 0, 21 - startCol, endRow);
                drawSpritesInArea(0, startRow, endCol, 17 - startRow);
                drawSpritesInArea(0, 0, endCol, endRow);
            }

        }
    }

    private static int blinkOffset;

    private static void drawObjects(boolean overlay, int timer) {
        if (!overlay && playState != 0 && playState != STATE_BALL_STOPPED && playState != 19 && playState != 2) {
            return;
        }

        // The overlay stops drawing once timer passes 50.
        if (overlay && timer > 50) {
            return;
        }

        int left = (ballPosition[0] >> 16) - 16;
        int top = (ballPosition[1] >> 16) - 16;
        // Clip to the 32x32 box around the target; the full 320x240 clip is restored at the end.
        setClipRect(screenGraphics, (left - clipX << 4) / 16, (top - clipY << 4) / 16, (32 << 4) / 16, (32 << 4) / 16);
        int firstRow = findRow(top - 120 << 16);
        int lastRow = findRow(top + 16 + 120 << 16);
        int minX = left - 120;
        int maxX = left + 16 + 120;
        int offsetX = (clipX << 4) / 16;
        int offsetY = (clipY << 4) / 16;
        if (!overlay) {
            int markerX = ((ballPosition[0] >> 16) - clipX << 4) / 16;
            int markerY = ((ballPosition[1] >> 16) - clipY << 4) / 16;
            if (!hasFinishedHole(currentSide)) {
                drawSpriteCentered(screenGraphics, 39, markerX + 1, markerY + 1);
                drawSpriteCentered(screenGraphics, 27, markerX, markerY);
                blinkOffset = 27;
            }
        }

        for (int row = firstRow; row < lastRow; ++row) {
            if ((objectRows[row][4] & 1) != 0 && objectRows[row][3] != 31) {
                int objX = objectRows[row][0] >> 16;
                int objY = objectRows[row][1] >> 16;
                if (minX <= objX && objX <= maxX) {
                    int type = objectRows[row][3];
                    SpriteSheet sheet = spriteSheets[type];
                    int frameId;
                    if (type != 7 && type == 0 && (frameId = objectRows[row][9]) >= 0 && sheet != null) {
                        sheet.drawFrame(screenGraphics, frameId, (objX << 4) / 16 - offsetX, (objY << 4) / 16 - offsetY, objectRows[row][10], 0, 0);
                    }
                }
            }
        }

        setClipRect(screenGraphics, 0, 0, 320, 240);
    }

    private static void drawSpritesInArea(int x0, int y0, int w, int h) {
        int pixelW = w << 4;
        int pixelH = h << 4;
        int pixelX = x0 << 4;
        int pixelY = y0 << 4;
        clearRegion(pixelX, pixelY, pixelW, pixelH);

        int col;
        // Undo the ring offset to get the window column, then add cacheTileX for the map tile; the
        // result is in world pixels.
        if ((col = x0 - cacheWrapX) < 0) {
            col += 21;
        }

        int worldX = (col + cacheTileX) << 4;
        int row;
        if ((row = y0 - cacheWrapY) < 0) {
            row += 17;
        }

        int worldY = (row + cacheTileY) << 4;
        switch (viewMode) {
            case 1: {
                Graphics g = activeGraphics;
                // objectRows rows are looked up by 16.16 y with a 120-pixel margin above and below,
                // so objects overlapping the area from outside still get repainted.
                int first = findRow(worldY - 120 << 16);
                int last = findRow(worldY + pixelH + 120 << 16);
                int minX = worldX - 120;
                int maxX = worldX + pixelW + 120;
                int offsetX = pixelX - (worldX << 4) / 16;
                int offsetY = pixelY - (worldY << 4) / 16;

                // first pass: type 7 objects, drawn with the level's palette
                for (int i = first; i < last; ++i) {
                    if ((objectRows[i][4] & 1) != 0 && objectRows[i][3] != 31) {
                        int objX = objectRows[i][0] >> 16;
                        int objY = objectRows[i][1] >> 16;
                        if (minX <= objX && objX <= maxX) {
                            int type = objectRows[i][3];
                            SpriteSheet sheet;
                            if ((sheet = spriteSheets[type]) != null) {
                                sheet.setPalette(0);
                            }
                            int frameId;
                            if (type == 7 && (frameId = objectRows[i][9]) >= 0 && sheet != null) {
                                sheet.setAlpha(0, 255);
                                sheet.setPalette(courseIndex);
                                sheet.drawFrame(g, frameId, (objX << 4) / 16 + offsetX, (objY << 4) / 16 + offsetY, objectRows[i][10], 0, 0);
                            }
                        }
                    }
                }

                // second pass: all other objects
                for (int i = first; i < last; ++i) {
                    if ((objectRows[i][4] & 1) != 0 && objectRows[i][3] != 31) {
                        int objX = objectRows[i][0] >> 16;
                        int objY = objectRows[i][1] >> 16;
                        if (minX <= objX && objX <= maxX) {
                            int type = objectRows[i][3];
                            SpriteSheet sheet = spriteSheets[type];
                            if (type != 7) {
                                int frameId;
                                if (type == 1) {
                                    frameId = 29;
                                } else {
                                    frameId = objectRows[i][9];
                                }

                                if (frameId >= 0 && sheet != null) {
                                    int drawX = (objX << 4) / 16 + offsetX;
                                    int drawY = (objY << 4) / 16 + offsetY;
                                    // Type 2 paints an extra frame (frame + 6) underneath its own
                                    // frame.
                                    if (type == 2) {
                                        sheet.drawFrame(g, frameId + 6, drawX, drawY, objectRows[i][10], 0, 0);
                                    }

                                    sheet.drawFrame(g, frameId, drawX, drawY, objectRows[i][10], 0, 0);
                                    // Types 0 and 1 add an overlay frame on top: frame + 14 for
                                    // type 0, frame 30 after the fixed frame 29 for type 1.
                                    if (type == 0 || type == 1) {
                                        if (type == 1) {
                                            ++frameId;
                                        } else {
                                            frameId += 14;
                                        }

                                        sheet.drawFrame(g, frameId, drawX, drawY, objectRows[i][10], 0, 0);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private static void blitBackBuffer(int clipX_, int clipY_, int clipW_, int clipH_, int srcX, int srcY) {
        setClipRect(targetGraphics, clipX_, clipY_, clipW_, clipH_);

        try {
            // Any exception from drawing the back buffer is swallowed, so that frame's blit is
            // skipped.
            targetGraphics.drawImage(backgroundImage, srcX, srcY, 0);
        } catch (Exception e) {
        }
    }

    private static void setPrimaryFont(SpriteSheet spriteSheet, int offset) {
        primaryFont = spriteSheet;
        fontMode = 1;
        cursorPos2[0] = offset;
        altSpriteSheet = null;
    }

    private static void setSecondaryFont(SpriteSheet spriteSheet, int altIndex) {
        altSpriteSheet = spriteSheet;
        transAltPalette = 0;
    }

    private static void showAnimatedText(String text, int x, int y, int anchor, int stepFrom, int stepTo, int delay) {
        currentAction = text;
        targetCount = 160;
        animatedTextY = y;
        textAlign = anchor;
        int lineX = 160;
        transFlag = true;
        transCount = 0;
        transHold = delay;
        transAltStart = 0;
        startStep = stepFrom;
        nextStep = stepTo;
        frameIndex = 0;

        // splitLines fills break offsets, and each line reads entry line+1, so more than 9 lines
        // would index past this array.
        int[] lineBreaks = new int[10];
        int lineCount = SpriteSheet.splitLines(text, 0, text.length(), '\n', lineBreaks);
        int lineHeight = primaryFont.getFontHeight() + primaryFont.getLineSpacing();
        int altLineHeight = 0;
        altIndex = -1;
        if (altSpriteSheet != null && lineCount >= 2) {
            altLineHeight = altSpriteSheet.getFontHeight() + altSpriteSheet.getLineSpacing();
            // Anchor bits as in Graphics: 32 BOTTOM, 2 VCENTER. With a secondary font the first
            // line uses the primary line height and the rest the secondary one.
            if ((anchor & 32) != 0) {
                y -= lineHeight + altLineHeight * (lineCount - 2);
            } else if ((anchor & 2) != 0) {
                y -= lineHeight + altLineHeight * (lineCount - 2) >> 1;
            }
        } else if ((anchor & 32) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }

        // From here on y is where the next line is drawn.

        for (int line = 0; line < lineCount; ++line) {
            int lineStart = lineBreaks[line] + 1;
            int lineEnd = lineBreaks[line + 1];
            if (altSpriteSheet != null && line > 0) {
                // lines after the first use the secondary font
                if (altIndex < 0) {
                    altIndex = transCount;
                }

                SpriteSheet.textStart = lineStart;
                SpriteSheet.textEnd = lineEnd;
                String lineText = text.substring(lineStart, lineEnd);
                short[] wraps;
                // wraps[0] is the piece count; wraps[2k+1] is the end offset of piece k, and the
                // previous end is the next start.
                if ((wraps = altSpriteSheet.wrapText(lineText, 316, 0))[0] > 1) {
                    for (int part = 0; part < wraps[0]; ++part) {
                        SpriteSheet.textStart = part > 0 ? wraps[(part - 1 << 1) + 1] : 0;
                        SpriteSheet.textEnd = wraps[part * 2 + 1];
                        // Spaces at piece boundaries are trimmed so wrapped lines don't start or
                        // end with a gap.
                        if (lineText.charAt(SpriteSheet.textEnd - 1) == ' ') {
                            --SpriteSheet.textEnd;
                        }

                        if (lineText.charAt(SpriteSheet.textStart) == ' ') {
                            ++SpriteSheet.textStart;
                        }

                        drawTextLine(lineText, lineX, y, anchor, altSpriteSheet);
                        y += altLineHeight;
                    }
                } else {
                    // textStart/textEnd still hold this line's bounds inside text, so only this
                    // line is emitted.
                    drawTextLine(text, lineX, y, anchor, altSpriteSheet);
                    y += altLineHeight;
                }
            } else {
                SpriteSheet.textStart = lineStart;
                SpriteSheet.textEnd = lineEnd;
                if (line == 0) {
                    String lineText = text.substring(lineStart, lineEnd);
                    short[] wraps;
                    // The width limit is 290 when the primary font is cursorLayer, else 316.
                    if ((wraps = primaryFont.wrapText(lineText, primaryFont == cursorLayer ? 290 : 316, 0))[0] > 1) {
                        // Centers a wrapped first line around its y: 3 pieces at 12 px line height
                        // move up 12.
                        y -= (wraps[0] - 1) * lineHeight / 2;

                        for (int part = 0; part < wraps[0]; ++part) {
                            SpriteSheet.textStart = part > 0 ? wraps[(part - 1 << 1) + 1] : 0;
                            SpriteSheet.textEnd = wraps[part * 2 + 1];
                            if (text.charAt(SpriteSheet.textEnd - 1) == ' ') {
                                --SpriteSheet.textEnd;
                            }

                            if (text.charAt(SpriteSheet.textStart) == ' ') {
                                ++SpriteSheet.textStart;
                            }

                            drawTextLine(text, lineX, y, anchor, primaryFont);
                            y += lineHeight;
                        }
                        continue;
                    }
                }

                drawTextLine(text, lineX, y, anchor, primaryFont);
                y += lineHeight;
            }
        }

        // Reset to -1 so later calls to drawTextLine cover the whole string.
        SpriteSheet.textStart = -1;
        SpriteSheet.textEnd = -1;
        if (altSpriteSheet != null) {
            SpriteSheet.textStart = -1;
            SpriteSheet.textEnd = -1;
        }

    }

    private static void drawTextLine(String text, int x, int y, int anchor, SpriteSheet font) {
        // With a TOP anchor the glyphs start at y, less the offset of the glyph boxes below their
        // origin (frame 0's first module).
        int top = y - font.getModuleY(0, 0);
        // 0x2b is BOTTOM|RIGHT|VCENTER|HCENTER; only these need the text measured before placing
        // it.
        if ((anchor & 0x2b) != 0) {
            font.measure(text);
            if ((anchor & 8) != 0) {
                x -= SpriteSheet.lastWidth;
            } else if ((anchor & 1) != 0) {
                x -= SpriteSheet.lastWidth >> 1;
            }

            if ((anchor & 32) != 0) {
                top -= SpriteSheet.lineHeight;
            } else if ((anchor & 2) != 0) {
                top -= SpriteSheet.lineHeight >> 1;
            }
        }

        int penX = x;
        // Negative bounds mean the whole string.
        int start = SpriteSheet.textStart >= 0 ? SpriteSheet.textStart : 0;
        int end = SpriteSheet.textEnd >= 0 ? SpriteSheet.textEnd : text.length();

        for (int i = start; i < end; ++i) {
            char ch;
            // Glyphs are queued into accX/accY/particles rather than painted; transCount is the
            // next free slot.
            if ((ch = text.charAt(i)) > ' ') {
                int glyph = font.getCharFrame(ch);
                accX[transCount] = penX;
                accY[transCount] = top;
                particles[transCount] = glyph;
                ++transCount;
                penX += font.getCharWidth(glyph, 0);
            } else if (ch == ' ') {
                // Space advances by the width of frame 1 and queues nothing; other characters
                // below space, except code 1, are skipped and don't move the pen.
                penX += font.getCharWidth(1, 0);
            } else if (ch == 1) {
                // control code: a marker followed by the next character as its argument
                particles[transCount++] = 255;
                // Takes two slots and sets no position; the argument character is consumed so the
                // loop does not draw it.
                particles[transCount++] = text.charAt(++i);
            }
        }

    }

    // ---- from GameCanvas.21.java ----

    // The transition of the text showAnimatedText lays out: the glyphs' frames, targets, palettes
    // and second-font start are its particles, accX/accY, cursorPos2 and altIndex. The rest has
    // the fields below: each glyph's position, speed, direction and bounce count; the glyph count,
    // phase, spring constants and delay; the alternate font's palette; and showAnimatedText's hold
    // time and laid-out flag.
    private static int[] transX = new int[70];
    private static int[] transY = new int[70];
    private static int[] transSpeedX = new int[70];
    private static int[] transSpeedY = new int[70];
    private static int[] transDirX = new int[70];
    private static int[] transDirY = new int[70];
    private static int[] transBounceCount = new int[70];
    private static int transCount;
    private static int transPhase;
    private static int transDamping;
    private static int transDelay;
    private static int transSpring;
    private static int transAltPalette;
    // showAnimatedText's delay (frames the settled text stays) and its flag that it laid one out
    private static int transHold;
    private static boolean transFlag;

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
                        transX[i] = 160 + (radius * cosFixed(angle) >> 12);
                        transY[i] = 120 + (radius * sinFixed(angle) >> 12);
                        // Each element settles once its acceleration has changed sign twice, and
                        // then it snaps onto its target.
                        transBounceCount[i] = 2;
                        break;
                    }
                case 3:
                    transX[i] = accX[i];
                    if (i < transCount >> 1) {
                        transY[i] = -randomRange(1, 240);
                    } else {
                        transY[i] = 240 + randomRange(0, 240);
                    }
                    transBounceCount[i] = 2;
                    break;
                case 4:
                    transX[i] = -randomRange(1, 320);
                    transY[i] = accY[i];
                    transBounceCount[i] = 2;
                    break;
                case 6:
                    if (i < transCount >> 1) {
                        transX[i] = -randomRange(1, 320);
                    } else {
                        transX[i] = 320 + randomRange(0, 320);
                    }
                    transY[i] = accY[i];
                    transBounceCount[i] = 2;
                    break;
                case 7:
                    transX[i] = accX[i] - 320;
                    transY[i] = accY[i];
                    transBounceCount[i] = 2;
                    break;
                // Types from 102 onward keep the current position as the start and only choose an
                // off-screen target.
                case 102:
                    accX[i] = transX[i];
                    accY[i] = 240 + randomRange(0, 240);
                    transBounceCount[i] = 2;
                    break;
                case 104:
                    accX[i] = -randomRange(1, 320);
                    accY[i] = transY[i];
                    transBounceCount[i] = 2;
                    break;
                case 105:
                    accX[i] = 320 + randomRange(0, 320);
                    accY[i] = transY[i];
                    transBounceCount[i] = 2;
                    break;
                case 106:
                    if (i < transCount >> 1) {
                        accX[i] = -randomRange(1, 320);
                        accY[i] = transY[i];
                        transBounceCount[i] = 2;
                        break;
                    }
                    accX[i] = 320 + randomRange(0, 320);
                    accY[i] = transY[i];
                    transBounceCount[i] = 2;
                    break;
                default:
                    break;
            }
            // positions are kept in 16.16 fixed point
            transX[i] <<= 16;
            transY[i] <<= 16;
            accX[i] <<= 16;
            accY[i] <<= 16;
            // Every element starts at rest and with no recorded direction, so the first step
            // cannot use up a bounce.
            transSpeedX[i] = 0;
            transSpeedY[i] = 0;
            transDirX[i] = 0;
            transDirY[i] = 0;
        }
    }

    private static boolean advanceTransition() {
        boolean settled = true;
        for (int i = 0; i < transCount; i++) {
            // Frame 255 is a palette marker, and the entry after it holds a palette rather than a
            // frame, so it is skipped here as well.
            if (particles[i] == 255) {
                // palette marker: the next entry holds the palette, not a frame
                i++;
            } else if (transBounceCount[i] > 0) {
                // Spring and damping are 16.16 factors, about 0.52 and 0.55. The product is done
                // in long because a 16.16 distance times 34000 overflows int.
                int springX = (int) ((long) (accX[i] - transX[i]) * transSpring >> 16);
                int springY = (int) ((long) (accY[i] - transY[i]) * transSpring >> 16);
                int accelX = springX - (int) ((long) transSpeedX[i] * transDamping >> 16);
                int accelY = springY - (int) ((long) transSpeedY[i] * transDamping >> 16);
                // A sign change of acceleration on either axis counts as one bounce.
                if (transDirX[i] * accelX < 0 || transDirY[i] * accelY < 0) {
                    transBounceCount[i]--;
                }
                transDirX[i] = accelX > 0 ? 1 : -1;
                transDirY[i] = accelY > 0 ? 1 : -1;
                transSpeedX[i] += accelX;
                transSpeedY[i] += accelY;
                transX[i] += transSpeedX[i];
                transY[i] += transSpeedY[i];
                settled = false;
            } else {
                transX[i] = accX[i];
                transY[i] = accY[i];
            }
        }
        // This returns true only when no element still has bounces left.
        return settled;
    }

    private static void drawTransition(Graphics graphics) {
        // Drawing happens only while transPhase is 1 to 3.
        if (primaryFont != null && transPhase < 4 && transPhase > 0) {
            setClipRect(graphics, 0, 0, 320, 240);
            int savedPalette = primaryFont.getPalette();
            int textPalette = cursorPos2[transPaletteIndex];
            primaryFont.setPalette(textPalette);
            if (altIndex >= 0 && altSpriteSheet != null) {
                altSpriteSheet.setPalette(transAltPalette);
            }
            for (int i = 0; i < transCount; i++) {
                if (particles[i] == 255) {
                    i++;
                    // A marker value of 32 switches back to the base palette.
                    int nextPalette = particles[i] == 32 ? textPalette : particles[i];
                    primaryFont.setPalette(nextPalette);
                } else if (altIndex >= 0 && i >= altIndex) {
                    altSpriteSheet.drawFrame(graphics, particles[i], transX[i] >> 16, transY[i] >> 16, 0, 0, 0);
                } else {
                    primaryFont.drawFrame(graphics, particles[i], transX[i] >> 16, transY[i] >> 16, 0, 0, 0);
                }
            }
            // The sheet's own palette is restored so that other users of the sheet are not
            // affected.
            primaryFont.setPalette(savedPalette);
            setClipRect(graphics, 0, 0, 320, 240);
        }
    }

    private static boolean isTransitionDone() {
        if (transPhase == 4) {
            return true;
        }
        return false;
    }

    private static void finishTransition() {
        transPhase = 4;
    }

    private static void startAiTurn(int level) {
        // effectSlots[currentSide] keeps the style in the low byte and the target index in bits
        // 8 to 15. The index is written back after selection, so the next turn resumes from it.
        bestTrial = effectSlots[currentSide] & 0xff;
        bestCost = effectSlots[currentSide] >> 8 & 0xff;
        bestAngle = level;
        bestIndex = 0;
        selectTarget(0);
        copyVec3(bestPos, courseWaypoints[bestCost]);
        effectSlots[currentSide] = (bestCost << 8) + (effectSlots[currentSide] & 0xff);
        dirty = false;
        aiBusy = !aiDisabled;
        aiDone = false;
    }

    /**
     * This takes the first target from start onward that is within the limit. If none is within
     * it, bestCost is left as it was.
     */
    private static void selectTarget(int start) {
        int limit = scaleByLevel(0, scaleByTerrain(100));
        for (int i = start; i < targetCount; i++) {
            if (distanceBetween(courseWaypoints[i], ballPosition) < limit) {
                bestCost = i;
                return;
            }
        }
    }

    private static void prepareShot() {
        bestKind = 10000;
        deltaB = 0;
        deltaA = 0;
        pathDist = distanceBetween(ballPosition, courseWaypoints[bestCost]);
        // Target 0 takes column 1 as it stands, while other targets take column 0 shifted into
        // 16.16.
        aimStrength = aimSettings[bestAngle][0] << 16;
        if (bestCost == 0) {
            aimStrength = aimSettings[bestAngle][1];
        }
        pathOffset = 0;
        pathDepth = 8;
        bestIndex = 1;
        improved = false;
    }

    private static void endTurn() {
        aiBusy = true;
        aiDone = true;
        resetActions();
        transPhase = 4;
        paletteKey = 0;
        if (isHumanPlayer(currentSide)) {
            if (shotOutcome != 0 && shotOutcome != 3) {
                copyVec3(ballPosition, shotOrigin);
            } else {
                // Results 0 and 3 read the last history entry, so at least one shot must have been
                // recorded.
                copyVec3(ballPosition, pathNodes[pathIndex - 1]);
                copyVec3(shotOrigin, ballPosition);
                if (shotOutcome == 3) {
                    // The top four flag bits mark the side as finished, and the score is stored as
                    // hits above the level base.
                    scratchVec[currentSide] |= 0xf0000000;
                    holeToPar[currentSide] = (byte) (strokeCount - getPar(courseIndex, levelIndex2));
                }
            }
            boolean finished = true;
            if (!hasFinishedHole(currentSide) && shotLength == 1) {
                long dist;
                // Under rule mode 1, a ball within 52000/65536 of a unit of the target counts as
                // holed. Beyond rollStartIndex, which is measured in whole units, the turn stays open
                // and shows message 14.
                if ((dist = scaledDistance(ballPosition, pinPos)) <= 52000L) {
                    copyVec3(ballPosition, pinPos);
                    strokeCount++;
                    scratchVec[currentSide] |= 0xf0000000;
                    holeToPar[currentSide] = (byte) (strokeCount - getPar(courseIndex, levelIndex2));
                } else if (dist >> 16 > rollStartIndex) {
                    gameState = 14;
                    finished = false;
                }
            }
            if (finished) {
                elapsedFrames = 5;
                gameState = -1;
                return;
            }
        } else {
            gameState = 5;
            elapsedFrames = 2;
            // The replay starts from the last shot that has not been undone.
            historyIndex = pathIndex - playbackStep - 1;
            clearEffects();
            int focusX = pathNodes[historyIndex][0];
            // The camera focus is raised by the shot's third component.
            int focusY = pathNodes[historyIndex][1] - pathNodes[historyIndex][2];
            if (!isOutOfBounds(shotOrigin)) {
                setFollowMode(true);
                centerCamera(focusX, focusY);
            }
        }
    }

    private static void startSecondSide() {
        currentSide = 1;
        copyVec3(ballPosition, teePos);
        // The round timer restarts for the second side.
        roundTimer = 0;
        roundTicks = 0;
        dialogAutoClose = false;
        if (isHumanPlayer(currentSide)) {
            beginPlay();
        }
    }

    private static void remapLayerTiles(short[] baseFrames) {
        Hashtable variants = new Hashtable();
        int added = 0;
        int baseCount = baseFrames.length;
        int cellCount = mapWidth * mapRows;
        for (int cell = 0; cell < cellCount; cell++) {
            int shade;
            int tile;
            if ((shade = collisionMap[cell] & 0xffff) != 65535 && (tile = cellIds[cell] & 0xff) != 255) {
                // Flip codes are packed four cells per byte, two bits each, with the first cell in
                // the top bits; for example cell 5 reads byte 1 shifted right by 4.
                int flip = cellRotation[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                int shadeFlip = chunkData[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                // key: shade flip | tile flip | shade id | tile id
                Integer key = new Integer(shadeFlip << 30 | flip << 28 | (shade & 0xffff) << 14 | tile & 0xffff);
                if (!variants.containsKey(key)) {
                    // New variants are numbered after the base frames, so base frame indices keep
                    // their meaning.
                    int index = baseCount + added;
                    variants.put(key, new Integer(index & 0xffff));
                    cellIds[cell] = (byte) index;
                    added++;
                } else {
                    Integer index = (Integer) variants.get(key);
                    cellIds[cell] = (byte) (index.intValue() & 0xffff);
                }
                Integer shadeKey = new Integer(shadeFlip << 30 | shade & 0xffff);
                if (!shadeVariants.containsKey(shadeKey)) {
                    shadeVariants.put(shadeKey, new Integer(shadeVariantCount & 0xffff));
                    shadeVariantCount++;
                }
            }
        }
        // Frames for the new variants must exist before buildShadedTile writes into them below.
        fillLayer(baseFrames, added + baseCount);
        byte[] attrs = new byte[baseCount + added];
        System.arraycopy(blockData, 0, attrs, 0, blockData.length);
        Enumeration keys = variants.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer index = (Integer) variants.get(key);
            int shadeFlip = key.intValue() >> 30 & 3;
            int flip = key.intValue() >> 28 & 3;
            int shade = key.intValue() >> 14 & 0x3fff;
            int tile = key.intValue() & 0x3fff;
            int frame = index.intValue() & 0xffff;
            buildShadedTile(activeTiles, (short) tile, animMap[shade], frame, flip, shadeFlip);
            // Each variant inherits the attributes of the tile it was built from.
            attrs[frame] = blockData[tile];
        }
        blockData = attrs;
        activeTiles.freeSource();
        System.gc();
    }

    private static void buildGroundTiles(int step) {
        if (step == 0) {
            groundVariants = new Hashtable();
            int added = 0;
            int baseCount = keyTable.length;
            int cellCount = mapWidth * mapRows;
            groundTiles = new short[descBytes.length];
            for (int i = 0; i < groundTiles.length; i++) {
                // Cells left at -1 have no ground tile, including cells whose source byte is 255.
                groundTiles[i] = -1;
            }
            for (int cell = 0; cell < cellCount; cell++) {
                int shade;
                if ((shade = collisionMap[cell] & 0xffff) == 65535) {
                    if (descBytes[cell] != -1) {
                        groundTiles[cell] = (short) (descBytes[cell] & 0xff);
                    }
                } else {
                    int tile;
                    if ((tile = descBytes[cell] & 0xff) != 255) {
                        int flip = collision[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                        int shadeFlip = chunkData[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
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
            descBytes = null;
            hardModeTimer = added + baseCount;
            biases = new short[added]; // one entry per added ground variant, filled in advanceLoad as biases[frame - base]
        }
        // Later steps load one base tile each; steps run up to and including
        // keyTable.length.
        if (keyTable != null && step <= keyTable.length) {
            advanceLoad(step);
        }
    }

    private static void finalizeShadeMap() {
        // This must run after every tile remap pass, because it rewrites collisionMap to variant
        // numbers and then drops shadeVariants.
        int cellCount = mapWidth * mapRows;
        for (int cell = 0; cell < cellCount; cell++) {
            int shade;
            if ((shade = collisionMap[cell] & 0xffff) != 65535) {
                int shadeFlip = chunkData[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;
                Integer key = new Integer(shadeFlip << 30 | shade & 0xffff);
                if (shadeVariants.containsKey(key)) {
                    Integer index = (Integer) shadeVariants.get(key);
                    collisionMap[cell] = (short) index.intValue();
                }
            }
        }
        byte[] slopes = new byte[shadeVariantCount];
        System.arraycopy(lookupFlags, 0, slopes, 0, lookupFlags.length);
        short[] masks = new short[16 * shadeVariantCount];
        System.arraycopy(altTiles, 0, masks, 0, altTiles.length);
        Enumeration keys = shadeVariants.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer index = (Integer) shadeVariants.get(key);
            int shade = key.intValue() & 0xffff;
            int flip = key.intValue() >> 30 & 3;
            int variant = index.intValue() & 0xffff;
            byte slope = lookupFlags[shade];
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
            copyMask(masks, variant << 4, altTiles, shade << 4, flip);
        }
        lookupFlags = slopes;
        altTiles = masks;
        bgSprite = null;
        animMap = null;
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
        System.arraycopy(sheet.getModulePixels(frame), 0, tilePixels, 0, 256);
        int[] pixels = tilePixels;
        int[] shades = bgSprite.getModulePixels(shadeFrame);
        // For side mode 2 the layer tiles get the opposite horizontal flip from the one stored.
        if (activeTiles == sheet && courseTypes[courseIndex] == 2) {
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
        sheet.frameImages[sheet.getPalette()][index] = Image.createRGBImage(pixels, 16, 16, hasAlpha);
    }

    private static void clearEffects() {
        // There are 32 marker records of 8 ints each. Slots 1 and 2 are cleared, and slot 3 holds
        // an object index whose object is removed only if it is drawn from sheets[19].
        for (int i = 0; i < 32; i++) {
            ballState[(i << 3) + 1] = 0;
            ballState[(i << 3) + 2] = 0;
            Sprite object;
            if ((object = sprites[ballState[(i << 3) + 3]]) != null && object.sheet == spriteSheets[19]) {
                clearLayer(ballState[(i << 3) + 3]);
            }
        }
    }

    // ---- from GameCanvas.22.java ----

    private static void spawnEffect(int effectId, int animation) {
        // There are 32 effect slots of 8 ints each, and field 1 being nonzero marks a slot as
        // taken. When every slot is taken, nothing happens.
        for (int i = 0; i < 32; i++) {
            if (ballState[(i << 3) + 1] == 0) {
                ballState[(i << 3) + 0] = effectId;
                ballState[(i << 3) + 1] = 1;
                ballState[(i << 3) + 2] = 0;
                int actorIndex;
                // The actor table holds 44 entries. When it is full, the effect still takes a slot
                // but records actor index -1.
                if (firstFreeLayer >= 44) {
                    actorIndex = -1;
                } else {
                    sprites[firstFreeLayer] = new Sprite();
                    sprites[firstFreeLayer].attach(spriteSheets[19], animation);
                    sprites[firstFreeLayer].setFrame(0);
                    sprites[firstFreeLayer].setFrame(0);
                    flags[firstFreeLayer] = 131072;
                    int newIndex;
                    updateFirstFreeSlot(newIndex = firstFreeLayer);
                    actorIndex = newIndex;
                }
                ballState[(i << 3) + 3] = actorIndex;
                return;
            }
        }
    }

    private static void showMessageBox(String title, String subtitle, int value, int position, int type, boolean autoClose, int timer) {
        dialogText = title;
        dialogCaption = subtitle;
        dialogValue = value;
        // Only the low 16 bits give the y position; bits 16 and 17 are shift flags read below.
        dialogY = position & 0xffff;
        dialogWidth = 1;
        dialogPhase = 1;
        dialogType = type;
        dialogAutoClose = autoClose;
        dialogTimer = timer;
        clearInputFlags();
        if (dialogCaption != null) {
            if (dialogType == 0) {
                captionLines = bodyFont.wrapText(dialogCaption, 290, 0);
            } else {
                captionLines = bodyFont.wrapText(dialogCaption, 310, 0);
            }
        }
        // The && binds tighter than ||, so this means (type 0 without caption) or (type 4 with
        // value 0).
        if (dialogType == 0 && dialogCaption == null || dialogType == 4 && dialogValue == 0) {
            if (dialogCaption != null) {
                // The first element of the wrap result is used as the line count. Two caption
                // lines give 10 * 3 + 8 = 38.
                dialogHeight = 10 * (captionLines[0] + 1) + 8;
                return;
            }
            dialogHeight = 28;
            return;
        }
        if (dialogType != 1 && dialogType != 4 && dialogType != 0) {
            dialogTextX = 160;
            textLines = bodyFont.wrapText(dialogText, 310, 0);
            int lineSpacing = bodyFont.getLineSpacing();
            // Type 3 uses bodyFont's own spacing and a padding of 2, giving 8 pixels in all. Other
            // types use spacing 5 and a padding of 4, giving 16 pixels.
            int padding = 2;
            if (dialogType != 3) {
                lineSpacing = 5;
                padding = 4;
            }
            dialogHeight = textLines[0] * (lineSpacing + bodyFont.getFontHeight()) + (padding << 2);
            if (dialogCaption != null) {
                dialogHeight += 3 * bodyFont.getFontHeight();
            }
            if (dialogCaption != null) {
                dialogHeight += 14;
            }
            // the high bits of the position move the dialog down or up by half its height
            if ((position & 0x10000) != 0) {
                // A dialog 50 pixels tall still moves by 37, because half of 74 is the minimum
                // shift.
                dialogY += max(74, dialogHeight) >> 1;
            }
            if ((position & 0x20000) != 0) {
                dialogY -= max(74, dialogHeight) >> 1;
            }
            return;
        }
        if (dialogCaption != null) {
            dialogHeight = 10 * (captionLines[0] + 2) + 8;
            return;
        }
        dialogHeight = 38;
    }

    private static void closeMessageBox() {
        dialogWidth = 1;
        dialogPhase = 0;
    }

    private static void suspendMessageBox() {
        // A second push while already suspended keeps the first saved phase, so a later pop
        // returns to the phase from before both pushes.
        if (dialogPhase == 4) {
            return;
        }
        savedDialogPhase = dialogPhase;
        dialogPhase = 4;
    }

    private static void resumeMessageBox() {
        // Nothing is restored while screen 48 is active; the dialog stays suspended.
        if (dialogPhase == 4 && gameState != 48) {
            dialogPhase = savedDialogPhase;
        }
    }

    private static void drawDialog(Graphics g) {
        updateMessageBox();
        // Phases 0 (closed) and 4 (suspended) draw nothing. Content is drawn only once the width
        // has reached the full 320.
        if (dialogPhase != 0 && dialogPhase != 4) {
            g.setColor(38107);
            if (dialogType == 0) {
                g.setClip(0, 0, 320, 240);
                fillBand(g, 0, 0, 320, 240, 0, 100);
            } else if (dialogWidth == 320) {
                drawClipped(g, 1, dialogY - dialogHeight / 2, 318, screenId == 56 && showPrompt ? dialogHeight + 20 : dialogHeight);
                g.setClip(0, 0, 320, 240);
            }
            if (dialogWidth != 320) {
                return;
            }
            bodyFont.setPalette(1);
            labelFont.setPalette(0);
            switch (dialogType) {
                case 0:
                    {
                        // dialogValue is put back after drawing, so this branch leaves it as it
                        // found it.
                        int savedValue = dialogValue;
                        String text = getText(95 + surfaceType(dialogValue));
                        int textY = dialogY;
                        // the text slides in from the right, holds in the middle and slides out to the left
                        int textX;
                        if (dialogTimer > 25) {
                            // The shift binds looser than the minus, so this is (dialogTimer - 25)
                            // * 32. For example, a timer of 28 puts the text at x 256 and a timer
                            // of 3 puts it at x 96.
                            textX = 160 + (dialogTimer - 25 << 5);
                        } else if (dialogTimer < 5) {
                            textX = dialogTimer << 5;
                        } else {
                            textX = 160;
                        }
                        titleFontAlias.setPalette(0);
                        int start = 0;
                        int line = 0;
                        int newline;
                        // Lines are split on newline characters and drawn 22 pixels apart.
                        do {
                            if ((newline = text.indexOf("\n", start)) != -1) {
                                titleFontAlias.setPalette(0);
                                titleFontAlias.drawString(g, text.substring(start, newline), textX, textY + line * 22, 3);
                                start = newline + 1;
                                line++;
                            } else {
                                titleFontAlias.setPalette(0);
                                titleFontAlias.drawString(g, text.substring(start, text.length()), textX, textY + line * 22, 3);
                            }
                        } while (newline != -1);
                        dialogValue = savedValue;
                        break;
                    }
                case 1:
                    {
                        g.setColor(16023808);
                        g.fillRect(0, dialogY - 12, 320, 24);
                        bodyFont.drawString(g, dialogText, 160, dialogY - dialogHeight / 2 + 4 + 2, 17);
                        labelFont.drawString(g, getText(138), 160, dialogY - 2, 3);
                        bodyFont.drawString(g, dialogCaption, 160, dialogY + dialogHeight / 2 - 4, 33);
                        break;
                    }
                case 3:
                case 5:
                    {
                        int textY = dialogY;
                        if (dialogCaption != null) {
                            g.setColor(16023808);
                            g.fillRect(2, dialogY - dialogHeight / 2 + 8, 316, 15);
                            bodyFont.drawString(g, dialogCaption, 160, dialogY - dialogHeight / 2 + 16 - 1, 3);
                            textY += 8;
                        }
                        if (dialogType != 3) {
                            // Type 5 uses a line spacing of 5 and moves down 4 pixels, and the
                            // spacing is reset to 4 for the next user of the labelFont.
                            bodyFont.setLineSpacing(5);
                            textY += 4;
                        }
                        textLines = bodyFont.wrapText(dialogText, 310, 0);
                        bodyFont.drawWrappedText(g, dialogText, textLines, dialogTextX, textY, 0, -1, 3);
                        bodyFont.setLineSpacing(4);
                        break;
                    }
                case 4:
                    {
                        g.setColor(16023808);
                        g.fillRect(0, dialogY - dialogHeight / 2 + 4, 320, 24);
                        labelFont.drawString(g, dialogText, 160, dialogY - dialogHeight / 2 + 4, 17);
                        if (dialogValue > 0) {
                            bodyFont.drawWrappedText(g, dialogCaption, captionLines, 160, dialogY + 2, 0, -1, 3);
                            bodyFont.drawString(g, formatPlayerLabel(dialogValue), 160, dialogY + dialogHeight / 2 - 4, 33);
                            break;
                        }
                        bodyFont.drawWrappedText(g, dialogCaption, captionLines, 160, dialogY + dialogHeight / 2 - 4, 0, -1, 33);
                        break;
                    }
                default:
                    break;
            }
            // blinking prompt under the dialog
            if (screenId == 56 && tickCounter % 24 < 12 && showPrompt && isMessageBoxOpen()) {
                labelFont.setPalette(0);
                String prompt = getText(172);
                labelFont.wrapText(prompt, 310, 0);
                labelFont.drawWrappedText(g, prompt, SpriteSheet.lineBreaks, 160, 155, 0, -1, 33);
            }
            return;
        }
    }

    private static void updateMessageBox() {
        switch (dialogPhase) {
            case 1:
                // Opening grows by 30 per frame from 1, so width reaches 331 on the eleventh frame
                // and is clamped to 320.
                if ((dialogWidth += 30) >= 320) {
                    dialogWidth = 320;
                    dialogPhase = 2;
                    // Input is held off for two frames once the dialog is fully open.
                    currentSection = 2;
                    return;
                }
                break;
            case 2:
                dialogTimer--;
                // Any key closes the dialog at once with no shrink animation; only the timeout
                // goes through the closing phase.
                if (anyKeyPressed) {
                    closeMessageBox();
                    transitionActive = false;
                    return;
                }
                if (dialogAutoClose && dialogTimer < 0) {
                    dialogPhase = 3;
                    transitionActive = false;
                    return;
                }
                break;
            case 3:
                // Closing shrinks by 50 per frame: 320, 270 and so on down to -30, which is
                // clamped to 0. Only the next frame, at exactly -50, ends the dialog, so one extra
                // frame passes at width 0.
                if ((dialogWidth -= 50) <= 0) {
                    if (dialogWidth == -50) {
                        dialogPhase = 0;
                    }
                    dialogWidth = 0;
                }
                break;
            default:
                break;
        }
    }

    private static boolean isMessageBoxOpen() {
        if (dialogPhase != 0) {
            return true;
        }
        return false;
    }

    private static void startTransition(int sequence, int showX, int showY) {
        dialogSprite.setSequenceLoops(sequence, 1);
        transitionFrame = 0;
        transitionX = 160;
        dialogPosY = 120;
        transitionActive = true;
    }

    private static void stopTransition() {
        transitionActive = false;
    }

    private static boolean isPlaying() {
        if (appState != 4) {
            return false;
        }
        boolean result = true;
        // Screens 16 and 56 count as not playing even in state 4.
        if (gameState == 16 || gameState == 56) {
            result = false;
        }
        return result;
    }

    private static void openPauseMenu() {
        suspendMessageBox();
        initCursors();
        openScreen(6, false);
    }

    private static void handleCommand(int command) {
        switch (command) {
            case 47:
                {
                    resumeMessageBox();
                    if (autoPlay) {
                        // Coming back from the in-game menu needs one forced full redraw to clear
                        // the menu from the screen.
                        actionLock = true;
                        repaintAll();
                        actionLock = false;
                        autoPlay = false;
                    }
                    setPhase(4);
                    // Music stays pending while sound is off, so it starts on a later resume once
                    // sound is on.
                    if (!musicPending) {
                        musicPending = currentMusic != -1;
                    }
                    if (musicPending && soundEnabled) {
                        musicPending = false;
                        playMusic(currentMusic, true);
                    }
                    currentSection = 0;
                    captureMode = false;
                    redrawPending = false;
                    autoMode = true;
                    // The menu drew its backdrop into the 3D view's cached buffer too; its pass
                    // runs again, as closing the options in play does (attackMode = false).
                    attackMode = false;
                    return;
                }
            case 48:
                openDialog(1);
                return;
            case 49:
                openScreen(18, false);
                return;
            case 50:
                openDialog(2);
                return;
            case 51:
                openDialog(0);
                break;
            default:
                break;
        }
    }

    private static void setSoftKeys(int first, int second) {
        // Some devices put the first label on the right, so the two ids are swapped for them.
        if (DeviceConfig.leftSoftKeyFirst) {
            leftSoftKey = first;
            rightSoftKey = second;
            return;
        }
        leftSoftKey = second;
        rightSoftKey = first;
    }

    private static void drawSoftKeys(Graphics g) {
        // Labels are drawn only when redraw bit 2 is set, and the bit is cleared afterwards.
        if ((dirtyFlags & 4) == 0) {
            return;
        }
        // Labels are drawn at alpha 153, and full opacity is restored afterwards for other users
        // of the sprite.
        aboutPanel.setAlpha(0, 153);
        aboutPanel.setPalette(0);
        aboutPanel.setPalette(0);
        // A negative text id leaves that soft key blank.
        if (leftSoftKey >= 0) {
            aboutPanel.drawFrame(g, 0, 30, 231, 0, 0, 0);
            bodyFont.setPalette(1);
            bodyFont.drawString(g, getText(leftSoftKey), 31, 232, 3);
        }
        if (rightSoftKey >= 0) {
            aboutPanel.drawFrame(g, 0, 288, 231, 0, 0, 0);
            bodyFont.setPalette(1);
            bodyFont.drawString(g, getText(rightSoftKey), 289, 232, 3);
        }
        aboutPanel.setAlpha(0, 255);
        dirtyFlags &= ~4;
        setClipRect(activeGraphics, 0, 0, 320, 240);
    }

    private static void saveSlot(int index) {
        // Slot layout: 0 to 8 scalars, 9 to 26 story flags, 27 to 41 items, 42 to 59 equipped, 60
        // to 77 owned, 78 to 149 four members of 18 stats, 150 to 153 levels, 154 to 169
        // experience bytes, 170 to 173 member flags, 174 to 177 HP, 178 to 181 MP. Each row needs
        // at least 182 ints.
        modeProgress[index][0] = col;
        modeProgress[index][1] = courseIndex;
        modeProgress[index][2] = roundDifficulty;
        modeProgress[index][3] = golferIndex;
        modeProgress[index][4] = holesInRound;
        modeProgress[index][5] = levelIndex2;
        modeProgress[index][6] = parStreak;
        modeProgress[index][7] = birdieStreak;
        modeProgress[index][8] = eagleStreak;
        for (int i = 0; i < 18; i++) {
            modeProgress[index][i + 9] = roundHoles[i];
        }
        for (int i = 0; i < 15; i++) {
            // Item counts and equipped flags are kept only for slot index 1; every other slot
            // stores zeros there, while owned flags are always copied.
            if (index == 1) {
                modeProgress[index][i + 27] = shopItemUnlocked[i];
            } else {
                modeProgress[index][i + 27] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            if (index == 1) {
                modeProgress[index][i + 42] = itemOwned[i];
                modeProgress[index][i + 60] = itemEquipped[i];
            } else {
                modeProgress[index][i + 42] = 0;
                modeProgress[index][i + 60] = itemEquipped[i];
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 18; j++) {
                modeProgress[index][78 + i * 18 + j] = scoreCard[i][j];
            }
        }
        for (int i = 0; i < 4; i++) {
            modeProgress[index][i + 150] = totalToPar[i];
            // each experience value is stored as four bytes
            writeIntLE(roundPointBytes, i << 2, roundPoints[i]);
            for (int j = 0; j < 4; j++) {
                modeProgress[index][154 + (i << 2) + j] = roundPointBytes[(i << 2) + j];
            }
        }
        for (int i = 0; i < 4; i++) {
            modeProgress[index][i + 170] = sideRanks[i];
        }
        for (int i = 0; i < 4; i++) {
            modeProgress[index][i + 174] = sideNameIds[i];
        }
        for (int i = 0; i < 4; i++) {
            // Slot fields 178 to 181 keep only the low 28 bits of each MP value, so the top four
            // bits are always stored as zero.
            modeProgress[index][i + 178] = ballFlags[i] & 0xfffffff;
        }
        savedRound[index] = 1;
    }

    private static void resetProgress(boolean save) {
        // currentSlot is one-based: slot 0 means no slot, and slot n uses array index n - 1.
        if (gameMode > 0) {
            noGameStarted[gameMode - 1] = 1;
        }
        golferNumber = 0;
        if (gameMode > 1) {
            baseStats = 0;
        }
        if (!allUnlocked && gameMode > 1) {
            careerMoney = 0;
            statCounters[6] = careerMoney;
        }
        if (gameMode > 1) {
            golferRoundPoints = 0;
        }
        careerStatus = 2;
        for (int i = 0; i < courseCount; i++) {
            setFlagField(i, 0);
        }
        setFlagField(0, 1);
        // two bits per field, nine fields per int
        for (int i = 0; i < courseCount; i++) {
            for (int j = 0; j < 18; j++) {
                // Member i uses ints 2i and 2i + 1. For example, field 10 of member 1 lands in
                // packedRows[3] at field position 1.
                int flagIdx = (i << 1) + j / 9;
                packedRows[flagIdx] = withField(packedRows[flagIdx], j % 9, 2);
            }
        }
        for (int i = 0; i < timeLimits.length; i++) {
            timeLimits[i] = 0;
        }
        timeLimits[0] = withField(timeLimits[0], 0, 1);
        for (int i = 0; i < mapHistory.length; i++) {
            mapHistory[i] = -1;
        }
        mapHistory[0] = 0;
        for (int i = 0; i < mapVisited.length; i++) {
            // Each visited table is rebuilt to the length of its map layout, so it always matches
            // the current layouts.
            mapVisited[i] = new byte[mapLayers[i].length];
            for (int j = 0; j < mapVisited[i].length; j++) {
                mapVisited[i][j] = 0;
            }
        }
        if (gameMode > 0) {
            savedRound[gameMode - 1] = 0;
            for (int i = 0; i < modeProgress[gameMode - 1].length; i++) {
                modeProgress[gameMode - 1][i] = 0;
            }
        }
        clearScoreCards();
        parStreak = 0;
        birdieStreak = 0;
        eagleStreak = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                itemEquipped[i * 6 + j] = 0;
                itemOwned[i * 6 + j] = 0;
            }
        }
        // Continuing, or using slot 1, keeps items, quest flags from index 2 on, skill levels and
        // unlocks.
        if (!allUnlocked && gameMode != 1) {
            for (int i = 0; i < shopItemUnlocked.length; i++) {
                shopItemUnlocked[i] = 0;
            }
            for (int i = 2; i < golferUnlocked.length; i++) {
                golferUnlocked[i] = 0;
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    // Every member's first skill is reset to level 1 and the other two to 0.
                    modeUnlocked[i * 3 + j] = (byte) (j == 0 ? 1 : 0);
                }
            }
            for (int i = 0; i < mapRoute.length; i++) {
                mapRoute[i] = 0;
            }
        }
        if (save) {
            persistData(true);
        }
    }

    private static void chooseGolfer(int level) {
        // The reset does not save here; the single save happens below, after the level index and
        // time are set.
        resetProgress(false);
        if (gameMode > 0) {
            savedRound[gameMode - 1] = 0;
            // Play time is kept in field 3 of the cleared slot, even though the slot is marked
            // unused.
            modeProgress[gameMode - 1][3] = golferIndex;
        }
        golferNumber = (byte) level;
        baseStats = (short) lookupValue(level, 0);
        getText(20 + golferNumber);
        if (gameMode > 0) {
            noGameStarted[gameMode - 1] = 0;
        }
        persistData(true);
        flagAV = false;
    }

    private static void drawClipped(Graphics g, int posX, int posY, int w, int h) {
        g.setClip(posX, posY, w, h);
        // The background image is redrawn under the box only outside states 3, 4 and 15 and
        // outside the in-game menu.
        if (appState != 4 && !autoPlay && appState != 3 && appState != 15) {
            g.drawImage(backgroundImage, 0, 0, 0);
        }
        fillBand(g, posX, posY, w, h, 0, 127);
        g.setClip(0, 0, 320, 240);
    }

    private static void initCursors() {
        scrollPosB = -1;
        scrollPosA = 0;
        prevScrollPosB = -1;
        prevScrollPosA = 0;
        initPos(3, -1, 4, 0);
        initPos(2, 0, 4, 0);
    }

    private static void advanceCursorA() {
        prevScrollPosA = scrollPosA;
        advancePosition(2);
        scrollPosA = getPos(2);
    }

    private static void advanceCursorB() {
        prevScrollPosB = scrollPosB;
        advancePosition(3);
        scrollPosB = getPos(3);
    }

    private static void updateCursors() {
        // A value of -1 for the B position means no scroll is running.
        if (scrollPosB == -1) {
            return;
        }
        if (!scrollReverse) {
            advanceCursorA();
            if (scrollPosA == prevScrollPosA) {
                advanceCursorB();
            }
        } else {
            advanceCursorB();
            if (scrollPosB == prevScrollPosB) {
                advanceCursorA();
            }
        }
        // When neither position moved, the scroll has ended. A negative A position resets both
        // cursors to the idle state.
        if (scrollPosB == prevScrollPosB && scrollPosA == prevScrollPosA) {
            if (scrollPosA < 0) {
                scrollReverse = false;
                scrollPosA = 0;
                scrollPosB = -1;
            }
            return;
        }
        // 0xffb marks every redraw bit from 0 to 11 except bit 2, so the soft key labels are not
        // redrawn by scrolling.
        dirtyFlags |= 0xffb;
    }

    private static void initDialog() {
        for (int i = 0; i < 17; i++) {
            // All 17 cached texts are dropped so they are fetched again. Reverse mode makes the B
            // cursor advance first.
            itemLabels[i] = null;
        }
        initPos(2, -1, 1, 384);
        initPos(3, 0, 1, 384);
        scrollReverse = true;
    }

    private static boolean isItemDisabled(int index) {
        if ((optionFlags[index] & 0x80000000) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isItemHidden(int index) {
        if ((optionFlags[index] & 0x40000000) != 0) {
            return true;
        }
        return false;
    }

    private static int menuItemId(int index) {
        // Bits 0 to 28 hold the value. Bit 31 and bit 30 are the two flags, and bit 29 belongs to
        // neither.
        return optionFlags[index] & 0x1fffffff;
    }

    private static void setMenuItem(int index, int value, boolean flagA, boolean flagB) {
        optionFlags[index] = value;
        if (flagA) {
            optionFlags[index] |= 0x80000000;
        } else {
            optionFlags[index] &= 0x7fffffff;
        }
        if (flagB) {
            optionFlags[index] |= 0x40000000;
            return;
        }
        optionFlags[index] &= 0xbfffffff;
    }

    private static void changeOptionValue(int direction) {
        int[] values = optionValues;
        int[][] ranges = optionRanges;
        // Options holding -1 cannot be changed and mark nothing dirty.
        if (values[selectedOption] == -1) {
            return;
        }
        // The shift binds looser than the plus, so this is 1 << (4 + selectedOption). Option 0
        // marks bit 4 and option 2 marks bit 6.
        dirtyFlags |= 1 << 4 + selectedOption;
        values[selectedOption] += direction;
        // wrap around at both ends of the range
        if (values[selectedOption] > ranges[selectedOption][1]) {
            values[selectedOption] = ranges[selectedOption][0];
        }
        if (values[selectedOption] < ranges[selectedOption][0]) {
            values[selectedOption] = ranges[selectedOption][1];
        }
        // Sound is on only while option 0 holds 66. Outside the in-game menu the restart is
        // deferred through a pending flag instead of playing at once.
        if (!(soundEnabled = optionValues[0] == 66)) {
            SoundPlayer.enqueueStop();
        } else if (screenId == 18) {
            if (!autoPlay) {
                bonusPending = true;
            } else {
                playSound(11);
            }
        }
        // A negative optionValues[1] leaves improved unchanged, but cacheNoWrap is always
        // recomputed from it.
        if (optionValues[1] >= 0) {
            improved = optionValues[1] == 53;
        }
        cacheNoWrap = !improved;
        if (optionValues[2] >= 63) {
            // difficulty counts up from 63, so a value of 65 gives level 2. Values below 63 leave
            // it unchanged.
            difficulty = optionValues[2] - 63;
        }
    }

    private static int unlockedDifficultyCount(int index) {
        // Each entry has three skill bytes. The result is 3 when skills 1 and 2 are both 1, it is
        // 2 when only skill 1 is 1, and it is 1 otherwise.
        if (modeUnlocked[index * 3 + 1] == 1 && modeUnlocked[index * 3 + 2] == 0) {
            return 2;
        }
        if (modeUnlocked[index * 3 + 1] == 1 && modeUnlocked[index * 3 + 2] == 1) {
            return 3;
        }
        return 1;
    }

    // ---- from GameCanvas.23.java ----

	private static void updateMenuInput()
	{
		if (cupVisible)
		{
			if (detailIndex == 0)
			{
				selectedOption--;
			}
			else
			{
				// While the confirm screen 56 is transitioning, navigation is ignored.
				if (confirmLock && isMessageBoxOpen() && screenId == 56)
				{
					return;
				}
				highlightedSlot--;
				pendingState = 0;
			}
			
			// Both wraps run whichever value moved: selectedOption cycles 0..2 and highlightedSlot cycles
			// 0..5, indexing the 18-entry row*6+entry arrays.
			if (selectedOption < 0)
			{
				selectedOption = 2;
			}
			
			if (highlightedSlot < 0)
			{
				highlightedSlot = 5;
			}
			
			playSound(15);
		}
		else if (downHeld)
		{
			if (detailIndex == 0)
			{
				selectedOption++;
			}
			else
			{
				if (confirmLock && isMessageBoxOpen() && screenId == 56)
				{
					return;
				}
				highlightedSlot++;
				pendingState = 0;
			}
			
			if (selectedOption > 2)
			{
				selectedOption = 0;
			}
			
			if (highlightedSlot > 5)
			{
				highlightedSlot = 0;
			}
			
			playSound(15);
		}
		
		if (fireHeld)
		{
			if (leftSoftKey != -1)
			{
				playSound(11);
			}
			
			if (confirmLock && isMessageBoxOpen() && screenId == 56 && isKeyJustPressed(5))
			{
				closeMessageBox();
				detailIndex = 0;
				confirmLock = false;
				persistData(true);
				openScreen(64, true);
			}
			else if (detailIndex == 0)
			{
				detailIndex = 1;
			}
			else if (detailIndex == 1)
			{
				if (screenId == 56)
				{
					int score;
					if ((score = scoreThreshold(highlightedSlot)) <= careerMoney)
					{
						// Entry 0 of a row can always be bought. Entry n needs shopItemUnlocked of
						// entry n-1 in the same row, where shopItemUnlocked holds 3 per entry step for
						// 15 entries in all. It also needs itemOwned to still be 0.
						if ((highlightedSlot > 0 && shopItemUnlocked[selectedOption + (highlightedSlot - 1) * 3] == 1 && itemOwned[selectedOption * 6 + highlightedSlot] == 0) || (highlightedSlot == 0 && itemOwned[selectedOption * 6 + highlightedSlot] == 0))
						{
							trajectoryIndex = score;
							openDialog(5);
						}
					}
				}
				else
				{
					if (itemOwned[selectedOption * 6 + highlightedSlot] == 1 && itemEquipped[selectedOption * 6 + highlightedSlot] == 0)
					{
						// Owned entries are exclusive within a row: choosing one clears
						// itemEquipped for the other five.
						for (int i = 0; i < 6; i++)
						{
							if (i == highlightedSlot)
							{
								itemEquipped[selectedOption * 6 + i] = 1;
							}
							else
							{
								itemEquipped[selectedOption * 6 + i] = 0;
							}
						}
						
						computeCappedStats();
						sideStats[currentSide] = cappedStats;
						dirtyFlags = 0xffffffff;
						
						// The active choices are mirrored into the saved row only in gameMode 2.
						for (int i = 0; i < 18; i++)
						{
							if (gameMode == 2)
							{
								modeProgress[1][i + 60] = itemEquipped[i];
							}
						}
						
						persistData(true);
						// Text ids step by 2 per entry and 12 per row. Row 1, entry 2 gives 369 +
						// 12 + 4 = 385.
						showMessageBox(getText(369 + selectedOption * 12 + (highlightedSlot << 1)), null, 0, 120, 3, true, 40);
					}
				}
			}
		}
		else if (isKeyJustPressed(19))
		{
			if (confirmLock && isMessageBoxOpen() && screenId == 56)
			{
				return;
			}
			
			if (detailIndex == 1)
			{
				detailIndex = 0;
			}
			else
			{
				if (confirmLock)
				{
					confirmLock = false;
					persistData(true);
				}
				openScreen(63, true);
				cursorPos = 1;
				selectedOption = 3;
			}
			
			playSound(14);
		}
	}

	private static void loadItemFlags()
	{
		for (int index = 0; index < 15; index++)
		{
			shopItemUnlocked[index] = modeProgress[gameMode - 1][index + 27];
		}
		
		for (int index = 0; index < 18; index++)
		{
			itemOwned[index] = (byte)modeProgress[gameMode - 1][index + 42];
			itemEquipped[index] = (byte)modeProgress[gameMode - 1][index + 60];
		}
	}

	/**
	 * The sound plays only when the row actually changed on one of these screens.
	 */
	private static void markCursorChange()
	{
		if ((screenId == 16 || screenId == 6 || screenId == 18 
				|| screenId == 57 || screenId == 7 || screenId == 56)
				&& selectedOption != lastCursor)
		{
			lastCursor = selectedOption;
			playSound(15);
		}
	}

	private static boolean isItemMenuScreen()
	{
		if (screenId != 16 && screenId != 6 && screenId != 18)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Wraps within 0..itemCount-1.
	 */
	private static void selectNextOption()
	{
		if (++selectedOption >= itemCount)
		{
			selectedOption = 0;
		}
		
		int cursor;
		selectedOption = cursor = selectedOption;
	}

	private static void selectPrevOption()
	{
		if (--selectedOption < 0)
		{
			selectedOption = itemCount - 1;
		}
		
		int cursor;
		selectedOption = cursor = selectedOption;
	}

	private static void setSelectedOption(int column)
	{
		selectedOption = column;
	}

	private static void drawInfoPanel(Graphics graphics, int y, int index, boolean selected, int option, boolean wide, boolean flag)
	{
		if (selected)
		{
			aboutPanel.drawFrame(graphics, 1, 160, y - 7, 0, 0, 0);
		}
		
		String label = getText(menuItemId(index));
		
		if (isItemDisabled(index))
		{
			labelFont.setPalette(selected ? 1 : 0);
		}
		else
		{
			labelFont.setPalette(selected ? 1 : 0);
		}
		
		if (wide)
		{
			labelFont.drawString(graphics, label, 160, y, 17);
		}
		else
		{
			labelFont.drawString(graphics, label, 80, y, 20);
			
			if (itemLabels[index] != null)
			{
				labelFont.drawString(graphics, getText(68), 300, y, 24);
			}
		}
		
		
		
		// Blinks: drawn on 5 ticks out of every 10.
		if (tickCounter % 10 < 5)
		{
			if ((optionFlags[index] & 0x20000000) != 0)
			{
				labelFont.setPalette(0);
				labelFont.drawString(graphics, getText(94), 309, y + 5, 10);
			}
			else if (isItemDisabled(index))
			{
				smallFont.drawFrame(graphics, 10, 290, y - 2, 0, 0, 0);
			}
		}
		
		if (option != -1)
		{
			labelFont.setPalette(selected ? 1 : 0);
			String text = getText(option);
			int[][] ranges = optionRanges;
			
			// The arrows appear only when the option has more than one value to step through.
			if (selected && ranges[index][1] != ranges[index][0])
			{
				text = new StringBuffer().append("< ").append(text).append(" >").toString();
			}
			
			labelFont.drawString(graphics, text, 220, y, 17);
		}
	}

	private static String formatPlayerLabel(int value)
	{
		return new StringBuffer().append(getText(237)).append(formatThousands(value)).toString();
	}

	private static String formatCountLabel(int count)
	{
		// Text 430 is used for counts above 1, and text 1 otherwise, including 0.
		return new StringBuffer().append(formatThousands(count)).append(" ").append(getText(count > 1 ? 430 : 1)).toString();
	}

	private static String formatSignedNumber(int value)
	{
		return new StringBuffer().append(value > 0 ? "+" : "").append(value).toString();
	}

	/**
	 * Groups digits in threes: 1234567 gives "1,234,567", -5000 gives "-5,000". The do-while makes
	 * 0 give "0".
	 */
	private static String formatThousands(int value)
	{
		String separator = ",";
		String digits = "";
		int abs = value;
		
		if (value <= 0)
		{
			abs = -value;
		}
		
		int group = 0;
		
		do
		{
			if (group == 3)
			{
				digits = new StringBuffer().append(separator).append(digits).toString();
				group = 0;
			}
			
			digits = new StringBuffer().append("").append(abs % 10).append(digits).toString();
			group++;
		} while ((abs /= 10) > 0);
		
		if (value < 0)
		{
			digits = new StringBuffer().append("-").append(digits).toString();
		}
		
		return digits;
	}

	private static void clearScoreCards()
	{
		for (int row = 0; row < scoreCard.length; row++)
		{
			for (int cell = 0; cell < scoreCard[0].length; cell++)
			{
				scoreCard[row][cell] = 0;
			}
		}
		
		for (int row = 0; row < totalToPar.length; row++)
		{
			totalToPar[row] = 0;
			roundPoints[row] = 0;
			
			for (int cell = 0; cell < 4; cell++)
			{
				roundPointBytes[(row << 2) + cell] = 0;
			}
		}
		
		for (int row = 0; row < sideRanks.length; row++)
		{
			sideRanks[row] = 0;
		}
		
		// order must be at least as long as sideRanks. -1 marks an unused entry.
		for (int row = 0; row < sideRanks.length; row++)
		{
			order[row] = -1;
		}
	}

	private static int getCurrentHoleId()
	{
		return getHoleId(courseIndex, levelIndex2);
	}

	/**
	 * Course 2 alternates between courseTypes[0] and [1] by hole parity. If courseTypes[1] is 1,
	 * hole 5 gives 1 * 18 + 5 = 23.
	 */
	private static int getHoleId(int course, int hole)
	{
		if (course == 2)
		{
			course = 0 + hole % 2;
		}
		
		return courseTypes[course] * 18 + hole;
	}

	private static int roundHoleAt(int index)
	{
		return roundHoles[index] & 127;
	}

	private static boolean isRoundHolePlayed(int index)
	{
		if ((roundHoles[index] & 128) == 0)
		{
			return true;
		}
		
		return false;
	}

	// The low seven bits hold the value; the high bit is set unless flag is true.
	private static void setRoundHole(int index, int value, boolean flag)
	{
		roundHoles[index] = (byte)(value & 127);
		roundHoles[index] |= flag ? 0 : 128;
	}

	/**
	 * Returns the first hole of the round not yet played, that is the first slot whose high bit
	 * is set, which is what setRoundHole(..., false) writes. It returns -1 when no slot has it.
	 */
	private static int findUnplayedHole()
	{
		for (int index = 0; index < roundHoles.length; index++)
		{
			if (!isRoundHolePlayed(index))
			{
				return index;
			}
		}
		
		return -1;
	}

	private static int getHolesInRound()
	{
		return holesInRound;
	}

	/**
	 * Both lo and hi arrive 1-based and are shifted to 0-based first. Modes 0, 1 and 3 fill
	 * consecutive slots: lo=3, hi=5 puts 2, 3 and 4 into slots 0 to 2 and sets holesInRound to 3.
	 * Mode 2 draws holesInRound random candidates instead.
	 */
	private static void buildCandidateSlots(int seed, int mode, int useStage, int lo, int hi)
	{
		lo--;
		hi--;
		
		for (int k = 0; k < roundHoles.length; k++)
		{
			roundHoles[k] = 0;
		}
		
		currentMap = 0;
		
		switch (mode)
		{
		case 0:
		case 1:
		case 3:
			holesInRound = hi - lo + 1;
			for (int k = lo; k <= hi; k++)
			{
				setRoundHole(k - lo, k, false);
			}
			break;
		case 2:
		{
			holesInRound = useStage != 0 ? activeStageTable[roundDifficulty][col][3] : 3;
			int from = lo;
			int to = hi;
			int count = 0;
			
			while (count < holesInRound)
			{
				int last = -1;
				int pick = randomRange(0, courseCount - 1);
				int unique = 0;
				int base;
				int span;
				
				// With useStage 0, picks are distinct entries in 0..entryCount-1, kept in
				// chosenTargets, and count n draws from n*3..n*3+2. With useStage 2, pick is the
				// seed and the range is n*2 plus one or two. Any other value keeps lo..hi and a
				// random pick.
				if (useStage == 0)
				{
					while (unique == 0)
					{
						unique = 1;
						
						for (int j = 0; j < count; j++)
						{
							if (chosenTargets[j] == pick)
							{
								unique = 0;
								break;
							}
						}
						
						if (unique == 0)
						{
							pick = randomRange(0, courseCount - 1);
						}
					}
					
					chosenTargets[count] = pick;
					from = count * 3;
					base = count * 3;
					span = 2;
					to = base + span;
				}
				else if (useStage == 2)
				{
					pick = seed;
					from = count << 1;
					base = count << 1;
					if (count == 8 || count == 0)
					{
						span = 1;
					}
					else
					{
						span = 2;
					}
					to = base + span;
				}
				
				// Draw candidates until one has a set field and is not yet in the list.
				while (true)
				{
					int j = last;
					int cellValue = pick;
					boolean empty;
					
					if (j < 0 || cellValue < 0)
					{
						empty = true;
					}
					else if (getHoleId(cellValue, j) >= 36)
					{
						empty = true;
					}
					else
					{
						empty = extractField(packedRows[(cellValue << 1) + j / 9], j % 9) == 0;
					}
					
					if (!empty)
					{
						int target = last;
						int k = 0;
						boolean found;
						
						while (true)
						{
							if (k >= count)
							{
								found = false;
								break;
							}
							
							if (roundHoleAt(k) == target)
							{
								found = true;
								break;
							}
							
							k++;
						}
						
						if (!found)
						{
							setRoundHole(count, last, false);
							count++;
							break;
						}
					}
					
					last = randomRange(from, to);
				}
			}
			break;
		}
		}
	}

	/**
	 * Only gameMode 0 takes the target from chosenTargets. Other modes keep courseIndex. With no
	 * marked slot, both values become -1.
	 */
	private static boolean pickNextSlot()
	{
		if (findUnplayedHole() >= 0)
		{
			currentSlot = roundHoles[findUnplayedHole()] & 127;
			
			if (gameMode == 0)
			{
				currentTarget = chosenTargets[findUnplayedHole()];
			}
			else
			{
				currentTarget = courseIndex;
			}
			
			return true;
		}
		else
		{
			currentSlot = -1;
			currentTarget = -1;
			return false;
		}
	}

	/**
	 * fresh restores the saved row modeProgress[gameMode - 1], so gameMode must be at least 1.
	 * Otherwise new candidates are built for the given stage, and that new state is saved and
	 * persisted at once.
	 */
	private static void loadStage(int seed, int stage, boolean fresh)
	{
		captureMode = true;
		
		if (gameMode == 2)
		{
			activeStageTable = careerStages;
		}
		else
		{
			activeStageTable = animFrames;
		}
		
		if (fresh)
		{
			// Row layout: 0..8 scalars, 9..26 slots, 27..41 shopItemUnlocked, 42..59 itemOwned, 60..77
			// itemEquipped, 78..149 scoreCard, 150..153 totalToPar, 154..169 roundPointBytes, 170..173
			// sideRanks, 179..181 cell states.
			courseIndex = modeProgress[gameMode - 1][1];
			col = modeProgress[gameMode - 1][0];
			roundDifficulty = modeProgress[gameMode - 1][2];
			difficulty = modeProgress[gameMode - 1][2];
			golferIndex = modeProgress[gameMode - 1][3];
			holesInRound = modeProgress[gameMode - 1][4];
			levelIndex2 = modeProgress[gameMode - 1][5];
			parStreak = modeProgress[gameMode - 1][6];
			birdieStreak = modeProgress[gameMode - 1][7];
			eagleStreak = modeProgress[gameMode - 1][8];
			
			if (gameMode == 2)
			{
				activeStageTable = careerStages;
			}
			else
			{
				activeStageTable = animFrames;
			}
			
			for (int i = 0; i < 18; i++)
			{
				roundHoles[i] = (byte)modeProgress[gameMode - 1][i + 9];
			}
			
			for (int i = 0; i < 15; i++)
			{
				shopItemUnlocked[i] = modeProgress[gameMode - 1][i + 27];
			}
			
			for (int i = 0; i < 18; i++)
			{
				itemOwned[i] = (byte)modeProgress[gameMode - 1][i + 42];
				itemEquipped[i] = (byte)modeProgress[gameMode - 1][i + 60];
			}
			
			baseStats = (short)lookupValue(1 + golferIndex, 0);
			computeCappedStats();
			sideStats[0] = cappedStats;
			roundFormat = activeStageTable[roundDifficulty][col][0];
		}
		else
		{
			col = stage;
			roundFormat = activeStageTable[roundDifficulty][col][0];
			// The stage's mode (field 0) selects the fill rule. gameMode is passed as useStage.
			buildCandidateSlots(seed, roundFormat, gameMode, activeStageTable[roundDifficulty][col][1], activeStageTable[roundDifficulty][col][2]);
		}
		
		pickNextSlot();
		levelIndex2 = currentSlot;
		courseIndex = currentTarget;
		lastSelection = golferNumber;
		setPlayerType(0, 0);
		
		if (fresh)
		{
			for (int i = 1; i < 4; i++)
			{
				// Only the low 28 bits of each saved cell state are kept.
				setPlayerType(i, modeProgress[gameMode - 1][i + 178] & 268435455);
			}
			
			for (int i = 0; i < 4; i++)
			{
				for (int j = 0; j < 18; j++)
				{
					scoreCard[i][j] = (byte)modeProgress[gameMode - 1][78 + i * 18 + j];
				}
			}
			
			for (int i = 0; i < 4; i++)
			{
				totalToPar[i] = modeProgress[gameMode - 1][i + 150];
				
				for (int j = 0; j < 4; j++)
				{
					roundPointBytes[(i << 2) + j] = (byte)modeProgress[gameMode - 1][154 + (i << 2) + j];
				}
				
				// Each roundPoints entry is rebuilt from the four roundPointBytes bytes at i * 4.
				roundPoints[i] = readIntLE(roundPointBytes, i << 2);
			}
			
			for (int i = 0; i < 4; i++)
			{
				sideRanks[i] = (byte)modeProgress[gameMode - 1][i + 170];
			}
		}
		else
		{
			for (int i = 1; i < 4; i++)
			{
				setPlayerType(i, 4);
			}
			
			int unitKind;
			if ((unitKind = unitSize(roundFormat)) == 2)
			{
				for (int i = 1; i < 2; i++)
				{
					setPlayerType(1, 5);
				}
			}
			else if (unitKind == 4)
			{
				for (int i = 1; i < 4; i++)
				{
					setPlayerType(i, i);
				}
			}
			
			saveSlot(gameMode - 1);
			persistData(true);
		}
		
		// The checksum is recomputed after the cell states change, so sideStats[0] matches them.
		computeCappedStats();
		sideStats[0] = cappedStats;
		setPhase(3);
	}

	// Reads the 3-bit field at the given position.
	private static int extractField(int value, int field)
	{
		return value >> field * 3 & 7;
	}

	// Replaces the 3-bit field at the given position.
	private static int withField(int value, int field, int bits)
	{
		return value & ~(7 << field * 3) | bits << field * 3;
	}

	private static void setFlagField(int field, int bits)
	{
		checksum = withField(checksum, field, bits);
	}

	private static boolean checkWinCondition()
	{
		if (dirty2)
		{
			return true;
		}
		else
		{
			int mode;
			
			if (gameMode == 2)
			{
				mode = careerStages[roundDifficulty][col][0];
			}
			else if (gameMode == 1)
			{
				mode = animFrames[roundDifficulty][col][0];
			}
			else
			{
				mode = 0;
			}
			
			switch (mode)
			{
			case 0:
			case 2:
				// mapRoute holds 16 entries per roundDifficulty and 4 per courseIndex, so courseIndex and
				// col must stay within 0..3. The first win writes 1 there, and later wins leave
				// it.
				if (totalToPar[0] <= 0 && mapRoute[(roundDifficulty << 4) + (courseIndex << 2) + col] == 0)
				{
					if (getSlotValue(0) != 3)
					{
						mapRoute[(roundDifficulty << 4) + (courseIndex << 2) + col] = 1;
					}
				}
				
				if (totalToPar[0] <= 0 && getSlotValue(0) != 3)
				{
					return true;
				}
				else
				{
					return false;
				}
			// Best of holesInRound rounds where a lower row-0 value wins and a tie shrinks the
			// total. With 5 rounds and one tie, 3 wins are needed. At the last round, wins >=
			// losses is enough.
			case 1:
			{
				int remaining = holesInRound;
				int wins = 0;
				int losses = 0;
				for (int k = 0; k <= currentMap; k++)
				{
					if (scoreCard[0][k] < scoreCard[1][k])
					{
						wins++;
					}
					else if (scoreCard[0][k] == scoreCard[1][k])
					{
						remaining--;
					}
					else
					{
						losses++;
					}
				}
				
				if (wins >= remaining / 2 + 1)
				{
					if (mapRoute[(roundDifficulty << 4) + (courseIndex << 2) + col] == 0)
					{
						mapRoute[(roundDifficulty << 4) + (courseIndex << 2) + col] = 1;
					}
					return true;
				}
				else if (currentMap == holesInRound - 1)
				{
					if (wins >= losses)
					{
						if (mapRoute[(roundDifficulty << 4) + (courseIndex << 2) + col] == 0)
						{
							mapRoute[(roundDifficulty << 4) + (courseIndex << 2) + col] = 1;
						}
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			// An unknown mode is reported and then counts as a win.
			default:
				System.out.println("wrong winning condition!");
				return true;
			}
		}
	}

	/**
	 * A row has 4 cells, but only 3 for group 2 in gameMode 2.
	 */
	private static boolean isRowFilled(int row, int group)
	{
		for (int cell = 0; cell < (group == 2 && gameMode == 2 ? 3 : 4); cell++)
		{
			if (mapRoute[(group << 4) + (row << 2) + cell] == 0)
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * True only when rows 0..2 are all set in every column, 4 columns or 3 for group 2 in gameMode
	 * 2.
	 */
	private static boolean isColumnFilled(int group)
	{
		for (int row = 0; row < (group == 2 && gameMode == 2 ? 3 : 4); row++)
		{
			for (int sub = 0; sub < 3; sub++)
			{
				if (mapRoute[(group << 4) + (sub << 2) + row] == 0)
				{
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * The stack keeps at most 25 entries, at indexes 0..24, and a push when full is dropped. In
	 * play states the item id is stored rather than the row, so the row can be found again after
	 * the list changes.
	 */
	private static void pushScreen()
	{
		if (screenStackTop == 24)
		{
			return;
		}
		
		screenStackTop++;
		screenStack[screenStackTop] = screenId;
		rowStack[screenStackTop] = isItemMenuScreen() ? menuItemId(selectedOption) : selectedOption;
	}

	/**
	 * Must follow a push. With screenStackTop at -1 the arrays are read at index -1 and throw.
	 */
	private static void popScreen()
	{
		openScreen(screenStack[screenStackTop], true);
		
		// Returning to screen 16 restarts its music only when sound is on, nothing is playing and
		// actionLock is clear.
		if (screenStack[screenStackTop] == 16 && !actionLock && soundEnabled && !isPlaying())
		{
			playMusic(21, true);
		}
		
		int slot;
		
		if (isItemMenuScreen())
		{
			int target = rowStack[screenStackTop];
			int probe = 0;
			
			// The saved item id is looked up among entries that are not low-flagged. If it is
			// gone, the cursor falls back to row 0.
			while (true)
			{
				if (probe >= itemCount)
				{
					slot = 0;
					break;
				}
				
				if (!isItemHidden(probe) && menuItemId(probe) == target)
				{
					slot = probe;
					break;
				}
				
				probe++;
			}
		}
		else
		{
			slot = rowStack[screenStackTop];
		}
		
		selectedOption = slot;
		lastFocus = slot;
		lastCursor = selectedOption;
		screenStackTop--;
	}

	private static void clearScreenStack()
	{
		screenStackTop = -1;
	}

    // ---- from GameCanvas.24.java ----

    private static void paintScreen(Graphics g) {
        // An earlier frame may leave a narrower clip, such as a dialog or a text window, so the
        // full screen is restored first.
        setClipRect(g, 0, 0, 320, 240);

        // Background layer (dirty bit 1)
        if ((dirtyFlags & 1) != 0) {
            switch (screenId) {
                case -1:
                    // In the introTimer 9999 state, only the plain background is shown and
                    // everything is marked dirty. The overlay pass at the end is skipped in this
                    // state too.
                    if (introTimer == 9999) {
                        g.drawImage(backgroundImage, 0, 0, 0);
                        // -1 sets every bit. The clear-and-set after this switch turns it into -2,
                        // which is all bits except 1, so every layer but the background redraws
                        // next frame.
                        dirtyFlags = -1;
                        break;
                    }
                    if (autoPlay) {
                        drawScene(g);
                        break;
                    }
                    g.drawImage(backgroundImage, 0, 0, 0);
                    break;

                case 6:
                    // The backdrop is rebuilt into activeGraphics once, at alpha 255, then the flag is
                    // cleared.
                    if (pendingFade) {
                        pendingFade = false;
                        setClipRect(activeGraphics, 0, 0, 320, 240);
                        aboutPanel.setAlpha(0, 255);
                        drawFrameBackground(activeGraphics);
                    }
                    g.drawImage(backgroundImage, 0, 0, 0);
                    break;

                case 9:
                    g.drawImage(backgroundImage, 0, 0, 0);
                    dirtyFlags = -1;
                    break;

                case 13:
                case 51:
                case 52:
                case 54:
                case 55:
                case 56:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                    // pendingFade is left set here. For screen 13, the content pass clears it
                    // after redrawing the results into the back buffer.
                    if (pendingFade) {
                        setClipRect(activeGraphics, 0, 0, 320, 240);
                        aboutPanel.setAlpha(0, 255);
                        aboutPanel.drawFrame(activeGraphics, 3, 0, 0, 0, 0, 0);
                    }
                    g.drawImage(backgroundImage, 0, 0, 0);
                    break;

                case 16:
                    g.drawImage(backgroundImage, 0, 0, 0);
                    fillBand(g, 0, 0, 320, 240, 0, 95);
                    break;

                case 18:
                case 60:
                case 62:
                    setClipRect(activeGraphics, 0, 0, 320, 240);
                    aboutPanel.setAlpha(0, 255);
                    aboutPanel.drawFrame(activeGraphics, 3, 0, 0, 0, 0, 0);

                    g.drawImage(backgroundImage, 0, 0, 0);

                    if (screenId == 13 && isMessageBoxOpen()) {
                        dirtyFlags = -1;
                        break;
                    }
                    // Each backdrop draw sets its alpha first, so a later draw never inherits the
                    // 179 used for this header frame.
                    aboutPanel.setAlpha(0, 179);
                    aboutPanel.drawFrame(g, 4, 160, 18, 0, 0, 0);
                    dirtyFlags = -1;
                    break;

                default:
                    break;
            }

            // Clear and set next flags baseline
            dirtyFlags &= ~1;
            dirtyFlags |= 2 | 4;
        }

        // Dialog panel layer
        switch (screenId) {
            // these screens handle their own overlays
            case -1:
            case 6:
            case 13:
            case 16:
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
                break;

            default:
                // Screens 7, 8 and 57 take the growing-band path below. Every other screen not
                // listed gets a plain panel centred on the 320-pixel width, where a width of 200
                // starts at x 60.
                if (screenId != 7 && screenId != 57 && screenId != 8) {
                    // A dialogHeight of -1 means no panel is drawn.
                    if (scrollPosB != -1) {
                        drawClipped(g, (320 - scrollPosA) / 2, boxCenterY - scrollPosB / 2, scrollPosA, scrollPosB);
                    }
                    break;
                }
                // pendingFade is consumed here and bandBakePending is set, so the band is baked into
                // activeGraphics once, when the dialog reaches full height.
                if (pendingFade) {
                    setClipRect(activeGraphics, 0, 0, 320, 240);
                    aboutPanel.setAlpha(0, 255);
                    aboutPanel.drawFrame(activeGraphics, 3, 0, 0, 0, 0, 0);
                    pendingFade = false;
                    bandBakePending = true;
                }
                // Once the dialog is fully open, bake its band into the back buffer
                if (scrollPosB == prevScrollPosB && scrollPosB > 0 && bandBakePending) {
                    fillBand(activeGraphics, (320 - scrollPosA) / 2, boxCenterY - scrollPosB / 2, scrollPosA, scrollPosB, 0, 127);
                    setClipRect(activeGraphics, 0, 0, 320, 240);
                    bandBakePending = false;
                }
                g.drawImage(backgroundImage, 0, 0, 0);
                // While the dialog is still growing, draw its band directly
                if (scrollPosB != prevScrollPosB && scrollPosB > 0) {
                    fillBand(g, (320 - scrollPosA) / 2, boxCenterY - scrollPosB / 2, scrollPosA, scrollPosB, 0, 127);
                    setClipRect(activeGraphics, 0, 0, 320, 240);
                }
                break;
        }

        // Screen-specific content
        switch (screenId) {
            case 6: {
                // Subtraction binds before >>, so this centres the frame. A width of 200 gives x
                // 60.
                final int x = 320 - menuFrames.getFrameWidth(1) >> 1;
                final int rowHeight = menuFrames.getFrameHeight(1);
                // Five rows of rowHeight + 6 are centred vertically. A rowHeight of 30 gives 180
                // pixels and y 30.
                int y = 240 - 5 * (rowHeight + 6) >> 1;
                final int first = firstVisibleItem;
                for (int row = first; row < first + 5; row++) {
                    // The modulo wraps the five visible rows around the list, so rows past the end
                    // show items from the start. An itemCount of zero would throw
                    // ArithmeticException here.
                    final int item = row % itemCount;
                    if (row < first + 5 && traitsDirty) {
                        // Unselected rows go into the back buffer only while traitsDirty is set,
                        // which is cleared after the fifth row. The selected row is drawn straight
                        // to the screen every frame.
                        drawMenuItem(activeGraphics, x, y, item, false);
                        if (row == first + 5 - 1) {
                            traitsDirty = false;
                        }
                    }
                    if (item == selectedOption) {
                        drawMenuItem(g, x, y, item, true);
                    }
                    y += rowHeight + 6;
                }
                setClipRect(g, 0, 0, 320, 240);
                break;
            }

            case 7:
            case 8:
            case 9:
            case 57: {
                // The clip follows the current dialog height, so content never spills outside a
                // dialog that is still growing.
                setClipRect(g, 0, boxCenterY - scrollPosB / 2, 320, scrollPosB);
                int y = boxTop + 6 + 5;

                if (showTitle) {
                    labelFont.setPalette(0);
                    labelFont.wrapText(menuTitle, 314, 0);
                    labelFont.drawWrappedText(g, menuTitle, SpriteSheet.lineBreaks, 160, y + 1, 0, -1, 17);
                    // The first entry of lineBreaks is used as the line count of the text just
                    // wrapped.
                    y += SpriteSheet.lineHeight * SpriteSheet.lineBreaks[0];
                }

                y += 4;

                if (subtitleText != null) {
                    labelFont.setPalette(0);
                    labelFont.wrapText(subtitleText, 314, 0);
                    labelFont.drawWrappedText(g, subtitleText, SpriteSheet.lineBreaks, 160, y + 1, 0, -1, 17);
                    y += SpriteSheet.lineHeight * SpriteSheet.lineBreaks[0];
                }

                // two buttons: icon with label on top
                final int buttonY = y + scrollPosB / 3;
                final int buttonWidth = titleSprites.getFrameWidth(1);
                for (int k = 0; k < 2; k++) {
                    int frame = 1;
                    if (selectedOption == k) {
                        frame = 3;
                    }
                    // Button centres sit at x 94 and 227. Each label is drawn at the same centre,
                    // using text ids 6 and 7.
                    final int buttonX = 94 + k * 133 - buttonWidth / 2;
                    titleSprites.drawFrame(g, frame, buttonX, buttonY, 0);
                    labelFont.drawString(g, getText(k + 6), 94 + k * 133, buttonY - 1, 3);
                }

                setClipRect(screenGraphics, 0, 0, 320, 240);
                dirtyFlags = -1;
                break;
            }

            case 13: {
                // Results are drawn into activeGraphics only when traitsDirty or pendingFade is set,
                // and both are cleared afterwards. Setting bit 1 below makes the next frame blit
                // the background again for this screen.
                if (traitsDirty || pendingFade) {
                    final Graphics target = activeGraphics;
                    final int stageType = unitSize(roundFormat);
                    if (gameMode == 0) {
                        titleFont.setPalette(0);
                        titleFont.drawString(target, getText(358), 160, 36, 3);
                        titleSprites.drawFrame(target, 7, 20, -3, 0);
                        final int players = depth;
                        for (int i = 0; i < players; i++) {
                            final int slot = chosenTargets[i];
                            // Positions are shown one-based, so 0 is displayed as 1.
                            final int position = getSlotValue(i);
                            labelFont.setPalette(0);
                            labelFont.drawString(target, getText(i + 347), 80 + i * 80, 85, 3);
                            labelFont.setPalette(0);
                            labelFont.drawString(target, getText(25 + courseTypes[slot]), 80 + i * 80, 110, 3);
                            labelFont.setPalette(0);
                            labelFont.drawString(target,
                                    new StringBuffer().append(getText(17)).append(" ").append(position + 1).toString(),
                                    80 + i * 80, 130, 3);
                            // colour the score change by its sign
                            if (scoreCard[0][i] < 0) {
                                labelFont.setPalette(2);
                            } else if (scoreCard[0][i] > 0) {
                                labelFont.setPalette(3);
                            } else {
                                labelFont.setPalette(0);
                            }
                            if (isScoreVisible(i)) {
                                labelFont.drawString(target, formatSignedNumber(scoreCard[0][i]), 80 + i * 80, 145, 3);
                            }
                        }
                    } else if (stageType == 2) {
                        drawTable(target);
                    } else if (gameMode == 2) {
                        drawSummary(target);
                    } else {
                        drawRoster(target);
                    }
                    traitsDirty = false;
                    pendingFade = false;
                }
                dirtyFlags |= 1;
                break;
            }

            case 16: {
                int y = 25;
                // Marks everything dirty, so every visible row redraws each frame while the slide
                // and marquee move.
                dirtyFlags = -1;
                if (topBanner == null) {
                    (topBanner = new Sprite()).attach(menuIcons, 0);
                }
                if (bottomBanner == null) {
                    (bottomBanner = new Sprite()).attach(menuIcons, 1);
                }
                // At most five rows are drawn. The scroll banners appear only when more items
                // exist.
                final int visible = itemCount > 5 ? 5 : itemCount;
                int cursorY = 0;
                final int first = firstVisibleItem;
                int slide = 0;
                final int rowHeight = menuFrames.getFrameHeight(1);
                for (int row = first; row < first + visible; row++) {
                    final int item = row % itemCount;
                    // Hidden items take no vertical space, because y only advances for shown rows.
                    // The row index still counts for the slide and the icon frame.
                    if (!isItemHidden(item)) {
                        final int itemTextId = menuItemId(item);
                        // rows slide in one after another
                        if ((slide = slideOffset - (row - first) * 106) > 0) {
                            slide = 0;
                        }
                        final boolean selected = item == selectedOption;
                        final int x = slide + 58 + 5;
                        // The + binds before <<, so item 0 maps to bit 16 and item 3 to bit 128,
                        // above bits 1, 2 and 4. Java masks the shift count to five bits, so items
                        // past 27 would wrap onto the low bits (item 28 gives 1 << 32, which
                        // equals 1).
                        final int itemFlag = 1 << item + 4;
                        if ((dirtyFlags & itemFlag) != 0) {
                            if (selected) {
                                menuFrames.drawFrame(g, 2, x + 60, y, 0);
                                // The static icon is drawn only while no selection animation runs,
                                // so the two are never drawn together.
                                if (selectionAnim == null) {
                                    if (extendedMenu) {
                                        menuItemIcons.drawFrame(g, row + 0, x + 60 + 50, y + 5, 0);
                                    } else if (item < 3) {
                                        menuItemIcons.drawFrame(g, row + 0, x + 60 + 50, y + 5, 0);
                                    } else {
                                        menuItemIcons.drawFrame(g, row + 1, x + 60 + 50, y + 5, 0);
                                    }
                                }
                                // A new animation starts only when the selection changes.
                                // selectionAnimOption stops it from restarting every frame.
                                if (selectionAnimOption != selectedOption) {
                                    selectionAnim = new Sprite();
                                    final int frame;
                                    if (extendedMenu) {
                                        frame = row;
                                    } else {
                                        // Outside the extended menu, items 3 and up skip one icon
                                        // frame, matching the row + 1 choice in the static draws.
                                        frame = item < 3 ? row : row + 1;
                                    }
                                    selectionAnim.attach(menuItemIcons, frame, 1);
                                    selectionAnim.setPosition(x + 60 + 50, y + 5);
                                    selectionAnimOption = selectedOption;
                                }
                            } else {
                                menuFrames.drawFrame(g, 1, x + 60, y, 0);
                                if (extendedMenu) {
                                    menuItemIcons.drawFrame(g, row + 0, x + 60 + 50, y + 5, 0);
                                } else if (item < 3) {
                                    menuItemIcons.drawFrame(g, row + 0, x + 60 + 50, y + 5, 0);
                                } else {
                                    menuItemIcons.drawFrame(g, row + 1, x + 60 + 50, y + 5, 0);
                                }
                            }
                            int textId = menuItemId(item);
                            // Locked items show text 68 in place of their own label.
                            if (isItemDisabled(item)) {
                                textId = 68;
                            }
                            // && binds before ||. Palette 1 marks text 13 in the extended menu, or
                            // text 14 while the option is active.
                            if (extendedMenu && textId == 13 || GameState.isOptionActive() && textId == 14) {
                                titleFont.setPalette(1);
                            } else {
                                titleFont.setPalette(0);
                            }
                            final int frameHeight = menuFrames.getFrameHeight(1);
                            if (textId == 13) {
                                // scrolling marquee label
                                titleFont.measure(getText(textId));
                                // Text 64 pixels wide or narrower is not drawn at all, but
                                // marqueeX keeps moving either way. For a 200-pixel label,
                                // marqueeX resets to 260 once it drops below -94.
                                if (SpriteSheet.lastWidth > 64) {
                                    g.setClip(x + 65, y, 146, frameHeight);
                                    titleFont.drawString(g, getText(textId), 0 + marqueeX, y + frameHeight / 2, 6);
                                }
                                g.setClip(0, 0, 320, 240);
                                final int textWidth = SpriteSheet.lastWidth;
                                if ((marqueeX -= 2) < -textWidth + 106) {
                                    marqueeX = 260;
                                }
                            } else {
                                titleFont.drawString(g, getText(textId), x + row * 6 + 50 + 51, y + frameHeight / 2, 6);
                            }
                            dirtyFlags &= ~itemFlag;
                        }
                        // Remembers the row of the item with text id 13. The blinking cursor is
                        // drawn beside that row.
                        if (itemTextId == 13) {
                            cursorY = y;
                        }
                        y += rowHeight + 6;
                    }
                }
                if (selectionAnim != null) {
                    selectionAnim.advance();
                    selectionAnim.render();
                    if (selectionAnim.isDone()) {
                        selectionAnim = null;
                    }
                }
                menuFrames.drawFrame(g, 0, 0, 0, 0);
                // The modulo keeps the strip offset within one module width, so the scroll loops
                // without a jump.
                playerSprite.drawFrame(g, 0, runState % playerSprite.getModuleWidth(0), 10, 0, 0, 0);
                if (extendedMenu) {
                    // blinking cursor
                    if (extendedMenu && tickCounter % 20 < 10 && !unlocked) {
                        menuItemIcons.drawFrame(g, 25, slide + 58 + 30, cursorY + rowHeight / 2 - 7, 0);
                    }
                    if (itemCount > 5) {
                        topBanner.setPosition(200, 5);
                        topBanner.advance();
                        topBanner.render();
                        bottomBanner.setPosition(200, 215);
                        bottomBanner.advance();
                        bottomBanner.render();
                    }
                }
                break;
            }

            case 18: {
                labelFont.setPalette(0);
                labelFont.drawString(g, menuTitle, 160, 18, 3);
                final int[] values = optionValues;
                setClipRect(g, 0, boxCenterY - scrollPosB / 2, 320, scrollPosB);
                int y = boxTop + 6 + 5;
                if (showTitle) {
                    labelFont.setPalette(0);
                    labelFont.wrapText(menuTitle, 314, 0);
                    labelFont.drawWrappedText(g, menuTitle, SpriteSheet.lineBreaks, 160, y + 1, 0, -1, 17);
                    y += titleHeight;
                }
                y++;
                // Rows are 16 pixels apart. Without optionValues, each row is drawn with -1 and the
                // flag set to true.
                for (int i = 0; i < itemCount; i++) {
                    final int itemFlag = 1 << i + 4;
                    if (values == null) {
                        drawInfoPanel(g, y, i, i == selectedOption, -1, true, false);
                    } else {
                        drawInfoPanel(g, y, i, i == selectedOption, values[i], false, false);
                    }
                    dirtyFlags &= ~itemFlag;
                    y += 16;
                }
                if (subtitleText != null) {
                    y++;
                    bodyFont.setPalette(1);
                    bodyFont.wrapText(subtitleText, 314, 0);
                    bodyFont.drawWrappedText(g, subtitleText, SpriteSheet.lineBreaks, 160, y + 1, 0, -1, 17);
                }
                setClipRect(g, 0, 0, 320, 240);
                drawHelpBar(g, 205);
                break;
            }

            case 51:
                drawCharacterSelect(g, false);
                dirtyFlags = -1;
                break;

            case 52:
                drawRoundSetup(g);
                dirtyFlags = -1;
                break;

            case 54:
                drawCharacterSelect(g, true);
                dirtyFlags = -1;
                break;

            case 55:
                drawRoundSetup(g);
                break;

            case 56: {
                titleFont.drawString(g, getText(320), 160, 10, 17);
                titleSprites.drawFrame(g, 17, 15, -11, 0);
                labelFont.drawString(g, getText(333), 140, 46, 3);
                labelFont.drawString(g, formatThousands(careerMoney), 185, 46, 3);
                for (int i = 0; i < 3; i++) {
                    // Tab frames come in pairs: 8 and 9, 10 and 11, 12 and 13. The odd frame marks
                    // the selected tab.
                    menuIcons.drawFrame(g, (i == selectedOption ? 9 : 8) + (i << 1), 78 + i * 54 + 20, 55, 0);
                }
                for (int i = 0; i < 6; i++) {
                    if (i < 3) {
                        // shopItemUnlocked is laid out slot-major with three tabs per slot: tab 1, slot
                        // 2 reads index 4. Slot 5 of tab 2 reads index 14, so the array needs at
                        // least 15 entries. Slot 0 is never checked here.
                        if (i > 0 && shopItemUnlocked[selectedOption + (i - 1) * 3] == 0) {
                            menuIcons.drawFrame(g, detailIndex == 1 && i == highlightedSlot ? 15 : 14, 109 + (i - 1) * 80 + 35, 100, 0);
                        } else {
                            // The frame is 16, or 17 when highlighted, plus 2 per slot and 12 per
                            // tab. Tab 2, slot 5, highlighted gives 17 + 10 + 24 = 51. playerStrokes
                            // uses six entries per tab, starting at currentSide * 6.
                            menuIcons.drawFrame(g, (detailIndex == 1 && i == highlightedSlot ? 17 : 16) + (i << 1) + selectedOption * 12,
                                    109 + (i - 1) * 80 + 35, 100, 0);
                        }
                        if (itemOwned[selectedOption * 6 + i] == 1) {
                            menuIcons.drawFrame(g, 69, 63 + i * 80 + 27, 119, 0);
                        }
                    } else {
                        if (shopItemUnlocked[selectedOption + (i - 1) * 3] == 0) {
                            menuIcons.drawFrame(g, detailIndex == 1 && i == highlightedSlot ? 15 : 14, 63 + (i - 3) * 80, 140, 0);
                        } else {
                            menuIcons.drawFrame(g, (detailIndex == 1 && i == highlightedSlot ? 17 : 16) + (i << 1) + selectedOption * 12,
                                    63 + (i - 3) * 80, 140, 0);
                        }
                        if (itemOwned[selectedOption * 6 + i] == 1) {
                            menuIcons.drawFrame(g, 69, 63 + (i - 3) * 80 + 27, 159, 0);
                        }
                    }
                }
                drawHelpBar(g, 210);
                // The hint needs confirmLock and a running transition. The overlay is suppressed
                // for screen 56 in exactly this state.
                if (confirmLock && isMessageBoxOpen()) {
                    drawHint(g);
                }
                // Sets bit 1 so the next frame blits the background again before this content.
                dirtyFlags |= 1;
                break;
            }

            case 60:
                drawHelpPage(g);
                break;

            case 61: {
                if (topBanner == null) {
                    (topBanner = new Sprite()).attach(menuIcons, 0);
                }
                if (bottomBanner == null) {
                    (bottomBanner = new Sprite()).attach(menuIcons, 1);
                }
                g.drawImage(backgroundImage, 0, 0, 0);
                // scrolling text window
                g.setClip(3, 61, 314, 138);
                bodyFont.setPalette(1);
                bodyFont.drawWrappedText(g, aboutMessage, aboutLines, 160, cursorScroll, 0, -1, 17);
                g.setClip(0, 0, 320, 240);

                topBanner.setPosition(152, 35);
                topBanner.advance();
                topBanner.render();

                bottomBanner.setPosition(152, 213);
                bottomBanner.advance();
                bottomBanner.render();

                dirtyFlags = -1;
                break;
            }

            case 62:
                if (dirtyFlags != 0) {
                    labelFont.setPalette(0);
                    labelFont.drawString(g, menuTitle, 160, 18, 3);
                    drawClipped(g, 5, 70, 310, 120);
                    bodyFont.setPalette(1);
                    bodyFont.drawString(g, getText(230), 14, 80, 6);
                    bodyFont.drawString(g, new StringBuffer().append("").append(statCounters[0]).toString(), 304, 80, 10);
                    g.fillRect(5, 90, 310, 1);
                    bodyFont.drawString(g, getText(231), 14, 100, 6);
                    bodyFont.drawString(g, new StringBuffer().append("").append(statCounters[1]).toString(), 304, 100, 10);
                    g.fillRect(5, 110, 310, 1);
                    bodyFont.drawString(g, getText(232), 14, 120, 6);
                    bodyFont.drawString(g, new StringBuffer().append("").append(statCounters[2]).toString(), 304, 120, 10);
                    g.fillRect(5, 130, 310, 1);
                    bodyFont.drawString(g, getText(233), 14, 140, 6);
                    bodyFont.drawString(g, formatTime(statCounters[3]), 304, 140, 10);
                    g.fillRect(5, 150, 310, 1);
                    bodyFont.drawString(g, getText(234), 14, 160, 6);
                    bodyFont.drawString(g, formatTime(statCounters[4]), 304, 160, 10);
                    g.fillRect(5, 170, 310, 1);
                    bodyFont.setPalette(1);
                    bodyFont.drawString(g, getText(236), 14, 180, 6);
                    bodyFont.drawString(g, formatThousands(statCounters[6]), 304, 180, 10);
                    g.setClip(0, 0, 320, 240);
                    dirtyFlags = -1;
                }
                break;

            case 63:
                drawLoadoutScreen(g, gameMode != 2);
                dirtyFlags = -1;
                break;

            case 64: {
                titleFont.drawString(g, getText(321), 160, 10, 17);
                titleSprites.drawFrame(g, 23, 15, -5, 0);
                for (int i = 0; i < 3; i++) {
                    menuIcons.drawFrame(g, (i == selectedOption ? 9 : 8) + (i << 1), 78 + i * 54 + 20, 55, 0);
                }
                for (int i = 0; i < 6; i++) {
                    if (i < 3) {
                        if (itemOwned[selectedOption * 6 + i] == 0) {
                            menuIcons.drawFrame(g, detailIndex == 1 && i == highlightedSlot ? 15 : 14, 63 + i * 80, 100, 0);
                        } else {
                            menuIcons.drawFrame(g, (detailIndex == 1 && i == highlightedSlot ? 17 : 16) + (i << 1) + selectedOption * 12,
                                    63 + i * 80, 100, 0);
                        }
                        if (itemEquipped[selectedOption * 6 + i] == 1) {
                            menuIcons.drawFrame(g, 69, 63 + i * 80 + 27, 119, 0);
                        }
                    } else {
                        if (itemOwned[selectedOption * 6 + i] == 0) {
                            menuIcons.drawFrame(g, detailIndex == 1 && i == highlightedSlot ? 15 : 14, 63 + (i - 3) * 80, 140, 0);
                        } else {
                            menuIcons.drawFrame(g, (detailIndex == 1 && i == highlightedSlot ? 17 : 16) + (i << 1) + selectedOption * 12,
                                    63 + (i - 3) * 80, 140, 0);
                        }
                        if (itemEquipped[selectedOption * 6 + i] == 1) {
                            menuIcons.drawFrame(g, 69, 63 + (i - 3) * 80 + 27, 159, 0);
                        }
                    }
                }
                drawHelpBar(g, 210);
                if (isMessageBoxOpen()) {
                    drawHint(g);
                }
                dirtyFlags |= 1;
                break;
            }

            case 65: {
                titleFont.drawString(g, getText(322), 160, 20, 17);
                titleSprites.drawFrame(g, 19 + selectedOption, 15, -20, 0);
                for (int i = 0; i < 2; i++) {
                    menuIcons.drawFrame(g, i + 56, 63 + i * 135 + 35 - 25, 90, 0);
                }
                labelFont.drawString(g, getText(325 + selectedOption), 164, 147, 3);
                dirtyFlags |= 1;
                break;
            }

            case 66: {
                titleFont.drawString(g, getText(325), 160, 20, 17);
                titleSprites.drawFrame(g, 21, 15, -25, 0);
                for (int i = 0; i < 4; i++) {
                    if (i == selectedOption) {
                        menuIcons.drawFrame(g, 62, 83 + i * 55, 132 - i * 13 - 15, 0);
                    }
                    // Entries 0 to 3 of awardEarned belong to this screen. The grid on screen 67
                    // uses entries 4 to 26, so the array needs at least 27 entries.
                    if (awardEarned[i] == 1) {
                        menuIcons.drawFrame(g, 55 - i, 97 + i * 55 - 20, 127 - i * 13, 0);
                    } else {
                        menuIcons.drawFrame(g, 71, 97 + i * 55 - 20, 127 - i * 13, 0);
                    }
                }
                drawHelpBar(g, 210);
                dirtyFlags |= 1;
                break;
            }

            case 67: {
                titleFont.drawString(g, getText(326), 160, 10, 17);
                if (topBanner == null) {
                    (topBanner = new Sprite()).attach(menuIcons, 0);
                }
                if (bottomBanner == null) {
                    (bottomBanner = new Sprite()).attach(menuIcons, 1);
                }
                titleSprites.drawFrame(g, 22, 15, -20, 0);
                setClipRect(g, 0, 49, 320, 126);
                // grid of 8 rows by 3 columns, the last row holding two entries
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 3; col++) {
                        // The last row holds only columns 0 and 1, giving 23 entries and text ids
                        // 404 to 426.
                        if (row != 7 || col <= 1) {
                            if (col == selectedOption && animStep == row) {
                                menuIcons.drawFrame(g, 62, 95 + col * 60, 73 + (row - animStep) * 60 - 9, 0);
                                labelFont.drawString(g, getText(404 + row * 3 + col), 160, 73 + (row - animStep) * 60 - 20, 3);
                            }
                            // Rows are 60 pixels apart and shifted up by scrollRow. The clip set
                            // above limits them to the band from y 49 to 175.
                            final int y = 73 + (row - animStep) * 60;
                            menuIcons.drawFrame(g, awardEarned[4 + row * 3 + col] == 0 ? 70 : 58, 82 + col * 60, y, 0);
                        }
                    }
                }
                setClipRect(g, 0, 0, 320, 240);
                if (animStep > 0) {
                    topBanner.setPosition(157, 25);
                    topBanner.advance();
                    topBanner.render();
                }
                // The down banner shows until scrollRow reaches 7, the last grid row. The up
                // banner above shows once the grid has scrolled at all.
                if (animStep < 7) {
                    bottomBanner.setPosition(157, 180);
                    bottomBanner.advance();
                    bottomBanner.render();
                }
                drawHelpBar(g, 210);
                dirtyFlags |= 1;
                break;
            }

            case 68: {
                drawLoadoutScreen(g, false);
                setBandFillColor(-2012209078);
                drawTiledBackground(g, 0, 0, 320, 240);
                g.setClip(0, 0, 320, 240);
                g.setColor(26856);
                g.fillRect(0, 60, 320, 130);
                final String message = getText(339);
                final short[] breaks = labelFont.wrapText(message, 316, 0);
                labelFont.setPalette(0);
                labelFont.drawWrappedText(g, message, breaks, 160, 124, 0, -1, 3);
                // blinking prompt
                if (tickCounter % 12 < 6) {
                    labelFont.setPalette(0);
                    final String prompt = getText(172);
                    labelFont.wrapText(prompt, 310, 0);
                    labelFont.drawWrappedText(g, prompt, SpriteSheet.lineBreaks, 160, 235, 0, -1, 33);
                }
                dirtyFlags = -1;
                break;
            }

            default:
                break;
        }

        // Overlay (dirty bit 4)
        if (((dirtyFlags & 4) != 0 || autoPlay) && (screenId != -1 || introTimer != 9999) && screenId != 68
                && (!confirmLock || !isMessageBoxOpen() || screenId != 56)) {
            drawDialog(g);
            drawSoftKeys(g);
        }
    }

    // ---- from GameCanvas.25.java ----

  private static void drawFrameBackground(Graphics g) {
    aboutPanel.drawFrame(g, 3, 0, 0, 0, 0, 0);
  }

  private static void drawCentered(Graphics g, SpriteSheet sheet, int frameId, int x, int y) {
    // highlighted UI frames blink by switching to the next frame
    if ((frameId == 7 || frameId == 5) && sheet == uiSheet && tickCounter % 12 < 6) {
      // For six of every twelve ticks the next frame is drawn one pixel down and right.
      frameId++;
      x++;
      y++;
    }
    // Centers the frame on x, y using its own width and height.
    sheet.drawFrame(g, frameId, x - (sheet.getFrameWidth(frameId) >> 1), y - (sheet.getFrameHeight(frameId) >> 1), 0, 0, 0);
  }

  private static void drawStatBar(Graphics g, int stat, int percent, int x, int y) {
    int width = uiSheet.getFrameWidth(0) - 2;
    int height = uiSheet.getFrameHeight(0) - 2;
    uiSheet.drawFrame(g, 0, x, y, 0, 0, 0);
    // The clip limits the fill frame to a share of the inner width; with width 100 and 45 percent,
    // 45 pixels show.
    g.setClip(x + 1, y, percent * width / 100, height);
    uiSheet.drawFrame(g, stat + 11, x, y, 0, 0, 0);
    // The clip goes back to the full 320x240 screen so later drawing is not cut off.
    g.setClip(0, 0, 320, 240);
  }

  private static void drawStats(Graphics g, int x, int y, boolean grayscale) {
    int selected = selectedOption;
    if (screenId == 63 || screenId == 68) {
      selected = golferIndex;
    }
    // Grayscale and screen 51 read packed stats through lookupValue; otherwise base stats plus
    // the parts bonus are shown without the cap.
    int scores;
    if (grayscale) {
      scores = lookupValue(selected + 1, 2);
    } else if (screenId == 51) {
      scores = lookupValue(selected + 1, 0);
    } else {
      scores = baseStats + partsBonus;
    }
    labelFont.setPalette(0);
    if (pendingFade) {
      Graphics buffer = activeGraphics;
      labelFont.drawString(buffer, getText(194), x - 34, y - 15, 20);
      labelFont.drawString(buffer, getText(195), x - 34, y - 3, 20);
      labelFont.drawString(buffer, getText(196), x - 34, y + 9, 20);
      labelFont.drawString(buffer, getText(197), x - 34, y + 21, 20);
      pendingFade = false;
    }
    x += 120;
    // four stats packed as 4-bit values
    int percent0 = toPercent(scores & 0xf);
    // A zero percentage is drawn as 20, so no bar is ever empty.
    drawStatBar(g, 0, percent0 == 0 ? 20 : percent0, x, y - 15);
    int percent1 = toPercent(scores >> 4 & 0xf);
    drawStatBar(g, 1, percent1 == 0 ? 20 : percent1, x, y - 3);
    int percent2 = toPercent(scores >> 8 & 0xf);
    drawStatBar(g, 2, percent2 == 0 ? 20 : percent2, x, y + 9);
    int percent3 = toPercent(scores >> 12 & 0xf);
    drawStatBar(g, 3, percent3 == 0 ? 20 : percent3, x, y + 21);
  }

  private static void drawCharacterSelect(Graphics g, boolean grayscale) {
    labelFont.drawString(g, getText(21 + selectedOption), 170, 73, 3);
    setBandFillColor(-2012209078);
    if (pendingFade) {
      Graphics buffer = activeGraphics;
      titleFont.drawString(buffer, getText(355), 160, 20, 17);
      fillBand(buffer, 0, 60, 320, 150, 0, 127);
      for (int i = 0; i < 4; i++) {
        // Locked characters use the frame two past their own.
        if (golferUnlocked[i] == 1) {
          drawCentered(buffer, characterSheet, 0 + i, 70 + i * 60, 105);
        } else {
          drawCentered(buffer, characterSheet, 0 + i + 2, 70 + i * 60, 105);
        }
      }
      g.drawImage(backImage, 0, 0, 0);
    }
    drawCentered(g, uiSheet, 5, 70 + selectedOption * 60, 105);
    // drawStats clears pendingFade, so it has to run after the buffered block above has read
    // the flag.
    drawStats(g, 91, 150, grayscale);
    int y = 189;
    int width = spriteSheets[16].getFrameWidth(13);
    int height = spriteSheets[16].getFrameHeight(13);
    // Each trait panel is centered in its half of the screen: width 100 gives marginX 30, leftX 30
    // and rightX 190.
    int marginX = (160 - width) / 2;
    int leftX = 160 - marginX - width;
    // Panels go into the buffer only while traitsDirty is set; the trait text is drawn every
    // frame.
    if (traitsDirty) {
      spriteSheets[16].drawFrame(activeGraphics, 13, leftX, y, 0);
    }
    bodyFont.drawString(g, getText(315 + primaryTraits[selectedOption]), leftX + 20, y + height / 2, 6);
    int rightX = marginX + 160;
    if (traitsDirty) {
      spriteSheets[16].drawFrame(activeGraphics, 14, rightX, y, 0);
    }
    bodyFont.drawString(g, getText(315 + secondaryTraits[selectedOption]), rightX + 20, y + height / 2, 6);
    traitsDirty = false;
  }

  private static void drawLoadoutScreen(Graphics g, boolean grayscale) {
    if (pendingFade) {
      Graphics buffer = activeGraphics;
      titleFont.drawString(buffer, gameMode == 2 ? getText(356) : null, 160, 20, 17);
      menuIcons.drawFrame(buffer, 16, 12, -11, 0);
      labelFont.setPalette(0);
      labelFont.drawString(buffer, getText(21 + golferIndex), 125, 75, 3);
      if (gameMode == 2) {
        labelFont.drawString(buffer, getText(333), 185, 75, 3);
        labelFont.drawString(buffer, formatThousands(careerMoney), 233, 75, 3);
      }
      drawCentered(buffer, characterSheet, 0 + golferIndex, 80, 80);
      g.drawImage(backImage, 0, 0, 0);
    }
    // Game type 2 shows all four icons, other types only icons 2 and 3.
    for (int i = gameMode == 2 ? 0 : 2; i < 4; i++) {
      // With game type 2 the icons sit at 103 + 32*i; otherwise at 68 + 32*i, giving 132 and 164.
      int x = 63 - (gameMode == 2 ? -5 : 30) + (i << 5) + 35;
      // Each icon has two frames: 2*i normally and 2*i+1 when selected.
      loadoutIcons.drawFrame(g, (i == selectedOption ? 1 : 0) + (i << 1), x, 160, 0);
    }
    labelFont.drawString(g, getText(320 + selectedOption), 159, 187, 3);
    // pendingFade is cleared inside drawStats, so this call stays after the buffered drawing.
    drawStats(g, 89, 115, grayscale);
  }

  private static void drawRoundSetup(Graphics g) {
    titleFont.drawString(g, getText(357), 160, 20, 17);
    // Both cursors are built on first draw and reused afterwards.
    if (topBanner == null) {
      topBanner = new Sprite();
      topBanner.attach(menuIcons, 0);
    }
    if (bottomBanner == null) {
      bottomBanner = new Sprite();
      bottomBanner.attach(menuIcons, 1);
    }
    menuIcons.drawFrame(g, 0, 13, -8, 0);
    int h = uiSheet.getFrameHeight(16);
    uiSheet.drawFrame(g, 16 + courseTypes[courseIndex], 213, 63, 0);
    labelFont.setPalette(0);
    labelFont.drawString(g, getText(18), 50, 63 + h / 2, 6);
    labelFont.setPalette(0);
    titleFontAlias.drawString(g, getText(25 + courseTypes[courseIndex]), 218 + h / 2, h + 70, 3);
    menuIcons.drawFrame(g, 1, 214, 146, 0);
    labelFont.setPalette(0);
    labelFont.drawString(g, getText(58), 50, 146, 6);
    int w1 = menuIcons.getFrameWidth(1);
    labelFont.setPalette(0);
    labelFont.drawString(g, getText(63 + difficulty), 220 + w1 / 2 - 4, 145, 3);
    int w2 = menuIcons.getFrameWidth(2);
    menuIcons.drawFrame(g, 2, 204, 178, 0);
    labelFont.setPalette(0);
    labelFont.drawString(g, getText(346), 50, 178, 6);
    labelFont.setPalette(0);
    if (screenId == 55) {
      labelFont.drawString(g, getText(quickRaceOptionTexts[difficulty][levelIndex2]), 210 + w2 / 2 - 6, 178, 3);
    } else {
      labelFont.drawString(g, getText(raceOptionTexts[difficulty][levelIndex2]), 210 + w2 / 2 - 6, 177, 3);
    }
    // Record and completion marks are not drawn on screen 55.
    if (screenId != 55) {
      if (isRowFilled(courseIndex, difficulty)) {
        loadoutIcons.drawFrame(g, 69, 255, 147, 0);
      }
      // mapRoute holds 16 entries per mode and 4 per track, so track and variant must stay
      // below 4; mode 1, track 2, variant 3 is index 27.
      if (mapRoute[(difficulty << 4) + (courseIndex << 2) + levelIndex2] == 1) {
        loadoutIcons.drawFrame(g, 69, 262, 178, 0);
      }
    }
    int[] y = {63 + h / 2, 146, 178};
    for (int i = 0; i < 3; i++) {
      if (i == selectedOption) {
        if (i == 2) {
          bottomBanner.setPosition(204, y[i]);
          bottomBanner.advance();
          bottomBanner.render();
        } else if (i == 1) {
          // modeUnlocked keeps three entries per track; the moving cursor shows only when mode 1
          // is unlocked for this track, otherwise a fixed frame is drawn.
          if (modeUnlocked[courseIndex * 3 + 1] == 1) {
            topBanner.setPosition(213, y[i]);
            topBanner.advance();
            topBanner.render();
          } else {
            menuIcons.drawFrame(g, 10, 213, y[i], 0);
          }
        } else {
          topBanner.setPosition(213, y[i]);
          topBanner.advance();
          topBanner.render();
        }
      } else if (i == 2) {
        menuIcons.drawFrame(g, 6, 224, y[i], 0);
      } else {
        menuIcons.drawFrame(g, 5, 233, y[i], 0);
      }
    }
    // Sets bit 0 of the dirty flags, below the menu item bits that start at bit 4.
    dirtyFlags |= 1;
  }

  private static void drawMenuItem(Graphics g, int x, int y, int index, boolean selected) {
    // bits 4 and up of the dirty flags mark menu items to repaint
    int itemMask = 1 << (index + 4);
    if ((dirtyFlags & itemMask) != 0) {
      if (selected) {
        menuFrames.drawFrame(g, 2, x, y, 0);
      } else {
        menuFrames.drawFrame(g, 1, x, y, 0);
      }
      int textId = menuItemId(index);
      if (isItemDisabled(index)) {
        textId = 68;
      }
      titleFont.setPalette(0);
      int bulletHeight = menuFrames.getFrameHeight(1);
      titleFont.drawString(g, getText(textId), 160, y + bulletHeight / 2, 3);
      // Clearing the bit means the item is drawn once and then left alone until its bit is set
      // again.
      dirtyFlags &= ~itemMask;
    }
  }

  private static void removeMenuItem(int value) {
    int index;
    // Finds the first item with this id; if none matches, index ends at itemCount and the list is
    // unchanged.
    for (index = 0; index < itemCount && menuItemId(index) != value; index++) {}
    if (index < itemCount) {
      // Later items shift down one slot, and the old last slot keeps its value beyond itemCount.
      for (int i = index + 1; i < itemCount; i++) {
        optionFlags[i - 1] = optionFlags[i];
      }
      itemCount--;
    }
  }

  private static void openScreen(int screen, boolean fromPrevious) {
    // Both flags make the next draw rebuild the buffered background and trait panels.
    traitsDirty = true;
    pendingFade = true;
    if (!fromPrevious) {
      // A screen opened anew pushes the one it replaces (screenId and its selection are still the
      // outgoing screen's here); popScreen reopens that one with fromPrevious set, so it
      // pushes nothing.
      pushScreen();
    }
    screenId = screen;
    boolean adjustLimitAndScroll = true;
    boolean hasTitle = false;
    int itemHeight = -1;
    subtitleText = null;
    if (screen == 6) {
      menuTitle = getText(46);
      itemCount = 5;
      for (int i = 0; i < itemCount; i++) {
        setMenuItem(i, i + 47, false, false);
        itemLabels[i] = null;
      }
      itemHeight = 86;
      autoPlay = true;
      SoundPlayer.enqueueStop();
      detailIndex = 0;
      setSoftKeys(178, 177);
    } else if (screen == 18) {
      menuTitle = getText(55);
      itemCount = 7;
      for (int i = 0; i < itemCount; i++) {
        setMenuItem(i, i + 56, false, false);
        itemLabels[i] = null;
      }
      optionValues[0] = soundEnabled ? 66 : 67;
      optionValues[1] = cacheNoWrap ? 53 : 54;
      optionValues[2] = 63 + soundQueueHead;
      // Items 58 and 57 are removed on every visit, and their option values are set to -1.
      removeMenuItem(58);
      optionValues[2] = -1;
      removeMenuItem(57);
      optionValues[1] = -1;
      if (autoPlay) {
        if (!isFeatureUnlocked(1)) {
          // Removing an id that is already gone leaves the list unchanged, so this removal has no
          // further effect.
          removeMenuItem(57);
          optionValues[1] = -1;
        }
        removeMenuItem(58);
        optionValues[2] = -1;
        removeMenuItem(60);
        removeMenuItem(62);
      }
      if (noGameStarted[0] == 1 && noGameStarted[1] == 1) {
        removeMenuItem(61);
        removeMenuItem(62);
      }
      setSoftKeys(178, 177);
    } else if (screen == 7) {
      if (dialogType == 4) {
        menuTitle = getText(206);
      } else if (dialogType == 2) {
        menuTitle = getText(351);
      } else if (dialogType == 1) {
        menuTitle = getText(352);
      } else if (dialogType == 0) {
        menuTitle = getText(354);
      } else if (dialogType == 3) {
        menuTitle = getText(353);
      } else if (dialogType == 5) {
        menuTitle = getText(368 + selectedOption * 12 + (highlightedSlot << 1));
      } else if (dialogType == 6) {
        menuTitle = getText(369 + selectedOption * 12 + (highlightedSlot << 1));
      } else {
        menuTitle = getText(52);
      }
      itemCount = 2;
      setMenuItem(0, 53, false, false);
      setMenuItem(1, 54, false, false);
      hasTitle = true;
      setSoftKeys(178, 177);
    } else if (screen == 57) {
      if (gameMode == 2) {
        menuTitle = getText(201);
        subtitleText = getText(202);
      } else {
        menuTitle = getText(206);
        subtitleText = getText(207);
      }
      itemCount = 2;
      setMenuItem(0, 53, false, false);
      setMenuItem(1, 54, false, false);
      hasTitle = true;
      setSoftKeys(178, 177);
    } else if (screen == 8) {
      menuTitle = getText(5);
      itemCount = 2;
      setMenuItem(0, 53, false, false);
      setMenuItem(1, 54, false, false);
      hasTitle = true;
      aboutPanel.drawFrame(activeGraphics, 3, 0, 0, 0, 0, 0);
      setSoftKeys(178, -1);
    } else if (screen == 16) {
      aboutPanel.drawFrame(activeGraphics, 3, 0, 0, 0, 0, 0);
      if (loadingSheet != null) {
        loadingSheet = null;
      }
      autoPlay = false;
      releaseResources();
      selectionAnimOption = 111;
      menuTitle = getText(8);
      itemCount = 7;
      for (int i = 0; i < itemCount; i++) {
        setMenuItem(i, i + 10, false, false);
        itemLabels[i] = null;
      }
      // Item 13 stays only while canContinue is set, and item 14 only when a connection is
      // available.
      if (!unlocked) {
        removeMenuItem(13);
      }
      if (!Connection.isAvailable()) {
        removeMenuItem(14);
      }
      if (noGameStarted[0] == 1 && noGameStarted[1] == 1) {
        removeMenuItem(61);
      }
      // The main menu starts 320 pixels to the left and keeps its own selection, resetting it only
      // when not returning from screen 13 or 14.
      slideOffset = -320;
      adjustLimitAndScroll = false;
      showTitle = false;
      if (pendingState != 13 && pendingState != 14) {
        selectedOption = 0;
      }
      setSoftKeys(178, -1);
      if (menuItemIcons != null) {
        menuItemIcons.drawFrame(activeGraphics, 0, 0, 120, 0, 0, 0);
      }
    } else if (screen == 13) {
      menuTitle = getText(86);
      setSoftKeys(179, -1);
    } else if (screen == 60) {
      menuTitle = getText(59);
      setSoftKeys(-1, 177);
    } else if (screen == 61) {
      menuTitle = getText(60);
      setSoftKeys(-1, 177);
    } else if (screen == 62) {
      menuTitle = getText(61);
      setSoftKeys(-1, 177);
    } else if (screen == 51 || screen == 54) {
      itemCount = 4;
      for (int i = 0; i < itemCount; i++) {
        setMenuItem(i, i + 21, false, false);
        itemLabels[i] = null;
      }
      hasTitle = false;
      setSoftKeys(-1, 177);
    } else if (screen == 52) {
      itemCount = ballScaleSteps;
      for (int i = 0; i < itemCount; i++) {
        // The third argument is true when the track status is 0, or i lies past courseCount, and i
        // is not lastSlot.
        setMenuItem(i, i + 28, (i >= 0 && i < courseCount ? extractField(checksum, i) == 0 : true) && i != lastSlot, false);
        itemLabels[i] = null;
        // Every item gets bit 0x20000000 when the selected track has status 1 and loses it
        // otherwise; 0xdfffffff clears only that bit.
        boolean selectedDone = courseIndex >= 0 && courseIndex < courseCount ? extractField(checksum, courseIndex) == 1 : false;
        if (selectedDone) {
          optionFlags[i] |= 0x20000000;
        } else {
          optionFlags[i] &= 0xdfffffff;
        }
      }
      hasTitle = false;
      // scrollRow stays one below unlockLimit until courseUnlocked[2] is set.
      if (courseUnlocked[2] == 1) {
        scrollRow = unlockLimit;
      } else {
        scrollRow = unlockLimit - 1;
      }
      // The mode is checked against the current track before a locked track is reset to 0.
      if (modeUnlocked[courseIndex * 3 + difficulty] == 0) {
        difficulty = 0;
      }
      if (courseUnlocked[courseIndex] == 0) {
        courseIndex = 0;
      }
      // Mode 2 allows variants 0 to 2, the other modes 0 to 3.
      if (levelIndex2 > (difficulty == 2 ? 2 : 3)) {
        levelIndex2 = 0;
      }
      setSoftKeys(179, 177);
    } else if (screen == 55) {
      itemCount = 2;
      for (int i = 0; i < itemCount; i++) {
        itemLabels[i] = null;
      }
      hasTitle = false;
      if (courseUnlocked[2] == 1) {
        scrollRow = unlockLimit;
      } else {
        scrollRow = unlockLimit - 1;
      }
      if (modeUnlocked[courseIndex * 3 + difficulty] == 0) {
        difficulty = 0;
      }
      if (courseUnlocked[courseIndex] == 0) {
        courseIndex = 0;
      }
      if (levelIndex2 > 3) {
        levelIndex2 = 0;
      }
      setSoftKeys(179, 177);
      if (!autoPlay) {}
    } else if (screen == 63 || screen == 68) {
      itemCount = 4;
      hasTitle = false;
      currentSide = difficulty;
      if (screen == 63) {
        setSoftKeys(323, 177);
      }
      highlightedSlot = 0;
      animStep = 0;
      initUpgradeScreen();
    } else if (screen == 56) {
      itemCount = 3;
      hasTitle = false;
      phaseTicks = 0;
    } else if (screen == 64) {
      itemCount = 3;
      phaseTicks = 0;
      hasTitle = false;
    } else if (screen == 65) {
      itemCount = 2;
      hasTitle = false;
      setSoftKeys(178, 177);
    } else if (screen == 66) {
      itemCount = 4;
      hasTitle = false;
      phaseTicks = 0;
      setSoftKeys(-1, 177);
    } else if (screen == 67) {
      itemCount = 3;
      hasTitle = false;
      phaseTicks = 0;
      setSoftKeys(-1, 177);
    } else {
      setSoftKeys(178, 177);
    }
    if (adjustLimitAndScroll) {
      showTitle = hasTitle;
      dirtyFlags |= 0xffffff;
      selectedOption = 0;
      // Each item takes 16 pixels plus 12 in all; two items give 44 before any title is added.
      int boxHeight = (itemCount << 4) + 12;
      if (hasTitle) {
        titleFont.wrapText(menuTitle, 314, 0);
        // wrapText leaves its line count in SpriteSheet.lineBreaks[0], so the count is
        // read right after each call; 2 lines with height 14 and gap 2 give 39.
        titleHeight = SpriteSheet.lineBreaks[0] * (titleFont.getFontHeight() + titleFont.getLineSpacing()) + 7;
        boxHeight += titleHeight;
      }
      if (subtitleText != null) {
        labelFont.wrapText(subtitleText, 314, 0);
        boxHeight += SpriteSheet.lineBreaks[0] * (labelFont.getFontHeight() + labelFont.getLineSpacing()) + 5;
      }
      // A fixed height, as on screen 6, replaces the computed one.
      if (itemHeight != -1) {
        boxHeight = itemHeight;
      }
      int centerY = 120;
      scrollPosB = 0;
      scrollPosA = 0;
      prevScrollPosB = 0;
      prevScrollPosA = 0;
      boxCenterY = centerY;
      // The box is centered on y 120, half of the 240-pixel height.
      boxTop = centerY - boxHeight / 2;
      // grow the menu box open vertically and horizontally
      initPos(3, 0, 4, 0);
      initPos(3, boxHeight, 1, 512);
      initPos(2, 0, 4, 0);
      initPos(2, 320, 1, 512);
      scrollReverse = false;
    }
    setPhase(11);
    overlaySheet = null;
    if (screen == 7) {
      switch (dialogType) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
          selectedOption = 1;
          break;
        default:
          // This runs after currentSide was reset to 0, so these dialog types open with the
          // second item (54) selected.
          break;
      }
    }
    resetKeyRepeat();
    pendingScreen = -1;
    // Setting every bit makes all menu items and other regions repaint, replacing the narrower
    // mask set above.
    dirtyFlags = -1;
  }

  private static void openDialog(int type) {
    dialogType = type;
    // Its buttons are drawn with the menu sheets (titleSprites), which a hole load frees.
    loadMenuResources();
    openScreen(7, false);
    // dialogActive is set after openScreen has finished setting up the dialog.
    dialogActive = 1;
  }

  /**
   * Thresholds exist for indexes 0 to 5; any other index gives 0.
   */
  private static int scoreThreshold(int index) {
    int score = 0;
    switch (index) {
      case 0:
        score = 100;
        break;
      case 1:
        score = 20000;
        break;
      case 2:
        score = 40000;
        break;
      case 3:
        score = 60000;
        break;
      case 4:
        score = 80000;
        break;
      case 5:
        score = 100000;
        break;
      default:
        break;
    }
    return score;
  }

  private static void computeCappedStats() {
    partsBonus = 0;
    // itemEquipped (equipped items) and colorShifts (their stat steps) hold three groups of six
    // entries, so both need at least 18 elements.
    for (int j = 0; j < 3; j++) {
      for (int i = 0; i < 6; i++) {
        partsBonus += itemEquipped[j * 6 + i] * colorShifts[j * 6 + i];
      }
    }
    // each of the four 4-bit stats is capped at 6
    cappedStats = (short) (baseStats + partsBonus);
    // Each check compares one masked nibble with 6 in the same position and rewrites only that
    // nibble, keeping the other three through the mask.
    if ((cappedStats & 0xf000) > 24576) {
      cappedStats = (short) (0x6000 | cappedStats & 0xfff);
    }
    if ((cappedStats & 0xf00) > 1536) {
      cappedStats = (short) (0x600 | cappedStats & 0xf0ff);
    }
    if ((cappedStats & 0xf0) > 96) {
      cappedStats = (short) (0x60 | cappedStats & 0xff0f);
    }
    if ((cappedStats & 0xf) > 6) {
      cappedStats = (short) (6 | cappedStats & 0xfff0);
    }
  }

    // ---- from GameCanvas.26.java ----

    private static void initHoleIntro() {
        barX = 0;
        barY = 127;
        barWidth = 320;
        barHeight = 142;
        barMaxWidth = 60 + bannerOffset;
        distanceMarkerX = 0;
        barX = 60;
        barWidth = 227;
        distanceMarkerX = barMaxWidth;
        distanceMarkerY = 127 + absValue(holePicture.getModuleY(0, 0 + difficulty));
        // Positions are 16.16 fixed point: the shift drops the fraction and the extra shift halves
        // the gap. A raw gap of 600 << 16 gives a distance of 300.
        int distance = (teePos[1] - pinPos[1] >> 16) >> 1;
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
        runState = 1;
    }

    private static void updateRound() {
        // Each call slides the bars by 5, 5 and 10 pixels. The clamps below stop them at 60, 227
        // and barMaxWidth.
        barX += 5;
        barWidth -= 5;
        distanceMarkerX += 10;
        if (barX > 60) {
            barX = 60;
        }
        if (barWidth < 227) {
            barWidth = 227;
        }
        if (distanceMarkerX > barMaxWidth) {
            distanceMarkerX = barMaxWidth;
        }
        // Mode 2 draws the sprite mirrored. Its anchor then moves right by the width of the first
        // module of the current frame.
        if (courseTypes[courseIndex] == 2) {
            bar.setMirrored();
            bar.setPosition(barWidth + (bar.animation.getSheet().getModuleWidth(bar.animation.getSheet().frameModule(bar.animation.getFrame(), 0))), barHeight);
        }
        else {
            bar.clearMirrored();
            bar.setPosition(barWidth, barHeight);
        }
        bar.advance();
        // Clears bar and the layers so they can be reclaimed. After this, updateRound must not run
        // again until bar is reassigned, because the code above dereferences it.
        if (actionPressed) {
            playState = 0;
            setPhase(5);
            holeIntroShown = false;
            bar = null;
            gameLayer = null;
            smallFont = null;
            font = null;
            // Restores the base values from parStreak, birdieStreak and eagleStreak before leaving for
            // state 5.
            baseX = parStreak;
            baseY = birdieStreak;
            baseZ = eagleStreak;
            cueTimer = 0;
        }
        if ((barX > 60) || (barWidth < 227) || (distanceMarkerX > barMaxWidth)) {
            runState = 1;
        }
    }

    private static void processState() {
        if (selectedOption == 0) {
            switch (dialogType) {
                case 0:
                    quitRequested = true;
                    break;
                // Pops two screens before reloading the level. Cases 1 to 4 return early and skip
                // the persistData call after the switch.
                case 1:
                    popScreen();
                    popScreen();
                    startHole(true);
                    return;
                case 2:
                    currentMusic = -1;
                    releaseResources();
                    loadMenuResources();
                    selectedOption = 0;
                    labelFont.setPalette(4);
                    returnToMenu(true);
                    return;
                case 3: // reset the game
                    noGameStarted[0] = 1;
                    noGameStarted[1] = 1;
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
                    for (int i = 2; i < golferUnlocked.length; i++) {
                        golferUnlocked[i] = 0;
                    }
                    for (int i = 0; i < awardEarned.length; i++) {
                        awardEarned[i] = 0;
                    }
                    confirmLock = true;
                    bossDefeated = true;
                    for (int i = 0; i < 2; i++) {
                        savedRound[i] = 0;
                        for (int j = 0; j < modeProgress[i].length; j++) {
                            modeProgress[i][j] = 0;
                        }
                    }
                    careerMoney = 0;
                    levelIndex2 = 0;
                    difficulty = 0;
                    courseIndex = 0;
                    resetProgress(true);
                    popScreen();
                    return;
                case 4:
                    loadStage(-1, -1, true);
                    // the saved golfer's sheet, as screen 57's resume loads it
                    setLayer(0, 9 + golferIndex, 0, 262144);
                    setPhase(3);
                    return;
                // Spends the chosen amount and marks the picked cell. It then makes highlightedSlot
                // the only active entry in its row of six.
                case 5:
                    popScreen();
                    careerMoney -= trajectoryIndex;
                    statCounters[6] = careerMoney;
                    itemOwned[(selectedOption * 6) + highlightedSlot] = 1;
                    for (int i = 0; i < 6; i++) {
                        if (i == highlightedSlot) {
                            itemEquipped[(selectedOption * 6) + i] = 1;
                        }
                        else {
                            itemEquipped[(selectedOption * 6) + i] = 0;
                        }
                    }
                    computeCappedStats();
                    sideStats[currentSide] = cappedStats;
                    dirtyFlags = -1;
                    // Copies 18 entries into modeProgress[1] at offsets 42..59 and 60..77.
                    // modeProgress[1] needs at least 78 slots, and itemOwned and itemEquipped need at
                    // least 18. itemOwned are copied only in mode 2, but itemEquipped always are.
                    for (int i = 0; i < 18; i++) {
                        if (gameMode == 2) {
                            modeProgress[1][i + 42] = itemOwned[i];
                        }
                        modeProgress[1][i + 60] = itemEquipped[i];
                    }
                    persistData(true);
                    if (confirmLock) {
                        // Text id is 369 + selectedOption*12 + highlightedSlot*2. With selectedOption 0 and
                        // highlightedSlot 2 this gives 373. When confirmLock is set, text 340 is
                        // appended and Integer.MAX_VALUE replaces 40 in the last argument.
                        showMessageBox(getText(369 + (selectedOption * 12) + (highlightedSlot << 1)) + "\n" + getText(340),
                                null, 0, 120, 3, false, 0x7fffffff);
                        return;
                    }
                    showMessageBox(getText(369 + (selectedOption * 12) + (highlightedSlot << 1)), null, 0, 120, 3, true, 40);
                    return;
                // Unlike case 5, this copies active flags only in mode 2. It breaks instead of
                // returning, so the persistData call after the switch runs.
                case 6:
                    popScreen();
                    for (int i = 0; i < 6; i++) {
                        if (i == highlightedSlot) {
                            itemEquipped[(selectedOption * 6) + i] = 1;
                        } else {
                            itemEquipped[(selectedOption * 6) + i] = 0;
                        }
                    }
                    computeCappedStats();
                    sideStats[currentSide] = cappedStats;
                    dirtyFlags = -1;
                    for (int i = 0; i < 18; i++) {
                        if (gameMode == 2) {
                            modeProgress[1][i + 60] = itemEquipped[i];
                        }
                    }
                    break;
                default:
                    return;
            }
            persistData(true);
            return;
        }
        switch (dialogType) {
            // Opens screen 52 and returns without popScreen.
            case 4:
                openScreen(52, true);
                return;
            case 5:
                detailIndex = 1;
                break;
        }
        // actionLock is held only for the duration of this popScreen call.
        actionLock = true;
        popScreen();
        actionLock = false;
    }

    private static void returnToMenu(boolean showFullImage) {
        releaseResources();
        if (soundEnabled) {
            bonusPending = true;
        }
        persistData(true);
        screenStackTop = 1;
        popScreen();
        actionLock = false;
        // Keeps selectedOption inside the menu after a restart.
        if (selectedOption >= itemCount) {
            selectedOption = 0;
        }
    }

    private static void drawIntro(Graphics graphics) {
        if (phaseTicks == -1) {
            menuItemIcons.setPalette(0);
            menuItemIcons.drawFrame(activeGraphics, 1, 0, 120, 0, 0, 0);
            labelFont.setPalette(0);
        }
        setClipRect(graphics, 0, 0, 320, 240);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        setBandFillColor(0xb0002048);
        drawTiledBackground(graphics, 0, 200, 320, 14);
        bodyFont.setPalette(1);
        if (phaseTicks >= 1 && phaseTicks < 30) {
            // 0 to 3 dots are appended, counted from phaseTicks.
            int dotCount = phaseTicks / 6 % 4;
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
        menuFrames.drawFrame(graphics, 0, 160, 240 - menuFrames.getFrameHeight(0) - 3, 0, 0, 0);
    }

    private static void loadMenuResources() {
        System.gc();
        if (backdropPixels != null) {
            backdropPixels = null;
        }
        // Loading happens only while smallFont is null. Sprites that already exist are kept,
        // except loadoutIcons, which is released and loaded again.
        if (smallFont == null) {
            // The resource must be open before the loads and is closed after them. cheatMode is
            // true only between those two points.
            openPack("/1");
            cheatMode = true;
            if (menuItemIcons == null) {
                menuItemIcons = loadSprite(2, 1, false, false);
            }
            if (menuIcons == null) {
                menuIcons = loadSprite(4, 1, false, false);
            }
            loadoutIcons.release(0, 1);
            loadoutIcons.release(0, 2);

            loadoutIcons = null;
            loadoutIcons = loadSprite(5, 1, true, true);
            if (titleSprites == null) {
                titleSprites = loadSprite(3, 1, false, false);
            }
            if (font == null) {
                font = loadSprite(17, 1, false, true);
            }
            if (smallFont == null) {
                smallFont = loadSprite(16, 1, false, true);
            }
            closeResource();
            cheatMode = false;
        }
    }

    private static void computeScrollStart() {
        // The four detail screens start their text at x = 4. All other screens start at the
        // centre, x = 160.
        cursorScroll = ((screenId == 56) || (screenId == 64) || (screenId == 67) || (screenId == 66)) ? 4 : 160;
    }

    private static void drawHelpBar(Graphics graphics, int y) {
        int helpTextId = 0;
        if ((screenId == 56) || (screenId == 64)) {
            // Each selectedOption owns a block of 13 text ids starting at 249. For example, selectedOption 1,
            // detailIndex 1, highlightedSlot 2 and shopItemUnlocked[4] = 0 give 249+1+13+4+0 = 267.
            helpTextId = detailIndex == 0 ? 249 + (selectedOption * 13) : 249 + detailIndex + (selectedOption * 13) + (highlightedSlot << 1) + ((highlightedSlot > 0)
                    ? shopItemUnlocked[selectedOption + (((highlightedSlot - 1) * 3))] : 1);
        } else if (screenId == 66) {
            helpTextId = 288 + selectedOption;
        } else if (screenId == 67) {
            helpTextId = 292 + ((animStep * 3) + selectedOption);
        } else {
            // Maps menuItemId(selectedOption) to a help text id, with 188 as the fallback.
            switch (menuItemId(selectedOption)) {
                case 56:
                    helpTextId = 243;
                    break;
                case 57:
                    helpTextId = 244;
                    break;
                case 58:
                    helpTextId = 245;
                    break;
                case 59:
                    helpTextId = 246;
                    break;
                case 15:
                    helpTextId = 184;
                    break;
                case 11:
                    helpTextId = 181;
                    break;
                case 10:
                    helpTextId = 180;
                    break;
                case 61:
                    helpTextId = 248;
                    break;
                case 62:
                    helpTextId = 247;
                    break;
                case 12:
                    helpTextId = 182;
                    break;
                case 13:
                    helpTextId = 183;
                    break;
                case 60:
                    helpTextId = 185;
                    break;
                case 16:
                    helpTextId = 186;
                    break;
                default:
                    helpTextId = 188;
                    break;
            }
        }
        // Resets the scroll position only when the help text changes, so the same text keeps
        // scrolling across frames.
        if (lastHelpId != helpTextId) {
            lastHelpId = helpTextId;
            computeScrollStart();
        }
        graphics.setColor(8266);
        graphics.fillRect(0, y - 10, 320, 15);
        if (lastHelpId < 0) {
            return;
        } else {
            String helpText = getText(lastHelpId);
            bodyFont.setPalette(1);
            bodyFont.measure(helpText);
            // The text sits at y - 3, 7 px below the bar's top edge at y - 10.
            y += 7;
            // The text is centred when it fits, otherwise it scrolls.
            if (SpriteSheet.lastWidth < 315) {
                bodyFont.drawString(graphics, helpText, 160 + (screenId == 67 || screenId == 66 ? 0 : (screenId != 18 ? 0 : 6)),
                        y - 10, 3);
            } else {
                bodyFont.drawString(graphics, helpText, 0 + cursorScroll, y - 10, 6);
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
    private static void scrollText(int width) {
        cursorScroll -= 2;
        if (cursorScroll < -width) {
            cursorScroll = 320;
        }
    }

    private static String getShortPlayerName(int unitIndex) {
        String labelText = getPlayerName(unitIndex);
        // The measured width is that of the text before stripPrefix, and it is left in
        // SpriteSheet.lastWidth.
        bodyFont.measure(labelText);
        return stripPrefix(labelText);
    }

    private static String getValueText(int unitIndex) {
        return formatSignedNumber(totalToPar[unitIndex]);
    }

    private static void drawSummary(Graphics graphics) {
        titleFont.setPalette(0);
        titleFont.drawString(graphics, getText(358), 160, 23, 3);
        uiSheet.drawFrame(graphics, 23, 14, 0, 0);
        labelFont.setPalette(0);
        labelFont.drawString(graphics, getText(350) + " " + getText(17) + " " + (levelIndex2 + 1), 80, 78, 3);
        labelFont.setPalette(0);
        labelFont.drawString(graphics, getText(25 + courseTypes[courseIndex]), 80, 60, 3);
        int parTotal = 0;
        // Sums depth + 1 entries starting one before the slot's start value. With a start of 3 and
        // depth 2, hole runs over 2, 3 and 4.
        int hole = careerStages[roundDifficulty][col][1] - 1;
        while (hole <= (careerStages[roundDifficulty][col][1] + depth) - 1) {
            parTotal += getPar(courseIndex, hole);
            hole++;
        }
        labelFont.drawString(graphics, getText(428) + " " + parTotal, 260, 75, 3);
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
            labelFont.drawString(graphics, getShortPlayerName(rankOrder), 120, 110 + (unitIndex * 23), 3);
            if (totalToPar[rankOrder] < 0) {
                labelFont.setPalette(2);
            } else if (totalToPar[rankOrder] > 0) {
                labelFont.setPalette(3);
            } else {
                labelFont.setPalette(0);
            }
            labelFont.drawString(graphics, getValueText(rankOrder), 200, 110 + (unitIndex * 23), 10);
            labelFont.setPalette(0);
            labelFont.drawString(graphics, formatThousands(roundPoints[rankOrder]), 270, 110 + (unitIndex * 23), 10);
        }
    }

    private static void drawRoster(Graphics graphics) {
        int rowLength = 10;
        titleFont.setPalette(0);
        titleFont.drawString(graphics, getText(358), 160, 22, 3);
        uiSheet.drawFrame(graphics, 8, 15, -4, 0);
        labelFont.setPalette(0);
        labelFont.drawString(graphics, getText(17), 52, 60, 3);
        labelFont.drawString(graphics, getShortPlayerName(0), 54, 78, 3);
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
        // third. column picks the cell.
        for (int place = 0; place <= depth; place++) {
            int column = roundHoleAt(place);
            if (scoreCard[0][place] < 0) {
                labelFont.setPalette(2);
            } else if (scoreCard[0][place] > 0) {
                labelFont.setPalette(3);
            } else {
                labelFont.setPalette(0);
            }
            if (column < 6) {
                labelFont.drawString(graphics, formatSignedNumber(scoreCard[0][place]), (column * 24) + 152, 78, 3);
            } else if (column < rowLength + 6) {
                labelFont.drawString(graphics, formatSignedNumber(scoreCard[0][place]), (((column - 6) * 24) + 56), 126, 3);
            } else {
                labelFont.drawString(graphics, formatSignedNumber(scoreCard[0][place]), (((column - (rowLength + 6)) * 24) + 56), 173, 3);
            }
        }
        labelFont.setPalette(0);
        labelFont.drawString(graphics, getText(92), 213, 155, 3);
        // roundPoints uses the opposite palettes to totalToPar: negative values get 3 and
        // positive values get 2.
        if (roundPoints[0] < 0) {
            labelFont.setPalette(3);
        } else if (roundPoints[0] > 0) {
            labelFont.setPalette(2);
        }
        labelFont.drawString(graphics, formatThousands(roundPoints[0]), 213, 173, 3);
        labelFont.setPalette(0);
        labelFont.drawString(graphics, getText(93), 133, 155, 3);
        if (totalToPar[0] < 0) {
            labelFont.setPalette(2);
        } else if (totalToPar[0] > 0) {
            labelFont.setPalette(3);
        }
        labelFont.drawString(graphics, getValueText(0), 133, 173, 3);
    }

    private static void drawTable(Graphics graphics) {
        titleFont.setPalette(0);
        titleFont.drawString(graphics, getText(358), 160, 22, 3);
        uiSheet.drawFrame(graphics, 9, 6, -3, 0);
        // holesInRound must be non-zero. A value of 4 gives 39 px cells with 8 px gaps.
        int cellWidth = 156 / holesInRound;
        int rowY = 55;
        bodyFont.setPalette(1);
        bodyFont.drawString(graphics, getText(90), 52, rowY, 17);
        labelFont.setPalette(1);
        int j = 0;
        while (j < 5) {
            // Column labels read 1..9 on level 3 and 10..18 otherwise.
            labelFont.drawString(graphics, "" + ((j + 1) + (courseIndex == 3 ? 0 : 9)), (j * 27) + 143, rowY + 5, 3);
            j++;
        }
        int i = 0;
        while (i < 4) {
            labelFont.drawString(graphics, "" + ((i + 5 + 1) + (courseIndex == 3 ? 0 : 9)), (i * 27) + 53, 128, 3);
            i++;
        }
        labelFont.drawString(graphics, getText(93), 195, 128, 3);
        labelFont.drawString(graphics, getText(92), 261, 128, 3);
        rowY += 20;
        bodyFont.setPalette(1);
        int row = 0;
        while (row < 2) {
            labelFont.setPalette(0);
            labelFont.drawString(graphics, row == 0 ? getShortPlayerName(row) : getText(429), 55, rowY, 17);
            int place = 0;
            while (place <= depth) {
                if (scoreCard[row][place] < 0) {
                    labelFont.setPalette(2);
                } else if (scoreCard[row][place] > 0) {
                    labelFont.setPalette(3);
                } else {
                    labelFont.setPalette(0);
                }
                // The first 5 entries share the name row. Later entries go 70 px lower (5 * 14),
                // starting back at x 46.
                if (place < 5) {
                    labelFont.drawString(graphics, formatSignedNumber(scoreCard[row][place]), 136 + (place * (cellWidth + 8)) + (cellWidth / 2), rowY, 17);
                } else {
                    labelFont.drawString(graphics, formatSignedNumber(scoreCard[row][place]), 46 + ((place - 5) * (cellWidth + 8)) + (cellWidth / 2), rowY + (5 * 14), 17);
                }
                place++;
            }
            labelFont.setPalette(0);
            labelFont.drawString(graphics, formatSignedNumber(totalToPar[row]), 195, rowY + (5 * 14), 17);
            if (roundPoints[row] < 0) {
                labelFont.setPalette(3);
            } else if (roundPoints[row] > 0) {
                labelFont.setPalette(2);
            }
            labelFont.drawString(graphics, formatThousands(roundPoints[row]), 261, rowY + (5 * 14), 17);
            rowY += 14;
            row++;
        }
        graphics.setColor(0xcccccc);
    }

    private static void drawHelpPage(Graphics graphics) {
        // A value of 0 skips drawing. Every completed draw sets it back to -1.
        if (dirtyFlags == 0) {
            return;
        }
        labelFont.setPalette(0);
        labelFont.drawString(graphics, menuTitle, 160, 18, 3);
        bodyFont.setPalette(1);
        // There are 26 pages, with helpPage counting from 0.
        bodyFont.drawString(graphics, "" + (helpPage + 1) + "/" + 26, 160, 40, 3);
        spriteSheets[15].drawFrame(graphics, 58, 130, 40, 0, 0, 0);
        spriteSheets[15].drawFrame(graphics, 59, 190, 40, 0, 0, 0);
        drawClipped(graphics, 1, 52, 318, 160);
        String helpText = "";
        int textX;
        int textY;
        int textAnchor;
        if (helpPage >= 14 && helpPage < 20) {
            // Each page shows two texts.
            int msgId = 74 + ((helpPage - 14) << 1);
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
        } else if (helpPage >= 20) {
            if (helpPage == 20) {
                helpText = getText(226);
            } else {
                // Page 20 uses text 226. Later pages map to 334 onward, so page 25 gives 338.
                helpText = getText(helpPage - 20 - 1 + 334);
            }
            textX = 160;
            textY = 132;
            textAnchor = 3;
        } else {
            helpText = getText(212 + helpPage);
            int layoutRow;
            // Pages past 6 reuse layout row 6 of helpPageLayout, which holds x, y and anchor.
            if (helpPage > 6) {
                layoutRow = 6;
            } else {
                layoutRow = helpPage;
            }
            textX = helpPageLayout[layoutRow][0];
            textY = helpPageLayout[layoutRow][1];
            textAnchor = helpPageLayout[layoutRow][2];
        }
        // Wraps to 308 px, which leaves a 6 px margin on each side.
        short[] lines = bodyFont.wrapText(helpText, 320 - 12, 0);
        bodyFont.setPalette(1);
        bodyFont.drawWrappedText(graphics, helpText, lines, textX, textY, 0, -1, textAnchor);
        switch (helpPage) {
            case 0:
                drawSpriteCentered(graphics, 24, 170, 166);
                sprites[0].animation.getSheet().drawFrame(graphics, 1, 125, 166, 0);
                drawPowerDial(25, 90);
                spriteSheets[15].drawFrame(graphics, 23, 265, 168, 0, 0, 0);
                break;
            case 1:
                drawSpriteCentered(graphics, 24, 170, 151);
                sprites[0].animation.getSheet().drawFrame(graphics, 1, 125, 151, 0);
                spriteSheets[15].drawFrame(graphics, 73, 31, 120, 0, 0, 0);
                spriteSheets[15].drawFrame(graphics, 74, 289, 120, 0, 0, 0);
                break;
            case 2:
                drawSpriteCentered(graphics, 24, 236, 166);
                sprites[0].animation.getSheet().drawFrame(graphics, 1, 191, 166, 0);
                drawPowerDial(91, 90);
                spriteSheets[15].drawFrame(graphics, 74, 58, 95, 0, 0, 0);
                break;
            case 3:
                drawSpriteCentered(graphics, 24, 236, 151);
                sprites[0].animation.getSheet().drawFrame(graphics, 1, 191, 151, 0);
                drawPowerDial(91, 90);
                break;
            case 4:
                drawSpriteCentered(graphics, 24, 170, 151);
                sprites[0].animation.getSheet().drawFrame(graphics, 1, 125, 151, 0);
                drawPowerBar(graphics, 0, -37);
                spriteSheets[15].drawFrame(graphics, 76, 180, 155, 0, 0, 0);
                break;
            case 5:
                drawSpriteCentered(graphics, 6, 160, 105);
                spriteSheets[15].drawFrame(graphics, 73, 130, 105, 0, 0, 0);
                spriteSheets[15].drawFrame(graphics, 74, 190, 105, 0, 0, 0);
                spriteSheets[15].drawFrame(graphics, 75, 160, 75, 0, 0, 0);
                spriteSheets[15].drawFrame(graphics, 76, 160, 135, 0, 0, 0);
                break;
            default:
                break;
        }
        // Restores the full-screen clip set by drawClipped above, so later drawing is not cut off.
        graphics.setClip(0, 0, 320, 240);
        dirtyFlags = -1;
    }

    // ---- from GameCanvas.27.java ----

    private static void drawHoleIntro(Graphics g) {
        setClipRect(g, 0, 0, 320, 240);
        aboutPanel.drawFrame(g, 3, 0, 0, 0, 0, 0);
        if (courseTypes[courseIndex] == 2) {
            holePicture.drawFrame(g, 0, barX + bannerOffset, barY, 1, 0, 0);
        } else {
            holePicture.drawFrame(g, 0, barX, barY, 0, 0, 0);
        }
        bar.advance();
        // Centres the image: a width of 200 gives (320 - 200) / 2 = 60.
        int x = (320 - smallFont.getFrameWidth(1 + courseTypes[courseIndex])) / 2;
        smallFont.drawFrame(g, 1 + courseTypes[courseIndex], x, 45, 0, 0, 0);
        for (int i = 0; i <= barCount; i++) {
            drawDistanceMark(g, i, distanceMarkerX, distanceMarkerY - barStep * i);
        }
        // The header appears only once barX reaches 60.
        if (barX >= 60) {
            drawHeader(g, depth, 5, 5, 310, 34);
        }
        // blink the prompt at the bottom of the screen
        if (tickCounter % 12 < 6) {
            labelFont.setPalette(0);
            final String pressFire = getText(172);
            labelFont.wrapText(pressFire, 310, 0);
            labelFont.drawWrappedText(g, pressFire, SpriteSheet.lineBreaks, 160, 235, 0, -1, 33);
        }
    }
    private static void drawDistanceMark(Graphics g, int barIndex, int x, int y) {
        g.setColor(barColors[barIndex]);
        g.fillRect(x, y, 10, 1);
        g.fillRect(x + 10 + 1, y, 20, 1);
        g.fillRect(x + 10 + 20 + 2, y, 30, 1);
        g.fillRect(x + 10 + 20 + 3, y, 26, 1);
        g.fillRect(x + 10 + 20 + 3 + 26, y - 1, 3, 3);
        labelFont.setPalette(0);
        // With bars closer than 10 pixels only bar 0 gets a label, drawn above its line; the top
        // bar, barIndex equal to barCount, still takes the full path below.
        if (barStep < 10 && barIndex != barCount) {
            if (barIndex == 0) {
                labelFont.drawString(g, formatCountLabel(barIndex * 100), x + 26 + 50 - 2 + 29, y - 5, 24);
            }
            return;
        }
        if (barIndex == 0) {
            labelFont.drawString(g, formatCountLabel(barIndex * 100), x + 26 + 50 - 2 + 29, y + 5, 40);
            return;
        }
        // Labels count in hundreds, e.g. bar 3 shows formatCountLabel(300).
        labelFont.drawString(g, formatCountLabel(barIndex * 100), x + 10 + 20 + 3 + 26 + 50, y + 5, 40);
    }
    private static void drawHeader(Graphics g, int row, int x, int y, int width, int height) {
        // In mode 0 the header shows the chosen target for the given row, otherwise courseIndex.
        final int course = (gameMode == 0) ? chosenTargets[row] : courseIndex;
        final int hole = roundHoleAt(row);
        drawClipped(g, 5, 5, 310, 34);
        labelFont.setPalette(0);
        labelFont.drawString(g, getText(25 + courseTypes[course]), 160, 9, 17);
        labelFont.setPalette(3);
        String label = getText(hole + 28);
        if (holeIntroShown) {
            label = new StringBuffer().append(label).append("  ").append(formatCountLabel(distanceBetween(pinPos, teePos))).toString();
            label = new StringBuffer().append(label).append("  ").append(getText(156)).append(" ").append(getPar(course, hole)).toString();
        }
        labelFont.drawString(g, label, 160, 24, 17);
    }
    private static void setBandFillColor(int color) {
        if (palette == null) {
            // 256 ints form one 16x16 tile for drawTiledBackground.
            palette = new int[256];
        }
        // Only the first entry is checked, which relies on the array holding one value throughout.
        if (palette[0] != color) {
            for (int i = 0; i < palette.length; ++i) {
                palette[i] = color;
            }
        }
    }
    private static void drawTiledBackground(Graphics g, int x, int y, int width, int height) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // The clip is narrowed to the current clip within the 320 pixel wide band from y of the
        // given height, and restored after drawing; x and width are not used.
        g.setClip((clipX < 0) ? 0 : clipX, (y > clipY) ? y : clipY, ((320 < clipX + clipWidth) ? 320 : (clipX + clipWidth)) - ((clipX < 0) ? 0 : clipX), ((y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - ((y > clipY) ? y : clipY));
        for (int i = 0; i < 320; i += 16) {
            // Tiles step by 16 pixels; a last row overhanging the band is cut off by the clip.
            for (int j = y; j < height + y; j += 16) {
                g.drawRGB(palette, 0, 16, i, j, 16, 16, true);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    private static void persistData(boolean save) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        if (save) {
            // byte 0 is the save format version
            (GameCanvas.saveData = new byte[saveSize])[0] = 3;
            GameCanvas.saveData[1] = (byte) (clicked ? 1 : 0);
            GameCanvas.saveData[2] = (byte) difficulty;
            // Only a level of exactly 1 is kept as 1; any other value is saved as 0.
            GameCanvas.saveData[3] = (byte) ((noGameStarted[0] == 1) ? 1 : 0);
            GameCanvas.saveData[4] = (byte) ((noGameStarted[1] == 1) ? 1 : 0);
            GameCanvas.saveData[5] = (byte) (bossDefeated ? 1 : 0);
            GameCanvas.saveData[6] = golferNumber;
            GameCanvas.saveData[7] = (byte) (confirmLock ? 1 : 0);
            final byte[] saveData = GameCanvas.saveData;
            final int n = 8;
            final short baseStats = GameCanvas.baseStats;
            // Low byte goes to 8 and high byte to 9, matching the read on load.
            saveData[n] = (byte) baseStats;
            final byte[] saveData2 = GameCanvas.saveData;
            final short baseChecksum2 = GameCanvas.baseStats;
            saveData2[9] = (byte) (baseChecksum2 >>> 8);
            writeIntLE(GameCanvas.saveData, 10, careerMoney);
            writeIntLE(GameCanvas.saveData, 14, golferRoundPoints);
            for (int i = 0; i < 27; ++i) {
                GameCanvas.saveData[i + 18] = awardEarned[i];
            }
            for (int j = 0; j < 48; ++j) {
                GameCanvas.saveData[j + 45] = mapRoute[j];
            }
            for (int k = 0; k < 4; ++k) {
                GameCanvas.saveData[k + 93] = golferUnlocked[k];
            }
            for (int l = 0; l < 4; ++l) {
                GameCanvas.saveData[l + 97] = courseUnlocked[l];
            }
            // courseUnlocked holds 3 bytes per entry starting at byte 101, so this block ends at 101 + 3
            // * courseCount; every offset field used below must lie past that.
            for (int n2 = 0; n2 < courseCount; ++n2) {
                for (int n3 = 0; n3 < 3; ++n3) {
                    GameCanvas.saveData[101 + n2 * 3 + n3] = modeUnlocked[n2 * 3 + n3];
                }
            }
            GameCanvas.saveData[offsetStatus] = careerStatus;
            writeIntLE(GameCanvas.saveData, offsetChecksum, checksum);
            for (int n4 = 0; n4 < courseCount; ++n4) {
                writeIntLE(GameCanvas.saveData, offsetScores + (n4 << 2), packedRows[n4]);
            }
            for (int n5 = 0; n5 < courseCount; ++n5) {
                writeIntLE(GameCanvas.saveData, offsetTimes + (n5 << 2), timeLimits[n5]);
            }
            for (int n6 = 0; n6 < courseCount; ++n6) {
                writeIntLE(GameCanvas.saveData, offsetLives + (n6 << 2), mapHistory[n6]);
            }
            for (int n7 = 0; n7 < courseCount; ++n7) {
                for (int n8 = 0; n8 < 3; ++n8) {
                    writeIntLE(GameCanvas.saveData, offsetRecords + 4 * (n7 * 3 + n8), cellTimes[n7][n8]);
                }
            }
            for (int n9 = 0; n9 < 9; ++n9) {
                writeIntLE(GameCanvas.saveData, offsetTiles + n9 * 4, statCounters[n9]);
            }
            GameCanvas.saveData[offsetFlags] = (byte) ((savedRound[0] == 1) ? 1 : 0);
            GameCanvas.saveData[offsetFlags + 1] = (byte) ((savedRound[1] == 1) ? 1 : 0);
            for (int n10 = 0; n10 < 182; ++n10) {
                // Stats take one byte each, so only values from -128 to 127 survive. On load the
                // byte is sign-extended, e.g. 200 is saved as 0xC8 and reads back as -56.
                GameCanvas.saveData[offsetRows + n10] = (byte) modeProgress[0][n10];
                GameCanvas.saveData[offsetRows + n10 + 182] = (byte) modeProgress[1][n10];
            }
            final int n11 = 18 * courseCount;
            for (int n12 = 0; n12 < 4; ++n12) {
                for (int n13 = 0; n13 < n11; ++n13) {
                    // Each of the 4 path rows takes 18 * courseCount bytes, so row 2 starts at
                    // offsetMatrix + 36 * courseCount. Values are cut to one byte like the city
                    // stats.
                    GameCanvas.saveData[offsetMatrix + n12 * n11 + n13] = (byte) bestHoleToPar[n12][n13];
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
            resetProgress(false);
            try {
                recordStore = RecordStore.openRecordStore("PG09", true);
                recordEnumeration = recordStore.enumerateRecords(null, null, false);
                if (recordEnumeration.hasNextElement()) {
                    GameCanvas.saveData = recordStore.getRecord(recordEnumeration.nextRecordId());
                    final byte b = GameCanvas.saveData[0];
                    // Only a record with version 3 and exactly saveSize bytes is applied. Any
                    // other record leaves every field as resetProgress(false) left it, so a layout
                    // change must move the version byte and saveSize together.
                    if (b == 3 && GameCanvas.saveData.length == saveSize) {
                        clicked = (GameCanvas.saveData[1] == 1);
                        difficulty = GameCanvas.saveData[2];
                        noGameStarted[0] = GameCanvas.saveData[3];
                        noGameStarted[1] = GameCanvas.saveData[4];
                        bossDefeated = (GameCanvas.saveData[5] == 1);
                        golferNumber = GameCanvas.saveData[6];
                        confirmLock = (GameCanvas.saveData[7] == 1);
                        final byte[] saveData3 = GameCanvas.saveData;
                        final int n14 = 8;
                        // The two bytes are joined low byte first and cast back to short, so the
                        // value written at bytes 8 and 9 reads back unchanged, sign included.
                        baseStats = (short) ((saveData3[8] & 0xFF) | (saveData3[9] & 0xFF) << 8);
                        careerMoney = readIntLE(GameCanvas.saveData, 10);
                        golferRoundPoints = readIntLE(GameCanvas.saveData, 14);
                        for (int n15 = 0; n15 < 27; ++n15) {
                            awardEarned[n15] = GameCanvas.saveData[n15 + 18];
                        }
                        for (int n16 = 0; n16 < 48; ++n16) {
                            mapRoute[n16] = GameCanvas.saveData[n16 + 45];
                        }
                        for (int n17 = 0; n17 < 4; ++n17) {
                            golferUnlocked[n17] = GameCanvas.saveData[n17 + 93];
                        }
                        for (int n18 = 0; n18 < 4; ++n18) {
                            courseUnlocked[n18] = GameCanvas.saveData[n18 + 97];
                        }
                        for (int n19 = 0; n19 < courseCount; ++n19) {
                            for (int n20 = 0; n20 < 3; ++n20) {
                                modeUnlocked[n19 * 3 + n20] = GameCanvas.saveData[101 + n19 * 3 + n20];
                            }
                        }
                        careerStatus = GameCanvas.saveData[offsetStatus];
                        checksum = readIntLE(GameCanvas.saveData, offsetChecksum);
                        for (int n21 = 0; n21 < courseCount; ++n21) {
                            packedRows[n21] = readIntLE(GameCanvas.saveData, offsetScores + (n21 << 2));
                        }
                        for (int n22 = 0; n22 < courseCount; ++n22) {
                            timeLimits[n22] = readIntLE(GameCanvas.saveData, offsetTimes + (n22 << 2));
                        }
                        for (int n23 = 0; n23 < courseCount; ++n23) {
                            mapHistory[n23] = readIntLE(GameCanvas.saveData, offsetLives + (n23 << 2));
                        }
                        for (int n24 = 0; n24 < courseCount; ++n24) {
                            for (int n25 = 0; n25 < 3; ++n25) {
                                cellTimes[n24][n25] = readIntLE(GameCanvas.saveData, offsetRecords + 4 * (n24 * 3 + n25));
                            }
                        }
                        for (int n26 = 0; n26 < 9; ++n26) {
                            statCounters[n26] = readIntLE(GameCanvas.saveData, offsetTiles + n26 * 4);
                        }
                        savedRound[0] = GameCanvas.saveData[offsetFlags];
                        savedRound[1] = GameCanvas.saveData[offsetFlags + 1];
                        for (int n27 = 0; n27 < 182; ++n27) {
                            modeProgress[0][n27] = GameCanvas.saveData[offsetRows + n27];
                            modeProgress[1][n27] = GameCanvas.saveData[offsetRows + 182 + n27];
                        }
                        final int n28 = 18 * courseCount;
                        for (int n29 = 0; n29 < 4; ++n29) {
                            for (int n30 = 0; n30 < n28; ++n30) {
                                bestHoleToPar[n29][n30] = GameCanvas.saveData[offsetMatrix + n29 * n28 + n30];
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
            openScreen(16, true);
            if (!Connection.isSuccess()) {
                // selectedOption becomes 3 on failure and 4 on success.
                selectedOption = 3;
                return;
            }
            selectedOption = 4;
        } catch (Exception value) {
            value.printStackTrace();
        }
    }
    private static void onStartPressed() {
        if (fireHeld) {
            if (extendedMenu) {
                SoundPlayer.enqueueStop();
                initCursors();
                setPhase(13);
                // The unlock is saved at once so it survives a restart.
                unlocked = true;
                persistData(true);
                Connection.showMessage(getText(70), 0);
            } else {
                bonusPending = true;
                openScreen(16, true);
                selectedOption = 3;
            }
        }
    }
    private static void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        final int savedPalette = bodyFont.getPalette();
        hintText = getText(229);
        final short[] lines = bodyFont.wrapText(hintText, 310, 0);
        bodyFont.setPalette(1);
        bodyFont.drawWrappedText(graphics, hintText, lines, 160, 120, 0, -1, 3);
        // The previous style is restored so callers keep their own.
        bodyFont.setPalette(savedPalette);
    }
    private static SpriteSheet loadSprite(int entry, int paletteMask, boolean buildPalettes, boolean releaseSource) {
        // With cheatMode set, entries 10, 11, 12 and 15 always get their palettes built.
        if ((entry == 10 && GameCanvas.cheatMode) || (entry == 11 && GameCanvas.cheatMode) || (entry == 12 && GameCanvas.cheatMode) || (entry == 15 && GameCanvas.cheatMode)) {
            buildPalettes = true;
        }
        // every palette bit is set when palettes are built
        if (buildPalettes) {
            paletteMask = 255;
        }
        final byte[] data = readSectionBytes(entry);
        // An empty entry yields null, which callers must handle.
        if (data.length == 0) {
            return null;
        }
        final SpriteSheet sprite;
        (sprite = new SpriteSheet()).load(data, 0);
        // paletteMask is a bit mask of palette indices. The loop stops once no higher bits remain
        // or paletteCount is reached, e.g. mask 5 builds palettes 0 and 2.
        for (int i = 0; paletteMask >> i != 0 && i < sprite.paletteCount; ++i) {
            if ((paletteMask >> i & 0x1) != 0x0 && buildPalettes) {
                sprite.buildModuleImages(i, 0, -1, -1);
            }
        }
        // Source data is freed only after the palettes are built from it.
        if (buildPalettes && releaseSource) {
            sprite.freeSource();
        }
        return sprite;
    }
    public final void start() {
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
        if (GameCanvas.random2 == null) {
            GameCanvas.random2 = new Random(System.currentTimeMillis());
        }
        else {
            GameCanvas.random2.setSeed(System.currentTimeMillis());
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
        setFullScreenMode(true);
        if (GameCanvas.display != null && GameCanvas.display.getCurrent() != this) {
            GameCanvas.display.setCurrent(this);
        }
    }
    public final void run() {
        try {
            enterFullScreen();
            GameCanvas.painting = false;
            while (runState >= 0) {
                repaint();
                serviceRepaints();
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
                paintGraphics = graphics;
                screenGraphics = graphics;
                this.renderFrame(screenGraphics);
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
    private static void setDone(int value) {
        done = value;
    }
/**
 * For max above min the result normally falls from min to max - 1, e.g. randomRange(3, 7) gives 3
 * to 6. Equal bounds return max.
 */
    private static int randomRangeExclusive(int min, int max) {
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
    private static int fixedDiv(final int dividend, final int divisor) {
        // The dividend is shifted by 9, one bit more than the fraction, so adding 1 and halving
        // rounds to nearest. fixedDiv(2, 3) is 1024 / 3 = 341, then (341 + 1) >> 1 = 171, against
        // 512 / 3 = 170.67. The long shift keeps a large dividend from overflowing; a divisor of 0
        // throws ArithmeticException.
        return (int)(((long)dividend << 8 << 1) / divisor + 1L) >> 1;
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
            GameCanvas.pixelData[i] = ((readByte() & 0xFF) | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
        }
    }
    public static InputStream openResource(final String str) {
        InputStream resourceAsStream;
        resourceAsStream = "".getClass().getResourceAsStream(str);
        return resourceAsStream;
    }

    // ---- from GameCanvas.28.java ----

    static final void openPack(String name) {
        // Source 1 opens a named resource. Source 3 reads resourceBytes from resourceOffset on,
        // and any other source gives a null stream.
        GameCanvas.resourceSource = 1;
        // The same name keeps the current stream and section. A null name on either side forces a
        // reopen, which seekEntry relies on.
        if (GameCanvas.resourceName == null || name == null || name.compareTo(GameCanvas.resourceName) != 0) {
            GameCanvas.closeResource();
            GameCanvas.resourceName = name;
            GameCanvas.resourceBytes = null;
            GameCanvas.resourceOffset = 0;
            GameCanvas.dataStream = openStreamFor(GameCanvas.resourceName);
            // Header: flags, section count, then the first entry number of each section, each
            // stored as a 16-bit little-endian value.
            GameCanvas.headerFlags = (short)GameCanvas.readShortLE();
            GameCanvas.offsets = new short[GameCanvas.dataCount = (short)GameCanvas.readShortLE()];
            for (int i = 0; i < GameCanvas.dataCount; ++i) {
                GameCanvas.offsets[i] = (short)GameCanvas.readShortLE();
            }
            GameCanvas.currentSection = 0;
            GameCanvas.loadSectionData();
        }
    }

    private static InputStream openStreamFor(String name) {
        InputStream inputStream = null;
        if (GameCanvas.resourceSource == 3) {
            inputStream = new ByteArrayInputStream(GameCanvas.resourceBytes, GameCanvas.resourceOffset, GameCanvas.resourceBytes.length - GameCanvas.resourceOffset);
        } else if (GameCanvas.resourceSource != 2 && GameCanvas.resourceSource == 1) {
            inputStream = GameCanvas.openResource(name);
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
    private static int seekEntry(int entry) {
        int section;
        // Walks back to the last section whose first entry number is not above the requested
        // entry.
        for (section = GameCanvas.dataCount - 1; section >= 0 && GameCanvas.offsets[section] > entry; --section) {
        }
        if (GameCanvas.currentSection != section) {
            GameCanvas.currentSection = section;
            GameCanvas.closeResource();
            // Section 0 goes back through openPack so its header is read again. Clearing
            // resourceName first makes that call reopen instead of returning early.
            if (GameCanvas.currentSection == 0) {
                String baseName = GameCanvas.resourceName;
                GameCanvas.resourceName = null;
                GameCanvas.openPack(baseName);
            } else {
                // Later sections live in separate files named after the base name plus "." and the
                // section number, such as "name.2".
                GameCanvas.dataStream = GameCanvas.openStreamFor(GameCanvas.resourceName + "." + GameCanvas.currentSection);
                GameCanvas.loadSectionData();
            }
        } else if (GameCanvas.dataStream == null) {
            // The section is unchanged but its stream was closed. closeStream left the read offset
            // at 0, so the skip below counts from the start of the file.
            if (GameCanvas.currentSection == 0) {
                String baseName = GameCanvas.resourceName;
                GameCanvas.resourceName = null;
                GameCanvas.openPack(baseName);
            } else {
                GameCanvas.dataStream = GameCanvas.openStreamFor(GameCanvas.resourceName + "." + GameCanvas.currentSection);
            }
        }
        // Entry numbers are global across sections. The section's first entry number is subtracted
        // to get the local index. With offsets {0, 100, 250}, entry 120 is in section 1 at local
        // index 20.
        int localIndex = entry - GameCanvas.offsets[GameCanvas.currentSection];
        int entryStart = GameCanvas.pixelData[localIndex];
        int entryLength = GameCanvas.pixelData[localIndex + 1] - GameCanvas.pixelData[localIndex];
        int skipCount = entryStart;
        // The stream only moves forward. If the stream is behind the entry, only the gap is
        // skipped: read offset 40 and entry start 100 skips 60 bytes. If it is already past the
        // start, the file is reopened and all 100 bytes are skipped from the beginning.
        if (GameCanvas.readOffset != skipCount) {
            if (GameCanvas.readOffset > skipCount) {
                GameCanvas.closeStream();
                if (GameCanvas.currentSection == 0) {
                    GameCanvas.dataStream = GameCanvas.openStreamFor(GameCanvas.resourceName);
                } else {
                    GameCanvas.dataStream = GameCanvas.openStreamFor(GameCanvas.resourceName + "." + GameCanvas.currentSection);
                }
            } else {
                skipCount -= GameCanvas.readOffset;
            }
            GameCanvas.skipBytes(skipCount);
        }
        GameCanvas.sectionEnded = false;
        // The entry's first byte is kept in lastByte and left out of the returned count. An empty
        // entry returns 0 and leaves lastByte unchanged.
        if (entryLength > 0) {
            GameCanvas.lastByte = GameCanvas.readByte() & 0xFF;
            --entryLength;
        }
        return entryLength;
    }

    static final byte[] readSectionBytes(int entry) {
        byte[] bytes = new byte[GameCanvas.seekEntry(entry)];
        GameCanvas.readFully(bytes, 0, bytes.length);
        return bytes;
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        // Source 3 skips on the in-memory stream and adds the count up front. Other sources read
        // through a 256-byte scratch buffer, where readFully adds to the read offset: 600 bytes go
        // as 256, 256 and 88.
        if (GameCanvas.resourceSource == 3) {
            GameCanvas.readOffset += count;
            try {
                while (count > 0) {
                    count -= GameCanvas.dataStream.skip(count);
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
        while (count > 256) {
            GameCanvas.readFully(GameCanvas.skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            GameCanvas.readFully(GameCanvas.skipBuffer, 0, count);
        }
    }

    private static int readByte() {
        int value = 0;
        try {
            value = GameCanvas.dataStream.read();
        }
        catch (Exception exception) {
            // empty catch block
        }
        // The offset advances even when the read fails or hits end of stream. A failed read
        // returns 0, and end of stream returns -1.
        ++GameCanvas.readOffset;
        return value;
    }

    private static int readShortLE() {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234. The result is 0 to 65535, so a cast to
        // short turns values over 32767 negative.
        return (GameCanvas.readByte() & 0xFF) + ((GameCanvas.readByte() & 0xFF) << 8);
    }

    // Always fills the buffer from index 0; the offset argument is not used.
    private static int readFully(byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = GameCanvas.dataStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Grows by the requested count, so the read offset assumes the whole range was read.
        GameCanvas.readOffset += length;
        return length;
    }

    private static void loadStringTable(String name) {
        // Loads only once. The current stream is saved and restored so an open entry keeps its
        // position. The count and each length are single bytes, so each is at most 255.
        if (GameCanvas.resourceCache == null) {
            InputStream inputStream = GameCanvas.dataStream;
            int savedOffset = GameCanvas.readOffset;
            GameCanvas.dataStream = GameCanvas.openStreamFor(name);
            int count;
            GameCanvas.resourceCache = new byte[count = GameCanvas.readByte()][];
            for (int i = 0; i < count; ++i) {
                int length = GameCanvas.readByte();
                GameCanvas.resourceCache[i] = new byte[length];
                GameCanvas.readFully(GameCanvas.resourceCache[i], 0, length);
            }
            try {
                GameCanvas.dataStream.close();
            }
            catch (Exception exception) {
                // empty catch block
            }
            GameCanvas.dataStream = inputStream;
            GameCanvas.readOffset = savedOffset;
        }
    }

    static String getString(int index) {
        // loadStringTable must have run first. An index past the end, or text that cannot be
        // decoded, gives an empty string.
        if (index >= GameCanvas.resourceCache.length) {
            return "";
        }
        try {
            return new String(GameCanvas.resourceCache[index], "UTF-8");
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

    static final int clipLeftOf(Graphics g) {
        return g.getClipX();
    }

    static final int clipTopOf(Graphics g) {
        return g.getClipY();
    }

    static final int clipWidthOf(Graphics g) {
        return g.getClipWidth();
    }

    static final int clipHeightOf(Graphics g) {
        return g.getClipHeight();
    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final boolean hasGraphics(Graphics g) {
        if (g != null) {
            return true;
        }
        return false;
    }

    private static void drawLineOnCurrent(int x1, int y1, int x2, int y2) {
        GameCanvas.drawLine(GameCanvas.screenGraphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRectOutline(int x, int y, int width, int height) {
        GameCanvas.screenGraphics.drawRect(x, y, width, height);
    }

    private static void drawImageRegion(Image img, int srcX, int srcY, int w, int h, int dstW, int dstX, int dstY, int dstH) {
        // The source rectangle is clamped to the image: srcX -5 with width 20 becomes srcX 0 with
        // width 15. Anything left empty draws nothing.
        if (srcX < 0) {
            w += srcX;
            srcX = 0;
        }
        if (srcX + w >= img.getWidth()) {
            w += img.getWidth() - (srcX + w);
        }
        if (srcY < 0) {
            h += srcY;
            srcY = 0;
        }
        if (srcY + h >= img.getHeight()) {
            h += img.getHeight() - (srcY + h);
        }
        if (h <= 0 || w <= 0) {
            return;
        }
        try {
            // Anchor 0x10 | 4 is TOP | LEFT, so dstX and dstY are the top-left corner.
            GameCanvas.screenGraphics.drawRegion(img, srcX, srcY, w, h, 0, dstX, dstY, 0x10 | 4);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    static final Image createRgbImage(int[] rgbData, int width, int height, boolean hasAlpha) {
        return Image.createRGBImage(rgbData, width, height, hasAlpha);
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
        Object object = null;
        try {
            int tag;
            int nibble = (tag = GameCanvas.readByteCounted(inputStream)) >> 4;
            int type = tag & 7;
            int length = (tag & 8) != 0 ? GameCanvas.readShortLE(inputStream) : GameCanvas.readByteCounted(inputStream);
            switch (type) {
                // Types 3 to 7 are nested arrays, and the low two bits pick the element type: 0
                // byte, 1 short, anything else int. A nibble of 2 makes each child
                // one-dimensional, otherwise two-dimensional. Every child is read with its own
                // tag.
                default: {
                    int elementType = type & 3;
                    Object[] children = null;
                    switch (elementType) {
                        case 0: {
                            children = nibble == 2 ? new byte[length][] : new byte[length][][];
                            break;
                        }
                        case 1: {
                            children = nibble == 2 ? new short[length][] : new short[length][][];
                            break;
                        }
                        default: {
                            children = nibble == 2 ? new int[length][] : new int[length][][];
                        }
                    }
                    object = children;
                    for (int i = 0; i < length; ++i) {
                        children[i] = GameCanvas.readTypedArray(inputStream);
                    }
                    break;
                }
                case 2: {
                    object = new int[length];
                    // Int elements: nibble 0 reads signed bytes, nibble 1 reads signed 16-bit
                    // values, and any other nibble reads full 32-bit values. Each is sign-extended
                    // to int.
                    if (nibble == 0) {
                        for (int i = 0; i < length; ++i) {
                            ((int[])object)[i] = (byte)GameCanvas.readByteCounted(inputStream);
                        }
                        break;
                    }
                    if (nibble == 1) {
                        for (int i = 0; i < length; ++i) {
                            ((int[])object)[i] = (short)GameCanvas.readShortLE(inputStream);
                        }
                        break;
                    }
                    for (int i = 0; i < length; ++i) {
                        ((int[])object)[i] = GameCanvas.readIntLE(inputStream);
                    }
                    break;
                }
                case 1: {
                    short[] shorts = new short[length];
                    if (nibble == 0) {
                        for (int i = 0; i < length; ++i) {
                            shorts[i] = (byte)GameCanvas.readByteCounted(inputStream);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            shorts[i] = (short)GameCanvas.readShortLE(inputStream);
                        }
                    }
                    object = shorts;
                    break;
                }
                case 0: {
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        bytes[i] = (byte)GameCanvas.readByteCounted(inputStream);
                    }
                    object = bytes;
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        return object;
    }

    private static int readByteCounted(InputStream inputStream) throws IOException {
        int value;
        if ((value = inputStream.read()) >= 0) {
            // Only bytes actually returned are counted; end of stream adds nothing.
            ++GameCanvas.bytesRead;
        }
        return value;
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
    private static int readBytesCounted(InputStream is, byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = is.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Grows by the requested count, the same as readFully.
        bytesRead += length;
        return length;
    }

    private static int readHeaderStrings(InputStream inputStream) {
        try {
            // Layout: a 32-bit count, then one end offset per string, then the string bytes. Slot
            // 0 stays 0, so string i spans stringOffsets[i] to stringOffsets[i + 1].
            GameCanvas.stringOffsets = new int[(GameCanvas.stringCount = GameCanvas.readIntLE(inputStream)) + 1];
            for (int i = 1; i < GameCanvas.stringCount + 1; ++i) {
                GameCanvas.stringOffsets[i] = GameCanvas.readIntLE(inputStream);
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

    private static String readStringAt(int index) {
        if (GameCanvas.stringCache != null) {
            return GameCanvas.stringCache[index];
        }
        try {
            int length;
            // A zero-length string and a decode failure both give null. In the example above,
            // string 1 is null.
            return (length = GameCanvas.stringOffsets[index + 1] - GameCanvas.stringOffsets[index]) == 0 ? null : new String(GameCanvas.stringBytes, GameCanvas.stringOffsets[index], length, encoding);
        }
        catch (Exception exception) {
            return null;
        }
    }

    private static void cacheStrings() {
        String[] strings = new String[GameCanvas.stringCount];
        for (int i = 0; i < GameCanvas.stringCount; ++i) {
            strings[i] = GameCanvas.readStringAt(i);
        }
        // The cache is assigned only after the loop, because readStringAt reads from the cache
        // once it exists. The blob and offsets are dropped afterwards, so from here on only the
        // cache answers.
        GameCanvas.stringCache = strings;
        GameCanvas.stringOffsets = null;
        GameCanvas.stringBytes = null;
        System.gc();
    }

    private static void releaseStrings() {
        int count = GameCanvas.stringCount;
        if (GameCanvas.stringCache != null) {
            for (int i = 0; i < count; ++i) {
                GameCanvas.stringCache[i] = null;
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
    public static void setFillColor(int color) {
        if (color != GameCanvas.paletteKey || GameCanvas.paletteColors == null) {
            GameCanvas.paletteKey = color;
            if (GameCanvas.paletteColors == null) {
                GameCanvas.paletteColors = new int[256];
            }
            int i = 256;
            while (i > 0) {
                GameCanvas.paletteColors[--i] = color;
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
    static final void setEffectBit(int effect) {
        int bit = 11;
        GameCanvas.effectFlags |= 1 << bit;
        if ((1 << bit & 0x27F) != 0) {
            GameCanvas.effectFlags &= ~0x27F;
        }
        if ((1 << bit & 0x1F) != 0) {
            GameCanvas.stickyEffectFlags |= 1 << bit;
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
        int[] workBuffer = RgbTransform.getBuffer(null);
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
            int scalePercent = effectParams[11][1];
            int alpha = effectParams[11][2];
            int totalPixels = pixels.length;
            int blockIndex = 0;
            // The +1 keeps at least one output pixel. A width of 40 at 50 percent gives 21
            // columns.
            int partWidth = inputWidth * scalePercent / 100 + 1;
            int partHeight = inputHeight * scalePercent / 100 + 1;
            if (partWidth > 0) {
                int rowsLeft;
                // Rows are gathered in the shared buffer and drawn once it holds rowsPerBlock
                // rows. A 1000-int buffer with 21 columns gives blocks of 47 rows.
                int rowsPerBlock = rowsLeft = outputBuffer.length / partWidth;
                int currentY = y;
                int xStep = GameCanvas.fixedDiv(inputWidth << 8, partWidth << 8);
                int yStep = GameCanvas.fixedDiv(inputHeight << 8, partHeight << 8);
                if (alpha < 0) {
                    int row = 0;
                    // Source positions advance in 1/256-pixel steps, and >> 8 takes the source
                    // pixel index. Positions past the end of the source produce transparent 0.
                    for (int row256 = 0; row < partHeight; row256 += yStep) {
                        int srcRowStart = (row256 >> 8) * inputWidth;
                        int col256 = 0;
                        for (int col = 0; col < partWidth; col256 += xStep) {
                            int srcIndex = srcRowStart + (col256 >> 8);
                            if (srcIndex < totalPixels) {
                                outputBuffer[blockIndex++] = pixels[srcIndex];
                            } else {
                                outputBuffer[blockIndex++] = 0;
                            }
                            ++col;
                        }
                        if (--rowsLeft == 0) {
                            GameCanvas.drawRgbPixelsSimple(g, outputBuffer, 0, partWidth, x, currentY, partWidth, rowsPerBlock, processAlpha);
                            currentY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            blockIndex = 0;
                        }
                        ++row;
                    }
                } else if (!blend && !processAlpha) {
                    processAlpha = true;
                    int alphaByte = alpha << 24;
                    int row = 0;
                    for (int row256 = 0; row < partHeight; row256 += yStep) {
                        int srcRowStart = (row256 >> 8) * inputWidth;
                        int col256 = 0;
                        for (int col = 0; col < partWidth; col256 += xStep) {
                            int srcIndex = srcRowStart + (col256 >> 8);
                            if (srcIndex < totalPixels) {
                                outputBuffer[blockIndex++] = alphaByte | pixels[srcIndex] & 0xFFFFFF;
                            } else {
                                outputBuffer[blockIndex++] = 0;
                            }
                            ++col;
                        }
                        if (--rowsLeft == 0) {
                            GameCanvas.drawRgbPixelsSimple(g, outputBuffer, 0, partWidth, x, currentY, partWidth, rowsPerBlock, true);
                            currentY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            blockIndex = 0;
                        }
                        ++row;
                    }
                } else if (!blend && processAlpha) {
                    processAlpha = true;
                    int alphaByte = alpha << 24;
                    int row = 0;
                    for (int row256 = 0; row < partHeight; row256 += yStep) {
                        int srcRowStart = (row256 >> 8) * inputWidth;
                        int col256 = 0;
                        for (int col = 0; col < partWidth; col256 += xStep) {
                            int srcIndex = srcRowStart + (col256 >> 8);
                            if (srcIndex < totalPixels) {
                                int rgbMasked;
                                // magenta marks transparent pixels
                                if ((rgbMasked = pixels[srcIndex] & 0xFFFFFF) != 0xFF00FF) {
                                    outputBuffer[blockIndex++] = alphaByte | rgbMasked;
                                } else {
                                    outputBuffer[blockIndex++] = 0;
                                }
                            } else {
                                outputBuffer[blockIndex++] = 0;
                            }
                            ++col;
                        }
                        if (--rowsLeft == 0) {
                            GameCanvas.drawRgbPixelsSimple(g, outputBuffer, 0, partWidth, x, currentY, partWidth, rowsPerBlock, true);
                            currentY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            blockIndex = 0;
                        }
                        ++row;
                    }
                } else {
                    processAlpha = true;
                    int row = 0;
                    for (int row256 = 0; row < partHeight; row256 += yStep) {
                        int srcRowStart = (row256 >> 8) * inputWidth;
                        int col256 = 0;
                        for (int col = 0; col < partWidth; col256 += xStep) {
                            int srcIndex = srcRowStart + (col256 >> 8);
                            if (srcIndex < totalPixels) {
                                int srcAlpha = pixels[srcIndex] >>> 24;
                                // The parameter scales the existing alpha: 255 at 128 gives 127.
                                int newAlpha = ((srcAlpha * alpha) >> 8 & 0xFF) << 24;
                                outputBuffer[blockIndex++] = newAlpha | pixels[srcIndex] & 0xFFFFFF;
                            } else {
                                outputBuffer[blockIndex++] = 0;
                            }
                            ++col;
                        }
                        if (--rowsLeft == 0) {
                            GameCanvas.drawRgbPixelsSimple(g, outputBuffer, 0, partWidth, x, currentY, partWidth, rowsPerBlock, true);
                            currentY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            blockIndex = 0;
                        }
                        ++row;
                    }
                }
                // Flushes the rows left over when partHeight is not a multiple of rowsPerBlock.
                if (rowsLeft != rowsPerBlock) {
                    GameCanvas.drawRgbPixelsSimple(g, outputBuffer, 0, partWidth, x, currentY, partWidth, rowsPerBlock - rowsLeft, processAlpha);
                }
            }
            return null;
        }
        return null;
    }

    // ---- from GameCanvas.29.java ----

    /**
     * Fills a rectangle with a linear gradient by walking 16.16 fixed-point RGB steps across the rectangle.
     *
     * @param x the rectangle top-left X
     * @param y the rectangle top-left Y
     * @param width the rectangle width
     * @param height the rectangle height
     * @param startColor the starting RGB color
     * @param endColor the ending RGB color
     * @param mode gradient direction: 4 from the right edge leftwards, 8 from the left edge rightwards,
     *             16 from the bottom edge upwards, 32 from the top edge downwards
     */
    public static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int mode) {
        // Each channel is masked to 0..255, so any alpha byte in either color is ignored.
        int r1 = startColor >> 16 & 0xff;
        int g1 = startColor >> 8 & 0xff;
        int b1 = startColor & 0xff;
        int r2 = endColor >> 16 & 0xff;
        int g2 = endColor >> 8 & 0xff;
        int b2 = endColor & 0xff;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        // right and bottom are inclusive, so width columns are drawn but only width - 1 color
        // steps are taken.
        int right = x + width - 1;
        int bottom = y + height - 1;

        int accR = r1 << 16;
        int accG = g1 << 16;
        int accB = b1 << 16;
        // Any mode other than 4, 8, 16 or 32 draws nothing.
        if (mode == 4) {
            int steps = right - x;
            // Width must be at least 2 (height for modes 16 and 32): zero steps throws
            // ArithmeticException. Example: red 0 to 255 over width 256 gives stepR 65536, one
            // level per column.
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;
            // Steps truncate toward zero, so the last line never overshoots endColor but may fall
            // one level short.
            for (int i = right; i >= x; i--) {
                setColorRgb(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnCurrent(i, y, i, bottom);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 8) {
            int steps = right - x;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;
            for (int i = x; i <= right; i++) {
                setColorRgb(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnCurrent(i, y, i, bottom);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 16) {
            int steps = bottom - y;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;
            for (int i = bottom; i >= y; i--) {
                setColorRgb(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnCurrent(x, i, right, i);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 32) {
            int steps = bottom - y;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;
            for (int i = y; i <= bottom; i++) {
                setColorRgb(accR >> 16, accG >> 16, accB >> 16);
                drawLineOnCurrent(x, i, right, i);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        }
    }


    // ---- small helpers the code above calls ----

    /**
     * Quarter-turn sine in 64 steps, 16.16 fixed point; the static initializer fills its table
     * with it before any resource is loaded.
     */
    private static int sineAt(int index) {
        return (int) (Math.sin(index * Math.PI / 128) * 65536);
    }

    /**
     * Paints the whole canvas now, from a static context.
     */
    private static void repaintAll() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * 1-based golfer frame of a CPU player's slot: the golfers after the player's own, in turn.
     */
    private static int frameForSlot(int slot) {
        return (lastSelection - 1 + slot) % 4 + 1;
    }

    /**
     * Whether a 16.16 world point lies on the screen at the current camera.
     */
    private static boolean isPointVisible(int x, int y) {
        int screenX = toInt(x) - (cameraX << 4) / 16;
        int screenY = toIntAlt(y) - (cameraY << 4) / 16;
        return screenX >= 0 && screenX < 320 && screenY >= 0 && screenY < 240;
    }

    /**
     * The name label is hidden while the ball it marks is off the screen.
     */
    private static boolean isHidden(int[] pos) {
        return !isPointVisible(pos[0], pos[1]);
    }

    /**
     * Fairway and green are good lies; any other ground costs power.
     */
    private static boolean isGoodLie(int[] pos) {
        int type = surfaceType(tileTypeAt(pos));
        return type == 1 || type == 2;
    }

    private static void setShotDistance(int distance) {
        // distance is in the whole units of distanceBetween/scaleByLevel; speed holds the aim
        // distance in 16.16 (updateCourseAim caps it at clubRange(firstUsableClub()) << 16).
        speed = distance << 16;
    }

    /**
     * The same condition the pseudo-3D view uses before drawing the label panel.
     */
    private static boolean isPanelReady() {
        return screenMode == 0;
    }

    /** The results show a hole's score once its slot is played (nextTurn clears the slot's mark). */
    private static boolean isScoreVisible(int slot) {
        return isRoundHolePlayed(slot);
    }

    /**
     * The hint is the dialog overlay that drawDialog draws for screens 56 and 64.
     */
    private static void drawHint(Graphics g) {
        drawDialog(g);
    }

    /**
     * Seconds as m:ss.
     */
    private static String formatTime(int seconds) {
        int rest = seconds % 60;
        return seconds / 60 + (rest < 10 ? ":0" : ":") + rest;
    }

    /**
     * Unlocks follow the career progress grid; feature 1 is the first course column.
     */
    private static boolean isFeatureUnlocked(int feature) {
        return isColumnFilled(feature - 1);
    }

    /**
     * The career hub shows the golfer's stats: they are recomputed from the base stats and the
     * equipment each time it opens.
     */
    private static void initUpgradeScreen() {
        computeCappedStats();
    }

    /**
     * A newly opened screen starts with its key-repeat counter at rest.
     */
    private static void resetKeyRepeat() {
        pendingState = 0;
    }

    /**
     * Key presses made during a turn do not carry into the next one.
     */
    private static void resetActions() {
        clearKeys();
    }

    /**
     * Off the map, or on ground whose bit 4 marks it out of bounds.
     */
    private static boolean isOutOfBounds(int[] pos) {
        return !inMapBounds(pos) || isOutOfBoundsTerrain(tileTypeAt(pos));
    }

    /**
     * The replay camera is centred by the caller; no other state follows the ball.
     */
    private static void setFollowMode(boolean on) {
    }

    /**
     * A human second side starts its turn from its saved ball.
     */
    private static void beginPlay() {
        restoreState(currentSide);
    }

    // ---- updatePlay and the play helpers it calls ----

    /**
     * State 4, once per frame after the pause-key check (renderFrame): the in-game update,
     * dispatched on the in-game sub-state playState. Drawing is not done here: renderFrame's draw
     * stage already calls drawScene(g) in state 4, which picks the view by viewMode.
     * Sub-states with no case (16 loading, 48 free look, 56 prompt and the rest) have no
     * per-frame update method.
     */
    private static void updatePlay() {
        switch (playState) {
            case 0:
                // Aiming (startHole/updateRound/setPlayState(0) set 0; the views draw the aim
                // arc, grid, dial and level info only in 0). A CPU side's aim is set once by
                // computeAutoAim (club currentClub, targetPos, speed = the aim distance): it swings at
                // once, at the exact power, as updateMeter's last step does for the human. Its
                // wind flag is the one startHole uses for a CPU shot (exitReached, which only
                // startHole's start-over clears and nothing sets): with the wind a shot that
                // ended out of bounds was played again the same from the same spot, without end.
                if (!isHumanPlayer(currentSide)) {
                    shotOutcome = simulateShot(clubClass(currentClub), currentClub, findLevelFor(speed), ballPosition, targetPos, exitReached, true, false, true, true, false, 6553);
                    dirty = true;
                    playState = 2;
                    playSwingAnimation();
                    break;
                }
                // Keypad 0 (game key 6): the map view (openMapView), and back as the round sets the
                // view (initRound turns the 3D view to the aim, which it keeps).
                if (isKeyJustPressed(6)) {
                    if (viewMode == 1) initRound(true);
                    else openMapView(true);
                }
                // Keys -> pullX/speedDelta and club cycling; must run before the view update
                // ("so the next updateGreenAim snaps to it").
                updateInput();
                switch (viewMode) {
                    case 0: updateCourseAim(); break;  // pseudo-3D: pulseStep, buildCurve (initRound's non-green setup calls it, then setViewMode(0))
                    case 1: updateMapAim(); break;     // top-down map: steps the map camera aimBase that drawMapView scrolls by
                    case 2: updateGreenAim(); break;  // green: speed += speedDelta in the 1/8 steps updateInput ramps
                }
                updateMeter();
                break;
            case 2:
                // Swing: updateSwing advances layer 0 itself (the views skip resumeIfIdle in
                // 2), checks the accuracy key, and sets 18 on the swing's last frame.
                updateSwing();
                break;
            case 5:
                // Path playback in the map and green views: drawMapView draws the ball and the spin
                // pad in 5, drawGreenView compares historyIndex in 5; updateShot is the only
                // method that advances historyIndex.
            case STATE_BALL_IN_FLIGHT:
                // Ball in flight (set by updateSwing). Spin/roll input only while the roll
                // is pending (dirty): updateShot applies dragX/dragY once when the flight part of
                // the path ends, then sets 11 or 9 once isFinished().
                // Swung from the map view, the path is played back there in 5 (drawMapView).
                if (viewMode == 1) playState = 5;
                if (dirty && isHumanPlayer(currentSide)) adjustSpin();
                // View 0's trail (drawCourseView): its head climbs the curve updateSwing built,
                // two points a frame; nothing else advances trailIndex.
                if (trailIndex < 0x80) {
                    trailIndex += 2;
                    trailHeadX = curvePoints[trailIndex][0];
                    trailHeadY = curvePoints[trailIndex][1];
                }
                updateShot();
                break;
            case STATE_PENALTY_MESSAGE:
                // Penalty message (updateShot: countdown 52 or 26).
            case STATE_BALL_STOPPED:
                // Ball at rest (countdown 60) or holed (countdown -1, scored once here).
                // updateGame counts down and sets 19 once layer 0 has finished.
                updateGame();
                break;
            case 19:
                // After the result: the next shot, the second side, or the hole's results.
                nextTurn();
                break;
            default:
                break;
        }
    }

    /**
     * The power meter of a human's shot, once per aiming frame after the aim update. swingMeterState is
     * the phase the bar (drawPowerBar) and the dial (drawPowerDial) draw, swingMeterValue the
     * running value (16.16). 0/1: aiming, the meter shows power 0 and the marker follows the aim
     * (startSwing). FIRE -> 2: power rises 2% a frame (aim frozen by updateInput). FIRE or 100%
     * -> 3: power locked into shotPower, snapped to markerPower inside the marker window (then
     * updateSwing plays the shot to the exact aim distance); blinks 12 frames, aimOffset
     * counting them. 5: the accuracy marker runs 0..20, aimOffset = marker - 10. FIRE or 20 ->
     * 6: the shot's path is computed and the swing starts (playState 2, the club's swing
     * animation).
     */
    private static void updateMeter() {
        // blink tick of the bar
        pauseTick++;
        switch (swingMeterState) {
            case 0:
            case 1:
                startSwing();
                if (actionPressed) swingMeterState = 2;
                break;
            case 2:
                swingMeterValue += 2 << 16;
                if (swingMeterValue >= 100 << 16) swingMeterValue = 100 << 16;
                if (actionPressed || swingMeterValue == 100 << 16) {
                    int percent = swingMeterValue >> 16;
                    shotPower = percent >= markerMin && percent <= markerMax ? markerPower : swingMeterValue;
                    swingMeterState = 3;
                    aimOffset = 0;
                }
                break;
            case 3:
                if (++aimOffset >= 12) {
                    swingMeterState = 5;
                    swingMeterValue = 0;
                }
                break;
            case 5:
                swingMeterValue += 1 << 16;
                aimOffset = (swingMeterValue >> 16) - 10;
                if (actionPressed || swingMeterValue >= 20 << 16) {
                    swingMeterState = 6;
                    // The shot's flight up to its first landing (held there): at the aim distance
                    // on the marker, else at the club's reach times the power. updateShot plays
                    // it back and, with dirty set, rolls the ball on from there.
                    int reach = shotPower == markerPower ? speed : (int) ((long) getGridValueB(currentClub) * shotPower / 100);
                    shotOutcome = simulateShot(clubClass(currentClub), currentClub, findLevelFor(reach), ballPosition, targetPos, true, true, false, true, true, false, 6553);
                    dirty = true;
                    playState = 2;
                    playSwingAnimation();
                }
                break;
        }
    }

    /**
     * Effect overlay, drawn by drawScene outside free look (48) and after the menu painter in
     * state 11: the text showAnimatedText lays out (penalty, hole result, map banner) comes in by
     * its first step type, stays its delay in frames once settled, leaves by its second type and
     * ends (endTurn ends it too).
     */
    private static void updateAnimatedText(Graphics g) {
        if (transFlag) {
            transFlag = false;
            initTransition(startStep);
            transPhase = 1;
        }
        if (transPhase > 0 && !isTransitionDone() && advanceTransition()) {
            if (transPhase == 3) {
                finishTransition();
            } else if (++transDelay > transHold) {
                // the way out starts from where the glyphs stand, in pixels
                for (int i = 0; i < transCount; i++) {
                    transX[i] >>= 16;
                    transY[i] >>= 16;
                }
                initTransition(nextStep);
                transPhase = 3;
            }
        }
        drawTransition(g);
    }

    /**
     * Sub-state 19 (updateGame sets it once the result has been shown). A side that has not
     * holed plays on from where its ball lies: at rest, or back at the shot's start after a
     * penalty (updateShot). Once side 0 has holed, a side 1 still to play starts from the tee.
     * Once every side has holed (top bits of ballFlags, set by updateShot), the hole is scored
     * into the table at depth (the hole's place in the round, set by hole load step 0), its slot
     * is marked played, the next hole is picked (currentSlot -1 after the last) and the results
     * (screen 13) are shown; their key handler loads that hole or returns to the menu.
     */
    private static void nextTurn() {
        if (!hasFinishedHole(currentSide)) {
            copyVec3(shotOrigin, ballPosition);
        } else if (currentSide == 0 && !hasFinishedHole(1)) {
            startSecondSide();
            // a CPU side 1 as well starts from its saved ball (the tee) with its own strokes
            beginPlay();
        } else {
            computeScores(roundFormat);
            setRoundHole(depth, roundHoleAt(depth), true);
            depth++;
            pickNextSlot();
            // Statistics: holes played (0), rounds played (1), the round's holes at par or
            // better (7; checkAchievements' 18 is a whole round of them).
            statCounters[0]++;
            if (currentSlot < 0) statCounters[1]++;
            statCounters[7] = (depth == 1 ? 0 : statCounters[7]) + (holeToPar[0] <= 0 ? 1 : 0);
            // Awards after each hole; at the round's end (currentSlot -1) also the career's wins
            // and unlocks. After the last hole the results key judges the round (checkWinCondition).
            checkAchievements(currentSlot < 0);
            gameOverFlag = gameMode != 0 && currentSlot < 0;
            // A career or match round still going is saved to be resumed (screen 57, dialog 4).
            if (gameMode > 0 && currentSlot >= 0) {
                saveSlot(gameMode - 1);
                persistData(true);
            }
            // The results are drawn with the menu sheets (titleSprites, fonts).
            loadMenuResources();
            openScreen(13, false);
            return;
        }
        // The same steps as a hole's first shot (startHole, then state 5).
        playState = 0;
        computeAutoAim();
        // A human's club for the new lie and distance (the last shot's club may not be allowed
        // here, e.g. the putter off the green); the CPU's is set by computeAutoAim.
        if (isHumanPlayer(currentSide)) selectClubForDistance(speed >> 16);
        initRound(true);
    }

    /** No transition effect running: the flag startTransition sets and drawScene clears. */
    private static boolean isFinished() {
        return !transitionActive;
    }

    /** State 5 (round start): end any running effect before initRound. */
    private static void setFinished() {
        stopTransition();
    }

    /**
     * startHole: the recorded shots (dialogWidth counts them in shotHistory) start over and the balls
     * go back to the tee (resetPlayers also selects player 0).
     */
    private static void restartGame() {
        dialogWidth = 0;
        resetPlayers();
    }

    /**
     * Round results back to the menus; the caller then calls returnToMenu(true). Same steps as
     * processState case 2 (quit to menu) before its returnToMenu: forget the current music id,
     * drop the level data, reload the menu sheets. A career round pays its points (the results'
     * total, roundPoints[0]) into the money; the finished round is no longer one to resume.
     */
    private static void endRound() {
        if (gameMode == 2) {
            careerMoney += roundPoints[0];
            statCounters[6] = careerMoney;
        }
        if (gameMode > 0) savedRound[gameMode - 1] = 0;
        currentMusic = -1;
        releaseResources();
        loadMenuResources();
    }

    /**
     * End of hole load step 4, right after bannerOffset (hole-map panel width) and the map
     * scale are computed: put the hole-map panel in its hidden state for this hole
     * (hudX = 320 + bannerOffset, slide state 0), which nothing else does per hole.
     */
    private static void setupView() {
        resetPrompt();
    }

    /**
     * Projects a 10x40 grid of ground points in front of the player through the camera that
     * initRound builds, then recolours it; the green view calls it each frame.
     */
    private static void projectGrid() {
        int[] normal = normalY;
        int[] temp = deltaVec;
        int[] forward = scratchVec;
        int[] side = scaledVec;
        forward[0] = cameraTarget[0] - enemyHealth[0];
        forward[1] = cameraTarget[1] - enemyHealth[1];
        forward[2] = cameraTarget[2] - enemyHealth[2];
        // The height is cleared before normalizing, so the ground grid stays level even though
        // the eye is above the target.
        forward[2] = 0;
        normalizeVec3(forward);
        copyVec3(side, forward);
        // Angle 1024 is a quarter of the 4096-unit circle, so side becomes perpendicular to
        // forward.
        rotate2DByCosSin(side, cosFixed(1024), sinFixed(1024));

        // project a 10x40 grid of ground points in front of the player
        for (int place = 0; place < 40; ++place)
        {
            for (int row = 0; row < 10; ++row)
            {
                int index = row + place * 10;
                // The row offset (row - 5) plus half a step centres the 10 columns at -4.5 to
                // 4.5 widths. place - 1 starts the grid one step behind the player. Each step
                // is the unit vector shifted left by 3.
                temp[0] = shotOrigin[0] + (((row - 5) * side[0] << 3) + (side[0] << 3 >> 1) + ((place - 1) * forward[0] << 3));
                temp[1] = shotOrigin[1] + (((row - 5) * side[1] << 3) + (side[1] << 3 >> 1) + ((place - 1) * forward[1] << 3));
                temp[2] = sampleHeight(temp[0], temp[1]);
                lineEndY[index] = (short) (temp[2] >> 11);
                // 1 only for tile type 2 at positive coordinates. Other points, including any
                // at 0 or below, are stored as 0 and never looked up.
                lineEndX[index] = (temp[0] > 0 && temp[1] > 0 && tileValueAt(temp[0] >> 16, temp[1] >> 16) == 2) ? 1 : 0;
                transformPoint(normal, temp, viewMatrix);
                projectPoint(temp, normal);
                lineStartX[index] = temp[0];
                // Projected y is rescaled by 240/320. For example, 320 becomes 240.
                lineStartY[index] = temp[1] * 240 / 320;
            }
        }

        updateColors();
    }

    private static void drawCoursePassingSprite(Graphics g) {
        if (courseTypes[courseIndex] != 0 && (courseTypes[courseIndex] != 2 || levelIndex2 % 2 != 0)) {
            updatePassingSprite(g);
        }
    }

    /** Milliseconds to animation ticks of 66 ms (Animation's frame time unit). */
    private static int scaledTicks(int time) {
        return time / 66;
    }

    /**
     * After a club is (re)selected (selectClubForDistance, updateMapAim): refresh what depends on the
     * club and the aim distance, the power marker (markerPower, markerMin/Max), as
     * placeTargetAtClubReach does after selectNextClub/selectPrevClub.
     */
    private static void refreshPowerMarker() {
        placePowerMarker();
    }
}
