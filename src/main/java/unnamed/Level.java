package unnamed;

public final class Level
{
    public static boolean enabled = false;
    /**
     * A mode of -1 matches none of the M_ constants, so initStage resets no mode-specific fields
     * until setGameMode has run.
     */
    public static byte mode = -1;
    public static final byte M_CLASSIC       = 0x00;
    public static final byte M_TIME          = 0x01;
    public static final byte M_LINES         = 0x02;
    public static final byte M_LIMITED_MOVES = 0x03;

    private byte direction;
    private byte phase2;
    private Animator backgroundLayer;
    private Animator overlay;
    static int originX = 0, originY = 0;
    private int[] columnCounts = new int[17];

    public static Cell2[][] cells;

    private byte[][] cellTypes;
    private byte[][] cellFlags2;
    private int[][] cellFlags3;
    private int[] rowCounts;
    private byte[][][] cellInfo;
    private byte[][] marks;
    private int[] activeMask;
    private byte[][] cellKinds;
    private static byte[][] cellTypes2;
    public static int[][] cellFlags;
    private static byte[][] cellLayers;
    private static byte[][] imageData;

    private int rows = 0, cols = 0;
    private int[] buffer2;
    private byte[] bestScores;
    private byte[] bodyBytes;
    private byte[] buffer;
    private int cursorX = 0;
    private int bagSize = 0;
    private byte[] matchPairs;
    public static int phase;
    private int countdown;
    private static int frameCount = 0;
    private long elapsedMillis = 0;
    private long lastTickTime = 0;
    private int phase3 = -1;
    private int speed = 0;
    public static byte difficulty2;

    public static int pendingAction = 0;
    private int dirtyState = -1;
    public static byte actions = 0;
    public static byte flagBits = 0;

    private int dropCounter;
    private int bonusCounter = 0;
    private int bonusTarget = 0;

    private static int levelScale = 1;
    private static int lastBonus = 0;
    public static int combo = 0;

    public static int currentTime = 0;
    private static boolean active = false;
    private static boolean bonusActive2 = false;
    private static int bonusStep = 1;
    private static int sevenCount = 0;

    private Actor firstActor = null;
    private Actor secondActor = null;
    private boolean animating = false;
    private byte chosenPiece = -1;
    private byte combo2 = 0;
    private int frameCounter = 0;
    private long comboTimer;
    private int bonusCount;
    private long elapsedMs;

    private boolean autoWalk = false;
    private int bonusPoints = 0;
    private static boolean musicEnabled = true;
    private int difficulty = 1;
    public static int bonus = 0;
    private static int bestChain = 0;
    private int bonusCount2 = 0;
    private static byte shieldCount = 0;
    private static int bigMoves = 0;
    private static int lineBonus = 0;
    private static int bonusTime = 0;
    private static int linesCleared;
    public static int maxSpeed = 90;
    private static int minSpeed;
    private boolean frozen = false;
    private static long bonusTimeMs;
    public static int bonusPoints2;
    private static long elapsedTime;
    public static int comboScore;
    public static boolean bonusMode;
    private static long bonusTimer = 0;
    public static boolean autoPlay;
    private static long endTime;
    private static int defaultLimit = 60, baseLimit;
    public static int bonusLevel;
    private int flashCount = 0;
    public static boolean gameOver;
    private boolean clearAll = false;
    private byte clearCount = 0;
    public static boolean bonusMode2;
    private byte finalTicks = 0;
    private static boolean drawFlag = false;
    private static byte difficultyLevel = 2;
    private static boolean fullRedraw, cascadePending, finished;
    private static int pointsTotal, bonusScore;
    private int comboStep;
    private int bonusRow;
    private int bonusCol;
    private boolean isDirty;
    private static int cursorCol;
    private static int lastRow;
    private static int lastCol;
    private Animator inputTimer;
    private long idleTime;
    private byte eventFlags;
    private int blinkFrame;
    private int selRow, selCol;
    private int altHintRow, altHintCol;
    private int bottomRow;
    private int dy;
    private byte moveStep;
    private byte dropPhase;
    private int animStage;
    private int anchorRow, anchorCol;
    private boolean cancelled;
    private GameLevel menuScreen;

