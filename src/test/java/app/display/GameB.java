package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import unnamed.MidpTestSupport;

/** Plays game B as its user does: picked in the launcher, then driven by key codes only. */
final class GameB {

    /**
     * UP and DOWN are the digit keys 2 and 8 (chars 50 and 56); the soft keys and fire are
     * negative codes.
     */
    static final int LEFT = -6, RIGHT = -7, FIRE = -5, UP = 50, DOWN = 56;
    /**
     * Indexed by lang; the order matches the language list that restart() writes back.
     */
    static final String[] FILES = {"lang.dat", "fr.dat", "it.dat", "de.dat", "es.dat"};
    /**
     * These hold the helper's multi-tap position between guess() calls, for one word.
     */
    private static char[] word;
    private static int row, col;

    /** Starts game B in language lang (0 en .. 4 es), says no to sound and passes the splash. */
    static String[] start(int lang) throws Exception {
        MidpTestSupport.startGame(lang, 1);
        assertTrue(until(() -> Engine.texts != null && Engine.currentMenu != null
            && Engine.currentMenu.name == Engine.texts[87] && Engine.gameState == 60));
        // Checks the title against the file read separately, so the right language was loaded.
        assertEquals(texts(FILES[lang])[87], Engine.currentMenu.name);
        key(LEFT);
        assertTrue(until(() -> Engine.gameState == 20));
        key(FIRE);
        assertTrue(until(() -> Engine.currentMenu == Engine.mainMenu && Engine.gameState == 60));
        return Engine.texts;
    }

    /** Exits from the main menu and starts the launcher again, statics as a new run finds them. */
    static String[] restart(int lang) throws Exception {
        select(Engine.texts[8]);
        key(UP);
        select(Engine.texts[88]);
        assertTrue(until(() -> MidpTestSupport.destroyed));
        // Clears what a new launch would find set, so start() runs as on a first launch.
        MidpTestSupport.destroyed = false;
        field(Engine.class, "scoreTable").set(null, null);
        field(Class.forName("unnamed.LanguageSelectCanvas"), "languageList").set(null, "en, fr, it, de, es");
        return start(lang);
    }

    /** The strings of a language file of game B, read as the game reads them. */
    static String[] texts(String file) throws Exception {
        DataInputStream in = new DataInputStream(GameB.class.getResourceAsStream("/b/" + file));
        // File layout: an int count, then that many UTF strings.
        String[] t = new String[in.readInt()];
        for (int i = 0; i < t.length; i++) t[i] = in.readUTF();
        in.close();
        return t;
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        return MidpTestSupport.waitFor(condition, 5000);
    }

    /** Presses and releases a key, and waits until the display has passed both to the game. */
    private static void deliver(int code) throws InterruptedException {
        CountDownLatch delivered = new CountDownLatch(1);
        MidpTestSupport.display().keyPressed(code);
        MidpTestSupport.display().keyReleased(code);
        // callSerially runs after the events already queued, so the latch confirms both were
        // handled.
        MidpTestSupport.display().getDisplay().callSerially(delivered::countDown);
        assertTrue(delivered.await(2, TimeUnit.SECONDS));
    }

    /** Presses a key and lets the game loop run a full frame after it. */
    static void key(int code) throws InterruptedException {
        int frame = Engine.frame;
        deliver(code);
        // Two frame steps guarantee one whole frame after the key. A stopped loop also ends the
        // wait, as on exit.
        assertTrue(until(() -> Engine.frame > frame + 1 || !Engine.running));
    }

    /** Presses a letter key and waits until the game has read it. */
    static void press(int code) throws InterruptedException {
        deliver(code);
        // lastKey back at 0 means the game has taken the key.
        assertTrue(until(() -> Engine.lastKey == 0));
    }

    /** Waits for a menu that offers entry, moves down to it and selects it. */
    static void select(String entry) throws InterruptedException {
        assertTrue(entry, until(() -> Engine.gameState == 60 && Arrays.asList(Engine.currentMenu.values).contains(entry)));
        // Compared by identity with the game's own strings. At most 10 steps down.
        for (int i = 0; i < 10 && entry != Engine.currentMenu.values[Engine.currentMenu.index]; i++)
            key(DOWN);
        assertEquals(entry, Engine.currentMenu.values[Engine.currentMenu.index]);
        key(LEFT);
    }

    /** Waits for a menu or text screen with this title. */
    static void screen(String title) throws InterruptedException {
        assertTrue(title, until(() -> Engine.gameState == 60 && title.equals(Engine.currentMenu.name)));
    }

    /** The text of the current text screen, its lines joined with spaces. */
    static String text() {
        return String.join(" ", Engine.currentMenu.values).trim();
    }

    /** Waits for a text screen with this title and checks its text, line breaks aside. */
    static void shows(String title, String text) throws InterruptedException {
        screen(title);
        // Collapses whitespace on both sides so line wrapping on screen does not matter.
        assertEquals(text.replaceAll("\\s+", " ").trim(), text().replaceAll("\\s+", " "));
    }

