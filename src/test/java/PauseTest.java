/*
 * Turns sound on through options and starts a game. It hides the canvas by making a Form current
 * and expects the menu state, a stopped tune and the back label. On return, the right soft key
 * resumes the board, and the engine still answers.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 17: when the app is hidden the sound stops and the game waits in the menu. */
public class PauseTest extends GameHarness {
    @Test
    public void hidingStopsTheSoundAndOpensTheMenu() throws Exception {
        english();
        pick(1);
        // FIRE on options row 0 turns the sound on; the right soft key returns to the title.
        press(FIRE, RIGHT_SOFT);
        play();
        waitFor("the tune", () -> Chess.canvas.musicPlayer.playingStates[0][MusicPlayer.stateIndex] == 1);
        move("e2", "e4");
        awaitAnswer(2);

        Display display = Display.getDisplay(ChessScreen.midlet);
        // Making another Displayable current hides the canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        waitFor("the menu", () -> ChessScreen.state == 110);
        assertEquals(0, Chess.canvas.musicPlayer.playingStates[0][MusicPlayer.stateIndex]);
        assertEquals(ChessScreen.texts.get("text.back"), ChessScreen.backCommand.getLabel());

        display.setCurrent(Chess.canvas);
        press(RIGHT_SOFT);
        assertEquals(2, ChessScreen.state);
        move("d2", "d4");
        awaitAnswer(4);
    }
}
