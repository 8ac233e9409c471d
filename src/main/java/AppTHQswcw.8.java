import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable {
	public static int speed = 90;
	public static GameCanvas canvas;
	public static Display display;
	public static final Object lock = new Object();
	public static int frame;
	public static Graphics graphics;
	public static int clipDepth;
	public static int curHeight;
	public static int mapWidth;
	public static int mapHeight;
	private static int[] keyMap = new int[72];
	public static final int[] pathSlots = new int[20];
	public static final Object[] slotObjects = new Object[20];
	public static final int[] pathFlags = new int[20];
	public static int selectedSlot = -1;
	public static final String[] labels = new String[146];
	public static final int[] sineTable = new int[513];
	public static final byte[] resourceData;
	public static volatile boolean loaded;
	public static int offsetX;
	public static int offsetY;
	public static int colWidth;
	public static int firstVisibleItem;
	public static int cellCols;
	public static int cellRows;
	public static Graphics backBuffer;
	public static boolean paused2;
	public static int currentValue;
	public static int currentIndex;
	public static int startTick;
	public static int flagCount;
	public static byte[] baseTileData;
	public static byte[] objectTileData;
	public static final int screenWidth;
	public static final int screenHeight;
	public static final int bufferSize;
	public static StringBuffer stringBuilder;
	public static final StringBuffer numberBuilder;
	public static int lastInput;
	public static int paused;
	public static boolean pausedFlag;
	public static boolean gameUrlValid;
	public static byte groupCount;
	public static byte worldCount;
	public static byte levelCount;
	public static byte[] groupData;
	public static byte[] worldData;
	public static byte[] levelData;
	public static byte[] bonusTable;
	public static int[] levelValues;
	public static int activeKind;
	public static int playerIndex;
	public static int activeUnitCount;
	public static final byte[] fontWidths;
	public static final byte[] fontData;
	public static final byte[] unitHeads;
	public static final int[] unitX;
	public static final int[] unitY;
	public static final int[] unitGoalX;
	public static final int[] unitGoalY;
	public static final byte[] fontData2;
	public static final int[] levelStars;
	public static final int[] levelScores;
	public static final int[] levelTimes;
	public static final int[] levelOrder;
	public static final int[] groupStates;
	public static final byte[] levelFlags;
	public static final int[] levelBonus;
	public static final int[] levelExtra;
	public static final int[] levelMeta;
	public static final int[] linkDelays;
	public static final int[] linkTargets;
	public static final int[] spawnXs;
	public static final int[] spawnYs;
	public static final byte[] tileCodes;
	public static final int[] stateFlags;
	public static final int[] spawnTimes;
	public static final int[] heightTable;
	public static final int[] offsetTable;
	public static final int[] colorTable;
	public static final int[] progressValues;
	public static final byte[] queueStates;
	public static final int[] queueProgress;
	public static final int[] drawOrder;
	public static final int[] posX;
	public static final int[] posY;
	public static int recoilX;
	public static int recoilY;
	public static int cursorPos;
	public static int disabledMask;
	public static int dialogCode;
	public static int[] tileWeights;
	public static int currentLink;
	public static int healthNow;
	public static boolean boardReady;
	public static int pathIndex;
	public static boolean needsRedraw;
	public static boolean loaded2;
	public static int clickIndex;
	public static int bonusCount;
	public static int eventIndex;
	public static final int[] eventQueue;
	public static int healthMax;
	public static int cameraX2;
	public static int cameraY2;
	public static int counter;
	public static String rightLabel;
	public static int lastCounter;
	public static boolean dirty;
	public static boolean autoPlace;
	public static byte pressedKey;
	public static boolean alternate;
	public static int[] unitUpgrades;
	public static int wave;
	public static int score;
	public static int turnCount;
	public static boolean pathBlockedSide;
	public static boolean hasCheat;
	public static int hoverIndex;
	public static int focusIndex;
	public static int hoverSlot;
	public static int cursorX2;
	public static int cursorY2;
	public static int[] bestScores;
	public static int animTick;
	public static int musicVolume;
	public static int sfxVolume;
	public static int soundReady;
	public static int comboDelay;
	public static int extraMoves;
	public static int energy;
	public static int frameCounter;
	public static int gridY;
	public static int levelNumber;
	public static int combo;
	public static boolean checkpointSaved;
	public static int pendingKey;
	public static boolean hoverFlag;
	public static int dragSlot;
	public static boolean inputLocked;
	public static boolean statusDirty;
	public static int stateTimer2;
	public static boolean dataLoaded;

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
		queueStates[i] = -128;
		queueProgress[i] = 0;
	}


	public static final void clearUnitLinks(int i) {
		groupStates[i] = -128;
		levelFlags[i] = -1;
		levelBonus[i] = -1;
		levelExtra[i] = -1;
		levelMeta[i] = -1;
		linkDelays[i] = -1;
		linkTargets[i] = -1;
		spawnXs[i] = 0;
		spawnYs[i] = 0;
		tileCodes[i] = -1;
		stateFlags[i] = 0;
		spawnTimes[i] = 0;
		heightTable[i] = 0;
		colorTable[i] = -1;
		offsetTable[i] = 0;
		progressValues[i] = 0;
	}

	/**
	 * With trackEdges, levelTimes records frameCounter only when the bit actually changes. Writing
	 * the current value keeps the old time.
	 */
	public static final void setTargetTile2(int i, int bit, boolean set, boolean trackEdges) {
		boolean old = (levelScores[i] & bit) != 0;
		if (set) {
			levelScores[i] |= bit;
		} else {
			levelScores[i] &= ~bit;
		}
		if (trackEdges && old != set) {
			levelTimes[i] = frameCounter;
		}
	}

	public static final boolean hasUnitFlag(int i, int flag) {
		return (levelScores[i] & flag) != 0;
	}

	public static final void setStateFlag(int i, int bit, boolean set, boolean trackEdges) {
		boolean old = (stateFlags[i] & bit) != 0;
		if (set) {
			stateFlags[i] |= bit;
		} else {
			stateFlags[i] &= ~bit;
		}
		if (trackEdges && old != set) {
			spawnTimes[i] = frameCounter;
		}
	}

	public static final boolean hasStateFlag(int i, int bit) {
		return (stateFlags[i] & bit) != 0;
	}


	/**
	 * posX, posY and drawOrder have 24 entries: 0..15 are link points and 16..23 are queue slots,
	 * where enqueueTask stores code and a.
	 */
	public static final void resetDrawSlot(int i, boolean global) {
		if (global) {
			drawOrder[i] = i;
		}
		posX[i] = 0;
		posY[i] = 0;
	}


	public static final void clearUnitSlot(int i) {
		fontData[i] = -1;
		unitHeads[i] = -1;
		fontWidths[i] = -128;
		unitX[i] = 0;
		unitY[i] = 0;
		unitGoalX[i] = 0;
		unitGoalY[i] = 0;
		fontData2[i] = -1;
		levelStars[i] = -1;
		levelScores[i] = 0;
		levelTimes[i] = 0;
	}

	/**
	 * -128 in fontWidths marks a free unit slot. The search runs from 15 down, so the highest free
	 * slot is used.
	 */
	public static final int findFreeUnitSlot() {
		for (int i = 15; i >= 0; i--) {
			if (fontWidths[i] == -128) {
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
				if (groupStates[i] == -128) {
					return i;
				}
			}
		} else {
			for (int i = 15; i >= 3; i--) {
				if (groupStates[i] == -128) {
					return i;
				}
			}
		}
		return -1;
	}

	public static final int findFreeQueueSlot() {
		for (int i = 7; i >= 0; i--) {
			if (queueStates[i] == -128) {
				return i;
			}
		}
		return -1;
	}

	public static final int createUnit(byte kind, byte state, byte head, int x, int y, byte linkId, int flags) {
		int unit = findFreeUnitSlot();
		if (unit != -1) {
			if (kind != 0 && kind != 5) {
				activeUnitCount++;
			}
			fontWidths[unit] = (byte) state;
			fontData[unit] = (byte) kind;
			unitHeads[unit] = head;
			unitX[unit] = x;
			unitY[unit] = y;
			unitGoalX[unit] = x;
			unitGoalY[unit] = y;
			fontData2[unit] = linkId;
			levelStars[unit] = head;
			levelScores[unit] = 0;
			levelTimes[unit] = 0;
			levelOrder[unit] = flags;
		}
		return unit;
	}

	/**
	 * Example: cost 6 with 4 counted units gives 6*12/16 = 4. The result is never below 1. Kinds 0
	 * and 5 are neither scaled nor counted.
	 */
	public static final byte scaleCost(byte kind, byte cost) {
		if (kind != 0 && kind != 5) {
			cost = (byte) max(1, cost * (16 - activeUnitCount) / 16);
		}
		return cost;
	}

	public static final int addGroupEntry(int kind, int x, int y, int linkId) {
		int i = findFreeGroupSlot(kind);
		if (i != -1) {
			posX[i] = x;
			posY[i] = y;
			groupStates[i] = -1;
			setSlotLink(kind, i, linkId);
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
			posX[16 + slot] = code;
			posY[16 + slot] = a;
			queueStates[slot] = flags;
			queueProgress[slot] = b;
		}
		return slot;
	}

	public static final void removeQueuedTask(int code, int a, byte flags) {
		for (int i = 8; --i >= 0; ) {
			if (queueStates[i] == flags && posX[16 + i] == code && posY[16 + i] == a) {
				clearQueueSlot(i);
				return;
			}
		}
	}

	/**
	 * Steps forward 1 + randomInt(order - 1) links from the head; a unit with one link targets its
	 * head.
	 */
	public static final void moveUnitAlongPath(int unit) {
		int point = unitHeads[unit];
		int order = fontData2[unit];
		if (order > 1) {
			int index = 1 + randomInt(order - 1);
			for (; --index >= 0; ) {
				point = levelExtra[point];
			}
		}
		issueMoveOrder(point, 0, 0, false);
	}


	public static final void resumeWaitingUnit() {
		for (int i = 16; --i >= 0; ) {
			if (fontWidths[i] == 2) {
				moveUnitAlongPath(i);
				return;
			}
		}
	}

	public static final void renumberLinks(int point, int index) {
		for (; point != -1; point = levelExtra[point]) {
			levelBonus[point] = index++;
		}
	}


	/**
	 * Appends a link as the unit's new tail. A head of -2 means the unit has no links yet, so the
	 * link becomes both head and tail. levelBonus gets its position, which is the count before the
	 * increment.
	 */
	public static final int appendUnitLink(byte unit, int code, int flags, int type, int arg) {
		byte newLink = (byte) addGroupEntry(code, flags, type, arg);
		if (newLink != -1) {
			if (unitHeads[unit] == -2) {
				unitHeads[unit] = newLink;
				levelStars[unit] = newLink;
			}
			levelFlags[newLink] = unit;
			levelBonus[newLink] = fontData2[unit];
			fontData2[unit]++;
			if (newLink != unitHeads[unit]) {
				int oldTail = levelStars[unit];
				levelMeta[newLink] = oldTail;
				if (oldTail != -1) {
					levelExtra[oldTail] = newLink;
				}
			}
			levelExtra[newLink] = -1;
			levelStars[unit] = newLink;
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
			if (fontWidths[i] == -128 || fontData[i] == 0) {
				continue;
			}
			if (fontWidths[i] == 1) {
				clearUnitSlot(i);
			} else {
				for (; fontData2[i] > 0; ) {
					unlinkUnit(levelStars[i]);
				}
			}
		}
		activeUnitCount = 0;
	}

	/**
	 * Removes one link from its owner's doubly linked chain (levelExtra is next, levelMeta is
	 * prev). Owner, neighbours, head and tail status and index are read first because
	 * clearUnitLinks wipes them. Removing the last link frees the unit slot; if that unit is
	 * activeKind, loadLevel(1) runs and nothing else does.
	 */
	public static final void unlinkUnit(int point) {
		byte unit = levelFlags[point];
		byte kind = fontData[unit];
		boolean flag = hasUnitFlag(unit, 0x10000);
		int prev = levelMeta[point];
		int next = levelExtra[point];
		boolean head = unitHeads[unit] == point;
		boolean tail = levelStars[unit] == point;
		int wasIndex = levelBonus[point];
		if (prev != -1) {
			levelExtra[prev] = next;
		}
		if (next != -1) {
			levelMeta[next] = prev;
		}
		fontData2[unit]--;
		clearUnitLinks(point);
		resetDrawSlot(point, false);
		if (fontData2[unit] == 0) {
			releaseUnitCount(unit);
			clearUnitSlot(unit);
			if (unit == activeKind) {
				activeKind = -128;
				playerIndex = -128;
				loadLevel(1);
				return;
			}
			if (kind != 5) {
				boostDelay();
				if (kind == 1 && flag) {
					extraMoves++;
				}
			}
		} else {
			if (head) {
				unitHeads[unit] = (byte) next;
			}
			if (unit == activeKind && cursorX2 != -1) {
				int tx = toTileX(cursorX2);
				int ty = toTileX(cursorY2);
				markRegionDirty(tx, tx, ty, ty);
			}
			if (tail) {
				levelStars[unit] = prev;
			}
			if (next != -1) {
				// Later links are renumbered from the removed index, e.g. removing index 2 of 5
				// turns 3 and 4 into 2 and 3.
				renumberLinks(next, wasIndex);
			}
		}
	}

	public static final void releaseUnitCount(int unit) {
		if (fontData[unit] != 0 && fontData[unit] != 5) {
			activeUnitCount--;
		}
	}

	public static final void restartLevel() {
		needsRedraw = true;
		pauseGame2();
		stateTimer2 = 0;
		applyCurrentEffect();
		setPendingKey(73);
	}

	public static final void loadLevel(int level) {
		needsRedraw = true;
		pauseGame2();
		stateTimer2 = 0;
		cursorPos = level;
		setPendingKey(72);
	}

	public static final void tryActivateUnit(int unit, int tx, int ty) {
		byte order = fontData2[unit];
		// fontData2 is zeroed before placeUnitPath because each appended link increments it. On
		// failure the saved count and state 1 are restored so the same links can be rebuilt later;
		// on success the state becomes kind + 1.
		fontData2[unit] = 0;
		byte kind = fontData[unit];
		fontWidths[unit] = -3;
		boolean available = placeUnitPath(kind, order, tx, ty, (byte) unit);
		if (available) {
			fontWidths[unit] = (byte) (2 + kind - 1);
		} else {
			fontData2[unit] = (byte) order;
			fontWidths[unit] = 1;
		}
	}

	/**
	 * fontData2 is left holding the link count so tryActivateUnit can rebuild the same number of
	 * links. Head and tail go back to -2, the marker appendUnitLink treats as having no links.
	 */
	public static final void deactivateUnit(int unit) {
		fontWidths[unit] = 1;
		int cur = unitHeads[unit];
		int count = fontData2[unit];
		while (--count >= 0) {
			int next = levelExtra[cur];
			clearUnitLinks(cur);
			resetDrawSlot(cur, false);
			cur = next;
		}
		unitHeads[unit] = (byte) -2;
		levelStars[unit] = -2;
	}

	public static void initGame() {
		gridY = 0;
		disabledMask = 0;
		focusIndex = -1;
		inputLocked = false;
		// Slots must be cleared before buildLevelMap spawns units into them.
		resetAllState();
		loadLevelData(levelNumber);
		markDirty(true);
		layoutBoard();
		computeViewBounds();
		resetTarget();
		buildLevelMap(false);
		pathIndex = 0;
		// playerIndex is set by buildLevelMap, so this read must follow it.
		currentLink = linkDelays[playerIndex];
		needsRedraw = false;
		loaded2 = false;
		hoverSlot = -1;
		resetTargets();
		energy = -1;
		setPageLevel(0);
		setPageLevel(3);
		clearSelection();
		hoverFlag = false;
		lastInput = -1;
		paused = 0;
		clearEffects();
		combo = levelParOf(levelNumber);
		if (combo == 2) {
			combo = 0;
		} else if (combo == 1) {
			combo = 0;
		}
		healthMax = 512;
		healthNow = healthMax;
		centerOnPlayer();
		hasCheat = false;
		checkpointSaved = false;
		cameraX2 = 0;
		cameraY2 = 0;
		updateStatusText(0);
		hoverIndex = -1;
		if (levelNumber == 0) {
			pendingKey = 107;
		} else {
			pendingKey = -1;
		}
		dialogCode = 6;
		tileWeights[0] = 8;
		tileWeights[1] = 64;
		tileWeights[2] = 104;
		tileWeights[3] = 32;
		animTick = 0;
		if (isLastInWorld(levelNumber)) {
			int bonusIndex = levelIndexOf(levelNumber);
			soundReady = 1;
			// For a signed byte value, (value + 128) * 100 gives 0..25500.
			sfxVolume = (getTileValue(8, 0 + bonusIndex, 0) + 128) * 100;
			musicVolume = (getTileValue(8, 0 + bonusIndex, 1) + 128) * 100;
		}
		resetCombo();
		extraMoves = 0;
	}

	public static final void clearDrag() {
		if (dragSlot >= 0) {
			clearQueueSlot(dragSlot);
		}
		dragSlot = -1;
	}

	/**
	 * The first pass runs only without keepNest. It counts tile 42 into lastCounter and spawns a
	 * kind 0 unit on each tile 1. tx holds the row and ty the column, so x is ty*49152.
	 */
	public static final void buildLevelMap(boolean keepNest) {
		if (!keepNest) {
			lastCounter = 0;
			for (int c = cellCols * cellRows; --c >= 0; ) {
				byte mapId = objectTileData[c];
				if (mapId == 42) {
					lastCounter++;
				}
				int tx = c / cellCols;
				int ty = c % cellCols;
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
					bx = cellCols * 49152 / 2;
					by = cellRows * 49152 / 2;
				}
				byte unit = spawnUnit((byte) 0, (byte) 3, ty * 49152, tx * 49152, (byte) 0, angleBetween(bx - sx, by - sy));
				if (unit != -1) {
					byte head = unitHeads[unit];
					activeKind = unit;
					playerIndex = head;
					recoilX = spawnXs[head];
					recoilY = spawnYs[head];
				}
			}
		}

		// In the second pass, keepNest turns 51 and 27 into 27. Set bit (id - 25) of disabledMask
		// clears tiles 25..30.
		activeUnitCount = 0;
		for (int c = cellCols * cellRows; --c >= 0; ) {
			byte mapId = objectTileData[c];
			int tx = c / cellCols;
			int ty = c % cellCols;
			int sx = tileCenter(ty);
			int sy = tileCenter(tx);
			if (keepNest && (mapId == 51 || mapId == 27)) {
				setTile(ty, tx, (byte) 27, false);
			}
			if (disabledMask != 0 && mapId >= 25 && mapId <= 30 && (disabledMask & 1 << mapId - 25) != 0) {
				setTile(ty, tx, (byte) 0, false);
			}
			// Re-read because the setTile calls above may have changed the cell.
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
			if (!keepNest && autoPlace) {
				byte unit = spawnQueuedUnit((byte) (state - 31 + 1), state == 31 ? (byte) 6 : (byte) 1, ty * 49152, tx * 49152, (byte) 1, 0);
				if (unit != -1) {
					if (mapId == 43) {
						setTargetTile2(unit, 128, true, false);
					}
					setUnitActive(unit, 1, false, false);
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
			fontWidths[unit] = linkId;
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
		byte first = (byte) appendUnitLink(unit, kind, x, y, levelOrder[unit]);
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
				linkUnits(first, node, kind == 0, false, true);
				nx = colWidth;
				ny = firstVisibleItem;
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
			posX[node] = nx;
			posY[node] = ny;
		}
		return true;
	}

	/**
	 * Layout: three header bytes in the order worldCount, levelCount, groupCount. Then the tables
	 * follow in the order group, world, level, bonus, then levelCount 4-byte values. Counts are
	 * signed bytes. dataLoaded is set first so the index is read only once.
	 */
	public static final void loadLevelIndex() {
		if (!dataLoaded) {
			dataLoaded = true;
			loadResource(resolvePath("/levels"), 0, false);
			int offset = 0;
			// Header: sizes of the tables that follow
			worldCount = resourceData[offset++];
			levelCount = resourceData[offset++];
			groupCount = resourceData[offset++];
			groupData = new byte[groupCount];
			for (int i = 0; i < groupCount; i++) {
				groupData[i] = resourceData[offset++];
			}
			worldData = new byte[worldCount];
			for (int i = 0; i < worldCount; i++) {
				worldData[i] = resourceData[offset++];
			}
			levelData = new byte[levelCount];
			for (int i = 0; i < levelCount; i++) {
				levelData[i] = resourceData[offset++];
			}
			bonusTable = new byte[levelCount];
			for (int i = 0; i < levelCount; i++) {
				bonusTable[i] = resourceData[offset++];
			}
			levelValues = new int[levelCount];
			for (int i = 0; i < levelCount; i++) {
				levelValues[i] = readInt(resourceData, offset);
				offset += 4;
			}
			bestScores = new int[levelCount];
		}
	}

	public static final void loadLevelData(int level) {
		// Record level + 1 because record 0 holds the index read by loadLevelIndex.
		// cellCols*cellRows must fit in baseTileData and objectTileData.
		loadResource(resolvePath("/levels"), level + 1, false);
		// Map size, then the base layer and the object layer
		cellCols = resourceData[0];
		cellRows = resourceData[1];
		int size = cellRows * cellCols;
		System.arraycopy(resourceData, 2, baseTileData, 0, size);
		System.arraycopy(resourceData, 2 + size, objectTileData, 0, size);
	}

	/**
	 * Bubble sort of all 24 draw slots by posY, larger y first. It repeats until a pass makes no
	 * swap.
	 */
	public static final void sortDrawOrder() {
		boolean sorted;
		do {
			sorted = true;
			for (int i = 24; --i > 0; ) {
				int current = drawOrder[i];
				int previous = drawOrder[i - 1];
				if (posY[current] > posY[previous]) {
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
		counter = value;
		setStatusText(intToString(counter));
		stringBuilder.append("/");
		stringBuilder.append(intToString(lastCounter));
		rightLabel = stringBuilder.toString();
		statusDirty = true;
	}

	/**
	 * Ring buffer of 11 that overwrites the oldest entry. bonusCount keeps counting past 11.
	 */
	public static final void pushEvent(int event) {
		eventIndex = (eventIndex + 1) % 11;
		eventQueue[eventIndex] = event;
		bonusCount++;
	}

	public static final void clearSelection() {
		clickIndex = -1;
	}


	/**
	 * Flag 2 follows isBlockingTile, and a change refreshes the link. Flag 4 is set next to tile
	 * 24 unless hidden. The remaining checks run only for links of activeKind.
	 */
	public static final void updateUnitPosition(int unit, int point, int x, int y) {
		posX[point] = x;
		posY[point] = y;
		byte code = tileCodeAt(x, y);
		tileCodes[point] = code;
		boolean old = hasStateFlag(point, 2);
		boolean hidden = isBlockingTile(code);
		setStateFlag(point, 2, hidden, false);
		if (old != hidden) {
			refreshLink(fontData[unit], point, linkDelays[point]);
		}
		int localX = toLocalOffset(x);
		int localY = toLocalOffset(y);
		boolean hiddenNow = hasStateFlag(point, 2);
		boolean trigger = !hiddenNow && hasNeighborTile(24, x, y);
		setStateFlag(point, 4, trigger, false);
		if (unit == activeKind) {
			boolean blocked = isPathBlocked(x, y, localX, localY);
			setStateFlag(point, 128, blocked, false);
			if (blocked) {
				colorTable[point] = frameCounter;
			}
			int bit;
			boolean hide;
			if (point == playerIndex) {
				if (trigger || tileCodeAt(x + offsetX, y + offsetY) == 24) {
					if (hasStateFlag(point, 1) || frameCounter - spawnTimes[point] <= 8 && timerValue() - getLastX() >= 100) {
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
				hide = point != playerIndex && hasStateFlag(playerIndex, 4) && !hiddenNow;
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
}
