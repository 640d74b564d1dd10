/*
 * Robolectric tests of the save screen, driven through SaveRunner. Each test copies a project into
 * the app's files and starts the screen. Most then wait for the background save before checking
 * the MP4, the gallery entry, the controls, the share intents and the orientation lock. Two tests
 * first park a task on AsyncTask's serial executor so the screen can be checked mid-save, then
 * release it. idle moves the main looper's simulated clock so that posted and delayed UI work
 * runs. Decoded frames are checked by sampling pixels within a tolerance, since H.264 is lossy.
 */
package ultron.video.editor.cinemagraph.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import ultron.video.editor.cinemagraph.R;
import ultron.video.editor.cinemagraph.View.MyVideoView;

@RunWith(RobolectricTestRunner.class)
public class VAO_SaveActivityTest {
    /**
     * Relative to the working directory, so the tests must run from the folder that holds
     * example/.
     */
    static final File SAMPLE = new File("example/project");

    /**
     * Every test built on this fails early, at the toast check, if the save itself failed.
     */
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

        // The first insert into the content resolver must be the gallery row, with DATA set to the
        // video's absolute path, and the media scanner must have been given the same path.
        ShadowContentResolver.InsertStatement row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(video.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.Video.Media.DATA));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getAbsolutePath()));

        assertEquals("100%", ((TextView) activity.findViewById(R.id.txtper)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.frmVideo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rvVideo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_home).getVisibility());
        for (int id : new int[]{R.id.ivshare1, R.id.ivshare2, R.id.ivshare3, R.id.ivsharemore})
            assertTrue(activity.findViewById(id).isEnabled());
        // SENSOR again shows that the orientation lock taken during the save (NOSENSOR, checked
        // further down) was released.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void everyFrameIsCroppedAndOnlyTheMaskedPartMoves() throws Exception {
        saved();
        // FrameGrab decodes in order, so loop index i is the frame number. Each YUV frame is
        // converted into the one reused RGB Picture.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(VAO_SaveActivity.outputFile));
        Picture frame = Picture.create(240, 180, ColorSpace.RGB);
        // Opaque ARGB ints, of which assertColor compares only the low 24 bits.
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
                // Crop coordinates are picture minus (40, 30), so the resting sticker covers crop
                // x 70-90, y 50-70: x 80 is green and x 110 background.
                assertColor(green, frame, 80, 60);
                assertColor(blue, frame, 110, 60);
            } else if (i == 15) {
                // At 30 fps, frame 15 is 500 of 1000 ms, a share of 0.5: 60 x 0.5 = 30 px, so the
                // sticker covers crop x 100-120.
                assertColor(blue, frame, 80, 60);
                assertColor(green, frame, 110, 60);
            }
        }
    }

    @Test
    public void aFailedSaveToastsItsErrorAndShowsNoResult() throws Exception {
        // Holds the sample's pictures with its own item.json. Id 2 keeps it apart from project 1,
        // both in the app's files and in VideoController.
        File broken = Files.createTempDirectory("broken").toFile();
        for (String name : new String[]{"image.png", "mask.png", "sticker.png"})
            Files.copy(new File(SAMPLE, name).toPath(), new File(broken, name).toPath());
        // maxSize 0 makes the scaled picture empty, which Bitmap refuses while rendering.
        Files.write(new File(broken, "item.json").toPath(), "{\"name\": \"broken\", \"duration\": 1000, \"maxSize\": 0}".getBytes());
        VAO_SaveActivity activity = SaveRunner.start(broken, 2).get();
        SaveRunner.awaitSave();

        // The toast carries the exception's own message, here the one Bitmap.createBitmap gives
        // for an empty size.
        assertEquals("width and height must be > 0", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.rvVideo).getVisibility());
        assertFalse(activity.findViewById(R.id.ivshare1).isEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        // Unlike during a save, back closes the screen once the failed save is over.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theVideoItsFrameAndTheButtonPlayAndPauseWhileTheTimeFollows() throws Exception {
        VAO_SaveActivity activity = saved();
        MyVideoView video = activity.findViewById(R.id.videoView);
        View button = activity.findViewById(R.id.ivPlayPause);
        TextView elapsed = activity.findViewById(R.id.tvDuration1);
        // 3725000 ms is 1 h 2 min 5 s, shown as 01:02:05. The 125000 ms position shows as 02:05.
        shadowOf(video).setDuration(3725000);
        video.seekTo(125000);

        // A click on the video starts it. After 600 ms of looper time the play/pause button is
        // hidden and the elapsed time follows the position.
        activity.findViewById(R.id.videoView).performClick();
        assertTrue(video.isPlaying());
        idle(600);
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals("02:05", elapsed.getText().toString());
        assertEquals("01:02:05", ((TextView) activity.findViewById(R.id.tvDuration)).getText().toString());
        // A seek during play must show within 100 ms of looper time.
        video.seekTo(130000);
        idle(100);
        assertEquals("02:10", elapsed.getText().toString());

        // This view pauses the video. While paused, the 140000 ms seek is not shown, and the time
        // stays at 02:10.
        activity.findViewById(R.id.list_item_video_clicker).performClick();
        assertFalse(video.isPlaying());
        idle(600);
        assertEquals(View.VISIBLE, button.getVisibility());
        video.seekTo(140000);
        idle(300);
        assertEquals("02:10", elapsed.getText().toString());

        // The button resumes play, and the pending 140000 ms position then shows as 02:20.
        button.performClick();
        assertTrue(video.isPlaying());
        idle(100);
        assertEquals("02:20", elapsed.getText().toString());
    }

    @Test
    public void thePreparedPlayerSetsTheBarWhichSeeksItAndTheEndShowsTheButton() throws Exception {
        VAO_SaveActivity activity = saved();
        MyVideoView video = activity.findViewById(R.id.videoView);
        SeekBar bar = activity.findViewById(R.id.sbVideo);
        String path = VAO_SaveActivity.outputFile.getAbsolutePath();
        assertEquals(path, shadowOf(video).getVideoPath());
        // The shadow player needs media info for the path: 65000 ms long, prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(65000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Calls the screen's prepared listener directly, as the VideoView would.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // The bar's max is 500 ms short of the 65000 ms length.
        assertEquals(64500, bar.getMax());
        idle(0);
        // Once the posted work has run, the player has been moved to 100 ms.
        assertEquals(100, player.getCurrentPosition());
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.tvDuration)).getText().toString());

        // A tap at the bar's middle. The loose bounds, 20000 to 44500, allow for how the touch
        // maps to progress, but the video must then be at exactly that progress.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        assertTrue(bar.getProgress() > 20000 && bar.getProgress() < 44500);
        assertEquals(bar.getProgress(), video.getCurrentPosition());

        video.performClick();
        idle(600);
        // Calling the completion listener ends play: the button reappears and the elapsed time
        // shows the full 01:05.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        idle(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivPlayPause).getVisibility());
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.tvDuration1)).getText().toString());
    }

    @Test
    public void eachShareButtonSendsTheVideoToItsAppOrToAChooser() throws Exception {
        VAO_SaveActivity activity = saved();
        byte[] video = Files.readAllBytes(VAO_SaveActivity.outputFile.toPath());
        // Each row pairs a share button with its label. A null package means the system chooser,
        // which must wrap a plain send intent.
        int[][] buttons = {{R.id.ivshare1, R.id.tvshare1}, {R.id.ivshare2, R.id.tvshare2}, {R.id.ivshare3, R.id.tvshare3}, {R.id.ivsharemore, R.id.tvsharemore}};
        String[] packages = {"com.facebook.katana", "com.whatsapp", "com.instagram.android", null};
        for (int i = 0; i < 4; i++) {
            tap(activity, buttons[i][0], buttons[i][1]);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            if (packages[i] == null) {
                assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("video/*", sent.getType());
            assertEquals(packages[i], sent.getPackage());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.app_name)));
            // Reading the content URI back through the resolver, which goes through the provider's
            // openFile, must give the saved file byte for byte.
            Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("ultron.video.editor.cinemagraph.provider", uri.getAuthority());
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(video, in.readAllBytes());
            }
        }
    }

    @Test
    public void aMissingAppIsToldInAToast() throws Exception {
        VAO_SaveActivity activity = saved();
        // With checkActivities on, starting an activity that nothing resolves throws, as on a
        // phone without the app. The screen must catch this and show a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, R.id.ivshare1, R.id.tvshare1);
        assertEquals("Facebook doesn't installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void homeClosesTheScreenWithResultOk() throws Exception {
        VAO_SaveActivity activity = saved();
        activity.findViewById(R.id.iv_home).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whileSavingThePictureAndTheAdShowAndBackIsIgnoredUntilTheEnd() throws Exception {
        // Queued before the screen starts, so the save task waits behind it on the serial
        // executor.
        CountDownLatch hold = SaveRunner.holdSave();
        VAO_SaveActivity activity = SaveRunner.start(SAMPLE, 1).get();
        // Glide loads the picture in the background and shows it fitted to the 320 px wide view.
        ImageView picture = activity.findViewById(R.id.ivImage);
        // Polls up to 200 x 50 ms, about 10 s of real time, idling the looper each round so that
        // Glide's result is delivered.
        for (int i = 0; i < 200 && picture.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(320, picture.getDrawable().getIntrinsicWidth());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.nativeadcontainer)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_progress).getVisibility());
        // While the save runs, the orientation is locked to NOSENSOR and back is ignored. Both
        // hold until awaitSave has run the save's main-thread work.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        hold.countDown();
        SaveRunner.awaitSave();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aConfigurationChangeDuringTheSaveHandsTheTaskOver() throws Exception {
        CountDownLatch hold = SaveRunner.holdSave();
        ActivityController<VAO_SaveActivity> controller = SaveRunner.start(SAMPLE, 1);
        // During the save, the running task is handed to the next instance. After the save,
        // nothing is handed over.
        assertTrue(controller.get().onRetainNonConfigurationInstance() instanceof VAO_SaveActivity.VideoSaveTask);
        hold.countDown();
        SaveRunner.awaitSave();
        assertNull(controller.get().onRetainNonConfigurationInstance());
        // A rotation after the save shows the saved video again instead of saving it anew.
        VAO_SaveActivity rotated = controller.recreate().get();
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.rvVideo).getVisibility());
        assertEquals(VAO_SaveActivity.outputFile.getAbsolutePath(), shadowOf((MyVideoView) rotated.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void timesShowWholeSecondsAndSeekPositionsRoundDownToThem() {
        // Built with new, outside Robolectric's lifecycle, so these two methods must not depend on
        // onCreate.
        VAO_SaveActivity activity = new VAO_SaveActivity();
        // Times are floored to whole seconds: 999 ms shows as 00:00 and 125999 ms as 02:05. Hours
        // appear only when they are not zero.
        assertEquals("00:00", activity.formatTime(999));
        assertEquals("02:05", activity.formatTime(125999));
        assertEquals("01:02:05", activity.formatTime(3725000));
        // 50% of 7300 ms is 3650, which is rounded down to whole seconds: 3000.
        assertEquals(3000, activity.calcSeekPosition(50, 7300));
    }

    /**
     * Presses and releases a share button: its label turns colorAccent, then gray, and the click
     * runs.
     */
    static void tap(Activity activity, int button, int label) {
        View view = activity.findViewById(button);
        TextView text = activity.findViewById(label);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(activity.getColor(R.color.colorAccent), text.getCurrentTextColor());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(activity.getColor(R.color.gray), text.getCurrentTextColor());
        // Runs the click that the view posts to the main looper on ACTION_UP.
        idle(0);
    }

    static void idle(long millis) {
        // Moves the clock forward by millis and runs every task due by then, so 0 runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each of the RGB pixel's channels (stored less 128) is near the expected colour's.
     */
    static void assertColor(int expected, Picture frame, int x, int y) {
        // Plane 0 of an RGB Picture holds R, G and B bytes for each pixel, row by row.
        byte[] rgb = frame.getPlaneData(0);
        for (int c = 0; c < 3; c++) {
            // For example, (4, 4) in a 240-wide frame starts at (4 x 240 + 4) x 3 = 2892.
            int actual = rgb[(y * frame.getWidth() + x) * 3 + c] + 128;
            // Channels 0, 1 and 2 shift the expected colour by 16, 8 and 0, picking red, green and
            // blue. A difference under 48 passes, so 0x1565C0 accepts any red from 0 to 68.
            assertTrue(String.format("channel %d at %d,%d is %d, not near #%06X", c, x, y, actual, expected & 0xFFFFFF),
                    Math.abs(actual - (expected >> (16 - 8 * c) & 0xFF)) < 48);
        }
    }
}
