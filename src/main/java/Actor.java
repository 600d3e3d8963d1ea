/**
 * What moves and collides in a battle: walkers, units, projectiles and towers.
 */
public interface Actor {
    int getX();

    int getY();

    void setVx(int vx);

    void setVy(int vy);

    void move(long deltaMs);

    /** The actor hit on the move from (prevX, prevY) to (curX, curY); the contact goes in point. */
    Actor findCollision(int prevX, int prevY, int curX, int curY, int[] point);

    /** This actor ran into other at (x, y). */
    void onBounce(Actor other, int x, int y);

    /** other ran into this actor at (x, y); other is null for a blast. */
    void onHit(Actor other, int x, int y);

    boolean isStopped();

    void remove();
}
