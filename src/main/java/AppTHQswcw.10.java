import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable {
    public static int frameDelay = 90;
    public static GameCanvas canvas;
    public static Display display;
    public static int gameState;
    public static Graphics graphics;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKeyCode;
    private static int[] workBuffer = new int[72];
    public static final int[] resourceIds = new int[20];
    public static final Object[] resources = new Object[20];
    public static final int[] resourceSizes = new int[20];
    public static final int[] sineTable = new int[513];
    public static int[] pixelBuffer;
    public static final byte[] readBuffer;
    public static DataInputStream input;
    public static int loadStep;
    public static String statusText;
    public static int[] intBuffer;
    public static int difficulty;
    public static int controlMode;
    public static int frameCount;
    public static volatile int pendingKey;
    public static volatile boolean paused;
    public static boolean running;
    public static int workX;
    public static int workY;
    public static int moveX;
    public static int moveY;
    public static int steerX;
    public static int steerY;
    public static int targetX;
    public static int targetY;
    public static int levelIndex;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapTiles;
    public static StringBuffer textBuffer;
    public static int textLength;
    public static boolean musicEnabled;
    public static byte language;
    public static byte[] floorLayer;
    public static byte[] wallLayer;
    public static byte[] objectLayer;
    public static byte[] tileFlags;
    public static int[] spriteOffsets;
    public static int playerTeam;
    public static int playerUnit;
    public static final byte[] teamKind;
    public static final byte[] teamLeader;
    public static final int[] animFrames;
    public static final int[] animDelays;
    public static final byte[] teamSize;
    public static final int[] unitAttachment;
    public static final byte[] unitTeam;
    public static final int[] formationSlot;
    public static final int[] nextUnit;
    public static final int[] prevUnit;
    public static final int[] unitAngle;
    public static final int[] lastTurnTime;
    public static final int[] unitDirX;
    public static final int[] unitDirY;
    public static final byte[] unitType;
    public static final int[] knockStartTime;
    public static final int[] forcedMoveTime;
    public static final int[] swerveTime;
    public static final int[] lastAlertTime;
    public static final int[] unitHeight;
    public static final int[] knockFromX;
    public static final int[] knockFromY;
    public static final int[] knockToX;
    public static final int[] knockToY;
    public static final int[] unitX;
    public static final int[] unitY;
    public static int lookOffsetX;
    public static int lookOffsetY;
    public static int turnStartTime;
    public static int viewAngle;
    public static int coneLeftX;
    public static int coneLeftY;
    public static int coneRightX;
    public static int coneRightY;
    public static int lockedTarget;
    public static int energy;
    public static boolean playerKnocked;
    public static int pendingEvent;
    public static int maxEnergy;
    public static boolean hudHidden;
    public static boolean missionFailed;
    public static boolean playerInvulnerable;
    public static boolean missionComplete;
    public static byte endReason;
    public static boolean endPending;
    public static byte[] triggerData;
    public static int[] triggerX;
    public static int[] triggerY;
    public static int[] triggerWidth;
    public static int[] triggerHeight;
    public static int[] triggerAction;
    public static int score;
    public static int formationStartTime;
    public static final int[] rowStart;
    public static final int[] slotRow;
    public static boolean lineCrossesEdge;
    public static boolean lineBlocked;
    public static boolean fixedMessageDelay;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraLock;
    public static int shakeX;
    public static int shakeY;
    public static int turnDirection;
    public static int volume;
    public static int volumeChangeTime;
    public static byte keyFlags;
    public static int energyLevel;
    public static int savedVolume;
    public static int tick;
    public static int timer;
    public static boolean hudDirty;
    public static int messageId;
    public static boolean cameraFrozen;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewWorldWidth;
    public static int viewWorldHeight;
    public static int viewTop;
    public static int viewBottom;
    public static int viewLeft;
    public static int viewRight;
    public static int aimTipX;
    public static int aimTipY;
    public static boolean volumeChanged;
    public static int menuReturn;

    // Per-frame movement of one unit: knockback flight, or following its team leader.
    private static final void updateUnit(byte kind, int team, int leader, int unit) {
        int x = unitX[unit];
        int y = unitY[unit];
        workX = x;
        workY = y;
        moveX = 0;
        moveY = 0;
        steerX = 0;
        steerY = 0;
        if (kind == 0) {
            int leaderX = unitX[leader];
            int leaderY = unitY[leader];
            // A follower that is far away and off screen rejoins its leader at once.
            if (!isWithin(x, y, leaderX, leaderY, 737280) && !isOnScreen(x, y)) {
                unitX[unit] = leaderX;
                unitY[unit] = leaderY;
                return;
            }
        }
        boolean knocked;
        if (knocked = hasUnitFlag(unit, 8)) {
            int elapsed;
            // Knockback flight lasts 3 ticks, then finishKnockback takes over.
            if ((elapsed = tick - knockStartTime[unit]) >= 3) {
                finishKnockback(unit);
                return;
            }
            boolean heavy = hasUnitFlag(unit, 64);
            // Angle 256 is half a turn, so the height follows a half sine arc scaled over 10
            // ticks. Heavy knocks rise four times higher (49152 against 12288).
            int height = sinOf(elapsed * 256 / 10, heavy ? 49152 : 12288);
            int flightX = lerp(knockFromX[unit], knockToX[unit], elapsed, 10);
            int flightY = lerp(knockFromY[unit], knockToY[unit], elapsed, 10);
            unitHeight[unit] = height;
            placeUnit(team, unit, flightX, flightY);
            return;
        }
        // The leader is moved elsewhere; only followers steer here.
        if (unit == leader) {
            return;
        }
        if (hasTeamFlag(team, 32)) {
            // Team flag 32 spins followers an eighth turn per frame instead of steering them.
            setUnitAngle(kind, unit, (unitAngle[unit] + 64) % 512);
            return;
        }
        computeSteering(team, leader, unit);
        separateFromUnits(unit);
        // After a blocked step a kind 0 unit keeps walking straight on its heading for 2 more
        // frames. Kind 1 does not.
        if (resolveCollision(kind, unit, kind == 0) < 0) {
            forcedMoveTime[unit] = kind == 1 ? 0 : 2;
        }
        if (hasUnitFlag(leader, 1)) {
            avoidSideWalls(x, y);
        }
        placeUnit(team, unit, workX + moveX, workY + moveY);
        setUnitFlag(unit, 1, moveX != 0 || moveY != 0, true);
        int[] angles;
        int index;
        int angle;
        if (steerX == 0 && steerY == 0) {
            // Idle units realign only once every 20 ticks, offset by unit * 2 so they do not all
            // turn on the same frame.
            if (swerveTime[unit] != 0 || (tick + unit * 2) % 20 != 0) {
                return;
            }
            angles = unitAngle;
            index = unit;
            angle = team == playerTeam && lockedTarget != -1 ? viewAngle : unitAngle[leader];
        } else {
            // While key bit 4 is held, player team followers face the player unit's heading
            // instead of their own step.
            int heading = team == playerTeam && (readKeys(false) & 4) != 0 ? unitAngle[playerUnit] : angleTo(steerX, steerY);
            angles = unitAngle;
            index = unit;
            angle = heading;
        }
        angles[index] = angle;
        lastTurnTime[unit] = tick;
    }

    private static final void computeSteering(int team, int leader, int unit) {
        byte kind = teamKind[team];
        int x = workX;
        int y = workY;
        // While forcedMoveTime counts down, the unit ignores its leader and walks straight on its
        // heading.
        if (forcedMoveTime[unit] > 0) {
            int angle = unitAngle[unit];
            int speed = kind == 1 ? 6144 : 2457;
            moveX = cosOf(angle, speed);
            moveY = sinOf(angle, speed);
            forcedMoveTime[unit]--;
            return;
        }
        boolean leaderMoving;
        if (leaderMoving = hasUnitFlag(leader, 1)) {
            swerveTime[unit] = 0;
        } else {
            int swerve;
            int remaining;
            if ((remaining = abs(swerve = swerveTime[unit])) != 0) {
                if ((remaining & 1) == 0 && (remaining <= 3 || remaining >= 29)) {
                    // With swerve 32 the unit turns by -64 at counts 32 and 30 and by +64 at count
                    // 2, ending an eighth of a turn (64 of 512) off its start. Swerve -32 mirrors
                    // this. The unit stands still meanwhile, since moveX and moveY stay 0.
                    int angle = (512 + unitAngle[unit] + 64 * (remaining <= 16 ? -1 : 1) * (swerve > 0 ? -1 : 1)) % 512;
                    unitAngle[unit] = angle;
                }
                swerveTime[unit] = swerve > 0 ? swerve - 1 : swerve + 1;
                return;
            }
        }
        int goalX;
        int goalY;
        if (leaderMoving) {
            boolean isPlayerTeam;
            // Player team followers go straight in file when the player unit has flag 128 or the
            // follower was alerted in the last 10 ticks.
            boolean direct = (isPlayerTeam = team == playerTeam) && (hasUnitFlag(playerUnit, 128) || tick - lastAlertTime[unit] < 10);
            computeFormationTarget(leader, unit, isPlayerTeam, direct, false);
            goalX = targetX;
            goalY = targetY;
        } else {
            goalX = unitX[leader];
            goalY = unitY[leader];
        }
        // With a moving leader, only the exact goal counts as arrived. An idle leader lets
        // followers stop within 184320 (3.75 tiles).
        if (isWithin(goalX, goalY, x, y, leaderMoving ? 1 : 184320)) {
            moveX = 0;
            moveY = 0;
        } else {
            int weight;
            if (team == playerTeam) {
                // On the player team, the pull ramps from 0 to 20 over three ticks, delayed by
                // slot / 3. Slot 6 gets 6 at formationStartTime + 3 and 20 from + 5 on.
                weight = max(0, 20 * min(3, max(0, tick - formationStartTime - formationSlot[unit] / 3)) / 3);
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
            moveX = dx;
            moveY = dy;
        }
        steerX = moveX;
        steerY = moveY;
    }

    // Pushes the moving unit away from the other units it would overlap.
    public static final void separateFromUnits(int unit) {
        int nextX = workX + moveX;
        int nextY = workY + moveY;
        int other = 16;
        while (--other >= 0) {
            byte team;
            // Attached units are ignored, and so is the player unit while it is moving.
            if (unit != other && unitAttachment[other] == -1 && ((team = unitTeam[other]) != playerTeam || other != playerUnit || !hasUnitFlag(playerUnit, 1))) {
                int otherX = unitX[other];
                int otherY = unitY[other];
                if (isWithin(nextX, nextY, otherX, otherY, 18432)) {
                    int pushX = separationStep(sign(nextX - otherX));
                    int pushY = separationStep(sign(nextY - otherY));
                    // The side term is the push turned a quarter turn. Its sense depends on which
                    // of the two indices is lower.
                    int sideX = other < unit ? -pushY : pushY;
                    int sideY = other < unit ? pushX : -pushX;
                    moveX += pushX + sideX;
                    moveY += pushY + sideY;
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
        int x = workX;
        int y = workY;
        if (isBlocked(x + moveX, y + moveY, strict)) {
            int speed = kind == 1 ? 4096 : 9830;
            int heading;
            int clockwise = heading = unitAngle[unit];
            int counter = heading;
            boolean clockwiseBlocked = isBlockedAhead(x, y, clockwise, speed, strict);
            boolean counterBlocked = isBlockedAhead(x, y, counter, speed, strict);
            int tries = 512;
            // Sweep both ways from the heading until a free direction is found.
            for (; --tries >= 0 && clockwiseBlocked && counterBlocked; clockwiseBlocked = isBlockedAhead(x, y, clockwise, speed, strict), counterBlocked = isBlockedAhead(x, y, counter, speed, strict)) {
                clockwise = (512 + clockwise + 1) % 512;
                counter = (512 + counter - 1) % 512;
            }
            int tileX = toTile(x + moveX);
            int tileY = toTile(y + moveY);
            byte tile = getTile(tileX, tileY);
            byte zone = getTileZone(tileX, tileY);
            int freeAngle;
            // Clockwise wins if both sides free up on the same step. If all 512 steps stay
            // blocked, the counter-clockwise angle is used as it stands.
            moveX = cosOf(freeAngle = !clockwiseBlocked ? clockwise : counter, speed);
            moveY = sinOf(freeAngle, speed);
            if (kind != 0) {
                setUnitAngle(kind, unit, freeAngle);
                return -3;
            }
            if (unit == playerUnit) {
                if (tile == 24) {
                    moveX = 0;
                    moveY = 0;
                    return -4;
                }
                int playerTileX = toTile(unitX[playerUnit]);
                int playerTileY = toTile(unitY[playerUnit]);
                // Stop when walking into a corner whose two neighbouring tiles are both blocked.
                if (heading > 256 && heading < 384) {
                    if (isBlocked(tileCenter(playerTileX - 1), tileCenter(playerTileY), true) && isBlocked(tileCenter(playerTileX), tileCenter(playerTileY - 1), true)) {
                        moveX = 0;
                        moveY = 0;
                        return -2;
                    }
                } else if (heading > 128 && heading < 256) {
                    if (isBlocked(tileCenter(playerTileX - 1), tileCenter(playerTileY), true) && isBlocked(tileCenter(playerTileX), tileCenter(playerTileY + 1), true)) {
                        moveX = 0;
                        moveY = 0;
                        return -2;
                    }
                } else if (heading > 384 && heading < 512) {
                    if (isBlocked(tileCenter(playerTileX + 1), tileCenter(playerTileY), true) && isBlocked(tileCenter(playerTileX), tileCenter(playerTileY - 1), true)) {
                        moveX = 0;
                        moveY = 0;
                        return -2;
                    }
                } else if (heading > 0 && heading < 128 && isBlocked(tileCenter(playerTileX + 1), tileCenter(playerTileY), true) && isBlocked(tileCenter(playerTileX), tileCenter(playerTileY + 1), true)) {
                    moveX = 0;
                    moveY = 0;
                    return -2;
                }
            } else if (isSolidTile(tile) || zone == 3) {
                setUnitAngle(kind, unit, freeAngle);
                return -3;
            }
        }
        return 1;
    }

    public static final void avoidSideWalls(int x, int y) {
        int offset;
        // 12288 is a quarter tile and 36864 three quarters: a unit near a tile edge with a wall
        // beyond it is nudged inward.
        if ((offset = tileOffset(x)) < 12288 && isBlocked(x - 49152, y, false)) {
            moveX += 4096;
            return;
        }
        if (offset > 36864 && isBlocked(x + 49152, y, false)) {
            moveX -= 4096;
        }
    }

    public static final void startRandomSwerve(int unit, boolean skip) {
        // Seeding with tick makes the pick depend only on the tick, so the same tick always picks
        // the same unit.
        if (!skip && tick % 50 == 0 && currentTime() - lastInputTime() > 2000) {
            Randomizer.random.setSeed(tick);
            int steps = randomInt(teamSize[unitTeam[unit]]);
            int target = unit;
            // Walks forward along the team's nextUnit chain from the given unit.
            for (; steps > 0; steps--) {
                target = nextUnit[target];
            }
            if (swerveTime[target] == 0) {
                swerveTime[target] = (randomInt(200) & 1) == 0 ? 32 : -32;
            }
        }
    }

    // Walks the tiles between the unit and the given tile, setting lineCrossesEdge and lineBlocked.
    public static final void traceLineOfSight(int unit, int tileX, int tileY) {
        lineCrossesEdge = false;
        lineBlocked = false;
        int unitTileX = toTile(unitX[unit]);
        int unitTileY = toTile(unitY[unit]);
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
                if ((tile = getTile(checkX, checkY)) == 24) {
                    lineCrossesEdge = true;
                    // Tile 24 is passed over rather than treated as blocking.
                    continue;
                }
                if (isOpaqueTile(tile) || getTileZone(checkX, checkY) == 3) {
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
            if ((tile = getTile(checkX, checkY)) == 24) {
                lineCrossesEdge = true;
                continue;
            }
            if (isOpaqueTile(tile) || getTileZone(checkX, checkY) == 3) {
                lineBlocked = true;
                return;
            }
        }
    }

    private static final boolean handleFloorTile(int team, int unit, int x, int y) {
        byte tile;
        if (isDirectionTile(tile = getFloorTileAt(x, y))) {
            // Tiles from 6 on point in one of eight directions.
            int angle = 512 * (tile - 6) / 8;
            if (unitAngle[unit] != angle) {
                // The unit is first drawn to the tile centre, and turns only once it is within
                // 6144 of it.
                if (pullTowardTileCenter(unit, x, y)) {
                    return true;
                }
                setUnitAngle(teamKind[unitTeam[unit]], unit, angle);
            }
        } else if (tile == 5) {
            // Team flag 8 makes tile 5 fire its event once. Stepping on a plain tile clears the
            // flag, while direction tiles leave it unchanged.
            if (!hasTeamFlag(team, 8)) {
                if (pullTowardTileCenter(unit, x, y)) {
                    return true;
                }
                byte unitTeamId;
                triggerTeamEvent(unitTeamId = unitTeam[unit], 1, false, true);
                setTeamFlag(team, 8, true, false);
            }
        } else {
            setTeamFlag(team, 8, false, false);
        }
        return false;
    }

    public static final boolean pullTowardTileCenter(int unit, int x, int y) {
        int tileX = toTile(x);
        int tileY = toTile(y);
        int centerX = tileCenter(tileX);
        int centerY = tileCenter(tileY);
        if (!isWithin(centerX, centerY, x, y, 6144)) {
            // Each call closes 20% of the gap; 10000 off the centre becomes 8000.
            unitX[unit] = (x * 80 + centerX * 20) / 100;
            unitY[unit] = (y * 80 + centerY * 20) / 100;
            return true;
        }
        return false;
    }

    // Computes the unit's place in its leader's formation into targetX and targetY.
    public static final void computeFormationTarget(int leader, int unit, boolean tight, boolean direct, boolean pullBack) {
        int slot = formationSlot[unit];
        // Direct mode makes a single file: row equals slot, column is 0, and the goal is the
        // previous unit itself.
        int row = direct ? slot : slotRow[slot];
        int column = slot - (direct ? slot : rowStart[row]);
        int anchor = unit;
        int hops;
        // In the non-direct case the anchor is the unit one row earlier in the same column,
        // reached by walking prevUnit back. The row must be at least 1 for rowStart[row - 1].
        int remaining = hops = direct ? 1 : slot - rowStart[row - 1];
        while (--remaining >= 0) {
            anchor = prevUnit[anchor];
        }
        int anchorX = unitX[anchor];
        int anchorY = unitY[anchor];
        int shift = tight ? 2 : 4;
        int dirX = unitDirX[leader] << shift;
        int dirY = unitDirY[leader] << shift;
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
        byte team = unitTeam[unit];
        // The swap runs before the invulnerability check, so positions swap even when the player
        // team ignores the hit.
        if (!heavy) {
            unit = swapWithLeader(team, unit);
        }
        if (team == playerTeam && playerInvulnerable) {
            return;
        }
        byte kind = teamKind[team];
        setUnitFlag(unit, 8, true, true);
        if (unit == playerUnit) {
            playerKnocked = true;
        }
        int x = unitX[unit];
        int y = unitY[unit];
        int angle = angleTo(x - fromX, y - fromY);
        // A heavy knock flies one tile (49152) plus a random extra; a light one flies three
        // quarters of a tile.
        int distance = heavy ? 49152 + randomInt(6144) : 36864;
        knockFromX[unit] = x;
        knockFromY[unit] = y;
        knockToX[unit] = x + cosOf(angle, distance);
        knockToY[unit] = y + sinOf(angle, distance);
        setUnitFlag(unit, 64, heavy, false);
        if (team == playerTeam) {
            onPlayerKnocked();
        }
        onTeamUnitHit(team, kind);
        spawnImpact(x, y, angle, !heavy);
    }

    // A hit leader trades places with the next unit of its team, which then takes the hit.
    public static final int swapWithLeader(int team, int unit) {
        // Only positions are exchanged. teamLeader stays the same, and a lone unit takes the hit
        // itself.
        if (teamLeader[team] == unit && teamSize[team] > 1) {
            int next = nextUnit[unit];
            int x = unitX[unit];
            int y = unitY[unit];
            unitX[unit] = unitX[next];
            unitY[unit] = unitY[next];
            unitX[next] = x;
            unitY[next] = y;
            unit = next;
        }
        return unit;
    }

    public static String getMessageText() {
        return getText(messageId);
    }

    public static void scheduleMessageClose() {
        startMessageTimer(fixedMessageDelay ? 500 : getMessageDelay(), 400);
    }

    public static void closeMessage() {
        messageId = -1;
        hideMessageBox();
        restoreScreen();
    }

    public static final void computeCameraBounds() {
        cameraMinX = screenToWorld(viewWidth + 1) / 2;
        cameraMinY = screenToWorld(viewHeight + 1) / 2;
        cameraMaxX = mapWidth * 49152 - cameraMinX;
        // If the map is narrower than the view, max equals min and the camera is pinned.
        if (cameraMinX > cameraMaxX) {
            cameraMaxX = cameraMinX;
        }
        cameraMaxY = mapHeight * 49152 - cameraMinY;
        if (cameraMinY > cameraMaxY) {
            cameraMaxY = cameraMinY;
        }
    }

    public static final void centerCameraAhead() {
        int x = unitX[playerUnit];
        int y = unitY[playerUnit];
        moveCamera(x + lookOffsetX * 4, y + lookOffsetY * 4, true);
        shakeX = 0;
        shakeY = 0;
    }

    public static final void resetCamera() {
        // The camera returns to the player only when no message, lock, freeze or pending event
        // holds it. Otherwise the current centre is re-applied within the new bounds.
        if (playerUnit >= 0 && messageId == -1 && cameraLock == -1 && !cameraFrozen && pendingEvent == -1) {
            moveCamera(unitX[playerUnit], unitY[playerUnit], true);
            return;
        }
        moveCamera(cameraX, cameraY, true);
    }

    public static final void trackUnit(int unit) {
        // The shake offset is used for one frame, then cleared.
        moveCamera(unitX[unit] + lookOffsetX * 4 + shakeX, unitY[unit] + lookOffsetY * 4 + shakeY, false);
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
            invalidateView(false);
        }
        if (force || y != cameraY) {
            int clamped;
            viewTop = (clamped = clamp(y, cameraMinY, cameraMaxY)) - (viewWorldHeight >> 1);
            viewBottom = viewTop + viewWorldHeight;
            cameraY = clamped;
            invalidateView(false);
        }
    }

    // Turns the player's unit from the keys and lets the view cone follow its heading.
    public static final void updatePlayerTurning() {
        int unit = AppTHQswcw.playerUnit;
        int keys;
        int direction;
        if ((direction = turnDirectionFromKeys(keys = readKeys(false))) != 0) {
            // Control mode 1 swaps the turn keys.
            if (controlMode == 1) {
                direction = -direction;
            }
            // Reversing the turn snaps the view to the heading, so the view does not lag behind on
            // the wrong side.
            if (direction != turnDirection) {
                viewAngle = unitAngle[AppTHQswcw.playerUnit];
            }
            turnDirection = direction;
            int keyTime;
            int startTime;
            // A key press newer than the ramp start restarts the turn-speed ramp.
            if ((keyTime = lastKeyTime()) > turnStartTime) {
                turnStartTime = startTime = lastInputTime();
            } else {
                startTime = turnStartTime;
            }
            // Turn speed grows with hold time and is capped at 600 time units, so short taps turn
            // slowly.
            int turnSpeed = sinOf(90 * min(currentTime() - startTime, 600) / 600, 25);
            setUnitAngle(0, unit, (512 + unitAngle[unit] + direction * turnSpeed) % 512);
        }
        boolean moving = hasUnitFlag(unit, 1);
        int angle = unitAngle[AppTHQswcw.playerUnit];
        if (viewAngle != angle) {
            // The view follows at 20 per frame while moving and 10 while idle. It stays put when
            // idle with a locked target.
            int rate = moving ? 20 : lockedTarget == -1 ? 10 : 0;
            if (abs(angle - viewAngle) <= rate) {
                viewAngle = angle;
            } else {
                viewAngle = (512 + viewAngle + (turnDirection > 0 ? rate : -rate)) % 512;
            }
        }
        // Half cones are 21 while moving and 42 while idle; the cone reaches 245760, five tiles.
        int halfCone = (moving ? 42 : 85) >> 1;
        coneLeftX = cosOf(viewAngle - halfCone, 245760);
        coneLeftY = sinOf(viewAngle - halfCone, 245760);
        coneRightX = cosOf(viewAngle + halfCone, 245760);
        coneRightY = sinOf(viewAngle + halfCone, 245760);
    }

    public static int getControlModeCount() {
        return 2;
    }

    public static String getOptionLabel(int index) {
        return getText(22 + index);
    }

    public static void showConfirmDialog() {
        showDialog(2, getText(75), getText(68), true);
    }

    public static void openPauseMenu() {
        stopAllSounds();
        setMenuState(menuReturn, 7, true);
        showMenu(0, 1, getText(75), null, false);
        startMenuTransition();
    }

    // Draws the heading marks of the player's unit and its energy dots.
    public static final void drawAimIndicator(int scrollX, int scrollY) {
        if (isOverlayActive()) {
            return;
        }
        int unit = AppTHQswcw.playerUnit;
        int x = unitX[unit];
        int y = unitY[unit];
        Graphics g = AppTHQswcw.graphics;
        int screenX = worldToScreen(x) - scrollX;
        int screenY = worldToScreen(y) - scrollY;
        int centerX = screenX;
        int centerY = screenY - 9;
        boolean moving = hasUnitFlag(unit, 1);
        int angle = unitAngle[unit];
        int cone = moving ? 42 : 85;
        setColor(g, moving ? 16711680 : 65280);
        fillRect(g, centerX + cosOf(angle - cone / 2, 54), centerY + sinOf(angle - cone / 2, 54), 2, 2);
        fillRect(g, centerX + cosOf(angle + cone / 2, 54), centerY + sinOf(angle + cone / 2, 54), 2, 2);
        // The bright dot moves every 4 ticks through the three dots.
        int blink = tick / 4 % 3;
        setAimTip(angle, 54, centerX, centerY);
        int tipDx = cosOf(angle, 54);
        int tipDy = sinOf(angle, 54);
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
        // 5. maxEnergy must not be 0.
        if ((percent = (current = AppTHQswcw.energy) * 100 / maxEnergy) >= 72) {
            level = 5;
        } else {
            level = percent / 18 + 1;
        }
        // Level 0 only when energy is exactly 0, not merely under 18%.
        if (level == 1 && current == 0) {
            level = 0;
        }
        // onEnergyDropped fires only on a fall in level, once per change.
        if (level < energyLevel) {
            energyLevel = level;
            onEnergyDropped();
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
            color = (tick / 2 & 1) == 0 ? 16733525 : 16768477;
            size = 3;
        }
        // An offset of 256 is half a turn, so the energy arc sits opposite the heading.
        drawEnergyArc(g, centerX, centerY, 54, angle, 256, color, level, size * 1);
    }

    public static final void setAimTip(int angle, int radius, int x, int y) {
        int dx = cosOf(angle, radius);
        int dy = sinOf(angle, radius);
        aimTipX = x + dx;
        aimTipY = y + dy;
    }

    public static final void drawEnergyArc(Graphics graphics, int x, int y, int radius, int angle, int angleOffset, int color, int count, int size) {
        int dot = count;
        while (--dot >= 0) {
            int dotAngle;
            // Dots are 15 apart and centred on angle + angleOffset. Five dots sit at -30, -15, 0,
            // 15, 30. Four sit at -22, -7, 8, 23 because of integer division.
            int dx = cosOf(dotAngle = (512 + angle + angleOffset + dot * 15 - (count - 1) * 15 / 2) % 512, radius);
            int dy = sinOf(dotAngle, radius);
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
        if (!isSoundOn()) {
            volume = -1;
            setVolume(0);
        } else {
            volume = -1;
            setVolume(savedVolume);
        }
        volumeChangeTime = -1;
    }

    public static final void adjustVolume(int steps) {
        // Each step is 10, with a floor of 0.
        setVolume(max(0, volume + steps * 10));
        volumeChangeTime = tick;
        volumeChanged = true;
    }
}
