package app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * B12: the right soft key in a bonus game opens the pause menu: help and settings come back to it,
 * resume goes on playing, skip bonus moves to the next round, and main menu asks, then leaves.
 */
public class PauseMenuTest {

    @Test
    public void pauseMenuResumesHelpsSetsSkipsAndQuits() throws Exception {
        String[] t = GameB.start(0);
        GameB.newRun(t[13], 0);
        // Level 2 makes the round after this one a bonus game, whose intro follows the tally.
        PuzzleCanvas.level = 2;
        PuzzleCanvas p = GameB.playRound();
        GameB.endTally();
        GameB.key(GameB.LEFT);
        // The intro title depends on the bonus type, one text per type from 68 on.
        GameB.screen(t[68 + p.puzzleType]);
        GameB.key(GameB.LEFT);
        // Game state 120 with puzzle state 9 is the bonus in play; the pause menu is opened from
        // there.
        assertTrue(GameB.until(() -> Engine.gameState == 120 && p.state == 9));

        GameB.key(GameB.RIGHT);
        GameB.screen(t[10]);
        // The entries are resume, skip bonus, help, settings and main menu.
        assertArrayEquals(new String[] {t[22], t[257], t[4], t[6], t[2]}, Engine.currentMenu.values);
        GameB.select(t[4]);
        GameB.screen(t[4]);
        GameB.key(GameB.RIGHT);
        GameB.select(t[6]);
        GameB.screen(t[6]);
        // Settings opened from the pause menu offer only the music entry.
        assertArrayEquals(new String[] {t[63]}, Engine.currentMenu.values);
        GameB.select(t[63]);
        assertTrue(Engine.musicOn);
        GameB.key(GameB.RIGHT);
        GameB.select(t[22]);
        assertTrue(GameB.until(() -> Engine.gameState == 120));
        // Resuming keeps the bonus in the state it had.
        assertEquals(9, p.state);

        GameB.key(GameB.RIGHT);
        GameB.select(t[257]);
        GameB.screen(t[258]);
        // The skip is confirmed with t[88]; the run then goes on to the next category choice at
        // level 3.
        GameB.select(t[88]);
        assertTrue(GameB.until(() -> Engine.currentMenu == Engine.categoryMenu));
        assertEquals(3, PuzzleCanvas.level);

        GameB.key(GameB.RIGHT);
        GameB.select(t[2]);
        GameB.screen(t[21]);
        GameB.select(t[88]);
        GameB.screen(t[2]);
        // Leaving for the main menu ends the run and resets the level to 0.
        assertEquals(0, PuzzleCanvas.level);
    }
}