    /** New game, mode, Start; on a first play the difficulty prompt is answered with difficulty. */
    static void newRun(String mode, int difficulty) throws Exception {
        String[] t = Engine.texts;
        select(t[3]);
        select(mode);
        select(t[18]);
        assertTrue(until(() -> Engine.gameState == 60
            && (Engine.currentMenu == Engine.categoryMenu || Engine.currentMenu.name == t[252])));
        // The difficulty prompt appears only on a first play; its entries are texts 253 and up.
        if (Engine.currentMenu != Engine.categoryMenu) {
            key(LEFT);
            select(t[253 + difficulty]);
        }
        assertTrue(until(() -> Engine.currentMenu == Engine.categoryMenu));
    }

    /** Selects the entry that starts a word and waits for the word to be drawn. */
    static void startWord(String entry) throws Exception {
        char[] before = PuzzleCanvas.solutionChars;
        select(entry);
        // A new solutionChars array marks a new word.
        assertTrue(until(() -> PuzzleCanvas.solutionChars != before && Engine.gameState == 120));
    }

    /** Picks the first category, guesses the word and passes the win: the tally starts. */
    static PuzzleCanvas playRound() throws Exception {
        assertTrue(until(() -> Engine.currentMenu == Engine.categoryMenu && Engine.gameState == 60));
        startWord(Engine.categoryMenu.values[0]);
        solve();
        PuzzleCanvas p = puzzle();
        assertEquals(4, p.state);
        key(LEFT);
        assertTrue(until(() -> p.state == 7));
        return p;
    }

    /** Skips the tally with the left soft key and goes on to the next screen. */
    static void endTally() throws Exception {
        PuzzleCanvas p = puzzle();
        // At most four presses; each may skip one step of the tally.
        for (int i = 0; i < 4 && Engine.gameState == 120 && p.state == 7; i++) key(LEFT);
        assertTrue(Engine.gameState != 120 || p.state != 7);
    }

    /** Picks letter c with keys 2-9 (multi-tap) and guesses it with fire. */
    static void guess(char c) throws InterruptedException {
        // A new solutionChars array means a new word, so the tracked position starts again at row
        // 0, column 0.
        if (word != PuzzleCanvas.solutionChars) {
            word = PuzzleCanvas.solutionChars;
            row = col = 0;
        }
        // Row r is key 50 + r (digit 2 + r), and its letters in tap order are text 108 + r.
        int r = keyRow(c), target = Engine.texts[108 + r].indexOf(c);
        if (r != row) {
            // Pressing a different key starts on its first letter.
            press(50 + r);
            row = r;
            col = 0;
        }
        // Each further press moves one letter on, wrapping at the end. Going from column 0 to a
        // target of 2 takes 2 presses.
        for (; col != target; col = (col + 1) % Engine.texts[108 + r].length())
            press(50 + r);
        press(FIRE);
        assertTrue(until(() -> PuzzleCanvas.guessed[r][target] == 1));
        int frame = Engine.frame;
        // Waits one more frame so the guess is drawn before the next action.
        assertTrue(until(() -> Engine.frame > frame));
    }

    /** Types text on the current input screen by multi-tap, waiting out the tap window between two letters of one key. */
    static void type(String text) throws InterruptedException {
        assertTrue(until(() -> Engine.menuTransition == 2));
        int last = -1;
        for (char c : text.toCharArray()) {
            int r = keyRow(c), frame = Engine.frame;
            // The same key twice in a row: waiting more than 18 frames lets the tap window close,
            // so the next press starts a new letter instead of cycling.
            if (r == last) assertTrue(until(() -> Engine.frame > frame + 18));
            // The third letter of a key takes 3 presses.
            for (int i = 0; i <= Engine.texts[108 + r].indexOf(c); i++) press(50 + r);
            last = r;
        }
    }

    static int keyRow(char c) {
        // c must be on some key; otherwise the search runs past the last key row.
        int r = 0;
        while (Engine.texts[108 + r].indexOf(c) < 0) r++;
        return r;
    }

    /** Guesses every letter of the word not guessed yet. */
    static void solve() throws InterruptedException {
        for (char c : new String(PuzzleCanvas.solutionChars).replace(" ", "").toCharArray())
            if (PuzzleCanvas.guessed[keyRow(c)][Engine.texts[108 + keyRow(c)].indexOf(c)] == 0) guess(c);
    }

    /** Paints the play screen into an image; a painting error, which the game loop hides, fails. */
    static void paints() throws Exception {
        // Painting directly lets an exception reach the test.
        puzzle().paint(Image.createImage(176, 220).getGraphics());
    }

    static PuzzleCanvas puzzle() throws Exception {
        return (PuzzleCanvas) get(Engine.instance, "puzzle");
    }

    /** A private field of the game, for what the screen shows but no public field holds. */
    static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object owner, String name) throws Exception {
        // Looks only at fields declared on the runtime class itself.
        return field(owner.getClass(), name).get(owner);
    }

    /** Loads the game's dice so that its next randomInt(max) gives value. */
    static void dice(int value, int max) throws Exception {
        int seed = 0;
        while (Math.abs(new Random(seed).nextInt() % max) != value) seed++;
        field(Engine.class, "random").set(null, new Random(seed));
    }
}
