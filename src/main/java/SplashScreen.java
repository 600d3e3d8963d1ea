/*
 * Loads and centres image 51 when shown. On a key event whose first value is 1, it opens a
 * LoadingBars scene wrapping a new ItemMenuScreen.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Scene {

    // =========================================================================
    // Constructor
    // =========================================================================

    public SplashScreen(GameScreen game) {
        super(game);
    }

    // =========================================================================
    // Scene lifecycle
    // =========================================================================

    public final void show() {
        // paint draws images[51], so this load must come before any paint.
        loadFrame(loadBundle(), 51);
        visible = true;
    }

    public final void paint(Graphics graphics) {
        graphics.drawImage(images[51], game.getWidth() >> 1,
                game.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void update(long deltaMs) {
        int[] key;
        // Drains every queued event in one update and stops at the first one with value 1; other
        // events are dropped.
        while ((key = game.pollKeyEvent()) != null) {
            if (key[0] == 1) {
                game.setScene(new LoadingBars(game, new ItemMenuScreen(game, null)));
                return;
            }
        }
    }

    public final void hide() {

    }
}
