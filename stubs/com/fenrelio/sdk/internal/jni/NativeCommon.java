package com.fenrelio.sdk.internal.jni;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine (libfenrelio-jni): its log handles. A handle's pointer is a
 * number; the listener NativeLogger attaches to it (through the NativeLogger shadow, see
 * standin.robolectric.ShadowNativeLogger) receives the stand-in engines' log lines.
 */
public class NativeCommon {
    private static final AtomicLong nextPointer = new AtomicLong(1);
    private static final Map<Long, Object> listeners = new ConcurrentHashMap<>();

    public static SWIGTYPE_p_sp_log sp_log_alloc() { return new SWIGTYPE_p_sp_log(nextPointer.getAndIncrement()); }

    public static void sp_log_free(SWIGTYPE_p_sp_log log) {
        if (log != null) {
            listeners.remove(log.state);
        }
    }

    public static long sp_log_get_pointer(SWIGTYPE_p_sp_log log) { return log.state; }

    /** Attaches the listener (a com.fenrelio.sdk.common.internal.LoggingListener) to a pointer. */
    public static void setListener(long pointer, Object listener) {
        if (listener == null) {
            listeners.remove(pointer);
        } else {
            listeners.put(pointer, listener);
        }
    }

    /** Writes one record to the listener of the handle, as the engine's C code would. */
    static void log(SWIGTYPE_p_sp_log log, int level, String filename, String message) {
        Object listener = log == null ? null : listeners.get(log.state);
        if (listener == null) {
            return;
        }
        try {
            for (Class<?> type : listener.getClass().getInterfaces()) {
                Method method = type.getDeclaredMethod("log", int.class, String.class, String.class);
                method.setAccessible(true);
                method.invoke(listener, level, filename, message);
                return;
            }
        } catch (ReflectiveOperationException ignored) {
            // a listener of another shape gets no records
        }
    }
}
