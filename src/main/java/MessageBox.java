/*
 * A modal box that loads string table targetId and draws three stacked panels centred on the
 * screen: the okLabel line, the body text wrapped to the box width, and the cancelLabel line. A
 * key event whose first value is 1 moves on to the next scene.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBox extends Scene {

    // =========================================================================
    // Fields
    // =========================================================================

    private final Scene next;
    /**
     * String table id passed to loadStrings; the three fields below index into that table.
     */
    private final int targetId;
    private final int okLabel;
    private final int textIndex;
    private final int cancelLabel;

    // =========================================================================
    // Constructor
    // =========================================================================

    public MessageBox(GameScreen game, int targetId,
                      int okLabel, int textIndex, int cancelLabel, Scene nextScene) {
        super(game);
        this.next = nextScene;
        this.targetId = targetId;
        this.okLabel = okLabel;
        this.textIndex = textIndex;
        this.cancelLabel = cancelLabel;
    }

    // =========================================================================
    // Scene lifecycle
    // =========================================================================

    public final void show() {
        strings = game.loadStrings(targetId);
        visible = true;
    }

    public final void paint(Graphics graphics) {
        int screenW = game.getWidth();
        int screenH = game.getHeight();
        int fontH = graphics.getFont().getHeight();
        // Half the gap between baseline and font height, added to each text y as a vertical nudge.
        int baseline = (fontH - graphics.getFont().getBaselinePosition()) >> 1;
        int boxW = screenW - 4;
        int boxX = (screenW - boxW) >> 1;

        // Wraps to the box width minus 4 pixels of padding.
        Vector lines = game.wrapText(strings[textIndex], boxW - 4);
        int buttonH = fontH + 2;
        int textH = lines.size() * fontH + 4;
        // For example, font height 12 gives buttonH 14, and three lines give textH 40, so totalH
        // is 28+40+4 = 72. On a 320-high screen topY is then 124.
        int totalH = buttonH * 2 + textH + 4;
        int topY = (screenH - totalH) >> 1;
        int cancelY = topY + buttonH + 4 + textH - 1;
        int textY = topY + buttonH + 2;

        // Draw text background with outline
        graphics.setColor(-4424704);
        graphics.fillRect(boxX + 1, textY, boxW - 2, textH);
        graphics.setColor(-4424704);
        graphics.fillRect(boxX + 1, topY + 1, boxW - 2, buttonH);
        graphics.fillRect(boxX + 1, cancelY, boxW - 2, buttonH);

        graphics.setColor(-11191285);
        // Each outline is drawn one pixel outside its filled panel.
        graphics.drawRect(boxX, topY, boxW - 1, fontH + 3);
        graphics.drawRect(boxX, textY - 1, boxW - 1, textH + 1);
        graphics.drawRect(boxX, cancelY - 1, boxW - 1, buttonH + 1);

        // Draw buttons
        int centerX = boxX + (boxW >> 1);
        graphics.setColor(-4096);
        graphics.drawString(strings[okLabel], centerX, topY + 1 + baseline,
                Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(strings[cancelLabel], centerX, cancelY + 1 + baseline - 1,
                Graphics.TOP | Graphics.HCENTER);

        // Draw text lines
        int lineY = textY + 1;
        Enumeration lineEnum = lines.elements();
        while (lineEnum.hasMoreElements()) {
            String line = lineEnum.nextElement().toString();
            graphics.drawString(line, centerX, lineY + baseline,
                    Graphics.TOP | Graphics.HCENTER);
            lineY += fontH;
        }
    }

    public final void update(long deltaMs) {
        int[] key = game.pollKeyEvent();
        // Reads one event per update; events whose first value is not 1 do nothing here.
        if (key != null && key[0] == 1) {
            game.setScene(next);
        }
    }

    public final void hide() {

    }
}
