/*
 * Entry point that shows one shared GameWorld screen: startApp creates it only on the first start
 * and reuses it on resume, and destroyApp ends the app and clears both statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static GameWorld gameScreen;

    public CMIDlet() {
        instance = this;
    }

    public final void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameWorld();
        }
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
        instance = null;
        gameScreen = null;
    }

}
