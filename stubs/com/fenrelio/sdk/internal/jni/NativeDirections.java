package com.fenrelio.sdk.internal.jni;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native engine (libfenrelio-jni): its directions engine. A route runs straight
 * from the origin to a destination; a change of level is made by elevator at the middle of the
 * way. With several destinations the nearest is the route; a solver made with alternatives also
 * yields the routes to the others, nearest first. Route tiles handed over are recorded (the direct
 * path needs none of their contents).
 */
public class NativeDirections {
    /** Metres counted for one level of an elevator ride. */
    static final double LEVEL_HEIGHT_M = 3.5;

    static final class Manager {
        final String databasePath;
        final SWIGTYPE_p_sp_log log;
        final Set<String> tiles = ConcurrentHashMap.newKeySet();

        Manager(String databasePath, SWIGTYPE_p_sp_log log) {
            this.databasePath = databasePath;
            this.log = log;
        }
    }

    static final class Point {
        final long id;
        final double lat;
        final double lon;
        final int level;

        Point(long id, double lat, double lon, int level) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.level = level;
        }
    }

    static final class Step {
        final Point src;
        final Point through;
        final Point dst;
        final double length;
        final String instruction;

        Step(Point src, Point through, Point dst, double length, String instruction) {
            this.src = src;
            this.through = through;
            this.dst = dst;
            this.length = length;
            this.instruction = instruction;
        }
    }

    static final class Solver {
        final Manager manager;
        final boolean alternatives;
        Point origin;
        final List<Point> destinations = new ArrayList<>();
        final List<List<Step>> routes = new ArrayList<>();
        int nextRoute;
        List<Step> route;
        Step step;

        Solver(Manager manager, boolean alternatives) {
            this.manager = manager;
            this.alternatives = alternatives;
        }
    }

    public static SWIGTYPE_p_sp_directions_manager sp_directions_manager_alloc() {
        return new SWIGTYPE_p_sp_directions_manager(null);
    }

    public static SWIGTYPE_p_sp_directions_manager sp_directions_manager_init(SWIGTYPE_p_sp_directions_manager manager,
            String databasePath, long nowMs, SWIGTYPE_p_sp_log log) {
        return new SWIGTYPE_p_sp_directions_manager(new Manager(databasePath, log));
    }

    /** Returns 0, or -2 when the file is not there. */
    public static int sp_directions_manager_add_tile(SWIGTYPE_p_sp_directions_manager manager, String path) {
        if (!new File(path).isFile()) {
            return NativeCommonConstants.SP_ERR_NOT_FOUND;
        }
        manager.state.tiles.add(path);
        NativeCommon.log(manager.state.log, 3, "directions/manager.c", "route tile added: " + path);
        return 0;
    }

    public static void sp_directions_manager_clear_tiles(SWIGTYPE_p_sp_directions_manager manager) {
        manager.state.tiles.clear();
    }

    public static void sp_directions_manager_free(SWIGTYPE_p_sp_directions_manager manager) {
        if (manager != null && manager.state != null) {
            manager.state.tiles.clear();
        }
    }

    public static SWIGTYPE_p_sp_directions_solver sp_directions_manager_new_solver(SWIGTYPE_p_sp_directions_manager manager, int alternatives) {
        return new SWIGTYPE_p_sp_directions_solver(new Solver(manager.state, alternatives != 0));
    }

    public static void sp_directions_manager_free_solver(SWIGTYPE_p_sp_directions_manager manager, SWIGTYPE_p_sp_directions_solver solver) {
        if (solver != null) {
            solver.state.routes.clear();
        }
    }

    /** Returns the point id of the origin (0). */
    public static long sp_directions_solver_set_origin(SWIGTYPE_p_sp_directions_solver solver, double lat, double lon, int level) {
        solver.state.origin = new Point(0, lat, lon, level);
        return 0;
    }

    /** Returns the point id of the destination (1, 2, … in the order added). */
    public static long sp_directions_solver_add_destination(SWIGTYPE_p_sp_directions_solver solver, double lat, double lon, int level) {
        long id = solver.state.destinations.size() + 1;
        solver.state.destinations.add(new Point(id, lat, lon, level));
        return id;
    }

    /** Plans the routes: 0, or SP_DIRECTIONS_SOLVE_NO_ROUTE without an origin or a destination. */
    public static int sp_directions_solver_start(SWIGTYPE_p_sp_directions_solver solver) {
        Solver s = solver.state;
        if (s.origin == null || s.destinations.isEmpty()) {
            return NativeDirectionsConstants.SP_DIRECTIONS_SOLVE_NO_ROUTE;
        }
        s.routes.clear();
        for (Point destination : s.destinations) {
            s.routes.add(plan(s.origin, destination));
        }
        Collections.sort(s.routes, (a, b) -> Double.compare(length(a), length(b)));
        s.nextRoute = 0;
        NativeCommon.log(s.manager.log, 3, "directions/solver.c", "routes planned: " + s.routes.size());
        return 0;
    }

    public static int sp_directions_solver_next_route(SWIGTYPE_p_sp_directions_solver solver) {
        Solver s = solver.state;
        int limit = s.alternatives ? s.routes.size() : Math.min(1, s.routes.size());
        if (s.nextRoute >= limit) {
            return NativeDirectionsConstants.SP_DIRECTIONS_SOLVE_NO_MORE;
        }
        s.route = s.routes.get(s.nextRoute++);
        s.step = null;
        return NativeDirectionsConstants.SP_DIRECTIONS_SOLVE_ROUTE_FOUND;
    }

    /** The direct path needs no tile, so no resource is ever asked for. */
    public static String sp_directions_solver_needed_resource(SWIGTYPE_p_sp_directions_solver solver) { return ""; }

    public static int sp_directions_solver_add_tile_data(SWIGTYPE_p_sp_directions_solver solver, String path) {
        return sp_directions_manager_add_tile(new SWIGTYPE_p_sp_directions_manager(solver.state.manager), path);
    }

    public static void sp_directions_solver_add_tile_missing(SWIGTYPE_p_sp_directions_solver solver, long tileId) {
        NativeCommon.log(solver.state.manager.log, 4, "directions/solver.c", "route tile missing: " + tileId);
    }

    public static int sp_directions_solver_route_step_count(SWIGTYPE_p_sp_directions_solver solver) {
        return solver.state.route == null ? 0 : solver.state.route.size();
    }

    public static void sp_directions_solver_route_step_load(SWIGTYPE_p_sp_directions_solver solver, int index) {
        solver.state.step = solver.state.route.get(index);
    }

    public static double sp_directions_solver_route_step_get_src_lat(SWIGTYPE_p_sp_directions_solver solver) { return solver.state.step.src.lat; }

    public static double sp_directions_solver_route_step_get_src_lon(SWIGTYPE_p_sp_directions_solver solver) { return solver.state.step.src.lon; }

    public static int sp_directions_solver_route_step_get_src_lvl(SWIGTYPE_p_sp_directions_solver solver) { return solver.state.step.src.level; }

    public static double sp_directions_solver_route_step_get_through_lat(SWIGTYPE_p_sp_directions_solver solver) { return solver.state.step.through.lat; }

    public static double sp_directions_solver_route_step_get_through_lon(SWIGTYPE_p_sp_directions_solver solver) { return solver.state.step.through.lon; }

    public static int sp_directions_solver_route_step_get_through_lvl(SWIGTYPE_p_sp_directions_solver solver) { return solver.state.step.through.level; }

    public static double sp_directions_solver_route_step_get_dst_lat(SWIGTYPE_p_sp_directions_solver solver) { return solver.state.step.dst.lat; }

    public static double sp_directions_solver_route_step_get_dst_lon(SWIGTYPE_p_sp_directions_solver solver) { return solver.state.step.dst.lon; }

    public static int sp_directions_solver_route_step_get_dst_lvl(SWIGTYPE_p_sp_directions_solver solver) { return solver.state.step.dst.level; }

    /** Length of the whole step; the part after its through point is counted in it. */
    public static float sp_directions_solver_route_step_get_src_length_m(SWIGTYPE_p_sp_directions_solver solver) {
        return (float) solver.state.step.length;
    }

    public static float sp_directions_solver_route_step_get_dst_length_m(SWIGTYPE_p_sp_directions_solver solver) { return 0f; }

    /** The id of the destination the step ends at, -1 for a step that ends on the way. */
    public static long sp_directions_solver_route_step_get_dst_point_id(SWIGTYPE_p_sp_directions_solver solver) {
        return solver.state.step.dst.id;
    }

    public static String sp_directions_solver_route_step_get_instruction(SWIGTYPE_p_sp_directions_solver solver) {
        return solver.state.step.instruction;
    }

    private static double length(List<Step> route) {
        double sum = 0;
        for (Step step : route) {
            sum += step.length;
        }
        return sum;
    }

    /** Straight from a to b; a change of level goes by elevator half way. */
    static List<Step> plan(Point a, Point b) {
        List<Step> steps = new ArrayList<>();
        if (a.level == b.level) {
            steps.add(walk(a, b));
        } else {
            double midLat = (a.lat + b.lat) / 2, midLon = (a.lon + b.lon) / 2;
            Point liftIn = new Point(-1, midLat, midLon, a.level);
            Point liftOut = new Point(-1, midLat, midLon, b.level);
            steps.add(walk(a, liftIn));
            String direction = b.level > a.level ? "up" : "down";
            steps.add(new Step(liftIn, liftOut, liftOut, Math.abs(b.level - a.level) * LEVEL_HEIGHT_M,
                    instruction("elevator", "elevator", direction, String.valueOf(b.level))));
            steps.add(walk(liftOut, b));
        }
        return steps;
    }

    private static Step walk(Point from, Point to) {
        Point through = new Point(-1, (from.lat + to.lat) / 2, (from.lon + to.lon) / 2, to.level);
        return new Step(from, through, to, distanceM(from.lat, from.lon, to.lat, to.lon),
                instruction(NativeDirectionsConstants.SP_DIRECTIONS_ACTION_CONTINUE, "walk", null, null));
    }

    private static String instruction(String action, String travelType, String direction, String destination) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("travel_type", travelType);
            if (direction != null) {
                properties.put("direction", direction);
            }
            if (destination != null) {
                properties.put("destination", destination);
            }
            return new JSONObject().put("action", action).put("action_properties", properties).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle distance in metres. */
    static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
