package com.fenrelio.sdk.directions;

import android.content.Context;

import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.util.List;

import org.json.JSONException;

/**
 * Helper class for utils related to directions.
 */
public class DirectionServices {

    /**
     * Set by init and cleared by destroy; getDirectionsApi returns null outside that window.
     */
    private static DirectionsApi directionsRepository;
    private static BuildingRefResolver buildingRefResolver;

    /**
     * Create a route from route steps.
     *
     * @param steps route steps
     * @param destination destination location
     * @return route
     * @throws IllegalArgumentException if the route can't be created from the given steps
     */
    public static Route createRoute(List<RouteStep> steps, Location destination) {
        try {
            return new RouteImpl(destination, steps);
        } catch (JSONException e) {
            Monitor.e(e);
            // JSON failures are logged and then rethrown unchecked, as the Javadoc states.
            throw new IllegalArgumentException(e);
        }
    }

    static void destroy() {
        if (directionsRepository != null) {
            directionsRepository.destroy();
        }

        // Cleared so that getDirectionsApi no longer returns the destroyed instance.
        directionsRepository = null;
    }

    static BuildingRefResolver getBuildingRefResolver() {
        return buildingRefResolver;
    }

    /**
     * Instance of directions repository.
     * @return repository
     */
    public static DirectionsApi getDirectionsApi() {
        return directionsRepository;
    }

    static void init(Context context) {
        directionsRepository = new DirectionsApi();
    }

    static void setBuildingRefResolver(BuildingRefResolver resolver) {
        buildingRefResolver = resolver;
    }

    static void start(Context context, SdkConfig config) {
        // init must run first. When an offline bundle is used, the route database is not updated
        // here.
        if (!usesOfflineBundle(config)) {
            directionsRepository.updateRouteDatabase();
        }
    }

    private static boolean usesOfflineBundle(SdkConfig config) {
        // Either a bundled asset or a bundle download counts as offline use.
        return config.getOfflineBundleAsset() != null || config.downloadOfflineBundle();
    }

}
