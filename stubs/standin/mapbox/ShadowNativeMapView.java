package standin.mapbox;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.ProjectedMeters;
import com.mapbox.mapboxsdk.maps.Image;
import com.mapbox.mapboxsdk.maps.renderer.MapRenderer;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer;
import com.mapbox.mapboxsdk.style.layers.HillshadeLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Mapbox's native renderer (libmapbox-gl, mapbox-android-sdk 9.2.0): the native half
 * of NativeMapView, so that MapView, MapboxMap, Style and the layers and sources run under
 * Robolectric. Nothing is drawn. It keeps the state it is given and works on it:
 * <ul>
 * <li>the camera (centre, zoom, bearing, pitch, padding, limits) with a Web-Mercator projection
 * (512-pixel tiles, logical pixels, view size from resizeView) for screen/map conversions,
 * camera-for-bounds and metres per pixel; camera changes are announced as the renderer does
 * (will/is/did change, at once for jumps, on the next main-loop turn for animations);</li>
 * <li>the style: a style URL (http, file or asset) is fetched on a worker thread, a style JSON is
 * taken as given, and so is the GeoJSON data its sources name; its sources and layers become Java
 * Source and Layer objects; then the loading
 * callbacks run on the main thread (will start loading, style loaded, map loaded, frame and map
 * rendered, idle), or did-fail with the error;</li>
 * <li>sources, layers (in order, with before/above/at), images, the legacy annotations (markers,
 * polylines, polygons, icons) and rendered-feature queries: the features of GeoJSON sources whose
 * geometry is at the point or box on screen, for the visible layers asked, matching the layer's and
 * the query's filter.</li>
 * </ul>
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(className = ShadowNativeMapView.NATIVE_MAP_VIEW, isInAndroidSdk = false)
public class ShadowNativeMapView {
    static final String NATIVE_MAP_VIEW = "com.mapbox.mapboxsdk.maps.NativeMapView";
    static final double TILE_SIZE = 512;
    static final double EARTH_RADIUS_M = 6378137;

    @RealObject
    private Object real;

    private final Handler main = new Handler(Looper.getMainLooper());
    private float pixelRatio = 1;
    private int width;
    private int height;
    private boolean destroyed;

    private double lat;
    private double lon;
    private double zoom;
    private double bearing;
    private double pitch;
    private double[] padding = new double[4];
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private double minPitch = 0;
    private double maxPitch = 60;
    private LatLngBounds bounds;

    private String styleUrl = "";
    private String styleJson = "";
    private int styleGeneration;
    private boolean loaded;
    private boolean debug;
    private boolean prefetchTiles = true;
    private int prefetchZoomDelta = 4;
    private TransitionOptions transitionOptions = new TransitionOptions(300, 0, true);

    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Object> images = new LinkedHashMap<>();

    private long nextAnnotation = 1;
    private final Map<Long, List<LatLng>> annotations = new LinkedHashMap<>();
    private final Map<Long, Boolean> pointAnnotations = new LinkedHashMap<>();
    private final Map<String, Object[]> annotationIcons = new LinkedHashMap<>();

    // -- life cycle --

    @Implementation
    protected void nativeInitialize(@ClassName(NATIVE_MAP_VIEW) Object nativeMap, FileSource fileSource, MapRenderer mapRenderer, float pixelRatio,
            boolean crossSourceCollisions) {
        this.pixelRatio = pixelRatio;
    }

    @Implementation
    protected void nativeDestroy() { destroyed = true; }

