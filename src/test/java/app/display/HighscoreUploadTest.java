package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import highscore.HighscoreServer;
import unnamed.MidpTestSupport;

/**
 * B7: a challenge run's score is submitted to the high-score server (the stand-in, on a free port)
 * and comes back ranked in the online top 10; a fetch shows that list; with no server listening
 * the network error screen shows and the score can be submitted again.
 */
public class HighscoreUploadTest {

    @Test
    public void submitsTheRunsScoreAndShowsTheOnlineTopTen() throws Exception {
        // Binding port 0 yields a free port, which is closed again so that nothing listens there.
        // The first submit must therefore fail.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = free.getLocalPort();
        free.close();
        MidpTestSupport.init();
        MidpTestSupport.props.put("ProvisionX-Highscore-Url", "http://127.0.0.1:" + port + "/");
        MidpTestSupport.startGame(0, 1);
        // Presses the left soft key up to 40 times to get past the sound question and the splash
        // to the main menu.
        for (int i = 0; i < 40 && !(Engine.mainMenu != null && Engine.currentMenu == Engine.mainMenu); i++)
            MidpTestSupport.key(-6);
        // a challenge run ends with 25000 points; the player types a name (keys 2, 3, 2) and confirms
        PuzzleCanvas.gameMode = 1;
        // The score is set directly, so no run has to be played before showResult.
        PuzzleCanvas.scores[0] = 25000;
        PuzzleCanvas.showResult();
        MidpTestSupport.key(-6);
        // Key codes 50 and 51 are the characters '2' and '3'.
        MidpTestSupport.key(50);
        MidpTestSupport.key(51);
        MidpTestSupport.key(50);
        MidpTestSupport.key(-6);
        String[] t = Engine.texts;
        // Each key is pressed once and differs from the one before it, so each gives its first
        // letter: key 2, key 3, key 2.
        String name = "" + t[108].charAt(0) + t[109].charAt(0) + t[108].charAt(0);
        assertTrue(MidpTestSupport.waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() { return Engine.currentMenu == Engine.topScoresMenu; }
        }, 5000));
        MidpTestSupport.key(-6);
        select(t[5]);
        select(t[13]);

        // With no server, the submit must show screen t[93] with text t[104]. It stays offered, so
        // it can be tried again below.
        select(t[94]);
        assertTrue(waitForScreen(t[93], t[104]));
        MidpTestSupport.key(-6);
        // The server starts on the reserved port only after the failed attempt.
        HttpServer server = HighscoreServer.start(port);
        try {
            select(t[94]);
            // Whitespace is ignored in the comparison, so the expected text is t[106], the count
            // 1, and then the entry "1." + name + score.
            assertTrue(waitForScreen(t[102], t[106] + "1" + "1." + name + "25000"));
            MidpTestSupport.key(-7);
            select(t[93]);
            assertTrue(waitForScreen(t[93], t[106] + "1" + "1." + name + "25000"));
        } finally {
            // Stops at once and frees the port, even when an assertion above fails.
            server.stop(0);
        }
    }

    /** Waits for the menu that offers entry, moves down to it and selects it. */
    private static void select(final String entry) throws InterruptedException {
        MidpTestSupport.waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() { return java.util.Arrays.asList(Engine.currentMenu.values).contains(entry); }
        }, 5000);
        // Key 56 ('8') moves down; ten presses are enough for these menus.
        for (int i = 0; i < 10 && !entry.equals(Engine.currentMenu.values[Engine.currentMenu.index]); i++)
            MidpTestSupport.key(56);
        assertEquals(entry, Engine.currentMenu.values[Engine.currentMenu.index]);
        MidpTestSupport.key(-6);
    }

    /** Waits for a text screen with this title whose text, spaces and line breaks aside, starts with text. */
    private static boolean waitForScreen(final String title, final String text) throws InterruptedException {
        return MidpTestSupport.waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                Record menu = Engine.currentMenu;
                // Flags value 2 marks a text screen; a menu with the same title but other flags
                // does not match.
                return title.equals(menu.name) && menu.flags == 2
                    && String.join("", menu.values).replaceAll("\\s", "").startsWith(text.replaceAll("\\s", ""));
            }
        }, 5000);
    }
}
