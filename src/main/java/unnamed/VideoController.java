package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the projects' items by id, one instance for the whole app.
 */
public class VideoController {
    private static VideoController instance;
    private final Map<Long, VideoItem> items = new HashMap<>();

    /**
     * Called from field initializers, before the caller's context is attached: the context is
     * not used.
     */
    public static synchronized VideoController getInstance(Context context) {
        // Made on first call under the class lock, so concurrent first calls share one instance.
        if (instance == null)
            instance = new VideoController();
        return instance;
    }

    public synchronized VideoItem getItem(long id) {
        // An unknown id gets a new, unloaded item that is kept for later calls; items are never
        // removed.
        VideoItem item = items.get(id);
        if (item == null) {
            item = new VideoItem(id);
            items.put(id, item);
        }
        return item;
    }
}
