import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] pixelBuffer;
    private static int confirmHeld;
    private static int tickCount;
    private static int frameIndex;
    private static boolean needsRepaint;
    private static int gameState;
    private static ImageFont titleFont;
    private static ImageFont labelFont;
    private static int menuIndex;
    private static boolean running;
    private static int[] keyStates;
    private static ImageFont[] fonts;
    private static boolean fireHeld;
    private static boolean selectHeld;
    private static boolean upHeld;
    private static boolean downHeld2;
    private static boolean soundOn;
    private static boolean paused5;
    private static boolean menuHeld;
    private static int levelIndex;
    private static int activeSlot;
    private static int[][] pathPoints;
    private static int selectedIndex;
    private static int[] playerPos2;
    private static int[] targetPos;
    private static int bobOffset;
    private static int colCount;
    private static int countdown;
    private static int maxItems;
    private static int bestStreak;
    private static int drawStreak;
    private static int baseX;
    private static int[] targetPos2;
    private static int cursorCol;
    private static int[][] eventData;
    private static int[][] courseData;
    private static int[][] hazardData;
    private static int controlMode;
    private static int menuState;
    private static int[] velocity2;
    private static int[] normalY;
    private static int[] deltaVec;
    private static int[] ballPosX;
    private static int[] ballPosY;

    private static String statusText2;
    private static Hashtable resourceCache;
    private static Sprite[] bullets;
    private static int funds;
    private static int bannerOffset;
    private static int hitHeight;
    private static int focusX;
    private static int focusY;
    private static int speedFixed;
    private static int hudX;
    private static int frameCounter;
    private static int pendingEvents;
    private static int dirtyFlags;
    private static ImageFont carRenderer;
    private static int dirX2;
    private static int dirY3;

    private static int[] cameraDelta;

    private static int anchorX, anchorY;
    private static int gridCols, gridRows;
    private static int[] shadeBuffer;
    private static boolean aiming;
    private static short[] heights;
    private static int[] lineStartX;
    private static int[] lineStartY;
    private static int[] lineEndX;
    private static int[] lineEndY;

    private static int blendPhase;
    private static int aimAngle, targetAngle;
    private static int pullX;
    private static int speedDelta;
    private static int speed;
    private static int[] activeIndices;

    private static int activeCount2, activeTotal;
    private static Sprite cursorSprite;
    private static int[] playerPos;
    private static int[] aimBase;

    private static boolean changed;
    private static boolean canShoot;

    /**
     * True when the box overlaps the strip from x=318-bannerOffset to 318 and y=71 to
     * 71+hitHeight. Touching edges do not count.
     */
    private static boolean inRect(int x, int y, int w, int h) {
        return (318 - bannerOffset) < (x + w) && 318 > x && 71 < (y + h) && (71 + hitHeight) > y;
    }

    private static void tickPrompt() {
        pendingEvents--;
        if ((dirtyFlags & 2) != 0 && pendingEvents <= 0) {
            // slide the prompt out only while nothing overlaps its area
            boolean blocked = false;
            if (controlMode == 1) {
                // Shifting left by 4 and then dividing by 16 leaves the integer part: 5.0 in 16.16
                // gives 80/16 = 5.
                int ax = (aimBase[0] >> 16) << 4;
                int cx = ax / 16;
                int aix = (aimBase[1] >> 16) << 4;
                int ciy = aix / 16;

                if (menuState != 48 && inRect(toInt(playerPos[0]) - cx - 10, toIntAlt(playerPos[1]) - ciy - 6, 20, 12)) {
                    blocked = true;
                }
                if (!blocked) {
                    for (int i = 0; i < 2; i++) {
                        if (selectedIndex != i && slotValue(i) != 4 && !isFlagged(i)
                                && inRect(toInt(ballPosX[i]) - cx - 3, toIntAlt(ballPosY[i]) - ciy - 3, 6, 6)) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (!blocked && inRect(toInt(playerPos2[0]) - cx - 3, toIntAlt(playerPos2[1]) - ciy - 3, 6, 6)) {
                    blocked = true;
                }
            }
            // An overlap sends the prompt to state 3, which slides it right until hidden;
            // otherwise state 1 slides it in. Both re-arm the 6-tick delay before the next check.
            if (blocked) {
                frameCounter = 3;
                pendingEvents = 6;
            } else {
                frameCounter = 1;
                pendingEvents = 6;
            }
            dirtyFlags &= ~2;
        }

        // States are 0 hidden, 1 sliding in, 2 shown and 3 sliding out. Each tick moves hudX by a
        // quarter of bannerOffset: with 100, steps of 25 take 5 ticks from 420 to 318. Below 4 the
        // step is zero.
        switch (frameCounter) {
            case 1: {
                if ((hudX -= bannerOffset >> 2) < 318) {
                    hudX = 318;
                    frameCounter = 2;
                    pendingEvents = 6;
                }
                break;
            }
            case 3: {
                if ((hudX += bannerOffset >> 2) > 320 + bannerOffset) {
                    hudX = 320 + bannerOffset;
                    frameCounter = 0;
                }
                break;
            }
        }
    }

    private static void resetPrompt() {
        frameCounter = 0;
        hudX = 320 + bannerOffset;
        dirtyFlags &= ~2;
    }

    private static void drawMarker(Graphics g, int cx, int cy) {
        if (pixelBuffer[levelIndex] == 2) {
            // In mode 2, cx carries an extra +bannerOffset, so the frame and overlays are drawn
            // that much further right. The shift is removed again before the distance label.
            if ((cx += bannerOffset) - (bannerOffset << 1) >= 320) {
                return;
            }
        } else if (cx - bannerOffset >= 320) {
            return;
        }
        if (pixelBuffer[levelIndex] == 2) {
            carRenderer.drawFrame(g, 0, cx - bannerOffset, 71, 1, 0, 0);
        } else {
            carRenderer.drawFrame(g, 0, cx - bannerOffset, 71, 0, 0, 0);
        }

        if (menuState != 48) {

            int fromX = divFixed(speedFixed, playerPos2[0]);
            int fromY = divFixed(speedFixed, playerPos2[1]);
            int toX = divFixed(speedFixed, playerPos[0]);
            int toY = divFixed(speedFixed, playerPos[1]);

            int refX = (fromX >> 16) + cx + dirX2 - bannerOffset;
            int refY = (fromY >> 16) + 71 + dirY3;
            int cursorX = (toX >> 16) + cx + dirX2 - bannerOffset;
            int cursorY = (toY >> 16) + 71 + dirY3;

            int type = tileTypeAt(playerPos);
            // Tile type 4, a hasBit4 type or canShoot gives a red cross and line. Anything else
            // gives a white square and a 0x0016EA line.
            boolean hit = type == 4 || hasBit4(type) || canShoot;
            if (hit) {
                g.setColor(16711680);
                g.drawLine(cursorX - 2, cursorY - 2, cursorX + 2, cursorY + 2);
                g.drawLine(cursorX - 2, cursorY + 2, cursorX + 2, cursorY - 2);
            } else {
                g.setColor(16777215);
                g.drawRect(cursorX - 2, cursorY - 2, 4, 4);
            }

            g.setColor(hit ? 16711680 : 5866);
            g.drawLine(refX, refY, cursorX, cursorY);

            if (hit) {
                labelFont.setStyle(1);
            } else {
                labelFont.setStyle(0);
            }
            // The count label appears only while the prompt is fully shown.
            if (frameCounter == 2) {
                String label = formatCountLabel(speed >> 16);
                // measure must run first, since it sets ImageFont.measuredWidth, which the next
                // line reads.
                labelFont.measure(label);
                // Centred text that would cross x=312 is right-aligned at 312 instead.
                if (cursorX < 312 - ImageFont.measuredWidth / 2) {
                    labelFont.drawString(g, label, cursorX, cursorY + 6, 17);
                } else {
                    labelFont.drawString(g, label, 312, cursorY + 6, 24);
                }
            }
        } else {
            // In menu state 48, a box of half-size focusX by focusY is drawn around the
            // cameraDelta point instead of the aim line.
            int fxRaw = divFixed(speedFixed, cameraDelta[0]);
            int fyRaw = divFixed(speedFixed, cameraDelta[1]);

            int cursorX = (fxRaw >> 16) + cx + dirX2 - bannerOffset;
            int cursorY = (fyRaw >> 16) + 71 + dirY3;
            g.setColor(16777215);
            g.drawRect(cursorX - focusX, cursorY - focusY, 2 * focusX, 2 * focusY);
        }
        if (controlMode == 1) {
            if (pixelBuffer[levelIndex] == 2) {
                cx -= bannerOffset;
            }
            labelFont.setStyle(0);
            String label = formatCountLabel(distanceBetween(targetPos2, targetPos));
            if (cx > 320) {
                labelFont.drawString(g, label, cx - bannerOffset / 2 + 5, 65, 33);
            } else {
                labelFont.drawString(g, label, 315, 65, 40);
            }
        }
    }

    // inverts the height grid and stores a normalized surface normal per cell
    private static void buildShading() {
        int cells = gridCols * gridRows;
        for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
                int idx = x + y * gridCols;
                // This inverts in place and expects heights in 0..255. Running buildShading twice
                // restores the original heights.
                heights[idx] = (short) (255 - heights[idx]);
            }
        }
        shadeBuffer = new int[cells * 3];
        // These shared arrays are scratch space and are overwritten for every cell.
        int[] vBitan = velocity2;
        int[] vTangent = normalY;
        int[] vNormal = deltaVec;
        for (int y = 1; y < gridRows; y++) {
            for (int x = 1; x < gridCols; x++) {
                int cur = x + y * gridCols;
                int sw = cur - 1;
                int nw = cur - gridCols;
                int nwsw = nw - 1;
                // Heights are cut to 16 levels before scaling, so 255 becomes 15<<11 = 30720 and
                // one level step is 2048.
                int hnw = (heights[nwsw] >> 4) << 11;
                int hn = (heights[nw] >> 4) << 11;
                int hc = (heights[sw] >> 4) << 11;
                int dy = hn - hnw;
                int dx = hc - hnw;

                // Slopes are capped at two levels (4096) per cell.
                if (absValue(dy) > 4096) {
                    dy = signum(dy) << 12;
                }
                if (absValue(dx) > 4096) {
                    dx = signum(dx) << 12;
                }

                // 524288 is 8.0 in 16.16, matching the 8-pixel spacing that sampleHeight uses.
                setVec3(vTangent, 524288, 0, dy);
                setVec3(vNormal, 0, 524288, dx);
                crossVec3(vBitan, vTangent, vNormal);
                normalizeVec3(vBitan);

                // Each normal is stored at the upper-left cell (x-1, y-1), so the last row and
                // column of shadeBuffer stay zero.
                int idx = nwsw * 3;
                shadeBuffer[idx++] = vBitan[0];
                shadeBuffer[idx++] = vBitan[1];
                shadeBuffer[idx] = vBitan[2];
            }
        }
        // 400 entries match the 10 by 40 loop in updateColors.
        lineStartX = new int[400];
        lineStartY = new int[400];
        lineEndX = new int[400];
        lineEndY = new int[400];
        blendPhase = 0;
        int _actives = 0;
        for (int en = 0; en < cursorCol; en++) {
            if ((eventData[en][4] & 4) != 0) {
                activeIndices[_actives++] = en;
            }
        }
        // Both counts start at the number of events with bit 4 set. activeIndices must have room
        // for cursorCol entries.
        activeTotal = activeCount2 = _actives;
    }

    // semi-transparent colour by height difference to the reference point
    private static void updateColors() {
        int[] anchor = isWaterAt(playerPos2) ? playerPos2 : targetPos2;
        // Shifting by 11 undoes sampleHeight's scale and returns to the 0..255 range.
        int base = sampleHeight(anchor[0], anchor[1]) >> 11;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 10; x++) {
                int idx = x + y * 10;
                int h = lineEndY[idx] & 255;
                if (lineEndX[idx] != 0) {
                    // The difference is halved, so base 100 and h 60 give 20. Entries whose
                    // lineEndX is 0 are skipped.
                    int delta = (base - h) >> 1;
                    int d = absValue(delta);
                    // A delta under 5 either way gets one fixed colour, beyond 40 a capped colour,
                    // and anything between a graded one. Every result has alpha byte 0x80.
                    lineEndX[idx] = d < 5
                            ? -2137063527
                            : delta > 0
                                    ? delta > 40
                                            ? -2141473281
                                            : 0x80000000 | ((40 - delta) * 91 / 40) << 16 | ((40 - delta) * 23296 / 40) << 8 | 0xff
                                    : delta < -40
                                            ? -2130732199
                                            : 0x80ff0000 | ((delta + 40) * 155 / 40) << 8 | ((delta + 40) * 16711680 / 40);
                }
            }
        }
    }

    /**
     * A turn spans 4096 units. The result is false when pullX is 0 or the stepped angle stays
     * strictly within 512 of aimAngle. The wrap shifts keep the test valid when that window
     * crosses 0 or 4096.
     */
    private static boolean angleInSweep(int range) {
        if (pullX == 0) {
            return false;
        }
        int min = aimAngle + 512;
        int max = aimAngle - 512;
        int b = aimAngle + pullX;
        if (max < 0 && min > 0) {
            if (b > 2048) {
                b -= 4096;
            }
        } else if (max >= 0 || min <= 0) {
            if (max < 4096 && min > 4096 && b < 2048) {
                b += 4096;
            }
        }
        if (b < min && b > max) {
            return false;
        }
        return true;
    }

    private static void updateHeading() {
        aimAngle += pullX;
        // The allowed offset from targetAngle is 832*160/640 = 208 over water and 1500*160/640 =
        // 375 elsewhere.
        int threshold = ((isWaterAt(playerPos2) ? 832 : 1500) * 160) / 640;

        int diff = targetAngle - aimAngle;
        if (diff < -threshold) {
            diff = (diff + 4096) % 4096;
        } else if (diff > threshold) {
            diff = (diff - 4096) % 4096;
        }

        // A step ending outside that window is undone in either direction.
        if (diff < -threshold) {
            aimAngle -= pullX;
        } else if (diff > threshold) {
            aimAngle -= pullX;
        }

        // The result lies in 0..4096, and exactly 4096 is kept.
        if (aimAngle < 0) {
            aimAngle = (aimAngle + 4096) % 4096;
        } else if (aimAngle > 4096) {
            aimAngle %= 4096;
        }
    }

    private static void updateInput() {
        // Keys 16 and 17 cycle the selection and set aiming, so the next updateCamera snaps to it.
        if (funds == 2) {
            if (isKeyJustPressed(16)) {
                selectPrev();
                aiming = true;
                playSoundIfEnabled(15);
            }
            if (isKeyJustPressed(17)) {
                selectNext();
                aiming = true;
                playSoundIfEnabled(15);
            }
        }
        // From state 2 up, pullX and speedDelta keep their previous values.
        if (funds >= 2) {
            return;
        }
        changed = false;
        int speedMax = 655360;
        int speedStep = 8192;
        int angleMax = 16;
        int angleStep = 2;

        // Reversing direction zeroes pullX first, then it ramps by 2 per tick up to 16.
        if (soundOn) {
            if (pullX < 0) {
                pullX = 0;
            }
            if ((pullX += angleStep) > angleMax) {
                pullX = angleMax;
            }
        } else if (paused5) {
            if (pullX > 0) {
                pullX = 0;
            }
            if ((pullX -= angleStep) < -angleMax) {
                pullX = -angleMax;
            }
        } else {
            pullX = 0;
        }

        // speedDelta ramps by 0.125 (8192) per tick up to 10.0 (655360). Releasing the key zeroes
        // it at once.
        if (upHeld) {
            if ((speedDelta += speedStep) > speedMax) {
                speedDelta = speedMax;
            }
        } else if (downHeld2) {
            if ((speedDelta -= speedStep) < -speedMax) {
                speedDelta = -speedMax;
            }
        } else {
            speedDelta = 0;
        }
    }

    // bilinear interpolation on the 8-pixel height grid, clamped at its edges
    private static int sampleHeight(int wx, int wy) {
        int x = ((wx >> 16) - anchorX) / 8;
        int y = ((wy >> 16) - anchorY) / 8;
        boolean clamped = false;
        if (x < 0) {
            x = 0;
            clamped = true;
        }
        // Interpolation reads idx+1 and idx+gridCols, so only cells left of the last column and
        // above the last row interpolate. Edge cells return their raw height.
        if (x >= gridCols - 1) {
            x = gridCols - 1;
            clamped = true;
        }
        if (y < 0) {
            y = 0;
            clamped = true;
        }
        if (y >= gridRows - 1) {
            y = gridRows - 1;
            clamped = true;
        }
        int idx = x + y * gridCols;
        if (clamped) {
            return heights[idx] << 11;
        }
        short h00 = heights[idx];
        short h01 = heights[idx + 1];
        short h10 = heights[idx + gridCols];
        short h11 = heights[idx + gridCols + 1];
        long fx = wx - ((x << 3) + anchorX << 16);
        long fy = wy - ((y << 3) + anchorY << 16);
        // fx and fy are 16.16 offsets inside the cell (0..524288), so fx*fy alone reaches 2^38 and
        // needs long. 274877906944 is 524288 squared. Dividing by 64 and shifting by 21 gives the
        // same <<11 scale as the clamped branch: fx=fy=0 yields h00<<11, and fx=524288, fy=0
        // yields h01<<11.
        int h = (int) ((fx * fy * (h00 - h01 - h10 + h11) + 524288L * fy * (h10 - h00) + 524288L * fx * (h01 - h00) + 274877906944L * h00) / 64L >> 21);
        return h;
    }

    private static void updateCamera() {
        blendPhase++;
        changed = false;
        if (angleInSweep(512)) {
            pullX = 0;
        }
        if (aiming) {
            aimAngle = angleOf(playerPos[0] - targetPos[0], playerPos[1] - targetPos[1]);
            pullX = 0;
            speed = halfDistance(targetPos, playerPos);
            speedDelta = 0;
        }
        updateHeading();
        // The floor of 1.0 applies first and the cap second, so a cap below 1.0 wins.
        if ((speed += speedDelta) < 65536) {
            speed = 65536;
        }
        int cap = adjustedValue(getMinIndex()) << 16;
        if (speed > cap) {
            speed = cap;
        }
        boolean moving = pullX != 0 || speedDelta != 0;
        if (speedDelta != 0) {
            selectNearestCell(speed >> 16);
        }
        // playerPos is placed at distance speed from targetPos along aimAngle. dy is subtracted,
        // so a positive sine lowers y.
        if (moving) {
            int a = aimAngle;
            long dx = (long) cosFixed(a) * speed >> 11;
            long dy = (long) sinFixed(a) * speed >> 11;
            playerPos[0] = targetPos[0] + (int) dx;
            playerPos[1] = targetPos[1] - (int) dy;
            clampCamera();
        }
        // Cleared so the snap happens only once per request.
        aiming = false;
    }
}
