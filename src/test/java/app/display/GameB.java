package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.MidpTestSupport;

/** Plays game B as a user does: started from the launcher, then only key codes. */
final class GameB {

    static final int LEFT = -6, RIGHT = -7, FIRE = -5, DOWN = 56;
    private static char[] word;
    private static int row, col;

    /** Starts game B in language lang, answers the sound question and passes the splash. */
    static String[] start(int lang) throws Exception {
        MidpTestSupport.startGame(lang, 1);
        assertTrue(until(() -> Engine.texts != null && Engine.currentMenu != null
            && Engine.currentMenu.name == Engine.texts[87]));
        MidpTestSupport.key(LEFT);
        assertTrue(until(() -> Engine.gameState == 20));
        MidpTestSupport.key(FIRE);
        assertTrue(until(() -> Engine.currentMenu == Engine.mainMenu && Engine.gameState == 60));
        return Engine.texts;
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        return MidpTestSupport.waitFor(condition, 5000);
    }

    /** Waits for a menu that offers entry, moves down to it and selects it. */
    static void select(String entry) throws InterruptedException {
        assertTrue(entry, until(() -> Engine.gameState == 60 && Arrays.asList(Engine.currentMenu.values).contains(entry)));
        for (int i = 0; i < 10 && entry != Engine.currentMenu.values[Engine.currentMenu.index]; i++)
            MidpTestSupport.key(DOWN);
        assertEquals(entry, Engine.currentMenu.values[Engine.currentMenu.index]);
        MidpTestSupport.key(LEFT);
    }

    static PuzzleCanvas puzzle() throws Exception {
        Field f = Engine.class.getDeclaredField("puzzle");
        f.setAccessible(true);
        return (PuzzleCanvas) f.get(Engine.instance);
    }

    /** Presses a key and waits until the game has read it. */
    static void press(int code) throws Exception {
        CountDownLatch delivered = new CountDownLatch(1);
        MidpTestSupport.display().keyPressed(code);
        MidpTestSupport.display().keyReleased(code);
        MidpTestSupport.display().getDisplay().callSerially(delivered::countDown);
        assertTrue(delivered.await(2, TimeUnit.SECONDS) && until(() -> Engine.lastKey == 0));
    }

    /** Picks letter c with keys 2-9 (multi-tap) and guesses it with fire. */
    static void guess(char c) throws Exception {
        if (word != PuzzleCanvas.solutionChars) {
            word = PuzzleCanvas.solutionChars;
            row = col = 0;
        }
        int r = 0;
        while (Engine.texts[108 + r].indexOf(c) < 0) r++;
        int target = Engine.texts[108 + r].indexOf(c);
        if (r != row) {
            press(50 + r);
            row = r;
            col = 0;
        }
        for (; col != target; col = (col + 1) % Engine.texts[108 + r].length())
            press(50 + r);
        press(FIRE);
        final int rr = r, cc = target;
        assertTrue(until(() -> PuzzleCanvas.guessed[rr][cc] == 1));
    }

    /** Guesses every letter of the word not guessed yet. */
    static void solve() throws Exception {
        for (char c : new String(PuzzleCanvas.solutionChars).replace(" ", "").toCharArray()) {
            int r = 0;
            while (Engine.texts[108 + r].indexOf(c) < 0) r++;
            if (PuzzleCanvas.guessed[r][Engine.texts[108 + r].indexOf(c)] == 0) guess(c);
        }
    }

    static boolean won() throws Exception {
        return puzzle().state == 4;
    }
}
