package com.fenrelio.sdk.internal.jni;

/**
 * Stand-in for the native engine (libfenrelio-jni): its snapper. A position is put on the nearest
 * segment of the route on its level (any level if the route has none there); distances are
 * measured along the route from that point, times at 1 m/s (the pace the route builder counts).
 */
public class NativeSnap {
    static final double SPEED_M_S = 1.0;

    static final class Snap {
        final double[] lat;
        final double[] lon;
        final int[] level;
        final int[] step;
        SWIGTYPE_p_sp_log log;
        boolean complete;
        // result of the last update
        int segment = -1;
        double fraction;
        double snappedLat;
        double snappedLon;
        int snappedLevel;
        double distanceToRoute;
        int currentLevel;

        Snap(int count) {
            lat = new double[count];
            lon = new double[count];
            level = new int[count];
            step = new int[count];
        }
    }

    public static SWIGTYPE_p_sp_snap sp_snap_alloc(int pointCount) {
        return new SWIGTYPE_p_sp_snap(new Snap(Math.max(0, pointCount)));
    }

    public static SWIGTYPE_p_sp_snap sp_snap_init(SWIGTYPE_p_sp_snap snap, SWIGTYPE_p_sp_log log) {
        snap.state.log = log;
        return snap;
    }

    public static void sp_snap_free(SWIGTYPE_p_sp_snap snap) {
        if (snap != null) {
            snap.state.complete = false;
        }
    }

    public static int sp_snap_set_route_point(SWIGTYPE_p_sp_snap snap, int index, double lat, double lon, int level, int step) {
        Snap s = snap.state;
        if (index < 0 || index >= s.lat.length) {
            return NativeCommonConstants.SP_ERR_GENERIC;
        }
        s.lat[index] = lat;
        s.lon[index] = lon;
        s.level[index] = level;
        s.step[index] = step;
        return 0;
    }

    public static void sp_snap_set_route_points_complete(SWIGTYPE_p_sp_snap snap) { snap.state.complete = true; }

    /** Snaps a position (latitude, longitude): 0, or -1 when the route is not complete. */
    public static int sp_snap_update(SWIGTYPE_p_sp_snap snap, double lat, double lon, double accuracy, int level, long timeMs) {
        Snap s = snap.state;
        if (!s.complete || s.lat.length == 0) {
            return NativeCommonConstants.SP_ERR_GENERIC;
        }
        s.currentLevel = level;
        if (s.lat.length == 1) {
            take(s, 0, 0, lat, lon);
            return 0;
        }
        boolean onLevel = false;
        for (int i = 0; i + 1 < s.lat.length; i++) {
            onLevel |= s.level[i] == level || s.level[i + 1] == level;
        }
        double best = Double.MAX_VALUE;
        int bestSegment = 0;
        double bestFraction = 0;
        for (int i = 0; i + 1 < s.lat.length; i++) {
            if (onLevel && s.level[i] != level && s.level[i + 1] != level) {
                continue;
            }
            double f = project(s, i, lat, lon);
            double d = NativeDirections.distanceM(lat, lon, at(s.lat, i, f), at(s.lon, i, f));
            if (d < best) {
                best = d;
                bestSegment = i;
                bestFraction = f;
            }
        }
        take(s, bestSegment, bestFraction, lat, lon);
        return 0;
    }

    private static void take(Snap s, int segment, double fraction, double lat, double lon) {
        s.segment = segment;
        s.fraction = fraction;
        int next = Math.min(segment + 1, s.lat.length - 1);
        s.snappedLat = at(s.lat, segment, fraction);
        s.snappedLon = at(s.lon, segment, fraction);
        s.snappedLevel = fraction < 1 || next == segment ? s.level[segment] : s.level[next];
        if (s.level[segment] != s.level[next] && s.level[next] == s.currentLevel) {
            s.snappedLevel = s.level[next];
        }
        s.distanceToRoute = NativeDirections.distanceM(lat, lon, s.snappedLat, s.snappedLon);
    }

    /** Fraction (0..1) of segment i nearest to the point, on a local flat projection. */
    private static double project(Snap s, int i, double lat, double lon) {
        double k = Math.cos(Math.toRadians(lat));
        double ax = s.lon[i] * k, ay = s.lat[i];
        double bx = s.lon[i + 1] * k, by = s.lat[i + 1];
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        if (len2 == 0) {
            return 0;
        }
        double f = ((lon * k - ax) * dx + (lat - ay) * dy) / len2;
        return Math.max(0, Math.min(1, f));
    }

