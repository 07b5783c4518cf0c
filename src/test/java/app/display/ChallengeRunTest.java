package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * B3: a new challenge run in Italian asks the difficulty on a first play, offers three categories
 * each round, tallies each won word and ends after round 20.
 */
public class ChallengeRunTest {

    @Test
    public void playsRoundsWithTallyUntilTheRunEnds() throws Exception {
        String[] t = GameB.start(2);
        // Difficulty 1 answers the prompt only if a first play shows it.
        GameB.newRun(t[13], 1);
        assertEquals(1, PuzzleCanvas.difficulty);
        Record round1 = Engine.categoryMenu;
        assertEquals(t[20], round1.name);
        assertEquals(3, round1.values.length);
        // A category's name is text 117 plus its id in data.
        for (int i = 0; i < 3; i++) assertEquals(t[117 + round1.data[i]], round1.values[i]);
        assertNotEquals(round1.values[0], round1.values[1]);
        assertEquals(0, PuzzleCanvas.level);

        GameB.playRound();
        assertEquals(1, PuzzleCanvas.level);
        // medium starts at 3 mistakes: 1000 + 7 attempts left * 100 * 2
        assertEquals(2400, PuzzleCanvas.scores[0]);
        GameB.paints();
        GameB.endTally();
        assertTrue(Engine.categoryMenu != round1 && Engine.currentMenu == Engine.categoryMenu);

        PuzzleCanvas.level = 19; // rounds 2 to 19 played alike
        GameB.playRound();
        // scores[0] adds up the run: two wins at 2400 make 4800.
        assertEquals(4800, PuzzleCanvas.scores[0]);
        GameB.endTally();
        // Round 20 leads to the run's end screen instead of new categories.
        GameB.screen(t[242]);
        assertEquals(t[243], GameB.text());
        // A finished run cannot be resumed.
        assertFalse(PuzzleCanvas.resumable);
    }
}
