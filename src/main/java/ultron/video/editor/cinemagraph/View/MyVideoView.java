/*
 * Extends VideoView so that each start or pause is passed on to one optional listener, after
 * VideoView's own handling. With no listener set, the calls only play or pause.
 */
package ultron.video.editor.cinemagraph.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener when playback is started or paused.
 */
public class MyVideoView extends VideoView {
    private PlayPauseListener listener;

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPlayPauseListner(PlayPauseListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        super.start();
        // The listener runs only after super.start() has returned, so it sees the player already
        // started.
        if (listener != null)
            listener.onVideoStarted();
    }

    @Override
    public void pause() {
        super.pause();
        if (listener != null)
            listener.onVideoPaused();
    }

    public interface PlayPauseListener {
        void onVideoPaused();

        void onVideoStarted();
    }
}
