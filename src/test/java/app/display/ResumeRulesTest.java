package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Resume: a timed run left during a word resumes with the seconds it had left; once its word is
 * lost the run is over, and Start no longer offers to resume it.
 */
public class ResumeRulesTest {

    @Test
    public void timedRunResumesWithItsTimeUntilItIsLost() throws Exception {
        String[] t = GameB.start(2);
        GameB.newRun(t[14], 0);
        GameB.startWord(Engine.categoryMenu.values[0]);
        // Waits until the clock has run below 89 so that a resumed time can be told apart from a
        // fresh one.
        assertTrue(GameB.until(() -> PuzzleCanvas.timeLeft < 89));
        GameB.key(GameB.RIGHT);
        // Read after pausing; the same value must come back on resume, so the clock does not run
        // in between.
        int left = PuzzleCanvas.timeLeft;
        GameB.select(t[2]);
        GameB.select(t[88]);
        GameB.select(t[3]);
        GameB.select(t[14]);
        GameB.select(t[18]);
        // t[24] asks whether to resume; t[88] accepts.
        GameB.screen(t[24]);
        GameB.select(t[88]);
        GameB.screen(t[252]);
        GameB.key(GameB.LEFT);
        GameB.startWord(Engine.categoryMenu.values[0]);
        assertEquals(left, PuzzleCanvas.timeLeft);

        for (int i = 0; i < 10; i++) GameB.guess(PuzzleCanvas.unusedLetters[0]);
        assertEquals(1, GameB.puzzle().state);
        // Losing the word ends the run, so it is no longer offered for resume.
        assertFalse(PuzzleCanvas.resumable);
        GameB.key(GameB.LEFT);
        GameB.screen(t[252]);
        GameB.key(GameB.LEFT);
        GameB.select(t[3]);
        GameB.select(t[14]);
        GameB.select(t[18]);
        assertTrue(GameB.until(() -> Engine.currentMenu == Engine.categoryMenu));
        // Start now begins a new run at 0 instead of asking to resume.
        assertEquals(0, PuzzleCanvas.scores[1]);
    }
}
