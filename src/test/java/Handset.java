import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per test JVM through MicroEmulator's headless launcher and presses keys
 * through the emulator's display, as the handset does.
 */
public final class Handset {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        }
    }

    /** Presses and releases a key, then waits until a frame has taken it. */
    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        waitFor("key " + key + " taken", new Condition() {
            public boolean holds() {
                return GameScreen.keyCode == 999;
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    /** Polls until the condition holds, failing after 30 seconds. */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
            }
            Thread.sleep(10);
        }
    }

    public static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameScreen.state == state && !GameScreen.stateChanged;
            }
        });
    }
}
