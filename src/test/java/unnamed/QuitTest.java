/*
 * Opens the quit screen as scene 11 twice: right soft goes back to the title menu, and left soft
 * ends the MIDlet, leaving the canvas with no screen.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The quit screen: right soft returns to the title menu, left soft ends the MIDlet. */
public class QuitTest {
    @Test
    public void rightSoftReturnsLeftSoftEndsTheMidlet() {
        start();
        Game.instance.switchScene(11);
        tap(RIGHT_SOFT);
        waitFor("the title menu", () -> screen() instanceof MenuScreen, 2000);

        Game.instance.switchScene(11);
        assertSame(Game.instance.midlet, MIDletBridge.getCurrentMIDlet());
        // A press of left soft, with no release, is enough to end the MIDlet.
        press(LEFT_SOFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Game.instance.midlet, 3000);
        assertFalse((Boolean) get(Game.instance.canvas, "hasScreen"));
    }
}
