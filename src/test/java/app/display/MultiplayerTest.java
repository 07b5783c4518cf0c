/*
 * Sets the player count to two and then plays one pass-the-phone turn for each row of the turns
 * table. Each row names the player who sets the word, the player who guesses it, the word, and the
 * name the guesser types. Each score is predicted from the time left at the solve. The results
 * list must show both names with their scores, in score order.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * B8: two players in Italian pass the phone: each types a hint and a word for the other, the other
 * guesses it and gives a name, and the results list both, best first.
 */
public class MultiplayerTest {

    @Test
    public void twoPlayersSetWordsForEachOtherAndSeeTheResults() throws Exception {
        String[] t = GameB.start(2);
        GameB.select(t[3]);
        GameB.select(t[15]);
        GameB.select(t[18]);
        GameB.screen(t[16]);
        assertEquals("2", Engine.currentMenu.values[0]);
        GameB.key(GameB.LEFT);
        int[] scores = new int[2];
        String[][] turns = {{"1", "2", "DOG", "AD"}, {"2", "1", "CUP", "BE"}};
        for (int i = 0; i < 2; i++) {
            String[] turn = turns[i];
            GameB.screen(t[261]);
            assertEquals(Engine.formatText(262, new String[] {turn[0], turn[1]}), GameB.text());
            GameB.key(GameB.LEFT);
            GameB.screen(t[97]);
            GameB.type("BID");
            GameB.key(GameB.LEFT);
            GameB.screen(t[98]);
            GameB.type(turn[2]);
            GameB.key(GameB.LEFT);
            GameB.screen(t[263]);
            // The word is started from the entry the handover screen offers, and the puzzle must
            // then hold exactly the typed word and hint.
            GameB.startWord(Engine.currentMenu.values[0]);
            assertEquals(turn[2], new String(PuzzleCanvas.solutionChars));
            assertEquals("BID", PuzzleCanvas.hintText);
            GameB.solve();
            // The expected score is 2000 plus 10 per second left, read right after solving; for
            // example, 85 seconds left gives 2000 + 850 = 2850.
            scores[i] = 2000 + PuzzleCanvas.timeLeft * 10;
            GameB.key(GameB.LEFT);
            GameB.screen(t[33]);
            assertEquals(t[35] + scores[i], GameB.text());
            GameB.key(GameB.LEFT);
            GameB.screen(Engine.formatText(99, new String[] {turn[1]}));
            GameB.type(turn[3]);
            GameB.key(GameB.LEFT);
        }
        GameB.screen(t[82]);
        // On a tie, >= keeps index 0, so the first turn's player is expected first.
        int best = scores[0] >= scores[1] ? 0 : 1;
        assertEquals(t[34], Engine.currentMenu.values[0]);
        assertEquals("1. " + turns[best][3] + " " + scores[best], Engine.currentMenu.values[1]);
        assertEquals("2. " + turns[1 - best][3] + " " + scores[1 - best], Engine.currentMenu.values[2]);
        GameB.key(GameB.LEFT);
        assertTrue(GameB.until(() -> Engine.currentMenu == Engine.mainMenu));
    }
}
