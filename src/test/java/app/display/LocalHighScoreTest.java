package app.display;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * B6: in French, a challenge run that ends in the top 10 asks for a name, typed by multi-tap, and
 * lists it in the top 10; after a restart High scores still lists it.
 */
public class LocalHighScoreTest {

    @Test
    public void qualifyingRunEntersANameIntoTheStoredTopTen() throws Exception {
        String[] t = GameB.start(1);
        GameB.newRun(t[13], 0);
        // Level 19 and 15000 points set up the run-ending round; its 2000 points give the 17000
        // that ranks third.
        PuzzleCanvas.level = 19;
        PuzzleCanvas.scores[0] = 15000;
        GameB.playRound();
        GameB.endTally();
        GameB.screen(t[242]);
        GameB.key(GameB.LEFT);
        GameB.screen(t[42]);
        // The prompt names the rank, here 3.
        assertEquals(Engine.formatText(41, new String[] {"3"}), GameB.text());
        GameB.key(GameB.LEFT);
        GameB.screen(t[96]);
        // Key 2 twice and then key 3: the second letter of key 2, the first of key 2, and the
        // first of key 3. This tests both a step and a restart on the same key.
        String name = "" + t[108].charAt(1) + t[108].charAt(0) + t[109].charAt(0);
        GameB.type(name);
        GameB.key(GameB.LEFT);
        GameB.screen(t[92]);
        assertEquals("3. " + name + " 17000", Engine.currentMenu.values[2]);
        // The old third entry moves to fourth; substring(3) skips its "4. " prefix.
        assertEquals(t[95] + " 3 16000", Engine.currentMenu.values[3].substring(3));
        // The list stays capped at ten entries.
        assertEquals(10, Engine.currentMenu.values.length);

        GameB.key(GameB.LEFT);
        // A restart reads the top 10 back from storage.
        t = GameB.restart(1);
        GameB.select(t[5]);
        GameB.select(t[13]);
        GameB.select(t[92]);
        GameB.screen(t[92]);
        assertEquals("3. " + name + " 17000", Engine.currentMenu.values[2]);
    }
}
