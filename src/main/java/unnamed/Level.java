package unnamed;

/**
 * Game board and end-of-round bookkeeping. Much of the state is static, so every instance shares
 * the board arrays, score, mode and bonus counters.
 * Holds the board state plus the shuffle sequence and bonus countdown driven by tickSequences.
 * Most of the state is static and shared.
 * Board state is held as per-row int bitmasks plus arrays indexed [row][col]. Java uses only the
 * low 5 bits of a shift count, so 1 << col is distinct only for col below 32, and a wider board
 * would alias columns.
 * Board state is kept in parallel arrays indexed [row][col]: cellTypes holds the tile type, with
 * -1 for an empty cell, and actorStates, cellSpecials and actorFlags hold further per-cell values.
 * Many fields are static, so their values carry over between instances.
 * Most fields are static, so they are shared by every Level object.
 */
public final class Level
{
    public static boolean resumingSaved = false;
    /**
     * A mode of -1 matches none of the M_ constants, so initStage resets no mode-specific fields
     * until setGameMode has run.
     */
    public static byte mode = -1;
    public static final byte M_CLASSIC       = 0x00;
    public static final byte M_TIME          = 0x01;
    public static final byte M_LINES         = 0x02;
    public static final byte M_LIMITED_MOVES = 0x03;

    private byte backdropSlot;
    private byte backdropFrame;
    private Animator backgroundLayer;
    private Animator overlay;
    /**
     * Top-left of the board in pixels; handlePress measures cells from here.
     */
    static int originX = 0, originY = 0;
    private int[] sessionStats = new int[17];

    public static BoardCell[][] cells;

    private byte[][] cellTypes;
    private byte[][] settledTypes;
    private int[][] actorFlags;
    /**
     * Bit col of resolveMask[row] is set when that cell is chosen to resolve, and scoreGroups scores
     * only cells with this bit set.
     */
    private int[] resolveMask;
    /**
     * Slot 3 holds the cell state: -11 waiting, 0 resolved, -9 covered by another cell's group,
     * and -12 or -13 in applyForcedMoves. scoreGroups also writes run offsets there. Slot 4 holds
     * a direction code.
     */
    private byte[][][] cellInfo;
    /**
     * A nonzero mark keeps applyForcedMoves from resetting that cell's animator to state 0.
     */
    private byte[][] marks;
    /**
     * One int per row, with bit col set for a matched cell.
     * Bit col of activeMask[row] marks the cell as active, and every scan here ignores inactive
     * cells.
     */
    private int[] activeMask;
    private byte[][] actorStates;
    private static byte[][] cellSpecials;
    public static int[][] cellFlags;
    private static byte[][] queuedColours;
    private static byte[][] queuedSpecials;

    private int rows = 0, cols = 0;
    /**
     * Per row, the bits of cells already revealed in the current findMatches call.
     */
    private int[] revealedMask;
    private byte[] colourWeights;
    private byte[] drawTable;
    /**
     * Bag of tile types drawn during the refill. bagSize is the index of the top slot still in play.
     */
    private byte[] shuffleBag;
    private int drawCursor = 0;
    private int bagSize = 0;
    /**
     * Pairs of tile type and cellSpecials flag.
     */
    private byte[] specialPairs;
    public static int phase;
    private int previousState;
    /**
     * Step of the sequence tickSequences runs, shared by modes 0 and 1.
     */
    private static int sequenceStep = 0;
    private long elapsedMillis = 0;
    private long stepTime = 0;
    private int endState = -1;
    private int resultsDelay = 0;
    public static byte startStep;

    public static int loadStep = 0;
    private int endReason = -1;
    public static byte frameTicks = 0;
    public static byte flagBits = 0;

    private int dropCounter;
    private int refillsSinceBonus = 0;
    private int refillsPerBonus = 0;

    private static int levelScale = 1;
    private static int lastBonus = 0;
    public static int combo = 0;

    public static int levelNumber = 0;
    private static boolean active = false;
    private static boolean extraTimeActive = false;
    private static int bonusStep = 1;
    private static int sevenCount = 0;

    private Actor selectedActor = null;
    private Actor targetActor = null;
    private boolean animating = false;
    private byte swapState = -1;
    private byte busyTicks = 0;
    private int frameCounter = 0;
    private long comboTimer;
    private int bonusCount;
    private long elapsedMs;

    private boolean forceDirect = false;
    private int     timeoutTicks = 0;
    private static boolean beforeFirstShift = true;
    private int difficulty = 1;
    public static int bonus = 0;
    private static int bestChain = 0;
    private int bonusPieceCount = 0;
    private static byte bonusKind = 0;
    private static int shieldCount = 0;
    private static int bigMoves = 0;
    private static int lineBonus = 0;
    private static int linesTimeMs = 0;
    private static int linesCleared;
    public static int linesTimeLimit = 90;
    private static int linesSecondsLeft;
    private boolean frozen = false;
    private static long bonusTimeMs;
    public static int streakBonus;
    private static long elapsedTime;
    public static int comboScore;
    public static boolean bonusMode;
    private static long bonusTimer = 0;
    public static boolean autoPlay;
    private static long endTime;
    private static int defaultLimit = 60, secondsLeft;
    public static int bonusLevel;
    private int stepCount = 0;
    public static boolean gameOver;
    private boolean clearAll = false;
    private byte clearCount = 0;
    public static boolean boardShifting;
    private byte finalTicks = 0;
    private static boolean bottomRowsEmpty = false;
    private static byte shiftRows = 2;
    private static boolean fullRedraw, cascadePending, finished;
    private static int boostLevel;
    private static int bonusScore;
    private int comboStep;
    private int boostCol;
    private int boostRow;
    private boolean boostPending;
    private static int markerCol;
    private static int markerRow;
    private static int markerOffset;
    // Mode 3 slides the special-7 marker with this animator; mode 2 plays sprite 23's board-shift
    // sequence on it while the board shifts.
    private Animator markerAnimator;
    private long idleTime;
    private byte eventFlags;
    private int waveDiagonal;
    private int cursorRow, cursorCol;
    private int anchorRow, anchorCol;
    private int cursorDx;
    private int cursorDy;
    private byte moveStep;
    private byte cursorMove;
    private int animStage;
    private int selRow, selCol;
    private boolean cancelled;
    private GameLevel menuScreen;

    public static int score = 0;
    private static int lastDelta = 0;
    private int lastSettleScore = 0;
    private static int[][] pendingPoints;
    private int aliveTime = 0;
    private int cascadeStep = 0;
    private static int bestMoves = 0;
    private static int bestScore = 0;
    public static int targetScore = 0;
    public static int levelStartScore = 0;
    public  static int shownScore = 0;
    private int confirmAction = -1;
    private int fadeLevel = 0;
    private long hintTimer = 0;
    private int[] moveList;
    private boolean hintShown = false;

    private static final int[] mainMenuCodes = {28, 20, 31, 24, 26};
    private final int[] languageCodes = {307, 308, 309, 310, 311};
    private final int[] optionCodes = {35, 34, 36};

    private int mainMenuIndex = 0;
    private int optionIndex = 0;
    private int languageIndex = 0;
    static boolean resumeRequested = false;

    private static boolean showLevelText = false;
    private int[] bitSet = new int[8];
    private static boolean[] colourInUse;
    private static byte[] usedColours = null;
    private static byte[] colourShares = null;
    private static int[] changedIndices;
    private static int changedIndex;
    /**
     * pickPiece relies on the order of these tables, one per difficulty (the fourth also serves any
     * other value). Each one ends with 16, and piecesDifficulty3 and piecesDifficulty4 hold 18
     * second to last, so shortening the random range by one or two leaves those pieces out.
     */
    private int[] piecesDifficulty1 = {2, 2, 3, 3, 6, 7, 16};

    private int[] piecesDifficulty2 = {2, 3, 3, 9, 4, 18, 16};
    private int[] piecesDifficulty3 = {3, 3, 4, 5, 12, 13, 17, 18, 16};
    private int[] piecesDifficulty4 = {4, 4, 5, 5, 15, 17, 18, 16};
    private byte bonusPerDifficulty  = 8;
    private short[][] chainPath = new short[40][3];
    private int chainRow = 0, chainCol = 0, chainEndRow = 0, chainEndCol;
    public static boolean chainFound = false;
    public static boolean bonusSeen  = false;
    private static int chainLength = 0;
    private static long countedTiles = 0L;
    public static boolean bonusActive = false;
    private int lastComboShown = -1;
    static boolean fireActive = false;
    public static boolean isReady = false;
    private Image currentLabel;
    private short[] wrappedLines;
    private static boolean textScrolls = false;
    private static int scrollOffset = 0;
    private int currentProgress = 0;
    private int targetProgress = 0;
    private static float alpha = 0f;
    // Sentinel head of the effect list; its linkNext is the first item.
    private static Effect effectList;
    private boolean saved = false;

    public Level()
    {
        // changeState(1) runs before the three Animator fields exist, so state 1 setup must not
        // use them. In update, state 1 does nothing.
        currentLabel = new Image("");
        changeState(1);
        overlay = new Animator();
        markerAnimator = new Animator();
        backgroundLayer = new Animator();
    }

    /**
     * GameEngine.setMode receives the new mode before Level.mode is overwritten.
     */
    public static void setGameMode(byte mode, boolean on)
    {
        GameEngine.setMode(mode);
        resumingSaved = on;
        Level.mode = mode;
    }

    public final void resetToStart()
    {
        // endReason is cleared before entering state 2, where update calls runStep every tick.
        endReason = -1;
        changeState(2);
    }

    /**
     * This resets shared state, then only the block of the current mode, then picks a random start
     * cell. cells, rows and cols must already be set. The result is always true.
     */
    private boolean initStage()
    {
        countedTiles = 0;
        clearInts(sessionStats);

        endState = -1;
        resultsDelay                   = 40;
        score                  = 0;
        lastSettleScore              = score;
        pendingPoints = new int[rows][cols];
        shownScore           = 0;
        frameTicks               = 0;
        busyTicks                = 0;
        flagBits              = 0;
        aliveTime              = 0;
        cascadeStep              = 0;
        bestMoves               = 0;
        bestScore               = 0;
        comboTimer               = 0;
        bonusCount               = 0;
        active                = false;
        gameOver                = false;
        finished                  = false;
        fullRedraw                  = false;
        cascadePending              = false;
        boardShifting              = false;
        isReady                 = false;
        lastComboShown             = -1;
        if(mode== M_CLASSIC)
        {
            levelNumber                = 1;
            sequenceStep               = 0;
            sevenCount                = 0;
            stepTime             = 0;
            levelStartScore                = 0;
            // With levelNumber fixed at 1, this gives 1750 + 750 = 2500.
            targetScore               = 1750 + levelNumber * 750;
            HudRenderer.setValue(6, 0);
        }
        if (mode == M_TIME)
        {
            refillsSinceBonus = 0;
            // The target for time mode is redrawn on every stage start.
            refillsPerBonus = randomRange(6, 20);

            bonusLevel           = 0;
            defaultLimit           = 60;
            secondsLeft              = 60;
            resultsDelay                  = 40;
            elapsedMs                  = 0;
            bonusTimeMs                = 0;
            streakBonus               = -100;
            bonusMode                = false;
            elapsedTime                 = 0;
            comboScore              = 0;
            bonusTimer              = 0;
            autoPlay                 = false;
            endTime               = 0;
            levelScale            = 1;
            lastBonus              = 0;
            combo                = 0;
            stepCount              = 0;
            extraTimeActive               = false;
            sequenceStep                = 0;
            clearAll               = false;
            bonusStep               = 1;
            HudRenderer.setValue(1, levelScale);
        }
        if (mode == M_LINES)
        {
            bonus                = 0;
            bestChain              = 0;
            lineBonus                 = 0;
            linesTimeMs             = 0;
            linesCleared             = 0;
            linesTimeLimit               = 90;
            linesSecondsLeft              = 0;
            bonus                = 0;
            bonusPieceCount             = 0;
            bigMoves               = 0;
            frozen                 = false;
            HudRenderer.setValue(6, 0);
        }
        if(mode==M_LIMITED_MOVES)
        {
            markerCol             = -1;
            markerRow             = -1;
            markerOffset             =  0;
            bonusScore              =  0;
            comboStep             =  0;
            boostCol                 =  0;
            boostRow                 =  0;
            boostPending                   =  false;
            boostLevel              =  0;
            sequenceStep                 =  0;
        }
        // pick a random starting cell that is free and holds a piece
        do
        {
            // The column lands in cols/2 up to cols/2 + cols/2 - 2; with cols = 12 that is 6 to
            // 10. The divisor cols/2 - 1 must be positive, so cols needs to be at least 4.
            cursorCol = cols / 2 + Math.abs(GameEngine.random.nextInt()) % (cols / 2 - 1);
            // The row lands in rows/4 up to rows/4 + rows/2 - 2; with rows = 12 that is 3 to 7.
            // The divisor rows/2 - 1 also needs rows of at least 4.
            cursorRow = rows / 4 +
                    Math.abs(GameEngine.random.nextInt()) % (rows / 2 - 1);
        }
        while (cells[cursorRow][cursorCol].isOccupied() || cells[cursorRow][cursorCol].actor.getColor() == -1);
        cursorMove             = 0;
        setCursorMove((byte) 0);
        selRow             = -1;
        selCol             = -1;
        dropCounter            = 0;
        hintTimer           = 0;
        hintShown              = false;
        animating       = false;
        cancelled       = false;
        idleTime                 = 0;
        waveDiagonal              = 0;
        eventFlags          = 0;
        // The effect object is reused across stages, and only its linkNext is cleared each time.
        if(effectList==null) effectList = new Effect();
        effectList.linkNext = null;
        return true;
    }

    private void exitGame(boolean copyStat)
    {
        // Only lines mode clears these values on exit.
        if(mode==M_LINES)
        {
            difficulty = 0;
            beforeFirstShift = true;
            bonus = 0;
            bestChain = 0;
            bigMoves = 0;
            bonus = 0;
            bonusPieceCount = 0;
        }
        alpha = 0;
        resetToStart();
        // startXp is only copied when the caller asks for it.
        if(copyStat) GameEngine.startXp = GameEngine.stats[13];
        resumingSaved = false;
        loadStep = 0;
        // runStep is called right away rather than on the next update, so the first step of state
        // 2 happens in this call.
        runStep();
    }

    public final void resumeFromPause() {
        // Only state 4 is changed here; pausing from any other state has no effect.
        if (phase == 4) changeState(5);
    }

    public final boolean isSaved()
    {
        return saved;
    }

    public final void setSaved(boolean on)
    {
        saved = on;
    }

    public final void update(long delta)
    {
        frameCounter++;
        // Masking to 28 bits keeps the counter non-negative, so the frameCounter % n test in
        // difficulty step 3 never sees a negative value. It wraps to 0 after 268435455.
        frameCounter &= 0xfffffff;
        // idle for more than 30 seconds
        if(idleTime> 30000)
        {
            // Bit 2 is raised once per 30-second stretch because idleTime is cleared with it.
            eventFlags |= 2;
            idleTime = 0;
        }
        switch (phase)
        {
        case 1:
            break;

        case 2:
            runStep();
            break;

        case 3:
        {
            updateItems(false);
            tickCells();
            checkFinishedCells();

            switch (startStep)
            {
            case 1:
            {
                int found = 0;
                for (int row = 0; row < rows; row++)
                    for (int col = 0; col < cols; col++)
                    {
                        Actor piece;
                        if (isOpenTile(cells[row][col].value)
                            && (piece = cells[row][col].actor).getColor() != -1
                            && piece.getState() != 0)
                        {
                            found = 1;
                            // Pushing both indices to their limits ends both loops at the first
                            // matching cell.
                            row = rows;
                            col = cols;
                        }
                    }
                if (found != 0)
                {
                    dropCounter++;
                    int rowIdx;
                    // Every third tick one row is armed, starting at the bottom. With rows = 10,
                    // dropCounter 3 arms row 9 and 6 arms row 8. Once dropCounter / 3 exceeds
                    // rows, rowIdx is negative and nothing is armed.
                    if (dropCounter % 3 == 0
                        && (rowIdx = rows-dropCounter / 3) >= 0)
                    {

                        for (int col = 0; col < cols; col++)
                        {
                            if (isOpenTile(cells[rowIdx][col].value)
                                && cells[rowIdx][col].actor.getState() == -1)
                            {
                                // Only open cells whose actor is in state -1 are switched to
                                // 7. Actors already in another state keep it.
                                cells[rowIdx][col].actor.setState(7);
                            }
                        }
                    }
                    if (mode == M_TIME)
                    {
                        // The HUD value is dropCounter * 2000; a dropCounter of 6 gives 12000.
                        // This returns from update at once, skipping the outer break.
                        HudRenderer.setValue(3, (dropCounter << 1) * 1000);
                        return;
                    }
                    if (mode == M_LINES)
                    {
                        // In lines mode the value is dropCounter * 3000; a dropCounter of 6 gives
                        // 18000.
                        HudRenderer.setValue(3, dropCounter*3 * 1000);
                        return;
                    }
                    break;
                }
                dropCounter = 0;
                // While the achievement is locked, each tick adds 1000 to the phase value. The cap
                // is 60000 in time mode and 90000 in lines mode. Only when the cap is reached, or
                // in any other mode, is the achievement unlocked and startStep moved to 4.
                if(GameEngine.isAchievementLocked(mode))
                {
                    int timeLeft;
                    if (mode == Level.M_TIME &&
                        (timeLeft = HudRenderer.getTimerValue()) < 60000)
                    {
                        timeLeft += 1000;
                        HudRenderer.setValue(3, timeLeft);
                        break;
                    }
                    int linesTimeLeft;
                    if (mode == Level.M_LINES&&
                            (linesTimeLeft = HudRenderer.getTimerValue()) < 90000)
                    {
                        linesTimeLeft += 1000;
                        HudRenderer.setValue(3, linesTimeLeft);
                        break;
                    }
                    GameEngine.unlockAchievement(mode);
                    setStartStep((byte) 4);
                    removeItemsOfType(31);
                    break;
                }

                switch (mode)
                {
                case M_TIME:
                    dropCounter = 0;
                    int timeLeft;
                    // At the cap the unchanged value is written back and startStep becomes 2. Below
                    // it the value grows by 1000 per tick.
                    if ((timeLeft = HudRenderer.getTimerValue()) < 60000)
                        timeLeft += 1000;
                    else
                        setStartStep((byte) 2);
                    HudRenderer.setValue(3, timeLeft);
                    break;

                case M_LINES:
                    int linesTimeLeft;
                    if ((linesTimeLeft = HudRenderer.getTimerValue()) < 90000)
                        linesTimeLeft += 1000;
                    else
                        setStartStep((byte) 2);
                    HudRenderer.setValue(3, linesTimeLeft);
                    break;

                case M_CLASSIC:
                    setStartStep((byte) 5);
                    break;
                }

                // This runs after the mode switch above, which has no case for limited moves, so
                // that mode reaches its next step only here.
                if (mode == M_LIMITED_MOVES)
                {
                    placeRandomTile(true);
                    updateMarker(true);
                    setStartStep((byte) 5);
                }
                break;
            }

            case 2:
                if (isReady)
                    setStartStep((byte) 5);
                break;

            case 3:
                // Acts once every 10 + offset frames; with an offset of 0 that is every 10th
                // frame. The sum must not be 0.
                if (frameCounter % (10 + Effect.getYOffset(13)) == 0)
                {
                    if (resumingSaved)
                    {
                        // When resuming a saved game, limited-moves mode stays in this step. The
                        // other three modes go to 5 and leave update.
                        if (mode != M_TIME && mode != M_CLASSIC && mode != M_LINES)
                            break;

                        setStartStep((byte) 5);
                        return;
                    }
                    // When not resuming, time and lines go to 2 and classic goes to 5. Limited
                    // moves is left unchanged.
                    if (mode == M_TIME || mode == M_LINES)
                        setStartStep((byte) 2);

                    if (mode == M_CLASSIC) setStartStep((byte) 5);
                }
                break;

            case 4:
                // This mask is tested first, so when both masks are held it wins over the second.
                if (GameCanvas.justPressed(4144))
                {
                    changeState(16);
                    break;
                }
                if (GameCanvas.justPressed(8912960))
                {
                    if (mode == M_TIME || mode == M_LINES)
                    {
                        if (mode == M_TIME)
                        {
                            // The last argument, 60 here and 90 for lines, equals the mode's cap
                            // above divided by 1000. Time then goes to startStep 2 while lines goes
                            // to 3.
                            sendMessage(31, 1, GameEngine.SCREEN_WIDTH / 2,
                                        GameEngine.SCREEN_HEIGHT / 2 + 56, 0, 0, 60);
                            setStartStep((byte) 2);
                            break;
                        }
                        if (mode == M_LINES)
                        {
                            sendMessage(31, 1, GameEngine.SCREEN_WIDTH / 2,
                                        GameEngine.SCREEN_HEIGHT / 2 + 56, 0, 0, 90);
                            setStartStep((byte) 3);
                            break;
                        }
                    }
                    else
                    {
                        if (mode == M_LIMITED_MOVES)
                        {
                            placeRandomTile(true);
                            updateMarker(true);
                        }
                        setStartStep((byte) 5);
                    }
                }
                break;

            case 5:
            {
                saveState(GameEngine.getMode() + 2,
                                          GameEngine.flatten(cellSpecials));
                // The state changes before the cursor's actor is set to 2. The cursor cell is
                // touched only when both cursorRow and cursorCol are set.
                changeState(4);
                if (cursorRow != -1 && cursorCol != -1)
                {
                    cells[cursorRow][cursorCol].actor.setState(2);
                    selCol = -1;
                    selRow = -1;
                    setCursorMove((byte) 0);
                }
                break;
            }
            }
            break;
        }

        case 4:
            updatePlay(delta);
            break;

        case 5:
            overlay.advance();
            if (GameCanvas.justPressed(32770))
            {
                mainMenuIndex = (mainMenuIndex + 1) % mainMenuCodes.length;
                break;
            }
            if (GameCanvas.justPressed(513))
            {
                // Adding the length before subtracting keeps the index non-negative. With 5
                // entries, 0 wraps to 4.
                mainMenuIndex = ((mainMenuIndex + mainMenuCodes.length) - 1) % mainMenuCodes.length;
                break;
            }
            if (GameCanvas.justPressed(4112) ||
                GameCanvas.justPressed(32))
            {
                if (mainMenuCodes[mainMenuIndex] == 28)
                {
                    changeState(4);
                    break;
                }
                if (mainMenuCodes[mainMenuIndex] == 20)
                {
                    // confirmAction decides what state 12 does on confirm: 1 leaves the game and 2
                    // restarts through reset(false).
                    confirmAction = 1;
                    changeState(12);
                    break;
                }
                if (mainMenuCodes[mainMenuIndex] == 24)
                {
                    changeState(14);
                    break;
                }
                if (mainMenuCodes[mainMenuIndex] == 26)
                {
                    changeState(16);
                    break;
                }
                if (mainMenuCodes[mainMenuIndex] == 31)
                {
                    confirmAction = 2;
                    changeState(12);
                    break;
                }
            }
            else
            {
                if (GameCanvas.justPressed(8912960))
                {
                    changeState(4);
                    break;
                }
            }
            break;

        case 8:
            break;

        case 9:
        {
            if (changedIndices != null)
            {
                if (textScrolls)
                {
                    if (GameCanvas.justPressed(32770))
                    {
                        scrollOffset++;
                    }
                    if (GameCanvas.justPressed(513))
                    {
                        scrollOffset--;
                    }
                }
                // Each press moves to the next changed index. Once the last one is reached, the
                // next press moves on to state 10. scrollOffset has no bounds here.
                if (GameCanvas.justPressed(4144)
                    && changedIndex < changedIndices.length - 1)
                {
                    changedIndex++;
                    break;
                }
                if (GameCanvas.justPressed(4144))
                {
                    changeState(10);
                }
            }
            break;
        }

        case 10:
        {
            elapsedMillis += delta;
            // Integer division means the toggle happens only after at least 4000 ms have built up.
            if (elapsedMillis / 1000L > 3L)
            {
                elapsedMillis = 0;
                if (showLevelText)
                {
                    showLevelText = false;
                }
                else
                {
                    showLevelText = true;
                }
            }

            int found = 0;
            // Each step is the gap scaled by delta / 3000. A gap of 300 with delta 50 gives a step
            // of 5, so covering it takes 60 frames, about 3000 ms. The product is long arithmetic
            // before the float division.
            float step = ((targetProgress
                                 - currentProgress) * delta / 3000f);
            if (currentProgress + alpha < targetProgress)
            {
                alpha += step;
                found = 1;
            }
            if (fadeLevel < 0)
            {
                fadeLevel = fadeLevel;
                if (fadeLevel >= 0)
                {
                    fadeLevel = 0;
                    GameEngine.setSoftKeys((byte) 1, (byte) -1);
                }
            }
            // Input is read only after alpha has caught up with targetProgress. Confirm also needs
            // fadeLevel to be exactly 0.
            if (found == 0)
            {
                if (fadeLevel == 0 && GameCanvas.justPressed(4144))
                {
                    // The flag is set before reset(true), so reset and the state switch can see
                    // it.
                    resumeRequested = true;
                    reset(true);
                    GameEngine.setState(6);
                }
                else
                {
                    if (GameCanvas.justPressed(8912960))
                    {
                        exitGame(true);
                    }
                }
            }
            break;
        }

        case 11:
            if (GameCanvas.justPressed(4144))
            {
                changeState(4);
            }
            break;

        case 12:
        {
            switch (confirmAction)
            {
            case 1:
                if (GameCanvas.justPressed(4144))
                {
                    exitGame(false);
                }
                else if (GameCanvas.justPressed(8912960))
                {
                    changeState(5);
                }
                break;

            case 2:
                if (GameCanvas.justPressed(4144))
                {
                    // The scene is set to 0 before reset(false) and the state change.
                    Entity.currentScene = 0;
                    reset(false);
                    GameEngine.setState(6);
                    break;
                }
                if (GameCanvas.justPressed(8912960))
                {
                    changeState(5);
                }
                break;
            }
            break;
        }

        case 14:
            overlay.advance();
            if (GameCanvas.justPressed(32770))
            {
                optionIndex = (optionIndex + 1) % optionCodes.length;
                break;
            }
            if (GameCanvas.justPressed(513))
            {
                optionIndex = ((optionIndex + optionCodes.length
                                   - 1) % optionCodes.length);
                break;
            }
            if (GameCanvas.justPressed(4112) ||
                GameCanvas.justPressed(32))
            {
                if (optionCodes[optionIndex] == 35)
                {
                    GameEngine.setSoundEnabled(!GameEngine.isSoundEnabled());
                    // The check reads the value after the toggle, so a sound plays only
                    // when sound has just been turned on.
                    if (GameEngine.isSoundEnabled())
                        GameEngine.playSound((short) 0, 1);
                    else
                        GameEngine.stopSound();
                }
                if (optionCodes[optionIndex] == 34)
                {
                    GameEngine.setVibrationEnabled(!GameEngine.isVibrationEnabled());
                    if (GameEngine.isVibrationEnabled())
                        GameEngine.vibrate(100);
                }
                if (optionCodes[optionIndex] == 36)
                {
                    changeState(20);
                }
            }
            else
            {
                if (GameCanvas.justPressed(8912960))
                {
                    changeState(5);
                    break;
                }
            }
            break;

        case 16:
            updateItems(true);
            tick(delta);
            break;

        case 20:
            overlay.advance();
            if (GameCanvas.justPressed(32770))
            {
                languageIndex = (languageIndex + 1) % languageCodes.length;
                break;
            }
            if (GameCanvas.justPressed(513))
            {
                languageIndex = ((languageIndex + languageCodes.length
                    - 1) % languageCodes.length);
                break;
            }
            if (GameCanvas.justPressed(4112) ||
                GameCanvas.justPressed(32))
            {
                // The assignment stores the icon index in GameEngine.language, and that same
                // value is passed to both calls.
                Draw.selectLanguage(GameEngine.language = languageIndex);
                GameEngine.saveLanguage(GameEngine.language);
                break;
            }
            else
            {
                if (GameCanvas.justPressed(8912960))
                {
                    changeState(14);
                    break;
                }
            }
            break;
        }
    }


    // Performs one step of the staged level loading; loadStep selects the step.
    private void runStep()
    {
        switch (loadStep)
        {
            case 0:
                short resId = DataSource.modeFiles[mode << 1 | 1];
                try
                {
                    DataReader reader;
                    // A mode has two resources. The odd offset holds the origin, and the even one,
                    // read in step 1, holds the tagged records; mode 2 uses modeFiles[5] here and
                    // modeFiles[4] there. A failed read leaves originX and originY at their
                    // previous values.
                    originX = (reader = new DataReader(resId)).readShort();
                    originY = reader.readShort();
                }
                catch (Exception ex)
                {
                }
                // The board is always 8 by 8, whatever the resources hold. queuedColours and
                // queuedSpecials get half the rows, 4.
                this.rows = 8;
                this.cols = 8;
                cells = new BoardCell[this.rows][this.cols];
                this.cellTypes = new byte[this.rows][this.cols];
                this.actorFlags = new int[this.rows][this.cols];
                this.resolveMask = new int[this.rows];
                this.cellInfo = new byte[this.rows][this.cols][5];
                this.marks = new byte[this.rows][this.cols];
                this.actorStates = new byte[this.rows][this.cols];
                cellSpecials = new byte[this.rows][this.cols];
                this.settledTypes = new byte[this.rows][this.cols];
                cellFlags = new int[this.rows][this.cols];
                queuedColours = new byte[this.rows / 2][this.cols];
                queuedSpecials = new byte[this.rows / 2][this.cols];
                this.activeMask = new int[this.rows];
                this.revealedMask = new int[this.rows];
                for (int row = 0; row < this.rows; row++)
                {
                    for (int col = 0; col < this.cols; col++)
                    {
                        this.cellTypes[row][col] = -1;
                    }
                    this.activeMask[row] = 0;
                }
                for (int row = 0; row < this.rows / 2; row++)
                {
                    for (int col = 0; col < this.cols; col++)
                    {
                        queuedColours[row][col] = -1;
                        queuedSpecials[row][col] = 0;
                    }
                }
                for (int row = 0; row < this.rows; row++)
                {
                    for (int col = 0; col < this.cols; col++)
                    {
                        // Neighbouring cells alternate layer 0 and 1 like a checkerboard: (0,0) is
                        // 0 and (0,1) is 1.
                        byte parity = (byte) ((row + col) % 2);
                        cells[row][col] = new BoardCell(row, col);
                        cells[row][col].value = parity;
                        cellFlags[row][col] = 0;
                    }
                }
                loadStep = 1;
                return;
            case 1:
                short recordsId = DataSource.modeFiles[mode << 1];
                this.backdropSlot = -1;
                this.backdropFrame = -1;
                this.colourWeights = null;
                short[] shortData = null;
                int[] intData = null;
                byte[] byteData = null;
                try
                {
                    DataReader in = new DataReader(recordsId);
                    // run counts how often the same tag byte has followed itself. Only tag bytes
                    // are compared, because each case consumes its whole payload. Tags 0 and 6 use
                    // run to grow their arrays.
                    int run = 0;
                    byte last = -1;
                    while (in.available() > 0)
                    {
                        byte cur = (byte) in.read();
                        if (last == cur)
                        {
                            run++;
                        }
                        else
                        {
                            run = 0;
                        }
                        last = cur;
                        // A tag outside 0 to 7 consumes no payload, so the byte after it is read
                        // as the next tag.
                        switch (cur)
                        {
                            case 0:
                            {
                                short entry[] = new short[4];
                                entry[0] = in.readShort();
                                entry[1] = in.readShort();
                                entry[2] = (short) (in.read() & 255);
                                entry[3] = (short) (in.read() & 255);
                                if (run > 0)
                                {
                                    short[] prev = shortData;
                                    // Three tag-0 records in a row give run 2 and a 12-short
                                    // array: the 8 earlier values, then the new 4. A tag-0 record
                                    // that follows any other tag starts the list over.
                                    shortData = new short[(run + 1) << 2];
                                    System.arraycopy(prev, 0, shortData, 0, prev.length);
                                    System.arraycopy(entry, 0, shortData, prev.length, entry.length);
                                }
                                else
                                {
                                    shortData = entry;
                                }
                                break;
                            }
                            case 1:
                                byteData = new byte[8];
                                for (int k = 0; k < 8; k++)
                                {
                                    byteData[k] = (byte) in.read();
                                }
                                break;
                            // Tags 2, 3, 4 and 7 are read only to move past their payloads of 1,
                            // 4, 2 and 5 bytes.
                            case 2:
                                in.read();
                                break;
                            case 3:
                                in.readShort();
                                in.readShort();
                                break;
                            case 4:
                                in.readShort();
                                break;
                            case 5:
                                // These are signed bytes, so 255 in the file gives -1, the same
                                // value clearHighlights uses to clear the cursor.
                                this.cursorRow = (byte) in.read();
                                this.cursorCol = (byte) in.read();
                                break;
                            case 6:
                            {
                                // Tag 6 reads 12 payload bytes into nine ints. Slots 0, 1 and 6
                                // are signed shorts; the rest are unsigned bytes. Consecutive
                                // records are appended, so three in a row give 27 ints.
                                int entry[] = new int[9];
                                entry[0] = in.readShort();
                                entry[1] = in.readShort();
                                entry[2] = in.read() & 255;
                                entry[3] = in.read() & 255;
                                entry[4] = in.read() & 255;
                                entry[5] = in.read() & 255;
                                entry[6] = in.readShort();
                                entry[7] = in.read() & 255;
                                entry[8] = in.read() & 255;
                                if (run > 0)
                                {
                                    int[] prevInts = intData;
                                    intData = new int[(run + 1) * 9];
                                    System.arraycopy(prevInts, 0, intData, 0, prevInts.length);
                                    System.arraycopy(entry, 0, intData, prevInts.length, entry.length);
                                }
                                else
                                {
                                    intData = entry;
                                }
                                break;
                            }
                            case 7:
                                in.skip(5L);
                                break;
                        }
                    }
                    in.close();
                    System.gc();
                }
                catch (Exception ex)
                {
                }
                // If no tag-0 record was read, shortData is null and this block stops at its first
                // line. backdropSlot and backdropFrame stay -1, colourWeights stays null and
                // setRecords is not called. The exception is printed and loading continues with
                // step 2.
                try
                {
                    this.backdropSlot = (byte) shortData[0];
                    this.backdropFrame = (byte) shortData[1];
                    if (byteData != null)
                    {
                        this.colourWeights = byteData;
                    }
                    // intData is passed as null when no tag-6 record was read.
                    HudRenderer.setRecords(intData);
                }
                catch (Exception ex)
                {
                    System.out.println("exc in mapping :" + ex);
                }
                loadStep = 2;
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                if (loadStep == 2)
                {
                    for (int k = 0; k < this.bitSet.length; k++)
                    {
                        // The set is rebuilt on every load, so flags from an earlier mode do not
                        // carry over.
                        this.bitSet[k] = 0;
                    }
                    setFlag(0);
                    setFlag(1);
                    setFlag(2);
                    setFlag(3);
                    setFlag(9);
                    setFlag(10);
                    setFlag(27);
                    setFlag(28);
                    setFlag(30);
                    setFlag(31);
                    for (int k = 0; k < 8; k++)
                    {
                        setFlag(k + 13);
                    }
                    // This turns the stored backdrop number into a resource flag. Backdrop 0 sets
                    // flag 4, and the default -1 sets flag 3; mode 2 always uses 23.
                    this.backdropSlot = (byte) (4 + this.backdropSlot);
                    if (mode == M_LINES)
                    {
                        this.backdropSlot = 23;
                    }
                    setFlag(this.backdropSlot);
                    if (mode == M_TIME)
                    {
                        setFlag(26);
                        setFlag(33);
                    }
                    if (mode == M_LIMITED_MOVES)
                    {
                        setFlag(21);
                        setFlag(22);
                    }
                    if (mode == M_LINES)
                    {
                        setFlag(12);
                        setFlag(23);
                        setFlag(24);
                        setFlag(25);
                    }
                    else
                    {
                        setFlag(11);
                    }
                    // Every flag below 34 that this load does not need is unloaded now. Flags left
                    // set are the ones steps 3 to 10 load. The 256 bound is never the one that
                    // stops the loop.
                    for (int flag = 0; flag < 256 && flag < 34; flag++)
                    {
                        if (!isFlagSet(flag))
                        {
                            Resources.unload(flag);
                            clearFlag(flag);
                        }
                    }
                    // Slot 11 is unloaded even when flag 11 was set above. That flag stays set, so
                    // step 5 calls loadTileEntry for it.
                    Resources.unload(11);
                }
                else if (loadStep >= 3 && loadStep < 10)
                {
                    int idx;
                    // Each of steps 3 to 9 handles four flags: step 3 covers 0 to 3, and step 9
                    // covers 24 to 27. Loading is thus spread over eight calls.
                    int first = (idx = loadStep - 3) << 2;
                    int end = (idx + 1) << 2;
                    for (int flag = first; flag < end; flag++)
                    {
                        if (isFlagSet(flag))
                        {
                            loadTileEntry(flag);
                            clearFlag(flag);
                        }
                    }
                }
                else if (loadStep == 10)
                {
                    // Step 10 starts at flag 28 and takes all remaining flags up to 33, six rather
                    // than four.
                    for (int flag = (loadStep - 3) << 2; flag < 34; flag++)
                    {
                        if (isFlagSet(flag))
                        {
                            loadTileEntry(flag);
                            clearFlag(flag);
                        }
                    }
                }
                loadStep++;
                return;
            case 11:
                GameEngine.stopSound();
                GameEngine.loadSound((short) 0);
                GameEngine.loadSound((short) 1);
                GameEngine.loadSound((short) 2);
                GameEngine.loadSound((short) 3);
                GameEngine.loadSound((short) 4);
                GameEngine.loadSound((short) 5);
                GameEngine.loadSound((short) 6);
                GameEngine.loadSound((short) 7);
                GameEngine.loadSound((short) 8);
                GameEngine.loadSound((short) 9);
                GameEngine.loadSound((short) 10);
                GameEngine.loadSound((short) 11);
                loadStep = 12;
                return;
            case 12:
                this.menuScreen = new GameLevel();
                this.menuScreen.initialize();
                loadStep = 13;
                return;
            case 13:
                // The first call builds drawTable straight from the colourWeights, and
                // refillBoard runs while that table is in place. The second call then replaces it
                // with the 35-entry percentage table. Swapping the calls changes which table the
                // initial fill sees.
                buildDrawTable(this.colourWeights, true);
                refillBoard();
                buildDrawTable(this.colourWeights, false);
                for (int row = 0; row < this.rows; row++)
                {
                    for (int col = 0; col < this.cols; col++)
                    {
                        BoardCell cell = cells[row][col];
                        byte type = this.cellTypes[row][col];
                        cell.actor.enterState(type, 0, (byte) 0);
                    }
                }
                loadStep = 14;
                return;
            case 14:
                // No return here. Step 14 falls through, so the same call already checks keys as
                // step 15.
                initStage();
                loadStep = 15;
            case 15:
                // Step 15 repeats on every call until key mask 4144 is held. loadStep then
                // goes back to 0, so the next load starts again from step 0.
                GameEngine.setSoftKeys((byte) 1, (byte) -1);
                if (GameCanvas.justPressed(4144) && !resumingSaved)
                {
                    loadStep = 0;
                    changeState(3);
                    setStartStep((byte) 1);
                    if (mode == M_TIME)
                    {
                        sendMessage(31, 1, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2 + 56, 0, 0,
                                60);
                        return;
                    }
                    if (mode == M_LINES)
                    {
                        sendMessage(31, 1, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2 + 56, 0, 0,
                                90);
                        return;
                    }
                }
                else if (GameCanvas.justPressed(4144) && resumingSaved)
                {
                    loadStep = 0;
                    loadLevel(mode + 2);
                    this.cursorMove = 0;
                    setCursorMove((byte) 0);
                    this.selRow = -1;
                    this.selCol = -1;
                    countMoves();
                    if (mode == M_CLASSIC || mode == M_LIMITED_MOVES)
                    {
                        if (mode == M_CLASSIC)
                        {
                            HudRenderer.setValue(6, shownScore);
                        }
                        setStartStep((byte) 5);
                    }
                    if (mode == M_TIME || mode == M_LINES)
                    {
                        if (mode == M_TIME)
                        {
                            // Limits are shown scaled by 1000. Mode 1 shows 60000 with defaultLimit
                            // 60. Mode 2 shows 90000 minus linesTimeMs with linesTimeLimit 90.
                            HudRenderer.setValue(3, defaultLimit * 1000);
                        }
                        else
                        {
                            HudRenderer.setValue(3, linesTimeLimit * 1000 - linesTimeMs);
                        }
                        setStartStep((byte) 3);
                    }
                    this.eventFlags |= 1;
                    changeState(3);
                }
            default:
                break;
        }
    }

