package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.common.TokenGuard;
import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.NativeSnap;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_sp_snap;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationFactory;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

/**
 * Tracks a location against a route using a native snapper. The native memory is freed by close,
 * release or finalize.
 */
public final class RouteTracker implements Closeable {

	/**
	 * Copy-on-write, so listeners added or removed during a callback do not break the dispatch
	 * loop. Adding the same listener twice keeps one copy.
	 */
	private final Set<OnRouteStatusUpdate> listeners = new CopyOnWriteArraySet<>();

	/**
	 * Defaults: a distance to route above 10 recommends re-routing, and both goal distances below
	 * 4 count as arriving.
	 */
	private float rerouteThreshold   = 10.0f;
	private float destinationRadius  = 4.0f;

	private Route 	route;

	private NativeLogger logger 		= new NativeLogger();

	private SWIGTYPE_p_sp_snap nativeSnap = null;
	private boolean useRouteBearing = true;

	private RouteStep previousStep;
	private RouteStep currentStep;

    /**
     * Total points passed to the snapper. For example, steps with 3, 4 and 2 coordinates give 2 +
     * 3 + 1 + 1 = 7.
     */
    private int countRoutePoints(Route route) {
    	int pointCount = 0;
    	for (RouteStep routeStep : route.getSteps()) {
    		// Every step polyline must have geometry.coordinates with at least one point, or this
    		// throws.
    		JSONArray coordinates = routeStep.getPolyline().optJSONObject("geometry").optJSONArray("coordinates");
    		// NOTE: -1 because each route step includes the first point of the next step, including the last of the route.
    		pointCount += coordinates.length() - 1;
    	}
    	// +1 to include the last point of the route.
    	pointCount += 1;
        return pointCount;
    }

    /**
     * Any previous snapper is freed first. The route must have at least one step, because of
     * get(0) below.
     */
    public void setRoute(Route route) {
        if (this.nativeSnap != null) {
            NativeSnap.sp_snap_free(this.nativeSnap);
            this.nativeSnap = null;
        }

        this.route = route;
        if (this.logger == null) {
            this.logger = new NativeLogger();
        }
        int routePointCount = countRoutePoints(route);
        // The native buffer holds exactly routePointCount points. Slots 0 to count - 1 are filled
        // below in route order.
        this.nativeSnap = NativeSnap.sp_snap_init(NativeSnap.sp_snap_alloc(routePointCount), logger.get());
        int i = 0;
        int stepIndex = 0;
        for (RouteStep routeStep : route.getSteps()) {
            JSONArray coordinates = routeStep.getPolyline().optJSONObject("geometry").optJSONArray("coordinates");
            // NOTE: -1 Because each route step includes the first point of the next step, including the last of the route.
            for (int j = 0; j < coordinates.length() - 1; j++) {
                double latitude  = coordinates.optJSONArray(j).optDouble(1);
                double longitude = coordinates.optJSONArray(j).optDouble(0);
                int    levelIndex= coordinates.optJSONArray(j).optInt(2);
                NativeSnap.sp_snap_set_route_point(this.nativeSnap, i++, latitude, longitude, levelIndex, stepIndex);
            }
            // Only the last remaining slot is filled with the final point of the step.
            if (i == routePointCount - 1) {
                int    j         = coordinates.length() - 1;
                double latitude  = coordinates.optJSONArray(j).optDouble(1);
                double longitude = coordinates.optJSONArray(j).optDouble(0);
                int    levelIndex= coordinates.optJSONArray(j).optInt(2);
                NativeSnap.sp_snap_set_route_point(this.nativeSnap, i, latitude, longitude, levelIndex, stepIndex);
            }
            stepIndex++;
        }
        // Must follow the last set_route_point call.
        NativeSnap.sp_snap_set_route_points_complete(this.nativeSnap);

        // A null previousStep makes the first successful update fire onStepEntered.
        this.currentStep 			= route.getSteps().get(0);
        this.previousStep 			= null;
    }

    @Override
    public void close() throws IOException {
        this.release();
    }

    @Override
    protected void finalize() {
        // Frees the native memory if close was never called. A repeat call is harmless, since
        // release nulls nativeSnap.
        this.release();
    }

	/**
	 * Get horizontal distance towards the goal segment from current position [m].
	 *
	 * Method offers status of currently closest match within current route from
	 * {@link #addListener(OnRouteStatusUpdate)}
	 * {@link OnRouteStatusUpdate#onLocationChanged(Location)} to make interaction with directions
	 * in cases of proximities.
	 *
	 * @throws IllegalStateException If route is not set.
	 * @return Distance over the goal segment of the route in meters, can be negative.
	 */
    private float horizontalDistanceToGoalSegment() {
		if (nativeSnap == null)
			throw new IllegalStateException("RouteTracker.getHorizontalDistanceToGoalSegment() called without setRoute()");
		return (float)NativeSnap.sp_snap_get_distance_to_goal_segment_horizontal_m(this.nativeSnap);
	}


