/*
 * Runs a looping tutorial screen for the current Level.mode. The earlier stages show a small
 * scripted board demo and the last two show scrolling text pages. initialize sizes the board and
 * calls layoutPieces, which resets the demo and places cells from the anchors of
 * Resources.slots[30]. update handles the stage keys, ticks the stepTimes table and runs one
 * scripted action each time the state changes. render draws the frame, arrows, stage counter,
 * board, HUD and caption. All three methods branch on the same text-page test and on Level.mode,
 * and initialize must run before any of them.
 */
package unnamed;

public final class GameLevel {

    //--- private data ---
    private Image title;
    /**
     * Built by GameEngine.createScrollList in layoutPieces and passed on to updateScroll and
     * drawScrollList. On board stages it holds the caption text, and on the last two stages it
     * holds the page text. render also passes textLines[0] as a separate argument when it draws
     * the caption.
     */
    private short[] textLines;

    // スクロールリストの幅と高さ
    private int listWidth = 0;
    private int listHeight = 0;

    // 盤面の行と列の数
    private int rowCount = -1;
    private int columnCount = -1;

    // 揺れ
    private int jitterX = -1;
    private int jitterY = -1;

    // glowSprite を描画するか
    private boolean glowVisible = false;

    // ステージの原点（左上）
    private int originX = 0;
    private int originY = 0;

    // 最後のステージ
    private int lastStage = -1;

    // 現在のステージ
    public int stage = 0;

    // ボーナスポイント
    private int bonusPoints = 0;

    // ステージ3で表示するカウンタ（最大28）
    private int tickCount = 23;

    // タイマー
    private int elapsedMillis = 0;
    private int remainingSeconds = 0;
    private int timeLimit = 0;

    // 達成秒数
    private int targetSeconds = 10;

    // プログレスバーの経過ミリ秒
    private int progressMillis = 0;

    // エフェクト表示中かどうか
    public static boolean overlayVisible = false;

    // 一列削除の際
    private boolean rowShifted = false;

    // タイルの種類
    private byte cellTypes[][] = {
            {1, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 0, 3, 3, 2, 2, 1, 0, 2, 3},
            {1, 0, 1, 0, 0, 1, 0, 1, 1, 0, 2, 0, 3, 3, 2, 7, 7, 3, 2, 3},
            {1, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 0, 7, 2, 7, 8, 1, 0, 2, 3}
    };
    /**
     * Indexed cells[row][column]. initialize allocates it and fills it with BoardCell objects,
     * which layoutPieces then repositions and refills on every layout.
     */
    private BoardCell cells[][]; // 盤面

    // プレイヤーのカーソルと他のスプライト
    private Animator marker;
    private Animator sparkSprite;
    private Animator glowSprite;

    // ステージごとの駒の配置
    private byte pieceColors[][] = {
            {3, 0, 2, 2, 6, 0, 2, 4, 5, 3, 3, 5, 5, 0, 6, 5},
            {2, 3, 0, 4, 3, 6, 5, 6, 1, 3, 1, 1, 0, 1, 4, 5},
            {3, 1, 0, 4, 6, 1, 5, 6, 4, 2, 1, 1, 6, 1, 6, 5},
            {0, 6, 2, 1, 6, 2, 6, 0, 6}, // モード3 ステージ1
            {1, -1, 1, 1, 5, 3, 5, 1, 5}, // モード3 ステージ2
            {2, 2, 4, 4, 1, 2}, // モード1 ステージ1
            {0, 3, 6, 4, 1, 4}, // モード1 ステージ2・3
            {3, 0, 2, 1, 6, 0, 6, 2, 5, 2, 5, 2, -1, -1, -1, -1, -1, -1, -1, -1}, // モード2 ステージ1
            {2, 3, 1, 4, 4, 1, 6, 1, 3, 0, -1, 6, -1, -1, -1, -1, -1, -1, -1, -1}, // モード2 ステージ2
            {3, 1, 0, 2, 6, 4, 2, 0, 4, 2, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1} // モード2 ステージ3
    };

    // 落下させる駒のフラグ
    private byte dropFlags[][] = {
            {4, 2, 0, 2, 2, 4, 0, 4, 3, 6, 5, 6},
            {2, 5, 3, 0, 6, 2, 1, 0, 2},
            {2, 5, 3, 1, 2, 1, 1, 1, 3},
            {0, 3, 6, 3, 2, 4, -1, 6, -1}
    };

    // デモの状態と持続tick数
    private byte stepTimes[][] = {
            {0, 10},
            {1, 10},
            {2, 10},
            {3, 5},
            {4, 25},
            {5, 25},
            {6, 2}
    };

    /**
     * state is the current step from stepTimes, and lastState is the step seen on the previous
     * update. The mode switches run only when the two differ, so each scripted action fires once
     * per entry into a state. stepTicks counts updates within the step, and stepIndex is the
     * current stepTimes row.
     */
    private int state = 0;
    private int lastState = 0;
    private int stepTicks = 0;
    private int stepIndex = 0;

    //--- private constants ---
    private static final int STATE_IDLE = 0;
    private static final int STATE_BEGIN = 1;

    // --- public functions ---
    public GameLevel() {
        title = new Image("");
    }

    /**
     * Reads Level.mode once to size the board, so a later mode change needs another call. It
     * leaves stage unchanged and ends with layoutPieces for that stage.
     */
    public final void initialize() {
        if (Level.mode == Level.M_LIMITED_MOVES) {
            lastStage = 3;
            rowCount = 3;
            columnCount = 3;
        } else {
            lastStage = 4;
            if (Level.mode == Level.M_LINES) {
                rowCount = 5;
                columnCount = 4;
            } else if (Level.mode == Level.M_TIME) {
                rowCount = 2;
                columnCount = 3;
            } else {
                rowCount = 4;
                columnCount = 4;
            }
        }
        // A repeated call replaces the board and all three sprites with new objects, so their
        // earlier animation state is lost.
        cells = new BoardCell[rowCount][columnCount];
        marker = new Animator();
        sparkSprite = new Animator();
        glowSprite = new Animator();

        int row;
        for (row = 0; row < rowCount; row++) {
            for (int column = 0; column < columnCount; column++) {
                cells[row][column] = new BoardCell(row, column);
            }
        }
        layoutPieces();
    }

