import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet with no display, as the README's headless command does, and checks that the
 * frame thread keeps painting.
 */
public class StartTest
{
  static Class<?> startHeadless() throws Exception
  {
    if (MIDletBridge.getCurrentMIDlet() == null) {
      Headless.main(new String[] { "--resizableDevice", "320", "240", "GloftLG09" });
    }
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    // The game's classes come from MicroEmulator's own class loader, not from the test's.
    return midlet.getClass().getClassLoader().loadClass("GameCanvas");
  }

  static int intField(Class<?> type, String name) throws Exception
  {
    java.lang.reflect.Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.getInt(null);
  }

  @Test
  public void framesAdvanceAfterHeadlessStart() throws Exception
  {
    Class<?> canvas = startHeadless();
    Thread.sleep(1000);
    int first = intField(canvas, "frameCount");
    Thread.sleep(2000);
    int second = intField(canvas, "frameCount");
    assertTrue("frames advance: " + first + " -> " + second, second > first + 10);
    assertTrue("frame loop still running", intField(canvas, "runState") >= 0);
  }
}
