/*
 * Keeps the screen's copy of the board and drives play: the game tick timer calls tick, which
 * applies a finished engine move, checks for the end of the game and passes the turn, while
 * handleKey moves a cursor, selects a piece and submits a matching legal move through makeMove.
 * Changed squares are queued by markDirty and redrawn by paint, which redraws the whole board only
 * when repaintNeeded is set. Squares are indexed column + row * 8, and direction mirrors both
 * drawing and cursor keys. All state is static and shared with ChessScreen and ChessEngine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Chess extends MIDlet {
	protected static ChessScreen canvas;
	/**
	 * Mirror of the engine board, refreshed only by syncBoard; the sign of a value picks the tile
	 * set half and its magnitude the piece, and 0 is empty.
	 */
	private static byte[] squares = new byte[64];
	protected static int cursorX;
	protected static int cursorY;
	/**
	 * -1 in both coordinates means no square is selected.
	 */
	protected static int selectedX = -1;
	protected static int selectedY = -1;
	/**
	 * Square indexes waiting to be redrawn; once 16 are queued, markDirty asks for a full repaint
	 * instead.
	 */
	private static byte[] dirtyQueue = new byte[16];
	private static int dirtyCount = 0;
	/**
	 * Markers show only while below 1; idle ticks cycle 0, 1, and during a search ticks cycle -1,
	 * 0, 1, 2, so the marker is shown half the time.
	 */
	protected static int blinkPhase = 0;
	/**
	 * Key presses since the last engine move; the third one clears the lastMove line.
	 */
	private static int repeatCount;
	public static Move lastMove;
	private static boolean started = false;
	public static int cellSize = 0;
	public static int borderSize = 0;
	public static int boardX = 0;
	public static int boardY = 0;
	/**
	 * Guards tick against overlapping calls; it holds 12 while a tick runs and returns to 0 only
	 * when the tick completes.
	 */
	private static int tickDepth = 0;

	/**
	 * Prefixes a piece letter for moves that are not castling (flags 4 or 8) or promotion; it
	 * reads the destination square, so syncBoard must run first. A magnitude of 2 takes the first
	 * symbol letter, and pawns (1) get none.
	 */
	protected static final void showMove(Move move) {
		String algebraic = move.toString();
		if ((move.flags & 12) == 0 && move.promotion == 0) {
			int val = squares[move.toSquare];
			if (val < 0) {
				val = -val;
			}
			if (val > 1) {
				algebraic = "" + ChessScreen.texts.get("text.symbol").charAt(val - 2) + algebraic;
			}
		}
		canvas.addHistory(algebraic);
	}

	public static final void tick() {
		try {
			// A call that arrives while tickDepth is above 0 nets it down by one and returns.
			// After a tick throws, tickDepth stays at 12, so twelve later calls are skipped (12 to
			// 11, ..., 1 to 0) before ticks run again.
			if (tickDepth++ > 0) {
				tickDepth -= 2;
				if (tickDepth < 0) {
					tickDepth = 0;
				}
				return;
			}

			tickDepth = 12;

			// A search counts as finished once bestMove is set; until then each tick only animates
			// the blink.
			if (ChessEngine.searchRunning) {
				if (ChessEngine.bestMove != null) {
					lastMove = ChessEngine.bestMove;
					repeatCount = 0;
					ChessEngine.thinkRequested = false;
					ChessEngine.searchRunning = false;
					ChessScreen.refreshFlag = true;
					// The board is copied before showMove so the prefix reads the piece that just
					// moved.
					syncBoard();
					showMove(lastMove);
					ChessEngine.bestMove = null;
					canvas.updateRating();
					ChessEngine.clearSearchState();

					Move[] legalMoves;
					// Result 0 is logged as a draw and split by reason: pawnless endgame, three or
					// more repetitions, or otherwise. Decisive results here end with 4 and -1,
					// where a player's move in makeMove uses 5 and 1.
					if (ChessEngine.isGameEnded(legalMoves = canvas.waitForMoves())) {
						if (ChessEngine.getGameResult(legalMoves) == 0) {
							canvas.addHistory("\u00BD - \u00BD");
							if (ChessEngine.isPawnlessEndgame()) {
								canvas.endGame(3, (byte) 0);
							} else if (ChessEngine.countRepetitions() >= 3) {
								canvas.endGame(1, (byte) 0);
							} else {
								canvas.endGame(0, (byte) 0);
							}
						} else {
							if (ChessEngine.getGameResult(legalMoves) == 1) {
								canvas.addHistory("1 - 0");
							} else {
								canvas.addHistory("0 - 1");
							}
							canvas.endGame(4, (byte) -1);
						}
					} else {
						// The timed message starts only when no message is pending (messageUntil
						// is 0) and the game is not over.
						if (ChessEngine.canCaptureKing(ChessEngine.sideToMove) && !ChessScreen.gameOver && ChessScreen.messageUntil == 0L) {
							ChessScreen.messageUntil = System.currentTimeMillis();
							canvas.repaint();
						}

						ChessScreen.turn = ChessScreen.turn == 0 ? 1 : 0;

						// In mode 1 the engine answers its own move at once; other modes hand
						// control back to the player.
						if (ChessScreen.mode == 1) {
							startComputerMove();
						} else {
							canvas.resumePlay();
						}
					}
				}
			} else if (ChessScreen.mode == 1) {
				// In mode 1 with no search running, state 2 restarts the engine for the other
				// side.
				if (ChessScreen.state == 2) {
					ChessEngine.stopThinking();
					ChessScreen.turn = ChessScreen.turn == 0 ? 1 : 0;
					startComputerMove();
				}
			}

			blinkPhase++;

			if (ChessEngine.searchRunning) {
				if (blinkPhase >= 3) {
					blinkPhase = -1;
				}
			} else if (blinkPhase >= 2) {
				blinkPhase = 0;
			}

			// The cursor square and any selection are queued on every tick so their markers blink.
			markDirty(cursorX, cursorY);
			if (ChessScreen.moveLocked) {
				markDirty(selectedX, selectedY);
			}
			canvas.repaint();
			tickDepth = 0;
		} catch (Exception ignored) {
			;
		}
	}

	private static final void markDirty(int x, int y) {
		// The queue never overflows; a full queue sets repaintNeeded instead.
		if (dirtyCount == 16) {
			ChessScreen.repaintNeeded = true;
		} else {
			dirtyQueue[dirtyCount++] = (byte) (x + y * 8);
		}
	}

	/**
	 * With direction 1, column 0 is at the left; otherwise the board is mirrored. With cellSize
	 * 20, column 2 gives 40 or 100.
	 */
	private static final int columnToX(int idx) {
		int x;
		if (ChessScreen.direction == 1) {
			x = idx * cellSize;
		} else {
			x = cellSize * 7 - idx * cellSize;
		}
		return x;
	}

	/**
	 * With direction 1, row 0 is drawn at the bottom (y = 140 for cellSize 20) and row 7 at the
	 * top; otherwise the reverse.
	 */
	private static final int rowToY(int row) {
		int y;
		if (ChessScreen.direction == 1) {
			y = cellSize * 7 - row * cellSize;
		} else {
			y = row * cellSize;
		}
		return y;
	}

	private static final void drawSquare(Graphics g, int x, int y, int val) {
		try {
			int sx = columnToX(x);
			int sy = rowToY(y);
			// A square is light when its column and row differ in parity, so a1 (0, 0) is dark.
			boolean isLight = (x & 1) != (y & 1);
			Image pieceImage = null;
			if (val != 0) {
				// Tiles 4 and 5 are dark and light squares; pieces start at 6 + (|val| - 1), with
				// negative values shifted by 6, so -3 uses tile 14.
				pieceImage = canvas.tileSets[canvas.tileSet][5 + Math.abs(val) + (val > 0 ? 0 : 6)];
			}

			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(canvas.tileSets[canvas.tileSet][4 + (isLight ? 1 : 0)], boardX + sx, boardY + sy, 20);

			if (pieceImage != null) {
				g.drawImage(pieceImage, boardX + sx, boardY + sy, 20);
			}

			// Marker 1 is the cursor and 2 the selected square; the cursor wins when both are on
			// the same square.
			int marker = 0;
			if (cursorX == x && cursorY == y && blinkPhase < 1) {
				marker = 1;
			} else if (ChessScreen.moveLocked && selectedX == x && selectedY == y && blinkPhase < 1) {
				marker = 2;
			}

			g.setColor(0);
			canvas.drawMarker(g, sx, sy, marker);
		} catch (Exception ignored) {
			;
		}
	}

	/**
	 * Runs only when option bit 4 is set. With a piece selected it marks each legal destination
	 * (marker 3); otherwise it marks the origin of every legal move (marker 4), once per move.
	 */
	private static final void drawHints(Graphics g) {
		try {
			Move[] moves = getLegalMoves();
			// Without a selection this is -9, but it is only read while a piece is selected.
			int fromSq = selectedX + selectedY * 8;

			if (blinkPhase < 1 && !ChessEngine.searchRunning) {
				if ((ChessScreen.optionFlags & 4) == 0) {
					return;
				}

				if (ChessScreen.moveLocked) {
					for (int i = 0; i < moves.length; i++) {
						if (moves[i].fromSquare == fromSq) {
							byte toSq;
							int dx = columnToX((toSq = moves[i].toSquare) & 7);
							int dy = rowToY(toSq >>> 3);
							canvas.drawMarker(g, dx, dy, 3);
						}
					}
				} else {
					for (int i = 0; i < moves.length; i++) {
						byte fromMove;
						int sx = columnToX((fromMove = moves[i].fromSquare) & 7);
						int sy = rowToY(fromMove >>> 3);
						canvas.drawMarker(g, sx, sy, 4);
					}
				}
			}
		} catch (Exception ignored) {
			;
		}
	}

	/**
	 * Redraws only the queued squares unless repaintNeeded asks for a full board; overlays are
	 * then drawn over the squares on every call.
	 */
	public static final void paint(Graphics g) {
		canvas.requestRepaint();

		int i;
		if (!ChessScreen.repaintNeeded) {
			if (ChessScreen.refreshFlag) {
				ChessScreen.refreshFlag = false;
			}

			for (i = 0; i < dirtyCount; ++i) {
				int sx = dirtyQueue[i] & 7;
				int sy = dirtyQueue[i] >> 3;
				drawSquare(g, sx, sy, squares[sx + sy * 8]);
			}
		} else {
			ChessScreen.repaintNeeded = false;
			canvas.drawBackdrop(g);
			canvas.drawBoardEdges(g);

			for (int row = 0; row < 8; ++row) {
				for (int col = 0; col < 8; ++col) {
					drawSquare(g, col, row, squares[col + row * 8]);
				}
			}

			ChessScreen.refreshFlag = false;
		}

		// The queue is emptied after drawing so each square is redrawn only once per change.
		dirtyCount = 0;

		if (canvas.isBelowOne(blinkPhase)) {
			if (ChessEngine.searchRunning) {
				// The hint is dropped while the engine searches so a stale hint is not drawn.
				canvas.hintMove = null;
				drawMoveLine(g, ChessEngine.chosenMove, 8934741);
			} else {
				if (ChessScreen.state == 2) {
					canvas.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
				}

				drawHints(g);
				drawMoveLine(g, lastMove, 136);
				if (canvas.hintMove != null) {
					drawMoveLine(g, canvas.hintMove, 34816);
				}
			}
		}

		canvas.drawBusyAnimation(g);
	}

	/**
	 * Joins square centres; the line is drawn four times, offset by one pixel, to make it two
	 * pixels thick. With cellSize 20 and direction 1, square 12 to square 28 runs from (90, 130)
	 * to (90, 90).
	 */
	private static final void drawMoveLine(Graphics g, Move move, int color) {
		if (move != null) {
			int fromX = move.fromSquare & 7;
			int fromY = move.fromSquare >>> 3;
			int toX = move.toSquare & 7;
			int toY = move.toSquare >>> 3;
			int srcX = columnToX(fromX) + cellSize / 2;
			int srcY = rowToY(fromY) + cellSize / 2;
			int dstX = columnToX(toX) + cellSize / 2;
			int dstY = rowToY(toY) + cellSize / 2;

			g.setColor(color);
			g.drawLine(boardX + srcX, boardY + srcY, boardX + dstX, boardY + dstY);
			g.drawLine(boardX + srcX + 1, boardY + srcY, boardX + dstX + 1, boardY + dstY);
			g.drawLine(boardX + srcX, boardY + srcY + 1, boardX + dstX, boardY + dstY + 1);
			g.drawLine(boardX + srcX + 1, boardY + srcY + 1, boardX + dstX + 1, boardY + dstY + 1);
		}
	}

	private static final void moveCursor(int dx, int dy) {
		// Steps that would leave the board are ignored.
		if (cursorX + dx >= 0 && cursorX + dx < 8 && cursorY + dy >= 0 && cursorY + dy < 8) {
			markDirty(cursorX, cursorY);
			cursorX += dx;
			cursorY += dy;
			markDirty(cursorX, cursorY);

			if (ChessScreen.moveLocked) {
				markDirty(selectedX, selectedY);
			}

			// -1 keeps the cursor marker visible for the next tick.
			blinkPhase = -1;
			canvas.repaint();
		}
	}

	public static final Move[] getLegalMoves() {
		return ChessEngine.getSortedMoves();
	}

	public static final void handleKey(int keyCode) {
		// The third key press after an engine move clears its line.
		if (lastMove != null && ++repeatCount > 2) {
			lastMove = null;
			repeatCount = 0;
		}

		// Keypad digits move in eight directions, scaled by direction so up follows the board's
		// orientation.
		if (keyCode == Canvas.KEY_NUM1) {
			moveCursor(-ChessScreen.direction, ChessScreen.direction);
		} else if ((keyCode == Canvas.KEY_NUM2) || (canvas.getGameAction(keyCode) == Canvas.UP)) {
			moveCursor(0, ChessScreen.direction);
		} else if (keyCode == Canvas.KEY_NUM3) {
			moveCursor(ChessScreen.direction, ChessScreen.direction);
		} else if ((keyCode == Canvas.KEY_NUM4) || (canvas.getGameAction(keyCode) == Canvas.LEFT)) {
			moveCursor(-ChessScreen.direction, 0);
		} else if ((keyCode == Canvas.KEY_NUM6) || (canvas.getGameAction(keyCode) == Canvas.RIGHT)) {
			moveCursor(ChessScreen.direction, 0);
		} else if (keyCode == Canvas.KEY_NUM7) {
			moveCursor(-ChessScreen.direction, -ChessScreen.direction);
		} else if ((keyCode == Canvas.KEY_NUM8) || (canvas.getGameAction(keyCode) == Canvas.DOWN)) {
			moveCursor(0, -ChessScreen.direction);
		} else if (keyCode == Canvas.KEY_NUM9) {
			moveCursor(ChessScreen.direction, -ChessScreen.direction);
		} else if ((keyCode == Canvas.KEY_NUM5) || (canvas.getGameAction(keyCode) == Canvas.FIRE) || (canvas.getGameAction(keyCode) == Canvas.GAME_A)) {
			// Fire, 5 or GAME_A forces a full repaint.
			ChessScreen.repaintNeeded = true;

			if (!ChessEngine.searchRunning && ChessScreen.moveLocked) {
				Move[] moves = getLegalMoves();
				int from = selectedX + selectedY * 8;
				int to = cursorX + cursorY * 8;

				int i;
				// Linear search for the first legal move from the selection to the cursor; i equal
				// to moves.length means there is none.
				for (i = 0; i < moves.length && (moves[i].fromSquare != from || moves[i].toSquare != to); ++i) {
					;
				}

				if (i < moves.length) {
					ChessEngine.stopThinking();

					// A promotion is not played here; the screen switches to state 8 to pick the
					// piece.
					if (moves[i].promotion != 0) {
						canvas.setCommands(ChessScreen.texts.get("text.ok"), null);
						canvas.cursor = 0;
						ChessScreen.state = 8;
						return;
					}

					makeMove(moves[i]);

					// In mode 2 no engine reply sets lastMove, so the player's move is shown
					// instead.
					if (ChessScreen.mode == 2) {
						lastMove = moves[i];
						canvas.hintMove = null;
					}

					ChessScreen.moveLocked = false;
					markDirty(selectedX, selectedY);
					// Cleared only after the old square has been queued.
					selectedY = selectedX = -1;

					if (ChessScreen.mode == 0 && (ChessScreen.state == 2 || ChessScreen.state == 3)) {
						canvas.setCommands(ChessScreen.texts.get("text.move"), null);
					}

					if (ChessScreen.mode == 2 && ChessEngine.canCaptureKing(ChessEngine.sideToMove) && !ChessScreen.gameOver && ChessScreen.messageUntil == 0L) {
						ChessScreen.messageUntil = System.currentTimeMillis();
					}
				} else {
					// An illegal target drops the selection, or moves it to the cursor if that
					// square holds a piece.
					markDirty(selectedX, selectedY);
					ChessScreen.moveLocked = false;
					if (squares[cursorX + cursorY * 8] != 0) {
						selectedX = cursorX;
						selectedY = cursorY;
						markDirty(selectedX, selectedY);
						ChessScreen.moveLocked = true;
					}
				}
				return;
			}

			// With no selection, or during a search, fire just selects any occupied square.
			if (squares[cursorX + cursorY * 8] != 0) {
				ChessScreen.moveLocked = true;
				if (selectedX >= 0 && selectedY >= 0) {
					markDirty(selectedX, selectedY);
				}
				selectedX = cursorX;
				selectedY = cursorY;
				markDirty(cursorX, cursorY);
			}
		}
	}

	/**
	 * The old search is stopped and chosenMove cleared so no stale line is drawn; tick collects
	 * the new bestMove.
	 */
	public static final void startComputerMove() {
		ChessEngine.stopThinking();
		ChessEngine.chosenMove = null;
		canvas.showThinking();
		canvas.repaint();
		canvas.game.startThinking();
	}

	/**
	 * Copies the engine board and queues only the squares that changed; more than 16 changes turn
	 * into a full repaint.
	 */
	public static final void syncBoard() {
		for (int i = 0; i < squares.length; ++i) {
			if (squares[i] != ChessEngine.savedBoard[i]) {
				squares[i] = ChessEngine.savedBoard[i];
				markDirty(i & 7, i >> 3);
			}
		}
	}

	public final void destroyApp(boolean unconditional) {
	}

	public final void pauseApp() {
	}

	public static final void startNewGame() {
		ChessScreen.repaintNeeded = true;
		ChessScreen.sideToMove = 1;
		ChessScreen.direction = 1;
		lastMove = null;
		syncBoard();
		canvas.repaint();
	}

	public final void startApp() {
		// startApp can run again after pauseApp, so setup happens only once; assets load on their
		// own thread.
		if (!started) {
			started = true;
			ChessScreen.midlet = this;
			canvas = new ChessScreen(Display.getDisplay(this));
			canvas.enableFullScreen();

			new Thread() {
				public final void run() {
					Chess.canvas.loadAssets();
				}
			}.start();
		}
	}

	/**
	 * Applies a player move. The legal moves are fetched after ChessEngine.makeMove, so they
	 * belong to the side now to move, which is what the end test needs.
	 */
	protected static final void makeMove(Move move) {
		if (canvas.game != null) {
			ChessEngine.stopThinking();
		}

		ChessScreen.refreshFlag = true;
		ChessEngine.makeMove(move);
		Move[] moves = getLegalMoves();
		syncBoard();
		showMove(move);
		canvas.repaint();

		if (ChessEngine.isGameEnded(moves)) {
			if (ChessEngine.getGameResult(moves) == 0) {
				canvas.addHistory("\u00BD - \u00BD");
				if (ChessEngine.isPawnlessEndgame()) {
					canvas.endGame(3, (byte) 0);
					return;
				}

				if (ChessEngine.countRepetitions() >= 3) {
					canvas.endGame(1, (byte) 0);
					return;
				}

				canvas.endGame(0, (byte) 0);
				return;
			}

			if (ChessEngine.getGameResult(moves) == 1) {
				canvas.addHistory("1 - 0");
			} else {
				canvas.addHistory("0 - 1");
			}

			canvas.endGame(5, (byte) 1);
		} else {
			ChessScreen.turn = ChessScreen.turn == 0 ? 1 : 0;
			// Outside mode 2 the engine replies; mode 2 only repaints.
			if (ChessScreen.mode != 2) {
				startComputerMove();
			} else {
				ChessScreen.repaintNeeded = true;
			}
		}
	}
}
