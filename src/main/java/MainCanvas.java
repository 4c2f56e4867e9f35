/*
 * Sets up a level from a saved row or a fresh layout, tracks per-stage win flags and keeps a
 * bounded stack of screens and cursors for back navigation. Every field is static, so loadLevel,
 * checkWinCondition and the stack methods all share one game state instead of passing values
 * between them. loadLevel fills the level and cell state and ends by switching to state 3. The win
 * checks and the row and group checks all index wonFlags as group * 16 + row * 4 + column.
 * pushState and popState move screenId and the menu cursor on and off a pair of parallel arrays
 * topped by stackTop.
 */
import javax.microedition.lcdui.Canvas;

public final class MainCanvas extends Canvas implements Runnable {
    private static int tick;
    private static int scrollY2;
    private static int[][] colorTable;
    private static int score;
    private static SpriteSheet mainSprite;
    private static SpriteSheet bannerSprite;
    private static SpriteSheet cursorSprite;
    private static int ballY2;
    private static boolean hasSave;
    private static boolean bossDefeated;
    private static boolean dirtyFlag;
    private static int[] cellHeights;
    private static boolean allCleared;
    private static boolean downHeld;
    public static boolean soundOn;
    private static int currentLevel;
    private static int[] cellMarks2;
    private static int[] cellOwners;
    private static int[] cellWalls;
    private static int cellOffset;
    private static int modeIndex;
    private static int levelIndex;
    private static int currentCol;
    private static int stageType;
    private static int cursorIndex;
    private static int groupIndex;
    private static byte[][] holeScores;
    private static int[] channelVolume;
    private static int[] channelPan;
    private static byte[] dataBuffer;
    private static byte[] packedValues;
    private static int comboCount;
    private static int dropCount;
    private static int bonusPoints;
    private static short[] cellHeights2;
    private static int[] aiStates;
    private static byte[] entryBytes;
    private static byte[] doneFlags;
    private static int chosenIndex;
    private static short[] ammoCounts;
    private static int chosenIndex2;
    private static short[] colorTable3;
    private static int counterB;
    private static int counterC;
    private static int countA;
    private static boolean hasFocus;
    private static int screenId;
    /**
     * Holds one row per mode, read at index modeIndex - 1, using the layout described inside
     * loadLevel.
     */
    private static int[][] savedLevels;
    private static int menuIndex;
    private static int itemCount;
    private static int lastCell;
    private static byte[] slotUsed;
    private static int currentHole;
    private static int holeCount;
    private static int currentSlot;
    private static int currentValue;
    private static int[][][] stages;
    private static int[][][] mode2Stages;
    private static int[][][] activeStages;
    private static int startFacing;
    private static int packedFields;
    /**
     * Indexed as group * 16 + row * 4 + column, with 0 meaning not yet won.
     */
    private static byte[] wonFlags;
    /**
     * Top index shared by cursorStack and screenStack, -1 when empty; pushState never goes past
     * 24, so neither array is written beyond index 24.
     */
    private static int stackTop;
    private static int[] cursorStack;
    private static int[] screenStack;
    private static boolean boolM;
    private static int sceneArg;
    private static short checksumB;
    private static short checksumBase;
    private static byte chosenMode;

