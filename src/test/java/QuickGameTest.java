import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class QuickGameTest
{
  @Test
  public void quickGameLoadsTheHoleAndTheAimTurnsInPlay() throws Exception
  {
    Game.toMainMenu(false);
    Game.key(Game.FIRE);
    Game.await("screenId", 54);
    Game.key(Game.FIRE);
    Game.toHole();
    int angle = Game.i("aimAngle");
    Game.key(Game.LEFT);
    assertTrue("left turns the aim", Game.i("aimAngle") > angle);

    // the game's aim for a ball in the rough (cell 3, 20) with clubs that carry nowhere, so no
    // club reaches the pin and no landing spot is fairway or green: it is still found
    Game.field("frameDelay").setInt(null, Integer.MAX_VALUE);
    Thread.sleep(500);
    int side = Game.i("currentSide");
    Arrays.fill(((int[][]) Game.get("trajectory"))[side], 0);
    Arrays.fill(((int[][]) Game.get("cacheB"))[side], 0);
    for (String name : new String[] { "shotOrigin", "ballPosition" }) {
      int[] ball = (int[]) Game.get(name);
      ball[0] = 56 << 16;
      ball[1] = 328 << 16;
    }
    Exception[] failure = new Exception[1];
    Thread aim = new Thread(() -> {
      try {
        Game.call("computeAutoAim");
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    aim.setDaemon(true);
    aim.start();
    aim.join(5000);
    assertFalse("the aim returns", aim.isAlive());
    assertNull("without an exception", failure[0]);
  }

  /** A quick game's three holes are drawn one from each third of the course's 1-18 (as
   *  buildCandidateSlots is called for it); the first third's draw can give hole 1 (cell 0). */
  @Test
  public void theQuickGameCanDrawItsCoursesFirstHole() throws Exception
  {
    Game.start();
    for (int i = 0; i < 150 && Game.i("appState") == 0; i++) {
      Thread.sleep(100);
    }
    byte[] slots = (byte[]) Game.get("roundHoles");
    byte[] kept = slots.clone();
    int first = 0;
    for (int n = 0; n < 200; n++) {
      Game.call("buildCandidateSlots", -1, 2, 0, 1, 18);
      if ((slots[0] & 127) == 0) {
        first++;
      }
    }
    System.arraycopy(kept, 0, slots, 0, slots.length);
    assertTrue("hole 1 drawn", first > 0);
  }
}
