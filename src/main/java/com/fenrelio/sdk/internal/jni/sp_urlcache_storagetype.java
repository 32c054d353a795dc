/*
 * Provides a Java enum-style class with two storage-type constants whose integer values come from
 * native getters, and swigToEnum maps a native integer back to its constant.
 */
package com.fenrelio.sdk.internal.jni;

public final class sp_urlcache_storagetype {
  public final static sp_urlcache_storagetype sp_urlcache_storagetype_blob = new sp_urlcache_storagetype("sp_urlcache_storagetype_blob", NativeUrlCacheJNI.sp_urlcache_storagetype_blob_get());

  public final static sp_urlcache_storagetype sp_urlcache_storagetype_filepath = new sp_urlcache_storagetype("sp_urlcache_storagetype_filepath", NativeUrlCacheJNI.sp_urlcache_storagetype_filepath_get());

  public final int swigValue() {
    return swigValue;
  }

  @Override
  public String toString() {
    return swigName;
  }

  public static sp_urlcache_storagetype swigToEnum(int swigValue) {
    // Fast path: when a constant's value equals its array index it is returned directly, so if
    // blob is 0 and filepath is 1, swigToEnum(1) reads swigValues[1] without scanning.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    // Fallback linear scan for values that do not match their index; if no constant matches, the
    // IllegalArgumentException below is thrown.
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + sp_urlcache_storagetype.class + " with value " + swigValue);
  }

  private sp_urlcache_storagetype(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private sp_urlcache_storagetype(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private sp_urlcache_storagetype(String swigName, sp_urlcache_storagetype swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must be declared after both constants, because static fields initialize in textual order and
   * the array would otherwise hold nulls; its order also drives the index fast path.
   */
  private static sp_urlcache_storagetype[] swigValues = { sp_urlcache_storagetype_blob, sp_urlcache_storagetype_filepath };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
