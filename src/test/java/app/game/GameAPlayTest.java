/*
 * Plays game A through key presses after a single start in English, walking the menus by screen
 * state and following each PuzzleScreen through its phases. PuzzleScreen's private fields are read
 * and written by reflection with the GameADriver helpers, and waits poll them because the game
 * loop runs on its own thread. A default uncaught-exception handler, installed before the start,
 * records any crash from any thread, and the check after each test turns that into a failure.
 * Tests share Game's statics and the stored profile; the offer test restores the session count it
 * changes, and ms-upSell is removed after every test.
 */
package app.game;

import static app.game.GameADriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Launcher;
import unnamed.MidpTestSupport;

/** A2, A4, A5, A6, A10, A11: playing game A's mini-games, marathon and time trial, as the launcher starts it (English). */
public class GameAPlayTest {

    /**
     * Returned by start and shown again in the pause test after the canvas is hidden.
     */
    private static Game game;
    /**
     * The latest throwable that reached the default handler; it is never reset, so after one crash
     * every later test fails in backToMenu.
     */
    private static Throwable crash;

    @BeforeClass
    public static void startGameA() throws Exception {
        // Installed before start so that a death of the game loop's thread is recorded.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crash = e;
                e.printStackTrace();
            }
        });
        game = start(0);
        Game.debugMode = true;
    }

    @After
    public void backToMenu() throws Exception {
        assertNull("game loop died", crash);
        // Tests that set ms-upSell leave the game out of the trial, so the setting is removed to
        // restore trial mode for the next test.
        MidpTestSupport.props.remove("ms-upSell");
        home();
    }

    /** Main menu, Play: category Calculation, Quick sums (game 2), Easy. */
    private static void toQuickSums() throws Exception {
        // Play (state 2), category 2 (state 3), its first game (state 4, the difficulty menu),
        // which must be game 2.
        choose(0);
        waitState(2);
        choose(2);
        waitState(3);
        choose(0);
        waitState(4);
        assertEquals(2, Game.gameId);
    }

    /** Types the answer of the sum on screen with the digit keys and waits for the next round. */
    private static void answer(final PuzzleScreen p) throws Exception {
        // winCount is read first so the wait can see one more win; the answer is typed digit by
        // digit, so an answer of 47 sends '4' then '7'.
        final int wins = intOf(p, "winCount");
        for (char c : String.valueOf(intOf(p, "answer")).toCharArray()) {
            key(c);
        }
        waitFor("round won", new BooleanSupplier() {
            public boolean getAsBoolean() {
                try {
                    // A reflective read can fail while the loop thread runs; that counts as not
                    // yet done, and the wait ends when the win is counted and the next round is in
                    // play (phase 1).
                    return intOf(p, "winCount") == wins + 1 && p.phase == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 6000);
    }

    /** A2: category, game, only the unlocked difficulty, intro, two rounds answered, results, back to the menu. */
    @Test
    public void playsQuickSumsThroughToTheResults() throws Exception {
        toQuickSums();
        // With nothing unlocked, only Easy (text 20) is offered.
        assertEquals(Arrays.asList(Game.texts[20]), Arrays.asList(Game.current.items));
        choose(0);
        waitState(5);
        // The intro (state 5) is labelled with text 52, game 2's name (50 + 2).
        assertEquals(Game.texts[52], Game.current.label);
        key(SELECT);
        // State 100 puts the puzzle on screen; it starts in phase 4 and then reaches play in phase
        // 1.
        waitState(100);
        PuzzleScreen p = puzzle();
        assertEquals("intro countdown", 4, p.phase);
        waitPhase(p, 1);
        answer(p);
        answer(p);
        assertEquals(0, intOf(p, "lossCount"));
        key('*');
        waitPhase(p, 3);
        // 2 wins of 11 at Easy: 1000 * 2 / 11 points (in 8.8 fixed point), below the lowest rank
        assertEquals(1000.0 * 2 / 11, intOf(p, "earnedPoints"), 4);
        // 2 wins of 11 is 18%, under the 20% needed for rank 0, so there is no rank.
        assertEquals(-1, intOf(p, "rankIndex"));
        key(FIRE);
        waitState(4);
        // Back in the difficulty menu, which still holds only Easy: this score unlocks nothing.
        assertEquals(1, Game.current.size());
    }

    /** A2: every mini-game (ids 0-11, 13-17) starts at Easy, reaches play, takes its keys and reaches its results. */
    @Test
    public void everyMiniGamePlaysAtEasy() throws Exception {
        // 12 is not in the list; game 17 runs as a time trial, with compactMode on and returning
        // to state 7.
        int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17};
        for (int g : ids) {
            boolean timeTrial = g == 17;
            // Sets the statics the menus would set, then enters the intro directly with
            // setState(5).
            Game.gameId = g;
            Game.difficulty = 0;
            Game.marathon = false;
            Game.timeTrialId = 1;
            PuzzleScreen.compactMode = timeTrial;
            Game.returnState = timeTrial ? 7 : 4;
            Game.setState(5);
            PuzzleScreen p = play(true);
            String before = snapshot(p);
            int[] keys = {LEFT, '1', RIGHT, UP, DOWN};
            // Keys are tried in order until the snapshot changes; if none of the five changes it,
            // the assertion below fails.
            for (int i = 0; i < keys.length && before.equals(snapshot(p)); i++) {
                tap(keys[i]);
            }
            assertFalse("game " + g + " took no key", before.equals(snapshot(p)));
            tap('*');
            waitPhase(p, 3);
            tap(FIRE);
            waitState(timeTrial ? 7 : 4);
            assertNull("game " + g, crash);
        }
        PuzzleScreen.compactMode = false;
    }

    /** A2: in Pairs (game 13) at Easy the cursor steps over the empty centre cell and the game goes on. */
    @Test
    public void pairsCursorCrossesTheEmptyCentre() throws Exception {
        choose(0);
        waitState(2);
        choose(1);
        waitState(3);
        choose(2);
        waitState(4);
        assertEquals(13, Game.gameId);
        choose(0);
        PuzzleScreen p = play(false);
        // From cell 0, DOWN moves one row of three, to cell 3.
        key(DOWN);
        assertEquals(3, intOf(p, "cursorIndex"));
        key(RIGHT);
        // RIGHT from 3 would land on 4, the empty centre, so the cursor moves on to 5.
        assertEquals("stepped over the centre", 5, intOf(p, "cursorIndex"));
        key(FIRE);
        assertEquals("card turned", 1, ((int[]) get(p, PuzzleScreen.class, "locks"))[5]);
        assertNull("game loop died", crash);
    }

    /**
     * Joins the phase, the cursor and input fields and the guess and solution arrays into one
     * string, so any change a key makes to them shows as a different string.
     */
    private static String snapshot(PuzzleScreen p) throws Exception {
        StringBuffer s = new StringBuffer().append(p.phase);
        for (String f : new String[] {"cursorIndex", "cursorX", "cursorY", "inputLength"}) {
            s.append(',').append(intOf(p, f));
        }
        for (String f : new String[] {"guess", "solution"}) {
            s.append(',').append(Arrays.toString((int[]) get(p, PuzzleScreen.class, f)));
        }
        return s.toString();
    }

    /** A4: outside the trial, 80% or more at Easy unlocks Medium: the notice shows and the menu offers it. */
    @Test
    public void highScoreUnlocksTheNextDifficulty() throws Exception {
        // "0" takes the game out of the trial, which the unlock requires.
        MidpTestSupport.props.put("ms-upSell", "0");
        choose(0);
        choose(2);
        choose(1);
        waitState(4);
        assertEquals(14, Game.gameId);
        assertEquals(1, Game.current.size());
        choose(0);
        PuzzleScreen p = play(true);
        // '#' ends this session with a score high enough to unlock Medium.
        key('#');
        waitPhase(p, 3);
        key(FIRE);
        waitState(15);
        // The notice (state 15) is text 35 filled with Medium (text 21) and game 14's name (text
        // 64).
        assertEquals(Game.formatText(35, new String[] {Game.texts[21], Game.texts[64]}), page());
        key(SELECT);
        waitState(4);
        assertEquals(Arrays.asList(Game.texts[20], Game.texts[21]), Arrays.asList(Game.current.items));
        assertTrue(Game.profile.unlocked[14][1]);
    }

    /** A5: one game per category in a row, then the summary; the results are kept in the profile and shown in Records. */
    @Test
    public void marathonPlaysFourStagesThenTheSummary() throws Exception {
        // Main-menu item 1 starts the marathon, which has four stages, each opening with an intro
        // in state 13.
        choose(1);
        for (int stage = 0; stage < 4; stage++) {
            waitState(13);
            assertEquals(stage, Game.stageIndex);
            // The game played at each stage must have that stage's index in sceneIndex.
            assertEquals(stage, PuzzleScreen.sceneIndex[Game.stages[stage]]);
            key(SELECT);
            waitState(100);
            Game.frameSkip = 40;
            PuzzleScreen p = puzzle();
            waitPhase(p, 1);
            key('#');
            waitPhase(p, 3);
            key(FIRE);
        }
        waitState(14);
        assertTrue(Game.marathonScore > 0);
        assertEquals(flat(Game.formatText(39, new String[] {"" + Game.marathonScore}) + " " + results()), page());
        // Each category's percent, 100 here, is stored in the profile.
        assertEquals(Arrays.toString(new int[] {100, 100, 100, 100}), Arrays.toString(Game.profile.results));
        key(SELECT);
        waitState(1);
        // Records (item 3, state 8), item 5 (state 9): text 48 followed by the same category
        // lines.
        choose(3);
        waitState(8);
        choose(5);
        waitState(9);
        assertEquals(flat(Game.texts[48] + " " + results()), page());
    }

    /** Each category at 100%, as the marathon pages show them. */
    private static String results() {
        // Text 40 for each of categories 0 to 3, filled with the category name (text 15+c) and
        // "100", each followed by a space.
        String text = "";
        for (int c = 0; c < 4; c++) {
            text += Game.formatText(40, new String[] {Game.texts[15 + c], "100"}) + " ";
        }
        return text;
    }

    /** A6: a sudoku time trial, solved by typing the last missing digit; the time is kept with the player's name. */
    @Test
    public void solvedSudokuKeepsTheBestTime() throws Exception {
        // Main-menu item 2 (state 6), then item 0 (state 7), whose menu offers only one
        // difficulty.
        choose(2);
        waitState(6);
        choose(0);
        waitState(7);
        assertEquals(1, Game.current.size());
        choose(0);
        PuzzleScreen p = play(true);
        assertTrue(PuzzleScreen.compactMode);
        // The loop copies board into every cell of solution that is still -1 except the first,
        // leaving that one cell for the test to type.
        int[] board = (int[]) get(p, PuzzleScreen.class, "board");
        int[] solution = (int[]) get(p, PuzzleScreen.class, "solution");
        int last = -1;
        for (int i = 0; i < 81; i++) {
            if (solution[i] == -1) {
                if (last < 0) {
                    last = i;
                } else {
                    solution[i] = board[i];
                }
            }
        }
        // The cursor is assumed to start at cell 0, as the assertion below checks: last % 9
        // presses RIGHT and last / 9 presses DOWN, so cell 40 takes 4 of each.
        for (int i = 0; i < last % 9; i++) {
            key(RIGHT);
        }
        for (int i = 0; i < last / 9; i++) {
            key(DOWN);
        }
        assertEquals(last, intOf(p, "cursorIndex"));
        key('0' + board[last]);
        waitPhase(p, 3);
        // For a trial, finalScore holds the time; it is kept in bestTimes[0][0] (trial 0, Easy),
        // with the player's name in bestDates.
        int time = intOf(p, "finalScore");
        assertTrue(time > 0);
        assertEquals(time, PuzzleScreen.bestTimes[0][0]);
        assertEquals(Game.profile.playerName, PuzzleScreen.bestDates[0][0]);
        key(FIRE);
        waitState(7);
        home();
        choose(3);
        waitState(8);
        choose(4);
        waitState(9);
        // Records item 4: text 66 followed by text 41 filled with Easy, the formatted time and the
        // player's name.
        assertTrue(page().startsWith(flat(Game.texts[66] + " "
                + Game.formatText(41, new String[] {Game.texts[20], Game.formatTime(time, true, true), Game.profile.playerName}))));
    }

    /** A10: the pause key and hiding the canvas both pause play (the clock stops); Resume goes on. */
    @Test
    public void pauseKeyAndHidingPauseThePlay() throws Exception {
        toQuickSums();
        choose(0);
        PuzzleScreen p = play(true);
        // BACK during play opens the pause menu.
        key(BACK);
        assertPausedThenResume(p);
        // Showing another Displayable hides the canvas; the wait ends once Game.hidden is set and
        // a menu is up.
        Launcher.getDisplay().setCurrent(new Form("call"));
        waitFor("hidden", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Game.hidden && Game.current != null;
            }
        }, 3000);
        // Showing the canvas again clears hidden but leaves the pause menu up.
        Launcher.getDisplay().setCurrent(game);
        waitFor("shown", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !Game.hidden;
            }
        }, 3000);
        assertPausedThenResume(p);
    }

    /**
     * Checks the pause menu (text 11), that countdown stays unchanged over 300 ms, then that
     * Resume (item 0) closes the menu, the countdown falls again and play stays in phase 1.
     */
    private static void assertPausedThenResume(PuzzleScreen p) throws Exception {
        Menu pause = Game.current;
        assertNotNull(pause);
        assertEquals(Game.texts[11], pause.label);
        int countdown = intOf(p, "countdown");
        Thread.sleep(300);
        assertEquals("clock stopped", countdown, intOf(p, "countdown"));
        choose(0);
        assertNull(Game.current);
        Thread.sleep(300);
        assertTrue("clock goes on", intOf(p, "countdown") < countdown);
        assertEquals(1, p.phase);
    }

    /** A11: after a game in every fourth session, the offer (text 241) shows and opens the JAD's upsell address. */
    @Test
    public void offerAfterAGameOpensTheUpsellAddress() throws Exception {
        // The URL comes from the launcher setting ms-upSellUrl and is the one the offer must open.
        String url = Launcher.readSetting("ms-upSellUrl");
        assertNotNull(url);
        int sessions = Game.profile.sessionCount;
        // A session count of 4 makes the offer due; the finally block restores the old count for
        // the tests that follow.
        Game.profile.sessionCount = 4;
        try {
            toQuickSums();
            choose(0);
            PuzzleScreen p = play(true);
            key('*');
            waitPhase(p, 3);
            key(FIRE);
            // The offer (state 16) shows text 241; SELECT opens the URL, which is recorded in
            // platformRequests, and returns to state 4.
            waitState(16);
            assertEquals(flat(Game.texts[241]), page());
            key(SELECT);
            waitState(4);
            assertEquals(Arrays.asList(url), MidpTestSupport.platformRequests);
            assertFalse(Game.showOffer);
            assertEquals(1, Game.profile.offerCount);
        } finally {
            Game.profile.sessionCount = sessions;
        }
    }
}
