import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance shares one set of screens and buffers; drawing assumes a
 * 320x240 screen and an off-screen buffer that is rebuilt only while the dirty flags are set.
 */
public final class GameCanvas extends Canvas implements Runnable {

  private static int[] trackThemes;
  private static int trackCount;
  private static int tickCounter;
  private static int trackMenuSize;
  private static int excludedTrack;
  private static int unlockLimit;
  private static int statusCode;
  private static SpriteSheet overlaySheet;
  private static SpriteSheet backgroundSheet;
  private static SpriteSheet loadingSheet;
  private static SpriteSheet menuItemSheet;
  private static SpriteSheet optionsSheet;
  private static SpriteSheet iconSheet;
  private static SpriteSheet uiSheet;
  private static SpriteSheet characterSheet;
  private static SpriteSheet smallFont;
  private static SpriteSheet font;
  private static SpriteSheet highlightFont;
  private static SpriteSheet titleFont;
  private static int frameCounter;
  private static int subSelection;
  private static int lastScreen;
  private static int stateTimer;
  private static int raceResult;
  private static boolean paused;
  private static int[] highScores;
  private static int[] stateHistory;
  private static SpriteSheet[] sheets;
  private static int volume;
  public static boolean soundEnabled;
  private static long lastFrameTime;
  private static int[] keyCodes;
  private static int selectedMode;
  private static int gameType;
  private static int selectedTrack;
  private static int selectedVariant;
  private static int cameraX;
  private static int savedMode;
  private static int cameraY;
  private static boolean repaintPending;
  private static boolean loadingComplete;
  private static int loadingStep;
  private static byte[] recordData;
  private static byte[] ownedParts;
  private static byte[] unlockedCharacters;
  private static byte[] unlockedTracks;
  private static byte[] unlockedModes;
  private static int selectedCharacter;
  private static int[] primaryTraits;
  private static int[] secondaryTraits;
  private static int[] partValues;
  private static int menuTimer;
  private static int transitionStep;
  private static int transitionTimer;
  private static Image bufferImage;
  private static Graphics bufferGraphics;
  private static boolean vibrationEnabled;
  private static Hashtable resourceCache;
  private static int dialogType;
  private static int currentScreen;
  private static int dirtyFlags;
  private static SpriteSheet frameSheet;
  private static int boxOffsetX;
  private static int boxOffsetY;
  private static int boxCenterY;
  private static int boxTop;
  private static int boxSpeedX;
  private static int boxSpeedY;
  private static boolean boxOpened;
  private static int selectedIndex;
  private static int selectedPage;
  private static int itemCount;
  private static int[] menuItems;
  private static String[] itemLabels;
  private static String menuTitle;
  private static boolean showTitle;
  private static int titleHeight;
  private static String menuSubtitle;
  private static int[] optionValues;
  private static int modeLimit;
  private static int scrollIndex;
  private static int introStep;
  private static int pressedKey;
  private static int dialogActive;
  private static int trackProgress;
  private static byte[] completedRaces;
  private static int slideOffset;
  private static int[][] quickRaceOptionTexts;
  private static int[][] raceOptionTexts;
  private static Sprite cursorSprite;
  private static Sprite wideCursorSprite;
  private static int menuAnchorY;
  private static boolean inGame;
  private static boolean backgroundDirty;
  private static boolean traitsDirty;
  private static short partsBonus;
  private static short cappedStats;
  private static int[] completionFlags;
  private static short baseStats;
  private static int raceScore;
  private static boolean canContinue;

  private static void drawFrameBackground(Graphics g) {
    frameSheet.paintFrame(g, 3, 0, 0, 0, 0, 0);
  }

  private static void drawCentered(Graphics g, SpriteSheet s, int n, int x, int y) {
    // highlighted UI frames blink by switching to the next frame
    if ((n == 7 || n == 5) && s == uiSheet && frameCounter % 12 < 6) {
      // For six of every twelve frames the next frame is drawn one pixel down and right.
      n++;
      x++;
      y++;
    }
    // Centers the frame on x, y using its own width and height.
    s.paintFrame(g, n, x - (s.frameWidth(n) >> 1), y - (s.frameHeight(n) >> 1), 0, 0, 0);
  }

