/*
 * Plays a fresh stage 0 through Play with key presses and ticks, then checks the player's
 * position, its lock and turret, shot counts, a HUD pixel and the pause and menu screens. Each
 * test starts from the title through newGame, so the player field is the stage's own player.
 * Positions are read from stats[8] and stats[9], the pair Play.place sets.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMicroEmulator.class)
public class BattleControlsTest {
    private PlayerUnit player;

    @Before
    public void newGame() throws Exception {
        player = Play.newGame();
    }

    @Test
    public void stageZeroShowsItsActorsAndTheHud() {
        String classes = "";
        for (int i = 0; i < GameWorld.actors.length; i++) {
            if (GameWorld.actors[i] != null) {
                classes += GameWorld.actors[i].getClass().getName() + " ";
            }
        }
        // Each name is matched with a trailing space, so Enemy cannot be satisfied by the text of
        // EnemyActor alone.
        String[] expected = {"PlayerUnit", "Monster", "BattleActor", "EnemyActor", "Enemy", "TimedSpawner", "ZoneTrigger"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(classes, classes.indexOf(expected[i] + " ") >= 0);
        }
        Play.ticks(30);
        assertEquals(0xE02020, Play.pixel(10, 6));
    }

    @Test
    public void movesInEightDirections() {
        int[] keys = {Play.UP, Play.DOWN, Play.LEFT, Play.RIGHT, '1', '3', '7', '9'};
        // The number keys 1, 3, 7 and 9 move diagonally: key 7, for instance, must leave x below
        // 300 and y above 540, the signs -1 and 1.
        int[][] signs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
        for (int i = 0; i < keys.length; i++) {
            Play.place(player, 300, 540);
            Play.hold(keys[i], 16);
            assertEquals("key " + keys[i], signs[i][0], Integer.signum(player.stats[8] - 300));
            assertEquals("key " + keys[i], signs[i][1], Integer.signum(player.stats[9] - 540));
        }
    }

    @Test
    public void wallsAndTheWorldBoundsStopThePlayer() {
        Play.place(player, 150, 264);
        Play.hold(Play.RIGHT, 20);
        assertTrue(player.stats[8] > 150 && player.stats[8] < 160);
        Play.place(player, 40, 560);
        Play.hold(Play.LEFT, 20);
        assertTrue(player.stats[8] >= 24 && player.stats[8] < 40);
    }

    @Test
    public void theTurretTurnsTowardTheLockedEnemy() {
        Play.place(player, 300, 500);
        Play.ticks(12);
        // After 12 ticks the lock is on actor 3, and the turret's slot 16 equals slot 15, which
        // must be the 16-way direction of the aim vector.
        assertEquals(3, player.targetId);
        assertEquals(player.turret[16], player.turret[15]);
        assertEquals(Actor.toDirection(player.aimX - player.stats[8], player.aimY - player.stats[9], 16), player.turret[15]);
    }

    @Test
    public void fireShootsAndZeroSwitchesTheLockedEnemy() {
        // the gun starts unloaded
        Play.ticks(12);
        Play.press('5');
        // The 12 ticks load the gun, and one press of 5 puts three type 1 shots in flight.
        assertEquals(3, Play.shots(1));
        Play.place(player, 350, 400);
        Play.ticks(2);
        int first = player.targetId;
        assertTrue(first == 2 || first == 3);
        Play.press('0');
        // The two candidates are 2 and 3, so 5 - first names the other: a lock on 2 must move to 3
        // after the 0 key, and a lock on 3 must move to 2.
        assertEquals(5 - first, player.targetId);
    }

    @Test
    public void starAimsAGrenadeAndFireThrowsItToTheAim() {
        Play.ticks(12);
        Play.press('*');
        assertTrue(PlayerUnit.abilityActive);
        Play.hold(Play.UP, 10);
        int aimX = player.aimX;
        int aimY = player.aimY;
        assertTrue(aimY < player.stats[9] - 60);
        Play.press('5');
        assertEquals(1, Play.shots(5));
        assertEquals(9, PlayerUnit.abilityCharges);
        assertFalse(PlayerUnit.abilityActive);
        Play.ticks(6);
        // Six ticks after the throw the grenade, type 5, is counted as type 57, and that shot must
        // lie within 3 units (x plus y distance) of the aim point taken before the throw.
        assertEquals(1, Play.shots(57));
        for (int i = 0; i < GameWorld.actors.length; i++) {
            if (GameWorld.actors[i] instanceof Projectile && GameWorld.actors[i].stats[7] == 57) {
                assertTrue(Math.abs(GameWorld.actors[i].stats[8] - aimX) + Math.abs(GameWorld.actors[i].stats[9] - aimY) < 3);
            }
        }
    }

    @Test
    public void standingBesideAnEdgeThenPushingTowardItJumpsAcross() {
        Play.hold(Play.UP, 15);
        // Holding up for 15 ticks stops at y 500, beside the edge; after a short wait one more
        // press of up carries the player 60 across, to 440, within 40 ticks.
        assertEquals(500, player.stats[9]);
        Play.ticks(8);
        Play.press(Play.UP);
        Play.ticks(40);
        assertEquals(440, player.stats[9]);
    }

    @Test
    public void hashClosesAndOpensThePanels() {
        Play.ticks(30);
        Play.press('#');
        Play.ticks(30);
        assertFalse(0xE02020 == Play.pixel(10, 6));
        Play.press('#');
        Play.ticks(30);
        assertEquals(0xE02020, Play.pixel(10, 6));
    }

    // the battle holds still after the key, and goes on after the other
    private static void assertPausedBetween(int key, int resume) {
        Play.press(key);
        // Five ticks must leave elapsed unchanged, and two ticks after the resume key it must have
        // grown.
        int elapsed = GameWorld.elapsed;
        Play.ticks(5);
        assertEquals(elapsed, GameWorld.elapsed);
        Play.press(resume);
        Play.ticks(2);
        assertTrue(GameWorld.elapsed > elapsed);
    }

    @Test
    public void leftSoftShowsTheMissionUntilAKey() {
        assertPausedBetween(Play.LEFT_SOFT, Play.FIRE);
    }

    @Test
    public void theBattleMenuContinuesHelpsAndEndsTheBattle() {
        assertPausedBetween(Play.RIGHT_SOFT, Play.LEFT_SOFT);
        // The same three keys are sent twice: after the first set, the scroll offset falls as
        // ticks pass; after the second, the battle still stands until one more left soft clears
        // the player and brings back the title colour.
        Play.press(Play.RIGHT_SOFT, Play.UP, Play.LEFT_SOFT);
        int top = GameUI.scrollOffset;
        Play.ticks(2);
        assertTrue(GameUI.scrollOffset < top);
        Play.press(Play.RIGHT_SOFT, Play.UP, Play.LEFT_SOFT);
        assertNotNull(GameWorld.player);
        Play.press(Play.LEFT_SOFT);
        assertNull(GameWorld.player);
        assertEquals(Play.TITLE, Play.pixel(4, 4));
    }
}