    private void tick(long elapsed)
    {
        // With previousState 5 the state just changes to 5. Any other previous state returns to
        // state 3 and sets the phase for the mode; mode 3 places a random tile first.
        if (GameCanvas.justPressed(8912960))
        {
            if (this.previousState == 5)
            {
                changeState(this.previousState);
            }
            else
            {
                changeState(3);
                if (mode == M_TIME || mode == M_LINES)
                {
                    if (mode == M_TIME)
                    {
                        sendMessage(31, 1, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2 + 56, 0, 0,
                                60);
                        setStartStep((byte) 2);
                    }
                    else if (mode == M_LINES)
                    {
                        sendMessage(31, 1, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2 + 56, 0, 0,
                                90);
                        setStartStep((byte) 3);
                    }
                }
                else
                {
                    if (mode == M_LIMITED_MOVES)
                    {
                        placeRandomTile(true);
                    }
                    setStartStep((byte) 5);
                }
            }
        }
        // menuScreen is created in step 12, so tick needs that step to have run.
        this.menuScreen.update(elapsed);
    }

    // bitSet holds one bit per resource flag, 32 flags per int.
    private void setFlag(int flag)
    {
        // Flags must stay below 256, eight ints of 32 bits. Flag 33 is bit 1 of word 1.
        int word = flag / 32;
        int bit = flag % 32;
        this.bitSet[word] |= 1 << bit;
    }

    private void clearFlag(int flag)
    {
        int word = flag / 32;
        int bit = flag % 32;
        this.bitSet[word] &= ~(1 << bit);
    }

