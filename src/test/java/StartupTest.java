/*
 * Starts the MIDlet in the emulator and checks that startApp leaves the game running. It expects
 * state 1, the static instance set, the canvas shown, and the loop thread alive and advancing the
 * tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class StartupTest {
    @Test
    public void startAppShowsTheCanvasAndRunsTheGameLoop() throws Exception {
        Emulator app = Emulator.start();
        Emulator.waitFor(10000, () -> app.getInt("gameState") == 1);
        assertSame(app.midlet, app.get("instance"));
        Emulator.waitFor(5000, () -> ((Display) app.get("display")).getCurrent() == app.get("canvas"));
        // The game loop is the third entry of the threads array.
        Thread loop = ((Thread[]) app.get("threads"))[2];
        assertTrue(loop.isAlive());
        int tick = app.getInt("currentTick");
        Emulator.waitFor(2000, () -> app.getInt("currentTick") > tick);
        assertEquals(1, app.getInt("gameState"));
    }
}
