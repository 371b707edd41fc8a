import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMBRC extends MIDlet {

    public static GloftMBRC instance;
    public static GameLoop runner = null;
    public static Display display = null;

    public GloftMBRC() {
        // Stored so startApp can fetch the Display for this MIDlet.
        instance = this;
        runner = new GameLoop();
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(instance);
        }
        if (runner == null) {
            display.setCurrent(runner);
        } else {
            new Thread(runner).start();
            display.setCurrent(runner);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (runner != null) {
            // Runner is cleared only after shutdown, so a repeated destroyApp call skips shutdown.
            GameLoop.shutdown(true);
            runner = null;
        }
        notifyDestroyed();
    }
}
