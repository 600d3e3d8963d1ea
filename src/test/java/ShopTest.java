/*
 * Checks the shop that opens before each battle: the tutorial pages a new team sees at level 0,
 * cursor movement over the item grid, buying and its limits, starting the battle with what was
 * bought, and the item list that GameScreen loads. Private shop fields are read and set through
 * Phone by reflection. This lets a test put the shop straight into a state, such as low gold or a
 * capped stat, before it presses a key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    /**
     * Reads a private int field of the shop, stored as an Integer.
     */
    private static int field(LevelScreen shop, String name) throws Exception {
        return ((Integer) Phone.get(shop, name)).intValue();
    }

    /**
     * Joins the three fields that tell which tutorial page is showing, as "buyMode showDetails
     * iconIndex".
     */
    private static String page(LevelScreen shop) throws Exception {
        return Phone.get(shop, "buyMode") + " " + Phone.get(shop, "showDetails") + " " + Phone.get(shop, "iconIndex");
    }

    @Test
    public void aNewTeamSeesTheTutorialPagesInOrderThenTheFirstBattle() throws Exception {
        Phone p = new Phone();
        LevelScreen tutorial = p.shop(0);
        // At level 0 the shop opens on the tutorial. Each FIRE steps to the next of four pages,
        // and the fourth FIRE starts the first battle.
        assertEquals("false false 31", page(tutorial));
        p.key(Phone.FIRE);
        assertSame(tutorial, p.until(LevelScreen.class, 100));
        assertEquals("true false 31", page(tutorial));
        p.key(Phone.FIRE);
        p.until(LevelScreen.class, 100);
        assertEquals("false true 31", page(tutorial));
        p.key(Phone.FIRE);
        p.until(LevelScreen.class, 100);
        assertEquals("true true 32", page(tutorial));
        p.key(Phone.FIRE);
        BattleScreen battle = p.until(BattleScreen.class, 200);
        assertEquals(0, ((Level) Phone.get(battle, "progress")).type);
    }

    @Test
    public void theShopGridWrapsAndMovesByFive() throws Exception {
        Phone p = new Phone();
        LevelScreen shop = p.shop(1);
        // There are six items plus a last cell, so indices run from 0 to 6, and LEFT from 0 wraps
        // to 6.
        assertEquals(6, field(shop, "itemCount"));
        assertEquals(400, field(shop, "money"));
        p.key(Phone.LEFT);
        assertEquals(6, field(shop, "selected"));
        p.key(Phone.RIGHT);
        assertEquals(0, field(shop, "selected"));
        // DOWN and UP move by five, and UP from 0 wraps to 5.
        p.key(Phone.DOWN);
        assertEquals(5, field(shop, "selected"));
        p.key(Phone.UP);
        assertEquals(0, field(shop, "selected"));
        p.key(Phone.UP);
        assertEquals(5, field(shop, "selected"));
    }

    @Test
    public void buyingSpendsGoldOnAmmoPowerAndHealth() throws Exception {
        Phone p = new Phone();
        LevelScreen shop = p.shop(1);
        // Item 0 costs 10 gold and adds one unit to the first ammo slot: gold goes from 400 to
        // 390, ammo from 10 to 11.
        p.key(Phone.FIRE);
        assertEquals(390, field(shop, "money"));
        assertEquals(11, ((int[]) Phone.get(shop, "ammo"))[0]);
        Phone.set(shop, "selected", Integer.valueOf(4));
        // Item 4 costs 50 and adds 5 power; item 5, one RIGHT further, costs 40 and adds 25
        // health.
        p.key(Phone.FIRE);
        assertEquals(340, field(shop, "money"));
        assertEquals(35, field(shop, "power"));
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        assertEquals(300, field(shop, "money"));
        assertEquals(175, field(shop, "health"));
    }

    @Test
    public void aPurchaseIsRefusedShortOfGoldOrAtItsCap() throws Exception {
        Phone p = new Phone();
        LevelScreen shop = p.shop(1);
        // Nine gold is one short of the 10 that the first item costs.
        Phone.set(shop, "money", Integer.valueOf(9));
        p.key(Phone.FIRE);
        assertEquals(10, ((int[]) Phone.get(shop, "ammo"))[0]);
        Phone.set(shop, "money", Integer.valueOf(1000));
        ((int[]) Phone.get(shop, "ammo"))[0] = 30;
        // 30 is the maxCount the loader gives the first item, so this buy is refused even with
        // 1000 gold.
        p.key(Phone.FIRE);
        // 50 power and 300 health are likewise at their caps, so none of the three buys spends any
        // gold.
        Phone.set(shop, "power", Integer.valueOf(50));
        Phone.set(shop, "selected", Integer.valueOf(4));
        p.key(Phone.FIRE);
        Phone.set(shop, "health", Integer.valueOf(300));
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        assertEquals(1000, field(shop, "money"));
        assertEquals(30, ((int[]) Phone.get(shop, "ammo"))[0]);
        assertEquals(50, field(shop, "power"));
        assertEquals(300, field(shop, "health"));
    }

    @Test
    public void poundOrFiveOnTheLastCellStartsTheBattleWithWhatWasBought() throws Exception {
        Phone p = new Phone();
        LevelScreen shop = p.shop(1);
        p.key(Phone.FIRE);
        Phone.set(shop, "selected", Integer.valueOf(4));
        p.key(Phone.FIRE);
        // Two RIGHTs from item 4 reach the last cell, index 6, where FIRE starts the battle.
        p.key(Phone.RIGHT);
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        BattleScreen battle = p.until(BattleScreen.class, 300);
        Enemy me = battle.level.startNode;
        // The player's unit carries the bought ammo and power, the unchanged 150 health, and the
        // 340 gold left over.
        assertEquals(11, me.slots[0]);
        assertEquals(35, me.power);
        assertEquals(150, me.fullHealth);
        assertEquals(340, me.money);

        p = new Phone();
        p.shop(1);
        // POUND starts the battle from the current cell without buying anything.
        p.key(Phone.POUND);
        assertTrue(p.until(BattleScreen.class, 300) instanceof BattleScreen);
    }

    /**
     * The replacement "10" contains the searched "1". The timeout fails the test instead of
     * hanging if the search keeps finding text it has just inserted.
     */
    @Test(timeout = 10000)
    public void theShopTextTakesAReplacementThatHoldsTheSearchedText() throws Exception {
        assertEquals("10 of 10", new Phone().game.replaceAll("1 of 1", "1", "10"));
    }

    @Test
    public void theItemLoaderTypesEachGroup() throws Exception {
        Phone p = new Phone();
        Cell[] items = p.game.loadMenuItems();
        // A second call returns the same array, so the items are loaded only once.
        assertSame(items, p.game.loadMenuItems());
        int[] types = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            types[i] = items[i].type;
        }
        // Each group of entries gets its own type code, and the asserts after this line read one
        // field from each kind.
        assertArrayEquals(new int[]{-1, -1, -1, -1, -3, -2, -2, 0, 1}, types);
        assertEquals(45, items[1].lifetime);
        assertEquals(4, items[2].fragmentCount);
        assertEquals(-1, items[3].lifetime);
        assertEquals(30, items[0].maxCount);
        assertEquals(12, items[0].radius);
        assertEquals(1, items[6].kind);
        assertEquals(5, items[7].amount);
        assertEquals("Armour", items[8].label);
        assertFalse(items[8].description.length() == 0);
    }
}
