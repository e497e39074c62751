/*
 * All tests share one MIDlet that is switched to two players once, so both sides' moves are
 * entered by hand. position() starts a new game through the menus and can then overwrite the
 * engine position. assertResult checks state 4, the message id and the result string appended to
 * the history. A test may begin on a previous test's result screen, so position() first leaves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mate, stalemate, repetition, too little material and the 50-move rule as the game reports them. */
public class GameEndTest extends GameHarness {
    @BeforeClass
    public static void twoPlayers() throws Exception {
        english();
        play();
        players(1);
    }

    /** A new game from the menus, then the position given. */
    static void position(String fen) throws Exception {
        // After a result, FIRE and the right soft key lead straight to the game menu. From the
        // board, the key opens menu 110, whose row 0 leads there.
        if (ChessScreen.state == 4) {
            press(FIRE);
        }
        press(RIGHT_SOFT);
        if (ChessScreen.state == 110) {
            pick(0);
        }
        pick(0);
        assertEquals(2, ChessScreen.state);
        if (fen != null) {
            Positions.set(fen);
            // The screen is synced with the engine after its position is replaced.
            Chess.syncBoard();
        }
    }

    static void assertResult(int msgId, String result) throws Exception {
        assertEquals(4, ChessScreen.state);
        assertEquals(msgId, field(Chess.canvas, "msgId"));
        assertEquals(result, ((Vector<?>) field(ChessScreen.class, "history")).lastElement());
    }

    @Test
    public void mateWinsAndCheckOnlyWarns() throws Exception {
        position("6k1/5ppp/8/8/8/8/8/R3K3 w -");
        move("a1", "a7");
        move("g8", "h8");
        assertEquals(2, ChessScreen.state);
        move("a7", "a8");
        assertResult(5, "1 - 0");

        position("4k3/8/8/8/8/8/8/R3K3 w -");
        move("a1", "a8");
        assertEquals(2, ChessScreen.state);
        // Check without mate keeps state 2 and sets only messageUntil; black's reply clears it to
        // 0.
        assertNotEquals(0L, ChessScreen.messageUntil);
        move("e8", "e7");
        assertEquals(0L, ChessScreen.messageUntil);
    }

    @Test
    public void stalemateIsADraw() throws Exception {
        position("k7/8/1K6/2Q5/8/8/8/8 w -");
        move("c5", "c7");
        assertResult(0, "\u00BD - \u00BD");
    }

    @Test
    public void threefoldRepetitionIsADraw() throws Exception {
        position(null);
        String[] line = {"g1", "f3", "g8", "f6", "f3", "g1", "f6", "g8"};
        // Sixteen half-moves play the knight cycle twice, with i % 8 wrapping, so the start
        // position occurs for the third time.
        for (int i = 0; i < 2 * line.length; i += 2) {
            assertEquals(2, ChessScreen.state);
            move(line[i % 8], line[i % 8 + 1]);
        }
        assertResult(1, "\u00BD - \u00BD");
    }

    @Test
    public void tooLittleMaterialIsADraw() throws Exception {
        // Taking the knight leaves king and bishop against a lone king.
        position("4k3/8/8/8/8/8/3n4/2B1K3 w -");
        move("e1", "d2");
        assertResult(3, "\u00BD - \u00BD");
    }

    @Test
    public void fiftyMovesWithoutCaptureOrPawnMoveIsADraw() throws Exception {
        position("4k3/8/8/8/8/8/8/R3K3 w -");
        // At 99, one quiet rook move reaches 100 half-moves, and the message id is 0, as in
        // stalemate.
        ChessEngine.halfMoveClock = 99;
        move("a1", "a2");
        assertResult(0, "\u00BD - \u00BD");
    }
}
