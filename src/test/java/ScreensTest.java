/*
 * Drives the title, level select, settings, help and credits screens with GameDriver's key
 * presses. It also checks what surrounds play: localized strings, the models and images built at
 * start, settings saved to and read from the sentry record store, the quit flag, and sound.
 * SentryGame's settings are static and every test shares one game, so a test that changes them
 * puts them back at its end. Sound calls are seen through a proxy Player that records method
 * names, placed in one of the game's Player fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

/**
* The start, the menus and screens around play, saved progress, quit, pause and sound
*/
public class ScreensTest {

  SentryGame game;

  @Before
  public void startGame() throws Exception {
    GameDriver.start();
    // Only starts the game; tests that need play call GameDriver.play themselves.
    game = GameDriver.game;
  }

  /** Moves the title menu's cursor to the item and enters it */
  static void title(int item) {
    // The title menu is re-entered first, then DOWN is pressed until the cursor reaches the item,
    // which fire enters.
    GameDriver.game.enterTitle();
    while ( SentryGame.titleIndex != item )
      GameDriver.action(Canvas.DOWN);
    GameDriver.action(Canvas.FIRE);
  }

  @Test
  public void startBuildsTheGameAndShowsTheTitle() throws Exception {
    assertEquals("Loading...", SentryGame.localize("Loading"));
    // LocalStrings' constructor is reached by reflection with setAccessible. The lastline resource
    // checks that a final line with no newline is still read.
    Constructor load = LocalStrings.class.getDeclaredConstructor(String.class);
    load.setAccessible(true);
    LocalStrings strings = (LocalStrings) load.newInstance("lastline");
    assertEquals("one", strings.get("First"));
    assertEquals("a last line with no newline", "no newline", strings.get("Last"));
    // Start must leave the three models' meshes built, one sentinel placed, the title images
    // loaded and the game on the title, state 1.
    assertNotNull(SentryGame.sentinelModel.morphMesh);
    assertNotNull(SentryGame.flashModel.morphMesh);
    assertNotNull(SentryGame.terrainModel.morphMesh);
    assertEquals(1, SentryGame.sentinels.size());
    assertNotNull(SentryGame.titleBgImage);
    assertNotNull(SentryGame.starImages[2]);
    assertEquals(1, SentryGame.gameState);
  }

  @Test
  public void titleMenuWrapsAndEnters() {
    game.enterTitle();
    while ( SentryGame.titleIndex != 0 )
      GameDriver.action(Canvas.DOWN);
    // The title menu has five items: UP from 0 wraps to 4. Key 8 acts as DOWN, wrapping back to 0,
    // and key 5 as fire, entering Start, state 2.
    GameDriver.action(Canvas.UP);
    assertEquals(4, SentryGame.titleIndex);
    GameDriver.press(Canvas.KEY_NUM8);
    assertEquals(0, SentryGame.titleIndex);
    GameDriver.press(Canvas.KEY_NUM5);
    assertEquals("Start", 2, SentryGame.gameState);
  }

  @Test
  public void levelSelectStepsTheLevelWithinItsBounds() {
    // maxLevel 150 lets the level select go up to 150. Entering it builds the chosen level, with
    // one robot on the start tile and one sentinel on the goal.
    SentryGame.maxLevel = 150;
    SentryGame.selectedLevel = 0;
    title(0);
    assertEquals(2, SentryGame.gameState);
    assertEquals(1, game.countRobots(SentryGame.startLevelX, SentryGame.startLevelY));
    assertEquals(1, game.countSentinels(SentryGame.goalX, SentryGame.goalY));

    // Traced from 0: 9 adds 100 (100), 9 again stops at the cap (150), 1 takes 10 (140), 7 takes
    // 100 (40), 3 adds 10 (50), and 7 stops at 0 instead of going below.
    int[] keys = { Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM1, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM7 };
    int[] levels = { 100, 150, 140, 40, 50, 0 };
    for ( int i = 0; i < keys.length; i++ ) {
      GameDriver.press(keys[i]);
      assertEquals(levels[i], SentryGame.selectedLevel);
    }
    // DOWN at level 0 stays at 0; UP steps by one, so two presses reach 2.
    GameDriver.action(Canvas.DOWN);
    assertEquals(0, SentryGame.selectedLevel);
    GameDriver.action(Canvas.UP);
    GameDriver.action(Canvas.UP);
    assertEquals(2, SentryGame.selectedLevel);

    float view = SentryGame.stateTimer;
    // Holding RIGHT swings the view, which shows in stateTimer falling.
    GameDriver.hold(Canvas.RIGHT, 300);
    assertTrue("the view swings round", SentryGame.stateTimer < view);

    // Fire starts level 2 in play with 7 energy.
    GameDriver.action(Canvas.FIRE);
    assertEquals(3, SentryGame.gameState);
    assertEquals(7, game.energy);
    assertEquals(2, SentryGame.selectedLevel);
  }

