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
        app.key(-5);
        app.waitForScene(40, 5000);
        app.code("2667");
        app.waitForScene(26, 5000);
        app.key(-5);
        app.waitForScene(57, 5000);
        app.key(-5);
        app.waitForScene(58, 5000);
        app.key(-5);
        app.waitForScene(48, 5000);
        assertEquals(Emulator.text("en", 14), app.boxText());
        app.key(-5);
        app.waitForScene(55, 5000);
        Emulator.waitFor(5000, () -> app.getInt("playingSoundIndex") == 0);
        // back in the first mission, *3462# jumps to the last level
        app.key(-5);
        app.waitForScene(62, 10000);
        app.key(-5);
        app.waitForScene(47, 5000);
        app.key(-6);
        app.waitForScene(40, 5000);
        app.code("3462");
        app.waitForScene(62, 10000);
        assertEquals(app.getInt("levelCount") - 1, app.getInt("currentLevel"));
        app.key(-5);
        app.waitForScene(40, 5000);
    }
}
