/*
 * Enters the first mission and waits while the enemy wins. Three units must be lost and no episode
 * completed, and the left soft key retries from level 0 with score 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissionLostTest {
    @Test
    public void theEnemySquadWipesOutAnIdleSquadAndTheMissionCanBeRetried() throws Exception {
        Emulator app = Emulator.startAtMenu();
        app.enterFirstMission();
        app.waitForScene(34, 40000);
        assertEquals(3, app.getInt("unitsLost"));
        assertEquals(0, app.getInt("completedEpisodes"));
        app.waitForScene(35, 5000);
        app.key(-5);
        app.waitForScene(62, 10000);
        assertEquals(0, app.getInt("currentLevel"));
        assertEquals(0, app.getInt("score"));
    }
}
