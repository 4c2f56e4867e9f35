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

  /** The dialog's left and right buttons and the left soft key's label, once it is open. */
  static void assertDialog(int left, int right) throws Exception
  {
    Thread.sleep(300);
    Image shot = PlayViewTest.paint(false);
    int[] pixel = new int[3];
    shot.getRGB(pixel, 0, 1, 94, 146, 1, 1);
    shot.getRGB(pixel, 1, 1, 227, 146, 1, 1);
    shot.getRGB(pixel, 2, 1, 31, 232, 1, 1);
    assertEquals(left, pixel[0] & 0xFFFFFF);
    assertEquals(right, pixel[1] & 0xFFFFFF);
    assertEquals(0xFFE040, pixel[2] & 0xFFFFFF);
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
    // quit's yes/no dialog in play draws both buttons (the highlighted one gold) and the soft-key
    // labels; "no" goes back to the pause menu, then resume
    Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    Game.await("screenId", 7);
    assertDialog(0xC04040, 0xC0A030);
    Game.key(Game.LEFT);
    assertDialog(0xC0A030, 0xC04040);
    Game.keys(Game.RIGHT, Game.FIRE);
    Game.await("screenId", 6);
    Game.keys(Game.UP, Game.UP, Game.UP, Game.FIRE);
    Game.await("appState", 4);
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
    Game.await("appState", 4);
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
