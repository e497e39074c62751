/**
 * Holds one move in four bytes: from and to squares (column + row * 8), flag bits and promotion.
 * pack folds them into an int. writeTo and the byte-array constructor use the order from, to,
 * promotion, flags, which differs from the other constructor's argument order, and toString builds
 * coordinate notation.
 */
final class Move {
    byte fromSquare;
    byte toSquare;
    byte flags;
    byte promotion;

    public Move(int from, int to, int flags, int promo) {
        this.fromSquare = (byte)from;
        this.toSquare = (byte)to;
        this.flags = (byte)flags;
        this.promotion = (byte)promo;
    }

    final int pack() {
        // With from 12, to 28, flags 1 and no promotion: 12 + 7168 + 65536 = 72716.
        return fromSquare + (toSquare << 8) + (flags << 16) + (promotion << 24);
    }

    public final int size() {
        return 4;
    }

    public final byte writeTo(byte[] data, int offset) {
        data[offset++] = this.fromSquare;
        data[offset++] = this.toSquare;
        data[offset++] = this.promotion;
        data[offset] = this.flags;
        return 4;
    }

    public Move(byte[] data, int offset, int length) {
        this.fromSquare = data[offset++];
        this.toSquare = data[offset++];
        this.promotion = data[offset++];
        this.flags = data[offset];
    }

    public final String toString() {
        // With from 12 and to 28, the result is "e2-e4", or "e2xe4" with flag 1. Flags 4 and 8
        // replace the text with castling, 64 appends "en", and 32 ("#") outranks 2 ("+").
        String algebraic = "" + "abcdefgh".charAt(this.fromSquare & 7) + (1 + this.fromSquare / 8) + ((this.flags & 1) != 0 ? "x" : "-") + "abcdefgh".charAt(this.toSquare & 7) + (1 + this.toSquare / 8);

        if ((this.flags & 4) != 0) {
            algebraic = "O-O";
        }

        if ((this.flags & 8) != 0) {
            algebraic = "O-O-O";
        }

        if ((this.flags & 64) != 0) {
            algebraic = algebraic + "en";
        }

        if ((this.flags & 32) != 0) {
            algebraic = algebraic + "#";
        } else if ((this.flags & 2) != 0) {
            algebraic = algebraic + "+";
        }

        if (this.promotion != 0) {
            // Promotion 1 maps to 'p', and 2 and up map to the symbol letters, as in showMove.
            algebraic = algebraic + (".p" + ChessScreen.texts.get("text.symbol")).charAt(Math.abs(this.promotion));
        }

        return algebraic;
    }
}
