package ultron.video.editor.cinemagraph.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import ultron.video.editor.cinemagraph.R;

@RunWith(RobolectricTestRunner.class)
public class VAO_SaveActivityTest {
    static final File SAMPLE = new File("example/project");

    static VAO_SaveActivity saved() throws Exception {
        VAO_SaveActivity activity = SaveRunner.start(SAMPLE, 1).get();
        SaveRunner.awaitSave();
        assertEquals(activity.getString(R.string.save_msg_salvo), ShadowToast.getTextOfLatestToast());
        return activity;
    }

    @Test
    public void savesTheProjectAsAnMp4AndShowsTheResult() throws Exception {
        VAO_SaveActivity activity = saved();
        File video = new File(Environment.getExternalStorageDirectory(), "Cinemagraph/example.mp4");
        assertEquals(video, VAO_SaveActivity.outputFile);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video));
        // 1000 ms at 30 fps; the 240x180 crop scaled so that its longer side is maxSize 240
        assertEquals(30, demuxer.getVideoTrack().getMeta().getTotalFrames());
        Size size = demuxer.getVideoTrack().getMeta().getVideoCodecMeta().getSize();
        assertEquals(240, size.getWidth());
        assertEquals(180, size.getHeight());

        ShadowContentResolver.InsertStatement row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(video.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.Video.Media.DATA));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getAbsolutePath()));

        assertEquals("100%", ((android.widget.TextView) activity.findViewById(R.id.txtper)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.frmVideo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rvVideo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_home).getVisibility());
        for (int id : new int[]{R.id.ivshare1, R.id.ivshare2, R.id.ivshare3, R.id.ivsharemore})
            assertTrue(activity.findViewById(id).isEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void everyFrameIsCroppedAndOnlyTheMaskedPartMoves() throws Exception {
        saved();
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(VAO_SaveActivity.outputFile));
        Picture frame = Picture.create(240, 180, ColorSpace.RGB);
        int blue = 0xFF1565C0, yellow = 0xFFF9A825, green = 0xFF2E7D32;
        for (int i = 0; i < 30; i++) {
            Picture yuv = grab.getNativeFrame();
            ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, frame);
            // The picture's corners inside the crop, never its red border, and its white dot
            // (picture 70,60) in place: the crop (40,30) is taken from the full frame each time.
            assertColor(blue, frame, 4, 4);
            assertColor(yellow, frame, 235, 175);
            assertColor(Color.WHITE, frame, 30, 30);
            // The sticker (picture 110-130 x 80-100) travels 60 px in the mask over the loop: at
            // the start it is at rest, half a loop later 30 px on.
            if (i == 0) {
                assertColor(green, frame, 80, 60);
                assertColor(blue, frame, 110, 60);
            } else if (i == 15) {
                assertColor(blue, frame, 80, 60);
                assertColor(green, frame, 110, 60);
            }
        }
    }

    @Test
    public void aFailedSaveToastsItsErrorAndShowsNoResult() throws Exception {
        File broken = Files.createTempDirectory("broken").toFile();
        for (String name : new String[]{"image.png", "mask.png", "sticker.png"})
            Files.copy(new File(SAMPLE, name).toPath(), new File(broken, name).toPath());
        // maxSize 0 makes the scaled picture empty, which Bitmap refuses while rendering.
        Files.write(new File(broken, "item.json").toPath(), "{\"name\": \"broken\", \"duration\": 1000, \"maxSize\": 0}".getBytes());
        VAO_SaveActivity activity = SaveRunner.start(broken, 2).get();
        SaveRunner.awaitSave();

        assertEquals("width and height must be > 0", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.rvVideo).getVisibility());
        assertFalse(activity.findViewById(R.id.ivshare1).isEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        // Back stays ignored: nothing was saved.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    /**
     * Each of the RGB pixel's channels (stored less 128) is near the expected colour's.
     */
    static void assertColor(int expected, Picture frame, int x, int y) {
        byte[] rgb = frame.getPlaneData(0);
        for (int c = 0; c < 3; c++) {
            int actual = rgb[(y * frame.getWidth() + x) * 3 + c] + 128;
            assertTrue(String.format("channel %d at %d,%d is %d, not near #%06X", c, x, y, actual, expected & 0xFFFFFF),
                    Math.abs(actual - (expected >> (16 - 8 * c) & 0xFF)) < 48);
        }
    }
}
