import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. On the first startApp it shows the GameCanvas and runs its
 * mainLoop on a thread of its own; a resume finds the game already running.
 */
public class GameMidlet extends MIDlet {
    /** The running MIDlet, for GameCanvas.exitApplication. */
    private static GameMidlet instance;

    private GameCanvas canvas;

    public static GameMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        instance = this;

        // A resume after pauseApp keeps the canvas and its loop.
        if (canvas != null) {
            return;
        }

        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);

        // mainLoop never returns, so it gets its own thread.
        new Thread(new Runnable() {
            public void run() {
                canvas.mainLoop();
            }
        }).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** End the MIDlet. */
    public void quit() {
        notifyDestroyed();
    }
}
