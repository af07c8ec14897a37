package unnamed;

/**
 * Board state is held as per-row int bitmasks plus arrays indexed [row][col]. Java uses only the
 * low 5 bits of a shift count, so 1 << col is distinct only for col below 32, and a wider board
 * would alias columns.
 */
public final class Level {

    public static boolean enabled = false;
    private int rows = 0;
    private int cols = 0;
    private byte[][] cellTypes;
    private byte[][] cellFlags2;
    private int[][] cellFlags3;
    /**
     * Bit col of rowCounts[row] is set when that cell is chosen to resolve, and scoreGroups scores
     * only cells with this bit set.
     */
    private int[] rowCounts;
    /**
     * Slot 3 holds the cell state: -11 waiting, 0 resolved, -9 covered by another cell's group,
     * and -12 or -13 in applyForcedMoves. scoreGroups also writes run offsets there. Slot 4 holds
     * a direction code.
     */
    private byte[][][] cellInfo;
    /**
     * Bit col of activeMask[row] marks the cell as active, and every scan here ignores inactive
     * cells.
     */
    private int[] activeMask;
    /**
     * A nonzero mark keeps applyForcedMoves from resetting that cell's animator to state 0.
     */
    private byte[][] marks;
    
    private static byte[][] cellTypes2;
    static int originY = 0;
    public static BoardCell[][] cells;
    private int selRow;
    private int selCol;
    private int altHintRow;
    private int altHintCol;

    public static boolean bonusSeen = false;
    private Animator backgroundLayer;
    private Animator overlay;


    private static boolean active = false;
    private static boolean bonusActive2 = false;


