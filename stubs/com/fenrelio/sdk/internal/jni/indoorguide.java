package com.fenrelio.sdk.internal.jni;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native engine (libfenrelio-jni): its BLE positioning guide.
 *
 * Beacons are named from their advertisements: Eddystone-UID "u:namespace:instance", Eddystone-EID
 * "e:eid" (turned into its uid by the EID mappings given), iBeacon "i:uuid:major:minor". Two JSON
 * files (served by the stand-in map server, see standin.map.MapServer) tell the guide about them:
 * a beacon file {"beacons":[{"id","building","use"?,"uid"?,"begins"?}]} (with uid: an EID file, the EID
 * standing for that uid from the time begins, in ms) names the building whose data ("data:" +
 * building) holds a beacon, and a building's data file (NDD) {"building", "beacons":[{"id","lat",
 * "lon","floor","rssi1m"?}]} places its beacons. Measured beacons that are not yet known come out
 * as missing info: their ids, or "data:" + building when only the building data is missing.
 *
 * A position is the weighted centre of the beacons heard in the last FRESH_MS on the floor of the
 * strongest one (weight 1/d², d the distance from RSSI at path-loss exponent 2), accuracy the
 * weighted mean distance, altitude the floor times 3 m. It is handed over in the cache layout that
 * location/PayloadBuilder writes: 2216 bytes, the last 8 a double slot index k, latitude at k·8 and
 * longitude at k·8+8, native byte order. Telemetry (locations and beacons, as the tracking config
 * asks) goes to the NativeTelemetry store of the telemetry path given at init.
 */
public class indoorguide {
    static final long FRESH_MS = 5000;
    static final long MISSING_MS = 30000;
    static final int CACHE_SIZE = 2216;
    private static final Random random = new Random();

    static final class Beacon {
        String building;
        String use;
        double lat = Double.NaN, lon = Double.NaN;
        int floor;
        Integer rssi1m;
    }

    static final class Heard {
        final int rssi;
        final long atMs;
        final int rssi1m;

        Heard(int rssi, long atMs, int rssi1m) {
            this.rssi = rssi;
            this.atMs = atMs;
            this.rssi1m = rssi1m;
        }
    }

    static final class Guide {
        SWIGTYPE_p_sp_log log;
        String telemetryPath;
        String platform;
        final Map<String, Beacon> beacons = new LinkedHashMap<>();
        final Map<String, String> eidToUid = new LinkedHashMap<>();
        final Map<String, Long> eidBegins = new LinkedHashMap<>();
        final Map<String, String> missingInfoGiven = new LinkedHashMap<>();
        final Set<String> buildings = new HashSet<>();
        final Map<String, Heard> heard = new LinkedHashMap<>();
        final Map<String, Integer> nearby = new LinkedHashMap<>();
        List<String> missingIter = new ArrayList<>();
        List<Map.Entry<String, Integer>> nearbyIter = new ArrayList<>();
        Map.Entry<String, Integer> nearbyCurrent;
        String resolvedId;
        String resolvedUse;
        String config;
        // last fix
        double lat = Double.NaN, lon = Double.NaN, accuracy, altitude;
        long fixMs;
        long heading = 65535, headingAccuracy = 180;
        // tracking config and data
        int eid, uid, tlm, etlm, url, ibeacon, collectUnknown, bluetoothLocation, gpsLocation, intervalS;
        long lastTrackedMs = Long.MIN_VALUE / 2;
        final Map<String, int[]> tracked = new LinkedHashMap<>();
    }

    public static SWIGTYPE_p_nd_guide_ctx nd_guide_alloc() { return new SWIGTYPE_p_nd_guide_ctx(new Guide()); }

    public static SWIGTYPE_p_nd_guide_ctx nd_guide_init(SWIGTYPE_p_nd_guide_ctx ctx, SWIGTYPE_p_sp_log log, String beaconsDbPath,
            String telemetryDbPath, long nowMs) {
        ctx.state.log = log;
        ctx.state.telemetryPath = telemetryDbPath;
        return ctx;
    }

    public static void nd_guide_set_platform(SWIGTYPE_p_nd_guide_ctx ctx, String platform) { ctx.state.platform = platform; }

    public static void nd_guide_free(SWIGTYPE_p_nd_guide_ctx ctx) {
        if (ctx != null) {
            synchronized (ctx.state) {
                ctx.state.heard.clear();
                ctx.state.nearby.clear();
            }
        }
    }

    // -- data --

