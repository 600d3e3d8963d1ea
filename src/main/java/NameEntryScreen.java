/*
 * Lets the player spell a name of up to length characters, then writes a new starting record into
 * game.configs at the parent's selectedIndex and saves the settings. paint draws a dialog with one
 * 8-pixel column per character and arrows above and below the cursor that blink on alternate 250
 * ms phases. update flips the blink and handles keys. show borrows the arrow and dialog images
 * from parent, and confirming casts parent to ItemMenuScreen, so parent must be of that type.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NameEntryScreen extends Scene {
    private final Scene parent;
    private final int pixelWidth;
    private boolean blink;
    private long nextBlink;
    private int cursor;
    private char[] chars;
    private final int length;
    private final String title;

    public NameEntryScreen(GameScreen gameScreen, Scene scene, String dialogTitle, int count) {
        super(gameScreen);
        parent = scene;
        title = dialogTitle;
        length = count;
        // For example, a count of 10 gives an 80-pixel text area.
        pixelWidth = length * 8;
        chars = new char[length];

        for (int i = 0; i < length; i++) {
            chars[i] = ' ';
        }

    }

    public final void paint(Graphics graphics) {
        int boxHeight = graphics.getFont().getHeight() + 3;
        Image upArrow = images[2];
        Image downArrow = images[3];
        // Room for the text box, 6 pixels of padding and twice the up-arrow height for the two
        // arrows.
        int contentHeight = boxHeight + 6 + (upArrow.getHeight() << 1);
        int contentY = game.drawDialog(graphics, contentHeight, this, title, 32);
        int screenWidth = game.getWidth();
        int textOffset = graphics.getFont().getHeight() - graphics.getFont().getBaselinePosition() >> 1;
        // The box's left edge is (screenWidth - pixelWidth - 4) / 2. With a width of 176 and
        // pixelWidth 80 that is 46, so with the cursor at 2 the arrows sit at 46 + 1 + 16 = 63.
        int cursorX = (screenWidth - pixelWidth - 4 >> 1) + (1 + cursor * 8);
        if (blink) {
            graphics.drawImage(upArrow, cursorX, contentY, 20);
            graphics.drawImage(downArrow, cursorX, contentY + upArrow.getHeight() + boxHeight + 4, 20);
        }

        int boxY = contentY + upArrow.getHeight();
        int boxX = screenWidth - pixelWidth - 4 >> 1;
        graphics.setColor(-11191285);
        graphics.drawRect(boxX - 1, boxY - 1, pixelWidth + 5, boxHeight + 3);
        graphics.setColor(-1);
        graphics.fillRect(boxX, boxY, pixelWidth + 4, boxHeight + 2);
        graphics.setColor(0);
        // Anchor 17 is TOP|HCENTER, so each character is centred on points 8 pixels apart,
        // starting 5 pixels into the box.
        boxX += 5;
        boxY += 1 + textOffset;

        for (int i = 0; i < length; i++) {
            graphics.drawChar(chars[i], boxX, boxY, 17);
            boxX += 8;
        }

    }

    public final void update(long deltaTime) {
        if (nextBlink <= System.currentTimeMillis()) {
            nextBlink = System.currentTimeMillis() + 250L;
            blink = !blink;
        }

        for (int[] keyEvent = game.pollKeyEvent(); keyEvent != null; keyEvent = game.pollKeyEvent()) {
            if (keyEvent[1] == 52 && keyEvent[0] == 1) {
                if (cursor > 0) {
                    cursor--;
                }
            } else if (keyEvent[1] == 54 && keyEvent[0] == 1) {
                // '6' moves right only past a non-blank character and never past the last column.
                if (cursor + 1 < length && chars[cursor] != ' ') {
                    cursor++;
                }
            } else if (keyEvent[1] == 50 && keyEvent[0] == 1) {
                // '2' cycles space, A to Z, a to z and back to space; '8' runs the same cycle in
                // reverse.
                if (chars[cursor] == ' ') {
                    chars[cursor] = 'A';
                } else if (chars[cursor] >= 'A' && chars[cursor] < 'Z'
                        || chars[cursor] >= 'a' && chars[cursor] < 'z') {
                    ++chars[cursor];
                } else if (chars[cursor] == 'Z') {
                    chars[cursor] = 'a';
                } else if (chars[cursor] == 'z') {
                    chars[cursor] = ' ';
                }
            } else if (keyEvent[1] == 56 && keyEvent[0] == 1) {
                if (chars[cursor] == ' ') {
                    chars[cursor] = 'z';
                } else if (chars[cursor] > 'A' && chars[cursor] <= 'Z'
                        || chars[cursor] > 'a' && chars[cursor] <= 'z') {
                    chars[cursor]--;
                } else if (chars[cursor] == 'A') {
                    chars[cursor] = ' ';
                } else if (chars[cursor] == 'a') {
                    chars[cursor] = 'Z';
                }
            } else if (keyEvent[1] == 53 && keyEvent[0] == 1) {
                // '5' on a blank first column is ignored. Otherwise the name is chars[0] to
                // chars[cursor], so anything set to the right of the cursor is dropped: "ABC" with
                // the cursor at 1 saves "AB".
                if (cursor <= 0 && chars[cursor] == ' ') {
                    continue;
                }

                ItemMenuScreen selectedMenu = (ItemMenuScreen) parent;
                String name = "";

                for (int i = 0; i <= cursor; i++) {
                    name = name + chars[i];
                }

                // The new record starts with 400 money, 0 points, 30 power, 150 health and type 0.
                game.configs[selectedMenu.selectedIndex].name = name;
                game.configs[selectedMenu.selectedIndex].money = 400;
                game.configs[selectedMenu.selectedIndex].points = 0;
                game.configs[selectedMenu.selectedIndex].power = 30;
                game.configs[selectedMenu.selectedIndex].health = 150;
                game.configs[selectedMenu.selectedIndex].type = 0;
                Cell[] items = game.loadMenuItems();

                int itemTypeCount;
                // This counts the leading items of type -1, -2 or -3. The first item must be one
                // of these, since ammo[0] is set.
                for (itemTypeCount = 0; items[itemTypeCount].type == -1
                        || items[itemTypeCount].type == -2 || items[itemTypeCount].type == -3; ++itemTypeCount) {
                }

                // One ammo slot per leading item, with 10 units in the first slot and 0 in the
                // rest.
                int[] ammo = new int[itemTypeCount];
                ammo[0] = 10;
                game.configs[selectedMenu.selectedIndex].ammo = ammo;
                game.configs[selectedMenu.selectedIndex].ready = true;
                // The config takes the next id and advances the shared counter before
                // saving.
                game.configs[selectedMenu.selectedIndex].id = game.nextId++;
                game.saveSettings();
                game.setScene(parent);
                return;
            } else if ((keyEvent[1] == 35 || keyEvent[1] == GameScreen.backKeyCode)
                    && keyEvent[0] == 1) {
                // '#' or the back key returns to parent without saving.
                game.setScene(parent);
                return;
            }
        }

    }

    public final void show() {
        // parent must already hold images 2, 3, 26 and 27.
        images = new Image[28];
        images[26] = parent.images[26];
        images[27] = parent.images[27];
        images[2] = parent.images[2];
        images[3] = parent.images[3];
        visible = true;
    }

    public void hide() {
    }
}
