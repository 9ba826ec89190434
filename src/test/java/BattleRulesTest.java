/*
 * Checks GameWorld and Level rules on a new stage 0 without keys: which points block, how a
 * refused move leaves an actor's bounds, which ids each side list holds, and where the camera
 * sits.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMicroEmulator.class)
public class BattleRulesTest {
    @Before
    public void stageZero() throws Exception {
        Play.newGame();
    }

    /**
     * Only the first count entries are live, so the scan stops there instead of at the array's
     * end.
     */
    private static boolean listed(int[] ids, int count, int id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void wallsAndTheMapsSidesBlockButEdgesDoNot() {
        assertTrue(Level.isBlocked(170, 250));
        assertTrue(Level.isBlocked(-1, 300));
        assertTrue(Level.isBlocked(300, Level.mapHeight));
        assertFalse(Level.isBlocked(100, 488));
        assertFalse(Level.isBlocked(100, 560));
    }

    @Test
    public void thePlayerStaysInTheWorldBoundsAndBelowTheTopEdge() {
        PlayerUnit player = GameWorld.player;
        player.values[2] = 4;
        player.setPosition((short) 26, (short) 300);
        assertFalse(player.moveDirection(6));
        assertTrue(player.moveDirection(2));
        player.setPosition((short) 300, (short) 38);
        assertFalse(player.moveDirection(4));
        assertTrue(player.moveDirection(0));
    }

    @Test
    public void aStoppedMoveLeavesTheBoundsOnTheActor() {
        // the tank below a wall: the move's x is free, its y runs into the wall
        Actor tank = GameWorld.actors[2];
        tank.setPosition((short) 180, (short) 300);
        assertFalse(tank.moveTo(184, 280));
        // A refused move leaves bounds[0] at the old x plus savedBounds[0], here 180 plus the
        // offset and not 184 plus it.
        assertEquals(180 + tank.savedBounds[0], tank.bounds[0]);
        // the player at the world bounds' left side
        PlayerUnit player = GameWorld.player;
        player.values[2] = 4;
        player.setPosition((short) 26, (short) 300);
        assertFalse(player.moveDirection(6));
        assertEquals(26 + player.savedBounds[0], player.bounds[0]);
    }

    @Test
    public void theSideListsHoldEachSidesUnitsOnly() {
        // 0 the player and 8 the allied tank; 2 tank, 3 soldier, 4 building, 6 boss; 5 a template, 1 the rules, 7 a zone
        assertTrue(listed(GameWorld.allyIds, GameWorld.allyCount, 0));
        assertTrue(listed(GameWorld.allyIds, GameWorld.allyCount, 8));
        // The step skips 5, the template: id runs 2, 3, 4, 6 and the loop stops at 7.
        for (int id = 2; id <= 6; id += id == 4 ? 2 : 1) {
            assertTrue(listed(GameWorld.enemyIds, GameWorld.enemyCount, id));
            assertTrue(listed(GameWorld.unitIds, GameWorld.unitCount, id));
        }
        int[] neither = {1, 5, 7, 9};
        for (int i = 0; i < neither.length; i++) {
            assertFalse(listed(GameWorld.unitIds, GameWorld.unitCount, neither[i]));
        }
        // Removing the building drops it from the enemy list, and a clone of the template is a
        // BattleActor stored at the slot its own stats[1] names.
        GameWorld.removeActor(GameWorld.actors[4]);
        assertFalse(listed(GameWorld.enemyIds, GameWorld.enemyCount, 4));
        Actor soldier = GameWorld.cloneActor(GameWorld.actors[5]);
        assertTrue(soldier instanceof BattleActor);
        assertSame(soldier, GameWorld.actors[soldier.stats[1]]);
    }

    @Test
    public void theCameraCentresOnThePlayerInsideTheMapAndLeadsAJump() {
        // The screen is 176 by 220, so centring puts the camera 88 left of and 110 above the
        // player: x 120 gives 32, while y is held so the view ends at the map's bottom.
        assertEquals(120 - 88, GameWorld.cameraX);
        assertEquals(Level.mapHeight - 220, GameWorld.cameraY);
        GameWorld.player.setPosition((short) 320, (short) 320);
        Play.tick();
        assertEquals(320 - 88, GameWorld.cameraX);
        assertEquals(320 - 110, GameWorld.cameraY);
        GameWorld.crossY = -60;
        Play.tick();
        // With crossY at -60 the camera moves 56 further down on the next tick, and 20 ticks later
        // it is centred again.
        assertEquals(320 + 56 - 110, GameWorld.cameraY);
        Play.ticks(20);
        assertEquals(320 - 110, GameWorld.cameraY);
    }
}
