package unnamed;

/**
 * Board state is kept in parallel arrays indexed [row][col]: cellTypes holds the tile type, with
 * -1 for an empty cell, and cellKinds, cellTypes2 and cellFlags3 hold further per-cell values.
 * Many fields are static, so their values carry over between instances.
 */
public final class Level {
    public static boolean enabled = false;
    public static byte mode = -1;
    private byte direction;
    private byte phase2;
    private Animator backgroundLayer;
    private Animator overlay;
    static int originX = 0;
    static int originY = 0;
    private int[] columnCounts = new int[17];
    public static BoardCell[][] cells;
    private byte[][] cellTypes;
    private int[][] cellFlags3;
    private byte[][] marks;
    private int[] activeMask;
    private byte[][] cellKinds;
    private static byte[][] cellTypes2;
    public static int[][] cellFlags;
    private static byte[][] cellLayers;
    private int rows = 0;
    private int cols = 0;
    private byte[] bestScores;
    private byte[] buffer;
    private int cursorX = 0;
    public static int phase;
    private int countdown;
    private static int frameCount = 0;
    public static byte difficulty2;
    private int dropCounter;
    private int combo3 = 0;
    private int bonusCounter = 0;
    private static int levelScale = 1;
    public static int combo = 0;
    public static int currentTime = 0;
    private Actor currentShape = null;
    private Actor nextShape = null;
    private byte chosenPiece = -1;
    private byte combo2 = 0;
    private static byte bonusKind = 0;
    public static int maxSpeed = 90;
    private static long bonusTimeMs;
    public static int bonusLevel;
    public static boolean gameOver;
    private static boolean fullRedraw;
    private static boolean cascadePending;
    private static boolean finished;
    private static int cursorCol;
    private Animator inputTimer;
    private byte eventFlags;
    private int altHintRow;
    private int altHintCol;
    private int anchorRow;
    private int anchorCol;
    private byte dropPhase;
    private int selRow;
    private int selCol;
    private boolean cancelled;
    private GameLevel menuScreen;
    private int levelIndex = -1;
    private int[] highScores;
    private boolean blocked = false;
    private int mainMenuIndex = 0;
    private int flashTimer = 0;
    private int menuIndexC = 0;
    private static int bonusCounter2;
    private short[] blinkFrames;
    private int currentProgress = 0;
    private int targetProgress = 0;

