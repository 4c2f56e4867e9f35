/*
 * Answering yes at the sound prompt on the way to the menu must enable sound and start menu music
 * 21.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest
{
  @Test
  public void yesTurnsSoundOnAndTheTitleLeadsToTheMenuMusic() throws Exception
  {
    Game.toMainMenu(true);
    assertTrue(Game.b("soundEnabled"));
    assertEquals("menu music", 21, Game.i("currentMusic"));
  }
}
