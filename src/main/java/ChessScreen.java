/*
 * Runs the chess game's full-screen MIDP canvas. The constructor reads the logo grids. loadAssets
 * then plays a logo dissolve, a loading bar and a slide-in while it loads images, glyph sets,
 * settings, texts and board tiles, and finally switches to the language picker or the title menu.
 * The static state field selects the screen: handleKey moves between screens on key input and
 * paint draws the screen for the current value. Both share cursor, scroll and many static fields
 * that Chess and ChessEngine also read and set. Settings live in record store Chess3N, user games
 * in Chess3G0 to Chess3G9, and an interrupted game in Chess3G10, the resume slot.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ChessScreen
   extends Canvas
{

/**
 * When true, saveSettings and saveGame return before writing anything.
 */
private boolean stopped = false;

/**
 * Every sleepScaled delay is multiplied by delayScale and then divided by delayDivisor, so the
 * values 1 and 1 leave delays as written.
 */
public static int delayScale = 1;
public static int delayDivisor = 1;

/**
 * Screen selector shared by handleKey and paint. 0 is the intro and loading, 1 the title menu, 2
 * and 3 the board, 4 a result message, 8 the promotion choice, 10 to 20 slot lists, name entry,
 * language choice and notices, 30 options, 31 instructions, and 100 to 120 the in-game menus.
 */
public static int state = 0;
/**
 * Either 0 or 1. loadGame derives it from sideToMove after a replay, and the player-mode switches
 * flip it.
 */
public static int turn = 0;
/**
 * Names of the ten user slots, indexed by slot number. They default to "Slot n" and are stored
 * inside the settings record, not with the games.
 */
private String[] slotNames;
/**
 * Slot the name-entry screen saves to: the row picked in the save list, or 0 when no saves exist
 * yet.
 */
private int editSlot;

public static LocaleStrings texts;

/**
 * startTasks replaces both tasks together. abandonGame stops tickTask before it writes the resume
 * slot.
 */
public GameTickTask tickTask;
public ClockTask clockTask;
/**
 * Seconds shown for each side by drawClocks. resetGameState zeroes both.
 */
public int[] clocks = new int[2];

/**
 * Drawn by drawBackground under the title-style screens. The height of background2 plus 15 gives
 * logoBottom.
 */
private Image background;
private Image background2;
/**
 * Flag picture of the current language. It is drawn at the bottom right of the logo and is absent
 * while language is 0.
 */
private Image flagImage;
/**
 * Used only by drawSlideIn at the end of loading, and set to null right after.
 */
private Image slideImage;
private Image slideImage2;

/**
 * Top of the free area below the logo. Title-style panels are centred between it and the bottom
 * label strip.
 */
private int logoBottom;

private static String playerName = "";
private static String opponentName = "";
/**
 * Sixteen bits kept in the settings record. The options screen toggles 0x4, and every key on the
 * board clears 0x2, 0x8 and 0x10.
 */
protected static int optionFlags = 2;
/**
 * Theme 0 to 2; board tiles come from /t(theme + 1).dat.
 */
protected static byte theme = 0;
/**
 * 0 until a language has been picked, then 1 to 5. loadLanguage chooses the text file by it, and
 * normalizeText chooses its replacements.
 */
protected static byte language = 0;

public ChessEngine game;
/**
 * Search level 0 to 8 from the skill slider. It also sets the rating target, difficulty * 100 +
 * 500, so 500 to 1300.
 */
protected static byte difficulty = 3;
protected static boolean moveLocked = false;
protected static Display display;
protected static Chess midlet;

/**
 * Asks for a full board redraw: drawBoard repaints the area around the board only while this is
 * set. Most screen transitions set it.
 */
protected static boolean repaintNeeded = true;
protected static boolean refreshFlag = true;

/**
 * Copied from ChessEngine.getSideToMove after replays and mode changes.
 */
protected static int sideToMove = 1;

/**
 * 1 or -1, flipped from the board options screen. drawClocks puts clocks[0] below the board when
 * it is 1 and above it otherwise.
 */
protected static int direction = 1;

/**
 * Set by row 1 of the board options. It is acted on when the board menu closes with -7, and
 * cleared whenever the board menu opens.
 */
protected static boolean moveNowRequested = false;

/**
 * Row of the players screen. 0 means mode 0, 1 means mode 2 and 2 means mode 1, so converting to
 * and from mode swaps 1 and 2.
 */
protected static int playersChoice = 0;
/**
 * 0, 1 or 2. In mode 1 an undo takes back one ply, the action menu offers only the move list, and
 * a running search is stopped before games are reset.
 */
protected static int mode = 0;

/**
 * Rating state of the current game. 0 means not yet charged, 1 means charged by updateRating and
 * awaiting adjustRating, and 2 means the game will not be rated. Undo, a mode change, loading a
 * user slot or a stored 64 marker all set 2.
 */
private static int ratingPhase = 0;

/**
 * Stored as two bytes in the settings record. updateRating lifts anything below 350 to 350, and
 * adjustRating caps outcome 1 at 1600.
 */
protected static int rating = 500;
/**
 * The change updateRating applied: -1, -3 or -10, or 0 at the floor. adjustRating subtracts it
 * again to refund the charge.
 */
protected static int ratingDelta;
/**
 * One text entry per ply in play order. Undo removes entries from the end, and the move list pairs
 * them into numbered rows. prepareNewGame creates it, so it stays null until a game has been
 * prepared.
 */
private static Vector history = null;

/**
 * Highlighted row or key on the current screen. Each transition sets it again, mostly to 0.
 */
protected int cursor = 0;
/**
 * First visible row of the slot lists. On the skill, players and board option screens it holds the
 * selected value instead.
 */
protected int scroll = 0;
/**
 * Set by paint from the list size. The slot-list key handling therefore uses the value from the
 * last paint of that list.
 */
protected int visibleRows = 0;
/**
 * Line of the "msg" text that the result screen shows, set by endGame.
 */
private int msgId = 0;
/**
 * Loading progress read by paint in state 0. Negative values draw the slide-in, values below
 * introFrames the logo dissolve, and larger values the loading bar with frame - introFrames cells.
 */
private int frame = 0;

/**
 * Move found by the action menu's hint item. Undo, new games and loads clear it.
 */
public Move hintMove = null;

/**
 * Wrapped text of the instructions or the move list, with its first shown line and the rows per
 * page. The text is released when the page closes.
 */
String[] lines = null;
int scrollTop = 0;
int pageRows = 0;
/**
 * Glyph images of fonts 1, 2 and 3. In each array, entry i draws character i of charset.
 */
Image[] glyphs1;
Image[] glyphs2;
Image[] glyphs3;
/**
 * Five frames of the busy animation, /w0.png to /w4.png, drawn by drawBusyAnimation.
 */
Image[] busyImages = new Image[5];
/**
 * Corner images that drawPanel puts on framed panels.
 */
Image[] cornerImages = new Image[4];
int busyFrame = 0;

/**
 * A character's position in this string is its glyph index in every glyph set. Characters absent
 * from it measure 1 px and are not drawn. There are no capital letters, which is why text passes
 * through normalizeText before measuring and drawing.
 */
