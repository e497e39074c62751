/*
 * Plays and searches chess on a 64-square array where square = file + 8 * rank, with white pieces
 * positive (1 pawn up to 6 king) and black pieces negative. Moves travel as packed ints from the
 * per-piece generators into moveBuffer, then through generateLegalMoves, which plays each
 * candidate with playMoveCode, tests it with canCaptureKing and takes it back with unmakeMove.
 * From there they go into alphaBeta and quiescenceSearch, whose leaves call evaluatePosition.
 * Material sums, pawn ranks per file, king squares and the pawn-structure cache in evalScore are
 * updated step by step by playMoveCode and unmakeMove, so every play must be matched by exactly
 * one unmake, in reverse order. All state is static and shared between the caller and the thread
 * running run, and the opening book is a depth-first tree walked by lookupOpening.
 */
import java.util.Random;

/**
 * Chess engine working on a 64-square board whose whole state is kept in static fields.
 * <p>
 * Moves are packed into ints: the from square in bits 0-7, the to square in bits 8-15,
 * flags in bits 16-23 (1 capture, 4 short castle, 8 long castle, 0x40 en passant) and
 * the promotion piece in bits 24-31.
 * <p>
 * A background thread, started by startThinking(), searches for the engine's move, or
 * analyses the root moves while the opponent is thinking.  The name of the current
 * opening is kept in openingName.
 */
final class ChessEngine implements Runnable
{
    /**
     * Lowest ply at which a king capture has been seen in the current search. searchRoot starts it
     * at plyCount + 99. alphaBeta saves it, narrows it to two plies past the child and restores it
     * around each move, which lets it count the moves that allow an immediate king capture.
     */
    static int mateHorizon;
    /**
     * Three seeds drawn in newGame and mixed with the ply and the move index in alphaBeta to give
     * the root noise. They stay fixed for the whole game, so the same position and move order
     * always give the same noise.
     */
    static int hashSeed1;
    static int hashSeed2;
    static int hashSeed3;
    /**
     * Copy of the board taken by prepareRootMoves whenever the root move list is rebuilt.
     */
    static byte[] savedBoard = new byte[64];
    /** Current board position, one byte per square.  0 means empty square, 1 means white pawn, -1 means black pawn, etc. */
    static byte[] board = new byte[64];
    /**
     * Scratch copy used by saveState, restoreState and the repetition checks. countRepetitions
     * overwrites it on every call, so it only holds a meaningful position between its own
     * saveState and restoreState.
     */
    static byte[] backupBoard = new byte[64];
    /**
     * Written by the search thread in run after searchBestMove. It is volatile so the caller
     * waiting for it sees the new Move object once the thread stores it.
     */
    static volatile Move bestMove;
    /**
     * Set by startThinking; stopThinking polls it and keeps waiting while it is true, and drops it
     * itself for a request that the thread has not yet taken.
     */
    static volatile boolean searchRunning = false;
    /**
     * Shared scratch array for every generator: each one appends at moveCount, and the getters
     * copy the first moveCount entries out. canCaptureKing uses only the slots above the current
     * moveCount and resets the count afterwards, so a check test never disturbs moves already
     * stored.
     */
    static private int[] moveBuffer = new int[512];
    static private int moveCount;
    /**
     * Per-file values refreshed by updateKingFileBonus when a king moves in playMoveCode and when
     * newGame sets up the board.
     */
    static int[] kingFileBonus = new int[8];
    /**
     * Highest and lowest rank of each colour's pawns on every file, kept by updateFilePawns. A
     * maximum of -1 or a minimum of 8 means the file holds no such pawn. Only indexes 0 to 7 are
     * ever filled.
     */
    static int[] whitePawnMaxRank = new int[32];
    static int[] blackPawnMaxRank = new int[32];
    static int[] whitePawnMinRank = new int[32];
    static int[] blackPawnMinRank = new int[32];
    /** Non-zero while castling moves may be generated. */
    static int movePhase;
    /**
     * Sum of both piece totals without pawns, set by searchRoot before each search.
     * evaluatePosition and updateKingFileBonus compare it against thresholds such as 2000, 2500
     * and 1200 to switch their terms on and off.
     */
    static int totalMaterial;
    /**
     * Running sums of table values. The pawn totals come from each colour's pawn table; the piece
     * totals come from knightTable and the bishop tables, plus 510 per rook and 960 per queen.
     * Kings are not counted. playMoveCode and unmakeMove adjust these sums move by move, and
     * recountMaterial rebuilds them from scratch.
     */
    static int whitePawnPos;
    static int blackPawnPos;
    static int whitePiecePos;
    static int blackPiecePos;
    /**
     * Copies taken by saveState and put back by restoreState.
     */
    static int savedWhitePawnPos;
    static int savedBlackPawnPos;
    static int savedWhitePiecePos;
    static int savedBlackPiecePos;
    /** Lowest piece type generated for promotions. */
    static int promoMinType = 2;
    /*** THE PRINCIPAL LINE WHICH RESULTED IN THE LAST SCORE ***/
    public static int[] principalLine;
    /**
     * Line whose moves alphaBeta tries first at each ply, as long as the search stays on its
     * first-move path. It is set from a pondered line, from the previous iteration's
     * principalLine, or to noMoves.
     */
    public static int[] bestLine;
    /*** This is the empty integer array. ***/
    static final int[] noMoves = new int[0];
    /*** The move chosen by the last searchBestMove. ***/
    public static Move chosenMove;

    /**
     * Indexed by how far a passed pawn has advanced from its own side: white uses its rank
     * directly and black uses 7 minus its rank. A pawn one step from promotion gets 125, and one
     * on its start rank gets 15.
     */
    private static final int[] passedPawnBonus = { 0, 15, 15, 27, 52, 78, 125, 0 };
    /**
     * Extra passed-pawn amount, using the same rank index. evaluatePawnStructure adds it only for
     * the colour that sideBias points to.
     */
    private static final int[] pawnFileBonus = { 0, 15, 30, 45, 75, 120, 190, 0 };

    /*** Mask for the random noise added to the evaluation; a larger mask means weaker play. ***/
    static int skillMask;
    /**
     * Set by alphaBeta for each root move and added to every evaluation in that move's subtree.
     * Because it is masked by skillMask, it always lies between 0 and skillMask.
     */
    static int randomNoise = 0;
    static Random random = new Random();
    /*** THE WORK FIELDS. ***/
    public static int searchDepth;
    public static int searchExtension;
    /**
     * Number of plies played since newGame, including those played inside the search. It indexes
     * moveHistory, undoInfo and evalHistory; playMoveCode raises it and unmakeMove lowers it.
     */
    public static int plyCount;
    /**
     * Value of plyCount when the current searchRoot started; alphaBeta uses plyCount - rootPly as
     * the distance from the root.
     */
    public static int rootPly;
    /**
     * Cached pawn-structure score of the current position. The value 30000 means it is stale and
     * evaluatePawnStructure must recompute it.
     */
    public static int evalScore;
    public static int savedEvalScore;
    /*** Move history, kept in blocks of 256 moves. ***/
    public static int[][] moveHistory = new int[64][];
    /**
     * Per-ply undo record packed by playMoveCode: castling rights in bits 0-7, en-passant file in
     * bits 8-15, half-move clock in bits 16-23 and the captured piece as a signed byte in bits
     * 24-31. unmakeMove reads back only the low 8 bits of the clock, and the array holds 1024
     * plies.
     */
    static int[] undoInfo = new int[0x400];
    /**
     * Value of evalScore right after each ply's move, kept for plies below 512. unmakeMove reloads
     * it; beyond ply 512 unmakeMove sets 30000 instead so that the cache is rebuilt.
     */
    static short[] evalHistory = new short[0x200];
    /** The legal root moves analysed by iterativeRootSearch while the opponent thinks. */
    static int[] rootMoves;
    /**
     * For each rootMoves entry, the line found after playing that move. Its first element is the
     * engine's reply, which searchBestMove reuses when the opponent actually plays that entry.
     */
    static int[][] rootLines;
    /** The depth to which each rootMoves element has been searched. */
    static int[] rootMoveDepth;
    /**
     * Score of each rootMoves entry from the view of the side that plays it. iterativeRootSearch
     * keeps rootMoves, rootLines, rootMoveDepth and rootMoveScores aligned by swapping all four
     * together.
     */
    static int[] rootMoveScores;
    /*** SEMAPHORES BETWEEN EXTERNAL/INTERNAL OPERATIONS ***/
    static boolean analysisBusy = false;
    /**
     * Asks run to start iterativeRootSearch. run clears it when the analysis begins, and
     * startThinking and stopThinking clear it as well.
     */
    static boolean ponderRequested = false;
    /**
     * Asks run to call searchBestMove. run clears it before the search starts, so a request made
     * during the search makes run search again instead of waiting.
     */
    static boolean thinkRequested = false;
    /**
     * Created once by startThinking and never replaced; stopThinking does nothing while it is
     * still null.
     */
    volatile static Thread searchThread;
    /*** While true, a stop request aborts the search.  It is cleared for the first
         iteration so that a move is always found. ***/
    static private boolean aborting = true;
    /**
     * Raised by stopThinking. Once it is set and aborting is true, alphaBeta and quiescenceSearch
     * return 0, and iterativeRootSearch stops starting new passes.
     */
    static boolean stopRequested;
    /** Bonus for having castled, positive for white. */
    static int castleBonus = 0;
    static int savedCastleBonus;
    /** Number of plies since the last capture or pawn move, used for the 50-move rule. */
    public static int halfMoveClock;
    static int savedHalfMoveClock;
    /** Whose turn to move.  1 means white, -1 means black. */
    static int sideToMove;
    /**
     * King squares, or -1 once a king has been captured inside the search. With a king missing,
     * the move getters return no moves, and evaluatePosition and getGameResult score the capture
     * as a win.
     */
    static int blackKingSquare = 0;
    static int whiteKingSquare;
    static int savedBlackKingSquare;
    static int savedWhiteKingSquare;
    /**
     * Castling bits as tested by fillQuietMoves: 1 white short, 2 white long, 4 black short, 8
     * black long. playMoveCode clears both of a colour's bits when its king moves, and clears a
     * single bit when a piece leaves or lands on that rook's corner square.
     */
    static int castlingRights = 0;
    static int savedCastlingRights;
    /** Move code chosen by searchBestMove. */
    static int bestMoveCode;
    /**
     * Best move of the last alphaBeta node that finished its move loop. The root finishes last, so
     * after searchRoot returns this holds the root's best move, or -1 if no move raised alpha.
     */
    static int rootBestMove;
    /** Score assigned from the evaluatePosition method. */
    static int lastEval;
    /**
     * Score of the last iteration run by searchBestMove, from the view of the side to move.
     */
    static int iterationScore;
    static int enPassantFile; /* 10 means none */
    static int savedEnPassantFile;
    /** Progress of the current search iteration, scaled to progressTotal. */
    static int progressStart;
    static int progressSpan;
    /**
     * Scale for progressStart and progressSpan. With a total of 100 and four iterations to run,
     * the second iteration starts at 25 and spans 25.
     */
    static int progressTotal;
    /**
     * Set by searchRoot: -1 when white's pieces lead by more than 160 and black's total is under
     * 700, 1 in the mirrored case, and 0 otherwise. It names the weaker side, and it switches on
     * the king-distance and edge terms of evaluatePosition and the extra passed-pawn bonus.
     */
    static int sideBias;
    /**
     * Root moves as Move objects, rebuilt by prepareRootMoves after every move that is played or
     * taken back.
     */
    static Move[] sortedMoves;

    /**
     * Values per square that are 0 on the four centre squares and rise to 22 in the corners.
     * evaluatePosition subtracts 10 from them to score king placement in the endgame, and
     * evalMobilityPenalty subtracts them to penalise knights, bishops and kings near the edge.
     */
    static final byte[] kingSafetyTable = {
        22, 20, 18, 16, 16, 18, 20, 22,
        20, 16, 12, 8, 8, 12, 16, 20,
        18, 12, 6, 4, 4, 6, 12, 18,
        16, 8,   4, 0, 0, 4, 8, 16,
        16, 8,   4, 0, 0, 4, 8, 16,
        18, 12, 6, 4, 4, 6, 12, 17,
        20, 16, 12, 8, 8, 12, 16, 20,
        22, 22, 18, 16, 16, 18, 20, 22
    };
    /**
     * Pawn value plus a placement bonus for white, by square. Ranks 0 and 7 hold 0, and values
     * rise towards promotion, for example 91 on square 8 and 120 on square 48. blackPawnTable has
     * the same rows in reverse rank order.
     */
    static final byte[] whitePawnTable = {
        0,   0,   0,   0,   0,   0,   0,   0,
        91,  99,  103, 102, 102, 106, 100, 100,
        93,  102, 105, 110, 110, 105, 102, 102,
        95,  104, 107, 115, 115, 107, 104, 101,
        99,  108, 109, 118, 118, 109, 106, 103,
        103, 110, 113, 123, 123, 113, 107, 104,
        120, 127, 125, 127, 127, 125, 127, 124,
        0,   0,   0,   0,   0,   0,   0,   0
    };
    static final byte[] blackPawnTable = {
        0, 0,  0,   0,   0,   0,   0,   0,
        120, 127, 125, 127, 127, 125, 127, 124,
        103, 110, 113, 123, 123, 113, 107, 104,
        99,  108, 109, 118, 118, 109, 106, 103,
        95,  104, 107, 115, 115, 107, 104, 101,
        93,  102, 105, 110, 110, 105, 102, 102,
        91,  99,  103, 102, 102, 106, 100, 100,
        0,   0,   0,   0,   0,   0,   0,   0
    };
    /**
     * Bishop value plus placement, from 305 in the home corners to 340 in the centre.
     * blackBishopTable is the same table mirrored by rank.
     */
    static final int[] whiteBishopTable = {
        305, 310, 315, 317, 317, 315, 310, 305,
        313, 328, 328, 328, 328, 328, 328, 313,
        313, 330, 333, 330, 330, 333, 330, 313,
        315, 325, 335, 340, 340, 335, 325, 315,
        320, 330, 338, 340, 340, 338, 330, 320,
        325, 335, 339, 340, 340, 339, 335, 325,
        325, 335, 339, 340, 340, 339, 335, 325,
        325, 335, 339, 340, 340, 339, 335, 325
    };
    static final int[] blackBishopTable = {
        325, 335, 339, 340, 340, 339, 335, 325,
        325, 335, 339, 340, 340, 339, 335, 325,
        325, 335, 339, 340, 340, 339, 335, 325,
        320, 330, 338, 340, 340, 338, 330, 320,
        315, 325, 335, 340, 340, 335, 325, 315,
        313, 330, 333, 330, 330, 333, 330, 313,
        313, 328, 328, 328, 328, 328, 328, 313,
        305, 310, 315, 317, 317, 315, 310, 305
    };
    static {
        /* Piece values; not used by the evaluation. */
        int[] pieceValues = { 0, 103, 310, 330, 510, 960, 0 };
        int[] pieceValuesWithKing = { 0, 103, 310, 330, 510, 960, 100000 };
    }
    /**
     * Knight value plus placement, used for both colours because rows 0 and 7, 1 and 6, 2 and 5,
     * and 3 and 4 are equal.
     */
    static final int[] knightTable = {
        275, 280, 290, 290, 290, 290, 280, 275,
        280, 295, 300, 305, 305, 300, 295, 280,
        290, 305, 310, 313, 313, 310, 305, 290,
        290, 305, 313, 315, 315, 313, 305, 290,
        290, 305, 313, 315, 315, 313, 305, 290,
        290, 305, 310, 313, 313, 310, 305, 290,
        280, 295, 300, 305, 305, 300, 295, 280,
        275, 280, 290, 290, 290, 290, 280, 275
    };

    /*** Sets the search depth and the evaluation noise mask for a level from 0 to 10. ***/
    public static final void setSearchLevel(int level) {
        // Each row is { depth, noise mask }, and level indexes the rows directly, so a level
        // outside 0 to 10 throws ArrayIndexOutOfBoundsException. Level 0 has a mask of 2047, which
        // is at least 1024, so searchBestMove picks a random legal move instead of searching.
        int[][] skillTable =
        {
            { 1, 2047 },
            { 1, 511 },
            { 1, 63 },
            { 1, 15 },
            { 2, 15 },
            { 2, 7 },
            { 2, 3 },
            { 3, 3 },
            { 4, 3 },
            { 5, 3 },
            { 6, 3 }
        };
        searchDepth = ((byte)skillTable[level][0]);
        // Example: level 7 gives depth 3, extension 4 and mask 3. Levels up to 3 force the
        // extension to 1, and it never exceeds 8.
        searchExtension = ((byte)(searchDepth + 1));
        if (level <= 3) {
            searchExtension = 1;
        }
        if (searchExtension >= 8) {
            searchExtension = 8;
        }
        skillMask = skillTable[level][1];
    }

    /*** Plays a move given from outside and refreshes the opening name and root moves. ***/
    public static final void makeMove(Move move) {
        // The order matters: the board changes first, then the opening name is taken from the new
        // history, then prepareRootMoves lists the moves for the position after the move.
        playMoveCode(move.pack());
        updateOpeningName();
        prepareRootMoves();
    }

