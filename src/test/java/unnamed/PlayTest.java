package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Classic and Time Rush from the mode list: swaps by keys and touch, levels, time gems, the ends. */
public class PlayTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /** until with a longer limit, for the game's own timed sequences. */
    static void await(int seconds, MenuTest.Check c) throws Exception {
        // The limit is checked before each sleep.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !c.ok(); Thread.sleep(25))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    static Object level() throws Exception { return get("GameEngine", "level"); }

    static int phase() throws Exception { return (Integer) get("Level", "phase"); }

    static int score() throws Exception { return (Integer) get("Level", "score"); }

    /** The value of the first HUD record of that kind. */
    static int hud(int kind) throws Exception {
        int[] records = (int[]) get("HudRenderer", "records");
        // Records are 9 ints each, kind at 2 and value at 6; a missing kind runs off the array.
        for (int i = 0; ; i += 9)
            if (records[i + 2] == kind) return records[i + 6];
    }

    static byte[][] board() throws Exception {
        // Rows are copied too, so the snapshot does not follow later moves.
        byte[][] b = ((byte[][]) field(level(), "cellTypes")).clone();
        for (int r = 0; r < 8; r++) b[r] = b[r].clone();
        return b;
    }

    /** Playing, taking moves, every gem at rest and the chain over (cascadeStep, the chain's step, back at 0: between two
     *  steps the gems rest for a frame while the next step's matches wait to start clearing). */
    static boolean idle() throws Exception {
        return phase() == 4 && (Boolean) call(level(), "isIdle") && (Boolean) call(level(), "allTilesAtRest")
                && (Integer) field(level(), "cascadeStep") == 0;
    }

    /** Main menu, Play, then the mode as start takes it. */
    static void play(int mode) throws Exception {
        mainMenu();
        choose(0);
        start(mode);
    }

    /** From the mode list: the mode, loading confirmed, how-to prompt declined: the board in play, at rest. */
    static void start(int mode) throws Exception {
        choose(mode);
        until(() -> level() != null && phase() == 2);
        until(() -> { // the full loading bar takes the key
            // Pressed again until it is taken, since the key only counts once the bar is full.
            key(FIRE);
            return phase() == 3;
        });
        until(() -> (Byte) get("Level", "startStep") == 4);
        // Declines the how-to prompt shown at startStep 4.
        key(BACK);
        await(20, PlayTest::idle);
    }

    static boolean inLine(byte[][] b, int r, int c) {
        // Tries the three windows of three that hold (r, c) in its row and column; out-of-board
        // windows are skipped, e.g. for c = 1 only starts 0 and 1.
        for (int d = -2; d <= 0; d++)
            if (c + d >= 0 && c + d + 2 < 8 && b[r][c + d] == b[r][c + d + 1] && b[r][c + d] == b[r][c + d + 2]
                    || r + d >= 0 && r + d + 2 < 8 && b[r + d][c] == b[r + d + 1][c] && b[r + d][c] == b[r + d + 2][c])
                return true;
        return false;
    }

    /** The board after swap m = {row, col, 0: with the right neighbour / 1: with the one below}. */
    static byte[][] swapped(int[] m) throws Exception {
        byte[][] b = board();
        byte t = b[m[0]][m[1]];
        // m[2] = 0 swaps with (r, c+1), m[2] = 1 with (r+1, c).
        b[m[0]][m[1]] = b[m[0] + m[2]][m[1] + 1 - m[2]];
        b[m[0] + m[2]][m[1] + 1 - m[2]] = t;
        return b;
    }

    /** The first swap of two gems (colours 0 to 6) that makes (or makes no) line, once the board is at rest. */
    static int[] swap(boolean match) throws Exception {
        await(20, PlayTest::idle);
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++)
                for (int d = 0; d < 2 && r + d < 8 && c + 1 - d < 8; d++) {
                    int[] m = {r, c, d};
                    byte[][] b = swapped(m);
                    // Equal gems are skipped, since swapping them changes nothing, as are values
                    // outside 0 to 6.
                    if (b[r][c] != b[r + d][c + 1 - d] && b[r][c] >= 0 && b[r][c] <= 6 && b[r + d][c + 1 - d] >= 0
                            && b[r + d][c + 1 - d] <= 6 && (inLine(b, r, c) || inLine(b, r + d, c + 1 - d)) == match) return m;
                }
        throw new AssertionError("no such swap");
    }

    /** Cursor to the gem (not wrapping round), fire, then the arrow towards its neighbour. */
    static void keySwap(int[] m) throws Exception {
        // The direction comes from comparing positions, so the cursor never wraps.
        for (int r; (r = (Integer) field(level(), "cursorRow")) != m[0]; ) key(r < m[0] ? DOWN : UP);
        for (int c; (c = (Integer) field(level(), "cursorCol")) != m[1]; ) key(c < m[1] ? RIGHT : LEFT);
        key(FIRE);
        key(m[2] == 0 ? RIGHT : DOWN);
    }

    /** Pauses, lays out the board (gem colour + 10 * special) and continues. */
    static void arrange(int[][] b) throws Exception {
        key(BACK);
        assertEquals(5, phase());
        lay(b);
        key(FIRE);
        assertEquals(4, phase());
    }

    static void lay(int[][] b) throws Exception {
        Object[][] cells = (Object[][]) get("Level", "cells");
        byte[][] types = (byte[][]) field(level(), "cellTypes"), specials = (byte[][]) get("Level", "cellSpecials");
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) {
                // e.g. 53 lays colour 3 with special 5.
                types[r][c] = (byte) (b[r][c] % 10);
                specials[r][c] = (byte) (b[r][c] / 10);
                call(cells[r][c], "setContent", types[r][c], 0, specials[r][c]);
            }
    }

    @Test
    public void keySwapThatMatchesClearsRefillsAndScores() throws Exception {
        play(Level.M_CLASSIC);
        keySwap(swap(true));
        until(() -> score() > 0);
        until(() -> (Boolean) call(level(), "isIdle") && (Boolean) call(level(), "allTilesAtRest")
                && Arrays.deepToString((int[][]) get("Level", "cellFlags")).matches("[\\[\\]0, ]*")); // settled
        assertEquals("score shown", score(), hud(2));
        assertTrue("level bar filling", hud(6) > 0);
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) assertFalse("line left at " + r + "," + c, inLine(board(), r, c));
    }

    @Test
    public void swapWithoutMatchGoesBack() throws Exception {
        play(Level.M_CLASSIC);
        int[] m = swap(false);
        byte[][] before = board();
        keySwap(m);
        assertEquals((byte) 1, field(level(), "swapState")); // swapping back
        until(() -> (Byte) field(level(), "swapState") == -1);
        assertArrayEquals(before, board());
        assertEquals(0, score());
        assertEquals(m[1], field(level(), "cursorCol"));
    }

    @Test
    public void touchDragSwapsNeighbours() throws Exception {
        play(Level.M_CLASSIC);
        int[] m = swap(true);
        // Cell centres: x = 8 + 14 + 28 * col, e.g. col 2 gives 78.
        int x = 22 + 28 * m[1], y = 74 + 28 * m[0]; // the board's 28-px cells start at (8, 60)
        pointerPress(x, y);
        until(() -> (Integer) field(level(), "selRow") == m[0]);
        // Drags half a cell, then releases on the neighbour's centre.
        pointerDrag(x + 14 * (1 - m[2]), y + 14 * m[2]);
        pointerRelease(x + 28 * (1 - m[2]), y + 28 * m[2]);
        until(() -> score() > 0);
    }

    /** A cascade with a cross of 4 + 3 gems and an L of the same colour, the gem that fell in on the cross's row and
     *  under the L's corner: each group takes its special on its own meeting cell. */
    @Test
    public void eachCascadeGroupTakesItsSpecialOnItsOwnLines() throws Exception {
        play(Level.M_CLASSIC);
        int[][] b = new int[8][8];
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) b[r][c] = (c + 3 * r) % 6 + 1;
        for (int[] p : new int[][] {{1, 3}, {2, 3}, {3, 0}, {3, 1}, {3, 2}, {3, 3}, {5, 1}, {6, 1}, {7, 1}, {6, 2}, {6, 3}})
            b[p[0]][p[1]] = 0;
        key(BACK);
        lay(b);
        byte[][] settled = board();
        // settledTypes differs from the board only here, marking that gem as fallen in.
        settled[3][1] = 1; // the gem at (3, 1) fell in
        set(level(), "settledTypes", settled);
        call(level(), "findMatches", 2);
        int[] chosen = (int[]) field(level(), "resolveMask");
        // One bit per column in each row: 8 = 1 << 3 for column 3, 2 = 1 << 1 for column 1.
        assertEquals("the cross at (3, 3)", 8, chosen[3]);
        assertEquals("the L at (6, 1)", 2, chosen[6]);
    }

    @Test
    public void classicLevelsUpAndEndsWhenNoMoveIsLeft() throws Exception {
        play(Level.M_CLASSIC);
        int target = (Integer) get("Level", "targetScore");
        int[][] stuck = new int[8][8], bag = new int[8][8];
        for (int i = 0; i < 64; i++) // stuck: no swap makes a line; bag: the board that gives it when the level-up's
            bag[(64 - i) % 64 / 8][(64 - i) % 8] = stuck[i / 8][i % 8] = (i % 8 + 3 * (i / 8)) % 7; // fill draws slot 0, 63 .. 1
        bag[0][0] = 4; // a move left before the level-up, none after the first pass of its fill
        arrange(bag);
        set("GameEngine", "random", new Random() { // the fill's first pass swaps slot 0 up each time: that order
            int n;
            public int nextInt() {
                // Stack index 1 is nextInt's direct caller; only the first 63 draws made from
                // tickSequences return 0, all others are random.
                return n < 63 && new Throwable().getStackTrace()[1].getMethodName().equals("tickSequences") && ++n > 0 ? 0 : super.nextInt();
            }
        });
        set("Level", "score", target); // level 1's points reached
        until(() -> (Integer) get("Level", "levelNumber") == 2); // the fill starts over until the board has moves
        assertTrue((Integer) get("Level", "targetScore") > target);
        await(20, () -> !(Boolean) get("Level", "active"));
        arrange(stuck);
        until(() -> (Integer) field(level(), "endReason") == 0); // no more moves
        await(10, () -> phase() == 10);
        until(() -> { // past the results once their bar has filled
            key(FIRE);
            return state() != 8;
        });
        until(() -> state() == 7 && scene() == 5);
    }

    @Test
    public void bagDrawsTakeTheDrawnPieceAndAFillWithoutMovesStartsOver() throws Exception {
        play(Level.M_TIME);
        key(BACK);
        byte[][] types = (byte[][]) field(level(), "cellTypes");
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) types[r][c] = (byte) ((c + 3 * r) % 7); // no swap makes a line
        types[0][0] = types[4][4] = types[7][7] = 7; // three colour bombs, three moves: a refill draws from the bag
        set(level(), "drawTable", new byte[] {0, 1, 2, 3, 4, 5, 6});
        set(level(), "drawCursor", 6);
        byte piece = (Byte) call(level(), "chooseColor", 3, 3, false, false);
        // The draw moves the cursor back past the piece it takes, so the piece sits one slot above
        // the cursor.
        assertEquals("taken from the drawn end", ((byte[]) field(level(), "drawTable"))[(Integer) field(level(), "drawCursor") + 1], piece);
        types[0][0] = types[7][7] = 0;
        types[4][4] = 2; // no move left: the loading fill starts over
        call(level(), "refillBoard");
        assertTrue((Integer) call(level(), "countMoves") > 0);
    }

    @Test
    public void timeRushClockRunsTimeGemsAddTimeAndItEndsWhenTimeIsUp() throws Exception {
        play(Level.M_TIME);
        int left = hud(3);
        until(() -> hud(3) < left);
        int[] m = swap(true);
        int[][] b = new int[8][8];
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) b[r][c] = board()[r][c];
        // The time gem goes on whichever of the two ends up in the line.
        if (inLine(swapped(m), m[0] + m[2], m[1] + 1 - m[2])) b[m[0]][m[1]] += 50; // a +5 s time gem on the gem
        else b[m[0] + m[2]][m[1] + 1 - m[2]] += 50; // that lands in the line
        arrange(b);
        keySwap(m);
        until(() -> (Integer) get("Level", "bonusLevel") == 5);
        set(level(), "elapsedMs", 59500L);
        until(() -> (Integer) get("Level", "levelScale") == 2); // a new round on the banked 5 s
        assertEquals(6, get("Level", "defaultLimit"));
        await(10, () -> (Boolean) get("Level", "gameOver"));
        await(30, () -> phase() == 10); // colour bombs in the refills can keep the last moves going up to ~20 s
    }
}
