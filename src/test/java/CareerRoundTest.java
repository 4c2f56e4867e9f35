import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hole results are faked as in RoundFlowTest; the rest runs through the game's keys. */
public class CareerRoundTest
{
  @Test
  public void aHalfPlayedRoundResumesAndTheRoundsEndPaysAndUnlocks() throws Exception
  {
    Game.toMainMenu(false);
    // career: golfer, course list, hub, play
    Game.keys(Game.DOWN, Game.FIRE, Game.FIRE);
    Game.await("screenId", 52);
    Game.key(Game.FIRE);
    Game.await("screenId", 63);
    Game.key(Game.FIRE);
    Game.toHole();
    int firstHole = Game.i("levelIndex2");
    hole(0);
    leaveResults(63);
    int points = ((int[]) Game.get("roundPoints"))[0];
    // quit to the menu, then what a new start sees: the record loaded
    Game.keys(Game.SOFT_RIGHT, Game.LEFT, Game.FIRE);
    Game.await("screenId", 16);
    ((int[]) Game.get("roundPoints"))[0] = 0;
    Game.persist(false);
    // career, continue: dialog 4 offers the saved round; yes resumes it at its second hole
    assertEquals(1, Game.i("selectedOption"));
    Game.key(Game.FIRE);
    Game.await("screenId", 57);
    assertEquals("the career's prompt", Game.call("getText", 201), Game.get("menuTitle"));
    Game.key(Game.FIRE);
    Game.await("screenId", 7);
    assertEquals(4, Game.i("dialogType"));
    Game.key(Game.FIRE);
    Game.toHole();
    assertEquals(1, Game.i("depth"));
    assertEquals(firstHole + 1, Game.i("levelIndex2"));
    assertEquals(points, ((int[]) Game.get("roundPoints"))[0]);
    // the rest of the round counts as played, so this hole ends it: at 3 under par it is won
    byte[] slots = (byte[]) Game.get("roundHoles");
    for (int i = 2; i < slots.length; i++) {
      slots[i] &= 127;
    }
    hole(-3);
    points = ((int[]) Game.get("roundPoints"))[0];
    leaveResults(52);
    assertEquals("the round's points are paid", points, Game.i("careerMoney"));
    assertEquals("the shop item its win unlocks", 1, ((int[]) Game.get("shopItemUnlocked"))[0]);
    assertEquals("the award for a 9-hole round under par", 1, ((byte[]) Game.get("awardEarned"))[9]);
    assertEquals("no round left to resume", 0, ((int[]) Game.get("savedRound"))[1]);
    int[] stats = (int[]) Game.get("statCounters");
    assertEquals("holes played", 2, stats[0]);
    assertEquals("rounds played", 1, stats[1]);
    assertTrue("the career's seconds", stats[4] > 0 && stats[4] <= stats[3]);
  }

  /**
   * Side 0 holes at par + overPar, the others are holed too, their scores drawn from the weakest
   * stats' range (-1..2); the results screen follows.
   */
  private static void hole(int overPar) throws Exception
  {
    int holePar = (Byte) Game.call("getPar", Game.i("courseIndex"), Game.i("levelIndex2"));
    Game.field("strokeCount").setByte(null, (byte) (holePar + overPar));
    ((byte[]) Game.get("holeToPar"))[0] = (byte) overPar;
    int[] flags = (int[]) Game.get("ballFlags");
    short[] stats = (short[]) Game.get("sideStats");
    for (int i = 0; i < 4; i++) {
      flags[i] |= 0xF0000000;
    }
    stats[1] = stats[2] = stats[3] = 0;
    Game.field("shotOutcome").setInt(null, 3);
    Game.field("countdown").setInt(null, -1);
    Game.field("playState").setInt(null, 11);
    Game.await("screenId", 13);
  }

  /** Keys close the award and win messages, then leave the results for the given screen. */
  private static void leaveResults(int screen) throws Exception
  {
    for (int i = 0; i < 10 && Game.i("screenId") == 13; i++) {
      Thread.sleep(1000);
      Game.key(Game.FIRE);
    }
    Game.await("screenId", screen);
  }
}
