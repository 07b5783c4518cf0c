/*
 * Saves the player's profile, the sound and vibration flags of MainCanvas and Game, and
 * PuzzleScreen's static tables of best scores, names, times and dates together as one byte record,
 * written with DataOutputStream. load first builds a default profile. It then overwrites that
 * profile and those statics from the record if the store holds one. save writes the same fields in
 * the same order, so any change to the layout must be made in both methods at once. Errors in
 * either method are printed and swallowed.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.Launcher;

/**
 * The player's profile. Its save is everything game A keeps across runs: the profile, the options
 * and the records PuzzleScreen holds, in record 1 of the record store "profile".
 */
public final class Profile {

    /**
     * Both load and save open this store, and both use record id 1 inside it.
     */
    private static final String STORE = "profile";

    public String playerName;
    /** Per game id and difficulty; difficulty 0 is always open. */
    public boolean[][] unlocked = new boolean[18][3];
    /** Best rank per game id, -1 for none yet. */
    public int[] ranks = new int[18];
    /** Per category percent of the last marathon, null before the first one. */
    public int[] results;
    public int sessionCount;
    public int offerCount;

    /**
     * Keeps the larger value: with ranks[g] at -1, setRank(g, 2) stores 2 and a later setRank(g,
     * 1) leaves it at 2. This only changes memory, and gameId must lie in 0..17.
     */
    public void setRank(int gameId, int rank) {
        if (rank > ranks[gameId]) {
            ranks[gameId] = rank;
        }
    }

    /**
     * Stores the caller's array itself and saves at once; save writes its first four entries.
     */
    public void saveResults(int[] results) {
        this.results = results;
        save();
    }

    /** The stored profile, or a new one (default name, sound and vibration on) when none is stored. */
    public static Profile load() {
        Profile p = new Profile();
        p.playerName = Game.texts[31];
        // The defaults are set before the store is opened, so a missing record, or a read that
        // fails partway, leaves every field not yet read at its default.
        for (int g = 0; g < 18; g++) {
            p.unlocked[g][0] = true;
            p.ranks[g] = -1;
        }
        // These flags are statics of other classes, so load sets them as a side effect.
        MainCanvas.soundEnabled = true;
        Game.vibrateEnabled = true;
        try {
            // Passing true creates the store when it is absent, so a first run sees zero records
            // and keeps the defaults.
            RecordStore store = Launcher.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                // The first addRecord on a new RMS store gets id 1, which is the id that save's
                // setRecord later overwrites.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                p.playerName = in.readUTF();
                MainCanvas.soundEnabled = in.readBoolean();
                Game.vibrateEnabled = in.readBoolean();
                p.sessionCount = in.readInt();
                p.offerCount = in.readInt();
                for (int g = 0; g < 18; g++) {
                    // Ranks are written with writeByte and read back as signed bytes, so -1
                    // survives the round trip; only values in -128..127 come back unchanged.
                    p.ranks[g] = in.readByte();
                    for (int d = 0; d < 3; d++) {
                        p.unlocked[g][d] = in.readBoolean();
                        // The PuzzleScreen tables must be at least [18][3] here and [2][3] below,
                        // or the read throws and is caught.
                        PuzzleScreen.bestScores[g][d] = in.readInt();
                        PuzzleScreen.bestNames[g][d] = in.readUTF();
                    }
                }
                for (int t = 0; t < 2; t++) {
                    for (int d = 0; d < 3; d++) {
                        PuzzleScreen.bestTimes[t][d] = in.readInt();
                        PuzzleScreen.bestDates[t][d] = in.readUTF();
                    }
                }
                // A presence flag comes first; without it, results stays null as in the defaults.
                if (in.readBoolean()) {
                    p.results = new int[4];
                    for (int c = 0; c < 4; c++) {
                        p.results[c] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // On failure the profile is still returned, holding whatever was read before the
            // error.
            System.out.println("Profile :: " + e);
        }
        return p;
    }

    /**
     * Synchronized, so two threads cannot interleave writing the record.
     */
    public synchronized void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(playerName);
            out.writeBoolean(MainCanvas.soundEnabled);
            out.writeBoolean(Game.vibrateEnabled);
            out.writeInt(sessionCount);
            out.writeInt(offerCount);
            for (int g = 0; g < 18; g++) {
                out.writeByte(ranks[g]);
                for (int d = 0; d < 3; d++) {
                    out.writeBoolean(unlocked[g][d]);
                    out.writeInt(PuzzleScreen.bestScores[g][d]);
                    // writeUTF rejects null, so a null entry is stored as an empty string and
                    // comes back from load as "" rather than null.
                    out.writeUTF(PuzzleScreen.bestNames[g][d] == null ? "" : PuzzleScreen.bestNames[g][d]);
                }
            }
            for (int t = 0; t < 2; t++) {
                for (int d = 0; d < 3; d++) {
                    out.writeInt(PuzzleScreen.bestTimes[t][d]);
                    out.writeUTF(PuzzleScreen.bestDates[t][d] == null ? "" : PuzzleScreen.bestDates[t][d]);
                }
            }
            // This flag must mirror the one load reads before the four percentages.
            out.writeBoolean(results != null);
            for (int c = 0; results != null && c < 4; c++) {
                out.writeInt(results[c]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = Launcher.openRecordStore(STORE, true);
            // The first save adds the record, which gets id 1; every later save replaces it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Profile :: " + e);
        }
    }
}
