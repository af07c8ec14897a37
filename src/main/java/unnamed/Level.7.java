package unnamed;

public final class Level {

    // Sets the flag bits of the active cells from their piece info and hands link flags on to the
    // partner cell of a piece.
    private void updateCellFlags() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Only cells whose bit is set in their row's activeMask are visited.
                if ((activeMask[i] & 1 << j) != 0) {
                    byte kind = cellInfo[i][j][0];
                    byte orientation = cellInfo[i][j][2];
                    // Cells marked -10, -11 or -12 are skipped. -10 is the mark left on a partner,
                    // so a partner later in row-major order is not handled again in this pass.
                    if (cellInfo[i][j][3] != -11 && cellInfo[i][j][3] != -10 && cellInfo[i][j][3] != -12) {
                        if (kind > 3 && cellInfo[i][j][3] == 0) {
                            cellFlags3[i][j] |= 0x100;
                            // When both 0x8000 and 0x10000 are set, 0x8000 is cleared here and the
                            // link passes to the partner cell.
                            if ((cellFlags3[i][j] & 0x18000) == 98304) {
                                cellFlags3[i][j] &= ~0x8000;
                                int di = 0;
                                int dj = 0;
                                // Orientation 4 pairs vertically and anything else horizontally.
                                // The next cell is used when its type matches, otherwise the
                                // previous one.
                                if (orientation == 4) {
                                    di = i < rows - 1 && cellTypes[i + 1][j] == cellTypes[i][j] ? 1 : -1;
                                } else {
                                    dj = j < cols - 1 && cellTypes[i][j + 1] == cellTypes[i][j] ? 1 : -1;
                                }
                                // The partner takes the link only when its rowCounts bit is clear
                                // and its type matches.
                                if ((rowCounts[i + di] & 1 << j + dj) == 0 && cellTypes[i + di][j + dj] == cellTypes[i][j]) {
                                    cellFlags3[i + di][j + dj] &= ~0x10000;
                                    cellFlags3[i + di][j + dj] |= 0x100;
                                    // info[3] is 0 in this branch, so this clears 512 << 0 =
                                    // 0x200.
                                    cellFlags3[i + di][j + dj] &= ~(512 << Math.abs(cellInfo[i][j][3]));
                                    cellInfo[i + di][j + dj][3] = -10;
                                }
                            } else if ((cellFlags3[i][j] & 0x30000) == 196608) {
                                cellFlags3[i][j] &= ~0x20000;
                                int di = 0;
                                int dj = 0;
                                if (orientation == 5) {
                                    di = i < rows - 1 && cellTypes[i + 1][j] == cellTypes[i][j] ? 1 : -1;
                                } else {
                                    dj = j < cols - 1 && cellTypes[i][j + 1] == cellTypes[i][j] ? 1 : -1;
                                }
                                if ((rowCounts[i + di] & 1 << j + dj) == 0 && cellTypes[i + di][j + dj] == cellTypes[i][j]) {
                                    cellFlags3[i + di][j + dj] &= ~0x10000;
                                    cellFlags3[i + di][j + dj] |= 0x100;
                                    cellFlags3[i + di][j + dj] &= ~(512 << Math.abs(cellInfo[i][j][3]));
                                    cellInfo[i + di][j + dj][3] = -10;
                                }
                            }
                        } else if (Math.abs(cellInfo[i][j][3]) <= 7 && Math.abs(cellInfo[i][j][3]) > 0) {
                            // |info[3]| from 1 to 7 sets one bit from 0x400 up to 0x10000; for
                            // example, 3 gives 512 << 3 = 0x1000.
                            cellFlags3[i][j] |= 512 << Math.abs(cellInfo[i][j][3]);
                            cellFlags3[i][j] |= cellInfo[i][j][4];
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the available swaps, one per cell and direction, and leaves them in cascadeQueue in
     * row-major order, or null when there are none. Direction bits are 1 up, 2 down, 4 right and 8
     * left.
     */
    private int findMatches() {
        boolean flag = false;
        // Each direction counts separately, so a cell with two swaps adds two.
        int chainCount = 0;
        byte locations[][] = new byte[rows][cols];
        cascadeQueue = null;
        byte colors[] = new byte[bestScores.length];
        for (int j = 0; j < colors.length; j++) {
            colors[j] = (byte) j;
        }

        for (int colorIndex = 0; colorIndex < colors.length; colorIndex++) {
            byte color = colors[colorIndex];
            // bit masks of this color, padded by two: per row over the columns, per column over the rows
            int rowBits[] = new int[rows + 4];
            int colBits[] = new int[cols + 4];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (cellTypes[i][j] == color) {
                        // The padding keeps every shift below non-negative and makes off-board
                        // cells read as empty. The widest window reaches bit cols + 3 (or rows +
                        // 3), so neither may pass 28.
                        rowBits[i + 2] |= 1 << j + 2;
                    }
                }

            }

            for (int j = 0; j < cols; j++) {
                for (int i = 0; i < rows; i++) {
                    if (cellTypes[i][j] == color) {
                        colBits[j + 2] |= 1 << i + 2;
                    }
                }

            }

            for (int r = 2; r < rows + 2; r++) {
                if (rowBits[r] == 0) {
                    continue;
                }
                for (int c = 2; c < cols + 2; c++) {
                    if ((rowBits[r] & (1 << c)) == 0) {
                        continue;
                    }
                    // Moving up into row i-1: side holds that row's columns j-2..j+2 and line
                    // holds rows i-3..i-1 of this column. Both force the target bit set, and any
                    // three set bits in a row make a match.
                    if (r > 2) {
                        int side = (rowBits[r - 1] & (31 << (c - 2))) | (1 << c);
                        side >>= c - 2;
                        int line = (colBits[c] & (7 << (r - 3))) | (1 << (r - 1));
                        line >>= r - 3;
                        if ((line & 7) == 7 || (side & 7) == 7 || ((side >> 1) & 7) == 7 || ((side >> 2) & 7) == 7) {
                            // The swap only counts when both the moving cell and its target pass
                            // isBlocking.
                            if (isBlocking(cells[r - 3][c - 2].tileType) && isBlocking(cells[r - 2][c - 2].tileType)) {
                                locations[r - 2][c - 2] |= 1;
                                ++chainCount;
                                flag = true;
                            }
                        }
                    }
                    // Moving left: line covers columns j-3..j-1 of this row and side covers column
                    // j-1 over rows i-2..i+2, with the target bit forced set.
                    if (c > 2) {
                        int line = (rowBits[r] & (7 << (c - 3))) | (1 << (c - 1));
                        line >>= c - 3;
                        int side = (colBits[c - 1] & (31 << (r - 2))) | (1 << r);
                        side >>= r - 2;
                        if ((line & 7) == 7 || (side & 7) == 7 || ((side >> 1) & 7) == 7 || ((side >> 2) & 7) == 7) {
                            if (isBlocking(cells[r - 2][c - 3].tileType) && isBlocking(cells[r - 2][c - 2].tileType)) {
                                locations[r - 2][c - 2] |= 8;
                                ++chainCount;
                                flag = true;
                            }
                        }
                    }
                    // Moving down; r < rows + 1 means the cell is not on the last row.
                    if (r < rows + 1) {
                        int side = (rowBits[r + 1] & (31 << (c - 2))) | (1 << c);
                        side >>= c - 2;
                        int line = (colBits[c] & (7 << (r + 1))) | (1 << (r + 1));
                        line >>= r + 1;
                        if ((line & 7) == 7 || (side & 7) == 7 || ((side >> 1) & 7) == 7 || ((side >> 2) & 7) == 7) {
                            if (isBlocking(cells[r - 2][c - 2].tileType) && isBlocking(cells[r - 1][c - 2].tileType)) {
                                locations[r - 2][c - 2] |= 2;
                                ++chainCount;
                                flag = true;
                            }
                        }
                    }
                    if (c < cols + 1) {
                        int line = (rowBits[r] & (7 << (c + 1))) | (1 << (c + 1));
                        line >>= c + 1;
                        int side = (colBits[c + 1] & (31 << (r - 2))) | (1 << r);
                        side >>= r - 2;
                        if ((line & 7) == 7 || (side & 7) == 7 || ((side >> 1) & 7) == 7 || ((side >> 2) & 7) == 7) {
                            if (isBlocking(cells[r - 2][c - 2].tileType) && isBlocking(cells[r - 2][c - 1].tileType)) {
                                locations[r - 2][c - 2] |= 4;
                                ++chainCount;
                                flag = true;
                            }
                        }
                    }
                }

            }

        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // A type-7 cell always counts as one swap to the right, whatever its neighbours.
                if (cellTypes[i][j] == 7) {
                    locations[i][j] |= 4;
                    ++chainCount;
                    flag = true;
                }
            }

        }

        if (flag) {
            cascadeQueue = new int[0];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (locations[i][j] != 0) {
                        int previous[] = cascadeQueue;
                        cascadeQueue = new int[previous.length + 1];
                        System.arraycopy(previous, 0, cascadeQueue, 0, previous.length);
                        // Packs the row into bits 4-7, the column into bits 0-3 and the direction
                        // bits into bits 8-11, so a row or column above 15 would wrap. Example:
                        // row 2, column 5, direction 4 gives 0x425.
                        cascadeQueue[previous.length] = ((i & 0xf) << 4) | (j & 0xf) | ((locations[i][j] & 0xf) << 8);
                    }
                }

            }

