import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 12: "new game" in the game menu sets up the board again. */
public class NewGameTest extends GameHarness {
    @Test(timeout = 60000)
    public void newGameFromTheGameMenu() throws Exception {
        english();
        play();
        byte[] start = ChessEngine.board.clone();
        move("e2", "e4");
        awaitAnswer(2);

        press(RIGHT_SOFT);
        pick(0);
        pick(0);
        assertEquals(2, ChessScreen.state);
        assertEquals(0, ChessEngine.plyCount);
        assertArrayEquals(start, ChessEngine.board);
        assertNull(Chess.lastMove);
        assertEquals(0, Chess.canvas.clocks[0]);
        move("e2", "e4");
        awaitAnswer(2);

        // also while the computer plays itself and its engine has not yet taken its next request
        players(2);
        waitFor("a request the engine has not taken", () -> ChessEngine.plyCount > 3 && ChessEngine.thinkRequested);
        press(RIGHT_SOFT);
        pick(0);
        pick(0);
        assertEquals(0, ChessEngine.plyCount);
        assertEquals(0, ChessScreen.mode);
    }
}
