import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas principal do jogo; executa o laço do jogo como {@link Runnable}.
 *
 * @see Canvas
 * @see Runnable
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int[] digitBuf;
    private static int input;
    private static int frame;
    private static int tick;
    private static int startDelay;
    private static SpriteSheet fontRows;
    private static SpriteSheet bodyFont;
    private static boolean running;
    private static SpriteSheet[] sprites2;
    private static boolean confirmHeld;
    private static boolean downHeld;
    private static boolean aimRight;
    private static boolean paused;
    private static long startTime;
    private static int levelIndex;
    private static int levelIndex2;
    private static int stage;
    private static int[][] levelData;
    private static byte[] descBytes;
    private static int selectedIndex;
    private static int[] playerPos2;
    private static int[] targetPos;
    private static byte difficulty2;
    private static int stage2;
    private static int timeLimit;
    private static int checkpoint;
    private static int[][] cellData;
    private static int mapWidth;     // largura do mapa em células de 16 pixels
    private static int mapHeight;    // altura do mapa em células de 16 pixels
    private static byte[] tileBytes;
    private static int menuState;
    private static int ammoCount;
    private static String statusText;
    private static short[] biases;
    private static Sprite[] sprites;
    private static long bestTime;

    private static int dirtyFlags;   // bits de redesenho pendente (bit 1 = posição mudou)

    private static boolean aiming;
    private static int blendPhase;
    private static int aimAngle;
    private static int targetAngle;
    private static int pullX;
    private static int speedDelta;
    private static int speed;        // distância em ponto fixo 16.16
    private static int[] playerPos;
    private static int[] aimBase;    // canto superior esquerdo da câmera, em 16.16
    private static boolean clicked;
    private static boolean isKeyLocked;
    private static int cueTimer;
    private static Sprite activeSprite;
    private static Image backgroundImage;
    private static boolean moved;

    private static void updateAim() {
        // Recalcular a distância a partir das posições atuais
        if (aiming) {
            speed = halfDistance(targetPos, playerPos);
            speedDelta = 0;
        }

        if (angleInSweep(512)) {
            pullX = 0;
        }

        updateHeading();

        // Distância mínima de 1.0 em ponto fixo
        if ((speed += speedDelta << 16) < 65536) {
            speed = 65536;
        }
        // Limitar pela distância máxima
        int maxSpeed = adjustedValue(getMinIndex()) << 16;
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }

        // The lock holds only while there is sideways pull or a change in distance in this update.
        isKeyLocked = pullX != 0 || speedDelta != 0;

        if (isKeyLocked) {
            selectNearestCell(speed >> 16);
            computeZoom();
        }

        if (!isKeyLocked && !aiming) {
            // Nada mudou, a posição fica como está
        } else {
            // Reposicionar a partir do alvo; reverter se o desvio de ângulo for grande demais
            int aim = aimAngle;
            int oldX = playerPos[0];
            int oldY = playerPos[1];
            int dist = (int) speed;
            // Adding 32767 (just under 0.5 in 16.16) before scaling rounds the distance rather
            // than truncating it.
            int dist16 = dist + 32767;
            long dx = (long) cosFixed(aim) * dist16 >> 11;
            long dy = (long) sinFixed(aim) * dist16 >> 11;
            playerPos[0] = targetPos[0] + (int) dx;
            playerPos[1] = targetPos[1] - (int) dy; // eixo Y da tela é invertido
            if (clampCamera()) {
                int floorA = isWaterAt(playerPos2) ? 832 : 1500;
                // The threshold is a quarter of the base value: 208 over water, 375 otherwise.
                floorA = floorA * 160 / 640;
                int ad;
                // Only a difference beyond the threshold is wrapped by 4096, which this code
                // treats as one full turn. This brings a difference that went the long way round
                // back towards zero.
                if ((ad = (int) targetAngle - (int) aimAngle) < -floorA) {
                    ad = (ad + 4096) % 4096;
                } else if (ad > floorA) {
                    ad = (ad - 4096) % 4096;
                }
                // Scales the difference by 640/1500, so the position reverts when the raw
                // difference is 375 or more either way. For example, 375 becomes 160 and reverts,
                // while 374 becomes 159 and stays.
                ad = ad * 640 / 1500; // normalizar
                if (ad < 160 && ad > -160) {
                } else {
                    playerPos[0] = oldX;
                    playerPos[1] = oldY;
                    aimAngle = aim;
                    speed = halfDistance(playerPos2, playerPos);
                }
            }
            moved = true;
            dirtyFlags |= 2;
        }

        checkHover();
        // Cleared here so the distance is recomputed from the positions only once per aim request.
        aiming = false;

        if (menuState == 0) {
            if (clicked) {
                // Mover a câmera em passos até centralizar a posição (160, 120 em ponto fixo)
                int baseX = aimBase[0] + 10485760;
                int baseY = aimBase[1] + 7864320;
                // The offset is reduced to whole pixels before squaring, so the length below is in
                // pixels.
                long offX = playerPos[0] - baseX >> 16;
                long offY = playerPos[1] - baseY >> 16;
                int len;
                // The camera moves 15 pixels per update until it is within 15 pixels of the
                // target. Within that range it stops stepping.
                if ((len = (int) approxSqrt(offX * offX + offY * offY)) > 15) {
                    // The full 16.16 offset times 15 must fit in an int. This holds only while the
                    // offset stays under about 2184 pixels.
                    int stepX = (playerPos[0] - baseX) * 15 / len;
                    int stepY = (playerPos[1] - baseY) * 15 / len;
                    // Desvio vertical menor que 1.0: usar o desvio inteiro como passo
                    int drift;
                    if ((drift = playerPos[1] - aimBase[1] - 7864320) < 65536 && drift > -65536) {
                        stepY = drift;
                    }

                    aimBase[0] += stepX;
                    aimBase[1] += stepY;
                    int clampX = 0;
                    int clampY = 0;
                    // Limitar X
                    if (aimBase[0] < 0) {
                        aimBase[0] = 0;
                        clampX = 1;
                    }
                    // The shift binds after the subtraction. A 30-cell map gives (480 - 320) <<
                    // 16, a limit of 160 pixels.
                    int maxX = 16 * mapWidth - 320 << 16;
                    if (aimBase[0] > maxX) {
                        aimBase[0] = maxX;
                        clampX = 1;
                    }
                    // Limitar Y
                    if (aimBase[1] < 0) {
                        aimBase[1] = 0;
                        clampY = 1;
                    }
                    int maxY = 16 * mapHeight - 240 << 16;
                    if (aimBase[1] > maxY) {
                        aimBase[1] = maxY;
                        clampY = 1;
                    }

                    // Parar quando a câmera não pode mais avançar na direção do passo
                    if (clampX != 0 && clampY != 0 || clampX != 0 && stepY == 0 || clampY != 0 && stepX == 0) {
                        clicked = false;
                    }
                } else {
                    clicked = false;
                }
            } else {
                // Without a pending click, the view follows the position directly instead of
                // stepping towards it.
                centerViewOn(playerPos);
            }
            activeSprite.update();
        }
        advanceTimer();
        blendPhase++;
    }

    private static void setCursorOffset(int value) {
        cueTimer = value;
    }

    private static void drawLevelInfo(Graphics graphics) {
        if (menuState == 0 && isUnset(selectedIndex) && !isFlagged(selectedIndex) && !isTransitioning() && isFinished()) {
            sprites2[0x10].drawFrame(graphics, 0, 1, 1, 0, 0, 0);
            sprites2[0x10].drawFrame(graphics, 1 + cueTimer + ammoCount * 3, 1, 1, 0, 0, 0);
            bodyFont.setMode(1);
            // The level is shown counting from 1.
            bodyFont.drawText(graphics, new StringBuffer().append("").append(levelIndex2 + 1).toString(), 41, 9, 3);
            bodyFont.drawText(graphics, stripPrefix(getLabel(selectedIndex)), 75, 9, 3);
            bodyFont.drawText(graphics, getValueText(0), 108, 9, 3);
            bodyFont.setMode(0);
            bodyFont.drawText(graphics, new StringBuffer().append(getText(155)).append(" ").append(difficulty2 + 1).toString(), 33, 23, 6);
            SpriteSheet label = bodyFont;
            StringBuffer buffer = new StringBuffer().append(getText(156)).append(" ");
            int levelIdx = levelIndex2;
            label.drawText(graphics, buffer.append(formatPair(levelIndex, levelIdx)).toString(), 115, 23, 10);
        }

    }

    // Interpola cada canal RGB em t décimos de "from" para "to"
    private static int blendColor(int unused, int from, int to, int t) {
        // The endpoints return the exact colours. In between, each channel's step is truncated to
        // a tenth. For example, 0 to 255 steps by 25, so t=5 gives 125.
        if (t == 10) {
            return to;
        } else if (t == 0) {
            return from;
        } else {
            int fromR = from >> 16 & 255;
            int fromG = from >> 8 & 255;
            int fromB = from & 255;
            int toR = to >> 16 & 255;
            int toG = to >> 8 & 255;
            int toB = to & 255;
            int rStep = (toR - fromR) / 10;
            int gStep = (toG - fromG) / 10;
            int bStep = (toB - fromB) / 10;
            return (fromR + rStep * t & 255) << 16 | (fromG + gStep * t & 255) << 8 | fromB + bStep * t & 255;
        }
    }
}
