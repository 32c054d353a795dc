package standin.mapbox;

import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer;
import com.mapbox.mapboxsdk.style.layers.HillshadeLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Mapbox's native renderer (libmapbox-gl, mapbox-android-sdk 9.2.0): the native peer
 * of a style layer. It keeps what the Java side gives it: id, source, source layer, layout and
 * paint properties, filter and zoom range; a layer gets its peer address here, by which
 * NativeMapView adds and removes it. Registered in src/test/resources/robolectric.properties,
 * with one nested shadow per layer type for its constructor's native half.
 */
@Implements(value = Layer.class, isInAndroidSdk = false)
public class ShadowLayer {
    @RealObject
    protected Layer realLayer;

    String id;
    String sourceId;
    String sourceLayer;
    String type;
    final Map<String, Object> layout = new LinkedHashMap<>();
    final Map<String, Object> paint = new LinkedHashMap<>();
    JsonElement filter;
    float minZoom = 0;
    float maxZoom = 24;

    void init(String type, String id, String sourceId) {
        this.type = type;
        this.id = id;
        this.sourceId = sourceId;
        Peers.attach(realLayer, Layer.class);
    }

    @Implementation
    protected String nativeGetId() { return id; }

    @Implementation
    protected Object nativeGetVisibility() {
        Object visibility = layout.get("visibility");
        return visibility == null ? "visible" : visibility;
    }

    @Implementation
    protected void nativeSetLayoutProperty(String name, Object value) { layout.put(name, value); }

    @Implementation
    protected void nativeSetPaintProperty(String name, Object value) { paint.put(name, value); }

    @Implementation
    protected void nativeSetFilter(Object[] filter) { this.filter = filter == null ? null : Json.toJson(filter); }

    @Implementation
    protected JsonElement nativeGetFilter() { return filter == null ? null : Filters.normalize(filter); }

    @Implementation
    protected void nativeSetSourceLayer(String sourceLayer) { this.sourceLayer = sourceLayer; }

    @Implementation
    protected String nativeGetSourceLayer() { return sourceLayer; }

    @Implementation
    protected String nativeGetSourceId() { return sourceId; }

    @Implementation
    protected float nativeGetMinZoom() { return minZoom; }

    @Implementation
    protected float nativeGetMaxZoom() { return maxZoom; }

    @Implementation
    protected void nativeSetMinZoom(float zoom) { minZoom = zoom; }

    @Implementation
    protected void nativeSetMaxZoom(float zoom) { maxZoom = zoom; }

    boolean visible() { return !"none".equals(nativeGetVisibility()); }

    @Implements(value = SymbolLayer.class, isInAndroidSdk = false)
    public static class Symbol extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init("symbol", layerId, sourceId);
        }
    }

    @Implements(value = LineLayer.class, isInAndroidSdk = false)
    public static class Line extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init("line", layerId, sourceId);
        }
    }

    @Implements(value = FillLayer.class, isInAndroidSdk = false)
    public static class Fill extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init("fill", layerId, sourceId);
        }
    }

    @Implements(value = FillExtrusionLayer.class, isInAndroidSdk = false)
    public static class FillExtrusion extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init("fill-extrusion", layerId, sourceId);
        }
    }

    @Implements(value = CircleLayer.class, isInAndroidSdk = false)
    public static class Circle extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init("circle", layerId, sourceId);
        }
    }

    @Implements(value = RasterLayer.class, isInAndroidSdk = false)
    public static class Raster extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init("raster", layerId, sourceId);
        }
    }

    @Implements(value = HeatmapLayer.class, isInAndroidSdk = false)
    public static class Heatmap extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init("heatmap", layerId, sourceId);
        }
    }

    @Implements(value = HillshadeLayer.class, isInAndroidSdk = false)
    public static class Hillshade extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            init("hillshade", layerId, sourceId);
        }
    }

    @Implements(value = BackgroundLayer.class, isInAndroidSdk = false)
    public static class Background extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId) {
            init("background", layerId, null);
        }
    }
}
