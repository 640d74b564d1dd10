/*
 * Turns the VideoItem named in the launching intent into an mp4 file on a background task, then
 * plays and shares that file. onCreate looks the item up through VideoController and starts
 * VideoSaveTask unless a finished path survived in saved state. It keeps the share buttons
 * disabled until then. The task's completion callback stores the file path in path, registers the
 * file and calls showResult, which wires up the player. While the video plays, a Handler repeats
 * progressUpdater every 100 ms to drive the seek bar and time labels; pause, completion, seeking
 * and destroy remove it. The share intent is rebuilt from path on every click.
 */
package ultron.video.editor.cinemagraph.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;

import ultron.video.editor.cinemagraph.R;
import ultron.video.editor.cinemagraph.View.MyVideoView;
import ultron.video.editor.cinemagraph.anim_dialog.AnimatedLoadingIndicator;
import ultron.video.editor.cinemagraph.splash.utils.MyApplication;

import unnamed.AdManager;
import unnamed.BitmapSequence;
import unnamed.FrameRenderer;
import unnamed.MediaUtils;
import unnamed.Sticker;
import unnamed.VideoController;
import unnamed.VideoEncoder;
import unnamed.VideoItem;

public class VAO_SaveActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, MyVideoView.PlayPauseListener {
    private LinearLayout nativeAdContainer;
    /**
     * Target of the running save, shared with the save callback, which reads it to scan the file
     * and to set path; startSave replaces it on each save.
     */
    public static File outputFile = null;
    /**
     * Intent extra key under which the caller passes the VideoItem parcel; onCreate uses only its
     * id to fetch the controller's own copy.
     */
    public static String KEY_EXTRA = "VAO_MOTION_APPLICATION";
    private ImageView imageView;
    private TextView elapsedTimeTv;
    private TextView totalTimeTv;
    private MyVideoView videoView;
    private LinearLayout videoLayout;
    private ImageView playPauseBtn;
    private SeekBar seekBar;
    /**
     * Obtained at field initialization with this activity passed in, before onCreate runs;
     * onCreate and the save use it to resolve and load the item.
     */
    private VideoController controller = VideoController.getInstance(this);
    private Button shareFb, shareWhatsapp, shareInsta, sharemore;
    private TextView tvShare1, tvShare2, tvShare3, tvShare4;
    private FrameLayout savingLayout;
    /**
     * Save in progress; set by startSave and set to null when the save completes, so it stays
     * non-null after a failure.
     */
    private VideoSaveTask task;
    private AnimatedLoadingIndicator customProgress;
    private VideoItem videoItem;
    private String imagePath;
    /**
     * Home button; invisible until setupPlayer runs, so the user cannot finish with RESULT_OK
     * while the video is still being rendered.
     */
    private ImageView iv_home;
    /**
     * Set when playback completes and cleared when the user starts the video; while true,
     * progressUpdater stops rescheduling itself.
     */
    private boolean playbackEnded;
    /**
     * Last playback position in milliseconds as sampled by progressUpdater; onStopTrackingTouch
     * also overwrites it.
     */
    private int position;
    private Handler handler = new Handler();
    /**
     * Polls the player and reposts itself, so a single post from startProgressUpdates keeps it
     * running until it is removed or playback has ended. The seek bar progress is the raw position
     * in milliseconds, matching the max set in onPrepared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!playbackEnded) {
                position = videoView.getCurrentPosition();
                // Adds the nominal tick length, not the measured position, so 25 ticks add up to
                // 2500.
                elapsedMillis += 100;
                elapsedTimeTv.setText(formatTime(videoView.getCurrentPosition()));
                totalTimeTv.setText(formatTime(videoView.getDuration()));
                seekBar.setProgress(position);
                handler.postDelayed(this, 100);
            }
        }
    };
    private Long elapsedMillis = 0L;
    /**
     * Rebuilt at the start of every onClick once path is known, and read by the share cases of
     * that same call.
     */
    Intent shareIntent;
    /**
     * Percentage label on the saving screen, updated from updateProgress.
     */
    private TextView txtper;
    /**
     * Absolute path of the finished video; null until a save completes or saved state restores it,
     * and it decides whether onCreate starts a new save.
     */
    private String path;
    /**
     * Set once a save completes, so onResume keeps the saving screen hidden and the video layout
     * shown.
     */
    private boolean saveSuccess = false;


