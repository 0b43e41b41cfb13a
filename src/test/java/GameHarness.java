import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator (Headless) inside the test's own JVM and reaches its classes through the
 * MIDlet class loader, the one that also serves the game's resources. Keys go in through GameScreen's own
 * keyPressed/keyReleased, as the host delivers them.
 */
public class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static ClassLoader loader;

    /** Starts GameMIDlet ("memory" or "file" record stores) and waits until the title menu runs. Called again after
     *  the game has quit, it restarts the emulator: a new GameMIDlet in a new MIDlet class loader (fresh statics). */
    public static void start(String rms) throws Exception {
        // The previous MIDlet is kept, so a restart waits for a new instance and not for the one
        // that quit.
        Object previous = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(() -> Headless.main(
                new String[] {"--rms", rms, "--resizableDevice", "240", "320", "GameMIDlet"}));
        // A daemon thread, so the emulator does not keep the JVM running after the tests.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while ((MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == previous
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The game's classes are loaded through this loader; the same names loaded by the test's
        // loader would be other classes with other statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        if (!waitForScreen("runMainMenu", 30000)) {
            throw new AssertionError("the title menu did not start");
        }
        Thread.sleep(500);
    }

    public static Class<?> cls(String name) throws Exception {
        return loader.loadClass(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so the search walks up the
        // superclasses.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    public static Object get(Object obj, String name) throws Exception {
        return field(obj.getClass(), name).get(obj);
    }

    public static void set(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    public static int getInt(String cls, String name) throws Exception {
        // Goes through Number, so byte, short, int and long fields all read as int.
        return ((Number) get(cls, name)).intValue();
    }

    public static int getInt(Object obj, String name) throws Exception {
        return ((Number) get(obj, name)).intValue();
    }

    /** Calls the static or instance method of that name and argument count (target: class name or object). */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // The first method matching the name, the argument count and fits is taken;
                // overloads with the same count that all fit are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    // a method handle, not Method.invoke: after 15 calls Method.invoke generates an accessor class that
                    // MicroEmulator's MIDlet class loader then fails to load (IllegalAccessError)
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        return self == null ? h.invokeWithArguments(args) : h.bindTo(self).invokeWithArguments(args);
                    } catch (Throwable t) {
                        // Throwables that are not Exceptions, such as AssertionError, come out
                        // wrapped in a RuntimeException.
                        throw t instanceof Exception ? (Exception) t : new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any parameter, and a primitive parameter accepts any argument
            // here; invokeWithArguments does the unboxing.
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** Presses and releases a key the way a player does, then lets the game run a few frames. */
    public static void press(int keyCode) throws Exception {
        Object screen = get("GameScreen", "instance");
        call(screen, "keyPressed", keyCode);
        // The key is held 150 ms and released 250 ms before returning, so each press takes about
        // 400 ms.
        Thread.sleep(150);
        call(screen, "keyReleased", keyCode);
        Thread.sleep(250);
    }

    public static void hold(int keyCode, long ms) throws Exception {
        Object screen = get("GameScreen", "instance");
        call(screen, "keyPressed", keyCode);
        Thread.sleep(ms);
        call(screen, "keyReleased", keyCode);
        Thread.sleep(250);
    }

    public static boolean waitFor(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the deadline, so a condition that turned true at the very end still
        // counts.
        return condition.getAsBoolean();
    }

    /** True while some thread runs the game method of that name (the screen the game shows). */
    public static boolean onScreen(String method) {
        // Matches by method name alone, in any class and any thread, taken from a snapshot of all
        // the stacks.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean waitForScreen(String method, long ms) throws Exception {
        return waitFor(() -> onScreen(method), ms);
    }

    /** True while a stage runs with no script event, menu or level load on screen: the hero can walk. */
    public static boolean idle() {
        return onScreen("mainLoop") && !onScreen("triggerEvent") && !onScreen("runPauseMenu") && !onScreen("runStatusMenu")
                && !onScreen("loadLevel") && !onScreen("enterScene") && !onScreen("runMainMenu");
    }

    /** From the title menu: New game, then OK through the first level's intro until the hero can walk. */
    public static void newGame() throws Exception {
        press(FIRE);
        // The result is ignored: the loop below keeps pressing FIRE either way.
        waitForScreen("triggerEvent", 15000);
        // No limit: FIRE is pressed every 1.5 s until idle holds.
        while (!waitFor(GameHarness::idle, 1500)) {
            press(FIRE);
        }
    }
}
