/*
 * Runs stage 0's enemies and the allied tank over many ticks against a player with 5000 health and
 * checks firing, chasing, turret turning, respawning and sending soldiers, then what pick-ups and
 * the player's own shots and grenade change. Shots are counted by type with Play.shots, and a kill
 * is read from flag 1024.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMicroEmulator.class)
public class CombatTest {
    // stage 0: 2 tank, 3 soldier, 4 building, 5 its template, 6 boss, 7 zone, 8 allied tank, 9-13 pick-ups
    private PlayerUnit player;

    @Before
    public void stageZero() throws Exception {
        player = Play.newGame();
        // Health and its maximum are raised far above the 200 a new game gives, so long runs of
        // enemy fire do not bring the player to zero.
        player.values[0] = player.values[1] = 5000;
    }

    private static int soldiers() {
        int count = 0;
        for (int i = 0; i < GameWorld.actors.length; i++) {
            if (GameWorld.actors[i] instanceof BattleActor) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void anEnemyTankSeesChasesTurnsItsTurretAndFires() {
        Monster tank = (Monster) GameWorld.actors[2];
        Play.place(player, 330, 450);
        // The distance is taken before the run, so the tank must end closer; its turret must be
        // within one of the 16 directions to the player, and a gap of 15 also counts as one step,
        // across the wrap from 15 to 0.
        int distance = Rand.distance(tank.stats[8] - 330, tank.stats[9] - 450);
        boolean fired = false;
        for (int i = 0; i < 80; i++) {
            Play.tick();
            fired |= Play.shots(2) > 0;
        }
        assertTrue(fired);
        assertTrue(player.values[0] < 5000);
        assertTrue(Rand.distance(tank.stats[8] - 330, tank.stats[9] - 450) < distance);
        int turn = Math.abs(tank.turret[15] - tank.headingFrom(330, 450, 16));
        assertTrue(turn <= 1 || turn == 15);
    }

    @Test
    public void aTankRespawnsAsOftenAsItsDataSays() {
        GameWorld.startStage(1);
        Actor tank = GameWorld.actors[2];
        for (int life = 0; life < 2; life++) {
            // Each shot is type 25 with 1000 damage, fired from 30 above the tank; after 45 ticks
            // the first kill ends with flag 16 set and 1024 clear, and the second does not.
            Projectile.fireAt(tank.stats[8], tank.stats[9] - 30, 1, tank.stats[8], tank.stats[9], 25, 1000);
            Play.ticks(5);
            assertTrue(tank.hasFlag(1024));
            Play.ticks(45);
            assertEquals(life == 0, tank.hasFlag(16) && !tank.hasFlag(1024));
        }
    }

    @Test
    public void theAlliedTankComesWithItsSceneAndFiresAtTheEnemy() {
        Play.place(player, 150, 340);
        Play.ticks(70);
        Actor ally = GameWorld.actors[8];
        assertTrue(ally.hasFlag(16));
        Play.place(player, ally.stats[8] - 60, ally.stats[9]);
        Monster tank = (Monster) GameWorld.actors[2];
        // The tank is set 90 to the right of the ally, on its row, so the ally has an enemy beside
        // it.
        tank.setPosition((short) (ally.stats[8] + 90), ally.stats[9]);
        Play.ticks(90);
        assertTrue(tank.values[0] < tank.values[1]);
    }

    @Test
    public void aSoldierSeesThePlayerClosesInAndShoots() {
        BattleActor soldier = (BattleActor) GameWorld.actors[3];
        Play.place(player, 300, 500);
        boolean shot = false;
        for (int i = 0; i < 60 && !shot; i++) {
            Play.tick();
            shot = Play.shots(3) > 0;
        }
        assertTrue(shot);
        assertTrue(soldier.stats[9] > 420);
    }

    @Test
    public void aSoldierWithOneGunInItsDataFiresThatGun() {
        BattleActor soldier = (BattleActor) GameWorld.actors[3];
        // Killing the tank first keeps its type 2 shots from counting as the soldier's.
        GameWorld.actors[2].takeHit(0, 0, 0, 5000);
        Play.place(player, 300, 500);
        // the gun kept (its shot, its chance) and the gun left out; the first fires shot 2, the second shot 3
        int[][] guns = {{15, 18, 19}, {19, 22, 15}};
        for (int gun = 0; gun < 2; gun++) {
            soldier.values[guns[gun][0]] = (short) (2 + gun);
            soldier.values[guns[gun][1]] = 1000;
            soldier.values[guns[gun][2]] = -1;
            boolean shot = false;
            for (int i = 0; i < 60 && !shot; i++) {
                Play.tick();
                shot = Play.shots(2 + gun) > 0;
            }
            assertTrue("gun " + gun, shot);
        }
    }

    @Test
    public void theBossWaitsWakesWhenThePlayerEntersItsAreaAndFiresVolleys() {
        EnemyActor boss = (EnemyActor) GameWorld.actors[6];
        Play.ticks(5);
        // Five ticks in, the boss is in state 7; placing the player at (450, 470) wakes it, and
        // the left world bound then moves to 425.
        assertEquals(7, boss.stats[3]);
        Play.place(player, 450, 470);
        boolean volley = false;
        for (int i = 0; i < 300 && !volley; i++) {
            Play.tick();
            volley = Play.shots(0) + Play.shots(6) + Play.shots(8) > 0;
        }
        assertTrue(volley);
        assertEquals(425, GameWorld.worldBounds[0]);
    }

    @Test
    public void theBuildingFiresAndSendsSoldiersMadeFromItsTemplate() {
        int before = soldiers();
        Play.place(player, 470, 250);
        Play.ticks(5);
        // Standing at (470, 250) makes the building send two soldiers within five ticks; they get
        // ids from 14 up, and each must have flag 16 and be on the enemy side.
        assertEquals(before + 2, soldiers());
        for (int id = 14; id < GameWorld.actors.length; id++) {
            Actor sent = GameWorld.actors[id];
            if (sent instanceof BattleActor) {
                assertTrue("flags " + sent.stats[2], sent.hasFlag(16) && sent.isEnemy());
            }
        }
        // a volley is of none to two shots
        boolean fired = false;
        for (int i = 0; i < 300 && !fired; i++) {
            Play.tick();
            fired = Play.shots(4) > 0;
        }
        assertTrue(fired);
    }

    @Test
    public void pickUpsHealAddAGrenadeAndChangeThePlayersKind() {
        player.values[0] = 100;
        // Pick-ups 9 to 13 stand 40 apart on y 590; the first three keep kind 0, then 12 and 13
        // give kinds 1 and 2, each setting selectedIndex, the animation id in stats[6] and
        // values[21] from that kind's statTable row.
        int[] kinds = {0, 0, 0, 1, 2};
        for (int i = 0; i < 5; i++) {
            Play.place(player, 200 + 40 * i, 590);
            Play.ticks(3);
            assertTrue(GameWorld.actors[9 + i].hasFlag(1024));
            assertEquals(kinds[i], GameWorld.selectedIndex);
            assertEquals(GameWorld.animIds[kinds[i]], player.stats[6]);
            assertEquals(PlayerUnit.statTable[kinds[i]][21], player.values[21]);
        }
        assertEquals(200, player.values[0]);
        assertEquals(11, PlayerUnit.abilityCharges);
    }

    @Test
    public void thePlayersShotsAndGrenadeDestroyEnemies() {
        Monster tank = (Monster) GameWorld.actors[2];
        // hits would keep the player in its hurt state, where keys do nothing
        PlayerUnit.hurtCooldown = 100000;
        Play.place(player, 360, 330);
        // the turret aims between shots
        for (int i = 0; i < 16 && !tank.hasFlag(1024); i++) {
            Play.ticks(4);
            Play.hold('5', 6);
        }
        assertTrue(tank.hasFlag(1024));
        int score = GameWorld.score;
        assertTrue(score >= 60);
        Play.place(player, 470, 280);
        Play.press('*');
        // From (470, 280) the star key starts aiming, 17 ticks of up move the aim toward the
        // building, and fire throws the grenade.
        Play.hold(Play.UP, 17);
        Play.press('5');
        Play.ticks(15);
        assertTrue(GameWorld.actors[4].hasFlag(1024));
        assertTrue(GameWorld.score >= score + 200);
    }
}
