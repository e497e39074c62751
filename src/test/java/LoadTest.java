/*
 * Saves a two-player game after two plies into slot 0, then plays a third. It loads the slot back
 * twice, once from the game menu and once from the title, each time comparing the board and ply
 * count. Finally it shows that play goes on from the loaded position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: a saved game is loaded from the game menu and from the title. */
public class LoadTest extends GameHarness {
    @Test
    public void savedGameLoadsFromGameMenuAndTitle() throws Exception {
        english();
        play();
        players(1);
        move("d2", "d4");
        move("d7", "d5");
        saveFirstGame("game");
        byte[] saved = ChessEngine.board.clone();
        move("c2", "c4");
        assertEquals(3, ChessEngine.plyCount);

        press(RIGHT_SOFT);
        pick(0);
        // Game menu row 2 opens the load list (state 11); FIRE takes the first slot.
        pick(2);
        assertEquals(11, ChessScreen.state);
        press(FIRE);
        assertEquals(2, ChessScreen.state);
        assertEquals(2, ChessEngine.plyCount);
        assertArrayEquals(saved, ChessEngine.board);

        // quit to title, then the title's "load game"
        press(RIGHT_SOFT);
        // Board menu row 4 returns to the title.
        pick(4);
        assertEquals(1, ChessScreen.state);
        // With a saved game the title shows "load game" at row 1, which leads to state 10.
        press(DOWN, FIRE);
        assertEquals(10, ChessScreen.state);
        press(FIRE);
        assertEquals(2, ChessScreen.state);
        assertEquals(2, ChessEngine.plyCount);
        assertArrayEquals(saved, ChessEngine.board);
        move("c2", "c4");
        assertEquals(3, ChessEngine.plyCount);
    }
}
