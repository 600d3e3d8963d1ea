/*
 * Covers the screen with white 8x8 tiles in a random order while the next scene prepares. update
 * first shows the next scene until it reports visible, then raises revealed by step each update
 * until every tile is covered, and then switches to that scene. paint draws only the tiles added
 * since its last call, so earlier tiles must stay on screen between frames.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class TileRevealScreen extends Scene {


    public TileRevealScreen(GameScreen game, Scene nextScene) {
        super(game);
        this.nextScreen = nextScene;
        // Round the screen size up to whole 8-pixel tiles
        int paddedW = 0;
        int screenW = game.getWidth();
        // Rounds up to a multiple of 8; a width of 240 gives 30 columns, and 241 gives 31.
        for (; screenW > paddedW; paddedW += 8) {
        }
        columns = paddedW >> 3;
        int paddedH = 0;
        int screenH = game.getHeight();
        for (; screenH > paddedH; paddedH += 8) {
        }
        rows = paddedH >> 3;
        // A short, so grids above 32767 tiles would wrap.
        short totalTiles = (short) (columns * rows);
        order = new short[totalTiles];
        Random rng = new Random();
        for (short i = (short) (totalTiles - 1); i >= 0; i--) {
            order[i] = i;
        }

        // j always lies in 0..i-1, never i, so every tile leaves its starting slot.
        for (short i = (short) (order.length - 1); i > 0; i--) {
            int j = Math.abs(rng.nextInt() % i);
            short tmp = order[i];
            order[i] = order[j];
            order[j] = tmp;
        }

        // A sixteenth of the screen height in tiles per update, so 320 pixels gives 20; screens
        // under 16 pixels high use 4.
        step = game.getHeight() >> 4;
        if (step == 0) {
            step = 4;
        }
    }

    private final int columns;
    private final int rows;
    private final Scene nextScreen;
    private final short[] order;
    private int revealed;
    private int step;
    /**
     * Index of the first tile paint has not drawn yet.
     */
    private int cursor;

    public final void show() {
        cursor = 0;
        visible = true;
    }

    public final void paint(Graphics graphics) {
        if (revealed > 0) {
            graphics.setColor(0xFFFFFF);
            // Draws only tiles revealed since the last paint; show resets the cursor to 0.
            for (int i = cursor; i < revealed; i++) {
                short idx = order[i];
                graphics.fillRect((idx % columns) << 3, (idx / columns) << 3, 8, 8);
            }
            cursor = revealed;
        }
    }

    public final void update(long deltaMs) {
        if (!nextScreen.visible) {
            advance();
        } else if (revealed < order.length) {
            revealed += step;
            if (revealed >= order.length) {
                revealed = order.length;
            }
        } else if (nextScreen.visible) {
            game.setScene(nextScreen);
        }
    }

    public final void advance() {
        nextScreen.show();
    }

    public final void hide() {

    }
}
