/*
 * Keeps every default route style but reports route line mode 2 instead of 0.
 */
package com.fenrelio.sdk.maps.defaults;

public class DefaultRoutePreviewOptionsFactory extends DefaultRouteOptionsFactory {

    @Override
    public int getRouteLineMode() {
        return 2;
    }
}
