import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An explosion's short animation: image 23 holds one row of square frames per type, and each
 * frame shows for two updates.
 */
public final class Particle {
    private static final int FRAMES = 6;

    private final int x;
    private final int y;
    private final int type;
    private int age;

    public Particle(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    public final boolean isAlive() {
        return age < FRAMES * 2;
    }

    public final void update(long deltaMs) {
        age = (int) (age + deltaMs);
    }

    public final void paint(int offsetX, int offsetY, Graphics g, Image image) {
        int size = image.getWidth() / FRAMES;
        int drawX = x - (size >> 1) + offsetX;
        int drawY = y - (size >> 1) + offsetY;
        // Like a projectile's, the clip is left on the frame; the screen resets it after the world.
        g.setClip(drawX, drawY, size, size);
        g.drawImage(image, drawX - (age >> 1) * size, drawY - type * size, Graphics.TOP | Graphics.LEFT);
    }
}
