/*
 * Reads the shipped text file through PropertyFile and checks a missing file, bar-separated
 * arrays, literal escapes and absent keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The game's text and data files, read through PropertyFile. */
public class PropertyFileTest {
    @Test(expected = Exception.class)
    public void missingFileThrows() throws Exception {
        // No file exists for language qq, and MenuTest relies on that for its fallback.
        new PropertyFile("text__qq.txt");
    }

    @Test
    public void arraysSplitAtBarsAndValuesStayAsWritten() throws Exception {
        PropertyFile text = new PropertyFile("text.txt");
        assertArrayEquals(new String[] { "The caves lie ahead.",
                "Find the key, pass the door and defeat the boss.", "Go!" }, text.getStringArray("intro1"));
        assertArrayEquals(new String[] { "GAME OVER" }, text.getStringArray("game.gameover"));
        // The backslash and n stay as two characters, so a pattern for a literal backslash
        // followed by n cuts the value into lines.
        assertEquals("Climb stairs", text.getString("instr.text").split("\\\\n")[1].substring(0, 12));
        assertNull(text.getString("no.such.key"));
        assertNull(text.getStringArray("no.such.key"));
    }
}
