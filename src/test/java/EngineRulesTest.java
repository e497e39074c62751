/*
 * Tests ChessEngine without the emulator. Positions sets a position from a FEN-like string, counts
 * leaf nodes to a depth (perft) and lists legal moves as text such as "e1g1" or "a7a8=2". Squares
 * are numbered file + 8 × rank from a1 = 0. Several checks then apply makeMove, undoMove or
 * playMoveCode by hand and read the board array. Positive values are white pieces and negative
 * values are black.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine's legal moves: counts from known positions, castling, en passant and promotion; its pawn score. */
public class EngineRulesTest {
    @Test
    public void moveCountsFromKnownPositions() {
        ChessEngine.newGame();
        // From the start position, 20 moves and 8902 nodes at depth 3 are the standard perft
        // counts.
        assertEquals(20, ChessEngine.getSortedMoves().length);
        assertEquals(8902, Positions.perft(3));
        // A crowded middlegame with castling, pins and en passant chances; 48 and 2039 are its
        // published counts.
        Positions.set("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq");
        assertEquals(48, Positions.perft(1));
        assertEquals(2039, Positions.perft(2));
        // A sparse endgame full of discovered checks and en passant, 2812 at depth 3.
        Positions.set("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w -");
        assertEquals(2812, Positions.perft(3));
        // A pawn on d7 can promote by capture, and white can still castle; 1486 at depth 2.
        Positions.set("rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R w KQ");
        assertEquals(1486, Positions.perft(2));
    }

    @Test
    public void castlingNeverPassesAnAttackedSquare() {
        Positions.set("r3k2r/8/8/8/8/8/8/R3K2R w KQkq");
        assertTrue(Positions.legal().contains("e1g1"));
        assertTrue(Positions.legal().contains("e1c1"));
        // Black's rook on f8 covers f1, the square the king crosses, so only e1c1 remains.
        Positions.set("r3kr2/8/8/8/8/8/8/R3K2R w KQq");
        assertFalse(Positions.legal().contains("e1g1"));
        assertTrue(Positions.legal().contains("e1c1"));
        // The rook on d8 covers d1 on the queenside path.
        Positions.set("r2rk3/8/8/8/8/8/8/R3K2R w KQq");
        assertTrue(Positions.legal().contains("e1g1"));
        assertFalse(Positions.legal().contains("e1c1"));
        // The rook on e8 gives check, and no castling is allowed out of check.
        Positions.set("4r1k1/8/8/8/8/8/8/R3K2R w KQ");
        assertFalse(Positions.legal().contains("e1g1"));
        assertFalse(Positions.legal().contains("e1c1"));
        // castling moves the rook too
        Positions.set("r3k2r/8/8/8/8/8/8/R3K2R w KQkq");
        // After e1-g1 (4 to 6) the rook, value 4, must stand on f1 (5) and h1 (7) must be empty.
        ChessEngine.makeMove(new Move(4, 6, 4, 0));
        assertEquals(4, ChessEngine.board[5]);
        assertEquals(0, ChessEngine.board[7]);
        assertEquals(12, ChessEngine.castlingRights);
    }

    @Test
    public void enPassantTakesThePawnBeside() {
        Positions.set("4k3/3p4/8/4P3/8/8/8/4K3 b -");
        // d7-d5 (51 to 35) is a double step beside the white pawn on e5 (36).
        ChessEngine.makeMove(new Move(51, 35, 0, 0));
        assertTrue(Positions.legal().contains("e5d6"));
        byte[] before = ChessEngine.board.clone();
        Move enPassant = null;
        for (Move m : ChessEngine.getSortedMoves()) {
            if (m.toSquare == 43) {
                enPassant = m;
            }
        }
        assertEquals(0x41, enPassant.flags);
        ChessEngine.makeMove(enPassant);
        // The captured pawn disappears from d5 (35), not from the target d6 (43).
        assertEquals(0, ChessEngine.board[35]);
        assertEquals(1, ChessEngine.board[43]);
        ChessEngine.undoMove();
        assertArrayEquals(before, ChessEngine.board);
        // a quiet move in between ends the right
        Positions.set("4k3/3p4/8/4P3/8/8/8/4K3 b -");
        ChessEngine.makeMove(new Move(51, 35, 0, 0));
        // e1-d1 (4 to 3) and e8-d8 (60 to 59) pass the turn twice, so the capture right has
        // lapsed.
        ChessEngine.makeMove(new Move(4, 3, 0, 0));
        ChessEngine.makeMove(new Move(60, 59, 0, 0));
        assertFalse(Positions.legal().contains("e5d6"));
    }

    @Test
    public void pawnOnTheLastRankPromotesToAnyPiece() {
        Positions.set("4k3/P7/8/8/8/8/8/4K3 w -");
        String legal = Positions.legal();
        for (int piece = 2; piece <= 5; piece++) {
            assertTrue(legal.contains("a7a8=" + piece));
        }
        // No bare a7a8 push is listed, only the four promotions.
        assertFalse(legal.contains("a7a8 "));
        Positions.set("4k3/8/8/8/8/8/p7/4K3 b -");
        for (Move m : ChessEngine.getSortedMoves()) {
            // From a2 (8) to a1 (0), only the promotion to -2 is played, through its packed code.
            if (m.promotion == -2) {
                ChessEngine.playMoveCode(m.pack());
            }
        }
        assertEquals(-2, ChessEngine.board[0]);
    }

    @Test
    public void pawnsOnTheHFileScoreAsOnTheAFile() {
        String[][] mirrors = {{"4k3/8/8/P7/8/8/8/4K3 w -", "4k3/8/8/7P/8/8/8/4K3 w -"},
                {"4k3/p7/p7/8/8/8/1P6/4K3 w -", "4k3/7p/7p/8/8/8/6P1/4K3 w -"}};
        for (String[] pair : mirrors) {
            Positions.set(pair[0]);
            // evalScore gets the same value before each call, so only the mirrored position
            // differs.
            ChessEngine.evalScore = 30000;
            int aFile = ChessEngine.evaluatePawnStructure();
            Positions.set(pair[1]);
            ChessEngine.evalScore = 30000;
            assertEquals(pair[1], aFile, ChessEngine.evaluatePawnStructure());
        }
    }
}
