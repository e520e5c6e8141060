/*
 * Runs a side-scrolling platform game on a phone canvas: mainLoop repeats reading the key bits,
 * advancing a mode-based state machine in updateState, drawing the matching screen in drawScreen,
 * then sleeping to a fixed frame time. Key events only set bits in keyMask, which the loop copies
 * into keyBits once per frame for keyHeld to test. Tuning, text and graphics come from property
 * files and binary resources, and initStage copies each stage's templates into working arrays so a
 * restart undoes pickups, kills and used triggers. All drawing goes to an off-screen back buffer,
 * with scrolled tiles cached in a second level buffer, and only repaintNow puts a frame on screen.
 * The sound setting, stage, lives and a ten-entry hi-score table persist in one 512-byte record.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state sits in static fields shared by every method; the instance fields hold the
 * hi-score lists, record store, lives, menu text, sound players and sound flag. Actor index 0 is
 * the player, and indices 1 and up are the enemies, in the order of their 6-byte entries in
 * enemies.
 */
public class GameCanvas extends Canvas {
    /**
     * Two lower-case letters taken from the device locale, or empty when the property is missing
     * or shorter than two characters; loadTextBundle uses it to pick the text file.
     */
    public static String locale;
    /**
     * Localized strings and string arrays looked up by key, for menus, hints, messages and intro
     * lines.
     */
    public static PropertyFile textBundle;
    /**
     * Game and stage tuning read from data.txt under var.* and map<N>.* keys.
     */
    public static PropertyFile props;
    /** True when there is no usable saved record yet. */
    public static boolean saveMissing = false;

    /**
     * Ten hi-score names, index 0 the best, kept in step with scores and written by saveRecord.
     */
    public String[] nicks;
    /**
     * Ten hi-score values as decimal strings, sorted high to low; they are parsed with
     * Integer.parseInt whenever they are compared with score.
     */
    public String[] scores;

    /** RMS. */
    public RecordStore recordStore = null;

    /** Current count of lives / continues left. */
    public byte lives;

    /** Size of the map tile buffer, in tiles. */
    public static int screenTilesX;
    public static int screenTilesY;

    /**
     * Off-screen copy of the visible tiles plus extraTiles on each axis, with tile (viewTileX0,
     * viewTileY0) at its origin. It is allocated once in mode 6 and reused for later stages.
     */
    public static Image levelBuffer;
    /**
     * Bottom panel image; drawHud redraws it only on frames without a tile shift, and it is
     * blitted below the map on every frame.
     */
    public static Image hudImage;

    /**
     * First map column and row in view, computed from the camera in drawMap and clamped to 0.
     */
    public static int viewTileX0;
    public static int viewTileY0;
    /**
     * Tile column and row that levelBuffer currently starts at. A negative value makes drawMap
     * redraw the whole buffer, and initStage forces that by storing -10.
     */
    public static int drawnTileX;
    public static int drawnTileY;
    /**
     * Last map column and row drawn, including the extra tiles, clamped to the map's last index.
     */
    public static int viewTileX1;
    public static int viewTileY1;
    /**
     * Tiles buffered beyond the view on each axis; mainLoop sets both to 1, and they size
     * backBuffer, levelBuffer and the drawn range.
     */
    public static int extraTilesX;
    public static int extraTilesY;

    /** Current UI mode. */
    public static int mode = -1;

    /** Selected menu row. */
    public static int menuIndex;

    /** Index of level being played (0 is first). */
    public static int stage;

    /** Current player score. */
    public static int score;

    /** Total number of levels. */
    public static int maxStage;

    /** Index of the first boss stage. */
    public static int firstBoss;

    /**
     * When set, the exit trigger stays shut while the last enemy entry, scored as the boss, still
     * has energy above 0.
     */
    public static boolean killBossRequired;

    /** Loading progress, in frames. */
    public static int frameTicks = 0;

    /**
     * Menu-background particle positions; an x of 0 marks a slot to be respawned above the screen.
     */
    public static short[] rainX;
    public static short[] rainY;
    /**
     * Shared generator for the particle positions.
     */
    public static Random random;

    /**
     * Menu labels: 0-4 the main menu, 5 and 6 the sound on/off suffixes, 7-9 the continue menu,
     * 10-11 the pause menu.
     */
    public String[] menuText;

    /**
     * Line count of the current stage's intro array and the line on screen; mode 7 steps from one
     * to the next.
     */
    public static int introLineCount;
    public static int introLineIndex;

    // Some consts for tweaking the layout
    public static int titleY;
    /**
     * Top of the first menu row, computed in mainLoop so that five rows fit above the bottom edge.
     */
    public static int menuY;
    /**
     * Y of the stage-loading dialog: the menu top on screens taller than 140 pixels, otherwise an
     * eighth of the height.
     */
    public static int stageLabelY;
    /**
     * Pixel pitch between menu rows; each box is drawn 3 pixels shorter so that rows stay apart.
     */
    public static int rowHeight;

    /** Set while a confirmed menu row is redrawn. */
    public static boolean rowConfirmed;

    /** Text of instructions page, one string-element per line. */
    public static String[] helpLines;

    /** First visible index in helpLines, for scrolling. */
    public static int helpScroll = 0;

    /** Wrap width of the instruction text. */
    public static int helpWrapWidth;

    /** Size of a map tile. */
    public static int tileWidth;
    public static int tileHeight;

    /** Number of map tiles on this map along x and y-axis. */
    public static int mapTilesX;
    public static int mapTilesY;

    /** Map layers, indexed [row][column]. */
    public static byte[][] fgTiles;
    /**
     * Second tile layer. isSolidAt tests both layers, and drawTileAt paints this one after
     * fgTiles.
     */
    public static byte[][] bgTiles;

    /** Tiles where character can walk on / climb on / trigger killState on. */
    public static byte[] hBlockTiles;
    public static byte[] vBlockTiles;
    public static byte[] stairTiles;
    public static byte[] killTiles;

    /**
     * Added to death pose 21 when the player dies on a kill tile, so a stage can show another pose
     * from deadStates.
     */
    public static int killState;

    /** killRow: if char is on that row or below, it's potentially falling down infinitely. */
    public static int killRow;

    /** Current view window offset from map's left top corner. */
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera position that scrollCamera eases toward each frame, clamped to 0 or below like
     * cameraX and cameraY.
     */
    public static int targetCameraX;
    public static int targetCameraY;

    /** Offset from the char's Y coordinate (which is the center of the sprite) to the bottom line: used to scroll windows and check collisions. */
    public static int mapCharOffY;

    /** Char's position, and state (pose, what he does) */
    public static int[] actorX = new int[20];
    /**
     * Per-actor arrays with 20 slots: slot 0 for the player and slots 1 and up for enemies, so a
     * stage holds at most 19 enemies. Positions are map pixels at the sprite center.
     */
    public static int[] actorY = new int[20];
    /**
     * Tick when the player last stood on ground; a jump or drop lasting more than fallT ticks past
     * it becomes fall state 2, which kills on landing.
     */
    public static int[] airStartTick = new int[20];
    /**
     * Pose codes from the state arrays below; the value also indexes charImageIdx or enemyImageIdx
     * to pick the sprite frame.
     */
    public static byte[] actorState = new byte[20];
    /**
     * Per-frame movement in pixels. Physics applies only the player's; enemies move by enemyVX
     * directly.
     */
    public static int[] actorVelX = new int[20];
    public static int[] actorVelY = new int[20];

    /** Bullet offsets per pose group. */
    public static byte[] shootOffY = new byte[20];
    /** Starting location data from map file. */
    public static int startX;
    /**
     * Player spawn in map pixels from the stage properties: x at the left edge of the column, y
     * half a tile above the row's top.
     */
    public static int startY;
    public static byte startState;
    /**
     * Odd states face and move toward increasing x and even states toward decreasing x: walking
     * uses 5/7 with +walkVX and 6/8 with -walkVX, and fireFacing shoots toward +x for poses in
     * this array.
     */
    public static final byte[] leftStates = { 3, 5, 7, 9, 11, 13, 15, 17 };
    public static final byte[] rightStates = { 4, 6, 8, 10, 12, 14, 16, 18 };
    /**
     * Pose groups tested by stateMatches. The two codes of a pair alternate from frame to frame to
     * animate; 19 and 20 are the climbing frames, and 0 is the pose set after a door.
     */
    public static final byte[] idleStates = { 3, 4 };
    public static final byte[] walkStates = { 5, 6, 7, 8 };
    public static final byte[] jumpStates = { 11, 12, 13, 14 };
    public static final byte[] fallStates = { 2 };
    public static final byte[] climbStates = { 9, 10 };
    public static final byte[] hurtStates = { 17, 18 };
    public static final byte[] deadStates = { 21, 22, 23 };
    /**
     * State lists from data.txt: jumpAllowed permits both jumping and lowering into the climb
     * pose, and fireAllowed permits shooting and also narrows the hit box in actorHitsRect.
     */
    public static byte[] jumpAllowed;
    public static byte[] fireAllowed;

    /**
     * Sprite frame index for each player state and each enemy state.
     */
    public static byte[] charImageIdx;
    public static byte[] enemyImageIdx;
    /**
     * One entry per enemy type, 1 if that type may shoot; its length also sets the number of rows
     * in actorImages.
     */
    public static byte[] shootEnemies;
    /**
     * Working copy of enemyTiles with 6 bytes per enemy: behaviour (0 or 2), type, patrol range,
     * energy, start column, start row. Shots lower the energy byte here.
     */
    public static byte[] enemies;
    /**
     * Stage template for enemies, left unchanged so that initStage can restore it.
     */
    public static byte[] enemyTiles;

    // Movement tuning from the properties
    public static boolean walkFromStairs;
    /**
     * Pixels per frame for player walking and for enemy patrol.
     */
    public static int walkVX;
    public static int enemyVX;
    public static int walkT;
    /**
     * Ticks of air time after which a jump or drop turns into fall state 2, which kills on
     * landing.
     */
    public static int fallT;
    public static int fallMaxT;
    /**
     * Horizontal launch speed and top air-control speed of a jump. jumpVY is the upward speed
     * before the bonus of three per point of stats[3].
     */
    public static int jumpVX;
    public static int jumpVY;
    /**
     * Pixels per frame on stairs: stairVY1 going up, stairVY2 going down.
     */
    public static int stairVY1;
    public static int stairVY2;

    /** Vertical acceleration per frame. */
    public static int gravity;
    /**
     * Sprite index for each stat number, used for map items and HUD icons.
     */
    public static byte[] itemImageIdx;
    /**
     * Cap on keys held across stats 6-9; the pickup loop in updateGame enforces it.
     */
    public static byte maxKeys;
    /**
     * Working copy of itemsRaw as triples of column, row and stat number; the stat becomes -1 once
     * the item is picked up.
     */
    public static byte[] items;
    public static byte[] itemsRaw;
    /**
     * Stat numbers shown with their icons in the HUD.
     */
    public static byte[] showStats;
    /**
     * Stat number that receives one extra point at stage start, or 0 for none.
     */
    public static byte initKey;
    /**
     * Player stats by number: 0 energy, 1 ammo, 2 force field, 3 jump boost, 5 remaining time, 6-9
     * keys, 10 lives left. initStage rebuilds them from statIni.
     */
    public static byte[] stats = new byte[20];
    /**
     * Start value, cap and pickup increment for each stat, read from data.txt.
     */
    public static byte[] statIni;
    public static byte[] statMax;
    public static byte[] statInc;

    /**
     * Working copy of specialTiles with 8 bytes per trigger: type (0 hint, 1 door, 2 exit, -1
     * used), three parameters, then column, row, width and height in tiles.
     */
    public static byte[] specialTriggers;
    public static byte[] specialTiles;

    /** How fast the shot is going after shooting. */
    public static int bulletVX;

    /** Range of a shot. */
    public static int fireRange;

    /** Energy taken from enemy. */
    public static int bulletDamage;

    /** Energy removed when falling onto kill tiles. */
    public static int killDamage;

    /**
     * Each shot's coordinates and state that defines how to process it.<br>
     * 0-index of actor who shot, 1-damage, 2-dist left (counts down, negative while fading out), 3-x, 4-y, 5-dx, 6-dy.
     */
    public static Vector shots;
    /**
     * Tick of each actor's last shot, used for the refire delay in fireShot.
     */
    public static int[] lastShotTick = new int[20]; // 0-player, 1...i-enemies
    /**
     * Menu images from intro.bin: 0 the particle, 1 and 2 the title, 3 drawn above the menu while
     * loading, 4 the stage screen, 5 and 6 the images beside the intro text.
     */
    public static Image[] uiImages = new Image[10];
    /**
     * Tile images from t.bin, indexed by tile byte, with 100 slots.
     */
    public static Image[] tileImages;
    /**
     * Shared sprites from common.bin: 0 and 1 the shot and fading shot, 2-5 dialog corners, 6 and
     * 7 dialog arrows, 17 drawn for enemies whose frame index is 4, plus item icons.
     */
    public static Image[] spriteImages = new Image[20];
    /**
     * Frames per actor type: row 0 for the player and the other rows for enemy types, loaded from
     * char0.bin to char6.bin.
     */
    public static Image[][] actorImages;
    /**
     * Copy of keyMask taken at the start of each frame; keyHeld tests this copy.
     */
    public static int keyBits;
    /**
     * Tick of the last accepted menu input or door use. shouldUpdate, the pause-loop skip in
     * mainLoop and the door cooldown all read it.
     */
    public static int lastTriggerTick;
    /**
     * Reference times in milliseconds for frameDelay.
     */
    public static long lastFrameTime;
    public static long frameNow;
    /**
     * Main-loop frame counter that drives animation, timers and refire delays.
     */
    public static int tick = 0;
    /**
     * Frame number last passed to paintBackground; it is set to the final loading frame when the
     * menu starts.
     */
    public static int lastRedrawTick = 0;
    /**
     * Incremented every 44 ticks. Its parity switches the HUD view, and the time warning sets it
     * to 1.
     */
    public static int blinkCounter = 0;
    /**
     * Graphics of backBuffer, the whole-screen image.
     */
    public static Graphics screenGraphics;
    /**
     * Graphics of levelBuffer.
     */
    public static Graphics mapGraphics;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Size of the map view: the full width, and the height less the HUD.
     */
    public static int viewWidth;
    public static int viewHeight;
    public static int hudHeight;
    /**
     * Colors packed as 0xRRGGBB by rgb; colorDarkRed, for example, is 0xC80000.
     */
    public static final int colorWhite = rgb(255, 255, 255);
    public static final int colorRed = rgb(255, 0, 0);
    public static final int colorDarkRed = rgb(200, 0, 0);
    public static final int colorMaroon = rgb(100, 0, 0);
    public static final int colorMidRed = rgb(150, 0, 0);
    public static final int colorBrightRed = rgb(250, 0, 0);

    /** Custom font. */
    public static boolean useFontImage;
    /**
     * Bitmap font made of 9x9 cells, 13 per row, in the order of fontCharMap.
     */
    public static Image fontImage;
    /**
     * Characters the bitmap font holds: index i sits at cell column i % 13 and row i / 13. Any
     * other character is drawn as a 5-pixel gap.
     */
    public static final String fontCharMap = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.!?:/*#& <%";
    public static final int fontCharCount = fontCharMap.length();

    /**
     * Extra pixels between bitmap characters, (screenWidth - 40) / 100: 0 below 140 pixels, 1 at
     * 176, 2 at 240.
     */
    public static int fontSpacing;