    /**
     * Get latitude projected to the route segment.
     *
     * Method offers status of currently closest match within current route from
     * {@link #addListener(OnRouteStatusUpdate)}
     * {@link OnRouteStatusUpdate#onLocationChanged(Location)} to make interaction with directions
     * in cases of proximities.
     *
     * @throws IllegalStateException If route is not set.
     * @return Latitude.
     */
    private double latitudeOnRoute() {
        if (nativeSnap == null)
            throw new IllegalStateException("RouteTracker.getLatitudeOnRoute() called without setRoute()");
        return NativeSnap.sp_snap_get_location_on_route_latitude(nativeSnap);
    }

    /**
     * Get floor level projected to the route segment.
     *
     * Method offers status of currently closest match within current route from
     * {@link #addListener(OnRouteStatusUpdate)}
     * {@link OnRouteStatusUpdate#onLocationChanged(Location)} to make interaction with directions
     * in cases of proximities.
     *
     * @throws IllegalStateException If route is not set.
     * @return Floor level.
     */
    private int levelOnRoute() {
        if (nativeSnap == null)
            throw new IllegalStateException("RouteTracker.getLevelOnRoute() called without setRoute()");
        return NativeSnap.sp_snap_get_location_on_route_level(nativeSnap);
    }

    /**
     * Get longitude projected to the route segment.
     *
     * Method offers status of currently closest match within current route from
     * {@link #addListener(OnRouteStatusUpdate)}
     * {@link OnRouteStatusUpdate#onLocationChanged(Location)} to make interaction with directions
     * in cases of proximities.
     *
     * @throws IllegalStateException If route is not set.
     * @return Longitude.
     */
    private double longitudeOnRoute() {
        if (nativeSnap == null)
            throw new IllegalStateException("RouteTracker.getLongitudeOnRoute() called without setRoute()");
        return NativeSnap.sp_snap_get_location_on_route_longitude(nativeSnap);
    }

    /**
     * Get the bearing of the route segment.
     *
     * Method offers status of currently closest match within current route from
     * {@link #addListener(OnRouteStatusUpdate)}
     * {@link OnRouteStatusUpdate#onLocationChanged(Location)} to make interaction with directions
     * in cases of proximities.
     *
     * @throws IllegalStateException If route is not set.
     * @return Bearing.
     */
    private float routeBearing() {
        if (nativeSnap == null)
            throw new IllegalStateException("RouteTracker.getRouteBearing() called without setRoute()");
        return NativeSnap.sp_snap_get_route_bearing_deg(nativeSnap);
    }

	/**
	 * User has a choice to use snapped location bearing according to route direction or actual
	 * user direction (derived from compass or other service aside)
	 * @param useRouteBearing {@code true} to use the route bearing.
	 */
	public void setUseRouteBearing(boolean useRouteBearing) {
		this.useRouteBearing = useRouteBearing;
	}

	public void setDestinationRadius(float radius) {
		this.destinationRadius = radius;
	}

    /**
     * Get horizontal distance towards the goal from current position [m].
     *
     * Method offers status of currently closest match within current route from
     * {@link #addListener(OnRouteStatusUpdate)}
     * {@link OnRouteStatusUpdate#onLocationChanged(Location)} to make interaction with directions
     * in cases of proximities.
     *
     * @throws IllegalStateException If route is not set.
     * @return Straight distance to the goal segment in meters.
     */
    private float horizontalDistanceToGoal(Location location) {
        if (nativeSnap == null)
            throw new IllegalStateException("RouteTracker.getHorizontalDistanceToGoal() called without setRoute()");
        double [] lonlat = CoordinateEncoder.getInstance().getCoordinates(location);
        return (float)NativeSnap.sp_snap_get_straight_distance_to_goal_segment_m(this.nativeSnap, lonlat[0], lonlat[1]);
    }