  @Test
  public void settingsToggleAndDoneSavesAndGoesBackToPlay() throws Exception {
    GameDriver.play(0);
    // Settings is item 6 of the action menu, state 6. Its items, from 0, are sound, landscape,
    // textures, sentries, difficulty, help and done, and fire acts on each.
    GameDriver.menu(6);
    assertEquals(6, SentryGame.gameState);
    while ( SentryGame.optionIndex != 0 )
      GameDriver.action(Canvas.DOWN);
    boolean sound = SentryGame.soundOn, textures = SentryGame.texturesOn, sentries = SentryGame.sentriesOn;
    GameDriver.action(Canvas.FIRE);
    assertEquals(!sound, SentryGame.soundOn);

    GameDriver.action(Canvas.DOWN);
    GameDriver.action(Canvas.FIRE);
    assertTrue(SentryGame.landscape);
    // With landscape on, LEFT moves the cursor down, from 1 to 2, and RIGHT moves it back.
    GameDriver.action(Canvas.LEFT);
    assertEquals("in landscape left moves down", 2, SentryGame.optionIndex);
    GameDriver.action(Canvas.RIGHT);
    GameDriver.action(Canvas.FIRE);
    assertFalse(SentryGame.landscape);

    GameDriver.action(Canvas.DOWN);
    GameDriver.action(Canvas.FIRE);
    assertEquals(!textures, SentryGame.texturesOn);
    GameDriver.action(Canvas.DOWN);
    GameDriver.action(Canvas.FIRE);
    assertEquals(!sentries, SentryGame.sentriesOn);
    GameDriver.action(Canvas.DOWN);
    int difficulty = SentryGame.difficulty;
    GameDriver.action(Canvas.FIRE);
    // Difficulty cycles through 0, 1 and 2.
    assertEquals((difficulty + 1) % 3, SentryGame.difficulty);

    GameDriver.action(Canvas.DOWN);
    GameDriver.action(Canvas.FIRE);
    assertEquals("Help", 7, SentryGame.gameState);
    GameDriver.action(Canvas.FIRE);
    assertEquals(6, SentryGame.gameState);

    GameDriver.action(Canvas.DOWN);
    GameDriver.action(Canvas.FIRE);
    assertEquals("Done goes back to play", 3, SentryGame.gameState);
    // Done writes record 1 of the sentry store. Its first five characters are textures, landscape,
    // sentries and sound, each 1 when on, then the difficulty digit; textures was toggled, so a
    // textures value that was on is saved as 0.
    RecordStore rs = RecordStore.openRecordStore("sentry", false);
    String saved = new String(rs.getRecord(1));
    rs.closeRecordStore();
    assertEquals((textures ? "0" : "1") + "0" + (sentries ? "0" : "1") + (sound ? "0" : "1") + SentryGame.difficulty, saved.substring(0, 5));

    // Puts the toggled settings back for the tests that follow.
    SentryGame.soundOn = sound;
    SentryGame.texturesOn = textures;
    SentryGame.sentriesOn = sentries;
    SentryGame.difficulty = difficulty;
  }

