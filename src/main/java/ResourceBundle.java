/*
 * Reads the pack's header once into a table of start offsets, then decodes any single image on
 * request straight from the shared byte array, so images are only built when asked for.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The image pack: an int count, that many int sizes, then the PNG files back to back.
 */
public final class ResourceBundle {
    public static final String NAME = "c.p";

    private final byte[] data;
    private final int[] offsets;

    public ResourceBundle(byte[] data) {
        this.data = data;
        int[] table = new int[0];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readInt();
            table = new int[count + 1];
            // The first image begins after the count and the count's sizes, four bytes each: with
            // 3 images it starts at 4 + 12 = 16.
            table[0] = 4 + 4 * count;
            for (int i = 0; i < count; i++) {
                // Each entry adds one size to the previous start, so offsets[i + 1] is where image
                // i ends: sizes 10 and 20 give 16, 26 and 46.
                table[i + 1] = table[i] + in.readInt();
            }
        } catch (IOException ignored) {
        }
        offsets = table;
    }

    /**
     * index runs from 0 to count minus one, and the byte length is the gap between neighbouring
     * offsets.
     */
    public Image getImage(int index) {
        return Image.createImage(data, offsets[index], offsets[index + 1] - offsets[index]);
    }
}
