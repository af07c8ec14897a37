package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: starts the canvas, the engine and the loop thread, and runs one frame per
 * onFrame call.
 */
public class AppMidlet extends MIDlet implements Runnable {
    /** Set when the MIDlet is destroyed; ends the loop. */
    public boolean finished;

    /** Time of the first frame; -1 until then. */
    public long startTime = -1;

    public AppMidlet() {
        GameContext.attach(this);
    }

    protected void startApp() {
        GameContext context = GameContext.app();
        // On a resume the canvas already exists, so it is only shown again; returning here keeps a
        // second loop thread from starting.
        if (context.canvas != null) {
            Display.getDisplay(this).setCurrent(context.canvas);
            context.input.onResume();
            return;
        }
        GameCanvas canvas = new GameCanvas();
        context.canvas = canvas;
        context.input = new GameEngine(canvas);
        canvas.setContext(context);
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        context.input.loadAssets();
        new Thread(new GameLoop(this)).start();
    }

    protected void pauseApp() {
        GameContext.app().input.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        // Only sets the flag; the loop sees it and ends.
        finished = true;
    }

    /**
     * Runs the engine's update and ends the frame's key edges on the display's event thread, which
     * delivers the key and pointer events too, so none arrives between the update that reads the
     * edges and the endFrame that clears them; then paints.
     */
    public void onFrame() {
        // The lock is taken before callSerially, so run, which needs the same lock, cannot notify
        // until wait has released it; otherwise the notify could come first and the wait would
        // never end.
        synchronized (this) {
            Display.getDisplay(this).callSerially(this);
            try {
                // An interrupted wait still goes on to paint.
                wait();
            } catch (InterruptedException e) {
            }
        }
        GameContext context = GameContext.app();
        context.canvas.repaint();
        context.canvas.serviceRepaints();
    }

    /** The update and endFrame of onFrame, called on the event thread. */
    public synchronized void run() {
        GameContext context = GameContext.app();
        context.input.update(GameContext.clockMillis());
        context.canvas.endFrame();
        notify();
    }
}
