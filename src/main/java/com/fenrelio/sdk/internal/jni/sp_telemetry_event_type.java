/*
 * Type-safe enum for telemetry event types: six constants, including a count entry, each holding
 * an int fetched from native code while the class initializes. swigValue() gives the int to hand
 * to native calls and swigToEnum turns a native int back into the matching constant, throwing
 * IllegalArgumentException for any int no constant holds.
 */
package com.fenrelio.sdk.internal.jni;

public final class sp_telemetry_event_type {
  public final static sp_telemetry_event_type sp_telemetry_event_type_unsupported = new sp_telemetry_event_type("sp_telemetry_event_type_unsupported", NativeTrackingJNI.sp_telemetry_event_type_unsupported_get());
  public final static sp_telemetry_event_type sp_telemetry_event_type_userlocation = new sp_telemetry_event_type("sp_telemetry_event_type_userlocation", NativeTrackingJNI.sp_telemetry_event_type_userlocation_get());
  public final static sp_telemetry_event_type sp_telemetry_event_type_etlm = new sp_telemetry_event_type("sp_telemetry_event_type_etlm", NativeTrackingJNI.sp_telemetry_event_type_etlm_get());
  public final static sp_telemetry_event_type sp_telemetry_event_type_known_beacon = new sp_telemetry_event_type("sp_telemetry_event_type_known_beacon", NativeTrackingJNI.sp_telemetry_event_type_known_beacon_get());
  public final static sp_telemetry_event_type sp_telemetry_event_type_unknown_beacon = new sp_telemetry_event_type("sp_telemetry_event_type_unknown_beacon", NativeTrackingJNI.sp_telemetry_event_type_unknown_beacon_get());
  public final static sp_telemetry_event_type sp_telemetry_event_type_count = new sp_telemetry_event_type("sp_telemetry_event_type_count", NativeTrackingJNI.sp_telemetry_event_type_count_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static sp_telemetry_event_type swigToEnum(int swigValue) {
    // The direct index hit works when the native values run 0 to 5 in declaration order; if they
    // started at 1, swigToEnum(1) would find value 2 at index 1 and fall through to the scan,
    // which returns the unsupported constant at index 0.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + sp_telemetry_event_type.class + " with value " + swigValue);
  }

  private sp_telemetry_event_type(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private sp_telemetry_event_type(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  /**
   * Makes an alias that shares another constant's value, then moves swigNext one past it; with a
   * shared value, swigToEnum returns the first swigValues entry holding it.
   */
  private sp_telemetry_event_type(String swigName, sp_telemetry_event_type swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static sp_telemetry_event_type[] swigValues = { sp_telemetry_event_type_unsupported, sp_telemetry_event_type_userlocation, sp_telemetry_event_type_etlm, sp_telemetry_event_type_known_beacon, sp_telemetry_event_type_unknown_beacon, sp_telemetry_event_type_count };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
