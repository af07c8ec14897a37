package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: starts the canvas, the engine and the loop thread, and runs one frame per
 * onFrame call.
 */
public class AppMidlet extends MIDlet {
    /** Set when the MIDlet is destroyed; ends the loop. */
    public boolean finished;

    /** Time of the first frame; -1 until then. */
    public long startTime = -1;

    public AppMidlet() {
        GameContext.attach(this);
    }

    protected void startApp() {
        GameContext context = GameContext.app();
        if (context.canvas != null) {
            Display.getDisplay(this).setCurrent(context.canvas);
            context.input.idleTick();
            return;
        }
        GameCanvas canvas = new GameCanvas();
        context.canvas = canvas;
        context.input = new GameEngine(canvas);
        canvas.setScreen(context);
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        context.input.loadAssets();
        new Thread(new GameLoop(this)).start();
    }

    protected void pauseApp() {
        GameContext.app().input.togglePause();
    }

    protected void destroyApp(boolean unconditional) {
        finished = true;
    }

    /** Runs the engine's update, paints and ends the frame's key edges. */
    public void onFrame() {
        GameContext context = GameContext.app();
        context.input.update(GameContext.clockMillis());
        context.canvas.repaint();
        context.canvas.serviceRepaints();
        context.canvas.endFrame();
    }
}
