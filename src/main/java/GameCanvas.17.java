import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] auxValues;
    private static int auxCount;
    private static int auxIndex;
    private static int ballScaleSteps;
    private static int auxLimit;
    private static int[][] auxTable;
    private static int auxWidth;
    private static int auxHeight;
    private static SpriteSheet spareSheet;
    private static SpriteSheet extraSheet;
    private static SpriteSheet menuSheet;
    private static SpriteSheet iconSheet;
    private static SpriteSheet labelFont;
    private static SpriteSheet infoFont;
    private static int frameTick;
    private static int auxState;
    private static SpriteSheet[] sprites;
    private static long auxTime;
    private static int[] auxBuffer;
    private static int[] auxOffsets;
    private static int[][] auxGrid;
    private static byte[] auxBytes;
    private static int currentPlayer;
    private static int[] playerPos;
    private static int[] aimOrigin;
    private static int selectedWeapon;
    private static int[][] auxPairs;
    private static int worldHeight;
    private static int[] viewOrigin;
    private static int inputX;
    private static int inputY;
    private static boolean showDirectionPad;
    private static int[][] actors;
    private static int effectCount;
    private static Animation[] effects;
    private static int[][] effectPositions;
    private static int trailColorIndex;
    private static int mapWidth;
    private static int mapHeight;
    private static short[] tileMap;
    private static byte[] tileFlowIndex;
    private static short[] tileMasks;
    private static int[] flowVectors;
    private static int gameState;
    private static int[] playerX;
    private static int[] playerY;
    private static int[] aimAngles;
    private static int[][] trajectory;
    private static int trajectoryLength;
    private static int trajectoryIndex;
    private static int cameraFollowEnd;
    private static int cameraLeadEnd;
    private static int ballEndIndex;
    private static int ballSpinEnd;
    private static int windAngle;
    private static int labelBlinkCounter;
    private static long auxClock;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelState;
    private static int panelDelay;
    private static int viewFlags;
    private static int[] targetPoint;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int flowTick;
    private static Animation padVerticalAnim;
    private static Animation padHorizontalAnim;
    private static Animation padCenterAnim;
    private static int[] aimTarget;
    private static int[] cameraPos;
    private static int cameraSpeed;
    private static int gridCenterX;
    private static int gridCenterY;
    private static int[] gridScreenX;
    private static int[] gridScreenY;
    private static int[] gridColors;
    private static short[] gridHeights;
    private static int ballFrameCycle;
    private static int trailFade;
    private static int ballFrameBase;
    private static int[] gridFlow;
    private static Image cachedImage;
    private static int[] trailHeadColors;
    private static int[] trailTailColors;
    private static boolean aimInvalid;
    private static int highlightedActor;
    private static Animation floatingEffect;
    private static int[] floatingPos;
    private static int[] floatingVelocity;
    private static int lastCameraX;
    private static int lastCameraY;
    private static int cacheTileX;
    private static int cacheTileY;
    private static int cacheWrapX;
    private static int cacheWrapY;
    private static boolean cacheInvalid;
    private static Graphics targetGraphics;
    private static int[] particles;
    private static boolean cacheNoWrap;

    private static void paintGame(Graphics graphics) {
        // State 48 recentres on targetPoint before any camera value below is read.
        if (gameState == 48) {
            centerCameraOn(targetPoint);
        }
        int cameraX = cameraPos[0] >> 16;
        int cameraY = cameraPos[1] >> 16;
        // Pixel scroll. The <<4 and /16 cancel, so 100 stays 100.
        int scrollX = (cameraX << 4) / 16;
        int scrollY = (cameraY << 4) / 16;
        viewOffsetX = 0 - toScreenX(cameraPos[0] - viewOrigin[0]);
        viewOffsetY = 0 - toScreenY(cameraPos[1] - viewOrigin[1]);
        // Bit 0 of viewFlags is recomputed every frame from the view origin's screen offset.
        viewFlags &= ~1;
        if (viewOffsetX >= 0 && viewOffsetX >= 0 && viewOffsetY < 320 && viewOffsetY < 240) {
            viewFlags |= 1;
        }
        int originX = toScreenX(aimOrigin[0]) - scrollX;
        int originY = toScreenY(aimOrigin[1]) - scrollY;
        int targetX = toScreenX(aimTarget[0]) - scrollX;
        int targetY = toScreenY(aimTarget[1]) - scrollY;
        int surface = surfaceTypeAt(aimTarget);
        int widthTiles = mapWidth;
        int heightTiles = mapHeight;

        // Scroll the tile cache, redrawing only the newly exposed columns and rows.
        boolean rebuildCache = cacheInvalid;
        if (!rebuildCache) {
            // Horizontal slack is 16 px (336 cache minus 320 screen). A negative delta needs
            // ceil(-delta/16) new columns on the left: delta -17 gives (17+15)>>4 = 2.
            int deltaX = cameraX - (cacheTileX << 4);
            if (deltaX < 0) {
                int tiles = -deltaX + 15 >> 4;
                // A jump of a full cache width or more has nothing reusable, so the whole cache is
                // rebuilt instead.
                if (tiles >= 21) {
                    rebuildCache = true;
                } else {
                    cacheTileX -= tiles;
                    cacheWrapX -= tiles;
                    if (cacheWrapX < 0) {
                        cacheWrapX += 21;
                    }
                    refreshTiles(cacheTileX, cacheTileY, tiles, 17);
                }
            } else if (deltaX > 16) {
                // Moving right, only shift once the camera is more than 16 px into the cache.
                // Delta 17 gives 1 tile and delta 33 gives 2, which leaves the delta back within
                // 1..16.
                int tiles = deltaX - 1 >> 4;
                if (tiles >= 21) {
                    rebuildCache = true;
                } else {
                    // Never let the cache's right edge pass the map width. The shift shrinks so
                    // that cacheTileX + 21 stays at or below widthTiles.
                    if (cacheTileX + 21 + tiles > widthTiles) {
                        tiles = widthTiles - 21 - cacheTileX;
                    }
                    cacheTileX += tiles;
                    cacheWrapX += tiles;
                    if (cacheWrapX >= 21) {
                        cacheWrapX -= 21;
                    }
                    // Only the newly exposed strip is redrawn: the rightmost 'tiles' columns of
                    // the moved window, full 17 rows high.
                    refreshTiles(cacheTileX + 21 - tiles, cacheTileY, tiles, 17);
                }
            }
        }
        if (!rebuildCache) {
            int deltaY = cameraY - (cacheTileY << 4);
            if (deltaY < 0) {
                int tiles = -deltaY + 15 >> 4;
                if (tiles >= 17) {
                    rebuildCache = true;
                } else {
                    cacheTileY -= tiles;
                    cacheWrapY -= tiles;
                    if (cacheWrapY < 0) {
                        cacheWrapY += 17;
                    }
                    refreshTiles(cacheTileX, cacheTileY, 21, tiles);
                }
            } else if (deltaY > 32) {
                // Vertical slack is 32 px (272 minus 240). Delta 33 gives (33-17)>>4 = 1 row,
                // leaving the delta at 17.
                int tiles = deltaY - 17 >> 4;
                if (tiles >= 17) {
                    rebuildCache = true;
                } else {
                    if (cacheTileY + 17 + tiles > heightTiles) {
                        tiles = heightTiles - 17 - cacheTileY;
                    }
                    cacheTileY += tiles;
                    cacheWrapY += tiles;
                    if (cacheWrapY >= 17) {
                        cacheWrapY -= 17;
                    }
                    refreshTiles(cacheTileX, cacheTileY + 17 - tiles, 21, tiles);
                }
            }
        }
        if (rebuildCache) {
            cacheTileX = cameraX >> 4;
            cacheTileY = cameraY >> 4;
            cacheWrapX = 0;
            cacheWrapY = 0;
            // Near the right or bottom map edge the window is clamped inside the map. The
            // overshoot becomes the starting ring offset.
            if (cacheTileX > widthTiles - 21) {
                cacheWrapX = cacheTileX - (widthTiles - 21);
                cacheTileX = widthTiles - 21;
            }
            if (cacheTileY > heightTiles - 17) {
                cacheWrapY = cacheTileY - (heightTiles - 17);
                cacheTileY = heightTiles - 17;
            }
            if (cacheNoWrap) {
                cacheWrapX = 0;
                cacheWrapY = 0;
            }
            // A negative cacheTileY comes from the clamp when the map is shorter than 17 tiles, or
            // from a camera above the map. Only the rows from 0 that exist are drawn then: 17 +
            // cacheTileY of them.
            if (cacheTileY < 0) {
                refreshTiles(cacheTileX, 0, 21, 17 + cacheTileY);
            } else {
                refreshTiles(cacheTileX, cacheTileY, 21, 17);
            }
        }
        cacheInvalid = false;
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        // targetGraphics holds this frame's Graphics only while the cache pieces are copied, and
        // is cleared right after.
        targetGraphics = graphics;

        // Copy the wrapped tile cache to the screen in up to four pieces.
        int wrapX = cacheWrapX << 4;
        int wrapY = cacheWrapY << 4;
        // Cache read position: the ring offset in pixels plus how far the camera sits past the
        // cache's first tile. Past 336 (21 tiles of 16 px) or 272 (17 tiles) it wraps back to the
        // start of the ring.
        int cacheX = wrapX + (lastCameraX - (cacheTileX << 4) << 4) / 16;
        int cacheY = wrapY + (lastCameraY - (cacheTileY << 4) << 4) / 16;
        if (cacheX > 336) {
            cacheX -= 336;
        }
        if (cacheY > 272) {
            cacheY -= 272;
        }
        // The screen is 320 px wide in a 336 px cache, so a 16 px lead fits without crossing the
        // seam. Past that, and unless the read point lies before the wrap offset, the copy is
        // split at the seam.
        boolean fitsX = !(cacheX >= wrapX && cacheX > 16);
        boolean fitsY = !(cacheY >= wrapY && cacheY > 32);
        if (fitsX) {
            if (fitsY) {
                blitCache(0, 0, 320, 240, -cacheX, -cacheY);
            } else {
                int splitY = 272 - cacheY;
                blitCache(0, 0, 320, splitY, -cacheX, -cacheY);
                blitCache(0, splitY, 320, 240 - splitY, -cacheX, splitY);
            }
        } else if (fitsY) {
            // Split example: cacheX 100 gives splitX 236. Screen columns 0..235 come from cache
            // 100..335, and columns 236..319 come from cache 0..83, with the image placed at
            // splitX.
            int splitX = 336 - cacheX;
            blitCache(0, 0, splitX, 240, -cacheX, -cacheY);
            blitCache(splitX, 0, 320 - splitX, 240, splitX, -cacheY);
        } else {
            int splitX = 336 - cacheX;
            int splitY = 272 - cacheY;
            blitCache(0, 0, splitX, splitY, -cacheX, -cacheY);
            blitCache(splitX, 0, 320 - splitX, splitY, splitX, -cacheY);
            blitCache(0, splitY, splitX, 240 - splitY, -cacheX, splitY);
            blitCache(splitX, splitY, 320 - splitX, 240 - splitY, splitX, splitY);
        }
        targetGraphics = null;
        setClip(graphics, 0, 0, 320, 240);
        setBallState(false, 0);

        int offsetX = 0 - (cameraX << 4) / 16;
        int offsetY = 0 - (cameraY << 4) / 16;
        int effectIndex = 0;
        while (true) {
            // Once all effects are drawn, the highlighted actor is drawn with palette 1 and the
            // sheet is set back to palette 0.
            if (effectIndex >= effectCount) {
                if (highlightedActor >= 0) {
                    int actorX = actors[highlightedActor][0] >> 16;
                    int actorY = actors[highlightedActor][1] >> 16;
                    int spriteIndex = actors[highlightedActor][3];
                    if (sprites[spriteIndex] != null) {
                        sprites[spriteIndex].setPalette(1);
                        SpriteSheet sheet = sprites[spriteIndex];
                        int frame = actors[highlightedActor][9];
                        sheet.drawFrame(graphics, frame, (actorX << 4) / 16 + offsetX, (actorY << 4) / 16 + offsetY,
                                actors[highlightedActor][10], 0, 0);
                        sprites[spriteIndex].setPalette(0);
                    }
                }
                break;
            }
            // A null slot ends the list early, and the highlighted actor is then not drawn this
            // frame.
            if (effects[effectIndex] == null) {
                break;
            }
            int effectX = ((effectPositions[effectIndex][0] << 4) / 16 >> 16) + offsetX;
            int effectY = ((effectPositions[effectIndex][1] << 4) / 16 >> 16) + offsetY;
            // Effects more than 120 px outside the 320x240 screen are neither updated nor drawn.
            if (effectX >= -120 && effectY >= -120 && effectX <= 440 && effectY <= 360) {
                effects[effectIndex].setPosition(effectX, effectY);
                effects[effectIndex].update();
                // Visible effects are drawn on about half the frames, giving a flicker.
                if (randomInt(2) == 0) {
                    effects[effectIndex].draw();
                }
            }
            effectIndex++;
        }

        // Slope grid around the aim point.
        if (gameState == 0) {
            gridCenterX = aimTarget[0] / 8 >> 16;
            gridCenterY = aimTarget[1] / 8 >> 16;
            // Top-left of the grid: two 8 px cells plus half a cell (20 px) up and left of the aim
            // point on screen.
            gridScreenX[0] = toScreenX(aimTarget[0]) - scrollX - (8 << 1) - 8 / 2;
            gridScreenY[0] = toScreenY(aimTarget[1]) - scrollY - (8 << 1) - 8 / 2;
            int cell = 0;
            int screenY = gridScreenY[0];
            for (int gridX = 0; gridX < 6; gridX++) {
                int screenX = gridScreenX[0];
                int gridY = 0;
                while (gridY < 6) {
                    // Grid points are 8 px apart, centred two cells before the aim point. '+'
                    // binds before '<<', so this is (centre + offset) * 8.
                    int pixelX = gridCenterX + (gridX - 2) << 3;
                    int pixelY = gridCenterY + (gridY - 2) << 3;
                    int tileX = pixelX >> 4;
                    int tileY = pixelY >> 4;
                    int tileIndex = tileX + tileY * mapWidth;
                    int flow;
                    if (pixelX >= 0 && pixelY >= 0 && tileX < mapWidth && tileY < mapHeight) {
                        int tile = tileMap[tileIndex] & 0xffff;
                        // Tile 65535 is an empty cell. tileMasks holds 16 row shorts per tile,
                        // with bit 15 the leftmost pixel. A set bit means no flow is read at that
                        // pixel.
                        if (tile != 65535
                                && (tileMasks[(tile << 4) + (pixelY & 0xf)] & 32768 >> (pixelX & 0xf)) == 0) {
                            // flowVectors holds three ints per entry, and only the first two (x,
                            // y) are read. Grid codes are bits: 1 is +y, 2 is -y, 4 is +x, 8 is
                            // -x, and diagonals combine them (5, 6, 9, 10).
                            int vectorIndex = tileFlowIndex[tile] * 3;
                            if (vectorIndex < 0 || vectorIndex > flowVectors.length) {
                                flow = 0;
                            } else {
                                int vectorX = flowVectors[vectorIndex];
                                int vectorY = flowVectors[vectorIndex + 1];
                                if (vectorX < 0) {
                                    flow = vectorY < 0 ? 10 : vectorY == 0 ? 8 : 9;
                                } else if (vectorX != 0) {
                                    flow = vectorY < 0 ? 6 : vectorY == 0 ? 4 : 5;
                                } else if (vectorY < 0) {
                                    flow = 2;
                                } else if (vectorY != 0) {
                                    flow = 1;
                                } else {
                                    flow = 0;
                                }
                            }
                        } else {
                            flow = 0;
                        }
                    } else {
                        flow = 0;
                    }
                    gridFlow[gridX + gridY * 6] = flow;
                    gridHeights[gridX + gridY * 6] = 1000;
                    // Screen coordinates are stored in loop order, cell = outer*6 + inner. Screen
                    // X advances with the inner loop and screen Y with the outer one.
                    gridScreenX[cell] = screenX;
                    screenX += 8;
                    gridScreenY[cell] = screenY;
                    gridY++;
                    cell++;
                }
                screenY += 8;
            }
            // Index 14 is cell (2,2), the one under the aim point. Every height is measured
            // relative to it, so it is 0. The 1000 set on the other cells is overwritten below.
            gridHeights[14] = 0;
            for (int gridX = 0; gridX < 6; gridX++) {
                for (int gridY = 0; gridY < 6; gridY++) {
                    int cellIndex = gridX + gridY * 6;
                    if (gridX == 2 && gridY == 2) {
                        gridColors[cellIndex] = lookup(gridHeights[gridX + gridY * 6]);
                    } else {
                        // The walk toward the centre is L-shaped. It steps along the cell's own
                        // row to column 2, then along column 2 to row 2. Each crossed cell with
                        // flow along the step changes the height by 5. For example, cell (4,2)
                        // with +x flow (bit 4) in cells 3 and 2... stops before 2, so only cells 3
                        // and 2's neighbour check count, giving -5 per flowing cell.
                        int walkY = gridY;
                        int walkX = gridX;
                        int stepX = sign(gridX - 2);
                        int stepY = sign(walkY - 2);
                        short height = 0;
                        for (; stepX != 0 && stepX * (walkX - 2) > 0; walkX -= stepX) {
                            if ((gridFlow[walkX - stepX + walkY * 6] & 4) > 0) {
                                if (stepX > 0) {
                                    height -= 5;
                                } else if (stepX < 0) {
                                    height += 5;
                                }
                            }
                            if ((gridFlow[walkX - stepX + walkY * 6] & 8) > 0) {
                                if (stepX > 0) {
                                    height += 5;
                                } else if (stepX < 0) {
                                    height -= 5;
                                }
                            }
                        }
                        for (; stepY != 0 && stepY * (walkY - 2) > 0; walkY -= stepY) {
                            if ((gridFlow[walkX + (walkY - stepY) * 6] & 1) > 0) {
                                if (stepY > 0) {
                                    height -= 5;
                                } else if (stepY < 0) {
                                    height += 5;
                                }
                            }
                            if ((gridFlow[walkX + (walkY - stepY) * 6] & 2) > 0) {
                                if (stepY > 0) {
                                    height += 5;
                                } else if (stepY < 0) {
                                    height -= 5;
                                }
                            }
                        }
                        gridHeights[cellIndex] = height;
                        gridColors[cellIndex] = lookup(gridHeights[gridX + gridY * 6]);
                    }
                }
            }
            if (gameState == 0) {
                for (int row = 0; row < 6; row++) {
                    for (int column = 0; column < 5; column++) {
                        int from = row * 6 + column;
                        int to = from + 1;
                        graphics.setColor(gridColors[from]);
                        graphics.drawLine(gridScreenX[from], gridScreenY[from], gridScreenX[to], gridScreenY[to]);
                    }
                }
                for (int column = 0; column < 6; column++) {
                    for (int row = 0; row < 5; row++) {
                        int from = column + row * 6;
                        int to = from + 6;
                        graphics.setColor(gridColors[from]);
                        graphics.drawLine(gridScreenX[from], gridScreenY[from], gridScreenX[to], gridScreenY[to]);
                    }
                }
            }
            // Moving dots show the flow direction along the grid lines.
            if (gameState == 0) {
                int current = 0;
                graphics.setColor(-1);
                int row = 0;
                while (row < 6) {
                    int column = 0;
                    while (column < 5) {
                        int next = current + 1;
                        if ((gridFlow[current] & 0xc) != 0) {
                            int weightNext;
                            int weightCurrent;
                            if ((gridFlow[current] & 4) != 0) {
                                // Dot position is a 16.16 blend between the two grid points. It
                                // advances 1000/65536 of a cell per flowTick, about 66 ticks per
                                // pass. Bit 4 runs it current-to-next and bit 8 the other way.
                                weightNext = 1000 * flowTick % 65536;
                                weightCurrent = 65536 - weightNext;
                            } else {
                                weightCurrent = 1000 * flowTick % 65536;
                                weightNext = 65536 - weightCurrent;
                            }
                            int dotX = weightCurrent * gridScreenX[current] + weightNext * gridScreenX[next] >> 16;
                            int dotY = weightCurrent * gridScreenY[current] + weightNext * gridScreenY[next] >> 16;
                            graphics.drawLine(dotX - 1, dotY, dotX, dotY);
                        }
                        column++;
                        current++;
                    }
                    row++;
                    // Skips the last point of each row: six points give only five horizontal
                    // segments.
                    current++;
                }
                for (int column = 0; column < 6; column++) {
                    for (int row2 = 0; row2 < 5; row2++) {
                        int from = column + row2 * 6;
                        int to = from + 6;
                        if ((gridFlow[from] & 3) != 0) {
                            int weightNext;
                            int weightCurrent;
                            if ((gridFlow[from] & 1) != 0) {
                                weightNext = 1000 * flowTick % 65536;
                                weightCurrent = 65536 - weightNext;
                            } else {
                                weightCurrent = 1000 * flowTick % 65536;
                                weightNext = 65536 - weightCurrent;
                            }
                            int dotX = weightCurrent * gridScreenX[from] + weightNext * gridScreenX[to] >> 16;
                            int dotY = weightCurrent * gridScreenY[from] + weightNext * gridScreenY[to] >> 16;
                            graphics.drawLine(dotX, dotY - 1, dotX, dotY);
                        }
                    }
                }
            }
        }

        // Aim preview: an arc for normal surfaces, a straight line otherwise.
        if (surface != 4 && !isBlockedType(surface)) {
            if (gameState == 0 || gameState == 2) {
                int colorPhase = 3 - (frameTick & 3);
                if (cacheNoWrap) {
                    colorPhase = 0;
                }
                int baseX = 0 - toScreenX(cameraPos[0]);
                int baseY = 0 - toScreenY(cameraPos[1]);
                int lastX = baseX + toScreenX(aimOrigin[0]);
                int lastY = baseY + toScreenY(aimOrigin[1]);
                int deltaX = aimTarget[0] - aimOrigin[0];
                int deltaY = aimTarget[1] - aimOrigin[1];
                // Angles are stored in tenths of a degree and converted to a 4096-step circle: 450
                // (45.0) becomes 512.
                int angle = (aimAngles[selectedWeapon] << 12) / 3600;
                int arcHeight = (int) sqrt((long) deltaX * deltaX + (long) deltaY * deltaY >> 16) * sin(angle)
                        / (cos(angle) * 2) >> 8;
                for (int step = 0; step <= 32; step++) {
                    int pointX = baseX + toScreenX(aimOrigin[0] + (deltaX * step >> 5));
                    // step*64 runs from 0 to 2048, half of that circle, so the arc lifts from the
                    // origin and comes back down at the target.
                    int pointY = baseY + toScreenY(aimOrigin[1] + (deltaY * step >> 5)) - (arcHeight * sin(step << 11 >> 5) >> 12);
                    // Colors alternate every two of the 32 segments. Starting from frameTick makes
                    // the stripes march each frame, and cacheNoWrap holds them still.
                    int color = (colorPhase & 2) != 0 ? 16776994 : 7842304;
                    graphics.setColor(color);
                    colorPhase++;
                    graphics.drawLine(lastX, lastY, pointX, pointY);
                    lastX = pointX;
                    lastY = pointY;
                }
            }
        } else if (gameState == 0) {
            graphics.setColor(16711680);
            graphics.drawLine(originX, originY, targetX, targetY);
        }

        boolean showLabel = gameState == 17 || gameState == 19 || gameState == 48;
        for (int player = 0; player < 2; player++) {
            // Other players are drawn with frame 1. The current player's frame 0 marker appears
            // only outside state 0.
            if (currentPlayer != player && lookup(player) != 4 && !isPlayerOut(player)) {
                int otherX = toScreenX(playerX[player]) - scrollX;
                int otherY = toScreenY(playerY[player]) - scrollY;
                sprites[18].drawFrame(graphics, 1, otherX, otherY, 0, 0, 0);
            }
        }
        int markerX = toScreenX(playerPos[0]) - scrollX;
        int markerY = toScreenY(playerPos[1]) - scrollY;
        if (gameState != 0) {
            sprites[18].drawFrame(graphics, 0, markerX, markerY, 0, 0, 0);
        }
        if (showLabel) {
            if (gameState == 17) {
                labelFont.setPalette(--labelBlinkCounter % 2);
            }
            if (!isHidden(playerPos)) {
                String name = getPlayerName(currentPlayer);
                int anchor = 17;
                SpriteSheet font = labelFont;
                // measure stores its result in the shared SpriteSheet.lastWidth, so that width
                // must be read straight after the call.
                font.measure(name);
                int halfWidth = SpriteSheet.lastWidth / 2;
                int labelX = markerX;
                int labelY = markerY + 8;
                if (markerX + halfWidth > 312) {
                    labelX = 312;
                    anchor = 24;
                } else if (markerX - halfWidth < 4) {
                    labelX = 4;
                    anchor = 20;
                }
                if (markerY < 238 && labelY + font.getHeight() > 238) {
                    // Anchor bits as in Graphics: 17 is TOP|HCENTER, 24 is TOP|RIGHT, 20 is
                    // TOP|LEFT. Near the bottom edge TOP and VCENTER are cleared and BOTTOM set,
                    // so the label sits above the marker instead.
                    anchor = anchor & ~0x10 & ~2 | 0x20;
                    labelY = markerY - 8;
                }
                // -1 marks a marker outside the screen, and the label is then skipped.
                if (markerY > 240 || markerY < 0 || markerX > 320 || markerX < 0) {
                    labelY = -1;
                }
                if (labelY != -1) {
                    // Outline first, then the text on top.
                    font.setPalette(1);
                    font.drawString(graphics, name, labelX - 1, labelY, anchor);
                    font.drawString(graphics, name, labelX, labelY - 1, anchor);
                    font.drawString(graphics, name, labelX + 1, labelY, anchor);
                    font.drawString(graphics, name, labelX, labelY + 1, anchor);
                    font.setPalette(0);
                    font.drawString(graphics, name, labelX, labelY, anchor);
                }
            }
            // labelFont is left on palette 1 after the label pass.
            labelFont.setPalette(1);
        }

        if (gameState == 0) {
            String surfaceName = isBlockedType(surface) ? getText(152) : getText(95 + surfaceTextIndex(surface));
            boolean highlight = surface == 4 || isBlockedType(surface) || aimInvalid;
            if (highlight) {
                drawIcon(2, graphics, targetX, targetY);
                if (aimInvalid) {
                    surfaceName = getText(163);
                }
            } else {
                int pixelX = aimTarget[0] >> 16;
                int pixelY = aimTarget[1] >> 16;
                int tileX = pixelX >> 4;
                int tileY = pixelY >> 4;
                int tileIndex = tileX + tileY * mapWidth;
                int icon;
                if (pixelX >= 0 && pixelY >= 0 && tileX < mapWidth && tileY < mapHeight) {
                    int tile = tileMap[tileIndex] & 0xffff;
                    if (tile != 65535
                            && (tileMasks[(tile << 4) + (pixelY & 0xf)] & 32768 >> (pixelX & 0xf)) == 0) {
                        int vectorIndex = tileFlowIndex[tile] * 3;
                        if (vectorIndex < 0 || vectorIndex > flowVectors.length) {
                            icon = 11;
                        } else {
                            int vectorX = flowVectors[vectorIndex];
                            int vectorY = flowVectors[vectorIndex + 1];
                            // These icon numbers are a separate table from the grid's bit codes.
                            // 11 stands for no flow.
                            if (vectorX < 0) {
                                icon = vectorY < 0 ? 10 : vectorY == 0 ? 8 : 6;
                            } else if (vectorX != 0) {
                                icon = vectorY < 0 ? 9 : vectorY == 0 ? 7 : 5;
                            } else if (vectorY < 0) {
                                icon = 4;
                            } else if (vectorY != 0) {
                                icon = 1;
                            } else {
                                icon = 11;
                            }
                        }
                    } else {
                        icon = 11;
                    }
                } else {
                    icon = 11;
                }
                if (icon >= 0) {
                    drawIcon(icon, graphics, targetX, targetY);
                }
            }
            String weaponName = getText(105 + selectedWeapon);
            infoFont.measure(surfaceName);
            int halfWidth = SpriteSheet.lastWidth / 2;
            int textX = targetX;
            int anchor = 17;
            if (textX + halfWidth > 312) {
                textX = 312;
                anchor = 24;
            } else if (textX - halfWidth < 4) {
                textX = 4;
                anchor = 20;
            }
            infoFont.setPalette(0);
            // The weapon name goes one text line plus 6 px below the surface name.
            infoFont.drawString(graphics, weaponName, textX, targetY + 37 + SpriteSheet.lineHeight + 6, anchor);
            if (highlight) {
                infoFont.setPalette(1);
            }
            infoFont.drawString(graphics, surfaceName, textX, targetY + 37, anchor);
        }

        // Side panel slides in (state 1) and out (state 3).
        if (isHumanPlayer(currentPlayer)) {
            switch (panelState) {
                case 1:
                    // The panel slides a quarter of its width per frame. A width of 80 moves 20
                    // px. It stops at x 318, waits in state 2 for 6 frames, and on the way out
                    // stops fully off screen at 320 + width.
                    panelX -= panelWidth >> 2;
                    if (panelX < 318) {
                        panelX = 318;
                        panelState = 2;
                        panelDelay = 6;
                    }
                    break;
                case 3:
                    panelX += panelWidth >> 2;
                    if (panelX > 320 + panelWidth) {
                        panelX = 320 + panelWidth;
                        panelState = 0;
                    }
                    break;
                default:
                    break;
            }
            drawPanel(graphics, panelX, 71);
        }

        if (gameState == 5) {
            // Particles: 8 ints each.
            for (int particle = 0; particle < 32; particle++) {
                if (particles[(particle << 3) + 1] == 1) {
                    if (particles[(particle << 3) + 2] == 1) {
                        int particleX = ((particles[(particle << 3) + 4] >> 16) << 4) / 16;
                        int particleY = ((particles[(particle << 3) + 5] >> 16) << 4) / 16;
                        drawIcon(particles[(particle << 3) + 3], graphics, particleX - scrollX, particleY - scrollY);
                        if (isAnimationDone(particles[(particle << 3) + 3])) {
                            particles[(particle << 3) + 2] = 0;
                        }
                    }
                }
            }
            if (trajectoryIndex < trajectoryLength) {
                int[] point = trajectory[trajectoryIndex];
                // Shadow is offset from the ball by half the height sideways and the full height
                // downward (16.16 units).
                int leanX = -(point[2] >> 1);
                int lift = point[2];
                int shadowX = toScreenX(point[0] - leanX) - scrollX;
                int shadowY = toScreenY(point[1] + lift) - scrollY;
                int ballX = toScreenX(point[0]) - scrollX;
                int ballY = toScreenY(point[1]) - scrollY;
                int height = point[2] >> 16 >> 1;
                int trailStart = trajectoryIndex - 24;
                if (trailStart < 0) {
                    trailStart = 0;
                }
                int current = trajectoryIndex;
                if (inputX == 0 && inputY == 0) {
                    if (trailFade > 0) {
                        trailFade--;
                    }
                } else if (trailFade < 10) {
                    trailFade++;
                }
                // trailFade rises to 10 while steering input is held and decays when it is
                // released, blending the trail toward palette entry 5.
                int tailColor = blendColor(10, trailTailColors[trailColorIndex], trailTailColors[5], trailFade);
                int headColor = blendColor(10, trailHeadColors[trailColorIndex], trailHeadColors[5], trailFade);
                int steps = current - trailStart <= 0 ? 1 : current - trailStart;
                int red = headColor & 0xff0000;
                // Channels are kept at the same 16-bit fixed scale: red is already at bits 16..23,
                // and green and blue are shifted up to match. Per-segment steps then keep their
                // fractions. steps is at least 1 to avoid dividing by zero.
                int redStep = (red - (tailColor & 0xff0000)) / steps;
                int green = (headColor & 0xff00) << 8;
                int greenStep = (green - ((tailColor & 0xff00) << 8)) / steps;
                int blue = (headColor & 0xff) << 16;
                int blueStep = (blue - ((tailColor & 0xff) << 16)) / steps;
                // Trail fades from the head color to the tail color.
                for (int segment = current - 2; segment > trailStart; segment--) {
                    graphics.setColor(red - (current - 1 - segment) * redStep >> 16 & 0xff,
                            green - (current - 1 - segment) * greenStep >> 16 & 0xff,
                            blue - (current - 1 - segment) * blueStep >> 16 & 0xff);
                    int fromY = toScreenY(trajectory[segment + 2][1]) - scrollY;
                    int toY = toScreenY(trajectory[segment][1]) - scrollY;
                    int fromX = toScreenX(trajectory[segment + 2][0]) - scrollX;
                    int toX = toScreenX(trajectory[segment][0]) - scrollX;
                    if (segment > trailStart) {
                        graphics.drawLine(fromX, fromY, toX, toY);
                        graphics.drawLine(fromX + 1, fromY + 1, toX, toY);
                        graphics.drawLine(fromX + 1, fromY - 1, toX, toY);
                        graphics.drawLine(fromX - 1, fromY + 1, toX, toY);
                        graphics.drawLine(fromX - 1, fromY - 1, toX, toY);
                    }
                }
                if (point[2] >> 16 > 0 && trajectoryIndex < ballEndIndex) {
                    drawFrame(graphics, 38, shadowX, shadowY);
                } else if (trajectoryIndex < ballEndIndex) {
                    drawFrame(graphics, 39, ballX + 1, ballY + 1);
                }
                if (trajectoryIndex < ballEndIndex) {
                    // Apparent size grows with height: h=10 gives 125, h=25 gives 200. h must stay
                    // below 50, since at 50 the divisor is zero.
                    int scale = 100 + height * 100 / (50 - height);
                    if (ballSpinEnd == 0 || trajectoryIndex < ballSpinEnd) {
                        ballFrameCycle = (ballFrameCycle + 1) % 3;
                    }
                    if (scale > 100 + ballScaleSteps * 10) {
                        scale = 100 + ballScaleSteps * 10;
                    }
                    // Three spin frames per size, with each 10% step of scale moving three frames
                    // back from 27. Scale 120 gives base 21.
                    ballFrameBase = 27 - (scale - 100) / 10 * 3;
                    drawFrame(graphics, ballFrameBase + ballFrameCycle, ballX, ballY);
                }
                // The camera aims at the drawn ball, its ground position lifted by its height.
                int focusX = point[0];
                int focusY = point[1] - point[2];
                // Index 0 snaps the camera. Up to cameraLeadEnd it trails three points behind at
                // speed 384, then tracks the ball at 256 until cameraFollowEnd. After that the
                // camera is left where it is.
                if (trajectoryIndex == 0) {
                    snapCamera(focusX, focusY);
                } else if (trajectoryIndex < cameraLeadEnd) {
                    int leadIndex = trajectoryIndex - 3;
                    cameraSpeed = 384;
                    if (leadIndex < 0) {
                        leadIndex = 0;
                    }
                    followCamera(trajectory[leadIndex][0], trajectory[leadIndex][1] - trajectory[leadIndex][2]);
                } else if (trajectoryIndex < cameraFollowEnd) {
                    cameraSpeed = 256;
                    followCamera(focusX, focusY);
                }
                setBallState(true, height);
            } else {
                setBallState(true, 0);
            }
        }

        if (floatingEffect != null) {
            // Position and velocity are 16.16. The effect is dropped once it leaves the world
            // vertically.
            floatingPos[0] += floatingVelocity[0];
            floatingPos[1] += floatingVelocity[1];
            int effectX = floatingPos[0] - (cameraPos[0] << 4) / 16 >> 16;
            int effectY = floatingPos[1] - (cameraPos[1] << 4) / 16 >> 16;
            floatingEffect.setPosition(effectX, effectY);
            floatingEffect.draw();
            floatingEffect.update();
            if (floatingPos[1] < 0 || floatingPos[1] > (worldHeight << 4) / 16) {
                floatingEffect = null;
            }
        }
        if (gameState == 5 && trajectoryIndex < trajectoryLength) {
            drawGauge(graphics, 246, 60);
        }
        setClip(graphics, 0, 0, 320, 240);
        drawStatus(graphics, 15, 3, 20);
        if (gameState == 48) {
            // Corner brackets.
            graphics.setColor(-56798);
            graphics.drawLine(15, 15, 30, 15);
            graphics.drawLine(15, 15, 15, 30);
            graphics.drawLine(305, 15, 290, 15);
            graphics.drawLine(305, 15, 305, 30);
            graphics.drawLine(305, 225, 290, 225);
            graphics.drawLine(305, 225, 305, 210);
            graphics.drawLine(15, 225, 30, 225);
            graphics.drawLine(15, 225, 15, 210);
        } else {
            drawStatusBar(graphics);
        }
        // The wind angle in degrees becomes tenths, then the nearest of eight 45° sectors: 100
        // gives 1225/450 = 2. The & 7 folds 360 back to 0.
        drawWindIndicator(graphics, (windAngle * 10 + 225) / 450 & 7);

        // On-screen direction pad.
        if (gameState == 5 && showDirectionPad) {
            sprites[15].drawFrame(graphics, 26, 280, 200, 0, 0, 0);
            if (inputX == 0 && inputY == 0) {
                sprites[15].drawFrame(graphics, 27, 280, 200, 0, 0, 0);
                padVerticalAnim = null;
                padHorizontalAnim = null;
                padCenterAnim = null;
            } else {
                // Frames 0 up, 1 down, 2 right, 3 left. The centre overlay uses the same index
                // plus 16, and horizontal input takes precedence over vertical.
                int verticalFrame = -1;
                if (inputY > 0) {
                    verticalFrame = 1;
                }
                if (inputY < 0) {
                    verticalFrame = 0;
                }
                int horizontalFrame = -1;
                if (inputX > 0) {
                    horizontalFrame = 2;
                }
                if (inputX < 0) {
                    horizontalFrame = 3;
                }
                int centerFrame = -1;
                if (verticalFrame != -1) {
                    centerFrame = verticalFrame;
                }
                if (horizontalFrame != -1) {
                    centerFrame = horizontalFrame;
                }
                if (centerFrame != -1) {
                    centerFrame += 16;
                    if (padCenterAnim == null) {
                        padCenterAnim = new Animation();
                        padCenterAnim.start(sprites[15], centerFrame);
                        padCenterAnim.setPosition(280, 200);
                    }
                    padCenterAnim.update();
                    // An animation that finishes while the pad is still held is recreated next
                    // frame, so it replays. Releasing the pad clears all three.
                    if (padCenterAnim.isFinished()) {
                        padCenterAnim = null;
                    } else {
                        padCenterAnim.draw();
                    }
                }
                if (verticalFrame != -1) {
                    if (padVerticalAnim == null) {
                        padVerticalAnim = new Animation();
                        padVerticalAnim.start(sprites[15], verticalFrame);
                        padVerticalAnim.setPosition(280, 200);
                    }
                    padVerticalAnim.update();
                    if (padVerticalAnim.isFinished()) {
                        padVerticalAnim = null;
                    } else {
                        padVerticalAnim.draw();
                    }
                }
                if (horizontalFrame != -1) {
                    if (padHorizontalAnim == null) {
                        padHorizontalAnim = new Animation();
                        padHorizontalAnim.start(sprites[15], horizontalFrame);
                        padHorizontalAnim.setPosition(280, 200);
                    }
                    padHorizontalAnim.update();
                    if (padHorizontalAnim.isFinished()) {
                        padHorizontalAnim = null;
                    } else {
                        padHorizontalAnim.draw();
                    }
                }
            }
        }
        drawInterface(graphics);
        drawMessages(graphics);
        if (isPanelReady() && isHumanPlayer(currentPlayer)) {
            drawPanelCursor(graphics, panelX - panelWidth / 2 + 2, 71 + panelHeight + 16);
        }
        drawPopups(graphics);
    }
}
