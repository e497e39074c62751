/*
 * Drives the running MIDlet through the menu that the left soft key opens after an exchange
 * against the engine. Row 0 takes back both plies. Row 1 sets a hint but leaves the position
 * alone. Row 2 shows a move list that the right soft key's FIRE closes. The hint is checked by
 * matching its packed code against the engine's sorted legal moves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 6: the action menu takes back, gives a hint and lists the moves. */
public class ActionMenuTest extends GameHarness {
    @Test
    public void takeBackHintAndMoveList() throws Exception {
        english();
        play();
        byte[] start = ChessEngine.board.clone();
        move("e2", "e4");
        awaitAnswer(2);

        // Row 0 undoes white's move and the engine's reply together, so plyCount goes back to 0
        // and the board array equals the copy taken before e2-e4.
        press(LEFT_SOFT);
        assertEquals(100, ChessScreen.state);
        pick(0);
        assertEquals(2, ChessScreen.state);
        assertEquals(0, ChessEngine.plyCount);
        assertArrayEquals(start, ChessEngine.board);

        move("d2", "d4");
        awaitAnswer(2);
        byte[] before = ChessEngine.board.clone();
        press(LEFT_SOFT);
        pick(1);
        Move hint = Chess.canvas.hintMove;
        assertNotNull(hint);
        assertEquals(2, ChessEngine.plyCount);
        assertArrayEquals(before, ChessEngine.board);
        // The hint must start on a square holding a positive value, the sign white's pieces carry
        // here.
        assertTrue(ChessEngine.board[hint.fromSquare] > 0);
        // Packed codes are compared, not the Move objects.
        assertTrue(Arrays.stream(ChessEngine.getSortedMoves()).anyMatch(m -> m.pack() == hint.pack()));

        press(LEFT_SOFT);
        pick(2);
        assertEquals(120, ChessScreen.state);
        String[] lines = Chess.canvas.lines;
        // The first list line, trimmed, must be a prefix of the lowercased opening name.
        assertTrue(ChessEngine.openingName.toLowerCase().startsWith(lines[0].trim()));
        java.util.Vector<?> history = (java.util.Vector<?>) field(ChessScreen.class, "history");
        // Row for move one is "1.|d2-d4|" plus the reply stored at history index 1, lowercased.
        assertTrue(Arrays.asList(lines).contains(("1.|d2-d4|" + history.elementAt(1)).toLowerCase()));
        press(FIRE);
        assertEquals(2, ChessScreen.state);
    }
}
