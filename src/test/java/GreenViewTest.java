import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GreenViewTest
{
  /** On the green (view 2) the frame draws without a fault, the pin stands at its projected place
   *  and the green's grid size is left as the hole load set it. */
  @Test
  public void theGreenViewDrawsThePinOverItsBackdrop() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    for (int i = 0; i < 6 && Game.i("controlMode") != 2; i++) {
      HoleTest.strike(false);
      HoleTest.waitFor("menuState", 0, "funds", 1);
    }
    assertEquals("on the green", 2, Game.i("controlMode"));
    int rows = Game.i("gridRows");
    Image shot = Image.createImage(320, 240);
    Method draw = Game.canvasClass.getDeclaredMethod("renderFrame2", Graphics.class);
    draw.setAccessible(true);
    synchronized (Game.canvas) {
      draw.invoke(null, shot.getGraphics());
    }
    assertEquals("grid rows", rows, Game.i("gridRows"));
    int[] pin = new int[1], sky = new int[1];
    shot.getRGB(pin, 0, 1, Game.i("hoverX"), Game.i("hoverY") - 4, 1, 1);
    shot.getRGB(sky, 0, 1, Game.i("hoverX"), 20, 1, 1);
    assertNotEquals("the pin", sky[0], pin[0]);
  }
}
