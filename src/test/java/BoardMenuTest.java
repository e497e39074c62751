/*
 * Works through the board menu from the right soft key. It sets the skill and checks the search
 * depth, mask and the byte saved in record Chess3N that follow from it. It flips the board's
 * direction and checks that the arrow keys follow it. It lets the computer move for white. It
 * switches between two players and computer against computer. Each pick starts counting rows from
 * the menu cursor's current row, so the cursor is reset where a menu keeps it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the board menu sets the skill, the players and the board's direction, and lets the computer move. */
public class BoardMenuTest extends GameHarness {
    @Test
    public void skillPlayersTurnAndComputerMovesNow() throws Exception {
        english();
        play();
        press(RIGHT_SOFT);
        assertEquals(110, ChessScreen.state);
        pick(1);
        assertEquals(111, ChessScreen.state);
        // The skill list opens at 3, and each RIGHT adds one, so two presses give 5.
        assertEquals(3, Chess.canvas.scroll);
        press(RIGHT, RIGHT, FIRE);
        assertEquals(110, ChessScreen.state);
        assertEquals(5, ChessScreen.difficulty);
        assertEquals(2, ChessEngine.searchDepth);
        assertEquals(7, ChessEngine.skillMask);
        assertEquals(5, record("Chess3N")[1]);

        // The menu cursor is still on row 1, but pick counts its DOWN presses from row 0.
        Chess.canvas.cursor = 0;
        pick(3);
        assertEquals(113, ChessScreen.state);
        pick(0);
        // With direction -1 the board is turned, so UP from d4 lands on d3, one rank lower.
        assertEquals(-1, ChessScreen.direction);
        press(RIGHT_SOFT);
        cursorTo(square("d4"));
        press(UP);
        assertEquals(square("d3"), Chess.cursorX + Chess.cursorY * 8);

        // "computer moves now" plays white's move for the player
        press(RIGHT_SOFT);
        pick(3);
        pick(1);
        press(RIGHT_SOFT);
        awaitAnswer(1);
        // Square = file + 8 × rank, so a from-square below 16 lies on rank 1 or 2, a white start
        // square.
        assertTrue(ChessEngine.getHistoryMove(0).fromSquare < 16);

        players(1);
        assertEquals(2, ChessScreen.mode);
        int plies = ChessEngine.plyCount;
        Move black = ChessEngine.getSortedMoves()[0];
        cursorTo(black.fromSquare);
        press(FIRE);
        cursorTo(black.toSquare);
        press(FIRE);
        assertEquals(plies + 1, ChessEngine.plyCount);
        assertEquals(1, ChessEngine.sideToMove);
        // With two players no engine reply comes, so the ply count must not change during the
        // wait.
        Thread.sleep(1500);
        assertEquals(plies + 1, ChessEngine.plyCount);

        players(2);
        assertEquals(1, ChessScreen.mode);
        java.util.Vector<?> history = (java.util.Vector<?>) field(ChessScreen.class, "history");
        // With the computer on both sides, the history keeps growing with no key pressed.
        waitFor("the computer playing both sides", () -> history.size() >= plies + 3);
    }
}
