/*
 * Turns the native directions solver's computed route into a Route by walking the solver's steps
 * in index order. Each step is loaded into the solver before its getters are read, and its source
 * point and length are added to a pending segment. A segment is closed only when the step's
 * instruction JSON has an action outside continue, none, go-down and go-up. Each closed segment
 * becomes a GeoJSON Feature through buildFeature, then a DefaultRouteStep. After the loop, the
 * last solver step's through and destination points form a closing "continue" step. The
 * destination Location is then looked up by the solver's destination point id.
 */
package com.fenrelio.sdk.directions;

import com.fenrelio.sdk.internal.jni.NativeDirections;
import com.fenrelio.sdk.internal.jni.NativeDirectionsConstants;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_sp_directions_solver;
import com.fenrelio.sdk.location.Location;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeRouteBuilder {
    private final SWIGTYPE_p_sp_directions_solver solver;

    NativeRouteBuilder(SWIGTYPE_p_sp_directions_solver solver) {
        this.solver = solver;
    }

    /**
     * Builds {@link Route} instance based on {@code solver} state.
     *
     * @param infraPoints Locations keyed by point id, used to resolve the route destination.
     * @return Built {@link Route};
     */
    Route buildRoute(Map<Long, Location> infraPoints) throws JSONException {
        List<RouteStep> steps = new LinkedList<>();

        // Duration is length scaled by a per-step coefficient: 1.0 normally, 0.2 for bus steps.
        // For example, 50 m walking plus 100 m by bus gives a distance of 150 and a duration of 50
        // + 20 = 70.
        float cumulativeDistance = 0;
        float cumulativeDuration = 0;
        float walkingSpeedCoeff = 1.0f;
        List<double[]> pendingPoints = new LinkedList<>();

        int stepCount = NativeDirections.sp_directions_solver_route_step_count(this.solver);
        for (int i = 0; i < stepCount; i++) {
            // Every getter below reads the step loaded here, so this call must come first.
            NativeDirections.sp_directions_solver_route_step_load(this.solver, i);

            double[] latlon = new double[]{
                    NativeDirections.sp_directions_solver_route_step_get_src_lat(this.solver),
                    NativeDirections.sp_directions_solver_route_step_get_src_lon(this.solver),
                    NativeDirections.sp_directions_solver_route_step_get_src_lvl(this.solver)
            };

            pendingPoints.add(latlon);
            cumulativeDistance += NativeDirections.sp_directions_solver_route_step_get_src_length_m(this.solver);
            final String instruction = NativeDirections.sp_directions_solver_route_step_get_instruction(this.solver);

            // Reset for every step so the bus factor applies only to that step. The last value is
            // carried into the final destination step.
            walkingSpeedCoeff = 1.0f;
            // walking speed is set faster at transports
            if (instruction != null && !instruction.isEmpty()) {
                 // Instruction text that is not valid JSON throws JSONException out of buildRoute.
                 JSONObject route = new JSONObject(instruction);
            	 if( route.has("action_properties")){
                 	 String travelType = route.getJSONObject("action_properties").optString("travel_type");
                 	 if( travelType != null && travelType.equals("bus"))
                    	 walkingSpeedCoeff = 0.2f;
                 }
            }

            cumulativeDuration += walkingSpeedCoeff * NativeDirections.sp_directions_solver_route_step_get_src_length_m(this.solver);

            final String instructionTypes[] = new String[]{
                    NativeDirectionsConstants.SP_DIRECTIONS_ACTION_CONTINUE,
                    NativeDirectionsConstants.SP_DIRECTIONS_ACTION_NONE,
                    NativeDirectionsConstants.SP_DIRECTIONS_ACTION_GO_DOWN,
                    NativeDirectionsConstants.SP_DIRECTIONS_ACTION_GO_UP,
                    };

            // Steps without an instruction keep their source point and length pending, so they
            // merge into the next emitted step.
            if (instruction == null || instruction.isEmpty()) {
                continue; // not an instruction: continuing straight forward
            }

            JSONObject route = new JSONObject(instruction);
            JSONObject actionProperties = null;
            if( route.has("action_properties")){
            	actionProperties = route.getJSONObject("action_properties");
            }
            String action = route.getString("action");


            // Example: steps 0 and 1 are "continue" and step 2 turns. This yields one feature with
            // points src0, src1, src2 and through2, and a distance equal to the sum of the three
            // lengths.
            if( action.isEmpty() || Arrays.asList(instructionTypes).contains(action))
                continue;

            // finalize step.
            double[] through = new double[]{
                    NativeDirections.sp_directions_solver_route_step_get_through_lat(this.solver),
                    NativeDirections.sp_directions_solver_route_step_get_through_lon(this.solver),
                    NativeDirections.sp_directions_solver_route_step_get_through_lvl(this.solver)
            };

            // The through point ends this segment; the pending points and totals are cleared below
            // so the next step starts a new segment.
            pendingPoints.add(through);

            JSONObject json = buildFeature(pendingPoints, route.getString("action"), actionProperties,
                    cumulativeDistance, cumulativeDuration);

            RouteStep routeStep = new DefaultRouteStep(json);
            steps.add(routeStep);


            pendingPoints.clear();
            cumulativeDistance = 0.f;
            cumulativeDuration = 0.f;
        }

        // finalize final step.
        NativeDirections.sp_directions_solver_route_step_load(this.solver, stepCount - 1);
        double[] through = new double[]{
                NativeDirections.sp_directions_solver_route_step_get_through_lat(this.solver),
                NativeDirections.sp_directions_solver_route_step_get_through_lon(this.solver),
                NativeDirections.sp_directions_solver_route_step_get_through_lvl(this.solver)
        };
        pendingPoints.add(through);

        double[] latlon = new double[]{
                NativeDirections.sp_directions_solver_route_step_get_dst_lat(this.solver),
                NativeDirections.sp_directions_solver_route_step_get_dst_lon(this.solver),
                NativeDirections.sp_directions_solver_route_step_get_dst_lvl(this.solver)
        };

        pendingPoints.add(latlon);

        cumulativeDistance += NativeDirections.sp_directions_solver_route_step_get_dst_length_m(this.solver);
        cumulativeDuration += walkingSpeedCoeff * NativeDirections.sp_directions_solver_route_step_get_dst_length_m(this.solver);
        // The action "continue" is passed with null properties, so the feature has no
        // action_properties and the resulting step's travel type is null.
        JSONObject destinationFeature = buildFeature(pendingPoints, "continue", null, cumulativeDistance, cumulativeDuration);
        RouteStep destinationStep = new DefaultRouteStep(destinationFeature);
        steps.add(destinationStep);

        Location dest = null;
        long dstId = NativeDirections.sp_directions_solver_route_step_get_dst_point_id(this.solver);
        // An id absent from infraPoints yields a null destination for the Route.
        dest = infraPoints.get(dstId);
        return new RouteImpl(dest, steps);
    }

    // create a geojson feature with a LineString geometry and the step properties
    private static JSONObject buildFeature(List<double[]> points, String action, JSONObject action_properties,
                                           float cumulativeDistance, float cumulativeDuration) throws JSONException {

        // "Feature" = "geoJson" reserved word
        JSONObject feature = new JSONObject();
        JSONObject properties = new JSONObject();
        feature.put("type", "Feature");
        feature.put("properties", properties);

        // Stored as floats; DefaultRouteStep reads them back with getDouble.
        properties.put("distance", cumulativeDistance);
        properties.put("duration", cumulativeDuration);
        properties.put("action", action);

        if (action != null) {
            // org.json's put with a null value removes the key instead of storing null, so a null
            // action_properties is left out of the feature.
            properties.put("action_properties", action_properties);
        }

        JSONObject geometry = new JSONObject();
        JSONArray array = new JSONArray();
        // The solver arrays are [lat, lon, lvl]; each pair is written as [lon, lat, lvl] in
        // GeoJSON order, matching the indexes DefaultRouteStep reads.
        for (double[] point : points) {
            JSONArray pair = new JSONArray();
            pair.put(point[1]);
            pair.put(point[0]);
            pair.put(point[2]);
            array.put(pair);
        }

        geometry.put("type", "LineString");
        geometry.put("coordinates", array);
        feature.put("geometry", geometry);

        return feature;
    }
}
