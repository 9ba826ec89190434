import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/** Plays the running game as a player would: keys in, ticks, and what the screen shows. */
final class Play {
    /**
     * Key codes as the game receives them; digits, '*' and '#' are passed as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Matches the game's screen size, 176 by 220.
     */
    private static final Image screen = Image.createImage(176, 220);

    // one tick as the game's loop runs it, while the MIDlet lives: a step, then the screen drawn
    static void tick() {
        GameWorld game = CMIDlet.gameScreen;
        // Once the MIDlet is gone there is no screen, and ticks do nothing.
        if (game != null) {
            game.step();
            game.paint(screen.getGraphics());
        }
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    // each key is pressed for one tick and let go for one
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            // Fetched once, so the release goes to the screen that got the press.
            GameWorld game = CMIDlet.gameScreen;
            game.keyPressed(keys[i]);
            tick();
            game.keyReleased(keys[i]);
            tick();
        }
    }

    static void hold(int key, int ticks) {
        CMIDlet.gameScreen.keyPressed(key);
        ticks(ticks);
        CMIDlet.gameScreen.keyReleased(key);
        // One more tick so the game sees the release.
        tick();
    }

    static int pixel(int x, int y) {
        // Repainted first, so the pixel shows the present state without a tick.
        CMIDlet.gameScreen.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, and only the RGB part is compared.
        return rgb[0] & 0xFFFFFF;
    }

    // shots in flight of that type (or bursting, with the burst's sequence)
    static int shots(int type) {
        int count = 0;
        for (int i = 0; i < GameWorld.actors.length; i++) {
            if (GameWorld.actors[i] instanceof Projectile && GameWorld.actors[i].stats[7] == type) {
                count++;
            }
        }
        return count;
    }

    // New game from the title: stage 0
    static PlayerUnit newGame() throws Exception {
        toTitle();
        press(LEFT_SOFT);
        return GameWorld.player;
    }

    static void place(Actor actor, int x, int y) {
        actor.setPosition((short) x, (short) y);
    }

    // back to the title menu as the game starts: nothing saved, the cursor on New game
    static void toTitle() throws Exception {
        Field cursor = GameUI.class.getDeclaredField("titleMenuState");
        cursor.setAccessible(true);
        ((byte[]) cursor.get(null))[0] = 0;
        GameWorld.deleteRecord("RMS_GAME");
        GameWorld.endBattle();
        // Fifteen pops, so states deeper than 15 would remain.
        for (int i = 0; i < 15; i++) {
            GameUI.popState();
        }
        // The title images are loaded before its state is pushed.
        GameUI.loadImages(0);
        GameUI.pushState(0);
    }

    static final int TITLE = 0x102040, DIALOG = 0x41A8C3;
}
