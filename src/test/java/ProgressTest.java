/*
 * Checks how a stage ends: clearing the enemy side wins and waits for a key before the next stage
 * starts and is saved, the last stage shows an ending and then the title, and losing the player or
 * running out of time ends the battle.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMicroEmulator.class)
public class ProgressTest {
    @Before
    public void stageZero() throws Exception {
        Play.newGame();
    }

    // destroys the enemy side, walking into the boss's area to wake it
    static void clearStage() {
        // At most 20 rounds of 50 ticks, stopping once outcome is 1, the win.
        for (int round = 0; round < 20 && TimedSpawner.outcome != 1; round++) {
            for (int i = 0; i < GameWorld.enemyCount; i++) {
                Actor enemy = GameWorld.actors[GameWorld.enemyIds[i]];
                // A boss in state 7 refuses hits, so the player is moved to 10 past the point in
                // its stats[10] and stats[11] to wake it, and a later round can then hit it.
                if (enemy instanceof EnemyActor && enemy.stats[3] == 7) {
                    Play.place(GameWorld.player, enemy.stats[10] + 10, enemy.stats[11] + 10);
                } else if (enemy.canBeTargeted()) {
                    enemy.takeHit(0, 0, 0, 5000);
                }
            }
            Play.ticks(50);
        }
    }

    @Test
    public void winningAStageAsksForAKeyThenStartsTheNextAndSavesIt() {
        clearStage();
        assertEquals(1, TimedSpawner.outcome);
        int elapsed = GameWorld.elapsed;
        Play.ticks(5);
        assertEquals(elapsed, GameWorld.elapsed);
        Play.press('0');
        assertEquals(1, GameWorld.currentStage);
        assertTrue(GameWorld.getSaveFlags()[0]);
        assertEquals(1, GameUI.getUnlockedStage());
    }

    @Test
    public void winningTheLastStageShowsTheEndingThenTheTitle() {
        GameWorld.startStage(2);
        clearStage();
        Play.press('0');
        assertNull(GameWorld.player);
        // The ending screen reads black at this pixel; after 200 ticks the title colour returns.
        assertEquals(0, Play.pixel(4, 4));
        Play.ticks(200);
        assertEquals(Play.TITLE, Play.pixel(4, 4));
    }

    @Test
    public void losingThePlayerEndsTheBattleBackAtTheTitle() {
        PlayerUnit.hurtCooldown = 0;
        GameWorld.player.takeHit(0, 0, 0, 5000);
        Play.ticks(40);
        assertEquals(-1, TimedSpawner.outcome);
        assertNull(GameWorld.player);
        assertEquals(Play.TITLE, Play.pixel(4, 4));
    }

    @Test
    public void runningOutOfTimeLosesTheStage() {
        // Set one below the limit 5 * 60000 / tempo: the first tick keeps the player, the second
        // ends the battle.
        GameWorld.elapsed = 5 * 60000 / GameWorld.tempo - 1;
        Play.tick();
        assertNotNull(GameWorld.player);
        Play.tick();
        assertNull(GameWorld.player);
    }

    @Test
    public void conditionsCompareAsTheirOperatorSays() {
        int[][] cases = {{0, 3, 3}, {1, 3, 4}, {2, 3, 4}, {3, 4, 4}, {4, 5, 4}, {5, 4, 4}};
        for (int i = 0; i < cases.length; i++) {
            assertTrue("op " + i, GameWorld.checkCondition(cases[i][1], cases[i][0], cases[i][2]));
            // The false case shifts the first operand by 1 for operator 1, by 2 for operators 0 to
            // 3 and by -2 for 4 and 5, so operator 4, true at 5 against 4, must be false at 3.
            assertFalse("op " + i, GameWorld.checkCondition(cases[i][1] + (i == 1 ? 1 : i < 4 ? 2 : -2), cases[i][0], cases[i][2]));
        }
    }
}
