package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** L1: the player picks a language and a game with key codes, and the chosen game starts. */
public class LauncherTest {

    @Test
    public void picksFrenchAndGameBThenStartsItWithItsResources() throws Exception {
        // Language 1 and game 1 pick French and game B, whose screen is app.display.Engine.
        MidpTestSupport.startGame(1, 1);
        assertTrue(MidpTestSupport.current() instanceof app.display.Engine);
        assertEquals("fr.dat", Launcher.readSetting("ms-multiLang"));
        InputStream pack = Launcher.getResourceStream("/1.pak");
        assertNotNull(pack);
        pack.close();
        assertNotNull(Launcher.getResourceStream("fr.dat"));
        // the base path is b: the game-prefixed setting wins
        assertEquals("Letter Guess", Launcher.readSetting("MIDlet-Name"));
        // a store asked for without createIfNecessary is not made
        try {
            Launcher.openRecordStore("none", false);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof RecordStoreNotFoundException);
        }
    }
}
