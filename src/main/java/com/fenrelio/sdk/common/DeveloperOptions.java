package com.fenrelio.sdk.common;

/**
 * Developer option flags. {@link #ENABLED} must be set for any other option to take effect.
 * <p>
 * Enabled or disabled combinations for use cases are provided in {@link #getBasicFieldTestOptions()}, {@link #getAdvancedFieldTestOptions()} and {@link #getNetworkTestOptions()}.
 */
public final class DeveloperOptions {
    /**
     * Set option to automatically generate default value.
     */
    public static final int AUTO = -1;
    /**
     * Disable specific option.
     */
    public static final int DISABLED = 0;
    /**
     * Enable specific option.
     */
    public static final int ENABLED = 1;
    /**
     * Used when the underlying value is not found. Treated as disabled.
     */
    public static final int NOT_FOUND = -2;
    /**
     * Accelerated cache ageing. Never reported as enabled, see {@link #isCacheAgeAccelerationEnabled(int)}.
     */
    public static final int WITH_ACCELERATED_CACHE_AGEING = 1 << 4;
    /**
     * Add beacon information.
     * WITH_MONITOR must be enabled to get information.
     */
    public static final int WITH_BEACON_INFO = 1 << 5;
    /**
     * Provides information from SDK health monitor.
     * WITH_MONITOR must be enabled to get information.
     */
    public static final int WITH_HEALTH_MONITOR = 1 << 2;
    /**
     * Add floating SDK information label to screen for testing purposes.
     * WITH_MONITOR must be enabled to get information.
     */
    public static final int WITH_FLOATING_SDK_INFO = 1 << 6;
    /**
     * Enable SDK monitor.
     */
    public static final int WITH_MONITOR = 1 << 1;
    /**
     * Add stack traces to output.
     * WITH_MONITOR must be enabled to get information.
     */
    public static final int WITH_STACK_TRACES = 1 << 7;
    /**
     * Enable persistent offline bundle.
     */
    public static final int WITH_PERSISTENT_OFFLINE_BUNDLE = 1 << 3;
    /**
     * Enable native logging.
     * WITH_MONITOR must be enabled to get information.
     */
    public static final int WITH_NATIVE_LOGGING = 1 << 11;
    /**
     * Enable Bluetooth scanner failure test.
     */
    public static final int WITH_BLUETOOTH_SCANNER_FAILURE_TEST = 1 << 9;
    /**
     * Show information about EID.
     * WITH_MONITOR and WITH_HEALTH_MONITOR must be enabled to get information.
     */
    public static final int WITH_EID_MONITOR = 1 << 10;
    /**
     * Location monitor. Never reported as enabled, see {@link #isLocationMonitorEnabled(int)}.
     */
    public static final int WITH_LOCATION_MONITOR = 1 << 8;
    /**
     * Enable strict validation of offline bundles.
     */
    public static final int WITH_STRICT_OFFLINE_BUNDLE_VALIDATION = 1 << 13;
    /**
     * Provides verbose map animation information.
     */
    public static final int WITH_VERBOSE_MAP_ANIMATIONS = 1 << 14;
    /**
     * Provides verbose file loader information.
     * WITH_MONITOR must be enabled to get information.
     */
    public static final int WITH_VERBOSE_FILE_LOADER = 1 << 12;
    /**
     * Provides verbose Bluetooth services information.
     */
    public static final int WITH_VERBOSE_BLUETOOTH_SERVICES = 1 << 15;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private DeveloperOptions() {
    }

    /**
     * @return initial input for starting basic field test
     */
    public static int getBasicFieldTestOptions() {
        // Builds on the limited preset: 15 | 64 | 128 | 256 | 2048 = 2511. The location monitor
        // bit is set here, but isLocationMonitorEnabled never reports it.
        return getLimitedFieldTestOptions() |
                DeveloperOptions.WITH_FLOATING_SDK_INFO |
                DeveloperOptions.WITH_STACK_TRACES |
                DeveloperOptions.WITH_LOCATION_MONITOR |
                DeveloperOptions.WITH_NATIVE_LOGGING;
    }

    /**
     * @return initial input for starting advanced field test
     */
    public static int getAdvancedFieldTestOptions() {
        // Adds the beacon info bit (32) to the basic preset: 2511 | 32 = 2543.
        return getBasicFieldTestOptions() |
                DeveloperOptions.WITH_BEACON_INFO;
    }

    /**
     * @return initial input for starting network test
     */
    public static int getNetworkTestOptions() {
        // Default (11) plus the cache ageing bit (16) gives 27. isCacheAgeAccelerationEnabled
        // never reports that bit.
        return getDefaultOptions() |
                DeveloperOptions.WITH_ACCELERATED_CACHE_AGEING;
    }

    /**
     * @return initial input for starting limited field test
     */
    public static int getLimitedFieldTestOptions() {
        // Default (11) plus the health monitor bit (4) gives 15.
        return getDefaultOptions() |
                DeveloperOptions.WITH_HEALTH_MONITOR;
    }

