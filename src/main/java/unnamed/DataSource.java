package unnamed;

/** Constant tables of the game data. */
public interface DataSource {
    /**
     * Per mode m: modeFiles[2m] = the mode's tagged level data file, modeFiles[2m+1] = its board
     * origin file.
     */
    short[] modeFiles = {97, 98, 99, 100, 101, 102, 103, 104};

    /** Text id of each effect message (the param of a type-9 effect). */
    short[] textIds = {131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 142, 143, -1, 144, 145};

    /**
     * Per special kind 0..7 (none, flame, star, super bomb, colour bomb, two time gems, climber):
     * bit 1 = goes off when matched; 2 head, 4 weapon, 8 leg, 16 shadow = the parts its piece shows.
     */
    byte[] specialFlags = {0, 5, 5, 11, 1, 20, 20, 4};

    /** Per board tile value 0..18: bit 0 = an open cell. */
    byte[] tileValueFlags = {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
