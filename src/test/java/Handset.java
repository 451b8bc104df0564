import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per test JVM through MicroEmulator's headless launcher and presses keys
 * through the emulator's display, as the handset does.
 */
public final class Handset {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /** The first line of each dialog page that finishScript read on. */
    public static final StringBuffer dialogs = new StringBuffer();

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
        }
    }

    /** Presses a key, holds it until a frame has taken it, and releases it. */
    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        waitFor("key " + key + " taken", new Condition() {
            public boolean holds() {
                return GameScreen.lastKey != 999 && GameScreen.keyCode == 999;
            }
        });
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        waitFor("key " + key + " released", new Condition() {
            public boolean holds() {
                return GameScreen.lastKey == 999;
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

    /** Starts a new game from the main menu, skipping the intro, and waits for map 0 to load. */
    public static void newGame() throws Exception {
        openMenuEntry(2);
        waitForState(6);
        press(SOFT_RIGHT);
        waitFor("map 0", new Condition() {
            public boolean holds() {
                return GameScreen.state == 11 && (Game.gameState == 19 || Game.gameState == 4);
            }
        });
    }

    /** Starts a new game and plays it to map 1, where the second player has joined. */
    public static void newGameOnMapOne() throws Exception {
        toMainMenu(SOFT_RIGHT);
        newGame();
        finishScript();
        walkTo(25, 13);
        finishScript();
    }

    /**
     * Reads dialogs on with the select key, and waits out films, until the map takes keys, a
     * fight starts or the game ends.
     */
    public static void finishScript() throws Exception {
        for (int i = 0; i < 400; i++) {
            if (GameScreen.state != 11 || Game.gameState == 29 || Game.gameState == 4 && !Game.sceneData.busy && !TextUtil.isActive) {
                return;
            }
            if (Game.gameState == 19 && !TextUtil.isActive) {
                dialogs.append(Game.sceneData.dialogLines[0]).append('\n');
                press(FIRE);
            } else {
                waitFrames(1);
            }
        }
        throw new AssertionError("script still running in game state " + Game.gameState);
    }

    /** Walks one cell with a direction key and waits until the step is done. */
    public static void step(int key) throws Exception {
        press(key);
        waitFor("step", new Condition() {
            public boolean holds() {
                return Game.gameState != 4 || Game.players[0].state < 4;
            }
        });
    }

    /**
     * Walks on the map toward tile (x, y), choosing each step by the pixel distance left and
     * going round a blocked cell the other way.
     */
    public static void walkTo(int x, int y) throws Exception {
        int targetY = y * 16 + x % 2 * 8;
        boolean detour = false;
        for (int i = 0; i < 80 && Game.gameState == 4; i++) {
            int dx = x * 16 - Player2.posX;
            int dy = targetY - Player2.posY;
            if (dx == 0 && dy == 0) {
                return;
            }
            // up-right, down-left, up-left and down-right move 16 px across and 8 px up or down
            boolean right = dx > 0 || (dx == 0 && i % 2 == 0);
            boolean up = (dy < 0) != detour;
            int before = Player2.posX;
            step(up ? (right ? UP : LEFT) : (right ? RIGHT : DOWN));
            detour = Player2.posX == before && !detour;
        }
    }

    /** Attacks with the select key until the fight is over, and reads its results on. */
    public static void fight() throws Exception {
        for (int i = 0; i < 3000 && Game.gameState == 29 && GameScreen.state == 11; i++) {
            if (TextUtil.isActive) {
                waitFrames(1);
            } else {
                press(FIRE);
            }
        }
    }

    /** Walks to tile (x, y), fighting any monster met on the way and reading scripts on. */
    public static void go(int x, int y) throws Exception {
        for (int i = 0; i < 10 && Game.gameState == 4; i++) {
            walkTo(x, y);
            fight();
            finishScript();
            if (Player2.posX == x * 16 && Player2.posY == y * 16 + x % 2 * 8) {
                return;
            }
        }
    }

    /** Walks next to the object on tile (x, y), turns to it and selects it. */
    public static void select(int x, int y) throws Exception {
        // the tile in front of a player facing down-right is (x+1, y) from an even column and
        // (x+1, y+1) from an odd one
        go(x - 1, y - (x % 2 == 0 ? 1 : 0));
        step(RIGHT);
        press(FIRE);
    }

    /** Opens the in-game menu, from the map or its ring of eight entries, on entry index. */
    public static void openGameMenu(int index) throws Exception {
        if (Game.gameState == 4) {
            press(SOFT_LEFT);
        }
        waitFor("in-game menu", new Condition() {
            public boolean holds() {
                return Game.gameState == 20 && GameMenu.menuState == 9;
            }
        });
        int[] forward = {LEFT, LEFT, DOWN, DOWN, RIGHT, RIGHT, UP, UP};
        for (int i = 0; i < 8 && GameMenu.gridIndex != index; i++) {
            press(forward[GameMenu.gridIndex]);
        }
        press(FIRE);
    }

    /** Leaves the in-game menu for the map with the right softkey. */
    public static void closeGameMenu() throws Exception {
        for (int i = 0; i < 5 && Game.gameState == 20; i++) {
            press(SOFT_RIGHT);
        }
    }

    /** Types the cheat code on the status screen: * 6 3 5 9 #. */
    public static void typeCheat() throws Exception {
        int[] keys = {'*', '6', '3', '5', '9', '#'};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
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
