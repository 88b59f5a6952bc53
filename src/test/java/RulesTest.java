/*
 * Checks the rules the jobs rest on: what Md2Loader accepts and refuses, the energy each absorb
 * gives and each create takes, the order in which draining takes objects off a tile, and line of
 * sight. Objects are placed directly with addRobot, addBlock and the like, then hit by aiming and
 * running action menu items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
* The rules the jobs rest on : model loading, absorb and create, draining, line of sight (level 0, see PlayTest)
*/
public class RulesTest {

  SentryGame game;

  @Before
  public void playLevel0() throws Exception {
    GameDriver.start();
    game = GameDriver.game;
    GameDriver.play(0);
  }

  @Test
  public void md2LoaderReadsAGoodFileAndRefusesMissingOrMalformedOnes() throws Exception {
    // block.md2 holds one frame of 12 triangles. Its vertices lie at x and z of plus or minus 35
    // and rise to y 100, and each texture coordinate used lies strictly inside 0 to 100 percent.
    Md2Loader loader = new Md2Loader();
    loader.load("/block.md2");
    assertEquals(1, loader.header.frameCount);
    Md2Loader.Frame frame = (Md2Loader.Frame) loader.model.frames.elementAt(0);
    assertEquals("triangles", 12, frame.triangleCount);
    float top = 0f;
    for ( int i = 0; i < frame.vertices.length; i++ ) {
      assertEquals(35f, Math.abs(frame.vertices[i].x), 0.01f);
      assertEquals(35f, Math.abs(frame.vertices[i].z), 0.01f);
      top = Math.max(top, frame.vertices[i].y);
    }
    assertEquals(100f, top, 0.01f);
    for ( int i = 0; i < frame.triangleCount; i++ )
      for ( int k = 0; k < 3; k++ ) {
        Md2Loader.TexCoord tc = frame.texCoords[frame.triangles[i].texCoordIndices[k]];
        assertTrue(tc.s > 0f && tc.s < 100f && tc.t > 0f && tc.t < 100f);
      }

    // A missing resource fails at Md2Loader's null stream check. The properties file fails its
    // header check. MorphedModel.load reports a missing file by returning false instead of
    // throwing.
    String[] bad = { "/missing.md2", "/labels.properties" };
    for ( int i = 0; i < bad.length; i++ ) {
      try {
        new Md2Loader().load(bad[i]);
        fail(bad[i]);
      } catch (IOException e) {
      }
    }
    assertFalse(new MorphedModel().load("/missing.md2", "/robot.png", 1f));
  }

  @Test
  public void absorbGivesWhatTheTargetIsWorth() {
    // Energy starts from 7. A robot gives 3 (10), a block 2 (12), a meanie 1 (13) and a sentinel 5
    // (18). The meanie and the sentinel are hit through their tile, and the level's own sentinel
    // remains.
    game.addRobot(0, 3, 0f);
    GameDriver.aim(0.5f, 0.35f, 3.5f);
    GameDriver.menu(1);
    assertEquals("robot", 10, game.energy);

    game.addBlock(0, 3, 0f);
    GameDriver.aim(0.5f, 0.5f, 3.85f);
    GameDriver.menu(1);
    assertEquals("block", 12, game.energy);

    game.addMeanie(0, 3, 0f);
    GameDriver.aim(0.1f, 0f, 3.9f);
    GameDriver.menu(1);
    assertEquals("meanie, through its tile", 13, game.energy);

    game.addSentinel(0, 5, 0f);
    GameDriver.aim(0.1f, 0f, 5.1f);
    GameDriver.menu(1);
    assertEquals("sentinel, through its tile", 18, game.energy);
    assertEquals(1, SentryGame.sentinels.size());

    // Two blocks stacked at (0,8) cost 4 (14). Aiming at the top one's corner absorbs only that
    // block and gives 2 back (16).
    GameDriver.aim(0.95f, 0f, 8.3f);
    GameDriver.menu(2);
    GameDriver.aim(0.8f, 0.8f, 8.15f);
    GameDriver.menu(2);
    GameDriver.aim(0.68f, 1.5f, 8.08f);
    GameDriver.menu(1);
    assertEquals("the top block of two, at its corner", 16, game.energy);
    assertEquals(1, game.countBlocks(0, 8));

    game.energy = 0;
    // With energy 0, a ray landing on the sloped tile (1,4) absorbs nothing.
    GameDriver.aim(1.5f, 0.5f, 4.5f);
    GameDriver.menu(1);
    assertEquals("nothing stands on a sloped tile", 0, game.energy);
  }

  @Test
  public void createNeedsEnergyAndAFreeFlatTile() {
    // A block needs 2 and a robot more than 2, so with 1 and then 2 units nothing is made and
    // nothing is spent.
    game.energy = 1;
    GameDriver.aim(0.5f, 0f, 5.5f);
    GameDriver.menu(2);
    assertEquals(0, game.countBlocks(0, 5));
    game.energy = 2;
    GameDriver.menu(4);
    assertEquals(0, game.countRobots(0, 5));
    assertEquals(2, game.energy);

    game.energy = 7;
    // Create is refused on (0,6), where a tree stands, and on the sloped (1,4); energy stays 7.
    GameDriver.aim(0.2f, 0f, 6.2f);
    GameDriver.menu(2);
    assertEquals("a tree stands there", 0, game.countBlocks(0, 6));
    GameDriver.aim(1.5f, 0.5f, 4.5f);
    GameDriver.menu(2);
    assertEquals("sloped", 0, game.countBlocks(1, 4));
    assertEquals(7, game.energy);
  }

  @Test
  public void drainingTakesThePlayerFirstThenRobotTreeAndBlock() {
    // A drain on the player's own tile takes one unit from him, 7 to 6.
    assertTrue(game.useTile(0, 4));
    assertEquals(6, game.energy);

    // On one tile, the first drain turns the robot into a block, the second removes the tree, and
    // the third turns a block into a tree. A tile with nothing returns false and spends nothing.
    game.addBlock(0, 3, 0f);
    game.addTree(0, 3, 0f);
    game.addRobot(0, 3, 0f);
    assertTrue(game.useTile(0, 3));
    assertEquals("the robot becomes a block", 0, game.countRobots(0, 3));
    assertEquals(2, game.countBlocks(0, 3));
    assertTrue(game.useTile(0, 3));
    assertEquals("the tree goes", 0, game.countTrees(0, 3));
    assertTrue(game.useTile(0, 3));
    assertEquals("a block becomes a tree", 1, game.countBlocks(0, 3));
    assertEquals(1, game.countTrees(0, 3));

    assertFalse("nothing to drain", game.useTile(0, 5));
    assertEquals(6, game.energy);
  }

  @Test
  public void lineOfSightIsBlockedByHigherGround() {
    // From eye height 1.5 on (0,4), the ground at (0,6) is seen, but a point at 1.5 over (0,0) is
    // hidden by the ground between.
    assertTrue(game.hasLineOfSight(0.5f, 1.5f, 4.5f, 0.5f, 0.5f, 6.5f));
    assertFalse(game.hasLineOfSight(0.5f, 1.5f, 4.5f, 0.5f, 1.5f, 0.5f));
  }
}
