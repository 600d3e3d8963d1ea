/*
 * Runs the game's frame loop on a full-screen canvas and hands every frame to the current Scene,
 * while also buffering key input, playing MIDI clips, keeping a five-row high-score table and
 * loading packed binary resources. run() asks for a repaint about every 33 ms, and paint()
 * updates, lazily initializes and then draws the scene. Key events are queued from the UI
 * callbacks and drained by scenes through pollKeyEvent, which rewrites direction and fire actions
 * into keypad codes. Settings, scores and four Level blocks travel as one record, "all", and
 * loadSettings must read them in exactly the order saveSettings writes them. MIDI bytes from
 * loadMidiResources become a Player in playTrack, startPlayback starts it, and releasePlayer or
 * the listener callback resets that state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {
    /**
     * Loop condition for run(); volatile so the game thread sees a change made on another thread.
     */
    public volatile boolean running;
    public final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final GameMIDlet midlet;
    public final Level[] configs = new Level[4];
    public Image image;
    public Graphics graphics;
    /**
     * The high-score table is held in three parallel arrays, and row i of names, ids and scores
     * belongs together; addScore keeps rows in descending score order.
     */
    public String names[] = new String[5];
    public int ids[] = new int[5];
    public int scores[] = new int[5];
    public int nextId = 1;
    public boolean soundOn = true;

    public static int sine[];
    public static int cosine[];
    public static int bufferC[];

    public static int fireKey;
    public static int backKeyCode;

    /**
     * Ring buffer of (state, keyCode) pairs, where state 0 is a press and 1 a release; one slot
     * stays empty so that head == tail means empty, leaving 31 usable entries.
     */
    private int keyQueue[][] = new int[32][2];
    private int queueHead;
    private int queueTail;
    private volatile Scene scene;
    /**
     * Set, together with hasError, by paint and enqueueKey when they catch an exception; the text
     * is prefixed with the stage that failed.
     */
    private String errorMessage = "";
    private boolean hasError = false;

    public int cursor;
    private Cell menuItems[] = null;
    /**
     * Maps a track index passed to playTrack onto an entry of midiData, so several tracks can
     * share one clip.
     */
    private int indexTable[];
    private byte midiData[][];
    private boolean playing;
    /**
     * -1 means no prepared player; playTrack compares against it to skip rebuilding the same
     * track.
     */
    private int currentTrack = -1;
    private Player player;

    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        // Blank names keep writeUTF in saveSettings from being handed null before any score is
        // added.
        for (int i = 0; i < 5; i++) this.names[i] = "";
        setFullScreenMode(true);
    }

    /**
     * Resource layout: a byte clip count, one int size per clip, a byte index count, that many
     * index bytes, then the clip bytes back to back in size order. For example, sizes 100 and 200
     * read 100 bytes, then 200. Counts come from signed readByte, so they must be 0 to 127; a read
     * failure is swallowed and leaves the arrays partly filled.
     */
    public final void loadMidiResources() {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(readResource("c.a")));
        try {
            int count = stream.readByte();
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                sizes[i] = stream.readInt();
            }
            count = stream.readByte();
            this.indexTable = new int[count];
            for (int i = 0; i < count; i++) {
                this.indexTable[i] = stream.readByte();
            }
            count = sizes.length;
            this.midiData = new byte[count][];
            for (int i = 0; i < count; i++) {
                byte[] data = new byte[sizes[i]];
                stream.readFully(data);
                this.midiData[i] = data;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Prepares the player for a track but does not start it; startPlayback does that. The old
     * player is released first, which resets currentTrack to -1, and currentTrack only takes the
     * new index after realize and prefetch succeed.
     */
    public final void playTrack(int index) {
        if(this.currentTrack == index) return;
        releasePlayer();
        try {
            this.player = Manager.createPlayer(
                new ByteArrayInputStream(this.midiData[this.indexTable[index]]), "audio/midi");
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();
            this.currentTrack = index;
        } catch (Exception ignored) {}
    }

    public final void startPlayback() {
        // Needs a player from playTrack; if there is none, the exception is swallowed and playing
        // stays false.
        if(!soundOn || playing) return;
        try {
            this.player.start();
            playing = true;
        } catch (Exception ignored) {}
    }

    /**
     * deallocate then close frees the player, and resetting playing and currentTrack means the
     * next playTrack rebuilds the player even for the same index.
     */
    public final void releasePlayer() {
        try {
            if (this.player != null) {
                this.player.deallocate();
                this.player.close();
            }
            this.player = null;
        } catch (Exception ignored) {}
        playing = false;
        currentTrack = -1;
    }

    public final void stopPlayback() {
        try {
            if (this.player != null) {
                // playing is cleared before stop so that a later startPlayback is not blocked.
                this.playing = false;
                this.player.stop();
            }
        } catch (Exception ignored) {}
    }

    /**
     * stop() posts STOPPED, so stopPlayback also ends here and the player is released; a finished
     * or stopped track needs playTrack again before it can play.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
            this.playing = false;
            releasePlayer();
        }
    }

    /**
     * Field order must match saveSettings exactly: sound flag, next id, five (name, score, id) rows,
     * then four Level blocks read from the same stream.
     */
    public final void loadSettings() {
        // loadRecord returns null when no record exists; the reads then throw, the exception is
        // caught, and the constructor defaults stay in place.
        DataInputStream stream = loadRecord("all");
        try {
            this.soundOn = stream.readBoolean();
            this.nextId = stream.readInt();
            for (int i = 0; i < 5; i++) {
                this.names[i] = stream.readUTF();
                this.scores[i] = stream.readInt();
                this.ids[i] = stream.readInt();
            }
        } catch (Exception ignored) {}

        // Entry 20 of string group 2 is passed to every Level; each Level continues reading the
        // same stream after the score rows.
        String[] strings = loadStrings(2);
        for (int i = 0; i < 4; i++)
            this.configs[i] = new Level(stream, strings[20], i);

        // MIDI clips are loaded as part of the settings load, so playTrack only works after this
        // call.
        loadMidiResources();
    }

    /**
     * A score enters only if it beats the current fifth row; ties with existing rows keep the
     * older rows ahead. Since scores[4] is below score, the insertion loop always finds a row.
     * Example: [900,700,500,300,100] plus 600 gives [900,700,600,500,300].
     */
    public final void addScore(GameScreen screen, String name, int score, int id) {
        if (scores[4] >= score) return;
        // Drop an existing entry with the same id before inserting the new score
        for (int i = 0; i < 5; i++) {
            if (ids[i] != id) continue;
            for (int j = i; j < 4; j++) {
                scores[j] = scores[j + 1];
                names[j] = names[j + 1];
                ids[j] = ids[j + 1];
            }
            break;
        }
        for (int i = 0; i < 5; i++) {
            if (scores[i] >= score) continue;
            for (int j = 4; j > i; j--) {
                scores[j] = scores[j - 1];
                names[j] = names[j - 1];
                ids[j] = ids[j - 1];
            }
            scores[i] = score;
            names[i] = name;
            ids[i] = id;
            break;
        }
    }

    /**
     * Any exception drops the whole save silently; the bytes are written only once the full buffer
     * is built.
     */
    public final void saveSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            stream.writeBoolean(this.soundOn);
            stream.writeInt(this.nextId);
            for (int i = 0; i < 5; i++) {
                stream.writeUTF(this.names[i]);
                stream.writeInt(this.scores[i]);
                stream.writeInt(this.ids[i]);
            }
            for (int i = 0; i < 4; i++) {
                this.configs[i].save(stream);
            }
            stream.flush();
            saveRecord("all", buffer.toByteArray());
        } catch (Exception ignored) {}
    }

    /**
     * Thresholds are inclusive: 2499 gives 7 and 2500 gives 8, below 300 gives 0, and 11 is the
     * top rating.
     */
    public final int getStarRating(int score) {
        int rating = 0;
        if (score >= 4300) rating = 11;
        else if (score >= 3600) rating = 10;
        else if (score >= 3000) rating = 9;
        else if (score >= 2500) rating = 8;
        else if (score >= 2100) rating = 7;
        else if (score >= 1800) rating = 6;
        else if (score >= 1500) rating = 5;
        else if (score >= 1200) rating = 4;
        else if (score >= 900) rating = 3;
        else if (score >= 600) rating = 2;
        else if (score >= 300) rating = 1;
        return rating;
    }

    public final void setScene(Scene scene) {
        // Clears pending keys so input meant for the old scene never reaches the new one.
        resetKeyQueue();
        // Only the first scene is initialized here; later scenes are initialized by paint when it
        // sees initialized false.
        if (this.scene == null && !scene.initialized) scene.init();
        this.scene = scene;
    }

    public final int[] pollKeyEvent() {
        synchronized (keyQueue) {
            if (queueTail == queueHead) return null;
            // Returns the queue slot itself rather than a copy, so its contents are overwritten
            // once the ring wraps back to this slot.
            int[] key = keyQueue[queueHead];
            queueHead++;
            if (queueHead == 32) queueHead = 0;

            backKeyCode = -8;
            int action = getGameAction(key[1]);

            // Map game actions onto the numeric keypad codes
            if (key[1] != KEY_STAR && key[1] != KEY_POUND && key[1] != KEY_NUM1 && key[1] != KEY_NUM3) {
                if (action == FIRE || key[1] == fireKey) {
                    key[1] = KEY_NUM5;
                } else if (action == UP) {
                    key[1] = KEY_NUM2;
                } else if (action == RIGHT) {
                    key[1] = KEY_NUM6;
                } else if (action == DOWN) {
                    key[1] = KEY_NUM8;
                } else if (action == LEFT) {
                    key[1] = KEY_NUM4;
                }
            }
            return key;
        }
    }

    public final void resetKeyQueue() {
        synchronized (keyQueue) {
            // Moving tail onto head discards every pending event without touching the slots.
            queueTail = queueHead;
        }
    }

    /**
     * Resource layout: a byte group count, one int offset per group, then the groups. The offset
     * is skipped from the end of the offset table; offsets [0,40,95] with index 2 skip 95 bytes,
     * then read a byte count and that many UTF strings. The result is null if reading fails before
     * the array exists.
     */
    protected final String[] loadStrings(int index) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(readResource("c.l")));
        String[] strings = null;
        try {
            int count = stream.readByte();
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = stream.readInt();
            }
            stream.skip(offsets[index]);
            count = stream.readByte();
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = stream.readUTF();
            }
        } catch (Exception ignored) {}
        return strings;
    }

    public final byte[] readResource(String name) {
        // A missing resource yields null, so read and close throw, both are caught, and the method
        // returns an empty array; a mid-read failure returns the bytes read so far.
        InputStream input = getClass().getResourceAsStream("/" + name);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int b;
            while((b = input.read()) != -1) {
                buffer.write(b);
            }
        } catch (Exception ignored) {}
        try {
            input.close();
        } catch (Exception ignored) {}
        return buffer.toByteArray();
    }

    public final DataInputStream loadRecord(String name) {
        try {
            // Opens without creating, so an absent store throws and the method returns null, as it
            // does for an empty store. The record bytes are copied into the returned stream before
            // finally closes the store.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                if (store.getNumRecords() > 0) {
                    return new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
                }
            } finally {
                if (store != null) store.closeRecordStore();
            }
        } catch (Exception e) {}
        return null;
    }

    public final void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Only the first record is used; record 1 is overwritten once any record exists,
                // otherwise one is added.
                if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
                else store.addRecord(data, 0, data.length);
            } catch (RecordStoreFullException e) {
                // A full store shows a MessageBox over the current scene instead of saving.
                setScene(new MessageBox(this, 0, 0, 1, 2, scene));
            } catch (Exception ignored) {} finally {
                if (store != null) store.closeRecordStore();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds lines by summing font.charWidth until the next character would pass maxWidth, then
     * breaks after the last space, dropping that space. Example with 5 px characters and maxWidth
     * 15: "ab cd" fills "ab " to 15, 'c' overflows, giving lines "ab" and "cd". A word with no
     * earlier space is cut at the overflow, and an overflowing space is consumed. Empty text
     * yields one empty line.
     */
    public final Vector wrapText(String text, int maxWidth) {
        Vector vector = new Vector();
        boolean done = false;
        int pos = 0;
        while (!done) {
            int width = 0;
            int start = pos;
            String str;
            while (true) {
                if (pos >= text.length()) {
                    str = text.substring(start, text.length());
                    done = true;
                    break;
                }
                char c = text.charAt(pos);
                // A literal "\n" sequence forces a line break
                if ('\\' == c && pos + 1 < text.length() && text.charAt(pos + 1) == 'n') {
                    str = text.substring(start, pos);
                    pos += 2;
                    break;
                }
                int charWidth = font.charWidth(c);
                if (width + charWidth <= maxWidth) {
                    width += charWidth;
                    pos++;
                    continue;
                }
                if (text.charAt(pos) != ' ') {
                    int lastSpace = pos;
                    while (lastSpace > start) {
                        lastSpace--;
                        if (text.charAt(lastSpace) == ' ') break;
                    }
                    if (lastSpace != start) {
                        str = text.substring(start, lastSpace);
                        pos = lastSpace + 1;
                        break;
                    }
                    str = text.substring(start, pos);
                    break;
                }
                str = text.substring(start, pos);
                pos++;
                break;
            }
            vector.addElement(str);
        }
        return vector;
    }

    public String replaceAll(String str, String oldVal, String newVal) {
        String result = str;
        int lastIndex = 0;
        int index;
        while (true) {
            index = result.indexOf(oldVal, lastIndex);
            if (index != -1) {
                result = result.substring(0, index) + newVal + result.substring(index + oldVal.length());
                // The search resumes after the inserted text, so a newVal containing oldVal is not
                // replaced again; replaceAll("aXbX","X","YY") gives "aYYbYY".
                lastIndex = index + newVal.length();
            }
            if (index == -1) break;
        }
        return result;
    }

    public final void run() {
        long lastTime = 0;
        while (this.running) {
            // Busy loop that yields each pass and repaints once more than 33 ms have passed, about
            // 30 frames a second.
            Thread.yield();
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTime > 33) {
                lastTime = System.currentTimeMillis();
                repaint();
                // Blocks until paint finishes, so repaint requests cannot pile up ahead of the
                // game thread.
                serviceRepaints();
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setFont(this.font);
        if (this.scene.initialized) {
            try {
                // Each update advances by a fixed 33 ms, whatever time actually passed, and only
                // scenes already initialized are updated.
                this.scene.update(33);
            } catch (Exception e) {
                this.errorMessage = "Process:" + e.toString();
                this.hasError = true;
                e.printStackTrace();
                System.out.println(e);
            }
        }
        try {
            if (!this.scene.initialized) {
                // A newly set scene is initialized and painted in the same frame but not updated
                // until the next frame; keys pressed during init are discarded.
                this.scene.init();
                resetKeyQueue();
            }
        } catch (Exception e) {
            this.errorMessage = "Initialize:" + e.toString();
            this.hasError = true;
        }
        if (this.scene.initialized) {
            try {
                this.scene.paint(g);
            } catch (Exception e) {
                this.errorMessage = "Path:" + e.toString();
                this.hasError = true;
            }
        }
    }

    public final int drawDialog(Graphics g, int contentHeight, Scene scene, String title, int flags) {
        int screenW = getWidth();
        int screenH = getHeight();
        int titleH = g.getFont().getHeight() + 3;
        // Shift binds looser than minus, so the whole height-minus-baseline difference is halved.
        int textOffsetY = g.getFont().getHeight() - g.getFont().getBaselinePosition() >> 1;
        int width = screenW - 4;
        int x = screenW - width >> 1;

        Image leftImg = scene.images[26];
        Image rightImg = scene.images[27];
        int titleY = titleH + 2;
        int contentTotalH = leftImg.getHeight() + 2;
        int y = 0;

        // 32 anchors the dialog to the bottom, 2 centres it vertically
        if (flags == 32) {
            y = screenH - titleY - contentTotalH - contentHeight - 4;
        } else if (flags == 2) {
            y = screenH - titleY - contentTotalH - contentHeight - 4 >> 1;
        }

        // The dialog stacks three boxed bands: the title at y, the content area at contentY, and
        // an image band at imageY holding images 26 and 27 in its corners.
        int imageY = y + titleY + contentHeight + 3;
        int contentY = y + titleY + 2;

        g.setColor(0xBC7C00);
        g.fillRect(x + 1, contentY, width - 2, contentHeight);
        g.setColor(0xBC7C00);
        g.fillRect(x + 1, y + 1, width - 2, titleY);
        g.fillRect(x + 1, imageY, width - 2, contentTotalH);

        g.setColor(0x553C0B);
        g.drawRect(x, y, width - 1, titleH + 3);
        g.drawRect(x, contentY - 1, width - 1, contentHeight + 1);
        g.drawRect(x, imageY - 1, width - 1, contentTotalH + 1);

        int dividerW = width - 3;
        g.drawRect(x, imageY - 1, leftImg.getWidth() + 2, contentTotalH + 1);
        g.drawRect(x + dividerW - rightImg.getWidth(), imageY - 1, rightImg.getWidth() + 2, contentTotalH + 1);

        g.drawImage(leftImg, x + 1, imageY + 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(rightImg, x + dividerW, imageY + 1, Graphics.TOP | Graphics.RIGHT);

        int titleX = x + (width >> 1);
        g.setColor(0xFFF000);
        g.drawString(title, titleX, y + textOffsetY + 1, Graphics.TOP | Graphics.HCENTER);

        // The y where the caller should start drawing its own content, just inside the content
        // box.
        return contentY + 2;
    }

    protected final void keyPressed(int keyCode) {
        enqueueKey(keyCode, 0);
    }

    protected final void keyReleased(int keyCode) {
        enqueueKey(keyCode, 1);
    }

    private void enqueueKey(int keyCode, int state) {
        synchronized (keyQueue) {
            try {
                // When the ring is full, the new event is dropped rather than overwriting the
                // oldest.
                if ((queueTail + 1) % 32 == queueHead) return;
                keyQueue[queueTail][0] = state;
                keyQueue[queueTail][1] = keyCode;
                queueTail++;
                if (queueTail == 32) queueTail = 0;
            } catch (Exception e) {
                this.errorMessage = "Key:" + e.toString();
                this.hasError = true;
            }
        }
    }

    protected final void hideNotify() {
        // Keys held while the canvas is hidden are discarded, so no stale press arrives after
        // showNotify.
        synchronized (this.scene) {
            if (this.scene.initialized) {
                this.scene.hide();
            }
        }
        resetKeyQueue();
    }

    protected final void showNotify() {
        resetKeyQueue();
    }

    /**
     * Read once and cached, even if reading failed partway. The first byte is the total slot count
     * and must cover four count-prefixed groups. The second group is tagged with type -3 and the
     * third with -2. The fourth reads its type from the data.
     */
    public final Cell[] loadMenuItems() {
        if (this.menuItems == null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(readResource("c.it")));
            try {
                // Slots are filled in file order across all groups through the shared index; slots
                // not reached stay null.
                this.menuItems = new Cell[stream.readByte()];
                int index = 0;
                byte count = stream.readByte();
                for (int i = 0; i < count; i++) {
                    Cell cell = new Cell();
                    cell.label = stream.readUTF();
                    cell.info = stream.readUTF();
                    cell.price = stream.readShort();
                    cell.locked = stream.readBoolean();
                    cell.owned = stream.readBoolean();
                    cell.type = stream.readByte();
                    cell.count = stream.readByte();
                    cell.radius = stream.readByte();
                    cell.splashSize = stream.readByte();
                    cell.frameCount = stream.readByte();
                    cell.splashFrame = stream.readByte();
                    cell.splashType = stream.readByte();
                    cell.kind = stream.readByte();
                    cell.level = stream.readByte();
                    cell.range = stream.readByte();
                    cell.speed = stream.readByte();
                    cell.damage = stream.readByte();
                    cell.fragmentCount = stream.readByte();
                    cell.lifetime = stream.readByte();
                    cell.maxCount = stream.readByte();
                    cell.splashKind = stream.readByte();
                    cell.visible = stream.readBoolean();
                    cell.description = stream.readUTF();
                    this.menuItems[index++] = cell;
                }
                count = stream.readByte();
                for (int i = 0; i < count; i++) {
                    Cell cell = new Cell();
                    cell.label = stream.readUTF();
                    cell.info = stream.readUTF();
                    cell.price = stream.readShort();
                    cell.locked = stream.readBoolean();
                    cell.owned = stream.readBoolean();
                    cell.type = stream.readByte();
                    cell.count = stream.readByte();
                    cell.radius = stream.readByte();
                    cell.splashSize = stream.readByte();
                    cell.frameCount = stream.readByte();
                    cell.splashFrame = stream.readByte();
                    cell.splashType = stream.readByte();
                    cell.kind = stream.readByte();
                    cell.level = stream.readByte();
                    cell.range = stream.readByte();
                    cell.speed = stream.readByte();
                    cell.damage = stream.readByte();
                    cell.fragmentCount = stream.readByte();
                    cell.lifetime = stream.readByte();
                    cell.maxCount = stream.readByte();
                    cell.splashKind = stream.readByte();
                    cell.visible = stream.readBoolean();
                    cell.description = stream.readUTF();
                    // The type read from the data is overwritten after the full record has been
                    // consumed, so the stream stays aligned.
                    cell.type = -3;
                    this.menuItems[index++] = cell;
                }
                count = stream.readByte();
                for (int i = 0; i < count; i++) {
                    Cell cell = new Cell();
                    // This group uses a shorter record, so fields not read keep the Cell defaults.
                    cell.label = stream.readUTF();
                    cell.info = stream.readUTF();
                    cell.kind = stream.readByte();
                    cell.level = stream.readByte();
                    cell.range = stream.readByte();
                    cell.description = stream.readUTF();
                    cell.type = -2;
                    this.menuItems[index++] = cell;
                }
                count = stream.readByte();
                for (int i = 0; i < count; i++) {
                    Cell cell = new Cell();
                    cell.label = stream.readUTF();
                    cell.price = stream.readShort();
                    cell.type = stream.readByte();
                    cell.amount = stream.readByte();
                    cell.description = stream.readUTF();
                    this.menuItems[index++] = cell;
                }
            } catch (Exception ignored) {}
        }
        return this.menuItems;
    }

    /**
     * Returns the Manhattan distance from (px,py) to the nearest point of the segment, with the
     * projection kept in hundredths. For (0,0)-(10,0) and (4,3): dot 40, lenSq 100, param 40,
     * nearest point (4,0), result 3. For (15,2) param 150 clamps to (10,0), giving 7.
     */
    public static int distanceToSegment(int x1, int y1, int x2, int y2, int px, int py) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dot = dx * (px - x1) + dy * (py - y1);
        int lenSq = dx * dx + dy * dy;
        // A zero-length segment is treated as the single point (x1,y1).
        if (lenSq == 0) {
            return Math.abs(x1 - px) + Math.abs(y1 - py);
        }
        // Integer products require coordinates small enough that 100*dot and lenSq fit in int, and
        // truncation pulls the nearest point toward (x1,y1).
        int param = 100 * dot / lenSq;
        int closestX, closestY;
        if (param <= 0) {
            closestX = x1;
            closestY = y1;
        } else if (param >= 100) {
            closestX = x2;
            closestY = y2;
        } else {
            closestX = x1 + param * dx / 100;
            closestY = y1 + param * dy / 100;
        }
        return Math.abs(closestX - px) + Math.abs(closestY - py);
    }
}
