/*
 * Changes the three settings from the main menu and checks that the settings labels follow them.
 * It then starts quick play to see the chosen scene and difficulty take effect.
 */
package app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** B10: in German the settings change the difficulty, turn the music on and pick the scene quick play uses. */
public class SettingsTest {

    @Test
    public void difficultyMusicAndSceneApplyToTheNextGame() throws Exception {
        String[] t = GameB.start(3);
        assertFalse(Engine.musicOn);
        GameB.select(t[6]);
        GameB.screen(t[6]);
        assertArrayEquals(new String[] {t[253], t[63], t[53]}, Engine.currentMenu.values);
        GameB.select(t[253]);
        assertEquals(1, PuzzleCanvas.difficulty);
        GameB.select(t[63]);
        assertTrue(Engine.musicOn);
        GameB.select(t[53]);
        GameB.screen(t[53]);
        assertArrayEquals(new String[] {t[54], t[55], t[56], t[58], t[59], t[60]}, Engine.currentMenu.values);
        GameB.select(t[58]);
        GameB.screen(t[6]);
        // The first two labels differ after being selected, while the scene entry keeps its label.
        assertArrayEquals(new String[] {t[254], t[62], t[53]}, Engine.currentMenu.values);
        GameB.key(GameB.RIGHT);
        GameB.screen(t[2]);

        GameB.startWord(t[12]);
        // Picking t[58], the fourth scene entry, gives scene 3, and difficulty 1 starts the word
        // at 3 mistakes.
        assertEquals(3, GameB.get(GameB.puzzle(), "screen"));
        assertEquals(3, PuzzleCanvas.mistakes);
    }
}
