/*
 * With sound on, FIRE on the first option turns its value from 66 to 67 and switches sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsSoundTest
{
  @Test
  public void theSoundOptionTurnsSoundOff() throws Exception
  {
    Game.toOptions(true);
    assertEquals(66, ((int[]) Game.get("optionValues"))[0]);
    Game.key(Game.FIRE);
    assertEquals(67, ((int[]) Game.get("optionValues"))[0]);
    assertFalse(Game.b("soundEnabled"));
  }
}
