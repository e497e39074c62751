import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: quitting an unfinished game keeps it in the resume slot, and "play" brings it back. */
public class ResumeTest extends GameHarness {
    @Test
    public void quitToTitleThenPlayResumesTheGame() throws Exception {
        english();
        play();
        move("e2", "e4");
        awaitAnswer(2);
        byte[] board = ChessEngine.board.clone();

        press(RIGHT_SOFT);
        pick(4);
        assertEquals(1, ChessScreen.state);
        // two moves of a rated game: no marker
        byte[] record = record("Chess3G10");
        assertEquals(10, record.length);
        assertEquals(4, record[0]);

        play();
        assertEquals(2, ChessEngine.plyCount);
        assertArrayEquals(board, ChessEngine.board);
        assertEquals(0, ChessScreen.turn);
        move("d2", "d4");
        awaitAnswer(4);
    }
}
