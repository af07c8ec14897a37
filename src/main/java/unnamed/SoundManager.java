/*
 * Keeps one SoundManager, created lazily in GameContext's game state, that caches sounds read from
 * a SoundBank by id and plays them through a single player handle. play stops the current sound,
 * loads the id into the cache if needed, attaches it to the handle only when it differs from the
 * last id, then starts playback. setSoundBank has to be called before any sound is loaded.
 * Disabling stops playback and makes play do nothing.
 */
package unnamed;

import java.util.Vector;

public final class SoundManager {

    private SoundBank soundBank;

    /**
     * Cached Cell objects, each pairing a loaded sound with its id, searched in order by indexOf.
     */
    private Vector entries;

    private boolean enabled;

    /**
     * Id of the sound attached to the handle, or -1 when none is.
     */
    private int currentId;

    private TreeNode handle;
    public static SoundManager getInstance() {
        GameState2 gameState = GameContext.gameState();
        if (gameState.soundManager == null) {
            gameState.soundManager = new SoundManager();
        }
        return gameState.soundManager;
    }

    public final void setSoundBank(SoundBank soundBank) {
        this.soundBank = soundBank;
    }

    /**
     * A sound already cached is not read again from the bank.
     */
    public final void loadSound(int id) {
        if (indexOf(id) != -1) {
            return;
        }
        Cell cell = new Cell(soundBank.readFile(id), id);
        entries.addElement(cell);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    /**
     * Scales the 0..255 volume to percent, truncating: 128 gives 12800 / 255 = 50.
     */
    public final int getVolume() {
        return GameContext.volumeOf(handle) * 100 / 255;
    }

    public final void setVolume(int percent) {
        // Rounds up, so that getVolume reads the same percentage back.
        GameContext.setVolume((short) ((percent * 255 + 99) / 100), handle);
    }

    /**
     * Modes 0 and 1 play once; any other value loops.
     */
    public final void setRepeat(int mode) {
        GameContext.setLoop(mode != 0 && mode != 1, handle);
    }

    public final boolean isPlaying() {
        return GameContext.isActive(handle);
    }

    public final void play(int id) {
        if (!enabled) {
            return;
        }
        stop();
        loadSound(id);
        // The same id played again skips re-attaching, so the handle simply plays its current
        // sound once more.
        if (id != currentId) {
            int index = indexOf(id);
            GameContext.attach(((Cell) entries.elementAt(index)).sound, handle);
            currentId = id;
        }
        GameContext.play(handle);
    }

    public final void stop() {
        if (currentId == -1) {
            return;
        }
        if (currentId == currentId) {
            GameContext.stop(handle);
        }
    }

    /**
     * Stops the sound and empties the cache, so every sound is fetched from the bank again.
     */
    public final void reset() {
        stop();
        entries.removeAllElements();
        currentId = -1;
    }

    /**
     * A duration of 0 stops vibration instead of starting one.
     */
    public static void vibrate(int millis) {
        if (millis == 0) {
            GameContext.stopVibration(GameContext.display());
        } else {
            GameContext.vibrate(millis, GameContext.display());
        }
    }

    public SoundManager() {
        handle = GameContext.createHandle(GameContext.playerHandleType());
        entries = new Vector();
        enabled = true;
        currentId = -1;
    }

    private int indexOf(int id) {
        for (int index = 0; index < entries.size(); index++) {
            if (((Cell) (entries.elementAt(index))).id == id) {
                return index;
            }
        }
        return -1;
    }
}
