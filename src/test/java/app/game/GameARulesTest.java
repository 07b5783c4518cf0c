package app.game;

import static app.game.GameADriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MidpTestSupport;

/**
 * The rules game A's jobs rest on, checked on PuzzleScreens made as Game makes them, with game A started
 * by the launcher (its texts, pack and profile loaded) and resting in its main menu.
 */
public class GameARulesTest {

    private static Game game;

    @BeforeClass
    public static void startGameA() throws Exception {
        game = start(0);
    }

    @Before
    public void normalGame() {
        // Each test starts in the trial, outside a marathon and time trial, with nothing unlocked.
        MidpTestSupport.props.remove("ms-upSell");
        Game.marathon = false;
        PuzzleScreen.compactMode = false;
        Game.unlockedDifficulty = -1;
    }

    /** A finished session of game g at difficulty d with the given wins and losses; returns the puzzle. */
    private static PuzzleScreen session(int g, int d, int wins, int losses) throws Exception {
        Game.gameId = g;
        Game.difficulty = d;
        // Built as Game builds it, from the slot type and icon of game g.
        PuzzleScreen p = new PuzzleScreen(game, PuzzleScreen.slotTypes[g], PuzzleScreen.slotIcons[g]);
        set(p, "winCount", wins);
        set(p, "lossCount", losses);
        // The counters are set by reflection and scored directly, without any play.
        call(p, "scoreRound");
        return p;
    }

