/*
 * Keeps one shared wrapper around FirebaseAnalytics, built from the context given on the first
 * from() call, and reports screen views named after a fragment's class.
 */
package fi.weldevel.aaltospace;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    private static volatile Analytics instance;

    private final FirebaseAnalytics analytics;

    public static Analytics from(Context context) {
        Analytics instance = Analytics.instance;
        if (instance == null) {
            instance = Analytics.instance;
            if (instance == null) {
                Analytics.instance = instance = new Analytics(FirebaseAnalytics.getInstance(context));
            }
        }

        return instance;
    }

    private Analytics(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    public void trackScreen(Fragment fragment) {
        // A detached fragment is skipped because there is no activity to report; the simple class
        // name serves as both the screen name and the class override.
        if (fragment.getActivity() != null) {
            String fragmentName = fragment.getClass().getSimpleName();
            analytics.setCurrentScreen(fragment.getActivity(), fragmentName, fragmentName);
        }
    }
}
