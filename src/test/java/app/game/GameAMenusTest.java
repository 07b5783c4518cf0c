/*
 * Drives game A's menus by key presses after starting it once in French through the launcher, and
 * checks what the screens show against the French text resource and Game's static texts. Tests
 * move through screen states with the GameADriver helpers, waiting on each state number before
 * reading Game.current. All tests share Game's static menu, texts and stored profile, so the
 * options test switches sound and vibration back on before it ends. After each test the driver's
 * home() runs, and the tests that follow assume they start from the main menu.
 */
package app.game;

import static app.game.GameADriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Launcher;
import unnamed.MidpTestSupport;

/** A1, A7, A8, A9: game A's menus, started in French through the launcher. */
public class GameAMenusTest {

    @BeforeClass
    public static void startGameAInFrench() throws Exception {
        // The language test expects this start to leave the launcher setting ms-multiLang at
        // fr.dat.
        start(1);
    }

    @After
    public void backToMenu() throws Exception {
        home();
    }

    /**
     * Reads the file from src/res/a relative to the working directory, so tests must run from the
     * project root; callers pass names with ".dat", which gives for example "fr.dat.txt".
     */
    private static List<String> lines(String file) throws Exception {
        return Files.readAllLines(Paths.get("src/res/a/" + file + ".txt"), StandardCharsets.UTF_8);
    }

    /** A1: the menus are in the chosen language; up/down move, fire or the left soft key selects, the right soft key goes back. */
    @Test
    public void menusInTheChosenLanguageAndTheirKeys() throws Exception {
        List<String> fr = lines("fr.dat");
        assertEquals("fr.dat", Launcher.readSetting("ms-multiLang"));
        // The French first line must differ from lang.dat's, so a matching label below can only
        // come from the French file.
        assertNotEquals(lines("lang.dat").get(0), fr.get(0));
        assertEquals(fr.get(0), Game.current.label);
        assertEquals(fr.subList(1, 8), java.util.Arrays.asList(Game.current.items));
        // A previous test may leave another item selected, so UP is pressed until item 0 is
        // selected, at most seven times for seven items.
        for (int i = 0; i < 7 && Game.current.selected != 0; i++) {
            key(UP);
        }
        key(DOWN);
        assertEquals(1, Game.current.selected);
        key(UP);
        // From item 1, the first UP reaches 0 and the second wraps to 6, the last item.
        key(UP);
        assertEquals("wraps to Exit", 6, Game.current.selected);
        key(DOWN);
        key(FIRE);
        waitState(2);
        assertEquals(fr.get(14), Game.current.label);
        // BACK returns to state 1, and SELECT then picks the same item again.
        key(BACK);
        waitState(1);
        key(SELECT);
        waitState(2);
    }

    /** A7: sound and vibration switch on and off, and the choice is kept in the stored profile. */
    @Test
    public void optionsSwitchSoundAndVibration() throws Exception {
        // Item 4 opens Options (state 10), where sound and vibration are expected to be on.
        choose(4);
        waitState(10);
        assertTrue(MainCanvas.soundEnabled && Game.vibrateEnabled);
        // Item 0 is text 24 filled with text 27 while on and with text 28 once switched off.
        assertEquals(Game.formatText(24, new String[] {Game.texts[27]}), Game.current.items[0]);
        choose(0);
        choose(1);
        assertFalse(MainCanvas.soundEnabled || Game.vibrateEnabled);
        assertEquals(Game.formatText(24, new String[] {Game.texts[28]}), Game.current.items[0]);
        assertEquals(Game.formatText(25, new String[] {Game.texts[28]}), Game.current.items[1]);
        // The flags read after the reload come from storage, so their staying off shows the
        // toggles were saved.
        Profile.load();
        assertFalse("kept", MainCanvas.soundEnabled || Game.vibrateEnabled);
        choose(0);
        choose(1);
        assertTrue(MainCanvas.soundEnabled && Game.vibrateEnabled);
    }

    /** A8: the name typed in the name box becomes the player's name, shown in Options and stored. */
    @Test
    public void playerNameIsEnteredAndKept() throws Exception {
        choose(4);
        waitState(10);
        choose(2);
        waitFor("name box", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return MidpTestSupport.current() instanceof TextBox;
            }
        }, 3000);
        TextBox box = (TextBox) MidpTestSupport.current();
        assertEquals(Game.texts[31], box.getString());
        // The surrounding spaces check that the stored name comes out trimmed to "Zoé", and the é
        // checks non-ASCII text.
        box.setString(" Zoé ");
        // Sends OK the way the display's command listener would, with the command found by
        // command().
        MidpTestSupport.display().commandAction(command(box, Command.OK), box);
        waitFor("back to the game", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return MidpTestSupport.current() instanceof Game;
            }
        }, 3000);
        assertEquals("Zoé", Game.profile.playerName);
        assertEquals(Game.formatText(26, new String[] {"Zoé"}), Game.current.items[2]);
        assertEquals("Zoé", Profile.load().playerName);
    }

    /**
     * Returns the first command of the given type on d, or fails the test; getCommands is reached
     * through reflection with setAccessible, since it is not public MIDP API.
     */
    private static Command command(Displayable d, int type) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(d)) {
            if (((Command) c).getCommandType() == type) {
                return (Command) c;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    /** A9: Help lists each category's games with how they are played, and the controls. */
    @Test
    public void helpShowsTheGamesOfACategoryAndTheControls() throws Exception {
        // Help (item 5, state 11), then category 1 (state 12).
        choose(5);
        waitState(11);
        choose(1);
        waitState(12);
        String memory = page();
        // For each game g of that category, the page must contain its name (text 50+g) followed by
        // its instructions (text 70+g); game 13, for example, uses texts 63 and 83.
        for (int g : PuzzleScreen.shuffleOrder[1]) {
            assertTrue(memory.contains(flat(Game.texts[50 + g] + " " + Game.texts[70 + g])));
        }
        key(BACK);
        waitState(11);
        // Item 4 of Help shows the controls as text 33, and DOWN then moves the page's selection
        // to 1.
        choose(4);
        waitState(12);
        assertEquals(flat(Game.texts[33]), page());
        key(DOWN);
        assertEquals("the page scrolls", 1, Game.current.selected);
    }
}
