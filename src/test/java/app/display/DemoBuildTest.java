package app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MidpTestSupport;

/**
 * B13: with ms-demoMode set, game B (in German) offers the demo entry and its intro screen, then
 * plays the fixed demo word of the chosen category against the clock and ends on the demo end screen.
 */
public class DemoBuildTest {

    @Test
    public void demoEntryPlaysATimedDemoThenItsEndScreen() throws Exception {
        MidpTestSupport.init();
        // Set after init and before start so the game reads it on launch.
        MidpTestSupport.props.put("ms-demoMode", "1");
        String[] t = GameB.start(3);
        // With the demo mode set, the demo entry comes first in the main menu.
        assertArrayEquals(new String[] {t[275], t[6], t[4], t[7], t[8]}, Engine.mainMenu.values);
        GameB.select(t[275]);
        assertTrue(GameB.until(() -> Engine.gameState == 90));
        GameB.key(GameB.LEFT);
        assertTrue(GameB.until(() -> Engine.currentMenu == Engine.categoryMenu && Engine.gameState == 60));
        assertArrayEquals(new String[] {t[117], t[118], t[119]}, Engine.categoryMenu.values);
        GameB.select(t[118]);
        assertTrue(GameB.until(() -> Engine.gameState == 120 && Engine.timeoutMs > 0));
        assertEquals(2, PuzzleCanvas.gameMode);
        assertEquals(t[281], new String(PuzzleCanvas.solutionChars));
        assertEquals(60, PuzzleCanvas.timeLeft);
        int left = Engine.timeoutMs;
        // timeoutMs counts down in milliseconds; 60 seconds is at most 60000.
        assertTrue(GameB.until(() -> Engine.timeoutMs < left) && left <= 60000);

        // With 120 ms left, the clock runs out within a few frames.
        Engine.timeoutMs = 120; // the rest of the minute goes by
        GameB.shows(t[284], t[285]);
        GameB.key(GameB.LEFT);
        GameB.screen(t[2]);
    }
}
