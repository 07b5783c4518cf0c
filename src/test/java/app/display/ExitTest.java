package app.display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MidpTestSupport;

/** B15: Exit asks to confirm; No keeps the game, Yes ends the loop and destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        String[] t = GameB.start(0);
        GameB.select(t[8]);
        GameB.screen(t[86]);
        // No returns to the main menu with the MIDlet alive.
        GameB.select(t[89]);
        GameB.screen(t[2]);
        assertFalse(MidpTestSupport.destroyed);
        GameB.select(t[8]);
        GameB.key(GameB.UP);
        GameB.select(t[88]);
        // Yes goes through the MIDlet's destroy, and the game loop then stops.
        assertTrue(GameB.until(() -> MidpTestSupport.destroyed));
        assertFalse(Engine.running);
    }
}
