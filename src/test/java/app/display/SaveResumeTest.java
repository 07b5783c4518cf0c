package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * B5: leaving a challenge run from the pause menu saves it; after a restart New game, Start offers
 * to resume it, and the run goes on at the stored round with the stored score.
 */
public class SaveResumeTest {

    @Test
    public void quitRunIsSavedAndResumedAtItsRound() throws Exception {
        String[] t = GameB.start(0);
        GameB.newRun(t[13], 0);
        GameB.playRound();
        GameB.endTally();
        GameB.startWord(Engine.categoryMenu.values[0]);
        // One round has been played, so the second word is at level 2.
        assertEquals(2, PuzzleCanvas.level);
        GameB.key(GameB.RIGHT);
        GameB.screen(t[10]);
        GameB.select(t[2]);
        GameB.screen(t[21]);
        GameB.select(t[88]);
        // Quitting from the pause menu confirms with t[88] and is what saves the run.
        GameB.screen(t[2]);

        t = GameB.restart(0);
        GameB.select(t[3]);
        // The stored score is loaded only once resume is accepted.
        assertEquals(0, PuzzleCanvas.scores[0]);
        GameB.select(t[13]);
        GameB.select(t[18]);
        GameB.screen(t[24]);
        GameB.select(t[88]);
        GameB.screen(t[252]);
        assertEquals(t[256], GameB.text());
        GameB.key(GameB.LEFT);
        assertTrue(GameB.until(() -> Engine.currentMenu == Engine.categoryMenu));
        // The saved run comes back with 1 round done and 2000 points; the next round brings it to
        // 2 and 4000.
        assertEquals(1, PuzzleCanvas.level);
        assertEquals(2000, PuzzleCanvas.scores[0]);
        GameB.playRound();
        assertEquals(2, PuzzleCanvas.level);
        assertEquals(4000, PuzzleCanvas.scores[0]);
    }
}
