/*
 * Declares the static native functions Java uses to drive the nd_guide engine: guide setup,
 * heading and beacon input, positioning queries, mappings, NDD data, the tracking config and the
 * int values of several native enums. None has a Java body, so every call crosses JNI, and calling
 * one before the native library defining it is loaded throws UnsatisfiedLinkError. The class keeps
 * no state, so each handle, buffer and value travels as an argument, with native addresses carried
 * as 64-bit longs. The nd_guide_tracking_config wrapper relies on the config allocation, freeing
 * and field accessors declared here.
 */
package com.fenrelio.sdk.internal.jni;

public class indoorguideJNI {
  /**
   * Hands back a native address as a long; Java's 64-bit long fits a pointer of either 32- or
   * 64-bit width.
   */
  public final static native long nd_guide_alloc();

  public final static native long nd_guide_init(long jarg1, long jarg2, String jarg3, String jarg4, long jarg5);

  public final static native void nd_guide_set_debug_callback(long jarg1, long jarg2, long jarg3);

  public final static native void nd_guide_free(long jarg1);

  /**
   * Java arrays reach native code by reference, so the caller's byte[] can be filled in place
   * rather than a new array being returned.
   */
  public final static native void nd_guide_config_get(long jarg1, byte[] jarg2, long jarg3);

  public final static native byte[] cdata(long jarg1, int jarg2);

  public final static native void memmove(long jarg1, byte[] jarg2);

  public final static native long nd_guide_config_get_length(long jarg1);

  public final static native int nd_guide_get_cache(long jarg1, byte[] jarg2);

  public final static native long nd_guide_get_time(long jarg1);

  /**
   * Parameter types and order must stay exactly as the native implementation expects, since JNI
   * passes the arguments just as they are declared here.
   */
  public final static native void nd_guide_set_tracking_location(long jarg1, double jarg2, double jarg3, float jarg4, int jarg5, int jarg6, long jarg7, String jarg8);

  /**
   * Headings cross as int degrees, so a caller holding a double must round or cast first; a plain
   * (int) cast drops the fraction, turning 359.7 into 359.
   */
  public final static native void nd_guide_inertia_add_compass_heading_deg(long jarg1, int jarg2);

  public final static native void nd_guide_inertia_add_gyro_heading_deg(long jarg1, int jarg2);

  public final static native void nd_guide_inertia_add_compass_and_gyro_headings_deg(long jarg1, int jarg2, int jarg3);

  public final static native int nd_guide_inertia_add_acceleration(long jarg1, float jarg2, float jarg3, float jarg4);

  public final static native long nd_guide_inertia_get_heading_deg(long jarg1);

  public final static native long nd_guide_inertia_get_heading_accuracy_deg(long jarg1);

  /**
   * Returns nothing and takes its extra arguments as longs passed by value, so it cannot write
   * results back into Java variables; the separate heading and accuracy getters above return their
   * values directly.
   */
  public final static native void nd_guide_inertia_get_heading_and_accuracy_deg(long jarg1, long jarg2, long jarg3);

  public final static native int nd_guide_activity_is_walking(long jarg1);

  /**
   * Each argument-free *_get here returns the int a native enum constant holds, letting Java
   * wrapper classes read the values at run time instead of hard-coding them.
   */
  public final static native int nd_guide_data_source_advertisement_get();

  public final static native int nd_guide_data_source_manufacturer_get();

  public final static native int nd_guide_data_source_eddystone_service_get();

  /**
   * A Java byte only spans -128 to 127, so an 8-bit quantity such as 200 travels as (byte) -56
   * with the same bit pattern 0xC8; the trailing char is Java's unsigned 16-bit type, 0 to 65535.
   */
  public final static native int nd_guide_beacon_add_ibeacon_measurement(long jarg1, long jarg2, long jarg3, byte jarg4, byte jarg5, long jarg6, char jarg7);

