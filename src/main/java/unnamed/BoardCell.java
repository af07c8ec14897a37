package unnamed;

/**
 * One 28-px square of a board: its tile and the gem Actor on it. Tile 0 or 1 is an open square
 * (the checkerboard); 2 to 18 are the dig-mode blocks (Level.isOpenTile is true only for open
 * tiles).
 */
public final class BoardCell
{
    public Actor actor;
    public byte value;
    // 1 while a broken block waits out the delay of its blast wave; mode 2 settles only after.
    public byte state;
    private int delay;
    public int posX, posY;

    public BoardCell(int row, int col)
    {
        actor = new Actor();
        setPosition(row, col, Level.originX, Level.originY);
    }

    public final void setPosition(int row, int col, int originX, int originY)
    {
        // Column 3 puts the cell at originX + 84.
        posX = originX + col * 28;
        posY = originY + row * 28;
        actor.setTilePosition(row, col, originX, originY);
    }

    public final void setContent(byte colour, int actorState, byte special)
    {
        actor.enterState(colour, actorState, special);
    }

    public final boolean isActive()
    {
        return Level.isOpenTile(value);
    }

    /**
     * Always the opposite of isActive.
     */
    public final boolean isOccupied()
    {
        return !Level.isOpenTile(value);
    }

    public final byte getBackground()
    {
        return value;
    }

    public final void setBackground(byte tile)
    {
        value = tile;
    }

    public final void setVariant(byte tile, int wait)
    {
        value = tile;
        state = 1;
        delay = wait;
    }

    public final void update()
    {
        // The delay counts down once per update: wait 0 clears the state on the first update and
        // wait n on update n + 1.
        if (state == 1 && --delay < 0)
        {
            state = 0;
        }
    }

    public final void drawBackground()
    {
        // Tile backgrounds are drawn only in M_LINES mode.
        if (Level.mode == Level.M_LINES)
        {
            Resources.slots[12].drawFrame(value, posX, posY, 0);
        }
    }
}
