/*
 * Turns device key and pointer events into bitmask key state, read through the static isDown and
 * justPressed helpers on the canvas held by GameContext, and forwards pointer, key-press and paint
 * calls to the current InputListener. handleKey maps an action number to one bit, and setKeyState
 * records it in downKeys, newKeys and releasedKeys. endFrame clears the one-frame edges, so a
 * press is visible to justPressed only until the next endFrame. While pauseCount is positive, key
 * and pointer input is dropped.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    /**
     * Bits of keys held now; a bit is cleared only on release.
     */
    private int downKeys;

    /**
     * Bits pressed since the last endFrame.
     */
    private int newKeys;

    /**
     * Bits released since the last endFrame.
     */
    private int releasedKeys;

    /**
     * Updates left during which input is ignored; endFrame counts it down to 0.
     */
    private int pauseCount;

    private Painter painter;

    private static final int[] KEY_MASKS = { 32, 1, 64, 4, 16, 8, 131072, 2, 262144 };

    public static boolean isDown(int key) {
        GameCanvas canvas = GameContext.app().canvas;
        return (canvas.downKeys & key) != 0;
    }

    public static boolean justPressed(int key) {
        GameCanvas canvas = GameContext.app().canvas;
        return (canvas.newKeys & key) != 0;
    }

    /**
     * The second term is always false, so this gives the same result as justPressed.
     */
    public static boolean checkJustPressed(int key) {
        return justPressed(key) || (0 & key) != 0;
    }

    /**
     * Also zeroes pauseCount, so input is accepted again at once.
     */
    public static void clearKeys() {
        GameCanvas canvas = GameContext.app().canvas;
        canvas.pauseCount = 0;
        canvas.downKeys = 0;
        canvas.newKeys = 0;
        canvas.releasedKeys = 0;
    }

    private static long getElapsedMillis() {
        GameContext context = GameContext.app();
        return GameContext.clockMillis() - context.startTime;
    }

    public final int getWidth() {
        return GameContext.widthOf(GameContext.displayHandle());
    }

    public final int getHeight() {
        return GameContext.heightOf(GameContext.displayHandle());
    }

    public GameCanvas() {
        painter = Draw.createPainter();
        GameContext.init();
    }

    /**
     * Clears the new and released edges once per frame, while downKeys persists until release.
     * Call this after input has been read.
     */
    public final void endFrame() {
        if (pauseCount > 0) {
            pauseCount--;
        }
        newKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Gives the listener the same painter whose Graphics paint sets, so later paint calls draw
     * through it.
     */
    public final void setContext(GameContext appContext) {
        painter.context = appContext;
        GameContext context = GameContext.app();
        context.input.setPainter(painter);
    }

    public final void paint(Graphics g) {
        painter.graphics = g;
        GameContext.app().input.paint(painter);
    }

    /**
     * Actions 5, 6 and any unlisted number map to no bit and change no key state.
     */
    public final void handleKey(int action, boolean pressed) {
        if (pauseCount > 0) {
            return;
        }
        int mask;
        switch (action) {
            case 1:
                mask = 1;
                break;
            case 2:
                mask = 2;
                break;
            case 7:
                mask = 16;
                break;
            case 3:
                mask = 4;
                break;
            case 4:
                mask = 8;
                break;
            case 5:
            case 6:
            default:
                mask = 0;
                break;
            case 13:
                mask = 32;
                break;
            case 14:
                mask = 64;
                break;
            case 16:
                mask = 131072;
                break;
            case 15:
                mask = 262144;
                break;
            case 17:
                mask = 128;
                break;
            case 18:
                mask = 256;
                break;
            case 19:
                mask = 512;
                break;
            case 20:
                mask = 1024;
                break;
            case 21:
                mask = 2048;
                break;
            case 22:
                mask = 4096;
                break;
            case 23:
                mask = 8192;
                break;
            case 24:
                mask = 16384;
                break;
            case 25:
                mask = 32768;
                break;
            case 26:
                mask = 65536;
                break;
            case 9:
                mask = 524288;
                break;
            case 10:
                mask = 8388608;
                break;
            case 11:
                mask = 2097152;
                break;
            case 8:
                mask = 1048576;
                break;
            case 12:
                mask = 4194304;
                break;
        }
        if (mask == 0) {
            if (GameContext.keyBits(action) != 0) {
                getElapsedMillis();
            }
        } else {
            setKeyState(mask, pressed);
        }
    }

    public final void pointerPressed(int x, int y) {
        if (pauseCount > 0) {
            return;
        }
        InputListener input = GameContext.app().input;
        getElapsedMillis();
        getHeight();
        input.onPointerPressed(x, y);
    }

    public final void pointerDragged(int x, int y) {
        if (pauseCount > 0) {
            return;
        }
        InputListener input = GameContext.app().input;
        getElapsedMillis();
        input.onPointerDragged(x, y);
    }

    public final void pointerReleased(int x, int y) {
        if (pauseCount > 0) {
            return;
        }
        InputListener input = GameContext.app().input;
        getElapsedMillis();
        input.onPointerReleased(x, y);
    }

    /**
     * Accepts only a single-bit mask: mask & (mask - 1) is zero just for powers of two, so 16 is
     * accepted and 48 ignored.
     */
    public final void pressKey(int mask) {
        if (mask != 0 && (mask & mask - 1) == 0) {
            setKeyState(mask, true);
        }
    }

    public final void releaseKey(int mask) {
        if (mask != 0 && (mask & mask - 1) == 0) {
            setKeyState(mask, false);
        }
    }

    /**
     * Sets newKeys for just one frame on a press, and notifies the listener only on a press.
     */
    private void setKeyState(int mask, boolean pressed) {
        getElapsedMillis();
        InputListener input = GameContext.app().input;
        if (pressed) {
            newKeys |= mask;
            downKeys |= mask;
            input.onKeyAction(mask);
        } else {
            releasedKeys |= mask;
            downKeys &= ~mask;
        }
    }

    /**
     * Key codes are first turned into action numbers by GameContext.actionFor.
     */
    public final void keyPressed(int keyCode) {
        handleKey(GameContext.actionFor(keyCode), true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(GameContext.actionFor(keyCode), false);
    }

    /**
     * Repeats are ignored; a held key stays in downKeys until it is released.
     */
    public final void keyRepeated(int keyCode) {
    }
}
