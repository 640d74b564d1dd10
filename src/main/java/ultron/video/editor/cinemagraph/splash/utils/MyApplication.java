/*
 * Static helpers around the shared AdManager: one replaces a container's children with a single
 * native ad view, the other shows an ad once a video is saved.
 */
package ultron.video.editor.cinemagraph.splash.utils;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

import unnamed.AdManager;

public class MyApplication extends Application {

    public static void showNativeAd(Activity activity, LinearLayout container) {
        container.removeAllViews();
        container.addView(AdManager.getInstance().getNativeAdView(activity));
    }

    public static void onVideoSaved() {
        AdManager.getInstance().showAd();
    }
}
