/*
 * Answers permission and device-state questions by combining two checks: whether a permission is
 * declared in the app's manifest, which is looked up once and cached, and whether it is currently
 * granted. The check methods return a shared code scheme: -3 for not declared, -4 for declared but
 * not granted, -1 for no usable Bluetooth adapter, 2 for GPS or Bluetooth off, 1 for Wi-Fi off,
 * and 0 for ready. The boolean wrappers treat any non-negative code as usable. The array helpers
 * test a list of permissions, by default the four returned by getRequiredPermissions for the
 * running API level.
 */
package com.fenrelio.sdk.utils.internal;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to check runtime permission states.
 */
public final class PermissionUtils {

    /**
     * Caches whether a permission is declared in the manifest.
     */
    private static final Map<String, Boolean> permissionCache = new HashMap<>();

    /**
     * Returns true if permission is granted.
     *
     * @param permission @see {@link android.Manifest.permission}
     */
    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if android permission is requested.
     *
     * @param context
     * @param permission - Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @return true if requested, false otherwise
     */
    private static boolean isPermissionRequested(Context context, String permission) {

        // Computed once per permission for the lifetime of the process; if the package lookup
        // throws, false is cached and the permission stays reported as undeclared until restart.
        if (!permissionCache.containsKey(permission)) {
            boolean requested = false;
            try {
                final Context appContext = context.getApplicationContext();
                final PackageManager pm = appContext.getPackageManager();
                int flags = PackageManager.GET_PERMISSIONS;
                final PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), flags);
                final String[] requestedPermissions = packageInfo.requestedPermissions;
                if (requestedPermissions != null) {
                    for (String requestedPermission : requestedPermissions) {
                        if (requestedPermission.equals(permission)) {
                            requested = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(); // unexpected
            }
            permissionCache.put(permission, requested);
        }
        // Boolean.TRUE.equals treats a null entry the same as a false one.
        return Boolean.TRUE.equals(permissionCache.get(permission));
    }

    /**
     * Checks fine location.
     *
     * @param context
     * @return 0 if permission ok, otherwise an error code
     */
    public static int checkFineLocation(Context context) {
        // Declaration is checked before grant, so an undeclared permission yields -3 even though a
        // runtime check would also fail.
        if (!isPermissionRequested(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return -3;
        }

        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return -4;
        }

        return 0;
    }


    /**
     * Checks whether fine location permission is declared and granted.
     */
    public static boolean hasFineLocation(Context context) {
        // Gives the same result as hasFineLocationGranted, which reaches it through
        // checkFineLocation.
        return isPermissionRequested(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Checks whether this application should be working OK, considering currently set permissions
     * and device status.
     *
     * @param context
     * @return True if app should be OK
     */
    public static boolean canUseLocation(Context context) {
        // Non-negative includes 2 (GPS off) and 1 (Wi-Fi off), so this is true whenever fine
        // location is declared and granted, even with GPS disabled.
        return PermissionUtils.checkLocationStatus(context)
                >= 0;
    }

    /**
     * @return true if app has permission to sufficient fine or coarse location set
     */
    public static boolean hasAnyLocation(Context context) {
        // True for both 0 and 1 from checkLocationAccess, so disabled Wi-Fi does not make this
        // false.
        return PermissionUtils.checkLocationAccess(context) >= 0;
    }

    /**
     * Checks whether fine location permission is declared and granted.
     */
    public static boolean hasFineLocationGranted(Context context) {
        return PermissionUtils.checkFineLocation(context) >= 0;
    }

    public static String[] getGrantedRequiredPermissions(Context context) {
        return getGrantedPermissions(context, getRequiredPermissions());
    }

    /**
     * Returns required permissions that are not granted.
     *
     * @param context
     */
    public static String[] getMissingRequiredPermissions(Context context) {
        return getDeniedPermissions(context, getRequiredPermissions());
    }

    public static boolean hasAllRequiredPermissions(Context context) {
        return areAllGranted(context, getRequiredPermissions());
    }

    private static boolean isGpsEnabled(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Checks fine location permission, GPS state and Wi-Fi state.
     *
     * @param context
     */
    public static int checkLocationStatus(Context context) {
        // The order sets priority: a missing grant is reported before GPS state, and GPS off (2)
        // hides Wi-Fi off (1); with GPS on and Wi-Fi off the result is 1.
        if (!isPermissionRequested(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return -3;
        } else if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return -4;
        } else if (!isGpsEnabled(context)) {
            return 2;
        } else if (isWifiDisabled(context)) {
            return 1;
        }
        return 0;
    }

    private static boolean isWifiDisabled(Context context) {
        try {
            // Wi-Fi state is queried only when ACCESS_WIFI_STATE is declared; otherwise, and on
            // any exception, Wi-Fi is treated as enabled.
            if (isPermissionRequested(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (manager != null && !manager.isWifiEnabled()) {
                    return true;
                }
            }
        } catch (Exception ignored) { // just in case, fail-safe
        }
        return false;
    }

    /**
     * Only manifest declaration is checked for the Bluetooth permissions, not their grant; from
     * API 31 BLUETOOTH_SCAN alone is checked, and before that both BLUETOOTH and BLUETOOTH_ADMIN.
     */
    public static int checkBluetoothStatus(Context context) {
        // check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!isPermissionRequested(context, Manifest.permission.BLUETOOTH_SCAN)) {
                return -3;
            }
        } else {
            if (!isPermissionRequested(context, Manifest.permission.BLUETOOTH)) {
                return -3;
            }
            if (!isPermissionRequested(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                return -3;
            }
        }

        boolean enabled;
        try {
            // A missing adapter, or any exception while obtaining it or reading its state, gives
            // -1.
            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = btManager.getAdapter();
            if (adapter == null) {
                return -1;
            }
            enabled = adapter.isEnabled();
        } catch (Exception ex) { // protect
            return -1;
        }
        // Disabled Bluetooth returns 2 before location is checked, so a device with Bluetooth off
        // and no location grant reports 2, not -4.
        if (!enabled) {
            return 2;
        }

        // check fine location permission when targeting API level 23 or above
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            // Declaration again comes before grant, matching the -3 then -4 order of
            // checkFineLocation.
            if (!isPermissionRequested(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return -3;
            } else if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return -4;
            }
        }

        return 0;
    }

    public static boolean areAllGranted(Context context, @NonNull String[] permissions) {
        for (String permission : permissions) {
            // Only an explicit PERMISSION_DENIED fails the check; an empty array returns true.
            if (ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if user has opted-in to use for fine or coarse location only.
     *
     * @param context
     * @return 0 if ok, 1 if Wi-Fi is disabled, otherwise a negative error code
     */
    public static int checkLocationAccess(Context context) {
        if (isPermissionRequested(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // When fine location is declared, a coarse grant alone is enough, and whether coarse
            // is declared is not checked.
            if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    (hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                if (isWifiDisabled(context)) {
                    return 1;
                }
                return 0;
            } else {
                return -4;
            }
        } else if (isPermissionRequested(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Reached only when fine location is undeclared; coarse must then be both declared and
            // granted.
            if (hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (isWifiDisabled(context)) {
                    return 1;
                }
                return 0;
            } else {
                return -4;
            }
        } else {
            return -3;
        }
    }

    public static String[] getDeniedPermissions(Context context, String[] permissionsToTest) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissionsToTest) {
            int grantResult = ContextCompat.checkSelfPermission(context, permission);
            // Anything other than PERMISSION_GRANTED counts as denied; the result keeps the order
            // of the input array.
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[]{});
    }

    public static String[] getRequiredPermissions() {
        // API 31 and above replaces the BLUETOOTH and BLUETOOTH_ADMIN pair with BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT; both location permissions are required on every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
        } else {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
            };
        }
    }

    public static String[] getGrantedPermissions(Context context, String[] permissionsToTest) {
        ArrayList<String> found = new ArrayList<>();
        for (String permission : permissionsToTest) {
            int grantResult = ContextCompat.checkSelfPermission(context, permission);
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                found.add(permission);
            }
        }
        return found.toArray(new String[]{});
    }
}
