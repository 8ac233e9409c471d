import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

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
    public static final int[] soundDataOffsets = new int[20];
    public static final Object[] slotPlayers = new Object[20];
    /**
     * -2 means not listed, -1 means the slot owns its data, and any other value is the slot whose
     * player it shares.
     */
    public static final int[] soundSources = new int[20];
    /**
     * -1 when no repeating sound is waiting for playback to resume.
     */
    public static int deferredSoundId = -1;
    private static final byte[] slotFlags = new byte[20];
    private static boolean soundOn = true;
    private static boolean soundOnBeforePause = true;
    private static int playingSoundIndex = -1;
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
    private static String resultText;
    public static final int[] sineTable = new int[513];
    public static int[] loadProgress;
    public static final byte[] dataBuffer;
    public static DataInputStream resourceStream;
    public static int resourceSetMask;
    public static int loadIndex;
    public static int streamOffset;
    public static int[] checkIds;
    private static boolean stringsChecked;
    private static boolean imagesChecked;
    private static boolean soundsChecked;
    private static boolean outfitsChecked;
    private static long checkStartTime;
    private static boolean checkStarted;
    private static boolean forceCheck;
    private static byte[][] outfitData;
    private static byte[][] outfitInfo;
    private static byte[][] paletteData;
    private static Image[] imageCache;
    private static byte[] outfitFlags;
    private static int outfitCount;
    private static boolean readingPalette;
    private static byte[] imageData;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean allowImageReuse;
    private static byte[][] glyphWidths;
    private static short[][] glyphRanges;
    private static byte[][] glyphOffsets;
    private static short[][] glyphOffsetRanges;
    private static byte[][] fontInfo;
    private static byte[][] fontExtraData;
    private static short[][] fontExtraRanges;
    private static Font[] fonts;
    public static String fontPreviewText;
    public static int fontPreviewIndex;
    private static int keyCodeBuffer;
    private static long heldKeys;
    private static long releasedHeldKeys;
    private static long pressedKeys;
    private static long pressedNegativeKeys;
    private static long releasedPressedKeys;
    private static long releasedNegativeKeys;
    private static int lastKeyPressTime;
    private static int lastKeyReleaseTime;
    private static int lastKeyPressTick;
    public static int[][] dbTables;
    public static int[] tableColumnCounts;
    private static byte[] pngBuffer;
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    private static String languageList;
    private static final Screen[] textBoxSlots;
    static short[] lineLengths;
    private static char styleChar;
    private static int maxLineWidth;
    public static int[] crcTable;
    private static int adlerSeed;
    private static int adlerA;
    private static int adlerB;
    public static int soundSetting;
    public static int controlMode;
    public static int languageChoice;
    public static int textPageChoice;
    public static int currentLevelId;
    private static Thread[] threads;
    public static final String[] languageTable;
    public static Image[] splashImages;
    private static int splashStage;
    private static int splashTime;
    private static int pauseCount;
    public static int currentTick;
    public static volatile int gameState;
    private static boolean pauseLocked;
    public static volatile boolean loaded;
    public static boolean firstInit;
    private static byte[][] sceneItemMasks;
    private static int[] sceneCursor;
    private static final Clock clock;
    private static int sceneId;
    private static int queuedKey;
    private static int[] softKeyTargets;
    private static int[] itemQueue;
    private static int queueCount;
    private static int sceneStartTime;
    private static int sceneDeadline;
    private static int frameTime;
    private static boolean redrawNeeded;
    private static boolean redrawPending;
    private static boolean redrawNow;
    private static Screen overlay;
    private static int cursorMin;
    private static int cursorMax;
    private static boolean enterDone;
    private static boolean leaveDone;
    private static boolean renderedOnce;
    private static boolean sceneBusy;
    private static int lastOverlayId;
    private static int[] sceneBackLinks;
    public static int moveBaseX;
    public static int moveBaseY;
    public static int moveDX;
    public static int moveDY;
    public static int lastMoveDX;
    public static int lastMoveDY;
    public static int targetTileX;
    public static int targetTileY;
    public static int targetX;
    public static int targetY;
    public static int spriteId;
    public static int spriteFrameCount;
    public static int spriteDirectionCount;
    public static int spriteFrameTicks;
    public static int mapColumns;
    public static int mapRows;
    public static Image mapImage;
    public static Graphics mapGraphics;
    public static int drawnLeftColumn;
    public static int drawnTopRow;
    public static boolean mapDirty;
    public static boolean fullRedraw;
    public static boolean regionRedrawPending;
    public static int regionLeft;
    public static int regionTop;
    public static int regionRight;
    public static int regionBottom;
    public static byte[] baseTileData;
    public static byte[] objectTileData;
    public static final int baseWidth;
    public static final int baseHeight;
    public static final int baseWakeRange;
    public static StringBuffer stringBuilder;
    public static final StringBuffer numberBuilder;
    public static int lastEffectSoundFrame;
    public static int effectSoundWait;
    public static boolean soundPaused;
    public static boolean demoMode;
    public static boolean demoFinished;
    public static boolean gameUrlRequested;
    public static byte savedSoundLevel;
    public static byte levelCount;
    public static byte worldCount;
    public static byte episodeCount;
    public static byte[] levelTable;
    public static byte[] worldSizes;
    public static byte[] episodeSizes;
    public static byte[] episodeFirstLevels;
    public static int[] episodeRequirements;
    public static int playerTeam;
    public static int playerUnit;
    public static int enemiesLeft;
    public static final byte[] squadStates;
    public static final byte[] squadKinds;
    public static final byte[] squadHeads;
    public static final int[] squadHomeX;
    public static final int[] squadHomeY;
    public static final int[] squadGoalX;
    public static final int[] squadGoalY;
    public static final byte[] squadSizes;
    public static final int[] squadTails;
    public static final int[] squadFlags;
    public static final int[] squadFlagTimes;
    public static final int[] squadHeadings;
    public static final int[] squadAnglesToPlayer;
    public static final int[] linkStates;
    public static final byte[] linkSquads;
    public static final int[] linkFormationSlots;
    public static final int[] nextLinks;
    public static final int[] prevLinks;
    public static final int[] linkAngles;
    public static final int[] linkTurnTimes;
    public static final int[] linkStepX;
    public static final int[] linkStepY;
    public static final byte[] linkTileCodes;
    public static final int[] linkFlags;
    public static final int[] linkFlagTimes;
    public static final int[] forcedWalkTimers;
    public static final int[] swerveTimers;
    public static final int[] lastBlockedTimes;
    public static final int[] linkHeights;
    public static final int[] knockFromX;
    public static final int[] knockFromY;
    public static final int[] knockToX;
    public static final int[] knockToY;
    public static final byte[] itemTypes;
    public static final int[] itemSprites;
    public static final int[] drawOrder;
    public static final int[] entityX;
    public static final int[] entityY;
    public static int aimOffsetX;
    public static int aimOffsetY;
    public static int levelEndReason;
    public static int disabledTileMask;
    public static int holdDamageRate;
    public static int[] kindWeights;
    public static int viewAngle;
    public static int coneLeftX;
    public static int coneLeftY;
    public static int coneRightX;
    public static int coneRightY;
    public static int enemySightedTime;
    public static int health;
    public static int levelIndex;
    public static boolean playerHeld;
    public static int holdWeightSum;
    public static boolean levelOver;
    public static boolean playerKnocked;
    public static int pendingEvent;
    public static int killEventCount;
    public static int killEventIndex;
    public static final int[] killEventTimes;
    public static int maxHealth;
    public static int enemiesDestroyed;
    public static int unitsLost;
    public static int pickupsCollected;
    public static String pickupsText;
    public static int pickupsRequired;
    public static boolean cheatsEnabled;
    public static boolean cheatUsed;
    public static boolean cheatFlagA;
    public static boolean cheatFlagB;
    public static boolean spawnEnemies;
    public static boolean playerInvulnerable;
    public static boolean skipMessages;
    public static byte cheatMode;
    public static boolean doubleSpeed;
    public static byte[] effectKinds;
    public static int[] effectStarts;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectParams;
    public static int[] effectTimes;
    public static int randomSeed;
    public static int currentKeys;
    public static int previousKeys;
    public static int moveStartTime;
    public static final int[] triangularNumbers;
    public static final int[] triangularRows;
    public static boolean lineCrossesCover;
    public static boolean lineBlocked;
    public static boolean moveFailed;
    public static int seenEnemyX;
    public static int seenEnemyY;
    public static boolean fastMode;
    public static int recentEventFrame;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraLock;
    public static int shakeX;
    public static int shakeY;
    public static byte savedControlMode;
    public static int turnDirection;
    public static int squadMarkerX;
    public static int squadMarkerY;
    public static final byte[] killScores;
    public static int score;
    public static char[] scoreChars;
    public static int scoreChangeTime;
    public static int[] bestScores;
    public static int starRating;
    public static int threeStarScore;
    public static int twoStarScore;
    public static int oneStarScore;
    public static byte comboBonus;
    public static int comboTimer;
    public static int shownBestScore;
    public static int energyLevel;
    public static String shownBestText;
    public static int levelStartScore;
    public static int strikeX;
    public static int strikeY;
    public static int strikeStartTick;
    public static boolean strikeBoosted;
    public static int flaggedSquadKills;
    public static String strikesText;
    public static int strikesLeft;
    public static int strikesOverride;
    public static int gameTick;
    public static int frameCounter;
    public static boolean levelComplete;
    public static int currentLevel;
    public static int completedEpisodes;
    public static int musicTheme;
    public static boolean levelAttempted;
    public static int lastPlayedLevel;
    public static int lastPlayedEpisode;
    public static int newlyUnlocked;
    public static boolean advancedLevel;
    public static boolean showOpeningLetterbox;
    public static boolean bonusUnlocked;
    public static String unlockMessage;
    public static int wakeRange;
    public static int activeRange;
    public static int messageId;
    public static boolean cameraFrozen;
    public static int dragSlot;
    public static boolean blinkOn;
    public static final int strikeOffsetY;
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;
    public static int viewWorldWidth;
    public static int viewWorldHeight;
    public static int viewTop;
    public static int viewBottom;
    public static int viewLeft;
    public static int viewRight;
    public static int aimTipX;
    public static int aimTipY;
    public static boolean playerHidden;
    public static int[] gradientColors;
    public static int gradientSteps;
    public static int gradientFrom;
    public static int gradientTo;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static int previousCursor;
    public static int cursorDelta;
    public static int cursorMoveTime;
    public static int cursorAnimDuration;
    public static int initialCursor;
    public static int initialItemCount;
    public static int storedCursor;
    public static int markedCursor;
    public static int markedItemCount;
    public static boolean hintShown;
    public static boolean alignOnce;
    public static int stateActionCount;
    public static boolean scoreDirty;
    public static boolean strikesDirty;
    public static boolean pickupsDirty;
    public static String freeContentLabel;
    public static String freeContentUrl;
    public static boolean freeContentEnabled;
    private static boolean freeContentOpened;
    private static boolean linkOpened;
    public static boolean linkEnabled;
    public static String linkLabel;
    public static String linkUrl;
    public static int animationTick;
    public static byte[] cellOrder;
    public static int stateTimer;
    private static int pendingFlagBits;
    public static int pendingEffects;
    public static boolean resumeWaiting;
    public static boolean pauseWaiting;
    public static boolean levelIndexLoaded;
    // Set at start-up when no saved language was found, so the player is asked for one.
    private static boolean askLanguage;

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
        loadProgress = new int[2];
        dataBuffer = new byte[18054];
        checkStarted = false;
        outfitData = new byte[56][];
        fontInfo = new byte[3][];
        fonts = new Font[3];
        fontPreviewIndex = -1;
        keyCodeBuffer = -1;
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keyCodeList = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        pngBuffer = new byte[18393];
        textBoxSlots = new Screen[4];
        lineLengths = new short[20];
        threads = new Thread[4];
        languageTable = new String[5];
        pauseCount = 0;
        gameState = 0;
        firstInit = true;
        sceneItemMasks = new byte[73][9];
        sceneCursor = new int[73];
        clock = new Clock(null);
        sceneId = 0;
        queuedKey = -1;
        softKeyTargets = new int[6];
        itemQueue = new int[16];
        // Starts at the largest int, so the first distance compared is never larger.
        sceneDeadline = Integer.MAX_VALUE;
        sceneBusy = false;
        lastOverlayId = -128;
        sceneBackLinks = new int[73];
        byte[] spacingTable = {0, 0, 10, 4, 4, 6, 8, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 4, 0, 12, 12, 6, 6, 6, 6, 0, 12, 10, 10, 6, 6,
                6};
        baseTileData = new byte[986];
        objectTileData = new byte[986];
        baseWidth = toScreenX(174);
        baseHeight = toScreenX(181);
        baseWakeRange = max(baseWidth / 2 + 98304, baseHeight / 2 + 98304);
        stringBuilder = new StringBuffer(1000);
        numberBuilder = new StringBuffer(1000);
        squadStates = new byte[16];
        squadKinds = new byte[16];
        squadHeads = new byte[16];
        squadHomeX = new int[16];
        squadHomeY = new int[16];
        squadGoalX = new int[16];
        squadGoalY = new int[16];
        squadSizes = new byte[16];
        squadTails = new int[16];
        squadFlags = new int[16];
        squadFlagTimes = new int[16];
        squadHeadings = new int[16];
        squadAnglesToPlayer = new int[16];
        linkStates = new int[16];
        linkSquads = new byte[16];
        linkFormationSlots = new int[16];
        nextLinks = new int[16];
        prevLinks = new int[16];
        linkAngles = new int[16];
        linkTurnTimes = new int[16];
        linkStepX = new int[16];
        linkStepY = new int[16];
        linkTileCodes = new byte[16];
        linkFlags = new int[16];
        linkFlagTimes = new int[16];
        forcedWalkTimers = new int[16];
        swerveTimers = new int[16];
        lastBlockedTimes = new int[16];
        linkHeights = new int[16];
        knockFromX = new int[16];
        knockFromY = new int[16];
        knockToX = new int[16];
        knockToY = new int[16];
        itemTypes = new byte[8];
        itemSprites = new int[8];
        drawOrder = new int[24];
        entityX = new int[24];
        entityY = new int[24];
        killEventTimes = new int[11];
        effectKinds = new byte[5];
        effectStarts = new int[5];
        effectX = new int[5];
        effectY = new int[5];
        effectParams = new int[5];
        effectTimes = new int[5];
        int[] rankNumbers = {1, 2, 3, 4, 5};
        // Triangular numbers n(n + 1) / 2 for n from 0 to 4.
        triangularNumbers = new int[]{0, 1, 3, 6, 10};
        // For each index 0 to 14, this gives the row r with triangularNumbers[r] ≤ index <
        // triangularNumbers[r + 1]. Index 7 is in row 3, since 6 ≤ 7 < 10.
        triangularRows = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        killScores = new byte[]{5, 25, 100, 10, -100};
        scoreChars = new char[6];
        energyLevel = Integer.MIN_VALUE;
        strikeOffsetY = toScreenX(-9);
        cursorAnimDuration = 200;
        alignOnce = false;
        resumeWaiting = true;
        pauseWaiting = true;
    }

    /**
     * Unknown names are ignored. A null name throws NullPointerException.
     */
    public static void resetRecord(String name) {
        if (name.equals("la")) {
            resetLanguageIndex();
            return;
        }
        if (name.equals("gd")) {
            resetTurnState();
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
            return writeLanguageIndex(data, offset);
        }
        if (name.equals("gd")) {
            return readStateSection(data, offset);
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
            return readLanguageIndex(data, offset);
        }
        if (name.equals("gd")) {
            return readStateHeader(data, offset);
        }
        if (name.equals("swcwgf")) {
            return readProgress(data, offset);
        }
        return 0;
    }

    public final void resetGame() {
        soundPaused = true;
        playerUnit = -1;
        levelIndexLoaded = false;
        spawnEnemies = true;
        cursorAnimDuration = 200;
        resetAllState();
        readCheatProperty();
        clearEffects();
        closeMessage();
        resetSession();
        advancedLevel = false;
        hintShown = false;
        bonusUnlocked = false;
        // A new array is made on each call, so any reference kept to the old one keeps its old
        // values.
        kindWeights = new int[4];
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
        requestRedraw(true);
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
        return drawString(font, text, x, y, anchor);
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
        if (isBusy()) {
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
                requestRedraw(true);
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

    public static final void stopPlayerOnExit() {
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
        deferredSoundId = -1;
        playingSoundIndex = -1;
    }

    public static final void selectSound(int id) {
        // Ids without a cached sound are ignored and leave the current sound playing.
        if (getSlotPlayer(id) == null) {
            return;
        }
        if (isPlayable(id)) {
            if (isPlaying(id)) {
                return;
            }
            // If the current sound shares a player with id and is still playing, only the index
            // switches and the player is not restarted.
            if (playingSoundIndex != -1 && slotPlayers[id] == slotPlayers[playingSoundIndex] && isPlaying(playingSoundIndex)
                    && isPlayable(playingSoundIndex)) {
                playingSoundIndex = id;
                return;
            }
        }
        clearPending();
        // While playback is deferred nothing starts. A repeating sound is remembered in
        // deferredSoundId, and a one-shot sound is dropped.
        if (playbackDeferred) {
            if (isRepeating(id)) {
                deferredSoundId = id;
            }
            return;
        }
        // This is set before shouldPlay, so id counts as current even when no player starts.
        playingSoundIndex = id;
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
            if (enabled && getSoundLevel() == 0) {
                soundLevel = 1;
            }
            soundOn = enabled;
            applySoundSwitch();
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
            applySoundSwitch();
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
            soundSources[id] = -2;
        }
        try {
            // If the resource is missing, the method returns before soundTableLoaded is set. A
            // read error, or a count above 20, ends the loop through the catch, and the flag is
            // still set.
            InputStream in = instance.getClass().getResourceAsStream(passThrough("/audio"));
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
                    soundDataOffsets[id] = pos;
                    if (source == -1) {
                        int length = stream.readUnsignedShort();
                        stream.skipBytes(length);
                        pos += 2 + length;
                    } else {
                        // This copies the reference the source slot holds at this moment.
                        slotPlayers[id] = slotPlayers[source];
                    }
                    soundSources[id] = source;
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
            if (hasPendingLoad(id)) {
                for (int other = id + 1; other < 20; other++) {
                    if (soundSources[other] == id && slotPlayers[other] != null) {
                        slotPlayers[id] = slotPlayers[other];
                        break;
                    }
                }
                if (slotPlayers[id] == null) {
                    missing++;
                }
            } else {
                clearSlotPlayer(id);
                for (int other = id + 1; other < 20; other++) {
                    if (soundSources[other] == id) {
                        clearSlotPlayer(other);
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
        if (resourceStream == null) {
            resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(passThrough("/audio")));
            streamOffset = 0;
            loadIndex = 0;
        }
    }

    /**
     * Loads at most one sound slot per call so loading can be spread across frames. Entries must
     * be read in ascending offset order, because the stream only moves forward. streamOffset holds
     * the current stream position. For example, an entry at offset 100 with length 30 leaves the
     * position at 132.
     */
    public static final boolean advanceLoad() {
		if (loadIndex < 20)
			try {
				if (hasPendingLoad(loadIndex))
					if (slotPlayers[loadIndex] == null) {
						resourceStream.skipBytes(soundDataOffsets[loadIndex] - streamOffset);
						int elementLen = resourceStream.readUnsignedShort();
						slotPlayers[loadIndex] = readBytes(resourceStream, elementLen);
						streamOffset = soundDataOffsets[loadIndex] + 2 + elementLen;
						loadProgress[1]++;
					}
				loadIndex++;
			} catch (Exception exception) {
			}
		// After the last slot: dropping runs only on slots that own their data and are outside the
		// mask, while aliases copy their source. Sources always sit at a lower index than their
		// aliases, so a copy reads the source before the walk reaches it. The extra loadProgress
		// step counts this finishing pass.
		if (loadIndex == 20) {
			closeStream();
			for (int i = 19; i >= 0; i--) {
				if ((getTableValue(7, i, 0) & resourceSetMask) == 0) {
					if (soundSources[i] == -1) {
						clearSlotPlayer(i);
					}
				} else if (soundSources[i] >= 0) {
					slotPlayers[i] = slotPlayers[soundSources[i]];
				}
			}
			loadProgress[1]++;
			return true;
		} else {
			return false;
		}
	}

	public static final Object getSlotPlayer(int i) {
		return slotPlayers[i];
	}

	public static final void clearSlotPlayer(int i) {
		slotPlayers[i] = null;
	}

	public static final void suspendSound() {
		if (!soundTableLoaded && playingSoundIndex == -1) {
			playbackDeferred = true;
			return;
		}
		int index = playingSoundIndex;
		Object p = targetPlayer;
		clearPending();
		releasePlayer(index, p);
		if (index != -1)
			deferredSoundId = index;
		playbackDeferred = true;
	}

	public static final void resumeSound() {
		if (!soundTableLoaded) {
			playbackDeferred = false;
			return;
		}
		if (!playbackDeferred) {
			suspendSound();
		}
		instance.loadAudio();
		playbackDeferred = false;
		if (deferredSoundId != -1)
			selectSound(deferredSoundId);
		deferredSoundId = -1;
	}

	public static final void applySoundSwitch()
	{
		if (playingSoundIndex == -1) {
			return;
		}
		boolean shouldPlay = shouldPlay(playingSoundIndex);
		if (shouldPlay)
		{
			if (isRepeating(playingSoundIndex)) {
				int index = playingSoundIndex;
				clearPending();
				selectSound(index);
			}
			return;
		}
		if (targetPlayer == null) {
			return;
		}
		stopPlayer(targetPlayer);
		targetPlayer = null;
	}

	/**
	 * A slot needs reading only if it owns its data (soundSources -1) and either it or one of its
	 * aliases is in the current mask. Aliases always point to a lower index, so only later slots
	 * are scanned.
	 */
	private static boolean hasPendingLoad(int i) {
		if (soundSources[i] == -1) {
			if ((getTableValue(7, i, 0) & resourceSetMask) != 0) {
				return true;
			}

			// check indexes after i
			for (int j = i + 1; j < 20; j++) {
				if (soundSources[j] == i
						&& (getTableValue(7, j, 0) & resourceSetMask) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Close the shared data stream if it is open
	 */
	private static void closeStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
		}
	}

	private static final boolean isPlaying(int i) {
		if (playingSoundIndex == i && targetPlayer != null) {
			if (isRepeating(i)) {
				return true;
			} else if (isPlayerStarted(targetPlayer)) {
				return true;
			}
		}
		return false;
	}

	private static final boolean shouldPlay(int i) {
		if (!isSoundActive()) {
			return false;
		}
		if (isPlayable(i)) {
			return soundOn;
		}
		return soundOnBeforePause;
	}

	public static void initSoundTable() {
		loadSoundTable();		
	}

	/**
	 * @param len number of bytes to read
	 */
	public static Object readBytes(DataInputStream is, int len) 
	{
		try
		{
			byte[] entry = new byte[len];
			readFullyInto(is, entry, 0, len);
			return entry;
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Create and start a MIDI player for the cached sound data
	 *
	 * @param soundDataI
	 *            Sound data index
	 */
	public final Object startPlayer(int soundDataI) {
		Player i;
		if ((i = createPlayer(soundDataI)) != null) {
			try {
				i.start();
			} catch (Exception e) {
			}
		}
		return i;
	}

	public static void stopPlayer(Object p) {
		Player i = (Player) p;
		try {
			i.stop();
			i.deallocate();
			i.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the owning slot and every alias of it, then closes the player.
	 */
	public static void releasePlayer(int i, Object p) {

		if (i != -1) {

			int i2 = soundSources[i];

			i2 = i2 == -1 ? i : i2;

			clearSlotPlayer(i2);

			for (int i3 = i2 + 1; i3 < 20; i3++)
				if (soundSources[i3] == i2)
					clearSlotPlayer(i3);
		}

		if (p != null) {
			try {
				((Player) p).close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Prepare sound data for playing (by deferredSoundId). Load data from the audio
	 * resource, set deferredSoundId to -1 if the sound does not repeat
	 */
	public final void loadAudio() {
		// If there is no sound to prepare -> exit
		if (deferredSoundId == -1) {
			return;
		}
		DataInputStream dis = null;
		try {
			// Resource missing -> exit
			InputStream is;
			if ((is = instance.getClass().getResourceAsStream(passThrough("/audio"))) == null) {
				return;
			}
			dis = new DataInputStream(is);
			// Index of the item to load
			int i = soundSources[deferredSoundId];
			i = i == -1 ? deferredSoundId : i;
			// Skip to the entry offset
			dis.skipBytes(soundDataOffsets[i]);
			// Read data
			slotPlayers[i] = readBytes(dis, dis
					.readUnsignedShort());
			// Update shared slots
			for (int i2 = 19; i2 > i; i2--) {
				if (soundSources[i2] == i) {
					if ((getTableValue(7, i2, 0) & resourceSetMask) != 0) {
						slotPlayers[i2] = slotPlayers[i];
					}
				}
			}
			if ((getTableValue(7, i, 0) & resourceSetMask) == 0) {
				clearSlotPlayer(i);
			}
			dis.close();
		} catch (Exception ignored) {
		}
		if (deferredSoundId != -1 && !isRepeating(deferredSoundId)) {
			deferredSoundId = -1;
		}
	}

	public static boolean isPlayerStarted(Object p) {
		// True only while the player is running.
		if (((Player) p).getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		if ("deviceAvailable".equals(event)) {
			applySoundSwitch();
		} else if ("deviceUnavailable".equals(event)) {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			applySoundSwitch();
		}
	}

	/**
	 * Create a MIDI player for the cached sound data
	 *
	 * @param soundIndex
	 *            Sound data index
	 */
	private final Player createPlayer(int soundIndex) {
		Player player2 = null;
		try {
			byte[] idata = (byte[]) getSlotPlayer(soundIndex);
			ByteArrayInputStream i;
			player2 = Manager.createPlayer(i = new ByteArrayInputStream(idata), "audio/midi");
			i.close();
			setLooping(player2, isRepeating(soundIndex));
			player2.setMediaTime(0L);
		} catch (Exception s) {
		}
		return player2;
	}

	private static void setLooping(Player player2, boolean b) {
		// A loop count of -1 repeats until stopped.
		player2.setLoopCount(b ? -1 : 1);
		
	}

	/**
	 * Get strings by index
	 * @param index
	 * @return the string, or null for a negative index
	 */
	public static final String getString(int index) {
		if (index < 0)
			return null;
		return texts[index];
	}

	/**
	 * Slots from 63 up map to localized strings starting at 1, so slot 63 gives 1. Lower slots
	 * read labels from 37, so slot 0 gives labels[37].
	 */
	public static final String getStringAt(int slot) {
		if (slot >= 63)
			return getLocalizedString(1 + slot - 63);
		return texts[37 + slot];
	}	

	public static final void indexStrings() {

		DataInputStream dis = null;
		try {
			dis = new DataInputStream(instance.getClass().getResourceAsStream("/swcw"
					+ getLanguageCode()));

			dis.readUnsignedByte();
			dis.readUnsignedByte();
			dis.readUnsignedByte();

			int elementCount = dis.readUnsignedShort();
			// Entry offsets start after a 3-byte header and a 2-byte count, so the first id sits
			// at 5. Each entry is an id (2 bytes), a length (2 bytes) and the payload.
			// textOffsets stores the offset of the length field: 7 for the first entry, then 9 +
			// len for the next id. Real offsets are at least 7, so 0 means "not present".
			int i3 = 5;
			int i4;
			for (i4 = 0; i4 < elementCount; i4++) {
				// Index of the item
				i3 += 2;
				int id = dis.readUnsignedShort();
				textOffsets[id] = i3;
				// Item length
				i3 += 2;
				int len = dis.readUnsignedShort();
				// Skip that amount
				dis.skipBytes(len);
				// Shift num
				i3 += len;
			}

			dis.close();
		} catch (Exception ignore) {
		}
	}

	/**
	 * Counts strings that still have to be loaded for the current mask. As a side effect, it drops
	 * every string outside the mask.
	 */
	public static final int countLoadedStrings() {
		int count = 0;
		for (int i = 0; i < 146; i++) {
			if ((getTableValue(5, i, 0) & resourceSetMask) != 0) {
				if (texts[i] == null && textOffsets[i] != 0) {
					count++;
				}
			} else {
				texts[i] = null;
			}
		}
		return count;
	}

	public static final void openStringFile() {
		if (resourceStream == null) {
			resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/swcw"
					+ getLanguageCode()));
			streamOffset = 0;
			loadIndex = -1;
			advanceIndex();
		}
	}

	/**
	 * Loads at most one missing string per call and skips strings that are already set. The new
	 * position assumes readUTF consumed exactly the elementLen payload bytes.
	 */
	public static final boolean loadStringsStep() {
		boolean flag = false;
		while (loadIndex < 146 && !flag) {
			try {
				resourceStream.skipBytes(textOffsets[loadIndex] - streamOffset);
				int elementLen = resourceStream.readUnsignedShort();
				if (texts[loadIndex] == null) {
					texts[loadIndex] = resourceStream.readUTF();
					loadProgress[1]++;
					flag = true;
				} else {
					resourceStream.skipBytes(elementLen);
				}
				streamOffset = textOffsets[loadIndex] + 2 + elementLen;
				advanceIndex();
			} catch (Exception exception) {
			}
		}
		if (loadIndex == 146) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
			return true;
		}
		return false;
	}

	/**
	 * Each call toggles the report: a shown report is cleared. Otherwise, resourceSetMask -1 sets every
	 * mask bit, so all strings are loaded synchronously and checked. The previous mask is then
	 * restored, which unloads the extra strings again.
	 */
	public static final void buildCheckReport() {
		if (resultText != null)
		{
			resultText = null;
			requestRedraw(true);
			return;
		}
		int tmpScene = resourceSetMask;
		resourceSetMask = -1;
		countLoadedStrings();
		openStringFile();
		while (!loadStringsStep());

		StringBuffer report = new StringBuffer();
		StringBuffer line = new StringBuffer();
		try {
			DataInputStream dis = new DataInputStream(instance.getClass()
					.getResourceAsStream(passThrough("/$check")));
			// A record is an id and a slot count; each slot holds type, limits index, font index
			// and, if the type is nonzero, one more byte. An id of -1 ends the list. The report
			// reads like "12=0:3,1:5; 40=2:6".
			for (short id = dis.readShort(); id != -1; id = dis.readShort()) {
				byte nSlots = dis.readByte();
				line.setLength(0);
				for (int j = 0; j < nSlots; j++) {
					byte slotType = dis.readByte();
					int limitsIndex = dis.readUnsignedByte();
					byte fontIndex = dis.readByte();

					if (slotType != 0) {
					    dis.readByte();
				    }
					String line2 = getString(id);
					int val = 0;
					if (line2 != null
							&& (val = classifyLine(line2, fontIndex, fontIndex,
									limitsIndex, slotType != 0, slotType == 2)) != 0) {
						if (line.length() != 0)
							line.append(",");
						line.append(j);
						line.append(":");

						line.append(val);
					}
				}

				if (line.length() != 0)
				{
					if (report.length() != 0)
						report.append("; ");
					report.append(id);
					report.append("=");

					report.append(line);
				}
			}
			dis.close();
			System.gc();
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}

		resourceSetMask = tmpScene;
		countLoadedStrings();
		openStringFile();
		while (!loadStringsStep());

		resultText = report.toString();
	}

	/**
	 * An empty report fills the top half with green; any findings fill the whole screen with red
	 * and list them as wrapped lines.
	 */
	public static final void drawReport(Graphics graphics, int width, int height) {

		if (resultText == null)
			return;

		if (resultText.length() > 0) {

			setColor(graphics, 0x00ff0000);
			fillRect(graphics, 0, 0, width, height);

			setColor(graphics, 0x00ffffff);

			int i = 0, length = resultText.length(), j = 0;
			Font font = graphics.getFont();
			int fontHeight = font.getHeight();
			while (i < length) {
				int num = measureLine(font, width, resultText, i);
				graphics.drawSubstring(resultText, i, num, 0, j * fontHeight, 0);
				i += num;
				j++;
			}
		} else {
			setColor(graphics, 0x0000ff00);
			fillRect(graphics, 0, 0, width, height >> 1);
		}

	}

	/**
	 * Returns how many characters of text, starting at index1, fit into width,
	 * breaking at spaces
	 */
	private static int measureLine(Font font, int width, String text, int index1) {
		// The counted length includes the breaking space. Text with no space is returned whole,
		// even if it is too wide.
		int len = text.length();
		int last = len - index1;
		int i = text.indexOf(32, index1);
		if (i < 0)
			return last;
		// A first word wider than the line still gets a line of its own.
		last = i - index1 + 1;
		while (font.substringWidth(text, index1, i - index1) < width && i < len) {
			last = i - index1 + 1;
			i = text.indexOf(32, i + 1);
			if (i < 0) {
				i = len;
				if (font.substringWidth(text, index1, i - index1) < width) {
					return len - index1;
				}
			}
		}
		return last;
	}

	private static void advanceIndex() {
		for (loadIndex++; loadIndex < 146; loadIndex++)
			if ((getTableValue(5, loadIndex, 0) & resourceSetMask) != 0
					&& textOffsets[loadIndex] != 0)
				break;
	}

	/**
	 * Result codes: 0 ok, 2 missing glyph, 3 line broken at an unbreakable character, 4 dialog
	 * metric too large, 5 too wide or too high, 6 too many lines. The low 16 bits of the limits
	 * are textHeight and the next 16 are dialogHeight. A zero limit disables the matching height
	 * check.
	 */
	private static final int classifyLine(String s, int font,
			int altFont, int limitsIndex, boolean isDialog,
			boolean isComplexDialog) {

		long l = PackedValues.getLimits(limitsIndex);

		int textHeight = (int) l & 0xFFFF;
		int dialogHeight = (int) (l >> 16) & 0xFFFF;

		if (fontType(font) == 1 && hasMissingGlyph(s, font))
			return 2;
		if (fontType(altFont) == 1 && hasMissingGlyph(s, altFont))
			return 2;

		if (isDialog)
		{
			if (!isComplexDialog)
			{			
				int textWidth = layoutLines(dialogHeight, textHeight, s, font, altFont);
				if (textWidth >  textHeight) return 5;
			}
			int error = checkWrap(s, dialogHeight, font, altFont, isComplexDialog);
			if (error != 0) { return error; }

			int fontHeight = fontHeight(s.indexOf("{h}") >= 0 ? font : altFont);

			if (fontHeight > textHeight && textHeight > 0)
				return 5;

		} else {

			int dialogMetric = textWidth(altFont, s);

			if (dialogMetric > dialogHeight && dialogHeight > 0) {
				return 4;
			} 
			else if (fontHeight(altFont) > textHeight && textHeight > 0)
			{
				return 5;
			}


		}
		return 0;
	}

	/**
	 * Every line except the last must end in a space, soft hyphen, '-' or '|'. A zero-width
	 * segment ends the loop, so it cannot spin forever.
	 */
	private static final int checkWrap(String s, int gui_box_width, int id, int idB, boolean isWrappable) {

		int start = 0;
		int linesCount = 0;
		int length = s.length();
		int width, end;

		for (int prevEnd = -1; start < length; start += width) {
			end = resolveStyle(prevEnd, s, start, id, idB);
			prevEnd = end;
			width = fitLine(end, gui_box_width, s, start);

			if (width == 0) {
				break;
				}

			linesCount++;
			if (start + width < length) {
				char c = s.charAt(start + width - 1);

				if (c != ' ' && c != '\u00ad' && c != '-' && c != '|') {
					return 3;
				}
			}
		}

		// Allows up to 156 lines when wrappable, otherwise 20.
		if (isWrappable && linesCount > 156 || !isWrappable
				&& linesCount > 20)
			return 6;

		return 0;
	}

	/**
	 * Return Math.sign(x)
	 *
	 * @param x
	 * @return
	 */
	public static final int sign(int x) {
		if (x == 0) {
			return 0;
		} else {
			if (x < 0) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	public static final int abs(int x) {
		return x < 0 ? -x : x;
	}

	public static final int max(int a, int b) {
		return a > b ? a : b;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int clamp(int value, int low, int high) {
		if (value < low) {
			return low;
		}
		if (value > high) {
			return high;
		}
		return value;
	}

	/**
	 * Integer square root of an unsigned 64-bit value
	 */
	public static final int isqrt(long n) {
		long rem0 = 0;
		long a = n;
		long rem = 0;
		long root = 0;
		for (int i = 0; i < 32; i++) {
			root <<= 1;
			rem = ((rem << 2) + (a >>> 62));
			a <<= 2;
			rem0 = ((root << 1) + 1);
			if ((rem0 <= rem)) {
				rem -= rem0;
				root++;
			}
		}
		return (int) root;
	}

	/**
	 * Fixed-point trigonometry; angles use 512 steps per full turn
	 */
	public static final int cosMul(int x, int scale) {
		return sinMul(x + 128, scale);
	}

	/**
	 * The index wraps to 0..511. The product with scale is shifted back from 16.16. cosMul adds
	 * 128, a quarter turn, so angle 128 with entry 65536 returns scale.
	 */
	public static final int sinMul(int x, int scale) {
		return (int) ((long) sineTable[x & 0x1FF] * scale >> 16);
	}

	/**
	 * Random value returns an integer, values have the range of 0 - (max - 1)
	 *
	 * @param max
	 *            the range of random values
	 * @return an integer, values have the range of 0 - (max - 1)
	 */
	public static final int randomMod(int max) {
		return abs(Clock.nextInt()) % max;
	}

	/**
	 * Translating an integer as a decimal number of a type char Array.
	 *
	 * @param result
	 *            array
	 * @param value
	 *            Integers as decimal numbers
	 * @return Number of digits
	 */
	public static final int formatInt(char result[], int value) {
		// Fills the whole array right-aligned with leading zeros and drops digits that do not fit.
		// A width of 4 with 42 gives "0042" and returns 2; a width of 3 with 12345 gives "345" and
		// returns 3. Zero returns 1.
		int len = 0;
		for (int j = result.length - 1; j >= 0; j--) {
			if (value > 0) {
				len++;
			}
			result[j] = (char) ('0' + (value % 10));
			value /= 10;
		}
		return max(1, len);
	}

	/**
	 * Replaces every "{n}" marker whose number equals slots with slotValue
	 *
	 * @param string1
	 *            String
	 * @param slots
	 *            Number of the marker to replace
	 * @param slotValue
	 *            Replacement text
	 */
	public static final void replacePlaceholder(StringBuffer string1, int slots,
                                                String slotValue) {
		for (int j = 0; j < string1.length(); j++) {
			char sym = string1.charAt(j);
			if (sym == '{') {
				int slot = 0, i;
				// A marker holds at most 3 digits. "{}" counts as marker 0. The index jumps past
				// the inserted text, so it is never scanned again.
				for (i = j + 1; i < j + 5 && i < string1.length(); i++) {
					sym = string1.charAt(i);
					int v = sym - '0';
					if (v < 0 || v >= 10) {
						if (sym == '}' && slot == slots) {
							string1.delete(j, i + 1);
							string1.insert(j, slotValue);
							j += slotValue.length() - 1;
						}
						break;
					}
					slot = slot * 10 + v;
				}
			}
		}
	}

	/**
	 * Split the string using the supplied delimiter and return one part.
	 *
	 * @param string
	 *            Source string
	 * @param splitIndex
	 *            Index of the part
	 * @param delimeter
	 *            Separator
	 * @return The part, or null if there is no such part
	 */

	public static final String splitGet(String string, int splitIndex,
			char delimeter) {
		int i1 = 0;
		int len = string.length();
		// An empty string, or an index pointing past a trailing delimiter, gives null. For
		// example, "a,b,c" with index 1 gives "b".
		while (i1 < len) {
			int index2 = string.indexOf(delimeter, i1);
			if (index2 == -1) {
				index2 = len;
			}
			if (splitIndex == 0) { // достигли нужного слота
				return string.substring(i1, index2);
			}
			splitIndex--;
			i1 = index2 + 1;
		}
		return null;
	}

	public static final int bitCount(int value) {
		int count = 0;

		// The bit shifts out after 32 steps and becomes 0, which ends the loop.
		for (int bit = 1; bit != 0;  bit = bit << 1)
			if ((value & bit) != 0)
				count++;

		return count;
	}

	/**
	 * Horizontal step (-1, 0 or 1) for a direction bit mask.
	 */
	public static final int dirX(int dir) {
		// Bit 2 means right and bit 8 means left; if both are set, they cancel to 0.
		return ((dir & 2) != 0 ? 1 : 0) + ((dir & 8) != 0 ? -1 : 0);
	}

	/**
	 * Vertical step (-1, 0 or 1) for a direction bit mask.
	 */
	public static final int dirY(int dir) {
		// Bit 4 means down and bit 1 means up; if both are set, they cancel to 0.
		return ((dir & 4) != 0 ? 1 : 0) + ((dir & 1) != 0 ? -1 : 0);
	}

	public static final boolean refreshScene(int scene) {
		return refreshIfNeeded(scene, null, true, true);
	}

	public static final int getFlags() {
		return resourceSetMask;
	}
	
	public static final void markDirty() {
		forceCheck = true;
	}

	/**
	 * Reads a whole resource into the shared buffer
	 *
	 * @param resource	Resource name
	 * @return	Number of bytes read
	 */
	public static final int readResource(String resource) {
		DataInputStream dataInputStream = null;
		int length = 0;
		try {
			dataInputStream = new DataInputStream(instance.getClass()
					.getResourceAsStream(resource));
			int n;
			while (length < dataBuffer.length
					&& (n = dataInputStream.read(dataBuffer, length, dataBuffer.length - length)) > 0)
				length += n;
			dataInputStream.close();
		} catch (Exception exception) {
		}
		return length;
	}

	public static final int readSection(String resourceName,
			int sectionIndex, boolean skipHeader) {
		DataInputStream dataInputStream = null;
		int readLen = 0;
		int sectionLen = 0;
		try {
			dataInputStream = new DataInputStream(
					instance.getClass().getResourceAsStream(resourceName));
			if (skipHeader) {
				dataInputStream.skipBytes(3);
			}
			// Sections are length-prefixed, and a zero length ends the list. The result is the
			// length of the section read, or 0 if the index is past the end.
			for (sectionLen = dataInputStream.readUnsignedShort(), readLen = 0; sectionLen > 0; sectionLen = dataInputStream
					.readUnsignedShort(), readLen++) {
				if (readLen == sectionIndex) {
					dataInputStream.readFully(dataBuffer, 0, sectionLen);
					break;
				}
				dataInputStream.skipBytes(sectionLen);
			}
			dataInputStream.close();
		} catch (Exception exception) {
		}
		return sectionLen;
	}

	public static final int readFullyInto(DataInputStream is, byte[] buf,
			int start, int len) throws Exception {
		is.readFully(buf, start, len);
		return len;
	}
	
	private static final boolean arraysDiffer(int a[], int b[]) {
		// Two nulls count as equal; one null differs from any array.
		if (a == null || b == null) {
			if (a == null && b == null) {
				return false;
			} else {
				return true;
			}
		}
		if (a.length == b.length) {
			for (int i = a.length - 1; i >= 0; i--) {
				if (a[i] != b[i]) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns true only once everything for the scene is loaded and at least 1000 ms have passed
	 * since the check started. This keeps the loading screen up for at least a second. A change of
	 * scene or ids restarts the counts in loadProgress.
	 */
	private static final boolean refreshIfNeeded(int scene, int[] ids,
			boolean forceRefresh, boolean autoGC) {
		int state;
		if (isLoading()) {
			loadProgress[0] = 1;
			loadProgress[1] = 0;
			return false;
		}
		long frameTime = Clock.currentTime();
		if (!checkStarted) {
			checkStartTime = frameTime;
			state = collectFlags();
			outfitsChecked = state == 0;
			if (!outfitsChecked) {
				loadProgress[0] = state;
				loadProgress[1] = 0;
			}
			checkStarted = true;
			return false;
		}
		if (forceCheck || scene != resourceSetMask || arraysDiffer(ids, checkIds)) {
			forceCheck = false;
			resourceSetMask = scene;
			if (ids != null) {
				if (checkIds == null || checkIds.length != ids.length) {
					checkIds = new int[ids.length];
				}
				System.arraycopy(ids, 0, checkIds, 0, ids.length);
			} else {
				checkIds = null;
			}
			int state0 = 0;
			if (outfitsChecked) {
				loadProgress[0] = 0;
				loadProgress[1] = 0;
			}
			imagesChecked = (state = countPendingImages()) == 0;
			state0 += state;
			soundsChecked = (state = compactSoundSlots()) == 0;
			state0 += state;
			stringsChecked = (state = countLoadedStrings()) == 0;
			state0 += state;
			loadProgress[0] += state0;
			if (autoGC) {
				System.gc();
			}
			return false;
		}
		
		if (stringsChecked && imagesChecked && soundsChecked && outfitsChecked) {
			if (frameTime - checkStartTime >= 1000L) {
				checkStarted = false;
				return true;
			}
			return false;
		}
		
		// Steps the loaders until speed milliseconds of this frame are used up. With forceRefresh
		// false, only one step runs.
		state = frameInterval;
		while (advanceCheck() && forceRefresh) {
			long currentTime = Clock.currentTime();
			if (currentTime - frameTime >= state) {
				break;
			}
		}
		return false;
	}

	/**
	 * Runs one loader at a time, in a fixed order. Sound must finish and close resourceStream before
	 * the string loader reopens the same field; otherwise the strings would read from the audio
	 * stream.
	 */
	private static boolean advanceCheck() {
		if (!imagesChecked) {
			imagesChecked = advanceImageLoader();
			return true;
		}
		if (!soundsChecked) {
			openAudioStream();
			soundsChecked = advanceLoad();
			return true;
		}
		if (!stringsChecked) {
			openStringFile();
			stringsChecked = loadStringsStep();
			return true;
		}
		if (!outfitsChecked) {
			outfitsChecked = instance.processPendingFlags();
			return true;
		}
		return false;
	}

	public static String passThrough(String s) {
		return s;
	}

	/**
	 * 
	 * @param g
	 * Target graphics
	 * @param index
	 * Index of costume characters
	 * @param x
	 * Rendering coordinates
	 * @param y
	 * Rendering coordinates
	 */
	public static final void drawOutfit(Graphics g, int index, int x, int y) {
		drawOutfitFrame(g, index, x, y, 0);
	}

	public static final void drawOutfitFrame(Graphics g, int index, int x, int y,
			int mode) {
		drawAnimatedImage(g, index, outfitData[index], x, y, mode);
	}

	private static final boolean hasFrame(int index) {
		return outfitData[index] != null;
	}

	public static final int getFrameWidth(int animationIndex) {
		// Width and height are unsigned bytes 6 and 7; the offsets at 4 and 5 are signed.
		return outfitData[animationIndex][6] & 255;
	}

	public static final int getFrameHeight(int animationIndex) {
		return outfitData[animationIndex][7] & 255;
	}

	public static final int getOffsetX(int animationIndex) {
		return outfitData[animationIndex][4];
	}

	public static final int getOffsetY(int animationIndex) {
		return outfitData[animationIndex][5];
	}

	public static final Image getImage(int characterSlot, int n) {
		int idImage = getOutfitIndex(characterSlot, n);
		return imageCache[idImage];
	}

	public static final void loadOutfits()
	{
		DataInputStream in = null;
		try {
			java.io.InputStream is = instance.getClass().getResourceAsStream(passThrough("/outfits"));
			in = new DataInputStream(is);
			// The three skipped bytes are the file header. The outfit count follows as an unsigned
			// big-endian short.
			in.skipBytes(3);
			outfitCount = in.readUnsignedShort();
			outfitInfo = new byte[outfitCount][];
			outfitFlags = new byte[outfitCount];
			imageCache = new javax.microedition.lcdui.Image[outfitCount];

			DataInputStream din = in;

			for (int i = 0; i < outfitCount; i++) {
				byte[] b = new byte[5];
				// Bytes 2-4 come from the stream: byte 2 is passed to buildPngImage, and bytes 3-4
				// are the big-endian image key.
				readFullyInto(din, b, 2, 3);
				outfitInfo[i] = b;
			}
			int entries = din.readUnsignedShort();
			din.readByte();
			for (int i = 0, j, k; i < entries; i++) {
				byte[] head = new byte[8];
				readFullyInto(din, head, 0, 8);
				j = din.readByte() & 255;
				byte[] body = new byte[j << 2];
				readFullyInto(din, body, 0, j << 2);
				k = din.readUnsignedShort();
				byte[] tail = new byte[k << 1];
				readFullyInto(din, tail, 0, k << 1);
				// Merged record layout: 8 head bytes, count j, j*4 body bytes, big-endian k, then
				// k 2-byte outfit indices. For example, j=2 and k=3 give 9+8+2+6 = 25 bytes.
				byte[] merged = new byte[9 + (j << 2) + 2 + (k << 1)];
				outfitData[i] = merged;
				System.arraycopy(head, 0, merged, 0, 8);
				merged[8] = (byte) j;
				System.arraycopy(body, 0, merged, 9, j << 2);
				merged[9 + (j << 2)] = (byte) (k >> 8);
				merged[9 + (j << 2) + 1] = (byte) k;
				System.arraycopy(tail, 0, merged, 9 + (j << 2) + 2, k << 1);

				// Bytes 0-1 of outfitInfo (the palette index) come from the head of each entry
				// that lists the outfit. If several entries list it, the last one wins.
				for (int oi = 0, s, os = getOutfitCount(i); oi < os; oi++) {
					s = getOutfitIndex(i, oi);
					outfitInfo[s][0] = head[0];
					outfitInfo[s][1] = head[1];
				}
			}
			entries = din.readUnsignedShort();
			paletteData = new byte[entries][];

			for (int i = 0, j; i < entries; i++) {
				// Each palette stores three bytes per entry.
				byte[] b = new byte[(j = din.readUnsignedShort()) * 3];
				readFullyInto(din, b, 0, j * 3);
				paletteData[i] = b;
			}

			in.close();

		} catch (Exception ex) {
		}
	}

	/**
	 * Marks every outfit referenced by an available entry among the first 56 and drops cards no
	 * longer referenced. Returns how many marked cards still need loading, then rewinds the loader
	 * to section 0.
	 */
	public static final int countPendingImages()
	{
		int count = 0;
		for (int i = 0; i < outfitCount; i++)
			outfitFlags[i] = 0;
		for (int i = 0; i < 56; i++)
			if (isOutfitAvailable(i))
				for (int j = 0, k = getOutfitCount(i); j < k; j++) {
					int s = getOutfitIndex(i, j);
					outfitFlags[s] = 1;
				}

		for (int i = 0; i < outfitCount; i++) {
			if (outfitFlags[i] == 0) {
				imageCache[i] = null;
				continue;
			}
			if (imageCache[i] == null)
				count++;
		}
		loadIndex = 0;
		readingPalette = true;
		return count;
	}

	/**
	 * Loads at most one image per call. Returns true once every section has been visited, after
	 * closing and clearing the stream so the next pass reopens it.
	 */
	public static final boolean advanceImageLoader()
	{
		boolean isImageLoaded;
		for (isImageLoaded = false; loadIndex < outfitCount && !isImageLoaded; isImageLoaded = loadNextImage());

		if (loadIndex == outfitCount) {
			try {
				resourceStream.close();
			} catch (Exception ex) {
			}

			resourceStream = null;
			return true;
		} else {
			return false;
		}

	}

	public static byte[] passThrough(byte[] imageBytes)
	{
		return imageBytes;
	}

	private static boolean loadNextImage()
	{
		boolean loaded = false;
		try {
			if (resourceStream == null) {
				java.io.InputStream in = instance.getClass().getResourceAsStream(passThrough("/images"));
				resourceStream = new DataInputStream(in);
				resourceStream.skipBytes(5);
			}
			int imgId = getImageKey(loadIndex);
			boolean reused;
			// Images are read from one sequential stream in section order. When the key changes
			// and the previous image's w*h pixel bytes were never read (readingPalette still
			// true), they are skipped first; otherwise the next read would start inside that
			// image.
			if (loadIndex != 0 && imgId != getImageKey(loadIndex - 1)) {
				allowImageReuse = false;
				if (readingPalette) {
					int size = readImageSize();
					resourceStream.skipBytes(size);
				}
				readingPalette = true;
			}
			// 是否重用
			reused = isPrevSameImage(imgId, loadIndex);
			if (outfitFlags[loadIndex] == 1
					&& imageCache[loadIndex] == null) {
				readingPalette = false;
				imageCache[loadIndex] = readImage(reused);
				loaded = true;
			}
		} catch (Exception ex) {
		}
		// Advances even when the read throws, so a failing section is never retried and the loader
		// still reaches outfitCount.
		loadIndex++;
		return loaded;
	}

	private static boolean isExcluded(int outfitId)
	{
		if (checkIds != null) {
			for (int i = checkIds.length - 1; i >= 0; i--) {
				if (checkIds[i] == outfitId) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isOutfitAvailable(int currentOutfitIndex)
	{
		if (!hasFrame(currentOutfitIndex)) {
			return false;
		}

		// A font can be shown either because its icon bit is set in resourceSetMask or because its
		// index appears in checkIds.
		if ((resourceSetMask & getTableValue(6, currentOutfitIndex, 0)) != 0  || 
				isExcluded(currentOutfitIndex)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Walks back over earlier sections with the same key. It returns true once one of them has a
	 * loaded card, which means imageData still holds those pixels. allowImageReuse is set only
	 * after a fresh pixel read and cleared when the key changes.
	 */
	private static boolean isPrevSameImage(int i1, int j1)
	{
		if (!allowImageReuse || j1 <= 0 || i1 != getImageKey(j1 - 1)) {
			return false;
		}
		if (imageCache[j1 - 1] != null) {
			return true;
		} else {
			return isPrevSameImage(i1, j1 - 1);
		}
	}

	private static int getImageKey(int i) {
		return ((outfitInfo[i][3] & 255) << 8)
				| (outfitInfo[i][4] & 255);
	}

	private static int getOutfitCount(int cloathIndex)
	{
		byte[] raw = outfitData[cloathIndex];
		int count = (raw[8] & 255) << 2;
		int i1 = ((raw[9 + count] & 255) << 8) | (raw[9 + count + 1] & 255);
		return i1;
	}

	private static int getOutfitIndex(int j,int k)
	{
		// The index k wraps modulo the entry's outfit count. With count 3, k=4 reads tail entry 1.
		int i = ((outfitData[j][8] & 255) << 2) + 9 + 2
				+ ((k % (((outfitData[j][9 + ((outfitData[j][8] & 255) << 2)] & 255) << 8) | (outfitData[j][9 + ((outfitData[j][8] & 255) << 2) + 1] & 255))) << 1);
		int i1 = ((outfitData[j][i] & 255) << 8)
				| (outfitData[j][i + 1] & 255);
		return i1;
	}

	/**
	 * Sets imageWidth and imageHeight as a side effect, and returns the pixel byte count w*h.
	 */
	private static int readImageSize() throws Exception {
		imageWidth = resourceStream.readUnsignedShort();
		imageHeight = resourceStream.readUnsignedShort();
		return imageWidth * imageHeight;
	}

	private static Image readImage(boolean flag) throws Exception {
		Image image = buildImage(flag);
		loadProgress[1]++;

		return image;
	}

	private static final Image buildImage(boolean isMatched) throws Exception
	{
		int i = ((outfitInfo[loadIndex][0] & 255) << 8)
				| (outfitInfo[loadIndex][1] & 255);
		int k = outfitInfo[loadIndex][2] & 255;

		if (!isMatched) {
			imageWidth = resourceStream.readUnsignedShort();
			imageHeight = resourceStream.readUnsignedShort();
			allowImageReuse = true;
			// imageData points at the shared dataBuffer buffer, so each pixel read overwrites what it
			// held, including the previous image's pixels. Reuse through isPrevSameImage is only
			// valid until the next read.
			imageData = dataBuffer;
			readFullyInto(resourceStream,imageData,0,imageWidth * imageHeight);
		}
		byte[] palette = paletteData[i];

		return buildPngImage(imageData, imageWidth, imageHeight, palette, null, k);
	}

	private static final void drawAnimatedImage(Graphics graphics, int imageId, byte[] data, int baseX, int baseY, int tick)
	{
		int x = baseX + getOffsetX(imageId);
		int y = baseY + getOffsetY(imageId);
		int width = getFrameWidth(imageId);
		int height = getFrameHeight(imageId);
		byte anchor = data[2];
		int frameCount = data[8] & 0xff;
		byte speedByte = data[3];
		int frameDuration;
		// high bit set: duration is given in tens of ticks
		if ((speedByte & 0x80) != 0) {
			frameDuration = (speedByte & 0x7f) * 10;
		} else {
			frameDuration = speedByte & 0x7f;
		}
		int frameIndex = tick;
		byte transform = 0;
		if (frameCount > 0) {
			// The frame advances every frameDuration ticks and wraps at frameCount. Speed 0x83
			// gives 30 ticks; tick 95 with 4 frames selects frame 95/30 % 4 = 3, at offset 9+12 =
			// 21.
			int offset = 9 + tick / frameDuration % frameCount * 4;
			// Each 4-byte frame holds the image frame index, a transform, then signed x and y
			// offsets.
			transform = data[1 + offset];
			x += data[2 + offset];
			y += data[3 + offset];
			frameIndex = data[0 + offset] & 0xff;
		}
		boolean scaled = true;
		Image image = null;
		// Scaling applies only to short records whose image exceeds width by height in both
		// orientations. Longer records always draw unscaled.
		if (data.length <= 9 + frameCount * 4 + 2 + 3) {
			if (imageId == 2) {
				image = loadImage("/title.png");
			} else if (imageId == -1) {
				image = loadImage("/word.png");
			} else {
				image = getImage(imageId, 0);
			}
			int imageW = image.getWidth();
			int imageH = image.getHeight();
			if (width == 0 || height == 0 || imageW <= width && imageH <= height || imageH <= width && imageW <= height) {
				scaled = false;
			}
		} else {
			scaled = false;
		}
		if (scaled) {
			// drawTiledFrame takes a top-left position, so the RIGHT (8), HCENTER (1), BOTTOM
			// (0x20) and VCENTER (2) anchor bits are applied here by hand.
			if ((anchor & 8) > 0) {
				x -= width;
			} else if ((anchor & 1) > 0) {
				x -= width >> 1;
			}
			if ((anchor & 0x20) > 0) {
				y -= height;
			} else if ((anchor & 2) > 0) {
				y -= height >> 1;
			}
			drawTiledFrame(graphics, x, y, width, height, image, frameIndex, transform);
			return;
		}
		Image frameImage;
		if (imageId == 2) {
			frameImage = loadImage("/title.png");
		} else if (imageId == -1) {
			frameImage = loadImage("/word.png");
		} else {
			frameImage = getImage(imageId, frameIndex);
		}
		if (transform == 0) {
			graphics.drawImage(frameImage, x, y, anchor);
			return;
		}
		drawImageRegion(graphics, frameImage, x, y, anchor, transform);
	}

	/**
	 * Info layout: byte 0 type, bytes 2-4 RGB, 5 spacing, 6 baseline offset. Zero spacing and
	 * offset keep system text unchanged.
	 */
	public static final void createSystemFont(int font, int color)
	{
		byte[] info = new byte[7];
		info[0] = 0;
		info[1] = 0;
		info[2] = (byte) redOf(color);
		info[3] = (byte) greenOf(color);
		info[4] = (byte) blueOf(color);
		info[5] = 0;
		info[6] = 0;
		fontInfo[font] = info;
		fonts[font] = Font.getFont(0, 0, 0);
		fonts[font] = Font.getFont(0, 0, 8);
	}

	public static final Font getDefaultFont()
	{
		return Font.getFont(0, 0, 0);
	}

	public static final int drawString(int font, String text, int x, int y, int anchor)
	{
		return drawString(font, graphics, text, x, y, anchor);
	}

	public static final int drawText(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor)
	{
		return drawOutlinedText(font, graphics, text, start, length, x, y, anchor);
	}

	public static final int drawString(int font, Graphics graphics, String text, int x, int y, int anchor)
	{
		return drawText(font, graphics, text, 0, text.length(), x, y, anchor);
	}

	public static final int charWidth(int font, char ch)
	{
		return systemCharWidth(font, ch);
	}

	public static final int charKerning(int font, char ch)
	{
		return 0;
	}

	public static final int textWidth(int font, Object text)
	{
		if (text instanceof String) {
			return textWidth(font, text, 0, ((String) text).length());
		}
		return textWidth(font, text, 0, ((char[]) text).length);
	}

	public static final int textWidth(int font, Object text, int start, int length)
	{
		if (length == 0) {
			return 0;
		}
		boolean isString = text instanceof String;
		int end = start + length;
		// leading {...} markup is not measured
		boolean inMarkup = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) == '{';
		while (start < end && inMarkup) {
			start++;
			inMarkup = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) != '}';
			if (!inMarkup && ++start < end) {
				inMarkup = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) == '{';
			}
		}
		int count = end - start;
		if ((isString ? ((String) text).charAt(start + count - 1) : ((char[]) text)[start + count - 1]) == ' ') {
			count--;
		}
		byte spacing = fontInfo[font][5];
		int width;
		if (text instanceof String) {
			width = fonts[font].substringWidth((String) text, start, count);
		} else {
			width = fonts[font].charsWidth((char[]) text, start, count);
		}
		// Spacing goes between chars only. Five chars totalling 30 px with spacing 1 measure 34.
		return width + spacing * (count - 1);
	}

	public static final int baseline(int font)
	{
		return fonts[font].getBaselinePosition() + fontInfo[font][6];
	}

	public static final int fontHeight(int font)
	{
		return fonts[font].getHeight();
	}

	public static final boolean hasMissingGlyph(String text, int font)
	{
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			// Markup characters and the soft hyphen are never looked up, since they are not drawn
			// as glyphs.
			if (ch != '{' && ch != '}' && ch != '|' && ch != '\u00ad'
					&& glyphWidth(font, ch) == -2) {
				return true;
			}
		}
		return false;
	}

	public static final int fontType(int font)
	{
		return fontInfo[font][0];
	}

	// table layout: up to 8 ranges of (first, last, data offset), then range count, lowest and highest char
	private static final int readGlyphTable(int index, byte[][] data, short[][] ranges, int pos)
	{
		// Each range copies last-first+1 bytes. 'A'..'Z' stores 26 bytes, and the next range's
		// data offset starts 26 later. The 27 slots allow at most 8 ranges.
		short size = readShort(dataBuffer, pos);
		pos += 2;
		if (size > 0) {
			short[] table = new short[27];
			ranges[index] = table;
			data[index] = new byte[size];
			int dataPos = 0;
			byte rangeCount = dataBuffer[pos++];
			for (int r = 0; r < rangeCount; r++) {
				short first = readShort(dataBuffer, pos);
				pos += 2;
				short last = readShort(dataBuffer, pos);
				pos += 2;
				int n = last - first + 1;
				System.arraycopy(dataBuffer, pos, data[index], dataPos, n);
				pos += n;
				table[3 * r + 0] = first;
				table[3 * r + 1] = last;
				table[3 * r + 2] = (short) dataPos;
				dataPos += n;
			}
			table[24] = (short) rangeCount;
			table[25] = table[0];
			table[26] = table[3 * (rangeCount - 1) + 1];
		}
		return pos;
	}

	public static final void loadFonts()
	{
		readResource(passThrough("/fnt"));
		int pos = 3;
		byte[] buffer = dataBuffer;
		pos++;
		byte fontCount;
		glyphRanges = new short[fontCount = buffer[3]][];
		glyphWidths = new byte[fontCount][];
		glyphOffsetRanges = new short[fontCount][];
		glyphOffsets = new byte[fontCount][];
		for (int f = 0; f < fontCount; f++) {
			pos += 2;
			int next = readGlyphTable(f, glyphWidths, glyphRanges, pos);
			pos = readGlyphTable(f, glyphOffsets, glyphOffsetRanges, next);
			int languageCount = getLanguageCount();
			// per-language glyph overrides, 4 bytes each
			for (int lang = 0; lang < languageCount; lang++) {
				byte overrideCount = readByte(dataBuffer, pos);
				pos++;
				for (int k = 0; k < overrideCount; k++) {
					// Only the current language's overrides are applied. Every other entry is
					// still 4 bytes (char, width, offset) and is skipped so pos stays aligned.
					if (lang == getLanguageIndex()) {
						char ch = readChar(dataBuffer, pos);
						pos += 2;
						byte width = readByte(dataBuffer, pos);
						pos++;
						byte offset = readByte(dataBuffer, pos);
						pos++;
						int range = findRange(glyphRanges[f], ch);
						glyphWidths[f][glyphRanges[f][range * 3 + 2] + ch - glyphRanges[f][range * 3 + 0]] = width;
						int offsetRange = findRange(glyphOffsetRanges[f], ch);
						glyphOffsets[f][glyphOffsetRanges[f][offsetRange * 3 + 2] + ch - glyphOffsetRanges[f][offsetRange * 3 + 0]] = offset;
					} else {
						pos += 4;
					}
				}
			}
		}
		byte infoCount;
		fontExtraRanges = new short[infoCount = dataBuffer[pos++]][];
		fontExtraData = new byte[infoCount][];
		for (int f = 0; f < infoCount; f++) {
			pos += 2;
			short size = readShort(dataBuffer, pos);
			pos += 2;
			fontInfo[f] = new byte[size];
			System.arraycopy(dataBuffer, pos, fontInfo[f], 0, size);
			pos += size;
			// Only bitmap fonts (type 1) whose byte 12 is 1 carry an extra glyph table. Reading
			// one for any other font would misalign pos.
			if (fontInfo[f][0] == 1 && fontInfo[f][12] == 1) {
				pos = readGlyphTable(f, fontExtraData, fontExtraRanges, pos);
			}
		}
		for (int f = 0; f < 3; f++) {
			if (fontInfo[f][0] == 0) {
				byte style = fontInfo[f][1];
				// The style byte packs face (0x60), style (7) and size (0x18) as Font.getFont
				// expects. For example, 0x21 gives face 32, style 1, size 0.
				fonts[f] = Font.getFont(style & 0x60, style & 7, style & 0x18);
			}
		}
	}

	private static final int drawOutlinedText(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor)
	{
		graphics.setClip(0, 0, 176, 220);
		if (length == 0) {
			return 0;
		}
		byte[] info = fontInfo[font];
		setColor(graphics, (info[2] & 0xff) << 16 | (info[3] & 0xff) << 8 | info[4] & 0xff);
		Font systemFont = Font.getFont(0, 0, 8);
		graphics.setFont(systemFont);
		int textColor = 16776960;
		// MIDP text drawing rejects VCENTER, so it is replaced with TOP (0x10).
		if ((anchor & 2) != 0) {
			anchor = (anchor ^ 2) | 0x10;
		}
		int drawY = y + info[6];
		boolean isString = text instanceof String;
		byte spacing;
		if ((spacing = info[5]) != 0) {
			int startX = x;
			for (; length > 0; length--) {
				char ch = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
				// Four diagonal copies at ±1 px in colour 15 form the outline, and the yellow
				// 0xFFFF00 text is drawn over them. The returned width excludes the outline.
				graphics.setColor(15);
				graphics.drawChar(ch, x - 1, drawY - 1, anchor);
				graphics.drawChar(ch, x - 1, drawY + 1, anchor);
				graphics.drawChar(ch, x + 1, drawY - 1, anchor);
				graphics.drawChar(ch, x + 1, drawY + 1, anchor);
				graphics.setColor(textColor);
				graphics.drawChar(ch, x, drawY, anchor);
				x += systemFont.charWidth(ch) + spacing;
				start++;
			}
			// Spacing is added after every char, so the last one is taken back. Three chars 5 px
			// wide with spacing 1 give 17.
			return x - startX - spacing;
		}
		if (isString) {
			String s = (String) text;
			graphics.setColor(15);
			graphics.drawSubstring(s, start, length, x - 1, drawY - 1, anchor);
			graphics.drawSubstring(s, start, length, x - 1, drawY + 1, anchor);
			graphics.drawSubstring(s, start, length, x + 1, drawY - 1, anchor);
			graphics.drawSubstring(s, start, length, x + 1, drawY + 1, anchor);
			graphics.setColor(textColor);
			graphics.drawSubstring(s, start, length, x, drawY, anchor);
			return systemFont.substringWidth(s, start, length);
		}
		char[] chars = (char[]) text;
		graphics.setColor(15);
		graphics.drawChars(chars, start, length, x - 1, drawY - 1, anchor);
		graphics.drawChars(chars, start, length, x - 1, drawY + 1, anchor);
		graphics.drawChars(chars, start, length, x + 1, drawY - 1, anchor);
		graphics.drawChars(chars, start, length, x + 1, drawY + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawChars(chars, start, length, x, drawY, anchor);
		return systemFont.charsWidth(chars, start, length);
	}

	private static final int systemCharWidth(int font, char ch)
	{
		return fonts[font].charWidth(ch);
	}

	private static final int fontAltImageId(byte[] info)
	{
		// Unlike the image keys, these two ids are little-endian: bytes 0x34, 0x12 give 0x1234.
		return 0xff & info[10] | 0xff00 & info[11] << 8;
	}

	private static final int fontImageId(byte[] info)
	{
		return 0xff & info[7] | 0xff00 & info[8] << 8;
	}

	/**
	 * Linear scan over table[24] ranges. Returns -1 when ch lies in none of them.
	 */
	private static int findRange(short[] ranges, char ch)
	{
		for (int i = 0; i < ranges[24]; i++) {
			int base = i * 3;
			if (ch >= ranges[base + 0] && ch <= ranges[base + 1]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The width table is chosen by byte 13 of the font info. A stored width of -2 marks a missing
	 * glyph, while -1 means ch is outside every range.
	 */
	private static final int glyphWidth(int font, char ch)
	{
		byte table = fontInfo[font][13];
		short[] ranges = glyphRanges[table];
		int range;
		if ((range = findRange(ranges, ch)) >= 0) {
			return glyphWidths[table][ranges[range * 3 + 2] + ch - ranges[range * 3 + 0]];
		}
		return -1;
	}

	/**
	 * Cycles indices 0 to 2 and skips fonts that are not bitmap type or lack either image. After
	 * the last one it resets to -1, clears the text and re-renders; the recursion ends because the
	 * index reaches 3.
	 */
	public static final void nextFontPreview()
	{
		fontPreviewIndex++;
		if (fontPreviewIndex >= 3) {
			fontPreviewIndex = -1;
			fontPreviewText = null;
			requestRedraw(true);
			return;
		}
		if (fontInfo[fontPreviewIndex][0] == 1 && getImage(fontImageId(fontInfo[fontPreviewIndex]), 0) != null
				&& getImage(fontAltImageId(fontInfo[fontPreviewIndex]), 0) != null) {
			short[] ranges = glyphRanges[fontInfo[fontPreviewIndex][13]];
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < ranges[24]; i++) {
				// Chars with no glyph (-1 or -2) are left out of the preview.
				for (int ch = ranges[i * 3 + 0]; ch <= ranges[i * 3 + 1]; ch++) {
					int width;
					if ((width = glyphWidth(fontPreviewIndex, (char) ch)) != -1 && width != -2) {
						buffer.append((char) ch);
					}
				}
			}
			fontPreviewText = buffer.toString();
			return;
		}
		nextFontPreview();
	}

	public static final void drawFontPreview(Graphics graphics, int width, int height)
	{
		if (fontPreviewText != null) {
			setColor(graphics, 6710886);
			fillRect(graphics, 0, 0, width, height);
			drawText(graphics, 0, 0, width, height, fontPreviewText, fontPreviewIndex, fontPreviewIndex, 6);
		}
	}

	public static final int getCurrentDirectionMask()
	{
		return currentDirectionMask();
	}

	public static final boolean isKeyPressed(int key)
	{
		if (key >= 0) {
			if ((pressedKeys & 1L << key) > 0L) {
				return true;
			}
			return false;
		}
		// Negative keys are tracked in their own mask at bit -key.
		if ((pressedNegativeKeys & 1L << -key) > 0L) {
			return true;
		}
		return false;
	}

	public static final boolean isKeyHeld(int key)
	{
		if ((heldKeys & 1L << key) > 0L) {
			return true;
		}
		return false;
	}

	public static final void clearHeldKeys()
	{
		heldKeys = 0L;
	}

	public static final void clearPressedKeys()
	{
		pressedKeys = 0L;
		pressedNegativeKeys = 0L;
	}

	public static final int getLastKey()
	{
		return lastKeyPressTime;
	}

	public static final int getPreviousKey()
	{
		return lastKeyReleaseTime;
	}

	public static final void resetLastKeys()
	{
		lastKeyPressTime = 0;
		lastKeyReleaseTime = 0;
	}

	public static final int resolveKey(int key, int interval)
	{
		int now = currentTime();
		int last = getLastKey();
		int previous = getPreviousKey();
		if (key == last && (last < previous || now - last < interval)) {
			return -last;
		}
		return last;
	}

	/**
	 * Releases are kept in separate masks and applied only here. A key pressed and released
	 * between two calls still reads as down until this runs.
	 */
	public static final void releaseKeys()
	{
		heldKeys &= ~releasedHeldKeys;
		releasedHeldKeys = 0L;
		pressedKeys &= ~releasedPressedKeys;
		releasedPressedKeys = 0L;
		pressedNegativeKeys &= ~releasedNegativeKeys;
		releasedNegativeKeys = 0L;
	}

	public static final void onKeyPressed(int keyId)
	{
		// Key -11 is handled exactly like -7 from here on.
		if (keyId == -11)
			keyId = -7;

		synchronized (lock)
		{
			lastKeyPressTick = currentTick;
			if (keyId == 0)
				return;

			lastKeyPressTime = currentTime();

			// Only codes -63..63 get a raw bit; positive codes go to pressedKeys, negated ones to
			// pressedNegativeKeys.
			if (keyId >= 0 && keyId <= 63)
			{
				pressedKeys |= (1L << keyId);
				// A new press cancels a release recorded for the same key in the same tick.
				releasedPressedKeys &= ~(1L << keyId);
			}
			else
			if (keyId < 0 && keyId >= -63)
			{
				pressedNegativeKeys |= (1L << -keyId);
				releasedNegativeKeys &= ~(1L << -keyId);
			}

			// Soft keys, and every key while paused, stop here and never reach the digit buffer or
			// the game actions.
			if (handleSpecialKey(keyId))
				return;

			int gameAction;

			// Action 8 is kept for keys that isFireKey accepts; any other key mapping to 8
			// gets no action.
			if ((gameAction = mapKeyToAction(keyId)) == 8)
				gameAction = 0;
			if (isFireKey(keyId))
				gameAction = 8;

			if (gameAction != 0) // valid gameAction
			{
				heldKeys |= (1L << gameAction);
				releasedHeldKeys &= ~(1L << gameAction);
			}

			handleKeyDigit(keyId);

			if (hasPendingKey())
				return;

			if (gameAction != 0) // valid gameAction
				if (handleKey(gameAction))
					return;

			processKey(67);
		}
	}

	public static final void onKeyReleased(int keyId)
	{
		synchronized (lock)
		{
			if (keyId == 0)
				return;
			if (keyId == -11)
				keyId = -7;

			lastKeyReleaseTime = currentTime();

			// lastKeyPressTick belongs to the most recent press of any key; a release in a later tick
			// clears the held bit at once.
			if (currentTick > lastKeyPressTick)
			{
				if (keyId >= 0 && keyId <= 63)
				{
					pressedKeys &= ~(1L << keyId);
				}
				else
				if (keyId < 0 && keyId >= -63)
				{
					pressedNegativeKeys &= ~(1L << -keyId);
				}
			}
			else //pressed and released during same tick
			{
				// Pressed and released within one tick: the held bit stays set and the release is
				// only recorded, so the press is still seen for a tick.
				if (keyId >= 0 && keyId <= 63)
				{
					releasedPressedKeys |= (1L << keyId);
				}
				else
				if (keyId < 0 && keyId >= -63)
				{
					releasedNegativeKeys |= (1L << -keyId);
				}
			}

			int gameAction;

			if ((gameAction = mapKeyToAction(keyId)) == 8)
				gameAction = 0;
			if (isFireKey(keyId))
				gameAction = 8;

			if (gameAction != 0) // valid gameAction
			{
				if (currentTick > lastKeyPressTick)
					heldKeys &= ~(1L << gameAction);
				else //pressed and released during same tick
					releasedHeldKeys |= (1L << gameAction);
			}
		}
	}

	public static final int mapKeyToAction(int keyId)
	{
		// Codes 0 and 53 map to 8, which callers drop unless isFireKey accepts the key; -6, -7
		// and -11 map to no action.
		if (keyId == 0)
			return 8;
		if (keyId == -7 || keyId == -11)
			return 0;
		if (keyId == -6)
			return 0;
		if (keyId == 53)
			return 8;

		return canvas.getGameAction(keyId);
	}

	// collects digits typed after '*' and runs the code entered with '#'
	private static final void handleKeyDigit(int keyId)
	{
		if (keyId == '*')
		{
			keyCodeBuffer = 0;
			return;
		}
		if (keyId == '#')
		{
			// Every entered code is passed here first, whether or not it matches one of the codes
			// below.
			applyCheatCode(keyCodeBuffer);

			if (keyCodeBuffer == 2168)
				toggleBuffer();
			else
			if (keyCodeBuffer == 1927 && getLanguageCode() != null)
			{
				buildCheckReport();
			}
			else if (keyCodeBuffer == 872)
			{
				nextFontPreview();
			}
			// With -1, stray digits match no code until '*' clears the buffer or eight more digits
			// shift the ones out.
			keyCodeBuffer = -1;
			return;
		}
		if (keyId >= '0' && keyId <= '9')
		{
			// Each digit fills four bits, so "*12#" yields 0x12 = 18, and only the last eight
			// digits survive.
			keyCodeBuffer <<= 4;
			keyCodeBuffer |= (keyId - '0');
		}
	}

	public static final void loadLanguageRecord(String recordStoreName)
	{
		String lang = "swcw" + recordStoreName;

		try
		{
			RecordStore rstore;

			// openRecordStore with false throws when the store is missing, so absence usually ends
			// in the catch; every failure falls back to resetRecord.
			if ((rstore = RecordStore.openRecordStore(lang, false)) == null)
			{
				resetRecord(recordStoreName);
				return;
			}

			if (rstore.getNumRecords() == 0)
			{
				rstore.closeRecordStore();
				resetRecord(recordStoreName);
				return;
			}

			RecordEnumeration en = rstore.enumerateRecords(null, null, false);
			if (en.hasNextElement())
			{
				// Only the first record is read, and it must fit in dataBuffer.
				byte[] data = en.nextRecord();
				System.arraycopy(data, 0, dataBuffer, 0, data.length);
			}

			readRecord(recordStoreName, dataBuffer, 0);

			rstore.closeRecordStore();
		}
		catch (Exception e)
		{
			resetRecord(recordStoreName);
			return;
		}
	}

	public static final void saveLanguageRecord(String recordStoreName)
	{
		String lang = "swcw" + recordStoreName;

		try
		{
			int dataOffset = 0;
			int length = writeRecord(recordStoreName, dataBuffer, dataOffset);

			RecordStore rstore = RecordStore.openRecordStore(lang, true);

			// Only one record is kept: the first is overwritten, or one is added if none exists.
			if (rstore.getNumRecords() == 0)
			{
				rstore.addRecord(dataBuffer, 0, length);
			}
			else
			{
				RecordEnumeration en = rstore.enumerateRecords(null, null, false);
				if (en.hasNextElement())
				{
					rstore.setRecord(en.nextRecordId(), dataBuffer, 0, length);
				}
				else
				{
					rstore.addRecord(dataBuffer, 0, length);
				}
			}
			rstore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * Big-endian reads and writes; the leading byte keeps its sign
	 */

	public static final byte readByte(byte[] data, int ptr)
	{
		return data[ptr];
	}

	public static final char readChar(byte[] data, int ptr)
	{
		// The char cast cuts the sign-extended leading byte back to 16 bits, so readChar is
		// unsigned while readShort is signed.
		return (char) (data[ptr] << 8 | data[ptr + 1] & 0xff);
	}

	public static final int readInt(byte[] data, int ptr)
	{
		return data[ptr] << 24 | (data[ptr + 1] & 0xff) << 16 | (data[ptr + 2] & 0xff) << 8 | (data[ptr + 3] & 0xff);
	}

	public static final short readShort(byte[] data, int ptr)
	{
		return (short) (data[ptr] << 8 | data[ptr + 1] & 0xff);
	}

	public static final int writeByte(byte[] data, int ptr, int v)
	{
		data[ptr++] = (byte) v;
		return ptr;
	}

	public static final int writeInt(byte[] data, int ptr, int v)
	{
		data[ptr++] = (byte) (v >> 24 & 0xff);
		data[ptr++] = (byte) (v >> 16 & 0xff);
		data[ptr++] = (byte) (v >> 8 & 0xff);
		data[ptr++] = (byte) v;
		return ptr;
	}

	/**
	 * Tables are row-major with tableColumnCounts[type] values per row; lps picks the row and pts the
	 * column.
	 */
	public static final int getTableValue(int table, int row, int column)
	{
		return dbTables[table][tableColumnCounts[table] * row + column];
	}

	public static final int getTableRowCount(int table)
	{
		return dbTables[table].length / tableColumnCounts[table];
	}

	public static final void initTables()
	{
		loadDbTables();
	}

	// reads the tables of "/db"; tables already loaded are skipped
	public static final void loadDbTables()
	{
		readResource(passThrough("/db"));

		// Byte 3 holds the table count; each table then has a column count, one width byte per
		// column, a 16-bit row count and rows x columns values.
		int pos = 3;
		int length = readByte(dataBuffer, pos++);

		// The table count is fixed by the first load; later loads only fill tables that are still
		// null.
		if (dbTables == null)
		{
			dbTables = new int[length][];
			tableColumnCounts = new int[length];
		}

		for (int i = 0; i < length; i++)
		{
			byte columns = dataBuffer[pos++];

			byte[] widths = new byte[columns];
			for (int j = 0; j < columns; j++)
				widths[j] = dataBuffer[pos++];

			int rows = (dataBuffer[pos++] & 0xff) << 8;
			rows |= dataBuffer[pos++] & 0xff;

			int size = rows * columns;
			if (dbTables[i] == null)
			{
				int[] vals = new int[size];
				int index = 0;
				for (int k = 0; k < rows; k++)
				{
					for (int j = 0; j < columns; j++)
					{
						int val = 0;

						// Each value is widths[j] bytes big-endian with only the first byte
						// signed: bytes 0xFF 0x10 give -240, and width 0 gives 0.
						for (int jj = 0; jj < widths[j]; jj++)
						{
							int next = dataBuffer[pos++];
							// only the leading byte keeps its sign
							if (jj > 0)
								next &= 0xFF;
							val = val << 8 | next;
						}
						vals[index++] = val;
					}
				}
				dbTables[i] = vals;
				tableColumnCounts[i] = columns;
			}
			else
			{
				// A table already loaded is skipped by its byte size, the sum of widths times
				// rows.
				int tmp = 0;
				for (int j = 0; j < columns; j++)
					tmp += widths[j];
				pos += tmp * rows;
			}
		}
	}

	public static final int toFixed(int v)
	{
		// 20.12 fixed point: toFixed(3) is 12288.
		return v << 12;
	}

	public static final int fixedDivide(int a, int b)
	{
		// Widening before the shift keeps a's top bits: 12288 / 8192 gives 6144, which is 1.5. b =
		// 0 throws ArithmeticException.
		long res = (long) a;
		res <<= 12;
		return (int) (res / b);
	}

	// cubic polynomial in 20.12 fixed point
	public static final int fixedSmoothstep(int v)
	{
		// For x = v / 4096 this is about 80x - 16x³ as a plain integer: v = 4096 gives 64, v =
		// 2048 gives 37. v * v overflows int once |v| passes 46340.
		return -((65519 * (v * (v * v >> 12) >> 12) >> 12) - (327664 * v >> 12)) >> 12;
	}

	public static final boolean isWithinRadius(int x0, int y0, int x1, int y1, int r)
	{
		// Squared distances are compared as long, and a point on the edge counts as inside.
		long x = x0 - x1;
		long y = y0 - y1;
		long r1 = r;

		return (x * x + y * y <= r1 * r1);
	}

	public static final Image loadImage(String path)
	{
		try
		{
			Image i = Image.createImage(path);

			System.gc();
			return i;
		}
		catch (Exception e)
		{
			// A missing or undecodable image yields null instead of an exception.
			return null;
		}
	}

	public static final void drawImageRegion(Graphics g, Image image, int x, int y, int anchor, int transform)
	{
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	// draws frame dec of a sheet of w x h frames laid out in rows
	public static final void drawTiledFrame(Graphics g, int x, int y, int w, int h, Image i, int dec, int transform)
	{
		// Frames per row is max(w, sheet width) / w, at least 1: on a 64 wide sheet with w = 16,
		// frame 5 sits at (16, h); the row offset wraps at the sheet height.
		int m = max(w, i.getWidth());
		int top = i.getHeight();
		int y_div = m / w;
		g.drawRegion(i, dec % y_div * w, dec / y_div * h % top, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final Image buildPngImage(byte[] pixels, int w, int h, byte[] idat, byte[] trns, int colorType)
	{
		int length = encodePng(pngBuffer, pixels, w, h, idat, colorType);

		Image img = Image.createImage(pngBuffer, 0, length);

		System.gc();
		return img;
	}

	// writes a paletted PNG with an uncompressed zlib stream; returns its length
	private static final int encodePng(byte[] buffer, byte[] pixels, int w, int h, byte[] idat, int colorType)
	{
		// Colour types with low bits 1 or 3 swap width and height, so rowData is then read with h
		// columns.
		boolean swap = (colorType & 0x03) == 0x01 || (colorType & 0x03) == 0x03;
		int cols = swap ? h : w;
		int rows = swap ? w : h;

		int ptr = 0;
		ptr = writeInt(buffer, ptr, 0x89504e47);
		ptr = writeInt(buffer, ptr, 0x0d0a1a0a);

		/// IHDR
		ptr = writeInt(buffer, ptr, 0xD);
		// The CRC covers chunk type and data but not the length, so each chunk's CRC starts after
		// its length field.
		int chunk_start = ptr;
		ptr = writeInt(buffer, ptr, 0x49484452);
		ptr = writeInt(buffer, ptr, cols);
		ptr = writeInt(buffer, ptr, rows);
		// Bit depth 8, colour type 3 (palette), compression 0 and filter 0; the next byte is
		// interlace 0.
		ptr = writeInt(buffer, ptr, 0x08030000);
		buffer[ptr++] = (byte) 0;
		ptr = writeInt(buffer, ptr, (int) crc32(buffer, chunk_start, ptr - chunk_start));

		/// PLTE
		ptr = writeInt(buffer, ptr, idat.length);
		chunk_start = ptr;
		ptr = writeInt(buffer, ptr, 0x504c5445);
		for (int i = 0; i < idat.length; i++)
			buffer[ptr++] = idat[i];
		ptr = writeInt(buffer, ptr, (int) crc32(buffer, chunk_start, ptr - chunk_start));

		/// tRNS: palette entry 0 is transparent
		ptr = writeInt(buffer, ptr, 1);
		chunk_start = ptr;
		ptr = writeInt(buffer, ptr, 0x74524e53);
		buffer[ptr++] = (byte) 0;
		ptr = writeInt(buffer, ptr, (int) crc32(buffer, chunk_start, ptr - chunk_start));

		/// IDAT
		byte[] rowData = passThrough(pixels);
		// Stored deflate blocks carry a 16-bit length, so cols * rows + rows (one filter byte per
		// row) must stay at most 65535; a 16 x 16 image gives 272.
		int iLen = cols * rows + rows;
		// The 11 extra bytes are two of zlib header, five of stored block header and four of
		// Adler-32 trailer, so a 16 x 16 image gives a chunk length of 283.
		ptr = writeInt(buffer, ptr, 11 + iLen);
		chunk_start = ptr;
		ptr = writeInt(buffer, ptr, 0x49444154);

		//zlib header
		buffer[ptr++] = 0x78;
		buffer[ptr++] = (byte) 0xDA;
		//stored block header
		buffer[ptr++] = 0x01;
		buffer[ptr++] = (byte) (iLen);
		buffer[ptr++] = (byte) (iLen >>> 8);
		buffer[ptr++] = (byte) (iLen ^ 0xFF);
		buffer[ptr++] = (byte) ((iLen >>> 8) ^ 0xFF);

		int st = ptr;
		for (int i = 0; i < rows; i++)
		{
			// row filter: none
			buffer[ptr++] = (byte) 0;
			System.arraycopy(rowData, i * cols, buffer, ptr, cols);
			ptr += cols;
		}

		// zlib trailer
		ptr = writeInt(buffer, ptr, (int) adler32(buffer, st, ptr - st));
		ptr = writeInt(buffer, ptr, (int) crc32(buffer, chunk_start, ptr - chunk_start));

		/// IEND
		ptr = writeInt(buffer, ptr, 0x00000000);
		chunk_start = ptr;
		ptr = writeInt(buffer, ptr, 0x49454e44);

		return writeInt(buffer, ptr, (int) crc32(buffer, chunk_start, ptr - chunk_start));
	}

	// runs frames until thread 2 stops, waiting at least 10 ms after each
	public static void runLoop()
	{
		while (!isThreadReplaced(2))
		{
			long start = Clock.now();
			postEvent();
			long end;
			int elapsed = (int) ((end = Clock.now()) - start);
			canvas.repaintFrame();
			// With speed 90 a 30 ms tick waits 60 ms more, and a tick of 85 ms or longer still
			// waits 10 ms; repaint time counts against the wait.
			int delay = max(10, frameInterval - elapsed);
			do
			{
				Thread.yield();
			}
			while (Clock.now() - end < delay);
		}
	}

	public static void startGameThread()
	{
		startThread(2);
	}

	public static void stopGameThread()
	{
		clearThread(2);
	}

	public static void killGameThread()
	{
		clearThread(2);
	}

	public static void paintFrame(Graphics g, int w, int h)
	{
		// While paused the layers are not rebuilt; only render runs.
		if (!isPaused())
		{
			updateTimer();
			tickFrame();
			releaseKeys();
		}
		setClip(g, 0, 0, w, h);
		render(g);
		hasPendingKey();
	}

	public static boolean handleSpecialKey(int keyId)
	{
		// While paused every key is consumed, and -6 closes the popup.
		if (isPaused())
		{
			if (keyId == -6)
				resume();
			return true;
		}
		// Each soft key tries one slot, then a fallback: -6 uses 0 then 5, -7 uses 1 then 3.
		if (keyId == -6)
		{
			if (followLink(0))
				return true;
			return followLink(5);
		}
		if (keyId == -7)
		{
			if (followLink(1))
				return true;
			return followLink(3);
		}
		if (keyId == 0)
			return followLink(3);
		return false;
	}

	public static String getLanguageCode()
	{
		return languageCode;
	}

	public static int getLanguageIndex()
	{
		return languageIndex;
	}

	public static int getLanguageCount()
	{
		return languageCount;
	}

	public static void paintLanguageMenu()
	{
		Graphics g = graphics;
		int w = 176, h = 220;
		int count = languageCount;
		setClip(g, 0, 0, w, h);
		setColor(g, 0x00FFFFFF);
		fillRect(g, 0, 0, w, h);
		Font f = getDefaultFont();
		int itemHeight = f.getHeight() + 0x2;
		int menuHeight = h - itemHeight;
		// Rows shrink so the list fits above the soft key row: a 14 px font with five languages
		// keeps 16 px rows starting at y 62.
		int minItemHeight = min(itemHeight, menuHeight / (count == 0 ? 1 : count));
		g.setFont(f);
		int start = (menuHeight >> 1) - (count * minItemHeight >> 1);
		for (int i = 0; i < count; i++)
		{
			String name = getLanguageName(i);
			if (languageIndex == i)
			{
				setColor(g, 0x00444444);
				fillRect(g, 0, start, w, minItemHeight);
				setColor(g, 0x00FFFFFF);
			}
			else
			{
				setColor(g, 0x00444444);
			}
			// 88 is the centre of the fixed 176 px width; the anchor is TOP | HCENTER.
			g.drawString(name, 88, start + 1, (0x10) | (0x1));
			start += minItemHeight;
		}
		if (!isPaused())
		{
			setColor(g, 0x00444444);
			String right = getLocalizedString(0x1);
			g.drawString(getLocalizedString(0x2), 0x2, 218, (0x4) | (0x20));
			g.drawString(right, 174, 218, (0x8) | (0x20));
		}
	}

	public final void reloadLanguage()
	{
		setLanguageAndReload(languageIndex);
	}

	public final void setLanguageAndReload(int index)
	{
		boolean enable = false;
		// The first choice is only saved; a later change also reloads fonts and strings and clears
		// labels.
		if (languageCode == null)
			enable = true;
		setLanguageIndex(index);
		saveLanguageRecord("la");
		if (!enable)
		{
			loadFonts();
			indexStrings();
			for (int i = 0; i < texts.length; i++)
				texts[i] = null;
			System.gc();
		}
	}

	public static String getLocalizedString(int id)
	{
		int index;
		index = languageCode == null ? 0 : indexOf("en,de,es,fr,it", languageCode);
		return splitGet(languageTable[id], index, ',');
	}

	private static String getLanguageName(int i)
	{
		final String s = splitGet(languageList, i, ',');
		final String options = "English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano";
		return splitGet(options, indexOf("en,de,es,fr,it", s), ',');
	}

	public static String[] getLanguageNames()
	{
		String[] names = new String[languageCount];
		for (int i = 0; i < languageCount; i++)
			names[i] = getLanguageName(i);
		return names;
	}

	public final void cycleLanguage()
	{
		int delta = dirX(currentDirectionMask());
		if (delta != 0)
		{
			setLanguageIndex(languageIndex + delta);
			buildMenu();
			enterLanguageMenu();
			requestRedraw(true);
		}
	}

	private static void readLanguageOptions()
	{
		String property = ((MIDlet) instance).getAppProperty("Multi-Language-Options");
		if (property == null)
		{
			// Without the property all five languages are offered.
			languageList = "en,de,es,fr,it";
			return;
		}
		String avail = property.trim();
		int count = countCommas(avail);
		StringBuffer stringBuffer = new StringBuffer();
		// Unsupported codes are dropped and the rest keep the property's order.
		for (int i = 0; i < count; i++)
		{
			String language = splitGet(avail, i, ',');
			if (indexOf("en,de,es,fr,it", language) != -1)
			{
				if (stringBuffer.length() != 0)
					stringBuffer.append(",");
				stringBuffer.append(language);
			}
		}
		languageList = stringBuffer.toString();
	}

	private static int indexOf(String langs, String str)
	{
		final int count = countCommas(langs);
		for (int i = 0; i < count; i++)
		{
			String s;
			if ((s = splitGet(langs, i, ',')).equals(str))
				return i;
		}
		return -1;
	}

	// number of comma separated entries
	private static int countCommas(String s)
	{
		// Counts entries as commas plus one, so an empty string counts as one entry; a comma at
		// index 0 is not counted.
		int off = -1;
		int ret = 0;
		do
		{
			ret += ((off = s.indexOf(",", off + 1)) != 0 ? 1 : 0);
		}
		while (off != -1);
		return ret;
	}

	public static boolean initLanguage()
	{
		return initLanguageSelection();
	}

	// returns true when the user still has to pick a language
	private static boolean initLanguageSelection()
	{
		readLanguageOptions();
		languageCount = countCommas(languageList);
		languageIndex = -1;

		// With one language it is chosen without the menu and nothing is read from storage.
		if (languageCount == 1)
		{
			setLanguageIndex(0);
			return false;
		}

		loadLanguageRecord("la");
		// A stored index is kept only if it still fits the current option list.
		if (languageIndex >= 0 && languageIndex < languageCount)
		{
			setLanguageIndex(languageIndex);
			return false;
		}

		// No usable stored choice: preselect the locale's language, else the first, and ask the
		// user.
		matchLocaleLanguage();
		if (languageIndex == -1)
			setLanguageIndex(0);
		return true;
	}

	private static void matchLocaleLanguage()
	{
		String locale;
		if ((locale = getSystemLocale()) != null)
		{
			for (int i = 0; i < languageCount; i++)
			{
				String s;
				if ((s = splitGet(languageList, i, ',')).equals(locale))
				{
					setLanguageIndex(i);
					return;
				}
			}
		}
		languageIndex = -1;
	}

	private static String getSystemLocale()
	{
		String locale = null;
		try
		{
			locale = System.getProperty("microedition.locale");
		}
		catch (Exception e)
		{
		}
		if (locale == null || locale.equals(""))
			return null;
		// "en-US" and "en_US" both reduce to "en".
		int p = locale.indexOf('-');
		if (p == -1)
			p = locale.indexOf('_');
		if (p != -1)
			locale = locale.substring(0, p);
		if (locale.equals(""))
			return null;
		// A substring test on the whole list; partial matches such as "n" pass here and fail the
		// exact comparison in matchLocaleLanguage.
		if ("en,de,es,fr,it".indexOf(locale) == -1)
			return null;
		if (locale.equals("ml"))
		{
			locale = "en";
		}

		return locale;
	}

	public static void setLanguageIndex(int index)
	{
		// Wraps one step past either end, so cycling by -1 or +1 stays in range.
		if (index < 0)
			index = languageCount - 1;
		if (index >= languageCount)
			index = 0;
		languageIndex = index;
		languageCode = splitGet(languageList, languageIndex, ',');
	}

	public static void resetLanguageIndex()
	{
		languageIndex = -1;
	}

	public static int readLanguageIndex(byte[] data, int ptr)
	{
		// Stored as one signed byte; -1 round-trips through 0xFF and fails the range check in
		// initLanguageSelection.
		languageIndex = readByte(data, ptr);
		ptr++;
		return ptr;
	}

	public static int writeLanguageIndex(byte[] data, int ptr)
	{
		data[ptr] = (byte) languageIndex;
		ptr++;
		return ptr;
	}

	/**
	 * Local graphics routines
	 */

	public static final void setClip(Graphics g, int x, int y, int w, int h) { g.setClip(x, y, w, h); }

	public static final void clipRect(Graphics g, int x, int y, int w, int h) { g.clipRect(x, y, w, h); }

	public static final void drawLine(Graphics g, int x0, int y0, int x1, int y1) { g.drawLine(x0, y0, x1, y1); }

	public static final void setColor(Graphics g, int v) { g.setColor(v); }

	public static final void fillRect(Graphics g, int x, int y, int w, int h) { g.fillRect(x, y, w, h); }

	public static final void drawCircleOutline(Graphics g, int x, int y, int w, int h) { g.drawArc(x, y, w, h, 0, 360); }

	public static final void fillCircle(Graphics g, int x, int y, int w, int h) { g.fillArc(x, y, w, h, 0, 360); }

	/**
	 * l is the end x, not a length.
	 */
	public static final void drawHLine(Graphics g, int x, int y, int l) { g.drawLine(x, y, l, y); }

	/**
	 * h is the end y, not a height.
	 */
	public static final void drawVLine(Graphics g, int x, int y, int h) { g.drawLine(x, y, x, h); }

	/**
	 * Color methods
	 */

	public static final int redOf(int v) { return (v >> 16 & 0xFF); }

	public static final int greenOf(int v) { return (v >> 8 & 0xFF); }

	public static final int blueOf(int v) { return (v & 0xFF); }

	public static final void fillGradient(int v0, int v1, int[] steps)
	{
		// steps needs at least two entries, as one gives a zero divisor; three steps get weights
		// 0, 128 and 256.
		int m = steps.length - 1;
		for (int i = 0; i <= m; i++) { steps[i] = blendGradientStep(v0, m - i, v1, i); }
	}

	/**
	 * The weight of v1 is h1 * 256 / (h0 + h1), so h0 + h1 must not be zero.
	 */
	public static final int blendGradientStep(int v0, int h0, int v1, int h1) { return blendColors(v0, v1, (h1 << 8) / (h0 + h1)); }

	// h is the weight of v1 out of 256
	public static final int blendColors(int v0, int v1, int h)
	{
		// Red and blue blend together under mask 0xFF00FF, green separately, and alpha is dropped;
		// 0x000000 and 0xFFFFFF at 128 give 0x7F7F7F.
		v0 = (v0 & 0xFF00FF) + (((v1 & 0xFF00FF) - (v0 & 0xFF00FF)) * h >> 8) & 0xFF00FF | (v0 & 0xFF00) + (((v1 & 0xFF00) - (v0 & 0xFF00)) * h >> 8) & 0xFF00;
		return v0;
	}

	public static final int scaleColor(int color, int scale)
	{
		// scale runs 0..256 and 256 keeps the colour; 0x804020 at 128 gives 0x402010. Larger
		// scales spill between channels.
		return ((color & 0x00FF00FF) * scale & 0xFF00FF00 | (color & 0x0000FF00) * scale & 0x00FF0000) >>> 8;
	}

	/**
	 * Text box slots
	 */

	public static final Screen getSceneTextBox()
	{
		// Column 2 of table 0 for this state: low byte 1 marks a slot, bits 8-15 pick the slot and
		// bits 16-23 the string.
		int tmp = getTableValue(0, stateId(), 2);
		if ((tmp & 0xFF) != 1) { return null; }
		return textBoxSlots[tmp >> 8 & 0xFF];
	}

	public static final void showSceneTextBox()
	{
		// Requires a state that has a slot; otherwise f is null.
		Screen f = getSceneTextBox();
		setOverlay(f);
		int stringId = getTableValue(0, stateId(), 2) >> 16 & 0xFF;
		// String id 0 uses the state's own text; any other id reads string 89 + id.
		f.setText(stringId == 0 ? instance.stateText() : getString(89 + stringId));
	}

	public static final void setTextBoxSlot(Screen f, int i, long flags, int x, int y, int width)
	{
		f.configure(flags, x, y, width);
		textBoxSlots[i] = f;
	}

	/* Text methods */

	public static final void drawText(Graphics g, int x, int y, int width, int height, String str, int hints, int limit, int anchor)
	{
		drawTextLayout(g, x, y, width, height, str, hints, limit, anchor, true);
	}

	// draws up to 20 lines; a negative line length ends the text
	public static final void drawTextLayout
		(
			Graphics g,
			int x, int y, int width,
			int height, String str,
			int hints, int limit, int anchor,
			boolean resort
		)
	{
		boolean wide = false;
		if (resort)
			wide = hasSoftHyphen(str);
		int lineHeight = layoutLines(width, height, str, hints, limit);
		int start = 0;
		int j = -1;
		for (int i = 0; i < 20; i++)
		{
			short len;
			if ((len = lineLengths[i]) < 0)
				return;
			int h = fontHeight(j = resolveStyle(j, str, start, hints, limit));
			// Only the first line moves y: VCENTER centres the block, BOTTOM ends it at the
			// box's bottom.
			if (i == 0)
			{
				//valign middle or bottom
				if ((anchor & 0x00000002) != 0) y = y + (height >> 1) - (lineHeight >> 1) + (h >> 1);
				else if ((anchor & 0x00000020) != 0) y = y + height - lineHeight + h;
			}
			drawLineSegment(g, j, str, start, len, -1, x, y, anchor, wide, width);
			y += h;
			start += len;
		}
	}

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
            int lineHeight = fontHeight(font = resolveStyle(font, text, pos, headingFont, normalFont));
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
        // Text left over when the lines fill maxHeight exactly does not fit either.
        return pos < length && height == maxHeight ? maxHeight + 1 : height;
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
                spacing = charKerning(font, ch);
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
                    while (pos < length && ((ch = text.charAt(pos)) == ' ' || ch == '\t')) {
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
                    rectWidth(packedViewport()));
            y += fontHeight(style);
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
            drawLineSegment(g, font, text, end, length + start - end, -1, 0, y, 24, stripHyphens, areaWidth);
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

    public static void initTextBoxSlots() {
        setTextBoxSlot(newScreen(), 0, 8444468352909437L, 1, 1, -128);
        setTextBoxSlot(newOverlayScreen(), 1, 8444468352909437L, 1, 1, 15);
        setTextBoxSlot(newOverlayScreen(), 2, 2252345285017658L, 1, 1, 15);
        setTextBoxSlot(newOverlayScreen(), 3, 2252345285017658L, 1, 1, 15);
    }

    public final String stateText() {
        int stateId = stateId();
        switch (stateId) {
        case 1: return getTitleText();
        case 41: return getInfoText();
        case 3: return getDemoUrlKey();
        case 38: return buildSecondLinkLabel();
        case 4: return getFullGameText();
        case 18: return buildFirstLinkLabel();
        case 30: return getTopicText();
        case 6: return getBuyPromptText();
        case 5: return buildGameUrl();
        case 33: return getTopicPageText();
        case 57: return getKillsAndLossesText();
        case 62: return getLevelNameText();
        case 47: return getMessageText();
        case 59: return getUnlockMessage();
        case 58: return getBonusText();
        case 60: return getDemoUrlText();
        case 48: return getEntryStatusText();
        case 26: return getScoreText();
        case 69: return getVersionText();
        }
        return null;
    }

    public static final int getOptionValue() {
        switch (stateId()) {
            case 13:
            case 14:
                return soundSetting;
            case 20:
                return controlMode;
            case 23:
                return languageChoice;
            case 28:
            case 31:
                return textPageChoice;
            case 42:
                return currentLevelId;
            case 51:
                return controlMode;
            default:
                return defaultOptionValue();
        }
    }

    public static final void setOptionValue(int value) {
        // The old value is read first so that applySoundSettingInMenu fires only on a real change. States
        // 20 and 51 share controlMode.
        int previous = getOptionValue();
        switch (stateId()) {
            case 13:
            case 14:
                soundSetting = value;
                break;
            case 20:
                controlMode = value;
                break;
            case 23:
                languageChoice = value;
                break;
            case 28:
            case 31:
                textPageChoice = value;
                break;
            case 42:
                currentLevelId = value;
                break;
            case 51:
                controlMode = value;
                break;
            default:
                setDefaultOptionValue(value);
                break;
        }
        if (value != previous) {
            applySoundSettingInMenu();
        }
    }

    public static final int getOptionCount() {
        switch (stateId()) {
            case 7:
                return 3;
            case 13:
            case 14:
                return getSoundOptionCount();
            case 16:
                return 5;
            case 20:
                return getControlModeCount();
            case 23:
                return getLanguageCount();
            case 28:
            case 31:
                return getTopicCount();
            case 42:
                return getSectionCount();
            case 51:
                return getControlModeCount();
            default:
                return defaultOptionCount();
        }
    }

    public static final String getOptionLabel(int index) {
        switch (stateId()) {
            case 13:
            case 14:
                return getSoundLabel(index);
            case 20:
                return getControlModeLabel(index);
            case 23:
                return getLanguageOptionName(index);
            case 28:
            case 31:
                return getOptionText(index);
            case 42:
                return getLevelNumberText(index);
            case 51:
                return getControlModeLabel(index);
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
                runLoop();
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
        (thread = new Thread(instance)).setPriority(priority);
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
        startGame();
    }

    public final void loadAll() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {}
        loadLevelIndex();
        loadOutfits();
        initTextBoxSlots();
        initSoundTable();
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
            setPendingKey(68);
            loaded = true;
        }
    }

    public static void startLoader() {
        startThread(1);
    }

    // True while the loader thread (slot 1) is still running.
    private static boolean isLoading() {
        synchronized (threads) {
            return threads[1] != null;
        }
    }

    public static final void loadMenuLabels() {
        // Each entry holds five translations separated by commas.
        languageTable[3] =
                "Continue,Weiter,Seguir,Retour,Riprendi";
        languageTable[0] =
                "Paused,Pausiert,En pausa,Pause,In pausa";
        languageTable[2] =
                "Quit,Been.,Salir,Quit.,Esci";
        languageTable[1] =
                "Select,W\uFFFDhlen,Selec.,S\uFFFDlect.,Selez.";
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
        splashImages = null;
    }

    public static final void initView() {
        initLevel();
    }

    // Advances to the next of the splash images every 3 seconds and draws the current one.
    private static final void updateSplash() {
        int now = elapsedTime();
        int stage = splashStage;
        // Splash images 0 to 3 are each shown for at least 3 seconds.
        if (now - splashTime > 3000 && stage < 3) {
            stage++;
        }
        if (isBusy() || stage != splashStage) {
            clearSplashBackground(stage);
            if (stage != 0) {
                // The previous image is dropped and collected before the next one loads, so only
                // one splash image is held at a time.
                splashImages[0] = null;
                System.gc();
                splashImages[0] = loadImage(passThrough(new StringBuffer().append("/splash").append(stage).append(".png").toString()));
            }
            // 88,110 is the centre of the 176x220 screen, and anchor 3 is HCENTER | VCENTER.
            graphics.drawImage(splashImages[0], 88, 110, 3);
            if (splashStage != stage) {
                splashStage = stage;
                splashTime = now;
                if (splashStage > 0) {
                    splashImages[splashStage - 1] = null;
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
            currentTick++;
        }
    }

    public static final void repaintAll() {
        synchronized (lock) {
            clearPressedKeys();
            clearHeldKeys();
            canvas.repaintNow();
        }
    }

    public static final void onInterrupt() {
        synchronized (lock) {
            clearPressedKeys();
            clearHeldKeys();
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
            paintFrame(g, left, top);
            if (isPaused()) {
                drawPauseOverlay(g);
            }
            drawReport(g, left, top);
            drawFontPreview(g, left, top);
        }
    }

    private static final void drawPauseOverlay(Graphics g) {
        int height = max(44, 73);
        setColor(g, 0);
        fillRect(g, 0, 220 - height, 176, height);
        setColor(g, 13421772);
        drawLine(g, 1, 220 - height + 2, 174, 220 - height + 2);
        g.setFont(getDefaultFont());
        // Anchor 17 (TOP | HCENTER) centres the pause title under the grey line, and anchor 36
        // (BOTTOM | LEFT) puts the resume label in the bottom-left corner.
        g.drawString(getLocalizedString(0), 88, 220 - height + 6, 17);
        g.drawString(getLocalizedString(3), 2, 218, 36);
    }

    public static final boolean isPaused() {
        // gameState 0 means not started, 1 means running and 2 means paused.
        if (gameState == 2) {
            return true;
        }
        return false;
    }

    public static final void resumeGame(boolean initial) {
        clearPressedKeys();
        clearHeldKeys();
        if (gameState == 2) {
            gameState = 1;
            resumeSound();
            resumeLoop();
            startGameThread();
            requestRedraw(true);
            canvas.repaintNow();
        }
    }

    public static final void setPauseLocked(boolean locked) {
        pauseLocked = locked;
    }

    public static final void pauseGame() {
        // While pausing is locked, pause requests are dropped, not queued.
        if (pauseLocked) {
            return;
        }
        if (gameState == 1) {
            gameState = 2;
            clearPressedKeys();
            clearHeldKeys();
            stopGameThread();
            requestRedraw(true);
            suspendSound();
            pauseLoop();
            canvas.repaintNow();
        }
    }

    public final void shutdown() {
        synchronized (lock) {
            stopPlayerOnExit();
            saveLanguageRecord("swcwgf");
            // Progress is saved even before loading finishes, but quit is called only once loading
            // has completed.
            if (!loaded) {
                return;
            }
            killGameThread();
            return;
        }
    }

    public final void init() {
        synchronized (lock) {
            // Only the first call does the setup. gameState goes from 0 to 2 so that resumeGame
            // can move it to 1.
            if (gameState == 0) {
                gameState = 2;
                splashImages = new Image[4];
                splashImages[0] = loadImage("/splash0.png");
                attachMidlet(this);
                askLanguage = initLanguage();
                loadDemoMode();
                readFreeContentProperties();
                display.setCurrent(canvas);
                loadMenuLabels();
                initTables();
                resumeGame(true);
                initView();
                firstInit = false;
            }
        }
        for (int layer = 0; layer < 3; layer++) {
            createSystemFont(layer, 16777215);
        }
    }

    public static final int currentTime() {
        return clock.time;
    }

    public static final int elapsedTime() {
        return min(currentTime() - sceneStartTime, sceneDeadline - sceneStartTime);
    }

    public static final int loadDuration() {
        return sceneDeadline - sceneStartTime;
    }

    public static final int stateId() {
        return sceneId;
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
        return getStringAt(target);
    }

    public static final String rightSoftKeyLabel() {
        int target;
        if ((target = softKeyTargets[1]) == -128) {
            target = softKeyTargets[3];
        }
        if (target == -128) {
            return null;
        }
        return getStringAt(target);
    }

    public static final boolean followLink(int index) {
        int target;
        if ((target = softKeyTargets[index]) == -128) {
            return false;
        }
        setPendingKey(target);
        return true;
    }

    public static final int defaultOptionCount() {
        return queueCount;
    }

    public static final int defaultOptionValue() {
        return sceneCursor[sceneId];
    }

    public static final void setDefaultOptionValue(int value) {
        // Options for states without their own list are stored in sceneCursor, indexed by the
        // current state.
        sceneCursor[sceneId] = value;
        requestRedraw(false);
    }

    public static final String defaultOptionLabel(int index) {
        return getStringAt(itemQueue[index]);
    }

    public static final void requestRedraw(boolean wantFull) {
        redrawNeeded = true;
        // A pending full redraw stays set until render consumes it, so a later partial request
        // cannot downgrade it.
        redrawPending = redrawPending || wantFull;
    }

    private static final boolean shouldRender() {
        // A non-zero low byte in column 1 of the scene's table 0 row makes the scene redraw every
        // frame.
        boolean tileFlag = (getTableValue(0, sceneId, 1) & 0xff) != 0;
        return redrawNeeded
                || tileFlag
                || isPaused();
    }

    public static final boolean isBusy() {
        return redrawNow || isPaused();
    }

    public static final void pauseLoop() {
        clock.pause();
    }

    public static final void resumeLoop() {
        clock.resume();
    }

    public static final void stopLoop() {
        clock.stop();
    }

    public static final void setOverlay(Screen s) {
        overlay = s;
    }

    private static final void switchScene(int newScene, boolean direct) {
        int oldScene = sceneId;
        if (!direct) {
            if (sceneBackLinks[newScene] != 0) {
                int scene = oldScene;
                // This walks the back-links from the old scene, zeroing each one, until it reaches
                // newScene or 0. Because every visited link is zeroed, a revisited scene reads 0
                // next time, so the loop always ends.
                while (scene != newScene) {
                    if (scene == 0) {
                        break;
                    }
                    int next = sceneBackLinks[scene];
                    sceneBackLinks[scene] = 0;
                    scene = next;
                }
            } else {
                // remember link only when not already part of a chain
                sceneBackLinks[newScene] = oldScene;
            }
        } else {
            // Going back clears the old scene's link so the chain shrinks by one.
            sceneBackLinks[oldScene] = 0;
        }
        // While sceneBusy is set, trySelect returns early, so menu rebuilds triggered during
        // leave/enter are skipped until enterScene's own buildMenu runs.
        sceneBusy = true;
        leaveScene();
        sceneId = newScene;
        // scene 15 is redirected to scene 27
        if (sceneId == 15) {
            sceneId = 27;
        }
        enterScene();
        sceneBusy = false;
        // A full redraw is requested only when the target differs. The comparison uses newScene as
        // asked for, not the redirected id.
        requestRedraw(oldScene != newScene);
    }

    private static final boolean followSoftKey(int index) {
        int key = softKeyTargets[index];
        // -128 marks an empty slot.
        if (key != -128) {
            followLink(index);
            clearHeldKeys();
            return true;
        }
        return false;
    }

    public static final boolean handleKey(int key) {
        // Key 8 fires slot 5 and key 0 fires slot 4. If that slot is empty, the negated key goes
        // through the binding table.
        if (key == 8 && followSoftKey(5)) {
            return true;
        }
        if (key == 0 && followSoftKey(4)) {
            return true;
        }
        if (processKey(-key)) {
            return true;
        }
        return false;
    }

    public static final void setPendingKey(int key) {
        queuedKey = key;
    }

    public static final boolean hasPendingKey() {
        if (queuedKey != -1) {
            return processKey(queuedKey);
        }
        return false;
    }

    public static final boolean processKey(int key) {
        // The queued key is cleared first, so a queued key runs at most once.
        queuedKey = -1;
        // The overlay's own action takes priority over the scene's bindings.
        if (overlay != null && overlay.getActionId() == key) {
            overlay.activate();
            refreshFocus();
            return true;
        }
        int prevScene = sceneId;
        // lookupFlags packs a binding into one int: bits 0-7 are the condition id, bits 8-15 the
        // action, and the bits above are the signed result. An unbound key returns 0, which means
        // condition 0 (passes), action 0 (none) and result 0, so processKey returns false.
        int hit = lookupFlags(key);
        if (!checkCondition(hit & 0xff)) {
            return false;
        }
        runAction((hit >> 8) & 0xff);
        if (prevScene == sceneId) {
            // The result is applied only when the action left the scene unchanged. If the action
            // switched scenes, the binding's result is dropped and false is returned.
            return applyResult(hit >> 16);
        }
        return false;
    }

    private static final void runAction(int action) {
        switch (action) {
            case 1:
                scheduleResetWithSet803();
                break;
            case 2:
                markDemoFinished();
                break;
            case 3:
                instance.reloadLanguage();
                break;
            case 4:
                instance.cycleLanguage();
                break;
            case 5:
                instance.launchFirstLink();
                break;
            case 6:
                lockForFirstLink();
                break;
            case 7:
                unlockAfterFirstLink();
                break;
            case 8:
                enterMenu();
                break;
            case 9:
                scheduleStartupLoad();
                break;
            case 10:
                scheduleResetAll();
                break;
            case 11:
                loadResourceSetC01();
                break;
            case 12:
                scheduleLoadProgress();
                break;
            case 13:
                pauseSoundAndRecheck();
                break;
            case 14:
                instance.enterLanguageMenu();
                break;
            case 15:
                playStartSound();
                break;
            case 16:
                releaseSplash();
                break;
            case 17:
                startLoader();
                break;
            case 18:
                instance.openGameUrl();
                break;
            case 19:
                loadResourceSet801();
                break;
            case 20:
                turnSoundOn();
                break;
            case 21:
                turnSoundOff();
                break;
            case 22:
                markCursor();
                break;
            case 23:
                instance.launchSecondLink();
                break;
            case 24:
                lockForSecondLink();
                break;
            case 25:
                unlockAfterSecondLink();
                break;
            case 26:
                startOpeningLetterbox();
                break;
            case 27:
                closeMessage();
                break;
            case 28:
                resumeSceneSound();
                break;
            case 29:
                loadResourceSet803();
                break;
            case 30:
                resetSession();
                break;
            case 31:
                applyVolumeSetting();
                break;
            case 32:
                scheduleSaveProgress();
                break;
            case 33:
                scheduleSaveSettings();
                break;
            case 34:
                loadResourceSet80();
                break;
            case 36:
                loadCurrentLevel();
                break;
            case 37:
                instance.startLevelMusic();
                break;
            case 38:
                instance.runGameTick();
                break;
            case 39:
                finishLevel();
                break;
            case 40:
                resetAnimationTick();
                break;
            case 41:
                resetActionCount();
                break;
            case 42:
                selectSavedEpisode();
                break;
            case 44:
                instance.enterEpisodeSelect();
                break;
            case 45:
                retryEpisode();
                break;
            case 46:
                buildUnlockMessage();
                break;
            case 47:
                instance.resetGame();
                break;
            case 48:
                scheduleApplyLanguage();
                break;
            case 51:
                instance.handleMenuKeys();
                break;
            case 52:
                instance.stopCursorMove();
                break;
            case 53:
                scheduleLevelLoad();
                break;
            case 54:
                enterMainMenu();
                break;
            case 55:
                waitForResources();
                break;
            case 56:
                storeCursor();
                break;
            case 57:
                restoreCursor();
                break;
            case 0:
                break;
        }
    }

    private static final void startSceneThread(int action) {
        if (action == 255) {
            // 255 means no thread is started.
            return;
        }
        startThread(action);
    }

    private static final void selectListEntry() {
        // This relies on buildMenu having clamped the cursor below queueCount.
        int idx = sceneCursor[sceneId];
        processKey(itemQueue[idx]);
    }

    private static final boolean applyResult(int result) {
        // Results: 0 means not handled, -3 handled with nothing else, -2 runs the queued item at
        // the cursor, -1 quits, -4 goes back one link, 73 and above start a chain, and anything
        // else is a scene id.
        if (result == 0) {
            return false;
        }
        if (result == -3) {
            return true;
        }
        if (result == -2) {
            selectListEntry();
        } else if (result == -1) {
            exitGame();
        } else if (result == -4) {
            switchScene(sceneBackLinks[sceneId], true);
        } else if (result >= 73) {
            runChain(result);
        } else {
            switchScene(result, false);
        }
        return true;
    }

    private static final void exitGame() {
        sceneId = 0;
        clearItems();
        // MIDP does not call destroyApp after notifyDestroyed, so cleanup is invoked here first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    private static final void runChain(int entry) {
        // Table 2 gives the first row in table 3 for entry (result - 73). Rows are tried in order
        // and the first one whose condition passes is run. There is no end bound, so each chain
        // must finish with a row whose condition always holds.
        int key = getTableValue(2, entry - 73, 0);
        while (true) {
            int hit = getTableValue(3, key, 0);
            if (checkCondition(hit & 0xff)) {
                runAction((hit >> 8) & 0xff);
                applyResult(hit >>> 16);
                return;
            }
            key++;
        }
    }

    private static final boolean checkCondition(int id) {
        boolean result = true;
        // The low 7 bits select the test. 0 and ids without a case leave result true, and bit 7
        // inverts it. Example: 0x87 (135) means "sound is off".
        switch (id & 127) {
            case 1:
                result = isDemoMode();
                break;
            case 2:
                result = isDemoActive();
                break;
            case 3:
                result = isDemoFinished();
                break;
            case 4:
                result = hasUnsavedSettings();
                break;
            case 5:
                result = hasMultipleLanguages();
                break;
            case 6:
                result = instance.hasLanguageChoiceChanged();
                break;
            case 7:
                result = canPlaySound();
                break;
            case 8:
                result = supportsSound();
                break;
            case 9:
                result = isFirstLinkEnabled();
                break;
            case 10:
                result = isSecondLinkEnabled();
                break;
            case 11:
                result = hasNewlyUnlocked();
                break;
            case 12:
                result = isLocked();
                break;
            case 13:
                result = isLevelComplete();
                break;
            case 14:
                result = alwaysFalse();
                break;
            case 15:
                result = isLevelAdvanced();
                break;
            case 16:
                result = isGameFinished();
                break;
            case 17:
                result = wasLevelAttempted();
                break;
            case 18:
                result = isSelectedEpisodeLocked();
                break;
            case 19:
                result = askLanguage;
                break;
        }
        // ids above 127 negate the condition
        if (id > 127) {
            return !result;
        }
        return result;
    }

    public static final void render(Graphics g) {
        // The time is sampled even when drawing is skipped, so tickFrame's deadline check sees the
        // current frame's time.
        frameTime = currentTime();
        if (!shouldRender()) {
            return;
        }
        // Flags are cleared before drawing, so redraw requests made while drawing schedule another
        // frame instead of being lost.
        redrawNeeded = false;
        // redrawNow holds the full-redraw request for this frame only. isBusy reports it until the
        // end of render.
        redrawNow = redrawPending;
        redrawPending = false;
        renderFrame(g);
        switch (sceneId) {
            case 1:
                instance.runGameTick();
                break;
            case 2:
                restartDemoStage();
                break;
            case 3:
                instance.onDemoFrame();
                break;
            case 4:
                instance.onDemoPause();
                break;
            case 5:
                instance.onDemoTick();
                break;
            case 6:
                instance.onDemoResume();
                break;
            case 7:
                paintOptionsMenu();
                break;
            case 8:
                paintInfoMenu();
                break;
            case 9:
                instance.paintFooterTextPage();
                break;
            case 10:
                instance.paintTopicPage();
                break;
            case 11:
                instance.paintBlankScene11();
                break;
            case 12:
                instance.paintBlankScene12();
                break;
            case 13:
                paintOptionsSubmenu();
                break;
            case 14:
                paintSoundMenu();
                break;
            case 15:
                paintLanguageMenu();
                break;
            case 16:
                paintMainMenu();
                break;
            case 17:
                paintFirstLinkWait();
                break;
            case 18:
                paintFirstLink();
                break;
            case 19:
                instance.paintInfoScene19();
                break;
            case 20:
                paintControlsMenu();
                break;
            case 21:
                instance.paintWaitScene21();
                break;
            case 22:
                instance.paintExitMessage();
                break;
            case 23:
                paintLanguageOptionMenu();
                break;
            case 24:
                instance.paintWaitScene24();
                break;
            case 25:
                instance.paintInfoScene25();
                break;
            case 26:
                instance.paintScore();
                break;
            case 27:
                paintSplash();
                break;
            case 28:
                paintHelpTopicsMenu();
                break;
            case 29:
                instance.paintBlankScene29();
                break;
            case 30:
                instance.paintBlankScene30();
                break;
            case 31:
                paintInGameTopicMenu();
                break;
            case 32:
                paintInGameSelector();
                break;
            case 33:
                instance.paintHelpPage();
                break;
            case 34:
                paintMissionFailed();
                break;
            case 35:
                paintMissionFailedDetail();
                break;
            case 36:
                paintInGameMenu();
                break;
            case 37:
                paintSecondLinkWait();
                break;
            case 38:
                paintSecondLink();
                break;
            case 40:
                instance.paintGameplay();
                break;
            case 41:
                paintTitledInfo();
                break;
            case 42:
                instance.paintEpisodeSelect();
                break;
            case 43:
                showHelpTitle();
                break;
            case 45:
                drawFooter();
                break;
            case 46:
                paintBlackScene46();
                break;
            case 47:
                paintInGameMessage();
                break;
            case 48:
                paintStatusDetail();
                break;
            case 49:
                openPauseMenu();
                break;
            case 50:
                paintResultPanel();
                break;
            case 51:
                showEndScreen();
                break;
            case 52:
                paintStartupLoading();
                break;
            case 53:
                paintLoadingScene53();
                break;
            case 54:
                paintLoadingScene54();
                break;
            case 55:
                paintMissionComplete();
                break;
            case 56:
                paintLoadingScene56();
                break;
            case 57:
                paintStatsPanel();
                break;
            case 58:
                paintBonusDetail();
                break;
            case 59:
                paintResultPanel();
                break;
            case 60:
                instance.onDemoEnd();
                break;
            case 61:
                instance.paintWaitScene61();
                break;
            case 62:
                paintMissionIntro();
                break;
            case 63:
                paintLoadingScene63();
                break;
            case 64:
                paintLoadingScene64();
                break;
            case 65:
                paintLoadingScene65();
                break;
            case 66:
                paintLoadingScene66();
                break;
            case 67:
                paintLoadingScene67();
                break;
            case 68:
                instance.paintInGameLoading();
                break;
            case 69:
                instance.paintAboutPage();
                break;
            case 70:
                instance.paintWaitScene70();
                break;
            case 71:
                paintLoadingScene71();
                break;
            case 72:
                paintLoadingScene72();
                break;
        }
        drawDebugStatus();
        redrawNow = false;
        // renderedOnce gates the scene's after-first-frame hooks in tickFrame.
        renderedOnce = true;
    }

    public static final void updateTimer() {
        clock.update();
    }

    public static final void tickFrame() {
        // Key 66 is the scene timeout. It fires on every tick past the deadline until a scene
        // switch resets the deadline through startTimer.
        if (frameTime >= sceneDeadline) {
            processKey(66);
        }
        // Table 0, column 0: byte 0 is the per-tick action, byte 1 the leave action, byte 2 the
        // enter action, and byte 3 an action run once after the first render.
        int state = getTableValue(0, sceneId, 0);
        runAction(state & 0xff);
        if (renderedOnce) {
            if (!enterDone) {
                enterDone = true;
                runAction(state >>> 24);
            }
            if (!leaveDone) {
                leaveDone = true;
                // Column 1, byte 1 picks a thread to start once after the first render. 255 means
                // none.
                startSceneThread((getTableValue(0, sceneId, 1) >> 8) & 0xff);
            }
        }
        if (overlay != null) {
            overlay.update();
            refreshFocus();
        }
    }

    private static void refreshFocus() {
        if (overlay == null) {
            return;
        }
        int id = overlay.getActionId();
        // An unchanged overlay action id skips the rebuild and redraw.
        if (lastOverlayId == id) {
            return;
        }
        // Slots 0 and 5 are emptied before the overlay's own action is added. Empty slots hold
        // -128, which removeItem ignores.
        removeItem(softKeyTargets[0]);
        removeItem(softKeyTargets[5]);
        if (id != -128) {
            lastOverlayId = id;
            addItem(id);
        } else {
            lastOverlayId = -128;
            trySelect();
        }
        requestRedraw(true);
    }

    public static final void trySelect() {
        // No rebuild happens mid scene switch, and none happens unless some item's visibility has
        // gone stale.
        if (sceneBusy) {
            return;
        }
        if (!hasSelectable()) {
            return;
        }
        clearItems();
        buildMenu();
        requestRedraw(true);
    }

    private static final void enterScene() {
        enterDone = false;
        leaveDone = false;
        renderedOnce = false;
        // The enter action runs before buildMenu, so item conditions see its effects.
        runAction((getTableValue(0, sceneId, 0) >> 16) & 0xff);
        int mode = getTableValue(0, sceneId, 2) & 0xff;
        if (mode == 1) {
            showSceneTextBox();
        } else if (mode == 2) {
            // Mode 2 keeps the score below the limit. Example: limit 10 and score 12 store 9.
            cursorMin = getOptionCount();
            cursorMax = getOptionValue();
            if (cursorMax >= cursorMin) {
                cursorMax = cursorMin - 1;
                setOptionValue(cursorMax);
            }
        }
        buildMenu();
        startTimer();
    }

    private static final void leaveScene() {
        int state = getTableValue(0, sceneId, 0);
        // If the scene is left before its first render, the byte-3 action still runs here, so it
        // runs exactly once per visit.
        if (!enterDone) {
            runAction(state >>> 24);
            enterDone = true;
        }
        runAction((state >> 8) & 0xff);
        if (overlay != null) {
            Screen.release();
        }
        overlay = null;
        cursorMin = 0;
        cursorMax = 0;
        clearItems();
        resetLastKeys();
    }

    private static final int findMenuIndex(int key) {
        // The key sits in the upper 16 bits and the scene in the lower. Example: scene 5, key 66
        // gives 0x420005. The first matching row wins.
        int target = sceneId | (key << 16);
        for (int i = 0, n = getTableRowCount(4); i < n; i++) {
            if (getTableValue(4, i, 0) == target) {
                return i;
            }
        }
        return -1;
    }

    private static final int lookupFlags(int key) {
        int index = findMenuIndex(key);
        if (index == -1) {
            return 0;
        }
        return getTableValue(4, index, 1);
    }

    public static void loadTables() {
        clearItems();
        (sceneItemMasks[1])[1] = 8;
        (sceneItemMasks[1])[2] = 16;
        (sceneItemMasks[3])[0] = 1;
        (sceneItemMasks[4])[0] = 24;
        (sceneItemMasks[5])[0] = 1;
        (sceneItemMasks[6])[1] = 64;
        (sceneItemMasks[7])[1] = 9;
        (sceneItemMasks[7])[4] = -56;
        (sceneItemMasks[7])[5] = 64;
        (sceneItemMasks[8])[1] = 9;
        (sceneItemMasks[8])[5] = -128;
        (sceneItemMasks[8])[6] = 1;
        (sceneItemMasks[10])[1] = 8;
        (sceneItemMasks[12])[1] = 8;
        (sceneItemMasks[13])[1] = 9;
        (sceneItemMasks[14])[1] = 9;
        (sceneItemMasks[15])[7] = -128;
        (sceneItemMasks[15])[8] = 1;
        (sceneItemMasks[16])[1] = 65;
        (sceneItemMasks[16])[3] = -36;
        (sceneItemMasks[16])[4] = 1;
        (sceneItemMasks[16])[6] = 18;
        (sceneItemMasks[18])[0] = 1;
        (sceneItemMasks[20])[1] = 9;
        (sceneItemMasks[21])[0] = 24;
        (sceneItemMasks[23])[1] = 9;
        (sceneItemMasks[26])[0] = 1;
        (sceneItemMasks[28])[1] = 9;
        (sceneItemMasks[30])[1] = 8;
        (sceneItemMasks[31])[1] = 9;
        (sceneItemMasks[33])[1] = 8;
        (sceneItemMasks[35])[0] = 24;
        (sceneItemMasks[36])[1] = 25;
        (sceneItemMasks[36])[3] = 96;
        (sceneItemMasks[36])[4] = -64;
        (sceneItemMasks[36])[5] = 28;
        (sceneItemMasks[38])[0] = 1;
        (sceneItemMasks[40])[2] = 64;
        (sceneItemMasks[41])[0] = 1;
        (sceneItemMasks[41])[2] = 1;
        (sceneItemMasks[42])[0] = 64;
        (sceneItemMasks[42])[1] = 1;
        (sceneItemMasks[43])[1] = 9;
        (sceneItemMasks[43])[4] = 6;
        (sceneItemMasks[47])[1] = 9;
        (sceneItemMasks[48])[0] = 24;
        (sceneItemMasks[51])[1] = 9;
        (sceneItemMasks[53])[0] = 24;
        (sceneItemMasks[54])[0] = 24;
        (sceneItemMasks[55])[0] = 24;
        (sceneItemMasks[57])[0] = 1;
        (sceneItemMasks[58])[0] = 1;
        (sceneItemMasks[59])[0] = 1;
        (sceneItemMasks[60])[0] = 64;
        (sceneItemMasks[60])[2] = 4;
        (sceneItemMasks[62])[0] = 1;
        (sceneItemMasks[69])[1] = 8;
        (sceneItemMasks[70])[0] = 24;
        // Start-up scene. sceneItemMasks must already hold at least 71 rows of 9 bytes each.
        switchScene(39, false);
    }

    /**
     * Rebuild the active items of the current scene: first pass = queue-lane items,
     * second pass = slot items. Clamps the scene cursor after the first pass.
     */
    private static final void buildMenu() {
        boolean preferred = true;
        do {
            byte[] row = sceneItemMasks[sceneId];
            for (int id = 0; id < 72; id++) {
                // Item id i is bit (i & 7) of byte (i >> 3), so 72 ids need 9 bytes per scene row.
                byte mask = row[id >> 3];
                if ((mask & (1 << (id & 7))) != 0) {
                    // Lane 2 is the queue. The first pass adds queue items in id order, and the
                    // second pass fills the slots.
                    boolean matchPass = (getTableValue(1, id, 0) == 2);
                    if ((preferred && matchPass) || (!preferred && !matchPass)) {
                        if (checkCondition(lookupFlags(id) & 0xff)) {
                            addItem(id);
                        }
                    }
                }
            }
            if (!preferred) {
                break;
            }
            int n;
            if ((n = sceneCursor[sceneId]) > 0) {
                // The cursor is clamped once the queue is complete. With an empty queue a positive
                // cursor becomes -1.
                if (n > (queueCount - 1)) {
                    sceneCursor[sceneId] = (queueCount - 1);
                }
            }
            preferred = false;
        } while (true);
        // clearItems wiped the slots, so -128 forces refreshFocus to re-add the overlay's action.
        lastOverlayId = -128;
        refreshFocus();
    }

    /**
     * Add a menu action to the correct HUD slot / queue.
     */
    public static final void addItem(int id) {
        int lane = getTableValue(1, id, 0);
        if (lane == 2) {
            // Items are appended without a duplicate or capacity check, so the caller decides what
            // gets added.
            itemQueue[queueCount++] = id;
        } else {
            softKeyTargets[lane] = id;
        }
    }

    /**
     * Remove a menu action from its HUD slot / queue.
     */
    public static final void removeItem(int id) {
        if (id == -128) {
            return;
        }
        int lane = getTableValue(1, id, 0);
        if (lane == 2) {
            for (int i = 0; i < queueCount; i++) {
                if (itemQueue[i] == id) {
                    // This removes only the first match and shifts the rest left. The copy spans
                    // the whole array, not just queueCount entries.
                    System.arraycopy(itemQueue, i + 1, itemQueue, i, itemQueue.length - (i + 1));
                    queueCount--;
                    return;
                }
            }
            return;
        }
        // The lane is cleared whether or not it held this id.
        softKeyTargets[lane] = -128;
    }

    /**
     * Check whether any item's condition no longer matches its active state.
     */
    private static final boolean hasSelectable() {
        byte[] row = sceneItemMasks[sceneId];
        for (int id = 0; id < 72; id++) {
            byte mask = row[id >> 3];
            if ((mask & (1 << (id & 7))) != 0) {
                if (checkCondition(lookupFlags(id) & 0xff)) {
                    if (!isItemActive(id)) {
                        return true;
                    }
                } else if (isItemActive(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For a slot lane, check whether the action holds its slot;
     * for the queue lane, check whether the action is absent from the queue.
     */
    private static final boolean isItemActive(int id) {
        // For the queue lane the result is true when the id is absent.
        int lane = getTableValue(1, id, 0);
        if (lane == 2) {
            boolean found = false;
            for (int i = 0; i < queueCount; i++) {
                if (itemQueue[i] == id) {
                    found = true;
                    break;
                }
            }
            return !found;
        }
        return softKeyTargets[lane] == id;
    }

    /**
     * Start the scene timer and set the deadline for the automatic key 66.
     */
    private static final void startTimer() {
        // The clock is updated first, so sceneStartTime is the current time rather than the last
        // tick's.
        clock.update();
        sceneStartTime = currentTime();
        // If key 66's condition fails, the deadline keeps its previous value.
        if (checkCondition(lookupFlags(66) & 0xff)) {
            // The upper 16 bits of column 1 hold the timeout, in currentTime units. Example: start
            // 1000 and value 3000 give a deadline of 4000. A value of 0 disables the timeout.
            int sec = getTableValue(0, sceneId, 1) >>> 16;
            if (sec > 0) {
                sceneDeadline = sceneStartTime + sec;
            } else {
                sceneDeadline = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Reset all menu action slots and queue.
     */
    private static final void clearItems() {
        // Only the count is reset, and queue entries beyond it are ignored.
        queueCount = 0;
        for (int i = 0; i < softKeyTargets.length; i++) {
            softKeyTargets[i] = -128;
        }
    }

	public static final void aimUnit(int i, int i_1_, boolean bool, boolean bool_2_)
	{
		int i_3_;
		// The target angle is kept only when a tile was found; otherwise the unit is left as it
		// was.
		if ((i_3_ = findTargetAngle(i_1_, bool, bool_2_, squadGoalX[i], squadGoalY[i])) != -1) {
			squadHeadings[i] = i_3_;
			setUnitFlag(i, 4, true, false);
		}
	}

	public static final boolean aimLinked(int i, int i_1_, boolean bool, boolean bool_2_)
	{
		int i_3_;
		if ((i_3_ = findTargetAngle(i_1_, bool, bool_2_, entityX[squadHeads[i]], entityY[squadHeads[i]])) != -1) {
			storeLinkDelay(squadKinds[i], squadHeads[i], i_3_);
			setUnitFlag(i, 4, true, false);
			return true;
		}
		return false;
	}

	/* Angle from the given position to the chosen target tile, or -1 when none was found. */
	private static int findTargetAngle(int i, boolean bool, boolean bool_1_, int i_2_, int i_3_)
	{
		findTargetTile(toTileX(i_2_), toTileX(i_3_), 5, i, bool, bool_1_);
		if (targetTileX != -1 && targetTileY != -1)
			return angleOf(tileCenter(targetTileX) - i_2_, tileCenter(targetTileY) - i_3_);
		return -1;
	}

	/*
	 * Searches the square of the given radius around a tile; pattern 0 keeps the
	 * diagonals, pattern 1 the diagonals and straight lines, any other value all tiles.
	 * Picks either a random match or the nearest one.
	 */
	private static final void findTargetTile(int i, int i_1_, int i_2_, int i_3_, boolean bool, boolean bool_4_)
	{
		// The random source is reseeded from the clock only in random mode.
		if (bool_4_)
			Clock.random.setSeed(abs((int) System.currentTimeMillis()));
		int i_5_ = Integer.MAX_VALUE;
		targetTileX = -1;
		targetTileY = -1;
		for (int i_6_ = i + i_2_; i_6_ >= i - i_2_; i_6_--) {
			for (int i_7_ = i_1_ + i_2_; i_7_ >= i_1_ - i_2_; i_7_--) {
				if (i_3_ == 0 ? abs(i_6_ - i) == abs(i_7_ - i_1_)
				    : i_3_ != 1 || abs(i_6_ - i) == abs(i_7_ - i_1_) || i_6_ == i || i_7_ == i_1_) {
					byte b = tileAt(i_6_, i_7_);
					if (bool && isOddPickupType(b) || !bool && isPickupType(b)) {
						if (bool_4_) {
							if (targetTileX == -1 || randomMod(5) == 0) {
								targetTileX = i_6_;
								targetTileY = i_7_;
							}
						} else {
							int i_8_;
							if ((i_8_ = distance(i_6_, i, i_7_, i_1_)) < i_5_) {
								i_5_ = i_8_;
								targetTileX = i_6_;
								targetTileY = i_7_;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Outside the map this returns 0, which no type test accepts. setTileAt does no bounds check.
	 */
	public static final byte tileAt(int i, int i_1_)
	{
		if (i >= 0 && i < mapColumns && i_1_ >= 0 && i_1_ < mapRows)
			return objectTileData[i_1_ * mapColumns + i];
		return 0;
	}

	public static final void setTileAt(int i, int i_1_, byte b, boolean bool)
	{
		objectTileData[i_1_ * mapColumns + i] = b;
		if (bool)
			markRegionDirty(i, i, i_1_, i_1_);
	}

	/* The following tests check a tile type against a fixed bit set of types. */
	public static final boolean isBlockingType(int i)
	{
		if ((0xe3008000 & 1 << i) != 0)
			return true;
		return false;
	}

	public static final boolean isObstacleType(int i)
	{
		if ((0xe2e08000 & 1 << i) != 0)
			return true;
		return false;
	}

	public static final boolean isHazardType(int i)
	{
		if ((0xe46000 & 1 << i) != 0)
			return true;
		return false;
	}

	public static final boolean isPickupType(int i)
	{
		if (i >= 6 && i <= 13)
			return true;
		return false;
	}

	/**
	 * Accepts 7, 9, 11 and 13.
	 */
	public static final boolean isOddPickupType(int i)
	{
		if ((i & 1) == 1 && isPickupType(i))
			return true;
		return false;
	}

	/**
	 * 198 x 216 pixels holds 11 x 12 tiles of 18 pixels. It is created lazily by refreshTiles.
	 */
	public static final void createMapImage()
	{
		mapImage = Image.createImage(198, 216);
		mapGraphics = mapImage.getGraphics();
		setColor(mapGraphics, 0);
		fillRect(mapGraphics, 0, 0, 198, 216);
	}

	public static final void markDirty(boolean z)
	{
		mapDirty = true;
		fullRedraw |= z;
		// A full redraw covers any pending region, so the region request is dropped.
		regionRedrawPending &= !fullRedraw;
	}

	/**
	 * Only one region is held, given as first column, last column, first row, last row. A second
	 * call before the next redraw replaces the first one.
	 */
	public static final void markRegionDirty(int i, int i_0_, int i_1_, int i_2_)
	{
		mapDirty = true;
		regionRedrawPending = true;
		regionLeft = i;
		regionRight = i_0_;
		regionTop = i_1_;
		regionBottom = i_2_;
	}

	/* The back buffer wraps around, so it is drawn in up to four pieces. */
	public static final void drawMapView(int i, int i_3_, int i_4_, int i_5_)
	{
		Graphics graphics = AppTHQswcw.graphics;
		if (mapDirty)
			refreshTiles(i_4_, i_5_);
		int i_6_ = i_4_ % 198;
		int i_7_ = i_5_ % 216;
		int i_8_ = 198 - i_6_;
		int i_9_ = 216 - i_7_;
		graphics.drawImage(mapImage, -i_6_, -i_7_, 20);
		if (i_9_ < i_3_)
			graphics.drawImage(mapImage, -i_6_, i_9_, 20);
		if (i_8_ < i) {
			graphics.drawImage(mapImage, i_8_, -i_7_, 20);
			if (i_9_ < i_3_)
				graphics.drawImage(mapImage, i_8_, i_9_, 20);
		}
	}

	/**
	 * Tile columns and rows are worked out at 18 pixels per tile and clamped to the map; the back
	 * buffer holds at most 11 columns and 12 rows. drawnLeftColumn and drawnTopRow keep the left column
	 * and top row from the last call, so only rows and columns that have scrolled into view are
	 * drawn again.
	 */
	private static final void refreshTiles(int i, int i_10_)
	{
		if (mapImage == null)
			createMapImage();
		mapDirty = false;
		int i_11_ = i / 18;
		int i_12_ = i_10_ / 18;
		int i_13_ = mapColumns - 1;
		int i_14_ = i_11_ + 11 - 1;
		int i_15_ = i_13_ < i_14_ ? i_13_ : i_14_;
		int i_16_ = mapRows - 1;
		int i_17_ = i_12_ + 12 - 1;
		int i_18_ = i_16_ < i_17_ ? i_16_ : i_17_;
		// Region redraw uses the bounds stored by markRegionDirty, and it runs before any full or
		// incremental pass.
		if (regionRedrawPending) {
			regionRedrawPending = false;
			for (int i_19_ = i_12_; i_19_ <= i_18_; i_19_++) {
				int i_20_ = i_19_ * 18 % 216;
				for (int i_21_ = i_15_; i_21_ >= i_11_; i_21_--) {
					int i_22_ = i_21_ * 18 % 198;
					if (i_21_ >= regionLeft && i_21_ <= regionRight
					    && i_19_ >= regionTop && i_19_ <= regionBottom)
						drawTile(mapGraphics, i_21_, i_19_, i_22_,
							 i_20_);
				}
			}
		}
		if (fullRedraw) {
			fullRedraw = false;
			for (int i_23_ = i_12_; i_23_ <= i_18_; i_23_++) {
				int i_24_ = i_23_ * 18 % 216;
				for (int i_25_ = i_15_; i_25_ >= i_11_; i_25_--) {
					int i_26_ = i_25_ * 18 % 198;
					drawTile(mapGraphics, i_25_, i_23_, i_26_, i_24_);
				}
			}
		} else {
			// Incremental redraw: when the top row moves from 3 to 5, this loop finds nothing to
			// do and the next loop draws rows 15 and 16. Tiles land at (index * 18) modulo the
			// buffer size and overwrite the tiles that scrolled out.
			for (int i_27_ = i_12_; i_27_ < drawnTopRow; i_27_++)
				redrawRow(i_11_, i_15_, i_27_, i_27_ * 18 % 216);
			for (int i_28_ = drawnTopRow + 12; i_28_ <= i_18_; i_28_++)
				redrawRow(i_11_, i_15_, i_28_, i_28_ * 18 % 216);
			for (int i_29_ = drawnLeftColumn - 1; i_29_ >= i_11_; i_29_--)
				redrawColumn(i_12_, i_18_, i_29_, i_29_ * 18 % 198);
			for (int i_30_ = i_15_; i_30_ >= drawnLeftColumn + 11; i_30_--)
				redrawColumn(i_12_, i_18_, i_30_, i_30_ * 18 % 198);
		}
		drawnLeftColumn = i_11_;
		drawnTopRow = i_12_;
	}

	public static final void redrawRow(int i, int i_31_, int i_32_, int i_33_)
	{
		for (int i_34_ = i_31_; i_34_ >= i; i_34_--) {
			int i_35_ = i_34_ * 18 % 198;
			drawTile(mapGraphics, i_34_, i_32_, i_35_, i_33_);
		}
	}

	public static final void redrawColumn(int i, int i_36_, int i_37_, int i_38_)
	{
		for (int i_39_ = i; i_39_ <= i_36_; i_39_++) {
			int i_40_ = i_39_ * 18 % 216;
			drawTile(mapGraphics, i_37_, i_39_, i_38_, i_40_);
		}
	}

	public static final void drawTileSprite(Graphics graphics, int i, int i_41_, int i_42_, int i_43_)
	{
		byte b = tileFlags(i, i_41_);
		if (b != 0) {
			if (b == 1) {
				drawIcon(graphics, 19, i_42_, i_43_, 0);
				return;
			}
			if (b == 24) {
				drawIcon(graphics, 22, i_42_, i_43_, 0);
				return;
			}
			if (b == 4) {
				drawIcon(graphics, 20, i_42_, i_43_, 0);
				return;
			}
			if (b == 3) {
				drawIcon(graphics, 21, i_42_, i_43_, 0);
				return;
			}
			if (isBlockedTile(i, i_41_, false)) {
				int i_44_ = getEntryGroup(currentLevel);
				if (isSpecialTheme())
					setColor(graphics, 3883601);
				else if (i_44_ == 2)
					setColor(graphics, 2190485);
				else if (i_44_ == 0)
					setColor(graphics, 3022871);
				else if (i_44_ == 1)
					setColor(graphics, 2965283);
				fillRect(graphics, i_42_, i_43_, 18, 18);
				// Edge and corner pieces depend on which neighbours are blocked. Neighbours are
				// tested with bool set, so type 24 counts as open here. The theme colour is set
				// before the fill.
				if (!isBlockedTile(i, i_41_ + 1, true)) {
					drawIcon(graphics, 25, i_42_, i_43_, 0);
					return;
				}
				if (!isBlockedTile(i + 1, i_41_, true)) {
					if (isBlockedTile(i, i_41_ - 1, true)) {
						drawIcon(graphics, 17, i_42_, i_43_, 2);
						return;
					}
					if (!isBlockedTile(i + 1, i_41_ - 1, true)) {
						drawIcon(graphics, 23, i_42_, i_43_, 3);
						return;
					}
				} else if (!isBlockedTile(i, i_41_ - 1, true)) {
					if (isBlockedTile(i - 1, i_41_, true)) {
						drawIcon(graphics, 17, i_42_, i_43_, 3);
						return;
					}
					if (!isBlockedTile(i - 1, i_41_ - 1, true)) {
						drawIcon(graphics, 23, i_42_, i_43_, 0);
						return;
					}
				} else {
					if (!isBlockedTile(i - 1, i_41_, true)) {
						drawIcon(graphics, 17, i_42_, i_43_, 0);
						return;
					}
					if (!isBlockedTile(i + 1, i_41_ + 1, true)) {
						drawIcon(graphics, 17, i_42_, i_43_, 2);
						return;
					}
					if (!isBlockedTile(i - 1, i_41_ + 1, true)) {
						drawIcon(graphics, 17, i_42_, i_43_, 0);
						return;
					}
					if (!isBlockedTile(i + 1, i_41_ - 1, true)) {
						drawIcon(graphics, 24, i_42_, i_43_, 3);
						return;
					}
					if (!isBlockedTile(i - 1, i_41_ - 1, true))
						drawIcon(graphics, 24, i_42_, i_43_, 0);
				}
				return;
			}
		}
		drawIcon(graphics, 18, i_42_, i_43_, 0);
	}

	public static final void drawTile(Graphics graphics, int i, int i_45_, int i_46_, int i_47_)
	{
		drawTileSprite(graphics, i, i_45_, i_46_, i_47_);
		drawTileOverlay(graphics, i, i_45_, i_46_, i_47_);
	}

	public static final void drawTileOverlay(Graphics graphics, int i, int i_48_, int i_49_, int i_50_)
	{
		byte b = tileAt(i, i_48_);
		if (b != 0) {
			switch (b) {
			case 25:
				drawOutfit(graphics, 8, i_49_ + 9, i_50_ + 9);
			}
		}
	}

	/**
	 * The top bit is masked off with 0x7F. Cells outside the map report 25, which isBlockingType
	 * accepts, so the map edge counts as blocked.
	 */
	public static final byte tileFlags(int i, int i_51_)
	{
		if (i >= 0 && i < mapColumns && i_51_ >= 0 && i_51_ < mapRows)
			return (byte) (baseTileData[i_51_ * mapColumns + i] & ~Byte.MIN_VALUE);
		return (byte) 25;
	}

	public static final boolean isBlockedAt(int i, int i_52_, boolean bool)
	{
		return isBlockedTile(toTileX(i), toTileX(i_52_), bool);
	}

	/**
	 * With bool set, type 24 is treated as open. A type 18 cell blocks only when the cell above is
	 * also 18. Overlay values 2 and 3 always block.
	 */
	public static final boolean isBlockedTile(int i, int i_1_, boolean bool)
	{
		byte b = tileFlags(i, i_1_);
		byte b_2_ = tileAt(i, i_1_);
		if (b == 18 && tileFlags(i, i_1_ - 1) == 18 || !bool && isBlockingType(b)
		    || bool && b != 24 && isBlockingType(b) || b_2_ == 3 || b_2_ == 2)
			return true;
		return false;
	}

	public static final boolean isBlockedPixel(int i, int i_53_, int i_54_, int i_55_, boolean bool)
	{
		return isBlockedAt(offsetCos(i, i_54_, i_55_),
				   offsetSin(i_53_, i_54_, i_55_), bool);
	}

	/**
	 * Each theme takes 9 frames. Levels 3, 7 and 14 use the set that starts at frame 27. For
	 * example, icon 19 with getEntryGroup giving 2 draws frame 37.
	 */
	public static final void drawIcon(Graphics graphics, int i, int i_56_, int i_57_, int i_58_)
	{
		if (isSpecialTheme())
			drawOutfitFrame(graphics, i + 27, i_56_, i_57_, i_58_);
		else
			drawOutfitFrame(graphics,
					i + getEntryGroup(currentLevel) * 9, i_56_, i_57_,
					i_58_);
	}

	public static final boolean isSpecialTheme()
	{
		if (currentLevel != 7 && currentLevel != 14 && currentLevel != 3)
			return false;
		return true;
	}

	/**
	 * Positions use 49152 units per cell, and the far edge is inclusive.
	 */
	public static final boolean inBounds(int i, int i_59_)
	{
		if (i >= 0 && i <= mapColumns * 49152 && i_59_ >= 0
		    && i_59_ <= mapRows * 49152)
			return true;
		return false;
	}

	public static void initLevel()
	{
		// The view height is 7/6 of the width; for example, 180 gives 210. markDirty(true) forces
		// a full tile redraw on the next drawMapView.
		wakeRange = baseWakeRange;
		activeRange = wakeRange * 7 / 6;
		layoutBoard();
		computeCameraBounds();
		markDirty(true);
		resetCamera();
		clearPressedKeys();
		clearHeldKeys();
	}

	public static final void setStatusText(String string)
	{
		stringBuilder.setLength(0);
		if (string != null)
			stringBuilder.append(string);
	}

	/**
	 * Placeholders 0 to 4 are filled in order, and a null argument leaves its placeholder
	 * untouched. stringBuilder is shared with setStatusText, so each call overwrites the other's
	 * text. Callers keep the returned String.
	 */
	public static final String formatMessage(int i, String string, String string_60_, String string_61_, String string_62_, String string_63_)
	{
		stringBuilder.setLength(0);
		stringBuilder.append(getString(i));
		if (string != null)
			replacePlaceholder(stringBuilder, 0, string);
		if (string_60_ != null)
			replacePlaceholder(stringBuilder, 1, string_60_);
		if (string_61_ != null)
			replacePlaceholder(stringBuilder, 2, string_61_);
		if (string_62_ != null)
			replacePlaceholder(stringBuilder, 3, string_62_);
		if (string_63_ != null)
			replacePlaceholder(stringBuilder, 4, string_63_);
		return stringBuilder.toString();
	}

	/**
	 * Reuses one buffer, so only the returned String stays valid across calls.
	 */
	public static final String intToString(int i)
	{
		numberBuilder.setLength(0);
		numberBuilder.append(i);
		return numberBuilder.toString();
	}

	/**
	 * Only one direction is reported even when several are held. The priority is up, down, left,
	 * right.
	 */
	public static int getDirectionMask(boolean bool)
	{
		if (isUpPressed(bool))
			return 1;
		if (isDownPressed(bool))
			return 4;
		if (isLeftPressed(bool))
			return 8;
		if (isRightPressed(bool))
			return 2;
		return 0;
	}

	public static int readDirectionMask(boolean bool)
	{
		return getDirectionMask(bool);
	}

	/* Each direction is either its game action or its number key. */
	public static boolean isDownPressed(boolean bool)
	{
		if (!isKeyHeld(6) && !isKeyPressed(56))
			return false;
		return true;
	}

	public static boolean isUpPressed(boolean bool)
	{
		if (!isKeyHeld(1) && !isKeyPressed(50))
			return false;
		return true;
	}

	public static boolean isLeftPressed(boolean bool)
	{
		if (!isKeyHeld(2) && !isKeyPressed(52))
			return false;
		return true;
	}

	public static boolean isRightPressed(boolean bool)
	{
		if (!isKeyHeld(5) && !isKeyPressed(54))
			return false;
		return true;
	}

	public static boolean isFirePressed()
	{
		if (!isKeyHeld(8) && !isKeyPressed(53))
			return false;
		return true;
	}

	public static int currentDirectionMask()
	{
		return getDirectionMask(false);
	}

	public static boolean isFireKey(int i)
	{
		if (mapKeyToAction(i) != 8 && i != 53)
			return false;
		return true;
	}

	public static int getSoundOptionCount()
	{
		return 2;
	}

	public static String getSoundLabel(int i)
	{
		return getString(22 + i);
	}

	/**
	 * Applies only in session states 13 and 14.
	 */
	public static void applySoundSettingInMenu()
	{
		int i;
		if ((i = stateId()) == 13 || i == 14)
			setSoundOn(isSoundSettingOn());
	}

	public static void storeSoundSetting()
	{
		int i;
		if ((i = stateId()) == 13 || i == 14)
			soundSetting = isSoundActive() ? 1 : 0;
	}

	public static final boolean isSoundSettingOn()
	{
		if (soundSetting == 1)
			return true;
		return false;
	}

	public static final void playSound(int i, int i_64_, int i_65_)
	{
		playChoice(i);
		soundPaused = false;
	}

	public static final void playEffect(int i, int i_66_)
	{
		soundPaused = false;
	}

	public static final void pauseSound()
	{
		suspendSound();
		soundPaused = true;
	}

	public static final void unpauseSound(int i)
	{
		resumeSound();
		soundPaused = true;
	}

	public static final void playIntroSound()
	{
		playSound(1, 70, 1000);
	}

	public static final void playLevelMusic()
	{
		playSound(2 + musicTheme, 70, 1000);
	}

	public static final void stopSound()
	{
		playSound(0, 70, 0);
	}

	public static final void playFailedSound()
	{
		playSound(5, 70, 0);
	}

	public static final void playCompleteSound()
	{
		playSound(7, 70, 0);
	}

	/**
	 * Throttles the effect. After effect 8, 9 or 10 plays, the next one waits 17, 25 or 30 frames.
	 * For example, gameTick 10 gives effect 9 and a 25 frame wait. A lastEffectSoundFrame of -1 means
	 * none has played yet.
	 */
	public static final void playPeriodicEffect()
	{
		if (lastEffectSoundFrame == -1 || gameTick - lastEffectSoundFrame > effectSoundWait) {
			lastEffectSoundFrame = gameTick;
			switch (gameTick % 3) {
			case 0:
				effectSoundWait = 17;
				break;
			case 1:
				effectSoundWait = 25;
				break;
			case 2:
				effectSoundWait = 30;
				break;
			}
			playEffect(8 + gameTick % 3, 40);
		}
	}

	public static final void playStrikeEffect()
	{
		playEffect(12, 80);
	}

	public static final void playPickupEffect()
	{
		playEffect(18, 50);
	}

	public static final void playKnockEffect()
	{
		playEffect(11, 40);
	}

	public static final void loadDemoMode()
	{
		String string = ((MIDlet) instance).getAppProperty("Demo-Mode");
		// Only "TRUE" in upper case enables it, with surrounding spaces ignored. A missing
		// property disables it.
		demoMode = string != null && "TRUE".equals(string.trim());
	}

	public static boolean isDemoMode()
	{
		return demoMode;
	}

	public static void scheduleResetWithSet803()
	{
		setScreenState(2051, 128, true);
	}

	public static boolean isDemoActive()
	{
		if (demoMode && lastPlayedLevel == 1)
			return true;
		return false;
	}

	public static void restartDemoStage()
	{
		if (demoMode)
			showLoadingScreen();
	}

	public final void onDemoTick()
	{
		if (demoMode)
			showDemoHelp();
	}

	public final void onDemoFrame()
	{
		if (demoMode)
			onDemoTick();
	}

	public static String getDemoUrlText()
	{
		return instance.buildGameUrl();
	}

	public static String getBuyPromptText()
	{
		return getString(126);
	}

	public static String getFullGameText()
	{
		return getString(125);
	}

	public final void onDemoPause()
	{
		if (demoMode)
			showDemoHelp();
	}

	public final void onDemoResume()
	{
		if (demoMode)
			showDemoHelp();
	}

	private static void showDemoHelp()
	{
		if (demoMode)
			showCenteredMessage(getString(123));
	}

	public static boolean isDemoFinished()
	{
		return demoFinished;
	}

	public static void markDemoFinished()
	{
		if (demoMode)
			demoFinished = true;
	}

	public final void onDemoEnd()
	{
		if (demoMode)
			showDemoHelp();
	}

	public static String getDemoUrlKey()
	{
		return getString(124);
	}

	public final String buildGameUrl()
	{
		String string = ((MIDlet) this).getAppProperty("Demo-Mode-Game-Url");
		if (string == null)
			string = "N/A";
		// Message 106 follows a request that returned true. Otherwise message 105 is used, with
		// "N/A" when the property is absent.
		if (gameUrlRequested)
			return formatMessage(106, string, null, null, null, null);
		return formatMessage(105, string, null, null, null, null);
	}

	public final void openGameUrl()
	{
		try {
			String string = (((MIDlet) (this)).getAppProperty
					 ("Demo-Mode-Game-Url"));
			if (string != null)
				gameUrlRequested = ((MIDlet) this).platformRequest(string);
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Reports true once the current state or turn differs from what was last saved or loaded.
	 */
	public static boolean hasUnsavedSettings()
	{
		applySoundSettingInMenu();
		if (savedSoundLevel != currentSoundLevel())
			return true;
		if (savedControlMode != controlMode)
			return true;
		return false;
	}

	public static void turnSoundOn()
	{
		setSoundOn(true);
		syncSavedTurn();
	}

	public static void turnSoundOff()
	{
		setSoundOn(false);
		syncSavedTurn();
	}

	/**
	 * Writes, in this order, the current state byte and controlMode. readStateHeader reads the same
	 * two bytes. Both refresh the bytes that hasUnsavedSettings compares against.
	 */
	public static final int readStateSection(byte[] bs, int i)
	{
		i = writeByte(bs, i, (byte) currentSoundLevel());
		syncSavedTurn();
		i = writeByte(bs, i, (byte) controlMode);
		savedControlMode = (byte) controlMode;
		return i;
	}

	public static final int readStateHeader(byte[] bs, int i)
	{
		byte b = readByte(bs, i++);
		setSoundMode(b);
		syncSavedTurn();
		controlMode = readByte(bs, i++);
		savedControlMode = (byte) controlMode;
		return i;
	}

	public static final void syncSavedTurn()
	{
		savedSoundLevel = (byte) currentSoundLevel();
	}

	public static final void resetTurnState()
	{
		syncSavedTurn();
		controlMode = 0;
		savedControlMode = 0;
	}

	public static boolean hasMultipleLanguages()
	{
		if (getLanguageCount() > 1)
			return true;
		return false;
	}

	public static String getLanguageOptionName(int i)
	{
		return getLanguageNames()[i];
	}

	public static void pauseSoundAndRecheck()
	{
		pauseSound();
		markDirty();
	}

	public static void playStartSound()
	{
		playIntroSound();
	}

	public final void enterLanguageMenu()
	{
		storeCursor();
		setOptionValue(getLanguageIndex());
	}

	public final boolean hasLanguageChoiceChanged()
	{
		if (getOptionValue() != getLanguageIndex())
			return true;
		return false;
	}

	/*
	 * Walks consecutive segment sizes until the value falls inside one; returns the
	 * offset within that segment or its index, or -1 when the value lies past them all.
	 */
	public static final int findSegment(int i, int i_1_, byte[] bs, boolean bool)
	{
		for (int i_2_ = 0; i_2_ < i_1_; i_2_++) {
			byte b = bs[i_2_];
			if (i < b) {
				if (bool)
					return i;
				return i_2_;
			}
			i -= b;
		}
		return -1;
	}

	/**
	 * The arguments are paired as (x1, x2, y1, y2), not as two points.
	 */
	public static final int distance(int i, int i_1_, int i_2_, int i_3_)
	{
		int i_4_ = i - i_1_;
		int i_5_ = i_2_ - i_3_;
		return isqrt((long) (i_4_ * i_4_ + i_5_ * i_5_));
	}

	/* Direction of the vector, 512 steps to a full turn. */
	public static final int angleOf(int i, int i_1_)
	{
		if (i == 0 && i_1_ == 0)
			return 0;
		int i_2_ = i_1_ < 0 ? -i_1_ : i_1_;
		int i_3_;
		if (i >= 0)
			i_3_ = 64 - fixedSmoothstep(fixedDivide(i - i_2_, i + i_2_));
		else
			i_3_ = 192 - fixedSmoothstep(fixedDivide(i + i_2_, i_2_ - i));
		if (i_1_ < 0)
			i_3_ = 512 - i_3_;
		return i_3_;
	}

	/**
	 * Layout: finished, dirty and currentLevel as one byte each, then fuel, then the progress slots
	 * from the last index down, then the total. readProgress must read the same order. The return
	 * value is the next free offset.
	 */
	public static final int writeProgress(byte[] bs, int i)
	{
		bs[i++] = (byte) (cheatUsed ? 1 : 0);
		bs[i++] = (byte) (levelComplete ? 1 : 0);
		bs[i++] = (byte) currentLevel;
		int i_1_ = writeInt(bs, i, completedEpisodes);
		int i_2_ = episodeCount;
		while (--i_2_ >= 0)
			i_1_ = writeInt(bs, i_1_, bestScores[i_2_]);
		return writeInt(bs, i_1_, score);
	}

	public static final int readProgress(byte[] bs, int i)
	{
		cheatUsed = bs[i++] == 1;
		levelComplete = bs[i++] == 1;
		// Levels above 127 read back negative, because the value is stored in one byte.
		currentLevel = bs[i++];
		completedEpisodes = readInt(bs, i);
		// Assumes writeInt stores 4 bytes.
		i += 4;
		int i_1_ = episodeCount;
		while (--i_1_ >= 0) {
			bestScores[i_1_] = readInt(bs, i);
			i += 4;
		}
		int i_2_ = readInt(bs, i);
		i += 4;
		setCursorIndex(i_2_);
		levelStartScore = i_2_;
		return i;
	}

	public static final void resetProgress()
	{
		cheatUsed = false;
		levelComplete = false;
		currentLevel = 0;
		completedEpisodes = 0;
		int i = episodeCount;
		while (--i >= 0)
			bestScores[i] = 0;
		setCursorIndex(0);
	}

	/**
	 * 23..0 covers all 24 draw slots; the link tables only have 16 entries and the queue tables 8.
	 */
	public static final void resetAllState() {
		for (int i = 15; i >= 0; i--) {
			clearUnitSlot(i);
		}
		for (int i = 23; i >= 0; i--) {
			resetDrawSlot(i, true);
			if (i < 16) {
				clearUnitLinks(i);
			}
			if (i < 8) {
				clearQueueSlot(i);
			}
		}
		clearDrag();
	}


	public static final void clearQueueSlot(int i) {
		itemTypes[i] = -128;
		itemSprites[i] = 0;
	}


	public static final void clearUnitLinks(int i) {
		linkStates[i] = -128;
		linkSquads[i] = -1;
		linkFormationSlots[i] = -1;
		nextLinks[i] = -1;
		prevLinks[i] = -1;
		linkAngles[i] = -1;
		linkTurnTimes[i] = -1;
		linkStepX[i] = 0;
		linkStepY[i] = 0;
		linkTileCodes[i] = -1;
		linkFlags[i] = 0;
		linkFlagTimes[i] = 0;
		forcedWalkTimers[i] = 0;
		lastBlockedTimes[i] = -1;
		swerveTimers[i] = 0;
		linkHeights[i] = 0;
	}

	/**
	 * With trackEdges, squadFlagTimes records gameTick only when the bit actually changes. Writing
	 * the current value keeps the old time.
	 */
	public static final void setUnitFlag(int i, int bit, boolean set, boolean trackEdges) {
		boolean old = (squadFlags[i] & bit) != 0;
		if (set) {
			squadFlags[i] |= bit;
		} else {
			squadFlags[i] &= ~bit;
		}
		if (trackEdges && old != set) {
			squadFlagTimes[i] = gameTick;
		}
	}

	public static final boolean hasUnitFlag(int i, int flag) {
		return (squadFlags[i] & flag) != 0;
	}

	public static final void setStateFlag(int i, int bit, boolean set, boolean trackEdges) {
		boolean old = (linkFlags[i] & bit) != 0;
		if (set) {
			linkFlags[i] |= bit;
		} else {
			linkFlags[i] &= ~bit;
		}
		if (trackEdges && old != set) {
			linkFlagTimes[i] = gameTick;
		}
	}

	public static final boolean hasStateFlag(int i, int bit) {
		return (linkFlags[i] & bit) != 0;
	}


	/**
	 * entityX, entityY and drawOrder have 24 entries: 0..15 are link points and 16..23 are queue slots,
	 * where enqueueTask stores code and a.
	 */
	public static final void resetDrawSlot(int i, boolean global) {
		if (global) {
			drawOrder[i] = i;
		}
		entityX[i] = 0;
		entityY[i] = 0;
	}


	public static final void clearUnitSlot(int i) {
		squadKinds[i] = -1;
		squadHeads[i] = -1;
		squadStates[i] = -128;
		squadHomeX[i] = 0;
		squadHomeY[i] = 0;
		squadGoalX[i] = 0;
		squadGoalY[i] = 0;
		squadSizes[i] = -1;
		squadTails[i] = -1;
		squadFlags[i] = 0;
		squadFlagTimes[i] = 0;
	}

	/**
	 * -128 in squadStates marks a free unit slot. The search runs from 15 down, so the highest free
	 * slot is used.
	 */
	public static final int findFreeUnitSlot() {
		for (int i = 15; i >= 0; i--) {
			if (squadStates[i] == -128) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Kinds 0 and 5 only use group slots 0..2, other kinds 3..15. Returns -1 when that range is
	 * full.
	 */
	public static final int findFreeGroupSlot(int kind) {
		if (kind == 0 || kind == 5) {
			for (int i = 2; i >= 0; i--) {
				if (linkStates[i] == -128) {
					return i;
				}
			}
		} else {
			for (int i = 15; i >= 3; i--) {
				if (linkStates[i] == -128) {
					return i;
				}
			}
		}
		return -1;
	}

	public static final int findFreeQueueSlot() {
		for (int i = 7; i >= 0; i--) {
			if (itemTypes[i] == -128) {
				return i;
			}
		}
		return -1;
	}

	public static final int createUnit(byte kind, byte state, byte head, int x, int y, byte linkId, int flags) {
		int unit = findFreeUnitSlot();
		if (unit != -1) {
			if (kind != 0 && kind != 5) {
				enemiesLeft++;
			}
			squadStates[unit] = state;
			squadKinds[unit] = kind;
			squadHeads[unit] = head;
			squadHomeX[unit] = x;
			squadHomeY[unit] = y;
			squadGoalX[unit] = x;
			squadGoalY[unit] = y;
			squadSizes[unit] = linkId;
			squadTails[unit] = head;
			squadFlags[unit] = 0;
			squadFlagTimes[unit] = 0;
			squadHeadings[unit] = flags;
		}
		return unit;
	}

	/**
	 * Example: cost 6 with 4 counted units gives 6*12/16 = 4. The result is never below 1. Kinds 0
	 * and 5 are neither scaled nor counted.
	 */
	public static final byte scaleCost(byte kind, byte cost) {
		if (kind != 0 && kind != 5) {
			cost = (byte) max(1, cost * (16 - enemiesLeft) / 16);
		}
		return cost;
	}

	public static final int addGroupEntry(int kind, int x, int y, int linkId) {
		int i = findFreeGroupSlot(kind);
		if (i != -1) {
			entityX[i] = x;
			entityY[i] = y;
			linkStates[i] = -1;
			storeLinkDelay(kind, i, linkId);
		}
		return i;
	}


	/**
	 * A task with the same code, a and flags is removed first, so duplicates never coexist.
	 * Returns -1 when all 8 slots are in use.
	 */
	public static final int enqueueTask(int code, int a, int b, byte flags) {
		removeQueuedTask(code, a, flags);
		int slot = findFreeQueueSlot();
		if (slot != -1) {
			entityX[16 + slot] = code;
			entityY[16 + slot] = a;
			itemTypes[slot] = flags;
			itemSprites[slot] = b;
		}
		return slot;
	}

	public static final void removeQueuedTask(int code, int a, byte flags) {
		for (int i = 8; --i >= 0; ) {
			if (itemTypes[i] == flags && entityX[16 + i] == code && entityY[16 + i] == a) {
				clearQueueSlot(i);
				return;
			}
		}
	}

	/**
	 * Steps forward 1 + randomMod(order - 1) links from the head; a unit with one link targets its
	 * head.
	 */
	public static final void moveUnitAlongPath(int unit) {
		int point = squadHeads[unit];
		int order = squadSizes[unit];
		if (order > 1) {
			int index = 1 + randomMod(order - 1);
			for (; --index >= 0; ) {
				point = nextLinks[point];
			}
		}
		knockBack(point, 0, 0, false);
	}


	public static final void resumeWaitingUnit() {
		for (int i = 16; --i >= 0; ) {
			if (squadStates[i] == 2) {
				moveUnitAlongPath(i);
				return;
			}
		}
	}

	public static final void renumberLinks(int point, int index) {
		for (; point != -1; point = nextLinks[point]) {
			linkFormationSlots[point] = index++;
		}
	}


	/**
	 * Appends a link as the unit's new tail. A head of -2 means the unit has no links yet, so the
	 * link becomes both head and tail. linkFormationSlots gets its position, which is the count before the
	 * increment.
	 */
	public static final int appendUnitLink(byte unit, int code, int flags, int type, int arg) {
		byte newLink = (byte) addGroupEntry(code, flags, type, arg);
		if (newLink != -1) {
			if (squadHeads[unit] == -2) {
				squadHeads[unit] = newLink;
				squadTails[unit] = newLink;
			}
			linkSquads[newLink] = unit;
			linkFormationSlots[newLink] = squadSizes[unit];
			squadSizes[unit]++;
			if (newLink != squadHeads[unit]) {
				int oldTail = squadTails[unit];
				prevLinks[newLink] = oldTail;
				if (oldTail != -1) {
					nextLinks[oldTail] = newLink;
				}
			}
			nextLinks[newLink] = -1;
			squadTails[unit] = newLink;
		}
		return newLink;
	}


	/**
	 * Kind 0 units are kept. State 1 units hold no links and are cleared directly. Other units
	 * lose their tail until unlinkUnit frees the slot at count 0. The count is reset afterwards
	 * because clearUnitSlot alone does not decrement it.
	 */
	public static final void clearAllUnits() {
		for (int i = 15; i >= 0; i--) {
			if (squadStates[i] == -128 || squadKinds[i] == 0) {
				continue;
			}
			if (squadStates[i] == 1) {
				clearUnitSlot(i);
			} else {
				for (; squadSizes[i] > 0; ) {
					unlinkUnit(squadTails[i]);
				}
			}
		}
		enemiesLeft = 0;
	}

	/**
	 * Removes one link from its owner's doubly linked chain (nextLinks is next, prevLinks is
	 * prev). Owner, neighbours, head and tail status and index are read first because
	 * clearUnitLinks wipes them. Removing the last link frees the unit slot; if that unit is
	 * playerTeam, loadLevel(1) runs and nothing else does.
	 */
	public static final void unlinkUnit(int point) {
		byte unit = linkSquads[point];
		byte kind = squadKinds[unit];
		boolean flag = hasUnitFlag(unit, 0x10000);
		int prev = prevLinks[point];
		int next = nextLinks[point];
		boolean head = squadHeads[unit] == point;
		boolean tail = squadTails[unit] == point;
		int wasIndex = linkFormationSlots[point];
		if (prev != -1) {
			nextLinks[prev] = next;
		}
		if (next != -1) {
			prevLinks[next] = prev;
		}
		squadSizes[unit]--;
		clearUnitLinks(point);
		resetDrawSlot(point, false);
		if (squadSizes[unit] == 0) {
			releaseUnitCount(unit);
			clearUnitSlot(unit);
			if (unit == playerTeam) {
				playerTeam = -128;
				playerUnit = -128;
				loadLevel(1);
				return;
			}
			if (kind != 5) {
				boostDelay();
				if (kind == 1 && flag) {
					flaggedSquadKills++;
				}
			}
		} else {
			if (head) {
				squadHeads[unit] = (byte) next;
			}
			if (unit == playerTeam && squadMarkerX != -1) {
				int tx = toTileX(squadMarkerX);
				int ty = toTileX(squadMarkerY);
				markRegionDirty(tx, tx, ty, ty);
			}
			if (tail) {
				squadTails[unit] = prev;
			}
			if (next != -1) {
				// Later links are renumbered from the removed index, e.g. removing index 2 of 5
				// turns 3 and 4 into 2 and 3.
				renumberLinks(next, wasIndex);
			}
		}
	}

	public static final void releaseUnitCount(int unit) {
		if (squadKinds[unit] != 0 && squadKinds[unit] != 5) {
			enemiesLeft--;
		}
	}

	public static final void restartLevel() {
		levelOver = true;
		pauseSound();
		stateTimer = 0;
		applyCurrentEffect();
		setPendingKey(73);
	}

	public static final void loadLevel(int level) {
		levelOver = true;
		pauseSound();
		stateTimer = 0;
		levelEndReason = level;
		setPendingKey(72);
	}

	public static final void tryActivateUnit(int unit, int tx, int ty) {
		byte order = squadSizes[unit];
		// squadSizes is zeroed before placeUnitPath because each appended link increments it. On
		// failure the saved count and state 1 are restored so the same links can be rebuilt later;
		// on success the state becomes kind + 1.
		squadSizes[unit] = 0;
		byte kind = squadKinds[unit];
		squadStates[unit] = -3;
		boolean available = placeUnitPath(kind, order, tx, ty, (byte) unit);
		if (available) {
			squadStates[unit] = (byte) (2 + kind - 1);
		} else {
			squadSizes[unit] = order;
			squadStates[unit] = 1;
		}
	}

	/**
	 * squadSizes is left holding the link count so tryActivateUnit can rebuild the same number of
	 * links. Head and tail go back to -2, the marker appendUnitLink treats as having no links.
	 */
	public static final void deactivateUnit(int unit) {
		squadStates[unit] = 1;
		int cur = squadHeads[unit];
		int count = squadSizes[unit];
		while (--count >= 0) {
			int next = nextLinks[cur];
			clearUnitLinks(cur);
			resetDrawSlot(cur, false);
			cur = next;
		}
		squadHeads[unit] = (byte) -2;
		squadTails[unit] = -2;
	}

	public static void initGame() {
		frameCounter = 0;
		disabledTileMask = 0;
		cameraLock = -1;
		playerHidden = false;
		// Slots must be cleared before buildLevelMap spawns units into them.
		resetAllState();
		loadLevelData(currentLevel);
		markDirty(true);
		layoutBoard();
		computeCameraBounds();
		resetCamera();
		buildLevelMap(false);
		holdWeightSum = 0;
		// playerUnit is set by buildLevelMap, so this read must follow it.
		viewAngle = linkAngles[playerUnit];
		levelOver = false;
		playerKnocked = false;
		turnDirection = -1;
		resetTargets();
		strikesOverride = -1;
		setPageLevel(0);
		setPageLevel(3);
		clearSelection();
		cameraFrozen = false;
		lastEffectSoundFrame = -1;
		effectSoundWait = 0;
		clearEffects();
		musicTheme = getEntryGroup(currentLevel);
		if (musicTheme == 2) {
			musicTheme = 0;
		} else if (musicTheme == 1) {
			musicTheme = 0;
		}
		maxHealth = 512;
		health = maxHealth;
		centerCameraAhead();
		moveFailed = false;
		levelAttempted = false;
		enemiesDestroyed = 0;
		unitsLost = 0;
		updateStatusText(0);
		recentEventFrame = -1;
		if (currentLevel == 0) {
			messageId = 107;
		} else {
			messageId = -1;
		}
		holdDamageRate = 6;
		kindWeights[0] = 8;
		kindWeights[1] = 64;
		kindWeights[2] = 104;
		kindWeights[3] = 32;
		starRating = 0;
		if (isLastInSection(currentLevel)) {
			int bonusIndex = getEntrySection(currentLevel);
			oneStarScore = 1;
			// For a signed byte value, (value + 128) * 100 gives 0..25500.
			twoStarScore = (getTableValue(8, 0 + bonusIndex, 0) + 128) * 100;
			threeStarScore = (getTableValue(8, 0 + bonusIndex, 1) + 128) * 100;
		}
		resetCombo();
		flaggedSquadKills = 0;
	}

	public static final void clearDrag() {
		if (dragSlot >= 0) {
			clearQueueSlot(dragSlot);
		}
		dragSlot = -1;
	}

	/**
	 * The first pass runs only without keepNest. It counts tile 42 into pickupsRequired and spawns a
	 * kind 0 unit on each tile 1. tx holds the row and ty the column, so x is ty*49152.
	 */
	public static final void buildLevelMap(boolean keepNest) {
		if (!keepNest) {
			pickupsRequired = 0;
			for (int c = mapColumns * mapRows; --c >= 0; ) {
				byte mapId = objectTileData[c];
				if (mapId == 42) {
					pickupsRequired++;
				}
				int tx = c / mapColumns;
				int ty = c % mapColumns;
				int sx = tileCenter(ty);
				int sy = tileCenter(tx);
				if (mapId != 1) {
					continue;
				}
				// Face the player towards an adjacent tile 44, or the map centre if there is none
				int bx = Integer.MIN_VALUE;
				int by = Integer.MIN_VALUE;
				// Searches the 3x3 block around the cell and stops at the first tile 44.
				// Integer.MIN_VALUE marks not found.
				for (int gx = ty - 1; gx <= ty + 1 && bx == Integer.MIN_VALUE; gx++) {
					for (int gy = tx - 1; gy <= tx + 1 && bx == Integer.MIN_VALUE; gy++) {
						if (tileAt(gx, gy) == 44) {
							bx = tileCenter(gx);
							by = tileCenter(gy);
						}
					}
				}
				if (bx == Integer.MIN_VALUE) {
					// Example: 10 columns give a centre x of 10*49152/2 = 245760.
					bx = mapColumns * 49152 / 2;
					by = mapRows * 49152 / 2;
				}
				byte unit = spawnUnit((byte) 0, (byte) 3, ty * 49152, tx * 49152, (byte) 0, angleOf(bx - sx, by - sy));
				if (unit != -1) {
					byte head = squadHeads[unit];
					playerTeam = unit;
					playerUnit = head;
					aimOffsetX = linkStepX[head];
					aimOffsetY = linkStepY[head];
				}
			}
		}

		// In the second pass, keepNest turns 51 and 27 into 27. Set bit (id - 25) of disabledTileMask
		// clears tiles 25..30.
		enemiesLeft = 0;
		for (int c = mapColumns * mapRows; --c >= 0; ) {
			byte mapId = objectTileData[c];
			int tx = c / mapColumns;
			int ty = c % mapColumns;
			int sx = tileCenter(ty);
			int sy = tileCenter(tx);
			if (keepNest && (mapId == 51 || mapId == 27)) {
				setTileAt(ty, tx, (byte) 27, false);
			}
			if (disabledTileMask != 0 && mapId >= 25 && mapId <= 30 && (disabledTileMask & 1 << mapId - 25) != 0) {
				setTileAt(ty, tx, (byte) 0, false);
			}
			// Re-read because the setTileAt calls above may have changed the cell.
			mapId = objectTileData[c];
			if ((mapId < 31 || mapId > 34) && mapId != 43) {
				if (mapId == 42) {
					enqueueTask(sx, sy, -1, (byte) 3);
				}
				continue;
			}
			// Tile 43 spawns like 31 but gets target flag 128. Ids 31..34 give kinds 1..4, with
			// cost 6 for 31 and 1 otherwise.
			byte state = mapId == 43 ? (byte) 31 : mapId;
			if (!keepNest && spawnEnemies) {
				byte unit = spawnQueuedUnit((byte) (state - 31 + 1), state == 31 ? (byte) 6 : (byte) 1, ty * 49152, tx * 49152, (byte) 1, 0);
				if (unit != -1) {
					if (mapId == 43) {
						setUnitFlag(unit, 128, true, false);
					}
					aimUnit(unit, 1, false, false);
				}
			}
		}
	}

	/**
	 * Created with state -3 and head -2. If the first link cannot be placed, the count and slot
	 * are released and -1 is returned; otherwise the state becomes linkId.
	 */
	public static final byte spawnUnit(byte kind, byte cost, int x, int y, byte linkId, int flags) {
		cost = scaleCost(kind, cost);
		byte unit = (byte) createUnit(kind, (byte) -3, (byte) -2, x, y, (byte) 0, flags);
		if (unit != -1) {
			boolean available = placeUnitPath(kind, cost, x, y, unit);
			if (!available) {
				releaseUnitCount(unit);
				clearUnitSlot(unit);
				return -1;
			}
			squadStates[unit] = linkId;
		}
		return unit;
	}

	public static final byte spawnQueuedUnit(byte kind, byte cost, int x, int y, byte state, int flags) {
		return (byte) createUnit(kind, state, (byte) -2, x, y, scaleCost(kind, cost), flags);
	}

	/**
	 * Only a failed first link returns false. Later failures are skipped, so a unit can end up
	 * with fewer than count links. The loop adds count - 1 further links.
	 */
	public static final boolean placeUnitPath(byte kind, int count, int x, int y, byte unit) {
		byte first = (byte) appendUnitLink(unit, kind, x, y, squadHeadings[unit]);
		if (first == -1) {
			return false;
		}
		for (int i = count - 1; --i >= 0; ) {
			byte node = (byte) appendUnitLink(unit, kind, x, y, 384);
			if (node == -1) {
				continue;
			}
			int nx;
			int ny;
			if (kind == 0) {
				computeFormationTarget(first, node, kind == 0, false, true);
				nx = targetX;
				ny = targetY;
			} else {
				// Spread the remaining links on a circle around the start point
				int ringX = x + cosMul(i * 512 / count, 3 * 1024);
				int ringY = y + sinMul(i * 512 / count, 3 * 1024);
				if (inBounds(ringX, ringY)) {
					nx = ringX;
					ny = ringY;
				} else {
					nx = x;
					ny = y;
				}
			}
			entityX[node] = nx;
			entityY[node] = ny;
		}
		return true;
	}

	/**
	 * Layout: three header bytes in the order worldCount, episodeCount, levelCount. Then the tables
	 * follow in the order group, world, level, bonus, then episodeCount 4-byte values. Counts are
	 * signed bytes. levelIndexLoaded is set first so the index is read only once.
	 */
	public static final void loadLevelIndex() {
		if (!levelIndexLoaded) {
			levelIndexLoaded = true;
			readSection(passThrough("/levels"), 0, false);
			int offset = 0;
			// Header: sizes of the tables that follow
			worldCount = dataBuffer[offset++];
			episodeCount = dataBuffer[offset++];
			levelCount = dataBuffer[offset++];
			levelTable = new byte[levelCount];
			for (int i = 0; i < levelCount; i++) {
				levelTable[i] = dataBuffer[offset++];
			}
			worldSizes = new byte[worldCount];
			for (int i = 0; i < worldCount; i++) {
				worldSizes[i] = dataBuffer[offset++];
			}
			episodeSizes = new byte[episodeCount];
			for (int i = 0; i < episodeCount; i++) {
				episodeSizes[i] = dataBuffer[offset++];
			}
			episodeFirstLevels = new byte[episodeCount];
			for (int i = 0; i < episodeCount; i++) {
				episodeFirstLevels[i] = dataBuffer[offset++];
			}
			episodeRequirements = new int[episodeCount];
			for (int i = 0; i < episodeCount; i++) {
				episodeRequirements[i] = readInt(dataBuffer, offset);
				offset += 4;
			}
			bestScores = new int[episodeCount];
		}
	}

	public static final void loadLevelData(int level) {
		// Record level + 1 because record 0 holds the index read by loadLevelIndex.
		// mapColumns*mapRows must fit in baseTileData and objectTileData.
		readSection(passThrough("/levels"), level + 1, false);
		// Map size, then the base layer and the object layer
		mapColumns = dataBuffer[0];
		mapRows = dataBuffer[1];
		int size = mapRows * mapColumns;
		System.arraycopy(dataBuffer, 2, baseTileData, 0, size);
		System.arraycopy(dataBuffer, 2 + size, objectTileData, 0, size);
	}

	/**
	 * Bubble sort of all 24 draw slots by entityY, larger y first. It repeats until a pass makes no
	 * swap.
	 */
	public static final void sortDrawOrder() {
		boolean sorted;
		do {
			sorted = true;
			for (int i = 24; --i > 0; ) {
				int current = drawOrder[i];
				int previous = drawOrder[i - 1];
				if (entityY[current] > entityY[previous]) {
					drawOrder[i] = previous;
					drawOrder[i - 1] = current;
					sorted = false;
				}
			}
		} while (!sorted);
	}

	/**
	 * Negative positions subtract one tile before dividing, e.g. -1 gives tile -1 instead of 0.
	 */
	public static final int toTileX(int pos) {
		if (pos < 0) {
			return (pos - 49152) / 49152;
		}
		return pos / 49152;
	}

	/**
	 * Example: -1 gives 49151.
	 */
	public static final int toLocalOffset(int pos) {
		if (pos < 0) {
			return 49152 + pos % 49152;
		}
		return pos % 49152;
	}

	/**
	 * One tile spans 49152 units and its centre is 24576 in, e.g. tile 2 gives 122880.
	 */
	public static final int tileCenter(int tile) {
		return 49152 * tile + 24576;
	}


	public static final byte tileCodeAt(int x, int y) {
		return tileFlags(toTileX(x), toTileX(y));
	}


	public static final byte tileTypeAt(int x, int y) {
		return tileAt(toTileX(x), toTileX(y));
	}

	public static final void updateStatusText(int value) {
		pickupsCollected = value;
		setStatusText(intToString(pickupsCollected));
		stringBuilder.append("/");
		stringBuilder.append(intToString(pickupsRequired));
		pickupsText = stringBuilder.toString();
		pickupsDirty = true;
	}

	/**
	 * Ring buffer of 11 that overwrites the oldest entry. killEventCount keeps counting past 11.
	 */
	public static final void pushEvent(int event) {
		killEventIndex = (killEventIndex + 1) % 11;
		killEventTimes[killEventIndex] = event;
		killEventCount++;
	}

	public static final void clearSelection() {
		pendingEvent = -1;
	}


	/**
	 * Flag 2 follows isHazardType, and a change refreshes the link. Flag 4 is set next to tile
	 * 24 unless hidden. The remaining checks run only for links of playerTeam.
	 */
	public static final void updateUnitPosition(int unit, int point, int x, int y) {
		entityX[point] = x;
		entityY[point] = y;
		byte code = tileCodeAt(x, y);
		linkTileCodes[point] = code;
		boolean old = hasStateFlag(point, 2);
		boolean hidden = isHazardType(code);
		setStateFlag(point, 2, hidden, false);
		if (old != hidden) {
			setSpriteOffset(squadKinds[unit], point, linkAngles[point]);
		}
		int localX = toLocalOffset(x);
		int localY = toLocalOffset(y);
		boolean hiddenNow = hasStateFlag(point, 2);
		boolean trigger = !hiddenNow && hasNeighborTile(24, x, y);
		setStateFlag(point, 4, trigger, false);
		if (unit == playerTeam) {
			boolean blocked = isPathBlocked(x, y, localX, localY);
			setStateFlag(point, 128, blocked, false);
			if (blocked) {
				lastBlockedTimes[point] = gameTick;
			}
			int bit;
			boolean hide;
			if (point == playerUnit) {
				if (trigger || tileCodeAt(x + lastMoveDX, y + lastMoveDY) == 24) {
					if (hasStateFlag(point, 1) || gameTick - linkFlagTimes[point] <= 8 && currentTime() - getLastKey() >= 100) {
						return;
					}
					bit = 256;
					hide = true;
				} else {
					if (hiddenNow) {
						return;
					}
					bit = 256;
					hide = false;
				}
			} else {
				bit = 4;
				hide = point != playerUnit && hasStateFlag(playerUnit, 4) && !hiddenNow;
			}
			setStateFlag(point, bit, hide, false);
		}
	}

	/**
	 * Checks only the four orthogonal neighbours one tile away.
	 */
	private static boolean hasNeighborTile(int tile, int x, int y) {
		return tileCodeAt(x - 49152, y) == tile || tileCodeAt(x + 49152, y) == tile || tileCodeAt(x, y - 49152) == tile || tileCodeAt(x, y + 49152) == tile;
	}

	/**
	 * A neighbour is tested only when the position is not in the far quarter of the tile. 36864 is
	 * three quarters of 49152 and 12288 is one quarter.
	 */
	private static boolean isPathBlocked(int x, int y, int localX, int localY) {
		return localX < 36864 && isBlockedAt(x - 49152, y, false) || localX > 12288 && isBlockedAt(x + 49152, y, false) || localY < 36864 && isBlockedAt(x, y - 49152, false) || localY > 12288 && isBlockedAt(x, y + 49152, false);
	}

  public static final void storeLinkDelay(int kind, int linkIndex, int delay)
  {
    linkAngles[linkIndex] = delay;
    linkTurnTimes[linkIndex] = gameTick;
    setSpriteOffset(kind, linkIndex, delay);
  }

  public static final void setSpriteOffset(int kind, int linkIndex, int delay)
  {
    // Under state flag 2 the step scale is 4915, half of 9830, whatever the kind. Otherwise kind 0
    // uses 9830, kind 1 uses 4096 and any other kind uses 6144.
    int scale = hasStateFlag(linkIndex, 2) ? 4915 : kind == 0 ? 9830 : kind == 1 ? 4096 : 6144;

    int cosVal = cosMul(delay, scale);
    int sinVal = sinMul(delay, scale);

    linkStepX[linkIndex] = cosVal;
    linkStepY[linkIndex] = sinVal;
    // For the player under flag 2, recoil keeps the full 9830 scale, so it stays as large as an
    // unslowed step.
    if (linkIndex == playerUnit)
      if (scale == 4915)
      {
        aimOffsetX = cosMul(delay, 9830);
        aimOffsetY = sinMul(delay, 9830);
      }
      else {
        aimOffsetX = cosVal;
        aimOffsetY = sinVal;
      }
  }

  // Looks for a unit of a row in state 2 that is near the player and may fire at it.
  public static final void scanForTarget()
  {
    int found = -1; int foundRow = -1;
    int player = playerUnit;
    int px = entityX[player]; int py = entityY[player];
    int tileX = toTileX(px); int tileY = toTileX(py);

    int row = 16;

    // Rows run from 15 down to 0. Every row has flag 2 cleared on each pass, so at most the found
    // row ends up with it set again.
    while (--row >= 0) {
      setUnitFlag(row, 2, false, false);
      // Once a unit is found, the remaining rows are only cleared and not searched.
      if ((found != -1) || (squadStates[row] != 2)) continue;

      for (int unit = squadHeads[row]; unit != -1; unit = nextLinks[unit]) {
        int ux = entityX[unit]; int uy = entityY[unit];

        if ((hasStateFlag(unit, 8)) || (!isWithinRadius(px, py, ux, uy, 245760)) || (!isInCone(coneLeftX, coneLeftY, px, py, ux, uy, 4096)) || (isInCone(coneRightX, coneRightY, px, py, ux, uy, 4096))) continue;
        traceLineOfSight(unit, tileX, tileY);
        if (lineBlocked) continue;
        found = unit; foundRow = row; break;
      }

    }

    if (found != -1) {
      // The first frame with a target only starts the cooldown, so an order is issued on a later
      // frame at the earliest.
      if (enemySightedTime == -1)
        enemySightedTime = gameTick;
      else if (squadKinds[foundRow] != 3) {
        int delay = kindWeights[(squadKinds[linkSquads[found]] - 1)];
        // A blocked line ahead multiplies the wait. It is times 4 if the unit has flag 4, else
        // times 2 if the player has it. A weight of 10 becomes 40 or 20.
        if (lineCrossesCover)
          if (hasStateFlag(found, 4))
            delay <<= 2;
          else if (hasStateFlag(player, 4)) {
            delay <<= 1;
          }

        if (gameTick - enemySightedTime >= delay) {
          knockBack(found, entityX[player], entityY[player], false);
          enemySightedTime = gameTick;
        }
      }

      setUnitFlag(foundRow, 2, true, false);
    } else {
      // Losing the target resets the cooldown, so the next sighting waits again from the start.
      enemySightedTime = -1;
    }
  }

  public static final void updateRespawn()
  {
    // Health rises by 2 per call while no unit holds the player. Otherwise it falls by holdWeightSum *
    // holdDamageRate / 2, for example 3 * 4 / 2 = 6. Both results are clamped to 0..maxHealth.
    if (holdWeightSum == 0)
      health = clamp(health + 2, 0, maxHealth);
    else {
      health = clamp(health - holdWeightSum * holdDamageRate / 2, 0, maxHealth);
    }
    if (health != 0)
      return;
    // Only the first unit with flag 16 gets the order. The loop ends after it whether or not
    // health is refilled.
    for (int unit = squadTails[playerTeam]; unit != -1; unit = prevLinks[unit]) {
      if (hasStateFlag(unit, 16)) {
        knockBack(unit, seenEnemyX, seenEnemyY, false);

        // Health is refilled only when squadSizes[playerTeam] is above 1.
        if (squadSizes[playerTeam] > 1) health = maxHealth; break;
      }
    }
  }

  public static final int offsetCos(int base, int angle, int scale)
  {
    return base + cosMul(angle, scale);
  }

  public static final int offsetSin(int base, int angle, int scale) {
    return base + sinMul(angle, scale);
  }

  public static final boolean isInCone(int dirX, int dirY, int x1, int y1, int x2, int y2, int spread)
  {
    int dx = x2 - x1; int dy = y2 - y1;

    int ax = dirX;
    int ay = dirY;
    int ay1;
    int ax1;
    // The offset is shifted by spread on each axis, with the sign chosen from the direction's
    // signs, before slopes are compared.
    if (ax < 0) {
      ay1 = dy + spread;
      if (ay < 0) ax1 = dx - spread; else
        ax1 = dx + spread; }
    else {
      ay1 = dy - spread;
      if (ay < 0) ax1 = dx - spread; else {
        ax1 = dx + spread;
      }
    }

    // A zero x offset is settled by signs alone, before fixedDivide could divide by zero.
    if (ax1 == 0) {
      if (ax > 0) {
        if (ay1 > 0) return true; return false;
      }
      if (ax < 0) {
        if (ay1 < 0) return true; return false;
      }
      return false;
    }

    int ry = fixedDivide(ay1, ax1);
    // A vertical direction is settled by signs before fixedDivide(ay, ax) divides by zero.
    if (ax == 0) {
      if (ay < 0) {
        if (ax1 > 0) return true; return false;
      }
      if (ax1 < 0) return true; return false;
    }

    int rr2 = fixedDivide(ay, ax);

    // When both x values share a sign, the larger slope is inside. With opposite signs the
    // comparison flips.
    if ((ax1 > 0 && ax > 0) || (ax1 < 0 && ax < 0)) {
      if (ry > rr2) return true; return false;
    }
    if (ry < rr2) {
      return true;
    }
    return false;
  }

  public static final void readCheatProperty() {
    String p = instance.getAppProperty("Enable-Cheats");
    // Only the exact text TRUE turns cheats on, case-sensitive, after trimming spaces.
    cheatsEnabled = (p != null) && ("TRUE".equals(p.trim()));
    cheatMode = -1;
  }

  public static void applyCheatCode(int code){
	if( cheatsEnabled ) {
		boolean changed = true;
		int sid = stateId();

		switch( code ) {
		case 30761:
			break;

		case 9830:
				cheatMode = 4;
			break;
		case 34404:
			if (!demoMode) {
				completedEpisodes = -268435457;
			}
			break;
		case 9831:
			if( sid == 40 ) {
				restartLevel();
			}
			break;
		case 30502:
			cheatFlagB = !cheatFlagB;
			break;
		case 29539:
			if( sid == 40 ) {
				resumeWaitingUnit();
			}
			break;
		case 30342:
			cheatFlagA = !cheatFlagA;
			break;
			
		case 16998:
			break; 

		case 29538:
			if( sid == 40 ) {
				moveUnitAlongPath(playerTeam);
			}
			break;
		case 29300:
			cheatMode = -1;
			break;
			
		case 8802:
			break;
			
		case 29494:
			spawnEnemies = true;

			break;
		case 26166:
			spawnEnemies = false;
			break;
			
		case 13410:
		if (!demoMode && sid == 40) {
			completedEpisodes = -268435457;
			// lastPlayedLevel is set one below the chosen level number.
			currentLevel = ((14 == episodeCount - 1) ? levelCount - 1
					: (episodeFirstLevels[15] - 1));
			lastPlayedLevel = (currentLevel - 1);
			setPendingKey(70);
		}
		break;
		case 29219:
			if( sid == 40  ) {
				// This loop ends only when playerInvulnerable is set or squadSizes[playerTeam] drops to 1
				// or less.
				while( (!playerInvulnerable) && (squadSizes[playerTeam] > 1) ) {
					unlinkUnit( squadTails[playerTeam] );
				}
			}
			break;

		case 18230:
			if( sid == 40  ){
				setPageLevel(3);
				setPageLevel(1);
			}
			break;
		case 29560:
			if( sid == 40 ){
				setPendingKey(70);
			}
			break;

		case 25463:
			if( sid == 40 ) {
				fastMode = false;
				setPendingKey(74);
			}
			break;

		case 29542:
			clearAllUnits();
			break;

		case 29495:
			if( sid == 40 ) {
				loadLevelData(currentLevel);
				markDirty(true);
			}
			break;

		case 18022:
			playerInvulnerable = true;
			break;

		case 13158:
			playerInvulnerable = true;
			skipMessages = true;
			break;

		case 13155:
			playerInvulnerable = false;
			skipMessages = false;
			break;
		case 26232:
			playerInvulnerable = false;
			break;

		case 14118:
			doubleSpeed = !doubleSpeed;
			break;

		case 34662:
			cheatMode = 0;
			break;

		case 26679:
			if (sid == 40) {
				loadLevel(1);
			}

			break;
		default:
			changed = false;
			break;
		}

		// Codes 489217..489237 jump to a level; the low byte holds its number in BCD.
		if (!demoMode && ((code >= 489217) && (code <= 489237))
				&& (sid == 40)) {
			// Code 489234 has low byte 0x12, which gives index 1 * 10 + 2 - 1 = 11. The range
			// covers indexes 0 to 14.
			byte groupIndex = (byte) (((code & 255) / 16) * 10
					+ ((code & 255) % 16) - 1);
			currentLevel = episodeFirstLevels[groupIndex];

			setPendingKey(70);
			changed = true;
		}

		// dirty is only ever set here, never cleared. Unknown codes leave it unchanged.
		cheatUsed |= changed;
	}
}

  public static final int spawnShotEffect(int x, int y, boolean strong)
  {
    // A weak shot gets a quarter of the recoil. A strong one gets all of it and sets bit 30 of the
    // effect parameter.
    shakeX = aimOffsetX / (strong ? 1 : 4);
    shakeY = aimOffsetY / (strong ? 1 : 4);
    return spawnEffect((byte) 0, x, y, strong ? 1073741824 : 0, currentTime());
  }

  public static final void spawnSparkEffect(int x, int y, int value, boolean flag)
  {
    // The parameter packs value above a flag bit, so value 5 with flag true gives 11.
    spawnEffect((byte) 1, x, y, value << 1 | (flag ? 1 : 0), frameCounter);
  }

  public static final void queueEffect(byte kind, int x, int y)
  {
    spawnEffect(kind, x, y, 0, currentTime());
  }

  public static final void setSeed(int seed) {
    randomSeed = seed;
  }

  public static final int nextRandom() {
    // Overflow wraps as int arithmetic. The mask keeps the result in 0..2147483647.
    randomSeed = randomSeed + 845421 ^ 0xdeece66d;
    return randomSeed * -554899859 + 11 & 0x7fffffff;
  }

  // Puts an effect into the first free of the 5 slots; returns the slot or -1.
  public static final int spawnEffect(byte kind, int x, int y, int param, int time)
  {
    // Effects exist only in state 40. Elsewhere the call returns -1 like a full table.
    if (stateId() != 40) {
      return -1;
    }
    int slot = -1;
    for (int i = 0; i < 5; i++) {
      if (effectKinds[i] == -1) {
        slot = i;
        break;
      }
    }
    if (slot == -1) {
      return slot;
    }
    effectKinds[slot] = kind;
    effectX[slot] = x;
    effectY[slot] = y;
    effectParams[slot] = param;
    effectTimes[slot] = time;
    // The start is stored in gameTick * 90 units, the same clock drawEffects compares against.
    effectStarts[slot] = gameTick * 90;
    return slot;
  }

  public static final void clearEffects()
  {
    for (int i = 0; i < 5; i++) {
      effectKinds[i] = -1;
    }
  }

  // Lifetime of an effect; -1 keeps it until it is removed.
  public static final int effectDuration(int slot)
  {
    switch (effectKinds[slot]) {
      case 0:
        return 400;
      case 1:
        return 300;
      case 2:
        return 2000;
      case 3:
        return -1;
      case 4:
        return -1;
      case 5:
        return -1;
      case 6:
        return 2000;
      case 7:
        return 1000;
      case 8:
      case 9:
      case 10:
        return 700;
      case 11:
        return -1;
      default:
        return 1000;
    }
  }

  public static final void removeEffect(int slot)
  {
    switch (effectKinds[slot]) {
      case 3:
      case 11:
        // For kinds 3 and 11 the parameter is a cell index, and bit 7 of that cell is cleared when
        // the effect ends.
        baseTileData[effectParams[slot]] &= 0x7f;
        break;
      default:
        break;
    }
    effectKinds[slot] = -1;
  }

  public static final void drawEffects(Graphics graphics, int camX, int camY, int layer)
  {
    int now = gameTick * 90;
    for (int slot = 0; slot < 5; slot++) {
      if (effectKinds[slot] != -1) {
        int progress;
        // Progress runs from 0 to 1023. Duration 400 with 200 elapsed gives 512. A duration of -1
        // makes progress negative, so such effects are never removed here.
        if ((progress = (now - effectStarts[slot] << 10) / effectDuration(slot)) < 1024) {
          drawEffect(graphics, layer, camX, camY, slot, progress);
        } else {
          removeEffect(slot);
        }
      }
    }
  }

  public static final void drawEffect(Graphics graphics, int layer, int camX, int camY, int slot, int progress)
  {
    int sx = toGridX(effectX[slot]) - camX;
    int sy = toGridX(effectY[slot]) - camY;
    switch (effectKinds[slot]) {
      case 0:
        {
          setColor(graphics, 16777215);
          // The circle grows to 72 by progress 300, then shrinks to 0 at 1024. Progress 150 gives
          // 36.
          int size = progress < 300 ? 72 * progress / 300 : 72 - 72 * (progress - 300) / 724;
          fillCircle(graphics, sx - (size >> 1), sy - (size >> 1), size, size);
          return;
        }
      case 1:
        {
          setColor(graphics, 16777198);
          int size = progress < 300 ? 18 * progress / 300 : 18 - 18 * (progress - 300) / 724;
          fillCircle(graphics, sx - (size >> 1), sy - (size >> 1), size, size);
          return;
        }
      case 2:
        return;
      case 3:
        return;
      case 4:
        return;
      case 5:
        return;
      case 6:
        return;
      case 7:
        return;
      case 8:
        {
          setColor(graphics, 11206655);
          int size = progress < 300 ? 18 * progress / 300 : 18 - 18 * (progress - 300) / 724;
          fillCircle(graphics, sx - (size >> 1), sy - (size >> 1), size, size);
          return;
        }
      case 9:
      case 10:
        {
          setColor(graphics, 16755200);
          int size = progress < 300 ? 18 * progress / 300 : 18 - 18 * (progress - 300) / 724;
          fillCircle(graphics, sx - (size >> 1), sy - (size >> 1), size, size);
          break;
        }
      default:
        break;
    }
  }

  public static final boolean isLoaded()
  {
    if (!playerKnocked) {
      return false;
    }
    return true;
  }

  public static final boolean isUnitStalled(int unit)
  {
    return canSpawnTarget();
  }

  public static final void readPlayerInput(int unit, int x, int y)
  {
    int keys = readDirectionMask(false);
    previousKeys = currentKeys;
    currentKeys = keys;
    moveBaseX = x;
    moveBaseY = y;
    moveDX = 0;
    moveDY = 0;
    if (keys == 0) {
      // Push is applied only when no key is held.
      avoidSideWalls(x, y);
    }
    // Key bit 1 moves a full step forward and wins over bit 4, which backs off by half a step.
    if ((keys & 1) != 0) {
      moveDX += linkStepX[unit];
      moveDY += linkStepY[unit];
      // The hold time starts only on the frame the key goes down.
      if ((previousKeys & 1) == 0) {
        moveStartTime = gameTick;
      }
    } else if ((keys & 4) != 0) {
      moveDX -= linkStepX[unit] / 2;
      moveDY -= linkStepY[unit] / 2;
    }
    lastMoveDX = moveDX;
    lastMoveDY = moveDY;
  }

  public static final void updateUnits(boolean force) {
    playerHeld = false;
    holdWeightSum = 0;

    for (int i = 0; i < 16; i++) {
      byte kind;
      // Rows whose kind is -128 are skipped.
      if ((kind = squadStates[i]) == -128) continue;

      // squadAnglesToPlayer holds the angle from the row's last position toward the player.
      squadAnglesToPlayer[i] = angleOf(entityX[playerUnit] - squadGoalX[i], entityY[playerUnit] - squadGoalY[i]);

      if (kind == 0) {
        if (isLoaded()) {
          setStateFlag(playerUnit, 1, false, true);
        }
        else
          stepPlayer(i);
      }
      else if (kind == 2)
        stepUnit(i, true, 1, force);
      else if (kind == 1) {
        activateIfVisible(i);
      }

      byte target;
      // The kind is checked again after the step.
      if ((squadStates[i] != -128) && (!hasUnitFlag(i, 32)) && ((target = squadHeads[i]) != -2))
      {
        squadHeadings[i] = linkAngles[target];
      }
    }
  }

  public static final void stepPlayer(int row)
  {
    int player;
    if (hasStateFlag(player = playerUnit, 8)) {
      return;
    }
    int startX = entityX[player];
    int startY = entityY[player];
    // result starts at 1, so a frame without movement never counts as failed.
    int result = 1;
    // A stunned player skips input, flags and camera for this frame.
    if (hasStateFlag(player, 32)) {
      checkTimeout(player);
      return;
    }
    if (isUnitStalled(player)) {
      setStateFlag(player, 32, true, true);
    } else {
      readPlayerInput(player, startX, startY);
      if (moveDX != 0 || moveDY != 0) {
        if ((result = resolveCollision((byte) 0, player, hasStateFlag(player, 256))) < 0) {
          viewAngle = linkAngles[playerUnit];
        }
        updateUnitPosition(row, player, moveBaseX + moveDX, moveBaseY + moveDY);
      }
    }
    int endX = entityX[player];
    int endY = entityY[player];
    boolean moved = endX != startX || endY != startY;
    setStateFlag(player, 1, moved, true);
    // moveFailed is set only when resolveCollision returned -2.
    moveFailed = result == -2;
    startRandomSwerve(player, moved);
    tryActivateUnit(endX, endY);
  }

  // A stunned unit spins until its stun time has run out.
  public static final boolean spinIfStunned(int row, int unit, int kind)
  {
    if (hasUnitFlag(row, 32)) {
      // Each call turns the unit by 64 of 512, a full turn every 8 calls. After 200 frames the
      // angle saved in squadHeadings is restored.
      storeLinkDelay(kind, unit, (linkAngles[unit] + 64) % 512);
      if (gameTick - scoreChangeTime > 200) {
        storeLinkDelay(kind, unit, squadHeadings[row]);
        setUnitFlag(row, 32, false, true);
      }
      return true;
    }
    return false;
  }

  public static final void stepUnit(int row, boolean chase, int weight, boolean idleOnly)
  {
    byte unit;
    if (hasStateFlag(unit = squadHeads[row], 8)) {
      return;
    }
    if (spinIfStunned(row, unit, 1)) {
      return;
    }
    int ux = entityX[unit];
    int uy = entityY[unit];
    moveBaseX = ux;
    moveBaseY = uy;
    moveDX = 0;
    moveDY = 0;
    int tileX = toTileX(ux);
    int tileY = toTileX(uy);
    // A row that is neither within activeRange of the camera nor visible is deactivated and not
    // moved.
    if (!isWithinRadius(cameraX, cameraY, ux, uy, activeRange) && !isInTouchArea(ux, uy)) {
      deactivateUnit(row);
      return;
    }
    if (idleOnly) {
      return;
    }
    int px = entityX[playerUnit];
    int py = entityY[playerUnit];
    // Beyond 491520 the unit only turns toward the player.
    if (!isWithinRadius(px, py, ux, uy, 491520)) {
      storeLinkDelay(1, unit, squadAnglesToPlayer[row]);
      return;
    }
    boolean holding = false;
    boolean near = isWithinRadius(px, py, ux, uy, 245760) && !playerHidden;
    if (near) {
      if (!playerHeld) {
        for (int other = squadTails[playerTeam]; other != -1; other = prevLinks[other]) {
          if (!hasStateFlag(other, 8)) {
            setStateFlag(other, 16, false, false);
            if (!playerHeld) {
              traceLineOfSight(other, tileX, tileY);
              if (!lineBlocked && (!lineCrossesCover || hasStateFlag(other, 1) || !hasStateFlag(other, 4))) {
                playerHeld = true;
                setStateFlag(other, 16, true, false);
                seenEnemyX = ux;
                seenEnemyY = uy;
              }
            }
          }
        }
      }
      if (playerHeld) {
        // holdWeightSum collects squadSizes[row] * weight for every holding row, and updateRespawn
        // drains health by it.
        holdWeightSum += squadSizes[row] * weight;
        holding = true;
      }
    }
    setUnitFlag(row, 1, holding, false);
    setUnitFlag(row, 16, holding, true);
    if (near && isWithinRadius(px, py, ux, uy, 147456)) {
      // Too close: turn away from the player.
      storeLinkDelay(1, unit, (squadAnglesToPlayer[row] + 256) % 512);
    } else if (hasUnitFlag(row, 128)) {
      // Every 25 frames the heading switches between the row's home and the player.
      storeLinkDelay(1, unit, gameTick % 50 < 25 ? angleOf(squadHomeX[row] - entityX[unit], squadHomeY[row] - entityY[unit]) : squadAnglesToPlayer[row]);
    } else {
      // Mid range means farther than 196608 but within 344064 of the player.
      boolean midRange = near && !isWithinRadius(px, py, ux, uy, 196608) && isWithinRadius(px, py, ux, uy, 344064);
      boolean clearShot = false;
      if (midRange) {
        traceLineOfSight(playerUnit, tileX, tileY);
        if (!lineBlocked && !lineCrossesCover) {
          clearShot = true;
        }
      }
      if (hasUnitFlag(row, 4)) {
        if (clearShot) {
          setUnitFlag(row, 4, false, false);
        } else {
          if (handleFloorTile(row, unit, ux, uy)) {
            return;
          }
          if ((!hasStateFlag(unit, 1) || gameTick % 200 == 0) && !aimLinked(row, 2, false, false)) {
            storeLinkDelay(1, unit, squadAnglesToPlayer[row]);
            setUnitFlag(row, 4, false, false);
          }
        }
      } else if (clearShot) {
        if (near && isWithinRadius(px, py, ux, uy, 98304)) {
          if (gameTick - linkTurnTimes[unit] > 5) {
            // The heading sweeps once around every 50 frames. Frame 25 gives 256.
            storeLinkDelay(1, unit, gameTick % 50 * 512 / 50);
          }
        } else if (midRange) {
          storeLinkDelay(1, unit, squadAnglesToPlayer[row]);
        }
      } else {
        if (aimLinked(row, 2, false, false)) {
          setUnitFlag(row, 4, true, false);
        } else {
          storeLinkDelay(1, unit, squadAnglesToPlayer[row]);
          setUnitFlag(row, 4, false, false);
        }
      }
    }
    avoidSideWalls(ux, uy);
    // A holding unit that does not chase drops its own step and keeps only the push.
    moveDX += holding && !chase ? 0 : linkStepX[unit];
    moveDY += holding && !chase ? 0 : linkStepY[unit];
    if (moveDX != 0 || moveDY != 0) {
      separateFromUnits(unit);
      resolveCollision((byte) 1, unit, false);
      updateUnitPosition(row, unit, moveBaseX + moveDX, moveBaseY + moveDY);
    }
    int nx = entityX[unit];
    int ny = entityY[unit];
    setStateFlag(unit, 1, nx != ux || ny != uy, true);
    // The final position becomes the row's goal, which the next updateUnits measures from.
    squadGoalX[row] = nx;
    squadGoalY[row] = ny;
  }

  public static final void activateIfVisible(int row)
  {
    int x = squadGoalX[row];
    int y = squadGoalY[row];
    if (isWithinRadius(cameraX, cameraY, x, y, wakeRange)) {
      tryActivateUnit(row, x, y);
    }
  }

  public static final void updateRows()
  {
    int row = 16;
    // Pausing stops the remaining rows of this pass, not just one.
    while (--row >= 0 && !levelOver) {
      if (linkStates[row] == -128) {
        continue;
      }
      byte unit = linkSquads[row];
      byte head = squadHeads[unit];
      updateUnit(squadKinds[unit], unit, head, row);
    }
  }

    // Per-frame movement of one unit: knockback flight, or following its team leader.
    private static final void updateUnit(byte kind, int team, int leader, int unit) {
        int x = entityX[unit];
        int y = entityY[unit];
        moveBaseX = x;
        moveBaseY = y;
        moveDX = 0;
        moveDY = 0;
        lastMoveDX = 0;
        lastMoveDY = 0;
        if (kind == 0) {
            int leaderX = entityX[leader];
            int leaderY = entityY[leader];
            // A follower that is far away and off screen rejoins its leader at once.
            if (!isWithinRadius(x, y, leaderX, leaderY, 737280) && !isInTouchArea(x, y)) {
                entityX[unit] = leaderX;
                entityY[unit] = leaderY;
                return;
            }
        }
        boolean knocked;
        if (knocked = hasStateFlag(unit, 8)) {
            int elapsed;
            // Knockback flight lasts 3 ticks, then unlinkUnit takes over.
            if ((elapsed = gameTick - linkFlagTimes[unit]) >= 3) {
                unlinkUnit(unit);
                return;
            }
            boolean heavy = hasStateFlag(unit, 64);
            // Angle 256 is half a turn, so the height follows a half sine arc scaled over 10
            // ticks. Heavy knocks rise four times higher (49152 against 12288).
            int height = sinMul(elapsed * 256 / 10, heavy ? 49152 : 12288);
            int flightX = easeOut(knockFromX[unit], knockToX[unit], elapsed, 10);
            int flightY = easeOut(knockFromY[unit], knockToY[unit], elapsed, 10);
            linkHeights[unit] = height;
            updateUnitPosition(team, unit, flightX, flightY);
            return;
        }
        // The leader is moved elsewhere; only followers steer here.
        if (unit == leader) {
            return;
        }
        if (hasUnitFlag(team, 32)) {
            // Team flag 32 spins followers an eighth turn per frame instead of steering them.
            storeLinkDelay(kind, unit, (linkAngles[unit] + 64) % 512);
            return;
        }
        computeSteering(team, leader, unit);
        separateFromUnits(unit);
        // After a blocked step a kind 0 unit keeps walking straight on its heading for 2 more
        // frames. Kind 1 does not.
        if (resolveCollision(kind, unit, kind == 0) < 0) {
            forcedWalkTimers[unit] = kind == 1 ? 0 : 2;
        }
        if (hasStateFlag(leader, 1)) {
            avoidSideWalls(x, y);
        }
        updateUnitPosition(team, unit, moveBaseX + moveDX, moveBaseY + moveDY);
        setStateFlag(unit, 1, moveDX != 0 || moveDY != 0, true);
        int[] angles;
        int index;
        int angle;
        if (lastMoveDX == 0 && lastMoveDY == 0) {
            // Idle units realign only once every 20 ticks, offset by unit * 2 so they do not all
            // turn on the same frame.
            if (swerveTimers[unit] != 0 || (gameTick + unit * 2) % 20 != 0) {
                return;
            }
            angles = linkAngles;
            index = unit;
            angle = team == playerTeam && enemySightedTime != -1 ? viewAngle : linkAngles[leader];
        } else {
            // While key bit 4 is held, player team followers face the player unit's heading
            // instead of their own step.
            int heading = team == playerTeam && (readDirectionMask(false) & 4) != 0 ? linkAngles[playerUnit] : angleOf(lastMoveDX, lastMoveDY);
            angles = linkAngles;
            index = unit;
            angle = heading;
        }
        angles[index] = angle;
        linkTurnTimes[unit] = gameTick;
    }

    private static final void computeSteering(int team, int leader, int unit) {
        byte kind = squadKinds[team];
        int x = moveBaseX;
        int y = moveBaseY;
        // While forcedWalkTimers counts down, the unit ignores its leader and walks straight on its
        // heading.
        if (forcedWalkTimers[unit] > 0) {
            int angle = linkAngles[unit];
            int speed = kind == 1 ? 6144 : 2457;
            moveDX = cosMul(angle, speed);
            moveDY = sinMul(angle, speed);
            forcedWalkTimers[unit]--;
            return;
        }
        boolean leaderMoving;
        if (leaderMoving = hasStateFlag(leader, 1)) {
            swerveTimers[unit] = 0;
        } else {
            int swerve;
            int remaining;
            if ((remaining = abs(swerve = swerveTimers[unit])) != 0) {
                if ((remaining & 1) == 0 && (remaining <= 3 || remaining >= 29)) {
                    // With swerve 32 the unit turns by -64 at counts 32 and 30 and by +64 at count
                    // 2, ending an eighth of a turn (64 of 512) off its start. Swerve -32 mirrors
                    // this. The unit stands still meanwhile, since moveDX and moveDY stay 0.
                    int angle = (512 + linkAngles[unit] + 64 * (remaining <= 16 ? -1 : 1) * (swerve > 0 ? -1 : 1)) % 512;
                    linkAngles[unit] = angle;
                }
                swerveTimers[unit] = swerve > 0 ? swerve - 1 : swerve + 1;
                return;
            }
        }
        int goalX;
        int goalY;
        if (leaderMoving) {
            boolean isPlayerTeam;
            // Player team followers go straight in file when the player unit has flag 128 or the
            // follower was alerted in the last 10 ticks.
            boolean direct = (isPlayerTeam = team == playerTeam) && (hasStateFlag(playerUnit, 128) || gameTick - lastBlockedTimes[unit] < 10);
            computeFormationTarget(leader, unit, isPlayerTeam, direct, false);
            goalX = targetX;
            goalY = targetY;
        } else {
            goalX = entityX[leader];
            goalY = entityY[leader];
        }
        // With a moving leader, only the exact goal counts as arrived. An idle leader lets
        // followers stop within 184320 (3.75 tiles).
        if (isWithinRadius(goalX, goalY, x, y, leaderMoving ? 1 : 184320)) {
            moveDX = 0;
            moveDY = 0;
        } else {
            int weight;
            if (team == playerTeam) {
                // On the player team, the pull ramps from 0 to 20 over three ticks, delayed by
                // slot / 3. Slot 6 gets 6 at moveStartTime + 3 and 20 from + 5 on.
                weight = max(0, 20 * min(3, max(0, gameTick - moveStartTime - linkFormationSlots[unit] / 3)) / 3);
            } else {
                weight = 20;
            }
            int rest = 100 - weight;
            // Each frame moves weight percent of the way to the goal, 20% at most.
            int blendX = (goalX * weight + x * rest) / 100;
            int blendY = (goalY * weight + y * rest) / 100;
            int dx = blendX - x;
            int dy = blendY - y;
            int maxStep = (kind == 0 ? 9830 : 4096) * 4 / 3;
            int absX = abs(dx);
            int absY = abs(dy);
            int length;
            // Approximate vector length, used to cap the step size.
            if ((length = (absX + absY + max(absX, absY)) / 2) > maxStep) {
                // Scaling both parts keeps the direction. Length is (absX + absY + max) / 2, so dx
                // 3 and dy 4 give exactly 5.
                dx = dx * maxStep / length;
                dy = dy * maxStep / length;
            }
            moveDX = dx;
            moveDY = dy;
        }
        lastMoveDX = moveDX;
        lastMoveDY = moveDY;
    }

    // Pushes the moving unit away from the other units it would overlap.
    public static final void separateFromUnits(int unit) {
        int nextX = moveBaseX + moveDX;
        int nextY = moveBaseY + moveDY;
        int other = 16;
        while (--other >= 0) {
            byte team;
            // Attached units are ignored, and so is the player unit while it is moving.
            if (unit != other && linkStates[other] == -1 && ((team = linkSquads[other]) != playerTeam || other != playerUnit || !hasStateFlag(playerUnit, 1))) {
                int otherX = entityX[other];
                int otherY = entityY[other];
                if (isWithinRadius(nextX, nextY, otherX, otherY, 18432)) {
                    int pushX = toFixed(sign(nextX - otherX));
                    int pushY = toFixed(sign(nextY - otherY));
                    // The side term is the push turned a quarter turn. Its sense depends on which
                    // of the two indices is lower.
                    int sideX = other < unit ? -pushY : pushY;
                    int sideY = other < unit ? pushX : -pushX;
                    moveDX += pushX + sideX;
                    moveDY += pushY + sideY;
                }
            }
        }
    }

    /**
     * Returns 1 when the step is free or was redirected without turning, -2 when the player stops
     * at a corner, -3 after turning the unit to the free heading, and -4 when the player stops at
     * tile 24.
     */
    public static final int resolveCollision(byte kind, int unit, boolean strict) {
        int x = moveBaseX;
        int y = moveBaseY;
        if (isBlockedAt(x + moveDX, y + moveDY, strict)) {
            int speed = kind == 1 ? 4096 : 9830;
            int heading;
            int clockwise = heading = linkAngles[unit];
            int counter = heading;
            boolean clockwiseBlocked = isBlockedPixel(x, y, clockwise, speed, strict);
            boolean counterBlocked = isBlockedPixel(x, y, counter, speed, strict);
            int tries = 512;
            // Sweep both ways from the heading until a free direction is found.
            for (; --tries >= 0 && clockwiseBlocked && counterBlocked; clockwiseBlocked = isBlockedPixel(x, y, clockwise, speed, strict), counterBlocked = isBlockedPixel(x, y, counter, speed, strict)) {
                clockwise = (512 + clockwise + 1) % 512;
                counter = (512 + counter - 1) % 512;
            }
            int tileX = toTileX(x + moveDX);
            int tileY = toTileX(y + moveDY);
            byte tile = tileFlags(tileX, tileY);
            byte zone = tileAt(tileX, tileY);
            int freeAngle;
            // Clockwise wins if both sides free up on the same step. If all 512 steps stay
            // blocked, the counter-clockwise angle is used as it stands.
            moveDX = cosMul(freeAngle = !clockwiseBlocked ? clockwise : counter, speed);
            moveDY = sinMul(freeAngle, speed);
            if (kind != 0) {
                storeLinkDelay(kind, unit, freeAngle);
                return -3;
            }
            if (unit == playerUnit) {
                if (tile == 24) {
                    moveDX = 0;
                    moveDY = 0;
                    return -4;
                }
                int playerTileX = toTileX(entityX[playerUnit]);
                int playerTileY = toTileX(entityY[playerUnit]);
                // Stop when walking into a corner whose two neighbouring tiles are both blocked.
                if (heading > 256 && heading < 384) {
                    if (isBlockedAt(tileCenter(playerTileX - 1), tileCenter(playerTileY), true) && isBlockedAt(tileCenter(playerTileX), tileCenter(playerTileY - 1), true)) {
                        moveDX = 0;
                        moveDY = 0;
                        return -2;
                    }
                } else if (heading > 128 && heading < 256) {
                    if (isBlockedAt(tileCenter(playerTileX - 1), tileCenter(playerTileY), true) && isBlockedAt(tileCenter(playerTileX), tileCenter(playerTileY + 1), true)) {
                        moveDX = 0;
                        moveDY = 0;
                        return -2;
                    }
                } else if (heading > 384 && heading < 512) {
                    if (isBlockedAt(tileCenter(playerTileX + 1), tileCenter(playerTileY), true) && isBlockedAt(tileCenter(playerTileX), tileCenter(playerTileY - 1), true)) {
                        moveDX = 0;
                        moveDY = 0;
                        return -2;
                    }
                } else if (heading > 0 && heading < 128 && isBlockedAt(tileCenter(playerTileX + 1), tileCenter(playerTileY), true) && isBlockedAt(tileCenter(playerTileX), tileCenter(playerTileY + 1), true)) {
                    moveDX = 0;
                    moveDY = 0;
                    return -2;
                }
            } else if (isBlockingType(tile) || zone == 3) {
                storeLinkDelay(kind, unit, freeAngle);
                return -3;
            }
        }
        return 1;
    }

    public static final void avoidSideWalls(int x, int y) {
        int offset;
        // 12288 is a quarter tile and 36864 three quarters: a unit near a tile edge with a wall
        // beyond it is nudged inward.
        if ((offset = toLocalOffset(x)) < 12288 && isBlockedAt(x - 49152, y, false)) {
            moveDX += 4096;
            return;
        }
        if (offset > 36864 && isBlockedAt(x + 49152, y, false)) {
            moveDX -= 4096;
        }
    }

    public static final void startRandomSwerve(int unit, boolean skip) {
        // Seeding with tick makes the pick depend only on the tick, so the same tick always picks
        // the same unit.
        if (!skip && gameTick % 50 == 0 && currentTime() - getLastKey() > 2000) {
            Clock.random.setSeed(gameTick);
            int steps = randomMod(squadSizes[linkSquads[unit]]);
            int target = unit;
            // Walks forward along the team's nextLinks chain from the given unit.
            for (; steps > 0; steps--) {
                target = nextLinks[target];
            }
            if (swerveTimers[target] == 0) {
                swerveTimers[target] = (randomMod(200) & 1) == 0 ? 32 : -32;
            }
        }
    }

    // Walks the tiles between the unit and the given tile, setting lineCrossesCover and lineBlocked.
    public static final void traceLineOfSight(int unit, int tileX, int tileY) {
        lineCrossesCover = false;
        lineBlocked = false;
        int unitTileX = toTileX(entityX[unit]);
        int unitTileY = toTileX(entityY[unit]);
        int dx = unitTileX - tileX;
        int dy = unitTileY - tileY;
        int stepX = sign(dx);
        int stepY = sign(dy);
        int lengthX = abs(dx);
        int lengthY;
        // The longer axis is stepped one tile at a time; equal lengths take the x branch. When the
        // unit is on the tile itself, nothing is checked and both flags stay false.
        if ((lengthY = abs(dy)) > lengthX) {
            int step = lengthY;
            while (--step >= 0) {
                // The walk runs from next to the unit back to the target tile, skipping the unit's
                // own tile. For dx 2 and dy 4, step 3 checks tileX + 3*2/4 = tileX + 1.
                int checkX = tileX + stepY * step * dx / dy;
                int checkY = tileY + stepY * step;
                byte tile;
                if ((tile = tileFlags(checkX, checkY)) == 24) {
                    lineCrossesCover = true;
                    // Tile 24 is passed over rather than treated as blocking.
                    continue;
                }
                if (isObstacleType(tile) || tileAt(checkX, checkY) == 3) {
                    lineBlocked = true;
                    return;
                }
            }
            return;
        }
        int step = lengthX;
        while (--step >= 0) {
            int checkX = tileX + stepX * step;
            int checkY = tileY + stepX * step * dy / dx;
            byte tile;
            if ((tile = tileFlags(checkX, checkY)) == 24) {
                lineCrossesCover = true;
                continue;
            }
            if (isObstacleType(tile) || tileAt(checkX, checkY) == 3) {
                lineBlocked = true;
                return;
            }
        }
    }

    private static final boolean handleFloorTile(int team, int unit, int x, int y) {
        byte tile;
        if (isPickupType(tile = tileTypeAt(x, y))) {
            // Tiles from 6 on point in one of eight directions.
            int angle = 512 * (tile - 6) / 8;
            if (linkAngles[unit] != angle) {
                // The unit is first drawn to the tile centre, and turns only once it is within
                // 6144 of it.
                if (pullTowardTileCenter(unit, x, y)) {
                    return true;
                }
                storeLinkDelay(squadKinds[linkSquads[unit]], unit, angle);
            }
        } else if (tile == 5) {
            // Team flag 8 makes tile 5 fire its event once. Stepping on a plain tile clears the
            // flag, while direction tiles leave it unchanged.
            if (!hasUnitFlag(team, 8)) {
                if (pullTowardTileCenter(unit, x, y)) {
                    return true;
                }
                byte unitTeamId;
                aimLinked(unitTeamId = linkSquads[unit], 1, false, true);
                setUnitFlag(team, 8, true, false);
            }
        } else {
            setUnitFlag(team, 8, false, false);
        }
        return false;
    }

    public static final boolean pullTowardTileCenter(int unit, int x, int y) {
        int tileX = toTileX(x);
        int tileY = toTileX(y);
        int centerX = tileCenter(tileX);
        int centerY = tileCenter(tileY);
        if (!isWithinRadius(centerX, centerY, x, y, 6144)) {
            // Each call closes 20% of the gap; 10000 off the centre becomes 8000.
            entityX[unit] = (x * 80 + centerX * 20) / 100;
            entityY[unit] = (y * 80 + centerY * 20) / 100;
            return true;
        }
        return false;
    }

    // Computes the unit's place in its leader's formation into targetX and targetY.
    public static final void computeFormationTarget(int leader, int unit, boolean tight, boolean direct, boolean pullBack) {
        int slot = linkFormationSlots[unit];
        // Direct mode makes a single file: row equals slot, column is 0, and the goal is the
        // previous unit itself.
        int row = direct ? slot : triangularRows[slot];
        int column = slot - (direct ? slot : triangularNumbers[row]);
        int anchor = unit;
        int hops;
        // In the non-direct case the anchor is the unit one row earlier in the same column,
        // reached by walking prevLinks back. The row must be at least 1 for triangularNumbers[row - 1].
        int remaining = hops = direct ? 1 : slot - triangularNumbers[row - 1];
        while (--remaining >= 0) {
            anchor = prevLinks[anchor];
        }
        int anchorX = entityX[anchor];
        int anchorY = entityY[anchor];
        int shift = tight ? 2 : 4;
        int dirX = linkStepX[leader] << shift;
        int dirY = linkStepY[leader] << shift;
        if (pullBack) {
            anchorX -= tight ? dirX / 2 : dirX / 8;
            anchorY -= tight ? dirY / 2 : dirY / 8;
        }
        // The side vector is the heading turned a quarter turn.
        int sideX = -dirY;
        int sideY = dirX;
        // Columns are offset by half a side step, so column 0 sits at -1/2 and column 1 at +1/2 of
        // the side vector.
        int goalX = anchorX + (sideX * column - (direct ? 0 : sideX / 2));
        int goalY = anchorY + (sideY * column - (direct ? 0 : sideY / 2));
        targetX = goalX;
        targetY = goalY;
    }

    public static final void knockBack(int unit, int fromX, int fromY, boolean heavy) {
        byte team = linkSquads[unit];
        // The swap runs before the invulnerability check, so positions swap even when the player
        // team ignores the hit.
        if (!heavy) {
            unit = swapWithLeader(team, unit);
        }
        if (team == playerTeam && playerInvulnerable) {
            return;
        }
        byte kind = squadKinds[team];
        setStateFlag(unit, 8, true, true);
        if (unit == playerUnit) {
            playerKnocked = true;
        }
        int x = entityX[unit];
        int y = entityY[unit];
        int angle = angleOf(x - fromX, y - fromY);
        // A heavy knock flies one tile (49152) plus a random extra; a light one flies three
        // quarters of a tile.
        int distance = heavy ? 49152 + randomMod(6144) : 36864;
        knockFromX[unit] = x;
        knockFromY[unit] = y;
        knockToX[unit] = x + cosMul(angle, distance);
        knockToY[unit] = y + sinMul(angle, distance);
        setStateFlag(unit, 64, heavy, false);
        if (team == playerTeam) {
            playKnockEffect();
        }
        handleMove(team, kind);
        spawnSparkEffect(x, y, angle, !heavy);
    }

    // A hit leader trades places with the next unit of its team, which then takes the hit.
    public static final int swapWithLeader(int team, int unit) {
        // Only positions are exchanged. squadHeads stays the same, and a lone unit takes the hit
        // itself.
        if (squadHeads[team] == unit && squadSizes[team] > 1) {
            int next = nextLinks[unit];
            int x = entityX[unit];
            int y = entityY[unit];
            entityX[unit] = entityX[next];
            entityY[unit] = entityY[next];
            entityX[next] = x;
            entityY[next] = y;
            unit = next;
        }
        return unit;
    }

    public static String getMessageText() {
        return getString(messageId);
    }

    public static void paintInGameMessage() {
        showCounterResult(fastMode ? 500 : elapsedTime(), 400);
    }

    public static void closeMessage() {
        messageId = -1;
        clearSelection();
        initLevel();
    }

    public static final void computeCameraBounds() {
        cameraMinX = toScreenX(boardWidth + 1) / 2;
        cameraMinY = toScreenX(boardHeight + 1) / 2;
        cameraMaxX = mapColumns * 49152 - cameraMinX;
        // If the map is narrower than the view, max equals min and the camera is pinned.
        if (cameraMinX > cameraMaxX) {
            cameraMaxX = cameraMinX;
        }
        cameraMaxY = mapRows * 49152 - cameraMinY;
        if (cameraMinY > cameraMaxY) {
            cameraMaxY = cameraMinY;
        }
    }

    public static final void centerCameraAhead() {
        int x = entityX[playerUnit];
        int y = entityY[playerUnit];
        moveCamera(x + aimOffsetX * 4, y + aimOffsetY * 4, true);
        shakeX = 0;
        shakeY = 0;
    }

    public static final void resetCamera() {
        // The camera returns to the player only when no message, lock, freeze or pending event
        // holds it. Otherwise the current centre is re-applied within the new bounds.
        if (playerUnit >= 0 && messageId == -1 && cameraLock == -1 && !cameraFrozen && pendingEvent == -1) {
            moveCamera(entityX[playerUnit], entityY[playerUnit], true);
            return;
        }
        moveCamera(cameraX, cameraY, true);
    }

    public static final void trackUnit(int unit) {
        // The shake offset is used for one frame, then cleared.
        moveCamera(entityX[unit] + aimOffsetX * 4 + shakeX, entityY[unit] + aimOffsetY * 4 + shakeY, false);
        shakeX = 0;
        shakeY = 0;
    }

    public static final void moveCamera(int x, int y, boolean force) {
        // Each axis is recomputed only when it changes, unless force is set.
        if (force || x != cameraX) {
            int clamped;
            viewLeft = (clamped = clamp(x, cameraMinX, cameraMaxX)) - (viewWorldWidth >> 1);
            viewRight = viewLeft + viewWorldWidth;
            cameraX = clamped;
            markDirty(false);
        }
        if (force || y != cameraY) {
            int clamped;
            viewTop = (clamped = clamp(y, cameraMinY, cameraMaxY)) - (viewWorldHeight >> 1);
            viewBottom = viewTop + viewWorldHeight;
            cameraY = clamped;
            markDirty(false);
        }
    }

    // Turns the player's unit from the keys and lets the view cone follow its heading.
    public static final void updatePlayerTurning() {
        int unit = playerUnit;
        int keys;
        int direction;
        if ((direction = dirX(keys = readDirectionMask(false))) != 0) {
            // Control mode 1 swaps the turn keys.
            if (controlMode == 1) {
                direction = -direction;
            }
            // Reversing the turn snaps the view to the heading, so the view does not lag behind on
            // the wrong side.
            if (direction != turnDirection) {
                viewAngle = linkAngles[playerUnit];
            }
            turnDirection = direction;
            int keyTime;
            int startTime;
            // A key press newer than the ramp start restarts the turn-speed ramp.
            if ((keyTime = getPreviousKey()) > disabledTileMask) {
                disabledTileMask = startTime = getLastKey();
            } else {
                startTime = disabledTileMask;
            }
            // Turn speed grows with hold time and is capped at 600 time units, so short taps turn
            // slowly.
            int turnSpeed = sinMul(90 * min(currentTime() - startTime, 600) / 600, 25);
            storeLinkDelay(0, unit, (512 + linkAngles[unit] + direction * turnSpeed) % 512);
        }
        boolean moving = hasStateFlag(unit, 1);
        int angle = linkAngles[playerUnit];
        if (viewAngle != angle) {
            // The view follows at 20 per frame while moving and 10 while idle. It stays put when
            // idle with a locked target.
            int rate = moving ? 20 : enemySightedTime == -1 ? 10 : 0;
            if (abs(angle - viewAngle) <= rate) {
                viewAngle = angle;
            } else {
                viewAngle = (512 + viewAngle + (turnDirection > 0 ? rate : -rate)) % 512;
            }
        }
        // Half cones are 21 while moving and 42 while idle; the cone reaches 245760, five tiles.
        int halfCone = (moving ? 42 : 85) >> 1;
        coneLeftX = cosMul(viewAngle - halfCone, 245760);
        coneLeftY = sinMul(viewAngle - halfCone, 245760);
        coneRightX = cosMul(viewAngle + halfCone, 245760);
        coneRightY = sinMul(viewAngle + halfCone, 245760);
    }

    public static int getControlModeCount() {
        return 2;
    }

    public static String getControlModeLabel(int index) {
        return getString(22 + index);
    }

    public static void paintHelpTopicsMenu() {
        showSelectorScreen(2, getString(75), getString(68), true);
    }

    public static void openPauseMenu() {
        drawScreen();
        drawLetterboxNarrow(animationTick, 7, true);
        drawSelector(0, 1, getString(75), null, false);
        drawSoftkeys();
    }

    // Draws the heading marks of the player's unit and its energy dots.
    public static final void drawAimIndicator(int scrollX, int scrollY) {
        if (isLoaded()) {
            return;
        }
        int unit = playerUnit;
        int x = entityX[unit];
        int y = entityY[unit];
        Graphics g = graphics;
        int screenX = toGridX(x) - scrollX;
        int screenY = toGridX(y) - scrollY;
        int centerX = screenX;
        int centerY = screenY - 9;
        boolean moving = hasStateFlag(unit, 1);
        int angle = linkAngles[unit];
        int cone = moving ? 42 : 85;
        setColor(g, moving ? 16711680 : 65280);
        fillRect(g, centerX + cosMul(angle - cone / 2, 54), centerY + sinMul(angle - cone / 2, 54), 2, 2);
        fillRect(g, centerX + cosMul(angle + cone / 2, 54), centerY + sinMul(angle + cone / 2, 54), 2, 2);
        // The bright dot moves every 4 ticks through the three dots.
        int blink = gameTick / 4 % 3;
        setAimTip(angle, 54, centerX, centerY);
        int tipDx = cosMul(angle, 54);
        int tipDy = sinMul(angle, 54);
        int dot = 3;
        while (--dot >= 0) {
            // Dots lie 1/16, 3/16 and 5/16 of the tip vector beyond the tip.
            int step = dot * 2 + 1;
            int dotX = aimTipX + step * tipDx / 16;
            int dotY = aimTipY + step * tipDy / 16;
            setColor(g, blink == dot ? 16777215 : 13421772);
            fillRect(g, dotX - 1, dotY - 1, 2, 2);
        }
        int current;
        int percent;
        int level;
        // Levels: 0-17% gives 1, 18-35% gives 2, 36-53% gives 3, 54-71% gives 4, 72% and up gives
        // 5. maxHealth must not be 0.
        if ((percent = (current = health) * 100 / maxHealth) >= 72) {
            level = 5;
        } else {
            level = percent / 18 + 1;
        }
        // Level 0 only when energy is exactly 0, not merely under 18%.
        if (level == 1 && current == 0) {
            level = 0;
        }
        // playFailedSound fires only on a fall in level, once per change.
        if (level < energyLevel) {
            energyLevel = level;
            playFailedSound();
        } else if (level > energyLevel) {
            energyLevel = level;
        }
        int high;
        int color;
        int size;
        // Above level 3 the dots are small and steady. At level 3 and below they are larger and
        // flash every 2 ticks.
        if ((high = level > 3 ? 1 : 0) != 0) {
            color = 65535;
            size = 2;
        } else {
            color = (gameTick / 2 & 1) == 0 ? 16733525 : 16768477;
            size = 3;
        }
        // An offset of 256 is half a turn, so the energy arc sits opposite the heading.
        drawEnergyArc(g, centerX, centerY, 54, angle, 256, color, level, size * 1);
    }

    public static final void setAimTip(int angle, int radius, int x, int y) {
        int dx = cosMul(angle, radius);
        int dy = sinMul(angle, radius);
        aimTipX = x + dx;
        aimTipY = y + dy;
    }

    public static final void drawEnergyArc(Graphics graphics, int x, int y, int radius, int angle, int angleOffset, int color, int count, int size) {
        int dot = count;
        while (--dot >= 0) {
            int dotAngle;
            // Dots are 15 apart and centred on angle + angleOffset. Five dots sit at -30, -15, 0,
            // 15, 30. Four sit at -22, -7, 8, 23 because of integer division.
            int dx = cosMul(dotAngle = (512 + angle + angleOffset + dot * 15 - (count - 1) * 15 / 2) % 512, radius);
            int dy = sinMul(dotAngle, radius);
            int dotX = x + dx;
            int dotY = y + dy;
            // Shadow first, then the dot itself.
            fillDot(graphics, dotX + 1, dotY + 1, -1437248171, size);
            fillDot(graphics, dotX, dotY, color, size);
        }
    }

    public static final void fillDot(Graphics graphics, int x, int y, int color, int size) {
        int left = x - size / 2;
        int top = y - size / 2;
        setColor(graphics, color);
        fillRect(graphics, left, top, size, size);
    }

    public static final void applyVolumeSetting() {
        if (!isLevelAdvanced()) {
            score = -1;
            setCursorIndex(0);
        } else {
            score = -1;
            setCursorIndex(levelStartScore);
        }
        scoreChangeTime = -1;
    }

    public static final void adjustVolume(int steps) {
        // Each step is 10, with a floor of 0.
        setCursorIndex(max(0, score + steps * 10));
        scoreChangeTime = gameTick;
        scoreDirty = true;
    }

  /**
   * Reformats scoreChars only when the value changes.
   */
  public static final void setCursorIndex(int value) {
    if (value != score) {
      score = value;
      formatInt(scoreChars, value);
    }
  }

  public static final void applyCurrentEffect() {
    adjustVolume(squadSizes[playerTeam] * 25);
  }

  public static final void recordScore(int levelIndex) {
    if (score > bestScores[levelIndex]) {
      bestScores[levelIndex] = score;
    }
  }

  public static final void handleMove(byte team, byte level) {
    if (team == playerTeam) {
      unitsLost++;
      resetCombo();
    } else {
      enemiesDestroyed++;
      pushEvent(gameTick);
      // killScores is indexed from level 1, so level must be at least 1.
      int points = killScores[level - 1];
      // Each combo point adds a quarter of the base. For example, base 50 with comboBonus 8 gives
      // 50 + 100 = 150, and at the cap of 16 a kill is worth five times its base.
      points += points * comboBonus / 4;
      adjustVolume(points);
    }
  }

  /**
   * Losing a unit drops the combo and always restarts comboTimer at 5.
   */
  public static final void resetCombo() {
    if (comboBonus != 0) {
      comboBonus = 0;
    }
    comboTimer = 5;
  }

  public static final void decayDelay() {
    if (comboBonus > 0) {
      comboBonus -= 1;
    }
  }

  /**
   * Each boost adds 4 up to a cap of 16; decayDelay removes 1 per call, so a full combo takes 16
   * calls to drain.
   */
  public static final void boostDelay() {
    if (comboBonus < 16) {
      comboBonus += 4;
      if (comboBonus > 16) {
        comboBonus = 16;
      }
    }
  }

  public static final void drawLevelRating(int row) {
    if (isPromptVisible()) {
      int levelIndex = toLevelIndex(currentLevelId);
      int rating = getRating(levelIndex);
      drawPromptLine(row, 0, shownBestText, 0);
      drawRatingStars(rating, row);
    }
  }

  /**
   * Limits are stored as (value + 128) * 100, so a stored -28 means 10000 points. A score must
   * exceed a limit, not just reach it, and a best of 0 or 1 earns no star.
   */
  public static final int getRating(int levelIndex) {
    int best = bestScores[levelIndex];
    int twoStarLimit = (getTableValue(8, 0 + levelIndex, 0) + 128) * 100;
    int threeStarLimit = (getTableValue(8, 0 + levelIndex, 1) + 128) * 100;
    int rating = (best > threeStarLimit) ? 3 : ((best > twoStarLimit) ? 2 : ((best > 1) ? 1 : 0));
    return rating;
  }

  public static final void drawRatingStars(int rating, int row) {
    // The stars are centred on x = 83.
    int starY = (rectHeight(687206301721L) >> 1) - 5;
    drawPackedAt(687206301721L, 0, 0 + (-row - 1) * 25);
    switch (rating) {
      case 1:
        drawOutfit(graphics, 55, 83, starY);
        break;
      case 2:
        drawOutfit(graphics, 55, 76, starY);
        drawOutfit(graphics, 55, 90, starY);
        break;
      case 3:
        drawOutfit(graphics, 55, 67, starY);
        drawOutfit(graphics, 55, 83, starY);
        drawOutfit(graphics, 55, 99, starY);
        break;
    }
    popRect();
  }

  public static final void setGoldCount(int value) {
    shownBestScore = value;
    shownBestText = formatMessage(25, shownBestScore == 0 ? "-" : intToString(shownBestScore), null, null, null, null);
  }

  public static final void drawTitleFrame() {
    drawText(1, graphics, scoreChars, 0, 6, 173, 3, 10);
  }

  public final void paintScore() {
    drawPanelBox(10, 10);
    if (isLastInSection(lastPlayedLevel)) {
      drawStageBadge();
    }
    drawTextBox(2252345285017658L, 23644692613169156L, 23644426325196804L, 0, 0, true, true, 1);
  }

  private static void drawStageBadge() {
    switch (starRating) {
      case 0:
        return;
      case 1:
        drawOutfit(graphics, 54, 77, 92);
        return;
      case 2:
        drawOutfit(graphics, 54, 62, 92);
        drawOutfit(graphics, 54, 92, 92);
        return;
      case 3:
        drawOutfit(graphics, 54, 43, 92);
        drawOutfit(graphics, 54, 77, 92);
        drawOutfit(graphics, 54, 111, 92);
        return;
    }
  }

  public static void paintMissionIntro() {
    showResult(1, 20, 10);
  }

  public static final void resetTargets() {
    strikeX = -1;
    strikeY = -1;
    strikeStartTick = -1;
  }

  public static final void setPageLevel(int value) {
    strikesLeft = value;
    // A positive strikesOverride is shown in place of the real count.
    strikesText = intToString(strikesOverride > 0 ? strikesOverride : strikesLeft);
    strikesDirty = true;
  }

  /**
   * Only one strike can be in flight; a strikeStartTick of -1 means none.
   */
  public static final boolean canSpawnTarget() {
    return strikeStartTick == -1 && isFirePressed() && strikesLeft > 0;
  }

  /**
   * At 14 ticks since the unit's state began, state flag 32 is cleared. Before that, the strike is
   * launched once after tick 7.
   */
  public static final void checkTimeout(int unit) {
    int elapsed;
    if ((elapsed = gameTick - linkFlagTimes[unit]) >= 14) {
      setStateFlag(unit, 32, false, true);
      return;
    }
    if (strikeStartTick == -1 && elapsed > 7) {
      startTracking();
    }
  }

  /**
   * Spends one strike; the target lies 20 world units per aim step from the selected unit.
   */
  public static final void startTracking() {
    setPageLevel(strikesLeft - 1);
    strikeBoosted = false;
    strikeStartTick = gameTick;
    strikeX = entityX[playerUnit] + aimOffsetX * 20;
    strikeY = entityY[playerUnit] + aimOffsetY * 20;
  }

  /**
   * Units 15 down to 0 are checked. Units already holding a target, whose type equals playerTeam,
   * or carrying state flag 8 are skipped. Mode 0 uses the smaller squared radius 147456, which is
   * 384 squared.
   */
  public static final void fireAtTargets(int x, int y, int mode) {
    int rangeSquared = (mode == 0) ? 147456 : 344064;
    int unit = 16;
    while (--unit >= 0) {
      byte type = linkSquads[unit];
      if (linkStates[unit] != -1 || type == playerTeam || hasStateFlag(unit, 8)) {
        continue;
      }
      if (isWithinRadius(x, y, entityX[unit], entityY[unit], rangeSquared)) {
        // A class 3 unit first gets only type flag 16384; a later hit, or any hit in mode 2, sends
        // it toward the point.
        if (squadKinds[type] == 3) {
          if (!hasUnitFlag(type, 16384) && mode != 2) {
            setUnitFlag(type, 16384, true, false);
          } else {
            knockBack(unit, x, y, true);
          }
        } else {
          knockBack(unit, x, y, true);
        }
      }
    }
  }

  public static final void drawSelectionLabel() {
    drawOutfit(graphics, 7, 10, 8);
    drawString(1, strikesText, 19, 3, 6);
  }

  public static final void drawRightLabelText() {
    drawOutfit(graphics, 53, 56, 8);
    drawString(1, pickupsText, 65, 3, 6);
  }

  public static final void drawCursorTrail(Graphics graphics, int cameraX, int cameraY) {
    if (strikeStartTick == -1) {
      return;
    }
    int unit;
    // -128 marks that no unit is selected.
    if ((unit = playerUnit) == -128) {
      return;
    }
    int startX = entityX[unit] + linkStepX[unit] * 4;
    int startY = entityY[unit] + linkStepY[unit] * 4 + strikeOffsetY;
    int elapsed;
    // Flight lasts 8 ticks, and the angle passed to sinMul runs from 0 to 224 over them.
    if ((elapsed = gameTick - strikeStartTick) < 8) {
      // the shot follows an arc from the selected unit to the strike point
      int lift = -sinMul(elapsed * 256 / 8, 49152);
      int worldX = easeOut(startX, strikeX, elapsed, 8);
      int worldY = lift + easeOut(startY, strikeY, elapsed, 8);
      int screenX = toGridX(worldX) - cameraX;
      int screenY = toGridX(worldY) - cameraY - 9;
      setColor(graphics, 0);
      fillCircle(graphics, screenX - 1, screenY - 1, 3, 3);
    } else {
      // On landing, the strike resolves at the aimed point, using mode 1 if boosted. The strike
      // state is then cleared so a new one may start.
      spawnShotEffect(strikeX, strikeY, false);
      playStrikeEffect();
      fireAtTargets(strikeX, strikeY, strikeBoosted ? 1 : 0);
      resetTargets();
    }
  }

  public static final void tryActivateUnit(int x, int y) {
    int tileX = toTileX(x);
    int tileY = toTileX(y);
    byte tile;
    // By precedence this reads (tile 25 and strikesLeft < 3) or tile 42. A refill tile is taken
    // only when strikes are below 3 and sets them back to 3; tile 42 is always collected.
    if ((tile = tileAt(tileX, tileY)) != 0 && tile == 25 && strikesLeft < 3 || tile == 42) {
      if (tile == 25) {
        queueEffect((byte)8, tileCenter(tileX), tileCenter(tileY));
        setPageLevel(3);
        setTileAt(tileX, tileY, (byte)49, true);
      } else if (tile == 42) {
        queueEffect((byte)8, tileCenter(tileX), tileCenter(tileY));
        adjustVolume(25);
        updateStatusText(pickupsCollected + 1);
        setTileAt(tileX, tileY, (byte)0, true);
        removeQueuedTask(tileCenter(tileX), tileCenter(tileY), (byte)3);
      }
      // The effect is skipped once pickupsCollected equals pickupsRequired.
      if (pickupsCollected != pickupsRequired) {
        playPickupEffect();
      }
    }
  }

  public final void runGameTick() {
    updateFrame();
    // Double speed runs two full updates per frame.
    if (doubleSpeed) {
      updateFrame();
    }
  }

  private static void updateFrame() {
    if (levelOver) {
      return;
    }
    // An interruption not yet resumed switches to state 74 and skips the frame.
    if (!skipMessages && messageId != -1) {
      fastMode = false;
      setPendingKey(74);
      return;
    }
    // gameTick advances only once elapsedTime() exceeds 200, while frameCounter counts every
    // update.
    if (elapsedTime() > 200) {
      gameTick++;
    }
    frameCounter++;
    int unit = playerUnit;
    // Level 10 also ends when its time runs out.
    if (pickupsRequired == pickupsCollected || currentLevel == 10 && enemiesLeft <= 0) {
      restartLevel();
    }
    // levelOver is checked again after restartLevel and after the path update, since either may end
    // the level mid-frame.
    if (levelOver) {
      return;
    }
    updatePlayerTurning();
    updateUnits(false);
    updateRows();
    if (levelOver) {
      return;
    }
    trackUnit(unit);
    scanForTarget();
    updateRespawn();
  }

  public static boolean hasNewlyUnlocked() {
    return newlyUnlocked != 0;
  }

  public static void loadCurrentLevel() {
    int levelIndex = toLevelIndex(currentLevelId);
    currentLevel = episodeFirstLevels[levelIndex];
  }

  public final void startLevelMusic() {
    resetActionCount();
    playLevelMusic();
  }

  public static void enterMainMenu() {
    initialCursor = -1;
    initialItemCount = -1;
    storeCursor();
    playIntroSound();
  }

  public static void enterMenu() {
    storeCursor();
    playIntroSound();
  }

  public static void resetActionCount() {
    stateActionCount = 0;
  }

  public static void resetAnimationTick() {
    animationTick = 0;
  }

  public static void startOpeningLetterbox() {
    showOpeningLetterbox = true;
  }

  public static void resumeSceneSound() {
    storeCursor();
    unpauseSound(1000);
  }

  public static boolean isLocked() {
    return false;
  }

  public static boolean isLevelComplete() {
    return levelComplete;
  }

  public final void enterEpisodeSelect() {
    storeCursor();
    playIntroSound();
    int levelIndex = toLevelIndex(currentLevelId);
    setGoldCount(bestScores[levelIndex]);
  }

  public static void resetSession() {
    cheatUsed = false;
    levelComplete = false;
    currentLevel = 0;
    completedEpisodes = 0;
    currentLevelId = 0;
  }

  public static void retryEpisode() {
    // Returns to the first level of the current episode.
    currentLevel = episodeFirstLevels[getEntrySection(currentLevel)];
    currentLevelId = toEntryIndex(getEntrySection(currentLevel));
  }

  public static void buildUnlockMessage() {
    String title = getString(30);
    numberBuilder.setLength(0);
    numberBuilder.append(title);
    numberBuilder.append('|');
    for (int i = 0; i < episodeCount; i++) {
      // Appends string 131 + i for each newly unlocked episode i, separated by '|'.
      if ((newlyUnlocked & 1 << i) != 0) {
        numberBuilder.append(getString(131 + i));
        numberBuilder.append('|');
      }
    }
    unlockMessage = numberBuilder.toString();
  }

  /**
   * Records the finished level, moves currentLevel to the next one and, at the end of a world,
   * sets starRating.
   */
  public static void finishLevel() {
    levelAttempted = true;
    lastPlayedLevel = currentLevel;
    lastPlayedEpisode = getEntrySection(lastPlayedLevel);
    levelComplete = true;
    newlyUnlocked = 0;
    if (isLastInSection(lastPlayedLevel)) {
      recordScore(lastPlayedEpisode);
      int unlockedBefore = 0;
      {
        int i = episodeCount;
        while (--i >= 0) {
          if (!isEpisodeLocked(i)) {
            unlockedBefore |= 1 << i;
          }
        }
      }
      // This is tested before the finished episode's bit is added. bonusUnlocked is set only if
      // completedEpisodes was already negative or at least 32767, meaning bits 0 to 14 were all
      // set or a higher bit was set.
      if (completedEpisodes < 32767 && completedEpisodes >= 0) {
        bonusUnlocked = false;
      } else {
        bonusUnlocked = true;
      }
      int episode = getEntrySection(lastPlayedLevel);
      completedEpisodes |= 1 << episode;
      int unlockedAfter = 0;
      {
        int i = episodeCount;
        while (--i >= 0) {
          if (!isEpisodeLocked(i)) {
            unlockedAfter |= 1 << i;
          }
        }
      }
      // Keeps the bits that are unlocked now but were not before. For example, before 0b0011 and
      // after 0b0111 give 0b0100, so episode 2 is newly unlocked.
      newlyUnlocked = ~unlockedBefore & unlockedAfter;
      int nextEpisode = -1;
      // Picks the lowest unlocked episode not yet completed; if there is none, play returns to the
      // first level of the episode just finished.
      for (int k = 0; k < episodeCount; k++) {
        if (!isEpisodeLocked(k) && !isEpisodeCompleted(k)) {
          nextEpisode = k;
          break;
        }
      }
      if (nextEpisode == -1) {
        nextEpisode = episode;
      }
      currentLevel = episodeFirstLevels[nextEpisode];
    } else {
      // Within an episode the level simply advances, wrapping to 0 after levelCount - 1.
      currentLevel = (currentLevel + 1) % levelCount;
      levelStartScore = score;
    }
    currentLevelId = findSection(currentLevel);
    advancedLevel = true;
    // Stars are awarded only when the level just played is the last of its world; otherwise
    // starRating keeps its previous value.
    if (isLastInSection(lastPlayedLevel)) {
      if (score > threeStarScore) {
        starRating = 3;
      } else if (score > twoStarScore) {
        starRating = 2;
      } else if (score > oneStarScore) {
        starRating = 1;
      } else {
        starRating = 0;
      }
    }
  }

  public static void selectSavedEpisode() {
    currentLevelId = findSection(currentLevel);
    advancedLevel = false;
  }

  public static boolean alwaysFalse() {
    return false;
  }

  public static boolean isLevelAdvanced() {
    return advancedLevel;
  }

  /**
   * True after the last level of episode 14 when bonusUnlocked was not set.
   */
  public static boolean isGameFinished() {
    return isLastInSection(lastPlayedLevel) && lastPlayedEpisode == 14 && !bonusUnlocked;
  }

  public static boolean wasLevelAttempted() {
    return levelAttempted;
  }

  public static boolean isSelectedEpisodeLocked() {
    int levelIndex = toLevelIndex(currentLevelId);
    return isEpisodeLocked(levelIndex);
  }

  /**
   * Returns true while the episode is still locked and false once its requirement is met;
   * finishLevel counts a false result as unlocked. In demo mode every episode above 1 stays
   * locked.
   */
  public static final boolean isEpisodeLocked(int episode) {
    if (demoMode && episode > 1) {
      return true;
    }
    int requirement = episodeRequirements[episode];
    // bit 28 set means every listed episode must be completed, otherwise any one of them
    boolean needsAll = (requirement & 268435456) != 0;
    // Clears bit 28 so only episode bits remain. For example, 0x10000006 becomes 6 and needs
    // episodes 1 and 2 both, while a plain 6 needs either one.
    requirement &= -268435457;
    if (needsAll) {
      if ((completedEpisodes & requirement) != requirement) {
        return true;
      }
      return false;
    }
    // A requirement of zero never locks an episode.
    if (requirement != 0 && (completedEpisodes & requirement) == 0) {
      return true;
    }
    return false;
  }

  public static final boolean isEpisodeCompleted(int episode) {
    if ((completedEpisodes & 1 << episode) != 0) {
      return true;
    }
    return false;
  }

  public static final boolean isCurrentPaused() {
    return false;
  }

  /**
   * 18 screen pixels equal 49152 world units; for example, 174 px gives 475136. The product
   * overflows int beyond about 43690, so only pixel values belong here. toGridX inverts it with
   * truncation, so a round trip can lose up to one pixel.
   */
  public static final int toScreenX(int value) {
    return value * 49152 / 18;
  }

  public static final int toGridX(int value) {
    return value * 18 / 49152;
  }

  /**
   * The board area is 174 by 181 pixels starting at (1, 17). A smaller board is centred in it: 8
   * columns give 144 px and boardLeft = 1 + 15 = 16. A larger board is limited to the area.
   */
  public static final void layoutBoard() {
    int width;
    if ((width = mapColumns * 18) < 174) {
      boardLeft = 1 + (174 - width) / 2;
      boardWidth = width;
    } else {
      boardLeft = 1;
      boardWidth = 174;
    }
    int height;
    if ((height = mapRows * 18) < 181) {
      boardTop = 17 + (181 - height) / 2;
      boardHeight = height;
    } else {
      boardTop = 17;
      boardHeight = 181;
    }
    viewWorldWidth = toScreenX(boardWidth);
    viewWorldHeight = toScreenX(boardHeight);
  }

  /**
   * drawOrder holds 24 slots, walked from the last down. Entries below 16 are units, and the rest
   * are items at index entry - 16. A target of -128 marks an empty unit slot.
   */
  public static final void drawUnits(int cameraX, int cameraY) {
    Graphics graphics = AppTHQswcw.graphics;
    sortDrawOrder();
    int slot = 24;
    while (--slot >= 0) {
      int entity;
      if ((entity = drawOrder[slot]) < 16) {
        int target;
        if ((target = linkStates[entity]) == -128) {
          continue;
        }
        if (playerHidden && entity == playerUnit) {
          continue;
        }
        byte type = linkSquads[entity];
        byte unitClass = squadKinds[type];
        boolean friendlyBeam = hasUnitFlag(type, 2);
        boolean hostileBeam = hasUnitFlag(type, 1);
        int worldX = entityX[entity];
        int worldY = entityY[entity];
        int offsetY = 0;
        int screenX = toGridX(worldX) - cameraX;
        int screenY = toGridX(worldY) - cameraY;
        boolean damaged = hasStateFlag(entity, 2);
        boolean destroyed = hasStateFlag(entity, 8);
        int stateTicks = gameTick - linkFlagTimes[entity];
        drawOutfit(graphics, 9, screenX, screenY + offsetY);
        chooseUnitAnimation(type, entity, stateTicks, damaged, destroyed, hasStateFlag(entity, 1) && !hasUnitFlag(type, 32));
        int sprite = spriteId;
        int frameCount = spriteFrameCount;
        int directionCount = spriteDirectionCount;
        int frameTicks = spriteFrameTicks;
        if (sprite != -1) {
          // Even-numbered units using sprite 11 run one tick ahead, so neighbours do not animate
          // in lockstep.
          if (sprite == 11 && (entity & 1) == 0) {
            stateTicks++;
          }
          int frameOffset = 0;
          int direction = hasUnitFlag(type, 1) && unitClass == 1 ? squadAnglesToPlayer[type] : linkAngles[entity];
          // Frames are grouped by direction. For example, 16 frames over 8 directions give 2 per
          // direction, and frame = animation step + 2 * sector.
          int framesPerDirection = frameCount / directionCount;
          int frame = stateTicks / frameTicks % framesPerDirection + framesPerDirection * scaleOffset(directionCount, direction);
          int spriteY = screenY + offsetY - toGridX(linkHeights[entity]);
          drawOutfitFrame(graphics, sprite, screenX, spriteY, frame);
          if (hasUnitFlag(type, 32)) {
            // electric arc drawn around the unit
            setSeed(worldX * worldY + gameTick);
            int boltStart = 0;
            int boltWidth = 7 - (nextRandom() % 7 >> 4);
            int boltBase = 0;
            int boltHeight = 22 - (nextRandom() % 22 >> 2);
            int segments = 8;
            int angle = 160;
            int lastX = screenX + nextRandom() % 3;
            int lastY = spriteY + (boltHeight >> 2) + nextRandom() % 3 - (boltHeight >> 2);
            while (--segments >= 0) {
              int pointX = screenX + cosMul(angle, cosMul(sinMul((gameTick << 5) + (entity << 6), 512), boltWidth >> 1));
              int pointY = spriteY + sinMul(angle, boltHeight >> 1) - (boltHeight >> 1);
              int nextX = pointX + nextRandom() % 3;
              int nextY = pointY + nextRandom() % 3;
              setColor(graphics, 64511);
              drawLine(graphics, lastX, lastY, nextX, nextY);
              setColor(graphics, 16777215);
              drawLine(graphics, lastX - 1, lastY, nextX - 1, nextY);
              lastX = nextX;
              lastY = nextY;
              angle += 32;
            }
            int sparks = 4;
            setColor(graphics, blendColors(16777215, 64511, nextRandom() & 255));
            while (--sparks >= 0) {
              int sparkAngle = nextRandom();
              int sparkX = cosMul(sparkAngle, boltWidth >> 1);
              int sparkY = sinMul(sparkAngle, boltHeight >> 1);
              drawLine(graphics, screenX + sparkX, spriteY - 7 + sparkY, screenX + (sparkX - 1 + nextRandom() % 3), spriteY - 7 + (sparkY - 1 + nextRandom() % 3));
            }
          }
        }
        if (!destroyed && !isLoaded()) {
          // Reseeded from gameTick so the random values are repeatable within a tick.
          Clock.random.setSeed(gameTick);
          if (friendlyBeam) {
            drawTrail(graphics, cameraX, cameraY, screenX, screenY, entity, true, false);
          }
          if (hostileBeam) {
            drawTrail(graphics, cameraX, cameraY, screenX, screenY, entity, false, true);
          }
        }
      } else {
        int item = entity - 16;
        byte itemType;
        if ((itemType = itemTypes[item]) != -128) {
          int worldX = entityX[entity];
          int worldY = entityY[entity];
          int screenX = toGridX(worldX) - cameraX;
          int screenY = toGridX(worldY) - cameraY;
          int sprite;
          if ((sprite = itemSprites[item]) != -1) {
            if (sprite == -1) {
              drawOutfit(graphics, sprite, screenX, screenY);
              if (itemTypes[item] == 4 && gameTick % 8 < 4) {
                drawOutfitFrame(graphics, -1, screenX, screenY, 0);
              }
            } else {
              drawOutfitFrame(graphics, sprite, screenX, screenY, gameTick / 2);
            }
          } else if (itemType >= 1 && itemType <= 3) {
            int phase = gameTick % 12;
            setColor(graphics, 65535);
            // The ring widens with the phase, up to 36 pixels for type 2 and 18 otherwise, and is
            // 7/8 as tall as it is wide.
            int maxSize = (itemType == 2) ? 36 : 18;
            int ringWidth = sinMul(phase * 128 / 12, maxSize);
            int ringHeight = ringWidth * 7 / 8;
            drawCircleOutline(graphics, screenX - (ringWidth >> 1), screenY - (ringHeight >> 1), ringWidth, ringHeight);
          }
        }
      }
    }
  }

  /**
   * Rounds direction to one of count sectors. With count 8 the +32 is half a sector, so direction
   * 30 gives sector 0, 40 gives sector 1 and 500 wraps to sector 0.
   */
  public static final int scaleOffset(int count, int direction) {
    return ((direction += 32) * count) / 512 % count;
  }

  /**
   * Draws a beam between the target and a unit reached by a random number of hops along nextLinks
   * from the selected unit. Outgoing beams are skipped when the unit already has at least the
   * team's power.
   */
  public static final void drawTrail(Graphics graphics, int cameraX, int cameraY, int targetX, int targetY, int unitIndex, boolean outgoing, boolean incoming) {
    if (playerTeam == -128 || isLoaded()) {
      return;
    }
    byte power = squadSizes[playerTeam];
    if (outgoing && linkFormationSlots[unitIndex] >= power) {
      return;
    }
    int source = playerUnit;
    int hops = randomMod(power);
    while (--hops >= 0) {
      source = nextLinks[source];
    }
    int worldX = entityX[source];
    int worldY = entityY[source];
    int sourceX = toGridX(worldX) - cameraX;
    int sourceY = toGridX(worldY) - cameraY - 9;
    int endY = targetY - 9;
    // step cycles from 1 to 5 with the tick, offset by 3 per unit so beams pulse out of phase.
    // Only the 7 by 7 square around the pulse point is drawn.
    int step = 1 + (gameTick + unitIndex * 3) % 5;
    saveClip(graphics);
    if (outgoing) {
      int pulseX = sourceX + step * (targetX - sourceX) / 5;
      int pulseY = sourceY + step * (endY - sourceY) / 5;
      // mapGraphics has its clip replaced, while other graphics have it intersected;
      // restoreClip undoes both.
      if (graphics == mapGraphics) {
        setClip(graphics, pulseX - 3, pulseY - 3, 7, 7);
      } else {
        clipRect(graphics, pulseX - 3, pulseY - 3, 7, 7);
      }
      setColor(graphics, 39423);
      drawLine(graphics, targetX - 1, endY, sourceX - 1, sourceY);
      drawLine(graphics, targetX, endY - 1, sourceX, sourceY - 1);
      drawLine(graphics, targetX + 2, endY, sourceX + 2, sourceY);
      drawLine(graphics, targetX, endY + 2, sourceX, sourceY + 2);
      setColor(graphics, 52479);
      drawLine(graphics, targetX, endY, sourceX, sourceY);
      drawLine(graphics, targetX + 1, endY, sourceX + 1, sourceY);
      setColor(graphics, 16777215);
      drawLine(graphics, targetX, endY + 1, sourceX, sourceY + 1);
    } else if (incoming) {
      int pulseX = targetX + (step + 1) * (sourceX - targetX) / 7;
      int pulseY = endY + (step + 1) * (sourceY - endY) / 7;
      if (graphics == mapGraphics) {
        setClip(graphics, pulseX - 3, pulseY - 3, 7, 7);
      } else {
        clipRect(graphics, pulseX - 3, pulseY - 3, 7, 7);
      }
      setColor(graphics, 16729156);
      drawLine(graphics, targetX - 1, endY, sourceX - 1, sourceY);
      drawLine(graphics, targetX, endY - 1, sourceX, sourceY - 1);
      drawLine(graphics, targetX + 2, endY, sourceX + 2, sourceY);
      drawLine(graphics, targetX, endY + 2, sourceX, sourceY + 2);
      setColor(graphics, 16746632);
      drawLine(graphics, targetX, endY, sourceX, sourceY);
      setColor(graphics, 16772846);
      drawLine(graphics, targetX, endY + 1, sourceX, sourceY + 1);
    }
    restoreClip(graphics);
    playPeriodicEffect();
  }

    public static final boolean isInTouchArea(int x, int y) {
        // All four edges count as inside.
        if (x >= viewLeft && x <= viewRight && y >= viewTop && y <= viewBottom) {
            return true;
        }
        return false;
    }

    public static final void chooseUnitAnimation(int unit, int owner, int count, boolean attacking, boolean hidden, boolean selected) {
        int frame = -1;
        int flags = -1;
        int step = -1;
        byte kind;
        // Only kinds 0 and 1 choose frames; any other kind stores -1 in all three fields. spriteFrameTicks
        // is always 2.
        if ((kind = squadKinds[unit]) == 0) {
            boolean leader = hasStateFlag(owner, 4);
            if (!hidden) {
                // The first matching case wins, so flag 32 overrides every other state of a
                // visible unit.
                if (hasStateFlag(owner, 32)) {
                    frame = 14;
                    flags = 56;
                } else if (owner == playerUnit && leader && !attacking && selected && readDirectionMask(false) == 0 && stateId() == 40) {
                    if (count >= 2) {
                        frame = 13;
                        flags = 8;
                    } else {
                        frame = 10;
                        flags = 8;
                    }
                } else if (attacking && selected) {
                    frame = 12;
                    flags = 48;
                } else if (leader && !selected) {
                    frame = 13;
                    flags = 8;
                } else if (selected || owner == playerUnit && fastMode) {
                    frame = 11;
                    flags = 32;
                } else {
                    frame = 10;
                    flags = 8;
                }
            } else {
                frame = 10;
                flags = 8;
            }
            step = 8;
        } else if (kind == 1) {
            if (hidden || !selected) {
                frame = 15;
                flags = 4;
            } else {
                frame = 16;
                flags = 16;
            }
            step = 4;
        }
        spriteId = frame;
        spriteFrameCount = flags;
        spriteDirectionCount = step;
        spriteFrameTicks = 2;
    }

    public static void refreshScreen(int event, int x, int y) {
        requestRedraw(true);
    }

    public static final int easeInOut(int from, int to, int time, int duration) {
        int elapsed = min(time, duration);
        int distance;
        int length = abs(distance = to - from);
        // Angles here run 512 to a full turn, as the loading ring uses them. Starting at 384,
        // three quarters of a turn, and sweeping 256 takes the sine from -1 up to +1, so
        // (sine·length + length)/2 goes from 0 to length, slow at both ends. Example: 0 to 100
        // over 32 at time 16 gives angle 512, sine 0, result 50. duration must be nonzero; time
        // above it is clamped, time below zero is not.
        return from + sign(distance) * (sinMul(384 + elapsed * 256 / duration, length) + length) / 2;
    }

    public static final int easeOut(int from, int to, int time, int duration) {
        int elapsed = min(time, duration);
        int distance = to - from;
        // Sweeping 0 to 128 is a quarter turn, so the sine rises fast and flattens and the motion
        // slows toward the end. Example: 0 to 80 over 10 at time 10 reaches angle 128 and the full
        // 80.
        return from + sinMul(elapsed * 128 / duration, abs(distance)) * sign(distance);
    }

    // Rebuilds the cached gradient only when its parameters change.
    public static final void prepareGradient(int steps, int fromColor, int toColor) {
        if (gradientColors == null || steps != gradientSteps || gradientFrom != fromColor || gradientTo != toColor) {
            gradientColors = new int[steps];
            gradientSteps = steps;
            gradientFrom = fromColor;
            gradientTo = toColor;
            fillGradient(fromColor, toColor, gradientColors);
        }
    }

    public static final void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor) {
        int bands;
        // Bands are about 3 pixels tall; height must be 3 or more because it is divided by the
        // band count. Rows past bands·bandHeight stay unfilled: height 73 gives 24 bands of 3,
        // covering 72 rows.
        prepareGradient(bands = height / 3, fromColor, toColor);
        int bandHeight = height / bands;
        for (int band = 0; band < bands; band++) {
            setColor(g, gradientColors[band]);
            fillRect(g, x, y + band * bandHeight, width, bandHeight);
        }
    }

    // Draws a filled arrow head line by line; direction picks the side it points to.
    public static void fillTriangle(Graphics g, int x, int y, int width, int height, int color, int direction) {
        setColor(g, color);
        // Each line is 2 pixels shorter than the one before and starts one pixel further in, so
        // the shape narrows to a point. Example: height 8 draws lines of 8, 6, 4 and 2 pixels over
        // four rows.
        int length = direction != 1 && direction != 4 ? height - 1 : width - 1;
        int row = 0;
        while (length >= 0) {
            // Directions 1 and 4 draw horizontal lines, the others vertical lines. Directions 4
            // and 2 start at the near edge with the longest line; 1 and 8 start at the far edge.
            // The vertical-line offset is taken from height, so those arrows expect a square box.
            int offset = direction != 4 && direction != 2 ? height - row - 1 : row;
            if (direction != 1 && direction != 4) {
                drawLine(g, x + offset, y + row, x + offset, y + row + length);
            } else {
                drawLine(g, x + row, y + offset, x + row + length, y + offset);
            }
            length -= 2;
            row++;
        }
    }

    /**
     * One saved slot only: a second saveClip before restoreClip overwrites the first, so calls do
     * not nest.
     */
    public static final void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        setClip(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static boolean canTextScrollUp() {
        Screen box;
        if ((box = getSceneTextBox()) == null) {
            return false;
        }
        return Screen.canScrollUp();
    }

    public static final boolean drawTextBox(long rect, long upPanel, long downPanel, int panelX, int panelY, boolean centered, boolean fitHeight, int lineGap) {
        Screen box;
        // Without a text box nothing is drawn and false is returned.
        if ((box = getSceneTextBox()) == null) {
            return false;
        }
        box.centered = centered;
        int x = rectX(rect);
        int y = rectY(rect);
        int width = rectWidth(rect);
        int height;
        // % binds tighter than >>, so this is half the space left below whole text lines: height
        // 100 with 14-pixel lines leaves 2 and pads by 1.
        int padding = (height = rectHeight(rect)) % fontHeight(1) >> 1;
        int textHeight;
        if (fitHeight && (textHeight = layoutLines(width, height, Screen.getTextId(), lineGap, lineGap)) < height) {
            // When fitting and the text is shorter than the box, the text is centered vertically
            // instead.
            padding = height - textHeight >> 1;
        }
        int boxX = x;
        int boxY = y + padding + 0;
        int boxWidth = width;
        int boxHeight = height;
        int moved;
        // Only the top padding can make these differ. The box gets the shifted bounds just for
        // painting and its layout rectangle back afterwards, so the next call starts from the same
        // rectangle.
        if ((moved = boxX == x && y == boxY && width == boxWidth && height == boxHeight ? 0 : 1) != 0) {
            box.bounds = packRect(boxX, boxY, boxWidth, boxHeight);
        }
        box.paint(graphics);
        if (moved != 0) {
            box.bounds = packRect(x, y, width, height);
        }
        if (Screen.canScrollUp()) {
            drawPackedAt(upPanel, panelX, panelY);
            // Style 2 gets no drawn arrow. Four black copies one pixel off in each direction form
            // an outline, then a white arrow inset by one pixel fills it.
            if (box.style != 2) {
                fillTriangle(graphics, -1, 0, clipWidth, clipHeight, 0, 4);
                fillTriangle(graphics, 1, 0, clipWidth, clipHeight, 0, 4);
                fillTriangle(graphics, 0, -1, clipWidth, clipHeight, 0, 4);
                fillTriangle(graphics, 0, 1, clipWidth, clipHeight, 0, 4);
                fillTriangle(graphics, 1, 1, clipWidth - 2, clipHeight - 2, 16777215, 4);
            }
            popRect();
        }
        if (Screen.canScrollDown()) {
            drawPackedAt(downPanel, panelX, panelY);
            if (box.style != 2) {
                fillTriangle(graphics, -1, 0, clipWidth, clipHeight, 0, 1);
                fillTriangle(graphics, 1, 0, clipWidth, clipHeight, 0, 1);
                fillTriangle(graphics, 0, -1, clipWidth, clipHeight, 0, 1);
                fillTriangle(graphics, 0, 1, clipWidth, clipHeight, 0, 1);
                fillTriangle(graphics, 1, 1, clipWidth - 2, clipHeight - 2, 16777215, 1);
            }
            popRect();
        }
        return true;
    }

    public static String getKillsAndLossesText() {
        return formatMessage(21, intToString(enemiesDestroyed), intToString(unitsLost), null, null, null);
    }

    public static String getTopicText() {
        if (textPageChoice <= 1) {
            // Levels 0 and 1 use strings 101 and 102; any higher level uses 104.
            return getString(101 + textPageChoice);
        }
        return getString(104);
    }

    public static String getVersionText() {
        String name;
        // getAppProperty returns null for a missing descriptor attribute, so built-in name and
        // version are used instead.
        if ((name = instance.getAppProperty("MIDlet-Name")) == null) {
            name = "Star Wars - The Clone Wars";
        }
        String version;
        if ((version = instance.getAppProperty("MIDlet-Version")) == null) {
            version = "1.0.3";
        }
        return formatMessage(95, version, name, null, null, null);
    }

    public static String getEntryStatusText() {
        // Not last in its section gives string 12; last gives 14 only in status 14 while not done,
        // otherwise 13.
        return getString(isLastInSection(lastPlayedLevel) ? lastPlayedEpisode == 14 && !bonusUnlocked ? 14 : 13 : 12);
    }

    public static String getUnlockMessage() {
        return unlockMessage;
    }

    public static String getBonusText() {
        return formatMessage(9, getString(killEventCount == 0 ? -1 : 29), null, null, null, null);
    }

    public static String getScoreText() {
        int textId = 10;
        if (isLastInSection(lastPlayedLevel)) {
            int section = findSection(lastPlayedLevel);
            // String 11 is used only when the entry ends its section and the value equals that
            // section's stored value.
            if (score == bestScores[section]) {
                textId = 11;
            }
        }
        return formatMessage(textId, intToString(score), null, null, null, null);
    }

    public static String getInfoText() {
        return getString(28);
    }

    public static String getLevelNameText() {
        return getString(108 + toLevelIndex(currentLevelId));
    }

    public static void storeCursor() {
        storedCursor = getOptionValue();
        // Saved before the reset so restoreCursor can go back to it.
        storeSoundSetting();
    }

    public static void restoreCursor() {
        setOptionValue(min(storedCursor, getOptionCount()));
    }

    public static void markCursor() {
        markedCursor = getOptionValue();
        markedItemCount = getOptionCount();
    }

    public final void handleMenuKeys() {
        int state;
        if ((state = stateId()) == 16) {
            if (initialCursor == -1) {
                // -1 means not yet recorded; only the first pass in state 16 saves cursor and item
                // count.
                initialCursor = getOptionValue();
                initialItemCount = getOptionCount();
            }
            countAction();
        } else if (state == 36) {
            animationTick++;
        } else {
            countAction();
        }
        int keys;
        int cancel;
        // A cancel key clears input and returns before any cursor move.
        if ((cancel = dirY(keys = readDirectionMask(false))) != 0) {
            clearPressedKeys();
            clearHeldKeys();
            return;
        }
        int direction = dirX(keys);
        int action = currentTime();
        if (direction != 0) {
            startCursorMove(direction, action);
            // In state 42 a move also selects the value stored for the current level's index.
            if (state == 42) {
                int level = toLevelIndex(currentLevelId);
                setGoldCount(bestScores[level]);
            }
        }
    }

    public final void startCursorMove(int delta, int action) {
        int count;
        if ((count = getOptionCount()) == 0) {
            return;
        }
        cursorDelta = delta;
        cursorMoveTime = action;
        applyCursorDelta();
        clearHeldKeys();
        clearPressedKeys();
        requestRedraw(true);
    }

    public final void stopCursorMove() {
        // -1 clears the pending action; any delta still set is applied before input is cleared.
        cursorMoveTime = -1;
        applyCursorDelta();
        clearHeldKeys();
        clearPressedKeys();
        if (stateId() == 36) {
            animationTick = 7;
        }
        hintShown = false;
    }

    // Moves the cursor by the pending delta, wrapping around the item count.
    private static void applyCursorDelta() {
        int count = getOptionCount();
        previousCursor = getOptionValue();
        // Adding count first keeps the dividend nonnegative on a step back: count 5, cursor 0,
        // delta -1 gives 4. count must be nonzero; startCursorMove returns early when there are no
        // items.
        setOptionValue((count + getOptionValue() + cursorDelta) % count);
        cursorDelta = 0;
    }

    public static final void drawSelector(int offset, int row, String above, String below, boolean animated) {
        int cursor;
        drawSelectorAt(row, offset, above, below, cursor = getOptionValue(), animated);
    }

    public static final void drawSelectorAt(int row, int offset, String above, String below, int item, boolean animated) {
        if (above != null) {
            // The line above goes one 25-pixel row up, the one below two rows up.
            drawSelectorLine(offset, row - 1, above);
        }
        if (below != null) {
            drawSelectorLine(offset, row - 2, below);
        }
        // Rows are 25 pixels, counted upward from y 160.
        pushRect(0, 160 - row * 25, 176, 25);
        graphics.setClip(0, 0, 176, 220);
        String label = getSelectorLabel(item);
        int font;
        int fontHeight = fontHeight(font = getSelectorFont(true));
        int textWidth = textWidth(font, label);
        int textX = clipWidth / 2 - textWidth / 2;
        int arrowSize = fontHeight >> 1;
        int arrowY = clipHeight / 2 - 3;
        drawString(1, label, textX, clipHeight / 2, 6);
        // Arrows are half a font height; the right one starts two arrow sizes past the text end,
        // the left one three sizes before the text, leaving the same gap on both sides.
        fillTriangle(graphics, textX + textWidth + arrowSize * 2, arrowY, arrowSize, arrowSize, 16767288, 2);
        fillTriangle(graphics, textX - arrowSize * 3, arrowY, arrowSize, arrowSize, 16767288, 8);
        popRect();
    }

    private static void drawSelectorLine(int offset, int row, String text) {
        drawPackedAt(687206301721L, offset, -row * 25);
        int font;
        int textWidth = textWidth(font = getSelectorFont(true), text);
        drawString(font, text, clipWidth / 2 - textWidth / 2, clipHeight / 2, 6);
        popRect();
    }

    private static String getSelectorLabel(int item) {
        String label;
        return label = getOptionLabel(item);
    }

    private static final int getSelectorFont(boolean selected) {
        return 1;
    }

    public static int getSectionCount() {
        return episodeCount;
    }

    public static String getLevelNumberText(int level) {
        return formatMessage(130, intToString(toLevelIndex(level) + 1), null, null, null, null);
    }

    public static final int toLevelIndex(int level) {
        return level;
    }

    // Start index of a group: the sizes of all earlier groups added to the base.
    public static final int getGroupStart(int group, int base) {
        int start = base;
        // Example: group sizes 3, 2 and 4 give group 2 a start of base + 5.
        for (int index = group - 1; index >= 0; index--) {
            start += worldSizes[index];
        }
        return start;
    }

    public static final int getEntrySection(int entry) {
        return findSection(entry);
    }

    public static final int getEntryGroup(int entry) {
        return findGroup(findSection(entry));
    }

    public static final int findSection(int entry) {
        return findSegment(entry, episodeCount, episodeSizes, false);
    }

    public static final int toEntryIndex(int entry) {
        return entry;
    }

    public static final int findGroup(int section) {
        return findSegment(section, worldCount, worldSizes, false);
    }

    public static final boolean isLastInSection(int entry) {
        // True for the last entry overall, or when the next entry falls in the very next section.
        if (entry != levelCount - 1 && findSection(entry) != findSection(entry + 1) - 1) {
            return false;
        }
        return true;
    }

    public static int getTopicCount() {
        return 3;
    }

    public static String getOptionText(int option) {
        // Options 0 and 1 use strings 96 and 97; option 2, the last of the three, uses 100.
        if (option <= 1) {
            return getString(96 + option);
        }
        return getString(100);
    }

    // Draws the backdrop; the star field scrolls in while the intro animation runs.
    public static final int drawBackground(boolean gradient, boolean stars, boolean scrollIn) {
        // The resting offset -176 is exactly one screen width, so the nearest stars sit where a
        // finished scroll-in leaves them.
        int scroll = scrollIn ? easeInOut(-176, 0, stateActionCount, 32) : -176;
        fillClip(0);
        if (gradient) {
            fillGradient(graphics, 0, 149, 176, 73, 0, 2368321);
        }
        if (stars) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            // Reseeding with a fixed value before drawing makes randomMod repeat the same sequence
            // on every call, so the same stars appear each frame and only the scroll moves them.
            Clock.random.setSeed(600L);
            int star = 30;
            while (--star >= 0) {
                int depth = randomMod(100);
                // Parallax: a star at depth 0 moves by the whole scroll, one at depth 99 barely
                // moves. Adding 176 keeps the sum nonnegative while scroll is between -176 and 0,
                // before wrapping to the width. Example: scroll -88 at depth 50 shifts a star 44
                // pixels left.
                int starX = (176 + randomMod(176) + scroll * (100 - depth) / 100) % 176;
                int starY = randomMod(220);
                Graphics g;
                int color;
                // Every seventh near star gets a small cross; odd-numbered ones stop there, even
                // ones also get a light center pixel.
                if (depth < 50 && star % 7 == 0) {
                    setColor(graphics, 3819971);
                    fillRect(graphics, starX - 1, starY, 3, 1);
                    fillRect(graphics, starX, starY - 1, 1, 3);
                    if ((star & 1) != 0) {
                        continue;
                    }
                    g = graphics;
                    color = 11184810;
                } else {
                    g = graphics;
                    // Deeper stars are drawn in darker shades.
                    color = depth < 50 ? 3819971 : depth < 70 ? 1974605 : 789793;
                }
                setColor(g, color);
                fillRect(graphics, starX, starY, 1, 1);
            }
        }
        // Frames keep being requested while the offset is not 0.
        if (scroll != 0) {
            requestRedraw(true);
        }
        return scroll;
    }

    public static final void drawFooterText(String text, int y) {
        drawText(graphics, 11, 0, 154, y - 0, text, 1, 1, 3);
    }

    public static final void drawScreenPanel(int screen) {
        if (screen == -1) {
            return;
        }
        drawPacked(846120091669L);
        fillClip(screen);
        popRect();
    }

    public static final void drawSoftkeys() {
        drawSoftkeyLabels(true, true);
    }

    public static final void drawSoftkeyLabels(boolean showRight, boolean showLeft) {
        String leftLabel = leftSoftKeyLabel();
        String rightLabel = rightSoftKeyLabel();
        drawPackedAt(2252658817695760L, 0, 0);
        if (showLeft) {
            alignOnce = true;
            // Labels are drawn 5 pixels higher; each translation is undone so later drawing is
            // unaffected.
            graphics.translate(0, -5);
            drawAlignedText(1, leftLabel, 6);
            graphics.translate(0, 5);
        }
        if (showRight) {
            alignOnce = true;
            graphics.translate(0, -5);
            drawAlignedText(1, rightLabel, 10);
            graphics.translate(0, 5);
        }
        popRect();
    }

    public static final void drawSoftkeyIcon(int icon, int width, boolean left) {
        drawPacked(2252658817695760L);
        int side;
        // The icon is centered half its width in from the chosen edge.
        int iconX = (side = left ? 0 : 1) == 0 ? width / 2 : clipWidth - width / 2;
        drawOutfit(graphics, icon, iconX, clipHeight / 2);
        popRect();
    }

    // Spinning ring of rounded dots, fading along the ring.
    public static final void drawLoadingIndicator(boolean highlighted) {
        Graphics g;
        (g = graphics).setColor(0);
        g.fillRect(0, 0, 176, 220);
        int radius = 22;
        int large;
        // The large ring, radius 22 with 8 dots and the center image, is used only when
        // clipHeight is at least 69.
        if ((large = 22 < clipHeight / 3 ? 1 : 0) == 0) {
            radius = 15;
        }
        int centerX = clipWidth >> 1;
        int centerY = clipHeight >> 1;
        int dots = large != 0 ? 8 : 7;
        // The ring advances one dot position every 2 ticks. Example: 8 dots at tick 6 gives
        // position 3, angle 192 out of 512.
        int phase = stateActionCount / 2 % dots * 512 / dots;
        for (int dot = dots - 1; dot >= 0; dot--) {
            // -3 centers the 6×6 dot on its point on the ring.
            int dotX = centerX + cosMul(phase + dot * 512 / dots, radius) - 3;
            int dotY = centerY + sinMul(phase + dot * 512 / dots, radius) - 3;
            // The blend amount grows with the dot index, from 0 for dot 0 up to 255·(dots-1)/dots.
            int color = scaleColor(highlighted ? 13555199 : 7833056, 255 * dot / dots);
            setColor(g, color);
            // Two overlapping rectangles make a 6×6 square with its corners cut off; the pixels
            // beside each cut are then redrawn with a half blend to soften the edge.
            fillRect(g, dotX + 1, dotY, 4, 6);
            fillRect(g, dotX, dotY + 1, 6, 4);
            int right = dotX + 6 - 1;
            int bottom = dotY + 6 - 1;
            setColor(g, scaleColor(color, 127));
            fillRect(g, dotX + 1, dotY, 1, 1);
            fillRect(g, dotX, dotY + 1, 1, 1);
            fillRect(g, right - 1, dotY, 1, 1);
            fillRect(g, right, dotY + 1, 1, 1);
            fillRect(g, dotX, bottom - 1, 1, 1);
            fillRect(g, dotX + 1, bottom, 1, 1);
            fillRect(g, right, bottom - 1, 1, 1);
            fillRect(g, right - 1, bottom, 1, 1);
        }
        if (large != 0 && getImage(1, 0) != null) {
            drawOutfitFrame(g, 1, centerX, centerY, 0);
        }
    }

    public static final void drawLetterboxWide(int time, int duration, boolean closing) {
        drawLetterbox(time, duration, closing, 0, 21, 220, 120);
    }

    public static final void drawLetterboxNarrow(int time, int duration, boolean closing) {
        drawLetterbox(time, duration, closing, 0, 21, 220, 86);
    }

    public static final void drawLetterbox(int time, int duration, boolean closing, int top, int topEnd, int bottom, int bottomEnd) {
        int progress;
        // Closing counts up from 0 to duration and opening counts down; at 0 nothing is drawn and
        // no repaint is requested.
        if ((progress = closing ? min(time, duration) : duration - min(time, duration)) > 0) {
            requestRedraw(true);
            // Bars grow in proportion to progress, and duration must be nonzero. Example: the wide
            // letterbox at half time has a 10-pixel top bar and a 50-pixel bottom bar out of 100.
            int topHeight = progress * (topEnd - top) / duration;
            int bottomHeight = progress * (bottom - bottomEnd) / duration;
            setColor(graphics, 0);
            fillRect(graphics, 0, top, 176, topHeight);
            fillRect(graphics, 0, bottom - bottomHeight, 176, bottomHeight);
        }
    }

    public static final void drawDefaultTextBox() {
        drawTextBox(2252345285017658L, 23644692613169156L, 23644426325196804L, 0, 0, false, false, -1);
    }

    public static final void drawContinuePrompt(int row) {
        if (isPromptVisible()) {
            drawPromptLine(row, 0, getString(24), 0);
        }
    }

    public static final int drawPromptLine(int row, int line, String text, int offset) {
        // Each row moves the panel 25 pixels up and each line one more font height.
        drawPackedAt(687206301721L, offset, -row * 25 - line * fontHeight(1) + 0);
        int height = drawAlignedText(1, text, 3);
        popRect();
        return height;
    }

    public static final boolean isPromptVisible() {
        return true;
    }

    public static final void showLoadingScreen() {
        countAction();
        showBackgroundMessage(null, false, false);
        drawLoadingIndicator(false);
        requestRedraw(true);
    }

    public static final void showWaitScreen(boolean plain) {
        showPlainMessage(null, false);
        if (plain) {
            drawLoadingIndicator(false);
        } else {
            drawPacked(519702577218L);
            drawLoadingIndicator(true);
            popRect();
        }
        requestRedraw(true);
    }

    public static final void showBlankLoading() {
        countAction();
        fillClip(0);
        drawLoadingIndicator(false);
        requestRedraw(true);
    }

    public static final void showSelectorScreen(int row, String above, String below, boolean withBackground) {
        updateMission(withBackground, true);
        drawSelector(0, row, above, below, false);
    }

    public static final void showMessage(String text, boolean raised) {
        showBackgroundMessage(text, getSceneTextBox() != null, raised);
        drawTextBox(8444468352909437L, 23644641073561604L, 23644087022780420L, 0, 0, false, false, -1);
    }

    public static final void showCenteredMessage(String text) {
        showOverlayMessage(text, getSceneTextBox() != null);
        drawTextBox(8444468352909437L, 23644641073561604L, 23644087022780420L, 0, 0, true, false, -1);
    }

    public static final void showMessageWithDetail(String text, String detail) {
        showBackgroundMessage(text, true, false);
        if (detail != null) {
            drawDetailText(detail);
        }
    }

    public static final void showTitledDetail(String text, String detail) {
        showOverlayMessage(text, detail != null);
        if (detail != null) {
            drawDetailText(detail);
        }
    }

    public static final void showPlainDetail(String text, String detail) {
        showPlainMessage(text, detail != null);
        if (detail != null) {
            drawDetailText(detail);
        }
        // the scene's own text, in its text box if it has one
        drawDefaultTextBox();
        drawSoftkeys();
    }

    public static final void drawDetailText(String text) {
        drawPacked(8444468352909437L);
        drawText(graphics, 0, 5, clipWidth, clipHeight, text, 1, 1, 20);
        popRect();
    }

    public static final void showPlainMessage(String text, boolean raised) {
        drawBackground(true, true, false);
        if (text != null) {
            drawMessageFooter(text, raised);
        }
        drawSoftkeys();
    }

    public static final void showBackgroundMessage(String text, boolean raised, boolean animate) {
        if (isBusy() && animate) {
            drawBackground(true, true, true);
        } else if (isBusy()) {
            drawBackground(true, true, true);
        }
        if (demoMode) {
            fontHeight(1);
        }
        if (isBusy() && text != null) {
            drawMessageFooter(text, raised);
        }
        if (isBusy()) {
            drawSoftkeys();
        }
    }

    public static final void drawBaseScreen(boolean unused) {
        fillClip(0);
    }

    public static final void showOverlayMessage(String text, boolean raised) {
        if (isBusy()) {
            drawBackground(true, true, true);
        }
        drawMessageFooter(text, raised);
        if (isBusy()) {
            drawSoftkeys();
        }
    }

    public static final void drawMessageFooter(String text, boolean raised) {
        if (text != null) {
            // Raised text sits at y 46, otherwise near the bottom at 197.
            drawFooterText(text, raised ? 46 : 197);
        }
    }

    public static final void drawScreen() {
        Graphics gfx=graphics;
        // While busy, all three labels are flagged dirty, so they are repainted below this frame.
        if( isBusy() ) { markHudDirty(); fillClip( 0 );}
        // Top-left grid coordinate that centres the camera. A camera grid x of 20 with boardWidth
        // 10 gives x = 15.
        int x=toGridX(cameraX) - boardWidth/2, y=toGridX(cameraY) - boardHeight/2;
        pushRect( boardLeft, boardTop, boardWidth, boardHeight );
        drawMapView(boardWidth, boardHeight, x, y);
        drawUnits( x, y );
        drawCursorTrail(gfx, x, y);
        drawAimIndicator(x, y);
        drawEffects(gfx, x, y, 0);
        popRect();
        if( strikesDirty ) {
            setColor( gfx, 0 );
            int w=max(11, 0), h=max(13, 0);
            fillRect( gfx, 10 - w/2, 8 - h/2, w, h );
            drawPacked( 5348028852994062L );
            fillClip( 0 );
            popRect();
            drawSelectionLabel(); strikesDirty=false;
            }
        if( pickupsDirty ) {
            drawPacked( 13792286749032460L );
            fillClip( 0 );
            popRect();
            drawRightLabelText(); pickupsDirty=false;
            }
        if( scoreDirty ) { drawPacked( 36873226246815758L ); fillClip( 0 ); popRect(); drawTitleFrame(); scoreDirty=false; }
        if( cheatsEnabled ) {
            drawPacked( 281548002558133L );
            int index=getEntrySection(currentLevel);
            // The mission line shows currentLevel minus the episodeFirstLevels entry for the level's index.
            byte progress=episodeFirstLevels[index];
            drawAlignedText( 1, new StringBuffer().append("Mission: ").append(index).append("(").append(currentLevel-progress).append(")  Level: ").append(currentLevel).toString() , 33 );
            popRect();
            }
    }

    public static final void markHudDirty() { scoreDirty=strikesDirty=pickupsDirty=true; }

    public static final void showResult( int state, int a, int b ) {
        drawPanelBox( a, b );
        // The anchor appears only when a is greater than b. Equal values draw just the panel.
        if( a > b ) drawTextBox( 2252345285017658L, 23644692613169156L, 23644426325196804L, 0, 0, true, true, state );
        requestRedraw(true);
        }

    public static final void showCounterResult( int score, int maxScore ) {
        drawOverlayPanel( score, maxScore );
        // drawDefaultTextBox runs only when score strictly exceeds maxScore.
        if( score > maxScore ) drawDefaultTextBox();
    }

    public static final void drawOverlayPanel(int round, int remaining) {
        drawScreen();
        drawLetterboxNarrow( round, remaining, true );
        drawSoftkeys();
    }

    public static final void drawPanelBox( int a, int b ) {
        drawScreen();
        drawLetterboxWide( a, b, true );
        drawSoftkeys();
    }

    public static final void updateMission(boolean showBar, boolean showTime) {
        if( isBusy () ) {
            int barW=drawBackground(true, showBar, true);
            drawStatusBar( barW );
            if( showTime ) drawHint();
        }
        if( demoMode ) drawContinuePrompt(1);
        if( isBusy () ) drawSoftkeys();
        }

    private static void drawHint() {
        // Nothing is drawn until stateActionCount reaches 32.
        if( stateActionCount < 32 ) return;
        drawOutfit( graphics, 2, clipWidth - 41 - 10, 37 );
        if( demoMode ) {
            drawPackedAt( 2252070407176208L, 0, 0 );
            drawAlignedText( 1, getString( 123 ), 3 );
            popRect();
        }
    }

    private static void drawStatusBar( int leftX ) {
        int vital=stateId () == 16 ? 1 : 0, val=vital != 0 ? getOptionValue () : initialCursor, size=0 * (vital != 0 ? previousCursor : initialCursor);
        if( vital != 0 && previousCursor != val ) { size=easeOut( size, 0 * val, currentTime () - cursorMoveTime, cursorAnimDuration ); requestRedraw(true); }
        int x2=leftX + size;
        int endY=clipHeight/2 + 49 ;
        drawOutfit( graphics, 3, x2, endY );
        refreshScreen( size, 0, initialItemCount );
    }

    public static void paintFirstLink() { showCenteredMessage( freeContentLabel ); }
    public static boolean isFirstLinkEnabled() { return freeContentEnabled; }
    public final void launchFirstLink() {
        // platformRequest returns true when the MIDlet must exit before the request is served. Any
        // exception is swallowed and the flag keeps its previous value, which picks string 106 or
        // 105 in buildFirstLinkLabel.
        try { freeContentOpened =((MIDlet) this).platformRequest(freeContentUrl); } catch( Exception ex ) {}
        }
    public static void lockForFirstLink() { resetPending(); setPauseLocked(true); }
    public static void paintFirstLinkWait() {
        loadProgress[ 0 ] = 128;
        // Integer division truncates. A loadDuration of 0 throws ArithmeticException.
        loadProgress[ 1 ] = 128 * min( elapsedTime(), loadDuration() ) / loadDuration();
        showLoadingScreen();
    }

    public static void unlockAfterFirstLink() { setPauseLocked(false); loadTables(); }
    public static String buildFirstLinkLabel() {
        setStatusText( null );
        if( freeContentOpened  ) stringBuilder.append( getString( 106 ) );
        else stringBuilder.append( getString( 105 ) );
        replacePlaceholder(stringBuilder, 0, freeContentUrl);
        return stringBuilder.toString();
        }

    public static void readFreeContentProperties() {
        // Only the exact, case-sensitive text "TRUE" enables the link. A missing property gives
        // null and leaves linkEnabled unchanged.
        if( "TRUE".equals( ( (MIDlet) instance).getAppProperty("FreeContentLink-Enabled") ) ) linkEnabled=true;
        stringBuilder.setLength( 0 );
        stringBuilder.append( "FreeContentLink-MenuItem-" );
        stringBuilder.append( getLanguageCode() );
        // The label is read even when the link is disabled. The URL is read only when it is
        // enabled, otherwise linkUrl keeps its previous value.
        linkLabel=((MIDlet) instance).getAppProperty( stringBuilder.toString() );
        if( linkEnabled ) {
            String lang=getLanguageCode();
            linkUrl=( (MIDlet) instance ).getAppProperty( new StringBuffer(). append( "FreeContentLink-Url-" ).append( lang ).toString() );
            }
    }

    public static void lockForSecondLink() { resetPending(); setPauseLocked(true); }
    public static boolean isSecondLinkEnabled() { return linkEnabled; }
    public final void launchSecondLink() { try { linkOpened = ((MIDlet) this).platformRequest(linkUrl); } catch( Exception ex ) {} }
    public static void unlockAfterSecondLink() { setPauseLocked(false); loadTables(); }
    public static void paintSecondLinkWait() {
        loadProgress[ 0 ] = 128;
        loadProgress[ 1 ] = 128 * min( elapsedTime(), loadDuration() ) / loadDuration();
        showLoadingScreen();
    }
    public static void paintSecondLink() { showCenteredMessage( linkLabel ); }
    public static String buildSecondLinkLabel() {
        setStatusText( null );
        if( linkOpened ) stringBuilder.append( getString( 106 ) );
        else stringBuilder.append( getString( 105 ) );
        replacePlaceholder(stringBuilder, 0, linkUrl);
        return stringBuilder.toString();
        }

    public static void paintBlackScene46() { fillClip(0); }
    public static void paintLoadingScene53() { showLoadingScreen(); }
    public static void paintLoadingScene54() { showLoadingScreen(); }
    public static void paintBlackScreen() { fillClip(0); }
    public static void paintLoadingScene56() { showLoadingScreen(); }
    public static void paintLoadingScene63() { showLoadingScreen(); }

    public final void paintBlankScene11() { countAction(); showBlankLoading(); }
    public final void paintBlankScene12() { countAction(); showBlankLoading(); }
    public static void paintOptionsMenu() { showSelectorScreen(0, null, null, true); }
    public static void paintInfoMenu() { showSelectorScreen( 1, getString( demoMode ? 64 : 65 ), null, true ); }
    public static void paintOptionsSubmenu() { showSelectorScreen( 1, getString( 68 ), null, true ); }
    public static void paintSoundMenu() { showSelectorScreen( 2, getString( 73 ), getString( 68 ), true ); }
    public static void paintControlsMenu() { showSelectorScreen( 1, getString( 67 ), null, true ); }
    /**
     * stateActionCount advances only while not paused, which freezes the hint delay, the cell pulse,
     * the star field's scroll-in and the loading ring during a pause.
     */
    public static void countAction() { if( !isPaused() ) stateActionCount++; }
    public final void paintInfoScene19() { countAction(); showMessageWithDetail( getString( 18 ), getString( 35 ) ); }
    public final void paintWaitScene21() { countAction(); showWaitScreen(false); }
    public final void paintExitMessage() { countAction(); showMessage( getString( 69 ), false ); }
    public final void paintWaitScene24() { countAction(); showWaitScreen(false); }
    public final void paintTopicPage() { countAction(); showMessage( getStringAt( textPageChoice ), false ); }
    public final void paintInfoScene25() { countAction(); showMessageWithDetail( getString( 17 ), getString( 31 ) ); }
    public final void paintBlankScene29() { countAction(); showBlankLoading(); }
    public final void paintGameplay() {
        drawScreen();
        updateSpinner();
    }

    private static void updateSpinner() {
        // Progress stays 0 for the first 100 ticks, then lags by 100: 350 elapsed shows 250 of
        // 500.
        if( showOpeningLetterbox ) { int elapsed=elapsedTime(); drawLetterboxNarrow( ( elapsed < 100 ) ? 0 : ( elapsed - 100 ), 500, false ); }
        if( !isBusy() ) return;
        drawSoftkeyIcon(0, 8, false);
    }

    public static String getTitleText() { return getString( 32 ); }
    public final String getTopicPageText() { return getTopicText(); }

    public static void showHelpTitle() { showMessageWithDetail( getString( 15 ), getString( 32 ) ); }
    /**
     * The sound plays once, on the eleventh call, since stateTimer is only incremented here.
     */
    public static void paintMissionFailed() { showResult(1, elapsedTime(), 400); if( stateTimer == 10 ) playFailedSound(); stateTimer++; }
    public static void paintLoadingScene64() { showLoadingScreen(); }
    public static void paintLoadingScene65() { showLoadingScreen(); }
    public static void paintLoadingScene66() { showLoadingScreen(); }
    public final void paintEpisodeSelect() {
        countAction();
        drawBackground();
        drawSelector(0, 0, null, null, true);
        drawBoard(true);
        // This must be undone by the matching translate below, or everything drawn later shifts
        // down 3 pixels.
        graphics.translate( 0,3 );
        if( isSelectedEpisodeLocked () ) drawContinuePrompt( 1 );
        else drawLevelRating( 1 );
        graphics.translate( 0,-3 );
        drawFooter();
    }

    public static final void drawBackground() {
        setColor( graphics, 0 ); fillRect( graphics, 0, 120, 176, 15 );
        fillGradient( graphics, 0, 134, 176, 67, 0, 2368321 );
    }

    private static void drawFooter() {
        if( !isBusy() ) return;
        drawScreenPanel( 2368321 );
        drawSoftkeys();
    }

    public static final void drawBoard(boolean appear) {
        int sel=toLevelIndex(currentLevelId);
        int top=clipWidth/2;
        setColor( graphics, 2236463 ); fillRect( graphics, 0, 0, 176, 121 );
        // A fixed seed gives the same star field every frame.
        Clock.random.setSeed( 100L );
        // scattered star field behind the map
        for( int i=30; --i >= 0; ) {
            int chance=randomMod(100);
            // (100 - chance)/100 is 1 only when chance is 0 or below, shifting that star one
            // pixel. The % 176 wraps it back onto the screen.
            int x=(176 + randomMod(176) + (100 - chance)/100) % 176;
            int y=randomMod(120);
            // Every seventh star with chance under 50 is drawn as a plus. Odd indices stop there;
            // even ones also get a pale centre pixel.
            if( chance < 50 && i % 7 == 0 ) { setColor( graphics, 3819971 ); fillRect( graphics, x - 1, y, 3, 1 ); fillRect( graphics, x, y - 1, 1, 3 ); if( (i & 1) != 0 ) continue; setColor( graphics, 11184810 ); }
            else setColor( graphics, ( chance < 50 ) ? 3819971 : ( chance < 70 ) ? 1974605 : 789793 );
            fillRect( graphics, x, y, 1, 1 );
            }
        drawSlotRow(0, top, 50, 176, 99, sel ); drawSlotRow(1, top, 50, 176, 99, sel ); drawSlotRow(2, top, 50, 176, 99, sel );
        if( appear ) {
            drawSlotCell( sel, 7, 176, 99, pickCellColor(sel) );
            drawSelection(sel, 120);
            }

        }

    private static void drawSelection(int num, int height) {
        int blinked=currentTick % 4, k=255, x=targetX, y=targetY, color2=2236962;
        int c1=16768307, c2=16777130;
        // currentTick % 4 maps to 0, 85, 170 and 256 before sinMul.
        blinked=sinMul( 256 * blinked / 3, k );
        int color=blendColors( c1, c2, blinked );
        // Four crosses offset by one pixel in the dark colour outline the bright cross drawn over
        // them.
        drawCross( x - 1, y, color2 ); drawCross( x + 1, y, color2 ); drawCross( x, y - 1, color2 ); drawCross( x, y + 1, color2 );
        drawCross( x, y, color );
        // String ids start at 131 per cell. Cell 14 uses 145, the last index of labels.
        String s=getString( 131 + num );
        drawString( 1, s, 88, height - 6, 33 );
    }

    private static void drawSlotRow(int r, int top, int aa, int right, int diff, int sel) {
        initTileOrder();
        for( int i=worldSizes[ r ]; --i >= 0; ) {
            int cell=getGroupStart( r, i );
            // The selected cell is skipped here and drawn last by drawBoard, which leaves its
            // centre in targetX and targetY.
            if( cell == sel ) continue;
            drawSlotCell( cell, 7, right, diff, pickCellColor(cell) );
            }
        }

    public static final void drawCross(int cx, int cy, int color) {
        setColor( graphics, color );
        drawVLine( graphics, cx-6, cy-6, cy-2 );drawHLine( graphics, cx-6, cy-6, cx-2 );drawVLine( graphics, cx+6+1, cy-6, cy-2 );drawHLine( graphics, cx+3, cy-6, cx+6+1 ); // top
        drawVLine( graphics, cx-6, cy+2, cy+6+1 );drawHLine( graphics, cx-6, cy+6+1, cx-2 );drawVLine( graphics, cx+6+1, cy+2, cy+6+1 );drawHLine( graphics, cx+3, cy+6+1, cx+6+1 ); // bottom
        }

    public static final int pickCellColor(int cell) {
        boolean done=isEpisodeLocked(cell), cont=isEpisodeCompleted(cell);
        int color=done ? 11184810 : cont ? 3364351 : 3407667;
        // Cells that are neither available nor flagged pulse with factor 170, 198, 226 or 255.
        // Adding the cell number puts neighbouring cells out of step.
        if( !done && !cont ) return blendColors( 0, color, 170 + 85*( ( cell + stateActionCount ) % 4 )/3 );
        return color;
        }
    private static final void drawSlotCell(int num, int amplitude, int imageWidth, int imageHeight, int color) {
        // The seed depends only on the cell number, so each cell's jitter is the same every frame.
        // This also overwrites the star-field sequence seeded in drawBoard.
        Clock.random.setSeed( (num<<3) + 33388 );
        // Cells sit on a 4x4 grid taken from cellOrder. Entry 14 would map to row 3, column 2; it
        // is moved to column 3, so that slot stays empty.
        int secY=cellOrder[num]/4, secX=cellOrder[num]%4;
        if( secY == 3 && secX == 2 ) secX++;
        // With width 176 and amplitude 7: x = 9 + secX*43 + randomMod(26), since (176-15)/4 = 40
        // and 40 - 14 = 26.
        int x=2 + amplitude + secX*(imageWidth - 4)/4 + randomMod( (imageWidth - 15)/4 - 2*amplitude );
        // With height 99 and amplitude 7: y = 9 + secY*63/4 + randomMod(9). For row 3 that is 9 +
        // 47.
        int y=2 + amplitude + secY*(imageHeight - 36)/4 + randomMod( (imageHeight - 5)/4 - 2*amplitude );
        int outer=amplitude + 2;
        setColor( graphics, 0 ); fillCircle( graphics, x-outer/2, y-outer/2, outer, outer );
        setColor( graphics, color ); fillCircle( graphics, x-amplitude/2, y-amplitude/2, amplitude, amplitude );
        // The last cell drawn leaves its centre here. drawSelection reads it, so the selected cell
        // has to be drawn right before it.
        targetX=x; targetY=y;
        }
    private static void initTileOrder() {
        if( cellOrder==null ) {
            // Built once. It holds each of 0..14 exactly once, so no two cells share a grid slot.
            cellOrder = new byte[ 15 ];
            cellOrder[ 0 ] = 4;
            cellOrder[ 1 ] = 8;
            cellOrder[ 2 ] = 5;
            cellOrder[ 3 ] = 1;
            cellOrder[ 4 ] = 6;
            cellOrder[ 5 ] = 14;
            cellOrder[ 6 ] = 11;
            cellOrder[ 7 ] = 7;
            cellOrder[ 8 ] = 9;
            cellOrder[ 9 ] = 12;
            cellOrder[ 10 ] = 0;
            cellOrder[ 11 ] = 13;
            cellOrder[ 12 ] = 3;
            cellOrder[ 13 ] = 10;
            cellOrder[ 14 ] = 2;
            }
        }

    public static void paintResultPanel() { showResult(1, 10 + elapsedTime(), 10); }
    public static void paintMissionComplete() {
        // showResult draws the anchor only when its first value exceeds the second, so the fixed
        // 310 against 300 always draws it.
        showResult(1, gameTick - recentEventFrame > 10 ? elapsedTime() : 310, 300);
        if( stateTimer==10 ) { if( isLastInSection(lastPlayedLevel) && lastPlayedEpisode == 14 ) stopSound(); else playCompleteSound(); }
        stateTimer++;
    }
    public static void paintLanguageOptionMenu() { showSelectorScreen( 2, getString( 83 ), getString( 68 ), true ); }
    public static void paintLoadingScene67() { showLoadingScreen(); }
    public final void paintFooterTextPage() { markHudDirty(); drawMessageFooter(getStringAt( textPageChoice ), true); if( isBusy() ) drawSoftkeys(); drawTextBox( 8444468352909437L, 23644641073561604L, 23644087022780420L, 0, 0, false, false, -1 ); }
    public static void paintInGameTopicMenu() { drawScreen(); drawLetterboxNarrow( animationTick, 7, true ); drawSelector(0, 1, getString(67), null, true); drawSoftkeys(); }
    public static void paintInGameWait() { if( isBusy() ) { drawScreen(); showWaitScreen(false); drawSoftkeys(); } }
    public static void paintLoadingScene71() { showLoadingScreen(); }
    public static void paintInGameSelector() { drawScreen(); drawLetterboxNarrow( animationTick, 7, true ); drawSelector(0, 0, null, null, false); drawSoftkeys(); }
    public static void paintInGameMenu() { drawScreen(); drawLetterboxNarrow( animationTick, 7, true ); drawSelector(0, 1, getString(76), null, false); drawSoftkeys(); }
    public static void paintMissionFailedDetail() { showPlainDetail(getString(19), getString(34)); }
    public static void paintStatusDetail() { showPlainDetail(getString(20), getString(36)); }
    public static void paintBonusDetail() { showPlainDetail(getString(16), getString(33)); }
    public static void paintStartupLoading() { countAction(); fillClip(0); drawLoadingIndicator( false ); requestRedraw(true); }
    public static void paintStatsPanel() { showResult( 1, 10 + elapsedTime(), 10 ); }
    public final void paintBlankScene30() { countAction(); showBlankLoading(); }
    public static void paintBaseScreen() { drawBaseScreen( false ); }
    public final void paintInGameLoading() { countAction(); drawScreen(); drawLetterboxWide(1, 1, true); drawPacked(519702577218L); drawLoadingIndicator(true); popRect(); requestRedraw(true); }
    public static void paintLoadingScene72() { showLoadingScreen(); }
    public static void paintMainMenu() { updateMission(true, true); drawSelectorAt( 1, 0, getString( 68 ), null, markedCursor, false ); showSelectorScreen( 2, getString( 76 ), getString( 68 ), true ); }
    public static void paintTitledInfo() { showTitledDetail( getString(92), null); }
    public final void paintHelpPage() { countAction(); showMessage( getString( 84 ), false ); }
    public final void paintWaitScene61() { countAction(); showWaitScreen(false); }
    public final void paintAboutPage() { countAction(); showMessage( getString( 85 ), false ); }
    public final void paintWaitScene70() { countAction(); showWaitScreen(false); }
    public static void showEndScreen() { countAction(); fillClip(0); fillGradient( graphics, 0, 148, 176, 73, 0, 2368321 ); drawBoard(true); drawDefaultTextBox(); drawSoftkeys(); }

    public final void dispatchFlag(int flag) {
        switch( flag ) {
            case 1: loadLevelIndex(); break;
            case 2: saveLanguageRecord( "gd" ); break;
            case 4: loadLanguageRecord("gd"); break;
            case 8: saveLanguageRecord( "swcwgf" ); return;
            case 16: resetProgress(); break;
            case 32: loadLanguageRecord("swcwgf"); break;
            case 64: initGame(); return;
            // Order matters: state is cleared and reset before both records are saved.
            case 128: resetProgress(); resetTurnState(); saveLanguageRecord( "swcwgf" ); saveLanguageRecord( "gd" ); break;
            // The property keys include the language code, so they are re-read after the language
            // changes.
            case 256: setLanguageAndReload(languageChoice); readFreeContentProperties(); break;
            case 0x1000000: return;
            case 0x2000000: return;
        }
    }

    /**
     * Clears the bit before the caller dispatches it, so a handler may set the same bit again.
     * Each consumed flag adds one to loadProgress[1]; an unset bit changes nothing.
     */
    public static boolean consumeFlag(int bit) {
        boolean flag=( pendingFlagBits & bit ) != 0;
        if( flag ) { pendingFlagBits &= (~bit); loadProgress[ 1 ]++; }
        return flag;
        }

    /**
     * Handles at most one flag per call, lowest bit first, so 128 (clear and save) runs before 256
     * (language) when both are pending. Returns true only once every bit is cleared, so callers
     * keep calling until then.
     */
    public final boolean processPendingFlags() {
        // handles at most one pending flag per call
        for( int i=0; i < 32; i++ ) {
            int flag=1 << i;
            if( consumeFlag( flag ) ) { dispatchFlag(flag); break; }
            }
        if( pendingFlagBits==0 ) return true;
        return false;
        }

    public static int collectFlags() {
        // Only the low 24 bits are taken, so 0x1000000 and 0x2000000 never enter pendingFlagBits
        // this way. The delay grows by bitCount(effects), e.g. 2 for effects 0x81.
        int effects=pendingEffects & 0xffffff, delay=0;
        if( effects != 0 ) { pendingFlagBits |= effects; delay += bitCount(effects); }
        return delay;
        }

    public static void scheduleStartupLoad() { setScreenState( getFlags() | 1, 37, false ); }
    public static void scheduleResetAll() { setScreenState(getFlags(), 128, true ); }
    public static void loadResourceSetC01() { setScreenState( 3073, 0, true ); }
    public static void scheduleLoadProgress() { setScreenState( getFlags(), 32, true); }
    public static void scheduleLevelLoad() { setScreenState( computeStateFlags(), 64, true); }
    public static void loadResourceSet801() { setScreenState( 2049, 0, false); }
    public static void loadResourceSet803() { setScreenState( 2051, 512, true); }
    public static void scheduleSaveProgress() { setScreenState(getFlags(), 8, true ); }
    public static void scheduleSaveSettings() { setScreenState(getFlags(), 2, true ); }
    public static void loadResourceSet80() { setScreenState( 128, 0, true ); }
    /**
     * A transition counts only while soundPaused is false. In the first 1000 elapsed ticks such a call
     * returns early: resumeWaiting is already cleared, but pauseWaiting and pendingEffects stay as they
     * were, so the change has to be requested again.
     */
    public static final void setScreenState(int mask, int flags, boolean transition) {
        boolean a=(transition && !soundPaused);
        if( resumeWaiting ) { if( a ) unpauseSound(1000); resumeWaiting =false; }
        if( a && elapsedTime() < 1000 ) return;
        if( pauseWaiting ) { if( a ) pauseSound(); pauseWaiting =false; }
        pendingEffects=flags;
        // pendingEffects is set before refreshScene and cleared only when that returns true. A
        // success also re-arms both waiting flags for the next call.
        if( refreshScene( mask) ) { pendingEffects=0; resumeWaiting =true; pauseWaiting =true; clearHeldKeys(); clearPressedKeys(); setPendingKey(75); }
        }
    public static void scheduleApplyLanguage() { setScreenState( getFlags(), 256, true ); }
    public static void waitForResources() { setScreenState( getFlags(), 0, true ); }
    public static final int computeStateFlags() {
        int state=0x80d, par=getEntryGroup(currentLevel), flag;
        if( isSpecialTheme () ) flag=0x08000000;
        else if( par == 0 ) flag=0x0040;
        else if( par == 1 ) flag=0x0010;
        else flag=0x0020;
        // The shift binds tighter than the ors, so this is state | flag | (0x1000 << index). Index
        // 2 gives 0x4000. Index 15 lands on the special-theme bit 0x08000000, and index 19 reaches
        // the sign bit.
        return state | flag | 0x1000 << getEntrySection(currentLevel);
        }

    public void startGame() {
        init();
    }
}
