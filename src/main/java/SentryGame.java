/*
 * Runs a small 3D strategy game for Java ME devices. The game world is a 16x16 height map drawn
 * through M3G, with trees, sentinels, meanies, blocks, robots and explosions kept in Vectors of
 * MeshState. Each entity owns a duplicated MorphingMesh that is a child of the shared world Group,
 * and the mesh user ID encodes the entity's kind, so pick rays can tell what was hit. The
 * per-frame entry points handleInput, updateAnimation and renderState each dispatch on the integer
 * gameState: 1 title, 2 level select, 3 play, 4 game over, 5 won, 6 options, 7 help, 8 credits.
 * generateLevel rebuilds each level from its number alone, and settings plus the highest unlocked
 * level persist in a record store. Almost all state is static and shared, including one scratch
 * Transform that every placement and render call overwrites before use.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
* Main game engine class
*/
final class SentryGame {

  // -----------------------------------------------------------------------------
  // MAIN GAME DATA

  /** Input device states (current frame) */
  public boolean[] keyStates = new boolean[16];
  /** Input device states (previous frame) */
  public boolean[] prevKeyStates = new boolean[16];

  /** Screen width, in pixels */
  public static int screenWidth;
  /** Screen height, in pixels */
  public static int screenHeight;

  /** Main loop state */
  public boolean running = true;

  /** Target time of a frame, in milliseconds */
  public static int targetFrameTime = 30;

  /** Constant used to determine sentinel line of sight (cosine of the view cone half angle) */
  final float coneCos = (float) Math.cos(0.39269909262657166);
  /** Pseudo random number generator */
  static Random random;

  // -----------------------------------------------------------------------------
  // MAIN APPLICATION OBJECTS

  /** Elapsed game time */
  public float gameTime;
  /** Time scale (1.0 = normal) */
  public float timeScale;
  /** Time between two frames, in milliseconds (used for animation interpolation and game pause) */
  public long frameTime;
  /** Last input timer */
  public long lastInputTime = System.currentTimeMillis();

  // -----------------------------------------------------------------------------
  // IMAGES / SOUNDS

  /** Font texture */
  static Image fontImage, fontSelectedImage, numbersImage, sentryImage, crossImage, panelImage, batteryImage, titleBgImage;
  /** Stars texture */
  static Image starImages[];

  /**
   * A Player left null by a failed load is tolerated, because playSound and stopSound catch every
   * exception, including the NullPointerException a null player causes.
   */
  static Player teleportSound, hyperspaceSound, explodeSound, absorbSound, meanieSound, wonSound, lostSound, rotateSound;

  // -----------------------------------------------------------------------------
  // GAME STATE DATA

  /** Map tiles (height values) */
  static short heightMap[][];
  /** Goal position (X) */
  static int goalX;
  /** Goal position (Y) */
  static int goalY;
  /** Trees (list of MeshState) */
  static Vector trees;
  /** Sentinels (list of MeshState) */
  static Vector sentinels;
  /** Meanies (list of MeshState) */
  static Vector meanies;
  /** Blocks (list of MeshState) */
  static Vector blocks;
  /** Robots (list of MeshState) */
  static Vector robots;
  /** Explosions (list of MeshState) */
  static Vector explosions;
  /** Player position (X) */
  static float playerX;
  /** Player position (Y) */
  static float playerY;
  /** Player position (Z) */
  static float playerZ;
  /** Player orientation (yaw) */
  static float yaw;
  /** Player orientation (pitch) */
  static float pitch;
  /** Yaw velocity */
  static float yawVelocity;
  /** Pitch velocity */
  static float pitchVelocity;
  /** Current font line height (scaled to screen resolution) */
  static float lineHeight;
  /** Current energy */
  int energy;
  /** Global light color */
  static int lightColor;
  /** Current sentinel cursor */
  static int sentinelCursor;

  /** Currently selected level */
  static int selectedLevel;

  // Game logic
  static boolean teleporting, hyperspacing, lost, landed;
  /**
   * These are timestamps in gameTime units, which advanceTime accumulates from frameTime.
   * updateGame compares them against intervals that shrink with difficulty; for example, at
   * difficulty 1 sentinels drain every 5250, turn every 11000 and meanies turn every 7000.
   */
  static float teleportStartTime, hyperspaceStartTime, lastSentinelShot, lastSentinelTurnA, lastSentinelTurnB;
  /**
   * Destination of the current teleport or hyperspace. The height is the target stack top plus
   * one, which puts the eye above whatever stands on the tile.
   */
  static float targetX, targetY, targetZ, targetYaw, targetPitch;
  /**
   * Camera pose captured when a teleport or hyperspace starts; updateGame interpolates from these
   * values toward the target* values.
   */
  static float startX,  startY,  startZ,  startYaw,  startPitch;

  // Models
  static MorphedModel sentinelModel, blockModel, robotModel, treeModel, meanieModel, explosionModel, sparkleModel, flashModel, terrainModel;
  // Main scene group
  static Group world = new Group();
  // 3D renderer
  static Graphics3D renderer3D;
  // 3D camera
  static Camera camera;
  // Key light
  static Light keyLight;
  // Filling light
  static Light fillLight;
  // Fog
  static Fog fog;

  // Transform
  static Transform transform = new Transform();
  // Background
  static Background background = new Background();

  // Pause flag and menu / state values
  static boolean paused;
  /**
   * pauseMenuIndex wraps over 0..8, optionIndex over 0..6 and titleIndex over 0..4. helpPage is
   * clamped to 0..2. gameState uses the codes dispatched by handleInput, updateAnimation and
   * renderState.
   */
  static int pauseMenuIndex, optionIndex, titleIndex, helpPage,
             gameState;
  /** Start level position (X) */
  static int startLevelX;
  /** Start level position (Y) */
  static int startLevelY;
  /**
   * stateTimer is the orbit angle in level select and the model spin angle in menu screens.
   * helpScroll is a vertical offset in normalized screen units. brightness fades from 1 to 0 after
   * a loss and scales both lights.
   */
  static float stateTimer, helpScroll, brightness;
  /**
   * These remember which state to return to, so the options and help screens can be opened from
   * either the title or the pause menu.
   */
  static int stateBeforeOptions, stateBeforeHelp;

  // Title message and debug text
  static float menuTimer;
  /**
   * enterTitle and updateTitle reset message; renderTitle shows it in place of the menu while it
   * is set. debugText is printed on the play screen whenever it is non-null.
   */
  static String message, debugText;

  // Settings
  static boolean texturesOn, landscape, sentriesOn, soundOn;
  /**
   * maxLevel is the highest level the player may select, and saveGame persists it. difficulty is
   * cycled through 0, 1 and 2 by the options screen and shortens the AI timers.
   */
  static int maxLevel, difficulty;

  // -----------------------------------------------------------------------------
  // INPUT DATA

  static boolean keyLeft, keyRight, keyUp, keyDown, keyFire;
  /**
   * Edge detection: a test such as keyFire && !prevKeyFire is true only on the frame the key goes
   * down, so menu actions fire once per press.
   */
  static boolean prevKeyLeft, prevKeyRight, prevKeyUp, prevKeyDown, prevKeyFire;

  // -----------------------------------------------------------------------------
  // OTHER USEFUL OBJECTS

  /** Current objects used while iterating over units */
  static MeshState currentObject, currentObject2;
  /** Current object pick result */
  static RayIntersection pickResult = new RayIntersection();
  /** Current pick ray */
  static float[] pickRay = new float[6];

  /**
  * Game engine constructor
  *
  * @param      width        Width of the screen, in pixels
  * @param      height       height of the screen, in pixels
  */
  SentryGame(int width, int height) {

    super();

    // Initialize the 3D renderer
   
    renderer3D = Graphics3D.getInstance();

    // The screen size must be stored before the camera aspect ratio and lineHeight below are
    // computed from it.
    screenWidth = width;
    screenHeight = height;

    // Initialize camera
	    
    camera = new Camera();
    // 90 degree vertical field of view, near plane 0.1 and far plane 100 world units, which covers
    // the whole 16-unit map. The landscape mode rolls the camera instead of changing this aspect.
    camera.setPerspective(90.0f, (float)screenWidth / (float)screenHeight, 0.1f, 100.0f);

    // Initialize light
    keyLight = new Light();
    keyLight.setMode(Light.OMNI);
    // Under M3G, attenuation is 1 / (1 + 0 * d + 0.0003 * d²). At 10 units that is about 1 / 1.03,
    // so the key light barely fades across the map.
    keyLight.setAttenuation(1.0f, 0.0f, 0.0003f);
    fillLight = new Light();
    // An ambient light has no position, so it lifts every face evenly and keeps back faces of the
    // terrain visible.
    fillLight.setMode(Light.AMBIENT);

    // Initialize fog
    fog = new Fog();
    fog.setColor(0);
    fog.setLinear(0.0f, 20.0f);

    // Initialize PRNG

    random = new Random();

    // Set application default values

    texturesOn = true;
    // These defaults only apply until loadGame below overwrites them from a saved record.
    landscape = false;
    pauseMenuIndex = 0;
    titleIndex = 0;
    optionIndex = 0;
    timeScale = 1.0f;
    lightColor = 0xffffff;

    // Loading models


    sentinelModel = new MorphedModel();
    // Each prototype model is loaded once and never added to the world; the add* helpers duplicate
    // its mesh per entity. Picking is enabled for the kinds the player can target, and scope -1
    // matches the -1 scope passed to every world.pick call.
    sentinelModel.load("/sentinel.md2", "/sentinel.png", 1.0f);
    sentinelModel.morphMesh.setPickingEnable(true);
    sentinelModel.morphMesh.setScope(-1);

    blockModel = new MorphedModel();
    blockModel.load("/block.md2", "/block.png", 1.0f);
    blockModel.morphMesh.setPickingEnable(true);
    blockModel.morphMesh.setScope(-1);

    robotModel = new MorphedModel();
    robotModel.load("/robot.md2", "/robot.png", 1.0f);
    robotModel.morphMesh.setPickingEnable(true);
    robotModel.morphMesh.setScope(-1);

    treeModel = new MorphedModel();
    treeModel.load("/tree.md2", "/tree.png", 1.0f);
    treeModel.morphMesh.setPickingEnable(true);
    treeModel.morphMesh.setScope(-1);

    meanieModel = new MorphedModel();
    meanieModel.load("/meanie.md2", "/meanie.png", 1.0f);
    meanieModel.morphMesh.setPickingEnable(true);
    meanieModel.morphMesh.setScope(-1);

    // Explosion, sparkle and flash meshes are not pickable, so pick rays pass through effects and
    // reach the object behind them.
    explosionModel = new MorphedModel();
    explosionModel.load("/sphere.md2", "/explosion.png", 1.0f);
    explosionModel.morphMesh.setPickingEnable(false);
    explosionModel.morphMesh.setScope(-1);
    explosionModel.setTranslucent(true);

    sparkleModel = new MorphedModel();
    sparkleModel.load("/sparkle.md2", "/sparkle.png", 1.0f);
    sparkleModel.morphMesh.setPickingEnable(false);
    sparkleModel.morphMesh.setScope(-1);
    sparkleModel.setTranslucent(true);

    flashModel = new MorphedModel();
    flashModel.load("/sphere.md2", "/flash.png", 1.0f);
    flashModel.morphMesh.setPickingEnable(false);
    flashModel.morphMesh.setScope(-1);
    flashModel.setTranslucent(true);

    // Settings start at these values; loadGame replaces them when a record exists, and otherwise
    // they stay as set here.
    selectedLevel = 0;
    maxLevel = 0;
    sentriesOn = true;
    soundOn = false;
    difficulty = 1;

    // Loading has to happen before the next line, which reads maxLevel.
    loadGame();

    // The level selector starts on the highest unlocked level.
    selectedLevel = maxLevel;

    // generateLevel must run before setModelsTextured, because setModelsTextured dereferences
    // terrainModel, which only generateLevel creates.
    generateLevel(maxLevel);
    setModelsTextured(texturesOn);

    // Load sound effects and images
    try {
      panelImage = Image.createImage("/panel.png");
      fontImage = Image.createImage("/font.png");
      fontSelectedImage = Image.createImage("/fontselected.png");
      numbersImage = Image.createImage("/numbers.png");
      sentryImage = Image.createImage("/sentry.png");
      crossImage = Image.createImage("/cross.png");
      // Line spacing is the font image height plus one pixel, as a fraction of the screen height.
      // For example, a 7-pixel-high font on a 320-pixel screen gives 8 / 320 = 0.025 per line.
      lineHeight = (float) (fontImage.getHeight() + 1) / (float)screenHeight;
      batteryImage = Image.createImage("/battery.png");
      titleBgImage = Image.createImage("/titlebg.jpg");

      // renderRandomStars picks one of these three images at random for each star.
      starImages = new Image[3];
      starImages[0] = Image.createImage("/star1.png");
      starImages[1] = Image.createImage("/star2.png");
      starImages[2] = Image.createImage("/star3.png");

      // loadSound returns null instead of throwing, so one missing sound does not stop the others
      // from loading.
      teleportSound = loadSound("/teleport.wav");
      hyperspaceSound = loadSound("/hyperspace.wav");
      explodeSound = loadSound("/explode.wav");
      absorbSound = loadSound("/absorb.wav");
      meanieSound = loadSound("/meanie.wav");
      wonSound = loadSound("/won.wav");
      lostSound = loadSound("/lost.wav");
      rotateSound = loadSound("/rotate.wav");

    } catch (Exception e) {
      // Any image failure jumps here and skips every load that follows it in the block. Those
      // images stay null and the exception is only printed.
      System.err.println(e.toString());
    }

    // Set background clear color
	    
    background.setColor(0);
	    
    // Entering the title last leaves gameState at 1, so the first frame shows the title screen.
    enterTitle();
  }

  /** Stops all playing sounds */
  public final void stopSounds() {
    // Stops every loaded sound, whether or not it is playing; stopSound ignores players that are
    // null or already stopped.
    stopSound(teleportSound);
    stopSound(hyperspaceSound);
    stopSound(explodeSound);
    stopSound(absorbSound);
    stopSound(meanieSound);
    stopSound(wonSound);
    stopSound(lostSound);
    stopSound(rotateSound);
    // During play this also sets the paused flag. updateGame then stops simulating and renderGame
    // draws the pause menu.
    if ( gameState == 3 )
      paused = true;
  }

  /**
  * Helpers : Saves settings and max level
  */
  public final void saveGame() {

    // The saved record is a digit string: four flag characters (textures, landscape, sentries,
    // sound), one difficulty digit, then maxLevel in decimal. For example, textures on, portrait,
    // sentries on, sound off, difficulty 1 and level 37 give "1010137".
    RecordStore rs = null;


    String str = "";

    if ( texturesOn )
      str += "1";
    else
      str += "0";

    if ( landscape )
      str += "1";
    else
      str += "0";

    if ( sentriesOn )
      str += "1";
    else
      str += "0";

    if ( soundOn )
      str += "1";
    else
      str += "0";

    // difficulty is always 0 to 2, so it takes exactly one character; loadGame depends on that
    // fixed width to find where maxLevel starts.
    str += difficulty;

    str += maxLevel;

    try {
      // Deleting and recreating the store keeps it at a single record, and a new store's first
      // record gets ID 1, which is the ID loadGame reads. The store already exists by this point,
      // because loadGame opens it with create set during construction.
      RecordStore.deleteRecordStore("sentry");
      rs = RecordStore.openRecordStore("sentry", true);
      byte[] b = str.getBytes();
      rs.addRecord(b, 0, b.length);
    } catch (RecordStoreException ex) {
        System.out.println("error while saving game");
    } finally {
      try {
        rs.closeRecordStore();
      } catch (RecordStoreException rex) {
        System.out.println("error while saving game");
      }
    }

    System.gc();

  }

  /**
  * Helpers : Load settings and max level
  */
  public final void loadGame() {
    RecordStore rs = null;
    try {
      // Opening with create set means a first run gets an empty store instead of a not-found
      // error.
      rs = RecordStore.openRecordStore("sentry", true);
      byte[] b;
      // An empty store has no record 1. That error is a RecordStoreException, so it is caught
      // below and the defaults set by the constructor remain.
      b = rs.getRecord(1);
      String str = new String(b);
      if ( str.charAt(0) == '1' )
        texturesOn = true;
      else
        texturesOn = false;
      if ( str.charAt(1) == '1' )
        landscape = true;
      else
        landscape = false;
      if ( str.charAt(2) == '1' )
        sentriesOn = true;
      else
        sentriesOn = false;
      if ( str.charAt(3) == '1' )
        soundOn = true;
      else
        soundOn = false;
      // A single character at index 4 is the difficulty, and everything from index 5 on is
      // maxLevel. "1010137" therefore yields difficulty 1 and maxLevel 37.
      difficulty = Integer.parseInt(str.substring(4, 5));
      maxLevel = Integer.parseInt(str.substring(5));

    } catch (RecordStoreException ex) {
        System.out.println("error while loading game");
    } finally {
      try {
        rs.closeRecordStore();
      } catch (RecordStoreException rex) {
        System.out.println("error while loading game");
      }
    }
    System.gc();
  }

  /** Time passes in the game (if not paused), given the delta value (s) */
  public final void advanceTime(float time) {
    // gameTime accumulates time multiplied by frameTime, so with time 1 it counts milliseconds of
    // unpaused play. Freezing it while paused also freezes explosion fades, teleport and
    // hyperspace progress, and every AI timer.
    if ( !paused )
      gameTime = gameTime + time * frameTime;
  }

  /** Returns a value, scaling based on delta-time */
  public final float scaledDelta(float value) {
    // Rates in this class are expressed per 200 ms. At the 30 ms target frame, the factor is 30 /
    // 200 = 0.15, so scaledDelta(0.03f) adds 0.0045 per frame.
    return value * frameTime / 200f;
  }

