package app.display;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import unnamed.MidpTestSupport;

/**
 * Every language file the launcher can pick for game B holds all the strings the game reads, and
 * every letter the player must guess or catch (answers, demo words, the bonus letter pool) is on
 * one of the keys 2-9; each hint has an answer short enough for the scramble bonus.
 */
public class LanguageFilesTest {

    @Test
    public void everyLanguageCanBePlayedWithKeysTwoToNine() throws Exception {
        MidpTestSupport.init();
        // The first text index of each group's answer lists; group g has wordLengths[g] hints from
        // there on.
        int[] answers = {133, 153, 173, 193, 213, 232};
        for (String file : GameB.FILES) {
            String[] t = GameB.texts(file);
            assertTrue(file, t.length >= 290);
            // Texts 108 to 115 hold the letters of keys 2 to 9 in order.
            String keys = String.join("", Arrays.copyOfRange(t, 108, 116));
            StringBuilder letters = new StringBuilder(t[116]).append(t[280]).append(t[281]).append(t[282]);
            for (int group = 0; group < answers.length; group++)
                for (int hint = 0; hint < PuzzleCanvas.wordLengths[group]; hint++) {
                    String list = t[answers[group] + hint];
                    // Line breaks separate the answers within a list and are not letters.
                    letters.append(list.replace("\n", ""));
                    // At least one answer per hint must be 16 characters or fewer.
                    assertTrue(file + ": " + list, Arrays.stream(list.split("\n")).anyMatch(a -> a.length() <= 16));
                }
            // Spaces are dropped; every other character must be on some key.
            for (char c : letters.toString().replace(" ", "").toCharArray())
                assertTrue(file + ": " + c, keys.indexOf(c) >= 0);
        }
    }
}
