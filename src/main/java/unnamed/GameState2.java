package unnamed;

/** The context's game state: holds the one SoundManager. */
public final class GameState2 {
    /**
     * Null until something sets it; GameContext.init only makes this holder.
     */
    public SoundManager soundManager;
}
