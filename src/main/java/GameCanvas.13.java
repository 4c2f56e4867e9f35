import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game screen.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {

    private static int[] dataTable;

    private static int screenMode;

    private static int menuIndex;

    private static SpriteSheet titleLogo, cursorSprite, bodyFont, smallFont, lifeIcon;

    private static int tickCounter;

    private static int currentHole;

    private static int phase;

    private static boolean selectionLocked;

    /** Sprite sheets */
    private static SpriteSheet[] sprites2;

    private static boolean soundOn, running, paused, endedFlag;

    private static long startTime;

    private static boolean upHeld;

    private static int[] levelScores;

    private static int gameMode, sidebarClipRow, pendingState, pendingChoice;

    private static int animTick;

    /** Index of the selected item */
    private static int selectedIndex;

    private static int[] playerPos2;

    private static int[] targetPos;

    private static byte difficulty2;

    private static int colCount;

    private static int countdown;

    private static boolean hasTarget;

    private static int stage, mapHeight;

    private static int[] targetPos2;

    private static int[][] enemyPos, enemyData;

    private static short[] altTiles;

    private static int ammoCount;

    private static int[] ballFlags;

    private static String statusText;

    private static int progress;

    private static Sprite bullets[];

    private static int funds, fundsDelta;

    private static int baseHeight;

    private static int baseSpeed;

    /** Animation tick used to blink the dial. */
    private static int blinkTick;

    private static int[] backdropPixels;

    private static int bufferCount;

    private static int tier;

    private static int bonusCount;

    private static boolean captureMode;

    private static int flashCounter;

    private static int elapsedFrames;

    private static long bestTime;

    private static long deadlineMillis;

    private static int holdTarget;

    private static boolean scrolling, isNetworkReady, isServerLinked;

    private static int[] handleBuffer;

    private static int[] fillRow;

    private static int[] rowScratch;

    private static int aimAngle;

    private static int pullX;

    private static int speedDelta;

    private static int speed;

    private static Sprite activeUnit;

    private static int[] playerPos;

    private static Image backgroundImage;

    private static boolean placementLocked;

    private static SpriteSheet buttonSprite;

    public static Graphics screenGraphics = null;

    private static int done;

    /**
     * Draws the speedometer dial at the given position.
     */
    private static void drawSpeedDial(int x, int y) {
        // A funds value of 0 hides the whole dial; 3 makes the needle fill and the label blink on
        // odd blinkTick values, and 4 to 8 add a marker arrow.
        if (funds == 0) {
            return;
        }

        int angleDeg;
        if (isGaugeActive()) {
            angleDeg = fundsDelta;
        } else {
            angleDeg = baseSpeed;
        }

        boolean blinkOff = (funds == 3 && blinkTick % 2 < 1);
        int dialFrame = 0;
        // The dial face frame depends on phase 4 and the sign of turnDirection(ammoCount); any
        // other phase always uses frame 0.
        if (phase == 4) {
            if (turnDirection(ammoCount) < 0) {
                dialFrame = 1;
            } else if (turnDirection(ammoCount) > 0) {
                dialFrame = 2;
            }
        }
        sprites2[24].drawFrame(screenGraphics, dialFrame, x, y, 0);
        // angleDeg is 16.16 fixed point; only the integer part is used, scaled to 99%, so 100 <<
        // 16 gives a needle of 99.
        final int needle = ((angleDeg >> 16) * 99) / 100;
        if (!blinkOff && needle != 0) {
            int frameIndex = sprites2[24].findFrame(3, 0);
            int width = sprites2[24].getWidth(frameIndex);
            int height = sprites2[24].getHeight(frameIndex);

            // Keep a clean copy of the dial face and restore it before filling
            if (backdropPixels == null) {
                backdropPixels = new int[width * height];
                SpriteSheet.pixels = (int[]) sprites2[24].getPixels(frameIndex);
                System.arraycopy(SpriteSheet.pixels, 0, backdropPixels, 0, width * height);
            } else {
                System.arraycopy(backdropPixels, 0, SpriteSheet.pixels, 0, width * height);
            }

            // The fill is bounded by a line from radius 40 to radius 57 around (56, 36) in frame
            // pixels.
            final int sinValue = sinDegrees(needle + 118);
            final int cosValue = cosDegrees(needle + 118);
            final int outerX = (sinValue * 57) >> 16;
            final int outerY = (cosValue * 57) >> 16;
            final int innerX = (sinValue * 40) >> 16;
            final int innerY = (cosValue * 40) >> 16;
            int[] cells;
            int startIndex;
            // lineCells is always called with its first y no larger than its second, so cells[i]
            // belongs to frame row (first y + i).
            if (outerY > innerY) {
                cells = lineCells(innerX + 56, innerY + 36, outerX + 56, outerY + 36);
                bufferCount = y + 36 + innerY;
                startIndex = (innerY + 36) * width;
                // If this clamp applies, drawRGB gets an in-range offset and a row count of 0.
                if (startIndex >= backdropPixels.length) {
                    startIndex = backdropPixels.length - 1;
                }
                for (int i = 0; i < cells.length; i++) {
                    int rowStart = innerY + 36 + i;
                    if (rowStart < height) {
                        rowStart *= width;
                        // With the outer point lower, each row is filled from column 0 up to the
                        // edge of the line.
                        for (int index = rowStart; index <= rowStart + cells[i]; index++) {
                            SpriteSheet.pixels[index] = 0xffff00;
                        }
                    }
                }
            } else {
                cells = lineCells(outerX + 56, outerY + 36, innerX + 56, innerY + 36);
                // The top row can be above the frame, so it is clamped to 0 for both the screen y
                // and the pixel offset.
                bufferCount = y + ((((outerY + 36) < 0) ? 0 : (outerY + 36)));
                startIndex = (((outerY + 36) < 0) ? 0 : (outerY + 36)) * (width);
                for (int i = 0; i < cells.length; i++) {
                    int rowStart = outerY + 36 + i;
                    if (rowStart >= 0) {
                        rowStart *= width;
                        // With the outer point higher, each row is filled from the edge of the
                        // line rightwards.
                        for (int index = rowStart + width; index >= rowStart + cells[i]; index--) {
                            SpriteSheet.pixels[index] = 0xffff00;
                        }
                    }
                }
            }
            // Repaints from the first touched row down to the bottom of the frame, offset by (1,
            // 2) on screen.
            screenGraphics.drawRGB(SpriteSheet.pixels, startIndex, width, x + 1, bufferCount + 2, width, (backdropPixels.length - startIndex) / width, true);
        }
        // The dial centre is (x + 54, y + 34). Hands use radius 54, and the angle is the needle
        // plus 24 degrees.
        final int cx = x + 54;
        final int cy = y - 20 + 54;
        final int a = needle + 24;
        final int tipX = cx - ((54 * cosDegrees(a)) >> 16);
        final int tipY = cy + ((54 * sinDegrees(a)) >> 16);
        if (isGaugeActive() || funds == 3) {
            drawArrow(tipX, tipY, a, 7, 555956, 0xffffff);
        }
        final int a2 = ((baseHeight >> 16) * 99) / 100 + 24;
        final int cr = cosDegrees(a2);
        final int sr = sinDegrees(a2);
        final int handX = cx - ((54 * cr) >> 16);
        final int handY = cy + ((54 * sr) >> 16);
        final int x3 = cx - ((42 * cr) >> 16);
        final int y3 = cy + ((42 * sr) >> 16);
        drawArrow(cx - ((48 * cr) >> 16),
                cy + ((48 * sr) >> 16), a2 - 30, 8, 0xff0000, 0);
        // Four one-pixel offsets in black, then white on top, give the hand a one-pixel black
        // outline.
        screenGraphics.setColor(0);
        screenGraphics.drawLine(handX + 1, handY, x3 + 1, y3);
        screenGraphics.drawLine(handX, handY + 1, x3, y3 + 1);
        screenGraphics.drawLine(handX - 1, handY, x3 - 1, y3);
        screenGraphics.drawLine(handX, handY - 1, x3, y3 - 1);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawLine(handX, handY, x3, y3);
        if (funds >= 4 && funds <= 8) {
            int markerValue;
            // funds 4 and 7 use a marker value of 0. Only 5, 6 and 8 read fundsDelta.
            if (funds != 6 && funds != 5 && funds != 8) {
                markerValue = 0;
            } else {
                markerValue = fundsDelta >> 16;
            }
            if (funds == 6 || funds == 4 || funds == 8
                    || funds == 5 && blinkTick % 2 < 1) {
                int a3;
                int markerX;
                int markerY;
                if (funds == 4) {
                    a3 = 24 +
                            (((fundsDelta >> 16) * 99) / 100);
                    markerX = cx - ((54 * cosDegrees(a3)) >> 16);
                    markerY = cy + ((54 * sinDegrees(a3)) >> 16);
                } else {
                    // The marker angle is markerValue * 52 / 20, so a value of 20 points at 52
                    // degrees.
                    a3 = (markerValue * 52) / 20;
                    markerX = cx - ((54 * cosDegrees(a3)) >> 16) + 4;
                    markerY = cy + ((54 * sinDegrees(a3)) >> 16) + 1;
                }

                drawArrow(markerX, markerY, a3, 7, 555956, 0xffffff);
            }
        }
        // 0x640000 is 100 in 16.16, so the label needs at least 100 on the gauge.
        if (funds >= 3 &&
                (angleDeg >= 0x640000 && !blinkOff)) {
            smallFont.setMode(0);
            smallFont.drawText(screenGraphics, getText(161), x + 8, y - 2,
                    6);
        }
    }

    /**
     * Computes Bresenham line cell positions, one x value per row.
     */
    private static int[] lineCells(int x1, int y1, int x2, int y2) {
        int length = y2 > y1 ? y2 - y1 + 1 : y1 - y2 + 1;
        int[] line = new int[length];
        int dy = y2 - y1;
        int dx = x2 - x1;
        int row = 0;
        for (int i = 0; i < length; i++) {
            line[i] = 9999;
        }
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }
        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int dy2 = dy << 1;
        int dx2 = dx << 1;
        line[0] = x1;
        line[length - 1] = x2;
        // The line is mostly horizontal, so several x values fall on one row. The largest x is
        // kept for that row.
        if (dx2 > dy2) {
            int error = dy2 - (dx2 >> 1);
            while (x1 != x2) {
                if (line[row] < x1 || line[row] == 9999) {
                    line[row] = x1;
                }
                if (error >= 0) {
                    error -= dx2;
                    row++;
                }
                x1 += stepX;
                error += dy2;
            }
        } else {
            // The line is mostly vertical. Each row is visited once and keeps the smallest x seen.
            int error = dx2 - (dy2 >> 1);
            while (y1 != y2) {
                if (line[row] > x1 || line[row] == 9999) {
                    line[row] = x1;
                }
                if (error >= 0) {
                    x1 += stepX;
                    error -= dy2;
                }
                y1 += stepY;
                row++;
                error += dx2;
            }
        }
        return line;
    }

    /**
     * Draws an arrow indicator on screen.
     */
    private static void drawArrow(final int tipX, final int tipY,
                                  final int angleDeg, final int arrowLength, final int fillColor,
                                  final int outlineColor) {
        // The two base corners lie arrowLength behind the tip at angle +30 and -30, giving a 60
        // degree head.
        final int k1 = tipX -
                ((arrowLength * cosDegrees(angleDeg + 30)) >> 16);
        final int k2 = tipY + ((arrowLength * sinDegrees(angleDeg + 30)) >> 16);
        final int l2 =
                tipX - ((arrowLength * cosDegrees(angleDeg - 30)) >> 16);
        final int l1 = tipY + ((arrowLength * sinDegrees(angleDeg - 30)) >> 16);
        screenGraphics.setColor(fillColor);
        screenGraphics.fillTriangle(tipX, tipY, k1, k2, l2, l1);
        // Passing -1 as outlineColor leaves the arrow fill-only. 0 still draws a black outline.
        if (outlineColor == -1) {
            return;
        }
        screenGraphics.setColor(outlineColor);
        screenGraphics.drawLine(tipX, tipY, k1, k2);
        screenGraphics.drawLine(tipX, tipY, l2, l1);
        screenGraphics.drawLine(k1, k2, l2, l1);
    }

    /**
     * Restarts the countdown timer with the appropriate duration.
     */
    private static void stepCountdown() {
        if (tier >= 2) {
            bonusCount = 6;
            tier = 0;
        } else if (tier == 1) {
            bonusCount = 45;
        }
    }

    /**
     * Draws the sliding HUD panel with the selected item's label and count.
     */
    private static void drawPanel(Graphics g) {
        if (tier == 3) {
            return;
        }
        final int slot = colCount;
        int offset;
        // The panel slides 20 px per tick. Tier 0 moves in from 120 px to 0, and tier 2 moves back
        // out to 120 px.
        if (tier == 2) {
            offset = 0 + ((6 - bonusCount) * 20);
        } else if (tier == 0) {
            offset = 0 + bonusCount * 20;
        } else {
            offset = 0;
        }
        int frame;
        if (slot >= 0 && slot <= 2) {
            frame = 24;
        } else {
            frame = 23;
        }
        sprites2[15].drawFrameTransformed(g, frame, 320 + offset, 230, 0, 0, 0);
        final int arrowCorner = -1;
        final int height = 22;
        final int width = 50;
        final int y = 205;
        final int x = 250 + offset;
        final int border = 0xffffff;
        final Graphics g2 = g;
        g2.setColor(border);
        g2.fillRect(x + 2, y + 2, width - 4, height - 4);
        g2.fillRect(x + 2, y, width - 4, 2);
        g2.fillRect(x, y + 2, 2, height - 4);
        g2.fillRect(x + width - 2, y + 2, 2, height - 4);
        g2.fillRect(x + 2, y + height - 2, width - 4, 2);
        // Draw rounded border
        final int shadow = 0;
        g2.setColor(shadow);
        g2.fillRect(x + 2, y, width - 4, 1);
        g2.fillRect(x, y + 2, 1, height - 4);
        g2.fillRect(x + width - 1, y + 2, 1, height - 4);
        g2.fillRect(x + 2, y + height - 1, width - 4, 1);
        buttonSprite.drawFrameTransformed(g2, 1, x, y, 0, 0, 0);
        buttonSprite.drawFrameTransformed(g2, 2, x + width, y, 0, 0, 0);
        buttonSprite.drawFrameTransformed(g2, 4, x, y + height, 0, 0, 0);
        buttonSprite.drawFrameTransformed(g2, 3, x + width, y + height, 0, 0, 0);
        if (arrowCorner == 0) {
            buttonSprite.drawFrameTransformed(g2, 5, x, y + height, 0, 0, 0);
        } else if (arrowCorner == 1) {
            buttonSprite.drawFrameTransformed(g2, 6, x + width, y + height, 0, 0, 0);
        } else if (arrowCorner == 2) {
            buttonSprite.drawFrameTransformed(g2, 0, (x + width - 20), y, 3, 0, 0);
        } else if (arrowCorner == 3) {
            buttonSprite.drawFrameTransformed(g2, 0, (x + width - 20), y + height, 1, 0, 0);
        }
        smallFont.drawText(g, getText(slot + 105), 275 + offset, y + 1, 17);
        bodyFont.setMode(0);
        bodyFont.drawText(g, "" + formatCountLabel(adjustedValue(slot)), 275 + offset,
                224, 33);
    }

    /**
     * Advances the countdown tier timer.
     */
    private static void advanceTimer() {
        if (tier == 3) {
            return;
        }
        bonusCount--;
        if (bonusCount < 0) {
            switch (tier) {
                case 0:
                    tier = 1;
                    bonusCount = 45;
                    break;
                case 1:
                    if (tier != 2) {
                        bonusCount = 6;
                        tier = 2;
                    }
                    break;
                case 2:
                    tier = 3;
                    // The maximum int keeps tier 3 from running out again in practice.
                    bonusCount = 0x7fffffff;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets pending state for switching.
     */
    private static void setPendingState(int state) {
        gameMode = state;
        elapsedFrames = 0;
        resetFlags();
        if (captureMode) {
            captureMode = false;
            clearBoardArrays();
        }
    }

    /**
     * Try to place ball at selected position.
     */
    private static void tryPlace() {
        hasTarget = false;
        if (!isFlagged(selectedIndex)) {
            final long dist = scaledDistance(
                    targetPos, targetPos2);
            if (dist <= 52000L) {
                if ((isActiveCell(selectedIndex) && !placementLocked)) {
                    copyVec3(targetPos, targetPos2);
                    ballFlags[selectedIndex] |= 0xf0000000;
                    difficulty2++;
                } else {
                    hasTarget = true;
                    flashCounter = 0;
                    countdown = 4;
                }
            }
        }
    }

    /**
     * Starts a timed hold that switches to the given page when it expires.
     */
    private static void startSequence(final int duration,
                                      final int paintPage) {
        done = 3;
        deadlineMillis = tickCounter;
        bestTime = duration;
        holdTarget = paintPage;
        elapsedFrames = 254;
        scrolling = true;
    }

    /**
     * Starts a timed hold, or switches to the held page once it has expired.
     */
    private static void handleHold(final int duration,
                                   final int holdPage,
                                   final boolean dontRepaint) {
        // bestTime of 0 means no hold is pending, and only a dontRepaint call starts one.
        if (dontRepaint && bestTime == 0L) {
            bestTime = duration;
            deadlineMillis = tickCounter;
            // holdPage -1 means the page after the current one. It must be read before
            // elapsedFrames is overwritten with 255.
            holdTarget = (holdPage != -1 ? holdPage : elapsedFrames + 1);
            elapsedFrames = 255;
        } else if (tickCounter - deadlineMillis > bestTime) {
            if (isUnset(selectedIndex)) {
                done = 0;
            }
            resetFlags();
            elapsedFrames = holdTarget;
            bestTime = 0L;
        }
    }

    /**
     * Reset selection flags.
     */
    private static void resetFlags() {
        isNetworkReady = false;
        isServerLinked = false;
    }

    /**
     * Selects the next valid ball column (for keyboard navigation).
     */
    private static void selectNext() {
        int next = colCount;
        do {
            next++;
            if (next > 10) {
                next = getMinIndex();
            }
        } while (isBlocked(next));
        setHole(next);
        advanceTowardTarget();
        stepCountdown();
    }

    /**
     * Selects the previous valid ball column (for keyboard navigation).
     */
    private static void selectPrev() {
        int previous = colCount;
        do {
            previous--;
            if (previous < getMinIndex()) {
                previous = 10;
            }
        } while (isBlocked(previous));
        setHole(previous);
        advanceTowardTarget();
        stepCountdown();
    }

    /**
     * Draws a line whose colour and alpha blend from startColor to endColor,
     * mixed pixel by pixel with the background image.
     */
    private static void drawGradientLine(final Graphics g, final int x1,
                                         final int y1, final int x2, final int y2, final int startColor, final int endColor) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx == 0 && dy == 0) {
            return;
        }
        int stepX = 1;
        int stepY = 1;
        if (dx < 0) {
            stepX = -1;
            dx = -dx;
        }
        if (dy < 0) {
            stepY = -1;
            dy = -dy;
        }
        // Colour channels in 18.14 fixed point
        final int startA = startColor >>> 24 << 14;
        final int startR = (startColor >> 16 & 0xFF) << 14;
        final int startG = (startColor >> 8 & 0xFF) << 14;
        final int startB = (startColor & 0xFF) << 14;
        final int endA = endColor >>> 24 << 14;
        final int endR = (endColor >> 16 & 0xFF) << 14;
        final int endG = (endColor >> 8 & 0xFF) << 14;
        final int endB = (endColor & 0xFF) << 14;
        if (dy < dx) {
            int x = x1;
            int y = y1;
            int error = 0;
            int dx2 = dx << 1;
            int dy2 = dy << 1;
            int alphaAcc = startA;
            int redAcc = startR;
            int greenAcc = startG;
            int blueAcc = startB;
            // inverse is 1/dx in 16.16, so each step is the channel difference divided by the
            // length. The end point (x2, y2) is never drawn.
            int inverse = 65536 / dx;
            int alphaStep = (int) ((long) (endA - startA) * inverse >> 16);
            int redStep = (int) ((long) (endR - startR) * inverse >> 16);
            int greenStep = (int) ((long) (endG - startG) * inverse >> 16);
            int blueStep = (int) ((long) (endB - startB) * inverse >> 16);
            while (x != x2) {
                // Pixels outside 336 x 272 are skipped so getRGB stays inside backgroundImage.
                if (x >= 0 && y >= 0 && x < 336 && y < 272) {
                    // Blending is done by hand against backgroundImage, not against what is
                    // already on screen. The result is drawn opaque.
                    backgroundImage.getRGB(handleBuffer, 0, 1, x, y, 1, 1);
                    int red = handleBuffer[0] >> 16 & 0xFF;
                    int green = handleBuffer[0] >> 8 & 0xFF;
                    int blue = handleBuffer[0] & 0xFF;
                    int alpha = alphaAcc >> 14;
                    int inverseAlpha = 256 - alpha;
                    // Masking with 0xFF00 divides by 256. For example, background red 200 with
                    // line red 0 at alpha 128 gives 25600, and its high byte is 100.
                    int finalColor = ((red * inverseAlpha + (redAcc >> 14 & 0xFF) * alpha & 0xFF00) << 16
                            | (green * inverseAlpha + (greenAcc >> 14 & 0xFF) * alpha & 0xFF00) << 8
                            | blue * inverseAlpha + (blueAcc >> 14 & 0xFF) * alpha & 0xFF00) >> 8;
                    g.setColor(finalColor);
                    g.drawLine(x, y, x, y);
                }
                x += stepX;
                if ((error += dy2) > dx) {
                    y += stepY;
                    error -= dx2;
                }
                alphaAcc += alphaStep;
                redAcc += redStep;
                greenAcc += greenStep;
                blueAcc += blueStep;
            }
        } else {
            int x = x1;
            int y = y1;
            int error = 0;
            int dy2 = dy << 1;
            int dx2 = dx << 1;
            int alphaAcc = startA;
            int redAcc = startR;
            int greenAcc = startG;
            int blueAcc = startB;
            int inverse = 65536 / dy;
            int alphaStep = (int) ((long) (endA - startA) * inverse >> 16);
            int redStep = (int) ((long) (endR - startR) * inverse >> 16);
            int greenStep = (int) ((long) (endG - startG) * inverse >> 16);
            int blueStep = (int) ((long) (endB - startB) * inverse >> 16);
            while (y != y2) {
                if (x >= 0 && y >= 0 && x < 336 && y < 272) {
                    backgroundImage.getRGB(handleBuffer, 0, 1, x, y, 1, 1);
                    int red = handleBuffer[0] >> 16 & 0xFF;
                    int green = handleBuffer[0] >> 8 & 0xFF;
                    int blue = handleBuffer[0] & 0xFF;
                    int alpha = alphaAcc >> 14;
                    int inverseAlpha = 256 - alpha;
                    int finalColor = ((red * inverseAlpha + (redAcc >> 14 & 0xFF) * alpha & 0xFF00) << 16
                            | (green * inverseAlpha + (greenAcc >> 14 & 0xFF) * alpha & 0xFF00) << 8
                            | blue * inverseAlpha + (blueAcc >> 14 & 0xFF) * alpha & 0xFF00) >> 8;
                    g.setColor(finalColor);
                    g.drawLine(x, y, x, y);
                }
                y += stepY;
                if ((error += dx2) > dy) {
                    x += stepX;
                    error -= dy2;
                }
                alphaAcc += alphaStep;
                redAcc += redStep;
                greenAcc += greenStep;
                blueAcc += blueStep;
            }
        }
    }

    /**
     * Fills a rectangle with the given colour and alpha, drawn in strips of
     * 40 rows.
     */
    private static void fillBand(
            final Graphics g,
            final int x,
            final int y,
            final int width,
            final int h,
            final int color,
            final int aa) {
        // fillRow must hold at least 12800 = 320 * 40 ints: one 40-row strip at scan length 320.
        // Because of that, width must not exceed 320.
        for (int j = 0; j < 12800; ++j) {
            fillRow[j] = aa << 24 | color
                    & 0xFFFFFF;
        }
        for (int i = 0; i < h; i += 40) {
            // The last strip covers only the rows left over, so h does not need to be a multiple
            // of 40.
            if (i + 40 > h) {
                drawRgbPixels(g, fillRow, 0, 320,
                        x, y + i, width, h - i, true);
            } else {
                drawRgbPixels(g, fillRow, 0, 320,
                        x, y + i, width, 40, true);
            }
        }
    }

    /**
     * Fills a rectangle with the given colour at an alpha of 0x9F.
     */
    private static void fillShade(
            final Graphics g,
            final int x,
            final int y,
            final int width,
            final int h,
            final int col,
            final int alpha) {
        // rowScratch is shared with the bar and band fills and only ever grows.
        if (rowScratch != null) {
            if (rowScratch.length < width * h) {
                rowScratch = new int[width * h];
            }
        } else {
            rowScratch = new int[width * h];
        }

        for (int i = 0; i < width * h; i++) {
            // col is OR'ed under alpha 0x9F, so its top byte must be 0 or it changes the alpha.
            rowScratch[i] = 0x9f << 24 | col;
        }
        g.drawRGB(rowScratch, 0, width, x, y, width, h, true);
    }

    /**
     * Draws a 9-row bar blending horizontally from endColor to startColor.
     */
    private static void drawGradientBar(
            final Graphics g,
            final int x,
            final int y,
            final int width,
            final int h,
            final int startColor,
            final int endColor) {
        if (rowScratch != null) {
            if (rowScratch.length < width * 9) {
                rowScratch = new int[width * 9];
            }
        } else {
            rowScratch = new int[width * 9];
        }

        final int startA = startColor >>> 24;
        final int startR = startColor >> 16 & 0xFF;
        final int startG = startColor >> 8 & 0xFF;
        final int startB = startColor & 0xFF;

        final int endA = endColor >>> 24;
        final int endR = endColor >> 16 & 0xFF;
        final int endG = endColor >> 8 & 0xFF;
        final int endB = endColor & 0xFF;

        for (int column = 0; column < width; ++column) {
            // The weight runs from 0 to 255 across the bar, for example 128 at column 50 of 100.
            // Column 0 is endColor scaled by 255/256, and startColor is only approached at the
            // right edge.
            final int weight = ((column << 8)) / width;
            final int alpha = startA * weight + endA * (255 - weight) >> 8;
            final int red = startR * weight + endR * (255 - weight) >> 8;
            final int green = startG * weight + endG * (255 - weight) >> 8;
            final int blue = startB * weight + endB * (255 - weight) >> 8;
            final int color =
                    (alpha << 24) | (red << 16) |
                            (green << 8) | blue;
            for (int index = column; index < width * 9; index += width) {
                rowScratch[index] = color;
            }
        }
        g.drawRGB(rowScratch, 0, width, x, y, width, 9, true);
    }

    /**
     * Draws a 66-row white band at the left edge that fades from alpha 96 to
     * transparent.
     */
    private static void drawFadeBand(
            final Graphics g,
            final int x,
            final int y,
            final int width,
            final int h,
            final int startA,
            final int endA) {
        if (rowScratch != null) {
            if (rowScratch.length < width * 66) {
                rowScratch = new int[width * 66];
            }
        } else {
            rowScratch = new int[width * 66];
        }

        for (int j = 0; j < 66; j++) {
            // Row 0 gets alpha 96 * 255 >> 8 = 95, and row 65 (weight 252) gets alpha 1. The
            // colour stays near white (254).
            final int weight = ((j << 8)) / 66;
            final int blendedA = weight * 0
                    + 96 * (255 - weight) >> 8;
            final int blendedR = weight * 0
                    + 255 * (255 - weight) >> 8;
            final int blendedG = weight * 0
                    + 255 * (255 - weight) >> 8;
            final int blendedB = weight * 0
                    + 255 * (255 - weight) >> 8;
            final int color = blendedA << 24 |
                    blendedR << 16 | blendedG << 8 | blendedB;
            final int offset = j * width;
            for (int i = 0; i < width; ++i) {
                rowScratch[i + offset] = color;
            }
        }
        g.drawRGB(rowScratch, 0, width, 0, y, width, 66, true);
    }

    /**
     * Returns half the distance between two positions.
     */
    private static int halfDistance(final int[] a, final int[] b) {
        // The longs keep the squared 16.16 differences from overflowing int.
        final long dx = a[0] - b[0];
        final long dy = a[1] - b[1];
        return (int) (sqrtLong(dx * dx + dy * dy) >> 1);
    }

    /**
     * Clamps the position to the map bounds; when clamped, stops the motion
     * and recomputes distance and angle.
     */
    private static boolean clampCamera() {
        boolean clamped = false;
        if (playerPos[0] < 0) {
            playerPos[0] = 0;
            clamped = true;
        }
        if (playerPos[1] < 0) {
            playerPos[1] = 0;
            clamped = true;
        }
        // Coordinates are 16.16, so the clamp keeps the position one whole unit inside stage and
        // mapHeight, strictly below the limit.
        if (playerPos[0] >= stage) {
            playerPos[0] = stage - (1 << 0x10);
            clamped = true;
        }
        if (playerPos[1] >= mapHeight) {
            playerPos[1] = mapHeight - (1 << 0x10);
            clamped = true;
        }
        // After a clamp, the motion is stopped and speed and aimAngle are recomputed from the
        // clamped position.
        if (clamped) {
            pullX = 0;
            speedDelta = 0;
            speed = halfDistance(targetPos, playerPos);
            aimAngle = angleOf(playerPos[0] -
                            playerPos2[0],
                    playerPos[1] - playerPos2[1]);
        }
        return clamped;
    }
}
