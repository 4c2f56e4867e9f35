import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class InterruptTest
{
  static int soundPlaying() throws Exception
  {
    Field current = Game.canvasClass.getClassLoader().loadClass("SoundPlayer").getDeclaredField("current");
    current.setAccessible(true);
    return current.getInt(null);
  }

  @Test
  public void pausedInPlayTheSoundStopsAndOnReturnThePauseMenuOpensOnce() throws Exception
  {
    Game.toMainMenu(true);
    Game.toQuickGame();
    MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    // MicroEmulator pauses and resumes the MIDlet; a phone hides and shows the canvas.
    for (int way = 0; way < 2; way++)
    {
      if (way == 0) midlet.pauseApp(); else Game.canvasClass.getMethod("hideNotify").invoke(Game.canvas);
      assertTrue(Game.b("paused"));
      assertEquals("sound stopped", -1, soundPlaying());
      if (way == 0) midlet.startApp(); else Game.canvasClass.getMethod("showNotify").invoke(Game.canvas);
      Game.await("appState", 11);
      assertEquals(6, Game.i("screenId"));
      // one resume is enough: the menu was opened once (it drops keys on the frame after it opens)
      Thread.sleep(300);
      Game.key(Game.FIRE);
      Thread.sleep(500);
      assertEquals("way " + way, 4, Game.i("appState"));
      assertNotEquals("sound again", -1, soundPlaying());
    }
  }
}
