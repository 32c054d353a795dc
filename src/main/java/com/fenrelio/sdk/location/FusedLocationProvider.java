/*
 * Extends LocationProvider with controls to refresh location sources, restart Bluetooth scanning,
 * toggle automatic accuracy deterioration, and register floor-change listeners.
 */
package com.fenrelio.sdk.location;

public interface FusedLocationProvider extends LocationProvider {

    @Deprecated
    void addBlueDotListener(BlueDotListener listener);

    void enableAutomaticAccuracyDeterioration(boolean enabled);

    void refreshLocationSources();

    @Deprecated
    void removeBlueDotListener(BlueDotListener listener);

    void restartBluetoothScan();
}
