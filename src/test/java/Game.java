import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet as a user does: started headless like the README's command, then fed key
 * events through the canvas. Each test class runs in a JVM of its own (see pom.xml), so every
 * test starts from a fresh boot.
 */
final class Game
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static Class<?> canvasClass;
  static Object canvas;

  static void start() throws Exception
  {
    if (canvas != null) {
      return;
    }
    Headless.main(new String[] { "--resizableDevice", "320", "240", "GloftLG09" });
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    // The game's classes come from MicroEmulator's own class loader, not from the test's.
    canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    for (int i = 0; i < 100 && canvas == null; i++)
    {
      canvas = Display.getDisplay(midlet).getCurrent();
      Thread.sleep(100);
    }
  }

  static void key(int code) throws Exception
  {
    event("keyPressed", code);
    Thread.sleep(150);
    event("keyReleased", code);
    Thread.sleep(250);
  }

  static void keys(int... codes) throws Exception
  {
    for (int code : codes) {
      key(code);
    }
  }

  static void event(String name, int code) throws Exception
  {
    Method method = canvasClass.getDeclaredMethod(name, int.class);
    method.setAccessible(true);
    method.invoke(canvas, code);
  }

  static Field field(String name) throws Exception
  {
    Field field = canvasClass.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  static Object get(String name) throws Exception
  {
    return field(name).get(null);
  }

  static int i(String name) throws Exception
  {
    return field(name).getInt(null);
  }

  static boolean b(String name) throws Exception
  {
    return field(name).getBoolean(null);
  }

  /** Waits up to 15 s for an int field to take a value. */
  static void await(String name, int value) throws Exception
  {
    for (int i = 0; i < 150 && i(name) != value; i++) {
      Thread.sleep(100);
    }
    assertEquals(name, value, i(name));
  }

  /** The options screen (main-menu item 15, one row above the last). */
  static void toOptions(boolean sound) throws Exception
  {
    toMainMenu(sound);
    keys(UP, UP, FIRE);
    await("screenId", 18);
  }

  /** A saved career makes the options offer statistics and reset. */
  static void setSavedProgress() throws Exception
  {
    ((int[]) get("noGameStarted"))[0] = 2;
  }

  /** Boot loading, the sound prompt (yes or no), the title, then the main menu. */
  static void toMainMenu(boolean sound) throws Exception
  {
    start();
    await("screenId", 8);
    if (sound) {
      key(LEFT);
    }
    key(FIRE);
    await("appState", 12);
    awaitTitle();
    key(FIRE);
    await("screenId", 16);
  }

  /** From the main menu, item 10: golfer select, the hole load and its intro card, then play. */
  static void toQuickGame() throws Exception
  {
    key(FIRE);
    await("screenId", 54);
    key(FIRE);
    toHole();
  }

  /** A hole load ends on its intro card; FIRE starts the hole once the round's key block
   *  (inputLockFrames) has run out. */
  static void toHole() throws Exception
  {
    await("appState", 15);
    for (int i = 0; i < 50 && i("inputLockFrames") > 0; i++) {
      Thread.sleep(20);
    }
    key(FIRE);
    await("appState", 4);
  }

  /** The title takes keys once its timer (phaseTicks) has run 31 frames. */
  static void awaitTitle() throws Exception
  {
    for (int i = 0; i < 150 && i("phaseTicks") < 31; i++) {
      Thread.sleep(100);
    }
  }

  /** Calls a static method of the game with int arguments. */
  static Object call(String name, int... args) throws Exception
  {
    Class<?>[] types = new Class<?>[args.length];
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      types[i] = int.class;
      values[i] = args[i];
    }
    Method method = canvasClass.getDeclaredMethod(name, types);
    method.setAccessible(true);
    return method.invoke(null, values);
  }

  /** Calls a screen's draw method (Graphics, boolean) on a blank image, its backdrop redrawn too. */
  static void draw(String name) throws Exception
  {
    field("pendingFade").setBoolean(null, true);
    Method method = canvasClass.getDeclaredMethod(name, Graphics.class, boolean.class);
    method.setAccessible(true);
    method.invoke(null, Image.createImage(320, 240).getGraphics(), false);
  }

  /** persistData: true saves the progress to the record store, false loads it. */
  static void persist(boolean save) throws Exception
  {
    Method method = canvasClass.getDeclaredMethod("persistData", boolean.class);
    method.setAccessible(true);
    method.invoke(null, save);
  }
}
