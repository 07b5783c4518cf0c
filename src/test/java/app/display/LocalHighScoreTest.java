package app.display;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Launcher;

/**
 * B6: in French, a challenge run that ends in the top 10 asks for a name, typed by multi-tap, and
 * lists it in the top 10; the list is stored in the record store and shown from High scores.
 */
public class LocalHighScoreTest {

    @Test
    public void qualifyingRunEntersANameIntoTheStoredTopTen() throws Exception {
        String[] t = GameB.start(1);
        GameB.newRun(t[13], 0);
        PuzzleCanvas.level = 19;
        PuzzleCanvas.scores[0] = 15000;
        GameB.playRound();
        GameB.endTally();
        GameB.screen(t[242]);
        GameB.key(GameB.LEFT);
        GameB.screen(t[42]);
        assertEquals(Engine.formatText(41, new String[] {"3"}), GameB.text());
        GameB.key(GameB.LEFT);
        GameB.screen(t[96]);
        String name = "" + t[108].charAt(1) + t[108].charAt(0) + t[109].charAt(0);
        GameB.type(name);
        GameB.key(GameB.LEFT);
        GameB.screen(t[92]);
        assertEquals("3. " + name + " 17000", Engine.currentMenu.values[2]);
        assertEquals(t[95] + " 3 16000", Engine.currentMenu.values[3].substring(3));
        assertEquals(10, Engine.currentMenu.values.length);

        RecordStore store = Launcher.openRecordStore("TEMPLATE", false);
        DataInputStream slot0 = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        slot0.skipBytes(4 + 1 + 4 + 4 + 3 + 12);
        for (int i = 0; i < 5; i++) slot0.readUTF();
        for (int i = 0; i < 6; i++) {
            slot0.readInt();
            slot0.readUTF();
        }
        assertEquals(17000, slot0.readInt());
        assertEquals(name, slot0.readUTF());

        GameB.key(GameB.LEFT);
        GameB.select(t[5]);
        GameB.select(t[13]);
        GameB.select(t[92]);
        GameB.screen(t[92]);
        assertEquals("3. " + name + " 17000", Engine.currentMenu.values[2]);
    }
}