    /** Points are 1000 * (wins/T - losses/2T), floored at 0; rank 2 from 80%, 1 from 50%, 0 from 20%; the best is kept. */
    @Test
    public void scoreRankAndRecords() throws Exception {
        // Quick sums at Easy: T = 11 wins for a full score
        int[][] cases = {{11, 0, 1000, 2}, {9, 2, 727, 1}, {3, 0, 273, 0}, {1, 0, 91, -1}, {2, 10, 0, -1}};
        // With T = 11: 9 wins and 2 losses give 1000 * (9/11 - 2/22) = 727, that is 73% and rank
        // 1; 3 wins give 273 (27%, rank 0); 1 win gives 91 (9%, no rank); 2 wins and 10 losses go
        // below zero and floor at 0.
        for (int[] c : cases) {
            PuzzleScreen p = session(2, 0, c[0], c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], intOf(p, "earnedPoints"), 4);
            assertEquals(c[0] + "/" + c[1], c[3], intOf(p, "rankIndex"));
            // Outside the time trial, scoring leads to phase 5 rather than straight to the
            // results.
            assertEquals(5, p.phase);
        }
        // The later, lower scores do not replace the first 1000.
        assertEquals("the best score stays", 1000, PuzzleScreen.bestScores[2][0]);
        assertEquals(Game.profile.playerName, PuzzleScreen.bestNames[2][0]);
        assertEquals("the best rank stays", 2, Game.profile.ranks[2]);
        // exactly 80% (8 of 10 wins) is gold, 78% (20 of 25 wins and a loss) is not
        assertEquals(2, intOf(session(1, 0, 8, 0), "rankIndex"));
        assertEquals(1, intOf(session(6, 1, 20, 1), "rankIndex"));
    }

    /** 80% or more at d unlocks d+1 (not past Hard), and only outside the trial (ms-upSell "0"). */
    @Test
    public void unlockingIsBehindTheTrialCheck() throws Exception {
        // Without ms-upSell the game is a trial, and "1" keeps it one; only "0" leaves it.
        assertTrue(Game.isTrial());
        // 100% in the trial unlocks nothing.
        session(1, 0, 10, 0);
        assertFalse(Game.profile.unlocked[1][1]);
        assertEquals(-1, Game.unlockedDifficulty);
        MidpTestSupport.props.put("ms-upSell", "1");
        assertTrue(Game.isTrial());
        MidpTestSupport.props.put("ms-upSell", "0");
        assertFalse(Game.isTrial());
        // 7 of 10 is 70%, below the 80% needed.
        session(1, 0, 7, 0);
        assertFalse("70%", Game.profile.unlocked[1][1]);
        session(1, 0, 8, 0);
        assertTrue("80%", Game.profile.unlocked[1][1]);
        assertEquals(1, Game.unlockedDifficulty);
        // unlockedDifficulty only reports the last unlock, so it is cleared by hand between
        // sessions.
        Game.unlockedDifficulty = -1;
        session(1, 1, 8, 0);
        assertTrue(Game.profile.unlocked[1][2]);
        assertEquals(2, Game.unlockedDifficulty);
        Game.unlockedDifficulty = -1;
        session(1, 2, 5, 0);
        assertEquals("nothing past Hard", -1, Game.unlockedDifficulty);
        assertFalse("other games stay locked", Game.profile.unlocked[0][1]);
    }

    /** Time trial: the lowest time per game and difficulty is kept with the player's name, and stored. */
    @Test
    public void timeTrialKeepsTheLowestTime() throws Exception {
        // Trial 0 with game 16 at Medium: the record lands in bestTimes[0][1].
        PuzzleScreen.compactMode = true;
        Game.timeTrialId = 0;
        int[] times = {90000, 120000, 60000};
        for (int t : times) {
            Game.gameId = 16;
            Game.difficulty = 1;
            PuzzleScreen p = new PuzzleScreen(game, 3, 4);
            set(p, "finalScore", t);
            call(p, "scoreRound");
            assertEquals("results at once", 3, p.phase);
        }
        assertEquals(60000, PuzzleScreen.bestTimes[0][1]);
        assertEquals(Game.profile.playerName, PuzzleScreen.bestDates[0][1]);
        // Integer.MAX_VALUE marks an empty slot, so any time beats it.
        assertEquals("other difficulty", Integer.MAX_VALUE, PuzzleScreen.bestTimes[0][0]);
        // A time trial writes no points record.
        assertEquals("no points", 0, PuzzleScreen.bestScores[16][1]);
        Game.profile.save();
        // The slot is overwritten in memory, so after loading, the right value can only have come
        // from storage.
        PuzzleScreen.bestTimes[0][1] = 0;
        PuzzleScreen.bestDates[0][1] = null;
        Profile.load();
        assertEquals(60000, PuzzleScreen.bestTimes[0][1]);
        assertEquals(Game.profile.playerName, PuzzleScreen.bestDates[0][1]);
    }

    /** Marathon: points add up, each category keeps its percent (at most 100), no records; the profile gets them after the last stage. */
    @Test
    public void marathonAddsUpAndEndsInTheSummary() throws Exception {
        Game.marathon = true;
        Game.stages = new int[] {3, 0, 2, 5};
        Game.marathonResults = new int[4];
        Game.marathonScore = 0;
        Game.profile.results = null;
        // Stage 2 (game 0): 5 wins give 45%. Stage 4: losses only, floored at 0. Stages 1 and 3
        // reach the 100% cap.
        int[][] wins = {{18, 0}, {5, 0}, {11, 0}, {0, 3}};
        int total = 0;
        for (int i = 0; i < 4; i++) {
            Game.stageIndex = i;
            PuzzleScreen p = session(Game.stages[i], 0, wins[i][0], wins[i][1]);
            total += intOf(p, "earnedPoints");
            if (i < 3) {
                // The profile gets the results only after the fourth stage.
                assertNull(Game.profile.results);
            }
        }
        assertEquals(total, Game.marathonScore);
        assertArrayEquals(new int[] {100, 45, 100, 0}, Game.profile.results);
        // Game 3 was played in the marathon, yet its record stays empty.
        assertEquals("no records in a marathon", 0, PuzzleScreen.bestScores[3][0]);
        assertArrayEquals(new int[] {100, 45, 100, 0}, Profile.load().results);
        // A stage index past the last one makes nextStage show the summary, state 14.
        Game.stageIndex = 4;
        game.nextStage();
        waitState(14);
        assertEquals(Game.texts[38], Game.current.label);
        assertEquals(flat(Game.formatText(39, new String[] {"" + total}) + " "
                + Game.formatText(40, new String[] {Game.texts[15], "100"}) + " "
                + Game.formatText(40, new String[] {Game.texts[16], "45"}) + " "
                + Game.formatText(40, new String[] {Game.texts[17], "100"}) + " "
                + Game.formatText(40, new String[] {Game.texts[18], "0"})), page());
        // Later tests expect game A back in its main menu.
        Game.setState(1);
    }

    /**
     * Every mini-game at Medium and Hard (Easy is played through the keys in GameAPlayTest) sets up,
     * draws, reaches play, and scores to its results screen; kakuro only as a time trial.
     */
    @Test
    public void everyGameRunsAtMediumAndHard() throws Exception {
        // Painting into an off-screen 176 by 220 image runs every drawing path without a display.
        Graphics screen = Image.createImage(176, 220).getGraphics();
        int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17};
        for (int g : ids) {
            for (int d = 1; d < 3; d++) {
                PuzzleScreen.compactMode = g == 17;
                Game.timeTrialId = 1;
                Game.gameId = g;
                Game.difficulty = d;
                PuzzleScreen p = new PuzzleScreen(game, PuzzleScreen.slotTypes[g], PuzzleScreen.slotIcons[g]);
                // Up to 400 update and paint ticks to reach play; after scoring, up to 100 to
                // reach the results.
                for (int t = 0; t < 400 && p.phase != 1; t++) {
                    p.update();
                    p.paint(screen);
                }
                assertEquals("game " + g + " difficulty " + d, 1, p.phase);
                call(p, "scoreRound");
                for (int t = 0; t < 100 && p.phase != 3; t++) {
                    p.update();
                    p.paint(screen);
                }
                assertEquals("game " + g + " difficulty " + d, 3, p.phase);
                p.paint(screen);
            }
        }
    }

    /** House count: a group that walks out is 1 up to all of those inside, so the count never drops below 0. */
    @Test
    public void houseCountGroupsLeaveFromThoseInside() throws Exception {
        Game.gameId = 14;
        Game.difficulty = 2;
        PuzzleScreen p = new PuzzleScreen(game, PuzzleScreen.slotTypes[14], PuzzleScreen.slotIcons[14]);
        int largest = 0;
        // 300 random setups; a step of 0 is a group walking out, any other step a group coming in.
        for (int n = 0; n < 300; n++) {
            call(p, "setupLevel");
            int[] steps = (int[]) get(p, PuzzleScreen.class, "sequence");
            int[] groups = (int[]) get(p, PuzzleScreen.class, "guess");
            int inside = 0;
            for (int i = 0; i < steps.length; i++) {
                if (steps[i] == 0) {
                    assertTrue(groups[i] >= 1 && groups[i] <= inside);
                    largest = Math.max(largest, groups[i]);
                }
                inside += steps[i] == 0 ? -groups[i] : groups[i];
            }
            // choiceIndex ends as the number still inside.
            assertEquals(inside, intOf(p, "choiceIndex"));
        }
        // Over 300 setups, at least one group larger than one must walk out, so the range is not
        // stuck at 1.
        assertTrue("a group of more than one walks out", largest > 1);
    }

    /** Every sudoku and kakuro of the pack: filled with its solution it is solved; one cell wrong or empty, not. */
    @Test
    public void sudokuAndKakuroChecking() throws Exception {
        PuzzleScreen.compactMode = true;
        // Puzzles per difficulty in the pack: rows are games 16 and 17, columns are Easy, Medium
        // and Hard.
        int[][] counts = {{50, 0, 50}, {15, 15, 10}};
        for (int g = 16; g <= 17; g++) {
            Game.gameId = g;
            // One screen is reused; setupLevel deals each puzzle afresh.
            PuzzleScreen p = new PuzzleScreen(game, 3, PuzzleScreen.slotIcons[g]);
            for (int d = 0; d < 3; d++) {
                Game.difficulty = d;
                for (int n = 0; n < counts[g - 16][d]; n++) {
                    // the puzzle is the first random pick of setupLevel: pick number n
                    final int pick = n;
                    // The first nextInt call returns n, whatever its bound, which picks puzzle n;
                    // later calls are random.
                    Game.rng = new Random() {
                        boolean picked;

                        public int nextInt(int bound) {
                            if (picked) {
                                return super.nextInt(bound);
                            }
                            picked = true;
                            return pick;
                        }
                    };
                    call(p, "setupLevel");
                    String what = "game " + g + " difficulty " + d + " puzzle " + n;
                    int[] board = (int[]) get(p, PuzzleScreen.class, "board");
                    int[] solution = (int[]) get(p, PuzzleScreen.class, "solution");
                    int[] locks = (int[]) get(p, PuzzleScreen.class, "locks");
                    // As dealt, no puzzle is solved.
                    assertEquals(what, Boolean.FALSE, call(p, "isSolved"));
                    int open = -1;
                    for (int i = 0; i < board.length; i++) {
                        // locks value 2 marks given cells; every other cell is filled from board,
                        // and open keeps the last of them.
                        if (locks[i] != 2) {
                            open = i;
                            solution[i] = board[i];
                        }
                    }
                    if (g == 16) {
                        assertValidSudoku(what, board);
                    }
                    assertEquals(what, Boolean.TRUE, call(p, "isSolved"));
                    // Moves the digit to the next one, wrapping: 4 becomes 5 and 9 becomes 1.
                    solution[open] = board[open] % 9 + 1;
                    assertEquals(what, Boolean.FALSE, call(p, "isSolved"));
                    // An empty cell is -1 in sudoku and 0 in kakuro.
                    solution[open] = g == 16 ? -1 : 0;
                    assertEquals(what, Boolean.FALSE, call(p, "isSolved"));
                }
            }
        }
    }

    /**
     * Each row, column and box is ORed into a bit set of its digits; 0x3FE is bits 1 to 9, so
     * every unit must hold all nine digits.
     */
    private static void assertValidSudoku(String what, int[] grid) {
        for (int i = 0; i < 9; i++) {
            int row = 0, column = 0, box = 0;
            for (int j = 0; j < 9; j++) {
                row |= 1 << grid[i * 9 + j];
                column |= 1 << grid[j * 9 + i];
                // Box i, cell j: for i = 4 and j = 5 this is (3 + 1) * 9 + 3 + 2 = 41, row 4,
                // column 5.
                box |= 1 << grid[(i / 3 * 3 + j / 3) * 9 + i % 3 * 3 + j % 3];
            }
            assertEquals(what, 0x3FE, row & column & box);
        }
    }
}
