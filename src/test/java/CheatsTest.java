/*
 * Starts with cheats enabled and types three codes, one at the main menu and two in the first
 * mission. It reads each result from the MIDlet's static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsTest {
    @Test
    public void eachCheatCodeDoesItsOwnThing() throws Exception {
        Emulator app = Emulator.startAtMenu("Enable-Cheats: TRUE");
        // *8664# opens every episode
        app.code("8664");
        // Every bit but bit 28 is set.
        assertEquals(~0x10000000, app.getInt("completedEpisodes"));
        assertTrue((Boolean) app.get("cheatUsed"));
        app.enterFirstMission();
        // *7366# clears the enemies, *7223# leaves one unit of the squad
        app.code("7366");
        byte[] squads = (byte[]) app.get("squadStates");
        for (int squad = 0; squad < squads.length; squad++) {
            assertTrue(squad == app.getInt("playerTeam") || squads[squad] == -128);
        }
        app.code("7223");
        assertEquals(1, ((byte[]) app.get("squadSizes"))[app.getInt("playerTeam")]);
        // Play goes on in scene 40.
        assertEquals(40, app.scene());
    }
}
