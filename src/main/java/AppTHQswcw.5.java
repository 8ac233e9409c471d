import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable {
    public static int frameDelay = 90;
    static GameCanvas canvas;
    public static Display display;
    public static AppTHQswcw midlet;
    static final Object lock = new Object();
    public static int tickCount;
    public static Graphics graphics;
    public static int screenMode;
    private static int[] keyMap = new int[72];
    public static int[] intBuffer;
    public static final byte[] fontData;
    static int cursorX, cursorY;
    public static int menuState;
    private static long pressedMaskHigh, releasedMaskHigh;
    // character count of each wrapped line, -1 for unused entries
    private static short[] lineLengths;
    // alignment tag in effect for the current line: 'l', 'c', 'i' or '\0'
    private static char styleChar;
    private static int maxLineWidth;
    public static int[] crcTable;
    private static int adlerSeed;
    private static int adlerA;
    private static int adlerB;
    public static int firstListChoice;
    public static int secondListChoice;
    public static int thirdListChoice;
    public static int fourthListChoice;
    public static int fifthListChoice;
    private static Thread[] threads;
    public static final String[] languageTable;
    static Image[] images;
    static int splashStage;
    static int splashTime;
    private static int pauseCount;
    public static int eventCount;
    static volatile int gameState;
    static boolean pauseLocked;
    public static volatile boolean loaded;
    public static boolean musicOn;
    private static int[] stateValues;
    private static final Clock timer;
    private static int stateIndex;
    private static int[] softKeyTargets;
    private static int[] optionTextIds;
    private static int optionCount;
    static int startStamp;
    static int endStamp;
    private static boolean dirtyFlag;
    static int selectedSlot;
    static int levelIndex;
    static int playerX;
    static int offsetX;
    static int offsetY;
    static int flagCount;
    static int goldCount;
    static int lives;
    static int rank;
    static int energy;
    public static boolean mapDirty;
    public static boolean fullRedraw;
    public static boolean animating;
    public static int currentValue;
    public static int stepCount;
    public static int startTick;
    public static int tileSize;
    public static byte[] levelData;
    public static byte[] mapData;
    public static final int screenWidth;
    public static final int screenHeight;
    public static final int bufferSize;
    public static StringBuffer textBuffer;
    public static final StringBuffer numberBuffer;
    public static int lastInput;
    public static int frameCounter;
    public static boolean settingsChanged;
    public static boolean allUnlocked;
    public static boolean initialized;
    public static boolean urlValid;
    public static byte language;
    public static byte difficulty;
    public static byte volume;
    public static byte controlMode;
    public static byte[] saveData;
    public static byte[] scoreData;
    public static byte[] progressData;
    public static byte[] optionsData;
    public static int[] layerCounts;
    public static int bestScore;
    public static int levelNumber;
    final static byte[] unitHeads;
    final static int[] unitX;
    static final byte[] glyphData;
    static final int[] levelScores;
    static final int[] levelBonus;
    static final int[] colorTable;
    static final int[] easingTable;
    static final int[] paletteTable;
    static final int[] shadeTable;
    static int boardBottom;
    public static int unitSpeed;
    public static boolean hintShown;
    public static int[] unitSlots;
    public static int dragSlot;
    private static String labelText;
    static int timeLeft;
    static int score;
    static int solution;
    static int targetCount;
    static boolean gameOver;
    public static int rowHeight;
    private static String leftLabel;
    public static int columnCount;
    public static int unitSlot;
    public static int moveCount;
    public static int bonusCount;
    public static int comboCount;
    static boolean paused;

    // Wraps the text into at most 20 lines; returns the total height, or maxHeight + 1 if it does not fit.
    public static final int layoutLines(int width, int maxHeight, String text, int headingFont, int normalFont) {
        int height = 0;
        int pos = 0;
        int line = 0;
        int font = -1;
        int length = text.length();
        // The height is checked before each line is added, so the result can exceed maxHeight by
        // up to one line.
        while (line < 20 && pos < length && height < maxHeight) {
            int lineHeight = getFontHeight(font = resolveStyle(font, text, pos, headingFont, normalFont));
            // The font carries over from line to line, so resolveStyle only scans back for a
            // heading on the first line.
            lineLengths[line] = (short) fitLine(font, width, text, pos);
            height += lineHeight;
            pos += lineLengths[line];
            line++;
        }
        // Reaching 20 lines counts as not fitting, even when the text ends exactly on the
        // twentieth line. lineLengths must hold at least 20 entries.
        if (line >= 20) {
            return maxHeight + 1;
        }
        // Unused entries are set to -1. A reader must stop at the first -1, because adding it to a
        // position would move backwards.
        for (; line < 20; line++) {
            lineLengths[line] = -1;
        }
        return height;
    }

    // Returns how many characters starting at start fit into maxWidth, breaking at spaces, hyphens,
    // soft hyphens or '|'.
    public static final int fitLine(int font, int maxWidth, String text, int start) {
        int length;
        if ((length = text.length()) >= 1 && start < length) {
            int breakPos = -1;
            boolean forcedBreak = false;
            int pos = start;
            int spacing = 0;
            scanStyleAt(text, start - 2);
            int width = 'i' == styleChar ? 17 : 0;
            // Width never includes the spacing after the last character, because a character's
            // spacing is only added when the next one is measured. Inside an "{i}" paragraph the
            // line starts 17 pixels in.
            while (!forcedBreak && width < maxWidth && pos < length) {
                char ch;
                if ((ch = text.charAt(pos)) == '{') {
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = text.charAt(pos)) == 't') {
                            // A "{t}" tag moves to the next 17-pixel tab stop and always moves
                            // forward: width 30 becomes 34, and width 34 becomes 51. Any other
                            // text inside braces takes no width.
                            width = (width / 17 + 1) * 17;
                        }
                    }
                    continue;
                }
                int previous = width + spacing;
                spacing = charSpacing(font, ch);
                width = previous + charWidth(font, ch);
                if (ch != ' ' && ch != '\t') {
                    if (pos > 0 && ch == '-' && width < maxWidth) {
                        char before;
                        // A hyphen allows a break after it only when it follows a word, not a
                        // space or a tag.
                        if ((before = text.charAt(pos - 1)) != ' ' && before != '}') {
                            breakPos = pos;
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                        }
                        pos++;
                        continue;
                    }
                    if (ch == '\u00ad' && width < maxWidth) {
                        breakPos = pos;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                        pos++;
                        // A soft hyphen takes no width unless the line breaks there, so its width
                        // and spacing are taken back out.
                        width -= charWidth(font, ch) + spacing;
                        continue;
                    }
                    if (ch == '|') {
                        forcedBreak = true;
                        pos++;
                        continue;
                    }
                    // An ordinary character is kept only while the line still fits, so the first
                    // character that overflows starts the next line.
                    if (0 < width && width < maxWidth) {
                        pos++;
                    }
                    continue;
                }
                // A space is a break point unless it sits between two digits or comes just before
                // ':', '?' or '!'. This keeps such pairs on one line.
                if (pos < length - 1) {
                    char next;
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                        char before;
                        if (pos > 0 && ((before = text.charAt(pos - 1)) < '0' || before > '9')) {
                            breakPos = pos;
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakPos = pos;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                    }
                } else {
                    breakPos = pos;
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                }
                pos++;
            }
            // Stopping at whitespace ends the line there. Otherwise the line falls back to just
            // after the last break point, and if there is none the word is cut at the overflowing
            // character.
            if (!forcedBreak && pos < length) {
                char ch = text.charAt(pos);
                if (ch == ' ' || ch == '\t') {
                    while ((ch == ' ' || ch == '\t') && pos < length) {
                        ch = text.charAt(pos);
                        pos++;
                    }
                } else if (breakPos > -1) {
                    pos = breakPos + 1;
                }
            }
            if (width < maxWidth && width > maxLineWidth) {
                maxLineWidth = width;
            }
            // The count can include trailing spaces and a '|', which drawLineSegment trims before
            // drawing. maxLineWidth only grows here and is never reset by this method.
            return pos - start;
        }
        return 0;
    }

    public static final void drawWrappedLines(Graphics g, int x, int y, String text, int start, short[] lengths,
            int maxChars, int offset, int count, int headingFont, int normalFont, int align, boolean stripHyphens) {
        y += 7;
        int pos = start;
        int style = -1;
        // lengths[offset] to lengths[offset + count - 1] must be real line lengths from
        // layoutLines, not the -1 fill. The font found for one line carries into the next.
        for (int i = 0; i < count; ++i) {
            short len = lengths[offset + i];
            scanStyleAt(text, pos + len - 2);
            style = resolveStyle(style, text, pos, headingFont, normalFont);
            drawLineSegment(g, style, text, pos, len, maxChars, x, y, align, stripHyphens,
                    unpackWidth(packedViewport()));
            y += getFontHeight(style);
            pos += len;
        }
    }

    // Picks the heading font for lines that start with "{h}", else keeps the current font or the normal one.
    public static final int resolveStyle(int current, String text, int pos, int headingFont, int normalFont) {
        int length = text.length();
        // With no current font, the scan goes back to the start of the paragraph (the text start,
        // or just after '|'). The heading font is used only if that paragraph begins with "{h}".
        // next and afterNext slide back with k, so they always hold the two characters after k.
        if (current < 0) {
            if (length - pos > 2) {
                char next = text.charAt(pos + 1);
                char afterNext = text.charAt(pos + 2);
                for (int k = pos; k >= 0; k--) {
                    char ch;
                    if ((ch = text.charAt(k)) == '{' && next == 'h' && afterNext == '}'
                            && (k == 0 || text.charAt(k - 1) == '|')) {
                        return headingFont;
                    }
                    if (ch == '|') {
                        return normalFont;
                    }
                    afterNext = next;
                    next = ch;
                }
            }
            return normalFont;
        }
        // Once a font is set, it changes only at the start of a paragraph.
        if (pos > 0 && text.charAt(pos - 1) != '|') {
            return current;
        }
        if (length - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
            return headingFont;
        }
        return normalFont;
    }

    // Position of the tag "{tag}" between from and to, or -1.
    public static final int findTag(String text, char tag, int from, int to) {
        // The loop bound keeps all three tag characters before to. The search resumes three
        // characters on, past the candidate just checked.
        for (int open = text.indexOf('{', from); open >= from && open < to - 2; open = text.indexOf('{', open + 3)) {
            if (text.charAt(open + 1) == tag && text.charAt(open + 2) == '}') {
                return open;
            }
        }
        return -1;
    }

    public static final boolean hasSoftHyphen(String text) {
        if (text.indexOf('\u00ad') >= 0) {
            return true;
        }
        return false;
    }

    private static final void drawLineSegment(Graphics g, int font, String text, int start, int length, int maxChars,
            int x, int y, int anchor, boolean stripHyphens, int areaWidth) {
        int fullLength = length;
        // With maxChars, only a prefix of the line is drawn. fullLength still holds the whole
        // line, so a centred prefix sits where the full line would.
        if (maxChars >= 0) {
            length = maxChars;
        }
        char ch;
        // Trailing spaces, tabs and the '|' paragraph mark are never drawn.
        for (; length > 0 && ((ch = text.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {}
        // With stripHyphens, soft hyphens are removed, and only one that ends the line is shown as
        // '-'. The copy then starts at index 0.
        if (stripHyphens) {
            StringBuffer buffer = new StringBuffer();
            for (int k = 0; k < length; k++) {
                char current;
                if ((current = text.charAt(start + k)) == '\u00ad') {
                    if (k == length - 1) {
                        buffer.append('-');
                    }
                } else {
                    buffer.append(current);
                }
            }
            text = buffer.toString();
            start = 0;
            fullLength = length = text.length();
        }
        int end = start + length;
        int tagPos;
        // Text up to and including a "{r}" tag is drawn here, and the rest is drawn right-aligned
        // further down.
        if ((tagPos = findTag(text, 'r', start, end)) >= start) {
            end = tagPos + 3;
        }
        if (styleChar != '\0') {
            if (styleChar == 'c') {
                // Anchor bits are Graphics.HCENTER (1), LEFT (4) and RIGHT (8). "{c}" forces
                // centring, while "{l}" and "{i}" force left alignment.
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                // "{i}" lines are indented by one 17-pixel tab stop, unless the "{i}" tag itself
                // lies inside this line and not directly after another tag.
                if (styleChar == 'i') {
                    int indexOf = text.indexOf("{i}", start);
                    boolean tagInLine = start < indexOf && indexOf < start + length && text.charAt(indexOf - 1) != '}';
                    if (!tagInLine) {
                        x += 17;
                    }
                }
            }
        }
        if ((anchor & 1) != 0) {
            // Centring is done by hand: for example, areaWidth 176 and text width 100 add 38 to x.
            // The anchor then becomes LEFT because the line is drawn in pieces, and HCENTER would
            // centre each piece on its own.
            x += areaWidth - textWidth(font, text, start, fullLength) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x += areaWidth;
        }
        int pos = start;
        // Text between braces is never drawn. drawText's return value moves x past each drawn
        // piece, and "{t}" snaps x to the next 17-pixel stop, e.g. 40 becomes 51.
        for (int open = text.indexOf('{', pos); open >= 0 && open < end; open = text.indexOf('{', pos)) {
            x += drawText(font, g, text, pos, open - pos, x, y, anchor);
            if ((pos = text.indexOf('}', pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (text.charAt(pos - 1) == 't') {
                x = (x / 17 + 1) * 17;
            }
            pos++;
        }
        drawText(font, g, text, pos, end - pos, x, y, anchor);
        // the part after a "{r}" tag is drawn right-aligned
        if (end < start + length) {
            // Anchor 24 is Graphics.TOP | RIGHT. With x at 0 and no alignment tag in effect, the
            // RIGHT branch above makes this part end at areaWidth.
            drawLineSegment(g, font, text, end, length + start - end, maxChars, 0, y, 24, stripHyphens, areaWidth);
        }
    }

    // Finds the last alignment tag ("{l}", "{c}" or "{i}") before pos in the current paragraph.
    private static final void scanStyleAt(String text, int pos) {
        // A '|' ends the search because alignment tags hold only within their own paragraph. A
        // negative pos leaves no alignment, and k > 1 keeps k - 2 in range.
        for (int k = pos; k >= 0; k--) {
            char ch;
            if ((ch = text.charAt(k)) == '|') {
                styleChar = '\0';
                return;
            }
            char tag;
            if (ch == '}' && k > 1 && text.charAt(k - 2) == '{'
                    && ((tag = text.charAt(k - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                styleChar = tag;
                return;
            }
        }
        styleChar = '\0';
    }

    public static Screen newScreen() {
        return new Screen(0);
    }

    public static Screen newOverlayScreen() {
        Screen screen = new Screen(0);
        screen.overlay = true;
        return screen;
    }

    public static long crc32(byte[] data, int offset, int length) {
        // This is the standard CRC-32 used by zip and PNG: reflected polynomial 0xEDB88320, start
        // value all ones, result inverted and returned unsigned in a long. The table is built on
        // the first call, and a length of zero returns 0.
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int entry = i;
                int j = 7;
                while (j >= 0) {
                    if ((entry & 1) != 0) {
                        entry = 0xEDB88320 ^ entry >>> 1;
                    } else {
                        entry >>>= 1;
                    }
                    --j;
                }
                crcTable[i] = entry;
            }
        }
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc & 0xFFFFFFFFL;
    }

    public static long adler32Update(boolean reset, byte[] data, int offset, int length) {
        if (reset) {
            adlerSeed = 1;
            // A reset starts with A = 1 and B = 0. Without a reset, the sums carry on from the
            // previous call, so one stream can be checksummed in pieces.
            adlerA = adlerSeed & 0xffff;
            adlerB = adlerSeed >>> 16;
        }
        while (length > 0) {
            // 5552 is the most bytes the sums can absorb before a 32-bit overflow, so the modulo
            // runs once per chunk instead of once per byte.
            int chunk = length < 5552 ? length : 5552;
            length -= chunk;
            while (--chunk >= 0) {
                adlerA += data[offset++] & 0xff;
                adlerB += adlerA;
            }
            // 65521 is the largest prime below 65536. For example, the single byte 'a' (97) gives
            // A = 98 and B = 98, for a result of 0x00620062. Empty input after a reset returns 1.
            adlerA %= 65521;
            adlerB %= 65521;
        }
        return (adlerB << 16 | adlerA) & 0xffffffffL;
    }

    public static long adler32(byte[] data, int offset, int length) {
        return adler32Update(true, data, offset, length);
    }

    public static void initSprites() {
        setFrameSlot(newScreen(), 0, 8444468352909437L, 1, 1, -128);
        setFrameSlot(newOverlayScreen(), 1, 8444468352909437L, 1, 1, 15);
        setFrameSlot(newOverlayScreen(), 2, 2252345285017658L, 1, 1, 15);
        setFrameSlot(newOverlayScreen(), 3, 2252345285017658L, 1, 1, 15);
    }

    public final String stateText() {
        int stateId = stateId();
        switch (stateId) {
        case 1: return getTitleText();
        case 41: return getCreditsText();
        case 3: return getDemoUrlKey();
        case 38: return buildSecondLinkLabel();
        case 4: return getHelpText();
        case 18: return buildFirstLinkLabel();
        case 30: return getDifficultyText();
        case 6: return getSoundText();
        case 5: return buildGameUrl();
        case 33: return getHintText();
        case 57: return getTimeText();
        case 62: return getLevelText();
        case 47: return getMissionText();
        case 59: return getPlayerName();
        case 58: return getRankText();
        case 60: return getEnergyText();
        case 48: return getStatusText();
        case 26: return getShotText();
        case 69: return getAppTitle();
        }
        return null;
    }

    public static final int getOptionValue() {
        switch (stateId()) {
            case 13:
            case 14:
                return firstListChoice;
            case 20:
                return secondListChoice;
            case 23:
                return thirdListChoice;
            case 28:
            case 31:
                return fourthListChoice;
            case 42:
                return fifthListChoice;
            case 51:
                return secondListChoice;
            default:
                return defaultOptionValue();
        }
    }

    public static final void setOptionValue(int value) {
        // The old value is read first so that onOptionChanged fires only on a real change. States
        // 20 and 51 share secondListChoice.
        int previous = getOptionValue();
        switch (stateId()) {
            case 13:
            case 14:
                firstListChoice = value;
                break;
            case 20:
                secondListChoice = value;
                break;
            case 23:
                thirdListChoice = value;
                break;
            case 28:
            case 31:
                fourthListChoice = value;
                break;
            case 42:
                fifthListChoice = value;
                break;
            case 51:
                secondListChoice = value;
                break;
            default:
                setDefaultOptionValue(value);
                break;
        }
        if (value != previous) {
            onOptionChanged();
        }
    }

    public static final int getOptionCount() {
        switch (stateId()) {
            case 7:
                return 3;
            case 13:
            case 14:
                return firstListSize();
            case 16:
                return 5;
            case 20:
                return secondListSize();
            case 28:
            case 31:
                return fourthListSize();
            case 42:
                return fifthListSize();
            case 51:
                return secondListSize();
            default:
                return defaultOptionCount();
        }
    }

    public static final String getOptionLabel(int index) {
        switch (stateId()) {
            case 13:
            case 14:
                return firstListLabel(index);
            case 20:
                return secondListLabel(index);
            case 23:
                return thirdListLabel(index);
            case 28:
            case 31:
                return fourthListLabel(index);
            case 42:
                return fifthListLabel(index);
            case 51:
                return secondListLabel(index);
            default:
                return defaultOptionLabel(index);
        }
    }

    public final void runTask(int task) {
        // The slot number doubles as the task: slot 1 loads, slot 2 runs the game loop, and slot 0
        // does nothing.
        switch (task) {
            case 0:
                return;
            case 1:
                loadAll();
                return;
            case 2:
                gameLoop();
                break;
            default:
                break;
        }
    }

    public final void run() {
        int slot;
        synchronized (threads) {
            // A thread finds its slot by identity. -1 means the slot was handed to a newer thread
            // before this one ran, so this thread does nothing.
            if ((slot = currentThreadSlot()) == -1) {
                return;
            }
        }
        try {
            runTask(slot);
        } catch (Exception e) {}
        // The slot is cleared only if it still holds this thread, so a replacement started in the
        // meantime is kept. Task exceptions are swallowed, so this step always runs.
        synchronized (threads) {
            if (!isThreadReplaced(slot)) {
                clearThread(slot);
            }
        }
    }

    public static final boolean isThreadReplaced(int slot) {
        boolean replaced;
        synchronized (threads) {
            replaced = threads[slot] != Thread.currentThread();
        }
        return replaced;
    }

    public static final void clearThread(int slot) {
        synchronized (threads) {
            threads[slot] = null;
        }
    }

    public static final void startThread(int slot) {
        startThreadWithPriority(slot, 1);
    }

    public static final void startThreadWithPriority(int slot, int priority) {
        Thread thread;
        (thread = new Thread(midlet)).setPriority(priority);
        synchronized (threads) {
            // The thread is stored before start() so that its run() can find its slot. Priority 1
            // is Thread.MIN_PRIORITY.
            threads[slot] = thread;
        }
        thread.start();
    }

    private static final int currentThreadSlot() {
        Thread thread = Thread.currentThread();
        // Only four slots are searched, so threads needs at least four entries and slot numbers
        // must be 0 to 3.
        for (int i = 0; i < 4; i++) {
            if (threads[i] == thread) {
                return i;
            }
        }
        return -1;
    }

    public void destroyApp(boolean unconditional) {
        shutdown();
    }

    public void startApp() {
        launch();
    }

    public final void loadAll() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {}
        initKeys();
        initGraphics();
        initSprites();
        initSound();
        initGame();
        // keep the splash screens up for at least 12 seconds
        for (int wait = 12000 - elapsedTime(); wait >= 100; wait = 12000 - elapsedTime()) {
            try {
                Thread.sleep(wait);
            } catch (Exception e) {}
        }
        // State 68 and loaded are set together under the lock, so painting and shutdown never see
        // one without the other.
        synchronized (lock) {
            gotoState(68);
            loaded = true;
        }
    }

    public static void startLoader() {
        startThread(1);
    }

    public static final void loadMenuLabels() {
        // Each entry holds five translations separated by commas.
        languageTable[3] =
                "继续,Weiter,Seguir,Retour,Riprendi";
        languageTable[0] =
                "暂停,Pausiert,En pausa,Pause,In pausa";
        languageTable[2] =
                "退出,Been.,Salir,Quit.,Esci";
        languageTable[1] =
                "选择,W\uFFFDhlen,Selec.,S\uFFFDlect.,Selez.";
        languageTable[4] =
                "The game is not playable in this mode. Please rotate your display.,"
                + "In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,"
                + "No es posible jugar en este modo. Por favor cambia a vista normal.,"
                + "Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,"
                + "Non \uFFFD possibile usare il gioco in questa modalit\uFFFD. "
                + "Ruota il display per continuare.";
    }

    public static void paintSplash() {
        updateSplash();
    }

    public static void releaseSplash() {
        images = null;
    }

    public static final void initView() {
        resetView();
    }

    // Advances to the next of the splash images every 3 seconds and draws the current one.
    private static final void updateSplash() {
        int now = elapsedTime();
        int stage = splashStage;
        // Splash images 0 to 3 are each shown for at least 3 seconds.
        if (now - splashTime > 3000 && stage < 3) {
            stage++;
        }
        if (needsRepaint() || stage != splashStage) {
            clearSplashBackground(stage);
            if (stage != 0) {
                // The previous image is dropped and collected before the next one loads, so only
                // one splash image is held at a time.
                images[0] = null;
                System.gc();
                images[0] = loadImage(resourcePath(new StringBuffer().append("/splash").append(stage).append(".png").toString()));
            }
            // 88,110 is the centre of the 176x220 screen, and anchor 3 is HCENTER | VCENTER.
            graphics.drawImage(images[0], 88, 110, 3);
            if (splashStage != stage) {
                splashStage = stage;
                splashTime = now;
                if (splashStage > 0) {
                    images[splashStage - 1] = null;
                }
            }
        }
    }

    private static final void clearSplashBackground(int stage) {
        int color = 16777215;
        setClip(graphics, 0, 0, 176, 220);
        setColor(graphics, color);
        fillRect(graphics, 0, 0, 176, 220);
    }

    public void pauseApp() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void postEvent() {
        synchronized (lock) {
            eventCount++;
        }
    }

    public static final void repaintAll() {
        synchronized (lock) {
            clearKeys();
            resetInput();
            canvas.repaintNow();
        }
    }

    public static final void onInterrupt() {
        synchronized (lock) {
            clearKeys();
            resetInput();
            // Only every other call pauses, starting with the first, but every call clears input.
            if ((pauseCount & 1) == 0) {
                pauseGame();
            }
            pauseCount++;
        }
    }

    public static final void resume() {
        resumeGame(false);
    }

    public static final void paintAll(Graphics g, int left, int top) {
        synchronized (lock) {
            // Painting holds the same lock as state changes, so a frame never mixes two states.
            // The interface and overlay are drawn after the pause panel, so they stay on top.
            paintScene(g, left, top);
            if (isPaused()) {
                drawPauseOverlay(g);
            }
            paintInterface(g, left, top);
            paintOverlay(g, left, top);
        }
    }

    private static final void drawPauseOverlay(Graphics g) {
        int height = selectSize(44, 73);
        setColor(g, 0);
        fillRect(g, 0, 220 - height, 176, height);
        setColor(g, 13421772);
        drawStraightLine(g, 1, 220 - height + 2, 174, 220 - height + 2);
        g.setFont(getFont());
        // Anchor 17 (TOP | HCENTER) centres the pause title under the grey line, and anchor 36
        // (BOTTOM | LEFT) puts the resume label in the bottom-left corner.
        g.drawString(systemText(0), 88, 220 - height + 6, 17);
        g.drawString(systemText(3), 2, 218, 36);
    }

    public static final boolean isPaused() {
        // gameState 0 means not started, 1 means running and 2 means paused.
        if (gameState == 2) {
            return true;
        }
        return false;
    }

    public static final void resumeGame(boolean initial) {
        clearKeys();
        resetInput();
        if (gameState == 2) {
            gameState = 1;
            resumeMusic();
            resumeAnimations();
            startTimers();
            markStateChanged(true);
            canvas.repaintNow();
        }
    }

    public static final void setPauseLocked(boolean locked) {
        AppTHQswcw.pauseLocked = locked;
    }

    public static final void pauseGame() {
        // While pausing is locked, pause requests are dropped, not queued.
        if (pauseLocked) {
            return;
        }
        if (gameState == 1) {
            gameState = 2;
            clearKeys();
            resetInput();
            stopTimers();
            markStateChanged(true);
            pauseMusic();
            pauseAnimations();
            canvas.repaintNow();
        }
    }

    public final void shutdown() {
        synchronized (lock) {
            stopMusic();
            saveProgress();
            // Progress is saved even before loading finishes, but quit is called only once loading
            // has completed.
            if (!loaded) {
                return;
            }
            quit();
            return;
        }
    }

    public final void init() {
        synchronized (lock) {
            // Only the first call does the setup. gameState goes from 0 to 2 so that resumeGame
            // can move it to 1.
            if (gameState == 0) {
                gameState = 2;
                images = new Image[4];
                images[0] = loadImage("/splash0.png");
                registerMidlet(this);
                display.setCurrent(canvas);
                loadMenuLabels();
                initDisplay();
                resumeGame(true);
                initView();
                musicOn = false;
            }
        }
        for (int layer = 0; layer < 3; layer++) {
            setLayerColor(layer, 16777215);
        }
    }

    public static final int currentTime() {
        return timer.time;
    }

    public static final int elapsedTime() {
        return limit(currentTime() - startStamp, endStamp - startStamp);
    }

    public static final int loadDuration() {
        return endStamp - startStamp;
    }

    public static final int stateId() {
        return stateIndex;
    }

    public static final String leftSoftKeyLabel() {
        int target;
        // -128 marks a soft key with no target. The left key falls back to entry 5 and the right
        // key to entry 3.
        if ((target = softKeyTargets[0]) == -128) {
            target = softKeyTargets[5];
        }
        if (target == -128) {
            return null;
        }
        return getText(target);
    }

    public static final String rightSoftKeyLabel() {
        int target;
        if ((target = softKeyTargets[1]) == -128) {
            target = softKeyTargets[3];
        }
        if (target == -128) {
            return null;
        }
        return getText(target);
    }

    public static final boolean followLink(int index) {
        int target;
        if ((target = softKeyTargets[index]) == -128) {
            return false;
        }
        gotoState(target);
        return true;
    }

    public static final int defaultOptionCount() {
        return optionCount;
    }

    public static final int defaultOptionValue() {
        return stateValues[stateIndex];
    }

    public static final void setDefaultOptionValue(int value) {
        // Options for states without their own list are stored in stateValues, indexed by the
        // current state.
        stateValues[stateIndex] = value;
        markStateChanged(false);
    }

    public static final String defaultOptionLabel(int index) {
        return getText(optionTextIds[index]);
    }
}
