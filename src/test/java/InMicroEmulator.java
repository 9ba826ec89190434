import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class in MicroEmulator: the game starts headless as the MIDlet, and the test class is loaded by the
 * MIDlet's own class loader, so it sees the game's classes as the game does. While a test runs, the game's loop waits.
 */
public final class InMicroEmulator extends BlockJUnit4ClassRunner {
    private static ClassLoader game;

    public InMicroEmulator(Class<?> test) throws Exception {
        super(hosted(test));
    }

    private static Class<?> hosted(Class<?> test) throws Exception {
        // The emulator starts once, and later test classes reuse its loader.
        if (game == null) {
            Headless.main(new String[] {"CMIDlet"});
            game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        MIDletClassLoader loader = (MIDletClassLoader) game;
        // Lets the MIDlet's loader load the test class itself.
        loader.addClassURL(test.getName());
        // JUnit's own classes stay the runner's
        loader.disableClassPreporcessing(Test.class);
        loader.disableClassPreporcessing(Before.class);
        loader.disableClassPreporcessing(Assert.class);
        // Loaded through the game's loader, so the test's GameWorld and the game's are one class.
        return game.loadClass(test.getName());
    }

    protected Statement methodBlock(FrameworkMethod method) {
        final Statement body = super.methodBlock(method);
        return new Statement() {
            public void evaluate() throws Throwable {
                // Looked up through the game's loader, since the runner's own CMIDlet is another
                // class; the lock is taken on the screen present when the test starts.
                synchronized (game.loadClass("CMIDlet").getField("gameScreen").get(null)) {
                    body.evaluate();
                }
            }
        };
    }
}
