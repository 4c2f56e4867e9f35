import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] pixelBuffer;
    private static int gameState;
    private static boolean soundOn;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean vibrateOn;
    private static GameSprite backgroundSprite;
    private static GameSprite overlaySprite;
    private static GameSprite cursorLayer;
    private static int frameCount;
    private static int keyCode;
    private static int keyState;
    private static int pressedKeys;
    private static int releasedKeys;
    private static boolean paused;
    private static boolean repaintNeeded;
    private static boolean running;
    private static boolean loading;
    private static boolean showMenu;
    private static long lastFrameTime;
    private static int[] scoreTable;
    private static int levelIndex2;
    private static int gameMode;
    private static int levelIndex;
    private static int stageIndex;
    private static int difficulty;
    private static int activeSlot;
    private static int[] deltaValues;
    private static int[][] courseGrid;
    private static byte[] saveBuffer;
    private static int selectedIndex;
    private static int[] playerPos2;
    private static byte difficulty2;
    private static int countdown;
    private static int[][] layerStates;
    private static int maxItems;
    private static int bestStreak;
    private static int drawStreak;
    private static boolean alertShown;
    private static short[] soundIds;
    private static int menuState;
    private static byte[] flagBytes;
    private static int[] battleFlags;
    private static byte[] buildFlags;
    private static byte[] channelD;
    private static byte[] channelE;
    private static boolean alertKilled;
    private static boolean alertLost;
    private static boolean achievementDirty;
    private static boolean alertRetreat;
    private static boolean alertVictory;
    private static int ammoCount;
    private static int[] cellLabels;
    private static short[] cellStyles;
    private static int[] ballFlags;
    private static int[][] cacheA;
    private static int[][] cacheB;
    private static byte[][] levelData;
    private static byte[][] levelMasks;
    private static String statusText2;
    private static int actionCount;
    private static short[] animFrames2;
    private static short[] groupTable;
    private static int[] colorTableA;
    private static int[] colorTableB;
    private static int[] bonusTableA;
    private static int[] bonusTableB;
    private static int[] bonusTableC;
    private static GameSprite ballSprite;
    private static GameSprite cannonSprite;
    private static byte languageIndex;
    private static int nextPhase;
    private static Hashtable imageCache;
    private static int[][] cityStats;
    private static String[] texts;
    private static int depth;
    private static int columnDivisor;
    private static byte[] mapRoute;
    private static short checksum;
    private static short baseChecksum;
    private static int[] statCounters;
    public static Graphics screenGraphics = null;

    /**
     * Every achievement and alert flag is set only while it is still 0, so each one fires once.
     * Setting a flag marks achievementDirty or raises one of the alert booleans.
     */
    private static void checkAchievements(boolean checkFlag) {
        if (statCounters[7] == 18 && flagBytes[0] == 0) {
            flagBytes[0] = 1;
            achievementDirty = true;
        }
        if (flagBytes[8] == 0 && statCounters[0] > 29) {
            flagBytes[8] = 1;
            achievementDirty = true;
        }
        if (flagBytes[16] == 0 && statCounters[0] > 59) {
            flagBytes[16] = 1;
            achievementDirty = true;
        }
        if (flagBytes[25] == 0 && statCounters[0] > 99) {
            flagBytes[25] = 1;
            achievementDirty = true;
        }
        if (flagBytes[1] == 0 && statCounters[8] > 17) {
            flagBytes[1] = 1;
            achievementDirty = true;
        }
        if (flagBytes[2] == 0 && statCounters[0] > 17) {
            flagBytes[2] = 1;
            achievementDirty = true;
        }
        if (flagBytes[3] == 0 && statCounters[1] > 17) {
            flagBytes[3] = 1;
            achievementDirty = true;
        }
        if (gameMode == 0 && checkFlag && flagBytes[5] == 0) {
            flagBytes[5] = 1;
            achievementDirty = true;
        }
        // battleFlags holds four entries per level. Index 3 of each group is set here, so
        // levelIndex 2 sets index 11.
        if (gameMode == 2 && flagBytes[20 + levelIndex] == 1 && battleFlags[(levelIndex << 2) + 3] == 0) {
            battleFlags[(levelIndex << 2) + 3] = 1;
            alertKilled = true;
        }
        // The checks after this point run only in mode 2, and only when checkFlag is true.
        if (gameMode != 2 || !checkFlag) {
            return;
        }
        if (checkWinCondition()) {
            // activeSlot selects the group of four, and levelIndex selects the entry within it.
            if (battleFlags[(activeSlot << 2) + levelIndex] == 0) {
                battleFlags[(activeSlot << 2) + levelIndex] = 1;
                alertKilled = true;
            }
            if ((isRowFilled(0, 0) || isRowFilled(1, 0)) && channelD[2] == 0) {
                channelD[2] = 1;
                alertRetreat = true;
            }
            if (isRowFilled(levelIndex, 0) && channelE[levelIndex * 3 + 1] == 0) {
                channelE[levelIndex * 3 + 1] = 1;
                alertVictory = true;
            }
            if (isRowFilled(levelIndex, 1) && channelE[levelIndex * 3 + 2] == 0) {
                channelE[levelIndex * 3 + 2] = 1;
                alertVictory = true;
            }
            for (int row = 0; row < 3; row++) {
                // battleFlags is walked with a stride of 3. For row 1 this checks indices 1, 4, 7
                // and 10, then sets index 13.
                if (battleFlags[row] == 1 && battleFlags[row + 3] == 1 && battleFlags[row + 6] == 1 && battleFlags[row + 9] == 1 && battleFlags[row + 12] == 0) {
                    battleFlags[row + 12] = 1;
                    alertKilled = true;
                }
            }
            if (columnDivisor == 9 && flagBytes[9] == 0 && deltaValues[0] <= 0) {
                flagBytes[9] = 1;
                achievementDirty = true;
            }
            if (isRowFilled(levelIndex, 0) && flagBytes[10 + levelIndex] == 0) {
                flagBytes[10 + levelIndex] = 1;
                achievementDirty = true;
            }
            if (activeSlot > 0 && isColumnFilled(activeSlot) && flagBytes[23 + activeSlot - 1] == 0) {
                flagBytes[23 + activeSlot - 1] = 1;
                achievementDirty = true;
            }
            boolean fullMask = true;
            int slot = levelIndex;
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
            // ammoCount must be below 2, which limits the write to buildFlags[2] or buildFlags[3].
            // Flag 14 below needs both of them.
            if (fullMask && ammoCount < 2 && buildFlags[ammoCount + 2] == 0) {
                buildFlags[ammoCount + 2] = 1;
                alertLost = true;
            }
            if (buildFlags[2] == 1 && buildFlags[3] == 1 && flagBytes[14] == 0) {
                flagBytes[14] = 1;
                achievementDirty = true;
            }
            if (flagBytes[15] == 0) {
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
                        if (battleFlags[cell * 3 + bit] == 0) {
                            stageCleared = false;
                            break bitLoop;
                        }
                        cell++;
                    }
                }
                if (stageCleared) {
                    flagBytes[15] = 1;
                    achievementDirty = true;
                }
            }
            // This copies battleFlags 0..14 into cityStats[1][27..41] and saves. gameMode is
            // always 2 here, because of the early return above.
            if (alertKilled) {
                for (int cell = 0; cell < 15; cell++) {
                    if (gameMode == 2) {
                        cityStats[gameMode - 1][cell + 27] = battleFlags[cell];
                    }
                }
                persistData(true);
                return;
            }
            return;
        }
    }

    private static String getLabel(int index) {
        return getText(cellLabels[index]);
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
     * cellStyles packs three 4-bit fields. For 0x0321 the low, mid and high nibbles are 1, 2 and
     * 3.
     */
    private static int getLowNibble(int cell) {
        return (cellStyles[cell] & 15);
    }

    private static int getMidNibble(int cell) {
        return ((cellStyles[cell] >> 4) & 15);
    }

    private static int getHighNibble(int cell) {
        return ((cellStyles[cell] >> 8) & 15);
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
        return animFrames2[(group * 5) + (index - 1)];
    }

    private static int getBonusValue() {
        int kind;
        // The player position is shifted right by 16 to get the cell coordinates. The low nibble
        // of that cell picks the table, indexed by the high nibble of the selected cell.
        if ((kind = lowNibbleAtCell(playerPos2[0] >> 16, playerPos2[1] >> 16)) == 6) {
            return bonusTableA[getHighNibble(selectedIndex)];
        }
        if (kind == 0) {
            return bonusTableB[getHighNibble(selectedIndex)];
        }
        if (kind == 3) {
            return bonusTableC[getHighNibble(selectedIndex)];
        }
        if (kind == 3) {
            return bonusTableC[getHighNibble(selectedIndex)];
        }
        if (kind == 2) {
            return 68812;
        }
        return 91750;
    }

    /**
     * Kind 6 is shaded like kind 0. A match in colorTableA wins over colorTableB, so when both
     * match the result is negative.
     */
    private static int getShadeOffset(int index) {
        int kind;
        if ((kind = lowNibbleAtCell(playerPos2[0] >> 16, playerPos2[1] >> 16)) == 6) {
            kind = 0;
        }
        if ((kind == 1 && colorTableA[index] == 0) || (kind == 0 && colorTableA[index] == 2) || (kind == 3 && colorTableA[index] == 1)) {
            return -26214;
        }
        if ((kind == 1 && colorTableB[index] == 0) || (kind == 0 && colorTableB[index] == 2) || (kind == 3 && colorTableB[index] == 1)) {
            return 26214;
        }
        return 0;
    }

    /**
     * ballFlags always records the new state. State 0 resets the style and label from ammoCount.
     * State 4 leaves them as they are. Other states take both from tables selected by levelIndex2.
     */
    private static void setCellState(int cell, int state) {
        ballFlags[cell] = state;
        switch (state) {
            case 0:
                if (gameMode == 2) {
                    cellStyles[cell] = baseChecksum;
                    cellLabels[cell] = 21 + ammoCount;
                    return;
                } else if (gameMode == 1) {
                    cellStyles[cell] = animFrames2[ammoCount];
                    cellLabels[cell] = 21 + ammoCount;
                    return;
                } else {
                    cellStyles[cell] = animFrames2[ammoCount];
                    cellLabels[cell] = 21 + ammoCount;
                    return;
                }
            case 4:
                return;
            default:
                int base = levelIndex2;
                if (unitSize(difficulty) == 4) {
                    // groupTable is read as three equal rows. With a length of 15 the row stride
                    // is 5, so base 1 and state 2 read index 6.
                    cellStyles[cell] = groupTable[base * (groupTable.length / 3) + (state - 1)];
                    cellLabels[cell] = state + 21;
                    // These states read the label of the cell before, so cell must be at least 1
                    // here. A label that repeats that neighbour or cell 0 is bumped to state + 22,
                    // wrapping back to 21 past 24.
                    if (cellLabels[cell] == cellLabels[0] || cellLabels[cell] == cellLabels[cell - 1]) {
                        cellLabels[cell] = state + 21 + 1 > 24 ? 21 : state + 21 + 1;
                        return;
                    }
                    return;
                } else {
                    cellStyles[cell] = animFrames2[base * 5 + (state - 1)];
                    // This branch starts labels at state + 20, one lower than the branch above,
                    // but a clash is still bumped to state + 22.
                    cellLabels[cell] = state + 20;
                    if (cellLabels[cell] == cellLabels[0] || cellLabels[cell] == cellLabels[cell - 1]) {
                        cellLabels[cell] = state + 21 + 1 > 24 ? 21 : state + 21 + 1;
                        return;
                    }
                    return;
                }
        }
    }

    /**
     * Everything up to 8, including zero and negative values, is class 0.
     */
    private static int getSizeClass(int value) {
        if (value <= 8) {
            return 0;
        }
        return 1;
    }

    private static int getGridValueA(int index) {
        return cacheA[selectedIndex][index];
    }

    private static int getGridValueB(int index) {
        return cacheB[selectedIndex][index];
    }

    private static boolean isUnset(int index) {
        if (slotValue(index) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Only states 1 through 5 count as active, so 0 and anything above 5 do not.
     */
    private static boolean isActiveCell(int cell) {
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
            if (isUnset(selectedIndex)) {
                actionCount = 0;
            }
            // A negative diff means difficulty2 came in under the target. For example, 2 against a
            // target of 4 gives -2, which scores 600 and adds to drawStreak. A positive diff costs
            // 100 per step.
            int diff = difficulty2 - targetCount(levelIndex, stageIndex);
            String message = "";
            int messageId = 0;
            int fontStyle = 7;
            int fontColor = 105;
            int scoreDelta = 0;
            statusText2 = null;
            // A value of exactly 1 is scored before diff is looked at, so it wins over every case
            // in the switch.
            if (difficulty2 == 1) {
                messageId = 120;
                fontStyle = 3;
                fontColor = 104;
                playSoundIfEnabled(16);
                applyTierSettings(17, 1);
                if (isUnset(selectedIndex)) {
                    scoreDelta = 1000;
                    maxItems = 0;
                    bestStreak = 0;
                    drawStreak = 0;
                    if (flagBytes[20 + levelIndex] == 0 && gameMode != 0) {
                        flagBytes[20 + levelIndex] = 1;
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
                            queueKeyPress(1);
                            applyTierSettings(17, 1);
                            if (isUnset(selectedIndex)) {
                                scoreDelta = 700;
                                if (flagBytes[7] == 0 && gameMode != 0) {
                                    flagBytes[7] = 1;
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
                            queueKeyPress(1);
                            applyTierSettings(17, 1);
                            if (isUnset(selectedIndex)) {
                                scoreDelta = 800;
                                maxItems = 0;
                                bestStreak = 0;
                                drawStreak = 0;
                            }
                        }
                        break;
                    case -2:
                        if (alertShown) {
                            messageId = 133;
                            queueKeyPress(1);
                            applyTierSettings(17, 1);
                            if (isUnset(selectedIndex)) {
                                scoreDelta = 700;
                                if (flagBytes[7] == 0 && gameMode != 0) {
                                    flagBytes[7] = 1;
                                    messageId = 367;
                                    achievementDirty = true;
                                    break;
                                }
                            }
                        } else {
                            fontStyle = 0;
                            fontColor = 106;
                            messageId = 122;
                            queueKeyPress(1);
                            applyTierSettings(17, 1);
                            if (isUnset(selectedIndex)) {
                                scoreDelta = 600;
                                drawStreak++;
                                maxItems = 0;
                                bestStreak = 0;
                                if (flagBytes[17] == 0 && gameMode != 0) {
                                    flagBytes[17] = 1;
                                    messageId = 361;
                                    achievementDirty = true;
                                }
                            }
                        }
                        break;
                    case -1:
                        if (alertShown) {
                            messageId = 133;
                            queueKeyPress(1);
                            applyTierSettings(17, 1);
                            if (isUnset(selectedIndex)) {
                                scoreDelta = 700;
                                if (flagBytes[7] == 0 && gameMode != 0) {
                                    flagBytes[7] = 1;
                                    messageId = 367;
                                    achievementDirty = true;
                                    break;
                                }
                            }
                        } else {
                            fontStyle = 0;
                            fontColor = 106;
                            messageId = 123;
                            queueKeyPress(1);
                            applyTierSettings(16, 1);
                            if (isUnset(selectedIndex)) {
                                scoreDelta = 400;
                                bestStreak++;
                                maxItems = 0;
                                drawStreak = 0;
                                if (flagBytes[13] == 0 && gameMode != 0) {
                                    flagBytes[13] = 1;
                                    messageId = 362;
                                    achievementDirty = true;
                                }
                            }
                        }
                        break;
                    case 0:
                        if (alertShown) {
                            messageId = 133;
                            queueKeyPress(1);
                            applyTierSettings(17, 1);
                            if (isUnset(selectedIndex)) {
                                scoreDelta = 700;
                                if (flagBytes[7] == 0 && gameMode != 0) {
                                    flagBytes[7] = 1;
                                    messageId = 367;
                                    achievementDirty = true;
                                    break;
                                }
                            }
                        } else {
                            messageId = 124;
                            queueKeyPress(1);
                            applyTierSettings(10, 1);
                            if (isUnset(selectedIndex)) {
                                scoreDelta = 200;
                                maxItems++;
                                bestStreak = 0;
                                drawStreak = 0;
                                if (flagBytes[6] == 0 && gameMode != 0) {
                                    flagBytes[6] = 1;
                                    messageId = 363;
                                    achievementDirty = true;
                                }
                            }
                        }
                        break;
                    case 1:
                        messageId = 125;
                        queueKeyPress(0);
                        applyTierSettings(11, 1);
                        if (isUnset(selectedIndex)) {
                            scoreDelta = -100;
                            maxItems = 0;
                            bestStreak = 0;
                            drawStreak = 0;
                            break;
                        }
                        break;
                    case 2:
                        messageId = 126;
                        queueKeyPress(0);
                        applyTierSettings(11, 1);
                        if (isUnset(selectedIndex)) {
                            scoreDelta = -200;
                            maxItems = 0;
                            bestStreak = 0;
                            drawStreak = 0;
                            break;
                        }
                        break;
                    case 3:
                        messageId = 127;
                        queueKeyPress(0);
                        applyTierSettings(11, 1);
                        if (isUnset(selectedIndex)) {
                            scoreDelta = -300;
                            maxItems = 0;
                            bestStreak = 0;
                            drawStreak = 0;
                            break;
                        }
                        break;
                    default:
                        // Results beyond plus or minus 3 build their text from the size of diff.
                        // For example, diff 5 gives "5" plus text 128 and scores -500. Every diff
                        // below -3 scores a flat 600.
                        if (diff > 0) {
                            message = new StringBuffer().append(diff).append(getText(128)).toString();
                            applyTierSettings(11, 1);
                            queueKeyPress(0);
                            if (isUnset(selectedIndex)) {
                                scoreDelta = -(diff * 100);
                                maxItems = 0;
                                bestStreak = 0;
                                drawStreak = 0;
                                break;
                            }
                        } else {
                            message = new StringBuffer().append(0 - diff).append(getText(129)).toString();
                            applyTierSettings(10, 1);
                            queueKeyPress(1);
                            if (isUnset(selectedIndex)) {
                                scoreDelta = 600;
                                maxItems = 0;
                                bestStreak = 0;
                                drawStreak = 0;
                                break;
                            }
                        }
                        break;
                }
            }
            if (isUnset(selectedIndex) && !isWaterAt(playerPos2)) {
                initRound(true);
                nextPhase = 11;
                // This replaces the tier settings chosen in the switch, based only on the sign of
                // diff.
                if (diff <= 0) {
                    applyTierSettings(10, 1);
                } else {
                    applyTierSettings(11, 1);
                }
            }
            // Streak bonuses are paid only when a streak is exactly 3, 5, 7, 9, 11 or 18, and only
            // when depth is above 1. A streak of 4 adds nothing.
            if (depth > 1 && (bestStreak > 2 || maxItems > 2 || drawStreak > 2)) {
                if (maxItems == 3) {
                    scoreDelta += 400;
                } else if (maxItems == 5) {
                    scoreDelta += 600;
                } else if (maxItems == 7) {
                    scoreDelta += 800;
                } else if (maxItems == 9) {
                    scoreDelta += 1100;
                } else if (maxItems == 11) {
                    scoreDelta += 1500;
                } else if (maxItems == 18) {
                    scoreDelta += 5000;
                }
                if (bestStreak == 3) {
                    scoreDelta += 800;
                } else if (bestStreak == 5) {
                    scoreDelta += 1200;
                } else if (bestStreak == 7) {
                    scoreDelta += 1600;
                } else if (bestStreak == 9) {
                    scoreDelta += 2000;
                } else if (bestStreak == 11) {
                    scoreDelta += 2400;
                } else if (bestStreak == 18) {
                    scoreDelta += 10000;
                }
                if (drawStreak == 3) {
                    scoreDelta += 1000;
                } else if (drawStreak == 5) {
                    scoreDelta += 1500;
                } else if (drawStreak == 7) {
                    scoreDelta += 2000;
                } else if (drawStreak == 9) {
                    scoreDelta += 2500;
                } else if (drawStreak == 11) {
                    scoreDelta += 3000;
                } else if (drawStreak == 18) {
                    scoreDelta += 12500;
                }
            }
            if (isUnset(selectedIndex)) {
                if (alertShown) {
                    alertShown = false;
                }
                if (flagBytes[4] == 0) {
                    flagBytes[4] = 1;
                    achievementDirty = true;
                }
                // actionCount is cleared at the top of the result block. It holds the delta only
                // when the selected slot is unset.
                actionCount = scoreDelta;
            }
            if (messageId != 0) {
                message = getText(messageId);
            }
            // diff + 4 maps the results -3..3 onto 1..7. Results outside that range pass values
            // outside 1..7.
            setPrimaryFont(cursorLayer, diff + 4);
            drawWrappedText(message, 160, 94, 3, fontStyle, fontColor, 20);
            countdown = 30;
            persistData(true);
        }
        if (countdown > 0) {
            countdown--;
        }
        // The first pass leaves countdown at 29, so this fires on the tenth update after a result
        // that met its target.
        if (isUnset(selectedIndex) && difficulty2 - targetCount(levelIndex, stageIndex) <= 0 && countdown == 20) {
            queueKeyPress(4);
        }
        if (!isLayerDone(0)) {
            resumeIfIdle();
            return;
        }
        int expired;
        // The phase changes only after layer 0 is done and the countdown has expired.
        if ((expired = countdown <= 0 ? 1 : 0) != 0) {
            int delay = 19;
            menuState = 19;
            statusText2 = null;
        }
    }

    /**
     * levelData is filled from sections 4..10 and levelMasks from sections 11..17, seven of each.
     * The resource stays open until both sprites are loaded.
     */
    private static void loadResources2() {
        openResource2("/10");
        for (int index = 0; index <= 6; index++) {
            levelData[index] = readSectionBytes(index + 4);
            levelMasks[index] = readSectionBytes(index + 11);
        }
        // The ball sprite frame comes from pixelBuffer at levelIndex.
        ballSprite = loadSprite(0 + pixelBuffer[levelIndex], 1, true, true);
        cannonSprite = loadSprite(3, 0, false, false);
        closeResource();
    }
}
