package unnamed;

public final class Level
{
    public static boolean enabled = false;

    public static byte mode               = -1;

    private byte direction;

    private byte variant;



    private Sprite backgroundLayer;

    private Sprite overlay;

    static int       originX            = 0;

    static int       originY            = 0;



    private int[]          columnCounts = new int[17];



    public static BoardCell[][] cells;

    private byte[][]          cellTypes;

    private byte[][]          cellFlags2;

    private int[][]          cellFlags3;


    private int[] rowCounts;


    private byte[][][] cellInfo;




    private byte[][] marks;

    private int[]    activeMask;



    private byte[][] cellKinds;

    private static byte[][]  cellTypes2;

    public static int[][]    cellFlags;

    private static byte[][]  cellLayers;

    private static byte[][]  imageData;


    private int rows              = 0;

    private int cols              = 0;

    private int[] buffer2;

    private byte[] bestScores;

    private byte[] bodyBytes;

    private int cursorX        = 0;

    private byte[] matchPairs;



    public static int    phase;

    private int  countdown;

    public static int    pendingAction     = 0;

    private int  dirtyState     = -1;

    public static byte flagBits     = 0;

    public static int combo           = 0;

    private static boolean active    = false;

    private byte chosenPiece = -1;

    private byte combo2        = 0;

    public static int bonus           = 0;

    private static byte bonusKind  = 0;

    private static int  bonusTime;

    public static int maxSpeed = 90;

    private static int minSpeed;

    private static int defaultLimit = 60;

    public static boolean gameOver;

    public static boolean bonusMode2;

    private static boolean finished;

    private byte eventFlags;

    private int altHintRow;

    private int altHintCol;

    private byte dropPhase;

    private int selRow;

    private int selCol;

    private GameLevel menuScreen;


    public static int levelClears   = 0;


    private int[] bitSet    = new int[8];

    private static boolean[] chosenFlags;

    private static byte[] chosenIndices = null;

    private static byte[] chosenMapping  = null;

