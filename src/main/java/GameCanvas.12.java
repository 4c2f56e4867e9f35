import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] valueTable;
    private static int frameCount;
    private static int tickCount;
    private static int loadStep;
    private static int subState;
    private static SpriteSheet titleSheet;
    private static SpriteSheet menuSheet;
    private static SpriteSheet bodyFont;
    private static SpriteSheet labelFont;
    private static SpriteSheet hudSheet;
    private static SpriteSheet iconSheet;
    private static int selection;
    private static int shotMode;
    private static boolean gamePaused;
    private static int score;
    private static SpriteSheet[] sprites2;
    private static long lastFrameTime;
    private static boolean running;
    private static boolean needsRepaint;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean loaded;
    private static boolean keysLocked;
    private static boolean exitRequested;
    private static boolean initialized;
    private static long startTime;
    private static short[] layoutData;
    private static int[][] holeTable;
    private static int selectedIndex;
    private static int[] targetPos2;
    private static int[] viewPos;
    private static byte courseIndex;
    private static int difficulty2;
    private static int strokeCount;
    private static int[] holePos;
    private static int dragX;
    private static int dragY;
    private static int[][] pathTable;
    private static short[] terrainTiles;
    private static int menuState;
    private static int[] velocity2;
    private static int[] scratchVec;
    private static String statusText;
    private static int[] aimVector;
    private static int phase;
    private static byte captureLock;
    private static int animY2;
    private static int[] lastSlide;
    private static int animZ;
    private static int[][] trailPoints;
    private static int trailCount;
    private static int bonusCount;
    private static int viewAngle;
    private static int aimAngle;
    private static Animation bannerNode;
    private static int[] bonusFrames;
    private static Animation[] bulletSheet;
    private static boolean aimHdot;
    private static int enemyShield;
    private static int phase3;
    private static int pauseSelection;
    private static int baseHeight;
    private static int timerThreshold;
    private static int resultValue;
    private static int markerMax;
    private static int markerMin;
    private static int pauseTick;
    private static boolean autoAimActive;
    private static int shotAngle;
    private static int pauseTimer;
    private static int angleCharge;
    private static int shotDistance;
    private static int visibleTrailRun;
    private static Animation cursorAnim;
    private static int[] targetPos;
    private static boolean pathBlocked;
    private static boolean pathDirty;
    private static boolean testingPath;
    private static int waypointCount;
    private static int[][] waypoints;
    private static int autoAimPower;
    private static int screenId;

    private static void updateOrbit() {
        phase = 1;
        animZ = 50;
        // A copy is normalized so that aimVector keeps its length.
        copyVec3(velocity2, aimVector);
        normalizeVec3(velocity2);

        // lastSlide is refreshed only while bit 1 of animY2 is clear. The drag is rotated by the
        // normalized direction as (x·c − y·s, x·s + y·c).
        if ((animY2 & 2) == 0) {
            lastSlide[0] = dragX * velocity2[0] - dragY * velocity2[1];
            lastSlide[1] = dragX * velocity2[1] + dragY * velocity2[0];
        }
    }

    // Returns true while the position is close to the hole; very close positions get pulled in.
    private static boolean checkHoleCapture(int[] pos, int[] vel) {
        // Shifting by 8 before squaring keeps dx*dx + dy*dy well inside long range and matches the
        // scale of the thresholds below.
        long dx = holePos[0] - pos[0] >> 8;
        long dy = holePos[1] - pos[1] >> 8;
        long distSq = dx * dx + dy * dy;
        // While captureLock is positive nothing is captured, whatever the distance.
        if (captureLock > 0) {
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
        long dx = holePos[0] - pos[0] >> 8;
        long dy = holePos[1] - pos[1] >> 8;
        long dist = approxSqrt(dx * dx + dy * dy);
        long vx = vel[0] >> 8;
        long vy = vel[1] >> 8;
        long speed = approxSqrt(vx * vx + vy * vy);
        // The new velocity is the unit vector to the hole times the old speed, shifted back by 8.
        // For example dx 3, dy 4, dist 5 and speed 10 give (6, 8) << 8. approxSqrt makes the kept
        // speed approximate.
        vel[0] = (int) (dx * speed / dist) << 8;
        vel[1] = (int) (dy * speed / dist) << 8;
        setVec3(scratchVec, vel[0], vel[1], 0);
        // Below length 65536 both components get the same extra factor, so only the speed changes
        // and the direction is kept.
        if (vecLength(scratchVec) < 65536) {
            vel[0] += mulFixed(vel[0], 163840);
            vel[1] += mulFixed(vel[1], 163840);
        }
    }

    // Appends a point to the trail and counts how many visible points follow each other.
    private static void addTrailPoint(int x, int y, int z) {
        // Once the trail is full, further points are dropped.
        if (trailCount >= trailPoints.length) {
            return;
        }
        trailPoints[trailCount] = new int[3];
        trailPoints[trailCount][0] = x;
        trailPoints[trailCount][1] = y;
        trailPoints[trailCount][2] = z;
        if (isPointVisible(x, y)) {
            // A visible point after an invisible one restarts the count, so visibleTrailRun is the
            // length of the latest run of visible points. Invisible points leave it unchanged.
            if (trailCount > 0 && !isPointVisible(trailPoints[trailCount - 1][0], trailPoints[trailCount - 1][1])) {
                visibleTrailRun = 0;
            }
            visibleTrailRun++;
        }
        trailCount++;
    }

    private static void advanceTowardTarget() {
        long offset = scaleByLevel(difficulty2, scaleByTerrain(100));
        int reached = 0;

        // In water the target is laid on the line to the hole. If the reach covers the hole
        // distance, targetPos stays on the hole itself.
        if (isWaterAt(targetPos2)) {
            long dist = distanceBetween(targetPos2, holePos);
            copyVec3(targetPos, holePos);
            if (offset >= dist) {
                reached = 1;
            }
        }

        if (reached == 0) {
            int angle = angleOf(targetPos[0] - targetPos2[0], targetPos[1] - targetPos2[1]);
            long dx = cosFixed(angle) * (offset << 16) >> 11;
            long dy = sinFixed(angle) * (offset << 16) >> 11;

            targetPos[0] = targetPos2[0] + (int) dx;
            // Y takes the opposite sign of the sine term.
            targetPos[1] = targetPos2[1] - (int) dy;

            long dist = halfDistance(targetPos2, targetPos) >> 16;
            int dirX = 0;
            int dirY = 0;
            if (dx > 0L) {
                dirX = 1;
            } else if (dx < 0L) {
                dirX = -1;
            }
            if (dy > 0L) {
                dirY = 1;
            } else if (dy < 0L) {
                dirY = -1;
            }

            // Step the target along the direction until its distance matches the reach
            for (; dist != offset; dist = halfDistance(targetPos2, targetPos) >> 16) {
                int stepX = dist < offset ? dirX : -dirX;
                int stepY = dist < offset ? dirY : -dirY;
                dx += (long) (stepX << 12);
                dy += (long) (stepY << 12);
                targetPos[0] = targetPos2[0] + (int) dx;
                targetPos[1] = targetPos2[1] - (int) dy;
            }
        }

        // The charge state is cleared and the marker is recomputed for the new target.
        pauseTimer = 0;
        angleCharge = 0;
        checkHover();
    }

    // Binary search for the level whose scaled value equals the target; -1 when out of range.
    private static int findLevelFor(int target) {
        int lo = 0;
        int hi = getGridValueB(difficulty2) << 16;
        int loLevel = 0;
        int hiLevel = 100;

        while (loLevel < hiLevel) {
            // lo and hi hold the values at loLevel and hiLevel. A target outside them, either
            // negative or above the top level, gives -1.
            if (target < lo) return -1;
            if (target > hi) return -1;

            int mid = loLevel + hiLevel >> 1;
            // The linear case multiplies before dividing, so (gridValueB << 16) * 100 must fit an
            // int, which holds for gridValueB up to 327. The quadratic case truncates to whole
            // units before the shift, so only multiples of 65536 match exactly.
            int value = curveType(difficulty2) == 1
                    ? (getGridValueB(difficulty2) << 16) * mid / 100
                    : getGridValueB(difficulty2) * mid * mid / 10000 << 16;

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
     * its square. For example gridValueB 200 at level 50 gives 100 linear and 50 quadratic.
     */
    private static int scaleByLevel(int index, int level) {
        if (curveType(index) == 1) {
            return getGridValueB(index) * level / 100;
        }
        return getGridValueB(index) * level * level / 10000;
    }

    /**
     * This uses the same curve as scaleByLevel, applied to getGridValueA.
     */
    private static int scaleByLevelAlt(int index, int level) {
        if (curveType(index) == 1) {
            return getGridValueA(index) * level / 100;
        }
        return getGridValueA(index) * level * level / 10000;
    }

    private static void computeAutoAim() {
        autoAimActive = true;
        int level = 100;
        int aimDist = distanceBetween(targetPos2, waypoints[0]);
        int aimFound = 0;

        // With no selection the shot aims at waypoints[0]. When the goal lies beyond the lowest
        // index's reach, the aim is shortened to that reach.
        if (isUnset(selectedIndex)) {
            copyVec3(targetPos, waypoints[0]);
            int goalDist = distanceBetween(targetPos2, targetPos);
            if (!isGoodLie(targetPos2)) {
                level = scaleByTerrain(100);
            }
            long reach = scaleByLevel(getMinIndex(), level);
            if (goalDist >= reach) {
                // This is the per-unit step along the line to the goal, halved. The << 1 below
                // restores it, so the lowest bit is lost.
                long stepX = (targetPos[0] - targetPos2[0]) / goalDist >> 1;
                long stepY = (targetPos[1] - targetPos2[1]) / goalDist >> 1;
                targetPos[0] = (int) (targetPos2[0] + (reach * stepX << 1));
                targetPos[1] = (int) (targetPos2[1] + (reach * stepY << 1));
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
                            subVec3(targetPos, targetPos2);
                            rotate2D(targetPos, turn);
                            addVec3(targetPos, targetPos2);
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
                copyVec3(targetPos, waypoints[0]);
                aimFound = 1;
                setShotDistance(goalDist);
            }
        }

        if (aimFound == 0) {
            int power = 100;
            copyVec3(targetPos, waypoints[0]);
            int index = 0;
            int retry = 0;
            // Waypoints are tried in order. After the last one, a second pass starts from 0 with
            // retry set, which lets landing tiles other than 1 and 2 go on to the rotation search.
            while (aimFound == 0) {
                aimFound = 1;
                if (index == waypointCount) {
                    retry = 1;
                    index = 0;
                }
                while (index < waypointCount) {
                    int[] waypoint = waypoints[index];
                    int waypointDist = distanceBetween(targetPos2, waypoint);
                    int needed = waypointDist;
                    int club = getMaxIndex();
                    int clubFound;
                    // Pick the highest usable index whose range reaches the waypoint
                    while (true) {
                        if (club < getMinIndex()) {
                            selectClub(getMinIndex());
                            clubFound = 0;
                            break;
                        }
                        if (!isClubDisabled(club) && getGridValueA(club) >= needed) {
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
                    int hi = getGridValueA(difficulty2);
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
                        int value = scaleByLevelAlt(difficulty2, mid);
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
                if (!isGoodLie(targetPos2)) {
                    power = scaleByTerrain(power);
                }
                autoAimPower = power;
                long reach = scaleByLevel(difficulty2, power);
                // aimDist is kept at least 1 because it divides the offsets below.
                if (aimDist == 0) {
                    aimDist = 1;
                }
                long stepX = (targetPos[0] - targetPos2[0]) / aimDist >> 1;
                long stepY = (targetPos[1] - targetPos2[1]) / aimDist >> 1;
                // From water, a waypoint closer than gridValueB of the current index sends the aim
                // straight to the hole.
                if (isWaterAt(targetPos2) && aimDist < getGridValueB(difficulty2)) {
                    targetPos[0] = holePos[0];
                    targetPos[1] = holePos[1];
                } else {
                    targetPos[0] = (int) (targetPos2[0] + (reach * stepX << 1));
                    targetPos[1] = (int) (targetPos2[1] + (reach * stepY << 1));
                }
                // Tile type 4 rejects the waypoint, and the next one is tried.
                if (tileTypeAt(targetPos) == 4) {
                    index++;
                    aimFound = 0;
                } else {
                    if (isUnset(selectedIndex)) {
                        reach = min(adjustedValue(getMinIndex()), aimDist);
                        targetPos[0] = (int) (targetPos2[0] + (reach * stepX << 1));
                        targetPos[1] = (int) (targetPos2[1] + (reach * stepY << 1));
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
                            int landingDist = distanceBetween(targetPos, waypoints[0]);
                            // A later waypoint that lies closer to waypoints[0] than this landing
                            // point is tried instead.
                            if (index < waypointCount - 1 && distanceBetween(waypoints[index + 1], waypoints[0]) < landingDist) {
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
                                    subVec3(targetPos, targetPos2);
                                    rotate2D(targetPos, turn);
                                    addVec3(targetPos, targetPos2);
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

        pauseTimer = 0;
        angleCharge = 0;
        shotAngle = angleOf(targetPos[0] - targetPos2[0], targetPos[1] - targetPos2[1]);
        shotDistance = halfDistance(targetPos2, targetPos);
        // testingPath stays true for the whole check and is cleared on every exit.
        pathDirty = true;
        testingPath = true;
        checkPathBlocked();
        if (pathBlocked) {
            // Turn the aim slightly to either side until the path is clear
            int[] original;
            copyVec3(original = new int[3], targetPos);
            // This tries ±1 up to ±5. The first rotation with a clear path and a landing tile that
            // is neither type 4 nor a hazard is kept, and the method returns. If none qualifies,
            // targetPos ends back at the original point.
            for (int turn = 1; turn <= 5; turn++) {
                int tries = 1;
                while (tries >= 0) {
                    subVec3(targetPos, targetPos2);
                    rotate2D(targetPos, turn);
                    addVec3(targetPos, targetPos2);
                    shotAngle = angleOf(targetPos[0] - targetPos2[0], targetPos[1] - targetPos2[1]);
                    shotDistance = halfDistance(targetPos2, targetPos);
                    // The path is marked dirty before each check because targetPos has just moved.
                    pathDirty = true;
                    checkPathBlocked();
                    int tile;
                    if (!pathBlocked && (tile = tileTypeAt(targetPos)) != 4 && !isHazard(tile)) {
                        testingPath = false;
                        return;
                    }
                    copyVec3(targetPos, original);
                    tries--;
                    turn = -turn;
                }
            }
        }
        testingPath = false;
    }

    private static void updateAimAngle() {
        // Only one add or subtract is applied, so the result falls in 0 to 359 only when the raw
        // value lies in -360 to 719.
        if ((aimAngle = 90 + viewAngle - atan2Degrees(targetPos[0] - viewPos[0], targetPos[1] - viewPos[1])) < 0) {
            aimAngle += 360;
        }
        if (aimAngle >= 360) {
            aimAngle -= 360;
        }
    }

    private static void drawCounter(Graphics g, int frameIndex) {
        if (!isUnset(selectedIndex) || menuState != 0) return;

        int y = 30 - (bodyFont.getHeight() + bodyFont.getBaseline());
        // With no bonus, only text 166 is shown and the banner is skipped.
        if (bonusCount == 0) {
            String zeroStr = getText(166);
            labelFont.setStyle(0);
            labelFont.drawString(g, zeroStr, 292, 30 - labelFont.getHeight(), 17);
            return;
        }

        // The sequence is set only when it changes, so it is not set again every frame.
        if (bannerNode.getSequence() != bonusFrames[frameIndex]) {
            bannerNode.setSequence(bonusFrames[frameIndex]);
        }

        y -= 10;
        bannerNode.play(292, y);
        bannerNode.render();

        String countStr = "" + bonusCount + " " + getText(165);
        labelFont.setStyle(0);
        labelFont.drawStringAlt(g, countStr, 292, 30 - labelFont.getHeight(), 17);
    }

    private static void animateSprites() {
        if (aimHdot) {
            boolean stopped = true;
            for (int i = 0; i < 3; i++) {
                if (!bulletSheet[i].isFinished()) {
                    bulletSheet[i].update();
                    bulletSheet[i].render();
                    stopped = false;
                }
            }
            // Once all three have finished, a countdown of 40 to 80 calls runs before each
            // restarts from sequence i.
            if (stopped) {
                aimHdot = false;
                enemyShield = randomRange2(40, 80);
                for (int i = 0; i < 3; i++) {
                    bulletSheet[i].startSequence(i, 1);
                }
            }
        } else if (--enemyShield <= 0) {
            aimHdot = true;
        }
    }

    private static int getResultValue() {
        return resultValue;
    }

    // Places the power marker for the current aim distance and the range shown around it.
    private static void checkHover() {
        // needed is compared with maxDist << 16, so baseHeight is a percentage shifted by 16,
        // capped at 100 << 16.
        long aimDist = distance2D(viewPos, targetPos) >> 1;
        long maxDist = adjustedValue(difficulty2);
        long needed;
        if (isWaterAt(targetPos2)) {
            needed = aimDist + maxDist * 3L / 100L;
        } else {
            needed = aimDist + 65536L;
        }
        if (needed >= maxDist << 16) {
            baseHeight = 6553600;
        } else {
            baseHeight = (int) (needed * 100L / maxDist);
        }
        int percent = baseHeight >> 16;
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
        pauseSelection = 0;
        timerThreshold = 0;
        checkHover();
        phase3 = 1;
    }

    private static boolean isEarlyPhase() {
        // Phase 0 also counts as early.
        if (phase3 <= 2) {
            return true;
        }
        return false;
    }

    private static void drawProgressBar(Graphics g, int x, int y) {
        // The bar is drawn only when selectedIndex is 0 or on screen 60.
        if (selectedIndex != 0 && screenId != 60) return;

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

        sprites2[21].drawFrame(g, 5, barLeft + 150, y + 221, 0, 0, 0);
        sprites2[21].drawFrame(g, 4, barLeft + 196, y + 221, 0, 0, 0);
        sprites2[21].drawFrame(g, 3, barLeft + 243, y + 221, 0, 0, 0);

        int markerX;
        if (phase3 != 0 && phase3 != 9) {
            int power;
            if (isEarlyPhase()) {
                power = pauseSelection;
            } else {
                power = timerThreshold;
            }

            // power is a percentage shifted by 16, and the bar is 93 pixels wide. For example, 50
            // << 16 fills 46 pixels.
            int fillWidth = (power >> 16) * 93 / 100;
            // In phase 3 the fill, cursor and label are hidden on even pauseTick values.
            boolean blink = phase3 == 3 && pauseTick % 2 < 1;

            if (!blink) {
                g.setClip(barLeft + 150, y + 227, fillWidth, 9);
                // The two gradient halves, 46 and 47 pixels, cover the full 93. The clip cuts them
                // to fillWidth and is then reset to the 320 by 240 screen.
                drawGradientBar(g, barLeft + 150, y + 227, 46, 9, -1118720, -12541912);
                drawGradientBar(g, barLeft + 196, y + 227, 47, 9, -1171456, -1118720);
                g.setClip(0, 0, 320, 240);
            }

            // While the bar is active, the marker sits one pixel left of its idle position.
            markerX = 150 + (baseHeight >> 16) * 93 / 100 - 1;
            g.setColor(0xFFFFFF);
            g.fillRect(markerX + barLeft, y + 227, 1, 9);

            if ((isEarlyPhase() || phase3 == 3 || phase3 == 8) && !blink) {
                sprites2[21].drawFrame(g, 1, fillWidth + 150 + barLeft, y + 227 - 1, 0, 0, 0);
            }

            // From phase 3 on, text 161 appears once power reaches 100 percent.
            if (phase3 >= 3 && power >= 6553600 && !blink) {
                labelFont.setStyle(0);
                labelFont.drawString(g, getText(161), fillWidth + 150 + barLeft + 5, y + 227 + 4, 6);
            }
        } else {
            markerX = 150 + (baseHeight >> 16) * 93 / 100;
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

        sprites2[21].drawFrame(g, 0, markerX + barLeft, y + 227 + 9, 0, 0, 0);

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

        bodyFont.setStyle(1);

        if (shotMode == 11) {
            bodyFont.drawString(g, getText(114), boxLeft + 81, y + 231, 3);
            return;
        }
        // Text ids from 105 follow difficulty2. shotMode 11 shows text 114 instead.
        bodyFont.drawString(g, getText(105 + difficulty2), boxLeft + 81, y + 231, 3);
    }
}
