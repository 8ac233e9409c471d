/*
 * Drives the whole MIDlet in the emulator through the options menus. It checks that the language,
 * sound and turn-key choices take effect and survive a restart. The tests run in name order on one
 * shared app, so b_ starts where a_ left off, at scene 16 with German chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The language, sound and turn-key options, saved and read back by a second start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static Emulator app;

    @BeforeClass
    public static void start() throws Exception {
        app = Emulator.start();
    }

    @Test
    public void a_theLanguageAskedAtTheFirstStartChangesTheMenuTexts() throws Exception {
        // On a first start the app waits in scene 23 for a language to be picked.
        app.waitForScene(23, 30000);
        app.key(-4);
        app.key(-5);
        app.waitForScene(16, 10000);
        assertEquals("de", app.get("languageCode"));
        assertEquals(Emulator.text("de", 63), app.call("getOptionLabel", 0));
        assertEquals(Emulator.text("de", 45), app.call("leftSoftKeyLabel"));
    }

    @Test
    public void b_soundAndSwapTurnsAreSavedAndReadBackAfterARestart() throws Exception {
        app.choose(31);
        app.waitForScene(7, 5000);
        app.choose(35);
        app.waitForScene(14, 5000);
        app.key(-4);
        // The sound level is checked right after the toggle key, before the choice is confirmed.
        assertEquals(0, app.call("currentSoundLevel"));
        app.key(-5);
        app.waitForScene(7, 5000);
        app.key(-7);
        app.waitForScene(16, 5000);
        app.choose(30);
        app.waitForScene(20, 5000);
        app.key(-4);
        app.key(-5);
        app.waitForScene(16, 5000);
        assertEquals(1, app.getInt("controlMode"));
        app.choose(32);
        // choose(32) must end the MIDlet before the restart, so that the second start reads the
        // saved records.
        Emulator.waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != app.midlet);
        Emulator again = app.restart();
        // the saved language is not asked for again
        again.waitForScene(16, 30000);
        assertEquals("de", again.get("languageCode"));
        assertEquals(0, again.call("currentSoundLevel"));
        assertEquals(1, again.getInt("controlMode"));
        assertFalse((Boolean) again.call("hasUnsavedSettings"));
    }
}
