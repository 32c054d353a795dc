package com.fenrelio.sdk.telemetry;

import com.fenrelio.sdk.common.internal.NativeLogger;
import com.fenrelio.sdk.internal.jni.NativeTelemetry;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_sp_telemetry_ctx;
import com.fenrelio.sdk.internal.jni.sp_telemetry_event_type;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads buffered telemetry events from a native store and builds the JSON upload payload, applying
 * the server's beacon filters.
 */
class TelemetryStore {

    private final NativeLogger logger = new NativeLogger();
    private SWIGTYPE_p_sp_telemetry_ctx telemetryCtx;

    /**
     * Allocates the native context and opens telemetry.db in the file cache; the current time and
     * logger are passed to the native init.
     */
    TelemetryStore() {
        telemetryCtx = NativeTelemetry.sp_telemetry_alloc();
        NativeTelemetry.sp_telemetry_init(telemetryCtx, FileServices.getFileCache()
                .getFileByName("telemetry.db")
                .getAbsolutePath(), System.currentTimeMillis(), logger.get());
    }

    /**
     * Both beacon types are always counted here, so this can return true even when the server
     * later disables them and the payload comes out empty.
     */
    boolean hasPendingEvents() {

        final long timestamp = System.currentTimeMillis();
        final boolean useKnownBeacon = true;
        final boolean useUnknownBeacon = true;

        int numEvents = 0;
        sp_telemetry_event_type[] eventTypes = eventTypes(useKnownBeacon, useUnknownBeacon);
        for (sp_telemetry_event_type eventType : eventTypes) {
            // The start result is ignored here; only iter_next results of 0 are counted as events.
            NativeTelemetry.sp_telemetry_iter_start(telemetryCtx, eventType, timestamp);
            int result = 0;
            do {
                result = NativeTelemetry.sp_telemetry_iter_next(telemetryCtx);
                if (result == 0) numEvents++;
            } while (result == 0);
        }

        return numEvents > 0;
    }

    /**
     * Server-supplied filter for one beacon event type. The beacon list is stored as given.
     */
    static class FilterConfig {

        private final String type;
        private final List<String> beacons;
        private final boolean enabled;
        private final boolean useFilter;

        FilterConfig(String type, List<String> beacons, boolean enabled, boolean useFilter) {
            this.type = type;
            this.beacons = beacons;
            this.enabled = enabled;
            this.useFilter = useFilter;
        }

        @Override
        public String toString() {
            return Utils.toString(this,
                    "type=" + type,
                    "beacons=" + beacons,
                    "enabled=" + enabled,
                    "useFilter=" + useFilter);
        }
    }

    /**
     * Events without data are skipped, and events of types without a unique key are never
     * filtered. A payload that is empty or fails to parse yields an empty array.
     */
    JSONArray buildPayload(long timestamp, FilterConfig knownBeaconConfig, FilterConfig unknownBeaconConfig) {

        boolean useKnownBeacon = knownBeaconConfig.enabled;
        boolean useUnknownBeacon = unknownBeaconConfig.enabled;

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[");

        sp_telemetry_event_type[] eventTypes = eventTypes(useKnownBeacon, useUnknownBeacon);
        for (sp_telemetry_event_type eventType : eventTypes) {

            int result = NativeTelemetry.sp_telemetry_iter_start(telemetryCtx, eventType, timestamp);

            while (result == 0) {

                result = NativeTelemetry.sp_telemetry_iter_next(telemetryCtx);
                if (result == 0) {

                    String uuid = null;
                    // Only event types that use a unique key have a beacon id to filter on; uuid
                    // stays null otherwise.
                    if (NativeTelemetry.sp_telemetry_uses_unique_key(eventType) == 1) {
                        uuid = NativeTelemetry.sp_telemetry_iter_get_unique_key(telemetryCtx);
                    }

                    String data = NativeTelemetry.sp_telemetry_iter_get_data(telemetryCtx);

                    // known beacons are kept only when listed, unknown beacons are dropped when listed
                    boolean ignoreBeacon = false;
                    if (uuid != null) {
                        // The event types are SWIG constants, not a Java enum, so they are compared
                        // by identity.
                        if (eventType == sp_telemetry_event_type.sp_telemetry_event_type_known_beacon) {
                                ignoreBeacon = !knownBeaconConfig.useFilter || !knownBeaconConfig.beacons.contains(uuid);
                        } else if (eventType == sp_telemetry_event_type.sp_telemetry_event_type_unknown_beacon) {
                                ignoreBeacon = unknownBeaconConfig.useFilter && unknownBeaconConfig.beacons.contains(uuid);
                        }
                    }

                    if (data != null && !ignoreBeacon) {
                        stringBuffer.append(data);
                        stringBuffer.append(",");
                    }
                }
            }

            NativeTelemetry.sp_telemetry_iter_end(telemetryCtx);
        }

        // Drops the trailing comma, e.g. "[a,b," becomes "[a,b]". If nothing was appended, this
        // removes the opening bracket, parsing fails and the catch returns an empty array.
        stringBuffer.delete(stringBuffer.length() - 1, stringBuffer.length());
        stringBuffer.append("]");

        JSONArray result;
        try {
            result = new JSONArray(stringBuffer.toString());
            if (result.length() <= 0) result = new JSONArray();
        } catch (JSONException e) {
            result = new JSONArray();
        }

        return result;
    }

    /**
     * Location and etlm events are always included; beacon types only when enabled.
     */
    private static sp_telemetry_event_type[] eventTypes(boolean useKnownBeacon, boolean useUnknownBeacon) {

        List<sp_telemetry_event_type> eventTypeList = new ArrayList<>();
        eventTypeList.add(sp_telemetry_event_type.sp_telemetry_event_type_userlocation);
        eventTypeList.add(sp_telemetry_event_type.sp_telemetry_event_type_etlm);
        if (useKnownBeacon) eventTypeList.add(sp_telemetry_event_type.sp_telemetry_event_type_known_beacon);
        if (useUnknownBeacon) eventTypeList.add(sp_telemetry_event_type.sp_telemetry_event_type_unknown_beacon);
        return eventTypeList.toArray(new sp_telemetry_event_type[] {});
    }

    /**
     * Takes the same timestamp that was given to buildPayload, so both calls refer to one moment.
     */
    void removeData(long timestamp) {
        NativeTelemetry.sp_telemetry_remove_data(telemetryCtx, timestamp);
    }

}