    private static JSONObject readJson(String path) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads a beacon file: 0, or -1 when it is not a readable beacon file. */
    public static int nd_guide_add_beacon_mappings(SWIGTYPE_p_nd_guide_ctx ctx, String path, long nowMs) {
        JSONObject json = readJson(path);
        JSONArray list = json == null ? null : json.optJSONArray("beacons");
        if (list == null) {
            return NativeCommonConstants.SP_ERR_GENERIC;
        }
        synchronized (ctx.state) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null && item.has("id")) {
                    Beacon beacon = beacon(ctx.state, item.optString("id").toLowerCase(Locale.US));
                    beacon.building = item.optString("building", beacon.building);
                    beacon.use = item.optString("use", beacon.use);
                    place(beacon, item);
                    if (item.has("uid")) {
                        ctx.state.eidToUid.put(item.optString("id").toLowerCase(Locale.US), item.optString("uid").toLowerCase(Locale.US));
                        ctx.state.eidBegins.put(item.optString("id").toLowerCase(Locale.US), item.optLong("begins"));
                    }
                }
            }
        }
        NativeCommon.log(ctx.state.log, 3, "guide/beacons.c", "beacon mappings added: " + list.length());
        return 0;
    }

    /** Reads a building's data file: 0, or -1 when it is not readable. */
    public static int nd_guide_ndd_set_file(SWIGTYPE_p_nd_guide_ctx ctx, String path, String name) {
        JSONObject json = readJson(path);
        JSONArray list = json == null ? null : json.optJSONArray("beacons");
        if (list == null) {
            return NativeCommonConstants.SP_ERR_GENERIC;
        }
        String building = json.optString("building", name);
        synchronized (ctx.state) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null && item.has("id")) {
                    Beacon beacon = beacon(ctx.state, item.optString("id").toLowerCase(Locale.US));
                    beacon.building = building;
                    place(beacon, item);
                }
            }
            ctx.state.buildings.add(building);
            ctx.state.buildings.add(name);
        }
        return 0;
    }

    private static Beacon beacon(Guide guide, String id) {
        Beacon beacon = guide.beacons.get(id);
        if (beacon == null) {
            beacon = new Beacon();
            guide.beacons.put(id, beacon);
        }
        return beacon;
    }

    private static void place(Beacon beacon, JSONObject item) {
        if (item.has("lat") && item.has("lon")) {
            beacon.lat = item.optDouble("lat");
            beacon.lon = item.optDouble("lon");
            beacon.floor = item.optInt("floor", 0);
        }
        if (item.has("rssi1m")) {
            beacon.rssi1m = item.optInt("rssi1m");
        }
    }

    public static void ndd_guide_config_update(SWIGTYPE_p_nd_guide_ctx ctx, String json, long length) { ctx.state.config = json; }

    public static void nd_guide_add_eid_beacon_mapping(SWIGTYPE_p_nd_guide_ctx ctx, String eid, String uid, long nowMs,
            long updatedMs, long beginsMs) {
        synchronized (ctx.state) {
            ctx.state.eidToUid.put(eid.toLowerCase(Locale.US), uid.toLowerCase(Locale.US));
            ctx.state.eidBegins.put(eid.toLowerCase(Locale.US), beginsMs);
        }
    }

    /** 1 when a mapping of the EID (or one to that id, or one in that building) has begun by the time given. */
    public static int nd_guide_has_valid_eid_mappings(SWIGTYPE_p_nd_guide_ctx ctx, String eid, long timestamp, int count) {
        String key = eid.toLowerCase(Locale.US);
        synchronized (ctx.state) {
            for (Map.Entry<String, Long> entry : ctx.state.eidBegins.entrySet()) {
                Beacon beacon = ctx.state.beacons.get(entry.getKey());
                boolean matches = entry.getKey().equals(key) || key.equals(ctx.state.eidToUid.get(entry.getKey()))
                        || beacon != null && key.equalsIgnoreCase(beacon.building);
                if (matches && entry.getValue() <= timestamp) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /** Records what is known of a beacon that has no data: an empty format means none, else its uid. */
    public static void nd_guide_add_missing_beacon_info(SWIGTYPE_p_nd_guide_ctx ctx, String beaconId, String format, long nowMs,
            long beginsMs) {
        synchronized (ctx.state) {
            String id = beaconId.toLowerCase(Locale.US);
            ctx.state.missingInfoGiven.put(id, format);
            if (format != null && !format.isEmpty()) {
                ctx.state.eidToUid.put(id, format.toLowerCase(Locale.US));
                ctx.state.eidBegins.put(id, beginsMs);
            }
        }
    }

    public static void nd_guide_missing_info_iter_start(SWIGTYPE_p_nd_guide_ctx ctx, long nowMs) {
        Guide g = ctx.state;
        List<String> missing = new ArrayList<>();
        synchronized (g) {
            for (Map.Entry<String, Heard> entry : g.heard.entrySet()) {
                if (nowMs - entry.getValue().atMs > MISSING_MS) {
                    continue;
                }
                String id = entry.getKey();
                Beacon beacon = g.beacons.get(id);
                String item = null;
                if (beacon == null || beacon.building == null) {
                    item = g.missingInfoGiven.containsKey(id) ? null : id;
                } else if (!g.buildings.contains(beacon.building)) {
                    item = "data:" + beacon.building;
                }
                if (item != null && !missing.contains(item)) {
                    missing.add(item);
                }
            }
        }
        g.missingIter = missing;
    }

    /** The next missing item, null at the end. */
    public static String nd_guide_get_next_missing_beacon_info(SWIGTYPE_p_nd_guide_ctx ctx) {
        return ctx.state.missingIter.isEmpty() ? null : ctx.state.missingIter.remove(0);
    }

    public static void nd_guide_missing_info_iter_end(SWIGTYPE_p_nd_guide_ctx ctx) { ctx.state.missingIter = new ArrayList<>(); }

    /** "data:" + the building of a known beacon, null for others. */
    public static String nd_guide_get_beacon_data_ref(SWIGTYPE_p_nd_guide_ctx ctx, String beaconId, long nowMs) {
        synchronized (ctx.state) {
            Beacon beacon = ctx.state.beacons.get(resolve(ctx.state, beaconId.toLowerCase(Locale.US)));
            return beacon == null || beacon.building == null ? null : "data:" + beacon.building;
        }
    }

    private static String resolve(Guide g, String id) {
        String uid = g.eidToUid.get(id);
        return uid == null || uid.isEmpty() ? id : uid;
    }

    // -- measurements --

    /**
     * Adds one advertisement: 0, SP_ERR_NOT_FOUND when it names no beacon, or
     * SP_ERR_BEACON_RESOLVED_OTHER_USE when the beacon is mapped to another use (read its id and use).
     */
    public static int nd_guide_beacon_add_measurement(SWIGTYPE_p_nd_guide_ctx ctx, byte[] mac, int macLength,
            nd_guide_data_source_t source, byte[] scanRecord, int scanRecordLength, byte rssi, long rxNanos) {
        Guide g = ctx.state;
        Object[] parsed = parse(scanRecord, Math.min(scanRecordLength, scanRecord == null ? 0 : scanRecord.length));
        if (parsed == null) {
            return NativeCommonConstants.SP_ERR_NOT_FOUND;
        }
        String raw = (String) parsed[0];
        int rssi1m = (Integer) parsed[1];
        long now = System.currentTimeMillis();
        synchronized (g) {
            String id = resolve(g, raw);
            Beacon beacon = g.beacons.get(id);
            if (beacon != null && beacon.rssi1m != null) {
                rssi1m = beacon.rssi1m;
            }
            g.heard.put(id, new Heard(rssi, now, rssi1m));
            g.nearby.put(id, (int) rssi);
            boolean wanted = raw.startsWith("u:") ? g.uid != 0 : raw.startsWith("e:") ? g.eid != 0 : g.ibeacon != 0;
            if (wanted && (beacon != null || g.collectUnknown != 0)) {
                int[] sum = g.tracked.computeIfAbsent(id, k -> new int[2]);
                sum[0] += rssi;
                sum[1]++;
            }
            if (beacon != null && beacon.use != null && !beacon.use.isEmpty() && !"positioning".equals(beacon.use)) {
                g.resolvedId = id;
                g.resolvedUse = beacon.use;
                return NativeCommonConstants.SP_ERR_BEACON_RESOLVED_OTHER_USE;
            }
        }
        return 0;
    }

    /** Reads an advertisement: {id, rssi at 1 m} or null. */
    static Object[] parse(byte[] record, int length) {
        int i = 0;
        while (i + 1 < length) {
            int len = record[i] & 0xff;
            if (len == 0 || i + len >= length + 1) {
                break;
            }
            int type = record[i + 1] & 0xff;
            int d = i + 2;
            int dataLength = len - 1;
            if (type == 0x16 && dataLength >= 4 && (record[d] & 0xff) == 0xaa && (record[d + 1] & 0xff) == 0xfe) {
                int frame = record[d + 2] & 0xff;
                int tx = record[d + 3];
                if (frame == 0x00 && dataLength >= 20) {
                    return new Object[]{"u:" + hex(record, d + 4, 10) + ":" + hex(record, d + 14, 6), tx - 41};
                } else if (frame == 0x30 && dataLength >= 12) {
                    return new Object[]{"e:" + hex(record, d + 4, 8), tx - 41};
                }
            } else if (type == 0xff && dataLength >= 25 && (record[d] & 0xff) == 0x4c && record[d + 1] == 0
                    && record[d + 2] == 0x02 && record[d + 3] == 0x15) {
                int major = ((record[d + 20] & 0xff) << 8) | (record[d + 21] & 0xff);
                int minor = ((record[d + 22] & 0xff) << 8) | (record[d + 23] & 0xff);
                return new Object[]{"i:" + hex(record, d + 4, 16) + ":" + major + ":" + minor, (int) record[d + 24]};
            }
            i += len + 1;
        }
        return null;
    }

    private static String hex(byte[] bytes, int offset, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            s.append(String.format(Locale.US, "%02x", bytes[i] & 0xff));
        }
        return s.toString();
    }

    public static String nd_guide_beacon_get_resolved_beacon_id(SWIGTYPE_p_nd_guide_ctx ctx) { return ctx.state.resolvedId; }

    public static String nd_guide_beacon_get_resolved_beacon_use(SWIGTYPE_p_nd_guide_ctx ctx) { return ctx.state.resolvedUse; }

    public static void nd_guide_nearby_iter_start(SWIGTYPE_p_nd_guide_ctx ctx) {
        synchronized (ctx.state) {
            ctx.state.nearbyIter = new ArrayList<>(new LinkedHashMap<>(ctx.state.nearby).entrySet());
        }
    }

    public static int nd_guide_nearby_iter_next(SWIGTYPE_p_nd_guide_ctx ctx) {
        Guide g = ctx.state;
        if (g.nearbyIter.isEmpty()) {
            g.nearbyCurrent = null;
            return NativeCommonConstants.SP_ERR_NOT_FOUND;
        }
        g.nearbyCurrent = g.nearbyIter.remove(0);
        return 0;
    }

    public static String nd_guide_nearby_get_beacon_id(SWIGTYPE_p_nd_guide_ctx ctx) { return ctx.state.nearbyCurrent.getKey(); }

    public static int nd_guide_nearby_get_rssi(SWIGTYPE_p_nd_guide_ctx ctx) { return ctx.state.nearbyCurrent.getValue(); }

    public static void nd_guide_nearby_iter_end(SWIGTYPE_p_nd_guide_ctx ctx) { ctx.state.nearbyIter = new ArrayList<>(); }

    public static void nd_guide_nearby_clear(SWIGTYPE_p_nd_guide_ctx ctx) {
        synchronized (ctx.state) {
            ctx.state.nearby.clear();
        }
    }

    // -- inertia --

    public static int nd_guide_inertia_add_acceleration(SWIGTYPE_p_nd_guide_ctx ctx, float x, float y, float z) { return 0; }

    public static void nd_guide_inertia_add_compass_heading_deg(SWIGTYPE_p_nd_guide_ctx ctx, int degrees) {
        ctx.state.heading = ((degrees % 360) + 360) % 360;
        ctx.state.headingAccuracy = 15;
    }

    public static void nd_guide_inertia_add_gyro_heading_deg(SWIGTYPE_p_nd_guide_ctx ctx, int degrees) {
        ctx.state.heading = ((degrees % 360) + 360) % 360;
        ctx.state.headingAccuracy = 30;
    }

    /** The last heading in degrees, 65535 when none was given. */
    public static long nd_guide_inertia_get_heading_deg(SWIGTYPE_p_nd_guide_ctx ctx) { return ctx.state.heading; }

    public static long nd_guide_inertia_get_heading_accuracy_deg(SWIGTYPE_p_nd_guide_ctx ctx) {
        return ctx.state.headingAccuracy;
    }

    // -- positioning --

    static double distanceM(int rssi1m, int rssi) { return Math.pow(10, (rssi1m - rssi) / 20.0); }

    /** Works out the position from the beacons heard: 0, or SP_ERR_NOT_FOUND without a fix. */
    public static int nd_guide_positioning_update(SWIGTYPE_p_nd_guide_ctx ctx) {
        Guide g = ctx.state;
        long now = System.currentTimeMillis();
        synchronized (g) {
            String strongest = null;
            for (Map.Entry<String, Heard> entry : g.heard.entrySet()) {
                Beacon b = g.beacons.get(entry.getKey());
                if (b != null && !Double.isNaN(b.lat) && now - entry.getValue().atMs <= FRESH_MS
                        && (strongest == null || entry.getValue().rssi > g.heard.get(strongest).rssi)) {
                    strongest = entry.getKey();
                }
            }
            if (strongest == null) {
                g.lat = Double.NaN;
                g.lon = Double.NaN;
                g.accuracy = 0;
                g.fixMs = 0;
                return NativeCommonConstants.SP_ERR_NOT_FOUND;
            }
            int floor = g.beacons.get(strongest).floor;
            double sw = 0, slat = 0, slon = 0, sd = 0;
            for (Map.Entry<String, Heard> entry : g.heard.entrySet()) {
                Beacon b = g.beacons.get(entry.getKey());
                Heard h = entry.getValue();
                if (b == null || Double.isNaN(b.lat) || b.floor != floor || now - h.atMs > FRESH_MS) {
                    continue;
                }
                double d = distanceM(h.rssi1m, h.rssi);
                double w = 1 / Math.max(0.25, d * d);
                sw += w;
                slat += w * b.lat;
                slon += w * b.lon;
                sd += w * d;
            }
            g.lat = slat / sw;
            g.lon = slon / sw;
            g.accuracy = Math.max(1, sd / sw);
            g.altitude = floor * 3.0;
            g.fixMs = now;
        }
        return 0;
    }

    /** Writes the last fix into the cache in the PayloadBuilder layout. */
    public static int nd_guide_get_cache(SWIGTYPE_p_nd_guide_ctx ctx, byte[] cache) {
        if (cache == null || cache.length < CACHE_SIZE) {
            return NativeCommonConstants.SP_ERR_GENERIC;
        }
        random.nextBytes(cache);
        int slot = random.nextInt(275);
        ByteBuffer buffer = ByteBuffer.wrap(cache).order(ByteOrder.nativeOrder());
        buffer.putDouble(CACHE_SIZE - 8, slot);
        buffer.putDouble(slot * 8, ctx.state.lat);
        buffer.putDouble(slot * 8 + 8, ctx.state.lon);
        return 0;
    }

    public static long nd_guide_positioning_get_timestamp_ms(SWIGTYPE_p_nd_guide_ctx ctx) { return ctx.state.fixMs; }

    public static double nd_guide_positioning_get_accuracy(SWIGTYPE_p_nd_guide_ctx ctx) { return ctx.state.accuracy; }

    public static double nd_guide_positioning_get_altitude(SWIGTYPE_p_nd_guide_ctx ctx) { return ctx.state.altitude; }

    /** Cell size of the grid, metres. */
    static final double GRID_CELL_M = 2;
    static final int GRID_SIZE = 9;

    private static double gridLat(Guide g) { return g.lat - (GRID_SIZE / 2.0) * GRID_CELL_M / 111320.0; }

    private static double gridLon(Guide g) {
        return g.lon - (GRID_SIZE / 2.0) * GRID_CELL_M / (111320.0 * Math.cos(Math.toRadians(g.lat)));
    }

    /** South-west corner of the grid around the fix (NaN without one). */
    public static double nd_guide_get_grid_data_lat(SWIGTYPE_p_nd_guide_ctx ctx) { return gridLat(ctx.state); }

    public static double nd_guide_get_grid_data_lon(SWIGTYPE_p_nd_guide_ctx ctx) { return gridLon(ctx.state); }

    public static int nd_guide_get_grid_data_width(SWIGTYPE_p_nd_guide_ctx ctx) {
        return Double.isNaN(ctx.state.lat) ? 0 : GRID_SIZE;
    }

    public static int nd_guide_get_grid_data_height(SWIGTYPE_p_nd_guide_ctx ctx) {
        return Double.isNaN(ctx.state.lat) ? 0 : GRID_SIZE;
    }

    /** For each cell (rows from the south), how many fresh beacon ranges (±2 m) reach its centre. */
    public static void nd_guide_get_grid_data_array(SWIGTYPE_p_nd_guide_ctx ctx, int[] grid, int length) {
        Guide g = ctx.state;
        if (Double.isNaN(g.lat)) {
            return;
        }
        long now = System.currentTimeMillis();
        double lat0 = gridLat(g), lon0 = gridLon(g);
        double dLat = GRID_CELL_M / 111320.0, dLon = GRID_CELL_M / (111320.0 * Math.cos(Math.toRadians(g.lat)));
        synchronized (g) {
            for (int i = 0; i < Math.min(length, GRID_SIZE * GRID_SIZE); i++) {
                double cLat = lat0 + (i / GRID_SIZE + 0.5) * dLat, cLon = lon0 + (i % GRID_SIZE + 0.5) * dLon;
                int count = 0;
                for (Map.Entry<String, Heard> entry : g.heard.entrySet()) {
                    Beacon b = g.beacons.get(entry.getKey());
                    Heard h = entry.getValue();
                    if (b != null && !Double.isNaN(b.lat) && now - h.atMs <= FRESH_MS
                            && Math.abs(NativeDirections.distanceM(cLat, cLon, b.lat, b.lon) - distanceM(h.rssi1m, h.rssi)) <= 2) {
                        count++;
                    }
                }
                grid[i] = count;
            }
        }
    }

    // -- telemetry --

    public static void nd_guide_set_tracking_config(SWIGTYPE_p_nd_guide_ctx ctx, nd_guide_tracking_config cfg) {
        Guide g = ctx.state;
        synchronized (g) {
            g.eid = cfg.getEid();
            g.uid = cfg.getUid();
            g.tlm = cfg.getTlm();
            g.etlm = cfg.getEtlm();
            g.url = cfg.getUrl();
            g.ibeacon = cfg.getIbeacon();
            g.collectUnknown = cfg.getCollect_unknown_data();
            g.bluetoothLocation = cfg.getBluetooth_location();
            g.gpsLocation = cfg.getGps_location();
            g.intervalS = cfg.getLocation_interval_s();
        }
    }

    /** Records a user location event when the config asks for its source and the interval has passed. */
    public static void nd_guide_set_tracking_location(SWIGTYPE_p_nd_guide_ctx ctx, double lat, double lon, double accuracy, int floor,
            nd_guide_location_source source, long timeMs, String buildingRef) {
        Guide g = ctx.state;
        boolean wanted = source == nd_guide_location_source.nd_guide_location_source_bluetooth ? g.bluetoothLocation != 0
                : source == nd_guide_location_source.nd_guide_location_source_gps && g.gpsLocation != 0;
        if (!wanted || g.telemetryPath == null || timeMs - g.lastTrackedMs < g.intervalS * 1000L) {
            return;
        }
        g.lastTrackedMs = timeMs;
        try {
            JSONObject data = new JSONObject()
                    .put("type", "userlocation")
                    .put("timestamp", timeMs)
                    .put("lat", lat)
                    .put("lon", lon)
                    .put("accuracy", accuracy)
                    .put("floor", floor)
                    .put("buildingRef", buildingRef == null ? JSONObject.NULL : buildingRef)
                    .put("source", source.toString().replace("nd_guide_location_source_", ""));
            NativeTelemetry.add(g.telemetryPath, sp_telemetry_event_type.sp_telemetry_event_type_userlocation.swigValue(), timeMs, null,
                    data.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the beacons heard since the last call (mean RSSI, count) as telemetry events. */
    public static void nd_guide_write_and_reset_tracking_data(SWIGTYPE_p_nd_guide_ctx ctx) {
        Guide g = ctx.state;
        long now = System.currentTimeMillis();
        synchronized (g) {
            if (g.telemetryPath != null) {
                for (Map.Entry<String, int[]> entry : g.tracked.entrySet()) {
                    boolean known = g.beacons.containsKey(entry.getKey());
                    sp_telemetry_event_type type = known ? sp_telemetry_event_type.sp_telemetry_event_type_known_beacon
                            : sp_telemetry_event_type.sp_telemetry_event_type_unknown_beacon;
                    try {
                        JSONObject data = new JSONObject()
                                .put("type", known ? "known_beacon" : "unknown_beacon")
                                .put("timestamp", now)
                                .put("beacon", entry.getKey())
                                .put("rssi", entry.getValue()[0] / entry.getValue()[1])
                                .put("count", entry.getValue()[1]);
                        NativeTelemetry.add(g.telemetryPath, type.swigValue(), now, entry.getKey(), data.toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            g.tracked.clear();
        }
    }
}
