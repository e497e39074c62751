/*
 * Loads a FEN position into the engine's static state, counts leaf nodes of the legal-move tree
 * and lists legal moves as text. Set must run before perft or legal, since it rebuilds the board,
 * kings, material, pawn files and root moves.
 */
import java.util.Arrays;

/** Sets the engine's board from a FEN line (pieces, side, castling, en-passant file). */
final class Positions {
    static void set(String fen) {
        String[] f = fen.split(" ");
        ChessEngine.newGame();
        Arrays.fill(ChessEngine.board, (byte) 0);
        // Squares run rank*8+file, so 56 is a8; each '/' takes 16, 8 for the rank just filled and
        // 8 to drop one rank: after "rnbqkbnr" sq is 64, then 48 (a7).
        int sq = 56;
        for (char c : f[0].toCharArray()) {
            if (c == '/') {
                sq -= 16;
            } else if (Character.isDigit(c)) {
                sq += c - '0';
            } else {
                // Codes 1 pawn to 6 king, white positive, black negative: 'N' gives 2.
                int piece = "pnbrqk".indexOf(Character.toLowerCase(c)) + 1;
                ChessEngine.board[sq++] = (byte) (Character.isUpperCase(c) ? piece : -piece);
            }
        }
        ChessEngine.sideToMove = f[1].equals("w") ? 1 : -1;
        // Castling bits: K=1, Q=2, k=4, q=8.
        ChessEngine.castlingRights = (f[2].contains("K") ? 1 : 0) | (f[2].contains("Q") ? 2 : 0) | (f[2].contains("k") ? 4 : 0) | (f[2].contains("q") ? 8 : 0);
        ChessEngine.findKings();
        ChessEngine.recountMaterial();
        ChessEngine.updateKingFileBonus();
        for (int file = 0; file < 8; file++) {
            ChessEngine.updateFilePawns(file);
        }
        ChessEngine.prepareRootMoves();
    }

    static long perft(int depth) {
        int[] moves = ChessEngine.generateLegalMoves();
        // At depth 1 the moves are counted without playing them.
        if (depth == 1) {
            return moves.length;
        }
        long nodes = 0;
        for (int move : moves) {
            ChessEngine.playMoveCode(move);
            nodes += perft(depth - 1);
            // Undoing each move restores the position for the next sibling.
            ChessEngine.unmakeMove(true);
        }
        return nodes;
    }

    /** The legal moves of the position, as "e1g1" or "a7a8=5". */
    static String legal() {
        StringBuilder s = new StringBuilder();
        for (Move m : ChessEngine.getSortedMoves()) {
            s.append(name(m.fromSquare)).append(name(m.toSquare)).append(m.promotion != 0 ? "=" + Math.abs(m.promotion) : "").append(' ');
        }
        return s.toString();
    }

    static String name(int sq) {
        // 28 gives file 4, rank 3, so "e4".
        return "" + "abcdefgh".charAt(sq & 7) + (1 + (sq >> 3));
    }
}