  private static void drawStatBar(Graphics g, int n, int percent, int x, int y) {
    int width = uiSheet.frameWidth(0) - 2;
    int height = uiSheet.frameHeight(0) - 2;
    uiSheet.paintFrame(g, 0, x, y, 0, 0, 0);
    // The clip limits the fill frame to a share of the inner width; with width 100 and 45 percent,
    // 45 pixels show.
    g.setClip(x + 1, y, percent * width / 100, height);
    uiSheet.paintFrame(g, n + 11, x, y, 0, 0, 0);
    // The clip goes back to the full 320x240 screen so later drawing is not cut off.
    g.setClip(0, 0, 320, 240);
  }

  private static void drawStats(Graphics g, int x, int y, boolean grayscale) {
    int selected = selectedIndex;
    if (currentScreen == 63 || currentScreen == 68) {
      selected = selectedCharacter;
    }
    // Grayscale and screen 51 read packed stats through getPackedStats; otherwise base stats plus
    // the parts bonus are shown without the cap.
    int scores;
    if (grayscale) {
      scores = getPackedStats(selected + 1, 2);
    } else if (currentScreen == 51) {
      scores = getPackedStats(selected + 1, 0);
    } else {
      scores = baseStats + partsBonus;
    }
    font.setPalette(0);
    if (backgroundDirty) {
      Graphics buffer = bufferGraphics;
      font.drawString(buffer, getText(194), x - 34, y - 15, 20);
      font.drawString(buffer, getText(195), x - 34, y - 3, 20);
      font.drawString(buffer, getText(196), x - 34, y + 9, 20);
      font.drawString(buffer, getText(197), x - 34, y + 21, 20);
      backgroundDirty = false;
    }
    x += 120;
    // four stats packed as 4-bit values
    int index0 = statToPercent(scores & 0xf);
    // A zero percentage is drawn as 20, so no bar is ever empty.
    drawStatBar(g, 0, index0 == 0 ? 20 : index0, x, y - 15);
    int index1 = statToPercent(scores >> 4 & 0xf);
    drawStatBar(g, 1, index1 == 0 ? 20 : index1, x, y - 3);
    int index2 = statToPercent(scores >> 8 & 0xf);
    drawStatBar(g, 2, index2 == 0 ? 20 : index2, x, y + 9);
    int index3 = statToPercent(scores >> 12 & 0xf);
    drawStatBar(g, 3, index3 == 0 ? 20 : index3, x, y + 21);
  }

  private static void drawCharacterSelect(Graphics g, boolean grayscale) {
    font.drawString(g, getText(21 + selectedIndex), 170, 73, 3);
    fillBackground(-2012209078);
    if (backgroundDirty) {
      Graphics buffer = bufferGraphics;
      titleFont.drawString(buffer, getText(355), 160, 20, 17);
      fillTranslucentRect(buffer, 0, 60, 320, 150, 0, 127);
      for (int i = 0; i < 4; i++) {
        // Locked characters use the frame two past their own.
        if (unlockedCharacters[i] == 1) {
          drawCentered(buffer, characterSheet, 0 + i, 70 + i * 60, 105);
        } else {
          drawCentered(buffer, characterSheet, 0 + i + 2, 70 + i * 60, 105);
        }
      }
      g.drawImage(bufferImage, 0, 0, 0);
    }
    drawCentered(g, uiSheet, 5, 70 + selectedIndex * 60, 105);
    // drawStats clears backgroundDirty, so it has to run after the buffered block above has read
    // the flag.
    drawStats(g, 91, 150, grayscale);
    int y = 189;
    int width = sheets[16].frameWidth(13);
    int height = sheets[16].frameHeight(13);
    // Each trait panel is centered in its half of the screen: width 100 gives marginX 30, leftX 30
    // and rightX 190.
    int marginX = (160 - width) / 2;
    int leftX = 160 - marginX - width;
    // Panels go into the buffer only while traitsDirty is set; the trait text is drawn every
    // frame.
    if (traitsDirty) {
      sheets[16].drawFrame(bufferGraphics, 13, leftX, y, 0);
    }
    smallFont.drawString(g, getText(315 + primaryTraits[selectedIndex]), leftX + 20, y + height / 2, 6);
    int rightX = marginX + 160;
    if (traitsDirty) {
      sheets[16].drawFrame(bufferGraphics, 14, rightX, y, 0);
    }
    smallFont.drawString(g, getText(315 + secondaryTraits[selectedIndex]), rightX + 20, y + height / 2, 6);
    traitsDirty = false;
  }

