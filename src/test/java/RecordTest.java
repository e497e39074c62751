import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game record: a game excluded from rating is written with the marker 64 and stays excluded when replayed. */
public class RecordTest extends GameHarness {
    @Test
    public void unratedGameKeepsItsMarkerThroughQuitAndResume() throws Exception {
        english();
        play();
        move("e2", "e4");
        awaitAnswer(2);
        assertEquals(1, field(ChessScreen.class, "ratingPhase"));
        // taking back excludes the game from rating
        press(LEFT_SOFT);
        pick(0);
        move("d2", "d4");
        awaitAnswer(2);
        assertEquals(2, field(ChessScreen.class, "ratingPhase"));
        byte[] board = ChessEngine.board.clone();

        press(RIGHT_SOFT);
        pick(4);
        byte[] record = record("Chess3G10");
        assertEquals(11, record.length);
        assertEquals(64, record[0]);
        assertArrayEquals(new byte[] {4, 11, 27, 0, 0}, java.util.Arrays.copyOfRange(record, 1, 6));

        play();
        assertEquals(2, ChessEngine.plyCount);
        assertArrayEquals(board, ChessEngine.board);
        assertEquals(2, field(ChessScreen.class, "ratingPhase"));
    }
}
