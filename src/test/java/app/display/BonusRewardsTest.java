/*
 * Plays one run through GameB. After the third round the dice are loaded to 0 of 3, which gives
 * falling letters. A score of 240 is faked and one catch lifts it to 250, so the next word must
 * start with exactly one letter revealed, a vowel whenever the word has one. That word is then
 * solved and the dice loaded to 1 of 3, giving the sliding puzzle, which a breadth-first search
 * solves. In the word after that, the first wrong guess must cost no mistake and the second must
 * cost one.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Test;

/**
 * Bonus rewards: falling letters caught with the selected letter score 10 each and 250 points
 * reveal a letter (a vowel first) of the next word; the solved sliding puzzle forgives exactly one
 * wrong letter of the next word.
 */
public class BonusRewardsTest {

    @Test
    public void fallingLettersRevealALetterAndTheSlidingPuzzleForgivesAMiss() throws Exception {
        String[] t = GameB.start(0);
        GameB.newRun(t[13], 0);
        // With level at 2, the round played is the third, after which a bonus game is drawn.
        PuzzleCanvas.level = 2;
        PuzzleCanvas p = GameB.playRound();
        // Seeds Engine.random so that the next randomInt(3) returns 0.
        GameB.dice(0, 3); // the game draws falling letters
        GameB.endTally();
        GameB.key(GameB.LEFT);
        GameB.screen(t[68]);
        GameB.key(GameB.LEFT);
        GameB.key(GameB.FIRE);
        int[] falling = (int[]) GameB.get(p, "fallingLetters");
        // The test waits until entry 0 of fallingLetters is 1, then uses entry 3 as the letter to
        // catch.
        assertTrue(GameB.until(() -> falling[0] == 1));
        GameB.paints();
        // At 10 per letter, 240 plus this one catch gives 250, the reveal threshold.
        GameB.field(PuzzleCanvas.class, "puzzleScore").setInt(p, 240); // 24 letters caught before
        GameB.guess((char) falling[3]);
        assertTrue((Integer) GameB.get(p, "puzzleScore") >= 250);
        // Zeroing the clock ends the bonus game, so the reward screen follows.
        PuzzleCanvas.timeLeft = 0;
        GameB.shows(t[74], t[75]);

        GameB.key(GameB.LEFT);
        PuzzleCanvas.level = 5;
        GameB.startWord(Engine.categoryMenu.values[0]);
        String word = new String(PuzzleCanvas.solutionChars), left = new String(PuzzleCanvas.unguessed);
        char shown = 0;
        // shown ends up as the last letter of the word that is no longer in unguessed, which is
        // the revealed letter.
        for (char c : word.toCharArray()) if (c != ' ' && left.indexOf(c) < 0) shown = c;
        // Exactly one letter is revealed: for "LION KING", six distinct letters (L, I, O, N, K, G)
        // leave five unguessed.
        assertEquals(word.replace(" ", "").chars().distinct().count() - 1, left.length());
        assertTrue(word.matches(".*[AEIOU].*") == ("AEIOU".indexOf(shown) >= 0));
        // The reveal is recorded in the same guessed table, at the letter's key row and its index
        // in that row's text.
        assertEquals(1, PuzzleCanvas.guessed[GameB.keyRow(shown)][t[108 + GameB.keyRow(shown)].indexOf(shown)]);
        assertEquals(t[81], GameB.get(GameB.puzzle(), "message"));

        GameB.solve();
        PuzzleCanvas q = GameB.puzzle();
        GameB.key(GameB.LEFT);
        assertTrue(GameB.until(() -> q.state == 7));
        // Next randomInt(3) returns 1.
        GameB.dice(1, 3); // then the sliding puzzle
        GameB.endTally();
        GameB.screen(t[69]);
        GameB.key(GameB.LEFT);
        GameB.key(GameB.FIRE);
        GameB.paints();
        slide(q);
        assertTrue(GameB.until(() -> PuzzleCanvas.phase == 2));
        GameB.key(GameB.FIRE);
        GameB.shows(t[74], t[76]);

        GameB.key(GameB.LEFT);
        GameB.startWord(Engine.categoryMenu.values[0]);
        // The first unused letter is guessed here and again below as a miss; the first miss must
        // leave mistakes at 0 and pendingAction at -1, the second raises mistakes to 1.
        GameB.guess(PuzzleCanvas.unusedLetters[0]);
        assertEquals(0, PuzzleCanvas.mistakes);
        assertEquals(-1, PuzzleCanvas.pendingAction);
        GameB.guess(PuzzleCanvas.unusedLetters[0]);
        assertEquals(1, PuzzleCanvas.mistakes);
    }

    /** Solves the 3x3 sliding puzzle shown with the arrow keys, by the shortest moves. */
    private static void slide(PuzzleCanvas p) throws Exception {
        // Boards are strings of nine cells with the blank as char 0; from maps each board reached
        // to the board it came from, with "" marking the start.
        String goal = new String((char[]) GameB.get(p, "goalBoard"));
        Map<String, String> from = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(new String((char[]) GameB.get(p, "board")));
        from.put(queue.peek(), "");
        // Breadth-first, so the first path that reaches goal has the fewest moves; an unreachable
        // goal empties the queue and remove throws.
        while (!from.containsKey(goal)) {
            String board = queue.remove();
            int blank = board.indexOf(0);
            for (int step : new int[] {-3, 3, -1, 1}) {
                int next = blank + step;
                // Rejects moves off the grid and moves that wrap across rows: blank 5 with step 1
                // would reach 6, the start of the next row, and is skipped because 5 % 3 == 2.
                if (next < 0 || next > 8 || step == 1 && blank % 3 == 2 || step == -1 && blank % 3 == 0) continue;
                char[] cells = board.toCharArray();
                cells[blank] = cells[next];
                cells[next] = 0;
                // putIfAbsent returns null only for a board not seen before, so each board is
                // queued once and keeps its first, shortest predecessor.
                if (from.putIfAbsent(new String(cells), board) == null) queue.add(new String(cells));
            }
        }
        LinkedList<Integer> keys = new LinkedList<>();
        // Walks back from goal to the start, adding keys at the front so they play in forward
        // order.
        for (String board = goal; !from.get(board).isEmpty(); board = from.get(board)) {
            // The blank's move between two boards picks the key: blank 4 to 7 gives step 3 and key
            // -1, and -3, 1 and -1 give -2, -3 and -4.
            int step = board.indexOf(0) - from.get(board).indexOf(0);
            keys.addFirst(step == 3 ? -1 : step == -3 ? -2 : step == 1 ? -3 : -4);
        }
        for (int key : keys) GameB.key(key);
    }
}
