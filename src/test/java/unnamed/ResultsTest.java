package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.*;
import static unnamed.PlayTest.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The two locked modes, unlocked as the game unlocks them and played to their end, and the results. */
public class ResultsTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /** Moves the cursor onto the gem of the board's last (lowest) move, selects it and swaps it with its neighbour. */
    static void swap() throws Exception {
        // The last entry packs the move: bits 0-3 the column, bits 4-7 the row, the bits above a
        // direction; 0x235 is row 3, column 5, direction 2.
        int[] moves = (int[]) field(level(), "moveList");
        int m = moves[moves.length - 1], d = m >> 8;
        // At most 8 presses a loop, the board's height, so a cursor that never reaches the target
        // cannot hang the test.
        for (int i = 0; i < 8 && (Integer) field(level(), "cursorRow") != (m >> 4 & 15); i++)
            key((Integer) field(level(), "cursorRow") < (m >> 4 & 15) ? DOWN : UP);
        for (int i = 0; i < 8 && (Integer) field(level(), "cursorCol") != (m & 15); i++)
            key((Integer) field(level(), "cursorCol") < (m & 15) ? RIGHT : LEFT);
        key(FIRE);
        // Direction bit 1 swaps up, 8 left, 2 down and anything else right; up is tested first
        // when several bits are set.
        key((d & 1) != 0 ? UP : (d & 8) != 0 ? LEFT : (d & 2) != 0 ? DOWN : RIGHT);
    }

    /** The "new mode" popup, then back to the mode list through the pause menu's "main menu". */
    static void unlockedThenModeList() throws Exception {
        await(20, () -> phase() == 11);
        key(FIRE);
        assertEquals(4, phase());
        // The pause menu is opened only once the board is idle.
        await(20, PlayTest::idle);
        key(BACK);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        until(() -> state() == 7 && scene() == 0);
        choose(0);
    }

    /** Waits for the results' experience bar to fill, then confirms: back to the mode list. */
    static void leaveResults() throws Exception {
        // The bar's animated fraction alpha counts toward it, so the bar is full once alpha plus
        // the progress reaches the target.
        await(20, () -> (Float) field(level(), "alpha") + (Integer) field(level(), "currentProgress") >= (Integer) field(level(), "targetProgress"));
        key(FIRE);
        until(() -> state() == 7 && scene() == 5);
    }

    /**
     * Sets the type grid, the specials grid and the cell's shown content together so the three
     * agree.
     */
    static void cell(int r, int c, int colour, int special) throws Exception {
        ((byte[][]) field(level(), "cellTypes"))[r][c] = (byte) colour;
        ((byte[][]) get("Level", "cellSpecials"))[r][c] = (byte) special;
        call(((Object[]) ((Object[]) get("Level", "cells"))[r])[c], "setContent", (byte) colour, 0, (byte) special);
    }

    @Test
    public void digModeUnlocksAtClassicLevelFiveThenShiftsTheBoardAndEndsWhenTimeRunsOut() throws Exception {
        play(0);
        set("Level", "levelNumber", 4);
        set("Level", "score", get("Level", "targetScore")); // level 4 done: the level-up reaches level 5
        unlockedThenModeList();
        start(2);
        Object[] cells = (Object[]) get("Level", "cells");
        byte[][] types = (byte[][]) field(level(), "cellTypes");
        for (int c = 0; c < 8; c++) {
            assertNotEquals(-1, types[3][c]);
            assertTrue((Byte) field(((Object[]) cells[7])[c], "value") >= 2);
        }
        for (int r = 4; r < 6; r++) // rows 4 and 5 dug out: gems there instead of blocks
            for (int c = 0; c < 8; c++) {
                // Each gem takes the lowest colour unlike the gem above and the one to its left,
                // so the dug-out rows hold no match.
                byte k = 0;
                while (k == types[r - 1][c] || c > 0 && k == types[r][c - 1]) k++;
                set(((Object[]) cells[r])[c], "value", (byte) ((r + c) % 2));
                cell(r, c, k, 0);
            }
        until(() -> (Boolean) get("Level", "boardShifting"));
        frames(2);
        assertNotEquals("the board shows as it shifts up", 0x1E1A14, pixel(120, 170));
        until(() -> (Integer) get("Level", "bonus") == 1);
        assertEquals(120, get("Level", "linesTimeLimit"));
        assertTrue((Byte) field(((Object[]) cells[5])[0], "value") >= 2);
        await(20, PlayTest::idle);
        assertTrue((Integer) call("HudRenderer", "getTimerValue") > 90000);
        set("Level", "linesTimeMs", 119000);
        // The 119000 ms set above is 1000 ms short of the 120 s limit, so time runs out within the
        // wait.
        await(20, () -> phase() == 10);
        assertEquals(1, field(level(), "endReason"));
        leaveResults();
    }

    @Test
    public void climberModeUnlocksAbove100000InTimeRushThenClimbersRiseAndTheCatcherEndsIt() throws Exception {
        play(1);
        set("Level", "score", 99990);
        // 99990 plus the points of any match passes 100000.
        swap();
        unlockedThenModeList();
        start(3);
        byte[][] specials = (byte[][]) get("Level", "cellSpecials");
        assertTrue(new String(specials[7]).indexOf(7) >= 0);
        byte[][] types = (byte[][]) field(level(), "cellTypes");
        // Special 7 marks a climber; each byte of the row becomes one char for the search.
        int c = new String(specials[7]).indexOf(7), g = 0;
        while (types[g / 8][g % 8] != types[7][c] || specials[g / 8][g % 8] != 0) g++; // a gem of the climber's colour
        int gem = g; // the climber is drawn in its colour: the one to line it up with
        // Cells lie 28 px apart from x 22 and y 74, so the bottom row is at 74 + 28 × 7 = 270.
        until(() -> pixel(22 + 28 * c, 270) == pixel(22 + 28 * (gem % 8), 74 + 28 * (gem / 8)));
        // At most 8 swaps, stopping once a boost is earned or a climber reaches row 6.
        for (int i = 0; i < 8 && (Integer) get("Level", "boostLevel") == 0 && new String(specials[6]).indexOf(7) < 0; i++) {
            swap();
            await(20, PlayTest::idle);
        }
        assertTrue("a climber rose or was freed", (Integer) get("Level", "boostLevel") > 0 || new String(specials[6]).indexOf(7) >= 0);
        // Every top-row cell becomes a climber of its own colour, so the next swap ends the game.
        for (int i = 0; i < 8; i++) cell(0, i, types[0][i], 7); // climbers at the top row
        swap();
        await(20, () -> phase() == 10);
        assertEquals(true, get("Level", "finished"));
        assertEquals(2, field(level(), "endReason"));
        leaveResults();
    }

    @Test
    public void resultsShowTheBadgeAndRankAndSaveTheStatistics() throws Exception {
        mainMenu();
        byte[] before = record("r0", 1);
        choose(0);
        start(0);
        set("Level", "targetScore", 1000000);
        set("Level", "score", 250000);
        for (int r = 0; r < 8; r++) // a board without moves: the game is over
            for (int c = 0; c < 8; c++) cell(r, c, (r + c) % 7, 0);
        until(() -> phase() == 9);
        assertArrayEquals(new int[] {3}, (int[]) field(level(), "changedIndices"));
        assertEquals(2, ((byte[]) get("GameEngine", "achievements"))[3]);
        key(FIRE);
        assertEquals(10, phase());
        assertEquals(2, get("GameEngine", "playerLevel"));
        assertEquals(550L, ((long[]) get("GameEngine", "stats"))[13]);
        // The saved record r0 must differ from the one read before the game.
        assertFalse(Arrays.equals(before, record("r0", 1)));
        leaveResults();
        key(BACK);
        choose(4);
        assertEquals(4, scene());
        // The values below must survive a restart, so they were saved.
        restart();
        frames(2);
        assertEquals(550L, ((long[]) get("GameEngine", "stats"))[13]);
        assertEquals(250000, ((int[]) get("GameEngine", "scores"))[0]);
        assertEquals(2, ((byte[]) get("GameEngine", "achievements"))[3]);
    }

    /** Deep Dig: a refill that leaves no move puts the colour bomb on its last cell, the gem refilled after the
     *  block broken next to it; a colour bomb's zap breaks the block left of a gem in the last column. */
    @Test
    public void digRefillBombsItsLastCellAndAZapBreaksTheBlockLeftOfTheLastColumn() throws Exception {
        mainMenu();
        set("GameEngine", "deepDigUnlocked", true);
        choose(0);
        start(2);
        Object[][] cells = (Object[][]) get("Level", "cells");
        byte[][] types = (byte[][]) field(level(), "cellTypes");
        key(BACK);
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) { // gems that make no move, blocks that shut in (0, 0) and the broken (0, 2)
                boolean block = r > 3 || r + c == 1 || r == 1 && c == 2 || r == 0 && c == 3;
                set(cells[r][c], "value", (byte) (block ? 17 : (r + c) % 2));
                // Blocks and the broken cell (0, 2) are left empty (-1), their actors set to state
                // -1.
                byte k = (byte) (block || r == 0 && c == 2 ? -1 : (c + 3 * r) % 7);
                cell(r, c, k, 0);
                if (k < 0) call(field(cells[r][c], "actor"), "setState", -1);
            }
        call(field(cells[0][0], "actor"), "setState", 12); // the gem at (0, 0) cleared
        key(FIRE);
        await(20, PlayTest::idle);
        // The refill ended on (0, 0), which now holds the colour bomb, type 7; (0, 2), refilled
        // earlier, does not.
        assertEquals(7, types[0][0]);
        assertNotEquals(7, types[0][2]);
        key(BACK);
        // A colour bomb (type 7, special 4) at (3, 7), above a gem at (4, 7) whose colour differs
        // from that of (3, 6).
        cell(3, 7, 7, 4);
        set(cells[4][7], "value", (byte) 1);
        cell(4, 7, (types[3][6] + 1) % 7, 0);
        set(cells[4][6], "value", (byte) 3); // a block that breaks only when a zap hits it
        set(cells[5][7], "value", (byte) 2);
        key(FIRE);
        // 210 = 7 × 28 + 14 and 98 = 3 × 28 + 14: the centre of cell (3, 7).
        int x = (Integer) get("Level", "originX") + 210, y = (Integer) get("Level", "originY") + 98;
        pointerPress(x, y);
        until(() -> (Integer) field(level(), "selRow") == 3);
        // Releasing 28 px lower drags the bomb one cell down onto (4, 7).
        pointerRelease(x, y + 28);
        until(() -> (Byte) field(cells[5][7], "value") < 2); // the block below (4, 7) broken by the zap
        frames(1);
        assertTrue((Byte) field(cells[4][6], "value") < 2);
    }
}
