import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The quick game's first hole played by keys, from the tee to the cup, at the game's own aim:
 * off the green short of the marker window (an exact shot at the pin can hole from anywhere), on
 * the green at the exact power (FIRE while the rising power is inside the window). Each stroke
 * counts, only the clubs the lie allows are in hand, and the holed score is strokes against par.
 */
public class HoleTest
{
  @Test
  public void aHoleIsPlayedByKeysToTheCupAndScoredAgainstPar() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    int par = (Byte) Game.call("getPar", Game.i("courseIndex"), Game.i("levelIndex2"));
    int strokes = 0;
    boolean drive = false, putt = false;
    while (true) {
      waitFor("playState", 0, "swingMeterState", 1);
      if (Game.i("appState") != 4 || ((int[]) Game.get("ballFlags"))[0] < 0) break;
      assertTrue("too many strokes", strokes < 12);
      int club = Game.i("currentClub");
      boolean green = Game.i("viewMode") == 2;
      // the lie's clubs: putters (9, 10) on the green, 0..8 elsewhere
      assertEquals("club " + club + " for the lie", green, club >= 9);
      drive |= !green;
      putt |= green;
      assertEquals("stroke number", strokes, Game.i("strokeCount"));
      assertEquals("the ball comes to rest", 11, strike(green));
      strokes++;
    }
    assertTrue("a drive and a putt", drive && putt);
    assertEquals("holed", 3, Game.i("shotOutcome"));
    assertEquals("strokes", strokes, Game.i("strokeCount"));
    assertEquals("score against par", strokes - par, ((byte[]) Game.get("holeToPar"))[0]);
    Game.await("screenId", 13);
  }

  /** One shot at the exact power; returns the sub-state after the flight and roll. */
  static int strike() throws Exception
  {
    return strike(true);
  }

  /** One shot at the exact power or, if not exact, just short of the marker window. */
  static int strike(boolean exact) throws Exception
  {
    waitFor("playState", 0, "swingMeterState", 1);
    // a short press starts the power, which can then stop low (a short putt's window is 0..16%)
    press(Game.FIRE);
    // FIRE again just before the power reaches the marker (the key takes a frame or two)
    for (int i = 0; i < 2000 && (Game.i("swingMeterValue") >> 16) < (exact ? Math.max(Game.i("markerMin") + 1, (Game.i("markerPower") >> 16) - 4) : Game.i("markerMin") - 6); i++) {
      Thread.sleep(2);
    }
    tap(Game.FIRE);
    if (exact) {
      assertEquals("power on the marker", Game.i("markerPower"), Game.i("shotPower"));
    }
    Game.await("swingMeterState", 5);
    Thread.sleep(250);
    Game.key(Game.FIRE);
    for (int i = 0; i < 3000 && Game.i("playState") != 11 && Game.i("playState") != 9; i++) {
      Thread.sleep(10);
    }
    return Game.i("playState");
  }

  /** Waits up to 40 s for two fields, or the hole's end (results, the side holed). */
  static void waitFor(String a, int va, String b, int vb) throws Exception
  {
    for (int i = 0; i < 4000; i++) {
      if (Game.i(a) == va && Game.i(b) == vb || Game.i("appState") != 4 || ((int[]) Game.get("ballFlags"))[0] < 0) return;
      Thread.sleep(10);
    }
  }

  /** A short press, so the power locks within a frame or two of the key. */
  static void tap(int code) throws Exception
  {
    press(code);
    Thread.sleep(300);
  }

  static void press(int code) throws Exception
  {
    Method press = Game.canvasClass.getDeclaredMethod("keyPressed", int.class);
    Method release = Game.canvasClass.getDeclaredMethod("keyReleased", int.class);
    press.setAccessible(true);
    release.setAccessible(true);
    press.invoke(Game.canvas, code);
    Thread.sleep(60);
    release.invoke(Game.canvas, code);
  }
}
