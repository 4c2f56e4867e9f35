import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest
{
  @Test
  public void aSavedCareerOffersTheStatistics() throws Exception
  {
    Game.start();
    Game.await("screenId", 8);
    Game.setSavedProgress();
    Game.toOptions(false);
    assertEquals(5, Game.i("itemCount"));
    Game.keys(Game.UP, Game.UP, Game.FIRE);
    Game.await("screenId", 62);
  }
}
