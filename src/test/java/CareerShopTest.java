import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class CareerShopTest
{
  /** Buys the highlighted item if the shop offers it: fire, then yes in dialog 5. */
  static void buy() throws Exception
  {
    Game.key(Game.FIRE);
    if (Game.i("screenId") == 7) {
      Game.keys(Game.LEFT, Game.FIRE);
    }
  }

  @Test
  public void theShopSellsWhatMoneyAndUnlocksAllowAndTheLockerEquipsIt() throws Exception
  {
    Game.toMainMenu(false);
    // career: golfer select, course list, hub
    Game.keys(Game.DOWN, Game.FIRE);
    Game.await("screenId", 51);
    Game.key(Game.FIRE);
    Game.await("screenId", 52);
    Game.key(Game.FIRE);
    Game.await("screenId", 63);
    Game.field("careerMoney").setInt(null, 20099);
    // the award that unlocks the second item of row 0
    ((int[]) Game.get("shopItemUnlocked"))[0] = 1;
    Game.keys(Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE);
    Game.await("screenId", 56);
    Game.key(Game.FIRE);
    byte[] owned = (byte[]) Game.get("itemOwned");
    byte[] equipped = (byte[]) Game.get("itemEquipped");
    Game.keys(Game.RIGHT, Game.RIGHT);
    buy();
    assertEquals("item 2 is still locked", 0, owned[2]);
    Game.keys(Game.LEFT, Game.LEFT);
    buy();
    assertEquals(1, owned[0]);
    assertEquals(19999, Game.i("careerMoney"));
    int stats = Game.i("cappedStats");
    Game.key(Game.RIGHT);
    buy();
    assertEquals("20000 is more than the money", 0, owned[1]);
    Game.field("careerMoney").setInt(null, 20000);
    buy();
    assertEquals(1, owned[1]);
    assertEquals(0, Game.i("careerMoney"));
    assertEquals(0x3224 - 4095, Game.i("cappedStats"));
    // locker: equip item 0 again
    Game.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT, Game.RIGHT, Game.RIGHT, Game.FIRE);
    Game.await("screenId", 64);
    Game.keys(Game.FIRE, Game.FIRE);
    assertEquals(1, equipped[0]);
    assertEquals(0, equipped[1]);
    assertEquals(stats, Game.i("cappedStats"));
    // a first career's purchase ends with a message; confirming it opens the locker on its rows
    Game.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
    Game.await("screenId", 63);
    owned[0] = 0;
    Game.field("careerMoney").setInt(null, 100);
    Game.field("confirmLock").setBoolean(null, true);
    Game.keys(Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE);
    Game.await("screenId", 56);
    Game.key(Game.FIRE);
    Game.field("highlightedSlot").setInt(null, 0);
    buy();
    assertEquals(1, owned[0]);
    Game.key(Game.FIRE);
    Game.await("screenId", 64);
    assertEquals("the locker's rows", 0, Game.i("detailIndex"));
  }

  @Test
  public void eachStatIsCappedAtSix() throws Exception
  {
    Game.start();
    byte[] equipped = (byte[]) Game.get("itemEquipped");
    // the last item of each row adds 1 to every stat
    equipped[5] = equipped[11] = equipped[17] = 1;
    Game.field("baseStats").setShort(null, (short) 0x4323);
    Method compute = Game.canvasClass.getDeclaredMethod("computeCappedStats");
    compute.setAccessible(true);
    compute.invoke(null);
    assertEquals(0x6656, Game.i("cappedStats"));
  }
}
