/*
 * Exercises the mission rules directly on small maps drawn as strings. map fills the base and
 * object tile arrays, resets all state and rebuilds the level; each test then calls rule methods
 * and checks the flags and fields they leave behind. Positions are passed as tile centers, and
 * spawnEnemies is set before every test so that a and k markers become units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;

/** The mission rules, on maps set up here (one tile is 49152 world units). */
public class RulesTest {
    // base: # wall 15, c cover 24, s stacked type 18; objects: P player start, x block 3,
    // a, k enemy kinds 1 and 3
    static void map(String... rows) {
        // Every row must be as wide as the first, since both the width and the cell index use
        // rows[0].
        AppTHQswcw.mapColumns = rows[0].length();
        AppTHQswcw.mapRows = rows.length;
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                // Cells are stored row by row; in a five-wide map, column 3 of row 1 is cell 8.
                int cell = y * rows[0].length() + x;
                AppTHQswcw.baseTileData[cell] = (byte) (c == '#' ? 15 : c == 'c' ? 24 : c == 's' ? 18 : 0);
                AppTHQswcw.objectTileData[cell] = (byte) (c == 'P' ? 1 : c == 'x' ? 3 : c == 'a' ? 31 : c == 'k' ? 33 : 0);
            }
        }
        // State is reset before the level is built, so leftovers from an earlier test do not carry
        // into the new map.
        AppTHQswcw.resetAllState();
        AppTHQswcw.buildLevelMap(false);
    }

    static int center(int tile) {
        return AppTHQswcw.tileCenter(tile);
    }

    @Before
    public void spawnEnemies() {
        AppTHQswcw.spawnEnemies = true;
    }

    @Test
    public void wallsBlocksAndTheMapEdgeStopMovementWhileCoverOnlyBlocksTheStrictCheck() {
        map("#####",
            "#.cx#",
            "#s..#",
            "#s..#",
            "#####");
        assertTrue(AppTHQswcw.isBlockedTile(0, 1, true));
        assertFalse(AppTHQswcw.isBlockedTile(1, 1, false));
        // Cover blocks when the third argument is false but not when it is true, while the block x
        // at (3,1) blocks even with true.
        assertTrue(AppTHQswcw.isBlockedTile(2, 1, false));
        assertFalse(AppTHQswcw.isBlockedTile(2, 1, true));
        assertTrue(AppTHQswcw.isBlockedTile(3, 1, true));
        assertTrue(AppTHQswcw.isBlockedTile(-1, 2, true));
        // type 18 blocks only below another 18
        assertFalse(AppTHQswcw.isBlockedTile(1, 2, false));
        // (1,2) has nothing of type 18 above it, while (1,3) has (1,2) above, so only (1,3)
        // blocks.
        assertTrue(AppTHQswcw.isBlockedTile(1, 3, false));
    }

    @Test
    public void wallsCutTheLineOfSightAndCoverIsSeenThrough() {
        map("#######",
            "#.....#",
            "#..#..#",
            "#..c..#",
            "#######");
        // Entity 0 stands at the center of tile (1,2); the trace to (5,2) runs through the wall at
        // (3,2). The trace reports through the lineBlocked and lineCrossesCover fields.
        AppTHQswcw.entityX[0] = center(1);
        AppTHQswcw.entityY[0] = center(2);
        AppTHQswcw.traceLineOfSight(0, 5, 2);
        assertTrue(AppTHQswcw.lineBlocked);
        AppTHQswcw.entityY[0] = center(3);
        AppTHQswcw.traceLineOfSight(0, 5, 3);
        assertFalse(AppTHQswcw.lineBlocked);
        // Row 3 crosses the cover at (3,3), which is flagged but does not block.
        assertTrue(AppTHQswcw.lineCrossesCover);
        AppTHQswcw.entityY[0] = center(1);
        AppTHQswcw.traceLineOfSight(0, 5, 1);
        assertFalse(AppTHQswcw.lineBlocked);
        assertFalse(AppTHQswcw.lineCrossesCover);
    }

    @Test
    public void aStrikeKnocksBackEnemiesNearItAndKindThreeTakesTwoHits() {
        // strikes reach three tiles
        map("###########",
            "#P...a...k#",
            "###########");
        int squadA = -1;
        int squadK = -1;
        // The squad holding each enemy kind is found by scanning all 16 squad kinds.
        for (int squad = 0; squad < 16; squad++) {
            if (AppTHQswcw.squadKinds[squad] == 1) {
                squadA = squad;
            } else if (AppTHQswcw.squadKinds[squad] == 3) {
                squadK = squad;
            }
        }
        AppTHQswcw.tryActivateUnit(squadA, center(5), center(1));
        AppTHQswcw.tryActivateUnit(squadK, center(9), center(1));
        int headA = AppTHQswcw.squadHeads[squadA];
        int headK = AppTHQswcw.squadHeads[squadK];
        // A strike at column 5 sets flag 8 on the kind 1 head there, but not on the kind 3 head
        // four tiles away.
        AppTHQswcw.fireAtTargets(center(5), center(1), 0);
        assertTrue(AppTHQswcw.hasStateFlag(headA, 8));
        assertFalse(AppTHQswcw.hasStateFlag(headK, 8));
        AppTHQswcw.fireAtTargets(center(9), center(1), 0);
        // One hit is not enough for kind 3; a second strike at the same place sets flag 8.
        assertFalse(AppTHQswcw.hasStateFlag(headK, 8));
        AppTHQswcw.fireAtTargets(center(9), center(1), 0);
        assertTrue(AppTHQswcw.hasStateFlag(headK, 8));
        // the player's own squad is never hit
        assertFalse(AppTHQswcw.hasStateFlag(AppTHQswcw.playerUnit, 8));
    }

    @Test
    public void heldSquadsDrainEnergyAndAnEmptyBarCostsAUnitAndRefills() {
        map("#####",
            "#P..#",
            "#####");
        AppTHQswcw.maxHealth = 512;
        AppTHQswcw.health = 512;
        AppTHQswcw.holdDamageRate = 6;
        AppTHQswcw.holdWeightSum = 6;
        AppTHQswcw.updateRespawn();
        // A hold weight of 6 at rate 6 drains 18 in one update, from 512 to 494.
        assertEquals(512 - 18, AppTHQswcw.health);
        AppTHQswcw.holdWeightSum = 0;
        AppTHQswcw.updateRespawn();
        // With no weight the bar recovers instead: 494 rises by 2 to 496.
        assertEquals(512 - 16, AppTHQswcw.health);
        // the unit that was seen is knocked out, and the bar refills while units remain
        int tail = AppTHQswcw.squadTails[AppTHQswcw.playerTeam];
        // Flag 16 marks the tail unit as seen, which makes it the unit lost when the bar runs out.
        AppTHQswcw.setStateFlag(tail, 16, true, false);
        AppTHQswcw.health = 10;
        AppTHQswcw.holdWeightSum = 6;
        AppTHQswcw.updateRespawn();
        assertTrue(AppTHQswcw.hasStateFlag(tail, 8));
        // Health 10 cannot cover the drain, so the tail gets flag 8 and the bar refills to
        // maxHealth.
        assertEquals(512, AppTHQswcw.health);
    }

    @Test
    public void leftTurnsTheSquadOneWayAndControlModeOneTheOther() throws Exception {
        map("#####",
            "#P..#",
            "#####");
        // clock and heldKeys are private, so they are set by reflection before turning.
        Field clock = AppTHQswcw.class.getDeclaredField("clock");
        clock.setAccessible(true);
        ((Clock) clock.get(null)).time = 600;
        Field held = AppTHQswcw.class.getDeclaredField("heldKeys");
        held.setAccessible(true);
        // game action LEFT is bit 2
        held.setLong(null, 1L << 2);
        int unit = AppTHQswcw.playerUnit;
        int start = AppTHQswcw.linkAngles[unit];
        AppTHQswcw.controlMode = 0;
        AppTHQswcw.updatePlayerTurning();
        int left = AppTHQswcw.linkAngles[unit];
        // The difference is folded onto a 512-unit circle as a signed value from -256 to 255. For
        // start 0 and left 500, (500 + 768) % 512 - 256 = -12, which is a negative turn.
        assertEquals(-1, Integer.signum((left - start + 768) % 512 - 256));
        AppTHQswcw.controlMode = 1;
        AppTHQswcw.updatePlayerTurning();
        // In control mode 1 the same key turns by the same amount the other way, bringing the
        // angle back to start.
        assertEquals(start, AppTHQswcw.linkAngles[unit]);
        // heldKeys is static and would carry into later tests if it were left set.
        held.setLong(null, 0L);
    }

    @Test
    public void aUnitFacingJustShortOfAFullTurnIsDrawnInTheFirstDirection() {
        // eight directions of 64; the last half sector wraps to direction 0
        assertEquals(7, AppTHQswcw.scaleOffset(8, 479));
        // With 512 / 8 = 64 per direction, 479 stays in direction 7, while 500 lies in the last
        // half sector and wraps to 0.
        assertEquals(0, AppTHQswcw.scaleOffset(8, 500));
    }

    @Test
    public void starsNeedMoreThanTheEpisodeThresholds() {
        AppTHQswcw.dbTables = new int[9][];
        AppTHQswcw.tableColumnCounts = new int[9];
        // two stars above (-110 + 128) * 100 = 1800, three above 2400
        AppTHQswcw.dbTables[8] = new int[] {-110, -104};
        AppTHQswcw.tableColumnCounts[8] = 2;
        // Each pair is a best score and the expected star count. A score of 1 gives none and 2
        // already gives one, while 1800 and 2400 each need one more point for the next star.
        int[][] cases = {{1, 0}, {2, 1}, {1800, 1}, {1801, 2}, {2400, 2}, {2401, 3}};
        for (int[] c : cases) {
            AppTHQswcw.bestScores = new int[] {c[0]};
            assertEquals("best " + c[0], c[1], AppTHQswcw.getRating(0));
        }
    }

    @Test
    public void episodesOpenWhenAnyOrAllOfTheirRequiredEpisodesAreDone() {
        // Requirements are bit masks over completed episodes. With 0x10000000 set, every bit is
        // needed; otherwise any one bit is enough.
        AppTHQswcw.episodeRequirements = new int[] {0, 1, 0x10000000 | 6, 6};
        // A value of 2 is bit 1 only. Episode 1 needs mask 1 and stays locked, episode 3 needs any
        // of 6 and opens, and episode 2 needs both 2 and 4.
        AppTHQswcw.completedEpisodes = 2;
        assertFalse(AppTHQswcw.isEpisodeLocked(0));
        assertTrue(AppTHQswcw.isEpisodeLocked(1));
        assertTrue(AppTHQswcw.isEpisodeLocked(2));
        assertFalse(AppTHQswcw.isEpisodeLocked(3));
        AppTHQswcw.completedEpisodes = 7;
        // With 7, every bit that episode 2 requires is done.
        assertFalse(AppTHQswcw.isEpisodeLocked(2));
        AppTHQswcw.demoMode = true;
        // Demo mode still locks episode 2, while episode 1 stays open.
        assertTrue(AppTHQswcw.isEpisodeLocked(2));
        assertFalse(AppTHQswcw.isEpisodeLocked(1));
        // demoMode is static and is cleared so that later tests see normal locking.
        AppTHQswcw.demoMode = false;
    }
}
