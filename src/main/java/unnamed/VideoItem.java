/*
 * An item starts with only its id and gets its data from load, so until then the getters give null
 * or 0, and getWidth and getHeight throw. load decodes the picture before it reads the crop,
 * because the default crop is the picture's size. A Parcel carries only the id.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A photo project, read from the folder projects/&lt;id&gt;/ of the app's files: item.json, the
 * picture image.png, an optional mask.png and the stickers' pictures.
 */
public class VideoItem implements Parcelable {
    private final long id;
    private String name;
    private int duration;
    private int maxSize;
    private Rect cropRect;
    private Bitmap bitmap;
    private Bitmap mask;
    private final List<Sticker> stickers = new ArrayList<>();

    public VideoItem(long id) {
        this.id = id;
    }

    /**
     * Fills the fields from disk. Any unreadable file, undecodable picture or missing required key
     * (name, duration, maxSize) becomes an IllegalStateException naming the folder. Fields set
     * before the failure keep their new values.
     */
    public void load(Context context, VideoController controller) {
        File dir = new File(context.getFilesDir(), "projects/" + id);
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(dir, "item.json").toPath()), "UTF-8"));
            bitmap = decode(new File(dir, "image.png"));
            File maskFile = new File(dir, "mask.png");
            // A missing mask leaves mask null, but a mask file that is present and cannot be
            // decoded fails the whole load.
            mask = maskFile.exists() ? decode(maskFile) : null;
            name = json.getString("name");
            duration = json.getInt("duration");
            maxSize = json.getInt("maxSize");
            JSONArray crop = json.optJSONArray("crop");
            // With no crop array, the crop is the whole picture. An array is read as left, top,
            // right, bottom, so [40, 30, 280, 210] gives a 240x180 rect starting at (40, 30).
            cropRect = crop == null ? new Rect(0, 0, getWidth(), getHeight())
                    : new Rect(crop.getInt(0), crop.getInt(1), crop.getInt(2), crop.getInt(3));
            // Cleared so that a second load replaces the stickers instead of adding to them.
            stickers.clear();
            JSONArray list = json.optJSONArray("stickers");
            // With no stickers key there are no stickers. Each entry names its picture file in the
            // folder and gives x, y, dx and dy as numbers.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                stickers.add(new Sticker(decode(new File(dir, s.getString("image"))),
                        (float) s.getDouble("x"), (float) s.getDouble("y"), (float) s.getDouble("dx"), (float) s.getDouble("dy")));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the project " + dir + ": " + e.getMessage(), e);
        }
    }

    /**
     * BitmapFactory gives null for a missing or unreadable file. Turning that into an IOException
     * lets load report it like a read error.
     */
    private static Bitmap decode(File file) throws IOException {
        Bitmap b = BitmapFactory.decodeFile(file.getPath());
        if (b == null)
            throw new IOException("not a picture: " + file.getName());
        return b;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getMask() {
        return mask;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * Returns the live list, so changes made through it show in the item and are wiped by the next
     * load.
     */
    public List<Sticker> getStickers() {
        return stickers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written, so createFromParcel makes a new, unloaded item, not the one
        // VideoController holds for that id.
        dest.writeLong(id);
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in.readLong());
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
