/*
 * Maps the unknown, Bluetooth and GPS location sources between native ints and Java constants;
 * each constant takes its value from a native getter during class initialization, and swigToEnum
 * looks one up by int.
 */
package com.fenrelio.sdk.internal.jni;

public final class nd_guide_location_source {
  public final static nd_guide_location_source nd_guide_location_source_unknown = new nd_guide_location_source("nd_guide_location_source_unknown", NativeTrackingJNI.nd_guide_location_source_unknown_get());
  public final static nd_guide_location_source nd_guide_location_source_bluetooth = new nd_guide_location_source("nd_guide_location_source_bluetooth", NativeTrackingJNI.nd_guide_location_source_bluetooth_get());
  public final static nd_guide_location_source nd_guide_location_source_gps = new nd_guide_location_source("nd_guide_location_source_gps", NativeTrackingJNI.nd_guide_location_source_gps_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static nd_guide_location_source swigToEnum(int swigValue) {
    // If the native values were 1, 2, 3, swigToEnum(2) would find index 2 holding 3, fail this
    // check, and fall back to the scan, which returns the bluetooth constant at index 1.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + nd_guide_location_source.class + " with value " + swigValue);
  }

  private nd_guide_location_source(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Records the value and sets swigNext one past it, so a constant declared next with only a name
   * would get value+1; a value of 5 leaves swigNext at 6.
   */
  private nd_guide_location_source(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private nd_guide_location_source(String swigName, nd_guide_location_source swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static nd_guide_location_source[] swigValues = { nd_guide_location_source_unknown, nd_guide_location_source_bluetooth, nd_guide_location_source_gps };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
