/*
 * Checks that a difficulty picked from the title menu is applied again when a fresh GameWorld is
 * built.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMicroEmulator.class)
public class SettingsTest {
    @Test
    public void difficultyIsKeptAfterARestart() {
        Play.press(Play.RIGHT, Play.RIGHT, Play.LEFT_SOFT, Play.RIGHT, Play.RIGHT, Play.LEFT_SOFT);
        assertEquals(2, GameWorld.difficulty);
        assertEquals(Play.TITLE, Play.pixel(4, 4));
        // Zeroing the field first means only the new GameWorld can set it back to 2.
        GameWorld.difficulty = 0;
        synchronized (CMIDlet.gameScreen = new GameWorld()) {
            assertEquals(2, GameWorld.difficulty);
        }
    }
}
