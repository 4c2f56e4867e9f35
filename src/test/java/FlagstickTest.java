import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A shot into the flagstick, computed as the meter's last step computes it (simulateShot), logs the
 * hit in the flight's event log instead of throwing. The log is allocated once at start and must
 * outlive the release that every main menu and hole load runs.
 */
public class FlagstickTest
{
  @Test
  public void aShotThatMeetsTheFlagstickIsLoggedNotThrown() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    Method simulateShot = Game.canvasClass.getDeclaredMethod("simulateShot", int.class, int.class, int.class, int[].class,
        int[].class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, int.class);
    simulateShot.setAccessible(true);
    int[] pin = (int[]) Game.get("pinPos");
    Game.field("windSpeed").setInt(null, 0); // no side push: the shots fly straight at the pin
    Game.field("currentClub").setInt(null, 8);
    int club = (Integer) Game.call("clubClass", 8);
    int level = 30;
    for (; level <= 70 && Game.i("beaconCount") == 0; level++) {
      int[] lie = { pin[0] - (60 << 16), pin[1] + (30 << 16), 0 };
      simulateShot.invoke(null, club, 8, level, lie, pin, true, true, false, true, true, false, 6553);
    }
    assertTrue("a shot met the flagstick", level <= 70);
    assertEquals("logged as the pin's event", 1, ((int[]) Game.get("beaconLog"))[1]);
  }
}
