/*
 * Resolves beacon identifiers and building navigation data on the main thread and keeps
 * LocationHub refreshing while it does. A RefreshTask reposts itself after a delay that depends on
 * `state`: 0 after start, 1 while a query is pending, 2 once data is loaded, 3 after an NDD
 * failure. Source strings from onSourcesChanged are sorted by prefix, and only the first of one
 * kind is queried through FileServices. Query results update LocationHub, reset `state` and
 * restart polling, while NDD ready or failed events are forwarded to the registered callbacks.
 * Call start before anything is scheduled; shutdown makes every later post a no-op.
 */
package com.fenrelio.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.sdk.common.DeveloperOptions;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.domain.repository.QueryCallback;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.domain.repository.Specification;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class BeaconResolver extends BaseLocationSource {
    /**
     * Read by getScanDelay: STANDBY_TIME covers state 3 and any other value, SCAN_TIME covers
     * state 2, and NDD_QUERY_TIME covers the pending-query state 1.
     */
    private static final long STANDBY_TIME = 10000;
    private static final long SCAN_TIME = 5000;
    private static final long NDD_QUERY_TIME = 20000;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Attached to every refresh post so postDelayed can drop pending refresh tasks without also
     * removing the Runnable that onNddReady posts.
     */
    private final Object refreshToken = new Object();
    private boolean stopped = false;
    /**
     * Holds "no-building" until onNddReady stores a building; queryBeacons' error path reads it to
     * choose between state 0 and 2.
     */
    private String buildingRef = "no-building";

    private Set<BaseLocationSource> callbacks = new LinkedHashSet<>();

    private Context context;
    private int state = 0;
    private boolean beaconInfoEnabled = false;

    BeaconResolver(Context context) {
        this.context = context;
    }

    void shutdown() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        LocationHub.getInstance().removeSource(this);
    }

    /**
     * Holds the resolver weakly, so a pending task does not keep it alive; once the resolver is
     * collected the task ends and is not reposted.
     */
    private static class RefreshTask implements Runnable {
        private final WeakReference<BeaconResolver> owner;

        @Override
        public void run() {
            final BeaconResolver resolver = owner.get();
            if(resolver == null)
                return;

            // With Bluetooth off the task skips the refresh but keeps polling at the current
            // state's delay.
            if(!BluetoothServices.isBluetoothOn()) {
                resolver.postDelayed(RefreshTask.this);
                return;
            }

            LocationHub.getInstance().refresh();

            // While a query is pending (state 1) polling stops; it restarts only when a query or
            // NDD callback calls scheduleRefresh.
            if(resolver.state != 1)
                resolver.postDelayed(RefreshTask.this);

            if(resolver.beaconInfoEnabled)
                LocationHub.getInstance().requestNearbyBeacons(resolver);
        }

        private RefreshTask(final BeaconResolver c) {
            owner = new WeakReference<>(c);
        }
    }

    private void resolveSources(String[] sources) {
        final LinkedList<String> eSources = new LinkedList<>();
        final LinkedList<String> uSources = new LinkedList<>();
        final LinkedList<String> dataSources = new LinkedList<>();

        // Strings matching none of the three prefixes are dropped, so an input made only of such
        // strings leaves `state` unchanged.
        for (String source: sources) {
            if(source.startsWith("e:")) {
                eSources.add(source);
            } else if(source.startsWith("u:")) {
                uSources.add(source);
            } else if(source.startsWith("data:")) {
                dataSources.add(source);
            }
        }

        if(dataSources.isEmpty() && eSources.isEmpty() && uSources.isEmpty()) {
            return;
        }

        // Priority is data: first, then u:, then e:; the other kinds are not queried in this pass.
        if(!dataSources.isEmpty()) {
            state = 1;
            // Strips the five-character "data:" prefix, e.g. "data:B12" becomes building reference
            // "B12".
            final String ndd = dataSources.getFirst().substring(5);
            queryNdd(context, ndd);
        } else if(!uSources.isEmpty()) {
            state = 1;
            queryBeacons(context, uSources, false);
        } else if(!eSources.isEmpty()) {
            state = 1;
            queryBeacons(context, eSources, true);
        }
    }

    /**
     * The delay is read when a task is posted, so callers set `state` first, e.g. state 2 gives a
     * 5000 ms wait.
     */
    private long getScanDelay() {
        switch (state) {
            case 0: return 1000;
            case 1: return NDD_QUERY_TIME;
            case 2: return SCAN_TIME;
            default: return STANDBY_TIME;
        }
    }

    private void scheduleRefresh() {
        postDelayed(new RefreshTask(BeaconResolver.this));
    }

    void addCallback(BaseLocationSource c) {
        callbacks.add(c);
    }

    String getBuildingRef() {
        return buildingRef;
    }

    void start(SdkConfig sdkConfig) {
        beaconInfoEnabled = DeveloperOptions.isBeaconInfoEnabled(sdkConfig.getDeveloperOptions());
        state = 0;
        stopped = false;
        scheduleRefresh();
        LocationHub.getInstance().addSource(this);
    }

    private void postDelayed(Runnable r) {
        // Clearing pending refresh tasks first leaves a single pending task. Each post replaces the
        // previous one.
        if (stopped)
            return;
        handler.removeCallbacksAndMessages(refreshToken);
        // The absolute time is the uptime clock plus the current delay, e.g. state 0 runs the task
        // 1000 ms from now.
        handler.postAtTime(r, refreshToken, SystemClock.uptimeMillis() + getScanDelay());
    }

    @Override
    public void onSourcesChanged(String[] sources) {
        // New sources are ignored while a query is pending, so queries do not overlap.
        if (state != 1) {
            resolveSources(sources);
        }
    }

    @Override
    public void onNddRequested(String buildingRef) {
        // Unlike resolveSources, this does not set `state` to 1, so polling and source handling go
        // on during the query.
        queryNdd(context, buildingRef);
    }

    private void queryBeacons(final Context context, final LinkedList<String> sources, final boolean editMode) {
        if(sources.isEmpty())
            return;

        // Only the first identifier is queried; the whole list appears only in error logs.
        final String item = sources.getFirst();

        FileServices.queryBeacon(item, new QueryCallback<File>() {
            @Override
            public void onResult(@NonNull Specification specification, @Nullable File result) {
                final GuideService service = LocationHub.getInstance();

                //ask if service is still running
                if(!service.isRunning())
                    return;

                // A late result is dropped once LocationHub is no longer running; otherwise the
                // file is added as beacon mappings and the identifier is reported resolved.
                service.addBeaconMappings(result, null);
                service.onBeaconResolved(item);
            }

            @Override
            public void onError(@NonNull Specification specification, @NonNull QueryException exception) {
                final GuideService service = LocationHub.getInstance();

                //ask if service is still running
                if(!service.isRunning())
                    return;

                switch (exception.getErrorCode()) {
                    case 101:
                    case 107: {
                        //remember the identifier for one hour
                        if(item.startsWith("u:")) {
                            // Records the u: identifier as missing with an expiry of now plus
                            // 3600000 ms.
                            service.addMissingBeaconInfo(item, "", System.currentTimeMillis() + 3600000);
                        } else if(item.startsWith("e:")) {
                            // Maps the e: identifier to a fixed u: identifier, with the same
                            // one-hour expiry.
                            service.addEidMapping(item, "u:af774f3518299426a456:000000000000", System.currentTimeMillis() + 3600000);
                        }
                        break;
                    }

                    case 100: {
                        if(editMode) {
                            Monitor.e("failed to resolve beacons. If you are using OfflineBundle, check if sqlite contains: " + sources);
                        } else {
                            Monitor.e("failed to resolve beacons: " + sources + ", " + exception);
                        }
                        break;
                    }

                    default:
                        Monitor.e("failed to resolve beacons: " + sources + ", " + exception);
                        break;
                }

                // Without a loaded building, polling restarts at 1000 ms (state 0); otherwise at
                // 5000 ms (state 2).
                if(buildingRef.equals("no-building")) {
                    state = 0;
                } else {
                    state = 2;
                }

                scheduleRefresh();
            }
        });
    }

    private void queryNdd(final Context context, final String buildingRef) {
        Monitor.add("[  NDD  ]", "NDD requested: " + buildingRef);

        FileServices.queryNdd(buildingRef, new QueryCallback<File>() {
            @Override
            public void onResult(@NonNull Specification specification, @Nullable File result) {
                final GuideService service = LocationHub.getInstance();

                //ask if service is still running
                if(!service.isRunning())
                    return;

                Monitor.add("[  NDD  ]", "NDD available: " + Utils.toShortPath(result));
                service.loadNdd(result, buildingRef);
            }

            @Override
            public void onError(@NonNull Specification specification, @NonNull QueryException exception) {
                if(!LocationHub.getInstance().isRunning())
                    return;

                Monitor.e("NDD request failed: " + buildingRef + ", " + exception);
                // State 3 restarts polling at the 10000 ms standby delay.
                state = 3;
                scheduleRefresh();
            }
        });

        // Sent right after the query is issued, whether or not it has completed.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_STARTED"));
    }

    @Override
    public void onNddReady(final File ndd, final String buildingRef) {
        // Posted to the main handler so the field updates and the callbacks run on the same thread
        // as RefreshTask.
        handler.post(() -> {
            Monitor.add("[  NDD  ]", "NDD ready: " + Utils.toShortPath(ndd));

            BeaconResolver.this.buildingRef = buildingRef;
            // Set before scheduleRefresh so the next refresh comes after SCAN_TIME.
            state = 2;
            scheduleRefresh();

            for (BaseLocationSource c : callbacks) {
                c.onNddReady(ndd, buildingRef);
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED"));
        });
    }

    @Override
    public void onNddFailed(final String buildingRef, final Throwable t) {
        Monitor.e("Failed to load NDD: " + buildingRef + ", " + t);

        // Deletes the cached file named after the building, e.g. "B12.ndd", and resets the
        // building so the beacon error path falls back to state 0.
        FileServices.getFileCache().delete(String.format(Locale.US, "%s.ndd", buildingRef));
        BeaconResolver.this.buildingRef = "no-building";
        state = 3;
        scheduleRefresh();

        for (BaseLocationSource c : callbacks) {
            c.onNddFailed(buildingRef, t);
        }
    }

    @Override
    public void onNearbyBeacons(List<String> beacons) {
        StringBuffer s = new StringBuffer();
        s.append(" [");

        for (String beacon : beacons) {
            s.append(beacon);

            // Uses reference comparison, so a comma follows every entry except ones that are the
            // same object as the last; ["a","b"] logs " [a,b]".
            if(beacons.get(beacons.size() -1) != beacon)
                s.append(",");
        }

        s.append("]");
        Monitor.d("nearby beacons: " + s.toString());
    }
}
