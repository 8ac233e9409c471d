/*
 * Two tests run in name order on one emulator. The first wins the first mission, deletes the saved
 * record store, exits through the menu and reads the record the exit wrote. The second restarts
 * the MIDlet in the same emulator, whose record stores survive, and checks that the saved progress
 * is read back and that key -6 resumes at level 1.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Progress saved on the way out and read back by the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    static Emulator app;

    @BeforeClass
    public static void start() throws Exception {
        app = Emulator.startAtMenu();
    }

    @Test
    public void a_exitSavesTheProgress() throws Exception {
        app.winFirstMission();
        app.confirm(57, 58, 48, 59, 55);
        app.key(-7);
        app.waitForScene(16, 5000);
        // the mission saved its progress; drop it, so that only the exit can write it again
        MIDletBridge.getRecordStoreManager().deleteRecordStore("swcwswcwgf");
        app.choose(32);
        // The exit is done once the current MIDlet is no longer this one.
        Emulator.waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != app.midlet);
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("swcwswcwgf", false);
        // The store must exist, since openRecordStore is called with create false; the first
        // record the enumeration returns is read.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
        assertEquals(0, record.readByte());
        assertEquals(1, record.readByte());
        assertEquals(1, record.readByte());
        assertEquals(1, record.readInt());
    }

    @Test
    public void b_continueResumesTheSavedLevelAfterARestart() throws Exception {
        // restart keeps record stores, so the new MIDlet sees the store written above; this test
        // relies on a_ having run first.
        app = app.restart();
        // Waits for the menu directly, without the first-start question that startAtMenu answers.
        app.waitForScene(16, 30000);
        assertEquals(1, app.getInt("completedEpisodes"));
        assertEquals(1250, ((int[]) app.get("bestScores"))[0]);
        assertEquals(3, app.call("getRating", 0));
        assertEquals(Emulator.text("en", 37 + 52), app.call("leftSoftKeyLabel"));
        app.key(-6);
        app.waitForScene(62, 10000);
        assertEquals(1, app.getInt("currentLevel"));
    }
}
