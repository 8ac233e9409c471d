import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable {

    public static int speed = 90;

    /**
     * Game canvas instance.
     */
    public static GameCanvas canvas;

    /**
     * Display instance.
     */
    public static Display display;

    /**
     * Static reference to the MIDlet instance.
     */
    public static AppTHQswcw midlet;

    /**
     * Static lock object.
     */
    public static final Object lock = new Object();

    public static int frame;

    private static int[] keyMap = new int[72];

    private static final byte[] scratchBytes = new byte[20];

    private static boolean initialized = true;

    private static boolean enabled = true;

    private static int pendingIndex = -1;

    private static Object pendingPlayer;

    private static boolean stopRequested;

    private static boolean startRequested;

    private static int currentOrder = 1;

    private static String resultText;

    private static boolean selectionMode;

    private static boolean showHelpFlag;

    private static boolean hasFocus;

    private static byte[][] paletteData;

    private static Image[] cachedImages;

    private static byte[] usedFlags;

    private static int outfitCount;

    private static boolean pendingSkip;

    private static byte[] pixelBuffer;

    private static int imageWidth;

    private static int imageHeight;

    private static boolean reuseFlag;

    private static byte[][] glyphAdvances;

    private static short[][] glyphRanges;

    private static byte[][] glyphMasks;

    private static int lastX;

    private static int lastY;

    private static int lastTick;

    private static byte[] imageBuffer;

    private static final Screen[] frameSlots;

    private static short[] charWidths;

    public static int[] crcLookup;

    public static volatile int gameState;

    public static volatile boolean loaded;

    private static int languageCount;

    private static String languageCode;

    private static int languageIndex;

    private static String languageList;

    /**
     * Holds the active item id per lane, where -128 means empty.
     */
    private static int[] slots;

    /**
     * One 72-bit mask per scene, with one bit per item id.
     */
    private static byte[][] rowMasks;

    private static int[] sceneCursor;

    private static final Clock timer;

    private static int sceneId;

    /**
     * -1 means no key is queued.
     */
    private static int queuedKey;

    /**
     * Lane-2 items. Only the first queueCount entries are valid.
     */
    private static int[] queue;
    private static int queueCount;
    private static int startTime;
    private static int deadline;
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
    private static boolean busyFlag;
    private static int lastOverlayId;
    /**
     * The scene to return to for each scene. 0 ends the chain.
     */
    private static int[] unitLinks;
    public static int baseValue;

    public static int playerX;
    public static int offsetX;
    public static int rowHeight;
    public static int colWidth;
    public static int firstVisibleItem;
    public static int lineCount;
    public static int cursorX;
    public static int cellRows;
    public static int stateTimer;
    public static int currentValue;

    public static int indexAp;
    public static int flagCount;
    public static byte[] loadBytes;
    public static final int screenWidth;
    public static int paused;
    public static boolean gameUrlValid;
    public static byte[] bonusTable;
    public static int[] arrayN;
    public static int activeKind;
    public static int playerIndex;
    public static int activeUnitCount;
    public static final byte[] fontWidths;
    public static final byte[] fontData;
    public static final byte[] unitHeads;
    public static final int[] unitX;
    public static final int[] spawnTimes;
    public static final int[] heightTable;
    public static final int[] offsetTable;
    public static final int[] colorTable;
    public static final byte[] queueStates;
    public static final int[] queueProgress;
    public static final int[] drawOrder;
    public static final int[] disabledMasks;
    public static final int[] dialogCodes;
    public static int posX;
    public static int posY;
    public static int recoilX;
    public static int recoilY;
    public static int cursorPos;

    public static int[] tileWeights;
    public static int targetX;
    public static int targetY;
    public static int targetFlag;

    public static boolean musicOn;
    public static boolean hasSound;

    public static int[] pathCost;
    public static int[] charBuffer;
    public static boolean pathBlockedAhead;
    public static int mapMinX;
    public static int mapMinY;
    public static int mapMaxY;
    public static int cameraX;
    public static int cameraY;
    public static int focusIndex;
    public static int shakeX;
    public static int shakeY;
    public static byte lockCode;
    public static int hoverSlot;
    public static int cursorY2;
    public static final byte[] cellBytes;
    public static int currentLevelId;
    public static char[] cursorChars;
    public static int itemCursor;

    public static int[] bestScores;
    public static int animTick;
    public static int musicVolume;
    public static int sfxVolume;
    public static int soundReady;
    public static int extraMoves;
    public static int fuel;
    public static int ammo;
    public static int frameCounter;
    public static boolean bossDefeated;
    public static String playerName;
    public static int timerStep;
    public static int pendingKey;
    public static boolean hoverFlag;

    public static final int drawOffsetY;
    public static int boardLeft;
    public static int boardWidth;
    public static int boardHeight;

    public static int boardRight;
    public static int viewMinX;
    public static int viewMaxX;
    public static int viewMinY;
    public static int viewMaxY;
    public static int hudX;
    public static int hudY;
    public static int gradientSteps;
    public static int gradientStart;
    public static int gradientEnd;
    public static int savedTouchX;
    public static int pendingX;
    public static boolean labelDirty;
    public static boolean statusDirty;
    public static String titleText;
    public static String subText;
    public static boolean hasHint;
    public static String hintText;

    public static int counterB;
    public static byte[] rawData;
    public static int stateTimer2;
    public static boolean dataReady;
    public static boolean fromCache;
    public static boolean dataLoaded;

    public static final void requestRedraw(boolean wantFull) {
        redrawNeeded = true;
        // A pending full redraw stays set until render consumes it, so a later partial request
        // cannot downgrade it.
        redrawPending = redrawPending || wantFull;
    }

    private static final boolean shouldRender() {
        // A non-zero low byte in column 1 of the scene's table 0 row makes the scene redraw every
        // frame.
        boolean tileFlag = (getTileValue(0, sceneId, 1) & 0xff) != 0;
        return redrawNeeded
                || tileFlag
                || isPaused();
    }

    public static final boolean isBusy() {
        return redrawNow || isPaused();
    }

    public static final void pauseLoop() {
        timer.pause();
    }

    public static final void resumeLoop() {
        timer.resume();
    }

    public static final void stopLoop() {
        timer.stop();
    }

    public static final void setOverlay(Screen s) {
        overlay = s;
    }

    private static final void switchScene(int newScene, boolean direct) {
        int oldScene = sceneId;
        if (!direct) {
            if (unitLinks[newScene] != 0) {
                int scene = oldScene;
                // This walks the back-links from the old scene, zeroing each one, until it reaches
                // newScene or 0. Because every visited link is zeroed, a revisited scene reads 0
                // next time, so the loop always ends.
                while (scene != newScene) {
                    if (scene == 0) {
                        break;
                    }
                    int next = unitLinks[scene];
                    unitLinks[scene] = 0;
                    scene = next;
                }
            } else {
                // remember link only when not already part of a chain
                unitLinks[newScene] = oldScene;
            }
        } else {
            // Going back clears the old scene's link so the chain shrinks by one.
            unitLinks[oldScene] = 0;
        }
        // While busyFlag is set, trySelect returns early, so menu rebuilds triggered during
        // leave/enter are skipped until enterScene's own buildMenu runs.
        busyFlag = true;
        leaveScene();
        sceneId = newScene;
        // scene 15 is redirected to scene 27
        if (sceneId == 15) {
            sceneId = 27;
        }
        enterScene();
        busyFlag = false;
        // A full redraw is requested only when the target differs. The comparison uses newScene as
        // asked for, not the redirected id.
        requestRedraw(oldScene != newScene);
    }

    private static final boolean applySlot(int index) {
        int key = slots[index];
        // -128 marks an empty slot.
        if (key != -128) {
            applyFlag(index);
            clearPointer();
            return true;
        }
        return false;
    }

    public static final boolean handleKey(int key) {
        // Key 8 fires slot 5 and key 0 fires slot 4. If that slot is empty, the negated key goes
        // through the binding table.
        if (key == 8 && applySlot(5)) {
            return true;
        }
        if (key == 0 && applySlot(4)) {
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
                startDemoTimer();
                break;
            case 2:
                markDemoFinished();
                break;
            case 3:
                midlet.reloadLanguage();
                break;
            case 4:
                midlet.cycleLanguage();
                break;
            case 5:
                midlet.launchFirstLink();
                break;
            case 6:
                resetTimerA();
                break;
            case 7:
                resetTimerB();
                break;
            case 8:
                resetHud();
                break;
            case 9:
                flushImages();
                break;
            case 10:
                resetReuse();
                break;
            case 11:
                clearGlyphRanges();
                break;
            case 12:
                clearGlyphMasks();
                break;
            case 13:
                stopAndReset();
                break;
            case 14:
                midlet.refreshPanel();
                break;
            case 15:
                playStartSound();
                break;
            case 16:
                clearImages();
                break;
            case 17:
                restartThread();
                break;
            case 18:
                midlet.openGameUrl();
                break;
            case 19:
                resetPixels();
                break;
            case 20:
                saveState();
                break;
            case 21:
                restoreState();
                break;
            case 22:
                saveAnchor();
                break;
            case 23:
                midlet.launchSecondLink();
                break;
            case 24:
                applyOffsetY();
                break;
            case 25:
                runEffectA();
                break;
            case 26:
                markDirty2();
                break;
            case 27:
                prepareSound();
                break;
            case 28:
                resetTimer();
                break;
            case 29:
                runCounterA();
                break;
            case 30:
                resetSession();
                break;
            case 32:
                runCounterC();
                break;
            case 33:
                runStepB();
                break;
            case 34:
                runStepC();
                break;
            case 36:
                loadCurrentMode();
                break;
            case 37:
                midlet.clearCounters();
                break;
            case 38:
                midlet.tickGame();
                break;
            case 39:
                selectNextItem();
                break;
            case 40:
                clearCounterB();
                break;
            case 41:
                clearCounterA();
                break;
            case 42:
                reloadCurrentItem();
                break;
            case 44:
                midlet.refreshScore();
                break;
            case 45:
                advanceMode();
                break;
            case 46:
                buildStatusText();
                break;
            case 47:
                midlet.startGame2();
                break;
            case 48:
                runStage();
                break;
            case 51:
                midlet.handleTouchInput();
                break;
            case 52:
                midlet.resetTouch();
                break;
            case 53:
                runSpawnA();
                break;
            case 54:
                resetAll();
                break;
            case 55:
                runSpawnB();
                break;
            case 56:
                pushAnchor();
                break;
            case 57:
                popAnchor();
                break;
            case 0:
                break;
        }
    }

    private static final void handleAux(int action) {
        if (action == 255) {
            // 255 means no thread is started.
            return;
        }
        startThreadDefault(action);
    }

    private static final void advanceSlot() {
        // This relies on buildMenu having clamped the cursor below queueCount.
        int idx = sceneCursor[sceneId];
        processKey(queue[idx]);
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
            advanceSlot();
        } else if (result == -1) {
            exitGame();
        } else if (result == -4) {
            switchScene(unitLinks[sceneId], true);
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
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    private static final void runChain(int entry) {
        // Table 2 gives the first row in table 3 for entry (result - 73). Rows are tried in order
        // and the first one whose condition passes is run. There is no end bound, so each chain
        // must finish with a row whose condition always holds.
        int key = getTileValue(2, entry - 73, 0);
        while (true) {
            int hit = getTileValue(3, key, 0);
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
                result = hasNextFrame();
                break;
            case 2:
                result = isMemoryLow();
                break;
            case 3:
                result = isEvenFrame();
                break;
            case 4:
                result = hasNoDataFlag();
                break;
            case 5:
                result = isDataLocked();
                break;
            case 6:
                result = midlet.isBestScore();
                break;
            case 7:
                result = isSoundOn();
                break;
            case 8:
                result = isMusicOn();
                break;
            case 9:
                result = checkRequests();
                break;
            case 10:
                result = hasPendingData();
                break;
            case 11:
                result = isFieldA();
                break;
            case 12:
                result = isFieldB();
                break;
            case 13:
                result = isFieldC();
                break;
            case 14:
                result = isFieldD();
                break;
            case 15:
                result = isFieldE();
                break;
            case 16:
                result = isFieldF();
                break;
            case 17:
                result = isFieldG();
                break;
            case 18:
                result = isFieldH();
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
        frameTime = timerValue();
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
        drawScene(g);
        switch (sceneId) {
            case 1:
                midlet.tickMenu();
                break;
            case 2:
                stopDemo();
                break;
            case 3:
                midlet.tickLoading();
                break;
            case 4:
                midlet.tickSplash();
                break;
            case 5:
                midlet.onDemoTick();
                break;
            case 6:
                midlet.drawOutfits();
                break;
            case 7:
                drawHelpPage();
                break;
            case 8:
                drawOptionsPage();
                break;
            case 9:
                midlet.drawLevelSelect();
                break;
            case 10:
                midlet.drawLevelInfo();
                break;
            case 11:
                midlet.drawShop();
                break;
            case 12:
                midlet.drawShopDetail();
                break;
            case 13:
                drawPause();
                break;
            case 14:
                drawStory();
                break;
            case 15:
                paintLanguageMenu();
                break;
            case 16:
                drawCountdown();
                break;
            case 17:
                drawRanking();
                break;
            case 18:
                drawTitleCard();
                break;
            case 19:
                midlet.drawIcons();
                break;
            case 20:
                drawTutorial();
                break;
            case 21:
                midlet.drawBanner();
                break;
            case 22:
                midlet.drawBannerB();
                break;
            case 23:
                drawCharacter();
                break;
            case 24:
                midlet.drawMap();
                break;
            case 25:
                midlet.drawMapB();
                break;
            case 26:
                midlet.renderIntro();
                break;
            case 27:
                drawSplashStep();
                break;
            case 28:
                drawFrameA();
                break;
            case 29:
                midlet.drawPanelA();
                break;
            case 30:
                midlet.drawPanelB();
                break;
            case 31:
                drawEffectA();
                break;
            case 32:
                drawEffectB();
                break;
            case 33:
                midlet.drawEffectC();
                break;
            case 34:
                drawGauge();
                break;
            case 35:
                drawMessage();
                break;
            case 36:
                drawSlot();
                break;
            case 37:
                drawGrid();
                break;
            case 38:
                openSecondLink();
                break;
            case 40:
                midlet.drawTitleBar();
                break;
            case 41:
                drawNotice();
                break;
            case 42:
                midlet.paintFrame();
                break;
            case 43:
                drawCursorA();
                break;
            case 45:
                drawFooter();
                break;
            case 46:
                drawHeader();
                break;
            case 47:
                drawCounter();
                break;
            case 48:
                drawLabel();
                break;
            case 49:
                drawAlert();
                break;
            case 50:
                drawProgress();
                break;
            case 51:
                drawBoard();
                break;
            case 52:
                drawTimer();
                break;
            case 53:
                drawPlayers();
                break;
            case 54:
                drawBonus();
                break;
            case 55:
                drawScore();
                break;
            case 56:
                drawResultText();
                break;
            case 57:
                drawStatus();
                break;
            case 58:
                drawCounterB();
                break;
            case 59:
                drawHint();
                break;
            case 60:
                drawStageInfo();
                break;
            case 61:
                midlet.drawOverlayB();
                break;
            case 62:
                drawHud();
                break;
            case 63:
                drawEdge();
                break;
            case 64:
                drawFlash();
                break;
            case 65:
                drawTrail();
                break;
            case 66:
                drawCorner();
                break;
            case 67:
                drawCornerB();
                break;
            case 68:
                midlet.drawRadar();
                break;
            case 69:
                midlet.drawRadarB();
                break;
            case 70:
                midlet.drawRadarC();
                break;
            case 71:
                drawSide();
                break;
            case 72:
                drawSideB();
                break;
        }
        drawDebugStatus();
        redrawNow = false;
        // renderedOnce gates the scene's after-first-frame hooks in tickFrame.
        renderedOnce = true;
    }

    public static final void updateTimer() {
        timer.update();
    }

    public static final void tickFrame() {
        // Key 66 is the scene timeout. It fires on every tick past the deadline until a scene
        // switch resets the deadline through startTimer.
        if (frameTime >= deadline) {
            processKey(66);
        }
        // Table 0, column 0: byte 0 is the per-tick action, byte 1 the leave action, byte 2 the
        // enter action, and byte 3 an action run once after the first render.
        int state = getTileValue(0, sceneId, 0);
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
                handleAux((getTileValue(0, sceneId, 1) >> 8) & 0xff);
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
        removeItem(slots[0]);
        removeItem(slots[5]);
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
        if (busyFlag) {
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
        runAction((getTileValue(0, sceneId, 0) >> 16) & 0xff);
        int mode = getTileValue(0, sceneId, 2) & 0xff;
        if (mode == 1) {
            drawFrameSlot();
        } else if (mode == 2) {
            // Mode 2 keeps the score below the limit. Example: limit 10 and score 12 store 9.
            cursorMin = currentLimit();
            cursorMax = currentScore();
            if (cursorMax >= cursorMin) {
                cursorMax = cursorMin - 1;
                setCurrentScore(cursorMax);
            }
        }
        buildMenu();
        startTimer();
    }

    private static final void leaveScene() {
        int state = getTileValue(0, sceneId, 0);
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
        clearSceneState();
    }

    private static final int findMenuIndex(int key) {
        // The key sits in the upper 16 bits and the scene in the lower. Example: scene 5, key 66
        // gives 0x420005. The first matching row wins.
        int target = sceneId | (key << 16);
        for (int i = 0, n = getTileCount(4); i < n; i++) {
            if (getTileValue(4, i, 0) == target) {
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
        return getTileValue(4, index, 1);
    }

    public static void loadTables() {
        clearItems();
        (rowMasks[1])[1] = 8;
        (rowMasks[1])[2] = 16;
        (rowMasks[3])[0] = 1;
        (rowMasks[4])[0] = 24;
        (rowMasks[5])[0] = 1;
        (rowMasks[6])[1] = 64;
        (rowMasks[7])[1] = 9;
        (rowMasks[7])[4] = -56;
        (rowMasks[7])[5] = 64;
        (rowMasks[8])[1] = 9;
        (rowMasks[8])[5] = -128;
        (rowMasks[8])[6] = 1;
        (rowMasks[10])[1] = 8;
        (rowMasks[12])[1] = 8;
        (rowMasks[13])[1] = 9;
        (rowMasks[14])[1] = 9;
        (rowMasks[15])[7] = -128;
        (rowMasks[15])[8] = 1;
        (rowMasks[16])[1] = 65;
        (rowMasks[16])[3] = -36;
        (rowMasks[16])[4] = 1;
        (rowMasks[16])[6] = 18;
        (rowMasks[18])[0] = 1;
        (rowMasks[20])[1] = 9;
        (rowMasks[21])[0] = 24;
        (rowMasks[23])[1] = 9;
        (rowMasks[26])[0] = 1;
        (rowMasks[28])[1] = 9;
        (rowMasks[30])[1] = 8;
        (rowMasks[31])[1] = 9;
        (rowMasks[33])[1] = 8;
        (rowMasks[35])[0] = 24;
        (rowMasks[36])[1] = 25;
        (rowMasks[36])[3] = 96;
        (rowMasks[36])[4] = -64;
        (rowMasks[36])[5] = 28;
        (rowMasks[38])[0] = 1;
        (rowMasks[40])[2] = 64;
        (rowMasks[41])[0] = 1;
        (rowMasks[41])[2] = 1;
        (rowMasks[42])[0] = 64;
        (rowMasks[42])[1] = 1;
        (rowMasks[43])[1] = 9;
        (rowMasks[43])[4] = 6;
        (rowMasks[47])[1] = 9;
        (rowMasks[48])[0] = 24;
        (rowMasks[51])[1] = 9;
        (rowMasks[53])[0] = 24;
        (rowMasks[54])[0] = 24;
        (rowMasks[55])[0] = 24;
        (rowMasks[57])[0] = 1;
        (rowMasks[58])[0] = 1;
        (rowMasks[59])[0] = 1;
        (rowMasks[60])[0] = 64;
        (rowMasks[60])[2] = 4;
        (rowMasks[62])[0] = 1;
        (rowMasks[69])[1] = 8;
        (rowMasks[70])[0] = 24;
        // Start-up scene. rowMasks must already hold at least 71 rows of 9 bytes each.
        switchScene(39, false);
    }

    /**
     * Rebuild the active items of the current scene: first pass = queue-lane items,
     * second pass = slot items. Clamps the scene cursor after the first pass.
     */
    private static final void buildMenu() {
        boolean preferred = true;
        do {
            byte[] row = rowMasks[sceneId];
            for (int id = 0; id < 72; id++) {
                // Item id i is bit (i & 7) of byte (i >> 3), so 72 ids need 9 bytes per scene row.
                byte mask = row[id >> 3];
                if ((mask & (1 << (id & 7))) != 0) {
                    // Lane 2 is the queue. The first pass adds queue items in id order, and the
                    // second pass fills the slots.
                    boolean matchPass = (getTileValue(1, id, 0) == 2);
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
        int lane = getTileValue(1, id, 0);
        if (lane == 2) {
            // Items are appended without a duplicate or capacity check, so the caller decides what
            // gets added.
            queue[queueCount++] = id;
        } else {
            slots[lane] = id;
        }
    }

    /**
     * Remove a menu action from its HUD slot / queue.
     */
    public static final void removeItem(int id) {
        if (id == -128) {
            return;
        }
        int lane = getTileValue(1, id, 0);
        if (lane == 2) {
            for (int i = 0; i < queueCount; i++) {
                if (queue[i] == id) {
                    // This removes only the first match and shifts the rest left. The copy spans
                    // the whole array, not just queueCount entries.
                    System.arraycopy(queue, i + 1, queue, i, queue.length - (i + 1));
                    queueCount--;
                    return;
                }
            }
            return;
        }
        // The lane is cleared whether or not it held this id.
        slots[lane] = -128;
    }

    /**
     * Check whether any item's condition no longer matches its active state.
     */
    private static final boolean hasSelectable() {
        byte[] row = rowMasks[sceneId];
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
        int lane = getTileValue(1, id, 0);
        if (lane == 2) {
            boolean found = false;
            for (int i = 0; i < queueCount; i++) {
                if (queue[i] == id) {
                    found = true;
                    break;
                }
            }
            return !found;
        }
        return slots[lane] == id;
    }

    /**
     * Start the scene timer and set the deadline for the automatic key 66.
     */
    private static final void startTimer() {
        // The clock is updated first, so startTime is the current time rather than the last
        // tick's.
        timer.update();
        startTime = timerValue();
        // If key 66's condition fails, the deadline keeps its previous value.
        if (checkCondition(lookupFlags(66) & 0xff)) {
            // The upper 16 bits of column 1 hold the timeout, in timerValue units. Example: start
            // 1000 and value 3000 give a deadline of 4000. A value of 0 disables the timeout.
            int sec = getTileValue(0, sceneId, 1) >>> 16;
            if (sec > 0) {
                deadline = startTime + sec;
            } else {
                deadline = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Reset all menu action slots and queue.
     */
    private static final void clearItems() {
        // Only the count is reset, and queue entries beyond it are ignored.
        queueCount = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -128;
        }
    }

}