    /**
     * @return initial input with all options enabled except the Bluetooth scanner failure test
     */
    @SuppressWarnings("WeakerAccess")
    public static int getAllOptions() {
        // Every bit from 1 << 0 to 1 << 15 except the Bluetooth scanner failure test (1 << 9).
        // That is 65535 - 512 = 65023.
        return getAdvancedFieldTestOptions() |
                getNetworkTestOptions() |
                WITH_LOCATION_MONITOR |
                WITH_EID_MONITOR |
                WITH_NATIVE_LOGGING |
                WITH_STRICT_OFFLINE_BUNDLE_VALIDATION |
                WITH_VERBOSE_FILE_LOADER |
                WITH_VERBOSE_MAP_ANIMATIONS |
                WITH_VERBOSE_BLUETOOTH_SERVICES;
    }

    /**
     * @return default options
     */
    public static int getDefaultOptions() {
        // 1 | 2 | 8 = 11. Bit 0 is the master switch, so every preset built on this one already
        // carries ENABLED.
        return ENABLED |
                WITH_MONITOR |
                WITH_PERSISTENT_OFFLINE_BUNDLE;
    }

    /**
     * Always returns false.
     */
    public static boolean isCacheAgeAccelerationEnabled(int input) {
        // The input is ignored, so the result is false even when bit 4 is set.
        return false;
    }

    public static boolean isBeaconInfoEnabled(int input) {
        // Needs bits 0, 1 and 5 together. For example, 1 | 32 = 33 gives false because the monitor
        // bit is missing.
        return isEnabled(input) &&
                isMonitorEnabled(input) &&
                (input & DeveloperOptions.WITH_BEACON_INFO) != 0;
    }

    public static boolean isEidMonitorEnabled(int input) {
        // Needs bits 0, 1, 2 and 10. For example, 1 | 2 | 1024 = 1027 gives false because the
        // health monitor bit (4) is missing.
        return isEnabled(input) &&
                isMonitorEnabled(input) &&
                isHealthMonitorEnabled(input) &&
                (input & DeveloperOptions.WITH_EID_MONITOR) != 0;
    }

    /**
     * Master switch checked by every other is...Enabled method. AUTO (-1) has all bits set, so it
     * passes this check and every other bit check. NOT_FOUND (-2) and DISABLED (0) have bit 0
     * clear, so every check returns false.
     */
    public static boolean isEnabled(int input) {
        return (input & ENABLED) != 0;
    }

    public static boolean isFloatingSdkInfoEnabled(int input) {
        return isEnabled(input) &&
                isMonitorEnabled(input) &&
                (input & DeveloperOptions.WITH_FLOATING_SDK_INFO) != 0;
    }

    public static boolean isHealthMonitorEnabled(int input) {
        return isEnabled(input) &&
                isMonitorEnabled(input) &&
                (input & WITH_HEALTH_MONITOR) != 0;
    }

    public static boolean isLocationMonitorEnabled(int input) {
        // The input is ignored, so the result is false even when bit 8 is set.
        return false;
    }

    /**
     * Every monitor-dependent check goes through this method, so clearing bit 1 turns all of them
     * off at once.
     */
    public static boolean isMonitorEnabled(int input) {
        return isEnabled(input) &&
                (input & WITH_MONITOR) != 0;
    }

    public static boolean isNativeLoggingEnabled(int input) {
        return isEnabled(input) &&
                isMonitorEnabled(input) &&
                (input & WITH_NATIVE_LOGGING) != 0;
    }

    /**
     * This check, together with strict validation, the scanner test, verbose Bluetooth and verbose
     * map animations, needs only bit 0 and does not depend on the monitor bit.
     */
    public static boolean isPersistentOfflineBundleEnabled(int input) {
        return isEnabled(input) &&
                (input & WITH_PERSISTENT_OFFLINE_BUNDLE) != 0;
    }

    public static boolean isStackTracingEnabled(int input) {
        return isEnabled(input) &&
                isMonitorEnabled(input) &&
                (input & WITH_STACK_TRACES) != 0;
    }

    public static boolean isStrictOfflineBundleValidationEnabled(int input) {
        return isEnabled(input) &&
                (input & WITH_STRICT_OFFLINE_BUNDLE_VALIDATION) != 0;
    }

    public static boolean isTestBluetoothScannerEnabled(int input) {
        return isEnabled(input) &&
                (input & WITH_BLUETOOTH_SCANNER_FAILURE_TEST) != 0;
    }

    public static boolean isVerboseBluetoothServicesEnabled(int input) {
        return isEnabled(input) &&
                (input & WITH_VERBOSE_BLUETOOTH_SERVICES) != 0;
    }

    public static boolean isVerboseFileLoaderEnabled(int input) {
        return isEnabled(input) &&
                isMonitorEnabled(input) &&
                (input & WITH_VERBOSE_FILE_LOADER) != 0;
    }

    public static boolean isVerboseMapAnimationsEnabled(int input) {
        return isEnabled(input) &&
                (input & WITH_VERBOSE_MAP_ANIMATIONS) != 0;
    }

}
