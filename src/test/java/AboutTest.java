/*
 * Opens the about screen from the options, then checks that its scroll value drops within half a
 * second.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest
{
  @Test
  public void theAboutTextScrolls() throws Exception
  {
    Game.toOptions(false);
    Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
    Game.await("screenId", 61);
    int top = Game.i("cursorScroll");
    Thread.sleep(500);
    assertTrue("the text drifts up", Game.i("cursorScroll") < top);
  }
}
