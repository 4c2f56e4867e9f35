import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    // ────────────────────────────────────────────────────────────────────────
    //  Static state
    // ────────────────────────────────────────────────────────────────────────
    private static int levelIndex3;
    private static int bonusCount2;
    private static int[]       pixelBuffer;
    private static int         frame;
    private static int         level;
    private static int         cursorRow2;
    private static int         tick;
    private static int         scrollX;
    private static SpriteSheet carSprite2;
    private static SpriteSheet headerBox;
    private static SpriteSheet avatarSprite;
    private static SpriteSheet titleFont;
    private static int         pendingState;
    private static int         phase3;
    private static int         rowCount;
    private static int[]       angleTable2;
    private static int         animPhase;
    private static int[]       sequence;
    private static int         phase4;
    private static SpriteSheet[] sprites2;
    private static long        startTime;
    private static int         randomTextId;
    private static int         animValue;
    private static boolean     downHeld;
    private static boolean     paused5;
    private static boolean     aimUp;
    private static boolean     running;
    private static int[]       defaultColor;
    private static Sprite[]    sprites;
    private static int         firstDirty;
    private static int         currentLevel;
    private static int         difficulty;
    private static int           levelIndex;
    private static int         cursorPos;
    private static int[][]     pathPoints;
    private static int         selectedIndex;
    private static int[]       targetPos;
    private static int         bobOffset;
    private static int         colCount;
    private static boolean     hasTarget;
    private static int[][]     unitStats;
    private static int         maxItems;
    private static int         bestStreak;
    private static int         drawStreak;
    private static int         baseX;
    private static int         baseY;
    private static int         baseZ;
    private static int         stage;
    private static int         mapHeight;
    private static int[]       targetPos2;
    private static int         dragX;
    private static int         dragY;
    private static int         cursorCol;
    private static Sprite[]    ballSprites;
    private static int         controlMode;
    private static int         animTimer;
    private static int         mapWidth;
    private static int         mapHeight2;
    private static byte[]      cellIds;
    private static byte[]      blockData;
    private static short[]     tileHeights;
    private static byte[]      collision;
    private static short[]     collisionMap;
    private static byte[]      lookupFlags;
    private static short[]     altTiles;
    private static int[]       heightTable;
    private static int         amountA;
    private static SpriteSheet currentSprite;
    private static int         menuState;
    private static int[]       velocity2;
    private static int[]       deltaVec;
    private static int[]       impulseVec;
    private static short[]     cellStyles;
    private static int[]       ballFlags;
    private static byte[][]    levelMasks;
    private static String      statusText2;
    private static SpriteSheet overlayLayer;
    private static short[]     baseIndices;
    private static short[]     biases;
    private static int[][]     pathNodes;
    private static int         pathIndex;
    private static int         aimMode;
    private static int         costValue;
    private static int         bonusCount;
    private static int         angleBase;
    private static boolean     flagSetup;
    private static int         elapsedFrames;
    private static long        bestTime;
    private static long        deadlineMillis;
    private static int         holdTarget;
    private static boolean     scrolling;
    private static int         anchorX;
    private static int         anchorY;
    private static int         gridCols;
    private static int[]       shadeBuffer;
    private static Sprite      activeUnit;
    private static Sprite      cursorSprite;
    private static int[]       playerPos;
    private static int[]       aimBase;
    private static int         cueTimer;
    private static boolean     attackMode;
    private static byte[][]    routeBuffers;
    private static byte[]      routeLengths;
    private static boolean     canShoot;
    private static int         activeEvent;
    private static int         commandCount;
    private static boolean     introDone;
    private static Sprite      anim1;
    private static Sprite      anim2;
    private static Sprite      anim3;
    private static boolean     autoMode;
    private static int         cameraSpeed;
    private static int[][]   cellsA;
    private static byte[]      mapTexts;
    private static int[][]     cellStates;
    private static int         bestCost;
    private static int         bestKind;
    private static int         bestAngle;
    private static int         bestIndex;
    private static int         minCost;
    private static int         pathPhase;
    private static int[]       bestPos;
    private static boolean     improved;
    private static int         pathDist;
    private static int         pathScore;
    private static int         pathOffset;
    private static int         pathDepth;
    private static int         deltaA;
    private static int         deltaB;
    private static int         bestTrial;
    private static int         headingA;
    private static int         headingB;
    private static int         bestScore;
    private static int         trialIndex;
    private static int         bestScore2;
    private static int         lastDx;
    private static int         lastDy;
    private static int[]       cellFlags;
    private static boolean     canMove;
    private static int[][]     gridC;
    private static int         historyLength;
    private static int    menuIndex;
    private static boolean     exitReached;
    private static int         lastSelection;
    private static boolean     autoPlay;
    private static int         done;

    // ────────────────────────────────────────────────────────────────────────
    //  startRound – main level/round init
    // ────────────────────────────────────────────────────────────────────────
    private static void startRound(boolean newGame) {
        introDone           = true;
        attackMode    = false;
        autoPlay   = false;

        menuIndex     = 0;
        targetPos[1] = 0;
        targetPos[0] = 0;

        resetHoles();
        setHole(0);

        playerPos         = new int[3];
        aimBase         = new int[3];

        searchBestTarget();
        applyTierState();

        // Difficulty tier
        bonusCount   = 0;

        // Tiers other than 0 and 1 all use the widest range.
        switch (difficulty) {
            default: bonusCount = randomRange(3, 9);  break;
            case 0:  bonusCount = randomRange(0, 3);  break;
            case 1:  bonusCount = randomRange(0, 6);  break;
        }

        // Always a multiple of 45 degrees.
        angleBase         = 45 * nextRandomInt(8);
        cameraSpeed           = 4;
        resetFlags();
        elapsedFrames           = 0;
        bestTime         = 0L;
        scrolling       = false;
        deadlineMillis   = 0L;
        holdTarget        = 0;
        activeEvent = -1;
        canShoot    = false;
        commandCount            = 0;
        dragX = 0;
        dragY = 0;
        setupSpriteSlots();
        hasTarget            = false;

        // Every round allocates new 200-byte buffers, so routeBuffers and routeLengths need at
        // least 64 entries.
        for (int slot = 0; slot < 64; slot++)
            routeBuffers[slot] = new byte[200];

        for (int slot = 0; slot < 64; slot++)
            routeLengths[slot] = 0;

        cueTimer             = 0;

        if (newGame) {
            menuState  = 0;
            initRound(true);
            resetPhase();
            setLevelAndPlay(17 + pixelBuffer[levelIndex], true);
            setState(4);
            // Read after initRound, setLevelAndPlay and setState, so these take baseX, baseY and
            // baseZ as they stand after those calls.
            maxItems      = baseX;
            bestStreak            = baseY;
            drawStreak       = baseZ;
            done        = 0;
            autoMode    = true;
        }

        flagSetup              = false;
        menuIndex     = 0;
        statusText2         = null;

        cursorSprite             = null;
        activeUnit             = null;

        anim1         = null;
        anim2         = null;
        anim3         = null;

        restartGame();

        // Repeats shots until one ends with aimMode 3 or the selected cell is no longer active.
        boolean finished;
        roundLoop:
        do {
            if (isActiveCell(selectedIndex)) {
                beginPath(ballFlags[selectedIndex] - 1);
                pathPhase = 0;
                boolean shotDone = false;

                while (!shotDone) {
                    // History full: start over
                    if (historyLength >= gridC.length - 1) {
                        restartGame();
                        exitReached  = false;
                        finished = false;
                        continue roundLoop;
                    }

                    switch (pathPhase) {

                        case 0: {                                     // init path
                            if (isWaterAt(targetPos)) {
                                bestKind = 1;
                                bestIndex   = 0;
                                long dist  = distance2D(targetPos, cellsA[0]) >> 1;
                                bestCost = 10;
                                // Cost starts at 10 and drops to 9 when the halved distance
                                // exceeds the 16.16 value for 10.
                                if (dist > adjustedValue(bestCost) << 16) bestCost = 9;
                                long range = adjustedValue(bestCost);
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
                                aimMode = scorePath(bestKind, bestCost, bestAngle,
                                        targetPos, cellsA[0],
                                        false, false, false, false, false, false, 6553);
                                if (aimMode == 3) { pathPhase = 3; break; }

                                copyVec3(velocity2, pathNodes[pathIndex - 1]);
                                subVec3(velocity2, targetPos);
                                copyVec3(deltaVec, cellsA[0]);
                                subVec3(deltaVec, targetPos);

                                headingA = atan2Degrees(deltaVec[0], deltaVec[1]);
                                headingB = atan2Degrees(velocity2[0], velocity2[1]);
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
                                copyVec3(bestPos, cellsA[0]);
                                // Starts high so that the first heading miss measured in case 2
                                // normally replaces it.
                                bestScore  = 10000;
                                pathPhase       = 2;
                            } else {
                                initPathMove();
                            }
                            break;
                        }

                        case 1: {                                     // main path scoring
                            int     startIterations = bestScore2;
                            boolean stopSearch = false;

                            clubLoop:
                            while (pathOffset <= pathDepth && !stopSearch) {
                                int     club = pathOffset;
                                int     targetIdx = bestIndex;
                                int     tolerance = pathScore;
                                int     distFixed = pathDist << 16;
                                int[]   cellRow  = cellsA[targetIdx];
                                int     lowerLimit      = 4;
                                int     upperLimit      = 100;
                                int     countInRange      = 0;
                                int     stepSize = 10;
                                int     direction = 0;
                                int     angle = bestAngle;

                                // Step the angle towards the wanted distance, halving on each reversal
                                while (true) {
                                    int triedAngle = angle;
                                    scorePath(0, club, angle,
                                            targetPos, cellRow,
                                            exitReached, false, false, false, false, false, 6553);
                                    bestScore2++;

                                    refine: {
                                        // costValue is shifted into 16.16 to compare with
                                        // distFixed; overshooting narrows the upper limit and
                                        // steps the angle down, and a change of direction halves
                                        // the step, e.g. 10, then 5, then 2.
                                        if ((costValue << 16) > distFixed) {
                                            int landKind = lowNibble(tileTypeAt(pathNodes[pathIndex - 1]));
                                            // An overshoot that lands on kind 1 or 2 no farther
                                            // than the distance to targetPos2 is accepted as it
                                            // is, with no refinement.
                                            if ((landKind == 1 || landKind == 2)
                                                    && costValue <= distanceBetween(targetPos, targetPos2)) {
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
                                            if (absValue((costValue << 16) - distFixed) > tolerance && countInRange < 5) {
                                                // This continue restarts the inner angle loop, not
                                                // clubLoop, so the same club is retried at the new
                                                // angle; after five in-range tries it stops
                                                // retrying.
                                                continue;
                                            }
                                        }
                                    }

                                    lastDx++;
                                    copyVec3(velocity2, pathNodes[pathIndex - 1]);
                                    boolean goodLanding = false;
                                    // Results with aimMode 1 or 2, or a landing of kind 3, never
                                    // become the best choice.
                                    if (aimMode != 2 && aimMode != 1) {
                                        int landKind = lowNibble(tileTypeAt(velocity2));
                                        if (landKind != 3) {
                                            int dist = distanceBetween(targetPos2, velocity2);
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
                                    if (bestScore2 - startIterations > 1) break clubLoop;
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
                                    findNextPath(++bestIndex);
                                    initPathMove();
                                    pathDepth = 8;
                                    break;
                                }
                                copyVec3(bestPos, cellsA[bestIndex]);
                                bestCost = 8;
                            }
                            pathPhase = 3;
                            break;
                        }

                        case 2: {                                     // angle trial scoring
                            // At most five trials per pass; trialIndex carries over between passes
                            // until it passes deltaB or a trial gives aimMode 3.
                            for (int trial = 0; trial < 5 && trialIndex <= deltaB; trial++) {
                                // Rotates bestPos about targetPos by trialIndex degrees: move to
                                // the origin, rotate, move back.
                                copyVec3(impulseVec, bestPos);
                                subVec3(impulseVec, targetPos);
                                rotate2D(impulseVec, trialIndex);
                                addVec3(impulseVec, targetPos);

                                aimMode = scorePath(bestKind, bestCost, bestAngle,
                                        targetPos, impulseVec,
                                        false, false, false, false, false, false, 6553);

                                if (aimMode == 3) {
                                    bestTrial = trialIndex;
                                    break;
                                }

                                copyVec3(velocity2, pathNodes[pathIndex - 1]);
                                subVec3(velocity2, targetPos);
                                copyVec3(deltaVec, cellsA[0]);
                                subVec3(deltaVec, targetPos);

                                headingA = atan2Degrees(deltaVec[0], deltaVec[1]);
                                headingB = atan2Degrees(velocity2[0], velocity2[1]);
                                int miss = absValue(headingB - headingA);

                                if (miss < bestScore) {
                                    bestTrial = trialIndex;
                                    bestScore = miss;
                                }
                                trialIndex++;
                            }

                            if (aimMode == 3 || trialIndex >= deltaB) {
                                subVec3(bestPos, targetPos);
                                rotate2D(bestPos, bestTrial);
                                addVec3(bestPos, targetPos);
                                pathPhase = 3;
                            }
                            break;
                        }

                        case 3: {                                     // final path commit
                            setHole(bestCost);
                            // Ground kind at the current target position
                            int groundKind = lowNibbleAtCell(targetPos[0] >> 16, targetPos[1] >> 16);
                            int column = 0;
                            int triedFlag   = 1;
                            int styleRow;

                            if (groundKind == 2) {
                                // Bits 12..15 of the cell style give the row for kind-2 ground.
                                styleRow = (cellStyles[selectedIndex] >> 12) & 0xF;
                                column      = 4;
                                triedFlag     = 3;
                            } else if (groundKind != 0 && groundKind != 3 && groundKind != 6) {
                                styleRow = getMidNibble(selectedIndex);
                            } else {
                                styleRow  = getHighNibble(selectedIndex);
                                column     = 2;
                                triedFlag    = 2;
                                final int angleIn = bestAngle;
                                // probe 32 units (16.16 fixed point) up the map
                                setVec3(velocity2, targetPos[0], targetPos[1] - 2097152, 0);

                                scorePath(slotValue(colCount), colCount, angleIn,
                                        targetPos, velocity2,
                                        false, true, true, false, false, false, 6553);
                            }

                            // A previous kind-2 ground at this cell, or a positive count of failed
                            // shots, forces style row 6.
                            if ((groundKind == 2 && cellStates[selectedIndex][0] == 2)
                                    || cellStates[selectedIndex][2] > 0) {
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
                            if ((cellStates[selectedIndex][1] & triedFlag) != 0) minSpread = 0;

                            // Kind-2 ground gets no random spread, and the sign of the spread is
                            // chosen at random.
                            if (groundKind != 2) {
                                int spread = randomRange(minSpread, maxSpread);
                                if (nextRandomInt(2) != 0) spread = -spread;
                                subVec3(bestPos, targetPos);
                                rotate2D(bestPos, spread);
                                addVec3(bestPos, targetPos);
                            }

                            aimMode = scorePath(bestKind, bestCost, bestAngle,
                                    targetPos, bestPos,
                                    exitReached, false, false, false, false, false, 6553);

                            cellStates[selectedIndex][0] = lowNibble(tileTypeAt(targetPos));
                            cellStates[selectedIndex][1] |= triedFlag;

                            if (aimMode == 2 || aimMode == 1) {
                                cellStates[selectedIndex][2]++;
                            } else {
                                cellStates[selectedIndex][2] = 0;
                                // The high byte of cellFlags is kept and the low byte is replaced
                                // with bestIndex, so bestIndex must stay below 256.
                                cellFlags[selectedIndex] = bestIndex + (cellFlags[selectedIndex] & 0xff00);
                            }

                            int[] cellArr = pathNodes[pathIndex - 1];
                            // Each history record holds nine ints: kind, cost, angle, start x/y/z
                            // and aim x/y/z.
                            gridC[historyLength++] = new int[]{
                                    bestKind, bestCost, bestAngle,
                                    targetPos[0], targetPos[1], targetPos[2],
                                    bestPos[0], bestPos[1], bestPos[2]
                            };

                            // Only aimMode 0 or 3 moves targetPos to the end of the path; other
                            // results leave the start in place.
                            if (aimMode == 0 || aimMode == 3) {
                                copyVec3(targetPos, cellArr);
                            }

                            shotDone = true;
                            break;
                        }
                    }
                }
                // Any result other than 3 plays another shot in the same round.
                if (aimMode != 3) {
                    finished = false;
                    continue;
                }
                resetHoles();
                searchBestTarget();
                finished = true;
            } else {
                resetHoles();
                finished = true;
            }
        } while (!finished);

        levelIndex3   = 3;
        bonusCount2 = 0;
        resetFlags2();
        animValue   = 5;
    }

    // ── height at fixed-point position ───────────────────────────────────────
    private static int boundedTileIndex(int fx, int fy) {
        if (fx >= 0 && fy >= 0) {
            if (fx < stage && fy < mapHeight) return 0;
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
        if (px < 0 || py < 0 || cellX >= mapWidth || cellY >= mapHeight2)
            return 0;

        int idx       = cellX + cellY * mapWidth;
        int rawHeight = tileHeights[idx] & 0xFFFF;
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
        if ((base = tileHeights[idx] & 0xFFFF) >= baseIndices.length) {
            tileNo = biases[base - baseIndices.length];
        } else {
            tileNo = baseIndices[base];
        }

        int tileStart = overlayLayer.tileOffsets[tileNo];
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
            nibble = overlayLayer.pixels[colorIdx] & 0xF;
        else
            nibble = overlayLayer.pixels[colorIdx] >> 4 & 0xF;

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
    private static boolean hasBit4(int value) {
        return (value & 0x10) != 0;
    }

    // ── extract low nibble (type index) ─────────────────────────────────────
    private static int lowNibble(int value) {
        // Negative input stays -1, so callers can tell off-map or unknown tiles apart from type 0.
        return value < 0 ? -1 : (value & 0xF);
    }

    // ── low nibble of tile at VecXYZ ────────────────────────────────────────
    private static int lowNibbleAt(int[] pos) {
        return lowNibble(tileTypeAt(pos));
    }

    // ── low nibble of tile at pixel ─────────────────────────────────────────
    private static int lowNibbleAtCell(int px, int py) {
        return lowNibble(tileValueAt(px, py));
    }

    // ── fill VecXYZ with the surface vector of the tile under a position ────
    private static void fillTileColor(int[] qx, int qy, int qz) {
        // qx is the output vector; qy and qz are 16.16 x and y coordinates.
        int rawX  = qy >> 16;
        int rawY  = qz >> 16;
        int cellX  = rawX >> 4;
        int cellY  = rawY >> 4;
        int cell  = cellX + cellY * mapWidth;

        if (rawX < 0 || rawY < 0 || cellX >= mapWidth || cellY >= mapHeight2) {
            copyVec3(qx, defaultColor);
            return;
        }

        int kind = lowNibbleAtCell(rawX, rawY);
        if (kind == 2) {
            // The shade grid uses 8-pixel steps from the anchor with three ints per entry, e.g.
            // offsets 20,9 with gridCols 10 give (2 + 10) * 3 = 36. Integer division rounds toward
            // zero, so up to 7 pixels left of or above the anchor still map to step 0.
            int slot = ((rawX - anchorX) / 8 + ((rawY - anchorY) / 8) * gridCols) * 3;
            if (slot >= 0 && slot < shadeBuffer.length) {
                // x and y are scaled by amountA, while z is used as stored.
                setVec3(qx,
                        mulFixed(shadeBuffer[slot],     amountA),
                        mulFixed(shadeBuffer[slot + 1], amountA),
                        shadeBuffer[slot + 2]);
                normalizeVec3(qx);
            } else {
                copyVec3(qx, defaultColor);
            }
            return;
        }

        int maskRow = collisionMap[cell] & 0xFFFF;
        if (maskRow == 0xFFFF) {
            copyVec3(qx, defaultColor);
            return;
        }

        // Check per-pixel bitmask
        boolean open = (altTiles[(maskRow << 4) + (rawY & 0xF)]
                & (32768 >> (rawX & 0xF))) == 0;

        if (open) {
            // lookupFlags is a signed byte, so the slot can be negative; the bounds check covers
            // that case.
            int slot = lookupFlags[maskRow] * 3;
            if (slot >= 0 && slot < heightTable.length) {
                setVec3(qx,
                        heightTable[slot],
                        heightTable[slot + 1],
                        heightTable[slot + 2]);
                normalizeVec3(qx);
            } else {
                copyVec3(qx, defaultColor);
            }
        } else {
            copyVec3(qx, defaultColor);
        }
    }

    // ── type==2 qualifier ───────────────────────────────────────────────────
    private static boolean isWaterAt(int[] pos) {
        int fx = pos[0];
        int fy  = pos[1];
        return lowNibbleAtCell(fx >> 16, fy >> 16) == 2;
    }

    // ── refresh Z height ────────────────────────────────────────────────────
    private static void updateHeight(int[] pos) {
        pos[2] = boundedTileIndex(pos[0], pos[1]);
    }

    // ── off-map check ───────────────────────────────────────────────────────
    private static boolean inMapBounds(int[] pos) {
        // Compared against stage and mapHeight with no shift, so those bounds are in the same
        // units as pos.
        return pos[0] >= 0 && pos[1] >= 0 && pos[0] < stage && pos[1] < mapHeight;
    }

    // ── sync currentSprite frame with the selected slot ─────────────────────
    private static void saveSelection() {
        // Frame numbers from lastSelection and frameForSlot start at 1, while setFrame takes an
        // index from 0; the frame is only set when it differs.
        int wanted = (selectedIndex == 0 ? lastSelection : frameForSlot(selectedIndex)) - 1;
        int shown  = currentSprite.getFrame();
        if (shown != wanted) currentSprite.setFrame(wanted);
    }

    // ── animTimer FSM — phase-based offset selector ─────────────────────────
    // Sets the global offset based on game phase, then triggers the first sprite.
    private static void applyTierSettings(int mode, int loops) {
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
    private static boolean isSpecialMode() {
        return isLayerDone(0);
    }

    // ── guard: animation in progress ────────────────────────────────────────
    private static void resumeIfIdle() {
        // && binds before ||, so autoPlay alone skips the update.
        if (isLayerDone(0) && isActiveCell(selectedIndex) && canMove
                || autoPlay) {
            return;
        }
        updateLayer(0);
    }

    // ── set player index ────────────────────────────────────────────────────
    private static void setPlayerIndex(int idx) {
        menuState = idx;
    }
}