    // Performs one step of the staged level loading; pendingAction selects the step.
    private void runStep()
    {
        switch (pendingAction)
        {
            case 0:
                short resId = DataSource.offsets[mode << 1 | 1];
                try
                {
                    DataReader reader;
                    // A mode has two resources. The odd offset holds the origin, and the even one,
                    // read in step 1, holds the tagged records; mode 2 uses offsets[5] here and
                    // offsets[4] there. A failed read leaves originX and originY at their previous
                    // values.
                    originX = (reader = new DataReader(resId)).readShort();
                    originY = reader.readShort();
                }
                catch (Exception ex)
                {
                }
                // The board is always 8 by 8, whatever the resources hold. cellLayers and
                // imageData get half the rows, 4.
                this.rows = 8;
                this.cols = 8;
                cells = new BoardCell[this.rows][this.cols];
                this.cellTypes = new byte[this.rows][this.cols];
                this.cellFlags3 = new int[this.rows][this.cols];
                this.rowCounts = new int[this.rows];
                this.cellInfo = new byte[this.rows][this.cols][5];
                this.marks = new byte[this.rows][this.cols];
                this.cellKinds = new byte[this.rows][this.cols];
                cellTypes2 = new byte[this.rows][this.cols];
                this.cellFlags2 = new byte[this.rows][this.cols];
                cellFlags = new int[this.rows][this.cols];
                cellLayers = new byte[this.rows / 2][this.cols];
                imageData = new byte[this.rows / 2][this.cols];
                this.activeMask = new int[this.rows];
                this.buffer2 = new int[this.rows];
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
                        cellLayers[row][col] = -1;
                        imageData[row][col] = 0;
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
                        cells[row][col].layer = parity;
                        cellFlags[row][col] = 0;
                    }
                }
                pendingAction = 1;
                return;
            case 1:
                short resId2 = DataSource.offsets[mode << 1];
                this.direction = -1;
                this.variant = -1;
                this.bestScores = null;
                short[] shortData = null;
                int[] intData = null;
                byte[] byteData = null;
                try
                {
                    DataReader in = new DataReader(resId2);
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
                                int[] tmp = new int[1];
                                tmp[0] = (byte) in.read();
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
                                // value resetTileTimers uses to clear the hint.
                                this.altHintRow = (byte) in.read();
                                this.altHintCol = (byte) in.read();
                                break;
                            case 6:
                            {
                                // Tag 6 reads 12 payload bytes into nine ints. Slots 0, 1 and 6
                                // are signed shorts; the rest are unsigned bytes. Consecutive
                                // records are appended, so three in a row give 27 ints.
                                int entry[] = new int[9];
                                entry[0] = in.readShort();
                                entry[1] = in.readShort();
                                entry[2] = (short) (in.read() & 255);
                                entry[3] = (short) (in.read() & 255);
                                entry[4] = (short) (in.read() & 255);
                                entry[5] = (short) (in.read() & 255);
                                entry[6] = in.readShort();
                                entry[7] = (short) (in.read() & 255);
                                entry[8] = (short) (in.read() & 255);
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
                // line. direction and variant stay -1, bestScores stays null and setRecords is not
                // called. The exception is printed and loading continues with step 2.
                try
                {
                    this.direction = (byte) shortData[0];
                    this.variant = (byte) shortData[1];
                    if (byteData != null)
                    {
                        this.bestScores = byteData;
                    }
                    // intData is passed as null when no tag-6 record was read.
                    ScoreDisplay.setRecords(intData);
                }
                catch (Exception ex)
                {
                    System.out.println("exc in mapping :" + ex);
                }
                pendingAction = 2;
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
                if (pendingAction == 2)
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
                    // This turns the stored direction into a resource flag. Direction 0 sets flag
                    // 4, and the default -1 sets flag 3; mode 2 always uses 23.
                    this.direction = (byte) (4 + this.direction);
                    if (mode == 2)
                    {
                        this.direction = 23;
                    }
                    setFlag((int) this.direction);
                    if (mode == 1)
                    {
                        setFlag(26);
                        setFlag(33);
                    }
                    if (mode == 3)
                    {
                        setFlag(21);
                        setFlag(22);
                    }
                    if (mode == 2)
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
                else if (pendingAction >= 3 && pendingAction < 10)
                {
                    int idx;
                    // Each of steps 3 to 9 handles four flags: step 3 covers 0 to 3, and step 9
                    // covers 24 to 27. Loading is thus spread over eight calls.
                    int first = (idx = pendingAction - 3) << 2;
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
                else if (pendingAction == 10)
                {
                    // Step 10 starts at flag 28 and takes all remaining flags up to 33, six rather
                    // than four.
                    for (int flag = (pendingAction - 3) << 2; flag < 34; flag++)
                    {
                        if (isFlagSet(flag))
                        {
                            loadTileEntry(flag);
                            clearFlag(flag);
                        }
                    }
                }
                pendingAction++;
                return;
            case 11:
                Display.clearWeapon();
                Display.selectWeaponIcon((short) 0);
                Display.selectWeaponIcon((short) 1);
                Display.selectWeaponIcon((short) 2);
                Display.selectWeaponIcon((short) 3);
                Display.selectWeaponIcon((short) 4);
                Display.selectWeaponIcon((short) 5);
                Display.selectWeaponIcon((short) 6);
                Display.selectWeaponIcon((short) 7);
                Display.selectWeaponIcon((short) 8);
                Display.selectWeaponIcon((short) 9);
                Display.selectWeaponIcon((short) 10);
                Display.selectWeaponIcon((short) 11);
                pendingAction = 12;
                return;
            case 12:
                this.menuScreen = new GameLevel();
                this.menuScreen.initialize();
                pendingAction = 13;
                return;
            case 13:
                // The first call builds bodyBytes straight from the bestScores weights, and
                // refillBoard runs while that table is in place. The second call then replaces it
                // with the 35-entry percentage table. Swapping the calls changes which table the
                // initial fill sees.
                buildDrawTable(this.bestScores, true);
                refillBoard();
                buildDrawTable(this.bestScores, false);
                for (int row = 0; row < this.rows; row++)
                {
                    for (int col = 0; col < this.cols; col++)
                    {
                        BoardCell cell = cells[row][col];
                        byte type = this.cellTypes[row][col];
                        cell.sprite.setFrame(type, 0, (byte) 0);
                    }
                }
                pendingAction = 14;
                return;
            case 14:
                // No return here. Step 14 falls through, so the same call already checks keys as
                // step 15.
                initStage();
                pendingAction = 15;
            case 15:
                // Step 15 repeats on every call until key mask 4144 is held. pendingAction then
                // goes back to 0, so the next load starts again from step 0.
                Display.setKeys((byte) 1, (byte) -1);
                if (Keys.isHeld(4144) && !enabled)
                {
                    pendingAction = 0;
                    changeState(3);
                    setPhase2((byte) 1);
                    if (mode == 1)
                    {
                        sendMessage(31, 1, Display.SCREEN_WIDTH / 2, Display.SCREEN_HEIGHT / 2 + 56, 0, 0,
                                60);
                        return;
                    }
                    if (mode == 2)
                    {
                        sendMessage(31, 1, Display.SCREEN_WIDTH / 2, Display.SCREEN_HEIGHT / 2 + 56, 0, 0,
                                90);
                        return;
                    }
                }
                else if (Keys.isHeld(4144) && enabled)
                {
                    pendingAction = 0;
                    loadLevel(mode + 2);
                    this.dropPhase = 0;
                    setPhase((byte) 0);
                    this.selRow = -1;
                    this.selCol = -1;
                    findMatches();
                    if (mode == 0 || mode == 3)
                    {
                        if (mode == 0)
                        {
                            ScoreDisplay.setValue(6, levelClears);
                        }
                        setPhase2((byte) 5);
                    }
                    if (mode == 1 || mode == 2)
                    {
                        if (mode == 1)
                        {
                            // Limits are shown scaled by 1000. Mode 1 shows 60000 with
                            // defaultLimit 60. Mode 2 shows 90000 minus bonusTime with maxSpeed
                            // 90.
                            ScoreDisplay.setValue(3, defaultLimit * 1000);
                        }
                        else
                        {
                            ScoreDisplay.setValue(3, maxSpeed * 1000 - bonusTime);
                        }
                        setPhase2((byte) 3);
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
        // With countdown 5 the state just changes to 5. Any other countdown returns to state 3 and
        // sets the phase for the mode; mode 3 places a random tile first.
        if (Keys.isHeld(8912960))
        {
            if (this.countdown == 5)
            {
                changeState(this.countdown);
            }
            else
            {
                changeState(3);
                if (mode == 1 || mode == 2)
                {
                    if (mode == 1)
                    {
                        sendMessage(31, 1, Display.SCREEN_WIDTH / 2, Display.SCREEN_HEIGHT / 2 + 56, 0, 0,
                                60);
                        setPhase2((byte) 2);
                    }
                    else if (mode == 2)
                    {
                        sendMessage(31, 1, Display.SCREEN_WIDTH / 2, Display.SCREEN_HEIGHT / 2 + 56, 0, 0,
                                90);
                        setPhase2((byte) 3);
                    }
                }
                else
                {
                    if (mode == 3)
                    {
                        placeRandomTile(true);
                    }
                    setPhase2((byte) 5);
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

    private void buildDrawTable(byte[] weights, boolean z)
    {
        if (z)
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
            this.bodyBytes = new byte[total];
            // cursorX starts at the last index of the new table.
            this.cursorX = total - 1;
            int idx = 0;
            for (byte i = 0; i < weights.length - 1; i++)
            {
                if (weights[i] != -1)
                {
                    byte w = weights[i];
                    for (byte k = 0; k < w; k++)
                    {
                        this.bodyBytes[idx++] = i;
                    }
                }
            }
            return;
        }
        int total = 0;
        for (int idx = 0; idx < this.bestScores.length; idx++)
        {
            if (this.bestScores[idx] == -1)
            {
                total++;
            }
        }
        // The second table always has 35 entries. bestScores is taken to hold 8 values, so two -1
        // entries give arrays of 6.
        this.bodyBytes = new byte[35];
        this.cursorX = 34;
        this.chosenFlags = new boolean[8];
        this.chosenIndices = new byte[8 - total];
        this.chosenMapping = new byte[8 - total];
        clearFlags(this.chosenFlags);
        for (int idx = 0; idx < weights.length; idx++)
        {
            if (weights[idx] != -1)
            {
                this.chosenFlags[idx] = true;
            }
            else
            {
                this.chosenFlags[idx] = false;
            }
        }
        int idx = 0;
        for (byte i = 0; i < this.chosenFlags.length; i++)
        {
            if (this.chosenFlags[i])
            {
                this.chosenIndices[idx] = i;
                idx++;
            }
        }
        int mapIdx = 0;
        for (int k = 0; k < this.bestScores.length; k++)
        {
            if (this.bestScores[k] != -1 && k < this.bestScores.length - 1)
            {
                this.chosenMapping[mapIdx] = this.bestScores[k];
                mapIdx++;
            }
        }
        fillRandomTable(this.chosenIndices, this.chosenMapping);
    }

    private void fillRandomTable(byte[] weights, byte[] values)
    {
        boolean[] flags;
        clearFlags(flags = new boolean[values.length]);
        int pos = 0;
        int srcIdx = 0;
        while (true)
        {
            boolean[] flags2 = flags;
            int scan = 0;
            int found;
            // This ends only after every entry of values has been picked. A pick that lands on a
            // used entry is simply retried.
            while (true)
            {
                if (scan >= flags2.length)
                {
                    found = 0;
                    break;
                }
                if (!flags2[scan])
                {
                    found = 1;
                    break;
                }
                scan++;
            }
            if (found == 0)
            {
                // Once every value has been used, the slots left over from rounding get random
                // indices from weights.
                if (pos < this.bodyBytes.length - 1)
                {
                    for (int k = pos; k < this.bodyBytes.length; k++)
                    {
                        this.bodyBytes[k] = weights[randomRange(0, weights.length - 1)];
                    }
                }
                return;
            }
            int pick = randomRange(0, values.length - 1);
            if (!flags[pick])
            {
                flags[pick] = true;
                // values are percentages of the table: 40 gives 40 * 35 / 100 = 14 copies, rounded
                // down. Shares are drawn in random order but applied to weights in index order
                // through srcIdx. The values must sum to at most 100, or pos runs past the 35
                // entries.
                for (int k = 0; k < values[pick] * this.bodyBytes.length / 100; k++)
                {
                    this.bodyBytes[pos] = weights[srcIdx];
                    pos++;
                }
                srcIdx++;
            }
        }
    }

    private boolean hasPlaceableTile()
    {
        // The scan runs from the bottom-right cell and stops at the first special tile whose
        // cellTypes2 value is 2, 3 or 4.
        for (int row = this.rows - 1; row >= 0; row--)
        {
            for (int col = this.cols - 1; col >= 0; col--)
            {
                if (isSpecialTile(this.cellKinds[row][col])
                        && (cellTypes2[row][col] == 2 || cellTypes2[row][col] == 3 || cellTypes2[row][col] == 4))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isIdle()
    {
        // This is stricter than canAcceptInput: it also needs combo2 at 0 or below, no chosen
        // piece and bit 4 of flagBits clear. It does not look at phase.
        if (this.combo2 <= 0 && this.chosenPiece == -1 && (flagBits & 4) == 0 && this.dirtyState == -1
                && !active && !gameOver && !bonusMode2 && (mode != 2 || minSpeed > 0) && !finished)
        {
            return true;
        }
        return false;
    }

    private static boolean isCompatibleTile(int row, int col)
    {
        int type;
        if (isBlocking(cells[row][col].layer)
                && ((type = cells[row][col].sprite.getType()) == 3 || type == 6 || type == 13 || type == 12
                || type == 5 || type == 14))
        {
            return true;
        }
        return false;
    }

    public final boolean canAcceptInput()
    {
        // In mode 2, input is refused once minSpeed is 0 or less; other modes ignore minSpeed.
        if (phase != 3 && this.dirtyState == -1 && !active && !gameOver && !bonusMode2
                && (mode != 2 || minSpeed > 0) && !finished)
        {
            return true;
        }
        return false;
    }

    public final boolean isPlayable()
    {
        // This is looser than canAcceptInput: only dirtyState, gameOver and the mode 2 minSpeed
        // rule count.
        if (this.dirtyState == -1 && !gameOver && (mode != 2 || minSpeed > 0))
        {
            return true;
        }
        return false;
    }

    private boolean allTilesMatched()
    {
        // Only cells on a blocking layer count, so this is also true when no such cell exists.
        for (int row = this.rows - 1; row >= 0; row--)
        {
            for (int col = this.cols - 1; col >= 0; col--)
            {
                if (isBlocking(cells[row][col].layer) && !isEmptyTile(cells[row][col].sprite.getType()))
                {
                    return false;
                }
            }
        }
        return true;
    }

    private void resetTileTimers(boolean z)
    {
        for (int row = this.rows - 1; row >= 0; row--)
        {
            for (int col = this.cols - 1; col >= 0; col--)
            {
                int type = cells[row][col].sprite.getType();
                // Only blocking cells of type 1 or 2 are reset to kind 0 and sprite layer 0. With
                // z set, the hint read from tag 5 is cleared as well.
                if (isBlocking(cells[row][col].layer) && (type == 2 || type == 1))
                {
                    this.cellKinds[row][col] = 0;
                    cells[row][col].sprite.setLayer(0);
                }
            }
        }
        if (z)
        {
            this.altHintCol = -1;
            this.altHintRow = -1;
        }
    }

}
