import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  private static int[] pixelBuffer;
  private static int entryCount;
  private static int frame;
  private static int level;
  private static int cursorRow2;
  private static int[][] colorTable;
  private static boolean paused;
  private static boolean initialised;
  private static boolean paused2;
  private static int scrollX;
  private static int cameraY;
  private static SpriteSheet playerSprite;
  private static SpriteSheet backdropSprite;
  private static SpriteSheet continueSprite;
  private static SpriteSheet enemySheet;
  private static SpriteSheet carSprite2;
  private static SpriteSheet bulletSheet;
  private static SpriteSheet headerBox;
  private static SpriteSheet arrowSprite;
  private static SpriteSheet battleLayer;
  private static SpriteSheet avatarSprite;
  private static SpriteSheet bodyFont;
  private static SpriteSheet labelFont;
  private static SpriteSheet aiCar;
  private static SpriteSheet titleFont;
  private static SpriteSheet cursorLayer;
  private static String statusText;
  private static int tickCounter;
  private static int lastKey;
  private static int pendingState;
  private static int phase3;
  private static int rowCount;
  private static boolean paused3;
  private static boolean dirty2;
  private static int[] angleTable2;
  private static int animPhase;
  private static int[] sequence;
  private static int phase4;
  private static boolean isBusy;
  private static long startTime;
  private static int animValue;
  private static boolean finished;
  private static boolean firePressed;
  private static boolean downPressed;
  private static boolean cupVisible;
  private static boolean downHeld;
  private static boolean actionA;
  private static boolean fireHeld;
  private static boolean confirmHeld;
  private static boolean upHeld;
  private static boolean downHeld2;
  private static boolean soundOn;
  private static boolean paused5;
  private static boolean aimUp;
  private static boolean aimDown;
  private static boolean menuOpen;
  private static boolean aimRight;
  public static boolean soundEnabled;
  private static long startTime2;
  private static int[] cameraPos;
  private static int queueHead;
  private static int levelIndex4;
  private static boolean endedFlag;
  private static int[] levelScores;
  private static short[] tileData2;
  private static byte[] angleTable;
  private static int[] bestScores;
  private static int[] bounds;
  private static int[] cellCounts;
  private static byte[] cityData;
  private static int difficulty;
  private static int gameMode;
  private static int levelIndex;
  private static int levelIndex2;
  private static int lives;
  private static int col;
  private static int cursorPos;
  private static int activeSlot;
  private static int selectedIndex;
  private static int colCount;
  private static boolean hasTarget;
  private static int[][] unitStats;
  private static int dragX;
  private static boolean dirty;
  private static int controlMode;
  private static boolean alertShown;
  private static int animTimer;
  private static int dragX2;
  private static int ballScreenY;
  private static int activeCount;
  private static boolean bossDefeated;
  private static int mapHeight2;
  private static int startCol;
  private static int alertTimer;
  private static byte[] descBytes;
  private static byte[] collision;
  private static byte[] journalBytes;
  private static int[] heightTable;
  private static int amountA;
  private static int menuState;
  private static int[] battleFlags;
  private static byte[] channelA;
  private static byte[] activeFlags;
  private static byte[] buildFlags;
  private static byte[] channelD;
  private static byte[] channelE;
  private static boolean alertKilled;
  private static boolean alertLost;
  private static boolean achievementDirty;
  private static boolean alertRetreat;
  private static boolean alertVictory;
  private static int ammoCount;
  private static short[] cellStyles;
  private static int actionCount;
  private static short[] animFrames2;
  private static int animIndex;
  private static int animCounter;
  private static int[] friction;
  private static int[] cellTable;
  private static int[] accelTable;
  private static int[] rowIds;
  private static int[] colIds;
  private static int[] pitchTable;
  private static int phase;
  private static int animY;
  private static int animWidth;
  private static int animHeight;
  private static byte cellCursor;
  private static int animZ;
  private static int pathIndex;
  private static int historyIndex;
  private static int aimMode;
  private static int cacheDepth;
  private static int health;
  private static int funds;
  private static int fundsDelta;
  private static int baseHeight;
  private static int baseSpeed;
  private static int levelIndex3;
  private static boolean captureMode;
  private static int elapsedFrames;
  private static boolean attackMode;
  private static boolean autoMode;
  private static Image backBuffer2;
  private static Graphics backGraphics;
  private static Image backgroundImage;
  private static Graphics backBuffer3;
  private static byte[] mapTexts;
  private static int dialogState;
  private static SpriteSheet buttonSprite;
  private static int screenId;
  private static int dirtyFlags2;
  private static SpriteSheet aboutPanel;
  private static int leftLabelIndex;
  private static int[][] cityStats;
  private static int[] buildingUnlocks;
  private static boolean flagAV;
  private static int cursorA;
  private static int menuRow;
  private static int cursorRowPos;
  private static int cursorLimit;
  private static String[] labels;
  private static String titleText2;
  private static int[] menuIconIds;
  private static int colCount2;
  private static int animStep;
  private static int detailIndex;
  private static int firstSlot;
  private static int pendingScreen;
  private static int currentSlot;
  private static int currentTarget;
  private static byte[] mapRoute;
  private static int[][][] mapLayers;
  private static byte phase2;
  private static int[] timeLimits;
  private static int cancelled;
  private static int[] cityIds;
  private static boolean actionLock;
  private static boolean bonusPending;
  private static int listScroll;
  private static boolean confirmLock;
  private static int introTimer2;
  private static int lastFocus;
  private static boolean autoPlay;
  private static short checksumA;
  private static short checksumB;
  private static int cursorScroll;
  private static int textHeight2;
  private static String aboutMessage;
  private static short[] messageWidths;
  private static int tutorialStep;
  private static boolean gameOverFlag;
  private static int[] savedState;
  private static int cycleTick;
  private static int[] cityLevels;
  private static short baseChecksum;
  private static byte campaignLevel;
  private static int bonusTotal;
  private static boolean blinkHidden;
  private static boolean hasBonus;
  private static boolean cheatMode;
  public static Graphics screenGraphics = null;
  private static byte[] keyStates;
  private static int keyCount = 24;
  private static InputStream dataStream;
  private static int readOffset;
  private static int bytesRead = 0;
  private static boolean levelLoaded;
  private static int effectFlags;

  /**
   * Runs one frame: the sound queue, then input, then the state update, then drawing. Each stage
   * has its own catch, so a failure in one still lets the others run.
   */
  private void renderFrame(Graphics graphics)
  {
    try
    {
      // Queued sounds play one at a time, each only after the previous one has stopped. At most
      // five entries are used, and levelIndex4 counts how many remain.
      if (endedFlag)
      {
        if (!SoundPlayer.isPlaying())
        {
          if ((queueHead < 5) && (levelIndex4 > 0))
          {
            playSoundIfEnabled(cameraPos[queueHead]);
          }

          queueHead += 1;
          // The queue resets when the count runs out or the fifth entry is passed.
          if ((--levelIndex4 <= 0) || (queueHead >= 5))
          {
            queueHead = 0;
            levelIndex4 = 0;
            endedFlag = false;
          }
        }
      }
    }
    catch (Exception ignored)
    {
    }

    // The mappings are registered before input is read each frame, so the key checks below see
    // them.
    putKeyMapping(true, 116, 1);
    putKeyMapping(true, 98, 2);
    putKeyMapping(true, 102, 3);
    putKeyMapping(true, 104, 4);
    putKeyMapping(true, 103, 5);
    putKeyMapping(true, 117, 16);
    putKeyMapping(true, 106, 17);
    putKeyMapping(true, 109, 6);
    putKeyMapping(true, 114, 7);
    putKeyMapping(true, 121, 9);
    putKeyMapping(true, 118, 13);
    putKeyMapping(true, 110, 15);
    putKeyMapping(true, 122, 58);
    // While animValue counts down, key states are cleared each frame and the flags below keep
    // their previous values.
    if (animValue <= 0)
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

      finished = pressed != -1;
      firePressed = isKeyJustPressed(1);
      downPressed = isKeyJustPressed(2);
      cupVisible = isKeyJustPressed(3);
      downHeld = isKeyJustPressed(4);
      // Some actions accept either of two keys; confirmHeld is also true while key 5 stays down.
      actionA = (isKeyJustPressed(5)) || (isKeyJustPressed(11));
      fireHeld = (isKeyJustPressed(5)) || (isKeyJustPressed(18));
      confirmHeld = (isKeyJustPressed(5)) || (isKeyDown(5));
      upHeld = isKeyDown(1);
      downHeld2 = isKeyDown(2);
      soundOn = isKeyDown(3);
      paused5 = isKeyDown(4);
      // A diagonal is read from its own key or from two direction keys held together.
      aimUp = (isKeyDown(7)) || ((isKeyDown(3)) && (isKeyDown(1)));
      aimDown = (isKeyDown(9)) || ((isKeyDown(4)) && (isKeyDown(1)));
      menuOpen = (isKeyDown(13)) || ((isKeyDown(3)) && (isKeyDown(2)));
      aimRight = (isKeyDown(15)) || ((isKeyDown(4)) && (isKeyDown(2)));
    }
    else
    {
      animValue -= 1; clearKeyStates();
    }
    // A one-shot request. It is consumed whatever the phase and acts only in phase 4 while
    // playing.
    if (initialised)
    {
      switch (phase3)
      {
      case 4:
        if (isPlaying())
        {
          resetAll();
          setTimer(1);
        }
        break;
      }
      initialised = false;
    }

    try
    {
      tickCounter += 1; lastKey += 1; pendingState += 1;

      if (!autoPlay)
      {
        if (3 == phase3) paused2 = false;

        // The post-decrement lets this run while scrollX is positive, forcing full redraws. Music
        // resumes on the frame it reaches 0 if it was paused and sound is on.
        if (scrollX-- > 0)
        {
          dirtyFlags2 = -1;

          if ((scrollX == 0) && (paused2) && (soundEnabled))
          {
            paused2 = false;
            setLevelAndPlay(cameraY, true);
          }
        }
      }

      // A one-shot music request, cleared once served.
      if (bonusPending) { setLevelAndPlay(21, true); bonusPending = false; }

      switch (phase3)
      {
      case 0:
      {
        int step;

        // lastKey rises by one each frame, so each loading step runs on its own frame. Values with
        // no case simply pass, spacing out the heavy steps.
        switch (step = lastKey)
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
          openResource2("/1");
          cheatMode = true;
          playerSprite = loadSprite(0, 1, false, true);
          break;
        }
        case 1:
          startTime = System.currentTimeMillis();

          break;
        case 24:
          backdropSprite = loadSprite(2, 1, false, true);
          continueSprite = loadSprite(14, 1, false, true);
          enemySheet = loadSprite(3, 1, false, true);
          carSprite2 = loadSprite(4, 1, false, false);
          (bulletSheet = loadSprite(5, 1, false, false)).addEntry(0, 0);
          bulletSheet.addEntry(0, 1);
          bulletSheet.addEntry(0, 2);
          bulletSheet.compact();
          headerBox = loadSprite(6, 1, false, false);
          arrowSprite = loadSprite(7, 1, false, false);

          break;
        case 25:
          battleLayer = loadSprite(16, 1, false, true);
          avatarSprite = loadSprite(17, 1, false, true);
          aboutPanel = loadSprite(15, 1, false, false);
          buttonSprite = loadSprite(19, 1, false, false);

          break;
        case 26:
        {
          int sectionId = 8; int sectionCopy = 8;
          readSectionLength(8);
          // bytesRead is reset before the tree is read so that readOffset advances by exactly the
          // bytes this read consumed.
          bytesRead = 0;
          Object obj = readObjectTree(dataStream);
          readOffset += bytesRead;
          // Section 8 must decode to a short array, or the cast throws and the outer catch drops
          // the rest of this step.
          short[] data = (short[])obj;

          titleFont = loadSprite(10, 0, false, false);
          (bodyFont = loadSprite(12, 0, false, false)).setLayer(0);
          (labelFont = loadSprite(11, 0, false, false)).setLayer(0);
          // aiCar refers to the same sheet as titleFont, so it receives that data twice and later
          // clears act on one object.
          aiCar = titleFont;
          (cursorLayer = loadSprite(13, 0, false, false)).setLayer(0);
          titleFont.loadData(data);
          bodyFont.loadData(data);
          labelFont.loadData(data);
          aiCar.loadData(data);
          cursorLayer.loadData(data);

          break;
        }
        case 27:
        {
          heightTable = readIntArray(readSectionBytes(27));
          friction = readIntArray(readSectionBytes(24));
          cellTable = readIntArray(readSectionBytes(26));
          accelTable = readIntArray(readSectionBytes(25));
          colIds = readIntArray(readSectionBytes(28));
          pitchTable = readIntArray(readSectionBytes(29));
          rowIds = readIntArray(readSectionBytes(30));

          byte[] scoreBytes = readSectionBytes(31);

          // Bytes are widened without sign, so each score lies in 0 to 255.
          levelScores = new int[scoreBytes.length];
          for (int i = scoreBytes.length - 1; i >= 0; i--)
            levelScores[i] = (scoreBytes[i] & 0xFF);
          mapTexts = readSectionBytes(32);
          cityData = readSectionBytes(33);

          byte[] tileBytes = readSectionBytes(20);

          // little-endian 16-bit values
          short[] tiles = new short[tileBytes.length >> 1];
          for (int i = 0; i < tiles.length; i++)
            tiles[i] = ((short)((tileBytes[(i << 1)] & 0xFF) + ((tileBytes[((i << 1) + 1)] & 0xFF) << 8)));
          tileData2 = tiles;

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
          openResource2(path);
          readSectionLength(section);
          readHeaderStrings(dataStream);
          closeResource();
          cacheStrings();

          break;
        }
        case 29:
          // Step 29 holds until at least 3000 ms have passed since step 1 stored startTime.
          // Undoing the per-frame increment keeps lastKey on this step.
          if (System.currentTimeMillis() - startTime < 3000L)
          {
            lastKey -= 1;
          }
          else
          {
            labelFont.clear(4);
            aiCar.clear(6);
            bodyFont.clear(4);
            titleFont.clear(4);
            showScreen(8, false);
            menuRow = 1;
            getText(19 + campaignLevel);
            System.gc();
          }

          break;
        default:
          break;
        }

        break;
      }
      case 3:
        backBuffer2 = null;
        backGraphics = null;
        backgroundImage = null;
        // This phase draws straight to the screen; the offscreen buffers are dropped.
        backBuffer3 = screenGraphics;
        runLoadStep(lastKey);

        break;
      case 4:
        if (isKeyJustPressed(18) && isPlaying())
        {
          resetAll();
          break;
        }
        processInput();

        break;
      case 5:
        // The offscreen image is 336 by 272, larger than the 320 by 240 screen area drawn
        // elsewhere.
        backGraphics = (backBuffer2 = Image.createImage(336, 272)).getGraphics();
        backgroundImage = backBuffer2;
        backBuffer3 = backGraphics;
        autoMode = true;
        resetPhase();
        setFinished();
        setPlayerIndex(0);
        initRound(true);
        setState(4);
        setTimer(3);

        break;
      case 11:
        if ((screenId == 16) || (screenId == 6))
        {
          // hidden key sequences; the second one unlocks everything
          int flag = 0;

          // Each hidden sequence advances on its own when its next key is just pressed, and
          // restarts from the start once complete.
          if (isKeyJustPressed(angleTable2[animPhase]))
          {
            flag = 1;

            if (++animPhase == angleTable2.length)
            {
              paused3 = true;
              animPhase = 0;
              setupMenuItem(getText(3), null, -1, 120, 3, true, 40);
            }
          }

          if (isKeyJustPressed(sequence[phase4]))
          {
            flag = 1;

            if (++phase4 == sequence.length)
            {
              isBusy = true;
              bonusTotal = 999999;

              for (int i = 0; i < buildFlags.length; i++)
                buildFlags[i] = 1;
              for (int i = 0; i < channelD.length; i++)
                channelD[i] = 1;
              for (int i = 0; i < battleFlags.length; i++)
                battleFlags[i] = 1;
              for (int i = 0; i < channelE.length; i++)
                channelE[i] = 1;
              for (int i = 0; i < mapRoute.length; i++)
                mapRoute[i] = 1;
              phase4 = 0;

              for (int i = 0; i < 15; i++)
              {
                // battleFlags entries 0 to 14 are mirrored into columns 27 to 41 of both cityStats
                // rows before saving, so battleFlags needs at least 15 entries.
                cityStats[0][(i + 27)] = battleFlags[i];
                cityStats[1][(i + 27)] = battleFlags[i];
              }

              persistData(true);
              setupMenuItem(getText(4), null, -1, 120, 3, true, 40);
            }
          }

          // Any key down that matched neither sequence restarts both from their first key.
          if ((finished) && (flag == 0))
          {
            animPhase = 0; phase4 = 0;
          }
        }

        handleScreen:
        {
          switch (screenId)
          {
          case -1:
            // introTimer2 is set to 9999 when the sound choice on screen 8 is confirmed. That path
            // waits for cursorA to drop below 0 before the splash state; the normal path opens
            // introTimer2's screen once cursorA is at most 0.
            if (introTimer2 == 9999)
            {
              if (cursorA < 0)
              {
                initCursors();
                setState(12);
                if (soundEnabled) setLevelAndPlay(21, true);
              }
              break handleScreen;
            }
            if (cursorA <= 0)
            {
              initCursors();
              screenId = 0;
              showScreen(introTimer2, false);
              if (lastFocus != -1) setCursorColumn(lastFocus);
            }
            break handleScreen;
          case 13:
            if ((isTransitioning()) && (fireHeld))
            {
              if ((!achievementDirty) && (!alertLost) && (!alertKilled) && (!alertRetreat) && (!alertVictory))
              {
                resetPhase();
              }
              playSoundIfEnabled(11);

              if (tutorialStep == 1)
              {
                int allDone = 1;

                // An entry counts as done when every one of its layers has field value 3 or 4. An
                // entry with no layers counts as done.
                for (int slot = 0; slot < entryCount; slot++)
                {
                  int index = slot;
                  int layer = 0;
                  int done;

                  while (true)
                  {
                    if (layer >= mapLayers[index].length)
                    {
                      done = 1;
                      break;
                    }
                    if (((extractField(timeLimits[index], layer) == 3 ? 1 : 0) == 0)
                        && ((extractField(timeLimits[index], layer) == 4 ? 1 : 0) == 0))
                    {
                      done = 0;
                      break;
                    }
                    layer++;
                  }

                  if (done == 0) allDone = 0;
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

                setupMenuItem(message, getText(176), 0, 120, 3, false, Integer.MAX_VALUE);
                tutorialStep = 2;
              }
              else if ((currentSlot < 0) && ((currentSlot >= 0) || (!gameOverFlag)))
              {
                endRound();
                labelFont.clear(4);
                restartLevel(true);
                if (gameMode != 0)
                {
                  if (phase2 != 3)
                  {
                    levelIndex2 = col;
                    showScreen(gameMode == 2 ? 52 : 55, false);
                    if (tutorialStep == 2) tutorialStep = 0;
                    break handleScreen;
                  }
                  if (hasBonus)
                  {
                    setLabelOrder(179, -1);
                    setState(16);
                    phase2 = 4;
                    break handleScreen;
                  }
                  levelIndex2 = col;
                  showScreen(gameMode == 2 ? 52 : 55, false);
                }
              }
            }

            // This part runs only when fire is pressed or lives is 4; it can follow the block
            // above on the same frame.
            if ((!fireHeld) && (lives != 4)) break handleScreen;

            playSoundIfEnabled(11);

            if ((!achievementDirty) && (!alertLost) && (!alertKilled) && (!alertRetreat) && (!alertVictory))
            {
              if (currentSlot >= 0)
              {
                if (gameMode == 2)
                {
                  showScreen(confirmLock ? 68 : 63, false);
                  cursorPos = 1;
                  menuRow = 3;
                  break handleScreen;
                }
                if (gameMode == 0)
                {
                  levelIndex2 = currentSlot; levelIndex = currentTarget; elapsedFrames = 0;
                  setState(3);
                  break handleScreen;
                }
                showScreen(63, false);
                cursorPos = 1;
                menuRow = 3;
                break handleScreen;
              }

              if ((gameMode == 2) && (gameOverFlag))
              {
                tutorialStep = 0;

                if (checkWinCondition())
                {
                  setupMenuItem(getText(211), getText(209), 0, 120, 3, false, Integer.MAX_VALUE);
                  gameOverFlag = false;
                  if (isSlotUnlocked(activeSlot)) phase2 = 3;
                }
                else
                {
                  setupMenuItem(getText(210), getText(208), 0, 120, 3, false, Integer.MAX_VALUE);
                  gameOverFlag = false;
                }
                dirtyFlags2 = -1;

                break handleScreen;
              }

              endRound();
              labelFont.clear(4);
              restartLevel(true);
              if (gameMode != 0)
              {
                if (phase2 == 3)
                {
                  if (hasBonus)
                  {
                    setLabelOrder(179, -1);
                    setState(16);
                    phase2 = 4;
                  }
                  else
                  {
                    levelIndex2 = col;
                    showScreen(gameMode == 2 ? 52 : 55, false);
                  }
                }
                else { levelIndex2 = col; showScreen(gameMode == 2 ? 52 : 55, false); }
              }
              break handleScreen;
            }

            // Pending alerts are shown one per press in fixed order: lost, killed, achievement,
            // retreat, victory. Each is cleared once shown.
            if (alertLost) { setupMenuItem(getText(341), getText(176), 0, 120, 3, false, Integer.MAX_VALUE); alertLost = false; }
            else if (alertKilled) { setupMenuItem(getText(342), getText(176), 0, 120, 3, false, Integer.MAX_VALUE); alertKilled = false; }
            else if (achievementDirty) { setupMenuItem(getText(343), getText(176), 0, 120, 3, false, Integer.MAX_VALUE); achievementDirty = false; }
            else if (alertRetreat) { setupMenuItem(getText(344), getText(176), 0, 120, 3, false, Integer.MAX_VALUE); alertRetreat = false; }
            else if (alertVictory) { setupMenuItem(getText(345), getText(176), 0, 120, 3, false, Integer.MAX_VALUE); alertVictory = false; }

            dirtyFlags2 = -1;
            break handleScreen;
          case 16:
            if ((!firePressed) && (!downPressed)) break;

            dirtyFlags2 = -1;
            break;
          case 52:
          case 55:
          {
            if (firePressed)
            {
              if (--menuRow < 0) menuRow = 2;

              playSoundIfEnabled(15);
            }
            else if (downPressed)
            {
              if (++menuRow > 2) menuRow = 0;

              playSoundIfEnabled(15);
            }

            int delta = 0;

            if (downHeld)
            {
              delta = 1; playSoundIfEnabled(15);
            }
            else if (cupVisible)
            {
              delta = -1; playSoundIfEnabled(15);
            }

            if (delta != 0)
            {
              if (menuRow == 2)
              {
                // The modulus is added before taking the remainder so that stepping back from 0
                // wraps instead of going negative (Java's % keeps the sign). With a range of 4, (0
                // - 1 + 4) % 4 = 3. The range is 3 only on screen 52 with difficulty 2.
                levelIndex2 = (levelIndex2 + delta + (screenId != 55 && difficulty == 2 ? 3 : 4))
                    % (screenId != 55 && difficulty == 2 ? 3 : 4);
              }
              else if (menuRow == 1)
              {
                // Difficulty wraps over getTileKind(levelIndex) values. Reaching 2 on screen 52
                // shrinks the range above to 3, so a levelIndex2 of 3 is pulled back to 2 to stay
                // inside it.
                if ((difficulty = (difficulty + delta + getTileKind(levelIndex)) % getTileKind(levelIndex)) == 2
                    && (screenId == 52) && (levelIndex2 == 3)) levelIndex2 = 2;
              }
              else
              {
                levelIndex = ((levelIndex + delta) % colCount2);

                // Java's % keeps the sign, so 0 plus a delta of -1 yields -1 and must be wrapped
                // to the last column by hand.
                if ((delta < 0) && (levelIndex < 0)) levelIndex = (colCount2 - 1);
                if ((delta > 0) && (levelIndex >= colCount2)) levelIndex = 0;
              }
            }

            // channelE holds three entries per level, one per difficulty. If the chosen level and
            // difficulty pair is 0 there, difficulty falls back to 0.
            if (channelE[(levelIndex * 3 + difficulty)] == 0) difficulty = 0;

            if (fireHeld)
            {
              if ((screenId == 52) && (confirmLock))
              {
                setLayer(0, 9 + ammoCount, 0, 262144);
                captureMode = true;
                setPendingState(2);
                activeSlot = difficulty;
                setTimer2(levelIndex, levelIndex2, false);
              }
              else
              {
                setPendingState(screenId == 52 ? 2 : 1);
                showScreen(63, false);
                cursorPos = 0; menuRow = 3;
              }
              playSoundIfEnabled(11);
              break handleScreen;
            }

            if (isKeyJustPressed(19))
            {
              popState2();
              playSoundIfEnabled(14);
            }

            break handleScreen;
          }
          case 56:
          {
            int label = -1;

            // Label 178 is shown when the upgrade is affordable and not yet taken in channelA. For
            // a column past the first, it also needs the matching battleFlags entry (three per
            // column) to be 1. detailIndex 0 always shows it.
            if ((getUpgradeCost(cursorRowPos) <= bonusTotal) && (((cursorRowPos > 0) && (battleFlags[(menuRow + (cursorRowPos - 1) * 3)] == 1) && (channelA[menuRow * 6 + cursorRowPos] == 0)) || ((cursorRowPos == 0) && (channelA[menuRow * 6 + cursorRowPos] == 0))) || (detailIndex == 0))
            {
              label = 178;
            }

            // The label is only reset when it changes, so the full redraw is not forced on every
            // frame.
            if (leftLabelIndex != label) { setLabelOrder(label, 177); dirtyFlags2 = -1; }

            updateMenuInput();

            break handleScreen;
          }
          case 60:
            if (isKeyJustPressed(19))
            {
              // These restore the values saved when screen 60 was entered from screen 18. Slot 2
              // goes back through setHole, not by direct assignment.
              funds = savedState[0];
              setHole(savedState[2]);
              levelIndex3 = savedState[1];
              saveSelection();
              fundsDelta = savedState[4];
              baseSpeed = savedState[5];
              controlMode = savedState[6];
              baseHeight = savedState[7];
              popState2();
              dirtyFlags2 = -1;
              playSoundIfEnabled(14);
              break handleScreen;
            }

            if ((!cupVisible) && (!downHeld)) break handleScreen;

            // cycleTick wraps over 26 values, 0 to 25. Value 3 and value 0 pick their own
            // settings; every other value uses half of baseHeight, e.g. 6553600 >> 1 = 3276800.
            if (cupVisible && --cycleTick < 0) cycleTick = 25;
            if (downHeld && ++cycleTick >= 26) cycleTick = 0;
            dirtyFlags2 = -1;

            if (cycleTick == 3)
            {
              funds = 6; fundsDelta = 0; baseSpeed = baseHeight;
            }
            else if (cycleTick == 0)
            {
              funds = 2; fundsDelta = 0;
            }
            else
            {
              funds = 2; fundsDelta = baseHeight >> 1;
            }

            playSoundIfEnabled(15);
            break handleScreen;
          case 61:
            if (isKeyJustPressed(19))
            {
              popState2();
              playSoundIfEnabled(14);
              dirtyFlags2 = -1;
              break handleScreen;
            }

            if (downHeld2)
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
            // textHeight2) rises above 60, it restarts at 200. Scrolled past 200, it jumps so that
            // its bottom sits at 60. For a 300-pixel text the jump is to -240.
            if (cursorScroll + textHeight2 < 60)
            {
              cursorScroll = 200;
              break handleScreen;
            }
            if (cursorScroll > 200)
            {
              cursorScroll = 60 - textHeight2;
            }

            break handleScreen;
          case 62:
            if (isKeyJustPressed(19))
            {
              popState2();
              playSoundIfEnabled(14);
              dirtyFlags2 = -1;
            }

            break handleScreen;
          case 63:
            if (cupVisible)
            {
              // Rows 0 and 1 can only be reached when gameMode is 2. Otherwise the cursor wraps
              // between 2 and 3.
              if (--menuRow < (gameMode == 2 ? 0 : 2)) menuRow = 3;

              playSoundIfEnabled(15);
            }
            else if (downHeld)
            {
              if (++menuRow > 3) menuRow = (gameMode == 2 ? 0 : 2);

              playSoundIfEnabled(15);
            }

            if (fireHeld)
            {
              // Key 18 starts from any row; key 5 starts only from row 3. A positive currentSlot
              // with cursorPos 1 resumes that slot instead of starting afresh.
              if ((isKeyJustPressed(18)) || ((menuRow == 3) && (isKeyJustPressed(5))))
              {
                if ((currentSlot > 0) && (cursorPos == 1))
                {
                  levelIndex2 = currentSlot; levelIndex = currentTarget; elapsedFrames = 0;
                  setState(3);
                }
                else
                {
                  setLayer(0, 9 + ammoCount, 0, 262144);
                  captureMode = true;
                  if (gameMode == 1) setPendingState(1); else setPendingState(2);
                  setTimer2(levelIndex, levelIndex2, false);
                }
              }

              if (isKeyJustPressed(5))
              {
                switch (menuRow)
                {
                case 0:
                  showScreen(56, false);
                  break;
                case 1:
                  showScreen(64, false);
                  break;
                case 2:
                  showScreen(65, false);
                  break;
                default:
                  break;
                }
              }

              playSoundIfEnabled(11);
              break handleScreen;
            }

            if (isKeyJustPressed(19))
            {
              startDifficulty(2);
              playSoundIfEnabled(14);
            }

            break handleScreen;
          case 64:
          {
            int label = -1;

            // channelA and activeFlags hold six entries per row, indexed by menuRow * 6 +
            // cursorRowPos.
            if (((channelA[menuRow * 6 + cursorRowPos] == 1) && (activeFlags[menuRow * 6 + cursorRowPos] == 0)) || (detailIndex == 0))
            {
              label = 178;
            }

            if (leftLabelIndex != label) { setLabelOrder(label, 177); dirtyFlags2 = -1; }

            updateMenuInput();

            break handleScreen;
          }
          case 65:
            if (cupVisible)
            {
              if (--menuRow < 0) menuRow = 1;

              playSoundIfEnabled(15);
            }
            else if (downHeld)
            {
              if (++menuRow > 1) menuRow = 0;

              playSoundIfEnabled(15);
            }

            if (fireHeld)
            {
              switch (menuRow)
              {
              case 0:
                showScreen(66, false);
                break;
              case 1:
                showScreen(67, false);
                animStep = 0;
                break;
              default:
                break;
              }

              playSoundIfEnabled(11);
              break handleScreen;
            }

            if (isKeyJustPressed(19))
            {
              popState2();
              menuRow = 3;
              playSoundIfEnabled(14);
            }

            break handleScreen;
          case 66:
            if (cupVisible)
            {
              menuRow -= 1; pendingState = 0;
              if (menuRow < 0) menuRow = 3;

              playSoundIfEnabled(15);
            }
            else if (downHeld)
            {
              menuRow += 1; pendingState = 0;
              if (menuRow > 3) menuRow = 0;

              playSoundIfEnabled(15);
            }

            if ((!fireHeld) && (isKeyJustPressed(19)))
            {
              popState2();
              playSoundIfEnabled(14);
            }

            break handleScreen;
          case 67:
            if (firePressed)
            {
              animStep -= 1; pendingState = 0;
              if (animStep < 0) animStep = 0;

              playSoundIfEnabled(15);
            }
            else if (downPressed)
            {
              animStep += 1; pendingState = 0;
              // animStep is clamped to 0 through 7, not wrapped. On step 7 only rows 0 and 1
              // exist, so a lower row is pulled up to 1.
              if (animStep > 7) animStep = 7;

              if ((animStep == 7) && (menuRow > 1)) menuRow = 1;

              playSoundIfEnabled(15);
            }

            if (cupVisible)
            {
              menuRow -= 1; pendingState = 0;
              if (menuRow < 0) menuRow = (animStep == 7 ? 1 : 2);

              playSoundIfEnabled(15);
            }
            else if (downHeld)
            {
              menuRow += 1; pendingState = 0;
              if (menuRow > (animStep == 7 ? 1 : 2)) menuRow = 0;

              playSoundIfEnabled(15);
            }

            if ((!fireHeld) && (isKeyJustPressed(19)))
            {
              popState2();
              playSoundIfEnabled(14);
            }

            break handleScreen;
          case 68:
            if (isKeyJustPressed(5))
            {
              if (confirmLock)
              {
                showScreen(56, false);
              }
              else
              {
                showScreen(63, false);
                cursorPos = 1;
                menuRow = 3;
              }
            }

            break handleScreen;
          default:
            break;
          }

          if (autoPlay)
          {
            cameraY = (17 + pixelBuffer[levelIndex]);
            dirtyFlags2 = -1;
          }

          if (isKeyJustPressed(19))
          {
            // Because of the trailing !autoPlay, this reduces to: menuRow at most 2, screen
            // neither 7 nor 18, and autoPlay off.
            if ((menuRow <= 2) && ((screenId != 7) && (screenId != 18) || (autoPlay)) && (!autoPlay)) setLevelAndPlay(21, true);

            switch (screenId)
            {
            case 6:
              handleCommand(47); playSoundIfEnabled(14); break;
            case 7:
            case 57:
              // actionLock is held only for the duration of the pop.
              actionLock = true; popState2(); actionLock = false; playSoundIfEnabled(14);
              break;
            case 18:
              if (autoPlay) attackMode = false;
              actionLock = true;
              popState2();
              actionLock = false;
              playSoundIfEnabled(14);
              break;
            case 51:
            case 54:
              if (flagAV)
              {
                persistData(false);
                getText(20 + campaignLevel);
                flagAV = false;
              }

              popState2();
              playSoundIfEnabled(14);
              break;
            case 52:
            case 55:
            case 56:
            case 63:
            case 64:
            case 65:
              popState2();
              playSoundIfEnabled(14);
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
                if ((53 == screenId) && (menuRow <= 0)) menuRow = 0;
                else if ((51 != screenId) && (54 != screenId))
                {
                  // The shift binds after the addition and before the OR, so this is 1 << (4 +
                  // menuRow); for menuRow 2 that is bit 6 (0x40). The old row's bit is set before
                  // the move and the new row's bit, plus 0x1000, after it, so both rows get
                  // repainted.
                  dirtyFlags2 |= 1 << 4 + menuRow;
                  prevCursorColumn();
                  while (isFlagLow(menuRow)) prevCursorColumn();
                  dirtyFlags2 |= 1 << 4 + menuRow | 0x1000;
                }
              }
              else if (downPressed)
              {
                if ((53 == screenId) && (menuRow >= cursorLimit - 1)) menuRow = (cursorLimit - 1);
                else if ((51 != screenId) && (54 != screenId))
                {
                  dirtyFlags2 |= 1 << 4 + menuRow;
                  nextCursorColumn();
                  while (isFlagLow(menuRow)) nextCursorColumn();
                  dirtyFlags2 |= 1 << 4 + menuRow | 0x1000;
                }
              }
            }
            else if ((cupVisible) || (downHeld))
            {
              nextCursorColumn(); playSoundIfEnabled(15);
            }

            if ((51 == screenId) || (54 == screenId) || (63 == screenId) || (52 == screenId))
            {
              if (cupVisible)
              {
                dirtyFlags2 |= 1 << 4 + menuRow;
                prevCursorColumn();
                // On screens 51 and 54, rows whose buildFlags entry is 0 are skipped as well as
                // flagged rows, so the cursor only rests on rows that can be built.
                while ((isFlagLow(menuRow)) || (((51 == screenId) || (54 == screenId)) && (buildFlags[menuRow] == 0)))
                {
                  prevCursorColumn();
                }
                dirtyFlags2 |= 1 << 4 + menuRow | 0x1000;
                playSoundIfEnabled(15);
              }
              else if (downHeld)
              {
                dirtyFlags2 |= 1 << 4 + menuRow;
                nextCursorColumn();
                while ((isFlagLow(menuRow)) || (((51 == screenId) || (54 == screenId)) && (buildFlags[menuRow] == 0)))
                {
                  nextCursorColumn();
                }
                dirtyFlags2 |= 1 << 4 + menuRow | 0x1000;
                playSoundIfEnabled(15);
              }

              if ((51 == screenId) || (54 == screenId))
              {
                int label = -1;

                if (buildFlags[menuRow] == 1) label = 178;

                if (leftLabelIndex != label) { setLabelOrder(label, 177); dirtyFlags2 = -1; }
              }
            }

            if (screenId == 18)
            {
              if (downHeld) moveSelection(1);
              else if (cupVisible) moveSelection(-1);
            }

            if (fireHeld)
            {
              if ((menuRow <= 2) && ((screenId != 7) && (screenId != 18) || (autoPlay)))
                stopMusic();

              if (!isFlagHigh(menuRow))
              {
                switch (screenId)
                {
                case 6:
                  handleCommand(getLowBits(menuRow));
                  playSoundIfEnabled(11);
                  break;
                case 7:
                  playSoundIfEnabled(11);
                  processState();
                  break;
                case 8:
                  // Row 0 of screen 8 turns sound on; any other row turns it off.
                  soundEnabled = (menuRow == 0);
                  initDialog();
                  screenId = -1;
                  resetStack();
                  introTimer2 = 9999;
                  menuIconIds[0] = (soundEnabled ? 66 : 67);
                  playSoundIfEnabled(11);
                  break;
                case 16:
                  if ((!isFlagLow(menuRow)) && (!isFlagHigh(menuRow)))
                  {
                    switch (getLowBits(menuRow))
                    {
                    case 10:
                      pushState2();
                      showScreen(54, false);
                      setLevelAndPlay(20, true);
                      break;
                    case 11:
                      if (cityLevels[1] == 1)
                      {
                        showScreen(51, false);
                        setLevelAndPlay(20, true);
                        break;
                      }
                      gameMode = 2;
                      showScreen(57, false);
                      break;
                    case 12:
                      if (cityLevels[0] == 1)
                      {
                        showScreen(54, false);
                        setLevelAndPlay(20, true);
                        menuRow = 0;
                        break;
                      }
                      gameMode = 1;
                      showScreen(57, false);
                      break;
                    case 13:
                      stopMusic();
                      initCursors();
                      blinkHidden = true;
                      persistData(true);
                      ExtraScreen.show(getText(70), 0);
                      setState(13);
                      break;
                    case 14:
                      stopMusic();
                      initCursors();
                      setState(14);
                      ExtraScreen.start();
                      break;
                    case 15:
                      showScreen(18, false);
                      break;
                    case 16:
                      startDifficulty(0);
                      break;
                    default:
                      break;
                    }
                  }
                  break;
                case 18:
                  switch (getLowBits(menuRow))
                  {
                  case 56:
                  case 57:
                  case 58:
                    moveSelection(1);
                    break;
                  case 59:
                    // Entering screen 60 saves these eight values and overwrites them with preview
                    // defaults. The back key on screen 60 restores them from the same slots.
                    savedState[0] = funds;
                    savedState[1] = levelIndex3;
                    savedState[2] = colCount;
                    savedState[3] = selectedIndex;
                    savedState[4] = fundsDelta;
                    savedState[5] = baseSpeed;
                    savedState[6] = controlMode;
                    savedState[7] = baseHeight;
                    funds = 2;
                    fundsDelta = 0;
                    levelIndex3 = 1;
                    controlMode = 1;
                    baseHeight = 6553600;
                    cycleTick = 0;
                    showScreen(60, false);
                    break;
                  case 60:
                  {
                    // about text: "*" in the template is replaced by the status text
                    StringBuffer buffer = new StringBuffer();
                    String template = getText(227);
                    String replacement = statusText;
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
                    textHeight2 = (messageWidths = bodyFont.wrapText(aboutMessage, 312, 0))[0] * (bodyFont.getAscent() + bodyFont.getDescent());
                    showScreen(61, false);
                    // The about panel, its title and the text band are drawn once into the current
                    // back buffer when the screen opens.
                    setClipRect(backBuffer3, 0, 0, 320, 240);
                    aboutPanel.drawPart(backBuffer3, 3, 0, 0, 0, 0, 0);
                    aboutPanel.setPosition(0, 179);
                    aboutPanel.drawPart(backBuffer3, 4, 160, 18, 0, 0, 0);
                    fillBand(backBuffer3, 2, 60, 316, 140, 0, 127);
                    labelFont.setAnchor(0);
                    labelFont.drawString(backBuffer3, titleText2, 160, 18, 3);
                    break;
                  }
                  case 61:
                    showScreen(62, false);
                    break;
                  case 62:
                    startDifficulty(3);
                    break;
                  default:
                    break;
                  }

                  dirtyFlags2 |= 1 << 4 + menuRow;
                  if (autoPlay) playSoundIfEnabled(11);
                  break;
                case 51:
                  if (buildFlags[menuRow] == 1)
                  {
                    ammoCount = menuRow;
                    gameMode = 2;
                    // Level numbers passed to loadLevel start at 1, one above the row index.
                    loadLevel(menuRow + 1);
                    showScreen(52, false);
                    dirtyFlags2 = -1;
                  }
                  break;
                case 54:
                  if (buildFlags[menuRow] == 1)
                  {
                    ammoCount = menuRow;

                    // When the selected city id is 10, level selection is skipped and the round
                    // starts at once. lives is set to 2 just before, so step is always 1 and the
                    // limit 18.
                    if (cityIds[cancelled] == 10)
                    {
                      setLayer(0, 9 + ammoCount, 0, 262144);
                      int mode = 2; int start = 0; int first = -1; int last = -1;

                      captureMode = true;
                      setPendingState(0);
                      lives = 2;
                      int step = -1;
                      int limit = -1;

                      if (2 == lives) { step = 1; limit = 18; }
                      else if (lives == 0) { step = -1; limit = 18; }

                      buildCandidateSlots(-1, lives, 0, step, limit);
                      pickNextSlot();
                      levelIndex2 = currentSlot;
                      levelIndex = currentTarget;
                      setCellState(0, 0);
                      setState(3);
                    }
                    else
                    {
                      gameMode = 1;
                      loadLevel(menuRow + 1);
                      showScreen(55, false);
                    }

                    dirtyFlags2 = -1;
                  }
                  break;
                case 57:
                  if (menuRow == 0)
                  {
                    // gameMode is 1 or 2 here, set when screen 57 was opened from the main menu,
                    // so gameMode - 1 indexes the two cityStats and buildingUnlocks rows.
                    if (buildingUnlocks[gameMode - 1] == 1)
                    {
                      actionLock = true;
                      popState2();
                      actionLock = false;
                      pushState2();
                      setTimer2(-1, -1, true);
                      setLayer(0, 9 + ammoCount, 0, 262144);
                      setState(3);
                    }
                    else
                    {
                      if (gameMode == 2)
                      {
                        loadCampaignProgress();
                        ammoCount = cityStats[gameMode - 1][3];
                        baseChecksum = (short) computeChecksum(1 + ammoCount, 0);
                        updateSlotState();
                        cellStyles[0] = checksumB;
                        showScreen(52, true);
                      }
                      else
                      {
                        // The 18 channelA and activeFlags entries are copied from cityStats
                        // columns 42 to 59 and 60 to 77.
                        for (int i = 0; i < 18; i++)
                        {
                          channelA[i] = (byte) cityStats[gameMode - 1][i + 42];
                          activeFlags[i] = (byte) cityStats[gameMode - 1][i + 60];
                        }
                        ammoCount = cityStats[gameMode - 1][3];
                        baseChecksum = (short) computeChecksum(1 + ammoCount, 0);
                        updateSlotState();
                        showScreen(55, true);
                      }
                      setLevelAndPlay(20, true);
                    }
                  }
                  else
                  {
                    if (cityLevels[gameMode - 1] == 0)
                    {
                      flagAV = true;
                    }
                    currentSlot = 0;
                    resetProgress(true);
                    updateSlotState();
                    if (gameMode == 2)
                    {
                      showScreen(51, true);
                    }
                    else
                    {
                      showScreen(54, true);
                    }
                    setLevelAndPlay(20, true);
                  }
                  playSoundIfEnabled(11);
                  System.out.println(" select 14");
                  break;
                default:
                  break;
                }
              }
            }

            // The list slides in 106 pixels per frame until it covers 106 times cursorLimit,
            // forcing a full redraw on each step.
            if ((screenId == 16) && (listScroll < 106 * cursorLimit))
            {
              listScroll += 106;
              dirtyFlags2 = -1;
            }

            if ((firePressed) || (downPressed) || (cupVisible) || (downHeld)) dirtyFlags2 = -1;
          }
        }

        if (isPlayState())
        {
          // Only screens 16 and 6 scroll their lists through a five-row window. Other screens use
          // an unbounded window.
          int visibleRows = Integer.MAX_VALUE;

          if (screenId == 16) visibleRows = 5;
          else if (screenId == 6) visibleRows = 5;

          // keep the selected row inside the visible window
          if (menuRow != pendingScreen)
          {
            // The window is recomputed when the cursor leaves it, or when pendingScreen is
            // negative. With 8 rows and 5 visible, moving down to row 6 from firstSlot 0 gives
            // firstSlot 6 - 5 + 1 = 2, showing rows 2 to 6. Moving up never lets firstSlot exceed
            // 8 - 5 = 3.
            if ((pendingScreen < 0) || (menuRow >= firstSlot + visibleRows) || (menuRow < firstSlot))
            {
              if (menuRow > pendingScreen)
              {
                if ((firstSlot = menuRow - visibleRows + 1) < 0) firstSlot = 0;
              }
              else if ((firstSlot = menuRow) > cursorLimit - visibleRows)
              {
                firstSlot = (cursorLimit - visibleRows);
              }
            }

            pendingScreen = menuRow;
          }
        }

        markCursorChange();
        updateCursors();
        updateTransition();

        // While dialogState is 2, any key down ends the phase, except on screens 13 and 56, which
        // handle the key themselves.
        if ((dialogState == 2) && (finished) && (screenId != 13) && (screenId != 56)) resetPhase();

        break;
      case 12:
        // While lastKey runs from 1 to 30, one setup step is done per frame and input is ignored.
        // Since those frames break out first, the action key only opens the menu from lastKey 31
        // on.
        if ((lastKey >= 1) && (lastKey < 31))
        {
          setupScreen(lastKey);
          break;
        }
        if ((lastKey > 10) && (actionA))
        {
          showScreen(16, false);
          if (soundEnabled) setLevelAndPlay(21, true);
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
      switch (phase3)
      {
      case 0:
      {
        setClipRect(graphics, 0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        int frameTotal = playerSprite.frameCount(0);
        // The intro plays 8 frames per 27 ticks and then holds its last frame: tick 27 gives frame
        // 8, tick 40 gives 320 / 27 = 11.
        int frameIndex = (tickCounter << 3) / 27;
        if (frameIndex < frameTotal)
          playerSprite.drawRegion(graphics, 0, frameIndex, 160, 120, 0);
        else
          playerSprite.drawRegion(graphics, 0, frameTotal - 1, 160, 120, 0);
        break;
      }
      case 1:
      {
        setClipRect(graphics, 0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        int frameTotal = playerSprite.frameCount(0);
        int frameIndex = (tickCounter << 3) / 27;
        if (frameIndex < frameTotal)
          playerSprite.drawRegion(graphics, 0, frameIndex, 160, 120, 0);
        else
          playerSprite.drawRegion(graphics, 0, frameTotal - 1, 160, 120, 0);
        break;
      }
      case 3:
        paintScreen(graphics);

        break;
      case 4:
        drawScene(graphics);

        break;
      case 11:
        paintScreen2(graphics); renderScreen(graphics);

        break;
      case 12:
        drawSplash(graphics);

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
        drawTitleScreen(graphics);

        break;
      case 16:
        // After this state's draw, dirtyFlags2 is left at 4 for the next frame.
        drawLoadingScreen(graphics); drawDialog(graphics); dirtyFlags2 = 4;

        return;
      default:
        return;
      }
    }
    catch (Exception ignored)
    {
    }
  }
}
