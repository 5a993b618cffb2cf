package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless mode, its classes loaded by the emulator's
 * MIDlet class loader as the phone window loads them, and drives it as the host does: the game's
 * own thread paints, and keys go through the emulator's display. State is read by reflection.
 */
class Phone {

    static final int FIRE = 53, DEFUSE = 48, WEAPON = 42, MENU = -7, DOWN = 56, UP = 50;

    final ClassLoader loader;
    final List<Integer> states = new ArrayList<Integer>();
    private final Thread recorder;

    Phone() throws Exception {
        Headless.main(new String[] {"--appclasspath", System.getProperty("game.classes", "target/classes"), "game.r6Main"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        recorder = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    try {
                        int s = state();
                        if (states.isEmpty() || states.get(states.size() - 1) != s) {
                            synchronized (states) {
                                states.add(s);
                            }
                        }
                        Thread.sleep(2);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        recorder.start();
    }

    Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass("game." + cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int number(Object v) {
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    int num(String cls, String name) throws Exception {
        return number(get(cls, name));
    }

    boolean flag(String cls, String name) throws Exception {
        return (Boolean) get(cls, name);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Reads element i (and j) of a static array. */
    int at(String cls, String name, int... index) throws Exception {
        Object v = get(cls, name);
        for (int i : index) {
            v = java.lang.reflect.Array.get(v, i);
        }
        return number(v);
    }

    Object at2(String cls, String name, int index) throws Exception {
        return java.lang.reflect.Array.get(get(cls, name), index);
    }

    void put(String cls, String name, int index, boolean value) throws Exception {
        java.lang.reflect.Array.set(get(cls, name), index, value);
    }

    /** Calls a static method of the game. */
    Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass("game." + cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Field of an object in a static array, such as GameData.sprites[i].posX. */
    int member(String cls, String array, int i, String name) throws Exception {
        Object o = java.lang.reflect.Array.get(get(cls, array), i);
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return number(f.get(o));
    }

    int state() throws Exception {
        return num("GameCanvas", "screenState");
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(30);
    }

    void release(int key) throws Exception {
        display().keyReleased(key);
        Thread.sleep(30);
    }

    void key(int key) throws Exception {
        press(key);
        release(key);
    }

    /** Holds a key down for the given number of frames. */
    void hold(int key, int frames) throws Exception {
        press(key);
        frames(frames);
        release(key);
    }

    void frames(int count) throws Exception {
        int end = num("GameCanvas", "frameCounter") + count;
        long deadline = System.currentTimeMillis() + 1000L + count * 400L;
        while (num("GameCanvas", "frameCounter") < end) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("frames stopped in state " + state());
            }
            Thread.sleep(5);
        }
    }

    void waitState(int wanted) throws Exception {
        long deadline = System.currentTimeMillis() + 30000L;
        while (state() != wanted) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("state " + state() + " instead of " + wanted + " after " + states);
            }
            Thread.sleep(2);
        }
        Thread.sleep(15);                      // lets the recorder see it too
    }

    List<Integer> seen() throws InterruptedException {
        Thread.sleep(20);
        synchronized (states) {
            return new ArrayList<Integer>(states);
        }
    }

    /** From the start to the title, then the options menu's first entry to the mission menu. */
    void toMissionMenu() throws Exception {
        waitState(2);
        key(MENU);
        waitState(20);
        key(MENU);
        waitState(3);
    }

    /** Opens the menu and chooses its entry at the given place. */
    void choose(int entry) throws Exception {
        key(MENU);
        waitState(20);
        for (int i = 0; i < entry; i++) {
            key(DOWN);
        }
        key(MENU);
    }

    /** Loads the mission under the cursor and skips its briefing and card into play. */
    void playMission() throws Exception {
        key(FIRE);
        waitState(17);
        key(MENU);
        waitState(71);
        frames(10);
        key(FIRE);
        waitState(6);
    }

    /** Places the player (top-left of its sprite) in the current region. */
    void moveTo(int x, int y) throws Exception {
        set("World", "playerX", (short) x);
        set("World", "playerY", (short) y);
    }

    void close() throws Exception {
        recorder.interrupt();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        set("GameCanvas", "running", false);
        long deadline = System.currentTimeMillis() + 5000L;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }
}
