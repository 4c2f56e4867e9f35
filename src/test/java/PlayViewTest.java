import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayViewTest
{
  /** The canvas painted into an image (frame and draw), or drawScene alone so its exceptions surface. */
  static Image paint(boolean drawSceneOnly) throws Exception
  {
    Image shot = Image.createImage(320, 240);
    Method method = drawSceneOnly ? Game.canvasClass.getDeclaredMethod("drawScene", Graphics.class)
        : Game.canvasClass.getMethod("paint", Graphics.class);
    method.setAccessible(true);
    Graphics graphics = shot.getGraphics();
    // paint skips its frame while the frame thread paints; it has run when paintGraphics is ours
    synchronized (Game.canvas)
    {
      do {
        method.invoke(drawSceneOnly ? null : Game.canvas, graphics);
      } while (!drawSceneOnly && Game.get("paintGraphics") != graphics);
    }
    return shot;
  }

  @Test
  public void theThreeDViewDrawsTheGroundWhileAimingAndTheTrailInFlight() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    Thread.sleep(500);
    // the tee faces up the fairway: the ground ahead is in its "/8" terrain colour
    int[] pixel = new int[1];
    paint(false).getRGB(pixel, 0, 1, 60, 215, 1, 1);
    assertEquals(0x86C238, pixel[0] & 0xFFFFFF);
    Game.keys(Game.FIRE, Game.FIRE);
    Game.await("swingMeterState", 5);
    Game.key(Game.FIRE);
    Game.await("playState", 18);
    paint(true);
  }
}