    // Sets up a level, either restored from its mode's row of savedLevels or freshly laid out.
    private static void loadLevel(int slot, int cursor, boolean fromSave) {
        hasFocus = true;
        // Mode 2 plays mode2Stages; any other mode, including 0, uses stages.
        if (modeIndex == 2) {
            activeStages = mode2Stages;
        } else {
            activeStages = stages;
        }
        // The restore path reads row modeIndex - 1, so it needs modeIndex of at least 1.
        if (fromSave) {
            int idx;
            levelIndex = savedLevels[modeIndex - 1][1];
            cursorIndex = savedLevels[modeIndex - 1][0];
            groupIndex = savedLevels[modeIndex - 1][2];
            cellOffset = groupIndex;
            chosenIndex = savedLevels[modeIndex - 1][3];
            holeCount = savedLevels[modeIndex - 1][4];
            currentCol = savedLevels[modeIndex - 1][5];
            comboCount = savedLevels[modeIndex - 1][6];
            dropCount = savedLevels[modeIndex - 1][7];
            bonusPoints = savedLevels[modeIndex - 1][8];
            if (modeIndex == 2) {
                activeStages = mode2Stages;
            } else {
                activeStages = stages;
            }
            // Saved row layout: 0..8 scalars, 9..26 slotUsed, 27..41 aiStates, 42..59 entryBytes,
            // 60..77 doneFlags, 78..149 holeScores, 150..153 volumes, 154..169 pan bytes, 170..173
            // packed values, 179..181 cell states.
            for (idx = 0; idx < 18; idx++) {
                slotUsed[idx] = (byte) savedLevels[modeIndex - 1][idx + 9];
            }
            for (idx = 0; idx < 15; idx++) {
                aiStates[idx] = savedLevels[modeIndex - 1][idx + 27];
            }
            for (idx = 0; idx < 18; idx++) {
                entryBytes[idx] = (byte) savedLevels[modeIndex - 1][idx + 42];
                doneFlags[idx] = (byte) savedLevels[modeIndex - 1][idx + 60];
            }
            // The checksum base comes from getValueAt for chosenIndex + 1; updateChecksum then
            // leaves checksumB, which is copied into ammoCounts[0].
            checksumBase = (short) getValueAt(1 + chosenIndex, 0);
            updateChecksum();
            ammoCounts[0] = checksumB;
            // On restore the slot and cursor arguments are not used; group and cursor come from
            // the saved row.
            stageType = activeStages[groupIndex][cursorIndex][0];
        } else {
            cursorIndex = cursor;
            stageType = activeStages[groupIndex][cursorIndex][0];
            // Entries 1 and 2 of the chosen stage are passed to layoutPieces along with its type.
            layoutPieces(slot, stageType, modeIndex, activeStages[groupIndex][cursorIndex][1], activeStages[groupIndex][cursorIndex][2]);
        }
        selectNextSlot();
        // These assignments run on both paths, so currentCol and levelIndex read from the saved
        // row are replaced by whatever selectNextSlot leaves in currentSlot and currentValue.
        currentCol = currentSlot;
        levelIndex = currentValue;
        startFacing = chosenMode;
        // Cell 0 is always set to state 0; only cells 1 to 3 differ between the two paths.
        setCellState(0, 0);
        int idx;
        int j;
        if (fromSave) {
            for (idx = 1; idx < 4; idx++) {
                // The mask keeps the low 28 bits of each saved cell state and clears the top four.
                setCellState(idx, savedLevels[modeIndex - 1][idx + 178] & 0xfffffff);
            }
            for (idx = 0; idx < 4; idx++) {
                for (j = 0; j < 18; j++) {
                    holeScores[idx][j] = (byte) savedLevels[modeIndex - 1][78 + idx * 18 + j];
                }
            }
            for (idx = 0; idx < 4; idx++) {
                channelVolume[idx] = savedLevels[modeIndex - 1][idx + 150];
                for (j = 0; j < 4; j++) {
                    // Each pan value is saved as four bytes; for channel 2, row entries 162 to 165
                    // land in dataBuffer[8..11] and readInt rebuilds them from offset 8.
                    dataBuffer[(idx << 2) + j] = (byte) savedLevels[modeIndex - 1][154 + (idx << 2) + j];
                }
                channelPan[idx] = readInt(dataBuffer, idx << 2);
            }
            for (idx = 0; idx < 4; idx++) {
                packedValues[idx] = (byte) savedLevels[modeIndex - 1][idx + 170];
            }
        } else {
            // Fresh cells 1 to 3 default to state 4. A channel count of 2 changes only cell 1 to
            // state 5, and a count of 4 gives cells 1, 2 and 3 states 1, 2 and 3. Any other count
            // keeps 4.
            for (idx = 1; idx < 4; idx++) {
                setCellState(idx, 4);
            }
            int channelCount = getChannelCount(stageType);
            if (channelCount == 2) {
                for (idx = 1; idx < 2; idx++) {
                    setCellState(1, 5);
                }
            } else if (channelCount == 4) {
                for (idx = 1; idx < 4; idx++) {
                    setCellState(idx, idx);
                }
            }
            // A fresh layout is written to the mode's saved row and persisted at once, so it can be
            // restored later.
            saveState2(modeIndex - 1);
            persistRecords(true);
        }
        // The checksum is computed again after the cell states are set, and its result overwrites
        // ammoCounts[0] before the switch to state 3.
        updateChecksum();
        ammoCounts[0] = checksumB;
        changeState(3);
    }

    // Reads the 3-bit field at the given index.
    private static int readBits(int bits, int index) {
        // For bits 0b101011 and index 1, the value is shifted right by 3 to give 0b101, so the
        // result is 5.
        return (bits >> (index * 3)) & 7;
    }

    // Replaces the 3-bit field at the given index.
    private static int writeBits(int bits, int index, int value) {
        // The value is not masked and must be 0 to 7, or it spills into the next field. For
        // example, writeBits(0, 2, 5) clears bits 6 to 8 and gives 5 << 6 = 320.
        return (bits & ~(7 << (index * 3))) | (value << (index * 3));
    }

    private static void setBitField(int index, int value) {
        packedFields = writeBits(packedFields, index, value);
    }