    /** Player nickname typed after new HiScore is achieved. */
    public static String nameInput;

    /** The name entry's letters; the last two places stand for delete and done. */
    public static final String nameCharMap = "ABCDEFGHIJKLMNOPQRSTUVWXYZ<%";

    /** 0-25 for letters of the alphabet, 26 for delete, 27 for done. */
    public static int nameCursor = 0;

    /**
     * Most letters accepted in a hi-score name.
     */
    public static int nameMaxLen = 6;
    /**
     * Sound players by song index: 0 plays in menus, 1 during gameplay, 2 on death and 3 on stage
     * clear.
     */
    public Player[] players = new Player[5];
    /**
     * Sound setting, saved in byte 0 of the record; while it is false, playSong and stopSong
     * return at once.
     */
    public boolean soundOn;
    public static int currentSong = -1;
    public int drawTileCount;
    /**
     * paint draws only while this is false, which repaintNow arranges around its synchronous
     * repaint.
     */
    public static boolean repaintEnabled = true;
    public static Command softKeyLeft = null;
    public static Command softKeyRight = null;

    /** Virtual pressed-keys bit array. */
    public static int keyMask;

    /**
     * Whole-screen image that all drawing goes to; drawMap also uses it as scratch space when it
     * shifts levelBuffer.
     */
    private static Image backBuffer;

    // Cheater section
    public static final int[] cheatCode = { Canvas.KEY_POUND,
            Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_STAR };
    /**
     * Position reached in cheatCode. Once cheatActive is set, the next gameplay frame with the
     * player alive clears the stage and resets score to 0.
     */
    public static int cheatIndex = 0;
    public static boolean cheatActive = false;

    /** Main loop; game state machine, render. */
    public void mainLoop() {
        // Keeps only the language part, so "en-US" becomes "en".
        locale = System.getProperty("microedition.locale");
        locale = (locale == null || locale.length() < 2) ? ""
                : locale.substring(0, 2).toLowerCase();

        loadTextBundle(locale);

        // A missing data.txt ends the application, since every constant below comes from it.
        try {
            props = new PropertyFile("data.txt");
        } catch (Exception ex) {
            System.out.println("data.txt not found");
            exitApplication();
        }

        // Without valid game properties the loop never starts and the method returns.
        if (!loadGameProps()) {
            return;
        }

        // Measure the screen
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Height of the bottom HUD element, with inventory items
        hudHeight = (screenHeight - 120) / 20 + 15;
        viewWidth = screenWidth;
        viewHeight = screenHeight - hudHeight;

        // Shooting range
        fireRange = screenWidth * 7 / 10;

        // One extra buffered tile in each direction
        extraTilesX = 1;
        extraTilesY = 1;

        // Initialize back buffer
        screenGraphics = createBackBuffer();
        // The back buffer above is sized with tileWidth, so it has to follow loadGameProps; this
        // record check then decides between reading the save and writing defaults.
        saveMissing = isSaveMissing();

        // A usable record is read; otherwise defaults are written.
        if (!saveMissing) {
            loadSave();
        } else {
            // New record - save default values
            soundOn = true;
            stage = 0;
            lives = 2; // 3 lives at first
            // The default hi-score table comes from the bundle's nicks and scores arrays, which
            // need ten entries each because saveRecord writes ten.
            this.nicks = textBundle.getStringArray("nicks");
            this.scores = textBundle.getStringArray("scores");
            saveRecord();
        }

        titleY = screenHeight / 24 + 1;
        rowHeight = 17;
        // For a 208-pixel screen this gives 208 - 85 - 6 = 117, leaving room for five 17-pixel
        // rows and a margin of screenHeight / 32.
        menuY = screenHeight - (rowHeight * 5)
                - ((screenHeight > 140) ? screenHeight / 32 : 1);
        stageLabelY = (screenHeight <= 140) ? screenHeight / 8 : menuY;

        // Create global instances
        random = new Random();
        menuText = textBundle.getStringArray("menu");
        loadIntroImages();
        setMode(0);

        // Each frame reads keys, updates, draws, then waits. Exceptions are caught separately, so
        // a failing update still draws and the loop keeps running.
        while (true) { // Main game loop
            keyBits = getKeys();

            try {
                updateState();
            } catch (Exception e) {
                System.out.println("ex process: " + e.getMessage());
                System.out.println("mode: " + mode);
            }

            try {
                drawScreen();
            } catch (Exception e) {
                System.out.println("ex draw: " + e.getMessage());
                System.out.println("mode: " + mode);
            }

            // Main-menu frames last 100 ms and all others 90 ms.
            frameDelay((mode == 1) ? 100 : 90);
            // In the pause menu, tick stops advancing once more than 6 ticks have passed since the
            // last accepted input, which leaves shouldUpdate ready to take the next key at once.
            if (mode == 51 && Math.abs(tick - lastTriggerTick) > 6)
                continue;

            tick++;
            // blinkCounter changes every 44 frames, about 4 seconds at 90 ms per frame.
            if (tick % 44 == 0) {
                blinkCounter++;
            }
        } // end of UI loop
    }

    /** Load intro images and allocate the falling particle positions. */
    public void loadIntroImages() {
        // Images load only on the first call. Later calls just reallocate the particles, one per 7
        // pixels of width (25 at 176).
        if (uiImages == null || uiImages[0] == null) {
            uiImages = new Image[10];
            loadImages(uiImages, "/intro.bin");
        }

        rainX = new short[screenWidth / 7];
        rainY = new short[screenWidth / 7];
    }

    /** Clean up and go to another UI mode. */
    public void setMode(int newMode) {
        // Clearing keys stops a key held in one mode from acting in the next, and the GC request
        // frees what the old mode dropped.
        clearKeys();
        System.gc();
        mode = newMode;
    }

