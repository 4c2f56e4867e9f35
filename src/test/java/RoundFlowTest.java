import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * No swing exists yet, so each shot's result is faked by setting the fields updateShot sets
 * (ball position or holed flags, result, countdown, sub-state 11); the rest runs through the
 * game's own updateGame, the sub-state 19 step, the results screen and the hole load.
 */
public class RoundFlowTest
{
  @Test
  public void restGivesNextShotAndHolesLeadThroughResultsToTheMenu() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();

    // at rest (countdown 60) with the golfer's last animation over: the next shot from the ball
    int[] ball = (int[]) Game.get("ballPosition");
    ball[1] -= 20 << 16;
    Game.field("shotOutcome").setInt(null, 0);
    Game.field("countdown").setInt(null, 60);
    Game.field("playState").setInt(null, 11);
    // (a sequence already playing is not restarted, so two in a row)
    Game.call("setPlayerAnimation", 11, 1);
    Game.call("setPlayerAnimation", 10, 1);
    Game.await("playState", 0);
    assertEquals("the next shot starts where the ball lies", ball[1], ((int[]) Game.get("shotOrigin"))[1]);

    // a quick game is three holes: par, birdie, bogey
    int[] overPar = { 0, -1, 1 };
    int[] points = { 200, 400, -100 };
    for (int hole = 0; hole < 3; hole++) {
      int par = (Byte) Game.call("getPar", Game.i("courseIndex"), Game.i("levelIndex2"));
      Game.field("strokeCount").setByte(null, (byte) (par + overPar[hole]));
      ((byte[]) Game.get("holeToPar"))[0] = (byte) overPar[hole];
      ((int[]) Game.get("ballFlags"))[0] |= 0xF0000000;
      Game.field("shotOutcome").setInt(null, 3);
      Game.field("countdown").setInt(null, -1);
      Game.field("playState").setInt(null, 11);
      Game.await("appState", 11);
      assertEquals("results", 13, Game.i("screenId"));
      assertEquals("points for the result", points[hole], Game.i("resultPoints"));
      assertEquals("score table", overPar[hole], ((byte[][]) Game.get("scoreCard"))[0][hole]);
      // a first key may close an award message; keys go on to the next hole or the menu
      for (int i = 0; i < 5 && Game.i("appState") == 11 && Game.i("screenId") == 13; i++) {
        Thread.sleep(1000);
        Game.key(Game.FIRE);
      }
      if (hole < 2) {
        Game.toHole();
      }
    }
    Game.await("screenId", 16);
  }
}
