package fi.weldevel.aaltospace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeUtils;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.backend.BackendServer;

/**
 * The app's application in its tests (robolectric.properties of this package): after each test
 * the screens it left open are paused, stopped and destroyed, and the requests they still have
 * going are answered within this test, so that none reaches the next test's fresh backend; the
 * app's clock, if a test fixed it, runs again.
 */
public class TestSpaceApplication extends SpaceApplication implements TestLifecycleApplication, Application.ActivityLifecycleCallbacks {

    /** Each screen not yet destroyed, with how far it got: 1 created, 2 started, 3 resumed. */
    private final Map<Activity, Integer> open = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        registerActivityLifecycleCallbacks(this);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) { }

    @Override
    public void prepareTest(Object test) { }

    @Override
    public void afterTest(Method method) {
        List<Activity> screens = new ArrayList<>(open.keySet());
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity screen = screens.get(i);
            try {
                if (open.get(screen) == 3) ReflectionHelpers.callInstanceMethod(screen, "performPause");
                if (open.get(screen) == 2) ReflectionHelpers.callInstanceMethod(screen, "performStop",
                        ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test end"));
                ReflectionHelpers.callInstanceMethod(screen, "performDestroy");
            } catch (RuntimeException leftover) {
                // A screen the test left half-way; what it still does ends with the test.
            }
        }
        BackendServer.awaitQuiet(() -> {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException leftover) {
                // Answers reaching screens that are gone.
            }
        });
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
        open.put(activity, 1);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        open.put(activity, 2);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        open.put(activity, 3);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        open.put(activity, 2);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        open.put(activity, 1);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        open.remove(activity);
    }
}
