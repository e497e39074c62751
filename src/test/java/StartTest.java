import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the loading screen ends in the language picker on the first run. */
public class StartTest extends GameHarness {
    @Test
    public void firstRunLoadsEverythingAndOpensTheLanguagePicker() {
        assertEquals(13, ChessScreen.state);
        assertNotNull(Chess.canvas.glyphs1);
        assertNotNull(Chess.canvas.glyphs3);
        assertEquals(20, Chess.cellSize);
        assertEquals(8, Chess.boardX);
        assertEquals("ok", ChessScreen.texts.get("text.ok").toLowerCase());
        assertEquals(ChessScreen.texts.get("text.ok"), ChessScreen.okCommand.getLabel());
    }
}
