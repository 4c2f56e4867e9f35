import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerSaveTest
{
  @Test
  public void aCareerComesBackFromTheRecordStore() throws Exception
  {
    Game.toMainMenu(false);
    Game.keys(Game.DOWN, Game.FIRE, Game.FIRE);
    Game.await("screenId", 52);
    Game.key(Game.FIRE);
    Game.await("screenId", 63);
    // buy the first item of row 0 (the game saves after the purchase)
    Game.field("careerMoney").setInt(null, 150);
    Game.keys(Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE, Game.FIRE, Game.FIRE, Game.LEFT, Game.FIRE);
    assertEquals(50, Game.i("careerMoney"));
    // the last bytes of the record: the saved round's row and the continue flag
    ((int[][]) Game.get("modeProgress"))[1][181] = 7;
    Game.field("unlocked").setBoolean(null, true);
    Game.persist(true);
    // what a new start sees: fresh fields, then the load
    Game.field("careerMoney").setInt(null, 0);
    ((byte[]) Game.get("itemOwned"))[0] = 0;
    ((int[][]) Game.get("modeProgress"))[1][181] = 0;
    Game.field("unlocked").setBoolean(null, false);
    Game.persist(false);
    assertEquals(7, ((int[][]) Game.get("modeProgress"))[1][181]);
    assertEquals(true, Game.b("unlocked"));
    // main menu, career: the continue prompt brings back money and item
    Game.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT, Game.SOFT_RIGHT);
    Game.await("screenId", 7);
    Game.keys(Game.LEFT, Game.FIRE);
    Game.await("screenId", 16);
    assertEquals(1, Game.i("selectedOption"));
    Game.key(Game.FIRE);
    Game.await("screenId", 57);
    Game.key(Game.FIRE);
    Game.await("screenId", 52);
    assertEquals(50, Game.i("careerMoney"));
    assertEquals(1, ((byte[]) Game.get("itemOwned"))[0]);
  }
}
