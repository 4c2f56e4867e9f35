import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickGameTest
{
  @Test
  public void quickGameLoadsTheHoleAndTheAimTurnsInPlay() throws Exception
  {
    Game.toMainMenu(false);
    Game.key(Game.FIRE);
    Game.await("screenId", 54);
    Game.key(Game.FIRE);
    Game.toHole();
    int angle = Game.i("aimAngle");
    Game.key(Game.LEFT);
    assertTrue("left turns the aim", Game.i("aimAngle") > angle);
  }
}