    /*** Plays a packed move on the board and records it in the history. ***/
    public static final void playMoveCode(int code) {
        // Unpacks the move. The promotion byte is kept signed, so a black promotion is stored on
        // the board as a negative piece.
        int from = code & 0xff;
        int to = code >> 8 & 0xff;
        int flags = code >> 16 & 0xff;
        byte promotion = (byte)(code >> 24 & 0xff);
        int castling = castlingRights;
        // The undo record is taken before anything changes. It includes the piece on the target
        // square, which is the captured piece, or 0 for a quiet move or en passant; an en-passant
        // pawn is rebuilt from the stored file instead.
        undoInfo[plyCount] = (halfMoveClock << 16) + (enPassantFile << 8) + castling + (board[to] << 24);
        // Every move first counts towards the 50-move rule and clears the en-passant file; pawn
        // moves and captures then reset the clock below.
        ++halfMoveClock;
        enPassantFile = 10;
        int piece;
        // Multiplying by sideToMove turns the mover's piece positive, so piece is its type: 1 for
        // a pawn, 6 for a king.
        if ((piece = sideToMove * board[from]) == 1) {
            halfMoveClock = 0;
            int diff;
            // A double step marks its file only when an enemy pawn stands right beside the target
            // square. Example: a white pawn from 12 to 28 gives diff -16 and file 4, and a black
            // pawn on 27 or 29 then sets enPassantFile to 4.
            if ((diff = from - to) == -16 || diff == 16) {
                int file;
                if ((file = from & 7) > 0 && board[to - 1] == -sideToMove) {
                    enPassantFile = (byte)file;
                }
                if (file < 7 && board[to + 1] == -sideToMove) {
                    enPassantFile = (byte)file;
                }
            }
        }
        // Removes the captured piece from its side's running totals. A captured king sets that
        // king's square to -1, which the search reads as a win for the capturer. Capturing a pawn
        // also resets evalScore so the pawn structure is recomputed.
        if (board[to] != 0) {
            halfMoveClock = 0;
            int captureSquare = to;
            byte captured;
            if ((captured = board[to]) > 0) {
                if (captured == 1) {
                    whitePawnPos -=  whitePawnTable[captureSquare];
                    evalScore = 30000;
                }
                else if (captured == 2) {
                    whitePiecePos -=  knightTable[captureSquare];
                }
                else if (captured == 3) {
                    whitePiecePos -=  whiteBishopTable[captureSquare];
                }
                else if (captured == 4) {
                    whitePiecePos -=  510;
                }
                else if (captured == 5) {
                    whitePiecePos -=  960;
                }
                else {
                    whiteKingSquare = -1;
                }
            }
            else if (captured == -1) {
                blackPawnPos -=  blackPawnTable[captureSquare];
                evalScore = 30000;
            }
            else if (captured == -2) {
                blackPiecePos -=  knightTable[captureSquare];
            }
            else if (captured == -3) {
                blackPiecePos -=  blackBishopTable[captureSquare];
            }
            else if (captured == -4) {
                blackPiecePos -=  510;
            }
            else if (captured == -5) {
                blackPiecePos -=  960;
            }
            else {
                blackKingSquare = -1;
            }
        }
        // In en passant the captured pawn stands one rank behind the target from the mover's view.
        // It is cleared at to - 8 for white and to + 8 for black, and its table value is removed.
        if ((flags & 0x40) != 0) {
            board[to - (sideToMove << 3)] = 0;
            if (sideToMove == 1) {
                blackPawnPos -=  blackPawnTable[to - 8];
            }
            else
                whitePawnPos -=  whitePawnTable[to + 8];
        }
        // Moves the mover's table value from the old square to the new one; rooks and queens have
        // flat values and need no update. A king move records the new king square and refreshes
        // kingFileBonus.
        byte moving;
        if ((moving = board[from]) == 1) {
            whitePawnPos -=  whitePawnTable[from];
            whitePawnPos +=  whitePawnTable[to];
            evalScore = 30000;
        }
        else if (moving == -1) {
            blackPawnPos -=  blackPawnTable[from];
            blackPawnPos +=  blackPawnTable[to];
            evalScore = 30000;
        }
        else if (moving == 2) {
            whitePiecePos -=  knightTable[from];
            whitePiecePos +=  knightTable[to];
        }
        else if (moving == -2) {
            blackPiecePos -=  knightTable[from];
            blackPiecePos +=  knightTable[to];
        }
        else if (moving == 3) {
            whitePiecePos -=  whiteBishopTable[from];
            whitePiecePos +=  whiteBishopTable[to];
        }
        else if (moving == -3) {
            blackPiecePos -=  blackBishopTable[from];
            blackPiecePos +=  blackBishopTable[to];
        }
        else if (moving == 6) {
            whiteKingSquare = to;
            evalScore = 30000;
            updateKingFileBonus();
        }
        else if (moving == -6) {
            blackKingSquare = to;
            evalScore = 30000;
            updateKingFileBonus();
        }
        // The piece is moved only now, because all the totals above were read from the squares as
        // they were before the move.
        board[to] = board[from];
        board[from] = 0;
        // Castling is recognised by a king step of two files. With -2 the rook goes from the
        // a-file corner to file 3; with +2 it goes from the h-file corner to file 5. castleBonus
        // gains 52 or 65, signed by colour, and any king move clears both of that colour's
        // castling bits.
        if (piece == 6) {
            if (to - from == -2) {
                board[from & ~7] = 0;
                board[(from & ~7) + 3] = (byte)(4 * sideToMove);
                castleBonus +=  sideToMove * 52;
            }
            else if (to - from == 2) {
                board[(from & ~7) + 7] = 0;
                board[(from & ~7) + 5] = (byte)(4 * sideToMove);
                castleBonus +=  sideToMove * 65;
            }
            if (sideToMove < 0) {
                castlingRights &= ~12;
            }
            else
                castlingRights &= ~3;
        }
        // A pawn move changes the pawn ranks of its own file, and also of the target file when a
        // capture changed the file.
        if (piece == 1) {
            updateFilePawns(from & 7);
            if ((from - to & 7) != 0) {
                updateFilePawns(to & 7);
            }
        }
        // The castling rook is also placed on the absolute corner squares. Castling bits are
        // cleared when a rook leaves its corner or a piece lands on the opponent's rook corner, so
        // capturing an unmoved rook also ends that right.
        if (sideToMove == 1) {
            if (piece == 6) {
                if (to - from == -2) {
                    board[0] = 0;
                    board[3] = 4;
                }
                else if (to - from == 2) {
                    board[7] = 0;
                    board[5] = 4;
                }
            }
            if (from == 0) {
                castlingRights &= ~2;
            }
            if (from == 7) {
                castlingRights &= ~1;
            }
            if (to == 56) {
                castlingRights &= ~8;
            }
            if (to == 63) {
                castlingRights &= ~4;
            }
            // A promotion replaces the pawn with the promoted piece and recounts all totals,
            // because the updates above treated the piece as a pawn.
            if (promotion != 0) {
                board[to] = promotion;
                recountMaterial();
            }
        }
        else {
            if (piece == 6) {
                if (to - from == -2) {
                    board[56] = 0;
                    board[59] = -4;
                }
                else if (to - from == 2) {
                    board[63] = 0;
                    board[61] = -4;
                }
            }
            if (from == 56) {
                castlingRights &= ~8;
            }
            if (from == 63) {
                castlingRights &= ~4;
            }
            if (to == 0) {
                castlingRights &= ~2;
            }
            if (to == 7) {
                castlingRights &= ~1;
            }
            if (promotion != 0) {
                board[to] = promotion;
                recountMaterial();
            }
        }
        sideToMove = -sideToMove;
        // History is stored in blocks of 256 plies, allocated on first use; for example ply 300
        // goes to block 1, slot 44.
        if (moveHistory[plyCount >>> 8] == null) {
            moveHistory[plyCount >>> 8] = new int[256];
        }
        moveHistory[plyCount >>> 8][plyCount & 0xff] = code;
        // evalHistory holds only 512 plies; later plies are not recorded, and unmakeMove falls
        // back to 30000 for them.
        if (plyCount < 512) {
            evalHistory[plyCount] = (short)evalScore;
        }
        ++plyCount;
    }

    /*** Return the move at the given ply in the move history, as a Move structure. ***/
    public static final Move getHistoryMove(int ply) {
        // Unpacks with >>>, so every field comes out between 0 and 255; a negative black promotion
        // byte arrives as its unsigned value.
        return new Move(moveHistory[ply >>> 8][ply & 0xff] & 0xff, moveHistory[ply >>> 8][ply & 0xff] >>> 8 & 0xff, moveHistory[ply >>> 8][ply & 0xff] >>> 16 & 0xff, moveHistory[ply >>> 8][ply & 0xff] >>> 24);
    }

    /*** Find the kings; this is useful for e.g. setting up a board position. ***/
    public static final void findKings() {
        // Both squares start at -1, so a king that is not on the board is reported as captured. If
        // several kings of one colour stand on the board, the first one found is used.
        whiteKingSquare = -1;
        blackKingSquare = -1;
        for (byte sq = 63; sq >= 0; --sq) {
            if (board[sq] == -6) {
                blackKingSquare = sq;
                break;
            }
        }
        for (byte sq = 0; sq < 64; ++sq) {
            if (board[sq] == 6) {
                whiteKingSquare = sq;
                break;
            }
        }
    }

    /*** Takes back the last move.  With restorePieceTotals the material sums,
         pawn tables and king squares are updated as well. ***/
    public static final void unmakeMove(boolean restorePieceTotals) {
        // Must undo the most recent playMoveCode. It reads that ply's packed move and undo record,
        // restores rights, clock and en-passant file from the record, and puts the moved piece and
        // the captured piece back.
        --plyCount;
        int code;
        int from = (code = moveHistory[plyCount >>> 8][plyCount & 0xff]) & 0xff;
        int to = code >> 8 & 0xff;
        int promotion = code >> 24 & 0xff;
        int unused = 0;
        int undo;
        int castlingByte;
        // The low 4 bits of the record are the castling rights; the clock and file fields are read
        // back with the same shifts playMoveCode used to store them.
        castlingRights = (castlingByte = (undo = undoInfo[plyCount]) & 0xff) & 0xf;
        halfMoveClock = undo >> 16 & 0xff;
        enPassantFile = undo >> 8 & 0xff;
        sideToMove = -sideToMove;
        board[from] = board[to];
        byte captured = (byte)(undo >> 24);
        board[to] = captured;
        // Reloads the pawn-structure cache saved for this ply, or forces a recomputation beyond
        // ply 512.
        if (plyCount < 512) {
            evalScore = (evalHistory[plyCount]);
        }
        else
            evalScore = 30000;
        // Callers that restore everything afterwards, such as countRepetitions with restoreState,
        // pass false to skip this work; every search path passes true.
        if (restorePieceTotals) {
            int square = to;
            byte piece = captured;
            // Puts the captured piece's value back on the target square and refreshes the pawn
            // ranks of its file. A captured king gets its square back below.
            if (captured != 0) {
                if (piece == 1) {
                    updateFilePawns(square & 7);
                    whitePawnPos +=  whitePawnTable[square];
                }
                else if (piece == -1) {
                    updateFilePawns(square & 7);
                    blackPawnPos +=  blackPawnTable[square];
                }
                else if (piece == 2) {
                    whitePiecePos +=  knightTable[square];
                }
                else if (piece == -2) {
                    blackPiecePos +=  knightTable[square];
                }
                else if (piece == 3) {
                    whitePiecePos +=  whiteBishopTable[square];
                }
                else if (piece == -3) {
                    blackPiecePos +=  blackBishopTable[square];
                }
                else if (piece == 4) {
                    whitePiecePos +=  510;
                }
                else if (piece == -4) {
                    blackPiecePos +=  510;
                }
                else if (piece == 5) {
                    whitePiecePos +=  960;
                }
                else if (piece == -5) {
                    blackPiecePos +=  960;
                }
            }
            if (piece == 6) {
                whiteKingSquare = to;
                updateKingFileBonus();
            }
            else if (piece == -6) {
                blackKingSquare = to;
                updateKingFileBonus();
            }
            // The moved piece stands on from again, so its table value moves back from to. For a
            // promotion the piece found here is the promoted one, and the recount below overwrites
            // these totals.
            byte movedPiece;
            if ((movedPiece = board[from]) == 1) {
                whitePawnPos -=  whitePawnTable[to];
                whitePawnPos +=  whitePawnTable[from];
                updateFilePawns(to & 7);
                if ((to - from & 7) != 0) {
                    updateFilePawns(from & 7);
                }
            }
            else if (movedPiece == -1) {
                blackPawnPos -=  blackPawnTable[to];
                blackPawnPos +=  blackPawnTable[from];
                updateFilePawns(to & 7);
                if ((to - from & 7) != 0) {
                    updateFilePawns(from & 7);
                }
            }
            else if (movedPiece == 2) {
                whitePiecePos -=  knightTable[to];
                whitePiecePos +=  knightTable[from];
            }
            else if (movedPiece == -2) {
                blackPiecePos -=  knightTable[to];
                blackPiecePos +=  knightTable[from];
            }
            else if (movedPiece == 3) {
                whitePiecePos -=  whiteBishopTable[to];
                whitePiecePos +=  whiteBishopTable[from];
            }
            else if (movedPiece == -3) {
                blackPiecePos -=  blackBishopTable[to];
                blackPiecePos +=  blackBishopTable[from];
            }
            else if (movedPiece == 6) {
                whiteKingSquare = from;
            }
            else if (movedPiece == -6) {
                blackKingSquare = from;
            }
        }
        // A promotion is undone by placing a pawn of the side that moved back on from and
        // recounting the totals.
        if (promotion != 0) {
            board[from] = (byte)sideToMove;
            recountMaterial();
        }
        int pieceType;
        // A pawn that moved diagonally onto an empty square made an en-passant capture, so the
        // taken pawn goes back beside from, on the restored en-passant file. Example: white 36 to
        // 43 with file 3 restores a black pawn on 35.
        if ((pieceType = sideToMove * board[from]) == 1 && enPassantFile >= 0 && captured == 0 && (to & 7) != (from & 7)) {
            board[(from & 0xf8) + enPassantFile] = (byte)(-sideToMove);
            recountMaterial();
        }
        // Castling is undone by moving the rook back from file 3 or 5 to its corner and removing
        // the same castleBonus amount that was added.
        if (pieceType == 6) {
            if (to - from == -2) {
                int rookFrom = from & ~7;
                int rookTo = (from & ~7) + 3;
                board[rookFrom] = board[rookTo];
                board[rookTo] = 0;
                castleBonus -=  sideToMove * 52;
            }
            else if (to - from == 2) {
                int rookFrom = from | 7;
                int rookTo = (from & ~7) + 5;
                board[rookFrom] = board[rookTo];
                board[rookTo] = 0;
                castleBonus -=  sideToMove * 65;
            }
        }
    }

    /** Generate the non-capturing moves of a sliding piece in one direction. */
    public static final void addSlideMoves(int from, int dx, int dy) {
        // Walks from the square one step at a time in the given direction and stops at the board
        // edge or at the first occupied square. Captures are left to the separate capture
        // generators.
        int file = from & 7;
        int rank = from >> 3;
        for (int step = 0; step < 7; ++step) {
            file +=  dx;
            rank +=  dy;
            // (file | rank) & 255 is at least 8 when either coordinate reaches 8 and also when
            // either is negative, since -1 & 255 is 255. One test therefore covers all four edges.
            if (((file | rank) & 255) >= 8) {
                break;
            }
            int target = file + (rank << 3);
            if (board[target] != 0) {
                break;
            }
            // Quiet moves carry no flag bits; the code is just from + (target << 8).
            moveBuffer[moveCount++] = from + (target << 8);
        }
    }

    /** Generate the possible capturing moves by rook for black. */
    public static final void addBlackRookCaptures(final int sq) {
        // Scans the four rook lines from sq. When the first piece met is white, it adds a move
        // with 65536, which is capture flag 1 in bits 16-23. The left and right scans are bounded
        // by the file, so they never wrap onto another rank.
        int file = sq & 7; int unused = 0;
        for (int above = sq - 8; above >= 0; above -= 8) {
            byte piece;
            if ((piece = board[above]) != 0) {
                if (piece > 0) {
                    moveBuffer[moveCount++] = sq + (above << 8) + 65536;
                }
                break;
            }
        }
        for (int below = sq + 8; below < 64; below += 8) {
            byte piece;
            if ((piece = board[below]) != 0) {
                if (piece > 0) {
                    moveBuffer[moveCount++] = sq + (below << 8) + 65536;
                }
                break;
            }
        }
        for (int left = 1; left <= file; ++left) {
            byte piece;
            if ((piece = board[sq - left]) != 0) {
                if (piece > 0) {
                    moveBuffer[moveCount++] = sq + (sq - left << 8) + 65536;
                }
                break;
            }
        }
        int stepsRight = 7 - file;
        for (int right = 1; right <= stepsRight; ++right) {
            byte piece;
            if ((piece = board[sq + right]) != 0) {
                if (piece > 0) {
                    moveBuffer[moveCount++] = sq + (sq + right << 8) + 65536;
                }
                break;
            }
        }
    }

    /** Generate the possible capturing moves by rook for white. */
    public static final void addWhiteRookCaptures(final int sq) {
        // Mirror of addBlackRookCaptures that takes black pieces. canCaptureKing also calls it
        // from the white king's square to find black rooks and queens on open lines.
        int file = sq & 7;
        int unused = 0;
        for (int above = sq - 8; above >= 0; above -= 8) {
            byte piece;
            if ((piece = board[above]) != 0) {
                if (piece < 0) {
                    moveBuffer[moveCount++] = sq + (above << 8) + 65536;
                }
                break;
            }
        }
        for (int below = sq + 8; below < 64; below += 8) {
            byte piece;
            if ((piece = board[below]) != 0) {
                if (piece < 0) {
                    moveBuffer[moveCount++] = sq + (below << 8) + 65536;
                }
                break;
            }
        }
        for (int left = 1; left <= file; ++left) {
            byte piece;
            if ((piece = board[sq - left]) != 0) {
                if (piece < 0) {
                    moveBuffer[moveCount++] = sq + (sq - left << 8) + 65536;
                }
                break;
            }
        }
        int stepsRight = 7 - file;
        for (int right = 1; right <= stepsRight; ++right) {
            byte piece;
            if ((piece = board[sq + right]) != 0) {
                if (piece < 0) {
                    moveBuffer[moveCount++] = sq + (sq + right << 8) + 65536;
                }
                break;
            }
        }
    }

