package unnamed;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs a MIDlet headless in MicroEmulator on a 240x320 screen, for tests. */
public final class Emulator {
    static {
        System.setProperty("java.awt.headless", "true"); // no X server needed, even where DISPLAY is set
    }

    /** The record stores of the MIDlets started here: restart() keeps them, start() empties them. */
    public static final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private static String midlet;
    private static String[] jad;
    /**
     * Volatile because the repaint listener bumps it on MicroEmulator's thread while the test
     * thread polls it.
     */
    private static volatile int frames;
    /** The durations the MIDlet passed to Display.vibrate since its last (re)start (MicroEmulator itself ignores them). */
    public static final List<Integer> vibrations = new CopyOnWriteArrayList<Integer>();

    /** The J2SE device, recording vibrate calls. */
    public static class Device extends J2SEDevice {
        public boolean vibrate(int ms) {
            vibrations.add(ms);
            // Only records the duration; no vibration takes place.
            return false;
        }
    }

    /** Starts a MIDlet class of the test classpath with empty RMS; jad lines such as "MIDlet-Version: 1.0.0". */
    public static void start(String midletClass, String... jadLines) throws Exception {
        // Every test run through start sees no saved data from the one before.
        rms.deleteStores();
        midlet = midletClass;
        jad = jadLines;
        restart();
    }