  private static void drawLoadoutScreen(Graphics g, boolean grayscale) {
    if (backgroundDirty) {
      Graphics buffer = bufferGraphics;
      titleFont.drawString(buffer, gameType == 2 ? getText(356) : null, 160, 20, 17);
      optionsSheet.drawFrame(buffer, 16, 12, -11, 0);
      font.setPalette(0);
      font.drawString(buffer, getText(21 + selectedCharacter), 125, 75, 3);
      if (gameType == 2) {
        font.drawString(buffer, getText(333), 185, 75, 3);
        font.drawString(buffer, formatNumber(raceScore), 233, 75, 3);
      }
      drawCentered(buffer, characterSheet, 0 + selectedCharacter, 80, 80);
      g.drawImage(bufferImage, 0, 0, 0);
    }
    // Game type 2 shows all four icons, other types only icons 2 and 3.
    for (int i = gameType == 2 ? 0 : 2; i < 4; i++) {
      // With game type 2 the icons sit at 103 + 32*i; otherwise at 68 + 32*i, giving 132 and 164.
      int x = 63 - (gameType == 2 ? -5 : 30) + (i << 5) + 35;
      // Each icon has two frames: 2*i normally and 2*i+1 when selected.
      iconSheet.drawFrame(g, (i == selectedIndex ? 1 : 0) + (i << 1), x, 160, 0);
    }
    font.drawString(g, getText(320 + selectedIndex), 159, 187, 3);
    // backgroundDirty is cleared inside drawStats, so this call stays after the buffered drawing.
    drawStats(g, 89, 115, grayscale);
  }

  private static void drawRaceSetup(Graphics g) {
    titleFont.drawString(g, getText(357), 160, 20, 17);
    // Both cursors are built on first draw and reused afterwards.
    if (cursorSprite == null) {
      cursorSprite = new Sprite();
      cursorSprite.attach(optionsSheet, 0);
    }
    if (wideCursorSprite == null) {
      wideCursorSprite = new Sprite();
      wideCursorSprite.attach(optionsSheet, 1);
    }
    optionsSheet.drawFrame(g, 0, 13, -8, 0);
    int h = uiSheet.frameHeight(16);
    uiSheet.drawFrame(g, 16 + trackThemes[selectedTrack], 213, 63, 0);
    font.setPalette(0);
    font.drawString(g, getText(18), 50, 63 + h / 2, 6);
    font.setPalette(0);
    highlightFont.drawString(g, getText(25 + trackThemes[selectedTrack]), 218 + h / 2, h + 70, 3);
    optionsSheet.drawFrame(g, 1, 214, 146, 0);
    font.setPalette(0);
    font.drawString(g, getText(58), 50, 146, 6);
    int w1 = optionsSheet.frameWidth(1);
    font.setPalette(0);
    font.drawString(g, getText(63 + selectedMode), 220 + w1 / 2 - 4, 145, 3);
    int w2 = optionsSheet.frameWidth(2);
    optionsSheet.drawFrame(g, 2, 204, 178, 0);
    font.setPalette(0);
    font.drawString(g, getText(346), 50, 178, 6);
    font.setPalette(0);
    if (currentScreen == 55) {
      font.drawString(g, getText(quickRaceOptionTexts[selectedMode][selectedVariant]), 210 + w2 / 2 - 6, 178, 3);
    } else {
      font.drawString(g, getText(raceOptionTexts[selectedMode][selectedVariant]), 210 + w2 / 2 - 6, 177, 3);
    }
    // Record and completion marks are not drawn on screen 55.
    if (currentScreen != 55) {
      if (hasRecord(selectedTrack, selectedMode)) {
        iconSheet.drawFrame(g, 69, 255, 147, 0);
      }
      // completedRaces holds 16 entries per mode and 4 per track, so track and variant must stay
      // below 4; mode 1, track 2, variant 3 is index 27.
      if (completedRaces[(selectedMode << 4) + (selectedTrack << 2) + selectedVariant] == 1) {
        iconSheet.drawFrame(g, 69, 262, 178, 0);
      }
    }
    int[] y = {63 + h / 2, 146, 178};
    for (int i = 0; i < 3; i++) {
      if (i == selectedIndex) {
        if (i == 2) {
          wideCursorSprite.setPosition(204, y[i]);
          wideCursorSprite.update();
          wideCursorSprite.render();
        } else if (i == 1) {
          // unlockedModes keeps three entries per track; the moving cursor shows only when mode 1
          // is unlocked for this track, otherwise a fixed frame is drawn.
          if (unlockedModes[selectedTrack * 3 + 1] == 1) {
            cursorSprite.setPosition(213, y[i]);
            cursorSprite.update();
            cursorSprite.render();
          } else {
            optionsSheet.drawFrame(g, 10, 213, y[i], 0);
          }
        } else {
          cursorSprite.setPosition(213, y[i]);
          cursorSprite.update();
          cursorSprite.render();
        }
      } else if (i == 2) {
        optionsSheet.drawFrame(g, 6, 224, y[i], 0);
      } else {
        optionsSheet.drawFrame(g, 5, 233, y[i], 0);
      }
    }
    // Sets bit 0 of the dirty flags, below the menu item bits that start at bit 4.
    dirtyFlags |= 1;
  }

