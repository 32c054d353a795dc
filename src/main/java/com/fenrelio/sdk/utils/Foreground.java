package com.fenrelio.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that tracks whether the application is in the foreground or in the background,
 * based on the activity lifecycle callbacks, and notifies registered listeners of changes.
 *
 * @deprecated
 */
@Deprecated
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "com.fenrelio.sdk.utils.Foreground";
    public static final long   CHECK_DELAY = 500;

    private static Foreground instance;

    /**
     * Both flags are touched only on the main thread: lifecycle callbacks and the main-looper
     * handler both run there.
     */
    private boolean       foreground = false;
    private boolean       paused     = true;
    private Handler       handler    = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified.
     */
    private List<Listener> listeners  = new CopyOnWriteArrayList<>();
    private Runnable        check;

    /**
     * Registers the callbacks only once. Later calls with any application return the existing
     * instance.
     */
    private static Foreground init(Application app) {
        if (instance == null) {
            instance = new Foreground();
            app.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Initializes the Foreground singleton from an {@link Activity} or {@link Application} context.
     *
     * @throws IllegalArgumentException when the context is neither an Activity nor an Application
     */
    public static Foreground init(Context context) {
        if (context instanceof Activity) {
            return init(((Activity) context).getApplication());
        }
        else if (context instanceof Application) {
            return init((Application) context);
        }
        // Other contexts, such as a Service, are rejected here. get(Context) goes through
        // getApplicationContext instead.
        throw new IllegalArgumentException();
    }

    /**
     * Returns the instance of the Foreground singleton.
     *
     * @throws IllegalStateException when not initialized
     */
    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - invoke " +
                    "at least once with parameterised init/get");
        }
        return instance;
    }

    /**
     * Initializes the Foreground singleton if needed and returns it.
     */
    public static Foreground get(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    /**
     * Initializes the Foreground singleton if needed and returns it.
     *
     * @throws IllegalStateException when not initialized and the Application cannot be obtained
     */
    public static Foreground get(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();

            if (appContext instanceof Application) {
                return init((Application) appContext);
            }
            throw new IllegalStateException("Foreground is not initialised and cannot obtain the "
                    + "Application object");
        }
        return instance;
    }

    /**
     * Returns true if currently the app is in background mode, and false otherwise.
     */
    public boolean isBackground() {
        return !foreground;
    }

    /**
     * Returns true if currently the app is in foreground mode, and false otherwise.
     */
    public boolean isForeground() {
        return foreground;
    }


    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (check != null) {
            // Only one pending check is kept, so each pause restarts the full delay.
            handler.removeCallbacks(check);
        }
        // Background is reported only after CHECK_DELAY (500 ms). When switching between
        // activities, the next resume clears paused or removes this check before it runs.
        handler.postDelayed(check = () -> {
            if (foreground && paused) {
                foreground = false;
                Monitor.add("[  APP  ]", "enter Background");

                for (Listener listener : listeners) {
                    // A listener that throws is logged and does not stop the rest from being
                    // notified.
                    try {
                        listener.onBecameBackground();
                    }
                    catch (Exception exc) {
                        Monitor.e(exc);
                    }
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Listeners hear about the foreground only on a background-to-foreground change, not on
        // every resume. The first resume after init counts, since foreground starts false.
        boolean wasBackground = !foreground;
        foreground = true;

        if (check != null) {
            // Cancels the background check posted by the preceding pause.
            handler.removeCallbacks(check);
        }

        if (wasBackground) {
            Monitor.add("[  APP  ]", "enter Foreground");
            for (Listener listener : listeners) {
                try {
                    listener.onBecameForeground();
                }
                catch (Exception exc) {
                    Monitor.e(exc);
                }
            }
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener  listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    @Override public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}


    @Deprecated
    public interface Listener {

        default void onBecameForeground() {}

        default void onBecameBackground() {}

    }
}
