package ultron.video.editor.cinemagraph.anim_dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning indicator shown while a video is saved.
 */
public class AnimatedLoadingIndicator extends ProgressBar {

    public AnimatedLoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indeterminate, so it keeps spinning and shows no progress value.
        setIndeterminate(true);
    }
}
