/*
 * Process-wide singleton that runs telemetry collection. start() records the config, passes it to
 * the location source, creates a TelemetrySender and then chooses by policy. PROCESS starts
 * updates at once. ACTIVITY registers a foreground listener, so updates run only while the app is
 * in the foreground. While running, a main-looper timer flushes tracking data every 30 seconds
 * until stopUpdates clears the handler.
 */
package com.fenrelio.sdk.telemetry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenrelio.sdk.common.SdkNotStartedException;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationListener;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.utils.Foreground;
import com.fenrelio.sdk.utils.internal.Monitor;

public class TelemetryService {

    private static final String TAG = "[ TLMTR ]";

    /**
     * Created lazily by getInstance and shared by the foreground callbacks.
     */
    private static TelemetryService INSTANCE;

    private TelemetryConfig telemetryConfig = null;
    private TelemetrySender telemetryDispatcher;
    /**
     * The handler is bound to the main looper, so the flush timer runs on the main thread.
     * Clearing its messages cancels the pending flush.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isStarted = false;
    /**
     * The listener is wrapped once, at construction, so requestLocationUpdates and
     * removeLocationUpdates both see the same instance.
     */
    private final LocationListener locationListener = TelemetryProvider.getInstance().wrapListener(createLocationListener());
    private Foreground.Listener foregroundListener = null;

    private TelemetryService() {
    }

    /**
     * Static, so each callback goes through getInstance instead of holding a reference.
     */
    private static Foreground.Listener createForegroundListener() {
        return new Foreground.Listener() {
            @Override
            public void onBecameBackground() {
                TelemetryService.getInstance().pause();
            }

            @Override
            public void onBecameForeground() {
                TelemetryService.getInstance().resume();
            }
        };
    }

    private LocationListener createLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                TelemetryProvider.getInstance().getLocationSource().onLocation(location);
            }

            @Override
            public String toString() {
                return "LocationListener$" + TelemetryService.this.getClass().getSimpleName();
            }
        };
    }

    /**
     * Does nothing until start() has created a sender. Otherwise it marks the service started,
     * then starts the sender, location updates and the flush timer.
     */
    private void doStart() {
        if (telemetryDispatcher != null) {
            isStarted = true;
            telemetryDispatcher.start();
            LocationServices.getFusedLocationProvider().requestLocationUpdates(locationListener);
            startTelemetryWriterTimer(telemetryConfig);
        }
    }

    public static TelemetryService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TelemetryService();
        }
        return INSTANCE;
    }

    private void pause() {
        // Only the ACTIVITY policy pauses when the app goes to the background; PROCESS keeps
        // running.
        if (telemetryConfig != null && telemetryConfig.backgroundPolicy.equals(TelemetryConfig.BackgroundPolicy.ACTIVITY)) {
            stopUpdates();
        }
    }

    private void reset() {
        stopUpdates();
        // Config and sender are cleared only under the PROCESS policy; under ACTIVITY they stay
        // until start() or stop() replaces them.
        if (telemetryConfig != null && telemetryConfig.backgroundPolicy.equals(TelemetryConfig.BackgroundPolicy.PROCESS)) {
            telemetryConfig = null;
            telemetryDispatcher = null;
        }
        isStarted = false;
    }

    private void resume() {
        if (telemetryConfig != null && telemetryConfig.backgroundPolicy.equals(TelemetryConfig.BackgroundPolicy.ACTIVITY)) {
            startUpdates();
        }
    }

    private void startTelemetryWriterTimer(final TelemetryConfig config) {
        // Each run flushes and then posts itself again, so flushes repeat every 30,000 ms until
        // stopUpdates removes the handler's callbacks. The config is only passed along to the next
        // run.
        handler.postDelayed(() -> {
            TelemetryProvider.getInstance().getLocationSource().flushTrackingData();
            startTelemetryWriterTimer(config);
        }, 1000 * 30);
    }

    private void startUpdates() {
        // The isStarted guard stops a second resume from registering the listener again and
        // starting a second timer chain.
        if (!isStarted) {
            Monitor.add(TAG, "Telemetry started: " + telemetryConfig);
            doStart();
        }
    }

    private void stopUpdates() {
        // The sender is stopped only if it is running, but location removal and handler clearing
        // always run, so this can be called when nothing is active.
        if (telemetryDispatcher != null && telemetryDispatcher.isRunning()) {
            Monitor.add(TAG, "Telemetry stopped");
            telemetryDispatcher.stop();
        }
        LocationServices.getFusedLocationProvider().removeLocationUpdates(locationListener);
        handler.removeCallbacksAndMessages(null);
        isStarted = false;
    }

    public void start(final Context context, final TelemetryConfig telemetryConfig) throws SdkNotStartedException {
        // Requires the provider's location source, which is the SDK-started signal here.
        if (TelemetryProvider.getInstance().getLocationSource() == null) {
            throw new SdkNotStartedException();
        }

        // Calling start again with an equal config changes nothing. A different config resets
        // everything and rebuilds the sender.
        if (this.telemetryConfig == null || !this.telemetryConfig.equals(telemetryConfig)) {
            reset();
            this.telemetryConfig = telemetryConfig;
            TelemetryProvider.getInstance().getLocationSource().applyTelemetryConfig(telemetryConfig);
            telemetryDispatcher = new TelemetrySender(context, this.telemetryConfig);

            if (telemetryConfig.backgroundPolicy.equals(TelemetryConfig.BackgroundPolicy.PROCESS)) {
                startUpdates();
            } else {
                Monitor.add(TAG, "Telemetry ready: " + telemetryConfig);

                // The old foreground listener is removed before a new one is added, so only one
                // listener stays registered.
                if (foregroundListener != null) {
                    Foreground.get().removeListener(foregroundListener);
                }
                foregroundListener = createForegroundListener();
                Foreground.get().addListener(foregroundListener);
            }
        }
    }

    public void stop() {
        // Unlike reset, this always drops the config and detaches the foreground listener, so
        // later foreground events cannot resume updates.
        reset();
        telemetryConfig = null;
        if (foregroundListener != null) {
            Foreground.get().removeListener(foregroundListener);
            foregroundListener = null;
        }
    }
}