  /** Return true if the tile is flat at X, Y */
  public final boolean isFlatTile(int x, int y) {
    // Tile (x, y) is the quad whose corners are heightMap[x][y], [x+1][y], [x+1][y+1] and
    // [x][y+1]. Both coordinates must therefore be at most 14 to stay inside the 16x16 array.
    if ( (heightMap[x][y] == heightMap[x + 1][y]) && (heightMap[x][y] == heightMap[x + 1][y + 1]) &&
         (heightMap[x][y] == heightMap[x][y + 1]) ) return true;
    return false;
  }

  /** Applies the texture mode to all models */
  public final void setModelsTextured(boolean flag) {
    // Only the five entity kinds and the terrain are switched; explosion, sparkle and flash models
    // keep their textures.
    robotModel.setTextureEnabled(flag);
    sentinelModel.setTextureEnabled(flag);
    blockModel.setTextureEnabled(flag);
    meanieModel.setTextureEnabled(flag);
    treeModel.setTextureEnabled(flag);
    terrainModel.setTextureEnabled(flag);
  }

  /** Global input manager : Dispatched to current state */
  public final void handleInput() {

    // In portrait, key slots 0 to 4 map directly to left, right, up, down and fire. The landscape
    // branch remaps them to match the screen drawn rotated by 90 degrees.
    if ( !landscape ) {

      keyLeft = keyStates[0];
      keyRight = keyStates[1];
      keyUp = keyStates[2];
      keyDown = keyStates[3];
      keyFire = keyStates[4];

      prevKeyLeft = prevKeyStates[0];
      prevKeyRight = prevKeyStates[1];
      prevKeyUp = prevKeyStates[2];
      prevKeyDown = prevKeyStates[3];
      prevKeyFire = prevKeyStates[4];

    } else {

      // In landscape, physical up and down become left and right, and physical right and left
      // become up and down, so the arrows follow the rotated picture. Fire stays on slot 4.
      keyLeft = keyStates[2];
      keyRight = keyStates[3];
      keyUp = keyStates[1];
      keyDown = keyStates[0];
      keyFire = keyStates[4];

      prevKeyLeft = prevKeyStates[2];
      prevKeyRight = prevKeyStates[3];
      prevKeyUp = prevKeyStates[1];
      prevKeyDown = prevKeyStates[0];
      prevKeyFire = prevKeyStates[4];

    }

    // The same state codes drive updateAnimation and renderState, so each state's input, update
    // and draw methods form a set.
    switch ( gameState ) {
      case 1:
        handleTitleInput();
        break;
      case 2:
        handleLevelSelectInput();
        break;
      case 3:
        handlePlayInput();
        break;
      case 4:
        handleGameOverInput();
        break;
      case 5:
        handleGameWonInput();
        break;
      case 6:
        handleOptionsInput();
        break;
      case 7:
        handleHelpInput();
        break;
      case 8:
        handleCreditsInput();
        break;
    }
  }

  /** State animation manager : Dispatched to current state */
  public final void updateAnimation() {
    // Credits (state 8) has no update step; its background scroll is computed from gameTime while
    // drawing.
    switch ( gameState ) {
      case 1:
        updateTitle();
        break;
      case 2:
        updateLevelSelect();
        break;
      case 3:
        updateGame();
        break;
      case 4:
        updateGameOver();
        break;
      case 5:
        updateGameWon();
        break;
      case 6:
        updateOptions();
        break;
      case 7:
        updateHelp();
        break;
    }
  }

  /** Game rendering engine : Dispatched to current state */
  public final void renderState(Graphics graphics) {
    // Each render method binds and releases the 3D target itself, or draws only 2D, so this
    // dispatcher needs no setup of its own.
    switch ( gameState ) {
      case 1:
        renderTitle(graphics);
        break;
      case 2:
        renderLevelSelect(graphics);
        break;
      case 3:
        renderGame(graphics);
        break;
      case 4:
        renderGameOver(graphics);
        break;
      case 5:
        renderGameWon(graphics);
        break;
      case 6:
        renderOptions(graphics);
        break;
      case 7:
        renderHelp(graphics);
        break;
      case 8:
        renderCredits(graphics);
        break;
    }
  }

  /** Static method to retrieve a localized string value from a given index */
  public static final String localize(String index) {
    // Menu and help texts are looked up by key through the LocalStrings singleton.
    return LocalStrings.getInstance().get(index);
  }

  // -----------------------------------------------------------------------------
  // HELPER METHODS (Load / Play / Stop sound)

