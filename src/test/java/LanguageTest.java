import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the language picker of the first run and the options row change every text and keep the choice. */
public class LanguageTest extends GameHarness {
    @Test
    public void chosenLanguageChangesTheTextsAndIsSaved() throws Exception {
        assertEquals(13, ChessScreen.state);
        pick(1);
        assertEquals(1, ChessScreen.state);
        assertEquals(2, ChessScreen.language);
        assertEquals("Spielen", ChessScreen.texts.getLine("title", 0));
        assertEquals(2, record("Chess3N")[0]);

        // With no saved game the title skips "load game": one step down is "options".
        pick(1);
        assertEquals(30, ChessScreen.state);
        assertEquals("Ändern", ChessScreen.okCommand.getLabel());
        pick(3);
        assertEquals(3, ChessScreen.language);
        assertEquals("Jugar", ChessScreen.texts.getLine("title", 0));
        assertEquals("Cambiar", ChessScreen.okCommand.getLabel());
        press(RIGHT_SOFT);
        assertEquals(1, ChessScreen.state);
        assertEquals(3, record("Chess3N")[0]);
    }
}