    private static boolean checkWinCondition() {
        // A set dirtyFlag counts as a win without looking at the stage.
        if (dirtyFlag) {
            return true;
        }
        int winType;
        // The win type is entry 0 of the current stage; modes other than 1 and 2 use type 0.
        if (modeIndex == 2) {
            winType = mode2Stages[groupIndex][cursorIndex][0];
        } else if (modeIndex == 1) {
            winType = stages[groupIndex][cursorIndex][0];
        } else {
            winType = 0;
        }
        switch (winType) {
            case 0:
            case 2:
                // wonFlags holds 16 entries per group and 4 per row, so group 1, row 2, column 3
                // maps to 16 + 8 + 3 = 27.
                if (channelVolume[0] <= 0 && wonFlags[(groupIndex << 4) + (levelIndex << 2) + cursorIndex] == 0 && getPackedValue(0) != 3) {
                    wonFlags[(groupIndex << 4) + (levelIndex << 2) + cursorIndex] = 1;
                }
                // The flag above is written only on the first win; the result repeats the same
                // test and ignores the flag.
                return channelVolume[0] <= 0 && getPackedValue(0) != 3;
            case 1:
                int remaining = holeCount;
                int wins = 0;
                int losses = 0;
                // The bound is inclusive, so holes 0..currentHole are compared.
                for (int hole = 0; hole <= currentHole; hole++) {
                    // A hole counts as a win when row 0 of holeScores is lower than row 1.
                    if (holeScores[0][hole] < holeScores[1][hole]) {
                        wins++;
                    } else {
                        if (holeScores[0][hole] == holeScores[1][hole]) {
                            remaining--;
                        } else {
                            losses++;
                        }
                    }
                }
                // Draws are excluded from the total. With holeCount 5 and one draw, 3 wins are
                // needed.
                if (wins >= (remaining / 2) + 1) {
                    if (wonFlags[(groupIndex << 4) + (levelIndex << 2) + cursorIndex] == 0) {
                        wonFlags[(groupIndex << 4) + (levelIndex << 2) + cursorIndex] = 1;
                    }
                    return true;
                } else if (currentHole == holeCount - 1) {
                    if (wins >= losses) {
                        if (wonFlags[(groupIndex << 4) + (levelIndex << 2) + cursorIndex] == 0) {
                            wonFlags[(groupIndex << 4) + (levelIndex << 2) + cursorIndex] = 1;
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            default:
                // An unknown win type is reported on the console and treated as won.
                System.out.println("wrong winning condition!");
                return true;
        }
    }

    private static boolean isRowWon(int row, int group) {
        // Group 2 in mode 2 has only three columns; every other group checks four.
        for (int col = 0; col < (group == 2 && modeIndex == 2 ? 3 : 4); col++) {
            if (wonFlags[(group << 4) + (row << 2) + col] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A group is won only when all three rows in every column are flagged.
     */
    private static boolean isGroupWon(int group) {
        for (int col = 0; col < (group == 2 && modeIndex == 2 ? 3 : 4); col++) {
            for (int row = 0; row < 3; row++) {
                if (wonFlags[(group << 4) + (row << 2) + col] == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void pushState() {
        // When the stack is full, the push is dropped without notice.
        if (stackTop == 24) {
            return;
        }
        stackTop++;
        screenStack[stackTop] = screenId;
        // In panel mode the item's value is stored instead of its index, so popState finds the
        // entry again by value.
        cursorStack[stackTop] = isPanelMode() ? getItemValue(menuIndex) : menuIndex;
    }

    private static void popState() {
        // Expects at least one pushed entry. stackTop is -1 when the stack is empty.
        setScreen(screenStack[stackTop], true);
        // Returning to screen 16 calls setCurrentLevel(26, true) only when boolM is false, sound
        // is on and canContinue is false.
        if (screenStack[stackTop] == 16 && !boolM && soundOn && !canContinue()) {
            setCurrentLevel(26, true);
            System.out.println("PLAY 79");
        }
        int cursor;
        if (isPanelMode()) {
            int storedValue = cursorStack[stackTop];
            cursor = 0;
            for (int idx = 0; idx < itemCount; idx++) {
                // The first item that is not selectable and has the stored value wins; if none
                // matches, the cursor stays at 0.
                if (!isSelectable(idx) && getItemValue(idx) == storedValue) {
                    cursor = idx;
                    break;
                }
            }
        } else {
            cursor = cursorStack[stackTop];
        }
        // The restored cursor is copied to menuIndex, sceneArg and lastCell so all three agree
        // after going back.
        menuIndex = cursor;
        sceneArg = cursor;
        lastCell = menuIndex;
        stackTop--;
    }

    private static void clearStack() {
        // Emptying the stack only resets the top index; old entries stay in the arrays and are
        // overwritten by later pushes.
        stackTop = -1;
    }
}
