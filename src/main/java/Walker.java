/*
 * A unit read from the level stream as type, x and y, kept in LevelMap.units and drawn by
 * paintWorld with its feet at (x, y). As an Actor it moves by velocity with gravity once woken, is
 * clamped 7 pixels inside the map's width, and collides only with towers. A bounce reverses it at
 * a quarter speed until it stops. remove takes it off the screen's sprites and rebuilds the units
 * array without it.
 */
import java.io.DataInputStream;

public final class Walker implements Actor {

    // =========================================================================
    // Fields
    // =========================================================================

    private final BattleScreen world;
    /**
     * Box size shared by all walkers of the level, used by the getLeft, getRight and getTop
     * bounds.
     */
    private final int width;
    private final int height;

    public final int type;
    private int x;
    private int y;
    private int vx;
    private int vy;
    /**
     * True from loading; only setVx and setVy clear it, and a bounce to zero speed sets it again.
     */
    private boolean stopped;

    // =========================================================================
    // Constructor
    // =========================================================================

    public Walker(DataInputStream stream, BattleScreen world, int width, int height)
            throws Exception {
        this.world = world;
        this.width = width;
        this.height = height;
        type = stream.readByte();
        x = stream.readShort();
        y = stream.readShort();
        stopped = true;
    }

    // =========================================================================
    // Position
    // =========================================================================

    public final int getX() {
        return x;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    // =========================================================================
    // Movement
    // =========================================================================

    public final int getVx() {
        return vx;
    }

    public final void setVx(int vx) {
        this.vx = vx;
        stopped = false;
    }

    public final int getVy() {
        return vy;
    }

    public final void setVy(int vy) {
        this.vy = vy;
        stopped = false;
    }

    public final void move(long deltaMs) {
        // Position changes even while stopped, but gravity is added only when moving; loaded
        // walkers have zero velocity, so they stay put.
        x = (int) (x + vx * deltaMs);
        y = (int) (y + vy * deltaMs);
        if (!stopped) {
            vy = (int) (vy + 2L * deltaMs);
        }

        // Clamp horizontally to world bounds
        if (x + 7 > world.level.width) {
            x = world.level.width - 7;
        } else if (x - 7 < 0) {
            x = 7;
        }
    }

    // =========================================================================
    // Collision detection
    // =========================================================================

    public final Actor findCollision(int prevX, int prevY, int curX, int curY, int[] point) {
        for (int i = world.level.towers.length - 1; i >= 0; i--) {
            Tower tower = world.level.towers[i];
            // Returns the first tower hit, scanning from the highest index.
            if (tower.hitTest(prevX, prevY, curX, curY, point)) {
                return tower;
            }
        }
        return null;
    }

    // =========================================================================
    // Removal
    // =========================================================================

    public final void remove() {
        world.sprites.removeElement(this);
        // Requires this walker to be in units exactly once; the new array is one shorter and fills
        // from its end, keeping the others in order.
        Walker[] newUnits = new Walker[world.level.units.length - 1];
        int idx = newUnits.length - 1;
        for (int i = world.level.units.length - 1; i >= 0; i--) {
            if (world.level.units[i] != this) {
                newUnits[idx] = world.level.units[i];
                idx--;
            }
        }
        world.level.units = newUnits;
    }

    // =========================================================================
    // Collision callbacks
    // =========================================================================

    public final void onHit(Actor other, int moveX, int moveY) {

    }

    public final void onBounce(Actor other, int moveX, int moveY) {
        x = moveX;
        y = moveY;
        // A quarter-speed reversal as in Projectile.onBounce; vx 9, vy 13 becomes -2, -3, and an
        // upward rebound of exactly 1 is zeroed.
        vx = -vx / 4;
        vy = -vy / 4;
        if (vy == -1) vy = 0;
        if (vx == 0 && vy == 0) stopped = true;
    }

    public final boolean isStopped() {
        return stopped;
    }

    /**
     * x is the horizontal centre and y the bottom, so the box spans width centred on x and height
     * upward from y.
     */
    public final int getLeft() {
        return x - (width >> 1);
    }

    public final int getRight() {
        return x + (width >> 1);
    }

    public final int getTop() {
        return y - height;
    }

    public final int getBottom() {
        return y;
    }
}
