/*
 * Plays one game until every life is lost, then enters a name into the high-score table. The tests
 * run in name order because the second starts in the name entry that the first leaves open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Played with the phone's keys: dying until the game is over, then name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
    static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = Phone.start();
        Phone.choose(0, "the intro", () -> GameCanvas.mode == 7);
        Phone.introIntoPlay();
    }

    @Test
    public void a_dyingRestartsTheStageUntilTheGameIsOver() {
        // A clock of 1 runs out almost at once and costs a life, and the stage then restarts with
        // its clock back at statIni[5].
        GameCanvas.stats[5] = 1;
        Phone.waitFor("out of time", () -> stat(10) == 1);
        Phone.waitFor("the stage to restart", () -> stat(5) == GameCanvas.statIni[5]);
        assertEquals(GameCanvas.startX, GameCanvas.actorX[0]);

        // Column 30 on floor row 12 is a kill tile, as RulesTest checks.
        Phone.moveTo(30, 12);
        Phone.waitFor("a kill tile", () -> stat(10) == 0);

        Phone.settle();
        // 3000 is enough for the table, and zero energy ends the game, so name entry (mode 9)
        // follows.
        GameCanvas.score = 3000;
        GameCanvas.stats[0] = 0;
        Phone.waitFor("the name entry", () -> GameCanvas.mode == 9);
        assertEquals("a new game starts at stage 1", 0, GameCanvas.stage);
    }

    /** A stat, read while the stage may be restarting. */
    static int stat(int index) {
        byte[] stats = GameCanvas.stats;
        return stats == null ? -1 : stats[index];
    }

    /** Tap briefly, since held keys repeat in the name entry, until the entry changes. */
    static void nameKey(int key, BooleanSupplier done) {
        // The condition is checked before each tap, so a tap that the key limiter ignored is
        // repeated.
        while (!done.getAsBoolean()) {
            Phone.hold(key, 120);
            Phone.sleep(300);
        }
    }

    @Test
    public void b_nameEntryGoesIntoTheTable() throws Exception {
        nameKey(Phone.FIRE, () -> GameCanvas.nameInput.equals("A"));
        nameKey(Phone.RIGHT, () -> GameCanvas.nameCursor == 1);
        nameKey(Phone.FIRE, () -> GameCanvas.nameInput.equals("AB"));
        nameKey(Phone.LEFT, () -> GameCanvas.nameCursor == 0);
        // Left from position 0 wraps to 27, where fire ends the entry.
        nameKey(Phone.LEFT, () -> GameCanvas.nameCursor == 27);
        Phone.tap(Phone.FIRE, "the main menu", () -> GameCanvas.mode == 1);

        assertEquals("AB", game.nicks[5]);
        assertEquals("3000", game.scores[5]);
        String saved = new String(RecordStore.openRecordStore("xp", false).getRecord(1));
        assertTrue(saved.contains("\nAB\n"));
    }
}
