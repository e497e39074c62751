import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet Chess headless in MicroEmulator, once per test class (surefire gives every
 * class a fresh JVM, since the game keeps its state in statics), and drives it with key codes.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startMidlet() throws Exception {
        ChessScreen.delayDivisor = 50;
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Chess"});
        waitFor("loading", () -> Chess.canvas != null && ChessScreen.state != 0);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            Chess.canvas.keyPressed(key);
        }
    }

    /** Moves a menu cursor down from row 0 to the given row and confirms. */
    static void pick(int row) {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the language picker of a first run: English, then the title. */
    static void english() {
        assertEquals(13, ChessScreen.state);
        press(FIRE);
        assertEquals(1, ChessScreen.state);
    }

    /** Title row 0 ("play"): the board, ready for white's first move. */
    static void play() throws Exception {
        assertEquals(1, ChessScreen.state);
        Chess.canvas.cursor = 0;
        press(FIRE);
        waitFor("the board", () -> ChessScreen.state == 2);
    }

    /** The board menu's "players" row: 0 you vs computer, 1 two players, 2 computer vs computer. */
    static void players(int choice) {
        press(RIGHT_SOFT);
        assertEquals(110, ChessScreen.state);
        pick(2);
        // The list opens on the current choice.
        while (Chess.canvas.scroll != choice) {
            press(DOWN);
        }
        press(FIRE);
        press(RIGHT_SOFT);
        // back on the board; with the computer on both sides its tick may already show it thinking (3)
        assertTrue(ChessScreen.state == 2 || ChessScreen.state == 3);
    }

    /** Board menu, game menu: "save game" straight into the name entry of slot 0, types the name, saves. */
    static void saveFirstGame(String name) throws Exception {
        press(RIGHT_SOFT);
        pick(0);
        assertEquals(101, ChessScreen.state);
        pick(1);
        assertEquals(14, ChessScreen.state);
        for (char c : name.toCharArray()) {
            while (Chess.canvas.cursor != c - 'a') {
                press(RIGHT);
            }
            press(FIRE);
        }
        press(LEFT_SOFT);
        assertEquals(2, ChessScreen.state);
    }

    static int square(String name) {
        return name.charAt(0) - 'a' + (name.charAt(1) - '1') * 8;
    }

    /** Walks the cursor with the arrow keys, which follow the board's direction. */
    static void cursorTo(int sq) {
        while (Chess.cursorX != (sq & 7)) {
            press((Chess.cursorX < (sq & 7)) == (ChessScreen.direction == 1) ? RIGHT : LEFT);
        }
        while (Chess.cursorY != sq >> 3) {
            press((Chess.cursorY < sq >> 3) == (ChessScreen.direction == 1) ? UP : DOWN);
        }
    }

    /** Picks the piece on the first square and puts it on the second, as a player does. */
    static void move(String from, String to) {
        cursorTo(square(from));
        press(FIRE);
        cursorTo(square(to));
        press(FIRE);
    }

    /** Waits until the engine has answered and the board is the player's again. */
    static void awaitAnswer(int plies) throws Exception {
        waitFor("the engine's answer", () -> ChessEngine.plyCount == plies && !ChessEngine.searchRunning && ChessScreen.state == 2);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static byte[] record(String store) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
