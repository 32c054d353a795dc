/*
 * Puts an IpsLocationSource behind its own set of client listeners. The source sees one dispatcher
 * listener, which is subscribed when the set reaches one client and unsubscribed when it empties.
 * The dispatcher fans every callback out to all clients. start, stop, destroy, restartScan and
 * isStarted pass straight through to the source.
 */
package com.fenrelio.sdk.location;

import android.content.Context;
import android.os.Bundle;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.HashSet;
import java.util.Set;

final class PositioningFacade {

    private final IpsLocationSource source;
    private final Set<LocationListener> listeners = new HashSet<>();
    /**
     * The single listener the source knows about. It reads the live client set on each callback.
     */
    private final LocationListener sourceListener;

    PositioningFacade(Context context) {
        source = new IpsLocationSource(context);
        sourceListener = createDispatcher();
    }

    //region -- Service lifecycle --

    void destroy() {
        source.destroy();
    }

    boolean isStarted() {
        return source.isStarted();
    }

    void restartScan() {
        source.restartScanning();
    }

    void stop() {
        source.shutdown();
    }

    void start(SdkConfig config) {
        source.configure(config);
    }

    //endregion

    //region -- Listener management --

    void addListener(final long minTime, final int minDistance, final LocationListener listener) {
        listeners.add(listener);
        // Subscribes whenever the set holds exactly one client after the add, so re-adding that
        // same client subscribes again; the source's own set absorbs the repeat.
        if (listeners.size() == 1) {
            source.addListener(sourceListener);
        }
    }

    void removeListener(LocationListener listener) {
        listeners.remove(listener);
        // The source stops positioning when this was its only listener; removing from an empty set
        // just repeats a no-op stop.
        if (listeners.size() == 0) {
            source.removeListener(sourceListener);
        }
    }

    //endregion

    private LocationListener createDispatcher() {
        return new LocationListener() {
            @Override
            public void onBogusLocation() {
                for (LocationListener listener : listeners) {
                    listener.onBogusLocation();
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                // Each client is isolated: an exception is logged and the remaining clients still
                // receive the fix.
                for (LocationListener listener : listeners) {
                    try {
                        listener.onLocationChanged(location);
                    } catch (Exception ex) {
                        Monitor.e(ex);
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                for (LocationListener listener : listeners) {
                    try {
                        listener.onProviderDisabled(provider);
                    } catch (Exception ex) {
                        Monitor.e(ex);
                    }
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                for (LocationListener listener : listeners) {
                    try {
                        listener.onProviderEnabled(provider);
                    } catch (Exception ex) {
                        Monitor.e(ex);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                for (LocationListener listener : listeners) {
                    try {
                        listener.onStatusChanged(provider, status, extras);
                    } catch (Exception ex) {
                        Monitor.e(ex);
                    }
                }
            }
        };
    }
}
