/*
 * Runs the demo build with a game address and cheats on. The episode-unlock cheat must leave
 * completedEpisodes at 0, and episode 2 must stay locked even with earlier episodes done. Choosing
 * it must show and request the full game's address, which the test sees through the emulator's
 * messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class DemoTest {
    @Test
    public void theDemoLocksEpisodeTwoAndOpensTheFullGamesAddress() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Registered before the start so no message is missed; the list is CopyOnWriteArrayList
        // because the listener may add to it from another thread while the test reads it.
        Message.addListener((level, title, text, error) -> requests.add(text));
        Emulator app = Emulator.start("Demo-Mode: TRUE", "Demo-Mode-Game-Url: http://localhost/full", "Enable-Cheats: TRUE");
        app.waitForScene(23, 30000);
        app.key(-6);
        app.waitForScene(3, 10000);
        assertEquals(Emulator.text("en", 124), app.boxText());
        app.key(-5);
        app.waitForScene(16, 5000);
        // the demo's info entry and the buy soft key
        assertEquals(27, ((int[]) app.get("itemQueue"))[1]);
        assertEquals(Emulator.text("en", 37 + 14), app.call("rightSoftKeyLabel"));
        // unlocking every episode is refused in the demo
        app.code("8664");
        assertEquals(0, app.getInt("completedEpisodes"));
        // even with the episodes before it done, episode 2 stays locked
        app.set("completedEpisodes", 3);
        app.choose(26);
        app.waitForScene(42, 5000);
        app.key(-4);
        app.key(-4);
        app.confirm(60, 5);
        assertTrue(requests.toString(), requests.stream().anyMatch(text -> text.endsWith("http://localhost/full")));
        assertEquals("Visit http://localhost/full", app.boxText());
        app.key(-5);
        app.waitForScene(16, 5000);
    }
}