    /** Generate the possible capturing moves by bishop for black. */
    public static final void addBlackBishopCaptures(final int sq) {
        // The step counts stop each diagonal at the board edge: -9 goes down-left for min(file,
        // rank) steps, -7 down-right for min(7 - file, rank), +7 up-left for min(file, 7 - rank),
        // and +9 up-right for 7 - max(file, rank). Example: square 27 (file 3, rank 3) allows
        // three down-left steps, to 18, 9 and 0.
        int file = sq & 7;
        int rank = sq >> 3;
        int limit = file;
        if (file > rank) {
            limit = rank;
        }
        int diagSq = sq;
        for (int step = 1; step <= limit; ++step) {
            diagSq -=  9;
            byte piece;
            if ((piece = board[diagSq]) != 0) {
                if (piece > 0) {
                    moveBuffer[moveCount++] = sq + (diagSq << 8) + 65536;
                }
                break;
            }
        }
        int limit2;
        if ((limit2 = 7 - file) > rank) {
            limit2 = rank;
        }
        int diagSq2 = sq;
        for (int step2 = 1; step2 <= limit2; ++step2) {
            diagSq2 -=  7;
            byte piece;
            if ((piece = board[diagSq2]) != 0) {
                if (piece > 0) {
                    moveBuffer[moveCount++] = sq + (diagSq2 << 8) + 65536;
                }
                break;
            }
        }
        int limit3 = file;
        if (file > 7 - rank) {
            limit3 = 7 - rank;
        }
        int diagSq3 = sq;
        for (int step3 = 1; step3 <= limit3; ++step3) {
            diagSq3 +=  7;
            byte piece;
            if ((piece = board[diagSq3]) != 0) {
                if (piece > 0) {
                    moveBuffer[moveCount++] = sq + (diagSq3 << 8) + 65536;
                }
                break;
            }
        }
        int start = file;
        if (file < rank) {
            start = rank;
        }
        int stepsLeft = 7 - start;
        int diagSq4 = sq;
        for (int step4 = 1; step4 <= stepsLeft; ++step4) {
            diagSq4 +=  9;
            byte piece;
            if ((piece = board[diagSq4]) != 0) {
                if (piece > 0) {
                    moveBuffer[moveCount++] = sq + (diagSq4 << 8) + 65536;
                }
                break;
            }
        }
    }

    /** Generate the possible capturing moves by bishop for white. */
    public static final void addWhiteBishopCaptures(final int sq) {
        // Uses the same diagonal limits as addBlackBishopCaptures but takes black pieces.
        // canCaptureKing reuses it to find black bishops and queens.
        int file = sq & 7;
        int rank = sq >> 3;
        int limit = file;
        if (file > rank) {
            limit = rank;
        }
        int diagSq = sq;
        for (int step = 1; step <= limit; ++step) {
            diagSq -=  9;
            byte piece;
            if ((piece = board[diagSq]) != 0) {
                if (piece < 0) {
                    moveBuffer[moveCount++] = sq + (diagSq << 8) + 65536;
                }
                break;
            }
        }
        int limit2;
        if ((limit2 = 7 - file) > rank) {
            limit2 = rank;
        }
        int diagSq2 = sq;
        for (int step2 = 1; step2 <= limit2; ++step2) {
            diagSq2 -=  7;
            byte piece;
            if ((piece = board[diagSq2]) != 0) {
                if (piece < 0) {
                    moveBuffer[moveCount++] = sq + (diagSq2 << 8) + 65536;
                }
                break;
            }
        }
        int limit3 = file;
        if (file > 7 - rank) {
            limit3 = 7 - rank;
        }
        int diagSq3 = sq;
        for (int step3 = 1; step3 <= limit3; ++step3) {
            diagSq3 +=  7;
            byte piece;
            if ((piece = board[diagSq3]) != 0) {
                if (piece < 0) {
                    moveBuffer[moveCount++] = sq + (diagSq3 << 8) + 65536;
                }
                break;
            }
        }
        int start = file;
        if (file < rank) {
            start = rank;
        }
        int stepsLeft = 7 - start;
        int diagSq4 = sq;
        for (int step4 = 1; step4 <= stepsLeft; ++step4) {
            diagSq4 +=  9;
            byte piece;
            if ((piece = board[diagSq4]) != 0) {
                if (piece < 0) {
                    moveBuffer[moveCount++] = sq + (diagSq4 << 8) + 65536;
                }
                break;
            }
        }
    }

    /** Generate the possible moves by bishop. */
    public static final void addBishopMoves(final int sq) {
        addSlideMoves(sq, 1, 1);
        addSlideMoves(sq, -1, 1);
        addSlideMoves(sq, -1, -1);
        addSlideMoves(sq, 1, -1);
    }

    /** Generate the possible moves by rook. */
    public static final void addRookMoves(final int sq) {
        addSlideMoves(sq, 1, 0);
        addSlideMoves(sq, -1, 0);
        addSlideMoves(sq, 0, 1);
        addSlideMoves(sq, 0, -1);
    }

    /**
     * Queen quiet moves are the rook and bishop directions together; queen captures come from
     * calling both capture scans.
     */
    static final void addQueenMoves(final int sq) {
        addSlideMoves(sq, 1, 0);
        addSlideMoves(sq, -1, 0);
        addSlideMoves(sq, 0, 1);
        addSlideMoves(sq, 0, -1);
        addSlideMoves(sq, 1, 1);
        addSlideMoves(sq, -1, 1);
        addSlideMoves(sq, -1, -1);
        addSlideMoves(sq, 1, -1);
    }

    /** Generate the possible white short castle move. */
    private static final void addWhiteKingsideCastle() {
        // White short castle needs squares 5 and 6 empty and no black pawn on squares 11 to 15,
        // from where a pawn would attack the king's path. movePhase is non-zero only inside
        // generateLegalMoves, so search nodes built with getPseudoLegalMoves never castle. The
        // rook is not looked for; castlingRights stands in for it. The code is the king from 4 to
        // 6 with flag 4.
        if (movePhase != 0 && board[5] == 0 && board[6] == 0 && board[11] != -1 && board[12] != -1 && board[13] != -1 && board[14] != -1 && board[15] != -1) {
            moveBuffer[moveCount++] = 263684;
        }
    }

    /** Generate the possible white long castle move. */
    public static final void addWhiteQueensideCastle() {
        // White long castle needs squares 1 to 3 empty and no black pawn on 8 to 12. The packed
        // code is the king from 4 to 2 with flag 8.
        if (movePhase != 0 && board[1] == 0 && board[2] == 0 && board[3] == 0 && board[8] != -1 && board[9] != -1 && board[10] != -1 && board[11] != -1 && board[12] != -1) {
            moveBuffer[moveCount++] = 524804;
        }
    }

    /** Generate the possible black short castle move. */
    private static final void addBlackKingsideCastle() {
        // Black mirror of the short castle: squares 61 and 62 empty and no white pawn on 51 to 55.
        // The code is the king from 60 to 62 with flag 4.
        if (movePhase != 0 && board[61] == 0 && board[62] == 0 && board[51] != 1 && board[52] != 1 && board[53] != 1 && board[54] != 1 && board[55] != 1) {
            moveBuffer[moveCount++] = 278076;
        }
    }

    /** Generate the possible black long castle move. */
    public static final void addBlackQueensideCastle() {
        // Black long castle: squares 57 to 59 empty and no white pawn on 48 to 52. The code is the
        // king from 60 to 58 with flag 8.
        if (movePhase != 0 && board[57] == 0 && board[58] == 0 && board[59] == 0 && board[48] != 1 && board[49] != 1 && board[50] != 1 && board[51] != 1 && board[52] != 1) {
            moveBuffer[moveCount++] = 539196;
        }
    }

    /** Generate the possible king quiet moves. */
    public static final void addKingQuietMoves(final int sq) {
        // Each of the eight neighbours is guarded by file and rank first, so sq - 1 or sq + 9
        // never wraps to the other side of the board. Only empty squares are added.
        int file = sq & 7;
        int rank = sq >> 3;
        if (file > 0) {
            if (board[sq - 1] == 0) {
                moveBuffer[moveCount++] = sq + (sq - 1 << 8);
            }
            if (rank > 0 && board[sq - 9] == 0) {
                moveBuffer[moveCount++] = sq + (sq - 9 << 8);
            }
            if (rank < 7 && board[sq + 7] == 0) {
                moveBuffer[moveCount++] = sq + (sq + 7 << 8);
            }
        }
        if (rank > 0 && board[sq - 8] == 0) {
            moveBuffer[moveCount++] = sq + (sq - 8 << 8);
        }
        if (rank < 7 && board[sq + 8] == 0) {
            moveBuffer[moveCount++] = sq + (sq + 8 << 8);
        }
        if (file < 7) {
            if (board[sq + 1] == 0) {
                moveBuffer[moveCount++] = sq + (sq + 1 << 8);
            }
            if (rank > 0 && board[sq - 7] == 0) {
                moveBuffer[moveCount++] = sq + (sq - 7 << 8);
            }
            if (rank < 7 && board[sq + 9] == 0) {
                moveBuffer[moveCount++] = sq + (sq + 9 << 8);
            }
        }
    }

    /** Generate the possible black king capturing moves. */
    public static final void addBlackKingCaptures(final int sq) {
        // Same neighbour guards as addKingQuietMoves, adding a capture for each white piece next
        // to the king. Squares the opponent attacks are not excluded here; generateLegalMoves
        // removes such moves later.
        int file = sq & 7;
        int rank = sq >> 3;
        if (file > 0) {
            if (board[sq - 1] > 0) {
                moveBuffer[moveCount++] = sq + (sq - 1 << 8) + 65536;
            }
            if (rank > 0 && board[sq - 9] > 0) {
                moveBuffer[moveCount++] = sq + (sq - 9 << 8) + 65536;
            }
            if (rank < 7 && board[sq + 7] > 0) {
                moveBuffer[moveCount++] = sq + (sq + 7 << 8) + 65536;
            }
        }
        if (rank > 0 && board[sq - 8] > 0) {
            moveBuffer[moveCount++] = sq + (sq - 8 << 8) + 65536;
        }
        if (rank < 7 && board[sq + 8] > 0) {
            moveBuffer[moveCount++] = sq + (sq + 8 << 8) + 65536;
        }
        if (file < 7) {
            if (board[sq + 1] > 0) {
                moveBuffer[moveCount++] = sq + (sq + 1 << 8) + 65536;
            }
            if (rank > 0 && board[sq - 7] > 0) {
                moveBuffer[moveCount++] = sq + (sq - 7 << 8) + 65536;
            }
            if (rank < 7 && board[sq + 9] > 0) {
                moveBuffer[moveCount++] = sq + (sq + 9 << 8) + 65536;
            }
        }
    }

    /** Generate the possible white king capturing moves. */
    public static final void addWhiteKingCaptures(final int sq) {
        // White mirror of addBlackKingCaptures. canCaptureKing also uses it to find a black king
        // standing next to the white king.
        int file = sq & 7;
        int rank = sq >> 3;
        if (file > 0) {
            if (board[sq - 1] < 0) {
                moveBuffer[moveCount++] = sq + (sq - 1 << 8) + 65536;
            }
            if (rank > 0 && board[sq - 9] < 0) {
                moveBuffer[moveCount++] = sq + (sq - 9 << 8) + 65536;
            }
            if (rank < 7 && board[sq + 7] < 0) {
                moveBuffer[moveCount++] = sq + (sq + 7 << 8) + 65536;
            }
        }
        if (rank > 0 && board[sq - 8] < 0) {
            moveBuffer[moveCount++] = sq + (sq - 8 << 8) + 65536;
        }
        if (rank < 7 && board[sq + 8] < 0) {
            moveBuffer[moveCount++] = sq + (sq + 8 << 8) + 65536;
        }
        if (file < 7) {
            if (board[sq + 1] < 0) {
                moveBuffer[moveCount++] = sq + (sq + 1 << 8) + 65536;
            }
            if (rank > 0 && board[sq - 7] < 0) {
                moveBuffer[moveCount++] = sq + (sq - 7 << 8) + 65536;
            }
            if (rank < 7 && board[sq + 9] < 0) {
                moveBuffer[moveCount++] = sq + (sq + 9 << 8) + 65536;
            }
        }
    }

    /** Generate the possible knight quiet moves. */
    public static final void addKnightQuietMoves(final int sq) {
        int unused = 0;
        // The guards keep every jump on the board. +10 and -6 go two files right, so they need
        // file < 6; +6 and -10 go two files left, so they need file >= 2. +17 and +15 go two ranks
        // up, so they need rank < 6; -15 and -17 need rank >= 2. The one-step part of each jump is
        // guarded by rank or file.
        int file = sq & 7;
        int rank = sq >> 3;
        if (file < 6) {
            if (rank < 7 && board[sq + 10] == 0) {
                moveBuffer[moveCount++] = sq + (sq + 10 << 8);
            }
            if (rank > 0 && board[sq - 6] == 0) {
                moveBuffer[moveCount++] = sq + (sq - 6 << 8);
            }
        }
        if (file >= 2) {
            if (rank < 7 && board[sq + 6] == 0) {
                moveBuffer[moveCount++] = sq + (sq + 6 << 8);
            }
            if (rank > 0 && board[sq - 10] == 0) {
                moveBuffer[moveCount++] = sq + (sq - 10 << 8);
            }
        }
        if (rank < 6) {
            if (file < 7 && board[sq + 17] == 0) {
                moveBuffer[moveCount++] = sq + (sq + 17 << 8);
            }
            if (file > 0 && board[sq + 15] == 0) {
                moveBuffer[moveCount++] = sq + (sq + 15 << 8);
            }
        }
        if (rank >= 2) {
            if (file < 7 && board[sq - 15] == 0) {
                moveBuffer[moveCount++] = sq + (sq - 15 << 8);
            }
            if (file > 0 && board[sq - 17] == 0) {
                moveBuffer[moveCount++] = sq + (sq - 17 << 8);
            }
        }
    }

    /** Generate the possible white knight captures. */
    public static final void addWhiteKnightCaptures(final int sq) {
        // White knight captures with the same edge guards as addKnightQuietMoves. canCaptureKing
        // reuses it from the king's square to find black knights.
        int file = sq & 7;
        int rank = sq >> 3;
        if (file < 6) {
            if (rank < 7 && board[sq + 10] < 0) {
                moveBuffer[moveCount++] = sq + (sq + 10 << 8) + 65536;
            }
            if (rank > 0 && board[sq - 6] < 0) {
                moveBuffer[moveCount++] = sq + (sq - 6 << 8) + 65536;
            }
        }
        if (file >= 2) {
            if (rank < 7 && board[sq + 6] < 0) {
                moveBuffer[moveCount++] = sq + (sq + 6 << 8) + 65536;
            }
            if (rank > 0 && board[sq - 10] < 0) {
                moveBuffer[moveCount++] = sq + (sq - 10 << 8) + 65536;
            }
        }
        if (rank < 6) {
            if (file < 7 && board[sq + 17] < 0) {
                moveBuffer[moveCount++] = sq + (sq + 17 << 8) + 65536;
            }
            if (file > 0 && board[sq + 15] < 0) {
                moveBuffer[moveCount++] = sq + (sq + 15 << 8) + 65536;
            }
        }
        if (rank >= 2) {
            if (file < 7 && board[sq - 15] < 0) {
                moveBuffer[moveCount++] = sq + (sq - 15 << 8) + 65536;
            }
            if (file > 0 && board[sq - 17] < 0) {
                moveBuffer[moveCount++] = sq + (sq - 17 << 8) + 65536;
            }
        }
    }

    /** Generate the possible black knight captures. */
    public static final void addBlackKnightCaptures(final int sq) {
        // Black mirror of addWhiteKnightCaptures, taking white pieces.
        int file = sq & 7;
        int rank = sq >> 3;
        if (file < 6) {
            if (rank < 7 && board[sq + 10] > 0) {
                moveBuffer[moveCount++] = sq + (sq + 10 << 8) + 65536;
            }
            if (rank > 0 && board[sq - 6] > 0) {
                moveBuffer[moveCount++] = sq + (sq - 6 << 8) + 65536;
            }
        }
        if (file >= 2) {
            if (rank < 7 && board[sq + 6] > 0) {
                moveBuffer[moveCount++] = sq + (sq + 6 << 8) + 65536;
            }
            if (rank > 0 && board[sq - 10] > 0) {
                moveBuffer[moveCount++] = sq + (sq - 10 << 8) + 65536;
            }
        }
        if (rank < 6) {
            if (file < 7 && board[sq + 17] > 0) {
                moveBuffer[moveCount++] = sq + (sq + 17 << 8) + 65536;
            }
            if (file > 0 && board[sq + 15] > 0) {
                moveBuffer[moveCount++] = sq + (sq + 15 << 8) + 65536;
            }
        }
        if (rank >= 2) {
            if (file < 7 && board[sq - 15] > 0) {
                moveBuffer[moveCount++] = sq + (sq - 15 << 8) + 65536;
            }
            if (file > 0 && board[sq - 17] > 0) {
                moveBuffer[moveCount++] = sq + (sq - 17 << 8) + 65536;
            }
        }
    }


    /** Generate the possible pawn quiet moves. */
    public static final void addPawnPushes(final int sq) {
        int unused = 0;
        // Works for both colours through sideToMove, since one step is 8 * sideToMove. The double
        // step needs the pawn on its start rank with both squares ahead empty. The single step is
        // skipped on the rank before promotion, because the pawn capture routines generate
        // promotions.
        int rank = sq >> 3;
        int startRank = 1;
        int lastRank = 6;
        int noPromo = 0;
        if (sideToMove < 0) {
            startRank = 6;
            lastRank = 1;
        }
        int oneStep = sq + 8 * sideToMove;
        if (rank == startRank) {
            int twoStep = sq + 16 * sideToMove;
            if (board[twoStep] == 0 && board[oneStep] == 0) {
                moveBuffer[moveCount++] = sq + (twoStep << 8);
            }
        }
        if (rank != lastRank && board[oneStep] == 0) {
            moveBuffer[moveCount++] = sq + (oneStep << 8);
        }
    }

