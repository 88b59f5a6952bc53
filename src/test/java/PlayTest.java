/*
 * Plays level 0 through GameDriver, one key press or held key at a time, and checks the player's
 * jobs: turning the view, the action menu, absorb, create, teleport, hyperspace, winning, losing
 * to a sentinel, and a meanie. The checks read SentryGame's static fields directly, and per-tile
 * counts come from the game's methods. Every test shares one game, so static values that one test
 * changes outside the level, such as maxLevel, carry over to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
* The jobs of the play state, on level 0: the player stands on tile (0,4) at height 0,
* a tree on (0,6), the free flat tiles (0,3) and (0,5) beside him, the sentinel on its pedestal (2,6)
*/
public class PlayTest {

  /**
   * The one game GameDriver.start captured; energy and the per-tile counts go through it.
   */
  SentryGame game;

  @Before
  public void playLevel0() throws Exception {
    // start launches the emulator on the first call only, so every test after that reuses the same
    // MIDlet, screen and game.
    GameDriver.start();
    game = GameDriver.game;
    // Reaches play as the player would: the title, then the level select with level 0 chosen, then
    // fire.
    GameDriver.play(0);
  }

  @Test
  public void arrowsTurnTheViewWithEasingAndZeroTurnsRound() {
    // Holding LEFT for 300 ms raises yaw. After release, 600 ms more must still turn the view but
    // with a smaller yawVelocity, which is the easing.
    float yaw = SentryGame.yaw;
    GameDriver.hold(Canvas.LEFT, 300);
    float turned = SentryGame.yaw, velocity = SentryGame.yawVelocity;
    assertTrue(turned > yaw);
    GameDriver.run(600);
    assertTrue("the view eases on", SentryGame.yaw > turned && SentryGame.yawVelocity < velocity);

    float pitch = SentryGame.pitch;
    GameDriver.hold(Canvas.UP, 300);
    assertTrue(SentryGame.pitch > pitch);

    yaw = SentryGame.yaw;
    // Key 0 turns the view round: yaw changes by pi, to within 0.05.
    GameDriver.press(Canvas.KEY_NUM0);
    assertEquals(Math.PI, Math.abs(SentryGame.yaw - yaw), 0.05);
  }

  @Test
  public void fireOpensTheActionMenuWhichWrapsAndCloses() {
    GameDriver.action(Canvas.FIRE);
    assertTrue(SentryGame.paused);
    // The cursor may not start on item 0, so it is walked there first. UP from 0 then wraps to the
    // last item, 8, which is Cancel.
    while ( SentryGame.pauseMenuIndex != 0 )
      GameDriver.action(Canvas.DOWN);
    GameDriver.action(Canvas.UP);
    assertEquals(8, SentryGame.pauseMenuIndex);
    GameDriver.action(Canvas.FIRE);
    assertFalse("Cancel closes the menu", SentryGame.paused);
    assertEquals(3, SentryGame.gameState);

    GameDriver.menu(7);
    assertEquals("Title", 1, SentryGame.gameState);
  }

  @Test
  public void absorbTakesTheTreeThroughItsTile() {
    // The energy in these tests works out from 7 at the start of level 0. Aiming low inside tile
    // (0,6), rather than at the tree itself, still absorbs the tree for 1 unit, giving 8.
    GameDriver.aim(0.2f, 0f, 6.2f);
    GameDriver.menu(1);
    assertEquals(8, game.energy);
    assertEquals(0, game.countTrees(0, 6));
  }

  @Test
  public void createBuildsBlocksThatStackAndTrees() {
    // A block costs 2 (7 to 5). The second aim hits the top of that block, so the next block
    // stacks on it (5 to 3), and two blocks make the tile height 2.
    GameDriver.aim(0.5f, 0f, 5.5f);
    GameDriver.menu(2);
    assertEquals(5, game.energy);
    GameDriver.aim(0.5f, 0.5f, 5.15f);
    GameDriver.menu(2);
    assertEquals(3, game.energy);
    assertEquals(2, game.countBlocks(0, 5));
    assertEquals(2f, game.tileHeight(0, 5), 0f);

    GameDriver.aim(0.5f, 0f, 3.5f);
    // A tree costs 1 (3 to 2).
    GameDriver.menu(3);
    assertEquals(2, game.energy);
    assertEquals(1, game.countTrees(0, 3));
  }

  @Test
  public void teleportGlidesIntoTheRobotAndLeavesOneBehind() {
    GameDriver.aim(0.5f, 0f, 3.5f);
    // A robot costs 3 (7 to 4).
    GameDriver.menu(4);
    assertEquals(4, game.energy);
    assertEquals(1, game.countRobots(0, 3));

    // Aims at the robot's body, 0.35 up, and runs item 0, teleport. The move glides: after 1 s the
    // view is between z 4.5 and 3.5. By 2.1 s it rests at the tile's centre, one unit above ground
    // 0, and the robot has moved from (0,3) to the old tile (0,4).
    GameDriver.aim(0.5f, 0.35f, 3.5f);
    GameDriver.menu(0);
    assertTrue(SentryGame.teleporting);
    GameDriver.run(1000);
    assertTrue("the view glides", SentryGame.playerZ < 4.5f && SentryGame.playerZ > 3.5f);
    GameDriver.run(1100);
    assertFalse(SentryGame.teleporting);
    assertEquals(3.5f, SentryGame.playerZ, 0f);
    assertEquals(1f, SentryGame.playerY, 0f);
    assertEquals(0, game.countRobots(0, 3));
    assertEquals(1, game.countRobots(0, 4));
  }

