/*
 * A scene that covers the screen with growing black rectangles and then shows a blinking prompt
 * until the wrapped dialog is shown. Once the dialog is shown it shrinks the rectangles to reveal
 * the dialog and finally hands control to it. update moves through states 1 (grow), 2 (prompt,
 * then shrink) and 0 (switch), and paint draws according to the same state. Throughout state 2 it
 * writes game.cursor.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingBars extends Scene {

    // =========================================================================
    // Fields
    // =========================================================================

    public LoadingBars(GameScreen game, Scene dialog) {
        super(game);
        // Begins by growing the bars; timer and blink start at 0 and false.
        state = 1;
        bars = new int[4];
        this.dialog = dialog;
    }

    private int state;
    private final Scene dialog;
    private int[] bars;
    private long timer;
    private boolean blink;

    // =========================================================================
    // Scene lifecycle
    // =========================================================================

    public final void show() {
        // String table 6; strings[0] is the prompt text painted in state 2.
        strings = game.loadStrings(6);
        visible = true;
    }

    public final void paint(Graphics graphics) {
        // The dialog is drawn first so the rectangles cover it until they shrink away.
        if (state == 2 && dialog.visible) dialog.paint(graphics);
        int screenW = game.getWidth();
        int screenH = game.getHeight();
        graphics.setColor(0);
        for (int i = 0; i < bars.length; i++) {
            int halfW = screenW / 2;
            int halfH = screenH / 2;
            int stepW = halfW / 4;
            int stepH = halfH / 4;
            // Bar size is the value times a quarter of the half-screen, capped at the half. For a
            // 240-wide screen, halfW is 120 and stepW 30, so value 3 gives width 90 at x offset
            // (120-90)/2 = 15, and any value from 4 up fills the full 120.
            int barW = bars[i] * stepW;
            if (barW > 0) {
                if (barW > halfW) barW = halfW;
                int barH = bars[i] * stepH;
                if (barH > halfH) barH = halfH;
                int barX = i * halfW + (halfW - barW) / 2;
                int barY = (halfH - barH) / 2;
                graphics.fillRect(barX, barY, barW, barH);
                // The same rectangle repeats in four rows spaced halfH apart.
                barY += halfH;
                graphics.fillRect(barX, barY, barW, barH);
                barY += halfH;
                graphics.fillRect(barX, barY, barW, barH);
                barY += halfH;
                graphics.fillRect(barX, barY, barW, barH);
            }
        }
        if (state == 2 && !dialog.visible && blink) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(strings[0], screenW >> 1, screenH >> 1,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void update(long deltaMs) {
        switch (state) {
            case 1:
                for (int i = 0; i < bars.length; i++) {
                    bars[i]++;
                }
                // After nine updates the values are reset to 9, 10, 11, 12. The shrink phase then
                // uncovers bar 0 first and bar 3 last, which reaches 0 after twelve decrements.
                if (bars[bars.length - 1] > 8) {
                    for (int i = 0; i < bars.length; i++)
                        bars[i] = i + 8 + 1;
                    state = 2;
                }
                break;
            case 0:
                game.setScene(dialog);
                break;
            case 2:
                if (dialog.visible) {
                    game.cursor++;
                    for (int i = 0; i < bars.length; i++) bars[i]--;
                    // Bar 3 holds the largest value, so once it reaches 0 all bars have, and the
                    // next update switches scenes.
                    if (bars[bars.length - 1] <= 0) {
                        game.cursor = 150000;
                        state = 0;
                    }
                } else if (blink) {
                    game.cursor = -1;
                    reload();
                    game.cursor = 22;
                } else {
                    game.cursor = -3;
                    // Toggles the prompt every 300 ms while waiting.
                    timer -= deltaMs;
                    if (timer <= 0L) {
                        game.cursor = -2;
                        blink = !blink;
                        timer = 300L;
                    }
                }
        }
    }

    public final void reload() {
        dialog.show();
    }

    public final void hide() {

    }
}
