/*
 * Starts with the free-content link enabled, so the main menu's right soft key offers it. Pressing
 * that key opens scene 38 with the configured label and address. The left soft key then requests
 * the address and returns to the menu, and a listener on the emulator's messages sees the request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class LinkTest {
    @Test
    public void theMainMenuOffersTheLinkAndOpensItsAddress() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> requests.add(text));
        Emulator app = Emulator.startAtMenu("FreeContentLink-Enabled: TRUE", "FreeContentLink-MenuItem-en: Extra missions",
                "FreeContentLink-Url-en: http://localhost/more");
        assertEquals(Emulator.text("en", 37 + 49), app.call("rightSoftKeyLabel"));
        app.key(-7);
        app.waitForScene(38, 5000);
        assertEquals("Extra missions", app.get("linkLabel"));
        assertEquals("Visit http://localhost/more", app.boxText());
        app.key(-5);
        app.waitForScene(16, 10000);
        assertTrue(requests.toString(), requests.stream().anyMatch(text -> text.endsWith("http://localhost/more")));
    }
}
