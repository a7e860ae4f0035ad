/*
 * Sets up the game as a MIDlet: the constructor builds the screen and shows it, and startApp runs
 * that screen on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet
extends MIDlet {

    /**
     * Set by the constructor so other code can reach the running MIDlet.
     */
    public static GameMIDlet instance;
    public GameScreen screen;

    private Display display;

    public GameMIDlet() {
        super();
        instance = this;
        screen = new GameScreen();

        display = Display.getDisplay(this);
        display.setCurrent(screen);
    }

    public final void startApp() {
        // Each call, including a resume after pauseApp, starts a further thread.
        new Thread(screen).start();
    }

    public final void destroyApp(boolean unconditional) {

        display.setCurrent(null);
        notifyDestroyed();
    }

    public final void pauseApp() {
        notifyPaused();
    }
}
