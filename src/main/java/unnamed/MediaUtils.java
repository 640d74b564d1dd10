package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

public class MediaUtils {

    /**
     * The folder of that name on external storage, made when missing.
     */
    public static File getDirectory(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // The result of mkdirs is ignored; an existing folder also gives false.
        dir.mkdirs();
        return dir;
    }

    public static void scanFile(Context context, File file) {
        // With no MIME types and no callback, the scanner works out the type, and nothing is told
        // when it is done.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * The picture where the mask is painted, clear elsewhere; the whole picture without a mask.
     */
    public static Bitmap createMap(Bitmap bg, Bitmap mask, Bitmap.Config config) {
        return masked(bg, mask, PorterDuff.Mode.DST_IN, config);
    }

    /**
     * The picture where the mask is not painted; all clear without a mask.
     */
    public static Bitmap createInverseMap(Bitmap bg, Bitmap mask, Bitmap.Config config) {
        // A new bitmap starts fully clear, so nothing of the picture shows.
        if (mask == null)
            return Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), config);
        return masked(bg, mask, PorterDuff.Mode.DST_OUT, config);
    }

    private static Bitmap masked(Bitmap bg, Bitmap mask, PorterDuff.Mode mode, Bitmap.Config config) {
        Bitmap result = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), config);
        Canvas canvas = new Canvas(result);
        // The picture goes down first; the mask's alpha then keeps it (DST_IN) or removes it
        // (DST_OUT).
        canvas.drawBitmap(bg, 0, 0, null);
        if (mask != null) {
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(mode));
            // Only pixels under the mask bitmap change; outside its bounds the picture stays as
            // drawn.
            canvas.drawBitmap(mask, 0, 0, paint);
        }
        return result;
    }
}
