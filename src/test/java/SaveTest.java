import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: the game is saved in a slot under the name typed. */
public class SaveTest extends GameHarness {
    @Test
    public void gameIsSavedUnderTheTypedName() throws Exception {
        english();
        play();
        move("e2", "e4");
        awaitAnswer(2);
        saveFirstGame("kasp");

        Move reply = ChessEngine.getHistoryMove(1);
        byte[] expected = {4, 12, 28, 0, 0, 4, reply.fromSquare, reply.toSquare, 0, reply.flags};
        assertArrayEquals(expected, record("Chess3G0"));
        byte[] settings = record("Chess3N");
        assertEquals("kasp", new String(settings, 11, settings[10]));
        assertEquals(1, Chess.canvas.countSavedGames());

        // With a slot used, "save game" opens the slot list, whose last row is a new slot.
        press(RIGHT_SOFT);
        pick(0);
        pick(1);
        assertEquals(12, ChessScreen.state);
    }
}
