/*
 * Allocates a native log object and registers a Java listener on its raw pointer, so native log
 * calls reach that listener. The listener forwards messages to Monitor only while native logging
 * is enabled in the SDK's developer options. get() exposes the native object to other native
 * managers, and delete() frees it.
 */
package com.fenrelio.sdk.common.internal;

import com.fenrelio.sdk.common.DeveloperOptions;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.SdkNotStartedRuntimeException;
import com.fenrelio.sdk.internal.jni.NativeCommon;
import com.fenrelio.sdk.internal.jni.SWIGTYPE_p_sp_log;
import com.fenrelio.sdk.utils.internal.Monitor;

/**
 * Native logger helper.
 *
 */
@SuppressWarnings("JniMissingFunction")
public class NativeLogger {
    private final SWIGTYPE_p_sp_log log;

    /**
     * Create a new native logger.
     */
    public NativeLogger() {
        this(getAndroidLogger());
    }

    private static LoggingListener getAndroidLogger() {
        return (level, filename, message) -> {
            // Keeps only the part after the last slash, so "src/x/route.c" becomes "route.c"; with
            // no slash lastIndexOf gives -1 and the whole name is kept.
            String logMessage = message + " (" +filename.substring(filename.lastIndexOf('/') + 1) + " )";

            boolean shouldLog = false;

            // Before the SDK is started the exception leaves shouldLog false, so the message is
            // dropped.
            try {
                int options = SdkConfig.getDefault().getDeveloperOptions();
                shouldLog = DeveloperOptions.isNativeLoggingEnabled(options);
            } catch (SdkNotStartedRuntimeException e) { }

            if (shouldLog) {
                // Levels 2 to 5 are logged under the same tag; any other level is dropped.
                switch (level) {
                    case 2:
                        Monitor.add("[   C   ]", logMessage);
                        break;
                    case 3:
                        Monitor.add("[   C   ]", logMessage);
                        break;
                    case 4:
                        Monitor.add("[   C   ]", logMessage);
                        break;
                    case 5:
                        Monitor.add("[   C   ]", logMessage);
                        break;
                }
            }
        };
    }

    /**
     * Release this native logger.
     */
    public synchronized void delete() {
        NativeCommon.sp_log_free(log);
    }

    /**
     * Get the underlying native logger.
     *
     * @return native logger
     */
    public SWIGTYPE_p_sp_log get() {
        return log;
    }

    private NativeLogger(LoggingListener listener) {
        log = NativeCommon.sp_log_alloc();

        // The pointer is read from the freshly allocated object and handed, with the listener, to
        // native code.
        long pointer = NativeCommon.sp_log_get_pointer(log);
        setListener(pointer, listener);
    }

    protected native void setListener(long logger, LoggingListener listener);
}