  private static void drawMenuItem(Graphics g, int x, int y, int index, boolean flag) {
    // bits 4 and up of the dirty flags mark menu items to repaint
    int itemMask = 1 << (index + 4);
    if ((dirtyFlags & itemMask) != 0) {
      if (flag) {
        menuItemSheet.drawFrame(g, 2, x, y, 0);
      } else {
        menuItemSheet.drawFrame(g, 1, x, y, 0);
      }
      int itemIndex = menuItemId(index);
      if (isItemLocked(index)) {
        itemIndex = 68;
      }
      titleFont.setPalette(0);
      int bulletHeight = menuItemSheet.frameHeight(1);
      titleFont.drawString(g, getText(itemIndex), 160, y + bulletHeight / 2, 3);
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
        menuItems[i - 1] = menuItems[i];
      }
      itemCount--;
    }
  }

  private static void openScreen(int screen, boolean fromPrevious) {
    // Both flags make the next draw rebuild the buffered background and trait panels.
    traitsDirty = true;
    backgroundDirty = true;
    if (!fromPrevious) {
      // Input is reset only when the screen is not entered from a previous one.
      resetInput();
    }
    currentScreen = screen;
    boolean adjustLimitAndScroll = true;
    boolean hasTitle = false;
    int itemHeight = -1;
    menuSubtitle = null;
    if (screen == 6) {
      menuTitle = getText(46);
      itemCount = 5;
      for (int i = 0; i < itemCount; i++) {
        setMenuItem(i, i + 47, false, false);
        itemLabels[i] = null;
      }
      itemHeight = 86;
      inGame = true;
      SoundPlayer.enqueueStop();
      introStep = 0;
      setSoftKeys(178, 177);
    } else if (screen == 18) {
      menuTitle = getText(55);
      itemCount = 7;
      for (int i = 0; i < itemCount; i++) {
        setMenuItem(i, i + 56, false, false);
        itemLabels[i] = null;
      }
      optionValues[0] = soundEnabled ? 66 : 67;
      optionValues[1] = vibrationEnabled ? 53 : 54;
      optionValues[2] = 63 + selectedMode;
      // Items 58 and 57 are removed on every visit, and their option values are set to -1.
      removeMenuItem(58);
      optionValues[2] = -1;
      removeMenuItem(57);
      optionValues[1] = -1;
      if (inGame) {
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
      if (completionFlags[0] == 1 && completionFlags[1] == 1) {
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
        menuTitle = getText(368 + selectedIndex * 12 + (selectedPage << 1));
      } else if (dialogType == 6) {
        menuTitle = getText(369 + selectedIndex * 12 + (selectedPage << 1));
      } else {
        menuTitle = getText(52);
      }
      itemCount = 2;
      setMenuItem(0, 53, false, false);
      setMenuItem(1, 54, false, false);
      hasTitle = true;
      setSoftKeys(178, 177);
    } else if (screen == 57) {
      if (gameType == 2) {
        menuTitle = getText(201);
        menuSubtitle = getText(202);
      } else {
        menuTitle = getText(206);
        menuSubtitle = getText(207);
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
      frameSheet.paintFrame(bufferGraphics, 3, 0, 0, 0, 0, 0);
      setSoftKeys(178, -1);
    } else if (screen == 16) {
      frameSheet.paintFrame(bufferGraphics, 3, 0, 0, 0, 0, 0);
      if (loadingSheet != null) {
        loadingSheet = null;
      }
      inGame = false;
      releaseGameResources();
      menuAnchorY = 111;
      menuTitle = getText(8);
      itemCount = 7;
      for (int i = 0; i < itemCount; i++) {
        setMenuItem(i, i + 10, false, false);
        itemLabels[i] = null;
      }
      // Item 13 stays only while canContinue is set, and item 14 only when a connection is
      // available.
      if (!canContinue) {
        removeMenuItem(13);
      }
      if (!Connection.isAvailable()) {
        removeMenuItem(14);
      }
      if (completionFlags[0] == 1 && completionFlags[1] == 1) {
        removeMenuItem(61);
      }
      // The main menu starts 320 pixels to the left and keeps its own selection, resetting it only
      // when not returning from screen 13 or 14.
      slideOffset = -320;
      adjustLimitAndScroll = false;
      showTitle = false;
      if (lastScreen != 13 && lastScreen != 14) {
        selectedIndex = 0;
      }
      setSoftKeys(178, -1);
      if (backgroundSheet != null) {
        backgroundSheet.paintFrame(bufferGraphics, 0, 0, 120, 0, 0, 0);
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
      itemCount = trackMenuSize;
      for (int i = 0; i < itemCount; i++) {
        // The third argument is true when the track status is 0, or i lies past trackCount, and i
        // is not excludedTrack.
        setMenuItem(i, i + 28, (i >= 0 && i < trackCount ? trackStatus(trackProgress, i) == 0 : true) && i != excludedTrack, false);
        itemLabels[i] = null;
        // Every item gets bit 0x20000000 when the selected track has status 1 and loses it
        // otherwise; 0xdfffffff clears only that bit.
        boolean selectedDone = selectedTrack >= 0 && selectedTrack < trackCount ? trackStatus(trackProgress, selectedTrack) == 1 : false;
        if (selectedDone) {
          menuItems[i] |= 0x20000000;
        } else {
          menuItems[i] &= 0xdfffffff;
        }
      }
      hasTitle = false;
      // modeLimit stays one below unlockLimit until unlockedTracks[2] is set.
      if (unlockedTracks[2] == 1) {
        modeLimit = unlockLimit;
      } else {
        modeLimit = unlockLimit - 1;
      }
      // The mode is checked against the current track before a locked track is reset to 0.
      if (unlockedModes[selectedTrack * 3 + selectedMode] == 0) {
        selectedMode = 0;
      }
      if (unlockedTracks[selectedTrack] == 0) {
        selectedTrack = 0;
      }
      // Mode 2 allows variants 0 to 2, the other modes 0 to 3.
      if (selectedVariant > (selectedMode == 2 ? 2 : 3)) {
        selectedVariant = 0;
      }
      setSoftKeys(179, 177);
    } else if (screen == 55) {
      itemCount = 2;
      for (int i = 0; i < itemCount; i++) {
        itemLabels[i] = null;
      }
      hasTitle = false;
      if (unlockedTracks[2] == 1) {
        modeLimit = unlockLimit;
      } else {
        modeLimit = unlockLimit - 1;
      }
      if (unlockedModes[selectedTrack * 3 + selectedMode] == 0) {
        selectedMode = 0;
      }
      if (unlockedTracks[selectedTrack] == 0) {
        selectedTrack = 0;
      }
      if (selectedVariant > 3) {
        selectedVariant = 0;
      }
      setSoftKeys(179, 177);
      if (!inGame) {}
    } else if (screen == 63 || screen == 68) {
      itemCount = 4;
      hasTitle = false;
      savedMode = selectedMode;
      if (screen == 63) {
        setSoftKeys(323, 177);
      }
      selectedPage = 0;
      scrollIndex = 0;
      initUpgradeScreen();
    } else if (screen == 56) {
      itemCount = 3;
      hasTitle = false;
      subSelection = 0;
    } else if (screen == 64) {
      itemCount = 3;
      subSelection = 0;
      hasTitle = false;
    } else if (screen == 65) {
      itemCount = 2;
      hasTitle = false;
      setSoftKeys(178, 177);
    } else if (screen == 66) {
      itemCount = 4;
      hasTitle = false;
      subSelection = 0;
      setSoftKeys(-1, 177);
    } else if (screen == 67) {
      itemCount = 3;
      hasTitle = false;
      subSelection = 0;
      setSoftKeys(-1, 177);
    } else {
      setSoftKeys(178, 177);
    }
    if (adjustLimitAndScroll) {
      showTitle = hasTitle;
      dirtyFlags |= 0xffffff;
      selectedIndex = 0;
      // Each item takes 16 pixels plus 12 in all; two items give 44 before any title is added.
      int boxHeight = (itemCount << 4) + 12;
      if (hasTitle) {
        titleFont.layoutText(menuTitle, 314, 0);
        // layoutText leaves its line count in SpriteSheet.wrappedLineCount[0], so the count is
        // read right after each call; 2 lines with height 14 and gap 2 give 39.
        titleHeight = SpriteSheet.wrappedLineCount[0] * (titleFont.getCharHeight() + titleFont.getLineGap()) + 7;
        boxHeight += titleHeight;
      }
      if (menuSubtitle != null) {
        font.layoutText(menuSubtitle, 314, 0);
        boxHeight += SpriteSheet.wrappedLineCount[0] * (font.getCharHeight() + font.getLineGap()) + 5;
      }
      // A fixed height, as on screen 6, replaces the computed one.
      if (itemHeight != -1) {
        boxHeight = itemHeight;
      }
      int centerY = 120;
      boxOffsetX = 0;
      boxOffsetY = 0;
      boxSpeedX = 0;
      boxSpeedY = 0;
      boxCenterY = centerY;
      // The box is centered on y 120, half of the 240-pixel height.
      boxTop = centerY - boxHeight / 2;
      // grow the menu box open vertically and horizontally
      startAnimation(3, 0, 4, 0);
      startAnimation(3, boxHeight, 1, 512);
      startAnimation(2, 0, 4, 0);
      startAnimation(2, 320, 1, 512);
      boxOpened = false;
    }
    setState(11);
    overlaySheet = null;
    if (screen == 7) {
      switch (dialogType) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
          selectedIndex = 1;
          break;
        default:
          // This runs after selectedIndex was reset to 0, so these dialog types open with the
          // second item (54) selected.
          break;
      }
    }
    resetKeyRepeat();
    pressedKey = -1;
    // Setting every bit makes all menu items and other regions repaint, replacing the narrower
    // mask set above.
    dirtyFlags = -1;
  }

  private static void openDialog(int difficulty) {
    dialogType = difficulty;
    openScreen(7, false);
    // dialogActive is set after openScreen has finished setting up the dialog.
    dialogActive = 1;
  }

  /**
   * Thresholds exist for indexes 0 to 5; any other index gives 0.
   */
  private static int scoreThreshold(int i) {
    int score = 0;
    switch (i) {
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
    // ownedParts and partValues hold three groups of six entries, so both need at least 18
    // elements.
    for (int j = 0; j < 3; j++) {
      for (int i = 0; i < 6; i++) {
        partsBonus += ownedParts[j * 6 + i] * partValues[j * 6 + i];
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

}
