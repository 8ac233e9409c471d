import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable {
    public static int frameDelay = 90;
    public static GameCanvas canvas;
    public static Display display;
    public static AppTHQswcw instance;
    public static final Object lock = new Object();
    public static int status;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    private static int[] workBuffer = new int[72];
    public static final int[] resourceIds = new int[20];
    public static final Object[] resources = new Object[20];
    public static final int[] resourceSizes = new int[20];
    public static int[] lookupTable;
    public static int loadProgress;
    public static String pendingText;
    public static int pendingTextId;
    public static int[][] grid;
    private static int savedState;
    public static int optionLevel;
    public static int currentLevel;
    public static int inputCode;
    public static volatile int pendingInput;
    public static volatile boolean stopRequested;
    public static boolean soundOn;
    public static int animFrame;
    public static int animFlags;
    public static int animStep;
    public static int animMode;
    public static Graphics offscreenGraphics;
    public static int cursorIndex;
    public static int itemTotal;
    public static boolean compactLayout;
    public static byte entryCount;
    public static byte groupCount;
    public static byte sectionCount;
    public static byte[] entryData;
    public static byte[] groupSizes;
    public static byte[] sectionSizes;
    public static byte[] extraData;
    public static int localPlayer;
    public static final byte[] mapData;
    public static final byte[] unitKinds;
    public static final byte[] unitClasses;
    public static final int[] unitStats;
    public static final int[] unitHealth;
    public static final int[] unitAttack;
    public static final int[] unitDefense;
    public static final int[] unitMoves;
    public static final int[] unitRanges;
    public static final byte[] unitIcons;
    public static final int[] weaponDamage;
    public static final int[] weaponRanges;
    public static final int[] weaponCosts;
    public static int bonusCount;
    public static int menuStyle;
    public static int scoreValue;
    public static int scoreTarget;
    public static boolean highlightPlayer;
    public static int currentValue;
    public static int[] sectionValues;
    public static int menuTop;
    public static int menuBottom;
    public static String menuTitle;
    public static int menuLeft;
    public static int menuRight;
    public static int menuRows;
    public static int menuColumns;
    public static boolean menuWraps;
    public static int menuSpacing;
    public static String menuFooter;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static boolean scrolling;
    public static int scrollSpeed;
    public static int scrollMin;
    public static int scrollMax;
    public static boolean scrollLocked;
    public static int currentEntry;
    public static int entryStatus;
    public static int entryProgress;
    public static boolean entryDone;
    public static String customText;
    public static int touchTop;
    public static int touchBottom;
    public static int touchLeft;
    public static int touchRight;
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
    public static int pendingAction;
    public static int initialCursor;
    public static int initialItemCount;
    public static int storedCursor;
    public static int markedCursor;
    public static int markedItemCount;
    public static boolean transitionActive;
    public static boolean softkeysShown;
    public static int animationTick;
    public static int idleTicks;

    public static final boolean isInTouchArea(int x, int y) {
        // All four edges count as inside.
        if (x >= touchLeft && x <= touchRight && y >= touchTop && y <= touchBottom) {
            return true;
        }
        return false;
    }

    public static final void chooseUnitAnimation(int unit, int owner, int count, boolean attacking, boolean hidden, boolean selected) {
        int frame = -1;
        int flags = -1;
        int step = -1;
        byte kind;
        // Only kinds 0 and 1 choose frames; any other kind stores -1 in all three fields. animMode
        // is always 2.
        if ((kind = unitKinds[unit]) == 0) {
            boolean leader = hasFlag(owner, 4);
            if (!hidden) {
                // The first matching case wins, so flag 32 overrides every other state of a
                // visible unit.
                if (hasFlag(owner, 32)) {
                    frame = 14;
                    flags = 56;
                } else if (owner == localPlayer && leader && !attacking && selected && (readKeys(false) | 0) == 0 && getGameState() == 40) {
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
                } else if (selected || owner == localPlayer && highlightPlayer) {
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
        animFrame = frame;
        animFlags = flags;
        animStep = step;
        animMode = 2;
    }

    public static void refreshScreen(int event, int x, int y) {
        requestRepaint(true);
    }

    public static final int easeInOut(int from, int to, int time, int duration) {
        int elapsed = minimum(time, duration);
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
        int elapsed = minimum(time, duration);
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
            buildGradient(fromColor, toColor, gradientColors);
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
        TextBox box;
        if ((box = getTextBox()) == null) {
            return false;
        }
        return TextBox.canScrollUp();
    }

    public static final boolean drawTextBox(long rect, long upPanel, long downPanel, int panelX, int panelY, boolean centered, boolean fitHeight, int lineGap) {
        TextBox box;
        // Without a text box nothing is drawn and false is returned.
        if ((box = getTextBox()) == null) {
            return false;
        }
        box.centered = centered;
        int x = rectX(rect);
        int y = rectY(rect);
        int width = rectWidth(rect);
        int height;
        // % binds tighter than >>, so this is half the space left below whole text lines: height
        // 100 with 14-pixel lines leaves 2 and pads by 1.
        int padding = (height = rectHeight(rect)) % getFontHeight(1) >> 1;
        int textHeight;
        if (fitHeight && (textHeight = measureTextHeight(width, height, TextBox.getTextId(), lineGap, lineGap)) < height) {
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
        if (TextBox.canScrollUp()) {
            beginPanel(upPanel, panelX, panelY);
            // Style 2 gets no drawn arrow. Four black copies one pixel off in each direction form
            // an outline, then a white arrow inset by one pixel fills it.
            if (box.style != 2) {
                fillTriangle(graphics, -1, 0, screenWidth, screenHeight, 0, 4);
                fillTriangle(graphics, 1, 0, screenWidth, screenHeight, 0, 4);
                fillTriangle(graphics, 0, -1, screenWidth, screenHeight, 0, 4);
                fillTriangle(graphics, 0, 1, screenWidth, screenHeight, 0, 4);
                fillTriangle(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 4);
            }
            endPanel();
        }
        if (TextBox.canScrollDown()) {
            beginPanel(downPanel, panelX, panelY);
            if (box.style != 2) {
                fillTriangle(graphics, -1, 0, screenWidth, screenHeight, 0, 1);
                fillTriangle(graphics, 1, 0, screenWidth, screenHeight, 0, 1);
                fillTriangle(graphics, 0, -1, screenWidth, screenHeight, 0, 1);
                fillTriangle(graphics, 0, 1, screenWidth, screenHeight, 0, 1);
                fillTriangle(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 1);
            }
            endPanel();
        }
        return true;
    }

    public static String getScoreText() {
        String text;
        return text = formatString(21, formatNumber(scoreValue), formatNumber(scoreTarget), null, null, null);
    }

    public static String getOptionLevelText() {
        if (optionLevel <= 1) {
            // Levels 0 and 1 use strings 101 and 102; any higher level uses 104.
            return getString(101 + optionLevel);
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
        return formatString(95, version, name, null, null, null);
    }

    public static String getEntryStatusText() {
        boolean last;
        // Not last in its section gives string 12; last gives 14 only in status 14 while not done,
        // otherwise 13.
        return getString((last = isLastInSection(currentEntry)) ? entryStatus == 14 && !entryDone ? 14 : 13 : 12);
    }

    public static String getCustomText() {
        return customText;
    }

    public static String getBonusText() {
        return formatString(9, getString(bonusCount == 0 ? -1 : 29), null, null, null, null);
    }

    public static String getValueText() {
        int textId = 10;
        if (isLastInSection(currentEntry)) {
            int section = findSection(currentEntry);
            // String 11 is used only when the entry ends its section and the value equals that
            // section's stored value.
            if (currentValue == sectionValues[section]) {
                textId = 11;
            }
        }
        return formatString(textId, formatNumber(currentValue), null, null, null, null);
    }

    public static String getInfoText() {
        return getString(28);
    }

    public static String getLevelNameText() {
        return getString(108 + toLevelIndex(currentLevel));
    }

    public static void storeCursor() {
        storedCursor = getCursor();
        // Saved before the reset so restoreCursor can go back to it.
        resetCursor();
    }

    public static void restoreCursor() {
        setCursor(minimum(storedCursor, getItemCount()));
    }

    public static void markCursor() {
        markedCursor = getCursor();
        markedItemCount = getItemCount();
    }

    public final void handleMenuKeys() {
        int state;
        if ((state = getGameState()) == 16) {
            if (initialCursor == -1) {
                // -1 means not yet recorded; only the first pass in state 16 saves cursor and item
                // count.
                initialCursor = getCursor();
                initialItemCount = getItemCount();
            }
            updateMenu();
        } else if (state == 36) {
            idleTicks++;
        } else {
            updateMenu();
        }
        int keys;
        int cancel;
        // A cancel key clears input and returns before any cursor move.
        if ((cancel = getCancelCode(keys = readKeys(false))) != 0) {
            clearInput();
            clearPendingInput();
            return;
        }
        int direction = getCursorDirection(keys);
        int action = getSelectedAction();
        if (direction != 0) {
            startCursorMove(direction, action);
            // In state 42 a move also selects the value stored for the current level's index.
            if (state == 42) {
                int level = toLevelIndex(currentLevel);
                selectValue(sectionValues[level]);
            }
        }
    }

    public final void startCursorMove(int delta, int action) {
        int count;
        if ((count = getItemCount()) == 0) {
            return;
        }
        cursorDelta = delta;
        pendingAction = action;
        applyCursorDelta();
        clearPendingInput();
        clearInput();
        requestRepaint(true);
    }

    public final void stopCursorMove() {
        // -1 clears the pending action; any delta still set is applied before input is cleared.
        pendingAction = -1;
        applyCursorDelta();
        clearPendingInput();
        clearInput();
        if (getGameState() == 36) {
            idleTicks = 7;
        }
        transitionActive = false;
    }

    // Moves the cursor by the pending delta, wrapping around the item count.
    private static void applyCursorDelta() {
        int count = getItemCount();
        previousCursor = getCursor();
        // Adding count first keeps the dividend nonnegative on a step back: count 5, cursor 0,
        // delta -1 gives 4. count must be nonzero; startCursorMove returns early when there are no
        // items.
        setCursor((count + getCursor() + cursorDelta) % count);
        cursorDelta = 0;
    }

    public static final void drawSelector(int offset, int row, String above, String below, boolean animated) {
        int cursor;
        drawSelectorAt(row, offset, above, below, cursor = getCursor(), animated);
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
        setViewport(0, 160 - row * 25, 176, 25);
        graphics.setClip(0, 0, 176, 220);
        String label = getSelectorLabel(item);
        int font;
        int fontHeight = getFontHeight(font = getSelectorFont(true));
        int textWidth = getTextWidth(font, label);
        int textX = screenWidth / 2 - textWidth / 2;
        int arrowSize = fontHeight >> 1;
        int arrowY = screenHeight / 2 - 3;
        drawText(1, label, textX, screenHeight / 2 + 0 + 0, 6);
        // Arrows are half a font height; the right one starts two arrow sizes past the text end,
        // the left one three sizes before the text, leaving the same gap on both sides.
        fillTriangle(graphics, textX + textWidth + arrowSize * 2, arrowY, arrowSize, arrowSize, 16767288, 2);
        fillTriangle(graphics, textX - arrowSize * 3, arrowY, arrowSize, arrowSize, 16767288, 8);
        endPanel();
    }

    private static void drawSelectorLine(int offset, int row, String text) {
        beginPanel(687206301721L, offset, -row * 25);
        int font;
        int textWidth = getTextWidth(font = getSelectorFont(true), text);
        drawText(font, text, screenWidth / 2 - textWidth / 2, screenHeight / 2 + 0 + 0, 6);
        endPanel();
    }

    private static String getSelectorLabel(int item) {
        String label;
        return label = getSelectorText(item);
    }

    private static final int getSelectorFont(boolean selected) {
        return 1;
    }

    public static int getSectionCount() {
        return sectionCount;
    }

    public static String getLevelNumberText(int level) {
        return formatString(130, formatNumber(toLevelIndex(level) + 1), null, null, null, null);
    }

    public static final int toLevelIndex(int level) {
        return level;
    }

    // Start index of a group: the sizes of all earlier groups added to the base.
    public static final int getGroupStart(int group, int base) {
        int start = base;
        // Example: group sizes 3, 2 and 4 give group 2 a start of base + 5.
        for (int index = group - 1; index >= 0; index--) {
            start += groupSizes[index];
        }
        return start;
    }

    public static final int getEntrySection(int entry) {
        int section;
        return section = findSection(entry);
    }

    public static final int getEntryGroup(int entry) {
        int section;
        return findGroup(section = findSection(entry));
    }

    public static final int findSection(int entry) {
        return findBucket(entry, sectionCount, sectionSizes, false);
    }

    public static final int toEntryIndex(int entry) {
        return entry;
    }

    public static final int findGroup(int section) {
        return findBucket(section, groupCount, groupSizes, false);
    }

    public static final boolean isLastInSection(int entry) {
        // True for the last entry overall, or when the next entry falls in the very next section.
        if (entry != entryCount - 1 && findSection(entry) != findSection(entry + 1) - 1) {
            return false;
        }
        return true;
    }

    public static int getOptionCount() {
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
        int scroll = scrollIn ? easeInOut(-176, 0, animationTick, 32) : -176;
        drawScreen(0);
        if (gradient) {
            fillGradient(AppTHQswcw.graphics, 0, 149, 176, 73, 0, 2368321);
        }
        if (stars) {
            AppTHQswcw.graphics.setColor(0);
            AppTHQswcw.graphics.setClip(0, 0, 176, 220);
            AppTHQswcw.graphics.fillRect(0, 0, 176, 220);
            // Reseeding with a fixed value before drawing makes randomInt repeat the same sequence
            // on every call, so the same stars appear each frame and only the scroll moves them.
            Randomizer.random.setSeed(600L);
            int star = 30;
            while (--star >= 0) {
                int depth = randomInt(100);
                // Parallax: a star at depth 0 moves by the whole scroll, one at depth 99 barely
                // moves. Adding 176 keeps the sum nonnegative while scroll is between -176 and 0,
                // before wrapping to the width. Example: scroll -88 at depth 50 shifts a star 44
                // pixels left.
                int starX = (176 + randomInt(176) + scroll * (100 - depth) / 100) % 176;
                int starY = randomInt(220);
                Graphics g;
                int color;
                // Every seventh near star gets a small cross; odd-numbered ones stop there, even
                // ones also get a light center pixel.
                if (depth < 50 && star % 7 == 0) {
                    setColor(AppTHQswcw.graphics, 3819971);
                    fillRect(AppTHQswcw.graphics, starX - 1, starY, 3, 1);
                    fillRect(AppTHQswcw.graphics, starX, starY - 1, 1, 3);
                    if ((star & 1) != 0) {
                        continue;
                    }
                    g = AppTHQswcw.graphics;
                    color = 11184810;
                } else {
                    g = AppTHQswcw.graphics;
                    // Deeper stars are drawn in darker shades.
                    color = depth < 50 ? 3819971 : depth < 70 ? 1974605 : 789793;
                }
                setColor(g, color);
                fillRect(AppTHQswcw.graphics, starX, starY, 1, 1);
            }
        }
        // Frames keep being requested while the offset is not 0.
        if (scroll != 0) {
            requestRepaint(true);
        }
        return scroll;
    }

    public static final void drawFooterText(String text, int y) {
        drawTextArea(graphics, 11, 0, 154, y - 0, text, 1, 1, 3);
    }

    public static final void drawScreenPanel(int screen) {
        if (screen == -1) {
            return;
        }
        beginScreen(846120091669L);
        drawScreen(screen);
        endPanel();
    }

    public static final void drawSoftkeys() {
        drawSoftkeyLabels(true, true);
    }

    public static final void drawSoftkeyLabels(boolean showRight, boolean showLeft) {
        String leftLabel = getLeftSoftkey();
        String rightLabel = getRightSoftkey();
        beginPanel(2252658817695760L, 0, 0);
        if (showLeft) {
            softkeysShown = true;
            // Labels are drawn 5 pixels higher; each translation is undone so later drawing is
            // unaffected.
            graphics.translate(0, -5);
            drawAlignedText(1, leftLabel, 6);
            graphics.translate(0, 5);
        }
        if (showRight) {
            softkeysShown = true;
            graphics.translate(0, -5);
            drawAlignedText(1, rightLabel, 10);
            graphics.translate(0, 5);
        }
        endPanel();
    }

    public static final void drawSoftkeyIcon(int icon, int width, boolean left) {
        beginScreen(2252658817695760L);
        int side;
        // The icon is centered half its width in from the chosen edge.
        int iconX = (side = left ? 0 : 1) == 0 ? width / 2 : screenWidth - width / 2;
        drawSoftkeyImage(graphics, icon, iconX, screenHeight / 2);
        endPanel();
    }

    // Spinning ring of rounded dots, fading along the ring.
    public static final void drawLoadingIndicator(boolean highlighted) {
        Graphics g;
        (g = AppTHQswcw.graphics).setColor(0);
        g.fillRect(0, 0, 176, 220);
        int radius = 22;
        int large;
        // The large ring, radius 22 with 8 dots and the center image, is used only when
        // screenHeight is at least 69.
        if ((large = 22 < screenHeight / 3 ? 1 : 0) == 0) {
            radius = 15;
        }
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        int dots = large != 0 ? 8 : 7;
        // The ring advances one dot position every 2 ticks. Example: 8 dots at tick 6 gives
        // position 3, angle 192 out of 512.
        int phase = animationTick / 2 % dots * 512 / dots;
        for (int dot = dots - 1; dot >= 0; dot--) {
            // -3 centers the 6×6 dot on its point on the ring.
            int dotX = centerX + cosMul(phase + dot * 512 / dots, radius) - 3;
            int dotY = centerY + sinMul(phase + dot * 512 / dots, radius) - 3;
            // The blend amount grows with the dot index, from 0 for dot 0 up to 255·(dots-1)/dots.
            int color = blendColor(highlighted ? 13555199 : 7833056, 255 * dot / dots);
            setColor(g, color);
            // Two overlapping rectangles make a 6×6 square with its corners cut off; the pixels
            // beside each cut are then redrawn with a half blend to soften the edge.
            fillRect(g, dotX + 1, dotY, 4, 6);
            fillRect(g, dotX, dotY + 1, 6, 4);
            int right = dotX + 6 - 1;
            int bottom = dotY + 6 - 1;
            setColor(g, blendColor(color, 127));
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
            drawImage(g, 1, centerX, centerY, 0);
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
        if ((progress = closing ? minimum(time, duration) : duration - minimum(time, duration)) > 0) {
            requestRepaint(true);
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
        beginPanel(687206301721L, offset, -row * 25 - line * getFontHeight(1) + 0);
        int height = drawAlignedText(1, text, 3);
        endPanel();
        return height;
    }

    public static final boolean isPromptVisible() {
        return true;
    }

    public static final void showLoadingScreen() {
        updateMenu();
        showBackgroundMessage(null, false, false);
        drawLoadingIndicator(false);
        requestRepaint(true);
    }

    public static final void showWaitScreen(boolean plain) {
        showPlainMessage(null, false);
        if (plain) {
            drawLoadingIndicator(false);
        } else {
            beginScreen(519702577218L);
            drawLoadingIndicator(true);
            endPanel();
        }
        requestRepaint(true);
    }

    public static final void showBlankLoading() {
        updateMenu();
        drawScreen(0);
        drawLoadingIndicator(false);
        requestRepaint(true);
    }

    public static final void showSelectorScreen(int row, String above, String below, boolean withBackground) {
        drawMenuBackground(withBackground, true);
        drawSelector(0, row, above, below, false);
    }

    public static final void showMessage(String text, boolean raised) {
        showBackgroundMessage(text, getTextBox() != null, raised);
        drawTextBox(8444468352909437L, 23644641073561604L, 23644087022780420L, 0, 0, false, false, -1);
    }

    public static final void showCenteredMessage(String text) {
        showOverlayMessage(text, getTextBox() != null);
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
        drawSoftkeys();
    }

    public static final void drawDetailText(String text) {
        beginScreen(8444468352909437L);
        drawTextArea(graphics, 0, 5, screenWidth, screenHeight, text, 1, 1, 20);
        endPanel();
    }

    public static final void showPlainMessage(String text, boolean raised) {
        drawBackground(true, true, false);
        if (text != null) {
            drawMessageFooter(text, raised);
        }
        drawSoftkeys();
    }

    public static final void showBackgroundMessage(String text, boolean raised, boolean animate) {
        if (hasBackground() && animate) {
            drawBackground(true, true, true);
        } else if (hasBackground()) {
            drawBackground(true, true, true);
        }
        if (compactLayout) {
            getFontHeight(1);
        }
        if (hasBackground() && text != null) {
            drawMessageFooter(text, raised);
        }
        if (hasBackground()) {
            drawSoftkeys();
        }
    }

    public static final void drawBaseScreen(boolean unused) {
        drawScreen(0);
    }

    public static final void showOverlayMessage(String text, boolean raised) {
        if (hasBackground()) {
            drawBackground(true, true, true);
        }
        drawMessageFooter(text, raised);
        if (hasBackground()) {
            drawSoftkeys();
        }
    }

    public static final void drawMessageFooter(String text, boolean raised) {
        if (text != null) {
            // Raised text sits at y 46, otherwise near the bottom at 197.
            drawFooterText(text, raised ? 46 : 197);
        }
    }
}
