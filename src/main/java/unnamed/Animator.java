/*
 * Plays one sequence of an AnimatedSprite frame by frame: play selects the sprite, sequence and
 * looping mode, advance is called once per update to count ticks against each frame's duration,
 * and draw renders the current frame. Actor reads the package-visible playing flag to wait for
 * one-shot sequences to end.
 */
package unnamed;

public final class Animator {

    AnimatedSprite sprite;

    int sequence;

    private int tick;

    int frameIndex;

    boolean playing;

    private boolean loop;

    private boolean pingPong;

    public Animator() {
        sprite = null;
        sequence = 0;
        tick = 0;
        frameIndex = 0;
        playing = false;
        loop = false;
        pingPong = false;
    }

    /**
     * At the end of the last frame a non-looping sequence stops on frame 0; with pingPong it keeps
     * playing and stays on the last frame, replaying it each time it ends.
     */
    public final void advance() {
        if (!playing || sprite == null) {
            return;
        }
        tick++;
        if (tick >= sprite.getDuration(sequence, frameIndex)) {
            tick = 0;
            frameIndex++;
            if (frameIndex >= sprite.getFrameCount(sequence)) {
                frameIndex = 0;
                if (!loop) {
                    playing = false;
                }
                if (pingPong) {
                    playing = true;
                    frameIndex = sprite.getFrameCount(sequence) - 1;
                }
            }
        }
    }

    public final void play(AnimatedSprite anim, int sequence, boolean restart, boolean loop, boolean pingPong) {
        sprite = anim;
        this.pingPong = pingPong;
        // Sequence -1 stops playback but still stores the sprite.
        if (sequence == -1) {
            playing = false;
            return;
        }
        // When the same sequence is asked for without restart, the current frame and its tick are
        // kept if the frame is in range.
        if (restart || this.sequence != sequence) {
            this.sequence = sequence;
            frameIndex = 0;
            tick = 0;
        } else if (frameIndex >= sprite.getFrameCount(this.sequence)) {
            frameIndex = 0;
        } else if (frameIndex < 0) {
            frameIndex = 0;
        }
        playing = true;
        this.loop = loop;
    }

    /**
     * Draws the current frame at the given point.
     */
    public final void draw(int x, int y) {
        if (sprite == null) {
            return;
        }
        if (sequence >= 0) {
            sprite.draw(sequence, frameIndex, x, y, 0);
        }
    }

    public final boolean isPlaying() {
        return playing;
    }
}
