import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The penalty message: its text comes in over the play view and goes, and the next shot's ball,
 * aim target and map camera are those the hole had before the shot.
 */
public class PlayMessageTest
{
  @Test
  public void thePenaltyTextShowsAndLeavesTheAimAndCameraAlone() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    int[] ball = ((int[]) Game.get("ballPosition")).clone();
    int[] aim = (int[]) Game.get("targetPos");
    int[] startAim = aim.clone();
    int[] camera = ((int[]) Game.get("aimBase")).clone();
    aim[0] = ball[0] - (260 << 16);
    aim[1] = ball[1];
    assertEquals("penalty message", 9, HoleTest.strike());
    // the text has come in and stays
    for (int i = 0; i < 1000 && !(Game.i("transPhase") == 1 && Game.i("transDelay") > 0); i++) {
      Thread.sleep(10);
    }
    int[] pixel = new int[1];
    PlayViewTest.paint(false).getRGB(pixel, 0, 1, (((int[]) Game.get("accX"))[0] >> 16) + 1, (((int[]) Game.get("accY"))[0] >> 16) + 2, 1, 1);
    assertEquals("the first glyph in the out of bounds palette", 0xFFE040, pixel[0] & 0xFFFFFF);
    Game.await("transPhase", 4);
    HoleTest.waitFor("menuState", 0, "funds", 1);
    assertArrayEquals("ball", ball, (int[]) Game.get("ballPosition"));
    assertArrayEquals("aim target", startAim, (int[]) Game.get("targetPos"));
    assertArrayEquals("map camera", camera, (int[]) Game.get("aimBase"));
  }
}
