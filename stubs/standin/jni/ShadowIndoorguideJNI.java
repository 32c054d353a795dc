package standin.jni;

import com.fenrelio.sdk.internal.jni.indoorguideJNI;
import com.fenrelio.sdk.internal.jni.nd_guide_tracking_config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (libfenrelio-jni): the raw natives behind nd_guide_tracking_config
 * (a struct of ten int fields, allocated, read, written and freed by address). The guide's other
 * raw natives are not called: the SDK goes through the indoorguide stand-in. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(value = indoorguideJNI.class, isInAndroidSdk = false)
public class ShadowIndoorguideJNI {
    private static final AtomicLong nextAddress = new AtomicLong(1);
    private static final Map<Long, int[]> configs = new ConcurrentHashMap<>();
    private static final int TLM = 0, IBEACON = 1, GPS = 2, BLUETOOTH = 3, UNKNOWN = 4, EID = 5, UID = 6, URL = 7, ETLM = 8, INTERVAL = 9;

    @Implementation
    protected static long new_nd_guide_tracking_config() {
        long address = nextAddress.getAndIncrement();
        configs.put(address, new int[10]);
        return address;
    }

    @Implementation
    protected static void delete_nd_guide_tracking_config(long address) { configs.remove(address); }

    private static void set(long address, int field, int value) {
        int[] fields = configs.get(address);
        if (fields != null) {
            fields[field] = value;
        }
    }

    private static int get(long address, int field) {
        int[] fields = configs.get(address);
        return fields == null ? 0 : fields[field];
    }

    @Implementation
    protected static void nd_guide_tracking_config_tlm_set(long a, nd_guide_tracking_config c, int v) { set(a, TLM, v); }

    @Implementation
    protected static int nd_guide_tracking_config_tlm_get(long a, nd_guide_tracking_config c) { return get(a, TLM); }

    @Implementation
    protected static void nd_guide_tracking_config_ibeacon_set(long a, nd_guide_tracking_config c, int v) { set(a, IBEACON, v); }

    @Implementation
    protected static int nd_guide_tracking_config_ibeacon_get(long a, nd_guide_tracking_config c) { return get(a, IBEACON); }

    @Implementation
    protected static void nd_guide_tracking_config_gps_location_set(long a, nd_guide_tracking_config c, int v) { set(a, GPS, v); }

    @Implementation
    protected static int nd_guide_tracking_config_gps_location_get(long a, nd_guide_tracking_config c) { return get(a, GPS); }

    @Implementation
    protected static void nd_guide_tracking_config_bluetooth_location_set(long a, nd_guide_tracking_config c, int v) { set(a, BLUETOOTH, v); }

    @Implementation
    protected static int nd_guide_tracking_config_bluetooth_location_get(long a, nd_guide_tracking_config c) { return get(a, BLUETOOTH); }

    @Implementation
    protected static void nd_guide_tracking_config_collect_unknown_data_set(long a, nd_guide_tracking_config c, int v) { set(a, UNKNOWN, v); }

    @Implementation
    protected static int nd_guide_tracking_config_collect_unknown_data_get(long a, nd_guide_tracking_config c) { return get(a, UNKNOWN); }

    @Implementation
    protected static void nd_guide_tracking_config_eid_set(long a, nd_guide_tracking_config c, int v) { set(a, EID, v); }

    @Implementation
    protected static int nd_guide_tracking_config_eid_get(long a, nd_guide_tracking_config c) { return get(a, EID); }

    @Implementation
    protected static void nd_guide_tracking_config_uid_set(long a, nd_guide_tracking_config c, int v) { set(a, UID, v); }

    @Implementation
    protected static int nd_guide_tracking_config_uid_get(long a, nd_guide_tracking_config c) { return get(a, UID); }

    @Implementation
    protected static void nd_guide_tracking_config_url_set(long a, nd_guide_tracking_config c, int v) { set(a, URL, v); }

    @Implementation
    protected static int nd_guide_tracking_config_url_get(long a, nd_guide_tracking_config c) { return get(a, URL); }

    @Implementation
    protected static void nd_guide_tracking_config_etlm_set(long a, nd_guide_tracking_config c, int v) { set(a, ETLM, v); }

    @Implementation
    protected static int nd_guide_tracking_config_etlm_get(long a, nd_guide_tracking_config c) { return get(a, ETLM); }

    @Implementation
    protected static void nd_guide_tracking_config_location_interval_s_set(long a, nd_guide_tracking_config c, int v) { set(a, INTERVAL, v); }

    @Implementation
    protected static int nd_guide_tracking_config_location_interval_s_get(long a, nd_guide_tracking_config c) { return get(a, INTERVAL); }
}
