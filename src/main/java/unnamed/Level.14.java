package unnamed;

public final class Level {
    public static boolean enabled = false;

    public static byte mode = -1;

    private byte phase;

    private byte direction;

    private Sprite backgroundLayer, overlay;
    /**
     * Top-left of the board in pixels; handlePress measures cells from here.
     */
    static int originX = 0, originY = 0;

    private int[] columnCounts = new int[17];

    public static BoardCell[][] cells;

    private byte[][] cellTypes;

    private static byte[][] cellTypes2;
    public static int[][] cellFlags;

    private static byte[][] imageData;

    private int rows = 0, cols = 0;

    private int[] buffer2;
    private byte[] bestScores;

    public static int gameState;
    private static int levelScale = 1;

    public static int currentTime = 0;
    private static boolean active = false;

    private static boolean bonusActive2 = false;

    private boolean animating = false;

    private byte combo2 = 0;

    private long elapsedMs;

    private boolean autoWalk = false;

    private int difficulty = 1;

    public static int bonus = 0;

    private static int bestChain = 0;

    private static byte bonusKind = 0;
    private static int bigMoves = 0;
    private static int lineBonus = 0;
    private static int bonusTime;
    public static int maxSpeed = 90;

    private static long bonusTimeMs;

    public static int bonusPoints2;

    private static long elapsedTime;

    public static int comboScore;

    public static boolean bonusMode;
    private static long bonusTimer = 0L;
    public static boolean autoPlay;

    private static long endTime;

    private static int defaultLimit = 60;

    private static int bonusLimit;

    public static int bonusLevel;
    private static int boostLevel;
    private static int bonusScore;

    private static int spawnRate;
    private static int spawnLimit;
    private static int spawnStep;
    private int altHintRow;
    private int altHintCol;
    private int selRow;
    private int selCol;
    private boolean cancelled;

    public static int score = 0;

    private int aliveTime = 0;
    private static int bestMoves = 0;
    private static int bestScore = 0;

    public static int maxTicks = 0;
    public static int moveCount = 0;
    public static int levelClears = 0;

    /**
     * Restores a saved game for modes 2 to 5, and each case must read fields in the order and
     * width saveState writes them. Mode 2 holds 64 type bytes, 64 color bytes and 10 ints, 168
     * bytes in all. Mode 3 adds 12 ints, 4 longs and 2 booleans: 64 + 64 + 48 + 32 + 2 = 210. Mode
     * 4 holds types, colors, kinds and 13 ints, 244 bytes. Mode 5 holds types, colors and 11 ints,
     * 172 bytes. Any other levelId leaves the board untouched.
     */
    private void loadLevel(int levelId) {
        byte[][] levelCellTypes;

        // Both names refer to one 8x8 array, so bytes read through levelCellTypes2 end up in
        // cellTypes.
        byte[][] levelCellTypes2 = levelCellTypes = new byte[8][8];

        byte[] unpackedGrid1, unpackedGrid2;
        // Cases 2, 4 and 5 reassign unpackedGrid1 to the loaded record, so unpackedGrid2 keeps
        // this fresh 64-byte array and receives the copied color bytes.
        unpackedGrid1 = unpackedGrid2 = new byte[64];
        byte[] grid2 = new byte[64];
        byte[] grid1 = new byte[64];

        int[] data;

        int offset = 0;

        switch (levelId) {
            case 2:
                data = new int[10];

                unpackedGrid1 = TextRenderer.loadRecord(2);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        levelCellTypes2[i][j] = unpackedGrid1[offset];
                        offset++;
                    }

                for (int i = 0; i < grid2.length; i++) {
                    grid2[i] = unpackedGrid1[offset];
                    offset++;
                }

                for (int i = 0; i < data.length; i++) {
                    data[i] = GameEngine.readInt(offset, unpackedGrid1);
                    offset += 4;
                }

                score = data[0];
                levelClears = data[1];
                currentTime = data[2];
                bestScore = data[3];
                bestMoves = data[4];
                maxTicks = data[5];
                moveCount = data[6];
                altHintRow = data[7];
                altHintCol = data[8];
                aliveTime = data[9];

                cellTypes2 = GameEngine.toSquareMatrix(grid2);
                cellTypes = levelCellTypes;

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        byte order = cellTypes[i][j];
                        byte color = cellTypes2[i][j];
                        cells[i][j].setup(order, 0, color);
                    }