    private static double at(double[] values, int i, double f) {
        int j = Math.min(i + 1, values.length - 1);
        return values[i] + (values[j] - values[i]) * f;
    }

    private static double segmentLength(Snap s, int i) {
        double flat = NativeDirections.distanceM(s.lat[i], s.lon[i], s.lat[i + 1], s.lon[i + 1]);
        return flat + Math.abs(s.level[i + 1] - s.level[i]) * NativeDirections.LEVEL_HEIGHT_M;
    }

    /** Distance along the route from the snapped point to point index end. */
    private static double alongTo(Snap s, int end) {
        if (s.segment < 0 || end <= s.segment) {
            return 0;
        }
        double sum = segmentLength(s, s.segment) * (1 - s.fraction);
        for (int i = s.segment + 1; i < end; i++) {
            sum += segmentLength(s, i);
        }
        return sum;
    }

    private static int nextStepPoint(Snap s) {
        int current = sp_snap_get_current_step(new SWIGTYPE_p_sp_snap(s));
        for (int i = Math.max(0, s.segment + 1); i < s.lat.length; i++) {
            if (s.step[i] > current) {
                return i;
            }
        }
        return s.lat.length - 1;
    }

    public static int sp_snap_get_current_step(SWIGTYPE_p_sp_snap snap) {
        Snap s = snap.state;
        return s.segment < 0 ? 0 : s.step[s.segment];
    }

    public static float sp_snap_get_distance_to_next_step_m(SWIGTYPE_p_sp_snap snap) {
        return (float) alongTo(snap.state, nextStepPoint(snap.state));
    }

    public static float sp_snap_get_time_to_next_step_s(SWIGTYPE_p_sp_snap snap) {
        return (float) (alongTo(snap.state, nextStepPoint(snap.state)) / SPEED_M_S);
    }

    public static float sp_snap_get_distance_to_goal_horizontal_m(SWIGTYPE_p_sp_snap snap) {
        return (float) alongTo(snap.state, snap.state.lat.length - 1);
    }

    public static float sp_snap_get_time_to_goal_s(SWIGTYPE_p_sp_snap snap) {
        return (float) (alongTo(snap.state, snap.state.lat.length - 1) / SPEED_M_S);
    }

    public static int sp_snap_get_distance_to_goal_levels(SWIGTYPE_p_sp_snap snap) {
        Snap s = snap.state;
        return s.lat.length == 0 ? 0 : Math.abs(s.level[s.lat.length - 1] - s.currentLevel);
    }

    public static double sp_snap_get_location_on_route_latitude(SWIGTYPE_p_sp_snap snap) { return snap.state.snappedLat; }

    public static double sp_snap_get_location_on_route_longitude(SWIGTYPE_p_sp_snap snap) { return snap.state.snappedLon; }

    public static int sp_snap_get_location_on_route_level(SWIGTYPE_p_sp_snap snap) { return snap.state.snappedLevel; }

    /** Bearing (degrees from north, 0..360) of the segment the position is on. */
    public static float sp_snap_get_route_bearing_deg(SWIGTYPE_p_sp_snap snap) {
        Snap s = snap.state;
        if (s.segment < 0 || s.segment + 1 >= s.lat.length) {
            return 0f;
        }
        int i = s.segment;
        double p1 = Math.toRadians(s.lat[i]), p2 = Math.toRadians(s.lat[i + 1]);
        double dl = Math.toRadians(s.lon[i + 1] - s.lon[i]);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    public static double sp_snap_get_distance_to_route(SWIGTYPE_p_sp_snap snap) { return snap.state.distanceToRoute; }

    /** Along-route distance from the snapped point to the end of the goal segment. */
    public static double sp_snap_get_distance_to_goal_segment_horizontal_m(SWIGTYPE_p_sp_snap snap) {
        return alongTo(snap.state, snap.state.lat.length - 1);
    }

    /** Straight distance from a position (latitude, longitude) to the goal. */
    public static double sp_snap_get_straight_distance_to_goal_segment_m(SWIGTYPE_p_sp_snap snap, double lat, double lon) {
        Snap s = snap.state;
        int last = s.lat.length - 1;
        return last < 0 ? 0 : NativeDirections.distanceM(lat, lon, s.lat[last], s.lon[last]);
    }
}
