/*
 * Fans out location fixes from the platform LocationManager and the beacon PositioningFacade to
 * every registered listener. Both sources report into a FilteringLocationListener that wraps this
 * object, so a fix reaches onLocationChanged only when it beats the previous one; each
 * ThrottledListener registration then decides whether it is due. refreshLocationSources folds all
 * registrations into one minimum interval per source and re-registers only when those totals
 * change. initialize must run before registration or applyConfig. Once the first listener
 * registers, a main-looper task runs every three seconds to grow the accuracy radius and time out
 * stale Fenrelio fixes.
 */
package com.fenrelio.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.sdk.common.DeveloperOptions;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.SdkNotStartedRuntimeException;
import com.fenrelio.sdk.common.TokenGuard;
import com.fenrelio.sdk.common.UnauthorizedApiAccessRuntimeException;
import com.fenrelio.sdk.utils.internal.HealthCheckRegistry;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.PermissionUtils;
import com.fenrelio.sdk.utils.internal.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Merges platform providers and beacon positioning for all registered listeners, throttling each
 * one and timing out the user location when Fenrelio fixes stop arriving.
 */
class FusedLocationProviderImpl implements FusedLocationProvider, LocationListener,
        HealthCheckRegistry.Reportable {

    /**
     * Used only for the TimeoutCheck loop, which is why scheduleTimeout and cancelTimeout can
     * clear every pending message by passing null.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every iteration and change happens under this list's own monitor; each entry pairs a
     * caller's LocationRequest with its listener.
     */
    private final LinkedList<ThrottledListener> registrations = new LinkedList<>();
    private PositioningFacade beaconScanner;
    private LocationListener nativeListener;
    private Context context;
    private TimeoutCheck timeoutTask;

    private LocationManager locationManager;
    /**
     * Interval currently requested from each source; Long.MAX_VALUE means that source is not
     * registered, which is also the starting state.
     */
    private long lastGpsInterval = Long.MAX_VALUE;
    private long lastNetworkInterval = Long.MAX_VALUE;
    private long lastPassiveInterval = Long.MAX_VALUE;
    private long lastBeaconInterval = Long.MAX_VALUE;
    /**
     * Set together with lastFixTime whenever a fix is forwarded; this one drives the accuracy
     * radius, while lastFixTime drives the timeout and toString.
     */
    private long lastLocationTime;

    /**
     * If no location has arrived within this many milliseconds, the location times out.
     */
    private int locationTimeoutMs = 300000;

    /**
     * When enabled, the accuracy radius of a stale user location grows by one meter
     * per second since the last location, up to a maximum of 500.
     */
    private boolean accuracyDeterioration = true;

    /**
     * Changed only through setTimedOut, so listeners hear onLocationTimeout once per timeout, not
     * on every three-second check.
     */
    private boolean timedOut = false;
    private long lastFixTime = -1l;
    @Deprecated
    private Set<BlueDotListener> blueDotListeners = null;
    @Deprecated
    private String buildingRef = null;
    @Deprecated
    private int floorIndex = 0;

    /**
     * Replaces any pending run with one three seconds out; TimeoutCheck calls this again at the
     * end of each run, so the loop continues until cancelTimeout.
     */
    private void scheduleTimeout() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeoutTask, 1000 * 3);
    }

    private void cancelTimeout() {
        handler.removeCallbacksAndMessages(null);
    }

    private void unregisterPermissionReceiver()
    {
        // Any exception is swallowed, so reset still finishes when the receiver is not registered.
        try {
            // Unregister permission receiver
            LocalBroadcastManager
                    .getInstance(context)
                    .unregisterReceiver(permissionReceiver);
        } catch (Exception e) {
            // No action needed
        }
    }

    @Deprecated
    @Override
    public void addBlueDotListener(BlueDotListener blueDotListener) {
        if(blueDotListeners == null) {
            blueDotListeners = new HashSet<>();
        }
        blueDotListeners.add(blueDotListener);
    }

    @Override
    public String describe() {
        return toString();
    }

    /**
     * Needs initialize first because it destroys the scanner; registrations and the last requested
     * intervals are kept, while the timeout loop, LocationHub data and the permission receiver are
     * cleared.
     */
    void reset()
    {
        cancelTimeout();
        beaconScanner.destroy();
        lastFixTime = -1l;
        timedOut = false;
        lastLocationTime = -1l;
        LocationHub.clear();
        unregisterPermissionReceiver();
    }

    @Override
    public void enableAutomaticAccuracyDeterioration(boolean enable) {
        accuracyDeterioration = enable;
    }

    boolean isBeaconAvailable() {
        return beaconScanner.isStarted();
    }

    @Override
    public Location getLastLocation() {
        return LocationHub.getLastLocation();
    }

    @Override
    public Location getUserLocation() {
        return LocationHub.getUserLocation();
    }

    @Override
    public boolean hasUserLocation() {
        return LocationHub.getUserLocation() != null;
    }

    /**
     * Unlike reset, this stops the beacon scanner rather than destroying it and leaves LocationHub
     * and the permission receiver in place.
     */
    void shutdown() {
        Monitor.add("[  IPS  ]", "positioning shutdown");
        cancelTimeout();
        beaconScanner.stop();
        // Unregister self from HealthCheckRegistry
        HealthCheckRegistry.unregister(this);
    }

    @Override
    public void onBogusLocation() {
        synchronized (registrations) {
            for (ThrottledListener l : registrations) {
                l.onBogusLocation();
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        synchronized (registrations) {
            // Due listeners are collected first so that LocationHub and the timeout state are
            // updated before any of them sees the fix.
            Iterator<ThrottledListener> listeners = registrations.iterator();
            List<ThrottledListener> processing = new ArrayList<>();
            while (listeners.hasNext()) {
                ThrottledListener listener = listeners.next();
                // Only listeners whose checkThrottle returns 0 receive this fix; any other value
                // skips it for that listener.
                if (listener.checkThrottle(location) != 0) {
                    continue;
                }
                processing.add(listener);
            }

            if (!processing.isEmpty()) {
                // Last location only when location will be forwarded
                LocationHub.updateLocation(location);

                // Clears a timeout, logging a restore only if one was in effect; both timestamps
                // restart here, so the radius and the timeout count from this fix.
                setTimedOut(false);
                lastLocationTime = lastFixTime = System.currentTimeMillis();
                for (ThrottledListener l : processing) {
                    l.onLocationChanged(location);
                }
                updateFloor(location);
            }
        }
    }

    @Override
    public void onProviderDisabled(final String provider) {
        synchronized (registrations) {
            for (ThrottledListener l : registrations) {
                l.onProviderDisabled(provider);
            }
        }
    }

    @Override
    public void onProviderEnabled(final String provider) {
        synchronized (registrations) {
            for (ThrottledListener l : registrations) {
                l.onProviderEnabled(provider);
            }
        }

        // A newly enabled provider may now pass supportsProvider, and its last interval is still
        // Long.MAX_VALUE, so the refresh re-registers it.
        refreshLocationSources();
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extra) {
        synchronized (registrations) {
            for (ThrottledListener l : registrations) {
                l.onStatusChanged(provider, status, extra);
            }
        }
    }

    @Override
    public void refreshLocationSources() {
        // Each source starts unrequested and takes the smallest interval any registration asks of
        // it. Example: one request at priority 102 with 2,000 ms and one at 104 with 1,000 ms give
        // gps 10,000, beacon 2,000, network 1,000, and passive stays Long.MAX_VALUE.
        long gps = Long.MAX_VALUE;
        long network = Long.MAX_VALUE;
        long passive = Long.MAX_VALUE;
        long beacon = Long.MAX_VALUE;

        synchronized (registrations) {
            for (ThrottledListener l : registrations) {
                LocationRequest req = l.getRequest();
                // Any priority outside these five cases adds nothing to any source.
                switch (req.getPriority()) {
                    case 100:
                        gps = Math.min(req.getInterval(), gps);
                        beacon = Math.min(req.getInterval(), beacon);
                        network = Math.min(req.getInterval(), network);
                        break;

                    case 102:
                        gps = Math.min(req.getInterval() * 5, gps);
                        beacon = Math.min(req.getInterval(), beacon);
                        network = Math.min(req.getInterval(), network);
                        break;

                    case 104:
                        network = Math.min(req.getInterval(), network);
                        break;

                    case 105:
                        passive = Math.min(req.getInterval(), passive);
                        break;

                    case 200:
                        beacon = Math.min(req.getInterval(), beacon);
                        break;
                }
            }
        }

        // if the new needs match the old ones don't make any changes
        if (lastGpsInterval == gps && lastNetworkInterval == network && lastPassiveInterval == passive &&
                lastBeaconInterval == beacon) {
            // No totals changed, so the platform and beacon registrations are left exactly as they
            // are.
            return;
        }

        try {
            // Drops every platform registration of nativeListener before re-adding those still
            // wanted; the beacon scanner is a separate object and is handled below.
            locationManager.removeUpdates(nativeListener);
            // Reset so a provider skipped for missing permission or support keeps Long.MAX_VALUE
            // and mismatches its wanted interval, which makes the next refresh retry it.
            lastGpsInterval = Long.MAX_VALUE;
            lastNetworkInterval = Long.MAX_VALUE;
            lastPassiveInterval = Long.MAX_VALUE;

            // Each platform provider needs a wanted interval, a passing permission check and
            // device support; the minimum distance is always 0.
            if (gps < Long.MAX_VALUE &&
                    PermissionUtils.canUseLocation(context) &&
                    LocationServices.supportsProvider(context, LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gps, 0, nativeListener);
                lastGpsInterval = gps;
            }

            if (network < Long.MAX_VALUE &&
                    PermissionUtils.hasAnyLocation(context) &&
                    LocationServices.supportsProvider(context, LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, network, 0, nativeListener);
                lastNetworkInterval = network;
            }

            if (passive < Long.MAX_VALUE &&
                    PermissionUtils.hasFineLocationGranted(context) &&
                    LocationServices.supportsProvider(context, LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, passive, 0, nativeListener);
                lastPassiveInterval = passive;
            }

            // lastBeaconInterval is not reset above, so the scanner is only touched when the
            // beacon interval itself changes.
            if (beacon != lastBeaconInterval) {
                int bluetoothStatus = PermissionUtils.checkBluetoothStatus(context);
                // A negative status leaves lastBeaconInterval unchanged, so a later refresh, for
                // example after the permission broadcast, tries again.
                if (bluetoothStatus >= 0) {
                    if (beacon != Long.MAX_VALUE) {
                        beaconScanner.addListener(beacon, 0, nativeListener);
                    } else {
                        beaconScanner.removeListener(nativeListener);
                    }

                    lastBeaconInterval = beacon;
                } else {
                    // failed
                    if (bluetoothStatus == -4) {
                        Monitor.e("Cannot use Beacons: permissions not granted");
                    } else {
                        Monitor.e("Cannot use Beacons: " + bluetoothStatus);
                    }
                }
            }

        } catch (SecurityException e) {
            // The permission checks above should prevent this; log it if it still happens.
            Monitor.e(e);
        }
    }

    @Deprecated
    @Override
    public void removeBlueDotListener(BlueDotListener blueDotListener) {
        if(blueDotListeners != null) {
            blueDotListeners.remove(blueDotListener);
        }
    }

    @Override
    public void removeLocationUpdates(LocationListener listener) {
        // Removes every registration that wraps this listener, so one registered twice is fully
        // removed; when none remain, the timeout loop stops.
        synchronized (registrations) {
            Iterator<ThrottledListener> it = registrations.iterator();
            while (it.hasNext()) {
                if (it.next().wraps(listener)) {
                    it.remove();
                }
            }

            if (registrations.size() == 0) {
                cancelTimeout();
            }
        }

        // Runs outside the lock and may drop sources nobody needs any more.
        refreshLocationSources();
    }

    @Override
    public void requestLocationUpdates(LocationListener listener) {
        // With a valid token only AuthorizedLocationListener instances may register; when the
        // token is not valid, any listener passes.
        if (TokenGuard.isTokenValid() && !(listener instanceof AuthorizedLocationListener)) {
            throw new UnauthorizedApiAccessRuntimeException();
        }

        // A failed permission check is logged rather than thrown, and the listener is not
        // registered.
        try {
            registerRequest(LocationRequest.create(), listener);
        } catch (IllegalArgumentException e) {
            Monitor.e(e);
        }
    }

    @Override
    public void restartBluetoothScan() {
        beaconScanner.restartScan();
    }

    @Override
    public void setLocationTimeout(int time) {
        // Floors the timeout at 1,100 ms: 500 becomes 1,100 while 60,000 is kept.
        locationTimeoutMs = Math.max(time, 1100);
    }

    @Override
    public String toString() {
        return Utils.toString(
                "FusedLocationProvider",
                this,
                "callbacks=" + describeRegistrations(),
                "last=" + Utils.toDurationSince(lastFixTime),
                "refreshInterval=" + lastBeaconInterval,
                "user location=" + LocationHub.getUserLocation());
    }

    private void registerPermissionReceiver(Context context){
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(permissionReceiver, new IntentFilter("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));
    }

    /**
     * context is set only by initialize, so every registration before it fails here.
     */
    private void checkStarted() {
        if (context == null) {
            throw new SdkNotStartedRuntimeException();
        }
    }

    void initialize(Context context) {
        // The application context is kept; nativeListener wraps this object, so platform and
        // beacon fixes are filtered before onLocationChanged.
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        nativeListener = new FilteringLocationListener(this);
        beaconScanner = new PositioningFacade(this.context);
        timeoutTask = new TimeoutCheck(this);

        registerPermissionReceiver(context);
    }

    /**
     * Only a last location from the "Fenrelio" provider can time out; fixes from other providers
     * never do.
     */
    private void checkLocationTimeout() {
        // Checked on every three-second tick, so a timeout is noticed up to about three seconds
        // late.
        if (LocationHub.getLastLocation() != null &&
                LocationHub.getLastLocation().getProvider().equals("Fenrelio")) {

            // Example: with lastFixTime 10,000 and the default 300,000 ms, the location expires
            // once the clock passes 310,000.
            long timeout = lastFixTime + locationTimeoutMs;
            boolean expired = timeout < System.currentTimeMillis();
            if (expired) {
                setTimedOut(true);
            }
        }
    }

    /**
     * Needs initialize first, which creates beaconScanner; registration with the health registry
     * happens only when the config's developer options enable it.
     */
    void applyConfig(SdkConfig config) {
        Monitor.add("[  IPS  ]", "positioning in standby");
        beaconScanner.start(config);
        if (DeveloperOptions.isHealthMonitorEnabled(config.getDeveloperOptions())) {
            // Register self to HealthCheckRegistry
            HealthCheckRegistry.register(this);
        }
    }

    /**
     * Rejects a request whose needed permissions are missing from the manifest, using status -3
     * from the PermissionUtils checks; priorities outside these cases pass unchecked.
     */
    private void registerRequest(LocationRequest request, LocationListener listener) throws IllegalArgumentException {
        checkStarted();
        // If the app does not have necessary permissions, notify about it
        switch (request.getPriority()) {
            case 100:
            case 105:
                if (PermissionUtils.checkLocationStatus(context) == -3) {
                    throw new IllegalArgumentException("Necessary permission ACCESS_FINE_LOCATION not in manifest");
                }
                if (PermissionUtils.checkBluetoothStatus(context) == -3) {
                    // The Bluetooth message names the scan and connect permissions from API level
                    // S on and the older pair below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        throw new IllegalArgumentException("Necessary permissions BLUETOOTH_SCAN and BLUETOOTH_CONNECT not in manifest");
                    }
                    throw new IllegalArgumentException("Necessary permissions BLUETOOTH and BLUETOOTH_ADMIN not in manifest");
                }
                break;
            case 102:
            case 104:
                if (PermissionUtils.checkLocationAccess(context) == -3) {
                    throw new IllegalArgumentException("Necessary permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION not in manifest");
                }
                break;
            case 200:
                if (PermissionUtils.checkBluetoothStatus(context) == -3) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        throw new IllegalArgumentException("Necessary permissions BLUETOOTH_SCAN and BLUETOOTH_CONNECT not in manifest");
                    }
                    throw new IllegalArgumentException("Necessary permissions BLUETOOTH and BLUETOOTH_ADMIN not in manifest");
                }
                break;
        }

        synchronized (registrations) {
            // The first registration starts the three-second loop; later ones leave the running
            // loop alone.
            if (registrations.size() == 0) {
                scheduleTimeout();
            }

            // Added before refreshLocationSources so the new interval counts in the totals.
            registrations.add(new ThrottledListener(request, listener));
        }
        refreshLocationSources();
    }

    @Override
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        if (TokenGuard.isTokenValid() && !(listener instanceof AuthorizedLocationListener)) {
            throw new UnauthorizedApiAccessRuntimeException();
        }

        try {
            registerRequest(request, listener);
        } catch (IllegalArgumentException e) {
            Monitor.e(e);
        }
    }

    /**
     * Gives "0" when empty, otherwise a count and list such as "2 --> {a, b}"; the emptiness check
     * is made before taking the lock.
     */
    private String describeRegistrations() {
        if (!registrations.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(registrations.size()).append(" --> {");
            synchronized (registrations) {
                for (ThrottledListener listener : registrations) {
                    sb.append(listener.getDelegate().toString());
                    // Compares by identity with the last entry, so only the final listener gets no
                    // trailing comma.
                    if (listener != registrations.get(registrations.size() - 1)) {
                        sb.append(", ");
                    }
                }
            }

            return sb.append("}").toString();
        }

        return "0";
    }

    /**
     * Acts only on a real change: entering a timeout notifies listeners and clears floor state,
     * leaving it only logs.
     */
    private void setTimedOut(boolean timedOut) {
        if (this.timedOut != timedOut) {
            this.timedOut = timedOut;

            if (this.timedOut) {
                Monitor.add("[BLUEDOT]", "Location timeout");

                // With no user location, hasUserLocation turns false and notifyAccuracyRadius
                // stops reporting until the next fix.
                LocationHub.setUserLocation(null);
                synchronized (registrations) {
                    for (ThrottledListener l : registrations) {
                        l.onLocationTimeout();
                    }
                }

                buildingRef = null;
                // Integer.MIN_VALUE makes the next Fenrelio fix always count as a floor change,
                // so BlueDotListeners are told again.
                floorIndex = Integer.MIN_VALUE;
            }
            else {
                Monitor.add("[BLUEDOT]", "Location restored after timeout");
            }
        }
    }

    private static final class TimeoutCheck implements Runnable {

        /**
         * Held weakly so the pending handler message does not keep the provider reachable.
         */
        private final WeakReference<FusedLocationProviderImpl> providerRef;

        private TimeoutCheck(FusedLocationProviderImpl provider) {
            this.providerRef = new WeakReference<>(provider);
        }

        @Override
        public void run() {
            FusedLocationProviderImpl provider = providerRef.get();
            if (provider != null) {
                // The radius is reported before the timeout check, and the task then schedules
                // itself again.
                provider.notifyAccuracyRadius();
                provider.checkLocationTimeout();
                provider.scheduleTimeout();
            }
        }
    }

    private void notifyAccuracyRadius() {
        if (accuracyDeterioration) {
            final long now = System.currentTimeMillis();
            // Nothing is reported during the first five seconds after a fix.
            if (LocationHub.getUserLocation() != null && lastLocationTime + 5000 < now) {
                // The cast applies to the millisecond difference before dividing: 12,400 ms gives
                // 12, and anything past 500 s is held at 500.
                int radius = (int)(now - lastLocationTime) / 1000;
                if (radius > 500) {
                    radius = 500;
                }

                synchronized (registrations) {
                    for (ThrottledListener l : registrations) {
                        l.onAccuracyRadiusChanged(radius);
                    }
                }
            }
        }
    }

    @Deprecated
    private void updateFloor(Location loc) {
        // Does nothing unless addBlueDotListener has created the set.
        if(blueDotListeners != null) {
            if (loc.getProvider().compareTo("Fenrelio") == 0) {
                String buildingRefCandidate = loc.getBuildingRef();
                int floorIndexCandidate = loc.getFloorIndex();
                if ((blueDotListeners != null) && (!blueDotListeners.isEmpty())) {
                    boolean buildingChanged = false;
                    boolean floorChanged = false;
                    // A first "no-building" fix keeps buildingRef null and is not a building
                    // change, though a floor change can still notify.
                    if (buildingRef == null && buildingRefCandidate.equals("no-building")) {
                        // initial location has no building
                    }
                    else if ((buildingRef == null) && (!buildingRefCandidate.equals("no-building"))) {
                        // The app started to receive buildings
                        buildingRef = buildingRefCandidate;
                        buildingChanged = true;
                    } else {
                        if (buildingRefCandidate.compareTo(buildingRef) != 0) {
                            // The app changed the building
                            buildingRef = buildingRefCandidate;
                            buildingChanged = true;
                        }
                    }
                    if (floorIndexCandidate != floorIndex) {
                        // The app changed the floor
                        floorIndex = floorIndexCandidate;
                        floorChanged = true;
                    }
                    if (floorChanged || buildingChanged) {
                        // Inform interested listeners
                        for (BlueDotListener blueDotListener : blueDotListeners) {
                            blueDotListener.onFloorChanged(floorIndex, buildingRef);
                        }
                    }
                }
            } else {
                // Indoor location source is no longer used.
                buildingRef = null;
                floorIndex = 0;
                for (BlueDotListener blueDotListener : blueDotListeners) {
                    blueDotListener.onFloorChanged(floorIndex, buildingRef);
                }
            }
        }
    }

    @Override
    public String getName() {
        return "Fenrelio";
    }

    @Override
    public boolean requiresBluetooth() {
        return true;
    }

    @Override
    public boolean requiresGps() {
        return true;
    }

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter passed to registerReceiver already limits the action; a match re-applies
            // sources so that newly granted permissions take effect.
            if(intent.getAction().compareTo("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT") == 0){
                refreshLocationSources();
            }
        }
    };
}