  public final static native int nd_guide_beacon_add_measurement(long jarg1, byte[] jarg2, int jarg3, int jarg4, byte[] jarg5, int jarg6, byte jarg7, long jarg8);

  public final static native int sp_telemetry_event_type_unsupported_get();

  public final static native int sp_telemetry_event_type_userlocation_get();

  public final static native int sp_telemetry_event_type_etlm_get();

  public final static native int sp_telemetry_event_type_known_beacon_get();

  public final static native int sp_telemetry_event_type_unknown_beacon_get();

  public final static native int sp_telemetry_event_type_count_get();

  public final static native void nd_guide_write_and_reset_tracking_data(long jarg1);

  public final static native int nd_guide_location_source_unknown_get();

  public final static native int nd_guide_location_source_bluetooth_get();

  public final static native int nd_guide_location_source_gps_get();

  public final static native void nd_guide_mapping_bulk_add_begin(long jarg1);

  public final static native void nd_guide_add_eid_beacon_mapping(long jarg1, String jarg2, String jarg3, long jarg4, long jarg5, long jarg6);

  public final static native void nd_guide_add_generated_eid_mappings(long jarg1, String jarg2, String jarg3, short jarg4, String jarg5, long jarg6, long jarg7, long jarg8);

  public final static native void nd_guide_mapping_bulk_add_end(long jarg1);

  public final static native int nd_guide_has_valid_eid_mappings(long jarg1, String jarg2, long jarg3, int jarg4);

  /**
   * jarg2 and jarg2n come as a pair: the config's native address and the wrapper object itself.
   * Holding the object as an argument keeps it reachable for the whole call, so its finalizer
   * cannot free the struct while native code reads it.
   */
  public final static native void nd_guide_set_tracking_config(long jarg1, long jarg2, nd_guide_tracking_config jarg2n);

  public final static native void nd_guide_set_platform(long jarg1, String jarg2);

  public final static native int nd_guide_positioning_update(long jarg1);

  public final static native double nd_guide_positioning_get_accuracy(long jarg1);

  public final static native double nd_guide_positioning_get_altitude(long jarg1);

  public final static native long nd_guide_positioning_get_timestamp_ms(long jarg1);

  public final static native void nd_guide_nearby_iter_start(long jarg1);

  public final static native void nd_guide_nearby_iter_end(long jarg1);

  public final static native int nd_guide_nearby_iter_next(long jarg1);

  public final static native String nd_guide_nearby_get_beacon_id(long jarg1);

  public final static native int nd_guide_nearby_get_rssi(long jarg1);

  public final static native void nd_guide_nearby_clear(long jarg1);

  public final static native double nd_guide_get_grid_data_lat(long jarg1);

  public final static native double nd_guide_get_grid_data_lon(long jarg1);

  public final static native int nd_guide_get_grid_data_width(long jarg1);

  public final static native int nd_guide_get_grid_data_height(long jarg1);

  public final static native void nd_guide_get_grid_data_array(long jarg1, int[] jarg2, int jarg3);

  public final static native void nd_guide_missing_info_iter_start(long jarg1, long jarg2);

  public final static native void nd_guide_missing_info_iter_end(long jarg1);

  public final static native String nd_guide_get_next_missing_beacon_info(long jarg1);

  public final static native void ndd_guide_config_update(long jarg1, String jarg2, long jarg3);

  /**
   * Allocates a native config struct and returns its address; the public nd_guide_tracking_config
   * constructor calls it and takes ownership of the result.
   */
  public final static native long new_nd_guide_tracking_config();

  /**
   * nd_guide_tracking_config.delete() calls this once per owned address, clearing its ownership
   * flag first so a repeated delete() does not free it again.
   */
  public final static native void delete_nd_guide_tracking_config(long jarg1);

  /**
   * Each config field has a set/get pair taking the struct address plus the wrapper object, for
   * the same reachability reason as nd_guide_set_tracking_config; every field crosses as an int.
   */
  public final static native void nd_guide_tracking_config_tlm_set(long jarg1, nd_guide_tracking_config jarg1n, int jarg2);

