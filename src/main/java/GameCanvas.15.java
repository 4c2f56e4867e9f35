import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] levelTypes;
    private static int introAlpha;
    private static int introPhase;
    private static int climaxPhase;
    private static int climaxCountdown;
    private static int introTimer;
    private static SpriteSheet ballSprite;
    private static SpriteSheet cannonSprite;
    private static SpriteSheet bulletSheet;
    private static SpriteSheet labelFont;
    private static SpriteSheet titleFont;
    private static String statusText;
    private static int tickCount;
    private static int cameraY;
    private static int scoreRate;
    private static int advCounter;
    private static int[] scoreTable;
    private static int statsCounter;
    private static int revealCounter;
    private static SpriteSheet[] sprites2;
    private static long startTime;
    private static boolean firePressed;
    private static boolean downPressed;
    private static boolean cupVisible;
    private static boolean downHeld;
    private static boolean introShown;
    private static boolean soundEnabled;
    private static boolean paused;
    private static long lastTick;
    private static int[] scratchValues;
    private static int[] tileValues;
    private static short[] tileMap;
    private static int levelIndex;
    private static int levelIndex2;
    private static int swapRate;
    private static byte[] levelData;
    private static int[][] spawnPoints;
    private static int selectedIndex;
    private static int[] playerPos2;
    private static int[] targetPos;
    private static int bobOffset;
    private static byte difficulty2;
    private static int animPhase;
    private static boolean flightActive;
    private static int[][] pathCells;
    private static int spawnCount;
    private static int waveCount;
    private static int[] targetPos2;
    private static int dragX;
    private static int dragY;
    private static int[][] waveTable;
    private static int controlMode;
    private static int mapWidth;
    private static int mapHeight;
    private static SpriteSheet currentSprite;
    private static int menuState;
    private static int[] projDeltaX;
    private static int[] projDeltaY;
    private static int cursorTile;
    private static int[] colorTableA;
    private static int[] colorTableB;
    private static SpriteSheet backgroundSheet;
    private static SpriteSheet overlaySheet;
    private static int[] multiplierTable;
    private static int hardModeTimer;
    private static int historyIndex;
    private static int aimMode;
    private static int carAlpha;
    private static int attackCounter;
    private static Sprite anim3;
    private static int levelNumber;
    private static int time;
    private static int mouseX;
    private static long lastUpdate;
    private static int stateFlags;
    private static int[] gridScreenX;
    private static int[] gridScreenY;
    private static int[] gridShade;
    private static int[] gridHeight;
    private static int cellX;
    private static int cellY;
    private static int quadIndex;
    private static int crosshairX;
    private static int crosshairY;
    private static int hintLeft;
    private static int hintRight;
    private static int aimScreenX;
    private static int aimScreenY;
    private static int aimTargetX;
    private static int aimTargetY;
    private static int[] trailX;
    private static int[] trailY;
    private static int ammoCount;
    private static int release0;
    private static int speedBoost;
    private static int dirty;
    private static int[] norm;
    private static int[] sunPosBuf;
    private static int aimDelay;
    private static int dropOffset;
    private static boolean aimPanelVisible;
    private static SpriteSheet carSprite;
    private static Sprite flagAnim;
    private static Sprite splashAnim;
    private static int[] originPos;
    private static int[] aimBase;
    private static int fadeLevel;
    private static int[] releaseVy;
    private static int[] releaseVx;
    private static int[] velocity;
    private static short[] releaseAngle;
    private static Sprite aimAnimator;
    private static Sprite hitAnimator;
    private static boolean highlighted;
    private static Sprite idleAnim;
    private static int idleDelay;
    private static boolean autoMode;
    private static Image backgroundImage;
    private static Graphics backBuffer3;
    private static int pendingDelay;
    private static int animTime;
    static int frameDelta;

    private static void renderFrame2(Graphics graphics) {
        if (!highlighted || autoMode) {
            Graphics g = backBuffer3;
            setClipRect(g, 0, 0, 320, 240);
            int levelType = levelTypes[levelIndex];
            int ticks = scaledTicks(animTime);
            int frame;
            // The static layer (background, overlay, terrain edges) is redrawn into backBuffer3
            // only when highlighted is false or autoMode is set; other frames just blit the stored
            // image.
            if (levelTypes[levelIndex] == 2) {
                frame = ticks / 2 % (backgroundSheet.getFrameCount() - 1);
                if (levelType == 0) {
                    frame = ticks / 2 % 2;
                }
            } else {
                frame = ticks % (backgroundSheet.getFrameCount() - 1);
                if (levelType == 0) {
                    frame = ticks % 2;
                }
            }
            // Frame 0 of backgroundSheet is never picked here; the animated frames are 1..count-1,
            // hence the modulus of count-1 and the +1.
            backgroundSheet.drawFrame(g, frame + 1, 160, 240, 0, 0, 0);
            overlaySheet.setVariant(levelTypes[levelIndex]);
            overlaySheet.drawFrame(g, 0, 160, 240, 0, 0, 0);
            highlighted = true;

            if (menuState == 0) {
                projectGrid();
                // edges between horizontal neighbours, every third row
                for (int row = 0; row < 40; row += 3) {
                    for (int col = 0; col < 9; col++) {
                        int from = col + row * 10;
                        int to = from + 1;
                        int shadeFrom = gridShade[from];
                        int shadeTo = gridShade[to];
                        if (shadeFrom != 0 && shadeTo != 0) {
                            int x0 = gridScreenX[from];
                            int y0 = gridScreenY[from];
                            // A projected point at exactly (0,0) counts as not drawable, and an
                            // edge is skipped if either end is at (0,0) or has a zero shade.
                            if (x0 != 0 || y0 != 0) {
                                int x1 = gridScreenX[to];
                                int y1 = gridScreenY[to];
                                if (x1 != 0 || y1 != 0) {
                                    drawTerrainEdge(backBuffer3, x0, y0, x1, y1, shadeFrom, shadeTo);
                                }
                            }
                        }
                    }
                }
                // edges between vertical neighbours
                for (int col = 0; col < 10; col++) {
                    // row stops at 38 so that from + 10 stays inside the 400-entry grid.
                    for (int row = 0; row < 39; row++) {
                        int from = col + row * 10;
                        int to = from + 10;
                        int shadeFrom = gridShade[from];
                        int shadeTo = gridShade[to];
                        if (shadeFrom != 0 && shadeTo != 0) {
                            int x0 = gridScreenX[from];
                            int y0 = gridScreenY[from];
                            if (x0 != 0 || y0 != 0) {
                                int x1 = gridScreenX[to];
                                int y1 = gridScreenY[to];
                                if (x1 != 0 || y1 != 0) {
                                    drawTerrainEdge(backBuffer3, x0, y0, x1, y1, shadeFrom, shadeTo);
                                }
                            }
                        }
                    }
                }
            }
            autoMode = false;
        }
        // From here on, drawing goes to the screen Graphics on top of the buffered layer.
        setClipRect(graphics, 0, 0, 320, 240);
        graphics.drawImage(backgroundImage, 0, 0, 0);

        int levelType = levelTypes[levelIndex];
        int ticks = scaledTicks(animTime);
        if (levelType == 0) {
            // The idle animation is clipped to the top 120 rows.
            graphics.setClip(0, 0, 320, 120);
            int idleFrame;
            if (levelTypes[levelIndex] == 2 && ticks % 2 == 0) {
                idleFrame = ticks / 2 % 2 << 1;
            } else {
                idleFrame = ticks % 2 << 1;
            }
            // Created once and kept; after that it only switches between the even sequence and the
            // following odd one.
            if (idleAnim == null) {
                idleAnim = new Sprite();
                idleAnim.attach(backgroundSheet, idleFrame, 1);
                idleAnim.play(160, 240);
                idleDelay = randomBetween(2000, 5000);
            }
            // On an even sequence, wait a random 2000 to 5000 in frameDelta units before switching
            // to the odd one. When the odd one reports playing, go back to even and draw a new
            // wait.
            if (idleAnim.getSequence() % 2 == 0) {
                if ((idleDelay -= frameDelta) <= 0) {
                    idleAnim.setSequence(idleFrame + 1, 1);
                }
            } else if (idleAnim.isPlaying()) {
                idleAnim.setSequence(idleFrame, 1);
                idleDelay = randomBetween(2000, 5000);
            }
            idleAnim.advance();
            idleAnim.render();
            graphics.setClip(0, 0, 320, 240);
        }

        if ((cellX >= 0 && cellX < 320)) {
            sprites2[1].drawFrame(graphics, cellY, cellX,
                    quadIndex, 0, 0, 0);
        }
        if (menuState == 0 || 2 == menuState) {
            // blend of two colours, weighted 49:207
            int baseColor = -816329437;
            int blended = ((baseColor & 0xff0000) * 49 + (0xcfffffff & 0xff0000) * 207 & ~0xffffff
                    | (baseColor & 0xff00) * 49 + (0xcfffffff & 0xff00) * 207 & 0xff0000 | 1715 + 255 * 207 & 0xff00) >> 8;
            graphics.setColor(blended);
            for (int row = 0; row < 40; row += 3) {
                for (int col = 0; col < 9; col++) {
                    int from = col + row * 10;
                    int to = from + 1;
                    int diff;
                    if (gridShade[from] != 0 && gridShade[to] != 0 && (diff = gridHeight[to] - gridHeight[from]) != 0) {
                        int weightB;
                        int weightA;
                        if (diff < 0) {
                            // Weights are 16.16 fractions whose sum is always 65536, so each dot
                            // lies on the segment from -> to. The mask makes the position wrap as
                            // ammoCount grows, so dots slide along the edge. Example: diff 1,
                            // ammoCount 100 gives 20000, so the dot sits about 69% of the way
                            // toward to.
                            weightB = -diff * 200 * ammoCount & 0xffff;
                            weightA = 65536 - weightB;
                        } else {
                            weightA = diff * 200 * ammoCount & 0xffff;
                            weightB = 65536 - weightA;
                        }
                        int x0 = gridScreenX[from];
                        int y0 = gridScreenY[from];
                        if (x0 != 0 || y0 != 0) {
                            int x1 = gridScreenX[to];
                            int y1 = gridScreenY[to];
                            if (x1 != 0 || y1 != 0) {
                                graphics.fillRect(weightA * x0 + weightB * x1 >> 16, weightA * y0 + weightB * y1 >> 16, 1, 1);
                            }
                        }
                    }
                }
            }
            for (int col = 0; col < 10; col++) {
                // Rows step by 3 and to is three rows down. The last from row is 36, so to reaches
                // at most row 39.
                for (int row = 0; row < 39; row += 3) {
                    int from = col + row * 10;
                    int to = from + 30;
                    int diff;
                    if (gridShade[from] != 0 && gridShade[to] != 0 && (diff = gridHeight[to] - gridHeight[from]) != 0) {
                        int weightB;
                        int weightA;
                        if (diff < 0) {
                            weightB = -diff * 200 * ammoCount & 0xffff;
                            weightA = 65536 - weightB;
                        } else {
                            weightA = diff * 200 * ammoCount & 0xffff;
                            weightB = 65536 - weightA;
                        }
                        int x0 = gridScreenX[from];
                        int y0 = gridScreenY[from];
                        if (x0 != 0 || y0 != 0) {
                            int x1 = gridScreenX[to];
                            int y1 = gridScreenY[to];
                            if (x1 != 0 || y1 != 0) {
                                graphics.fillRect(weightA * x0 + weightB * x1 >> 16, weightA * y0 + weightB * y1 >> 16, 1, 1);
                            }
                        }
                    }
                }
            }
        }
        int[] projSrc = projDeltaX;
        int[] projDst = projDeltaY;

        int hint;
        // Distance bands of 5 pick one of four hint sprites, 30..33 and 34..37, clamped at band 3.
        if ((hint = distanceBetween(playerPos2, targetPos) / 5) > 3) {
            hint = 3;
        }
        hintLeft = hint + 30;
        hintRight = hint + 34;
        targetPos[2] = sampleHeight(targetPos[0],
          targetPos[1]);
        projDst[0] = targetPos[0];
        projDst[1] = targetPos[1];
        projDst[2] = targetPos[2];
        transformPoint(projSrc, projDst, norm);
        projectPoint(projDst, projSrc);
        crosshairX = projDst[0];
        // Projected y is scaled by 240/320; e.g. 160 becomes 120.
        crosshairY = projDst[1] * 240 / 320;
        if (menuState != 5) {
            int dx = playerPos2[0] - originPos[0];
            int dy = playerPos2[1] - originPos[1];
            int height = 0;
            // 24 samples from originPos toward playerPos2. step 23 is 23/24 of the way, so the
            // player point itself is never sampled. A zero height sample reuses the last non-zero
            // height, so holes do not pull the trail down to 0.
            for (int step = 23; step >= 0; step--) {
                projDst[0] = originPos[0] + dx * step / 24;
                projDst[1] = originPos[1] + dy * step / 24;
                int sampled;
                if ((sampled = sampleHeight(projDst[0], projDst[1])) != 0) {
                    height = sampled;
                }
                projDst[2] = height;
                transformPoint(projSrc, projDst, norm);
                projectPoint(projDst, projSrc);
                trailX[step] = projDst[0];
                trailY[step] = projDst[1] * 240 / 320;
            }
        }
        if ((menuState == 0) && (isUnset(selectedIndex)) &&
                (!flightActive)) {
            int prevX = crosshairX;
            int prevY = crosshairY;
            graphics.setColor(-222);
            // The dashed trail starts at the crosshair and runs back toward the origin.
            for (int step = 23; step >= 0; step--) {
                int x = trailX[step];
                int y = trailY[step];
                // dashed line whose dashes shift with the tick counter
                if (((tickCount & 3) < 2) == ((step & 1) == 0)) {
                    graphics.drawLine(prevX, prevY, x, y);
                }
                prevX = x;
                prevY = y;
            }
        }
        if ((levelTypes[levelIndex] != 0) &&
                ((levelTypes[levelIndex] != 2) || (levelIndex2 % 2 != 0))) {
            updateShooter(graphics);
        }
        // States 2, 11, 18, 41, 52 and 56 never resume here; 5 resumes only over water, and 19 and
        // 54 only when isScoreHigh(0) is false.
        switch (menuState) {
            default:
                resumeIfIdle();
                break;
            case 5:
                if (isWaterAt(playerPos2)) {
                    resumeIfIdle();
                }
                break;
            case 2:
            case 11:
            case 18:
            case 41:
            case 52:
            case 56:
                break;
            case 19:
            case 54:
                if (!isScoreHigh(0)) {
                    resumeIfIdle();
                }
                break;
        }
        if (!isHidden(selectedIndex)) {
            // For mouseX 4..7 the sprite y is crosshairY + mouseX - 5, clipped to a band k pixels
            // high around the crosshair.
            if (flightActive && mouseX > 3 && mouseX <= 7) {
                int k = carSprite.getHeight(24);
                int y = crosshairY + (mouseX - 7 - 4) + 6;
                setClipRect(graphics, 0, crosshairY - k / 2 - 3, 320, k);
                carSprite.setAlpha(0, 255);
                drawSpriteCentered(graphics, 24, crosshairX, y);
                setClipRect(graphics, 0, 0, 320, 240);
            } else if (historyIndex <= hardModeTimer || menuState != 5) {
                // The outer hint sprite is drawn at alpha 153 under the opaque inner one. Alpha is
                // put back to 255 before the second draw.
                carSprite.setAlpha(0, 153);
                drawSpriteCentered(graphics, hintRight, crosshairX, crosshairY);
                carSprite.setAlpha(0, 255);
                drawSpriteCentered(graphics, hintLeft, crosshairX, crosshairY);
            }
        }
        // Alpha 47 for the offset copy, then back to 255 so later draws of currentSprite are
        // opaque.
        currentSprite.setAlpha(0, 47);
        // translucent copy, offset by bobOffset
        currentSprite.drawAt(graphics, 0, 170 + bobOffset, 213, 0);
        currentSprite.setAlpha(0, 255);
        paintLayer(0, graphics, 170, 213);

        animateSprites();

        if ((menuState == 5 || menuState == 30 || menuState == 41 || menuState == 11) && !flightActive) {
            drawAimPanel(graphics, 246, 60);
        }
        setClipRect(graphics, 0, 0, 320, 240);
        drawStatusText(graphics, 305, 214, 40);
        drawTitleBar(graphics);

        if ((menuState == 0) || (menuState == 2)) {
            if (levelNumber != 0) {
                int progress = 0;
                if (levelNumber == 9) {
                    progress = time * 5;
                } else if (levelNumber == 10) {
                    progress = (0 - time) * 5;
                }
                drawProgressBar(graphics, 0, progress);
            }
        }
        drawLevelInfo(graphics);
        drawStatusBar(graphics);
    }

    private static boolean isInsideTouchArea(int x, int y) {
        // Inclusive square centred on targetPos2, half-side 128 * 2240 = 286720 units.
        int leftEdge = (targetPos2[0] - 128 * 2240);
        int topEdge = (targetPos2[1] - 2240 * 128);
        int rightEdge = (leftEdge + 256 * 2240);
        int bottomEdge = (topEdge + 256 * 2240);
        if ((x < leftEdge || x > rightEdge || y < topEdge || y > bottomEdge))
            return false;
        return true;
    }

    private static void drawAimPanel(Graphics graphics, int i, int j) {
        if (!isWaterAt(targetPos)) {
            return;
        }
        // Without water at targetPos, nothing is drawn and aimPanelVisible is left unchanged.
        if (carAlpha <= historyIndex && aimDelay >= 15 || controlMode == 2) {
            int[] proj = projDeltaX;
            int[] p = projDeltaY;

            targetPos2[2] = sampleHeight(targetPos2[0],
                    targetPos2[1]);
            p[0] = targetPos2[0];
            p[1] = targetPos2[1];
            p[2] = targetPos2[2];
            transformPoint(proj, p, sunPosBuf);
            projectPointAlt(p, proj);
            aimScreenX = p[0];
            aimScreenY = p[1] * 240 / 320;
            targetPos[2] = sampleHeight(targetPos[0],
                    targetPos[1]);
            p[0] = targetPos[0];
            p[1] = targetPos[1];
            p[2] = targetPos[2];
            transformPoint(proj, p, sunPosBuf);
            projectPointAlt(p, proj);
            aimTargetX = p[0];
            aimTargetY = p[1] * 240 / 320;
            // Except in aim mode 3, the target's offset from the aim point is doubled to magnify
            // it inside the panel.
            if (aimMode != 3) {
                int dx = aimTargetX - aimScreenX;
                aimTargetX = aimScreenX + (dx << 1);
                int dy = aimTargetY - aimScreenY;
                aimTargetY = aimScreenY + (dy << 1);
            }
            // The panel is 68x126. The aim point is drawn at its centre (246 + 34, 60 + 63 - 3),
            // so the target is shown only if it lies within half the panel size on each axis.
            if (absValue(aimScreenY - aimTargetY) <= 63 && absValue(aimScreenX - aimTargetX) <= 34) {
                aimPanelVisible = true;
                int k1 = aimScreenX - 34;
                int i2 = aimScreenY - 63;

                int _i = 60;
                int _j = 246;

                graphics.setClip(_j, _i, 68, 126);
                sprites2[20].drawFrame(graphics, 1, _j, _i, 0, 0, 0);
                sprites2[20].drawFrame(graphics, controlMode != 2 ? 6 : 7,
                        aimScreenX - k1 + 246,
                        aimScreenY - i2 + 60 - 3, 0, 0, 0);

                graphics.setClip(246, 60, 68, 126);

                if (historyIndex >= hardModeTimer &&
                        dropOffset < 15) {
                    // The hit animation is created once, the first time dropOffset reaches 15. Its
                    // sequence depends on difficulty2 minus the unit value: 0 gives 2, -1 gives 3,
                    // lower gives 4, and a positive margin gives none.
                    if ((dropOffset += 2 * dropOffset) >= 15 && hitAnimator == null) {
                        byte difficulty = difficulty2;
                        int unit = levelIndex2;
                        int margin;
                        if ((margin = difficulty - getUnitData(levelIndex, unit)) <= 0) {
                            int sequence;

                            if (margin == 0) {
                                sequence = 2;
                            } else if ((margin == -1)) {
                                sequence = 3;
                            } else {
                                sequence = 4;
                            }
                            hitAnimator = new Sprite();
                            hitAnimator.attach(sprites2[20], sequence, 1);
                        }
                    }
                    // This raises dropOffset to aimScreenY - aimTargetY, so the dropped target is
                    // never drawn above the aim point.
                    if (aimTargetY + dropOffset < aimScreenY) {
                        dropOffset += aimScreenY - aimTargetY - dropOffset;
                    }
                } else if (historyIndex < hardModeTimer) {
                    sprites2[20].drawFrame(graphics, 9, aimTargetX + 246,
                            aimTargetY + 60 + dropOffset - 6, 0, 0, 0);
                }
                aimAnimator.play(aimTargetX - k1 + 246,
                        aimTargetY - i2 + 60 + dropOffset - 6);
                aimAnimator.render();
                if (attackCounter == 0 || historyIndex < attackCounter) {
                    aimAnimator.advance();
                }
                if ((historyIndex > hardModeTimer)) {
                    sprites2[20].drawFrame(graphics, 8, aimScreenX - k1 + 246,
                            aimScreenY - i2 + 60 - 3, 0, 0, 0);
                }
                if (hitAnimator != null) {
                    if (hitAnimator.isPlaying()) {
                        hitAnimator = null;
                    } else {
                        // Every hit sequence except 2 is drawn at alpha 175. Alpha is reset to 255
                        // afterwards because sprites2[20] is shared with the panel frames.
                        if (hitAnimator.getSequence() != 2) {
                            sprites2[20].setAlpha(0, 175);
                        }
                        hitAnimator.play(aimScreenX - k1 + 246,
                                aimScreenY - i2 + 60 - 3);
                        hitAnimator.render();
                        hitAnimator.advance();
                        sprites2[20].setAlpha(0, 255);
                    }
                }
                // The frame is drawn last, with the full clip, so it covers the panel contents.
                graphics.setClip(0, 0, 320, 240);
                sprites2[20].drawFrame(graphics, 0, 246, 60, 0, 0, 0);
            }
        }
    }

    private static void resetLevel(boolean autoTrue) {
        resetSelection(false);

        ammoCount = 0;

        // Allocated once with 36 entries and reused across levels; values left from earlier levels
        // are not cleared here.
        if (velocity == null)
            velocity = new int[36];
        if (releaseVy == null)
            releaseVy = new int[36];
        if (releaseVx == null)
            releaseVx = new int[36];
        if (releaseAngle == null)
            releaseAngle = new short[36];
        if (autoTrue) {
            release0 = angleOf(originPos[0] - targetPos[0],
                    originPos[1] - targetPos[1]);
            speedBoost = 0;
            dirty = 0;
        }

        // Forces renderFrame2 to rebuild the buffered static layer on the next frame.
        autoMode = true;

        if (controlMode == 0) {
            pendingDelay = 4;
        }
        if (menuState == 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(encodeCharMarker(0));
            buffer.append(formatCountLabel(distanceBetween(targetPos,
                    targetPos2)));
            buffer.append(encodeCharMarker(1));
            buffer.append(" ");
            buffer.append(getText(2));

            String s = buffer.toString();
            setPrimaryFont(labelFont, 0);
            drawWrappedText(s, 160, 3, 17, 7, 104, 40);

            centerViewOn(playerPos2);
        }
        setPendingIndex(1);
        if (menuState == 5) {
            resetPrompt();
        } else {
            stateFlags |= 2;
        }
    }

    private static void centerViewOn(int[] i) {
        setViewOffset(i[0], i[1]);
    }

    private static void setViewOffset(int i, int j) {
        // 10485760 and 7864320 are 160 << 16 and 120 << 16, half of a 320x240 view in 16.16, so
        // the point ends up centred.
        aimBase[0] = i - 10485760;
        aimBase[1] = j - 7864320;

        if (aimBase[0] < 0) {
            aimBase[0] = 0;
        }

        // Tiles are 16 px, so the largest offset is the map width minus one screen. E.g. mapWidth
        // 40 allows 320 px. On a map narrower than the screen k is negative, and because this
        // clamp runs after the zero clamp, the offset ends up negative.
        int k = 16 * mapWidth - 320 << 16;
        if (aimBase[0] > k) {
            aimBase[0] = k;
        }
        if (aimBase[1] < 0) {
            aimBase[1] = 0;
        }
        k = 16 * mapHeight - 240 << 16;
        if (aimBase[1] > k) {
            aimBase[1] = k;
        }
        initPos(0, aimBase[0] >> 16, 4, 0);
        initPos(1, aimBase[1] >> 16, 4, 0);
        fadeLevel = 512;
    }

    private static int distanceBetween(int[] a, int b[]) {
        // The squares are taken in long so large 16.16 differences do not overflow. The result is
        // shifted out of 16.16 and then halved.
        long l = a[0] - b[0];
        long l1 = a[1] - b[1];
        int distance = (int) (sqrtLong(l * l + l1 * l1) >> 16);
        return distance >> 1;
    }

    private static long scaledDistance(int[] a, int[] b) {
        long l = distance2D(a, b);
        return l >> 1;
    }


    private static void moveCursor() {
        int threshold;

        // The drag limit depends on the tile under the cursor: 4, 2 or 3.
        if ((colorTableA[cursorTile] == 4)) threshold = 4;
        else
        if ((colorTableB[cursorTile] == 4)) threshold = 2;
        else threshold = 3;

        // Each call ramps dragX by 1 toward ±threshold. Horizontal input clears dragY, and
        // vertical input, checked after, clears dragX, so vertical wins when both are held.
        if ((firePressed)) {
            if ((dragX < threshold)) dragX += 1;
            dragY = 0;
        } else if ((downPressed)) {
            if ((dragX > -threshold)) dragX -= 1;
            dragY = 0;
        }

        if ((colorTableA[cursorTile] == 4)) threshold = 4;
        else
        if ((colorTableB[cursorTile] == 4)) threshold = 2;
        else threshold = 3;

        if ((cupVisible)) {
            if ((dragY > -threshold)) dragY -= 1;
            dragX = 0;
        } else if ((downHeld)) {
            if ((dragY < threshold)) dragY += 1;
            dragX = 0;
        }
    }

    private static int scaleByTerrain(int i) {
        if ((isInRect(targetPos)))
            i += 10;

        int j = tileTypeAt(targetPos);
        j = lowNibble(j);
        int k = 100;

        // Only nibbles 0, 3 and 6 use multiplierTable as a percentage; any other nibble keeps
        // 100%. E.g. i 110 with k 50 gives 55. Negative results clamp to 0.
        if ((j == 0) || (j == 3) ||
                (j == 6)) {
            k = multiplierTable[j];
        }
        if (((i = i * k / 100) < 0)) i = 0;

        return i;
    }

    private static int adjustedValue(int i) {
        // Starts from 100, so the terrain factor is a percentage, e.g. 110 inside the rect with a
        // neutral tile.
        return scaleByLevel(i, scaleByTerrain(100));
    }
};
