/*
 * Drives whole battles through Phone, which sends key presses, steps frames and renders to an
 * image, and checks turns, walking, aiming, items, camera, pausing, towers, blasts and animation
 * timing against the level the game loads. Most tests start from p.battle() on the player's turn
 * and read the screen's mode and a unit's motion through Phone helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    /**
     * The newest entry of the level's projectile vector, read right after a shot is fired.
     */
    private static Projectile lastShot(BattleScreen battle) {
        return (Projectile) battle.level.projectiles.lastElement();
    }

    @Test
    public void theLevelLoadsWithItsWorldAndTheStatusBarOnThePlayersTurn() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        LevelMap level = battle.level;
        assertEquals(240, level.width);
        assertEquals(3, level.towers.length);
        assertEquals(1, level.units.length);
        assertEquals(2, level.nodes.length);
        // Before anyone fires the vector already holds one stopped projectile, which the burst
        // test counts as the mine.
        assertTrue(lastShot(battle).isStopped());
        assertEquals(1 + 1 + 2, battle.sprites.size());
        assertSame(level.startNode, level.currentNode);
        assertEquals(0, Phone.mode(battle));
        assertEquals("the status bar", 0x483D0B, pixel(p, 88, 40));
        assertEquals(0, battle.cameraX);
        // Item 7 hands the turn to the other unit, and after one frame the camera stands at 240 -
        // 176 = 64.
        p.select(battle, 7);
        p.frames(1);
        assertEquals("the camera follows the unit whose turn it is", 240 - 176, battle.cameraX);
    }

    /**
     * Reads one pixel of the phone's screen image and drops the alpha byte, so it compares with a
     * plain RGB value.
     */
    private static int pixel(Phone p, int x, int y) {
        int[] rgb = new int[1];
        p.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void walkingOffAnEdgeFallsAndLeavingTheLevelDefeatsTheUnit() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        p.hold(Phone.RIGHT, 10);
        assertEquals(60, me.getX());
        // Holding LEFT walks the unit off the ledge, which leaves it not ready; within 40 more
        // frames it has left the level with zero health.
        p.hold(Phone.LEFT, 40);
        assertFalse(me.isReady());
        p.frames(40);
        assertTrue(me.isDefeated());
        assertEquals(0, me.getHealth());
    }

    @Test
    public void aimChargeAndReleaseFireTheSelectedWeapon() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        // Each held frame moves the elevation by 5: three UP frames give 60 and three DOWN frames
        // bring it back to 45.
        p.hold(Phone.UP, 3);
        assertEquals(60, me.elevation);
        p.hold(Phone.DOWN, 3);
        assertEquals(45, me.elevation);
        p.game.keyPressed(Phone.FIRE);
        p.frames(12);
        assertEquals(17, me.charge);
        // The release fires on the next frame, spending one round of slot 0 and moving the unit to
        // phase 1.
        p.game.keyReleased(Phone.FIRE);
        p.frames(1);
        assertEquals(9, me.slots[0]);
        assertEquals(1, me.phase);
        Projectile shot = lastShot(battle);
        int y0 = shot.getY();
        p.frames(1);
        int y1 = shot.getY();
        p.frames(1);
        // Subtracting two successive falls cancels the launch speed and leaves only the change in
        // velocity.
        assertEquals("gravity adds 2 a frame", 2, (shot.getY() - y1) - (y1 - y0));
        // The shell is given up to 60 frames to land, and its explosion leaves one particle.
        for (int i = 0; i < 60 && !shot.dead; i++) {
            p.frames(1);
        }
        assertTrue(shot.dead);
        assertEquals(1, battle.level.particles.size());
    }

    @Test
    public void oneOrThreeJumpsAndTheUnitLands() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        // Code 51 is MIDP's KEY_NUM3; two frames later the unit is above its resting y of 150.
        p.key(51);
        p.frames(2);
        assertTrue(me.getY() < 150);
        p.frames(20);
        assertTrue(me.isReady());
        assertEquals(150, me.getY());
        assertEquals(4, Phone.motion(me));
    }

    @Test
    public void theItemGridSelectsAndItsLastCellSkipsTheTurn() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        // STAR opens the item grid as mode 1, and RIGHT then DOWN move onto slot 5.
        p.key(Phone.STAR);
        assertEquals(1, Phone.mode(battle));
        p.key(Phone.RIGHT);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        assertEquals(0, Phone.mode(battle));
        assertEquals(5, me.savedSlot);
        // Closing the grid with STAR instead of FIRE still keeps the cell moved to: LEFT from 5
        // gives 4.
        p.key(Phone.STAR);
        p.key(Phone.LEFT);
        p.key(Phone.STAR);
        assertEquals(4, me.savedSlot);
        // LEFT and DOWN from 4 reach the last cell, which ends the turn at once; two frames later
        // the other node is current.
        p.key(Phone.STAR);
        p.key(Phone.LEFT);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        assertEquals(1, me.phase);
        p.frames(2);
        assertSame(battle.level.nodes[1], battle.level.currentNode);
    }

    @Test
    public void poundTogglesTheFreeCameraPannedWithTheArrows() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        // POUND enters mode 2 and clears lastHit; five RIGHT frames move the camera from 0 to 40,
        // 8 a frame.
        p.key(Phone.POUND);
        assertEquals(2, Phone.mode(battle));
        assertNull(battle.level.lastHit);
        p.hold(Phone.RIGHT, 5);
        assertEquals(40, battle.cameraX);
        p.key(Phone.POUND);
        assertEquals(0, Phone.mode(battle));
        assertSame(battle.level.startNode, battle.level.lastHit);
    }

    @Test
    public void aStrikeFallsAtTheTargetingCursorAndKillsAUnitAtZeroHealth() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        Enemy enemy = battle.level.nodes[1];
        // Slot 4 gets one round so the strike can be chosen, and FIRE opens targeting as mode 3
        // with motion 10.
        me.slots[4] = 1;
        p.select(battle, 4);
        p.key(Phone.FIRE);
        assertEquals(3, Phone.mode(battle));
        assertEquals(10, Phone.motion(me));
        p.game.keyPressed(Phone.RIGHT);
        // The cursor is tracked in posX; RIGHT stays held until it reaches the enemy's x.
        while (me.posX < enemy.getX()) {
            p.frames(1);
        }
        p.game.keyReleased(Phone.RIGHT);
        p.key(Phone.FIRE);
        assertEquals(0, Phone.mode(battle));
        assertEquals(0, me.slots[4]);
        // The fall gets up to 40 frames; at zero health the enemy counts as defeated with motion
        // 11.
        for (int i = 0; i < 40 && enemy.getHealth() > 0; i++) {
            p.frames(1);
        }
        assertEquals(0, enemy.getHealth());
        assertTrue(enemy.isDefeated());
        assertEquals(11, Phone.motion(enemy));
    }

    @Test
    public void theTeleportMovesTheUnitToTheCursorAndTheCarrierWhereItsShotLands() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        // Slot 5 is the teleport: FIRE, ten RIGHT frames and FIRE again put the unit at x 128,
        // where it drops to y 170, leaving 2 uses.
        p.select(battle, 5);
        p.key(Phone.FIRE);
        p.hold(Phone.RIGHT, 10);
        p.key(Phone.FIRE);
        assertEquals(128, me.getX());
        p.frames(20);
        assertEquals(170, me.getY());
        assertEquals(2, me.slots[5]);

        // On a later player turn, the shell from slot 6 carries the unit: once it dies, the unit
        // ends at the landing x, ready.
        p.playerTurn(battle, 600);
        p.select(battle, 6);
        p.game.keyPressed(Phone.FIRE);
        p.frames(6);
        p.game.keyReleased(Phone.FIRE);
        p.frames(1);
        Projectile shot = lastShot(battle);
        for (int i = 0; i < 60 && !shot.dead; i++) {
            p.frames(1);
        }
        int landedX = shot.getX();
        p.frames(20);
        assertEquals(landedX, me.getX());
        assertTrue(me.isReady());
    }

    @Test
    public void aLaidMineGoesOffWhenAUnitWalksIntoIt() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        // One mine goes into slot 3 and the enemy's slot 0 is emptied, so its turn has no slot 0
        // rounds.
        me.slots[3] = 1;
        battle.level.nodes[1].slots[0] = 0;
        p.select(battle, 3);
        p.key(Phone.FIRE);
        Projectile mine = lastShot(battle);
        // The mine rests at once at x 28 and the unit's motion becomes 7.
        assertTrue(mine.isStopped());
        assertEquals(28, mine.getX());
        assertEquals(7, Phone.motion(me));
        p.playerTurn(battle, 600);
        int health = me.getHealth();
        assertFalse(mine.dead);
        // Back on the player's turn, walking left onto the mine sets it off and costs the unit
        // health.
        p.hold(Phone.LEFT, 8);
        p.frames(2);
        assertTrue(mine.dead);
        assertTrue(me.getHealth() < health);
    }

    @Test
    public void aBurstWeaponThrowsFragmentsOnImpact() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        me.slots[2] = 1;
        p.select(battle, 2);
        // With one round in slot 2, twelve held frames charge and fire; the largest projectile
        // count over 60 frames is taken.
        p.hold(Phone.FIRE, 12);
        Projectile shot = lastShot(battle);
        int most = 0;
        for (int i = 0; i < 60; i++) {
            p.frames(1);
            most = Math.max(most, battle.level.projectiles.size());
        }
        assertTrue(shot.dead);
        assertEquals("the mine, the shell and its four fragments", 1 + 1 + 4, most);
    }

    @Test
    public void hidingTheGamePausesItWithThePromptAndAKeyResumes() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        // hideNotify pauses into mode 5; the first key only resumes, so RIGHT leaves the unit
        // where it stood.
        p.game.hideNotify();
        assertEquals(5, Phone.mode(battle));
        int x = battle.level.startNode.getX();
        p.key(Phone.RIGHT);
        assertEquals(0, Phone.mode(battle));
        assertEquals(x, battle.level.startNode.getX());
    }

    @Test
    public void towersStopMovesThatEnterThemAtTheLastPointOutside() throws Exception {
        Phone p = new Phone();
        // From the points returned, tower 2 has its top at 150 and its left edge at 10, and a move
        // between x 90 and 95 passes beside it.
        Tower tower = p.battle().level.towers[2];
        int[] point = new int[2];
        assertTrue(tower.hitTest(20, 140, 20, 160, point));
        assertEquals(150, point[1]);
        assertTrue(tower.hitTest(0, 160, 20, 160, point));
        assertEquals(9, point[0]);
        assertFalse("standing on the top is outside", tower.hitTest(20, 150, 60, 150, point));
        assertFalse("a move that starts inside never enters", tower.hitTest(20, 170, 20, 200, point));
        assertFalse(tower.hitTest(90, 100, 95, 210, point));
    }

    @Test
    public void blastsDamageByDistanceAndPushWalkersAndUnits() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        LevelMap level = battle.level;
        Enemy me = level.startNode;
        Enemy enemy = level.nodes[1];
        Walker walker = level.units[0];
        // Three blasts 10, 20 and 30 pixels to one side of the player unit, the enemy and the
        // walker.
        new Projectile(me.getX() + 10, me.getY(), 0, 0, 10, 2, 0, 30, 5, null, 1, battle, false, 0, 0, 0, 0, level).explode();
        new Projectile(enemy.getX() + 20, enemy.getY(), 0, 0, 10, 2, 0, 30, 5, null, 1, battle, false, 0, 0, 0, 0, level).explode();
        new Projectile(walker.getX() + 30, walker.getY(), 0, 0, 10, 2, 0, 30, 5, null, 1, battle, false, 0, 0, 0, 0, level).explode();
        assertEquals("full damage within the radius", 120, me.getHealth());
        assertEquals("falloff beyond it", 40 - 10, enemy.getHealth());
        assertFalse(me.isReady());
        assertFalse(walker.isStopped());
        p.frames(1);
        assertTrue(walker.getX() < 125);
    }

    @Test
    public void shotAnimationsShowTheFrameTheTimeLandsInAndCountWholeCycles() {
        TimingLoop loop = new TimingLoop();
        // Two frames of 10 ms from position 15, one cycle allowed: at 5 ms frame 15 shows, at 15
        // ms frame 16, and at 20 ms the cycle is spent.
        loop.start(15, new long[]{10L, 10L});
        loop.limit = 1;
        loop.advance(5);
        assertEquals(15, loop.currentPosition());
        loop.advance(10);
        assertEquals(16, loop.currentPosition());
        assertTrue("inside the last frame the cycle is not over", loop.hasRemaining());
        loop.advance(5);
        assertFalse(loop.hasRemaining());
    }

    @Test
    public void withoutAmmoTheItemDoesNotCharge() throws Exception {
        Phone p = new Phone();
        BattleScreen battle = p.battle();
        Enemy me = battle.level.startNode;
        // Slot 1 has no rounds, so five held FIRE frames leave charge and phase at 0 and add no
        // projectile to the one the level starts with.
        p.select(battle, 1);
        p.hold(Phone.FIRE, 5);
        assertEquals(0, me.charge);
        assertEquals(0, me.phase);
        assertEquals(1, battle.level.projectiles.size());
    }
}
