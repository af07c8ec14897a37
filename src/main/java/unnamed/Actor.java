/*
 * Tracks one grid piece: its tile position, color, kind and a numbered state, plus up to four
 * layered animations drawn around the body. setTilePosition places it on a 28-pixel grid, and
 * enterState, setColor and setState pick the body sprite slot and sequence. update is then called
 * once per frame to advance animations, ease offsets back to zero and run the motion of the
 * current state, and many states end by returning to state 0. draw and drawTop render it in two
 * passes. The back, overlay, top and time parts exist only while Level.isTileFlagged reports bit
 * 2, 4, 8 or 16 for the current color and kind, and some states add Effects to Level and play
 * sounds.
 */
package unnamed;

public final class Actor {


    /**
     * Color -1 means the actor has no piece; draw skips it and body playback is suppressed.
     */
    private byte color;

    /**
     * State -1 means nothing is drawn; update has no case for it, so only the animations and
     * offset easing run.
     */
    private int state;

    private int previousState;

    private byte kind;

    /**
     * Pixel center of the tile, set by setTilePosition.
     */
    private int x;

    private int y;

    /**
     * Displacement added to x when drawing; in state 7 it instead holds an absolute x coordinate.
     */
    private int offsetX;

    /**
     * Displacement added to y when drawing; in state 7 it holds an absolute y that falls toward y.
     */
    private int offsetY;

    /**
     * Pending offset copied into offsetX on the update where timer reaches exactly zero.
     */
    private int nextOffsetX;

    private int nextOffsetY;

    /**
     * Index into Resources.slots for the body sprite; -1 when the actor has no color.
     */
    private int slot;

    /**
     * Per-state frame count, reset to 0 by every setState call.
     */
    private int frameCounter;

    /**
     * Direction 0 means no movement; 1 and 4 move on the vertical axis, 1 and 2 toward negative
     * coordinates.
     */
    private byte direction;

    /**
     * Multiplier for the slide distance in state 6 only.
     */
    private byte speed;

    /**
     * Bits read by state 14 to choose the kind that follows, and bit 32768 to spawn an effect.
     */
    private int flags;

    /**
     * A lock of 1 makes state 6 use slot 9 and end as soon as its body animation stops.
     */
    private int lock;

    /**
     * Updates left until the pending offsets apply; set by setNextOffsetX and setNextOffsetY.
     */
    private int timer;

    /**
     * Set by the start methods; in state 0 it asks for the idle loop to restart once the one-shot
     * body sequence stops.
     */
    private boolean active;

    private Animator bodyAnim;

    private Animator backAnim;

    private Animator overlayAnim;

    private Animator topAnim = new Animator();

    private Animator timeAnim;

    /**
     * Per-frame displacement for state 4, in percent of the 28-pixel tile.
     */
    private static byte[] hopOffsets;

    /**
     * Per-frame displacement for state 3, in percent of the 28-pixel tile.
     */
    private static byte[] bounceOffsets;

    static {
        hopOffsets = new byte[] { 
            0, -5, -10, 30, 65, 95, 110, 70, 35, 5, 
            -10, 0 };
        bounceOffsets = new byte[] { 105, 110, 70, 35 };
    }

    /**
     * Starts with no state and no color, so setState and the draw paths skip body playback until
     * a color is set.
     */
    public Actor() {
        state = -1;
        color = -1;
        bodyAnim = new Animator();
        backAnim = new Animator();
        overlayAnim = new Animator();
        timeAnim = new Animator();
        active = false;
    }

    /**
     * Centers the actor in its tile: row 2, col 1 with origin (0, 0) gives x = 42 and y = 70.
     */
    public final void setTilePosition(int row, int col, int originX, int originY) {
        x = originX + 14 + col * 28;
        y = originY + 14 + row * 28;
    }

    /**
     * Color and kind are set before the state because setState reads both to pick slots and
     * sequences.
     */
    public final void enterState(byte color, int state, byte kind) {
        setColor(color);
        this.kind = kind;
        setState(state);
    }

    /**
     * Kind 7 never gets the one-shot body sequence 4; the active flag is cleared for it again.
     */
    public final void startBodyAnimation() {
        active = true;
        if (kind == 7) {
            active = false;
        }
        if (active && slot != -1 && color != -1) {
            bodyAnim.play(Resources.slots[slot], 4, true, false, false);
        }
    }

