import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable
{
  public static int frameDelay = 90;
  public static GameCanvas canvas;
  public static Display display;
  public static int appState;
  public static Graphics screenGraphics;
  public static int keyStates;
  public static int pointerX;
  public static int pointerY;
  private static int[] keyCodes = new int[72];
  public static final int[] soundIds = new int[20];
  public static final Object[] soundPlayers = new Object[20];
  public static final int[] soundLoops = new int[20];
  public static int scrollX;
  public static int scrollY;
  public static int scrollSpeed;
  public static int[] colorTable;
  private static int startTime;
  private static int pauseTime;
  public static int gameState;
  public static int currentLevelId;
  public static int nextState;
  public static int spriteId;
  public static int spriteFrameCount;
  public static int spriteDirectionCount;
  public static int spriteFrameTicks;
  public static int boardColumns;
  public static int boardRows;
  public static Graphics bufferGraphics;
  public static boolean soundEnabled;
  public static final StringBuffer textBuffer;
  public static int menuSelection;
  public static int menuScroll;
  public static boolean vibrationEnabled;
  public static boolean demoMode;
  public static boolean musicEnabled;
  public static byte difficulty;
  public static byte levelCount;
  public static byte episodeCount;
  public static byte[] recordData;
  public static byte[] episodeFirstLevels;
  public static int[] episodeRequirements;
  public static int playerTeam;
  public static int selectedUnit;
  public static int timeRemaining;
  public static final byte[] typeArmor;
  public static final byte[] unitClasses;
  public static final byte[] typeSpeeds;
  public static final int[] typeSpriteIds;
  public static final int[] typeFrameCounts;
  public static final int[] typeDirectionCounts;
  public static final int[] typeFrameTicks;
  public static final byte[] teamPowers;
  public static final int[] unitHealth;
  public static final int[] unitMaxHealth;
  public static final int[] unitCooldowns;
  public static final int[] typeDirections;
  public static final int[] unitTargets;
  public static final byte[] unitTypes;
  public static final int[] unitPowers;
  public static final int[] unitChain;
  public static final int[] unitDirections;
  public static final int[] unitStates;
  public static final int[] unitFacingX;
  public static final int[] unitFacingY;
  public static final int[] unitStateTicks;
  public static final int[] unitAltitudes;
  public static final byte[] itemTypes;
  public static final int[] itemSprites;
  public static final int[] drawOrder;
  public static final int[] entityX;
  public static final int[] entityY;
  public static int aimOffsetX;
  public static int aimOffsetY;
  public static boolean levelOver;
  public static int hoverIndex;
  public static int enemiesDestroyed;
  public static int unitsLost;
  public static int pickupsCollected;
  public static String pickupsText;
  public static int pickupsRequired;
  public static boolean cheatMode;
  public static boolean sessionStarted;
  public static boolean textDirty;
  public static boolean menuDirty;
  public static boolean interruptResumed;
  public static boolean doubleSpeed;
  public static int[] pathBuffer;
  public static int messageX;
  public static int messageY;
  public static int messageWidth;
  public static int messageHeight;
  public static final int[] pathX;
  public static final int[] pathY;
  public static boolean upPressed;
  public static boolean downPressed;
  public static boolean firePressed;
  public static int pressX;
  public static int pressY;
  public static boolean resumePending;
  public static int viewLeft;
  public static int viewTop;
  public static int viewRight;
  public static int viewBottom;
  public static int scrollTargetX;
  public static int scrollTargetY;
  public static int scrollStepX;
  public static int scrollStepY;
  public static int shakeTicks;
  public static int shakeStrength;
  public static byte gameSpeed;
  public static int loadStep;
  public static int loadTotal;
  public static int loadProgress;
  public static final byte[] killScores;
  public static int score;
  public static char[] scoreChars;
  public static int displayedScore;
  public static int[] bestScores;
  public static int starRating;
  public static int threeStarScore;
  public static int twoStarScore;
  public static int oneStarScore;
  public static byte comboBonus;
  public static int comboTimer;
  public static int shownBestScore;
  public static String shownBestText;
  public static int lastScore;
  public static int strikeX;
  public static int strikeY;
  public static int strikeStartTick;
  public static boolean strikeBoosted;
  public static String strikesText;
  public static int strikesLeft;
  public static int strikesOverride;
  public static int gameTick;
  public static int frameCounter;
  public static boolean levelComplete;
  public static int currentLevel;
  public static int completedEpisodes;
  public static boolean levelAttempted;
  public static int lastPlayedLevel;
  public static int lastPlayedEpisode;
  public static int newlyUnlocked;
  public static boolean advancedLevel;
  public static boolean settingsDirty;
  public static boolean bonusUnlocked;
  public static String unlockMessage;
  public static int interruptState;
  public static final int strikeOffsetY;
  public static int boardLeft;
  public static int boardTop;
  public static int boardPixelWidth;
  public static int boardPixelHeight;
  public static int boardWorldWidth;
  public static int boardWorldHeight;
  public static boolean hideSelected;
  public static int dragX;
  public static int dragY;
  public static int idleCounter;
  public static boolean strikesDirty;
  public static int messageCounter;

  /**
   * Reformats scoreChars only when the value changes.
   */
  public static final void setCursorIndex(int value) {
    if (value != score) {
      score = value;
      formatNumber(scoreChars, value);
    }
  }

  public static final void applyCurrentEffect() {
    addScore(teamPowers[playerTeam] * 25);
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
      noteKillTime(gameTick);
      // killScores is indexed from level 1, so level must be at least 1.
      int points = killScores[level - 1];
      // Each combo point adds a quarter of the base. For example, base 50 with comboBonus 8 gives
      // 50 + 100 = 150, and at the cap of 16 a kill is worth five times its base.
      points += points * comboBonus / 4;
      addScore(points);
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
    if (canShowRating()) {
      int levelIndex = toLevelIndex(currentLevelId);
      int rating = getRating(levelIndex);
      drawItemText(row, 0, shownBestText, 0);
      drawRatingStars(rating, row);
    }
  }

  /**
   * Limits are stored as (value + 128) * 100, so a stored -28 means 10000 points. A score must
   * exceed a limit, not just reach it, and a best of 0 or 1 earns no star.
   */
  public static final int getRating(int levelIndex) {
    int best = bestScores[levelIndex];
    int twoStarLimit = (getTileValue(8, 0 + levelIndex, 0) + 128) * 100;
    int threeStarLimit = (getTileValue(8, 0 + levelIndex, 1) + 128) * 100;
    int rating = (best > threeStarLimit) ? 3 : ((best > twoStarLimit) ? 2 : ((best > 1) ? 1 : 0));
    return rating;
  }

  public static final void drawRatingStars(int rating, int row) {
    // The stars are centred on x = 83.
    int starY = (unpackHeight(687206301721L) >> 1) - 5;
    placeLabel(687206301721L, 0, 0 + (-row - 1) * 25);
    switch (rating) {
      case 1:
        drawGlyph(screenGraphics, 55, 83, starY);
        break;
      case 2:
        drawGlyph(screenGraphics, 55, 76, starY);
        drawGlyph(screenGraphics, 55, 90, starY);
        break;
      case 3:
        drawGlyph(screenGraphics, 55, 67, starY);
        drawGlyph(screenGraphics, 55, 83, starY);
        drawGlyph(screenGraphics, 55, 99, starY);
        break;
    }
    popRect();
  }

  public static final void setGoldCount(int value) {
    shownBestScore = value;
    shownBestText = getStringAt(25, shownBestScore == 0 ? "-" : intToString(shownBestScore), null, null, null, null);
  }

  public static final void drawTitleFrame() {
    drawDigits(1, screenGraphics, scoreChars, 0, 6, 173, 3, 10);
  }

  public final void renderIntro() {
    fillGrid(10, 10);
    if (isLastInWorld(lastPlayedLevel)) {
      drawStageBadge();
    }
    drawSelectionFrame(2252345285017658L, 23644692613169156L, 23644426325196804L, 0, 0, true, true, 1);
  }

  private static void drawStageBadge() {
    switch (starRating) {
      case 0:
        return;
      case 1:
        drawGlyph(screenGraphics, 54, 77, 92);
        return;
      case 2:
        drawGlyph(screenGraphics, 54, 62, 92);
        drawGlyph(screenGraphics, 54, 92, 92);
        return;
      case 3:
        drawGlyph(screenGraphics, 54, 43, 92);
        drawGlyph(screenGraphics, 54, 77, 92);
        drawGlyph(screenGraphics, 54, 111, 92);
        return;
    }
  }

  public static void drawHud() {
    drawIndicator(1, 20, 10);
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
    return (strikeStartTick == -1 && hasDemoKey() && strikesLeft > 0) ? true : false;
  }

  /**
   * At 14 ticks since the unit's state began, state flag 32 is cleared. Before that, the strike is
   * launched once after tick 7.
   */
  public static final void checkTimeout(int unit) {
    int elapsed;
    if ((elapsed = gameTick - unitStateTicks[unit]) >= 14) {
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
    strikeX = entityX[selectedUnit] + aimOffsetX * 20;
    strikeY = entityY[selectedUnit] + aimOffsetY * 20;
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
      byte type = unitTypes[unit];
      if (unitTargets[unit] != -1 || type == playerTeam || hasStateFlag(unit, 8)) {
        continue;
      }
      if (isNearTarget(x, y, entityX[unit], entityY[unit], rangeSquared)) {
        // A class 3 unit first gets only type flag 16384; a later hit, or any hit in mode 2, sends
        // it toward the point.
        if (unitClasses[type] == 3) {
          if (!hasUnitFlag(type, 16384) && mode != 2) {
            setTargetTile2(type, 16384, true, false);
          } else {
            issueMoveOrder(unit, x, y, true);
          }
        } else {
          issueMoveOrder(unit, x, y, true);
        }
      }
    }
  }

  public static final void drawSelectionLabel() {
    drawGlyph(screenGraphics, 7, 10, 8);
    measureText(1, strikesText, 19, 3, 6);
  }

  public static final void drawRightLabelText() {
    drawGlyph(screenGraphics, 53, 56, 8);
    measureText(1, pickupsText, 65, 3, 6);
  }

  public static final void drawCursorTrail(Graphics graphics, int cameraX, int cameraY) {
    if (strikeStartTick == -1) {
      return;
    }
    int unit;
    // -128 marks that no unit is selected.
    if ((unit = selectedUnit) == -128) {
      return;
    }
    int startX = entityX[unit] + unitFacingX[unit] * 4;
    int startY = entityY[unit] + unitFacingY[unit] * 4 + strikeOffsetY;
    int elapsed;
    // Flight lasts 8 ticks, and the angle passed to sinMul runs from 0 to 224 over them.
    if ((elapsed = gameTick - strikeStartTick) < 8) {
      // the shot follows an arc from the selected unit to the strike point
      int lift = -sinMul(elapsed * 256 / 8, 49152);
      int worldX = interpolateY(startX, strikeX, elapsed, 8);
      int worldY = lift + interpolateY(startY, strikeY, elapsed, 8);
      int screenX = toGridX(worldX) - cameraX;
      int screenY = toGridX(worldY) - cameraY - 9;
      setColor2(graphics, 0);
      drawCursor(graphics, screenX - 1, screenY - 1, 3, 3);
    } else {
      // On landing, the strike resolves at the aimed point, using mode 1 if boosted. The strike
      // state is then cleared so a new one may start.
      selectTarget(strikeX, strikeY, false);
      playEffectTwelve();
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
        setTileAt((byte)8, tileCenter(tileX), tileCenter(tileY));
        setPageLevel(3);
        setTile(tileX, tileY, (byte)49, true);
      } else if (tile == 42) {
        setTileAt((byte)8, tileCenter(tileX), tileCenter(tileY));
        addScore(25);
        updateStatusText(pickupsCollected + 1);
        setTile(tileX, tileY, (byte)0, true);
        removeQueuedTask(tileCenter(tileX), tileCenter(tileY), (byte)3);
      }
      // The effect is skipped once pickupsCollected equals pickupsRequired.
      if (pickupsCollected != pickupsRequired) {
        playEffectEighteen();
      }
    }
  }

  public final void tickMenu() {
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
    if (!interruptResumed && interruptState != -1) {
      resumePending = false;
      setState(74);
      return;
    }
    // gameTick advances only once elapsedTicks() exceeds 200, while frameCounter counts every
    // update.
    if (elapsedTicks() > 200) {
      gameTick++;
    }
    frameCounter++;
    int unit = selectedUnit;
    // Level 10 also ends when its time runs out.
    if (pickupsRequired == pickupsCollected || currentLevel == 10 && timeRemaining <= 0) {
      endLevel();
    }
    // levelOver is checked again after endLevel and after the path update, since either may end
    // the level mid-frame.
    if (levelOver) {
      return;
    }
    updateSteering();
    refreshLinks(false);
    updatePaths();
    if (levelOver) {
      return;
    }
    centerOnUnit(unit);
    tickCounter();
    finishTick();
  }

  public static boolean isBoostActive() {
    return (newlyUnlocked != 0) ? true : false;
  }

  public static void loadCurrentLevel() {
    int levelIndex = toLevelIndex(currentLevelId);
    currentLevel = episodeFirstLevels[levelIndex];
  }

  public final void clearCountersAll() {
    clearCounterA();
    playNextSound();
  }

  public static void resetAllPending() {
    dragX = -1;
    dragY = -1;
    pushAnchor();
    playIntroSound();
  }

  public static void resetHudOnly() {
    pushAnchor();
    playIntroSound();
  }

  public static void clearCounterA() {
    idleCounter = 0;
  }

  public static void clearCounterB() {
    messageCounter = 0;
  }

  public static void markDirty2() {
    settingsDirty = true;
  }

  public static void resetTimer() {
    pushAnchor();
    resumeGame(1000);
  }

  public static boolean isLocked() {
    return false;
  }

  public static boolean isFinished() {
    return levelComplete;
  }

  public final void refreshScore() {
    pushAnchor();
    playIntroSound();
    int levelIndex = toLevelIndex(currentLevelId);
    setGoldCount(bestScores[levelIndex]);
  }

  public static void resetSession() {
    sessionStarted = false;
    levelComplete = false;
    currentLevel = 0;
    completedEpisodes = 0;
    currentLevelId = 0;
  }

  public static void advanceMode() {
    // Returns to the first level of the current episode.
    currentLevel = episodeFirstLevels[levelIndexOf(currentLevel)];
    currentLevelId = identityLevel(levelIndexOf(currentLevel));
  }

  public static void buildStatusText() {
    String title = getString(30);
    textBuffer.setLength(0);
    textBuffer.append(title);
    textBuffer.append('|');
    for (int i = 0; i < episodeCount; i++) {
      // Appends string 131 + i for each newly unlocked episode i, separated by '|'.
      if ((newlyUnlocked & 1 << i) != 0) {
        textBuffer.append(getString(131 + i));
        textBuffer.append('|');
      }
    }
    unlockMessage = textBuffer.toString();
  }

  /**
   * Records the finished level, moves currentLevel to the next one and, at the end of a world,
   * sets starRating.
   */
  public static void selectNextItem() {
    levelAttempted = true;
    lastPlayedLevel = currentLevel;
    lastPlayedEpisode = levelIndexOf(lastPlayedLevel);
    levelComplete = true;
    newlyUnlocked = 0;
    if (isLastInWorld(lastPlayedLevel)) {
      recordScore(lastPlayedEpisode);
      int unlockedBefore = 0;
      {
        int i = episodeCount;
        while (--i >= 0) {
          if (!isItemAvailable(i)) {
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
      int episode = levelIndexOf(lastPlayedLevel);
      completedEpisodes |= 1 << episode;
      int unlockedAfter = 0;
      {
        int i = episodeCount;
        while (--i >= 0) {
          if (!isItemAvailable(i)) {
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
        if (!isItemAvailable(k) && !isFlagSet(k)) {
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
      lastScore = score;
    }
    currentLevelId = levelOrderOf(currentLevel);
    advancedLevel = true;
    // Stars are awarded only when the level just played is the last of its world; otherwise
    // starRating keeps its previous value.
    if (isLastInWorld(lastPlayedLevel)) {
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

  public static void reloadCurrentItem() {
    currentLevelId = levelOrderOf(currentLevel);
    advancedLevel = false;
  }

  public static boolean hasPendingKey() {
    return false;
  }

  public static boolean isReady() {
    return advancedLevel;
  }

  /**
   * True after the last level of episode 14 when bonusUnlocked was not set.
   */
  public static boolean isPaused2() {
    return (isLastInWorld(lastPlayedLevel) && lastPlayedEpisode == 14 && !bonusUnlocked) ? true : false;
  }

  public static boolean wasStarted() {
    return levelAttempted;
  }

  public static boolean isCurrentUnlocked() {
    int levelIndex = toLevelIndex(currentLevelId);
    return isItemAvailable(levelIndex);
  }

  /**
   * Returns true while the episode is still locked and false once its requirement is met;
   * selectNextItem counts a false result as unlocked. In demo mode every episode above 1 stays
   * locked.
   */
  public static final boolean isItemAvailable(int episode) {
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

  public static final boolean isFlagSet(int episode) {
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
    if ((width = boardColumns * 18) < 174) {
      boardLeft = 1 + (174 - width) / 2;
      boardPixelWidth = width;
    } else {
      boardLeft = 1;
      boardPixelWidth = 174;
    }
    int height;
    if ((height = boardRows * 18) < 181) {
      boardTop = 17 + (181 - height) / 2;
      boardPixelHeight = height;
    } else {
      boardTop = 17;
      boardPixelHeight = 181;
    }
    boardWorldWidth = toScreenX(boardPixelWidth);
    boardWorldHeight = toScreenX(boardPixelHeight);
  }

  /**
   * drawOrder holds 24 slots, walked from the last down. Entries below 16 are units, and the rest
   * are items at index entry - 16. A target of -128 marks an empty unit slot.
   */
  public static final void drawUnits(int cameraX, int cameraY) {
    Graphics graphics = screenGraphics;
    clearFrame();
    int slot = 24;
    while (--slot >= 0) {
      int entity;
      if ((entity = drawOrder[slot]) < 16) {
        int target;
        if ((target = unitTargets[entity]) == -128) {
          continue;
        }
        if (hideSelected && entity == selectedUnit) {
          continue;
        }
        byte type = unitTypes[entity];
        byte unitClass = unitClasses[type];
        boolean friendlyBeam = hasUnitFlag(type, 2);
        boolean hostileBeam = hasUnitFlag(type, 1);
        int worldX = entityX[entity];
        int worldY = entityY[entity];
        int offsetY = 0;
        int screenX = toGridX(worldX) - cameraX;
        int screenY = toGridX(worldY) - cameraY;
        boolean damaged = hasStateFlag(entity, 2);
        boolean destroyed = hasStateFlag(entity, 8);
        int stateTicks = gameTick - unitStateTicks[entity];
        drawGlyph(graphics, 9, screenX, screenY + offsetY);
        drawUnitState(type, entity, stateTicks, damaged, destroyed, hasStateFlag(entity, 1) && !hasUnitFlag(type, 32));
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
          int direction = hasUnitFlag(type, 1) && unitClass == 1 ? typeDirections[type] : unitDirections[entity];
          // Frames are grouped by direction. For example, 16 frames over 8 directions give 2 per
          // direction, and frame = animation step + 2 * sector.
          int framesPerDirection = frameCount / directionCount;
          int frame = stateTicks / frameTicks % framesPerDirection + framesPerDirection * scaleOffset(directionCount, direction);
          int spriteY = screenY + offsetY - toGridX(unitAltitudes[entity]);
          drawSpriteFrame(graphics, sprite, screenX, spriteY, frame);
          if (hasUnitFlag(type, 32)) {
            // electric arc drawn around the unit
            seedRandom(worldX * worldY + gameTick);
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
              setColor2(graphics, 64511);
              drawLine(graphics, lastX, lastY, nextX, nextY);
              setColor2(graphics, 16777215);
              drawLine(graphics, lastX - 1, lastY, nextX - 1, nextY);
              lastX = nextX;
              lastY = nextY;
              angle += 32;
            }
            int sparks = 4;
            setColor2(graphics, blendColors(16777215, 64511, nextRandom() & 255));
            while (--sparks >= 0) {
              int sparkAngle = nextRandom();
              int sparkX = cosMul(sparkAngle, boltWidth >> 1);
              int sparkY = sinMul(sparkAngle, boltHeight >> 1);
              drawLine(graphics, screenX + sparkX, spriteY - 7 + sparkY, screenX + (sparkX - 1 + nextRandom() % 3), spriteY - 7 + (sparkY - 1 + nextRandom() % 3));
            }
          }
        }
        if (!destroyed && !effectsDisabled()) {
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
              drawGlyph(graphics, sprite, screenX, screenY);
              if (itemTypes[item] == 4 && gameTick % 8 < 4) {
                drawSpriteFrame(graphics, -1, screenX, screenY, 0);
              }
            } else {
              drawSpriteFrame(graphics, sprite, screenX, screenY, gameTick / 2);
            }
          } else if (itemType >= 1 && itemType <= 3) {
            int phase = gameTick % 12;
            setColor2(graphics, 65535);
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
   * 30 gives sector 0 and 40 gives sector 1.
   */
  public static final int scaleOffset(int count, int direction) {
    return ((direction += 32) * count) / 512;
  }

  /**
   * Draws a beam between the target and a unit reached by a random number of hops along unitChain
   * from the selected unit. Outgoing beams are skipped when the unit already has at least the
   * team's power.
   */
  public static final void drawTrail(Graphics graphics, int cameraX, int cameraY, int targetX, int targetY, int unitIndex, boolean outgoing, boolean incoming) {
    if (playerTeam == -128 || effectsDisabled()) {
      return;
    }
    byte power = teamPowers[playerTeam];
    if (outgoing && unitPowers[unitIndex] >= power) {
      return;
    }
    int source = selectedUnit;
    int hops = randomMod(power);
    while (--hops >= 0) {
      source = unitChain[source];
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
      // bufferGraphics has its clip replaced, while other graphics have it intersected;
      // restoreClip undoes both.
      if (graphics == bufferGraphics) {
        setClip(graphics, pulseX - 3, pulseY - 3, 7, 7);
      } else {
        clipRect(graphics, pulseX - 3, pulseY - 3, 7, 7);
      }
      setColor2(graphics, 39423);
      drawLine(graphics, targetX - 1, endY, sourceX - 1, sourceY);
      drawLine(graphics, targetX, endY - 1, sourceX, sourceY - 1);
      drawLine(graphics, targetX + 2, endY, sourceX + 2, sourceY);
      drawLine(graphics, targetX, endY + 2, sourceX, sourceY + 2);
      setColor2(graphics, 52479);
      drawLine(graphics, targetX, endY, sourceX, sourceY);
      drawLine(graphics, targetX + 1, endY, sourceX + 1, sourceY);
      setColor2(graphics, 16777215);
      drawLine(graphics, targetX, endY + 1, sourceX, sourceY + 1);
    } else if (incoming) {
      int pulseX = targetX + (step + 1) * (sourceX - targetX) / 7;
      int pulseY = endY + (step + 1) * (sourceY - endY) / 7;
      if (graphics == bufferGraphics) {
        setClip(graphics, pulseX - 3, pulseY - 3, 7, 7);
      } else {
        clipRect(graphics, pulseX - 3, pulseY - 3, 7, 7);
      }
      setColor2(graphics, 16729156);
      drawLine(graphics, targetX - 1, endY, sourceX - 1, sourceY);
      drawLine(graphics, targetX, endY - 1, sourceX, sourceY - 1);
      drawLine(graphics, targetX + 2, endY, sourceX + 2, sourceY);
      drawLine(graphics, targetX, endY + 2, sourceX, sourceY + 2);
      setColor2(graphics, 16746632);
      drawLine(graphics, targetX, endY, sourceX, sourceY);
      setColor2(graphics, 16772846);
      drawLine(graphics, targetX, endY + 1, sourceX, sourceY + 1);
    }
    restoreClip(graphics);
    updateAnimation();
  }

}