    /**
     * Resets the demo step and the overlay flags, and in time mode also the timers, then places
     * the board for the current stage. It runs from initialize, on each stage key, when
     * advanceStep wraps and when a time-mode stage runs out, so each of these restarts the demo at
     * state 0.
     */
    public final void layoutPieces() {
        int centerX = GameEngine.SCREEN_WIDTH >> 1;
        int centerY = GameEngine.SCREEN_HEIGHT >> 1;
        overlayVisible = false;
        rowShifted = false;

        // Only stages 0 and 1 assign timeLimit; stage 2 keeps whichever value was assigned last.
        if (Level.mode == Level.M_TIME) {
            elapsedMillis = 0;
            remainingSeconds = 0;
            if (stage == 0) {
                timeLimit = 22;
            } else if (stage == 1) {
                timeLimit = 14;
            }
            tickCount = 23;
            progressMillis = 0;
            targetSeconds = 10;
            bonusPoints = 0;
        }
        state = STATE_IDLE;
        lastState = STATE_IDLE;
        stepTicks = 0;
        stepIndex = 0;

        // Anchors of slot 30's frame 7, taken at the screen centre, give every layout point.
        // Anchor 1 gives the board's horizontal centre and top, 6 and 7 the caption box, and 2 and
        // 3 the text list.
        AnimatedSprite resource = Resources.slots[30];

        int[] coords = resource.getAnchor(7, centerX, centerY, 1);
        // Centres the board on anchor 1. With 4 columns the board is 4 * 28 = 112 px wide, so
        // originX sits 56 px left of the anchor.
        originX = coords[0] - ((columnCount * 28) >> 1);
        originY = coords[1];
        coords = resource.getAnchor(7, centerX, centerY, 6);
        int textLeft = coords[0];
        int textTop = coords[1];
        coords = resource.getAnchor(7, centerX, centerY, 7);
        int textRight = coords[0];
        int textBottom = coords[1];

        int y;
        int x;
        int textId;
        // The last two stages are not boards but scrolling text pages; they set up textLines and
        // return before any cell is positioned, so update and render must test the same condition
        // before touching cells.
        if ((stage == lastStage || stage == lastStage - 1)) {
            coords = resource.getAnchor(7, centerX, centerY, 2);
            x = coords[0];
            y = coords[1];
            coords = resource.getAnchor(7, centerX, centerY, 3);
            int listRight = coords[0];
            // centerY now holds the list's bottom edge; it is not read as the screen centre after
            // this point.
            centerY = coords[1];
            listWidth = listRight - x;
            listHeight = centerY - y;
            if ((stage == lastStage - 1)) {
                if (Level.mode == Level.M_CLASSIC) {
                    textId = 312;
                } else if (Level.mode == Level.M_LINES) {
                    textId = 314;
                } else if (Level.mode == Level.M_TIME) {
                    textId = 313;
                } else {
                    textId = 315;
                }
            } else {
                textId = 50;
            }
            // textLines is rebuilt on every layout, so the list restarts from its top each time
            // the stage changes or the demo loops.
            textLines = GameEngine.createScrollList(listWidth, listHeight, -1, textId, 3, 3);
            return;
        }

        // Board stages take the caption box from anchors 6 and 7, widened by 20 px.
        listWidth = textRight - textLeft + 20;
        listHeight = textBottom - textTop;

        int row;
        for (row = 0; row < rowCount; row++) {
            for (int column = 0; column < columnCount; column++) {
                // Each branch lays out one mode. (row + column) % 2 gives checkerboard values of 0
                // and 1; for example, cell 1,2 gets 1.
                if (Level.mode == Level.M_LIMITED_MOVES) {
                    byte elementType = (byte) ((row + column) % 2);
                    // Mode 3 boards sit one cell (28 px) below the anchor. The marker and the
                    // spark in render add the same 28.
                    cells[row][column].setPosition(row, column, originX, originY + 28);
                    cells[row][column].value = elementType;
                    if (stage == 0) {
                        // The reference comparison picks out cell 2,2, the bottom-right of the 3x3
                        // board. On stage 0 it is the only cell whose third argument is 7 instead
                        // of 0.
                        if (cells[row][column] == cells[2][2]) {
                            // Index row * rowCount + column is row-major only because mode 3 is
                            // square (3x3); pieceColors rows 3 and 4 have exactly 9 entries.
                            cells[row][column].setContent(pieceColors[3][(row * rowCount) + column], 0, (byte) 7);
                        } else {
                            cells[row][column].setContent(pieceColors[3][(row * rowCount) + column], 0, (byte) 0);
                        }
                    } else if (stage == 1) {
                        // Runs for every cell of stage 1; the flag stays set until state 4 clears
                        // it.
                        glowVisible = true;
                        cells[row][column].setContent(pieceColors[4][(row * rowCount) + column], 0, (byte) 0);
                    }
                    // createScrollList runs once per cell here; only the last call's textLines
                    // remains, which equals a single call since its arguments do not depend on the
                    // cell.
                    textLines = GameEngine.createScrollList(listWidth, listHeight, -1, 160 + stage, 3, 3);
                } else if (Level.mode == Level.M_CLASSIC) {
                    byte elementType = (byte) ((row + column) % 2);
                    cells[row][column].setPosition(row, column, originX, originY);
                    cells[row][column].value = elementType;
                    // Mode 0 is 4x4, so row * rowCount + column covers 0..15, matching the 16
                    // entries of pieceColors rows 0 to 2; stage selects the row directly.
                    cells[row][column].setContent(pieceColors[stage][(row * rowCount) + column], 0, (byte) 0);
                    // 154 + stage must equal the caption id that render picks for mode 0, because
                    // textLines is wrapped for this text.
                    textLines = GameEngine.createScrollList(listWidth, listHeight, -1, 154 + stage, 3, 3);
                } else if (Level.mode == Level.M_TIME) {
                    byte elementType = (byte) ((row + column) % 2);
                    if (stage == 2) {
                        // Stage 2 of time mode moves the board down by 56 - 14 = 42 px.
                        cells[row][column].setPosition(row, column, originX, originY + 56 - 14);
                    } else {
                        cells[row][column].setPosition(row, column, originX, originY);
                    }
                    cells[row][column].value = elementType;
                    // On stage 0 only cell 0,1 gets 6 as its third argument; every other cell gets
                    // 0.
                    if (stage == 0) {
                        if (cells[row][column] == cells[0][1]) {
                            // Mode 1 is 2x3, so row * (rowCount + 1) + column equals row * 3 +
                            // column and covers 0..5, the 6 entries of pieceColors rows 5 and 6.
                            cells[row][column].setContent(pieceColors[5][(row * (rowCount + 1)) + column], 0, (byte) 6);
                        } else {
                            cells[row][column].setContent(pieceColors[5][(row * (rowCount + 1)) + column], 0, (byte) 0);
                        }
                    } else if (stage == 1 || stage == 2) {
                        cells[row][column].setContent(pieceColors[6][(row * (rowCount + 1)) + column], 0, (byte) 0);
                    }
                    // 162 + stage matches the labelId that render uses for time mode.
                    textLines = GameEngine.createScrollList(listWidth, listHeight, -1, 162 + stage, 3, 3);
                } else {
                    // Mode 2 stages 0, 1 and 2 take pieceColors rows 7, 8 and 9; stage 3 is a
                    // scroll page and never reaches here, so the last branch only sees stage 2.
                    if (stage == 0) {
                        x = 7;
                    } else if (stage == 1) {
                        x = 8;
                    } else {
                        x = 9;
                    }
                    cells[row][column].setPosition(row, column, originX, originY);
                    // Mode 2 is 5x4, so rowCount - 1 = 4 makes row * 4 + column row-major over
                    // 0..19, the 20 entries of each cellTypes row and pieceColors rows 7 to 9.
                    cells[row][column].value = cellTypes[stage][(row * (rowCount - 1)) + column];
                    cells[row][column].setContent(pieceColors[x][(row * (rowCount - 1)) + column], 0, (byte) 0);
                    // 157 + stage matches the labelId that render uses for mode 2.
                    textLines = GameEngine.createScrollList(listWidth, listHeight, -1, 157 + stage, 3, 3);
                }
            }
        }
    }

