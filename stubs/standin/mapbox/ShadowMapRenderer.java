package standin.mapbox;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.maps.renderer.MapRenderer;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Mapbox's native renderer (libmapbox-gl, mapbox-android-sdk 9.2.0): the native half of
 * MapRenderer. There is no GL surface under Robolectric, so once the renderer is made its surface
 * counts as created: onSurfaceCreated runs on the next main-loop turn, which lets MapView set up
 * its MapboxMap as on a device. Drawing does nothing. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(value = MapRenderer.class, isInAndroidSdk = false)
public class ShadowMapRenderer {

    @Implementation
    protected void nativeInitialize(MapRenderer self, float pixelRatio, String localIdeographFontFamily) {
        new Handler(Looper.getMainLooper()).post(() -> surfaceCreated(self));
    }

    private static void surfaceCreated(MapRenderer renderer) {
        for (Class<?> type = renderer.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals("onSurfaceCreated") && method.getParameterCount() == 2) {
                    try {
                        method.setAccessible(true);
                        method.invoke(renderer, null, null);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
    }
}
