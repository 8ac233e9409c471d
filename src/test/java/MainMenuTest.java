/*
 * Checks that start-up shows the menu with strings from the shipped English file and that
 * something is painted. It then checks that four menu entries each open their screen and return on
 * Back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class MainMenuTest {
    /**
     * Counts distinct colours on every other pixel in both directions; a single-colour screen
     * gives 1.
     */
    static int colours(BufferedImage screen) {
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < screen.getHeight(); y += 2) {
            for (int x = 0; x < screen.getWidth(); x += 2) {
                colours.add(screen.getRGB(x, y));
            }
        }
        return colours.size();
    }

    @Test
    public void startUpReachesTheMainMenuWithTheShippedTexts() throws Exception {
        Emulator app = Emulator.startAtMenu();
        // the entry under the cursor and the soft key show strings of /swcwen
        int[] entries = (int[]) app.get("itemQueue");
        assertEquals(Emulator.text("en", 37 + entries[0]), app.call("getOptionLabel", 0));
        assertEquals(Emulator.text("en", 37 + 8), app.call("leftSoftKeyLabel"));
        // the painted menu is not blank
        Emulator.waitFor(3000, () -> colours(app.screen()) > 4);
        // Play, Info, Swap turns and Options lead to their screens, Back (-7, or -11 that stands
        // for it) returns and is let go
        for (int target : new int[] {42, 8, 20, 7}) {
            app.key(-5);
            app.waitForScene(target, 5000);
            app.key(target == 7 ? -11 : -7);
            app.waitForScene(16, 5000);
            // Back must not stay marked as pressed after the return.
            assertFalse((Boolean) app.call("isKeyPressed", -7));
            // RIGHT moves to the next entry, so the targets follow the menu's order.
            app.key(-4);
        }
    }
}
