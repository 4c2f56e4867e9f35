/*
 * Runs the swing meter with three FIRE presses and polls playState to see the swing, the flight
 * and the ball resting away from the tee.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwingTest
{
  @Test
  public void fireSwingsAndTheBallFliesAndComesToRest() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    // A copy, so the final distance is measured from the tee.
    int[] tee = ((int[]) Game.get("ballPosition")).clone();
    // the meter: FIRE starts the power, FIRE locks it, FIRE stops the accuracy marker
    Game.key(Game.FIRE);
    Game.key(Game.FIRE);
    Game.await("swingMeterState", 5);
    Game.key(Game.FIRE);
    // swing (2), flight (18), then the ball at rest (11)
    StringBuilder seen = new StringBuilder();
    int last = -1;
    // Polling ends at rest (11) or penalty (9), after at most 1000 polls.
    for (int i = 0; i < 1000 && last != 11 && last != 9; i++) {
      int state = Game.i("playState");
      if (state != last) {
        seen.append(' ').append(state);
        last = state;
      }
      Thread.sleep(10);
    }
    assertTrue("swing then flight:" + seen, seen.indexOf(" 2 18") >= 0);
    assertEquals("ball at rest:" + seen, 11, last);
    int[] ball = (int[]) Game.get("ballPosition");
    // Subtraction binds before the shift, turning 16.16 differences into whole units.
    long dx = ball[0] - tee[0] >> 16, dy = ball[1] - tee[1] >> 16;
    assertTrue("the ball left the tee", dx * dx + dy * dy > 20 * 20);
  }
}
