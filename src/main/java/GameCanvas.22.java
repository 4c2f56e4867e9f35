import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] workBuffer;
    private static int memberCount;
    private static int frameDelay;
    private static int stateTimer;
    private static boolean musicPending;
    private static int currentMusic;
    private static Sprite mainSprite;
    private static Sprite smallFont;
    private static Sprite largeFont;
    private static Sprite tipFont;
    private static Sprite iconSprite;
    private static Sprite hudSprite;
    private static int frameCounter;
    private static int gameState;
    private static int screenOffset;
    private static boolean initialized;
    private static int[] scoreTable;
    private static boolean continueMode;
    private static Sprite[] sprites;
    private static boolean anyKeyPressed;
    public static boolean soundEnabled;
    private static long lastTime;
    private static int[] keyStates;
    private static Actor[] actors;
    private static int[] actorLayers;
    private static int actorCount;
    private static int[] tileMap;
    private static int[] tileFlags;
    private static int optionLevel;
    private static int currentSlot;
    private static int playerLevel;
    private static int experience;
    private static int cameraX;
    private static int money;
    private static int chapter;
    private static byte[][] partyStats;
    private static int[] partyLevels;
    private static int[] partyExp;
    private static byte[] intBytes;
    private static byte[] partyFlags;
    private static boolean demoMode;
    private static int killCount;
    private static int hitCount;
    private static int comboCount;
    private static int cursorX;
    private static int cursorY;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int moveStep;
    private static int animTimer;
    private static int flashTimer;
    private static int shakeTimer;
    private static int fadeLevel;
    private static byte[] mapData;
    private static byte[] mapLayer;
    private static byte[] eventData;
    private static byte[] triggerData;
    private static int activeScreen;
    private static int[] itemCounts;
    private static byte[] equipFlags;
    private static byte[] ownedFlags;
    private static byte[] questFlags;
    private static byte[] skillLevels;
    private static int playTime;
    private static int[] partyHp;
    private static int[] partyMp;
    private static int menuCursor;
    private static int menuTop;
    private static boolean inputLocked;
    private static boolean redrawPending;
    private static boolean needsRepaint;
    private static Image backBuffer;
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    private static boolean vibraDisabled;
    private static boolean vibraEnabled;
    private static int[] effectSlots;
    private static int dialogWidth;
    private static int dialogY;
    private static int dialogHeight;
    private static int dialogPhase;
    private static int dialogType;
    private static boolean dialogAutoClose;
    private static int dialogTimer;
    private static short[] textLines;
    private static short[] captionLines;
    private static int dialogTextX;
    private static int savedDialogPhase;
    private static String dialogText;
    private static String dialogCaption;
    private static int dialogValue;
    private static Actor transitionActor;
    private static int transitionFrame;
    private static boolean transitionActive;
    private static int transitionX;
    private static int transitionY;
    private static int menuId;
    private static int dirtyFlags;
    private static Sprite softKeySprite;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int[][] slotData;
    private static int[] slotUsed;
    private static boolean levelFinished;
    private static int scrollPosB;
    private static int scrollPosA;
    private static int prevScrollPosB;
    private static int prevScrollPosA;
    private static boolean scrollReverse;
    private static int selectedOption;
    private static int[] optionFlags;
    private static String[] cachedTexts;
    private static int[] optionValues;
    private static int[][] optionRanges;
    private static byte[] storyFlags;
    private static int currentMap;
    private static int[] memberStates;
    private static byte[] unlockFlags;
    private static int[][][] mapLayouts;
    private static int[] mapHistory;
    private static byte[][] mapVisited;
    private static byte startMode;
    private static int[] areaStates;
    private static boolean forceRedraw;
    private static boolean soundRestartPending;
    private static boolean showPrompt;
    private static boolean inGameMenu;
    private static int[] slotCleared;
    private static short levelTime;
    private static byte levelIndex;
    private static int bestScore;
    private static int totalTime;
    private static int[] records;
    private static int inputDelay;

    private static void spawnEffect(int effectId, int animation) {
        // There are 32 effect slots of 8 ints each, and field 1 being nonzero marks a slot as
        // taken. When every slot is taken, nothing happens.
        for (int i = 0; i < 32; i++) {
            if (effectSlots[(i << 3) + 1] == 0) {
                effectSlots[(i << 3) + 0] = effectId;
                effectSlots[(i << 3) + 1] = 1;
                effectSlots[(i << 3) + 2] = 0;
                int actorIndex;
                // The actor table holds 44 entries. When it is full, the effect still takes a slot
                // but records actor index -1.
                if (actorCount >= 44) {
                    actorIndex = -1;
                } else {
                    actors[actorCount] = new Actor();
                    actors[actorCount].setSprite(sprites[19], animation);
                    actors[actorCount].setFrame(0);
                    actors[actorCount].setDelay(0);
                    actorLayers[actorCount] = 131072;
                    int newIndex;
                    registerActor(newIndex = actorCount);
                    actorIndex = newIndex;
                }
                effectSlots[(i << 3) + 3] = actorIndex;
                return;
            }
        }
    }

    private static void setupMenuItem(String title, String subtitle, int value, int position, int type, boolean autoClose, int timer) {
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
        resetFlags2();
        if (dialogCaption != null) {
            if (dialogType == 0) {
                captionLines = smallFont.wrapText(dialogCaption, 290, 0);
            } else {
                captionLines = smallFont.wrapText(dialogCaption, 310, 0);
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
            textLines = smallFont.wrapText(dialogText, 310, 0);
            int lineSpacing = smallFont.getLineSpacing();
            // Type 3 uses the font's own spacing and a padding of 2, giving 8 pixels in all. Other
            // types use spacing 5 and a padding of 4, giving 16 pixels.
            int padding = 2;
            if (dialogType != 3) {
                lineSpacing = 5;
                padding = 4;
            }
            dialogHeight = textLines[0] * (lineSpacing + smallFont.getFontHeight()) + (padding << 2);
            if (dialogCaption != null) {
                dialogHeight += 3 * smallFont.getFontHeight();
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

    private static void resetPhase() {
        dialogWidth = 1;
        dialogPhase = 0;
    }

    private static void pushState() {
        // A second push while already suspended keeps the first saved phase, so a later pop
        // returns to the phase from before both pushes.
        if (dialogPhase == 4) {
            return;
        }
        savedDialogPhase = dialogPhase;
        dialogPhase = 4;
    }

    private static void popState() {
        // Nothing is restored while screen 48 is active; the dialog stays suspended.
        if (dialogPhase == 4 && activeScreen != 48) {
            dialogPhase = savedDialogPhase;
        }
    }

    private static void drawDialog(Graphics gfx) {
        updateTransition();
        // Phases 0 (closed) and 4 (suspended) draw nothing. Content is drawn only once the width
        // has reached the full 320.
        if (dialogPhase != 0 && dialogPhase != 4) {
            gfx.setColor(38107);
            if (dialogType == 0) {
                gfx.setClip(0, 0, 320, 240);
                fillBand(gfx, 0, 0, 320, 240, 0, 100);
            } else if (dialogWidth == 320) {
                drawClipped(gfx, 1, dialogY - dialogHeight / 2, 318, menuId == 56 && showPrompt ? dialogHeight + 20 : dialogHeight);
                gfx.setClip(0, 0, 320, 240);
            }
            if (dialogWidth != 320) {
                return;
            }
            smallFont.setColorMode(1);
            largeFont.setColorMode(0);
            switch (dialogType) {
                case 0:
                    {
                        // dialogValue is put back after drawing, so this branch leaves it as it
                        // found it.
                        int savedValue = dialogValue;
                        String text = getText(95 + getMessageOffset(dialogValue));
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
                        tipFont.setColorMode(0);
                        int start = 0;
                        int line = 0;
                        int newline;
                        // Lines are split on newline characters and drawn 22 pixels apart.
                        do {
                            if ((newline = text.indexOf("\n", start)) != -1) {
                                tipFont.setColorMode(0);
                                tipFont.drawString(gfx, text.substring(start, newline), textX, textY + line * 22, 3);
                                start = newline + 1;
                                line++;
                            } else {
                                tipFont.setColorMode(0);
                                tipFont.drawString(gfx, text.substring(start, text.length()), textX, textY + line * 22, 3);
                            }
                        } while (newline != -1);
                        dialogValue = savedValue;
                        break;
                    }
                case 1:
                    {
                        gfx.setColor(16023808);
                        gfx.fillRect(0, dialogY - 12, 320, 24);
                        smallFont.drawString(gfx, dialogText, 160, dialogY - dialogHeight / 2 + 4 + 2, 17);
                        largeFont.drawStringHighlighted(gfx, getText(138), 160, dialogY - 2, 3);
                        smallFont.drawString(gfx, dialogCaption, 160, dialogY + dialogHeight / 2 - 4, 33);
                        break;
                    }
                case 3:
                case 5:
                    {
                        int textY = dialogY;
                        if (dialogCaption != null) {
                            gfx.setColor(16023808);
                            gfx.fillRect(2, dialogY - dialogHeight / 2 + 8, 316, 15);
                            smallFont.drawString(gfx, dialogCaption, 160, dialogY - dialogHeight / 2 + 16 - 1, 3);
                            textY += 8;
                        }
                        if (dialogType != 3) {
                            // Type 5 uses a line spacing of 5 and moves down 4 pixels, and the
                            // spacing is reset to 4 for the next user of the font.
                            smallFont.setLineSpacing(5);
                            textY += 4;
                        }
                        textLines = smallFont.wrapText(dialogText, 310, 0);
                        smallFont.drawWrapped(gfx, dialogText, textLines, dialogTextX, textY, 0, -1, 3);
                        smallFont.setLineSpacing(4);
                        break;
                    }
                case 4:
                    {
                        gfx.setColor(16023808);
                        gfx.fillRect(0, dialogY - dialogHeight / 2 + 4, 320, 24);
                        largeFont.drawString(gfx, dialogText, 160, dialogY - dialogHeight / 2 + 4, 17);
                        if (dialogValue > 0) {
                            smallFont.drawWrapped(gfx, dialogCaption, captionLines, 160, dialogY + 2, 0, -1, 3);
                            smallFont.drawString(gfx, getPlayerLabel(dialogValue), 160, dialogY + dialogHeight / 2 - 4, 33);
                            break;
                        }
                        smallFont.drawWrapped(gfx, dialogCaption, captionLines, 160, dialogY + dialogHeight / 2 - 4, 0, -1, 33);
                        break;
                    }
                default:
                    break;
            }
            // blinking prompt under the dialog
            if (menuId == 56 && frameCounter % 24 < 12 && showPrompt && isTransitioning()) {
                largeFont.setColorMode(0);
                String prompt = getText(172);
                largeFont.wrapText(prompt, 310, 0);
                largeFont.drawWrapped(gfx, prompt, Sprite.lastWrappedLines, 160, 155, 0, -1, 33);
            }
            return;
        }
    }

    private static void updateTransition() {
        switch (dialogPhase) {
            case 1:
                // Opening grows by 30 per frame from 1, so width reaches 331 on the eleventh frame
                // and is clamped to 320.
                if ((dialogWidth += 30) >= 320) {
                    dialogWidth = 320;
                    dialogPhase = 2;
                    // Input is held off for two frames once the dialog is fully open.
                    inputDelay = 2;
                    return;
                }
                break;
            case 2:
                dialogTimer--;
                // Any key closes the dialog at once with no shrink animation; only the timeout
                // goes through the closing phase.
                if (anyKeyPressed) {
                    resetPhase();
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

    private static boolean isTransitioning() {
        if (dialogPhase != 0) {
            return true;
        }
        return false;
    }

    private static void startTransition(int sequence, int showX, int showY) {
        transitionActor.setSequenceLoops(sequence, 1);
        transitionFrame = 0;
        transitionX = 160;
        transitionY = 120;
        transitionActive = true;
    }

    private static void stopTransition() {
        transitionActive = false;
    }

    private static boolean isPlaying() {
        if (gameState != 4) {
            return false;
        }
        boolean result = true;
        // Screens 16 and 56 count as not playing even in state 4.
        if (activeScreen == 16 || activeScreen == 56) {
            result = false;
        }
        return result;
    }

    private static void resetAll() {
        pushState();
        initCursors();
        showScreen(6, false);
    }

    private static void handleCommand(int command) {
        switch (command) {
            case 47:
                {
                    popState();
                    if (inGameMenu) {
                        // Coming back from the in-game menu needs one forced full redraw to clear
                        // the menu from the screen.
                        forceRedraw = true;
                        repaintAll();
                        forceRedraw = false;
                        inGameMenu = false;
                    }
                    setState(4);
                    // Music stays pending while sound is off, so it starts on a later resume once
                    // sound is on.
                    if (!musicPending) {
                        musicPending = currentMusic != -1;
                    }
                    if (musicPending && soundEnabled) {
                        musicPending = false;
                        setLevelAndPlay(currentMusic, true);
                    }
                    inputDelay = 0;
                    inputLocked = false;
                    redrawPending = false;
                    needsRepaint = true;
                    return;
                }
            case 48:
                startDifficulty(1);
                return;
            case 49:
                showScreen(18, false);
                return;
            case 50:
                startDifficulty(2);
                return;
            case 51:
                startDifficulty(0);
                break;
            default:
                break;
        }
    }

    private static void setLabelOrder(int first, int second) {
        // Some devices put the first label on the right, so the two ids are swapped for them.
        if (DeviceConfig.leftSoftKeyFirst) {
            leftSoftKey = first;
            rightSoftKey = second;
            return;
        }
        leftSoftKey = second;
        rightSoftKey = first;
    }

    private static void drawSoftKeys(Graphics gfx) {
        // Labels are drawn only when redraw bit 2 is set, and the bit is cleared afterwards.
        if ((dirtyFlags & 4) == 0) {
            return;
        }
        // Labels are drawn at alpha 153, and full opacity is restored afterwards for other users
        // of the sprite.
        softKeySprite.setAlpha(0, 153);
        softKeySprite.setFlip(0);
        softKeySprite.setRotation(0);
        // A negative text id leaves that soft key blank.
        if (leftSoftKey >= 0) {
            softKeySprite.drawFrame(gfx, 0, 30, 231, 0, 0, 0);
            smallFont.setColorMode(1);
            smallFont.drawString(gfx, getText(leftSoftKey), 31, 232, 3);
        }
        if (rightSoftKey >= 0) {
            softKeySprite.drawFrame(gfx, 0, 288, 231, 0, 0, 0);
            smallFont.setColorMode(1);
            smallFont.drawString(gfx, getText(rightSoftKey), 289, 232, 3);
        }
        softKeySprite.setAlpha(0, 255);
        dirtyFlags &= ~4;
        flushRegion(bufferGraphics, 0, 0, 320, 240);
    }

    private static void saveSlot(int index) {
        // Slot layout: 0 to 8 scalars, 9 to 26 story flags, 27 to 41 items, 42 to 59 equipped, 60
        // to 77 owned, 78 to 149 four members of 18 stats, 150 to 153 levels, 154 to 169
        // experience bytes, 170 to 173 member flags, 174 to 177 HP, 178 to 181 MP. Each row needs
        // at least 182 ints.
        slotData[index][0] = money;
        slotData[index][1] = playerLevel;
        slotData[index][2] = chapter;
        slotData[index][3] = playTime;
        slotData[index][4] = currentMap;
        slotData[index][5] = experience;
        slotData[index][6] = killCount;
        slotData[index][7] = hitCount;
        slotData[index][8] = comboCount;
        for (int i = 0; i < 18; i++) {
            slotData[index][i + 9] = storyFlags[i];
        }
        for (int i = 0; i < 15; i++) {
            // Item counts and equipped flags are kept only for slot index 1; every other slot
            // stores zeros there, while owned flags are always copied.
            if (index == 1) {
                slotData[index][i + 27] = itemCounts[i];
            } else {
                slotData[index][i + 27] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            if (index == 1) {
                slotData[index][i + 42] = equipFlags[i];
                slotData[index][i + 60] = ownedFlags[i];
            } else {
                slotData[index][i + 42] = 0;
                slotData[index][i + 60] = ownedFlags[i];
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 18; j++) {
                slotData[index][78 + i * 18 + j] = partyStats[i][j];
            }
        }
        for (int i = 0; i < 4; i++) {
            slotData[index][i + 150] = partyLevels[i];
            // each experience value is stored as four bytes
            writeIntLE(intBytes, i << 2, partyExp[i]);
            for (int j = 0; j < 4; j++) {
                slotData[index][154 + (i << 2) + j] = intBytes[(i << 2) + j];
            }
        }
        for (int i = 0; i < 4; i++) {
            slotData[index][i + 170] = partyFlags[i];
        }
        for (int i = 0; i < 4; i++) {
            slotData[index][i + 174] = partyHp[i];
        }
        for (int i = 0; i < 4; i++) {
            // Slot fields 178 to 181 keep only the low 28 bits of each MP value, so the top four
            // bits are always stored as zero.
            slotData[index][i + 178] = partyMp[i] & 0xfffffff;
        }
        slotUsed[index] = 1;
    }

    private static void resetLevel2(boolean save) {
        // currentSlot is one-based: slot 0 means no slot, and slot n uses array index n - 1.
        if (currentSlot > 0) {
            slotCleared[currentSlot - 1] = 1;
        }
        levelIndex = 0;
        if (currentSlot > 1) {
            levelTime = 0;
        }
        if (!continueMode && currentSlot > 1) {
            bestScore = 0;
            records[6] = bestScore;
        }
        if (currentSlot > 1) {
            totalTime = 0;
        }
        startMode = 2;
        for (int i = 0; i < memberCount; i++) {
            setFlagField(i, 0);
        }
        setFlagField(0, 1);
        // two bits per field, nine fields per int
        for (int i = 0; i < memberCount; i++) {
            for (int j = 0; j < 18; j++) {
                // Member i uses ints 2i and 2i + 1. For example, field 10 of member 1 lands in
                // memberStates[3] at field position 1.
                int flagIdx = (i << 1) + j / 9;
                memberStates[flagIdx] = withField(memberStates[flagIdx], j % 9, 2);
            }
        }
        for (int i = 0; i < areaStates.length; i++) {
            areaStates[i] = 0;
        }
        areaStates[0] = withField(areaStates[0], 0, 1);
        for (int i = 0; i < mapHistory.length; i++) {
            mapHistory[i] = -1;
        }
        mapHistory[0] = 0;
        for (int i = 0; i < mapVisited.length; i++) {
            // Each visited table is rebuilt to the length of its map layout, so it always matches
            // the current layouts.
            mapVisited[i] = new byte[mapLayouts[i].length];
            for (int j = 0; j < mapVisited[i].length; j++) {
                mapVisited[i][j] = 0;
            }
        }
        if (currentSlot > 0) {
            slotUsed[currentSlot - 1] = 0;
            for (int i = 0; i < slotData[currentSlot - 1].length; i++) {
                slotData[currentSlot - 1][i] = 0;
            }
        }
        clearLevelState();
        killCount = 0;
        hitCount = 0;
        comboCount = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                ownedFlags[i * 6 + j] = 0;
                equipFlags[i * 6 + j] = 0;
            }
        }
        // Continuing, or using slot 1, keeps items, quest flags from index 2 on, skill levels and
        // unlocks.
        if (!continueMode && currentSlot != 1) {
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = 0;
            }
            for (int i = 2; i < questFlags.length; i++) {
                questFlags[i] = 0;
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    // Every member's first skill is reset to level 1 and the other two to 0.
                    skillLevels[i * 3 + j] = (byte) (j == 0 ? 1 : 0);
                }
            }
            for (int i = 0; i < unlockFlags.length; i++) {
                unlockFlags[i] = 0;
            }
        }
        if (save) {
            saveGame(true);
        }
    }

    private static void loadLevel(int level) {
        // The reset does not save here; the single save happens below, after the level index and
        // time are set.
        resetLevel2(false);
        if (currentSlot > 0) {
            slotUsed[currentSlot - 1] = 0;
            // Play time is kept in field 3 of the cleared slot, even though the slot is marked
            // unused.
            slotData[currentSlot - 1][3] = playTime;
        }
        levelIndex = (byte) level;
        levelTime = (short) getLevelData(level, 0);
        getText(20 + levelIndex);
        if (currentSlot > 0) {
            slotCleared[currentSlot - 1] = 0;
        }
        saveGame(true);
        levelFinished = false;
    }

    private static void drawClipped(Graphics gfx, int posX, int posY, int w, int h) {
        gfx.setClip(posX, posY, w, h);
        // The background image is redrawn under the box only outside states 3, 4 and 15 and
        // outside the in-game menu.
        if (gameState != 4 && !inGameMenu && gameState != 3 && gameState != 15) {
            gfx.drawImage(backgroundImage, 0, 0, 0);
        }
        fillBand(gfx, posX, posY, w, h, 0, 127);
        gfx.setClip(0, 0, 320, 240);
    }

    private static void initCursors() {
        scrollPosB = -1;
        scrollPosA = 0;
        prevScrollPosB = -1;
        prevScrollPosA = 0;
        initPosition(3, -1, 4, 0);
        initPosition(2, 0, 4, 0);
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
            cachedTexts[i] = null;
        }
        initPosition(2, -1, 1, 384);
        initPosition(3, 0, 1, 384);
        scrollReverse = true;
    }

    private static boolean isFlagHigh(int index) {
        if ((optionFlags[index] & 0x80000000) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isFlagLow(int index) {
        if ((optionFlags[index] & 0x40000000) != 0) {
            return true;
        }
        return false;
    }

    private static int getLowBits(int index) {
        // Bits 0 to 28 hold the value. Bit 31 and bit 30 are the two flags, and bit 29 belongs to
        // neither.
        return optionFlags[index] & 0x1fffffff;
    }

    private static void setOptionFlags(int index, int value, boolean flagA, boolean flagB) {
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

    private static void moveSelection(int direction) {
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
        } else if (menuId == 18) {
            if (!inGameMenu) {
                soundRestartPending = true;
            } else {
                playSoundIfEnabled(11);
            }
        }
        // A negative vibration value leaves vibraEnabled unchanged, but vibraDisabled is always
        // recomputed from it.
        if (optionValues[1] >= 0) {
            vibraEnabled = optionValues[1] == 53;
        }
        vibraDisabled = !vibraEnabled;
        if (optionValues[2] >= 63) {
            // optionLevel counts up from 63, so a value of 65 gives level 2. Values below 63 leave
            // it unchanged.
            optionLevel = optionValues[2] - 63;
        }
    }

    private static int getTileKind(int index) {
        // Each entry has three skill bytes. The result is 3 when skills 1 and 2 are both 1, it is
        // 2 when only skill 1 is 1, and it is 1 otherwise.
        if (skillLevels[index * 3 + 1] == 1 && skillLevels[index * 3 + 2] == 0) {
            return 2;
        }
        if (skillLevels[index * 3 + 1] == 1 && skillLevels[index * 3 + 2] == 1) {
            return 3;
        }
        return 1;
    }
}
