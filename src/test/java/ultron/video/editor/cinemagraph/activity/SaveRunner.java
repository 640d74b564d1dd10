package ultron.video.editor.cinemagraph.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ultron.video.editor.cinemagraph.R;
import unnamed.VideoController;

/**
 * The start: plays the editor's part and saves the project folder given by -Dinput into -Dout.
 * Its name is not one that surefire runs by default: run it with -Dtest=SaveRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveRunner {

    /**
     * Copies a project folder into the app's files/projects/&lt;id&gt;/ and starts the save screen on
     * it, as the editor does.
     */
    static ActivityController<VAO_SaveActivity> start(File project, long id) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "projects/" + id);
        // Files of the same name are replaced; other files already in the folder stay.
        dir.mkdirs();
        // project must be a folder: listFiles gives null otherwise and the loop throws.
        for (File f : project.listFiles())
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent intent = new Intent(app, VAO_SaveActivity.class)
                .putExtra(VAO_SaveActivity.KEY_EXTRA, VideoController.getInstance(app).getItem(id))
                .putExtra("imagepath", new File(dir, "image.png").getPath());
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(VAO_SaveActivity.class, intent).setup();
    }

    /**
     * Keeps a save started after it from running until the returned latch is counted down (or a
     * minute has passed), so that the screen can be checked while it saves.
     */
    static CountDownLatch holdSave() {
        CountDownLatch hold = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this waiting task holds back every
        // task queued after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                // The minute's limit keeps a test that never counts down from hanging the
                // executor.
                hold.await(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // The flag is set again so the executor's thread still sees the interrupt.
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /**
     * Waits until the save task has left the background, then runs what it posted to the main
     * thread.
     */
    static void awaitSave() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind the save on the serial executor, so it runs only after the save's
        // background work has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // Then runs on the main thread what the save posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The project gets id 1; without -Dinput the sample folder is used.
        VAO_SaveActivity activity = start(new File(System.getProperty("input", "example/project")), 1).get();
        awaitSave();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("txtper: " + ((TextView) activity.findViewById(R.id.txtper)).getText());
        File video = VAO_SaveActivity.outputFile;
        System.out.println("saved: " + video + " (" + video.length() + " bytes)");
        // A failed save leaves no file, and the toast printed above tells why.
        if (video.exists()) {
            File out = new File(System.getProperty("out", "target/saved.mp4"));
            Files.copy(video.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("copied to: " + out);
        }
    }
}
