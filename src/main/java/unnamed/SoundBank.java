package unnamed;

/** Gives the bytes of a sound by its id. */
public interface SoundBank {
    /**
     * Returns the whole sound as one array; the id alone selects it.
     */
    byte[] readFile(int id);
}
