/*
 * Callback that receives the new floor index and building reference when the floor changes.
 */
package com.fenrelio.sdk.location;

public interface BlueDotListener {
    void onFloorChanged(int toFloorIndex, String buildingRef);
}
