import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit of the battle, the player's (LevelMap.startNode) or the computer's. Keys and Pathfinder
 * drive it through the same calls. Its motion state machine runs on LevelMap.buildRoutes' table:
 * inputs 0 walk, 1 jump, 2 start turn, 3 charge, 4 fall, 5 fire, 6 fire and keep moving, 7 land,
 * 8 stop walking, 9 end turn, 10 aim at a target, 11 die; states 0 idle, 1 jump, 2 walk, 3 fall,
 * 4 turn, 5 charge, 6 fired, 7-9 moving after a shot, 10 targeting, 11 dead. The state picks the
 * sprite frame.
 */
public final class Enemy implements Actor {
    private static final int[] COLOURS = {0xFFFFFF, 0xFF5050, 0x50A0FF, 0xFFFF50};

    public final int imageIndex;
    public final int fullHealth;
    public final int[] slots;
    public final Cell[] items;
    public int savedSlot;
    /** The charged power of the next shot. */
    public int charge;
    /** Money, carried to the next level's shop. */
    public int money;
    /** Points, entered in the high-score table. */
    public int points;
    /** Turns taken towards the next strike. */
    public int timer;
    /** 0 until the unit has acted this turn. */
    public int phase;
    /** The targeting cursor and its speed. */
    public int posX;
    public int posY;
    public int moveX;
    public int moveY;
    /** Aim above the horizontal in degrees, -90 to 90, on the side the unit faces. */
    public int elevation = 45;
    public int dir = 1;
    public final int power;

    private final LevelMap map;
    private final StateMachine motion;
    private final int colour;
    private BattleScreen screen;
    private int x;
    private int y;
    private int vx;
    private int vy;
    private int health;
    private boolean airborne;
    private boolean removed;
    private int walkDx;
    private int aimSpeed;

    public Enemy(int x, int y, int imageIndex, int fullHealth, int power, int[] ammo, int colour,
                 LevelMap map, Cell[] items, int[][] routes) {
        this.x = x;
        this.y = y;
        this.imageIndex = imageIndex;
        this.fullHealth = fullHealth;
        this.health = fullHealth;
        this.power = power;
        this.slots = ammo;
        this.colour = colour;
        this.map = map;
        this.items = items;
        this.motion = new StateMachine(routes, null);
    }

    // =========================================================================
    // Turn
    // =========================================================================

    public final void activate() {
        phase = 0;
        charge = 0;
        walkDx = 0;
        aimSpeed = 0;
        motion.setState(9);
        motion.setState(2);
        if (++timer >= 6) {
            timer = 0;
            for (int i = 0; i < slots.length; i++) {
                if (items[i].type == -3) {
                    slots[i]++;
                }
            }
        }
    }

    /** Moving is allowed before acting, and after a shot that lets the unit keep moving. */
    private boolean canMove() {
        return phase == 0 || motion.state == 7;
    }

    public final void shiftX(int dx) {
        if (!canMove()) {
            return;
        }
        motion.setState(0);
        if (motion.state == 2 || motion.state == 8) {
            dir = dx > 0 ? 1 : -1;
            walkDx = dx;
        }
    }

    public final void endShiftX() {
        walkDx = 0;
        motion.setState(8);
    }

    public final void shiftY(int da) {
        aimSpeed = da;
    }

    public final void release() {
        aimSpeed = 0;
    }

    /** Jumps toward side (-1 or 1). */
    public final void jump(int side) {
        if (!canMove() || airborne) {
            return;
        }
        motion.setState(1);
        if (motion.state == 1 || motion.state == 9) {
            dir = side;
            walkDx = 0;
            airborne = true;
            vx = 3 * side;
            vy = -12;
        }
    }

    public final void selectItem(int slot) {
        savedSlot = slot;
    }

    /** Starts charging the selected item from the given power, when it has ammo. */
    public final void boost(int start) {
        if (phase != 0 || slots[savedSlot] <= 0) {
            return;
        }
        motion.setState(3);
        if (motion.state == 5) {
            charge = start;
        }
    }

