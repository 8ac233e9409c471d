/*
 * Uses cheats in the first mission to jump to episode 15 and win it, then follows the end screens
 * back to the main menu. It then re-enters the first mission and jumps to the last level, which
 * must be levelCount - 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastEpisodeTest {
    @Test
    public void winningTheLastEpisodeEndsTheGameAndTheJumpLandsOnTheLastLevel() throws Exception {
        Emulator app = Emulator.startAtMenu("Enable-Cheats: TRUE");
        app.enterFirstMission();
        // *77715# jumps to episode 15, *2667# wins its level
        app.code("77715");
        app.waitForScene(62, 10000);
        app.confirm(40);
        app.code("2667");
        app.waitForScene(26, 5000);
        app.confirm(57, 58, 48);
        assertEquals(Emulator.text("en", 14), app.boxText());
        app.confirm(55);
        // The next step waits until playingSoundIndex reads 0.
        Emulator.waitFor(5000, () -> app.getInt("playingSoundIndex") == 0);
        // back in the first mission, *3462# jumps to the last level
        app.confirm(62);
        app.playFirstMission();
        app.code("3462");
        app.waitForScene(62, 10000);
        assertEquals(app.getInt("levelCount") - 1, app.getInt("currentLevel"));
        app.confirm(40);
    }
}
