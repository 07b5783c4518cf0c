package app.game;

import static app.game.GameADriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.MidpTestSupport;

/** A3: a new best score is kept with the player's name and shown; records, rank, unlocked difficulty and profile survive a restart. */
public class GameARecordsTest {

    @Test
    public void recordIsShownAndSurvivesARestart() throws Exception {
        // Outside the trial, the '#' session unlocks Medium, which is checked again after the
        // restart.
        MidpTestSupport.props.put("ms-upSell", "0");
        start(0);
        Game.debugMode = true;
        choose(0);
        choose(2);
        // Category 2's first game is game 2, the same path toQuickSums takes.
        choose(0);
        waitState(4);
        choose(0);
        PuzzleScreen p = play(true);
        key('#');
        waitPhase(p, 3);
        final int points = intOf(p, "earnedPoints");
        assertTrue(points > 0);
        key(FIRE);
        waitState(15);
        key(SELECT);
        waitState(4);
        assertEquals(points, PuzzleScreen.bestScores[2][0]);
        // texts[31] is the player name the name box starts with.
        assertEquals(Game.texts[31], PuzzleScreen.bestNames[2][0]);
        // Game 2's page: its name, Easy with the score and the holder, then Medium and Hard as
        // text 42 with no score, then the rank line.
        String shown = flat(Game.texts[52] + " " + Game.formatText(41, new String[] {Game.texts[20], "" + points, Game.texts[31]})
                + " " + Game.formatText(42, new String[] {Game.texts[21]}) + " " + Game.formatText(42, new String[] {Game.texts[22]})
                + " " + Game.formatText(43, new String[] {Game.texts[46]}));
        home();
        choose(3);
        choose(2);
        waitState(9);
        assertTrue(page().startsWith(shown));

        // the MIDlet is closed (Launcher.destroyApp passes it to GameRunner.destroy) and the memory is cleared;
        // game A starts again as the launcher starts it (its chooser runs once a JVM): GameRunner.start()
        GameRunner.instance.destroy();
        waitFor("loop ended", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Game.screenState == 0;
            }
        }, 3000);
        // Closing through destroy ends the loop without calling Launcher.quit.
        assertFalse("closing does not quit again", MidpTestSupport.destroyed);
        Thread.sleep(200); // the loop's last tick ends
        // With the statics cleared, the checks below can only pass on what the stored profile
        // brings back.
        PuzzleScreen.bestScores = new int[18][3];
        PuzzleScreen.bestNames = new String[18][3];
        Game.profile = null;
        new GameRunner().start();
        waitState(1);
        // Second start, so 2 sessions; rank 2 is the 80% rank from the '#' session.
        assertEquals(2, Game.profile.sessionCount);
        assertEquals(2, Game.profile.ranks[2]);
        assertTrue(Game.profile.unlocked[2][1]);
        // Only Medium was unlocked; Hard stays locked.
        assertFalse(Game.profile.unlocked[2][2]);
        choose(3);
        choose(2);
        waitState(9);
        assertTrue(page().startsWith(shown));
    }
}