    /** Generates the possible white pawn captures, and all white promotions. */
    public static final void addWhitePawnCaptures(final int sq) {
        // Pawns from square 48 upward promote. For each piece type from promoMinType to 5, the
        // left capture, the straight push and the right capture are added, with the type in bits
        // 24-31. With promoMinType 5, as inside searchBestMove, only queen promotions appear; with
        // 2, every type from knight to queen appears.
        int file = sq & 7;
        if (sq >= 48) {
            for (int promoType = promoMinType; promoType <= 5; ++promoType) {
                int target = sq + 7;
                // file > 0 stops sq + 7 from wrapping to the far file, and file < 7 does the same
                // for the right capture.
                if (file > 0 && board[target] < 0) {
                    moveBuffer[moveCount++] = sq + (target << 8) + 65536 + (promoType << 24);
                }
                ++target;
                if (board[target] == 0) {
                    moveBuffer[moveCount++] = sq + (target << 8) + 0 + (promoType << 24);
                }
                ++target;
                if (file < 7) {
                    if (board[target] < 0) {
                        moveBuffer[moveCount++] = sq + (target << 8) + 65536 + (promoType << 24);
                    }
                }
            }
        }
        else {
            if (file > 0 && board[sq + 7] < 0) {
                moveBuffer[moveCount++] = sq + (sq + 7 << 8) + 65536;
            }
            if (file < 7 && board[sq + 9] < 0) {
                moveBuffer[moveCount++] = sq + (sq + 9 << 8) + 65536;
            }
        }
    }

    /** Generate the possible black pawn captures, and all black promotions. */
    public static final void addBlackPawnCaptures(final int sq) {
        // Black pawns below square 16 promote. Types run from -promoMinType down to -5, so the
        // stored promotion is a black piece. Targets are sq - 9, sq - 8 and sq - 7, with the same
        // file guards as for white.
        int file = sq & 7;
        if (sq < 16) {
            for (int promoType = -promoMinType; promoType >= -5; --promoType) {
                int target = sq - 9;
                if (file > 0 && board[target] > 0) {
                    moveBuffer[moveCount++] = sq + (target << 8) + 65536 + (promoType << 24);
                }
                ++target;
                if (board[target] == 0) {
                    moveBuffer[moveCount++] = sq + (target << 8) + 0 + (promoType << 24);
                }
                ++target;
                if (file < 7) {
                    if (board[target] > 0) {
                        moveBuffer[moveCount++] = sq + (target << 8) + 65536 + (promoType << 24);
                    }
                }
            }
        }
        else {
            if (file > 0 && board[sq - 9] > 0) {
                moveBuffer[moveCount++] = sq + (sq - 9 << 8) + 65536;
            }
            if (file < 7 && board[sq - 7] > 0) {
                moveBuffer[moveCount++] = sq + (sq - 7 << 8) + 65536;
            }
        }
    }

    /*** Returns the legal moves prepared by prepareRootMoves. */
    static final Move[] getSortedMoves() {
        return sortedMoves;
    }

    /*** Builds the list of legal moves for the current position and saves the board. ***/
    public static final void prepareRootMoves() {
        // Interleaves the legal moves by taking every eighth one, starting at offsets 0 to 7, so
        // every move appears exactly once. With 20 moves the order is 0, 8, 16, 1, 9, 17, 2, 10,
        // 18, 3, 11, 19, 4, 12, 5, 13, 6, 14, 7, 15. savedBoard then keeps the position the list
        // was built for.
        int[] moves;
        sortedMoves = new Move[(moves = generateLegalMoves()).length];
        int index = 0;
        for (int file = 0; file < 8; ++file) {
            int i = file;
            while (i < moves.length) {
                sortedMoves[index] = new Move(moves[i] & 0xff, moves[i] >>> 8 & 0xff, moves[i] >>> 16 & 0xff, moves[i] >>> 24);
                i += 8;
                ++index;
            }
        }
        for (int sq = 0; sq < 64; ++sq) {
            savedBoard[sq] = board[sq];
        }
    }

    /** Returns the legal moves: pseudo-legal moves that leave the own king safe,
        without castling across an attacked square. */
    public static final int[] generateLegalMoves() {
        // movePhase is raised only around this one generation, so castling moves appear here and
        // nowhere else.
        movePhase = 99;
        int[] moves = getPseudoLegalMoves();
        movePhase = 0;
        int hasCastling = 0;
        int removed = 0;
        for (int i = 0; i < moves.length; ++i) {
            int type;
            // Flags 4 and 8 mark a castle. The attack test on the squares between is run only when
            // such a move exists, because it needs a full opponent generation.
            if ((type = moves[i] >> 16 & 0xff) == 4 || type == 8) {
                hasCastling = 1;
            }
        }
        // Each candidate is played and tested. After playMoveCode, sideToMove is the opponent, so
        // canCaptureKing(-sideToMove) asks whether the mover's king can be taken. Rejected moves
        // become -1, a value no generated code takes, since its from and to bytes would be 255.
        for (int i = 0; i < moves.length; ++i) {
            playMoveCode(moves[i]);
            if (canCaptureKing(-sideToMove)) {
                ++removed;
                moves[i] = -1;
            }
            unmakeMove(true);
        }
        // The opponent's pseudo-legal moves are generated with sideToMove flipped and movePhase 0.
        // For white the king square is 4 and targets 2 to 6 are checked. A target of 4 or higher
        // blocks the short castle and a target of 4 or lower blocks the long one, so an attack on
        // the king itself blocks both. Pawn attacks on these squares are covered by the pawn tests
        // in the castle generators.
        if (hasCastling != 0) {
            sideToMove = -sideToMove;
            int[] otherMoves = getPseudoLegalMoves();
            sideToMove = -sideToMove;
            int kingsideAttacked = 0;
            int queensideAttacked = 0;
            int kingSquare = 0;
            if (sideToMove < 0) {
                kingSquare = 56;
            }
            int lowSquare = (kingSquare += 4) - 2;
            int highSquare = kingSquare + 3;
            for (int i = 0; i < otherMoves.length; ++i) {
                int target;
                if ((target = otherMoves[i] >> 8 & 0xff) >= lowSquare && target < highSquare) {
                    if (target >= kingSquare) {
                        kingsideAttacked = 1;
                    }
                    if (target <= kingSquare) {
                        queensideAttacked = 1;
                    }
                }
            }
            for (int i = 0; i < moves.length; ++i) {
                int type = moves[i] >> 16 & 0xff;
                if ((kingsideAttacked != 0 && type == 4) || (queensideAttacked != 0 && type == 8)) {
                    ++removed;
                    moves[i] = -1;
                }
            }
        }
        // With nothing rejected, the generated array is returned as it is. Otherwise the surviving
        // moves are packed into a new array of exact size, in their original order.
        if (removed == 0) {
            return moves;
        }

        int[] legal = new int[moves.length - removed];
        int n = 0;
        for (int i = 0; i < moves.length; ++i) {
            if (moves[i] != -1) {
                legal[n++] = moves[i];
            }
        }
        return legal;
    }

