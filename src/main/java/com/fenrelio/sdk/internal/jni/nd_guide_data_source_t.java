/*
 * Type-safe enum for the three data source kinds, each constant's int read from native code when
 * the class initializes; swigToEnum maps a native int back to its constant and swigValue() gives
 * the int to pass down.
 */
package com.fenrelio.sdk.internal.jni;

public final class nd_guide_data_source_t {
  public final static nd_guide_data_source_t nd_guide_data_source_advertisement = new nd_guide_data_source_t("nd_guide_data_source_advertisement", NativeTrackingJNI.nd_guide_data_source_advertisement_get());
  public final static nd_guide_data_source_t nd_guide_data_source_manufacturer = new nd_guide_data_source_t("nd_guide_data_source_manufacturer", NativeTrackingJNI.nd_guide_data_source_manufacturer_get());
  public final static nd_guide_data_source_t nd_guide_data_source_eddystone_service = new nd_guide_data_source_t("nd_guide_data_source_eddystone_service", NativeTrackingJNI.nd_guide_data_source_eddystone_service_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static nd_guide_data_source_t swigToEnum(int swigValue) {
    // The fast path assumes a constant's value equals its array index, e.g. values 0, 1, 2 make
    // swigToEnum(2) a direct hit; otherwise the loop scans, and an int matching no constant
    // throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + nd_guide_data_source_t.class + " with value " + swigValue);
  }

  private nd_guide_data_source_t(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private nd_guide_data_source_t(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private nd_guide_data_source_t(String swigName, nd_guide_data_source_t swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Static fields initialize top to bottom, so the three constants already exist when this array
   * is built; placed above them, it would hold nulls.
   */
  private static nd_guide_data_source_t[] swigValues = { nd_guide_data_source_advertisement, nd_guide_data_source_manufacturer, nd_guide_data_source_eddystone_service };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
