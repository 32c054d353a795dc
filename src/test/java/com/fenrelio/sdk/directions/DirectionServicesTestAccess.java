package com.fenrelio.sdk.directions;

/** Lets tests of other packages wait until the SDK has loaded its buildings for routing. */
public final class DirectionServicesTestAccess {
    private DirectionServicesTestAccess() {
    }

    public static boolean resolverReady() {
        return DirectionServices.getBuildingRefResolver() != null;
    }
}