    /**
     * Plays the one-shot body sequence 6 unless the color or kind is 7; active is set either way,
     * so state 0 later resumes the idle loop.
     */
    public final void startAttackAnimation() {
        active = true;
        if (active && slot != -1 && color != -1 && color != 7 && kind != 7) {
            bodyAnim.play(Resources.slots[slot], 6, true, false, false);
        }
    }

    /**
     * Color -1 also forces state -1, which clears the offsets and marks the actor as not drawn;
     * any other color selects sprite slot 13 + color.
     */
    public final void setColor(byte color) {
        this.color = color;
        if (this.color == -1) {
            slot = -1;
            setState(-1);
        } else {
            slot = color + 13;
        }
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * A zero lock is always stored, while a nonzero lock is stored only while the actor has a
     * color.
     */
    public final void setLock(int lock) {
        if (lock == 0) {
            this.lock = lock;
        }
        if (color != -1) {
            this.lock = lock;
        }
    }

    public final void setDirection(byte direction) {
        this.direction = direction;
    }

    public final void setDirectionAndSpeed(byte direction, byte speed) {
        this.direction = direction;
        this.speed = speed;
    }

    /**
     * The timer is shared with setNextOffsetX, so the time passed in the later of the two calls is
     * the one that counts.
     */
    public final void setNextOffsetY(int nextY, int time) {
        nextOffsetY = nextY;
        timer = time;
    }

    public final void setNextOffsetX(int nextX, int time) {
        nextOffsetX = nextX;
        timer = time;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public final int getState() {
        return state;
    }

    public final byte getColor() {
        return color;
    }

    public final byte getKind() {
        return kind;
    }

    /**
     * Each part test asks Level for one bit of the color and kind: 8 top, 2 back, 4 overlay, 16
     * time.
     */
    private boolean hasTopPart() {
        return Level.isTileFlagged(color, kind, 8);
    }

    private boolean hasBackPart() {
        return Level.isTileFlagged(color, kind, 2);
    }

    private boolean hasOverlayPart() {
        return Level.isTileFlagged(color, kind, 4);
    }

    private boolean hasTimePart() {
        return Level.isTileFlagged(color, kind, 16);
    }

    /**
     * Advances the body and each present part, eases offsets, then runs the step of the current
     * state.
     */
    public final void update() {
        int dir = 0;
        int range = 0;
        int step = 0;
        int hop = 0;
        bodyAnim.advance();
        if (hasBackPart()) {
            backAnim.advance();
        }
        if (hasOverlayPart()) {
            overlayAnim.advance();
        }
        if (hasTopPart()) {
            topAnim.advance();
        }
        if (hasTimePart()) {
            timeAnim.advance();
        }
        // States 3, 4, 5 and 7 set offsets themselves, so for them any pending offsets are dropped
        // and the timer set to -1.
        if ((state != 3) && (state != 4) && (state != 5) && (state != 7)) {
            timer--;
            // Pending offsets apply only on the update where the timer hits exactly zero; a timer
            // already below zero keeps falling and never triggers.
            if (timer == 0) {
                timer = 0;
                offsetX = nextOffsetX;
                offsetY = nextOffsetY;
                nextOffsetX = 0;
                nextOffsetY = 0;
            }
            if (timer <= 0) {
                if ((offsetY != 0) || (offsetX != 0)) {
                    if (offsetY != 0) {
                        // Eases 2 pixels per update toward zero; offsetY 5 becomes 3, then 1,
                        // which is under 2 and snaps to 0.
                        offsetY += ((offsetY > 0) ? -2 : 2);
                        if (Math.abs(offsetY) < 2) {
                            offsetY = 0;
                        }
                    }
                    if (offsetX != 0) {
                        offsetX += ((offsetX > 0) ? -2 : 2);
                        if (Math.abs(offsetX) < 2) {
                            offsetX = 0;
                        }
                    }
                }
            }
        } else {
            setNextOffsetX(0, -1);
            setNextOffsetY(0, -1);
        }
        switch (state) {
            // Falls from the absolute offsetY set by setState, 14 to 69 pixels per update since
            // the remainder of nextInt by 56 lies in -55..55, is clamped at y, then returns to
            // state 0.
            case 7:
                if (offsetY + 14 < y) {
                    offsetY += Math.abs(GameEngine.random.nextInt() % 56) + 14;
                    if (offsetY > y) {
                        offsetY = y;
                    }
                } else {
                    offsetY = 0;
                    offsetX = 0;
                    setState(0);
                }
                break;
            case 3:
                frameCounter++;
                // The counter is raised before indexing, so playback starts at entry 1:
                // bounceOffsets[1] = 110 gives 28 * 110 / 100 = 30 pixels.
                if (frameCounter < bounceOffsets.length) {
                    // Directions 1 and 2 move toward negative coordinates; directions 1 and 4 use
                    // the vertical axis, all others the horizontal one.
                    dir = (direction == 1) || (direction == 2) ? -1 : 1;
                    range = 28 * bounceOffsets[frameCounter] / 100;
                    if ((direction == 1) || (direction == 4)) {
                        offsetY = range * dir;
                    } else {
                        offsetX = range * dir;
                    }
                    if (kind == 1) {
                        // The effect frame 28 + direction - 1 runs from 28 for direction 1 to 31
                        // for direction 4.
                        spawnEffect(1, 27, x + offsetX, y + offsetY, 28 + direction - 1);
                    }
                } else {
                    frameCounter = 0;
                    setState(0);
                }
                break;
            case 5:
                // Step is 28 to 30 pixels; offsetY grows by it while far from zero, then by 14 or
                // 15, and the state returns to 0 once offsetY passes 0.
                step = 28 + Math.abs(GameEngine.random.nextInt() % 3);
                if (Math.abs(offsetY) > step + 28) {
                    offsetY += step;
                } else {
                    offsetY += 14 + Math.abs(GameEngine.random.nextInt() % 2);
                }
                if (kind == 1) {
                    spawnEffect(1, 27, x, y + offsetY, 31);
                }
                if (offsetY > 0) {
                    offsetY = 0;
                    setState(0);
                }
                break;
            case 4:
                frameCounter++;
                // Works like state 3 over hopOffsets; a negative entry such as -5 gives 28 * -5 /
                // 100 = -1, a small move against the direction.
                if (frameCounter < hopOffsets.length) {
                    dir = (direction == 1) || (direction == 2) ? -1 : 1;
                    hop = 28 * hopOffsets[frameCounter] / 100;
                    if ((direction == 1) || (direction == 4)) {
                        offsetY = hop * dir;
                    } else {
                        offsetX = hop * dir;
                    }
                    if (kind == 1) {
                        spawnEffect(1, 27, x + offsetX, y + offsetY, 28 + direction - 1);
                    }
                } else {
                    frameCounter = 0;
                    setState(0);
                }
                break;
            case 6:
                // Slides 9 * frameCounter * speed pixels, read before the counter is raised: speed
                // 2 on the fourth update gives 9 * 3 * 2 = 54.
                dir = (direction == 1) || (direction == 2) ? -1 : 1;
                if (direction != 0) {
                    if ((direction == 1) || (direction == 4)) {
                        offsetY = dir * 9 * frameCounter * speed;
                    } else {
                        offsetX = dir * 9 * frameCounter * speed;
                    }
                }
                frameCounter++;
                // Ends after four frames, or once a locked animation finishes, or after three
                // frames for kind 7. The actor then loses its color and falls to state 12.
                if ((frameCounter > 3) || (lock == 1 && (!bodyAnim.playing)) || (kind == 7 && frameCounter > 2)) {
                    if (kind == 7) {
                        spawnEffect(10, 21, x, y, color);
                        GameEngine.playSound((short)8, 0);
                    }
                    // setColor(-1) already runs setState(-1); setState(12) then replaces that
                    // state, and setLock(0) is stored because zero always is.
                    setColor((byte)(-1));
                    setState(12);
                    setLock(0);
                }
                break;
            case 17:
                // Starts from the 28 set by setState, so offsetY reaches 0 after four updates and
                // the fifth returns to state 0.
                offsetY -= 7;
                if (offsetY < 0) {
                    offsetY = 0;
                    setState(0);
                }
                break;
            case 16:
                frameCounter++;
                // Caps the counter at 4, which limits the lift in draw to 8 pixels.
                if (frameCounter >= 4) {
                    frameCounter = 4;
                    return;
                }
                break;
            case 14:
                frameCounter++;
                // Spawns an effect on the fourth update when flag bit 32768 is set; once the body
                // animation stops, bit 262144 wins over 65536, then 131072 re-enters as color 7
                // kind 4, and with none set the kind becomes 1.
                if (frameCounter == 4 && (flags & 32768) != 0) {
                    spawnEffect(1, 28, x, y, 0);
                }
                if (!bodyAnim.playing) {
                    if ((flags & 262144) != 0) {
                        kind = 3;
                    } else if ((flags & 65536) != 0) {
                        kind = 2;
                    } else if ((flags & 131072) != 0) {
                        enterState((byte)7, 0, (byte)4);
                    } else {
                        kind = 1;
                    }
                    setState(0);
                }
                break;
            case 13:
                // Holds for three updates, then moves on to state 6.
                frameCounter++;
                if (frameCounter > 2) {
                    setState(6);
                }
                break;
            case 10:
                // Waits for the one-shot body sequence 7 chosen by setState to end.
                if (!bodyAnim.playing) {
                    setState(0);
                    return;
                }
                return;
            case 0:
                // Restarts the idle loop from frame 0 after a one-shot: sequence 1 for kind 1,
                // else 0.
                if (color != -1 && active && (!bodyAnim.playing)) {
                    active = false;
                    int sequence = 0;
                    if (kind == 1) {
                        sequence = 1;
                    }
                    bodyAnim.play(Resources.slots[slot], sequence, true, true, false);
                    return;
                }
                return;
        }
    }

    /**
     * Resets the counter, records the previous state, replays each present part animation from
     * slot 10, 27, 9 or 26, then picks the body slot and sequence for the new state.
     */
    public final void setState(int state) {
        frameCounter = 0;
        if (state != 13) {
            offsetY = 0;
            offsetX = 0;
        }
        previousState = this.state;
        this.state = state;
        int sequence = -1;
        boolean loop = false;
        boolean override = false;
        // Any state other than 0 cancels a pending idle restart.
        if (state != 0) {
            active = false;
        }
        if (hasTopPart()) {
            topAnim.play(Resources.slots[10], 0, false, true, false);
        }
        if (hasBackPart()) {
            backAnim.play(Resources.slots[10], 1, false, true, false);
        }
        if (hasOverlayPart()) {
            if (kind == 5 || kind == 6) {
                // States 1 to 4 use the second overlay sequence block, 14 further on, indexed by
                // color.
                if (state != 1 && state != 2 && state != 3 && state != 4) {
                    overlayAnim.play(Resources.slots[27], 7 + color, false, true, false);
                } else {
                    overlayAnim.play(Resources.slots[27], 21 + color, false, true, false);
                }
            } else if (kind == 2) {
                overlayAnim.play(Resources.slots[10], 1, false, true, false);
            } else if (kind == 7) {
                overlayAnim.play(Resources.slots[9], 11, false, true, false);
            } else {
                if (state != 1 && state != 2 && state != 3 && state != 4) {
                    overlayAnim.play(Resources.slots[27], 0 + color, false, true, false);
                } else {
                    overlayAnim.play(Resources.slots[27], 14 + color, false, true, false);
                }
            }
        }
        if (hasTimePart()) {
            int variant = kind == 5 ? 0 : 1;
            // Each color owns two time sequences; kind 5 uses the first, every other kind the
            // second, so color 3 gives 6 or 7.
            timeAnim.play(Resources.slots[26], 0 + (color << 1) + variant, false, true, false);
        }
        // Slot follows the color, so color 2 gives slot 15.
        slot = 13 + color;
        // Kind 4 always draws from slot 20 and has its color forced to 7.
        if (kind == 4 && color != -1) {
            slot = 20;
            color = 7;
        }
        switch (state) {
            case 16:
                // The body sequence is chosen only when entering state 16; setting it again leaves
                // the running animation alone.
                if (previousState != state) {
                    override = true;
                    slot = 21;
                    sequence = 28 + color;
                }
                break;
            case 17:
                override = true;
                slot = 21;
                sequence = 0 + color;
                // Starts the body 28 pixels off, which update reduces by 7 per frame.
                offsetY = 28;
                break;
            case 9:
                slot = 13 + color;
                sequence = 0;
                break;
            case 10:
                slot = 13 + color;
                sequence = 7;
                break;
            case 15:
                override = true;
                slot = 21;
                sequence = 0 + color;
                spawnEffect(1, 9, x, y, 10);
                break;
            case 14:
                if (kind == 7) {
                    spawnEffect(10, 21, x, y, color);
                    GameEngine.playSound((short)8, 0);
                    kind = 0;
                }
                slot = 13 + color;
                sequence = 6;
                setLock(0);
                break;
            case 6:
                slot = 13 + color;
                if (direction == 0) {
                    sequence = 3;
                } else {
                    sequence = 0;
                }
                // A locked actor draws from slot 9 with sequence 3 + color instead.
                if (lock == 1) {
                    slot = 9;
                    sequence = 3 + color;
                }
                break;
            case 7:
                // Turns the offsets into absolute draw coordinates: offsetX takes x and offsetY
                // starts at -28, which update raises until it reaches y.
                offsetY = -28;
                offsetX = x;
                break;
            // Looping idle: sequence 1 for kind 1, slot 20 for kind 4, otherwise sequence 0.
            case 0:
            case 5:
            case 13:
                sequence = 0;
                if (kind == 1) {
                    sequence = 1;
                } else if (kind == 4) {
                    slot = 20;
                    sequence = 0;
                }
                loop = true;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                sequence = 2;
                loop = true;
                break;
        }
        // Kind 7 draws slot 21 with sequence 21 + color, except in states 15, 17 and a freshly
        // entered 16, which already chose slot 21.
        if (kind == 7 && !override) {
            slot = 21;
            sequence = 21 + color;
        }
        // Sequence -1 means the state sets no body animation, so the animation already running is
        // kept.
        if (sequence != -1 && color != -1) {
            bodyAnim.play(Resources.slots[slot], sequence, false, loop, false);
        }
    }

    /**
     * Draws all parts of a visible actor but the top part, which drawTop draws in a later pass.
     */
    public final void draw() {
        if (color == -1 || state == -1) {
            return;
        }
        if (hasBackPart()) {
            backAnim.draw(x + offsetX, y + offsetY);
        }
        // Kind 7 in states 0 to 2 at or above the row at groundY jitters by -2..2 pixels, or -1..1
        // exactly on that row; the offsets are overwritten on each draw.
        if (kind == 7 && (state == 0 || state == 2 || state == 1)) {
            int groundY = Level.originY + 14 + 28;
            if (y <= groundY) {
                int mod = 3;
                if (y == groundY) {
                    mod = 2;
                }
                offsetX = GameEngine.random.nextInt() % mod;
                offsetY = GameEngine.random.nextInt() % mod;
            }
        }
        switch (state) {
            case 15:
            case 17:
                bodyAnim.draw(x, y + offsetY);
                break;
            case 16:
                // Lifts the body 2 pixels per counted frame, up to 8 when the counter stops at 4.
                bodyAnim.draw(x, y - (frameCounter << 1));
                break;
            case 7:
                // In state 7 the offsets are absolute coordinates, not added to x and y.
                bodyAnim.draw(offsetX, offsetY);
                break;
            case 10:
            case 9:
                bodyAnim.draw(x, y);
                break;
            case 14:
                bodyAnim.draw(x, y);
                break;
            case 6:
                bodyAnim.draw(x + offsetX, y + offsetY);
                break;
            case 5:
                bodyAnim.draw(x + offsetX, y + offsetY);
                break;
            case 4:
                bodyAnim.draw(x + offsetX, y + offsetY);
                break;
            case 3:
                bodyAnim.draw(x + offsetX, y + offsetY);
                break;
            case 2:
                bodyAnim.draw(x + offsetX, y + offsetY);
                break;
            case 1:
                bodyAnim.draw(x + offsetX, y + offsetY);
                break;
            case 0:
            case 13:
                bodyAnim.draw(x + offsetX, y + offsetY);
                break;
        }
        if (hasOverlayPart()) {
            overlayAnim.draw(x + offsetX, y + offsetY);
        }
        if (hasTimePart()) {
            timeAnim.draw(x + offsetX, y + offsetY);
        }
    }

    /**
     * With the top part present, only the top part is drawn. Otherwise the full actor is drawn only
     * in state 14.
     */
    public final void drawTop() {
        if (hasTopPart()) {
            topAnim.draw(x + offsetX, y + offsetY);
            return;
        }
        if (state == 14) {
            draw();
        }
    }

    /**
     * Builds an Effect with the given type, sprite, position and frame, zeros for the two
     * remaining arguments, and hands it to Level.addFirstItem.
     */
    private static void spawnEffect(int type, int sprite, int x, int y, int frame) {
        Effect effect = new Effect();
        effect.setup(type, sprite, x, y, 0, 0, frame);
        Level.addFirstItem(effect);
    }
}