    public static int score = 0;
    private static int lastDelta = 0;
    private int lastAction = 0;
    private static int[][] bonusGrid;
    private int aliveTime = 0;
    private int animFrame = 0;
    private static int bestMoves = 0;
    private static int bestScore = 0;
    public static int maxTicks = 0;
    public static int moveCount = 0;
    public static int levelClears = 0;
    private int levelIndex = -1;
    private int fadeLevel = 0;
    private long fadeTime = 0;
    private int[] chosenIndices;
    private boolean blocked2 = false;

    private static final int[] mainMenuCodes = {28, 20, 31, 24, 26};
    private final int[] menuIconsB = {307, 308, 309, 310, 311};
    private final int[] helpCodes = {35, 34, 36};

    private int mainMenuIndex = 0;
    private int menuIndexC = 0;
    private int iconIndex = 0;
    static boolean resumeRequested = false;

    private static boolean blinkPhase = false;
    private int[] bitSet = new int[8];
    private static boolean[] chosenFlags;
    private static byte[] savedFlags = null;
    private static byte[] chosenMapping = null;
    private static int[] changedIndices;
    private static int bonusCounter2;
    private int[] speedTable = {2, 2, 3, 3, 6, 7, 16};

    private int[] scoreSteps = {2, 3, 3, 9, 4, 18, 16};
    private int[] bonusSteps = {3, 3, 4, 5, 12, 13, 17, 18, 16};
    private int[] delayTable = {4, 4, 5, 5, 15, 17, 18, 16};
    private byte blockSize  = 8;
    private short[][] chainPath = new short[40][3];
    private int chainRow = 0, chainCol = 0, chainEndRow = 0, chainEndCol;
    public static boolean chainFound = false;
    public static boolean bonusSeen  = false;
    private static int animTimer = 0;
    private static long fadeStart = 0L;
    public static boolean bonusActive = false;
    private int lastBonus2 = -1;
    static boolean fireActive = false;
    public static boolean isReady = false;
    private TextLabel currentLabel;
    private short[] shortBuffer;
    private static boolean isRecording = false;
    private static int cursorOffset = 0;
    private int currentProgress = 0;
    private int targetProgress = 0;
    private static float alpha = 0f;
    private static Effect cursorGem;

    public Level()
    {
        // changeState(1) runs before the three Animator fields exist, so state 1 setup must not
        // use them. In update, state 1 does nothing.
        currentLabel = new TextLabel("");
        changeState(1);
        overlay = new Animator();
        inputTimer = new Animator();
        backgroundLayer = new Animator();
    }

    /**
     * GameEngine.setKeys receives the new mode before Level.mode is overwritten.
     */
    public static void setGameMode(byte mode, boolean on)
    {
        GameEngine.setKeys(mode);
        enabled = on;
        Level.mode = mode;
    }

    public final void resetToStart()
    {
        // dirtyState is cleared before entering state 2, where update calls runStep every tick.
        dirtyState = -1;
        changeState(2);
    }

