package com.fenrelio.sdk.common;

import com.mapbox.mapboxsdk.BuildConfig;

/**
 * Get information about current SDK.
 * Useful for logging and debugging.
 */
public class SdkInfo {
    private SdkInfo() {}

    /**
     * Can contain {#code FenrelioCore} or {#code FenrelioSmartSDK}
     *
     * @return SDK artifact
     */
    public static String getArtifactInfo() {
        try {
            // The Smart artifact is detected only by whether this class is on the classpath.
            Class.forName("com.fenrelio.smart.BuildConfig");
            return "FenrelioSmartSDK";
        } catch (final ClassNotFoundException notFound) {}
        return "FenrelioCore";
    }

    /**
     * @return Mapbox SDK version
     */
    public static String getMapSdkVersion() {
        return BuildConfig.MAPBOX_SDK_VERSION;
    }

    /**
     * @return SDK version code
     */
    public static int getVersionCode() {
        // Fixed value returned as is. It is not read from package metadata at runtime.
        return 1636;
    }

    /**
     * @return SDK version name
     */
    @SuppressWarnings("WeakerAccess")
    public static String getVersionName() {
        return "iOS-Smart-SDK-1.16.2-15-g59db14895-dirty";
    }
}
