package app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Scoring: a timed word at hard starts with 6 mistakes and 90 seconds and pays 1000 plus 10 per
 * second left times 5; the tally shows grade, base, time bonus, round total and run total; a run
 * enters the top 10 only above its tenth score, and a tie ranks below.
 */
public class ScoringRulesTest {

    @Test
    public void timedWordAtHardIsTalliedWithItsGrade() throws Exception {
        String[] t = GameB.start(0);
        // Difficulty 2 is hard.
        GameB.newRun(t[14], 2);
        GameB.startWord(Engine.categoryMenu.values[0]);
        assertEquals(6, PuzzleCanvas.mistakes);
        assertEquals(90, PuzzleCanvas.timeLeft);
        // One wrong guess before solving, so the word ends with a mistake and gets grade B.
        GameB.guess(PuzzleCanvas.unusedLetters[0]);
        GameB.solve();
        int left = PuzzleCanvas.timeLeft;
        assertTrue(left > 80);
        PuzzleCanvas p = GameB.puzzle();
        GameB.key(GameB.LEFT);
        assertTrue(GameB.until(() -> p.state == 7));
        // Worked example: with 85 seconds left, 1000 + 85 × 10 × 5 = 5250.
        assertEquals(1000 + left * 10 * 5, PuzzleCanvas.scores[1]);
        GameB.key(GameB.LEFT);
        String[] lines = (String[]) GameB.get(p, "rewardLines");
        // The time bonus line shows left × 10 without the factor 5. On the first round the round
        // total and the run total are equal.
        assertArrayEquals(new String[] {t[33] + " 1", "B", "1000", "" + left * 10, "" + PuzzleCanvas.scores[1],
            "" + PuzzleCanvas.scores[1]}, Arrays.copyOf(lines, 6));

        // The tenth score is 2000: an equal score does not enter, and 2001 enters at rank 9.
        assertFalse(Engine.isHighScore(1, 2000));
        assertTrue(Engine.isHighScore(1, 2001));
        assertEquals(0, Engine.rankOf(1, 20001));
        // 16000 ties an existing score and ranks below it, at index 3.
        assertEquals(3, Engine.rankOf(1, 16000));
        assertEquals(9, Engine.rankOf(1, 2001));
    }
}
