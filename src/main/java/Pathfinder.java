/**
 * Plays a computer unit's turn with the calls the keys make, one step an update. Its states (the
 * table BattleScreen.buildTransitionTable gives): 0 choose, 1 walk, 2 aim, 3 charge, 4 wait for
 * the shot, 5 done. It waits while the screen shows a message or the pause prompt.
 */
public final class Pathfinder {
    private static final int WALK_STEPS = 8;

    private final Enemy unit;
    private final StateMachine screenMode;
    private final StateMachine mode;
    private final BattleScreen screen;
    private int walked;
    private int side;
    private int aim;
    private int power;

    public Pathfinder(Enemy unit, StateMachine screenMode, int[][] table, BattleScreen screen) {
        this.unit = unit;
        this.screenMode = screenMode;
        this.screen = screen;
        this.mode = new StateMachine(table, null);
    }

    public final void step() {
        if (screenMode.state == 4 || screenMode.state == 5) {
            return;
        }
        Enemy target = screen.level.startNode;
        switch (mode.state) {
            case 0:
                // The first weapon with ammo that flies; with none the turn is skipped.
                int slot = -1;
                for (int i = unit.slots.length - 1; i >= 0; i--) {
                    if (unit.items[i].type == -1 && unit.items[i].lifetime >= 0 && unit.slots[i] > 0) {
                        slot = i;
                    }
                }
                if (slot < 0) {
                    unit.skipTurn();
                } else {
                    unit.selectItem(slot);
                }
                side = target.getX() < unit.getX() ? -1 : 1;
                unit.shiftX(6 * side);
                walked = 0;
                mode.setState(0);
                // falls through: the walk may end at once
            case 1:
                if (unit.hasActed() || !unit.isReady()) {
                    unit.endShiftX();
                    mode.setState(3);
                } else if (walked++ >= WALK_STEPS || !unit.hasGround(unit.getX() + 4 * side)
                        || Math.abs(target.getX() - unit.getX()) < 40) {
                    unit.endShiftX();
                    choose(target);
                    mode.setState(1);
                }
                break;
            case 2:
                if (!unit.isReady()) {
                    unit.release();
                    mode.setState(3);
                } else if (unit.elevation != aim) {
                    unit.shiftY(unit.elevation < aim ? 5 : -5);
                } else {
                    unit.release();
                    unit.boost(6);
                    mode.setState(2);
                }
                break;
            case 3:
                if (unit.charge >= power) {
                    unit.attack(screenMode, screen.game.getWidth(), screen.cameraX, screen);
                    mode.setState(3);
                }
                break;
            case 4:
                if (unit.hasActed()) {
                    mode.setState(5);
                } else if (unit.isReady()) {
                    mode.setState(4);
                }
                break;
            default:
                break;
        }
    }

    /** Picks the elevation and power whose flight passes closest to the target. */
    private void choose(Enemy target) {
        int best = Integer.MAX_VALUE;
        aim = unit.elevation;
        power = unit.power;
        for (int e = -85; e <= 85; e += 5) {
            // Charging starts at 6 and the first update raises it, so 7 is the weakest shot.
            for (int p = 7; p <= unit.power; p++) {
                int miss = miss(unit.launch(e, p), target);
                if (miss < best) {
                    best = miss;
                    aim = e;
                    power = p;
                }
            }
        }
    }

    /**
     * Flies a shot with the game's own steps and gravity until it leaves the level, meets a
     * tower or passes by the shooter itself, and returns how close it came to the target.
     */
    private int miss(int[] start, Enemy target) {
        LevelMap level = screen.level;
        int x = start[0];
        int y = start[1];
        int vx = start[2];
        int vy = start[3];
        int best = Integer.MAX_VALUE;
        int[] point = new int[2];
        for (int i = 0; i < 200 && y <= level.height && x <= level.width; i++) {
            int nx = x + vx;
            int ny = y + vy;
            vy += 2;
            if (i > 0 && GameScreen.distanceToSegment(x, y, nx, ny, unit.getX(), unit.getY() - 10) < 15) {
                return Integer.MAX_VALUE;
            }
            best = Math.min(best, GameScreen.distanceToSegment(x, y, nx, ny, target.getX(), target.getY() - 10));
            if (level.towerOnPath(x, y, nx, ny, point) != null) {
                return best;
            }
            x = nx;
            y = ny;
        }
        return best;
    }
}
