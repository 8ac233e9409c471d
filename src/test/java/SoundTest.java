/*
 * Plays through the menus in the emulator and checks the music player. Track 1 plays at the menu
 * and track 2 in the mission scenes, and no player exists while paused or with sound switched off.
 * playing reads the private player and its state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import org.junit.Test;

public class SoundTest {
    static int playing(Emulator app) throws Exception {
        Player player = (Player) app.get("targetPlayer");
        // -1 means there is no player, and it differs from every Player state constant.
        return player == null ? -1 : player.getState();
    }

    @Test
    public void musicPlaysStopsOnPauseAndStaysSilentWithSoundOff() throws Exception {
        Emulator app = Emulator.startAtMenu();
        assertEquals(1, app.getInt("playingSoundIndex"));
        assertEquals(Player.STARTED, playing(app));
        // pauseApp is called directly, as the platform would call it, and must release the player.
        app.midlet.getClass().getMethod("pauseApp").invoke(app.midlet);
        assertNull(app.get("targetPlayer"));
        app.key(-6);
        assertEquals(Player.STARTED, playing(app));
        app.choose(26);
        app.waitForScene(42, 5000);
        app.key(-5);
        app.waitForScene(62, 10000);
        assertEquals(2, app.getInt("playingSoundIndex"));
        assertEquals(Player.STARTED, playing(app));
        app.playFirstMission();
        // sound off from the in-game menu's options
        app.key(-7);
        app.waitForScene(36, 5000);
        app.choose(42);
        app.waitForScene(7, 5000);
        app.choose(35);
        app.waitForScene(14, 5000);
        app.key(-4);
        assertNull(app.get("targetPlayer"));
        app.key(-5);
        app.waitForScene(7, 5000);
        app.key(-7);
        app.waitForScene(36, 5000);
        app.choose(29);
        app.waitForScene(62, 10000);
        assertEquals(2, app.getInt("playingSoundIndex"));
        // The track index is still kept with sound off; only the player is absent.
        assertNull(app.get("targetPlayer"));
    }
}
