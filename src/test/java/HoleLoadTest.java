import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A career hole's load screen, its frames run one by one by the test (the frame thread held). */
public class HoleLoadTest
{
  @Test
  public void theLoadScreenKeepsItsTipAndItsBarGrowsUntilTheIntroCard() throws Exception
  {
    Game.toMainMenu(false);
    Game.keys(Game.DOWN, Game.FIRE, Game.FIRE);
    Game.await("screenId", 52);
    Game.key(Game.FIRE);
    Game.await("screenId", 63);
    Game.field("frameDelay").setInt(null, Integer.MAX_VALUE);
    Thread.sleep(500);
    tap(Game.FIRE);
    for (int i = 0; i < 50 && Game.i("appState") != 3; i++) {
      PlayViewTest.paint(false);
    }
    Image early = frameAt(10);
    int tip = Game.i("tipTextId");
    Image keyDown = tap(Game.LEFT);
    assertEquals("a key keeps the tip", tip, Game.i("tipTextId"));
    assertEquals("and its panel", pixel(early, 5, 100), pixel(keyDown, 5, 100));
    Image late = frameAt(50);
    // the bar fills from its left end (x 60) by a 71st of its 200 pixels a step: x 150 at step 32
    assertNotEquals("step 10: x 150 not filled", pixel(early, 65, 230), pixel(early, 150, 230));
    assertEquals("step 10: x 150 empty", pixel(early, 255, 230), pixel(early, 150, 230));
    assertEquals("step 50: x 150 filled", pixel(late, 65, 230), pixel(late, 150, 230));
    for (int i = 0; i < 30 && Game.i("appState") == 3; i++) {
      PlayViewTest.paint(false);
    }
    assertEquals("the intro card", 15, Game.i("appState"));
  }

  /** Runs frames until the load is at the step; returns that frame's screen. */
  private static Image frameAt(int step) throws Exception
  {
    Image shot = null;
    for (int i = 0; i < 80 && Game.i("phaseTicks") < step; i++) {
      shot = PlayViewTest.paint(false);
    }
    return shot;
  }

  private static int pixel(Image shot, int x, int y)
  {
    int[] rgb = new int[1];
    shot.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  /** A press and a release, each seen by a frame of its own; returns the frame with the key down. */
  private static Image tap(int code) throws Exception
  {
    Game.event("keyPressed", code);
    Image down = PlayViewTest.paint(false);
    Game.event("keyReleased", code);
    PlayViewTest.paint(false);
    return down;
  }
}
