/*
 * Plays one game with the phone's keys, from a new game to its end. Each test continues where the
 * previous one stopped, so they run in name order. Phone.moveTo pauses the game and places the
 * player to save walking, and a few static GameCanvas fields are set directly to meet door and
 * exit conditions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Played with the phone's keys in one run of the game: a new game, moving, items, shooting,
 * enemies, triggers, pause, continue, the cheat and the game's end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = Phone.start();
    }

    @Test
    public void a_newGameShowsTheIntroThenPlays() {
        Phone.choose(0, "the intro", () -> GameCanvas.mode == 7);
        assertEquals(3, GameCanvas.introLineCount);
        Phone.introIntoPlay();
        assertEquals(0, GameCanvas.stage);
        assertNotNull("game music", game.players[1]);
    }

    @Test
    public void b_walkJumpCameraAndClock() {
        int x = GameCanvas.actorX[0];
        int camera = GameCanvas.cameraX;
        int clock = GameCanvas.stats[5];
        // cameraX falls as the view scrolls right with the player.
        Phone.holdUntil(Phone.RIGHT, "the camera to follow", () -> GameCanvas.cameraX < camera);
        assertTrue("walked right", GameCanvas.actorX[0] > x + 20);

        int y = GameCanvas.actorY[0];
        // Holding up jumps; the player must rise more than 10 pixels and land back at the same
        // height.
        Phone.holdUntil(Phone.UP, "a jump", () -> GameCanvas.actorY[0] < y - 10);
        Phone.waitFor("the landing", () -> GameCanvas.actorY[0] == y);
        Phone.waitFor("the clock", () -> GameCanvas.stats[5] < clock);
    }

    @Test
    public void c_touchingAnItemRaisesItsStat() {
        int item = 0;
        // Items are kept as triples whose third entry is the stat they raise, or -1 once taken;
        // the first item still present is chosen.
        while (GameCanvas.items[item + 2] == -1) {
            item += 3;
        }
        int stat = GameCanvas.items[item + 2];
        // The first entry is taken as the item's tile column, so the player starts one column to
        // its left.
        Phone.moveTo(GameCanvas.items[item] - 1, 12);
        int before = GameCanvas.stats[stat];
        int score = GameCanvas.score;
        // This copy is needed because item changes in the loop above, and the lambda needs an
        // effectively final variable.
        int index = item;
        Phone.holdUntil(Phone.RIGHT, "the item", () -> GameCanvas.items[index + 2] == -1);
        assertTrue(GameCanvas.stats[stat] > before);
        assertEquals(score + 10, GameCanvas.score);
    }

    @Test
    public void d_fireShootsWhileShotsLast() {
        int shots = GameCanvas.stats[1];
        Phone.hold(Phone.FIRE, 200);
        Phone.waitFor("a shot", () -> GameCanvas.stats[1] == shots - 1);
    }

    @Test
    public void e_enemyShootsThePlayer() {
        Phone.moveTo(14, 12);
        int energy = GameCanvas.stats[0];
        Phone.waitFor("a hit", () -> GameCanvas.stats[0] < energy);
    }

    @Test
    public void f_hintDoorAndExit() {
        // The hint trigger reads -1 because the walks of the earlier tests passed over it.
        assertEquals("the hint was shown on the way", -1, GameCanvas.specialTriggers[0]);
        Phone.moveTo(33, 12);
        // This meets the door's condition, without which RulesTest shows the door staying shut;
        // going through leaves the player at column 35.
        GameCanvas.stats[6] = 1;
        Phone.holdUntil(Phone.UP, "the door", () -> GameCanvas.actorX[0] == 35 * 16);

        // Byte 3 of the last six-byte enemy record set to 0 counts the boss as dead, which
        // RulesTest shows the exit needs.
        GameCanvas.enemies[GameCanvas.enemies.length - 6 + 3] = 0;
        Phone.moveTo(38, 12);
        int score = GameCanvas.score;
        int clock = GameCanvas.stats[5];
        Phone.holdUntil(Phone.UP, "the next intro", () -> GameCanvas.mode == 7);
        assertEquals(1, GameCanvas.stage);
        // Each clock unit left is worth at least 3 points, less one unit for a tick before the
        // exit, e.g. clock 100 needs at least 297.
        assertTrue("time bonus", GameCanvas.score >= score + 3 * (clock - 1));
    }

    @Test
    public void g_pauseFreezesAndContinuesOrExits() {
        Phone.introIntoPlay();
        Phone.tap(Canvas.KEY_NUM0, "the pause menu", () -> GameCanvas.mode == 51);
        Phone.sleep(1000);
        int tick = GameCanvas.tick;
        Phone.sleep(1000);
        // The tick counter must hold still for a full second in the pause menu.
        assertEquals("timers stop", tick, GameCanvas.tick);
        Phone.tap(Phone.FIRE, "play", () -> GameCanvas.mode == 50);
        Phone.waitFor("timers run", () -> GameCanvas.tick > tick);

        game.hideNotify();
        assertEquals("hidden means paused", 51, GameCanvas.mode);
        Phone.choose(1, "the main menu", () -> GameCanvas.mode == 1);
    }

    @Test
    public void h_continueMenuPlaysTheSavedStage() {
        // Now that a save exists, row 0 opens the continue menu (mode 4) instead of the intro; its
        // row 2 leads back.
        Phone.choose(0, "the continue menu", () -> GameCanvas.mode == 4);
        Phone.choose(2, "the main menu", () -> GameCanvas.mode == 1);
        GameCanvas.stage = 0;
        // Reloading the record restores the saved stage and lives, which the continued game must
        // then use.
        game.loadSave();
        assertEquals("saved stage", 1, GameCanvas.stage);
        byte lives = game.lives;

        Phone.choose(0, "the continue menu", () -> GameCanvas.mode == 4);
        Phone.choose(0, "the intro", () -> GameCanvas.mode == 7);
        Phone.introIntoPlay();
        assertEquals(1, GameCanvas.stage);
        assertEquals("saved lives", lives, GameCanvas.stats[10]);
    }

    @Test
    public void i_cheatClearsTheStageWithScoreZero() {
        Phone.tap(Canvas.KEY_POUND, "#", () -> GameCanvas.cheatIndex == 1);
        Phone.tap(Canvas.KEY_NUM5, "5", () -> GameCanvas.cheatIndex == 2);
        Phone.tap(Canvas.KEY_NUM6, "6", () -> GameCanvas.cheatIndex == 3);
        int clock = GameCanvas.stats[5];
        // This is the fourth key of the sequence # 5 6 *, whose progress cheatIndex counts.
        game.keyPressed(Canvas.KEY_STAR);
        game.keyReleased(Canvas.KEY_STAR);
        Phone.waitFor("the ending", () -> GameCanvas.mode == 7 && GameCanvas.stage == 2);
        // A stage cleared by the cheat adds no points except the time bonus of 3 per clock unit.
        assertTrue("only the time bonus", GameCanvas.score <= 3 * clock);
    }

    @Test
    public void j_lastStageEndsWithTheClosingTextThenTheScoreCheck() {
        // After the last stage the closing text has two lines, and then the game returns to the
        // menu, reset to stage 1.
        assertEquals(2, GameCanvas.introLineCount);
        Phone.tap(Phone.FIRE, "the last line", () -> GameCanvas.introLineIndex == 1);
        Phone.tap(Phone.FIRE, "the main menu", () -> GameCanvas.mode == 1);
        assertEquals("a new game starts at stage 1", 0, GameCanvas.stage);
    }
}