  @Test
  public void helpPagesTurnScrollAndGoBack() {
    // Help is title item 2, state 7. Three presses of RIGHT stop at page 2 and three of LEFT at
    // page 0, holding UP scrolls down the page, and fire goes back to the title.
    title(2);
    assertEquals(7, SentryGame.gameState);
    for ( int i = 0; i < 3; i++ )
      GameDriver.action(Canvas.RIGHT);
    assertEquals(2, SentryGame.helpPage);
    for ( int i = 0; i < 3; i++ )
      GameDriver.action(Canvas.LEFT);
    assertEquals(0, SentryGame.helpPage);
    GameDriver.hold(Canvas.UP, 300);
    assertTrue(SentryGame.helpScroll > 0f);
    GameDriver.action(Canvas.FIRE);
    assertEquals(1, SentryGame.gameState);
  }

  @Test
  public void creditsGoBackToTheTitle() {
    // Credits are title item 3, state 8; after a second of them, fire returns to the title.
    title(3);
    assertEquals(8, SentryGame.gameState);
    GameDriver.run(1000);
    GameDriver.action(Canvas.FIRE);
    assertEquals(1, SentryGame.gameState);
  }

  @Test
  public void savedSettingsAreReadBackAtTheNextStart() throws Exception {
    try {
      // With the store deleted, a new SentryGame falls back to textures and sentries on, portrait,
      // sound off, difficulty 1 and maxLevel 0.
      RecordStore.deleteRecordStore("sentry");
    } catch (RecordStoreNotFoundException e) {
    }
    new SentryGame(GameDriver.screen.getWidth(), GameDriver.screen.getHeight());
    assertTrue(SentryGame.texturesOn && !SentryGame.landscape && SentryGame.sentriesOn && !SentryGame.soundOn);
    assertEquals(1, SentryGame.difficulty);
    assertEquals(0, SentryGame.maxLevel);

    RecordStore rs = RecordStore.openRecordStore("sentry", true);
    // The record reads as textures 0, landscape 1, sentries 0, sound 0, difficulty 2, then 42 as
    // the highest level, which also becomes the selected level.
    byte[] record = "0100242".getBytes();
    rs.addRecord(record, 0, record.length);
    rs.closeRecordStore();
    new SentryGame(GameDriver.screen.getWidth(), GameDriver.screen.getHeight());
    assertTrue(!SentryGame.texturesOn && SentryGame.landscape && !SentryGame.sentriesOn && !SentryGame.soundOn);
    assertEquals(2, SentryGame.difficulty);
    assertEquals(42, SentryGame.maxLevel);
    assertEquals("the highest level is selected", 42, SentryGame.selectedLevel);

    // The constructor set static fields that the shared game also reads, so they are put back.
    SentryGame.texturesOn = true;
    SentryGame.landscape = false;
    SentryGame.sentriesOn = true;
    SentryGame.difficulty = 1;
  }

  @Test
  public void quitOnTheTitleEndsTheLoop() {
    // Quit, item 4, ends the game's loop by clearing running, which is then set back for later
    // tests.
    title(4);
    assertFalse(game.running);
    game.running = true;
  }

  /** A Player recording the calls the game makes */
  static Player recorder(final Vector calls) {
    // Each call on the proxy only records the method's name and returns null, so nothing plays.
    return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, (proxy, method, args) -> {
      calls.addElement(method.getName());
      return null;
    });
  }

  @Test
  public void pausingTheMidletStopsSoundsAndPausesPlay() {
    GameDriver.play(0);
    Vector calls = new Vector();
    SentryGame.meanieSound = recorder(calls);
    // pauseApp calls the game's stopSounds, which must stop the meanie sound and pause play.
    GameDriver.midlet.pauseApp();
    assertTrue(SentryGame.paused);
    assertTrue(calls.contains("stop"));
    SentryGame.meanieSound = null;
  }

  @Test
  public void effectsPlayOnlyWithSoundOn() {
    Vector calls = new Vector();
    SentryGame.explodeSound = recorder(calls);
    GameDriver.play(0);
    // With soundOn false, absorbing the tree starts no explosion sound; with it true, creating a
    // tree on (0,5) does.
    GameDriver.aim(0.2f, 0f, 6.2f);
    GameDriver.menu(1);
    assertFalse(calls.contains("start"));

    SentryGame.soundOn = true;
    GameDriver.aim(0.5f, 0f, 5.5f);
    GameDriver.menu(3);
    SentryGame.soundOn = false;
    SentryGame.explodeSound = null;
    assertTrue(calls.contains("start"));
  }
}
