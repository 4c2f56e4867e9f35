import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GreenViewTest
{
  /** On the green (view 2) the frame draws without a fault, the pin stands at its projected place
   *  and the green's grid size is left as the hole load set it. The aim panel shows a missed
   *  putt's ball and a holed one's drop, and a ball over the cup's centre is not turned. */
  @Test
  public void theGreenViewDrawsThePinOverItsBackdrop() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    for (int i = 0; i < 6 && Game.i("viewMode") != 2; i++) {
      HoleTest.strike(false);
      HoleTest.waitFor("playState", 0, "swingMeterState", 1);
    }
    assertEquals("on the green", 2, Game.i("viewMode"));
    int rows = Game.i("gridRows");
    Image shot = Image.createImage(320, 240);
    Method draw = Game.canvasClass.getDeclaredMethod("drawGreenView", Graphics.class);
    draw.setAccessible(true);
    synchronized (Game.canvas) {
      draw.invoke(null, shot.getGraphics());
    }
    assertEquals("grid rows", rows, Game.i("gridRows"));
    int[] pin = new int[1], sky = new int[1];
    shot.getRGB(pin, 0, 1, Game.i("hoverX"), Game.i("hoverY") - 4, 1, 1);
    shot.getRGB(sky, 0, 1, Game.i("hoverX"), 20, 1, 1);
    assertNotEquals("the pin", sky[0], pin[0]);

    // a putt short of the cup: at rest, the aim panel (246, 60, 68x126) shows the ball's marker
    // (frame 9, the sheet's tenth colour) at the ball's place in the panel
    assertEquals("at rest", 11, HoleTest.strike(false));
    assertTrue("missed", Game.i("shotOutcome") != 3);
    shot = Image.createImage(320, 240);
    synchronized (Game.canvas) {
      draw.invoke(null, shot.getGraphics());
    }
    int[] panel = new int[68 * 126];
    shot.getRGB(panel, 0, 68, 246, 60, 68, 126);
    boolean marker = false;
    for (int rgb : panel) {
      marker |= (rgb & 0xffffff) == 0x70b0f0;
    }
    assertTrue("the ball's marker in the aim panel", marker);
    // holed: the ball drops into the cup in the panel (dropOffset grows to 15 or more)
    HoleTest.strike(true);
    assertEquals("holed", 3, Game.i("shotOutcome"));
    for (int i = 0; i < 100 && Game.i("dropOffset") < 15; i++) {
      Thread.sleep(20);
    }
    assertTrue("the drop", Game.i("dropOffset") >= 15);
    // a ball over the cup's centre keeps its velocity (there is no direction to turn it to)
    int[] cup = (int[]) Game.get("pinPos");
    int[] velocity = {65536, -32768, 0};
    Method deflect = Game.canvasClass.getDeclaredMethod("deflectIntoHole", int[].class, int[].class);
    deflect.setAccessible(true);
    synchronized (Game.canvas) {
      deflect.invoke(null, new int[] {cup[0] - 100, cup[1], cup[2]}, velocity);
    }
    assertEquals(65536, velocity[0]);
    assertEquals(-32768, velocity[1]);
  }
}
