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
        waitFor("key " + key + " pressed", new Condition() {
            public boolean holds() {
                return GameScreen.lastKey != 999;
            }
        });
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        waitFor("key " + key + " taken", new Condition() {
            public boolean holds() {
                return GameScreen.lastKey == 999 && GameScreen.keyCode == 999;
            }
        });
    }

    public static GameScreen screen() {
        return (GameScreen) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Starts the game and answers the sound prompt with soundKey, then waits for the main menu. */
    public static void toMainMenu(int soundKey) throws Exception {
        start();
        waitForState(3);
        press(soundKey);
        waitForState(4);
        // keys during the cover animation are dropped, so press until the menu opens
        for (int i = 0; i < 200 && GameScreen.state == 4; i++) {
            press(FIRE);
            waitFrames(2);
        }
        waitForState(5);
    }

    public static void waitFrames(int frames) throws Exception {
        final int end = GameScreen.frameCounter + frames;
        waitFor(frames + " frames", new Condition() {
            public boolean holds() {
                return GameScreen.frameCounter >= end;
            }
        });
    }

    /** Moves the main menu's cursor to entry index with the direction keys and selects it. */
    public static void openMenuEntry(int index) throws Exception {
        for (int i = 0; i < 3 && screen().menuIndex / 3 != index / 3; i++) {
            press(screen().menuIndex < index ? DOWN : UP);
        }
        for (int i = 0; i < 3 && screen().menuIndex != index; i++) {
            press(screen().menuIndex < index ? RIGHT : LEFT);
        }
        press(FIRE);
    }

    /** Reads record 1 of a record store as two ints. */
    public static int[] readSettings(String store) throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        return new int[]{in.readInt(), in.readInt()};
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
        // lets the frame that runs the state's entry block finish
        waitFrames(2);
    }
}