String charset = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00e1\u00e0\u00e2\u00e9\u00e8\u00ea\u00ed\u00ec\u00ee\u00f3\u00f2\u00f4\u00fa\u00f9\u00fb\u00f1\u00e7.,`\"':+-|*.\u00a9\u00ae\u2122$\u20ac" + 
                 "c#*@()&%><!?\u00bf\u00a1/\\" ;

/**
 * One set of 18 board tiles. Entries 0 to 3 are the edge pieces drawn by drawBoardEdges, and the
 * height of entry 4 sets the board cell size.
 */
public Image[][] tileSets = new Image[1][18];
public int tileSet = 0;

/**
 * Set while the hint search runs, so drawBusyAnimation animates even without searchRunning.
 */
public static boolean busy = false;
/**
 * Number of filled user slots among 0 to 9, recounted after each save.
 */
private int savedCount = 0;
/**
 * Eight characters typed on the name screen. A space marks an empty position: typing fills the
 * first space and delete clears the last non-space.
 */
private char[] nameBuffer = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
/**
 * beginGame does its setup only while this is set. beginGame clears it, and abandonGame sets it
 * again for the next session.
 */
private boolean initPending = true;
private Image sliderKnob = null;
/**
 * Identity caches for wrapText and ellipsize: a hit needs the same String object, not just equal
 * text.
 */
private String lastText;
private String[] lastLines;
private String lastInput;
private String lastOutput;
/**
 * 0 when no check notice is showing; otherwise the time it started. paint shows the notice for
 * 3000 ms from then, and any key press resets this to 0.
 */
protected static long messageUntil = 0;
/**
 * Set by endGame, so a result is settled only once. The action and game menus show fewer rows
 * while it is set.
 */
public static boolean gameOver = false;

/**
 * Set by the options screen so that leaving it reloads tiles, and saves settings, only when
 * something changed.
 */
private boolean themeChanged = false;
private boolean optionsChanged = false;

protected MusicPlayer musicPlayer = MusicPlayer.getInstance();
/**
 * 0 is off, and 1 to 3 play track sound - 1. The value is stored in the settings record.
 */
protected byte sound = 0;
/**
 * Held by a startMusic thread while it starts playback, so a second start waits for the first.
 */
protected boolean musicStarting = false;
/**
 * Height of one font-3 line, set in loadAssets. Panels keep clear of this strip at the bottom,
 * where drawCommands paints the soft-key labels.
 */
protected int bottomInset = 0;
/**
 * Only their labels are used here: drawCommands paints okCommand at the bottom left and
 * backCommand at the bottom right.
 */
public static Command okCommand = null, backCommand = null;

/**
 * Drives the random dissolve in mutateGrid.
 */
Random random = new Random();

/**
 * Palettes for drawGrid. The first half holds the colour a cell starts with and the second half
 * the colour it changes to, at index + half. Alpha is 0, but Graphics.setColor ignores the top
 * byte, so the cells draw opaque. loadAssets sets the palettes to null after the intro.
 */
static  int[] logoColors = {
  argb(0, 0x54, 0x54, 0x54),argb(0, 0x54, 0x54, 0x54),argb(0, 0x54, 0x54, 0x54),argb(0, 255, 255, 255),
  argb(0, 40, 40, 150),argb(0, 0xff, 0x99, 0x00)};

static int[] accentColors = { 
  argb(0, 255, 255, 255), argb(0, 0xff, 0x99, 0x00) };

static int[] urlColors = { 
  argb(0, 255, 255, 255), argb(0, 255, 255, 255), argb(0, 255, 255, 255), argb(0, 0xff, 0x99, 0x00) };

static {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}

/**
 * Resets to state 0 and reads the logo grids before becoming the current screen, so the first
 * paint already has the intro data. The rest of the loading is done by loadAssets.
 */
public ChessScreen(final Display disp) {
    ChessScreen.state = 0;
    ChessScreen.display = disp;
    this.cursor = 0;
    this.loadLogo();
    ChessScreen.display.setCurrent(this);
}

/**
 * Runs the whole start-up on the calling thread, painting between steps through refreshFrame. With
 * introFrames 150 it shows 150 dissolve frames, 30 bar cells, one cell per image or glyph batch,
 * the remaining bar cells and then the slide-in. Afterwards it loads the theme tiles, sets the
 * board geometry in Chess, and frees everything that only the intro used.
 */
public final void loadAssets() {
    // frame is both the loop counter and the value paint reads, so advance is false here and the
    // loop alone moves it.
    for (this.frame = 0; this.frame < ChessScreen.introFrames; this.frame++) {
        this.refreshFrame(false);
    }
    // Frames introFrames to introFrames + 29 draw the first 30 cells of the loading bar before any
    // file is read.
    for (this.frame = ChessScreen.introFrames; this.frame < ChessScreen.introFrames + 30; ++this.frame) {
        this.refreshFrame(false);
    }
    try {

        // Each successful image moves the bar one cell. A failing image abandons the rest of this
        // block and leaves the later images null; drawBackground checks its images for null.
        this.background = Image.createImage("/bg.png");
        this.refreshFrame(true);
        this.background2 = Image.createImage("/bg2.png");
        // The logo area ends 15 px below background2, and the title-style panels are placed under
        // that line.
        this.logoBottom = this.background2.getHeight();
        this.logoBottom += 15;
        this.refreshFrame(true);
        this.slideImage = Image.createImage("/s.png");
        this.refreshFrame(true);
        this.slideImage2 = Image.createImage("/s2.png");
        this.refreshFrame(true);
        this.sliderKnob = Image.createImage("/g.png");
        this.refreshFrame(true);
    }
    catch (Exception e) {}

    
    // Settings are read before loadLanguage and the tile file, since those pick their files from
    // the saved language and theme.
    this.loadSettings();
    this.refreshFrame(true);
    try {
        // Glyph file layout: an int count, then for each glyph an int byte length followed by that
        // many bytes of image data. A read error leaves the remaining entries null and is printed.
        final DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/f1.dat"));
        this.glyphs1 = new Image[input.readInt()];
        for (int i = 0; i < this.glyphs1.length; ++i) {
            final byte[] data = new byte[input.readInt()];
            input.readFully(data);
            this.glyphs1[i] = Image.createImage(data, 0, data.length);
            // Repainting after every third glyph keeps the bar moving without a full frame per
            // glyph.
            if (i % 3 == 0) {
                this.refreshFrame(true);
            }
        }
        input.close();
    }
    catch (Exception ex) {
        ex.printStackTrace();
    }
    try {
        final DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/f2.dat"));
        this.glyphs2 = new Image[input.readInt()];
        for (int i = 0; i < this.glyphs2.length; ++i) {
            final byte[] data = new byte[input.readInt()];
            input.readFully(data);
            this.glyphs2[i] = Image.createImage(data, 0, data.length);
            if (i % 3 == 0) {
                this.refreshFrame(true);
            }
        }
        input.close();
    }
    catch (Exception ex) {
        ex.printStackTrace();
    }
    try {
        final DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/f3.dat"));
        this.glyphs3 = new Image[input.readInt()];
        for (int i = 0; i < this.glyphs3.length; ++i) {
            final byte[] data = new byte[input.readInt()];
            input.readFully(data);
            this.glyphs3[i] = Image.createImage(data, 0, data.length);
            if (i % 3 == 0) {
                this.refreshFrame(true);
            }
        }
        input.close();
    }
    catch (Exception ex) {
        ex.printStackTrace();
    }
    // Texts load after loadSettings so the saved language is known. Language 0 loads the English
    // file without a flag.
    this.loadLanguage();
    // Each busy frame is preceded by a bar step. A missing frame stays null, and drawBusyAnimation
    // then wraps early.
    for (int i = 0; i < 5; ++i) {
        this.refreshFrame(true);
        try {
            this.busyImages[i] = Image.createImage("/w" + i + ".png");
        }
        catch (Exception ex8) {}
    }
    // Corner images load the same way, one bar step each.
    for (int i = 0; i < 5; ++i) {
        this.refreshFrame(true);
        try {
            this.cornerImages[i] = Image.createImage("/b" + i + ".png");
        }
        catch (Exception ex9) {}
    }
    // Completes the loading bar, whose columns hold four cells each. Example: width 240 with
    // cellSize 2 and cellGap 2 gives 220 / 4 = 55 columns, so frame runs up to 55 * 4 +
    // introFrames + 10.
    final int columns = (this.getWidth() - 20) / (this.cellSize + this.cellGap);
    // Continues from the current frame to the bar's last cell plus 10 more frames, so the bar
    // always ends full whatever number of steps the loading took.
    for (int step = this.frame; step < columns * 4 + ChessScreen.introFrames + 10; ++step) {
        this.refreshFrame(true);
    }
    // frame runs from -1 down to -(introFrames / 2 - 1), and paint draws drawSlideIn(introFrames +
    // |frame|). With introFrames 150 these are steps 151 to 224, which move the second image 4 to
    // 296 px.
    for (this.frame = -1; this.frame > 0 - ChessScreen.introFrames / 2; --this.frame) {
        this.refreshFrame(false);
    }
    this.tileSet = 0;
    try {
        // Tile file layout: an int count clamped to the 18 slots, then per tile an int length and
        // its bytes. Entries past 18 are left unread.
        final DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/t" + (ChessScreen.theme + 1) + ".dat"));
        int readInt;
        if ((readInt = input.readInt()) > this.tileSets[this.tileSet].length) {
            readInt = this.tileSets[this.tileSet].length;
        }
        for (int i = 0; i < readInt; ++i) {
            final byte[] data;
            if ((data = new byte[input.readInt()]).length == 0) {
                // An empty entry reuses the previous tile.
                this.tileSets[this.tileSet][i] = ((i == 0) ? null : this.tileSets[this.tileSet][i - 1]);
            }
            else {
                input.readFully(data);
                this.tileSets[this.tileSet][i] = Image.createImage(data, 0, data.length);
            }
            // Collecting after each tile keeps peak memory down while the images are decoded.
            System.gc();
        }
        input.close();
    }
    catch (Exception ex) {
        ex.printStackTrace();
    }
    // Board geometry comes from the tiles. Entry 4 gives the cell size, and entry 0 (or entry 1
    // when 0 is empty) gives the border. The board is centred with its border: width 240, 26 px
    // cells and an 8 px border give boardX = (240 - 208 - 16) / 2 + 8 = 16.
    Chess.cellSize = this.tileSets[this.tileSet][4].getHeight();
    Chess.borderSize = ((this.tileSets[this.tileSet][0] == null) ? this.tileSets[this.tileSet][1].getHeight() : this.tileSets[this.tileSet][0].getHeight());
    Chess.boardX = (this.getWidth() - Chess.cellSize * 8 - Chess.borderSize * 2) / 2 + Chess.borderSize;
    Chess.boardY = (this.getHeight() - Chess.cellSize * 8 - Chess.borderSize * 2) / 2 + Chess.borderSize;
    this.savedCount = this.countSavedGames();
    this.bottomInset = this.lineHeight(3);
    this.setCommands(ChessScreen.texts.get("text.ok"), null);
    // Language 0 means none has been chosen, so the first run opens the language picker instead of
    // the title.
    if (ChessScreen.language == 0) {
        ChessScreen.state = 13;
    }
    else {
        ChessScreen.state = 1;
    }
    this.repaint();
    // The intro and slide-in are over, so their images, palettes and grids are released for
    // collection. drawIntro cannot run after this.
    this.slideImage = null;
    this.slideImage2 = null;
    ChessScreen.logoColors = null;
    ChessScreen.accentColors = null;
    ChessScreen.urlColors = null;
    this.releaseGrid(ChessScreen.logoGrid);
    this.releaseGrid(ChessScreen.logoMask);
    this.releaseGrid(ChessScreen.urlGrid);
    this.releaseGrid(ChessScreen.logoGrid2);
    System.gc();
    this.startMusic(false);
}

/**
 * Nulls every row of grid, so the rows can be collected while the static field still holds the
 * outer array. A null grid is ignored.
 */
final void releaseGrid(final byte[][] grid) {
    if (grid != null) {
        for (int i = 0; i < grid.length; ++i) {
            grid[i] = null;
        }
    }
}

/**
 * Paints one loading frame synchronously; serviceRepaints waits until paint has run, so the
 * animation keeps moving while this thread loads files. advance advances frame first.
 */
public final void refreshFrame( final boolean advance) {
    if (advance) {
        ++this.frame;
    }
    this.repaint();
    this.serviceRepaints();
    System.gc();
    this.sleepScaled(10);
}

/**
 * Draws one busy frame centred on the screen per call, only in the board states 2 to 9 while a
 * search runs or busy is set. busyFrame advances on each call and wraps to 0 after frame 4 or when
 * the next image is missing.
 */
protected final void drawBusyAnimation(Graphics g) {
    if ((ChessEngine.searchRunning || busy) && state >= 2 && state <= 9) {
        try {
            g.drawImage(this.busyImages[this.busyFrame++], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (this.busyFrame > 4) {
                this.busyFrame = 0;
            }
            if (this.busyImages[this.busyFrame] == null) {
                this.busyFrame = 0;
            }
        } catch (final Exception ex) {}
    }
}

/**
 * Appends one ply's text. history must already exist, which prepareNewGame ensures.
 */
protected final void addHistory(final String s) {
	history.addElement(s);
}

/**
 * Stores the level for later games and passes it to the engine once a game object exists.
 * loadSettings calls this before any game exists, so at start-up only the static field changes.
 */
public final void setDifficulty(final byte difficulty) {
    ChessScreen.difficulty = difficulty;
    if (this.game != null) {
        ChessEngine.setSearchLevel(difficulty);
    }
}

/**
 * Calls stopTask on any existing tick and clock task and then creates fresh ones, so each call
 * replaces both. Only the clock task is given this screen.
 */
protected final void startTasks() {
    if (this.tickTask != null) {
        this.tickTask.stopTask();
        this.tickTask = null;
    }
    this.tickTask = new GameTickTask();
    if (this.clockTask != null) {
        this.clockTask.stopTask();
        this.clockTask = null;
    }
    this.clockTask = new ClockTask(this);
}

/**
 * Marks the cell whose top-left corner is (x, y) relative to the board. Style 2 draws two-pixel
 * corner brackets with arms of cellSize / 8 + 1 px, which is 4 px for a 26 px cell. Style 1 draws
 * a double outline. Styles 3 and 4 draw a small dot and differ only in its inner colour. Any other
 * style draws nothing.
 */
public final void drawMarker(final Graphics graphics, final int x, final int y, final int style) {
    final int left = x + Chess.boardX;
    final int top = y + Chess.boardY;
    graphics.setColor(200, 0, 0);
    if (style == 2) {
        final int arm = (Chess.cellSize >> 3) + 1;
        graphics.drawLine(left, top, left + arm, top);
        graphics.drawLine(left, top + 1, left + arm, top + 1);
        graphics.drawLine(left, top, left, top + arm);
        graphics.drawLine(left + 1, top, left + 1, top + arm);
        graphics.drawLine(left + Chess.cellSize - 1, top, left + Chess.cellSize - arm - 1, top);
        graphics.drawLine(left + Chess.cellSize - 1, top + 1, left + Chess.cellSize - arm - 1, top + 1);
        graphics.drawLine(left + Chess.cellSize - 1, top - 1, left + Chess.cellSize - arm - 1, top);
        graphics.drawLine(left + Chess.cellSize - 1, top, left + Chess.cellSize - 1, top + arm);
        graphics.drawLine(left + Chess.cellSize - 1 - 1, top, left + Chess.cellSize - 1 - 1, top + arm);
        graphics.drawLine(left + Chess.cellSize - 1, top + Chess.cellSize - 1, left + Chess.cellSize - arm - 1, top + Chess.cellSize - 1);
        graphics.drawLine(left + Chess.cellSize - 1, top + Chess.cellSize - 1 - 1, left + Chess.cellSize - arm - 1, top + Chess.cellSize - 1 - 1);
        graphics.drawLine(left + Chess.cellSize - 1, top + Chess.cellSize - 1, left + Chess.cellSize - 1, top + Chess.cellSize - arm - 1);
        graphics.drawLine(left + Chess.cellSize - 1 - 1, top + Chess.cellSize - 1, left + Chess.cellSize - 1 - 1, top + Chess.cellSize - arm - 1);
        graphics.drawLine(left, top + Chess.cellSize - 1, left, top + Chess.cellSize - arm - 1);
        graphics.drawLine(left + 1, top + Chess.cellSize - 1, left + 1, top + Chess.cellSize - arm - 1);
        graphics.drawLine(left, top + Chess.cellSize - 1, left + arm, top + Chess.cellSize - 1);
        graphics.drawLine(left, top + Chess.cellSize - 1 - 1, left + arm, top + Chess.cellSize - 1 - 1);
    }
    else if (style == 1) {
        graphics.drawRect(left + 0, top + 0, Chess.cellSize - 1, Chess.cellSize - 1);
        graphics.drawRect(left + 1, top + 1, Chess.cellSize - 3, Chess.cellSize - 3);
    }
    else if (style == 3 || style == 4) {
        graphics.setColor(16384);
        graphics.drawRect(left + (Chess.cellSize >> 1) - 2, top + (Chess.cellSize >> 1) - 2, 4, 4);
        if (style == 3) {
            graphics.setColor(65535);
        }
        else {
            graphics.setColor(65280);
        }
        graphics.drawRect(left + (Chess.cellSize >> 1) - 1, top + (Chess.cellSize >> 1) - 1, 2, 2);
        graphics.setColor(0);
        graphics.drawRect(left + (Chess.cellSize >> 1), top + (Chess.cellSize >> 1), 0, 0);
    }
}

/**
 * Stops engine thinking and returns to the board with a full redraw. resumePlay does the same.
 */
public final void showBoard() {
    ChessEngine.stopThinking();
    ChessScreen.state = 2;
    ChessScreen.repaintNeeded = true;
}

public final void resumePlay() {
    this.showBoard();
}

/**
 * Enters state 3; when already there, it only asks for a redraw.
 */
public final void showThinking() {
    if (ChessScreen.state == 3) {
        ChessScreen.repaintNeeded = true;
        return;
    }
    ChessScreen.state = 3;
    ChessScreen.repaintNeeded = true;
}

/**
 * Shows result message msgId and settles the rating with outcome. The resume slot is deleted
 * first, so a finished game cannot be resumed. gameOver guards the rest: a second call before the
 * next game does not adjust the rating again.
 */
public final void endGame(int msgId, final byte outcome) {
    try {
        // The resume slot is dropped even when endGame is called again. Deleting an absent store
        // throws, and that is ignored.
        RecordStore.deleteRecordStore("Chess3G" + 10);
    }
    catch (Throwable t) {}
    if (!ChessScreen.gameOver) {
        ChessScreen.gameOver = true;
        ChessScreen.state = 4;
        this.msgId = msgId;
        this.adjustRating(outcome);
        this.setCommands(ChessScreen.texts.get("text.ok"), null);
    }
}

/**
 * Prepares a fresh engine session, at most once per setting of initPending. With resume set and a
 * resume record in slot 10, that game is replayed. Otherwise the opening name is cleared.
 */
protected final void beginGame(boolean resume) {
    if (!this.initPending) {
        return;
    }
    ChessScreen.gameOver = false;
    this.initPending = false;
    if (this.game == null) {
        this.game = new ChessEngine();
    }
    // A fresh session: reset screen state, restart the tasks, reset the engine and history, then
    // decide between resuming and a new board.
    ChessEngine.progressTotal = 121;
    this.resetGameState();
    this.startTasks();
    this.prepareNewGame();
    ChessScreen.repaintNeeded = true;
    // readRecord creates an absent resume store but returns null for it, so a missing resume game
    // takes the new-board branch.
    if (resume && this.readRecord("Chess3G10") != null) {
        this.showBoard();
        this.repaint();
        this.loadGame(10);
    }
    else {
        this.showBoard();
        if (this.game != null) {
            ChessEngine.openingName = null;
        }
    }
    this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
}

/**
 * Stops sound, clears the labels, stops the tick task and waits a scaled 500 ms before notifying
 * the midlet. Any exception along the way still ends in notifyDestroyed.
 */
protected final void exitApp() {
    try {
        this.musicPlayer.stopAll();
        this.setCommands(null, null);
        this.repaint();
        if (this.tickTask != null) {
            this.tickTask.stopTask();
        }
        this.sleepScaled(500);
    }
    catch (Exception ex) {}
    ChessScreen.midlet.notifyDestroyed();
}

/**
 * Starts sound track sound - 1 on a new thread, unless sound is 0 or that track is already in state
 * 1. stopFirst stops all sound first, so a newly chosen tune replaces the old one. The thread waits
 * while another one holds musicStarting.
 */
protected final void startMusic(final boolean stopFirst) {
    if (stopFirst) {
        this.musicPlayer.stopAll();
    }
    if (this.sound <= 0 || this.musicPlayer.playingStates[this.sound - 1][MusicPlayer.stateIndex] == 1) {
        return;
    }
    new Thread() {

        public final void run() {
            // Polls in 100 ms steps while another start holds musicStarting. The repaint and
            // serviceRepaints that follow show the screen before playback begins.
            while (ChessScreen.this.musicStarting) {
                ChessScreen.this.sleepScaled(100);
            }
            ChessScreen.this.musicStarting = true;
            ChessScreen.this.repaint();
            ChessScreen.this.serviceRepaints();
            // sound is read again because the options screen may have changed it while this thread
            // waited.
            if (ChessScreen.this.sound > 0) {
                ChessScreen.this.musicPlayer.playSound(ChessScreen.this.sound - 1, -1);
            }
            ChessScreen.this.musicStarting = false;
        }
    }.start();
}

/**
 * Sleeps ms scaled by delayScale / delayDivisor, multiplying first so short delays keep their
 * precision: 10 * 3 / 4 sleeps 7 ms, whereas 10 * (3 / 4) would be 0. Interruption is ignored.
 */
protected final void sleepScaled(int ms) {
    try {
        ms = ms * ChessScreen.delayScale / ChessScreen.delayDivisor;
        Thread.sleep(ms);
    }
    catch (Exception ex) {}
}

/**
 * Returns record 1 of store name, or null when it cannot be read. The store is opened with create
 * set, so reading an absent name creates an empty store whose missing record 1 gives null. The
 * store is closed on every path.
 */
private final byte[] readRecord(final String name) {
    byte[] record = null;
    RecordStore openRecordStore = null;
    try {
        record = (openRecordStore = RecordStore.openRecordStore(name, true)).getRecord(1);
    }
    catch (RecordStoreException ex) {}
    finally {
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (RecordStoreException ex2) {}
        }
    }
    return record;
}

/**
 * Reads the settings record written by saveSettings. The names get their defaults first, so they
 * keep them when no record exists. A parsing error keeps every value read before it.
 */
private final void loadSettings() {
    try {
        playerName = "";
        opponentName = "";
        this.slotNames = new String[10];
        for (int i = 0; i < 10; ++i) {
            this.slotNames[i] = "Slot " + (i + 1);
        }
        byte[] record;
        if ((record = this.readRecord("Chess3N")) == null) {
            return;
        }
        ChessScreen.language = record[0];
        this.setDifficulty(difficulty = record[1]);
        // Bytes are signed in Java, so each half is brought back to 0..255 before combining. A
        // rating of 500 is stored as the bytes -12 and 1: -12 + 256 = 244, and 244 + 256 * 1 =
        // 500.
        int flagsLow = record[2];
        int flagsHigh = record[3];
        if (flagsLow < 0) {
            flagsLow += 256;
        }
        if (flagsHigh < 0) {
            flagsHigh += 256;
        }
        ChessScreen.optionFlags = flagsLow + 256 * flagsHigh;
        int ratingLow = record[4];
        int ratingHigh = record[5];
        if (ratingLow < 0) {
            ratingLow += 256;
        }
        if (ratingHigh < 0) {
            ratingHigh += 256;
        }
        ChessScreen.rating = ratingLow + 256 * ratingHigh;
        ChessScreen.theme = record[6];
        this.sound = record[7];
        // From byte 8 come length-prefixed strings: player name, opponent name, then the ten slot
        // names. Each length byte follows the previous string. With a 3-byte player name the
        // opponent's length byte is at 8 + 3 + 1 = 12.
        playerName = new String(record, 9, record[8]);
        int opponentAt = 8 + (record[8] + 1);
        opponentName = new String(record, opponentAt + 1, record[opponentAt]);
        int nameAt = opponentAt + (record[opponentAt] + 1);
        for (int i = 0; i < 10; ++i) {
            final String s = new String(record, nameAt + 1, record[nameAt]);
            nameAt += record[nameAt] + 1;
            this.slotNames[i] = s;
        }
    }
    catch (Exception ex2) {}
}

/**
 * Writes the settings record in the layout loadSettings reads: language, difficulty, optionFlags
 * low and high, rating low and high, theme and sound, then twelve length-prefixed names. Record 1
 * is replaced when it exists and added otherwise.
 */
private final void saveSettings() {
    try {
        Thread.yield();
        if (this.stopped) {
            return;
        }
        Thread.yield();
        final Vector vector = new Vector<byte[]>();
        // length starts at 2, so the record ends with two zero bytes after the names that
        // loadSettings does not read.
        int length = 2;
        // Names are written with the platform default encoding, and loadSettings decodes them with
        // the same default.
        final byte[] bytes = playerName.getBytes();
        vector.addElement(bytes);
        length += bytes.length + 1;
        final byte[] bytes2 = opponentName.getBytes();
        vector.addElement(bytes2);
        length += bytes2.length + 1;
        for (int i = 0; i < 10; ++i) {
            final byte[] bytes3 = this.slotNames[i].getBytes();
            length += bytes3.length + 1;
            vector.addElement(bytes3);
        }
        // Eight fixed setting bytes, then the length-prefixed names.
        final byte[] array;
        (array = new byte[8 + length])[0] = ChessScreen.language;
        array[1] = ChessScreen.difficulty;
        array[2] = (byte)(ChessScreen.optionFlags & 0xFF);
        array[3] = (byte)(ChessScreen.optionFlags >>> 8 & 0xFF);
        array[4] = (byte)(ChessScreen.rating & 0xFF);
        array[5] = (byte)(ChessScreen.rating >>> 8 & 0xFF);
        array[6] = ChessScreen.theme;
        array[7] = this.sound;
        int j = 0;
        int n = 8;
        while (j < 12) {
            final byte[] array2 = (byte[]) vector.elementAt(j);
            // A length is stored in one byte, so a name must stay under 128 bytes to read back as
            // a positive length.
            array[n] = (byte)array2.length;
            for (int k = 0; k < array2.length; ++k) {
                array[n + 1 + k] = array2[k];
            }
            n += 1 + array2.length;
            ++j;
        }
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("Chess3N", true);
            byte[] record = null;
            // A failed getRecord means the store holds no record yet. addRecord then gives the
            // first record of a new store, ID 1.
            try {
                record = openRecordStore.getRecord(1);
            }
            catch (InvalidRecordIDException ex) {}
            catch (RecordStoreException ex2) {}
            if (record != null) {
                openRecordStore.setRecord(1, array, 0, array.length);
            }
            else {
                openRecordStore.addRecord(array, 0, array.length);
            }
            openRecordStore.closeRecordStore();
        }
        catch (RecordStoreException ex3) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex4) {}
        }
    }
    catch (Exception ex5) {}
}

/**
 * Counts user slots 0 to 9 that hold moves; the resume slot is not counted.
 */
public final int countSavedGames() {
    int count = 0;
    for (int i = 0; i < 10; ++i) {
        if (this.hasSavedGame(i)) {
            ++count;
        }
    }
    return count;
}

/**
 * Slot 10 always reports false. Any other slot counts when its record has at least one byte after
 * the optional 64 marker. A missing record comes back null, indexing it throws, and the result is
 * false.
 */
public final boolean hasSavedGame(final int slot) {
    if (slot == 10) {
        return false;
    }
    try {
        int start = 0;
        byte[] record;
        if ((record = this.readRecord("Chess3G" + slot))[0] > 63) {
            ++start;
        }
        if (start < record.length) {
            return true;
        }
    }
    catch (Exception ex2) {}
    return false;
}

/**
 * Replays the moves stored in slot onto a cleared engine and returns how many were replayed.
 * Loading a user slot (slot != 10) sets phase 2, so the loaded game is not rated. The resume slot
 * keeps the current phase unless its marker is present. A missing record gives a fresh board and
 * returns 0. An error partway through also returns 0, with the moves before it already applied.
 */
public final int loadGame(final int slot) {
    try {
        final byte[] record = this.readRecord("Chess3G" + slot);
        int replayed = 0;
        int i = 0;
        // The engine is reset and given the current level before the record is looked at.
        ChessEngine.newGame();
        ChessEngine.setSearchLevel(ChessScreen.difficulty);
        if (slot != 10) {
            ChessScreen.ratingPhase = 2;
        }
        if (record == null) {
            ChessScreen.sideToMove = ChessEngine.getSideToMove();
            Chess.syncBoard();
            ChessScreen.repaintNeeded = true;
            return 0;
        }
        // A leading byte above 63 marks a game that was already rated.
        if (record[0] > 63) {
            ++i;
            ChessScreen.ratingPhase = 2;
        }
        ChessScreen.history.removeAllElements();
        // Each move is a length byte followed by that many bytes handed to Move. Moves of 4 and 5
        // bytes start at 0 and 5, or at 1 and 6 behind the marker. Every replayed move is applied,
        // synced and shown before the next one.
        while (i < record.length) {
            final byte length = record[i];
            final Move move = new Move(record, i + 1, length);
            i += length + 1;
            ChessEngine.makeMove(move);
            Chess.syncBoard();
            Chess.showMove(move);
            ++replayed;
        }
        ChessScreen.sideToMove = ChessEngine.getSideToMove();
        // turn follows sideToMove after the replay: 1 gives 0, anything else gives 1.
        ChessScreen.turn = ((ChessScreen.sideToMove == 1) ? 0 : 1);
        Chess.syncBoard();
        ChessScreen.repaintNeeded = true;
        return replayed;
    }
    catch (Exception ex2) {}
    return 0;
}

/**
 * Builds a game record from the engine's move list. A 64 marker comes first when ratingPhase is 2,
 * then each ply as a length byte and its bytes. Two moves of 4 and 5 bytes give 5 + 6 = 11 bytes,
 * or 12 with the marker. No moves, or any error, gives null.
 */
private final byte[] serializeGame() {
    try {
        if (ChessEngine.plyCount == 0) {
            return null;
        }
        int size = 0;
        for (int i = 0; i < ChessEngine.plyCount; ++i) {
            size += ChessEngine.getHistoryMove(i).size() + 1;
        }
        byte[] record = null;
        int offset;
        if (ChessScreen.ratingPhase == 2) {
            offset = 1;
            (record = new byte[size + 1])[0] = 64;
        }
        else {
            offset = 0;
            record = new byte[size];
        }
        for (int j = 0; j < ChessEngine.plyCount; ++j) {
            // writeTo fills the bytes after the length slot and returns their count. That count
            // becomes the length byte and moves offset to the next ply.
            record[offset] = ChessEngine.getHistoryMove(j).writeTo(record, offset + 1);
            offset += record[offset] + 1;
        }
        return record;
    }
    catch (Exception ex) {
        return null;
    }
}

/**
 * Writes serializeGame's bytes as record 1 of Chess3G plus slot, replacing or adding it. A game
 * without moves writes nothing, so an earlier record in that slot stays.
 */
private final void saveGame(final int slot) {
    Thread.yield();
    if (this.stopped) {
        return;
    }
    Thread.yield();
    byte[] data;
    if ((data = this.serializeGame()) == null) {
        return;
    }
    RecordStore openRecordStore = null;
    try {
        byte[] record = null;
        try {
            record = (openRecordStore = RecordStore.openRecordStore("Chess3G" + slot, true)).getRecord(1);
        }
        catch (InvalidRecordIDException ex) {}
        catch (RecordStoreException ex2) {}
        if (record != null) {
            openRecordStore.setRecord(1, data, 0, data.length);
            openRecordStore.closeRecordStore();
        }
        else {
            openRecordStore.addRecord(data, 0, data.length);
            openRecordStore.closeRecordStore();
        }
    }
    catch (Throwable t) {
        // A failed write must not leave the store open.
        try {
            openRecordStore.closeRecordStore();
        }
        catch (Throwable t2) {}
    }
}

/**
 * Charges the current game once: it acts only in phase 0 and moves it to phase 1. The charge
 * depends on the rating against target = difficulty * 100 + 500. At difficulty 3 (target 800), 650
 * loses 1, 800 loses 3 and 950 loses 10. A rating below 350 is lifted to 350 and not charged. The
 * result is saved at once, so the charge stays unless adjustRating refunds it.
 */
public final void updateRating() {
    if (ChessScreen.ratingPhase == 0) {
        ChessScreen.ratingPhase = 1;
        final int target = ChessScreen.difficulty * 100 + 500;
        if (ChessScreen.rating < target - 100) {
            ChessScreen.ratingDelta = -1;
        }
        else if (ChessScreen.rating <= target + 100) {
            ChessScreen.ratingDelta = -3;
        }
        else {
            ChessScreen.ratingDelta = -10;
        }
        if (ChessScreen.rating < 350) {
            ChessScreen.rating = 350;
            ChessScreen.ratingDelta = 0;
        }
        ChessScreen.rating += ChessScreen.ratingDelta;
        this.saveSettings();
    }
}

/**
 * Clears the screen's per-game state: clocks, result flag, last and hint moves, the move lock and
 * turn. The engine and history are left alone.
 */
private final void resetGameState() {
    this.clocks[0] = 0;
    this.clocks[1] = 0;
    ChessScreen.gameOver = false;
    Chess.lastMove = null;
    this.hintMove = null;
    ChessScreen.moveLocked = false;
    ChessScreen.repaintNeeded = true;
    ChessScreen.turn = 0;
}

/**
 * Resets the engine at the current level, starts a new empty history, and returns ratingPhase to 0
 * so the new game can be rated.
 */
private final void prepareNewGame() {
    this.hintMove = null;
    Chess.lastMove = null;
    ChessEngine.newGame();
    ChessEngine.setSearchLevel(ChessScreen.difficulty);
    ChessScreen.history = new Vector();
    ChessScreen.ratingPhase = 0;
    Chess.syncBoard();
}

/**
 * Settles a charge made by updateRating. It acts only in phase 1 and does not change phase;
 * endGame's gameOver check keeps a game from being settled twice. Outcome 0 refunds the charge and
 * moves the rating 2 points toward the target when it is more than 50 away. Outcome 1 refunds the
 * charge, adds 10, 3 or 1 depending on how far below target + 200 the rating sits, and caps the
 * result at 1600. Any other outcome leaves the charge in place.
 */
public final void adjustRating(final byte outcome) {
    if (ChessScreen.ratingPhase == 1) {
        final int target = ChessScreen.difficulty * 100 + 500;
        // Example at target 800 after a charge of -1 from 650. Outcome 0 refunds to 650, which is
        // below 750, and ends at 652. Outcome 1 refunds to 650, which is below 700, and ends at
        // 660.
        if (outcome == 0) {
            ChessScreen.rating -= ChessScreen.ratingDelta;
            if (ChessScreen.rating < target - 50) {
                ChessScreen.rating += 2;
            }
            else if (ChessScreen.rating > target + 50) {
                ChessScreen.rating -= 2;
            }
        }
        else if (outcome == 1) {
            ChessScreen.rating -= ChessScreen.ratingDelta;
            if (ChessScreen.rating < target - 100) {
                ChessScreen.rating += 10;
            }
            else if (ChessScreen.rating < target + 100) {
                ChessScreen.rating += 3;
            }
            else if (ChessScreen.rating < target + 200) {
                ++ChessScreen.rating;
            }
            if (ChessScreen.rating > 1600) {
                ChessScreen.rating = 1600;
            }
        }
        this.saveSettings();
    }
}

/**
 * Forces a full board redraw when the canvas becomes visible again.
 */
public final void showNotify() {
    ChessScreen.repaintNeeded = true;
}

 /**
  * Treats a held key as repeated presses, except for the listed codes. These include the raw -6
  * and -7 and the FIRE, GAME_A and GAME_B actions (8, 9, 10), so confirming or opening a menu
  * happens once per press.
  */
 protected final void keyRepeated(final int keyCode) {
    int gameAction = -1;
    try {
        if (keyCode == -6 || keyCode == -7) {
            gameAction = keyCode;
        }
        else {
            gameAction = this.getGameAction(keyCode);
        }
    }
    catch (Exception ex) {}
    if (gameAction != -6 && gameAction != -7 && gameAction != 48 && gameAction != 42 && gameAction != 35 && gameAction != 8 && gameAction != 9 && gameAction != 10) {
        this.keyPressed(keyCode);
    }
}

 /**
  * Any key ends the check notice before handleKey runs. Exceptions from handling are swallowed,
  * and the heap is collected after each key.
  */
 protected final void keyPressed(final int keyCode) {
    try {
        ChessScreen.messageUntil = 0L;
        this.handleKey(keyCode);
        System.gc();
    }
    catch (Exception ex) {}
}

 /**
  * Dispatches on state. Codes -6 and -7 pass unchanged and act as confirm and back on most
  * screens; other keys go through getGameAction, where 1 is UP, 6 DOWN, 2 LEFT, 5 RIGHT and 8
  * FIRE. Long work runs on this thread, so branches first show a notice with repaint and
  * serviceRepaints, then pause 300 ms before working.
  */
 protected final void handleKey(final int keyCode) {
    // Any key after loading restarts the music when it is not playing.
    if (ChessScreen.state != 0) {
        this.startMusic(false);
    }
    int gameAction = -1;
    try {
        if (keyCode == -6 || keyCode == -7) {
            gameAction = keyCode;
        }
        else {
            gameAction = this.getGameAction(keyCode);
        }
    }
    catch (Exception ex) {}
    int rows = 0;
    int n3 = 0;
    // Keys do nothing while loading runs.
    if (ChessScreen.state == 0) {
        return;
    }
    // Title rows 0 to 4. Row 1 is hidden while savedCount is 0, so moving up from row 2 lands on 0
    // and moving down from 0 lands on 2.
    if (ChessScreen.state == 1) {
        switch (gameAction) {
            case -7:
                this.exitApp();
                break;
            case 1:
                if (--this.cursor < 0) {
                    this.cursor = 4;
                }
                if (this.savedCount == 0 && this.cursor == 1) {
                    this.cursor = 0;
                    break;
                }
                break;
            case 6:
                if (++this.cursor > 4) {
                    this.cursor = 0;
                }
                if (this.savedCount == 0 && this.cursor == 1) {
                    this.cursor = 2;
                    break;
                }
                break;
            case -6:
            case 8: {
                switch (this.cursor) {
                    // Row 0 shows the notice over the background, then starts a session with
                    // resume set, replaying Chess3G10 when that record exists.
                    case 0: {
                        ChessScreen.state = 20;
                        this.setCommands(null, null);
                        this.repaint();
                        this.serviceRepaints();
                        this.sleepScaled(300);
                        this.resetGameState();
                        this.markDirty();
                        this.startTasks();
                        ChessScreen.state = 2;
                        this.beginGame(true);
                        if (this.game != null) {
                            ChessEngine.openingName = null;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Row 1 opens the slot list from the title (state 10).
                        ChessScreen.state = 10;
                        this.cursor = 0;
                        this.scroll = 0;
                        this.setCommands(ChessScreen.texts.get("text.ok"), ChessScreen.texts.get("text.title"));
                        break;
                    }
                    case 2: {
                        this.themeChanged = false;
                        this.optionsChanged = false;
                        ChessScreen.state = 30;
                        this.cursor = 0;
                        this.setCommands(ChessScreen.texts.get("text.change"), ChessScreen.texts.get("text.title"));
                        break;
                    }
                    case 3: {
                        final String line;
                        // The instructions have '<' and '>' turned into spaces before wrapping to
                        // the screen width less 30.
                        this.lines = this.wrapText((line = ChessScreen.texts.getLine("instructions", 0)).replace('<', ' ').replace('>', ' '), this.getWidth() - 30, 1);
                        this.pageRows = (this.getHeight() - 30) / this.lineHeight(1);
                        this.scrollTop = 0;
                        ChessScreen.state = 31;
                        this.cursor = 0;
                        break;
                    }
                    case 4: {
                        this.exitApp();
                        break;
                    }
                }
                break;
            }
        }
        this.repaint();
    }
    else if (ChessScreen.state == 10 || ChessScreen.state == 11) {
        switch (gameAction) {
            // -7 goes back to the title from state 10 and to the board from 11.
            case -7:
                if (ChessScreen.state == 10) {
                    this.cursor = 0;
                    this.setCommands(ChessScreen.texts.get("text.ok"), null);
                    ChessScreen.state = 1;
                    break;
                }
                ChessScreen.repaintNeeded = true;
                this.cursor = 0;
                this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                ChessScreen.state = 2;
                break;
            case -6:
            case 8: {
                // n3 keeps the list state, because state is replaced by the notice straight away.
                if ((n3 = ChessScreen.state) == 11) {
                    ChessScreen.state = 16;
                }
                else {
                    ChessScreen.state = 20;
                }
                this.setCommands(null, null);
                this.repaint();
                this.serviceRepaints();
                this.sleepScaled(300);
                // Leaving mode 1 while a search runs: request a stop, wait 300 ms, and undo one
                // move before switching to mode 0.
                if (ChessScreen.mode == 1) {
                    if (ChessEngine.searchRunning) {
                        ChessEngine.stopRequested = true;
                        this.sleepScaled(300);
                        ChessEngine.undoMove();
                    }
                    ChessScreen.mode = 0;
                }
                this.resetGameState();
                ChessScreen.state = 2;
                // From the title, a session is started first so the engine exists, then the slot
                // is replayed over it.
                if (n3 == 11) {
                    this.startTasks();
                    this.loadGame(this.cursor);
                }
                else {
                    this.startTasks();
                    this.beginGame(false);
                    this.loadGame(this.cursor);
                    this.markDirty();
                }
                this.cursor = 0;
                ChessScreen.state = 2;
                this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                Chess.lastMove = null;
                this.hintMove = null;
                break;
            }
            // Up from row 0 wraps to the last row and shows the end of the list. With 7 saves and
            // 5 visible rows that is cursor 6 and scroll 2.
            case 1:
                if (--this.cursor < 0) {
                    this.cursor = this.savedCount - 1;
                    this.scroll = this.savedCount - this.visibleRows;
                    break;
                }
                if (this.cursor < this.scroll) {
                    this.scroll = this.cursor;
                    break;
                }
                break;
            case 6:
                if (++this.cursor > this.savedCount - 1) {
                    this.cursor = 0;
                    this.scroll = 0;
                    break;
                }
                // Moving below the window's last row scrolls it by one. Cursor 5 with scroll 0 and
                // 5 rows gives scroll 1.
                if (this.cursor > this.scroll + this.visibleRows - 1) {
                    this.scroll = this.cursor - this.visibleRows + 1;
                    break;
                }
                break;
        }
        this.repaint();
    }
    else if (ChessScreen.state == 12) {
        // The save list has the existing names plus one row for a new save, unless all ten slots
        // are full.
        rows = ((this.savedCount == 10) ? this.savedCount : (this.savedCount + 1));
        switch (gameAction) {
            case -7: {
                if (ChessScreen.state == 10) {
                    this.cursor = 0;
                    this.setCommands(ChessScreen.texts.get("text.ok"), null);
                    ChessScreen.state = 1;
                    break;
                }
                ChessScreen.repaintNeeded = true;
                this.cursor = 0;
                this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                ChessScreen.state = 2;
                break;
            }
            case -6:
            case 8:
                // The new-save row starts from a blank name. An existing slot preloads its name,
                // cut to eight characters and padded with spaces.
                if (this.savedCount != 10 && this.cursor == this.savedCount) {
                    for (int i = 0; i < this.nameBuffer.length; ++i) {
                        this.nameBuffer[i] = ' ';
                    }
                }
                else {
                    for (int i = 0; i < this.nameBuffer.length; ++i) {
                        if (this.slotNames[this.cursor].toCharArray().length > i) {
                            this.nameBuffer[i] = this.slotNames[this.cursor].toCharArray()[i];
                        }
                        else {
                            this.nameBuffer[i] = ' ';
                        }
                    }
                }
                this.editSlot = this.cursor;
                ChessScreen.repaintNeeded = true;
                this.cursor = 0;
                ChessScreen.state = 14;
                break;
            case 1:
                if (--this.cursor < 0) {
                    this.cursor = rows - 1;
                    this.scroll = rows - this.visibleRows;
                    break;
                }
                if (this.cursor < this.scroll) {
                    this.scroll = this.cursor;
                    break;
                }
                break;
            case 6:
                if (++this.cursor > rows - 1) {
                    this.cursor = 0;
                    this.scroll = 0;
                    break;
                }
                if (this.cursor > this.scroll + this.visibleRows - 1) {
                    this.scroll = this.cursor - this.visibleRows + 1;
                    break;
                }
                break;
        }
        this.repaint();
    }
    else if (ChessScreen.state == 14) {
        switch (gameAction) {
            // Only -6 saves, because FIRE types letters. A blank first position means nothing has
            // been typed, so the key is ignored.
            case -6: {
                if (this.nameBuffer[0] == ' ') {
                    break;
                }
                ChessScreen.repaintNeeded = true;
                ChessScreen.state = 15;
                this.setCommands(null, null);
                this.repaint();
                this.serviceRepaints();
                this.sleepScaled(300);
                // Slot names belong to the settings record, so settings are saved after the game
                // itself.
                this.slotNames[this.editSlot] = new String(this.nameBuffer).trim();
                this.saveGame(this.editSlot);
                this.saveSettings();
                this.savedCount = this.countSavedGames();
                ChessScreen.repaintNeeded = true;
                ChessScreen.state = 2;
                this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                break;
            }
            case -7: {
                ChessScreen.repaintNeeded = true;
                this.cursor = 0;
                ChessScreen.state = 2;
                this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                break;
            }
            case 2: {
                if (--this.cursor < 0) {
                    this.cursor = 26;
                }
                break;
            }
            case 5: {
                if (++this.cursor > 26) {
                    this.cursor = 0;
                }
                break;
            }
            // Down adds 7 and wraps over 27 keys, so 22 (w) goes to 2 (c). Key 20 goes to the
            // delete key, drawn in the same column one row lower, and delete goes back to 0.
            case 6: {
                if (this.cursor == 20) {
                    this.cursor = 26;
                }
                else if (this.cursor == 26) {
                    this.cursor = 0;
                }
                else {
                    this.cursor += 7;
                    if (this.cursor > 26) {
                        this.cursor -= 27;
                    }
                }
                break;
            }
            // Up from 0 goes to the delete key. Other keys subtract 7 and wrap, so 3 (d) goes to
            // 23 (x).
            case 1: {
                if (this.cursor == 0) {
                    this.cursor = 26;
                }
                else {
                    this.cursor -= 7;
                    if (this.cursor < 0) {
                        this.cursor += 27;
                    }
                }
                break;
            }
            case 8: {
                // Index 26 is the delete key; the others type a letter.
                if (this.cursor == 26) {
                    for (int i = this.nameBuffer.length - 1; i >= 0; --i) {
                        if (this.nameBuffer[i] != ' ') {
                            this.nameBuffer[i] = ' ';
                            break;
                        }
                    }
                    break;
                }
                // A letter fills the first empty position. When all eight positions are filled,
                // the letter is dropped.
                for (int i = 0; i < this.nameBuffer.length; ++i) {
                    if (this.nameBuffer[i] == ' ') {
                        this.nameBuffer[i] = (char)(97 + this.cursor);
                        break;
                    }
                }
                break;
            }
        }
        this.repaint();
    }
    else if (ChessScreen.state == 13) {
        // Rows 0 to 4 become languages 1 to 5. The choice is saved at once and the title menu
        // follows.
        switch (gameAction) {
            case -6:
            case 8:
                ChessScreen.language = (byte)(this.cursor + 1);
                this.loadLanguage();
                this.saveSettings();
                this.cursor = 0;
                ChessScreen.state = 1;
                break;
            case 1: {
                if (--this.cursor < 0) {
                    this.cursor = 4;
                    break;
                }
                break;
            }
            case 6: {
                if (++this.cursor > 4) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
        }
        this.repaint();
    }
    else if (ChessScreen.state != 15 && ChessScreen.state != 16 && ChessScreen.state != 18 && ChessScreen.state != 20) {
        if (ChessScreen.state == 17) {
            switch (gameAction) {
                case -6:
                case 8:
                    ChessScreen.repaintNeeded = true;
                    ChessScreen.state = 2;
                    this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                    break;
            }
            this.repaint();
        }
        else if (ChessScreen.state == 30) {
            // Option rows: 0 sound, 1 the 0x4 flag, 2 theme, 3 language. Only LEFT steps a value
            // back; RIGHT, FIRE and -6 step it forward, with wrapping.
            switch (gameAction) {
                case -7: {
                    // Leaving does work only when something changed, behind the notice: tiles
                    // reload for a new theme, then settings are saved.
                    if (this.optionsChanged) {
                        ChessScreen.state = 18;
                        this.setCommands(null, null);
                        this.repaint();
                        this.serviceRepaints();
                        this.sleepScaled(300);
                        if (this.themeChanged) {
                            // Old tiles are nulled one at a time, with collection between, so
                            // their memory is freed before the new set loads. The file layout and
                            // the empty-entry rule match loadAssets.
                            this.tileSet = 0;
                            int i = 0;
                            try {
                                while (i < this.tileSets[this.tileSet].length) {
                                    this.tileSets[this.tileSet][i] = null;
                                    System.gc();
                                    ++i;
                                }
                                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/t" + (ChessScreen.theme + 1) + ".dat"));
                                int readInt;
                                if ((readInt = dataInputStream.readInt()) > this.tileSets[this.tileSet].length) {
                                    readInt = this.tileSets[this.tileSet].length;
                                }
                                for (int l = 0; l < readInt; ++l) {
                                    final byte[] array;
                                    if ((array = new byte[dataInputStream.readInt()]).length == 0) {
                                        this.tileSets[this.tileSet][l] = ((l == 0) ? null : this.tileSets[this.tileSet][l - 1]);
                                    }
                                    else {
                                        dataInputStream.readFully(array);
                                        this.tileSets[this.tileSet][l] = Image.createImage(array, 0, array.length);
                                    }
                                    System.gc();
                                }
                                dataInputStream.close();
                            }
                            catch (Exception ex4) {
                                ex4.printStackTrace();
                            }
                        }
                        this.saveSettings();
                    }
                    this.cursor = 0;
                    ChessScreen.state = 1;
                    this.setCommands(ChessScreen.texts.get("text.ok"), null);
                    break;
                }
                case -6:
                case 2:
                case 5:
                case 8: {
                    this.optionsChanged = true;
                    switch (this.cursor) {
                        case 0: {
                            if (gameAction == 2) {
                                if (--this.sound < 0) {
                                    this.sound = 3;
                                }
                            }
                            else if (++this.sound > 3) {
                                this.sound = 0;
                            }
                            // stopFirst ends the old tune so the new value takes effect at once.
                            // Sound 0 then stays silent.
                            this.startMusic(true);
                            break;
                        }
                        case 1: {
                            if ((ChessScreen.optionFlags & 0x4) != 0x0) {
                                ChessScreen.optionFlags &= 0xFFFFFFFB;
                                break;
                            }
                            ChessScreen.optionFlags |= 0x4;
                            break;
                        }
                        case 2: {
                            if (gameAction == 2) {
                                if (--ChessScreen.theme < 0) {
                                    ChessScreen.theme = 2;
                                }
                            }
                            else if (++ChessScreen.theme > 2) {
                                ChessScreen.theme = 0;
                            }
                            this.themeChanged = true;
                            break;
                        }
                        case 3: {
                            if (gameAction == 2) {
                                if (--ChessScreen.language < 1) {
                                    ChessScreen.language = 5;
                                }
                            }
                            else if (++ChessScreen.language > 5) {
                                ChessScreen.language = 1;
                            }
                            // Texts reload at once, so the options and their labels redraw in the
                            // new language.
                            this.loadLanguage();
                            this.setCommands(ChessScreen.texts.get("text.change"), ChessScreen.texts.get("text.title"));
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    if (--this.cursor < 0) {
                        this.cursor = 3;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (++this.cursor > 3) {
                        this.cursor = 0;
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        }
        else if (ChessScreen.state == 31) {
            switch (gameAction) {
                case -6:
                case 8:
                    ChessScreen.state = 1;
                    this.cursor = 0;
                    this.setCommands(ChessScreen.texts.get("text.ok"), null);
                    if (this.lines != null) {
                        for (int i = 0; i < this.lines.length; ++i) {
                            this.lines[i] = null;
                        }
                        this.lines = null;
                        System.gc();
                    }
                    break;
                case 1: {
                    if (--this.scrollTop < 0) {
                        this.scrollTop = 0;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (++this.scrollTop > this.lines.length - 1 - this.pageRows) {
                        this.scrollTop = this.lines.length - 1 - this.pageRows;
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        }
        else if (ChessScreen.state == 100) {
            // Action menu. In mode 1 only the move list is shown, so any choice means item 2. When
            // gameOver is set only items 0 and 2 are shown, so row 1 also means item 2.
            switch (gameAction) {
                case -7:
                    ChessScreen.repaintNeeded = true;
                    ChessScreen.state = 2;
                    this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                    break;
                case -6:
                case 8:
                    if (ChessScreen.mode == 1) {
                        n3 = 2;
                    }
                    else if (ChessScreen.gameOver && this.cursor == 1) {
                        n3 = 2;
                    }
                    else {
                        n3 = this.cursor;
                    }
                    // Item 0 undoes. The game stops being rated, then the last ply is taken back,
                    // and in mode 0 one more, so the same side is to move as two plies earlier.
                    switch (n3) {
                        case 0:
                            ChessScreen.repaintNeeded = true;
                            ChessScreen.state = 2;
                            this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                            ChessScreen.ratingPhase = 2;
                            if (ChessScreen.history.size() > 0) {
                                ChessEngine.stopThinking();
                                ChessEngine.undoMove();
                                ChessScreen.history.removeElementAt(ChessScreen.history.size() - 1);
                                if (ChessScreen.mode == 0 && ChessScreen.history.size() > 0) {
                                    ChessEngine.undoMove();
                                    ChessScreen.history.removeElementAt(ChessScreen.history.size() - 1);
                                }
                            }
                            ChessScreen.gameOver = false;
                            ChessScreen.moveLocked = false;
                            Chess.syncBoard();
                            Chess.lastMove = null;
                            this.hintMove = null;
                            this.repaint();
                            return;
                        // Item 1 starts a search and, on this thread, repaints every 300 ms until
                        // bestMove is set. The result is kept in hintMove. busy makes
                        // drawBusyAnimation animate in the meantime.
                        case 1: {
                            ChessScreen.repaintNeeded = true;
                            ChessScreen.state = 2;
                            this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                            this.repaint();
                            this.serviceRepaints();
                            if (!ChessEngine.searchRunning) {
                                busy = true;
                                ChessEngine.stopThinking();
                                ChessEngine.bestMove = null;
                                this.game.startThinking();
                                while (ChessEngine.bestMove == null) {
                                    this.repaint();
                                    this.serviceRepaints();
                                    this.sleepScaled(300);
                                }
                                // After the search, bestMove is kept as the hint, undoMove runs
                                // once, and the search flags are cleared here.
                                this.hintMove = ChessEngine.bestMove;
                                ChessEngine.undoMove();
                                ChessEngine.bestMove = null;
                                ChessEngine.searchRunning = false;
                                busy = false;
                                ChessScreen.repaintNeeded = true;
                            }
                            this.repaint();
                            return;
                        }
                        // Builds the list with literal backslash-n breaks, which wrapText honours:
                        // a header, a blank line, then one row per move pair. History entries a, b
                        // and c give rows "1.|a|b" and "2.|c", which paint splits at '|' into
                        // columns.
                        case 2: {
                            String string = null;
                            if (ChessEngine.openingName != null && ChessEngine.openingName.length() > 0) {
                                string = ChessEngine.openingName.replace('?', ' ') + "\\n";
                            }
                            else {
                                string = ChessScreen.texts.get("text.history") + "\\n";
                            }
                            for (int i = 0; i < ChessScreen.history.size(); ++i) {
                                if (i % 2 == 0) {
                                    string = string + "\\n" + (i / 2 + 1) + ".|" + ChessScreen.history.elementAt(i).toString().trim();
                                }
                                else {
                                    string = string + "|" + ChessScreen.history.elementAt(i).toString().trim();
                                }
                            }
                            this.lines = this.wrapText(string, this.getWidth() - 20, 1);
                            this.pageRows = (this.getHeight() - 30) / this.lineHeight(1);
                            this.scrollTop = 0;
                            ChessScreen.repaintNeeded = true;
                            ChessScreen.state = 120;
                            this.cursor = 0;
                            this.setCommands(ChessScreen.texts.get("text.ok"), null);
                            this.repaint();
                            return;
                        }
                    }
                    this.repaint();
                    return;
                case 1:
                    // Mode 1 has one row, so the cursor stays put. Otherwise the last row is 1
                    // when gameOver is set and 2 when it is not.
                    if (ChessScreen.mode != 1 && --this.cursor < 0) {
                        this.cursor = (ChessScreen.gameOver ? 1 : 2);
                        break;
                    }
                    break;
                case 6:
                    if (ChessScreen.mode != 1 && ++this.cursor > (ChessScreen.gameOver ? 1 : 2)) {
                        this.cursor = 0;
                        break;
                    }
                    break;
            }
            this.repaint();
        }
        else if (ChessScreen.state == 101) {
            // Game menu. playing is !gameOver and hasSaves is whether a user save exists; the rows
            // shown, and what each cursor position does, depend on both.
            final boolean playing = !ChessScreen.gameOver;
            final boolean hasSaves = this.savedCount > 0;
            switch (gameAction) {
                case -7:
                case 2: {
                    ChessScreen.repaintNeeded = true;
                    if (playing) {
                        ChessScreen.state = 110;
                    }
                    else {
                        ChessScreen.state = 2;
                    }
                    this.cursor = 0;
                    break;
                }
                case -6:
                case 8: {
                    switch (this.cursor) {
                        // Row 0 starts a new game behind the notice. Leaving mode 1 stops its
                        // search first and flips turn.
                        case 0: {
                            ChessScreen.state = 16;
                            this.setCommands(null, null);
                            this.repaint();
                            this.serviceRepaints();
                            this.sleepScaled(300);
                            this.resetGameState();
                            if (ChessScreen.mode == 1) {
                                if (ChessEngine.searchRunning) {
                                    ChessEngine.stopRequested = true;
                                    this.sleepScaled(300);
                                    ChessEngine.undoMove();
                                }
                                ChessScreen.mode = 0;
                                ChessScreen.turn = ((ChessScreen.turn == 0) ? 1 : 0);
                            }
                            ChessScreen.state = 2;
                            this.prepareNewGame();
                            Chess.startNewGame();
                            ChessScreen.history.removeAllElements();
                            this.showBoard();
                            if (this.game != null) {
                                ChessEngine.openingName = null;
                            }
                            this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                            Chess.lastMove = null;
                            this.hintMove = null;
                            this.repaint();
                            break;
                        }
                        default: {
                            ChessScreen.repaintNeeded = true;
                            // After a result the last row abandons: row 1 without saves, row 2
                            // with them.
                            if ((!playing && !hasSaves && this.cursor == 1) || (!playing && hasSaves && this.cursor == 2)) {
                                this.abandonGame();
                                break;
                            }
                            // During play row 1 saves. With no moves a message (state 17) shows
                            // instead. With no saves yet the name screen opens directly for slot
                            // 0; otherwise the save list opens.
                            if (playing && this.cursor == 1) {
                                if (ChessScreen.history.size() > 0) {
                                    if (ChessScreen.state == 4) {
                                        ChessScreen.state = 18;
                                        this.setCommands(ChessScreen.texts.get("text.ok"), null);
                                        break;
                                    }
                                    this.cursor = 0;
                                    this.scroll = 0;
                                    if (this.savedCount == 0) {
                                        for (int i = 0; i < this.nameBuffer.length; ++i) {
                                            this.nameBuffer[i] = ' ';
                                        }
                                        this.editSlot = 0;
                                        ChessScreen.state = 14;
                                        break;
                                    }
                                    ChessScreen.state = 12;
                                    break;
                                }
                                ChessScreen.state = 17;
                                this.setCommands(ChessScreen.texts.get("text.ok"), null);
                                break;
                            }
                            // The load row is row 1 after a result and row 2 during play, both
                            // only with saves; it opens the in-game slot list.
                            if ((!playing && hasSaves && this.cursor == 1) || (playing && hasSaves && this.cursor == 2)) {
                                if (this.savedCount == 0) {
                                    ChessScreen.state = 2;
                                    this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                                }
                                else {
                                    this.cursor = 0;
                                    this.scroll = 0;
                                    ChessScreen.state = 11;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Up from row 0 wraps to the last row: row 1 when two rows show (no saves), row 2
                // when three show.
                case 1: {
                    if (--this.cursor < 0) {
                        if (!playing && !hasSaves) {
                            this.cursor = 1;
                            break;
                        }
                        if (!playing) {
                            this.cursor = 2;
                            break;
                        }
                        if (!hasSaves) {
                            this.cursor = 1;
                            break;
                        }
                        this.cursor = 2;
                        break;
                    }
                    break;
                }
                case 6: {
                    // Down wraps to row 0 past the same last row, which depends on the rows shown.
                    ++this.cursor;
                    if (!playing && !hasSaves && this.cursor > 1) {
                        this.cursor = 0;
                        break;
                    }
                    if (!playing && hasSaves && this.cursor > 2) {
                        this.cursor = 0;
                        break;
                    }
                    if (!hasSaves && playing && this.cursor > 1) {
                        this.cursor = 0;
                        break;
                    }
                    if (this.cursor > 2) {
                        this.cursor = 0;
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        }
        else if (ChessScreen.state == 102) {
            switch (gameAction) {
                case -6:
                case 8:
                    ChessScreen.repaintNeeded = true;
                    ChessScreen.state = 2;
                    this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                    break;
            }
            this.repaint();
        }
        else if (ChessScreen.state == 110) {
            // Board menu. The right soft key closes it and applies playersChoice; a different
            // mode excludes the game from rating.
            switch (gameAction) {
                case -7: {
                    ChessScreen.repaintNeeded = true;
                    ChessScreen.state = 2;
                    n3 = 0;
                    // n3 records whether the mode changed; any change makes the game unrated.
                    // Leaving mode 1 mid-search stops it, undoes one move, drops the move-now
                    // request and flips turn.
                    switch (ChessScreen.playersChoice) {
                        case 0: {
                            if (ChessScreen.mode != 0) {
                                n3 = 1;
                                if (ChessScreen.mode == 1 && ChessEngine.searchRunning) {
                                    ChessEngine.stopRequested = true;
                                    this.sleepScaled(300);
                                    ChessEngine.undoMove();
                                    ChessScreen.moveNowRequested = false;
                                    Chess.lastMove = null;
                                    this.hintMove = null;
                                    ChessScreen.turn = ((ChessScreen.turn == 0) ? 1 : 0);
                                }
                                ChessScreen.ratingPhase = 2;
                                ChessScreen.mode = 0;
                                // In mode 0 a pending move-now request starts the computer's move
                                // at once.
                                if (ChessScreen.moveNowRequested) {
                                    Chess.startComputerMove();
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (ChessScreen.mode != 2) {
                                n3 = 1;
                                if (ChessScreen.mode == 1 && ChessEngine.searchRunning) {
                                    ChessEngine.stopRequested = true;
                                    this.sleepScaled(300);
                                    ChessEngine.undoMove();
                                    ChessScreen.moveNowRequested = false;
                                    Chess.lastMove = null;
                                    this.hintMove = null;
                                    ChessScreen.turn = ((ChessScreen.turn == 0) ? 1 : 0);
                                }
                                ChessScreen.ratingPhase = 2;
                                ChessScreen.mode = 2;
                                this.resumePlay();
                                if (ChessScreen.moveNowRequested) {
                                    ChessScreen.sideToMove = ChessEngine.getSideToMove();
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (ChessScreen.mode != 1) {
                                n3 = 1;
                                ChessScreen.ratingPhase = 2;
                                ChessScreen.mode = 1;
                                ChessScreen.turn = ((ChessScreen.turn == 0) ? 1 : 0);
                            }
                            break;
                        }
                    }
                    // Without a mode change, a move-now request is acted on here, and a game that
                    // already has moves stops being rated.
                    if (n3 == 0 && ChessScreen.moveNowRequested) {
                        if (this.serializeGame() != null) {
                            ChessScreen.ratingPhase = 2;
                        }
                        if (ChessScreen.mode == 0) {
                            Chess.startComputerMove();
                        }
                        else if (ChessScreen.mode != 1) {
                            ChessScreen.sideToMove = ChessEngine.getSideToMove();
                        }
                        ChessScreen.moveNowRequested = false;
                    }
                    this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                    break;
                }
                // Rows 0..4 are game menu, skill (scroll preloaded with difficulty), players
                // (preloaded with playersChoice), board options and abandon.
                case -6:
                case 8:
                case 5: {
                    ChessScreen.repaintNeeded = true;
                    switch (this.cursor) {
                        case 0: {
                            this.cursor = 0;
                            ChessScreen.state = 101;
                            break;
                        }
                        case 1: {
                            // The skill and players screens keep their selection in scroll,
                            // preloaded with the current value.
                            this.scroll = ChessScreen.difficulty;
                            ChessScreen.state = 111;
                            break;
                        }
                        case 2: {
                            this.scroll = ChessScreen.playersChoice;
                            ChessScreen.state = 112;
                            break;
                        }
                        case 3: {
                            ChessScreen.state = 113;
                            break;
                        }
                        // Row 4 abandons the game and returns to the title.
                        case 4: {
                            this.abandonGame();
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    if (--this.cursor < 0) {
                        this.cursor = 4;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (++this.cursor > 4) {
                        this.cursor = 0;
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        }
        else if (ChessScreen.state == 111) {
            // scroll is the level 0 to 8. UP and LEFT lower it and DOWN and RIGHT raise it, with
            // wrapping. Confirm has no break, so after saving it falls into the -7 case and
            // returns to the board menu.
            switch (gameAction) {
                case -6:
                case 8: {
                    this.setDifficulty((byte)this.scroll);
                    this.saveSettings();
                }
                case -7: {
                    ChessScreen.repaintNeeded = true;
                    this.cursor = 0;
                    this.scroll = 0;
                    ChessScreen.state = 110;
                    break;
                }
                case 1:
                case 2: {
                    if (--this.scroll < 0) {
                        this.scroll = 8;
                        break;
                    }
                    break;
                }
                case 5:
                case 6: {
                    if (++this.scroll > 8) {
                        this.scroll = 0;
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        }
        else if (ChessScreen.state == 112) {
            // Confirm stores the row in playersChoice and, having no break, falls into the close
            // case. The mode itself changes only when the board menu closes.
            switch (gameAction) {
                case -6:
                case 8: {
                    ChessScreen.playersChoice = this.scroll;
                }
                case -7:
                case 2: {
                    ChessScreen.repaintNeeded = true;
                    this.cursor = 0;
                    this.scroll = 0;
                    ChessScreen.state = 110;
                    break;
                }
                case 1: {
                    if (--this.scroll < 0) {
                        this.scroll = 2;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (++this.scroll > 2) {
                        this.scroll = 0;
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        }
        else if (ChessScreen.state == 113) {
            // Row 0 flips the board direction. Row 1 asks for a move now, applied when the board
            // menu closes. Confirm, -7 and LEFT return to the board menu, while UP, DOWN and other
            // keys stay here.
            switch (gameAction) {
                case -7:
                case 2:
                    break;
                case -6:
                case 8: {
                    switch (this.scroll) {
                        case 0: {
                            if (ChessScreen.direction == 1) {
                                ChessScreen.direction = -1;
                                break;
                            }
                            ChessScreen.direction = 1;
                            break;
                        }
                        case 1: {
                            ChessScreen.moveNowRequested = true;
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    if (--this.scroll < 0) {
                        this.scroll = 1;
                    }
                    this.repaint();
                    return;
                }
                case 6: {
                    if (++this.scroll > 1) {
                        this.scroll = 0;
                    }
                    this.repaint();
                    return;
                }
                default: {
                    this.repaint();
                    return;
                }
            }
            ChessScreen.repaintNeeded = true;
            this.cursor = 0;
            this.scroll = 0;
            ChessScreen.state = 110;
            this.repaint();
        }
        else if (ChessScreen.state == 120) {
            switch (gameAction) {
                case -6:
                case 8:
                    ChessScreen.repaintNeeded = true;
                    ChessScreen.state = 2;
                    this.cursor = 0;
                    this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                    if (this.lines != null) {
                        for (int i = 0; i < this.lines.length; ++i) {
                            this.lines[i] = null;
                        }
                        this.lines = null;
                        System.gc();
                    }
                    break;
                case 1:
                    if (this.scrollTop - 1 < 0) {
                        this.scrollTop = 0;
                        break;
                    }
                    --this.scrollTop;
                    break;
                case 6:
                    // DOWN keeps scrollTop at 0 when every line fits; otherwise it stops at
                    // lines.length - 1 - pageRows.
                    if (this.lines.length <= this.pageRows) {
                        this.scrollTop = 0;
                        break;
                    }
                    if (this.scrollTop + 1 > this.lines.length - 1 - this.pageRows) {
                        this.scrollTop = this.lines.length - 1 - this.pageRows;
                        break;
                    }
                    ++this.scrollTop;
                    break;
            }
            this.repaint();
        }
        else if (ChessScreen.state == 4) {
            // Confirm moves from the result message to state 9, still on the board, with the play
            // labels.
            switch (gameAction) {
                case -6:
                case 8:
                    ChessScreen.repaintNeeded = true;
                    ChessScreen.state = 9;
                    this.cursor = 0;
                    this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                    break;
            }
            this.repaint();
        }
        else if (ChessScreen.state == 8) {
            switch (gameAction) {
                case 1: {
                    if (--this.cursor < 0) {
                        this.cursor = 3;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (++this.cursor > 3) {
                        this.cursor = 0;
                        break;
                    }
                    break;
                }
                case -6:
                case 8: {
                    // Rows 0 to 3 stand for promotion codes 5 down to 2. The move taken is the
                    // legal move from the selected square to the cursor square with that code of
                    // either sign, so cursor 0 matches 5 or -5. Squares are numbered y * 8 + x.
                    final int piece = 5 - this.cursor;
                    final Move[] legalMoves = Chess.getLegalMoves();
                    for (int i = 0; i < legalMoves.length; ++i) {
                        final Move move = legalMoves[i];
                        if (move.fromSquare == Chess.selectedY * 8 + Chess.selectedX && move.toSquare == Chess.cursorY * 8 + Chess.cursorX && (move.promotion == piece || move.promotion == -piece)) {
                            Chess.makeMove(move);
                            if (ChessScreen.mode == 2) {
                                Chess.lastMove = move;
                                this.hintMove = null;
                            }
                            break;
                        }
                    }
                    // Whether or not a move matched, the selection is cleared and play returns to
                    // the board.
                    ChessScreen.moveLocked = false;
                    Chess.selectedY = -1;
                    Chess.selectedX = -1;
                    ChessScreen.repaintNeeded = true;
                    ChessScreen.state = 2;
                    this.cursor = 0;
                    this.setCommands(ChessScreen.texts.get("text.action"), ChessScreen.texts.get("text.menu"));
                    // Starts the 3 s notice when the side to move is in check, the game has no
                    // result, and no notice is showing.
                    if (ChessEngine.canCaptureKing(ChessEngine.sideToMove) && !ChessScreen.gameOver && ChessScreen.messageUntil == 0L) {
                        ChessScreen.messageUntil = System.currentTimeMillis();
                        break;
                    }
                    break;
                }
            }
            this.repaint();
        }
        else {
            // Board states. Every key clears flags 0x2, 0x8 and 0x10. While the computer searches
            // in mode 0 only -6 is handled here; otherwise -6 opens the action menu and -7 the
            // board menu, or the game menu after a result.
            ChessScreen.optionFlags &= 0xFFFFFFF7;
            ChessScreen.optionFlags &= 0xFFFFFFEF;
            ChessScreen.optionFlags &= 0xFFFFFFFD;
            if (ChessScreen.mode == 0 && ChessEngine.searchRunning) {
                if (gameAction == -6) {
                    // A stop before the engine thread has taken the request would hold it in its
                    // waiting loop, so only a search that has begun is stopped.
                    ChessEngine.stopRequested = !ChessEngine.thinkRequested;
                    this.repaint();
                }
            }
            else if (gameAction == -6) {
                // In mode 1 a search keeps running while the menu is open; other modes stop
                // thinking first.
                if (this.game != null && ChessScreen.mode != 1) {
                    ChessEngine.stopThinking();
                }
                ChessScreen.state = 100;
                this.cursor = 0;
                this.setCommands(ChessScreen.texts.get("text.ok"), ChessScreen.texts.get("text.back"));
                this.repaint();
            }
            else if (gameAction == -7) {
                if (this.game != null && ChessScreen.mode != 1) {
                    ChessEngine.stopThinking();
                }
                if (ChessScreen.gameOver) {
                    ChessScreen.state = 101;
                }
                else {
                    ChessScreen.state = 110;
                }
                this.cursor = 0;
                this.scroll = 0;
                ChessScreen.moveNowRequested = false;
                // playersChoice is set from mode with 1 and 2 swapped; the board menu converts it
                // back.
                switch (ChessScreen.mode) {
                    case 0: {
                        ChessScreen.playersChoice = 0;
                        break;
                    }
                    case 1: {
                        ChessScreen.playersChoice = 2;
                        break;
                    }
                    case 2: {
                        ChessScreen.playersChoice = 1;
                        break;
                    }
                }
                this.setCommands(ChessScreen.texts.get("text.ok"), ChessScreen.texts.get("text.back"));
                this.repaint();
            }
            // Chess.handleKey receives every key in these states after the switch above, so it
            // already sees the new state when a menu has just opened.
            Chess.handleKey(keyCode);
        }
    }
    else {
        this.repaint();
    }
}

 protected final void markDirty() {
    ChessScreen.repaintNeeded = true;
}

 /**
  * Ends the session behind the notice and returns to the title. An unfinished game with moves is
  * stored in resume slot 10 along with the settings; otherwise slot 10 is deleted so no stale game
  * resumes. initPending lets the next beginGame set up again.
  */
 protected final void abandonGame() {
    ChessScreen.state = 15;
    this.setCommands(null, null);
    this.repaint();
    this.serviceRepaints();
    this.sleepScaled(300);
    if (ChessScreen.mode == 1) {
        if (ChessEngine.searchRunning) {
            ChessEngine.stopRequested = true;
            this.sleepScaled(300);
            ChessEngine.undoMove();
        }
        ChessScreen.mode = 0;
        Chess.lastMove = null;
        this.hintMove = null;
    }
    // The tick task stops before writing, so the position is saved while no tick can change it.
    if (ChessScreen.history.size() > 0 && !ChessScreen.gameOver) {
        if (this.tickTask != null) {
            this.tickTask.stopTask();
            this.tickTask = null;
        }
        this.saveGame(10);
        this.saveSettings();
    }
    else {
        try {
            RecordStore.deleteRecordStore("Chess3G" + 10);
        }
        catch (Throwable t) {}
    }
    this.initPending = true;
    this.setCommands(ChessScreen.texts.get("text.ok"), null);
    this.cursor = 0;
    Thread.yield();
    ChessScreen.state = 1;
}

/**
 * Draws the screen for state. Each menu is a panel sized to its widest line and centred over the
 * board or the background, and the soft-key labels are drawn last over everything. Any exception
 * ends the frame without drawing the rest.
 */
protected final void paint(final Graphics graphics) {
    try {
        if (ChessScreen.state == 0) {
            if (this.frame < 0) {
                this.drawSlideIn(ChessScreen.introFrames + Math.abs(this.frame), graphics);
            }
            else if (this.frame < ChessScreen.introFrames) {
                this.drawIntro(this.frame, graphics);
            }
            else {
                this.drawLoadingBar(this.frame - ChessScreen.introFrames, graphics);
            }
        }
        else if (ChessScreen.state == 1) {
            this.drawBackground(graphics);
            final String[] lines = ChessScreen.texts.getLines("title");
            int i = 0;
            for (int j = 0; j < lines.length; ++j) {
                if ((this.savedCount != 0 || j != 1) && this.measureText(lines[j], 1) > i) {
                    i = this.measureText(lines[j], 1);
                }
            }
            final int n = this.lineHeight(1) * (lines.length - ((this.savedCount == 0) ? 1 : 0)) + 10;
            final int n2 = (this.getWidth() - i) / 2 - 5;
            int n3;
            // Title-style panels are centred between logoBottom and the bottom strip, then raised
            // if they would overlap it. Height 320, logoBottom 100, strip 14 and panel 90 give 100
            // + (320 - 90 - 14 - 100) / 2 - 5 = 153, and 153 + 90 fits above 306.
            if ((n3 = this.logoBottom + (this.getHeight() - n - this.bottomInset - this.logoBottom) / 2 - 5) + n > this.getHeight() - this.bottomInset) {
                n3 = this.getHeight() - this.bottomInset - n - 5;
            }
            this.drawPanel(graphics, n2, n3, i + 10, n, true, true);
            for (int k = 0; k < lines.length - ((this.savedCount == 0) ? 1 : 0); ++k) {
                this.drawTextAligned(graphics, lines[k + ((k > 0 && this.savedCount == 0) ? 1 : 0)], n2 + 5, n3 + 5 + k * this.lineHeight(1) + 1, 20, (this.cursor == k + ((k > 0 && this.savedCount == 0) ? 1 : 0)) ? 1 : 2);
            }
        }
        else if (ChessScreen.state == 10 || ChessScreen.state == 11) {
            if (ChessScreen.state == 10) {
                this.drawBackground(graphics);
            }
            else {
                this.drawBoard(graphics);
            }
            final String[] slotNames = this.slotNames;
            int l = 0;
            for (int n4 = 0; n4 < slotNames.length; ++n4) {
                if (this.measureText(slotNames[n4], 1) > l) {
                    l = this.measureText(slotNames[n4], 1);
                }
            }
            int n5;
            // At most five rows show. visibleRows is stored here for handleKey's scrolling.
            if (this.savedCount > 4) {
                n5 = this.lineHeight(1) * 5 + 10;
                this.visibleRows = 5;
            }
            else {
                n5 = this.lineHeight(1) * this.savedCount + 10;
                this.visibleRows = this.savedCount;
            }
            final int n6 = (this.getWidth() - l) / 2 - 5;
            int n9;
            if (ChessScreen.state == 10) {
                if ((n9 = this.logoBottom + (this.getHeight() - n5 - this.bottomInset - this.logoBottom) / 2 - 5) + n5 > this.getHeight() - this.bottomInset) {
                    n9 = this.getHeight() - this.bottomInset - n5 - 5;
                }
            }
            else {
                n9 = (this.getHeight() - n5 - this.bottomInset) / 2;
            }
            // When rows are hidden the panel grows 5 px above and below to make room for the
            // scroll arrows.
            this.drawPanel(graphics, n6, n9 - ((this.visibleRows < this.savedCount) ? 5 : 0), l + 10, n5 + ((this.visibleRows < this.savedCount) ? 10 : 0), true, true);
            for (int n10 = 0; n10 < this.visibleRows; ++n10) {
                this.drawTextAligned(graphics, slotNames[this.scroll + n10], n6 + 5, n9 + 5 + n10 * this.lineHeight(1) + 1, 20, (this.cursor == this.scroll + n10) ? 1 : 2);
            }
            if (this.scroll > 0) {
                drawArrow(graphics, this.getWidth() / 2 - 2, n9, 2, argb(0, 128, 128, 128));
            }
            if (this.scroll + this.visibleRows - 1 < this.savedCount - 1) {
                drawArrow(graphics, this.getWidth() / 2 - 2, n9 + 5 + this.lineHeight(1) * this.visibleRows + 5, 3, argb(0, 128, 128, 128));
            }
        }
        else if (ChessScreen.state == 12) {
            this.drawBoard(graphics);
            String[] wrapText = null;
            final String[] slotNames2 = this.slotNames;
            int n11 = 0;
            for (int n12 = 0; n12 < slotNames2.length; ++n12) {
                if (this.measureText(slotNames2[n12], 1) > n11) {
                    n11 = this.measureText(slotNames2[n12], 1);
                }
            }
            int n13;
            // With all ten slots full only three rows show, with the names centred, and a note
            // wrapped in font 3 sits at the bottom of the panel.
            if (this.savedCount == 10) {
                if (n11 < this.getWidth() * 2 / 3) {
                    n11 = this.getWidth() * 2 / 3;
                }
                wrapText = this.wrapText(ChessScreen.texts.getLine("save", 1), n11, 3);
                n13 = this.lineHeight(1) * 3 + this.lineHeight(3) * wrapText.length + 15;
                this.visibleRows = 3;
            }
            else if (this.savedCount + 1 > 4) {
                n13 = this.lineHeight(1) * 5 + 10;
                this.visibleRows = 5;
                if (this.measureText(ChessScreen.texts.getLine("save", 0), 1) > n11) {
                    n11 = this.measureText(ChessScreen.texts.getLine("save", 0), 1);
                }
            }
            else {
                n13 = this.lineHeight(1) * (this.savedCount + 1) + 10;
                this.visibleRows = this.savedCount + 1;
                if (this.measureText(ChessScreen.texts.getLine("save", 0), 1) > n11) {
                    n11 = this.measureText(ChessScreen.texts.getLine("save", 0), 1);
                }
            }
            final int n14 = (this.getWidth() - n11) / 2 - 5;
            final int n15 = (this.getHeight() - n13 - this.bottomInset) / 2;
            this.drawPanel(graphics, n14, n15 - ((this.visibleRows < ((this.savedCount == 10) ? (this.savedCount - 1) : this.savedCount)) ? 5 : 0), n11 + 10, n13 + ((this.visibleRows < ((this.savedCount == 10) ? (this.savedCount - 1) : this.savedCount)) ? 10 : 0), true, true);
            for (int n16 = 0; n16 < this.visibleRows; ++n16) {
                if (this.scroll + n16 == this.savedCount) {
                    this.drawTextAligned(graphics, ChessScreen.texts.getLine("save", 0), n14 + 5, n15 + 5 + n16 * this.lineHeight(1) + 1, 20, (this.cursor == this.scroll + n16) ? 1 : 2);
                }
                else {
                    this.drawTextAligned(graphics, slotNames2[this.scroll + n16], (this.savedCount == 10) ? (this.getWidth() / 2) : (n14 + 5), n15 + 5 + n16 * this.lineHeight(1) + 1, (this.savedCount == 10) ? 17 : 20, (this.cursor == this.scroll + n16) ? 1 : 2);
                }
            }
            if (wrapText != null) {
                for (int n17 = 0; n17 < wrapText.length; ++n17) {
                    this.drawTextAligned(graphics, wrapText[n17], this.getWidth() / 2, n15 + n13 - (wrapText.length - n17) * this.lineHeight(3), 17, 3);
                }
            }
            if (this.scroll > 0) {
                drawArrow(graphics, this.getWidth() / 2 - 2, n15, 2, argb(0, 128, 128, 128));
            }
            if (this.scroll + this.visibleRows - 1 < ((this.savedCount == 10) ? (this.savedCount - 1) : this.savedCount)) {
                drawArrow(graphics, this.getWidth() / 2 - 2, n15 + 5 + this.lineHeight(1) * this.visibleRows + 5, 3, argb(0, 128, 128, 128));
            }
        }
        else if (ChessScreen.state == 13) {
            this.drawBackground(graphics);
            final String[] lines2 = ChessScreen.texts.getLines("lang");
            int n18 = 0;
            for (int n19 = 0; n19 < lines2.length; ++n19) {
                if (this.measureText(lines2[n19], 1) > n18) {
                    n18 = this.measureText(lines2[n19], 1);
                }
            }
            final int n20 = this.lineHeight(1) * lines2.length + 10;
            final int n21 = (this.getWidth() - n18) / 2 - 5;
            int n22;
            if ((n22 = this.logoBottom + (this.getHeight() - n20 - this.bottomInset - this.logoBottom) / 2 - 5) + n20 > this.getHeight() - this.bottomInset) {
                n22 = this.getHeight() - this.bottomInset - n20 - 5;
            }
            this.drawPanel(graphics, n21, n22, n18 + 10, n20, true, true);
            for (int n23 = 0; n23 < lines2.length; ++n23) {
                this.drawTextAligned(graphics, lines2[n23], n21 + 5, n22 + 5 + n23 * this.lineHeight(1) + 1, 20, (this.cursor == n23) ? 1 : 2);
            }
        }
        else if (ChessScreen.state == 14) {
            this.drawBoard(graphics);
            // Grid cells are one "w" wide plus 5 px. A letter sits at column index % 7 and row
            // index / 7, and the delete label is drawn in column 6 of row 3.
            final int measureText = this.measureText("w", 1);
            final int lineHeight = this.lineHeight(1);
            final int n24 = (measureText + 5) * 7 + 20;
            final int n25 = (lineHeight + 5) * 6 + 5;
            final int n26 = (this.getWidth() - n24) / 2;
            final int n27 = (this.getHeight() - n25 - this.bottomInset) / 2;
            this.drawPanel(graphics, n26, n27, n24, n25, true, true);
            this.drawText(graphics, ChessScreen.texts.getLine("save", 2), this.getWidth() / 2, n27 + 5, 17);
            // Letters a..z on a 7-column grid; code 123 is the delete key.
            for (int n28 = 97; n28 <= 123; ++n28) {
                if (n28 == 123) {
                    this.drawTextAligned(graphics, ChessScreen.texts.getLine("save", 4), n26 + 10 + 6 * (measureText + 5) + (measureText - this.measureText(ChessScreen.texts.getLine("save", 4), 1)) / 2 + measureText / 4, n27 + lineHeight + 10 + 3 * (lineHeight + 5), 20, 1);
                    if (this.cursor != n28 - 97) {
                        continue;
                    }
                    graphics.setColor(200, 0, 0);
                    graphics.drawRect(n26 + 10 + 6 * (measureText + 5) - 1 + measureText / 4, n27 + lineHeight + 10 + 3 * (lineHeight + 5), measureText, lineHeight);
                }
                else {
                    this.drawText(graphics, "" + (char)n28, n26 + 10 + (n28 - 97) % 7 * (measureText + 5) + (measureText - this.measureText("" + (char)n28, 1)) / 2 + measureText / 4, n27 + lineHeight + 10 + (n28 - 97) / 7 * (lineHeight + 5), 20);
                    if (this.cursor != n28 - 97) {
                        continue;
                    }
                    graphics.setColor(200, 0, 0);
                    graphics.drawRect(n26 + 10 + (n28 - 97) % 7 * (measureText + 5) - 1 + measureText / 4, n27 + lineHeight + 10 + (n28 - 97) / 7 * (lineHeight + 5), measureText, lineHeight);
                }
            }
            // The prompt and the typed name are joined and trimmed, so trailing empty positions do
            // not show.
            this.drawText(graphics, (ChessScreen.texts.getLine("save", 3) + " " + new String(this.nameBuffer)).trim(), this.getWidth() / 2, n27 + n25 - 5 - lineHeight, 17);
        }
        else if (ChessScreen.state == 15 || ChessScreen.state == 18) {
            if (ChessScreen.state == 15) {
                this.drawBoard(graphics);
            }
            else {
                this.drawBackground(graphics);
            }
            final String[] array = { " " + ChessScreen.texts.getLine("save", 5) + " " };
            int measureText2 = 0;
            for (int n29 = 0; n29 < array.length; ++n29) {
                if (this.measureText(array[n29], 1) > measureText2) {
                    measureText2 = this.measureText(array[n29], 1);
                }
            }
            final int n30 = this.lineHeight(1) * array.length + 10;
            final int n31 = (this.getWidth() - measureText2) / 2 - 5;
            int n34;
            if (ChessScreen.state == 18) {
                if ((n34 = this.logoBottom + (this.getHeight() - n30 - this.bottomInset - this.logoBottom) / 2 - 5) + n30 > this.getHeight() - this.bottomInset) {
                    n34 = this.getHeight() - this.bottomInset - n30 - 5;
                }
            }
            else {
                n34 = (this.getHeight() - n30 - this.bottomInset) / 2;
            }
            this.drawPanel(graphics, n31, n34, measureText2 + 10, n30, true, true);
            for (int n35 = 0; n35 < array.length; ++n35) {
                this.drawTextAligned(graphics, array[n35], this.getWidth() / 2, n34 + 5 + n35 * this.lineHeight(1) + 1, 17, 2);
            }
        }
        else if (ChessScreen.state == 16 || ChessScreen.state == 20) {
            if (ChessScreen.state == 16) {
                this.drawBoard(graphics);
            }
            else {
                this.drawBackground(graphics);
            }
            final String[] array2 = { " " + ChessScreen.texts.getLine("save", 6) + " " };
            int measureText3 = 0;
            for (int n36 = 0; n36 < array2.length; ++n36) {
                if (this.measureText(array2[n36], 1) > measureText3) {
                    measureText3 = this.measureText(array2[n36], 1);
                }
            }
            final int n37 = this.lineHeight(1) * array2.length + 10;
            final int n38 = (this.getWidth() - measureText3) / 2 - 5;
            int n41;
            if (ChessScreen.state == 20) {
                if ((n41 = this.logoBottom + (this.getHeight() - n37 - this.bottomInset - this.logoBottom) / 2 - 5) + n37 > this.getHeight() - this.bottomInset) {
                    n41 = this.getHeight() - this.bottomInset - n37 - 5;
                }
            }
            else {
                n41 = (this.getHeight() - n37 - this.bottomInset) / 2;
            }
            this.drawPanel(graphics, n38, n41, measureText3 + 10, n37, true, true);
            for (int n42 = 0; n42 < array2.length; ++n42) {
                this.drawTextAligned(graphics, array2[n42], this.getWidth() / 2, n41 + 5 + n42 * this.lineHeight(1) + 1, 17, 2);
            }
        }
        else if (ChessScreen.state == 17 || ChessScreen.state == 19) {
            this.drawBoard(graphics);
            final String[] wrapText2 = this.wrapText(ChessScreen.texts.getLine("save", 7 + ((ChessScreen.state == 19) ? 1 : 0)), this.getWidth() * 2 / 3, 1);
            int measureText4 = 0;
            for (int n43 = 0; n43 < wrapText2.length; ++n43) {
                if (this.measureText(wrapText2[n43], 1) > measureText4) {
                    measureText4 = this.measureText(wrapText2[n43], 1);
                }
            }
            final int n44 = this.lineHeight(1) * wrapText2.length + 10;
            final int n45 = (this.getWidth() - measureText4) / 2 - 5;
            final int n46 = (this.getHeight() - n44 - this.bottomInset) / 2;
            this.drawPanel(graphics, n45, n46, measureText4 + 10, n44, true, true);
            for (int n47 = 0; n47 < wrapText2.length; ++n47) {
                this.drawTextAligned(graphics, wrapText2[n47], this.getWidth() / 2, n46 + 5 + n47 * this.lineHeight(1) + 1, 17, 2);
            }
        }
        else if (ChessScreen.state == 30) {
            this.drawBackground(graphics);
            // Each row's width is its label plus the widest value that row can show, and the panel
            // fits the widest sum plus 18 px. Values are right-aligned at the panel's right edge,
            // labels left-aligned.
            final int[] array3 = { 0, 0, 0, 0 };
            final String[] lines3 = ChessScreen.texts.getLines("sound");
            for (int n50 = 0; n50 < lines3.length; ++n50) {
                if (this.measureText(lines3[n50], 1) > array3[0]) {
                    array3[0] = this.measureText(lines3[n50], 1);
                }
            }
            final String[] array4 = { ChessScreen.texts.get("text.yes"), ChessScreen.texts.get("text.no") };
            for (int n51 = 0; n51 < array4.length; ++n51) {
                if (this.measureText(array4[n51], 1) > array3[1]) {
                    array3[1] = this.measureText(array4[n51], 1);
                }
            }
            final String[] lines4 = ChessScreen.texts.getLines("theme");
            for (int n52 = 0; n52 < lines4.length; ++n52) {
                if (this.measureText(lines4[n52], 1) > array3[2]) {
                    array3[2] = this.measureText(lines4[n52], 1);
                }
            }
            // The index language - 1 needs language 1 to 5, which holds once the picker has run.
            array3[3] = this.measureText(ChessScreen.texts.getLines("lang")[ChessScreen.language - 1], 1);
            final String[] lines5 = ChessScreen.texts.getLines("options");
            final int length = lines5.length;
            int n53 = 0;
            for (int n54 = 0; n54 < lines5.length; ++n54) {
                if (this.measureText(lines5[n54], 1) + array3[n54] > n53) {
                    n53 = this.measureText(lines5[n54], 1) + array3[n54];
                }
            }
            final int n55 = n53 + 18;
            final int n56 = this.lineHeight(1) * length + 10;
            final int n57 = (this.getWidth() - n55) / 2 - 5;
            int n58;
            if ((n58 = this.logoBottom + (this.getHeight() - n56 - this.bottomInset - this.logoBottom) / 2 - 5) + n56 > this.getHeight() - this.bottomInset) {
                n58 = this.getHeight() - this.bottomInset - n56 - 5;
            }
            this.drawPanel(graphics, n57, n58, n55 + 10, n56, true, true);
            int n59 = 0;
            for (int n60 = 0; n60 < lines5.length; ++n60) {
                switch (n60) {
                    case 0: {
                        this.drawTextAligned(graphics, lines3[this.sound], n57 + n55 + 5, n58 + 5 + n59 * this.lineHeight(1) + 1, Graphics.TOP | Graphics.RIGHT, (this.cursor == n60) ? 1 : 2);
                        break;
                    }
                    case 1: {
                        this.drawTextAligned(graphics, ((ChessScreen.optionFlags & 0x4) != 0x0) ? ChessScreen.texts.get("text.yes") : ChessScreen.texts.get("text.no"), n57 + n55 + 5, n58 + 5 + n59 * this.lineHeight(1) + 1, 24, (this.cursor == n60) ? 1 : 2);
                        break;
                    }
                    case 2: {
                        this.drawTextAligned(graphics, ChessScreen.texts.getLines("theme")[ChessScreen.theme], n57 + n55 + 5, n58 + 5 + n59 * this.lineHeight(1) + 1, 24, (this.cursor == n60) ? 1 : 2);
                        break;
                    }
                    case 3: {
                        this.drawTextAligned(graphics, ChessScreen.texts.getLines("lang")[ChessScreen.language - 1], n57 + n55 + 5, n58 + 5 + n59 * this.lineHeight(1) + 1, 24, (this.cursor == n60) ? 1 : 2);
                        break;
                    }
                }
                graphics.setColor(0);
                this.drawTextAligned(graphics, lines5[n60], n57 + 5, n58 + 5 + n59 * this.lineHeight(1) + 1, 20, (this.cursor == n60) ? 1 : 2);
                ++n59;
            }
        }
        else if (ChessScreen.state == 31) {
            this.drawBackground(graphics);
            final int n63 = this.getWidth() - 18;
            final int n64 = this.getHeight() - this.bottomInset - 18;
            // pageRows is recomputed from the panel height and replaces the value handleKey set,
            // so paging uses this figure after the first paint.
            this.pageRows = (n64 - this.bottomInset - 20 - 10) / this.lineHeight(1);
            final int n68 = n63 - 6;
            final int n69 = 10 + this.lineHeight(1) * this.pageRows;
            final int n70 = this.getHeight() - this.bottomInset - 9 - n69 - 10;
            this.drawPanel(graphics, 12, n70 - 5, n68, n69 + 10, true, true);
            graphics.setColor(0, 0, 0);
            for (int n71 = 0; n71 < this.pageRows; ++n71) {
                // The bound lines.length - 1 leaves out the last entry, which is the null that
                // wrapText appends past five lines.
                if (this.scrollTop + n71 < this.lines.length - 1) {
                    this.drawText(graphics, this.lines[this.scrollTop + n71], n63 / 2 + 2, n70 + 5 + n71 * this.lineHeight(1) + 1, 17);
                }
            }
            // Small triangles above and below the panel mark more text in that direction.
            if (this.scrollTop != 0 && this.lines.length - 1 > this.pageRows) {
                graphics.drawLine(n63 * 1 / 2 - 2, (n70 + 2) * 1 - 2, n63 * 1 / 2 + 3, (n70 + 2) * 1 - 2);
                graphics.drawLine(n63 * 1 / 2 - 1, (n70 + 2) * 1 - 3, n63 * 1 / 2 + 2, (n70 + 2) * 1 - 3);
                graphics.drawLine(n63 * 1 / 2, (n70 + 2) * 1 - 4, n63 * 1 / 2 + 1, (n70 + 2) * 1 - 4);
            }
            if (this.scrollTop < this.lines.length - 1 - this.pageRows) {
                graphics.drawLine(n63 * 1 / 2 - 2, (n70 + n69 - 2) * 1 + 2, n63 * 1 / 2 + 3, (n70 + n69 - 2) * 1 + 2);
                graphics.drawLine(n63 * 1 / 2 - 1, (n70 + n69 - 2) * 1 + 3, n63 * 1 / 2 + 2, (n70 + n69 - 2) * 1 + 3);
                graphics.drawLine(n63 * 1 / 2, (n70 + n69 - 2) * 1 + 4, n63 * 1 / 2 + 1, (n70 + n69 - 2) * 1 + 4);
            }
        }
        else if (ChessScreen.state == 100) {
            this.drawBoard(graphics);
            String[] array5;
            // Mode 1 offers only the move list. After a result the hint row is dropped, matching
            // the cursor mapping in handleKey.
            if (ChessScreen.mode == 1) {
                array5 = new String[] { ChessScreen.texts.getLine("action", 2) };
            }
            else if (ChessScreen.gameOver) {
                array5 = new String[] { ChessScreen.texts.getLine("action", 0), ChessScreen.texts.getLine("action", 2) };
            }
            else {
                array5 = ChessScreen.texts.getLines("action");
            }
            int measureText6 = 0;
            for (int n72 = 0; n72 < array5.length; ++n72) {
                if (this.measureText(array5[n72], 1) > measureText6) {
                    measureText6 = this.measureText(array5[n72], 1);
                }
            }
            final int n73 = measureText6 + 5;
            final int n74 = this.lineHeight(1) * array5.length + 10;
            final int n75 = (this.getWidth() - n73) / 2 - 5;
            final int n76 = (this.getHeight() - n74 - this.bottomInset) / 2;
            this.drawPanel(graphics, n75, n76, n73 + 13, n74, false, true);
            for (int n77 = 0; n77 < array5.length; ++n77) {
                this.drawTextAligned(graphics, array5[n77], n75 + 5, n76 + 5 + n77 * this.lineHeight(1) + 1, 20, (this.cursor == n77) ? 1 : 2);
            }
        }
        else if (ChessScreen.state == 101) {
            this.drawBoard(graphics);
            final boolean playing = !ChessScreen.gameOver;
            final boolean hasSaves = this.savedCount > 0;
            String[] array6;
            // Rows depend on gameOver and on whether saves exist, matching the cursor meanings in
            // handleKey.
            if (!playing && !hasSaves) {
                array6 = new String[] { ChessScreen.texts.getLines("game")[0], ChessScreen.texts.getLines("menu")[4] };
            }
            else if (!playing) {
                array6 = new String[] { ChessScreen.texts.getLines("game")[0], ChessScreen.texts.getLines("game")[2], ChessScreen.texts.getLines("menu")[4] };
            }
            else if (!hasSaves) {
                array6 = new String[] { ChessScreen.texts.getLines("game")[0], ChessScreen.texts.getLines("game")[1] };
            }
            else {
                array6 = ChessScreen.texts.getLines("game");
            }
            int measureText7 = 0;
            for (int n78 = 0; n78 < array6.length; ++n78) {
                if (this.measureText(array6[n78], 1) > measureText7) {
                    measureText7 = this.measureText(array6[n78], 1);
                }
            }
            final int n79 = this.lineHeight(1) * array6.length + 10;
            final int n80 = (this.getWidth() - measureText7) / 2 - 5;
            final int n81 = (this.getHeight() - n79 - this.bottomInset) / 2;
            this.drawPanel(graphics, n80, n81, measureText7 + 10, n79, true, true);
            for (int n82 = 0; n82 < array6.length; ++n82) {
                this.drawTextAligned(graphics, array6[n82], n80 + 5, n81 + 5 + n82 * this.lineHeight(1) + 1, 20, (this.cursor == n82) ? 1 : 2);
            }
        }
        else if (ChessScreen.state == 102) {
            this.drawBoard(graphics);
            final String[] lines6 = ChessScreen.texts.getLines("rating");
            final int n83 = this.measureText(lines6[1].trim() + " " + ChessScreen.rating, 1);
            final int n84 = this.lineHeight(1) * lines6.length + 10;
            final int n85 = (this.getWidth() - n83) / 2 - 5;
            final int n86 = (this.getHeight() - n84 - this.bottomInset) / 2;
            this.drawPanel(graphics, n85, n86, n83 + 10, n84, true, true);
            for (int n87 = 0; n87 < lines6.length; ++n87) {
                this.drawTextAligned(graphics, (n87 == 1) ? (lines6[1].trim() + " " + ChessScreen.rating) : lines6[n87], this.getWidth() / 2, n86 + 5 + n87 * this.lineHeight(1) + 1, 17, 2);
            }
        }
        else if (ChessScreen.state == 110) {
            this.drawBoard(graphics);
            final String[] lines7 = ChessScreen.texts.getLines("menu");
            int n88 = 0;
            for (int n89 = 0; n89 < lines7.length; ++n89) {
                if (this.measureText(lines7[n89], 1) > n88) {
                    n88 = this.measureText(lines7[n89], 1);
                }
            }
            final int n90 = n88 + 5;
            final int n91 = this.lineHeight(1) * lines7.length + 10;
            final int n92 = (this.getWidth() - n90) / 2 - 5;
            final int n93 = (this.getHeight() - n91 - this.bottomInset) / 2;
            this.drawPanel(graphics, n92, n93, n90 + 13, n91, false, true);
            for (int n94 = 0; n94 < lines7.length; ++n94) {
                this.drawTextAligned(graphics, lines7[n94], n92 + 5, n93 + 5 + n94 * this.lineHeight(1) + 1, 20, (this.cursor == n94) ? 1 : 2);
                // Every row except the last gets a right arrow for its submenu; the last row
                // abandons the game directly.
                if (n94 != lines7.length - 1) {
                    drawArrow(graphics, n92 + n90 + 5, n93 + 5 + n94 * this.lineHeight(1) - 4 + this.lineHeight(1) / 2, 1, argb(0, 128, 128, 128));
                }
            }
        }
        else if (ChessScreen.state == 111) {
            this.drawBoard(graphics);
            final String[] lines8 = ChessScreen.texts.getLines("skill");
            int n95 = 0;
            for (int n96 = 0; n96 < lines8.length; ++n96) {
                if (this.measureText(lines8[n96], 1) > n95) {
                    n95 = this.measureText(lines8[n96], 1);
                }
            }
            if (n95 < this.measureText(lines8[1] + " " + lines8[2], 3)) {
                n95 = this.measureText(lines8[1] + " " + lines8[2], 3);
            }
            if (n95 < this.getWidth() * 2 / 3) {
                n95 = this.getWidth() * 2 / 3;
            }
            // The knob's x is left + (width - knob width) * scroll / 8, so level 0 sits flush left
            // and level 8 flush right. Width 160 with a 16 px knob puts level 4 at 72 px. The
            // number above the knob shows scroll + 1.
            final int n97 = this.lineHeight(1) * 2 + this.lineHeight(3) + 20 + this.sliderKnob.getHeight();
            final int n98 = (this.getWidth() - n95) / 2 - 5;
            final int n99 = (this.getHeight() - n97 - this.bottomInset) / 2;
            this.drawPanel(graphics, n98, n99, n95 + 10, n97, true, true);
            this.drawTextAligned(graphics, lines8[0], this.getWidth() / 2, n99 + 5, 17, 2);
            this.drawText(graphics, "" + (this.scroll + 1), n98 + 5 + (n95 - this.sliderKnob.getWidth()) * this.scroll / 8 + (this.sliderKnob.getWidth() - this.measureText("" + (this.scroll + 1), 1)) / 2, n99 + 10 + this.lineHeight(1), 20);
            graphics.setColor(128, 128, 128);
            // The track is drawn in two tones, grey above white, with its length rounded down to a
            // multiple of 8.
            graphics.drawLine(n98 + 5, n99 + 10 + this.lineHeight(1) * 2 + this.sliderKnob.getHeight() / 2 - 1, n98 + 5 + n95 / 8 * 8, n99 + 10 + this.lineHeight(1) * 2 + this.sliderKnob.getHeight() / 2 - 1);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(n98 + 5, n99 + 10 + this.lineHeight(1) * 2 + this.sliderKnob.getHeight() / 2, n98 + 5 + n95 / 8 * 8, n99 + 10 + this.lineHeight(1) * 2 + this.sliderKnob.getHeight() / 2);
            graphics.drawImage(this.sliderKnob, n98 + 5 + (n95 - this.sliderKnob.getWidth()) * this.scroll / 8, n99 + 10 + this.lineHeight(1) * 2, 20);
            this.drawTextAligned(graphics, lines8[1], n98 + 5, n99 + 15 + this.lineHeight(1) * 2 + this.sliderKnob.getHeight(), 20, 3);
            this.drawTextAligned(graphics, lines8[2], n98 + 5 + n95, n99 + 15 + this.lineHeight(1) * 2 + this.sliderKnob.getHeight(), 24, 3);
        }
        else if (ChessScreen.state == 112) {
            this.drawBoard(graphics);
            final String[] lines9 = ChessScreen.texts.getLines("players");
            int n100 = 0;
            for (int n101 = 0; n101 < lines9.length; ++n101) {
                if (this.measureText(lines9[n101], 1) > n100) {
                    n100 = this.measureText(lines9[n101], 1);
                }
            }
            final int n102 = this.lineHeight(1) * lines9.length + 10;
            final int n103 = (this.getWidth() - n100) / 2 - 5;
            final int n104 = (this.getHeight() - n102 - this.bottomInset) / 2;
            this.drawPanel(graphics, n103, n104, n100 + 10, n102, true, true);
            for (int n105 = 0; n105 < lines9.length; ++n105) {
                // On the players and board screens scroll, not cursor, marks the chosen row.
                this.drawTextAligned(graphics, lines9[n105], n103 + 5, n104 + 5 + n105 * this.lineHeight(1) + 1, 20, (this.scroll == n105) ? 1 : 2);
            }
        }
        else if (ChessScreen.state == 113) {
            this.drawBoard(graphics);
            final String[] lines10 = ChessScreen.texts.getLines("board");
            int n106 = 0;
            for (int n107 = 0; n107 < lines10.length; ++n107) {
                if (this.measureText(lines10[n107], 1) > n106) {
                    n106 = this.measureText(lines10[n107], 1);
                }
            }
            final int n108 = this.lineHeight(1) * lines10.length + 10;
            final int n109 = (this.getWidth() - n106) / 2 - 5;
            final int n110 = (this.getHeight() - n108 - this.bottomInset) / 2;
            this.drawPanel(graphics, n109, n110, n106 + 10, n108, true, true);
            for (int n111 = 0; n111 < lines10.length; ++n111) {
                this.drawTextAligned(graphics, lines10[n111], n109 + 5, n110 + 5 + n111 * this.lineHeight(1) + 1, 20, (this.scroll == n111) ? 1 : 2);
            }
        }
        else if (ChessScreen.state == 120) {
            this.drawBoard(graphics);
            final int n114 = this.getWidth() - 18;
            final int n115 = this.getHeight() - this.bottomInset - 18;
            this.pageRows = (n115 - this.bottomInset - 20 - 10) / this.lineHeight(1);
            final int n119 = n114 - 6;
            final int n120 = 10 + this.lineHeight(1) * this.pageRows;
            final int n121 = this.getHeight() - this.bottomInset - 9 - n120 - 10;
            this.drawPanel(graphics, 12, n121 - 5, n119, n120 + 10, true, true);
            graphics.setColor(0, 0, 0);
            try {
                // Lines before the first "1." entry are the header; the rest are "number|white|black" rows.
                int n122 = 0;
                int n123 = 0;
                while (n123 < this.lines.length && (this.lines[n123] == null || !this.lines[n123].startsWith("1."))) {
                    ++n122;
                    ++n123;
                }
                // Move numbers get a column as wide as "123."; the white move follows it, and the
                // black move starts halfway across the rest of the panel.
                final int measureText8 = this.measureText("123.", 1);
                for (int n124 = 0; n124 < this.pageRows; ++n124) {
                    if (this.scrollTop + n124 < this.lines.length) {
                        final String line = this.lines[this.scrollTop + n124];
                        if (this.scrollTop + n124 < n122) {
                            this.drawText(graphics, line, n114 / 2, n121 + 5 + n124 * this.lineHeight(1) + 1, 17);
                        }
                        else {
                            String substring = "";
                            this.drawText(graphics, line.substring(0, line.indexOf('|')), 17, n121 + 5 + n124 * this.lineHeight(1) + 1, 20);
                            String substring2;
                            // A row with a single '|' holds only a white move, so the black column
                            // stays empty.
                            if (line.indexOf('|') != line.lastIndexOf('|')) {
                                substring2 = line.substring(line.indexOf('|') + 1, line.lastIndexOf('|'));
                            }
                            else {
                                substring2 = line.substring(line.indexOf('|') + 1);
                            }
                            this.drawText(graphics, substring2, 17 + measureText8, n121 + 5 + n124 * this.lineHeight(1) + 1, 20);
                            if (line.indexOf('|') != line.lastIndexOf('|')) {
                                substring = line.substring(line.lastIndexOf('|') + 1);
                            }
                            this.drawText(graphics, substring, 17 + measureText8 + (n119 - 5 - measureText8) / 2, n121 + 5 + n124 * this.lineHeight(1) + 1, 20);
                        }
                    }
                }
            }
            catch (Exception ex) {}
            if (this.scrollTop != 0 && this.lines.length - 1 > this.pageRows) {
                graphics.drawLine(n114 * 1 / 2 - 2, (n121 + 2) * 1 - 2, n114 * 1 / 2 + 3, (n121 + 2) * 1 - 2);
                graphics.drawLine(n114 * 1 / 2 - 1, (n121 + 2) * 1 - 3, n114 * 1 / 2 + 2, (n121 + 2) * 1 - 3);
                graphics.drawLine(n114 * 1 / 2, (n121 + 2) * 1 - 4, n114 * 1 / 2 + 1, (n121 + 2) * 1 - 4);
            }
            if (this.scrollTop < this.lines.length - 1 - this.pageRows) {
                graphics.drawLine(n114 * 1 / 2 - 2, (n121 + n120 - 2) * 1 + 2, n114 * 1 / 2 + 3, (n121 + n120 - 2) * 1 + 2);
                graphics.drawLine(n114 * 1 / 2 - 1, (n121 + n120 - 2) * 1 + 3, n114 * 1 / 2 + 2, (n121 + n120 - 2) * 1 + 3);
                graphics.drawLine(n114 * 1 / 2, (n121 + n120 - 2) * 1 + 4, n114 * 1 / 2 + 1, (n121 + n120 - 2) * 1 + 4);
            }
        }
        else if (ChessScreen.state == 4) {
            this.drawBoard(graphics);
            final String[] wrapText3 = this.wrapText(ChessScreen.texts.getLine("msg", this.msgId), this.getWidth() * 2 / 3, 1);
            int measureText9 = 0;
            for (int n125 = 0; n125 < wrapText3.length; ++n125) {
                if (this.measureText(wrapText3[n125], 1) > measureText9) {
                    measureText9 = this.measureText(wrapText3[n125], 1);
                }
            }
            final int n126 = this.lineHeight(1) * wrapText3.length + 10;
            final int n127 = (this.getWidth() - measureText9) / 2 - 5;
            final int n128 = (this.getHeight() - n126 - this.bottomInset) / 2;
            this.drawPanel(graphics, n127, n128, measureText9 + 10, n126, true, true);
            for (int n129 = 0; n129 < wrapText3.length; ++n129) {
                this.drawTextAligned(graphics, wrapText3[n129], this.getWidth() / 2, n128 + 5 + n129 * this.lineHeight(1) + 1, 17, 2);
            }
        }
        else if (ChessScreen.state == 8) {
            this.drawBoard(graphics);
            final String[] lines11 = ChessScreen.texts.getLines("promote");
            int n130 = 0;
            for (int n131 = 0; n131 < lines11.length; ++n131) {
                if (this.measureText(lines11[n131], 1) > n130) {
                    n130 = this.measureText(lines11[n131], 1);
                }
            }
            final int n132 = this.lineHeight(1) * lines11.length + 10;
            final int n133 = (this.getWidth() - n130) / 2 - 5;
            final int n134 = (this.getHeight() - n132 - this.bottomInset) / 2;
            this.drawPanel(graphics, n133, n134, n130 + 10, n132, true, true);
            for (int n135 = 0; n135 < lines11.length; ++n135) {
                this.drawTextAligned(graphics, lines11[n135], n133 + 5, n134 + 5 + n135 * this.lineHeight(1) + 1, 20, (n135 - 1 == this.cursor) ? 1 : 2);
            }
        }
        else {
            this.drawBoard(graphics);
            // The check notice shows for 3000 ms from messageUntil. On expiry one more full redraw
            // clears it and messageUntil returns to 0.
            if (System.currentTimeMillis() < ChessScreen.messageUntil + 3000L) {
                final String string3 = ChessScreen.texts.getLine("msg", 6) + " ";
                final int measureText10 = this.measureText(string3, 1);
                final int n136 = this.lineHeight(1) + 10;
                final int n137 = (this.getWidth() - measureText10) / 2 - 5;
                final int n138 = (this.getHeight() - n136 - this.bottomInset) / 2;
                this.drawPanel(graphics, n137, n138, measureText10 + 10, n136, true, true);
                this.drawTextAligned(graphics, string3, this.getWidth() / 2, n138 + 5, 17, 2);
            }
            else {
                if (ChessScreen.messageUntil != 0L) {
                    ChessScreen.repaintNeeded = true;
                }
                ChessScreen.messageUntil = 0L;
            }
        }
        this.drawCommands(graphics);
    }
    catch (Exception ex2) {}
}

/**
 * When repaintNeeded is set, fills the area around the board white and draws its outline. Then
 * Chess paints the board, followed by the clocks and the opening name.
 */
public final void drawBoard(final Graphics graphics) {
    try {
        if (ChessScreen.repaintNeeded) {
            graphics.setColor(16777215);
            graphics.fillRect(Chess.cellSize * 8 + 4 + 2, 0, this.getWidth() - Chess.cellSize * 8 + 4, this.getHeight());
            graphics.fillRect(0, Chess.cellSize * 8 + 4 + 0, Chess.cellSize * 8 + 4 + 2, this.getHeight() - Chess.cellSize * 8 + 4);
            graphics.fillRect(0, 0, 2, Chess.cellSize * 8 + 4);
            graphics.setColor(0);
            graphics.drawRect(2, 0, Chess.cellSize * 8 + 4 - 1, Chess.cellSize * 8 + 4 - 1);
            graphics.setColor(16777215);
            graphics.drawRect(3, 1, Chess.cellSize * 8 + 4 - 3, Chess.cellSize * 8 + 4 - 3);
        }
        Chess.paint(graphics);
        this.drawClocks(graphics);
        this.drawOpeningName(graphics);
    }
    catch (Exception ex2) {}
}

/**
 * Draws the two backgrounds and then the flag, with its bottom-right corner 13 px from the right
 * edge and 8 px above logoBottom.
 */
public final void drawBackground(final Graphics graphics) {
    if (this.background != null) {
        graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (this.background2 != null) {
        graphics.drawImage(this.background2, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (this.flagImage != null) {
        graphics.drawImage(this.flagImage, this.getWidth() - 13, this.logoBottom - 8, Graphics.BOTTOM | Graphics.RIGHT);
    }
}

/**
 * Polls without sleeping until getSortedMoves returns a list whose entries are all set, then
 * returns that list. An exception returns null.
 */
public final Move[] waitForMoves() {
    try {
        while (true) {
            final Move[] moveList;
            if ((moveList = ChessEngine.getSortedMoves()) != null) {
                boolean complete = true;
                for (int i = 0; i < moveList.length; ++i) {
                    if (moveList[i] == null) {
                        complete = false;
                        break;
                    }
                }
                if (complete) {
                    return moveList;
                }
            }
        }
    }
    catch (Exception ex) {
        return null;
    }
}

/**
 * Width in pixels after normalizeText: each glyph's width plus 1, a space 8, and 1 for a character
 * not in charset. font selects glyph set 1..3, and null gives 0.
 */
private final int measureText(final String text, final int font) {
    if (text == null) {
        return 0;
    }
    final String normalizeText = this.normalizeText(text);
    int width = 0;
    for (int i = 0; i < normalizeText.length(); ++i) {
        width += this.measureChar(normalizeText.charAt(i), font);
    }
    return width;
}

/**
 * Needs the glyph arrays loaded. Fonts other than 1 and 2 use glyphs3.
 */
private final int measureChar(final char c, final int font) {
    int width = 0;
    final int indexOfChar = this.indexOfChar(c);
    if (c == ' ') {
        width = 7;
    }
    else if (indexOfChar == -1) {
        width = 0;
    }
    else if (font == 1) {
        width = this.glyphs1[indexOfChar].getWidth();
    }
    else if (font == 2) {
        width = this.glyphs2[indexOfChar].getWidth();
    }
    else {
        width = this.glyphs3[indexOfChar].getWidth();
    }
    return width + 1;
}

/**
 * Height of glyph 0 in the set. Fonts 1 and 2 add 2 px of spacing and font 3 adds none.
 */
private final int lineHeight(final int font) {
    if (font == 1) {
        return this.glyphs1[0].getHeight() + 2;
    }
    if (font == 2) {
        return this.glyphs2[0].getHeight() + 2;
    }
    return this.glyphs3[0].getHeight();
}

private final int indexOfChar(final char c) {
    return this.charset.indexOf(c);
}

/**
 * Font 2 with the given anchor.
 */
private final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
    this.drawTextAligned(graphics, text, x, y, anchor, 2);
}

/**
 * anchor takes anchor bits: 1 (HCENTER) centres on x, 8 (RIGHT) right-aligns, and otherwise x
 * is the left edge. y is always the top. font picks the glyph set. Callers pass 20 (TOP|LEFT), 17
 * (TOP|HCENTER) or 24 (TOP|RIGHT).
 */
private final void drawTextAligned(final Graphics graphics, final String text, int x, final int y, final int anchor, final int font) {
    try {
        if (graphics == null || text == null) {
            return;
        }
        final int measureText = this.measureText(text, font);
        final String normalizeText = this.normalizeText(text);
        if ((anchor & 0x1) != 0x0) {
            // Centred text is shifted right by a third of an "a". Width 60 with an "a" of 7 px
            // moves x left by 30 - 2 = 28.
            x -= measureText / 2 - this.measureChar('a', font) / 3;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= measureText;
        }
        for (int i = 0; i < normalizeText.length(); ++i) {
            final char char1 = normalizeText.charAt(i);
            this.drawChar(graphics, char1, x, y, font);
            x += this.measureChar(char1, font);
        }
    }
    catch (Exception ex2) {}
}

/**
 * Spaces and characters outside charset draw nothing, while measureChar still advances x for them.
 */
private final void drawChar(final Graphics graphics, final char c, final int x, final int y, final int font) {
    try {
        if (c == ' ') {
            return;
        }
        final int indexOfChar;
        if ((indexOfChar = this.indexOfChar(c)) >= 0) {
            if (font == 1) {
                graphics.drawImage(this.glyphs1[indexOfChar], x, y, Graphics.TOP | Graphics.LEFT);
            }
            else if (font == 2) {
                graphics.drawImage(this.glyphs2[indexOfChar], x, y, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.drawImage(this.glyphs3[indexOfChar], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    catch (Exception ex2) {}
}

/**
 * Lower-cases the text, since charset has no capitals. Language 4 (the /t-fr texts) also turns é,
 * è, ê and à into plain letters, and language 2 (the /t-de texts) maps capital umlauts to small
 * ones.
 */
private final String normalizeText(String lowerCase) {
    try {
        lowerCase = lowerCase.toLowerCase();
    }
    catch (Exception ex) {}
    try {
        if (ChessScreen.language == 4) {
            lowerCase = lowerCase.replace('\u00e9', 'e');
            lowerCase = lowerCase.replace('\u00e8', 'e');
            lowerCase = lowerCase.replace('\u00ea', 'e');
            lowerCase = lowerCase.replace('\u00e0', 'a');
        }
        if (ChessScreen.language == 2) {
            lowerCase = lowerCase.replace('\u00dc', '\u00fc');
            lowerCase = lowerCase.replace('\u00d6', '\u00f6');
            lowerCase = lowerCase.replace('\u00c4', '\u00e4');
        }
    }
    catch (Exception ex2) {}
    return lowerCase;
}

/**
 * Packs four 0..255 channels into one int, masking each to 8 bits; argb(240, 255, 255, 255) is
 * 0xF0FFFFFF.
 */
public static final int argb(final int alpha, final int red, final int green, final int blue) {
    return ((alpha & 0xFF) << 24) + ((red & 0xFF) << 16) + ((green & 0xFF) << 8) + (blue & 0xFF);
}

/**
 * Index 0 is the left label and 1 the right. A Command is built only when a label appears or
 * changes and is removed for null, and only an actual change sets repaintNeeded.
 */
public final void setCommand(final int index, final String label) {
    if (index == 0) {
        if (label == null) {
            if (ChessScreen.okCommand != null) {
                ChessScreen.okCommand = null;
                ChessScreen.repaintNeeded = true;
                return;
            }
        }
        else {
            if (ChessScreen.okCommand == null) {
                ChessScreen.okCommand = new Command(label, Command.SCREEN, 1);
                ChessScreen.repaintNeeded = true;
                return;
            }
            if (!ChessScreen.okCommand.getLabel().equals(label)) {
                ChessScreen.okCommand = new Command(label, Command.SCREEN, 1);
                ChessScreen.repaintNeeded = true;
                return;
            }
        }
    }
    else if (index == 1) {
        if (label == null) {
            if (ChessScreen.backCommand != null) {
                ChessScreen.backCommand = null;
                ChessScreen.repaintNeeded = true;
                return;
            }
        }
        else {
            if (ChessScreen.backCommand == null) {
                ChessScreen.backCommand = new Command(label, Command.SCREEN, 2);
                ChessScreen.repaintNeeded = true;
                return;
            }
            if (!ChessScreen.backCommand.getLabel().equals(label)) {
                ChessScreen.backCommand = new Command(label, Command.SCREEN, 2);
                ChessScreen.repaintNeeded = true;
                return;
            }
        }
    }
}

/**
 * A null label hides that side.
 */
public final void setCommands(final String left, final String right) {
    this.setCommand(0, left);
    this.setCommand(1, right);
}

public final void drawCommands(final Graphics graphics) {
    if (ChessScreen.okCommand != null) {
        this.drawCommand(graphics, ChessScreen.okCommand);
    }
    if (ChessScreen.backCommand != null) {
        this.drawCommand(graphics, ChessScreen.backCommand);
    }
}

/**
 * Draws the label on a rounded pill made of five panels. The outer 1 px columns are 6 px shorter
 * than the body and the next ones 2 px shorter, which rounds the corners. Width is the text plus 8
 * px.
 */
public final void drawCommand(final Graphics graphics, final Command command) {
    final int width = this.measureText(command.getLabel(), 3) + 8;
    int x = 1;
    final int height = this.lineHeight(3) + 2;
    final int y = this.getHeight() - height - 1;
    if (command == ChessScreen.backCommand) {
        x = this.getWidth() - width - 1;
    }
    this.drawPanel(graphics, x, y + 3, 1, height - 6, false, false);
    this.drawPanel(graphics, x + 1, y + 1, 1, height - 2, false, false);
    this.drawPanel(graphics, x + 2, y, width - 4, height, false, false);
    this.drawPanel(graphics, x + width - 2, y + 1, 1, height - 2, false, false);
    this.drawPanel(graphics, x + width - 1, y + 3, 1, height - 6, false, false);
    graphics.setColor(0, 0, 0);
    this.drawTextAligned(graphics, command.getLabel(), x + 4, y, Graphics.TOP | Graphics.LEFT, 3);
}

/**
 * Draws each side's time from clocks. direction decides which one goes below the board and
 * which goes above it.
 */
public final void drawClocks(final Graphics graphics) {
    this.drawClock(this.clocks[0], graphics, ChessScreen.direction == 1);
    this.drawClock(this.clocks[1], graphics, ChessScreen.direction != 1);
}

/**
 * Centres the formatted time above or below the board, 2 px outside the border, in the same pill
 * shape as the labels.
 */
public final void drawClock(final int seconds, final Graphics graphics, final boolean below) {
    final int width = this.measureText(this.formatTime(seconds), 3) + 8;
    final int x = (this.getWidth() - width) / 2;
    final int height = this.lineHeight(3) + 2;
    final int y = below ? (Chess.boardY + Chess.cellSize * 8 + Chess.borderSize + 2) : (Chess.boardY - Chess.borderSize - height - 2);
    this.drawPanel(graphics, x, y + 3, 1, height - 6, false, false);
    this.drawPanel(graphics, x + 1, y + 1, 1, height - 2, false, false);
    this.drawPanel(graphics, x + 2, y, width - 4, height, false, false);
    this.drawPanel(graphics, x + width - 2, y + 1, 1, height - 2, false, false);
    this.drawPanel(graphics, x + width - 1, y + 3, 1, height - 6, false, false);
    graphics.setColor(0, 0, 0);
    this.drawTextAligned(graphics, this.formatTime(seconds), x + 4, y, Graphics.TOP | Graphics.LEFT, 3);
}

/**
 * Shows the engine's opening name at the top, with '?' drawn as spaces, shortened by ellipsize to
 * the width less 30.
 */
public final void drawOpeningName(final Graphics graphics) {
    if (ChessEngine.openingName == null || ChessEngine.openingName.length() <= 0) {
        return;
    }
    final String name = this.ellipsize(ChessEngine.openingName.replace('?', ' '), this.getWidth() - 30, 3);
    final int width = this.measureText(name, 3) + 8;
    final int x = (this.getWidth() - width) / 2;
    final int height = this.lineHeight(3) + 2;
    final int y = 3;
    this.drawPanel(graphics, x, y + 1, 1, height - 6, false, false);
    this.drawPanel(graphics, x + 1, y - 1, 1, height - 2, false, false);
    this.drawPanel(graphics, x + 2, y - 2, width - 4, height, false, false);
    this.drawPanel(graphics, x + width - 2, y - 1, 1, height - 2, false, false);
    this.drawPanel(graphics, x + width - 1, y + 1, 1, height - 6, false, false);
    graphics.setColor(0, 0, 0);
    this.drawTextAligned(graphics, name, x + 4, y - 2, Graphics.TOP | Graphics.LEFT, 3);
}

public final void drawBackdrop(final Graphics graphics) {
    if (graphics != null && this.background != null) {
        graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}

/**
 * Tiles 0 and 1 run along the top and bottom edges and tiles 2 and 3 along the left and right.
 * Their positions come from boardX and boardY, offset outward by the widths and heights of tiles 2
 * and 0.
 */
public final void drawBoardEdges(final Graphics graphics) {
    graphics.drawImage(this.tileSets[this.tileSet][0], Chess.boardX - this.tileSets[this.tileSet][2].getWidth(), Chess.boardY - this.tileSets[this.tileSet][0].getHeight(), Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.tileSets[this.tileSet][1], Chess.boardX - this.tileSets[this.tileSet][2].getWidth(), Chess.boardY + 8 * Chess.cellSize, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.tileSets[this.tileSet][2], Chess.boardX - this.tileSets[this.tileSet][2].getWidth(), Chess.boardY - this.tileSets[this.tileSet][0].getHeight(), Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.tileSets[this.tileSet][3], Chess.boardX + 8 * Chess.cellSize, Chess.boardY - this.tileSets[this.tileSet][0].getHeight(), Graphics.TOP | Graphics.LEFT);
}

public final void requestRepaint() {
    ChessScreen.repaintNeeded = true;
}

public final boolean isBelowOne(final int n) {
    if (n < 1) {
        return true;
    }
    return false;
}

/**
 * Fills a nearly opaque white box (alpha 240) with drawRGB. framed grows the box by 10 px on every
 * side and adds the four corner images. A width * height int buffer is allocated on every call; a
 * 200 x 100 panel after growth is 220 x 120 = 26,400 ints.
 */
public final void drawPanel(final Graphics graphics, int x, int y, int width, int height, final boolean b, final boolean framed) {
    if (framed) {
        x -= 10;
        y -= 10;
        width += 20;
        height += 20;
    }
    // The buffer is filled with one colour, and drawRGB with alpha processing blends it over what
    // is already drawn.
    final int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; ++i) {
        pixels[i] = argb(240, 255, 255, 255);
    }
    graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
    if (framed) {
        // The corners sit 8 px outside the box; the right and bottom ones are placed 34 px in from
        // the far edges.
        graphics.drawImage(this.cornerImages[3], x - 8, y - 8, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.cornerImages[1], x + width - 34, y - 8, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.cornerImages[0], x - 8, y + height - 34, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.cornerImages[2], x + width - 34, y + height - 34, Graphics.TOP | Graphics.LEFT);
    }
}

/**
 * Splits text into lines no wider than width px in glyph set font, breaking after the last space if
 * it can. Strings shorter than width / 20 + 1 characters come back as one line, unmeasured;
 * for width 200 that means fewer than 11 characters. The result carries one extra null entry when
 * it has more than five lines.
 */
final String[] wrapText(final String text, final int width, final int font) {
    if (this.lastText == text) {
        return this.lastLines;
    }
    if (text.length() < width / 20 + 1) {
        return new String[] { text };
    }
    final String normalizeText = this.normalizeText(text);
    int pos = 0;
    int end = normalizeText.length() - 1;
    final Vector<String> vector = new Vector<String>(10);
    while (pos <= end) {
        final StringBuffer sb = new StringBuffer();
        int lineWidth = 0;
        int lastSpace = 0;
        char c;
        // Glyphs are added until the width is reached. The glyph that reaches it is neither kept
        // nor consumed, so it starts the next line.
        while (true) {
            c = normalizeText.charAt(pos);
            lineWidth += this.measureChar(c, font);
            // A literal backslash-n sequence forces a line break.
            if (c == '\\' && normalizeText.charAt(pos + 1) == 'n') {
                c = ' ';
                pos += 2;
                break;
            }
            if (lineWidth >= width) {
                break;
            }
            if (c == ' ') {
                lastSpace = sb.length();
            }
            sb.append(c);
            if (++pos > end) {
                break;
            }
        }
        String substring = sb.toString();
        // A line that ends inside a word goes back to the last space. With 7 px glyphs and an 8 px
        // space, "ab cde" at width 30 stops at d with "ab c". It is cut to "ab " and pos moves
        // back one, so "cde" is the next line.
        if (pos <= end && c != ' ' && normalizeText.charAt(pos - 1) != ' ' && lastSpace > 0) {
            substring = substring.substring(0, lastSpace + 1);
            pos -= sb.length() - lastSpace - 1;
        }
        // A line that starts at a space drops that space.
        if (substring.length() > 0 && substring.charAt(0) == ' ') {
            vector.addElement(substring.substring(1, substring.length()));
        }
        else {
            vector.addElement(substring);
        }
    }
    final String[] lastLines = new String[vector.size() + ((vector.size() > 5) ? 1 : 0)];
    vector.copyInto(lastLines);
    return this.lastLines = lastLines;
}

/**
 * Returns text unchanged when not wider than width. Otherwise returns the longest normalised prefix
 * not wider than width, followed by "..". The result is cached by string identity, so passing
 * the same String object again skips measuring.
 */
public final String ellipsize(final String text, final int width, final int font) {
    if (this.lastInput == text) {
        return this.lastOutput;
    }
    this.lastInput = text;
    if (this.measureText(text, font) > width) {
        final String normalizeText = this.normalizeText(text);
        // The first prefix wider than width decides the cut. It is always found, because the full
        // text is already known to be wider.
        for (int i = 0; i < normalizeText.length(); ++i) {
            if (this.measureText(normalizeText.substring(0, i + 1), font) > width) {
                this.lastOutput = normalizeText.substring(0, i) + "..";
                break;
            }
        }
    }
    else {
        this.lastOutput = text;
    }
    return this.lastOutput;
}

/**
 * Draws a three-line triangle in color with a 6 px base. Direction 0 points left, 1 right, 2 up
 * and 3 down, and (x, y) is the middle of the base.
 */
public static final void drawArrow(final Graphics graphics, final int x, final int y, final int direction, final int color) {
    graphics.setColor(color);
    switch (direction) {
        case 0: {
            graphics.drawLine(x, y, x, y + 5);
            graphics.drawLine(x - 1, y + 1, x - 1, y + 5 - 1);
            graphics.drawLine(x - 2, y + 2, x - 2, y + 5 - 2);
            break;
        }
        case 1: {
            graphics.drawLine(x, y, x, y + 5);
            graphics.drawLine(x + 1, y + 1, x + 1, y + 5 - 1);
            graphics.drawLine(x + 2, y + 2, x + 2, y + 5 - 2);
            break;
        }
        case 2: {
            graphics.drawLine(x, y, x + 5, y);
            graphics.drawLine(x + 1, y - 1, x + 5 - 1, y - 1);
            graphics.drawLine(x + 2, y - 2, x + 5 - 2, y - 2);
            break;
        }
        case 3: {
            graphics.drawLine(x, y, x + 5, y);
            graphics.drawLine(x + 1, y + 1, x + 5 - 1, y + 1);
            graphics.drawLine(x + 2, y + 2, x + 5 - 2, y + 2);
            break;
        }
    }
}

/**
 * Releases the current texts and flag, then loads the text file and flag for the language: 2
 * /t-de, 3 /t-es, 4 /t-fr, 5 /t-it, anything else /t-en. Language 0 gets the English texts and no
 * flag.
 */
public final void loadLanguage() {
    try {
        if (ChessScreen.texts != null) {
            ChessScreen.texts.release();
        }
        if (this.flagImage != null) {
            this.flagImage = null;
        }
        System.gc();
        switch (ChessScreen.language) {
            case 2: {
                ChessScreen.texts = new LocaleStrings("/t-de.txt");
                this.flagImage = Image.createImage("/t-de.png");
                break;
            }
            case 3: {
                ChessScreen.texts = new LocaleStrings("/t-es.txt");
                this.flagImage = Image.createImage("/t-es.png");
                break;
            }
            case 4: {
                ChessScreen.texts = new LocaleStrings("/t-fr.txt");
                this.flagImage = Image.createImage("/t-fr.png");
                break;
            }
            case 5: {
                ChessScreen.texts = new LocaleStrings("/t-it.txt");
                this.flagImage = Image.createImage("/t-it.png");
                break;
            }
            default: {
                ChessScreen.texts = new LocaleStrings("/t-en.txt");
                if (ChessScreen.language != 0) {
                    this.flagImage = Image.createImage("/t-en.png");
                    break;
                }
                break;
            }
        }
    }
    catch (Exception ex) {}
    System.gc();
}

/**
 * Hours appear only when non-zero, and minutes are not padded: 125 gives "2:05", 3725 gives
 * "1:2:05", and a negative value gives "0:00".
 */
public final String formatTime(final int seconds) {
    if (seconds < 0) {
        return "0:00";
    }
    return ((seconds / 60 / 60 == 0) ? "" : (seconds / 60 / 60 + ":")) + seconds / 60 % 60 + ":" + ((seconds % 60 < 10) ? "0" : "") + seconds % 60;
}

/**
 * Logo data for the intro, read by loadLogo and released after loading. Each cell holds a palette
 * index, or -1 once it has been drawn in its final colour.
 */
static int logoCols;

static int logoRows;

static int urlCols;

static int urlRows;

static byte[][] logoGrid;

static byte[][] logoMask;

static byte[][] urlGrid;

/**
 * Number of dissolve frames. It is also the frame where the loading bar starts and the base for
 * the slide-in steps.
 */
static int introFrames = 150;

static int logoCols2;

static int logoRows2;

static byte[][] logoGrid2;

/**
 * Reads the grid files, each a columns byte, a rows byte, then rows * columns palette indexes. The
 * second logo is read only for variant 2. logoMask starts as 5 rows of 88 zeros, drawn with
 * accentColors.
 */
public final void loadLogo() {
    try {
        final DataInputStream dataInputStream;
        ChessScreen.logoCols = (dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/lm.bin"))).read();
        ChessScreen.logoRows = dataInputStream.read();
        ChessScreen.logoGrid = new byte[ChessScreen.logoRows][ChessScreen.logoCols];
        for (int i = 0; i < ChessScreen.logoRows; ++i) {
            dataInputStream.readFully(ChessScreen.logoGrid[i]);
        }
        dataInputStream.close();
        if (this.variant == 2) {
            final DataInputStream dataInputStream2;
            ChessScreen.logoCols2 = (dataInputStream2 = new DataInputStream(this.getClass().getResourceAsStream("/lm2.bin"))).read();
            ChessScreen.logoRows2 = dataInputStream2.read();
            ChessScreen.logoGrid2 = new byte[ChessScreen.logoRows2][ChessScreen.logoCols2];
            for (int j = 0; j < ChessScreen.logoRows2; ++j) {
                dataInputStream2.readFully(ChessScreen.logoGrid2[j]);
            }
            dataInputStream2.close();
        }
        ChessScreen.logoMask = new byte[5][88];
        final DataInputStream dataInputStream3;
        ChessScreen.urlCols = (dataInputStream3 = new DataInputStream(this.getClass().getResourceAsStream("/url.bin"))).read();
        ChessScreen.urlRows = dataInputStream3.read();
        ChessScreen.urlGrid = new byte[ChessScreen.urlRows][ChessScreen.urlCols];
        for (int k = 0; k < ChessScreen.urlRows; ++k) {
            dataInputStream3.readFully(ChessScreen.urlGrid[k]);
        }
        dataInputStream3.close();
    }
    catch (Exception ex) {
        System.out.println("ex loading lm logo");
        ex.printStackTrace();
    }
}

/**
 * Chooses the intro layout. Variant 0 draws the logo with 2 px cells, variants 1 and 2 with 1 px
 * cells, and variant 2 adds a second logo 30 px above the first.
 */
int variant = 0;

/**
 * Cell size and gap of the loading bar in pixels, separate from Chess.cellSize, which sizes the
 * board.
 */
int cellSize = 2;

int cellGap = 2;

/**
 * Draws step of the logo dissolve. Waiting cells switch to their new colour with a chance of step
 * * 100 / introFrames percent per frame; at frame 75 of 150 that is 50 %. Frame 0 clears the
 * screen and draws every cell. Later frames draw only cells that changed.
 */
public final void drawIntro(final int step, final Graphics graphics) {
    final int width = this.getWidth();
    final int height = this.getHeight();
    if (step >= ChessScreen.introFrames) {
        return;
    }
    // height / 60 moves the logo up and the address line down on taller screens; 320 px gives 5
    // px.
    final int shift = height / 60;
    if (step == 0) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, width, height);
    }
    final int chance = step * 100 / ChessScreen.introFrames;
    // Each mutation maps a value to that value plus half the palette size, which drawGrid treats
    // as changed. For logoColors 0..2 become 3..5, for accentColors 0 becomes 1, and for
    // urlColors 0..1 become 2..3.
    if (this.variant == 2) {
        this.mutateGrid(ChessScreen.logoGrid, (byte)0, (byte)3, chance);
        this.mutateGrid(ChessScreen.logoGrid, (byte)1, (byte)4, chance);
        this.mutateGrid(ChessScreen.logoGrid2, (byte)0, (byte)3, chance);
        this.mutateGrid(ChessScreen.logoGrid2, (byte)2, (byte)5, chance);
    }
    else {
        this.mutateGrid(ChessScreen.logoGrid, (byte)0, (byte)3, chance);
        this.mutateGrid(ChessScreen.logoGrid, (byte)1, (byte)4, chance);
        this.mutateGrid(ChessScreen.logoGrid, (byte)2, (byte)5, chance);
    }
    this.mutateGrid(ChessScreen.logoMask, (byte)0, (byte)1, chance);
    this.mutateGrid(ChessScreen.urlGrid, (byte)0, (byte)2, chance);
    this.mutateGrid(ChessScreen.urlGrid, (byte)1, (byte)3, chance);
    if (this.variant == 0) {
        this.drawGrid(graphics, ChessScreen.logoGrid, (width - 240) / 2, (height - 30 - 10) / 2 - shift, 2, 1, ChessScreen.logoColors, step == 0, true);
        // The top strip is drawn without once and the bottom strip with it. The bottom pass sets
        // changed cells to -1, so a changed cell is painted in both strips before it is marked.
        this.drawGrid(graphics, ChessScreen.logoMask, 0, 0, 2, 1, ChessScreen.accentColors, false, false);
        this.drawGrid(graphics, ChessScreen.logoMask, 0, this.getHeight() - 15, 2, 1, ChessScreen.accentColors, false, true);
    }
    else if (this.variant == 1) {
        this.drawGrid(graphics, ChessScreen.logoGrid, (width - 160) / 2, (height - 20 - 10) / 2 - shift, 1, 1, ChessScreen.logoColors, step == 0, true);
        this.drawGrid(graphics, ChessScreen.logoMask, 0, 0, 1, 1, ChessScreen.accentColors, false, false);
        this.drawGrid(graphics, ChessScreen.logoMask, 0, this.getHeight() - 10, 1, 1, ChessScreen.accentColors, false, true);
    }
    else if (this.variant == 2) {
        this.drawGrid(graphics, ChessScreen.logoGrid, (width - 126) / 2, (height - 20 - 10) / 2 - shift, 1, 1, ChessScreen.logoColors, step == 0, true);
        this.drawGrid(graphics, ChessScreen.logoGrid2, (width - 126) / 2, (height - 20 - 10) / 2 - 30 - shift, 1, 1, ChessScreen.logoColors, step == 0, true);
        this.drawGrid(graphics, ChessScreen.logoMask, 0, 0, 1, 1, ChessScreen.accentColors, false, false);
        this.drawGrid(graphics, ChessScreen.logoMask, 0, this.getHeight() - 10, 1, 1, ChessScreen.accentColors, false, true);
    }
    // The address line is drawn with 1 px cells and no gap, centred horizontally.
    this.drawGrid(graphics, ChessScreen.urlGrid, (width - ChessScreen.urlCols) / 2, (height + 30 - 10) / 2 + shift, 1, 0, ChessScreen.urlColors, false, true);
}

/**
 * Draws cells column by column, four per column, clamped to a full bar. At least one cell is
 * always drawn. Example: 6 cells fill column 0 and the top two cells of column 1.
 */
public final void drawLoadingBar(int cells, final Graphics graphics) {
    graphics.setColor(16750848);
    int row = 0;
    final int columns = (this.getWidth() - 20) / (this.cellSize + this.cellGap);
    int x = (this.getWidth() - columns * (this.cellSize + this.cellGap)) / 2;
    final int shift = this.getHeight() / 60;
    if (cells > columns * 4) {
        cells = columns * 4;
    }
    // Columns of four cells, filled one cell per step.
    for (int i = 0; i <= cells / 4; ++i) {
        // The bar sits below the address line, centred in the space down to 15 px above the
        // bottom.
        final int top = (this.getHeight() + 30 - 10) / 2 + shift + 10;
        int y = top + (this.getHeight() - 15 - top - (this.cellSize + this.cellGap) * 4) / 2;
        for (row = 0; row < 4; ++row) {
            graphics.fillRect(x, y, this.cellSize, this.cellSize);
            y += this.cellGap + this.cellSize;
            if (i * 4 + row + 1 >= cells) {
                return;
            }
        }
        x += this.cellGap + this.cellSize;
    }
}

/**
 * Shows slideImage centred and slides slideImage2 in from the left, 4 px per step past
 * introFrames. White covers slideImage to the right of the moving edge, so the first image appears
 * behind the second. Step 160 puts the edge 40 px inside the image, and the margins stay white.
 */
public final void drawSlideIn(final int step, final Graphics graphics) {
    graphics.setColor(255, 255, 255);
    final int width = this.getWidth();
    final int height = this.getHeight();
    final int x = (width - this.slideImage.getWidth()) / 2;
    final int y = (height - this.slideImage.getHeight()) / 2;
    graphics.fillRect(0, 0, width, height);
    graphics.drawImage(this.slideImage, x, (height - this.slideImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.slideImage2, x - this.slideImage2.getWidth() + (step - ChessScreen.introFrames) * 4, y, Graphics.TOP | Graphics.LEFT);
    graphics.fillRect(x + (step - ChessScreen.introFrames) * 4, y, width, this.slideImage.getHeight());
    graphics.fillRect(0, y, x, this.slideImage.getHeight());
    graphics.fillRect(width - x, y, x, this.slideImage.getHeight());
    graphics.fillRect(0, y + this.slideImage.getHeight(), width, height - y);
}

/**
 * Math.abs of nextInt() % 100 gives 0..99, so percent is a percentage: 0 changes nothing, and
 * 100 changes every matching cell. Errors, such as rows already released, are swallowed.
 */
public final void mutateGrid(final byte[][] grid, final byte from, final byte to, final int percent) {
    try {
        for (int i = 0; i < grid.length; ++i) {
            for (int j = 0; j < grid[0].length; ++j) {
                if (grid[i][j] == from && Math.abs(this.random.nextInt() % 100) < percent) {
                    grid[i][j] = to;
                }
            }
        }
    }
    catch (Exception ex) {}
}

/**
 * Cells holding -1 are skipped. With all false, only values in the upper half of the palette are
 * drawn. With once set, those cells are set to -1 after drawing, so each change is painted once on
 * top of the previous frame.
 */
public final void drawGrid(final Graphics graphics, final byte[][] grid, final int x, final int y, final int cell, final int gap, final int[] palette, final boolean all, final boolean once) {
    for (int i = 0; i < grid.length; ++i) {
        for (int j = 0; j < grid[0].length; ++j) {
            if (grid[i][j] >= 0 && (all || grid[i][j] >= palette.length / 2)) {
                graphics.setColor(palette[grid[i][j]]);
                graphics.fillRect(x + j * (cell + gap), y + i * (cell + gap), cell, cell);
                if (once && grid[i][j] >= palette.length / 2) {
                    grid[i][j] = -1;
                }
            }
        }
    }
}

/**
 * When the screen is hidden during play (states 2 to 9), stops sound and opens the board menu, or
 * the game menu after a result, set up as the -7 key does.
 */
public final void hideNotify() {
    ChessScreen.repaintNeeded = true;
    this.musicPlayer.stopAll();
    if (ChessScreen.state >= 2 && ChessScreen.state <= 9) {
        if (ChessScreen.gameOver) {
            ChessScreen.state = 101;
        }
        else {
            ChessScreen.state = 110;
        }
        this.cursor = 0;
        this.scroll = 0;
        ChessScreen.moveNowRequested = false;
        switch (ChessScreen.mode) {
            case 0: {
                ChessScreen.playersChoice = 0;
                break;
            }
            case 1: {
                ChessScreen.playersChoice = 2;
                break;
            }
            case 2: {
                ChessScreen.playersChoice = 1;
                break;
            }
        }
        this.setCommands(ChessScreen.texts.get("text.ok"), ChessScreen.texts.get("text.back"));
        this.repaint();
    }
}

public final void enableFullScreen() {
    this.setFullScreenMode(true);
}

}
