/*
 * Forwards each draw and clip call to the lcdui Graphics held in graphics, so that field must be
 * set before any method runs; the clip getters read back whatever clip that Graphics currently
 * has.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The Graphics wrapper that every draw call takes; GameCanvas.paint sets graphics each frame.
 */
public final class Painter {
    public Graphics graphics;

    public GameContext context;

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void fillOval(int x, int y, int width, int height) {
        // fillArc over 0 to 360 degrees fills the ellipse inside the width x height box; for
        // example 10, 10, 20, 20 fills a circle of radius 10 centred at 20, 20.
        graphics.fillArc(x, y, width, height, 0, 360);
    }

    /** Draws width x height ARGB pixels from rgb (row length scanlength), alpha included. */
    public final void drawRGB(int[] rgb, int scanlength, int x, int y, int width, int height) {
        // Offset 0 makes rgb[0] the top-left pixel; row r starts at rgb[r * scanlength].
        graphics.drawRGB(rgb, 0, scanlength, x, y, width, height, true);
    }

    public final void drawSprite(SpriteImage sprite, int x, int y, int anchor) {
        // sprite.image must be non-null, or drawImage throws a NullPointerException.
        graphics.drawImage(sprite.image, x, y, anchor);
    }
}
