/*
 * Follows start-up from the tile reveal through the splash and the loading bars to the main menu,
 * then checks menu arrows, the About box, and that Exit saves the settings and stops the game
 * thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void startRevealsTheSplashThenLoadsTheMenu() throws Exception {
        Phone p = new Phone();
        assertTrue(p.scene() instanceof TileRevealScreen);
        SplashScreen splash = p.until(SplashScreen.class, 100);
        // Image 51 is as wide as the 176-pixel screen that Phone draws into.
        assertEquals(176, splash.images[51].getWidth());
        p.key(Phone.FIRE);
        LoadingBars bars = p.until(LoadingBars.class, 1);
        p.frames(12);
        assertEquals("Loading", bars.strings[0]);
        ItemMenuScreen menu = p.until(ItemMenuScreen.class, 200);
        assertNotNull(menu.images[6]);
        assertEquals("[Play, Sound: on, High scores, About, Exit]", menu.labels.toString());
    }

    @Test
    public void arrowsCycleTheEntriesAndAboutOpensTheMessageBox() throws Exception {
        Phone p = new Phone();
        ItemMenuScreen menu = p.menu();
        // Arrows wrap: LEFT from Play reaches Exit, and two RIGHTs from there reach the sound
        // entry.
        p.key(Phone.LEFT);
        assertEquals("Exit", menu.labels.elementAt(menu.cursor));
        p.key(Phone.RIGHT);
        p.key(Phone.RIGHT);
        assertEquals("Sound: on", menu.labels.elementAt(menu.cursor));
        menu.cursor = 3;
        p.key(Phone.FIRE);
        MessageBox about = p.until(MessageBox.class, 1);
        p.frames(1);
        assertEquals("About", about.strings[0]);
        // The box reads one key event an update: the press, then the release.
        p.key(Phone.FIRE);
        p.frames(1);
        assertSame(menu, p.scene());
    }

    @Test
    public void exitSavesTheSettingsAndStopsTheGameThread() throws Exception {
        Phone p = new Phone();
        ItemMenuScreen menu = p.menu();
        // Phone stops the game loop at start, so the loop is turned back on to see Exit turn it
        // off.
        p.game.running = true;
        p.game.nextId = 7;
        p.key(Phone.LEFT);
        p.key(Phone.FIRE);
        assertFalse(p.game.running);
        DataInputStream saved = p.game.loadRecord("all");
        saved.readBoolean();
        // The record holds the sound flag first, then the id counter.
        assertEquals(7, saved.readInt());
    }
}
