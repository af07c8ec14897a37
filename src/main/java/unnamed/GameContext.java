package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The one application context (canvas, input listener, start time, MIDlet) and the platform
 * calls: frame pacing, clock, display size, keys, MIDlet properties, sound and vibration.
 */
public final class GameContext {
    /** The one context; app() returns it. */
    public static GameContext context = new GameContext();

    public GameCanvas canvas;

    public InputListener input;

    public long startTime = -1;

    public AppMidlet midlet;

    public GameState2 state;

    /** The root sound handle, registered by TreeNode. */
    public TreeNode root;

    public TimedRecord record;

    public ArrayPool pool;

    /** GameLoop runs a frame once more than this many milliseconds went by since the last one. */
    public static int frameMillis = 50;

    /** One counter per thread that runs the loop, by threadIndex. */
    public static int[] threadCounters = new int[0];

    /**
     * A thread's place here is its index in threadCounters.
     */
    private static Vector threads = new Vector();

    /** Size of the cell tables of a sound handle. */
    public static int cellCount = 1;

    /** The sounds and players of the sound handles, by TreeNode.index. */
    private static byte[][] sounds = new byte[0][];

    private static Player[] players = new Player[0];

    public static GameContext app() {
        return context;
    }

    public static void init() {
        context.state = new GameState2();
    }

    /** Makes the MIDlet and its start time the context's. */
    public static void attach(AppMidlet midlet) {
        context.midlet = midlet;
        // The value is copied, and it is still -1 here because attach runs in the AppMidlet
        // constructor; a later change to midlet.startTime does not reach the context.
        context.startTime = midlet.startTime;
    }

    /** Gives the calling thread a counter in threadCounters the first time it runs a pass. */
    public static void prepareFrame() {
        if (threads.indexOf(Thread.currentThread()) == -1) {
            threads.addElement(Thread.currentThread());
            // Grows by one and keeps the counts already there.
            int[] counters = new int[threads.size()];
            System.arraycopy(threadCounters, 0, counters, 0, threadCounters.length);
            threadCounters = counters;
        }
    }

    public static int threadIndex(Thread thread) {
        // -1 for a thread that never called prepareFrame.
        return threads.indexOf(thread);
    }

    public static long clockMillis() {
        return System.currentTimeMillis();
    }

    public static int displayHandle() {
        return 0;
    }

    public static int widthOf(int display) {
        // The display argument is not used; the size is always the engine's fixed screen size.
        return GameEngine.SCREEN_WIDTH;
    }

    public static int heightOf(int display) {
        return GameEngine.SCREEN_HEIGHT;
    }

    /**
     * Maps a MIDP key code onto the action codes of GameCanvas.handleKey: 1 up, 2 down, 3 left,
     * 4 right, 7 fire, 9 clear, 11/12 volume up/down, 13/14 left/right soft key, 15 #, 16 *,
     * 17..26 the digits 0..9; 0 for any other key.
     */
    public static int actionFor(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Digits map in order: KEY_NUM5 gives 22.
            return 17 + keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 16;
            case Canvas.KEY_POUND:
                return 15;
            case -6:
                return 13;
            case -7:
                return 14;
            case -8:
                return 9;
            // The emulator has no volume keys; the keys = (+) and - stand for them.
            case '=':
            case '+':
                return 11;
            case '-':
                return 12;
        }
        // Game actions are checked last, so a digit key that is also a direction comes out as a
        // digit.
        switch (context.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.FIRE:
                return 7;
        }
        return 0;
    }

    /** The bit of an action code that has no key mask (0 for none). */
    public static int keyBits(int action) {
        // Action 7 gives 128; 0 or a negative action gives 0.
        return action > 0 ? 1 << action : 0;
    }

    /** The MIDlet's property, or "NULL" where there is none. */
    public static String getString(String name) {
        String value = context.midlet.getAppProperty(name);
        return value != null ? value : "NULL";
    }

    public static byte[] readBytes(Resource resource) {
        return resource.data;
    }

    /** A sound handle: type 1 is a player root. */
    public static TreeNode createHandle(int type) {
        return new TreeNode(type);
    }

    public static int playerHandleType() {
        return 1;
    }

    /** Registers a handle; its sound and player go at the returned index. */
    public static short nextIndex(TreeNode node) {
        // Both tables grow by one together, so the new handle's index is the old length.
        Player[] grownPlayers = new Player[players.length + 1];
        System.arraycopy(players, 0, grownPlayers, 0, players.length);
        players = grownPlayers;
        byte[][] grownSounds = new byte[sounds.length + 1][];
        System.arraycopy(sounds, 0, grownSounds, 0, sounds.length);
        sounds = grownSounds;
        return (short) (players.length - 1);
    }

    /** Gives the handle a new sound (MIDI bytes); play makes its player. */
    public static void attach(byte[] sound, TreeNode handle) {
        // The old player is closed so that the next play builds one from the new bytes.
        if (players[handle.index] != null) {
            players[handle.index].close();
            players[handle.index] = null;
        }
        sounds[handle.index] = sound;
    }

    /**
     * Starts the handle's sound. A player is made when there is none or it closed at the end of its
     * sound; where none can be made (no audio device) nothing plays.
     */
    public static void play(TreeNode handle) {
        try {
            Player player = players[handle.index];
            // A player still open is reused and only started again.
            if (player == null || player.getState() == Player.CLOSED) {
                player = Manager.createPlayer(new ByteArrayInputStream(sounds[handle.index]), "audio/midi");
                players[handle.index] = player;
                player.realize();
                player.prefetch();
            }
            // -1 loops until stopped; any other count plays once.
            player.setLoopCount(handle.loopCount == -1 ? -1 : 1);
            // Set after the player is made so a new player gets the handle's volume too.
            setVolume(handle.volume, handle);
            player.start();
        } catch (Exception e) {
        }
    }

    /** Stops the handle's player and winds it back to the start. */
    public static void stop(TreeNode handle) {
        Player player = players[handle.index];
        if (player == null) {
            return;
        }
        try {
            player.stop();
            // Winding back makes the next start begin at the start of the sound.
            player.setMediaTime(0);
        } catch (Exception e) {
        }
    }

    public static void setLoop(boolean loop, TreeNode handle) {
        // Only stored; it takes effect at the next play.
        handle.loopCount = loop ? -1 : 1;
    }

    /** Sets the handle's volume, 0 to 255. */
    public static void setVolume(short level, TreeNode handle) {
        handle.volume = level;
        Player player = players[handle.index];
        // The level is still stored and is applied at the next play.
        if (player == null || player.getState() == Player.CLOSED) {
            return;
        }
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            // 0..255 onto 0..100: 255 gives 100 and 128 gives 50.
            control.setLevel(level * 100 / 255);
        }
    }

    public static int volumeOf(TreeNode handle) {
        return handle.volume;
    }

    public static boolean isActive(TreeNode handle) {
        Player player = players[handle.index];
        return player != null && player.getState() == Player.STARTED;
    }

    public static Display display() {
        return Display.getDisplay(context.midlet);
    }

    /** Vibrates for the given milliseconds. */
    public static void vibrate(int millis, Display display) {
        display.vibrate(millis);
    }

    public static void stopVibration(Display display) {
        // A duration of 0 stops the vibration.
        display.vibrate(0);
    }

    public static GameState2 gameState() {
        return context.state;
    }
}
