import java.util.Hashtable;

/**
 * Loads the art by id from the resource /<id>.png and keeps it until the next scene clears the
 * cache.
 */
public final class ImageLoader {

    private static Hashtable<Integer, Image> cache = new Hashtable<Integer, Image>();

    /** Returns null for an id with no resource. */
    public static final Image load(int id) {
        Image image = cache.get(id);
        if (image == null) {
            try {
                javax.microedition.lcdui.Image picture = javax.microedition.lcdui.Image.createImage("/" + id + ".png");
                image = new Image();
                image.image = picture;
                image.width = (short) picture.getWidth();
                image.height = (short) picture.getHeight();
                cache.put(id, image);
            } catch (Exception e) {
                return null;
            }
        }
        return image;
    }

    public static final void clear() {
        cache.clear();
    }
}
