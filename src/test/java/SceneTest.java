/*
 * Plays zone 7's scene with the allied tank after moving the tank and soldier out of the way, then
 * drives a hand-built keyframe track through followKeyframes.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMicroEmulator.class)
public class SceneTest {
    // stage 0: zone 7 (80,300)-(240,380) brings in the allied tank 8, which then drives to (260,340) and (300,300)
    private PlayerUnit player;
    private Actor ally;

    @Before
    public void stageZero() throws Exception {
        player = Play.newGame();
        ally = GameWorld.actors[8];
        // no enemy near the scene
        GameWorld.actors[2].takeHit(0, 0, 0, 5000);
        Play.place(GameWorld.actors[3], 560, 60);
    }

    @Test
    public void enteringTheZonePlaysItsSceneWithItsTextThenPlayGoesOn() {
        Play.place(player, 150, 340);
        Play.ticks(2);
        assertTrue(ally.hasFlag(16));
        Play.hold(Play.DOWN, 20);
        // The player stays on y 340 through 20 ticks of down while the scene plays, and moves once
        // it ends.
        assertEquals(340, player.stats[9]);
        assertTrue(ally.stats[8] > 40 && ally.stats[8] < 260);
        assertEquals("援军到达！友军坦克加入战斗。", GameWorld.missionText);
        Play.ticks(30);
        assertNull(GameWorld.triggerData);
        // Each of the ally's two waypoints is counted once: in the queue, by flag 512, or by x
        // already past 260.
        assertEquals(2, ally.queue.size() + (ally.hasFlag(512) ? 1 : 0) + (ally.stats[8] > 260 ? 1 : 0));
        Play.hold(Play.DOWN, 20);
        assertTrue(player.stats[9] > 340);
        Play.place(player, 150, 340);
        Play.tick();
        assertNull(GameWorld.triggerData);
    }

    @Test
    public void aZoneTakenOverByAnotherPlaysNoMore() {
        Play.place(player, 150, 340);
        Play.ticks(60);
        assertNull(GameWorld.triggerData);
        // a second zone over the first, with no scene of its own
        Actor other = GameWorld.cloneActor(GameWorld.actors[7]);
        Play.ticks(2);
        // The clone over zone 7 becomes the active trigger and hides zone 7 within two ticks.
        assertSame(other, GameWorld.activeTrigger);
        assertTrue(GameWorld.actors[7].isHidden());
        assertNull(GameWorld.triggerData);
    }

    @Test
    public void theScriptedTankWaitsForItsSceneThenDrivesItsScript() {
        Play.ticks(20);
        // Both waypoints are already queued after 20 ticks, but the ally reaches (300, 300) only
        // after the player enters the zone.
        assertEquals(2, ally.queue.size());
        Play.place(player, 150, 340);
        boolean reached = false;
        for (int i = 0; i < 100; i++) {
            Play.tick();
            reached |= ally.stats[8] == 300 && ally.stats[9] == 300;
        }
        assertTrue(reached);
        assertTrue(ally.arrived);
    }

    private static byte[] key(int time, int x, int y, int flags) {
        // A key is 9 bytes: the time big-endian in two bytes, then 1 and 0, x and y big-endian in
        // two bytes each, and the flags byte.
        return new byte[] {(byte) (time >> 8), (byte) time, 1, 0, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y, (byte) flags};
    }

    @Test
    public void keyframesAreFollowedBetweenKeysUntilTheTrackEnds() {
        byte[] track = new byte[27];
        System.arraycopy(key(0, 0, 0, 0), 0, track, 0, 9);
        System.arraycopy(key(10, 100, 300, 0), 0, track, 9, 9);
        System.arraycopy(key(12, 100, 300, 8), 0, track, 18, 9);
        GameWorld.keyframes = new byte[][][] {{track}};
        GameWorld.keyframeSet = 0;
        ally.trackIndex = 0;
        ally.keyIndex = 0;
        // keyTime is keyTick / 3: tick 15 gives time 5, halfway from the key at 0, (0, 0), to the
        // key at 10, (100, 300), so the result is (50, 150); tick 30 gives time 10, exactly that
        // key.
        int[][] expected = {{0, 0, 0}, {15, 50, 150}, {30, 100, 300}};
        for (int i = 0; i < expected.length; i++) {
            GameWorld.keyTick = expected[i][0];
            GameWorld.keyTime = GameWorld.keyTick / 3;
            ally.followKeyframes();
            assertEquals(expected[i][1], ally.stats[8]);
            assertEquals(expected[i][2], ally.stats[9]);
        }
        assertTrue(ally.hasFlag(16));
        GameWorld.keyTick = 36;
        GameWorld.keyTime = 12;
        ally.followKeyframes();
        // At time 12 the key with flags 8 is reached and the track is left, so trackIndex becomes
        // -1.
        assertEquals(-1, ally.trackIndex);
    }
}
