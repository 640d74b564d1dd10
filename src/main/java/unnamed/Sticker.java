package unnamed;

import android.graphics.Bitmap;

/**
 * A picture laid at (x, y) that travels (dx, dy) over one loop.
 */
public class Sticker {
    final Bitmap bitmap;
    final float x, y, dx, dy;

    public Sticker(Bitmap bitmap, float x, float y, float dx, float dy) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
    }

    public Sticker scale(float f) {
        // Each side is at least 1 px, since a 0 px bitmap is refused; position and travel scale
        // alike, e.g. f 0.5 halves all four.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * f)), Math.max(1, Math.round(bitmap.getHeight() * f)), true);
        return new Sticker(scaled, x * f, y * f, dx * f, dy * f);
    }
}
