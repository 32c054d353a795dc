/*
 * Keeps the SDK's location state in one instance that init creates and that is reached only
 * through an InstanceGetter, which throws UnauthorizedApiAccessRuntimeException whenever
 * TokenGuard.isSafeEnvironment() returns true. init builds and initializes a
 * FusedLocationProviderImpl and makes it the default provider. start and stop then apply an
 * SdkConfig to that provider or shut it down, and destroy resets it. Switching the default
 * provider uses a local broadcast handshake that announces the change both before and after it
 * happens. Before init the two provider getters return do-nothing providers, while the other
 * instance-based methods need init to have run; background mode is driven by intents sent to
 * BackgroundModeService.
 */
package com.fenrelio.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.SdkNotStartedException;
import com.fenrelio.sdk.common.SdkNotStartedRuntimeException;
import com.fenrelio.sdk.common.TokenGuard;
import com.fenrelio.sdk.common.UnauthorizedApiAccessRuntimeException;
import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;

public final class LocationServices {

    /**
     * Broadcast when a valid eid is or is not available
     */
    public static final String STATUS_LOCATION_VALID_EID = "com.fenrelio.sdk.STATUS_LOCATION_VALID_EID";
    public static final String STATUS_LOCATION_NO_VALID_EID = "com.fenrelio.sdk.STATUS_LOCATION_NO_VALID_EID";
    /**
     * NDD download started
     */
    public static final String STATUS_LOCATION_NDD_DOWNLOAD_STARTED = "com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_STARTED";
    public static final String STATUS_LOCATION_NDD_DOWNLOAD_FINISHED = "com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED";
    public static final String STATUS_LOCATION_PROVIDER_CHANGED = "com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED";
    public static final String STATUS_LOCATION_PROVIDER_WILL_CHANGE = "com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE";

    /**
     * Null until init and never cleared afterwards, so the same instance stays reachable after
     * destroy; every method that calls get() without a null check needs init to have run first.
     */
    private static InstanceGetter instanceGetter;
    /**
     * True from init until destroy; start, stop and isStarted check it before they touch the
     * instance.
     */
    private static boolean isInitialized = false;
    /**
     * Set by showNotifications when instructions were due but could not be shown, so that
     * showPendingNotifications can retry later.
     */
    private static boolean hasPendingNotifications = false;
    /**
     * Written only by setHasAnyEid, which also broadcasts the matching status action.
     */
    private boolean hasAnyEid = false;
    /**
     * Receives listeners through addBlueDotListener; its updates are started each time a provider
     * switch completes in setLocationProvider.
     */
    private final BlueDotFloorTracker bluedotObserver;
    /**
     * Handed out by getLocationProvider; it starts as the fused provider and is replaced only
     * inside the receiver in setLocationProvider.
     */
    private LocationProvider defaultProvider;
    private FusedLocationProvider fusedLocationProvider;

    private LocationServices() {
        this.bluedotObserver = new BlueDotFloorTracker();
    }

    public static void addBlueDotListener(BlueDotListener listener) {
        LocationServices locationServices = instanceGetter.get();
        locationServices.bluedotObserver.addListener(listener);
    }

