package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * B4: in Spanish, after the third round of a challenge run the bonus round is announced; the
 * scramble is explained, played by typing the word, and its reward (a few seconds in which wrong
 * letters cost nothing) is spent in the next round.
 */
public class BonusGameTest {

    @Test
    public void everyThirdRoundPlaysABonusGameWhoseRewardHelpsTheNextWord() throws Exception {
        String[] t = GameB.start(4);
        GameB.newRun(t[13], 0);
        // Level 2 makes the round played the third; winning it sets level 3.
        PuzzleCanvas.level = 2;
        PuzzleCanvas p = GameB.playRound();
        assertEquals(3, PuzzleCanvas.level);
        // The next randomInt(3) gives 2, which selects the scramble.
        GameB.dice(2, 3); // the game draws the scramble
        GameB.endTally();
        GameB.screen(t[66]);
        assertEquals(t[67], GameB.text());
        GameB.key(GameB.LEFT);
        GameB.screen(t[70]);
        assertEquals(t[73], GameB.text());
        GameB.key(GameB.LEFT);
        assertTrue(GameB.until(() -> Engine.gameState == 120 && p.state == 9));
        assertEquals(2, p.puzzleType);
        GameB.key(GameB.FIRE);
        assertEquals(1, PuzzleCanvas.phase);
        GameB.paints();
        // Spaces are not letters to guess.
        for (char c : (char[]) GameB.get(p, "targetChars"))
            if (c != ' ') GameB.guess(c);
        assertTrue(GameB.until(() -> PuzzleCanvas.phase == 2));
        assertEquals(2, PuzzleCanvas.pendingAction);
        GameB.key(GameB.FIRE);
        GameB.screen(t[74]);
        assertEquals(t[77], GameB.text());

        GameB.key(GameB.LEFT);
        GameB.startWord(Engine.categoryMenu.values[0]);
        // The same unused letter twice: both guesses are wrong, yet the reward window keeps
        // mistakes at 0.
        GameB.guess(PuzzleCanvas.unusedLetters[0]);
        GameB.guess(PuzzleCanvas.unusedLetters[0]);
        assertEquals(0, PuzzleCanvas.mistakes);
        assertEquals(t[81], GameB.get(GameB.puzzle(), "message"));
    }
}
