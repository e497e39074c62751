import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** Job 5: the computer's mate ends the game with its result and message, and settles the rating. */
public class EndOfGameTest extends GameHarness {
    @Test
    public void mateByTheComputerEndsTheRatedGame() throws Exception {
        // the resume slot holds f2-f3 e7-e5; after g2-g4 the computer mates with Qh4
        RecordStore store = RecordStore.openRecordStore("Chess3G10", true);
        byte[] record = {4, 13, 21, 0, 0, 4, 52, 36, 0, 0};
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        english();
        play();
        assertEquals(2, ChessEngine.plyCount);
        move("g2", "g4");
        waitFor("the result", () -> ChessScreen.state == 4);

        assertTrue(ChessScreen.gameOver);
        assertEquals(4, field(Chess.canvas, "msgId"));
        assertEquals(-5, ChessEngine.board[square("h4")]);
        assertEquals("0 - 1", ((Vector<?>) field(ChessScreen.class, "history")).lastElement());
        // charged 1 at skill 4 (target 800) when the computer moved; a loss keeps the charge
        assertEquals(499, ChessScreen.rating);
        assertEquals((byte) 499, record("Chess3N")[4]);
        // a finished game cannot be resumed
        try {
            record("Chess3G10");
            fail();
        } catch (RecordStoreNotFoundException expected) {
        }
        press(FIRE);
        assertEquals(9, ChessScreen.state);
        press(RIGHT_SOFT);
        assertEquals(101, ChessScreen.state);
    }
}
