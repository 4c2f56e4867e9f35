import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] scratchValues;
    private static int frameCounter;
    private static int frameTimer;
    private static int stateIndex;
    private static int stateStep;
    private static boolean stateFlag;
    private static int stateValue;
    private static int stateLimit;
    private static SpriteSheet iconSheet;
    private static SpriteSheet overlaySheet;
    private static SpriteSheet bodyFont;
    private static SpriteSheet labelFont;
    private static int counterValue;
    private static int resultValue;
    private static int[] auxValues;
    private static int timerValue;
    private static SpriteSheet[] sprites2;
    private static long timeStamp;
    private static boolean activeFlag;
    private static long timeLimit;
    private static int[] stateValues;
    private static boolean dirtyFlag;
    private static byte[] byteData;
    private static int[] flags;
    private static int levelIndex;
    private static int levelIndex2;
    private static int selectedIndex;
    private static int[] playerPos2;
    private static int bobOffset;
    private static int[][] tableData;
    private static int[] targetPos2;
    private static int[][] eventData;
    private static int[][] gridData;
    private static int ballScreenY;
    private static int panelHeight;
    private static int trailGap;
    private static int trailHeadX;
    private static int trailHeadY;
    private static int activeCount;
    private static int mapWidth;
    private static int mapHeight2;
    private static byte[] cellIds;
    private static byte[] blockData;
    private static short[] tileHeights;
    private static SpriteSheet shadowSprite;
    private static int menuState;
    private static int[] velocity;
    private static SpriteSheet ballSprite;
    private static int subState;
    private static int angleResult;
    private static int screenMode;
    private static long timeMark;
    private static int bannerOffset;
    private static int hitHeight;
    private static int hudX;
    private static int drawMode;
    private static int hoverX;
    private static int markerFrame;
    private static int hoverY;
    private static int playerAngle;
    private static int targetAngle;
    private static int[] ballPath;
    private static int[] cameraAxis;
    private static int[] enemyTimers;
    private static int[] enemySpeeds;
    private static int[] enemyHealth;
    private static int[] enemyScores;
    private static SpriteSheet carSprite;
    private static Sprite markerSprite;
    private static Sprite altitudeSlider;
    private static Sprite playerNode;
    private static Image backBufferImage;
    private static Graphics backBuffer;
    private static int[] stripIndices;
    private static int pulseOffset;
    private static boolean attackMode;
    private static boolean allowInput;
    private static byte[] gridFlags;
    private static short[] textX;
    private static short[] textY;
    private static short[] textWidths;
    private static byte[] textFlags;
    private static int wallCount;
    private static int[][] curvePoints;
    private static int alertCount;
    private static int[] colorFrom;
    private static int[] colorTo;
    private static boolean moved;
    private static boolean projectionDone;
    private static int[] dirtyRects;
    private static int commandCount;
    private static int sliderValue;
    private static boolean introDone;
    private static Image backgroundImage;
    private static Graphics backBuffer3;

    private static void renderScene(Graphics g) {
        // The whole projection pass runs only while attackMode is false. Both ends of the pass set
        // attackMode, so later calls skip straight to compositing the cached buffers. If anything
        // inside throws, the empty catch leaves attackMode false and the pass runs again on the
        // next call.
        if (!attackMode) {
            try {
                setClipRect(backBuffer3, 0, 0, 336, 272);
                int angle = targetAngle;
                // Sin and cos are 12-bit fractions, as the >>12 at 135 shows. The <<4 turns the
                // heading into a 16.16 vector.
                cameraAxis[0] = cosFixed(angle) << 4;
                cameraAxis[1] = -sinFixed(angle) << 4;
                cameraAxis[2] = 0;
                long s = sinFixed(750);
                long c = cosFixed(750);
                copyVec3(enemyTimers, cameraAxis);
                // enemyTimers and enemySpeeds are the heading turned by -750 and +750, the two
                // edges of the view fan. A full turn is 4096 units, as the wrap at 590 shows.
                rotate2DByCosSin(enemyTimers, (int) c, (int) -s);
                copyVec3(enemySpeeds, cameraAxis);
                rotate2DByCosSin(enemySpeeds, (int) c, (int) s);
                copyVec3(velocity, cameraAxis);
                // This is -25.0 in 16.16. It puts ballPath 25 units behind the player along the
                // heading, and ballPath is the eye point for everything below.
                scaleVec3(velocity, -25 << 16);
                setVec3(ballPath, playerPos2[0] + velocity[0],
                        playerPos2[1] + velocity[1], 0);

                // Sample the map cell under each step of a fan of rays.
                for (int row = 0; row < 64; row++) {
                    int scale = scaleOf(row);
                    copyVec3(enemyHealth, enemyTimers);
                    scaleVec3(enemyHealth, scale);
                    int sweepAcc = 0;
                    // 1536000 / 65536 is about 23.44 angle units per column. The 64 steps cover
                    // 1500, which is 2 × 750, so the sweep starts on the enemyTimers edge and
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
                        if (cellY >= mapHeight2) {
                            cellY = mapHeight2 - 1;
                            subY = 15;
                        }
                        int cell = cellX + cellY * mapWidth;
                        int height = tileHeights[cell] & 0xffff;
                        int tile = cellIds[cell] & 0xff;
                        int code;
                        // A height of 65535, or a negative tile code, falls back to the tile's
                        // blockData entry. Only the low nibble is kept.
                        int flag = lowNibble(height == 65535 ? blockData[tile] & 0xff
                                : (code = tileCodeAt(subX, subY, cell)) < 0 ? blockData[tile] & 0xff : code);
                        // gridFlags holds 64 rows of 65 columns, row-major.
                        gridFlags[row * 65 + col] = (byte) flag;
                        sweepAcc += sweepStep;
                    }
                }

                // Record a wall strip wherever a run of 4-cells ends.
                wallCount = 0;
                int columnStep = 655360;
                for (int column = 0; column <= 64; column++) {
                    int index = column;
                    byte prev = gridFlags[index];
                    index += 65;
                    for (int depth = 1; depth < 64; depth++) {
                        byte cur;
                        // A run of 4s ends where the next row is neither 4 nor 5, so a 5 does not
                        // end the run.
                        if ((cur = gridFlags[index]) != 4 && cur != 5 && prev == 4) {
                            int scan = index;
                            int runStart;
                            // Walks back through the run, at most 14 rows and never past row 0.
                            // runStart ends on the first row that is not 4, and a 5 also stops the
                            // scan. For example, depth 10 with 4s in rows 7 to 9 and a non-4 row 6
                            // gives runStart 6 and height 8. The height never exceeds 30.
                            for (runStart = depth - 1; runStart > 0 && runStart > depth - 15; runStart--) {
                                scan -= 65;
                                if (gridFlags[scan] != 4) {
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
                copyVec3ToLong(nearLeft, enemyTimers);
                copyVec3ToLong(nearRight, enemySpeeds);
                // Scaling by zero puts both near corners on ballPath.
                scaleVec3Long(nearLeft, 0L);
                scaleVec3Long(nearRight, 0L);
                addVec3Long(nearLeft, ballPath);
                addVec3Long(nearRight, ballPath);
                copyVec3ToLong(farLeft, enemyTimers);
                copyVec3ToLong(farRight, enemySpeeds);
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
                int leftY = ballPath[1] + mulFixed(enemyTimers[1], reachScale);
                int rightY = ballPath[1] + mulFixed(enemySpeeds[1], reachScale);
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
                    if ((eventData[row][4] & 2) != 0) {
                        int px = eventData[row][0];
                        int py = eventData[row][1];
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
                                        eventData[row][8] = 0;
                                        eventData[row][5] = distSq;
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
                        if (eventData[dirtyRects[q - 1]][5] > eventData[dirtyRects[q]][5]) {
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
                    copyVec3(enemyHealth, enemyTimers);
                    scaleVec3(enemyHealth, prevScale);
                    copyVec3(enemyScores, enemySpeeds);
                    scaleVec3(enemyScores, prevScale);
                    prevScale = scaleOf(row);
                    long span;
                    // Row 0 has prevScale 0, so span is always zero there. Replacing it with 1.0
                    // keeps the divide at 357 defined.
                    if ((span = distance2D(enemyHealth, enemyScores)) == 0L) {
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
                        if (eventData[entry][8] == 0) {
                            if (eventData[entry][5] > reach) {
                                eventData[entry][6] = 0;
                                eventData[entry][7] = 0;
                            } else {
                                long offsetX = eventData[entry][0] - ballPath[0] - (enemyHealth[0] << 1);
                                long offsetY = eventData[entry][1] - ballPath[1] - (enemyHealth[1] << 1);
                                long projected = offsetY * cameraAxis[0] - offsetX * cameraAxis[1] >> 1;
                                int screenX = absValue((int) (projected / span * 640L >> 16));
                                eventData[entry][6] = screenX;
                                eventData[entry][7] = depthY;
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
                                if (eventData[entry][3] == 1) {
                                    if (frame < 0) {
                                        frame = 12;
                                    }
                                    markerFrame = frame;
                                }
                                eventData[entry][8] = frame;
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
                                int strip = stripIndices[runTile];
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
                                edgeFrom = (stripIndices[runTile] << 1) + 7;
                                edgeTo = (stripIndices[nextTile] << 1) + 6;
                                offset += width;
                                runTile = nextTile;
                                edgeOffset = offset;
                                runLength = 1;
                            } else {
                                runLength++;
                            }
                        }
                        // Flushes the last run. After the loop, nextTile equals runTile.
                        int strip = stripIndices[nextTile];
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
                drawFadeBand(backBuffer, 0, 0, backBufferImage.getWidth(), 66, 0, fadeColor);
                drawFadeBand(backBuffer3, 0, 104, backgroundImage.getWidth(), 66, 0, fadeColor);
                attackMode = true;
            } catch (Exception e) {
            }
        }
        if (!allowInput) {
            setClipRect(backBuffer3, 0, 0, 320, 240);
            allowInput = true;
        }
        setClipRect(g, 0, 0, 320, 240);
        setClipRect(g, 0, 0, 320, 240);
        int scroll;
        // Brings scroll into [0, 320) so the two paints cover the full width. For example,
        // pulseOffset 50 gives 270, painted at 270 and at -50.
        for (scroll = -pulseOffset; scroll < 0; scroll += 320) {
        }
        for (; scroll >= 320; scroll -= 320) {
        }
        ballSprite.paint(g, 0, scroll, 0, 0);
        ballSprite.paint(g, 0, scroll - 320, 0, 0);
        renderImpactEffects(g);
        try {
            int shift = pulseOffset << 16;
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
                drawImageRegion(backBufferImage, 0, y, 304, stripH, 0, 336 - left, y + 112, 20);
                shift += shiftStep << 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int backParallax = (pulseOffset << 16) / 101;
        hoverX = -1;
        drawMode &= ~1;
        // The first pass paints only type 0 overlays, using frame 1 of the set. The shadowed label
        // is drawn between the passes. The second pass then paints every visible entity over them.
        for (int n = commandCount - 1; n >= 0; n--) {
            int entry = dirtyRects[n];
            int screenX = eventData[entry][6];
            int depth = eventData[entry][7];
            // Parallax: an entity at depth d scrolls by pulseOffset × (1 − d/101). For example,
            // pulseOffset 101 and depth 50 shift it by 51 pixels.
            int drawX = screenX - ((pulseOffset << 16) - backParallax * depth >> 16) - 160;
            int drawY = depth + 112;
            int frame;
            if ((frame = eventData[entry][8]) >= 0) {
                int type;
                switch (type = eventData[entry][3]) {
                    case 0: {
                        SpriteSheet sheet = pickOverlay(entry);
                        frame++;
                        if (sheet != null) {
                            if (type == 0) {
                                // Frames 0 to 12 in steps of 2 map to 0 to 120 percent, then to a
                                // 0-to-256 scale value. Frame 12 gives 120 percent and 307. The
                                // frame++ above is undone by the frame - 1 here.
                                int percent = (frame - 1) / 2 * 100 / 5;
                                ((ScaledImageSet) sheet).selectFrame((percent << 8) / 100);
                                sheet.paintTransformed(g, 1, drawX, drawY, 0, 0, 0);
                                break;
                            }
                            sheet.paintTransformed(g, frame, drawX, drawY, 0, 0, 0);
                        }
                        break;
                    }
                    case 1:
                        break;
                    default:
                        if ((eventData[entry][4] & 2) != 0) {
                        }
                        break;
                }
            }
        }
        if (introDone) {
            int labelX = 386 - ((pulseOffset << 16) - backParallax * 75 >> 16) - 160;
            shadowSprite.setAlpha(0, 47);
            shadowSprite.paint(g, 0, labelX, 179, 0);
            shadowSprite.setAlpha(0, 255);
        }

        int frontParallax = (pulseOffset << 16) / 101;
        hoverX = -1;
        drawMode &= ~1;
        for (int n = commandCount - 1; n >= 0; n--) {
            int entry = dirtyRects[n];
            int screenX = eventData[entry][6];
            int depth = eventData[entry][7];
            int drawX = screenX - ((pulseOffset << 16) - frontParallax * depth >> 16) - 160;
            int drawY = depth + 112;
            int frame;
            if ((frame = eventData[entry][8]) >= 0) {
                int type;
                SpriteSheet sheet;
                switch (type = eventData[entry][3]) {
                    case 0:
                        sheet = pickOverlay(entry);
                        break;
                    case 1:
                        drawMode |= 1;
                        hoverX = drawX;
                        hoverY = drawY;
                        frame += 15;
                        sheet = sprites2[type];
                        break;
                    default:
                        if ((eventData[entry][4] & 2) != 0) {
                            sheet = sprites2[type];
                            break;
                        }
                        continue;
                }
                if (sheet != null) {
                    if (type == 0) {
                        int percent = frame / 2 * 100 / 5;
                        ((ScaledImageSet) sheet).selectFrame((percent << 8) / 100);
                        sheet.paintTransformed(g, 0, drawX, drawY, 0, 0, 0);
                    } else {
                        sheet.paintTransformed(g, frame, drawX, drawY, 0, 0, 0);
                    }
                }
            }
        }
        if (introDone) {
            int labelX = 386 - ((pulseOffset << 16) - frontParallax * 75 >> 16) - 160;
            sprites2[2].paint(g, 12, labelX, 187, 0);
            bodyFont.setPalette(0);
            bodyFont.drawString(g, getText(17) + " " + (levelIndex2 + 1), labelX, 149, 17);
            bodyFont.drawString(g, getText(428) + " " + getUnitData(levelIndex, levelIndex2), labelX, 158, 17);
        }
        if (isUnset(selectedIndex) && screenMode != 11) {
            int markerX;
            if (hoverX >= 0 && hoverX < 320) {
                markerX = hoverX;
            } else {
                int angle = playerAngle;
                long cos = cosFixed(angle);
                long sin = sinFixed(angle);
                long dx = targetPos2[0] - playerPos2[0];
                long dy = -(targetPos2[1] - playerPos2[1]);
                int relative;
                if ((relative = atan2Fixed((int) (dx * cos + dy * sin >> 12),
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
                altitudeSlider.play(altitudeSlider.getSequence() != 5 ? sliderValue : sliderValue + 5, 58);
                altitudeSlider.render();
                altitudeSlider.advance();
            }
            playerNode.play(sliderValue, 58);
            playerNode.render();
            playerNode.advance();
            labelFont.setPalette(0);
            labelFont.drawString(g, formatCountLabel(distanceBetween(playerPos2, targetPos2)), sliderValue, 33, 17);
        }

        // Trail with a colour fade and fading edges.
        if (menuState == 18) {
            int trailLength = ballScreenY < panelHeight ? ballScreenY : panelHeight;
            int trailEnd = max(0, trailLength - (trailGap << 1));
            int colorStart = colorFrom[activeCount];
            int colorEnd = colorTo[activeCount];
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
                int r = red - (trailLength - 1 - i) * redStep >> 16 & 0xff;
                int gr = green - (trailLength - 1 - i) * greenStep >> 16 & 0xff;
                int bl = blue - (trailLength - 1 - i) * blueStep >> 16 & 0xff;
                g.setColor(r, gr, bl);
                int y1 = curvePoints[i][1];
                int y2 = curvePoints[i + 2][1];
                int x1 = curvePoints[i][0];
                int x2 = curvePoints[i + 2][0];
                if (i > fadeStart) {
                    int f = fadeStart > 0 ? 255 * (i - fadeStart) / fadeStart : 255;
                    if (f < 255 & f >= 0) {
                        // Packed with red in the low byte, blue in bits 16 to 23 and alpha on top.
                        // This differs from the 0xRRGGBB order of setColor.
                        int cgdC = r & 0xff | (gr & 0xff) << 8 | (bl & 0xff) << 16
                                | ((f > 255 ? 255 : f) & 0xff) << 24;
                        drawGradientLine(g, x1 - 1, y1, x2 - 1, y2, cgdC, cgdC);
                        drawGradientLine(g, x1 + 1, y1, x2 + 1, y2, cgdC, cgdC);
                    } else {
                        g.drawLine(x1 - 1, y1, x2 - 1, y2);
                        g.drawLine(x1 + 1, y1, x2 + 1, y2);
                    }
                }
                // The centre line fades in from alpha 0 at trailEnd to full at fadeStart. At 255
                // or above it is drawn opaque with drawLine.
                int f = fadeStart - trailEnd > 0 ? 255 * (i - trailEnd) / (fadeStart - trailEnd) : 255;
                if (f < 255) {
                    int cgdC = 0xffffff | ((f > 255 ? 255 : f) & 0xff) << 24;
                    drawGradientLine(g, x1, y1, x2, y2, cgdC, cgdC);
                } else {
                    g.setColor(0xffffff);
                    g.drawLine(x1, y1, x2, y2);
                }
            }
            if (ballScreenY <= panelHeight) {
                g.setColor(0xffffff);
                drawRadarBlip(g, 24, trailHeadX - 1, trailHeadY - 1);
            }
        }

        if (screenMode == 0 && menuState == 0 && attackMode && alertCount > 0) {
            drawMeter(g);
        }

        if (menuState == 0 || menuState == 19 && subState != 3
                || menuState == 13 || menuState == 2) {
            carSprite.setAlpha(0, 153);
            drawRadarBlip(g, 40, 160, 205);
            carSprite.setAlpha(0, 255);
            drawRadarBlip(g, 24, 160, 203);
        }

        switch (menuState) {
            // These states skip resumeIfIdle. States 19 and 54 call it only while layer 0 is not
            // done.
            case 2:
            case 11:
            case 18:
            case 41:
            case 52:
            case 56:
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

        shadowSprite.setAlpha(0, 47);
        shadowSprite.paint(g, 0, 160 + bobOffset + 15, 203, 0);
        shadowSprite.setAlpha(0, 255);
        paintLayer(0, g, 175, 203);

        if (isUnset(selectedIndex) && screenMode != 11) {
            hudTick();
            drawMarker(g, hudX, 71);
        }

        setClipRect(g, 0, 0, 320, 240);

        drawTitleBar(g);
        if (screenMode != 11) {
            // Divides by 45 with rounding and wraps to 8 steps. For example, 100 gives
            // (1000+225)/450 = 2.
            drawCounter(g, (angleResult * 10 + 225) / 450 & 7);
        }

        animateSprites();

        if (menuState == 0 || menuState == 2) {
            drawSpeedDial(25, 125);
        }

        if (screenMode == 0) {
            drawPanel(g);
        }
        drawLevelInfo(g);
        if (screenMode == 0 && isUnset(selectedIndex)) {
            drawLabel(g, hudX - bannerOffset / 2 + 2, 71 + hitHeight + 16);
        }

        drawStatusBar(g);
    }
}
