package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * The moving part of a picture (its map) and the stickers laid over it, in order.
 */
public class BitmapSequence {
    final Bitmap map;
    final List<Sticker> stickers = new ArrayList<>();

    public BitmapSequence(Bitmap map) {
        this.map = map;
    }

    public void add(Sticker sticker) {
        stickers.add(sticker);
    }

    /**
     * A new mutable bitmap with the map and each sticker at its place.
     */
    public Bitmap toBitmap(Bitmap.Config config) {
        // Share 0 leaves every sticker at rest at its (x, y).
        return draw(0, config);
    }

    /**
     * Draws the map, and each sticker moved by the given share of its travel.
     */
    Bitmap draw(float share, Bitmap.Config config) {
        // The result takes the map's size; a sticker past its edges is clipped.
        Bitmap result = Bitmap.createBitmap(map.getWidth(), map.getHeight(), config);
        Canvas canvas = new Canvas(result);
        // Bitmap filtering smooths stickers drawn at fractional positions.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(map, 0, 0, paint);
        // Drawn in the order added, so a later sticker covers an earlier one.
        for (Sticker s : stickers)
            canvas.drawBitmap(s.bitmap, s.x + s.dx * share, s.y + s.dy * share, paint);
        return result;
    }
}
