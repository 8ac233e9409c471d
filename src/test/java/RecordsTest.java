/*
 * Checks that the saved-record writers and readers of AppTHQswcw agree. Each test sets static game
 * state, writes it into a byte array, disturbs that state, then reads the bytes back and compares.
 * All of this state is static and shared, so every test sets everything it later asserts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The saved records: what is written is read back. */
public class RecordsTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with 64 zero bytes, and every
     * record here is written at offset 0.
     */
    final byte[] record = new byte[64];

    @Test
    public void progressRoundTrip() {
        AppTHQswcw.episodeCount = 3;
        AppTHQswcw.cheatUsed = true;
        AppTHQswcw.levelComplete = true;
        AppTHQswcw.currentLevel = 4;
        AppTHQswcw.completedEpisodes = 5;
        AppTHQswcw.bestScores = new int[] {1250, 0, 70000};
        AppTHQswcw.setCursorIndex(900);
        // With three best scores the expected length is 3 + 4 + 12 + 4 = 23 bytes, and the read
        // below must consume the same count.
        assertEquals(3 + 4 + 3 * 4 + 4, AppTHQswcw.writeProgress(record, 0));
        AppTHQswcw.resetProgress();
        assertEquals(0, AppTHQswcw.currentLevel);
        assertEquals(3 + 4 + 3 * 4 + 4, AppTHQswcw.readProgress(record, 0));
        assertTrue(AppTHQswcw.cheatUsed);
        assertTrue(AppTHQswcw.levelComplete);
        assertEquals(4, AppTHQswcw.currentLevel);
        assertEquals(5, AppTHQswcw.completedEpisodes);
        assertArrayEquals(new int[] {1250, 0, 70000}, AppTHQswcw.bestScores);
        // The value passed to setCursorIndex before writing comes back as both the score and the
        // level start score.
        assertEquals(900, AppTHQswcw.score);
        assertEquals(900, AppTHQswcw.levelStartScore);
    }

    @Test
    public void settingsRoundTrip() {
        AppTHQswcw.setSoundOn(false);
        AppTHQswcw.controlMode = 1;
        // This call must leave in record the two bytes that readStateHeader consumes below,
        // because sound and control mode are changed between the two calls.
        assertEquals(2, AppTHQswcw.readStateSection(record, 0));
        AppTHQswcw.setSoundOn(true);
        AppTHQswcw.resetTurnState();
        assertEquals(2, AppTHQswcw.readStateHeader(record, 0));
        assertEquals(0, AppTHQswcw.currentSoundLevel());
        assertEquals(1, AppTHQswcw.controlMode);
        assertFalse(AppTHQswcw.hasUnsavedSettings());
    }

    @Test
    public void languageRoundTripKeepsTheUnchosenMark() {
        AppTHQswcw.resetLanguageIndex();
        AppTHQswcw.writeLanguageIndex(record, 0);
        AppTHQswcw.readLanguageIndex(record, 0);
        // The unchosen mark -1 must survive the round trip instead of turning into a valid
        // language.
        assertEquals(-1, AppTHQswcw.getLanguageIndex());
    }
}
