package com.fenrelio.sdk.internal.jni;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native engine (libfenrelio-jni): its beacon fences. The distance to a beacon is
 * estimated from its RSSI (log-distance, path-loss exponent 2, from the fence's RSSI at 1 m); the
 * fence is entered once the distance has been within its radius for its loiter delay, and left
 * when it is no longer within it. A measurement counts for MEASUREMENT_LIFE_S seconds; weakening
 * drops older ones. Times are in seconds. Kept per storage path for the process.
 */
public class NativeBeaconfencing {
    static final long MEASUREMENT_LIFE_S = 10;
    private static final Map<String, Store> stores = new ConcurrentHashMap<>();

    static final class Fence {
        final String beaconId;
        final int rssi1m;
        final double radius;
        final long loiterS;
        final long expiry;
        final String info;
        Integer rssi;
        long measuredAt;
        long inRangeSince = -1;
        boolean inside;

        Fence(String beaconId, int rssi1m, double radius, long loiterS, long expiry, String info) {
            this.beaconId = beaconId;
            this.rssi1m = rssi1m;
            this.radius = radius;
            this.loiterS = loiterS;
            this.expiry = expiry;
            this.info = info;
        }
    }

    static final class Store {
        final Map<String, Fence> fences = new LinkedHashMap<>();
        long now;
        List<String[]> results = new ArrayList<>();
        String[] result;
    }

    public static SWIGTYPE_p_sp_beaconfence_ctx sp_beaconfence_alloc() { return new SWIGTYPE_p_sp_beaconfence_ctx(new Store()); }

    public static int sp_beaconfence_init(SWIGTYPE_p_sp_beaconfence_ctx ctx, String path, long nowS, SWIGTYPE_p_sp_log log) {
        Store kept = stores.get(path);
        synchronized (ctx.state) {
            if (kept != null) {
                ctx.state.fences.putAll(kept.fences);
            }
            ctx.state.now = nowS;
        }
        stores.put(path, ctx.state);
        return 0;
    }

    /** Adds a fence around a beacon; a duration above 0 seconds makes it expire after that. */
    public static int sp_beaconfence_add(SWIGTYPE_p_sp_beaconfence_ctx ctx, String beaconId, int rssi1m, double radius,
            long loiterS, double durationS, String info) {
        if (beaconId == null || radius <= 0) {
            return NativeCommonConstants.SP_ERR_GENERIC;
        }
        synchronized (ctx.state) {
            long expiry = durationS > 0 ? ctx.state.now + (long) durationS : 0;
            ctx.state.fences.put(beaconId, new Fence(beaconId, rssi1m, radius, loiterS, expiry, info));
        }
        return 0;
    }

    public static int sp_beaconfence_measurement(SWIGTYPE_p_sp_beaconfence_ctx ctx, String beaconId, int rssi, long tsS) {
        synchronized (ctx.state) {
            ctx.state.now = Math.max(ctx.state.now, tsS);
            Fence fence = ctx.state.fences.get(beaconId);
            if (fence == null) {
                return NativeCommonConstants.SP_ERR_NOT_FOUND;
            }
            fence.rssi = rssi;
            fence.measuredAt = tsS;
        }
        return 0;
    }

    static double distanceM(int rssi1m, int rssi) { return Math.pow(10, (rssi1m - rssi) / 20.0); }

    /** Works out the transitions at time tsS; read them with next_result until it is not 0. */
    public static int sp_beaconfence_iter_begin(SWIGTYPE_p_sp_beaconfence_ctx ctx, long tsS) {
        Store store = ctx.state;
        List<String[]> results = new ArrayList<>();
        synchronized (store) {
            store.now = tsS;
            store.fences.values().removeIf(f -> f.expiry > 0 && tsS >= f.expiry);
            for (Fence fence : store.fences.values()) {
                boolean inRange = fence.rssi != null && distanceM(fence.rssi1m, fence.rssi) <= fence.radius;
                if (inRange && fence.inRangeSince < 0) {
                    fence.inRangeSince = fence.measuredAt;
                } else if (!inRange) {
                    fence.inRangeSince = -1;
                }
                if (!fence.inside && inRange && tsS - fence.inRangeSince >= fence.loiterS) {
                    fence.inside = true;
                    results.add(new String[]{fence.beaconId, String.valueOf(NativeBeaconfencingConstants.SP_BEACONFENCE_TRANSITION_ENTRY)});
                } else if (fence.inside && !inRange) {
                    fence.inside = false;
                    results.add(new String[]{fence.beaconId, String.valueOf(NativeBeaconfencingConstants.SP_BEACONFENCE_TRANSITION_EXIT)});
                }
            }
        }
        store.results = results;
        return 0;
    }

    public static int sp_beaconfence_iter_next_result(SWIGTYPE_p_sp_beaconfence_ctx ctx) {
        Store store = ctx.state;
        if (store.results.isEmpty()) {
            store.result = null;
            return NativeCommonConstants.SP_ERR_NOT_FOUND;
        }
        store.result = store.results.remove(0);
        return 0;
    }

    public static String sp_beaconfence_iter_read_identifier(SWIGTYPE_p_sp_beaconfence_ctx ctx) { return ctx.state.result[0]; }

    public static int sp_beaconfence_iter_read_transition(SWIGTYPE_p_sp_beaconfence_ctx ctx) {
        return Integer.parseInt(ctx.state.result[1]);
    }

    public static void sp_beaconfence_iter_end(SWIGTYPE_p_sp_beaconfence_ctx ctx) {
        ctx.state.results = new ArrayList<>();
        ctx.state.result = null;
    }

    /** Drops measurements older than MEASUREMENT_LIFE_S at time tsS. */
    public static void sp_beaconfence_weaken_measurements(SWIGTYPE_p_sp_beaconfence_ctx ctx, long tsS) {
        synchronized (ctx.state) {
            for (Fence fence : ctx.state.fences.values()) {
                if (fence.rssi != null && tsS - fence.measuredAt > MEASUREMENT_LIFE_S) {
                    fence.rssi = null;
                }
            }
        }
    }
}
