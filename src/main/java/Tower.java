import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A solid block of the level: x, y, width and height as shorts in the level stream. It is drawn
 * once into the background and never moves.
 */
public final class Tower implements Actor {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public Tower(DataInputStream stream) throws Exception {
        left = stream.readShort();
        top = stream.readShort();
        right = left + stream.readShort();
        bottom = top + stream.readShort();
    }

    /** A point is inside when it lies below the top edge and within the other three. */
    private boolean contains(int x, int y) {
        return x >= left && x < right && y > top && y < bottom;
    }

    /**
     * Walks the move one pixel at a time; when it enters the block, point is the last position
     * before it and true is returned. A move that starts inside never enters.
     */
    public final boolean hitTest(int x1, int y1, int x2, int y2, int[] point) {
        if (contains(x1, y1)) {
            return false;
        }
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        int lastX = x1;
        int lastY = y1;
        for (int i = 1; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            if (contains(x, y)) {
                point[0] = lastX;
                point[1] = lastY;
                return true;
            }
            lastX = x;
            lastY = y;
        }
        return false;
    }

    /** Tiles the stage image over the block, the tiles aligned on the level's origin. */
    public final void paint(int offsetX, int offsetY, Graphics g, Image tile, int originY, int originX,
                            int clipW, int clipH) {
        int tileW = tile.getWidth();
        int tileH = tile.getHeight();
        g.setClip(left + offsetX, top + offsetY, right - left, bottom - top);
        int startX = left - ((left - originX) % tileW + tileW) % tileW;
        int startY = top - ((top - originY) % tileH + tileH) % tileH;
        for (int y = startY; y < bottom; y += tileH) {
            for (int x = startX; x < right; x += tileW) {
                g.drawImage(tile, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, clipW, clipH);
    }

    public final int getX() {
        return (left + right) >> 1;
    }

    public final int getY() {
        return top;
    }

    public final void setVx(int vx) {
    }

    public final void setVy(int vy) {
    }

    public final void move(long deltaMs) {
    }

    public final Actor findCollision(int prevX, int prevY, int curX, int curY, int[] point) {
        return null;
    }

    public final void onBounce(Actor other, int x, int y) {
    }

    public final void onHit(Actor other, int x, int y) {
    }

    public final boolean isStopped() {
        return true;
    }

    public final void remove() {
    }
}
