/*
 * Connects the location package to the SDK's module lifecycle as its LocationModuleProvider. init
 * sets up LocationServices and BluetoothServices. start starts LocationServices with the config,
 * then applies Bluetooth auto-recovery and verbose logging from that config. stop prints the stack
 * trace of a not-started error instead of propagating it. destroy forwards to LocationServices.
 */
package com.fenrelio.sdk.location;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenrelio.sdk.common.DeveloperOptions;
import com.fenrelio.sdk.common.LocationModuleProvider;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.SdkNotStartedException;
import com.fenrelio.sdk.utils.internal.Monitor;

public class LocationSdkModule extends LocationModuleProvider {
    static {
        // Loading the class registers its single instance as the LocationModuleProvider.
        LocationModuleProvider.setInstance(new LocationSdkModule());
    }

    /**
     * Private, so the static initializer holds the only instance.
     */
    private LocationSdkModule()
    {

    }

    @Override
    protected void setLocationEnabled(@NonNull Context context, boolean value)
    {
        // The enabled flag is passed to LocationServices as its eid setting for this context.
        LocationServices.setHasAnyEid(context, value);
    }

    @Override
    protected GuideService getLocationSource()
    {
        return LocationHub.getInstance();
    }

    @Override
    protected void destroy() {
        LocationServices.destroy();
    }

    @Override
    protected void init(Context context) {
        LocationServices.init(context);
        BluetoothServices.init(context);
    }

    @Override
    protected void start(@NonNull Context context, @NonNull SdkConfig config) {
        LocationServices.start(config);
        Monitor.add("[SCANNER]", "auto recovery enabled: " + config.isBluetoothAutoRecoveryEnabled());
        BluetoothServices.setAutoRecoveryEnabled(config.isBluetoothAutoRecoveryEnabled());
        BluetoothServices.setVerboseLogging(DeveloperOptions.isVerboseBluetoothServicesEnabled(config.getDeveloperOptions()));
    }

    @Override
    protected void stop(@NonNull Context context) {
        try {
            LocationServices.stop();
        } catch (SdkNotStartedException e) {
            e.printStackTrace();
        }
    }
}
