package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Multi-tap in German: in play a key steps through its letters (ABCÄ on 2) and wraps, another key
 * starts at its first letter, and a letter guessed again costs nothing; on input screens a key
 * pressed again within the tap window changes the letter, after it adds one, 0 adds a space and
 * the right soft key deletes.
 */
public class MultiTapTest {

    @Test
    public void keysStepThroughTheirLetters() throws Exception {
        String[] t = GameB.start(3);
        GameB.startWord(t[12]);
        String word = new String(PuzzleCanvas.solutionChars);
        // Each row holds a key code, its key (0 is key 2) and the letter index guessed. Four
        // presses of key 2 step to letters 1, 2 and 3, then wrap to 0; key 3 then starts at its
        // first letter.
        int[][] taps = {{50, 0, 1}, {50, 0, 2}, {50, 0, 3}, {50, 0, 0}, {51, 1, 0}};
        int misses = 0;
        for (int[] tap : taps) {
            GameB.press(tap[0]);
            GameB.press(GameB.FIRE);
            // A mistake is expected only when the letter is not in the word.
            if (word.indexOf(t[108 + tap[1]].charAt(tap[2])) < 0) misses++;
            // A copy is needed because the lambda can capture only an effectively final value.
            int m = misses;
            assertTrue(GameB.until(() -> PuzzleCanvas.guessed[tap[1]][tap[2]] == 1 && PuzzleCanvas.mistakes == m));
        }
        // Firing again on a letter already guessed must not add a mistake.
        GameB.key(GameB.FIRE);
        assertEquals(misses, PuzzleCanvas.mistakes);

        GameB.key(GameB.RIGHT);
        // Leaves play and takes the multiplayer path to reach the hint and word input screens.
        GameB.select(t[2]);
        GameB.select(t[88]);
        GameB.select(t[3]);
        GameB.select(t[15]);
        GameB.select(t[18]);
        GameB.key(GameB.LEFT);
        GameB.screen(t[261]);
        GameB.key(GameB.LEFT);
        GameB.screen(t[97]);
        GameB.type("BA");
        // Key 48 ('0') inserts a space, giving "BA D".
        GameB.press(48);
        GameB.type("D");
        GameB.key(GameB.LEFT);
        GameB.screen(t[98]);
        assertEquals("BA D", PuzzleCanvas.customHint);
        GameB.type("CD");
        // Waits more than 18 frames so the tap window closes and D stays. The right soft key then
        // deletes it, leaving C.
        int frame = Engine.frame;
        assertTrue(GameB.until(() -> Engine.frame > frame + 18));
        GameB.press(GameB.RIGHT);
        GameB.key(GameB.LEFT);
        GameB.screen(t[263]);
        assertEquals("C", PuzzleCanvas.customWord);
    }
}
