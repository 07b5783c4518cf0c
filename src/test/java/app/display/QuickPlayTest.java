/*
 * Starts quick play and checks that the drawn word begins fully hidden. It then guesses one letter
 * the word lacks and one it has, checking the mistake counters and the revealed cell. After that
 * it solves the word to reach the win state, and in a second word misses ten times to reach the
 * loss screen.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * B2: quick play in German draws a word of a category; a wrong letter counts a mistake and moves the
 * scene on, a right one is revealed; guessing the word wins, ten mistakes lose.
 */
public class QuickPlayTest {

    @Test
    public void guessesLettersThenWinsAndLoses() throws Exception {
        String[] t = GameB.start(3);
        GameB.startWord(t[12]);
        assertEquals(0, PuzzleCanvas.gameMode);
        assertEquals(t[117 + PuzzleCanvas.categoryIndex], PuzzleCanvas.categoryName);
        String word = new String(PuzzleCanvas.solutionChars);
        for (byte[] line : PuzzleCanvas.letterHits)
            for (byte hit : line) assertEquals(0, hit);

        // The first entry of unusedLetters serves as a letter outside the word, so this guess must
        // count as a mistake.
        char wrong = PuzzleCanvas.unusedLetters[0];
        GameB.guess(wrong);
        assertEquals(1, PuzzleCanvas.mistakes);
        assertEquals(1, PuzzleCanvas.mistakeStage);
        assertEquals("" + wrong, PuzzleCanvas.wrongLetters);
        GameB.paints();
        char right = word.charAt(0);
        GameB.guess(right);
        // The reveal is awaited rather than asserted at once, while the mistake count must stay at
        // 1.
        assertTrue(GameB.until(() -> PuzzleCanvas.letterHits[0][0] == 1));
        assertEquals(1, PuzzleCanvas.mistakes);

        GameB.solve();
        PuzzleCanvas won = GameB.puzzle();
        assertEquals(4, won.state);
        GameB.paints();
        GameB.key(GameB.LEFT);
        assertTrue(GameB.until(() -> won.state == 7));
        GameB.key(GameB.LEFT);
        GameB.screen(t[2]);

        GameB.startWord(t[12]);
        for (int i = 0; i < 10; i++) GameB.guess(PuzzleCanvas.unusedLetters[0]);
        PuzzleCanvas lost = GameB.puzzle();
        assertEquals(1, lost.state);
        assertEquals(10, PuzzleCanvas.mistakes);
        GameB.paints();
        GameB.key(GameB.LEFT);
        GameB.screen(t[252]);
        assertEquals(t[259], GameB.text());
        GameB.key(GameB.LEFT);
        GameB.screen(t[2]);
    }
}
