package unnamed;

/** A shared pool of arrays with a fixed number of slots. */
public final class ArrayPool {
    /**
     * Slots start null; the pool's users fill them.
     */
    public Object[] arrays;

    public ArrayPool(int size) {
        arrays = new Object[size];
    }
}
