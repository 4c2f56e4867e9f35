import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Final, so no subclass can override the Canvas or Runnable methods. Every field but startTime is
 * static, so all GameCanvas objects share one copy of the game state, and a second canvas reads
 * and overwrites the first one's values.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Static fields start at 0, false or null until something assigns them. Any array or Sprite
     * below throws NullPointerException if used before it is allocated.
     */
    private static int[] menuItems;
    private static int menuIndex;
    private static int menuCount;
    private static int menuState;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int[][] menuLayout;
    private static boolean menuVisible;
    private static boolean menuActive;
    private static boolean menuLocked;
    private static int menuTimer;
    private static int menuOffset;
    private static boolean menuDirty;
    private static Sprite logoSprite;
    private static Sprite backgroundSprite;
    private static Sprite fontSprite;
    private static Sprite smallFontSprite;
    private static Sprite iconSprite;
    private static Sprite arrowSprite;
    private static Sprite cursorSprite;
    private static Sprite buttonSprite;
    private static Sprite frameSprite;
    private static Sprite panelSprite;
    private static Sprite hudSprite;
    private static Sprite playerSprite;
    private static Sprite enemySprite;
    private static Sprite effectSprite;
    private static Sprite itemSprite;
    private static String message;
    private static int levelIndex;
    private static int levelCount;
    private static int levelState;
    private static int levelTimer;
    private static int levelWidth;
    private static int levelHeight;
    private static boolean levelLoaded;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static int[] levelScores;
    private static int mapIndex;
    private static int[] mapData;
    private static int mapWidth;
    private static boolean mapReady;
    private static Sprite[] tileSprites;
    /**
     * Timestamps are kept as long. Narrowing one to int keeps only the low 32 bits, so a large
     * value can come back negative.
     */
    private static long frameTime;
    private static int mapHeight;
    private static boolean cameraLocked;
    private static int cameraX;
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;
    private static boolean keySoftLeft;
    private static boolean keySoftRight;
    private static boolean keyStar;
    private static boolean keyPound;
    private static boolean keyNum1;
    private static boolean keyNum3;
    private static boolean keyNum7;
    private static boolean keyNum9;
    private static boolean keyNum0;
    private static boolean keyAny;
    private static boolean keyReleased;
    /**
     * Public and static, so any class can set it, and the change applies to every canvas at once.
     */
    public static boolean running;
    private static boolean paused;
    private static long pauseTime;
    private static int[] keyStates;
    private static int keyCode;
    private static int lastKeyCode;
    private static boolean keyHeld;
    private static int[] keyBuffer;
    /**
     * A separate generator from sharedRandom. Seeding or drawing from one leaves the other's
     * sequence unchanged.
     */
    private static Random random;
    private static int[] randomTable;
    /**
     * A short holds -32768 to 32767. An index of 40000 stored here reads back as -25536.
     */
    private static short[] tileIndices;
    /**
     * Byte fields hold -128 to 127. A value of 200 stored in a byte reads back as -56, so a value
     * meant to be 0 to 255 has to be read with & 0xFF.
     */
    private static byte[] tileFlags;
    private static Texture[] tileTextures;
    private static int[] tileOffsets;
    private static int tileCount;
    private static int tileSize;
    private static int[] layerX;
    private static int[] layerY;
    private static boolean[] layerVisible;
    private static int[] layerSpeeds;
    private static int[] layerWidths;
    private static int[] layerHeights;
    private static byte[] layerTypes;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewX;
    private static int viewY;
    /**
     * Each inner array of a byte[][] is its own object. Rows can differ in length, and any row can
     * be null on its own.
     */
    private static byte[][] mapLayers;
    private static int[] objectX;
    private static int[] objectY;
    private static byte[] objectTypes;
    private static int[][] objectData;
    private static byte[] objectStates;
    private static int objectCount;
    private static int[] objectTimers;
    private static int[] objectFrames;
    private static int objectIndex;
    private static byte objectMode;
    private static int playerX;
    private static int playerY;
    private static boolean playerAlive;
    private static int[][] playerAnims;
    private static int playerState;
    private static int playerFrame;
    private static int playerDirection;
    private static int playerSpeed;
    private static int playerDx;
    private static int playerDy;
    private static int playerHealth;
    private static int playerLives;
    private static int[] playerStats;
    private static int[] playerItems;
    private static int playerScore;
    private static int playerTimer;
    private static boolean playerHit;
    private static int[] enemyX;
    private static int enemyCount;
    private static int enemyIndex;
    private static int[][] enemyData;
    private static int enemyTimer;
    private static Texture[] enemyTextures;
    private static int[][] enemyAnims;
    private static int[][] enemyPaths;
    private static int[] enemyY;
    private static int[] enemyStates;
    private static int[] enemyHealth;
    private static int bulletCount;
    private static boolean bulletActive;
    private static boolean bulletHit;
    private static int bulletX;
    private static int bulletY;
    private static int bulletDx;
    private static int bulletDy;
    private static int bulletTimer;
    private static int bulletType;
    private static int bulletDamage;
    private static boolean bossActive;
    private static int bossX;
    private static int bossY;
    private static int bossHealth;
    private static int bossState;
    private static int bossTimer;
    private static byte[] bossPattern;
    private static byte[] bossFrames;
    private static Sprite bossSprite;
    private static byte[] animFrames;
    private static short[] animDurations;
    private static byte[] animFlags;
    private static byte[] animLoops;
    private static Sprite animSprite;
    private static short[] frameModules;
    private static byte[] frameFlags;
    private static byte[] frameCounts;
    private static byte[] frameOffsets;
    private static short[] moduleRects;
    private static int[] moduleImages;
    private static int moduleCount;
    private static Sprite shadowSprite;
    private static int effectCount;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectTimers;
    private static int[] effectTypes;
    private static byte[] effectStates;
    private static int[] particleX;
    /**
     * These step values fit in a byte only while they stay within -128 to 127. A larger step wraps
     * to the opposite sign.
     */
    private static byte[] particleDx;
    private static byte[] particleDy;
    private static byte[] particleLife;
    private static byte[] particleColors;
    private static byte[] particleTypes;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static boolean vibrationEnabled;
    private static boolean soundPlaying;
    private static boolean musicPlaying;
    private static int soundIndex;
    private static int[] soundIds;
    private static short[] soundLengths;
    private static int[] soundPriorities;
    private static int[] soundVolumes;
    private static int[] soundLoops;
    private static byte[] soundData;
    private static int[][] itemData;
    private static int[][] itemPositions;
    private static byte[][] textData;
    private static byte[][] textLines;
    private static byte textMode;
    private static String title;
    private static int textIndex;
    private static short[] textStarts;
    private static short[] textLengths;
    private static int[] textWidths;
    private static int[] textHeights;
    private static short[] charWidths;
    private static int[] charOffsets;
    private static int[] charMap;
    private static int[] fontHeights;
    private static int[] fontSpacings;
    private static int fontIndex;
    private static Sprite dialogSprite;
    private static Sprite portraitSprite;
    private static Sprite bubbleSprite;
    private static int[] dialogLines;
    private static Sprite shopSprite;
    private static Sprite coinSprite;
    private static Sprite starSprite;
    private static Sprite barSprite;
    private static short[] shopPrices;
    private static short[] shopItems;
    private static int shopIndex;
    /**
     * java.util.Hashtable throws NullPointerException on a null key or value, so a missing entry
     * cannot be stored as null. Its methods are synchronized, so one table can be used from more
     * than one thread.
     */
    private static Hashtable cache;
    private static byte[] scriptData;
    private static short[] scriptOffsets;
    private static byte[] eventData;
    private static short[] eventOffsets;
    private static byte[] triggerData;
    private static short[] triggerOffsets;
    private static byte[] waveData;
    private static int waveIndex;
    private static Sprite waveSprite;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnTimes;
    private static int[] spawnTypes;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathLengths;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] coinX;
    private static int[] coinY;
    private static int[] coinStates;
    private static int[] gemX;
    private static int[] gemY;
    private static int waveCount;
    private static int waveTimer;
    private static int waveState;
    private static boolean waveActive;
    private static int comboCount;
    private static int comboTimer;
    private static byte comboLevel;
    private static int comboScore;
    private static boolean comboActive;
    private static int[] comboBonuses;
    private static int powerType;
    private static int[][] powerData;
    private static int powerTimer;
    private static int powerLevel;
    private static int energy;
    private static int energyMax;
    private static int ammo;
    private static int ammoMax;
    private static int shield;
    private static int shieldTimer;
    private static int weaponIndex;
    private static int weaponTimer;
    private static int weaponLevel;
    private static int coins;
    private static int gems;
    private static int stars;
    private static int score;
    private static int highScore;
    private static Texture hudTexture;
    private static int[] hudValues;
    private static Texture[] iconTextures;
    private static boolean hudVisible;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int scoreX;
    private static int scoreY;
    private static int displayedScore;
    private static int scoreStep;
    private static int bonusScore;
    private static int bonusTimer;
    private static int bonusX;
    private static int bonusY;
    private static int[] bonusValues;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeColor;
    private static int fadeTarget;
    private static int fadeTimer;
    private static int fadeMode;
    private static boolean fading;
    private static byte[] fadeTable;
    private static boolean shaking;
    private static int shakeX;
    private static int shakeY;
    private static long gameStartTime;
    private static long elapsedTime;
    private static int shakeTimer;
    private static boolean introShown;
    private static boolean introDone;
    private static boolean tutorialShown;
    private static int[] introX;
    private static int[] introY;
    private static int[] introTimers;
    private static int introStep;
    private static int introTimer;
    private static int introFrame;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialX;
    private static int tutorialY;
    private static int tutorialIndex;
    private static int tutorialCount;
    private static Sprite tutorialSprite;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int scrollLimit;
    private static int[] scrollOffsets;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTimer;
    private static int cursorFrame;
    private static int[] cursorPositions;
    private static boolean cursorVisible;
    private static short[] clipRects;
    private static int[] clipX;
    private static int[] clipY;
    private static int[] clipWidths;
    private static int[] clipHeights;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenCenterX;
    private static int screenCenterY;
    private static int screenTop;
    private static int screenBottom;
    private static int screenLeft;
    private static int screenRight;
    private static int screenMode;
    private static int screenTimer;
    private static int screenIndex;
    private static int[] optionValues;
    private static int[] optionLimits;
    private static int optionIndex;
    private static int optionCount;
    private static int optionX;
    private static int optionY;
    private static int optionSpacing;
    private static int optionTimer;
    private static int optionState;
    private static int[] recordScores;
    private static int recordIndex;
    private static int recordCount;
    private static int[] doorX;
    private static int[] doorY;
    private static int[] doorStates;
    private static int[] doorTargets;
    private static int[] switchX;
    private static int[] switchY;
    private static int[] switchStates;
    private static int[] platformX;
    private static int[] platformY;
    private static int[] platformDx;
    private static int[] platformDy;
    private static int[] platformTypes;
    private static int platformCount;
    private static int platformIndex;
    private static boolean platformMoving;
    private static Sprite platformSprite;
    private static Texture skyTexture;
    private static Texture groundTexture;
    private static Texture cloudTexture;
    private static int[] cloudX;
    private static int[] cloudY;
    private static int cloudCount;
    private static int cloudSpeed;
    private static int cloudTimer;
    private static int[] starX;
    private static int[] starY;
    private static int[] starColors;
    private static short[] starSpeeds;
    private static int starCount;
    private static boolean weatherActive;
    private static boolean lightningActive;
    private static int lightningTimer;
    private static int weatherType;
    private static int weatherTimer;
    private static int[] rainX;
    private static Texture titleTexture;
    private static Texture menuTexture;
    private static Texture buttonTexture;
    private static Texture panelTexture;
    private static Texture frameTexture;
    private static Texture arrowTexture;
    private static int[] rainY;
    private static Image backImage;
    private static Graphics backGraphics;
    private static int[] backPixels;
    private static int backOffset;
    private static boolean backDirty;
    private static boolean backReady;
    private static int loadingStep;
    private static int loadingTotal;
    private static int loadingTimer;
    private static boolean loading;
    private static boolean loadingDone;
    private static byte[][] resourceData;
    private static byte[] resourceFlags;
    private static byte[] resourceTypes;
    private static short[] resourceIds;
    private static short[] resourceSizes;
    private static short[] resourceOffsets;
    private static byte[] resourceBuffer;
    private static int resourceCount;
    private static int[][] collisionBoxes;
    private static int collisionX;
    private static int collisionY;
    private static int[] collisionFlags;
    private static int[] collisionTypes;
    private static boolean collisionEnabled;
    private static int collisionCount;
    private static boolean gameOver;
    private static boolean gameWon;
    private static boolean gameStarted;
    private static int gameState;
    private static boolean gameReset;
    private static boolean gameSaved;
    private static int[] saveData;
    private static int saveSlot;
    private static int saveVersion;
    private static boolean saveExists;
    private static int[] achievementStates;
    private static Texture achievementTexture;
    private static int achievementIndex;
    private static int achievementTimer;
    private static int achievementCount;
    private static Texture popupTexture;
    private static int[] popupX;
    private static int[] popupY;
    private static Texture popupIconTexture;
    private static int popupTimer;
    private static int popupState;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupIndex;
    private static int popupCount;
    private static int popupColor;
    private static boolean popupVisible;
    private static Image layerImage;
    private static Graphics layerGraphics;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static Graphics targetGraphics;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailTimers;
    private static int[] trailColors;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkDx;
    private static int[] sparkDy;
    private static int[] sparkLife;
    private static int[] sparkColors;
    private static int trailCount;
    private static int trailIndex;
    private static int sparkCount;
    private static int sparkIndex;
    private static int flashTimer;
    private static int flashColor;
    private static int blinkTimer;
    private static int blinkState;
    private static Sprite flashSprite;
    private static Sprite sparkSprite;
    private static int[] ropeX;
    private static int ropeLength;
    private static int ropeAngle;
    private static int ropeSpeed;
    private static int ropeState;
    private static boolean ropeAttached;
    private static String caption;
    private static int captionX;
    private static int captionY;
    private static int captionTimer;
    private static int captionWidth;
    private static int[][] ladderRects;
    private static int[][] hazardRects;
    private static byte[] hazardTypes;
    private static int[][] triggerRects;
    private static int triggerIndex;
    private static int triggerCount;
    private static int triggerTimer;
    private static int hazardCount;
    private static int hazardTimer;
    private static int ladderCount;
    private static int ladderIndex;
    private static int[] checkpointX;
    private static boolean checkpointReached;
    private static int checkpointIndex;
    private static int checkpointCount;
    private static int respawnX;
    private static int respawnY;
    private static int respawnTimer;
    private static int deathTimer;
    private static int deathCount;
    private static int hitTimer;
    private static int hitCount;
    private static int invincibleTimer;
    private static int jumpTimer;
    private static int jumpHeight;
    private static int jumpSpeed;
    private static int jumpCount;
    private static int[] jumpTable;
    private static boolean jumping;
    private static boolean falling;
    private static boolean onGround;
    private static int[][] fallTable;
    private static int fallSpeed;
    private static int fallDistance;
    private static boolean climbing;
    /**
     * The same null rule as cache applies to this table.
     */
    private static Hashtable imageTable;
    private static int climbSpeed;
    private static int[] stageScores;
    private static int stageIndex;
    private static int[] stageTimes;
    private static int[] stageStars;
    private static int stageCount;
    private static int stageTimer;
    private static int stageState;
    private static int roundIndex;
    private static int roundTimer;
    private static int roundCount;
    private static int roundState;
    private static boolean roundOver;
    private static int turnIndex;
    private static short[] turnOrder;
    private static short[] turnTimes;
    private static int turnTimer;
    private static int turnCount;
    private static String statusText;
    private static String infoText;
    private static int infoTimer;
    private static boolean infoVisible;
    private static Texture infoTexture;
    private static int statusTimer;
    private static boolean statusVisible;
    private static int statusX;
    private static int statusY;
    private static Sprite statusSprite;
    private static int targetIndex;
    private static int targetTimer;
    private static int targetCount;
    private static Sprite targetSprite;
    private static int aimX;
    private static int aimY;
    private static int[][] aimTable;
    private static int[] aimOffsets;
    private static boolean aiming;
    private static int aimAngle;
    private static int aimPower;
    private static int aimTimer;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static boolean touchActive;
    private static int touchStartY;
    private static int touchTimer;
    private static int touchIndex;
    private static int[] touchZones;
    private static String[] lines;
    private static String promptText;
    private static boolean promptVisible;
    private static int promptTimer;
    private static String labelText;
    private static int[] lineWidths;
    private static int[][] lineBreaks;
    private static int lineCount;
    private static int lineIndex;
    private static int lineHeight;
    private static int pageIndex;
    private static int pageCount;
    private static int pageTimer;
    private static byte[] pageData;
    private static int pageX;
    private static int pageY;
    private static int pageWidth;
    private static int pageHeight;
    /**
     * These three-level tables are jagged. Each second- and third-level array is allocated on its
     * own and may have its own length or be null.
     */
    private static int[][][] animTables;
    private static int[][][] frameTables;
    private static int[][][] moduleTables;
    private static int animIndex;
    private static int[] animTimers;
    private static int animCount;
    private static int[] animStates;
    private static byte[] animData;
    private static int[][][] spawnTables;
    private static int[] spawnCounts;
    private static byte[][] levelData;
    private static byte levelMode;
    private static int[] levelTimes;
    private static int levelTotal;
    private static int[] levelStars;
    private static int[] levelFlags;
    private static boolean levelUnlocked;
    private static boolean levelStarted;
    private static boolean levelPaused;
    private static int levelStep;
    private static int[][] areaRects;
    private static int[][] areaLinks;
    private static Texture areaTexture;
    private static Texture wallTexture;
    private static Texture floorTexture;
    private static Texture ceilingTexture;
    private static boolean texturesLoaded;
    private static Texture doorTexture;
    private static int areaIndex;
    private static int areaCount;
    private static int areaTimer;
    private static int areaState;
    private static boolean transitionActive;
    private static boolean transitionDone;
    private static boolean transitionOut;
    private static short transitionStep;
    private static short transitionLength;
    private static int transitionTimer;
    private static int transitionType;
    private static int transitionX;
    private static int transitionY;
    private static String hintText;
    private static short[] hintIds;
    private static int[] hintTimes;
    private static int hintIndex;
    private static boolean hintVisible;
    private static int[] messageQueue;
    private static int messageCount;
    private static int[] messageTimes;
    private static short messageId;
    private static byte messageType;
    private static int messageTimer;
    private static int messageIndex;
    private static int[][] soundQueue;
    private static int[] soundTimes;
    private static int soundCount;
    private static int soundTimer;
    private static int soundVolume;
    private static int soundChannel;
    private static Sprite loadingSprite;
    private static Texture loadingTexture;
    private static int loadingX;
    private static int loadingY;
    private static int loadingWidth;
    private static int loadingFrame;
    private static int[] loadingSteps;
    private static int loadingIndex;
    private static int[] statValues;
    private static int statIndex;
    private static int statCount;
    private static int statTimer;
    private static int killCount;
    private static int shotCount;
    private static int hitTotal;
    private static int missCount;
    private static int coinTotal;
    private static int gemTotal;
    private static int starTotal;
    private static int playTime;
    private static int playTimer;
    private static int bestTime;
    private static int bestScore;
    private static int totalScore;
    private static int totalCoins;
    private static int totalKills;
    private static int totalDeaths;
    private static byte[] statData;
    private static boolean statsShown;
    private static String errorText;
    private static boolean errorShown;
    private static boolean exitRequested;
    /**
     * Public and static, so code outside this class can read or replace this Graphics reference.
     * It starts as null.
     */
    public static Graphics G              = null;
    private static Graphics gb              = null;
    private static int runState;
    private static long t;
    /**
     * W and H start at 320 by 240 but are not final, so any code here can change them later.
     */
    private static int W                 = 320;
    private static int H               = 240;
    private static Display   d;
    private static boolean isPainting;
    private static MIDlet midlet;
    private static int           m_frameDelay          = 41;
    /**
     * The only per-object field. Each canvas keeps its own startTime while sharing everything
     * else.
     */
    private long      startTime;
    private static int resumeFlag        = -1;
    private static Image     buf            = null;
    private static Graphics  bufG           = null;
    private static boolean   m_soundLoaded        = true;
    /**
     * Package-private, so other classes in the package can read and write it. As an int it wraps
     * to negative once a sum passes 2147483647.
     */
    static int  totalDeltaTime;
    private static long      lastTime;
    private static int  updateCount;
    private static int           renderCount;
    /**
     * Package-private and static, so it holds one canvas at a time. Assigning a new object
     * replaces the old reference.
     */
    static GameCanvas instance;
    private static byte[] readBuffer;
    private static byte[] writeBuffer;
    /**
     * Starts at -9999 while cachedKey starts at 0, so the two begin with different values.
     */
    private static int cachedValue = -9999;
    private static int cachedKey;
    /**
     * The same null rule as cache applies here and to textCache.
     */
    private static Hashtable resourceCache;
    private static Hashtable textCache;
    private static int fontSize = 24;
    private static int bufferSize = 256;
    private static Random sharedRandom;
    private static int tableSize = 256;
    private static int tableLimit = 804;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static byte[] streamBuffer;
    private static int streamLength;
    private static int streamOffset;
    /**
     * Stored as short, so the count and index cannot go above 32767.
     */
    private static short stringCount;
    private static int[] stringOffsets;
    private static short stringIndex;
    private static short[] stringIds;
    private static int stringLength;
    static int languageIndex;
    private static boolean stringsLoaded;
    private static byte[] stringData;
    private static byte[][] stringPacks;
    /**
     * Set explicitly to 0, the same value the field would get by default.
     */
    private static int packIndex = 0;
    private static int packCount;
    private static String encoding = "UTF-8";
    private static byte[] packData;
    private static int[] packOffsets;
    private static String[] strings;
    private static int stringTotal;
    private static int[] stringWidths;
    private static boolean stringsCached = false;
    static final boolean featureEnabled;
    private static boolean interrupted;
    private static int interruptTimer;
    private static int[][] repaintRects;
    /**
     * These repaint fields are package-private, so other classes in the package can set them
     * directly.
     */
    static boolean repaintAll;
    static int repaintX;
    static int repaintY;
    private static Image scratchImage;
    private static Graphics scratchGraphics;
    private static int scratchWidth;
    private static int scratchHeight;
}
