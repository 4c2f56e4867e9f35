import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] pixelBuffer;
    private static int stateTimer;
    private static int stateStep;
    private static int stateIndex;
    private static int stateValue;
    private static SpriteSheet carSprite2;
    private static SpriteSheet enemySheet;
    private static SpriteSheet titleFont;
    private static SpriteSheet bodyFont;
    private static SpriteSheet labelFont;
    private static SpriteSheet bulletSheet;
    private static int tickCounter;
    private static int frameCount;
    private static int selectionCount;
    private static int scrollX;
    private static int scrollY;
    private static int[] workValues;
    private static SpriteSheet[] sprites2;
    private static boolean ready;
    private static boolean active;
    private static boolean visible;
    private static long lastTick;
    private static int[] scratchValues;
    private static int waitFrames;
    private static boolean paused;
    private static int[] modeFlags;
    private static int levelIndex;
    private static int[][] tileGrid;
    private static int selectedIndex;
    private static int[] playerPos2;
    private static int[] targetPos;
    private static int colCount;
    private static int levelTime;
    private static int shotCount;
    private static int turnCount;
    private static int[] targetPos2;
    private static int[][] eventData;
    private static int[][] eventLinks;
    private static int controlMode;
    private static int mapWidth;
    private static int mapHeight2;
    private static short[] heightSamples;
    private static int menuState;
    private static int[] cameraLook;
    private static int[] normalY;
    private static int[] deltaVec;
    private static int[] aimVector;
    private static SpriteSheet infoLayer;
    private static int[][] pathNodes;
    private static int pathIndex;
    private static int bonusCount;
    private static int angleResult;
    private static Sprite[] bullets;
    private static int funds;
    private static int dirtyFlags;
    private static boolean overviewActive;
    private static int[] lineStartX;
    private static int[] lineStartY;
    private static int[] lineEndX;
    private static int[] lineEndY;
    private static int hoverX;
    private static int hoverLevel;
    private static int hoverY;
    private static int projectedX;
    private static int projectedY;
    private static int shotPhase;
    private static int shotAngle;
    private static int aimAngle;
    private static int targetAngle;
    private static int pullX;
    private static int speedDelta;
    private static int speed;
    private static int[] activeIndices;
    private static int activeCount2;
    private static int activeTotal;
    private static int[] cameraTarget;
    private static int[] cameraEye;
    private static int[] bulletX;
    private static SpriteSheet carSprite;
    private static Sprite ballNode;
    private static int[] playerPos;
    private static int[] aimBase;
    private static int fadeLevel;
    private static Sprite hitAnimator;
    private static Sprite cursorSprite;
    private static Sprite cancelButton;
    private static int[] curveTable;
    private static Graphics backBuffer;
    private static int pulseStep;
    private static boolean attackMode;
    private static boolean allowInput;
    private static int rotationStep;
    private static int lastSteer;
    private static int lastHeading;
    private static boolean collided;
    private static byte[] gridFlags;
    private static int[][] curvePoints;
    private static int curveStart;
    private static int alertCount;
    private static boolean canShoot;
    private static int activeEvent;
    private static boolean moved;
    private static boolean projectionDone;
    private static boolean pendingReset;
    private static int resetIndex;
    private static boolean forceRefresh;
    private static int[] rectCounts;
    private static Graphics backBuffer3;
    private static int cameraSpeed;
    private static boolean bonusSpawned;


    private static void drawStatusText(Graphics graphics, int x, int y, int anchor)
    {
        String label = null;
        String altLabel = null;
        if (menuState != 2 && (menuState >= 52 || menuState == 19 || controlMode != 2))
        {
            if (menuState == 48)
            {
                label = getText(173);
                y -= 3;
            }
        }
        else
        {
            int distance = distanceBetween(targetPos, targetPos2);
            // 17 is TOP | HCENTER. With this anchor only the main label is drawn.
            if (17 == anchor)
            {
                label = formatCountLabel(distance);
            }
            else if (controlMode == 2)
            {
                altLabel = formatCountLabel(distance);
            }
            else
            {
                altLabel = formatCountLabel(distance);
            }
        }

        labelFont.setStyle(0);
        if (17 == anchor)
        {
            if (label != null)
            {
                labelFont.drawString(graphics, label, x, y, anchor);
            }
        }
        else
        {
            if (label != null)
            {
                labelFont.drawString(graphics, label, x, y, anchor);
            }

            if (altLabel != null)
            {
                labelFont.drawString(graphics, altLabel, x, y, anchor);
            }
        }
    }

    private static void centerCamera(int focusX, int focusY)
    {
        // 16.16 fixed point, offset by half the 320x240 screen
        int left = focusX - 10485760;
        int top = focusY - 7864320;
        if (left < 0)
        {
            left = 0;
        }

        // Shift binds looser than subtraction, so this is (16 * mapWidth - 320) << 16. For
        // example, a 40-tile map allows a left edge up to 320 px.
        int maxLeft = 16 * mapWidth - 320 << 16;
        if (left > maxLeft)
        {
            left = maxLeft;
        }

        if (top < 0)
        {
            top = 0;
        }

        int maxTop = 16 * mapHeight2 - 240 << 16;
        if (top > maxTop)
        {
            top = maxTop;
        }

        initPos(0, left >> 16, 1, fadeLevel);
        advancePosition(0);
        initPos(1, top >> 16, 1, fadeLevel);
        advancePosition(1);
        // The position produced by the two calls is converted back to 16.16 fixed point.
        aimBase[0] = getPos(0) << 16;
        aimBase[1] = getPos(1) << 16;
    }

    private static void drawTitleBar(Graphics graphics)
    {
        if (!isUnset(selectedIndex) && !isFlagged(selectedIndex))
        {
            // The clip is reset to the full screen so an earlier clip cannot cut off the bar.
            setClipRect(graphics, 0, 0, 320, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 34);
            graphics.setColor(0xFFFF);
            graphics.fillRect(0, 32, 320, 2);
            // The title alternates between two texts every 24 ticks, a 48-tick cycle.
            String title = tickCounter % 48 < 24 ? new StringBuffer().append(getText(429)).append(" ").append(getText(168)).toString() : getText(171);
            bodyFont.setStyle(1);
            bodyFont.drawString(graphics, title, 160, 17, 3);
        }
        else
        {
            return;
        }
    }

    private static void drawSpriteCentered(Graphics graphics, int frame, int x, int y)
    {
        // Frames below 38 are centred on (x, y). Higher frames use (x, y) as their top-left
        // corner.
        if (frame < 38)
        {
            int width = carSprite.frameWidth(frame);
            int height = carSprite.frameHeight(frame);
            carSprite.drawFrame(graphics, frame, x - (width >> 1), y - (height >> 1), 0, 0, 0);
        }
        else
        {
            carSprite.drawFrame(graphics, frame, x, y, 0, 0, 0);
        }
    }

    private static int colorForValue(short value)
    {
        if (value == 0)
        {
            return 10420121;
        }
        else
        {
            return value > 0 ? 16751449 : 6010367;
        }
    }

    private static void initRound(boolean resetAim)
    {
        bonusSpawned = false;
        cameraSpeed = 4;
        if (isWaterAt(playerPos2))
        {
            resetSelection(true);
            collided = false;
            modeFlags[0] &= ~1;
            hitAnimator = null;
            pullX = 0;
            speedDelta = 0;
            attackMode = false;
            shotPhase = 0;
            if (getSizeClass(colCount) != 1)
            {
                setActiveItem(findDefaultItem());
            }

            int angle = angleOf(playerPos[0] - playerPos2[0], playerPos[1] - playerPos2[1]);
            shotAngle = angle;
            aimAngle = angle;
            targetAngle = angle;
            overviewActive = true;
            int sin = sinFixed(shotAngle);
            int cos = cosFixed(shotAngle);
            int groundHeight = sampleHeight(playerPos2[0], playerPos2[1]);
            // Sin and cos are 12-bit fixed point (4096 means 1.0), so the 16.16 distance is
            // multiplied as a long: 131072000 * 4096 would overflow an int. The target sits 2000
            // units ahead of the player, and the eye sits 24 units behind it and 15 units above
            // the ground.
            cameraTarget[0] = playerPos2[0] + (int) (131072000L * cos >> 12);
            cameraTarget[1] = playerPos2[1] - (int) (131072000L * sin >> 12);
            cameraTarget[2] = groundHeight;
            cameraEye[0] = playerPos2[0] - (int) (1572864L * cos >> 12);
            cameraEye[1] = playerPos2[1] + (int) (1572864L * sin >> 12);
            cameraEye[2] = groundHeight + 983040;
            buildLookAt(bulletX, cameraEye, cameraTarget);

            int[] normal = normalY;
            int[] temp = deltaVec;
            int[] forward = cameraLook;
            int[] side = aimVector;
            forward[0] = cameraTarget[0] - cameraEye[0];
            forward[1] = cameraTarget[1] - cameraEye[1];
            forward[2] = cameraTarget[2] - cameraEye[2];
            // The height is cleared before normalizing, so the ground grid stays level even though
            // the eye is above the target.
            forward[2] = 0;
            normalizeVec3(forward);
            copyVec3(side, forward);
            // Angle 1024 is a quarter of the 4096-unit circle, so side becomes perpendicular to
            // forward.
            rotate2DByCosSin(side, cosFixed(1024), sinFixed(1024));

            // project a 10x40 grid of ground points in front of the player
            for (int place = 0; place < 40; ++place)
            {
                for (int row = 0; row < 10; ++row)
                {
                    int index = row + place * 10;
                    // The row offset (row - 5) plus half a step centres the 10 columns at -4.5 to
                    // 4.5 widths. place - 1 starts the grid one step behind the player. Each step
                    // is the unit vector shifted left by 3.
                    temp[0] = playerPos2[0] + (((row - 5) * side[0] << 3) + (side[0] << 3 >> 1) + ((place - 1) * forward[0] << 3));
                    temp[1] = playerPos2[1] + (((row - 5) * side[1] << 3) + (side[1] << 3 >> 1) + ((place - 1) * forward[1] << 3));
                    temp[2] = sampleHeight(temp[0], temp[1]);
                    lineEndY[index] = (short) (temp[2] >> 11);
                    // 1 only for tile type 2 at positive coordinates. Other points, including any
                    // at 0 or below, are stored as 0 and never looked up.
                    lineEndX[index] = (temp[0] > 0 && temp[1] > 0 && tileValueAt(temp[0] >> 16, temp[1] >> 16) == 2) ? 1 : 0;
                    transformPoint(normal, temp, bulletX);
                    projectPoint(temp, normal);
                    lineStartX[index] = temp[0];
                    // Projected y is rescaled by 240/320. For example, 320 becomes 240.
                    lineStartY[index] = temp[1] * 240 / 320;
                }
            }

            updateColors();
            targetPos2[2] = sampleHeight(targetPos2[0], targetPos2[1]);
            temp[0] = targetPos2[0];
            temp[1] = targetPos2[1];
            temp[2] = targetPos2[2];
            transformPoint(normal, temp, bulletX);
            projectPoint(temp, normal);
            hoverX = temp[0];
            hoverY = temp[1] * 240 / 320;
            hoverLevel = 0;
            // A point projected above y 108 or below the screen is marked off-screen with -1 in
            // both coordinates.
            if (hoverY < 108 || hoverY > 240)
            {
                hoverY = hoverX = -1;
            }

            targetPos[2] = sampleHeight(targetPos[0], targetPos[1]);
            temp[0] = targetPos[0];
            temp[1] = targetPos[1];
            temp[2] = targetPos[2];
            transformPoint(normal, temp, bulletX);
            projectPoint(temp, normal);
            projectedX = temp[0];
            projectedY = temp[1] * 240 / 320;

            activeCount2 = activeTotal;
            for (int i = 0; i < activeCount2; ++i)
            {
                int item = activeIndices[i];
                temp[0] = eventData[item][0];
                temp[1] = eventData[item][1];
                temp[2] = 262144;
                int distance = distanceBetween(playerPos2, temp);
                transformPoint(normal, temp, bulletX);
                projectPoint(temp, normal);
                eventData[item][6] = temp[0];
                eventData[item][7] = temp[1] * 240 / 320;
                int weight;
                // Type-1 events use their own distance ladder and also set hoverLevel. When
                // several are active, the last one in the list decides it.
                if (eventData[item][3] == 1)
                {
                    if (distance < 2)
                    {
                        weight = 12;
                    }
                    else if (distance < 4)
                    {
                        weight = 10;
                    }
                    else if (distance < 8)
                    {
                        weight = 8;
                    }
                    else if (distance < 16)
                    {
                        weight = 6;
                    }
                    else
                    {
                        weight = 4;
                    }
                    hoverLevel = weight;
                }
                else if (distance < 2)
                {
                    weight = 12;
                }
                else if (distance < 3)
                {
                    weight = 10;
                }
                else if (distance < 4)
                {
                    weight = 8;
                }
                else if (distance < 6)
                {
                    weight = 6;
                }
                else if (distance < 10)
                {
                    weight = 4;
                }
                else if (distance < 16)
                {
                    weight = 2;
                }
                else
                {
                    weight = 0;
                }
                eventData[item][8] = weight;
            }

            // sort active events by projected screen y
            boolean swapped;
            do
            {
                swapped = false;
                for (int i = 0; i < activeCount2 - 1; ++i)
                {
                    int first = activeIndices[i];
                    int second = activeIndices[i + 1];
                    if (eventData[first][7] > eventData[second][7])
                    {
                        activeIndices[i] = second;
                        activeIndices[i + 1] = first;
                        swapped = true;
                    }
                }
            }
            while (swapped);

            // drop events that fall below the visible area
            int item;
            // The list is sorted by ascending y, so every event at y 213 or below the screen is at
            // the tail. Trimming stops when the count reaches 0 and never reads past the front.
            do
            {
                item = activeIndices[activeCount2 - 1];
            }
            while (eventData[item][7] >= 213 && --activeCount2 != 0);

            if (menuState == 0)
            {
                applyTierSettings(7, -1);
            }

            setPendingIndex(2);
            funds = 0;
        }
        else
        {
            resetSelection(true);
            cancelButton = null;
            if (controlMode != 0)
            {
                attackMode = false;
            }

            allowInput = false;
            if (resetAim)
            {
                pullX = 0;
                speedDelta = 0;
                pulseStep = 0;
                // aimAngle is assigned inside this expression, before lastHeading reads it.
                lastSteer = cosFixed(aimAngle = angleOf(playerPos[0] - playerPos2[0], playerPos[1] - playerPos2[1]));
                lastHeading = sinFixed(aimAngle);
                targetAngle = aimAngle;
                updateAngle();
                rotationStep = 0;
                // Distant targets start with a rotation step of 2, which buildCurve turns into a 6
                // px sideways offset.
                if (distanceBetween(playerPos2, targetPos2) > 110)
                {
                    rotationStep = 2;
                }
            }

            if (menuState == 0)
            {
                applyTierState();
            }

            setPendingIndex(0);
            dirtyFlags |= 2;

            int swing;
            // swing is a 16.16 value taken from the cosine of angleResult in degrees, converted to
            // 4096-per-turn units, times bonusCount / 19. direction always has the opposite sign
            // to swing, and a zero swing counts as positive.
            int direction = (swing = (int) (65536L * cosFixed((angleResult << 12) / 360) * bonusCount / 77824L)) >= 0 ? -1 : 1;
            int divisor;
            int step;
            // Each quarter unit of |swing| lowers the divisor by one. For example, swing 0.5
            // (32768) gives divisor 2 and step ±32768. swing 0 gives divisor 4 and step -16384. A
            // divisor of 0 would divide by zero, so it is replaced by one full unit.
            if ((divisor = 4 - (absValue(swing) >> 14)) == 0)
            {
                step = direction << 16;
            }
            else
            {
                step = direction * (65536 / divisor);
            }

            int last;
            // For example, with 10 entries, mode 1 zeroes indices 8 and 9, gives 7 and 6 half a
            // step, and gives 0 to 5 a full step. The other mode zeroes 6 to 9 and gives 0 to 5 a
            // full step.
            if (pixelBuffer[levelIndex] == 1)
            {
                last = rectCounts.length - 1 - 2;
            }
            else
            {
                last = rectCounts.length - 1 - 4;
            }

            for (int i = last + 1; i < rectCounts.length; ++i)
            {
                rectCounts[i] = 0;
            }

            if (pixelBuffer[levelIndex] == 1)
            {
                rectCounts[last--] = step >> 1;
                rectCounts[last--] = step >> 1;
            }

            while (last >= 0)
            {
                rectCounts[last--] = step;
            }

            copyVec3(aimVector, playerPos);
            subVec3(aimVector, playerPos2);
            aimVector[2] = 0;
            copyVec3(deltaVec, aimVector);
            normalizeVec3(deltaVec);
            // The probe point lies 10 units from playerPos2 toward playerPos, turned a quarter
            // circle to one side.
            scaleVec3(deltaVec, 655360);
            rotate2DByCosSin(deltaVec, 0, -4096);
            addVec3(deltaVec, playerPos2);
            int tile = tileTypeAt(deltaVec);
            if (hasBit4(tile) || tile == 4)
            {
                collided = false;
            }
            else
            {
                collided = false;
            }

            updatePlayer();
            funds = 0;
            alertCount = 24;
        }
    }

    private static byte tileAt(int row, int column)
    {
        // The grid is stored row by row with 65 columns per row.
        return gridFlags[row * 65 + column];
    }

    private static void drawTiledRegion(int row, int tileIndex, int x, int width)
    {
        try
        {
            // The source image is 14 lines tall and is copied in 2-line strips. Its x range is
            // split at 336. The left part goes to backBuffer3 104 rows lower, and the right part
            // goes to backBuffer shifted left by 336.
            int line = row % 14;
            Image image = infoLayer.getImage(tileIndex, pixelBuffer[levelIndex]);
            if (x + width < 336)
            {
                backBuffer3.drawRegion(image, 0, line, width, 2, 0, x, row + 104, 0);
            }
            else if (x >= 336)
            {
                backBuffer.drawRegion(image, 0, line, width, 2, 0, x - 336, row, 0);
            }
            else
            {
                int leftWidth = 336 - x;
                backBuffer3.drawRegion(image, 0, line, leftWidth, 2, 0, x, row + 104, 0);
                backBuffer.drawRegion(image, leftWidth, line, width - leftWidth, 2, 0, 0, row, 0);
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static int scaleOf(int value)
    {
        int scale;
        if (value < 56)
        {
            // Piecewise linear in 16.16. Below 56 the slope is 1.25, reaching 70 << 16 at 56,
            // where the second segment continues with slope 28.75. For example, 60 gives 185 <<
            // 16. Negative inputs give 0.
            scale = 0 + value * 81920;
        }
        else
        {
            scale = 4587520 + (value - 56) * 1884160;
        }

        if (scale < 0)
        {
            scale = 0;
        }

        return scale;
    }

    private static void buildCurve(int height)
    {
        int idx = 64;
        // curveTable needs at least 65 entries. The scan reads entry 0 before the index check ends
        // it, so idx stays in 0..64.
        while (height < curveTable[idx] >> 16 && idx >= 1)
        {
            --idx;
        }

        int offset = rotationStep * 3;
        // For example, idx 20 gives rise 15, so the curve starts at y 188.
        int rise = idx * 2 - 27 + 2;

        int startX = offset + 160;
        int startY = 203 - rise;
        curvePoints[0][0] = startX;
        curvePoints[0][1] = startY;

        int stepX = offset << 16;
        int stepY = rise << 16;

        int heightCopy = height;
        int amplitude;
        // For example, height 100 gives amplitude 70. The result is kept within 33..105.
        if ((amplitude = (height >> 1) + 20) < 33)
        {
            amplitude = 33;
        }
        if (amplitude > 105)
        {
            amplitude = 105;
        }

        curveStart = -1;
        int previousY = -1;

        for (int t = 1; t <= 128; t++)
        {
            int x = (curvePoints[0][0] << 16) - (stepX * t / 128) >> 16;
            int yBase = (curvePoints[0][1] << 16) + (stepY * t / 128) >> 16;
            // t runs to 128, so the angle runs 0..2048, half a circle. The wave rises from 0 to
            // its peak at t 64 and returns to 0, on top of the straight line from the start point.
            int wave = amplitude * sinFixed((t << 11) / 128) >> 12;

            int y = yBase - wave;

            // The first sample after the apex, where the wave starts to fall. previousY starts at
            // -1, so t 1 can never match.
            if (previousY > wave && curveStart < 0)
            {
                curveStart = t;
            }

            previousY = wave;

            curvePoints[t][0] = x;
            curvePoints[t][1] = y;
        }
    }

    private static void drawMeter(Graphics g)
    {
        if (!isUnset(selectedIndex))
        {
            return;
        }
        // projectionDone suppresses exactly one frame of the meter, then clears itself.
        if (projectionDone)
        {
            projectionDone = false;
            return;
        }
        int tile;
        boolean warning;
        // A warning is shown on tile 4, on tiles with bit 4 set, or when a shot is available.
        if ((tile = tileTypeAt(playerPos)) != 4 && !hasBit4(tile) && !canShoot)
        {
            warning = false;
        }
        else
        {
            warning = true;
        }

        int curveX = curvePoints[0][0];
        int curveY = curvePoints[0][1];

        sprites2[17].drawFrame(g, 0, curveX, curveY + 6, 0, 0, 0);

        bodyFont.setStyle(warning ? 0 : 1);

        String label = null;
        if (warning)
        {
            if (canShoot)
            {
                label = getText(163);
            }
            else
            {
                label = hasBit4(tile) ? getText(152) : getText(95 + lowNibble(tile));
            }
        }
        else if (3 == tile)
        {
            label = getText(98);
        }

        if (label != null)
        {
            labelFont.setStyle(1);
            labelFont.wrapText(label, 93, 0);
            labelFont.drawWrapped(g, label, SpriteSheet.wrapLines, curveY > 190 ? curveX + 2 : curveX - 2, curveY,
                    0, -1, curveY > 190 ? 36 : 40);
        }

        // The dashes start at 4..7 depending on the tick, which makes them crawl along the curve
        // every frame.
        int step = 4 + (-tickCounter & 3);

        while (step < 47)
        {
            // step ranges over 0..47, mapped onto the 129 curve points by step * 128 / 48.
            int x0 = curvePoints[(step << 7) / 48][0];
            int y0 = curvePoints[(step << 7) / 48][1];

            int idxA = step == 47 ? 128 : ((step + 1) << 7) / 48;
            // Without the clamp, step 45 would index 130, past the last point at 128.
            int idxB = step > 44 ? 128 : ((step + 4) << 7) / 48;

            int y1 = curvePoints[idxA][1];
            int y2 = curvePoints[idxB][1];

            // Later dashes are wider: width 1, 2, 4, then 6 as step passes each multiple of 12.
            int segmentHeight = step / 12;
            int segmentWidth = (step / 12) << 1;
            if (segmentWidth == 0)
            {
                segmentWidth = 1;
            }

            int color0 = 16777068;
            int color1 = 2659567;
            if (warning)
            {
                color1 = 16198724;
            }

            // fillShade is given a positive height, so whichever end is higher becomes the top.
            if (y0 < y1)
            {
                fillShade(g, x0 - segmentHeight, y0, segmentWidth, y1 - y0, color0, 0x9F);
            }
            else
            {
                fillShade(g, x0 - segmentHeight, y1, segmentWidth, y0 - y1, color0, 0x9F);
            }

            if (y1 < y2)
            {
                fillShade(g, x0 - segmentHeight, y1, segmentWidth, y2 - y1, color1, 0x9F);
            }
            else
            {
                fillShade(g, x0 - segmentHeight, y2, segmentWidth, y1 - y2, color1, 0x9F);
            }

            step += 4;
        }
    }

    private static void resetSelection(boolean resetPending)
    {
        moved = true;
        // Either way, moved is set so the next checkHover recomputes the path.
        if (resetPending)
        {
            pendingReset = false;
            resetIndex = -1;
        }
        else
        {
            canShoot = false;
            activeEvent = -1;
        }
    }

    private static void checkHover()
    {
        // Runs only in menu state 0 with nothing selected and after a move, unless forceRefresh
        // overrides this.
        if (menuState != 0 || !isUnset(selectedIndex) || !moved)
        {
            if (!forceRefresh)
            {
                return;
            }
        }

        moved = false;
        int level = findLevelFor(speed);
        scorePath(getSizeClass(colCount), colCount, level, targetPos, playerPos, true, true, false, false, true, false, 6553);

        int[] resultBuffer = new int[10];

        activeEvent = -1;
        canShoot = false;

        int i = 0;
        // pathIndex nodes form pathIndex - 1 segments. The walk stops at the first hit.
        while (i < pathIndex - 1)
        {
            copyVec3(normalY, pathNodes[i + 1]);
            sweepCollision(resultBuffer, pathNodes[i], normalY);

            canShoot = resultBuffer[0] == 1;
            if (!canShoot)
            {
                i++;
                continue;
            }

            activeEvent = resultBuffer[1];

            // Hitting a type-1 event cancels the shot entirely instead of targeting it.
            if (eventData[activeEvent][3] == 1)
            {
                canShoot = false;
                activeEvent = -1;
                return;
            }

            break;
        }
    }

    private static void drawLabel(Graphics g, int x, int y)
    {
        cursorSprite.play(x - 5, y);
        cursorSprite.render();
        labelFont.setStyle(0);
        // The text is centred 2 px left of the cursor and 9 px below it.
        labelFont.drawString(g, getText(162), x - 5 - 2, y + 9, 17);
    }
}
