package unnamed;

import android.graphics.Bitmap;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;
import java.io.IOException;

/**
 * Encodes bitmaps of one size as the frames of an H.264 MP4 file.
 */
public class VideoEncoder {
    private final AndroidSequenceEncoder encoder;

    public VideoEncoder(File file, int width, int height, float fps, int duration) throws IOException {
        // width, height and duration are not used; fps is rounded to a whole number, e.g. 29.97
        // gives 30.
        encoder = AndroidSequenceEncoder.createSequenceEncoder(file, Math.round(fps));
    }

    public void encodeFrame(Bitmap frame) throws IOException {
        encoder.encodeImage(frame);
    }

    public void finish() throws IOException {
        encoder.finish();
    }
}
