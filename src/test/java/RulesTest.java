/*
 * Calls the game's update methods directly, one frame at a time, on stage 1 after Phone.park has
 * stopped the main loop, so no rule depends on timing. Before each test, restartStage builds a
 * fresh stage 1 with score 0 and two lives. Most tests then place the player with standAt, clear
 * enemies where they would interfere, and step frames with chosen keys held.
 */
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
        // Stage data is loaded once; initStage resets the stage before each test.
        game.loadStageProps(0);
    }

    @Before
    public void restartStage() {
        // Mode -1 keeps the parked main loop away from the game while the test drives it.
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
        Phone.place(tileX, floorRow);
        // Restarting the air time at this tick keeps the placement from counting as a long fall;
        // tooLongFallIsFatal sets it 30 ticks back to get one.
        GameCanvas.airStartTick[0] = GameCanvas.tick;
    }

    static void noEnemies() {
        GameCanvas.enemies = new byte[0];
    }

    @Test
    public void forceFieldTakesDamageBeforeEnergy() {
        GameCanvas.stats[0] = 12;
        GameCanvas.stats[2] = 5;
        // Damage 3 against a field of 5 leaves field 2 and energy 12. Damage 8 then takes the 2
        // left in the field and 6 from energy, 12 - 6 = 6, and damage 20 stops energy at 0.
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
    public void saveKeepsStageLivesAndTable() {
        String lowest = game.scores[9];
        GameCanvas.stage = 1;
        GameCanvas.stats[10] = 1;
        game.nicks[0] = "NEO";
        // The fields are changed after saving, so loadSave has to bring back the saved stage,
        // lives and names, leaving the lowest score as it was.
        game.saveRecord();
        GameCanvas.stage = 0;
        GameCanvas.stats[10] = 2;
        game.nicks[0] = "X";

        game.loadSave();
        assertEquals(1, GameCanvas.stage);
        assertEquals(1, game.lives);
        assertEquals(1, GameCanvas.stats[10]);
        assertEquals("NEO", game.nicks[0]);
        assertEquals(lowest, game.scores[9]);
    }

    @Test
    public void killTilesKillInsideTheMap() {
        // Points are pixels, so 30 * 16 + 8 is the middle of tile column 30; row 15, below the
        // map, also counts as a kill tile.
        assertTrue(game.isSolidAt(30 * 16 + 8, 12 * 16 + 8, GameCanvas.killTiles));
        assertFalse(game.isSolidAt(29 * 16 + 8, 12 * 16 + 8, GameCanvas.killTiles));
        assertTrue("outside the map", game.isSolidAt(29 * 16 + 8, 15 * 16 + 8, GameCanvas.killTiles));

        standAt(30, 12);
        frame(0);
        assertEquals("a life is lost", 1, GameCanvas.stats[10]);
        assertEquals("the stage restarts", GameCanvas.startX, GameCanvas.actorX[0]);
    }

    @Test
    public void playerWalksUpToTheRightWall() {
        // Column 38 is inside at row 5; column 0, column 39, row 0 and row 15 are not.
        assertTrue(game.inBounds(38, 5));
        assertFalse(game.inBounds(39, 5));
        assertFalse(game.inBounds(0, 5));
        assertFalse(game.inBounds(5, 0));
        assertFalse(game.inBounds(5, 15));

        noEnemies();
        standAt(37, 12);
        frames(12, RIGHT);
        // (x + 4) / 16 is the column 4 pixels right of the player's centre, e.g. 38 * 16 + 8 = 616
        // gives 620 / 16 = 38.
        assertEquals("walks up to the wall in column 39", 38, (GameCanvas.actorX[0] + 4) / 16);
    }

    @Test
    public void wallsBlockJumpsClearThemAndLand() {
        noEnemies();
        standAt(11, 12);
        frames(10, RIGHT);
        assertEquals("stopped before the step in column 13", 12, (GameCanvas.actorX[0] + 4) / 16);

        // Jumping while walking right clears the step, and the idle frames let the player land,
        // with feet at 12 * 16 - 1 = 191, one pixel above floor row 12.
        frames(20, UP | RIGHT);
        frames(15, 0);
        assertTrue("over the step", GameCanvas.actorX[0] > 14 * 16);
        assertEquals("feet on the floor", 12 * 16 - 1, GameCanvas.actorY[0] + game.actorHeight(0) / 2);
        assertEquals(2, GameCanvas.stats[10]);
    }

    @Test
    public void tooLongFallIsFatal() {
        noEnemies();
        standAt(5, 12);
        // The player starts high up at row 3 in state 11, with 30 ticks already in the air, so the
        // drop ends fatally on landing.
        GameCanvas.actorY[0] = 3 * 16;
        GameCanvas.actorState[0] = 11;
        GameCanvas.airStartTick[0] = GameCanvas.tick - 30;
        frame(0);
        assertEquals("dropping straight down", 2, GameCanvas.actorState[0]);
        frames(20, 0);
        assertEquals("a life is lost on landing", 1, GameCanvas.stats[10]);
    }

    @Test
    public void stairsAreClimbedBothWaysAndLeftSideways() {
        noEnemies();
        standAt(19, 12);
        // Forty frames of up are enough to climb from floor row 12 to the platform on row 7.
        frames(40, UP);
        assertTrue("climbed up to the platform", GameCanvas.actorY[0] < 7 * 16);
        frames(8, RIGHT);
        frames(5, 0);
        assertTrue(GameCanvas.actorX[0] > 20 * 16);
        assertEquals("standing on the platform", 7 * 16 - 1, GameCanvas.actorY[0] + game.actorHeight(0) / 2);

        standAt(19, 7);
        frames(40, DOWN);
        frames(2, UP);
        frames(8, LEFT);
        frames(5, 0);
        assertEquals("back on the ground", 12 * 16 - 1, GameCanvas.actorY[0] + game.actorHeight(0) / 2);
        assertEquals(2, GameCanvas.stats[10]);
    }

    @Test
    public void itemsRaiseStatsUpToTheirMaximumAndKeysPastTheLimitDrop() {
        noEnemies();
        // The item at column 6 adds 5 energy, but 22 + 5 = 27 is cut to 25. Taking it marks the
        // item -1 and adds 10 points.
        GameCanvas.stats[0] = 22;
        standAt(6, 12);
        frame(0);
        assertEquals("energy 22 + 5 stops at 25", 25, GameCanvas.stats[0]);
        assertEquals(-1, GameCanvas.items[2]);
        assertEquals(10, GameCanvas.score);

        GameCanvas.stats[9] = 1;
        GameCanvas.stats[8] = 1;
        // The item at column 25 on row 7 is worth 25 points and leaves stat 6 at 1.
        standAt(25, 7);
        frame(0);
        assertEquals(1, GameCanvas.stats[9]);
        assertEquals("past two keys the lower ones drop", 0, GameCanvas.stats[8]);
        assertEquals(1, GameCanvas.stats[6]);
        assertEquals(10 + 25, GameCanvas.score);
    }

    @Test
    public void shotsNeedAmmoStopAtWallsAndKillEnemies() {
        GameCanvas.stats[1] = 0;
        standAt(11, 12);
        frame(FIRE);
        assertEquals("no ammo, no shot", null, shotOf(0));

        GameCanvas.stats[1] = 10;
        // Two frames of fire give only one shot, so the ammo falls from 10 to 9.
        frame(FIRE);
        frame(FIRE);
        assertEquals("one shot per interval", 9, GameCanvas.stats[1]);
        short[] shot = shotOf(0);
        frames(3, 0);
        assertTrue("stopped by the step", shot[2] < 0 && shot[3] < 14 * 16);

        int score = GameCanvas.score;
        standAt(14, 12);
        // Zeroing the last shot tick lets fire shoot at once despite the interval.
        GameCanvas.lastShotTick[0] = 0;
        frame(FIRE);
        frames(4, 0);
        assertEquals("the first enemy dies", 21, GameCanvas.actorState[1]);
        assertEquals(score + 15, GameCanvas.score);

        GameCanvas.enemies[2 * 6 + 3] = 3;
        standAt(35, 12);
        GameCanvas.lastShotTick[0] = 0;
        frame(FIRE);
        frames(4, 0);
        assertEquals("the boss dies", 21, GameCanvas.actorState[3]);
        // The first enemy gives 15 points and the boss 65 more.
        assertEquals("with a bonus", score + 15 + 65, GameCanvas.score);
    }

    @Test
    public void enemiesTurnShootAndKnockThePlayerBack() {
        standAt(20, 7);
        frame(0);
        assertEquals("behaviour 0 turns to the player", 6, GameCanvas.actorState[2]);
        frame(0);
        assertTrue("and shoots", shotOf(2) != null);

        int patrolX = GameCanvas.actorX[1];
        standAt(12, 12);
        frame(0);
        assertTrue("behaviour 2 shoots while patrolling", shotOf(1) != null);
        assertTrue(GameCanvas.actorX[1] != patrolX);

        standAt(16, 12);
        // Putting enemy 1 on the player's column makes them touch. That costs one energy and sets
        // the knockback state 18, and 10 frames later the player must be past 16 * 16 + 8 + 14 =
        // 278.
        GameCanvas.actorX[1] = 16 * 16;
        int energy = GameCanvas.stats[0];
        frame(0);
        assertEquals("knocked back", 18, GameCanvas.actorState[0]);
        assertEquals(energy - 1, GameCanvas.stats[0]);
        frames(10, 0);
        assertTrue(GameCanvas.actorX[0] > 16 * 16 + 8 + 14);
    }

    static short[] shotOf(int actor) {
        // Returns the first shot in the list whose element 0 is the given actor, or null.
        for (int i = 0; i < GameCanvas.shots.size(); i++) {
            short[] shot = (short[]) GameCanvas.shots.elementAt(i);
            if (shot[0] == actor) {
                return shot;
            }
        }
        return null;
    }

    @Test
    public void doorAndExitStayShutWithoutTheirConditions() {
        noEnemies();
        standAt(33, 12);
        frame(UP);
        // Without the key, up at the door leaves the player left of column 34.
        assertTrue("the door stays shut without the key", GameCanvas.actorX[0] < 34 * 16);

        game.initStage(0);
        GameCanvas.specialTriggers[16 + 1] = 7;
        GameCanvas.specialTriggers[16 + 2] = 1;
        standAt(38, 12);
        frame(UP);
        assertEquals("the boss lives", 0, GameCanvas.stage);
        // With the boss dead the exit still stays shut, because the card is missing; stage stays 0
        // and mode stays -1.
        GameCanvas.enemies[2 * 6 + 3] = 0;
        standAt(38, 12);
        frame(UP);
        assertEquals("the card is missing", 0, GameCanvas.stage);
        assertEquals(-1, GameCanvas.mode);
    }

    /** Name entry, mode 9, with these keys. */
    static void nameKeys(int keys) {
        GameCanvas.keyBits = keys;
        // Setting the last trigger 10 ticks back lets each call act on its key without waiting for
        // the key limiter.
        GameCanvas.lastTriggerTick = GameCanvas.tick - 10;
        game.updateState();
    }

    @Test
    public void nameCursorMovesAndWrapsByItsRules() {
        GameCanvas.mode = 9;
        GameCanvas.nameInput = "";
        // Each row is start cursor, key and expected cursor. Up moves 8 back (10 to 2) or wraps
        // from the top row (4 to 20, 0 to 24). Down moves 8 on (10 to 18), except 20 to 26, 26 to
        // 27 and 27 to 0.
        int[][] moves = { { 0, LEFT, 27 }, { 27, RIGHT, 0 }, { 0, UP, 24 }, { 4, UP, 20 }, { 10, UP, 2 },
                { 10, DOWN, 18 }, { 20, DOWN, 26 }, { 26, DOWN, 27 }, { 27, DOWN, 0 } };
        for (int[] move : moves) {
            GameCanvas.nameCursor = move[0];
            nameKeys(move[1]);
            assertEquals("from " + move[0], move[2], GameCanvas.nameCursor);
        }

        // Cursor 2 enters C, a seventh press is refused at six letters, and fire at cursor 26
        // removes the last letter.
        GameCanvas.nameCursor = 2;
        for (int i = 0; i < 7; i++) {
            nameKeys(FIRE);
        }
        assertEquals("six letters at most", "CCCCCC", GameCanvas.nameInput);
        GameCanvas.nameCursor = 26;
        nameKeys(FIRE);
        assertEquals("CCCCC", GameCanvas.nameInput);
        GameCanvas.mode = -1;
    }

    @Test
    public void newHighScoreTakesItsPlaceBelowEqualOnes() throws Exception {
        // Resetting the table from the text file's defaults makes the placing predictable: 3000
        // goes below EAGLE, at index 5.
        game.nicks = GameCanvas.textBundle.getStringArray("nicks");
        game.scores = GameCanvas.textBundle.getStringArray("scores");
        GameCanvas.mode = 9;
        GameCanvas.score = 3000;
        GameCanvas.nameInput = "ZED";
        GameCanvas.nameCursor = 27;
        // Fire at cursor 27 ends the entry, and the table is saved to the record store.
        nameKeys(FIRE);
        GameCanvas.mode = -1;

        assertEquals("EAGLE", game.nicks[4]);
        assertEquals("ZED", game.nicks[5]);
        assertEquals("3000", game.scores[5]);
        assertEquals("the lowest drops out", "1000", game.scores[9]);
        String saved = new String(javax.microedition.rms.RecordStore.openRecordStore("xp", false).getRecord(1));
        assertTrue(saved.contains("\nZED\n"));
    }
}
