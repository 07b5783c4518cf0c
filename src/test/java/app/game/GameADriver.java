package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import unnamed.MidpTestSupport;

/** Drives game A as a player does: the launcher picks it, keys move through its menus and games. */
final class GameADriver {

    /**
     * The codes passed to MidpTestSupport.key. SELECT and BACK are separate from the LEFT and
     * RIGHT soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    private GameADriver() {
    }

    /** Starts the launcher, picks language lang and game A, and waits for game A's main menu. */
    static Game start(int lang) throws Exception {
        // Game index 0 is game A.
        MidpTestSupport.startGame(lang, 0);
        // State 1 is the main menu.
        waitState(1);
        return (Game) MidpTestSupport.current();
    }

    static void key(int code) throws InterruptedException {
        MidpTestSupport.key(code);
    }

    /** A short key press, for play, where the loop looks at the keys every 10 ms. */
    static void tap(int code) throws InterruptedException {
        // Calls the display directly and holds the key for 20 ms, at least one 10 ms poll of the
        // loop. The 40 ms gap makes the next tap a new press.
        MidpTestSupport.display().keyPressed(code);
        Thread.sleep(20);
        MidpTestSupport.display().keyReleased(code);
        Thread.sleep(40);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        assertTrue("timed out waiting for " + what, MidpTestSupport.waitFor(condition, millis));
    }

    static void waitState(final int state) throws InterruptedException {
        waitFor("state " + state + " (at " + Game.screenState + ")", new BooleanSupplier() {
            public boolean getAsBoolean() {
                // State 100 is play, which may have no menu on screen; every other state must have
                // its menu built before the wait ends.
                return Game.screenState == state && (state == 100 || Game.current != null);
            }
        }, 8000);
    }

    /** Moves the highlight of the menu on screen down to entry i and selects it with fire. */
    static void choose(int i) throws InterruptedException {
        Menu m = Game.current;
        // DOWN presses needed with wraparound: from entry 3 to entry 1 in a menu of 5, (1 - 3 + 5)
        // % 5 = 2 presses.
        for (int n = (i - m.selected + m.size()) % m.size(); n > 0; n--) {
            key(DOWN);
        }
        assertEquals(i, Game.current.selected);
        key(FIRE);
    }

    /** Goes back to the main menu from wherever the game is, ending a game on the way. */
    static void home() throws InterruptedException {
        // At most 12 steps. A menu during play is the pause menu, whose entry 1 ends the game;
        // elsewhere BACK steps out.
        for (int i = 0; i < 12 && Game.screenState != 1; i++) {
            if (Game.screenState == 100 && Game.current != null) {
                choose(1);
            } else {
                key(BACK);
            }
        }
        waitState(1);
    }

    /** Starts the game from its instructions page and waits for play (phase 1); fast runs the loop at 10 ms a tick. */
    static PuzzleScreen play(boolean fast) throws Exception {
        waitState(5);
        key(SELECT);
        waitState(100);
        PuzzleScreen p = puzzle();
        if (fast) {
            // Set only after play starts, so the menus and the instructions page run at normal
            // speed.
            Game.frameSkip = 40;
        }
        waitPhase(p, 1);
        return p;
    }

    static PuzzleScreen puzzle() throws Exception {
        // A static field, read with a null receiver.
        return (PuzzleScreen) get(null, Game.class, "puzzle");
    }

    static void waitPhase(final PuzzleScreen p, final int phase) throws InterruptedException {
        waitFor("phase " + phase, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return p.phase == phase;
            }
        }, 10000);
    }

    static int intOf(Object o, String name) throws Exception {
        // Only fields declared in o's own class are found; getDeclaredField does not search
        // superclasses.
        return ((Integer) get(o, o.getClass(), name)).intValue();
    }

    static Object get(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** The page on screen as one text, its wrapped lines joined again. */
    static String page() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < Game.current.size(); i++) {
            // Items are joined with spaces and whitespace is then collapsed, so the way a page
            // wraps does not change the result.
            text.append(Game.current.items[i]).append(' ');
        }
        return flat(text.toString());
    }

    static String flat(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }
}
