package com.fenrelio.sdk.internal.jni;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native engine (libfenrelio-jni): its geofence store. Fences are circles
 * (centre, radius in metres) or polygons (rings of latitude, longitude pairs, holes cut out) on one
 * floor; a position is in a fence when it is on that floor and inside the shape. An evaluation
 * reports the entries, exits and dwells (in longer than the loiter delay) since the previous one,
 * limited to the transitions the fence asked for. The store is kept per storage path for the
 * process.
 */
public class NativeGeofencing {
    private static final Map<String, Store> stores = new ConcurrentHashMap<>();

    static final class Fence {
        final String id;
        final int transitions;
        final long loiterMs;
        final long expiry;
        final String info;
        final int floor;
        double lat = Double.NaN, lon, radius;
        final List<double[]> exteriors = new ArrayList<>();
        final List<double[]> holes = new ArrayList<>();
        boolean inside;
        long enteredAt;
        boolean dwelled;

        Fence(String id, int transitions, long loiterMs, long expiry, String info, int floor) {
            this.id = id;
            this.transitions = transitions;
            this.loiterMs = loiterMs;
            this.expiry = expiry;
            this.info = info;
            this.floor = floor;
        }

        boolean contains(double pLat, double pLon, int pFloor) {
            if (pFloor != floor) {
                return false;
            }
            if (!Double.isNaN(lat)) {
                return NativeDirections.distanceM(lat, lon, pLat, pLon) <= radius;
            }
            boolean in = false;
            for (double[] ring : exteriors) {
                in |= inRing(ring, pLat, pLon);
            }
            for (double[] ring : holes) {
                in &= !inRing(ring, pLat, pLon);
            }
            return in;
        }

        boolean expired(long ts) {
            return expiry > 0 && ts >= expiry;
        }
    }

    static final class Result {
        final Fence fence;
        final int transition;

        Result(Fence fence, int transition) {
            this.fence = fence;
            this.transition = transition;
        }
    }

    static final class Store {
        final List<Fence> fences = new ArrayList<>();
        Fence building;
        int buildingFloor;
        List<Result> results = new ArrayList<>();
        Result result;
        List<Fence> iterated = new ArrayList<>();
        Fence current;
    }