	public void addListener(OnRouteStatusUpdate listener) {
		// Locking the same object as dispatch makes a call from another thread wait until a
		// running dispatch finishes.
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

    /**
     * A second call does nothing. After release, updateWithLocation and the queries throw
     * IllegalStateException.
     */
    public synchronized void release() {
        if (nativeSnap != null) {
            NativeSnap.sp_snap_free(nativeSnap);
            nativeSnap = null;
            logger.delete();
            logger = null;
        }
    }

    public void setRerouteThreshold(float rerouteThreshold) {
		this.rerouteThreshold = rerouteThreshold;
	}

	public void updateWithLocation(Location currentLocation) {
        if (nativeSnap == null)
            throw new IllegalStateException("RouteTracker.updateWithLocation() called without setRoute()");
        // Get current location.
        double        accuracy           = currentLocation.getAccuracy();
        int           currentLevel       = currentLocation.getFloorIndex();
        String        currentBuildingRef = currentLocation.getBuildingRef();
        long time = currentLocation.getTime();
        // A time of zero or less falls back to the wall clock.
        long           timeMilliseconds   = time > 0 ? time : System.currentTimeMillis();
        // Update native engine.
        double [] enu = null;
        // The encoded coordinates are computed and stored only when none are cached for this
        // location yet.
        if (CoordinateEncoder.getInstance().encodeLocation(currentLocation).length == 0) {
            CoordinateEncoder.getInstance().putEncoded(currentLocation, CoordinateEncoder.getInstance().encodeCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
        enu = CoordinateEncoder.getInstance().getCoordinates(currentLocation);
        int resultCode = NativeSnap.sp_snap_update(nativeSnap, enu[0], enu[1], accuracy, currentLevel, timeMilliseconds);

        // 0 means snapping succeeded. Any other code only recommends re-routing to every listener.
        if (resultCode == 0) {
            int stepIndex = NativeSnap.sp_snap_get_current_step(nativeSnap);
            // The native step index must fall within route.getSteps().
            currentStep = route.getSteps().get(stepIndex);

            // The snapped location is a new object whose provider is suffixed "-snapper", with its
            // accuracy removed.
            Location location = LocationFactory.create(currentLocation.getProvider() + "-snapper");
            location.removeAccuracy();
            if (useRouteBearing) {
                location.setBearing(routeBearing());
            } else {
                location.setBearing(currentLocation.getBearing());
            }
            location.setFloorIndex(levelOnRoute());
            location.setBuildingRef(currentBuildingRef);
            double latitude = latitudeOnRoute();
            double longitude = longitudeOnRoute();
            CoordinateEncoder.getInstance().putEncoded(location, CoordinateEncoder.getInstance().encodeCoordinates(latitude, longitude));
            // Plain latitude and longitude are set only when the token is not valid. Otherwise the
            // position is carried by the encoded coordinates alone.
            if (!TokenGuard.isTokenValid()) {
                location.setLatitude(latitude);
                location.setLongitude(longitude);
            }
			// Read once per update and shared by all listeners.
			RouteTrackerProgress progress = new RouteTrackerProgress(
					NativeSnap.sp_snap_get_distance_to_next_step_m(nativeSnap),
					NativeSnap.sp_snap_get_time_to_next_step_s(nativeSnap),
					NativeSnap.sp_snap_get_distance_to_goal_horizontal_m(nativeSnap),
					NativeSnap.sp_snap_get_time_to_goal_s(nativeSnap),
					NativeSnap.sp_snap_get_distance_to_goal_levels(nativeSnap));

			synchronized (listeners) {
				for (OnRouteStatusUpdate listener : listeners) {
					try {
						listener.onLocationChanged(location);
						// Each listener gets its callbacks in this order: location, step entered,
						// progress, re-route, destination.
						if (previousStep != currentStep) {
							listener.onStepEntered(currentStep);
						}
						listener.onProgress(progress);
						if (distanceToRoute() > rerouteThreshold) {
							listener.onReRouteRecommended();
						}
                        // Both the distance over the goal segment and the straight distance to the
                        // goal must be under the radius. The first can be negative.
                        if (horizontalDistanceToGoalSegment() < destinationRadius
                                && horizontalDistanceToGoal(currentLocation) < destinationRadius) {
                            listener.onDestinationReached();
                        }
					}
					catch (Exception e) {
						// A failing listener is logged and the remaining listeners still receive
						// the update.
						Monitor.e(e);
					}
				}
				// Updated only after all listeners run, so each of them sees the step change.
				previousStep = currentStep;
			}
        } else {
        	// Snapping failed: recommend re-routing.
        	synchronized (listeners) {
        		for (OnRouteStatusUpdate listener : listeners) {
        			try {
                        listener.onReRouteRecommended();
                    }
                    catch (Exception e) {
                        Monitor.e(e);
                    }
        		}
        	}
        }
    }

	/**
	 * Get horizontal distance from current position to the route.
	 *
	 * Method offers status of currently closest match within current route from
	 * {@link #addListener(OnRouteStatusUpdate)}
	 * {@link OnRouteStatusUpdate#onLocationChanged(Location)} to make interaction with directions
	 * in cases of proximities.
	 *
	 * @throws IllegalStateException If route is not set.
	 * @return Distance to the route in meters.
	 */
	private float distanceToRoute() {
        if (nativeSnap == null)
            throw new IllegalStateException("RouteTracker.getDistanceToRoute() called without setRoute()");
        return (float)NativeSnap.sp_snap_get_distance_to_route(nativeSnap);
	}

	public void removeListener(OnRouteStatusUpdate listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
