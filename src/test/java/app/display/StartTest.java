/*
 * Starts game B through the launcher with language 1 and follows it from the sound question
 * through the splash to the main menu, comparing each text with those read straight from fr.dat.
 */
package app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MidpTestSupport;

/** B1: game B picked in French asks about sound, shows its splash until a key, then the main menu. */
public class StartTest {

    @Test
    public void soundQuestionSplashThenMainMenuInFrench() throws Exception {
        MidpTestSupport.startGame(1, 1);
        String[] fr = GameB.texts("fr.dat");
        // The name is compared by reference, so the menu must hold the very string loaded into
        // Engine.texts.
        assertTrue(GameB.until(() -> Engine.texts != null && Engine.currentMenu != null
            && Engine.currentMenu.name == Engine.texts[87] && Engine.gameState == 60));
        assertEquals(fr[87], Engine.currentMenu.name);
        assertArrayEquals(new String[] {fr[88], fr[89]}, Engine.currentMenu.values);
        assertEquals(1, Engine.currentMenu.index);
        GameB.key(GameB.UP);
        GameB.key(GameB.LEFT);
        assertTrue(GameB.until(() -> Engine.gameState == 20));
        assertTrue(Engine.musicOn);
        // Waits half a second with no key pressed to check that the splash stays in state 20.
        Thread.sleep(500);
        assertEquals(20, Engine.gameState);
        GameB.key(GameB.FIRE);
        GameB.screen(Engine.texts[2]);
        assertEquals(fr[2], Engine.mainMenu.name);
        assertArrayEquals(new String[] {fr[12], fr[3], fr[5], fr[6], fr[4], fr[7], fr[8]}, Engine.mainMenu.values);
        assertTrue(Engine.titleImage != null);
    }
}
