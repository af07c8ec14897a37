package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The pause menu, the how-to pages, saved games and sound in play (issues 7 and 8), reached as a player reaches them. */
public class PauseTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    static int phase() throws Exception { return (Integer) get("Level", "phase"); }

    static byte[][] colours() throws Exception { return (byte[][]) field(get("GameEngine", "level"), "cellTypes"); }

    static int score() throws Exception { return (Integer) get("Level", "score"); }

    /** Moves down a pause or options list, which opens on its first row, and confirms the row. */
    static void pick(int row) throws Exception {
        for (int i = 0; i < row; i++) key(DOWN);
        key(FIRE);
    }

    /** From the mode list: loading, "press OK", the tutorial prompt declined; waits for play. */
    static void play(int mode) throws Exception {
        choose(mode);
        until(() -> phase() == 2 && (Integer) get("Level", "pendingAction") >= 15);
        key(FIRE);
        until(() -> phase() == 3 && (Byte) get("Level", "difficulty2") == 4);
        key(BACK);
        ready();
    }

    /** Waits for play to take keys: gems at rest and no chain step pending (animFrame 0). */
    static void ready() throws Exception {
        until(() -> phase() == 4 && (Boolean) call(get("GameEngine", "level"), "isIdle")
                && (Integer) field(get("GameEngine", "level"), "animFrame") == 0);
    }

    /** Makes the first swap to the right or down that lines up three (or, with match false, that lines up nothing). */
    static void swap(boolean match) throws Exception {
        ready();
        byte[][] g = colours();
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++)
                for (int d = 0; d < 2; d++) {
                    int r2 = r + d, c2 = c + 1 - d;
                    if (r2 > 7 || c2 > 7 || g[r][c] < 0 || g[r][c] > 6 || g[r2][c2] < 0 || g[r2][c2] > 6 || g[r][c] == g[r2][c2]) continue;
                    byte[][] t = new byte[8][];
                    for (int i = 0; i < 8; i++) t[i] = g[i].clone();
                    t[r][c] = g[r2][c2];
                    t[r2][c2] = g[r][c];
                    if (lines(t) != match) continue;
                    Object level = get("GameEngine", "level");
                    for (int i = 0, at; (at = (Integer) field(level, "altHintRow")) != r; i++) {
                        assertTrue("cursor stuck", i < 8);
                        key(at < r ? DOWN : UP);
                    }
                    for (int i = 0, at; (at = (Integer) field(level, "altHintCol")) != c; i++) {
                        assertTrue("cursor stuck", i < 8);
                        key(at < c ? RIGHT : LEFT);
                    }
                    key(FIRE);
                    key(d == 0 ? RIGHT : DOWN);
                    return;
                }
        fail("no such swap");
    }

    /** Waits for the swap's matches and the cascade after them to end: Classic then saves the game (score after two boards). */
    static void settle() throws Exception {
        until(() -> {
            byte[] saved = record("r2", 1);
            return score() > 0 && saved != null && (saved[128] & 255 | (saved[129] & 255) << 8) == score();
        });
    }

    static boolean lines(byte[][] t) {
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++)
                if (t[r][c] >= 0 && (c < 6 && t[r][c] == t[r][c + 1] && t[r][c] == t[r][c + 2] || r < 6 && t[r][c] == t[r + 1][c] && t[r][c] == t[r + 2][c]))
                    return true;
        return false;
    }

    @Test
    public void pauseByKeyOrTouchResumesAndRestartsOnlyWhenConfirmed() throws Exception {
        mainMenu();
        choose(0);
        play(0);
        swap(true);
        settle();
        int score = score();
        tap(220, 310); // the right soft key's strip
        assertEquals(5, phase());
        key(FIRE);
        assertEquals(4, phase());
        key(BACK);
        int row1 = (Integer) get("GameState", "menuTop") + 40;
        tap(120, row1);
        assertEquals(5, phase());
        tap(120, row1);
        assertEquals(12, phase());
        key(BACK);
        assertEquals(5, phase());
        assertEquals(score, score());
        pick(1);
        key(FIRE);
        until(() -> phase() == 2 && (Integer) get("Level", "pendingAction") >= 15);
        assertEquals(0, score());
    }

    @Test
    public void mainMenuSavesTheGameAndContinueResumesItAfterAMidletRestart() throws Exception {
        mainMenu();
        choose(0);
        play(0);
        swap(true);
        settle();
        int score = score();
        String board = Arrays.deepToString(colours());
        key(BACK);
        pick(2);
        assertEquals(12, phase());
        key(FIRE);
        until(() -> state() == 7);
        assertEquals(0, scene());
        restart();
        frames(2);
        for (int i = 0; i < 3; i++) key(FIRE);
        until(() -> state() == 7);
        choose(0);
        choose(0);
        assertEquals(2, mode(5));
        key(FIRE);
        until(() -> phase() == 2 && (Integer) get("Level", "pendingAction") >= 15);
        key(FIRE);
        until(() -> phase() == 4);
        assertEquals(score, score());
        assertEquals(board, Arrays.deepToString(colours()));
    }

    @Test
    public void howToPagesAndOptionsInPlayReturnWhereThePlayerWas() throws Exception {
        mainMenu();
        choose(0);
        choose(0);
        until(() -> phase() == 2 && (Integer) get("Level", "pendingAction") >= 15);
        key(FIRE);
        until(() -> phase() == 3 && (Byte) get("Level", "difficulty2") == 4);
        key(FIRE);
        assertEquals(16, phase());
        key(RIGHT);
        assertEquals(1, field(field(get("GameEngine", "level"), "menuScreen"), "stage"));
        key(BACK);
        ready();
        key(BACK);
        pick(4);
        assertEquals(16, phase());
        key(BACK);
        assertEquals(5, phase());
        pick(3);
        assertEquals(14, phase());
        key(FIRE);
        assertEquals(false, call("GameEngine", "isHudVisible"));
        key(BACK);
        assertEquals(5, phase());
    }

    @Test
    public void gameSoundsPlayAndVibrationReachesTheDeviceInPlay() throws Exception {
        mainMenu();
        choose(2);
        key(DOWN);
        key(FIRE);
        assertEquals(true, call("GameEngine", "isDataLoaded"));
        key(BACK);
        choose(0);
        play(0);
        vibrations.clear();
        swap(false);
        until(() -> vibrations.contains(100));
        assertNull(SoundTest.player());
        swap(true);
        until(() -> SoundTest.player() != null);
        int playing = SoundTest.player().getState();
        assertTrue("started: " + playing, playing == Player.STARTED || playing == Player.CLOSED);
    }
}