                ScoreDisplay.setValue(2, score);
                ScoreDisplay.setValue(6, levelClears * 1000);
                break;

            case 3:
                data = new int[12];
                long[] data2 = new long[4];
                boolean[] data3 = new boolean[2];

                grid1 = TextRenderer.loadRecord(3);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        levelCellTypes2[i][j] = grid1[offset];
                        offset++;
                    }

                for (int i = 0; i < grid2.length; i++) {
                    grid2[i] = grid1[offset];
                    offset++;
                }

                for (int i = 0; i < data.length; i++) {
                    data[i] = GameEngine.readInt(offset, grid1);
                    offset += 4;
                }

                for (int i = 0; i < data2.length; i++) {
                    data2[i] = GameEngine.readLong(offset, grid1);
                    offset += 8;
                }

                for (int i = 0; i < data3.length; i++) {
                    data3[i] = GameEngine.readBool(offset, grid1);
                    offset++;
                }

                score = data[0];
                levelScale = data[1];
                bonusLevel = data[2];
                defaultLimit = data[3];
                bonusPoints2 = data[4];
                comboScore = data[5];
                bonusLimit = data[6];
                bestScore = data[7];
                bestMoves = data[8];
                altHintRow = data[9];
                altHintCol = data[10];
                aliveTime = data[11];
                bonusMode = data3[0];
                autoPlay = data3[1];
                bonusTimeMs = data2[0];
                elapsedTime = data2[1];
                bonusTimer = data2[2];
                endTime = data2[3];

                cellTypes = levelCellTypes;
                cellTypes2 = GameEngine.toSquareMatrix(grid2);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++)
                        cells[i][j].setup(cellTypes[i][j], 0, cellTypes2[i][j]);

                ScoreDisplay.setValue(2, score);
                ScoreDisplay.setValue(1, levelScale);
                break;

            case 4:
                data = new int[13];

                unpackedGrid1 = TextRenderer.loadRecord(4);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        levelCellTypes2[i][j] = unpackedGrid1[offset];
                        offset++;
                    }

                for (int i = 0; i < unpackedGrid2.length; i++) {
                    unpackedGrid2[i] = unpackedGrid1[offset];
                    offset++;
                }

                for (int i = 0; i < grid1.length; i++) {
                    grid1[i] = unpackedGrid1[offset];
                    offset++;
                }

                for (int i = 0; i < data.length; i++) {
                    data[i] = GameEngine.readInt(offset, unpackedGrid1);
                    offset += 4;
                }

                score = data[0];
                bestScore = data[1];
                bestMoves = data[2];
                bonus = data[3];
                bonusTime = data[4];
                maxSpeed = data[5];
                altHintRow = data[6];
                altHintCol = data[7];
                aliveTime = data[8];
                difficulty = data[9];
                bestChain = data[10];
                bigMoves = data[11];
                lineBonus = data[12];

                cellTypes2 = GameEngine.toSquareMatrix(unpackedGrid2);
                cellTypes = levelCellTypes;
                byte[][] data4 = GameEngine.toSquareMatrix(grid1);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++)
                        cells[i][j].kind = data4[i][j];

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        byte order = cellTypes[i][j];
                        byte color = cellTypes2[i][j];
                        cells[i][j].setup(order, 0, color);
                    }

                ScoreDisplay.setValue(2, score);
                break;

            case 5:
                data = new int[11];

                unpackedGrid1 = TextRenderer.loadRecord(5);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        levelCellTypes2[i][j] = unpackedGrid1[offset];
                        offset++;
                    }

                for (int i = 0; i < unpackedGrid2.length; i++) {
                    unpackedGrid2[i] = unpackedGrid1[offset];
                    offset++;
                }

                for (int i = 0; i < data.length; i++) {
                    data[i] = GameEngine.readInt(offset, unpackedGrid1);
                    offset += 4;
                }

                score = data[0];
                bestScore = data[1];
                bestMoves = data[2];
                boostLevel = data[3];
                bonusScore = data[4];
                spawnRate = data[5];
                spawnLimit = data[6];
                spawnStep = data[7];
                altHintRow = data[8];
                altHintCol = data[9];
                aliveTime = data[10];

                cellTypes2 = GameEngine.toSquareMatrix(unpackedGrid2);
                cellTypes = levelCellTypes;

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        // empty cells get a random type
                        if (cellTypes[i][j] == -1) {
                            // % gives -5..0 for a negative nextInt, so abs maps every result into
                            // 0..5. The new type is written into cellTypes, so a later save stores
                            // it instead of -1.
                            cellTypes[i][j] = (byte) Math.abs(GameEngine.random.nextInt() % 6);
                            cellTypes2[i][j] = 0;
                        }

                        byte order = cellTypes[i][j];
                        byte color = cellTypes2[i][j];
                        cells[i][j].setup(order, 0, color);
                    }

                ScoreDisplay.setValue(2, score);
                ScoreDisplay.setValue(11, boostLevel);
                break;
        }
    }

    /**
     * Writes the record for mode2 in the layout loadLevel reads. extra fills the second block and
     * has to be exactly 64 bytes, because loadLevel always reads 64 bytes there. Each pass of the
     * loop rebuilds the buffer from the current fields.
     */
    private void saveState(int mode2, byte[] extra) {
        byte[][] booleanGrid;
        int[] numberArray;

        // repeat until the record can be read back
        do {
            // If the record never reads back non-null, this loop never ends. That includes a mode2
            // outside 2 to 5, which writes nothing.
            booleanGrid = cellTypes;
            byte[][] levelData = new byte[8][8];

            // Kinds are copied only in mode 2. In any other mode, the kind block written by case 4
            // stays all zeros.
            if (Level.mode == 2)
                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < 8; j++) {
                        levelData[i][j] = cells[i][j].kind;
                    }
                }

            int offset = 0;

            switch (mode2) {
                case 2:
                    numberArray = new int[10];
                    numberArray[0] = score;
                    numberArray[1] = levelClears;
                    numberArray[2] = currentTime;
                    numberArray[3] = bestScore;
                    numberArray[4] = bestMoves;
                    numberArray[5] = maxTicks;
                    numberArray[6] = moveCount;
                    numberArray[7] = altHintRow;
                    numberArray[8] = altHintCol;
                    numberArray[9] = aliveTime;

                    byte[] dataToSave = new byte[booleanGrid.length * booleanGrid.length + extra.length + (numberArray.length << 2)];

                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            dataToSave[offset] = booleanGrid[i][j];
                            offset++;
                        }
                    }

                    for (int i = 0; i < extra.length; i++) {
                        dataToSave[offset] = extra[i];
                        offset++;
                    }

                    for (int i = 0; i < numberArray.length; i++) {
                        // The array returned by writeIntTo is kept, so the buffer saved is the one
                        // it returns.
                        dataToSave = GameEngine.writeIntTo(numberArray[i], dataToSave, offset);
                        offset += 4;
                    }

                    TextRenderer.saveRecord(2, dataToSave);
                    break;


                case 3:
                    numberArray = new int[12];
                    numberArray[0] = score;
                    numberArray[1] = levelScale;
                    numberArray[2] = bonusLevel;
                    // Stores the whole seconds left rather than the limit. With defaultLimit 60
                    // and elapsedMs 15500, (60000 - 15500) / 1000 = 44. loadLevel reads this slot
                    // back into defaultLimit.
                    numberArray[3] = (defaultLimit * 1000 - (int) elapsedMs) / 1000;
                    numberArray[4] = bonusPoints2;
                    numberArray[5] = comboScore;
                    // Same remaining-seconds value, which loadLevel reads back into bonusLimit.
                    numberArray[6] = (defaultLimit * 1000 - (int) elapsedMs) / 1000;
                    numberArray[7] = bestScore;
                    numberArray[8] = bestMoves;
                    numberArray[9] = altHintRow;
                    numberArray[10] = altHintCol;
                    numberArray[11] = aliveTime;

                    boolean[] booleanArray = new boolean[2];
                    booleanArray[0] = bonusMode;
                    booleanArray[1] = autoPlay;

                    long[] longArray = new long[4];
                    longArray[0] = bonusTimeMs;
                    longArray[1] = elapsedTime;
                    longArray[2] = bonusTimer;
                    longArray[3] = endTime;

                    // One byte per boolean, 4 per int and 8 per long: 64 + 64 + 2 + 48 + 32 = 210
                    // when extra is 64 bytes.
                    byte[] realDataToSave = new byte[booleanGrid.length * booleanGrid.length + extra.length + booleanArray.length + (numberArray.length << 2) + (longArray.length << 3)];

                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            realDataToSave[offset] = booleanGrid[i][j];
                            offset++;
                        }
                    }

                    for (int i = 0; i < extra.length; i++) {
                        realDataToSave[offset] = extra[i];
                        offset++;
                    }

                    for (int i = 0; i < numberArray.length; i++) {
                        realDataToSave = GameEngine.writeIntTo(numberArray[i], realDataToSave, offset);
                        offset += 4;
                    }

                    // Longs go before booleans, matching the read order in loadLevel case 3.
                    for (int i = 0; i < longArray.length; i++) {
                        realDataToSave = GameEngine.writeLongTo(longArray[i], realDataToSave, offset);
                        offset += 8;
                    }

                    for (int i = 0; i < booleanArray.length; i++) {
                        realDataToSave = GameEngine.writeBoolTo(booleanArray[i], realDataToSave, offset);
                        offset++;
                    }

                    TextRenderer.saveRecord(3, realDataToSave);
                    break;

                case 4:
                    numberArray = new int[13];
                    numberArray[0] = score;
                    numberArray[1] = bestScore;
                    numberArray[2] = bestMoves;
                    numberArray[3] = bonus;
                    numberArray[4] = bonusTime;
                    numberArray[5] = maxSpeed;
                    numberArray[6] = altHintRow;
                    numberArray[7] = altHintCol;
                    numberArray[8] = aliveTime;
                    numberArray[9] = difficulty;
                    numberArray[10] = bestChain;
                    numberArray[11] = bigMoves;
                    numberArray[12] = lineBonus;

                    byte[] realRealDataToSave = new byte[booleanGrid.length * booleanGrid.length + extra.length + (numberArray.length << 2) + levelData.length * levelData.length];

                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            realRealDataToSave[offset] = booleanGrid[i][j];
                            offset++;
                        }
                    }

                    for (int i = 0; i < extra.length; i++) {
                        realRealDataToSave[offset] = extra[i];
                        offset++;
                    }

                    // The kind block sits after extra and before the ints, which is the order
                    // loadLevel case 4 reads it.
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            realRealDataToSave[offset] = levelData[i][j];
                            offset++;
                        }
                    }

                    for (int i = 0; i < numberArray.length; i++) {
                        realRealDataToSave = GameEngine.writeIntTo(numberArray[i], realRealDataToSave, offset);
                        offset += 4;
                    }

                    TextRenderer.saveRecord(4, realRealDataToSave);
                    break;


                case 5:
                    numberArray = new int[11];
                    numberArray[0] = score;
                    numberArray[1] = bestScore;
                    numberArray[2] = bestMoves;
                    numberArray[3] = boostLevel;
                    numberArray[4] = bonusScore;
                    numberArray[5] = spawnRate;
                    numberArray[6] = spawnLimit;
                    numberArray[7] = spawnStep;
                    numberArray[8] = altHintRow;
                    numberArray[9] = altHintCol;
                    numberArray[10] = aliveTime;

                    byte[] realRealRealDataToSave = new byte[booleanGrid.length * booleanGrid.length + extra.length + (numberArray.length << 2)];

                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            realRealRealDataToSave[offset] = booleanGrid[i][j];
                            offset++;
                        }
                    }

                    for (int i = 0; i < extra.length; i++) {
                        realRealRealDataToSave[offset] = extra[i];
                        offset++;
                    }

                    for (int i = 0; i < numberArray.length; i++) {
                        realRealRealDataToSave = GameEngine.writeIntTo(numberArray[i], realRealRealDataToSave, offset);
                        offset += 4;
                    }

                    TextRenderer.saveRecord(5, realRealRealDataToSave);
            }
        } while (TextRenderer.loadRecord(mode2) == null);
    }

    /**
     * Merges this session's columnCounts into GameEngine.stats. Entries 0 to 2 keep the larger
     * value, the middle entries are summed, and the last three are carried as a clock.
     * columnCounts needs at least stats.length entries.
     */
    private void addTime() {
        int n;
        for (n = 0; n < 3; n++) {
            if (columnCounts[n] > GameEngine.stats[n]) {
                GameEngine.stats[n] = columnCounts[n];
            }
        }

        // The loop leaves n at stats.length - 3, and the time carry below relies on that index.
        for (n = 3; n < GameEngine.stats.length - 3; n++) {
            GameEngine.stats[n] += columnCounts[n];
        }

        // the last three entries hold hours, minutes and seconds
        if (GameEngine.stats[n + 2] + columnCounts[n + 2] >= 60L) {
            // Only one minute is carried. That is exact while both second values are under 60: 50
            // + 25 = 75 gives one more minute and 15 seconds.
            GameEngine.stats[n + 1]++;
            GameEngine.stats[n + 2] = (GameEngine.stats[n + 2] + columnCounts[n + 2]) % 60L;
        } else {
            GameEngine.stats[n + 2] += columnCounts[n + 2];
        }

        // Seconds are handled before minutes so that a carried minute can itself carry. With 59
        // minutes, one carried minute and 0 new minutes, the result is one more hour and 0
        // minutes.
        if (GameEngine.stats[n + 1] + columnCounts[n + 1] >= 60L) {
            GameEngine.stats[n]++;
            GameEngine.stats[n + 1] = (GameEngine.stats[n + 1] + columnCounts[n + 1]) % 60L;
        } else {
            GameEngine.stats[n + 1] += columnCounts[n + 1];
        }

        // Hours have no upper bound.
        GameEngine.stats[n] += columnCounts[n];
    }

    /**
     * Draws the two key labels along the bottom edge, and an index of -1 means that side has none.
     * Frame index + 7 is drawn over a label while its key is highlighted.
     */
    private static void drawOverlays() {
        GraphicsKit graphics = Resources.sheets[0];

        byte leftIndex = GameEngine.lastKeyA;
        byte rightIndex = GameEngine.lastKeyB;
        int leftX, rightX, y;

        // rightX briefly holds the height of frame 0, so that y puts the labels flush with the
        // bottom edge.
        rightX = graphics.getFrameHeight(0);
        y = GameEngine.screenHeight - rightX;

        if (leftIndex != -1) {
            // The left label starts half its width in from the left edge.
            leftX = graphics.getFrameWidth(leftIndex, 0) >> 1;
            graphics.drawFrame(leftIndex, leftX, y, 0);
            if (Hud.leftKeyHighlighted) graphics.drawFrame(leftIndex + 7, leftX, y, 0);
        }

        if (rightIndex != -1) {
            rightX = graphics.getFrameWidth(rightIndex, 0);
            // The right label's right edge sits half its width in from the screen edge. Width 40
            // on a 240-pixel screen gives 240 - 40 - 20 = 180.
            rightX = GameEngine.screenWidth - rightX - (rightX >> 1);
            graphics.drawFrame(rightIndex, rightX, y, 0);
            if (Hud.rightKeyHighlighted) graphics.drawFrame(rightIndex + 7, rightX, y, 0);
        }
    }

    /**
     * Routes a pointer event by gameState. State 4 is the board, states 5, 14 and 20 are row
     * lists, and states 9 and 16 scroll and have two buttons.
     */
    public final void onInput(int x, int y, int padding) {
        switch (gameState) {
            case 4:
                handlePress(x, y, padding);
                break;
            case 5:
            case 14:
            case 20:
                Level self = this;
                // Each row is one text line plus 12 pixels tall. Row k spans menuTop + k*stride to
                // menuTop + (k+1)*stride, both ends inclusive, so a y on a boundary picks the
                // upper row. With stride 28 and menuTop 100, y = 128 selects row 0.
                int verticalStride = TextRenderer.getLineHeight() + 12;

                switch (gameState) {
                    case 5:

                        int length = mainMenuCodes.length;
                        for (int y1 = 0; y1 < length; y1++) {
                            if (y >= Hud.menuTop + y1 * verticalStride && y <= Hud.menuTop + (y1 + 1) * verticalStride) {
                                self.mainMenuIndex = y1;

                                // The first tap on a row only moves the highlight. A tap on the
                                // row already highlighted sends key 16, unless Hud.locked is set,
                                // in which case it only highlights again.
                                if (Hud.menuIndex != self.mainMenuIndex || Hud.locked) Hud.menuIndex = self.mainMenuIndex;
                                else {
                                    GameEngine.platform.pressKey(16);
                                    Hud.pointerDown = false;
                                }
                                break;
                            }
                        }
                        break;

                    case 14:

                        int help_length = helpCodes.length;
                        for (int y1 = 0; y1 < help_length; y1++) {
                            if (y >= Hud.menuTop + y1 * verticalStride && y <= Hud.menuTop + (y1 + 1) * verticalStride) {
                                // The tapped row is stored in flashTimer and mirrored into
                                // Hud.helpIndex.
                                self.flashTimer = y1;

                                if (Hud.helpIndex != self.flashTimer || Hud.locked) Hud.helpIndex = self.flashTimer;
                                else {
                                    GameEngine.platform.pressKey(16);
                                    Hud.pointerDown = false;
                                }
                                break;
                            }
                        }
                        break;

                    case 20:

                        int length2 = menuIconsB.length;
                        for (int k = 0; k < length2; k++) {
                            if (y >= Hud.menuTop + k * verticalStride && y <= Hud.menuTop + (k + 1) * verticalStride) {
                                self.menuIndexC = k;

                                // This list shares Hud.menuIndex with the main list.
                                if (Hud.menuIndex != self.menuIndexC || Hud.locked) Hud.menuIndex = self.menuIndexC;
                                else {
                                    GameEngine.platform.pressKey(16);
                                    Hud.pointerDown = false;
                                }
                                break;
                            }
                        }
                        break;
                }

                break;
            case 9:
            case 16:

                // The first event only records where the drag started. dragStartY is not updated
                // afterwards, so every later event more than 10 pixels away sends another key.
                if (!Hud.dragStarted) {
                    Hud.dragStartY = y;
                    Hud.dragStarted = true;
                } else if (x > Hud.scrollAreaX && y > Hud.scrollAreaY && y < Hud.scrollAreaY + Hud.scrollAreaHeight) {

                    // Movement within 10 pixels of the start sends nothing.
                    if (y > Hud.dragStartY + 10)
                        GameEngine.platform.pressKey(2);

                    if (y < Hud.dragStartY - 10)
                        GameEngine.platform.pressKey(1);
                }

                // The band runs from buttonsY - 10 to buttonsY + 40, exclusive. The left button
                // accepts x from leftButtonX - 10 to leftButtonX + 45, while the right one accepts
                // only rightButtonX to rightButtonX + 25.
                if (y > Hud.buttonsY - 10 && y < Hud.buttonsY + 20 + 20) {
                    if (x > Hud.leftButtonX - 10 && x < Hud.leftButtonX + 25 + 20 && !Hud.locked) {
                        GameEngine.platform.pressKey(4);
                        Hud.pointerDown = false;
                    }

                    if (x > Hud.rightButtonX && x < Hud.rightButtonX + 25 && !Hud.locked) {
                        GameEngine.platform.pressKey(8);
                        Hud.pointerDown = false;
                    }
                }

                break;
        }
    }

    /**
     * Maps a board press to a 28-pixel cell, with y giving the row and x the column. With flag 4
     * in p, taps next to the cursor become key presses and other taps select. With flag 8, the
     * press is ignored. With neither flag, the cell goes straight to trySelectOrMove.
     */
    public final void handlePress(int x, int y, int p) {
        short squaresize = 28;

        int row = (y - originY) / squaresize;
        int col = (x - originX) / squaresize;

        int w, h;

        w = rows * squaresize;
        h = cols * squaresize;

        // This strict test keeps row and col within 0 to rows - 1 before cells is indexed, and
        // rejects x equal to originX. Both axes are bounded by rows.
        if (x > originX && x < originX + squaresize * rows && y > originY && y < originY + squaresize * rows) {
            // w comes from rows and h from cols, so on a square board this repeats the test above.
            if (x >= originX && x <= originX + w && y >= originY && y <= originY + h) {
                if ((p & 4) != 0) {
                    // Presses on a cell whose kind is not blocking, or on the cursor cell itself,
                    // are ignored.
                    if (!isBlocking(cells[row][col].kind)) return;
                    if (Hud.cursorRow == row && Hud.cursorCol == col) return;

                    if (row == Hud.cursorRow && col != Hud.cursorCol) {

                        // One column left of the cursor sends key 4 and one column right sends key
                        // 8. Farther taps in the same row go to trySelectOrMove.
                        if (col + 1 == Hud.cursorCol) {
                            GameEngine.platform.pressKey(4);
                            return;
                        } else if (col - 1 == Hud.cursorCol) {
                            GameEngine.platform.pressKey(8);
                            return;
                        } else trySelectOrMove(row, col);
                    }

                    if (col == Hud.cursorCol && row != Hud.cursorRow) {

                        // One row above the cursor sends key 1 and one row below sends key 2.
                        // There is no return here; the check below returns because col still
                        // equals the cursor column.
                        if (row + 1 == Hud.cursorRow) {
                            GameEngine.platform.pressKey(1);
                        } else if (row - 1 == Hud.cursorRow) {
                            GameEngine.platform.pressKey(2);
                        } else trySelectOrMove(row, col);
                    }

                    // Returns after any same-row or same-column tap, so only diagonal taps reach
                    // the call below.
                    if (Hud.cursorRow == row || Hud.cursorCol == col) return;

                } else if ((p & 8) != 0) {
                    // Every flag-8 press returns here, whichever branch is taken.
                    if (isBlocking(cells[row][col].kind)) return;
                    return;
                }

                trySelectOrMove(row, col);
            }
        }
    }

    /**
     * Acts only when idle and accepting input, when the cell is not compatible, and when its kind
     * is blocking. The cursor moves to the cell even if the selection below is refused.
     */
    private void trySelectOrMove(int row, int col) {
        if (isIdle() && !isCompatibleTile(row, col) && canAcceptInput() && isBlocking(cells[row][col].kind)) {
            // The previous hint cell goes back to frame 0 and the selection is cleared, unless no
            // hint is recorded (-1).
            if (!isCompatibleTile(altHintRow, altHintCol)) {
                int prevRow = altHintRow;
                int prevCol = altHintCol;
                int oldRow = prevRow;
                Level self = this;
                if (oldRow != -1 && prevCol != -1) {
                    cells[self.altHintRow][self.altHintCol].sprite.setFrame(0);
                    self.selCol = -1;
                    self.selRow = -1;
                }
            }

            this.altHintRow = row;
            this.altHintCol = col;
            Level self = this;

            // A cell is selected, shown with frame 1 and phase 5, only while cancelled is false
            // and its type is not -1.
            if (!cancelled && isBlocking(cells[self.altHintRow][self.altHintCol].kind) && self.cellTypes[row][col] != -1) {
                self.selCol = col;
                self.selRow = row;
                cells[self.selRow][self.selCol].sprite.setFrame(1);
                self.setPhase((byte) 5);
            }

            Hud.cursorRow = row;
            Hud.cursorCol = col;
        }
    }

    private static final int[] mainMenuCodes = new int[]{28, 20, 31, 24, 26};
    private final int[] menuIconsB = new int[]{307, 308, 309, 310, 311};
    private final int[] helpCodes = new int[]{35, 34, 36};

    private int mainMenuIndex = 0;

    private int flashTimer = 0;

    private int menuIndexC = 0;



}
