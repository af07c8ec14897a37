/*
 * Drives the game's menu screens in the headless emulator by keys and taps, and checks them by
 * reading the game's statics through reflection. Each test begins with mainMenu, which starts the
 * MIDlet with empty record stores and waits for state 7 on scene 0. It then moves on with choose,
 * tap and key, comparing scene ids, dialog modes and saved record bytes. PauseTest and PlayTest
 * import these helpers statically.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The menu screens, each reached from the start of the game by keys or touch. */
public class MenuTest {
    /**
     * The same codes Emulator.press takes; -7 is the right soft key, which works as back.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    /**
     * A condition for until to poll; it may throw because it reads through reflection.
     */
    interface Check { boolean ok() throws Exception; }

    /**
     * Ends the MIDlet after every test, including the last one, which no later start would stop.
     */
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Read through the running MIDlet's class loader; the cast unboxes the Integer that field
     * returns.
     */
    static int state() throws Exception { return (Integer) get("GameEngine", "state"); }

    static int scene() throws Exception { return (Integer) get("Entity", "currentScene"); }

    /**
     * Indexed by the same id that scene() returns.
     */
    static Object scene(int id) throws Exception { return ((Object[]) get("Entity", "scenes"))[id]; }

    /** data[5] of a scene: 2 while its dialog is open. */
    static int mode(int id) throws Exception { return ((byte[]) field(scene(id), "data"))[5]; }

    /** Text id in the game's current language. */
    static String text(int id) throws Exception {
        // Passing null means only a getText whose second parameter is an object type fits; fits
        // rejects null for a primitive.
        return call("Draw", "getText", id, null).toString();
    }

    /**
     * Polls every 25 ms and fails on the 400th try, about 10 s in.
     */
    static void until(Check c) throws Exception {
        for (int i = 0; !c.ok(); i++) {
            if (i == 400) fail("timed out");
            Thread.sleep(25);
        }
    }

    /** Starts the game and takes it to the main menu: first language, sound on, splash screens skipped. */
    static void mainMenu(String... jad) throws Exception {
        start("com.ea.sdk.SDKMIDlet", jad);
        // Waits for two paints so the first key lands on a running screen.
        frames(2);
        // key waits a frame before each press, so the four presses fall on separate frames.
        for (int i = 0; i < 4; i++) key(FIRE);
        until(() -> state() == 7);
        assertEquals(0, scene());
    }

    /** A tap between two frames, like Emulator.key. */
    static void tap(int x, int y) throws Exception {
        // Puts the tap between two frames, as key does.
        frames(1);
        pointerPress(x, y);
        pointerRelease(x, y);
        frames(2); // the paint counted first may be of the frame that ran before the tap
    }

