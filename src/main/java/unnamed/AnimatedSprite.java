package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: frames cut from one image, each with its offset from the draw point and its
 * anchor points, and sequences of frames with durations that Animator plays.
 *
 * Definition file (little-endian shorts): frame count; per frame x, y, width, height in the
 * image, offset x, offset y of its top-left corner from the draw point, anchor count and the
 * anchors as x, y pairs relative to the draw point; sequence count; per sequence its length and
 * frame, duration pairs.
 */
public final class AnimatedSprite {

    /** Left, top, right and bottom of the frame last given to select, relative to its draw point. */
    static int[] bounds = new int[4];

    /**
     * Shared by every sheet; drawFrame draws through its graphics, so setPainter must run before
     * any frame is drawn.
     */
    private static Painter painter;

    /** The sheet image. */
    javax.microedition.lcdui.Image image;

    /** Per frame: x, y, width, height in the image, offset x, offset y. */
    private short[][] rects;

    /**
     * Per frame: anchor x, y pairs relative to the draw point.
     */
    private short[][] anchors;

    /** Per sequence: frame, duration pairs. */
    private short[][] sequences;

    /** Frame widths, read as glyph advances when the frames are digits. */
    byte[] advances;

    byte[] palette;

    Object[] cacheA;

    Object[] cacheB;

    Object extra;

    /** The slot's load flags are only read by Resources.load. */
    public AnimatedSprite(byte flag) {
    }

    public final void load(DataReader reader) throws IOException {
        int count = reader.readShort();
        rects = new short[count][];
        anchors = new short[count][];
        advances = new byte[count];
        for (int i = 0; i < count; i++) {
            rects[i] = ResourceLoader.readShorts(reader, 6, null);
            // Each anchor is an x, y pair, so n anchors take 2n shorts (3 anchors, 6 shorts).
            anchors[i] = ResourceLoader.readShorts(reader, reader.readShort() << 1, new short[0]);
            // The cast keeps only the low 8 bits, so a width reads back as itself only below 128.
            advances[i] = (byte) rects[i][2];
        }
        count = reader.readShort();
        sequences = new short[count][];
        for (int i = 0; i < count; i++) {
            sequences[i] = ResourceLoader.readShorts(reader, reader.readShort() << 1, new short[0]);
        }
    }

    public final void loadSecondary(DataReader reader) throws IOException {
    }

    public final void loadExtra(DataReader reader) throws IOException {
    }

    public final void reset() {
    }

    /**
     * Drops the image and the frame and sequence tables; advances stays. Drawing needs load to run
     * again first.
     */
    public final void release() {
        image = null;
        rects = null;
        anchors = null;
        sequences = null;
    }

    public static void setPainter(Painter p) {
        painter = p;
    }

    public static Painter getPainter() {
        return painter;
    }

    /**
     * Draws a frame at a point. Flag 1 mirrors it left to right and flag 2 top to bottom, each
     * about the draw point.
     */
    public final void drawFrame(int frame, int x, int y, int flags) {
        short[] r = rects[frame];
        int transform = TRANSFORMS[flags & 3];
        // A mirrored frame's left edge moves to -(offset + width) so it mirrors about the draw
        // point: offset -10, width 30 spans x-10..x+20 unflipped and x-20..x+10 flipped.
        x += (flags & 1) != 0 ? -r[4] - r[2] : r[4];
        y += (flags & 2) != 0 ? -r[5] - r[3] : r[5];
        painter.graphics.drawRegion(image, r[0], r[1], r[2], r[3], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Indexed by flags & 3. Mirror plus a half turn is a top-to-bottom flip, and a half turn is
     * both flips.
     */
    private static final int[] TRANSFORMS = {
            javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };

    /** Draws frame frameIndex of a sequence. */
    public final void draw(int sequence, int frameIndex, int x, int y, int flags) {
        // Sequences hold frame, duration pairs: the frame of entry i is at 2i and its duration at
        // 2i + 1.
        drawFrame(sequences[sequence][frameIndex << 1], x, y, flags);
    }

    /** Anchor point index of a frame drawn at (x, y), as a new {x, y}. */
    public final int[] getAnchor(int frame, int x, int y, int index) {
        short[] a = anchors[frame];
        return new int[] {x + a[index << 1], y + a[(index << 1) + 1]};
    }

    /** Width of a frame; flips do not change it. */
    public final int getFrameWidth(int frame, int flags) {
        return rects[frame][2];
    }

    public final int getFrameHeight(int frame) {
        return rects[frame][3];
    }

    /** Puts the frame's edges, relative to its draw point, into bounds. */
    public final void select(int frame) {
        short[] r = rects[frame];
        // Offset (-10, -20) with size 30 x 40 gives {-10, -20, 20, 20}.
        bounds[0] = r[4];
        bounds[1] = r[5];
        bounds[2] = r[4] + r[2];
        bounds[3] = r[5] + r[3];
    }

    public final int getFrameCount(int sequence) {
        // Two shorts per entry, so the entry count is half the length.
        return sequences[sequence].length >> 1;
    }

    public final int getDuration(int sequence, int frameIndex) {
        return sequences[sequence][(frameIndex << 1) + 1];
    }
}
