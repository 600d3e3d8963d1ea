/*
 * Plays battles turn by turn: the computer unit's move, skipping dead units, score bonuses, the
 * strike slot's refill, and where defeat and victory lead. Phone.battle brings a new team into a
 * battle, and playerTurn steps frames until the player may act with the world at rest. Tests empty
 * the enemies' first slots when only the player's scoring matters. They treat mode 4 of the
 * battle's state machine as the point where a result message shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

public class TurnsTest {
    /**
     * Reads the battle's private message list; the tests check its first element.
     */
    private static Vector messages(BattleScreen battle) throws Exception {
        return (Vector) Phone.get(battle, "messages");
    }

    /**
     * Selects the strike item in slot 4 and holds the arrow toward the target until the player's
     * posX is within 2 of it. It then fires and waits up to 100 frames for mode 4.
     */
    private static void strikeAt(Phone p, BattleScreen battle, Enemy target) throws Exception {
        Enemy me = battle.level.startNode;
        p.select(battle, 4);
        p.key(Phone.FIRE);
        p.game.keyPressed(me.posX < target.getX() ? Phone.RIGHT : Phone.LEFT);
        while (Math.abs(me.posX - target.getX()) > 2) {
            p.frames(1);
        }
        // Releasing both arrows covers whichever one was held.
        p.game.keyReleased(Phone.RIGHT);
        p.game.keyReleased(Phone.LEFT);
        p.key(Phone.FIRE);
        for (int i = 0; i < 100 && Phone.mode(battle) != 4; i++) {
            p.frames(1);
        }
    }

    @Test
    public void theComputerUnitWalksAimsAndFiresAtThePlayerThenTheTurnReturns() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        Enemy enemy = battle.level.nodes[1];
        // Slot 7 hands the turn on without firing, so on the next frame the computer unit is
        // current.
        p.select(battle, 7);
        p.frames(1);
        assertSame(enemy, battle.level.currentNode);
        p.frames(5);
        assertTrue("it walks toward the player", enemy.getX() < 200);
        // phase leaves 0 once the unit has fired.
        for (int i = 0; i < 100 && enemy.phase == 0; i++) {
            p.frames(1);
        }
        // After the shot its first slot holds 2, and its elevation has moved off 45 while aiming.
        assertEquals(2, enemy.slots[0]);
        assertTrue(enemy.elevation != 45);
        p.playerTurn(battle, 600);
        assertSame(me, battle.level.currentNode);
        // The shot costs the player 35 of its 150 health.
        assertEquals("its shot found the player", 150 - 35, me.getHealth());
    }

    @Test
    public void deadUnitsAreSkipped() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle(1);
        // 100 damage kills unit 1, so when the player passes, unit 2 takes the turn.
        battle.level.nodes[1].damage(100, 0, 0, 0);
        p.select(battle, 7);
        p.frames(1);
        assertSame(battle.level.nodes[2], battle.level.currentNode);
    }

    @Test
    public void comboAndDamageBonusesScoreOnThePlayersTurn() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle(1);
        Enemy me = battle.level.startNode;
        battle.level.nodes[1].slots[0] = 0;
        battle.level.nodes[2].slots[0] = 0;
        p.select(battle, 7);
        p.playerTurn(battle, 600);
        // A projectile exploding at this spot scores "Double hit! +20" and switches to mode 4;
        // FIRE then returns to mode 0.
        new Projectile(215, 140, 0, 0, 100, 1, 0, 35, 5, null, 1, battle, false, 0, 0, 0, 0, battle.level).explode();
        p.frames(1);
        assertEquals("Double hit! +20", messages(battle).firstElement());
        assertEquals(4, Phone.mode(battle));
        p.key(Phone.FIRE);
        assertEquals(0, Phone.mode(battle));
        p.frames(20);
        // On the next pass "Good shot! +20" is added, so points reach 40 and money 400 + 40.
        p.select(battle, 7);
        p.frames(2);
        assertEquals("Good shot! +20", messages(battle).firstElement());
        assertEquals(40, me.points);
        assertEquals(400 + 40, me.money);
    }

    @Test
    public void everySixPlayerTurnsEachStrikeSlotGainsOne() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        battle.level.nodes[1].slots[0] = 0;
        // Each pass back to the player counts one turn in timer.
        for (int turn = 1; turn <= 5; turn++) {
            p.select(battle, 7);
            p.playerTurn(battle, 600);
            assertEquals(turn, me.timer);
        }
        assertEquals(0, me.slots[4]);
        // The sixth turn adds one to slot 4 and resets timer to 0.
        p.select(battle, 7);
        p.playerTurn(battle, 600);
        assertEquals(1, me.slots[4]);
        assertEquals(0, me.timer);
    }

    @Test
    public void theDefeatedPlayerRetriesTheLevelFromItsShop() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        // Holding LEFT from the start leads to defeat within 100 frames.
        p.game.keyPressed(Phone.LEFT);
        for (int i = 0; i < 100 && Phone.mode(battle) != 4; i++) {
            p.frames(1);
        }
        assertEquals("Defeat!", messages(battle).firstElement());
        p.game.keyReleased(Phone.LEFT);
        p.frames(1);
        // Defeat returns to the same team's shop, and the team's level stays 0.
        LevelScreen retry = p.until(LevelScreen.class, 200);
        assertSame(p.game.configs[0], Phone.get(retry, "level"));
        assertEquals(0, p.game.configs[0].type);
    }

    @Test
    public void victoryRecordsThePointsAndOpensTheNextLevelsShop() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        // One strike item is given, enough to finish the first battle's enemy; the kill is worth
        // 50 points.
        battle.level.startNode.slots[4] = 1;
        strikeAt(p, battle, battle.level.nodes[1]);
        assertEquals("Victory!", messages(battle).firstElement());
        assertEquals(50, battle.level.startNode.points);
        // FIRE on the victory message records the team's 50 points in the score table, moves the
        // team to level 1 and adds the points to its 400 gold.
        p.key(Phone.FIRE);
        assertEquals("A", p.game.names[0]);
        assertEquals(50, p.game.scores[0]);
        LevelScreen shop = p.until(LevelScreen.class, 200);
        assertEquals(1, p.game.configs[0].type);
        assertEquals(450, ((Integer) Phone.get(shop, "money")).intValue());
        DataInputStream saved = p.game.loadRecord("all");
        saved.readBoolean();
        saved.readInt();
        // Skips the five score rows, each a name and two ints, so that the first saved team is
        // read next.
        for (int i = 0; i < 5; i++) {
            saved.readUTF();
            saved.readInt();
            saved.readInt();
        }
        assertEquals(1, new Level(saved, "", 0).type);
    }

    @Test
    public void winningTheLastLevelShowsTheSplash() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle(2);
        for (int i = 1; i < battle.level.nodes.length; i++) {
            // Killing every enemy wins level 2, the last level, so the game goes to the splash
            // instead of a shop.
            battle.level.nodes[i].damage(100, 0, 0, 0);
        }
        p.frames(2);
        assertEquals("Victory!", messages(battle).firstElement());
        p.key(Phone.FIRE);
        assertNotSame(battle, p.scene());
        assertTrue(p.until(SplashScreen.class, 200) instanceof SplashScreen);
    }
}
