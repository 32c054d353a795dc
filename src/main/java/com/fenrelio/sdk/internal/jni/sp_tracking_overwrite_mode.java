/*
 * Type-safe enum for the two tracking overwrite modes, rssi and timestamp, whose ints come from
 * NativeTrackingJNI getters while the class initializes; swigToEnum converts a native int back to
 * one of them.
 */
package com.fenrelio.sdk.internal.jni;

public final class sp_tracking_overwrite_mode {
  public final static sp_tracking_overwrite_mode sp_tracking_overwrite_mode_rssi = new sp_tracking_overwrite_mode("sp_tracking_overwrite_mode_rssi", NativeTrackingJNI.sp_tracking_overwrite_mode_rssi_get());
  public final static sp_tracking_overwrite_mode sp_tracking_overwrite_mode_timestamp = new sp_tracking_overwrite_mode("sp_tracking_overwrite_mode_timestamp", NativeTrackingJNI.sp_tracking_overwrite_mode_timestamp_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static sp_tracking_overwrite_mode swigToEnum(int swigValue) {
    // With native values 0 and 1 the index lookup returns directly; a value that differs from its
    // index goes through the two-entry scan, and an int neither constant holds throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + sp_tracking_overwrite_mode.class + " with value " + swigValue);
  }

  private sp_tracking_overwrite_mode(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private sp_tracking_overwrite_mode(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private sp_tracking_overwrite_mode(String swigName, sp_tracking_overwrite_mode swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Built after the constants above, since static initializers run in textual order; its order
   * decides which constant the scan in swigToEnum meets first.
   */
  private static sp_tracking_overwrite_mode[] swigValues = { sp_tracking_overwrite_mode_rssi, sp_tracking_overwrite_mode_timestamp };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
