import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet
  implements PlayerListener, Runnable
{
  public static int speed = 90;
  public static MainCanvas canvas;
  public static Display display;
  public static AppTHQswcw midlet;
  public static final Object lock = new Object();
  public static int frame;
  public static Graphics graphics;
  public static int clipDepth;
  public static int baseX;
  public static int baseY;
  private static int[] keyMap = new int[72];
  public static final int[] resourceIds = new int[20];
  public static final Object[] resources = new Object[20];
  public static final int[] resourceSizes = new int[20];
  public static int[] intTable;
  public static int scrollY;
  public static int scrollX;
  public static String statusText;
  public static int moveBaseX;
  public static int moveBaseY;
  public static int moveDX;
  public static int moveDY;
  public static int lastMoveDX;
  public static int lastMoveDY;
  public static int pendingState;
  public static int loadStep;
  public static byte[] cellStates;
  public static final int configWidth;
  public static final int configHeight;
  public static final int configDepth;
  public static boolean allUnlocked;
  public static boolean soundEnabled;
  public static boolean vibrationEnabled;
  public static byte firstLevel;
  public static byte lastLevel;
  public static byte levelStage;
  public static byte chapterCount;
  public static byte[] unitTypes;
  public static byte[] bonusTable;
  public static int activeKind;
  public static int playerIndex;
  public static final byte[] fontWidths;
  public static final byte[] fontData;
  public static final byte[] unitHeads;
  public static final int[] unitHomeX;
  public static final int[] unitHomeY;
  public static final int[] unitGoalX;
  public static final int[] unitGoalY;
  public static final byte[] fontData2;
  public static final int[] levelStars;
  public static final int[] levelOrder;
  public static final int[] levelLocks;
  public static final int[] rowStates;
  public static final byte[] levelFlags;
  public static final int[] levelExtra;
  public static final int[] levelMeta;
  public static final int[] linkDelays;
  public static final int[] linkTargets;
  public static final int[] spawnXs;
  public static final int[] spawnYs;
  public static final int[] posX;
  public static final int[] posY;
  public static int recoilX;
  public static int recoilY;
  public static int dialogCode;
  public static int[] tileWeights;
  public static int lastBlockedAngle;
  public static int avoidX;
  public static int avoidY;
  public static int hazardX;
  public static int hazardY;
  public static int cooldownStart;
  public static int healthNow;
  public static boolean boardReady;
  public static int pathIndex;
  public static boolean paused;
  public static boolean loaded;
  public static int noticeLevel;
  public static int noticeTimer;
  public static int healthMax;
  public static int bonusCount;
  public static String levelName;
  public static int levelId;
  public static boolean cheatsEnabled;
  public static boolean dirty;
  public static boolean cheatFlagA;
  public static boolean cheatFlagB;
  public static boolean autoPlace;
  public static boolean cheatFlagC;
  public static boolean hasSound;
  public static byte pressedKey;
  public static boolean alternate;
  public static byte[] effectKinds;
  public static int[] effectStarts;
  public static int[] effectXs;
  public static int[] effectYs;
  public static int[] effectParams;
  public static int[] effectTimes;
  public static int wave;
  public static int currentKeys;
  public static int previousKeys;
  public static int keyHoldStart;
  public static boolean pathBlockedAhead;
  public static boolean pathBlockedSide;
  public static boolean moveFailed;
  public static int targetX;
  public static int targetY;
  public static boolean fastMode;
  public static int cameraX;
  public static int cameraY;
  public static int shotDirX;
  public static int shotDirY;
  public static int stunStart;
  public static int frameCounter;
  public static int effectClock;
  public static int levelNumber;
  public static int bestScore;
  public static int currentItem;
  public static int wakeRange;
  public static int activeRange;
  public static boolean playerHidden;

  public static final void storeLinkDelay(int kind, int linkIndex, int delay)
  {
    linkDelays[linkIndex] = delay;
    linkTargets[linkIndex] = frameCounter;
    setSpriteOffset(kind, linkIndex, delay);
  }

  public static final void setSpriteOffset(int kind, int linkIndex, int delay)
  {
    // Under state flag 2 the step scale is 4915, half of 9830, whatever the kind. Otherwise kind 0
    // uses 9830, kind 1 uses 4096 and any other kind uses 6144.
    int scale = hasStateFlag(linkIndex, 2) ? 4915 : kind == 0 ? 9830 : kind == 1 ? 4096 : 6144;

    int cosVal = cosMul(delay, scale);
    int sinVal = sinMul(delay, scale);

    spawnXs[linkIndex] = cosVal;
    spawnYs[linkIndex] = sinVal;
    // For the player under flag 2, recoil keeps the full 9830 scale, so it stays as large as an
    // unslowed step.
    if (linkIndex == playerIndex)
      if (scale == 4915)
      {
        recoilX = cosMul(delay, 9830);
        recoilY = sinMul(delay, 9830);
      }
      else {
        recoilX = cosVal;
        recoilY = sinVal;
      }
  }

  // Looks for a unit of a row in state 2 that is near the player and may fire at it.
  public static final void scanForTarget()
  {
    int found = -1; int foundRow = -1;
    int player = playerIndex;
    int px = posX[player]; int py = posY[player];
    int tileX = toTileX(px); int tileY = toTileX(py);

    int row = 16;

    // Rows run from 15 down to 0. Every row has flag 2 cleared on each pass, so at most the found
    // row ends up with it set again.
    while (--row >= 0) {
      setTargetTile2(row, 2, false, false);
      // Once a unit is found, the remaining rows are only cleared and not searched.
      if ((found != -1) || (fontWidths[row] != 2)) continue;

      for (int unit = unitHeads[row]; unit != -1; unit = levelExtra[unit]) {
        int ux = posX[unit]; int uy = posY[unit];

        if ((hasStateFlag(unit, 8)) || (!isWithinRadius(px, py, ux, uy, 245760)) || (!isInCone(avoidX, avoidY, px, py, ux, uy, 4096)) || (isInCone(hazardX, hazardY, px, py, ux, uy, 4096))) continue;
        scanLine(unit, tileX, tileY);
        if (pathBlockedSide) continue;
        found = unit; foundRow = row; break;
      }

    }

    if (found != -1) {
      // The first frame with a target only starts the cooldown, so an order is issued on a later
      // frame at the earliest.
      if (cooldownStart == -1)
        cooldownStart = frameCounter;
      else if (fontData[foundRow] != 3) {
        int delay = tileWeights[(fontData[levelFlags[found]] - 1)];
        // A blocked line ahead multiplies the wait. It is times 4 if the unit has flag 4, else
        // times 2 if the player has it. A weight of 10 becomes 40 or 20.
        if (pathBlockedAhead)
          if (hasStateFlag(found, 4))
            delay <<= 2;
          else if (hasStateFlag(player, 4)) {
            delay <<= 1;
          }

        if (frameCounter - cooldownStart >= delay) {
          issueMoveOrder(found, posX[player], posY[player], false);
          cooldownStart = frameCounter;
        }
      }

      setTargetTile2(foundRow, 2, true, false);
    } else {
      // Losing the target resets the cooldown, so the next sighting waits again from the start.
      cooldownStart = -1;
    }
  }

  public static final void updateRespawn()
  {
    // Health rises by 2 per call while no unit holds the player. Otherwise it falls by pathIndex *
    // dialogCode / 2, for example 3 * 4 / 2 = 6. Both results are clamped to 0..healthMax.
    if (pathIndex == 0)
      healthNow = clamp(healthNow + 2, 0, healthMax);
    else {
      healthNow = clamp(healthNow - pathIndex * dialogCode / 2, 0, healthMax);
    }
    if (healthNow != 0)
      return;
    // Only the first unit with flag 16 gets the order. The loop ends after it whether or not
    // health is refilled.
    for (int unit = levelStars[activeKind]; unit != -1; unit = levelMeta[unit]) {
      if (hasStateFlag(unit, 16)) {
        issueMoveOrder(unit, targetX, targetY, false);

        // Health is refilled only when fontData2[activeKind] is above 1.
        if (fontData2[activeKind] > 1) healthNow = healthMax; break;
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
    String p = midlet.getAppProperty("Enable-Cheats");
    // Only the exact text TRUE turns cheats on, case-sensitive, after trimming spaces.
    cheatsEnabled = (p != null) && ("TRUE".equals(p.trim()));
    pressedKey = -1;
  }

  public static void applyCheatCode(int code){
	if(cheatsEnabled){
		code = 9831;
	}
	if( cheatsEnabled ) {
		boolean changed = true;
		int sid = stateId();

		switch( code ) {
		case 30761:
			break;

		case 9830:
				pressedKey = 4;
			break;
		case 34404:
			if (!allUnlocked) {
				bestScore = -268435457;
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
				moveUnitAlongPath(activeKind);
			}
			break;
		case 29300:
			pressedKey = -1;
			break;
			
		case 8802:
			break;
			
		case 29494:
			autoPlace = true;

			break;
		case 26166:
			autoPlace = false;
			break;
			
		case 13410:
		if (!allUnlocked && sid == 40) {
			bestScore = -268435457;
			// currentItem is set one below the chosen level number.
			levelNumber = ((14 == chapterCount - 1) ? lastLevel - 1
					: (bonusTable[15] - 1));
			currentItem = (levelNumber - 1);
			setPendingKey(70);
		}
		break;
		case 29219:
			if( sid == 40  ) {
				// This loop ends only when cheatFlagC is set or fontData2[activeKind] drops to 1
				// or less.
				while( (!cheatFlagC) && (fontData2[activeKind] > 1) ) {
					unlinkUnit( levelStars[activeKind] );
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
				loadLevelData(levelNumber);
				markDirty(true);
			}
			break;

		case 18022:
			cheatFlagC = true;
			break;

		case 13158:
			cheatFlagC = true;
			hasSound = true;
			break;

		case 13155:
			cheatFlagC = false;
			hasSound = false;
			break;
		case 26232:
			cheatFlagC = false;
			break;

		case 14118:
			alternate = !alternate;
			break;

		case 34662:
			pressedKey = 0;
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
		if (!allUnlocked && ((code >= 489217) && (code <= 489237))
				&& (sid == 40)) {
			// Code 489234 has low byte 0x12, which gives index 1 * 10 + 2 - 1 = 11. The range
			// covers indexes 0 to 14.
			byte groupIndex = (byte) (((code & 255) / 16) * 10
					+ ((code & 255) % 16) - 1);
			levelNumber = bonusTable[groupIndex];

			setPendingKey(70);
			changed = true;
		}

		// dirty is only ever set here, never cleared. Unknown codes leave it unchanged.
		dirty |= changed;
	}
}

  public static final int spawnShotEffect(int x, int y, boolean strong)
  {
    // A weak shot gets a quarter of the recoil. A strong one gets all of it and sets bit 30 of the
    // effect parameter.
    shotDirX = recoilX / (strong ? 1 : 4);
    shotDirY = recoilY / (strong ? 1 : 4);
    return spawnEffect((byte) 0, x, y, strong ? 1073741824 : 0, timerValue());
  }

  public static final void spawnSparkEffect(int x, int y, int value, boolean flag)
  {
    // The parameter packs value above a flag bit, so value 5 with flag true gives 11.
    spawnEffect((byte) 1, x, y, value << 1 | (flag ? 1 : 0), effectClock);
  }

  public static final void queueEffect(byte kind, int x, int y)
  {
    spawnEffect(kind, x, y, 0, timerValue());
  }

  public static final void setSeed(int seed) {
    wave = seed;
  }

  public static final int nextRandom() {
    // Overflow wraps as int arithmetic. The mask keeps the result in 0..2147483647.
    wave = wave + 845421 ^ 0xdeece66d;
    return wave * -554899859 + 11 & 0x7fffffff;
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
    effectXs[slot] = x;
    effectYs[slot] = y;
    effectParams[slot] = param;
    effectTimes[slot] = time;
    // The start is stored in frameCounter * 90 units, the same clock drawEffects compares against.
    effectStarts[slot] = frameCounter * 90;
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
        cellStates[effectParams[slot]] &= 0x7f;
        break;
      default:
        break;
    }
    effectKinds[slot] = -1;
  }

  public static final void drawEffects(Graphics graphics, int camX, int camY, int layer)
  {
    int now = frameCounter * 90;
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
    int sx = toScreen(effectXs[slot]) - camX;
    int sy = toScreen(effectYs[slot]) - camY;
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
    if (!loaded) {
      return false;
    }
    return true;
  }

  public static final boolean isUnitStalled(int unit)
  {
    return isStalled();
  }

  public static final void readPlayerInput(int unit, int x, int y)
  {
    int keys = readKeys(false);
    previousKeys = currentKeys;
    currentKeys = keys;
    moveBaseX = x;
    moveBaseY = y;
    moveDX = 0;
    moveDY = 0;
    if (keys == 0) {
      // Push is applied only when no key is held.
      applyPush(x, y);
    }
    // Key bit 1 moves a full step forward and wins over bit 4, which backs off by half a step.
    if ((keys & 1) != 0) {
      moveDX += spawnXs[unit];
      moveDY += spawnYs[unit];
      // The hold time starts only on the frame the key goes down.
      if ((previousKeys & 1) == 0) {
        keyHoldStart = frameCounter;
      }
    } else if ((keys & 4) != 0) {
      moveDX -= spawnXs[unit] / 2;
      moveDY -= spawnYs[unit] / 2;
    }
    lastMoveDX = moveDX;
    lastMoveDY = moveDY;
  }

  public static final void updateUnits(boolean force) {
    boardReady = false;
    pathIndex = 0;

    for (int i = 0; i < 16; i++) {
      byte kind;
      // Rows whose kind is -128 are skipped.
      if ((kind = fontWidths[i]) == -128) continue;

      // levelLocks holds the angle from the row's last position toward the player.
      levelLocks[i] = angleBetween(posX[playerIndex] - unitGoalX[i], posY[playerIndex] - unitGoalY[i]);

      if (kind == 0) {
        if (isLoaded()) {
          setStateFlag(playerIndex, 1, false, true);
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
      if ((fontWidths[i] != -128) && (!hasUnitFlag(i, 32)) && ((target = unitHeads[i]) != -2))
      {
        levelOrder[i] = linkDelays[target];
      }
    }
  }

  public static final void stepPlayer(int row)
  {
    int player;
    if (hasStateFlag(player = playerIndex, 8)) {
      return;
    }
    int startX = posX[player];
    int startY = posY[player];
    // result starts at 1, so a frame without movement never counts as failed.
    int result = 1;
    // A stunned player skips input, flags and camera for this frame.
    if (hasStateFlag(player, 32)) {
      updateStunnedPlayer(player);
      return;
    }
    if (isUnitStalled(player)) {
      setStateFlag(player, 32, true, true);
    } else {
      readPlayerInput(player, startX, startY);
      if (moveDX != 0 || moveDY != 0) {
        if ((result = tryMove((byte) 0, player, hasStateFlag(player, 256))) < 0) {
          lastBlockedAngle = linkDelays[playerIndex];
        }
        moveUnitTo(row, player, moveBaseX + moveDX, moveBaseY + moveDY);
      }
    }
    int endX = posX[player];
    int endY = posY[player];
    boolean moved = endX != startX || endY != startY;
    setStateFlag(player, 1, moved, true);
    // moveFailed is set only when tryMove returned -2.
    moveFailed = result == -2;
    updateFacing(player, moved);
    updateCamera(endX, endY);
  }

  // A stunned unit spins until its stun time has run out.
  public static final boolean spinIfStunned(int row, int unit, int kind)
  {
    if (hasUnitFlag(row, 32)) {
      // Each call turns the unit by 64 of 512, a full turn every 8 calls. After 200 frames the
      // angle saved in levelOrder is restored.
      storeLinkDelay(kind, unit, (linkDelays[unit] + 64) % 512);
      if (frameCounter - stunStart > 200) {
        storeLinkDelay(kind, unit, levelOrder[row]);
        setTargetTile2(row, 32, false, true);
      }
      return true;
    }
    return false;
  }

  public static final void stepUnit(int row, boolean chase, int weight, boolean idleOnly)
  {
    byte unit;
    if (hasStateFlag(unit = unitHeads[row], 8)) {
      return;
    }
    if (spinIfStunned(row, unit, 1)) {
      return;
    }
    int ux = posX[unit];
    int uy = posY[unit];
    moveBaseX = ux;
    moveBaseY = uy;
    moveDX = 0;
    moveDY = 0;
    int tileX = toTileX(ux);
    int tileY = toTileX(uy);
    // A row that is neither within activeRange of the camera nor visible is deactivated and not
    // moved.
    if (!isWithinRadius(cameraX, cameraY, ux, uy, activeRange) && !isVisible(ux, uy)) {
      deactivateRow(row);
      return;
    }
    if (idleOnly) {
      return;
    }
    int px = posX[playerIndex];
    int py = posY[playerIndex];
    // Beyond 491520 the unit only turns toward the player.
    if (!isWithinRadius(px, py, ux, uy, 491520)) {
      storeLinkDelay(1, unit, levelLocks[row]);
      return;
    }
    boolean holding = false;
    boolean near = isWithinRadius(px, py, ux, uy, 245760) && !playerHidden;
    if (near) {
      if (!boardReady) {
        for (int other = levelStars[activeKind]; other != -1; other = levelMeta[other]) {
          if (!hasStateFlag(other, 8)) {
            setStateFlag(other, 16, false, false);
            if (!boardReady) {
              scanLine(other, tileX, tileY);
              if (!pathBlockedSide && (!pathBlockedAhead || hasStateFlag(other, 1) || !hasStateFlag(other, 4))) {
                boardReady = true;
                setStateFlag(other, 16, true, false);
                targetX = ux;
                targetY = uy;
              }
            }
          }
        }
      }
      if (boardReady) {
        // pathIndex collects fontData2[row] * weight for every holding row, and updateRespawn
        // drains health by it.
        pathIndex += fontData2[row] * weight;
        holding = true;
      }
    }
    setTargetTile2(row, 1, holding, false);
    setTargetTile2(row, 16, holding, true);
    if (near && isWithinRadius(px, py, ux, uy, 147456)) {
      // Too close: turn away from the player.
      storeLinkDelay(1, unit, (levelLocks[row] + 256) % 512);
    } else if (hasUnitFlag(row, 128)) {
      // Every 25 frames the heading switches between the row's home and the player.
      storeLinkDelay(1, unit, frameCounter % 50 < 25 ? angleBetween(unitHomeX[row] - posX[unit], unitHomeY[row] - posY[unit]) : levelLocks[row]);
    } else {
      // Mid range means farther than 196608 but within 344064 of the player.
      boolean midRange = near && !isWithinRadius(px, py, ux, uy, 196608) && isWithinRadius(px, py, ux, uy, 344064);
      boolean clearShot = false;
      if (midRange) {
        scanLine(playerIndex, tileX, tileY);
        if (!pathBlockedSide && !pathBlockedAhead) {
          clearShot = true;
        }
      }
      if (hasUnitFlag(row, 4)) {
        if (clearShot) {
          setTargetTile2(row, 4, false, false);
        } else {
          if (avoidObstacle(row, unit, ux, uy)) {
            return;
          }
          if ((!hasStateFlag(unit, 1) || frameCounter % 200 == 0) && !planDetour(row, 2, false, false)) {
            storeLinkDelay(1, unit, levelLocks[row]);
            setTargetTile2(row, 4, false, false);
          }
        }
      } else if (clearShot) {
        if (near && isWithinRadius(px, py, ux, uy, 98304)) {
          if (frameCounter - linkTargets[unit] > 5) {
            // The heading sweeps once around every 50 frames. Frame 25 gives 256.
            storeLinkDelay(1, unit, frameCounter % 50 * 512 / 50);
          }
        } else if (midRange) {
          storeLinkDelay(1, unit, levelLocks[row]);
        }
      } else {
        if (planDetour(row, 2, false, false)) {
          setTargetTile2(row, 4, true, false);
        } else {
          storeLinkDelay(1, unit, levelLocks[row]);
          setTargetTile2(row, 4, false, false);
        }
      }
    }
    applyPush(ux, uy);
    // A holding unit that does not chase drops its own step and keeps only the push.
    moveDX += holding && !chase ? 0 : spawnXs[unit];
    moveDY += holding && !chase ? 0 : spawnYs[unit];
    if (moveDX != 0 || moveDY != 0) {
      prepareMove(unit);
      tryMove((byte) 1, unit, false);
      moveUnitTo(row, unit, moveBaseX + moveDX, moveBaseY + moveDY);
    }
    int nx = posX[unit];
    int ny = posY[unit];
    setStateFlag(unit, 1, nx != ux || ny != uy, true);
    // The final position becomes the row's goal, which the next updateUnits measures from.
    unitGoalX[row] = nx;
    unitGoalY[row] = ny;
  }

  public static final void activateIfVisible(int row)
  {
    int x = unitGoalX[row];
    int y = unitGoalY[row];
    if (isWithinRadius(cameraX, cameraY, x, y, wakeRange)) {
      activateRow(row, x, y);
    }
  }

  public static final void updateRows()
  {
    int row = 16;
    // Pausing stops the remaining rows of this pass, not just one.
    while (--row >= 0 && !paused) {
      if (rowStates[row] == -128) {
        continue;
      }
      byte unit = levelFlags[row];
      byte head = unitHeads[unit];
      processRow(fontData[unit], unit, head, row);
    }
  }
}
