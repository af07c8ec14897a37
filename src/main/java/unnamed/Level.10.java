package unnamed;

/**
 * Most fields are static, so they are shared by every Level object.
 */
public final class Level {

    public static boolean enabled = false;
    public static byte   mode = -1;

    private byte direction = 0;
    private byte phase2    = 0;

    private Animator backgroundLayer;
    private Animator overlay;

    static int originX = 0;
    static int originY = 0;

    private int[] columnCounts  = new int[17];

    public static Cell2[][] cells;
    private byte[][] cellTypes;

    private byte[][][] cellInfo;
    private byte[][] marks;
    private int[] activeMask;
    private byte[][] cellKinds;
    private static byte[][] cellTypes2;

    public static int[][] cellFlags;

    private static byte[][] cellLayers;
    private static byte[][] imageData;

    private int rows = 0;
    private int cols = 0;

    private int[] buffer2;
    private byte[] buffer;
    private int cursorX = 0;
    private int phase3  = -1;

    private int dirtyState  = -1;

    public static byte flagC  = 0;
    public static byte flagBits  = 0;

    private int combo3 = 0;

    private static int levelScale = 1;
    public static int combo = 0;
    public static int timeCounter = 0;
    private static boolean active = false;
    private static boolean bonusActive2 = false;
    private boolean animating = false;

    private long elapsedMs;

    private boolean autoWalk     = false;
    private int     timeoutTicks = 0;

    private static boolean musicEnabled = true;

    private int difficulty = 1;
    public static int bonus = 0;
    private static byte bonusKind = 0;
    private static int currentTime;

    public static int   maxSpeed = 90;
    private static       int minSpeed;
    private boolean frozen  = false;

    private static long  bonusTimeMs;
    public static int    bonusPoints2;

    private static long  elapsedTime;
    public  static int   comboScore;
    public  static boolean bonusMode;

    private static long  bonusTimer = 0L;
    public  static boolean autoPlay;

    private static long  endTime;
    private static int   defaultLimit = 60;
    private static int   timeLeft;

    public static int   bonusLevel;
    private int stepCount = 0;
    public  static boolean gameOver;

    private boolean clearAll = false;
    private byte clearCount = 0;

    public static boolean bonusMode2;
    private byte finalTicks = 0;
    private static boolean drawFlag = false;
    private static byte   difficultyLevel    = 2;

    private static int cursorCol;

    private static int cursorRow;

    private Animator inputTimer;
    private int     altHintRow;
    private int     selRow;

    private int     selCol;

    public  static int   score = 0;
    private static int   lastDelta = 0;
    private static int[][] bonusGrid;
    public  static int maxTicks = 0;
    public  static int moveCount = 0;
    public  static int shownScore = 0;

    private byte blockSize   = 8;

    static boolean fireActive    = false;

