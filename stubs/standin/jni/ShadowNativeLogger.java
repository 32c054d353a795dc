package standin.jni;

import com.fenrelio.sdk.internal.jni.NativeCommon;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (libfenrelio-jni): the native half of the SDK's NativeLogger.
 * Attaches the logger's listener to its log handle in the NativeCommon stand-in, which hands it
 * the stand-in engines' log lines. Registered in src/test/resources/robolectric.properties.
 */
@Implements(className = "com.fenrelio.sdk.common.internal.NativeLogger", isInAndroidSdk = false)
public class ShadowNativeLogger {

    @Implementation
    protected void setListener(long logger, @ClassName("com.fenrelio.sdk.common.internal.LoggingListener") Object listener) {
        NativeCommon.setListener(logger, listener);
    }
}
