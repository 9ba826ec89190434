/*
 * Drives the title menu in the emulator with key presses, then checks what is drawn by sampling
 * pixel colours and checks game state through the static fields of GameWorld and GameUI. The setup
 * hook calls Play.toTitle before each test, so every press sequence starts from the same menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMicroEmulator.class)
public class TitleMenuTest {
    @Before
    public void title() throws Exception {
        Play.toTitle();
    }

    @Test
    public void newGameStartsStageZero() {
        assertEquals(Play.TITLE, Play.pixel(4, 4));
        Play.press(Play.LEFT_SOFT);
        assertNotNull(GameWorld.player);
        assertEquals(0, GameWorld.currentStage);
    }

    @Test
    public void newGameOverASaveWarnsFirst() {
        // Writing a save record and then re-pushing state 0 lets the menu pick up the saved game.
        GameWorld.saveRecord("RMS_GAME", 1);
        GameUI.popState();
        GameUI.pushState(0);
        // the cursor starts on Continue when a game is saved
        Play.press(Play.LEFT, Play.LEFT_SOFT);
        assertEquals(Play.DIALOG, Play.pixel(88, 110));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(Play.TITLE, Play.pixel(88, 110));
        assertNull(GameWorld.player);
        // Opening the warning again and confirming it must start a fresh game at stage zero with
        // the first save flag cleared.
        Play.press(Play.LEFT_SOFT, Play.LEFT_SOFT);
        assertEquals(0, GameWorld.currentStage);
        assertNotNull(GameWorld.player);
        assertFalse(GameWorld.getSaveFlags()[0]);
    }

    @Test
    public void continueWithoutASaveSaysSo() {
        Play.press(Play.RIGHT, Play.LEFT_SOFT);
        // the dialog's box, 140 by 80 about the screen's centre
        assertEquals(Play.DIALOG, Play.pixel(18, 70));
        assertEquals(Play.DIALOG, Play.pixel(157, 149));
        // One pixel past the box's left and bottom edges the title must still show, which pins the
        // box's exact extent.
        assertEquals(Play.TITLE, Play.pixel(17, 110));
        assertEquals(Play.TITLE, Play.pixel(88, 150));
        assertNull(GameWorld.player);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(Play.TITLE, Play.pixel(88, 110));
    }

    @Test
    public void continueStartsTheHighestUnlockedStage() {
        GameUI.unlockStage(1);
        GameWorld.saveRecord("RMS_GAME", 1);
        GameWorld.resetGame();
        GameUI.popState();
        GameUI.pushState(0);
        Play.press(Play.LEFT_SOFT);
        assertEquals(1, GameWorld.currentStage);
        assertNotNull(GameWorld.player);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        Play.press(Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.LEFT_SOFT);
        // The offset is read right after opening, so its drop by the next check shows that the
        // text scrolls by itself on a black screen.
        int top = GameUI.scrollOffset;
        assertEquals(0, Play.pixel(4, 4));
        assertTrue(GameUI.scrollOffset < top);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(Play.TITLE, Play.pixel(4, 4));
        Play.press(Play.RIGHT, Play.LEFT_SOFT);
        top = GameUI.scrollOffset;
        assertEquals(0, Play.pixel(4, 4));
        assertTrue(GameUI.scrollOffset < top);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(Play.TITLE, Play.pixel(4, 4));
    }
}
