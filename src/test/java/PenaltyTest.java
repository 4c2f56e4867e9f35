import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A shot out of bounds: the penalty message state and its text, which comes in over the play view
 * and goes; a penalty stroke, the ball back where it was struck, the aim target and map camera
 * those the hole had before the shot. A CPU side's shot is not played into the same hazard again and again.
 */
public class PenaltyTest
{
  @Test
  public void aShotOutOfBoundsCostsAStrokeAndPlaysAgainFromItsSpot() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    int[] ball = ((int[]) Game.get("ballPosition")).clone();
    // the aim off the left edge of the map
    int[] aim = (int[]) Game.get("targetPos");
    int[] startAim = aim.clone();
    int[] camera = ((int[]) Game.get("aimBase")).clone();
    aim[0] = ball[0] - (260 << 16);
    aim[1] = ball[1];
    assertEquals("penalty message", 9, HoleTest.strike());
    assertEquals("the stroke and its penalty", 2, Game.i("strokeCount"));
    // the text has come in and stays
    for (int i = 0; i < 1000 && !(Game.i("transPhase") == 1 && Game.i("transDelay") > 0); i++) {
      Thread.sleep(10);
    }
    int[] pixel = new int[1];
    PlayViewTest.paint(false).getRGB(pixel, 0, 1, (((int[]) Game.get("accX"))[0] >> 16) + 1, (((int[]) Game.get("accY"))[0] >> 16) + 2, 1, 1);
    assertEquals("the first glyph in the out of bounds palette", 0xFFE040, pixel[0] & 0xFFFFFF);
    Game.await("transPhase", 4);
    HoleTest.waitFor("playState", 0, "swingMeterState", 1);
    assertArrayEquals("played again from its spot", ball, (int[]) Game.get("ballPosition"));
    assertArrayEquals("aim target", startAim, (int[]) Game.get("targetPos"));
    assertArrayEquals("map camera", camera, (int[]) Game.get("aimBase"));

    // Match play (unitSize 2) and side 0 holed: the CPU side's ball lies 328 short of the pin
    // with the strongest wind behind it, where its aim (the pin, at exact power) flown with that
    // wind ends out of bounds past the green. Its turn plays on to the cup; the results follow.
    Game.field("roundFormat").setInt(null, 1);
    int[] flags = (int[]) Game.get("ballFlags");
    flags[1] = 5;
    ((int[]) Game.get("playerBallX"))[1] = 192 << 16;
    ((int[]) Game.get("playerBallY"))[1] = 440 << 16;
    Game.field("windSpeed").setInt(null, 9);
    Game.field("windAngle").setInt(null, 90);
    flags[0] |= 0xF0000000;
    Game.field("shotOutcome").setInt(null, 3);
    Game.field("countdown").setInt(null, -1);
    Game.field("playState").setInt(null, 11);
    for (int i = 0; i < 600 && Game.i("screenId") != 13; i++) {
      Thread.sleep(100);
    }
    assertEquals("the CPU side holed", true, flags[1] < 0);
    assertEquals("in a few strokes", true, Game.field("strokeCount").getByte(null) < 8);
    assertEquals("the hole's results", 13, Game.i("screenId"));
  }
}
