import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the game as MicroEmulator does, headless and in-process, and presses the Siemens phone's
 * keys on it. GameCanvas keeps its state in static fields, so each test class has a JVM of its own.
 */
final class Phone {
    static final int UP = -59;
    static final int DOWN = -60;
    static final int LEFT = -61;
    static final int RIGHT = -62;
    static final int FIRE = -26;

    static GameCanvas game;

    private Phone() {
    }

    /** Start GameMidlet with the Siemens profile and wait for the main menu. */
    static GameCanvas start() {
        Headless.main(new String[] { "--appclassloader", "system", "--device",
                "org/microemu/device/default/siemens.xml", "GameMidlet" });
        waitFor("the main menu", () -> GameCanvas.mode == 1);
        game = (GameCanvas) Display.getDisplay(GameMidlet.getInstance()).getCurrent();
        return game;
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in mode " + GameCanvas.mode);
            }
            sleep(10);
        }
    }

    /** Press and release a key, held long enough for the game's key limiter, then wait for its effect. */
    static void tap(int key, String what, BooleanSupplier done) {
        hold(key, 400);
        waitFor(what, done);
        settle();
    }

    /**
     * Wait until the main loop has finished two more frames, so that it reads keys again; after
     * the exit no frame comes.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 3000;
        long frame = GameCanvas.lastFrameTime;
        for (int frames = 0; frames < 2 && System.currentTimeMillis() < end; sleep(10)) {
            if (GameCanvas.lastFrameTime != frame) {
                frame = GameCanvas.lastFrameTime;
                frames++;
            }
        }
    }

    static void hold(int key, long millis) {
        game.keyPressed(key);
        sleep(millis);
        game.keyReleased(key);
    }

    /** Hold a key down until its effect shows. */
    static void holdUntil(int key, String what, BooleanSupplier done) {
        game.keyPressed(key);
        try {
            waitFor(what, done);
        } finally {
            game.keyReleased(key);
        }
    }

    /** Move the highlight to a row and choose it. */
    static void choose(int row, String what, BooleanSupplier done) {
        while (GameCanvas.menuIndex != row) {
            int from = GameCanvas.menuIndex;
            tap(DOWN, "the highlight to move", () -> GameCanvas.menuIndex != from);
        }
        tap(FIRE, what, done);
    }

    /** Pause, put the player on a floor row, and play on. */
    static void moveTo(int tileX, int floorRow) {
        settle();
        tap(Canvas.KEY_NUM0, "the pause menu", () -> GameCanvas.mode == 51);
        place(tileX, floorRow);
        tap(FIRE, "play", () -> GameCanvas.mode == 50);
    }

    /** Stand the player, at rest, on a floor row in the middle of a tile column. */
    static void place(int tileX, int floorRow) {
        GameCanvas.actorX[0] = tileX * 16 + 8;
        GameCanvas.actorY[0] = floorRow * 16 - 1 - game.actorHeight(0) / 2;
        GameCanvas.actorState[0] = 3;
        GameCanvas.actorVelX[0] = 0;
        GameCanvas.actorVelY[0] = 0;
    }

    /** Page through the stage intro into play. */
    static void introIntoPlay() {
        while (GameCanvas.mode != 50) {
            int line = GameCanvas.introLineIndex;
            tap(FIRE, "the next intro line", () -> GameCanvas.introLineIndex != line);
        }
    }

    /** Stop the main loop from touching the game, so that a test can call it directly. */
    static void park() {
        GameCanvas.mode = -1;
        sleep(300);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
