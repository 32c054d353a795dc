/*
 * Checks that a loaded offline bundle was built for the same service endpoints and region as the
 * SDK configuration. validateUris tests five URIs under one shared rule and, in strict mode,
 * throws on the first mismatch; otherwise it logs a warning for each and carries on.
 * validateRegion throws on a mismatch whatever the strict setting.
 */
package com.fenrelio.sdk.common;

import android.net.Uri;

import com.fenrelio.sdk.utils.internal.Monitor;

/*package*/ class OfflineBundleValidator {

    /*package*/ static void validateUris(SdkConfig config, OfflineBundle bundle) throws SdkLoadException {
        // Strictness decides only whether a URI mismatch throws; validateRegion ignores it.
        final boolean strict = DeveloperOptions.isStrictOfflineBundleValidationEnabled(config.getDeveloperOptions());
        String errorMessage;
        int type;

        if (bundle.getPositioningNddUri() == null ||
                !(hostsMatch(config.getPositioningNddUri(), bundle.getPositioningNddUri()) ||
                        config.getPositioningNddUri().toString().contains(bundle.getPositioningNddUri())) ) {
            // The type code names the URI that failed: 1 ndd, 2 beacons, 3 map data, 4 routes, 5
            // meta, while 6 is used for the region.
            type = 1;
            errorMessage = "uri mismatch. OfflineBundle uses: " + bundle.getPositioningNddUri() +
                    ", but Config uses: " + config.getPositioningNddUri().toString();
            if (strict) {
                throw new SdkLoadException(-200, type, errorMessage);
            } else {
                // Non-strict mode only warns, so the later checks still run and each may log its
                // own warning.
                Monitor.w(errorMessage);
            }
        }
        if (bundle.getPositioningBeaconsUri() == null ||
                !(hostsMatch(config.getPositioningBeaconsUri(), bundle.getPositioningBeaconsUri()) ||
                        config.getPositioningBeaconsUri().toString().contains(bundle.getPositioningBeaconsUri())) ) {
            type = 2;
            errorMessage = "uri mismatch. OfflineBundle uses: " + bundle.getPositioningBeaconsUri() +
                    ", but Config uses: " + config.getPositioningBeaconsUri().toString();
            if (strict) {
                throw new SdkLoadException(-200, type, errorMessage);
            } else {
                Monitor.w(errorMessage);
            }
        }
        if (bundle.getMapDataUri() == null ||
                !(hostsMatch(config.getMapDataUri(), bundle.getMapDataUri()) ||
                        config.getMapDataUri().toString().contains(bundle.getMapDataUri())) ) {
            type = 3;
            errorMessage = "uri mismatch. OfflineBundle uses: " + bundle.getMapDataUri() +
                    ", but Config uses: " + config.getMapDataUri().toString();
            if (strict) {
                throw new SdkLoadException(-200, type, errorMessage);
            } else {
                Monitor.w(errorMessage);
            }
        }
        if (bundle.getMapRouteDataUri() == null ||
                !(hostsMatch(config.getRouteDataUri(), bundle.getMapRouteDataUri()) ||
                        config.getRouteDataUri().toString().contains(bundle.getMapRouteDataUri())) ) {
            type = 4;
            errorMessage = "uri mismatch. OfflineBundle uses: " + bundle.getMapRouteDataUri() +
                    ", but Config uses: " + config.getRouteDataUri().toString();
            if (strict) {
                throw new SdkLoadException(-200, type, errorMessage);
            } else {
                Monitor.w(errorMessage);
            }
        }
        if (bundle.getMetaDataUri() == null ||
                !(hostsMatch(config.getMetaDataUri(), bundle.getMetaDataUri()) ||
                        config.getMetaDataUri().toString().contains(bundle.getMetaDataUri())) ) {
            type = 5;
            errorMessage = "uri mismatch. OfflineBundle uses: " + bundle.getMetaDataUri() +
                    ", but Config uses: " + config.getMetaDataUri().toString();
            if (strict) {
                throw new SdkLoadException(-200, type, errorMessage);
            } else {
                Monitor.w(errorMessage);
            }
        }
    }

    // Compares the two hosts without their last dot-separated label.
    private static boolean hostsMatch(Uri one, String two) {
        // Example: "meta.eu.host.com" and "meta.eu.host.net" both reduce to "meta.eu.host" and
        // match. A missing host or a host without a dot does not match.
        Uri else_ = Uri.parse(two);
        if (one.getHost() == null || else_.getHost() == null) {
            return false;
        }
        int offset0 = one.getHost().lastIndexOf(".");
        int offset1 = else_.getHost().lastIndexOf(".");
        if (offset0 < 0 || offset1 < 0) {
            return false;
        }
        String substring0 = one.getHost().substring(0, offset0);
        String substring1 = else_.getHost().substring(0, offset1);
        return substring0.compareTo(substring1) == 0;
    }

    /**
     * Compares exactly and case-sensitively; a null bundle region fails too, always throwing with
     * type 6.
     */
    static void validateRegion(SdkConfig config, OfflineBundle bundle) throws SdkLoadException {
        String region = config.getRegion();
        boolean ok = bundle.getRegion() != null;
        if (ok) {
            ok = region.compareTo(bundle.getRegion()) == 0;
        }
        if (!ok) {
            throw new SdkLoadException(
                    -200,
                    6,
                    "region mismatch. OfflineBundle uses: " + bundle.getRegion() + ", but StartConfig uses: " + region);
        }
    }

}
