import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable
{
	public static int speed = 90;
	public static GameCanvas canvas;
	public static Display display;
	public static AppTHQswcw midlet;
	public static final Object lock = new Object();
	public static int frame;
	public static Graphics graphics;
	public static int clipDepth;
	public static int curHeight;
	public static int currentTick;
	public static int screenWidth;
	private static int[] workBuffer = new int[72];
	public static final int[] pathSlots = new int[20];
	public static final Object[] slotObjects = new Object[20];
	public static int[] heightTable;
	public static String titleText;
	public static int[] offsetTable;
	private static char demoChar;
	public static int[] layerTable;
	public static int soundSetting;
	public static int turnState;
	public static int stageIndex;
	public static int menuIndex;
	public static volatile int gameState;
	public static volatile boolean loaded;
	public static int targetTileX;
	public static int targetTileY;
	public static int selection;
	public static int scrollX;
	public static int scrollY;
	public static int cellCols;
	public static int cellRows;
	public static Image mapImage;
	public static Graphics backBuffer;
	public static int stateTimer;
	public static int lastTopRow;
	public static boolean mapDirty;
	public static boolean fullRedraw;
	public static boolean paused2;
	public static int currentValue;
	public static int regionTop;
	public static int startTick;
	public static int flagCount;
	public static byte[] tileCodes;
	public static byte[] overlayTiles;
	public static final int bufferSize;
	public static StringBuffer stringBuilder;
	public static final StringBuffer numberBuilder;
	public static int lastInput;
	public static int paused;
	public static boolean soundPaused;
	public static boolean allUnlocked;
	public static boolean demoFinished;
	public static boolean gameUrlValid;
	public static byte savedStateByte;
	public static byte progressSlotCount;
	public static int[] scoreTable;
	public static final byte[] fontData;
	public static final byte[] unitHeads;
	public static final int[] unitY;
	public static final int[] unitGoalX;
	public static final int[] unitGoalY;
	public static final byte[] fontData2;
	public static final int[] levelStars;
	public static final int[] levelScores;
	public static final int[] levelTimes;
	public static final int[] unitAngles;
	public static final int[] levelLocks;
	public static final int[] groupStates;
	public static final byte[] levelFlags;
	public static final int[] levelBonus;
	public static final int[] levelExtra;
	public static final int[] levelMeta;
	public static final int[] linkDelays;
	public static final int[] linkTargets;
	public static final int[] spawnXs;
	public static final int[] spawnYs;
	public static final byte[] tileTypes;
	public static final int[] stateFlags;
	public static final int[] spawnTimes;
	public static final int[] zTable;
	public static final int[] easingTable;
	public static final int[] colorTable;
	public static final int[] paletteTable;
	public static final int[] splashFrames;
	public static final int[] queueProgress;
	public static final int[] posX;
	public static final int[] posY;
	public static final byte[] queueStates;
	public static final int[] drawOrder;
	public static final int[] progressB;
	public static final int[] linkX;
	public static final int[] linkY;
	public static int currentLink;
	public static int linkCount;
	public static int pendingCount;
	public static int currentLevelId;
	public static int bestScore;
	public static int[] bestScores;
	public static int comboDelay;
	public static int levelOrderLength;
	public static int curveDelay;
	public static int disabledMask;
	public static int flagCounter;
	public static int lastInputTime;
	public static int maxStage;
	public static int curveStartTime;
	public static boolean finished;
	public static byte pressedKey;
	public static byte[] cameraData;
	public static byte lastStateByte;
	public static int progressTotal;
	public static int[] progressSlots;
	public static int startTime;
	public static int loadedTotal;
	public static int killCount;
	public static int frameCounter;
	public static boolean dirty;
	public static int levelNumber;
	public static int fuel;
	public static int queueTail;
	public static int currentItem;
	public static int lives;
	public static int viewWidth;
	public static int viewHeight;

	public static final void aimUnit(int i, int i_1_, boolean bool, boolean bool_2_)
	{
		int i_3_;
		// The target angle is kept only when a tile was found; otherwise the unit is left as it
		// was.
		if ((i_3_ = findTargetAngle(i_1_, bool, bool_2_, unitGoalX[i], unitGoalY[i])) != -1) {
			unitAngles[i] = i_3_;
			setUnitState(i, 4, true, false);
		}
	}

	public static final boolean aimLinked(int i, int i_1_, boolean bool, boolean bool_2_)
	{
		int i_3_;
		if ((i_3_ = findTargetAngle(i_1_, bool, bool_2_, linkX[unitHeads[i]], linkY[unitHeads[i]])) != -1) {
			setLinkAngle(fontData[i], unitHeads[i], i_3_);
			setUnitState(i, 4, true, false);
			return true;
		}
		return false;
	}

	/* Angle from the given position to the chosen target tile, or -1 when none was found. */
	private static int findTargetAngle(int i, boolean bool, boolean bool_1_, int i_2_, int i_3_)
	{
		findTargetTile(toTileX(i_2_), toTileX(i_3_), 5, i, bool, bool_1_);
		if (targetTileX != -1 && targetTileY != -1)
			return angleOf(tileToPixel(targetTileX) - i_2_, tileToPixel(targetTileY) - i_3_);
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
			Util.random.setSeed(abs((int) System.currentTimeMillis()));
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
							if (targetTileX == -1 || randomInt(5) == 0) {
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
		if (i >= 0 && i < cellCols && i_1_ >= 0 && i_1_ < cellRows)
			return overlayTiles[i_1_ * cellCols + i];
		return 0;
	}

	public static final void setTileAt(int i, int i_1_, byte b, boolean bool)
	{
		overlayTiles[i_1_ * cellCols + i] = b;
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
		backBuffer = mapImage.getGraphics();
		setColor2(backBuffer, 0);
		fillRect(backBuffer, 0, 0, 198, 216);
	}

	public static final void markDirty(boolean z)
	{
		mapDirty = true;
		fullRedraw |= z;
		// A full redraw covers any pending region, so the region request is dropped.
		paused2 &= !fullRedraw;
	}

	/**
	 * Only one region is held, given as first column, last column, first row, last row. A second
	 * call before the next redraw replaces the first one.
	 */
	public static final void markRegionDirty(int i, int i_0_, int i_1_, int i_2_)
	{
		mapDirty = true;
		paused2 = true;
		currentValue = i;
		startTick = i_0_;
		regionTop = i_1_;
		flagCount = i_2_;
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
	 * buffer holds at most 11 columns and 12 rows. stateTimer and lastTopRow keep the left column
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
		int i_13_ = cellCols - 1;
		int i_14_ = i_11_ + 11 - 1;
		int i_15_ = i_13_ < i_14_ ? i_13_ : i_14_;
		int i_16_ = cellRows - 1;
		int i_17_ = i_12_ + 12 - 1;
		int i_18_ = i_16_ < i_17_ ? i_16_ : i_17_;
		// Region redraw uses the bounds stored by markRegionDirty, and it runs before any full or
		// incremental pass.
		if (paused2) {
			paused2 = false;
			for (int i_19_ = i_12_; i_19_ <= i_18_; i_19_++) {
				int i_20_ = i_19_ * 18 % 216;
				for (int i_21_ = i_15_; i_21_ >= i_11_; i_21_--) {
					int i_22_ = i_21_ * 18 % 198;
					if (i_21_ >= currentValue && i_21_ <= startTick
					    && i_19_ >= regionTop && i_19_ <= flagCount)
						drawTile(backBuffer, i_21_, i_19_, i_22_,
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
					drawTile(backBuffer, i_25_, i_23_, i_26_, i_24_);
				}
			}
		} else {
			// Incremental redraw: when the top row moves from 3 to 5, this loop finds nothing to
			// do and the next loop draws rows 15 and 16. Tiles land at (index * 18) modulo the
			// buffer size and overwrite the tiles that scrolled out.
			for (int i_27_ = i_12_; i_27_ < lastTopRow; i_27_++)
				redrawRow(i_11_, i_15_, i_27_, i_27_ * 18 % 216);
			for (int i_28_ = lastTopRow + 12; i_28_ <= i_18_; i_28_++)
				redrawRow(i_11_, i_15_, i_28_, i_28_ * 18 % 216);
			for (int i_29_ = stateTimer - 1; i_29_ >= i_11_; i_29_--)
				redrawColumn(i_12_, i_18_, i_29_, i_29_ * 18 % 198);
			for (int i_30_ = i_15_; i_30_ >= stateTimer + 11; i_30_--)
				redrawColumn(i_12_, i_18_, i_30_, i_30_ * 18 % 198);
		}
		stateTimer = i_11_;
		lastTopRow = i_12_;
	}

	public static final void redrawRow(int i, int i_31_, int i_32_, int i_33_)
	{
		for (int i_34_ = i_31_; i_34_ >= i; i_34_--) {
			int i_35_ = i_34_ * 18 % 198;
			drawTile(backBuffer, i_34_, i_32_, i_35_, i_33_);
		}
	}

	public static final void redrawColumn(int i, int i_36_, int i_37_, int i_38_)
	{
		for (int i_39_ = i; i_39_ <= i_36_; i_39_++) {
			int i_40_ = i_39_ * 18 % 216;
			drawTile(backBuffer, i_37_, i_39_, i_38_, i_40_);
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
				int i_44_ = levelParOf(levelNumber);
				if (isSpecialTheme())
					setColor2(graphics, 3883601);
				else if (i_44_ == 2)
					setColor2(graphics, 2190485);
				else if (i_44_ == 0)
					setColor2(graphics, 3022871);
				else if (i_44_ == 1)
					setColor2(graphics, 2965283);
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
				drawMarker(graphics, 8, i_49_ + 9, i_50_ + 9);
			}
		}
	}

	/**
	 * The top bit is masked off with 0x7F. Cells outside the map report 25, which isBlockingType
	 * accepts, so the map edge counts as blocked.
	 */
	public static final byte tileFlags(int i, int i_51_)
	{
		if (i >= 0 && i < cellCols && i_51_ >= 0 && i_51_ < cellRows)
			return (byte) (tileCodes[i_51_ * cellCols + i] & ~Byte.MIN_VALUE);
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
		return isBlockedAt(pixelToTileX(i, i_54_, i_55_),
				   pixelToTileY(i_53_, i_54_, i_55_), bool);
	}

	/**
	 * Each theme takes 9 frames. Levels 3, 7 and 14 use the set that starts at frame 27. For
	 * example, icon 19 with levelParOf giving 2 draws frame 37.
	 */
	public static final void drawIcon(Graphics graphics, int i, int i_56_, int i_57_, int i_58_)
	{
		if (isSpecialTheme())
			drawSpriteFrame(graphics, i + 27, i_56_, i_57_, i_58_);
		else
			drawSpriteFrame(graphics,
					i + levelParOf(levelNumber) * 9, i_56_, i_57_,
					i_58_);
	}

	public static final boolean isSpecialTheme()
	{
		if (levelNumber != 7 && levelNumber != 14 && levelNumber != 3)
			return false;
		return true;
	}

	/**
	 * Positions use 49152 units per cell, and the far edge is inclusive.
	 */
	public static final boolean inBounds(int i, int i_59_)
	{
		if (i >= 0 && i <= cellCols * 49152 && i_59_ >= 0
		    && i_59_ <= cellRows * 49152)
			return true;
		return false;
	}

	public static void initLevel()
	{
		// The view height is 7/6 of the width; for example, 180 gives 210. markDirty(true) forces
		// a full tile redraw on the next drawMapView.
		viewWidth = bufferSize;
		viewHeight = viewWidth * 7 / 6;
		layoutBoard();
		computeViewBounds();
		markDirty(true);
		followCamera();
		clearKeys();
		clearPointer();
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
	public static int getInputMode(boolean bool)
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

	public static int readInputMode(boolean bool)
	{
		return getInputMode(bool);
	}

	/* Each direction is either its game action or its number key. */
	public static boolean isDownPressed(boolean bool)
	{
		if (!isGameActionDown(6) && !isKeyDown(56))
			return false;
		return true;
	}

	public static boolean isUpPressed(boolean bool)
	{
		if (!isGameActionDown(1) && !isKeyDown(50))
			return false;
		return true;
	}

	public static boolean isLeftPressed(boolean bool)
	{
		if (!isGameActionDown(2) && !isKeyDown(52))
			return false;
		return true;
	}

	public static boolean isRightPressed(boolean bool)
	{
		if (!isGameActionDown(5) && !isKeyDown(54))
			return false;
		return true;
	}

	public static boolean isFirePressed()
	{
		if (!isGameActionDown(8) && !isKeyDown(53))
			return false;
		return true;
	}

	public static int currentInputMode()
	{
		return getInputMode(false);
	}

	public static boolean isFireKey(int i)
	{
		if (getGameAction(i) != 8 && i != 53)
			return false;
		return true;
	}

	public static int getVersion()
	{
		return 2;
	}

	public static String getLabel2(int i)
	{
		return getString(22 + i);
	}

	/**
	 * Applies only in session states 13 and 14.
	 */
	public static void refreshSession()
	{
		int i;
		if ((i = getSessionState()) == 13 || i == 14)
			setSoundOn(isSoundSettingOn());
	}

	public static void storeSoundSetting()
	{
		int i;
		if ((i = getSessionState()) == 13 || i == 14)
			soundSetting = isSoundActive() ? 1 : 0;
	}

	public static final boolean isSoundSettingOn()
	{
		if (soundSetting == 1)
			return true;
		return false;
	}

	public static final void onTimerEvent(int i, int i_64_, int i_65_)
	{
		clearTimer(i);
		soundPaused = false;
	}

	public static final void onEvent(int i, int i_66_)
	{
		soundPaused = false;
	}

	public static final void pauseGame2()
	{
		pauseAll();
		soundPaused = true;
	}

	public static final void resumeGame(int i)
	{
		resumeAll();
		soundPaused = true;
	}

	public static final void playIntroSound()
	{
		onTimerEvent(1, 70, 1000);
	}

	public static final void playNextSound()
	{
		onTimerEvent(2 + queueTail, 70, 1000);
	}

	public static final void stopSound()
	{
		onTimerEvent(0, 70, 0);
	}

	public static final void playSoundFive()
	{
		onTimerEvent(5, 70, 0);
	}

	public static final void playSoundSeven()
	{
		onTimerEvent(7, 70, 0);
	}

	/**
	 * Throttles the effect. After effect 8, 9 or 10 plays, the next one waits 17, 25 or 30 frames.
	 * For example, frameCounter 10 gives effect 9 and a 25 frame wait. A lastInput of -1 means
	 * none has played yet.
	 */
	public static final void updateAnimation()
	{
		if (lastInput == -1 || frameCounter - lastInput > paused) {
			lastInput = frameCounter;
			switch (frameCounter % 3) {
			case 0:
				paused = 17;
				break;
			case 1:
				paused = 25;
				break;
			case 2:
				paused = 30;
				break;
			}
			onEvent(8 + frameCounter % 3, 40);
		}
	}

	public static final void playEffectTwelve()
	{
		onEvent(12, 80);
	}

	public static final void playEffectEighteen()
	{
		onEvent(18, 50);
	}

	public static final void playEffectEleven()
	{
		onEvent(11, 40);
	}

	public static final void loadDemoMode()
	{
		String string = ((MIDlet) midlet).getAppProperty("Demo-Mode");
		// Only "TRUE" in upper case enables it, with surrounding spaces ignored. A missing
		// property disables it.
		allUnlocked = string != null && "TRUE".equals(string.trim());
	}

	public static boolean isDemoMode()
	{
		return allUnlocked;
	}

	public static void startDemoTimer()
	{
		setHudAnchor(2051, 128, true);
	}

	public static boolean isDemoActive()
	{
		if (allUnlocked && currentItem == 1)
			return true;
		return false;
	}

	public static void restartDemoStage()
	{
		if (allUnlocked)
			restartStage();
	}

	public final void onDemoTick()
	{
		if (allUnlocked)
			showDemoHelp();
	}

	public final void onDemoFrame()
	{
		if (allUnlocked)
			onDemoTick();
	}

	public static String getDemoUrlText()
	{
		return midlet.buildGameUrl();
	}

	public static String getDemoLabel1()
	{
		return getString(126);
	}

	public static String getDemoLabel2()
	{
		return getString(125);
	}

	public final void onDemoPause()
	{
		if (allUnlocked)
			showDemoHelp();
	}

	public final void onDemoResume()
	{
		if (allUnlocked)
			showDemoHelp();
	}

	private static void showDemoHelp()
	{
		if (allUnlocked)
			showHelp(getString(123));
	}

	public static boolean isDemoFinished()
	{
		return demoFinished;
	}

	public static void markDemoFinished()
	{
		if (allUnlocked)
			demoFinished = true;
	}

	public final void onDemoEnd()
	{
		if (allUnlocked)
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
		if (gameUrlValid)
			return formatMessage(106, string, null, null, null, null);
		return formatMessage(105, string, null, null, null, null);
	}

	public final void openGameUrl()
	{
		try {
			String string = (((MIDlet) (this)).getAppProperty
					 ("Demo-Mode-Game-Url"));
			if (string != null)
				gameUrlValid = ((MIDlet) this).platformRequest(string);
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Reports true once the current state or turn differs from what was last saved or loaded.
	 */
	public static boolean hasStateChanged()
	{
		refreshSession();
		if (savedStateByte != getCurrentState())
			return true;
		if (lastStateByte != turnState)
			return true;
		return false;
	}

	public static void saveState()
	{
		setSoundOn(true);
		syncSavedTurn();
	}

	public static void restoreState()
	{
		setSoundOn(false);
		syncSavedTurn();
	}

	/**
	 * Writes, in this order, the current state byte and turnState. readStateHeader reads the same
	 * two bytes. Both refresh the bytes that hasStateChanged compares against.
	 */
	public static final int readStateSection(byte[] bs, int i)
	{
		i = writeByte(bs, i, (byte) getCurrentState());
		syncSavedTurn();
		i = writeByte(bs, i, (byte) turnState);
		lastStateByte = (byte) turnState;
		return i;
	}

	public static final int readStateHeader(byte[] bs, int i)
	{
		byte b = readByte(bs, i++);
		applyByte(b);
		syncSavedTurn();
		turnState = readByte(bs, i++);
		lastStateByte = (byte) turnState;
		return i;
	}

	public static final void syncSavedTurn()
	{
		savedStateByte = (byte) getCurrentState();
	}

	public static final void resetTurnState()
	{
		syncSavedTurn();
		turnState = 0;
		lastStateByte = 0;
	}

	public static boolean hasMultipleItems()
	{
		if (getLanguageCount() > 1)
			return true;
		return false;
	}

	public static String getPlayerName(int i)
	{
		return getLanguageNames()[i];
	}

	public static void stopAndReset()
	{
		pauseGame2();
		requestRepaint();
	}

	public static void playStartSound()
	{
		playIntroSound();
	}

	public final void refreshPanel()
	{
		pushAnchor();
		setCurrentScore(getLanguageIndex());
	}

	public final boolean hasPanelChanged()
	{
		if (currentScore() != getLanguageIndex())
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
			i_3_ = 64 - arcTan(fixedDiv(i - i_2_, i + i_2_));
		else
			i_3_ = 192 - arcTan(fixedDiv(i + i_2_, i_2_ - i));
		if (i_1_ < 0)
			i_3_ = 512 - i_3_;
		return i_3_;
	}

	/**
	 * Layout: finished, dirty and levelNumber as one byte each, then fuel, then the progress slots
	 * from the last index down, then the total. readProgress must read the same order. The return
	 * value is the next free offset.
	 */
	public static final int writeProgress(byte[] bs, int i)
	{
		bs[i++] = (byte) (finished ? 1 : 0);
		bs[i++] = (byte) (dirty ? 1 : 0);
		bs[i++] = (byte) levelNumber;
		int i_1_ = writeInt(bs, i, fuel);
		int i_2_ = progressSlotCount;
		while (--i_2_ >= 0)
			i_1_ = writeInt(bs, i_1_, progressSlots[i_2_]);
		return writeInt(bs, i_1_, progressTotal);
	}

	public static final int readProgress(byte[] bs, int i)
	{
		finished = bs[i++] == 1;
		dirty = bs[i++] == 1;
		// Levels above 127 read back negative, because the value is stored in one byte.
		levelNumber = bs[i++];
		fuel = readInt(bs, i);
		// Assumes writeInt stores 4 bytes.
		i += 4;
		int i_1_ = progressSlotCount;
		while (--i_1_ >= 0) {
			progressSlots[i_1_] = readInt(bs, i);
			i += 4;
		}
		int i_2_ = readInt(bs, i);
		i += 4;
		applyProgressTotal(i_2_);
		loadedTotal = i_2_;
		return i;
	}

	public static final void resetProgress()
	{
		finished = false;
		dirty = false;
		levelNumber = 0;
		fuel = 0;
		int i = progressSlotCount;
		while (--i >= 0)
			progressSlots[i] = 0;
		applyProgressTotal(0);
	}
}
