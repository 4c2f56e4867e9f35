

/*
 * Exit on the main menu's last row asks first: FIRE alone answers no and returns to the menu,
 * while yes ends the MIDlet.
 */
import org.junit.Test;

public class ExitTest
{
  @Test
  public void exitAsksFirstNoReturnsYesEndsTheMidlet() throws Exception
  {
    Game.toMainMenu(false);
    Game.keys(Game.UP, Game.FIRE);
    Game.await("screenId", 7);
    Game.key(Game.FIRE);
    Game.await("screenId", 16);
    Game.key(Game.FIRE);
    Game.await("screenId", 7);
    // LEFT moves to yes, and runState -1 marks the end.
    Game.keys(Game.LEFT, Game.FIRE);
    Game.await("runState", -1);
  }
}
