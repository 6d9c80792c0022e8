/*
 * Keeps a static cache of images by id, held through weak references, so an image no longer used
 * elsewhere can be collected and later recreated. getImage returns a live cached image, or asks a
 * creator to build one and caches the result. registerImage adds an entry only when the id is
 * absent.
 */
package melvotra.image;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import melvotra.io.FileSystem;

/**
 * Manages image loading.
 */
public class ImageManager {

    /**
     * Entries whose image has been collected stay in the map until a later put replaces them.
     */
    private static final Map<String, WeakReference<Image>> s_imageCache =
        new HashMap<String, WeakReference<Image>>();

    public static IImage getImage(String id) {
        int fsOptions = 3;
        int creatorOptions = 2;
        return getImage(id, fsOptions, creatorOptions);
    }

    /**
     * Provide a default creator that supports having an image either on disk or as a file
     * in a vfs.
     */
    public static IImage getImage(String id, int fsOptions, int imageOptions) {
        return getImage(id, new FileImageCreator(FileSystem.INSTANCE, imageOptions, fsOptions));
    }

    public static IImage getImage(String id, IImageCreator creator) {
        WeakReference<Image> imageref = s_imageCache.get(id);
        IImage image = imageref != null ? imageref.get() : null;
        // A null creator turns a cache miss into a null result.
        if (image == null && creator != null) {
            image = creator.create(id);
            if (image != null) {
                // The creator must return an Image, since the cast throws ClassCastException for
                // any other IImage.
                s_imageCache.put(id, new WeakReference<Image>((Image) image));
            }
        }
        return image;
    }

    public static void registerImage(String id, Image img) {
        // containsKey is true even when the stored reference has been cleared, so such an entry
        // blocks registration.
        if (!s_imageCache.containsKey(id)) {
            s_imageCache.put(id, new WeakReference<Image>(img));
        }
    }
}