    /**
     * Fullscreen flags are set before super.onCreate and setContentView so the window starts
     * without a status bar. startSave runs before the player views are found. This works because
     * the task's completion callback reaches the main thread only after onCreate has returned.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_save);
        iv_home = findViewById(R.id.iv_home);
        iv_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        customProgress = findViewById(R.id.custom_progress);
        txtper = findViewById(R.id.txtper);
        savingLayout = findViewById(R.id.frmVideo);

        nativeAdContainer = findViewById(R.id.nativeadcontainer);

        MyApplication.showNativeAd(this, nativeAdContainer);

        imageView = findViewById(R.id.ivImage);

        Intent intent = getIntent();
        videoItem = intent.getParcelableExtra(KEY_EXTRA);
        // Optional image path; when present, Glide loads it into ivImage.
        imagePath = getIntent().getStringExtra("imagepath");
        if (imagePath != null) {
            Glide.with(this).load(imagePath).into(imageView);
        }
        // The parceled item serves only for its id: the controller's instance with that id
        // replaces it and is then loaded with this activity and the controller.
        videoItem = controller.getItem(videoItem.getId());
        videoItem.load(this, controller);
        // A recreated activity gets back the path of a finished save and does not save again.
        if (savedInstanceState != null)
            path = savedInstanceState.getString("path");
        if (path == null)
            startSave(false);

        videoLayout = findViewById(R.id.rvVideo);
        videoView = findViewById(R.id.videoView);
        elapsedTimeTv = findViewById(R.id.tvDuration1);
        totalTimeTv = findViewById(R.id.tvDuration);
        playPauseBtn = findViewById(R.id.ivPlayPause);
        seekBar = findViewById(R.id.sbVideo);

        shareFb = findViewById(R.id.ivshare1);
        shareFb.setOnClickListener(this);
        shareWhatsapp = findViewById(R.id.ivshare2);
        shareWhatsapp.setOnClickListener(this);
        shareInsta = findViewById(R.id.ivshare3);
        shareInsta.setOnClickListener(this);
        sharemore = findViewById(R.id.ivsharemore);
        sharemore.setOnClickListener(this);

        tvShare1 = findViewById(R.id.tvshare1);
        tvShare2 = findViewById(R.id.tvshare2);
        tvShare3 = findViewById(R.id.tvshare3);
        tvShare4 = findViewById(R.id.tvsharemore);

        shareFb.setOnTouchListener(this);
        shareWhatsapp.setOnTouchListener(this);
        shareInsta.setOnTouchListener(this);
        sharemore.setOnTouchListener(this);

        // Sharing stays off until showResult, because the share intent needs path.
        shareFb.setEnabled(false);
        shareWhatsapp.setEnabled(false);
        shareInsta.setEnabled(false);
        sharemore.setEnabled(false);
        iv_home.setVisibility(View.INVISIBLE);

        if (path != null)
            showResult();
    }

    /**
     * Keeps the finished path across recreation, so onCreate shows the result instead of rendering
     * again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }


    /**
     * Hands the current task, if any, to the framework to keep across a configuration change,
     * calling reset on it first.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (task != null)
            task.reset();
        return task;
    }


    /**
     * Locks the orientation and blocks outside-touch finishing while rendering, so turning the
     * device does not rotate the screen mid-save. The failure callback restores both, and
     * completion restores the orientation. withLogo decides whether the task stamps the launcher
     * icon on each frame and whether an ad is shown once the frame count is known; onCreate passes
     * false.
     */
    private void startSave(final boolean withLogo) {

        setFinishOnTouchOutside(false);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        task = new VideoSaveTask(this, videoItem);
        // getDuration is taken as the loop length in milliseconds; the task turns it into a frame
        // count at 30 fps.
        task.setFrameDuration(videoItem.getDuration());
        task.setMaxSize(videoItem.getMaxSize());
        task.setShowLogo(withLogo);

        // Output goes to the saved folder as the item name plus .mp4; the task deletes an existing
        // file at that path before encoding.
        outputFile = new File(MediaUtils.getDirectory(getResources().getString(R.string.saved_folder)).getPath() + "/" + videoItem.getName() + ".mp4");
        task.setListener(new SaveCallback() {
            @Override
            public void onFrameCountReady(int max) {
                // Called synchronously from onPreExecute, on the thread that called execute.
                if (withLogo && AdManager.getInstance() != null)
                    AdManager.getInstance().showAd();
            }

            @Override
            public void onProgress(int progress) {
            }

            // Runs on the background thread from doInBackground, so the toast is posted to the UI
            // thread.
            @Override
            public void onSaveFailed(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VAO_SaveActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });

                setFinishOnTouchOutside(true);

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            // Delivered from onPostExecute on the main thread, so views can be changed directly.
            // Clearing task marks that no save is pending. path must be set before showResult,
            // because the player and the share intent read it.
            @Override
            public void onSaveComplete(File outputFile) {

                task = null;
                Toast.makeText(VAO_SaveActivity.this, getResources().getString(R.string.save_msg_salvo), Toast.LENGTH_LONG).show();

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                // Uses the static outputFile rather than the parameter; for a save started here
                // both name the same path.
                MediaUtils.scanFile(VAO_SaveActivity.this, VAO_SaveActivity.outputFile);

                path = VAO_SaveActivity.outputFile.getAbsolutePath();

                MyApplication.onVideoSaved();

                showResult();

                saveSuccess = true;
                videoLayout.setVisibility(View.VISIBLE);
            }
        });

