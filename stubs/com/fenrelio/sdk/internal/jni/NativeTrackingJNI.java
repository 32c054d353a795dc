package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): the enum values of its tracking module, which
 * the enum wrappers (nd_guide_data_source_t, nd_guide_location_source, sp_telemetry_event_type,
 * sp_tracking_overwrite_mode) read at class init. Numbered in declaration order.
 */
public class NativeTrackingJNI {
    public static int nd_guide_data_source_advertisement_get() { return 0; }
    public static int nd_guide_data_source_manufacturer_get() { return 1; }
    public static int nd_guide_data_source_eddystone_service_get() { return 2; }

    public static int nd_guide_location_source_unknown_get() { return 0; }
    public static int nd_guide_location_source_bluetooth_get() { return 1; }
    public static int nd_guide_location_source_gps_get() { return 2; }

    public static int sp_telemetry_event_type_unsupported_get() { return 0; }
    public static int sp_telemetry_event_type_userlocation_get() { return 1; }
    public static int sp_telemetry_event_type_etlm_get() { return 2; }
    public static int sp_telemetry_event_type_known_beacon_get() { return 3; }
    public static int sp_telemetry_event_type_unknown_beacon_get() { return 4; }
    public static int sp_telemetry_event_type_count_get() { return 5; }

    public static int sp_tracking_overwrite_mode_rssi_get() { return 0; }
    public static int sp_tracking_overwrite_mode_timestamp_get() { return 1; }
}