  public final static native int nd_guide_tracking_config_tlm_get(long jarg1, nd_guide_tracking_config jarg1n);

  public final static native void nd_guide_tracking_config_ibeacon_set(long jarg1, nd_guide_tracking_config jarg1n, int jarg2);

  public final static native int nd_guide_tracking_config_ibeacon_get(long jarg1, nd_guide_tracking_config jarg1n);

  public final static native void nd_guide_tracking_config_gps_location_set(long jarg1, nd_guide_tracking_config jarg1n, int jarg2);

  public final static native int nd_guide_tracking_config_gps_location_get(long jarg1, nd_guide_tracking_config jarg1n);

  public final static native void nd_guide_tracking_config_bluetooth_location_set(long jarg1, nd_guide_tracking_config jarg1n, int jarg2);

  public final static native int nd_guide_tracking_config_bluetooth_location_get(long jarg1, nd_guide_tracking_config jarg1n);

  public final static native void nd_guide_tracking_config_collect_unknown_data_set(long jarg1, nd_guide_tracking_config jarg1n, int jarg2);

  public final static native int nd_guide_tracking_config_collect_unknown_data_get(long jarg1, nd_guide_tracking_config jarg1n);

  public final static native void nd_guide_tracking_config_eid_set(long jarg1, nd_guide_tracking_config jarg1n, int jarg2);

  public final static native int nd_guide_tracking_config_eid_get(long jarg1, nd_guide_tracking_config jarg1n);

  public final static native void nd_guide_tracking_config_uid_set(long jarg1, nd_guide_tracking_config jarg1n, int jarg2);

  public final static native int nd_guide_tracking_config_uid_get(long jarg1, nd_guide_tracking_config jarg1n);

  public final static native void nd_guide_tracking_config_url_set(long jarg1, nd_guide_tracking_config jarg1n, int jarg2);

  public final static native int nd_guide_tracking_config_url_get(long jarg1, nd_guide_tracking_config jarg1n);

  public final static native void nd_guide_tracking_config_etlm_set(long jarg1, nd_guide_tracking_config jarg1n, int jarg2);

  public final static native int nd_guide_tracking_config_etlm_get(long jarg1, nd_guide_tracking_config jarg1n);

  public final static native void nd_guide_tracking_config_location_interval_s_set(long jarg1, nd_guide_tracking_config jarg1n, int jarg2);

  public final static native int nd_guide_tracking_config_location_interval_s_get(long jarg1, nd_guide_tracking_config jarg1n);

  public final static native int nd_guide_ndd_set(long jarg1, byte[] jarg2, long jarg3, String jarg4);

  public final static native int nd_guide_ndd_set_file(long jarg1, String jarg2, String jarg3);

  public final static native long nd_guide_ndd_get(long jarg1, long jarg2);

  /**
   * Java cannot pass an int by reference, so the int[] lets native code return an extra integer
   * through its elements alongside the bytes it writes into the byte[].
   */
  public final static native void nd_guide_ndd_get_property(long jarg1, String jarg2, byte[] jarg3, int[] jarg4);

  public final static native int nd_guide_ndd_get_property_length(long jarg1, String jarg2);

  public final static native int nd_guide_is_beacon_in_ndd(long jarg1, long jarg2);

  public final static native String nd_guide_get_beacon_data_ref(long jarg1, String jarg2, long jarg3);

  public final static native String nd_guide_beacon_get_resolved_beacon_id(long jarg1);

  public final static native String nd_guide_beacon_get_resolved_beacon_packet(long jarg1);

  public final static native String nd_guide_beacon_get_resolved_beacon_use(long jarg1);

  public final static native int nd_guide_add_beacon_mappings(long jarg1, String jarg2, long jarg3);

  public final static native void nd_guide_add_missing_beacon_info(long jarg1, String jarg2, String jarg3, long jarg4, long jarg5);

}
