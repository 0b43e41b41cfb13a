import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the running MIDlet so static code such as openLink can reach it.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    public static GameMIDlet instance;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; only the first call creates the screen and starts the
        // game thread, later calls just show the same screen.
        if (GameScreen.instance == null) {
            new GameScreen();
            Display.getDisplay(this).setCurrent(GameScreen.instance);
            new Thread(this).start();
        } else {
            Display.getDisplay(this).setCurrent(GameScreen.instance);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameUtils.stopMusic();
    }

    // The game thread: start-up, then the title menu and the stages until Quit
    public void run() {
        Game.start();
        Game.mainLoop();
    }

    // Hands the URL to the platform; true (leave the menu) only when the MIDlet has to exit for it
    public static boolean openLink(String url, boolean exitAfter) {
        boolean mustExit;
        try {
            // True means the platform can serve the request only after the MIDlet exits.
            mustExit = instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // No handler for the URL: stay in the menu.
            return false;
        }
        if (mustExit || exitAfter) {
            Game.quit();
            return true;
        }
        return false;
    }
}
