/*
 * Stand-in for the support library's AppCompatActivity, which is not served from Maven Central:
 * a platform Activity with the two members that this app uses.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * Platform ActionBar here, unlike the support library, which returns its own ActionBar class.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
