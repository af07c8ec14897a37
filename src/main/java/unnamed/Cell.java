package unnamed;

/** A cached sound: its bytes and its id. */
public final class Cell {
    public byte[] sound;
    public int id;

    public Cell(byte[] sound, int id) {
        // The array is kept as given, not copied.
        this.sound = sound;
        this.id = id;
    }
}
