/*
 * Holds one record of name, money, points, power, health, type, an ammo count array, a ready flag
 * and an id. The constructor reads these fields from a stream in exactly the order save writes
 * them, so a record written by save reads back whole. load checks that a level resource exists
 * and, only then, overwrites the numeric state and ammo. index comes from the caller and is never
 * read or written with the record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class Level {
    public int[] ammo;
    public int points;
    public int money;
    public int health;
    public int type;
    public int power;
    public int id;
    public final int index;
    public boolean ready;
    public String name;

    /**
     * Read errors are swallowed, so fields read before a failure keep their new values and the
     * rest keep the defaults; for example, failing after the length read leaves a zero-filled ammo
     * array of that length.
     */
    public Level(DataInputStream in, String name, int index) {
        // These defaults hold if reading fails before ammo is replaced.
        ammo = new int[1];
        ready = false;
        this.name = name;
        this.index = index;

        try {
            this.name = in.readUTF();
            money = in.readInt();
            points = in.readInt();
            power = in.readInt();
            health = in.readInt();
            type = in.readInt();
            // A negative length throws, is caught below, and leaves the one-element default in
            // place.
            ammo = new int[in.readInt()];

            for (int i = 0; i < ammo.length; i++) {
                ammo[i] = in.readInt();
            }

            ready = in.readBoolean();
            id = in.readInt();
        } catch (Exception exception) {
        }

    }

    /**
     * Only the presence of the "/<levelIndex>.lvl" resource is checked; its contents are never
     * read. name, ready and id are left unchanged, and the caller's ammo array itself becomes this
     * record's array.
     */
    public final boolean load(int levelIndex, int[] ammo, int health, int power, int money, int points) {
        try {
            InputStream levelFile = getClass().getResourceAsStream(
                    "/" + levelIndex + ".lvl");
            if (levelFile == null) {
                return false;
            } else {
                levelFile.close();
                this.ammo = ammo;
                this.health = health;
                this.power = power;
                this.type = levelIndex;
                this.money = money;
                this.points = points;
                return true;
            }
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The write order must match the constructor's read order. Failures are swallowed, so out may
     * be left holding a partial record.
     */
    public final void save(DataOutputStream out) {
        try {
            out.writeUTF(name);
            out.writeInt(money);
            out.writeInt(points);
            out.writeInt(power);
            out.writeInt(health);
            out.writeInt(type);
            out.writeInt(ammo.length);

            for (int i = 0; i < ammo.length; i++) {
                out.writeInt(ammo[i]);
            }

            out.writeBoolean(ready);
            out.writeInt(id);
            out.flush();
        } catch (Exception exception) {
        }

    }

    public String toString() {
        return name;
    }
}
