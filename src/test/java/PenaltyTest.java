import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A shot out of bounds: the penalty message state, a penalty stroke, the ball back where it was struck. */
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
    aim[0] = ball[0] - (260 << 16);
    aim[1] = ball[1];
    assertEquals("penalty message", 9, HoleTest.strike());
    assertEquals("the stroke and its penalty", 2, Game.i("difficulty2"));
    HoleTest.waitFor("menuState", 0, "funds", 1);
    assertEquals("played again from its spot", ball[0], ((int[]) Game.get("ballPosition"))[0]);
  }
}
