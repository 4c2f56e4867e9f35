/*
 * The options' reset item asks first on the yes/no screen 7: FIRE alone keeps saved progress,
 * while LEFT then FIRE clears it and shortens the options list.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResetTest
{
  @Test
  public void resetAsksFirstNoKeepsYesClears() throws Exception
  {
    Game.start();
    Game.await("screenId", 8);
    // Without saved progress the options would lack statistics and reset.
    Game.setSavedProgress();
    Game.toOptions(false);
    Game.keys(Game.UP, Game.FIRE);
    Game.await("screenId", 7);
    Game.key(Game.FIRE);
    Game.await("screenId", 18);
    assertEquals("no keeps the progress", 2, ((int[]) Game.get("noGameStarted"))[0]);
    Game.key(Game.FIRE);
    Game.await("screenId", 7);
    Game.keys(Game.LEFT, Game.FIRE);
    Game.await("screenId", 18);
    assertEquals("yes clears the progress", 1, ((int[]) Game.get("noGameStarted"))[0]);
    assertEquals("statistics and reset are gone", 3, Game.i("itemCount"));
  }
}