    /** Uses the selected item with the charged power. */
    public final void attack(StateMachine screenMode, int screenWidth, int cameraX, BattleScreen screen) {
        if (motion.state != 5) {
            return;
        }
        this.screen = screen;
        Cell item = items[savedSlot];
        slots[savedSlot]--;
        if (item.type == -3 || item.type == -2 && item.kind == 0) {
            // A strike or the teleport tool: the screen's targeting state 3 moves the cursor, and
            // the unit has acted once stop drops it.
            motion.setState(10);
            screenMode.setState(2);
            posX = cameraX + (screenWidth >> 1);
            posY = y - 20;
            moveX = 0;
            moveY = 0;
            return;
        }
        phase = 1;
        if (item.lifetime < 0) {
            // A mine is laid behind the unit, which keeps moving.
            motion.setState(6);
            shoot(item, x - dir * 12, y, 0, 0, true);
        } else {
            motion.setState(5);
            int[] start = launch(elevation, charge);
            Projectile shot = shoot(item, start[0], start[1], start[2], start[3], false);
            if (item.type == -2) {
                shot.setTarget(this);
            }
        }
    }

    /** Ends targeting: a strike falls at the cursor, the teleport tool moves the unit there. */
    public final void stop() {
        Cell item = items[savedSlot];
        phase = 1;
        moveX = 0;
        moveY = 0;
        if (item.type == -3) {
            shoot(item, posX, 0, 0, 2, false);
        } else {
            moveTo(posX, posY, 0);
        }
        motion.setState(1);
        if (!airborne) {
            motion.setState(7);
        }
    }

    /** Skips the turn. */
    public final void skipTurn() {
        phase = 1;
        charge = 0;
        walkDx = 0;
        motion.setState(9);
    }

    /** Where a shot at this elevation and power starts, and its velocity: {x, y, vx, vy}. */
    public final int[] launch(int elevation, int power) {
        int angle = (elevation + 360) % 360;
        int sin = GameScreen.sine[angle];
        int cos = GameScreen.cosine[angle];
        return new int[]{x + dir * cos * 18 / 1024, y - 10 - sin * 18 / 1024,
                dir * power * cos / 1024, -power * sin / 1024};
    }

    private Projectile shoot(Cell item, int sx, int sy, int svx, int svy, boolean laid) {
        TimingLoop animation = new TimingLoop();
        animation.start(item.frameCount, new long[]{1L});
        return new Projectile(sx, sy, svx, svy, item.radius, item.damage / (item.range - item.radius),
                item.lifetime, item.damage, 5, animation, item.fragmentCount, screen, laid,
                item.splashType, item.splashSize, item.splashFrame, item.splashKind, map);
    }

    /** Puts the unit down where a shot carrying it landed; it falls from radius above. */
    public final void moveTo(int px, int py, int radius) {
        x = px;
        y = py - radius;
        vx = 0;
        vy = 0;
        airborne = true;
        walkDx = 0;
        motion.setState(4);
    }

    public final void damage(int amount, int splashSize, int splashFrame, int splashKind) {
        if (health <= 0) {
            return;
        }
        health -= amount;
        if (health <= 0) {
            health = 0;
            motion.setState(11);
        }
    }

    // =========================================================================
    // State
    // =========================================================================

    public final int getHealth() {
        return health;
    }

    public final boolean isReady() {
        return health > 0 && !removed && !airborne;
    }

    public final boolean hasActed() {
        return phase != 0;
    }

    public final boolean isDefeated() {
        return health <= 0 || removed;
    }

    /** Whether a tower lies right under the feet at px. */
    public final boolean hasGround(int px) {
        return map.towerOnPath(px, y, px, y + 1, new int[2]) != null;
    }

    // =========================================================================
    // Update and paint
    // =========================================================================

    public final void update(long deltaMs) {
        if (removed) {
            return;
        }
        if (!airborne && !hasGround(x)) {
            airborne = true;
            walkDx = 0;
            motion.setState(4);
        }
        if (map.currentNode != this && !airborne) {
            motion.setState(9);
        }
        if (motion.state == 5 && charge < power) {
            charge++;
        } else if (motion.state == 10) {
            posX = Math.max(0, Math.min(map.width, posX + moveX));
            posY = Math.max(0, Math.min(map.height, posY + moveY));
        }
        elevation = Math.max(-90, Math.min(90, elevation + aimSpeed));
    }