    /** Generates the capture moves for the current position, ordered by victim and attacker. */
    static final void fillCaptureMoves() {
        // Produces nothing once a king is gone. Moves are appended from the current moveCount, so
        // callers reset moveCount first.
        if (whiteKingSquare >= 0 && blackKingSquare >= 0) {
            if (sideToMove > 0) {
                for (int sq = 0; sq < 64; ++sq) {
                    byte piece;
                    if ((piece = board[sq]) > 0) {
                        if (piece == 1) {
                            addWhitePawnCaptures(sq);
                        }
                        else if (piece == 4) {
                            addWhiteRookCaptures(sq);
                        }
                        else if (piece == 3) {
                            addWhiteBishopCaptures(sq);
                        }
                        else if (piece == 2) {
                            addWhiteKnightCaptures(sq);
                        }
                        else if (piece == 5) {
                            addWhiteBishopCaptures(sq);
                            addWhiteRookCaptures(sq);
                        }
                    }
                }
                // En-passant captures: for white, a pawn on 33 + file (beside the target file,
                // rank 4) or on 31 + file takes onto 40 + file. 4259840 is flag 0x41 in bits
                // 16-23, meaning capture plus en passant. Each check guards the file so no wrap
                // occurs.
                if (enPassantFile != 10) {
                    if (enPassantFile < 7 && board[33 + enPassantFile] == 1) {
                        moveBuffer[moveCount++] = 33 + enPassantFile + (40 + enPassantFile << 8) + 4259840;
                    }
                    if (enPassantFile >= 1 && board[31 + enPassantFile] == 1) {
                        moveBuffer[moveCount++] = 31 + enPassantFile + (40 + enPassantFile << 8) + 4259840;
                    }
                }
                addWhiteKingCaptures(whiteKingSquare);
                // Exchange sort on the key (target piece << 4) + moving piece, where the variable
                // named from holds the target square. White's victims are negative, so ascending
                // order puts the largest victim first and, among equal victims, the smallest
                // attacker. A pawn taking a queen scores -80 + 1 = -79 and comes before a queen
                // taking a pawn at -16 + 5 = -11.
                for (int i = 0; i < moveCount; ++i) {
                    int move;
                    int from = (move = moveBuffer[i]) >> 8 & 0xff;
                    int score = (board[from] << 4) + board[move & 0xff];
                    for (int j = i + 1; j < moveCount; ++j) {
                        int other;
                        int otherFrom = (other = moveBuffer[j]) >> 8 & 0xff;
                        int otherScore;
                        if ((otherScore = (board[otherFrom] << 4) + board[other & 0xff]) < score) {
                            moveBuffer[j] = move;
                            moveBuffer[i] = other;
                            move = other;
                            score = otherScore;
                        }
                    }
                }
            }
            else {
                for (int sq = 63; sq >= 0; --sq) {
                    byte piece;
                    if ((piece = board[sq]) < 0) {
                        if (piece == -1) {
                            addBlackPawnCaptures(sq);
                        }
                        else if (piece == -4) {
                            addBlackRookCaptures(sq);
                        }
                        else if (piece == -3) {
                            addBlackBishopCaptures(sq);
                        }
                        else if (piece == -2) {
                            addBlackKnightCaptures(sq);
                        }
                        else if (piece == -5) {
                            addBlackBishopCaptures(sq);
                            addBlackRookCaptures(sq);
                        }
                    }
                }
                if (enPassantFile != 10) {
                    if (enPassantFile < 7 && board[25 + enPassantFile] == -1) {
                        moveBuffer[moveCount++] = 25 + enPassantFile + (16 + enPassantFile << 8) + 4259840;
                    }
                    if (enPassantFile >= 1 && board[23 + enPassantFile] == -1) {
                        moveBuffer[moveCount++] = 23 + enPassantFile + (16 + enPassantFile << 8) + 4259840;
                    }
                }
                addBlackKingCaptures(blackKingSquare);
                // Black uses descending order with the same key. Victims are positive and
                // attackers negative, so the largest victim comes first, and a pawn attacker (-1)
                // comes before a queen (-5).
                for (int i = 0; i < moveCount; ++i) {
                    int move;
                    int from = (move = moveBuffer[i]) >> 8 & 0xff;
                    int score = (board[from] << 4) + board[move & 0xff];
                    for (int j = i + 1; j < moveCount; ++j) {
                        int other;
                        int otherFrom = (other = moveBuffer[j]) >> 8 & 0xff;
                        int otherScore;
                        if ((otherScore = (board[otherFrom] << 4) + board[other & 0xff]) > score) {
                            moveBuffer[j] = move;
                            moveBuffer[i] = other;
                            move = other;
                            score = otherScore;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a fresh array copied from moveBuffer, so the result stays valid after later
     * generations overwrite the buffer. The shared noMoves array is returned when a king is
     * missing.
     */
    public static final int[] getCaptureMoves() {
        if (whiteKingSquare < 0 || blackKingSquare < 0) {
            return noMoves;
        }
        moveCount = 0;
        fillCaptureMoves();
        int[] moves = new int[moveCount];
        for (int i = 0; i < moveCount; ++i) {
            moves[i] = moveBuffer[i];
        }
        return moves;
    }

    /**
     * Captures come first, in the order fillCaptureMoves sorted them, then quiet moves, so
     * alphaBeta tries captures first. Moves that leave the own king attacked are not removed here.
     */
    public static final int[] getPseudoLegalMoves() {
        if (whiteKingSquare < 0 || blackKingSquare < 0) {
            return noMoves;
        }
        moveCount = 0;
        fillCaptureMoves();
        fillQuietMoves();
        int[] moves = new int[moveCount];
        for (int i = 0; i < moveCount; ++i) {
            moves[i] = moveBuffer[i];
        }
        return moves;
    }

    /** The main method to get the quiet moves for the current position. */
    public static final void fillQuietMoves() {
        // Castles are added first, then one generator per piece type. The board is scanned upward
        // for black and downward for white, which sets the order of quiet moves in the list.
        int unused = 0;
        if (sideToMove < 0) {
            if ((castlingRights & 4) != 0) {
                addBlackKingsideCastle();
            }
            if ((castlingRights & 8) != 0) {
                addBlackQueensideCastle();
            }
            for (int sq = 0; sq < 64; ++sq) {
                byte piece;
                if ((piece = board[sq]) < 0) {
                    if (piece == -1) {
                        addPawnPushes(sq);
                    }
                    else if (piece == -4) {
                        addRookMoves(sq);
                    }
                    else if (piece == -3) {
                        addBishopMoves(sq);
                    }
                    else if (piece == -2) {
                        addKnightQuietMoves(sq);
                    }
                    else if (piece == -6) {
                        addKingQuietMoves(sq);
                    }
                    else if (piece == -5) {
                        addQueenMoves(sq);
                    }
                }
            }
        } else {
            if ((castlingRights & 1) != 0) {
                addWhiteKingsideCastle();
            }
            if ((castlingRights & 2) != 0) {
                addWhiteQueensideCastle();
            }
            for (int sq = 63; sq >= 0; --sq) {
                byte piece;
                if ((piece = board[sq]) > 0) {
                    if (piece == 1) {
                        addPawnPushes(sq);
                    }
                    else if (piece == 6) {
                        addKingQuietMoves(sq);
                    }
                    else if (piece == 5) {
                        addQueenMoves(sq);
                    }
                    else if (piece == 4) {
                        addRookMoves(sq);
                    }
                    else if (piece == 3) {
                        addBishopMoves(sq);
                    }
                    else if (piece == 2) {
                        addKnightQuietMoves(sq);
                    }
                }
            }
        }
    }

    /*** Returns true if the king of the given side is attacked.  It is used both for
         verifying move legality and for detecting checkmate, and it shares the
         moveBuffer array with the move generators. ***/
    public static final boolean canCaptureKing(int side) {
        // Tests attacks by placing each piece kind on the king's square. The own side's capture
        // generators list the enemy pieces that piece could take, and a hit of the matching kind
        // means that enemy piece attacks the king. Pawns are checked directly on the two squares a
        // pawn attacks from: king + 7 and king + 9 for white, king - 9 and king - 7 for black.
        int savedCount = moveCount;
        if (side > 0) {
            int kingSq;
            int kingFile = (kingSq = whiteKingSquare) & 7;
            if (kingSq < 56) {
                if (kingFile > 0 && board[kingSq + 7] == -1) {
                    return true;
                }
                if (kingFile < 7 && board[kingSq + 9] == -1) {
                    return true;
                }
            }
            // Entries at and above savedCount are scratch; moveCount is reset before each probe
            // and before every return, so moves already in the buffer are kept.
            moveCount = savedCount;
            addWhiteKnightCaptures(kingSq);
            for (int i = savedCount; i < moveCount; ++i) {
                if (board[moveBuffer[i] >> 8 & 0xff] == -2) {
                    moveCount = savedCount;
                    return true;
                }
            }
            moveCount = savedCount;
            addWhiteRookCaptures(kingSq);
            for (int i = savedCount; i < moveCount; ++i) {
                byte piece;
                if ((piece = board[moveBuffer[i] >> 8 & 0xff]) == -4 || piece == -5) {
                    moveCount = savedCount;
                    return true;
                }
            }
            moveCount = savedCount;
            addWhiteBishopCaptures(kingSq);
            for (int i = savedCount; i < moveCount; ++i) {
                byte piece;
                if ((piece = board[moveBuffer[i] >> 8 & 0xff]) == -3 || piece == -5) {
                    moveCount = savedCount;
                    return true;
                }
            }
            moveCount = savedCount;
            addWhiteKingCaptures(kingSq);
            for (int i = savedCount; i < moveCount; ++i) {
                byte piece;
                if ((piece = board[moveBuffer[i] >> 8 & 0xff]) == -6) {
                    moveCount = savedCount;
                    return true;
                }
            }
            moveCount = savedCount;
        } else {
            int kingSq;
            int kingFile = (kingSq = blackKingSquare) & 7;
            if (kingSq >= 8) {
                if (kingFile > 0 && board[kingSq - 9] == 1) {
                    return true;
                }
                if (kingFile < 7 && board[kingSq - 7] == 1) {
                    return true;
                }
            }
            moveCount = savedCount;
            addBlackKnightCaptures(kingSq);
            for (int i = savedCount; i < moveCount; ++i) {
                if (board[moveBuffer[i] >> 8 & 0xff] == 2) {
                    moveCount = savedCount;
                    return true;
                }
            }
            moveCount = savedCount;
            addBlackRookCaptures(kingSq);
            for (int i = savedCount; i < moveCount; ++i) {
                byte piece;
                if ((piece = board[moveBuffer[i] >> 8 & 0xff]) == 4 || piece == 5) {
                    moveCount = savedCount;
                    return true;
                }
            }
            moveCount = savedCount;
            addBlackBishopCaptures(kingSq);
            for (int i = savedCount; i < moveCount; ++i) {
                byte piece;
                if ((piece = board[moveBuffer[i] >> 8 & 0xff]) == 3 || piece == 5) {
                    moveCount = savedCount;
                    return true;
                }
            }
            moveCount = savedCount;
            addBlackKingCaptures(kingSq);
            for (int i = savedCount; i < moveCount; ++i) {
                byte piece;
                if ((piece = board[moveBuffer[i] >> 8 & 0xff]) == 6) {
                    moveCount = savedCount;
                    return true;
                }
            }
            moveCount = savedCount;
        }
        return false;
    }

    /*** This checks the position for legal moves, insufficient material,
         the 50-move rule, and three repetitions. ***/
    public final static boolean isGameEnded(Move[] moves) {
        // Any draw condition or a lack of legal moves ends the game; getGameResult decides which
        // of them applies.
        if (isPawnlessEndgame() || halfMoveClock >= 100 || countRepetitions() >= 3) {
            return true;
        }
        if (moves.length == 0) {
            return true;
        }
        return false;
    }

    /*** True when neither side has pawns and both have little material left. ***/
    public final static boolean isPawnlessEndgame() {
        // A pawn total is 0 only when that side has no pawns, because every pawn square has a
        // positive table value. A piece total below 400 leaves room for one knight or bishop (at
        // most 340) but not a rook at 510, so positions where each side has at most one minor
        // piece count.
        if (whitePawnPos == 0 && blackPawnPos == 0 && whitePiecePos < 400 && blackPiecePos < 400) {
            return true;
        }
        return false;
    }

    /*** Determines the game result from the board situation: 1 means white has won,
         -1 means black has won, 0 means no result. ***/
    public final static int getGameResult(Move[] moves) {
        // A captured king decides first. Next, a side in check with no legal moves loses, so the
        // winner is -sideToMove. Every other case, including the drawn ones, returns 0.
        if (whiteKingSquare < 0) {
            return -1;
        }
        if (blackKingSquare < 0) {
            return 1;
        }
        if (canCaptureKing(sideToMove) && moves.length == 0) {
            return -sideToMove;
        }
        if (countRepetitions() >= 3 || halfMoveClock >= 100) {
            return 0;
        }
        return 0;
    }

    /** Starts the background thread if needed and asks it to search for a move. */
    public final void startThinking() {
        // Clears any pending stop and switches from pondering to searching. The run loop notices
        // thinkRequested when it next wakes from its 400 ms sleep. The thread is created only on
        // first use.
        searchRunning = true;
        stopRequested = false;
        thinkRequested = true;
        ponderRequested = false;
        if (searchThread == null) {
            searchThread = new Thread(this);
            searchThread.start();
        }
    }

    /** Chooses a move from the book, at random or by iterative deepening, and plays it. */
    public static final void searchBestMove() {
        // Only queen promotions are generated during this search. promoMinType goes back to 2 at
        // the end, so the root list again contains every promotion.
        promoMinType = 5;
        chosenMove = null;
        rootBestMove = -1;
        bestMoveCode = -1;
        int[] moves;
        // The book may set bestMoveCode, and a single legal move is taken without searching.
        chooseBookMove(moves = generateLegalMoves());
        if (moves.length == 1) {
            bestMoveCode = moves[0];
        }
        int searchedDepth = 0;
        bestLine = null;
        Move lastMove;
        // If the opponent's last move is one of the moves analysed while pondering, its stored
        // line and depth are reused. That line starts with the reply found for it, and the
        // iterations continue from the next depth.
        if (plyCount > 0 && bestMoveCode == -1 && rootMoves != null && (lastMove = getHistoryMove(plyCount - 1)) != null) {
            for (int i = 0; i < rootMoves.length; ++i) {
                if (rootLines[i] != null && rootMoves[i] == lastMove.pack()) {
                    bestLine = rootLines[i];
                    searchedDepth = rootMoveDepth[i];
                }
            }
        }
        int[] randomMoves;
        // At level 0 the mask is 2047, so a random legal move is chosen. >>> 8 makes the random
        // number non-negative before the modulo.
        if (skillMask >= 1024 && bestMoveCode == -1 && (randomMoves = generateLegalMoves()).length > 0) {
            bestMoveCode = randomMoves[(random.nextInt() >>> 8) % randomMoves.length];
        }
        if (bestMoveCode == -1) {
            if (bestLine != null) {
                rootBestMove = bestMoveCode = bestLine[0];
            }
            int span;
            // Each remaining iteration gets an equal share of progressTotal; for example, depths 1
            // to 4 from scratch with a total of 100 cover 0-25, 25-50, 50-75 and 75-100.
            if ((span = searchDepth - searchedDepth) < 1) {
                span = 1;
            }
            for (int depth = searchedDepth + 1; depth <= searchDepth; ++depth) {
                progressStart = (depth - (searchedDepth + 1)) * progressTotal / span;
                progressSpan = (depth - searchedDepth) * progressTotal / span - progressStart;
                // With no move known yet, the first iteration runs with aborting false, so a stop
                // request cannot make it return 0 and a move is always obtained.
                if (depth == searchedDepth + 1 && bestMoveCode == -1) {
                    aborting = false;
                }
                iterationScore = searchRoot(-100000000, 100000000, depth);
                // An iteration's move and line are kept unless a stop cut it short while aborting
                // was on; in that case the previous iteration's result stands.
                if (!stopRequested || !aborting) {
                    aborting = true;
                    chosenMove = new Move(rootBestMove & 0xff, rootBestMove >>> 8 & 0xff, rootBestMove >>> 16 & 0xff, rootBestMove >>> 24);
                    bestMoveCode = rootBestMove;
                    bestLine = principalLine;
                }
                if (stopRequested) {
                    break;
                }
            }
        }
        if (bestMoveCode != -1) {
            playMoveCode(bestMoveCode);
        }
        // Once the move is played, the pondered analysis belongs to an old position and is
        // dropped.
        rootMoves = null;
        updateOpeningName();
        promoMinType = 2;
        prepareRootMoves();
    }

    /**
     * Synchronized on the class, so two callers of stopThinking do not interleave. It sleeps in
     * 500 ms steps until the thread reports that neither analysis nor search is running, then
     * clears the stop flag for the next request. A think request the thread has not yet taken is
     * dropped with searchRunning, since no move will come for it.
     */
    public final static synchronized void stopThinking() {
        if (searchThread != null) {
            searchRunning &= !thinkRequested;
            ponderRequested = thinkRequested = false;
            stopRequested = true;
            while (analysisBusy || searchRunning) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
            }
            stopRequested = false;
        }
    }

    public final static int getSideToMove() {
        return sideToMove;
    }

    /**
     * Loops forever. A think request runs searchBestMove and publishes its move in bestMove;
     * otherwise a ponder request runs iterativeRootSearch with analysisBusy raised so that
     * stopThinking waits for it. Between requests the thread sleeps in 400 ms steps, and a stop
     * request holds it in the waiting loops until stopThinking clears the flag.
     */
    public final synchronized void run() {
        while (true) {
            if (!stopRequested && thinkRequested) {
                thinkRequested = false;
                searchBestMove();
                // When no move was found, bestMoveCode is -1, and the unsigned shifts pass 255 for
                // every field.
                bestMove = new Move(bestMoveCode & 0xff, bestMoveCode >>> 8 & 0xff, bestMoveCode >>> 16 & 0xff, bestMoveCode >>> 24);
            }
            while (stopRequested || (!thinkRequested && !ponderRequested)) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {}
            }
            if (!stopRequested) {
                if (!thinkRequested) {
                    if (ponderRequested) {
                        ponderRequested = false;
                        analysisBusy = true;
                        iterativeRootSearch();
                        analysisBusy = false;
                        // stopRequested is also cleared here, so a stop that ended the analysis
                        // does not block the next request.
                        stopRequested = false;
                    }
                }
            }
            while (stopRequested || (!thinkRequested && !ponderRequested)) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {}
            }
        }
    }

    /** Deepens the search of each root move in turn until a stop is requested,
        searching moves that fall far behind the best one less often. */
    public static final void iterativeRootSearch() {
        // rootMoves are the moves of the side to move while pondering, which is the opponent. Each
        // is played and the engine's reply is searched, so rootLines[i] begins with that reply.
        // The arrays are reused when they are large enough, and are reallocated with 32 spare
        // slots otherwise.
        rootMoves = generateLegalMoves();
        rootLines = new int[rootMoves.length][];
        if (rootMoveDepth == null || rootMoveDepth.length < rootMoves.length) {
            rootMoveDepth = new int[rootMoves.length + 32];
            rootMoveScores = new int[rootMoves.length + 32];
        } else {
            for (int i = 0; i < rootMoves.length; ++i) {
                rootMoveDepth[i] = 0;
                rootMoveScores[i] = 0;
            }
        }
        int bestScore = 0;
        for (int pass = 0; !stopRequested; ++pass) {
            for (int i = 0; i < rootMoves.length; ++i) {
                int prevScore = rootMoveScores[i];
                int passesSince = pass - rootMoveDepth[i];
                // Pass 0 searches every move. After that, a move is deepened only while its score
                // trails bestScore by less than 35 for each pass it has fallen behind. Example: at
                // pass 4 with depth 2, passesSince is 2, so the move is searched again if it
                // trails by less than 70.
                if (pass == 0 || (bestScore - prevScore < passesSince * 35)) {
                    // Setting bestLine makes alphaBeta try this move's previous line first.
                    if (rootLines[i] != null) {
                        bestLine = rootLines[i];
                    }
                    int depth = rootMoveDepth[i] + 1;
                    playMoveCode(rootMoves[i]);
                    rootBestMove = -1;
                    // searchRoot scores the position from the view of the side to move after this
                    // move, which is the opponent, so the sign is flipped. The window of ten
                    // million still contains every mate score.
                    int score = -searchRoot(-10000000, 10000000, depth);
                    unmakeMove(true);
                    // An aborted search returns 0 with a partial line, so its results are
                    // discarded and the move keeps its old depth.
                    if (!stopRequested) {
                        rootMoveScores[i] = score;
                        rootMoveDepth[i] = depth;
                        rootLines[i] = principalLine;
                    }
                }
            }
            // Exchange sort by descending score that swaps the four parallel arrays together;
            // bestScore then becomes the top score for the next pass.
            for (int i = 0; i < rootMoves.length; ++i) {
                for (int j = i + 1; j < rootMoves.length; ++j) {
                    if (rootMoveScores[i] < rootMoveScores[j]) {
                        int tmpScore = rootMoveScores[i];
                        rootMoveScores[i] = rootMoveScores[j];
                        rootMoveScores[j] = tmpScore;
                        int tmpMove = rootMoves[i];
                        rootMoves[i] = rootMoves[j];
                        rootMoves[j] = tmpMove;
                        int tmpDepth = rootMoveDepth[i];
                        rootMoveDepth[i] = rootMoveDepth[j];
                        rootMoveDepth[j] = tmpDepth;
                        int[] tmpLine = rootLines[i];
                        rootLines[i] = rootLines[j];
                        rootLines[j] = tmpLine;
                    }
                }
            }
            if (rootMoves.length > 0) {
                new Move(rootMoves[0] & 0xff, rootMoves[0] >>> 8 & 0xff, rootMoves[0] >>> 16 & 0xff, rootMoves[0] >>> 24);
                bestScore = rootMoveScores[0];
            }
        }
    }

        /**
         * Static evaluation of the current position from white's point of view
         * (positive is good for white).  It doesn't know about legal moves, so a
         * checkmated side may still get a high score.
         */
        public static final int evaluatePosition() {
            // A captured king decides the score. Adjusting by plyCount makes an earlier king
            // capture worth more than a later one.
            if (whiteKingSquare < 0) {
                return -100000 + plyCount;
            }
            if (blackKingSquare < 0) {
                return 100000 - plyCount;
            }
            int unused = 0;
            int whiteMaterial = whitePiecePos + whitePawnPos;
            int blackMaterial = blackPiecePos + blackPawnPos;
            final int whitePieces = whitePiecePos;
            final int blackPieces = blackPiecePos;
            int structure;
            // The base score is white's table sums minus black's, plus the pawn structure, plus 8
            // for the side to move.
            int score = (structure = whiteMaterial - blackMaterial + evaluatePawnStructure()) + (sideToMove << 3);
            // With more than 2000 in pieces, a rook on rank 0 or 1 of a file without its own pawns
            // gains 8 or 9. Black gets the mirrored term on ranks 7 and 6.
            if (totalMaterial > 2000) {
                int unusedFile = 0;
                for (int file = 0; file < 8; ++file) {
                    if (whitePawnMaxRank[file] == -1) {
                        if (board[file] == 4) {
                            score += 8;
                        }
                        if (board[file + 8] == 4) {
                            score += 9;
                        }
                    }
                    if (blackPawnMaxRank[file] == -1) {
                        if (board[56 + file] == -4) {
                            score -= 8;
                        }
                        if (board[48 + file] == -4) {
                            score -= 9;
                        }
                    }
                }
            }
            // A king on an edge file is moved one file inward here, so the three squares checked
            // below at offsets 7, 8 and 9 stay on the board and on adjacent files.
            int wk;
            if (((wk = whiteKingSquare) & 7) == 0) {
                ++wk;
            } else if ((wk & 7) == 7) {
                --wk;
            }
            int bk;
            if (((bk = blackKingSquare) & 7) == 0) {
                ++bk;
            } else if ((bk & 7) == 7) {
                --bk;
            }
            // Pawn shield: while the white king is on ranks 0 to 3, each own pawn on the three
            // squares in front adds blackPieces >> 8, and each pawn two ranks ahead adds
            // blackPieces >> 9. With 2000 in black pieces that is 7 and 3. Black is mirrored for
            // kings on ranks 4 to 7.
            for (int d = 7; d < 10; ++d) {
                if (wk < 32) {
                    if (board[wk + d] == 1) {
                        score += blackPieces >> 8;
                    }
                    if (board[wk + d + 8] == 1) {
                        score += blackPieces >> 9;
                    }
                }
                if (bk >= 32) {
                    if (board[bk - d] == -1) {
                        score -= whitePieces >> 8;
                    }
                    if (board[bk - d - 8] == -1) {
                        score -= whitePieces >> 9;
                    }
                }
            }
            // A large piece total rewards the enemy king for being far from its home rank.
            // Example: with white pieces at 1800 and the black king on rank 2, white gains (1000 *
            // 5) >> 8 = 19.
            if (whitePieces > 800) {
                score += (whitePieces - 800) * (7 - (blackKingSquare >> 3)) >> 8;
            }
            if (blackPieces > 800) {
                score -= (blackPieces - 800) * (whiteKingSquare >> 3) >> 8;
            }
            // Endgame terms when one side is much weaker, with sideBias naming that side. Kings
            // close together favour the stronger side by 8 per point of squareDistancePenalty.
            // Some short king distances add 16, and the weaker king near the edge adds 8 per
            // kingSafetyTable point above 10. Finally, evalMobilityPenalty scores the stronger
            // side's pieces. Example with sideBias -1: a black king in a corner (22) adds (22 -
            // 10) * 8 = 96 for white.
            if (sideBias != 0) {
                int kingSqForBias = blackKingSquare;
                int unusedBias = 0;
                if (sideBias == 1) {
                    kingSqForBias = whiteKingSquare;
                }
                int biasScore = score - (sideBias * squareDistancePenalty(whiteKingSquare, blackKingSquare) << 3);
                int fileDiff = (blackKingSquare & 7) - (whiteKingSquare & 7);
                int rankDiff = (blackKingSquare >> 3) - (whiteKingSquare >> 3);
                if (fileDiff < 0) {
                    fileDiff = -fileDiff;
                }
                if (rankDiff < 0) {
                    rankDiff = -rankDiff;
                }
                int sqDiff;
                if ((sqDiff = blackKingSquare - whiteKingSquare) < 0) {
                    sqDiff = -sqDiff;
                }
                // With the weaker side to move, kings a knight's jump apart count. With the
                // stronger side to move, kings two ranks apart on one file (square difference 16),
                // or two files and two ranks apart, count. In every case sideBias << 4 is
                // subtracted, which is 16 in favour of the stronger side.
                if (sideToMove == sideBias) {
                    if ((fileDiff == 2 && rankDiff == 1) || (fileDiff == 1 && rankDiff == 2)) {
                        biasScore -= sideBias << 4;
                    }
                } else {
                    int knightFlag;
                    if ((knightFlag = (sqDiff == 16) || (rankDiff == 2 && fileDiff == 2) ? 1 : 0) != 0) {
                        biasScore -= sideBias << 4;
                    }
                }
                if (kingSqForBias >= 0) {
                    biasScore -= sideBias * (kingSafetyTable[kingSqForBias] - 10) << 3;
                }
                score = biasScore + evalMobilityPenalty(-sideBias);
            }
            // In the late endgame each king loses its kingSafetyTable value minus 10, so a
            // centralised king is worth 10 and a cornered one costs 12.
            if (totalMaterial < 1200) {
                int adjusted;
                score = (adjusted = score - (kingSafetyTable[whiteKingSquare] - 10)) + (kingSafetyTable[blackKingSquare] - 10);
            }
            int phase;
            // Scaling factor in 256ths that grows as material disappears. With 7900 material in
            // total, (7900 + 64) >> 7 = 62 gives 268, and the factor never drops below 200. Near
            // the 50-move limit it shrinks: at clock 96 a factor of 300 becomes (300 * 4 + 4) >> 3
            // = 150, and above 100 the score becomes 0.
            if ((phase = 330 - (whiteMaterial + blackMaterial + 64 >> 7)) < 200) {
                phase = 200;
            }
            if (halfMoveClock > 92) {
                if (halfMoveClock > 100) {
                    phase = 0;
                } else {
                    phase = phase * (100 - halfMoveClock) + 4 >> 3;
                }
            }
            int product;
            // Applies the factor with rounding by adding 128 before the shift by 8.
            int result = (product = score * phase) + 128 >> 8;
            // With more than 2500 in pieces, opening terms apply. A d- or e-pawn still on its
            // start square with the square in front occupied costs 10. The castling and
            // pawn-shield values below are added for white and subtracted for black, together with
            // castleBonus.
            if (totalMaterial > 2500) {
                if (board[11] == 1 && board[19] != 0) {
                    result -= 10;
                }
                if (board[12] == 1 && board[20] != 0) {
                    result -= 10;
                }
                if (board[51] == -1 && board[43] != 0) {
                    result += 10;
                }
                if (board[52] == -1 && board[44] != 0) {
                    result += 10;
                }
                int withCastle = result + castleBonus;
                int whiteKingSide = 0;
                int whiteQueenSide = 0;
                // Castling value per wing. A kept right adds 20 for the short side and 10 or 12
                // for the long side, plus points for each empty square between king and rook. The
                // pawns in front of that wing add 8 each while the right lasts or the king already
                // stands there. Example: right kept, f1 and g1 empty, and pawns on f2, g2 and h2
                // give 20 + 12 + 24 = 56.
                if ((castlingRights & 1) != 0) {
                    whiteKingSide += 20;
                    if (board[5] == 0) {
                        whiteKingSide += 6;
                    }
                    if (board[6] == 0) {
                        whiteKingSide += 6;
                    }
                }
                if ((castlingRights & 1) != 0 || whiteKingSquare == 6 || whiteKingSquare == 7) {
                    if (board[13] == 1) {
                        whiteKingSide += 8;
                    }
                    if (board[14] == 1 || (board[14] == 3 && board[22] == 1)) {
                        whiteKingSide += 8;
                    }
                    if (board[15] == 1 || (board[14] == 1 && board[23] == 1)) {
                        whiteKingSide += 8;
                    }
                }
                if ((castlingRights & 2) != 0) {
                    whiteQueenSide += 10;
                    if (board[1] == 0) {
                        whiteQueenSide += 4;
                    }
                    if (board[2] == 0) {
                        whiteQueenSide += 4;
                    }
                    if (board[3] == 0) {
                        whiteQueenSide += 4;
                    }
                }
                if ((castlingRights & 2) != 0 || whiteKingSquare < 4) {
                    if (board[8] == 1 || board[16] == 1) {
                        whiteQueenSide += 8;
                    }
                    if (board[9] == 1) {
                        whiteQueenSide += 8;
                    }
                    if (board[10] == 1) {
                        whiteQueenSide += 8;
                    }
                }
                // Each colour counts its better wing fully and the other partly: the larger of
                // queen side plus half the king side, and king side plus a quarter of the queen
                // side. With king side 56 and queen side 40 this is max(40 + 28, 56 + 10) = 68.
                int whiteSafeA = whiteQueenSide + (whiteKingSide >> 1);
                int whiteSafeB;
                if ((whiteSafeB = whiteKingSide + (whiteQueenSide >> 2)) > whiteSafeA) {
                    whiteSafeA = whiteSafeB;
                }
                int whiteSafety = withCastle + whiteSafeA;
                int blackKingSide = 0;
                int blackQueenSide = 0;
                if ((castlingRights & 4) != 0) {
                    blackKingSide += 20;
                    if (board[61] == 0) {
                        blackKingSide += 6;
                    }
                    if (board[62] == 0) {
                        blackKingSide += 6;
                    }
                }
                if ((castlingRights & 4) != 0 || blackKingSquare >= 62) {
                    if (board[53] == -1) {
                        blackKingSide += 8;
                    }
                    if (board[54] == -1 || (board[54] == -3 && board[46] == -1)) {
                        blackKingSide += 8;
                    }
                    if (board[55] == -1 || (board[54] == -1 && board[47] == -1)) {
                        blackKingSide += 8;
                    }
                }
                if ((castlingRights & 8) != 0) {
                    blackQueenSide += 12;
                    if (board[57] == 0) {
                        blackQueenSide += 4;
                    }
                    if (board[58] == 0) {
                        blackQueenSide += 4;
                    }
                    if (board[59] == 0) {
                        blackQueenSide += 4;
                    }
                }
                if ((castlingRights & 8) != 0 || (blackKingSquare < 60 && blackKingSquare >= 56)) {
                    if (board[48] == -1 || board[40] == -1) {
                        blackQueenSide += 8;
                    }
                    if (board[49] == -1) {
                        blackQueenSide += 8;
                    }
                    if (board[50] == -1) {
                        blackQueenSide += 8;
                    }
                }
                int blackSafeA = blackQueenSide + (blackKingSide >> 1);
                int blackSafeB;
                if ((blackSafeB = blackKingSide + (blackQueenSide >> 2)) > blackSafeA) {
                    blackSafeA = blackSafeB;
                }
                // result now also includes castleBonus and white's castling value minus black's.
                result = whiteSafety - blackSafeA;
            }
            // Penalises a piece stepping back to where it came from. Each of the four earlier
            // moves by the side that just moved (3, 5, 7 and 9 plies back) is compared with its
            // last move; a reversed pair costs 15, 13, 11 or 9, older being cheaper. The penalty
            // is signed by sideToMove, which is now the other side. Example: white Ng1-f3 three
            // plies ago and Nf3-g1 last, with black to move, lowers the result by 15.
            if (plyCount >= 10) {
                int prevMove = moveHistory[plyCount - 1 >>> 8][plyCount - 1 & 0xff];
                for (int k = 0; k < 8; k += 2) {
                    int olderMove;
                    if ((((olderMove = moveHistory[plyCount - 3 - k >>> 8][plyCount - 3 - k & 0xff]) >> 8 & 0xff) == (prevMove & 0xff)) && ((olderMove & 0xff) == (prevMove >> 8 & 0xff))) {
                        result += (15 - k) * sideToMove;
                    }
                }
            }
            int finalScore;
            // The root noise is added last, after all scaling, so the phase factor does not change
            // it.
            lastEval = (finalScore = result + randomNoise);
            return finalScore;
        }

        /**
         * Endgame placement term for the given side, positive when good for white.
         * Rooks count by their distance to the own king's lines, their nearness to
         * the enemy king and edge squares; knights, bishops and the king are
         * penalised on edge squares.
         *
         * @param side The side (-1 or 1) whose pieces are scored.
         * @return The placement score.
         */
        public static final int evalMobilityPenalty(int side) {
            // For a white rook: the smaller of its file and rank distance to the white king,
            // capped at 3, adds 8 per step. 8 times diagonalDistance to the black king adds more
            // the nearer the rook is to sharing a line with it. Rank 0 or 7 adds 9, and an edge
            // file adds another 9. Example: rook on 7 with kings on 4 and 60 gives 0 + 8 * (4 - 3)
            // + 9 + 9 = 26.
            int penalty = 0;
            if (side > 0) {
                int blackKing = blackKingSquare;
                for (int sq = 63; sq >= 0; --sq) {
                    byte piece;
                    if ((piece = board[sq]) > 0) {
                        if (piece == 4) {
                            int fileDist = (whiteKingSquare & 7) - (sq & 7);
                            int rankDist = (whiteKingSquare >> 3) - (sq >> 3);
                            if (fileDist < 0) {
                                fileDist = -fileDist;
                            }
                            if (rankDist < 0) {
                                rankDist = -rankDist;
                            }
                            if (fileDist < rankDist) {
                                rankDist = fileDist;
                            }
                            if (rankDist > 3) {
                                rankDist = 3;
                            }
                            int mobility;
                            penalty = (mobility = penalty + (rankDist << 3)) + (diagonalDistance(sq, blackKing) << 3);
                            if (((sq + 8) & 63) < 16) {
                                penalty += 9;
                            }
                            if (((sq + 1) & 7) < 2) {
                                penalty += 9;
                            }
                        } else if (piece == 2 || piece == 3 || piece == 6) {
                            penalty -= kingSafetyTable[sq];
                        }
                    }
                }
            } else {
                int whiteKing = whiteKingSquare;
                for (int sq = 63; sq >= 0; --sq) {
                    byte piece;
                    if ((piece = board[sq]) < 0) {
                        if (piece == -4) {
                            int fileDist = (blackKingSquare & 7) - (sq & 7);
                            int rankDist = (blackKingSquare >> 3) - (sq >> 3);
                            if (fileDist < 0) {
                                fileDist = -fileDist;
                            }
                            if (rankDist < 0) {
                                rankDist = -rankDist;
                            }
                            if (fileDist < rankDist) {
                                rankDist = fileDist;
                            }
                            if (rankDist > 3) {
                                rankDist = 3;
                            }
                            int mobility;
                            // Black's rooks score the same terms with the opposite sign, but the
                            // edge test is isAdvancedSquare, which counts once even in a corner.
                            penalty = (mobility = penalty - (rankDist << 3)) - (diagonalDistance(sq, whiteKing) << 3);
                            if (isAdvancedSquare(sq)) {
                                penalty -= 9;
                            }
                        } else if (piece == -2 || piece == -3 || piece == -6) {
                            penalty += kingSafetyTable[sq];
                        }
                    }
                }
            }
            return penalty;
        }

        /**
         * Nearness of two squares: 4 minus the file distance, the rank distance
         * and the smaller of the two.
         *
         * @param sqA The first square (0 to 63).
         * @param sqB The second square (0 to 63).
         * @return 4 for the same square, less the further apart they are.
         */
        public static final int squareDistancePenalty(int sqA, int sqB) {
            // Example: squares 0 and 63 give 4 - 7 - 7 - 7 = -17, and diagonal neighbours give 4 -
            // 1 - 1 - 1 = 1. The result falls from 4 for the same square as the squares move
            // apart.
            int fileDist = (sqA & 7) - (sqB & 7);
            int rankDist = (sqA >> 3) - (sqB >> 3);
            if (fileDist < 0) {
                fileDist = -fileDist;
            }
            if (rankDist < 0) {
                rankDist = -rankDist;
            }
            int minDist = fileDist;
            if (fileDist > rankDist) {
                minDist = rankDist;
            }
            return 4 - fileDist - rankDist - minDist;
        }

        /**
         * 4 minus the smaller of the file and rank distances of two squares.
         *
         * @param sqA The first square (0 to 63).
         * @param sqB The second square (0 to 63).
         * @return A value of at most 4.
         */
        public static final int diagonalDistance(int sqA, int sqB) {
            // Only the smaller distance matters, so two squares on one rank or file give 4 however
            // far apart they are. Squares 0 and 63 give 4 - 7 = -3, so the value can be negative.
            int fileDist = (sqA & 7) - (sqB & 7);
            int rankDist = (sqA >> 3) - (sqB >> 3);
            if (fileDist < 0) {
                fileDist = -fileDist;
            }
            if (rankDist < 0) {
                rankDist = -rankDist;
            }
            int minDist = fileDist;
            if (fileDist > rankDist) {
                minDist = rankDist;
            }
            return 4 - minDist;
        }

    /*** Saves the board setup to check for repeatedly played positions. ***/
    public static final void saveState() {
        // Saves everything that unmakeMove(false) changes but does not restore: the board, king
        // squares, totals, rights, clock and cache. sideToMove and plyCount are not saved, so
        // callers keep track of them.
        for (int sq = 63; sq >= 0; --sq) {
            backupBoard[sq] = board[sq];
        }
        savedEvalScore = evalScore;
        savedBlackKingSquare = blackKingSquare;
        savedWhiteKingSquare = whiteKingSquare;
        savedCastleBonus = castleBonus;
        savedCastlingRights = castlingRights;
        savedEnPassantFile = enPassantFile;
        savedWhitePawnPos = whitePawnPos;
        savedBlackPawnPos = blackPawnPos;
        savedWhitePiecePos = whitePiecePos;
        savedBlackPiecePos = blackPiecePos;
        savedHalfMoveClock = halfMoveClock;
    }

    /*** Restores the saved position. ***/
    public static final void restoreState() {
        for (int sq = 63; sq >= 0; --sq) {
            board[sq] = backupBoard[sq];
        }
        evalScore = savedEvalScore;
        blackKingSquare = savedBlackKingSquare;
        whiteKingSquare = savedWhiteKingSquare;
        castleBonus = savedCastleBonus;
        castlingRights = savedCastlingRights;
        enPassantFile = savedEnPassantFile;
        whitePawnPos = savedWhitePawnPos;
        blackPawnPos = savedBlackPawnPos;
        whitePiecePos = savedWhitePiecePos;
        blackPiecePos = savedBlackPiecePos;
        halfMoveClock = savedHalfMoveClock;
    }

    /*** True if the board equals the saved position. ***/
    public static final boolean isRepeatedPosition() {
        // Compares the board against backupBoard, which countRepetitions filled from the current
        // position. sideToMove is not compared, because the caller only tests positions an even
        // number of plies back.
        for (int sq = 63; sq >= 0; --sq) {
            if (backupBoard[sq] != board[sq]) {
                return false;
            }
        }
        if (savedCastlingRights == castlingRights && savedEnPassantFile == enPassantFile) {
            return true;
        }
        return false;
    }

    /*** True if the pieces of the side to move stand as in the saved position. ***/
    public static final boolean isRepeatedForSide() {
        // A square counts only if either board has a piece of the side to move there, so changes
        // among the other side's pieces are ignored.
        for (int sq = 0; sq < 64; ++sq) {
            if ((backupBoard[sq] * sideToMove > 0 || board[sq] * sideToMove > 0) && backupBoard[sq] != board[sq]) {
                return false;
            }
        }
        if (savedCastlingRights == castlingRights && savedEnPassantFile == enPassantFile) {
            return true;
        }
        return false;
    }

    /*** Counts how often the current position occurred since the last capture or
         pawn move, by taking moves back two at a time. ***/
    public static final int countRepetitions() {
        // Walks back through the history with unmakeMove(false), which skips the totals, and
        // restores everything with restoreState at the end. The first comparison is four plies
        // back, then every second ply down to stopPly, the ply before the last capture or pawn
        // move. The number of unmakes is always even, so sideToMove ends where it started.
        if (plyCount < 4) {
            return 1;
        }
        int savedPly = plyCount;
        saveState();
        int repeats = 1;
        int stopPly;
        if ((stopPly = (plyCount - halfMoveClock) - 1) < 0) {
            stopPly = 0;
        }
        unmakeMove(false);
        unmakeMove(false);
        unmakeMove(false);
        unmakeMove(false);
        // Example: with plyCount 30 and halfMoveClock 6, stopPly is 23, so after the four unmakes
        // the positions at plies 26 and 24 are compared. The plyCount > 1 guard keeps the walk
        // from going below the start of the game.
        for (int scanPly = plyCount; scanPly >= stopPly; scanPly -= 2) {
            if (isRepeatedPosition()) {
                ++repeats;
            }
            if (plyCount > 1) {
                unmakeMove(false);
                unmakeMove(false);
            }
        }
        // restoreState puts back the board and totals, and plyCount is reset by hand. The
        // moveHistory and undoInfo entries were only read, so nothing has to be replayed.
        restoreState();
        plyCount = savedPly;
        return repeats;
    }

    /*** Like countRepetitions, but compares only the pieces of the side to move. ***/
    public static final int countRepetitionsForSide() {
        // Starts three plies back, so after the first unmakes sideToMove is the side that made the
        // last move. The comparison then asks whether that side's pieces stand as they did 3, 5, 7
        // and more plies earlier.
        if (plyCount < 3) {
            return 1;
        }
        int savedPly = plyCount;
        saveState();
        int repeats = 1;
        int stopPly;
        if ((stopPly = (plyCount - halfMoveClock) - 1) < 0) {
            stopPly = 0;
        }
        unmakeMove(false);
        unmakeMove(false);
        unmakeMove(false);
        for (int scanPly = plyCount; scanPly >= stopPly; scanPly -= 2) {
            if (isRepeatedForSide()) {
                ++repeats;
            }
            if (plyCount > 1) {
                unmakeMove(false);
                unmakeMove(false);
            }
        }
        // The odd number of unmakes leaves sideToMove flipped. It is turned back here because
        // restoreState does not touch it.
        sideToMove = -sideToMove;
        restoreState();
        plyCount = savedPly;
        return repeats;
    }

    /*** This is the quiescence search, which only attempts captures. ***/
    public static final int quiescenceSearch(int alpha, int beta, int depth) {
        int standPat;
        // Stand pat: the static score from the mover's view is a lower bound, because the side to
        // move may decline every capture. A score at or above beta cuts off at once.
        if ((standPat = evaluatePosition() * sideToMove) > alpha) {
            alpha = standPat;
            if (standPat >= beta) {
                return alpha;
            }
        }
        int[] moves;
        // Captures arrive sorted by victim and attacker. depth is only passed down, so the
        // recursion ends when no captures remain or a cutoff occurs.
        if ((moves = getCaptureMoves()).length == 0) {
            return alpha;
        }
        for (int i = 0; i < moves.length; ++i) {
            int move;
            playMoveCode((move = moves[i]));
            // After the capture, a missing king of the new side to move means the capture took
            // that king. The mover wins, scored higher the earlier the ply, and mateHorizon keeps
            // the earliest such ply.
            if (sideToMove > 0) {
                if (whiteKingSquare < 0) {
                    if (mateHorizon > plyCount) {
                        mateHorizon = plyCount;
                    }
                    unmakeMove(true);
                    return 100000 - plyCount;
                }
            }
            else if (blackKingSquare < 0) {
                if (mateHorizon > plyCount) {
                    mateHorizon = plyCount;
                }
                unmakeMove(true);
                return 100000 - plyCount;
            }
            int score = -quiescenceSearch(-beta, -alpha, depth - 1);
            unmakeMove(true);
            if (alpha < score) {
                alpha = score;
                if (score >= beta) {
                    break;
                }
            }
        }
        // An aborted search returns 0; callers test the same flags and discard it.
        if (stopRequested && aborting) {
            return 0;
        }
        return alpha;
    }

        /**
         * Sets up the search state (material balance, mate horizon, root ply) and
         * runs the alpha-beta search from the current position, one or three plies
         * deeper when little material is left.
         */
        public static final int searchRoot(int alpha, int beta, int depth) {
            // alphaBeta indexes bestLine to find its preferred move, so an empty line is used when
            // none is known.
            if (bestLine == null) {
                bestLine = noMoves;
            }
            sideBias = 0;
            // Example: white pieces at 1200 against black at 600 give sideBias -1, marking black
            // as the weaker side for evaluation.
            if (whitePiecePos > blackPiecePos + 160 && blackPiecePos < 700) {
                sideBias = -1;
            } else if (blackPiecePos > whitePiecePos + 160 && whitePiecePos < 700) {
                sideBias = 1;
            }
            // The search depth grows by one when pieces total under 800, and by three in all when
            // they total under 200.
            totalMaterial = whitePiecePos + blackPiecePos;
            mateHorizon = plyCount + 99;
            rootPly = plyCount;
            if (totalMaterial < 800) {
                ++depth;
            }
            if (totalMaterial < 200) {
                depth += 2;
            }
            return alphaBeta(alpha, beta, depth, true);
        }

    /*** Negamax search with alpha-beta pruning.  The best line is left in
         principalLine and the best move in rootBestMove. ***/
    public static final int alphaBeta(int alpha, int beta, int depth, boolean allowRoot) {
        Object unusedObj = null;
        int unusedCount = 0;
        // principalLine is cleared on entry, so a parent sees null, and fills the rest of its line
        // with -1, when this node returns without finishing its move loop.
        principalLine = null;
        if (stopRequested && aborting) {
            return 0;
        }
        int bestMoveFound = -1;
        int repetitions = 0;
        int unusedCount2 = 0;
        int quietScore = 0;
        // Repetitions are counted only at nodes that search moves; with searchDepth 1 the
        // side-only test is used.
        if (depth < 1) {
            quietScore = quiescenceSearch(alpha, beta, depth);
        }
        else if (searchDepth == 1) {
            repetitions = countRepetitionsForSide();
        }
        else {
            repetitions = countRepetitions();
        }
        // A drawish node is still searched, but its result is replaced by 30 at the end.
        boolean drawish = repetitions >= 2;
        if (depth <= 0) {
            if (drawish && quietScore < 30) {
                return 30;
            }
            return quietScore;
        }
        int unusedPly = 0;
        // pv holds up to 48 plies of this node's line: its best move followed by the child's line.
        int[] pv = new int[48];
        int childDepth = depth - 1;
        // Filling the pawn-structure cache here lets the children reuse it through evalScore until
        // a pawn or king move resets it.
        if (depth > 1 && whiteKingSquare >= 0 && blackKingSquare >= 0) {
            evaluatePawnStructure();
        }
        int[] moves;
        int currentDepth;
        // Within the first three plies only legal moves are generated. Deeper down, pseudo-legal
        // moves are used, and a move that leaves the king attacked is refuted by the king capture
        // it allows one ply later.
        if ((currentDepth = plyCount - rootPly) < 3) {
            moves = generateLegalMoves();
        }
        else {
            moves = getPseudoLegalMoves();
        }
        // With no moves, a missing own king or a king in check is mate, scored worse the earlier
        // it happens; otherwise it is stalemate and scores 0.
        if (moves.length == 0) {
            if (sideToMove > 0 && whiteKingSquare < 0 || sideToMove < 0 && blackKingSquare < 0) {
                if (mateHorizon > plyCount) {
                    mateHorizon = plyCount;
                }
                return -100000 + plyCount;
            }
            if (canCaptureKing(sideToMove)) {
                return -100000 + plyCount;
            }
            return 0;
        }
        // A single reply is searched without reducing the depth.
        if (moves.length == 1) {
            childDepth = depth;
        }
        int mateReplies = 0;
        // Search the move of the previous best line first.
        if (allowRoot && currentDepth < bestLine.length) {
            // bestLine[currentDepth] is the move the stored line plays at this distance from the
            // root. If it was generated, the moves before it shift up one place so it is searched
            // first, and the others keep their order. allowRoot stays true only along the path of
            // first moves, so the stored line is followed only while the search stays on it.
            int preferred = bestLine[currentDepth];
            for (int m = 0; m < moves.length; ++m) {
                if (moves[m] == preferred) {
                    for (int n = m - 1; n >= 0; --n) {
                        moves[n + 1] = moves[n];
                    }
                    moves[0] = preferred;
                    break;
                }
            }
        }
        for (int m = 0; m < moves.length && alpha < beta; ++m) {
            int move = moves[m];
            // At the root each move gets its own noise, computed from the seeds, plyCount and its
            // index m and masked by skillMask; with mask 3 it is 0 to 3. The noise is then added
            // to every evaluation below that move.
            if (plyCount == rootPly) {
                randomNoise = ((plyCount + m) * hashSeed1 + m * hashSeed2 + plyCount * hashSeed3) & skillMask;
            }
            playMoveCode(move);
            // A move that takes the king ends this node with a win for the mover. This is how an
            // opponent's pseudo-legal move that left its king attacked gets refuted.
            if (sideToMove > 0) {
                if (whiteKingSquare < 0) {
                    if (mateHorizon > plyCount) {
                        mateHorizon = plyCount;
                    }
                    unmakeMove(true);
                    return 100000 - plyCount;
                }
            }
            else if (blackKingSquare < 0) {
                if (mateHorizon > plyCount) {
                    mateHorizon = plyCount;
                }
                unmakeMove(true);
                return 100000 - plyCount;
            }
            // mateHorizon is set two plies past the current plyCount, which already counts this
            // move. If the child finds a reply that takes our king, it lowers mateHorizon to that
            // reply's ply, which is plyCount + 1 here. Example: a node at ply 10 plays, so
            // plyCount is 11 and mateHorizon 13; a king capture at ply 12 sets it to 12, and the
            // move is counted in mateReplies.
            int savedMateHorizon = mateHorizon;
            mateHorizon = plyCount + 2;
            int nextDepth = childDepth;
            // Extensions near the root: within the first two plies, a move whose flags are exactly
            // 1 (a capture) is searched one ply deeper. Within five plies, so is a move that
            // leaves the opponent's king attacked.
            if (currentDepth < 2) {
                if (sideToMove > 0 && blackPawnPos < 300 && blackPiecePos < 700) {
                    if (board[move >> 8 & 0xff] == 1) {
                        nextDepth = depth;
                    }
                }
                else if (sideToMove < 0 && whitePawnPos < 300 && whitePiecePos < 700 && board[move >> 8 & 0xff] == -1) {
                    nextDepth = depth;
                }
                if ((move >> 16 & 0xff) == 1) {
                    nextDepth = depth;
                }
            }
            if (nextDepth != depth && currentDepth < 5 && canCaptureKing(sideToMove)) {
                nextDepth = depth;
            }
            // Negamax: the child scores from the opponent's view, so the window and the result are
            // negated. Only the first move keeps following the stored line.
            int childScore = -alphaBeta(-beta, -alpha, nextDepth, (m == 0 && allowRoot));
            if (mateHorizon == plyCount + 1) {
                ++mateReplies;
            }
            mateHorizon = savedMateHorizon;
            unmakeMove(true);
            // A stop while aborting returns 0 before alpha or the line are touched.
            if (stopRequested && aborting) {
                return 0;
            }
            // A new best move copies the child's line behind it; a null child line, from a node
            // that returned early, fills the rest with -1.
            if (childScore > alpha) {
                alpha = childScore;
                bestMoveFound = move;
                pv[0] = move;
                int pvLength = pv.length;
                for (int i = 1; i < pvLength; ++i) {
                    if (principalLine == null) {
                        pv[i] = -1;
                    }
                    else {
                        pv[i] = principalLine[i - 1];
                    }
                }
            }
        }
        // If every move let the king be taken at once, it is checkmate when the king is attacked
        // now and stalemate otherwise.
        if (mateReplies == moves.length) {
            if (canCaptureKing(sideToMove)) {
                return -100000 + plyCount;
            }
            return 0;
        }
        // Every node that reaches this point overwrites rootBestMove and principalLine; the root
        // writes last.
        rootBestMove = bestMoveFound;
        principalLine = pv;
        if (plyCount == rootPly) {
            principalLine[0] = rootBestMove;
        }
        // A position already seen in the game is scored 30, whatever the search found.
        if (drawish) {
            return 30;
        }
        return alpha;
    }

    private final static boolean isAdvancedSquare(int sq) {
        // True on rank 0 or 7, or on file 0 or 7, where (sq + 1) & 7 is 1 or 0.
        if ((sq < 8 || sq >= 56) || (((sq + 1) & 7) < 2)) {
            return true;
        }
        return false;
    }

    public static final void newGame() {
        // The seeds are shifted down to 24 bits and ORed with fixed bits, so none of them is ever
        // zero.
        hashSeed1 = (random.nextInt() >>> 8) | 17;
        hashSeed2 = (random.nextInt() >>> 8) | 260;
        hashSeed3 = (random.nextInt() >>> 8) | 1026;
        evalScore = 30000;
        // Any running search is stopped before the board is reset, because the thread reads the
        // same static state.
        stopThinking();
        chosenMove = null;
        rootMoves = null;
        enPassantFile = 10;
        castleBonus = 0;
        plyCount = (halfMoveClock = 0);
        sideToMove = 1;
        // Clears every square while filling ranks 1 and 6 with pawns. A pawn square cleared in one
        // iteration is refilled in that same iteration, so every pawn survives the loop.
        for (int sq = 63; sq >= 0; --sq) {
            board[sq] = 0;
            board[8 + (sq & 7)] = 1;
            board[48 + (sq & 7)] = -1;
        }
        board[7] = board[0] = 4;
        board[6] = board[1] = 2;
        board[5] = board[2] = 3;
        board[3] = 5;
        board[4] = 6;
        board[63] = board[56] = -4;
        board[62] = board[57] = -2;
        board[61] = board[58] = -3;
        board[59] = -5;
        board[60] = -6;
        // All four castling bits are set. The derived state is then rebuilt from the board in
        // order: kings, totals, kingFileBonus, pawn ranks per file and the root move list.
        castlingRights = 15;
        findKings();
        recountMaterial();
        updateKingFileBonus();
        for (int file = 0; file < 8; ++file) {
            updateFilePawns(file);
        }
        prepareRootMoves();
    }

    /*** Recomputes the piece material counts. ***/
    public static final void recountMaterial() {
        // Rebuilds the four totals from the board, using the same values that playMoveCode adds
        // and subtracts; kings add nothing.
        whitePawnPos = 0;
        blackPawnPos = 0;
        whitePiecePos = 0;
        blackPiecePos = 0;
        for (int sq = 0; sq < 64; ++sq) {
            byte piece;
            if ((piece = board[sq]) != 0) {
                if (piece > 0) {
                    if (piece == 1) {
                        whitePawnPos +=  whitePawnTable[sq];
                    }
                    else if (piece == 2) {
                        whitePiecePos +=  knightTable[sq];
                    }
                    else if (piece == 3) {
                        whitePiecePos +=  whiteBishopTable[sq];
                    }
                    else if (piece == 4) {
                        whitePiecePos +=  510;
                    }
                    else if (piece == 5) {
                        whitePiecePos +=  960;
                    }
                } else {
                    if (piece == -1) {
                        blackPawnPos +=  blackPawnTable[sq];
                    } else if (piece == -2) {
                        blackPiecePos +=  knightTable[sq];
                    } else if (piece == -3) {
                        blackPiecePos +=  blackBishopTable[sq];
                    } else if (piece == -4) {
                        blackPiecePos +=  510;
                    } else if (piece == -5) {
                        blackPiecePos +=  960;
                    }
                }
            }
        }
    }

    /*** Takes back a single move. ***/
    public static final void undoMove() {
        // Does nothing at the start of the game. Otherwise the pondered analysis and the chosen
        // move are dropped, because they belong to the later position.
        if (plyCount == 0) {
            return;
        }
        rootMoves = null;
        chosenMove = null;
        unmakeMove(true);
        prepareRootMoves();
    }

    /*** Drops the move of the finished search, so that it is not drawn again. ***/
    public static final void clearSearchState() {
        chosenMove = null;
    }

    /*** Per-file bonus from the distances to both kings' files. ***/
    public static final void updateKingFileBonus() {
        // Each king's file is clamped to 2 to 5. Every file then gets (totalMaterial - 700) times
        // the difference of its distances to the two kings, shifted right by 10. Example:
        // totalMaterial 3000 with the white king on file 6 (clamped to 5) and the black king on
        // file 1 (clamped to 2): file 0 gets 2300 * (5 - 2) >> 10 = 6. Below 700 material the sign
        // flips.
        int blackKingFile; if ((blackKingFile = blackKingSquare & 7) < 2) {
            blackKingFile = 2;
        }
        if (blackKingFile >= 6) {
            blackKingFile = 5;
        }
        int whiteKingFile; if ((whiteKingFile = whiteKingSquare & 7) < 2) {
            whiteKingFile = 2;
        }
        if (whiteKingFile >= 6) {
            whiteKingFile = 5;
        }
        for (int file = 0; file < 8; ++file) {
            int dBlack;
            if ((dBlack = file - blackKingFile) < 0) {
                dBlack = -dBlack;
            }
            int dWhite;
            if ((dWhite = file - whiteKingFile) < 0) {
                dWhite = -dWhite;
            }
            kingFileBonus[file] = (totalMaterial - 700) * (dWhite - dBlack) >> 10;
        }
    }

    /*** This updates the highest and lowest pawn ranks of both colours on a file. ***/
    static final void updateFilePawns(int file) {
        // Resets the file to the "no pawn" markers, then scans its eight squares from rank 0
        // upward, recording the highest and lowest rank of each colour's pawns.
        whitePawnMaxRank[file] = -1;
        blackPawnMaxRank[file] = -1;
        whitePawnMinRank[file] = 8;
        blackPawnMinRank[file] = 8;
        for (int i = file; i < 64; i += 8) {
            byte piece;
            if ((piece = board[i]) != 0) {
                if (piece == 1) {
                    int rank = i >> 3;
                    if (whitePawnMaxRank[file] < rank) {
                        whitePawnMaxRank[file] = rank;
                    }
                    if (whitePawnMinRank[file] > rank) {
                        whitePawnMinRank[file] = rank;
                    }
                } else if (piece == -1) {
                    int rank = i >> 3;
                    if (blackPawnMaxRank[file] < rank) {
                        blackPawnMaxRank[file] = rank;
                    }
                    if (blackPawnMinRank[file] > rank) {
                        blackPawnMinRank[file] = rank;
                    }
                }
            }
        }
    }

    /*** Pawn structure score: doubled, isolated and passed pawns, plus some opening
         terms for the centre pawns.  The result is cached in evalScore, where 30000
         means not yet computed. ***/
    public static final int evaluatePawnStructure() {
        // Returns the cache while it is valid; any value other than 30000 counts as valid.
        if (evalScore != 30000) {
            return evalScore;
        }
        int score = 0;
        for (int file = 0; file < 8; ++file) {
            int diff;
            // With no white pawn on this file, diff is -1 minus the next file's maximum. It lies
            // in the range -1 to 1 only when that maximum is -1 or 0, so with the next file also
            // free of white pawns 12 is added. The black term works on the minimum ranks and
            // subtracts 12 when the next file has no black pawn, or one on rank 7. The last file
            // has no next file and skips both terms.
            if (file < 7 && whitePawnMaxRank[file] < 0) {
                if ((diff = whitePawnMaxRank[file] - whitePawnMaxRank[file + 1]) >= -1) {
                    if (diff < 2) {
                        score += 12;
                    }
                }
            }
            int diffBlack;
            if (file < 7 && blackPawnMaxRank[file] < 0) {
                if ((diffBlack = blackPawnMinRank[file] - blackPawnMinRank[file + 1]) >= -1) {
                    if (diffBlack < 2) {
                        score -= 12;
                    }
                }
            }
            int wRank;
            // For the most advanced white pawn on the file: two different ranks mean doubled pawns
            // (-25); no white pawn on either neighbour file means isolated (-27); no black pawn on
            // the file or its neighbours at a higher rank means passed. Example: a passed white
            // pawn on rank 5 gets 78, plus 120 when sideBias is 1.
            if ((wRank = whitePawnMaxRank[file]) != -1) {
                if (wRank != whitePawnMinRank[file]) {
                    score -= 25;
                }
                if ((file == 0 || whitePawnMaxRank[file - 1] == -1)
                        && (file == 7 || whitePawnMaxRank[file + 1] == -1)) {
                    score -= 27;
                }
                if (wRank >= blackPawnMaxRank[file]
                        && (file == 0 || wRank >= blackPawnMaxRank[file - 1])
                        && (file == 7 || wRank >= blackPawnMaxRank[file + 1])) {
                    score += passedPawnBonus[wRank];
                    if (sideBias == 1) {
                        score += pawnFileBonus[wRank];
                    }
                }
            }
            int bRank;
            // Black mirror using minimum ranks: bRank is the black pawn nearest rank 0, and it is
            // passed when no white pawn on its file or the neighbours stands lower. A white
            // minimum of 8 means no pawn and never blocks. A passed black pawn on rank 2 subtracts
            // passedPawnBonus[5] = 78.
            if ((bRank = blackPawnMinRank[file]) != 8) {
                if (bRank != blackPawnMaxRank[file]) {
                    score += 25;
                }
                if ((file == 0 || blackPawnMaxRank[file - 1] == -1)
                        && (file == 7 || blackPawnMaxRank[file + 1] == -1)) {
                    score += 27;
                }
                if (bRank <= whitePawnMinRank[file]
                        && (file == 0 || bRank <= whitePawnMinRank[file - 1])
                        && (file == 7 || bRank <= whitePawnMinRank[file + 1])) {
                    score -= passedPawnBonus[7 - bRank];
                    if (sideBias == -1) {
                        score -= pawnFileBonus[7 - bRank];
                    }
                }
            }
        }
        // While the root is before ply 50, unmoved centre pawns cost points. A white pawn on
        // square 11 or 12 loses 10, plus 6 more when a pawn also stands on 9 or 14 respectively.
        // Black's 51 and 52 are mirrored with 53 and 49, and black pawns on both 34 and 44 count
        // 10 for black.
        if (rootPly < 50) {
            if (board[11] == 1) {
                if (board[9] == 1) {
                    score -= 6;
                }
                score -= 10;
            }
            if (board[12] == 1) {
                score -= 10;
                if (board[14] == 1) {
                    score -= 6;
                }
            }
            if (board[51] == -1) {
                if (board[53] == -1) {
                    score += 6;
                }
                score += 10;
            }
            if (board[52] == -1) {
                if (board[49] == -1) {
                    score += 6;
                }
                score += 10;
            }
            if (board[34] == -1 && board[44] == -1) {
                score -= 10;
            }
        }
        // Stored in evalScore; playMoveCode copies it into evalHistory with the next move, so the
        // child positions keep using it.
        evalScore = score;
        return score;
    }

    /*** Finds the book entry that matches the moves played so far, setting
         openingName on the way.  Each entry starts with its ply as a digit or
         letter, followed by the move and optionally a name.  Returns the index of
         the entry, 0 before the first move, or -1 if the game left the book. ***/
    public static final int lookupOpening(int[] line) {
        // The book is a tree in depth-first order: an entry's continuations follow it with the
        // next ply number, and the scan only moves forward. Reaching an entry whose ply is lower
        // than the number matched means the played line has left the book. Example: after d2-d4
        // d7-d5, the first entry matches at ply 0 and the next at ply 1, and with two plies played
        // index 1 is returned.
        if (plyCount == 0) {
            return 0;
        }
        int matched = 0;
        // prefix is the text of the played move as given by Move.toString; a book move matches
        // when its text starts with that prefix.
        String prefix = new Move(line[0] & 0xff, line[0] >>> 8 & 0xff, line[0] >>> 16 & 0xff, line[0] >>> 24).toString();
        prefix.length();
        int bookIndex = 0;
        new StringBuffer().append("").append("0123456789abcdefg".charAt(0)).append(prefix).toString();
        openingName = "";
        for (int entry = 0; entry < openingBook.length; ++entry) {
            String bookLine = openingBook[entry];
            int indexOf;
            if ((indexOf = "0123456789abcdefg".indexOf(bookLine.charAt(0))) < matched) {
                return -1;
            }
            if (indexOf == matched) {
                String bookMove = bookLine.substring(1);
                if (bookMove.startsWith(prefix)) {
                    // An entry with more than two characters after the move carries an opening
                    // name; the last name matched along the line is kept.
                    if (bookLine.length() > 3 + prefix.length()) {
                        openingName = bookLine.substring(1 + prefix.length());
                    }
                    if (plyCount == ++matched) {
                        return entry;
                    }
                    prefix = new Move(line[matched] & 0xff, line[matched] >>> 8 & 0xff, line[matched] >>> 16 & 0xff, line[matched] >>> 24).toString();
                    prefix.length();
                    new StringBuffer().append("").append("0123456789abcdefg".charAt(matched)).append(prefix).toString();
                }
            }
        }
        return -1;
    }

    /*** Picks a random book move that continues the game and stores it in
         bestMoveCode.  Lines marked "??" or "?" are skipped at low noise masks. */
    public static final void chooseBookMove(int[] moves) {
        // Works only below ply 64. When the line is not in the book, lookupOpening returns -1 and
        // startIndex becomes 0; the first entry has ply 0, which is below any later ply, so the
        // scan stops at once.
        if (plyCount >= 64) {
            return;
        }
        int[] history;
        int startIndex = lookupOpening(history = moveHistory[0]);
        if (++startIndex < 0) {
            return;
        }
        int unusedBest = 0;
        int depthPly = plyCount;
        // Makes up to 30 passes over the continuations at the current ply, accepting each
        // candidate with probability one half. A chosen entry ends the call whether or not a legal
        // move matches it.
        for (int attempt = 0; attempt < 30; ++attempt) {
            for (int entry = startIndex; entry < openingBook.length; ++entry) {
                String bookLine = openingBook[entry];
                int indexOf;
                if ((indexOf = "0123456789abcdefg".indexOf(bookLine.charAt(0))) < depthPly) {
                    break;
                }
                // Entries ending in ?? are skipped for noise masks below 16, which means levels 3
                // and up. Entries ending in ?, which includes ??, are skipped for masks below 4,
                // which means levels 6 and up.
                if ((skillMask < 16 && openingBook[entry].endsWith("??")) || (skillMask < 4 && openingBook[entry].endsWith("?"))) {
                    continue;
                }
                if (indexOf == depthPly) {
                    if ((random.nextInt() & 4095) < 2048) {
                        String bookMove = bookLine.substring(1);
                        for (int i = 0; i < moves.length; ++i) {
                            if (bookMove.startsWith(new Move(moves[i] & 0xff, moves[i] >>> 8 & 0xff, moves[i] >>> 16 & 0xff, moves[i] >>> 24).toString())) {
                                bestMoveCode = moves[i];
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /*** This routine sets the opening name, if appropriate. ***/
    public static final void updateOpeningName() {
        // Names are looked up only in the first 20 plies, so after that the last name stays. A
        // name starts after the ply character and a move such as d2-d4, hence substring(6), and
        // everything from the first ? onward is cut off.
        if (plyCount >= 20) {
            return;
        }
        int[] history = moveHistory[0];
        if (plyCount == 0) {
            openingName = "";
        }
        else {
            int entry;
            if ((entry = lookupOpening(history)) >= 0) {
                if (openingBook[entry].length() > 6) {
                    openingName = openingBook[entry].substring(6);
                }
            }
        }
        int indexOf;
        if ((indexOf = openingName.indexOf("?")) != -1) {
            openingName = openingName.substring(0, indexOf);
        }
    }


    /*** OPENING LINE DATABASE.  Each entry is a ply number, a move and, where
         available, the name of the opening. ***/
    public static String openingName;
    /**
     * Each entry is the ply as one character of the index string (0 to 9, then a to g for plies 10
     * to 16), followed by the move and optionally a name. A ? or ?? after the name marks lines
     * that chooseBookMove skips at the stronger levels.
     */
    private static String[] openingBook = { "0d2-d4Queen's pawn opening",
        "1d7-d5Queen's pawn/stonewall attack", "2c2-c4",
        "3e7-e6Queen's gambit declined", "4b1-c3", "5g8-f6", "6c1-g5",
        "7b8-d7", "5f8-b4",
        "4e2-e3Queen's gambit/Cambridge Springs", "5c7-c6", "6g1-f3",
        "7d8-a5", "8b1-d2", "4g1-f3", "5g8-f6", "6e2-e3", "7c7-c6",
        "8b1-d2Queen's gambit declined/Slav", "3g7-g6", "4g2-g3",
        "3d5xc4Queen's gambit accepted", "4e2-e4", "5c7-c5", "6d4-d5",
        "7g8-f6", "8b1-c3", "9b7-b5Queen's gambit accepted/Linares",
        "5f7-f5Queen's gambit accepted/Schwartz defence",
        "2c1-f4Queen's pawn/Mason variation",
        "2c1-g5Levitsky attack (Queen's bishop attack)", "3h7-h6",
        "4g5-h4", "5c7-c6", "6g1-f3", "2b1-c3Queen's pawn/Chigorin variation",
        "2g1-f3Queen's pawn game", "1g8-f6?", "2c2-c4", "3g7-g6King's Indian defence",
        "4b1-c3", "5f8-g7", "6e2-e4", "7d7-d6", "8g1-f3", "9O-O", "af1-e2",
        "be7-e5", "cO-O", "db8-a6", "db8-c6", "ed4-d5",
        "3e7-e5Budapest defence declined", "4d4xe5", "5f6-g4", "5f6-e4",
        "3d7-d6Old Indian defence", "4b1-c3", "4g1-f3", "4g2-g3", "3c7-c5",
        "4d4-d5Benoni defence", "5d7-d6Benoni defence/Hromodka system",
        "5e7-e5Czech Benoni defence", "6b1-c3", "7d7-d6", "5g7-g6",
        "6b1-c3", "5e7-e6", "6b1-c3", "5b7-b5Benko gambit",
        "6c4xb5Benko gambit half accepted", "7a7-a6",
        "8b5xa6Benko gambit accepted", "9c8xa6", "ab1-c3", "bd7-d6",
        "4e2-e3", "3e7-e6", "4b1-c3", "2g1-f3", "3c7-c5", "3d7-d6",
        "3e7-e6", "4e2-e3", "4g2-g3", "4c1-f4",
        "4c1-g5Queen's pawn/Torre attack", "3b7-b6Queen's Indian defence",
        "4e2-e3", "4g2-g3", "4c1-f4", "3g7-g6King's Indian/East Indian defence",
        "4c1-f4King's Indian/London system", "4c1-g5King's Indian/Torre attack",
        "5f8-g7", "4g2-g3King's Indian/fianchetto",
        "2c1-g5Trompovsky attack", "3c7-c5", "3e7-e6", "4e2-e4", "3g7-g6",
        "4e2-e4", "4g5xf6", "5e7xf6", "2e2-e3Stonewall attack system",
        "3c7-c5", "3d7-d5", "3e7-e6", "3g7-g6", "2f2-f3Paleface attack",
        "2f2-f4Canard opening??", "2g2-g3", "2c2-c3", "1e7-e6?", "2c2-c4",
        "3c7-c5", "4d4-d5", "5e6xd5", "6c4xd5", "3b7-b6Keres defence",
        "3f8-b4Queen's pawn/Franco-Indian defence", "1b7-b5Polish defence?",
        "1b7-b6Queen's pawn/English defence?", "1g7-g6Modern defence",
        "2c2-c4", "3f8-g7", "4e2-e4", "5d7-d6", "5c7-c5", "4b1-c3",
        "4g1-f3", "5d7-d6", "2g1-f3", "3f8-g7", "3g8-f6", "2e2-e4",
        "3f8-g7", "4c2-c4", "5d7-d6",
        "1b8-c6Queen's pawn/Lundin defence??", "2e2-e4Queen's pawn-King's pawn game",
        "3e7-e5", "4d4-d5", "1d7-d6Queen's pawn game?",
        "2c2-c4Old Indian defence", "3g7-g6",
        "4b1-c3Modern defence", "5f8-g7",
        "6e2-e4Modern defence/Averbakh system", "6g1-f3", "7c8-g4",
        "3e7-e5Old Indian defence??", "4d4xe5Old Indian/exchange", "4g1-f3",
        "4e2-e4", "2g1-f3", "3g7-g6", "3c8-g4Old Indian/Tartakower",
        "1c7-c5Old Benoni defence?", "2d4-d5", "3d7-d6",
        "3e7-e6Old Benoni/Franco-Benoni defence", "3f7-f5Old Benoni/Mujannah formation",
        "3g8-f6", "4b1-c3", "5d8-a5Woozle defence", "4g1-f3", "4c2-c4",
        "3e7-e5Old Benoni defence", "2d4xc5Rodney Dangerfield defence",
        "3e7-e6", "4b1-c3", "5f8xc5", "6c3-e4", "7g8-f6", "8e4xc5",
        "9d8-a5", "2g1-f3Benoni-Torre", "3g8-f6", "4d4-d5", "5b7-b5",
        "1f7-f5Dutch??", "1e7-e5Queen's pawn/Charlick gambit??",
        "1c7-c6?", "2e2-e4", "3d7-d5", "4b1-c3",
        "5d5xe4Caro-Kann defence", "0e2-e4King's pawn opening",
        "1c7-c5Sicilian defence", "2b1-c3Sicilian/closed",
        "3b8-c6", "4g2-g3", "4f2-f4", "4f1-b5",
        "5g7-g6Sicilian/Nimzovich-Rossolimo attack",
        "4g1-e2Sicilian/chameleon variation", "4g1-f3",
        "3d7-d6", "4g1-e2", "3e7-e6", "2g1-f3Sicilian defence/King's knight variation",
        "3b8-c6Sicilian defence",
        "4c2-c3Sicilian/Alapin's variation",
        "5g8-f6", "6e4-e5", "7f6-d5", "4d2-d4", "5c5xd4", "6f3xd4",
        "7e7-e5", "7g8-f6", "3d7-d6Sicilian/Kopec variation",
        "3e7-e6", "4b1-c3",
        "4c2-c3Sicilian/Alapin's variation",
        "3g7-g6Sicilian/Hungarian variation",
        "3b7-b6Sicilian/Katalimov variation",
        "3d8-c7Sicilian/Quinteros variation",
        "3a7-a6Sicilian/O'Kelly variation",
        "3g8-f6Sicilian/Nimzovich-Rubinstein variation",
        "2f1-c4Sicilian/Philidor", "3e7-e6", "3b8-c6",
        "2g1-e2Sicilian/Keres variation??",
        "2c2-c3Sicilian/Alapin's variation", "3g8-f6",
        "3g7-g6", "3b7-b6",
        "2b2-b3", "2b2-b4Sicilian/wing gambit??", "3c5xb4", "4a2-a3",
        "5d7-d5", "6e4xd5", "7d8xd5", "8c1-b2", "2c2-c4",
        "2d2-d3", "2g2-g3Sicilian/Steinitz variation",
        "2d2-d4Sicilian/Smith-Morra gambit??", "3c5xd4", "4g1-f3",
        "4c2-c3", "2f2-f4Sicilian/Grand Prix attack",
        "2f1-e2Slow Sicilian", "1e7-e5King's pawn game",
        "2g1-f3King's knight opening", "3b8-c6", "4f1-c4", "5f8-c5",
        "4f1-b5Spanish opening", "5a7-a6", "6b5-a4", "4d2-d4Scottish game",
        "5e5xd4", "6f3xd4", "7g8-f6", "7f8-c5",
        "3d7-d6Philidor's defence", "4d2-d4",
        "4f1-c4", "3d7-d5Queen's pawn counter-gambit",
        "3f7-f6Damiano's defence", "3d8-e7Brazilian (Gunderam) defence??",
        "3d8-f6Greco defence??", "3g8-f6Petrov's defence",
        "3f7-f5Latvian counter-gambit??", "2f1-c4Bishop's opening",
        "2d2-d4", "3e5xd4Centre game", "4c2-c3Danish gambit",
        "4d1xd4", "2b1-c3Vienna game", "2f2-f4King's gambit",
        "3e5xf4King's gambit accepted", "4g1-f3", "5g7-g5",
        "2c2-c3King's pawn/Lopez opening", "2d2-d3King's pawn/Indian opening",
        "2g1-e2Alapin's opening", "2a2-a3Mengarini's opening",
        "2d1-f3Napoleon's opening??", "2f2-f3King's head opening",
        "2d1-h5Patzer opening", "1g7-g6Robatsch opening?",
        "2d2-d4", "3f8-g7Robatsch defence", "4b1-c3", "5d7-d6",
        "4g1-f3", "3g8-f6Norwegian defence", "4e4-e5", "5f6-h5", "6g2-g4",
        "7h5-g7", "3c7-c6", "4g1-f3", "3d7-d6", "2b1-c3Robatsch opening??",
        "3f8-g7", "1d7-d6Pirc?", "2d2-d4", "3g7-g6Pirc-Robatsch",
        "3g8-f6Pirc defence", "4b1-c3", "5g7-g6", "5c7-c6", "5e7-e5",
        "4f2-f3", "4f1-d3", "3c7-c6", "1e7-e6French defence?", "2d2-d4",
        "2e4-e5French/Steinitz attack", "2d2-d3French/King's Indian attack",
        "2b2-b3Reti (Spielmann) variation", "2c2-c4French/Steiner variation",
        "2f2-f4French/Labourdonnais variation", "2b1-c3", "2g1-f3",
        "2d1-e2French/Chigorin variation", "2c2-c4",
        "1b7-b6Owen defence??", "2d2-d4", "3e7-e6", "3c8-a6Guatemala defence??",
        "1a7-a6St.George defence??", "1h7-h6Carr's defence??",
        "1b8-c6King's pawn/Nimzovich defence?", "2d2-d4", "3d7-d5", "3e7-e5",
        "2g1-f3", "1d7-d5Scandinavian defence??", "2e4xd5", "3g8-f6",
        "4c2-c4", "4d2-d4", "4f1-b5", "3d8xd5", "4b1-c3", "5d5-a5",
        "5d5-d6", "1g8-f6Alekhine's defence??",
        "2d2-d3Alekhine's defence, Maroczy variation??", "2e4-e5", "3f6-d5",
        "4d2-d4", "1c7-c6Caro-Kann defence?", "2b1-c3", "3d7-d5", "4g1-f3",
        "2d2-d4", "3d7-d5", "4b1-c3", "5d5xe4",
        "3g8-f6Caro-Masi defence", "3g7-g6", "2d2-d3Caro-Kann closed",
        "2c2-c4anti-Caro-Kann defence", "3e7-e5",
        "3d7-d5anti-anti-Caro-Kann defence", "1g7-g5Borg defence??",
        "2d2-d4", "3h7-h6", "0g1-f3Reti opening?", "1d7-d5",
        "2g2-g3Reti King's Indian attack", "2b2-b3", "2c2-c4",
        "3d5xc4Reti accepted", "1d7-d6", "1g8-f6", "1g7-g6", "2d2-d4",
        "3f8-g7", "1c7-c5Reti/English", "2g2-g3", "3g7-g6", "3b8-c6",
        "3e7-e6Reti opening", "3f7-f5Reti Dutch", "3g7-g6Reti King's Indian",
        "3b8-c6Reti opening", "0c2-c4English?", "1b7-b6", "1f7-f5English/Anglo-Dutch defence",
        "1g7-g6", "1c7-c6Caro-Kann defensive system", "2g1-f3", "3d7-d5",
        "4e2-e3", "4g2-g3", "4d1-c2", "1g8-f6English, New York defensive system",
        "2g1-f3English opening", "2b1-c3English Anglo-Gruenfeld", "3d7-d5",
        "4c4xd5", "5f6xd5", "6g2-g3", "6g1-f3", "3c7-c6", "3g7-g6",
        "3e7-e6", "4g1-f3", "4e2-e4", "1e7-e6English opening",
        "1g8-f6English, Anglo-Indian defence", "1e7-e5English opening",
        "2g2-g3", "2g1-f3", "2g2-g3", "2b1-c3", "3g8-f6",
        "3b8-c6English, Sicilian reversed", "4g1-f3English/3 knights system",
        "3d7-d6", "3f7-f5", "1c7-c5English symmetrical", "2g1-f3", "2g2-g3",
        "2b1-c3", "0g2-g3Benko's opening??", "1d7-d5", "2f1-g2", "1e7-e5",
        "2f1-g2", "0b2-b3Nimzovich-Larsen attack??",
        "1c7-c5Nimzovich-Larsen, English", "1d7-d5Nimzovich-Larsen, classical",
        "1e7-e5Nimzovich-Larsen, modern", "1f7-f5Nimzovich-Larsen, Dutch",
        "1g8-f6Nimzovich-Larsen, Indian",
        "0d2-d3Mieses opening??", "0e2-e3Van't Kruijs opening??", "1e7-e5Amsterdam attack",
        "0g2-g4Grob's attack??", "0b1-c3Dunst opening??", "0c2-c3Saragossa opening??",
        "0h2-h3Clemenz opening??",
        "0a2-a3Anderssen's opening??", "0f2-f3Gedult's opening??", "0h2-h4Kadas opening??",
        "0b2-b4Polish opening??", "0b1-a3Durkin's attack??", "0g1-h3Amar opening??",
        "0f2-f4Bird's opening??", "1d7-d5",
        "1d2-d4", "0a2-a4Ware opening??" };
}
