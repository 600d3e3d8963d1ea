/*
 * Shows a level's pre-battle screen: for level.type 0, a few pages of briefing text; otherwise, a
 * shop grid where money buys power, health or ammo. show must run before paint or update, because
 * it fills items, itemIndices, itemCount, strings and the images both of them read. update drains
 * queued key events and changes only this screen's copies of money, power, health and ammo, and
 * openResults passes those copies to a new BattleScreen. A kind-1 back-key event opens
 * ItemMenuScreen instead.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends Scene {
    /**
     * Number of items priced above zero; selected runs from 0 to itemCount, and itemCount itself
     * is the done cell.
     */
    private int itemCount;
    private final Level level;
    /**
     * Together with buyMode this picks the type-0 page; both start false.
     */
    private boolean showDetails;
    private int power;
    private int money;
    private int health;
    private boolean buyMode;
    private final int[] ammo;
    /**
     * The first itemCount entries hold the indices into items of the priced items in order; the
     * rest are -1.
     */
    private int[] itemIndices;
    private Cell[] items;
    /**
     * Image frame drawn beside the detail text: 31 after show, 32 on the last briefing page.
     */
    private int iconIndex;
    private int selected;

    public LevelScreen(GameScreen gameScreen, Level level) {
        super(gameScreen);
        this.level = level;
        // Counts are copied, so purchases change only this screen's ammo until openResults
        // passes them on.
        ammo = new int[level.ammo.length];

        for (int i = 0; i < ammo.length; i++) {
            ammo[i] = level.ammo[i];
        }

        money = level.money;
        power = level.power;
        health = level.health;
    }

    public final void paint(Graphics graphics) {
        int screenHeight = game.getHeight();
        int screenWidth = game.getWidth();
        int fontHeight = graphics.getFont().getHeight();
        // Subtraction binds before the shift, so this is half the gap between font height and
        // baseline; for a height of 16 and a baseline of 12 it is 2.
        int textYOffset = fontHeight - graphics.getFont().getBaselinePosition() >> 1;
        graphics.drawImage(images[6], 0, 0, 20);
        if (level.type == 0) {
            // Anchor 36 is BOTTOM|LEFT, so this image sits on the bottom edge of the screen;
            // anchor 20 elsewhere is TOP|LEFT.
            graphics.drawImage(images[30], 0, screenHeight, 36);
            graphics.setColor(-1);
            int x = 5;
            int y = screenHeight - images[30].getHeight() + 30;
            if (showDetails) {
                graphics.drawImage(images[iconIndex], x, y, 20);
                x += images[iconIndex].getWidth();
                int y2 = y;
                // The panel width less a 10-pixel margin and the icon width beside the text.
                int textWidth = images[30].getWidth() - 10 - images[iconIndex].getWidth();
                int imgHeight = images[iconIndex].getHeight();
                if (!buyMode) {
                    for (int i = 0; i <= 1; i++) {
                        // Each string starts at an even fraction of the icon height, and its
                        // wrapped lines run on downward from there; with imgHeight 60 the three
                        // buy-mode strings start at 0, 20 and 40.
                        y = y2 + (imgHeight * i / 2);
                        Enumeration lines = game.wrapText(strings[5 + i], textWidth).elements();

                        while (lines.hasMoreElements()) {
                            graphics.drawString(lines.nextElement().toString(), x, y + textYOffset, 20);
                            y += fontHeight;
                        }
                    }
                } else {
                    for (int wrappedLine = 0; wrappedLine <= 2; wrappedLine++) {
                        y = y2 + (imgHeight * wrappedLine / 3);
                        Enumeration enumeration = game.wrapText(strings[7 + wrappedLine],
                                textWidth).elements();

                        while (enumeration.hasMoreElements()) {
                            graphics.drawString(enumeration.nextElement().toString(), x,
                                    y + textYOffset, 20);
                            y += fontHeight;
                        }
                    }
                }
            } else {
                // Summary page: strings[10] before any key is pressed, strings[11] after the
                // first.
                Enumeration enumeration;
                if (!buyMode) {
                    enumeration = game.wrapText(strings[10], images[30].getWidth() - 10)
                            .elements();
                } else {
                    enumeration = game.wrapText(strings[11], images[30].getWidth() - 10).elements();
                }

                while (enumeration.hasMoreElements()) {
                    graphics.drawString(enumeration.nextElement().toString(), x, y + textYOffset, 20);
                    y += fontHeight;
                }
            }

            graphics.drawString(strings[0], 5, screenHeight - 18 + textYOffset, 20);
        } else {
            graphics.drawImage(images[24], 0, screenHeight, 36);
            int contentX = 96;
            int contentY = screenHeight - 190;
            graphics.setColor(16777215);
            graphics.drawString(strings[4], contentX, contentY + textYOffset, 20);
            graphics.drawString("$" + Integer.toString(money), contentX,
                    contentY + textYOffset + fontHeight, 20);

            int gridX = 5;
            int count = 0;

            // The loop runs one step past the last entry to draw the done cell. Backgrounds and
            // borders go only into the first two rows of five, so for i = 7 the row is 1, cellX =
            // 5 + 2*15 + 1 = 36 and cellY = contentY + 16.
            for (int i = 0; i <= itemIndices.length; i++) {
                int row = i / 5;
                int cellX = gridX + i % 5 * 15 + 1;
                int cellY = row * 16 + contentY;
                if (row < 2) {
                    if (selected == i) {
                        graphics.setColor(-3888330);
                        graphics.fillRect(cellX, cellY, 15, 15);
                    } else {
                        graphics.setColor(-12042997);
                        graphics.fillRect(cellX, cellY, 15, 15);
                    }
                }

                // Icons are packed by the number already drawn, not by the cell index.
                int iconRow = count / 5;
                int iconX = gridX + count % 5 * 15 + 1;
                int iconY = iconRow * 16 + contentY;
                graphics.setClip(iconX, iconY, 15, 15);
                // The clip shows one 15-pixel frame of the images[18] strip: item k uses frame k,
                // and the done cell uses the last frame. Because priced items fill the front of
                // itemIndices, count equals itemCount when the done icon is drawn; with 4 priced
                // items it lands in cell 4, which is the cell highlighted when selected is 4.
                if (i == itemIndices.length) {
                    graphics.drawImage(images[18], iconX - images[18].getWidth() + 15, iconY, 20);
                    count++;
                } else if (itemIndices[i] >= 0 && items[itemIndices[i]].price > 0) {
                    graphics.drawImage(images[18], iconX - itemIndices[i] * 15, iconY, 20);
                    ++count;
                }

                // The full clip is restored so the borders and later text are not cut off.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (row < 2) {
                    graphics.setColor(0);
                    graphics.drawRect(cellX - 1, cellY, 15, 15);
                }
            }

            int detailY = screenHeight - 150;
            graphics.setColor(-1);
            // The done cell and any -1 entry fall through to strings[1].
            if (selected < itemIndices.length && itemIndices[selected] >= 0) {
                graphics.drawString(items[itemIndices[selected]].label + " $"
                        + items[itemIndices[selected]].price, gridX, detailY + textYOffset, 20);
                detailY += fontHeight;
                // Only item indices below ammo.length have an owned count. In strings[2], <0> is
                // replaced by that count and <1> by maxCount.
                if (itemIndices[selected] < ammo.length) {
                    graphics.drawString(game.replaceAll(game.replaceAll(strings[2], "<0>",
                            Integer.toString(ammo[itemIndices[selected]])), "<1>",
                            Integer.toString(items[itemIndices[selected]].maxCount)),
                            gridX, detailY + textYOffset, 20);
                    detailY += fontHeight;
                }

                // The description wraps to the panel width less 10.
                Enumeration lines = game.wrapText(items[itemIndices[selected]].description,
                        images[24].getWidth() - 10).elements();

                while (lines.hasMoreElements()) {
                    graphics.drawString(lines.nextElement().toString(), gridX, detailY + textYOffset, 20);
                    detailY += fontHeight;
                }
            } else {
                graphics.drawString(strings[1], gridX, detailY + textYOffset, 20);
            }

            graphics.drawString(strings[3], gridX, screenHeight - 23 + textYOffset, 20);
        }
    }

    public final void update(long deltaTime) {
        // Events are handled in queue order. Every branch that changes the scene, buys an item or
        // moves a type-0 page returns at once, so later events wait for the next update.
        for (int[] keyEvent = game.pollKeyEvent(); keyEvent != null; keyEvent = game.pollKeyEvent()) {
            // A kind-1 event whose key equals GameScreen.backKeyCode opens ItemMenuScreen before
            // any other handling.
            if (keyEvent[1] == GameScreen.backKeyCode && keyEvent[0] == 1) {
                game.setScene(new LoadingBars(game, new ItemMenuScreen(game, this)));
                return;
            }

            // Each kind-1 key moves the briefing one page on: summary strings[10], then
            // strings[11], then strings[5] and strings[6] with icon 31, then strings[7] to
            // strings[9] with icon 32, then battle. Events of other kinds are skipped.
            if (level.type == 0) {
                if (keyEvent[0] == 1) {
                    if (showDetails) {
                        if (!buyMode) {
                            iconIndex = 32;
                            buyMode = true;
                            game.setScene(new LoadingBars(game, this));
                        } else {
                            openResults();
                        }
                    } else {
                        if (buyMode) {
                            buyMode = false;
                            showDetails = true;
                        } else {
                            buyMode = true;
                        }

                        game.setScene(new LoadingBars(game, this));
                        return;
                    }

                    return;
                }
            } else {
                // '#' from any cell, or '5' on the done cell, starts the battle.
                if (keyEvent[1] == 35 && keyEvent[0] == 1
                        || keyEvent[1] == 53 && keyEvent[0] == 1 && selected >= itemCount) {
                    openResults();
                    return;
                }

                // '6' and '4' step through cells 0 to itemCount and wrap at either end.
                if (keyEvent[1] == 54 && keyEvent[0] == 1) {
                    ++selected;
                    if (selected > itemCount) {
                        selected = 0;
                    }
                } else if (keyEvent[1] == 52 && keyEvent[0] == 1) {
                    selected--;
                    if (selected < 0) {
                        selected = itemCount;
                    }
                } else if (keyEvent[1] == 50 && keyEvent[0] == 1) {
                    // '2' and '8' jump five cells within the ten-cell grid: from 7, '2' gives (7 -
                    // 5 + 10) % 10 = 2. Any cell past itemCount snaps to 0; with itemCount 6, '8'
                    // from 3 gives 8, which becomes 0.
                    selected = ((selected - 5) + 10) % 10;
                    if (selected > itemCount) {
                        selected = 0;
                    }
                } else if (keyEvent[1] == 56 && keyEvent[0] == 1) {
                    selected = (selected + 5 + 10) % 10;
                    if (selected > itemCount) {
                        selected = 0;
                    }
                } else if (keyEvent[1] == 53 && keyEvent[0] == 1 && selected < itemCount) {
                    // selected < itemCount here, so itemIndices[selected] is a real item index.
                    Cell item = items[itemIndices[selected]];
                    // Each cap is checked before adding, so power and health can end above 50 and
                    // 300. A purchase returns and leaves later queued keys for the next update. A
                    // refused purchase keeps reading events.
                    if (item.price <= money) {
                        // Type 0 raises power, type 1 raises health and type -1 adds one unit to
                        // the ammo slot with the same index as the item; items of any other type
                        // are never bought.
                        if (item.type == 0 && power < 50) {
                            money -= item.price;
                            power += item.amount;
                            return;
                        } else if (item.type == 1 && health < 300) {
                            money -= item.price;
                            health += item.amount;
                            return;
                        } else if (item.type == -1 && ammo[itemIndices[selected]] < item.maxCount) {
                            money -= item.price;
                            ammo[itemIndices[selected]]++;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * BattleScreen receives this screen's ammo array itself along with the running money, power
     * and health.
     */
    private final void openResults() {
        game.setScene(new LoadingBars(game, new BattleScreen(game, level, ammo, money, power, health)));
        game.resetKeyQueue();
    }

    public final void show() {
        items = game.loadMenuItems();
        // For example, prices {0, 50, 0, 20} give itemIndices {1, 3, -1, -1} and itemCount 2.
        itemIndices = new int[items.length];

        itemCount = 0;
        for (int i = 0; i < items.length; i++) {
            itemIndices[i] = -1;
            if (items[i].price > 0) {
                itemIndices[itemCount] = i;
                itemCount++;
            }
        }

        // Image 6 is the background in both modes. Type 0 loads panel 30 and icons 31 and 32, and
        // the shop loads panel 24 and the images[18] icon strip, matching what paint draws.
        strings = game.loadStrings(4);
        ResourceBundle resources = loadBundle();
        loadFrame(resources, 6);
        if (level.type == 0) {
            loadFrame(resources, 30);
            loadFrame(resources, 31);
            loadFrame(resources, 32);
            iconIndex = 31;
        } else {
            loadFrame(resources, 24);
            loadFrame(resources, 18);
        }

        visible = true;
    }

    public final void hide() {
    }
}
