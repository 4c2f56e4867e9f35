import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A quick game whose one hole is played by keys counts a hole, a round and seconds of play; at
 * 18 holes played the award that reads them is won; the record keeps them for the statistics.
 */
public class StatisticsTest
{
  @Test
  public void aPlayedRoundCountsIntoTheSavedStatistics() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    int[] stats = (int[]) Game.get("statCounters");
    // one hole short of 18 played; the round's other holes count as played
    stats[0] = 17;
    byte[] slots = (byte[]) Game.get("roundHoles");
    for (int i = 1; i < slots.length; i++) {
      slots[i] &= 127;
    }
    for (int n = 0; n < 12 && Game.i("appState") == 4 && ((int[]) Game.get("ballFlags"))[0] >= 0; n++) {
      HoleTest.strike();
    }
    Game.await("screenId", 13);
    assertEquals("holes played", 18, stats[0]);
    assertEquals("rounds played", 1, stats[1]);
    assertTrue("seconds played", stats[3] > 0);
    assertEquals("no career time", 0, stats[4]);
    assertEquals("the award for 18 holes", 1, ((byte[]) Game.get("awardEarned"))[2]);
    int seconds = stats[3];
    // the results lead to the main menu, which saves; a new start loads the record
    for (int i = 0; i < 5 && Game.i("screenId") != 16; i++) {
      Thread.sleep(1000);
      Game.key(Game.FIRE);
    }
    Game.await("screenId", 16);
    stats[0] = stats[1] = stats[3] = 0;
    Game.persist(false);
    assertEquals(18, stats[0]);
    assertEquals(1, stats[1]);
    assertEquals(seconds, stats[3]);
    // a saved career offers the statistics in the options
    Game.setSavedProgress();
    Game.keys(Game.UP, Game.UP, Game.FIRE);
    Game.await("screenId", 18);
    assertEquals(5, Game.i("itemCount"));
    Game.keys(Game.UP, Game.UP, Game.FIRE);
    Game.await("screenId", 62);
  }
}
