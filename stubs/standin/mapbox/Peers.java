package standin.mapbox;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Mapbox's native renderer (libmapbox-gl): the peer addresses it hands to Java
 * layers and sources (their nativePtr field), and the lookup from an address back to the object.
 */
final class Peers {
    private static final AtomicLong next = new AtomicLong(1);
    private static final Map<Long, WeakReference<Object>> peers = new ConcurrentHashMap<>();

    private Peers() {
    }

    static void attach(Object peer, Class<?> declaring) {
        long address = next.getAndIncrement();
        try {
            Field field = declaring.getDeclaredField("nativePtr");
            field.setAccessible(true);
            field.setLong(peer, address);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        peers.put(address, new WeakReference<>(peer));
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long address) {
        WeakReference<Object> ref = peers.get(address);
        return ref == null ? null : (T) ref.get();
    }
}