    /**
     * This resets shared state, then only the block of the current mode, then picks a random start
     * cell. cells, rows and cols must already be set. The result is always true.
     */
    private boolean initStage()
    {
        fadeStart = 0;
        clearInts(columnCounts);

        phase3 = -1;
        speed                   = 40;
        score                  = 0;
        lastAction              = score;
        bonusGrid = new int[rows][cols];
        levelClears           = 0;
        actions               = 0;
        combo2                = 0;
        flagBits              = 0;
        aliveTime              = 0;
        animFrame              = 0;
        bestMoves               = 0;
        bestScore               = 0;
        comboTimer               = 0;
        bonusCount               = 0;
        active                = false;
        gameOver                = false;
        finished                  = false;
        fullRedraw                  = false;
        cascadePending              = false;
        bonusMode2              = false;
        isReady                 = false;
        lastBonus2             = -1;
        if(mode== M_CLASSIC)
        {
            currentTime                = 1;
            frameCount               = 0;
            sevenCount                = 0;
            lastTickTime             = 0;
            moveCount                = 0;
            // With currentTime fixed at 1, this gives 1750 + 750 = 2500.
            maxTicks               = 1750 + currentTime * 750;
            HudRenderer.setValue(6, 0);
        }
        if (mode == M_TIME)
        {
            bonusCounter = 0;
            // The target for time mode is redrawn on every stage start.
            bonusTarget = randomRange(6, 20);

            bonusLevel           = 0;
            defaultLimit           = 60;
            baseLimit              = 60;
            speed                  = 40;
            elapsedMs                  = 0;
            bonusTimeMs                = 0;
            bonusPoints2               = -100;
            bonusMode                = false;
            elapsedTime                 = 0;
            comboScore              = 0;
            bonusTimer              = 0;
            autoPlay                 = false;
            endTime               = 0;
            levelScale            = 1;
            lastBonus              = 0;
            combo                = 0;
            flashCount              = 0;
            bonusActive2               = false;
            frameCount                = 0;
            clearAll               = false;
            bonusStep               = 1;
            HudRenderer.setValue(1, levelScale);
        }
        if (mode == M_LINES)
        {
            bonus                = 0;
            bestChain              = 0;
            lineBonus                 = 0;
            bonusTime             = 0;
            linesCleared             = 0;
            maxSpeed               = 90;
            minSpeed              = 0;
            bonus                = 0;
            bonusCount2             = 0;
            bigMoves               = 0;
            frozen                 = false;
            HudRenderer.setValue(6, 0);
        }
        if(mode==M_LIMITED_MOVES)
        {
            cursorCol             = -1;
            lastRow             = -1;
            lastCol             =  0;
            bonusScore              =  0;
            comboStep             =  0;
            bonusRow                 =  0;
            bonusCol                 =  0;
            isDirty                   =  false;
            pointsTotal              =  0;
            frameCount                 =  0;
        }
        // pick a random starting cell that is free and holds a piece
        do
        {
            // The column lands in cols/2 up to cols/2 + cols/2 - 2; with cols = 12 that is 6 to
            // 10. The divisor cols/2 - 1 must be positive, so cols needs to be at least 4.
            selCol = cols / 2 + Math.abs(GameEngine.random.nextInt()) % (cols / 2 - 1);
            // The row lands in rows/4 up to rows/4 + rows/2 - 2; with rows = 12 that is 3 to 7.
            // The divisor rows/2 - 1 also needs rows of at least 4.
            selRow = rows / 4 +
                    Math.abs(GameEngine.random.nextInt()) % (rows / 2 - 1);
        }
        while (cells[selRow][selCol].isOccupied() || cells[selRow][selCol].actor.getFacing() == -1);
        dropPhase             = 0;
        setPhase((byte) 0);
        anchorRow             = -1;
        anchorCol             = -1;
        dropCounter            = 0;
        fadeTime           = 0;
        blocked2              = false;
        animating       = false;
        cancelled       = false;
        idleTime                 = 0;
        blinkFrame              = 0;
        eventFlags          = 0;
        // The effect object is reused across stages, and only its alpha is cleared each time.
        if(cursorGem==null) cursorGem = new Effect();
        cursorGem.alpha = null;
        return true;
    }

    private void exitGame(boolean flag)
    {
        // The literal 2 is M_LINES, so only lines mode clears these values on exit.
        if(mode==2)
        {
            difficulty = 0;
            musicEnabled = true;
            bonus = 0;
            bestChain = 0;
            bigMoves = 0;
            bonus = 0;
            bonusCount2 = 0;
        }
        alpha = 0;
        resetToStart();
        // lastStat is only copied when the caller asks for it.
        if(flag) GameEngine.lastStat = GameEngine.stats[13];
        enabled = false;
        pendingAction = 0;
        // runStep is called right away rather than on the next update, so the first step of state
        // 2 happens in this call.
        runStep();
    }