        // Launcher icon passed as the second execute argument; the task scales it and draws it
        // only when showLogo is set.
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, null);
        task.execute(outputFile.getPath(), logo);
    }

    /**
     * Swaps the saving screen for the player and enables sharing; both callers set path first.
     */
    private void showResult() {
        savingLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.VISIBLE);
        setupPlayer();
        shareFb.setEnabled(true);
        shareWhatsapp.setEnabled(true);
        shareInsta.setEnabled(true);
        sharemore.setEnabled(true);
    }

    /**
     * Points the video view at path and hooks up the controls; the progress updater starts only
     * when the view reports that playback has started.
     */
    private void setupPlayer() {
        iv_home.setVisibility(View.VISIBLE);
        videoView.setVideoPath(path);
        videoView.setOnPlayPauseListner(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    // Seeks 100 ms in, so a frame is shown instead of a blank view before
                    // playback.
                    mp.seekTo(100);

                    // The seek bar works in milliseconds and ends 500 ms short of the duration, so
                    // a 4000 ms clip gives a max of 3500.
                    seekBar.setMax(mp.getDuration() - 500);
                    calcSeekPosition(mp.getDuration(), mp.getDuration());
                    elapsedTimeTv.setText(formatTime(mp.getCurrentPosition()));
                    totalTimeTv.setText(formatTime(mp.getDuration()));

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.list_item_video_clicker).setOnClickListener(this);
        videoView.setOnClickListener(this);
        playPauseBtn.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // Stops polling, shows the full duration in both labels, then fades the play button back
        // in.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                playbackEnded = true;
                handler.removeCallbacks(progressUpdater);

                elapsedTimeTv.setText(formatTime(mp.getDuration()));
                totalTimeTv.setText(formatTime(mp.getDuration()));

                if ((handler != null) && (progressUpdater != null)) {
                    handler.removeCallbacks(progressUpdater);
                }
                // Fades from transparent to opaque over 500 ms; fillAfter keeps the button opaque
                // after the animation ends.
                final Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                animation.setFillAfter(true);
                playPauseBtn.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                        playPauseBtn.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    /**
     * PlayPauseListener callback: stops the polling and fades the play button in so the user can
     * resume.
     */
    @Override
    public void onVideoPaused() {
        if ((handler != null) && (progressUpdater != null)) {
            handler.removeCallbacks(progressUpdater);
        }
        final Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        playPauseBtn.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                playPauseBtn.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * Restarts polling and fades the play button out, hiding it when the fade ends.
     */
    @Override
    public void onVideoStarted() {
        startProgressUpdates();
        final Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        playPauseBtn.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                playPauseBtn.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE, so the button keeps its layout space while hidden.
                playPauseBtn.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Removes any pending post before adding one, so repeated calls leave a single pending update.
     */
    public void startProgressUpdates() {
        try {
            handler.removeCallbacks(progressUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler.postDelayed(progressUpdater, 100);
    }


    /**
     * Every click first rebuilds the share intent when path is set, so the share cases use the
     * current file. From Android M on, the file is shared through FileProvider with a fixed
     * authority string, which yields a content Uri; older releases use a plain file Uri. The three
     * play/pause ids all toggle playback.
     */
    public void onClick(View view) {

        if ((path != null) && (!path.isEmpty())) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " Create By : https://play.google.com/store/apps/details?id=" + getPackageName());
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String provider = "ultron.video.editor.cinemagraph.provider";
                uri = FileProvider.getUriForFile(this, provider, new File(path));
            } else {
                uri = Uri.fromFile(new File(path));
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        switch (view.getId()) {
            case R.id.list_item_video_clicker:
            case R.id.ivPlayPause:
            case R.id.videoView:

                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                    // Clearing the flag lets progressUpdater keep reposting after a replay that
                    // follows completion.
                    playbackEnded = false;
                }
                break;

            // Targets one app by package name; if no installed app matches, startActivity throws
            // and the catch shows a toast instead.
            case R.id.ivshare1:
                try {
                    shareIntent.setPackage("com.facebook.katana");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(VAO_SaveActivity.this, "Facebook doesn't installed", Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.ivshare2:
                try {
                    shareIntent.setPackage("com.whatsapp");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(VAO_SaveActivity.this, "WhatsApp doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;


            case R.id.ivshare3:
                try {
                    shareIntent.setPackage("com.instagram.android");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(VAO_SaveActivity.this, "Instagram doesn't installed", Toast.LENGTH_LONG).show();
                }

                break;
            // Lets the user pick any app that accepts the intent through the system chooser.
            case R.id.ivsharemore:
                Intent i = Intent.createChooser(shareIntent, "Share Image using");
                startActivity(i);
                break;
        }

    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    }

    /**
     * Stops polling while the thumb is dragged, so the updater does not pull it back to the
     * playing position.
     */
    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Seeks to the bar's progress, which is in milliseconds, and resumes polling only if the video
     * is still playing; a paused video stays paused at the new spot.
     */
    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        handler.removeCallbacks(progressUpdater);
        position = calcSeekPosition(bar.getProgress(), videoView.getDuration());
        videoView.seekTo(bar.getProgress());
        if (videoView.isPlaying()) {
            startProgressUpdates();
        }
    }

    /**
     * Treats progress as a percentage of duration and rounds down to whole seconds. Progress 50
     * with a 10000 ms duration gives 10 s, then 5.0, then 5000. The division by 1000 is integer,
     * so a 9999 ms duration counts as 9 s: 4.5 truncates to 4, giving 4000.
     */
    public int calcSeekPosition(int progress, int duration) {
        return (int) (progress / 100.0 * (duration / 1000)) * 1000;
    }

    /**
     * Stops the player and any pending update before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour on; anything under a second
     * shows 00:00. For 65000 ms: 65 s, 0 h, 1 min and 5 s give 01:05. For 3725000 ms: 3725 s, 1 h,
     * 2 min and 5 s give 01:02:05.
     */
    @SuppressLint("DefaultLocale")
    public String formatTime(long millis) {
        String time;
        if (millis < 1000) {
            time = String.format("%02d:%02d", 0, 0);
        } else {
            long totalSeconds = millis / 1000;
            long hours = totalSeconds / 3600;
            long minutes = totalSeconds % 3600 / 60;
            // Subtracts the whole hours and whole minutes from the total, leaving the seconds;
            // this equals totalSeconds % 60.
            long seconds = totalSeconds - (3600 * hours + 60 * ((totalSeconds - 3600 * hours) / 60));
            time = hours == 0 ? String.format("%02d:%02d", minutes, seconds)
                    : String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return time;
    }


    /**
     * Routes the action bar Up item to onBackPressed, so it gets the same check during the save;
     * other items go to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            default:
                handled = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the save runs, when the video layout is still hidden.
        if (videoLayout.getVisibility() == View.VISIBLE || !task.running) {
            super.onBackPressed();
        }
    }


    /**
     * After a finished save, keeps the player shown when the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (saveSuccess) {
            savingLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the caption under a share button in the accent color on ACTION_DOWN and sets it back
     * to gray on ACTION_UP; other actions leave the color as it is. The return value is the
     * activity's own onTouchEvent result for the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()) {

            case R.id.ivsharemore:
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        tvShare4.setTextColor(getResources().getColor(R.color.colorAccent));

                        break;
                    case MotionEvent.ACTION_UP:
                        tvShare4.setTextColor(getResources().getColor(R.color.gray));
                        break;
                }
                break;
            case R.id.ivshare3:
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        tvShare3.setTextColor(getResources().getColor(R.color.colorAccent));
                        break;
                    case MotionEvent.ACTION_UP:
                        tvShare3.setTextColor(getResources().getColor(R.color.gray));
                        break;
                }
                break;
            case R.id.ivshare2:
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        tvShare2.setTextColor(getResources().getColor(R.color.colorAccent));
                        break;
                    case MotionEvent.ACTION_UP:
                        tvShare2.setTextColor(getResources().getColor(R.color.gray));
                        break;
                }
                break;
            case R.id.ivshare1:
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        tvShare1.setTextColor(getResources().getColor(R.color.colorAccent));
                        break;
                    case MotionEvent.ACTION_UP:
                        tvShare1.setTextColor(getResources().getColor(R.color.gray));
                        break;
                }
                break;
        }
        return super.onTouchEvent(event);
    }


    /**
     * Save events in the order the task sends them: onFrameCountReady once from onPreExecute, then
     * onProgress once per encoded frame on the main thread. After that comes either onSaveComplete
     * after success, or onSaveFailed, which is called from the background thread.
     */
    public interface SaveCallback {
        void onFrameCountReady(int totalFrames);

        void onProgress(int framesCompleted);

        void onSaveComplete(File outputFile);

        void onSaveFailed(String error);
    }

    /**
     * Renders the looping frames and encodes them at 30 fps. onPreExecute computes the frame
     * count. doInBackground composes, crops, scales, stamps and encodes each frame, then registers
     * the file with MediaStore. onPostExecute or onCancelled clears running at the end. As an
     * inner class, it reaches the activity's txtper directly.
     */
    public class VideoSaveTask extends AsyncTask<Object, Integer, Object> {

        private boolean showLogo = true;
        /**
         * True from onPreExecute until completion or cancellation; onBackPressed reads it.
         */
        private boolean running = false;
        private String outputPath;
        private SaveCallback callback;
        /**
         * Number of frames to render, set in onPreExecute from frameDuration.
         */
        private int frameCount;
        /**
         * Loop length in milliseconds; 2000 until setFrameDuration runs.
         */
        private int frameDuration = 2000;
        private File outputFile;
        private VideoItem videoItem;
        private Activity context;
        /**
         * Longest side in pixels of the encoded frame.
         */
        private int maxSize;

        /**
         * Forwards to updateProgress on the main thread.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        /**
         * maxSize starts as the item's longer side, for example 1920 for a 1920 by 1080 item;
         * setMaxSize can replace it before execute.
         */
        public VideoSaveTask(Activity activity, VideoItem videoItem) {
            super();
            this.context = activity;
            this.videoItem = videoItem;
            maxSize = videoItem.getWidth() > videoItem.getHeight() ? videoItem.getWidth() : videoItem.getHeight();
        }

        public void reset() {
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public void setFrameDuration(int frameDuration) {
            this.frameDuration = frameDuration;
        }

        public void setShowLogo(boolean showLogo) {
            this.showLogo = showLogo;
        }

        public void setListener(SaveCallback callback) {
            this.callback = callback;
        }

        /**
         * Runs on the calling thread before doInBackground. At 30 fps a 2000 ms loop gives
         * round(2000 * 30 / 1000) = 60 frames, and 1500 ms gives 45. The callback learns the count
         * before any frame is drawn.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            frameCount = Math.round(frameDuration * 30f / 1000f);

            if (callback != null) {
                callback.onFrameCountReady(frameCount);
            }
            running = true;
        }

        /**
         * Expects the output path as the first argument and an optional logo bitmap as the second.
         */
        @Override
        protected Object doInBackground(Object... params) {
            outputPath = (String) params[0];

            Bitmap logo = null;
            if (params.length > 1) {
                logo = (Bitmap) params[1];
            }

            outputFile = new File(outputPath);
            // Removes a previous file at the path so encoding starts from nothing.
            if (outputFile.exists())
                outputFile.delete();

            try {
                // Computes the encoded frame size from the crop's aspect ratio, with maxSize as
                // the longer side. A 1920 by 1080 crop with maxSize 1280 gives width 1280 and
                // height round(1280 * 1080 / 1920) = 720. A square crop gets maxSize on both
                // sides.
                Rect crop = videoItem.getCropRect();
                int width, height;
                if (crop.width() > crop.height())
                    width = maxSize;
                else
                    width = Math.round(maxSize * ((float) crop.width() / crop.height()));
                // Odd sizes are raised by one, since chroma-subsampled video formats need even
                // sizes. A 1000 by 1500 crop with maxSize 1001 gives width round(667.33) = 667,
                // raised to 668, and height 1001, raised to 1002.
                if (width % 2 != 0)
                    width++;
                if (crop.width() < crop.height())
                    height = maxSize;
                else
                    height = Math.round(maxSize * ((float) crop.height() / crop.width()));
                if (height % 2 != 0)
                    height++;

                VideoEncoder encoder = new VideoEncoder(outputFile, width, height, 30f, frameDuration);

                // The logo is 15% of the frame's longer side and at least 80 px, with its height
                // kept in proportion; a 1280 by 720 frame gives a 192 px wide logo.
                float ratio = (float) logo.getHeight() / logo.getWidth();
                float size = width > height ? width * .15f : height * .15f;
                if (size < 80)
                    size = 80;

                logo = Bitmap.createScaledBitmap(logo, Math.round(size), Math.round(size * ratio), true);

                Paint framePaintSingle = new Paint(Paint.FILTER_BITMAP_FLAG);
                framePaintSingle.setFilterBitmap(true);

                Paint framePaintLogo = new Paint(Paint.FILTER_BITMAP_FLAG);
                framePaintLogo.setFilterBitmap(true);
                framePaintLogo.setStyle(Paint.Style.FILL);
                framePaintLogo.setColor(Color.WHITE);
                // Horizontal gradient from opaque white at x = 0 to transparent white at half the
                // frame width; CLAMP keeps the right half transparent. It fills the band behind
                // the logo.
                framePaintLogo.setShader(new LinearGradient(0, logo.getHeight(), width / 2, logo.getHeight(), Color.WHITE, Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP));

                // fitScale shrinks the source so the crop's longer side is at most maxSize. A 1920
                // wide landscape crop with maxSize 1280 gives 1280 / 1920 = 0.667. It stays 1 for
                // a square crop or when the crop already fits.
                float fitScale = 1;

                if (crop.width() > crop.height() && maxSize < crop.width())
                    fitScale = (float) maxSize / crop.width();
                else if (crop.height() > crop.width() && maxSize < crop.height())
                    fitScale = (float) maxSize / crop.height();

                // Background and mask are scaled by the same factor, so they line up with the
                // scaled stickers and the scaled crop rectangle.
                Bitmap bg = Bitmap.createScaledBitmap(videoItem.getBitmap(), (int) (videoItem.getWidth() * fitScale), (int) (videoItem.getHeight() * fitScale), true);
                Bitmap mask = null;
                if (videoItem.getMask() != null) {
                    mask = Bitmap.createScaledBitmap(videoItem.getMask(), Math.round(videoItem.getMask().getWidth() * fitScale), Math.round(videoItem.getMask().getHeight() * fitScale), true);
                }

                // stickerMap is built from the scaled background and mask, and each sticker is
                // added after scaling by fitScale.
                BitmapSequence stickerMap = new BitmapSequence(MediaUtils.createMap(bg, mask, Bitmap.Config.ARGB_8888));
                for (Sticker s : videoItem.getStickers()) {
                    stickerMap.add(s.scale(fitScale));
                }

                Paint paintMap = new Paint(Paint.FILTER_BITMAP_FLAG);
                // Static overlay: a copy of the sticker map's bitmap with the inverse map of
                // background and mask drawn over it; it is drawn again on every frame.
                Bitmap stickerBmp = Bitmap.createBitmap(stickerMap.toBitmap(Bitmap.Config.ARGB_8888));
                Canvas canvasMap = new Canvas(stickerBmp);
                canvasMap.drawBitmap(MediaUtils.createInverseMap(bg, mask, Bitmap.Config.ARGB_8888), 0, 0, paintMap);

                Paint paintSeq = new Paint(Paint.FILTER_BITMAP_FLAG);
                paintSeq.setFilterBitmap(true);
                paintSeq.setAntiAlias(true);

                // Full-size working frame, seeded with the background once and never cleared, so
                // each frame is drawn over the one before it.
                Bitmap composedFrame = Bitmap.createBitmap((int) (videoItem.getWidth() * fitScale), (int) (videoItem.getHeight() * fitScale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(composedFrame);
                canvas.drawBitmap(bg, 0, 0, paintSeq);

                for (int i = 0; i < frameCount; i++) {

                    // Time of frame i in milliseconds at 30 fps; frame 15 is at 500 ms.
                    float time = i * 1000f / 30f;

                    // two renders half a cycle apart, cross-faded by alpha
                    Bitmap active = FrameRenderer.getInstance().renderFrame(stickerMap, frameDuration, 30f, time, Bitmap.Config.ARGB_8888);
                    // The second render sits half a loop later, wrapped into the loop. With a 2000
                    // ms loop, frame 15 at 500 ms pairs with 1500 ms, and frame 45 at 1500 ms
                    // pairs with (1500 + 1000) % 2000 = 500 ms.
                    float delayTime = time + frameDuration / 2f;
                    delayTime = delayTime % frameDuration;
                    Bitmap delayed = FrameRenderer.getInstance().renderFrame(stickerMap, frameDuration, 30f, delayTime, Bitmap.Config.ARGB_8888);
                    // Each render is drawn with the alpha FrameRenderer gives for its own time.
                    paintSeq.setAlpha(FrameRenderer.getInstance().getAlpha(frameDuration, time));
                    canvas.drawBitmap(active, 0, 0, paintSeq);

                    paintSeq.setAlpha(FrameRenderer.getInstance().getAlpha(frameDuration, delayTime));
                    canvas.drawBitmap(delayed, 0, 0, paintSeq);

                    // The last alpha set on paintSeq also applies to this sticker overlay and to
                    // the logo below.
                    canvas.drawBitmap(stickerBmp, 0, 0, paintSeq);

                    // Works on a copy, so the crop and the scale leave the full-size composedFrame
                    // and canvas as they are. Later iterations keep drawing onto that full-size
                    // frame; only the encoded frame is cropped and scaled.
                    Bitmap temp = composedFrame.copy(Bitmap.Config.ARGB_8888, true);
                    // The crop is in source pixels, so it is scaled by fitScale to match the
                    // working frame before cutting.
                    if (crop != null)
                        temp = Bitmap.createBitmap(temp, (int) (crop.left * fitScale), (int) (crop.top * fitScale), (int) (crop.width() * fitScale), (int) (crop.height() * fitScale));

                    // Brings the cropped frame to the encoder size; in the 1920 by 1080 example
                    // the cut is already 1280 by 720 and keeps its size.
                    Bitmap encodedFrame = Bitmap.createScaledBitmap(temp, width, height, true);

                    Canvas encodedCanvas = new Canvas(encodedFrame);
                    if (showLogo && logo != null) {
                        // The band spans the full width, from 5 px above the logo to 5 px below
                        // it. The logo sits at one tenth of its own width from the left and top
                        // edges, which is 19.2 px for a 192 px logo.
                        encodedCanvas.drawRect(0, 0.1f * size - 5, width, 0.1f * size + logo.getHeight() + 5, framePaintLogo);
                        encodedCanvas.drawBitmap(logo, 0.1f * size, 0.1f * size, paintSeq);
                    }

                    encoder.encodeFrame(encodedFrame);

                    // Reports the zero-based frame index and the total; onProgressUpdate receives
                    // them on the main thread.
                    publishProgress(i, frameCount);
                }

                // Finalizes the file after the last frame and before it is registered.
                encoder.finish();

                // Registers the finished file with the media store under the item's name, the mp4
                // type and its absolute path, so media apps can list it.
                ContentValues values = new ContentValues(3);
                values.put(MediaStore.Video.Media.TITLE, videoItem.getName());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.DATA, outputFile.getAbsolutePath());
                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                if (callback != null)
                    callback.onSaveFailed(context.getString(R.string.error_outOfMemory));
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so
                // onSaveComplete is not called after a failure.
                cancel(true);
            } catch (Exception e) {
                if (callback != null)
                    callback.onSaveFailed(e.getMessage());
                cancel(true);
            }
            return null;
        }

        /**
         * Runs on the main thread after cancel; clearing running lets onBackPressed leave again.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            running = false;
        }

        /**
         * Percent done counts the frame just encoded: index 29 of 60 gives round(30 / 60 * 100) =
         * 50%, and the last index gives 100%.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);

            if (txtper != null) {
                txtper.setText(Math.round(((float) (values[0] + 1) / frameCount) * 100) + "%");
            }
            if (callback != null)
                callback.onProgress(values[0] + 1);
        }

        /**
         * Runs on the main thread after doInBackground returns normally, and hands the output file
         * to the callback.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            running = false;
            if (callback != null)
                callback.onSaveComplete(outputFile);
        }

    }
}
