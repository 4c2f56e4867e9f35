/*
 * Renders and drives a two-player golf game on a 320x240 canvas, with all state kept in static
 * fields. drawGame shows a loading screen or one of three views picked by viewMode. The main view
 * redraws course, objects, pin marker, wind, club box and meters only when the dirty flags or
 * certain game states call for it, then clears those flags. updateFlight steps the ball along a
 * precomputed flight path, runs one roll simulation, then turns the shot result into a game state,
 * dialog and score. Club selection maps club numbers to five animation categories, and
 * resetPlayers puts both players on the tee before initHole and startTurn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GolfCanvas extends Canvas implements Runnable {
    /**
     * Indexed by courseIndex and added to base effect 5 when messageFrame is reached during
     * flight.
     */
    private static int[] courseMessageOffsets;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int viewWidth;
    private static int viewHeight;
    private static int[][] layoutTable;
    private static boolean soundEnabled;
    private static int menuIndex;
    private static int menuOffset;
    private static Sprite titleSprite;
    private static Sprite largeFont;
    private static Sprite smallFont;
    private static Sprite dialogSprite;
    private static Sprite menuSprite;
    private static Sprite iconSprite;
    private static Sprite panelSprite;
    private static String messageText;
    private static int frameCounter;
    private static int keyState;
    private static int keyPressed;
    private static int scrollOffset;
    private static int scrollLimit;
    private static boolean cheatMenuActive;
    private static Sprite[] sprites;
    private static int loadStep;
    private static short[] courseData;
    private static String statusText;
    private static boolean paused;
    private static boolean vibrationEnabled;
    private static boolean musicEnabled;
    private static int[] playerTypes;
    private static short[] terrainMap;
    private static byte[] mapData;
    private static Animation[] playerAnimations;
    private static int[] hudFlags;
    private static int courseIndex;
    private static int holeIndex;
    private static int gameMode;
    private static int aimTimer;
    /**
     * Rows per player are expected here; resetPlayers and resetPlayer never touch this array.
     */
    private static int[][] holeScores;
    private static int currentPlayer;
    private static int[] ballPosition;
    private static int[] flightPosition;
    /**
     * Strokes taken on the current hole; holed score is strokeCount minus par, and the score menu
     * forces it to 1 for a hole in one.
     */
    private static byte strokeCount;
    /**
     * Club number; 0..2, 3..6, 7..8 and 9 and up form the groups used by the animation and
     * club-box code.
     */
    private static int selectedClub;
    private static int stateTimer;
    private static int pauseTimer;
    private static int shotPower;
    private static int[] teePosition;
    private static int[] pinPosition;
    private static int rollSpeed;
    private static int spinSpeed;
    private static boolean rollPending;
    /**
     * 0 draws the main view inline in drawGame, 1 the map view, 2 the green view; 2 also makes
     * flight advance two frames per update.
     */
    private static int viewMode;
    private static boolean swingStarted;
    /**
     * Category 0..4 derived in selectClub; categories 2 and 3 split clubs 7..8 by the surface
     * under the ball.
     */
    private static int clubCategory;
    private static byte[] saveData;
    private static int gameState;
    private static int[] rollDirection;
    /**
     * The top four bits (0xf0000000) mark a player as done with the hole; resetPlayer clears or
     * sets them by mode type.
     */
    private static int[] playerFlags;
    private static int[] playerBallX;
    private static int[] playerBallY;
    private static byte[] playerPenalties;
    private static byte penaltyCount;
    private static int[] rollVelocity;
    private static int[] landingPosition;
    private static int[] rollSpin;
    private static int impactFrame;
    /**
     * Ball positions per flight frame, read by flightFrame; entry 0 is the shot start, used to put
     * the ball back after results 1 and 2.
     */
    private static int[][] flightPath;
    private static int flightLength;
    /**
     * Current index into flightPath, advanced by flightStep on each updateFlight call.
     */
    private static int flightFrame;
    /**
     * Frames to advance on the next updateFlight call: 1 normally, 3 after slowMotionEnd, 2 in the
     * green view.
     */
    private static int flightStep;
    /**
     * Outcome read in updateFlight: 0 ball at rest, 1 and 2 shot retaken from the start with a
     * dialog, 3 holed.
     */
    private static int shotResult;
    private static int slowMotionEnd;
    private static int soundFrame;
    private static int messageFrame;
    private static int cheerFrame;
    private static int soundId;
    private static int windSpeed;
    private static int windDirection;
    private static Animation windArrow;
    private static int[] windArrowAnimations;
    private static int[] skyColors;
    private static int overlayState;
    private static int inputMode;
    /**
     * Per-player score relative to par, written when a ball is holed or through the score menu.
     */
    private static byte[] holeResults;
    private static int pendingState;
    private static long lastFrameTime;
    private static boolean flightPaused;
    private static int meterHeight;
    private static int aimCursorX;
    private static int pinScreenX;
    private static int cameraHeading;
    private static int[] rollResult;
    private static int turnPhase;
    private static boolean resourcesLoaded;
    private static boolean backgroundDrawn;
    private static int hintTimer;
    private static boolean objectsDirty;
    /**
     * sceneDirty and objectsDirty request redraws in the main view; both are cleared at the end of
     * that view unless gameState is 52.
     */
    private static boolean sceneDirty;
    /**
     * Set once the top-left score panel has been drawn, so that redraws of the scene can clip it
     * out.
     */
    private static boolean topPanelDrawn;
    private static int pinMarkerX;
    private static Graphics backgroundGraphics;
    private static int holeCount;
    private static int[][] playerStats;
    private static int[] playerLastHole;
    private static int flightEventCount;
    /**
     * Flat (frame, type) pairs read as [event<<1] and [(event<<1)+1]; flightEventCount counts
     * pairs, not ints.
     */
    private static int[] flightEvents;
    private static int dialogY;
    private static int dialogPhase;
    private static boolean landedOnGreen;
    private static boolean markerVisible;
    private static int markerX;
    private static int markerY;
    private static int markerFrame;
    private static Sprite boxSprite;

    /**
     * Draws one frame. State 16 shows only the loading screen and its text. Otherwise it draws the
     * view for viewMode, then effects, the marker, the blinking prompt, the dialog and the score
     * menu, in that order, so later items paint over earlier ones.
     */
    private static void drawGame(Graphics graphics) {
        if (gameState == 16) {
            drawLoadingScreen(graphics);
            String loadingText = new StringBuffer().append(getText(70)).append("...").toString();
            largeFont.setPalette(0);
            largeFont.drawString(graphics, loadingText, 160, 221, 33);
            return;
        }
        switch (viewMode) {
            case 0:
                {
                    // Resources load lazily on the first main-view frame, and any exception is
                    // swallowed. The flag is not set here, so if loading fails the load is retried
                    // on later frames.
                    if (!resourcesLoaded) {
                        try {
                            loadResources();
                        } catch (Exception ignored) {}
                    }
                    if (!backgroundDrawn) {
                        setClip(backgroundGraphics, 0, 0, 320, 240);
                        backgroundDrawn = true;
                    }
                    setClip(graphics, 0, 0, 320, 240);
                    // Once the score panel is up, only the band from y 45 to 180 is repainted,
                    // which leaves the panel above it untouched.
                    if (sceneDirty) {
                        if (topPanelDrawn) {
                            setClip(graphics, 0, 45, 320, 135);
                        } else {
                            setClip(graphics, 0, 0, 320, 180);
                        }
                        drawCourse(graphics);
                    }
                    setClip(graphics, 0, 0, 320, 240);
                    // States 2 and 18 update and draw objects every frame even when nothing is
                    // marked dirty.
                    if (objectsDirty || gameState == 2 || gameState == 18) {
                        updateObjects();
                    }
                    if (sceneDirty || objectsDirty || gameState == 2 || gameState == 18) {
                        drawObjects(graphics, 0);
                    }
                    if (sceneDirty && isHumanPlayer(currentPlayer) && overlayState != 11) {
                        int markerScreenX;
                        // An on-screen pin uses its projected x directly; otherwise the direction
                        // is worked out from the ball-to-pin vector.
                        if (pinScreenX >= 0 && pinScreenX < 320) {
                            markerScreenX = pinScreenX;
                        } else {
                            // Rotates the pin offset into camera space. The >>12 removes the
                            // fixed-point scale of the cos and sin products, and dy is negated so
                            // that y grows the other way. atan2 masked with 0xfff gives 0..4095
                            // for a full turn.
                            long cosValue = cos(cameraHeading);
                            long sinValue = sin(cameraHeading);
                            long dx = pinPosition[0] - ballPosition[0];
                            long dy = -(pinPosition[1] - ballPosition[1]);
                            // angle of the pin relative to the camera heading, wrapped to -2048..2048
                            int angle;
                            if ((angle = atan2((int) (dx * cosValue + dy * sinValue >> 12), -(int) (dy * cosValue - dx * sinValue >> 12))
                                    & 0xfff) > 2048) {
                                angle -= 4096;
                            }
                            if (angle < -2048) {
                                angle += 4096;
                            }
                            // Maps the angle to screen x at 320/750 pixels per unit. For example,
                            // angle 100 gives 160 - 64000/2/750 = 118, and angle -100 gives 202.
                            markerScreenX = 160 - angle * 640 / 2 / 750;
                        }
                        // Clamps the marker to 37..283, which keeps the sprite and distance text
                        // on screen. For example, angle 375 computes x 0 and is drawn at 37.
                        if (markerScreenX > 283) {
                            markerScreenX = 283;
                        } else if (markerScreenX < 37) {
                            markerScreenX = 37;
                        }
                        pinMarkerX = markerScreenX;
                        sprites[8].drawFrame(graphics, 37, pinMarkerX, 67, 0, 0, 0);
                        smallFont.setPalette(0);
                        smallFont.drawString(graphics, formatDistance(distance(ballPosition, pinPosition)), pinMarkerX, 45, 17);
                    }
                    if (overlayState == 0 && gameState == 0 && resourcesLoaded && hintTimer > 0) {
                        drawHint(graphics);
                    }
                    if (gameState == 0 || gameState == 19 && shotResult != 3 || gameState == 13 || gameState == 2) {
                        drawIcon(graphics, 40, 160, 220);
                        drawIcon(graphics, 24, 160, 218);
                    }
                    // Clears bit 0 of hudFlags before the power meter is drawn.
                    hudFlags[0] &= ~1;
                    drawPowerMeter(0, graphics, 162, 218);
                    if ((sceneDirty || objectsDirty || gameState == 2 || gameState == 18) && isHumanPlayer(currentPlayer) && overlayState != 11) {
                        if (sceneDirty) {
                            // The cursor position is recomputed only when the scene is dirty, but
                            // it is drawn on every object-only redraw as well.
                            updateAimCursor();
                        }
                        drawAimCursor(graphics, aimCursorX, 116);
                    }
                    setClip(graphics, 0, 0, 320, 240);
                    drawHud(graphics);
                    if (sceneDirty) {
                        // wind direction mapped to one of eight arrow animations
                        int direction = (windDirection * 10 + 225) / 450 & 7;
                        if (isHumanPlayer(currentPlayer) && gameState == 0) {
                            // Repaints the top-right sky strip in the course colour, so that old
                            // wind text is erased before the new text is drawn.
                            setClip(graphics, 163, 0, 157, 45);
                            graphics.setColor(skyColors[courseIndex]);
                            graphics.fillRect(163, 0, 157, 45);
                            setClip(graphics, 0, 0, 320, 240);
                            int arrowY = 42 - (largeFont.getHeight() + largeFont.getDescent());
                            if (windSpeed == 0) {
                                String windText = getText(163);
                                smallFont.setPalette(0);
                                smallFont.drawString(graphics, windText, 262, 42 - smallFont.getHeight(), 0);
                            } else {
                                // The animation is reset only when the sector changes, so an arrow
                                // already in place keeps its current frame.
                                if (windArrow.getAnimation() != windArrowAnimations[direction]) {
                                    windArrow.setAnimation(windArrowAnimations[direction]);
                                }
                                arrowY -= 12;
                                windArrow.setPosition(262, arrowY);
                                windArrow.render();
                                String windText = new StringBuffer().append(windSpeed).append(" ").append(getText(162)).toString();
                                smallFont.setPalette(0);
                                smallFont.drawString(graphics, windText, 262, 42 - smallFont.getHeight(), 24);
                            }
                        }
                    }
                    if (gameState == 0 || gameState == 2) {
                        drawShotInfo(graphics);
                    }
                    if (overlayState == 0) {
                        if (inputMode != 3) {
                            int club;
                            int clubIcon;
                            // Clubs 0..2 use icon frame 9 and every other club uses frame 8.
                            if ((club = selectedClub) >= 0 && club <= 2) {
                                clubIcon = 9;
                            } else {
                                clubIcon = 8;
                            }
                            sprites[8].drawFrame(graphics, clubIcon, 320, 232, 0, 0, 0);
                            // club name box with rounded corners
                            int tailSide = -1;
                            int boxHeight = 31;
                            int boxWidth = 59;
                            int boxY = 209;
                            int boxX = 260;
                            // White fill drawn as a cross of five rectangles, leaving 5x5 corners
                            // for the rounded corner frames. The black 1px edges then outline the
                            // straight sides only.
                            graphics.setColor(16777215);
                            graphics.fillRect(boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10);
                            graphics.fillRect(boxX + 5, boxY, boxWidth - 10, 5);
                            graphics.fillRect(boxX, boxY + 5, 5, boxHeight - 10);
                            graphics.fillRect(boxX + boxWidth - 5, boxY + 5, 5, boxHeight - 10);
                            graphics.fillRect(boxX + 5, boxY + boxHeight - 5, boxWidth - 10, 5);
                            graphics.setColor(0);
                            graphics.fillRect(boxX + 5, boxY, boxWidth - 10, 1);
                            graphics.fillRect(boxX, boxY + 5, 1, boxHeight - 10);
                            graphics.fillRect(boxX + boxWidth - 1, boxY + 5, 1, boxHeight - 10);
                            graphics.fillRect(boxX + 5, boxY + boxHeight - 1, boxWidth - 10, 1);
                            boxSprite.drawFrame(graphics, 1, boxX, boxY, 0, 0, 0);
                            boxSprite.drawFrame(graphics, 2, boxX + boxWidth, boxY, 0, 0, 0);
                            boxSprite.drawFrame(graphics, 4, boxX, boxY + boxHeight, 0, 0, 0);
                            boxSprite.drawFrame(graphics, 3, boxX + boxWidth, boxY + boxHeight, 0, 0, 0);
                            // tailSide picks an optional pointer frame on one side of the box.
                            if (tailSide == 0) {
                                boxSprite.drawFrame(graphics, 5, boxX, boxY + boxHeight, 0, 0, 0);
                            } else if (tailSide == 1) {
                                boxSprite.drawFrame(graphics, 6, boxX + boxWidth, boxY + boxHeight, 0, 0, 0);
                            } else if (tailSide == 2) {
                                boxSprite.drawFrame(graphics, 0, boxX + boxWidth - 20, boxY, 3, 0, 0);
                            } else if (tailSide == 3) {
                                boxSprite.drawFrame(graphics, 0, boxX + boxWidth - 20, boxY + boxHeight, 1, 0, 0);
                            }
                            // Club names are text entries from 102 upward, indexed by club number.
                            smallFont.drawString(graphics, getText(club + 102), 286, 212, 17);
                            largeFont.setPalette(0);
                            largeFont.drawString(graphics, new StringBuffer().append("").append(formatDistance(getClubRange(club))).toString(), 289, 237, 33);
                        }
                    }
                    if (!topPanelDrawn) {
                        setClip(graphics, 0, 0, 163, 45);
                        drawScorePanel(graphics);
                        topPanelDrawn = true;
                    }
                    if (overlayState == 0 && isHumanPlayer(currentPlayer)) {
                        drawSwingMeter(graphics, 116 + meterHeight / 2 + 16);
                    }
                    drawSoftKeys(graphics);
                    // During state 52 the dirty flags stay set and the score panel is marked
                    // undrawn, so the full scene and panel are redrawn on the following frames.
                    if (gameState != 52) {
                        sceneDirty = false;
                        objectsDirty = false;
                    }
                    if (gameState == 52) {
                        topPanelDrawn = false;
                    }
                    break;
                }
            case 1:
                drawMapView(graphics);
                break;
            case 2:
                drawGreenView(graphics);
                break;
            default:
                break;
        }
        if (gameState != 48) {
            drawEffects(graphics);
            // The marker is centred by half the frame width on both axes, and only frames 0..6 are
            // drawn.
            if (markerVisible && markerFrame <= 6) {
                sprites[18].drawFrame(graphics, markerFrame, markerX - sprites[18].getFrameWidth(0) / 2, markerY - sprites[18].getFrameWidth(0) / 2, 0, 0, 0);
            }
        }
        if (gameState == 56) {
            // blinking prompt
            if (dialogPhase == 2 && frameCounter % 20 < 10) {
                largeFont.setPalette(0);
                largeFont.drawString(graphics, getText(169), 160, dialogY + 63 - 5, 33);
            }
        }
        drawDialog(graphics);
        if (cheatMenuActive) {
            graphics.setColor(16777215);
            graphics.drawString("1 - Hole In One", 10, 60, 0);
            graphics.drawString("2 - Eagle", 10, 75, 0);
            graphics.drawString("3 - Birdie", 10, 90, 0);
            graphics.drawString("4 - Par", 10, 105, 0);
            graphics.drawString("5 - Bogey", 10, 120, 0);
            graphics.drawString("6 - Double bogey", 10, 135, 0);
            graphics.drawString("7 - Thiple bogey", 10, 150, 0);
            // -4 means no key was chosen; the keys map to results from -3 (hole in one) to 3,
            // relative to par.
            int chosenScore = -4;
            if (isKeyPressed(7)) {
                chosenScore = -3;
            } else if (isKeyPressed(1)) {
                chosenScore = -2;
            } else if (isKeyPressed(9)) {
                chosenScore = -1;
            } else if (isKeyPressed(3)) {
                chosenScore = 0;
            } else if (isKeyPressed(5)) {
                chosenScore = 1;
            } else if (isKeyPressed(4)) {
                chosenScore = 2;
            } else if (isKeyPressed(13)) {
                chosenScore = 3;
            }
            // Marks both players as done with the hole. Player 0 gets the chosen result and player
            // 1 gets 1. flightLength is zeroed, pendingState is set to 4, and backgroundDrawn is
            // reset so the background clip is set again next frame.
            if (chosenScore > -4) {
                pendingState = 4;
                flightLength = 0;
                for (int player = 0; player < 2; player++) {
                    playerFlags[player] |= 0xf0000000;
                    if (player == 0) {
                        holeResults[player] = (byte) chosenScore;
                        if (chosenScore == -3) {
                            strokeCount = 1;
                        }
                    } else {
                        holeResults[player] = 1;
                    }
                }
                backgroundDrawn = false;
                cheatMenuActive = false;
            }
        }
    }

    /**
     * Starts the swing animation for the club group: 0..2 use animation 1, 3..6 use 3, 7..8 use 5
     * on surface type 1 or else 6, and 9 and up use 8.
     */
    private static void playSwingAnimation() {
        if (selectedClub <= 2) {
            setPlayerAnimation(0, 1);
            return;
        }
        if (selectedClub <= 6) {
            setPlayerAnimation(3, 1);
            return;
        }
        if (selectedClub <= 8) {
            if (getSurfaceType(getTerrainAt(ballPosition)) == 1) {
                setPlayerAnimation(5, 1);
            } else {
                setPlayerAnimation(6, 1);
            }
            // swingStarted is set by the first swing with a club from 7..8 and is not cleared
            // here.
            if (!swingStarted) {
                swingStarted = true;
                return;
            }
        } else {
            setPlayerAnimation(8, 1);
        }
    }

    /**
     * Reports true only while player 0's animation shows the last frame of its current sheet,
     * which is frame count minus 1.
     */
    private static boolean isSwingFinished() {
        int animation = playerAnimations[0].getAnimation();
        if (playerAnimations[0].getFrame() == playerAnimations[0].animationSet.getSheet().getFrameCount(animation) - 1) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing if the club is already selected, so repeated presses do not restart the stance
     * or refresh the club info.
     */
    private static void selectClub(int club) {
        if (club != selectedClub) {
            selectedClub = club;
            int category;
            if (club <= 2) {
                category = 0;
            } else if (club <= 6) {
                category = 1;
            } else if (club <= 8) {
                if (getSurfaceType(getTerrainAt(ballPosition)) == 1) {
                    category = 2;
                } else {
                    category = 3;
                }
            } else {
                category = 4;
            }
            clubCategory = category;
            // In the green view the stance is replayed only once the running animation has
            // finished, so a swing in progress is not cut off.
            if (viewMode != 2 || playerAnimations[0].isFinished()) {
                playStanceAnimation();
            }
            updateClubInfo();
        }
    }

    /**
     * Maps the club category to a looping stance animation: 4 to 7, 2 and 3 to 4, 1 to 2, and 0 to
     * 1.
     */
    private static void playStanceAnimation() {
        if (clubCategory == 4) {
            setPlayerAnimation(7, -1);
            return;
        }
        if (clubCategory == 3) {
            setPlayerAnimation(4, -1);
            return;
        }
        if (clubCategory == 2) {
            setPlayerAnimation(4, -1);
            return;
        }
        if (clubCategory == 1) {
            setPlayerAnimation(2, -1);
            return;
        }
        setPlayerAnimation(1, -1);
    }

    private static void playPutterStance() {
        setPlayerAnimation(7, -1);
    }

    /**
     * Advances the ball one step per call. Flight frames come first, then one roll simulation.
     * Once effects finish, the result is turned into a state and score. Nothing moves while
     * flightPaused is set.
     */
    private static void updateFlight() {
        if (flightPaused) {
            return;
        }
        // Plays the impact sound when this step crosses impactFrame. For example, with step 3
        // moving from 9 to 12 and impactFrame 10, 12-10=2 is less than 3, so the sound plays.
        if ((flightFrame += flightStep) - impactFrame < flightStep && flightFrame - impactFrame >= 0) {
            playSound(14);
        }
        if (messageFrame == flightFrame) {
            showEffect(5 + courseMessageOffsets[courseIndex], 160, 120);
        }
        if (cheerFrame == flightFrame) {
            showEffect(8, 160, 120);
        }
        if (soundFrame == flightFrame && soundId != -2) {
            playMusic(soundId);
        }
        // The step is chosen after the frame has advanced, so it applies to the event check below
        // and to the next call.
        flightStep = 1;
        if (flightFrame > slowMotionEnd) {
            flightStep = 3;
        }
        if (viewMode == 2) {
            flightStep = 2;
        }
        // The event window is [flightFrame - flightStep, flightFrame]. The loop stops at the first
        // event found in it, and a type 3 event zeroes both roll speeds before landing.
        if (flightFrame < flightLength) {
            // events are stored as (frame, type) pairs
            int event = 0;
            while (event < flightEventCount) {
                int eventFrame;
                if ((eventFrame = flightEvents[event << 1]) < flightFrame - flightStep || eventFrame >= flightFrame + 1) {
                    event++;
                    continue;
                }
                if (flightEvents[(event << 1) + 1] == 3) {
                    spinSpeed = 0;
                    rollSpeed = 0;
                }
                break;
            }
            copyVector(flightPosition, flightPath[flightFrame]);
            return;
        }
        // Runs once after the path ends for a shot still at result 0. A type 0 landing surface
        // halves the speeds and a type 3 surface stops the ball. The code then builds the roll
        // velocity from spin plus a direction scaled by rollSpeed<<16, and simulates the roll into
        // a new shotResult.
        if (rollPending && shotResult == 0) {
            switch (getSurfaceType(getTerrainAt(landingPosition))) {
                case 0:
                    spinSpeed >>= 1;
                    rollSpeed >>= 1;
                    break;
                case 3:
                    spinSpeed = 0;
                    rollSpeed = 0;
                    break;
                default:
                    break;
            }
            scaleVector(rollVelocity, spinSpeed);
            scaleVector(rollSpin, spinSpeed);
            copyVector(rollDirection, rollVelocity);
            normalizeVector(rollDirection);
            multiplyVector(rollDirection, rollSpeed << 16);
            addVector(rollVelocity, rollDirection);
            shotResult = simulateRoll(getClubPower(selectedClub), selectedClub, 0, flightPosition, rollResult, true, false, false, true, true, true, 6553);
            rollPending = false;
            // Returns so that the new shotResult is handled on a later call, after isEffectDone.
            return;
        }
        if (isEffectDone()) {
            switch (shotResult) {
                case 0:
                    {
                        // Ball at rest: state 11 for 60 ticks at the last path point. A ball on
                        // the green with terrain 2 sets landedOnGreen, and any other landing shows
                        // the terrain banner and effect.
                        stateTimer = 60;
                        gameState = 11;
                        copyVector(flightPosition, flightPath[flightLength - 1]);
                        int terrain;
                        int surface = getSurfaceType(terrain = getTerrainAt(flightPosition));
                        if (isOnGreen(ballPosition) && terrain == 2) {
                            landedOnGreen = true;
                        } else {
                            showBanner(null, null, terrain, 120 - sprites[18].getFrameWidth(0) * 3 / 4, 0, true, 30);
                            showEffect(terrain, 160, 120);
                        }
                        // Landings on surface types 0, 3 or 6 also play music 13 and set turnPhase
                        // to 2.
                        if (surface != 3 && surface != 6 && surface != 0) {
                            break;
                        }
                        playMusic(13);
                        turnPhase = 2;
                        return;
                    }
                case 1:
                    {
                        // The ball is put back to flightPath[0] with a two-line dialog. This case
                        // shows effect 4 and holds state 9 for 52 ticks.
                        stateTimer = 52;
                        int iconWidth = sprites[18].getFrameWidth(0);
                        showEffect(4, 160, 120);
                        gameState = 9;
                        String text = new StringBuffer().append(getText(150)).append("\n").append(getText(151)).toString();
                        setDialogSprite(dialogSprite, 0);
                        setDialogFont(smallFont, 0);
                        showDialog(text, 160, 120 - iconWidth, 3, 7, 105, 20);
                        copyVector(flightPosition, flightPath[0]);
                        playMusic(13);
                        turnPhase = 2;
                        return;
                    }
                case 2:
                    {
                        // Same retake as result 1, but with dialog frame 1, a 26-tick hold and
                        // text 149. Effect 4 and the upward dialog offset apply only on surface
                        // type 4.
                        int surface = getSurfaceType(getTerrainAt(flightPosition));
                        int iconWidth = 0;
                        if (surface == 4) {
                            showEffect(4, 160, 120);
                            iconWidth = sprites[18].getFrameWidth(0);
                        }
                        stateTimer = 26;
                        gameState = 9;
                        String text = new StringBuffer().append(getText(149)).append("\n").append(getText(151)).toString();
                        setDialogSprite(dialogSprite, 1);
                        setDialogFont(smallFont, 0);
                        showDialog(text, 160, 120 - iconWidth, 3, 7, 105, 20);
                        copyVector(flightPosition, flightPath[0]);
                        playMusic(13);
                        turnPhase = 2;
                        return;
                    }
                case 3:
                    {
                        // ball holed: score relative to par
                        int relativeScore = strokeCount - getPar(courseIndex, holeIndex);
                        if (!isPlayerOut(currentPlayer) && getPlayerStatus(currentPlayer) != 4) {
                            holeResults[currentPlayer] = (byte) relativeScore;
                        }
                        playerFlags[currentPlayer] |= 0xf0000000;
                        // stateTimer -1 with state 11 marks the holed case, unlike the 60-tick
                        // hold used for a ball at rest.
                        stateTimer = -1;
                        gameState = 11;
                        copyVector(flightPosition, flightPath[flightLength - 1]);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Puts both players at the tee and resets each one. It sets their last hole to holeCount-1 and
     * zeroes three stats per player. Only then does it set up the hole and start player 0's turn,
     * so initHole sees the reset players.
     */
    private static void resetPlayers() {
        for (int player = 0; player < 2; player++) {
            playerBallX[player] = teePosition[0];
            playerBallY[player] = teePosition[1];
            resetPlayer(player);
            playerLastHole[player] = holeCount - 1;
            for (int stat = 0; stat < 3; stat++) {
                playerStats[player][stat] = 0;
            }
        }
        currentPlayer = 0;
        initHole();
        startTurn(0);
    }

    /**
     * Player 0 always has its done bits cleared. In mode type 2, player 1 is cleared too, and in
     * mode type 4 the other players are marked done. penaltyCount is shared and reset for any
     * player.
     */
    private static void resetPlayer(int player) {
        int modeType = getModeType(gameMode);
        if (player == 0) {
            playerFlags[player] &= 0xfffffff;
        } else if (modeType == 2 && player < 2) {
            playerFlags[player] &= 0xfffffff;
        } else if (modeType == 4) {
            playerFlags[player] |= 0xf0000000;
        }
        penaltyCount = 0;
        playerPenalties[player] = 0;
    }
}
