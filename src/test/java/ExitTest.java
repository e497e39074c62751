/*
 * Picks title row 3 and waits until MicroEmulator reports a current MIDlet other than the game's.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: "exit" on the title ends the MIDlet. */
public class ExitTest extends GameHarness {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        english();
        assertEquals(ChessScreen.midlet, MIDletBridge.getCurrentMIDlet());
        pick(3);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != ChessScreen.midlet);
    }
}