    /**
     * For every active cell still waiting to be resolved, picks the cell of its group that gets resolved
     * and marks the other cells of the same type in that cell's row and column.
     */
    private void markGroups(int flags) {
        // Bit 0 of flags enables the hint preference. Only active cells with slot 0 above 3 and
        // state -11 are handled. Cells are visited row by row, so a cell set to -9 earlier fails
        // the -11 test when the loops reach it.
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                // already marked or not active
                if (((this.activeMask[row] & 1 << col) == 0) || (this.cellInfo[row][col][0] <= 3) || (this.cellInfo[row][col][3] != -11)) {
                    continue;
                }

                byte type = this.cellInfo[row][col][0];
                boolean special = false;

                // A type of 7 or more with both slot 1 and slot 2 at most 5 resolves in place
                // unless cellTypes2 is 7. Otherwise it takes the special path.
                if (type >= 7) {
                    if (this.cellInfo[row][col][1] <= 5 && this.cellInfo[row][col][2] <= 5) {
                        if (this.cellTypes2[row][col] != 7) {
                            this.rowCounts[row] |= 1 << col;
                            this.cellInfo[row][col][3] = 0;
                        }
                    } else {
                        special = true;
                    }
                } else if (type == 6) {
                      special = true;
                } else if (type == 5) {
                    if (this.cellInfo[row][col][1] == 5 || this.cellInfo[row][col][2] == 5) {
                        special = true;
                    } else {
                        if (this.cellTypes2[row][col] != 7) {
                            // match stays true only if all four neighbours share cellTypes. A side
                            // that fails its bounds check counts as a mismatch, so such a cell is
                            // resolved at once.
                            boolean match = true;

                            if (row > 0 && this.cellTypes[row][col] == this.cellTypes[row - 1][col]) {
                                match = match & true;
                            } else {
                                match = false;
                            }

                            if (row < this.cols - 1 && this.cellTypes[row][col] == this.cellTypes[row + 1][col]) {
                                match = match & true;
                            } else {
                                match = false;
                            }

                            if (col > 0 && this.cellTypes[row][col] == this.cellTypes[row][col - 1]) {
                                match = match & true;
                            } else {
                                match = false;
                            }

                            if (col < this.cols - 1 && this.cellTypes[row][col] == this.cellTypes[row][col + 1]) {
                                match = match & true;
                            } else {
                                match = false;
                            }

                            if (!match) {
                                this.rowCounts[row] |= 1 << col;
                                this.cellInfo[row][col][3] = 0;
                            }
                        }
                    }
                } else if (type == 4) {
                    special = true;
                } else if (type == 3) {
                    special = true;
                }

                if (special) {
                    // prefer the selected or the alternative cell when it lies in this cell's row or column
                    boolean match = false;
                    int row2 = row;
                    int col2 = col;
                    byte biggest = type;
                    int match00 = 0;
                    int match0 = row;
                    int match0y = col;

                    // Pass k = 0 tries the selection and k = 1 the alternative hint. A row or
                    // column of -1 means that hint is unset.
                    if ((flags & 1) != 0) {
                        for (int k = 0; k < 2 && match == false; k++) {
                            int hintR = this.selRow;
                            int hintC = this.selCol;
                            if (k == 1) {
                                hintR = this.altHintRow;
                                hintC = this.altHintCol;
                            }

                            if (match == false && hintR != -1 && hintC != -1) {
                                if ((this.activeMask[hintR] & 1 << hintC) != 0) {
                                    // The cell itself counts as a hit when the hint cell is
                                    // active, its row equals either hint row, and its column
                                    // equals either hint column.
                                    if (row == this.selRow || row == this.altHintRow) {
                                        if (col == this.selCol || col == this.altHintCol) {
                                            match = true;
                                            match0 = hintR;
                                            match0y = hintC;
                                        }
                                    }
                                }
                            }

                            // Each walk stops at the first inactive cell, so a hint is found only
                            // inside an unbroken run of active cells.
                            for (int j = row + 1; match == false && j < this.rows && (this.activeMask[j] & 1 << col) != 0; j++) {
                                if (j == hintR && col == hintC) {
                                    match = true;
                                    match0 = j;
                                    match0y = col;
                                }
                            }

                            for (int j = row - 1; match == false && j > 0 && (this.activeMask[j] & 1 << col) != 0; j--) {
                                if (j == hintR && col == hintC) {
                                    match = true;
                                    match0 = j;
                                    match0y = col;
                                }
                            }

                            for (int j = col + 1; match == false && j < this.cols && (this.activeMask[row] & 1 << j) != 0; j++) {
                                if (row == hintR && j == hintC) {
                                    match = true;
                                    match0 = row;
                                    match0y = j;
                                }
                            }

                            for (int j = col - 1; match == false && j > 0 && (this.activeMask[row] & 1 << j) != 0; j--) {
                                if (row == hintR && j == hintC) {
                                    match = true;
                                    match0 = row;
                                    match0y = j;
                                }
                            }
                        }
                    }

                    if (match) {
                        row2 = match0;
                        col2 = match0y;
                        // When the chosen cell's cellTypes2 is 7, resolution moves two rows up, or
                        // failing that two columns left. The target must be active, not resolved
                        // and of the same cellTypes.
                        if (this.cellTypes2[row2][col2] == 7) {
                            if (row2 - 2 > 0 && (this.activeMask[row2 - 2] & 1 << col2) != 0 && this.cellInfo[row2 - 2][col2][3] != 0 && this.cellTypes[row2 - 2][col2] == this.cellTypes[row2][col2]) {
                                row2 -= 2;
                            } else if (col2 - 2 > 0 && (this.activeMask[row2] & 1 << col2 - 2) != 0 && this.cellInfo[row2][col2 - 2][3] != 0 && this.cellTypes[row2][col2 - 2] == this.cellTypes[row2][col2]) {
                                col2 -= 2;
                            }
                        }

                        this.rowCounts[row2] |= 1 << col2;
                        this.cellInfo[row2][col2][3] = 0;

                        // These four loops cover the whole row and column, gaps included. Every
                        // active, unresolved cell of the same type gets -9 and so is skipped
                        // later.
                        for (int j = row2 + 1; j < this.rows; j++) {
                            if ((this.activeMask[j] & 1 << col2) != 0 && this.cellInfo[j][col2][3] != 0 && this.cellTypes[j][col2] == this.cellTypes[row2][col2]) {
                                this.cellInfo[j][col2][3] = -9;
                            }
                        }

                        for (int j = row2 - 1; j >= 0; j--) {
                            if ((this.activeMask[j] & 1 << col2) != 0 && this.cellInfo[j][col2][3] != 0 && this.cellTypes[j][col2] == this.cellTypes[row2][col2]) {
                                this.cellInfo[j][col2][3] = -9;
                            }
                        }

                        for (int j = col2 + 1; j < this.cols; j++) {
                            if ((this.activeMask[row2] & 1 << j) != 0 && this.cellInfo[row2][j][3] != 0 && this.cellTypes[row2][j] == this.cellTypes[row2][col2]) {
                                this.cellInfo[row2][j][3] = -9;
                            }
                        }

                        for (int j = col2 - 1; j >= 0; j--) {
                            if ((this.activeMask[row2] & 1 << j) != 0 && this.cellInfo[row2][j][3] != 0 && this.cellTypes[row2][j] == this.cellTypes[row2][col2]) {
                                this.cellInfo[row2][j][3] = -9;
                            }
                        }
                    } else {
                        // look for the largest cell of the group, or a group cell that can be resolved right away
                        for (int x = row; x < this.rows; ++x) {
                            // For each row the scan starts at column col, not 0, so cells left of
                            // col in lower rows are never looked at.
                            for (int y = col; y < this.cols; ++y) {
                                if ((this.activeMask[x] & 1 << y) != 0 && this.cellTypes[x][y] == this.cellTypes[row][col]) {
                                    if (biggest < this.cellInfo[x][y][0]) {
                                        biggest = this.cellInfo[x][y][0];
                                        row2 = x;
                                        col2 = y;
                                    }

                                    // The first cell that is unresolved and whose cellTypes
                                    // differs from cellFlags2 settles the group, and the scan ends
                                    // there.
                                    if (type > 3 && this.cellInfo[x][y][3] != 0 && this.cellTypes[x][y] != this.cellFlags2[x][y]) {
                                        byte max = this.cellInfo[x][y][0];
                                        int revMatch0 = x;
                                        int revMatch0y = y;

                                        for (int j = x + 1; j < this.rows; j++) {
                                            if ((this.activeMask[j] & 1 << y) != 0 && this.cellTypes[j][y] == this.cellTypes[x][y] && this.cellInfo[j][y][0] > max) {
                                                revMatch0 = j;
                                            }
                                        }

                                        for (int j = x - 1; j >= 0; j--) {
                                            if ((this.activeMask[j] & 1 << y) != 0 && this.cellTypes[j][y] == this.cellTypes[x][y] && this.cellInfo[j][y][0] > max) {
                                                revMatch0 = j;
                                            }
                                        }

                                        for (int j = y + 1; j < this.cols; j++) {
                                            if ((this.activeMask[x] & 1 << j) != 0 && this.cellTypes[x][j] == this.cellTypes[x][y] && this.cellInfo[x][j][0] > max) {
                                                revMatch0y = j;
                                            }
                                        }

                                        for (int j = y - 1; j >= 0; j--) {
                                            if ((this.activeMask[x] & 1 << j) != 0 && this.cellTypes[x][j] == this.cellTypes[x][y] && this.cellInfo[x][j][0] > max) {
                                                revMatch0y = j;
                                            }
                                        }

                                        row2 = revMatch0;
                                        col2 = revMatch0y;

                                        this.rowCounts[row2] |= 1 << col2;
                                        this.cellInfo[row2][col2][3] = 0;

                                        for (int j = row2 + 1; j < this.rows; j++) {
                                            if ((this.activeMask[j] & 1 << col2) != 0 && this.cellInfo[j][col2][3] != 0 && this.cellTypes[j][col2] == this.cellTypes[row2][col2]) {
                                                this.cellInfo[j][col2][3] = -9;
                                            }
                                        }

                                        for (int j = row2 - 1; j >= 0; j--) {
                                            if ((this.activeMask[j] & 1 << col2) != 0 && this.cellInfo[j][col2][3] != 0 && this.cellTypes[j][col2] == this.cellTypes[row2][col2]) {
                                                this.cellInfo[j][col2][3] = -9;
                                            }
                                        }

                                        for (int j = col2 + 1; j < this.cols; j++) {
                                            if ((this.activeMask[row2] & 1 << j) != 0 && this.cellInfo[row2][j][3] != 0 && this.cellTypes[row2][j] == this.cellTypes[row2][col2]) {
                                                this.cellInfo[row2][j][3] = -9;
                                            }
                                        }

                                        for (int j = col2 - 1; j >= 0; j--) {
                                            if ((this.activeMask[row2] & 1 << j) != 0 && this.cellInfo[row2][j][3] != 0 && this.cellTypes[row2][j] == this.cellTypes[row2][col2]) {
                                                this.cellInfo[row2][j][3] = -9;
                                            }
                                        }

                                        // Setting x and y to their bounds ends both loops. The
                                        // pending increments push them one past, which still fails
                                        // both tests.
                                        match00 = 1;
                                        x = this.rows;
                                        y = this.cols;
                                    }

                                }
                            }
                        }
                    }

                    // nothing resolved above: mark the chosen cell and the rest of its row and column
                    if (match00 == 0 && type > 3 && this.cellInfo[row2][col2][3] != -9) {
                        this.rowCounts[row2] |= 1 << col2;
                        this.cellInfo[row2][col2][3] = 0;

                        // These two loops go only downward and rightward. They start at the chosen
                        // cell itself, which is skipped because its state is now 0.
                        for (int j = row2; j < this.rows; j++) {
                            if ((this.activeMask[j] & 1 << col2) != 0 && this.cellInfo[j][col2][3] != 0 && this.cellTypes[j][col2] == this.cellTypes[row2][col2]) {
                                this.cellInfo[j][col2][3] = -9;
                            }
                        }

                        for (int j = col2; j < this.cols; j++) {
                            if ((this.activeMask[row2] & 1 << j) != 0 && this.cellInfo[row2][j][3] != 0 && this.cellTypes[row2][j] == this.cellTypes[row2][col2]) {
                                this.cellInfo[row2][j][3] = -9;
                            }
                        }
                    }

                }
            }
        }
    }


    /**
     * Each active cell with its rowCounts bit set gets a cellFlags3 value that is a multiple of 1
     * << 13 = 8192, plus points. For example, 12 << 13 = 98304 is shared by a plain type 6 (250
     * points) and a type of 7 or more with no slot at 5.
     */
    private void scoreGroups() {
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                if ((this.activeMask[row] & 1 << col) != 0 && (this.rowCounts[row] & 1 << col) != 0) {
                    byte type = this.cellInfo[row][col][0];
                    byte typeDir = this.cellInfo[row][col][1];
                    byte typeDir2 = this.cellInfo[row][col][2];

                    // Types below 3 get a flag but no points.
                    if (type < 3) {
                        this.cellFlags3[row][col] = 1 << 13;
                    } else if (type == 3) {
                        this.cellFlags3[row][col] = 2 << 13;
                        addCellScore(50, row, col, 1);
                    } else if (type == 4) {
                        this.cellFlags3[row][col] = 4 << 13;
                        addCellScore(100, row, col, 1);
                    } else if (type == 5) {
                        // A type 5 scores 500 when slot 1 or slot 2 is 5, otherwise 150.
                        if (typeDir == 5 || typeDir2 == 5) {
                            this.cellFlags3[row][col] = 16 << 13;
                            addCellScore(500, row, col, 1);
                        } else {
                            this.cellFlags3[row][col] = 8 << 13;
                            addCellScore(150, row, col, 1);
                        }
                    } else if (type == 6) {
                        if (typeDir == 6 || typeDir2 == 6) {
                            this.cellFlags3[row][col] = 32 << 13;
                            // bonusSeen is only ever set to true in this file, never cleared.
                            if (bonusSeen == false) {
                                bonusSeen = true;
                            }
                            addCellScore(400, row, col, 1);
                        } else {
                            this.cellFlags3[row][col] = 12 << 13;
                            addCellScore(250, row, col, 1);
                        }

                    } else if (type >= 7) {
                        // A type of 7 or more scores 650 when a slot is 5 and both are below 6,
                        // 250 when both are below 6 without a 5, and 400 otherwise.
                        if (typeDir < 6 && typeDir2 < 6) {
                            if (typeDir == 5 || typeDir2 == 5) {
                                this.cellFlags3[row][col] = 24 << 13;
                                addCellScore(650, row, col, 1);
                            } else {
                                this.cellFlags3[row][col] = 12 << 13;
                                addCellScore(250, row, col, 1);
                            }
                        } else {
                            this.cellFlags3[row][col] = 32 << 13;
                            if (bonusSeen == false) {
                                bonusSeen = true;
                            }
                            addCellScore(400, row, col, 1);
                        }
                    }

                    // number the unmarked cells of the same type along the row and column and give them this cell's flags
                    if (type > 3) {
                        // The scoring cell itself gets offset 0 and direction code 0.
                        this.cellInfo[row][col][3] = 0;
                        this.cellInfo[row][col][4] = 0;
                        byte same = this.cellTypes[row][col];
                        byte same_index = 0;

                        // Each walk numbers cells moving away from the scoring cell: downward -1,
                        // -2, … with code 1, upward 1, 2, … with code 2, rightward 1, 2, … with
                        // code 8, leftward -1, -2, … with code 4. A walk stops at the first cell
                        // with its rowCounts bit set or a different cellTypes, and it does not
                        // test activeMask. For example, two matching cells below get -1 and -2.
                        // Each cell walked also copies this cell's cellFlags3.
                        for (int k = row + 1; k < this.rows && (this.rowCounts[k] & 1 << col) == 0 && same == this.cellTypes[k][col];
                             k++) {
                            same_index--;
                            this.cellInfo[k][col][3] = same_index;
                            this.cellInfo[k][col][4] = 1;
                            this.cellFlags3[k][col] = this.cellFlags3[row][col];
                        }

                        same_index = 0;

                        for (int k = row - 1; k >= 0 && (this.rowCounts[k] & 1 << col) == 0 && same == this.cellTypes[k][col];
                             k--) {
                            same_index++;
                            this.cellInfo[k][col][3] = same_index;
                            this.cellInfo[k][col][4] = 2;
                            this.cellFlags3[k][col] = this.cellFlags3[row][col];
                        }

                        same_index = 0;

                        for (int k = col + 1; k < this.cols && (this.rowCounts[row] & 1 << k) == 0 && same == this.cellTypes[row][k];
                             k++) {
                            same_index++;
                            this.cellInfo[row][k][3] = same_index;
                            this.cellInfo[row][k][4] = 8;
                            this.cellFlags3[row][k] = this.cellFlags3[row][col];
                        }

                        same_index = 0;

                        for (int k = col - 1; k >= 0 && (this.rowCounts[row] & 1 << k) == 0 && same == this.cellTypes[row][k];
                             k--) {
                            same_index--;
                            this.cellInfo[row][k][3] = same_index;
                            this.cellInfo[row][k][4] = 4;
                            this.cellFlags3[row][k] = this.cellFlags3[row][col];
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles active type-3 cells in state -11. It resolves one cell of the group as -13, sets the
     * other same-type cells in that cell's row and column to -12, and awards 50 points. special is
     * declared once for the whole method, so after any visited animator reports state 7 it stays
     * true for all later cells, which then get no fallback and no points.
     */
    private void applyForcedMoves() {
        boolean special = false;

        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                if (this.cellInfo[r][c][0] == 3 && (this.activeMask[r] & 1 << c) != 0 && this.cellInfo[r][c][3] == -11) {

                    boolean match = false;
                    // find the first cell of the group that can be resolved, remembering the group's first cell
                    int match00 = -1;
                    int match0 = -1;
                    int match0y = -1;
                    // The scan starts at (r, c), which is active and of the same type, so the
                    // first hit is always (r, c). That keeps match0 and match0y from staying -1.
                    for (int j = r; j < this.rows; ++j) {
                        for (int i = c; i < this.cols; ++i) {
                            if ((this.activeMask[j] & 1 << i) != 0 && this.cellTypes[j][i] == this.cellTypes[r][c]) {
                                if (match00 == -1) {
                                    match00 = j;
                                    match0 = j;
                                    match0y = i;
                                }
                                // (r, c) itself is in state -11, so it qualifies here unless its
                                // cellTypes equals its cellFlags2.
                                if (this.cellInfo[j][i][3] != -13 && this.cellTypes[j][i] != this.cellFlags2[j][i]) {
                                    if (this.cells[j][i].animator.getState() == 7) {
                                        special = true;
                                    }
                                    this.cellInfo[j][i][3] = -13;
                                    // These four loops mark the whole row and column, gaps
                                    // included. Cells already at -13 keep their state, and an
                                    // animator is reset only when its mark is 0.
                                    for (int k = j + 1; k < this.rows; k++) {
                                        if ((this.activeMask[k] & 1 << i) != 0 && this.cellTypes[k][i] == this.cellTypes[j][i]) {
                                            if (this.cells[k][i].animator.getState() == 7) {
                                                special = true;
                                            }
                                            if (this.cellInfo[k][i][3] != -13) {
                                                this.cellInfo[k][i][3] = -12;
                                                if (this.marks[k][i] == 0) {
                                                    this.cells[k][i].animator.setState(0);
                                                }
                                            }
                                        }
                                    }

                                    for (int k = j - 1; k >= 0; k--) {
                                        if ((this.activeMask[k] & 1 << i) != 0 && this.cellTypes[k][i] == this.cellTypes[j][i]) {
                                            if (this.cells[k][i].animator.getState() == 7) {
                                                special = true;
                                            }
                                            if (this.cellInfo[k][i][3] != -13) {
                                                this.cellInfo[k][i][3] = -12;
                                                if (this.marks[k][i] == 0) {
                                                    this.cells[k][i].animator.setState(0);
                                                }
                                            }
                                        }
                                    }

                                    for (int k = i + 1; k < this.cols; k++) {
                                        if ((this.activeMask[j] & 1 << k) != 0 && this.cellTypes[j][k] == this.cellTypes[j][i]) {
                                            if (this.cells[j][k].animator.getState() == 7) {
                                                special = true;
                                            }
                                            if (this.cellInfo[j][k][3] != -13) {
                                                this.cellInfo[j][k][3] = -12;
                                                if (this.marks[j][k] == 0) {
                                                    this.cells[j][k].animator.setState(0);
                                                }
                                            }
                                        }
                                    }

                                    for (int k = i - 1; k >= 0; k--) {
                                        if ((this.activeMask[j] & 1 << k) != 0 && this.cellTypes[j][k] == this.cellTypes[j][i]) {
                                            if (this.cells[j][k].animator.getState() == 7) {
                                                special = true;
                                            }
                                            if (this.cellInfo[j][k][3] != -13) {
                                                this.cellInfo[j][k][3] = -12;
                                                if (this.marks[j][k] == 0) {
                                                    this.cells[j][k].animator.setState(0);
                                                }
                                            }
                                        }
                                    }

                                    match = true;
                                    match0 = j;
                                    match0y = i;
                                    // Setting j and i to their bounds ends both loops after the
                                    // first resolved cell.
                                    j = this.rows;
                                    i = this.cols;
                                    if (special) {
                                        j = this.rows;
                                        i = this.cols;
                                    }
                                }
                            }
                        }
                    }

                    // nothing resolved: resolve from the group's first cell instead
                    if (!special && !match && this.cellInfo[match0][match0y][3] != -9 && match0 != -1 && match0y != -1) {
                        // Here match0 and match0y are (r, c). Only cells below it and to its right
                        // are set to -9.
                        this.cellInfo[match0][match0y][3] = -13;
                        for (int k = match0; k < this.rows; k++) {
                            if ((this.activeMask[k] & 1 << match0y) != 0 && this.cellTypes[k][match0y] == this.cellTypes[match0][match0y]) {
                                if (this.cells[k][match0y].animator.getState() == 7) {
                                    special = true;
                                }
                                if (this.cellInfo[k][match0y][3] != -13) {
                                    this.cellInfo[k][match0y][3] = -9;
                                    if (this.marks[k][match0y] == 0) {
                                        this.cells[k][match0y].animator.setState(0);
                                    }
                                }
                            }
                        }

                        for (int k = match0y; k < this.cols; k++) {
                            if ((this.activeMask[match0] & 1 << k) != 0 && this.cellTypes[match0][k] == this.cellTypes[match0][match0y]) {
                                if (this.cells[match0][k].animator.getState() == 7) {
                                    special = true;
                                }
                                if (this.cellInfo[match0][k][3] != -13) {
                                    this.cellInfo[match0][k][3] = -9;
                                    if (this.marks[match0][k] == 0) {
                                        this.cells[match0][k].animator.setState(0);
                                    }
                                }
                            }
                        }
                    }

                    // Points go only if no state-7 animator has been seen so far in this call and
                    // the chosen cell reached -13.
                    if (!special && this.cellInfo[match0][match0y][3] == -13) {
                        addCellScore(50, match0, match0y, 1);

                    }
                }
            }
        }
    }
}
