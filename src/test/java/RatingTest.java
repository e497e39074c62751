import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rating: charged once a rated game starts, refunded with a bonus on a result, kept within 350 and 1600. */
public class RatingTest extends GameHarness {
    /** New game from the menus: rated again. */
    static void newGame() {
        press(RIGHT_SOFT);
        pick(0);
        pick(0);
        assertEquals(2, ChessScreen.state);
    }

    static void charge(int rating, int expected) {
        ChessScreen.rating = rating;
        newGame();
        Chess.canvas.updateRating();
        assertEquals(expected, ChessScreen.rating);
        Chess.canvas.updateRating();
        assertEquals(expected, ChessScreen.rating);
    }

    @Test
    public void chargeRefundAndBonusAtSkillFour() throws Exception {
        english();
        play();
        ChessScreen.difficulty = 3;
        // target 800: far below costs 1, near costs 3, far above costs 10
        charge(500, 499);
        Chess.canvas.adjustRating((byte) 0);
        assertEquals(502, ChessScreen.rating);
        charge(800, 797);
        Chess.canvas.adjustRating((byte) 1);
        assertEquals(803, ChessScreen.rating);
        charge(950, 940);
        Chess.canvas.adjustRating((byte) -1);
        assertEquals(940, ChessScreen.rating);
        Chess.canvas.adjustRating((byte) 0);
        assertEquals(948, ChessScreen.rating);
        // floor and cap
        charge(300, 350);
        Chess.canvas.adjustRating((byte) 1);
        assertEquals(360, ChessScreen.rating);
        charge(1700, 1690);
        Chess.canvas.adjustRating((byte) 1);
        assertEquals(1600, ChessScreen.rating);
    }
}
