/*
 * show borrows the parent's images instead of loading any, so the frame drawDialog paints comes
 * from the parent; paint stacks the five rows under the y that drawDialog returns, and update
 * drains the key queue every frame until a release swaps the parent back in.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The high-score table: the five saved names and scores under string table 5's title, and its
 * footer. A key release returns to the parent scene.
 */
public final class SubMenuScreen extends Scene {
    private final Scene parent;

    public SubMenuScreen(GameScreen game, Scene parent) {
        super(game);
        this.parent = parent;
    }

    public final void show() {
        strings = game.loadStrings(5);
        images = parent.images;
        visible = true;
    }

    public final void paint(Graphics g) {
        int width = game.getWidth();
        int height = game.getHeight();
        // Rows are the font's height plus 3 pixels apart; the dialog is sized for five rows plus 4
        // pixels.
        int lineHeight = g.getFont().getHeight() + 3;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int y = game.drawDialog(g, lineHeight * 5 + 4, this, strings[0], 2);
        g.setColor(0xFFF000);
        for (int i = 0; i < 5; i++) {
            // Names start 6 pixels from the left and scores end 6 pixels from the right, one row
            // per rank.
            g.drawString((i + 1) + ". " + game.names[i], 6, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(Integer.toString(game.scores[i]), width - 6, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
        }
        // The footer sits one row height above the bottom edge.
        g.drawString(strings[1], width >> 1, height - lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    public final void update(long deltaMs) {
        int[] key;
        while ((key = game.pollKeyEvent()) != null) {
            // Other events are drained and dropped; the return stops draining once the scene
            // changes.
            if (key[0] == 1) {
                game.setScene(parent);
                return;
            }
        }
    }

    /**
     * Nothing to free: the images belong to the parent and the strings are reloaded by show.
     */
    public final void hide() {
    }
}
