import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class BootTest
{
  @Test
  public void bootLoadingEndsAtTheSoundPromptThenTheMainMenu() throws Exception
  {
    Game.start();
    Game.await("screenId", 8);
    // the loading step opens the prompt, then the same frame moves on to the menu state
    Game.await("appState", 11);
    Game.key(Game.FIRE);
    Game.await("appState", 12);
    assertFalse("no at the sound prompt turns sound off", Game.b("soundEnabled"));
    Game.awaitTitle();
    Game.key(Game.FIRE);
    Game.await("screenId", 16);
    assertEquals(11, Game.i("appState"));
    // The title's setup steps load the sound bank: every clip gets a player.
    java.lang.reflect.Field field = Game.canvasClass.getClassLoader().loadClass("SoundPlayer").getDeclaredField("players");
    field.setAccessible(true);
    for (Object player : (Object[]) field.get(null)) {
      assertNotNull("sound player", player);
    }
  }
}
