import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HolePanelTest
{
  /** The hole panel slides in at the side while aiming. On the map, an aim move redoes the
   *  tree-in-the-way check: aimed just past a tree it warns, turned clear it does not, and the
   *  options' vibration value stays as it was. */
  @Test
  public void thePanelSlidesInAndMapAimMovesRedoTheTreeCheck() throws Exception
  {
    Game.toMainMenu(false);
    Game.toQuickGame();
    for (int i = 0; i < 100 && Game.i("hudX") != 318; i++) {
      Thread.sleep(20);
    }
    assertEquals("the panel slid in", 318, Game.i("hudX"));
    boolean vibration = Game.b("cacheNoWrap");
    Game.key(48);
    int[] ball = (int[]) Game.get("ballPosition");
    int[][] objects = (int[][]) Game.get("objectRows");
    int[] tree = null;
    for (int r = 0; objects[r] != null; r++) {
      if (objects[r][3] == 0 && (tree == null || Math.abs(objects[r][0] - ball[0]) < Math.abs(tree[0] - ball[0]))) {
        tree = objects[r];
      }
    }
    // nearer, to 30 px past the tree
    Game.event("keyPressed", Game.DOWN);
    for (int i = 0; i < 1000 && distance((int[]) Game.get("targetPos"), ball) > distance(tree, ball) + 30; i++) {
      Thread.sleep(5);
    }
    Game.event("keyReleased", Game.DOWN);
    // turned toward the trees (or, when the wind carries the ball past them, back across)
    // until the warning shows, then back until it goes
    int toward = tree[0] < ball[0] ? Game.LEFT : Game.RIGHT;
    int away = toward == Game.LEFT ? Game.RIGHT : Game.LEFT;
    int kind = holdUntil(toward, true);
    if (kind < 0) {
      kind = holdUntil(away, true);
      away = toward;
    }
    assertEquals("a tree in the way", 0, kind);
    holdUntil(away, false);
    assertFalse("clear again", Game.b("aimBlocked"));
    assertEquals("the vibration option", vibration, Game.b("cacheNoWrap"));
    assertEquals("the panel stays in on the map", 318, Game.i("hudX"));
  }

  /** Holds a key until the tree check's result is the given one; returns the kind of the
   *  object in the way (-1 for none). */
  static int holdUntil(int key, boolean warning) throws Exception
  {
    Game.event("keyPressed", key);
    int kind = -1;
    for (int i = 0; i < 1000 && Game.b("aimBlocked") != warning; i++) {
      Thread.sleep(5);
    }
    int object = Game.i("blockingObject");
    if (object >= 0 && Game.b("aimBlocked")) {
      kind = ((int[][]) Game.get("objectRows"))[object][3];
    }
    Game.event("keyReleased", key);
    return kind;
  }

  static double distance(int[] a, int[] b)
  {
    return Math.hypot((a[0] - b[0]) >> 16, (a[1] - b[1]) >> 16);
  }
}
