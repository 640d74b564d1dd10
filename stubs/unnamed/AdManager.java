/*
 * Stand-in for an ad network, which is not rebuilt: interstitials are only logged, and the
 * native ad is a placeholder view labelled "Ad".
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void showAd() {
        Log.i("AdManager", "interstitial ad requested");
    }

    public View getNativeAdView(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        return view;
    }
}