    public final void resumeFromPause() {
        // Only state 4 is changed here; pausing from any other state has no effect.
        if (phase == 4) changeState(5);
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
            Level self = this;
            updateItems(false);
            self.tickCells();
            self.checkFinishedCells();

            switch (difficulty2)
            {
            case 1:
            {
                Level other = self;
                int found = 0;
                for (int row = 0; row < other.rows; row++)
                    for (int col = 0; col < other.cols; col++)
                    {
                        Actor piece;
                        if (isBlocking(cells[row][col].cellKind)
                            && (piece = cells[row][col].actor).getFacing() != -1
                            && piece.getState() != 0)
                        {
                            found = 1;
                            // Pushing both indices to their limits ends both loops at the first
                            // matching cell.
                            row = other.rows;
                            col = other.cols;
                        }
                    }
                if (found != 0)
                {
                    self.dropCounter++;
                    int rowIdx;
                    // Every third tick one row is armed, starting at the bottom. With rows = 10,
                    // dropCounter 3 arms row 9 and 6 arms row 8. Once dropCounter / 3 exceeds
                    // rows, rowIdx is negative and nothing is armed.
                    if (self.dropCounter % 3 == 0
                        && (rowIdx = self.rows-self.dropCounter / 3) >= 0)
                    {

                        for (int col = 0; col < self.cols; col++)
                        {
                            if (isBlocking(cells[rowIdx][col].cellKind)
                                && cells[rowIdx][col].actor.getState() == -1)
                            {
                                // Only blocking cells whose actor is in state -1 are switched to
                                // 7. Actors already in another state keep it.
                                cells[rowIdx][col].actor.setState(7);
                            }
                        }
                    }
                    if (mode == M_TIME)
                    {
                        // The HUD value is dropCounter * 2000; a dropCounter of 6 gives 12000.
                        // This returns from update at once, skipping the outer break.
                        HudRenderer.setValue(3, (self.dropCounter << 1) * 1000);
                        return;
                    }
                    if (mode == M_LINES)
                    {
                        // In lines mode the value is dropCounter * 3000; a dropCounter of 6 gives
                        // 18000.
                        HudRenderer.setValue(3, self.dropCounter*3 * 1000);
                        return;
                    }
                    break;
                }
                self.dropCounter = 0;
                // While the achievement is locked, each tick adds 1000 to the phase value. The cap
                // is 60000 in time mode and 90000 in lines mode. Only when the cap is reached, or
                // in any other mode, is the achievement unlocked and phase2 moved to 4.
                if(GameEngine.isAchievementLocked(mode))
                {
                    int timeLeft;
                    if (mode == Level.M_TIME &&
                        (timeLeft = HudRenderer.getPhaseValue()) < 60000)
                    {
                        timeLeft += 1000;
                        HudRenderer.setValue(3, timeLeft);
                        break;
                    }
                    int timeLeft2;
                    if (mode == Level.M_LINES&&
                            (timeLeft2 = HudRenderer.getPhaseValue()) < 90000)
                    {
                        timeLeft2 += 1000;
                        HudRenderer.setValue(3, timeLeft2);
                        break;
                    }
                    GameEngine.unlockAchievement(mode);
                    self.setPhase2((byte) 4);
                    self.removeItemsOfType(31);
                    break;
                }

                switch (mode)
                {
                case M_TIME:
                    self.dropCounter = 0;
                    int timeLeft;
                    // At the cap the unchanged value is written back and phase2 becomes 2. Below
                    // it the value grows by 1000 per tick.
                    if ((timeLeft = HudRenderer.getPhaseValue()) < 60000)
                        timeLeft += 1000;
                    else
                        self.setPhase2((byte) 2);
                    HudRenderer.setValue(3, timeLeft);
                    break;

                case M_LINES:
                    int timeLeft2;
                    if ((timeLeft2 = HudRenderer.getPhaseValue()) < 90000)
                        timeLeft2 += 1000;
                    else
                        self.setPhase2((byte) 2);
                    HudRenderer.setValue(3, timeLeft2);
                    break;

                case M_CLASSIC:
                    self.setPhase2((byte) 5);
                    break;
                }

                // This runs after the mode switch above, which has no case for limited moves, so
                // that mode reaches its next step only here.
                if (mode == M_LIMITED_MOVES)
                {
                    self.placeRandomTile(true);
                    self.updateScroll(true);
                    self.setPhase2((byte) 5);
                }
                break;
            }

            case 2:
                if (isReady)
                    self.setPhase2((byte) 5);
                break;

            case 3:
                // Acts once every 10 + offset frames; with an offset of 0 that is every 10th
                // frame. The sum must not be 0.
                if (self.frameCounter % (10 + Effect.getYOffset(13)) == 0)
                {
                    if (enabled)
                    {
                        // When enabled, limited-moves mode stays in this step. The other three
                        // modes go to 5 and leave update.
                        if (mode != M_TIME && mode != M_CLASSIC && mode != M_LINES)
                            break;

                        self.setPhase2((byte) 5);
                        return;
                    }
                    // When not enabled, time and lines go to 2 and classic goes to 5. Limited
                    // moves is left unchanged.
                    if (mode == M_TIME || mode == M_LINES)
                        self.setPhase2((byte) 2);

                    if (mode == M_CLASSIC) self.setPhase2((byte) 5);
                }
                break;

            case 4:
                // This mask is tested first, so when both masks are held it wins over the second.
                if (GameCanvas.isHeld(4144))
                {
                    self.changeState(16);
                    break;
                }
                if (GameCanvas.isHeld(8912960))
                {
                    if (mode == M_TIME || mode == M_LINES)
                    {
                        if (mode == M_TIME)
                        {
                            // The last argument, 60 here and 90 for lines, equals the mode's cap
                            // above divided by 1000. Time then goes to phase2 2 while lines goes
                            // to 3.
                            sendMessage(31, 1, GameEngine.SCREEN_WIDTH / 2,
                                        GameEngine.SCREEN_HEIGHT / 2 + 56, 0, 0, 60);
                            self.setPhase2((byte) 2);
                            break;
                        }
                        if (mode == M_LINES)
                        {
                            sendMessage(31, 1, GameEngine.SCREEN_WIDTH / 2,
                                        GameEngine.SCREEN_HEIGHT / 2 + 56, 0, 0, 90);
                            self.setPhase2((byte) 3);
                            break;
                        }
                    }
                    else
                    {
                        if (mode == M_LIMITED_MOVES)
                        {
                            self.placeRandomTile(true);
                            self.updateScroll(true);
                        }
                        self.setPhase2((byte) 5);
                    }
                }
                break;

            case 5:
            {
                self.isCompatibleTile(GameEngine.getLevel() + 2,
                                          GameEngine.flatten(cellTypes2));
                Level other = self;
                // The state changes before the selected actor is set to 2. The selection is
                // touched only when both selRow and selCol are set.
                self.changeState(4);
                if (other.selRow != -1 && other.selCol != -1)
                {
                    cells[other.selRow][other.selCol].actor.setState(2);
                    other.anchorCol = -1;
                    other.anchorRow = -1;
                    other.setPhase((byte) 0);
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
            if (GameCanvas.isHeld(32770))
            {
                mainMenuIndex = (mainMenuIndex + 1) % mainMenuCodes.length;
                break;
            }
            if (GameCanvas.isHeld(513))
            {
                // Adding the length before subtracting keeps the index non-negative. With 5
                // entries, 0 wraps to 4.
                mainMenuIndex = ((mainMenuIndex + mainMenuCodes.length) - 1) % mainMenuCodes.length;
                break;
            }
            if (GameCanvas.isHeld(4112) ||
                GameCanvas.isHeld(32))
            {
                if (mainMenuCodes[mainMenuIndex] == 28)
                {
                    changeState(4);
                    break;
                }
                if (mainMenuCodes[mainMenuIndex] == 20)
                {
                    // levelIndex decides what state 12 does on confirm: 1 leaves the game and 2
                    // restarts through reset(false).
                    levelIndex = 1;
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
                    levelIndex = 2;
                    changeState(12);
                    break;
                }
            }
            else
            {
                if (GameCanvas.isHeld(8912960))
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
            Level self = this;
            if (changedIndices != null)
            {
                if (isRecording)
                {
                    if (GameCanvas.isHeld(32770))
                    {
                        cursorOffset++;
                    }
                    if (GameCanvas.isHeld(513))
                    {
                        cursorOffset--;
                    }
                }
                // Each press moves to the next changed index. Once the last one is reached, the
                // next press moves on to state 10. cursorOffset has no bounds here.
                if (GameCanvas.isHeld(4144)
                    && bonusCounter2 < changedIndices.length - 1)
                {
                    bonusCounter2++;
                    break;
                }
                if (GameCanvas.isHeld(4144))
                {
                    self.changeState(10);
                }
            }
            break;
        }

        case 10:
        {
            long frameDelta = delta;
            Level self = this;
            self.elapsedMillis += frameDelta;
            // Integer division means the toggle happens only after at least 4000 ms have built up.
            if (self.elapsedMillis / 1000L > 3L)
            {
                self.elapsedMillis = 0;
                if (blinkPhase)
                {
                    blinkPhase = false;
                }
                else
                {
                    blinkPhase = true;
                }
            }

            int found = 0;
            // Each step is the gap scaled by delta / 3000. A gap of 300 with delta 50 gives a step
            // of 5, so covering it takes 60 frames, about 3000 ms. The product is long arithmetic
            // before the float division.
            float step = ((self.targetProgress
                                 - self.currentProgress) * frameDelta / 3000f);
            if (self.currentProgress + alpha < self.targetProgress)
            {
                alpha += step;
                found = 1;
            }
            if (self.fadeLevel < 0)
            {
                self.fadeLevel = self.fadeLevel;
                if (self.fadeLevel >= 0)
                {
                    self.fadeLevel = 0;
                    GameEngine.setSoftKeys((byte) 1, (byte) -1);
                }
            }
            // Input is read only after alpha has caught up with targetProgress. Confirm also needs
            // fadeLevel to be exactly 0.
            if (found == 0)
            {
                if (self.fadeLevel == 0 && GameCanvas.isHeld(4144))
                {
                    // The flag is set before reset(true), so reset and the state switch can see
                    // it.
                    resumeRequested = true;
                    self.reset(true);
                    GameEngine.setState(6);
                }
                else
                {
                    if (GameCanvas.isHeld(8912960))
                    {
                        self.exitGame(true);
                    }
                }
            }
            break;
        }

        case 11:
            if (GameCanvas.isHeld(4144))
            {
                changeState(4);
            }
            break;

        case 12:
        {
            int screen = this.levelIndex;
            Level self = this;
            switch (screen)
            {
            case 1:
                if (GameCanvas.isHeld(4144))
                {
                    self.exitGame(false);
                }
                else if (GameCanvas.isHeld(8912960))
                {
                    self.changeState(5);
                }
                break;

            case 2:
                if (GameCanvas.isHeld(4144))
                {
                    // The scene is set to 0 before reset(false) and the state change.
                    Entity.currentScene = 0;
                    self.reset(false);
                    GameEngine.setState(6);
                    break;
                }
                if (GameCanvas.isHeld(8912960))
                {
                    self.changeState(5);
                }
                break;
            }
            break;
        }

        case 14:
            overlay.advance();
            if (GameCanvas.isHeld(32770))
            {
                menuIndexC = (menuIndexC + 1) % helpCodes.length;
                break;
            }
            if (GameCanvas.isHeld(513))
            {
                menuIndexC = ((menuIndexC + helpCodes.length
                                   - 1) % helpCodes.length);
                break;
            }
            if (GameCanvas.isHeld(4112) ||
                GameCanvas.isHeld(32))
            {
                if (helpCodes[menuIndexC] == 35)
                {
                    GameEngine.setHudVisible(!GameEngine.isHudVisible());
                    // The check reads the value after the toggle, so a weapon is selected only
                    // when the HUD has just become visible.
                    if (GameEngine.isHudVisible())
                        GameEngine.selectWeapon((short) 0, 1);
                    else
                        GameEngine.clearWeapon();
                }
                if (helpCodes[menuIndexC] == 34)
                {
                    GameEngine.setDataLoaded(!GameEngine.isDataLoaded());
                    if (GameEngine.isDataLoaded())
                        GameEngine.playHudMessage(100);
                }
                if (helpCodes[menuIndexC] == 36)
                {
                    changeState(20);
                }
            }
            else
            {
                if (GameCanvas.isHeld(8912960))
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
            if (GameCanvas.isHeld(32770))
            {
                iconIndex = (iconIndex + 1) % menuIconsB.length;
                break;
            }
            if (GameCanvas.isHeld(513))
            {
                iconIndex = ((iconIndex + menuIconsB.length
                    - 1) % menuIconsB.length);
                break;
            }
            if (GameCanvas.isHeld(4112) ||
                GameCanvas.isHeld(32))
            {
                // The assignment stores the icon index in GameEngine.selectedItem, and that same
                // value is passed to both calls.
                Draw.showItem(GameEngine.selectedItem = iconIndex);
                GameEngine.selectItem(GameEngine.selectedItem);
                break;
            }
            else
            {
                if (GameCanvas.isHeld(8912960))
                {
                    changeState(14);
                    break;
                }
            }
            break;
        }
    }
}
