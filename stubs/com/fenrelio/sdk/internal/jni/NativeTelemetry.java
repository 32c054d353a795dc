package com.fenrelio.sdk.internal.jni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native engine (libfenrelio-jni): its telemetry store. The guide (indoorguide)
 * writes events (type, time, beacon id for beacon events, JSON data) to the store of its telemetry
 * path; this reads them back by type up to a time and removes them. Kept per path for the process.
 */
public class NativeTelemetry {
    private static final Map<String, Store> stores = new ConcurrentHashMap<>();

    static final class Event {
        final int type;
        final long timestamp;
        final String uniqueKey;
        final String data;

        Event(int type, long timestamp, String uniqueKey, String data) {
            this.type = type;
            this.timestamp = timestamp;
            this.uniqueKey = uniqueKey;
            this.data = data;
        }
    }

    static final class Store {
        final List<Event> events = new ArrayList<>();
    }

    /** A reader's handle: the store of its path and its iteration. */
    static final class Context {
        Store store;
        List<Event> iterated = new ArrayList<>();
        Event current;
    }

    /** The store of a telemetry path, shared by the guide and the telemetry reader. */
    static Store store(String path) { return stores.computeIfAbsent(path, p -> new Store()); }

    static void add(String path, int type, long timestamp, String uniqueKey, String data) {
        Store store = store(path);
        synchronized (store) {
            store.events.add(new Event(type, timestamp, uniqueKey, data));
        }
    }

    public static SWIGTYPE_p_sp_telemetry_ctx sp_telemetry_alloc() { return new SWIGTYPE_p_sp_telemetry_ctx(new Context()); }

    public static int sp_telemetry_init(SWIGTYPE_p_sp_telemetry_ctx ctx, String path, long nowMs, SWIGTYPE_p_sp_log log) {
        ctx.state.store = store(path);
        return 0;
    }

    /** Iterates the events of a type at or before timestampMs. */
    public static int sp_telemetry_iter_start(SWIGTYPE_p_sp_telemetry_ctx ctx, sp_telemetry_event_type type, long timestampMs) {
        Context c = ctx.state;
        if (c.store == null) {
            return NativeCommonConstants.SP_ERR_GENERIC;
        }
        List<Event> selected = new ArrayList<>();
        synchronized (c.store) {
            for (Event event : c.store.events) {
                if (event.type == type.swigValue() && event.timestamp <= timestampMs) {
                    selected.add(event);
                }
            }
        }
        c.iterated = selected;
        c.current = null;
        return 0;
    }

    public static int sp_telemetry_iter_next(SWIGTYPE_p_sp_telemetry_ctx ctx) {
        Context c = ctx.state;
        if (c.iterated.isEmpty()) {
            c.current = null;
            return NativeCommonConstants.SP_ERR_NOT_FOUND;
        }
        c.current = c.iterated.remove(0);
        return 0;
    }

    public static String sp_telemetry_iter_get_unique_key(SWIGTYPE_p_sp_telemetry_ctx ctx) {
        Event event = ctx.state.current;
        return event == null ? null : event.uniqueKey;
    }

    public static String sp_telemetry_iter_get_data(SWIGTYPE_p_sp_telemetry_ctx ctx) {
        Event event = ctx.state.current;
        return event == null ? null : event.data;
    }

    public static void sp_telemetry_iter_end(SWIGTYPE_p_sp_telemetry_ctx ctx) {
        ctx.state.iterated = new ArrayList<>();
        ctx.state.current = null;
    }

    /** 1 for the beacon event types, whose events carry the beacon id as key. */
    public static int sp_telemetry_uses_unique_key(sp_telemetry_event_type type) {
        return type == sp_telemetry_event_type.sp_telemetry_event_type_known_beacon
                || type == sp_telemetry_event_type.sp_telemetry_event_type_unknown_beacon ? 1 : 0;
    }

    /** Removes the events at or before timestampMs. */
    public static int sp_telemetry_remove_data(SWIGTYPE_p_sp_telemetry_ctx ctx, long timestampMs) {
        Store store = ctx.state.store;
        if (store == null) {
            return NativeCommonConstants.SP_ERR_GENERIC;
        }
        synchronized (store) {
            store.events.removeIf(e -> e.timestamp <= timestampMs);
        }
        return 0;
    }
}
