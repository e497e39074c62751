/*
 * The first test opens options from the title and changes each row in turn: sound, move hints,
 * theme and language. It checks the stored values, a redrawn tile and the saved Chess3N bytes. The
 * second test drives MusicPlayer directly and fakes the host's end-of-track event to check that a
 * finished tune starts again with a new Player. The tests share one MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.Test;

/** Job 13: the options change the sound, the move hints, the board theme and the language. */
public class OptionsTest extends GameHarness {
    @Test
    public void optionsChangeSoundHintsThemeAndLanguage() throws Exception {
        english();
        // With no saved game the title skips "load game": one step down is "options".
        pick(1);
        assertEquals(30, ChessScreen.state);
        // One pixel of a dark-square tile is read before the theme changes, to compare after
        // leaving.
        Image darkSquare = Chess.canvas.tileSets[0][4];
        int[] before = new int[1];
        darkSquare.getRGB(before, 0, 1, 0, 0, 1, 1);

        press(FIRE);
        assertEquals(1, Chess.canvas.sound);
        // Tune 0 counts as playing once its state at stateIndex is 1.
        waitFor("the first tune", () -> Chess.canvas.musicPlayer.playingStates[0][MusicPlayer.stateIndex] == 1);
        press(DOWN, FIRE);
        assertEquals(6, ChessScreen.optionFlags);
        press(DOWN, FIRE);
        assertEquals(1, ChessScreen.theme);
        // LEFT on the language row steps back and wraps round to 5.
        press(DOWN, LEFT);
        assertEquals(5, ChessScreen.language);
        assertEquals("Gioca", ChessScreen.texts.getLine("title", 0));

        press(RIGHT_SOFT);
        assertEquals(1, ChessScreen.state);
        assertNotSame(darkSquare, Chess.canvas.tileSets[0][4]);
        int[] after = new int[1];
        Chess.canvas.tileSets[0][4].getRGB(after, 0, 1, 0, 0, 1, 1);
        assertNotEquals(before[0], after[0]);
        // Byte 0 holds the language and byte 2 the option flags; bytes 6 and 7 both read 1, as set
        // above.
        byte[] settings = record("Chess3N");
        assertEquals(5, settings[0]);
        assertEquals(6, settings[2]);
        assertEquals(1, settings[6]);
        assertEquals(1, settings[7]);
    }

    @Test
    public void aTuneThatHasEndedPlaysAgain() throws Exception {
        MusicPlayer music = Chess.canvas.musicPlayer;
        Player[] players = (Player[]) field(music, "players");
        music.playSound(2, 1);
        Player first = players[2];
        // the host's sequencer reports the end of the track
        ((MetaEventListener) first).meta(new MetaMessage(47, new byte[0], 0));
        assertEquals(0, music.playingStates[2][MusicPlayer.stateIndex]);
        music.playSound(2, 1);
        // Replaying must put a new Player in slot 2 instead of the finished one.
        assertNotSame(first, players[2]);
        assertEquals(1, music.playingStates[2][MusicPlayer.stateIndex]);
    }
}
