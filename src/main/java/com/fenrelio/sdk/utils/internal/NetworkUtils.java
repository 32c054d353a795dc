/*
 * Reads the active network from ConnectivityManager and Wi-Fi signal from WifiManager to answer
 * connectivity questions and build short text descriptions. describeNetwork combines
 * getActiveNetworkInfo, getWifiSignalLevel, isWifiSignalGood and isFastNetworkType into one
 * bracketed string. isConnected, isConnectedFast and isNetworkAvailable each query the system
 * service afresh, and getUserAgent separately joins package and SDK version data.
 */
package com.fenrelio.sdk.utils.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.fenrelio.sdk.common.SdkInfo;

import java.io.File;

/**
 * A utility class for getting information about current network type and status.
 */
@SuppressWarnings("MissingPermission")
public final class NetworkUtils {

    /**
     * Uses File.separator, which is "/" on Android, as the field delimiter. A Wi-Fi network at
     * level 3 gives "[1/3/true]", since TYPE_WIFI is 1 and level 3 passes isWifiSignalGood; an LTE
     * mobile connection gives "[0/13/true]".
     */
    public static String describeNetwork(Context context) {
        StringBuilder builder = new StringBuilder();
        NetworkInfo active = getActiveNetworkInfo(context);
        if (active != null) {
            // A network that is still connecting also counts, so it is described by type and
            // subtype rather than as not connected.
            if (active.isConnectedOrConnecting()) {
                if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                    builder.append("[")
                            .append(active.getType())
                            .append(File.separator)
                            .append(getWifiSignalLevel(context))
                            .append(File.separator)
                            .append(isWifiSignalGood(context))
                            .append("]");
                } else {
                    builder.append("[")
                            .append(active.getType())
                            .append(File.separator)
                            .append(active.getSubtype())
                            .append(File.separator)
                            .append(isFastNetworkType(active.getType(), active.getSubtype()))
                            .append("]");
                }
            } else {
                builder.append("[not connected]");
            }
        } else {
            builder.append("[no network]");
        }
        return builder.toString();
    }

    /**
     * Returns User-Agent String http header value.
     *
     * @param context
     * @return User-Agent String http header value
     */
    public static String getUserAgent(Context context) {
        StringBuilder builder = new StringBuilder();
        // Yields package/versionName/artifact/sdkVersion; the caught branch adds no separator, so
        // the artifact info follows the error text directly.
        builder.append(context.getPackageName())
                .append(File.separator);
        try {
            builder.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName).append(File.separator);
        } catch (PackageManager.NameNotFoundException e) {
            builder.append("err:unknown package");
        }
        builder.append(SdkInfo.getArtifactInfo())
                .append(File.separator)
                .append(SdkInfo.getVersionName());
        return builder.toString();
    }

    /**
     * Current signal level of connected wifi network in range [0..4]
     *
     * @param context
     */
    public static int getWifiSignalLevel(Context context) {
        final WifiManager wifiManager = (WifiManager) context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // RSSI comes from the current connection info; calculateSignalLevel maps it onto five
        // buckets, 0 to 4.
        WifiInfo info = wifiManager.getConnectionInfo();
        final int numberOfLevels = 5;
        @SuppressLint("MissingPermission") final int level =
                WifiManager.calculateSignalLevel(info.getRssi(), numberOfLevels);
        return level;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // May return null when no network is active, which describeNetwork reports as "[no
        // network]".
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Checks if current wifi signal level is above the two lowest levels.
     *
     * @param context
     */
    public static boolean isWifiSignalGood(Context context) {
        final int wifiSignalLevel = getWifiSignalLevel(context);
        // With five levels, 2, 3 or 4 passes; a network at level 1 fails.
        return wifiSignalLevel != 0 && wifiSignalLevel != 1;
    }

    /**
     * Is any network type available, wifi, cellular, etc.
     *
     * @param context
     */
    public static boolean isNetworkAvailable(Context context) {
        // Unlike isConnected, any exception while querying is caught and treated as no network,
        // and the network must also report itself available.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                    && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks if there is an active wifi or cellular connection.
     *
     * @param ctx Context
     * @return true, if there is an active connection to any network, false otherwise
     */
    public static boolean isConnected(Context ctx) {
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();

        // Requires only a connected state; availability is not checked, and exceptions from the
        // service lookup propagate to the caller.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Checks if current active network connection is considered "fast".
     *
     * @param ctx
     * @return true, if wifi or cellular connection is estimated to be fast, false otherwise
     */
    public static boolean isConnectedFast(Context ctx) {
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();

        // All three conditions must hold, so a network that is connecting but not yet connected
        // counts as not fast even if its type would qualify.
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected()
                && isFastNetworkType(activeNetworkInfo.getType(), activeNetworkInfo.getSubtype());
    }

    /**
     * Checks if network type is considered "fast".
     *
     * @param type
     * @param subType
     * @return True, if current network connection is estimated to be fast, false otherwise.
     */
    public static boolean isFastNetworkType(int type, int subType) {
        // Wi-Fi always counts as fast regardless of signal; describeNetwork reports signal quality
        // separately.
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // Older 2G-class subtypes such as GPRS, EDGE, CDMA, 1xRTT and iDEN return false; UMTS,
            // the HSPA variants, EVDO, eHRPD and LTE return true.
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
                default:
                    // Any mobile subtype not listed above, including ones newer than LTE, counts
                    // as slow.
                    return false;
            }
        } else {
            // Types other than Wi-Fi and mobile, such as Ethernet, are always treated as slow.
            return false;
        }
    }
}
