import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapViewTest
{
  /** Keypad 0 while aiming: the map view, where the arrows move the aim; 0 again: the 3D view with
   *  that aim. A shot swung on the map is played back there, its ball drawn in flight and at rest,
   *  and the next shot's view starts where it rests. */
  @Test
  public void aShotIsPlayedFromTheMapView() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    Thread.sleep(500);
    Game.key(48);
    assertEquals("map view", 1, Game.i("viewMode"));
    int[] aim = ((int[]) Game.get("targetPos")).clone();
    Game.key(Game.RIGHT);
    assertNotEquals("the arrows move the aim", aim[0], ((int[]) Game.get("targetPos"))[0]);
    aim = ((int[]) Game.get("targetPos")).clone();
    Game.key(48);
    assertEquals("3D view", 0, Game.i("viewMode"));
    assertArrayEquals("the same aim", aim, (int[]) Game.get("targetPos"));
    Game.key(48);
    final int[] rest = new int[1];
    Thread shot = new Thread(() -> {
      try {
        rest[0] = HoleTest.strike(false);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    shot.start();
    for (int i = 0; i < 3000 && (Game.i("playState") != 5 || Game.i("historyIndex") < 3); i++) {
      Thread.sleep(5);
    }
    // hold the frames (paint skips its frame while painting is set), then draw the map
    do {
      Game.field("painting").setBoolean(null, true);
      Thread.sleep(100);
    } while (!Game.b("painting"));
    assertEquals("played back on the map", 5, Game.i("playState"));
    assertTrue("in flight", Game.i("historyIndex") < Game.i("pathIndex"));
    assertBall(((int[][]) Game.get("pathNodes"))[Game.i("historyIndex")], -1);
    Game.field("painting").setBoolean(null, false);
    shot.join();
    assertEquals("the ball comes to rest", 11, rest[0]);
    int[] ball = ((int[]) Game.get("ballPosition")).clone();
    assertBall(ball, 27);
    HoleTest.waitFor("playState", 0, "swingMeterState", 1);
    assertNotEquals("the round's view again (3D, or the green's)", 1, Game.i("viewMode"));
    assertArrayEquals("from where it rests", ball, (int[]) Game.get("shotOrigin"));
  }

  /** The map (drawMapView; the ball goes to the frame's screenGraphics) has the ball's frame (the
   *  flight's, if -1) at the ball's place. */
  static void assertBall(int[] ball, int frame) throws Exception
  {
    Image map = Image.createImage(320, 240), sprite = Image.createImage(320, 240);
    Method paint = Game.canvasClass.getDeclaredMethod("drawMapView", Graphics.class);
    Method draw = Game.canvasClass.getDeclaredMethod("drawSpriteCentered", Graphics.class, int.class, int.class, int.class);
    paint.setAccessible(true);
    draw.setAccessible(true);
    Game.field("screenGraphics").set(null, map.getGraphics());
    paint.invoke(null, map.getGraphics());
    if (frame < 0) {
      frame = Game.i("ballFrameBase") + Game.i("ballFrameCycle");
    }
    draw.invoke(null, sprite.getGraphics(), frame, 160, 120);
    int[] pixel = new int[2];
    // up and left of the point, inside the frame whether the sheet centres it or not
    map.getRGB(pixel, 0, 1, (ball[0] >> 16) - Game.i("clipX") - 1, (ball[1] >> 16) - Game.i("clipY") - 1, 1, 1);
    sprite.getRGB(pixel, 1, 1, 159, 119, 1, 1);
    assertEquals("the ball (frame " + frame + ")", pixel[1], pixel[0]);
  }
}
