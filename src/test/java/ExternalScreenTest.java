/*
 * Main-menu item 14 opens the external screen, and leaving it must restore the main menu, its
 * unpaid row and the menu music.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExternalScreenTest
{
  @Test
  public void itemFourteenShowsTheExternalScreenAndReturnsUnpaid() throws Exception
  {
    Game.toMainMenu(true);
    Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    Game.await("appState", 14);
    // FIRE leaves the screen without a payment.
    Game.key(Game.FIRE);
    Game.await("appState", 11);
    assertEquals(16, Game.i("screenId"));
    assertEquals("the row for an unpaid answer", 3, Game.i("selectedOption"));
    assertEquals("menu music", 21, Game.i("currentMusic"));
  }
}