    /** Moves the highlight of the scene's list down to row and confirms it. */
    static void choose(int row) throws Exception {
        // selection is read anew after each key; after 8 downs the assertion fails. For row 2 from
        // row 0: two DOWNs, then FIRE.
        for (int i = 0; (Integer) get("Entity", "selection") != row; i++) {
            assertTrue("row " + row + " not reached", i < 8);
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void optionsToggleAndLanguageSwitchIsSavedAndRestored() throws Exception {
        mainMenu();
        // Row 2 opens options, scene 1; the first FIRE turns sound off and RIGHT turns it back on.
        choose(2);
        assertEquals(1, scene());
        key(FIRE);
        assertEquals(false, call("GameEngine", "isSoundEnabled"));
        key(RIGHT);
        assertEquals(true, call("GameEngine", "isSoundEnabled"));
        key(DOWN);
        assertEquals(false, call("GameEngine", "isVibrationEnabled"));
        key(FIRE);
        assertEquals(true, call("GameEngine", "isVibrationEnabled"));
        // Row 2 of options opens scene 12, where row 1 picks the second language.
        choose(2);
        assertEquals(12, scene());
        choose(1);
        key(BACK);
        assertEquals(1, scene());
        assertEquals(TextTest.table(1, 35), text(35));
        // Both stores are written as the options change, so the restart below can only find the
        // choices in them.
        assertArrayEquals(new byte[] {1}, record("r1", 1));
        byte[] stats = record("r0", 1);
        assertEquals("vibration flag", 1, stats[136]);
        assertEquals("language", 1, stats[139]);
        // A fresh class loader resets every static, so these values must come back from the record
        // stores.
        restart();
        frames(2);
        assertEquals(true, call("GameEngine", "isVibrationEnabled"));
        assertEquals(TextTest.table(1, 35), text(35));
    }

    @Test
    public void helpPagesTurnAndAboutShowsTheVersion() throws Exception {
        // The jad version is what the about text ends with.
        mainMenu("MIDlet-Version: 1.2.3");
        int y = ((int[]) get("GameState", "itemTops"))[3] + 5;
        // The first tap only moves the highlight to row 3, so the scene stays 0; the second tap
        // opens it.
        tap(120, y);
        assertEquals(0, scene());
        tap(120, y);
        assertEquals(2, scene());
        short[] page = (short[]) get("GameEngine", "scrollLines");
        key(RIGHT);
        assertEquals(1, get("Entity", "pageIndex"));
        assertNotSame(page, get("GameEngine", "scrollLines"));
        // Two LEFTs go from page 1 to page 0, then wrap to page 3.
        key(LEFT);
        key(LEFT);
        assertEquals(3, get("Entity", "pageIndex"));
        key(BACK);
        assertEquals(0, scene());
        choose(5);
        assertEquals(3, scene());
        String about = text(8) + "1.2.3";
        short[] lines = (short[]) get("GameEngine", "scrollLines");
        // lines[0] holds the line count; last line k starts at lines[2k-1] and ends at lines[2k],
        // e.g. lines[5] and lines[6] for 3 lines.
        int last = lines[0];
        assertEquals(about.length(), lines[2 * last]);
        assertTrue(about.substring(lines[2 * last - 1]).endsWith(" 1.2.3"));
    }

    @Test
    public void awardsPagesTurnAndResetClearsStatisticsOnlyWhenConfirmed() throws Exception {
        mainMenu();
        choose(4);
        assertEquals(4, scene());
        Object pager = get("Entity", "pager");
        key(RIGHT);
        // The pager wraps like the help pages: 1, then 0, then 3.
        assertEquals(1, field(pager, "childIndex"));
        key(LEFT);
        key(LEFT);
        assertEquals(3, field(pager, "childIndex"));
        // These are the live arrays, so the asserts below see the reset as it happens.
        long[] stats = (long[]) get("GameEngine", "stats");
        int[] scores = (int[]) get("GameEngine", "scores");
        stats[11] = 500;
        scores[0] = 60000;
        call("GameEngine", "saveStats");
        key(FIRE);
        assertEquals(2, mode(4));
        // BACK closes the reset dialog (mode 1) and keeps the statistics.
        key(BACK);
        assertEquals(1, mode(4));
        assertEquals(500, stats[11]);
        // One FIRE opens the dialog and the second confirms the reset.
        key(FIRE);
        key(FIRE);
        assertEquals(1, mode(4));
        assertEquals(0, stats[11]);
        assertEquals(0, scores[0]);
        key(BACK);
        assertEquals(0, scene());
        // Zeros after the restart show the reset was saved, not only applied in memory.
        restart();
        frames(2);
        assertEquals(0, ((long[]) get("GameEngine", "stats"))[11]);
        assertEquals(0, ((int[]) get("GameEngine", "scores"))[0]);
    }

    @Test
    public void playShowsLockedModesAndSavedGamesAndExitEndsTheMidletWhenConfirmed() throws Exception {
        mainMenu();
        choose(0);
        assertEquals(5, scene());
        choose(2);
        // The third mode is locked; a DOWN leaves selection at 2 until FIRE dismisses the block.
        assertEquals(true, get("Entity", "blocked"));
        key(DOWN);
        assertEquals(2, get("Entity", "selection"));
        assertEquals(true, get("Entity", "blocked"));
        key(FIRE);
        assertEquals(false, get("Entity", "blocked"));
        key(UP);
        key(UP);
        // A record in r2 counts as a saved game, so FIRE on Classic opens a dialog instead of
        // starting.
        RecordStore saved = rms.openRecordStore("r2", true);
        saved.addRecord(new byte[] {0}, 0, 1);
        saved.closeRecordStore();
        key(FIRE);
        assertEquals(5, scene());
        assertEquals(2, mode(5));
        key(BACK);
        assertEquals(0, mode(5));
        assertEquals(7, state());
        key(BACK);
        assertEquals(0, scene());
        // Row 6 asks to exit; BACK cancels, then FIRE opens and FIRE confirms, and the MIDlet
        // ends.
        choose(6);
        assertEquals(2, mode(0));
        key(BACK);
        assertEquals(0, mode(0));
        assertTrue(running());
        key(FIRE);
        key(FIRE);
        until(() -> !running());
    }

    @Test
    public void moreGamesOpensAndCanBeLeft() throws Exception {
        mainMenu();
        choose(1);
        assertEquals(14, scene());
        assertNotNull(get("GameEngine", "menuScreen"));
        key(BACK);
        // Polled, because leaving More Games takes frames; menuScreen is dropped once scene 0
        // returns.
        until(() -> scene() == 0);
        assertNull(get("GameEngine", "menuScreen"));
    }
}
