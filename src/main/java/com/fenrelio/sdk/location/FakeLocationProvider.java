/*
 * Sends a location set by hand to registered listeners, once right away on setLocation and again
 * every second while at least one listener is registered. The first listener starts a repeating
 * Handler callback, and removing the last listener cancels it. Nothing is sent while no location
 * has been set.
 */
package com.fenrelio.sdk.location;

import android.os.Handler;

import com.fenrelio.sdk.utils.internal.Utils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FakeLocationProvider implements LocationProvider {

    /**
     * Holds the provider weakly so a pending callback does not keep it reachable; once the
     * provider is collected, the chain ends because the runnable is not posted again.
     */
    private static class PublishRunnable implements Runnable {
        private final WeakReference<FakeLocationProvider> providerRef;

        private PublishRunnable(FakeLocationProvider provider) {
            this.providerRef = new WeakReference<>(provider);
        }

        @Override
        public void run() {
            FakeLocationProvider provider = providerRef.get();
            if (provider != null) {
                provider.publishUpdate();
                provider.handler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the provider, so the timer callbacks and
     * the listener calls they make run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * A copy-on-write set lets listeners add or remove themselves during publishUpdate; duplicates
     * are ignored.
     */
    private final Set<LocationListener> listeners = new CopyOnWriteArraySet<>();

    private Location fakeLocation = null;

    private void doAddListener(LocationListener listener) {
        // Checked before adding, so only the first listener starts the timer.
        if (listeners.isEmpty()) {
            start();
        }
        listeners.add(listener);
    }

    private void publishUpdate() {
        if (fakeLocation != null) {
            Iterator<LocationListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onLocationChanged(fakeLocation);
            }
        }
    }

    private void start() {
        // Clears any earlier chain so that only one repeating callback runs.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new PublishRunnable(this), 1000);
    }

    private void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public Location getLastLocation() {
        return fakeLocation;
    }

    @Override
    public String getName() {
        return "fake";
    }

    @Override
    public Location getUserLocation() {
        return fakeLocation;
    }

    @Override
    public boolean hasUserLocation() {
        return fakeLocation != null;
    }

    @Override
    public boolean requiresBluetooth() {
        return false;
    }

    @Override
    public boolean requiresGps() {
        return false;
    }

    @Override
    public void removeLocationUpdates(LocationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            stop();
        }
    }

    @Override
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        doAddListener(listener);
    }

    @Override
    public void requestLocationUpdates(LocationListener listener) {
        doAddListener(listener);
    }

    /**
     * Setting null stops updates from being sent, though the timer keeps running while listeners
     * remain.
     */
    public void setLocation(Location location) {
        fakeLocation = location;
        publishUpdate();
    }

    @Override
    public String toString() {
        return Utils.toString(this, "name=" + getName());
    }
}
