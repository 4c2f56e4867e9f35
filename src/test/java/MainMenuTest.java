/*
 * Drives the main menu by keys and reads its cursor by reflection, checking moves, wrap-around,
 * choosing an item and returning to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest
{
  @Test
  public void upAndDownMoveThroughTheItemsFireChoosesBackReturns() throws Exception
  {
    Game.toMainMenu(false);
    Game.key(Game.DOWN);
    assertEquals(1, Game.i("selectedOption"));
    Game.keys(Game.UP, Game.UP);
    assertEquals("the cursor wraps to the last item", 5, Game.i("selectedOption"));
    // From 5, UP gives 4, whose FIRE opens screen 18.
    Game.keys(Game.UP, Game.FIRE);
    Game.await("screenId", 18);
    Game.key(Game.SOFT_RIGHT);
    Game.await("screenId", 16);
    assertEquals("the selection is restored", 4, Game.i("selectedOption"));
  }
}
