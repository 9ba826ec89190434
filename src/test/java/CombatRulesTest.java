/*
 * Tests hit, kill, scoring and sighting rules on stage 0's actors by calling takeHit, fireAt and
 * the Rand helpers directly, reading health from values[0], state from stats[3] and totals from
 * GameWorld.score and progress.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMicroEmulator.class)
public class CombatRulesTest {
    @Before
    public void stageZero() throws Exception {
        Play.newGame();
    }

    @Test
    public void aTankIsHurtThenKilledScoredAndThrowsDebris() {
        Actor tank = GameWorld.actors[2];
        assertTrue(tank.takeHit(0, 0, 0, 10));
        // The tank starts at 60: a hit of 10 leaves 50 in state 3, and a further 50 reaches 0,
        // state 4, hidden and untargetable, adding 60 to the score.
        assertEquals(50, tank.values[0]);
        assertEquals(3, tank.stats[3]);
        tank.takeHit(0, 0, 0, 50);
        assertEquals(4, tank.stats[3]);
        assertTrue(tank.isHidden() && !tank.canBeTargeted());
        assertEquals(60, GameWorld.score);
        assertNotNull(tank.attachments);
    }

    @Test
    public void aSoldierIsStaggeredAndDiesWhenItsHealthIsGone() {
        Actor soldier = GameWorld.actors[3];
        assertTrue(soldier.takeHit(0, 0, 0, 10));
        int state = soldier.stats[3];
        assertTrue(state == 3 || state == 13);
        Play.ticks(3);
        assertEquals(20, soldier.values[0]);
        soldier.setState((short) 0);
        while (!soldier.isHidden()) {
            soldier.takeHit(0, 0, 0, 30);
            Play.ticks(3);
        }
        assertEquals(30, GameWorld.score);
    }

    @Test
    public void aBuildingFallsForItsWorthButAPickUpCannotBeHit() {
        // Actor 9, a pick-up, refuses even 1000 damage, while the building takes it, scores 200
        // and moves progress to 2; 40 ticks later flag 16 is cleared.
        assertFalse(GameWorld.actors[9].takeHit(0, 0, 0, 1000));
        Actor building = GameWorld.actors[4];
        assertTrue(building.takeHit(0, 0, 0, 1000));
        assertEquals(4, building.stats[3]);
        assertEquals(200, GameWorld.score);
        assertEquals(2, GameWorld.progress);
        Play.ticks(40);
        assertFalse(building.hasFlag(16));
    }

    @Test
    public void aMovingEnemyStopsWhenItHitsAnyUnitOfTheOtherSide() {
        Enemy building = (Enemy) GameWorld.actors[4];
        Actor ally = GameWorld.actors[8];
        // the allied tank in play, as after its scene, under a building that moves; the player far off
        ally.setFlags(16);
        Play.place(ally, building.stats[8], building.stats[9]);
        building.values[2] = 2;
        building.setState((short) 1);
        Play.tick();
        assertTrue(ally.values[0] < ally.values[1]);
        assertEquals(0, building.stats[3]);
    }

    @Test
    public void eachTankCountsItsOwnWayHome() {
        Monster tank = (Monster) GameWorld.actors[2];
        Monster[] tanks = {tank, (Monster) GameWorld.cloneActor(tank)};
        for (int i = 0; i < tanks.length; i++) {
            // home too far to reach before the tank gives up, after 100 ticks
            tanks[i].startX = tanks[i].startY = 40;
            tanks[i].setState((short) 11);
        }
        Play.ticks(60);
        assertEquals(11, tanks[0].stats[3]);
        assertEquals(11, tanks[1].stats[3]);
        Play.ticks(45);
        assertEquals(9, tanks[0].stats[3]);
        assertEquals(9, tanks[1].stats[3]);
    }

    @Test
    public void theBossCannotBeHurtWhileItWaits() {
        Actor boss = GameWorld.actors[6];
        // While the boss waits it refuses 1000 damage; one tick after the player stands at (450,
        // 470) the same hit kills it for 300, and 60 ticks later the world bounds' left side is
        // back at 24.
        assertFalse(boss.takeHit(0, 0, 0, 1000));
        Play.place(GameWorld.player, 450, 470);
        Play.tick();
        assertTrue(boss.takeHit(0, 0, 0, 1000));
        assertEquals(300, GameWorld.score);
        Play.ticks(60);
        assertEquals(24, GameWorld.worldBounds[0]);
    }

    @Test
    public void thePlayerIsSparedJustAfterAHitAndFallsAtZero() {
        PlayerUnit player = GameWorld.player;
        PlayerUnit.hurtCooldown = 0;
        assertTrue(player.takeHit(0, 0, 0, 50));
        // The player starts at 200: a hit of 50 leaves 150, a second hit at once is refused while
        // hurtCooldown runs, and once it is cleared 500 damage gives state 4, then hiding within
        // 20 ticks.
        assertEquals(150, player.values[0]);
        assertFalse(player.takeHit(0, 0, 0, 50));
        PlayerUnit.hurtCooldown = 0;
        player.takeHit(0, 0, 0, 500);
        assertEquals(4, player.stats[3]);
        Play.ticks(20);
        assertTrue(player.isHidden());
    }

    @Test
    public void shotsHitOnlyTheOtherSide() {
        Actor tank = GameWorld.actors[2];
        PlayerUnit player = GameWorld.player;
        PlayerUnit.hurtCooldown = 0;
        Projectile.fireAt(player.stats[8], player.stats[9] - 40, 2, player.stats[8], player.stats[9], 25, 20);
        Projectile.fireAt(tank.stats[8], tank.stats[9] - 40, 2, tank.stats[8], tank.stats[9], 21, 20);
        Play.ticks(6);
        // Each shot carries 20 damage from 40 above its target: type 25 leaves the player at 200
        // and type 21 leaves the tank at 60, while type 21 takes the player to 180 and type 29
        // takes the tank to 40.
        assertEquals(200, player.values[0]);
        assertEquals(60, tank.values[0]);
        Projectile.fireAt(player.stats[8], player.stats[9] - 40, 2, player.stats[8], player.stats[9], 21, 20);
        Projectile.fireAt(tank.stats[8], tank.stats[9] - 40, 2, tank.stats[8], tank.stats[9], 29, 20);
        Play.ticks(6);
        assertEquals(180, player.values[0]);
        assertEquals(40, tank.values[0]);
    }

    @Test
    public void wallsStopShotsAndSight() {
        assertFalse(Rand.hasLineOfSight(150, 264, 220, 264));
        assertTrue(Rand.hasLineOfSight(300, 520, 300, 400));
        Projectile.fireAt(140, 264, 2, 230, 264, 29, 20);
        Play.ticks(3);
        // A shot along the blocked line is counted as type 58 within three ticks.
        assertEquals(1, Play.shots(58));
    }

    @Test
    public void anglesAndSectorsTurnWithTheHeading() {
        // Rand.angle uses 256 steps to a turn: +x is 0, +y 64, -x 128, -y 192, and the diagonal
        // (7, 7) gives 32.
        assertEquals(0, Rand.angle(5, 0));
        assertEquals(64, Rand.angle(0, 5));
        assertEquals(128, Rand.angle(-5, 0));
        assertEquals(192, Rand.angle(0, -5));
        assertEquals(32, Rand.angle(7, 7));
        // The sector turns with the first argument: at heading 0 the point (95, 0) is inside and
        // (0, 95) outside, and at 64 it is the other way round.
        assertTrue(Rand.inSector(0, 0, 0, 100, 80, 95, 0));
        assertFalse(Rand.inSector(0, 0, 0, 100, 80, 0, 95));
        assertTrue(Rand.inSector(64, 0, 0, 100, 80, 0, 95));
        assertFalse(Rand.inSector(64, 0, 0, 100, 80, 95, 0));
    }
}
