package com.fenrelio.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fenrelio.sdk.location.BluetoothServices;
import com.fenrelio.sdk.location.LocationServices;
import com.fenrelio.sdk.utils.internal.PermissionUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Contains methods to help to get system status.
 */
public final class SystemStatus {
    private SystemStatus() {

    }

    /**
     * Returns device's status:
     * <ul>
     * <li>Not supported - {@link PackageManager#hasSystemFeature(String)} check on
     * {@link PackageManager#FEATURE_BLUETOOTH_LE} fails</li>
     * <li>Missing Permissions - required permissions are not granted</li>
     * <li>GPS off - location provider requires GPS and location is off</li>
     * <li>Bluetooth off - location provider requires bluetooth and bluetooth is off</li>
     * <li>Unknown - the SDK has not been started</li>
     * <li>Ok - otherwise</li>
     * </ul>
     */
    public static String getDeviceStatus(Context appContext) {
        // ensure that bluetooth is supported
        PackageManager pm = appContext.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED";
        }

        // check permissions
        if (!PermissionUtils.hasAllRequiredPermissions(appContext)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS";
        }

        // check location (gps) service
        try {
            if (LocationServices.getLocationProvider().requiresGps() && !LocationServices.isLocationOn(appContext)) {
                return "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF";
            }

            // check bluetooth service
            if (LocationServices.getLocationProvider().requiresBluetooth() && !BluetoothServices.isBluetoothOn()) {
                return "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF";
            }
        } catch (SdkNotStartedRuntimeException e) {
            return "com.fenrelio.sdk.DEVICE_STATUS_UNKNOWN";
        }

        return "com.fenrelio.sdk.DEVICE_STATUS_OK";
    }

    /**
     * Returns GPS status:
     * <ul>
     * <li>Missing Permissions - location permission is not granted</li>
     * <li>GPS off - location provider requires GPS and location is off</li>
     * <li>Ok - otherwise</li>
     * </ul>
     */
    public static String getGpsStatus(Context appContext) {
        // check permissions
        if (!PermissionUtils.hasFineLocation(appContext)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS";
        }

        // check location (gps) service
        if (LocationServices.getLocationProvider().requiresGps() && !LocationServices.isLocationOn(appContext)) {
            return "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF";
        }
        return "com.fenrelio.sdk.DEVICE_STATUS_OK";
    }


    /**
     * Status values of the SDK.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SdkStatus {
        int ERROR = -1;
        int UNINITIALIZED = 0;
        int INITIALIZED = 1;
        int STOPPED = 2;
        int STARTING = 3;
        int OFFLINEBUNDLE_INSTALL_STARTED = 4;
        int STARTED = 5;
    }
}