    /** Even-odd test of a point against a ring given as lat0, lon0, lat1, lon1, … */
    static boolean inRing(double[] ring, double lat, double lon) {
        boolean in = false;
        int n = ring.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double yi = ring[i * 2], xi = ring[i * 2 + 1], yj = ring[j * 2], xj = ring[j * 2 + 1];
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    public static SWIGTYPE_p_sp_geofence_ctx sp_geofence_alloc() { return new SWIGTYPE_p_sp_geofence_ctx(new Store()); }

    /** Opens the store kept for the path (the handle then works on it). */
    public static int sp_geofence_init(SWIGTYPE_p_sp_geofence_ctx ctx, String path, long nowMs, SWIGTYPE_p_sp_log log) {
        Store store = stores.computeIfAbsent(path, p -> new Store());
        synchronized (ctx.state) {
            ctx.state.fences.clear();
            ctx.state.fences.addAll(store.fences);
        }
        stores.put(path, ctx.state);
        return 0;
    }

    public static int sp_geofence_add_circular(SWIGTYPE_p_sp_geofence_ctx ctx, String id, int transitions, double lat, double lon,
            double radius, int floor, long loiterMs, long responsivenessMs, long expiry, String info) {
        Fence fence = new Fence(id, transitions, loiterMs, expiry, info, floor);
        fence.lat = lat;
        fence.lon = lon;
        fence.radius = radius;
        put(ctx.state, fence);
        return 0;
    }

    public static int sp_geofence_add_polygonal_begin(SWIGTYPE_p_sp_geofence_ctx ctx, String id, int transitions, long loiterMs,
            long responsivenessMs, long expiry, String info) {
        ctx.state.building = new Fence(id, transitions, loiterMs, expiry, info, Integer.MIN_VALUE);
        return 0;
    }

    public static int sp_geofence_add_polygonal_add_exterior(SWIGTYPE_p_sp_geofence_ctx ctx, double[] coordinates, int count, int floor) {
        ctx.state.building.exteriors.add(java.util.Arrays.copyOf(coordinates, count * 2));
        ctx.state.buildingFloor = floor;
        return 0;
    }

    public static int sp_geofence_add_polygonal_add_hole(SWIGTYPE_p_sp_geofence_ctx ctx, double[] coordinates, int count, int floor) {
        ctx.state.building.holes.add(java.util.Arrays.copyOf(coordinates, count * 2));
        return 0;
    }

    public static int sp_geofence_add_polygonal_complete(SWIGTYPE_p_sp_geofence_ctx ctx) {
        Fence b = ctx.state.building;
        if (b == null) {
            return NativeCommonConstants.SP_ERR_GENERIC;
        }
        Fence fence = new Fence(b.id, b.transitions, b.loiterMs, b.expiry, b.info, ctx.state.buildingFloor);
        fence.exteriors.addAll(b.exteriors);
        fence.holes.addAll(b.holes);
        ctx.state.building = null;
        put(ctx.state, fence);
        return 0;
    }

    private static void put(Store store, Fence fence) {
        synchronized (store) {
            remove(store, fence.id);
            store.fences.add(fence);
        }
    }

    private static boolean remove(Store store, String id) {
        synchronized (store) {
            for (Iterator<Fence> it = store.fences.iterator(); it.hasNext(); ) {
                if (it.next().id.equals(id)) {
                    it.remove();
                    return true;
                }
            }
            return false;
        }
    }

    public static int sp_geofence_remove(SWIGTYPE_p_sp_geofence_ctx ctx, String id) {
        return remove(ctx.state, id) ? 0 : NativeCommonConstants.SP_ERR_NOT_FOUND;
    }

    /** Evaluates a position; the results are then read with next_result until it is not 0. */
    public static int sp_geofence_evaluation_begin(SWIGTYPE_p_sp_geofence_ctx ctx, long ts, double lat, double lon, double accuracy, int floor) {
        Store store = ctx.state;
        List<Result> results = new ArrayList<>();
        synchronized (store) {
            store.fences.removeIf(f -> f.expired(ts));
            for (Fence fence : store.fences) {
                boolean in = fence.contains(lat, lon, floor);
                int transition = 0;
                if (in && !fence.inside) {
                    fence.enteredAt = ts;
                    fence.dwelled = false;
                    transition = NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_ENTRY;
                } else if (!in && fence.inside) {
                    transition = NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_EXIT;
                } else if (in && !fence.dwelled && ts - fence.enteredAt >= fence.loiterMs) {
                    fence.dwelled = true;
                    transition = NativeGeofencingConstants.SP_GEOFENCE_TRANSITION_DWELLED_IN;
                }
                fence.inside = in;
                if ((fence.transitions & transition) != 0) {
                    results.add(new Result(fence, transition));
                }
            }
        }
        store.results = results;
        store.result = null;
        return 0;
    }

    public static int sp_geofence_evaluation_next_result(SWIGTYPE_p_sp_geofence_ctx ctx) {
        Store store = ctx.state;
        if (store.results.isEmpty()) {
            store.result = null;
            return NativeCommonConstants.SP_ERR_NOT_FOUND;
        }
        store.result = store.results.remove(0);
        return 0;
    }

    public static String sp_geofence_evaluation_result_get_identifier(SWIGTYPE_p_sp_geofence_ctx ctx) {
        return ctx.state.result.fence.id;
    }

    public static String sp_geofence_evaluation_result_get_info(SWIGTYPE_p_sp_geofence_ctx ctx) {
        return ctx.state.result.fence.info;
    }

    public static int sp_geofence_evaluation_result_get_transition(SWIGTYPE_p_sp_geofence_ctx ctx) {
        return ctx.state.result.transition;
    }

    public static void sp_geofence_evaluation_end(SWIGTYPE_p_sp_geofence_ctx ctx) {
        ctx.state.results = new ArrayList<>();
        ctx.state.result = null;
    }

    /** Iterates all fences. */
    public static int sp_geofence_iter_start(SWIGTYPE_p_sp_geofence_ctx ctx) {
        synchronized (ctx.state) {
            ctx.state.iterated = new ArrayList<>(ctx.state.fences);
        }
        return 0;
    }

    /** Iterates the fences the position is in. */
    public static int sp_geofence_iter_start_with_location(SWIGTYPE_p_sp_geofence_ctx ctx, double lat, double lon, double accuracy, int floor) {
        List<Fence> hits = new ArrayList<>();
        synchronized (ctx.state) {
            for (Fence fence : ctx.state.fences) {
                if (fence.contains(lat, lon, floor)) {
                    hits.add(fence);
                }
            }
        }
        ctx.state.iterated = hits;
        return 0;
    }

    public static int sp_geofence_iter_next(SWIGTYPE_p_sp_geofence_ctx ctx) {
        Store store = ctx.state;
        if (store.iterated.isEmpty()) {
            store.current = null;
            return NativeCommonConstants.SP_ERR_NOT_FOUND;
        }
        store.current = store.iterated.remove(0);
        return 0;
    }

    public static String sp_geofence_iter_get_identifier(SWIGTYPE_p_sp_geofence_ctx ctx) { return ctx.state.current.id; }

    public static String sp_geofence_iter_get_info(SWIGTYPE_p_sp_geofence_ctx ctx) { return ctx.state.current.info; }

    public static int sp_geofence_iter_get_transitions(SWIGTYPE_p_sp_geofence_ctx ctx) { return ctx.state.current.transitions; }

    public static void sp_geofence_iter_end(SWIGTYPE_p_sp_geofence_ctx ctx) {
        ctx.state.iterated = new ArrayList<>();
        ctx.state.current = null;
    }
}
