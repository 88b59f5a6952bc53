import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* The game's MIDlet : shows the game screen and runs its loop
*/
public final class SentryMIDlet extends MIDlet {

  GameScreen screen;

  protected final void startApp() {
    // startApp runs again on each resume; only the first call builds the screen and starts its
    // loop.
    if ( screen == null ) {
      screen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(screen);
      screen.start();
    }
  }

  protected final void pauseApp() {
    if ( screen.game != null )
      screen.game.stopSounds();
  }

  protected final void destroyApp(boolean unconditional) {
    screen.stop();
  }
}
