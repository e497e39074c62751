import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the instructions open wrapped into pages that scroll. */
public class InstructionsTest extends GameHarness {
    @Test
    public void instructionsArePaged() throws Exception {
        english();
        // title rows without a saved game: play, options, instructions, exit
        pick(2);
        assertEquals(31, ChessScreen.state);
        String[] lines = Chess.canvas.lines;
        assertEquals("how to play", lines[0]);
        assertEquals("", lines[1]);
        Chess.canvas.repaint();
        Chess.canvas.serviceRepaints();
        assertTrue(lines.length - 1 > Chess.canvas.pageRows);
        press(DOWN, DOWN);
        assertEquals(2, Chess.canvas.scrollTop);
        press(UP);
        assertEquals(1, Chess.canvas.scrollTop);
        press(FIRE);
        assertEquals(1, ChessScreen.state);
        assertNull(Chess.canvas.lines);
    }
}
