package app.game;

import static app.game.GameADriver.*;
import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.MidpTestSupport;

/** A12: Exit in the main menu ends game A's loop and leaves through Launcher.quit. */
public class GameAExitTest {

    @Test
    public void exitLeavesThroughLauncherQuit() throws Exception {
        // Game A is started in English.
        start(0);
        // UP from the first item wraps to the last one, Exit, which the next assert checks.
        key(UP);
        assertEquals("Exit", Game.texts[7], Game.current.items[Game.current.selected]);
        // fire is only pressed: the MIDlet is gone before the key comes up
        MidpTestSupport.display().keyPressed(FIRE);
        // destroyed is only set once the MIDlet has left through Launcher.quit.
        waitFor("MIDlet destroyed", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return MidpTestSupport.destroyed;
            }
        }, 3000);
        // The loop ends in screenState 0.
        assertEquals(0, Game.screenState);
    }
}
