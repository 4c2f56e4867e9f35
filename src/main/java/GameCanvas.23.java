import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int[] pixelBuffer;
	private static int entryCount;
	private static int baseValue;
	private static boolean paused2;
	private static int cameraY;
	private static SpriteSheet playerSprite;
	private static SpriteSheet battleLayer;
	private static SpriteSheet labelFont;
	private static SpriteSheet cursorLayer;
	private static int tickCounter;
	private static int pendingState;
	private static int phase3;
	private static int cooldown;
	private static int rowCount;
	private static boolean dirty2;
	private static int[] sequence;
	private static boolean isBusy;
	private static boolean inResults;
	private static boolean finished;
	private static boolean downPressed;
	private static boolean cupVisible;
	private static boolean downHeld;
	private static boolean fireHeld;
	public static boolean soundEnabled;
	private static long startTime2;
	private static int[] bestScores;
	private static int[] bounds;
	private static int[] cellCounts;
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
	private static byte[] keyBuffer;
	private static byte[] buttonStates;
	private static int selectedIndex;
	private static int maxItems;
	private static int bestStreak;
	private static int drawStreak;
	private static boolean dirty;
	private static int[][] enemyData;
	private static boolean alertShown;
	private static int animTimer;
	private static int alertTimer;
	private static byte[] cellIds;
	private static byte[] cellRotation;
	private static byte[] blockData;
	private static byte[] descBytes;
	private static byte[] collision;
	private static byte[] journalBytes;
	private static byte[] chunkData;
	private static int amountA;
	private static int menuState;
	private static int[] battleFlags;
	private static byte[] channelA;
	private static byte[] activeFlags;
	private static int ammoCount;
	private static short[] cellStyles;
	private static int[][] cacheA;
	private static int[][] cacheB;
	private static int actionCount;
	private static short[] heightMap;
	private static int pendingChoice;
	private static int animIndex;
	private static int animCounter;
	private static int phase;
	private static int animY;
	private static byte cellCursor;
	private static boolean captureMode;
	private static Image backBuffer2;
	private static Hashtable cache2;
	private static int screenId;
	private static int dirtyFlags2;
	private static SpriteSheet aboutPanel;
	private static int leftLabelIndex;
	private static int[][] cityStats;
	private static int menuRow;
	private static int cursorRowPos;
	private static int cursorLimit;
	private static int[] itemFlags;
	private static String[] labels;
	private static int[][] optionRanges;
	private static int detailIndex;
	private static int lastCursor;
	private static byte[] idleBytes;
	private static int depth;
	private static int columnDivisor;
	private static int currentSlot;
	private static int currentTarget;
	private static int[][][] animFrames;
	private static int[][][] bonusData;
	private static int[][][] activeStageTable;
	private static int lastSelection;
	private static int[] chosenTargets;
	private static int checksum;
	private static int[] packedRows;
	private static byte[] mapRoute;
	private static int cancelled;
	private static int[] cityIds;
	private static int[] savedStates;
	private static boolean actionLock;
	private static boolean confirmLock;
	private static int lastFocus;
	private static short checksumB;
	private static int[] order;
	private static short baseChecksum;
	private static byte campaignLevel;
	private static int bonusTotal;

	private static void updateMenuInput()
	{
		if (cupVisible)
		{
			if (detailIndex == 0)
			{
				menuRow--;
			}
			else
			{
				// While the confirm screen 56 is transitioning, navigation is ignored.
				if (confirmLock && isTransitioning() && screenId == 56)
				{
					return;
				}
				cursorRowPos--;
				pendingState = 0;
			}
			
			// Both wraps run whichever value moved: menuRow cycles 0..2 and cursorRowPos cycles
			// 0..5, indexing the 18-entry row*6+entry arrays.
			if (menuRow < 0)
			{
				menuRow = 2;
			}
			
			if (cursorRowPos < 0)
			{
				cursorRowPos = 5;
			}
			
			playSoundIfEnabled(15);
		}
		else if (downHeld)
		{
			if (detailIndex == 0)
			{
				menuRow++;
			}
			else
			{
				if (confirmLock && isTransitioning() && screenId == 56)
				{
					return;
				}
				cursorRowPos++;
				pendingState = 0;
			}
			
			if (menuRow > 2)
			{
				menuRow = 0;
			}
			
			if (cursorRowPos > 5)
			{
				cursorRowPos = 0;
			}
			
			playSoundIfEnabled(15);
		}
		
		if (fireHeld)
		{
			if (leftLabelIndex != -1)
			{
				playSoundIfEnabled(11);
			}
			
			if (confirmLock && isTransitioning() && screenId == 56 && isKeyJustPressed(5))
			{
				resetPhase();
				detailIndex = 0;
				confirmLock = false;
				persistData(true);
				showScreen(64, true);
			}
			
			if (detailIndex == 0)
			{
				detailIndex = 1;
			}
			else if (detailIndex == 1)
			{
				if (screenId == 56)
				{
					int score;
					if ((score = getLevelScore(cursorRowPos)) <= bonusTotal)
					{
						// Entry 0 of a row can always be bought. Entry n needs battleFlags of
						// entry n-1 in the same row, where battleFlags holds 3 per entry step for
						// 15 entries in all. It also needs channelA to still be 0.
						if ((cursorRowPos > 0 && battleFlags[menuRow + (cursorRowPos - 1) * 3] == 1 && channelA[menuRow * 6 + cursorRowPos] == 0) || (cursorRowPos == 0 && channelA[menuRow * 6 + cursorRowPos] == 0))
						{
							pendingChoice = score;
							startDifficulty(5);
						}
					}
				}
				else
				{
					if (channelA[menuRow * 6 + cursorRowPos] == 1 && activeFlags[menuRow * 6 + cursorRowPos] == 0)
					{
						// Owned entries are exclusive within a row: choosing one clears
						// activeFlags for the other five.
						for (int i = 0; i < 6; i++)
						{
							if (i == cursorRowPos)
							{
								activeFlags[menuRow * 6 + i] = 1;
							}
							else
							{
								activeFlags[menuRow * 6 + i] = 0;
							}
						}
						
						updateChecksum();
						cellStyles[selectedIndex] = checksumB;
						dirtyFlags2 = 0xffffffff;
						
						// The active choices are mirrored into the saved row only in gameMode 2.
						for (int i = 0; i < 18; i++)
						{
							if (gameMode == 2)
							{
								cityStats[1][i + 60] = activeFlags[i];
							}
						}
						
						persistData(true);
						// Text ids step by 2 per entry and 12 per row. Row 1, entry 2 gives 369 +
						// 12 + 4 = 385.
						setupMenuItem(getText(369 + menuRow * 12 + (cursorRowPos << 1)), null, 0, 120, 3, true, 40);
					}
				}
			}
		}
		else if (isKeyJustPressed(19))
		{
			if (confirmLock && isTransitioning() && screenId == 56)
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
				showScreen(63, true);
				cursorPos = 1;
				menuRow = 3;
			}
			
			playSoundIfEnabled(14);
		}
	}

	private static void loadBoardState()
	{
		for (int index = 0; index < 15; index++)
		{
			battleFlags[index] = cityStats[gameMode - 1][index + 27];
		}
		
		for (int index = 0; index < 18; index++)
		{
			channelA[index] = (byte)cityStats[gameMode - 1][index + 42];
			activeFlags[index] = (byte)cityStats[gameMode - 1][index + 60];
		}
	}

	/**
	 * The sound plays only when the row actually changed on one of these screens.
	 */
	private static void markCursorChange()
	{
		if ((screenId == 16 || screenId == 6 || screenId == 18 
				|| screenId == 57 || screenId == 7 || screenId == 56)
				&& menuRow != lastCursor)
		{
			lastCursor = menuRow;
			playSoundIfEnabled(15);
		}
	}

	private static boolean isPlayState()
	{
		if (screenId != 16 && screenId != 6 && screenId != 18)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Wraps within 0..cursorLimit-1.
	 */
	private static void nextCursorColumn()
	{
		if (++menuRow >= cursorLimit)
		{
			menuRow = 0;
		}
		
		int cursor;
		menuRow = cursor = menuRow;
	}

	private static void prevCursorColumn()
	{
		if (--menuRow < 0)
		{
			menuRow = cursorLimit - 1;
		}
		
		int cursor;
		menuRow = cursor = menuRow;
	}

	private static void setCursorColumn(int column)
	{
		menuRow = column;
	}

	private static void drawInfoPanel(Graphics graphics, int y, int index, boolean selected, int option, boolean wide, boolean flag)
	{
		if (selected)
		{
			aboutPanel.drawFrame(graphics, 1, 160, y - 7, 0, 0, 0);
		}
		
		String label = getText(getLowBits(index));
		
		if (isFlagHigh(index))
		{
			labelFont.setMode(selected ? 1 : 0);
		}
		else
		{
			labelFont.setMode(selected ? 1 : 0);
		}
		
		if (wide)
		{
			labelFont.drawString(graphics, label, 160, y, 17);
		}
		else
		{
			labelFont.drawString(graphics, label, 80, y, 20);
			
			if (labels[index] != null)
			{
				labelFont.drawString(graphics, getText(68), 300, y, 24);
			}
		}
		
		
		
		// Blinks: drawn on 5 ticks out of every 10.
		if (tickCounter % 10 < 5)
		{
			if ((itemFlags[index] & 0x20000000) != 0)
			{
				labelFont.setMode(0);
				labelFont.drawString(graphics, getText(94), 309, y + 5, 10);
			}
			else if (isFlagHigh(index))
			{
				battleLayer.drawFrame(graphics, 10, 290, y - 2, 0, 0, 0);
			}
		}
		
		if (option != -1)
		{
			labelFont.setMode(selected ? 1 : 0);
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

	private static void clearBoardArrays()
	{
		for (int row = 0; row < tileData.length; row++)
		{
			for (int cell = 0; cell < tileData[0].length; cell++)
			{
				tileData[row][cell] = 0;
			}
		}
		
		for (int row = 0; row < deltaValues.length; row++)
		{
			deltaValues[row] = 0;
			bestScores2[row] = 0;
			
			for (int cell = 0; cell < 4; cell++)
			{
				keyBuffer[(row << 2) + cell] = 0;
			}
		}
		
		for (int row = 0; row < buttonStates.length; row++)
		{
			buttonStates[row] = 0;
		}
		
		// order must be at least as long as buttonStates. -1 marks an unused entry.
		for (int row = 0; row < buttonStates.length; row++)
		{
			order[row] = -1;
		}
	}

	private static int currentCellIndex()
	{
		return cellIndex(levelIndex, levelIndex2);
	}

	/**
	 * Map 2 alternates between pixelBuffer[0] and [1] by cell parity. If pixelBuffer[1] is 1, cell
	 * 5 gives 1 * 18 + 5 = 23.
	 */
	private static int cellIndex(int map, int cell)
	{
		if (map == 2)
		{
			map = 0 + cell % 2;
		}
		
		return pixelBuffer[map] * 18 + cell;
	}

	private static int pieceTypeAt(int index)
	{
		return idleBytes[index] & 127;
	}

	private static boolean isSlotFree(int index)
	{
		if ((idleBytes[index] & 128) == 0)
		{
			return true;
		}
		
		return false;
	}

	// The low seven bits hold the value; the high bit is set unless flag is true.
	private static void setSlot(int index, int value, boolean flag)
	{
		idleBytes[index] = (byte)(value & 127);
		idleBytes[index] |= flag ? 0 : 128;
	}

	/**
	 * Despite the name, this returns the first slot whose high bit is set, which is what
	 * setSlot(..., false) writes. It returns -1 when no slot has it.
	 */
	private static int findFreeSlot()
	{
		for (int index = 0; index < idleBytes.length; index++)
		{
			if (!isSlotFree(index))
			{
				return index;
			}
		}
		
		return -1;
	}

	private static int getMoveCount()
	{
		return columnDivisor;
	}

	/**
	 * Both lo and hi arrive 1-based and are shifted to 0-based first. Modes 0, 1 and 3 fill
	 * consecutive slots: lo=3, hi=5 puts 2, 3 and 4 into slots 0 to 2 and sets columnDivisor to 3.
	 * Mode 2 draws columnDivisor random candidates instead.
	 */
	private static void buildCandidateSlots(int seed, int mode, int useStage, int lo, int hi)
	{
		lo--;
		hi--;
		
		for (int k = 0; k < idleBytes.length; k++)
		{
			idleBytes[k] = 0;
		}
		
		depth = 0;
		
		switch (mode)
		{
		case 0:
		case 1:
		case 3:
			columnDivisor = hi - lo + 1;
			for (int k = lo; k <= hi; k++)
			{
				setSlot(k - lo, k, false);
			}
			break;
		case 2:
		{
			columnDivisor = useStage != 0 ? activeStageTable[activeSlot][col][3] : 3;
			int from = lo;
			int to = hi;
			int count = 0;
			
			while (count < columnDivisor)
			{
				int last = -1;
				int pick = randomRange(0, entryCount - 1);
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
							pick = randomRange(0, entryCount - 1);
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
					else if (cellIndex(cellValue, j) >= 36)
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
							if (k >= idleBytes.length)
							{
								found = false;
								break;
							}
							
							if (pieceTypeAt(k) == target)
							{
								found = true;
								break;
							}
							
							k++;
						}
						
						if (!found)
						{
							setSlot(count, last, false);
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
	 * Only gameMode 0 takes the target from chosenTargets. Other modes keep levelIndex. With no
	 * marked slot, both values become -1.
	 */
	private static boolean pickNextSlot()
	{
		if (findFreeSlot() >= 0)
		{
			currentSlot = idleBytes[findFreeSlot()] & 127;
			
			if (gameMode == 0)
			{
				currentTarget = chosenTargets[findFreeSlot()];
			}
			else
			{
				currentTarget = levelIndex;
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
	 * fresh restores the saved row cityStats[gameMode - 1], so gameMode must be at least 1.
	 * Otherwise new candidates are built for the given stage, and that new state is saved and
	 * persisted at once.
	 */
	private static void loadStage(int seed, int stage, boolean fresh)
	{
		captureMode = true;
		
		if (gameMode == 2)
		{
			activeStageTable = bonusData;
		}
		else
		{
			activeStageTable = animFrames;
		}
		
		if (fresh)
		{
			// Row layout: 0..8 scalars, 9..26 slots, 27..41 battleFlags, 42..59 channelA, 60..77
			// activeFlags, 78..149 tileData, 150..153 deltaValues, 154..169 keyBuffer, 170..173
			// buttonStates, 179..181 cell states.
			levelIndex = cityStats[gameMode - 1][1];
			col = cityStats[gameMode - 1][0];
			activeSlot = cityStats[gameMode - 1][2];
			difficulty = cityStats[gameMode - 1][2];
			ammoCount = cityStats[gameMode - 1][3];
			columnDivisor = cityStats[gameMode - 1][4];
			levelIndex2 = cityStats[gameMode - 1][5];
			maxItems = cityStats[gameMode - 1][6];
			bestStreak = cityStats[gameMode - 1][7];
			drawStreak = cityStats[gameMode - 1][8];
			
			if (gameMode == 2)
			{
				activeStageTable = bonusData;
			}
			else
			{
				activeStageTable = animFrames;
			}
			
			for (int i = 0; i < 18; i++)
			{
				idleBytes[i] = (byte)cityStats[gameMode - 1][i + 9];
			}
			
			for (int i = 0; i < 15; i++)
			{
				battleFlags[i] = cityStats[gameMode - 1][i + 27];
			}
			
			for (int i = 0; i < 18; i++)
			{
				channelA[i] = (byte)cityStats[gameMode - 1][i + 42];
				activeFlags[i] = (byte)cityStats[gameMode - 1][i + 60];
			}
			
			baseChecksum = (short)lookupValue(1 + ammoCount, 0);
			updateChecksum();
			cellStyles[0] = checksumB;
			lives = activeStageTable[activeSlot][col][0];
		}
		else
		{
			col = stage;
			lives = activeStageTable[activeSlot][col][0];
			// The stage's mode (field 0) selects the fill rule. gameMode is passed as useStage.
			buildCandidateSlots(seed, lives, gameMode, activeStageTable[activeSlot][col][1], activeStageTable[activeSlot][col][2]);
		}
		
		pickNextSlot();
		levelIndex2 = currentSlot;
		levelIndex = currentTarget;
		lastSelection = campaignLevel;
		setCellState(0, 0);
		
		if (fresh)
		{
			for (int i = 1; i < 4; i++)
			{
				// Only the low 28 bits of each saved cell state are kept.
				setCellState(i, cityStats[gameMode - 1][i + 178] & 268435455);
			}
			
			for (int i = 0; i < 4; i++)
			{
				for (int j = 0; j < 18; j++)
				{
					tileData[i][j] = (byte)cityStats[gameMode - 1][78 + i * 18 + j];
				}
			}
			
			for (int i = 0; i < 4; i++)
			{
				deltaValues[i] = cityStats[gameMode - 1][i + 150];
				
				for (int j = 0; j < 4; j++)
				{
					keyBuffer[(i << 2) + j] = (byte)cityStats[gameMode - 1][154 + (i << 2) + j];
				}
				
				// Each bestScores2 entry is rebuilt from the four keyBuffer bytes at i * 4.
				bestScores2[i] = readIntLE(keyBuffer, i << 2);
			}
			
			for (int i = 0; i < 4; i++)
			{
				buttonStates[i] = (byte)cityStats[gameMode - 1][i + 170];
			}
		}
		else
		{
			for (int i = 1; i < 4; i++)
			{
				setCellState(i, 4);
			}
			
			int unitKind;
			if ((unitKind = unitSize(lives)) == 2)
			{
				for (int i = 1; i < 2; i++)
				{
					setCellState(1, 5);
				}
			}
			else if (unitKind == 4)
			{
				for (int i = 1; i < 4; i++)
				{
					setCellState(i, i);
				}
			}
			
			saveSlot(gameMode - 1);
			persistData(true);
		}
		
		// The checksum is recomputed after the cell states change, so cellStyles[0] matches them.
		updateChecksum();
		cellStyles[0] = checksumB;
		setState(3);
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
				mode = bonusData[activeSlot][col][0];
			}
			else if (gameMode == 1)
			{
				mode = animFrames[activeSlot][col][0];
			}
			else
			{
				mode = 0;
			}
			
			switch (mode)
			{
			case 0:
			case 2:
				// mapRoute holds 16 entries per activeSlot and 4 per levelIndex, so levelIndex and
				// col must stay within 0..3. The first win writes 1 there, and later wins leave
				// it.
				if (deltaValues[0] <= 0 && mapRoute[(activeSlot << 4) + (levelIndex << 2) + col] == 0)
				{
					if (getSlotValue(0) != 3)
					{
						mapRoute[(activeSlot << 4) + (levelIndex << 2) + col] = 1;
					}
				}
				
				if (deltaValues[0] <= 0 && getSlotValue(0) != 3)
				{
					return true;
				}
				else
				{
					return false;
				}
			// Best of columnDivisor rounds where a lower row-0 value wins and a tie shrinks the
			// total. With 5 rounds and one tie, 3 wins are needed. At the last round, wins >=
			// losses is enough.
			case 1:
			{
				int remaining = columnDivisor;
				int wins = 0;
				int losses = 0;
				for (int k = 0; k <= depth; k++)
				{
					if (tileData[0][k] < tileData[1][k])
					{
						wins++;
					}
					else if (tileData[0][k] == tileData[1][k])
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
					if (mapRoute[(activeSlot << 4) + (levelIndex << 2) + col] == 0)
					{
						mapRoute[(activeSlot << 4) + (levelIndex << 2) + col] = 1;
					}
					return true;
				}
				else if (depth == columnDivisor - 1)
				{
					if (wins >= losses)
					{
						if (mapRoute[(activeSlot << 4) + (levelIndex << 2) + col] == 0)
						{
							mapRoute[(activeSlot << 4) + (levelIndex << 2) + col] = 1;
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
	private static void pushState2()
	{
		if (cancelled == 24)
		{
			return;
		}
		
		cancelled++;
		savedStates[cancelled] = screenId;
		cityIds[cancelled] = isPlayState() ? getLowBits(menuRow) : menuRow;
	}

	/**
	 * Must follow a push. With cancelled at -1 the arrays are read at index -1 and throw.
	 */
	private static void popState2()
	{
		showScreen(savedStates[cancelled], true);
		
		// Returning to screen 16 restarts its music only when sound is on, nothing is playing and
		// actionLock is clear.
		if (savedStates[cancelled] == 16 && !actionLock && soundEnabled && !isPlaying())
		{
			setLevelAndPlay(21, true);
		}
		
		int slot;
		
		if (isPlayState())
		{
			int target = cityIds[cancelled];
			int probe = 0;
			
			// The saved item id is looked up among entries that are not low-flagged. If it is
			// gone, the cursor falls back to row 0.
			while (true)
			{
				if (probe >= cursorLimit)
				{
					slot = 0;
					break;
				}
				
				if (!isFlagLow(probe) && getLowBits(probe) == target)
				{
					slot = probe;
					break;
				}
				
				probe++;
			}
		}
		else
		{
			slot = cityIds[cancelled];
		}
		
		int lastSlot = slot;
		int focus = slot;
		
		menuRow = slot;
		lastFocus = lastSlot;
		lastCursor = menuRow;
		cancelled--;
	}

	private static void resetStack()
	{
		cancelled = -1;
	}
}
