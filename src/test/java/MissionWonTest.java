/*
 * Checks that episode 1 is locked, then wins the first mission. It checks the score, best score
 * and rating, and that the soft key label is drawn whole. It then follows the screens to the
 * unlock message and on to level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class MissionWonTest {
    /**
     * Counts the bottom 30 rows that have a non-black pixel in their first 40 columns, the corner
     * where the soft key label is drawn.
     */
    static int labelRows(BufferedImage screen) {
        int rows = 0;
        for (int y = screen.getHeight() - 30; y < screen.getHeight(); y++) {
            for (int x = 0; x < 40; x++) {
                if ((screen.getRGB(x, y) & 0xffffff) != 0) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void collectingEveryPickupWinsTheMissionAndCompletesTheEpisode() throws Exception {
        Emulator app = Emulator.startAtMenu();
        app.key(-5);
        app.waitForScene(42, 5000);
        // episode 1 is locked until episode 0 is done: select is refused
        app.key(-4);
        app.key(-5);
        Thread.sleep(500);
        // Still on the episode list half a second later.
        assertEquals(42, app.scene());
        app.key(-7);
        app.waitForScene(16, 5000);
        // the first mission opens with its message, which the left soft key closes
        app.winFirstMission();
        // two pickups and three surviving units at 250 each
        assertEquals(1250, app.getInt("score"));
        // Only bit 0, the first episode's, is checked.
        assertEquals(1, app.getInt("completedEpisodes") & 1);
        assertEquals(1250, ((int[]) app.get("bestScores"))[0]);
        assertEquals(3, app.getInt("starRating"));
        // the text box, centred on its one line, leaves the soft key label whole: 9 rows, as on
        // the screens whose box is not centred
        Emulator.waitFor(2000, () -> labelRows(app.screen()) == 9);
        app.confirm(57, 58, 48);
        assertEquals(Emulator.text("en", 13), app.boxText());
        app.confirm(59);
        assertTrue(((String) app.get("unlockMessage")).contains(Emulator.text("en", 132)));
        app.confirm(55, 62);
        assertEquals(1, app.getInt("currentLevel"));
    }
}
