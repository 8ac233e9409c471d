import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable {
    public static int frameInterval = 90;
    public static GameCanvas canvas;
    public static Display display;
    public static AppTHQswcw instance;
    public static final Object lock = new Object();
    public static byte[] debugBuffer;
    public static int debugStartTime;
    public static Graphics graphics;
    public static int clipWidth;
    public static int clipHeight;
    public static int offsetX;
    public static int offsetY;
    // Each pushed frame stores x, y, dx, dy, width, height.
    private static int[] clipStack = new int[72];
    /**
     * Next free slot. resetStack fills slots 0 and 1, leaving room for 11 nested frames of six
     * entries in 72 slots. A twelfth throws.
     */
    private static int clipStackTop;
    public static final int[] channelSlots = new int[20];
    public static final Object[] slotPlayers = new Object[20];
    /**
     * -2 means not listed, -1 means the slot owns its data, and any other value is the slot whose
     * player it shares.
     */
    public static final int[] channelPending = new int[20];
    /**
     * -1 when no repeating sound is waiting for playback to resume.
     */
    public static int targetChannelPlaying = -1;
    private static final byte[] slotFlags = new byte[20];
    private static boolean soundOn = true;
    private static boolean soundOnBeforePause = true;
    private static int nextPlayingIndex = -1;
    private static Object targetPlayer;
    private static boolean soundTableLoaded;
    private static boolean playbackDeferred;
    private static int soundLevel = 1;
    /**
     * Holds the last nonzero level saved by setSoundOn, so unmuting never restores 0.
     */
    private static int soundLevelBeforePause = 1;
    public static final String[] texts = new String[146];
    private static final int[] textOffsets = new int[146];
    private static String textSource;
    public static final int[] sineTable = new int[513];
    public static int[] scratchPair;
    public static final byte[] dataBuffer;
    public static DataInputStream audioStream;
    public static int audioEntry;
    public static int audioPosition;
    public static int audioMark;
    public static int[] workArray;
    private static boolean appStarted;
    private static boolean appPaused;
    private static boolean appResumed;
    private static boolean appExiting;
    private static long pauseTime;
    private static boolean sleeping;
    private static boolean hideNotify;
    private static byte[][] spriteData;
    private static byte[][] frameData;
    private static byte[][] moduleData;
    private static Image[] images;
    private static byte[] imageFlags;
    private static int imageCount;
    private static boolean imagesLoaded;
    private static byte[] packData;
    private static int packOffset;
    private static int packSize;
    private static boolean packOpen;
    private static byte[][] animFrames;
    private static short[][] animTimes;
    private static byte[][] animFlags;
    private static short[][] animOffsets;
    private static byte[][] fontData;
    private static byte[][] fontWidths;
    private static short[][] fontMaps;
    private static Font[] fonts;
    public static String message;
    public static int currentFont;
    private static int lastFont;
    private static long frameStart;
    private static long frameEnd;
    private static long lastTick;
    private static long elapsed;
    private static long sleepTime;
    private static long startTime;
    private static int frameCount;
    private static int fps;
    private static int fpsCounter;
    public static int[][] grid;
    public static int[] rowData;
    private static byte[] saveBuffer;
    private static int savePos;
    private static String saveName;
    private static int saveVersion;
    private static String recordName;
    private static final Entry[] entries;
    private static short[] keyCodes;
    private static char lastChar;
    private static int charIndex;
    public static int[] keyMap;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int fireKey;
    public static int pointerX;
    public static int pointerY;
    private static Thread[] threads;
    public static final String[] labels;
    public static Image[] icons;
    private static int threadCount;
    private static int activeThreads;
    private static int loadProgress;
    public static int loadTotal;
    public static volatile int loadStep;
    private static boolean loadingDone;
    public static volatile boolean running;
    public static boolean firstFrame;
    private static byte[][] tileProps;
    private static int[] tileValues;
    private static final Holder holder;
    private static int holderIndex;
    private static int selectedIndex;
    private static int[] menuStack;
    private static int[] menuItems;
    private static int menuTop;
    private static int menuCount;
    private static int minDistance;
    private static int menuCursor;
    private static boolean menuOpen;
    private static boolean menuChanged;
    private static boolean menuLocked;
    private static Entry currentEntry;
    private static int entryX;
    private static int entryY;
    private static boolean confirmOpen;
    private static boolean confirmWaiting;
    private static boolean confirmAccepted;
    private static boolean confirmRejected;
    private static int lastKey;
    private static int[] tileIndex;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int scrollX;
    public static int scrollY;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean redrawAll;
    public static boolean redrawHud;
    public static boolean redrawMap;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static byte[] mapLayer;
    public static byte[] mapFlags;
    public static final int baseWidth;
    public static final int baseHeight;
    public static final int baseRatio;
    public static StringBuffer textBuffer;
    public static final StringBuffer lineBuffer;
    public static int textLength;
    public static int textWidth;
    public static boolean newGame;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static boolean paused;
    public static byte playerLives;
    public static byte playerLevel;
    public static byte difficulty;
    public static byte gameMode;
    public static byte[] levelScores;
    public static byte[] levelStars;
    public static byte[] unlocked;
    public static byte[] achievements;
    public static int[] highScores;
    public static int currentLevel;
    public static int selectedLevel;
    public static int levelCount;
    public static final byte[] actorType;
    public static final byte[] actorState;
    public static final byte[] actorDir;
    public static final int[] actorX;
    public static final int[] actorY;
    public static final int[] actorSpeedX;
    public static final int[] actorSpeedY;
    public static final byte[] actorFlags;
    public static final int[] actorTimer;
    public static final int[] actorFrame;
    public static final int[] actorHealth;
    public static final int[] actorTargetX;
    public static final int[] actorTargetY;
    public static final int[] actorAnim;
    public static final byte[] actorKind;
    public static final int[] actorWidth;
    public static final int[] actorHeight;
    public static final int[] actorStartX;
    public static final int[] actorStartY;
    public static final int[] actorDelay;
    public static final int[] actorRange;
    public static final int[] actorScore;
    public static final byte[] actorLayer;
    public static final int[] actorCounter;
    public static final int[] actorAccelX;
    public static final int[] actorAccelY;
    public static final int[] actorMinX;
    public static final int[] actorMaxX;
    public static final int[] actorMinY;
    public static final int[] actorMaxY;
    public static final int[] actorLinked;
    public static final int[] actorParam;
    public static final int[] actorValue;
    public static final byte[] itemTypes;
    public static final int[] itemValues;
    public static final int[] particleX;
    public static final int[] particleY;
    public static final int[] particleLife;
    public static int scoreValue;
    public static int extraScore;
    public static int comboCount;
    public static int timeLeft;
    public static int timeBonus;
    public static int[] counters;
    public static int moveCount;
    public static int moveLimit;
    public static int starCount;
    public static int coinCount;
    public static int gemCount;
    public static int keyCount;
    public static int lifeCount;
    public static int levelIndex;
    public static boolean levelLoaded;
    public static int boardState;
    public static boolean boardBusy;
    public static boolean boardDirty;
    public static int cursorX;
    public static int cursorY;
    public static int cursorMode;
    public static final int[] digitValues;
    public static int selX;
    public static int selY;
    public static int dragX;
    public static int dragY;
    public static String statusText;
    public static int statusTimer;
    public static boolean showHelp;
    public static boolean showMap;
    public static boolean showScore;
    public static boolean showTimer;
    public static boolean hintsEnabled;
    public static boolean vibration;
    public static boolean tutorialDone;
    public static byte tutorialStep;
    public static boolean tutorialActive;
    public static byte[] bonusTypes;
    public static int[] bonusX;
    public static int[] bonusY;
    public static int[] bonusTimer;
    public static int[] bonusAmount;
    public static int[] bonusFrame;
    public static int bonusCount;
    public static int bonusIndex;
    public static int bonusCooldown;
    public static int bonusTotal;
    public static final int[] triangularNumbers;
    public static final int[] triangularRows;
    public static boolean comboActive;
    public static boolean chainActive;
    public static boolean chainEnded;
    public static int chainLength;
    public static int chainScore;
    public static boolean shaking;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int fadeStep;
    public static int flashTimer;
    public static int flashColor;
    public static int popupTimer;
    public static int popupY;
    public static byte popupType;
    public static int popupValue;
    public static int popupX;
    public static int popupStep;
    public static final byte[] scoreDeltas;
    public static int nameCursor;
    public static char[] nameChars;
    public static int nameLength;
    public static int[] rankScores;
    public static int rankIndex;
    public static int rankCount;
    public static int newRank;
    public static int rankScroll;
    public static byte rankMode;
    public static int menuX;
    public static int menuY;
    public static int lastScore;
    public static String titleText;
    public static int titleX;
    public static int titleY;
    public static int titleWidth;
    public static int titleTimer;
    public static boolean titleVisible;
    public static int pageIndex;
    public static String pageText;
    public static int pageCount;
    public static int pageLines;
    public static int pageScroll;
    public static int pageHeight;
    public static boolean pageDone;
    public static int arrowX;
    public static int arrowY;
    public static int arrowTimer;
    public static boolean arrowVisible;
    public static int barX;
    public static int barY;
    public static int barValue;
    public static boolean messageShown;
    public static boolean messagePending;
    public static boolean messageClosed;
    public static String messageText;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static boolean messageBlink;
    public static int blinkTimer;
    public static boolean blinkOn;
    public static final int scaledOffset;
    public static int effectTimer;
    public static int effectFrame;
    public static int effectStep;
    public static int effectSpeed;
    public static int effectX;
    public static int effectY;
    public static int effectTargetX;
    public static int effectTargetY;
    public static int effectDelay;
    public static int effectPhase;
    public static int effectCount;
    public static int effectMode;
    public static boolean effectRunning;
    public static int[] effectQueue;
    public static int swapFrom;
    public static int swapTo;
    public static int swapStep;
    private static int swapX;
    private static int swapY;
    private static int swapDX;
    private static int swapDY;
    public static int fallSpeed;
    public static int fallDistance;
    public static int fallCount;
    public static int idleDelay;
    public static int idleTimer;
    public static int hintTimer;
    public static int hintX;
    public static int hintY;
    public static int hintIndex;
    public static boolean hintShown;
    public static boolean alignOnce;
    public static int textAlign;
    public static boolean soundMenu;
    public static boolean exitConfirm;
    public static boolean restartConfirm;
    public static String leftSoftLabel;
    public static String rightSoftLabel;
    public static boolean softKeysVisible;
    private static boolean softLeftPressed;
    private static boolean softRightPressed;
    public static boolean loadingShown;
    public static String loadingText;
    public static String errorText;
    public static int errorCode;
    public static byte[] recordData;
    public static int recordSize;
    private static int recordIndex;
    public static int recordVersion;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    public static boolean resetPending;

    static {
        // Builds the sine lookup table by incremental rotation in fixed point.
        long sin = 0L;
        // 1.0 with 24 fractional bits. The angle starts at zero, so sin starts at 0.
        long cos = 16777216L;
        // Each rotation step grows the vector's length by about step² / 2. 1263 is that amount
        // with 24 fractional bits (0.01227² / 2 × 2^24 ≈ 1263). Shrinking both parts by it each
        // step keeps the length near 1.0 over all 128 steps.
        long decay = 1263L;
        // This is about 2π / 512 with 24 fractional bits (0.012272 × 16777216 ≈ 205887). So 128
        // steps reach a quarter turn, and the table holds 512 steps per full turn.
        long step = 205882L;
        for (int i = 0; i < 128; i++) {
            // The sin update must use cos from before this step, not the value just computed
            // above.
            long prevCos = cos;
            cos -= (decay * cos >> 24) + (step * sin >> 24);
            sin += (step * prevCos >> 24) - (decay * sin >> 24);
            // Dropping 8 bits leaves 16 fractional bits, so the peak at index 128 comes out near
            // 65536.
            sineTable[i + 1] = (int) (sin >> 8);
            // This reads entry i, which the previous pass wrote (entry 0 keeps its default 0, so
            // entry 256 is 0). It therefore depends on the loop order and fills entries 129 to
            // 256.
            sineTable[256 - i] = sineTable[i];
            sineTable[256 + i] = -sineTable[i];
            // With the line above, this fills 256 to 511 as the negated first half. Entry 512 is
            // never written and stays 0, so it reads the same as entry 0.
            sineTable[511 - i] = -sineTable[i + 1];
        }
        scratchPair = new int[2];
        dataBuffer = new byte[18054];
        sleeping = false;
        spriteData = new byte[56][];
        fontData = new byte[3][];
        fonts = new Font[3];
        currentFont = -1;
        lastFont = -1;
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keyCodeList = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        saveBuffer = new byte[18393];
        entries = new Entry[4];
        keyCodes = new short[20];
        threads = new Thread[4];
        labels = new String[5];
        loadProgress = 0;
        loadStep = 0;
        firstFrame = true;
        tileProps = new byte[73][9];
        tileValues = new int[73];
        holder = new Holder(null);
        holderIndex = 0;
        selectedIndex = -1;
        menuStack = new int[6];
        menuItems = new int[16];
        // Starts at the largest int, so the first distance compared is never larger.
        minDistance = Integer.MAX_VALUE;
        confirmRejected = false;
        lastKey = -128;
        tileIndex = new int[73];
        byte[] spacingTable = {0, 0, 10, 4, 4, 6, 8, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 4, 0, 12, 12, 6, 6, 6, 6, 0, 12, 10, 10, 6, 6,
                6};
        mapLayer = new byte[986];
        mapFlags = new byte[986];
        baseWidth = scale(174);
        baseHeight = scale(181);
        baseRatio = fixedDiv(baseWidth / 2 + 98304, baseHeight / 2 + 98304);
        textBuffer = new StringBuffer(1000);
        lineBuffer = new StringBuffer(1000);
        actorType = new byte[16];
        actorState = new byte[16];
        actorDir = new byte[16];
        actorX = new int[16];
        actorY = new int[16];
        actorSpeedX = new int[16];
        actorSpeedY = new int[16];
        actorFlags = new byte[16];
        actorTimer = new int[16];
        actorFrame = new int[16];
        actorHealth = new int[16];
        actorTargetX = new int[16];
        actorTargetY = new int[16];
        actorAnim = new int[16];
        actorKind = new byte[16];
        actorWidth = new int[16];
        actorHeight = new int[16];
        actorStartX = new int[16];
        actorStartY = new int[16];
        actorDelay = new int[16];
        actorRange = new int[16];
        actorScore = new int[16];
        actorLayer = new byte[16];
        actorCounter = new int[16];
        actorAccelX = new int[16];
        actorAccelY = new int[16];
        actorMinX = new int[16];
        actorMaxX = new int[16];
        actorMinY = new int[16];
        actorMaxY = new int[16];
        actorLinked = new int[16];
        actorParam = new int[16];
        actorValue = new int[16];
        itemTypes = new byte[8];
        itemValues = new int[8];
        particleX = new int[24];
        particleY = new int[24];
        particleLife = new int[24];
        digitValues = new int[11];
        bonusTypes = new byte[5];
        bonusX = new int[5];
        bonusY = new int[5];
        bonusTimer = new int[5];
        AppTHQswcw.bonusAmount = new int[5];
        bonusFrame = new int[5];
        int[] rankNumbers = {1, 2, 3, 4, 5};
        // Triangular numbers n(n + 1) / 2 for n from 0 to 4.
        triangularNumbers = new int[]{0, 1, 3, 6, 10};
        // For each index 0 to 14, this gives the row r with triangularNumbers[r] ≤ index <
        // triangularNumbers[r + 1]. Index 7 is in row 3, since 6 ≤ 7 < 10.
        triangularRows = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        scoreDeltas = new byte[]{5, 25, 100, 10, -100};
        nameChars = new char[6];
        lastScore = Integer.MIN_VALUE;
        scaledOffset = scale(-9);
        idleDelay = 200;
        alignOnce = false;
        musicEnabled = true;
        effectsEnabled = true;
    }

    /**
     * Unknown names are ignored. A null name throws NullPointerException.
     */
    public static void resetRecord(String name) {
        if (name.equals("la")) {
            resetSettings();
            return;
        }
        if (name.equals("gd")) {
            resetGameData();
            return;
        }
        if (name.equals("swcwgf")) {
            resetProgress();
        }
    }

    /**
     * Unknown names write nothing and return 0.
     */
    public static int writeRecord(String name, byte[] data, int offset) {
        if (name.equals("la")) {
            return writeSettings(data, offset);
        }
        if (name.equals("gd")) {
            return writeGameData(data, offset);
        }
        if (name.equals("swcwgf")) {
            return writeProgress(data, offset);
        }
        return 0;
    }

    /**
     * Unknown names read nothing and return 0.
     */
    public static int readRecord(String name, byte[] data, int offset) {
        if (name.equals("la")) {
            return readSettings(data, offset);
        }
        if (name.equals("gd")) {
            return readGameData(data, offset);
        }
        if (name.equals("swcwgf")) {
            return readProgress(data, offset);
        }
        return 0;
    }

    public final void resetGame() {
        newGame = true;
        selectedLevel = -1;
        resetPending = false;
        hintsEnabled = true;
        idleDelay = 200;
        resetActors();
        resetStatus();
        resetBonuses();
        resetMessages();
        resetLevelState();
        messageShown = false;
        hintShown = false;
        messageClosed = false;
        // A new array is made on each call, so any reference kept to the old one keeps its old
        // values.
        counters = new int[4];
    }

    public static final void attachMidlet(AppTHQswcw midlet) {
        instance = midlet;
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas();
    }

    /**
     * Allocates or frees a 2048-byte buffer, then starts the overlay that reports which state it
     * is in.
     */
    public static final void toggleBuffer() {
        if (debugBuffer == null) {
            debugBuffer = new byte[2048];
        } else {
            debugBuffer = null;
        }
        debugStartTime = currentTime();
        repaintCanvas(true);
    }

    public static final long packedViewport() {
        int stackTop = clipStackTop;
        // Below 6 only the base entries are present, so the viewport is the whole 176 × 220
        // screen.
        if (stackTop < 6) {
            return packRect(0, 0, 176, 220);
        }
        // These are the innermost frame's x, y, width and height. x and y are its translation
        // within the enclosing frame, not screen positions.
        return packRect(clipStack[stackTop - 6], clipStack[stackTop - 5], clipStack[stackTop - 2],
                clipStack[stackTop - 1]);
    }

    public static final void drawPacked(long packed) {
        drawPackedAt(packed, 0, 0);
    }

    public static final void drawPackedAt(long packed, int dx, int dy) {
        int h = (int) packed & 0xffff;
        int w = (int) (packed >> 16) & 0xffff;
        // Packed coordinates are screen-absolute. Subtracting the offsets gathered by enclosing
        // frames makes them relative to the current origin. Example: inside pushRect(10, 20, ...),
        // a rectangle packed at x 30 gives x = 20, and translating by 20 puts it at screen x 30.
        int y = ((int) (packed >> 32) & 0xffff) - offsetY;
        int x = ((int) (packed >> 48) & 0xffff) - offsetX;
        // dx and dy move the translation but are not added to offsetX/offsetY. Rectangles drawn
        // inside are therefore still placed from x and y alone.
        pushFrame(x + dx, y + dy, w, h, x, y);
    }

    public static final void pushRect(int x, int y, int w, int h) {
        pushFrame(x, y, w, h, x, y);
    }

    /**
     * Undoes the last pushFrame. With no frame pushed, the index goes below zero and this throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final void popRect() {
        // This skips the popped frame's width and height, reads back its origin and offset delta,
        // and then reads the enclosing frame's width and height. For the outermost frame these are
        // the screen size.
        clipStackTop -= 2;
        int dy = clipStack[--clipStackTop];
        int dx = clipStack[--clipStackTop];
        int y = clipStack[--clipStackTop];
        int x = clipStack[--clipStackTop];
        int h = clipHeight = clipStack[clipStackTop - 1];
        int w = clipWidth = clipStack[clipStackTop - 2];
        graphics.translate(-x, -y);
        // The clip becomes the whole parent rectangle, not whatever narrower clip was active
        // before the push.
        setClip(graphics, 0, 0, w, h);
        offsetX -= dx;
        offsetY -= dy;
    }

    public static final void fillClip(int color) {
        setColor(graphics, color);
        fillRect(graphics, 0, 0, clipWidth, clipHeight);
    }

    public static final int drawAlignedText(int font, String text, int anchor) {
        // Null text draws nothing and returns 0.
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        // The bits follow the Graphics anchor constants: 8 RIGHT, 1 HCENTER, 0x20 BOTTOM, 2
        // VCENTER, 0x40 BASELINE. The reference point moves to the matching edge or middle of the
        // clip, and the anchor is passed on so the text lines up there. LEFT and TOP keep 0.
        if ((anchor & 8) != 0) {
            x = 0 + clipWidth;
        } else if ((anchor & 1) != 0) {
            x = 0 + (clipWidth >> 1);
        }
        if ((anchor & 0x20) != 0) {
            y = 0 + clipHeight;
        } else if ((anchor & 2) != 0) {
            y = 0 + (clipHeight >> 1);
        } else if ((anchor & 0x40) != 0) {
            // For BASELINE, the baseline sits one font height below the clip's top.
            y = 0 + fontHeight(font);
        }
        if (alignOnce) {
            alignOnce = false;
        }
        return drawText(font, text, x, y, anchor);
    }

    // Packs x, y, width and height into 16 bits each, x in the highest.
    public static final long packRect(int x, int y, int w, int h) {
        // Each value must lie in 0 to 65535, since the fields are read back unsigned. w must also
        // be under 32768, because w << 16 is computed as an int and a negative result is
        // sign-extended over the x and y fields. A negative h likewise sets every upper bit.
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    public static final int rectX(long packed) {
        return (int) (packed >> 48) & 0xffff;
    }

    public static final int rectY(long packed) {
        return (int) (packed >> 32) & 0xffff;
    }

    public static final int rectWidth(long packed) {
        return (int) (packed >> 16) & 0xffff;
    }

    public static final int rectHeight(long packed) {
        return (int) packed & 0xffff;
    }

    public static void renderFrame(Graphics g) {
        graphics = g;
        resetStack();
        if (needsBackground()) {
            setColor(graphics, 0);
            fillRect(graphics, 0, 0, 176, 220);
        }
    }

    public static void drawDebugStatus() {
        if (debugStartTime > 0) {
            // The overlay shows for 2.5 seconds after toggleBuffer. Repainting each frame keeps it
            // up until the time runs out, after which the timer is cleared.
            if (debugStartTime >= currentTime() - 2500) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(0);
                // 88, 110 is the centre of the 176 × 220 screen, and 17 is Graphics.TOP |
                // Graphics.HCENTER.
                graphics.drawString(new StringBuffer().append("TST ").append(debugBuffer != null).toString(), 88, 110, 17);
                repaintCanvas(true);
            } else {
                debugStartTime = 0;
            }
        }
        // Push, pop, fill and text calls need renderFrame to run first, since graphics is null
        // from here on.
        graphics = null;
    }

    /**
     * Stores six entries in the order popRect reads them back. The new clip is intersected with
     * the current one, so a child never draws outside its parent. dx and dy are added to the
     * offsets here and subtracted again by popRect.
     */
    private static final void pushFrame(int x, int y, int w, int h, int dx, int dy) {
        clipStack[clipStackTop++] = x;
        clipStack[clipStackTop++] = y;
        clipStack[clipStackTop++] = dx;
        clipStack[clipStackTop++] = dy;
        clipStack[clipStackTop++] = w;
        clipWidth = w;
        clipStack[clipStackTop++] = h;
        clipHeight = h;
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, w, h);
        offsetX += dx;
        offsetY += dy;
    }

    /**
     * Slots 0 and 1 hold the screen size, so popping the outermost frame finds a parent size.
     * Running this at the start of each frame keeps an unbalanced push from carrying over.
     */
    private static final void resetStack() {
        clipStackTop = 0;
        offsetX = 0;
        offsetY = 0;
        clipStack[clipStackTop++] = 176;
        clipWidth = 176;
        clipStack[clipStackTop++] = 220;
        clipHeight = 220;
    }

    public static final void playChoice(int id) {
        selectSound(id);
    }

    public static final void clearPendingB() {
        clearPending();
    }

    public static final void resetPending() {
        clearPending();
    }

    public static final int currentSoundLevel() {
        if (canPlaySound()) {
            return getSoundLevel();
        }
        return 0;
    }

    public static final void setSoundMode(int mode) {
        setSoundEnabled(mode != 0);
        // This runs after setSoundEnabled, so mode becomes the level rather than the 1 that
        // enabling may set. Mode 0 disables sound and sets the level to 0.
        setSoundLevel(mode);
    }

    public static boolean supportsSound() {
        return false;
    }

    public static final void flushPending() {
        clearPending();
    }

    public static final void clearPending() {
        if (targetPlayer != null) {
            stopPlayer(targetPlayer);
            targetPlayer = null;
        }
        targetChannelPlaying = -1;
        nextPlayingIndex = -1;
    }

    public static final void selectSound(int id) {
        // Ids without a cached sound are ignored and leave the current sound playing.
        if (getCached(id) == null) {
            return;
        }
        if (isPlayable(id)) {
            if (isPlaying(id)) {
                return;
            }
            // If the current sound shares a player with id and is still playing, only the index
            // switches and the player is not restarted.
            if (nextPlayingIndex != -1 && slotPlayers[id] == slotPlayers[nextPlayingIndex] && isPlaying(nextPlayingIndex)
                    && isPlayable(nextPlayingIndex)) {
                nextPlayingIndex = id;
                return;
            }
        }
        clearPending();
        // While playback is deferred nothing starts. A repeating sound is remembered in
        // targetChannelPlaying, and a one-shot sound is dropped.
        if (playbackDeferred) {
            if (isRepeating(id)) {
                targetChannelPlaying = id;
            }
            return;
        }
        // This is set before shouldPlay, so id counts as current even when no player starts.
        nextPlayingIndex = id;
        if (!shouldPlay(id)) {
            return;
        }
        targetPlayer = instance.startPlayer(id);
    }

    public static final int getSoundLevel() {
        return soundLevel;
    }

    public static final void setSoundLevel(int level) {
        if (soundLevel == level) {
            return;
        }
        soundLevel = level;
    }

    public static final boolean isPlayable(int id) {
        if ((slotFlags[id] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isRepeating(int id) {
        if ((slotFlags[id] & 2) != 0) {
            return true;
        }
        return false;
    }

    public static final void setSoundEnabled(boolean enabled) {
        if (enabled != soundOn) {
            if (enabled && currentSoundLevel() == 0) {
                soundLevel = 1;
            }
            soundOn = enabled;
            onDeviceChange();
        }
    }

    /**
     * Compares against the level, not soundOn. Muting saves the current nonzero level so unmuting
     * restores it, and a zero level never overwrites the saved one.
     */
    public static final void setSoundOn(boolean on) {
        if (on != isSoundActive()) {
            soundOn = on;
            soundOnBeforePause = on;
            if (on) {
                soundLevel = soundLevelBeforePause;
            } else {
                if (soundLevel != 0) {
                    soundLevelBeforePause = soundLevel;
                }
                soundLevel = 0;
            }
            onDeviceChange();
        }
    }

    public static final boolean canPlaySound() {
        // Sound plays only with both a positive level and soundOn set.
        if (isSoundActive() && soundOn) {
            return true;
        }
        return false;
    }

    public static final boolean isSoundActive() {
        if (soundLevel > 0) {
            return true;
        }
        return false;
    }

    public static final void loadSoundTable() {
        for (int id = 0; id < 20; id++) {
            // -2 marks a slot the table does not list. A listed slot gets -1 when it has its own
            // data, or else the index of the slot whose player it shares.
            channelPending[id] = -2;
        }
        try {
            // If the resource is missing, the method returns before soundTableLoaded is set. A
            // read error, or a count above 20, ends the loop through the catch, and the flag is
            // still set.
            InputStream in = instance.getClass().getResourceAsStream(resourcePath("/audio"));
            if (in == null) {
                return;
            }
            DataInputStream stream = new DataInputStream(in);
            stream.skipBytes(3);
            int count = stream.readUnsignedByte();
            // Byte offset into the resource: the 3 skipped bytes plus the count byte.
            int pos = 4;
            for (int id = 0; id < count; id++) {
                pos++;
                if (stream.readBoolean()) {
                    boolean repeat = stream.readBoolean();
                    int flags = stream.readUnsignedByte();
                    // Bit 1 marks a playable slot for isPlayable. Bit 2 comes from the repeat byte
                    // and is read by isRepeating.
                    slotFlags[id] = (byte) (flags | (repeat ? 2 : 0));
                    byte source = stream.readByte();
                    pos += 3;
                    // For a slot with its own data, this is the offset of its length field. For
                    // the first entry, the present flag is at 4, repeat at 5, flags at 6 and
                    // source at 7, so the offset is 8.
                    channelSlots[id] = pos;
                    if (source == -1) {
                        int length = stream.readUnsignedShort();
                        stream.skipBytes(length);
                        pos += 2 + length;
                    } else {
                        // This copies the reference the source slot holds at this moment.
                        slotPlayers[id] = slotPlayers[source];
                    }
                    channelPending[id] = source;
                }
            }
            stream.close();
        } catch (Exception e) {}
        soundTableLoaded = true;
    }

    /**
     * A used slot without a player borrows one from a later slot that aliases it. An unused slot
     * is released together with every later slot aliasing it. The result is 1 plus the number of
     * used slots still without a player.
     */
    public static final int compactSoundSlots() {
        int missing = 1;
        for (int id = 0; id < 20; id++) {
            if (isSlotUsed(id)) {
                for (int other = id + 1; other < 20; other++) {
                    if (channelPending[other] == id && slotPlayers[other] != null) {
                        slotPlayers[id] = slotPlayers[other];
                        break;
                    }
                }
                if (slotPlayers[id] == null) {
                    missing++;
                }
            } else {
                releaseSound(id);
                for (int other = id + 1; other < 20; other++) {
                    if (channelPending[other] == id) {
                        releaseSound(other);
                    }
                }
            }
        }
        return missing;
    }

    /**
     * Opens only once. Later calls keep the existing stream along with its mark and position.
     */
    public static final void openAudioStream() {
        if (audioStream == null) {
            audioStream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath("/audio")));
            audioMark = 0;
            audioPosition = 0;
        }
    }
}