            // the first entry on a tile of type 0 or 1 goes to the front
            for (int n = 0; n < cascadeQueue.length; n++) {
                // Masking with 0xff drops the direction bits before the shift.
                int row = (cascadeQueue[n] & 0xff) >> 4;
                int col = cascadeQueue[n] & 0xf;
                if (cells[row][col].tileType == 0 || cells[row][col].tileType == 1) {
                    if (n != 0) {
                        int first = cascadeQueue[0];
                        cascadeQueue[0] = cascadeQueue[n];
                        cascadeQueue[n] = first;
                    }
                    break;
                }
            }

        }

        return chainCount;
    }

    /**
     * Phase 0 resets to rest, phases 1 to 4 start a highlight step (up, left, right, down) and
     * phase 5 marks a selection. moveStep always restarts at 0.
     */
    private void setPhase(byte phase) {
        dropPhase = phase;
        moveStep = (byte) 0;
        switch (dropPhase) {
            default:
                break;

            case 0:
                colMoveCounter = 0;
                rowMoveCounter = 0;
                animStage = (byte) 0;
                break;
            case 1:
                colMoveCounter = 0;
                rowMoveCounter = 14;
                // After a selection (animStage 2) the step runs as stage 3, otherwise as stage 1.
                animStage = animStage != 2 ? 1 : 3;
                // Stepping up should leave highlightRow below marchRow. Otherwise the highlight
                // wrapped round or came back to its start, which forces stage 1 and sets
                // isSwapping; phases 2 to 4 use the same test.
                if (marchRow <= highlightRow) {
                    animStage = 1;
                    isSwapping = true;
                }
                break;
            case 2:
                rowMoveCounter = 0;
                colMoveCounter = 14;
                animStage = animStage != 2 ? 1 : 3;
                if (marchCol <= highlightCol) {
                    animStage = 1;
                    isSwapping = true;
                }
                break;
            case 3:
                rowMoveCounter = 0;
                colMoveCounter = -14;
                animStage = animStage != 2 ? 1 : 3;
                if (marchCol >= highlightCol) {
                    animStage = 1;
                    isSwapping = true;
                }
                break;
            case 4:
                colMoveCounter = 0;
                rowMoveCounter = -14;
                animStage = animStage != 2 ? 1 : 3;
                if (marchRow >= highlightRow) {
                    animStage = 1;
                    isSwapping = true;
                }
                break;
            case 5:
                colMoveCounter = 0;
                rowMoveCounter = 0;
                animStage = 2;
                break;
        }
    }

    /**
     * Only a non-empty cell whose actor is in state 0 is switched to state 2.
     */
    private void hintTile(int i, int j) {
        Actor sprite = cells[i][j].actor;
        if (cellTypes[i][j] != -1 && sprite.getState() == 0) {
            sprite.setState(2);
        }
    }

    /**
     * Reads nothing unless the board is idle. Returns false only when the quit keys switch to
     * state 5.
     */
    private boolean handleInput() {
        boolean gameOn = true;

        byte keyA = GameEngine.lastKeyA;
        byte keyB = GameEngine.lastKeyB;

        if (isIdle()) {
            if (keyB != -1 && GameCanvas.isHeld(0x880040)) {
                changeState(5);
                gameOn = false;
            } else if (keyA != -1 && GameCanvas.isHeld(32)) {
                showHint();
            } else {

                boolean selectKey = GameCanvas.checkHeld(4112);
                boolean colBackKey = GameCanvas.checkHeld(2052);
                boolean colForwardKey = GameCanvas.checkHeld(8200);
                boolean rowBackKey = GameCanvas.checkHeld(513);
                boolean rowForwardKey = GameCanvas.checkHeld(32770);

                int state = cells[highlightRow][highlightCol].actor.getState();

                boolean selectable = state == 0 || state == 1 || state == 2;

                if (GameEngine.waitForInput && GameCanvas.isHeld(0x40000)) {
                    // Cycles the highlighted type through 0..7, and -1 becomes 0. Type 7 forces
                    // kind 0 and special 4.
                    cellTypes[highlightRow][highlightCol] = (byte) ((cellTypes[highlightRow][highlightCol] + 1) % 8);

                    if (cellTypes[highlightRow][highlightCol] == 7) {
                        cellKinds[highlightRow][highlightCol] = 0;
                        cellTypes2[highlightRow][highlightCol] = 4;
                    } else {
                        cellTypes2[highlightRow][highlightCol] = 0;
                    }
                    cells[highlightRow][highlightCol].setAppearance(cellTypes[highlightRow][highlightCol], cellKinds[highlightRow][highlightCol], cellTypes2[highlightRow][highlightCol]);
                } else if (GameEngine.waitForInput && GameCanvas.isHeld(256)) {
                    // Modulo 7 keeps this row fill below type 7. Cells that fail isBlocking keep
                    // their type.
                    int nextType = (cellTypes[highlightRow][highlightCol] + 1) % 7;

                    for (int j = 0; j < cols; j++) {
                        if (!isBlocking(cells[highlightRow][j].tileType)) {
                            continue;
                        }
                        cellTypes[highlightRow][j] = (byte) nextType;
                        cells[highlightRow][j].setAppearance(cellTypes[highlightRow][j], cellKinds[highlightRow][j], cellTypes2[highlightRow][j]);
                    }

                } else if (GameEngine.waitForInput && GameCanvas.isHeld(1024)) { // debug dump of the board
                    String s1 = "Debug Data ";
                    System.out.println("----------------------");
                    System.out.println("-- " + s1 + "---");
                    System.out.println("Debug detail " + actions + " score " + score);
                    System.out.println("----------------------");
                    System.out.println("");
                    System.out.println("m_boardJewelsArray & state array");
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                            System.out.print("   G " + cellTypes[i][j] + " S[" + cellKinds[i][j] + "]T[" + cellTypes2[i][j] + "]B[" + cellFlags[i][j] + " JS " + cells[i][j].actor.getState() + " PJ " + cellFlags2[i][j] + " ] ");
                        }

                        System.out.println("");
                    }

                    System.out.println("");
                    System.out.println("Tile Array");
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                            System.out.print("[ " + cells[i][j].tileType + " " + cells[i][j].variant + "] ");
                        }

                        System.out.println("");
                    }

                } else if (GameEngine.waitForInput && GameCanvas.isHeld(0x20000)) {

                    int special = cellTypes2[highlightRow][highlightCol];
                    special = (byte) (special + 1);
                    // Mode 1 cycles the special through 0..6 skipping 4 (3 goes to 5), mode 3
                    // always sets 7 and other modes cycle 0..3.
                    if (Level.mode == 1) {
                        cellTypes2[highlightRow][highlightCol] = (byte) (special % 7);

                        if (cellTypes2[highlightRow][highlightCol] == 4) {
                            cellTypes2[highlightRow][highlightCol] = (byte) (5);
                        }
                    } else if (Level.mode == 3) {
                        cellTypes2[highlightRow][highlightCol] = (byte) (7);
                    } else {
                        cellTypes2[highlightRow][highlightCol] = (byte) (special % 4);
                    }

                    cells[highlightRow][highlightCol].setAppearance(cellTypes[highlightRow][highlightCol], cellKinds[highlightRow][highlightCol], cellTypes2[highlightRow][highlightCol]);

                } else if (selectKey) {
                    if (!isSwapping && selectable && cellTypes[highlightRow][highlightCol] != -1) {
                        // Selecting the selected cell again clears the selection and returns to
                        // phase 0. Selecting a different cell while one is selected does nothing
                        // here.
                        if (selCol != -1 && selRow != -1) {
                            int currentState;
                            if (selCol == highlightCol && selRow == highlightRow && ((currentState = cells[highlightRow][highlightCol].actor.getState()) == 0 || currentState == 1)) {
                                cells[selRow][selCol].actor.setState(2);
                                selCol = -1;
                                selRow = -1;
                                setPhase((byte) 0);
                            }
                        } else {
                            selCol = highlightCol;
                            selRow = highlightRow;
                            cells[selRow][selCol].actor.setState(1);
                            setPhase((byte) 5);
                        }
                    }
                } else if (!isSwapping && (state != 1 || cellTypes[highlightRow][highlightCol] != -1)) {
                    if (colBackKey) {
                        // The start is kept for the wrap test in setPhase, so setPhase has to run
                        // after the highlight moves and before handleSwap.
                        marchRow = highlightRow;
                        marchCol = highlightCol;
                        do {
                            // Adding cols - 1 keeps the modulo non-negative. The loop always steps
                            // at least once and passes over occupied cells.
                            highlightCol = (highlightCol + cols - 1) % cols;
                        } while (cells[highlightRow][highlightCol].isOccupied());
                        setPhase((byte) 2);
                        handleSwap();
                    } else if (colForwardKey) {
                        marchRow = highlightRow;
                        marchCol = highlightCol;
                        do {
                            highlightCol = (highlightCol + 1) % cols;
                        } while (cells[highlightRow][highlightCol].isOccupied());
                        setPhase((byte) 3);
                        handleSwap();
                    } else if (rowBackKey) {
                        marchRow = highlightRow;
                        marchCol = highlightCol;
                        do {
                            highlightRow = (highlightRow + rows - 1) % rows;
                        } while (cells[highlightRow][highlightCol].isOccupied());
                        setPhase((byte) 1);
                        handleSwap();
                    } else if (rowForwardKey) {
                        marchRow = highlightRow;
                        marchCol = highlightCol;
                        do {
                            highlightRow = (highlightRow + 1) % rows;
                        } while (cells[highlightRow][highlightCol].isOccupied());
                        setPhase((byte) 4);
                        handleSwap();
                    }
                }
            }
        }
        return gameOn;
    }

    /**
     * Rebuilds the type, kind and special grids from the actors, narrowing the actor state to a
     * byte.
     */
    private void saveTileStates() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                cellTypes[i][j] = cells[i][j].actor.getFacing();
                cellKinds[i][j] = (byte) cells[i][j].actor.getState();
                cellTypes2[i][j] = cells[i][j].actor.getKind();
            }
        }
    }

    /**
     * Counts only cells whose actor state passes isEmptyTile. Types 0..7 tally in snacks[3..10]
     * and specials 1 and 2 in snacks[11] and [12]; type -1 adds nothing by type.
     */
    private void countTile(int i, int j) {
        int k = cells[i][j].actor.getState();
        if (!isEmptyTile(k)) {
            return;
        }
        matchedCount++;
        if (cellTypes[i][j] != -1) {
            snacks[cellTypes[i][j] + 3]++;
        }
        if (cellTypes2[i][j] == 1) {
            snacks[11]++;
            return;
        }
        if (cellTypes2[i][j] == 2) {
            snacks[12]++;
        }
    }

    public static boolean enabled = false;

    public static byte mode = -1;
    private byte direction;

    private Animator backgroundLayer;
    private Animator overlay;

    static int originY = 0;

    private int[] snacks = new int[17];

    public static Cell2[][] cells;

    private byte[][] cellTypes;
    private byte[][] cellFlags2;
    private int[][] cellFlags3;
    private int[] rowCounts;

    private byte[][][] cellInfo;
    private byte[][] marks;

    private int[] activeMask;

    private byte cellKinds[][];

    private static byte cellTypes2[][];
    public static int cellFlags[][];

    private int rows = 0, cols = 0;

    private byte[] bestScores;
    private static int stepTotal = 0;
    public static byte actions = 0;
    public static int combo = 0;

    private boolean animating = false;
    private byte chosenPiece = -1;
    private boolean autoWalk = false;

    private int highlightRow;
    private int highlightCol;

    private int marchRow;
    private int marchCol;

    private int colMoveCounter;
    private int rowMoveCounter;

    private byte moveStep;
    private byte dropPhase;
    private int animStage;
    private int selRow;
    private int selCol;
    private boolean isSwapping;

    public static int score = 0;

    private int[] cascadeQueue;
    private static long matchedCount = 0;

}