    /** Stops the running MIDlet and starts it again in a fresh class loader (fresh statics), keeping RMS. */
    public static void restart() throws Exception {
        stop();
        vibrations.clear();
        // The jad lines go to a file because --propertiesjad takes a path.
        Path file = Files.createTempFile("midlet", ".jad");
        file.toFile().deleteOnExit();
        Files.write(file, Arrays.asList(jad));
        Headless headless = new Headless();
        // The record store manager has to be in place before initParams and initMIDlet, or the
        // MIDlet's stores would not land in rms.
        Common common = (Common) field(headless, "emulator");
        common.setRecordStoreManager(rms);
        // Device.class makes vibrate calls reach the vibrations list.
        common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320",
                midlet, "--propertiesjad", file.toString())), null, Device.class);
        ((EmulatorContext) field(headless, "context")).getDisplayComponent().addDisplayRepaintListener(i -> frames++);
        common.initMIDlet(true);
        if (!running()) throw new IllegalStateException(midlet + " did not start; its error is in the log above");
    }

    /** Calls destroyApp(true) and notifies MicroEmulator, which then ends the MIDlet's threads. */
    public static void stop() throws Exception {
        if (running()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
            MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext());
        }
    }

    /** False once the MIDlet has called notifyDestroyed or was stopped. */
    public static boolean running() {
        // After the MIDlet ends, the context left is the launcher's.
        return MIDletBridge.getCurrentMIDlet() != null && !MIDletBridge.getMIDletContext().isLauncher();
    }

    /** What MIDlet.getAppProperty(name) gives the MIDlet. */
    public static String property(String name) {
        return MIDletBridge.getAppProperty(name);
    }

    /** Waits until the screen has been painted n more times (not once the MIDlet has ended); fails after 10 s without them. */
    public static void frames(int n) throws InterruptedException {
        // Counts from the current total, so only paints after this call count; 1000 tries of 10 ms
        // give the 10 s limit.
        int end = frames + n;
        for (int i = 0; frames < end && running(); i++) {
            if (i == 1000) throw new AssertionError("no frames drawn");
            Thread.sleep(10);
        }
    }

    /** Key codes: -6/-7 left/right soft key, -1 up, -2 down, -3 left, -4 right, -5 fire, '0'..'9', '*', '#';
     *  any other character (e.g. '=') arrives as a typed character, as from a PC keyboard. */
    public static void press(int keyCode) {
        J2SEButton b = button(keyCode);
        // A known button is sent with no character; an unknown code is sent as the character
        // itself.
        input().buttonPressed(b, b == null ? (char) keyCode : '\0');
    }

    public static void release(int keyCode) {
        J2SEButton b = button(keyCode);
        input().buttonReleased(b, b == null ? (char) keyCode : '\0');
    }

    /** Presses between two frames, holds it through the next frame, releases. */
    public static void key(int keyCode) throws InterruptedException {
        frames(1);
        press(keyCode);
        frames(1); // the frame that took the press has been painted
        release(keyCode);
        Thread.sleep(60); // MicroEmulator delays a release 50 ms; a press before that would be a repeat
    }

    public static void pointerPress(int x, int y) { input().pointerPressed(x, y); }

    public static void pointerDrag(int x, int y) { input().pointerDragged(x, y); }

    public static void pointerRelease(int x, int y) { input().pointerReleased(x, y); }

    /** The colour 0xRRGGBB shown at (x, y) of the 240x320 screen. */
    public static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The mask drops the alpha byte.
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Record id of a record store the MIDlet wrote, or null if there is no such store. */
    public static byte[] record(String store, int id) throws Exception {
        // MIDP's openRecordStore without create throws for a missing store, so the name is checked
        // first.
        return Arrays.asList(rms.listRecordStores()).contains(store) ? rms.openRecordStore(store, false).getRecord(id) : null;
    }

    private static J2SEInputMethod input() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        // Codes up to 32, negatives included, must match a device button; above that they are
        // typed characters, e.g. '=' (61).
        if (keyCode > ' ') return null;
        throw new IllegalArgumentException("no key " + keyCode);
    }

    /** A game class as the running MIDlet sees it (MicroEmulator loads the game in its own class loader). */
    public static Class<?> gameClass(String name) throws Exception {
        // The MIDlet's own loader gives the running game's statics, not those of the same class on
        // the test classpath.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true,
                MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** A static field of a game class, e.g. get("GameEngine", "state"). */
    public static Object get(String className, String field) throws Exception {
        return field(gameClass(className), field);
    }

    /** A field of an object, or a static field when owner is a Class. */
    public static Object field(Object owner, String name) throws Exception {
        // For a Class, get(null) needs a static field; an instance field fails here.
        return reflect(owner, name).get(owner instanceof Class ? null : owner);
    }

    /** Sets a field of a game object, or a static one when owner is a class name. */
    public static void set(Object owner, String name, Object value) throws Exception {
        // Unlike field, a String owner is read as a class name, so a String object's own fields
        // cannot be set.
        if (owner instanceof String) owner = gameClass((String) owner);
        reflect(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field reflect(Object owner, String name) throws Exception {
        // Searches from the class upwards, so a field hidden in a subclass wins over the
        // superclass one.
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name that takes these arguments: a static one when owner is a class name. */
    public static Object call(Object owner, String method, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? gameClass((String) owner) : owner.getClass();
        Method[] methods = c.getDeclaredMethods(); // overloads taking primitives first: setFont(3) is not setFont(Object)
        // Boolean order puts false first, so methods with any primitive parameter come first; the
        // sort is stable, so others keep getDeclaredMethods order. Inherited methods are not
        // searched.
        Arrays.sort(methods, Comparator.comparing(m -> !Arrays.stream(m.getParameterTypes()).anyMatch(Class::isPrimitive)));
        for (Method m : methods) {
            if (!m.getName().equals(method) || !fits(m.getParameterTypes(), args)) continue;
            m.setAccessible(true); // a method handle: Method.invoke would define its accessor in MicroEmulator's loader and fail
            MethodHandle h = MethodHandles.lookup().unreflect(m);
            // A static method's handle stays unbound; an instance method's is bound to owner so
            // args fill its parameters.
            return invoke(owner instanceof String ? h : h.bindTo(owner), args);
        }
        throw new NoSuchMethodException(c.getName() + "." + method);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < args.length; i++)
            if (args[i] == null ? types[i].isPrimitive() : !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]))
                return false;
        return true;
    }

    private static Object invoke(MethodHandle h, Object[] args) throws Exception {
        try {
            return h.invokeWithArguments(args);
        } catch (Exception | Error e) {
            // Exceptions and errors pass through as they are; only other throwables are wrapped.
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
