import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
* Starts SentryMIDlet in MicroEmulator's headless mode, then drives the game as GameScreen's loop does
*/
final class GameDriver {

  static SentryMIDlet midlet;
  static GameScreen screen;
  static SentryGame game;
  static Graphics graphics;

  /** Starts the MIDlet once, waits for the title menu, then ends its loop so that the tests run the frames */
  static synchronized void start() throws InterruptedException {
    // Started once for all test classes, so static game fields carry over from test to test.
    if ( midlet != null )
      return;
    // The system class loader makes the MIDlet's classes the tests' own, which the cast below and
    // the shared static fields rely on.
    Headless.main(new String[] { "--usesystemclassloader", "SentryMIDlet" });
    midlet = (SentryMIDlet) MIDletBridge.getCurrentMIDlet();
    screen = midlet.screen;
    // Waits at most 500 × 20 ms = 10 s for the title, state 1; on timeout the driver goes on
    // regardless.
    for ( int i = 0; i < 500 && (screen.game == null || SentryGame.gameState != 1); i++ )
      Thread.sleep(20);
    game = screen.game;
    screen.stop();
    for ( int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == midlet; i++ )
      Thread.sleep(20);
    // An off-screen image gives renderState somewhere to draw apart from the display.
    graphics = Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics();
  }

  /** One pass of GameScreen's loop, the given time after the last one */
  static void frame(long frameTime) {
    game.frameTime = frameTime;
    game.advanceTime(game.timeScale);
    screen.updateKeys();
    game.handleInput();
    game.updateAnimation();
    game.renderState(graphics);
  }

  /** Runs frames of 30 ms for the given game time */
  static void run(long time) {
    // Time is rounded up to whole frames: run(100) runs four, 120 ms.
    for ( long t = 0; t < time; t += 30 )
      frame(30);
  }

  /** Presses and releases a key, as the phone's keypad does (the canvas reports a pressed key for one more frame) */
  static void press(int keyCode) {
    GameCanvasKeyAccess access = MIDletBridge.getGameCanvasKeyAccess(screen);
    int action = screen.getGameAction(keyCode);
    // A key with no game action (0) is only reported through keyPressed.
    if ( action != 0 )
      access.recordKeyPressed(screen, action);
    screen.keyPressed(keyCode);
    frame(30);
    if ( action != 0 )
      access.recordKeyReleased(screen, action);
    screen.keyReleased(keyCode);
    frame(30);
    frame(30);
  }

  /** Holds the key of a game action down for the given game time */
  static void hold(int gameAction, long time) {
    GameCanvasKeyAccess access = MIDletBridge.getGameCanvasKeyAccess(screen);
    access.recordKeyPressed(screen, gameAction);
    run(time);
    access.recordKeyReleased(screen, gameAction);
    frame(30);
  }

  /** Presses the key of a game action (Canvas.UP, FIRE...) */
  static void action(int gameAction) {
    press(screen.getKeyCode(gameAction));
  }

  /** Starts the given level from the level select, as Start then fire do */
  static void play(int level) {
    game.enterTitle();
    SentryGame.selectedLevel = level;
    game.enterLevelSelect();
    action(Canvas.FIRE);
  }

  /** Turns the view to the given point, as the arrows would */
  static void aim(float x, float y, float z) {
    float dx = x - SentryGame.playerX, dy = y - SentryGame.playerY, dz = z - SentryGame.playerZ;
    SentryGame.yaw = (float) Math.atan2(-dx, -dz);
    SentryGame.pitch = (float) Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
  }

  /** Opens the action menu, moves to the item and runs it */
  static void menu(int item) {
    action(Canvas.FIRE);
    // Loops without end if the cursor never reaches the item.
    while ( SentryGame.pauseMenuIndex != item )
      action(Canvas.DOWN);
    action(Canvas.FIRE);
  }
}