    /** Delay app long enough to reach the given delay. */
    public void frameDelay(long delay) {
        // Sleeps only for the part of the delay the frame has not used: a 30 ms frame with delay
        // 90 sleeps 60 ms, and a 120 ms frame does not sleep. The reference is reset afterwards,
        // so a long frame does not shorten the next one.
        frameNow = System.currentTimeMillis();

        if (frameNow < lastFrameTime + delay) {
            try {
                Thread.sleep((lastFrameTime + delay) - frameNow);
            } catch (Exception ignore) {
            }
        }

        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Called when the canvas is hidden. Held key bits are dropped, and gameplay switches to the
     * pause menu.
     */
    public void hideNotify() {
        clearKeys();

        if (mode == 50) {
            openPauseMenu();
        }
    }

    /**
     * Mode 51 keeps the last game frame on screen because drawScreen does not repaint the
     * background for it; music stays off until Continue restarts song 1.
     */
    public void openPauseMenu() {
        setMode(51);
        stopAllSongs();
    }

    public void exitApplication() {
        stopAllSongs();
        GameMidlet.getInstance().quit();
    }

    // ------ Update states: process user keys, move speed to coordinates
    // Key bits: 16-19 left/up/right/down, 20 fire, 0-9 number keys
    public void updateState() {
        // Modes: 0 loading, 1 main menu, 2 hi-score view, 3 help, 4 continue menu, 5 intro setup,
        // 6 stage load, 7 intro text, 8 hi-score check, 9 name entry, 50 gameplay, 51 pause.
        switch (mode) {
        case 0:
            // Load resources step by step, redrawing the progress. Frame 1
            advanceTime(1);

            // If the font is missing, the method returns while still in mode 0, so the next frame
            // tries again with the loading counter advanced.
            try {
                fontImage = Image.createImage("/font.png");
            } catch (Exception e) {
                System.out.println("Font image not found");
                return;
            }

            fontSpacing = (screenWidth - 40) / 100;
            useFontImage = true;

            advanceTime(1); // Frame 2

            // On a 176-pixel screen the help text is 176 - (176 - 96) / 5 = 160 pixels wide.
            helpWrapWidth = screenWidth - (screenWidth - 96) / 5;
            // The two escaped line breaks leave a blank line after the title, because wrapText
            // turns each into a break.
            helpLines = wrapText(textBundle.getString("instr.title") + "\\n\\n"
                    + textBundle.getString("instr.text"), helpWrapWidth);

            advanceTime(1); // Frame 3

            idleHook();
            loadImages(spriteImages, "/common.bin");
            // Needs shootEnemies from loadGameProps to size actorImages.
            loadCharImages(stage);

            tileImages = new Image[100];
            loadImages(tileImages, "/t.bin");

            playSong(0, true);

            // Runs the progress counter up to frame 160 from wherever loading left it, so the menu
            // rows finish appearing.
            int limit = 8 * 20;
            for (int current = frameTicks; current < limit; current++) {
                advanceTime(1);
            }

            lastRedrawTick = frameTicks;
            // Starting tick well above lastTriggerTick lets shouldUpdate accept the first menu
            // key.
            tick = frameTicks * 10;
            menuIndex = 0;
            setMode(1);
            break;

        case 4:
        case 1:
        case 51:
            // Menu input is taken at most once per 3 ticks and only while some key is held; up and
            // down wrap around the row count.
            if (!shouldUpdate(3))
                break;
            if (keyHeld(17)) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItemCount(mode) - 1;
                }
            } else if (keyHeld(19)) {
                menuIndex++;
                if (menuIndex >= menuItemCount(mode)) {
                    menuIndex = 0;
                }
            }

            // Each menu waits for fire to be released before acting, so the same press does not
            // also confirm the next screen.
            if (mode == 1 && keyHeld(20)) {
                waitKeysReleased();

                switch (menuIndex) {
                case 0: // NEW GAME
                    // Stage 0 means no progress was saved, so a new game starts at once; otherwise
                    // the continue menu offers to resume.
                    if (stage == 0) {
                        stage = 0;
                        score = 0;
                        lives = 2; // 3 lives
                        setMode(5);
                    } else {
                        menuIndex = 0;
                        setMode(4);
                        paintBackground(lastRedrawTick);
                    }
                    break;
                case 1: // SOUND
                    // Order matters here: stopSong does nothing once soundOn is false, and
                    // playSong does nothing until it is true.
                    if (soundOn) {
                        stopAllSongs();
                    }

                    soundOn = !soundOn;

                    if (soundOn) {
                        playSong(0, true);
                    }
                    break;
                case 2: // HI-SCORES
                    tick = 0;
                    setMode(2);
                    paintBackground(lastRedrawTick);
                    break;
                case 3: // HELP
                    helpScroll = 0;
                    setMode(3);
                    refreshBackground();
                    break;
                case 4: // EXIT
                    // Shows the pressed row before the application ends.
                    drawScreen();
                    repaintNow();
                    saveRecord();
                    exitApplication();
                    break;
                }
            } else if (mode == 4 && keyHeld(20)) {
                waitKeysReleased();

                switch (menuIndex) {
                case 0: // CONTINUE
                    setMode(5);
                    break;
                case 1: // NEW GAME
                    stage = 0;
                    score = 0;
                    lives = 2; // 3 lives
                    setMode(5);
                    break;
                case 2: // EXIT
                    menuIndex = 0;
                    setMode(1);
                    playSong(0, true);
                    paintBackground(lastRedrawTick);
                    break;
                }
            } else if (mode == 51 && keyHeld(20)) {
                waitKeysReleased();

                switch (menuIndex) {
                case 0: // CONTINUE
                    setMode(50);
                    playSong(1, true);
                    break;
                case 1: // EXIT
                    // Saving here stores the current stage and lives, so Continue from the main
                    // menu later restarts this stage from its beginning.
                    saveRecord();
                    paintBackground(lastRedrawTick);
                    setMode(1);
                    playSong(0, true);
                    break;
                }
            }
            clearKeys();
            break;

        case 2: // Show hiscore
            // Any key accepted after 3 ticks returns to the main menu; drawScreen draws the table
            // itself.
            if (!shouldUpdate(3)) {
                break;
            }

            paintBackground(lastRedrawTick);
            setMode(1);
            break;

        case 3: // Show help, 1 key to scroll
            // Up and down scroll one line at a time between 0 and helpLines.length - 7, the last
            // full page of seven lines; any other key leaves.
            if (!shouldUpdate(1))
                break;

            boolean up = keyHeld(17);
            boolean down = keyHeld(19);

            if (up || down) {
                if (up) {
                    if (helpScroll > 0) {
                        helpScroll--;
                    }
                } else if (down && helpScroll < helpLines.length - 7) {
                    helpScroll++;
                }
            } else if (keyBits != 0) {
                paintBackground(lastRedrawTick);
                setMode(1);
            }

            break;

        case 5: // Intro screen
            // Intro arrays are keyed from 1, so stage 0 uses intro1.
            String introProp = "intro" + (stage + 1);
            introLineCount = textBundle.getStringArray(introProp).length;
            introLineIndex = 0;
            setMode(7);
            break;

        case 6: // Load game-play images
            // Shows the loading dialog before the slow stage load below.
            repaintNow();
            loadStageProps(stage);
            initStage(stage);

            // The level buffer depends only on view and tile size, so it is made once: a 176-pixel
            // view with 16-pixel tiles gives 11 + 1 + 1 = 13 columns, 208 pixels.
            if (levelBuffer == null) {
                screenTilesX = (viewWidth / tileWidth) + 1 + extraTilesX;
                screenTilesY = (viewHeight / tileHeight) + 1 + extraTilesY;
                levelBuffer = Image.createImage(screenTilesX * tileWidth,
                        screenTilesY * tileHeight);

                mapGraphics = levelBuffer.getGraphics();
            }

            setMode(50);
            playSong(1, true);
            break;

        case 7: // Level intro
            // Each accepted key shows the next intro line, after waiting for every key to be
            // released.
            if (!shouldUpdate(2))
                break;

            while (getKeys() != 0) {
                try {
                    Thread.sleep(10);
                } catch (Exception ignore) {
                }
            }

            introLineIndex++;

            if (introLineIndex >= introLineCount) {
                // After the last stage is cleared, stage equals maxStage; its intro lines are
                // shown and then gameOver runs instead of a stage load.
                if (stage >= maxStage) {
                    gameOver();
                } else {
                    setMode(6);
                }
            }

            break;

        case 8: // Hi-score
            drawScreen();
            repaintNow();

            // scores[9] is the lowest kept score, and only a higher score opens name entry.
            if (score > Integer.parseInt(scores[9])) {
                // New hi-score; input letters
                nameInput = "";
                setMode(9);
                playSong(0, true);
            } else {
                paintBackground(lastRedrawTick);
                setMode(1);
                playSong(0, true);
            }

            break;

        case 9:
            // The cursor indexes nameCharMap: 0-25 are letters in rows of 8, 26 is delete and 27
            // is done. Right and left step by one with wrap-around.
            if (!shouldUpdate(3))
                break;

            // Keypad navigation: 2,4,6,8 with wrapping
            if (keyHeld(18)) {
                nameCursor++;
                if (nameCursor == nameCharMap.length()) {
                    nameCursor = 0;
                }
            } else if (keyHeld(16)) {
                nameCursor--;
                if (nameCursor < 0) {
                    nameCursor = nameCharMap.length() - 1;
                }
            } else if (keyHeld(19)) {
                // On DONE: wrap to the top
                if (nameCursor == nameCharMap.length() - 1) {
                    nameCursor = 0;
                    // On DELETE: move to DONE
                } else if (nameCursor == nameCharMap.length() - 2) {
                    nameCursor++;
                } else if (nameCursor + 8 >= nameCharMap.length() - 1) {
                    nameCursor = nameCharMap.length() - 2;
                } else {
                    nameCursor += 8;
                }
            } else if (keyHeld(17)) {
                // Up from the first row jumps to the bottom: 0-3 add 24 (3 reaches 27, done), and
                // 4-7 add 16 to land on 20-23. Delete and done move up to 18 and 19.
                if (nameCursor - 8 < 0) {
                    if (nameCursor + 24 < nameCharMap.length()) {
                        nameCursor += 24;
                    } else {
                        nameCursor += 16; // Wrap to the last letter row
                    }
                } else {
                    nameCursor -= 8;
                }
            } else if (keyHeld(20)) {
                int len = nameInput.length();

                // Letters are ignored once the name holds nameMaxLen characters, but delete and
                // done still work.
                if (nameCursor < nameCharMap.length() - 2
                        && len >= nameMaxLen) {
                    return;
                }

                // Delete char
                if (nameCursor == nameCharMap.length() - 2) {
                    if (len > 0) {
                        nameInput = nameInput.substring(0, len - 1);
                    }
                }

                // Done: save in hi-scores
                else if (nameCursor == nameCharMap.length() - 1) {
                    // Walks up from the bottom while the entry above is lower. With a table of
                    // 100, 90, ... and a score of 95 it stops at i = 1; entries 1-8 then move down
                    // a place, and the last one drops out.
                    int i = 10;
                    while (Integer.parseInt(scores[i - 1]) < score) {
                        i--;
                        if (i == 0)
                            break;
                    }
                    for (int j = 9; j > i; j--) {
                        nicks[j] = nicks[j - 1];
                        scores[j] = scores[j - 1];
                    }
                    // i stays 10 only when scores[9] is not lower than score, a case mode 8 has
                    // already excluded.
                    if (i != 10) {
                        nicks[i] = nameInput;
                        scores[i] = "" + score;
                    }
                    saveRecord();

                    paintBackground(lastRedrawTick);
                    setMode(1); // MAIN
                } else {
                    nameInput = nameInput
                            + nameCharMap.charAt(nameCursor);
                }
            }
            break;

        case 50: // Game-play
            updateGame();
            break;
        }
    }

    /**
     * Allocates the frame table once, sized from shootEnemies, then loads the seven files
     * char0.bin to char6.bin whatever the stage. Any failure is swallowed and leaves the remaining
     * rows empty.
     */
    public void loadCharImages(int stage) {
        try {
            advanceTime(1);

            if (actorImages == null) {
                // +1 means [0] for player
                actorImages = new Image[1 + shootEnemies.length][20];
            }

            for (int i = 0; i < 7; i++) {
                loadImages(actorImages[i], "/char" + i + ".bin");
            }
        }

        catch (Exception ignore) {
        }
    }

    /**
     * Rows per menu: 5 for the main menu, 3 for the continue menu, and 2 otherwise, which is the
     * pause menu.
     */
    public int menuItemCount(int menu) {
        if (menu == 1)
            return 5;
        if (menu == 4)
            return 3;
        return 2;
    }

    /**
     * Update counter for firing limiters, and ignore auto-fire keypressings.
     *
     * @param deltaFrames
     *            Minimal count of main loop ticks since the latest processing of
     *            fired-keys.
     */
    public boolean shouldUpdate(int deltaFrames) {
        // Refuses while no key is held, so idle frames never use up the delay. Otherwise it
        // accepts once at least deltaFrames ticks have passed since the last accepted input, and
        // restarts the wait.
        if (keyBits == 0)
            return false;
        if (Math.abs(tick - lastTriggerTick) >= deltaFrames) {
            lastTriggerTick = tick;
            return true;
        }

        return false;
    }

    /**
     * Redraws while fire is still down so the chosen row shows its pressed color, then polls every
     * 10 ms until fire is released. keyBits is re-read here because the main loop is blocked
     * meanwhile.
     */
    public void waitKeysReleased() {
        rowConfirmed = true;
        drawScreen();
        repaintNow();
        rowConfirmed = false;

        while (keyHeld(20)) {
            keyBits = getKeys();
            try {
                Thread.sleep(10);
            } catch (Exception ignore) {
            }
        }

        clearKeys();
    }

    /** Move bullets; animate character, check if fallen to hole or abyss. */
    public void updateGame() {
        // Key 0 and the two device keys that keyHeld also counts as fire open the pause menu. This
        // test comes first, so those keys never fire during play.
        if (keyHeld(0) || keyHeld(21) || keyHeld(22)) {
            openPauseMenu();
            return;
        }

        // Keypad 1-9 work as an eight-way pad: 1, 2, 3 hold up, 7, 8, 9 hold down, 1, 4, 7 one
        // side and 3, 6, 9 the other.
        boolean up = keyHeld(17) || keyHeld(1) || keyHeld(2)
                || keyHeld(3);
        boolean down = keyHeld(19) || keyHeld(7) || keyHeld(8)
                || keyHeld(9);
        boolean left = keyHeld(16) || keyHeld(1) || keyHeld(4)
                || keyHeld(7);
        boolean right = keyHeld(18) || keyHeld(3) || keyHeld(6)
                || keyHeld(9);

        // Offset to char's feet, used for 'if standing on a block' calculations
        int footOffset = actorHeight(0) / 2 + tileHeight / 2 + 2;
        // Stairs are probed at two heights, 6 pixels below the feet line and 8 pixels above it, so
        // the player counts as climbing while either probe meets a stair tile.
        boolean climbing = isSolidAt(actorX[0], actorY[0] + footOffset + 6,
                stairTiles)
                || isSolidAt(actorX[0], actorY[0] + footOffset - 8, stairTiles);
        // A stair just above the feet; when walkFromStairs is off, it keeps the player from
        // walking sideways off a stair.
        boolean stairAbove = isSolidAt(actorX[0], actorY[0] + footOffset - 2,
                stairTiles);

        // Up while off the stairs jumps toward the facing side: the side flag that matches the
        // current facing is forced on, so a jump from standing still goes forward.
        if (up && !climbing) {
            // Jump in the facing direction
            if (stateMatches(0, rightStates) && !right) {
                left = true;
            }
            if (stateMatches(0, leftStates) && !left) {
                right = true;
            }
        }

        // Count down the stage timer
        if (tick % 24 == 0) {
            // Time drops one unit every 24 ticks. At 0 it stays 0 and the frame ends here; on the
            // other ticks the dead-player branch below handles the timeout.
            if (--stats[5] < 0) {
                stats[5] = 0;
                return;
            }

            // Warns once at a quarter of the starting time, for example at 30 for a start of 120;
            // blinkCounter 1 switches the HUD to time and score.
            if (stats[5] == statIni[5] / 4) {
                blinkCounter = 1;
                showMessage(screenGraphics, textBundle.getString("game.timewarn"), 800);
            }
        }

        // Walking continues only while the side flag matching the facing is held, alternating
        // frames 6/8 or 5/7 each frame; anything else stops the player in the idle pose of the
        // same facing.
        if (stateMatches(0, walkStates)) {
            if (stateMatches(0, rightStates) && left) {
                actorState[0] = (actorState[0] == 6) ? (byte) 8 : (byte) 6;
                actorVelX[0] = -walkVX;
            } else if (stateMatches(0, leftStates) && right) {
                actorState[0] = (actorState[0] == 5) ? (byte) 7 : (byte) 5;
                actorVelX[0] = walkVX;
            } else {
                actorVelX[0] = 0;
                actorState[0] = stateMatches(0, rightStates) ? (byte) 4
                        : (byte) 3;
            }
        } else if (stateMatches(0, jumpStates)
                || (stateMatches(0, idleStates)
                        && actorVelY[0] > tileHeight / 2 - 1)) {
            // Airborne means a jump pose, or an idle pose falling at top speed. After fallT ticks
            // in the air the player drops straight down in state 2, which kills on landing; before
            // that the jump frames alternate.
            if (tick > airStartTick[0] + fallT) {
                actorVelX[0] = 0; // was enough falling straight down
                airStartTick[0] = tick;
                actorState[0] = 2;
            } else {
                // Falling down or jumping up
                if (stateMatches(0, rightStates)) {
                    actorState[0] = (actorState[0] == 12) ? (byte) 14
                            : (byte) 12;
                } else if (stateMatches(0, leftStates)) {
                    actorState[0] = (actorState[0] == 11) ? (byte) 13
                            : (byte) 11;
                }
            }
        } else if (stateMatches(0, hurtStates)) {
            // Finish the hurling animation
            if (stateMatches(0, leftStates)) {
                // Hurt recoil from enemy contact: the speed of -7 or 7 moves one step toward 0 per
                // frame, so the push lasts seven frames before the player returns to idle.
                if (++actorVelX[0] >= 0) {
                    actorState[0] = 3;
                    actorVelX[0] = 0;
                }
            } else {
                if (--actorVelX[0] <= 0) {
                    actorState[0] = 3;
                    actorVelX[0] = 0;
                }
            }
        }

        // On stairs, gravity and drift are off. Up or down snaps x to the tile center and moves by
        // stairVY1 or stairVY2, alternating climb frames 19 and 20.
        if (climbing) {
            actorVelX[0] = 0;
            actorVelY[0] = 0;

            if (!up && !down) {
                if (!left && !right) {
                    // A jump pose on stairs with no key held freezes as climb frame 19.
                    if (stateMatches(0, jumpStates)) {
                        actorState[0] = 19; // Frozen
                    }
                } else {
                    // Walking off the stairs sideways
                    if (!walkFromStairs && stairAbove) {
                        // Frozen
                    } else {
                        actorState[0] = left ? (byte) 6 : (byte) 5;
                        actorVelX[0] = left ? -walkVX : walkVX; // Left tip is negative
                    }
                }
            } else {
                actorX[0] = (actorX[0] / tileWidth) * tileWidth + tileWidth / 2;
                actorY[0] += up ? -stairVY1 : stairVY2;

                actorState[0] = (actorState[0] == 19) ? (byte) 20
                        : (byte) 19; // Climb
            }
        } else if (stateMatches(0, climbStates)) {
            actorVelX[0] = 0;

            // In a climb pose, up or a side key stands the player up when nothing blocks above the
            // head, measured with frame charImageIdx[4]; if blocked, a side key only inches one
            // pixel.
            if (up || left || right) {
                int h = actorImages[0][charImageIdx[4]].getHeight();

                if (!isSolidAt(actorX[0], actorY[0] - h / 2, vBlockTiles)) {
                    actorState[0] = (actorState[0] == 10) ? (byte) 4
                            : (byte) 3; // Walking normally
                } else if (left || right) {
                    actorVelX[0] = left ? -1 : 1;
                }
            }
        } else if (stateMatches(0, jumpStates)) {
            // Air control while jumping
            if (tick % 2 == 0) {
                // Air control: every second tick the horizontal speed moves one step toward the
                // held side, up to jumpVX either way.
                if (left && actorVelX[0] > -jumpVX) {
                    actorVelX[0]--;
                }
                if (right && actorVelX[0] < jumpVX) {
                    actorVelX[0]++;
                }
            }
        } else if (!stateMatches(0, fallStates) && !stateMatches(0, hurtStates)) {
            // Reset jump fallT
            airStartTick[0] = tick;

            // On the ground and neither falling nor hurt: up jumps with jumpVY plus three per
            // point of stats[3] (jumpVY 10 and stats[3] 2 give -16), down lowers into climb pose 9
            // or 10, and a side key starts walking.
            if (up && stateMatches(0, jumpAllowed)) {
                if (left) {
                    actorState[0] = 12;
                    actorVelX[0] = -jumpVX;
                    actorVelY[0] = -jumpVY - stats[3] * 3;
                } else if (right) {
                    actorState[0] = 11;
                    actorVelX[0] = jumpVX;
                    actorVelY[0] = -jumpVY - stats[3] * 3;
                } else {
                    actorState[0] = stateMatches(0, rightStates) ? (byte) 12
                            : (byte) 11;
                    actorVelY[0] = -jumpVY - stats[3] * 3;
                }
            } else if (down && stateMatches(0, jumpAllowed)) {
                if (stateMatches(0, rightStates)) {
                    actorState[0] = 10;
                }
                if (stateMatches(0, leftStates)) {
                    actorState[0] = 9;
                }
            } else if ((left || right) && !stateMatches(0, walkStates)) {
                actorState[0] = left ? (byte) 6 : (byte) 5;
                actorVelX[0] = left ? -walkVX : walkVX; // Left tip is negative
            }
        }

        if (!climbing) {
            // Gravity is added each frame, but fall speed is capped at half a tile, so a single
            // step never crosses a whole tile and the floor probe below cannot skip one.
            actorVelY[0] += gravity;
            if (actorVelY[0] > tileHeight / 2) {
                actorVelY[0] = tileHeight / 2;
            }
        }

        int newX = actorX[0] + actorVelX[0];
        int newY = actorY[0] + actorVelY[0];
        int w = actorWidth(0);
        int h = actorHeight(0);

        // Side probes sit 2 pixels inside the body edges at the feet line and use the old y, so a
        // drop does not block walking; the floor probe uses the new position.
        boolean collideLeft = isSolidAt(newX - w / 2 + 2, actorY[0] + h / 2,
                hBlockTiles);
        boolean collideRight = isSolidAt(newX + w / 2 - 2, actorY[0] + h / 2,
                hBlockTiles);
        boolean collideDown = !climbing && isSolidAt(newX, newY + h / 2,
                vBlockTiles);
        // The row test comes first. The tile test below succeeds on kill tiles and outside the map
        // (see isSolidAt), which makes falling off the bottom lethal.
        boolean collideKill = (newY + h) / tileHeight >= killRow;

        if (collideKill) {
            collideKill = isSolidAt(newX, newY + h, killTiles)
                    || isSolidAt(newX, newY, killTiles);
        }

        if (collideKill) {
            // A kill tile at foot level also acts as floor, so the player stops on it in fall
            // state 2 while losing killDamage.
            if (isSolidAt(newX, newY + h / 2, killTiles)) {
                collideDown = true;
            }

            actorVelX[0] = 0;
            actorState[0] = 2;
            damagePlayer(killDamage);
        }

        // Blocked horizontally: stay in place
        if (actorVelX[0] != 0
                && (actorVelX[0] > 0 ? collideRight : collideLeft)) {
            // Against a wall the horizontal step is cancelled and x stays, while y still moves.
            actorVelX[0] = 0;
            newX = actorX[0];
        }

        // Falling down: touched bottom? Stop and re-align to pixel
        if (actorVelY[0] > 0 && collideDown) {
            if (stateMatches(0, jumpStates)) {
                actorVelX[0] = 0;
            }

            actorVelY[0] = 0;

            // Landing pushes the player up one pixel at a time until the feet leave the solid
            // tile, for at most tileHeight steps.
            for (int n = 0; n < tileHeight; n++) {
                if (!isSolidAt(newX, newY + h / 2, vBlockTiles)) {
                    break;
                }

                newY--;
            }

            // A landing from a jump turns into the idle pose of the same facing. A landing in fall
            // state 2 kills by zeroing energy and force field.
            if (stateMatches(0, jumpStates) && stateMatches(0, rightStates)) {
                actorState[0] = 4;
            } else if (stateMatches(0, jumpStates)
                    && stateMatches(0, leftStates)) {
                actorState[0] = 3;
            } else if (stateMatches(0, fallStates)) {
                // Landing after a long fall is fatal
                actorState[0] = 21;
                stats[2] = 0;
                stats[0] = 0;
            }
        }

        // Walked off an edge: start falling
        else if (actorVelY[0] > 0 && stateMatches(0, walkStates)
                && !collideKill) {
            // Still moving down in a walk pose with no floor means the player stepped off an edge,
            // so the jump animation starts.
            actorState[0] = stateMatches(0, rightStates) ? (byte) 12
                    : (byte) 11;
        }

        actorX[0] = newX;
        actorY[0] = newY;

        // Items are triples. Pickup tests a box 1.5 times the item sprite's width, anchored one
        // pixel left of the tile's left edge.
        for (int i = 0; i < items.length; i += 3) {
            // tests for items eating
            byte stat = items[i + 2];

            if (stat == -1) {
                continue;
            }

            if (!actorHitsRect(0, items[i] * tileWidth - 1,
                    items[i + 1] * tileHeight,
                    spriteImages[itemImageIdx[stat]].getWidth() * 3 / 2,
                    spriteImages[itemImageIdx[stat]].getHeight())) {
                continue;
            }

            int keyCount;

            // Keys give extra points; keys beyond maxKeys are dropped
            if (stat >= 6 && stat <= 9) {
                keyCount = 0;
                score += 15;
                for (int type = 9; type >= 6; type--) {
                    keyCount += stats[type];
                    if (keyCount >= maxKeys) {
                        stats[type] = 0;
                    }
                }
            }

            // Besides giving points, gives specified energy/lamp/time/health
            score += 10;
            // Every item gives 10 points and adds statInc. A result above statMax, or one that
            // wrapped below 0 in the byte, is set to statMax.
            stats[stat] += statInc[stat];

            if (stats[stat] > statMax[stat] || stats[stat] < 0) {
                stats[stat] = statMax[stat];
            }

            items[i + 2] = -1; // Remove item from the map
            blinkCounter = 0; // Force to show time & score
        }

        // fireFacing applies the refire delay, so holding fire shoots every 12 ticks.
        if (stateMatches(0, fireAllowed) && (keyHeld(20) || keyHeld(5))) {
            fireFacing(0);
        }

        // --- Move bullets, test walls and hits, remove when the distance runs out
        for (int i = 0; i < shots.size(); i++) {
            // Shot's array: 0-shooter, 1-damage, 2-state/distance, 3-x, 4-y
            short[] shot = (short[]) shots.elementAt(i);
            shot[2]--; // Bullet distance/decay

            // A shot is removed when its range counts down to 0. A hit sets -1, and the fade then
            // lasts until the count passes -5: four more frames, drawn with the fade sprite and
            // not moving.
            if (shot[2] < -5 || shot[2] == 0) {
                shots.removeElementAt(i--);
                continue;
            }

            if (shot[2] <= 0) {
                continue;
            }

            shot[3] += shot[5];
            shot[4] += shot[6];

            // A wall at the shot's position starts the fade.
            if (isSolidAt(shot[3], shot[4], hBlockTiles)) {
                shot[2] = -1;
            }

            // Tests every living actor except the shooter, so enemy shots can also hurt other
            // enemies. The hit box is placed relative to the shot's height using mapCharOffY and
            // one tile.
            for (int n = 0; n < 1 + enemies.length / 6; n++) {
                if (n == shot[0] || stateMatches(n, deadStates))
                    continue;

                int hitW = actorWidth(n);
                int hitH = actorHeight(n);

                if (!actorHitsRect(n, shot[3], shot[4] - hitH / 2 - mapCharOffY
                        - tileHeight + 2, hitW, hitH))
                    continue;

                if (n == 0) {
                    damagePlayer(shot[1]); // Char getting hit
                } else {
                    // Enemy energy is byte 3 of its entry. At 0 or less the enemy dies for 15
                    // points, and the last entry counts as the boss for 50 more, or 200 more on
                    // the final stage.
                    enemies[(n - 1) * 6 + 3] -= shot[1];
                    if (enemies[(n - 1) * 6 + 3] <= 0) {
                        actorState[n] = 21;
                        score += 15;
                        if (n == enemies.length / 6) {
                            score += 50; // Last enemy is the boss
                            if (stage == maxStage - 1) {
                                score += 150;
                            }
                        }
                    }
                }

                shot[2] = -1; // Shot destroyed
                break;
            }
        }

        // -------- Proceed enemies
        for (int offset = 0; offset < enemies.length; offset += 6) {
            // The enemy's actor index is offset / 6 + 1.
            int n = 1 + offset / 6;

            // No need to calc the dead
            if (stateMatches(n, deadStates))
                continue;

            // Touching a band one third of an enemy's height, starting 3 pixels below its center
            // and within three tiles of height, knocks the player away from it. The contact costs
            // a third of bulletDamage.
            if (actorHitsRect(0, actorX[n] - 4, actorY[n] + 3, actorWidth(n),
                    actorHeight(n) / 3)
                    && Math.abs(actorY[n] - actorY[0]) < 3 * tileHeight) {
                // Bounce up and aside
                right = actorX[0] < actorX[n];

                actorState[0] = (right) ? (byte) 17 : (byte) 18;
                actorVelX[0] = right ? -7 : 7;
                actorVelY[0] = 1;

                damagePlayer(bulletDamage / 3); // Contact energy reduction
            }

            // Behaviour 0 patrols; when a shooting type sees the player in range, it fires if it
            // is facing the player and turns otherwise. Behaviour 2 patrols and fires toward the
            // player whenever the player is in range.
            switch (enemies[offset]) {
            case 0:
                if (Math.abs(actorX[0] - actorX[n]) < fireRange
                        && Math.abs(actorY[0] - actorY[n]) < actorHeight(0)
                        && shootEnemies[enemies[offset + 1]] == 1) {

                    // Facing the player: shoot
                    if ((actorX[0] - actorX[n] < 0 && stateMatches(n, rightStates))
                            || (actorX[0] - actorX[n] >= 0 && stateMatches(n, leftStates))) {
                        fireFacing(n);
                        break;
                    }

                    // Turn towards the player
                    actorState[n] = actorX[0] - actorX[n] > 0 ? (byte) 5
                            : (byte) 6;
                    break;
                }

                // Patrol bounds: walking toward -x turns below column * tileWidth minus byte 2,
                // and walking toward +x turns past (column + byte 2) * tileWidth. Column 10, byte
                // 2 = 3 and 16-pixel tiles turn below 157 and above 208.
                if (stateMatches(n, rightStates)) {
                    actorX[n] -= enemyVX;
                    actorState[n] = actorState[n] == 6 ? (byte) 8 : (byte) 6;
                    if (actorX[n] < enemies[offset + 4] * tileWidth
                            - enemies[offset + 2]) {
                        actorState[n] = 5;
                    }
                } else if (stateMatches(n, leftStates)) {
                    actorX[n] += enemyVX;
                    actorState[n] = actorState[n] == 5 ? (byte) 7 : (byte) 5;
                    if (actorX[n] > (enemies[offset + 4] + enemies[offset
                            + 2])
                            * tileWidth) {
                        actorState[n] = 6;
                    }
                }

                break;

            case 2:
                if (stateMatches(n, deadStates))
                    break;

                if (Math.abs(actorX[0] - actorX[n]) < fireRange
                        && Math.abs(actorY[0] - actorY[n]) < actorHeight(0)
                        && shootEnemies[enemies[offset + 1]] == 1) {
                    // Calls fireShot directly with the player's side, so these enemies shoot
                    // without turning.
                    int dir = actorX[0] - actorX[n] > 0 ? 1 : -1;
                    fireShot(n, dir);
                }

                if (stateMatches(n, rightStates)) {
                    actorX[n] -= enemyVX;
                    if (actorX[n] < enemies[offset + 4] * tileWidth
                            - enemies[offset + 2]) {
                        // Turn back at the end of the patrol range
                        actorState[n] = 5;
                    } else {
                        actorState[n] = actorState[n] == 6 ? (byte) 8
                                : (byte) 6;
                    }
                } else if (stateMatches(n, leftStates)) {
                    actorX[n] += enemyVX;
                    if (actorX[n] > (enemies[offset + 4] + enemies[offset
                            + 2])
                            * tileWidth) {
                        actorState[n] = 6;
                    } else {
                        actorState[n] = actorState[n] == 5 ? (byte) 7
                                : (byte) 5;
                    }
                }

                break;
            }
        }

        // tests if stepped on special triggers: hints, doors, exit
        for (int i = 0; i < specialTriggers.length; i += 8) {
            // No trigger acts while tick is below 10 or while time is at least statMax[5] - 1. If
            // statIni[5] equals statMax[5], triggers therefore wait two countdown steps, up to 48
            // ticks, after a stage starts.
            if (tick >= 0 && tick < 10) {
                break;
            }

            if (stats[5] >= statMax[5] - 1) {
                break;
            }

            // Trigger bytes 4-7 give its rectangle in tiles.
            if (!actorHitsRect(0, specialTriggers[i + 4] * tileWidth,
                    specialTriggers[i + 5] * tileHeight,
                    specialTriggers[i + 6] * tileWidth,
                    specialTriggers[i + 7] * tileHeight)) {
                continue;
            }

            switch (specialTriggers[i]) {
            case 0: // just show text and remove trigger
                // The type is set to -1 before the message, so each hint shows once; showMessage
                // blocks for 2 seconds.
                specialTriggers[i] = -1;
                showMessage(screenGraphics,
                        textBundle.getString("hints." + specialTriggers[i + 1]), 2000);
                break;

            case 1: // Door: teleport when pressing up or down
                if (!keyHeld(17) && !keyHeld(19)) {
                    continue;
                }

                // Avoid teleporting back at once
                if (Math.abs(lastTriggerTick - tick) < 12) {
                    continue;
                }

                // Byte 3 names a key stat the door needs; item names are indexed from stat 6.
                if (specialTriggers[i + 3] > 0
                        && stats[specialTriggers[i + 3]] == 0) {
                    showMessage(screenGraphics, textBundle.getString("game.need") + " "
                            + textBundle.getStringArray("itemNames")[specialTriggers[i + 3] - 6] + "?",
                            2000);
                    break;
                }

                // Bytes 1 and 2 are the destination column and row. State 0 and zero speed stop
                // any jump from carrying over.
                actorX[0] = specialTriggers[i + 1] * tileWidth;
                actorY[0] = specialTriggers[i + 2] * tileHeight;
                actorVelX[0] = 0;
                actorVelY[0] = 0;
                actorState[0] = 0;
                clearKeys();
                lastTriggerTick = tick;
                break;

            case 2: // Exit door
                if (!keyHeld(17) && !keyHeld(19))
                    continue;
                // The boss is the last 6-byte entry, and its energy is byte 3 of that entry.
                if (killBossRequired && enemies[enemies.length - 6 + 3] > 0) {
                    showMessage(screenGraphics, textBundle.getString("game.killboss"),
                            2000);
                    continue;
                }

                // Requires items to pass
                if (specialTriggers[i + 1] >= 6
                        && stats[specialTriggers[i + 1]] < specialTriggers[i + 2]) {
                    // Byte 1 is a key stat, and byte 2 is how many of it the exit needs.
                    showMessage(
                            screenGraphics,
                            (textBundle.getString("game.need") + " " + textBundle
                                    .getStringArray("itemNames")[specialTriggers[i + 1] - 6]),
                            2000);
                    break;
                }

                stageClear();
                return;
            }
        }

        // Alive means energy and time are both above 0; only then does the camera follow, closing
        // 16% of the distance per frame.
        if (stats[0] > 0 && stats[5] > 0) {
            // Still alive: follow the player with the camera
            if (cheatActive) {
                score = 0;
                stageClear();
                resetCheat();
            }

            scrollCamera(16);
            return;
        }

        stopSong(1);
        playSong(2, false);

        // Player is dead - show it for sec
        actorState[0] = (byte) (21 + (collideKill ? killState : 0));
        // Death pose 21, plus killState when the death came from a kill tile, is drawn before the
        // blocking messages.
        drawScreen();
        repaintNow();

        // stats[10] counts down, so from 2 the third death goes below 0 and ends the game. The
        // message shows stats[10] + 1, which is 2 after the first death.
        if (--stats[10] < 0) {
            showMessage(screenGraphics, textBundle.getString("game.gameover"), 4000);
            gameOver();
        } else {
            showMessage(screenGraphics, textBundle.getString("game.lives1") + " "
                    + (stats[10] + 1) + " " + textBundle.getString("game.lives2"),
                    2000);

            // initStage rebuilds stats from statIni and copies lives into stats[10], so lives
            // carries the reduced count across it.
            lives = stats[10];
            initStage(stage);
            stats[10] = lives;

            flashScreen(screenGraphics);
            playSong(1, true);
            lives--;
            saveRecord();
        }
    }

    public void stageClear() {
        // Plays the clear jingle and shows the score, a bonus of 3 points per remaining time unit,
        // and the total; 40 units give 120 points. It then moves on to the next stage's intro. The
        // messages block for 3 and 5 seconds.
        stopSong(1);
        playSong(3, false);
        showMessage(screenGraphics, textBundle.getString("game.clear"), 3000);

        // Add remaining time as bonus
        String sep = ":\\n" + (screenWidth > 150 ? "      " : "   ");
        int bonus = stats[5] * 3;

        showMessage(screenGraphics, textBundle.getString("game.score") + sep + score
                + "\\n" + textBundle.getString("game.bonus") + sep + bonus + "\\n"
                + textBundle.getString("game.total") + sep + (score + bonus), 5000);

        score += bonus;
        stage++;
        saveRecord();
        flashScreen(screenGraphics);
        setMode(5); // INTRO
        playSong(0, true);
    }

    public void gameOver() {
        // Resets progress to the first stage with default lives and saves, before mode 8 compares
        // the score with the table.
        stage = 0;
        lives = 2;
        saveRecord();
        setMode(8); // HI-SCORES
    }

    /** Take energy from the player, the force field absorbs it first. */
    public void damagePlayer(int damage) {
        // Any damage resets blinkCounter, so the HUD's next redraw uses the even, stats view.
        blinkCounter = 0;

        // E.g. field 5, damage 8: the field goes to -3, so the 3 it could not hold reach energy and
        // the field ends at 0.
        if (stats[2] > 0) {
            stats[2] -= damage;

            // Enough force field to soak the damage
            if (stats[2] > 0) {
                return;
            }

            // Force field over - the rest reaches energy
            damage = -stats[2];
            stats[2] = 0;
        }

        // Energy is clamped at 0, which updateGame treats as death.
        stats[0] -= damage;

        if (stats[0] < 0) {
            stats[0] = 0;
        }
    }

    /** Fire in the direction the actor faces. */
    public void fireFacing(int n) {
        // States in leftStates shoot toward increasing x, and all other states toward decreasing
        // x.
        int dir = stateMatches(n, leftStates) ? 1 : -1;
        fireShot(n, dir);
    }

    /** Add new element to {@linkplain #shots} and subtract ammo. */
    public void fireShot(int n, int dir) {
        // Refire delay is 12 ticks for the player and 20 for enemies, checked against each actor's
        // lastShotTick.
        int interval = n == 0 ? 12 : 20;

        if (Math.abs(tick - lastShotTick[n]) < interval) {
            return; // Timer is running for current actor while shooting
        }

        // The player needs ammo in stats[1]; without it, a message blocks for 1.4 seconds.
        if (n == 0 && stats[1] <= 0) {
            showMessage(screenGraphics, textBundle.getString("game.noammo"), 1400);
            return;
        }

        // Enemy slots above 2 do not shoot while in state 0 or 1.
        if (n > 2 && actorState[n] < 2) {
            return;
        }

        lastShotTick[n] = tick;
        short[] shot = new short[7]; // 0-index of actor who shot
        shot[0] = (short) n;
        shot[1] = (short) bulletDamage; // 2-dist left
        // Range in frames is fireRange / bulletVX: 123 / 8 = 15 frames on a 176-pixel screen with
        // bulletVX 8.
        shot[2] = (short) (fireRange / bulletVX); // 3-x, 4-y, 5-dx, 6-dy
        shot[3] = (short) (actorX[n] + dir * (actorWidth(n) / 2)); // Outside of the body
        // Vertical start is the actor's center less mapCharOffY, plus the per-pose offset chosen
        // by stateGroup.
        shot[4] = (short) (actorY[n] - mapCharOffY + shootOffY[stateGroup(n)]);
        shot[5] = (short) (bulletVX * dir);
        shot[6] = 0;
        shots.addElement(shot);

        if (n == 0) {
            stats[1]--;
        }
    }

    /**
     * Starting scroll of the view window based on position of the character.
     *
     * @param speed
     *            0 to 100 as % of the full speed, the higher the faster
     */
    public void scrollCamera(int speed) {
        // Keep character near the middle, looking ahead in the facing direction
        int nudge = 0;

        // Looks ahead a fifth of the view toward the facing side. leftStates face +x, so the
        // camera moves further negative for them.
        if (stateMatches(0, leftStates)) {
            nudge = -viewWidth / 5;
        }

        if (stateMatches(0, rightStates)) {
            nudge = viewWidth / 5;
        }

        // Camera values are negative offsets: an actor at x 300 on a 176-pixel view facing +x
        // gives -300 - 35 + 88 = -247.
        targetCameraX = -actorX[0] + nudge + screenWidth / 2; // Keep character in the middle
        targetCameraY = -actorY[0] + viewHeight / 2;

        // Clamped to the map. The view never goes past the top-left, and at the far edges it stops
        // half a tile short of the map's end.
        if (targetCameraX > 0) {
            targetCameraX = 0;
        }
        if (targetCameraY > 0) {
            targetCameraY = 0;
        }

        if (targetCameraX < -(mapTilesX * tileWidth) + viewWidth + tileWidth / 2) {
            targetCameraX = -(mapTilesX * tileWidth) + viewWidth + tileWidth / 2;
        }

        if (targetCameraY < -(mapTilesY * tileHeight) + viewHeight + tileHeight / 2) {
            targetCameraY = -(mapTilesY * tileHeight) + viewHeight + tileHeight / 2;
        }

        int oldX = cameraX;
        int oldY = cameraY;
        // Moves speed percent of the way to the target with integer division: camera 0, target
        // -200 and speed 16 give -32, which the limit below cuts to -15 with 16-pixel tiles.
        cameraX = (100 * cameraX - speed * cameraX + speed * targetCameraX) / 100;
        cameraY = (100 * cameraY - speed * cameraY + speed * targetCameraY) / 100;

        // Limit the shift per frame to less than a tile
        if (speed == 100) {
            return;
        }

        if (cameraX > oldX + tileWidth - 1) {
            cameraX = oldX + tileWidth - 1;
        }

        if (cameraX < oldX - tileWidth + 1) {
            cameraX = oldX - tileWidth + 1;
        }

        if (cameraY > oldY + tileHeight - 1) {
            cameraY = oldY + tileHeight - 1;
        }

        if (cameraY < oldY - tileHeight + 1) {
            cameraY = oldY - tileHeight + 1;
        }
    }

    /** Test whether this state of actor is one of the listed animation states. */
    public boolean stateMatches(int n, byte[] stateArray) {
        for (int i = 0; i < stateArray.length; i++) {
            if (actorState[n] == stateArray[i])
                return true;
        }

        return false;
    }

    /** Pose group, used for the bullet offset. */
    public int stateGroup(int n) {
        // Group 0 also covers every unlisted state, such as falling or hurt; the result indexes
        // shootOffY.
        if (stateMatches(n, idleStates))
            return 0;
        if (stateMatches(n, walkStates))
            return 1;
        if (stateMatches(n, jumpStates))
            return 2;
        return stateMatches(n, climbStates) ? 3 : 0;
    }

    /** Test if two rectangles intersect. */
    public boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2,
            int w2, int h2) {
        // Comparisons are strict, so rectangles that only touch, or that start at the same x or
        // the same y, count as not overlapping.
        if (((x2 > x1 && x2 < x1 + w1) || (x1 > x2 && x1 < x2 + w2))
                && ((y2 > y1 && y2 < y1 + h1) || (y1 > y2 && y1 < y2 + h2)))
            return true;
        return false;
    }

    public boolean actorHitsRect(int n, int x, int y, int w, int h) {
        // Body box: two thirds of the sprite width, starting a third of that to the right of the
        // center x, and the full height from a tile above the center. In fire-capable poses it is
        // halved and moved half its width toward -x for leftStates and toward +x for rightStates.
        int ew = actorWidth(n) * 2 / 3;
        int eh = actorHeight(n);
        int ex = actorX[n] + ew / 3;
        int ey = actorY[n] - tileHeight;

        if (stateMatches(n, fireAllowed)) {
            if (stateMatches(n, leftStates)) {
                ex -= ew / 2;
            } else if (stateMatches(n, rightStates)) {
                ex += ew / 2;
            }
            ew -= ew / 2;
        }

        return rectOverlap(ex, ey, ew, eh, x, y, w, h);
    }

    /**
     * Return true if the tile at the given map coordinate is one of the given tiles, or lies outside the map.
     *
     * @param tiles List of tile types that are checked to be solid.
     */
    public boolean isSolidAt(int mx, int my, byte[] tiles) {
        // Integer division maps pixels to tiles. Border tiles and anything outside count as a
        // match for every list, so the map's rim acts as wall, floor, stair and kill tile alike.
        int tx = mx / tileWidth;
        int ty = my / tileHeight;

        if (!inBounds(tx, ty)) {
            return true;
        }

        // A tile matches when either layer holds one of the listed values.
        for (int n = 0; n < tiles.length; n++) {
            if (fgTiles[ty][tx] == tiles[n]) {
                return true;
            }

            if (bgTiles[ty][tx] == tiles[n]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Valid tiles exclude the first row and column, the last row and the last column: 40 columns
     * allow tx 1 to 38.
     */
    public boolean inBounds(int tx, int ty) {
        if (tx < 1 || ty < 1)
            return false;
        if (ty >= fgTiles.length - 1)
            return false;
        // Uses row ty's own length, so this test has to come after the row checks.
        if (tx >= (fgTiles[ty]).length - 1)
            return false;

        return true;
    }

    /** Return sprite width. */
    public int actorWidth(int n) {
        // An enemy slot is mapped to its type, byte 1 of the entry, to pick the frame row, while
        // the pose still comes from the slot. A missing image or bad index falls back to the tile
        // width.
        try {
            if (n > 0) {
                n = enemies[(n - 1) * 6 + 1];
            }

            byte imgIdx = (n == 0) ? charImageIdx[actorState[0]]
                    : enemyImageIdx[actorState[n]];
            return actorImages[n][imgIdx].getWidth();
        } catch (Exception ignore) {
            return tileWidth;
        }
    }

    /**
     * Same lookup as actorWidth, falling back to the tile height.
     */
    public int actorHeight(int n) {
        try {
            if (n > 0) {
                n = enemies[(n - 1) * 6 + 1];
            }

            byte imgIdx = (n == 0) ? charImageIdx[actorState[0]]
                    : enemyImageIdx[actorState[n]];
            return actorImages[n][imgIdx].getHeight();
        } catch (Exception ignore) {
            return tileHeight;
        }
    }

    // ------- Loading & additional processing

    /** Create the array of localized texts. */
    public void loadTextBundle(String lang) {
        // Tries the language file first, such as text__de.txt, then falls back to text.txt;
        // without either, the application exits.
        try {
            textBundle = new PropertyFile("text__" + lang + ".txt");
        } catch (Exception ex1) {
            try {
                textBundle = new PropertyFile("text.txt");
            } catch (Exception ex2) {
                System.out.println("text bundle not found");
                exitApplication();
            }
        }
    }

    /** Decode the array of Images from a file. */
    public void loadImages(Image[] images, String name) {
        // Resource layout: a 4-byte count, then for each image a 4-byte length and that many bytes
        // of encoded image data. Images fill slots from 0 up, and a failure keeps those already
        // read and logs the index.
        int i = 0;
        DataInputStream stream = null;

        try {
            // Get image count
            stream = new DataInputStream(this.getClass().getResourceAsStream(
                    name));
            int count = stream.readInt();

            for (i = 0; i < count; i++) {
                int imageBytes = stream.readInt();
                byte[] buffer = new byte[imageBytes];
                stream.readFully(buffer);
                images[i] = Image.createImage(buffer, 0, buffer.length);

                // Show loading progress
                if (mode == 0) {
                    // During loading each image advances the progress counter by one frame.
                    advanceTime(1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("ex loading image #" + i + " from " + name);
        }

        // Closed in its own try, so a stream that failed part-way does not stop the cleanup.
        try {
            stream.close();
        } catch (Exception ignore) {
        }

        stream = null;
        System.gc();
    }

    /**
     * Advances the loading counter and shows the frame at once, animating progress while the main
     * loop is busy loading.
     */
    public void advanceTime(int times) {
        frameTicks += times;
        drawScreen();
        repaintNow();
    }

    /** Load common constants. */
    public boolean loadGameProps() {
        // Any missing key or bad number fails the whole load and makes mainLoop return; there are
        // no defaults.
        try {
            maxStage = Integer.parseInt(props.getString("var.maxstage"));
            firstBoss = Integer.parseInt(props.getString("var.FIRST_BOSS"));
            killBossRequired = Integer.parseInt(props.getString("var.KILL_BOSS")) == 1;

            walkFromStairs = Integer.parseInt(props.getString("var.walkFromStairs")) == 1;

            // List values go through parseByteList, so each entry has to fit in a byte.
            shootOffY = parseByteList(props.getString("var.shootOffY"));

            walkVX = Integer.parseInt(props.getString("var.WALK_VX"));
            enemyVX = Integer.parseInt(props.getString("var.ENEMY_VX"));
            walkT = Integer.parseInt(props.getString("var.WALK_T"));
            fallT = Integer.parseInt(props.getString("var.FALL_T"));
            fallMaxT = Integer.parseInt(props.getString("var.FALL_MAXT"));
            jumpVX = Integer.parseInt(props.getString("var.JUMP_VX"));
            jumpVY = Integer.parseInt(props.getString("var.JUMP_VY"));
            stairVY1 = Integer.parseInt(props.getString("var.STAIR_VY1"));
            stairVY2 = Integer.parseInt(props.getString("var.STAIR_VY2"));

            bulletVX = Integer.parseInt(props.getString("var.BULLET_VX"));
            bulletDamage = Integer.parseInt(props.getString("var.BULLET_DAMAGE"));
            killDamage = Integer.parseInt(props.getString("var.KILL_DAMAGE"));

            gravity = Integer.parseInt(props.getString("var.GRAVITY"));
            tileWidth = Integer.parseInt(props.getString("var.tileSizeX"));
            tileHeight = Integer.parseInt(props.getString("var.tileSizeY"));
            maxKeys = Byte.parseByte(props.getString("var.maxKeys"));

            charImageIdx = parseByteList(props.getString("var.charImages"));
            enemyImageIdx = parseByteList(props.getString("var.enemyImages"));
            shootEnemies = parseByteList(props.getString("var.shootEnemies"));

            jumpAllowed = parseByteList(props.getString("var.charCanJump"));
            fireAllowed = parseByteList(props.getString("var.charCanFire"));
            itemImageIdx = parseByteList(props.getString("var.itemImages"));

            showStats = parseByteList(props.getString("var.showStats"));
            statIni = parseByteList(props.getString("var.stat_ini"));
            statMax = parseByteList(props.getString("var.stat_max"));
            statInc = parseByteList(props.getString("var.stat_inc"));
        } catch (Exception e) {
            System.out.println("Invalid game properties: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Reads the map<N>.* keys for stage N = stage + 1, then the tile layers from /m<N>.bin. A bad
     * property only logs, and that key and every later key in the block keep the previous stage's
     * values.
     */
    public void loadStageProps(int stage) {
        String s = "map" + (stage + 1) + ".";

        try {
            mapTilesX = Integer.parseInt(props.getString(s + "tilesX"));
            mapTilesY = Integer.parseInt(props.getString(s + "tilesY"));
            mapCharOffY = Integer.parseInt(props.getString(s + "mapCharOffY")); // Feet level from char's center

            // Start x is the left edge of the given column; start y is half a tile above the row's
            // top.
            startX = Integer.parseInt(props.getString(s + "charX")) * tileWidth;
            startY = Integer.parseInt(props.getString(s + "charY")) * tileHeight
                    - tileHeight / 2;
            startState = Byte.parseByte(props.getString(s + "charS"));
            initKey = Byte.parseByte(props.getString(s + "iniKey"));

            vBlockTiles = parseByteList(props.getString(s + "vBlockTiles"));
            hBlockTiles = parseByteList(props.getString(s + "hBlockTiles"));
            killTiles = parseByteList(props.getString(s + "killTiles"));
            killRow = Integer.parseInt(props.getString(s + "killRow"));
            killState = Integer.parseInt(props.getString(s + "killState"));

            stairTiles = parseByteList(props.getString(s + "stairTiles"));
            itemsRaw = parseByteList(props.getString(s + "items"));

            enemyTiles = parseByteList(props.getString(s + "enemies"));
            specialTiles = parseByteList(props.getString(s + "special"));
        } catch (Exception e) {
            System.out.println("Invalid map format: " + e.getMessage());
        }

        try {
            DataInputStream stream = new DataInputStream(this.getClass()
                    .getResourceAsStream("/m" + (stage + 1) + ".bin"));
            // Skip the two header bytes
            stream.skip(1);
            stream.skip(1);
            // Layers are stored row by row, a row of fgTiles followed by the same row of bgTiles,
            // mapTilesX bytes each.
            fgTiles = new byte[mapTilesY][mapTilesX];
            bgTiles = new byte[mapTilesY][mapTilesX];

            for (int y = 0; y < mapTilesY; y++) {
                stream.readFully(fgTiles[y]);
                stream.readFully(bgTiles[y]);
            }
            stream.close();
        } catch (Exception ignore) {
        }
    }

    /** (Re-)start the level: place the player and enemies, reset stats. */
    public void initStage(int stage) {
        // The old working arrays are released before new copies are made, so the garbage collector
        // can reclaim them first.
        try {
            // Sets to null first
            stats = null;
            specialTriggers = null;
            items = null;
            enemies = null;

            if (shots != null) {
                shots.removeAllElements();
                shots = null;
            }

            System.gc();

            actorX[0] = startX;
            actorY[0] = startY;
            actorState[0] = startState;
            airStartTick[0] = 0;
            actorVelX[0] = 0;
            actorVelY[0] = 0;

            // Working arrays are copies, so pickups, enemy damage and used triggers leave the
            // templates intact for the next restart.
            enemies = copyBytes(enemyTiles);

            for (int e = 0; e < enemies.length / 6; e++) {
                // Each enemy starts at its column's left edge with its sprite bottom on the bottom
                // of its row: row 5, 16-pixel tiles and a 24-pixel sprite give 80 - 12 + 16 = 84.
                actorX[e + 1] = enemies[e * 6 + 4] * tileWidth;
                actorState[e + 1] = 3;
                actorY[e + 1] = enemies[e * 6 + 5] * tileHeight // Align to bottom
                        - actorHeight(e + 1) / 2
                        + tileHeight;
            }

            shots = new Vector(2, 2); // Init list of bullets
            items = copyBytes(itemsRaw);

            specialTriggers = copyBytes(specialTiles);
            stats = copyBytes(statIni);
            // stats[10] holds the lives and replaces the template's value.
            stats[10] = lives;

            if (initKey > 0) {
                stats[initKey]++;
            }

            // Snap the camera to the player
            scrollCamera(100);
            // A negative drawn origin makes the next drawMap redraw the whole buffer.
            drawnTileX = -10;
            drawnTileY = -10;
        } catch (Exception e) {
            System.out.println("ex initStage");
        }
    }

    /** Clone arrays. */
    public byte[] copyBytes(byte[] source) {
        byte[] target = new byte[source.length];
        System.arraycopy(source, 0, target, 0, source.length);
        return target;
    }

    /** Parse a comma or space separated list of numbers. */
    public byte[] parseByteList(String text) {
        // Holds up to 512 values, each cast to byte, so 200 is stored as -56. Commas and spaces
        // between numbers are skipped, and the result is trimmed to the count found.
        byte[] ret = new byte[512];
        int i = 0;
        int j = 0; // Parse offset & result index

        while (i < text.length()) {
            for (; text.charAt(i) == ',' || text.charAt(i) == ' '; i++)
                ;
            ret[j++] = (byte) parseIntAt(text, i);

            for (; i < text.length()
                    && (text.charAt(i) != ',' && text.charAt(i) != ' '); i++)
                ;
        }

        byte[] ret2 = new byte[j];
        System.arraycopy(ret, 0, ret2, 0, j);
        ret = null;
        System.gc();

        return ret2;
    }

    /**
     * Skips non-digits first, so a leading minus sign is dropped and "-3" reads as 3; it then
     * collects the run of digits.
     */
    public int parseIntAt(String text, int i) {
        StringBuffer sb = new StringBuffer(3);

        for (; text.charAt(i) < '0' || text.charAt(i) > '9'; i++)
            ;
        for (; i < text.length() && (text.charAt(i) >= '0' && text.charAt(i) <= '9'); i++) {
            sb.append(text.charAt(i));
        }

        return Integer.parseInt(sb.toString());
    }

    // ------- Routines to draw a new picture for view, which will be flashed
    // over
    public void drawScreen() {
        // Draws the current mode's frame into the back buffer and shows it; mode 0 also paces
        // itself with a 70 ms delay.
        switch (mode) {
        case 0: {
            paintBackground(frameTicks);

            // After frame 140, menu rows appear one per 4 frames, (frame - 140) * 5 / 20 of them,
            // five by frame 160. The newest row shows as white stripes for half of each 4-frame
            // cycle.
            if (frameTicks > 140) {
                if (frameTicks > 160) {
                    frameTicks = 160;
                }

                drawImageIfAny(screenGraphics, uiImages[3], screenWidth / 2,
                        menuY + 2, Graphics.TOP | Graphics.HCENTER);
                int rows = (frameTicks - 140) * 5 / 20;

                if (rows > 5)
                    rows = 5;

                int blink = (frameTicks - 140) % 4;

                for (int i = 0; i < rows; i++) {
                    if (i == rows - 1 && blink * 2 < 4) {
                        screenGraphics.setColor(colorWhite);
                        screenGraphics.fillRect(1, menuY + 4 + i * rowHeight,
                                screenWidth - 2, 1);
                        screenGraphics.fillRect(1, menuY + 7 + i * rowHeight,
                                screenWidth - 2, 3);
                    } else {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(1, menuY + 1 + i * rowHeight,
                                screenWidth - 2, rowHeight - 4);

                        screenGraphics.setColor(colorDarkRed);
                        screenGraphics.drawRect(0, menuY + i * rowHeight,
                                screenWidth, rowHeight - 3);

                        screenGraphics.setColor(colorWhite);

                        // Row 1 shows the sound label plus its on/off suffix, menuText 5 or 6.
                        drawStyledText(screenGraphics, (i == 1) ? menuText[i]
                                + " " + menuText[5 + (soundOn ? 0 : 1)]
                                : menuText[i], screenWidth / 2, menuY + 2 + i
                                * rowHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }

            frameDelay(70);
            break;
        }

        case 1:
        case 4:
        case 51: {
            // The main menu sits at menuY, the 3-row continue menu half a row lower, and the pause
            // box is centered; the pause menu keeps the game frame behind it.
            int top = menuY;

            if (mode == 4) {
                top += rowHeight / 2;
            }

            if (mode == 51) {
                top = (screenHeight - 2 * rowHeight) / 2;
            }

            if (mode != 51) {
                refreshBackground();
            }

            for (int i = 0; i < menuItemCount(mode); i++) {
                // The selected row is bright red while fire is held and dark red otherwise; other
                // rows are black.
                screenGraphics.setColor((i == menuIndex) ? keyHeld(20) ? colorBrightRed
                        : colorMidRed
                        : 0);
                screenGraphics.fillRect(1, top + 1 + i * rowHeight,
                        screenWidth - 2, rowHeight - 4);

                screenGraphics.setColor(colorDarkRed);
                screenGraphics.drawRect(0, top + i * rowHeight, screenWidth,
                        rowHeight - 3);

                screenGraphics.setColor(colorWhite);

                if (mode == 1) {
                    drawStyledText(screenGraphics, (i == 1) ? menuText[i] + " "
                            + menuText[5 + (soundOn ? 0 : 1)] : menuText[i],
                            screenWidth / 2, top + 2 + i * rowHeight, Graphics.TOP | Graphics.HCENTER);
                } else if (mode == 4) {
                    drawStyledText(screenGraphics, menuText[i + 7], screenWidth / 2,
                            top + 2 + i * rowHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawStyledText(screenGraphics, menuText[i + 10],
                            screenWidth / 2, top + 2 + i * rowHeight, Graphics.TOP | Graphics.HCENTER);
                }
            }

            break;
        }

        case 2: {
            refreshBackground();
            // Shows five entries per page, switching between 0-4 and 5-9 every 30 ticks.
            int i = tick % 60 < 30 ? 0 : 5;
            // Column inset from a fixed 90-pixel layout: (176 - 90) / 3 = 28 on a 176-pixel
            // screen.
            int x = (screenWidth - (29 + 32 + 29)) / 3;

            for (int j = 0; j < 5; j++) {
                drawStyledText(screenGraphics, nicks[i + j], x, menuY + j * 13,
                        Graphics.LEFT | Graphics.TOP);
                drawStyledText(screenGraphics, scores[i + j], screenWidth - x,
                        menuY + j * 13, Graphics.RIGHT | Graphics.TOP);
            }

            break;
        }

        case 3: {
            refreshBackground();
            int lineHeight = 14;
            // Seven 14-pixel lines fit above a 16-pixel margin; the arrows above and below are
            // each three shrinking lines.
            int top = screenHeight - lineHeight * 7 - 16;

            for (int i = 0; i < 7; i++) {
                if (helpScroll + i >= helpLines.length)
                    break;
                screenGraphics.setColor(colorWhite);
                drawStyledText(screenGraphics, helpLines[helpScroll + i],
                        screenWidth / 2, top + 8 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
            }

            // Scroll arrows
            screenGraphics.drawLine(screenWidth / 2 - 2, top + 2 - 2,
                    screenWidth / 2 + 3, top + 2 - 2);
            screenGraphics.drawLine(screenWidth / 2 - 1, top + 2 - 3,
                    screenWidth / 2 + 2, top + 2 - 3);
            screenGraphics.drawLine(screenWidth / 2 + 0, top + 2 - 4,
                    screenWidth / 2 + 1, top + 2 - 4);
            top += 9;
            screenGraphics.drawLine(screenWidth / 2 - 2, top + lineHeight * 7 + 2,
                    screenWidth / 2 + 3, top + lineHeight * 7 + 2);
            screenGraphics.drawLine(screenWidth / 2 - 1, top + lineHeight * 7 + 3,
                    screenWidth / 2 + 2, top + lineHeight * 7 + 3);
            screenGraphics.drawLine(screenWidth / 2 + 0, top + lineHeight * 7 + 4,
                    screenWidth / 2 + 1, top + lineHeight * 7 + 4);

            break;
        }

        case 5:
            paintBackground(lastRedrawTick);
            break;

        case 6:
            paintBackground(lastRedrawTick);
            drawDialog(screenGraphics, textBundle.getString("game.load") + " "
                    + textBundle.getStringArray("stage")[stage] + "..", screenWidth / 16,
                    stageLabelY, -1);
            break;

        case 7: {
            paintBackground(lastRedrawTick);
            // Two images flank the dialog, each offset from the center by a twelfth of the width
            // plus the image width.
            int dx = screenWidth / 12 + uiImages[5].getWidth();
            int y = screenHeight * 11 / 12 - uiImages[5].getHeight();
            drawImageIfAny(screenGraphics, uiImages[5], screenWidth / 2 - dx, y,
                    Graphics.TOP | Graphics.HCENTER);
            drawImageIfAny(screenGraphics, uiImages[6], screenWidth / 2 + dx, y,
                    Graphics.TOP | Graphics.HCENTER);

            String s = (textBundle
                    .getStringArray("intro" + (stage + 1)))[introLineIndex];
            // Matches the wrap width drawDialog will use, so the line count predicts the box
            // height and the box ends just above the images.
            int wrapWidth = screenWidth - 2 * screenWidth / 16
                    - screenWidth / 10;
            String[] lines = wrapText(s, wrapWidth);
            int lineHeight = 12;
            drawDialog(screenGraphics, s, screenWidth / 16, y - lineHeight
                    - (lineHeight * lines.length + 8), introLineIndex % 2);
            break;
        }

        case 8:
            flashScreen(screenGraphics);
            break;

        case 9: {
            refreshBackground();
            int top = menuY;
            // Grid of 8 columns 14 pixels apart, 112 pixels wide, centered on the screen.
            int border = (screenWidth - 112) / 2;

            // Letter grid
            for (int i = 0; i < 4; i++) {
                for (int x = 0; x < 8; x++) {
                    if (i * 8 + x >= nameCharMap.length() - 2)
                        break;
                    drawStyledText(screenGraphics, "" + nameCharMap.charAt(i * 8 + x),
                            border + 14 * x + 4, top + 14 * i, Graphics.TOP | Graphics.HCENTER);
                }
            }

            drawStyledText(screenGraphics, textBundle.getString("hiscore.delete"),
                    border, top + 4 + 56, Graphics.LEFT | Graphics.TOP);
            drawStyledText(screenGraphics, textBundle.getString("hiscore.done"),
                    border, top + 4 + 70, Graphics.LEFT | Graphics.TOP);

            screenGraphics.setColor(255, 100, 100);

            // draw cursor
            if (nameCursor < nameCharMap.length() - 2) {
                // A letter's cursor box sits at column nameCursor % 8, row nameCursor / 8; delete
                // and done get a box as wide as their label.
                screenGraphics.drawRect(border + 5 + 14 * (nameCursor % 8) - 6,
                        top + 14 * (nameCursor / 8) - 2, 11, 10);
            } else if (nameCursor == nameCharMap.length() - 2) {
                screenGraphics.drawRect(border, top + 4 + 56, textWidth(textBundle.getString("hiscore.delete")) + 2, 10);
            } else if (nameCursor == nameCharMap.length() - 1) {
                screenGraphics.drawRect(border, top + 4 + 70, textWidth(textBundle.getString("hiscore.done")) + 2, 10);
            }

            drawStyledText(screenGraphics, nameInput, border + 56, top + 42,
                    Graphics.LEFT | Graphics.TOP);
            break;
        }

        case 50: // Game-play
            drawMap();
            break;

        }

        repaintNow();
    }

    /** Flash screen with the given graphics. */
    public void flashScreen(Graphics g) { // Stipple flicker
        // Ten passes of black lines every 10 pixels, using offsets in the order 0, 3, 6, 9, 1, ...
        // Each offset 0-9 is used once, so the screen ends fully black after about 400 ms.
        g.setColor(0);
        int[] p = { 0, 3, 6, 9, 1, 4, 7, 2, 5, 8 };

        for (int t = 0; t < 10; t++) {
            for (int y2 = 0; y2 < screenHeight; y2 += 10) {
                g.drawLine(0, y2 + p[t], screenWidth, y2 + p[t]);
            }
            repaintNow();
            try {
                Thread.sleep(40);
            } catch (Exception ignore) {
            }
        }
    }

    /** Redraw the animated background. */
    public void refreshBackground() {
        // Repaints with lastRedrawTick as the frame when tick / 14 differs from it, then stores
        // tick * 14. The frame number only matters inside the loading lightning window.
        if (tick / 14 != lastRedrawTick) {
            lastRedrawTick = tick * 14;
            paintBackground(lastRedrawTick);
        }
    }

    /** Draw the background with logo and falling particles. */
    public void paintBackground(int frame) {
        // Needs uiImages; until they are loaded nothing is drawn.
        if (uiImages == null || uiImages[0] == null)
            return;
        int background = 0;

        // Lightning flashes during the loading progress
        if (frame > 98 && frame < 140 && frame % 7 == 0) {
            // Frames 105, 112, 119, 126 and 133 of loading flash white and swap the title to image
            // 2.
            background = colorWhite;
        }

        screenGraphics.setColor(background);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(colorRed);
        screenGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

        // Stage screens (modes 5, 6 and 7) show image 4 instead of the title.
        if ((mode == 5) || (mode == 7) || (mode == 6)) {
            drawImageIfAny(screenGraphics, uiImages[4], screenWidth / 2,
                    2 * screenHeight / 5, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            drawImageIfAny(screenGraphics, uiImages[(background == 0) ? 1 : 2],
                    screenWidth / 2, titleY, Graphics.HCENTER | Graphics.TOP);

            if (mode == 0 && useFontImage && frame < 140) {
                String loading = textBundle.getString("game.loading") + (screenWidth > 140 ? "..." : "");
                drawStyledText(screenGraphics, loading, screenWidth / 2, (menuY + screenHeight - 9) / 2, Graphics.HCENTER | Graphics.TOP);
            }
        }

        for (int i = 0; i < rainX.length; i++) {
            // Respawns a particle at a random x from -5 to screenWidth + 4 and at a y fully above
            // the top edge; it then falls 2 pixels per call.
            if (rainX[i] == 0) {
                // Reset coords for new element as it's off-screen
                rainX[i] = (short) (Math.abs(random.nextInt() % (screenWidth + 10)) - 5);
                rainY[i] = (short) (Math.abs(random.nextInt() % (screenHeight)) - screenHeight - (uiImages[0].getHeight()));
            }

            rainY[i] += 2;
            drawImageIfAny(screenGraphics, uiImages[0], rainX[i], rainY[i],
                    Graphics.LEFT | Graphics.TOP);

            if (rainY[i] > screenHeight) {
                // Element is gone off-screen, then reset for top
                rainX[i] = 0;
            }
        }
    }

    /** All layers of the Map + Items + Arrow etc. */
    public void drawMap() {
        // Redraw only the edge columns/rows of the offscreen buffer after a scroll
        drawTileCount = 0;
        // Works in tiles: levelBuffer holds tiles from (drawnTileX, drawnTileY) onward. When the
        // view's first tile changes, the buffer is shifted and only the new edge is redrawn.
        int scrollX = cameraX;
        int scrollY = cameraY;
        viewTileX0 = -scrollX / tileWidth;
        viewTileY0 = -scrollY / tileHeight;
        viewTileX1 = (-scrollX + viewWidth) / tileWidth + 1 + extraTilesX;
        viewTileY1 = (-scrollY + viewHeight) / tileHeight + 1 + extraTilesY;

        if (viewTileX0 < 0) {
            viewTileX0 = 0;
        }

        if (viewTileY0 < 0) {
            viewTileY0 = 0;
        }

        if (viewTileX1 > mapTilesX - 1) {
            viewTileX1 = mapTilesX - 1;
        }

        if (viewTileY1 > mapTilesY - 1) {
            viewTileY1 = mapTilesY - 1;
        }

        // Init or map redraw
        if (drawnTileX < 0) {
            // The offsets -viewTileX0 * tileWidth and -viewTileY0 * tileHeight put tile
            // (viewTileX0, viewTileY0) at the buffer origin.
            drawMapAll(mapGraphics, -viewTileX0 * tileWidth, -viewTileY0 * tileHeight);
            drawnTileX = viewTileX0;
            drawnTileY = viewTileY0;
        }

        int limit = 3; // Rows/columns redrawn after a scroll

        // Screens under 140 pixels tall redraw 5 edge rows or columns per shift instead of 3.
        if (this.getHeight() < 140) {
            limit = 5;
        }

        // When the width is a multiple of 12, the column redraw starts one column in from
        // viewTileX1.
        boolean indent = this.getWidth() % 12 != 0;
        int from = indent ? 0 : 1; // Offset of the last column to redraw

        int diffX = viewTileX0 - drawnTileX;
        int diffY = viewTileY0 - drawnTileY;

        if (diffX != 0 || diffY != 0) {
            // Shift the buffered map by the scrolled tiles
            drawImageIfAny(screenGraphics, levelBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            drawImageIfAny(mapGraphics, backBuffer, -diffX * tileWidth, -diffY * tileHeight, Graphics.LEFT | Graphics.TOP);
            drawnTileX = viewTileX0;
            drawnTileY = viewTileY0;
        }

        if (diffX != 0 && diffY != 0) {
            for (int i = 0; i < limit; i++) {
                drawMapColumn(mapGraphics, (diffX < 0 ? viewTileX0 + i : viewTileX1 - i - from), (-viewTileX0 * tileWidth), -viewTileY0 * tileHeight);
                drawMapRow(mapGraphics, (diffY < 0 ? viewTileY0 + i : viewTileY1 - i - 1), (-viewTileX0 * tileWidth), -viewTileY0 * tileHeight);
            }
        } else if (diffX != 0 && diffY == 0) {
            for (int i = 0; i < limit; i++) {
                drawMapColumn(mapGraphics, (diffX < 0 ? viewTileX0 + i : viewTileX1 - i - from), (-viewTileX0 * tileWidth), viewTileY0 * -tileHeight);
            }
        } else if (diffY != 0 && diffX == 0) {
            for (int i = 0; i < limit; i++) {
                drawMapRow(mapGraphics, (diffY < 0 ? viewTileY0 + i : viewTileY1 - i - 1), (-viewTileX0 * tileWidth), (-viewTileY0 * tileHeight));
            }
        }

        // Draw the buffered map at the sub-tile offset
        drawImageIfAny(screenGraphics, levelBuffer, scrollX % tileWidth, scrollY % tileHeight, Graphics.LEFT | Graphics.TOP);

        // Redraw one column directly on screen
        drawMapColumn(screenGraphics, viewTileX1 - 2, -viewTileX0 * tileWidth
                + (scrollX % tileWidth), -viewTileY0 * tileHeight + (scrollY % tileHeight));

        // Sprites go over the tiles, and the HUD then covers the bottom of the screen.
        drawSprites(screenGraphics);

        // The HUD is drawn into hudImage only on frames without a tile shift.
        if (hudImage == null) {
            hudImage = Image.createImage(screenWidth, hudHeight);
        }

        // While tiles shift, the HUD image from the last still frame is reused.
        if (diffX == 0 && diffY == 0) {
            drawHud(hudImage.getGraphics(), 0, 0);
        }

        drawImageIfAny(screenGraphics, hudImage, 0, screenHeight - hudHeight, Graphics.LEFT | Graphics.TOP);
    }

    /** Draw items, characters and bullets over the map. */
    public void drawSprites(Graphics g) {
        // Draw onto map tiles
        for (int i = 0; i < items.length; i += 3) {
            // Items up to one tile outside the drawn range are still drawn; an image index of 0
            // means no sprite.
            if (items[i] < viewTileX0 - 1 || items[i] > viewTileX1 + 1
                    || items[i + 1] < viewTileY0 - 1
                    || items[i + 1] > viewTileY1 + 1) {
                continue;
            }

            if (items[i + 2] != -1) {
                byte itemImage = itemImageIdx[items[i + 2]];

                if (itemImage == 0 || itemImage > spriteImages.length) {
                    continue;
                }

                drawImageIfAny(g, spriteImages[itemImage],
                        (items[i]) * tileWidth // x
                        - spriteImages[itemImage].getWidth() / 2 // base center
                        + cameraX,
                        items[i + 1] * tileHeight // y
                        + mapCharOffY + cameraY, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Actor 0 uses type row 0 and charImageIdx, while enemies use their type row and
        // enemyImageIdx. Sprites are centered on x and drawn relative to the feet offset
        // mapCharOffY.
        for (int n = 0; n < 1 + enemies.length / 6; n++) {
            byte enemyType = (n == 0) ? 0 : enemies[(n - 1) * 6 + 1];
            byte imgIdx = (n == 0) ? charImageIdx[actorState[0]]
                    : enemyImageIdx[actorState[n]];

            // An enemy with frame index 4 draws shared sprite 17 just below its center instead of
            // its own frame.
            if (n > 0 && imgIdx == 4) {
                drawImageIfAny(g, spriteImages[17],
                        actorX[n] - spriteImages[17].getWidth() / 2 + cameraX,
                        actorY[n] + cameraY + 3, Graphics.LEFT | Graphics.TOP);
            } else {
                drawImageIfAny(g,
                        actorImages[enemyType][imgIdx],
                        actorX[n]
                        - actorImages[enemyType][imgIdx].getWidth() / 2
                        + cameraX,
                        actorY[n]
                        - actorImages[enemyType][imgIdx].getHeight() / 2
                        + mapCharOffY + cameraY, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Draw last, on top of everyting else
        for (int i = 0; i < shots.size(); i++) {
            short[] shot = (short[]) shots.elementAt(i);

            // Flying shots use sprite 0 and fading ones sprite 1.
            if (shot[2] >= 0) {
                drawImageIfAny(g, spriteImages[0], shot[3]
                        - spriteImages[0].getWidth() / 2 + cameraX, shot[4]
                        + cameraY, Graphics.LEFT | Graphics.TOP);
            } else {
                drawImageIfAny(g, spriteImages[1], shot[3]
                        - spriteImages[0].getWidth() / 2 + cameraX, shot[4]
                        + cameraY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** Draw panel at the bottom: UI-images of scores, meters. */
    public void drawHud(Graphics g, int left, int top) {
        // Layout scales with the screen: a margin of (screenWidth - 100) / 10, spacing of
        // screenWidth / 42, and an icon width taken from the energy item's sprite.
        int x = left + (screenWidth - 100) / 10;
        int y = top + (screenHeight - 64) / 30;

        int spacing = screenWidth / 42;
        int imgWidth = spriteImages[itemImageIdx[0]].getWidth();

        g.setColor(colorMaroon);
        g.fillRect(left, top, screenWidth, hudHeight);
        g.setColor(colorDarkRed);
        g.drawRect(left, top, screenWidth - 1, hudHeight - 1);

        // An even blinkCounter with more than 3 time units shows the chosen stats and held keys;
        // otherwise time and score are shown, so low time stays on screen.
        if (blinkCounter % 2 == 0 && stats[5] > 3) {
            // Show energy, money...
            for (int i = 0; i < showStats.length; i++) {
                drawImageIfAny(g, spriteImages[itemImageIdx[showStats[i]]], x,
                        y, Graphics.LEFT | Graphics.TOP);
                x += imgWidth + spacing;
                drawStyledText(g, "" + stats[showStats[i]], x, y + 2, Graphics.LEFT | Graphics.TOP);
                x += textWidth("" + stats[showStats[i]]) + spacing * 2;
            }

            // Display quest inventory (keys)
            for (int i = 6; i <= 9; i++) {
                if (stats[i] > 0) {
                    drawImageIfAny(g, spriteImages[itemImageIdx[i]], x, y,
                            Graphics.LEFT | Graphics.TOP);
                    x += imgWidth + spacing;
                }
            }
        } else {
            drawImageIfAny(g, spriteImages[itemImageIdx[5]], x, y - 1,
                    Graphics.LEFT | Graphics.TOP);
            x += imgWidth + spacing;
            drawStyledText(g, "" + stats[5], x, y + 2, Graphics.LEFT | Graphics.TOP);
            x += textWidth("" + stats[5]) + spacing * 2;

            // Wide screens spell out the score label, and narrow ones use " S".
            drawStyledText(g, ((screenWidth > 160) ? textBundle.getString("game.score") : " S") + ": " + score, x, y + 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Draw a horizontal row of map tiles. */
    public void drawMapRow(Graphics g, int row, int ox, int oy) {
        // Clears the row across the drawn columns before drawing, so empty tiles show black
        // instead of stale pixels.
        g.setColor(0);
        g.fillRect(viewTileX0 * tileWidth + ox, row * tileHeight + oy,
                tileWidth * (viewTileX1 - viewTileX0 + 1), // width
                tileHeight); // height
        for (int col = viewTileX0; col <= viewTileX1; col++) {
            drawTileAt(g, col, row, col * tileWidth + ox, row * tileHeight + oy);
        }
    }

    /** Draw all map tiles visible in the view window. */
    public void drawMapAll(Graphics g, int ox, int oy) {
        // Full redraw of the drawn range, cleared to black first.
        g.setColor(0);
        g.fillRect(viewTileX0 * tileWidth + ox, viewTileY0 * tileHeight + oy, tileWidth * (viewTileX1 - viewTileX0 + 1), // width
                tileHeight * (viewTileY1 - viewTileY0 + 1)); // height
        for (int col = viewTileX0; col <= viewTileX1; col++) {
            for (int row = viewTileY0; row <= viewTileY1; row++) {
                drawTileAt(g, col, row, col * tileWidth + ox, row * tileHeight
                        + oy);
            }
        }
    }

    /** Draw a vertical row of map tiles. */
    public void drawMapColumn(Graphics g, int col, int ox, int oy) {
        // Clears the column down the drawn rows, then draws each of its tiles.
        g.setColor(0);
        g.fillRect(col * tileWidth + ox, viewTileY0 * tileHeight + oy, tileWidth, tileHeight
                * (viewTileY1 - viewTileY0 + 1));
        for (int row = viewTileY0; row <= viewTileY1; row++) {
            drawTileAt(g, col, row, col * tileWidth + ox, row * tileHeight + oy);
        }
    }

    /**
     * Rows and columns past the map end are skipped, and a tile whose image slot is empty in
     * either layer draws nothing. Tile 0 is left out, and bgTiles is painted after fgTiles, so it
     * lies on top.
     */
    public void drawTileAt(Graphics g, int col, int row, int px, int py) {
        if (row >= fgTiles.length)
            return;
        if (col >= fgTiles[row].length)
            return;

        if (tileImages[fgTiles[row][col]] == null) {
            return;
        }

        if (tileImages[bgTiles[row][col]] == null) {
            return;
        }

        if (fgTiles[row][col] != 0) {
            drawImageIfAny(g, tileImages[fgTiles[row][col]], px, py, Graphics.LEFT | Graphics.TOP);
        }

        if (bgTiles[row][col] != 0) {
            drawImageIfAny(g, tileImages[bgTiles[row][col]], px, py, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Blocks the game thread for duration milliseconds with the box on screen, then clears keys so
     * that presses made meanwhile do not act. The box x is (screenWidth - 94) / 3.
     */
    public void showMessage(Graphics g, String text, int duration) {
        drawDialog(g, text, (screenWidth - (12 * 8 - 2)) / 3, (viewHeight - 40) / 3, -1);
        repaintNow();

        try {
            Thread.sleep(duration);
        } catch (Exception ignore) {
        }

        clearKeys();
    }

    /** Draw a message box; arrow 0 or 1 selects the side of the speech arrow, other values draw none. */
    public void drawDialog(Graphics g, String s, int x, int y, int arrow) {
        // The box leaves x free on both sides, and text wraps a tenth of the screen narrower. Two
        // overlapping white rectangles and four corner sprites make the rounded frame, 12 pixels
        // per line plus 8 tall.
        int w = screenWidth - 2 * x;
        int wrapWidth = w - screenWidth / 10;
        String[] lines = wrapText(s, wrapWidth);
        int dy = 12;
        int h = dy * lines.length + 8;

        g.setColor(colorWhite);
        g.fillRect(x - 2, y + 4, w + 4, h - 8);
        g.fillRect(x + 4, y - 2, w - 8, h + 4);
        g.setColor(0);
        g.drawRect(x, y, w, h);

        // Corners
        int a = 2;
        drawImageIfAny(g, spriteImages[2], x - a, y - a, Graphics.LEFT | Graphics.TOP);
        drawImageIfAny(g, spriteImages[3], x + w + a, y - a, Graphics.RIGHT | Graphics.TOP);
        drawImageIfAny(g, spriteImages[5], x - a, y + h + a, Graphics.LEFT | Graphics.BOTTOM);
        drawImageIfAny(g, spriteImages[4], x + w + a, y + h + a, Graphics.RIGHT | Graphics.BOTTOM);

        // Arrows
        if (arrow == 0) {
            drawImageIfAny(g, spriteImages[6], x + w / 3, y + h, Graphics.TOP | Graphics.HCENTER);
        }

        if (arrow == 1) {
            drawImageIfAny(g, spriteImages[7], x + (w * 2 / 3), y + h, Graphics.TOP
                    | Graphics.HCENTER);
        }

        for (int i = 0; i < lines.length; i++) {
            drawStyledText(g, lines[i], x + 8, y + 6 + i * dy, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Draw either with drawString or custom font. */
    public void drawStyledText(Graphics g, String s, int x, int y, int anchor) {
        // The bitmap font only holds upper case, so text is upper-cased for it.
        if (!useFontImage || fontImage == null) {
            g.drawString(s, x, y, anchor);
        } else {
            drawText(g, s.toUpperCase(), x, y, anchor);
        }
    }

    /** Return width of the strings using custom font. */
    public int textWidth(String s) {
        // Counts every character as a full 9-pixel cell plus spacing and ignores one trailing
        // space: "ABC" at spacing 1 is 30 pixels.
        int chars = s.length();
        if (chars > 1 && s.charAt(chars - 1) == ' ')
            chars--;
        return chars * (9 + fontSpacing);
    }

    /**
     * Draw text with some limited alignment. Custom font is an image with 13 columns of 9x9 cells.
     */
    public void drawText(Graphics g, String s, int x, int y, int alignment) {
        // Each character is drawn by clipping to its 9x9 cell and drawing the whole font image
        // shifted so that the cell lands at x, y. The caller's clip is restored after each
        // character.
        if ((alignment & Graphics.HCENTER) != 0)
            x -= textWidth(s) / 2;
        if ((alignment & Graphics.RIGHT) != 0)
            x -= textWidth(s);
        char[] str = s.toCharArray();

        for (int idx = 0; idx < str.length; idx++) {
            int i = 0;
            // Linear lookup: a character missing from fontCharMap leaves i at fontCharCount and
            // takes 5 pixels.
            while (fontCharMap.charAt(i) != str[idx]) {
                i++;
                if (i == fontCharCount) {
                    break;
                }
            }

            int charWidth = 5;

            if (i < fontCharCount) {
                charWidth = 9;
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            if (clipHeight == 144) {
                clipHeight = 208;
            }

            // Intersects the cell with the existing clip, so a character never draws outside it.
            int x0 = (x > clipX) ? x : clipX;
            int y0 = (y > clipY) ? y : clipY;
            int x1 = (x + charWidth < clipX + clipWidth) ? x + charWidth : clipX
                    + clipWidth;
            int y1 = (y + 9 < clipY + clipHeight) ? y + 9 : clipY + clipHeight;

            g.setClip(x0, y0, x1 - x0, y1 - y0);

            if (i < fontCharCount) {
                g.drawImage(fontImage, x - (i % 13) * 9, y - (i / 13) * 9,
                        Graphics.LEFT | Graphics.TOP);
            }
            x += (charWidth + fontSpacing);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /** Wrap the input into several strings of given max length. Use characters of the variable size font if there is no image of it. */
    public String[] wrapText(String text, int horizontalPixels) {
        // Text shorter than 1 + horizontalPixels / 20 characters is returned whole, which at 150
        // pixels means under 8 characters.
        int i = 0;

        if (text.length() < 1 + horizontalPixels / 20) {
            return new String[] { text };
        }

        int maxChar = text.length() - 1;
        Vector ret = new Vector(10);

        while (i < maxChar) {
            StringBuffer sb = new StringBuffer();
            int newWidth = 0;
            char c2;
            int lastSpaceIdx = 0;

            do {
                c2 = text.charAt(i);
                // Widths come from the bitmap cell size, or from the system font one character at
                // a time.
                newWidth += useFontImage ? 9 + fontSpacing : screenGraphics.getFont()
                        .stringWidth(("" + c2));

                // Escaped "\n" in the text forces a line break
                if (c2 == '\\' && text.charAt(i + 1) == 'n') {
                    c2 = ' ';
                    i += 2;
                    break;
                }

                if (newWidth >= horizontalPixels) {
                    break;
                }

                if (c2 == ' ') {
                    lastSpaceIdx = sb.length();
                }
                sb.append(c2);
                i++;
            } while (i <= maxChar);

            String bufferedLine = sb.toString();

            // Cut inside a word: break at the last space instead
            if (i <= maxChar && c2 != ' ' && text.charAt(i - 1) != ' '
                    && lastSpaceIdx > 0) {
                bufferedLine = bufferedLine.substring(0, lastSpaceIdx + 1);
                i -= sb.length() - lastSpaceIdx - 1;
            }

            // A leading space left over from the break is dropped.
            if (bufferedLine.length() > 0 && bufferedLine.charAt(0) == ' ') {
                ret.addElement(bufferedLine.substring(1, bufferedLine.length()));
            } else {
                ret.addElement(bufferedLine);
            }
        }

        String[] result = new String[ret.size()];
        ret.copyInto(result);
        return result;
    }

    /** Draw image if not-null. */
    public void drawImageIfAny(Graphics g, Image img, int x, int y, int anchor) {
        if (img == null)
            return;
        g.drawImage(img, x, y, anchor);
    }

    // ------- Accessors & services for integers presenting virtual keys
    /** Test a virtual key bit; directions and fire also accept the keypad keys. */
    public boolean keyHeld(int keyCode) {
        // Bit n of keyBits is virtual key n: 0-9 the keypad digits, 10 star, 11 pound, 16-19 the
        // directions, 20 fire, 21 and 22 two device keys. Fire also accepts 5 and bits 21-22, and
        // keypad 2, 8, 4 and 6 also count as directions.
        if ((1 << keyCode & keyBits) != 0)
            return true;
        if (keyCode == 20 && (32 & keyBits) != 0)
            return true; // 5 as fire
        if (keyCode == 20 && (2097152 & keyBits) != 0)
            return true;
        if (keyCode == 20 && (4194304 & keyBits) != 0)
            return true;
        if (keyCode == 17 && (4 & keyBits) != 0)
            return true; // 2 as up
        if (keyCode == 19 && (256 & keyBits) != 0)
            return true; // 8 as down
        if (keyCode == 16 && (16 & keyBits) != 0)
            return true; // 4 as left
        if (keyCode == 18 && (64 & keyBits) != 0)
            return true; // 6 as right

        return false;
    }

    // ------- Accessors & services for integers presenting color
    public static int rgb(int r, int g, int b) {
        // Masks each channel to 8 bits and packs the color as 0xRRGGBB, the form Graphics.setColor
        // takes.
        return ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
    }

    /** Return true if there is no usable saved record. */
    public boolean isSaveMissing() {
        // Opening with create set makes the store if needed. An empty store, or a record 1 that
        // cannot be read, counts as missing.
        try {
            recordStore = RecordStore.openRecordStore("xp", true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return true;
            }

            recordStore.getRecord(1); // Check integrity
            recordStore.closeRecordStore();
            return false;
        } catch (Exception e) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return true;
        }
    }

    /**
     * Record layout: byte 0 the sound flag, byte 2 the stage, byte 3 the lives, and from byte 10
     * ten names then ten scores, each ended by a newline.
     */
    public void loadSave() {
        byte[] loaded = new byte[512];

        try {
            recordStore = RecordStore.openRecordStore("xp", true);
            recordStore.getRecord(1, loaded, 0);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        } // Ignore occurred exceptions

        soundOn = (loaded[0] == 1);
        stage = loaded[2];

        if (stats != null) {
            lives = loaded[3];
        }

        nicks = new String[10];
        scores = new String[10];

        if (stats != null) {
            stats[10] = loaded[3];
        }

        // Newline-separated nicks and scores start at offset 10
        int head = 10;
        int end = 10;

        // Scans to each newline to cut out the next string, then moves head past it.
        for (int i = 0; i < 10; i++) {
            while (loaded[end] != '\n') {
                end++;
            }
            nicks[i] = new String(loaded, head, end - head);
            head = ++end;
        }

        for (int i = 0; i < 10; i++) {
            while (loaded[end] != '\n') {
                end++;
            }
            scores[i] = new String(loaded, head, end - head);
            head = ++end;
        }

        loaded = null;
        System.gc();
    }

    /**
     * Writes the same 512-byte layout that loadSave reads. Lives come from stats[10] when stats
     * exists, and 2 otherwise.
     */
    public void saveRecord() {
        byte[] record = new byte[512];
        String names = "";
        String scores2 = "";
        String data;

        record[0] = soundOn ? (byte) 1 : (byte) 0;
        record[2] = (byte) stage;

        if (stats != null) {
            lives = stats[10];
        } else {
            lives = 2; // 3 lives default
        }
        record[3] = lives;

        for (int i = 0; i < 10; i++) {
            names += (nicks[i] + '\n');
        }
        for (int i = 0; i < 10; i++) {
            scores2 += (scores[i] + '\n');
        }
        data = names + scores2;

        // Names and scores go in from byte 10 and are cut at 502 bytes so they fit the record.
        byte[] result = data.getBytes();
        record[10] = (byte) result.length;
        System.arraycopy(result, 0, record, 10, Math.min(result.length, (512 - 10)));
        result = null;

        try {
            RecordStore rs = RecordStore.openRecordStore("xp", true);
            // Record 1 is created on the first save and overwritten after that.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (Exception ignore) {
        }
    }

    // ------- Standard onscreen buffering
    // Draw current backbuffer image
    public void paint(Graphics g) {
        // Draws only during repaintNow; repaint requests from anywhere else draw nothing.
        if (backBuffer == null)
            return;
        if (repaintEnabled)
            return;
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Forces a synchronous paint of the back buffer, since serviceRepaints returns only after
     * paint has run.
     */
    public void repaintNow() {
        repaintEnabled = false;
        repaint();
        serviceRepaints();
        repaintEnabled = true; // Immediate
    }

    // ------- Virtual keypad services
    /** Read virtual keypad keys. */
    public final int getKeys() {
        return keyMask;
    }

    /** Reset virtual keypad. */
    public final void clearKeys() {
        // Clears both the frame copy and the live mask, so a key still held has to be pressed
        // again to register.
        keyBits = 0;
        keyMask = 0;
    }

    /** Create image buffer to paint the screen offscreen. */
    public final Graphics createBackBuffer() {
        // Made once: wider than the screen by one tile plus extraTilesX tiles, and tall enough for
        // the view plus two tiles. A 176x208 screen with a 19-pixel HUD and 16-pixel tiles gives
        // 208 x 221.
        if (backBuffer == null) {
            // Plus one tile each direction for sliding scrolling / level drawing
            backBuffer = Image.createImage(
                    screenWidth + tileWidth * (1 + extraTilesX),
                    Math.max(screenHeight, viewHeight + tileHeight * (1 + extraTilesY)));
        }

        return backBuffer.getGraphics();
    }

    public void resetCheat() {
        cheatActive = false;
        cheatIndex = 0;
    }

    // ------- Virtual key service methods
    public final void keyPressed(int keyCode) {
        // Keys #, 5, 6, * pressed in a row set cheatActive. A wrong key restarts the sequence and
        // does not itself count as a first key.
        if (!cheatActive && keyCode == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatCode.length) {
                cheatActive = true;
            }
        } else {
            cheatIndex = 0;
        }

        setKeyBit(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        setKeyBit(keyCode, false);
    }

    /**
     * Keypad keys and the two device codes map to fixed bits and return. Other keys map through
     * getGameAction to bits 16-20, so a keypad key never sets a direction bit itself; keyHeld does
     * that mapping instead.
     */
    private void setKeyBit(int keyCode, boolean enable) {
        switch (keyCode) {
        case Canvas.KEY_NUM0:
            if (enable)
                keyMask |= 0x1;
            else
                keyMask &= ~0x1;
            return;
        case Canvas.KEY_NUM1:
            if (enable)
                keyMask |= 0x2;
            else
                keyMask &= ~0x2;
            return;
        case Canvas.KEY_NUM2:
            if (enable)
                keyMask |= 0x4;
            else
                keyMask &= ~0x4;
            return;
        case Canvas.KEY_NUM3:
            if (enable)
                keyMask |= 0x8;
            else
                keyMask &= ~0x8;
            return;
        case Canvas.KEY_NUM4:
            if (enable)
                keyMask |= 0x10;
            else
                keyMask &= ~0x10;
            return;
        case Canvas.KEY_NUM5:
            if (enable)
                keyMask |= 0x20;
            else
                keyMask &= ~0x20;
            return;
        case Canvas.KEY_NUM6:
            if (enable)
                keyMask |= 0x40;
            else
                keyMask &= ~0x40;
            return;
        case Canvas.KEY_NUM7:
            if (enable)
                keyMask |= 0x80;
            else
                keyMask &= ~0x80;
            return;
        case Canvas.KEY_NUM8:
            if (enable)
                keyMask |= 0x100;
            else
                keyMask &= ~0x100;
            return;
        case Canvas.KEY_NUM9:
            if (enable)
                keyMask |= 0x200;
            else
                keyMask &= ~0x200;
            return;
        case Canvas.KEY_STAR:
            if (enable)
                keyMask |= 0x400;
            else
                keyMask &= ~0x400;
            return;
        case Canvas.KEY_POUND:
            if (enable)
                keyMask |= 0x800;
            else
                keyMask &= ~0x800;
            return;
        case -1: // Device-specific key code
            if (enable)
                keyMask |= 0x200000;
            else
                keyMask &= ~0x200000;
            return;
        case -4: // Device-specific key code
            if (enable)
                keyMask |= 0x400000;
            else
                keyMask &= ~0x400000;
            return;
        }

        int gameAction = 0;

        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }

        switch (gameAction) {
        case Canvas.UP:
            if (enable)
                keyMask |= 0x20000;
            else
                keyMask &= ~0x20000;
            return;
        case Canvas.DOWN:
            if (enable)
                keyMask |= 0x80000;
            else
                keyMask &= ~0x80000;
            return;
        case Canvas.LEFT:
            if (enable)
                keyMask |= 0x10000;
            else
                keyMask &= ~0x10000;
            return;
        case Canvas.RIGHT:
            if (enable)
                keyMask |= 0x40000;
            else
                keyMask &= ~0x40000;
            return;
        case Canvas.FIRE:
            if (enable)
                keyMask |= 0x100000;
            else
                keyMask &= ~0x100000;
            return;
        }
    }

    /**
     * Stops every song, builds a new player for /<index>.mid and starts it, looping forever when
     * loop is set. The two 500 ms sleeps make each call block for about a second, and failures are
     * ignored.
     */
    public void playSong(int songIndex, boolean loop) {
        if (!soundOn)
            return;

        stopAllSongs();
        loadSong(songIndex);

        try {
            if (loop)
                players[songIndex].setLoopCount(-1);

            Thread.sleep(500);
            players[songIndex].start();
            currentSong = songIndex;

            Thread.sleep(500);
        } catch (Exception ignore) {
        }
    }

    /**
     * Creates a MIDI player from the resource stream, then pauses 100 ms.
     */
    public void loadSong(int songIndex) {
        try {
            DataInputStream stream = new DataInputStream(
                    this.getClass().getResourceAsStream("/" + songIndex + ".mid"));
            players[songIndex] = Manager.createPlayer(stream, "audio/midi");
            Thread.sleep(100);
        } catch (Exception ignore) {
        }
    }

    /** Empty hook called while loading. */
    public void idleHook() {
    }

    /**
     * Stops every slot. An empty slot throws at once inside stopSong and costs no pause.
     */
    public void stopAllSongs() {
        for (int i = 0; i < players.length; i++) {
            stopSong(i);
        }
    }

    /**
     * Does nothing while sound is off, so songs have to be stopped before sound is turned off.
     * Stop, deallocate and close release the player, and the slot is set to null so that playSong
     * creates a fresh one.
     */
    public void stopSong(int songIndex) {
        if (!soundOn)
            return;

        // Stop and release the player
        try {
            players[songIndex].stop();
            players[songIndex].deallocate();
            players[songIndex].close();
            players[songIndex] = null;
            System.gc();
            Thread.sleep(200);
        } catch (Exception ignore) {
        }
    }
}
