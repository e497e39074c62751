/*
 * Plays a one-player game where white's h-pawn captures up to e7, then promotes on f8. It checks
 * that promotion waits in state 8 with the pawn unmoved, and that picking entry 3 places code 2
 * and returns to state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: a pawn reaching the last rank becomes the piece chosen in the promotion menu. */
public class PromotionTest extends GameHarness {
    @Test
    public void pawnBecomesTheChosenPiece() throws Exception {
        english();
        play();
        players(1);
        // From/to pairs, white and black alternating.
        String[] line = {"h2", "h4", "g7", "g5", "h4", "g5", "f7", "f6", "g5", "f6", "g8", "h6", "f6", "e7", "a7", "a6", "e7", "f8"};
        for (int i = 0; i < line.length; i += 2) {
            move(line[i], line[i + 1]);
        }
        assertEquals(8, ChessScreen.state);
        assertEquals(1, ChessEngine.board[square("e7")]);
        pick(3);
        assertEquals(2, ChessScreen.state);
        assertEquals(0, ChessEngine.board[square("e7")]);
        assertEquals(2, ChessEngine.board[square("f8")]);
        // Nine moves were played, so index 8 is the promotion.
        assertEquals(2, ChessEngine.getHistoryMove(8).promotion);
    }
}
