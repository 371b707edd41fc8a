/*
 * MIDlet entry point that creates the game canvas in its constructor, runs it on its own thread
 * and shows it on start, and on destroy clears bit 0 of the canvas flags before releasing it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMBRC extends MIDlet {

    public static GloftMBRC instance;
    public static GameCanvas canvas = null;
    public static Display display = null;

    public GloftMBRC() {
        instance = this;
        canvas = new GameCanvas();
    }

    public final void startApp() {
        if (display == null) {
            // The Display is looked up once and cached for later startApp calls.
            display = Display.getDisplay(instance);
        }
        if (canvas == null) {
            display.setCurrent(canvas);
        } else {
            // The canvas's run loop executes on a separate thread.
            new Thread(canvas).start();
            display.setCurrent(canvas);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // Clearing bit 0 ends the frame loop; canvas is cleared after that, so a repeated
            // destroyApp call skips it.
            GameCanvas.stateFlags &= -2;
            canvas = null;
        }
        notifyDestroyed();
    }
}
