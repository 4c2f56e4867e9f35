import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseMenuTest
{
  /** Each answer of a yes/no dialog: no goes back to the pause menu, yes is taken. */
  static void askNoThenYes() throws Exception
  {
    Game.key(Game.FIRE);
    Game.await("screenId", 7);
    Game.key(Game.FIRE);
    Game.await("screenId", 6);
    Game.key(Game.FIRE);
    Game.await("screenId", 7);
    Game.keys(Game.LEFT, Game.FIRE);
  }

  @Test
  public void theLeftSoftKeyPausesAndEachItemDoesWhatItSays() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    int start = Game.i("aimAngle");
    Game.key(Game.RIGHT);
    int aim = Game.i("aimAngle");
    // resume: the same shot goes on
    Game.key(Game.SOFT_LEFT);
    Game.await("screenId", 6);
    // the rows are drawn: the first, selected, row stands out from the backdrop
    Image shot = PlayViewTest.paint(false);
    int[] row = new int[1], backdrop = new int[1];
    shot.getRGB(row, 0, 1, 100, 60, 1, 1);
    shot.getRGB(backdrop, 0, 1, 20, 60, 1, 1);
    assertNotEquals(backdrop[0], row[0]);
    Game.key(Game.FIRE);
    Game.await("phase3", 4);
    assertEquals(aim, Game.i("aimAngle"));
    // play's own 3D view again, not the menu's backdrop left in its cached buffer
    PlayViewTest.paint(false).getRGB(row, 0, 1, 60, 215, 1, 1);
    assertEquals(0x86C238, row[0] & 0xFFFFFF);
    // and the swing and flight run on to the ball at rest
    assertEquals(11, HoleTest.strike());
    // options, and back to the pause menu
    Game.keys(Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.FIRE);
    Game.await("screenId", 18);
    Game.key(Game.SOFT_RIGHT);
    Game.await("screenId", 6);
    // restart: the round starts again with the aim as at its start
    Game.key(Game.UP);
    askNoThenYes();
    Game.await("phase3", 4);
    assertEquals(start, Game.i("aimAngle"));
    // quit to the main menu
    Game.keys(Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.DOWN);
    askNoThenYes();
    Game.await("screenId", 16);
    // exit ends the MIDlet
    Game.toQuickGame();
    Game.keys(Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
    askNoThenYes();
    Game.await("runState", -1);
  }
}
