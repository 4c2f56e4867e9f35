/*
 * Opens help from the options, checks that its 26 pages wrap both ways, and checks that the right
 * soft key returns to the options.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest
{
  @Test
  public void helpPagesWrapBothWays() throws Exception
  {
    Game.toOptions(false);
    Game.keys(Game.DOWN, Game.FIRE);
    Game.await("screenId", 60);
    assertEquals(0, Game.i("helpPage"));
    Game.key(Game.LEFT);
    assertEquals("back from the first page to the last", 25, Game.i("helpPage"));
    // The first step wraps page 25 to 0, and the second goes on to 1.
    Game.keys(Game.RIGHT, Game.RIGHT);
    assertEquals(1, Game.i("helpPage"));
    Game.key(Game.SOFT_RIGHT);
    Game.await("screenId", 18);
  }
}
