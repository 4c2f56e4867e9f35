import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] pixelBuffer;
    private static int frame;
    private static int level;
    private static int tick;
    private static int scrollX;
    private static int cameraY;
    private static SpriteSheet cursorLayer;
    private static int tickCounter;
    private static int phase3;
    private static int cooldown;
    private static boolean paused4;
    private static int animPhase;
    private static SpriteSheet[] sprites2;
    private static boolean confirmHeld;
    private static boolean aimDown;

    private static boolean running;
    private static int queueHead;
    private static int[] currentPos;
    private static int levelIndex;
    private static int lives;
    private static int[][] pathPoints;
    private static int selectedIndex;
    private static int[] playerPos2;
    private static int[] targetPos;
    private static int bestStreak;
    private static int stage;

    private static int mapHeight;
    private static int[][] eventData;
    private static int[][] enemyPos;
    private static int controlMode;
    private static int mapWidth;
    private static byte[] cellIds;
    private static byte[] cellRotation;
    private static SpriteSheet activeTiles;
    private static short[] tileHeights;
    private static byte[] collision;
    private static SpriteSheet frontLayer;
    private static int menuState;
    private static String statusText2;
    private static short[] baseIndices;
    private static Sprite[] bullets;
    private static int dirtyFlags;
    private static boolean aiming;
    private static int aimAngle;
    private static int targetAngle;
    private static int pullX;
    private static int speedDelta;
    private static int speed;
    private static int[] ballPath;
    private static Sprite cursorSprite;
    private static int[] playerPos;
    private static int blinkOffset;
    private static Sprite ballNode;
    private static int pulseStep;
    private static boolean allowInput;

    private static boolean moved;
    private static Sprite anim1;
    private static int bulletX2;
    private static int bulletY2;
    private static int bulletVelocity;
    private static Sprite anim2;
    private static int[] explosionPos;
    private static int[] explosionVel;

    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int scrollOffX;
    private static int scrollOffY;
    private static Image backBuffer2;
    private static Graphics backGraphics;

    private static Graphics currentGraphics;
    private static int[] charIds;
    private static int[] accX;
    private static int[] accY;
    private static int spriteCount;

    private static int cameraSpeed;
    private static int delayTimer;
    private static int startStep;
    private static int nextStep;
    private static SpriteSheet primaryFont;
    private static SpriteSheet altSpriteSheet;
    private static int[] cursorPos2;
    private static int altStart;
    private static int altIndex;
    private static int fontMode;
    private static int frameIndex;
    private static boolean flipScreen;
    private static String currentAction;
    private static int textTimer;
    private static int textXPos;
    private static int textAlign;
    public static Graphics screenGraphics;

    private static void updateShooter(Graphics g) {
        if (anim1 == null) {
            anim1 = new Sprite();
            int variants = 2;
            if (pixelBuffer[levelIndex] == 1) {
                variants = 3;
            }

            int variant;
            // Fixed-point 16.16 speeds: 16384 is 0.25 px per tick, 65536 is 1, 131072 is 2; each
            // speed pairs with its own animation.
            if ((variant = randomRange2(0, 100) % variants) == 0) {
                bulletVelocity = 16384;
                anim1.attach(sprites2[23], 8);
            } else if (variant == 1) {
                bulletVelocity = 65536;
                anim1.attach(sprites2[23], 3);
            } else {
                bulletVelocity = 131072;
                anim1.attach(sprites2[23], 5);
            }

            if (randomRange2(0, 100) < 50) {
                // Shift binds looser than plus, so this is (pulseStep - 20) << 16: spawn 20 px
                // past the left edge moving right, otherwise 20 px past the right edge of the
                // 320-wide screen moving left.
                bulletX2 = pulseStep - 20 << 16;
                anim1.show();
            } else {
                bulletX2 = pulseStep + 320 + 20 << 16;
                bulletVelocity = -bulletVelocity;
            }

            // 50 << 16, a fixed height of 50 px.
            bulletY2 = 3276800;
        } else {
            bulletX2 += bulletVelocity;
            bulletY2 += 0;
            int x = bulletX2 >> 16;
            int y = bulletY2 >> 16;
            anim1.play(x - pulseStep, y);
            anim1.advance();
            anim1.render();
            // Freed once well off either side; a new one is spawned on the next call.
            if (x >= 480 || x < -160) {
                anim1 = null;
            }

        }
    }

    private static void spawnExplosion(int x, int y) {
        // Only one explosion exists at a time; later requests are dropped until anim2 is cleared.
        if (anim2 != null) {
            return;
        }

        int animIndex;
        if (pixelBuffer[levelIndex] == 0) {
            animIndex = randomRange2(10, 11);
        } else {
            animIndex = 9;
        }

        (anim2 = new Sprite()).attach(sprites2[23], animIndex);
        // x and y are 16.16; the random horizontal jitter is shifted to match.
        explosionPos[0] = x;
        explosionPos[1] = y;
        explosionPos[0] += randomRange2(-160, 160) << 16;
        // 120 << 16, placed 120 px below the given point.
        explosionPos[1] += 7864320;
        // Moves up 1 px per tick (-1.0 in 16.16).
        explosionVel[1] = -65536;
    }

    private static void updatePlayer() {
        if (aiming) {
            aimAngle = angleOf(playerPos[0] - playerPos2[0], playerPos[1] - playerPos2[1]);
            speed = halfDistance(playerPos2, playerPos);
            pullX = 0;
            speedDelta = 0;
        }

        if (angleInSweep(512)) {
            pullX = 0;
        }

        int previousPull = pullX;
        int previousAngle = aimAngle;
        updateHeading();
        speed += speedDelta << 16;
        // Speed stays within 1.0 and the limit from adjustedValue, both in 16.16.
        if (speed < 65536) {
            speed = 65536;
        }

        int maxSpeed = adjustedValue(getMinIndex()) << 16;
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }

        boolean changed;
        if ((changed = previousPull != 0 || speedDelta != 0)) {
            selectNearestCell(speed >> 16);
            dirtyFlags |= 2;
        }

        if (changed || aiming) {
            int angle = aimAngle;
            // The products are done in long so cos/sin times a 16.16 speed cannot overflow int.
            long dx = (long) cosFixed(angle) * speed >> 11;
            long dy = (long) sinFixed(angle) * speed >> 11;
            int[] previousPos;
            (previousPos = new int[2])[0] = playerPos[0];
            previousPos[1] = playerPos[1];
            playerPos[0] = playerPos2[0] + (int) dx;
            // Screen y grows downward, so the sine term is subtracted.
            playerPos[1] = playerPos2[1] - (int) dy;
            // When clampCamera reports true, position and angle are put back and speed is
            // recomputed from the restored position so it matches.
            if (clampCamera()) {
                playerPos[0] = previousPos[0];
                playerPos[1] = previousPos[1];
                aimAngle = previousAngle;
                speed = halfDistance(playerPos2, playerPos);
            }

            moved = true;
        }

        checkHover();
        if (pullX != 0) {
            // Max angle step per update, in 4096-per-turn units: 1500*160/640 = 375, or 208 over
            // water.
            int rate = (isWaterAt(playerPos2) ? 832 : 1500) * 160 / 640;
            int diff;
            // Takes the short way round the circle: target 4000, aim 100 gives 3900, which becomes
            // -196.
            if ((diff = targetAngle - aimAngle) < -rate) {
                diff = (diff + 4096) % 4096;
            } else if (diff > rate) {
                diff = (diff - 4096) % 4096;
            }

            // Maps the angle difference to a pixel offset of at most 160 either way; a difference
            // of 375 gives 160.
            pulseStep = diff * 640 / 1500;
            if (pulseStep < -160) {
                pulseStep = -160;
            }

            if (pulseStep > 160) {
                pulseStep = 160;
            }

            updateAngle();
            allowInput = false;
            dirtyFlags |= 2;
        }

        int steps = distanceBetween(ballPath, playerPos);
        if (menuState == 0 || menuState == 53 || menuState == 55) {
            buildCurve(steps);
        }

        advanceTimer();
        aiming = false;
        ballNode.advance();
    }

    private static void drawStatusBar(Graphics g) {
        if (phase3 != 4 || isPlaying()) {
            SpriteSheet bar = sprites2[15];
            int x = bar.getFrameLeft(0);
            int y = 240 - bar.getFrameBottom(0) - 1;

            // Bobs the bar up 1 px for 8 ticks out of every 16.
            if (tickCounter % 16 < 8) {
                --y;
            }

            bar.paintFrame(g, 0, x, y, 0, 0, 0);
        }
    }

    private static void clearRegion(int x, int y, int w, int h) {
        setClipRect(backGraphics, x, y, w, h);
    }

    private static void drawTile(Graphics g, int cellIndex, int x, int y) {
        if (controlMode == 1) {
            if (cellIndex >= 0 && cellIndex < cellIds.length) {
                int tile;
                // 255 marks a cell with no base tile.
                if ((tile = cellIds[cellIndex] & 255) != 255) {
                    // Rotations are packed four cells per byte, two bits each, first cell in the
                    // high bits. Shift binds looser than minus, so this is (byte >> (6 -
                    // 2*(cell%4))) & 3; cell 5 reads byte 1, shift 4, bits 5..4.
                    int rotation = cellRotation[cellIndex >> 2] >> 6 - ((cellIndex & 3) << 1) & 3;
                    activeTiles.paintModule(g, tile, x, y, rotation);
                }

                int frontTile;
                // 65535 marks a cell with no front tile.
                if ((frontTile = tileHeights[cellIndex] & '\uffff') != 65535) {
                    // Only front tiles below baseIndices.length carry a packed rotation; higher
                    // indices always draw unrotated.
                    int frontRotation = frontTile < baseIndices.length ? collision[cellIndex >> 2] >> 6 - ((cellIndex & 3) << 1) & 3 : 0;
                    frontLayer.paintModule(g, frontTile, x, y, frontRotation);
                }

            }
        }
    }

    // The back buffer is a ring of 21x17 tiles; redraws the given cells and the objects over them.
    private static void drawTileRegion(int xStart, int yStart, int w, int h) {
        int mapW = mapWidth;
        int xEnd = xStart + w;
        int yEnd = yStart + h;
        // Clamp the request to the tile window held in the back buffer, 21 columns by 17 rows
        // starting at clipW/clipH; anything outside draws nothing.
        if (xStart < clipW) {
            xStart = clipW;
        }

        if (xEnd > clipW + 21) {
            xEnd = clipW + 21;
        }

        if (yStart < clipH) {
            yStart = clipH;
        }

        if (yEnd > clipH + 17) {
            yEnd = clipH + 17;
        }

        if (xStart < xEnd && yStart < yEnd) {
            clearRegion(0, 0, 336, 272);
            int rowOffset = yStart * mapW;
            // Buffer pixel origin of the first cell, wrapped in the 21x17 ring and scaled by 16;
            // (xStart + scrollOffX - clipW) = 23 gives column 2, x = 32.
            int px = (xStart + (scrollOffX - clipW)) % 21 << 4;
            int py = (yStart + (scrollOffY - clipH)) % 17 << 4;
            if (w == 1) {
                int tmpPy = py;

                for (int y = yStart; y < yEnd; rowOffset += mapW) {
                    // Wrap back to the top of the 272-pixel-high ring (17 rows of 16).
                    if (tmpPy >= 272) {
                        tmpPy -= 272;
                    }

                    drawTile(backGraphics, rowOffset + xStart, px, tmpPy);
                    ++y;
                    tmpPy += 16;
                }
            } else if (h == 1) {
                int tmpPx = px;

                for (int x = xStart; x < xEnd; tmpPx += 16) {
                    // Wrap back to the left of the 336-pixel-wide ring (21 columns of 16).
                    if (tmpPx >= 336) {
                        tmpPx -= 336;
                    }

                    drawTile(backGraphics, rowOffset + x, tmpPx, py);
                    ++x;
                }
            } else {
                int tmpPx = px;

                for (int x = xStart; x < xEnd; tmpPx += 16) {
                    if (tmpPx >= 336) {
                        tmpPx -= 336;
                    }

                    int sy = rowOffset;
                    int tmpPy = py;

                    for (int y = yStart; y < yEnd; sy += mapW) {
                        if (tmpPy >= 272) {
                            tmpPy -= 272;
                        }

                        drawTile(backGraphics, sy + x, tmpPx, tmpPy);
                        ++y;
                        tmpPy += 16;
                    }

                    ++x;
                }
            }

            // The same span in ring columns and rows; endCol/endRow are exclusive, so a span that
            // wraps has end <= start.
            int startCol = (xStart + scrollOffX - clipW) % 21;
            int endCol = (xEnd - 1 + scrollOffX - clipW) % 21 + 1;
            int startRow = (yStart + scrollOffY - clipH) % 17;
            int endRow = (yEnd - 1 + scrollOffY - clipH) % 17 + 1;
            if (startCol < endCol) {
                if (startRow < endRow) {
                    drawSpritesInArea(startCol, startRow, endCol - startCol, endRow - startRow);
                } else {
                    drawSpritesInArea(startCol, startRow, endCol - startCol, 17 - startRow);
                    drawSpritesInArea(startCol, 0, endCol - startCol, endRow);
                }
            } else if (startRow < endRow) {
                drawSpritesInArea(startCol, startRow, 21 - startCol, endRow - startRow);
                drawSpritesInArea(0, startRow, endCol, endRow - startRow);
            } else {
                drawSpritesInArea(startCol, startRow, 21 - startCol, 17 - startRow);
                drawSpritesInArea(startCol, 0, 21 - startCol, endRow);
                drawSpritesInArea(0, startRow, endCol, 17 - startRow);
                drawSpritesInArea(0, 0, endCol, endRow);
            }

        }
    }

    private static void drawObjects(boolean overlay, int timer) {
        if (!overlay && menuState != 0 && menuState != 11 && menuState != 19 && menuState != 2) {
            return;
        }

        // The overlay stops drawing once timer passes 50.
        if (overlay && timer > 50) {
            return;
        }

        int left = (targetPos[0] >> 16) - 16;
        int top = (targetPos[1] >> 16) - 16;
        // Clip to the 32x32 box around the target; the full 320x240 clip is restored at the end.
        setClipRect(screenGraphics, (left - clipX << 4) / 16, (top - clipY << 4) / 16, (32 << 4) / 16, (32 << 4) / 16);
        int firstRow = findRow(top - 120 << 16);
        int lastRow = findRow(top + 16 + 120 << 16);
        int minX = left - 120;
        int maxX = left + 16 + 120;
        int offsetX = (clipX << 4) / 16;
        int offsetY = (clipY << 4) / 16;
        if (!overlay) {
            int markerX = ((targetPos[0] >> 16) - clipX << 4) / 16;
            int markerY = ((targetPos[1] >> 16) - clipY << 4) / 16;
            if (!isFlagged(selectedIndex)) {
                drawSpriteCentered(screenGraphics, 39, markerX + 1, markerY + 1);
                drawSpriteCentered(screenGraphics, 27, markerX, markerY);
                blinkOffset = 27;
            }
        }

        for (int row = firstRow; row < lastRow; ++row) {
            if ((eventData[row][4] & 1) != 0 && eventData[row][3] != 31) {
                int objX = eventData[row][0] >> 16;
                int objY = eventData[row][1] >> 16;
                if (minX <= objX && objX <= maxX) {
                    int type = eventData[row][3];
                    SpriteSheet sheet = sprites2[type];
                    int frameId;
                    if (type != 7 && type == 0 && (frameId = eventData[row][9]) >= 0 && sheet != null) {
                        sheet.paintFrame(screenGraphics, frameId, (objX << 4) / 16 - offsetX, (objY << 4) / 16 - offsetY, eventData[row][10], 0, 0);
                    }
                }
            }
        }

        setClipRect(screenGraphics, 0, 0, 320, 240);
    }

    private static void drawSpritesInArea(int x0, int y0, int w, int h) {
        int pixelW = w << 4;
        int pixelH = h << 4;
        int pixelX = x0 << 4;
        int pixelY = y0 << 4;
        clearRegion(pixelX, pixelY, pixelW, pixelH);

        int col;
        // Undo the ring offset to get the window column, then add clipW for the map tile; the
        // result is in world pixels.
        if ((col = x0 - scrollOffX) < 0) {
            col += 21;
        }

        int worldX = (col + clipW) << 4;
        int row;
        if ((row = y0 - scrollOffY) < 0) {
            row += 17;
        }

        int worldY = (row + clipH) << 4;
        switch (controlMode) {
            case 1: {
                Graphics g = backGraphics;
                // eventData rows are looked up by 16.16 y with a 120-pixel margin above and below,
                // so objects overlapping the area from outside still get repainted.
                int first = findRow(worldY - 120 << 16);
                int last = findRow(worldY + pixelH + 120 << 16);
                int minX = worldX - 120;
                int maxX = worldX + pixelW + 120;
                int offsetX = pixelX - (worldX << 4) / 16;
                int offsetY = pixelY - (worldY << 4) / 16;

                // first pass: type 7 objects, drawn with the level's palette
                for (int i = first; i < last; ++i) {
                    if ((eventData[i][4] & 1) != 0 && eventData[i][3] != 31) {
                        int objX = eventData[i][0] >> 16;
                        int objY = eventData[i][1] >> 16;
                        if (minX <= objX && objX <= maxX) {
                            int type = eventData[i][3];
                            SpriteSheet sheet;
                            (sheet = sprites2[type]).setPalette(0);
                            int frameId;
                            if (type == 7 && (frameId = eventData[i][9]) >= 0 && sheet != null) {
                                sheet.setColorRange(0, 255);
                                sheet.setPalette(levelIndex);
                                sheet.paintFrame(g, frameId, (objX << 4) / 16 + offsetX, (objY << 4) / 16 + offsetY, eventData[i][10], 0, 0);
                            }
                        }
                    }
                }

                // second pass: all other objects
                for (int i = first; i < last; ++i) {
                    if ((eventData[i][4] & 1) != 0 && eventData[i][3] != 31) {
                        int objX = eventData[i][0] >> 16;
                        int objY = eventData[i][1] >> 16;
                        if (minX <= objX && objX <= maxX) {
                            int type = eventData[i][3];
                            SpriteSheet sheet = sprites2[type];
                            if (type != 7) {
                                int frameId;
                                if (type == 1) {
                                    frameId = 29;
                                } else {
                                    frameId = eventData[i][9];
                                }

                                if (frameId >= 0 && sheet != null) {
                                    int drawX = (objX << 4) / 16 + offsetX;
                                    int drawY = (objY << 4) / 16 + offsetY;
                                    // Type 2 paints an extra frame (frame + 6) underneath its own
                                    // frame.
                                    if (type == 2) {
                                        sheet.paintFrame(g, frameId + 6, drawX, drawY, eventData[i][10], 0, 0);
                                    }

                                    sheet.paintFrame(g, frameId, drawX, drawY, eventData[i][10], 0, 0);
                                    // Types 0 and 1 add an overlay frame on top: frame + 14 for
                                    // type 0, frame 30 after the fixed frame 29 for type 1.
                                    if (type == 0 || type == 1) {
                                        if (type == 1) {
                                            ++frameId;
                                        } else {
                                            frameId += 14;
                                        }

                                        sheet.paintFrame(g, frameId, drawX, drawY, eventData[i][10], 0, 0);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private static void blitBackBuffer(int clipX_, int clipY_, int clipW_, int clipH_, int srcX, int srcY) {
        setClipRect(currentGraphics, clipX_, clipY_, clipW_, clipH_);

        try {
            // Any exception from drawing the back buffer is swallowed, so that frame's blit is
            // skipped.
            currentGraphics.drawImage(backBuffer2, srcX, srcY, 0);
        } catch (Exception e) {
        }
    }

    private static void setPrimaryFont(SpriteSheet spriteSheet, int offset) {
        primaryFont = spriteSheet;
        fontMode = 1;
        cursorPos2[0] = offset;
        altSpriteSheet = null;
    }

    private static void setSecondaryFont(SpriteSheet spriteSheet, int altIndex) {
        altSpriteSheet = spriteSheet;
        altStart = 0;
    }

    private static void drawWrappedText(String text, int x0, int textX, int anchor, int stepFrom, int stepTo, int delay) {
        currentAction = text;
        textTimer = 160;
        textXPos = textX;
        textAlign = anchor;
        int lineX = 160;
        flipScreen = true;
        spriteCount = 0;
        delayTimer = delay;
        cameraSpeed = 0;
        startStep = stepFrom;
        nextStep = stepTo;
        frameIndex = 0;

        // splitLines fills break offsets, and each line reads entry line+1, so more than 9 lines
        // would index past this array.
        int[] lineBreaks = new int[10];
        int lineCount = SpriteSheet.splitLines(text, 0, text.length(), '\n', lineBreaks);
        int lineHeight = primaryFont.getFontHeight() + primaryFont.getLineSpacing(0);
        int altLineHeight = 0;
        altIndex = -1;
        if (altSpriteSheet != null && lineCount >= 2) {
            altLineHeight = altSpriteSheet.getFontHeight() + altSpriteSheet.getLineSpacing(0);
            // Anchor bits as in Graphics: 32 BOTTOM, 2 VCENTER. With a secondary font the first
            // line uses the primary line height and the rest the secondary one.
            if ((anchor & 32) != 0) {
                textX -= lineHeight + altLineHeight * (lineCount - 2);
            } else if ((anchor & 2) != 0) {
                textX -= lineHeight + altLineHeight * (lineCount - 2) >> 1;
            }
        } else if ((anchor & 32) != 0) {
            textX -= lineHeight * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            textX -= lineHeight * (lineCount - 1) >> 1;
        }

        // textX is used as the starting y of the block from here on.
        int y = textX;

        for (int line = 0; line < lineCount; ++line) {
            int lineStart = lineBreaks[line] + 1;
            int lineEnd = lineBreaks[line + 1];
            if (altSpriteSheet != null && line > 0) {
                // lines after the first use the secondary font
                if (altIndex < 0) {
                    altIndex = spriteCount;
                }

                SpriteSheet.textStart = lineStart;
                SpriteSheet.textEnd = lineEnd;
                String lineText = text.substring(lineStart, lineEnd);
                short[] wraps;
                // wraps[0] is the piece count; wraps[2k+1] is the end offset of piece k, and the
                // previous end is the next start.
                if ((wraps = altSpriteSheet.wrapText(lineText, 316, 0))[0] > 1) {
                    for (int part = 0; part < wraps[0]; ++part) {
                        SpriteSheet.textStart = part > 0 ? (int) wraps[(part - 1 << 1) + 1] : 0;
                        SpriteSheet.textEnd = wraps[part * 2 + 1];
                        // Spaces at piece boundaries are trimmed so wrapped lines don't start or
                        // end with a gap.
                        if (lineText.charAt(SpriteSheet.textEnd - 1) == ' ') {
                            --SpriteSheet.textEnd;
                        }

                        if (lineText.charAt(SpriteSheet.textStart) == ' ') {
                            ++SpriteSheet.textStart;
                        }

                        drawTextLine(lineText, lineX, y, anchor, altSpriteSheet);
                        y += altLineHeight;
                    }
                } else {
                    // textStart/textEnd still hold this line's bounds inside text, so only this
                    // line is emitted.
                    drawTextLine(text, lineX, y, anchor, altSpriteSheet);
                    y += altLineHeight;
                }
            } else {
                SpriteSheet.textStart = lineStart;
                SpriteSheet.textEnd = lineEnd;
                if (line == 0) {
                    String lineText = text.substring(lineStart, lineEnd);
                    short[] wraps;
                    // The width limit is 290 when the primary font is cursorLayer, else 316.
                    if ((wraps = primaryFont.wrapText(lineText, primaryFont == cursorLayer ? 290 : 316, 0))[0] > 1) {
                        // Centers a wrapped first line around its y: 3 pieces at 12 px line height
                        // move up 12.
                        y -= (wraps[0] - 1) * lineHeight / 2;

                        for (int part = 0; part < wraps[0]; ++part) {
                            SpriteSheet.textStart = part > 0 ? (int) wraps[(part - 1 << 1) + 1] : 0;
                            SpriteSheet.textEnd = wraps[part * 2 + 1];
                            if (text.charAt(SpriteSheet.textEnd - 1) == ' ') {
                                --SpriteSheet.textEnd;
                            }

                            if (text.charAt(SpriteSheet.textStart) == ' ') {
                                ++SpriteSheet.textStart;
                            }

                            drawTextLine(text, lineX, y, anchor, primaryFont);
                            y += lineHeight;
                        }
                        continue;
                    }
                }

                drawTextLine(text, lineX, y, anchor, primaryFont);
                y += lineHeight;
            }
        }

        // Reset to -1 so later calls to drawTextLine cover the whole string.
        SpriteSheet.textStart = -1;
        SpriteSheet.textEnd = -1;
        if (altSpriteSheet != null) {
            SpriteSheet.textStart = -1;
            SpriteSheet.textEnd = -1;
        }

    }

    private static void drawTextLine(String text, int x, int y, int anchor, SpriteSheet font) {
        int top = y - font.getBaseline(0, 0);
        // 0x2b is BOTTOM|RIGHT|VCENTER|HCENTER; only these need the text measured before placing
        // it.
        if ((anchor & 0x2b) != 0) {
            font.measureText(text);
            if ((anchor & 8) != 0) {
                x -= SpriteSheet.textWidth;
            } else if ((anchor & 1) != 0) {
                x -= SpriteSheet.textWidth >> 1;
            }

            if ((anchor & 32) != 0) {
                top -= SpriteSheet.textHeight;
            } else if ((anchor & 2) != 0) {
                top -= SpriteSheet.textHeight >> 1;
            }
        }

        int penX = x;
        // Negative bounds mean the whole string.
        int start = SpriteSheet.textStart >= 0 ? SpriteSheet.textStart : 0;
        int end = SpriteSheet.textEnd >= 0 ? SpriteSheet.textEnd : text.length();

        for (int i = start; i < end; ++i) {
            char ch;
            // Glyphs are queued into accX/accY/charIds rather than painted; spriteCount is the
            // next free slot.
            if ((ch = text.charAt(i)) > ' ') {
                int glyph = font.getCharFrame(ch);
                accX[spriteCount] = penX;
                accY[spriteCount] = top;
                charIds[spriteCount] = glyph;
                ++spriteCount;
                penX += font.getCharWidth(glyph, 0);
            } else if (ch == ' ') {
                // Space advances by the width of frame 1 and queues nothing; other characters
                // below space, except code 1, are skipped and don't move the pen.
                penX += font.getCharWidth(1, 0);
            } else if (ch == 1) {
                // control code: a marker followed by the next character as its argument
                charIds[spriteCount++] = 255;
                // Takes two slots and sets no position; the argument character is consumed so the
                // loop does not draw it.
                charIds[spriteCount++] = text.charAt(++i);
            }
        }

    }
}
