import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the left soft key makes the thinking computer move at once. */
public class MoveNowTest extends GameHarness {
    @Test
    public void leftSoftKeyStopsTheSearchWithAMove() throws Exception {
        english();
        play();
        // Deep enough that, left alone, the engine would think for far longer than the wait.
        ChessEngine.searchDepth = 30;
        move("a2", "a3");
        waitFor("the engine thinking", () -> ChessEngine.searchRunning && !ChessEngine.thinkRequested);
        assertEquals(ChessScreen.texts.get("text.move"), ChessScreen.okCommand.getLabel());
        press(LEFT_SOFT);
        assertTrue(ChessEngine.stopRequested);
        awaitAnswer(2);
        assertTrue(ChessEngine.board[Chess.lastMove.toSquare] < 0);

        ChessEngine.searchDepth = 1;
        move("b2", "b3");
        assertFalse(ChessEngine.stopRequested);
        awaitAnswer(4);

        // pressed before the engine thread has taken its request, it must not hold the engine back
        move("c2", "c3");
        press(LEFT_SOFT);
        awaitAnswer(6);
    }
}