    private boolean isFlagSet(int flag)
    {
        int word = flag / 32;
        int bit = flag % 32;
        if ((this.bitSet[word] & 1 << bit) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Only an empty slot is loaded, so resources kept in step 2 are not loaded twice.
     */
    private static void loadTileEntry(int index)
    {
        if (Resources.slots[index] == null)
        {
            Resources.load(index);
        }
    }

    private void buildDrawTable(byte[] weights, boolean asCounts)
    {
        if (asCounts)
        {
            // Weights equal to -1 add nothing to the table length.
            int total = 0;
            for (int idx = 0; idx < weights.length; idx++)
            {
                if (weights[idx] != -1)
                {
                    total += weights[idx];
                }
            }
            this.drawTable = new byte[total];
            // drawCursor starts at the last index of the new table.
            this.drawCursor = total - 1;
            int idx = 0;
            for (byte i = 0; i < weights.length; i++)
            {
                if (weights[i] != -1)
                {
                    byte w = weights[i];
                    for (byte k = 0; k < w; k++)
                    {
                        this.drawTable[idx++] = i;
                    }
                }
            }
            return;
        }
        int total = 0;
        for (int idx = 0; idx < this.colourWeights.length; idx++)
        {
            if (this.colourWeights[idx] == -1)
            {
                total++;
            }
        }
        // The second table always has 35 entries. colourWeights is taken to hold 8 values, so two -1
        // entries give arrays of 6.
        this.drawTable = new byte[35];
        this.drawCursor = 34;
        this.colourInUse = new boolean[8];
        this.usedColours = new byte[8 - total];
        this.colourShares = new byte[8 - total];
        clearFlags(this.colourInUse);
        for (int idx = 0; idx < weights.length; idx++)
        {
            if (weights[idx] != -1)
            {
                this.colourInUse[idx] = true;
            }
            else
            {
                this.colourInUse[idx] = false;
            }
        }
        int idx = 0;
        for (byte i = 0; i < this.colourInUse.length; i++)
        {
            if (this.colourInUse[i])
            {
                this.usedColours[idx] = i;
                idx++;
            }
        }
        int mapIdx = 0;
        for (int k = 0; k < this.colourWeights.length; k++)
        {
            if (this.colourWeights[k] != -1)
            {
                this.colourShares[mapIdx] = this.colourWeights[k];
                mapIdx++;
            }
        }
        fillRandomTable(this.usedColours, this.colourShares);
    }

    private void fillRandomTable(byte[] colours, byte[] shares)
    {
        boolean[] flags;
        clearFlags(flags = new boolean[shares.length]);
        int pos = 0;
        int srcIdx = 0;
        while (true)
        {
            int scan = 0;
            int found;
            // This ends only after every entry of shares has been picked. A pick that lands on a
            // used entry is simply retried.
            while (true)
            {
                if (scan >= flags.length)
                {
                    found = 0;
                    break;
                }
                if (!flags[scan])
                {
                    found = 1;
                    break;
                }
                scan++;
            }
            if (found == 0)
            {
                // Once every share has been used, the slots left over from rounding get random
                // entries of colours.
                if (pos < this.drawTable.length)
                {
                    for (int k = pos; k < this.drawTable.length; k++)
                    {
                        this.drawTable[k] = colours[randomRange(0, colours.length - 1)];
                    }
                }
                return;
            }
            int pick = randomRange(0, shares.length - 1);
            if (!flags[pick])
            {
                flags[pick] = true;
                // shares are percentages of the table: 40 gives 40 * 35 / 100 = 14 copies, rounded
                // down. Shares are drawn in random order but applied to colours in index order
                // through srcIdx. The shares must sum to at most 100, or pos runs past the 35
                // entries.
                for (int k = 0; k < shares[pick] * this.drawTable.length / 100; k++)
                {
                    this.drawTable[pos] = colours[srcIdx];
                    pos++;
                }
                srcIdx++;
            }
        }
    }

    private boolean hasPlaceableTile()
    {
        // The scan runs from the bottom-right cell and stops at the first special tile whose
        // cellSpecials value is 2, 3 or 4.
        for (int row = this.rows - 1; row >= 0; row--)
        {
            for (int col = this.cols - 1; col >= 0; col--)
            {
                if (isSpecialTile(this.actorStates[row][col])
                        && (cellSpecials[row][col] == 2 || cellSpecials[row][col] == 3 || cellSpecials[row][col] == 4))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isIdle()
    {
        // This is stricter than canAcceptInput: it also needs busyTicks at 0 or below, no swap
        // animating and bit 4 of flagBits clear. It does not look at phase.
        if (this.busyTicks <= 0 && this.swapState == -1 && (flagBits & 4) == 0 && this.endReason == -1
                && !active && !gameOver && !boardShifting && (mode != M_LINES || linesSecondsLeft > 0) && !finished)
        {
            return true;
        }
        return false;
    }

    private static boolean isCompatibleTile(int row, int col)
    {
        int type;
        if (isOpenTile(cells[row][col].value)
                && ((type = cells[row][col].actor.getState()) == 3 || type == 6 || type == 13 || type == 12
                || type == 5 || type == 14))
        {
            return true;
        }
        return false;
    }

    public final boolean canAcceptInput()
    {
        // In mode 2, input is refused once linesSecondsLeft is 0 or less; other modes ignore
        // linesSecondsLeft.
        if (phase != 3 && this.endReason == -1 && !active && !gameOver && !boardShifting
                && (mode != M_LINES || linesSecondsLeft > 0) && !finished)
        {
            return true;
        }
        return false;
    }

    public final boolean isPlayable()
    {
        // This is looser than canAcceptInput: only endReason, gameOver and the mode 2
        // linesSecondsLeft rule count.
        if (this.endReason == -1 && !gameOver && (mode != M_LINES || linesSecondsLeft > 0))
        {
            return true;
        }
        return false;
    }

    private boolean allTilesAtRest()
    {
        // Only cells on an open tile count, so this is also true when no such cell exists.
        for (int row = this.rows - 1; row >= 0; row--)
        {
            for (int col = this.cols - 1; col >= 0; col--)
            {
                if (isOpenTile(cells[row][col].value) && !isRestingState(cells[row][col].actor.getState()))
                {
                    return false;
                }
            }
        }
        return true;
    }

    private void clearHighlights(boolean clearCursor)
    {
        for (int row = this.rows - 1; row >= 0; row--)
        {
            for (int col = this.cols - 1; col >= 0; col--)
            {
                int state = cells[row][col].actor.getState();
                // Only open cells in state 1 or 2 are reset to state 0, in actorStates and on the
                // actor. With clearCursor set, the cursor cell read from tag 5 is cleared as well.
                if (isOpenTile(cells[row][col].value) && (state == 2 || state == 1))
                {
                    this.actorStates[row][col] = 0;
                    cells[row][col].actor.setState(0);
                }
            }
        }
        if (clearCursor)
        {
            this.cursorCol = -1;
            this.cursorRow = -1;
        }
    }


   private void updateStats() {
      if(this.endState == 1) {
         --this.resultsDelay;
      }

      if(this.resultsDelay < 0) {
         // Example of the rounding: 61500 ms becomes 62000, which gives 1 minute and 2 seconds.
         // Minutes wrap at 60 only once hours are non-zero.
         long aliveMs = this.aliveTime;
         // round up to whole seconds
         if(aliveMs % 1000L > 0L) {
            aliveMs += 1000L - aliveMs % 1000L;
         }

         int totalSeconds;
         int index;
         int seconds;
         int minutes;
         int totalMinutes = (totalSeconds = (int)(aliveMs / 1000L)) / 60;
         seconds = totalSeconds % 60;
         int hours = totalMinutes / 60;
         if(totalMinutes < 60) {
            minutes = totalMinutes;
         } else {
            minutes = totalMinutes % 60;
         }

         float divisor = 0.0F;
         switch(Level.mode) {
         case M_CLASSIC:
            divisor = 1.0F;
            break;
         case M_TIME:
            divisor = 5.67F;
            break;
         case M_LINES:
            divisor = 2.67F;
            break;
         case M_LIMITED_MOVES:
            divisor = 4.0F;
         }

         // The score is scaled per mode before the reward tiers. In mode 1, 56700 points give
         // 10000.
         int normalized = (int)(Level.score / divisor);
         int reward = 0;
         // Each tier adds 50 per step, and the -1 keeps an exact boundary in the lower step. For
         // example 60000 gives 100 + 2*50 = 200, 250000 gives 550 and 250001 gives 600. Zero or
         // negative scores give no reward.
         if(normalized > 0 && normalized <= 250000) {
            reward = 100 + (normalized - 1) / 25000 * 50;
         } else if(normalized > 250000 && normalized <= 500000) {
            reward = 600 + (normalized - 250000 - 1) / 50000 * 50;
         } else if(normalized > 500000 && normalized <= 1000000) {
            reward = 850 + (normalized - 500000 - 1) / 100000 * 50;
         } else if(normalized > 1000000 && normalized <= 2000000) {
            reward = 1100 + (normalized - 1000000 - 1) / 200000 * 50;
         } else if(normalized > 2000000) {
            reward = 1300;
         }

         sessionStats[13] = reward;
         sessionStats[14] = hours;
         sessionStats[15] = minutes;
         sessionStats[16] = seconds;
         // In mode 1, lastDelta becomes the points gained since it was last stored, and only a
         // larger gain is kept.
         if(Level.mode == M_TIME) {
            lastDelta = Level.score - lastDelta;
            if(lastDelta > sessionStats[0]) {
               sessionStats[0] = lastDelta;
            }
         } else if(Level.mode == M_LIMITED_MOVES) {
            if(bonusScore > sessionStats[1]) {
               sessionStats[1] = bonusScore;
            }
         } else if(Level.mode == M_LINES && bestChain > sessionStats[2]) {
            sessionStats[2] = bestChain;
         }

         // The achievements are copied before updateAchievements runs, so the entries it changes
         // can be found afterwards.
         byte[] previous = new byte[GameEngine.achievements.length];

         for(int i = 0; i < GameEngine.achievements.length; ++i) {
            previous[i] = GameEngine.achievements[i];
         }

         switch(Level.mode) {
         case M_CLASSIC:
            if(Level.score > GameEngine.scores[Level.mode]) {
               GameEngine.scores[Level.mode] = Level.score;
            }
            break;
         case M_TIME:
            if(Level.score > GameEngine.scores[Level.mode]) {
               GameEngine.scores[Level.mode] = Level.score;
            }
            break;
         case M_LINES:
            if(Level.score > GameEngine.scores[Level.mode]) {
               GameEngine.scores[Level.mode] = Level.score;
            }
            break;
         case M_LIMITED_MOVES:
            if(Level.score > GameEngine.scores[Level.mode]) {
               GameEngine.scores[Level.mode] = Level.score;
            }
         }

         // mergeStats has to run while the entries set above are still filled in, because the
         // array is cleared straight after.
         mergeStats();
         clearInts(sessionStats);
         GameEngine.updateAchievements();
         // totalXp is set from stats[13] first, and that same value is passed to levelForXp.
         GameEngine.playerLevel = GameEngine.levelForXp(GameEngine.totalXp = GameEngine.stats[13]);
         int changed = 0;

         for(index = 0; index < GameEngine.achievements.length; ++index) {
            if(previous[index] != GameEngine.achievements[index]) {
               ++changed;
            }
         }

         boolean anyChanged;
         if(changed == 0) {
            anyChanged = false;
         } else {
            // remember which achievements changed
            changedIndices = new int[changed];
            changed = 0;

            for(index = 0; index < GameEngine.achievements.length; ++index) {
               if(previous[index] != GameEngine.achievements[index]) {
                  changedIndices[changed] = index;
                  ++changed;
               }
            }

            anyChanged = true;
         }

         if(!anyChanged) {
            Resources.unload(32);
            changeState(10);
         } else {
            Resources.load(32);
            changeState(9);
         }
      }
   }

   private void adjustWeights() {
      if(mode == M_CLASSIC) {
         // Integer division: with 7 weights the target is 14. Each step also truncates, so a
         // weight less than 17 away from the target does not move.
         int target = 100 / colourShares.length;

         // move every weight 6% of the way towards an even share
         for(int index = 0; index < colourShares.length; ++index) {
            int diff = target - colourShares[index];
            if(diff < 0) {
               colourShares[index] -= -diff * 6 / 100;
            } else {
               colourShares[index] += diff * 6 / 100;
            }
         }
      }

      // The table is rebuilt in every mode. Only mode 0 also evens out the weights.
      fillRandomTable(usedColours, colourShares);
   }

   private byte pickPiece() {
      // With no bonus running, draws always fall back to the first table.
      if(Level.bonus == 0) {
         this.difficulty = 1;
      }

      byte piece;
      // While a 16 is already out, the last entry (16) is left out of the draw. While a shield is
      // out, the 18 before it is left out as well.
      if(this.bonusPieceCount > 0) {
         switch(this.difficulty) {
         case 1:
            piece = (byte)this.piecesDifficulty1[GameEngine.random.nextInt(this.piecesDifficulty1.length - 1)];
            break;
         case 2:
            piece = (byte)this.piecesDifficulty2[GameEngine.random.nextInt(this.piecesDifficulty2.length - 1)];
            break;
         case 3:
            if(shieldCount > 0) {
               piece = (byte)this.piecesDifficulty3[GameEngine.random.nextInt(this.piecesDifficulty3.length - 2)];
            } else {
               piece = (byte)this.piecesDifficulty3[GameEngine.random.nextInt(this.piecesDifficulty3.length - 1)];
            }
            break;
         default:
            if(shieldCount > 0) {
               piece = (byte)this.piecesDifficulty4[GameEngine.random.nextInt(this.piecesDifficulty4.length - 2)];
            } else {
               piece = (byte)this.piecesDifficulty4[GameEngine.random.nextInt(this.piecesDifficulty4.length - 1)];
            }
         }
      } else {
         switch(this.difficulty) {
         case 1:
            piece = (byte)this.piecesDifficulty1[GameEngine.random.nextInt(this.piecesDifficulty1.length)];
            break;
         case 2:
            piece = (byte)this.piecesDifficulty2[GameEngine.random.nextInt(this.piecesDifficulty2.length)];
            break;
         case 3:
            piece = (byte)this.piecesDifficulty3[GameEngine.random.nextInt(this.piecesDifficulty3.length)];
            break;
         default:
            piece = (byte)this.piecesDifficulty4[GameEngine.random.nextInt(this.piecesDifficulty4.length)];
         }
      }

      if(piece == -1) {
         piece = (byte)this.piecesDifficulty1[GameEngine.random.nextInt(this.piecesDifficulty1.length - 1)];
      }

      // At most one 16 and one 18 are out at a time. A repeat becomes piece 3. bonusKind is rolled
      // again on every 16 drawn, even one that gets replaced.
      if(piece == 16) {
         if(this.bonusPieceCount == 0) {
            ++this.bonusPieceCount;
         } else {
            piece = 3;
         }

         bonusKind = (byte)GameEngine.random.nextInt(4);
      }

      if(piece == 18) {
         if(shieldCount == 0) {
            ++shieldCount;
         } else {
            piece = 3;
         }
      }

      return piece;
   }

   private byte chooseColor(int row, int col, boolean initialFill, boolean avoidMatch) {
      // The move count picks the strategy: queued pieces in mode 2, a bag draw when above 2,
      // neighbour analysis at 2 or fewer. Above 5, in mode 0, or during the initial fill, it takes
      // a plain bag draw.
      int moves = countMoves();
      if(!initialFill && mode == M_LINES && moves > 0) {
         byte queued = -1;

         // take the lowest queued piece of this column
         for(int layer = queuedColours.length - 1; layer >= 0; --layer) {
            if(queuedColours[layer][col] != -1) {
               queued = queuedColours[layer][col];
               cellSpecials[row][col] = queuedSpecials[layer][col];
               queuedColours[layer][col] = -1;
               queuedSpecials[layer][col] = -1;
               break;
            }
         }

         if(queued != -1) {
            return queued;
         }
      }

      if(mode != M_CLASSIC && moves <= 5 && !initialFill) {
         if(moves > 2) {
            int attempts = 0;

            // This gives up after 10 rejected candidates and takes the last one even if it
            // completes a line. When the cursor is at 0, the bag only rewinds and nothing is
            // returned on that pass.
            while(true) {
               if(drawCursor == 0) {
                  if(!initialFill && mode != M_TIME) {
                     adjustWeights();
                  }

                  drawCursor = drawTable.length - 1;
               } else {
                  // swapIndex is below drawCursor: that earlier entry is swapped into the cursor
                  // slot and taken from there, so what is drawn leaves the undrawn part of the bag.
                  int swapIndex = Math.abs(GameEngine.random.nextInt()) % drawCursor;
                  byte candidate = drawTable[swapIndex];
                  drawTable[swapIndex] = drawTable[drawCursor];
                  drawTable[drawCursor] = candidate;
                  if(!wouldMatch(candidate, row, col) || attempts >= 10) {
                     --drawCursor;
                     return candidate;
                  }

                  --drawCursor;
                  ++attempts;
               }
            }
         } else {
            byte hint = -1;
            // A cell has up to 8 neighbours, so this needs rows to be at least 8. Unused slots
            // stay -1.
            byte[] neighbours = fillNegative(new byte[rows]);
            int neighbourCount = 0;

            for(int r = row - 1; r <= row + 1; ++r) {
               if(r >= 0 && r != rows) {
                  for(int c = col - 1; c <= col + 1; ++c) {
                     if(c >= 0 && c != rows && (r != row || c != col)) {
                        neighbours[neighbourCount] = cellTypes[r][c];
                        ++neighbourCount;
                     }
                  }
               }
            }

            int distinctCount = 0;
            // Pre-filling with -1 makes every -1 in neighbours count as already seen. Empty cells
            // and unused slots therefore never become candidates.
            byte[] distinct = fillNegative(new byte[rows]);

            int i;
            for(i = 0; i < neighbours.length; ++i) {
               boolean seen = false;

               for(int j = 0; j < distinct.length; ++j) {
                  if(neighbours[i] == distinct[j]) {
                     seen = true;
                     break;
                  }
               }

               if(!seen) {
                  distinct[distinctCount] = neighbours[i];
                  ++distinctCount;
               }
            }

            // prefer a neighbouring colour that would complete a match next to this cell
            if(!avoidMatch) {
               for(i = 0; i < distinct.length; ++i) {
                  if(wouldMatch(distinct[i], row - 1, col)) {
                     hint = distinct[i];
                     break;
                  }

                  if(wouldMatch(distinct[i], row, col - 1)) {
                     hint = distinct[i];
                     break;
                  }

                  if(wouldMatch(distinct[i], row, col + 1)) {
                     hint = distinct[i];
                     break;
                  }

                  if(wouldMatch(distinct[i], row + 1, col)) {
                     hint = distinct[i];
                     break;
                  }
               }
            }

            if(hint == -1) {
               byte[] counts = new byte[7];

               for(i = 0; i < neighbours.length; ++i) {
                  switch(neighbours[i]) {
                  case 0:
                     ++counts[0];
                     break;
                  case 1:
                     ++counts[1];
                     break;
                  case 2:
                     ++counts[2];
                     break;
                  case 3:
                     ++counts[3];
                     break;
                  case 4:
                     ++counts[4];
                     break;
                  case 5:
                     ++counts[5];
                     break;
                  case 6:
                     ++counts[6];
                  }
               }

               // Ties go to the lowest colour. With no coloured neighbours all counts are 0 and
               // colour 0 is chosen.
               byte highest = counts[0];
               int mostCommon = 0;

               for(int j = 0; j + 1 < counts.length; ++j) {
                  if(counts[j + 1] > highest) {
                     highest = counts[j + 1];
                     mostCommon = j + 1;
                  }
               }

               byte colour = (byte)mostCommon;
               if(colour == -1) {
                  hint = 7;
               } else if(avoidMatch && wouldMatch(colour, row, col)) {
                  int attempts = 0;

                  while(true) {
                     if(drawCursor == 0) {
                        drawCursor = drawTable.length - 1;
                     } else {
                        int swapIndex = Math.abs(GameEngine.random.nextInt()) % drawCursor;
                        byte candidate = drawTable[swapIndex];
                        drawTable[swapIndex] = drawTable[drawCursor];
                        drawTable[drawCursor] = candidate;
                        if(!wouldMatch(candidate, row, col) || attempts >= 10) {
                           hint = candidate;
                           --drawCursor;
                           break;
                        }

                        --drawCursor;
                        ++attempts;
                     }
                  }
               } else {
                  hint = colour;
               }
            }

            return hint;
         }
      } else {
         byte piece;
         // The bag is drawn from the end down to index 0. Index 0 is returned without a swap, then
         // the cursor rewinds to the last entry. The weights are adjusted only outside the initial
         // fill.
         if(drawCursor == 0) {
            piece = drawTable[drawCursor];
            if(!initialFill) {
               adjustWeights();
            }

            drawCursor = drawTable.length - 1;
         } else {
            int swapIndex = Math.abs(GameEngine.random.nextInt()) % drawCursor;
            byte swapped = drawTable[drawCursor];
            drawTable[drawCursor] = drawTable[swapIndex];
            drawTable[swapIndex] = swapped;
            piece = drawTable[drawCursor];
            --drawCursor;
         }

         return piece;
      }
   }

   public static int randomRange(int low, int high) {
      if(low > high) {
         int temp = high;
         high = low;
         low = temp;
      }

      // Both ends are included, and reversed bounds are swapped: (5, 2) returns 2 to 5.
      return low + GameEngine.random.nextInt(high + 1 - low);
   }

   /**
    * These helpers fill the array in place and return the same array, so they can wrap a new
    * allocation.
    */
   private static boolean[] clearFlags(boolean[] bits) {
      for(int i = 0; i < bits.length; ++i) {
         bits[i] = false;
      }

      return bits;
   }

   private static int[] clearInts(int[] values) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = 0;
      }

      return values;
   }

   private static byte[] fillNegative(byte[] t) {
      for(int i = 0; i < t.length; ++i) {
         t[i] = -1;
      }

      return t;
   }

   private boolean wouldMatch(byte piece, int row, int col) {
      // Positions off the board never count as a match.
      if(row >= 0 && row < rows && col >= 0 && col < cols) {
         boolean found = false;
         boolean inRun = false;
         int runLength = 0;
         int from;
         int to;
         // The scan covers up to two cells on each side. It is clipped at 0 and 7, so it assumes
         // an 8-wide, 8-high board. Column 0 checks 0..2 and column 7 checks 5..7.
         switch(col) {
         case 0:
            from = 0;
            to = col + 2;
            break;
         case 1:
            from = col - 1;
            to = col + 2;
            break;
         case 6:
            from = col - 2;
            to = col + 1;
            break;
         case 7:
            from = col - 2;
            to = col;
            break;
         default:
            from = col - 2;
            to = col + 2;
         }

         // horizontal run through the cell
         for(int c = from; c <= to; ++c) {
            // The tested cell counts as holding the piece, so only two matching cells are needed
            // around it.
            if(cellTypes[row][c] == piece || c == col) {
               if(!inRun) {
                  runLength = 0;
               }

               inRun = true;
               ++runLength;
               if(runLength >= 3) {
                  found = true;
                  break;
               }
            } else {
               inRun = false;
            }
         }

         if(!found) {
            inRun = false;
            runLength = 0;
            int rowFrom;
            int rowTo;
            switch(row) {
            case 0:
               rowFrom = 0;
               rowTo = row + 2;
               break;
            case 1:
               rowFrom = row - 1;
               rowTo = row + 2;
               break;
            case 6:
               rowFrom = row - 2;
               rowTo = row + 1;
               break;
            case 7:
               rowFrom = row - 2;
               rowTo = row;
               break;
            default:
               rowFrom = row - 2;
               rowTo = row + 2;
            }

            // vertical run through the cell
            for(int r = rowFrom; r <= rowTo; ++r) {
               if(cellTypes[r][col] == piece || r == row) {
                  if(!inRun) {
                     runLength = 0;
                  }

                  inRun = true;
                  ++runLength;
                  if(runLength >= 3) {
                     found = true;
                     break;
                  }
               } else {
                  inRun = false;
               }
            }
         }

         return found;
      } else {
         return false;
      }
   }

   private void drawBoard() {
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            // Type 7 cells are always drawn with layer value 4.
            if(cellTypes[row][col] == 7) {
               cellSpecials[row][col] = 4;
            }

            cells[row][col].setContent(cellTypes[row][col], 0, cellSpecials[row][col]);
         }
      }

   }

   private void refillBoard() {
      boolean noMoves;
      do {
         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
               BoardCell cell = cells[row][col];
               boolean refill = cellTypes[row][col] == -1 && isOpenTile(cell.value);
               // Mode 2 keeps colours only in rows 0-3 and in the edge cells of row 4. Every other
               // cell is emptied and given a drawn piece. In other modes only empty cells on a
               // blocking tile are refilled.
               if(mode == M_LINES) {
                  boolean topRows = row < 4;
                  boolean sideColumns = (col == 0 | col == cols - 1) & row < 5;
                  if(!topRows && !sideColumns) {
                     cellTypes[row][col] = -1;
                     cells[row][col].value = pickPiece();
                     continue;
                  }
               } else if(!refill) {
                  continue;
               }

               // draw colours until the cell does not complete a line of three
               byte piece;
               boolean verticalMatch;
               boolean horizontalMatch;
               do {
                  // The initial fill flag sends chooseColor to a plain bag draw, so the position
                  // passed is not used. All three placements of a triple through the cell are
                  // checked in each direction.
                  piece = chooseColor(0, 0, true, false);
                  verticalMatch = row > 1 && piece == cellTypes[row - 1][col] && piece == cellTypes[row - 2][col]
                        || row > 0 && row < rows - 1 && piece == cellTypes[row - 1][col] && piece == cellTypes[row + 1][col]
                        || row < rows - 2 && piece == cellTypes[row + 1][col] && piece == cellTypes[row + 2][col];
                  horizontalMatch = col > 1 && piece == cellTypes[row][col - 1] && piece == cellTypes[row][col - 2]
                        || col > 0 && col < cols - 1 && piece == cellTypes[row][col - 1] && piece == cellTypes[row][col + 1]
                        || col < cols - 2 && piece == cellTypes[row][col + 1] && piece == cellTypes[row][col + 2];
               } while(verticalMatch || horizontalMatch);

               cellTypes[row][col] = piece;
            }
         }

         // A count of zero from countMoves is taken as a board with no moves, and the board is
         // emptied and refilled until that count is non-zero.
         noMoves = countMoves() == 0;
         if(noMoves) {
            for(int row = 0; row < rows; ++row) {
               fillNegative(cellTypes[row]);
            }

            refillBoard();
            System.out.println(" no more moves");
         }
      } while(noMoves);

   }


  private void tickSequences(long elapsed) {
      if (mode == M_CLASSIC) {
          Effect item;

          // Nothing runs while inactive, and phase 0 also waits until allTilesAtRest.
          if (!active || sequenceStep == 0 && !this.allTilesAtRest()) return;
          // Time accumulates only in the timed phases 0, 3, 5 and 6. The other phases advance on
          // events.
          if ((sequenceStep == 3 || sequenceStep == 0 || sequenceStep == 5 || sequenceStep == 6)) this.stepTime += elapsed;

          switch (sequenceStep) {
          case 0: {
              if (stepTime >= 1000L) {
                  stepTime = 0;
                  sequenceStep++;
              } else {
                  // Fires on every tick whose accumulated time lies in 200..299 ms.
                  if (stepTime / 100 == 2) {
                      this.clearHighlights(false);
                      this.sendMessage(9, 1,
                              GameEngine.SCREEN_WIDTH / 2,
                                      GameEngine.SCREEN_HEIGHT / 2, 0, 0, 8);
                      GameEngine.playSound((short) 7, 0);
                  }
                  return;
              }
              break;
          }
          case 1: {
              // The bag holds every current tile type. specialPairs stores two bytes per direction
              // tile, its type and then its cellSpecials flag, so the flags can be put back after
              // the refill.
              shuffleBag = new byte[rows * this.cols];
              int pairCount = 0;
              for (int row = 0; row < this.rows; row++) {
                  for (int col = 0; col < this.cols; col++) {
                      if (isDirectionTile(Level.cellSpecials[row][col])) pairCount++;
                  }
              }
              this.specialPairs = new byte[pairCount << 1];
              int bagIndex = 0;
              int pairIndex = 0;
              sevenCount = 0;
              for (int row = 0; row < rows; row++) {
                  for (int col = 0; col < this.cols; col++) {
                      // Cells are 28 px apart, and col 8, row 8 land on the screen centre.
                      this.sendMessage(7,3, (GameEngine.SCREEN_WIDTH >> 1) + (col - 8) * 28, (GameEngine.SCREEN_HEIGHT >> 1) + (row - 8) * 28, col, row, cellTypes[row][col]);
                      if (isDirectionTile(Level.cellSpecials[row][col])) {
                          this.specialPairs[pairIndex++] = this.cellTypes[row][col];
                          this.specialPairs[pairIndex++] = Level.cellSpecials[row][col];
                      }
                      // sevenCount caps how many 7 tiles the refill may place.
                      if (this.cellTypes[row][col] == 7) sevenCount++;
                      this.shuffleBag[bagIndex] = this.cellTypes[row][col];
                      bagIndex++;
                      this.cellTypes[row][col] = -1;
                      Level.cellSpecials[row][col] = 0;
                      this.cells[row][col].actor.setKind((byte) 0);
                      this.cells[row][col].setContent(this.cellTypes[row][col], -1,
                              (byte) 0);
                  }
              }
              this.sendMessage(29,0,0, 0, 0, 0, 0);
              sequenceStep++;
              break;
          }
          
          case 2: {
              this.bagSize = this.shuffleBag.length - 1;
              // Refill the emptied cells from the shuffled bag, avoiding ready-made lines of three.
              do {
                  // Only cells still at -1 are filled, so a pass that left fewer than 2 moves is
                  // emptied again first (case 1 emptied the board for the first pass). The
                  // do-while re-tests countMoves and stops once it returns 2 or more.
                  for (int row = 0; row < this.rows; row++) {
                      for (int col = 0; col < this.cols; col++) {
                          this.cellTypes[row][col] = -1;
                          Level.cellSpecials[row][col] = 0;
                      }
                  }
                  int sevenLimit = sevenCount;
                  int placedSevens = 0;
                  for (int row = 0; row < this.rows; row++) {
                      for (int col = 0; col < this.cols; col++) {
                          if (this.cellTypes[row][col] == -1) {
                              byte b = -1;
                              boolean horizontal = true;
                              boolean tooManySevens = false;
                              // Draws repeat while the drawn tile would complete three in a column
                              // or row with placed neighbours on either side, or would exceed the
                              // count of 7 tiles taken off the board. vertical starts true only to
                              // force the first draw.
                              for (boolean vertical = true; vertical || horizontal || tooManySevens; vertical = (row > 1 && b == this.cellTypes[row - 1][col] && b == this.cellTypes[row - 2][col] || row > 0 && row < this.rows - 1 && b == this.cellTypes[row - 1][col] && b == this.cellTypes[row + 1][col] || row < this.rows - 2 && b == this.cellTypes[row + 1][col] && b == this.cellTypes[row + 2][col]), horizontal = (col > 1 && b == this.cellTypes[row][col - 1] && b == this.cellTypes[row][col - 2] || col > 0 && col < this.cols - 1 && b == this.cellTypes[row][col - 1] && b == this.cellTypes[row][col + 1] || col < this.cols - 2 && b == this.cellTypes[row][col + 1] && b == this.cellTypes[row][col + 2])) {
                                  byte drawn;
                                  // Bag draw: a random slot below bagSize is swapped into the top
                                  // slot and taken. With 64 cells the first draw picks from slots
                                  // 0..62 into slot 63. When bagSize reaches 0, slot 0 is taken
                                  // and the whole bag is reused, so a type can be drawn more often
                                  // than it was on the board.
                                  if (this.bagSize == 0) {
                                      drawn = this.shuffleBag[this.bagSize];
                                      this.bagSize = this.shuffleBag.length - 1;
                                  } else {
                                      int pick = (Math.abs(GameEngine.random.nextInt())) % this.bagSize;
                                      byte swap = this.shuffleBag[this.bagSize];
                                      this.shuffleBag[this.bagSize] = this.shuffleBag[pick];
                                      this.shuffleBag[pick] = swap;
                                      drawn = this.shuffleBag[this.bagSize];
                                      this.bagSize--;
                                  }
                                  b = drawn;
                                  tooManySevens = (drawn == 7 && placedSevens + 1 > sevenLimit);
                              }
                              if (b == 7) placedSevens++;
                              this.sendMessage(28, 3, originX + 14 + col * 28, originY + 14 + row * 28, 0, 0, b);
                              this.cellTypes[row][col] = b;
                              // A 7 tile always gets flag 4 in cellSpecials.
                              if (this.cellTypes[row][col] == 7) {
                                  Level.cellSpecials[row][col] = 4;
                                  this.cells[row][col].setContent(this.cellTypes[row][col],
                                          0, Level.cellSpecials[row][col]);
                              } else this.cells[row][col].setContent(this.cellTypes[row][col],
                                      0, (byte) 0);
                          }
                      }
                  }
              } while (countMoves() < 2);

              // Each saved flag goes back onto a random unflagged tile of the same type.
              for (int j = 0; j < specialPairs.length; j += 2)
              	markRandomTile(specialPairs[j], specialPairs[j + 1]);
              
              int changed = 0;
              while (changed < 8) {
                  int index;
                  // Index 0..63 assumes an 8 x 8 board, so index 27 gives row 3, col 3. A cell can
                  // be chosen and counted again. Only cells with a type and a non-rotatable phase
                  // count.
                  int row = (index = randomRange(0, 63)) / 8;
                  int col = index % 8;
                  if (!isRotatable(cells[row][col].actor.getKind())
                                  && this.cellTypes[row][col] != -1) {
                      this.cells[row][col].setContent(
                              this.cellTypes[row][col], -1,
                              (byte) 0);
                      changed++;
                  }
              }
              this.stepTime = 0;
              sequenceStep = sequenceStep + 1;
              levelNumber++;
              
              Level.shownScore = 0;
              Level.levelStartScore = score;
              // The level's target grows with the level number. After the third shuffle levelNumber
              // is 3, so stageStep = 1750 + 2250 = 4000 and targetScore = score + 12000.
              // levelStartScore must be set from score first.
              int stageStep = 1750 + levelNumber * 750;
              Level.targetScore = levelStartScore + stageStep * levelNumber;
              HudRenderer.setValue(6,0);
              break;
          }

            case 3:
            	// Phase 3 waits while any type 29 item exists, then converts one cell with effect
            	// type -1 every 200 ms. It advances once none is left.
            	if(hasItemOfType(29)) {
            		break;
            	}
              if (stepTime > 200L) {
                  for (int row = 0; row < rows; row++) {
                      for (int col = 0; col < this.cols; col++) {
                          if (this.cells[row][col].actor.getState() == -1) {
                              int x = originX + 14 + col * 28;
                              int y = originY + 14 + row * 28;
                              this.cells[row][col].setContent(
                                      this.cellTypes[row][col], 10, (byte) 0);
                              this.sendMessage(1, 9, x, y, 0, 0, 10);
                              stepTime = 0;
                              return;
                          }
                      }
                  }
                  sequenceStep = sequenceStep + 1;
              } else return;
              break;
          case 4:
        	  item = effectList.linkNext;
              // Phase 4 waits while the item linked after effectList is of type 7, 28, 13 or 6.
              // With no linked item it proceeds.
              if (!(item != null && (item.type == 7 || item.type == 28 || item.type == 13 || item.type == 6))) {
                  this.drawBoard();
                  // From the fifth shuffle on, state 11 is entered and the board flags are saved,
                  // only once while GameEngine.deepDigUnlocked is false.
                  if(levelNumber > 4 && !GameEngine.deepDigUnlocked) {
                	  GameEngine.deepDigUnlocked = true;
                	  this.changeState(11);
                	  GameEngine.saveStats();
                      saveState(
                      		GameEngine.getMode() + 2,
                    		GameEngine.flatten(cellSpecials));
                  }
                  stepTime = 0;
                  sequenceStep = sequenceStep + 1;
                  this.sendMessage(9, 1, GameEngine.SCREEN_WIDTH / 2,
                		  GameEngine.SCREEN_HEIGHT / 2, 0, 0, 14);
              }
              break;
          case 5:
              // Phases 5 and 6 each hold for one second before moving on. Phase 7 ends the
              // sequence and rearms phase 0.
              if (stepTime < 1000L) return;
              this.stepTime = 0;
              this.sendMessage(9, 1, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2, 0, 0, 11);
              sequenceStep = sequenceStep + 1;
              break;
          case 6:
              if (stepTime < 1000L) return;
              this.stepTime = 0;
              sequenceStep = sequenceStep + 1;
              break;
          case 7:
              Level.active = false;
              sequenceStep = 0;
              break;
          }
      }
      if (mode == M_TIME) {
          if (!Level.extraTimeActive) return;
          // One bonusStep counts as 2 s per call, not per elapsed time, and elapsed is unused here.
          // With the initial defaultLimit of 60 and bonusStep 3, refilledMs is 6000 and remainingMs
          // is 54000.
          int refilledMs = Level.bonusStep * 2000;
          int remainingMs = Level.defaultLimit * 1000 - Level.bonusStep * 2000;
          switch (sequenceStep) {
          case 0:
              // Ends once the refilled whole seconds reach secondsLeft.
              if (refilledMs / 1000 > Level.secondsLeft - 1) {
                  this.removeItemsOfType(32);
                  sequenceStep = sequenceStep + 1;
              } else {
                  HudRenderer.setValue(3, refilledMs);
                  HudRenderer.setValue(4, remainingMs);
                  // This is true only while bonusStep is 1, so message 32 goes out on the first
                  // step alone.
                  if (refilledMs / 2000 == 1) {
                      int[] offsets = Resources.slots[1].getAnchor(4, 0, 0, 0);
                      sendMessage(32, 9,
                              HudRenderer.getRecordX(4) + offsets[0],
                              HudRenderer.getRecordY(4),
                              HudRenderer.getRecordX(1),
                              HudRenderer.getRecordY(1), 5);
                  }
                  Level.bonusStep++;
                  return;
              }
              break;
          case 1:
              Level.bonusLevel = 0;
              Level.bonusStep = 1;
              Level.extraTimeActive = false;
              sequenceStep = 0;
              break;
          }
      }
  }

  /**
   * Marks at most one tile: the unflagged cell of tileType reached once remaining counts down to
   * zero, so each such cell is as likely.
   */
  private void markRandomTile(byte tileType, byte flag) {
      int candidates = 0;
      for (int row = 0; row < rows; row++) {
          for (int col = 0; col < this.cols; col++) {
              if (cellTypes[row][col] == tileType
                      && Level.cellSpecials[row][col] == 0) candidates++;
          }
      }
      int remaining = randomRange(0, candidates - 1);
      for (int row = 0; row < rows; row++) {
          for (int col = 0; col < this.cols; col++) {
              if (this.cellTypes[row][col] == tileType
                      && Level.cellSpecials[row][col] == 0) {
                  if (remaining == 0) {
                      Level.cellSpecials[row][col] = flag;
                      this.cells[row][col].setContent(
                              this.cellTypes[row][col], 0, flag);
                      return;
                  }
                  remaining--;
              }
          }
      }
      return;
  }

  // Bit mask of the cells along one line that belong to runs of three or more equal tiles.
  private int computeLineMask(int x, int y, int dx, int dy, byte[][] grid) {
      // Bit index is the column for a horizontal walk and the row for a vertical one. The cell
      // after the start is read before any bounds check, so the line must hold at least two cells.
      // A run breaks on a type change, on -1 or 7, when either effect type is not empty, or when
      // isOpenTile returns false for the next item. Runs shorter than three lose their bits. A row
      // A A A B B gives 0b00111 = 7.
      if (x < 0 || x >= this.cols || y < 0 || y >= rows) return 0;
      byte runLength = 1;
      byte current = grid[y][x];
      int currentType = this.cells[y][x].actor.getState();
      int cx = x;
      int cy = y;
      int mask = (dx != 0) ? 1 << cx : 1 << cy;
      cx += dx;
      cy += dy;
      for (;;) {
          byte previous = current;
          current = grid[cy][cx];
          int previousType = currentType;
          currentType = this.cells[cy][cx].actor.getState();
          boolean blocked = !(isRestingState(previousType) && isRestingState(currentType));
          if (previous != current || blocked || !isOpenTile(this.cells[cy][cx].value) || previous == -1 || current == -1 || previous == 7 || current == 7) {
              if (runLength < 3) {
                  for (int k = 1; k <= runLength; k++) {
                      if (dx != 0) mask &= ~(1 << cx - dx * k);
                      else mask &= ~(1 << cy - dy * k);
                  }
              }
              if (dx != 0) mask |= 1 << cx;
              else mask |= 1 << cy;
              runLength = 1;
          } else {
              runLength++;
              if (dx != 0) mask |= 1 << cx;
              else mask |= 1 << cy;
          }
          cx += dx;
          cy += dy;
          if (cx < 0 || cx >= this.cols || cy < 0 || cy >= rows) break;
      }
      if (runLength < 3) {
          for (int k = 1; k <= runLength; k++) {
              if (dx != 0) mask &= ~(1 << cx - dx * k);
              else mask &= ~(1 << cy - dy * k);
          }
      }
      return mask;
  }

  /**
   * Bit 0x1 means a swap between the selected and cursor cells. Bit 0x2 counts toward bonusCount
   * and plays a sound by cascadeStep. Returns false when nothing matched, or when a swap matched
   * neither of its cells.
   */
  private boolean findMatches(int flags) {
      for (int row = 0; row < this.rows; row++) {
          this.activeMask[row] = 0;
          revealedMask[row] = 0;
      }
      int rowFound = 0;
      int colFound = 0;
      boolean sevenSwapped = false;
      int[] columnMasks = new int[cols];
      int[] rowMasks = new int[this.rows];
      for (int col = 0; col < this.cols; col++) {
          columnMasks[col] = this.computeLineMask(col, 0, 0, 1, this.cellTypes);
          colFound |= columnMasks[col] != 0 ? 1 : 0;
      }
      for (int row = 0; row < this.rows; row++) {
          rowMasks[row] = this.computeLineMask(0, row, 1, 0, this.cellTypes);
          rowFound |= rowMasks[row] != 0 ? 1 : 0;
      }
      if ((flags & 0x1) != 0) {
          byte selectedType = this.cellTypes[this.selRow][this.selCol];
          byte otherType = this.cellTypes[this.cursorRow][this.cursorCol];
          // A swapped 7 tile counts as matched even without a line.
          if (selectedType == 7) {
              this.activeMask[this.selRow] |= 1 << this.selCol;
              sevenSwapped = true;
          } else if (otherType == 7) {
              this.activeMask[this.cursorRow] |= 1 << this.cursorCol;
              sevenSwapped = true;
          }
      }
      if (rowFound == 0 && colFound == 0 && !sevenSwapped) return false;
      int[] previousMask = this.activeMask;
      for (int row = 0; row < this.rows; row++) {
          for (int col = 0; col < this.cols; col++)
              this.activeMask[row] |= rowMasks[row] & 1 << col
                      | ((columnMasks[col] & 1 << row) != 0 ? 1 : 0) << col;
      }
      if ((flags & 0x1) != 0 && (this.activeMask[this.selRow] & 1 << this.selCol) == 0 && (this.activeMask[this.cursorRow] & 1 << this.cursorCol) == 0) {
          this.activeMask = previousMask;
          return false;
      }
      for (int row = 0; row < this.rows; row++) {
          for (int col = 0; col < this.cols; col++) {
              if ((this.activeMask[row] & 1 << col) != 0) {
                  // 0x10 marks a cell as already counted, so countTile runs once per cell however
                  // often it is matched.
                  if ((Level.cellFlags[row][col] & 0x10) == 0) {
                      this.countTile(row, col);
                  }
                  Level.cellFlags[row][col] |= 0x10;
                  this.handleSpecialCell(row, col, sevenSwapped);
              }
          }
      }
      // When both swapped cells are in lines and no 7 is involved, the selected cell earns 50.
      if ((flags & 0x1) != 0 && !sevenSwapped && (this.activeMask[this.selRow] & 1 << this.selCol) != 0 && (this.activeMask[this.cursorRow] & 1 << this.cursorCol) != 0) {
          Level.addCellScore(50, this.selRow, this.selCol, 0);
      }
      boolean revealed = false;
      if ((flags & 0x1) != 0) {
          // The walks use a copy taken before any reveal. revealedMask records revealed cells so
          // that none is revealed twice.
          int[] snapshot = new int[this.activeMask.length];
          for (int k = 0; k < snapshot.length; k++)
              snapshot[k] = this.activeMask[k];
          // Pass 0 starts from the selected cell and pass 1 from the cursor cell. From each, the
          // walk follows the matched run down, up, right and left.
          for (int pass = 0; pass < 2; pass++) {
              int startRow = this.selRow;
              int startCol = this.selCol;
              if (pass == 1) {
                  startRow = this.cursorRow;
                  startCol = this.cursorCol;
              }
              if (startRow != -1 && startCol != -1
                      && (snapshot[startRow] & 1 << startCol) != 0
                      && (revealedMask[startRow] & 1 << startCol) == 0) {
                  if (this.isTileFlagged(this.cellTypes[startRow][startCol], Level.cellSpecials[startRow][startCol], 1)) {
                      this.revealCell(startRow,
                              startCol, this.cellTypes[startRow][startCol], false);
                      revealedMask[startRow] |= 1 << startCol;
                      revealed = true;
                  }
                  for (int row = startRow + 1; row < this.rows
                          && ((snapshot[row] & (1 << startCol)) != 0); row++) {
                      if (this.isTileFlagged(this.cellTypes[row][startCol], Level.cellSpecials[row][startCol], 1)) {
                          this.revealCell(row, startCol,
                                  this.cellTypes[row][startCol], false);
                          revealedMask[row] |= 1 << startCol;
                          revealed = true;
                      }
                  }
                  for (int row = startRow - 1; row >= 0
                          && ((snapshot[row] & (1 << startCol)) != 0); row--) {
                      if (this.isTileFlagged(this.cellTypes[row][startCol], Level.cellSpecials[row][startCol], 1)) {
                          this.revealCell(row, startCol,
                                  this.cellTypes[row][startCol], false);
                          revealedMask[row] |= 1 << startCol;
                          revealed = true;
                      }
                  }
                  for (int col = startCol + 1; col < this.cols
                          && ((snapshot[startRow] & (1 << col)) != 0); col++) {
                      if (this.isTileFlagged(this.cellTypes[startRow][col], Level.cellSpecials[startRow][col], 1)) {
                          this.revealCell(startRow, col,
                                  this.cellTypes[startRow][col], false);
                          revealedMask[startRow] |= 1 << col;
                          revealed = true;
                      }
                  }
                  for (int col = startCol - 1; col >= 0
                          && (snapshot[startRow] & (1 << col)) != 0; col--) {
                      if (this.isTileFlagged(this.cellTypes[startRow][col], Level.cellSpecials[startRow][col], 1)) {
                          this.revealCell(startRow, col,
                                  this.cellTypes[startRow][col], false);
                          revealedMask[startRow] |= 1 << col;
                          revealed = true;
                      }
                  }
              }
          }
      }

      // Fallback for when no run through a swapped cell revealed anything.
      if (!revealed) {
          for (int row = 0; row < this.rows; row++) {
              for (int col = 0; col < this.cols; col++) {
                  if ((this.activeMask[row] & 1 << col) != 0 && (revealedMask[row] & 1 << col) == 0 && this.isTileFlagged(this.cellTypes[row][col], Level.cellSpecials[row][col], 1)) {
                      this.revealCell(row, col,
                              this.cellTypes[row][col], false);
                      revealedMask[row] |= 1 << col;
                  } else if (Level.mode == M_TIME && Level.autoPlay && (this.activeMask[row] & 1 << col) != 0
                          && (flags & 1) != 0
                          && (this.selRow == row && this.selCol == col || this.cursorRow == row && this.cursorCol == col)) {
                      Level.cellSpecials[row][col] = 1;
                      this.revealCell(row, col,
                              this.cellTypes[row][col], false);
                  }
              }
          }
      }
      // Per-cell chain data is reset before the steps below rebuild it. They run in this order,
      // with forced moves skipped in mode 2.
      for (int row = 0; row < this.rows; row++) {
          this.resolveMask[row] = 0;
          for (int col = 0; col < this.cols; col++) {
              this.actorFlags[row][col] = 8192;
              for (int k = 0; k < 5; k++)
                  this.cellInfo[row][col][k] = -11;
          }
      }
      this.computeChainLengths();
      this.markGroups(flags);
      this.scoreGroups();
      if (Level.mode != M_LINES) this.applyForcedMoves();
      this.applyCellFlags();
      for (int row = 0; row < this.rows; row++) {
          for (int col = 0; col < this.cols; col++) {
              if (isRestingState(this.cells[row][col].actor.getState())) {
                  this.settledTypes[row][col] = this.cellTypes[row][col];
              }
          }
      }
      // comboTimer is set just before the test, so bonusCount rises on every call with bit 0x2.
      this.comboTimer = 2000;
      if (this.comboTimer > 0L && (flags & 0x2) != 0) this.bonusCount++;
      if ((flags & 0x2) != 0) {
          if (this.cascadeStep == 1) GameEngine.playSound((short) 1, 0);
          else if (this.cascadeStep == 2) {
              GameEngine.playSound((short) 2, 0);
          } else GameEngine.playSound((short) 0, 0);
      }
      if (Level.mode == M_TIME && (flags & 0x1) != 0) {
          // streakBonus grows by 100 per swap match and is added whole to score each time. From
          // 0, three matches add 100 + 200 + 300. The popup shows only for values 200 to 900.
          Level.streakBonus += 100;
          if (!Level.bonusMode) {
              Level.bonusTimeMs = 4000L;
              if (Level.streakBonus < 1000 && Level.streakBonus > 100)
                  this.sendMessage(8, 3, HudRenderer.lastX, HudRenderer.lastY, 0,0,streakBonus);
          }
          if (Level.bonusMode && !Level.autoPlay) {
        	  elapsedTime = 3000L;
        	  comboScore += 100;
          }
          Level.score += Level.streakBonus;
      }
      if (Level.mode != M_LINES) this.flushScores((flags & 0x1) != 0);
      return true;
  }

  /**
   * Mode 2 counts only kind 2. In other modes, kind 1 skips cells flagged 7 and kind 3 sets the
   * value rather than adding to it.
   */
  private static void addCellScore(int amount, int row, int col, int kind) {
      if (Level.mode == M_LINES) {
          if (kind != 2) return;
      } else if (kind == 1) {
          if (Level.cellSpecials[row][col] == 7) return;
      } else if (kind == 3) {
          Level.pendingPoints[row][col] = amount;
          return;
      }
      Level.pendingPoints[row][col] += amount;
  }


   private void flushScores(boolean withBonus) {
      for(int row = 0; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            if(pendingPoints[row][col] > 0) {
               int points = pendingPoints[row][col];
               int multiplier = 1;
               if(mode == M_CLASSIC) {
                  multiplier = levelNumber;
               } else if(mode == M_TIME) {
                  multiplier = levelScale;
               }

               if(mode == M_TIME || mode == M_LIMITED_MOVES) {
                  if(pendingPoints[row][col] == 650) {
                     // With the stored value 650 this gives 500 + 5 * 150 = 1250. A stored 500 is
                     // kept as it is, and any other value is multiplied by five.
                     points = 500 + 5 * (pendingPoints[row][col] - 500);
                  } else if(pendingPoints[row][col] != 500) {
                     points *= 5;
                  }
               }

               int frame = this.cascadeStep;
               if(mode == M_LINES) {
                  frame = 0;
               }

               // Example in mode 1: a stored 100 becomes 500, and with levelScale 2 and cascadeStep
               // 1 it becomes 500 * 2 * 2 = 2000. Mode 2 ignores cascadeStep.
               points = points * multiplier * (frame + 1);
               score += points;
               // GameEngine.rescueUnlocked makes this trigger fire at most once.
               if(mode == M_TIME && !GameEngine.rescueUnlocked && score > 100000) {
                  GameEngine.rescueUnlocked = true;
                  this.changeState(11);
                  GameEngine.saveStats();
               }

               int extra = 0;
               // extra only enlarges the number shown in the popup; it is never added to score.
               if(mode == M_TIME && streakBonus > 100 && withBonus) {
                  extra = streakBonus;
               }

               boolean hidden = false;
               Effect first;
               // The popup is skipped while the first effect linked after effectList has type 13.
               if((first = effectList.linkNext) != null) {
                  if(first.type == 13) {
                     hidden = true;
                  } else {
                     hidden = false;
                  }
               } else {
                  hidden = false;
               }

               if(!hidden) {
                  sendMessage(3, 3, originX + col * 28, originY + row * 28, 0, 0, points + extra);
               }

               HudRenderer.setValue(2, score);
               // Zeroing the cell stops the next flush from paying the same points again.
               pendingPoints[row][col] = 0;
            }
         }
      }

   }

   private void handleSpecialCell(int row, int col, boolean immediate) {
      if(mode == M_TIME && !gameOver && (cellSpecials[row][col] == 5 || cellSpecials[row][col] == 6) && bonusLevel < 60) {
         lastBonus = 10;
         if(cellSpecials[row][col] == 5) {
            lastBonus = 5;
         }

         this.addCellScore(250, row, col, 1);
         // Resetting the type makes each special cell pay out only once.
         cellSpecials[row][col] = 0;
         sendMessage(4, 3, originX + 14 + col * 28, originY + 14 + row * 28, 40, 300, lastBonus);
         if(bonusLevel > 60) {
            bonusLevel = 60;
         }
      }

      if(mode == M_LIMITED_MOVES && cellSpecials[row][col] == 7) {
         ++boostLevel;
         ++this.comboStep;
         if(!immediate) {
            this.boostCol = col;
            this.boostRow = row;
            this.boostPending = true;
         } else {
            // Example: with boostLevel 2 and comboStep 1 this is 155 + 10 + 0 = 165; a second step
            // in the same combo adds 105 more.
            this.addCellScore(155 + boostLevel * 5 + (this.comboStep - 1) * 105, row, col, 3);
         }

         cellSpecials[row][col] = 0;
         HudRenderer.setValue(11, boostLevel);
      }

   }

   private void revealCell(int row, int col, int color, boolean forced) {
      this.explodeCell(row, col, color, forced, false);
   }

   private void explodeCell(int row, int col, int color, boolean forced, boolean showSparks) {
      // each cell is handled at most once per pass
      if((this.revealedMask[row] & 1 << col) != 0) {
         return;
      }
      this.revealedMask[row] |= 1 << col;
      if(!isRestingState(cells[row][col].actor.getState())) {
         return;
      }

      if(cellSpecials[row][col] == 4) {
         byte selectedType = -1;
         if(this.selRow >= 0 && this.selCol >= 0) {
            selectedType = cellTypes[this.selRow][this.selCol];
         }

         byte cursorType = -1;
         if(this.cursorRow >= 0 && this.cursorCol >= 0) {
            cursorType = cellTypes[this.cursorRow][this.cursorCol];
         }

         // The colour to clear is taken from the selected cell. A type 7 selection defers to the
         // cursor cell, and a type 7 cell here defers to the incoming colour. With neither
         // available, the cell above is used, or the cell below when on the top row.
         int targetType = selectedType;
         boolean clearBoard = false;
         if(!forced) {
            if(selectedType == 7) {
               targetType = cursorType;
            }

            if(cellTypes[row][col] == 7 && color != 7) {
               targetType = color;
            }

            if(targetType == -1) {
               if(row > 0) {
                  targetType = cellTypes[row - 1][col];
               } else {
                  targetType = cellTypes[row + 1][col];
               }
            }

            // Two type 7 cells swapped together clear the whole board and keep both positions as
            // the chain ends for finishChain.
            if(selectedType == 7 && cursorType == 7) {
               this.chainRow = this.cursorRow;
               this.chainCol = this.cursorCol;
               this.chainEndRow = this.selRow;
               this.chainEndCol = this.selCol;
               if(!chainFound) {
                  chainFound = true;
               }

               clearBoard = true;
            }
         } else {
            byte neighbourType;
            // In forced mode the colour comes from the right neighbour, or from the left one in
            // the last column. A type 7 neighbour maps to colour 0.
            if(col >= this.cols - 1) {
               targetType = neighbourType = cellTypes[row][col - 1];
            } else {
               targetType = neighbourType = cellTypes[row][col + 1];
            }

            clearBoard = false;
            if(neighbourType == 7) {
               targetType = 0;
            }

            // Flag 16 marks a tile as already counted, so countTile runs only once per tile; the
            // same pattern recurs below.
            if((cellFlags[row][col] & 16) == 0) {
               this.countTile(row, col);
            }

            cellFlags[row][col] |= 16;
            this.activeMask[row] |= 1 << col;
         }

         // The path is emptied first so that recordChainCell starts writing again at slot 0.
         this.clearChain();

         for(int r = 0; r < this.rows; ++r) {
            for(int c = 0; c < this.cols; ++c) {
               if(clearBoard || cellTypes[r][c] == targetType) {
                  this.activeMask[r] |= 1 << c;
                  this.marks[r][c] = 9;
                  if(cellSpecials[r][c] != 7) {
                     this.addCellScore(50, r, c, 1);
                  }

                  if(showSparks && cellSpecials[r][c] == 7) {
                     sendMessage(10, 21, originX + 14 + c * 28, originY + 14 + r * 28, 0, 0, targetType);
                  }

                  this.handleSpecialCell(r, c, true);
                  if(!clearBoard) {
                     this.chainRow = row;
                     this.chainCol = col;
                  }

                  if(!clearBoard) {
                     this.recordChainCell(r, c, targetType);
                  }

                  // A matching cell that carries flag 1 explodes in turn. The origin is excluded
                  // so the recursion does not start over on itself.
                  if(isTileFlagged(cellTypes[r][c], cellSpecials[r][c], 1) && (r != row || c != col)) {
                     this.revealCell(r, c, color, false);
                  }
               }
            }
         }

         this.comboStep = 0;
         if(!clearBoard) {
            this.drawChainPath();
         } else {
            this.finishChain();
         }

         this.addCellScore(50, row, col, 1);
         return;
      }

      if(cellSpecials[row][col] == 3) {
         flagBits |= 4;
         GameEngine.playSound((short)4, 0);
         int cleared = 0;

         // three columns around the cell
         for(int offset = -1; offset <= 1; ++offset) {
            if(col + offset >= 0) {
               // Offsets only grow, so once a column falls past the right edge, no later one fits
               // either.
               if(col + offset >= this.cols) {
                  break;
               }

               for(int r = 0; r < this.rows; ++r) {
                  this.activeMask[r] |= 1 << col + offset;
                  this.marks[r][col + offset] = 17;
                  this.handleSpecialCell(r, col + offset, false);
                  cells[r][col + offset].actor.setLock(1);
                  ++cleared;
                  int x = originX + 14 + (col + offset) * 28;
                  int y = originY + 14 + r * 28;
                  Effect effect;
                  (effect = new Effect()).setup(42, 9, x, y, (Math.abs(col + offset - r) << 1) + 2, 0, color);
                  addFirstItem(effect);
                  this.activateTile(r, col + offset, true, (Math.abs(col + offset - r) << 1) + 2);
               }
            }
         }

         // three rows around the cell
         for(int offset = -1; offset <= 1; ++offset) {
            if(row + offset >= 0) {
               if(row + offset >= this.rows) {
                  break;
               }

               for(int c = 0; c < this.cols; ++c) {
                  this.activeMask[row + offset] |= 1 << c;
                  this.marks[row + offset][c] = 17;
                  this.handleSpecialCell(row + offset, c, false);
                  cells[row + offset][c].actor.setLock(1);
                  ++cleared;
                  int x = originX + 14 + c * 28;
                  int y = originY + 14 + (row + offset) * 28;
                  Effect effect;
                  (effect = new Effect()).setup(42, 9, x, y, (Math.abs(row + offset - c) << 1) + 2, 0, color);
                  addFirstItem(effect);
                  this.activateTile(row + offset, c, true, (Math.abs(row + offset - c) << 1) + 2);
               }
            }
         }

         // Cells where the rows and columns cross are counted twice. On an 8x8 board with a
         // centred cell, cleared is 48, giving 50 + 46 * 50 = 2350.
         this.addCellScore(50 + (cleared - 2) * 50, row, col, 1);
         int baseX = originX;
         int baseY = originY;
         sendMessage(5, 9, baseX + col * 28 + 14, baseY, baseX + col * 28 + 14, baseY + this.rows * 28, color);
         if(col > 0) {
            sendMessage(5, 9, baseX + col * 28 - 10, baseY, baseX + col * 28 - 10, baseY + this.rows * 28, color);
         }

         if(col < this.cols - 1) {
            sendMessage(5, 9, baseX + col * 28 + 37, baseY, baseX + col * 28 + 37, baseY + this.rows * 28, color);
         }

         sendMessage(5, 9, baseX, baseY + row * 28 + 14, baseX + this.cols * 28, baseY + row * 28 + 14, color);
         if(row > 0) {
            sendMessage(5, 9, baseX, baseY + row * 28 - 10, baseX + this.cols * 28, baseY + row * 28 - 10, color);
         }

         if(row < this.rows - 1) {
            sendMessage(5, 9, baseX, baseY + row * 28 + 37, baseX + this.cols * 28, baseY + row * 28 + 37, color);
         }

         return;
      }

      if(cellSpecials[row][col] == 2) {
         flagBits |= 4;
         GameEngine.playSound((short)4, 0);
         int cleared = 0;

         for(int r = 0; r < this.rows; ++r) {
            int distance = Math.abs(row - r);
            this.activeMask[r] |= 1 << col;
            this.marks[r][col] = 5;
            this.handleSpecialCell(r, col, false);
            cells[r][col].actor.setLock(1);
            ++cleared;
            int x = originX + 14 + col * 28;
            int y = originY + 14 + r * 28;
            Effect effect;
            (effect = new Effect()).setup(42, 9, x, y, (distance << 1) + 2, 0, color);
            addFirstItem(effect);
            this.activateTile(r, col, true, (distance << 1) + 2);
         }

         for(int c = 0; c < this.cols; ++c) {
            int distance = Math.abs(col - c);
            this.activeMask[row] |= 1 << c;
            this.marks[row][c] = 5;
            this.handleSpecialCell(row, c, false);
            cells[row][c].actor.setLock(1);
            ++cleared;
            int x = originX + 14 + c * 28;
            int y = originY + 14 + row * 28;
            Effect effect;
            (effect = new Effect()).setup(42, 9, x, y, (distance << 1) + 2, 0, color);
            addFirstItem(effect);
            this.activateTile(row, c, true, (distance << 1) + 2);
         }

         // The origin cell is counted in both loops, so cleared equals rows + cols. On an 8x8
         // board this gives 50 + 14 * 50 = 750.
         this.addCellScore(50 + (cleared - 2) * 50, row, col, 1);
         int baseX = originX;
         int baseY = originY;
         sendMessage(5, 9, baseX + col * 28 + 14, baseY, baseX + col * 28 + 14, baseY + this.rows * 28, color);
         sendMessage(5, 9, baseX, baseY + row * 28 + 14, baseX + this.cols * 28, baseY + row * 28 + 14, color);
         return;
      }

      if(cellSpecials[row][col] == 1) {
         sendMessage(1, 28, originX + 14 + col * 28, originY + 14 + row * 28, 4, 0, 1);
         GameEngine.playSound((short)3, 0);
         int cleared = 0;

         // 3x3 area around the cell
         for(int r = row - 1; r <= row + 1 && r < this.rows; ++r) {
            if(r >= 0) {
               for(int c = col - 1; c <= col + 1 && c < this.cols; ++c) {
                  if(c >= 0) {
                     if((cellFlags[r][c] & 16) == 0) {
                        this.countTile(r, c);
                     }

                     cellFlags[r][c] |= 16;
                     this.activeMask[r] |= 1 << c;
                     this.marks[r][c] = 3;
                     this.handleSpecialCell(r, c, false);
                     cells[r][c].actor.setLock(1);
                     ++cleared;
                     // Cells in the blast are pushed 14 pixels away from the centre, and the cell
                     // beyond each of them by 9.
                     if(r < row) {
                        cells[r][c].actor.setNextOffsetY(-14, 6);
                     }

                     if(r > row) {
                        cells[r][c].actor.setNextOffsetY(14, 6);
                     }

                     if(c < col) {
                        cells[r][c].actor.setNextOffsetX(-14, 6);
                     }

                     if(c > col) {
                        cells[r][c].actor.setNextOffsetX(14, 6);
                     }

                     if(r < row && r > 0) {
                        cells[r - 1][c].actor.setNextOffsetY(-9, 6);
                     }

                     if(r > row && r < this.rows - 1) {
                        cells[r + 1][c].actor.setNextOffsetY(9, 6);
                     }

                     if(c < col && c > 0) {
                        cells[r][c - 1].actor.setNextOffsetX(-9, 6);
                     }

                     if(c > col && c < this.cols - 1) {
                        cells[r][c + 1].actor.setNextOffsetX(9, 6);
                     }

                     this.activateTile(r, c, true, 0);
                     if(isTileFlagged(cellTypes[r][c], cellSpecials[r][c], 1) && (r != row || c != col)) {
                        this.revealCell(r, c, color, false);
                     }
                  }
               }
            }
         }

         // A full 3x3 area gives 20 + 9 * 20 = 200; a corner cell, which touches only 4 cells,
         // gives 100.
         this.addCellScore(20 + cleared * 20, row, col, 1);
      }
   }

   /**
    * The new effect is placed at the front of the effect list.
    */
   private static void sendMessage(int type, int frame, int x, int y, int targetX, int targetY, int value) {
      Effect effect;
      (effect = new Effect()).setup(type, frame, x, y, targetX, targetY, value);
      addFirstItem(effect);
   }

   private void clearChain() {
      chainLength = 0;

      for(int i = 0; i < this.chainPath.length; ++i) {
         for(int j = 0; j < this.chainPath[i].length; ++j) {
            this.chainPath[i][j] = 0;
         }
      }

   }

   /**
    * Slot 0 holds the chain start and is written only on the first call after clearChain. Every
    * call appends one cell, so chainLength must stay below the 40 slots of chainPath.
    */
   private void recordChainCell(int row, int col, int type) {
      int left = originX + 14;
      int top = originY + 14;
      int startX = left + this.chainCol * 28;
      int startY = top + this.chainRow * 28;
      int x = left + col * 28;
      int y = top + row * 28;
      if(chainLength == 0) {
         this.chainPath[chainLength][0] = (short)startX;
         this.chainPath[chainLength][1] = (short)startY;
         this.chainPath[chainLength][2] = (short)type;
         sendMessage(1, 9, startX, startY, 0, chainLength << 1, 0);
         sendMessage(1, 9, startX, startY, 0, chainLength << 1, 1);
         ++chainLength;
      }

      this.chainPath[chainLength][0] = (short)x;
      this.chainPath[chainLength][1] = (short)y;
      this.chainPath[chainLength][2] = (short)type;
      ++chainLength;
   }

   private void finishChain() {
      GameEngine.playSound((short)4, 0);
      int left = originX + 14;
      int top = originY + 14;
      int delay = 0;
      sendMessage(13, 0, left + this.chainCol * 28, top + this.chainRow * 28, left, top + this.cols * 28, 1);

      // Rows are swept from the bottom up, and each row's line waits (rows - row) * 2 frames.
      // Every type 7 tile is counted once.
      for(int row = this.rows - 1; row >= 0; --row) {
         for(int col = 0; col < this.cols; ++col) {
            if(col == 0) {
               int lineY = top + row * 28;
               int endX = left + 7 * 28;
               int endY = lineY;
               delay = this.rows - row << 1;
               sendMessage(13, delay, left, lineY, endX, endY, 1);
            }

            if(cellTypes[row][col] == 7) {
               if((cellFlags[row][col] & 16) == 0) {
                  this.countTile(row, col);
               }

               cellFlags[row][col] |= 16;
            }
         }

         sendMessage(13, delay, left, top + (row > 0 ? row - 1 : row) * 28, left + (this.rows - 1) * 28, top + row * 28, 1);
      }

      // The two chain ends are counted here as well, in case the sweep above left them out.
      if(cellTypes[this.chainRow][this.chainCol] == 7) {
         if((cellFlags[this.chainRow][this.chainCol] & 16) == 0) {
            this.countTile(this.chainRow, this.chainCol);
         }

         cellFlags[this.chainRow][this.chainCol] |= 16;
      }

      if(cellTypes[this.chainEndRow][this.chainEndCol] == 7) {
         if((cellFlags[this.chainEndRow][this.chainEndCol] & 16) == 0) {
            this.countTile(this.chainEndRow, this.chainEndCol);
         }

         cellFlags[this.chainEndRow][this.chainEndCol] |= 16;
      }

   }

   private void drawChainPath() {
      // Entries after slot 0 end at the first zero coordinate, which is why clearChain zeroes the
      // array. With three or more points, the ones nearest the start in x and in y are moved to
      // slots 1 and 2.
      if(chainLength >= 3) {
         short[][] swap = new short[1][3];
         int minDx = 10000;
         int minDy = 10000;

         for(int i = 1; i < this.chainPath.length && this.chainPath[i][1] != 0 && this.chainPath[i][0] != 0; ++i) {
            int dx = Math.abs(this.chainPath[i][0] - this.chainPath[0][0]);
            int dy = Math.abs(this.chainPath[i][1] - this.chainPath[0][1]);
            if(dx < minDx) {
               minDx = dx;
            }

            if(dy < minDy) {
               minDy = dy;
            }
         }

         boolean foundY = false;
         boolean foundX = false;

         // move the nearest points to slots 1 and 2
         for(int i = 1; i < this.chainPath.length && this.chainPath[i][1] != 0 && this.chainPath[i][0] != 0; ++i) {
            if(Math.abs(this.chainPath[i][0] - this.chainPath[0][0]) == minDx) {
               for(int j = 0; j < this.chainPath[i].length; ++j) {
                  swap[0][j] = this.chainPath[i][j];
                  this.chainPath[i][j] = this.chainPath[1][j];
                  this.chainPath[1][j] = swap[0][j];
               }

               foundX = true;
            }

            if(Math.abs(this.chainPath[i][1] - this.chainPath[0][1]) == minDy) {
               for(int j = 0; j < this.chainPath[i].length; ++j) {
                  swap[0][j] = this.chainPath[i][j];
                  this.chainPath[i][j] = this.chainPath[2][j];
                  this.chainPath[2][j] = swap[0][j];
               }

               foundY = true;
            }

            if(foundY && foundX) {
               break;
            }
         }
      }

      flagBits |= 4;
      GameEngine.playSound((short)6, 0);

      // A segment whose next slot is empty is drawn back to the start point instead, which closes
      // the path. Each segment starts 2 frames after the previous one.
      for(int i = 0; i < chainLength; ++i) {
         if(this.chainPath[i + 1][0] > 0 && this.chainPath[i][0] > 0) {
            sendMessage(6, i << 1, this.chainPath[i][0], this.chainPath[i][1], this.chainPath[i + 1][0], this.chainPath[i + 1][1], this.chainPath[i + 1][2]);
         } else {
            sendMessage(6, i << 1, this.chainPath[i][0], this.chainPath[i][1], this.chainPath[0][0], this.chainPath[0][1], this.chainPath[0][2]);
         }
      }

   }

   private void computeChainLengths() {
      for(int row = this.rows - 1; row >= 0; --row) {
         for(int col = this.cols - 1; col >= 0; --col) {
            if((this.activeMask[row] & 1 << col) != 0 && cellTypes[row][col] != 7) {
               byte type = cellTypes[row][col];
               // When the cell itself is not in the empty state, every run loop is skipped and
               // both counts stay at 1.
               boolean free = isRestingState(cells[row][col].actor.getState());
               byte horizontal = 1;
               byte vertical = 1;

               int i;
               for(i = col + 1; free && i < this.cols && type == cellTypes[row][i] && isRestingState(cells[row][i].actor.getState()) && (this.activeMask[row] & 1 << i) != 0; ++i) {
                  ++horizontal;
               }

               for(i = col - 1; free && i >= 0 && type == cellTypes[row][i] && isRestingState(cells[row][i].actor.getState()) && (this.activeMask[row] & 1 << i) != 0; --i) {
                  ++horizontal;
               }

               // A run of two does not count as a match, so it drops back to the cell alone; only
               // runs of three or more survive.
               if(horizontal > 1 && horizontal < 3) {
                  horizontal = 1;
               }

               for(i = row + 1; free && i < this.rows && type == cellTypes[i][col] && isRestingState(cells[i][col].actor.getState()) && (this.activeMask[i] & 1 << col) != 0; ++i) {
                  ++vertical;
               }

               for(i = row - 1; free && i >= 0 && type == cellTypes[i][col] && isRestingState(cells[i][col].actor.getState()) && (this.activeMask[i] & 1 << col) != 0; --i) {
                  ++vertical;
               }

               if(vertical > 1 && vertical < 3) {
                  vertical = 1;
               }

               byte total;
               // A cell sitting in both a row run and a column run is counted in each, hence the
               // minus one: a run of 3 across and 3 down gives 5. The value is only kept when it
               // beats the total already stored for the cell.
               if((total = (byte)(horizontal + vertical - 1)) > cellInfo[row][col][0]) {
                  cellInfo[row][col][0] = total;
                  cellInfo[row][col][2] = vertical;
                  cellInfo[row][col][1] = horizontal;
               }
            }
         }
      }

   }


    /**
     * For every active cell still waiting to be resolved, picks the cell of its group that gets resolved
     * and marks the other cells of the same type in that cell's row and column.
     */
    private void markGroups(int flags) {
        // Bit 0 of flags enables the swapped-cell preference. Only active cells with slot 0 above 3
        // and state -11 are handled. Cells are visited row by row, so a cell set to -9 earlier fails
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
                // unless cellSpecials is 7. Otherwise it takes the special path.
                if (type >= 7) {
                    if (this.cellInfo[row][col][1] <= 5 && this.cellInfo[row][col][2] <= 5) {
                        if (this.cellSpecials[row][col] != 7) {
                            this.resolveMask[row] |= 1 << col;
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
                        if (this.cellSpecials[row][col] != 7) {
                            // match stays true only if all four neighbours share cellTypes. A side
                            // that fails its bounds check counts as a mismatch, so such a cell is
                            // resolved at once.
                            boolean match = true;

                            if (row > 0 && this.cellTypes[row][col] == this.cellTypes[row - 1][col]) {
                                match = match & true;
                            } else {
                                match = false;
                            }

                            if (row < this.rows - 1 && this.cellTypes[row][col] == this.cellTypes[row + 1][col]) {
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
                                this.resolveMask[row] |= 1 << col;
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
                    int chosenRow = row;
                    int chosenCol = col;
                    byte biggest = type;
                    int groupSettled = 0;
                    int hitRow = row;
                    int hitCol = col;

                    // Pass k = 0 tries the selection and k = 1 the cursor cell. A row or
                    // column of -1 means that cell is unset.
                    if ((flags & 1) != 0) {
                        for (int k = 0; k < 2 && match == false; k++) {
                            int swapRow = this.selRow;
                            int swapCol = this.selCol;
                            if (k == 1) {
                                swapRow = this.cursorRow;
                                swapCol = this.cursorCol;
                            }

                            if (match == false && swapRow != -1 && swapCol != -1) {
                                if ((this.activeMask[swapRow] & 1 << swapCol) != 0) {
                                    // The cell itself counts as a hit when the swapped cell is
                                    // active, its row equals either swapped row, and its column
                                    // equals either swapped column.
                                    if (row == this.selRow || row == this.cursorRow) {
                                        if (col == this.selCol || col == this.cursorCol) {
                                            match = true;
                                            hitRow = swapRow;
                                            hitCol = swapCol;
                                        }
                                    }
                                }
                            }

                            // Each walk stops at the first inactive cell, so a swapped cell is found
                            // only inside an unbroken run of active cells.
                            for (int j = row + 1; match == false && j < this.rows && (this.activeMask[j] & 1 << col) != 0; j++) {
                                if (j == swapRow && col == swapCol) {
                                    match = true;
                                    hitRow = j;
                                    hitCol = col;
                                }
                            }

                            for (int j = row - 1; match == false && j >= 0 && (this.activeMask[j] & 1 << col) != 0; j--) {
                                if (j == swapRow && col == swapCol) {
                                    match = true;
                                    hitRow = j;
                                    hitCol = col;
                                }
                            }

                            for (int j = col + 1; match == false && j < this.cols && (this.activeMask[row] & 1 << j) != 0; j++) {
                                if (row == swapRow && j == swapCol) {
                                    match = true;
                                    hitRow = row;
                                    hitCol = j;
                                }
                            }

                            for (int j = col - 1; match == false && j >= 0 && (this.activeMask[row] & 1 << j) != 0; j--) {
                                if (row == swapRow && j == swapCol) {
                                    match = true;
                                    hitRow = row;
                                    hitCol = j;
                                }
                            }
                        }
                    }

                    if (match) {
                        chosenRow = hitRow;
                        chosenCol = hitCol;
                        // When the chosen cell's cellSpecials is 7, resolution moves two rows up, or
                        // failing that two columns left. The target must be active, not resolved
                        // and of the same cellTypes.
                        if (this.cellSpecials[chosenRow][chosenCol] == 7) {
                            if (chosenRow - 2 > 0 && (this.activeMask[chosenRow - 2] & 1 << chosenCol) != 0 && this.cellInfo[chosenRow - 2][chosenCol][3] != 0 && this.cellTypes[chosenRow - 2][chosenCol] == this.cellTypes[chosenRow][chosenCol]) {
                                chosenRow -= 2;
                            } else if (chosenCol - 2 > 0 && (this.activeMask[chosenRow] & 1 << chosenCol - 2) != 0 && this.cellInfo[chosenRow][chosenCol - 2][3] != 0 && this.cellTypes[chosenRow][chosenCol - 2] == this.cellTypes[chosenRow][chosenCol]) {
                                chosenCol -= 2;
                            }
                        }

                        this.resolveMask[chosenRow] |= 1 << chosenCol;
                        this.cellInfo[chosenRow][chosenCol][3] = 0;

                        // These four loops cover the whole row and column, gaps included. Every
                        // active, unresolved cell of the same type gets -9 and so is skipped
                        // later.
                        for (int j = chosenRow + 1; j < this.rows; j++) {
                            if ((this.activeMask[j] & 1 << chosenCol) != 0 && this.cellInfo[j][chosenCol][3] != 0 && this.cellTypes[j][chosenCol] == this.cellTypes[chosenRow][chosenCol]) {
                                this.cellInfo[j][chosenCol][3] = -9;
                            }
                        }

                        for (int j = chosenRow - 1; j >= 0; j--) {
                            if ((this.activeMask[j] & 1 << chosenCol) != 0 && this.cellInfo[j][chosenCol][3] != 0 && this.cellTypes[j][chosenCol] == this.cellTypes[chosenRow][chosenCol]) {
                                this.cellInfo[j][chosenCol][3] = -9;
                            }
                        }

                        for (int j = chosenCol + 1; j < this.cols; j++) {
                            if ((this.activeMask[chosenRow] & 1 << j) != 0 && this.cellInfo[chosenRow][j][3] != 0 && this.cellTypes[chosenRow][j] == this.cellTypes[chosenRow][chosenCol]) {
                                this.cellInfo[chosenRow][j][3] = -9;
                            }
                        }

                        for (int j = chosenCol - 1; j >= 0; j--) {
                            if ((this.activeMask[chosenRow] & 1 << j) != 0 && this.cellInfo[chosenRow][j][3] != 0 && this.cellTypes[chosenRow][j] == this.cellTypes[chosenRow][chosenCol]) {
                                this.cellInfo[chosenRow][j][3] = -9;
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
                                        chosenRow = x;
                                        chosenCol = y;
                                    }

                                    // The first cell that is unresolved and whose cellTypes
                                    // differs from settledTypes settles the group, and the scan ends
                                    // there.
                                    if (type > 3 && this.cellInfo[x][y][3] != 0 && this.cellTypes[x][y] != this.settledTypes[x][y]) {
                                        byte max = this.cellInfo[x][y][0];
                                        int bestRow = x;
                                        int bestCol = y;

                                        for (int j = x + 1; j < this.rows; j++) {
                                            if ((this.activeMask[j] & 1 << y) != 0 && this.cellTypes[j][y] == this.cellTypes[x][y] && this.cellInfo[j][y][0] > max) {
                                                bestRow = j;
                                            }
                                        }

                                        for (int j = x - 1; j >= 0; j--) {
                                            if ((this.activeMask[j] & 1 << y) != 0 && this.cellTypes[j][y] == this.cellTypes[x][y] && this.cellInfo[j][y][0] > max) {
                                                bestRow = j;
                                            }
                                        }

                                        for (int j = y + 1; j < this.cols; j++) {
                                            if ((this.activeMask[x] & 1 << j) != 0 && this.cellTypes[x][j] == this.cellTypes[x][y] && this.cellInfo[x][j][0] > max) {
                                                bestCol = j;
                                            }
                                        }

                                        for (int j = y - 1; j >= 0; j--) {
                                            if ((this.activeMask[x] & 1 << j) != 0 && this.cellTypes[x][j] == this.cellTypes[x][y] && this.cellInfo[x][j][0] > max) {
                                                bestCol = j;
                                            }
                                        }

                                        // A larger cell both along the column and along the
                                        // row: the larger of the two is kept (the column's on a
                                        // tie), so the chosen cell stays on the found cell's lines.
                                        if (bestRow != x && bestCol != y) {
                                            if (this.cellInfo[x][bestCol][0] > this.cellInfo[bestRow][y][0]) bestRow = x;
                                            else bestCol = y;
                                        }
                                        chosenRow = bestRow;
                                        chosenCol = bestCol;

                                        this.resolveMask[chosenRow] |= 1 << chosenCol;
                                        this.cellInfo[chosenRow][chosenCol][3] = 0;

                                        for (int j = chosenRow + 1; j < this.rows; j++) {
                                            if ((this.activeMask[j] & 1 << chosenCol) != 0 && this.cellInfo[j][chosenCol][3] != 0 && this.cellTypes[j][chosenCol] == this.cellTypes[chosenRow][chosenCol]) {
                                                this.cellInfo[j][chosenCol][3] = -9;
                                            }
                                        }

                                        for (int j = chosenRow - 1; j >= 0; j--) {
                                            if ((this.activeMask[j] & 1 << chosenCol) != 0 && this.cellInfo[j][chosenCol][3] != 0 && this.cellTypes[j][chosenCol] == this.cellTypes[chosenRow][chosenCol]) {
                                                this.cellInfo[j][chosenCol][3] = -9;
                                            }
                                        }

                                        for (int j = chosenCol + 1; j < this.cols; j++) {
                                            if ((this.activeMask[chosenRow] & 1 << j) != 0 && this.cellInfo[chosenRow][j][3] != 0 && this.cellTypes[chosenRow][j] == this.cellTypes[chosenRow][chosenCol]) {
                                                this.cellInfo[chosenRow][j][3] = -9;
                                            }
                                        }

                                        for (int j = chosenCol - 1; j >= 0; j--) {
                                            if ((this.activeMask[chosenRow] & 1 << j) != 0 && this.cellInfo[chosenRow][j][3] != 0 && this.cellTypes[chosenRow][j] == this.cellTypes[chosenRow][chosenCol]) {
                                                this.cellInfo[chosenRow][j][3] = -9;
                                            }
                                        }

                                        // Setting x and y to their bounds ends both loops. The
                                        // pending increments push them one past, which still fails
                                        // both tests.
                                        groupSettled = 1;
                                        x = this.rows;
                                        y = this.cols;
                                    }

                                }
                            }
                        }
                    }

                    // nothing resolved above: mark the chosen cell and the rest of its row and column
                    if (groupSettled == 0 && type > 3 && this.cellInfo[chosenRow][chosenCol][3] != -9) {
                        this.resolveMask[chosenRow] |= 1 << chosenCol;
                        this.cellInfo[chosenRow][chosenCol][3] = 0;

                        // These two loops go only downward and rightward. They start at the chosen
                        // cell itself, which is skipped because its state is now 0.
                        for (int j = chosenRow; j < this.rows; j++) {
                            if ((this.activeMask[j] & 1 << chosenCol) != 0 && this.cellInfo[j][chosenCol][3] != 0 && this.cellTypes[j][chosenCol] == this.cellTypes[chosenRow][chosenCol]) {
                                this.cellInfo[j][chosenCol][3] = -9;
                            }
                        }

                        for (int j = chosenCol; j < this.cols; j++) {
                            if ((this.activeMask[chosenRow] & 1 << j) != 0 && this.cellInfo[chosenRow][j][3] != 0 && this.cellTypes[chosenRow][j] == this.cellTypes[chosenRow][chosenCol]) {
                                this.cellInfo[chosenRow][j][3] = -9;
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Each active cell with its resolveMask bit set gets an actorFlags value that is a multiple of 1
     * << 13 = 8192, plus points. For example, 12 << 13 = 98304 is shared by a plain type 6 (250
     * points) and a type of 7 or more with no slot at 5.
     */
    private void scoreGroups() {
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                if ((this.activeMask[row] & 1 << col) != 0 && (this.resolveMask[row] & 1 << col) != 0) {
                    byte type = this.cellInfo[row][col][0];
                    byte horizontal = this.cellInfo[row][col][1];
                    byte vertical = this.cellInfo[row][col][2];

                    // Types below 3 get a flag but no points.
                    if (type < 3) {
                        this.actorFlags[row][col] = 1 << 13;
                    } else if (type == 3) {
                        this.actorFlags[row][col] = 2 << 13;
                        addCellScore(50, row, col, 1);
                    } else if (type == 4) {
                        this.actorFlags[row][col] = 4 << 13;
                        addCellScore(100, row, col, 1);
                    } else if (type == 5) {
                        // A type 5 scores 500 when slot 1 or slot 2 is 5, otherwise 150.
                        if (horizontal == 5 || vertical == 5) {
                            this.actorFlags[row][col] = 16 << 13;
                            addCellScore(500, row, col, 1);
                        } else {
                            this.actorFlags[row][col] = 8 << 13;
                            addCellScore(150, row, col, 1);
                        }
                    } else if (type == 6) {
                        if (horizontal == 6 || vertical == 6) {
                            this.actorFlags[row][col] = 32 << 13;
                            // bonusSeen is only ever set to true in this file, never cleared.
                            if (bonusSeen == false) {
                                bonusSeen = true;
                            }
                            addCellScore(400, row, col, 1);
                        } else {
                            this.actorFlags[row][col] = 12 << 13;
                            addCellScore(250, row, col, 1);
                        }

                    } else if (type >= 7) {
                        // A type of 7 or more scores 650 when a slot is 5 and both are below 6,
                        // 250 when both are below 6 without a 5, and 400 otherwise.
                        if (horizontal < 6 && vertical < 6) {
                            if (horizontal == 5 || vertical == 5) {
                                this.actorFlags[row][col] = 24 << 13;
                                addCellScore(650, row, col, 1);
                            } else {
                                this.actorFlags[row][col] = 12 << 13;
                                addCellScore(250, row, col, 1);
                            }
                        } else {
                            this.actorFlags[row][col] = 32 << 13;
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
                        byte runIndex = 0;

                        // Each walk numbers cells moving away from the scoring cell: downward -1,
                        // -2, … with code 1, upward 1, 2, … with code 2, rightward 1, 2, … with
                        // code 8, leftward -1, -2, … with code 4. A walk stops at the first cell
                        // with its resolveMask bit set or a different cellTypes, and it does not
                        // test activeMask. For example, two matching cells below get -1 and -2.
                        // Each cell walked also copies this cell's actorFlags.
                        for (int k = row + 1; k < this.rows && (this.resolveMask[k] & 1 << col) == 0 && same == this.cellTypes[k][col];
                             k++) {
                            runIndex--;
                            this.cellInfo[k][col][3] = runIndex;
                            this.cellInfo[k][col][4] = 1;
                            this.actorFlags[k][col] = this.actorFlags[row][col];
                        }

                        runIndex = 0;

                        for (int k = row - 1; k >= 0 && (this.resolveMask[k] & 1 << col) == 0 && same == this.cellTypes[k][col];
                             k--) {
                            runIndex++;
                            this.cellInfo[k][col][3] = runIndex;
                            this.cellInfo[k][col][4] = 2;
                            this.actorFlags[k][col] = this.actorFlags[row][col];
                        }

                        runIndex = 0;

                        for (int k = col + 1; k < this.cols && (this.resolveMask[row] & 1 << k) == 0 && same == this.cellTypes[row][k];
                             k++) {
                            runIndex++;
                            this.cellInfo[row][k][3] = runIndex;
                            this.cellInfo[row][k][4] = 8;
                            this.actorFlags[row][k] = this.actorFlags[row][col];
                        }

                        runIndex = 0;

                        for (int k = col - 1; k >= 0 && (this.resolveMask[row] & 1 << k) == 0 && same == this.cellTypes[row][k];
                             k--) {
                            runIndex--;
                            this.cellInfo[row][k][3] = runIndex;
                            this.cellInfo[row][k][4] = 4;
                            this.actorFlags[row][k] = this.actorFlags[row][col];
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles active type-3 cells in state -11. It resolves one cell of the group as -13, sets the
     * other same-type cells in that cell's row and column to -12, and awards 50 points. A group
     * where a visited animator reports state 7 gets no fallback and no points.
     */
    private void applyForcedMoves() {
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                if (this.cellInfo[r][c][0] == 3 && (this.activeMask[r] & 1 << c) != 0 && this.cellInfo[r][c][3] == -11) {
                    boolean special = false;

                    boolean match = false;
                    // find the first cell of the group that can be resolved, remembering the group's first cell
                    int firstRow = -1;
                    int chosenRow = -1;
                    int chosenCol = -1;
                    // The scan starts at (r, c), which is active and of the same type, so the
                    // first hit is always (r, c). That keeps chosenRow and chosenCol from staying
                    // -1.
                    for (int j = r; j < this.rows; ++j) {
                        for (int i = c; i < this.cols; ++i) {
                            if ((this.activeMask[j] & 1 << i) != 0 && this.cellTypes[j][i] == this.cellTypes[r][c]) {
                                if (firstRow == -1) {
                                    firstRow = j;
                                    chosenRow = j;
                                    chosenCol = i;
                                }
                                // (r, c) itself is in state -11, so it qualifies here unless its
                                // cellTypes equals its settledTypes.
                                if (this.cellInfo[j][i][3] != -13 && this.cellTypes[j][i] != this.settledTypes[j][i]) {
                                    if (this.cells[j][i].actor.getState() == 7) {
                                        special = true;
                                    }
                                    this.cellInfo[j][i][3] = -13;
                                    // These four loops mark the whole row and column, gaps
                                    // included. Cells already at -13 keep their state, and an
                                    // animator is reset only when its mark is 0.
                                    for (int k = j + 1; k < this.rows; k++) {
                                        if ((this.activeMask[k] & 1 << i) != 0 && this.cellTypes[k][i] == this.cellTypes[j][i]) {
                                            if (this.cells[k][i].actor.getState() == 7) {
                                                special = true;
                                            }
                                            if (this.cellInfo[k][i][3] != -13) {
                                                this.cellInfo[k][i][3] = -12;
                                                if (this.marks[k][i] == 0) {
                                                    this.cells[k][i].actor.setState(0);
                                                }
                                            }
                                        }
                                    }

                                    for (int k = j - 1; k >= 0; k--) {
                                        if ((this.activeMask[k] & 1 << i) != 0 && this.cellTypes[k][i] == this.cellTypes[j][i]) {
                                            if (this.cells[k][i].actor.getState() == 7) {
                                                special = true;
                                            }
                                            if (this.cellInfo[k][i][3] != -13) {
                                                this.cellInfo[k][i][3] = -12;
                                                if (this.marks[k][i] == 0) {
                                                    this.cells[k][i].actor.setState(0);
                                                }
                                            }
                                        }
                                    }

                                    for (int k = i + 1; k < this.cols; k++) {
                                        if ((this.activeMask[j] & 1 << k) != 0 && this.cellTypes[j][k] == this.cellTypes[j][i]) {
                                            if (this.cells[j][k].actor.getState() == 7) {
                                                special = true;
                                            }
                                            if (this.cellInfo[j][k][3] != -13) {
                                                this.cellInfo[j][k][3] = -12;
                                                if (this.marks[j][k] == 0) {
                                                    this.cells[j][k].actor.setState(0);
                                                }
                                            }
                                        }
                                    }

                                    for (int k = i - 1; k >= 0; k--) {
                                        if ((this.activeMask[j] & 1 << k) != 0 && this.cellTypes[j][k] == this.cellTypes[j][i]) {
                                            if (this.cells[j][k].actor.getState() == 7) {
                                                special = true;
                                            }
                                            if (this.cellInfo[j][k][3] != -13) {
                                                this.cellInfo[j][k][3] = -12;
                                                if (this.marks[j][k] == 0) {
                                                    this.cells[j][k].actor.setState(0);
                                                }
                                            }
                                        }
                                    }

                                    match = true;
                                    chosenRow = j;
                                    chosenCol = i;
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
                    if (!special && !match && this.cellInfo[chosenRow][chosenCol][3] != -9 && chosenRow != -1 && chosenCol != -1) {
                        // Here chosenRow and chosenCol are (r, c). Only cells below it and to its
                        // right are set to -9.
                        this.cellInfo[chosenRow][chosenCol][3] = -13;
                        for (int k = chosenRow; k < this.rows; k++) {
                            if ((this.activeMask[k] & 1 << chosenCol) != 0 && this.cellTypes[k][chosenCol] == this.cellTypes[chosenRow][chosenCol]) {
                                if (this.cells[k][chosenCol].actor.getState() == 7) {
                                    special = true;
                                }
                                if (this.cellInfo[k][chosenCol][3] != -13) {
                                    this.cellInfo[k][chosenCol][3] = -9;
                                    if (this.marks[k][chosenCol] == 0) {
                                        this.cells[k][chosenCol].actor.setState(0);
                                    }
                                }
                            }
                        }

                        for (int k = chosenCol; k < this.cols; k++) {
                            if ((this.activeMask[chosenRow] & 1 << k) != 0 && this.cellTypes[chosenRow][k] == this.cellTypes[chosenRow][chosenCol]) {
                                if (this.cells[chosenRow][k].actor.getState() == 7) {
                                    special = true;
                                }
                                if (this.cellInfo[chosenRow][k][3] != -13) {
                                    this.cellInfo[chosenRow][k][3] = -9;
                                    if (this.marks[chosenRow][k] == 0) {
                                        this.cells[chosenRow][k].actor.setState(0);
                                    }
                                }
                            }
                        }
                    }

                    // Points go only if no state-7 animator has been seen in this group and the
                    // chosen cell reached -13.
                    if (!special && this.cellInfo[chosenRow][chosenCol][3] == -13) {
                        addCellScore(50, chosenRow, chosenCol, 1);

                    }
                }
            }
        }
    }


    // Sets the flag bits of the active cells from their piece info and hands link flags on to the
    // partner cell of a piece.
    private void applyCellFlags() {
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
                            actorFlags[i][j] |= 0x100;
                            // When both 0x8000 and 0x10000 are set, 0x8000 is cleared here and the
                            // link passes to the partner cell.
                            if ((actorFlags[i][j] & 0x18000) == 98304) {
                                actorFlags[i][j] &= ~0x8000;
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
                                // The partner takes the link only when its resolveMask bit is clear
                                // and its type matches.
                                if ((resolveMask[i + di] & 1 << j + dj) == 0 && cellTypes[i + di][j + dj] == cellTypes[i][j]) {
                                    actorFlags[i + di][j + dj] &= ~0x10000;
                                    actorFlags[i + di][j + dj] |= 0x100;
                                    // info[3] is 0 in this branch, so this clears 512 << 0 =
                                    // 0x200.
                                    actorFlags[i + di][j + dj] &= ~(512 << Math.abs(cellInfo[i][j][3]));
                                    cellInfo[i + di][j + dj][3] = -10;
                                }
                            } else if ((actorFlags[i][j] & 0x30000) == 196608) {
                                actorFlags[i][j] &= ~0x20000;
                                int di = 0;
                                int dj = 0;
                                if (orientation == 5) {
                                    di = i < rows - 1 && cellTypes[i + 1][j] == cellTypes[i][j] ? 1 : -1;
                                } else {
                                    dj = j < cols - 1 && cellTypes[i][j + 1] == cellTypes[i][j] ? 1 : -1;
                                }
                                if ((resolveMask[i + di] & 1 << j + dj) == 0 && cellTypes[i + di][j + dj] == cellTypes[i][j]) {
                                    actorFlags[i + di][j + dj] &= ~0x10000;
                                    actorFlags[i + di][j + dj] |= 0x100;
                                    actorFlags[i + di][j + dj] &= ~(512 << Math.abs(cellInfo[i][j][3]));
                                    cellInfo[i + di][j + dj][3] = -10;
                                }
                            }
                        } else if (Math.abs(cellInfo[i][j][3]) <= 7 && Math.abs(cellInfo[i][j][3]) > 0) {
                            // |info[3]| from 1 to 7 sets one bit from 0x400 up to 0x10000; for
                            // example, 3 gives 512 << 3 = 0x1000.
                            actorFlags[i][j] |= 512 << Math.abs(cellInfo[i][j][3]);
                            actorFlags[i][j] |= cellInfo[i][j][4];
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the available swaps, one per cell and direction, and leaves them in moveList in
     * row-major order, or null when there are none. Direction bits are 1 up, 2 down, 4 right and 8
     * left.
     */
    private int countMoves() {
        boolean found = false;
        // Each direction counts separately, so a cell with two swaps adds two.
        int swapCount = 0;
        byte swapDirs[][] = new byte[rows][cols];
        moveList = null;
        byte colors[] = new byte[colourWeights.length];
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
                            // isOpenTile.
                            if (isOpenTile(cells[r - 3][c - 2].value) && isOpenTile(cells[r - 2][c - 2].value)) {
                                swapDirs[r - 2][c - 2] |= 1;
                                ++swapCount;
                                found = true;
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
                            if (isOpenTile(cells[r - 2][c - 3].value) && isOpenTile(cells[r - 2][c - 2].value)) {
                                swapDirs[r - 2][c - 2] |= 8;
                                ++swapCount;
                                found = true;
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
                            if (isOpenTile(cells[r - 2][c - 2].value) && isOpenTile(cells[r - 1][c - 2].value)) {
                                swapDirs[r - 2][c - 2] |= 2;
                                ++swapCount;
                                found = true;
                            }
                        }
                    }
                    if (c < cols + 1) {
                        int line = (rowBits[r] & (7 << (c + 1))) | (1 << (c + 1));
                        line >>= c + 1;
                        int side = (colBits[c + 1] & (31 << (r - 2))) | (1 << r);
                        side >>= r - 2;
                        if ((line & 7) == 7 || (side & 7) == 7 || ((side >> 1) & 7) == 7 || ((side >> 2) & 7) == 7) {
                            if (isOpenTile(cells[r - 2][c - 2].value) && isOpenTile(cells[r - 2][c - 1].value)) {
                                swapDirs[r - 2][c - 2] |= 4;
                                ++swapCount;
                                found = true;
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
                    swapDirs[i][j] |= 4;
                    ++swapCount;
                    found = true;
                }
            }

        }

        if (found) {
            moveList = new int[0];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (swapDirs[i][j] != 0) {
                        int previous[] = moveList;
                        moveList = new int[previous.length + 1];
                        System.arraycopy(previous, 0, moveList, 0, previous.length);
                        // Packs the row into bits 4-7, the column into bits 0-3 and the direction
                        // bits into bits 8-11, so a row or column above 15 would wrap. Example:
                        // row 2, column 5, direction 4 gives 0x425.
                        moveList[previous.length] = ((i & 0xf) << 4) | (j & 0xf) | ((swapDirs[i][j] & 0xf) << 8);
                    }
                }

            }

            // the first entry on a tile of type 0 or 1 goes to the front
            for (int n = 0; n < moveList.length; n++) {
                // Masking with 0xff drops the direction bits before the shift.
                int row = (moveList[n] & 0xff) >> 4;
                int col = moveList[n] & 0xf;
                if (cells[row][col].value == 0 || cells[row][col].value == 1) {
                    if (n != 0) {
                        int first = moveList[0];
                        moveList[0] = moveList[n];
                        moveList[n] = first;
                    }
                    break;
                }
            }

        }

        return swapCount;
    }

    /**
     * Move 0 resets to rest, moves 1 to 4 start a highlight step (up, left, right, down) and
     * move 5 marks a selection. moveStep always restarts at 0.
     */
    private void setCursorMove(byte move) {
        cursorMove = move;
        moveStep = 0;
        switch (cursorMove) {
            default:
                break;

            case 0:
                cursorDx = 0;
                cursorDy = 0;
                animStage = 0;
                break;
            case 1:
                cursorDx = 0;
                cursorDy = 14;
                // After a selection (animStage 2) the step runs as stage 3, otherwise as stage 1.
                animStage = animStage != 2 ? 1 : 3;
                // Stepping up should leave cursorRow below anchorRow. Otherwise the highlight
                // wrapped round or came back to its start, which forces stage 1 and sets
                // cancelled; moves 2 to 4 use the same test.
                if (anchorRow <= cursorRow) {
                    animStage = 1;
                    cancelled = true;
                }
                break;
            case 2:
                cursorDy = 0;
                cursorDx = 14;
                animStage = animStage != 2 ? 1 : 3;
                if (anchorCol <= cursorCol) {
                    animStage = 1;
                    cancelled = true;
                }
                break;
            case 3:
                cursorDy = 0;
                cursorDx = -14;
                animStage = animStage != 2 ? 1 : 3;
                if (anchorCol >= cursorCol) {
                    animStage = 1;
                    cancelled = true;
                }
                break;
            case 4:
                cursorDx = 0;
                cursorDy = -14;
                animStage = animStage != 2 ? 1 : 3;
                if (anchorRow >= cursorRow) {
                    animStage = 1;
                    cancelled = true;
                }
                break;
            case 5:
                cursorDx = 0;
                cursorDy = 0;
                animStage = 2;
                break;
        }
    }

    /**
     * Only a non-empty cell whose actor is in state 0 is switched to state 2.
     */
    private void highlightTile(int row, int col) {
        Actor sprite = cells[row][col].actor;
        if (cellTypes[row][col] != -1 && sprite.getState() == 0) {
            sprite.setState(2);
        }
    }

    /**
     * Reads nothing unless the board is idle. Returns false only when the quit keys switch to
     * state 5.
     */
    private boolean handleInput() {
        boolean gameOn = true;

        byte keyA = GameEngine.leftSoftKey;
        byte keyB = GameEngine.rightSoftKey;

        if (isIdle()) {
            if (keyB != -1 && GameCanvas.justPressed(0x880040)) {
                changeState(5);
                gameOn = false;
            } else if (keyA != -1 && GameCanvas.justPressed(32)) {
                showHint();
            } else {

                boolean selectKey = GameCanvas.checkJustPressed(4112);
                boolean colBackKey = GameCanvas.checkJustPressed(2052);
                boolean colForwardKey = GameCanvas.checkJustPressed(8200);
                boolean rowBackKey = GameCanvas.checkJustPressed(513);
                boolean rowForwardKey = GameCanvas.checkJustPressed(32770);

                int state = cells[cursorRow][cursorCol].actor.getState();

                boolean selectable = state == 0 || state == 1 || state == 2;

                if (GameEngine.debugKeys && GameCanvas.justPressed(0x40000)) {
                    // Cycles the highlighted type through 0..7, and -1 becomes 0. Type 7 forces
                    // state 0 and special 4.
                    cellTypes[cursorRow][cursorCol] = (byte) ((cellTypes[cursorRow][cursorCol] + 1) % 8);

                    if (cellTypes[cursorRow][cursorCol] == 7) {
                        actorStates[cursorRow][cursorCol] = 0;
                        cellSpecials[cursorRow][cursorCol] = 4;
                    } else {
                        cellSpecials[cursorRow][cursorCol] = 0;
                    }
                    cells[cursorRow][cursorCol].setContent(cellTypes[cursorRow][cursorCol], actorStates[cursorRow][cursorCol], cellSpecials[cursorRow][cursorCol]);
                } else if (GameEngine.debugKeys && GameCanvas.justPressed(256)) {
                    // Modulo 7 keeps this row fill below type 7. Cells that fail isOpenTile keep
                    // their type.
                    int nextType = (cellTypes[cursorRow][cursorCol] + 1) % 7;

                    for (int j = 0; j < cols; j++) {
                        if (!isOpenTile(cells[cursorRow][j].value)) {
                            continue;
                        }
                        cellTypes[cursorRow][j] = (byte) nextType;
                        cells[cursorRow][j].setContent(cellTypes[cursorRow][j], actorStates[cursorRow][j], cellSpecials[cursorRow][j]);
                    }

                } else if (GameEngine.debugKeys && GameCanvas.justPressed(1024)) { // debug dump of the board
                    System.out.println("----------------------");
                    System.out.println("-- Debug Data ---");
                    System.out.println("Debug detail " + frameTicks + " score " + score);
                    System.out.println("----------------------");
                    System.out.println("");
                    System.out.println("m_boardJewelsArray & state array");
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                            System.out.print("   G " + cellTypes[i][j] + " S[" + actorStates[i][j] + "]T[" + cellSpecials[i][j] + "]B[" + cellFlags[i][j] + " JS " + cells[i][j].actor.getState() + " PJ " + settledTypes[i][j] + " ] ");
                        }

                        System.out.println("");
                    }

                    System.out.println("");
                    System.out.println("Tile Array");
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                            System.out.print("[ " + cells[i][j].value + " " + cells[i][j].state + "] ");
                        }

                        System.out.println("");
                    }

                } else if (GameEngine.debugKeys && GameCanvas.justPressed(0x20000)) {

                    int special = cellSpecials[cursorRow][cursorCol];
                    special = (byte) (special + 1);
                    // Mode 1 cycles the special through 0..6 skipping 4 (3 goes to 5), mode 3
                    // always sets 7 and other modes cycle 0..3.
                    if (Level.mode == M_TIME) {
                        cellSpecials[cursorRow][cursorCol] = (byte) (special % 7);

                        if (cellSpecials[cursorRow][cursorCol] == 4) {
                            cellSpecials[cursorRow][cursorCol] = (byte) (5);
                        }
                    } else if (Level.mode == M_LIMITED_MOVES) {
                        cellSpecials[cursorRow][cursorCol] = (byte) (7);
                    } else {
                        cellSpecials[cursorRow][cursorCol] = (byte) (special % 4);
                    }

                    cells[cursorRow][cursorCol].setContent(cellTypes[cursorRow][cursorCol], actorStates[cursorRow][cursorCol], cellSpecials[cursorRow][cursorCol]);

                } else if (selectKey) {
                    if (!cancelled && selectable && cellTypes[cursorRow][cursorCol] != -1) {
                        // Selecting the selected cell again clears the selection and returns to
                        // phase 0. Selecting a different cell while one is selected does nothing
                        // here.
                        if (selCol != -1 && selRow != -1) {
                            int currentState;
                            if (selCol == cursorCol && selRow == cursorRow && ((currentState = cells[cursorRow][cursorCol].actor.getState()) == 0 || currentState == 1)) {
                                cells[selRow][selCol].actor.setState(2);
                                selCol = -1;
                                selRow = -1;
                                setCursorMove((byte) 0);
                            }
                        } else {
                            selCol = cursorCol;
                            selRow = cursorRow;
                            cells[selRow][selCol].actor.setState(1);
                            setCursorMove((byte) 5);
                        }
                    }
                } else if (!cancelled && (state != 1 || cellTypes[cursorRow][cursorCol] != -1)) {
                    if (colBackKey) {
                        // The start is kept for the wrap test in setCursorMove, so setCursorMove has to
                        // run after the highlight moves and before handleSwap.
                        anchorRow = cursorRow;
                        anchorCol = cursorCol;
                        do {
                            // Adding cols - 1 keeps the modulo non-negative. The loop always steps
                            // at least once and passes over occupied cells.
                            cursorCol = (cursorCol + cols - 1) % cols;
                        } while (cells[cursorRow][cursorCol].isOccupied());
                        setCursorMove((byte) 2);
                        handleSwap();
                    } else if (colForwardKey) {
                        anchorRow = cursorRow;
                        anchorCol = cursorCol;
                        do {
                            cursorCol = (cursorCol + 1) % cols;
                        } while (cells[cursorRow][cursorCol].isOccupied());
                        setCursorMove((byte) 3);
                        handleSwap();
                    } else if (rowBackKey) {
                        anchorRow = cursorRow;
                        anchorCol = cursorCol;
                        do {
                            cursorRow = (cursorRow + rows - 1) % rows;
                        } while (cells[cursorRow][cursorCol].isOccupied());
                        setCursorMove((byte) 1);
                        handleSwap();
                    } else if (rowForwardKey) {
                        anchorRow = cursorRow;
                        anchorCol = cursorCol;
                        do {
                            cursorRow = (cursorRow + 1) % rows;
                        } while (cells[cursorRow][cursorCol].isOccupied());
                        setCursorMove((byte) 4);
                        handleSwap();
                    }
                }
            }
        }
        return gameOn;
    }

    /**
     * Rebuilds the type, state and special grids from the actors, narrowing the actor state to a
     * byte.
     */
    private void saveTileStates() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                cellTypes[i][j] = cells[i][j].actor.getColor();
                actorStates[i][j] = (byte) cells[i][j].actor.getState();
                cellSpecials[i][j] = cells[i][j].actor.getKind();
            }
        }
    }

    /**
     * Counts only cells whose actor state passes isRestingState. Types 0..7 tally in
     * sessionStats[3..10] and specials 1 and 2 in sessionStats[11] and [12]; type -1 adds nothing
     * by type.
     */
    private void countTile(int row, int col) {
        int state = cells[row][col].actor.getState();
        if (!isRestingState(state)) {
            return;
        }
        countedTiles++;
        if (cellTypes[row][col] != -1) {
            sessionStats[cellTypes[row][col] + 3]++;
        }
        if (cellSpecials[row][col] == 1) {
            sessionStats[11]++;
            return;
        }
        if (cellSpecials[row][col] == 2) {
            sessionStats[12]++;
        }
    }


	/**
	 * Per-frame update of the board, effects, scoring and mode-specific logic.
	 * {@code elapsed} is the elapsed time since the previous update.
	 */
	private void updatePlay(long elapsed)
	{
		try
		{
			if (!handleInput()) return;

			frameTicks = (byte) (frameTicks + 1);

			if (busyTicks > 0)
			{
				busyTicks = (byte) (busyTicks - 1);
			}
			else
			{
				busyTicks = 0;
			}

			tickCells();
			checkFinishedCells();
			updateItems(false);

			idleTime += elapsed;
			// Masking to 31 bits keeps idleTime non-negative; it wraps to 0 after 0x7fffffff
			// instead of turning negative.
			idleTime &= 0x7fffffff;

			// Sweeps a diagonal wave across the board, one diagonal per frame
			if ((eventFlags & 1) != 0 || (eventFlags & 2) != 0)
			{
				// Only cells on the diagonal row + column == waveDiagonal are advanced, and only if
				// they have a state and are not already playing. An 8x8 board has 15 diagonals, 0
				// to 14.
				for (int i = 0; i < rows; i++)
					for (int j = 0; j < cols; j++)
						if (i + j == waveDiagonal && cells[i][j].actor.getState() != -1
								&& cells[i][j].actor.getState() == 0) cells[i][j].actor.startBodyAnimation();
				waveDiagonal++;
				// After the last diagonal the wave restarts at 0 and clears bit 1 if it is set,
				// otherwise bit 2. With both bits set, two sweeps run back to back.
				if (waveDiagonal == rows + cols - 1)
				{
					waveDiagonal = 0;
					if ((eventFlags & 1) != 0)
						eventFlags &= -2;
					else
						eventFlags &= -3;
				}
			}
			if (!hintShown)
			{
				hintTimer += elapsed;
				hintTimer &= 0x7fffffff;
			}
			// The hint is hidden as soon as the board stops being idle or at rest.
			if (hintShown && (!isIdle() || !allTilesAtRest())) hideHint();
			// The hint appears after more than 12000 time units without a hint, in the same units
			// as elapsed.
			if (hintTimer > 12000L && !hintShown && allTilesAtRest() && isIdle()) showHint();
			saveTileStates();
			int swapping = 0;
			int blastPending = 0;
			boolean anyBusy = false;
			boolean anyCleared = false;
			// Scans from the bottom-right corner. The first cell in state 3 or 4 resets idleTime
			// and calls updateSwapState once. The rest of the frame is then skipped.
			for (int row = rows - 1; row >= 0; row--)
				for (int col = cols - 1; col >= 0; col--)
				{
					byte cellState = actorStates[row][col];
					if (swapping == 0 && (cellState == 3 || cellState == 4))
					{
						idleTime = 0L;
						swapping = 1;
						updateSwapState();
					}
				}
			if (swapping != 0)
			{
				return;
			}
			for (int row = rows - 1; row >= 0; row--)
				for (int col = cols - 1; col >= 0; col--)
				{
					// Bit 0x10 requests one animation start. The flags are cleared below, so the
					// start happens only once.
					if (cellFlags[row][col] != 0 && (cellFlags[row][col] & 0x10) != 0)
					{
						// Bit 0x100 takes precedence over the direction and timing bits.
						if ((actorFlags[row][col] & 0x100) != 0)
						{
							cells[row][col].actor.setFlags(actorFlags[row][col]);
							cells[row][col].actor.setState(14);
						}
						else
						{
							int moveDirection = 0;
							int moveSpeed = 0;
							// The first set bit wins: 0x200, 0x400, 0x800 and 0x1000 map to 1 to
							// 4.
							if ((actorFlags[row][col] & 0x200) != 0)
							{
								moveSpeed = 1;
							}
							else if ((actorFlags[row][col] & 0x400) != 0)
							{
								moveSpeed = 2;
							}
							else if ((actorFlags[row][col] & 0x800) != 0)
							{
								moveSpeed = 3;
							}
							else if ((actorFlags[row][col] & 0x1000) != 0)
							{
								moveSpeed = 4;
							}
							// Direction bits 1, 2, 4 and 8 map to 1, 4, 3 and 2, which is not
							// their bit order.
							if ((actorFlags[row][col] & 1) != 0)
							{
								moveDirection = 1;
							}
							else if ((actorFlags[row][col] & 2) != 0)
							{
								moveDirection = 4;
							}
							else if ((actorFlags[row][col] & 4) != 0)
							{
								moveDirection = 3;
							}
							else if ((actorFlags[row][col] & 8) != 0)
							{
								moveDirection = 2;
							}
							if (cellTypes[row][col] != -1)
							{
								cells[row][col].actor.setFlags(actorFlags[row][col]);
								cells[row][col].actor.setDirectionAndSpeed((byte) moveDirection, (byte) moveSpeed);
								cells[row][col].actor.setState(13);
							}
						}
						cellFlags[row][col] = 0;
					}
					int actorState;
					// anyCleared marks a cell playing state 12. anyBusy marks an occupied cell in a
					// special state. blastPending marks a mode-2 cell whose blast wave still waits
					// (state 1).
					if ((actorState = cells[row][col].actor.getState()) == 12) anyCleared = true;
					if (cellTypes[row][col] != -1 && isSpecialTile(actorState)) anyBusy = true;
					if (mode == M_LINES && cells[row][col].state == 1) blastPending = 1;
				}
			if (mode == M_LIMITED_MOVES && boostPending)
			{
				if (bonusScore < comboStep) bonusScore = comboStep;
				if (comboStep >= 2)
				{
					// Each later combo step earns 25 less. For comboStep 3 and boostLevel 10 the
					// total is 1250 + 1225 + 1200 = 3675.
					int comboPoints = 0;
					for (int j = 0; j < comboStep; j++)
						comboPoints += (200 + (boostLevel - j) * 5) * 5;
					score += comboPoints;
					int messageX = 0;
					// Cells are 28 pixels wide. For boostCol 0 or 1 the message sits at the fixed
					// x originX + 42.
					if (boostCol != 0 && boostCol != 1) messageX = originX + boostCol * 28;
					else messageX = originX + (28 + 14);
					sendMessage(14, 3, (messageX), originY + boostRow * 28, comboStep, 0, comboPoints);
					HudRenderer.setValue(2, score);
				}
				else
				{
					addCellScore(200 + boostLevel * 5, boostRow, boostCol, 0);
				}
				flushScores(false);
				comboStep = 0;
				boostPending = false;
			}
			if (swapState != -1)
			{
				updateSwapState();
			}
			boolean itemPending = false;
			if ((flagBits & 4) != 0 && hasItemOfType(6)) itemPending = true;
			// Settling starts only when some cell plays state 12 and no occupied cell is special.
			// It also requires no mode-2 cell in state 1 and no pending type-6 item while
			// operation bit 4 is set.
			if (blastPending == 0 && anyCleared && !anyBusy && !itemPending)
			{
				cascadeStep++;
				flagBits &= -5;
				frozen = false;
				settleTiles();
				animating = true;
				for (int k = rows - 1; k >= 0; k--)
					for (int j = cols - 1; j >= 0; j--)
						marks[k][j] = 0;
			}
			if (animating)
			{
				boolean stillMoving = false;
				// Setting k and j to their limits ends both loops at the first active cell that is
				// still animating.
				for (int k = 0; k < rows; k++)
					for (int j = 0; j < cols; j++)
					{
						if ((stillMoving = !isRestingState(cells[k][j].actor.getState()) && cells[k][j].isActive()))
						{
							k = rows;
							j = cols;
						}
					}
				if (!stillMoving)
				{
					// Once no matches remain, the chain is recorded for the best move count and
					// the best score gain since the previous settle. The state is saved only when
					// the board is idle.
					if (!findMatches(2))
					{
						if (bestMoves < cascadeStep) bestMoves = cascadeStep;
						cascadeStep = 0;
						if (bestScore < score - lastSettleScore) bestScore = score - lastSettleScore;
						lastSettleScore = score;
						clearAll = true;
						clearCount = 0;
						if (isIdle()) saveState(GameEngine.getMode() + 2, GameEngine.flatten(cellSpecials));
					}
					animating = false;
					hintTimer = 0L;
				}
			}
			if (mode != M_LIMITED_MOVES && mode != M_LINES)
			{
				// bonusCount is reset only after comboTimer has run down to zero or below.
				if (comboTimer > 0L) comboTimer -= elapsed;
				else bonusCount = 0;
				int comboIdx = -1;
				// Counts 2, 4, 5, 6 and 7 map to messages 0 to 4. A count of 3 or 8 and above
				// shows nothing.
				if (bonusCount >= 2) switch (bonusCount)
				{
					case 7:
						comboIdx = 4;
						break;
					case 6:
						comboIdx = 3;
						break;
					case 5:
						comboIdx = 2;
						break;
					case 4:
						comboIdx = 1;
						break;
					case 2:
						comboIdx = 0;
						break;
					default:
						break;
				}
				// The same combo message is never shown twice in a row, and never while another is
				// active.
				boolean showCombo = !bonusActive && comboTimer > 0L && !gameOver && !active && comboIdx != -1 && lastComboShown != comboIdx;
				if (showCombo)
				{
					sendMessage(9, 3, (GameEngine.SCREEN_WIDTH >> 1), (GameEngine.SCREEN_HEIGHT >> 2), 0, 0, comboIdx);
					bonusActive = true;
					lastComboShown = comboIdx;
				}
				// While the game is over, message 6 is re-sent every 10th frame after clearing
				// type-9 items.
				if (gameOver && !fireActive && frameCounter % 10 == 0)
				{
					removeItemsOfType(9);
					sendMessage(9, 2, (GameEngine.SCREEN_WIDTH >> 1), (originY + 224), 0, 0, 6);
				}
			}
			if (mode == M_CLASSIC) this.updateLevelProgress();
			if (mode == M_TIME) this.updateTimers(elapsed);
			if (mode == M_LINES) this.settleRows(elapsed);
			if (mode == M_LIMITED_MOVES)
			{
				if (endState != 1)
				{
					if (finished)
					{
						if (allTilesAtRest())
						{
							clearHighlights(true);
							sendMessage(9, 2, (GameEngine.SCREEN_WIDTH / 2), (GameEngine.SCREEN_HEIGHT / 2), 0, 0, 10);
							endReason = 2;
							endState = 1;
							GameEngine.playSound((short) 5, 0);
							if (GameEngine.isVibrationEnabled()) GameEngine.vibrate(200);
						}
					}
					else
					{
						if (cascadePending)
						{
							int placements = 1;
							// A boostLevel above 30 places two tiles per cascade instead of one,
							// and above 100 three.
							if (boostLevel > 100) placements = 3;
							else if (boostLevel > 30) placements = 2;
							do
							{
								placeRandomTile(false);
							}
							while (--placements > 0);
							cascadePending = false;
						}
					}
				}
				updateMarker(false);
			}
			// aliveTime stops growing once endState reaches 1 or the game is over.
			if (endState != 1 && !gameOver) aliveTime = (int) (aliveTime + elapsed);
			tickSequences(elapsed);
			updateStats();
		}
		catch (Exception ex)
		{
			// An exception aborts only the rest of the current frame. The next update runs
			// normally.
			System.out.println("ERROR " + 0 + " EX " + ex);
			ex.printStackTrace();
		}
	}

	/** Whether the animation state is one of 5, 6, 11, 13 or 14. */
	private static boolean isSpecialTile(int animState)
	{
		return animState == 13 || animState == 6 || animState == 11 || animState == 14 || animState == 5;
	}

	/** Whether the cell value is 1, 2 or 3. */
	private static boolean isDirectionTile(byte cellValue)
	{
		return cellValue == 1 || cellValue == 2 || cellValue == 3;
	}

	/** Whether the cell value is 1, 2, 3 or 4. */
	private static boolean isRotatable(byte cellValue)
	{
		return cellValue == 1 || cellValue == 4 || cellValue == 2 || cellValue == 3;
	}

	/** Whether the animation state is 0, 1, 2 or 16. */
	private static boolean isRestingState(int animState)
	{
		return animState == 0 || animState == 2 || animState == 1 || animState == 16;
	}

	/**
	 * In mode 2, activates the four neighbouring cells (clamped to the board)
	 * whose value is at least 2.
	 */
	private void spreadNeighbours(int ignitedRow, int ignitedCol)
	{
		if (mode == M_LINES)
			for (int i = 0; i < 4; i++)
			{
				int neighbourRow = ignitedRow;
				int neighbourCol = ignitedCol;
				if (i == 0) neighbourRow = ignitedRow - 1;
				if (i == 1) neighbourRow = ignitedRow + 1;
				if (i == 2) neighbourCol = ignitedCol - 1;
				if (i == 3) neighbourCol = ignitedCol + 1;
				// Clamping turns an off-board neighbour into the ignited cell itself, so an edge
				// cell may be activated again.
				if (neighbourRow >= rows) neighbourRow = rows - 1;
				if (neighbourRow < 0) neighbourRow = 0;
				if (neighbourCol >= cols) neighbourCol = cols - 1;
				if (neighbourCol < 0) neighbourCol = 0;
				if (cells[neighbourRow][neighbourCol].value >= 2) activateTile(neighbourRow, neighbourCol, false, 0);
			}
	}

	/** Activates the tile at the given cell in mode 2, spawning effects and awarding points. */
	private void activateTile(int row, int col, boolean direct, int bombVariant)
	{
		if (mode == M_LINES)
		{
			// Open tiles return before any effect or score.
			if (isOpenTile(cells[row][col].value)) return;
			int effectType = -1;
			// 14 is half a 28-pixel cell, so effects start at the cell centre.
			int posX = cells[row][col].posX + 14;
			int posY = cells[row][col].posY + 14;
			byte originalTileType = cells[row][col].value;
			if (cells[row][col].value >= 6 && cells[row][col].value <= 11)
			{
				Effect effect = new Effect();
				effect.setup(18, 12, cells[row][col].posX, cells[row][col].posY, (GameEngine.SCREEN_WIDTH / 2), 0, 0);
				addFirstItem(effect);
				GameEngine.playSound((short) 11, 0);
			}
			else if (cells[row][col].value >= 12 && cells[row][col].value <= 15)
			{
				sendMessage(24, 12, (cells[row][col].posX + 14), (cells[row][col].posY + 14), (GameEngine.SCREEN_WIDTH / 2), 0, cells[row][col].value);
			}
			int points = 0;
			boolean isBonus = false;
			switch (cells[row][col].value)
			{
				case 3:
					// (row + col) % 2 gives a checkerboard of variants 0 and 1. Indirect
					// activation uses the fixed variants 2 to 4 instead.
					if (direct || forceDirect)
						cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					else
						cells[row][col].setVariant((byte) (2), bombVariant);
					effectType = 17;
					break;
				case 2:
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					effectType = 16;
					break;
				case 4:
					if (direct || forceDirect)
						if (cells[row][col].state == 1)
							cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
						else
							cells[row][col].setVariant((byte) (2), bombVariant);
					else
						cells[row][col].setVariant((byte) (3), bombVariant);
					effectType = 17;
					break;
				case 5:
					if (direct || forceDirect)
						if (cells[row][col].state == 1)
							cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
						else
							cells[row][col].setVariant((byte) (3), bombVariant);
					else
						cells[row][col].setVariant((byte) (4), bombVariant);
					effectType = 17;
					break;
				case 6:
					bigMoves++;
					points = 2000;
					effectType = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 7:
					bigMoves++;
					points = 2000;
					// Value 7 counts twice toward bigMoves.
					bigMoves++;
					effectType = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 8:
					bigMoves++;
					points = 3000;
					effectType = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 9:
					bigMoves++;
					points = 4000;
					effectType = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 10:
					bigMoves++;
					points = 5000;
					effectType = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 11:
					bigMoves++;
					points = 6000;
					effectType = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 12:
					lineBonus++;
					points = 10000;
					effectType = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 13:
					lineBonus++;
					points = 15000;
					effectType = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 14:
					lineBonus++;
					points = 20000;
					effectType = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 15:
					lineBonus++;
					points = 25000;
					effectType = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 16:
				{
					Effect effect = new Effect();
					effect.setup(15, 24, originX + (col * 28), originY + (row * 28), GameEngine.SCREEN_WIDTH / 2, 0, bonusKind);
					addFirstItem(effect);
					bestChain++;
					isBonus = true;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					if (bonus > 0)
					{
						// With bonus 3 this tile scores 7500 + 1500 = 9000.
						points = 7500 + (bonus * 500);
					}
					else
					{
						points = 7500;
					}
					GameEngine.playSound((short) 11, 0);
					bonusPieceCount = 0;
					break;
				}
				case 17:
					if (direct || forceDirect)
					{
						effectType = 17;
						cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					}
					break;
				case 18:
					isBonus = false;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					// Value 18 converts the tile in place to type 7, state 0 and special 4 without a
					// burst effect.
					cellTypes[row][col] = 7;
					actorStates[row][col] = 0;
					cellSpecials[row][col] = 4;
					cells[row][col].actor.enterState((byte) 7, 0, (byte) 4);
					shieldCount = 0;
					break;
				default:
					break;
			}
			if (effectType != -1)
				if (isBonus)
				{
					Effect effect = new Effect();
					effect.setup(20, 25, (posX), (posY), bombVariant, -1, cells[row][col].value);
					addFirstItem(effect);
				}
				else
				{
					Effect effect = new Effect();
					effect.setup(19, 25, (posX), (posY), bombVariant, -1, cells[row][col].value);
					addFirstItem(effect);
				}
			if (direct || forceDirect)
			{
				// Once this activation has used it, forceDirect is cleared, so the following
				// recursive activations count as indirect.
				forceDirect = false;
			}
			// This reads three rows above, so when the right neighbour is 18 the row must be at
			// least 3.
			if (row >= 3 && col < cols - 1)
				if (cells[row][col + 1].value == 18 && cells[row - 3][col].value < 2 && cells[row - 2][col].value < 2 && cells[row - 1][col].value < 2
						&& cells[row][col].value < 2) this.activateTile(row, col + 1, false, 0);
			if (row >= 3 && col > 0)
				if (cells[row][col - 1].value == 18 && cells[row - 3][col].value < 2 && cells[row - 2][col].value < 2 && cells[row - 1][col].value < 2
						&& cells[row][col].value < 2) this.activateTile(row, col - 1, false, 0);
			// A value-18 tile directly below is activated recursively once this cell's value is
			// below 2.
			if (row < rows - 1)
				if (cells[row + 1][col].value == 18 && cells[row][col].value < 2) this.activateTile(row + 1, col, false, 0);
			Effect effect = new Effect();
			effect.setup(effectType, 25, (posX), (posY), bombVariant, originalTileType, cells[row][col].value);
			addFirstItem(effect);
			if (isBonus)
			{
				addCellScore(points, row, col, 2);
				addCellScore((0), row, col, 2);
				flushScores(false);
			}
		}
	}

	/** Whether a cell below the top row holds the given type under a cell with special 4. */
	private boolean hasTypeInColumn(int type)
	{
		for (int col = 0; col < cols; col++)
			for (int row = rows - 1; row > 0; row--)
				if (cellTypes[row][col] == type && cellSpecials[row - 1][col] == 4) return true;
		return false;
	}


    /**
     * Clears the cells whose state is 12, lets the tiles above fall, refills the gaps and starts
     * the slide animations. Row masks hold one bit per column (1 << col), so cols must stay below
     * 32.
     */
    private void settleTiles() {
        int[] moved = new int[rows];
        int[] spawned = new int[rows];
        int[] cleared = new int[rows];
        int[] emptied = new int[rows];
        // Counts the cells cleared by the first pass (in mode 2 it is counted again below). The
        // refill loop counts it down, and the cell where it reaches zero is passed to chooseColor
        // as the last one.
        int pending = 0;
        for (int col = 0; col < cols; ++col) {
            for (int row = rows - 1; row >= 0; --row) {
                if (actorStates[row][col] == 12 && (actorFlags[row][col] & 256) == 0) {
                    if (mode == M_LINES) {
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
                    if ((actorFlags[row][col] & 256) != 0) {
                        if (mode == M_LINES) {
                            spreadNeighbours(row, col);
                        }

                        if ((actorFlags[row][col] & 131072) != 0) {
                            cellTypes[row][col] = 7;
                            actorStates[row][col] = 14;
                            cellSpecials[row][col] = 4;
                        }
                    }
                }
            }
        }

        if (mode == M_LINES) {
            boolean shifted;
            do {
                shifted = false;

                // Repeats until nothing moves: a background above 1 sinks one row into a cell with
                // background 0 or 1, unless that cell's special is 4. The cell below is emptied
                // and taken out of every mask so it is not refilled. The vacated cell gets its
                // checkerboard background back ((row + col) % 2) and is marked for refilling.
                for (int row = 3; row < rows - 1; ++row) {
                    for (int col = 0; col < cols; ++col) {
                        if (cells[row][col].getBackground() > 1 && cells[row + 1][col].getBackground() <= 1 && cellSpecials[row + 1][col] != 4) {
                            cells[row + 1][col].setBackground(cells[row][col].getBackground());
                            cells[row + 1][col].actor.enterState((byte)-1, -1, (byte)0);
                            cellTypes[row + 1][col] = -1;
                            actorStates[row + 1][col] = -1;
                            cellSpecials[row + 1][col] = 0;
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

            // The open empty cells marked above and the cells the sinking blocks left are refilled
            // too, so pending counts every cell to refill.
            pending = 0;
            for (int row = 0; row < rows; ++row)
                for (int col = 0; col < cols; ++col)
                    if ((cleared[row] & 1 << col) != 0) ++pending;
        }

        // let the tiles above each cleared cell fall into it
        for (int col = 0; col < cols; ++col) {
            // Scans each column bottom-up. A cleared cell takes the first tile above it whose state
            // is not 16, so state-16 cells stay where they are. The source cell is then marked
            // cleared, so it is filled in turn further up.
            for (int row = rows - 1; row >= 0; --row) {
                if ((cleared[row] & 1 << col) != 0 && cells[row][col].isActive()) {
                    cellTypes[row][col] = -1;
                    actorStates[row][col] = -1;
                    cellSpecials[row][col] = 0;

                    for (int above = row - 1; above >= 0; --above) {
                        if (actorStates[above][col] != 16) {
                            if ((cleared[above] & 1 << col) == 0) {
                                cleared[above] |= 1 << col;
                                // The bit is known to be set here, so the XOR clears it.
                                cleared[row] ^= 1 << col;
                                cellTypes[row][col] = cellTypes[above][col];
                                actorStates[row][col] = actorStates[above][col];
                                cellSpecials[row][col] = cellSpecials[above][col];
                                moved[row] |= 1 << col;
                                cellTypes[above][col] = -1;
                                actorStates[above][col] = -1;
                                // Ends the upward scan once a tile has been pulled down.
                                above = 0;
                            } else {
                                cellTypes[above][col] = -1;
                                cellSpecials[above][col] = 0;
                                actorStates[above][col] = -1;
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
        if (mode == M_LIMITED_MOVES) {
            if (fullRedraw && !finished) {
                for (int col = 0; col < cols; ++col) {
                    for (int row = 0; row < rows; ++row) {
                        if (cellSpecials[row][col] == 7) {
                            // Kind 15 is reset to 0 and the tile does not move on this pass.
                            if (actorStates[row][col] == 15) {
                                actorStates[row][col] = 0;
                            } else if (row > 0 && (moved[row - 1] & 1 << col) == 0
                                    && cellSpecials[row - 1][col] == 4) {
                                this.explodeCell(row - 1, col, cellTypes[row][col], false, true);
                                // Flag 16 ensures countTile runs only once per cell, however often
                                // it explodes.
                                if ((cellFlags[row - 1][col] & 16) == 0) {
                                    this.countTile(row - 1, col);
                                }

                                cellFlags[row - 1][col] |= 16;
                            } else if (row > 0 && (activeMask[row - 1] & 1 << col) == 0
                                    && (moved[row] & 1 << col) == 0) {
                                byte type = cellTypes[row][col];
                                byte special = cellSpecials[row][col];
                                // At row 1, the tile is not swapped with another special-7 tile in
                                // row 0.
                                if (row != 1 || cellSpecials[row - 1][col] != 7) {
                                    cellTypes[row][col] = cellTypes[row - 1][col];
                                    cellSpecials[row][col] = cellSpecials[row - 1][col];
                                    actorStates[row][col] = actorStates[row - 1][col];
                                    cellTypes[row - 1][col] = type;
                                    cellSpecials[row - 1][col] = special;
                                    actorStates[row - 1][col] = 17;
                                }
                            } else if (row <= 0 && !hasTypeInColumn(cellTypes[row][col])) {
                                finished = true;
                                markerAnimator.play(Resources.slots[22], 4, false, false, true);
                                actorStates[row][col] = 16;
                                markerCol = col;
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
                    cellSpecials[row][col] = 0;
                    cellTypes[row][col] = this.chooseColor(row, col, false, pending == 0);
                    actorStates[row][col] = 0;
                    if (mode == M_TIME) {
                        ++refillsSinceBonus;
                        if (refillsSinceBonus == refillsPerBonus && !gameOver) {
                            refillsSinceBonus = 0;
                            // The next bonus tile comes after between 6 + levelScale and 20 +
                            // levelScale refills, for example randomRange(7, 21) with levelScale
                            // 1.
                            refillsPerBonus = randomRange(6 + levelScale, 20 + levelScale);
                            if (randomRange(1, 10) <= 6) {
                                cellSpecials[row][col] = 5;
                            } else {
                                cellSpecials[row][col] = 6;
                            }
                        } else {
                            cellSpecials[row][col] = 0;
                        }
                    }

                    // If the finished refill leaves no match on the board, the last refilled cell
                    // becomes type 7 with special 4. Mode 0 skips this.
                    if (mode != M_CLASSIC && pending == 0 && this.countMoves() == 0) {
                        cellTypes[row][col] = 7;
                        actorStates[row][col] = 0;
                        cellSpecials[row][col] = 4;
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
                if ((emptied[row] & 1 << col) != 0 && (moved[row] & 1 << col) != 0 && (actorFlags[row][col] & 256) == 0) {
                    if (row != rows - 1 && dropHeights[row + 1][col] != 0 && (emptied[row + 1] & 1 << col) != 0 && (actorFlags[row + 1][col] & 256) == 0) {
                        dropHeights[row][col] = dropHeights[row + 1][col];
                    } else {
                        int run;
                        for (run = 0; row - run >= 0 && (emptied[row - run] & 1 << col) != 0 && (actorFlags[row - run][col] & 256) == 0; ++run) {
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
            if ((activeMask[bottom] & 1 << col) != 0 && (actorFlags[bottom][col] & 256) == 0) {
                // Bottom-row cells still flagged active take the height of the row above. This
                // needs rows >= 2.
                dropHeights[bottom][col] = dropHeights[bottom - 1][col];
            }
        }

        for (int col = 0; col < cols; ++col) {
            int spawnIndex = 0;

            for (int row = 0; row < rows; ++row) {
                cells[row][col].setContent(cellTypes[row][col], actorStates[row][col], cellSpecials[row][col]);
                if ((moved[row] & 1 << col) != 0) {
                    cells[row][col].actor.setState(5);
                    if ((spawned[row] & 1 << col) != 0) {
                        ++spawnIndex;
                        // New tiles start above the board, 14 px apart, with the topmost one
                        // highest. For a height of 3, the first three spawned tiles start at -154,
                        // -140 and -126 px.
                        int startOffset = 28 + 14 * (dropHeights[row][col] + 1 - spawnIndex);
                        int offset = -28 * dropHeights[row][col] - startOffset;
                        cells[row][col].actor.setOffsetY(offset);
                    } else {
                        cells[row][col].actor.setOffsetY(-28 * dropHeights[row][col]);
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
     * Each moveList entry packs a position: row in bits 4-7, column in bits 0-3. Both must be at
     * most 15. For example, 0x35 is row 3, column 5, drawn at originX + 154, originY + 98 (28 px
     * cells, centred).
     */
    private void showHint() {
        if (moveList == null) {
            countMoves();
        }

        if (moveList != null) {
            removeItemsOfType(2);
            hintShown = true;
            // The remainder's magnitude is below the length, so abs gives a valid index.
            byte pick = (byte)Math.abs(GameEngine.random.nextInt() % moveList.length);
            int row = (moveList[pick] & 255) >> 4;
            int col = moveList[pick] & 15;
            sendMessage(2, 2, originX + col * 28 + 14, originY + row * 28 + 14, 0, 0, 6);
        }
    }

    private void hideHint() {
        if (!hintShown) {
            return;
        }

        if (hintShown) {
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
     * When the actor at the cursor cell has just returned to state 0, outside phase 3, the
     * highlight moves there and any neighbour left in state 2 is reset.
     */
    private void checkFinishedCells() {
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                Actor actor;
                int before = (actor = cells[row][col].actor).getState();
                actor.update();
                int after = actor.getState();
                if (phase != 3 && after != before && after == 0 && cursorCol == col
                        && cursorRow == row) {
                    this.highlightTile(row, col);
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

            this.highlightTile(cursorRow, cursorCol);
            return;
        }

        if ((selCol != cursorCol && selRow != cursorRow) || cancelled || Math.abs(selCol - cursorCol) > 1 || Math.abs(selRow - cursorRow) > 1) {
            cells[selRow][selCol].actor.setState(0);
            this.highlightTile(cursorRow, cursorCol);
            selCol = -1;
            selRow = -1;
            return;
        }

        cells[cursorRow][cursorCol].actor.setDirection((byte)(5 - cursorMove));
        cells[selRow][selCol].actor.setDirection(cursorMove);

        boolean match;
        if (cursorCol >= selCol - 1 && cursorCol <= selCol + 1 && cursorRow >= selRow - 1 && cursorRow <= selRow + 1) {
            int selState = cells[selRow][selCol].actor.getState();
            int cursorState = cells[cursorRow][cursorCol].actor.getState();
            if (isRestingState(selState) && isRestingState(cursorState)) {
                byte selType = cellTypes[selRow][selCol];
                byte cursorType = cellTypes[cursorRow][cursorCol];
                byte selSpecial = cellSpecials[selRow][selCol];
                byte cursorSpecial = cellSpecials[cursorRow][cursorCol];
                // swap on trial, look for a match, then swap back
                if (selType != 7 && cursorType != 7) {
                    cellTypes[selRow][selCol] = cursorType;
                    cellTypes[cursorRow][cursorCol] = selType;
                    cellSpecials[selRow][selCol] = cursorSpecial;
                    cellSpecials[cursorRow][cursorCol] = selSpecial;
                }

                boolean found = findMatches(1);
                if (selType != 7 && cursorType != 7) {
                    cellTypes[selRow][selCol] = selType;
                    cellTypes[cursorRow][cursorCol] = cursorType;
                    cellSpecials[selRow][selCol] = selSpecial;
                    cellSpecials[cursorRow][cursorCol] = cursorSpecial;
                }

                match = found;
            } else {
                match = false;
            }
        } else {
            match = false;
        }

        if (match) {
            byte cursorType = cellTypes[cursorRow][cursorCol];
            byte selType = cellTypes[selRow][selCol];
            byte cursorSpecial = cellSpecials[cursorRow][cursorCol];
            byte selSpecial = cellSpecials[selRow][selCol];
            if (cursorType != 7 && selType != 7) {
                cellTypes[selRow][selCol] = cursorType;
                cellTypes[cursorRow][cursorCol] = selType;
                cellSpecials[selRow][selCol] = cursorSpecial;
                cellSpecials[cursorRow][cursorCol] = selSpecial;
                cells[selRow][selCol].actor.setColor(cursorType);
                cells[cursorRow][cursorCol].actor.setColor(selType);
                selectedActor = cells[selRow][selCol].actor;
                selectedActor.setKind(cellSpecials[selRow][selCol]);
                selectedActor.setState(3);
                targetActor = cells[cursorRow][cursorCol].actor;
                targetActor.setKind(cellSpecials[cursorRow][cursorCol]);
                targetActor.setState(3);
            }

            // swapState 0 means an accepted swap is animating (state 3), 1 means a rejected swap
            // is animating (state 4), and -1 means idle.
            swapState = 0;
            selCol = -1;
            selRow = -1;
            if (mode == M_LIMITED_MOVES) {
                // This arms the mode-3 step in settleTiles.
                fullRedraw = true;
                cascadePending = true;
            }

            GameEngine.playSound((short)0, 0);
        } else {
            int selState = cells[selRow][selCol].actor.getState();
            int cursorState = cells[cursorRow][cursorCol].actor.getState();
            selectedActor = cells[selRow][selCol].actor;
            targetActor = cells[cursorRow][cursorCol].actor;
            if (isRestingState(selState)) {
                selectedActor.setState(4);
            }

            if (isRestingState(cursorState)) {
                targetActor.setState(4);
            }

            swapState = 1;
            selCol = -1;
            selRow = -1;
            if (GameEngine.isVibrationEnabled()) {
                GameEngine.vibrate(100);
            }
        }
    }

    /**
     * Releases the swapped actors only after both have left their animation state. After a
     * rejected swap, the cursor returns to the anchor.
     */
    private void updateSwapState() {
        if (swapState == 0) {
            boolean busy = selectedActor != null && selectedActor.getState() == 3
                           || targetActor != null && targetActor.getState() == 3;
            if (!busy) {
                hideHint();
                selectedActor = null;
                targetActor = null;
                swapState = -1;
                busyTicks = 0;
            }
        } else {
            if (swapState == 1) {
                boolean busy = selectedActor != null && selectedActor.getState() == 4
                               || targetActor != null && targetActor.getState() == 4;
                if (!busy) {
                    selectedActor = null;
                    targetActor = null;
                    cursorRow = anchorRow;
                    cursorCol = anchorCol;
                    swapState = -1;
                }
            }
        }
    }

    private void changeState(int newState) {
        int keyA = -1;
        int keyB = -1;
        // Keeps the previous phase before phase is overwritten at the end.
        previousState = phase;
        // States not listed leave both keys at -1.
        switch (newState) {
            case 4:
                findMatches(2);
                keyA = 5;
                keyB = 3;
                this.saveState(GameEngine.getMode() + 2, GameEngine.flatten(cellSpecials));
            break;
            case 5:
                mainMenuIndex = 0;
                overlay.play(Resources.slots[30], 0, false, true, false);
                keyA = 1;
                keyB = 0;
                GameEngine.stopSound();
            break;
            case 9:
                changedIndex = 0;
            break;
            case 10:
                int levelStart;
                int nextLevelStart;
                int percent;
                // Progress bar width is the fraction of XP between this level's start and the
                // next, scaled to xpBarWidth. Values outside 0..xpBarWidth become xpBarWidth. For
                // example, start 100, next 200, XP 150 and xpBarWidth 80 give 50% and 40 px. After
                // a level change, the bar starts empty. Otherwise it starts at startXp's
                // position.
                if (GameEngine.playerLevel != GameEngine.levelForXp(GameEngine.startXp)) {
                    currentProgress = 0;
                    levelStart = GameEngine.xpForLevel(GameEngine.levelForXp(GameEngine.totalXp));
                    nextLevelStart = GameEngine.xpForLevel(GameEngine.levelForXp(GameEngine.totalXp) + 1);
                    percent = (int)(GameEngine.totalXp - levelStart) * 100 / (nextLevelStart - levelStart);
                    targetProgress = percent * GameEngine.xpBarWidth / 100;
                    if (targetProgress > GameEngine.xpBarWidth || targetProgress < 0) {
                        targetProgress = GameEngine.xpBarWidth;
                    }
                } else {
                    levelStart = GameEngine.xpForLevel(GameEngine.levelForXp(GameEngine.startXp));
                    nextLevelStart = GameEngine.xpForLevel(GameEngine.levelForXp(GameEngine.startXp) + 1);
                    percent = (int)(GameEngine.startXp - levelStart) * 100 / (nextLevelStart - levelStart);
                    currentProgress = percent * GameEngine.xpBarWidth / 100;
                    if (currentProgress > GameEngine.xpBarWidth || currentProgress < 0) {
                        currentProgress = GameEngine.xpBarWidth;
                    }

                    percent = (int)(GameEngine.totalXp - levelStart) * 100 / (nextLevelStart - levelStart);
                    targetProgress = percent * GameEngine.xpBarWidth / 100;
                    if (targetProgress > GameEngine.xpBarWidth || targetProgress < 0) {
                        targetProgress = GameEngine.xpBarWidth;
                    }
                }

                keyA = 1;
                keyB = 6;
                GameEngine.saveStats();
            break;
            case 12:
                keyA = 1;
                keyB = 2;
                int textOffset = -1;
                int textLength = -1;
                // Level indexes other than 1 and 2 keep -1 for both text values.
                switch (confirmAction) {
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
                (sprite = Resources.slots[30]).getAnchor(5, centerX, centerY, 1);
                sprite.getAnchor(5, centerX, centerY, 2);
                this.wrappedLines = GameEngine.createScrollList(GameEngine.SCREEN_WIDTH, GameEngine.SCREEN_HEIGHT >> 1, textOffset, textLength, 0, 0);
            break;
            case 14:
                optionIndex = 0;
                keyA = 1;
                keyB = 0;
                overlay.play(Resources.slots[30], 0, false, true, false);
            break;
            case 16:
                keyB = 0;
                Draw.setFont(GameEngine.fonts[0]);
                menuScreen.stage = 0;
                menuScreen.layoutPieces();
            break;
            case 20:
                languageIndex = 0;
                keyA = 1;
                keyB = 0;
                overlay.play(Resources.slots[30], 0, false, true, false);
        }

        phase = newState;
        GameEngine.setSoftKeys((byte)keyA, (byte)keyB);
    }

    /**
     * Sets startStep, and in every case the drop counter starts at 0.
     */
    private void setStartStep(byte value) {
        startStep = value;
        this.dropCounter = 0;
        switch (startStep) {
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
                if (mode == M_LIMITED_MOVES) {
                    updateMarker(true);
                }

                if (mode == M_CLASSIC) {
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


    // Counts the shown score up towards the real one and ends the stage when no move is left.
    private void updateLevelProgress() {
        if (endState != 1 && !active) {
            if (shownScore < score - levelStartScore) {
                int gap = score - levelStartScore - shownScore;
                // Large gaps close by a third per call and small ones by 10. Example: a gap of 90
                // adds 30. A gap of 5 adds 10, so the shown score can pass score - levelStartScore by
                // up to 9.
                int step = gap > 30 ? gap / 3 : 10;
                shownScore += step;
                HudRenderer.setValue(6, shownScore);
            }
            // Setting active makes the guard above skip this whole method from then on.
            if (score >= targetScore) {
                active = true;
                HudRenderer.setValue(6, targetScore);
                clearHighlights(false);
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        pendingPoints[r][c] = 0;
                    }
                }
            }
            // The stage ends only when no move is left, no special of kind 2 remains, every tile
            // is at rest and hasEmptyCell is false.
            if (!hasEmptyCell() && allTilesAtRest() && !active && countMoves() == 0 && !hasItemOfType(2)) {
                clearHighlights(true);
                sendMessage(9, 1, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2, 0, 0, 7);
                GameEngine.playSound((short) 5, 0);
                endReason = 0;
                endState = 1;
                if (GameEngine.isVibrationEnabled()) GameEngine.vibrate(200);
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
        if (extraTimeActive) {
            return;
        }
        if (!bonusMode) {
            if (bonusTimeMs > 0L) {
                if (!hasPlaceableTile()) {
                    bonusTimeMs -= elapsed;
                }
            } else {
                // The value -100 keeps streakBonus below the 1000 needed to start the bonus.
                streakBonus = -100;
            }
        }
        if (streakBonus >= 1000) {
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
                    int bannerHeight = Resources.slots[1].getFrameHeight(5);
                    Effect upper = new Effect();
                    upper.setup(33, 33, HudRenderer.getRecordX(7), HudRenderer.getRecordY(7) - (bannerHeight >> 1), 0, 1, 0);
                    addFirstItem(upper);
                    Effect lower = new Effect();
                    lower.setup(33, 33, HudRenderer.getRecordX(7), HudRenderer.getRecordY(7) + 224, 0, 1, 0);
                    addFirstItem(lower);
                }
                // Auto play lasts 7000 ms of accumulated time, then clears its effects and
                // counters.
                if ((endTime += elapsed) >= 7000L) {
                    removeItemsOfType(33);
                    autoPlay = false;
                    comboScore = 0;
                    elapsedTime = 0L;
                    endTime = 0L;
                }
            } else {
                if (elapsedTime > 0L) {
                    if (!hasPlaceableTile()) {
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
                    streakBonus = -100;
                }
            }
        }
        // The stage clock stops while paused or while bit value 4 of flagBits is set.
        if (!hasPlaceableTile() && (flagBits & 4) == 0) {
            elapsedMs += elapsed;
        }
        int elapsedInt = (int) elapsedMs;
        int seconds = (int) (elapsedMs / 1000L);
        // Bit 0 of flagBits marks the last five seconds
        if ((secondsLeft = defaultLimit - seconds) <= 5L && bonusLevel <= 0 && !gameOver) {
            flagBits |= 1;
        } else {
            flagBits &= ~1;
        }
        if (secondsLeft <= 0 && allTilesAtRest() && !hasItemOfType(4)) {
            if (bonusLevel > 0) {
                // Extra time: restart the clock and turn pending tiles back to normal ones
                elapsedMs = 0L;
                // secondsLeft is zero or less here. Example: secondsLeft 0 and bonusLevel 10 make the
                // new limit 11 seconds, counted from the reset clock.
                defaultLimit = secondsLeft += bonusLevel + 1;
                bonusLevel = 0;
                levelScale++;
                extraTimeActive = true;
                combo = 0;
                HudRenderer.setValue(1, levelScale);
                for (int r = rows - 1; r >= 0; r--) {
                    for (int c = cols - 1; c >= 0; c--) {
                        // Pending kinds turn back to normal ones: kind 5 becomes 1 and kind 6
                        // becomes 2.
                        if (cellSpecials[r][c] == 5) {
                            cellSpecials[r][c] = 1;
                            cells[r][c].actor.setKind((byte) 1);
                            cells[r][c].actor.setState(0);
                            sendMessage(1, 28, originX + 14 + c * 28, originY + 14 + r * 28, 0, 0, 0);
                        } else if (cellSpecials[r][c] == 6) {
                            cellSpecials[r][c] = 2;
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
                        if (isRotatable(cellSpecials[r][c])) {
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
                            revealedMask[r] = 0;
                        }
                        for (int r = rows - 1; r >= 0; r--) {
                            for (int c = cols - 1; c >= 0; c--) {
                                if (isRotatable(cellSpecials[r][c])) {
                                    revealCell(r, c, cellTypes[r][c], true);
                                }
                            }
                        }
                        flushScores(false);
                        clearAll = false;
                        clearCount = 0;
                        HudRenderer.setValue(3, 0);
                        HudRenderer.setValue(4, 0);
                    }
                } else if (allTilesAtRest()) {
                    boolean rowHit = false;
                    boolean colHit = false;
                    int[] colLines = new int[cols];
                    int[] rowLines = new int[rows];
                    for (int c = 0; c < cols; c++) {
                        colLines[c] = computeLineMask(c, 0, 0, 1, cellTypes);
                        colHit |= colLines[c] != 0;
                    }
                    for (int r = 0; r < rows; r++) {
                        rowLines[r] = computeLineMask(0, r, 1, 0, cellTypes);
                        rowHit |= rowLines[r] != 0;
                    }
                    // Ends the stage only when no row or column line is left and hasEmptyCell is
                    // false.
                    if (!rowHit && !colHit && !hasEmptyCell()) {
                        hideHint();
                        endReason = 1;
                        endState = 1;
                    }
                }
            } else {
                clearHighlights(true);
                // Increment then test: the payout below runs only on the call where stepCount goes
                // from 0 to 1. After that stepCount stays at 2.
                if (stepCount <= 1) {
                    stepCount++;
                }
                if (stepCount <= 1) {
                    for (int r = rows - 1; r >= 0; r--) {
                        for (int c = cols - 1; c >= 0; c--) {
                            if (cellSpecials[r][c] == 5 || cellSpecials[r][c] == 6) {
                                if (cellSpecials[r][c] == 5) {
                                    // A kind 5 tile pays 250 and a kind 6 tile pays 500. Both then
                                    // become kind 0.
                                    addCellScore(250, r, c, 0);
                                } else {
                                    addCellScore(500, r, c, 0);
                                }
                                cellSpecials[r][c] = 0;
                                cells[r][c].actor.setKind((byte) 0);
                                cells[r][c].actor.setState(0);
                            }
                        }
                    }
                    flushScores(false);
                }
                sendMessage(9, 2, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2, 0, 0, 9);
                GameEngine.playSound((short) 5, 0);
                GameEngine.setSoftKeys((byte) -1, (byte) -1);
                fireActive = true;
                gameOver = true;
                // Keeps the score reached at timeout.
                lastDelta = score;
                clearAll = true;
            }
        }
        if (!extraTimeActive) {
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
        int lineY = originY + 28 * (rows - 2);
        int right = left + 28 * cols;
        AnimatedSprite frame = Resources.slots[9];
        // Only the bottom two rows are drawn here, and only cells whose kind is at least 2.
        for (int r = rows - 2; r < rows; r++) {
            for (int c = cols - 1; c >= 0; c--) {
                if (cells[r][c].value >= 2) {
                    frame.drawFrame(9, originX + c * 28, originY + r * 28, 0);
                }
            }
        }
        if (!boardShifting) {
            painter.setColor(11629312);
            painter.drawLine(left, lineY - 1, right, lineY - 1);
            painter.setColor(11629312);
            painter.drawLine(left, lineY + 1, right, lineY + 1);
        } else {
            // The reward shown matches what settleRows adds to linesTimeLimit: 90 when the bottom
            // rows were empty, otherwise 30.
            int reward = 30;
            // frameTicks parity makes the highlight lines blink.
            if (frameTicks % 2 == 0) {
                painter.setColor(16235010);
                painter.drawLine(left, lineY - 1, right, lineY - 1);
                painter.setColor(16235010);
                painter.drawLine(left, lineY + 1, right, lineY + 1);
            }
            Image label = new Image(100);
            AnimatedSprite banner = Resources.slots[23];
            int bannerLeft = banner.getAnchor(8, 0, 0, 0)[0];
            int bannerRight = banner.getAnchor(8, 0, 0, 1)[0];
            if (bottomRowsEmpty) {
                Draw.setFont(GameEngine.fonts[0]);
                label.append(Draw.getText(316, null));
                Draw.drawText(label, bannerLeft + (bannerRight - bannerLeft) / 2, lineY, 33);
                reward = 90;
            } else {
                Draw.setFont(GameEngine.fonts[0]);
                label.append(Draw.getText(147, null));
                Draw.drawText(label, bannerLeft + (bannerRight - bannerLeft) / 2, lineY, 33);
            }
            Draw.setFont(GameEngine.fonts[2]);
            Image points = new Image(100);
            points.append("+");
            points.append(Integer.toString(reward));
            points.append(" ");
            points.append(Draw.getText(149, null));
            Draw.drawText(points, bannerLeft + (bannerRight - bannerLeft) / 2, lineY + 28, 17);
        }
        painter.setColor(15723217);
        painter.drawLine(left, lineY, right, lineY);
    }

    // Shifts the board up once the rows above the bottom zone are empty and runs the stage timer.
    private void settleRows(long elapsed) {
        int shifted = 0;
        int top;
        boolean aboveZoneEmpty = true;
        // aboveZoneEmpty stays true only while rows rows-4 and rows-3, the two above the bottom
        // zone, hold no occupied cell.
        int startR = rows - 4;
        int endR = rows - 2;
        for (int r = startR; r < endR && aboveZoneEmpty; r++)
            for (int c = 0; c < cols && aboveZoneEmpty; c++)
                if (cells[r][c].isOccupied())
                    aboveZoneEmpty = false;
        // The board counts as settled only when every matched cell shows an empty tile state. In
        // mode 2 each such cell must also have no cell flag left.
        boolean settled = true;
        for (int r = rows - 1; r >= 0 && settled; r--) {
            for (int c = cols - 1; c >= 0 && settled; c--) {
                if (cells[r][c].isActive()) {
                    if (isRestingState(cells[r][c].actor.getState())) {
                        if (mode == M_LINES && cellFlags[r][c] != 0) settled = false;
                    } else settled = false;
                }
            }
        }
        if (settled && !boardShifting) {
            bottomRowsEmpty = true;
            if (markerAnimator.sequence == 2) markerAnimator.advance();
            // bottomRowsEmpty is true when the bottom two rows are empty. In that case the board
            // shifts four rows instead of two.
            top = rows - 2;
            outer:
            for (int r = top; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    if (cells[r][c].isOccupied()) {
                        bottomRowsEmpty = false;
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
            if (bottomRowsEmpty) shiftRows = 4;
            else shiftRows = 2;
            // finalTicks holds the shift back for ten calls, and the shift runs on the eleventh.
            // Each waiting call returns before the stage timer below is updated.
            if (clearZone) {
                finalTicks++;
                if (finalTicks <= 10) return;
                clearHighlights(false);
                finalTicks = 0;
                boardShifting = true;
                beforeFirstShift = false;
                drawBorders();
                GameEngine.playSound((short)10, 0);
                markerAnimator.play(Resources.slots[23], 0, false, true, false);
                for (int r = 0; r < rows / 2; r++)
                    for (int c = 0; c < cols; c++) {
                        queuedColours[r][c] = -1;
                        queuedSpecials[r][c] = 0;
                    }
                // Shifts the board up by shiftRows rows: row r takes the contents of row r +
                // shiftRows, and the last shiftRows rows get new pieces. Example: 12
                // rows and a shift of 2 refill rows 10 and 11.
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        if (r < rows - shiftRows) {
                            byte cell = cells[r + shiftRows][c].value;
                            cells[r][c].setBackground(cell);
                            if (cells[r][c].isOccupied()) {
                                int x = originX + 14 + c * 28 - 14;
                                int y = originY + (r + shiftRows) * 28;
                                sendMessage(11, 12, x, y, x, y - 28 * shiftRows, cell);
                                cells[r][c].actor.enterState((byte)-1, -1, (byte)0);
                                cellTypes[r][c] = -1;
                                actorStates[r][c] = -1;
                                cellSpecials[r][c] = 0;
                            } else {
                                byte dir = cells[r][c].actor.getColor();
                                byte kind = cells[r][c].actor.getKind();
                                int x = originX + 14 + c * 28;
                                int y = originY + 14 + r * 28;
                                if (kind == 1) {
                                    sendMessage(22, 27, x, y, x, y - 28 * shiftRows, dir);
                                } else if (kind == 2) {
                                    sendMessage(26, 10, x, y, x, y - 28 * shiftRows, dir);
                                    sendMessage(25, 10, x, y, x, y - 28 * shiftRows, dir);
                                } else if (kind == 3) {
                                    sendMessage(26, 10, x, y, x, y - 28 * shiftRows, dir);
                                    sendMessage(22, 27, x, y, x, y - 28 * shiftRows, dir);
                                }
                                sendMessage(12, dir + 13, x, y, x, y - 28 * shiftRows, 0);

                                // Rows pushed off the top are saved in queuedColours and queuedSpecials
                                // here, before enterState below overwrites this cell with the one
                                // from below.
                                if (shiftRows > r) {
                                    queuedColours[r][c] = cells[r][c].actor.getColor();
                                    queuedSpecials[r][c] = cells[r][c].actor.getKind();
                                }

                                byte newDir = cells[r + shiftRows][c].actor.getColor();
                                int newState = cells[r + shiftRows][c].actor.getState();
                                byte newKind = cells[r + shiftRows][c].actor.getKind();
                                cells[r][c].actor.enterState(newDir, newState, newKind);

                                cellTypes[r][c] = newDir;
                                actorStates[r][c] = (byte)newState;
                                cellSpecials[r][c] = newKind;

                                int newX = originX + 14 + c * 28;
                                int newY = originY + 14 + (r + shiftRows) * 28;
                                if (newKind == 1) {
                                    sendMessage(22, 27, newX, newY, newX, newY - 28 * shiftRows, newDir);
                                } else if (newKind == 2) {
                                    sendMessage(26, 10, newX, newY, newX, newY - 28 * shiftRows, newDir);
                                    sendMessage(25, 10, newX, newY, newX, newY - 28 * shiftRows, newDir);
                                } else if (newKind == 3) {
                                    sendMessage(26, 10, newX, newY, newX, newY - 28 * shiftRows, newDir);
                                    sendMessage(22, 27, newX, newY, newX, newY - 28 * shiftRows, newDir);
                                }
                                sendMessage(12, newDir + 13, newX, newY, newX, newY - 28 * shiftRows, 0);

                            }
                        } else {
                            // Runs once per shift, on the first refilled cell. The added
                            // linesTimeLimit is seconds of stage time, because linesSecondsLeft is
                            // linesTimeLimit minus elapsed seconds. The 90 or 30 matches the reward
                            // text drawn in drawBonusZone.
                            if (++shifted == 1) {
                                if (bottomRowsEmpty) {
                                    linesTimeLimit += 90;
                                    bonus += 2;
                                } else {
                                    linesTimeLimit += 30;
                                    bonus += 1;
                                }
                                setCursorMove((byte)0);
                                selCol = -1;
                                selRow = -1;
                                if (cursorRow > 3)
                                    cursorRow -= shiftRows;
                                // Difficulty rises only when bonus lands exactly on a multiple of
                                // bonusPerDifficulty. Example with 8: going from 6 to 8 raises it,
                                // going from 7 to 9 does not.
                                if (bonus % bonusPerDifficulty == 0)
                                    difficulty++;
                            }
                            byte piece = pickPiece();
                            int x = originX + 14 + c * 28 - 14;
                            int y = originY + (r + shiftRows) * 28;
                            if (piece == 18) {
                                sendMessage(11, 24, x, y, x, y - 28 * shiftRows, 10);
                            } else if (piece == 16) {
                                sendMessage(11, 24, x, y, x, y - 28 * shiftRows, bonusKind);
                            } else {
                                sendMessage(11, 12, x, y, x, y - 28 * shiftRows, piece);
                            }
                            cells[r][c].setBackground(piece);

                            cellTypes[r][c] = -1;
                            actorStates[r][c] = -1;
                            cellSpecials[r][c] = 0;
                            cells[r][c].actor.enterState((byte)-1, -1, (byte)0);
                            if (r > 0) {
                                if (cells[r - 1][c].isActive()) {
                                    x = originX + c * 28;
                                    y = originY + (r + shiftRows) * 28;
                                    sendMessage(27, 12, x, y, x, y - 28 * shiftRows, 19);
                                }
                            }
                        }
                    }
                }
                // When the refilled board has no match, cell [0][3] is forced to state 7, kind 4,
                // so the board needs at least four columns.
                if (countMoves() == 0) {
                    cells[0][3].actor.enterState((byte)7, 0, (byte)4);
                    cellTypes[0][3] = -1;
                    actorStates[0][3] = -1;
                    cellSpecials[0][3] = 0;
                }
                saveTileStates();
                countMoves();
            }
        }

        // Nothing here sets frozen back to false. Only the held key below toggles it, once per
        // call while the key is held.
        if (aboveZoneEmpty || bottomRowsEmpty || boardShifting || (flagBits & 4) != 0) frozen = true;
        if (GameEngine.debugKeys && GameCanvas.justPressed(16384)) frozen = !frozen;
        if (!frozen) {
            // linesTimeMs is in milliseconds and linesSecondsLeft is in whole seconds left.
            // Example: linesTimeLimit 90 and linesTimeMs 45500 give linesSecondsLeft 45 and a HUD
            // value of 44500 ms.
            linesTimeMs = (int)(linesTimeMs + elapsed);
            linesSecondsLeft = linesTimeLimit - (linesTimeMs / 1000);
            if (linesSecondsLeft <= 0 && allTilesAtRest()) {
                if (endState != 1) {
                    this.timeoutTicks++;
                    // Waits twenty calls after time runs out before ending the stage. Each waiting
                    // call skips the HUD update.
                    if (this.timeoutTicks <= 20) return;
                    sendMessage(9, 1, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2 + 56, 0, 0, 10);
                    GameEngine.playSound((short)5, 0);
                    this.timeoutTicks = 0;
                    hideHint();
                    endReason = 1;
                    endState = 1;
                    setCursorMove((byte)0);
                    selCol = -1;
                    selRow = -1;
                    clearHighlights(false);
                    if (GameEngine.isVibrationEnabled()) GameEngine.vibrate(200);
                }
            }
            HudRenderer.setValue(3, linesTimeLimit * 1000 - linesTimeMs);
        }
    }

    private void drawDangerLine() {
        AnimatedSprite danger = Resources.slots[23];
        if (!boardShifting) {
            danger.drawFrame(8, 0, 0, 0);
        } else {
            // frameTicks parity shifts the frame by one pixel each way.
            int scrollX = (frameTicks % 2 == 0) ? 1 : -1;
            danger.drawFrame(8, 0, scrollX, 0);
            backgroundLayer.play(Resources.slots[25], 1, false, true, false);
            backgroundLayer.draw(0, originY + rows * 28);
            backgroundLayer.draw(GameEngine.SCREEN_WIDTH, originY + rows * 28);
            backgroundLayer.advance();
        }
    }

    private void refreshCursor() {
        AnimatedSprite cursor = Resources.slots[23];
        cursor.drawFrame(0, 0, 0, 0);
        if (boardShifting) {
            markerAnimator.play(Resources.slots[23], 0, false, true, false);
            markerAnimator.draw(0, 0);
            markerAnimator.advance();
        } else {
            cursor.drawFrame(5, 0, 0, 0);
        }
    }

    private void positionMarker() {
        int x = originX + markerCol * 28 + markerOffset + 14;
        markerAnimator.draw(x, originY);
    }


    /**
     * Re-scans the board on every call for the first cell with special 7 and slides the marker
     * towards it. If no cell has special 7, col ends equal to cols, so only a reset moves the
     * marker; a reset then sets markerRow to rows and markerCol to cols.
     */
    private void updateMarker(boolean reset) {
        markerAnimator.advance();
        if (!finished) {
            int col = 0;
            int row = 0;
            boolean found = false;
            // Locate the first cell with special 7, scanning row by row
            for (; row < rows; row++) {
                for (col = 0; col < cols; col++) {
                    if (cellSpecials[row][col] == 7) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            // Without a reset, the marker is only re-targeted once it has stopped sliding and a
            // special-7 cell exists. It also needs that cell to be in a new row, or the marker to
            // be near the top: with 8 rows, rows >> 2 is 2, so rows 0 and 1 keep re-targeting
            // within the same row.
            if (reset || markerOffset == 0 && col < cols && (markerRow != row || markerRow < rows >> 2)) {
                markerRow = row;
                int previousCol = markerCol;
                markerCol = col;
                // This is the pixel distance still to slide, at 28 px per column. Moving from
                // column 5 to column 2 gives 84.
                markerOffset = (previousCol - markerCol) * 28;
                if (markerRow <= 1) {
                    HudRenderer.setValue(7, 1);
                    HudRenderer.setValue(14, 1);
                } else {
                    HudRenderer.setValue(7, 0);
                    HudRenderer.setValue(14, 0);
                }
                // A reset snaps the marker in place with sequence 1. A column change plays
                // sequence 2 while the marker slides. The same column leaves the running animation
                // alone.
                if (reset) {
                    markerOffset = 0;
                    markerAnimator.play(Resources.slots[22], 1, false, false, false);
                } else if (markerOffset != 0) {
                    markerAnimator.play(Resources.slots[22], 2, false, true, false);
                }
            }
            if (markerAnimator.sequence == 1 && !markerAnimator.playing) {
                markerAnimator.play(Resources.slots[22], 3, false, true, false);
            }
            // Slide the marker towards its new column, 7 pixels per step
            if (markerOffset != 0 && Math.abs(markerOffset += markerOffset > 0 ? -7 : 7) <= 7) {
                markerOffset = 0;
                markerAnimator.play(Resources.slots[22], 3, false, true, false);
            }
        }
    }

    /**
     * Picks one bottom-row cell whose special is not 7 or 4 and whose actor state passes
     * isRestingState, and gives it special 7. The bottom row must have at least 8 columns, because
     * column 7 is indexed.
     */
    private void placeRandomTile(boolean instant) {
        int row = rows - 1;
        byte[] candidates = {2, 3, 4, 5, 6};
        byte tried = 0;
        byte col;
        // Try the inner columns of the bottom row in random order
        do {
            // The abs of a remainder lies in 0 to n-1. Only the first length - tried candidates
            // are still live.
            byte pick = (byte) Math.abs(GameEngine.random.nextInt() % (candidates.length - tried));
            col = candidates[pick];
            int state = cells[row][col].actor.getState();
            if (cellSpecials[row][col] != 7 && cellSpecials[row][col] != 4 && isRestingState(state)) {
                break;
            }
            // A rejected column is swapped to the end of the live range, so each inner column is
            // tried at most once, in random order.
            byte swap = candidates[candidates.length - tried - 1];
            candidates[candidates.length - tried - 1] = candidates[pick];
            candidates[pick] = swap;
        } while (++tried < candidates.length);
        // Fall back to the edge columns 0 and 7
        if (tried >= candidates.length) {
            col = 0;
            int attempts = 0;
            while (true) {
                int state = cells[row][col].actor.getState();
                if (cellSpecials[row][col] != 7 && cellSpecials[row][col] != 4 && isRestingState(state)) {
                    // This lowers tried below the candidate count so the placement check below
                    // passes for an edge column.
                    tried = (byte) (candidates.length - 1);
                } else {
                    // Column 0 is tried first and column 7 second. When both are rejected,
                    // attempts reaches 2 and col becomes -1, so nothing is placed.
                    col = 7;
                    if (++attempts < 2) {
                        continue;
                    }
                }
                if (attempts == 2) {
                    col = -1;
                }
                break;
            }
        }
        if (col != -1 && tried < candidates.length) {
            // Type 7 is replaced by the cursor cell's type plus one, wrapping at 7. A cursor type of 6
            // gives 0.
            if (cellTypes[row][col] == 7) {
                cellTypes[row][col] = (byte) ((cellTypes[cursorRow][cursorCol] + 1) % 7);
            }
            cellSpecials[row][col] = 7;
            if (instant) {
                // An instant placement starts the timer at 0; otherwise it starts at 15.
                actorStates[row][col] = 0;
            } else {
                actorStates[row][col] = 15;
            }
            cells[row][col].setContent(cellTypes[row][col], actorStates[row][col], cellSpecials[row][col]);
        }
    }

    /**
     * Renders the current phase. drawSoftkeys runs exactly once per frame: either inside a case
     * that sets softkeysDrawn, or at the end. Phases not listed draw only the softkeys.
     */
    public final void draw(Painter painter) {
        boolean softkeysDrawn = false;
        switch (phase) {
            case 2:
                GameEngine.drawLoadingScreen(painter, false);
                break;
            case 3: {
                drawBackdrop();
                if (mode == M_LINES) {
                    refreshCursor();
                    drawDangerLine();
                }

                drawCells();
                HudRenderer.renderRecords(false);
                // In phase 3 the cell animators advance only while startStep is above 0.
                if (startStep > 0) {
                    updateCells();
                }

                renderItems(false);
                HudRenderer.renderRecords(true);
                if (mode == M_LINES) {
                    drawDangerLine();
                }

                // When startStep is 4, a centred panel from sprite 30, sequence 5, shows text
                // 326 as the title. Its body is text 327 followed by text 39 + mode, wrapped to
                // the panel width, with softkeys in both bottom corners.
                if (startStep == 4) {
                    redrawGrid(true);
                    int centerX = GameEngine.SCREEN_WIDTH >> 1;
                    int centerY = GameEngine.SCREEN_HEIGHT >> 1;
                    AnimatedSprite kit = Resources.slots[30];
                    kit.drawFrame(5, centerX, centerY, 0);
                    int[] title = kit.getAnchor(5, centerX, centerY, 0);
                    Draw.setFont(GameEngine.fonts[0]);
                    Draw.drawText(GameEngine.cachedImage = Draw.getText(326, GameEngine.cachedImage), title[0], title[1], 1);
                    int[] topLeft = kit.getAnchor(5, centerX, centerY, 1);
                    int left = topLeft[0];
                    int top = topLeft[1];
                    int[] bottomRight = kit.getAnchor(5, centerX, centerY, 2);
                    int right = bottomRight[0];
                    int bottom = bottomRight[1];
                    Draw.setFont(GameEngine.fonts[3]);
                    GameEngine.cachedImage = Draw.getText(327, GameEngine.cachedImage);
                    Image modeText = new Image((byte) 0);
                    Draw.getText(39 + mode, modeText);
                    short[] lines = Draw.wrapText(GameEngine.cachedImage = GameEngine.cachedImage.append(modeText), right - left, (short) 0);
                    Draw.drawText(GameEngine.cachedImage, lines, 1, lines[0], left + (right - left) / 2, top + (bottom - top) / 2, 3);
                    AnimatedSprite softkeys = Resources.slots[0];
                    int keyHeight = softkeys.getFrameHeight(1);
                    int keyWidth = softkeys.getFrameWidth(1, 0);
                    // The left key sits half its width in from the left edge. The right key is
                    // drawn at SCREEN_WIDTH - keyWidth.
                    softkeys.drawFrame(1, keyWidth >> 1, GameEngine.SCREEN_HEIGHT - keyHeight, 0);
                    softkeys.drawFrame(2, GameEngine.SCREEN_WIDTH - keyWidth, GameEngine.SCREEN_HEIGHT - keyHeight, 0);
                }

                // The board is not drawn over that panel.
                if (mode == M_LINES && startStep != 4) {
                    drawBonusZone(painter);
                }
                break;
            }
            case 4:
                drawBackdrop();
                if (mode == M_LINES) {
                    refreshCursor();
                }

                if (!boardShifting) {
                    drawCells();
                    HudRenderer.renderRecords(false);
                    drawOverlay();
                    // Outside mode 2 the softkeys go under the grid, tiles and cursor. In mode 2
                    // they are drawn later, after the danger line, on top.
                    if (mode != M_LINES) {
                        softkeysDrawn = true;
                        drawSoftkeys();
                    }

                    updateCells();
                    redrawGrid(false);
                    drawUncoveredTiles();
                    HudRenderer.renderRecords(true);
                    if (mode == M_LIMITED_MOVES) {
                        positionMarker();
                    }

                    updateCursor();
                    renderItems(false);
                    if (mode == M_LINES) {
                        drawBonusZone(painter);
                    }
                } else {
                    drawGrid();
                    HudRenderer.renderRecords(false);
                    updateCursor();
                    renderItems(false);
                    refreshCursor();
                    drawBonusZone(painter);
                    HudRenderer.renderRecords(false);
                    HudRenderer.renderRecords(true);
                }

                if (mode == M_LINES) {
                    drawDangerLine();
                    if (!softkeysDrawn) {
                        softkeysDrawn = true;
                        drawSoftkeys();
                    }
                }
                break;
            case 5:
                drawBackdrop();
                drawCells();
                redrawGrid(true);
                drawMenu(painter, mainMenuCodes, mainMenuIndex, 21);
                break;
            case 9:
                drawBackdrop();
                if (!boardShifting) {
                    drawCells();
                    HudRenderer.renderRecords(false);
                    drawOverlay();
                    updateCells();
                    drawUncoveredTiles();
                    updateCursor();
                } else {
                    drawGrid();
                    HudRenderer.renderRecords(false);
                }

                HudRenderer.renderRecords(true);
                if (mode == M_LIMITED_MOVES) {
                    positionMarker();
                }

                updateCells();
                redrawGrid(true);
                drawSelectedItem(painter);
                break;
            case 10:
                drawBackdrop();
                redrawGrid(true);
                drawStatistics(painter);
                break;
            case 11: {
                drawBackdrop();
                if (!boardShifting) {
                    drawCells();
                    HudRenderer.renderRecords(false);
                    drawOverlay();
                    updateCells();
                    drawUncoveredTiles();
                    updateCursor();
                } else {
                    drawGrid();
                    HudRenderer.renderRecords(false);
                }

                HudRenderer.renderRecords(true);
                if (mode == M_LIMITED_MOVES) {
                    positionMarker();
                }

                updateCells();
                redrawGrid(true);
                int centerX = GameEngine.SCREEN_WIDTH >> 1;
                int centerY = GameEngine.SCREEN_HEIGHT >> 1;
                AnimatedSprite kit = Resources.slots[30];
                kit.drawFrame(5, centerX, centerY, 0);
                int[] title = kit.getAnchor(5, centerX, centerY, 0);
                int titleX = title[0];
                int titleY = title[1];
                Draw.setFont(GameEngine.fonts[0]);
                int textWidth = Draw.textWidth(GameEngine.cachedImage = Draw.getText(322, GameEngine.cachedImage));
                int textZoneX = kit.getAnchor(5, 0, 0, 9)[0];
                int textZoneWidth = kit.getAnchor(5, 0, 0, 10)[0] - textZoneX;
                // A title at least as wide as the zone between panel points 9 and 10 goes through
                // drawScrollingText, clipped to that width, instead of being drawn directly.
                if (textWidth >= textZoneWidth) {
                    GameEngine.drawScrollingText(painter, titleX, textZoneX, titleY, textWidth, 0, GameEngine.cachedImage, textZoneWidth);
                } else {
                    Draw.drawText(GameEngine.cachedImage, titleX, titleY, 1);
                }

                int[] topLeft = kit.getAnchor(5, centerX, centerY, 1);
                int left = topLeft[0];
                int top = topLeft[1];
                int[] bottomRight = kit.getAnchor(5, centerX, centerY, 2);
                int right = bottomRight[0];
                int bottom = bottomRight[1];
                int width = right - left;
                Draw.setFont(GameEngine.fonts[3]);
                GameEngine.cachedImage = Draw.getText(323, GameEngine.cachedImage);
                Image modeText = new Image((byte) 0);
                if (mode == M_CLASSIC) {
                    Draw.getText(41, modeText);
                    GameEngine.cachedImage = GameEngine.cachedImage.append(modeText);
                } else if (mode == M_TIME) {
                    Draw.getText(42, modeText);
                    GameEngine.cachedImage = GameEngine.cachedImage.append(modeText);
                }

                Draw.wrapText(GameEngine.cachedImage, width, (short) 0);
                short[] lines = Draw.wrapText(GameEngine.cachedImage, width, (short) 124);
                Draw.drawText(GameEngine.cachedImage, lines, 1, lines[0], left + width / 2, top + (bottom - top) / 2, 3);
                AnimatedSprite softkeys = Resources.slots[0];
                int keyWidth = softkeys.getFrameWidth(1, 0);
                int keyHeight = softkeys.getFrameHeight(1);
                softkeys.drawFrame(1, keyWidth >> 1, GameEngine.SCREEN_HEIGHT - keyHeight, 0);
                break;
            }
            case 12:
                drawBackdrop();
                drawCells();
                redrawGrid(true);
                switch (confirmAction) {
                    case 1:
                        drawTextPanel(painter, 20, 329);
                        break;
                    case 2:
                        drawTextPanel(painter, 31, 11);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                drawBackdrop();
                drawCells();
                redrawGrid(true);
                drawMenu(painter, optionCodes, optionIndex, 24);
                break;
            case 16:
                drawBackdrop();
                drawCells();
                redrawGrid(true);
                menuScreen.render(painter);
                renderItems(true);
                if (mode == M_LINES && menuScreen.stage == 1) {
                    menuScreen.drawGrid(painter);
                }
                break;
            case 20: {
                drawBackdrop();
                drawCells();
                int centerX = GameEngine.SCREEN_WIDTH >> 1;
                int centerY = GameEngine.SCREEN_HEIGHT >> 1;
                Draw.setFont(GameEngine.fonts[0]);
                int count = languageCodes.length;
                int lineHeight = Draw.getLineHeight();
                // Rows sit 12 px further apart than the line height. With a 16 px line, rows are
                // 28 px apart and row 2 starts at firstRowY + 56.
                int rowStep = lineHeight + 12;
                AnimatedSprite kit = Resources.slots[30];
                kit.drawFrame(6, centerX, centerY, 0);
                int[] title = kit.getAnchor(6, centerX, centerY, 0);
                Draw.getText(36, currentLabel);
                Draw.drawText(currentLabel, title[0], title[1], 17);
                int firstRowY = kit.getAnchor(6, centerX, centerY, 1)[1];
                Image label = new Image("");

                for (int i = 0; i < count; i++) {
                    int highlighted;
                    if (i == languageIndex) {
                        highlighted = 1;
                        Draw.setFont(GameEngine.fonts[1]);
                    } else {
                        highlighted = 0;
                        Draw.setFont(GameEngine.fonts[0]);
                    }

                    if (languageIndex == i) {
                        // The overlay follows the highlighted row and is centred on it vertically.
                        overlay.draw(GameEngine.SCREEN_WIDTH / 2, firstRowY + i * rowStep + (lineHeight >> 1));
                    }

                    Draw.getText(languageCodes[i], label);
                    int textWidth = Draw.textWidth(label);
                    int zoneX = kit.getAnchor(0, 0, 0, 0)[0];
                    int zoneWidth = kit.getAnchor(0, 0, 0, 1)[0] - zoneX;
                    GameState.menuTop = firstRowY - 4;
                    // Only the highlighted row falls back to drawScrollingText when too wide. Other
                    // rows are drawn directly even if they overflow the zone.
                    if (languageIndex == i && textWidth > zoneWidth) {
                        GameEngine.drawScrollingText(painter, GameEngine.SCREEN_WIDTH >> 1, zoneX, firstRowY + i * rowStep, textWidth, highlighted, label, zoneWidth);
                    } else {
                        Draw.drawText(label, GameEngine.SCREEN_WIDTH >> 1, firstRowY + i * rowStep, 17);
                    }
                }
                break;
            }
            default:
                break;
        }

        if (!softkeysDrawn) {
            drawSoftkeys();
        }

    }

    private void drawTextPanel(Painter painter, int titleId, int labelId) {
        int centerX = GameEngine.SCREEN_WIDTH >> 1;
        int centerY = GameEngine.SCREEN_HEIGHT >> 1;
        Draw.setFont(GameEngine.fonts[0]);
        AnimatedSprite kit = Resources.slots[30];
        kit.drawFrame(5, centerX, centerY, 0);
        int[] coords = kit.getAnchor(5, 0, 0, 9);
        int zoneX = coords[0];
        int zoneWidth = kit.getAnchor(5, 0, 0, 10)[0] - zoneX;
        kit.getAnchor(5, centerX, centerY, 0);
        coords = kit.getAnchor(5, centerX, centerY, 0);
        int left = coords[0];
        int top = coords[1];
        Draw.getText(titleId, currentLabel);
        int textWidth = Draw.textWidth(currentLabel);
        if (textWidth >= zoneWidth) {
            GameEngine.drawScrollingText(painter, left, zoneX, top, textWidth, 0, currentLabel, zoneWidth);
        } else {
            Draw.drawText(currentLabel, left, top, 17);
        }

        Draw.setFont(GameEngine.fonts[3]);
        coords = kit.getAnchor(5, centerX, centerY, 1);
        int bodyTop = coords[1];
        int bodyLeft = coords[0];
        coords = kit.getAnchor(5, centerX, centerY, 2);
        int bodyBottom = coords[1];
        int bodyWidth = coords[0] - bodyLeft;
        int bodyHeight = bodyBottom - bodyTop;
        Draw.getText(labelId, currentLabel);
        // wrappedLines is used as the wrap result for this text and is not computed here. It must
        // already hold lines wrapped for labelId.
        Draw.drawText(currentLabel, wrappedLines, 1, wrappedLines[0], bodyLeft + bodyWidth / 2, bodyTop + bodyHeight / 2, 3);
    }

    private void drawBackdrop() {
        // The backdrop is drawn first in each phase that calls it, so everything later paints over
        // it.
        Resources.slots[backdropSlot].drawFrame(backdropFrame, 0, 0, 0);
    }

    /**
     * Emits border effects as messages, each running from a cell's top-left corner up 28 *
     * shiftRows px. For example, 2 rows give 56 px. Left, right and top edges use frames
     * 21, 20 and 19, the same frames drawCells uses. Row 0 never gets a top edge.
     */
    private void drawBorders() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (j == 0 && cells[i][j].isOccupied() || j > 0 && cells[i][j].isOccupied() && isOpenTile(cells[i][j - 1].value)) {
                    sendMessage(27, 12, originX + j * 28, originY + i * 28, originX + j * 28, originY + i * 28 - 28 * shiftRows, 21);
                }

                if (j == cols - 1 && cells[i][j].isOccupied() || j < cols - 1 && cells[i][j].isOccupied() && isOpenTile(cells[i][j + 1].value)) {
                    sendMessage(27, 12, originX + j * 28, originY + i * 28, originX + j * 28, originY + i * 28 - 28 * shiftRows, 20);
                }

                if (i > 0 && cells[i][j].isOccupied() && isOpenTile(cells[i - 1][j].value)) {
                    sendMessage(27, 12, originX + j * 28, originY + i * 28, originX + j * 28, originY + i * 28 - 28 * shiftRows, 19);
                }
            }
        }

    }

    private void drawCells() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Every cell draws its background (it does so only in mode 2) before any mode-2
                // decoration.
                cells[i][j].drawBackground();
                if (mode == M_LINES) {
                    if (cells[i][j].value == 16) {
                        Resources.slots[12].drawFrame(16, cells[i][j].posX, cells[i][j].posY, 0);
                        // Types 16 and 18 share base frame 16. Type 16 overlays frame bonusKind;
                        // type 18 overlays fixed frame 10.
                        Resources.slots[24].drawFrame(bonusKind, cells[i][j].posX, cells[i][j].posY, 0);
                    } else if (cells[i][j].value == 18) {
                        Resources.slots[12].drawFrame(16, cells[i][j].posX, cells[i][j].posY, 0);
                        Resources.slots[24].drawFrame(10, cells[i][j].posX, cells[i][j].posY, 0);
                    } else if (cells[i][j].value >= 6 && cells[i][j].value <= 11) {
                        // Even columns emit at the cell centre (+14 is half of 28) every 100
                        // frames and odd columns every 70. Both fire together only on multiples of
                        // 700, including frame 0.
                        if (j % 2 == 0) {
                            if (frameCounter % 100 == 0) {
                                int x = cells[i][j].posX + 14;
                                int y = cells[i][j].posY + 14;
                                sendMessage(30, 25, x, y, x, y, 2);
                            }
                        } else if (frameCounter % 70 == 0) {
                            int x = cells[i][j].posX + 14;
                            int y = cells[i][j].posY + 14;
                            sendMessage(30, 25, x, y, x, y, 2);
                        }
                    }
                }
            }
        }

        // This pass is fixed at 8x8 regardless of rows and cols, so mode 2 needs a board of at
        // least 8 by 8.
        if (mode == M_LINES) {
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    if (j == 0 && cells[i][j].isOccupied() || j > 0 && cells[i][j].isOccupied() && isOpenTile(cells[i][j - 1].value)) {
                        Resources.slots[12].drawFrame(21, originX + j * 28, originY + i * 28, 0);
                    }

                    if (j == 7 && cells[i][j].isOccupied() || j < 7 && cells[i][j].isOccupied() && isOpenTile(cells[i][j + 1].value)) {
                        Resources.slots[12].drawFrame(20, originX + j * 28, originY + i * 28, 0);
                    }

                    if (i > 0 && cells[i][j].isOccupied() && isOpenTile(cells[i - 1][j].value)) {
                        // Top edges in row 4, and in row 5 at columns 0 and 7, use frame 22 while
                        // beforeFirstShift is set; otherwise they use 19.
                        if (i != 4 && (i != 5 || j != 0 && j != 7)) {
                            Resources.slots[12].drawFrame(19, originX + j * 28, originY + i * 28, 0);
                        } else if (beforeFirstShift) {
                            Resources.slots[12].drawFrame(22, originX + j * 28, originY + i * 28, 0);
                        } else {
                            Resources.slots[12].drawFrame(19, originX + j * 28, originY + i * 28, 0);
                        }
                    }
                }
            }
        }

    }

    private void drawGrid() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Frames 0 and 1 alternate by (i + j) % 2 into a checkerboard.
                Resources.slots[12].drawFrame((i + j) % 2, originX + j * 28, originY + i * 28, 0);
            }
        }

    }

    /**
     * Every gem is drawn before any top part, so the top parts paint over all the gems. Rows
     * are drawn from the bottom up, so a higher row paints over anything a lower row extends into.
     */
    private void updateCells() {
        int i;
        for (i = rows - 1; i >= 0; --i) {
            for (int j = 0; j < cols; ++j) {
                cells[i][j].actor.draw();
            }
        }

        for (i = rows - 1; i >= 0; --i) {
            for (int j = 0; j < cols; ++j) {
                cells[i][j].actor.drawTop();
            }
        }

    }

    /**
     * Draws the cursor at the cursor cell's centre plus the cursorDx and cursorDy pixel offsets.
     * moveStep advances once per call even when nothing is drawn.
     */
    private void updateCursor() {
        int targetX = originX + 14 + cursorCol * 28 + cursorDx;
        int targetY = originY + 14 + cursorRow * 28 + cursorDy;
        if (animStage == 3) {
            // In stage 3 the offsets count twice: cursorDy of 5 puts the cursor 10 px below the
            // centre.
            targetX += cursorDx;
            targetY += cursorDy;
        } else if (cancelled && moveStep == 0) {
            // Place the cursor on the edge of the anchor cell facing the drop direction
            int offsetX = cursorMove == 3 ? 1 : (cursorMove == 2 ? -1 : 0);
            int offsetY = cursorMove == 4 ? 1 : (cursorMove == 1 ? -1 : 0);
            targetX = originX + 14 + anchorCol * 28 + offsetX * 14;
            targetY = originY + 14 + anchorRow * 28 + offsetY * 14;
        } else if (cursorDx != 0 || cursorDy != 0) {
            setCursorMove((byte) 0);
        }

        AnimatedSprite kit = Resources.slots[2];
        byte frameSeq = 0;
        if (animStage == 2) {
            frameSeq = 1;
        } else if (animStage == 3) {
            // cursorMove 1 to 4 selects sequences 2 to 5.
            frameSeq = (byte) (1 + cursorMove);
        }

        // Past the last frame, stage 3 ends, moving the cursor to the anchor when swapState is 1.
        // A cancelled move holds on its last frame once. Otherwise the sequence loops.
        if (moveStep >= kit.getFrameCount(frameSeq)) {
            if (animStage == 3) {
                if (swapState == 1) {
                    cursorRow = anchorRow;
                    cursorCol = anchorCol;
                }

                setCursorMove((byte) 0);
            } else if (cancelled) {
                cancelled = false;
                moveStep = (byte) (kit.getFrameCount(frameSeq) - 1);
            } else {
                moveStep = 0;
            }
        }

        // The cursor is drawn only when idle or during stage 3.
        if (isIdle() || animStage == 3) {
            kit.draw(frameSeq, moveStep, targetX, targetY, 0);
        }

        ++moveStep;
    }


    /**
     * Draws the detail panel for entry changedIndex of changedIndices. It draws nothing while
     * changedIndices is null. The title scrolls when it is as wide as the space between markers 9
     * and 10, or wider.
     */
    private static void drawSelectedItem(Painter painter) {
        if (changedIndices == null)
            return;
        int centerX = GameEngine.SCREEN_WIDTH >> 1;
        int centerY = GameEngine.SCREEN_HEIGHT >> 1;
        Resources.slots[30].drawFrame(25, centerX, centerY, 0);
        int[] titlePos = Resources.slots[30].getAnchor(25, centerX, centerY, 0);
        int titleX = titlePos[0];
        int titleY = titlePos[1];
        Draw.setFont(GameEngine.fonts[0]);
        Image title = new Image(100);
        Image text = new Image(100);
        title.append(Draw.getText(116, null));
        int titleWidth = Draw.textWidth(title);
        int titleLeft = (Resources.slots[30].getAnchor(25, 0, 0, 9))[0];
        int titleSpace = (Resources.slots[30].getAnchor(25, 0, 0, 10))[0] - titleLeft;
        if (titleWidth >= titleSpace) {
            GameEngine.drawScrollingText(painter, titleX, titleLeft, titleY, titleWidth, 0, title, titleSpace);
        } else {
            Draw.drawText(title, titleX, titleY, 1);
        }
        int[] iconPos = Resources.slots[30].getAnchor(25, centerX, centerY, 4);
        int buttonWidth = Resources.slots[0].getFrameWidth(1, 0);
        int buttonHeight = Resources.slots[0].getFrameHeight(1);
        Resources.slots[0].drawFrame(1, buttonWidth >> 1, GameEngine.SCREEN_HEIGHT - buttonHeight, 0);
        // Entries of 10 or more index the second set of catalog tables after subtracting 10.
        // Smaller entries index the level tables and GameCanvas.achievements directly.
        if (changedIndices[changedIndex] >= 10) {
            Resources.slots[32].drawFrame(Entity.trophyIcons[changedIndices[changedIndex] - 10], iconPos[0], iconPos[1], 0);
            Resources.slots[32].drawFrame(4, iconPos[0], iconPos[1], 0);
            Draw.setFont(GameEngine.fonts[3]);
            int[] namePos = Resources.slots[30].getAnchor(25, centerX, centerY, 3);
            title.clear();
            title.append(Draw.getText(Entity.trophyNames[changedIndices[changedIndex] - 10], null));
            Draw.drawText(title, namePos[0], namePos[1], 3);
            Draw.setFont(GameEngine.fonts[2]);
            int[] topLeft = Resources.slots[30].getAnchor(25, centerX, centerY, 5);
            int left = topLeft[0];
            int top = topLeft[1];
            int[] bottomRight = Resources.slots[30].getAnchor(25, centerX, centerY, 6);
            int right = bottomRight[0];
            int bottom = bottomRight[1];
            GameEngine.cachedImage = Draw.getText(330, GameEngine.cachedImage);
            Image empty = new Image("");
            Image name = Draw.getText(Entity.trophyNames[changedIndices[changedIndex] - 10], empty);
            GameEngine.cachedImage = GameEngine.cachedImage.format(name);
            Image description = new Image((byte) 0);
            Draw.getText(Entity.trophyTexts[changedIndices[changedIndex] - 10], description);
            text.append(GameEngine.cachedImage);
            text.append("|");
            text.append(description);
            // lines[0] holds the wrapped line count and the line entries start at index 1, which
            // is why drawing begins at 1 + scrollOffset.
            short[] lines = Draw.wrapText(text, right - left, (short) 124);
            short lineCount = lines[0];
            int textHeight = Draw.getLineHeight() * lineCount;
            int visibleLines = (bottom - top) / Draw.getLineHeight();
            // textScrolls is static and is recomputed on every draw, so it always reflects the
            // entry drawn last.
            if (textHeight > bottom - top) {
                textScrolls = true;
            } else {
                textScrolls = false;
            }
            if (!textScrolls) {
                Draw.drawText(text, lines, 1, lineCount, left + ((right - left) / 2), top, 1);
                return;
            }
            // The scroll offset wraps both ways. Past the last full page it returns to 0, and a
            // negative offset jumps to the last page (maxOffset), so stepping before the top lands
            // at the bottom.
            if (scrollOffset + visibleLines > lineCount) {
                scrollOffset = 0;
            }
            int[] barPos = Resources.slots[30].getAnchor(25, centerX, centerY, 7);
            int barX = barPos[0];
            int barY = barPos[1];
            int[] barEnd = Resources.slots[30].getAnchor(25, centerX, centerY, 6);
            int barLength = (barEnd[1] - barY) - 4;
            Resources.slots[30].drawFrame(26, barX, barY - 2, 0);
            // maxOffset is at least 1 here: scrolling starts only when lineHeight * lineCount
            // exceeds the box height, so lineCount is greater than visibleLines and the division
            // below never divides by zero.
            int maxOffset = lineCount - visibleLines;
            if (scrollOffset < 0) {
                scrollOffset = maxOffset;
            }
            // The thumb moves in proportion to the scroll offset. For example, barLength 100,
            // maxOffset 4 and scrollOffset 2 put the thumb 50 pixels below barY + 2.
            Resources.slots[30].drawFrame(27, barX + 4, (barY + ((scrollOffset * barLength) / maxOffset)) + 2, 0);
            // The caller's clip is saved and restored after the text is drawn, so later drawing is
            // not cut to the text box.
            int clipX = painter.getClipX();
            int clipY = painter.getClipY();
            int clipWidth = painter.getClipWidth();
            int clipHeight = painter.getClipHeight();
            painter.setClip(left, top, right - left, bottom - top);
            Draw.drawText(text, lines, 1 + scrollOffset, visibleLines, left + ((right - left) / 2), top, 1);
            painter.setClip(clipX, clipY, clipWidth, clipHeight);
            // The text area bounds are published only when the text scrolls. When the text fits,
            // they keep whatever values they had before.
            GameState.sliderLeft = left;
            GameState.sliderTop = top;
            GameState.sliderHeight = bottom - top;
            return;
        }
        Resources.slots[32].drawFrame(Entity.medalIcons[changedIndices[changedIndex]], iconPos[0], iconPos[1], 0);
        int sequence = Entity.getMedalFrame(GameEngine.achievements[changedIndices[changedIndex]]);
        Resources.slots[32].drawFrame(sequence, iconPos[0], iconPos[1], 0);
        Draw.setFont(GameEngine.fonts[3]);
        int[] namePos = Resources.slots[30].getAnchor(25, centerX, centerY, 3);
        Draw.drawText(GameEngine.cachedImage = Draw.getText(Entity.medalNames[changedIndices[changedIndex]], GameEngine.cachedImage), namePos[0], namePos[1], 3);
        Draw.setFont(GameEngine.fonts[2]);
        int[] topLeft = Resources.slots[30].getAnchor(25, centerX, centerY, 5);
        int left = topLeft[0];
        int top = topLeft[1];
        int[] bottomRight = Resources.slots[30].getAnchor(25, centerX, centerY, 6);
        int right = bottomRight[0];
        int bottom = bottomRight[1];
        GameEngine.cachedImage = Draw.getText(117, GameEngine.cachedImage);
        Image empty = new Image("");
        Image levelText = Entity.getMedalName(GameEngine.achievements[changedIndices[changedIndex]] - 1);
        Image name = Draw.getText(Entity.medalNames[changedIndices[changedIndex]], empty);
        Image[] formatArgs = {levelText, name};
        GameEngine.cachedImage = GameEngine.cachedImage.format(formatArgs);
        Image description = new Image((byte) 0);
        Draw.getText(Entity.medalDoneTexts[changedIndices[changedIndex]], description);
        // the level is lowered by one only while the cost text is looked up
        GameEngine.achievements[changedIndices[changedIndex]]--;
        Image costText = Entity.getTargetText(changedIndices[changedIndex]);
        GameEngine.achievements[changedIndices[changedIndex]]++;
        Image details = description.format(costText);
        Image fullText = new Image(20000);
        fullText.append(GameEngine.cachedImage);
        fullText.append("|");
        fullText.append(details);
        short[] lines = Draw.wrapText(fullText, right - left, (short) 124);
        short lineCount = lines[0];
        int textHeight = Draw.getLineHeight() * lineCount;
        int visibleLines = (bottom - top) / Draw.getLineHeight();
        if (textHeight > bottom - top) {
            textScrolls = true;
        } else {
            textScrolls = false;
        }
        if (!textScrolls) {
            Draw.drawText(fullText, lines, 1, lineCount, left + ((right - left) / 2), top, 1);
            return;
        }
        if (scrollOffset + visibleLines > lineCount) {
            scrollOffset = 0;
        }
        int[] barPos = Resources.slots[30].getAnchor(25, centerX, centerY, 7);
        int barX = barPos[0];
        int barY = barPos[1];
        int[] barEnd = Resources.slots[30].getAnchor(25, centerX, centerY, 6);
        int barLength = (barEnd[1] - barY) - 4;
        Resources.slots[30].drawFrame(26, barX, barY - 2, 0);
        int maxOffset = lineCount - visibleLines;
        if (scrollOffset < 0) {
            scrollOffset = maxOffset;
        }
        int thumbOffset = (scrollOffset * barLength) / maxOffset;
        int[] thumbPos = Resources.slots[30].getAnchor(25, centerX, centerY, 11);
        Resources.slots[30].drawFrame(27, thumbPos[0], barY + thumbOffset + 2, 0);
        int clipX = painter.getClipX();
        int clipY = painter.getClipY();
        int clipWidth = painter.getClipWidth();
        int clipHeight = painter.getClipHeight();
        painter.setClip(left, top, right - left, bottom - top);
        Draw.drawText(fullText, lines, 1 + scrollOffset, visibleLines, left + ((right - left) / 2), top, 1);
        painter.setClip(clipX, clipY, clipWidth, clipHeight);
        GameState.sliderLeft = left;
        GameState.sliderTop = top;
        GameState.sliderHeight = bottom - top;
    }

    /**
     * Draws the cells and the full-screen background first, then the results panel on top. The
     * rows depend on mode: mode 2 shows the three share percentages, and the other modes show best
     * score, moves or bonus score, and time.
     */
    private void drawStatistics(Painter painter) {
        drawCells();
        redrawGrid(true);
        int centerX = GameEngine.SCREEN_WIDTH >> 1;
        int centerY = GameEngine.SCREEN_HEIGHT >> 1;
        Resources.slots[30].drawFrame(11, centerX, centerY, 0);
        Draw.setFont(GameEngine.fonts[0]);
        Draw.getText(108, currentLabel);
        int[] titlePos = Resources.slots[30].getAnchor(11, centerX, centerY, 0);
        Draw.drawText(currentLabel, titlePos[0], titlePos[1], 17);
        currentLabel = new Image(new StringBuffer().append("").append(score).toString());
        int[] scorePos = Resources.slots[30].getAnchor(11, centerX, centerY, 1);
        Draw.drawText(currentLabel, scorePos[0], scorePos[1], 17);
        Draw.setFont(GameEngine.fonts[2]);
        int[] rowPos = Resources.slots[30].getAnchor(11, centerX, centerY, 4);
        int labelX = rowPos[0];
        int y = rowPos[1];
        int valueX = (Resources.slots[30].getAnchor(11, centerX, centerY, 8))[0];
        if (mode == M_CLASSIC) {
            Draw.getText(107, currentLabel);
        } else if (mode == M_TIME) {
            Draw.getText(101, currentLabel);
        } else if (mode == M_LIMITED_MOVES) {
            Draw.getText(114, currentLabel);
        } else {
            Draw.getText(110, currentLabel);
        }
        Draw.setFont(GameEngine.fonts[3]);
        Draw.drawText(currentLabel, labelX, y, 20);
        int modeValue = 0;
        if (mode == M_CLASSIC) {
            modeValue = levelNumber;
        } else if (mode == M_TIME) {
            modeValue = levelScale;
        } else if (mode == M_LINES) {
            modeValue = bonus;
        } else if (mode == M_LIMITED_MOVES) {
            modeValue = boostLevel;
        }
        if (mode != M_LINES) {
            currentLabel = new Image(new StringBuffer().append("X").append(modeValue).toString());
        } else {
            // Mode 2 shows bonus times 20 with an " M" suffix, so a bonus of 7 shows as "140 M".
            // Every other mode shows "X" followed by its value.
            currentLabel = new Image(new StringBuffer().append("").append(modeValue * 20).append(" M").toString());
        }
        Draw.setFont(GameEngine.fonts[2]);
        Draw.drawText(currentLabel, valueX, y, 20);
        if (mode == M_LINES) {
            int total = bestChain + bigMoves + lineBonus;
            int chainPercent = 0;
            int movesPercent = 0;
            int linePercent = 0;
            // When all three counters are zero, every percentage stays 0. Otherwise moves takes
            // the remainder so the three always sum to 100. For example, 1, 1 and 1 give 33 %
            // chain, 34 % moves and 33 % line.
            if (total != 0) {
                chainPercent = (bestChain * 100) / total;
                linePercent = (lineBonus * 100) / total;
                movesPercent = 100 - (chainPercent + linePercent);
            }
            y += 28;
            Draw.getText(113, currentLabel);
            Draw.setFont(GameEngine.fonts[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            currentLabel = new Image(new StringBuffer().append("").append(chainPercent).append(" %").toString());
            Draw.setFont(GameEngine.fonts[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
            y += 28;
            Draw.getText(65, currentLabel);
            Draw.setFont(GameEngine.fonts[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            currentLabel = new Image(new StringBuffer().append("").append(movesPercent).append(" %").toString());
            Draw.setFont(GameEngine.fonts[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
            y += 28;
            Draw.getText(332, currentLabel);
            Draw.setFont(GameEngine.fonts[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            currentLabel = new Image(new StringBuffer().append("").append(linePercent).append(" %").toString());
            Draw.setFont(GameEngine.fonts[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
        } else {
            y += 28;
            Draw.getText(102, currentLabel);
            Draw.setFont(GameEngine.fonts[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            currentLabel = new Image(new StringBuffer().append("").append(bestScore).toString());
            Draw.setFont(GameEngine.fonts[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
            y += 28;
            if (mode == M_LIMITED_MOVES) {
                Draw.getText(115, currentLabel);
            } else {
                Draw.getText(103, currentLabel);
            }
            Draw.setFont(GameEngine.fonts[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            if (mode == M_LIMITED_MOVES) {
                currentLabel = new Image(new StringBuffer().append("").append(bonusScore).toString());
            } else {
                currentLabel = new Image(new StringBuffer().append("").append(bestMoves).toString());
            }
            Draw.setFont(GameEngine.fonts[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
            y += 28;
            Draw.getText(104, currentLabel);
            Draw.setFont(GameEngine.fonts[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            // round the time up to the next full second from 700 ms on
            if (aliveTime % 1000 >= 700) {
                aliveTime += 1000 - (aliveTime % 1000);
            }
            // aliveTime itself is rounded, so repeated draws give the same result. For example,
            // 125700 ms becomes 126000 ms, which shows as 2:06 and is padded to two digits for
            // seconds.
            int seconds = aliveTime / 1000;
            int minutes = seconds / 60;
            int restSeconds = seconds % 60;
            currentLabel = new Image(new StringBuffer().append("").append(minutes).append(":").append(restSeconds < 10 ? "0" : "").append(restSeconds).toString());
            Draw.setFont(GameEngine.fonts[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
        }
        y += 28;
        Draw.getText(106, currentLabel);
        Draw.setFont(GameEngine.fonts[3]);
        Draw.drawText(currentLabel, labelX, y, 20);
        currentLabel = new Image(new StringBuffer().append("").append(GameEngine.scores[mode]).toString());
        // The best score for this mode is drawn in font 3 when the current score has beaten it,
        // and in font 2 otherwise.
        if (score > GameEngine.scores[mode]) {
            Draw.setFont(GameEngine.fonts[3]);
        } else {
            Draw.setFont(GameEngine.fonts[2]);
        }
        Draw.drawText(currentLabel, valueX, y, 20);
        drawSliderPanel(painter, centerX, centerY);
    }

    /**
     * Draws the progress bar for currentProgress + alpha and, below it, either the level text or
     * the tip chosen by playerLevel.
     */
    private void drawSliderPanel(Painter painter, int centerX, int centerY) {
        Image tip = new Image(100);
        Image levelText = new Image(100);
        Draw.setFont(GameEngine.fonts[2]);
        // The tip text id is offset from 164 by playerLevel, and the level text shows the same
        // playerLevel after a colon.
        tip.append(Draw.getText(164 + GameEngine.playerLevel, null));
        levelText.append(Draw.getText(100, null));
        levelText.append(":");
        levelText.append(GameEngine.playerLevel);
        int[] barPos = Resources.slots[30].getAnchor(11, centerX, centerY, 2);
        int barX = barPos[0];
        int barY = barPos[1];
        int[] textPos = Resources.slots[30].getAnchor(11, centerX, centerY, 5);
        int textY = textPos[1];
        int textX = textPos[0];
        int segmentWidth = Resources.slots[1].getFrameWidth(23, 0);
        Resources.slots[1].drawFrame(20, barX, barY, 0);
        int offset = 0;
        // The bar is filled with whole segments while a full segment still fits, then finished one
        // pixel at a time, then capped. For example, with segmentWidth 8 and progress 20.5,
        // segments go at 0 and 8, pixels at 16 to 20, and the cap at 21.
        while (offset < (this.currentProgress + alpha) - segmentWidth) {
            Resources.slots[1].drawFrame(23, barX + offset, barY, 0);
            offset += segmentWidth;
        }
        while (offset <= this.currentProgress + alpha) {
            Resources.slots[1].drawFrame(22, barX + offset, barY, 0);
            offset++;
        }
        Resources.slots[1].drawFrame(21, barX + offset, barY, 0);
        Resources.slots[30].getAnchor(11, centerX, centerY, 3);
        int levelTextWidth = Draw.textWidth(levelText);
        int tipWidth = Draw.textWidth(tip);
        int textLeft = (Resources.slots[30].getAnchor(11, 0, 0, 6))[0];
        int textSpace = (Resources.slots[30].getAnchor(11, 0, 0, 7))[0] - textLeft;
        // showLevelText picks whether the level text or the tip is shown. Either one scrolls when
        // it is at least as wide as the space between markers 6 and 7.
        if (showLevelText) {
            if (levelTextWidth >= textSpace) {
                GameEngine.drawScrollingText(painter, textX, textLeft, textY, levelTextWidth, 2, levelText, textSpace);
                return;
            } else {
                Draw.drawText(levelText, textX, textY, 17);
                return;
            }
        }
        if (tipWidth >= textSpace) {
            GameEngine.drawScrollingText(painter, textX, textLeft, textY, tipWidth, 2, tip, textSpace);
        } else {
            Draw.drawText(tip, textX, textY, 17);
        }
    }

    /**
     * Active only while bit 4 of flagBits is set. It covers each cell whose column bit in
     * activeMask[row] is clear and whose state is below 2. A column bit of the int mask is shifted
     * by col, so col must stay below 32.
     */
    private void drawUncoveredTiles() {
        if ((flagBits & 4) != 0) {
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = cols - 1; col >= 0; col--) {
                    if ((activeMask[row] & 1 << col) == 0 && cells[row][col].value < 2) {
                        int x = originX + col * 28;
                        int y = originY + row * 28;
                        Resources.slots[9].drawFrame(9, x, y, 0);
                    }
                }
            }
        }
    }

    /**
     * With all set, the whole screen is tiled in 28-pixel squares with one extra row and column to
     * cover partial tiles at the right and bottom edges. For example, a width of 240 gives 9
     * columns covering 252 pixels.
     */
    private void redrawGrid(boolean all) {
        // When all is not set, tiles are redrawn only over the grid area, and only while
        // endReason is 0.
        if (endReason == 0 && !all) {
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = cols - 1; col >= 0; col--) {
                    int x = originX + col * 28;
                    int y = originY + row * 28;
                    Resources.slots[9].drawFrame(9, x, y, 0);
                }
            }
        }
        if (all) {
            for (int row = 0; row < GameEngine.SCREEN_HEIGHT / 28 + 1; row++) {
                for (int col = 0; col < GameEngine.SCREEN_WIDTH / 28 + 1; col++) {
                    Resources.slots[9].drawFrame(9, col * 28, row * 28, 0);
                }
            }
        }
    }

    /**
     * The overlay is drawn over every grid cell only in mode 1, with bit 1 of flagBits set and bit
     * 1 of frameTicks clear.
     */
    private void drawOverlay() {
        if (mode == M_TIME && (flagBits & 1) != 0 && (frameTicks >> 1 & 1) == 0) {
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = cols - 1; col >= 0; col--) {
                    int x = originX + col * 28;
                    int y = originY + row * 28;
                    Resources.slots[9].drawFrame(8, x, y, 0);
                }
            }
        }
    }

    /**
     * selected is the index of the highlighted item. That row uses font 1, receives the cursor,
     * and scrolls its text when it is wider than the slider space.
     */
    private void drawMenu(Painter painter, int[] items, int selected, int textId) {
        int centerX = GameEngine.SCREEN_WIDTH >> 1;
        int centerY = GameEngine.SCREEN_HEIGHT >> 1;
        Draw.setFont(GameEngine.fonts[0]);
        int itemCount = items.length;
        int itemHeight = Draw.getLineHeight();
        int rowHeight = itemHeight + 12;
        Resources.slots[30].drawFrame(6, centerX, centerY, 0);
        int[] titlePos = Resources.slots[30].getAnchor(6, centerX, centerY, 0);
        Draw.getText(textId, currentLabel);
        Draw.drawText(currentLabel, titlePos[0], titlePos[1], 17);
        int firstRowY = (Resources.slots[30].getAnchor(6, centerX, centerY, 1))[1];
        Image label = new Image("");
        for (int idx = 0; idx < itemCount; idx++) {
            int highlight;
            if (idx == selected) {
                highlight = 1;
                Draw.setFont(GameEngine.fonts[1]);
            } else {
                highlight = 0;
                Draw.setFont(GameEngine.fonts[0]);
            }
            if (selected == idx && items != optionCodes) {
                overlay.draw(GameEngine.SCREEN_WIDTH / 2, firstRowY + idx * rowHeight + (itemHeight >> 1));
            }
            Draw.getText(items[idx], label);
            // Only this exact optionCodes array gets the toggle layout, because the comparison is by
            // reference. A copy with the same codes falls through to the plain layout.
            if (items == optionCodes) {
                Image itemText = new Image(20);
                if (selected == idx) {
                    // Help rows, their cursor and menuTop are all shifted down by one rowHeight
                    // compared with plain menu items.
                    overlay.draw(GameEngine.SCREEN_WIDTH / 2, rowHeight + firstRowY + idx * rowHeight + (itemHeight >> 1));
                }
                // Codes 35 and 34 append the sound or vibration state as text 303 or 304 after two
                // spaces. Code 36 shows its label alone.
                if (items[idx] == 35) {
                    Image stateText = new Image("");
                    Draw.getText(GameEngine.isSoundEnabled() ? 303 : 304, stateText);
                    itemText.append(label);
                    itemText.append(" ");
                    itemText.append(" ");
                    itemText.append(stateText);
                } else if (items[idx] == 34) {
                    Image stateText = new Image("");
                    Draw.getText(GameEngine.isVibrationEnabled() ? 303 : 304, stateText);
                    itemText.append(label);
                    itemText.append(" ");
                    itemText.append(" ");
                    itemText.append(stateText);
                }
                if (items[idx] == 36) {
                    itemText.append(label);
                }
                int textWidth = Draw.textWidth(itemText);
                int sliderLeft = (Resources.slots[30].getAnchor(0, 0, 0, 0))[0];
                int sliderWidth = (Resources.slots[30].getAnchor(0, 0, 0, 1))[0] - sliderLeft;
                if (selected == idx && textWidth > sliderWidth) {
                    GameEngine.drawScrollingText(painter, GameEngine.SCREEN_WIDTH >> 1, sliderLeft, rowHeight + firstRowY + idx * rowHeight, textWidth, highlight, itemText, sliderWidth);
                } else {
                    Draw.drawText(itemText, GameEngine.SCREEN_WIDTH >> 1, rowHeight + firstRowY + idx * rowHeight, 5);
                }
                GameState.menuTop = firstRowY + rowHeight - 4;
            } else {
                int textWidth = Draw.textWidth(label);
                int sliderLeft = (Resources.slots[30].getAnchor(0, 0, 0, 0))[0];
                int sliderWidth = (Resources.slots[30].getAnchor(0, 0, 0, 1))[0] - sliderLeft;
                GameState.menuTop = firstRowY - 4;
                if (selected == idx && textWidth > sliderWidth) {
                    GameEngine.drawScrollingText(painter, GameEngine.SCREEN_WIDTH >> 1, sliderLeft, firstRowY + idx * rowHeight, textWidth, highlight, label, sliderWidth);
                } else {
                    Draw.drawText(label, GameEngine.SCREEN_WIDTH >> 1, firstRowY + idx * rowHeight, 17);
                }
            }
        }
    }

    /**
     * An item with both links null counts as outside any list and throws. For an item that is in a
     * list, linkNext may still be null.
     */
    private static Effect getNextItem(Effect listItem) {
        if (listItem.linkNext == null && listItem.linkPrev == null) {
            throw new IllegalArgumentException("ListItem: getNext from item not in list");
        }
        return listItem.linkNext;
    }


    // Effect list handling (updating, drawing, adding and removing items), the tile and
    // cell flag checks, and the reset routine.
    /**
     * Advances every effect once. With useMove false each effect runs its own update; otherwise
     * the per-type motion below is applied. Dead items are unlinked during the same pass.
     */
    private void updateItems(boolean useMove) {
        Effect item = effectList.linkNext;
        while (item != null) {
            if (!useMove) {
                item.update();
            } else {
                switch (item.type) {
                    case 34:
                    case 37:
                        item.frame++;
                        // Types 34 and 37 drift by their velocity and die after 7 frames. Types
                        // 35, 36 and 40 do the same but last 17 frames.
                        item.posX += item.velX;
                        item.posY += item.velY;
                        if (item.frame >= 7) {
                            item.alive = false;
                        }
                        break;
                    case 35:
                    case 36:
                    case 40:
                        item.frame++;
                        item.posX += item.velX;
                        item.posY += item.velY;
                        if (item.frame >= 17) {
                            item.alive = false;
                        }
                        break;
                    case 38:
                        item.frame++;
                        // Lifetime is 10 frames, or 30 when the effect starts beyond the right
                        // screen edge.
                        int duration = 10;
                        if (item.posX > GameEngine.SCREEN_WIDTH) {
                            duration += 20;
                        }
                        if (item.posX > GameEngine.SCREEN_WIDTH) {
                            // Since + binds tighter than >>, this is (SCREEN_WIDTH / duration) <<
                            // 2. For example, with a width of 240 and a duration of 30, velX drops
                            // by 32 each frame.
                            item.velX += -((GameEngine.SCREEN_WIDTH + GameEngine.SCREEN_WIDTH >> 1)
                                    / duration << 2);
                        }
                        if (item.frame >= duration) {
                            item.alive = false;
                        }
                    // Case 38 has no break of its own and falls into default, which only breaks.
                    default:
                        break;
                    case 39:
                        item.frame++;
                        item.posX += item.velX;
                        item.posY += item.velY;
                        item.animator.advance();
                        if (!item.animator.playing) {
                            item.alive = false;
                        }
                        break;
                    case 41:
                        // velX is a start delay counted down first. Only then does the animator
                        // run, and velY, when positive, is a second countdown that ends the effect
                        // at zero.
                        if (item.velX > 0) {
                            item.velX--;
                        } else {
                            item.animator.advance();
                            if (item.velY > 0) {
                                item.velY--;
                                if (item.velY == 0) {
                                    item.alive = false;
                                }
                            } else if (!item.animator.playing) {
                                item.alive = false;
                            }
                        }
                        break;
                }
            }
            // The successor must be fetched before removeItem, because removeItem clears linkNext
            // and linkPrev.
            Effect current = item;
            item = getNextItem(item);
            // In phase 16 with the overlay hidden, every item is removed, live or not.
            if (!current.alive || phase == 16 && !GameLevel.overlayVisible) {
                removeItem(current);
            }
        }
    }

    private static boolean hasItemOfType(int type) {
        for (Effect item = effectList.linkNext; item != null; item = item.linkNext) {
            if (item.type == type)
                return true;
        }
        return false;
    }

    private void removeItemsOfType(int type) {
        Effect item = effectList.linkNext;
        while (item != null) {
            Effect current = item;
            item = getNextItem(item);
            if (current.type == type) {
                removeItem(current);
            }
        }
    }

    /**
     * Runs the type's side effects on the board, then unlinks the item.
     */
    private void removeItem(Effect item) {
        int row;
        int col;
        if (item.type == 2) {
            animating = false;
            hintTimer = 0L;
        } else if (item.type == 6) {
            // velX/velY hold a position in 1/64 pixel units. Cells are 28 px wide, with their
            // centres 14 px past the origin. For example, if (velY >> 6) equals originY + 14 + 84,
            // the row is 3.
            row = ((item.velY >> 6) - originY - 14) / 28;
            col = ((item.velX >> 6) - originX - 14) / 28;
            if (cellTypes[row][col] != 7 && cellTypes[row][col] != -1) {
                // Flag 0x10 marks a cell as already counted, so countTile runs at most once per
                // cell.
                if ((cellFlags[row][col] & 0x10) == 0) {
                    countTile(row, col);
                }
                cellFlags[row][col] |= 0x10;
            }
            if (mode == M_LINES) {
                forceDirect = true;
                // In mode 2, the neighbours below, right and left whose state is at least 2 are
                // activated as well.
                if (row < rows - 1 && cells[row + 1][col].value >= 2) {
                    activateTile(row + 1, col, true, 0);
                }
                if (col < cols - 1 && cells[row][col + 1].value >= 2) {
                    activateTile(row, col + 1, true, 0);
                }
                if (col > 0 && cells[row][col - 1].value >= 2) {
                    activateTile(row, col - 1, true, 0);
                }
            }
        } else if (item.type == 13) {
            // Type 13 clears the whole row under the item.
            row = ((item.posY >> 6) - originY - 14) / 28;
            for (col = 0; col < cols; col++) {
                if (cellTypes[row][col] != 7 && cellTypes[row][col] != -1) {
                    if ((cellFlags[row][col] & 0x10) == 0) {
                        countTile(row, col);
                    }
                    cellFlags[row][col] |= 0x10;
                }
                activateTile(row, col, true, 1);
            }
        } else if (item.type == 11 || item.type == 12) {
            boardShifting = false;
            frozen = false;
            if (cursorCol != -1 && cursorRow != -1) {
                highlightTile(cursorRow, cursorCol);
            }
        } else if (item.type == 9) {
            if (item.param == 9) {
                fireActive = false;
            }
        } else if (item.type == 42) {
            // Type 42 stores plain pixel coordinates, not the 1/64 units used by type 6.
            row = (item.posY - originY - 14) / 28;
            col = (item.posX - originX - 14) / 28;
            revealCell(row, col, item.param, false);
            if ((cellFlags[row][col] & 0x10) == 0) {
                countTile(row, col);
            }
            cellFlags[row][col] |= 0x10;
        }
        if (item.type == 4) {
            // A type 4 item adds its param to bonusLevel only when it leaves the list.
            bonusLevel += item.param;
        }
        // Both links null means the item is not in any list.
        if (item.linkNext == null && item.linkPrev == null) {
            throw new IllegalArgumentException("ListItem: remove item not in a list");
        }
        if (item.linkNext != null) {
            item.linkNext.linkPrev = item.linkPrev;
        }
        // Every listed item has a linkPrev, the sentinel at least, so no null check is needed
        // here.
        item.linkPrev.linkNext = item.linkNext;
        item.linkNext = null;
        item.linkPrev = null;
    }

    /**
     * Inserts right after the sentinel, so the newest item is updated and drawn first. An item
     * already linked is rejected.
     */
    static void addFirstItem(Effect item) {
        if (item.linkNext != null || item.linkPrev != null) {
            throw new IllegalArgumentException("DoublyLinkedList: addFirst item already in list");
        }
        item.linkNext = effectList.linkNext;
        if (item.linkNext != null) {
            item.linkNext.linkPrev = item;
        }
        item.linkPrev = effectList;
        effectList.linkNext = item;
    }

    /**
     * With useDraw true each item draws itself. Otherwise the per-type rendering below is used.
     * Positions are fixed point: >> 6 or >> 8 depending on the type.
     */
    private static void renderItems(boolean useDraw) {
        int span = 0;
        int steps = 0;
        int count = 0;
        int frame = 0;
        Effect item = effectList.linkNext;
        while (item != null) {
            if (!useDraw) {
                switch (item.type) {
                    case 1:
                        // Type 1 is positioned only once its velX has reached zero.
                        if (item.velX == 0) {
                            item.animator.draw(item.posX, item.posY);
                        }
                        break;
                    case 2:
                    case 33:
                        item.animator.draw(item.posX, item.posY);
                        break;
                    case 10:
                        item.animator.draw(item.posX >> 6, item.posY >> 6);
                        break;
                    case 12:
                    case 15:
                        item.animator.draw(item.posX >> 8, item.posY >> 8);
                        break;
                    case 3:
                        if (item.frame > item.velX) {
                            for (frame = item.frame; frame < item.velX + 6; frame++) {
                                Effect.drawNumber(item.param, item.posX, item.posY,
                                        item.spriteId, false);
                            }
                            Effect.drawNumber(item.param, item.posX, item.posY, item.spriteId,
                                    false);
                        }
                        break;
                    case 4:
                        item.ringAnimator.draw(item.posX >> 8, item.posY >> 8);
                        Effect.drawNumber(item.param, item.posX >> 8, item.posY >> 8,
                                item.spriteId, true);
                        break;
                    case 5:
                        if (item.frame > 4) {
                            item.drawCurve(4, 8, 16, item.param);
                        }
                        break;
                    case 6:
                        if (item.frame > item.spriteId / 2) {
                            if (item.param < 0) {
                                item.alive = false;
                            } else
                                item.drawCurve(8, 16, 32, item.param);
                        }
                        break;
                    case 7:
                        if (item.frame > 0 && item.frame < 40) {
                            AnimatedSprite animSprite = Resources.slots[Effect
                                    .spriteIdFor(item.param)];
                            // The sprite frame advances every 10 ticks, so ticks 1 to 39 give
                            // frames 0 to 3.
                            if ((frame = item.frame / 10) >= 4) {
                                frame--;
                            }
                            animSprite.drawFrame(frame, item.posX >> 8, item.posY >> 8, 0);
                        }
                        break;
                    case 8:
                        Draw.setFont(GameEngine.fonts[0]);
                        Draw.drawText(new Image("+" + item.param), item.posX, item.posY, 3);
                        break;
                    case 9:
                        if (item.param == 7 && item.frame < 20) {
                            break;
                        }
                        if (item.spriteId == 1) {
                            Draw.setFont(GameEngine.fonts[4]);
                        } else
                            Draw.setFont(GameEngine.fonts[5]);
                        // Text 14 is followed by the current time value.
                        if (item.param == 14) {
                            Draw.drawText(
                                    new Image(Draw.getText(DataSource.textIds[item.param], null).toString()
                                            + levelNumber),
                                    item.posX, item.posY >> 1, 3);
                            break;
                        }
                        if ((item.spriteId == 1) || (item.spriteId == 2)) {
                            Effect.lineCount = (Effect.lineBreaks = Draw.wrapText(
                                    Draw.getText(DataSource.textIds[item.param], item.buffer),
                                    Layout.rightMargin, (short) 124))[0];
                            span = 10 + Effect.getYOffset(item.param);
                            // The draw count rises, then falls over the effect's span. For
                            // example, with span 20, frame 4 gives 2 and frame 14 gives (20 - 14)
                            // / 2 = 3.
                            steps = (item.frame > span >> 1) ? (span - item.frame) / 2 : (item.frame / 2);
                            for (count = 0; count < steps + 1; count++) {
                                Draw.drawText(item.buffer, Effect.lineBreaks,
                                        1, Effect.lineCount,
                                        item.posX, item.posY + Draw.getLineHeight() * Effect.lineCount >> 1, 3);
                            }
                            if (item.spriteId == 1) {
                                break;
                            }
                            // spriteId 2 draws the same text a second time in font 6.
                            Draw.setFont(GameEngine.fonts[6]);
                            count = 0;
                            while (count < steps + 1) {
                                Draw.drawText(item.buffer, Effect.lineBreaks,
                                        1, Effect.lineCount,
                                        item.posX, item.posY + Draw.getLineHeight() * Effect.lineCount >> 1, 3);
                                ++count;
                            }
                        } else {
                            // Only text params up to 5 are drawn in this style.
                            if (item.param <= 5) {
                                count = 0;
                                Image label = new Image("");
                                Draw.getText(DataSource.textIds[item.param], label);
                                while (count < 6) {
                                    Draw.drawText(label, item.posX + item.velX,
                                            item.posY, 3);
                                    count++;
                                }
                                if (item.spriteId != 1) {
                                    Draw.setFont(GameEngine.fonts[6]);
                                    count = 0;
                                    while (count < 6) {
                                        Draw.drawText(label, item.posX + item.velX,
                                                item.posY, 3);
                                        count++;
                                    }
                                }
                            }
                        }
                        break;
                    case 18:
                    case 24:
                        item.sprite = Resources.slots[item.spriteId];
                        item.sprite.drawFrame(item.param,
                                item.posX >> 8, item.posY >> 8, 0);
                        break;
                    case 11:
                        item.sprite = Resources.slots[item.spriteId];
                        item.sprite.drawFrame(item.param,
                                item.posX >> 8, item.posY >> 8, 0);
                        break;
                    case 13:
                        if (item.frame > item.spriteId / 2) {
                            item.drawCurve(8, 16, 32, 3);
                        }
                        break;
                    case 14:
                        if (item.frame > 3) {
                            // Draws "X<velX> <text 146>", with the param value 15 px below it.
                            Image countLabel = new Image(100);
                            countLabel.append("X");
                            countLabel.append(item.velX);
                            countLabel.append(" ");
                            countLabel.append(Draw.getText(146, null));
                            Image valueLabel = new Image(item.param + "");
                            Draw.setFont(GameEngine.fonts[0]);
                            Draw.drawText(countLabel, item.posX, item.posY, 3);
                            Draw.setFont(GameEngine.fonts[1]);
                            Draw.drawText(valueLabel, item.posX, item.posY + 15, 3);
                        }
                        break;
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                        // These types are positioned only once velX is zero or negative.
                        if (item.velX <= 0) {
                            item.animator.draw(item.posX >> 8, item.posY >> 8);
                        }
                        break;
                    case 21:
                    case 22:
                    case 25:
                    case 26:
                        item.animator.draw(item.posX >> 8, item.posY >> 8);
                        break;
                    case 27:
                        item.sprite = Resources.slots[item.spriteId];
                        item.sprite.drawFrame(item.param,
                                item.posX >> 8, item.posY >> 8, 0);
                        break;
                    case 28:
                        Resources.slots[Effect.spriteIdFor(item.param)]
                                .drawFrame(0, item.posX >> 8, item.posY >> 8, 0);
                        break;
                    case 29:
                        Painter painter = AnimatedSprite.getPainter();
                        painter.setColor(0);
                        painter.fillRect(0, 0, GameEngine.SCREEN_WIDTH, GameEngine.SCREEN_HEIGHT);
                        int colorBase = randomRange(0, 100);
                        int offsetX = randomRange(-8, 8);
                        int offsetY = randomRange(-8, 8);
                        // There are 20 concentric ovals, each with a diameter of ring * 20 px,
                        // centred on the jittered position. The largest is drawn first so the
                        // smaller ones stay visible on top.
                        for (int ring = 20; ring > 0; ring--) {
                            painter.setColor(colorBase + 1000 + ring * 100);
                            painter.fillOval(item.posX + offsetX - ring * 20 / 2,
                                    item.posY + offsetY - ring * 20 / 2,
                                    ring * 20, ring * 20);
                        }
                        if (item.frame >= 40) {
                            // From frame 40 the screen is overlaid with white whose alpha grows by
                            // 25 per frame. For example, frame 44 gives alpha 100 (0x64FFFFFF),
                            // and frame 50 gives 250.
                            int fadeColor = 16777215 + ((item.frame - 40) * 25 << 24);
                            int[] pixels = new int[GameEngine.SCREEN_WIDTH * GameEngine.SCREEN_HEIGHT];
                            painter.drawRGB(Effect.fill(pixels, fadeColor),
                                    GameEngine.SCREEN_WIDTH, 0, 0, GameEngine.SCREEN_WIDTH, GameEngine.SCREEN_HEIGHT);
                        }
                        break;
                    case 30:
                        item.animator.draw(item.posX >> 8, item.posY >> 8);
                        break;
                    case 31:
                        Draw.setFont(GameEngine.fonts[4]);
                        // Shows the param seconds as m:ss. For example, 125 is shown as "2:05".
                        int minutes = item.param / 60;
                        int seconds = item.param % 60;
                        Draw.drawText(
                                new Image("" + minutes + ":" + ((seconds < 10 ? "0" : "") + seconds)), item.posX,
                                item.posY, 17);
                        break;
                    case 32:
                        item.drawCurve(4, 8, 16, item.param);
                        break;
                }

            } else {
                item.draw();
            }
            item = getNextItem(item);
        }
    }

    /**
     * op -1 always answers false whatever the flags hold. Otherwise bit flagBit of
     * specialFlags[flagIndex] is tested.
     */
    public static final boolean isTileFlagged(int op, int flagIndex, int flagBit) {
        if (op == -1) {
            return false;
        }
        return (DataSource.specialFlags[flagIndex] & flagBit) != 0;
    }

    /**
     * tile -1 always answers false. Otherwise bit 0 of tileValueFlags[tile] decides.
     */
    public static final boolean isOpenTile(int tile) {
        if (tile == -1) {
            return false;
        }
        return (DataSource.tileValueFlags[tile] & 1) == 1;
    }

    /**
     * alpha is cleared on every call. A first reset only deletes the saved game. Later resets add
     * time, zero the column counts, save state and then update achievements.
     */
    public final void reset(boolean isFirst) {
        Level.alpha = 0.0F;
        if (!isFirst) {
            mergeStats();
            clearInts(sessionStats);
        }
        if (isFirst) {
            Draw.deleteRecord(GameEngine.getMode() + 2);
        } else {
            // The state is saved with mode + 2, the same value a first reset passes to
            // Draw.deleteRecord.
            saveState(GameEngine.getMode() + 2,
                    GameEngine.flatten(cellSpecials));
        }
        if (!isFirst) {
            GameEngine.updateAchievements();
        }
    }


    /**
     * Restores a saved game from records 2 to 5, and each case must read fields in the order and
     * width saveState writes them. Record 2 holds 64 type bytes, 64 special bytes and 10 ints, 168
     * bytes in all. Record 3 adds 12 ints, 4 longs and 2 booleans: 64 + 64 + 48 + 32 + 2 = 210.
     * Record 4 holds types, specials, tiles and 13 ints, 244 bytes. Record 5 holds types, specials
     * and 11 ints, 172 bytes. Any other recordId leaves the board untouched.
     */
    private void loadLevel(int recordId) {
        byte[][] levelCellTypes = new byte[8][8];

        byte[] record;
        byte[] specials = new byte[64];
        byte[] tiles = new byte[64];

        int[] ints;

        int offset = 0;

        switch (recordId) {
            case 2:
                ints = new int[10];

                record = Draw.readRecord(2);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        levelCellTypes[i][j] = record[offset];
                        offset++;
                    }

                for (int i = 0; i < specials.length; i++) {
                    specials[i] = record[offset];
                    offset++;
                }

                for (int i = 0; i < ints.length; i++) {
                    ints[i] = GameEngine.readInt(offset, record);
                    offset += 4;
                }

                score = ints[0];
                shownScore = ints[1];
                levelNumber = ints[2];
                bestScore = ints[3];
                bestMoves = ints[4];
                targetScore = ints[5];
                levelStartScore = ints[6];
                cursorRow = ints[7];
                cursorCol = ints[8];
                aliveTime = ints[9];

                cellSpecials = GameEngine.toSquareMatrix(specials);
                cellTypes = levelCellTypes;

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        byte type = cellTypes[i][j];
                        byte special = cellSpecials[i][j];
                        cells[i][j].setContent(type, 0, special);
                    }

                HudRenderer.setValue(2, score);
                HudRenderer.setValue(6, shownScore * 1000);
                break;

            case 3:
                ints = new int[12];
                long[] longs = new long[4];
                boolean[] booleans = new boolean[2];

                record = Draw.readRecord(3);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        levelCellTypes[i][j] = record[offset];
                        offset++;
                    }

                for (int i = 0; i < specials.length; i++) {
                    specials[i] = record[offset];
                    offset++;
                }

                for (int i = 0; i < ints.length; i++) {
                    ints[i] = GameEngine.readInt(offset, record);
                    offset += 4;
                }

                for (int i = 0; i < longs.length; i++) {
                    longs[i] = GameEngine.readLong(offset, record);
                    offset += 8;
                }

                for (int i = 0; i < booleans.length; i++) {
                    booleans[i] = GameEngine.readBool(offset, record);
                    offset++;
                }

                score = ints[0];
                levelScale = ints[1];
                bonusLevel = ints[2];
                defaultLimit = ints[3];
                streakBonus = ints[4];
                comboScore = ints[5];
                secondsLeft = ints[6];
                bestScore = ints[7];
                bestMoves = ints[8];
                cursorRow = ints[9];
                cursorCol = ints[10];
                aliveTime = ints[11];
                bonusMode = booleans[0];
                autoPlay = booleans[1];
                bonusTimeMs = longs[0];
                elapsedTime = longs[1];
                bonusTimer = longs[2];
                endTime = longs[3];

                cellTypes = levelCellTypes;
                cellSpecials = GameEngine.toSquareMatrix(specials);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++)
                        cells[i][j].setContent(cellTypes[i][j], 0, cellSpecials[i][j]);

                HudRenderer.setValue(2, score);
                HudRenderer.setValue(1, levelScale);
                break;

            case 4:
                ints = new int[13];

                record = Draw.readRecord(4);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        levelCellTypes[i][j] = record[offset];
                        offset++;
                    }

                for (int i = 0; i < specials.length; i++) {
                    specials[i] = record[offset];
                    offset++;
                }

                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = record[offset];
                    offset++;
                }

                for (int i = 0; i < ints.length; i++) {
                    ints[i] = GameEngine.readInt(offset, record);
                    offset += 4;
                }

                score = ints[0];
                bestScore = ints[1];
                bestMoves = ints[2];
                bonus = ints[3];
                linesTimeMs = ints[4];
                linesTimeLimit = ints[5];
                cursorRow = ints[6];
                cursorCol = ints[7];
                aliveTime = ints[8];
                difficulty = ints[9];
                bestChain = ints[10];
                bigMoves = ints[11];
                lineBonus = ints[12];

                cellSpecials = GameEngine.toSquareMatrix(specials);
                cellTypes = levelCellTypes;
                byte[][] tileGrid = GameEngine.toSquareMatrix(tiles);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++)
                        cells[i][j].value = tileGrid[i][j];

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        byte type = cellTypes[i][j];
                        byte special = cellSpecials[i][j];
                        cells[i][j].setContent(type, 0, special);
                    }

                HudRenderer.setValue(2, score);
                break;

            case 5:
                ints = new int[11];

                record = Draw.readRecord(5);

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        levelCellTypes[i][j] = record[offset];
                        offset++;
                    }

                for (int i = 0; i < specials.length; i++) {
                    specials[i] = record[offset];
                    offset++;
                }

                for (int i = 0; i < ints.length; i++) {
                    ints[i] = GameEngine.readInt(offset, record);
                    offset += 4;
                }

                score = ints[0];
                bestScore = ints[1];
                bestMoves = ints[2];
                boostLevel = ints[3];
                bonusScore = ints[4];
                markerCol = ints[5];
                markerRow = ints[6];
                markerOffset = ints[7];
                cursorRow = ints[8];
                cursorCol = ints[9];
                aliveTime = ints[10];

                cellSpecials = GameEngine.toSquareMatrix(specials);
                cellTypes = levelCellTypes;

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++) {
                        // empty cells get a random type
                        if (cellTypes[i][j] == -1) {
                            // % gives -5..0 for a negative nextInt, so abs maps every result into
                            // 0..5. The new type is written into cellTypes, so a later save stores
                            // it instead of -1.
                            cellTypes[i][j] = (byte) Math.abs(GameEngine.random.nextInt() % 6);
                            cellSpecials[i][j] = 0;
                        }

                        byte type = cellTypes[i][j];
                        byte special = cellSpecials[i][j];
                        cells[i][j].setContent(type, 0, special);
                    }

                HudRenderer.setValue(2, score);
                HudRenderer.setValue(11, boostLevel);
                break;
        }
        lastSettleScore = score;
    }

    /**
     * Writes the record for recordId in the layout loadLevel reads. extra fills the second block
     * and has to be exactly 64 bytes, because loadLevel always reads 64 bytes there. Each pass of
     * the loop rebuilds the buffer from the current fields.
     */
    private void saveState(int recordId, byte[] extra) {
        int[] ints;

        // repeat until the record can be read back
        do {
            // If the record never reads back non-null, this loop never ends. That includes a
            // recordId outside 2 to 5, which writes nothing.
            byte[][] tileGrid = new byte[8][8];

            // Kinds are copied only in mode 2. In any other mode, the kind block written by case 4
            // stays all zeros.
            if (Level.mode == M_LINES)
                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < 8; j++) {
                        tileGrid[i][j] = cells[i][j].value;
                    }
                }

            int offset = 0;

            switch (recordId) {
                case 2:
                    ints = new int[10];
                    ints[0] = score;
                    ints[1] = shownScore;
                    ints[2] = levelNumber;
                    ints[3] = bestScore;
                    ints[4] = bestMoves;
                    ints[5] = targetScore;
                    ints[6] = levelStartScore;
                    ints[7] = cursorRow;
                    ints[8] = cursorCol;
                    ints[9] = aliveTime;

                    byte[] classicRecord = new byte[cellTypes.length * cellTypes.length + extra.length + (ints.length << 2)];

                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            classicRecord[offset] = cellTypes[i][j];
                            offset++;
                        }
                    }

                    for (int i = 0; i < extra.length; i++) {
                        classicRecord[offset] = extra[i];
                        offset++;
                    }

                    for (int i = 0; i < ints.length; i++) {
                        // The array returned by writeIntTo is kept, so the buffer saved is the one
                        // it returns.
                        classicRecord = GameEngine.writeIntTo(ints[i], classicRecord, offset);
                        offset += 4;
                    }

                    Draw.writeRecord(2, classicRecord);
                    break;


                case 3:
                    ints = new int[12];
                    ints[0] = score;
                    ints[1] = levelScale;
                    ints[2] = bonusLevel;
                    // Stores the whole seconds left rather than the limit. With defaultLimit 60
                    // and elapsedMs 15500, (60000 - 15500) / 1000 = 44. loadLevel reads this slot
                    // back into defaultLimit.
                    ints[3] = (defaultLimit * 1000 - (int) elapsedMs) / 1000;
                    ints[4] = streakBonus;
                    ints[5] = comboScore;
                    // Same remaining-seconds value, which loadLevel reads back into secondsLeft.
                    ints[6] = (defaultLimit * 1000 - (int) elapsedMs) / 1000;
                    ints[7] = bestScore;
                    ints[8] = bestMoves;
                    ints[9] = cursorRow;
                    ints[10] = cursorCol;
                    ints[11] = aliveTime;

                    boolean[] booleans = new boolean[2];
                    booleans[0] = bonusMode;
                    booleans[1] = autoPlay;

                    long[] longs = new long[4];
                    longs[0] = bonusTimeMs;
                    longs[1] = elapsedTime;
                    longs[2] = bonusTimer;
                    longs[3] = endTime;

                    // One byte per boolean, 4 per int and 8 per long: 64 + 64 + 2 + 48 + 32 = 210
                    // when extra is 64 bytes.
                    byte[] timeRecord = new byte[cellTypes.length * cellTypes.length + extra.length + booleans.length + (ints.length << 2) + (longs.length << 3)];

                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            timeRecord[offset] = cellTypes[i][j];
                            offset++;
                        }
                    }

                    for (int i = 0; i < extra.length; i++) {
                        timeRecord[offset] = extra[i];
                        offset++;
                    }

                    for (int i = 0; i < ints.length; i++) {
                        timeRecord = GameEngine.writeIntTo(ints[i], timeRecord, offset);
                        offset += 4;
                    }

                    // Longs go before booleans, matching the read order in loadLevel case 3.
                    for (int i = 0; i < longs.length; i++) {
                        timeRecord = GameEngine.writeLongTo(longs[i], timeRecord, offset);
                        offset += 8;
                    }

                    for (int i = 0; i < booleans.length; i++) {
                        timeRecord = GameEngine.writeBoolTo(booleans[i], timeRecord, offset);
                        offset++;
                    }

                    Draw.writeRecord(3, timeRecord);
                    break;

                case 4:
                    ints = new int[13];
                    ints[0] = score;
                    ints[1] = bestScore;
                    ints[2] = bestMoves;
                    ints[3] = bonus;
                    ints[4] = linesTimeMs;
                    ints[5] = linesTimeLimit;
                    ints[6] = cursorRow;
                    ints[7] = cursorCol;
                    ints[8] = aliveTime;
                    ints[9] = difficulty;
                    ints[10] = bestChain;
                    ints[11] = bigMoves;
                    ints[12] = lineBonus;

                    byte[] linesRecord = new byte[cellTypes.length * cellTypes.length + extra.length + (ints.length << 2) + tileGrid.length * tileGrid.length];

                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            linesRecord[offset] = cellTypes[i][j];
                            offset++;
                        }
                    }

                    for (int i = 0; i < extra.length; i++) {
                        linesRecord[offset] = extra[i];
                        offset++;
                    }

                    // The kind block sits after extra and before the ints, which is the order
                    // loadLevel case 4 reads it.
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            linesRecord[offset] = tileGrid[i][j];
                            offset++;
                        }
                    }

                    for (int i = 0; i < ints.length; i++) {
                        linesRecord = GameEngine.writeIntTo(ints[i], linesRecord, offset);
                        offset += 4;
                    }

                    Draw.writeRecord(4, linesRecord);
                    break;


                case 5:
                    ints = new int[11];
                    ints[0] = score;
                    ints[1] = bestScore;
                    ints[2] = bestMoves;
                    ints[3] = boostLevel;
                    ints[4] = bonusScore;
                    ints[5] = markerCol;
                    ints[6] = markerRow;
                    ints[7] = markerOffset;
                    ints[8] = cursorRow;
                    ints[9] = cursorCol;
                    ints[10] = aliveTime;

                    byte[] movesRecord = new byte[cellTypes.length * cellTypes.length + extra.length + (ints.length << 2)];

                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            movesRecord[offset] = cellTypes[i][j];
                            offset++;
                        }
                    }

                    for (int i = 0; i < extra.length; i++) {
                        movesRecord[offset] = extra[i];
                        offset++;
                    }

                    for (int i = 0; i < ints.length; i++) {
                        movesRecord = GameEngine.writeIntTo(ints[i], movesRecord, offset);
                        offset += 4;
                    }

                    Draw.writeRecord(5, movesRecord);
            }
        } while (Draw.readRecord(recordId) == null);
    }

    /**
     * Merges sessionStats into GameEngine.stats. Entries 0 to 2 keep the larger
     * value, the middle entries are summed, and the last three are carried as a clock.
     * sessionStats needs at least stats.length entries.
     */
    private void mergeStats() {
        int n;
        for (n = 0; n < 3; n++) {
            if (sessionStats[n] > GameEngine.stats[n]) {
                GameEngine.stats[n] = sessionStats[n];
            }
        }

        // The loop leaves n at stats.length - 3, and the time carry below relies on that index.
        for (n = 3; n < GameEngine.stats.length - 3; n++) {
            GameEngine.stats[n] += sessionStats[n];
        }

        // the last three entries hold hours, minutes and seconds
        if (GameEngine.stats[n + 2] + sessionStats[n + 2] >= 60L) {
            // Only one minute is carried. That is exact while both second values are under 60: 50
            // + 25 = 75 gives one more minute and 15 seconds.
            GameEngine.stats[n + 1]++;
            GameEngine.stats[n + 2] = (GameEngine.stats[n + 2] + sessionStats[n + 2]) % 60L;
        } else {
            GameEngine.stats[n + 2] += sessionStats[n + 2];
        }

        // Seconds are handled before minutes so that a carried minute can itself carry. With 59
        // minutes, one carried minute and 0 new minutes, the result is one more hour and 0
        // minutes.
        if (GameEngine.stats[n + 1] + sessionStats[n + 1] >= 60L) {
            GameEngine.stats[n]++;
            GameEngine.stats[n + 1] = (GameEngine.stats[n + 1] + sessionStats[n + 1]) % 60L;
        } else {
            GameEngine.stats[n + 1] += sessionStats[n + 1];
        }

        // Hours have no upper bound.
        GameEngine.stats[n] += sessionStats[n];
    }

    /**
     * Draws the two key labels along the bottom edge, and an index of -1 means that side has none.
     * Frame index + 7 is drawn over a label while its key is highlighted.
     */
    private static void drawSoftkeys() {
        AnimatedSprite graphics = Resources.slots[0];

        byte leftIndex = GameEngine.leftSoftKey;
        byte rightIndex = GameEngine.rightSoftKey;
        int leftX, rightX, y;

        // rightX briefly holds the height of frame 0, so that y puts the labels flush with the
        // bottom edge.
        rightX = graphics.getFrameHeight(0);
        y = GameEngine.SCREEN_HEIGHT - rightX;

        if (leftIndex != -1) {
            // The left label starts half its width in from the left edge.
            leftX = graphics.getFrameWidth(leftIndex, 0) >> 1;
            graphics.drawFrame(leftIndex, leftX, y, 0);
            if (GameState.leftTap) graphics.drawFrame(leftIndex + 7, leftX, y, 0);
        }

        if (rightIndex != -1) {
            rightX = graphics.getFrameWidth(rightIndex, 0);
            // The right label's right edge sits half its width in from the screen edge. Width 40
            // on a 240-pixel screen gives 240 - 40 - 20 = 180.
            rightX = GameEngine.SCREEN_WIDTH - rightX - (rightX >> 1);
            graphics.drawFrame(rightIndex, rightX, y, 0);
            if (GameState.rightTap) graphics.drawFrame(rightIndex + 7, rightX, y, 0);
        }
    }

    /**
     * Routes a pointer event by phase. State 4 is the board, states 5, 14 and 20 are row
     * lists, and states 9 and 16 scroll and have two buttons.
     */
    public final void onInput(int x, int y, int flags) {
        switch (phase) {
            case 4:
                handlePress(x, y, flags);
                break;
            case 5:
            case 14:
            case 20:
                // Each row is one text line plus 12 pixels tall. Row k spans menuTop + k*stride to
                // menuTop + (k+1)*stride, both ends inclusive, so a y on a boundary picks the
                // upper row. With stride 28 and menuTop 100, y = 128 selects row 0.
                int verticalStride = Draw.getLineHeight() + 12;

                switch (phase) {
                    case 5:

                        for (int row = 0; row < mainMenuCodes.length; row++) {
                            if (y >= GameState.menuTop + row * verticalStride && y <= GameState.menuTop + (row + 1) * verticalStride) {
                                mainMenuIndex = row;

                                // The first tap on a row only moves the highlight. A tap on the
                                // row already highlighted sends key 16, unless GameState.dragging is set,
                                // in which case it only highlights again.
                                if (GameState.lastPointerItem != mainMenuIndex || GameState.dragging) GameState.lastPointerItem = mainMenuIndex;
                                else {
                                    GameEngine.canvas.pressKey(16);
                                    GameState.touched = false;
                                }
                                break;
                            }
                        }
                        break;

                    case 14:

                        for (int row = 0; row < optionCodes.length; row++) {
                            if (y >= GameState.menuTop + row * verticalStride && y <= GameState.menuTop + (row + 1) * verticalStride) {
                                // The tapped row is stored in optionIndex and mirrored into
                                // GameState.helpIndex.
                                optionIndex = row;

                                if (GameState.helpIndex != optionIndex || GameState.dragging) GameState.helpIndex = optionIndex;
                                else {
                                    GameEngine.canvas.pressKey(16);
                                    GameState.touched = false;
                                }
                                break;
                            }
                        }
                        break;

                    case 20:

                        for (int row = 0; row < languageCodes.length; row++) {
                            if (y >= GameState.menuTop + row * verticalStride && y <= GameState.menuTop + (row + 1) * verticalStride) {
                                languageIndex = row;

                                // This list shares GameState.lastPointerItem with the main list.
                                if (GameState.lastPointerItem != languageIndex || GameState.dragging) GameState.lastPointerItem = languageIndex;
                                else {
                                    GameEngine.canvas.pressKey(16);
                                    GameState.touched = false;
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
                if (!GameState.dragStarted) {
                    GameState.dragStartY = y;
                    GameState.dragStarted = true;
                } else if (x > GameState.sliderLeft && y > GameState.sliderTop && y < GameState.sliderTop + GameState.sliderHeight) {

                    // Movement within 10 pixels of the start sends nothing.
                    if (y > GameState.dragStartY + 10)
                        GameEngine.canvas.pressKey(2);

                    if (y < GameState.dragStartY - 10)
                        GameEngine.canvas.pressKey(1);
                }

                // The band runs from listTop - 10 to listTop + 40, exclusive. The left button
                // accepts x from leftArrowX - 10 to leftArrowX + 45, while the right one accepts
                // only rightArrowX to rightArrowX + 25.
                if (y > GameState.listTop - 10 && y < GameState.listTop + 20 + 20) {
                    if (x > GameState.leftArrowX - 10 && x < GameState.leftArrowX + 25 + 20 && !GameState.dragging) {
                        GameEngine.canvas.pressKey(4);
                        GameState.touched = false;
                    }

                    if (x > GameState.rightArrowX && x < GameState.rightArrowX + 25 && !GameState.dragging) {
                        GameEngine.canvas.pressKey(8);
                        GameState.touched = false;
                    }
                }

                break;
        }
    }

    /**
     * Maps a board press to a 28-pixel cell, with y giving the row and x the column. With flag 4
     * in flags, taps next to the cursor become key presses and other taps select. With flag 8, the
     * press is ignored. With neither flag, the cell goes straight to trySelectOrMove.
     */
    public final void handlePress(int x, int y, int flags) {
        short cellSize = 28;

        int row = (y - originY) / cellSize;
        int col = (x - originX) / cellSize;

        int w, h;

        w = cols * cellSize;
        h = rows * cellSize;

        // This strict test keeps row and col on the board before cells is indexed, and rejects x
        // equal to originX.
        if (x > originX && x < originX + cellSize * cols && y > originY && y < originY + cellSize * rows) {
            // This repeats the test above.
            if (x >= originX && x <= originX + w && y >= originY && y <= originY + h) {
                if ((flags & 4) != 0) {
                    // Presses on a cell that is not an open tile, or on the cursor cell itself,
                    // are ignored.
                    if (!isOpenTile(cells[row][col].value)) return;
                    if (GameState.cursorRow == row && GameState.cursorCol == col) return;

                    if (row == GameState.cursorRow && col != GameState.cursorCol) {

                        // One column left of the cursor sends key 4 and one column right sends key
                        // 8. Farther taps in the same row go to trySelectOrMove.
                        if (col + 1 == GameState.cursorCol) {
                            GameEngine.canvas.pressKey(4);
                            return;
                        } else if (col - 1 == GameState.cursorCol) {
                            GameEngine.canvas.pressKey(8);
                            return;
                        } else trySelectOrMove(row, col);
                    }

                    if (col == GameState.cursorCol && row != GameState.cursorRow) {

                        // One row above the cursor sends key 1 and one row below sends key 2.
                        // There is no return here; the check below returns because col still
                        // equals the cursor column.
                        if (row + 1 == GameState.cursorRow) {
                            GameEngine.canvas.pressKey(1);
                        } else if (row - 1 == GameState.cursorRow) {
                            GameEngine.canvas.pressKey(2);
                        } else trySelectOrMove(row, col);
                    }

                    // Returns after any same-row or same-column tap, so only diagonal taps reach
                    // the call below.
                    if (GameState.cursorRow == row || GameState.cursorCol == col) return;

                } else if ((flags & 8) != 0) {
                    // Every flag-8 press returns here, whichever branch is taken.
                    if (isOpenTile(cells[row][col].value)) return;
                    return;
                }

                trySelectOrMove(row, col);
            }
        }
    }

    /**
     * Acts only when idle and accepting input, when the cell is not compatible, and when its kind
     * is an open tile. The cursor moves to the cell even if the selection below is refused.
     */
    private void trySelectOrMove(int row, int col) {
        if (isIdle() && !isCompatibleTile(row, col) && canAcceptInput() && isOpenTile(cells[row][col].value)) {
            // The previous cursor cell goes back to frame 0 and the selection is cleared, unless no
            // cursor cell is recorded (-1).
            if (!isCompatibleTile(cursorRow, cursorCol)) {
                if (cursorRow != -1 && cursorCol != -1) {
                    cells[cursorRow][cursorCol].actor.setState(0);
                    selCol = -1;
                    selRow = -1;
                }
            }

            this.cursorRow = row;
            this.cursorCol = col;

            // A cell is selected, shown with frame 1 and phase 5, only while cancelled is false
            // and its type is not -1.
            if (!cancelled && isOpenTile(cells[cursorRow][cursorCol].value) && cellTypes[row][col] != -1) {
                selCol = col;
                selRow = row;
                cells[selRow][selCol].actor.setState(1);
                setCursorMove((byte) 5);
            }

            GameState.cursorRow = row;
            GameState.cursorCol = col;
        }
    }

}
