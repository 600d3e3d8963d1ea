import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class Level {
    public int[] counts;
    public int par;
    public int timeLimit;
    public int maxLevel;
    public int type;
    public int bonus;
    public int order;
    public final int index;
    public boolean ready;
    public String name;

    public Level(DataInputStream in, String name, int index) {
        // These defaults hold if reading fails before counts is replaced.
        counts = new int[1];
        ready = false;
        this.name = name;
        this.index = index;

        // Fields are read in the order save writes them. A read failure is swallowed and keeps
        // what was read, and ready stays false unless reached.
        try {
            this.name = in.readUTF();
            timeLimit = in.readInt();
            par = in.readInt();
            bonus = in.readInt();
            maxLevel = in.readInt();
            type = in.readInt();
            counts = new int[in.readInt()];

            for (int i = 0; i < counts.length; i++) {
                counts[i] = in.readInt();
            }

            ready = in.readBoolean();
            order = in.readInt();
        } catch (Exception exception) {
            ;
        }

    }

    public final boolean load(int levelIndex, int[] counts, int maxLevel, int bonus, int timeLimit, int par) {
        try {
            // This only checks that /<levelIndex>.lvl exists and closes it unread, and type
            // becomes levelIndex. Fields change only when true is returned.
            InputStream levelFile = getClass().getResourceAsStream(
                    "/" + levelIndex + ".lvl");
            if (levelFile == null) {
                return false;
            } else {
                levelFile.close();
                this.counts = counts;
                this.maxLevel = maxLevel;
                this.bonus = bonus;
                this.type = levelIndex;
                this.timeLimit = timeLimit;
                this.par = par;
                return true;
            }
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The write order must match the reading constructor, and write errors are swallowed.
     */
    public final void save(DataOutputStream out) {
        try {
            out.writeUTF(name);
            out.writeInt(timeLimit);
            out.writeInt(par);
            out.writeInt(bonus);
            out.writeInt(maxLevel);
            out.writeInt(type);
            out.writeInt(counts.length);

            for (int i = 0; i < counts.length; i++) {
                out.writeInt(counts[i]);
            }

            out.writeBoolean(ready);
            out.writeInt(order);
            out.flush();
        } catch (Exception exception) {
            ;
        }

    }

    public String toString() {
        return name;
    }
}