    /**
     * Used by getFusedLocationProvider before init: every action does nothing, getName returns
     * Void, and every query reports no location, no user location and no Bluetooth or GPS need.
     */
    private static FusedLocationProvider createVoidFusedLocationProvider() {
        return new FusedLocationProvider() {
            @Override
            public void enableAutomaticAccuracyDeterioration(boolean b) {

            }

            @Override
            public void addBlueDotListener(BlueDotListener blueDotListener) {

            }

            @Override
            public void removeBlueDotListener(BlueDotListener blueDotListener) {

            }

            @Override
            public String getName() {
                return "Void";
            }

            @Override
            public void refreshLocationSources() {

            }

            @Override
            public Location getLastLocation() {
                return null;
            }

            @Override
            public Location getUserLocation() {
                return null;
            }

            @Override
            public boolean hasUserLocation() {
                return false;
            }

            @Override
            public void requestLocationUpdates(LocationListener listener) {

            }

            @Override
            public void requestLocationUpdates(LocationRequest request, LocationListener listener) {

            }

            @Override
            public void removeLocationUpdates(LocationListener listener) {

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
            public void restartBluetoothScan() {

            }
        };
    }

    /**
     * Same do-nothing behaviour as the fused variant, for the plain LocationProvider interface.
     */
    public static LocationProvider createVoidLocationProvider() {
        return new LocationProvider() {
            @Override
            public String getName() {
                return "Void";
            }

            @Override
            public Location getLastLocation() {
                return null;
            }

            @Override
            public Location getUserLocation() {
                return null;
            }

            @Override
            public boolean hasUserLocation() {
                return false;
            }

            @Override
            public void requestLocationUpdates(LocationListener listener) {

            }

            @Override
            public void requestLocationUpdates(LocationRequest request, LocationListener listener) {

            }

            @Override
            public void removeLocationUpdates(LocationListener listener) {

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
            public void setLocationTimeout(int timeout) {

            }
        };
    }

    /**
     * The fused provider is reset only when it is the concrete implementation; instanceGetter is
     * kept, so getLocationProvider still returns the last default provider and not a void one.
     */
    static void destroy() {
        isInitialized = false;

        final LocationServices locationServices = instanceGetter.get();
        FusedLocationProvider provider = locationServices.fusedLocationProvider;
        if (provider instanceof FusedLocationProviderImpl) {
            ((FusedLocationProviderImpl) provider).reset();
        }
    }

    private static void doEnableBackgroundMode(Context context, SdkConfig config, boolean enable) {
        if (enable) {
            Intent intent = new Intent(context, BackgroundModeService.class);

            // A service that is already running gets an UPDATE request instead of START, so
            // enabling it again reconfigures the service rather than starting it anew.
            if (Utils.isServiceRunning(context, BackgroundModeService.class) == false) {
                intent.setAction("com.fenrelio.sdk.location.REQUEST_START");
            } else {
                intent.setAction("com.fenrelio.sdk.location.REQUEST_UPDATE");
            }

            Bundle extras = new Bundle();
            // The config's test-background flag travels in a nested Bundle stored under
            // ARGUMENT_EXTRAS.
            extras.putBoolean("com.fenrelio.sdk.location.EXTRAS_TASK", config.isTestBackgroundService());
            intent.putExtra("com.fenrelio.sdk.location.ARGUMENT_EXTRAS", extras);

            // On Android, startService throws IllegalStateException when the app may not start a
            // service, for example from the background; the error is only logged, and because
            // showNotifications sits inside the same try, no instructions are shown in that case.
            try {
                context.startService(intent);
                showNotifications(context, config);
            } catch (IllegalStateException e) {
                Monitor.e(e);
            }
        } else {
            // Disabling also goes through startService, with a STOP action, so the service itself
            // carries out the shutdown.
            Intent intent = new Intent(context, BackgroundModeService.class);
            intent.setAction("com.fenrelio.sdk.location.REQUEST_STOP");
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                Monitor.e(e);
            }
        }
    }

    /**
     * Enables background mode. Notification may be shown to user.
     */
    public static void enableBackgroundMode(final Context context, boolean enable) {
        // Uses the default config; if the SDK has not been started, getDefault throws, the
        // exception is only logged, and no intent reaches the service.
        try {
            doEnableBackgroundMode(context, SdkConfig.getDefault(), enable);
        } catch (final SdkNotStartedRuntimeException e) {
            Monitor.e(e);
        }
    }

    public static FusedLocationProvider getFusedLocationProvider() {
        // Before init, each call builds a new do-nothing provider, so callers get a distinct
        // object every time.
        if (instanceGetter == null) {
            return createVoidFusedLocationProvider();
        } else {
            return instanceGetter.get().fusedLocationProvider;
        }
    }

    public static GuideOptions getGuideOptions() {
        return LocationHub.getGuideOptions();
    }

    public static LocationProvider getLocationProvider() {
        // Same pattern as getFusedLocationProvider; after init this is the current default, which
        // differs from the fused provider once setLocationProvider has completed a switch.
        if (instanceGetter == null) {
            return createVoidLocationProvider();
        } else {
            return instanceGetter.get().defaultProvider;
        }
    }

    public static List<LocationProvider> getLocationProviders() {
        List<LocationProvider> ret;
        // Before init the result is an empty list.
        if (instanceGetter == null) {
            ret = new ArrayList<>();
        } else {
            ret = new ArrayList<>();
            LocationServices locationServices = instanceGetter.get();

            // Each provider is added only once

            ret.add(locationServices.fusedLocationProvider);

            // Right after init the default is the fused provider itself, so the list has one
            // element; after a switch to another provider it has two, with the fused provider
            // first.
            LocationProvider otherProvider = locationServices.defaultProvider;
            if (otherProvider != null && otherProvider != locationServices.fusedLocationProvider) {
                ret.add(otherProvider);
            }
        }
        return ret;
    }

    public static boolean hasAnyEid() {
        // Needs init to have run; returns the value last stored by setHasAnyEid, or false if that
        // was never called.
        return instanceGetter.get().hasAnyEid;
    }

    public static boolean hasPendingNotifications() {
        return hasPendingNotifications;
    }

    static void init(final Context context) {
        isInitialized = true;

        // Each call builds a new instance and a new getter and replaces any earlier ones.
        final LocationServices services = new LocationServices();
        services.fusedLocationProvider = new FusedLocationProviderImpl();

        // Initialize the provider here, so always the same instance
        final FusedLocationProviderImpl provider = (FusedLocationProviderImpl) services.fusedLocationProvider;
        // initialize runs on the concrete type before the getter is published, so every later
        // caller sees the same provider, already initialized.
        provider.initialize(context);

        services.defaultProvider = services.fusedLocationProvider;
        // Every access to the instance goes through this getter and its TokenGuard check,
        // including access from inside this class.
        instanceGetter = new InstanceGetter() {
            @Override
            public LocationServices get() {
                if (TokenGuard.isSafeEnvironment()) {
                    throw new UnauthorizedApiAccessRuntimeException();
                }
                return services;
            }
        };
    }

    public static boolean isLocationOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True if either the GPS or the network system provider is enabled; no other system
        // provider is considered.
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isStarted() {
        if (isInitialized == false) {
            return false;
        }
        // Started means the fused provider is the concrete implementation and reports a beacon as
        // available; before init, or with any other provider type, the result is false.
        LocationServices locationServices = instanceGetter.get();
        if (locationServices.fusedLocationProvider instanceof FusedLocationProviderImpl) {
            return ((FusedLocationProviderImpl) locationServices.fusedLocationProvider).isBeaconAvailable();
        } else {
            return false;
        }
    }

    public static void removeBlueDotListener(BlueDotListener listener) {
        LocationServices locationServices = instanceGetter.get();
        locationServices.bluedotObserver.removeListener(listener);
    }

    public static void resetLocationProvider(Context context) {
        // Makes the fused provider the default again through the same broadcast handshake; if it
        // already is the default, nothing happens.
        LocationProvider provider = getFusedLocationProvider();
        setLocationProvider(context, provider);
    }

    static void setHasAnyEid(Context context, boolean hasAnyEid) {
        LocationServices locationServices = instanceGetter.get();
        locationServices.hasAnyEid = hasAnyEid;
        Intent intent;

        // Each call broadcasts exactly one of the two status actions, even when the value has not
        // changed.
        if (hasAnyEid) {
            intent = new Intent(STATUS_LOCATION_VALID_EID);
        } else {
            intent = new Intent(STATUS_LOCATION_NO_VALID_EID);
        }

        // Notify others
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static void setLocationProvider(Context context, final LocationProvider provider) {
        // A null provider or the current default is ignored, and no broadcast is sent.
        if (provider != null && provider != instanceGetter.get().defaultProvider) {
            // One-shot receiver: it unregisters itself on its first WILL_CHANGE delivery, so each
            // call causes at most one switch.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    localBroadcastManager.unregisterReceiver(this);

                    Monitor.add("[SERVICE]", "LocationProvider changed: " + provider.getName());

                    // LocalBroadcastManager.sendBroadcast queues delivery rather than delivering
                    // at once, so the swap happens later, when this receiver runs; until then
                    // getLocationProvider returns the old provider.
                    instanceGetter.get().defaultProvider = provider;
                    instanceGetter.get().bluedotObserver.startUpdates();

                    Intent notificationIntent = new Intent(STATUS_LOCATION_PROVIDER_CHANGED);
                    localBroadcastManager.sendBroadcast(notificationIntent);
                }
            };
            IntentFilter intentFilter = new IntentFilter(LocationServices.STATUS_LOCATION_PROVIDER_WILL_CHANGE);
            // The receiver is registered before the broadcast is sent so that it receives this
            // very announcement; any other WILL_CHANGE listeners also hear it before the switch.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

            Intent intent = new Intent(LocationServices.STATUS_LOCATION_PROVIDER_WILL_CHANGE);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private static void showNotifications(Context context, SdkConfig config) {
        // When instructions are not due, hasPendingNotifications keeps its previous value.
        if (BackgroundModeInstructions.shouldShowInstructions()) {
            boolean shown = BackgroundModeInstructions.showInstructions(context, config.isTestBackgroundInstructions());
            // For example, if showInstructions returns false, the flag becomes true and
            // showPendingNotifications can try again.
            hasPendingNotifications = shown == false;
        }
    }

    public static void showPendingNotifications(Context context, SdkConfig config) {
        showNotifications(context, config);
    }

    /**
     * Starts the positioning engine
     *
     * @throws SdkNotStartedException When integrator has not started the SDK
     */
    public static void start() throws SdkNotStartedException {
        // Needs both the init flag and a started SDK config; a missing config is turned into the
        // checked SdkNotStartedException.
        if (isInitialized) {
            SdkConfig config;
            try {
                config = SdkConfig.getDefault();
            } catch (SdkNotStartedRuntimeException e) {
                throw new SdkNotStartedException();
            }
            start(config);
        } else {
            throw new SdkNotStartedException();
        }
    }

    /**
     * Stops the positioning engine
     *
     * @throws SdkNotStartedException When integrator has not started the SDK
     */
    public static void stop() throws SdkNotStartedException {
        if (isInitialized) {
            // Stopping while not started does nothing; only the concrete fused provider is shut
            // down.
            if (isStarted()) {
                LocationServices locationServices = instanceGetter.get();
                if (locationServices.fusedLocationProvider instanceof FusedLocationProviderImpl) {
                    ((FusedLocationProviderImpl) locationServices.fusedLocationProvider).shutdown();
                }
            }
        } else {
            throw new SdkNotStartedException();
        }
    }

    public static boolean supportsProvider(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks the full list of system providers, so a provider that exists but is disabled
        // still counts as supported.
        return locationManager.getAllProviders().contains(provider);
    }

    /**
     * Enables background mode. Notification may be shown to user.
     *
     * @param config Configuration used by Fenrelio SDK
     * @param enable Enable/disable background mode
     */
    public static void enableBackgroundMode(final Context context, final SdkConfig config, boolean enable) {
        doEnableBackgroundMode(context, config, enable);
    }

    static void start(SdkConfig config) {
        // The whole method is skipped while already started, so a changed config is not applied
        // until isStarted returns false.
        if (isStarted() == false) {
            LocationServices locationServices = instanceGetter.get();
            if (locationServices.fusedLocationProvider instanceof FusedLocationProviderImpl) {
                ((FusedLocationProviderImpl) locationServices.fusedLocationProvider).applyConfig(config);

                // The config's compass, gyroscope, accelerometer and iBeacon settings are copied
                // into the shared GuideOptions after the provider has received the config.
                final GuideOptions guideOptions = getGuideOptions();

                // Update compass, gyro and accelerometer settings
                guideOptions.compass(config.positioningUsesCompass())
                        .gyroscope(config.positioningUsesGyro())
                        .accelerometer(config.positioningUsesAccelerometer())
                        .iBeaconUUID(config.getIBeaconUUID());
            }
            // This runs whether or not the fused provider is the concrete type, as long as the
            // engine was not already started.
            if (config.isTestBackgroundInstructions()) {
                BackgroundModeInstructions.markInstructionsShown();
            }
        }
    }

    /**
     * Routes every access to the instance through one place, where init adds the TokenGuard check.
     */
    private interface InstanceGetter {
        LocationServices get();
    }
}
