package unnamed;

import android.graphics.Bitmap;

/**
 * Renders the moving part of a picture at a time within its loop.
 */
public class FrameRenderer {
    private static final FrameRenderer INSTANCE = new FrameRenderer();

    public static FrameRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * A new bitmap with the map and each sticker moved by its travel x time / duration.
     */
    public Bitmap renderFrame(BitmapSequence sequence, int duration, float fps, float time, Bitmap.Config config) {
        // fps is not used; e.g. time 500 of duration 1000 moves each sticker half its travel.
        return sequence.draw(time / duration, config);
    }

    /**
     * 0 at the loop's start and end, 255 half way, so that two renders half a loop apart add up
     * to full.
     */
    public int getAlpha(int duration, float time) {
        // E.g. duration 1000: time 0 gives 0, 250 gives 128 (127.5 rounded), 500 gives 255, 1000
        // gives 0.
        return Math.round(255 * (1 - Math.abs(2 * time / duration - 1)));
    }
}
