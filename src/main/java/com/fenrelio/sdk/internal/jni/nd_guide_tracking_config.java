/*
 * Owns or borrows one native tracking-config struct, keeping its address in swigCPtr and
 * forwarding every field read and write to an indoorguideJNI accessor. The public constructor
 * allocates a struct and marks it owned; delete(), called directly or from the finalizer, frees it
 * and zeroes the address. Fields are plain ints on the Java side.
 */
package com.fenrelio.sdk.internal.jni;

public class nd_guide_tracking_config {
  private transient long swigCPtr;
  /**
   * True only for a struct this wrapper must free; a wrapper built with cMemoryOwn false just
   * forgets the address on delete().
   */
  protected transient boolean swigCMemOwn;

  protected nd_guide_tracking_config(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper yields 0, so native code receives a null pointer instead of Java throwing
   * NullPointerException.
   */
  protected static long getCPtr(nd_guide_tracking_config obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, and it clears swigCMemOwn before freeing, so a second call or a later finalizer
   * finds swigCPtr at 0 and frees nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorguideJNI.delete_nd_guide_tracking_config(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setTlm(int value) {
    // Passing this keeps the wrapper reachable during the call, so the finalizer cannot free the
    // struct while native code uses it.
    indoorguideJNI.nd_guide_tracking_config_tlm_set(swigCPtr, this, value);
  }

  public int getTlm() {
    return indoorguideJNI.nd_guide_tracking_config_tlm_get(swigCPtr, this);
  }

  public void setIbeacon(int value) {
    indoorguideJNI.nd_guide_tracking_config_ibeacon_set(swigCPtr, this, value);
  }

  public int getIbeacon() {
    return indoorguideJNI.nd_guide_tracking_config_ibeacon_get(swigCPtr, this);
  }

  public void setGps_location(int value) {
    indoorguideJNI.nd_guide_tracking_config_gps_location_set(swigCPtr, this, value);
  }

  public int getGps_location() {
    return indoorguideJNI.nd_guide_tracking_config_gps_location_get(swigCPtr, this);
  }

  public void setBluetooth_location(int value) {
    indoorguideJNI.nd_guide_tracking_config_bluetooth_location_set(swigCPtr, this, value);
  }

  public int getBluetooth_location() {
    return indoorguideJNI.nd_guide_tracking_config_bluetooth_location_get(swigCPtr, this);
  }

  public void setCollect_unknown_data(int value) {
    indoorguideJNI.nd_guide_tracking_config_collect_unknown_data_set(swigCPtr, this, value);
  }

  public int getCollect_unknown_data() {
    return indoorguideJNI.nd_guide_tracking_config_collect_unknown_data_get(swigCPtr, this);
  }

  public void setEid(int value) {
    indoorguideJNI.nd_guide_tracking_config_eid_set(swigCPtr, this, value);
  }

  public int getEid() {
    return indoorguideJNI.nd_guide_tracking_config_eid_get(swigCPtr, this);
  }

  public void setUid(int value) {
    indoorguideJNI.nd_guide_tracking_config_uid_set(swigCPtr, this, value);
  }

  public int getUid() {
    return indoorguideJNI.nd_guide_tracking_config_uid_get(swigCPtr, this);
  }

  public void setUrl(int value) {
    indoorguideJNI.nd_guide_tracking_config_url_set(swigCPtr, this, value);
  }

  public int getUrl() {
    return indoorguideJNI.nd_guide_tracking_config_url_get(swigCPtr, this);
  }

  public void setEtlm(int value) {
    indoorguideJNI.nd_guide_tracking_config_etlm_set(swigCPtr, this, value);
  }

  public int getEtlm() {
    return indoorguideJNI.nd_guide_tracking_config_etlm_get(swigCPtr, this);
  }

  public void setLocation_interval_s(int value) {
    indoorguideJNI.nd_guide_tracking_config_location_interval_s_set(swigCPtr, this, value);
  }

  public int getLocation_interval_s() {
    return indoorguideJNI.nd_guide_tracking_config_location_interval_s_get(swigCPtr, this);
  }

  public nd_guide_tracking_config() {
    this(indoorguideJNI.new_nd_guide_tracking_config(), true);
  }

}
