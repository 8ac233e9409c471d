/*
 * Wraps a string into a packed rectangle and lets it scroll a line or a page at a time. setText
 * resets the scroll state and makes this box the one the static queries read. paint recounts the
 * lines and clamps the top line, and update and activate move it. The counts stay 0 until the
 * first paint, so nothing reports as scrollable before then.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Text box of a frame slot. It wraps its text into its bounds with the MIDlet's text routines and
 * scrolls when the text is taller than the box: UP and DOWN move a line, and the action item, if
 * the box has one, shows the next page. The box whose text was set last is the one the static
 * members report on.
 */
public class Screen {
    private static Screen active;
    public boolean overlay;
    public boolean centered;
    // x, y, width and height, packed as by AppTHQswcw.packRect
    public long bounds;
    // 2 draws no scroll arrows
    public int style;
    private int headingFont;
    private int normalFont;
    // item id offered while more text follows, -128 for none
    private int actionId = -128;
    private String text = "";
    private int topLine;
    private int lineCount;
    private int visibleLines;
    private int keyTime;

    public Screen(int style) {
        this.style = style;
    }

    public void configure(long bounds, int headingFont, int normalFont, int actionId) {
        this.bounds = bounds;
        this.headingFont = headingFont;
        this.normalFont = normalFont;
        this.actionId = actionId;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        topLine = 0;
        lineCount = 0;
        visibleLines = 0;
        active = this;
    }

    public void paint(Graphics g) {
        AppTHQswcw.drawPacked(bounds);
        // Height 32767 lets every line be laid out, not just those that fit, so lineCount covers
        // the whole text.
        AppTHQswcw.layoutLines(AppTHQswcw.rectWidth(bounds), 32767, text, headingFont, normalFont);
        short[] lengths = AppTHQswcw.lineLengths;
        // Counting stops at the first negative entry of lineLengths or at its end.
        for (lineCount = 0; lineCount < lengths.length && lengths[lineCount] >= 0; lineCount++) {
        }
        // drawWrappedLines starts 7 pixels below the top of the box.
        int lineHeight = Math.max(AppTHQswcw.fontHeight(headingFont), AppTHQswcw.fontHeight(normalFont));
        // Example: a box 58 high with 17-pixel lines shows (58 - 7) / 17 = 3 lines; at least one
        // is always shown.
        visibleLines = Math.max(1, (AppTHQswcw.rectHeight(bounds) - 7) / lineHeight);
        // Clamps topLine after the text or the box changed without a scroll.
        scroll(0);
        int start = 0;
        for (int i = 0; i < topLine; i++) {
            // Sums the lengths of the lines above topLine to get the character offset of the first
            // line drawn.
            start += lengths[i];
        }
        int count = Math.min(visibleLines, lineCount - topLine);
        // Anchor TOP | HCENTER centres each line in the box, TOP | LEFT starts it at the left edge.
        AppTHQswcw.drawWrappedLines(g, 0, 0, text, start, lengths, -1, topLine, count, headingFont, normalFont,
                centered ? 17 : 20, AppTHQswcw.hasSoftHyphen(text));
        AppTHQswcw.popRect();
    }

    public int getActionId() {
        // The action item is offered only while lines remain below the visible ones.
        return canScroll(this, false) ? actionId : -128;
    }

    public void activate() {
        scroll(visibleLines);
    }

    // Scrolls a line while UP or DOWN is held, repeating after 300 ms.
    public void update() {
        int keys = AppTHQswcw.getCurrentDirectionMask();
        if ((keys & 5) != 0) {
            // A positive result is kept as the new key time and scrolls one line; mask bit 1 means
            // UP, any other bit of 5 means DOWN.
            int time = AppTHQswcw.resolveKey(keyTime, 300);
            if (time > 0) {
                keyTime = time;
                scroll((keys & 1) != 0 ? -1 : 1);
            }
        }
    }

    private void scroll(int lines) {
        // Clamps to 0..lineCount - visibleLines. With 5 lines and 3 visible, topLine stays within
        // 0..2, and text shorter than the box keeps it at 0. A redraw is requested only when
        // topLine changes.
        int top = Math.max(0, Math.min(topLine + lines, lineCount - visibleLines));
        if (top != topLine) {
            topLine = top;
            AppTHQswcw.requestRedraw(true);
        }
    }

    private static boolean canScroll(Screen box, boolean up) {
        if (box == null) {
            return false;
        }
        return up ? box.topLine > 0 : box.topLine + box.visibleLines < box.lineCount;
    }

    public static boolean canScrollUp() {
        return canScroll(active, true);
    }

    public static boolean canScrollDown() {
        return canScroll(active, false);
    }

    public static String getTextId() {
        return active == null ? "" : active.text;
    }

    public static void release() {
        active = null;
    }
}
