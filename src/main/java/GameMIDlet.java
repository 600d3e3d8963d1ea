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
            // Show the splash through the white tile reveal first
            game.setScene(new TileRevealScreen(game, new SplashScreen(game)));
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
        }
        // Save settings, release audio, stop game loop, collect garbage. This is reached whether
        // or not the sleep is interrupted, so the MIDlet always cleans up and reports itself
        // destroyed.
        game.saveSettings();
        game.releasePlayer();
        game.running = false;
        pauseApp();
        System.gc();
        notifyDestroyed();
    }
}