    @Implementation
    protected void nativeResizeView(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private void callback(String name, Object... args) {
        if (destroyed) {
            return;
        }
        for (Method method : real.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(real, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }

    // -- style --

    @Implementation
    protected void nativeSetStyleUrl(String url) {
        styleUrl = url;
        loadStyle(() -> url.startsWith("asset://") ? asset(url.substring("asset://".length())) : Fetch.text(url));
    }

    /**
     * Reads the style and the GeoJSON data its sources name on a worker thread, then takes the
     * style on the main thread, so the sources hold their features once the style has loaded.
     */
    private void loadStyle(java.util.concurrent.Callable<String> document) {
        int generation = startStyle();
        Thread worker = new Thread(() -> {
            String json;
            Map<String, String> data = new java.util.HashMap<>();
            try {
                json = document.call();
                for (String url : dataUrls(json)) {
                    try {
                        data.put(url, Fetch.text(url));
                    } catch (Exception unreachable) {
                        // the source stays empty, as the renderer leaves it
                    }
                }
            } catch (Exception e) {
                main.post(() -> {
                    if (generation == styleGeneration) {
                        callback("onDidFailLoadingMap", String.valueOf(e.getMessage()));
                    }
                });
                return;
            }
            main.post(() -> finishStyle(generation, json, data));
        }, "standin-style-load");
        worker.setDaemon(true);
        worker.start();
    }

    private static String asset(String path) throws java.io.IOException {
        try (InputStream in = Mapbox.getApplicationContext().getAssets().open(path)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The URLs of the GeoJSON data the style's sources name. */
    private static List<String> dataUrls(String json) {
        List<String> urls = new ArrayList<>();
        JsonObject style;
        try {
            style = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException invalid) {
            return urls;
        }
        if (style.has("sources")) {
            for (Map.Entry<String, JsonElement> entry : style.getAsJsonObject("sources").entrySet()) {
                JsonElement source = entry.getValue();
                JsonElement url = source.isJsonObject() ? source.getAsJsonObject().get("data") : null;
                if (url != null && url.isJsonPrimitive()) {
                    urls.add(url.getAsString());
                }
            }
        }
        return urls;
    }

    @Implementation
    protected String nativeGetStyleUrl() { return styleUrl; }

    /** A style JSON whose sources name no data to fetch is taken on the next main-loop turn. */
    @Implementation
    protected void nativeSetStyleJson(String json) {
        styleUrl = "";
        if (!dataUrls(json).isEmpty()) {
            loadStyle(() -> json);
        } else {
            int generation = startStyle();
            main.post(() -> finishStyle(generation, json, new java.util.HashMap<>()));
        }
    }

    @Implementation
    protected String nativeGetStyleJson() { return styleJson; }

    private int startStyle() {
        loaded = false;
        layers.clear();
        sources.clear();
        images.clear();
        callback("onWillStartLoadingMap");
        return ++styleGeneration;
    }

    private void finishStyle(int generation, String json, Map<String, String> data) {
        if (generation != styleGeneration || destroyed) {
            return;
        }
        try {
            applyStyle(json, data);
        } catch (RuntimeException e) {
            callback("onDidFailLoadingMap", "invalid style: " + e.getMessage());
            return;
        }
        loaded = true;
        callback("onDidFinishLoadingStyle");
        callback("onDidFinishLoadingMap");
        callback("onWillStartRenderingMap");
        callback("onWillStartRenderingFrame");
        callback("onDidFinishRenderingFrame", true);
        callback("onDidFinishRenderingMap", true);
        callback("onDidBecomeIdle");
    }

    /** Takes a style document: its camera, sources and layers. */
    private void applyStyle(String json, Map<String, String> data) {
        JsonObject style = JsonParser.parseString(json).getAsJsonObject();
        styleJson = json;
        if (style.has("center") && style.get("center").isJsonArray()) {
            lon = style.getAsJsonArray("center").get(0).getAsDouble();
            lat = style.getAsJsonArray("center").get(1).getAsDouble();
        }
        if (style.has("zoom")) {
            zoom = clampZoom(style.get("zoom").getAsDouble());
        }
        if (style.has("bearing")) {
            bearing = style.get("bearing").getAsDouble();
        }
        if (style.has("pitch")) {
            pitch = style.get("pitch").getAsDouble();
        }
        if (style.has("sources")) {
            for (Map.Entry<String, JsonElement> entry : style.getAsJsonObject("sources").entrySet()) {
                Source source = sourceFrom(entry.getKey(), entry.getValue().getAsJsonObject(), data);
                if (source != null) {
                    sources.put(entry.getKey(), source);
                }
            }
        }
        if (style.has("layers")) {
            for (JsonElement element : style.getAsJsonArray("layers")) {
                Layer layer = layerFrom(element.getAsJsonObject());
                if (layer != null) {
                    layers.add(layer);
                }
            }
        }
    }

    private static String[] tiles(JsonObject spec) {
        List<String> list = new ArrayList<>();
        for (JsonElement tile : spec.getAsJsonArray("tiles")) {
            list.add(tile.getAsString());
        }
        return list.toArray(new String[0]);
    }

    private static Source sourceFrom(String id, JsonObject spec, Map<String, String> fetched) {
        String type = spec.has("type") ? spec.get("type").getAsString() : "";
        switch (type) {
            case "geojson": {
                GeoJsonSource source = new GeoJsonSource(id);
                ShadowSource shadow = Shadow.extract(source);
                JsonElement data = spec.get("data");
                if (data != null && data.isJsonPrimitive() && fetched.containsKey(data.getAsString())) {
                    shadow.url = data.getAsString();
                    shadow.setGeoJson(fetched.get(data.getAsString()));
                } else if (data != null && data.isJsonPrimitive()) {
                    shadow.fetch(data.getAsString());
                } else if (data != null && data.isJsonObject()) {
                    shadow.setGeoJson(data.toString());
                }
                return source;
            }
            case "vector":
                return spec.has("url") ? new VectorSource(id, spec.get("url").getAsString())
                        : new VectorSource(id, new TileSet("2.1.0", spec.has("tiles") ? tiles(spec) : new String[0]));
            case "raster":
                return spec.has("url") ? new RasterSource(id, spec.get("url").getAsString())
                        : new RasterSource(id, new TileSet("2.1.0", spec.has("tiles") ? tiles(spec) : new String[0]));
            default:
                return null;
        }
    }

    private static Layer layerFrom(JsonObject spec) {
        String id = spec.get("id").getAsString();
        String source = spec.has("source") ? spec.get("source").getAsString() : null;
        String type = spec.has("type") ? spec.get("type").getAsString() : "";
        Layer layer;
        switch (type) {
            case "fill": layer = new FillLayer(id, source); break;
            case "line": layer = new LineLayer(id, source); break;
            case "symbol": layer = new SymbolLayer(id, source); break;
            case "circle": layer = new CircleLayer(id, source); break;
            case "fill-extrusion": layer = new FillExtrusionLayer(id, source); break;
            case "raster": layer = new RasterLayer(id, source); break;
            case "heatmap": layer = new HeatmapLayer(id, source); break;
            case "hillshade": layer = new HillshadeLayer(id, source); break;
            case "background": layer = new BackgroundLayer(id); break;
            default: return null;
        }
        ShadowLayer shadow = Shadow.extract(layer);
        if (spec.has("layout")) {
            for (Map.Entry<String, JsonElement> e : spec.getAsJsonObject("layout").entrySet()) {
                shadow.layout.put(e.getKey(), plain(e.getValue()));
            }
        }
        if (spec.has("paint")) {
            for (Map.Entry<String, JsonElement> e : spec.getAsJsonObject("paint").entrySet()) {
                shadow.paint.put(e.getKey(), plain(e.getValue()));
            }
        }
        if (spec.has("filter")) {
            shadow.filter = spec.get("filter");
        }
        if (spec.has("source-layer")) {
            shadow.sourceLayer = spec.get("source-layer").getAsString();
        }
        if (spec.has("minzoom")) {
            shadow.minZoom = spec.get("minzoom").getAsFloat();
        }
        if (spec.has("maxzoom")) {
            shadow.maxZoom = spec.get("maxzoom").getAsFloat();
        }
        return layer;
    }

    private static Object plain(JsonElement value) {
        if (value.isJsonPrimitive()) {
            if (value.getAsJsonPrimitive().isBoolean()) {
                return value.getAsBoolean();
            }
            if (value.getAsJsonPrimitive().isNumber()) {
                return value.getAsDouble();
            }
            return value.getAsString();
        }
        return value;
    }

    @Implementation
    protected boolean nativeIsFullyLoaded() { return loaded; }

    // -- layers, sources, images --

    private int indexOf(String layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(layerId)) {
                return i;
            }
        }
        return -1;
    }

    @Implementation
    protected Layer[] nativeGetLayers() { return layers.toArray(new Layer[0]); }

    @Implementation
    protected Layer nativeGetLayer(String layerId) {
        int i = indexOf(layerId);
        return i < 0 ? null : layers.get(i);
    }

    private Layer newLayer(long layerPtr) {
        Layer layer = Peers.get(layerPtr);
        if (layer == null) {
            throw new CannotAddLayerException("Layer is not known to the renderer");
        }
        if (indexOf(layer.getId()) >= 0) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        return layer;
    }

    @Implementation
    protected void nativeAddLayer(long layerPtr, String before) {
        Layer layer = newLayer(layerPtr);
        int i = before == null ? -1 : indexOf(before);
        if (before != null && i < 0) {
            throw new CannotAddLayerException("Layer " + before + " does not exist");
        }
        layers.add(i < 0 ? layers.size() : i, layer);
    }

    @Implementation
    protected void nativeAddLayerAbove(long layerPtr, String above) {
        Layer layer = newLayer(layerPtr);
        int i = indexOf(above);
        if (i < 0) {
            throw new CannotAddLayerException("Layer " + above + " does not exist");
        }
        layers.add(i + 1, layer);
    }

    @Implementation
    protected void nativeAddLayerAt(long layerPtr, int index) {
        Layer layer = newLayer(layerPtr);
        if (index < 0 || index > layers.size()) {
            throw new CannotAddLayerException("Index " + index + " is out of range 0.." + layers.size());
        }
        layers.add(index, layer);
    }

    @Implementation
    protected boolean nativeRemoveLayer(long layerPtr) {
        Layer layer = Peers.get(layerPtr);
        return layer != null && layers.remove(layer);
    }

    @Implementation
    protected boolean nativeRemoveLayerAt(int index) {
        if (index < 0 || index >= layers.size()) {
            return false;
        }
        layers.remove(index);
        return true;
    }

    @Implementation
    protected Source[] nativeGetSources() { return sources.values().toArray(new Source[0]); }

    @Implementation
    protected Source nativeGetSource(String sourceId) { return sources.get(sourceId); }

    @Implementation
    protected void nativeAddSource(Source source, long sourcePtr) {
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    /** A source in use by a layer stays (false), as in the renderer. */
    @Implementation
    protected boolean nativeRemoveSource(Source source, long sourcePtr) {
        for (Layer layer : layers) {
            if (source.getId().equals(((ShadowLayer) Shadow.extract(layer)).sourceId)) {
                return false;
            }
        }
        return sources.remove(source.getId()) != null;
    }

    @Implementation
    protected void nativeAddImage(String name, Bitmap bitmap, float pixelRatio, boolean sdf) { images.put(name, bitmap); }

    @Implementation
    protected void nativeAddImages(Image[] images) {
        for (Image image : images) {
            this.images.put((String) field(image, "name"), image);
        }
    }

    @Implementation
    protected void nativeRemoveImage(String name) { images.remove(name); }

    @Implementation
    protected Bitmap nativeGetImage(String name) {
        Object image = images.get(name);
        if (image instanceof Bitmap || image == null) {
            return (Bitmap) image;
        }
        Bitmap bitmap = Bitmap.createBitmap((Integer) field(image, "width"), (Integer) field(image, "height"), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap((byte[]) field(image, "buffer")));
        return bitmap;
    }

    private static Object field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // -- rendered features --

    @Implementation
    protected Feature[] nativeQueryRenderedFeaturesForPoint(float x, float y, String[] layerIds, Object[] filter) {
        return query(x, y, x, y, layerIds, filter);
    }

    @Implementation
    protected Feature[] nativeQueryRenderedFeaturesForBox(float left, float top, float right, float bottom, String[] layerIds,
            Object[] filter) {
        return query(left, top, right, bottom, layerIds, filter);
    }

    private Feature[] query(double left, double top, double right, double bottom, String[] layerIds, Object[] filter) {
        JsonElement queryFilter = filter == null ? null : Json.toJson(filter);
        List<String> wanted = layerIds == null ? null : java.util.Arrays.asList(layerIds);
        List<Feature> result = new ArrayList<>();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            ShadowLayer l = Shadow.extract(layer);
            if ((wanted != null && !wanted.contains(l.id)) || !l.visible() || zoom < l.minZoom || zoom >= l.maxZoom) {
                continue;
            }
            Source source = l.sourceId == null ? null : sources.get(l.sourceId);
            if (source == null) {
                continue;
            }
            double tolerance = tolerance(l);
            for (Feature feature : ((ShadowSource) Shadow.extract(source)).features) {
                if (Filters.matches(l.filter, feature, zoom) && Filters.matches(queryFilter, feature, zoom)
                        && Geometries.hits(feature.geometry(), this::toScreen, left, top, right, bottom, tolerance)) {
                    result.add(feature);
                }
            }
        }
        return result.toArray(new Feature[0]);
    }

    /** How near (logical pixels) a feature must be drawn to be hit, by layer type. */
    private static double tolerance(ShadowLayer layer) {
        switch (String.valueOf(layer.type)) {
            case "symbol": return 16;
            case "circle": {
                Object radius = layer.paint.get("circle-radius");
                return radius instanceof Number ? ((Number) radius).doubleValue() : 5;
            }
            case "line": {
                Object lineWidth = layer.paint.get("line-width");
                return lineWidth instanceof Number ? ((Number) lineWidth).doubleValue() / 2 + 2 : 3;
            }
            default: return 0;
        }
    }

    // -- projection --

    private double worldSize() { return TILE_SIZE * Math.pow(2, zoom); }

    private double[] world(double latitude, double longitude) {
        double size = worldSize();
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return new double[]{(longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    private double centreX() { return width / 2.0 + (padding[0] - padding[2]) / 2; }

    private double centreY() { return height / 2.0 + (padding[1] - padding[3]) / 2; }

    double[] toScreen(double latitude, double longitude) {
        double[] p = world(latitude, longitude);
        double[] c = world(lat, lon);
        double dx = p[0] - c[0], dy = p[1] - c[1];
        double size = worldSize();
        if (dx > size / 2) {
            dx -= size;
        } else if (dx < -size / 2) {
            dx += size;
        }
        double b = Math.toRadians(bearing);
        return new double[]{centreX() + dx * Math.cos(b) + dy * Math.sin(b), centreY() - dx * Math.sin(b) + dy * Math.cos(b)};
    }

    private LatLng fromScreen(double x, double y) {
        double rx = x - centreX(), ry = y - centreY();
        double b = Math.toRadians(bearing);
        double dx = rx * Math.cos(b) - ry * Math.sin(b);
        double dy = rx * Math.sin(b) + ry * Math.cos(b);
        double[] c = world(lat, lon);
        double size = worldSize();
        double wx = c[0] + dx, wy = c[1] + dy;
        double longitude = wx / size * 360 - 180;
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(latitude, longitude);
    }

    @Implementation
    protected PointF nativePixelForLatLng(double latitude, double longitude) {
        double[] s = toScreen(latitude, longitude);
        return new PointF((float) s[0], (float) s[1]);
    }

    @Implementation
    protected LatLng nativeLatLngForPixel(float x, float y) { return fromScreen(x, y); }

    @Implementation
    protected void nativePixelsForLatLngs(double[] input, double[] output, float pixelRatio) {
        for (int i = 0; i + 1 < input.length; i += 2) {
            double[] s = toScreen(input[i], input[i + 1]);
            output[i] = s[0] * pixelRatio;
            output[i + 1] = s[1] * pixelRatio;
        }
    }

    @Implementation
    protected void nativeLatLngsForPixels(double[] input, double[] output, float pixelRatio) {
        for (int i = 0; i + 1 < input.length; i += 2) {
            LatLng latLng = fromScreen(input[i] / pixelRatio, input[i + 1] / pixelRatio);
            output[i] = latLng.getLatitude();
            output[i + 1] = latLng.getLongitude();
        }
    }

    /** North, east, south, west of the view. */
    @Implementation
    protected void nativeGetVisibleCoordinateBounds(double[] output) {
        double north = -90, south = 90, east = -180, west = 180;
        for (double[] corner : new double[][]{{0, 0}, {width, 0}, {0, height}, {width, height}}) {
            LatLng latLng = fromScreen(corner[0], corner[1]);
            north = Math.max(north, latLng.getLatitude());
            south = Math.min(south, latLng.getLatitude());
            east = Math.max(east, latLng.getLongitude());
            west = Math.min(west, latLng.getLongitude());
        }
        output[0] = north;
        output[1] = east;
        output[2] = south;
        output[3] = west;
    }

    @Implementation
    protected double nativeGetMetersPerPixelAtLatitude(double latitude, double zoom) {
        return 2 * Math.PI * EARTH_RADIUS_M * Math.cos(Math.toRadians(latitude)) / (TILE_SIZE * Math.pow(2, zoom));
    }

    @Implementation
    protected ProjectedMeters nativeProjectedMetersForLatLng(double latitude, double longitude) {
        double northing = EARTH_RADIUS_M * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
        return new ProjectedMeters(northing, EARTH_RADIUS_M * Math.toRadians(longitude));
    }

    @Implementation
    protected LatLng nativeLatLngForProjectedMeters(double northing, double easting) {
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(northing / EARTH_RADIUS_M)) - Math.PI / 2);
        return new LatLng(latitude, Math.toDegrees(easting / EARTH_RADIUS_M));
    }

    // -- camera --

    private double clampZoom(double value) { return Math.max(minZoom, Math.min(maxZoom, value)); }

    private CameraPosition camera() {
        return new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(zoom).bearing(bearing).tilt(pitch)
                .padding(padding.clone()).build();
    }

    /** Moves the camera; values that are NaN stay as they are. */
    private void moveTo(double latitude, double longitude, double newZoom, double newBearing, double newPitch, double[] newPadding,
            boolean animated) {
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
            lon = longitude;
            if (bounds != null) {
                lat = Math.max(bounds.getLatSouth(), Math.min(bounds.getLatNorth(), lat));
                lon = Math.max(bounds.getLonWest(), Math.min(bounds.getLonEast(), lon));
            }
        }
        if (!Double.isNaN(newZoom)) {
            zoom = clampZoom(newZoom);
        }
        if (!Double.isNaN(newBearing)) {
            bearing = ((newBearing % 360) + 360) % 360;
        }
        if (!Double.isNaN(newPitch)) {
            pitch = Math.max(minPitch, Math.min(maxPitch, newPitch));
        }
        if (newPadding != null && newPadding.length == 4) {
            padding = newPadding.clone();
        }
        if (animated) {
            main.post(() -> announce(true));
        } else {
            announce(false);
        }
    }

    private void announce(boolean animated) {
        callback("onCameraWillChange", animated);
        callback("onCameraIsChanging");
        callback("onCameraDidChange", animated);
    }

    /** A camera move's bearing, pitch or zoom of -1 (a CameraPosition that sets none) leaves it as it is. */
    private static double given(double value) { return value == -1 ? Double.NaN : value; }

    @Implementation
    protected void nativeJumpTo(double angle, double latitude, double longitude, double pitch, double zoom, double[] padding) {
        moveTo(latitude, longitude, given(zoom), given(angle), given(pitch), padding, false);
    }

    @Implementation
    protected void nativeEaseTo(double angle, double latitude, double longitude, long duration, double pitch, double zoom,
            double[] padding, boolean easingInterpolator) {
        moveTo(latitude, longitude, given(zoom), given(angle), given(pitch), padding, true);
    }

    @Implementation
    protected void nativeFlyTo(double angle, double latitude, double longitude, long duration, double pitch, double zoom,
            double[] padding) {
        moveTo(latitude, longitude, given(zoom), given(angle), given(pitch), padding, true);
    }

    @Implementation
    protected CameraPosition nativeGetCameraPosition() { return camera(); }

    @Implementation
    protected void nativeCancelTransitions() {
    }

    @Implementation
    protected void nativeSetGestureInProgress(boolean inProgress) {
    }

    @Implementation
    protected void nativeMoveBy(double dx, double dy, long duration) {
        LatLng target = fromScreen(centreX() - dx, centreY() - dy);
        moveTo(target.getLatitude(), target.getLongitude(), Double.NaN, Double.NaN, Double.NaN, null, duration > 0);
    }

    @Implementation
    protected void nativeSetLatLng(double latitude, double longitude, double[] padding, long duration) {
        moveTo(latitude, longitude, Double.NaN, Double.NaN, Double.NaN, padding, duration > 0);
    }

    @Implementation
    protected LatLng nativeGetLatLng() { return new LatLng(lat, lon); }

    @Implementation
    protected void nativeSetLatLngBounds(LatLngBounds latLngBounds) {
        bounds = latLngBounds;
        moveTo(lat, lon, Double.NaN, Double.NaN, Double.NaN, null, false);
    }

    @Implementation
    protected void nativeResetPosition() { moveTo(0, 0, 0, 0, 0, new double[4], false); }

    @Implementation
    protected double nativeGetPitch() { return pitch; }

    @Implementation
    protected void nativeSetPitch(double pitch, long duration) {
        moveTo(Double.NaN, Double.NaN, Double.NaN, Double.NaN, pitch, null, duration > 0);
    }

    /** Zooms about a focal point (logical pixels), which keeps its place on screen. */
    @Implementation
    protected void nativeSetZoom(double zoom, double cx, double cy, long duration) {
        LatLng focus = fromScreen(cx, cy);
        this.zoom = clampZoom(zoom);
        double[] moved = toScreen(focus.getLatitude(), focus.getLongitude());
        LatLng target = fromScreen(centreX() + moved[0] - cx, centreY() + moved[1] - cy);
        moveTo(target.getLatitude(), target.getLongitude(), Double.NaN, Double.NaN, Double.NaN, null, duration > 0);
    }

    @Implementation
    protected double nativeGetZoom() { return zoom; }

    @Implementation
    protected void nativeResetZoom() { moveTo(Double.NaN, Double.NaN, minZoom, Double.NaN, Double.NaN, null, false); }

    @Implementation
    protected void nativeSetMinZoom(double zoom) {
        minZoom = zoom;
        this.zoom = clampZoom(this.zoom);
    }

    @Implementation
    protected double nativeGetMinZoom() { return minZoom; }

    @Implementation
    protected void nativeSetMaxZoom(double zoom) {
        maxZoom = zoom;
        this.zoom = clampZoom(this.zoom);
    }

    @Implementation
    protected double nativeGetMaxZoom() { return maxZoom; }

    @Implementation
    protected void nativeSetMinPitch(double pitch) { minPitch = pitch; }

    @Implementation
    protected double nativeGetMinPitch() { return minPitch; }

    @Implementation
    protected void nativeSetMaxPitch(double pitch) { maxPitch = pitch; }

    @Implementation
    protected double nativeGetMaxPitch() { return maxPitch; }

    /** Turns the map by the angle between the start and end points as seen from the centre. */
    @Implementation
    protected void nativeRotateBy(double sx, double sy, double ex, double ey, long duration) {
        double a = Math.atan2(sy - centreY(), sx - centreX());
        double b = Math.atan2(ey - centreY(), ex - centreX());
        moveTo(Double.NaN, Double.NaN, Double.NaN, bearing - Math.toDegrees(b - a), Double.NaN, null, duration > 0);
    }

    @Implementation
    protected void nativeSetBearing(double degrees, long duration) {
        moveTo(Double.NaN, Double.NaN, Double.NaN, degrees, Double.NaN, null, duration > 0);
    }

    @Implementation
    protected void nativeSetBearingXY(double degrees, double fx, double fy, long duration) {
        LatLng focus = fromScreen(fx, fy);
        bearing = ((degrees % 360) + 360) % 360;
        double[] moved = toScreen(focus.getLatitude(), focus.getLongitude());
        LatLng target = fromScreen(centreX() + moved[0] - fx, centreY() + moved[1] - fy);
        moveTo(target.getLatitude(), target.getLongitude(), Double.NaN, Double.NaN, Double.NaN, null, duration > 0);
    }

    @Implementation
    protected double nativeGetBearing() { return bearing; }

    @Implementation
    protected void nativeResetNorth() { moveTo(Double.NaN, Double.NaN, Double.NaN, 0, Double.NaN, null, false); }

    /** The camera that shows the bounds inside the view less the padding (logical pixels). */
    private CameraPosition cameraFor(double north, double east, double south, double west, double top, double left, double bottom,
            double right, double bearing, double tilt) {
        double savedZoom = zoom;
        zoom = 0;
        double[] ne = world(north, east);
        double[] sw = world(south, west);
        zoom = savedZoom;
        double spanX = Math.max(1e-9, Math.abs(ne[0] - sw[0]));
        double spanY = Math.max(1e-9, Math.abs(sw[1] - ne[1]));
        double availableX = Math.max(1, width - left - right);
        double availableY = Math.max(1, height - top - bottom);
        double fit = clampZoom(Math.log(Math.min(availableX / spanX, availableY / spanY)) / Math.log(2));
        double midX = (ne[0] + sw[0]) / 2 / TILE_SIZE, midY = (ne[1] + sw[1]) / 2 / TILE_SIZE;
        double longitude = midX * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * midY))));
        return new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(fit).bearing(bearing).tilt(tilt).build();
    }

    @Implementation
    protected CameraPosition nativeGetCameraForLatLngBounds(LatLngBounds latLngBounds, double top, double left, double bottom,
            double right, double bearing, double tilt) {
        return cameraFor(latLngBounds.getLatNorth(), latLngBounds.getLonEast(), latLngBounds.getLatSouth(), latLngBounds.getLonWest(),
                top, left, bottom, right, bearing, tilt);
    }

    @Implementation
    protected CameraPosition nativeGetCameraForGeometry(Geometry geometry, double top, double left, double bottom, double right,
            double bearing, double tilt) {
        double north = -90, south = 90, east = -180, west = 180;
        for (List<Point> line : Geometries.lines(geometry)) {
            for (Point p : line) {
                north = Math.max(north, p.latitude());
                south = Math.min(south, p.latitude());
                east = Math.max(east, p.longitude());
                west = Math.min(west, p.longitude());
            }
        }
        return cameraFor(north, east, south, west, top, left, bottom, right, bearing, tilt);
    }

    @Implementation
    protected void nativeSetVisibleCoordinateBounds(LatLng[] coordinates, RectF padding, double direction, long duration) {
        double north = -90, south = 90, east = -180, west = 180;
        for (LatLng c : coordinates) {
            north = Math.max(north, c.getLatitude());
            south = Math.min(south, c.getLatitude());
            east = Math.max(east, c.getLongitude());
            west = Math.min(west, c.getLongitude());
        }
        CameraPosition c = cameraFor(north, east, south, west, padding.top, padding.left, padding.bottom, padding.right, direction, pitch);
        moveTo(c.target.getLatitude(), c.target.getLongitude(), c.zoom, direction, Double.NaN, null, duration > 0);
    }

    // -- annotations --

    private long[] addAnnotations(List<List<LatLng>> shapes, boolean points) {
        long[] ids = new long[shapes.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = nextAnnotation++;
            annotations.put(ids[i], shapes.get(i));
            pointAnnotations.put(ids[i], points);
        }
        return ids;
    }

    @Implementation
    protected long[] nativeAddMarkers(Marker[] markers) {
        List<List<LatLng>> shapes = new ArrayList<>();
        for (Marker marker : markers) {
            shapes.add(java.util.Collections.singletonList(marker.getPosition()));
        }
        return addAnnotations(shapes, true);
    }

    @Implementation
    protected long[] nativeAddPolylines(Polyline[] polylines) {
        List<List<LatLng>> shapes = new ArrayList<>();
        for (Polyline polyline : polylines) {
            shapes.add(new ArrayList<>(polyline.getPoints()));
        }
        return addAnnotations(shapes, false);
    }

    @Implementation
    protected long[] nativeAddPolygons(Polygon[] polygons) {
        List<List<LatLng>> shapes = new ArrayList<>();
        for (Polygon polygon : polygons) {
            shapes.add(new ArrayList<>(polygon.getPoints()));
        }
        return addAnnotations(shapes, false);
    }

    @Implementation
    protected void nativeUpdateMarker(long markerId, double latitude, double longitude, String iconId) {
        if (annotations.containsKey(markerId)) {
            annotations.put(markerId, java.util.Collections.singletonList(new LatLng(latitude, longitude)));
        }
    }

    @Implementation
    protected void nativeUpdatePolygon(long polygonId, Polygon polygon) {
        if (annotations.containsKey(polygonId)) {
            annotations.put(polygonId, new ArrayList<>(polygon.getPoints()));
        }
    }

    @Implementation
    protected void nativeUpdatePolyline(long polylineId, Polyline polyline) {
        if (annotations.containsKey(polylineId)) {
            annotations.put(polylineId, new ArrayList<>(polyline.getPoints()));
        }
    }

    @Implementation
    protected void nativeRemoveAnnotations(long[] ids) {
        for (long id : ids) {
            annotations.remove(id);
            pointAnnotations.remove(id);
        }
    }

    private long[] annotationsIn(RectF rect, boolean points) {
        List<Long> found = new ArrayList<>();
        for (Map.Entry<Long, List<LatLng>> entry : annotations.entrySet()) {
            if (pointAnnotations.get(entry.getKey()) != points) {
                continue;
            }
            for (LatLng latLng : entry.getValue()) {
                double[] s = toScreen(latLng.getLatitude(), latLng.getLongitude());
                if (s[0] >= rect.left && s[0] <= rect.right && s[1] >= rect.top && s[1] <= rect.bottom) {
                    found.add(entry.getKey());
                    break;
                }
            }
        }
        long[] ids = new long[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i);
        }
        return ids;
    }

    @Implementation
    protected long[] nativeQueryPointAnnotations(RectF rect) { return annotationsIn(rect, true); }

    @Implementation
    protected long[] nativeQueryShapeAnnotations(RectF rect) { return annotationsIn(rect, false); }

    @Implementation
    protected void nativeAddAnnotationIcon(String symbol, int width, int height, float scale, byte[] pixels) {
        annotationIcons.put(symbol, new Object[]{width, height, scale, pixels});
    }

    @Implementation
    protected void nativeRemoveAnnotationIcon(String symbol) { annotationIcons.remove(symbol); }

    /** Half the icon's height (logical pixels), the offset of a marker's top above its point. */
    @Implementation
    protected double nativeGetTopOffsetPixelsForAnnotationSymbol(String symbolName) {
        Object[] icon = annotationIcons.get(symbolName);
        return icon == null ? 0 : -((Integer) icon[1]) / ((Float) icon[2]) / 2;
    }

    // -- settings --

    @Implementation
    protected void nativeSetDebug(boolean debug) { this.debug = debug; }

    @Implementation
    protected boolean nativeGetDebug() { return debug; }

    @Implementation
    protected void nativeSetTransitionOptions(TransitionOptions options) { transitionOptions = options; }

    @Implementation
    protected TransitionOptions nativeGetTransitionOptions() { return transitionOptions; }

    @Implementation
    protected long nativeGetTransitionDuration() { return transitionOptions.getDuration(); }

    @Implementation
    protected void nativeSetTransitionDuration(long duration) {
        transitionOptions = new TransitionOptions(duration, transitionOptions.getDelay(), transitionOptions.isEnablePlacementTransitions());
    }

    @Implementation
    protected long nativeGetTransitionDelay() { return transitionOptions.getDelay(); }

    @Implementation
    protected void nativeSetTransitionDelay(long delay) {
        transitionOptions = new TransitionOptions(transitionOptions.getDuration(), delay, transitionOptions.isEnablePlacementTransitions());
    }

    @Implementation
    protected void nativeSetPrefetchTiles(boolean enable) { prefetchTiles = enable; }

    @Implementation
    protected boolean nativeGetPrefetchTiles() { return prefetchTiles; }

    @Implementation
    protected void nativeSetPrefetchZoomDelta(int delta) { prefetchZoomDelta = delta; }

    @Implementation
    protected int nativeGetPrefetchZoomDelta() { return prefetchZoomDelta; }

    /** Nothing is drawn, so a snapshot is a blank picture of the view's size. */
    @Implementation
    protected void nativeTakeSnapshot() {
        Bitmap blank = Bitmap.createBitmap(Math.max(1, (int) (width * pixelRatio)), Math.max(1, (int) (height * pixelRatio)),
                Bitmap.Config.ARGB_8888);
        main.post(() -> callback("onSnapshotReady", blank));
    }
}