    // Counts the shown score up towards the real one and ends the stage when no move is left.
    private void updateScoreTarget() {
        if (phase3 != 1 && !active) {
            if (shownScore < score - moveCount) {
                int gap = score - moveCount - shownScore;
                // Large gaps close by a third per call and small ones by 10. Example: a gap of 90
                // adds 30. A gap of 5 adds 10, so the shown score can pass score - moveCount by up
                // to 9.
                int step = gap > 30 ? gap / 3 : 10;
                shownScore += step;
                HudRenderer.setValue(6, shownScore);
            }
            // Setting active makes the guard above skip this whole method from then on.
            if (score >= maxTicks) {
                active = true;
                HudRenderer.setValue(6, maxTicks);
                resetTileTimers(false);
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        bonusGrid[r][c] = 0;
                    }
                }
            }
            // The stage ends only when no match is found, no special of kind 2 remains, every tile
            // is matched and isBusy is false.
            if (!isBusy() && allTilesMatched() && !active && findMatches() == 0 && !hasSpecial(2)) {
                resetTileTimers(true);
                sendMessage(9, 1, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2, 0, 0, 7);
                GameEngine.selectWeapon((short) 5, 0);
                dirtyState = 0;
                phase3 = 1;
                if (GameEngine.isDataLoaded()) GameEngine.playHudMessage(200);
            }
        }
    }

    // Runs the bonus, combo and stage countdowns.
    private void updateTimers(long elapsed) {
        // Caps bonusLevel at 60.
        if (bonusLevel > 60) {
            bonusLevel = 60;
        }
        // Once extra time has been granted below, every later call returns here and all timers
        // stop. Nothing in this method clears the flag.
        if (bonusActive2) {
            return;
        }
        if (!bonusMode) {
            if (bonusTimeMs > 0L) {
                if (!isPaused()) {
                    bonusTimeMs -= elapsed;
                }
            } else {
                // The value -100 keeps bonusPoints2 below the 1000 needed to start the bonus.
                bonusPoints2 = -100;
            }
        }
        if (bonusPoints2 >= 1000) {
            bonusMode = true;
        }
        if (bonusMode) {
            if (comboScore >= 1000) {
                autoPlay = true;
            }
            if (autoPlay) {
                // True while endTime is 100 to 199 ms, so the banner and its two effects are added
                // on every call that lands in that range. endTime is still 0 on the first call
                // because it only grows below.
                if (endTime / 100L == 1L) {
                    sendMessage(9, 3, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2, 0, 0, 5);
                    int bannerHeight = Sprites.slots[1].getFrameHeight(5);
                    Effect upper = new Effect();
                    upper.setup(33, 33, HudRenderer.getSlotX(7), HudRenderer.getSlotY(7) - (bannerHeight >> 1), 0, 1, 0);
                    addEffect(upper);
                    Effect lower = new Effect();
                    lower.setup(33, 33, HudRenderer.getSlotX(7), HudRenderer.getSlotY(7) + 224, 0, 1, 0);
                    addEffect(lower);
                }
                // Auto play lasts 7000 ms of accumulated time, then clears its effects and
                // counters.
                if ((endTime += elapsed) >= 7000L) {
                    removeEffects(33);
                    autoPlay = false;
                    comboScore = 0;
                    elapsedTime = 0L;
                    endTime = 0L;
                }
            } else {
                if (elapsedTime > 0L) {
                    if (!isPaused()) {
                        elapsedTime -= elapsed;
                    }
                } else if (comboScore > 0) {
                    // Once the combo timer is spent, comboScore drains by 20 per call.
                    comboScore -= 20;
                }
                // bonusTimer grows only while comboScore is at or below zero and is not reset
                // otherwise, so the 7000 ms can add up over several stretches.
                if (comboScore <= 0 && (bonusTimer += elapsed) >= 7000L) {
                    bonusTimer = 0L;
                    bonusMode = false;
                    bonusTimeMs = 0L;
                    bonusPoints2 = -100;
                }
            }
        }
        // The stage clock stops while paused or while bit value 4 of flagBits is set.
        if (!isPaused() && (flagBits & 4) == 0) {
            elapsedMs += elapsed;
        }
        int elapsedInt = (int) elapsedMs;
        int seconds = (int) (elapsedMs / 1000L);
        // Bit 0 of flagBits marks the last five seconds
        if ((timeLeft = defaultLimit - seconds) <= 5L && bonusLevel <= 0 && !gameOver) {
            flagBits |= 1;
        } else {
            flagBits &= ~1;
        }
        if (timeLeft <= 0 && allTilesMatched() && !hasStatus(4)) {
            if (bonusLevel > 0) {
                // Extra time: restart the clock and turn pending tiles back to normal ones
                elapsedMs = 0L;
                // timeLeft is zero or less here. Example: timeLeft 0 and bonusLevel 10 make the
                // new limit 11 seconds, counted from the reset clock.
                defaultLimit = timeLeft += bonusLevel + 1;
                bonusLevel = 0;
                levelScale++;
                bonusActive2 = true;
                combo = 0;
                HudRenderer.setValue(1, levelScale);
                for (int r = rows - 1; r >= 0; r--) {
                    for (int c = cols - 1; c >= 0; c--) {
                        // Pending kinds turn back to normal ones: kind 5 becomes 1 and kind 6
                        // becomes 2.
                        if (cellTypes2[r][c] == 5) {
                            cellTypes2[r][c] = 1;
                            cells[r][c].actor.setKind((byte) 1);
                            cells[r][c].actor.setState(0);
                            sendMessage(1, 28, originX + 14 + c * 28, originY + 14 + r * 28, 0, 0, 0);
                        } else if (cellTypes2[r][c] == 6) {
                            cellTypes2[r][c] = 2;
                            cells[r][c].actor.setKind((byte) 2);
                            cells[r][c].actor.setState(0);
                        }
                    }
                }
            } else if (gameOver) {
                boolean clearable = false;
                search:
                for (int r = rows - 1; r >= 0; r--) {
                    for (int c = cols - 1; c >= 0; c--) {
                        if (isClearable(cellTypes2[r][c])) {
                            clearable = true;
                            break search;
                        }
                    }
                }
                if (clearable) {
                    clearCount++;
                    // clearAll is set when the stage first times out. The forced clear then runs
                    // on the fourth call that still finds a clearable tile.
                    if (clearAll && clearCount > 3) {
                        for (int r = 0; r < rows; r++) {
                            // Row masks are zeroed before the cells are cleared.
                            activeMask[r] = 0;
                            buffer2[r] = 0;
                        }
                        for (int r = rows - 1; r >= 0; r--) {
                            for (int c = cols - 1; c >= 0; c--) {
                                if (isClearable(cellTypes2[r][c])) {
                                    clearCell(r, c, cellTypes[r][c], true);
                                }
                            }
                        }
                        refreshBoard(false);
                        clearAll = false;
                        clearCount = 0;
                        HudRenderer.setValue(3, 0);
                        HudRenderer.setValue(4, 0);
                    }
                } else if (allTilesMatched()) {
                    boolean rowHit = false;
                    boolean colHit = false;
                    int[] colLines = new int[cols];
                    int[] rowLines = new int[rows];
                    for (int c = 0; c < cols; c++) {
                        colLines[c] = scanLine(c, 0, 0, 1, cellTypes);
                        colHit |= colLines[c] != 0;
                    }
                    for (int r = 0; r < rows; r++) {
                        rowLines[r] = scanLine(0, r, 1, 0, cellTypes);
                        rowHit |= rowLines[r] != 0;
                    }
                    // Ends the stage only when no row or column line is left and isBusy is false.
                    if (!rowHit && !colHit && !isBusy()) {
                        hideHint();
                        dirtyState = 1;
                        phase3 = 1;
                    }
                }
            } else {
                resetTileTimers(true);
                // Increment then test: the payout below runs only on the call where stepCount goes
                // from 0 to 1. After that stepCount stays at 2.
                if (stepCount <= 1) {
                    stepCount++;
                }
                if (stepCount <= 1) {
                    for (int r = rows - 1; r >= 0; r--) {
                        for (int c = cols - 1; c >= 0; c--) {
                            if (cellTypes2[r][c] == 5 || cellTypes2[r][c] == 6) {
                                if (cellTypes2[r][c] == 5) {
                                    // A kind 5 tile pays 250 and a kind 6 tile pays 500. Both then
                                    // become kind 0.
                                    addScore(250, r, c, 0);
                                } else {
                                    addScore(500, r, c, 0);
                                }
                                cellTypes2[r][c] = 0;
                                cells[r][c].actor.setKind((byte) 0);
                                cells[r][c].actor.setState(0);
                            }
                        }
                    }
                    refreshBoard(false);
                }
                sendMessage(9, 2, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2, 0, 0, 9);
                GameEngine.selectWeapon((short) 5, 0);
                GameEngine.setSoundState((byte) -1, (byte) -1);
                fireActive = true;
                gameOver = true;
                // Keeps the score reached at timeout.
                lastDelta = score;
                clearAll = true;
            }
        }
        if (!bonusActive2) {
            // Remaining stage time in ms. Example: a limit of 60 and 12500 ms elapsed give 47500.
            HudRenderer.setValue(3, defaultLimit * 1000 - elapsedInt);
            // combo counts up by one per call towards bonusLevel, and the HUD shows it times 1000.
            if (combo < bonusLevel) {
                combo++;
            }
        }
        HudRenderer.setValue(4, combo * 1000);
    }

    // Draws the bottom zone, its border lines and, during the bonus, the reward text.
    private void drawBonusZone(Painter painter) {
        int left = originX;
        int lineY = originY + 28 * (cols - 2);
        int right = left + 28 * cols;
        AnimatedSprite frame = Sprites.slots[9];
        // Only the bottom two rows are drawn here, and only cells whose kind is at least 2.
        for (int r = rows - 2; r < rows; r++) {
            for (int c = cols - 1; c >= 0; c--) {
                if (cells[r][c].kind >= 2) {
                    frame.drawFrame(9, originX + c * 28, originY + r * 28, 0);
                }
            }
        }
        if (!bonusMode2) {
            painter.setColor(11629312);
            painter.drawLine(left, lineY - 1, right, lineY - 1);
            painter.setColor(11629312);
            painter.drawLine(left, lineY + 1, right, lineY + 1);
        } else {
            // The reward shown matches what settleRows adds to maxSpeed: 90 when the bottom rows
            // were empty, otherwise 30.
            int reward = 30;
            // flagC parity makes the highlight lines blink.
            if (flagC % 2 == 0) {
                painter.setColor(16235010);
                painter.drawLine(left, lineY - 1, right, lineY - 1);
                painter.setColor(16235010);
                painter.drawLine(left, lineY + 1, right, lineY + 1);
            }
            TextBuffer label = new TextBuffer(100);
            AnimatedSprite banner = Sprites.slots[23];
            int bannerLeft = banner.getFramePoint(8, 0, 0, 0)[0];
            int bannerRight = banner.getFramePoint(8, 0, 0, 1)[0];
            if (drawFlag) {
                TextRenderer.setFont(GameEngine.fonts[0]);
                label.append(TextRenderer.getText(316, null));
                TextRenderer.draw(label, bannerLeft + (bannerRight - bannerLeft) / 2, lineY, 33);
                reward = 90;
            } else {
                TextRenderer.setFont(GameEngine.fonts[0]);
                label.append(TextRenderer.getText(147, null));
                TextRenderer.draw(label, bannerLeft + (bannerRight - bannerLeft) / 2, lineY, 33);
            }
            TextRenderer.setFont(GameEngine.fonts[2]);
            TextBuffer points = new TextBuffer(100);
            points.append("+");
            points.append(Integer.toString(reward));
            points.append(" ");
            points.append(TextRenderer.getText(149, null));
            TextRenderer.draw(points, bannerLeft + (bannerRight - bannerLeft) / 2, lineY + 28, 17);
        }
        painter.setColor(15723217);
        painter.drawLine(left, lineY, right, lineY);
    }

    // Shifts the board up once the rows above the bottom zone are empty and runs the stage timer.
    private void settleRows(long elapsed) {
        int shifted = 0;
        int top;
        boolean flag = true;
        // flag stays true only while rows rows-4 and rows-3, the two above the bottom zone, hold
        // no occupied cell.
        int startR = rows - 4;
        int endR = rows - 2;
        for (int r = startR; r < endR && flag; r++)
            for (int c = 0; c < cols && flag; c++)
                if (cells[r][c].isOccupied())
                    flag = false;
        // The board counts as settled only when every matched cell shows an empty tile state. In
        // mode 2 each such cell must also have no cell flag left.
        boolean settled = true;
        for (int r2 = rows - 1; r2 >= 0 && settled; r2--) {
            for (int c2 = cols - 1; c2 >= 0 && settled; c2--) {
                if (cells[r2][c2].isMatched()) {
                    if (isEmptyTile(cells[r2][c2].actor.getState())) {
                        if (mode == 2 && cellFlags[r2][c2] != 0) settled = false;
                    } else settled = false;
                }
            }
        }
        if (settled && !bonusMode2) {
            drawFlag = true;
            if (inputTimer.sequence == 2) inputTimer.advance();
            // drawFlag is true when the bottom two rows are empty. In that case the board shifts
            // four rows instead of two.
            top = rows - 2;
            outer:
            for (int r = top; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    if (cells[r][c].isOccupied()) {
                        drawFlag = false;
                        break outer;
                    }
            boolean clearZone = true;
            outer2:
            for (int r = startR; r < endR; r++)
                for (int c = 0; c < cols; c++)
                    if (cells[r][c].isOccupied()) {
                        clearZone = false;
                        break outer2;
                    }
            if (drawFlag) difficultyLevel = 4;
            else difficultyLevel = 2;
            // finalTicks holds the shift back for ten calls, and the shift runs on the eleventh.
            // Each waiting call returns before the stage timer below is updated.
            if (clearZone) {
                finalTicks++;
                if (finalTicks <= 10) return;
                resetTileTimers(false);
                finalTicks = 0;
                bonusMode2 = true;
                musicEnabled = false;
                resetLevel();
                GameEngine.selectWeapon((short)10, 0);
                inputTimer.play(Sprites.slots[23], 0, false, true, false);
                for (int r = 0; r < rows / 2; r++)
                    for (int c = 0; c < cols; c++) {
                        cellLayers[r][c] = -1;
                        imageData[r][c] = 0;
                    }
                // Shifts the board up by difficultyLevel rows: row r takes the contents of row r +
                // difficultyLevel, and the last difficultyLevel rows get new pieces. Example: 12
                // rows and a shift of 2 refill rows 10 and 11.
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        if (r < rows - difficultyLevel) {
                            byte cell = cells[r + difficultyLevel][c].kind;
                            cells[r][c].setKind(cell);
                            if (cells[r][c].isOccupied()) {
                                int x = originX + 14 + c * 28 - 14;
                                int y = originY + (r + difficultyLevel) * 28;
                                sendMessage(11, 12, x, y, x, y - 28 * difficultyLevel, cell);
                                cells[r][c].actor.enterState((byte)-1, -1, (byte)0);
                                cellTypes[r][c] = -1;
                                cellKinds[r][c] = -1;
                                cellTypes2[r][c] = 0;
                            } else {
                                byte dir = cells[r][c].actor.getFacing();
                                byte kind = cells[r][c].actor.getKind();
                                int x = originX + 14 + c * 28;
                                int y = originY + 14 + r * 28;
                                if (kind == 1) {
                                    sendMessage(22, 27, x, y, x, y - 28 * difficultyLevel, dir);
                                } else if (kind == 2) {
                                    sendMessage(26, 10, x, y, x, y - 28 * difficultyLevel, dir);
                                    sendMessage(25, 10, x, y, x, y - 28 * difficultyLevel, dir);
                                } else if (kind == 3) {
                                    sendMessage(26, 10, x, y, x, y - 28 * difficultyLevel, dir);
                                    sendMessage(22, 27, x, y, x, y - 28 * difficultyLevel, dir);
                                }
                                sendMessage(12, dir + 13, x, y, x, y - 28 * difficultyLevel, 0);

                                // Rows pushed off the top are saved in cellLayers and imageData
                                // here, before enterState below overwrites this cell with the one
                                // from below.
                                if (difficultyLevel > r) {
                                    cellLayers[r][c] = cells[r][c].actor.getFacing();
                                    imageData[r][c] = cells[r][c].actor.getKind();
                                }

                                byte dir_new = cells[r + difficultyLevel][c].actor.getFacing();
                                int state_new = cells[r + difficultyLevel][c].actor.getState();
                                byte kind_new = cells[r + difficultyLevel][c].actor.getKind();
                                cells[r][c].actor.enterState(dir_new, state_new, kind_new);

                                cellTypes[r][c] = dir_new;
                                cellKinds[r][c] = (byte)state_new;
                                cellTypes2[r][c] = kind_new;

                                int x_start_new = originX + 14 + c * 28;
                                int y_start_new = originY + 14 + (r + difficultyLevel) * 28;
                                if (kind_new == 1) {
                                    sendMessage(22, 27, x_start_new, y_start_new, x_start_new, y_start_new - 28 * difficultyLevel, dir_new);
                                } else if (kind_new == 2) {
                                    sendMessage(26, 10, x_start_new, y_start_new, x_start_new, y_start_new - 28 * difficultyLevel, dir_new);
                                    sendMessage(25, 10, x_start_new, y_start_new, x_start_new, y_start_new - 28 * difficultyLevel, dir_new);
                                } else if (kind_new == 3) {
                                    sendMessage(26, 10, x_start_new, y_start_new, x_start_new, y_start_new - 28 * difficultyLevel, dir_new);
                                    sendMessage(22, 27, x_start_new, y_start_new, x_start_new, y_start_new - 28 * difficultyLevel, dir_new);
                                }
                                sendMessage(12, dir_new + 13, x_start_new, y_start_new, x_start_new, y_start_new - 28 * difficultyLevel, 0);

                            }
                        } else {
                            // Runs once per shift, on the first refilled cell. The added maxSpeed
                            // is seconds of stage time, because minSpeed is maxSpeed minus elapsed
                            // seconds. The 90 or 30 matches the reward text drawn in
                            // drawBonusZone.
                            if (++shifted == 1) {
                                if (drawFlag) {
                                    maxSpeed += 90;
                                    bonus += 2;
                                } else {
                                    maxSpeed += 30;
                                    bonus += 1;
                                }
                                setPhase((byte)0);
                                selCol = -1;
                                selRow = -1;
                                if (altHintRow > 3)
                                    altHintRow -= difficultyLevel;
                                // Difficulty rises only when bonus lands exactly on a multiple of
                                // blockSize. Example with 8: going from 6 to 8 raises it, going
                                // from 7 to 9 does not.
                                if (bonus % blockSize == 0)
                                    difficulty++;
                            }
                            byte NEWKIND = pickPiece();
                            int x = originX + 14 + c * 28 - 14;
                            int y = originY + (r + difficultyLevel) * 28;
                            if (NEWKIND == 18) {
                                sendMessage(11, 24, x, y, x, y - 28 * difficultyLevel, 10);
                            } else if (NEWKIND == 16) {
                                sendMessage(11, 24, x, y, x, y - 28 * difficultyLevel, 0 + bonusKind);
                            } else {
                                sendMessage(11, 12, x, y, x, y - 28 * difficultyLevel, NEWKIND);
                            }
                            cells[r][c].setKind(NEWKIND);

                            cellTypes[r][c] = -1;
                            cellKinds[r][c] = -1;
                            cellTypes2[r][c] = 0;
                            cells[r][c].actor.enterState((byte)-1, -1, (byte)0);
                            if (r > 0) {
                                if (cells[r - 1][c].isMatched()) {
                                    x = originX + c * 28;
                                    y = originY + (r + difficultyLevel) * 28;
                                    sendMessage(27, 12, x, y, x, y - 28 * difficultyLevel, 19);
                                }
                            }
                        }
                    }
                }
                // When the refilled board has no match, cell [0][3] is forced to state 7, kind 4,
                // so the board needs at least four columns.
                if (findMatches() == 0) {
                    cells[0][3].actor.enterState((byte)7, 0, (byte)4);
                    cellTypes[0][3] = -1;
                    cellKinds[0][3] = -1;
                    cellTypes2[0][3] = 0;
                }
                saveTileStates();
                findMatches();
            }
        }

        // Nothing here sets frozen back to false. Only the held key below toggles it, once per
        // call while the key is held.
        if (flag || drawFlag || bonusMode2 || (flagBits & 4) != 0) frozen = true;
        if (GameEngine.waitForInput && GameCanvas.isHeld(16384)) frozen = !frozen;
        if (!frozen) {
            // currentTime is in milliseconds and minSpeed is in whole seconds left. Example:
            // maxSpeed 90 and currentTime 45500 give minSpeed 45 and a HUD value of 44500 ms.
            currentTime = (int)(currentTime + elapsed);
            minSpeed = maxSpeed - (currentTime / 1000);
            if (minSpeed <= 0 && allTilesMatched()) {
                if (phase3 != 1) {
                    this.timeoutTicks++;
                    // Waits twenty calls after time runs out before ending the stage. Each waiting
                    // call skips the HUD update.
                    if (this.timeoutTicks <= 20) return;
                    sendMessage(9, 1, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2 + 56, 0, 0, 10);
                    GameEngine.selectWeapon((short)5, 0);
                    this.timeoutTicks = 0;
                    hideHint();
                    dirtyState = 1;
                    phase3 = 1;
                    setPhase((byte)0);
                    selCol = -1;
                    selRow = -1;
                    resetTileTimers(false);
                    if (GameEngine.isDataLoaded()) GameEngine.playHudMessage(200);
                }
            }
            HudRenderer.setValue(3, maxSpeed * 1000 - currentTime);
        }
    }

    private void drawDangerLine() {
        AnimatedSprite danger = Sprites.slots[23];
        if (!bonusMode2) {
            danger.drawFrame(8, 0, 0, 0);
        } else {
            // flagC parity shifts the frame by one pixel each way.
            int scrollX = (flagC % 2 == 0) ? 1 : -1;
            danger.drawFrame(8, 0, scrollX, 0);
            Level level = this;
            level.backgroundLayer.play(Sprites.slots[25], 1, false, true, false);
            level.backgroundLayer.setPosition(0, level.originY + level.rows * 28);
            level.backgroundLayer.setPosition(GameEngine.SCREEN_WIDTH, level.originY + level.rows * 28);
            level.backgroundLayer.advance();
        }
    }

    private void refreshCursor() {
        AnimatedSprite cursor = Sprites.slots[23];
        cursor.drawFrame(0, 0, 0, 0);
        if (bonusMode2) {
            inputTimer.play(Sprites.slots[23], 0, false, true, false);
            inputTimer.setPosition(0, 0);
            inputTimer.advance();
        } else {
            cursor.drawFrame(5, 0, 0, 0);
        }
    }

    private void drawBanner() {
        int x = originX + cursorCol * 28 + cursorRow + 14;
        inputTimer.setPosition(x, originY);
    }

}
