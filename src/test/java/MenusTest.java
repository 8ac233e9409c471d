/*
 * Four tests run in name order on one MIDlet, each starting at the main menu where the previous
 * one left off. They walk the help and about screens and open every in-game menu entry. They also
 * check that pausing freezes the game tick and time until key -6, and they call the text layout
 * routines directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, about, the in-game menu and pause, in one run of the game, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static Emulator app;

    @BeforeClass
    public static void start() throws Exception {
        app = Emulator.startAtMenu();
    }

    @Test
    public void a_helpPagesAndAboutShowTheirTexts() throws Exception {
        // RIGHT then select opens scene 8, and select again opens the help list, scene 28.
        app.key(-4);
        app.confirm(8, 28);
        for (int page : new int[] {101, 102}) {
            app.key(-5);
            app.waitForScene(33, 5000);
            // Each help page shows its own string, 101 then 102.
            assertEquals(Emulator.text("en", page), app.boxText());
            app.key(-7);
            app.waitForScene(28, 5000);
            app.key(-4);
        }
        app.key(-7);
        app.waitForScene(8, 5000);
        app.key(-4);
        app.key(-5);
        app.waitForScene(69, 5000);
        assertEquals("Version 1.0.3|SWCW", app.boxText());
        app.key(-7);
        app.waitForScene(8, 5000);
        app.key(-7);
        app.waitForScene(16, 5000);
    }

    @Test
    public void b_theInGameMenuResumesRestartsOpensOptionsAndHelpAndLeaves() throws Exception {
        app.enterFirstMission();
        app.key(-7);
        app.waitForScene(36, 5000);
        // resume, restart, help, menu, options
        int[] entries = Arrays.copyOf((int[]) app.get("itemQueue"), app.getInt("queueCount"));
        // queueCount limits the copy to the live entries; the array may be longer.
        assertArrayEquals(new int[] {12, 29, 38, 39, 42}, entries);
        // resume, options and help, each left with the right soft key
        for (int[] entry : new int[][] {{12, 40}, {42, 7}, {38, 28}}) {
            app.choose(entry[0]);
            app.waitForScene(entry[1], 5000);
            app.key(-7);
            app.waitForScene(36, 5000);
        }
        // Restart passes through scene 11 before the mission's intro, scene 62.
        app.choose(29);
        app.waitForScene(11, 5000);
        app.waitForScene(62, 10000);
        app.playFirstMission();
        app.key(-7);
        app.waitForScene(36, 5000);
        app.choose(39);
        app.waitForScene(16, 5000);
    }

    @Test
    public void c_pauseFreezesTheGameUntilTheLeftSoftKey() throws Exception {
        app.enterFirstMission();
        Thread.sleep(500);
        // pauseApp is called as the platform would call it.
        app.midlet.getClass().getMethod("pauseApp").invoke(app.midlet);
        assertEquals(2, app.getInt("gameState"));
        int tick = app.getInt("gameTick");
        // The MIDlet's currentTime must stand still while paused.
        int time = (Integer) app.call("currentTime");
        Thread.sleep(600);
        // Key -5 does not resume; only -6 does.
        app.key(-5);
        assertEquals(2, app.getInt("gameState"));
        assertEquals(tick, app.getInt("gameTick"));
        assertEquals(time, app.call("currentTime"));
        app.key(-6);
        assertEquals(1, app.getInt("gameState"));
        Emulator.waitFor(3000, () -> app.getInt("gameTick") > tick);
        // hiding the canvas pauses too
        javax.microedition.lcdui.Display display = (javax.microedition.lcdui.Display) app.get("display");
        // Showing another displayable hides the canvas, which pauses the game.
        display.setCurrent(new javax.microedition.lcdui.Form("other"));
        Emulator.waitFor(3000, () -> app.getInt("gameState") == 2);
        display.setCurrent((javax.microedition.lcdui.Displayable) app.get("canvas"));
        Thread.sleep(500);
        // Showing the canvas again does not resume; the game stays paused until -6.
        assertEquals(2, app.getInt("gameState"));
        app.key(-6);
        assertEquals(1, app.getInt("gameState"));
        assertTrue(app.getInt("gameTick") >= tick);
    }

    @Test
    public void d_textWrapsPastBlanksAndTextLeftOverIsNotCountedAsFitting() throws Exception {
        // Held on the MIDlet's lock while the text routines run; layoutLines leaves its result in
        // the shared lineLengths array.
        synchronized (app.get("lock")) {
            int a = (Integer) app.call("charWidth", 1, 'a');
            int b = (Integer) app.call("charWidth", 1, 'b');
            int blank = (Integer) app.call("charWidth", 1, ' ');
            // the first blank fills the line: the second is skipped, the next word's letter is not taken
            assertEquals(4, app.call("fitLine", 1, a + b + blank, "ab  cd", 0));
            // three lines, room for two: the height that is left over is not a fit
            int height = (Integer) app.call("fontHeight", 1);
            // Width 2a + blank + 1 fits "aa " per line, so the text makes three lines. With room
            // for only two, the result is one past the box: 2h + 1 for font height h.
            assertEquals(2 * height + 1, app.call("layoutLines", 2 * a + blank + 1, 2 * height, "aa aa aa", 1, 1));
        }
    }
}
