/*
 * Full-screen canvas that passes its paint, key and visibility events straight to the MIDlet's
 * static handlers, painting at 176 x 220. Its two repaint calls differ only in whether they block
 * until the paint is done.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen 176 x 220 canvas. It hands paint, keys and visibility changes to the MIDlet.
 */
public class GameCanvas extends Canvas {
    private boolean shown;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    // Paints and waits for it, so the frame pacing includes the paint time.
    public void repaintFrame() {
        repaint();
        serviceRepaints();
    }

    // Called with AppTHQswcw.lock held, so it must not wait for the paint.
    public void repaintNow() {
        repaint();
    }

    protected void paint(Graphics g) {
        AppTHQswcw.paintAll(g, 176, 220);
    }

    protected void keyPressed(int keyCode) {
        AppTHQswcw.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        AppTHQswcw.onKeyReleased(keyCode);
    }

    // onInterrupt pauses on every other call, so it gets each hide and each later show.
    protected void hideNotify() {
        AppTHQswcw.onInterrupt();
    }

    protected void showNotify() {
        // The first show is skipped, so onInterrupt's calls pair up as a hide then a show,
        // starting from the first hide.
        if (shown) {
            AppTHQswcw.onInterrupt();
        }
        shown = true;
        AppTHQswcw.repaintAll();
    }
}
