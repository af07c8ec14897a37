package unnamed;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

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

/** Runs a MIDlet headless in MicroEmulator on a 240x320 screen, for tests; see TESTS.md. */
public final class Emulator {
    static {
        System.setProperty("java.awt.headless", "true"); // no X server needed, even where DISPLAY is set
    }

    /** The record stores of the MIDlets started here: restart() keeps them, start() empties them. */
    public static final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private static String midlet;
    private static String[] jad;
    private static volatile int frames;

    /** Starts a MIDlet class of the test classpath with empty RMS; jad lines such as "MIDlet-Version: 1.0.0". */
    public static void start(String midletClass, String... jadLines) throws Exception {
        rms.deleteStores();
        midlet = midletClass;
        jad = jadLines;
        restart();
    }

    /** Stops the running MIDlet and starts it again in a fresh class loader (fresh statics), keeping RMS. */
    public static void restart() throws Exception {
        stop();
        Path file = Files.createTempFile("midlet", ".jad");
        file.toFile().deleteOnExit();
        Files.write(file, Arrays.asList(jad));
        Headless headless = new Headless();
        Common common = (Common) field(headless, "emulator");
        common.setRecordStoreManager(rms);
        common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320",
                midlet, "--propertiesjad", file.toString())), null, J2SEDevice.class);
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
        return MIDletBridge.getCurrentMIDlet() != null && !MIDletBridge.getMIDletContext().isLauncher();
    }

    /** What MIDlet.getAppProperty(name) gives the MIDlet. */
    public static String property(String name) {
        return MIDletBridge.getAppProperty(name);
    }

    /** Waits until the screen has been painted n more times; fails after 10 s without them. */
    public static void frames(int n) throws InterruptedException {
        int end = frames + n;
        for (int i = 0; frames < end; i++) {
            if (i == 1000) throw new AssertionError("no frames drawn");
            Thread.sleep(10);
        }
    }

    /** Key codes: -6/-7 left/right soft key, -1 up, -2 down, -3 left, -4 right, -5 fire, '0'..'9', '*', '#'. */
    public static void press(int keyCode) { input().buttonPressed(button(keyCode), '\0'); }

    public static void release(int keyCode) { input().buttonReleased(button(keyCode), '\0'); }

    /** Presses, holds for two frames, releases and lets two more frames run. */
    public static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        frames(2);
        release(keyCode);
        frames(2);
    }

    public static void pointerPress(int x, int y) { input().pointerPressed(x, y); }

    public static void pointerDrag(int x, int y) { input().pointerDragged(x, y); }

    public static void pointerRelease(int x, int y) { input().pointerReleased(x, y); }

    /** The colour 0xRRGGBB shown at (x, y) of the 240x320 screen. */
    public static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Record id of a record store the MIDlet wrote, or null if there is no such store. */
    public static byte[] record(String store, int id) throws Exception {
        return Arrays.asList(rms.listRecordStores()).contains(store) ? rms.openRecordStore(store, false).getRecord(id) : null;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static J2SEInputMethod input() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        throw new IllegalArgumentException("no key " + keyCode);
    }
}
