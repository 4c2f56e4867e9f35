import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Main-menu item 12 (game mode 1): golfer, round setup (course, difficulty, holes) chosen by
 * keys, a round whose holes' results are faked as in RoundFlowTest, the judged result kept in
 * the record store; and the win rules of checkWinCondition.
 */
public class MatchTest
{
  @Test
  public void itemTwelveSetsUpARoundAndKeepsItsWin() throws Exception
  {
    Game.toMainMenu(false);
    Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
    Game.await("screenId", 54);
    // the golfer's two traits are texts (no bounce value read as one)
    Game.draw("drawCharacterSelect");
    Game.key(Game.FIRE);
    Game.await("screenId", 55);
    // difficulty 1 of course 1 as a career win there opens it
    ((byte[]) Game.get("modeUnlocked"))[4] = 1;
    // course, difficulty and holes one step right each
    Game.keys(Game.RIGHT, Game.DOWN, Game.RIGHT, Game.DOWN, Game.RIGHT, Game.FIRE);
    Game.await("screenId", 63);
    // outside the career the hub's title is null: nothing is drawn for it
    Game.draw("drawLoadoutScreen");
    Game.key(Game.FIRE);
    Game.toHole();
    assertEquals("course", 1, Game.i("courseIndex"));
    assertEquals("holes 10-18 start at hole 10", 9, Game.i("levelIndex2"));
    assertEquals("difficulty", 1, Game.i("roundDifficulty"));
    assertEquals("the golfer and three CPU sides", 4, Game.call("unitSize", Game.i("roundFormat")));

    // the first hole is the round's last; holed 4 under par
    byte[] slots = (byte[]) Game.get("roundHoles");
    for (int i = 1; i < slots.length; i++) {
      slots[i] &= 127;
    }
    int par = (Byte) Game.call("getPar", 1, 9);
    Game.field("strokeCount").setByte(null, (byte) (par - 4));
    ((byte[]) Game.get("holeToPar"))[0] = -4;
    ((int[]) Game.get("ballFlags"))[0] |= 0xF0000000;
    Game.field("shotOutcome").setInt(null, 3);
    Game.field("countdown").setInt(null, -1);
    Game.field("playState").setInt(null, 11);
    Game.await("screenId", 13);
    Game.await("appState", 11);
    for (int i = 0; i < 5 && !Game.call("getText", 211).equals(Game.get("dialogText")); i++) {
      Thread.sleep(1000);
      Game.key(Game.FIRE);
    }
    assertEquals("the win is shown", Game.call("getText", 211), Game.get("dialogText"));
    byte[] route = (byte[]) Game.get("mapRoute");
    assertEquals("the win is kept", 1, route[16 + 4 + 1]);
    for (int i = 0; i < 3 && Game.i("screenId") != 55; i++) {
      Game.key(Game.FIRE);
    }
    Game.await("screenId", 55);

    // a new start reads the record store
    route[16 + 4 + 1] = 0;
    Game.persist(false);
    assertEquals("the win after a restart", 1, route[16 + 4 + 1]);

    // a new round whose second hole is hole 1 (slot value 0): the hub goes on there
    Game.keys(Game.FIRE, Game.FIRE);
    Game.toHole();
    slots[1] = (byte) 128;
    for (int i = 2; i < slots.length; i++) {
      slots[i] &= 127;
    }
    Game.field("strokeCount").setByte(null, (byte) par);
    ((byte[]) Game.get("holeToPar"))[0] = 0;
    ((int[]) Game.get("ballFlags"))[0] |= 0xF0000000;
    Game.field("shotOutcome").setInt(null, 3);
    Game.field("countdown").setInt(null, -1);
    Game.field("playState").setInt(null, 11);
    Game.await("screenId", 13);
    for (int i = 0; i < 5 && Game.i("screenId") == 13; i++) {
      Thread.sleep(1000);
      Game.key(Game.FIRE);
    }
    Game.await("screenId", 63);
    Game.key(Game.FIRE);
    Game.toHole();
    assertEquals("hole 1", 0, Game.i("levelIndex2"));
    assertEquals("the round's second hole", 1, Game.i("depth"));
  }

  @Test
  public void strokePlayAndMatchPlayRules() throws Exception
  {
    Game.start();
    int[] total = (int[]) Game.get("totalToPar");
    byte[] rank = (byte[]) Game.get("sideRanks");
    byte[][] holes = (byte[][]) Game.get("scoreCard");
    // mode 1's rounds: stroke play, at par or better and not last of the four
    Game.field("gameMode").setInt(null, 1);
    total[0] = 0;
    // the place the first test's round left (its CPU scores are random) is set here
    rank[0] = 0;
    assertEquals("par", true, Game.call("checkWinCondition"));
    rank[0] = 3;
    assertEquals("par but last", false, Game.call("checkWinCondition"));
    rank[0] = 0;
    total[0] = 1;
    assertEquals("over par", false, Game.call("checkWinCondition"));
    // the match-play round (career tier 3, third round): holes won, lost and halved
    Game.field("gameMode").setInt(null, 2);
    Game.field("roundDifficulty").setInt(null, 2);
    Game.field("col").setInt(null, 2);
    Game.field("holesInRound").setInt(null, 3);
    Game.field("currentMap").setInt(null, 1);
    holes[1][0] = holes[1][1] = 0;
    holes[0][0] = -1;
    holes[0][1] = -1;
    assertEquals("two of three won", true, Game.call("checkWinCondition"));
    holes[0][1] = 1;
    assertEquals("one won, one lost, one to play", false, Game.call("checkWinCondition"));
    Game.field("currentMap").setInt(null, 2);
    assertEquals("won, lost, halved", true, Game.call("checkWinCondition"));
    holes[0][2] = 1;
    assertEquals("won, lost, lost", false, Game.call("checkWinCondition"));
    holes[1][2] = 2;
    assertEquals("won, lost, won", true, Game.call("checkWinCondition"));
    // four sides at difficulty 2: a CPU side's stats summing past 25 take that difficulty's last row
    Game.field("roundFormat").setInt(null, 2);
    ((short[]) Game.get("sideStats"))[1] = 0x0FFF;
    Game.call("computeScores", 2);
    int d = holes[1][Game.i("depth")];
    assertEquals("a CPU score from -3..1", true, d >= -3 && d <= 1);
  }
}
