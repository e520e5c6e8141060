import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, on stage 1 of the running game, called frame by frame once the
 * main loop is parked: collisions, stairs, falls, kill tiles, pickups, shots, enemies, triggers,
 * damage, saving and the high-score table.
 */
public class RulesTest {
    static final int LEFT = 1 << 16;
    static final int UP = 1 << 17;
    static final int RIGHT = 1 << 18;
    static final int DOWN = 1 << 19;
    static final int FIRE = 1 << 20;

    static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = Phone.start();
        Phone.park();
        game.loadStageProps(0);
    }

    @Before
    public void restartStage() {
        GameCanvas.mode = -1;
        GameCanvas.stage = 0;
        GameCanvas.score = 0;
        game.lives = 2;
        game.initStage(0);
    }

    /** One frame of play with these keys held. */
    static void frame(int keys) {
        GameCanvas.tick++;
        GameCanvas.keyMask = keys;
        GameCanvas.keyBits = keys;
        game.updateGame();
    }

    static void frames(int count, int keys) {
        for (int i = 0; i < count; i++) {
            frame(keys);
        }
    }

    /** Stand the player on a floor row, in the middle of a tile column. */
    static void standAt(int tileX, int floorRow) {
        GameCanvas.actorX[0] = tileX * 16 + 8;
        GameCanvas.actorY[0] = floorRow * 16 - 1 - game.actorHeight(0) / 2;
        GameCanvas.actorState[0] = 3;
        GameCanvas.actorVelX[0] = 0;
        GameCanvas.actorVelY[0] = 0;
        GameCanvas.lastFireTick[0] = GameCanvas.tick;
    }

    static void noEnemies() {
        GameCanvas.enemies = new byte[0];
    }

    @Test
    public void forceFieldTakesDamageBeforeEnergy() {
        GameCanvas.stats[0] = 12;
        GameCanvas.stats[2] = 5;
        game.damagePlayer(3);
        assertEquals(2, GameCanvas.stats[2]);
        assertEquals(12, GameCanvas.stats[0]);
        game.damagePlayer(8);
        assertEquals("the field holds 2, energy takes the other 6", 6, GameCanvas.stats[0]);
        assertEquals(0, GameCanvas.stats[2]);
        game.damagePlayer(20);
        assertEquals(0, GameCanvas.stats[0]);
    }

    @Test
    public void saveKeepsSoundStageLivesAndTable() {
        GameCanvas.stage = 1;
        GameCanvas.stats[10] = 1;
        game.nicks[0] = "NEO";
        game.saveRecord();
        GameCanvas.stage = 0;
        GameCanvas.stats[10] = 2;
        game.nicks[0] = "X";

        game.loadSave();
        assertEquals(1, GameCanvas.stage);
        assertEquals(1, game.lives);
        assertEquals(1, GameCanvas.stats[10]);
        assertEquals("NEO", game.nicks[0]);
        assertEquals("500", game.scores[9]);
    }

    @Test
    public void killTilesKillInsideTheMap() {
        assertTrue(game.isSolidAt(30 * 16 + 8, 12 * 16 + 8, GameCanvas.killTiles));
        assertFalse(game.isSolidAt(29 * 16 + 8, 12 * 16 + 8, GameCanvas.killTiles));
        assertTrue("outside the map", game.isSolidAt(29 * 16 + 8, 13 * 16 + 8, GameCanvas.killTiles));

        standAt(30, 12);
        frame(0);
        assertEquals("a life is lost", 1, GameCanvas.stats[10]);
        assertEquals("the stage restarts", GameCanvas.startX, GameCanvas.actorX[0]);
    }

    @Test
    public void playerWalksUpToTheRightWall() {
        assertTrue(game.inBounds(38, 5));
        assertFalse(game.inBounds(39, 5));
        assertFalse(game.inBounds(0, 5));
        assertFalse(game.inBounds(5, 0));
        assertFalse(game.inBounds(5, 13));

        noEnemies();
        standAt(37, 12);
        frames(12, RIGHT);
        assertEquals("walks up to the wall in column 39", 38, (GameCanvas.actorX[0] + 4) / 16);
    }
}
