/*
 * Keeps a list of weakly held Reportable objects and, while started, runs a task on the main
 * thread every 60000 ms that passes a header line and one line per live reporter to Monitor.add.
 * start and stop both empty the list and cancel pending callbacks on the shared main-thread
 * Handler, so only objects registered after the latest start are reported. register and unregister
 * do nothing while disabled.
 */
package com.fenrelio.sdk.utils.internal;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HealthCheckRegistry {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean enabled = false;
    /**
     * CopyOnWriteArrayList lets the health check and unregister remove entries while iterating,
     * because each loop walks a snapshot of the list.
     */
    private static List<WeakReference<Reportable>> reporters = new CopyOnWriteArrayList<>();

    private static HealthCheckTask healthCheckTask = new HealthCheckTask();

    public static void stop() {
        HealthCheckRegistry.enabled = false;
        mainHandler.removeCallbacksAndMessages(null);
        reporters.clear();
    }

    public static void start() {
        HealthCheckRegistry.enabled = true;
        reporters.clear();
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(healthCheckTask, 60000L);
    }

    private static class HealthCheckTask implements Runnable {
        @Override
        public void run() {
            checkHealth();
            // Reposting itself after each check keeps the one-minute cycle going until stop or
            // start removes all callbacks from the handler.
            mainHandler.postDelayed(this, 60000L);
        }

        private void checkHealth() {
            if (!reporters.isEmpty()) {
                Monitor.add("[  SYS  ]", "--- Health Check ---");
                for (WeakReference<Reportable> weakReference : reporters) {
                    Reportable reportable = weakReference.get();
                    if (reportable != null) {
                        Monitor.add("[  SYS  ]", " * " + reportable.describe());
                    } else {
                        Monitor.add("[  SYS  ]", " * forgetting: " + weakReference);
                        reporters.remove(weakReference);
                    }
                }
            }
        }
    }

    public static void register(Reportable reportable) {
        if (enabled) {
            reporters.add(new WeakReference<>(reportable));
        }
    }

    public static void unregister(Reportable reportable) {
        if (enabled) {
            for (WeakReference<Reportable> weakReference : reporters) {
                // Matches by identity and removes only the first matching entry, so a reporter
                // registered twice needs two calls to disappear.
                if (weakReference.get() == reportable) {
                    reporters.remove(weakReference);
                    return;
                }
            }
        }
    }

    public interface Reportable {

        public String describe();
    }
}
