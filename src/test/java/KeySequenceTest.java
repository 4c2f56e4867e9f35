import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeySequenceTest
{
  @Test
  public void theHiddenSequencesShowTextThreeAndUnlockEverything() throws Exception
  {
    Game.toMainMenu(false);
    Game.keys('*', '#', '1', '3', '7', '9', '#');
    assertTrue("first sequence", Game.b("scorePickerOn"));
    // The sequences share their progress: a key that neither expects starts both over.
    Game.keys('0', '*', '#', '1', '3', '1', '3', '#');
    assertTrue("second sequence", Game.b("allUnlocked"));
    assertEquals(999999, Game.i("careerMoney"));
  }
}
