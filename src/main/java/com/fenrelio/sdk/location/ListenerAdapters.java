/*
 * Wraps a LocationListener so that the AuthorizedLocationListener's onLocationChanged forwards to
 * it.
 */
package com.fenrelio.sdk.location;

final class ListenerAdapters {

    static AuthorizedLocationListener adapt(final LocationListener listener) {
        return new AuthorizedLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
    }
}
