/*
 * An Actor for a fired or dropped object. The constructor registers it in the screen's sprites, in
 * map.projectiles and as map.lastHit. move integrates velocity with gravity until it stops, and
 * findCollision tests a movement segment against towers and then nodes. The sign of lifetime
 * decides the reaction: negative explodes on contact, zero explodes on the first bounce, and
 * positive bounces and explodes by timer in tick. explode shows a particle, pushes actors, damages
 * nodes with linear falloff and can split into fragments.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Projectile implements Actor {

    // =========================================================================
    // Fields
    // =========================================================================

    public boolean dead;
    private final BattleScreen level;
    private int x;
    private int y;
    private int vx;
    private int vy;
    private int radius;
    /**
     * Damage lost per unit of Manhattan distance beyond radius.
     */
    private int falloff;
    /**
     * Milliseconds until tick explodes it when positive; zero and negative select the bounce and
     * contact rules in onBounce and onHit.
     */
    private int lifetime;
    private int damage;
    private int spread;
    private int age;
    public TimingLoop animation;
    private boolean stopped;
    /**
     * Number of fragments spawned on explosion; values of 1 or less spawn none.
     */
    private int count;
    /**
     * Enemy that onBounce moves to this projectile's resting point.
     */
    private Enemy target;
    private final int splashType;
    private final int splashSize;
    private final int splashFrame;
    private final int splashKind;

    // =========================================================================
    // Constructor
    // =========================================================================

    public Projectile(int x, int y, int vx, int vy, int radius, int falloff,
                      int lifetime, int damage, int spread, TimingLoop animation,
                      int count, BattleScreen level, boolean stopped,
                      int splashType, int splashSize, int splashFrame, int splashKind,
                      LevelMap map) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.radius = radius;
        this.falloff = falloff;
        this.age = 0;
        this.lifetime = lifetime;
        this.damage = damage;
        this.spread = spread;
        this.count = count;
        this.splashType = splashType;
        this.splashSize = splashSize;
        this.splashFrame = splashFrame;
        this.splashKind = splashKind;
        this.stopped = stopped;
        this.dead = false;
        this.target = null;
        this.animation = animation;
        this.level = level;
        // Every projectile registers itself here, so callers must not add it again.
        map.lastHit = this;
        level.sprites.addElement(this);
        map.projectiles.addElement(this);
    }

    // =========================================================================
    // Targeting
    // =========================================================================

    public void setTarget(Enemy target) {
        this.target = target;
    }

    public void explode() {
        level.level.particles.addElement(
                new Particle(x, y, splashType));
        level.game.startPlayback();
        // Removed before damage is dealt; this sets dead, and LevelMap.update then drops it from
        // projectiles.
        remove();
        level.repelActors(x, y, radius, damage, falloff, spread);

        for (int i = 0; i < level.level.nodes.length; i++) {
            int dx = x - level.level.nodes[i].getX();
            int dz = y - level.level.nodes[i].getY();
            // Manhattan distance. For example, with radius 20, damage 40 and falloff 1, a node at
            // dx 15, dz 10 (distance 25) takes 35, and one at distance 60 would get a negative
            // value and is skipped.
            int dist = Math.abs(dx) + Math.abs(dz);
            int dmg;
            if (dist <= radius) {
                dmg = damage;
            } else {
                dmg = damage - (dist - radius) * falloff;
            }
            if (dmg > 0) {
                level.level.nodes[i].damage(dmg, splashSize, splashFrame, splashKind);
            }
        }

        // For count 4, i from 0 to 3 gives spawnX 0, 2, 5, 7 and spawnY 0, 1, 2, 3. The fragments
        // start at x offsets -7, -4, 0, 3 with vx -2, -1, 0, 1 and vy -5. Each has half damage,
        // lifetime 2 and count 1, so they never split further. They share one animation timer.
        if (count > 1) {
            TimingLoop animTimer = new TimingLoop();
            animTimer.start(15, new long[]{2L});

            for (int i = 0; i < count; i++) {
                int spawnX = 10 * i / count;
                int spawnY = 4 * i / count;
                new Projectile(x + spawnX - 5 + (spawnY - 2), y - 5,
                        spawnY - 2, -5, 20, 1, 2, damage >> 1, 5,
                        animTimer, 1, level, false, splashType,
                        splashSize, splashFrame, splashKind, level.level);
            }
        }
    }

    // =========================================================================
    // Rendering
    // =========================================================================

    public final void paint(int offsetX, int offsetY, Graphics graphics, Image image) {
        int drawX = x - 10;
        int drawY = y - 20;
        graphics.setClip(drawX + offsetX, drawY + offsetY, 20, 20);
        // The image is a strip of 20-pixel frames. It is shifted left by frame times 20 so the
        // clip shows one frame, centred on x with its bottom at y.
        graphics.drawImage(image, drawX + offsetX - animation.currentPosition() * 20,
                drawY + offsetY, Graphics.LEFT | Graphics.TOP);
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

    public final void setY(int y) {
        this.y = y;
    }

    // =========================================================================
    // Movement
    // =========================================================================

    public final int getVx() {
        return vx;
    }

    /**
     * Any new velocity wakes a stopped projectile.
     */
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

    // =========================================================================
    // Update
    // =========================================================================

    public final void tick(long deltaMs) {
        // Tested before age grows, so the explosion happens on the tick after age reaches
        // lifetime.
        if (lifetime > 0 && age >= lifetime) {
            explode();
        }
        age = (int) (age + deltaMs);
    }

    public final void move(long deltaMs) {
        if (!stopped) {
            // Position grows by velocity times deltaMs, and vy then gains 2 per millisecond; 50 ms
            // adds 100 to vy.
            x = (int) (x + vx * deltaMs);
            y = (int) (y + vy * deltaMs);
            if (animation != null) {
                animation.advance(deltaMs);
            }
            vy = (int) (vy + 2L * deltaMs);
        }
    }

    // =========================================================================
    // Collision
    // =========================================================================

    public final Actor findCollision(int prevX, int prevY, int curX, int curY, int[] point) {
        for (int i = level.level.towers.length - 1; i >= 0; i--) {
            Tower tower = level.level.towers[i];
            if (tower.hitTest(prevX, prevY, curX, curY, point) &&
                    (prevX != point[0] || prevY != point[1])) {
                return tower;
            }
        }
        for (int i = level.level.nodes.length - 1; i >= 0; i--) {
            Enemy enemy = level.level.nodes[i];
            // Nodes are tested at a point 10 above their position; a segment passing within 15 of
            // it counts as a hit, and the contact point is snapped there.
            int dist = GameScreen.distanceToSegment(prevX, prevY, curX, curY,
                    enemy.getX(), enemy.getY() - 10);
            if (dist < 15) {
                point[0] = enemy.getX();
                point[1] = enemy.getY() - 10;
                return enemy;
            }
        }
        return null;
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    public final void remove() {
        dead = true;
        level.sprites.removeElement(this);
    }

    // =========================================================================
    // Collision callbacks
    // =========================================================================

    public final void onHit(Actor other, int moveX, int moveY) {
        // Only contact projectiles (negative lifetime) explode on a hit, and never against
        // themselves.
        if (lifetime < 0 && other != this) {
            explode();
        }
    }

    public final void onBounce(Actor other, int moveX, int moveY) {
        // Otherwise a moving projectile keeps its contact point and reverses at a quarter speed;
        // for example, vx 9, vy 13 becomes -2, -3. A rebound of exactly -1 upward is zeroed, and
        // when both parts reach 0 it stops.
        if (lifetime == 0 || (lifetime < 0 && !(other instanceof Tower))) {
            explode();
        } else if (!stopped) {
            x = moveX;
            y = moveY;
            vx = -vx / 4;
            vy = -vy / 4;
            if (vy == -1) vy = 0;
            if (vx == 0 && vy == 0) stopped = true;
        }
        // The target follows even when this projectile exploded or was already stopped.
        if (target != null) {
            target.moveTo(x, y, radius);
        }
    }

    /**
     * True only for contact projectiles that have come to rest.
     */
    public boolean isStopped() {
        return stopped && lifetime < 0;
    }
}
