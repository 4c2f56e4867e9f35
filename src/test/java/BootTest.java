import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest
{
  @Test
  public void bootLoadingEndsAtTheSoundPromptThenTheMainMenu() throws Exception
  {
    Game.start();
    Game.await("screenId", 8);
    assertEquals("menu state after boot loading", 11, Game.i("phase3"));
    Game.key(Game.FIRE);
    Game.await("phase3", 12);
    Thread.sleep(1500);
    Game.key(Game.FIRE);
    Game.await("screenId", 16);
    assertEquals(11, Game.i("phase3"));
  }
}
