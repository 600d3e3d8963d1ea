/**
 * One entry of the item data c.it, filled by GameScreen.loadMenuItems.
 */
public final class Cell {
    public String label;
    public String info;
    public String description;
    public int price;
    public boolean locked;
    public boolean owned;
    public boolean visible;
    /** -1 weapon with ammo, -3 strike, -2 tool, 0 or 1 shop upgrade of power or health. */
    public int type;
    public int count;
    public int radius;
    public int splashSize;
    public int frameCount;
    public int splashFrame;
    public int splashType;
    public int kind;
    public int level;
    public int range;
    public int speed;
    public int damage;
    public int fragmentCount;
    public int lifetime;
    public int maxCount;
    public int splashKind;
    public int amount;
}
