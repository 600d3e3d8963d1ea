import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen. GameScreen calls init before the first update; init loads through show
 * unless the scene was already shown by a transition.
 */
public abstract class Scene {
    public final GameScreen game;
    public Image[] images;
    public String[] strings;
    /** The scene's resources are loaded. */
    public boolean visible;
    /** The scene is ready to update and paint. */
    public boolean initialized;

    public Scene(GameScreen game) {
        this.game = game;
    }

    public final void init() {
        if (!visible) {
            show();
        }
        initialized = true;
    }

    public abstract void show();

    public abstract void paint(Graphics graphics);

    public abstract void update(long deltaMs);

    public abstract void hide();

    public ResourceBundle loadBundle() {
        return new ResourceBundle(game.readResource(ResourceBundle.NAME));
    }

    public void loadFrame(ResourceBundle bundle, int index) {
        if (images == null || images.length <= index) {
            Image[] grown = new Image[index + 1];
            if (images != null) {
                System.arraycopy(images, 0, grown, 0, images.length);
            }
            images = grown;
        }
        images[index] = bundle.getImage(index);
    }
}
