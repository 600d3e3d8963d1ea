import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

    // =========================================================================
    // Fields
    // =========================================================================

    private final GameScreen game;

    // =========================================================================
    // MIDlet lifecycle
    // =========================================================================

    public GameMIDlet() {
        game = new GameScreen(this);
        try {
            // Show the start screen first
            game.setScene(new StartScreen(game));
        } catch (Exception ignored) {
        }
    }

    /**
     * startApp runs again on every resume, so the running flag keeps a second game thread from
     * starting, and the display is only set when another screen is current.
     */
    protected final void startApp() {
        // Start the game thread once
        if (!game.running) {
            game.running = true;
            new Thread(game).start();
        }
        if (Display.getDisplay(this).getCurrent() != game) {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean deviceDestroyingApp) {
        try {
            Thread.sleep(500L);
        } catch (Exception ignored) {
            // Save settings, release audio, stop game loop, collect garbage
            game.saveSettings();
            game.releasePlayer();
            game.running = false;
            pauseApp();
            System.gc();
        }
        // This is reached whether or not the sleep is interrupted, so the MIDlet always reports
        // itself destroyed.
        notifyDestroyed();
    }
}