    /**
     * Clears the cells whose kind is 12, lets the tiles above fall, refills the gaps and starts
     * the slide animations. Row masks hold one bit per column (1 << col), so cols must stay below
     * 32.
     */
    private void settleTiles() {
        int[] moved = new int[rows];
        int[] spawned = new int[rows];
        int[] cleared = new int[rows];
        int[] emptied = new int[rows];
        // Counts the cells cleared by the first pass. The refill loop counts it down, and the cell
        // where it reaches zero is passed to revealCell as the last one.
        int pending = 0;
        for (int col = 0; col < cols; ++col) {
            for (int row = rows - 1; row >= 0; --row) {
                if (cellKinds[row][col] == 12 && (cellFlags3[row][col] & 256) == 0) {
                    if (mode == 2) {
                        if (marks[row][col] == 0) {
                            spreadNeighbours(row, col);
                        }

                        for (int otherRow = rows - 1; otherRow >= 0; --otherRow) {
                            for (int otherCol = cols - 1; otherCol >= 0; --otherCol) {
                                if (cells[otherRow][otherCol].isActive() && cellTypes[otherRow][otherCol] == -1) {
                                    cleared[otherRow] |= 1 << otherCol;
                                    emptied[otherRow] |= 1 << otherCol;
                                    activeMask[otherRow] |= 1 << otherCol;
                                }
                            }
                        }
                    }

                    cleared[row] |= 1 << col;
                    emptied[row] |= 1 << col;
                    ++pending;
                } else {
                    if ((cellFlags3[row][col] & 256) != 0) {
                        if (mode == 2) {
                            spreadNeighbours(row, col);
                        }

                        if ((cellFlags3[row][col] & 131072) != 0) {
                            cellTypes[row][col] = 7;
                            cellKinds[row][col] = 14;
                            cellTypes2[row][col] = 4;
                        }
                    }
                }
            }
        }

        if (mode == 2) {
            boolean shifted;
            do {
                shifted = false;

                // Repeats until nothing moves: a background above 1 sinks one row into a cell with
                // background 0 or 1, unless that cell's special is 4. The cell below is emptied
                // and taken out of every mask so it is not refilled. The vacated cell gets its
                // checkerboard background back ((row + col) % 2) and is marked for refilling.
                for (int row = 3; row < rows - 1; ++row) {
                    for (int col = 0; col < cols; ++col) {
                        if (cells[row][col].getBackground() > 1 && cells[row + 1][col].getBackground() <= 1 && cellTypes2[row + 1][col] != 4) {
                            cells[row + 1][col].setBackground(cells[row][col].getBackground());
                            cells[row + 1][col].actor.setTile((byte)-1, -1, (byte)0);
                            cellTypes[row + 1][col] = -1;
                            cellKinds[row + 1][col] = -1;
                            cellTypes2[row + 1][col] = 0;
                            cleared[row + 1] &= ~(1 << col);
                            activeMask[row + 1] &= ~(1 << col);
                            emptied[row + 1] &= ~(1 << col);
                            cells[row][col].setBackground((byte)((row + col) % 2));
                            cleared[row] |= 1 << col;
                            emptied[row] |= 1 << col;
                            activeMask[row] |= 1 << col;
                            shifted = true;
                        }
                    }
                }
            } while (shifted);
        }

        // let the tiles above each cleared cell fall into it
        for (int col = 0; col < cols; ++col) {
            // Scans each column bottom-up. A cleared cell takes the first tile above it whose kind
            // is not 16, so kind-16 cells stay where they are. The source cell is then marked
            // cleared, so it is filled in turn further up.
            for (int row = rows - 1; row >= 0; --row) {
                if ((cleared[row] & 1 << col) != 0 && cells[row][col].isActive()) {
                    cellTypes[row][col] = -1;
                    cellKinds[row][col] = -1;
                    cellTypes2[row][col] = 0;

                    for (int above = row - 1; above >= 0; --above) {
                        if (cellKinds[above][col] != 16) {
                            if ((cleared[above] & 1 << col) == 0) {
                                cleared[above] |= 1 << col;
                                // The bit is known to be set here, so the XOR clears it.
                                cleared[row] ^= 1 << col;
                                cellTypes[row][col] = cellTypes[above][col];
                                cellKinds[row][col] = cellKinds[above][col];
                                cellTypes2[row][col] = cellTypes2[above][col];
                                moved[row] |= 1 << col;
                                cellTypes[above][col] = -1;
                                cellKinds[above][col] = -1;
                                // Ends the upward scan once a tile has been pulled down.
                                above = 0;
                            } else {
                                cellTypes[above][col] = -1;
                                cellTypes2[above][col] = 0;
                                cellKinds[above][col] = -1;
                                if (above == 0) {
                                    // Nothing above is left to drop, so this column is finished.
                                    row = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs once per successful swap in mode 3, because handleSwap sets fullRedraw and the flag
        // is reset below. Rows are visited top-down, so a tile with special 7 moves at most one
        // row per pass.
        if (mode == 3) {
            if (fullRedraw && !finished) {
                for (int col = 0; col < cols; ++col) {
                    for (int row = 0; row < rows; ++row) {
                        if (cellTypes2[row][col] == 7) {
                            // Kind 15 is reset to 0 and the tile does not move on this pass.
                            if (cellKinds[row][col] == 15) {
                                cellKinds[row][col] = 0;
                            } else if (row > 0 && (moved[row - 1] & 1 << col) == 0
                                    && cellTypes2[row - 1][col] == 4) {
                                this.explodeCell(row - 1, col, cellTypes[row][col], false, true);
                                // Flag 16 ensures countTile runs only once per cell, however often
                                // it explodes.
                                if ((cellFlags[row - 1][col] & 16) == 0) {
                                    this.countTile(row - 1, col);
                                }

                                cellFlags[row - 1][col] |= 16;
                            } else if (row > 0 && (activeMask[row - 1] & 1 << col) == 0
                                    && (moved[row] & 1 << col) == 0) {
                                byte kind = cellTypes[row][col];
                                byte special = cellTypes2[row][col];
                                // At row 1, the tile is not swapped with another special-7 tile in
                                // row 0.
                                if (row != 1 || cellTypes2[row - 1][col] != 7) {
                                    cellTypes[row][col] = cellTypes[row - 1][col];
                                    cellTypes2[row][col] = cellTypes2[row - 1][col];
                                    cellKinds[row][col] = cellKinds[row - 1][col];
                                    cellTypes[row - 1][col] = kind;
                                    cellTypes2[row - 1][col] = special;
                                    cellKinds[row - 1][col] = 17;
                                }
                            } else if (row <= 0 && !hasKindInColumn(cellTypes[row][col])) {
                                finished = true;
                                inputTimer.play(SlotManager.slots[22], 4, false, false, true);
                                cellKinds[row][col] = 16;
                                cursorCol = col;
                            }
                        }
                    }
                }

                fullRedraw = false;
            }
        }

        // fill the cells that are still empty with new tiles
        for (int row = rows - 1; row >= 0; --row) {
            for (int col = cols - 1; col >= 0; --col) {
                if ((cleared[row] & 1 << col) != 0) {
                    --pending;
                    cellTypes2[row][col] = 0;
                    cellTypes[row][col] = this.revealCell(row, col, false, pending == 0);
                    cellKinds[row][col] = 0;
                    if (mode == 1) {
                        ++combo3;
                        if (combo3 == bonusCounter && !gameOver) {
                            combo3 = 0;
                            // The next bonus tile comes after between 6 + levelScale and 20 +
                            // levelScale refills, for example randomRange(7, 21) with levelScale
                            // 1.
                            bonusCounter = randomRange(6 + levelScale, 20 + levelScale);
                            if (randomRange(1, 10) <= 6) {
                                cellTypes2[row][col] = 5;
                            } else {
                                cellTypes2[row][col] = 6;
                            }
                        } else {
                            cellTypes2[row][col] = 0;
                        }
                    }

                    // If the finished refill leaves no match on the board, the last refilled cell
                    // becomes type 7 with special 4. Mode 0 skips this.
                    if (mode != 0 && pending == 0 && this.findMatches() == 0) {
                        cellTypes[row][col] = 7;
                        cellKinds[row][col] = 0;
                        cellTypes2[row][col] = 4;
                    }

                    moved[row] |= 1 << col;
                    spawned[row] |= 1 << col;
                }
            }
        }

        // how far the tiles of each column have to drop
        int[][] dropHeights = new int[rows][cols];

        for (int row = rows - 1; row >= 0; --row) {
            for (int col = cols - 1; col >= 0; --col) {
                if ((emptied[row] & 1 << col) != 0 && (moved[row] & 1 << col) != 0 && (cellFlags3[row][col] & 256) == 0) {
                    if (row != rows - 1 && dropHeights[row + 1][col] != 0 && (emptied[row + 1] & 1 << col) != 0 && (cellFlags3[row + 1][col] & 256) == 0) {
                        dropHeights[row][col] = dropHeights[row + 1][col];
                    } else {
                        int run;
                        for (run = 0; row - run >= 0 && (emptied[row - run] & 1 << col) != 0 && (cellFlags3[row - run][col] & 256) == 0; ++run) {
                        }

                        dropHeights[row][col] = run;
                        // A cell never drops fewer rows than the cell below it.
                        if (row < rows - 1 && dropHeights[row][col] < dropHeights[row + 1][col]) {
                            dropHeights[row][col] = dropHeights[row + 1][col];
                        }
                    }
                } else if ((moved[row] & 1 << col) != 0 && row < rows - 1) {
                    dropHeights[row][col] = dropHeights[row + 1][col];
                }
            }
        }

        int bottom = rows - 1;

        for (int col = cols - 1; col >= 0; --col) {
            if ((activeMask[bottom] & 1 << col) != 0 && (cellFlags3[bottom][col] & 256) == 0) {
                // Bottom-row cells still flagged active take the height of the row above. This
                // needs rows >= 2.
                dropHeights[bottom][col] = dropHeights[bottom - 1][col];
            }
        }

        for (int col = 0; col < cols; ++col) {
            int spawnIndex = 0;

            for (int row = 0; row < rows; ++row) {
                cells[row][col].setContents(cellTypes[row][col], cellKinds[row][col], cellTypes2[row][col]);
                if ((moved[row] & 1 << col) != 0) {
                    cells[row][col].actor.setState(5);
                    if ((spawned[row] & 1 << col) != 0) {
                        ++spawnIndex;
                        // New tiles start above the board, 14 px apart, with the topmost one
                        // highest. For a height of 3, the first three spawned tiles start at -154,
                        // -140 and -126 px.
                        int startOffset = 28 + 14 * (dropHeights[row][col] + 1 - spawnIndex);
                        int offset = -28 * dropHeights[row][col] - startOffset;
                        cells[row][col].actor.slide(offset);
                    } else {
                        cells[row][col].actor.slide(-28 * dropHeights[row][col]);
                    }
                }
            }
        }

        // Masks are rebuilt from zero on every call.
        for (int row = 0; row < rows; ++row) {
            activeMask[row] = 0;
        }
    }

    /**
     * Each highScores entry packs a position: row in bits 4-7, column in bits 0-3. Both must be at
     * most 15. For example, 0x35 is row 3, column 5, drawn at originX + 154, originY + 98 (28 px
     * cells, centred).
     */
    private void showHint() {
        if (highScores == null) {
            findMatches();
        }

        if (highScores != null) {
            removeItemsOfType(2);
            blocked = true;
            // The remainder's magnitude is below the length, so abs gives a valid index.
            byte pick = (byte)Math.abs(GameEngine.random.nextInt() % highScores.length);
            int row = (highScores[pick] & 255) >> 4;
            int col = highScores[pick] & 15;
            sendMessage(2, 2, originX + col * 28 + 14, originY + row * 28 + 14, 0, 0, 6);
        }
    }

    private void hideHint() {
        if (!blocked) {
            return;
        }

        if (blocked) {
            removeItemsOfType(2);
        }
    }

    private void tickCells() {
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                cells[row][col].update();
            }
        }
    }

    /**
     * When the actor at the alt hint cell has just returned to state 0, outside phase 3, the hint
     * moves there and any neighbour left in state 2 is reset.
     */
    private void checkFinishedCells() {
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                Actor actor;
                int before = (actor = cells[row][col].actor).getState();
                actor.update();
                int after = actor.getState();
                if (phase != 3 && after != before && after == 0 && altHintCol == col
                        && altHintRow == row) {
                    this.hintTile(row, col);
                    if (row > 0 && cells[row - 1][col].actor.getState() == 2) {
                        cells[row - 1][col].actor.setState(0);
                    }

                    if (row < rows - 1 && cells[row + 1][col].actor.getState() == 2) {
                        cells[row + 1][col].actor.setState(0);
                    }

                    if (col > 0 && cells[row][col - 1].actor.getState() == 2) {
                        cells[row][col - 1].actor.setState(0);
                    }

                    if (col < cols - 1 && cells[row][col + 1].actor.getState() == 2) {
                        cells[row][col + 1].actor.setState(0);
                    }
                }
            }
        }
    }

    /**
     * Without a selection, only the highlight is restored. A selection that is diagonal, cancelled
     * or more than one cell away is dropped.
     */
    private void handleSwap() {
        if (selCol == -1 || selRow == -1) {
            if (cells[anchorRow][anchorCol].actor.getState() == 2) {
                cells[anchorRow][anchorCol].actor.setState(0);
            }

            this.hintTile(altHintRow, altHintCol);
            return;
        }

        if ((selCol != altHintCol && selRow != altHintRow) || cancelled || Math.abs(selCol - altHintCol) > 1 || Math.abs(selRow - altHintRow) > 1) {
            cells[selRow][selCol].actor.setState(0);
            this.hintTile(altHintRow, altHintCol);
            selCol = -1;
            selRow = -1;
            return;
        }

        cells[altHintRow][altHintCol].actor.slide((byte)(5 - dropPhase));
        cells[selRow][selCol].actor.slide(dropPhase);

        Level level = this;
        boolean match;
        if (altHintCol >= level.selCol - 1 && level.altHintCol <= level.selCol + 1 && level.altHintRow >= level.selRow - 1 && level.altHintRow <= level.selRow + 1) {
            int selState = cells[level.selRow][level.selCol].actor.getState();
            int hintState = cells[level.altHintRow][level.altHintCol].actor.getState();
            if (isEmptyTile(selState) && isEmptyTile(hintState)) {
                byte selType = level.cellTypes[level.selRow][level.selCol];
                byte hintType = level.cellTypes[level.altHintRow][level.altHintCol];
                byte selSpecial = cellTypes2[level.selRow][level.selCol];
                byte hintSpecial = cellTypes2[level.altHintRow][level.altHintCol];
                // swap on trial, look for a match, then swap back
                if (selType != 7 && hintType != 7) {
                    level.cellTypes[level.selRow][level.selCol] = hintType;
                    level.cellTypes[level.altHintRow][level.altHintCol] = selType;
                    cellTypes2[level.selRow][level.selCol] = hintSpecial;
                    cellTypes2[level.altHintRow][level.altHintCol] = selSpecial;
                }

                boolean found = level.findMatches(1);
                if (selType != 7 && hintType != 7) {
                    level.cellTypes[level.selRow][level.selCol] = selType;
                    level.cellTypes[level.altHintRow][level.altHintCol] = hintType;
                    cellTypes2[level.selRow][level.selCol] = selSpecial;
                    cellTypes2[level.altHintRow][level.altHintCol] = hintSpecial;
                }

                match = found;
            } else {
                match = false;
            }
        } else {
            match = false;
        }

        if (match) {
            byte hintType = cellTypes[altHintRow][altHintCol];
            byte selType = cellTypes[selRow][selCol];
            byte hintSpecial = cellTypes2[altHintRow][altHintCol];
            byte selSpecial = cellTypes2[selRow][selCol];
            if (hintType != 7 && selType != 7) {
                cellTypes[selRow][selCol] = hintType;
                cellTypes[altHintRow][altHintCol] = selType;
                cellTypes2[selRow][selCol] = hintSpecial;
                cellTypes2[altHintRow][altHintCol] = selSpecial;
                cells[selRow][selCol].actor.setKind(hintType);
                cells[altHintRow][altHintCol].actor.setKind(selType);
                currentShape = cells[selRow][selCol].actor;
                currentShape.setSpecial(cellTypes2[selRow][selCol]);
                currentShape.setState(3);
                nextShape = cells[altHintRow][altHintCol].actor;
                nextShape.setSpecial(cellTypes2[altHintRow][altHintCol]);
                nextShape.setState(3);
            }

            // chosenPiece 0 means an accepted swap is animating (state 3), 1 means a rejected swap
            // is animating (state 4), and -1 means idle.
            chosenPiece = 0;
            selCol = -1;
            selRow = -1;
            if (mode == 3) {
                // This arms the mode-3 step in settleTiles.
                fullRedraw = true;
                cascadePending = true;
            }

            GameEngine.selectWeapon((short)0, 0);
        } else {
            int selState = cells[selRow][selCol].actor.getState();
            int hintState = cells[altHintRow][altHintCol].actor.getState();
            currentShape = cells[selRow][selCol].actor;
            nextShape = cells[altHintRow][altHintCol].actor;
            if (isEmptyTile(selState)) {
                currentShape.setState(4);
            }

            if (isEmptyTile(hintState)) {
                nextShape.setState(4);
            }

            chosenPiece = 1;
            selCol = -1;
            selRow = -1;
            if (GameEngine.isDataLoaded()) {
                GameEngine.playHudMessage(100);
            }
        }
    }

    /**
     * Releases the swapped actors only after both have left their animation state. After a
     * rejected swap, the hint position returns to the anchor.
     */
    private void updateSwapState() {
        if (chosenPiece == 0) {
            boolean busy = currentShape != null && currentShape.getState() == 3
                           || nextShape != null && nextShape.getState() == 3;
            if (!busy) {
                hideHint();
                currentShape = null;
                nextShape = null;
                chosenPiece = -1;
                combo2 = 0;
            }
        } else {
            if (chosenPiece == 1) {
                boolean busy = currentShape != null && currentShape.getState() == 4
                               || nextShape != null && nextShape.getState() == 4;
                if (!busy) {
                    currentShape = null;
                    nextShape = null;
                    altHintRow = anchorRow;
                    altHintCol = anchorCol;
                    chosenPiece = -1;
                }
            }
        }
    }

    private void changeState(int newState) {
        int key1 = -1;
        int key2 = -1;
        // Keeps the previous phase before phase is overwritten at the end.
        countdown = phase;
        // States not listed leave both keys at -1.
        switch (newState) {
            case 4:
                findMatches(2);
                key1 = 5;
                key2 = 3;
                this.saveState(GameEngine.getDifficulty() + 2, GameEngine.flatten(cellTypes2));
            break;
            case 5:
                mainMenuIndex = 0;
                overlay.play(SlotManager.slots[30], 0, false, true, false);
                key1 = 1;
                key2 = 0;
                GameEngine.clearWeapon();
            break;
            case 9:
                bonusCounter2 = 0;
            break;
            case 10:
                int levelStart;
                int nextLevelStart;
                int percent;
                // Progress bar height is the fraction of XP between this level's start and the
                // next, scaled to lineHeight. Values outside 0..lineHeight become lineHeight. For
                // example, start 100, next 200, XP 150 and lineHeight 80 give 50% and 40 px. After
                // a level change, the bar starts empty. Otherwise it starts at lastStat's
                // position.
                if (GameEngine.currentLevel != GameEngine.levelForXp(GameEngine.lastStat)) {
                    currentProgress = 0;
                    levelStart = GameEngine.xpForLevel(GameEngine.levelForXp(GameEngine.maxDepth));
                    nextLevelStart = GameEngine.xpForLevel(GameEngine.levelForXp(GameEngine.maxDepth) + 1);
                    percent = (int)(GameEngine.maxDepth - levelStart) * 100 / (nextLevelStart - levelStart);
                    targetProgress = percent * GameEngine.lineHeight / 100;
                    if (targetProgress > GameEngine.lineHeight || targetProgress < 0) {
                        targetProgress = GameEngine.lineHeight;
                    }
                } else {
                    levelStart = GameEngine.xpForLevel(GameEngine.levelForXp(GameEngine.lastStat));
                    nextLevelStart = GameEngine.xpForLevel(GameEngine.levelForXp(GameEngine.lastStat) + 1);
                    percent = (int)(GameEngine.lastStat - levelStart) * 100 / (nextLevelStart - levelStart);
                    currentProgress = percent * GameEngine.lineHeight / 100;
                    if (currentProgress > GameEngine.lineHeight || currentProgress < 0) {
                        currentProgress = GameEngine.lineHeight;
                    }

                    percent = (int)(GameEngine.maxDepth - levelStart) * 100 / (nextLevelStart - levelStart);
                    targetProgress = percent * GameEngine.lineHeight / 100;
                    if (targetProgress > GameEngine.lineHeight || targetProgress < 0) {
                        targetProgress = GameEngine.lineHeight;
                    }
                }

                key1 = 1;
                key2 = 6;
                GameEngine.saveStats();
            break;
            case 12:
                key1 = 1;
                key2 = 2;
                int textOffset = -1;
                int textLength = -1;
                // Level indexes other than 1 and 2 keep -1 for both text values.
                switch (levelIndex) {
                    case -1:
                    case 0:
                    default:
                    break;
                    case 1:
                        textOffset = 20;
                        textLength = 329;
                    break;
                    case 2:
                        textOffset = 31;
                        textLength = 11;
                }

                int centerX = GameEngine.SCREEN_WIDTH >> 1;
                int centerY = GameEngine.SCREEN_HEIGHT >> 1;
                AnimatedSprite sprite;
                (sprite = SlotManager.slots[30]).place(5, centerX, centerY, 1);
                sprite.place(5, centerX, centerY, 2);
                this.blinkFrames = GameEngine.createScrollList(GameEngine.SCREEN_WIDTH, GameEngine.SCREEN_HEIGHT >> 1, textOffset, textLength, 0, 0);
            break;
            case 14:
                flashTimer = 0;
                key1 = 1;
                key2 = 0;
                overlay.play(SlotManager.slots[30], 0, false, true, false);
            break;
            case 16:
                key2 = 0;
                Draw.load(GameEngine.resources[0]);
                Image[] images;
                (images = new Image[2])[0] = new Image((byte)0);
                images[1] = new Image((byte)0);
                menuScreen.stage = 0;
                menuScreen.layoutPieces();
            break;
            case 20:
                menuIndexC = 0;
                key1 = 1;
                key2 = 0;
                overlay.play(SlotManager.slots[30], 0, false, true, false);
        }

        phase = newState;
        GameEngine.setKeys((byte)key1, (byte)key2);
    }

    /**
     * Sets difficulty2, and in every case the drop counter starts at 0.
     */
    private void setPhase2(byte value) {
        difficulty2 = value;
        this.dropCounter = 0;
        switch (difficulty2) {
            case 1:
                this.dropCounter = 0;

                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < cols; ++col) {
                        // State -1 is set on every actor on the board.
                        cells[row][col].actor.setState(-1);
                    }
                }
            break;
            case 2:
            case 4:
            default:
            break;
            case 3:
                sendMessage(9, 2, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2, 0, 0, 13);
            break;
            case 5:
                if (mode == 3) {
                    updateScroll(true);
                }

                if (mode == 0) {
                    this.eventFlags = (byte)(this.eventFlags | 1);
                }

                sendMessage(9, 2, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2, 0, 0, 11);
        }
    }

    /**
     * Returns true as soon as any cell holds the empty marker -1.
     */
    private boolean hasEmptyCell() {
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                if (cellTypes[row][col] == -1) {
                    return true;
                }
            }
        }

        return false;
    }
}
