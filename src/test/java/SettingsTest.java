import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 16: language, skill, hints, theme, sound, rating and slot names are kept for the next start. */
public class SettingsTest extends GameHarness {
    @Test
    public void nextStartReadsBackWhatWasSaved() throws Exception {
        pick(3);
        play();
        players(1);
        move("e2", "e4");
        saveFirstGame("club");
        press(RIGHT_SOFT);
        pick(1);
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        pick(4);
        assertEquals(1, ChessScreen.state);
        ChessScreen.rating = 777;
        // all five title rows now: options is the third
        pick(2);
        press(FIRE, FIRE, DOWN, FIRE, DOWN, FIRE, FIRE, RIGHT_SOFT);
        assertEquals(1, ChessScreen.state);

        // a new start: the statics back at their first values, then what startApp runs
        ChessScreen.language = 0;
        ChessScreen.difficulty = 3;
        ChessScreen.optionFlags = 2;
        ChessScreen.theme = 0;
        ChessScreen.rating = 500;
        Chess.canvas.musicPlayer.stopAll();
        Chess.canvas = new ChessScreen(ChessScreen.display);
        Chess.canvas.loadAssets();

        assertEquals(1, ChessScreen.state);
        assertEquals(4, ChessScreen.language);
        assertEquals("Jouer", ChessScreen.texts.getLine("title", 0));
        assertEquals(7, ChessScreen.difficulty);
        assertEquals(4, ChessScreen.optionFlags);
        assertEquals(2, ChessScreen.theme);
        assertEquals(777, ChessScreen.rating);
        assertEquals(2, Chess.canvas.sound);
        assertEquals("club", ((String[]) field(Chess.canvas, "slotNames"))[0]);
        assertEquals(1, Chess.canvas.countSavedGames());
        waitFor("the second tune", () -> Chess.canvas.musicPlayer.playingStates[1][MusicPlayer.stateIndex] == 1);
    }
}
