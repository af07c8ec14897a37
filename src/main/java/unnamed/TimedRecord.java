package unnamed;

// 计时记录基类
public abstract class TimedRecord {
    public boolean enabled;
    public boolean valid;
    public boolean dirty;
    public short[] firstBuffer;
    public int counter;
    public short[] secondBuffer;
    public boolean closed;
    public int state;
    public long[] timestamps;
    public boolean ready;

    /**
     * Each new instance replaces GameContext.context.record; the shared pool is created once, with size
     * 4, only when still null.
     */
    public TimedRecord() {
        timestamps = null;
        firstBuffer = new short[33];
        secondBuffer = new short[33];
        enabled = true;
        ready = true;
        valid = true;
        state = 0;
        GameContext.context.record = this;
        if (GameContext.context.pool == null)
            GameContext.context.pool = new ArrayPool(4);
        timestamps = new long[2];
        // Slot 0 holds the creation time in milliseconds; slot 1 starts at 0.
        timestamps[0] = System.currentTimeMillis();
        timestamps[1] = 0L;
    }
}
