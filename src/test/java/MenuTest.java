/*
 * Checks the menus of one running game: start-up loading, the language bundle, highlight wrapping,
 * sound, the high-score table, help and exit. The tests run in name order and share the game, so
 * each one starts at the main menu where the last one left it. The sound test leaves the sound
 * off, and the exit test then finds that setting saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, main menu, sound, high scores, help and exit, in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        game = Phone.start();
    }

    @Test
    public void a_startLoadsTextAndDataThenShowsTheMenu() {
        // These values come from the game's data and text files at start-up; the main menu has
        // five rows, 0 to 4.
        assertEquals(160, GameCanvas.frameTicks);
        assertEquals(12, game.menuText.length);
        assertEquals("NEW GAME", game.menuText[0]);
        assertEquals(2, GameCanvas.maxStage);
        assertNotNull(GameCanvas.fontImage);
        assertNotNull("title music", game.players[0]);
        assertEquals(5, game.menuItemCount(GameCanvas.mode));
    }

    @Test
    public void b_textBundleFollowsTheLanguage() {
        game.loadTextBundle("zz");
        assertEquals("LADEN", GameCanvas.textBundle.getString("game.loading"));
        // No text__qq.txt exists, as PropertyFileTest shows, so the unknown language qq gets the
        // default text.
        game.loadTextBundle("qq");
        assertEquals("LOADING", GameCanvas.textBundle.getString("game.loading"));
    }

    @Test
    public void c_highlightWrapsBothWays() {
        assertEquals(0, GameCanvas.menuIndex);
        // From row 0, up wraps to row 4, and down from row 4 wraps back to row 0.
        Phone.tap(Phone.UP, "wrap to EXIT", () -> GameCanvas.menuIndex == 4);
        Phone.tap(Phone.DOWN, "wrap to NEW GAME", () -> GameCanvas.menuIndex == 0);
    }

    @Test
    public void d_soundRowTogglesTheMusic() {
        Phone.choose(1, "sound off", () -> !game.soundOn);
        // Turning the sound off drops the title music player.
        assertNull(game.players[0]);
        Phone.choose(1, "sound on", () -> game.soundOn && game.players[0] != null);
        Phone.choose(1, "sound off", () -> !game.soundOn);
    }

    @Test
    public void e_highScoresShowAndAnyKeyReturns() {
        Phone.choose(2, "the table", () -> GameCanvas.mode == 2);
        assertEquals(10, game.nicks.length);
        assertEquals("5000", game.scores[0]);
        Phone.tap(Phone.LEFT, "the menu", () -> GameCanvas.mode == 1);
    }

    @Test
    public void f_helpScrollsSevenLinesAndReturns() {
        Phone.choose(3, "help", () -> GameCanvas.mode == 3);
        int lines = GameCanvas.helpLines.length;
        assertTrue(lines > 7);
        for (int i = 0; i < lines; i++) {
            assertTrue(GameCanvas.helpLines[i], game.textWidth(GameCanvas.helpLines[i]) <= GameCanvas.helpWrapWidth);
        }
        // At 150 ms per line, the key is held long enough to pass every line. With seven lines on
        // a page the scroll stops at lines - 7, e.g. 5 for 12 lines.
        Phone.hold(Phone.DOWN, 150 * lines);
        assertEquals("scrolling stops at the last page", lines - 7, GameCanvas.helpScroll);
        Phone.hold(Phone.UP, 150 * lines);
        assertEquals(0, GameCanvas.helpScroll);
        Phone.tap(Phone.FIRE, "the menu", () -> GameCanvas.mode == 1);
    }

    @Test
    public void g_exitSavesAndEndsTheMidlet() throws Exception {
        MIDlet midlet = GameMidlet.getInstance();
        // MicroEmulator's MIDlet keeps a private destroyed flag, which is read here by reflection
        // to see the exit end the MIDlet.
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertFalse(destroyed.getBoolean(midlet));

        Phone.choose(4, "the MIDlet to end", () -> {
            try {
                return destroyed.getBoolean(midlet);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        byte[] saved = RecordStore.openRecordStore("xp", false).getRecord(1);
        // Byte 0 of the saved record holds the sound setting, off after the sound test, and bytes
        // 10 to 13 hold ACE and a newline.
        assertEquals("sound off", 0, saved[0]);
        assertEquals("ACE\n", new String(saved, 10, 4));
    }
}