  @Test
  public void hyperspaceCostsThreeAndLandsOnAFreeFlatTileNoHigher() {
    // Hyperspace costs 3 (7 to 4) and takes under 6.1 s. It lands off (0,4), on a flat tile
    // holding no robot, tree or sentinel, with playerY at most 2.
    GameDriver.menu(5);
    assertTrue(SentryGame.hyperspacing);
    GameDriver.run(6100);
    assertFalse(SentryGame.hyperspacing);
    assertEquals(4, game.energy);
    assertEquals("a robot is left behind", 1, game.countRobots(0, 4));
    int x = (int) SentryGame.playerX, z = (int) SentryGame.playerZ;
    assertFalse(x == 0 && z == 4);
    assertTrue(game.isFlatTile(x, z));
    assertEquals(0, game.countRobots(x, z) + game.countTrees(x, z) + game.countSentinels(x, z));
    assertTrue(SentryGame.playerY <= 2f);
  }

  /** Plays the level, takes its sentinel, and hyperspaces from the goal with the energy given */
  void winLevel(int level, int energy) {
    GameDriver.play(level);
    // With the level's first sentinel removed, the player is put on the goal tile's centre, one
    // unit above its height, as teleport leaves him.
    MeshState sentinel = (MeshState) SentryGame.sentinels.elementAt(0);
    game.removeSentinel(sentinel.mesh);
    SentryGame.playerX = SentryGame.goalX + 0.5f;
    SentryGame.playerZ = SentryGame.goalY + 0.5f;
    SentryGame.playerY = SentryGame.heightMap[SentryGame.goalX][SentryGame.goalY] + 1f;
    game.energy = energy;
    GameDriver.menu(5);
    // Hyperspace from the goal must reach state 5 within 3.1 s.
    GameDriver.run(3100);
    assertEquals(5, SentryGame.gameState);
  }

  @Test
  public void hyperspaceFromTheGoalWinsAndSavesTheHighestLevel() throws Exception {
    // maxLevel is static and shared, so it is zeroed before each check.
    SentryGame.maxLevel = 0;
    winLevel(0, 7);
    // Winning level 0 with 7 energy left leads on to level 7. loadGame reads that 7 back from
    // storage after maxLevel is zeroed.
    assertEquals(7, SentryGame.maxLevel);
    SentryGame.maxLevel = 0;
    game.loadGame();
    assertEquals(7, SentryGame.maxLevel);
    // Fire on the win screen opens the level select on the level won.
    GameDriver.action(Canvas.FIRE);
    assertEquals(2, SentryGame.gameState);
    assertEquals(7, SentryGame.selectedLevel);

    // With 3 energy left, level 0 leads on to 3, but maxLevel is not lowered from 7.
    winLevel(0, 3);
    assertEquals("a replayed level leads on from itself", 3, SentryGame.selectedLevel);
    assertEquals(7, SentryGame.maxLevel);
    winLevel(7, 0);
    assertEquals("a win with no energy left still leads on", 8, SentryGame.maxLevel);
  }

  @Test
  public void sentinelDrainsThePlayerUntilTheGameIsLost() {
    // Level 25 puts the player in view of a sentinel: within 6 s energy is 6 and one more tree
    // stands.
    GameDriver.play(25);
    int trees = SentryGame.trees.size();
    GameDriver.run(6000);
    assertEquals(6, game.energy);
    assertEquals("a tree springs up", trees + 1, SentryGame.trees.size());

    // Runs up to 3000 frames, 90 s, until play ends. The loss leaves energy below 0, brightness 0
    // and state 4, and fire then returns to the title.
    for ( int i = 0; i < 3000 && SentryGame.gameState == 3; i++ )
      GameDriver.frame(30);
    assertTrue(game.energy < 0);
    assertEquals(0f, SentryGame.brightness, 0f);
    assertEquals("game over", 4, SentryGame.gameState);
    GameDriver.action(Canvas.FIRE);
    assertEquals(1, SentryGame.gameState);
  }

  @Test
  public void meanieTurnsToThePlayerAndForcesAHyperspace() {
    // The loop waits up to 2000 frames, 60 s, for the meanie to force a hyperspace. By then the
    // meanie is a tree again and no meanie is left.
    game.spawnMeanie();
    assertEquals("the tree near the player turned", 1, game.countMeanies(0, 6));
    for ( int i = 0; i < 2000 && !SentryGame.hyperspacing; i++ )
      GameDriver.frame(30);
    assertEquals(0, SentryGame.meanies.size());
    assertEquals(1, game.countTrees(0, 6));
    assertTrue(SentryGame.hyperspacing);
  }
}
