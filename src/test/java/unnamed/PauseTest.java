/*
 * Plays Classic and drives the in-play pause menu, how-to pages, options and saved-game continue
 * by keys and taps. Phases come from Level through the PlayTest helpers, and scenes from
 * MenuTest's. settle waits until the game's score equals the score saved in r2, so later steps run
 * on a finished, saved move. pick takes rows from the top of a list.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.*;
import static unnamed.PlayTest.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The pause menu, the how-to pages, saved games and sound in play, reached as a player reaches them. */
public class PauseTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /** Moves down a pause or options list, which opens on its first row, and confirms the row. */
    static void pick(int row) throws Exception {
        // One DOWN per row below the first, then FIRE.
        for (int i = 0; i < row; i++) key(DOWN);
        key(FIRE);
    }

    /** Waits for the swap's matches and the cascade after them to end: Classic then saves the game (score after two boards). */
    static void settle() throws Exception {
        until(() -> {
            byte[] saved = record("r2", 1);
            // Bytes 128 and 129 read as a little-endian value: 0x2C, 0x01 gives 300.
            return score() > 0 && saved != null && (saved[128] & 255 | (saved[129] & 255) << 8) == score();
        });
    }

    @Test
    public void pauseByKeyOrTouchResumesAndRestartsOnlyWhenConfirmed() throws Exception {
        play(0);
        keySwap(swap(true));
        settle();
        int score = score();
        tap(220, 310); // the right soft key's strip
        // Phase 5 is the pause menu; FIRE resumes to phase 4 and BACK pauses again.
        assertEquals(5, phase());
        key(FIRE);
        assertEquals(4, phase());
        key(BACK);
        // 40 px below menuTop falls on the second row.
        int row1 = (Integer) get("GameState", "menuTop") + 40;
        // As on the main menu, the first tap only highlights the row; the second opens the
        // confirmation, phase 12.
        tap(120, row1);
        assertEquals(5, phase());
        tap(120, row1);
        assertEquals(12, phase());
        key(BACK);
        assertEquals(5, phase());
        assertEquals(score, score());
        // Row 1, then FIRE to confirm: the level loads again with the score back at 0.
        pick(1);
        key(FIRE);
        until(() -> phase() == 2 && (Integer) get("Level", "loadStep") >= 15);
        assertEquals(0, score());
    }

    @Test
    public void mainMenuSavesTheGameAndContinueResumesItAfterAMidletRestart() throws Exception {
        play(0);
        keySwap(swap(true));
        settle();
        int score = score();
        // Kept as a string so it can be compared with the board after the restart.
        String board = Arrays.deepToString(board());
        key(BACK);
        // Row 2 asks to leave for the main menu, and FIRE confirms it.
        pick(2);
        assertEquals(12, phase());
        key(FIRE);
        until(() -> state() == 7);
        assertEquals(0, scene());
        // New statics: the game must come back from the saved record alone.
        restart();
        frames(2);
        for (int i = 0; i < 3; i++) key(FIRE);
        until(() -> state() == 7);
        // Play, then Classic, which opens the continue dialog (mode 2) because of the saved game.
        choose(0);
        choose(0);
        assertEquals(2, mode(5));
        key(FIRE);
        until(() -> phase() == 2 && (Integer) get("Level", "loadStep") >= 15);
        key(FIRE);
        until(() -> phase() == 4);
        assertEquals(score, score());
        assertEquals(board, Arrays.deepToString(board()));
        int best = (Integer) get("Level", "bestScore"); // the first move's points, saved with the game
        keySwap(swap(true));
        until(() -> score() > score);
        settle();
        // score() - score is the second move's own points.
        assertEquals("best move: a move's own points", Math.max(best, score() - score), get("Level", "bestScore"));
    }

    @Test
    public void howToPagesAndOptionsInPlayReturnWhereThePlayerWas() throws Exception {
        mainMenu();
        choose(0);
        choose(0);
        until(() -> phase() == 2 && (Integer) get("Level", "loadStep") >= 15);
        key(FIRE);
        until(() -> phase() == 3 && (Byte) get("Level", "startStep") == 4);
        // Accepting the how-to prompt opens the pages as phase 16; RIGHT moves them to stage 1.
        key(FIRE);
        assertEquals(16, phase());
        key(RIGHT);
        assertEquals(1, field(field(get("GameEngine", "level"), "menuScreen"), "stage"));
        key(BACK);
        await(20, PlayTest::idle);
        key(BACK);
        // Row 4 of the pause menu opens the same pages, and BACK returns to the pause menu, not to
        // play.
        pick(4);
        assertEquals(16, phase());
        key(BACK);
        assertEquals(5, phase());
        // Row 3 opens options in play, phase 14; FIRE turns sound off.
        pick(3);
        assertEquals(14, phase());
        key(FIRE);
        assertEquals(false, call("GameEngine", "isSoundEnabled"));
        key(BACK);
        assertEquals(5, phase());
        List<Object> left = new ArrayList<Object>(); // effects of the how-to pages still running when they were left
        // Each pair goes in as setup's first two arguments.
        for (int[] e : new int[][] {{34, 21}, {35, 12}, {36, 13}, {37, 3}, {38, 3}, {39, 9}, {40, 25}, {41, 28}}) {
            Object effect = gameClass("Effect").getConstructor().newInstance();
            call(effect, "setup", e[0], e[1], 100, 100, 0, 0, 1);
            call("Level", "addFirstItem", effect);
            left.add(effect);
        }
        key(FIRE);
        assertEquals(4, phase());
        // Waits until no effect keeps a linkPrev after the resume.
        until(() -> {
            for (Object e : left) if (field(e, "linkPrev") != null) return false;
            return true;
        });
    }

    @Test
    public void gameSoundsPlayAndVibrationReachesTheDeviceInPlay() throws Exception {
        mainMenu();
        choose(2);
        // DOWN to the vibration row; FIRE turns it on.
        key(DOWN);
        key(FIRE);
        assertEquals(true, call("GameEngine", "isVibrationEnabled"));
        key(BACK);
        choose(0);
        start(0);
        // Cleared so only the swaps below count.
        vibrations.clear();
        keySwap(swap(false));
        // A swap without a match vibrates for 100 ms but starts no player.
        until(() -> vibrations.contains(100));
        assertNull(SoundTest.player());
        keySwap(swap(true));
        until(() -> SoundTest.player() != null);
        int playing = SoundTest.player().getState();
        // A short sound may already have ended, so CLOSED passes too.
        assertTrue("started: " + playing, playing == Player.STARTED || playing == Player.CLOSED);
    }
}
