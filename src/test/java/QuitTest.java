/*
 * From the title, left then left soft opens the quit dialog; right soft backs out, and two left
 * softs end the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMicroEmulator.class)
public class QuitTest {
    @Test
    public void quitAsksThenEndsTheMidlet() {
        Play.press(Play.LEFT, Play.LEFT_SOFT);
        assertEquals(Play.DIALOG, Play.pixel(88, 110));
        Play.press(Play.RIGHT_SOFT);
        assertNotNull(CMIDlet.instance);
        Play.press(Play.LEFT_SOFT, Play.LEFT_SOFT);
        assertNull(CMIDlet.instance);
    }
}
