/*
 * Wins stage 0, changes score and charges in memory, resets, and checks that Continue brings back
 * the saved stage, score and charges.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMicroEmulator.class)
public class ContinueTest {
    @Test
    public void continueAfterARestartStartsTheSavedStageWithItsScore() throws Exception {
        Play.newGame();
        ProgressTest.clearStage();
        Play.press('0');
        int score = GameWorld.score;
        PlayerUnit.abilityCharges = 3;
        GameWorld.score = 0;
        GameWorld.resetGame();
        // The runner holds the old screen's lock, so the new screen is locked too while its keys
        // are played.
        synchronized (CMIDlet.gameScreen = new GameWorld()) {
            Play.press(Play.LEFT_SOFT);
            assertEquals(1, GameWorld.currentStage);
            assertEquals(score, GameWorld.score);
            assertEquals(10, PlayerUnit.abilityCharges);
        }
    }
}
