/*
 * Drives the main menu, the team slots, name entry, saved settings and the high-score table
 * through Phone, which starts the MIDlet headless and steps frames by hand. Each test builds its
 * own Phone, so the record store starts empty, and most tests reach the menu through Phone.menu
 * before pressing keys. Each key call is a press, a release and one frame. Assertions read the
 * public fields of the screens and of GameScreen. StateMachine is also tested on its own, with a
 * listener that logs its callbacks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class MenuTest {
    @Test
    public void soundEntryTogglesSwapsItsLabelAndIsSaved() throws Exception {
        Phone p = new Phone();
        ItemMenuScreen menu = p.menu();
        // The cursor starts on Play, so one RIGHT lands on the sound entry at index 1, and FIRE
        // turns it off.
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        assertFalse(p.game.soundOn);
        assertEquals("Sound: off", menu.labels.elementAt(1));
        // Toggling saves at once: the first value of the "all" record is the sound flag, now
        // false.
        assertFalse(p.game.loadRecord("all").readBoolean());
        p.key(Phone.FIRE);
        assertTrue(p.game.soundOn);
        assertEquals("Sound: on", menu.labels.elementAt(1));
    }

    @Test
    public void highScoresOpenThroughTheLoadingBarsAndAKeyReturns() throws Exception {
        Phone p = new Phone();
        ItemMenuScreen menu = p.menu();
        // A score is added first so that the table has a row to show.
        p.game.addScore(p.game, "Ann", 700, 1);
        // Index 2 is High scores; setting the cursor directly skips the arrow keys.
        menu.cursor = 2;
        p.key(Phone.FIRE);
        assertTrue(p.scene() instanceof LoadingBars);
        // The table opens only after the loading bars have run, which can take up to 200 frames;
        // the extra frame lets it draw its title.
        SubMenuScreen scores = p.until(SubMenuScreen.class, 200);
        p.frames(1);
        assertEquals("High scores", scores.strings[0]);
        p.key(Phone.FIRE);
        assertSame(menu, p.scene());
    }

    @Test
    public void playListsTheFourSlotsThenBack() throws Exception {
        Phone p = new Phone();
        ItemMenuScreen menu = p.menu();
        p.key(Phone.FIRE);
        assertEquals("[- empty -, - empty -, - empty -, - empty -, Back]", menu.labels.toString());
    }

    @Test
    public void nameEntrySavesANewTeamAndRefusesABlankName() throws Exception {
        Phone p = new Phone();
        ItemMenuScreen menu = p.menu();
        // The first FIRE on Play turns the menu labels into the slot list; the second FIRE, on the
        // empty slot 0, opens name entry.
        p.key(Phone.FIRE);
        p.key(Phone.FIRE);
        assertTrue(p.scene() instanceof NameEntryScreen);
        // While every letter is blank, neither FIRE nor RIGHT leaves the screen.
        p.key(Phone.FIRE);
        p.key(Phone.RIGHT);
        assertTrue("a blank first letter is refused", p.scene() instanceof NameEntryScreen);
        // DOWN on the blank first letter gives 'z', then RIGHT and two UPs give 'B'; the edits
        // that follow at the third position and the LEFT are expected to leave the saved name as
        // "zB".
        p.key(Phone.DOWN);
        p.key(Phone.RIGHT);
        p.key(Phone.UP);
        p.key(Phone.UP);
        p.key(Phone.RIGHT);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.LEFT);
        p.key(Phone.FIRE);
        assertSame(menu, p.scene());
        Level team = p.game.configs[0];
        assertEquals("zB", team.name);
        assertTrue(team.ready);
        // A new team starts with 400 gold, power 30, health 150, and 10 units in the first ammo
        // slot only.
        assertEquals(400, team.money);
        assertEquals(30, team.power);
        assertEquals(150, team.health);
        assertArrayEquals(new int[]{10, 0, 0, 0, 0, 0, 0}, team.ammo);
        // The slot's label is the Level object itself, so its entry now shows the new team.
        assertEquals(team, menu.labels.elementAt(0));
    }

    @Test
    public void poundOrBackCancelsNameEntryUnsaved() throws Exception {
        Phone p = new Phone();
        ItemMenuScreen menu = p.menu();
        p.key(Phone.FIRE);
        p.key(Phone.FIRE);
        // UP types a first letter, so the cancel is tested on a name that is not blank.
        p.key(Phone.UP);
        p.key(Phone.BACK);
        assertSame(menu, p.scene());
        assertFalse(p.game.configs[0].ready);
        p.key(Phone.FIRE);
        p.key(Phone.UP);
        // POUND cancels like BACK and leaves the slot's placeholder name in place.
        p.key(Phone.POUND);
        assertSame(menu, p.scene());
        assertEquals("- empty -", p.game.configs[0].name);
    }

    @Test
    public void aFilledSlotOffersStartDeleteBackAndDeleteClearsIt() throws Exception {
        Phone p = new Phone();
        ItemMenuScreen menu = p.newTeam();
        p.key(Phone.FIRE);
        assertEquals("[Start, Delete, Back]", menu.labels.toString());
        // POUND on the Start/Delete/Back choice returns to the five-entry slot list.
        p.key(Phone.POUND);
        assertEquals(5, menu.labels.size());
        p.key(Phone.FIRE);
        // RIGHT moves to Delete; the two FIREs after it clear the slot.
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        p.key(Phone.FIRE);
        assertFalse(p.game.configs[0].ready);
        assertEquals("- empty -", p.game.configs[0].name);
        assertEquals("- empty -", menu.labels.elementAt(0).toString());
        // BACK from the slot list restores the main menu labels.
        p.key(Phone.BACK);
        assertEquals("Play", menu.labels.elementAt(0));
    }

    @Test
    public void teamsSoundAndScoresSurviveARestart() throws Exception {
        Phone p = new Phone();
        p.newTeam();
        p.game.addScore(p.game, "A", 900, 0);
        p.game.soundOn = false;
        p.game.saveSettings();
        // A second GameScreen on the same MIDlet stands in for a restart; loadSettings reads what
        // saveSettings wrote.
        GameScreen restarted = new GameScreen(p.midlet);
        restarted.loadSettings();
        assertFalse(restarted.soundOn);
        assertEquals("A", restarted.configs[0].name);
        assertTrue(restarted.configs[0].ready);
        assertEquals("- empty -", restarted.configs[1].name);
        assertEquals(900, restarted.scores[0]);
    }

    @Test
    public void aFullRecordStoreShowsTheMessageOverTheCurrentScene() throws Exception {
        Phone p = new Phone();
        ItemMenuScreen menu = p.menu();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            // Reporting zero bytes free makes the next save fail as a full store.
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        // Turning sound off triggers a save; the save fails, and the message box opens within one
        // frame.
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        MessageBox full = p.until(MessageBox.class, 1);
        p.frames(1);
        assertEquals("Storage full", full.strings[0]);
        // FIRE dismisses the box, and one more frame brings back the menu that was under it.
        p.key(Phone.FIRE);
        p.frames(1);
        assertSame(menu, p.scene());
    }

    @Test
    public void backInTheShopOrBattleOpensTheMenuWithResume() throws Exception {
        Phone p = new Phone();
        LevelScreen shop = p.shop(1);
        // BACK in the shop reaches the menu through the loading bars, and there the first entry
        // reads Resume instead of Play.
        p.key(Phone.BACK);
        ItemMenuScreen menu = p.until(ItemMenuScreen.class, 200);
        p.frames(1);
        assertEquals("Resume", menu.labels.elementAt(0));
        p.key(Phone.FIRE);
        // Resume returns to the very same shop instance, not a fresh one.
        assertSame(shop, p.until(LevelScreen.class, 200));
        p.key(Phone.POUND);
        BattleScreen battle = p.until(BattleScreen.class, 300);
        p.frames(2);
        p.key(Phone.BACK);
        menu = p.until(ItemMenuScreen.class, 200);
        p.frames(1);
        p.key(Phone.FIRE);
        assertSame(battle, p.until(BattleScreen.class, 200));
    }

    @Test
    public void stateMachineWalksItsTableAndTellsTheListenerOfChangesOnly() {
        final StringBuffer told = new StringBuffer();
        StateMachine machine = new StateMachine(new int[][]{{1, 0}, {1, 0}}, new Tickable() {
            public void buildMenu(int state) {
                told.append("build").append(state).append(' ');
            }

            public void onSuspend(int state) {
                told.append("leave").append(state).append(' ');
            }
        });
        // enter(0) builds state 0 without a leave callback. After that, each real change calls
        // onSuspend for the old state before buildMenu for the new one.
        machine.enter(0);
        machine.setState(1);
        machine.setState(0);
        // Setting the current state again is no change, so the listener hears nothing.
        machine.setState(0);
        // This call is refused: the state stays 0 and no callback is logged.
        machine.setState(1);
        assertEquals(0, machine.state);
        assertEquals("build0 leave0 build1 leave1 build0 ", told.toString());
        // A null listener must not make setState throw.
        new StateMachine(new int[][]{{1}, {1}}, null).setState(0);
    }

    @Test
    public void addScoreKeepsTheTableSortedAndOneRowAnId() throws Exception {
        Phone p = new Phone();
        GameScreen g = p.game;
        // Fills the five rows with 500 down to 100, under ids 1 to 5.
        for (int i = 0; i < 5; i++) {
            g.addScore(g, "n" + i, 500 - 100 * i, i + 1);
        }
        // 100 only ties the lowest score in a full table, so the scores stay as they are.
        g.addScore(g, "low", 100, 9);
        assertArrayEquals(new int[]{500, 400, 300, 200, 100}, g.scores);
        // 350 goes between 400 and 300, and 100 drops off the end.
        g.addScore(g, "new", 350, 9);
        assertArrayEquals(new int[]{500, 400, 350, 300, 200}, g.scores);
        // An equal score goes after the rows that already hold it, so "tie" comes after n1.
        g.addScore(g, "tie", 400, 8);
        assertArrayEquals(new String[]{"n0", "n1", "tie", "new", "n2"}, g.names);
        // Id 1 already owns the 500 row. Its new, lower 450 replaces that row instead of adding
        // one, and the table re-sorts.
        g.addScore(g, "again", 450, 1);
        assertArrayEquals(new int[]{450, 400, 400, 350, 300}, g.scores);
        assertArrayEquals(new String[]{"again", "n1", "tie", "new", "n2"}, g.names);
    }
}
