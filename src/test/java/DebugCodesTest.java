/*
 * Drives the debug codes from the main menu and enters each one twice, since a second entry undoes
 * the first. The buffer is dropped, the check result is cleared, and the font preview moves past
 * the last font to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

public class DebugCodesTest {
    @Test
    public void theBufferTheTextCheckAndTheFontPreviewCodes() throws Exception {
        Emulator app = Emulator.startAtMenu();
        // *878#: a 2 KB buffer and the white TST screen for 2.5 s
        app.code("878");
        assertNotNull(app.get("debugBuffer"));
        // Pixel (88, 60) must turn white, and debugStartTime must then fall back to 0 once the
        // timed screen ends.
        Emulator.waitFor(2000, () -> (app.screen().getRGB(88, 60) & 0xffffff) == 0xffffff);
        Emulator.waitFor(4000, () -> app.getInt("debugStartTime") == 0);
        app.code("878");
        assertNull(app.get("debugBuffer"));
        // *787#: the shipped texts pass the check, shown as a green top half; again clears it
        app.code("787");
        assertEquals("", app.get("resultText"));
        Emulator.waitFor(2000, () -> (app.screen().getRGB(88, 50) & 0xffffff) == 0x00ff00);
        app.code("787");
        assertNull(app.get("resultText"));
        // a record whose string fails in both of its slots reports both
        try (FileOutputStream out = new FileOutputStream(new File(Emulator.resources, "$check"))) {
            // string 101, two one-line slots: a soft-key label and a list row, in font 1
            out.write(new byte[] {0, 101, 2, 0, 3, 1, 0, 4, 1, -1, -1});
        }
        app.code("787");
        assertEquals("101=0:4,1:4", app.get("resultText"));
        // Entered again to clear the result before the next code.
        app.code("787");
        // *368#: the bitmap font's characters on grey, then past the last font nothing
        app.code("368");
        assertEquals(2, app.getInt("fontPreviewIndex"));
        assertTrue(((String) app.get("fontPreviewText")).startsWith(" !\"#"));
        app.code("368");
        assertEquals(-1, app.getInt("fontPreviewIndex"));
    }
}
