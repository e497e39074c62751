/*
 * Plays e2-e4 with the cursor against the engine and waits for its answer. Then it checks the
 * board, the last move and the turn. It also checks the opening name and that only the side to
 * move has a running clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a move against the computer, its answer, the clocks, the last-move line and the opening. */
public class PlayTest extends GameHarness {
    @Test
    public void theEngineAnswersTheMovePlayedWithTheCursor() throws Exception {
        english();
        play();
        assertEquals(1, ChessEngine.board[square("e2")]);
        // After 1.2 seconds, white's clock must have counted at least 1.
        Thread.sleep(1200);
        assertTrue(Chess.canvas.clocks[0] >= 1);

        cursorTo(square("e2"));
        press(FIRE);
        // The first FIRE selects: moveLocked is set and selectedX 4 is file e.
        assertTrue(ChessScreen.moveLocked);
        assertEquals(4, Chess.selectedX);
        move("e2", "e4");
        awaitAnswer(2);

        assertEquals(0, ChessEngine.board[square("e2")]);
        assertEquals(1, ChessEngine.board[square("e4")]);
        // lastMove matches history entry 1, the engine's reply.
        assertEquals(ChessEngine.getHistoryMove(1).pack(), Chess.lastMove.pack());
        assertTrue(ChessEngine.board[Chess.lastMove.toSquare] < 0);
        assertEquals(0, ChessScreen.turn);
        assertNotNull(ChessEngine.openingName);
        assertTrue(ChessEngine.openingName.length() > 0);
        // With white to move, black's clock must stay where it is.
        int blackClock = Chess.canvas.clocks[1];
        Thread.sleep(1200);
        assertEquals(blackClock, Chess.canvas.clocks[1]);
    }
}
