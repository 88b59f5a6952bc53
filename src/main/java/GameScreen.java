/*
 * Runs a full-screen game canvas: one background thread shows a logo and loading text, builds the
 * SentryGame sized to the screen, then loops to advance time, read keys, handle input, animate,
 * draw and flush until the game's running flag is cleared. Keys reach the game two ways. The key
 * callbacks write number keys 0, 1, 3, 7, 9, star and pound straight into game.keyStates slots 5
 * to 11. Direction and fire are polled once per frame into slots 0 to 4, with keys 2, 4, 6, 8 and
 * 5 merged in through a bit mask. A slot's prior value is copied to prevKeyStates before it
 * changes, and the key callbacks ignore events until the loop thread has created the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

    private MIDlet midlet;

    /**
     * Null until run builds it on the loop thread; the key callbacks check for that, while update,
     * stop and updateKeys need it set.
     */
    SentryGame game;

    // game action bits of the number keys held (2, 4, 6, 8, 5), which the device may not report
    private int numberKeys;

    public GameScreen(MIDlet midlet) {
        // Passing false keeps keyPressed and keyReleased firing for game-action keys too, so the
        // number-key mask can track 2, 4, 6, 8 and 5 alongside getKeyStates.
        super(false);

        this.midlet = midlet;

        setCommandListener(new CommandListener() {
            public final void commandAction(Command c, Displayable d) {
                // Only the Exit command ends the MIDlet; other command types are ignored.
                if (c.getCommandType() == Command.EXIT)
                    GameScreen.this.midlet.notifyDestroyed();
            }
        });
        
        try {
            initUI();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initUI() throws Exception {
        addCommand(new Command("Exit", Command.EXIT, 1));

        // full screen
        setFullScreenMode(true);
    }

    // midlet lifecycle

    public final void update() {
    	game.updateAnimation();
    }

    public final void start() {
        // The loop gets its own thread so the caller returns at once.
        Thread gameloop = new Thread(this);
        gameloop.start();
    }
    
    // main loop
    public final void run() {

        // GameCanvas draws into an off-screen buffer, so nothing drawn through g appears until
        // flushGraphics.
        Graphics g = getGraphics();

        // A missing strings file or logo is printed and skipped, and the game is still created and
        // the loop still starts.
        try {
        	// load localized strings
        	LocalStrings.init("labels");
        	
        	// draw the team logo and a loading message while the game is being created
        	Image img = Image.createImage("/team.png");
    		g.setColor(0, 0, 0);
    		g.fillRect(0, 0, getWidth(), getHeight());
    		// Centers the logo: on a 240x320 screen a 100x50 logo is drawn at (70, 135).
    		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_NONE, (getWidth() - img.getWidth()) / 2, (getHeight() - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    		
    		g.setColor(255, 255, 255);
    		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    		// The text is bottom-anchored 32 pixels (2 * 16) below the logo and centered; in the
    		// 240x320 example it ends at y = 135 + 50 + 32 = 217.
    		g.drawString(SentryGame.localize("Loading"), getWidth() >> 1, (getHeight() - img.getHeight()) / 2 + img.getHeight() + 2 * 16, Graphics.BOTTOM | Graphics.HCENTER);
    		
    		flushGraphics(0, 0, getWidth(), getHeight());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		
		// The game is built after the splash is flushed, so the splash stays visible while it is
		// constructed.
		game = new SentryGame(getWidth(), getHeight());
        
		game.running = true;
        while (game.running) {
            long start = System.currentTimeMillis();
            
            game.advanceTime(game.timeScale);
            
            // update key events
            updateKeys();
            
            // poll and handle input

            game.handleInput();
            
            // update game logic
            game.updateAnimation();

            game.renderState(g);

            flushGraphics(0, 0, getWidth(), getHeight());
            
            long end = System.currentTimeMillis();

            // Sleeps only for what remains of the frame budget: a 30 ms frame against a 50 ms
            // target sleeps 20 ms, and a frame over budget still sleeps 1 ms so other threads get
            // a turn.
            long sleepTime = SentryGame.targetFrameTime - (end - start);

            if (sleepTime < 0)
                sleepTime = 1;

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
                // An interrupt clears the running flag, so the loop ends after this pass and the
                // MIDlet is destroyed.
                stop();
            }

            // frameTime is the wall time since the previous pass's stamp, sleep included, capped
            // at 1000 ms so one long stall cannot produce a huge step.
            game.frameTime = System.currentTimeMillis() - game.lastInputTime;
			if (game.frameTime > 1000)
				game.frameTime = 1000;
        	
			game.lastInputTime = System.currentTimeMillis();
        }

        midlet.notifyDestroyed();
    }

    // event handling

    public final void stop() {
    	game.running = false;
    }
    
    // process key presses
    public final void keyPressed(int e) {
		if (game == null)
			return;
		if (e == KEY_NUM0) {
			game.prevKeyStates[9] = game.keyStates[9];
			game.keyStates[9] = true;
		}
		if (e == KEY_NUM1) {
			game.prevKeyStates[5] = game.keyStates[5];
			game.keyStates[5] = true;
		}
		if (e == KEY_NUM3) {
			game.prevKeyStates[6] = game.keyStates[6];
			game.keyStates[6] = true;
		}
		if (e == KEY_NUM7) {
			game.prevKeyStates[7] = game.keyStates[7];
			game.keyStates[7] = true;
		}
		if (e == KEY_NUM9) {
			game.prevKeyStates[8] = game.keyStates[8];
			game.keyStates[8] = true;
		}
		if (e == KEY_STAR) {
			game.prevKeyStates[10] = game.keyStates[10];
			game.keyStates[10] = true;
		}
		if (e == KEY_POUND) {
			game.prevKeyStates[11] = game.keyStates[11];
			game.keyStates[11] = true;
		}

		// These keys only set mask bits; updateKeys turns them into slots 0 to 4 at the next
		// frame, giving them the same per-frame timing as the device's game-action keys.
		if (e == KEY_NUM4) {
			numberKeys |= LEFT_PRESSED;
		}
		if (e == KEY_NUM6) {
			numberKeys |= RIGHT_PRESSED;
		}
		if (e == KEY_NUM2) {
			numberKeys |= UP_PRESSED;
		}
		if (e == KEY_NUM8) {
			numberKeys |= DOWN_PRESSED;
		}
		if (e == KEY_NUM5) {
			numberKeys |= FIRE_PRESSED;
		}
    }
    
    // process key released
	public final void keyReleased(int e) {
		if (game == null)
			return;
		if (e == KEY_NUM0) {
			game.prevKeyStates[9] = game.keyStates[9];
			game.keyStates[9] = false;
		}
		if (e == KEY_NUM1) {
			game.prevKeyStates[5] = game.keyStates[5];
			game.keyStates[5] = false;
		}
		if (e == KEY_NUM3) {
			game.prevKeyStates[6] = game.keyStates[6];
			game.keyStates[6] = false;
		}
		if (e == KEY_NUM7) {
			game.prevKeyStates[7] = game.keyStates[7];
			game.keyStates[7] = false;
		}
		if (e == KEY_NUM9) {
			game.prevKeyStates[8] = game.keyStates[8];
			game.keyStates[8] = false;
		}
		if (e == KEY_STAR) {
			game.prevKeyStates[10] = game.keyStates[10];
			game.keyStates[10] = false;
		}
		if (e == KEY_POUND) {
			game.prevKeyStates[11] = game.keyStates[11];
			game.keyStates[11] = false;
		}

		if (e == KEY_NUM4) {
			numberKeys &= ~LEFT_PRESSED;
		}
		if (e == KEY_NUM6) {
			numberKeys &= ~RIGHT_PRESSED;
		}
		if (e == KEY_NUM2) {
			numberKeys &= ~UP_PRESSED;
		}
		if (e == KEY_NUM8) {
			numberKeys &= ~DOWN_PRESSED;
		}
		if (e == KEY_NUM5) {
			numberKeys &= ~FIRE_PRESSED;
		}
    }     
    
    /**
     * Runs once per frame on the loop thread. Slots 0 to 4 are left, right, up, down and fire.
     * Their old values are saved, then each is set from the OR of the device's game-action bits
     * and the number-key mask. Holding 4, for example, sets slot 0 true even if the device reports
     * no game action for that key.
     */
    public final void updateKeys() {
		int keyMask;
		
		game.prevKeyStates[0] = game.keyStates[0];
		game.prevKeyStates[1] = game.keyStates[1];
		game.prevKeyStates[2] = game.keyStates[2];
		game.prevKeyStates[3] = game.keyStates[3];
		game.prevKeyStates[4] = game.keyStates[4];

		// getKeyStates latches presses, so a key tapped and released between two polls still reads
		// as pressed once.
		keyMask = getKeyStates() | numberKeys;
		
		if ((keyMask & LEFT_PRESSED)	!= 0) {
			game.keyStates[0] = true;
		} else {
			game.keyStates[0] = false;
		}
		
		
		if ((keyMask & RIGHT_PRESSED) != 0) {
			game.keyStates[1] = true;
		} else {
			game.keyStates[1] = false;
		}
		
		
		if ((keyMask & UP_PRESSED) != 0) {
			game.keyStates[2] = true;
		} else {
			game.keyStates[2] = false;
		}
		
		
		if ((keyMask & DOWN_PRESSED) != 0) {
			game.keyStates[3] = true;
		} else {
			game.keyStates[3] = false;
		}
		
		
		if ((keyMask & FIRE_PRESSED) != 0) {
			game.keyStates[4] = true;
		} else {
			game.keyStates[4] = false;
		}
	}

}
