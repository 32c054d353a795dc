/*
 * Builds a route from its steps, merging their GeoJSON polylines into one LineString Feature when
 * constructed. It also tags each DefaultRouteStep with a building ref, resolved through
 * DirectionServices from the step's first coordinate and floor. A step polyline missing "geometry"
 * or "coordinates" throws a JSONException out of the constructor.
 */
package com.fenrelio.sdk.directions;

import android.text.TextUtils;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.fenrelio.sdk.location.Location;
import com.fenrelio.sdk.location.LocationFactory;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RouteImpl implements Route {

    private final Location destination;
    private final List<RouteStep> steps;
    private final JSONObject polyline;

    RouteImpl(Location destination, List<RouteStep> steps) throws JSONException {
        this.destination = destination;
        this.steps = steps;
        polyline = buildPolyline(steps);

        // Only DefaultRouteStep can take a building ref; steps with no coordinates keep whatever
        // ref they had.
        for (RouteStep step : steps) {
            if (step instanceof DefaultRouteStep) {

                List<LatLng> coordinates = step.getCoordinates();
                if (coordinates.isEmpty()) {
                    continue;
                }
                // The location has an empty name and exists only to pass point and floor to the
                // resolver.
                Location fakeLocation = LocationFactory.createFakeLocation(coordinates.get(0), "", step.getFloor());
                String buildingRef = DirectionServices.getBuildingRefResolver()
                        .resolve(fakeLocation);
                ((DefaultRouteStep) step).setBuildingRef(buildingRef);
            }
        }
    }

    /**
     * Steps with a null polyline are skipped. Only the first non-empty step contributes its first
     * point, and each later step drops its first point as shared with the previous end: [a,b,c]
     * then [c,d] give [a,b,c,d]. If the first step is empty, the next step supplies the first
     * point.
     */
    private static JSONObject buildPolyline(List<RouteStep> steps) throws JSONException {
        JSONArray temp = new JSONArray();

        boolean first = true;
        for (RouteStep step : steps) {
            JSONObject stepPoly = step.getPolyline();
            if (stepPoly == null) {
                continue;
            }
            JSONArray coordinates =
                    stepPoly.getJSONObject("geometry").getJSONArray("coordinates");

            if (first && coordinates.length() > 0) {
                temp.put(coordinates.get(0));
                first = false;
            }
            for (int i = 1; i < coordinates.length(); i++) {
                temp.put(coordinates.get(i));
            }
        }

        JSONObject obj = new JSONObject();
        JSONObject geometry = new JSONObject();
        // Left empty; only type and geometry carry data.
        JSONObject properties = new JSONObject();

        obj.put("type", "Feature");
        obj.put("properties", properties);

        geometry.put("type", "LineString");
        geometry.put("coordinates", temp);

        obj.put("geometry", geometry);
        return obj;
    }

    @Override
    public Location getDestination() {
        return destination;
    }

    @Override
    public JSONObject getPolyline() {
        return polyline;
    }

    @Override
    public List<RouteStep> getSteps() {
        return steps;
    }

    @Override
    public String toString() {
        return "<Route " + TextUtils.join(", ", steps) + ">";
    }

}
