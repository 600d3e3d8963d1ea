import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, a fresh one with an empty memory
 * record store for each test. The game thread is stopped so that the test steps the frames: each
 * one is a 33 ms update and a draw.
 */
final class Phone {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, STAR = 42, POUND = 35, BACK = -8;

    final GameMIDlet midlet;
    final GameScreen game;
    final Image screen;

    Phone() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        // The memory store outlives an emulator in this JVM: each test starts with none.
        MIDletBridge.getRecordStoreManager().deleteStores();
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        game = (GameScreen) Display.getDisplay(midlet).getCurrent();
        game.running = false;
        Thread.sleep(100);
        screen = Image.createImage(176, 220);
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    Scene scene() throws Exception {
        return (Scene) get(game, "scene");
    }

    void frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            game.paint(g);
        }
    }

    /** Presses and releases a key, then lets a frame read it. */
    void key(int code) {
        game.keyPressed(code);
        game.keyReleased(code);
        frames(1);
    }

    /** Holds a key down for n frames, then releases it. */
    void hold(int code, int n) {
        game.keyPressed(code);
        frames(n);
        game.keyReleased(code);
        frames(1);
    }

    /** Steps frames until the scene is of the given class, at most n frames. */
    <T> T until(Class<T> type, int n) throws Exception {
        for (int i = 0; i < n && !type.isInstance(scene()); i++) {
            frames(1);
        }
        return type.cast(scene());
    }

    ItemMenuScreen menu() throws Exception {
        until(SplashScreen.class, 200);
        key(FIRE);
        ItemMenuScreen menu = until(ItemMenuScreen.class, 200);
        frames(2);
        return menu;
    }

    /** Play, then a team named "A" in the first slot; the slot list shows again. */
    ItemMenuScreen newTeam() throws Exception {
        ItemMenuScreen menu = menu();
        key(FIRE);
        key(FIRE);
        key(UP);
        key(FIRE);
        return until(ItemMenuScreen.class, 5);
    }

    /** Start on the first slot, with the team at the given level. */
    LevelScreen shop(int level) throws Exception {
        newTeam();
        game.configs[0].type = level;
        key(FIRE);
        key(FIRE);
        LevelScreen shop = until(LevelScreen.class, 200);
        frames(2);
        return shop;
    }

    /** A new team through the tutorial pages into the first battle, once the units stand. */
    BattleScreen battle() throws Exception {
        shop(0);
        for (int i = 0; i < 4; i++) {
            key(FIRE);
            frames(40);
        }
        BattleScreen battle = until(BattleScreen.class, 300);
        frames(30);
        return battle;
    }

    /** A new team at a later level, from its shop straight into the battle. */
    BattleScreen battle(int level) throws Exception {
        shop(level);
        key(POUND);
        BattleScreen battle = until(BattleScreen.class, 300);
        frames(30);
        return battle;
    }

    static int mode(BattleScreen battle) throws Exception {
        return ((StateMachine) get(battle, "mode")).state;
    }

    static int motion(Enemy unit) throws Exception {
        return ((StateMachine) get(unit, "motion")).state;
    }

    /** Steps until it is the player's turn again with the world settled, at most n frames. */
    void playerTurn(BattleScreen battle, int n) throws Exception {
        Enemy me = battle.level.startNode;
        for (int i = 0; i < n && (battle.level.currentNode != me || me.phase != 0 || !battle.allFinished()); i++) {
            frames(1);
        }
    }

    /** Opens the item grid, moves right to the slot and selects it. */
    void select(BattleScreen battle, int slot) throws Exception {
        key(STAR);
        for (int i = 0; i < 10 && ((Integer) get(battle, "selectedIndex")).intValue() != slot; i++) {
            key(RIGHT);
        }
        key(FIRE);
    }
}