  /** Loads the given WAV file in memory as a new Player */
  public final Player loadSound(String name) {
    // Any failure, including a missing resource, yields null instead of an exception.
    Player player = null;
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/x-wav");
      // Prefetching moves the player to the PREFETCHED state, so a later start has less work to do
      // before sound is heard.
      player.prefetch();
    } catch (Exception e) {
      player = null;
    }
    return player;
  }

  /** Plays the given Player object. If loop mode is enabled, this sound will be repeated infinitely */
  public final void playSound(Player player, boolean loop) {
    // With sound disabled, no player is started at all. Stopping still works through stopSound.
    if ( !soundOn )
      return;
    try {
      // A loop count of -1 repeats forever. Under MMAPI, setLoopCount throws when the player is
      // already started; that exception lands in the empty catch before start. renderGame relies
      // on this when it calls playSound with loop on every frame: a looping sound that is already
      // running is left alone.
      if ( loop )
        player.setLoopCount(-1);
      else
        player.setLoopCount(1);
      player.start();
    } catch (Exception e) {
    }
  }

  /** Stops the given sound object */
  public final void stopSound(Player player) {
    try {
      // Stopping a player that is not running, or is null, ends in the empty catch, so callers may
      // stop any sound at any time.
      player.stop();
    } catch (Exception e) {
    }
  }

  /** Draws a line between [x1,y1] and [x2,y2] in screen space, using 2D normalized raster coordinates */
  public final void drawLine(float x1, float y1, float x2, float y2, Graphics graphics) {
    // Coordinates are fractions of the screen (0..1). Landscape rotates them a quarter turn:
    // logical (x, y) maps to pixel ((1 - y) * width, x * height). For example, logical (0, 0)
    // lands at the top-right pixel corner.
    if ( !landscape )
      graphics.drawLine((int)(x1 * screenWidth), (int)(y1 * screenHeight), (int)(x2 * screenWidth), (int)(y2 * screenHeight));
    else
      graphics.drawLine((int) ((1.0f - y1) * screenWidth), (int)(x1 * screenHeight), (int) ((1.0f - y2) * screenWidth), (int)(x2 * screenHeight));
  }

  /** Draws a small cross in screen space at the given normalized location */
  public final void drawCross(float x, float y, Graphics graphics) {
    // Draws a 3-pixel plus sign made of one vertical and one horizontal line through the point.
    if ( !landscape ) {
      int ix = (int) (x * screenWidth);
      int iy = (int) (y * screenHeight);
      graphics.drawLine(ix, iy - 1, ix, iy + 1);
      graphics.drawLine(ix - 1, iy, ix + 1, iy);
    } else {
      int ix = (int) ((1.0f - y) * screenWidth);
      int iy = (int) (x * screenHeight);
      graphics.drawLine(ix, iy - 1, ix, iy + 1);
      graphics.drawLine(ix - 1, iy, ix + 1, iy);
    }
  }

  /** Draws a small image in screen space, at the given normalized location (its center will be used as position) */
  public final void drawImageCentered(float x, float y, Image image, Graphics graphics) {
    // Portrait: the image's top-left corner is offset by half its size from the target point, so
    // the point ends up at its center.
    if ( !landscape ) {
      x = x * screenWidth;
      y = y * screenHeight;
      x = x - image.getWidth() / 2;
      y = y - image.getHeight() / 2;
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_NONE, (int)x, (int)y, Graphics.TOP | Graphics.LEFT);
    } else {
      // Landscape: the image is drawn with a quarter-turn rotation. The normalized x runs along
      // the screen height and (1 - y) along the screen width, which is why iy is passed as the
      // horizontal pixel position.
      int ix = (int) (x * screenHeight - image.getWidth() / 2);
      int iy = (int) ((1.0 - y) * screenWidth - image.getHeight() / 2);
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, iy, ix, Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Draws a string in screen space, at the given normalized location */
  public final void drawText(float x, float y, String text, Image image, Graphics graphics) {
    // The font image is one strip of 4x7-pixel glyphs starting at the space character, so
    // character c sits at column (c - 32) * 4. 'A' (65) starts at pixel 132.
    char c;

    if ( !landscape ) {

      // Horizontal mode
      int cx = (int) (x * screenWidth);
      // The 3-pixel lift roughly centers the 7-pixel glyph on the requested y.
      int cy = (int) (y * screenHeight) - 3;

      int ix = cx;
      for (int i = 0; i < text.length(); i++) {
        c = text.charAt(i);
        // '§' forces a line break: x returns to the starting column and y moves 8 pixels down.
        // Lines also wrap automatically once x comes within 4 pixels of the right edge.
        if ( c == '§' ) {
          cx = ix;
          cy = cy + 8;
        } else {
          graphics.drawRegion(image, (c - 32) * 4, 0, 4, 7, Sprite.TRANS_NONE, cx, cy, Graphics.TOP | Graphics.LEFT);
          cx = cx + 4;
          if ( cx >= screenWidth - 4 ) {
            cx = ix;
            cy = cy + 8;
          }
        }
      }

    } else {

      // Vertical mode
      int cx = (int) (x * screenHeight);
      // In landscape, logical lines advance toward the left of the physical screen, so each new
      // line decreases cy by 8 instead of increasing it.
      int cy = (int) ((1.0 - y) * screenWidth) - 3;

      int ix = cx;
      for (int i = 0; i < text.length(); i++) {
        c = text.charAt(i);
        if ( c == '§' ) {
          cx = ix;
          cy = cy - 8;
        } else {
          graphics.drawRegion(image, (c - 32) * 4, 0, 4, 7, Sprite.TRANS_ROT90, cy, cx, Graphics.TOP | Graphics.LEFT);
          cx = cx + 4;
          if ( cx >= screenHeight - 4 ) {
            cx = ix;
            cy = cy - 8;
          }
        }
      }

    }
  }

  /** Draws a centered string in screen space, at the given normalized location */
  public final void drawTextCentered(float x, float y, String text, Image image, Graphics graphics) {
    char c;

    // The start is shifted left by half the text width, 4 * length / 2 = 2 * length pixels. "PLAY"
    // centered at x 0.5 on a 240-pixel screen starts at 120 - 8 = 112. The width counts every
    // character, including '§' marks.
    if ( !landscape ) {

      // Horizontal mode
      int cx = (int) (x * screenWidth - 4 * text.length() / 2);
      int cy = (int) (y * screenHeight) - 3;

      int ix = cx;
      for (int i = 0; i < text.length(); i++) {
        c = text.charAt(i);
        if ( c == '§' ) {
          cx = ix;
          cy = cy + 8;
        } else {
          graphics.drawRegion(image, (c - 32) * 4, 0, 4, 7, Sprite.TRANS_NONE, cx, cy, Graphics.TOP | Graphics.LEFT);
          cx = cx + 4;
          if ( cx >= screenWidth - 4 ) {
            cx = ix;
            cy = cy + 8;
          }
        }
      }

    } else {

      // Vertical mode
      int cx = (int) (x * screenHeight - 4 * text.length() / 2);
      int cy = (int) ((1.0 - y) * screenWidth) - 3;

      int ix = cx;
      for (int i = 0; i < text.length(); i++) {
        c = text.charAt(i);
        if ( c == '§' ) {
          cx = ix;
          cy = cy - 8;
        } else {
          graphics.drawRegion(image, (c - 32) * 4, 0, 4, 7, Sprite.TRANS_ROT90, cy, cx, Graphics.TOP | Graphics.LEFT);
          cx = cx + 4;
          if ( cx >= screenHeight - 4 ) {
            cx = ix;
            cy = cy - 8;
          }
        }
      }

    }
  }

  /** Draws a number in screen space at the given normalized location */
  public final void drawNumber(float x, float y, int number, Graphics graphics) {
    char c;
    // Only the magnitude is printed, so a negative energy value appears without a sign. Each digit
    // is a 14x10 cell of numbersImage at column (digit) * 14.
    String text = Integer.toString(Math.abs(number));
    if ( !landscape ) {
      // Horizontal mode
      int cx = (int) (x * screenWidth - 14 * text.length() / 2);
      int cy = (int) (y * screenHeight) - 5;
      for (int i = 0; i < text.length(); i++) {
        c = text.charAt(i);
        graphics.drawRegion(numbersImage, (c - 48) * 14, 0, 14, 10, Sprite.TRANS_NONE, cx, cy, Graphics.TOP | Graphics.LEFT);
        cx = cx + 14;
      }
    } else {
      // Vertical mode
      int cx = (int) (x * screenHeight - 14 * text.length() / 2);
      int cy = (int) ((1.0 - y) * screenWidth) - 5;
      for (int i = 0; i < text.length(); i++) {
        c = text.charAt(i);
        graphics.drawRegion(numbersImage, (c - 48) * 14, 0, 14, 10, Sprite.TRANS_ROT90, cy, cx, Graphics.TOP | Graphics.LEFT);
        cx = cx + 14;
      }
    }
  }

  // -----------------------------------------------------------------------------
  // HELPER METHODS (Math)

  /** Approximated arc tangent, used instead of Math.atan() */
  public static final double approxAtan(double z) {
    // Computes arctangent by range reduction. Negative input uses odd symmetry, and input above 1
    // uses atan(z) = π/2 - atan(1/z). Each reduction step applies atan(z) = π/6 + atan((z√3 -
    // 1)/(z + √3)) until z ≤ π/12, then a short rational formula is evaluated and π/6 is added
    // back per step. For z = 1: 1 → 0.2679 → -0.268 (two steps), the formula gives -0.2618, and
    // adding 2π/6 gives 0.7854 ≈ π/4.
    double result = 0.0;
    boolean neg = false;
    int sp = 0;
    boolean n = false;
    if (z < 0.0) {
      z = -z;
      neg = true;
    }
    if (z > 1.0) {
      z = 1.0 / z;
      n = true;
    }

    // Reduce the argument below pi/12, using steps of pi/6
    while (z > 0.2617993877991494) {
      // 1.7320508075688772 is √3. Each pass lowers the angle by exactly π/6 and counts the step in
      // sp.
      z = (z * 1.7320508075688772 - 1.0) * (1.0 / (z + 1.7320508075688772));
      ++sp;
    }

    double z2 = z * z;
    // Rational approximation of atan, valid only for the small reduced argument.
    result = (0.55913709 / (z2 + 1.4087812) + 0.60310579 - z2 * 0.05160454) * z;

    while (sp > 0) {
      result += 0.5235987755982988;
      --sp;
    }

    // The complement and sign are undone in the reverse order they were applied.
    if (n) result = Math.PI * 0.5 - result;
    if (neg) result = -result;
    return result;
  }

  /** Returns the angle in radians between two points */
  public final float angleTo(float x, float y, float destX, float destY) {

    // Angle of the vector from (x, y) to (destX, destY), measured from the +x axis.
    float dx = destX - x;
    float dy = destY - y;

    // When dx is 0, the division gives ±infinity, which approxAtan maps to ±π/2. When both points
    // are equal, dy/dx is NaN, and NaN is what is returned.
    double n = approxAtan(dy / dx);

    // atan only covers the right half-plane, so vectors pointing toward negative x get π added.
    // For example, (0,0) to (-1,0) gives π.
    if ( dx < 0f )
      n = Math.PI + n;

    // The result is negated to match the sign of yaw rotation, so (0,0) to (1,1) returns -π/4.
    return -(float) n;

  }

  /** Returns the height of a given tile */
  public final float tileHeight(int x, int y) {
    // Height of a stack's top: terrain height, plus 1 if the player stands there, plus 1 for each
    // entity of any kind on the tile. Explosions are not counted. Terrain 3 with one block and one
    // robot gives 5, or 6 with the player on it.
    float n = 0.0f;
    if ( ( (int)playerX == x ) && ( (int)playerZ == y ) )
      n = 1.0f;
    return heightMap[x][y] + n + (countTrees(x, y) + countRobots(x, y) + countSentinels(x, y) + countMeanies(x, y) + countBlocks(x, y));
  }

  /** Returns the weight of a given tile */
  public final int tileWeight(int x, int y) {
    // Energy as sentinels see it: the player counts as energy + 3, trees as 1, robots as 3 and
    // blocks as 2, while meanies and sentinels weigh nothing. updateGame only drains tiles heavier
    // than 1, so a lone tree is ignored.
    int n = 0;
    if ( ( (int)playerX == x ) && ( (int)playerZ == y ) )
      n = energy + 3;
    // Each count is a full scan of its Vector, so this call is linear in the number of entities.
    return n + countTrees(x, y) + countRobots(x, y) * 3 + countBlocks(x, y) * 2;
  }

  /** Consumes the tile : Decreases player's energy, and returns true if something has changed in the 3D scene, else false */
  public final boolean useTile(int x, int y) {

    // One drain step. The player loses one energy, or the tile's contents drop one tier: a robot
    // becomes a block, a tree disappears, a block becomes a tree. A tile holding only meanies or
    // sentinels is left unchanged and false is returned.
    boolean b = false;

    // Draining the player changes nothing in the scene, so no explosion is added for it.
    if ( ( (int)playerX == x ) && ( (int)playerZ == y ) ) {

      // Consume player energy
      energy--;
      b = true;

    } else {

      boolean added = false;

      // Robots are checked before trees and trees before blocks, so only the most valuable item on
      // the tile is downgraded per call.
      if ( countRobots(x, y) > 0 ) {
        // Downgrade Robot to Block
        removeRobot( ((MeshState)robots.elementAt( findRobot(x, y) )).mesh );
        addBlock(x, y, 0.3f * countBlocks(x, y));
        added = true;
        b = true;
      } else {
        if ( countTrees(x, y) > 0 ) {
          // Remove Tree
          removeTree( ((MeshState)trees.elementAt( findTree(x, y) )).mesh );
          added = true;
          b = true;
        } else {
          // Downgrade Block to Tree
          if ( countBlocks(x, y) > 0 ) {
            // The block is removed before the tree is added, so tileHeight places the new tree
            // where the block was. Its yaw, 0.3 times the remaining block count, gives it the same
            // twist a block at that stack level would get.
            removeBlock( ((MeshState)blocks.elementAt( findBlock(x, y) )).mesh );
            addTree(x, y, 0.3f * countBlocks(x, y));
            added = true;
            b = true;
          }
        }
      }

      // Every entity change marks the tile with an explosion, which also plays the explosion
      // sound.
      if ( added )
        addExplosion(x, y, 0f);

    }

    return b;
  }

  /** Checks if fromX,fromY,fromZ has line-of-sight to otherX,otherY,otherZ */
  public final boolean hasLineOfSight(float fromX, float fromY, float fromZ, float otherX, float otherY, float otherZ) {

    // Steps from one point toward the other, one unit at a time along whichever horizontal axis
    // changes more, with the other axes interpolated. For example, from (2.5, 5, 2.5) to (6, 3,
    // 2), x dominates: each step moves x by +1, z by -0.143 and y by -0.571, for 3 steps.
    float stepX, stepY, stepZ;
    float steps;

    // Ties go to the x axis.
    if ( Math.abs(otherZ - fromZ) > Math.abs(otherX - fromX) ) {
      if ( otherZ < fromZ )
        stepZ = -1.0f;
      else
        stepZ = 1.0f;
      stepX = (otherX - fromX) * stepZ / (otherZ - fromZ);
      stepY = (otherY - fromY) * stepZ / (otherZ - fromZ);
      steps = Math.abs(otherZ - fromZ);
    } else {
      if ( otherX < fromX )
        stepX = -1.0f;
      else
        stepX = 1.0f;
      stepZ = (otherZ - fromZ) * stepX / (otherX - fromX);
      stepY = (otherY - fromY) * stepX / (otherX - fromX);
      steps = Math.abs(otherX - fromX);
    }

    // The step count is truncated, so the walk can stop up to one unit short of the target. The
    // do-while still samples at least once, even when the points are under a unit apart.
    steps = (int)(steps);
    boolean blocked = false;

    // The ray is blocked as soon as a sampled tile's stack top reaches the ray's height.
    do {

      fromX += stepX;
      fromY += stepY;
      fromZ += stepZ;
      steps--;

      // The tile is found by truncating the sample position, so the sample lies inside tile (floor
      // x, floor z).
      if ( tileHeight((int)fromX, (int)fromZ) >= fromY )
        blocked = true;

    } while ( !blocked && (steps > 0) );

    // A block detected on the target's own tile does not count, so an object is never hidden by
    // its own stack.
    if ( (blocked) && ( (int)fromX == (int)otherX ) && ( (int)fromZ == (int)otherZ ) )
      blocked = false;

    if ( !blocked )
      return true;

    return false;

  }

  /** Creates a new meanie */
  public final void spawnMeanie() {

    // Checks if another meanie is near the player

    int px = (int)playerX;
    // The meanie search works on whole tiles.
    int py = (int)playerZ;
    boolean found = false;
    int nx, ny;

    // Only one meanie may be near the player: any meanie within Manhattan distance 6 cancels the
    // spawn.
    for (int i = 0; i < meanies.size(); i++) {
      currentObject2 = (MeshState) meanies.elementAt(i);
      nx = (int)currentObject2.x;
      ny = (int)currentObject2.y;
      if ( Math.abs(nx - px) + Math.abs(ny - py) <= 6 )
        found = true;
    }

    if ( found )
      return;

    // Spawn a new meanie

    found = false;

    // Only the lower bounds need clamping; countTrees just compares coordinates, so columns beyond
    // 15 simply find nothing.
    int minx = px - 3;
    int maxx = px + 3;
    int miny = py - 3;
    int maxy = py + 3;
    if ( minx < 0 )
      minx = 0;
    if ( minx >= 16 )
      minx = 15;
    if ( miny < 0 )
      miny = 0;
    if ( miny >= 16 )
      miny = 15;

    // -1 marks that no tree has been found yet.
    int tx = -1, ty = -1;

    // The upper bounds are exclusive, so the search covers px-3 to px+2 and py-3 to py+2. The
    // first tree found, scanning x then y, becomes the meanie.
    for (int ox = minx; ( ox < maxx ) && !found; ox++)
      for (int oy = miny; ( oy < maxy ) && !found; oy++)
        if ( countTrees(ox, oy) > 0 ) {
          found = true;
          tx = ox;
          ty = oy;
        }

    if ( found ) {
      // The yaw is taken from the player-to-tree angle, offset by a quarter turn, before the tree
      // is removed.
      float meanieYaw = angleTo(playerX, playerZ, tx, ty) + 1.5707964f;
      removeTree( ((MeshState)trees.elementAt( findTree(tx, ty) )).mesh );
      addMeanie(tx, ty, meanieYaw);
      addExplosion(tx, ty, 0.0f);
    }

  }

  // -----------------------------------------------------------------------------
  // UNIT CREATION / REMOVAL HELPERS

  /** Adds a tree in the world at a given position */
  public final void addTree(int x, int y, float dir) {

    // All add* helpers follow one pattern. The height is read before the new entity is added, so
    // it sits on top of the current stack. The mesh is a duplicate of the prototype, placed with
    // translate × scale × rotate, tagged with a kind-coded user ID, then stored in both the Vector
    // and the world.
    MeshState model = new MeshState();
    model.x = x; model.y = y;
    // tileHeight here already includes the player's +1 when the tile is the player's own.
    model.height = tileHeight(x, y);
    model.yaw = dir;
    model.startTime = gameTime;
    model.mesh = (MorphingMesh) treeModel.morphMesh.duplicate();
    // The shared Transform is reset first, because every helper and render call leaves its own
    // matrix in it.
    transform.setIdentity();
    transform.postTranslate(model.x + 0.5f, model.height, model.y + 0.5f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    transform.postRotate((model.yaw * 180f) / 3.1415f, 0f, 1f, 0f);
    model.mesh.setTransform(transform);
    // User IDs encode kind: 1000 sentinels, 2000 robots, 3000 trees, 4000 meanies, 5000 blocks, 0
    // explosions and 10000 terrain, each plus the Vector index. shootTarget and the build methods
    // read only the thousands part.
    model.mesh.setUserID(3000 + trees.size());
    trees.addElement(model);
    world.addChild(model.mesh);

    System.gc();
  }

  /** Removes a tree in the world from a given unit */
  public final void removeTree(MorphingMesh mesh) {

    // If the same mesh appears more than once, the last match is removed.
    int i = -1;
    for ( int j = 0; j < trees.size(); j++ )
      if ( ( (MeshState)trees.elementAt(j) ).mesh == mesh )
        i = j;

    if ( i > -1 ) {
      world.removeChild(((MeshState)trees.elementAt(i)).mesh);
      trees.removeElementAt(i);
    }

    // After the removal, every remaining tree is renumbered, so each ID again equals 3000 plus the
    // tree's current index.
    for ( i = 0; i < trees.size(); i++ )
      ( (MeshState)trees.elementAt(i) ).mesh.setUserID(3000 + i);

    System.gc();
  }

  /** Returns number of trees at position */
  public final int countTrees(int x, int y) {
    // Exact integer coordinate match. Coordinates outside the map simply return 0.
    int desired = 0;
    for ( int i = 0; i < trees.size(); i++ )
      if ( ( (((MeshState)trees.elementAt(i)).x == x ) && (((MeshState)trees.elementAt(i)).y == y) ) )
        desired++;
    return desired;
  }

  /** Returns the tree, if any at position */
  public final int findTree(int x, int y) {
    // Returns the index of the highest tree on the tile (on equal heights, the later one), or -1
    // when there is none. Callers check a count first, or handle -1 themselves.
    int desired = -1;
    float max = -1000f;
    for ( int i = 0; i < trees.size(); i++ )
      if ( ( (((MeshState)trees.elementAt(i)).x == x ) && (((MeshState)trees.elementAt(i)).y == y ) ) )
        if ( ((MeshState)trees.elementAt(i)).height >= max ) {
          desired = i;
          max = ((MeshState)trees.elementAt(i)).height;
        }
    return desired;
  }

  /** Adds an explosion in the world at a given position */
  public final void addExplosion(int x, int y, float dir) {

    MeshState model = new MeshState();
    model.x = x; model.y = y;
    // The explosion is centered one unit below the stack top, which is the base of the topmost
    // item. On bare terrain that would sink below the ground, so the stack top is used instead.
    // Terrain 4 with one block gives 4; bare terrain 4 gives 3, which is below 4, so 4 is used.
    model.height = tileHeight(x, y) - 1.0f;
    if ( model.height < heightMap[x][y] )
      model.height = tileHeight(x, y);
    model.yaw = dir;
    model.startTime = gameTime;
    model.mesh = (MorphingMesh) explosionModel.morphMesh.duplicate();
    transform.setIdentity();
    transform.postTranslate(model.x + 0.5f, model.height, model.y + 0.5f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    transform.postRotate( (float) (model.yaw * 180f / 3.1415), 0f, 1f, 0f);
    model.mesh.setTransform(transform);
    // ID 0 belongs to no kind bucket that any pick branch tests for, and explosions are not
    // pickable anyway.
    model.mesh.setUserID(0);
    explosions.addElement(model);
    world.addChild(model.mesh);
    // Every explosion plays the sound, so one action that causes several explosions restarts it
    // each time.
    playSound(explodeSound, false);

    System.gc();
  }

  /** Removes an explosion in the world from a given unit */
  public final void removeExplosion(MorphingMesh mesh) {

    int i = -1;
    for ( int j = 0; j < explosions.size(); j++ )
      if ( ( (MeshState)explosions.elementAt(j) ).mesh == mesh )
        i = j;

    if ( i > -1 ) {
      world.removeChild(((MeshState)explosions.elementAt(i)).mesh);
      explosions.removeElementAt(i);
    }

    System.gc();
  }

  /** Adds a robot in the world at a given position */
  public final void addRobot(int x, int y, float dir) {

    MeshState model = new MeshState();
    model.x = x; model.y = y;
    model.height = tileHeight(x, y);
    // On the player's own tile, tileHeight counts the player as one unit. Subtracting it puts the
    // robot on the real stack top, under the camera, which is where teleport and hyperspace leave
    // their robot.
    if ( (x == (int)playerX) && (y == (int)playerZ) )
      model.height = model.height - 1.0f;
    model.yaw = dir;
    model.startTime = gameTime;
    model.mesh = (MorphingMesh) robotModel.morphMesh.duplicate();
    transform.setIdentity();
    transform.postTranslate(model.x + 0.5f, model.height, model.y + 0.5f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    transform.postRotate( (float) (model.yaw * 180f / 3.1415), 0f, 1f, 0f);
    model.mesh.setTransform(transform);
    // Robots use the 2000 range; removeRobot keeps the numbering dense.
    model.mesh.setUserID(2000 + robots.size());
    robots.addElement(model);
    world.addChild(model.mesh);

    System.gc();
  }

  /** Removes a robot in the world from a given unit */
  public final void removeRobot(MorphingMesh mesh) {

    int i = -1;
    for ( int j = 0; j < robots.size(); j++ )
      if ( ( (MeshState)robots.elementAt(j) ).mesh == mesh )
        i = j;

    if ( i > -1 ) {
      world.removeChild(((MeshState)robots.elementAt(i)).mesh);
      robots.removeElementAt(i);
    }

    // Renumbering keeps each ID equal to 2000 plus the robot's current Vector index after the
    // removal.
    for ( i = 0; i < robots.size(); i++ )
      ( (MeshState)robots.elementAt(i) ).mesh.setUserID(2000 + i);

    System.gc();
  }

  /** Returns number of robots at position */
  public final int countRobots(int x, int y) {
    int desired = 0;
    for ( int i = 0; i < robots.size(); i++ )
      if ( ( (((MeshState)robots.elementAt(i)).x == x ) && (((MeshState)robots.elementAt(i)).y == y) ) )
        desired++;
    return desired;
  }

  /** Returns the robot, if any at position */
  public final int findRobot(int x, int y) {
    int desired = -1;
    float max = -1000f;
    for ( int i = 0; i < robots.size(); i++ )
      if ( ( (((MeshState)robots.elementAt(i)).x == x ) && (((MeshState)robots.elementAt(i)).y == y ) ) )
        if ( ((MeshState)robots.elementAt(i)).height >= max ) {
          desired = i;
          max = ((MeshState)robots.elementAt(i)).height;
        }
    return desired;
  }

  /** Adds a sentinel in the world at a given position */
  public final void addSentinel(int x, int y, float dir) {

    MeshState model = new MeshState();
    model.x = x; model.y = y;
    model.height = tileHeight(x, y);
    model.yaw = dir;
    model.startTime = gameTime;
    model.mesh = (MorphingMesh) sentinelModel.morphMesh.duplicate();
    transform.setIdentity();
    transform.postTranslate(model.x + 0.5f, model.height, model.y + 0.5f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    transform.postRotate( (float) (model.yaw * 180f / 3.1415), 0f, 1f, 0f);
    model.mesh.setTransform(transform);
    // Sentinels use the 1000 range. removeSentinel renumbers the rest the same way.
    model.mesh.setUserID(1000 + sentinels.size());
    sentinels.addElement(model);
    world.addChild(model.mesh);

    System.gc();
  }

  /** Removes a sentinel in the world from a given unit */
  public final void removeSentinel(MorphingMesh mesh) {

    int i = -1;
    for ( int j = 0; j < sentinels.size(); j++ )
      if ( ( (MeshState)sentinels.elementAt(j) ).mesh == mesh )
        i = j;

    if ( i > -1 ) {
      world.removeChild(((MeshState)sentinels.elementAt(i)).mesh);
      sentinels.removeElementAt(i);
    }

    for ( i = 0; i < sentinels.size(); i++ )
      ( (MeshState)sentinels.elementAt(i) ).mesh.setUserID(1000 + i);

    System.gc();
  }

  /** Returns number of sentinels at a position */
  public final int countSentinels(int x, int y) {
    int desired = 0;
    for ( int i = 0; i < sentinels.size(); i++ )
      if ( ( (((MeshState)sentinels.elementAt(i)).x == x ) && (((MeshState)sentinels.elementAt(i)).y == y) ) )
        desired++;
    return desired;
  }

  /** Returns the sentinel, if any at a position */
  public final int findSentinel(int x, int y) {
    int desired = -1;
    float max = -1000f;
    for ( int i = 0; i < sentinels.size(); i++ )
      if ( ( (((MeshState)sentinels.elementAt(i)).x == x ) && (((MeshState)sentinels.elementAt(i)).y == y ) ) )
        if ( ((MeshState)sentinels.elementAt(i)).height >= max ) {
          desired = i;
          max = ((MeshState)sentinels.elementAt(i)).height;
        }
    return desired;
  }

  /** Adds a meanie in the world at a given position */
  public final void addMeanie(int x, int y, float dir) {

    MeshState model = new MeshState();
    model.x = x; model.y = y;
    model.height = tileHeight(x, y);
    model.yaw = dir;
    model.startTime = gameTime;
    model.mesh = (MorphingMesh) meanieModel.morphMesh.duplicate();
    transform.setIdentity();
    transform.postTranslate(model.x + 0.5f, model.height, model.y + 0.5f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    transform.postRotate( (float) (model.yaw * 180f / 3.1415), 0f, 1f, 0f);
    model.mesh.setTransform(transform);
    // Meanies use the 4000 range.
    model.mesh.setUserID(4000 + meanies.size());
    meanies.addElement(model);
    world.addChild(model.mesh);

    System.gc();
  }

  /** Removes a meanie in the world from a given unit */
  public final void removeMeanie(MorphingMesh mesh) {

    int i = -1;
    for ( int j = 0; j < meanies.size(); j++ )
      if ( ( (MeshState)meanies.elementAt(j) ).mesh == mesh )
        i = j;

    if ( i > -1 ) {
      world.removeChild(((MeshState)meanies.elementAt(i)).mesh);
      meanies.removeElementAt(i);
    }

    for ( i = 0; i < meanies.size(); i++ )
      ( (MeshState)meanies.elementAt(i) ).mesh.setUserID(4000 + i);

    System.gc();
  }

  /** Returns number of meanies at a position */
  public final int countMeanies(int x, int y) {
    int desired = 0;
    for ( int i = 0; i < meanies.size(); i++ )
      if ( ( (((MeshState)meanies.elementAt(i)).x == x ) && (((MeshState)meanies.elementAt(i)).y == y) ) )
        desired++;
    return desired;
  }

  /** Returns the meanie, if any at a position */
  public final int findMeanie(int x, int y) {
    int desired = -1;
    float max = -1000f;
    for ( int i = 0; i < meanies.size(); i++ )
      if ( ( (((MeshState)meanies.elementAt(i)).x == x ) && (((MeshState)meanies.elementAt(i)).y == y ) ) )
        if ( ((MeshState)meanies.elementAt(i)).height >= max ) {
          desired = i;
          max = ((MeshState)meanies.elementAt(i)).height;
        }
    return desired;
  }

  /** Adds a block in the world at a given position */
  public final void addBlock(int x, int y, float dir) {

    MeshState model = new MeshState();
    model.x = x; model.y = y;
    model.height = tileHeight(x, y);
    model.yaw = dir;
    model.startTime = gameTime;
    model.mesh = (MorphingMesh) blockModel.morphMesh.duplicate();
    transform.setIdentity();
    transform.postTranslate(model.x + 0.5f, model.height, model.y + 0.5f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    transform.postRotate( (float) (model.yaw * 180f / 3.1415), 0f, 1f, 0f);
    model.mesh.setTransform(transform);
    // Blocks use the 5000 range, the bucket that shootTarget, buildBlock, buildRobot and buildTree
    // test for stacking.
    model.mesh.setUserID(5000 + blocks.size());
    blocks.addElement(model);
    world.addChild(model.mesh);

    System.gc();
  }

  /** Removes a block in the world from a given unit */
  public final void removeBlock(MorphingMesh mesh) {

    int i = -1;
    for ( int j = 0; j < blocks.size(); j++ )
      if ( ( (MeshState)blocks.elementAt(j) ).mesh == mesh )
        i = j;

    if ( i > -1 ) {
      world.removeChild(((MeshState)blocks.elementAt(i)).mesh);
      blocks.removeElementAt(i);
    }

    for ( i = 0; i < blocks.size(); i++ )
      ( (MeshState)blocks.elementAt(i) ).mesh.setUserID(5000 + i);

    System.gc();
  }

  /** Returns number of blocks at a position */
  public final int countBlocks(int x, int y) {
    int desired = 0;
    for ( int i = 0; i < blocks.size(); i++ )
      if ( ( (((MeshState)blocks.elementAt(i)).x == x ) && (((MeshState)blocks.elementAt(i)).y == y) ) )
        desired++;
    return desired;
  }

  /** Returns the block, if any at a position */
  public final int findBlock(int x, int y) {
    int desired = -1;
    float max = -1000f;
    for ( int i = 0; i < blocks.size(); i++ )
      if ( ( (((MeshState)blocks.elementAt(i)).x == x ) && (((MeshState)blocks.elementAt(i)).y == y ) ) )
        if ( ((MeshState)blocks.elementAt(i)).height >= max ) {
          desired = i;
          max = ((MeshState)blocks.elementAt(i)).height;
        }
    return desired;
  }

  // -----------------------------------------------------------------------------
  // LEVEL GENERATOR + LEVEL LOADING HELPERS

  /** Rebuilds the 3D world */
  public final void rebuildScene() {

    // Deletes all object in the world

    while ( world.getChildCount() > 0 )
      world.removeChild(world.getChild(0));
    // The loop above detached every child first, because an M3G node can have only one parent and
    // the same mesh objects are added to the new Group below. generateLevel's add* calls attached
    // the new level's meshes to the old Group next to the previous level's meshes, so this rebuild
    // keeps only what the current lists hold.
    world = null;
    world = new Group();
    System.gc();

    // Re-populates objects

    world.addChild(terrainModel.morphMesh);
    // Terrain goes first, then each entity list in turn; any explosions still fading are kept.
    for ( int i = 0; i < trees.size(); i++ )
      world.addChild( ( (MeshState)trees.elementAt(i) ).mesh );
    for ( int i = 0; i < sentinels.size(); i++ )
      world.addChild( ( (MeshState)sentinels.elementAt(i) ).mesh );
    for ( int i = 0; i < meanies.size(); i++ )
      world.addChild( ( (MeshState)meanies.elementAt(i) ).mesh );
    for ( int i = 0; i < blocks.size(); i++ )
      world.addChild( ( (MeshState)blocks.elementAt(i) ).mesh );
    for ( int i = 0; i < robots.size(); i++ )
      world.addChild( ( (MeshState)robots.elementAt(i) ).mesh );
    for ( int i = 0; i < explosions.size(); i++ )
      world.addChild( ( (MeshState)explosions.elementAt(i) ).mesh );

    System.gc();
  }

  /** Spawn a new tree at a random position */
  public final void spawnTreeRandom(boolean explode) {
    // Makes up to 20 random tries. The spot must not be the player's tile, must be flat, and must
    // be free of trees, sentinels, robots and meanies; blocks are allowed, and the tree stacks on
    // them. If all 20 tries fail, nothing is spawned.
    int x = 0, y = 0;
    boolean found = false;
    for ( int iter = 20; iter > 0; iter-- ) {
      // |nextInt() % 8| is 0 to 7, so doubling it picks even coordinates 0, 2, ..., 14. These are
      // corners of the 2x2-aligned patches generateLevel keeps flat.
      x = 2 * Math.abs(random.nextInt() % 8);
      y = 2 * Math.abs(random.nextInt() % 8);
      if ( !( (x == (int)playerX) && (y == (int)playerZ) ) && isFlatTile(x, y) && (countTrees(x, y) == 0) && (countSentinels(x, y) == 0) && (countRobots(x, y) == 0) && (countMeanies(x, y) == 0) ) {
        // Setting the counter to 0 ends the loop after this successful try.
        iter = 0;
        found = true;
      }
    }
    if ( found ) {
      addTree(x, y, 0f);
      if ( explode )
        addExplosion(x, y, 0f);
    }
  }

  /** Generates a new level, randomly, given its seed */
  public final boolean generateLevel(int levelSeed) {

    // Clear previous scene
    trees = null; meanies = null; sentinels = null; blocks = null; robots = null; explosions = null; heightMap = null;
    // Coordinates of -1 match no tile, so none of the tileHeight calls during generation counts a
    // player.
    playerX = -1f; playerZ = -1f;
    System.gc();

    trees = new Vector(); meanies = new Vector(); sentinels = new Vector(); blocks = new Vector(); robots = new Vector(); explosions = new Vector();
    // Seeding from the level number makes every placement below repeat exactly for the same level,
    // including the random trees placed later.
    random.setSeed(levelSeed + 49);
    int i, j, k;
    // Between 100 and 199 bumps and smoothing passes.
    int points = 100 + Math.abs(random.nextInt() % 100);
    // The terrain texture cycles through six images: level 0 uses texture1 and level 7 uses
    // texture2.
    int textureType = 1 + (levelSeed % 6);
    String textureName = "/texture" + textureType + ".png";

    // Generate terrain heightmap
    heightMap = new short[16][16];
    // Heights are reset, since a new array starts at 0 anyway.
    for ( i = 0; i < 16; i++ )
      for ( j = 0; j < 16; j++ )
        heightMap[i][j] = 0;
    // Each pass raises an even-aligned 2x2 patch by one. Every cell belongs to exactly one such
    // patch, so all tiles with both coordinates even stay flat, and the tiles between patches
    // become the slopes.
    for ( k = 0; k < points; k++ ) {
      i = 2 * Math.abs(random.nextInt() % 8);
      j = 2 * Math.abs(random.nextInt() % 8);
      heightMap[i][j] = (short) (heightMap[i][j] + 1);
      heightMap[i + 1][j] = (short) (heightMap[i + 1][j] + 1);
      heightMap[i + 1][j + 1] = (short) (heightMap[i + 1][j + 1] + 1);
      heightMap[i][j + 1] = (short) (heightMap[i][j + 1] + 1);
    }
    // The second pass sets a random aligned patch to the truncated mean of its four corners.
    for ( k = 0; k < points; k++ ) {
      i = 2 * Math.abs(random.nextInt() % 8);
      j = 2 * Math.abs(random.nextInt() % 8);
      short avg = (short) ( (heightMap[i][j] + heightMap[i + 1][j] + heightMap[i + 1][j + 1] + heightMap[i][j + 1]) / 4);
      heightMap[i][j] = avg;
      heightMap[i + 1][j] = avg;
      heightMap[i + 1][j + 1] = avg;
      heightMap[i][j + 1] = avg;
    }

    // Look for higher and lowest flat tile
    int pX = 0, pY = 0;
    short max;

    // -1 means no goal has been chosen yet; the first sentinel sets it.
    goalX = -1; goalY = -1;

    // Place sentinels (the first one stands on the goal)
    int count = 1 + Math.abs(random.nextInt()) % 4;
    // The number of sentinels grows with the level: 1 below level 100, up to 2 below 400, up to 3
    // below 800, and up to 4 from 800 on.
    if ( levelSeed < 100 )
      if ( count > 1 )
        count = 1;
    if ( levelSeed < 400 )
      if ( count > 2 )
        count = 2;
    if ( levelSeed < 800 )
      if ( count > 3 )
        count = 3;
    if ( levelSeed < 1000 )
      if ( count > 3 )
        count = 4;
    // Each sentinel takes the highest flat tile that has no sentinel yet. Because the comparison
    // is strict, the first tile found in x-then-y order wins ties. Height 0 never qualifies; if
    // nothing higher is free, pX and pY keep their previous values.
    for ( int l = 0; l < count; l++ ) {
        max = 0;
        for ( i = 0; i < 15; i++ )
          for ( j = 0; j < 15; j++ )
            if ( isFlatTile(i, j) && (heightMap[i][j] > max) && (countSentinels(i, j) == 0) ) {
              max = heightMap[i][j];
              pX = i;
              pY = j;
            }
        // The first sentinel's tile is raised by one on all four corners, so it stays flat while
        // becoming the highest point. It is also recorded as the goal tile.
        if ( l == 0 ) {
          heightMap[pX][pY]++;
          heightMap[pX + 1][pY]++;
          heightMap[pX + 1][pY + 1]++;
          heightMap[pX][pY + 1]++;
          goalX = pX;
          goalY = pY;
        }
        // nextInt() % 360 ranges from -359 to 359 degrees, converted here to radians.
        addSentinel(pX, pY, (float) (random.nextInt() % 360 * 3.1415 / 180.0));
    }
    // Place player
    max = 1000;
    // The player starts on the lowest flat tile without a sentinel or tree, again taking the first
    // one found on ties.
    for ( i = 0; i < 15; i++ )
      for ( j = 0; j < 15; j++ )
        if ( isFlatTile(i, j) && (heightMap[i][j] < max) && (countSentinels(i, j) == 0) && (countTrees(i, j) == 0) ) {
          max = heightMap[i][j];
          pX = i;
          pY = j;
        }
    // nextInt() % 2 is -1, 0 or 1, so a neighbouring 2x2 patch, or the player's own, is set to the
    // player's height. This guarantees level ground next to the start.
    int xx = 0, yy = 0;
    // The flattened 2x2 patch must stay inside the map
    do {
      yy = pY + random.nextInt() % 2;
      xx = pX + random.nextInt() % 2;
    } while ( (xx < 0) || (xx > 14) || (yy < 0) || (yy > 14) );
    heightMap[xx][yy] = heightMap[pX][pY];
    heightMap[xx + 1][yy] = heightMap[pX][pY];
    heightMap[xx][yy + 1] = heightMap[pX][pY];
    heightMap[xx + 1][yy + 1] = heightMap[pX][pY];
    // The player stands at the tile center, with the eye one unit above the ground.
    playerX = pX + 0.5f;
    playerZ = pY + 0.5f;
    playerY = 1 + heightMap[pX][pY];
    // The start view faces the map center (8, 8). Subtracting a quarter turn converts angleTo's
    // convention into the camera yaw.
    yaw = angleTo(playerX, playerZ, 8f, 8f) - 1.5707964f;
    pitch = 0f;
    // Place random trees on the map
    for (i = 0; i < 7; i++)
      spawnTreeRandom(false);

    // Create map model

    terrainModel = new MorphedModel();
    try {
      // A missing texture ends generation with false before the terrain mesh is built; the entity
      // lists and height map are already filled by then.
      terrainModel.image = Image.createImage(textureName);
    } catch (Exception e) {
      System.err.println("Error loading image file : " + textureName + " ; " + e.toString());
      return false;
    }

    // The pixels are copied once so vertex colors can be sampled from the texture below.
    int pixels[] = new int[terrainModel.image.getWidth() * terrainModel.image.getHeight()];
    terrainModel.image.getRGB(pixels, 0, terrainModel.image.getWidth(), 0, 0, terrainModel.image.getWidth(), terrainModel.image.getHeight());

    // 15 x 15 tiles × 4 vertices × 3 coordinates = 2700 shorts. Tiles do not share vertices, so
    // each tile can carry its own flat normal and color.
    short[] ground = new short[2700];

    k = 0;
    for ( j = 0; j <= 14; j++ ) {
      for ( i = 0; i <= 14; i++ ) {

        // Strip of 4 vertices
        ground[k++] = (short) (i + 1); ground[k++] = heightMap[i + 1][j]; ground[k++] = (short) j;
        // Vertices follow the order (i+1, j), (i, j), (i+1, j+1), (i, j+1), which forms two
        // triangles as one four-vertex strip.
        ground[k++] = (short) i; ground[k++] = heightMap[i][j]; ground[k++] = (short) j;
        ground[k++] = (short) (i + 1); ground[k++] = heightMap[i + 1][j + 1]; ground[k++] = (short) (j + 1);
        ground[k++] = (short) i; ground[k++] = heightMap[i][j + 1]; ground[k++] = (short) (j + 1);

      }
    }
    // 900 vertices with 3 components of 2 bytes each. Scale 1 and no bias make height-map units
    // equal world units.
    VertexArray vertices = new VertexArray(ground.length / 3, 3, 2);
    vertices.set(0, ground.length / 3, ground);

    // One byte triple per vertex, 900 × 3 = 2700.
    byte[] tileNormals = new byte[2700];
    k = 0;
    for ( j = 0; j <= 14; j++ ) {
      for ( i = 0; i <= 14; i++ ) {

        // Compute the tile normal
        float v1x = i; float v1y = heightMap[i][j]; float v1z = j;
        float v2x = i; float v2y = heightMap[i][j + 1]; float v2z = j + 1;
        float v3x = i + 1; float v3y = heightMap[i + 1][j + 1]; float v3z = j + 1;
        // Cross product of the edges from corner (i, j) to (i, j+1) and from (i, j+1) to (i+1,
        // j+1). A flat tile gives (0, 1, 0) before scaling, which points up.
        float nx = (v3z - v2z) * (v2y - v1y) - (v3y - v2y) * (v2z - v1z);
        float ny = (v2z - v1z) * (v3x - v2x) - (v2x - v1x) * (v3z - v2z);
        float nz = (v2x - v1x) * (v3y - v2y) - (v3x - v2x) * (v2y - v1y);
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The lower limit on the length avoids a division by zero.
        if ( l < 0.001 )
          l = 0.001f;
        // Scaling the unit vector by 126 fits each component in a signed byte.
        nx = 126 * (nx / l);
        ny = 126 * (ny / l);
        nz = 126 * (nz / l);

        // Same normal for the 4 vertices
        tileNormals[k++] = (byte) nx; tileNormals[k++] = (byte) ny; tileNormals[k++] = (byte) nz;
        tileNormals[k++] = (byte) nx; tileNormals[k++] = (byte) ny; tileNormals[k++] = (byte) nz;
        tileNormals[k++] = (byte) nx; tileNormals[k++] = (byte) ny; tileNormals[k++] = (byte) nz;
        tileNormals[k++] = (byte) nx; tileNormals[k++] = (byte) ny; tileNormals[k++] = (byte) nz;

      }
    }
    VertexArray normals = new VertexArray(tileNormals.length / 3, 3, 1);
    normals.set(0, tileNormals.length / 3, tileNormals);

    // Two shorts per vertex, 900 × 2 = 1800.
    short[] textureCoordinates = new short[1800];

    k = 0;
    int l;
    for ( j = 0; j <= 14; j++ ) {
      for ( i = 0; i <= 14; i++ ) {

        // Compute texture index
        if ( !isFlatTile(i, j) )
          l = 0;
        else {
          // Slopes use texture column 0, and flat tiles alternate between columns 1 and 2 in a
          // checkerboard.
          if ( (i + j) % 2 == 1 )
            l = 2;
          else
            l = 1;
        }
        // U spans l to l+1 and V spans 0 to 4. The 0.249 scale applied in setTexCoords turns these
        // into one quarter-width column of the texture over its full height; column 1, for
        // example, becomes U 0.249 to 0.498.
        textureCoordinates[k++] = (short) l; textureCoordinates[k++] = 0;
        textureCoordinates[k++] = (short)(1 + l); textureCoordinates[k++] = 0;
        textureCoordinates[k++] = (short) l; textureCoordinates[k++] = 4;
        textureCoordinates[k++] = (short)(1 + l); textureCoordinates[k++] = 4;

      }
    }
    // 900 texture coordinate pairs of 2-byte shorts.
    VertexArray texCoords = new VertexArray(textureCoordinates.length / 2, 2, 2);
    texCoords.set(0, textureCoordinates.length / 2, textureCoordinates);

    // Each tile gets one vertex color, sampled from the terrain texture for that tile's type.
    byte[] colors = new byte[2700];
    k = 0;
    for ( j = 0; j <= 14; j++ ) {
      for ( i = 0; i <= 14; i++ ) {

        // Compute texture index
        if ( !isFlatTile(i, j) )
          l = 0;
        else {
          if ( (i + j) % 2 == 1 )
            l = 2;
          else
            l = 1;
        }

        int hx, hy, pixel;
        // The sample point is (w - 1) * (0.25 + l / 4) across and the middle row down. On a
        // 64-pixel-wide texture, l = 1 gives x = 31.
        hx = (int)( (terrainModel.image.getWidth() - 1) * (0.25f + l / 4.0f) );
        hy = (int)( (terrainModel.image.getHeight() - 1) * 0.5f );

        pixel = pixels[hx + terrainModel.image.getWidth() * hy];

        // Shifting each 8-bit channel right by 3 keeps its top five bits, so every color component
        // lands in 0 to 31.
        byte cr = (byte) ( ( (pixel >> 16) & 0xFF ) >> 3);
        byte cg = (byte) ( ( (pixel >> 8) & 0xFF ) >> 3);
        byte cb = (byte) ( (pixel & 0xFF) >> 3);

        // Same color for the 4 vertices
        colors[k++] = cr; colors[k++] = cg; colors[k++] = cb;
        colors[k++] = cr; colors[k++] = cg; colors[k++] = cb;
        colors[k++] = cr; colors[k++] = cg; colors[k++] = cb;
        colors[k++] = cr; colors[k++] = cg; colors[k++] = cb;

      }
    }

    // 900 RGB colors of one byte per component.
    VertexArray cols = new VertexArray(colors.length / 3, 3, 1);
    cols.set(0, colors.length / 3, colors);

    // One strip length per tile, 225 strips of 4 vertices each.
    int indices[] = new int[225];

    // Every strip has length 4, meaning two triangles per tile.
    for (i = 0; i < 225; i++)
      indices[i] = 4;

    // Single morph target
    VertexBuffer[] vertexBuffers = new VertexBuffer[1];
    vertexBuffers[0] = new VertexBuffer();
    // The only vertex buffer serves as both the base mesh and its single morph target.
    vertexBuffers[0].setPositions(vertices, 1.0f, null);
    vertexBuffers[0].setNormals(normals);
    vertexBuffers[0].setColors(cols);
    // The 0.249 scale maps the integer U and V values into the texture's 0 to 1 range.
    vertexBuffers[0].setTexCoords(0, texCoords, 0.249f, null);

    // Starting at index 0 with implicit indices, each strip takes the next 4 consecutive vertices,
    // matching the order in which vertices were written.
    TriangleStripArray strips = new TriangleStripArray(0, indices);

    // Apply texture to the model's appearance
    Image2D newImage2D = new Image2D(Image2D.RGB, terrainModel.image);
    terrainModel.texture = new Texture2D(newImage2D);
    // Nearest filtering and clamping keep neighbouring columns from bleeding into one another at
    // tile edges.
    terrainModel.texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
    terrainModel.texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
    // Modulate multiplies the texel by the lit vertex color.
    terrainModel.texture.setBlending(Texture2D.FUNC_MODULATE);

    terrainModel.appearance = new Appearance();
    PolygonMode pm = new PolygonMode();
    // Flat shading matches the single normal given to each tile.
    pm.setShading(PolygonMode.SHADE_FLAT);
    terrainModel.appearance.setPolygonMode(pm);
    terrainModel.appearance.setTexture(0, terrainModel.texture);
    terrainModel.appearance.setMaterial(terrainModel.material);
    // Zero shininess removes the highlights.
    terrainModel.material.setShininess(0f);

    // The terrain has just one target, so it never actually morphs.
    terrainModel.morphMesh = new MorphingMesh(vertexBuffers[0], vertexBuffers, strips, terrainModel.appearance);

    // ID 10000 lets pick results recognise a ground hit.
    terrainModel.morphMesh.setUserID(10000);
    terrainModel.morphMesh.setPickingEnable(true);
    terrainModel.morphMesh.setScope(-1);

    System.gc();

    return true;

  }

  // -----------------------------------------------------------------------------
  // PLAYER ACTION HELPERS

  /** Shoots a pick ray and absorbs the targeted object, if there is one */
  public final boolean shootTarget() {

    boolean modified = false;

    // With every sentinel absorbed, nothing can be absorbed any more.
    if ( sentinels.size() == 0 ) return false;

    // The ray starts at the player's eye. Its direction is the camera's forward vector, (-sin yaw
    // · cos pitch, sin pitch, -cos yaw · cos pitch); yaw 0 looks along -Z, as the M3G camera does.
    // For example, yaw π/2 with pitch 0 points along -X.
    if ( world.pick(-1, playerX, playerY, playerZ, (float) (-Math.sin(yaw) * Math.cos(pitch)), (float) (Math.sin(pitch)), (float) (-Math.cos(yaw) * Math.cos(pitch)), pickResult) ) {

      lastInputTime = System.currentTimeMillis();
      // getRay fills the ray origin into slots 0 to 2 and the direction into slots 3 to 5. The hit
      // point is origin + direction × distance, and only its x and z are used to choose the tile.
      pickResult.getRay(pickRay);
      float ix = pickRay[0] + pickRay[3] * pickResult.getDistance();
      float iz = pickRay[2] + pickRay[5] * pickResult.getDistance();
      int ox = (int)ix;
      int oy = (int)iz;

      // The player cannot absorb the tile they are standing on.
      if ( (ox == (int)playerX) && (oy == (int)playerZ) )
        return false;

      // Dropping the index part leaves the kind: 2003 becomes 2000 (robot) and 5001 becomes 5000
      // (block).
      int type = (pickResult.getIntersected().getUserID() / 1000) * 1000;
      // A direct hit on a robot mesh gives 3 energy.
      if ( type == 2000 ) {
        energy = energy + 3;
        removeRobot( ((MeshState)robots.elementAt( findRobot(ox, oy) )).mesh );
        addExplosion(ox, oy, 0f);
        modified = true;
      }
      // A hit on a block absorbs what stands on that tile, in priority order: robot 3, tree 1,
      // meanie 1, sentinel 5. Only when none of these is present is the block itself taken, for 2.
      if ( type == 5000 ) {
        if ( countRobots(ox, oy) > 0 ) {
          energy = energy + 3;
          removeRobot( ((MeshState)robots.elementAt( findRobot(ox, oy) )).mesh );
          addExplosion(ox, oy, 0f);
          modified = true;
        } else
          if ( countTrees(ox, oy) > 0 ) {
            energy = energy + 1;
            removeTree( ((MeshState)trees.elementAt( findTree(ox, oy) )).mesh );
            addExplosion(ox, oy, 0f);
            modified = true;
          } else
            if ( countMeanies(ox, oy) > 0 ) {
              energy = energy + 1;
              removeMeanie( ((MeshState)meanies.elementAt( findMeanie(ox, oy) )).mesh );
              addExplosion(ox, oy, 0f);
              modified = true;
            } else
              if ( countSentinels(ox, oy) > 0 ) {
                energy = energy + 5;
                removeSentinel( ((MeshState)sentinels.elementAt( findSentinel(ox, oy) )).mesh );
                addExplosion(ox, oy, 0f);
                modified = true;
              } else {
                // This last case runs only after a block mesh was hit, so findBlock finds a block.
                energy = energy + 2;
                removeBlock( ((MeshState)blocks.elementAt( findBlock(ox, oy) )).mesh );
                addExplosion(ox, oy, 0f);
                modified = true;
              }
      }
      // A ground hit only counts on a flat tile whose terrain is not above the eye. In that case
      // one item of every kind present, the highest of each, is absorbed in this single shot, each
      // with its own explosion.
      if ( type == 10000 && isFlatTile(ox, oy) && playerY >= heightMap[ox][oy] ) {
        if ( countTrees(ox, oy) > 0 ) {
          energy = energy + 1;
          removeTree( ((MeshState)trees.elementAt( findTree(ox, oy) )).mesh );
          addExplosion(ox, oy, 0f);
          modified = true;
        }
        if ( countRobots(ox, oy) > 0 ) {
          energy = energy + 3;
          removeRobot( ((MeshState)robots.elementAt( findRobot(ox, oy) )).mesh );
          addExplosion(ox, oy, 0f);
          modified = true;
        }
        if ( countBlocks(ox, oy) > 0 ) {
          energy += 2;
          removeBlock( ((MeshState)blocks.elementAt( findBlock(ox, oy) )).mesh );
          addExplosion(ox, oy, 0f);
          modified = true;
        }
        if ( countMeanies(ox, oy) > 0 ) {
          energy = energy + 1;
          removeMeanie( ((MeshState)meanies.elementAt( findMeanie(ox, oy) )).mesh );
          addExplosion(ox, oy, 0f);
          modified = true;
        }
        if ( countSentinels(ox, oy) > 0 ) {
          energy = energy + 5;
          removeSentinel( ((MeshState)sentinels.elementAt( findSentinel(ox, oy) )).mesh );
          addExplosion(ox, oy, 0f);
          modified = true;
        }
      }

    }
    return modified;
  }

  /** Creates a block */
  public final boolean buildBlock() {
    boolean b = false;
    // Building works on a block top (5000) or on flat visible ground (10000), and the tile must
    // hold no tree, meanie, sentinel or robot. handlePlayInput checks the cost before calling.
    if ( world.pick(-1, playerX, playerY, playerZ, (float) (-Math.sin(yaw) * Math.cos(pitch)), (float) (Math.sin(pitch)), (float) (-Math.cos(yaw) * Math.cos(pitch)), pickResult) ) {
      lastInputTime = System.currentTimeMillis();
      pickResult.getRay(pickRay);
      float ix = pickRay[0] + pickRay[3] * pickResult.getDistance();
      float iz = pickRay[2] + pickRay[5] * pickResult.getDistance();
      int ox = (int)ix;
      int oy = (int)iz;
      if ( (ox == (int)playerX) && (oy == (int)playerZ) )
        return false;
      int type = (pickResult.getIntersected().getUserID() / 1000) * 1000;
      if ( type == 5000 && countTrees(ox, oy) == 0 && countMeanies(ox, oy) == 0 && countSentinels(ox, oy) == 0 && countRobots(ox, oy) == 0 ) {
        energy -= 2;
        // The explosion is added before the block, so it is centered on the stack as it was before
        // the new block.
        addExplosion(ox, oy, 0f);
        // Each new block turns 0.3 rad further per block already on the tile, so stacked blocks
        // appear twisted.
        addBlock(ox, oy, 0.3f * countBlocks(ox, oy));
        b = true;
      }
      if ( type == 10000 && isFlatTile(ox, oy) && playerY >= heightMap[ox][oy] && countTrees(ox, oy) == 0 && countMeanies(ox, oy) == 0 && countSentinels(ox, oy) == 0 && countRobots(ox, oy) == 0 ) {
        energy -= 2;
        addExplosion(ox, oy, 0f);
        addBlock(ox, oy, 0.3f * countBlocks(ox, oy));
        b = true;
      }
    }
    return b;
  }

  /** Creates a robot */
  public final boolean buildRobot() {

    boolean b = false;

    if ( world.pick(-1, playerX, playerY, playerZ, (float) (-Math.sin(yaw) * Math.cos(pitch)), (float) (Math.sin(pitch)), (float) (-Math.cos(yaw) * Math.cos(pitch)), pickResult) ) {

      lastInputTime = System.currentTimeMillis();
      pickResult.getRay(pickRay);
      float ix = pickRay[0] + pickRay[3] * pickResult.getDistance();
      float iz = pickRay[2] + pickRay[5] * pickResult.getDistance();
      int ox = (int)ix;
      int oy = (int)iz;

      if ( (ox == (int)playerX) && (oy == (int)playerZ) )
        return false;

      int type = (pickResult.getIntersected().getUserID() / 1000) * 1000;
      if ( type == 5000 && countTrees(ox, oy) == 0 && countMeanies(ox, oy) == 0 && countSentinels(ox, oy) == 0 && countRobots(ox, oy) == 0 ) {
        energy -= 3;
        addExplosion(ox, oy, 0f);
        // The robot faces back toward the player.
        addRobot(ox, oy, (float) (yaw + Math.PI));
        b = true;
      }
      if ( type == 10000 && isFlatTile(ox, oy) && playerY >= heightMap[ox][oy] && countTrees(ox, oy) == 0 && countMeanies(ox, oy) == 0 && countSentinels(ox, oy) == 0 && countRobots(ox, oy) == 0 ) {
        energy -= 3;
        addExplosion(ox, oy, 0f);
        addRobot(ox, oy, (float) (yaw + Math.PI));
        b = true;
      }

    }

    return b;
  }

  /** Creates a tree */
  public final boolean buildTree() {

    boolean b = false;

    if ( world.pick(-1, playerX, playerY, playerZ, (float) (-Math.sin(yaw) * Math.cos(pitch)), (float) (Math.sin(pitch)), (float) (-Math.cos(yaw) * Math.cos(pitch)), pickResult) ) {

      lastInputTime = System.currentTimeMillis();
      pickResult.getRay(pickRay);
      float ix = pickRay[0] + pickRay[3] * pickResult.getDistance();
      float iz = pickRay[2] + pickRay[5] * pickResult.getDistance();
      int ox = (int)ix;
      int oy = (int)iz;

      if ( (ox == (int)playerX) && (oy == (int)playerZ) )
        return false;

      int type = (pickResult.getIntersected().getUserID() / 1000) * 1000;
      if ( type == 5000 && countTrees(ox, oy) == 0 && countMeanies(ox, oy) == 0 && countSentinels(ox, oy) == 0 && countRobots(ox, oy) == 0 ) {
        energy--;
        addExplosion(ox, oy, 0f);
        // A tree on a block stack gets the same per-level twist as a block would.
        addTree(ox, oy, 0.3f * countBlocks(ox, oy));
        b = true;
      }
      if ( type == 10000 && isFlatTile(ox, oy) && playerY >= heightMap[ox][oy] && countTrees(ox, oy) == 0 && countMeanies(ox, oy) == 0 && countSentinels(ox, oy) == 0 && countRobots(ox, oy) == 0 ) {
        energy--;
        addExplosion(ox, oy, 0f);
        addTree(ox, oy, 0.3f * countBlocks(ox, oy));
        b = true;
      }

    }

    return b;
  }

  /** Teleports the player into the targeted robot */
  public final boolean teleport() {

    // Teleporting works on any hit whose tile holds a robot, whether the ray struck the robot, a
    // block beneath it or the ground. updateGame performs the actual move.
    if ( world.pick(-1, playerX, playerY, playerZ, (float) (-Math.sin(yaw) * Math.cos(pitch)), (float) (Math.sin(pitch)), (float) (-Math.cos(yaw) * Math.cos(pitch)), pickResult) ) {

      lastInputTime = System.currentTimeMillis();
      pickResult.getRay(pickRay);
      float ix = pickRay[0] + pickRay[3] * pickResult.getDistance();
      float iz = pickRay[2] + pickRay[5] * pickResult.getDistance();
      int ox = (int)ix;
      int oy = (int)iz;

      if ( (ox == (int)playerX) && (oy == (int)playerZ) )
        return false;

      // Without a robot on the target tile, the aim is ignored.
      if ( countRobots(ox, oy) > 0 ) {

        // The start time and endpoints let updateGame interpolate the camera over 2000 ms of
        // gameTime.
        teleporting = true;
        teleportStartTime = gameTime;
        targetX = ox + 0.5f;
        targetZ = oy + 0.5f;
        // The eye ends one unit above the highest robot's base.
        targetY = ((MeshState)robots.elementAt( findRobot(ox, oy) )).height + 1.0f;
        startX = playerX;
        startY = playerY;
        startZ = playerZ;
        startYaw = yaw;
        startPitch = pitch;
        // The final view looks along the travel direction, offset by a quarter turn into yaw
        // convention.
        targetYaw = angleTo(startX, startZ, targetX, targetZ) + 1.5707964f;
        float dist = (float) Math.sqrt( (targetX - startX) * (targetX - startX) + (targetZ - startZ) * (targetZ - startZ) );
        // Pitch comes from the vertical angle between the new eye height and the old eye height
        // lowered by 0.5, over the horizontal travel distance.
        targetPitch = -angleTo(0.0f, targetY, dist, startY - 0.5f);

        // Leave a robot behind
        int i = findRobot( (int)playerX, (int)playerZ );
        // A robot is left on the tile being vacated unless one is already there. addRobot lowers
        // it by the player's unit, so it stands on the real stack.
        if ( i == -1 ) {
          addRobot( (int)playerX, (int)playerZ, yaw);
        }

        playSound(teleportSound, false);

      }
    }
    return false;
  }

  /** Goes into hyperspace */
  public final void hyperspace() {

    // Tries random even-coordinate tiles that are flat, empty of trees, sentinels, robots and
    // meanies, and lower than the allowed height. That limit starts at playerY + 1 and grows by 1
    // after each round of 21 tries, over at most 20 rounds. When all fail, nothing happens.
    boolean found = false;
    // p counts rounds and c counts tries within a round; c runs from 20 down to -1, which gives 21
    // tries.
    int px = 0, py = 0, p = 20, c = p;
    float max = playerY + 1.0f;
    while ( (p > 0) && !found ) {
      px = 2 * Math.abs(random.nextInt() % 8);
      py = 2 * Math.abs(random.nextInt() % 8);
      // Because the limit rises each round, a landing spot higher than the current one is only
      // accepted after lower candidates have failed for at least one round.
      if ( !( (px == (int)playerX) && (py == (int)playerZ) ) && isFlatTile(px, py) && countTrees(px, py) == 0 && countSentinels(px, py) == 0 && countRobots(px, py) == 0 && countMeanies(px, py) == 0 && tileHeight(px, py) < max)
        found = true;
      c--;
      // When a round is used up, the allowed height rises by one for the next round.
      if ( c < 0 ) {
        p--;
        c = 20;
        max = max + 1.0f;
      }
    }

    if ( found ) {

      // Hyperspace lasts 6000 ms of gameTime. landed resets so the arrival logic in updateGame
      // runs exactly once.
      hyperspacing = true;
      hyperspaceStartTime = gameTime;
      landed = false;

      targetX = px + 0.5f;
      targetZ = py + 0.5f;
      // Eye height above the landing stack.
      targetY = tileHeight(px, py) + 1.0f;
      startX = playerX;
      startY = playerY;
      startZ = playerZ;
      // Leave a robot behind
      int i = findRobot( (int)startX, (int)startZ );
      // The robot left behind stands on the start tile.
      if ( i == -1 )
        addRobot( (int)startX, (int)startZ, yaw);

      playSound(hyperspaceSound, false);

    }

  }

  // -----------------------------------------------------------------------------
  // GLOBAL GAME HELPERS

  /** Initializes level start : Random layout, player position, etc. */
  public final void startLevel() {
    // Regenerating from selectedLevel produces the same layout as the preview. Timers are reset
    // relative to the current gameTime, so the sentinels wait a full interval before their first
    // turn or drain.
    generateLevel(selectedLevel);
    lightColor = 0xffffff;
    lastSentinelShot = gameTime;
    teleporting = false;
    hyperspacing = false;
    // Each level starts with 7 energy.
    energy = 7;
    sentinelCursor = 0;
    // Rebuilding attaches the freshly generated terrain and entity meshes.
    rebuildScene();
    // The new terrain model starts without the current texture setting, so it has to be applied
    // again.
    setModelsTextured(texturesOn);
    paused = false;
    lost = false;
    brightness = 1.0f;
    lastSentinelTurnA = gameTime;
    lastSentinelTurnB = gameTime;
  }

  /** Enters the play state */
  public final void beginPlay() {
    // The drain and meanie loops are stopped so sounds from the previous screen do not carry into
    // play.
    stopSound(absorbSound);
    stopSound(meanieSound);
    gameState = 3;
    yawVelocity = 0f;
    pitchVelocity = 0f;
  }

  // -----------------------------------------------------------------------------
  // PLAY STATE

  /** Simulates the elapsed time for the play state */
  public final void updateGame() {

    // Energy below zero triggers the loss once. From then on each frame takes the else branch, so
    // explosions keep fading and the screen dims until the game over screen appears.
    if ( ( energy < 0 ) && !lost ) {

      lost = true;
      paused = false;
      playSound(lostSound, false);

    } else {

      // While paused, nothing is simulated: not explosions, AI, camera nor the teleport or
      // hyperspace progress.
      if ( paused )
        return;

      // Update explosion scale
      for ( int i = explosions.size() - 1; i >= 0; i-- ) {
        // The list is walked backward because removeExplosion deletes entries during the walk.
        currentObject = (MeshState) explosions.elementAt(i);
        // An explosion shrinks from full size to nothing over 1000 ms. At 250 ms, scale is 0.75,
        // applied as 0.0075 after the model's 0.01 factor.
        float scale = 1.0f - (gameTime - currentObject.startTime) / 1000.0f;
        if ( scale < 0.0f )
          removeExplosion(currentObject.mesh);
        else {
          transform.setIdentity();
          transform.postTranslate(currentObject.x + 0.5f, currentObject.height, currentObject.y + 0.5f);
          transform.postScale(scale / 100.0f, scale / 100.0f, scale / 100.0f);
          transform.postRotate((float) (currentObject.yaw * 180f / 3.1415), 0f, 1f, 0f);
          currentObject.mesh.setTransform(transform);
        }
      }

      // While teleporting or hyperspacing, sentinels and meanies neither turn nor drain.
      if ( ( teleporting || hyperspacing ) ) {

        // Do nothing

      } else {

        // Update sentinels, meanies AI and hit points

        boolean sentriesRotate = false, sentriesRotateSecondary = false;

        if ( sentriesOn ) {
          // Sentinel turn interval is 14000 - 3000 × difficulty ms: 14000, 11000 or 8000.
          if ( gameTime - lastSentinelTurnA > 14000 - difficulty * 3000 ) {
            sentriesRotate = true;
            lastSentinelTurnA = gameTime;
          }
          // Meanie turn interval is 9000 - 2000 × difficulty ms: 9000, 7000 or 5000.
          if ( gameTime - lastSentinelTurnB > 9000 - difficulty * 2000 ) {
            sentriesRotateSecondary = true;
            lastSentinelTurnB = gameTime;
          }
        }

        // Only one sentinel looks around per frame, cycling through the list in turn.
        if ( !lost && sentinels.size() > 0 ) {

          sentinelCursor++;
          if ( sentinelCursor >= sentinels.size() )
            sentinelCursor = 0;

          // The cursor wraps before indexing, so a list that shrank since the last frame is still
          // indexed safely.
          currentObject = (MeshState) sentinels.elementAt(sentinelCursor);

          // Look for a visible tile to drain
          boolean tileVisible = false;
          // The drain target is cleared before the scan, so a sentinel that sees nothing stops
          // draining.
          currentObject.drainX = -1;
          currentObject.drainY = -1;

          // Tiles are scanned x first, then y, and the first qualifying tile wins. A tile
          // qualifies when it is flat, weighs more than 1 and lies within ±π/8 (22.5°) of the
          // sentinel's facing; coneCos is cos(π/8).
          for ( int i = 0; i < 15 && !tileVisible; i++ )
            for ( int j = 0; j < 15 && !tileVisible; j++ )
              if ( isFlatTile(i, j) && tileWeight(i, j) > 1 && Math.cos(angleTo(currentObject.x, currentObject.y, i, j) - 1.5707964f - currentObject.yaw) > coneCos ) {
                // Line of sight runs from the sentinel's head (stack height + 0.8) to one unit
                // below the target's stack top, so the base of the tile's contents must be
                // visible.
                if ( hasLineOfSight(currentObject.x + 0.5f, currentObject.height + 0.8f, currentObject.y + 0.5f, i, tileHeight(i, j) - 1.0f, j) ) {
                  tileVisible = true;
                  currentObject.drainX = i;
                  currentObject.drainY = j;
                } else {
                  // If the player's base is hidden but the eye level above it is visible, a meanie
                  // is spawned near the player instead of draining them.
                  if ( ( i == (int)playerX ) && ( j == (int)playerZ ) )
                    if ( hasLineOfSight(currentObject.x + 0.5f, currentObject.height + 0.8f, currentObject.y + 0.5f, i, tileHeight(i, j), j) )
                      spawnMeanie();
                }
              }

          // Rotate or turn
          if ( sentriesOn ) {
            // With discrete turning on, every sentinel without a target turns by 0.5890486 rad
            // (3π/16, 33.75°) at once, on the slower timer.
            if ( sentriesRotate ) {
              for ( int i = 0; i < sentinels.size(); i++ ) {
                currentObject2 = (MeshState) sentinels.elementAt(i);
                // A sentinel keeps the drain target from its last look until the cursor reaches it
                // again, so only sentinels whose last look found nothing turn.
                if ( currentObject2.drainX == -1 )
                  currentObject2.yaw = currentObject2.yaw + 0.5890486f;
              }
              // One rotate sound marks the group turn.
              playSound(rotateSound, false);
            }
          } else {
            // With discrete turning off, only the sentinel examined this frame turns,
            // continuously, by 0.02 + 0.005 × difficulty per 200 ms.
            if ( ( currentObject.drainX == -1 ) )
              currentObject.yaw = currentObject.yaw + scaledDelta(0.02f + difficulty * 0.005f);
          }
          // Only the examined sentinel's mesh is repositioned here, so yaw changes made to other
          // sentinels above show once the cursor reaches them.
          transform.setIdentity();
          transform.postTranslate(currentObject.x + 0.5f, currentObject.height, currentObject.y + 0.5f);
          transform.postScale(0.01f, 0.01f, 0.01f);
          transform.postRotate( (currentObject.yaw * 180f) / 3.1415f, 0f, 1f, 0f);
          currentObject.mesh.setTransform(transform);

        }

        // The drain interval is 7000 - 1750 × difficulty ms: 7000, 5250 or 3500.
        if ( gameTime - lastSentinelShot > 7000.0f - difficulty * 1750 ) {
          lastSentinelShot = gameTime;

          // Drain visible tiles
          for ( int i = 0; i < sentinels.size(); i++ ) {
            // Every sentinel with a target drains once per interval, not only the one examined
            // this frame.
            currentObject = (MeshState) sentinels.elementAt(i);
            if ( currentObject.drainX > -1 ) {
              // Each successful drain spawns a new random tree with an explosion, so energy
              // drained from the tile moves to the tree. A failed drain, on a tile with nothing
              // left to downgrade, clears the target.
              if ( useTile(currentObject.drainX, currentObject.drainY) )
                spawnTreeRandom(true);
              else
                currentObject.drainX = -1;
            }
          }

        }

        // Enemies AI (Meanie)
        if ( !lost ) {
          // The loop runs backward because a meanie that sees the player is removed from the list
          // during the loop.
          for ( int i = meanies.size() - 1; i >= 0; i-- ) {

            currentObject = (MeshState) meanies.elementAt(i);

            // Check for player hit
            boolean remove = false;

            // A meanie catches the player when the player lies within ±π/8 of the meanie's facing
            // and the path from its head to the player's eye is clear. This test offsets the angle
            // by +π/2, where the sentinel test uses -π/2.
            if ( ( Math.cos(angleTo(currentObject.x + 0.5f, currentObject.y + 0.5f, playerX, playerZ) + 1.5707964f - currentObject.yaw) > coneCos ) && hasLineOfSight(currentObject.x + 0.5f, currentObject.height + 0.8f, currentObject.y + 0.5f, playerX, playerY, playerZ) )
              remove = true;

            // Meanies that do not see the player keep turning and do nothing else.
            if ( !remove ) {

              // Rotate or turn
              if ( sentriesOn ) {
                // In discrete mode, meanies turn by the same 3π/16 step on the shorter secondary
                // timer.
                if ( sentriesRotateSecondary )
                  currentObject.yaw = currentObject.yaw + 0.5890486f;
              } else {
                // In continuous mode, meanies turn at 0.04 + 0.01 × difficulty per 200 ms, twice
                // the sentinel rate.
                currentObject.yaw = currentObject.yaw + scaledDelta(0.04f + difficulty * 0.01f);
              }
              transform.setIdentity();
              transform.postTranslate(currentObject.x + 0.5f, currentObject.height, currentObject.y + 0.5f);
              transform.postScale(0.01f, 0.01f, 0.01f);
              transform.postRotate( (currentObject.yaw * 180f) / 3.1415f, 0f, 1f, 0f);
              currentObject.mesh.setTransform(transform);

            } else {

              // The coordinates are copied before removeMeanie, because the tree and explosion are
              // placed where the meanie stood.
              int ox = (int)currentObject.x, oy = (int)currentObject.y;
              removeMeanie(currentObject.mesh);
              addTree(ox, oy, 0f);
              addExplosion(ox, oy, 0f);
              // A catch turns the meanie back into a tree and forces the player into hyperspace,
              // with a yellow tint. hyperspacing guards against a second meanie in the same loop
              // starting another jump.
              if ( !hyperspacing ) {
                hyperspace();
                lightColor = 0xffff00;
              }

            }
          }
        }
      }

      // Update camera
      yaw = yaw + scaledDelta(yawVelocity);
      // Velocities integrate into angles, then decay by 20% per 200 ms. At a 30 ms frame, each
      // frame keeps 1 - 0.2 × 0.15 = 97% of the velocity.
      pitch = pitch + scaledDelta(pitchVelocity);
      yawVelocity = yawVelocity - scaledDelta(yawVelocity * 0.2f);
      pitchVelocity = pitchVelocity - scaledDelta(pitchVelocity * 0.2f);
      // Yaw is wrapped back into 0 to 2π; pitch has no wrap or limit here.
      if ( yaw > Math.PI * 2.0f )
        yaw = yaw - 6.2831855f;
      if ( yaw < 0.0f )
        yaw = yaw + 6.2831855f;

      // Update teleport
      if ( !hyperspacing )
        lightColor = 0xffffff;
      // The light resets to white each frame unless hyperspacing, which keeps the yellow tint set
      // by a meanie. A teleport tints it green for its duration.
      if ( teleporting ) {

        lightColor = 0x44FF99;
        // Linear interpolation over 2000 ms: at 500 ms, m is 0.25, so the camera is a quarter of
        // the way. The final frame overshoots slightly, and the snap below corrects it.
        float m = (gameTime - teleportStartTime) / 2000.0f;
        playerX = startX + m * (targetX - startX);
        playerY = startY + m * (targetY - startY);
        playerZ = startZ + m * (targetZ - startZ);
        yaw = startYaw + m * (targetYaw - startYaw);
        pitch = startPitch + m * (targetPitch - startPitch);

        if ( m >= 1 ) {
          teleporting = false;
          playerX = targetX;
          playerY = targetY;
          playerZ = targetZ;
          // The robot the player arrived in is removed, because the player now occupies that spot.
          int i = findRobot( (int)playerX, (int)playerZ );
          if ( i > -1 )
            removeRobot( ((MeshState)robots.elementAt(i)).mesh );
          yaw = targetYaw;
          pitch = targetPitch;

          stopSound(teleportSound);

        }
      }

      // Update hyperspace
      if ( hyperspacing ) {

        // The full jump lasts 6000 ms: a rising spin for the first half, then the arrival.
        float m = (gameTime - hyperspaceStartTime) / 6000.0f;

        // While rising, x and z stay pinned to the start tile. Height grows by scaledDelta(10 ×
        // m), so the climb speeds up.
        if ( m <= 0.5f ) {

          // Go upwards

          playerX = startX; playerZ = startZ;
          // Spin speed also grows with m; yaw is wrapped to stay below 2π.
          playerY = playerY + scaledDelta(m * 10.0f); yaw = yaw + scaledDelta(m * 6.0f);
          if ( yaw >= Math.PI * 2.0f )
            yaw = yaw - 6.2831855f;

        } else {

          // Come back to surface

          if ( !landed ) {

            // Win game
            if ( ( ( (int)playerX == goalX ) && ( (int)playerZ == goalY ) ) ) {
              // Here, playerX and playerZ are still the start tile, pinned during the rise, so
              // hyperspacing away from the goal tile wins. The next level number advances by the
              // remaining energy, with at least one: energy 12 on level 5 selects level 17.
              selectedLevel += Math.max(energy, 1);
              if ( selectedLevel > maxLevel )
                maxLevel = selectedLevel;
              // The new maximum is saved immediately, so winning unlocks the level even if the
              // game is closed before returning.
              saveGame();
              enterGameWon();
              return;
            }

            // A normal landing costs 3 energy once; that can push energy below zero and trigger
            // the loss on the next frame.
            energy = energy - 3;
            landed = true;
            // Leave a robot at the landing tile
            int i = findRobot( (int)targetX, (int)targetZ );
            if ( i == -1 )
              addRobot( (int)targetX, (int)targetZ, 0f);
          }
          // From the second half on, the camera sits at the landing tile and eases down toward
          // targetY.
          playerX = targetX; playerZ = targetZ;
          // Each frame closes half of the remaining gap, per 200 ms; the spin slows as m
          // approaches 1.
          playerY = playerY + scaledDelta(0.5f * (targetY - playerY)); yaw = yaw + scaledDelta( (1.0f - m) * 6.0f);
          if ( yaw >= Math.PI * 2.0f )
            yaw = yaw - 6.2831855f;

        }

        // At the end, the pose snaps to the exact target, and any robot on the landing tile is
        // removed. That includes the one placed at landing, so the player ends up standing there.
        if ( m >= 1 ) {
          hyperspacing = false;
          playerX = targetX;
          playerY = targetY;
          playerZ = targetZ;
          int i = findRobot( (int)playerX, (int)playerZ );
          if ( i > -1 )
            removeRobot( ((MeshState)robots.elementAt(i)).mesh );

          stopSound(hyperspaceSound);

        }
      }

      // After a loss, brightness falls by 0.07 per 200 ms, reaching zero after about 2860 ms, at
      // which point the game over screen is entered.
      if ( lost ) {
        // brightness scales both light intensities in renderGame, which produces the fade.
        brightness = brightness - scaledDelta(0.07f);
        if ( brightness <= 0.0f ) {
          brightness = 0.0f;
          enterGameOver();
        }
      }
    }
  }

  /** Gets player input and updates accordingly (rotate, fire, pause menu actions, etc.) */
  public final void handlePlayInput() {

    // Once the game is lost, all input is ignored while the fade runs.
    if ( lost )
      return;

    // Unpaused, the arrow keys add angular velocity; updateGame integrates it and damps it over
    // time.
    if ( !paused ) {

      // Rotate
      if ( keyLeft )
        yawVelocity = yawVelocity + scaledDelta(0.03f);
      // Each held key adds 0.03 rad/s-equivalent per 200 ms to the velocity, scaled by the frame
      // time.
      if ( keyRight )
        yawVelocity = yawVelocity - scaledDelta(0.03f);
      if ( keyUp )
        pitchVelocity = pitchVelocity + scaledDelta(0.03f);
      if ( keyDown )
        pitchVelocity = pitchVelocity - scaledDelta(0.03f);

      // Fire shows pause menu
      if ( keyFire && !prevKeyFire ) {
        // The action menu cannot open during a teleport or hyperspace.
        if ( !hyperspacing && !teleporting )
          paused = true;
      }

      // Turn around
      if ( keyStates[9] && !prevKeyStates[9] ) {
        // Marking the key as already seen stops the half-turn from repeating within the same
        // press.
        prevKeyStates[9] = keyStates[9]; // Consume the key press
        yaw = yaw + (float) Math.PI;
      }

    } else {

      // Manage pause menu
      System.gc();

      // Fire runs the highlighted action and then always closes the menu. Cancel (index 8) has no
      // case, so it only closes it.
      if ( keyFire && !prevKeyFire ) {
        switch ( pauseMenuIndex ) {
          case 0:
            teleport();
            break;
          case 1:
            shootTarget();
            break;
          case 2:
            // The energy checks keep block, tree and robot costs (2, 1 and 3) from being paid with
            // energy the player does not have.
            if ( energy >= 2 )
              buildBlock();
            break;
          case 3:
            if ( energy >= 1 )
              buildTree();
            break;
          case 4:
            if ( energy >= 3 )
              buildRobot();
            break;
          case 5:
            hyperspace();
            break;
          case 6:
            enterOptions();
            break;
          case 7:
            enterTitle();
            break;
        }
        // The menu is closed after the action, including after entering the options or title
        // screen, so the game is not paused when play resumes.
        paused = false;
      }
      
      // The menu selection wraps around the nine entries, 0 to 8.
      if ( keyUp && !prevKeyUp ) {
        pauseMenuIndex--;
        if ( pauseMenuIndex < 0 )
          pauseMenuIndex = 8;
      }
      if ( keyDown && !prevKeyDown ) {
        pauseMenuIndex++;
        if ( pauseMenuIndex > 8 )
          pauseMenuIndex = 0;
      }
    }
  }

  /** Draws a radar on the screen (screen position must be specified, width/height too) */
  public final void renderRadar(float x, float y, float w, float h, Graphics graphics) {
    // The radar box spans (x ± w/2, y ± h/2) in normalized screen units. A map position p maps to
    // box left + p × w / 16, so tile 8 in the 0.25-wide radar centered at 0.825 lands at 0.825.
    graphics. setColor(255, 255, 255);
    float n;
    float w2 = w / 2;
    float h2 = h / 2;
    drawLine(x - w2, y - h2, x + w2, y - h2, graphics);
    drawLine(x - w2, y + h2, x + w2, y + h2, graphics);
    drawLine(x - w2, y - h2, x - w2, y + h2, graphics);
    drawLine(x + w2, y - h2, x + w2, y + h2, graphics);
    // Direction lines are one fifth of the radar width long.
    n = w / 5;
    float x1, x2, y1, y2;

    // Each sentinel is drawn as two red lines at its facing ± π/8, the edges of the cone its drain
    // scan uses.
    graphics. setColor(255, 0, 0);
    for (int i = 0; i < sentinels.size(); i++) {
      currentObject = (MeshState) sentinels.elementAt(i);
      x1 = x - w2 + currentObject.x * w / 16.0f;
      y1 = y - h2 + currentObject.y * h / 16.0f;
      x2 = x1 + n * (float) Math.cos( -1.5707963267948966 - currentObject.yaw - 0.39269909262657166);
      y2 = y1 + n * (float) Math.sin( -1.5707963267948966 - currentObject.yaw - 0.39269909262657166);
      drawLine(x1, y1, x2, y2, graphics);
      x2 = x1 + n * (float) Math.cos( -1.5707963267948966 - currentObject.yaw + 0.39269909262657166);
      y2 = y1 + n * (float) Math.sin( -1.5707963267948966 - currentObject.yaw + 0.39269909262657166);
      drawLine(x1, y1, x2, y2, graphics);
    } 

    graphics. setColor(0, 255, 0);
    for (int i = 0; i < meanies.size(); i++) {
      currentObject = (MeshState) meanies.elementAt(i);
      x1 = x - w2 + currentObject.x * w / 16.0f;
      y1 = y - h2 + currentObject.y * h / 16.0f;
      // The meanie wedge uses +π/2 instead of -π/2 as its base, matching the offset in the meanie
      // sight test.
      x2 = x1 + n * (float) Math.cos(1.5707963267948966 - currentObject.yaw - 0.39269909262657166);
      y2 = y1 + n * (float) Math.sin(1.5707963267948966 - currentObject.yaw - 0.39269909262657166);
      drawLine(x1, y1, x2, y2, graphics);
      x2 = x1 + n * (float) Math.cos(1.5707963267948966 - currentObject.yaw + 0.39269909262657166);
      y2 = y1 + n * (float) Math.sin(1.5707963267948966 - currentObject.yaw + 0.39269909262657166);
      drawLine(x1, y1, x2, y2, graphics);
    }

    // The player's wedge is wider, ± π/4.
    graphics. setColor(255, 255, 255);
    x1 = x - w2 + playerX * w / 16.0f;
    y1 = y - h2 + playerZ * h / 16.0f;
    x2 = x1 + n * (float) Math.cos( -1.5707963267948966 - yaw - 0.7853981852531433);
    y2 = y1 + n * (float) Math.sin( -1.5707963267948966 - yaw - 0.7853981852531433);
    drawLine(x1, y1, x2, y2, graphics);
    x2 = x1 + n * (float) Math.cos( -1.5707963267948966 - yaw + 0.7853981852531433);
    y2 = y1 + n * (float) Math.sin( -1.5707963267948966 - yaw + 0.7853981852531433);
    drawLine(x1, y1, x2, y2, graphics);

    // The player and every robot are marked with crosses in the same blue.
    graphics. setColor(0, 135, 192);
    drawCross(x - w2 + playerX * w / 16.0f, y - h2 + playerZ * h / 16.0f, graphics);

    for (int i = 0; i < robots.size(); i++) {
      currentObject = (MeshState) robots.elementAt(i);
      drawCross(x - w2 + currentObject.x * w / 16.0f, y - h2 + currentObject.y * h / 16.0f, graphics);
    }

  }

  /** Draws random moving stars on the screen */
  public final void renderRandomStars(Graphics graphics) {
    // Draws 5 to 20 stars at random positions in 0 to 0.99, different every frame, which gives a
    // flicker.
    int n = 5 + Math.abs(random.nextInt()) % 16;
    for (int i = 0; i < n; i++)
      drawImageCentered( (float) (Math.abs(random.nextInt()) % 100) / 100.0f, (float) (Math.abs(random.nextInt()) % 100) / 100.0f, starImages [Math.abs(random.nextInt()) % 3], graphics);
  }

  /** Draw current map, interpolate models, display crosshair, pause and UI stuff, etc. */
  public final void renderGame(Graphics graphics) {

    // The target is bound with depth buffering on; every frame is cleared to the black background.
    renderer3D.bindTarget(graphics, true, 0);
    renderer3D.clear(background);

    // Initialize a new transformation matrix
    transform.setIdentity();

    // Translate the camera
    transform.postTranslate(playerX, playerY, playerZ);
    // Rotate the camera
    transform.postRotate( (float) (yaw * 180f / 3.1415), 0f, 1f, 0f);
    // The camera pose is translate × yaw × pitch. Radians are converted to degrees for M3G.
    transform.postRotate( (float) (pitch * 180f / 3.1415), 1f, 0f, 0f);
	    
    // In landscape, the camera is rolled 90° so the picture matches the rotated 2D overlay.
    if ( landscape )
      transform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
	    
    // The camera node receives the pose directly, without being part of the world graph.
    renderer3D.setCamera(camera, transform);

    // Both intensities are multiplied by brightness, which only drops below 1 during the loss
    // fade.
    if ( texturesOn )
      keyLight.setIntensity(7.0f * brightness);
    else
      keyLight.setIntensity(1.0f * brightness);
    fillLight.setIntensity(3.0f * brightness);
    keyLight.setColor(lightColor);
    fillLight.setColor(lightColor);

    renderer3D.resetLights();
    // Lights are placed with the camera transform, so the omni key light sits at the eye and moves
    // with the player.
    renderer3D.addLight(keyLight, transform);
    renderer3D.addLight(fillLight, transform);

    transform.setIdentity();
    // The world is drawn with an identity transform, since entity meshes carry their own world
    // positions.
    renderer3D.render(world, transform);

    // playerHit is set when any sentinel is currently draining the player's tile.
    boolean playerHit = false;
    for ( int i = 0; i < sentinels.size(); i++ ) {
      currentObject = (MeshState) sentinels.elementAt(i);
      // A sparkle with a random spin marks each tile being drained, one unit below its stack top.
      if ( currentObject.drainX > -1 ) {
        transform.setIdentity();
        transform.postTranslate(currentObject.drainX + 0.5f, tileHeight(currentObject.drainX, currentObject.drainY) - 1.0f, currentObject.drainY + 0.5f);
        transform.postScale(0.01f, 0.01f, 0.01f);
        transform.postRotate(Math.abs(random.nextInt() % 360), 0f, 1f, 0f);
        renderer3D.render(sparkleModel.morphMesh, transform);
        if ( currentObject.drainX == (int)playerX && currentObject.drainY == (int)playerZ )
          playerHit = true;
      }
    }

    // The goal is marked with a half-size flash, drawn whether or not a sentinel still stands
    // there.
    transform.setIdentity();
    transform.postTranslate(goalX + 0.5f, tileHeight(goalX, goalY) - 1.0f, goalY + 0.5f);
    transform.postScale(0.005f, 0.005f, 0.005f);
    transform.postRotate(Math.abs(random.nextInt() % 360), 0f, 1f, 0f);
    renderer3D.render(flashModel.morphMesh, transform);

    // The target is released before 2D drawing, so the crosshair, radar and text land on top of
    // the finished 3D frame.
    renderer3D.releaseTarget();
    drawImageCentered(0.5f, 0.5f, crossImage, graphics);
    renderRadar(0.825f, 0.5f, 0.25f, 0.25f, graphics);
    drawImageCentered(0.77f, 0.92f, batteryImage, graphics);
    drawNumber(0.90f, 0.92f, energy, graphics);

    if ( playerHit ) {
      renderRandomStars(graphics);
      // A looping sound is requested every frame; once started, later calls leave it running, as
      // playSound explains.
      playSound(absorbSound, true);
    } else
      stopSound(absorbSound);

    // The meanie loop plays for as long as any meanie exists.
    if ( meanies.size() > 0 )
      playSound(meanieSound, true);
    else
      stopSound(meanieSound);

    // The pause menu is drawn on the panel image, starting one line below the panel's top edge.
    // Panel height is converted to screen fractions; a 150-pixel panel on a 320-pixel screen
    // starts at 0.5 - 0.234 + lineHeight.
    if ( paused ) {
      drawImageCentered(0.5f, 0.5f, panelImage, graphics);
      float y = 0.5f - panelImage.getHeight() / 2.0f / screenHeight + lineHeight;
      drawTextCentered(0.5f, y, localize("MenuTeleport"), (pauseMenuIndex == 0) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight;
      drawTextCentered(0.5f, y, localize("MenuAbsorb"), (pauseMenuIndex == 1) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight;
      drawTextCentered(0.5f, y, localize("MenuCreateBlock"), (pauseMenuIndex == 2) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight;
      drawTextCentered(0.5f, y, localize("MenuCreateTree"), (pauseMenuIndex == 3) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight;
      drawTextCentered(0.5f, y, localize("MenuCreateRobot"), (pauseMenuIndex == 4) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight;
      drawTextCentered(0.5f, y, localize("MenuHyperSpace"), (pauseMenuIndex == 5) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight;
      drawTextCentered(0.5f, y, localize("MenuSettings"), (pauseMenuIndex == 6) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight;
      drawTextCentered(0.5f, y, localize("MenuTitle"), (pauseMenuIndex == 7) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight;
      drawTextCentered(0.5f, y, localize("MenuCancel"), (pauseMenuIndex == 8) ? fontSelectedImage : fontImage, graphics);

    }

    // Debug text appears on the play screen whenever it is set, drawn two lines below the top
    // margin.
    if ( debugText != null )
      drawText(0.02f, 0.05f + 2 * lineHeight, "DEBUG : " + debugText, fontSelectedImage, graphics);
  }

  // -----------------------------------------------------------------------------
  // LEVEL SELECTION STATE

  /** Prepares the preview of the selected level */
  public final void beginLevel() {
    // The preview is a fully generated level; playing it later calls startLevel again, which
    // rebuilds the same layout.
    startLevel();
    // The start tile is remembered so renderLevelSelect can sparkle over it.
    startLevelX = (int)playerX;
    startLevelY = (int)playerZ;
    // A robot marks the start tile in the preview; it disappears when startLevel regenerates the
    // level.
    addRobot(startLevelX, startLevelY, 0f);
  }

  /** Start level selection */
  public final void enterLevelSelect() {
    stopSound(absorbSound);
    stopSound(meanieSound);
    gameState = 2;
    stateTimer = 0.0f;
    // Entering level select immediately builds the preview of the current selectedLevel.
    beginLevel();
  }

  /** Simulates elapsed time on level select */
  public final void updateLevelSelect() {
    // The camera circles the map center (8, 8) at radius 8 and height 13, looking down at pitch
    // -0.9. At stateTimer 0 it sits at (16, 8).
    playerX = (float) (8.0 + 8.0 * Math.cos(stateTimer));
    playerZ = (float) (8.0 + 8.0 * Math.sin(stateTimer));
    playerY = 13.0f;
    // The view always faces the center, using the same yaw offset as the level start.
    yaw = angleTo(playerX, playerZ, 8f, 8f) - 1.5707964f;
    pitch = -0.9f;
    // Left and right keys spin the orbit via yawVelocity, which decays like the play camera.
    stateTimer = stateTimer + scaledDelta(yawVelocity);
    yawVelocity = yawVelocity - scaledDelta(yawVelocity * 0.2f);
  }

  /** Level selection input manager */
  public final void handleLevelSelectInput() {

    // Each level change is clamped to 0 to maxLevel and regenerates the preview straight away.
    if ( keyDown && !prevKeyDown ) {
      selectedLevel--;
      if ( selectedLevel < 0 )
        selectedLevel = 0;
      beginLevel();
    }
    if ( keyUp && !prevKeyUp ) {
      selectedLevel++;
      if ( selectedLevel > maxLevel )
        selectedLevel = maxLevel;
      beginLevel();
    }

    // Slots 5 to 8 jump by -10, +10, -100 and +100 levels. Each press is consumed so one press
    // moves only once.
    if ( keyStates[5] && !prevKeyStates[5] ) {
      prevKeyStates[5] = keyStates[5];
      selectedLevel -= 10;
      if ( selectedLevel < 0 )
        selectedLevel = 0;
      beginLevel();
    }
    if ( keyStates[6] && !prevKeyStates[6] ) {
      prevKeyStates[6] = keyStates[6];
      selectedLevel += 10;
      if ( selectedLevel > maxLevel )
        selectedLevel = maxLevel;
      beginLevel();
    }
    if ( keyStates[7] && !prevKeyStates[7] ) {
      prevKeyStates[7] = keyStates[7];
      selectedLevel -= 100;
      if ( selectedLevel < 0 )
        selectedLevel = 0;
      beginLevel();
    }
    if ( keyStates[8] && !prevKeyStates[8] ) {
      prevKeyStates[8] = keyStates[8];
      selectedLevel += 100;
      if ( selectedLevel > maxLevel )
        selectedLevel = maxLevel;
      beginLevel();
    }

    // Rotate
    if ( keyLeft )
      yawVelocity = yawVelocity + scaledDelta(0.03f);
    if ( keyRight )
      yawVelocity = yawVelocity - scaledDelta(0.03f);

    // Fire starts the previewed level. startLevel regenerates it, which also removes the marker
    // robot, and beginPlay switches to state 3.
    if ( keyFire && !prevKeyFire ) {
      startLevel();
      beginPlay();
    }
  }

  /** Render level select */
  public final void renderLevelSelect(Graphics graphics) {

    // Same camera setup as renderGame, but without the brightness fade.
    renderer3D.bindTarget(graphics, true, 0);
    renderer3D.clear(background);

    // Initialize a new transformation matrix
    transform.setIdentity();

    // Translate the camera
    transform.postTranslate(playerX, playerY, playerZ);
    // Rotate the camera
    transform.postRotate( (float) (yaw * 180f / 3.1415), 0f, 1f, 0f);
    transform.postRotate( (float) (pitch * 180f / 3.1415), 1f, 0f, 0f);
	    
    if ( landscape )
      transform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
	    
    renderer3D.setCamera(camera, transform);

    if ( texturesOn )
      keyLight.setIntensity(7.0f);
    else
      keyLight.setIntensity(1.0f);
    fillLight.setIntensity(3.0f);
    keyLight.setColor(lightColor);
    fillLight.setColor(lightColor);

    renderer3D.resetLights();
    renderer3D.addLight(keyLight, transform);
    renderer3D.addLight(fillLight, transform);

    transform.setIdentity();
    renderer3D.render(world, transform);

    // Sparkle over the start tile.
    transform.setIdentity();
    transform.postTranslate(startLevelX + 0.5f, tileHeight(startLevelX, startLevelY) - 1.0f, startLevelY + 0.5f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    transform.postRotate(Math.abs(random.nextInt() % 360), 0f, 1f, 0f);
    renderer3D.render(sparkleModel.morphMesh, transform);

    // Unlike in play, the goal flash only appears while a sentinel stands on the goal.
    if ( countSentinels(goalX, goalY) > 0 ) {
      transform.setIdentity();
      transform.postTranslate(goalX + 0.5f, tileHeight(goalX, goalY) - 1.0f, goalY + 0.5f);
      transform.postScale(0.005f, 0.005f, 0.005f);
      transform.postRotate(Math.abs(random.nextInt() % 360), 0f, 1f, 0f);
      renderer3D.render(flashModel.morphMesh, transform);
    }

    renderer3D.releaseTarget();

    drawTextCentered(0.5f, 0.05f, localize("LevelChooseHint"), fontImage, graphics);
    // The selected level number appears large, below the hint.
    drawNumber(0.5f, 0.15f, selectedLevel, graphics);
    drawTextCentered(0.5f, 0.88f, localize("LevelChooseControl1"), fontSelectedImage, graphics);
    drawTextCentered(0.5f, 0.88f + lineHeight, localize("LevelChooseControl2"), fontSelectedImage, graphics);
    drawTextCentered(0.5f, 0.88f + 2.0f * lineHeight, localize("LevelChooseControl3"), fontSelectedImage, graphics);
  }

  // -----------------------------------------------------------------------------
  // GAME OVER STATE

  /** Enters the Game Over state */
  public final void enterGameOver() {
    // Sounds still playing from the level are stopped before the game over screen.
    stopSound(absorbSound);
    stopSound(meanieSound);
    gameState = 4;
    lightColor = 0xffffff;
    stateTimer = 0.0f;
  }

  /** Simulates elapsed time on game over */
  public final void updateGameOver() {
    // The model spins at 0.1 rad per 200 ms.
    stateTimer = stateTimer + scaledDelta(0.1f);
  }

  /** Returns to the title if fire key is pressed */
  public final void handleGameOverInput() {
    // Game over leads back to the title screen.
    if ( keyFire && !prevKeyFire )
      enterTitle();
  }

  /** Renders game over */
  public final void renderGameOver(Graphics graphics) {

    // Menu-style screens use a fixed camera at the origin and show one spinning model in front of
    // it.
    renderer3D.bindTarget(graphics, true, 0);
    renderer3D.clear(background);

    // Initialize a new transformation matrix
    transform.setIdentity();

    // Translate the camera
    transform.postTranslate(0f, 0f, 0f);
    // Rotate the camera
    if ( landscape )
      transform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
	    
    renderer3D.setCamera(camera, transform);

    if ( texturesOn )
      keyLight.setIntensity(7.0f);
    else
      keyLight.setIntensity(1.0f);
    fillLight.setIntensity(3.0f);
    keyLight.setColor(lightColor);
    fillLight.setColor(lightColor);

    renderer3D.resetLights();
    renderer3D.addLight(keyLight, transform);
    renderer3D.addLight(fillLight, transform);

    transform.setIdentity();
    // The model is placed one unit ahead and 0.4 below the eye, scaled like in-world entities.
    transform.postTranslate(0f, -0.4f, -1.0f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    // stateTimer is read in radians and converted to degrees; the negative sign spins the model
    // clockwise as seen from above.
    transform.postRotate( (float) (-stateTimer * 180f / Math.PI), 0f, 1f, 0f);
    renderer3D.render(sentinelModel.morphMesh, transform);

    renderer3D.releaseTarget();

    // Two localized lines are drawn above and below the spinning sentinel.
    drawTextCentered(0.5f, 0.15f, localize("GameOver1"), fontImage, graphics);
    drawTextCentered(0.5f, 0.85f, localize("GameOver2"), fontImage, graphics);
  }

  // -----------------------------------------------------------------------------
  // GAME WON STATE

  /** Enters the Game Won state */
  public final void enterGameWon() {
    // The jump and loop sounds are stopped before the win jingle plays.
    stopSound(absorbSound);
    stopSound(meanieSound);
    stopSound(hyperspaceSound);
    playSound(wonSound, false);
    gameState = 5;
    lightColor = 0xffffff;
    stateTimer = 0.0f;
  }

  /** Simulates elapsed time on game won */
  public final void updateGameWon() {
    // Same spin rate as the game over screen.
    stateTimer = stateTimer + scaledDelta(0.1f);
  }

  /** Returns to the level select if fire key is pressed */
  public final void handleGameWonInput() {
    // Winning leads back to level select, with selectedLevel already advanced by the win.
    if ( keyFire && !prevKeyFire )
      enterLevelSelect();
  }

  /** Renders game won */
  public final void renderGameWon(Graphics graphics) {

    renderer3D.bindTarget(graphics, true, 0);
    renderer3D.clear(background);

    // Initialize a new transformation matrix
    transform.setIdentity();

    // Translate the camera
    transform.postTranslate(0f, 0f, 0f);
    // Rotate the camera
    if ( landscape )
      transform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
	    
    renderer3D.setCamera(camera, transform);

    if ( texturesOn )
      keyLight.setIntensity(7.0f);
    else
      keyLight.setIntensity(1.0f);
    fillLight.setIntensity(3.0f);
    keyLight.setColor(lightColor);
    fillLight.setColor(lightColor);

    renderer3D.resetLights();
    renderer3D.addLight(keyLight, transform);
    renderer3D.addLight(fillLight, transform);

    transform.setIdentity();
    transform.postTranslate(0f, -0.4f, -1.0f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    transform.postRotate( (float) (-stateTimer * 180f / Math.PI), 0f, 1f, 0f);
    // The won screen shows the robot prototype.
    renderer3D.render(robotModel.morphMesh, transform);

    renderer3D.releaseTarget();

    drawTextCentered(0.5f, 0.15f, localize("GameWon1"), fontImage, graphics);
    drawTextCentered(0.5f, 0.85f, localize("GameWon2"), fontImage, graphics);
  }

  // -----------------------------------------------------------------------------
  // OPTIONS STATE

  /** Enters options state */
  public final void enterOptions() {
    // Sounds from play are stopped so the settings screen is quiet.
    stopSound(absorbSound);
    stopSound(meanieSound);
    stopSound(hyperspaceSound);
    // Remembering the previous state lets Done return to either the title or the paused game.
    stateBeforeOptions = gameState;
    gameState = 6;
    lightColor = 0xffffff;
    stateTimer = 0.0f;
  }

  /** Simulates elapsed time on the Options state */
  public final void updateOptions() {
    stateTimer = stateTimer + scaledDelta(0.1f);
  }

  /** Gets input in the Options state */
  public final void handleOptionsInput() {

    // The option cursor wraps over 0 to 6.
    if ( keyUp && !prevKeyUp ) {
      optionIndex--;
      if ( optionIndex < 0 )
        optionIndex = 6;
    }
    if ( keyDown && !prevKeyDown ) {
      optionIndex++;
      if ( optionIndex > 6 )
        optionIndex = 0;
    }

    // Changes take effect at once, because every draw and input helper reads these flags directly.
    // Landscape, for example, flips on the next frame.
    if ( keyFire && !prevKeyFire ) {
      switch (optionIndex) {
        case 0:
          soundOn = !soundOn;
          break;
        case 1:
          // Orientation only changes rendering and key mapping; nothing is rebuilt.
          landscape = !landscape;
          break;
        case 2:
          texturesOn = !texturesOn;
          setModelsTextured(texturesOn);
          break;
        case 3:
          sentriesOn = !sentriesOn;
          break;
        case 4:
          // Difficulty cycles 0, 1, 2, 0.
          difficulty++;
          if ( difficulty > 2 )
            difficulty = 0;
          break;
        case 5:
          enterHelp();
          break;
        case 6:
          // Settings are saved only when leaving through Done.
          saveGame();
          // Returning to play restores state 3 with the pause flag already cleared, so the game
          // resumes directly.
          gameState = stateBeforeOptions;
          break;
      }
    }
  }

  /** Renders Options state objects (background, 3D, menu) */
  public final void renderOptions(Graphics graphics) {

    renderer3D.bindTarget(graphics, true, 0);
    renderer3D.clear(background);

    // Initialize a new transformation matrix
    transform.setIdentity();

    // Translate the camera
    transform.postTranslate(0f, 0f, 0f);
    // Rotate the camera
    if ( landscape )
      transform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
	    
    renderer3D.setCamera(camera, transform);

    if ( texturesOn )
      keyLight.setIntensity(7.0f);
    else
      keyLight.setIntensity(1.0f);
    fillLight.setIntensity(3.0f);
    keyLight.setColor(lightColor);
    fillLight.setColor(lightColor);

    renderer3D.resetLights();
    renderer3D.addLight(keyLight, transform);
    renderer3D.addLight(fillLight, transform);

    transform.setIdentity();
    transform.postTranslate(0f, -0.4f, -1.0f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    transform.postRotate( (float) (-stateTimer * 180f / Math.PI), 0f, 1f, 0f);
    renderer3D.render(meanieModel.morphMesh, transform);

    renderer3D.releaseTarget();

    drawTextCentered(0.5f, 0.1f, localize("OptionTitle"), fontImage, graphics);

    drawImageCentered(0.5f, 0.5f, panelImage, graphics);
    // The first option is drawn one line below the panel top, because y is advanced before each
    // entry.
    float y = 0.5f - panelImage.getHeight() / 2.0f / screenHeight;

    // Each toggle shows the label for its current value, using the keys exactly as given.
    if ( soundOn )
      drawTextCentered(0.5f, y += lineHeight, localize("OptionSound0"), (optionIndex == 0) ? fontSelectedImage : fontImage, graphics);
    else
      drawTextCentered(0.5f, y += lineHeight, localize("OptionSound1"), (optionIndex == 0) ? fontSelectedImage : fontImage, graphics);

    if ( landscape )
      drawTextCentered(0.5f, y += lineHeight, localize("OptionOrientation1"), (optionIndex == 1) ? fontSelectedImage : fontImage, graphics);
    else
      drawTextCentered(0.5f, y += lineHeight, localize("OptionOrientation0"), (optionIndex == 1) ? fontSelectedImage : fontImage, graphics);

    if ( texturesOn )
      drawTextCentered(0.5f, y += lineHeight, localize("OptionTexture1"), (optionIndex == 2) ? fontSelectedImage : fontImage, graphics);
    else
      drawTextCentered(0.5f, y += lineHeight, localize("OptionTexture0"), (optionIndex == 2) ? fontSelectedImage : fontImage, graphics);

    if ( sentriesOn )
      drawTextCentered(0.5f, y += lineHeight, localize("OptionSentries0"), (optionIndex == 3) ? fontSelectedImage : fontImage, graphics);
    else
      drawTextCentered(0.5f, y += lineHeight, localize("OptionSentries1"), (optionIndex == 3) ? fontSelectedImage : fontImage, graphics);

    // One localized label per difficulty level, with the keys ending in 0, 1 and 2.
    drawTextCentered(0.5f, y += lineHeight, localize("OptionDifficulty" + difficulty), (optionIndex == 4) ? fontSelectedImage : fontImage, graphics);

    drawTextCentered(0.5f, y += lineHeight, localize("OptionHelp"), (optionIndex == 5) ? fontSelectedImage : fontImage, graphics);

    drawTextCentered(0.5f, y += lineHeight, localize("OptionDone"), (optionIndex == 6) ? fontSelectedImage : fontImage, graphics);

    drawTextCentered(0.5f, 0.85f, localize("OptionHint1"), fontSelectedImage, graphics);
    drawTextCentered(0.5f, 0.90f, localize("OptionHint2"), fontSelectedImage, graphics);
  }

  // -----------------------------------------------------------------------------
  // TITLE STATE

  /** Enters a title state */
  public final void enterTitle() {
    // Sounds from any previous screen are stopped when entering the title.
    stopSound(absorbSound);
    stopSound(meanieSound);
    stopSound(hyperspaceSound);
    gameState = 1;
    lightColor = 0xffffff;
    // menuTimer times how long the title message stays visible.
    menuTimer = gameTime;
    message = "";
  }

  /** Simulates elapsed time on title state */
  public final void updateTitle() {
    // The message disappears after 1500 ms of gameTime.
    if ( ( gameTime - menuTimer ) > 1500.0f ) // 1.5 sec
      message = "";
  }

  /** Manages input on title level */
  public final void handleTitleInput() {
    // The title cursor wraps over 0 to 4.
    if ( keyUp && !prevKeyUp ) {
      titleIndex--;
      if ( titleIndex < 0 )
        titleIndex = 4;
    }
    if ( keyDown && !prevKeyDown ) {
      titleIndex++;
      if ( titleIndex > 4 )
        titleIndex = 0;
    }
    if ( keyFire && !prevKeyFire ) {
      switch (titleIndex) {
        case 0:
          enterLevelSelect();
          break;
        case 1:
          enterOptions();
          break;
        case 2:
          enterHelp();
          break;
        case 3:
          enterCredits();
          break;
        case 4:
          // Quitting only clears the running flag.
          running = false;
          break;
      }
    }
  }

  /** Render title */
  public final void renderTitle(Graphics graphics) {

    // The screen is cleared to black before the scrolling tiles are drawn.
    graphics.setColor(0, 0, 0);

    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // The background scrolls down one image height every 2000 ms of gameTime.
    float m = 2000.0f; // 2 sec
    // Three extra rows and columns of tiles cover the edges while the rows shift, including the
    // row starting one image above the top.
    int countW = 3 + screenWidth / titleBgImage.getWidth(), countH = 3 + screenHeight / titleBgImage.getHeight();
    for (int i = 0; i < countW; i++)
      for (int j = 0; j < countH; j++)
        drawImageCentered(i * ( (float) (titleBgImage.getWidth()) / (float) (screenWidth)), (j - 1) * ( (float) (titleBgImage.getHeight()) / (float) (screenHeight)) + (gameTime % m) * ( (float) (titleBgImage.getHeight()) / (float) (screenHeight) / m), titleBgImage, graphics);

    // The logo image is drawn near the top third of the screen.
    drawImageCentered(0.5f, 0.3f, sentryImage, graphics);

    float y = 0.4f;

    // While a message is set, it replaces the menu entirely.
    if ( message != "" ) {
      drawTextCentered(0.5f, 0.7f, message, fontImage, graphics);
    } else {
      y = y + lineHeight * 1.2f;
      drawTextCentered(0.5f, y, localize("TitleStart"), (titleIndex == 0) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight * 1.2f;
      drawTextCentered(0.5f, y, localize("TitleSettings"), (titleIndex == 1) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight * 1.2f;
      drawTextCentered(0.5f, y, localize("TitleHelp"), (titleIndex == 2) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight * 1.2f;
      drawTextCentered(0.5f, y, localize("TitleCredits"), (titleIndex == 3) ? fontSelectedImage : fontImage, graphics);
      y = y + lineHeight * 1.2f;
      drawTextCentered(0.5f, y, localize("TitleQuit"), (titleIndex == 4) ? fontSelectedImage : fontImage, graphics);
    }

    drawTextCentered(0.5f, 0.95f, localize("TitleHint"), fontSelectedImage, graphics);
  }

  // -----------------------------------------------------------------------------
  // HELP SCREEN STATE

  /** Gets in help state and stop sounds */
  public final void enterHelp() {
    // Help can be opened from the title or the options screen, so the current state is saved
    // first.
    stopSound(absorbSound);
    stopSound(meanieSound);
    stopSound(hyperspaceSound);
    stateBeforeHelp = gameState;
    gameState = 7;
  }

  /** Increases timer and manages some parts of animation (ex: rotating) */
  public final void updateHelp() {
    // Same spin rate as the other menu screens.
    stateTimer = stateTimer + scaledDelta(0.1f);
  }

  /** Manages page changes and scrolling in help state */
  public final void handleHelpInput() {
    // Left and right change page, clamped to 0 to 2, and each page starts unscrolled.
    if ( keyRight && !prevKeyRight ) {
      helpPage++;
      if ( helpPage > 2 ) helpPage = 2;
      helpScroll = 0;
    }
    if ( keyLeft && !prevKeyLeft ) {
      helpPage--;
      if ( helpPage < 0 ) helpPage = 0;
      helpScroll = 0;
    }
    // Up and down scroll continuously while held, at 0.03 screen heights per 200 ms.
    if ( keyUp )
      helpScroll = helpScroll + scaledDelta(0.03f);
    if ( keyDown )
      helpScroll = helpScroll - scaledDelta(0.03f);
    // Fire returns to whichever state opened help.
    if ( keyFire && !prevKeyFire )
      gameState = stateBeforeHelp;
  }

  /** Graph rendering in the help menu */
  public final void renderHelp(Graphics graphics) {

    renderer3D.bindTarget(graphics, true, 0);
    renderer3D.clear(background);

    // Initialize a new transformation matrix
    transform.setIdentity();

    // Translate the camera
    transform.postTranslate(0f, 0f, 0f);
    // Rotate the camera
    if ( landscape )
      transform.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
	    
    renderer3D.setCamera(camera, transform);

    if ( texturesOn )
      keyLight.setIntensity(7.0f);
    else
      keyLight.setIntensity(1.0f);
    fillLight.setIntensity(3.0f);
    keyLight.setColor(lightColor);
    fillLight.setColor(lightColor);

    renderer3D.resetLights();
    renderer3D.addLight(keyLight, transform);
    renderer3D.addLight(fillLight, transform);

    transform.setIdentity();
    transform.postTranslate(0f, -0.4f, -1.0f);
    transform.postScale(0.01f, 0.01f, 0.01f);
    transform.postRotate( (float) (-stateTimer * 180f / Math.PI), 0f, 1f, 0f);

    // Each help page shows its own model: robot, sentinel, meanie.
    switch ( helpPage ) {
      case 0 : renderer3D.render(robotModel.morphMesh, transform); break;
      case 1 : renderer3D.render(sentinelModel.morphMesh, transform); break;
      case 2 : renderer3D.render(meanieModel.morphMesh, transform); break;
    }

    renderer3D.releaseTarget();
    // The page text is chosen by key "Help1" to "Help3" and starts at mid-screen plus the scroll
    // offset.
    drawText(0.0f, 0.5f + helpScroll, localize("Help" + (helpPage + 1)), fontImage, graphics);

    // A 16-pixel black band is cleared for the hint, so scrolled text never overlaps it.
    graphics.setColor(0, 0, 0);
    // In landscape, the band is the left pixel column strip, which is the logical bottom once the
    // screen is rotated.
    if ( !landscape )
      graphics.fillRect(0, screenHeight - 16, screenWidth, 16);
    else
      graphics.fillRect(0, 0, 16, screenHeight);
    drawTextCentered(0.5f, 0.97f, localize("HelpHint"), fontSelectedImage, graphics);
  }

  // -----------------------------------------------------------------------------
  // CREDITS STATE

  /** Stops all playing sound and enter credits */
  public final void enterCredits() {
    // Sounds from the previous screen are stopped before the credits.
    stopSound(absorbSound);
    stopSound(meanieSound);
    stopSound(hyperspaceSound);
    gameState = 8;
  }

  /** Returns to the title if fire key is pressed while showing the credits */
  public final void handleCreditsInput() {
    // Credits return to the title screen.
    if ( keyFire && !prevKeyFire )
      enterTitle();
  }

  /** Draws the moving background and the credits text */
  public final void renderCredits(Graphics graphics) {

    graphics.setColor(0, 0, 0);

    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // The credits background scrolls twice as fast as the title, one image height per 1000 ms.
    float m = 1000.0f; // 1 sec
    int countW = 3 + screenWidth / titleBgImage.getWidth(), countH = 3 + screenHeight / titleBgImage.getHeight();
    for (int i = 0; i < countW; i++)
      for (int j = 0; j < countH; j++)
        drawImageCentered(i * ( (float) (titleBgImage.getWidth()) / (float) (screenWidth)), (j - 1) * ( (float) (titleBgImage.getHeight()) / (float) (screenHeight)) + (gameTime % m) * ( (float) (titleBgImage.getHeight()) / (float) (screenHeight) / m), titleBgImage, graphics);

    // The credits text starts near the top at the left edge; drawText wraps lines at the screen
    // edge.
    drawText(0.0f, 0.1f, localize("Credits"), fontImage, graphics);
  }
}