    /**
     * Called once per frame. It handles the stage keys first, which re-lays the board, then
     * advances the side sprites. On board stages it updates every cell and runs the mode's demo
     * script. deltaMS is used only by the time-mode timers.
     */
    public final void update(long deltaMS) {
        int x;
        int y;
        // Next-stage key: stage first runs one past lastStage and then wraps, so with lastStage 4
        // the value 4 becomes 5 and then 0.
        if (GameCanvas.justPressed(8200)) {
            if (stage <= lastStage) {
                stage++;
            }
            if (stage > lastStage) {
                stage = 0;
            }
            layoutPieces();
        } else if (GameCanvas.justPressed(2052)) {
            // Previous-stage key: 0 becomes -1 and then wraps to lastStage.
            if (stage >= 0) {
                stage--;
            }
            if (stage < 0) {
                stage = lastStage;
            }
            layoutPieces();
        }
        // The side sprites advance on every stage, text pages included.
        sparkSprite.advance();
        glowSprite.advance();

        // Must match the text-page test in layoutPieces, because cells are not positioned on those
        // stages.
        if (stage != lastStage && stage != lastStage - 1) {
            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < columnCount; column++) {
                    cells[row][column].update();
                    cells[row][column].actor.update();
                }
            }

            if (Level.mode == Level.M_LIMITED_MOVES) {
                // These play calls run on every update of a mode 3 board stage, not only when the
                // state changes.
                sparkSprite.play(Resources.slots[22], 0, false, false, false);
                glowSprite.play(Resources.slots[21], 23, false, false, false);
            }
            if (Level.mode == Level.M_TIME) {
                // advanceStep runs before the timers, so when it wraps, layoutPieces zeroes them
                // before this update's deltaMS is added.
                advanceStep();
                if (stage == 0 || stage == 1) {
                    elapsedMillis += deltaMS;
                    // Counts whole seconds only: after 7500 ms with timeLimit 22 this gives 22 - 7
                    // = 15.
                    remainingSeconds = timeLimit - (elapsedMillis / 1000);
                    if (stage == 1 && progressMillis / 1000 < targetSeconds) {
                        progressMillis += deltaMS;
                    }
                    // Stage 0 restarts once remainingSeconds reaches -1, which happens at 23000
                    // ms. Stage 1 restarts when progress reaches 10 s. That comes first, because
                    // both counters grow by the same deltaMS and at 10 s there are still 4 of the
                    // 14 seconds left.
                    if (progressMillis / 1000 >= targetSeconds || remainingSeconds < 0) {
                        layoutPieces();
                    }
                } else if (stage == 2) {
                    // Stage 2 has no timer. It grows bonusPoints by 20 and tickCount by 1 on each
                    // update.
                    bonusPoints += 20;
                    tickCount++;
                }
                // Runs once per step change. lastState is set after the switch, so the next update
                // sees no change until advanceStep moves on.
                if (lastState != state) {
                    switch (state) {
                        case STATE_BEGIN:
                            if (stage == 0) {
                                marker.play(Resources.slots[2], 6, true, false, false);
                            }
                            break;
                        case 2:
                            if (stage == 0) {
                                // Swaps the two pieces of column 2 on the 2x3 board. Cell 0,2
                                // takes index 5 (row 1, column 2) and cell 1,2 takes index 2 (row
                                // 0, column 2). As in the other modes, a vertical pair gets
                                // directions 4 and 1.
                                cells[0][2].actor.enterState(pieceColors[5][5], 0, (byte) 0);
                                cells[1][2].actor.enterState(pieceColors[5][2], 0, (byte) 0);
                                cells[0][2].actor.setState(3);
                                cells[1][2].actor.setState(3);
                                cells[0][2].actor.setDirection((byte) 4);
                                cells[1][2].actor.setDirection((byte) 1);
                            }
                            break;
                        case STATE_IDLE:
                            overlayVisible = false;
                            break;
                        case 4:
                            switch (stage) {
                                case 0:
                                    for (x = 0; x < columnCount; x++) {
                                        // Mode 1 has 3 columns, so this uses only the first 3
                                        // entries of dropFlags row 3.
                                        cells[0][x].actor.setFlags(dropFlags[3][x]);
                                        cells[0][x].actor.setKind((byte) 0);
                                        cells[0][x].actor.setState(5);
                                        // Each top-row piece starts one cell (28 px) above its
                                        // cell, refilling the row that state 3 cleared.
                                        cells[0][x].actor.setOffsetY(-28);
                                    }
                                    break;
                            }
                            break;
                        case 5:
                            overlayVisible = true;
                            // overlayVisible was just set, so only stage and bonusPoints decide
                            // here. After layoutPieces, state 5 arrives on the 65th update, when
                            // bonusPoints is 65 * 20 = 1300, so the effect is added.
                            if (stage == 2 && overlayVisible && bonusPoints > 1000) {
                                Effect effect = new Effect();
                                effect.setup(38, 3, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2, 0, 0, 5);
                                Level.addFirstItem(effect);
                            }
                            break;
                        case 6:
                            // The bonus counters are reset on every stage; only stage 0 also
                            // clears its pieces.
                            bonusPoints = 0;
                            tickCount = 23;
                            if (stage == 0) {
                                for (int row = 0; row < rowCount; row++) {
                                    for (x = 0; x < columnCount; x++) {
                                        cells[row][x].actor.setState(-1);
                                    }
                                }
                            }
                            break;
                        case 3:
                            // In stage 0 the three pieces of the top row are cleared here, and
                            // state 4 later drops them back in from 28 px above.
                            if (stage == 0) {
                                overlayVisible = true;
                                Effect effect = new Effect();
                                effect.setup(37, 3, originX + 28, originY + 56, 80, originY + 140, 10);
                                Level.addFirstItem(effect);
                                for (x = 0; x < columnCount; x++) {
                                    cells[0][x].actor.setState(-1);
                                }
                            }
                            break;
                    }
                }
                lastState = state;
            } else if (Level.mode == Level.M_CLASSIC) {
                advanceStep();
                if (lastState != state) {
                    switch (state) {
                        case STATE_BEGIN:
                            marker.play(Resources.slots[2], 6, true, false, false);
                            break;
                        case 2:
                            // Swaps the pieces of column 1 in rows 2 and 3. On the 4x4 layout,
                            // index 13 is row 3, column 1 and index 9 is row 2, column 1.
                            cells[2][1].actor.enterState(pieceColors[stage][13], 0, (byte) 0);
                            cells[3][1].actor.enterState(pieceColors[stage][9], 0, (byte) 0);
                            cells[2][1].actor.setState(3);
                            cells[3][1].actor.setState(3);
                            cells[2][1].actor.setDirection((byte) 4);
                            cells[3][1].actor.setDirection((byte) 1);
                            break;
                        case STATE_IDLE:
                            overlayVisible = false;
                            break;
                        case 4:
                            // Each drop starts 28 px above the cell for every cell state 3 cleared
                            // in that column. Stage 0 cleared three cells of column 1, so they
                            // fall from -84. Stage 1 cleared one cell in each of columns 0, 2 and
                            // 3, so they fall from -28. Stage 2 cleared two cells of column 1
                            // (-56) and one in each of columns 2 and 3 (-28).
                            switch (stage) {
                                case 0:
                                    for (x = 0; x < 3; x++) {
                                        // Read at x * 3 here (0, 3, 6). The other stages read x *
                                        // rowCount + y, which for y 2 and 3 reaches index 11, the
                                        // last of dropFlags row 0's 12 entries.
                                        cells[x][1].actor.setFlags(dropFlags[0][x * 3]);
                                        cells[x][1].actor.setState(5);
                                        cells[x][1].actor.setOffsetY(-84);
                                    }
                                    break;
                                case 1:
                                    for (x = 0; x < 3; x++) {
                                        for (y = 2; y < 4; y++) {
                                            cells[x][y].actor.setFlags(dropFlags[0][(x * rowCount) + y]);
                                            cells[x][y].actor.setState(5);
                                            cells[x][y].actor.setOffsetY(-28);
                                        }
                                        cells[x][0].actor.setFlags(dropFlags[0][x * rowCount]);
                                        cells[x][0].actor.setState(5);
                                        cells[x][0].actor.setOffsetY(-28);
                                    }
                                    break;
                                case 2:
                                    for (x = 0; x < 3; x++) {
                                        for (y = 2; y < 4; y++) {
                                            cells[x][y].actor.setFlags(dropFlags[0][(x * rowCount) + y]);
                                            cells[x][y].actor.setState(5);
                                            cells[x][y].actor.setOffsetY(-28);
                                        }
                                    }
                                    for (x = 0; x < 2; x++) {
                                        cells[x][1].actor.setFlags(dropFlags[0][(x * rowCount) + 1]);
                                        cells[x][1].actor.setState(5);
                                        cells[x][1].actor.setOffsetY(-56);
                                    }
                                    break;
                            }
                            break;
                        case 6:
                            // Empties every cell at the end of the loop; the next wrap of
                            // advanceStep lays the board out again.
                            for (x = 0; x < rowCount; x++) {
                                for (y = 0; y < columnCount; y++) {
                                    cells[x][y].actor.setState(-1);
                                }
                            }
                            break;
                        case 3:
                            switch (stage) {
                                case 0:
                                    // Clears rows 0 to 2 of column 1.
                                    for (x = 0; x < 3; x++) {
                                        cells[x][1].actor.setState(-1);
                                    }
                                    break;
                                case 1:
                                    // Clears row 2 apart from column 1. That cell's piece is
                                    // re-entered with third argument 1.
                                    overlayVisible = true;
                                    for (x = 0; x < 4; x++) {
                                        if (cells[2][x] != cells[2][1]) {
                                            cells[2][x].actor.setState(-1);
                                        }
                                    }
                                    cells[2][1].actor.enterState(pieceColors[1][8], 0, (byte) 1);
                                    // pieceColors[1][8] is 1 in the table, so this effect is shown
                                    // whenever this branch runs.
                                    if (pieceColors[1][8] == 1 && overlayVisible) {
                                        // Placed half a cell (14 px) before the offsets of column
                                        // 2, row 3: originX + 42 and originY + 70.
                                        x = originX + 56 - 14;
                                        y = originY + 84 - 14;
                                        Effect effect = new Effect();
                                        effect.setup(41, 28, x, y, 0, 0, 0);
                                        Level.addFirstItem(effect);
                                    }
                                    break;
                                case 2:
                                    // Clears two cells of column 1 and two of row 2, then
                                    // re-enters cell 2,1 with third argument 2.
                                    cells[0][1].actor.setState(-1);
                                    cells[1][1].actor.setState(-1);
                                    cells[2][2].actor.setState(-1);
                                    cells[2][3].actor.setState(-1);
                                    cells[2][1].actor.enterState(pieceColors[2][1], 0, (byte) 2);
                                    break;
                            }
                            break;
                    }
                }
                lastState = state;
            } else if (Level.mode == Level.M_LINES) {
                // Modes 2 and 3 run their scripts in separate methods but share advanceStep and
                // the same lastState pattern.
                updateModeTwo();
            } else {
                updateModeThree();
            }
        }
        // Runs on every stage and scrolls whichever list layoutPieces built last.
        GameEngine.updateScroll(textLines, listHeight);
    }

    /**
     * When the current step's duration is exceeded, moves to the next stepTimes row. After the
     * last row it calls layoutPieces, which zeroes stepIndex, state and lastState, before reading
     * the new state. The loop therefore restarts at state 0 without the callers' switches seeing a
     * change.
     */
    private void advanceStep() {
        stepTicks++;
        if (stepTicks > stepTimes[stepIndex][1]) {
            stepTicks = 0;
            stepIndex++;
            if (stepIndex >= stepTimes.length) {
                stepIndex = 0;
                layoutPieces();
            }
            state = stepTimes[stepIndex][0];
        }
        // marker advances on every tick, whether or not render draws it.
        marker.advance();
    }

    /**
     * Script for the 5x4 board of mode 2: swap two pieces, clear a line, drop pieces in, and in
     * stage 1 shift the rows up one. Like update, it acts only when the state changes.
     */
    private void updateModeTwo() {
        int x;
        int y;
        advanceStep();
        if (lastState != state) {
            switch (state) {
                case STATE_BEGIN:
                    marker.play(Resources.slots[2], 6, true, false, false);
                    break;

                case STATE_IDLE:
                    overlayVisible = false;
                    rowShifted = false;
                    break;

                case 2:
                    // Stages 0 and 2 swap cells 0,2 and 0,3 sideways, using indices 3 and 2 of
                    // their row and directions 3 and 2. Stage 1 instead swaps cells 0,2 and 1,2
                    // vertically, using index 6 (row 1, column 2) and index 2, with directions 4
                    // and 1.
                    if (stage != 1) {
                        x = 0;
                        if (stage == 0) {
                            x = 7;
                        } else if (stage == 2) {
                            x = 9;
                        }
                        cells[0][2].actor.enterState(pieceColors[x][3], 0, (byte) 0);
                        cells[0][3].actor.enterState(pieceColors[x][2], 0, (byte) 0);
                        cells[0][2].actor.setState(3);
                        cells[0][3].actor.setState(3);
                        cells[0][2].actor.setDirection((byte) 3);
                        cells[0][3].actor.setDirection((byte) 2);
                        break;
                    }
                    cells[0][2].actor.enterState(pieceColors[8][6], 0, (byte) 0);
                    cells[1][2].actor.enterState(pieceColors[8][2], 0, (byte) 0);
                    cells[0][2].actor.setState(3);
                    cells[1][2].actor.setState(3);
                    cells[0][2].actor.setDirection((byte) 4);
                    cells[1][2].actor.setDirection((byte) 1);
                    break;

                case 3:
                    switch (stage) {
                        case 0:
                            // Stages 0 and 2 clear rows 0 to 2 of column 3 and set cell 3,3's
                            // value to 1; that value is also the effect's last argument. Stage 1
                            // clears columns 1 to 3 of row 1 and sets cell 2,2 instead.
                            for (x = 0; x < 3; x++) {
                                cells[x][3].actor.setState(-1);
                            }
                            cells[3][3].value = 1;
                            overlayVisible = true;
                            Effect effect = new Effect();
                            effect.setup(39, 25, originX + 112, originY + 112, originX + 112, originY + 84 + 56, cells[3][3].value);
                            Level.addFirstItem(effect);
                            break;
                        case 1:
                            for (x = 1; x < 4; x++) {
                                cells[1][x].actor.setState(-1);
                            }
                            cells[2][2].value = 1;
                            overlayVisible = true;
                            effect = new Effect();
                            effect.setup(39, 25, originX + 84, originY + 112, originX + 84, originY + 84 + 56, cells[2][2].value);
                            Level.addFirstItem(effect);
                            break;
                        case 2:
                            for (x = 0; x < 3; x++) {
                                cells[x][3].actor.setState(-1);
                            }
                            overlayVisible = true;
                            cells[3][3].value = 1;
                            effect = new Effect();
                            effect.setup(40, 25, originX + 112 - 14, originY + 112, GameEngine.SCREEN_WIDTH / 2, 0, cells[3][3].value);
                            Level.addFirstItem(effect);
                            break;
                    }
                    break;

                case 4:
                    switch (stage) {
                        case 0:
                            // Rows 0 to 3 of column 3 fall from two cells up (-56), using entries
                            // 0 to 3 of dropFlags row 3.
                            for (x = 0; x < 4; x++) {
                                cells[x][3].actor.setFlags(dropFlags[3][x]);
                                cells[x][3].actor.setState(5);
                                cells[x][3].actor.setOffsetY(-56);
                            }
                            break;

                        case 1:
                            for (x = 0; x < 2; x++) {
                                // y = x * 3 picks dropFlags row 3 entries in groups of three per
                                // row: columns 1, 2 and 3 use offsets 0, 1 and 2.
                                y = x * 3;
                                cells[x][1].actor.setFlags(dropFlags[3][y]);
                                cells[x][3].actor.setFlags(dropFlags[3][y + 2]);
                                cells[x][1].actor.setState(5);
                                cells[x][3].actor.setState(5);
                                cells[x][1].actor.setOffsetY(-28);
                                cells[x][3].actor.setOffsetY(-28);
                            }

                            // Rows 0 to 2 of column 2 fall from two cells up and use the middle
                            // entry of each group of three: indices 1, 4 and 7.
                            for (x = 0; x < 3; x++) {
                                cells[x][2].actor.setFlags(dropFlags[3][(x * 3) + 1]);
                                cells[x][2].actor.setState(5);
                                cells[x][2].actor.setOffsetY(-56);
                            }
                            break;

                        case 2:
                            for (x = 0; x < 4; x++) {
                                cells[x][3].actor.setFlags(dropFlags[3][x]);
                                cells[x][3].actor.setState(5);
                                cells[x][3].actor.setOffsetY(-56);
                            }
                            break;
                    }
                    break;

                case 5:
                    // rowShifted is set only here, so the shift below runs only in stage 1. It
                    // also switches render to refreshCellsAlternating until state 6.
                    if (stage == 1) {
                        overlayVisible = true;
                        rowShifted = true;
                    }
                    if (stage == 1 && overlayVisible && rowShifted) {
                        // Moves every value up one row. On the 5x4 board, rows 0 to 2 take the
                        // value of the row below, and either copy its piece or are emptied. Row 3
                        // takes row 4's value and is emptied. Row 4 keeps its own value.
                        for (x = 0; x < rowCount; x++) {
                            for (y = 0; y < columnCount; y++) {
                                if (x < rowCount - 2) {
                                    cells[x][y].value = cells[x + 1][y].value;
                                    // When isOccupied is false, the piece below is copied up and
                                    // effect 36 runs from the centre of the cell below to 28 px
                                    // higher. Otherwise effect 35 is added and the cell is emptied
                                    // with colour -1.
                                    if (!cells[x][y].isOccupied()) {
                                        overlayVisible = true;
                                        Effect effect = new Effect();
                                        byte color = cells[x + 1][y].actor.getColor();
                                        // This local state shadows the field of the same name, so
                                        // copying the piece's state leaves the demo step
                                        // untouched.
                                        int state = cells[x + 1][y].actor.getState();
                                        byte kind = cells[x + 1][y].actor.getKind();
                                        cells[x][y].actor.enterState(color, state, kind);

                                        int left = originX + (y * 28) + 14;
                                        int top = originY + ((x + 1) * 28) + 14;
                                        if (overlayVisible) {
                                            // color + 13 gives a per-colour second argument; for
                                            // example, colour 2 passes 15.
                                            effect.setup(36, color + 13, left, top, left, top - 28, color);
                                            Level.addFirstItem(effect);
                                            cells[x][y].actor.enterState(color, state, kind);
                                        }
                                    } else {
                                        overlayVisible = true;

                                        int left = originX + (y * 28);
                                        int top = originY + ((x + 1) * 28);

                                        if (overlayVisible) {
                                            Effect effect = new Effect();
                                            effect.setup(35, 12, left, top, left, top - 28, cells[x + 1][y].value);
                                            Level.addFirstItem(effect);
                                            cells[x][y].actor.enterState((byte) -1, -1, (byte) 0);
                                        }
                                    }
                                } else if (x != rowCount - 1) {
                                    overlayVisible = true;
                                    byte type = cells[x + 1][y].value;

                                    int left = originX + (y * 28);
                                    int top = originY + ((x + 1) * 28);

                                    Effect effect = new Effect();
                                    if (overlayVisible) {
                                        effect.setup(35, 12, left, top, left, top - 28, type);
                                        Level.addFirstItem(effect);
                                        cells[x][y].value = type;
                                        cells[x][y].actor.enterState((byte) -1, -1, (byte) 0);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 6:
                    rowShifted = false;
                    overlayVisible = false;
                    break;
            }
        }
        lastState = state;
    }

    /**
     * Script for the 3x3 board of mode 3, which has two board stages. It swaps the lower pair of
     * the middle column, clears the bottom row, drops every piece in from one cell up, and finally
     * empties the board.
     */
    private void updateModeThree() {
        int x;
        int y;
        advanceStep();
        if (lastState != state) {
            switch (state) {
                case STATE_BEGIN:
                    marker.play(Resources.slots[2], 6, true, false, false);
                    break;

                case STATE_IDLE:
                    overlayVisible = false;
                    break;

                case 2:
                    int stageOffset;
                    if (stage == 0) {
                        stageOffset = 3;
                    } else {
                        stageOffset = 4;
                    }
                    // Stage 0 uses pieceColors row 3 and stage 1 row 4; indices 7 and 4 are the
                    // row-major positions of cells 2,1 and 1,1 on the 3x3 board, so the two pieces
                    // swap.
                    cells[1][1].actor.enterState(pieceColors[stageOffset][7], 0, (byte) 0);
                    cells[2][1].actor.enterState(pieceColors[stageOffset][4], 0, (byte) 0);
                    cells[1][1].actor.setState(3);
                    cells[2][1].actor.setState(3);
                    cells[1][1].actor.setDirection((byte) 4);
                    cells[2][1].actor.setDirection((byte) 1);
                    break;

                case 3:
                    // Both board stages clear the bottom row. Only stage 0 adds the effect,
                    // passing pieceColors[3][8], the colour of cell 2,2, as its last argument.
                    if (stage == 0 || stage == 1) {
                        for (x = 0; x < 3; x++) {
                            cells[2][x].actor.setState(-1);
                        }
                    }
                    if (stage == 0) {
                        overlayVisible = true;
                        Effect effect = new Effect();
                        effect.setup(34, 21, originX + 84 - 7, originY + 112, 50, 60, pieceColors[3][8]);
                        Level.addFirstItem(effect);
                    }
                    break;

                case 4:
                    // Once pieces start falling the glow sprite is no longer drawn at its jittered
                    // spot in render.
                    glowVisible = false;
                    switch (stage) {
                        case 0:
                            // dropFlags rows 1 and 2 have 9 entries, one per cell at row * 3 +
                            // column.
                            for (x = 0; x < rowCount; x++) {
                                for (y = 0; y < columnCount; y++) {
                                    cells[x][y].actor.setFlags(dropFlags[1][(x * rowCount) + y]);
                                    cells[x][y].actor.setKind((byte) 0);
                                    cells[x][y].actor.setState(5);
                                    cells[x][y].actor.setOffsetY(-28);
                                }
                            }
                            break;
                        case 1:
                            for (x = 0; x < rowCount; x++) {
                                for (y = 0; y < columnCount; y++) {
                                    cells[x][y].actor.setFlags(dropFlags[2][(x * rowCount) + y]);
                                    // In stage 1, cell 1,1 falls with kind 7 and every other cell
                                    // with kind 0.
                                    if (cells[x][y] == cells[1][1]) {
                                        cells[x][y].actor.setKind((byte) 7);
                                    } else {
                                        cells[x][y].actor.setKind((byte) 0);
                                    }
                                    cells[x][y].actor.setState(5);
                                    cells[x][y].actor.setOffsetY(-28);
                                }
                            }
                            break;
                    }
                    break;

                case 6:
                    // Empties all nine cells; the wrap in advanceStep refills them through
                    // layoutPieces.
                    for (x = 0; x < rowCount; x++) {
                        for (y = 0; y < columnCount; y++) {
                            cells[x][y].actor.setState(-1);
                        }
                    }
                    break;
            }
        }
        lastState = state;
    }

    /**
     * Draws the frame, title, stage arrows and stage counter first. Then it draws either the text
     * page, returning early, or the board, the mode's HUD, the caption and the marker. Each call
     * also writes touch positions into GameState.
     */
    public final void render(Painter painter) {
        int centerX = GameEngine.SCREEN_WIDTH >> 1;
        int centerY = GameEngine.SCREEN_HEIGHT >> 1;
        int x;
        int y;

        // ここから盤面の枠
        AnimatedSprite resource = Resources.slots[30];
        // Frame 7 of slot 30 is drawn at the screen centre, and its anchors 0 to 8 place the UI
        // parts across render and layoutPieces.
        resource.drawFrame(7, centerX, centerY, 0);
        int[] coords = resource.getAnchor(7, centerX, centerY, 0);
        x = coords[0];
        y = coords[1];
        Draw.setFont(GameEngine.fonts[0]);
        Draw.getText(26, title);
        Draw.drawText(title, x + 4, y, 3);
        // ここまで盤面の枠

        // ここから左右の矢印
        coords = resource.getAnchor(7, centerX, centerY, 4);
        x = coords[0];
        y = coords[1];
        // render also publishes the touch positions, so GameState.leftArrowX, listTop and
        // rightArrowX are valid only after the first render.
        GameState.leftArrowX = x - 15;
        GameState.listTop = y;
        // The left arrow shows frame 19 while the key that steps back in update is held, and frame
        // 18 otherwise. The right arrow does the same for the next-stage key.
        int arrowFrame = GameCanvas.isDown(2052) ? 19 : 18;
        resource.drawFrame(arrowFrame, x, y, 1);
        coords = resource.getAnchor(7, centerX, centerY, 5);
        x = coords[0];
        y = coords[1];
        arrowFrame = GameCanvas.isDown(8200) ? 19 : 18;
        resource.drawFrame(arrowFrame, x, y, 0);
        GameState.rightArrowX = x;
        // ここまで左右の矢印

        // ここからステージ番号の表示

        Draw.setFont(GameEngine.fonts[3]);

        Image textLabel = new Image("");

        Draw.getText(54, textLabel);

        // Shows the 1-based stage out of the total; stage 2 with lastStage 4 reads :3/5.
        Image stageLabel = new Image(":" + (stage + 1) + "/" + (lastStage + 1));

        coords = resource.getAnchor(7, centerX, centerY, 8);
        x = coords[0];
        y = coords[1];

        Draw.drawText(textLabel, x, y, 24);
        Draw.drawText(stageLabel, x, y, 20);
        // ここまでステージ番号の表示

        if ((stage == lastStage || stage == lastStage - 1)) {
            coords = resource.getAnchor(7, centerX, centerY, 2);
            x = coords[0];
            y = coords[1];

            int textId;
            if (stage == lastStage - 1) {
                if (Level.mode == Level.M_CLASSIC) {
                    textId = 312;
                } else if (Level.mode == Level.M_LINES) {
                    textId = 314;
                } else if (Level.mode == Level.M_TIME) {
                    textId = 313;
                } else {
                    textId = 315;
                }
            } else {
                textId = 50;
            }
            GameEngine.drawScrollList(x, y, listWidth, listHeight, textLines, textId);
            // GameState gets the slider position only while a text page is shown.
            GameState.sliderLeft = x;
            GameState.sliderTop = y;
            GameState.sliderHeight = listHeight;
            return;
        }

        // 盤面とタイマーの描画をmodeの編成に合わせて
        if (rowShifted && stage == 1) {
            refreshCellsAlternating();
        } else {
            refreshCells();
            refreshPieces();
        }
        if (Level.mode == Level.M_TIME) {
            if (stage == 0) {
                drawTimer();
            } else if (stage == 1) {
                drawProgress();
                drawTimer();
            } else if (stage == 2) {
                // Stage 2 of time mode shows a bonus bar instead of the timer. The fill is
                // bonusPoints / 1000 of the bar, so 500 points on a 120 px bar gives 60 px; above
                // 1000 the full width is drawn.
                AnimatedSprite timerRes = Resources.slots[1];
                int hudCenterX = originX + 28 + 14;
                int hudCenterY = originY;
                coords = timerRes.getAnchor(8, hudCenterX, hudCenterY, 0);
                x = coords[0];
                y = coords[1];
                coords = timerRes.getAnchor(8, hudCenterX, hudCenterY, 1);
                int barWidth = coords[0] - x;
                int barHeight = coords[1] - y;

                int fillWidth = (bonusPoints * barWidth) / 1000;

                timerRes.drawFrame(8, hudCenterX, hudCenterY, 0);
                painter.setColor(9458453);
                if (bonusPoints <= 1000) {
                    painter.fillRect(x, y, fillWidth, barHeight);
                } else {
                    painter.fillRect(x, y, barWidth, barHeight);
                }
                timerRes.drawFrame(24, hudCenterX, hudCenterY, 0);
                Draw.setFont(GameEngine.fonts[0]);
                Image bonusTitle = new Image((byte) 0);
                Draw.getText(141, bonusTitle);
                Draw.drawText(bonusTitle.build(), hudCenterX, hudCenterY, 3);
                Draw.setFont(GameEngine.fonts[2]);
                Image bonusValue = new Image(Math.min(tickCount, 28) + " ");
                Image bonusSuffix = new Image((byte) 0);
                Draw.getText(17, bonusSuffix);
                coords = timerRes.getAnchor(8, hudCenterX, hudCenterY, 3);
                x = coords[0];
                y = coords[1];
                // Values from 28 up are shown as 28 and clamped to 28 here in render; update keeps
                // incrementing it between draws.
                if (tickCount < 28) {
                    Draw.drawText(bonusValue, x, y, 24);
                    Draw.drawText(bonusSuffix, x, y, 20);
                } else {
                    tickCount = 28;
                    Draw.drawText(bonusValue, x, y, 24);
                    Draw.drawText(bonusSuffix, x, y, 20);
                }
            }
        }
        // Caption under the board. labelId must match the id layoutPieces gave createScrollList
        // for this mode, because textLines was wrapped for that text.
        coords = resource.getAnchor(7, centerX, centerY, 1);
        x = coords[0];
        y = coords[1];
        Draw.setFont(GameEngine.fonts[3]);
        int labelId;
        if (Level.mode == Level.M_LIMITED_MOVES) {
            // The spark is centred on the screen and 28 px below the board top, matching mode 3's
            // board offset.
            sparkSprite.draw(GameEngine.SCREEN_WIDTH >> 1, originY + 28);
            if (stage == 1) {
                // Java's % keeps the sign of the dividend, so each jitter is -1, 0 or 1 and the
                // glow shifts by at most a pixel per frame.
                jitterX = GameEngine.random.nextInt() % 2;
                jitterY = GameEngine.random.nextInt() % 2;
                if (glowVisible) {
                    glowSprite.draw(originX + 56 + jitterX - 14, originY + 28 + 14 + jitterY);
                }
            }
            labelId = 160 + stage;
        } else if (Level.mode == Level.M_CLASSIC) {
            labelId = 154 + stage;
        } else if (Level.mode == Level.M_TIME) {
            labelId = 162 + stage;
        } else {
            labelId = 157 + stage;
        }
        Draw.getText(labelId, textLabel);
        // The caption sits 112 px, four cells' height, below anchor 1.
        Draw.drawText(textLabel, textLines, 1, textLines[0], x, y + 112, 17);

        // The marker sits on the cell the demo is about to swap; markerCol is a column and
        // markerRow a row, shifted half a cell (14 px) to point at the cell edge.
        if (state == STATE_BEGIN) {
            // Time mode stages 1 and 2 leave both values at -1 and match neither draw below, so no
            // marker appears there.
            int markerCol = -1;
            int markerRow = -1;
            if (Level.mode == Level.M_LIMITED_MOVES) {
                markerRow = 2;
                markerCol = 2;
            } else if (Level.mode == Level.M_LINES) {
                markerRow = 1;
                markerCol = 3;
            } else if (Level.mode == Level.M_TIME && stage == 0) {
                markerRow = 2;
                markerCol = 3;
            } else if (Level.mode == Level.M_CLASSIC) {
                markerCol = 2;
                markerRow = 4;
            }
            if (Level.mode == Level.M_LIMITED_MOVES) {
                // Mode 3 puts the marker at originX + 2 * 28 - 14 = originX + 42, and 28 px lower
                // than the other modes, matching its board offset.
                marker.draw((originX + ((markerCol * 28)) - 14), 28 + originY + ((markerRow * 28)) - 14);
            } else if (Level.mode == Level.M_LINES || Level.mode == Level.M_CLASSIC || (Level.mode == Level.M_TIME && stage == 0)) {
                marker.draw((originX + ((markerCol * 28)) - 14), originY + ((markerRow * 28)) - 14);
            }
        }
    }

    /**
     * Draws cell backgrounds only. Mode 2 skips its bottom row and draws rows 0 to 3 of 5.
     */
    private void refreshCells() {
        int row;
        int column;
        if (Level.mode == Level.M_LINES) {
            for (row = 0; row < rowCount - 1; row++) {
                for (column = 0; column < columnCount; column++) {
                    cells[row][column].drawBackground();
                }
            }
            return;
        }
        for (row = 0; row < rowCount; row++) {
            for (column = 0; column < columnCount; column++) {
                cells[row][column].drawBackground();
            }
        }
    }

    /**
     * Replaces refreshCells and refreshPieces during mode 2 stage 1's row shift. It writes
     * checkerboard values back into rows 0 to rowCount - 3 before drawing them, so the values
     * shifted up in state 5 are overwritten on the next frame. Row rowCount - 2 is drawn as it
     * stands, and the last row is not drawn.
     */
    private void refreshCellsAlternating() {
        for (int row = 0; row < rowCount - 2; row++) {
            for (int column = 0; column < columnCount; column++) {
                byte type = (byte) ((row + column) % 2);
                cells[row][column].value = type;
                cells[row][column].drawBackground();
            }
        }
        for (int rowIndex = rowCount - 2; rowIndex < rowCount - 1; rowIndex++) {
            for (int column = 0; column < columnCount; column++) {
                cells[rowIndex][column].drawBackground();
            }
        }
    }

    private void refreshPieces() {
        int x;
        int y;
        // In mode 2 the top rows are drawn here and then again by the loops below over all rows.
        if (Level.mode == Level.M_LINES) {
            for (x = 0; x < rowCount - 1; x++) {
                for (y = 0; y < columnCount; y++) {
                    cells[x][y].actor.draw();
                    cells[x][y].actor.drawTop();
                }
            }
        }
        // Every piece is drawn before any top part, so the top parts paint over all the pieces.
        for (x = 0; x < rowCount; x++) {
            for (y = 0; y < columnCount; y++) {
                cells[x][y].actor.draw();
            }
        }
        for (x = 0; x < rowCount; x++) {
            for (y = 0; y < columnCount; y++) {
                cells[x][y].actor.drawTop();
            }
        }
    }

    /**
     * Draws a strip at originY + 84, three cells below the board top. It draws one slot 9 frame
     * per column from right to left, then three board-wide lines at y - 1, y and y + 1; the outer
     * two share one colour and the middle line uses another.
     */
    public final void drawGrid(Painter painter) {
        int x1 = originX;
        int y1 = originY + 84;
        int x2 = originX + (28 * columnCount);
        int y2 = originY + 84;
        int column;
        int left;
        for (column = columnCount - 1; column >= 0; column--) {
            left = originX + (column * 28);
            Resources.slots[9].drawFrame(9, left, originY + 84, 0);
        }
        painter.setColor(11629312);
        painter.drawLine(x1, y1 - 1, x2, y2 - 1);
        painter.setColor(15723217);
        painter.drawLine(x1, y1, x2, y2);
        painter.setColor(11629312);
        painter.drawLine(x1, y1 + 1, x2, y2 + 1);
    }

    /**
     * Draws the countdown bar and time label for time mode stages 0 and 1. It clamps
     * remainingSeconds at 0 while drawing. update recomputes the value from elapsedMillis before
     * testing it, so the clamp does not hide a timeout.
     */
    private void drawTimer() {
        AnimatedSprite timerRes = Resources.slots[1];
        int hudCenterX = originX;
        int hudCenterY = originY + 56;
        timerRes.drawFrame(43, hudCenterX, hudCenterY, 0);
        int[] coords = timerRes.getAnchor(43, hudCenterX, hudCenterY, 0);
        int x = coords[0];
        int y = coords[1];
        coords = timerRes.getAnchor(43, hudCenterX, hudCenterY, 1);
        int maxWidth = coords[0] - x;
        if (remainingSeconds < 0) {
            remainingSeconds = 0;
        }
        if (remainingSeconds > 0) {
            // The bar shrinks with the time left: maxWidth 100 with 11 of 22 s gives 50 px. Frame
            // 23 is tiled in whole steps while a full step still fits, then frame 22 fills one
            // pixel at a time. With steps of 8, tiles end at 48, pixels 48 to 50 follow, and
            // offset ends at 51.
            int currentWidth = (maxWidth * remainingSeconds) / timeLimit;
            int offset = 0;
            int greenZone = timerRes.getFrameWidth(23, 0);
            int yellowZone = timerRes.getFrameWidth(21, 0);

            while (offset < currentWidth - greenZone) {
                timerRes.drawFrame(23, hudCenterX + offset, y, 0);
                offset += greenZone;
            }

            while (offset <= currentWidth) {
                timerRes.drawFrame(22, hudCenterX + offset, y, 0);
                offset++;
            }

            // Formats as m:ss; 75 s shows 1:15 and 9 s shows 0:09.
            int minutes = remainingSeconds / 60;
            int seconds = remainingSeconds % 60;
            Image timeLabel = new Image("" + minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
            Draw.setFont(GameEngine.fonts[2]);
            // The label frame is drawn at the end of the bar, pulled back by frame 21's width.
            timerRes.drawFrame(25, (hudCenterX + offset) - yellowZone, hudCenterY, 0);
            coords = timerRes.getAnchor(25, hudCenterX, hudCenterY, 0);
            x = coords[0];
            y = coords[1];
            Draw.drawText(timeLabel, x + offset - yellowZone, y, 3);

            // Stage 0 adds a second row 28 px lower with a fixed 0:00 label.
            if (stage == 0) {
                timerRes.drawFrame(44, hudCenterX, hudCenterY + 28, 0);
                Image auxLabel = new Image("" + 0 + ":" + "0" + 0);
                Draw.setFont(GameEngine.fonts[2]);
                int auxStart = timerRes.getFrameWidth(26, 1);
                timerRes.drawFrame(26, (hudCenterX + auxStart) - yellowZone, hudCenterY + 28, 0);
                coords = timerRes.getAnchor(26, hudCenterX, hudCenterY + 28, 0);
                x = coords[0];
                y = coords[1];
                Draw.drawText(auxLabel, x + auxStart - yellowZone, y, 3);
            }
        }
    }

    /**
     * Draws time mode stage 1's progress bar. The bar covers targetSeconds / timeLimit of frame
     * 44's span, and the fill is progressMillis out of targetSeconds * 1000 of that length.
     */
    private void drawProgress() {
        AnimatedSprite uiRes = Resources.slots[1];
        int barX = originX;
        int barY = originY + 84;
        uiRes.drawFrame(44, barX, barY, 0);
        float ratio = 1.0F;
        if (targetSeconds > 0) {
            ratio = (float) progressMillis / (targetSeconds * 1000.0F);
        }
        int segmentWidth = uiRes.getFrameWidth(15, 0);
        int[] coords = uiRes.getAnchor(44, barX, barY, 0);
        int x = coords[0];
        coords = uiRes.getAnchor(44, barX, barY, 1);
        int maxWidth = coords[0] - x;
        // A 140 px span with targetSeconds 10 and timeLimit 14 becomes 140 * 10000 / 14000 = 100
        // px. At 5000 ms of progress, the fill is then 50 px.
        maxWidth = (maxWidth * (targetSeconds * 1000)) / (timeLimit * 1000);
        float fillWidth = maxWidth * ratio;
        int offset = 0;
        coords = uiRes.getAnchor(44, barX, barY, 0);
        x = coords[0];
        int y = coords[1];
        if (targetSeconds > 0) {
            uiRes.drawFrame(12, x, y, 0);
            while (offset < fillWidth - segmentWidth) {
                uiRes.drawFrame(15, x + offset, y, 0);
                offset += segmentWidth;
            }
            while (offset <= fillWidth) {
                uiRes.drawFrame(14, x + offset, y, 0);
                offset++;
            }
            // The label shows the target, not the progress: 10 s reads +0:10. The plus sign
            // appears only when the seconds part is above 0, so 60 s would read 1:00.
            int seconds = (targetSeconds * 1000) / 1000;
            int minutes = seconds / 60;
            seconds %= 60;
            Image progressLabel = new Image("" + (seconds > 0 ? "+" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
            Draw.setFont(GameEngine.fonts[2]);
            coords = uiRes.getAnchor(44, x, barY, 2);
            int labelY = coords[1];
            // The label frame follows the end of the fill.
            uiRes.drawFrame(26, x + offset, labelY, 0);
            coords = uiRes.getAnchor(26, x, labelY, 0);
            Draw.drawText(progressLabel, coords[0] + offset, coords[1], 3);
        }
    }
}