    public final void paint(int offsetX, int offsetY, int clipW, int clipH, Graphics g, Image sprite,
                            Image shots, Image[] images) {
        if (removed) {
            return;
        }
        int size = sprite.getHeight();
        int frame = motion.state % Math.max(1, sprite.getWidth() / size);
        int left = x - (size >> 1) + offsetX;
        int top = y - size + offsetY;
        g.setClip(left, top, size, size);
        g.drawImage(sprite, left - frame * size, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, clipW, clipH);
        g.setColor(COLOURS[colour & 3]);
        g.drawString(Integer.toString(health), x + offsetX, top - g.getFont().getHeight(),
                Graphics.TOP | Graphics.HCENTER);
        if (map.currentNode == this && phase == 0 && isReady()) {
            int[] aim = launch(elevation, 24);
            Cell item = items[savedSlot];
            if (item.count > 0 && images[28 + item.count - 1] != null) {
                g.drawImage(images[28 + item.count - 1], aim[0] + offsetX, aim[1] + offsetY,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.fillRect(aim[0] + offsetX - 1, aim[1] + offsetY - 1, 3, 3);
            }
        }
        if (motion.state == 10) {
            g.setColor(0xFF0000);
            g.drawLine(posX - 6 + offsetX, posY + offsetY, posX + 6 + offsetX, posY + offsetY);
            g.drawLine(posX + offsetX, posY - 6 + offsetY, posX + offsetX, posY + 6 + offsetY);
        }
    }

    // =========================================================================
    // Actor
    // =========================================================================

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setVx(int vx) {
        this.vx = vx;
        airborne = true;
        walkDx = 0;
    }

    public final void setVy(int vy) {
        this.vy = vy;
        airborne = true;
        walkDx = 0;
    }

    public final void move(long deltaMs) {
        if (airborne) {
            x = (int) (x + vx * deltaMs);
            y = (int) (y + vy * deltaMs);
            vy = (int) (vy + 2L * deltaMs);
        } else {
            x = (int) (x + walkDx / 3 * deltaMs);
        }
        x = Math.max(7, Math.min(map.width - 7, x));
    }

    /** Towers stop the unit; a laid mine on its path goes off. */
    public final Actor findCollision(int prevX, int prevY, int curX, int curY, int[] point) {
        Tower tower = map.towerOnPath(prevX, prevY, curX, curY, point);
        if (tower != null) {
            return tower;
        }
        for (int i = map.projectiles.size() - 1; i >= 0; i--) {
            Projectile mine = (Projectile) map.projectiles.elementAt(i);
            if (mine.isStopped()
                    && GameScreen.distanceToSegment(prevX, prevY, curX, curY, mine.getX(), mine.getY()) < 8) {
                point[0] = curX;
                point[1] = curY;
                return mine;
            }
        }
        return null;
    }

    /** Landing on a tower ends a fall or a jump; a side or ceiling stops the unit's sideways move. */
    public final void onBounce(Actor other, int px, int py) {
        if (!(other instanceof Tower)) {
            return;
        }
        x = px;
        y = py;
        if (!airborne) {
            return;
        }
        if (vy >= 0 && hasGround(px)) {
            airborne = false;
            vx = 0;
            vy = 0;
            motion.setState(7);
            if (motion.state == 0 && map.currentNode == this && phase == 0) {
                motion.setState(2);
            }
        } else {
            vx = 0;
            if (vy < 0) {
                vy = 0;
            }
        }
    }

    /** A blast (other null) knocks the unit off its feet. */
    public final void onHit(Actor other, int px, int py) {
        if (other == null) {
            motion.setState(4);
        }
    }

    public final boolean isStopped() {
        return removed || !airborne && walkDx == 0;
    }

    /** Fallen off the level. */
    public final void remove() {
        removed = true;
        health = 0;
    }
}
