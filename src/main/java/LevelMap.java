/*
 * Reads a level from a DataInputStream and then holds its live state. The stream order is fixed:
 * map size, stage, unit size, origin, towers, walkers, the other nodes, pre-placed projectiles,
 * the start node and the background colour. paintBackground and paintWorld draw the map, and
 * update advances nodes, particles and projectiles, dropping the dead ones. Projectiles add
 * themselves to the projectiles vector when built. nextNode switches turns between startNode and
 * the ready nodes in nodeChain, and isComplete reports when every chain node is defeated.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {

    // =========================================================================
    // Fields
    // =========================================================================

    public int stage;
    public final int width;
    public final int height;
    public final Tower[] towers;
    public Walker[] units;
    public final Enemy[] nodes;
    public final Vector projectiles;
    public final Vector particles;
    public final Enemy startNode;
    public Enemy currentNode;
    public Actor lastHit;
    public final int background;
    private final int originX;
    private final int originY;
    /**
     * The chain node that had the last turn. It starts as nodes[nodes.length-1], which is chain
     * element 0, so the first turn from startNode goes to chain element 1 (with a single chain
     * node, back to element 0).
     */
    private Enemy lastNode;
    /**
     * Holds nodes[nodes.length-1] down to nodes[1] in that order, never startNode; nextNode,
     * getNodeStates and isComplete all walk this order.
     */
    private final Vector nodeChain;

    // =========================================================================
    // Constructor
    // =========================================================================

    public LevelMap(int[] ammo, int power, int health, int money, int points,
                    DataInputStream stream, Cell[] cells, BattleScreen screen) throws Exception {
        projectiles = new Vector();
        particles = new Vector();
        nodeChain = new Vector();
        // Every read below must follow the stream layout exactly; reading one field out of order
        // shifts all later values.
        width = stream.readShort();
        height = stream.readShort();
        stage = stream.readByte();
        int unitW = stream.readShort();
        int unitH = stream.readShort();
        originX = stream.readInt();
        originY = stream.readInt();

        // The count is a signed byte, so at most 127 entries. Entries fill from the last index
        // down, so the first record in the stream lands in the highest slot.
        towers = new Tower[stream.readByte()];
        for (int i = towers.length - 1; i >= 0; i--)
            towers[i] = new Tower(stream);

        units = new Walker[stream.readByte()];
        for (int i = units.length - 1; i >= 0; i--)
            units[i] = new Walker(stream, screen, unitW, unitH);

        // Built before any Enemy because every node, startNode included, receives this same table.
        int[][] routes = buildRoutes();

        int fieldCount;
        // Counts the leading cells whose type is -1, -2 or -3, and each node then reads one byte
        // per such cell. Requires a cell of another kind after that prefix.
        for (fieldCount = 0; cells[fieldCount].type == -1 || cells[fieldCount].type == -2
                || cells[fieldCount].type == -3; fieldCount++) {
        }

        // Slot 0 is kept for startNode, which is read near the end of the stream; the byte counts
        // only the other nodes.
        nodes = new Enemy[1 + stream.readByte()];
        for (int i = nodes.length - 1; i >= 1; i--) {
            byte nodeColor = stream.readByte();
            short nodeX = stream.readShort();
            short nodeY = stream.readShort();
            short nodeHealth = stream.readShort();
            byte nodePower = stream.readByte();
            byte nodeImage = stream.readByte();
            // One signed byte per leading -1/-2/-3 cell, stored from the last index down.
            int[] nodeAmmo = new int[fieldCount];
            for (int j = fieldCount - 1; j >= 0; j--)
                nodeAmmo[j] = stream.readByte();
            nodes[i] = new Enemy(nodeX, nodeY, nodeImage, nodeHealth, nodePower, nodeAmmo,
                    nodeColor, this, cells, routes);
            nodeChain.addElement(nodes[i]);
        }

        // Each record places a resting projectile (zero velocity, stopped) at a cell's settings.
        // Its constructor registers it in projectiles and screen sprites, so no reference is kept
        // here.
        int spawnCount = stream.readByte();
        for (int i = spawnCount - 1; i >= 0; i--) {
            int cellIdx = stream.readByte();
            int spawnX = stream.readShort();
            int spawnY = stream.readShort();
            Cell cell = cells[cellIdx];
            TimingLoop animTimer = new TimingLoop();
            animTimer.start(cell.frameCount, new long[]{1L});
            // The falloff is chosen so damage fades to zero at the cell's range. For example,
            // damage 40, radius 10 and range 30 give falloff 2, and at distance 30 the damage is
            // 40-(30-10)*2 = 0. A cell whose range equals its radius throws ArithmeticException
            // here.
            new Projectile(spawnX, spawnY, 0, 0, cell.radius, cell.damage / (cell.range - cell.radius),
                    cell.lifetime, cell.damage, 5, animTimer, cell.fragmentCount, screen, true, cell.splashType,
                    cell.splashSize, cell.splashFrame, cell.splashKind, this);
        }

        short startX = stream.readShort();
        short startY = stream.readShort();
        // Unlike the other nodes, health, power and ammo come from the caller, and the colour is
        // 0.
        startNode = new Enemy(startX, startY, stream.readByte(), health, power,
                ammo, 0, this, cells, routes);
        startNode.money = money;
        startNode.points = points;
        background = stream.readInt();
        nodes[0] = startNode;
        currentNode = startNode;
        // Set after the spawned projectiles, which each overwrote lastHit while being built.
        lastHit = startNode;
        lastNode = nodes[nodes.length - 1];
        startNode.activate();
    }

    // =========================================================================
    // Rendering
    // =========================================================================

    public final void paintBackground(int offsetX, int offsetY, Graphics graphics,
                                      Image towerImg, Image cellImg, int centerX, int centerY) {
        // Clips to the map size, not the screen, before filling with the background colour.
        graphics.setClip(0, 0, width, height);
        graphics.setColor(background);
        graphics.fillRect(0, 0, width, height);
        int tileW = cellImg.getWidth();
        // Tiles cellImg along the bottom edge in steps of its own width; the last tile may run
        // past width.
        for (int px = 0; px < width; px += tileW) {
            graphics.drawImage(cellImg, px + offsetX, height + offsetY, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int i = towers.length - 1; i >= 0; i--) {
            towers[i].paint(offsetX, offsetY, graphics, towerImg, originY, originX, centerX, centerY);
        }
    }

    public final void paintWorld(int offsetX, int offsetY, int centerX, int centerY,
                                 Graphics graphics, Image[] images) {
        for (int i = units.length - 1; i >= 0; i--) {
            Walker walker = units[i];
            // Image index is type + 33. It is anchored at the bottom centre, so a walker's y is
            // its lowest point, matching getBottom.
            graphics.drawImage(images[walker.type + 33], walker.getX() + offsetX,
                    walker.getY() + offsetY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        for (int i = nodes.length - 1; i >= 0; i--) {
            // Each node gets its own image 14 + imageIndex, plus the shared images[19] and the
            // whole array.
            nodes[i].paint(offsetX, offsetY, centerX, centerY, graphics,
                    images[14 + nodes[i].imageIndex], images[19], images);
        }

        // Restores the centerX by centerY clip before projectiles draw.
        graphics.setClip(0, 0, centerX, centerY);
        Enumeration projEnum = projectiles.elements();
        while (projEnum.hasMoreElements()) {
            ((Projectile) projEnum.nextElement()).paint(offsetX, offsetY, graphics, images[19]);
        }

        // Reset again because each Projectile.paint leaves a 20x20 clip around itself.
        graphics.setClip(0, 0, centerX, centerY);
        Enumeration partEnum = particles.elements();
        while (partEnum.hasMoreElements()) {
            ((Particle) partEnum.nextElement()).paint(offsetX, offsetY, graphics, images[23]);
        }
    }

    // =========================================================================
    // Update
    // =========================================================================

    public final void update(long deltaMs) {
        for (int i = nodes.length - 1; i >= 0; i--) {
            nodes[i].update(deltaMs);
        }
        int idx = 0;
        // The index advances only when an element is kept, because removeElement shifts the later
        // elements down one place.
        while (idx < particles.size()) {
            Particle particle = (Particle) particles.elementAt(idx);
            if (particle.isAlive()) {
                particle.update(deltaMs);
            }
            // Checked again after update so a particle that dies during this frame is removed now,
            // not next frame.
            if (!particle.isAlive()) {
                particles.removeElement(particle);
            } else {
                idx++;
            }
        }
        idx = 0;
        while (idx < projectiles.size()) {
            Projectile projectile = (Projectile) projectiles.elementAt(idx);
            // tick can explode the projectile. Fragments made by the explosion are appended, and
            // this loop re-reads size(), so they also tick this frame.
            projectile.tick(deltaMs);
            if (projectile.dead) {
                projectiles.removeElement(projectile);
                // Clears lastHit so it never refers to a projectile that has left the vector.
                if (lastHit == projectile) lastHit = null;
            } else {
                idx++;
            }
        }
    }

    // =========================================================================
    // Node management
    // =========================================================================

    public final Enemy nextNode() {
        // From startNode, steps cyclically through nodeChain after lastNode until a node reports
        // ready, and returns that node. Otherwise it hands the turn back to startNode, so turns
        // alternate. The loop only ends once some chain node is ready, and an empty chain makes
        // the modulo divide by zero.
        if (currentNode == startNode) {
            do {
                int idx = (nodeChain.indexOf(lastNode) + 1) % nodeChain.size();
                lastNode = (Enemy) nodeChain.elementAt(idx);
                currentNode = lastNode;
            } while (!currentNode.isReady());
        } else {
            currentNode = startNode;
        }

        return currentNode;
    }

    /**
     * Health per chain node in nodeChain order, which is the reverse of the nodes array order.
     */
    public final int[] getNodeStates() {
        int[] states = new int[nodeChain.size()];
        for (int i = nodeChain.size() - 1; i >= 0; i--) {
            states[i] = ((Enemy) nodeChain.elementAt(i)).getHealth();
        }
        return states;
    }

    /** The tower that the move from (x1, y1) to (x2, y2) enters, with the contact in point. */
    public final Tower towerOnPath(int x1, int y1, int x2, int y2, int[] point) {
        // Scans from the highest index, so when several towers are crossed the last one loaded
        // wins.
        for (int i = towers.length - 1; i >= 0; i--) {
            if (towers[i].hitTest(x1, y1, x2, y2, point)) {
                return towers[i];
            }
        }
        return null;
    }

    // =========================================================================
    // Completion
    // =========================================================================

    public final boolean isComplete() {
        // Returns true when the chain is empty.
        Enumeration nodeEnum = nodeChain.elements();
        while (nodeEnum.hasMoreElements()) {
            if (!((Enemy) nodeEnum.nextElement()).isDefeated()) {
                return false;
            }
        }

        return true;
    }

    // =========================================================================
    // Route building
    // =========================================================================

    public final int[][] buildRoutes() {
        // Each 12x12 entry starts as its own row index, and only the listed cells are overridden
        // below.
        int[][] paths = new int[12][12];
        for (int i = paths.length - 1; i >= 0; i--) {
            for (int j = paths[i].length - 1; j >= 0; j--) {
                paths[i][j] = i;
            }
        }

        // For example, paths[4][0] becomes 2, while paths[4][7] keeps the default 4.
        paths[0][4] = 3;
        paths[0][2] = 4;
        paths[0][11] = 11;
        paths[1][7] = 4;
        paths[1][11] = 11;
        paths[1][9] = 0;
        paths[1][4] = 3;
        paths[2][4] = 3;
        paths[2][8] = 4;
        paths[2][11] = 11;
        paths[2][9] = 0;
        paths[3][7] = 0;
        paths[3][2] = 4;
        paths[3][11] = 11;
        paths[3][9] = 0;
        paths[4][4] = 3;
        paths[4][0] = 2;
        paths[4][1] = 1;
        paths[4][3] = 5;
        paths[4][5] = 6;
        paths[4][11] = 11;
        paths[4][6] = 7;
        paths[4][9] = 0;
        paths[4][10] = 10;
        paths[5][5] = 6;
        paths[5][6] = 7;
        paths[5][11] = 11;
        paths[5][9] = 0;
        paths[5][10] = 10;
        paths[6][4] = 3;
        paths[6][11] = 11;
        paths[6][9] = 0;
        paths[7][0] = 8;
        paths[7][1] = 9;
        paths[7][11] = 11;
        paths[7][9] = 0;
        paths[8][8] = 7;
        paths[8][4] = 3;
        paths[8][11] = 11;
        paths[8][9] = 0;
        paths[10][1] = 1;
        paths[9][7] = 7;
        paths[9][11] = 11;
        paths[9][9] = 0;

        return paths;
    }
}
